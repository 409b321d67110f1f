/*
 * Drives the cabinet app's settings and firmware screens under Robolectric against a simulated
 * CabinetDevice. Each test checks what a screen shows and which hex command strings the device
 * records in its received list. Most tests first go through connect, which advertises the device,
 * taps it in MainActivity's list and waits until MainActivity.deviceType matches; screens built
 * afterwards talk to that device. Tests set device fields such as firmware, boot, hardware, ports
 * or failUpdate before building a screen, so the replies that screen reads reflect them. The
 * cabinet-firmware test also points the AccountServer at other download paths and restores the
 * default in a finally block.
 */
package com.fenrovo.intelligentcabinet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.intelligentcabinet.Dialog.InputDialog;
import com.fenrovo.intelligentcabinet.MyActivity.Main18Activity;
import com.fenrovo.intelligentcabinet.MyActivity.Main23Activity;
import com.fenrovo.intelligentcabinet.MyActivity.MainActivity25;
import com.fenrovo.intelligentcabinet.host.AccountServer;
import com.fenrovo.intelligentcabinet.host.CabinetDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Hidden type screen, device info (ports, limit), platform and cabinet firmware, move screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /**
     * Address the simulated device advertises. Screens show it without colons, as 001122334455,
     * and the cabinet firmware download is expected under that string plus .bin.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @After
    public void clearLink() {
        TestSupport.clearLink();
    }

    @Test
    public void fiveTapsAndDatePasswordOpenTypeScreenThatChangesType() throws Exception {
        // Type 2 is the first entry of the type list checked below and is shown as X10.
        CabinetDevice device = connect(2);
        Main2Activity settings = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Five taps on this button bring up the password dialog, which must be an InputDialog for
        // the lookups that follow.
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.main2button1).performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InputDialog);
        EditText edit = dialog.findViewById(R.id.dialog8Edit1);
        // A wrong code shows a toast and leaves the dialog open for another try.
        edit.setText("0000");
        dialog.findViewById(R.id.dialog8text2).performClick();
        assertEquals("密码错误", TestSupport.toastText());
        assertTrue(dialog.isShowing());

        // The accepted code is the day of the month and the 12-hour clock hour, each doubled and
        // written as two digits: on the 7th at 3 o'clock it is 1406. Setting the text alone, with
        // no confirm tap, closes the dialog and starts the type screen.
        Date now = new Date();
        edit.setText(String.format("%02d%02d", 2 * Integer.parseInt(new SimpleDateFormat("dd").format(now)),
                2 * Integer.parseInt(new SimpleDateFormat("hh").format(now))));
        assertFalse(dialog.isShowing());
        Main18Activity types = (Main18Activity) start(settings, Main18Activity.class);
        TextView answer = types.findViewById(R.id.main18text2);
        // The rows map in order to types 2 through 5, so the loop index plus 2 is both the type
        // the device stores and the byte in the command. The first row sends AE05090902EA and the
        // screen answers with X10.
        int[] rows = {R.id.main18line1, R.id.main18line2, R.id.main18line3, R.id.main18line4};
        String[] names = {"X10", "S3", "X30", "T10"};
        for (int i = 0; i < rows.length; i++) {
            types.findViewById(rows[i]).performClick();
            String expected = "设备类型已更改为:" + names[i];
            TestSupport.waitFor(() -> expected.contentEquals(answer.getText()));
            assertTrue(device.received.contains(String.format("AE050909%02XEA", i + 2)));
            assertEquals(i + 2, device.type);
        }
    }

    @Test
    public void deviceInfoShowsRepliesAndOpensPortsAndLimit() throws Exception {
        CabinetDevice device = connect(2);
        // Ports 0b0101 has bits 0 and 2 set, which the ports screen shows as its first and third
        // buttons selected.
        device.boot = new int[]{1, 2};
        device.ports = 0b0101;
        Main4Activity info = Robolectric.buildActivity(Main4Activity.class).setup().get();
        TextView limitText = info.findViewById(R.id.main2text14);
        TestSupport.waitFor(() -> "关限位回退: 10 mm".contentEquals(limitText.getText()));
        assertEquals("设备地址:001122334455", text(info, R.id.main4text1));
        assertEquals("设备类型:X10", text(info, R.id.main4text2));
        assertEquals("固件版本:V1.6", text(info, R.id.main4text3));
        assertEquals("Boot版本:V1.2", text(info, R.id.main4text4));
        assertEquals("硬件版本:V2.4", text(info, R.id.main4text5));
        assertEquals(View.VISIBLE, info.findViewById(R.id.main4line8).getVisibility());
        // With the default hardware 2.4, both the ports row and the limit row are visible.
        assertEquals(View.VISIBLE, info.findViewById(R.id.main4lin9).getVisibility());
        // Other hardware versions: 2.1 shows only the ports row, 2.5 neither.
        for (int[] hardware : new int[][]{{2, 1}, {2, 5}}) {
            device.hardware = hardware;
            // A fresh screen on each pass reads the changed hardware version. Waiting on its
            // version line makes sure the reply arrived before row visibility is checked.
            Main4Activity other = Robolectric.buildActivity(Main4Activity.class).setup().get();
            TestSupport.waitFor(() -> ("硬件版本:V2." + hardware[1]).equals(text(other, R.id.main4text5)));
            assertEquals(hardware[1] == 1, other.findViewById(R.id.main4line8).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, other.findViewById(R.id.main4lin9).getVisibility());
        }

        info.findViewById(R.id.main4line8).performClick();
        Main14Activity ports = (Main14Activity) start(info, Main14Activity.class);
        // A selected port button has the color18 background, and comparing ColorDrawable colors is
        // how selection is read.
        int selected = ports.getColor(R.color.color18);
        TestSupport.waitFor(() -> background(ports, R.id.main14button1) == selected);
        assertEquals(selected, background(ports, R.id.main14button3));
        assertTrue(background(ports, R.id.main14button2) != selected);
        // Submitting with two buttons selected is refused with a toast, and no AE050308 command is
        // sent.
        ports.findViewById(R.id.main14button6).performClick();
        assertEquals("只能选择一个", TestSupport.toastText());
        assertFalse(device.received.toString().contains("AE050308"));
        // Clearing ports on the device and refreshing makes the screen read zero. No button is
        // then selected, so submitting asks for a choice first.
        device.ports = 0;
        ports.findViewById(R.id.main14button7).performClick();
        TestSupport.waitFor(() -> "刷新成功".equals(snackbar(ports)));
        ports.findViewById(R.id.main14button6).performClick();
        assertEquals("请选择发射器类型", snackbar(ports));
        // Selecting only the second button submits value 2, which the device stores and records as
        // AE05030802EA.
        ports.findViewById(R.id.main14button2).performClick();
        ports.findViewById(R.id.main14button6).performClick();
        assertEquals("修改成功", snackbar(ports));
        TestSupport.waitFor(() -> device.ports == 2);
        assertTrue(device.received.contains("AE05030802EA"));

        View limitRow = info.findViewById(R.id.main4lin9);
        // The limit screen opens only after three taps on the limit row.
        for (int i = 0; i < 3; i++) {
            limitRow.performClick();
        }
        MainActivity25 limit = (MainActivity25) start(info, MainActivity25.class);
        TextView distance = limit.findViewById(R.id.main25text2);
        TestSupport.waitFor(() -> "当前距离: 10 毫米".contentEquals(distance.getText()));
        // image1 raises the distance by one millimeter and image2 lowers it, so one step up and
        // two steps down go 10, 11, 9.
        limit.findViewById(R.id.main25image1).performClick();
        TestSupport.waitFor(() -> "当前距离: 11 毫米".contentEquals(distance.getText()));
        limit.findViewById(R.id.main25image2).performClick();
        limit.findViewById(R.id.main25image2).performClick();
        TestSupport.waitFor(() -> "当前距离: 9 毫米".contentEquals(distance.getText()));
    }

    @Test
    public void unknownTypeOpensControlScreenAndDeviceInfoAsksForBothVersions() throws Exception {
        // connect can't serve here, because it waits for MainActivity.deviceType to equal the
        // advertised type. An unrecognized type 0x0A leaves deviceType at 0, so the list tap is
        // done by hand.
        CabinetDevice device = new CabinetDevice("Fenrovo-T", MAC, -63, 0x0A);
        device.advertise();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Tapping the unknown device sends AE05090700EA and opens Main7Activity.
        TestSupport.waitFor(() -> device.received.contains("AE05090700EA"));
        TestSupport.started(activity, Main7Activity.class);
        assertEquals(0, MainActivity.deviceType);

        Main4Activity info = Robolectric.buildActivity(Main4Activity.class).setup().get();
        TestSupport.waitFor(() -> "固件版本:V1.6".equals(text(info, R.id.main4text3)));
        // With type 0, the info screen also records AE05090800EA among the commands it sends.
        assertTrue(device.received.contains("AE05090800EA"));
    }

    @Test
    public void platformFirmwareUpdatesOnlyWhenVersionsMatch() throws Exception {
        CabinetDevice device = connect(2);
        // Boot 1.0 (the update needs boot 1.2), then firmware 1.7 (X10 needs 1.6): nothing to do.
        for (int[][] versions : new int[][][]{{{1, 6}, {1, 0}}, {{1, 7}, {1, 2}}}) {
            device.firmware = versions[0];
            device.boot = versions[1];
            // The controller is kept so this pass's screen can be paused, stopped and destroyed
            // before the next pass builds one with other versions.
            org.robolectric.android.controller.ActivityController<Main13Activity> old =
                    Robolectric.buildActivity(Main13Activity.class).setup();
            Main13Activity screen = old.get();
            TestSupport.waitFor(() -> text(screen, R.id.fragment12textView5).equals("硬件版本:2.4"));
            assertEquals("固件版本:V" + versions[0][0] + "." + versions[0][1], text(screen, R.id.textView2));
            assertEquals("Boot版本:V" + versions[1][0] + "." + versions[1][1], text(screen, R.id.textView3));
            // Toasts are reset so the toast checked next can only come from this tap, not from the
            // previous pass.
            ShadowToast.reset();
            screen.findViewById(R.id.textView4).performClick();
            assertEquals("固件已是最新版本", TestSupport.toastText());
            old.pause().stop().destroy();
        }
        // Boot stays at 1.2 from the last pass, so firmware 1.6 on an X10 is the pair that allows
        // an update.
        device.firmware = new int[]{1, 6};
        Main13Activity screen = Robolectric.buildActivity(Main13Activity.class).setup().get();
        org.robolectric.android.controller.ActivityController<Main2Activity> host =
                Robolectric.buildActivity(Main2Activity.class).setup();
        // The same version page is also hosted as a fragment inside a Main2Activity, to check that
        // it fills its lines from the replies just as the activity does.
        BlankFragment12 page = new BlankFragment12();
        host.get().getSupportFragmentManager().beginTransaction().add(R.id.relative2, page).commitNow();
        TestSupport.waitFor(() -> text(screen, R.id.fragment12textView5).equals("硬件版本:2.4")
                && "硬件版本:2.4".contentEquals(page.fragment12textView5.getText()));
        // A reply of another kind must change neither the activity's nor the fragment's firmware
        // line.
        replyOfOtherKind();
        assertEquals("固件版本:V1.6", text(screen, R.id.textView2));
        assertEquals("固件版本:V1.6", page.textView2.getText().toString());
        host.pause().stop().destroy();
        // Up to here no AE05010100EA has been sent, so every count below comes only from the
        // update taps.
        assertFalse(device.received.contains("AE05010100EA"));
        // The device is expected to end up holding exactly this raw resource as its update image.
        byte[] image = raw(R.raw.x10x20s3);
        for (boolean fail : new boolean[]{false, true}) {
            device.failUpdate = fail;
            // updateResult is cleared on each pass. After the run it reads 2 on success and 3 when
            // the device was set to fail.
            device.updateResult = 0;
            int shown = ShadowDialog.getShownDialogs().size();
            screen.findViewById(R.id.textView4).performClick();
            // A second tap while the update runs asks for nothing more.
            screen.findViewById(R.id.textView4).performClick();
            TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            TestSupport.waitFor(() -> (fail ? "更新失败" : "更新成功").equals(TestSupport.toastText()));
            assertEquals(fail ? 3 : 2, device.updateResult);
            // received is not cleared between passes, so the count is 1 after the first pass and 2
            // after the second. Despite two taps, each pass sends the command once.
            assertEquals(fail ? 2 : 1, Collections.frequency(new ArrayList<>(device.received), "AE05010100EA"));
            assertArrayEquals(image, bytes(device.image));
        }
    }

    @Test
    public void cabinetFirmwareDownloadsAndSendsFile() throws Exception {
        AccountServer server = TestSupport.server();
        CabinetDevice device = connect(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main12Activity screen = Robolectric.buildActivity(Main12Activity.class).setup().get();
        TestSupport.waitFor(() -> text(screen, R.id.main12text2).equals("固件版本:V1.6"));
        // The address line shows the MAC without colons.
        assertEquals("001122334455", text(screen, R.id.main12text1));
        replyOfOtherKind();
        assertEquals("固件版本:V1.6", text(screen, R.id.main12text2));
        // An interrupted permission request hands back empty arrays.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);

        try {
            // An empty firmware path ends in the 获取网址为空 toast with ProgressDialog2 dismissed. A
            // path the server lacks ends in a download-failure toast with nothing written to the
            // device.
            server.setFirmwarePath("");
            screen.findViewById(R.id.main12text3).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog2);
            TestSupport.waitFor(() -> "获取网址为空".equals(TestSupport.toastText()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            server.setFirmwarePath(server.baseUrl() + "/missing.bin");
            screen.findViewById(R.id.main12text3).performClick();
            TestSupport.waitFor(() -> "下载失败,请重试".equals(TestSupport.toastText()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(device.image.isEmpty());
        } finally {
            // Null restores the server's default path, which the click after this block downloads
            // from. Doing it in finally keeps a failed assertion from leaving the empty or missing
            // path in place.
            server.setFirmwarePath(null);
        }
        screen.findViewById(R.id.main12text3).performClick();
        byte[] expected = AccountServer.firmwareBytes("001122334455.bin");
        // After a successful fetch, a plain ProgressDialog replaces ProgressDialog2 and the file
        // goes to the device. The image may still be growing, hence the size wait before the
        // comparison.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog2));
        TestSupport.waitFor(() -> device.image.size() >= expected.length);
        assertArrayEquals(expected, bytes(device.image));
    }

    @Test
    public void moveScreenSendsBothMoves() throws Exception {
        CabinetDevice device = connect(2);
        Main23Activity move = Robolectric.buildActivity(Main23Activity.class).setup().get();
        // image2 sends AE05030900EA and image1 sends AE05030A00EA; each is awaited before the next
        // tap.
        move.findViewById(R.id.main23image2).performClick();
        TestSupport.waitFor(() -> device.received.contains("AE05030900EA"));
        move.findViewById(R.id.main23image1).performClick();
        TestSupport.waitFor(() -> device.received.contains("AE05030A00EA"));
    }

    /** Connects a device of this type through the device list, as DeviceTest does. */
    private static CabinetDevice connect(int type) throws Exception {
        // Only works for types the app records unchanged in MainActivity.deviceType, since the
        // final wait compares against the advertised type.
        CabinetDevice device = new CabinetDevice("Fenrovo-T", MAC, -63, type);
        device.advertise();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.waitFor(() -> MainActivity.deviceType == type);
        return device;
    }

    /** A version-query reply of a kind that no screen shows (byte 4 not 0x11, 0x13 or 0x14). */
    private static void replyOfOtherKind() {
        // Sent as a fragment12 broadcast with the bytes under value. The main looper is then idled
        // so registered receivers handle it before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("fragment12").putExtra("value",
                new byte[]{(byte) 0xAE, 0x07, 0x01, 0x02, (byte) 0xA1, 0x01, 0x07, (byte) 0xEA}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity of that class that from asked to start. */
    private static Activity start(Activity from, Class<? extends Activity> type) {
        // TestSupport.started returns the intent that from issued, and building the target with it
        // gives that screen the same extras.
        return Robolectric.buildActivity(type, TestSupport.started(from, type)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // Throws ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Returns null when no snackbar is on screen, so callers can compare against an expected
        // text directly.
        return text == null ? null : text.getText().toString();
    }

    private static byte[] raw(int id) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            byte[] buffer = new byte[1024];
            // Copies the stream in 1024-byte chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static byte[] bytes(List<Byte> list) {
        // Works on a copy, so the array length and its elements come from one snapshot of the
        // list.
        List<Byte> copy = new ArrayList<>(list);
        byte[] out = new byte[copy.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = copy.get(i);
        }
        return out;
    }
}
