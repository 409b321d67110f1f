/*
 * Tests the device list, connecting, disconnecting, reconnecting, the control screen's drawer and
 * its location upload under Robolectric, against advertised `CabinetDevice` instances. A geocoder
 * shadow registered through `@Config` gives the same single address for every position, so the
 * uploaded city is known in advance. `setUp` grants fine location and prepares the test server
 * before each test, and `clearLink` resets the shared link state afterwards. Tests start
 * `MainActivity` with `start`, connect with `tap`, which clicks the row whose address matches, and
 * use `tab` to open the control screen the list started and report which fragment its first page
 * holds.
 */
package com.fenrovo.intelligentcabinet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenrovo.intelligentcabinet.MyFragment.BlankFragment13;
import com.fenrovo.intelligentcabinet.host.CabinetDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.PlaceGeocoder.class)
public class DeviceTest {

    /** The phone's geocoder: every position lies at one address. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "深圳市南山区科技园");
            return Collections.singletonList(address);
        }
    }

    /**
     * The Robolectric application, shared by the shared preferences, permission, broadcast and
     * system-service calls below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Main11Activity asks for it before any device screen; Main7Activity's upload needs it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Called here for its effect before the test; later calls read the recorded uploads and
        // set the version the server reports.
        TestSupport.server();
    }

    @After
    public void clearLink() {
        TestSupport.clearLink();
    }

    @Test
    public void scanListsFenrovoDevicesWithDistanceGuideOnceAndSkipRow() throws Exception {
        // An RSSI of -87 is shown as 10.00 m, and the same device at -75, 12 dB stronger, as 3.16
        // m, a factor of about 3.16.
        new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:01", -87, 3).advertise();
        // This name lacks the required prefix, so the list holds only one row.
        new CabinetDevice("OtherLift-1", "00:11:22:33:44:02", -50, 3).advertise();
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("10.00米", rowText(list, R.id.text2));
        assertEquals("00:11:22:33:44:01", rowText(list, R.id.text3));
        assertTrue(shows(activity.getWindow().getDecorView(), "点击设备即可连接"));
        // Showing the guide stores `main` as true in the `tishi` preferences, which is why the
        // second start below does not show it again.
        assertTrue(app.getSharedPreferences("tishi", 0).getBoolean("main", false));

        // The same address heard again, nearer: still one row, with the new distance.
        new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:01", -75, 3).advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3.16米", rowText(list, R.id.text2));

        MainActivity later = start();
        assertEquals(1, ((ListView) later.findViewById(R.id.list)).getAdapter().getCount());
        assertFalse(shows(later.getWindow().getDecorView(), "点击设备即可连接"));

        // `line2` goes to the control screen without a link.
        later.findViewById(R.id.line2).performClick();
        assertEquals(Main7Activity.class.getName(), TestSupport.started(later, Main7Activity.class).getComponent().getClassName());
    }

    @Test
    public void tapConnectsOpensTabForTypeRefusesOtherAndScanReconnectsSaved() throws Exception {
        // One device each of types 1, 7 and 3, all advertising at once.
        CabinetDevice cabinet = new CabinetDevice("Fenrovo-C1", "00:11:22:33:44:11", -63, 1);
        CabinetDevice a10 = new CabinetDevice("Fenrovo-A10", "00:11:22:33:44:17", -63, 7);
        CabinetDevice s3 = new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:13", -63, 3);
        cabinet.advertise();
        a10.advertise();
        s3.advertise();
        MainActivity activity = start();
        tap(activity, cabinet);
        TestSupport.waitFor(() -> MainActivity.deviceType == 1);
        assertEquals(BlankFragment.class, tab(activity));
        assertTrue(cabinet.received.contains("AE05090700EA"));
        // Connecting sends the type query and saves the device's address in `auto` under `name`.
        assertEquals("00:11:22:33:44:11", app.getSharedPreferences("auto", 0).getString("name", ""));

        // While one link is up, tapping another device shows a toast and sends that device
        // nothing.
        tap(activity, a10);
        assertEquals("已经连接,请先断开", TestSupport.toastText());
        assertTrue(a10.received.isEmpty());

        // A later device list finds the saved address and connects to it by itself.
        cabinet.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity later = start();
        TestSupport.waitFor(() -> MainActivity.deviceType == 1);
        assertEquals(BlankFragment.class, tab(later));
        // A count of two proves that the automatic reconnect sent the type query again.
        assertEquals(2, Collections.frequency(cabinet.received, "AE05090700EA"));

        cabinet.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // After each disconnect a tap on another type connects; types 7 and 3 each open their own
        // first page.
        tap(later, a10);
        TestSupport.waitFor(() -> MainActivity.deviceType == 7);
        assertEquals(BlankFragment13.class, tab(later));

        a10.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        tap(later, s3);
        TestSupport.waitFor(() -> MainActivity.deviceType == 3);
        assertEquals(BlankFragment2.class, tab(later));
    }

    @Test
    public void disconnectClearsLinkAndCommandWithoutLinkReturnsToList() throws Exception {
        CabinetDevice device = new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:21", -63, 3);
        device.advertise();
        MainActivity activity = start();
        tap(activity, device);
        TestSupport.waitFor(() -> MainActivity.deviceType == 3);

        // Disconnecting clears the static GATT, characteristic and address, resets `deviceType` to
        // 0 and shows a toast.
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainActivity.bluetoothGatt);
        assertNull(MainActivity.bluetoothGattCharacteristic1);
        assertNull(MainActivity.address);
        assertEquals(0, MainActivity.deviceType);
        assertEquals("断开连接", TestSupport.toastText());

        // Sends a command through the `mydata` preference and the `data` broadcast; with no link
        // it only shows a toast, vibrates with the pattern {0, 100}, returns to the list and sends
        // no frame.
        app.getSharedPreferences("mydata", 0).edit().putString("data", "开机").commit();
        app.sendBroadcast(new Intent("data"));
        TestSupport.waitFor(() -> "请先连接设备".equals(TestSupport.toastText()));
        assertArrayEquals(new long[]{0, 100},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(MainActivity.class.getName(), TestSupport.started(activity, MainActivity.class).getComponent().getClassName());
        assertFalse(device.received.contains("AE05020100EA"));
    }

    @Test
    public void reconnectRowDropsLinkAndScansAgain() throws Exception {
        CabinetDevice device = new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:41", -63, 3);
        device.advertise();
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        tap(list.get(), device);
        TestSupport.waitFor(() -> MainActivity.deviceType == 3);

        // MainActivity is singleTask, so the drawer's reconnect row brings it back through onNewIntent.
        list.newIntent(new Intent(app, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainActivity.bluetoothGatt);
        // The device's GATT shadow must see the disconnect, not just the app's static field.
        assertFalse(shadowOf(device.gatt()).isConnected());
        assertEquals(1, ((ListView) list.get().findViewById(R.id.list)).getAdapter().getCount());
        tap(list.get(), device);
        TestSupport.waitFor(() -> MainActivity.bluetoothGatt != null && MainActivity.deviceType == 3);

        // Leaving the list while it scans stops the scan.
        list.newIntent(new Intent(app, MainActivity.class));
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        int scans = scanner.getScanCallbacks().size();
        list.pause().stop().destroy();
        assertEquals(scans - 1, scanner.getScanCallbacks().size());
    }

    @Test
    public void drawerRowsOpenScreensLogoutAndDoubleBackFinishAll() {
        // No device is connected, so the drawer and exit paths are tested on their own.
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        Main7Activity control = Robolectric.buildActivity(Main7Activity.class).setup().get();
        int[] rows = {R.id.line2, R.id.line3, R.id.line4, R.id.line5};
        Class<?>[] screens = {Main3Activity.class, Main4Activity.class, Main5Activity.class, MainActivity.class};
        // Three of the drawer rows open their own screens, and `line5`, the reconnect row, goes
        // back to the list.
        for (int i = 0; i < rows.length; i++) {
            control.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
        }

        // The logout dialog finishes nothing until `text2` confirms, and then both the control
        // screen and the list finish.
        control.findViewById(R.id.textview6).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(control.isFinishing());
        dialog.findViewById(R.id.text2).performClick();
        assertTrue(control.isFinishing());
        assertTrue(list.isFinishing());

        Main7Activity again = Robolectric.buildActivity(Main7Activity.class).setup().get();
        // The first back key only shows a toast; the second one finishes the screen.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次,退出程序", TestSupport.toastText());
        assertFalse(again.isFinishing());
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    @Test
    public void controlScreenUploadsDeviceAndPhoneLocation() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.54);
        location.setLongitude(113.93);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        CabinetDevice device = new CabinetDevice("Fenrovo-C1", "00:11:22:33:44:31", -63, 1);
        device.advertise();
        MainActivity activity = start();
        tap(activity, device);
        TestSupport.waitFor(() -> MainActivity.deviceType == 1);
        tab(activity);

        // Uploads are keyed by the device's address with its colons removed, and the test waits
        // until that record reaches the server.
        TestSupport.waitFor(() -> upload("001122334431") != null);
        Map<String, String> sent = upload("001122334431");
        // Type 1 is uploaded under its own type label, the city comes from the geocoder shadow,
        // and the coordinates come from the last known network location as strings.
        assertEquals("机柜", sent.get("deviceType"));
        assertEquals("深圳市南山区科技园", sent.get("City"));
        assertEquals("113.93", sent.get("longitude"));
        assertEquals("22.54", sent.get("latitude"));
    }

    @Test
    public void controlScreenWithoutLocationPermissionOrReadableVersionKeepsRunning() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location denied and a newer version reported, this test expects the control screen
        // to survive both the version check and the upload.
        TestSupport.server().setLatestAppVersion("1.2.0");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from background threads instead of letting them stop the
        // run; the earlier handler is put back in `finally`.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity.deviceType = 1;
            Main7Activity.versionChecked = false;
            Main7Activity control = Robolectric.buildActivity(Main7Activity.class).setup().get();
            // The version reply and, 5 s in, the location upload.
            for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Collections.emptyList(), crashes);
            // No update dialog may appear, and an error page instead of a version reply must give
            // a null version name.
            assertFalse(ShadowDialog.getLatestDialog() instanceof Dialog2);
            assertNull(control.getVersionName("<html><body>502 Bad Gateway</body></html>"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // Puts back the server's default version so that later tests see it.
            TestSupport.server().setLatestAppVersion("1.0");
        }
    }

    private static Map<String, String> upload(String bluetoothId) {
        // Returns the first recorded upload with that id, or null if none has arrived yet.
        for (Map<String, String> record : TestSupport.server().locations()) {
            if (bluetoothId.equals(record.get("BluetoothId"))) {
                return record;
            }
        }
        return null;
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets scan results already heard post their rows before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(MainActivity activity, CabinetDevice device) {
        ListView list = activity.findViewById(R.id.list);
        // Matches rows by the address in `text3`; a device with no row fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i, R.id.text3).equals(device.device.getAddress())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + device.device.getAddress());
    }

    /** Opens the control screen that the list started and gives the class of its one tab. */
    private static Class<?> tab(MainActivity activity) {
        Intent intent = TestSupport.started(activity, Main7Activity.class);
        Main7Activity control = Robolectric.buildActivity(Main7Activity.class, intent).setup().get();
        ViewPager pager = control.findViewById(R.id.viewPager);
        // The class of the pager's first item shows which fragment the connected type was mapped
        // to.
        return ((ViewPagerAdapter2) pager.getAdapter()).getItem(0).getClass();
    }

    private static String rowText(ListView list, int id) {
        return rowText(list, 0, id);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // A depth-first walk of the view tree that looks for a TextView whose text equals `text`
        // exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
