/*
 * Drives the app's cabinet remote, platform panel and settings screens under Robolectric against a
 * `CabinetDevice` that advertises, keeps state fields (`on`, `paused`, `size`, `position` and
 * others) and records every frame it receives in `received`. `connect` advertises a device, opens
 * `MainActivity`, taps its one row and waits for the type reply, and `panel` then opens the
 * control screen that the list started. Each check presses views through `click`, `touch` or `tap`
 * and then calls `sent`, which waits for the frames, compares them exactly and clears them, so
 * every later call sees only new frames. Static fields on the activities and fragments outlive a
 * test, so `clearLink` tears down every opened screen and resets them.
 */
package com.fenrovo.intelligentcabinet;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrovo.intelligentcabinet.MyActivity.Main22Activity;
import com.fenrovo.intelligentcabinet.MyActivity.Main24Activity;
import com.fenrovo.intelligentcabinet.host.CabinetDevice;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The cabinet remote, the platform panel and the settings screens, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * Every screen opened through `open`, kept so that `clearLink` can destroy each of them after
     * the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private CabinetDevice device;
    private MainActivity list;

    @After
    public void clearLink() {
        // The newest screen is destroyed first, in the reverse of the order the test opened them.
        Collections.reverse(opened);
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        // These statics persist across tests in the same JVM, so without the resets one test's
        // link, level, fan flag or version check would leak into the next.
        TestSupport.clearLink();
        BlankFragment10.level = 0;
        Main22Activity.wind = false;
        Main7Activity.versionChecked = false;
    }

    /**
     * `setup` takes the activity through create, start and resume before it is recorded for
     * teardown; `intent` may be null for a plain launch.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Connects a device of the given type the way the user does: list row, tap, type reply. */
    private void connect(int type, int size) throws Exception {
        // The name is the required prefix plus the type, for example `Fenrovo-1` for type 1, with
        // a fixed address and an RSSI of -63.
        device = new CabinetDevice("Fenrovo-" + type, "00:11:22:33:44:55", -63, type);
        device.size = size;
        device.advertise();
        list = open(MainActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        // Scan results arrive asynchronously, so the test waits until the single advertised device
        // has its row before it taps it.
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // `deviceType` only changes once the device has answered the type query, so this wait
        // proves the link is up.
        TestSupport.waitFor(() -> MainActivity.deviceType == type);
        // Drops the frames sent while connecting, such as the type query, so that the first `sent`
        // in a test sees only the frames that test caused.
        device.received.clear();
    }

    /** The frames the device got since the last call, in order, waiting for them to arrive. */
    private void sent(String... frames) throws Exception {
        // The wait only needs at least `frames.length` frames; the exact comparison after it still
        // fails on any extra or out-of-order frame that has arrived by then.
        TestSupport.waitFor(() -> device.received.size() >= frames.length);
        assertEquals(Arrays.asList(frames), new ArrayList<>(device.received));
        device.received.clear();
    }

    /** The control screen that MainActivity opened after the type reply, and its one page. */
    private Fragment panel() {
        // Builds the control screen from the intent the list started, so that it carries whatever
        // that intent holds.
        Main7Activity main7 = open(Main7Activity.class, TestSupport.started(list, Main7Activity.class));
        // Running the main looper lets the fragment manager attach the page before the fragment
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main7.getSupportFragmentManager().getFragments().get(0);
    }

    private static void touch(View v, int action, float x, float y) {
        // Both times are 0 and there is no meta state; x and y are in the view's own coordinates,
        // so they pick a zone within the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down and up follow each other with no delay, so a held-key repeat never gets a chance to
     * start.
     */
    private static void tap(View v, float x, float y) {
        touch(v, ACTION_DOWN, x, y);
        touch(v, ACTION_UP, x, y);
    }

    /**
     * The tests read the pressed key or zone from the drawable's level, which goes back to 1 on
     * release.
     */
    private static int level(View v) {
        return ((ImageView) v).getDrawable().getLevel();
    }

    /**
     * Uses the Robolectric shadow to get the resource id the drawable came from, which separates a
     * marked size button from a plain one.
     */
    private static int drawable(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * The root must be an Activity, a Dialog or a View; any other object fails the cast.
     */
    private static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static void click(Object root, int id) {
        find(root, id).performClick();
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /** For each view: + shown, - hidden. */
    private static String shown(Object root, int... ids) {
        // For example, a visible view followed by a gone one gives "+-"; INVISIBLE and GONE both
        // count as hidden.
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(find(root, id).getVisibility() == VISIBLE ? '+' : '-');
        }
        return b.toString();
    }

    private static String rows(Activity s) {
        // The five settings rows, always in this order, so "++---" means that only `line2` and
        // `line3` are shown.
        return shown(s, R.id.line2, R.id.line3, R.id.line5, R.id.main2line9, R.id.main2line11);
    }

    /** Runs the main looper for a while of real time, for checks that nothing more arrives. */
    private static void idleFor(long ms) throws InterruptedException {
        // Sleeping lets background threads deliver replies, and idling runs whatever they posted
        // to the main thread; this is how the tests show that no further frame comes in.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cabinetRemoteSendsKeysOnceAndRepeatsHeldKeysUntilRelease() throws Exception {
        connect(1, 1);
        Fragment fragment = panel();
        assertTrue(fragment instanceof BlankFragment);
        View pad = fragment.getView();
        View image3 = pad.findViewById(R.id.image3);
        // Each entry is a view and the single frame that one click on it must send.
        Object[][] clicks = {{R.id.image1, "AE05020100EA"}, {R.id.fragmentimage2, "AE05020200EA"},
                {R.id.image6, "AE05020900EA"}, {R.id.image7, "AE05020A00EA"}, {R.id.image4, "AE05020800EA"}};
        for (Object[] key : clicks) {
            click(pad, (int) key[0]);
            sent((String) key[1]);
        }
        // Press and release at once: one frame each, the pad shows the key while pressed.
        Object[][] keys = {{R.id.button1, "AE05020500EA", 3}, {R.id.button2, "AE05020600EA", 4},
                {R.id.button3, "AE05020400EA", 5}, {R.id.button4, "AE05020300EA", 6},
                {R.id.fragmentimage5, "AE05020C00EA", 1}, {R.id.fragmentimage8, "AE05020B00EA", 1},
                {R.id.button5, "AE05020700EA", 2}};
        for (Object[] key : keys) {
            View button = pad.findViewById((int) key[0]);
            touch(button, ACTION_DOWN, 5, 5);
            assertEquals(key[2], level(image3));
            touch(button, ACTION_UP, 5, 5);
            assertEquals(1, level(image3));
            sent((String) key[1]);
        }
        // Held: the key repeats after a second, and stops on release.
        for (int i = 0; i < 6; i++) {
            View button = pad.findViewById((int) keys[i][0]);
            touch(button, ACTION_DOWN, 5, 5);
            // Three frames means the first send plus at least two repeats.
            TestSupport.waitFor(() -> device.received.size() >= 3);
            touch(button, ACTION_UP, 5, 5);
            // The 300 ms after release catches a late repeat; every frame must be the held key's,
            // whatever their number.
            idleFor(300);
            assertEquals(Collections.nCopies(device.received.size(), keys[i][1]), new ArrayList<>(device.received));
            device.received.clear();
        }
        // OK held for over a second sends once, and the last held key has stopped.
        View ok = pad.findViewById(R.id.button5);
        touch(ok, ACTION_DOWN, 5, 5);
        // 1600 ms is longer than the one-second repeat delay, yet `sent` expects exactly one
        // frame; that also proves no frame from the previously held key was still repeating.
        idleFor(1600);
        touch(ok, ACTION_UP, 5, 5);
        sent("AE05020700EA");
    }

    @Test
    public void platformPanelZonesDebugModeAndSizes() throws Exception {
        // Type 3 with size 3; the size button's index is the size minus one, so `sizes[2]` is the
        // one marked on connect.
        connect(3, 3);
        View p = panel().getView();
        View button = p.findViewById(R.id.image15);
        View[] sizes = {p.findViewById(R.id.image5), p.findViewById(R.id.image6), p.findViewById(R.id.image7), p.findViewById(R.id.image8)};
        int[] plain = {R.drawable.btn_80, R.drawable.btn_88, R.drawable.btn_100, R.drawable.btn_120};
        int[] marked = {R.drawable.btn_80_p, R.drawable.btn_88_p, R.drawable.btn_100_p, R.drawable.btn_120_p};
        assertEquals("+", shown(p, R.id.line1));
        TestSupport.waitFor(() -> drawable(sizes[2]) == R.drawable.btn_100_p); // the "size" reply on connect
        int w = button.getWidth(), h = button.getHeight();
        assertTrue(w > 0 && h > 0);
        // The zones come from the button's measured size; with a 300 by 300 button, top is (151,
        // 50), left is (50, 225) and right is (250, 225).
        float[] top = {w / 2f + 1, h / 6f}, left = {w / 6f, h * 3 / 4f}, right = {w * 5 / 6f, h * 3 / 4f};

        touch(button, ACTION_DOWN, left[0], left[1]);
        assertEquals(4, level(button));
        touch(button, ACTION_UP, left[0], left[1]);
        assertEquals(1, level(button));
        // The left zone shows level 4 while held and turns the device on.
        sent("AE05020100EA");
        assertTrue(device.on);
        // The top zone pauses, and level 2 stays on the button for as long as the pause lasts.
        tap(button, top[0], top[1]);
        assertEquals(2, level(button));
        sent("AE05050100EA");
        assertTrue(device.paused);
        // Paused: the side zones and debug mode are refused.
        tap(button, right[0], right[1]);
        assertEquals(2, level(button));
        click(p, R.id.text2);
        assertEquals("请先取消暂停", TestSupport.toastText());
        // The debug controls stay hidden and the debug entry stays visible.
        assertEquals("-+", shown(p, R.id.fragment2constraint1, R.id.text2));
        tap(button, top[0], top[1]);
        assertEquals(1, level(button));
        sent("AE05050200EA");
        assertFalse(device.paused);
        // The right zone shows level 3 while held and turns the device off.
        touch(button, ACTION_DOWN, right[0], right[1]);
        assertEquals(3, level(button));
        touch(button, ACTION_UP, right[0], right[1]);
        sent("AE05020200EA");
        assertFalse(device.on);

        // Debug mode: USB link off, move and save controls; the round button and sizes are ignored.
        click(p, R.id.text2);
        sent("AE05030400EA");
        assertFalse(device.usbLink);
        assertEquals("+-", shown(p, R.id.fragment2constraint1, R.id.text2));
        assertEquals("点击返回 打开USB联动", text(p, R.id.fragment2text6));
        // Neither this tap nor the size click may send anything, which the exact `sent` in the
        // loop below confirms.
        tap(button, top[0], top[1]);
        sizes[0].performClick();
        for (int id : new int[]{R.id.image2, R.id.image4}) {
            tap(p.findViewById(id), 5, 5);
            sent(id == R.id.image2 ? "AE05030200EA" : "AE05030100EA");
            // `image2` moves the device to position 1 and `image4` moves it back to 0.
            assertEquals(id == R.id.image2 ? 1 : 0, device.position);
        }
        click(p, R.id.image1);
        sent("AE05020700EA");
        assertEquals("保存成功", TestSupport.toastText());
        click(p, R.id.image3);
        sent("AE05030300EA");
        assertTrue(device.usbLink);
        // Leaving debug mode turns the USB link back on and restores the earlier layout and text.
        assertEquals("-+", shown(p, R.id.fragment2constraint1, R.id.text2));
        assertEquals("点击调试 关闭USB联动", text(p, R.id.fragment2text6));

        for (int i = 0; i < 4; i++) {
            sizes[i].performClick();
            // The frame is built from the size, so for `i` = 0 it is "AE05030601EA" and the
            // device's size becomes 1.
            sent("AE0503060" + (i + 1) + "EA");
            assertEquals(i + 1, device.size);
            for (int j = 0; j < 4; j++) {
                // After each choice only the chosen size shows its marked drawable, and the other
                // three go back to plain.
                assertEquals(i == j ? marked[j] : plain[j], drawable(sizes[j]));
            }
        }
    }

    @Test
    public void platformPanelS6PausesWithoutLockAndHasItsOwnDebugControls() throws Exception {
        // Type 6 labels its one tab S6 and hides `line1`, which type 3 shows.
        connect(6, 1);
        Fragment fragment = panel();
        TabLayout tabs = fragment.getActivity().findViewById(R.id.tablayout);
        assertEquals("S6", tabs.getTabAt(0).getText().toString());
        View p = fragment.getView();
        assertEquals("-", shown(p, R.id.line1));
        View button = p.findViewById(R.id.image15);
        int w = button.getWidth(), h = button.getHeight();
        // The top zone shows level 5 and sends the pause frame on both presses, so this type never
        // locks into a paused state.
        for (int i = 0; i < 2; i++) {
            touch(button, ACTION_DOWN, w / 2f + 1, h / 6f);
            assertEquals(5, level(button));
            touch(button, ACTION_UP, w / 2f + 1, h / 6f);
            sent("AE05050100EA");
        }
        // The right zone still works after two pauses, where type 3 refuses it.
        tap(button, w * 5 / 6f, h * 3 / 4f);
        sent("AE05020200EA");

        click(p, R.id.text2);
        sent("AE05030400EA");
        // This type shows its own debug group, `fragment2constraint11`; the type 3 group stays
        // hidden.
        assertEquals("+--", shown(p, R.id.fragment2constraint11, R.id.fragment2constraint1, R.id.text2));
        assertEquals("点击返回 打开USB联动", text(p, R.id.fragment2text6));
        // Each entry is a debug move control and the frame a tap on it must send.
        Object[][] moves = {{R.id.fragment2image12, "AE05030200EA"}, {R.id.fragment2image14, "AE05030100EA"},
                {R.id.fragment2image15, "AE05030900EA"}, {R.id.fragment2image16, "AE05030A00EA"}};
        for (Object[] move : moves) {
            tap(p.findViewById((int) move[0]), 5, 5);
            sent((String) move[1]);
        }
        click(p, R.id.fragment2image11);
        sent("AE05020700EA");
        assertEquals("保存成功", TestSupport.toastText());
        click(p, R.id.fragment2image13);
        sent("AE05030300EA");
        assertEquals("-+", shown(p, R.id.fragment2constraint11, R.id.text2));
    }

    @Test
    public void settingsStrengthInitialiseAndBackQueriesType() throws Exception {
        // Type 2 shows only the first two settings rows.
        connect(2, 1);
        Main2Activity s = open(Main2Activity.class, null);
        assertEquals("++---", rows(s));

        click(s, R.id.line2);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the strength page puts it in `relative2`; the page queries the strength at once
        // and shows the device's reply, 5.
        View page = s.getSupportFragmentManager().findFragmentById(R.id.relative2).getView();
        sent("AE05040300EA");
        TestSupport.waitFor(() -> text(page, R.id.textView5).equals("当前  5"));
        // `image11` raises and `image10` lowers the strength, and the text follows the device's
        // reply rather than a local count.
        click(page, R.id.image11);
        sent("AE05040100EA");
        TestSupport.waitFor(() -> text(page, R.id.textView5).equals("当前  6"));
        click(page, R.id.image10);
        sent("AE05040200EA");
        TestSupport.waitFor(() -> text(page, R.id.textView5).equals("当前  5"));
        // The page's own back row only removes the fragment.
        click(page, R.id.line9);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(s.getSupportFragmentManager().findFragmentById(R.id.relative2));

        click(s, R.id.line3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Closing the first dialog with `text1` sends nothing, since the `sent` after the second
        // dialog expects exactly one frame.
        click(dialog, R.id.text1);
        assertFalse(dialog.isShowing());
        click(s, R.id.line3);
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.text2);
        assertFalse(dialog.isShowing());
        sent("AE05090100EA");

        // The page's own back row sent nothing; the screen's back asks for the type again.
        s.onBackPressed();
        sent("AE05090700EA");
        assertTrue(s.isFinishing());
    }

    @Test
    public void cabinetSettingsModesFanScreenModelAndMoves() throws Exception {
        connect(1, 1);
        Main2Activity s = open(Main2Activity.class, null);
        // Type 1 shows the first three rows; `line5` opens the page this test checks.
        assertEquals("+++--", rows(s));
        click(s, R.id.line5);
        shadowOf(Looper.getMainLooper()).idle();
        View page = s.getSupportFragmentManager().findFragmentById(R.id.relative2).getView();

        click(page, R.id.line1);
        // This first dialog is closed with `text1`, so no frame is sent; the exact `sent` in the
        // loop below depends on that.
        click(ShadowDialog.getLatestDialog(), R.id.text1);
        // Each entry is a row, the message its confirm dialog shows, and the frame sent on
        // `text2`.
        Object[][] modes = {{R.id.line1, "更改为USB模式", "AE05090200EA"}, {R.id.line2, "更改为NEC模式", "AE05090300EA"},
                {R.id.line3, "更改为时间模式", "AE05090400EA"}, {R.id.fragmentline9, "更改屏幕型号", "AE05090900EA"}};
        for (Object[] mode : modes) {
            click(page, (int) mode[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(mode[1], text(dialog, R.id.dialog2text3));
            click(dialog, R.id.text2);
            sent((String) mode[2]);
        }
        // The screen-model frame was the last one in the loop and left the device's model at 1.
        assertEquals(1, device.screenModel);
        click(page, R.id.line4);
        sent("AE05090500EA");
        assertEquals(1, device.cabinetFan);
        // The snackbar is only shown once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更改成功", text(s, R.id.snackbar_text));
        click(page, R.id.line5);
        sent("AE05090600EA");
        assertEquals(0, device.cabinetFan);

        click(page, R.id.line7);
        // `line7` starts the move screen; `pic1` and `pic2` send the two move frames, and the
        // device ends at position 0.
        Main9Activity move = open(Main9Activity.class, TestSupport.started(s, Main9Activity.class));
        click(move, R.id.pic1);
        sent("AE05030100EA");
        click(move, R.id.pic2);
        sent("AE05030200EA");
        assertEquals(0, device.position);
        click(move, R.id.linear1);
        assertTrue(move.isFinishing());

        // `line8` closes the page, and the screen's back then sends the type query.
        click(page, R.id.line8);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(s.getSupportFragmentManager().findFragmentById(R.id.relative2));
        s.onBackPressed();
        sent("AE05090700EA");
    }

    @Test
    public void platformFanAndTorqueScreensShowTheReplies() throws Exception {
        connect(6, 1);
        Main2Activity s = open(Main2Activity.class, null);
        // Type 6 shows the second row and the two platform rows, fan and torque.
        assertEquals("-+-++", rows(s));

        click(s, R.id.main2line9);
        Main22Activity fan = open(Main22Activity.class, TestSupport.started(s, Main22Activity.class));
        // The fan screen queries on open and shows 50% from the type 6 device's reply.
        sent("AE05090503EA");
        TestSupport.waitFor(() -> text(fan, R.id.main22text2).equals("当前转速:  50%"));
        click(fan, R.id.main22image2);
        sent("AE05090501EA");
        TestSupport.waitFor(() -> text(fan, R.id.main22text2).equals("当前转速:  60%"));
        click(fan, R.id.main22image1);
        sent("AE05090502EA");
        TestSupport.waitFor(() -> text(fan, R.id.main22text2).equals("当前转速:  50%"));
        // Other platforms give the speed in tenths of a percent, in two bytes.
        MainActivity.deviceType = device.type = 5;
        device.fan = 70;
        Main22Activity fan5 = open(Main22Activity.class, null);
        sent("AE05090503EA");
        TestSupport.waitFor(() -> text(fan5, R.id.main22text2).equals("当前转速:  70%"));
        MainActivity.deviceType = device.type = 6;

        click(s, R.id.main2line11);
        Main24Activity torque = open(Main24Activity.class, TestSupport.started(s, Main24Activity.class));
        // The torque screen sends two queries on open, always in this order.
        sent("AE05040300EA", "AE05040600EA");
        TestSupport.waitFor(() -> text(torque, R.id.main24text1).equals("前后力矩:  3"));
        assertEquals("上下力矩:  5", text(torque, R.id.main24text2));
        // Each entry is a key, its frame, the text view it changes, and the text that view must
        // then show.
        Object[][] keys = {{R.id.main24image2, "AE05040100EA", R.id.main24text2, "上下力矩:  6"},
                {R.id.main24image1, "AE05040200EA", R.id.main24text2, "上下力矩:  5"},
                {R.id.main24image4, "AE05040400EA", R.id.main24text1, "前后力矩:  4"},
                {R.id.main24image3, "AE05040500EA", R.id.main24text1, "前后力矩:  3"}};
        for (Object[] key : keys) {
            click(torque, (int) key[0]);
            sent((String) key[1]);
            TestSupport.waitFor(() -> text(torque, (int) key[2]).equals(key[3]));
        }
    }

    @Test
    public void settingsRowsByTypeMorePageAndStatementLinks() {
        // No link is needed, since the settings rows depend only on the static `deviceType`; type
        // 7 shows none of the five rows.
        MainActivity.deviceType = 5;
        assertEquals("++-+-", rows(open(Main2Activity.class, null)));
        MainActivity.deviceType = 7;
        assertEquals("-----", rows(open(Main2Activity.class, null)));
        MainActivity.deviceType = 0;
        Main2Activity s = open(Main2Activity.class, null);
        click(s, R.id.line6);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment more = s.getSupportFragmentManager().findFragmentById(R.id.relative2);
        assertTrue(more instanceof BlankFragment8);
        // The more page's first row closes it.
        click(more.getView(), R.id.fragment8line1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(s.getSupportFragmentManager().findFragmentById(R.id.relative2));

        click(s, R.id.main2line8);
        Main17Activity statement = open(Main17Activity.class, TestSupport.started(s, Main17Activity.class));
        TextView body = statement.findViewById(R.id.main17text1);
        Spanned text = (Spanned) body.getText();
        // The body must hold exactly two clickable spans, and they come back in text order.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Clicking each span must start its own screen, which the `started` call after it checks.
        links[0].onClick(body);
        TestSupport.started(statement, Main15Activity.class);
        links[1].onClick(body);
        TestSupport.started(statement, Main16Activity.class);
    }
}
