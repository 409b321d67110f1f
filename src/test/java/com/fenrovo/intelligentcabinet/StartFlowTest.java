/*
 * Exercises Main11Activity, the launcher, through its start decisions. These are the agreement
 * dialog with its two linked pages, the fine-location request with code 3, the location prompt,
 * and settings round trips with request codes 1 and 2. They end in either Main10Activity on a
 * first run or MainActivity once isfirst is saved. Each test first sets its inputs: the isfirst
 * preferences, the granted permission, the GPS provider, and the phone model and release. It then
 * builds the launcher and reads the next started activity or the latest dialog. EventBus sticky
 * events and MainActivity.deviceType are static, so they are cleared before each test, and the
 * sticky events again after it.
 */
package com.fenrovo.intelligentcabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.fenrovo.intelligentcabinet.Dialog.OpenLocationDialog;
import com.fenrovo.intelligentcabinet.MyClass.SetUserInfo;
import com.fenrovo.intelligentcabinet.host.AccountServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The launcher's start flow (agreement, permission, location prompt, user info) and the static pages. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Application from which every helper reads preferences, services and the package manager; set
     * in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, one test's user info or device type would reach the next test.
        EventBus.getDefault().removeAllStickyEvents();
        MainActivity.deviceType = 0;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    private SharedPreferences starts() {
        // One preferences file holds both flags. protect is saved when the agreement is accepted,
        // and isfirst decides between the login screen and MainActivity.
        return app.getSharedPreferences("isfirst", Context.MODE_PRIVATE);
    }

    private void setLocation(boolean on) {
        // Turns the GPS provider on or off on the shadow LocationManager, which is the location
        // state the launcher sees in these tests.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // started activities in order. Null means nothing more was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void clickSpan(TextView text, int start, int end) {
        // Checks that exactly one ClickableSpan covers exactly start to end, then calls its
        // onClick directly, because a click on the TextView would not reach a span at a position.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(start, end, ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, ((Spanned) text.getText()).getSpanStart(spans[0]));
        assertEquals(end, ((Spanned) text.getText()).getSpanEnd(spans[0]));
        spans[0].onClick(text);
    }

    @Test
    public void agreementLinksDisagreeAgreeAndPermissionRequest() {
        // Location on keeps the location prompt out of this flow.
        setLocation(true);
        Main11Activity activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        ProtectDialog dialog = (ProtectDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.protectText2);
        // Characters 28 to 34 and 36 to 42 hold the two bracketed titles. The spans over them open
        // Main15Activity and Main16Activity.
        assertEquals("《用户协议》", text.getText().subSequence(28, 34).toString());
        assertEquals("《隐私政策》", text.getText().subSequence(36, 42).toString());
        clickSpan(text, 28, 34);
        assertEquals(Main15Activity.class.getName(), next(activity));
        clickSpan(text, 36, 42);
        assertEquals(Main16Activity.class.getName(), next(activity));

        // Disagreeing only shows a toast: the dialog stays open and no permission has been
        // requested.
        dialog.findViewById(R.id.protectText4).performClick();
        assertEquals("同意后可继续使用", TestSupport.toastText());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Agreeing closes the dialog, saves protect and requests fine location with code 3.
        dialog.findViewById(R.id.protectText3).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(starts().getBoolean("protect", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(FINE, request.requestedPermissions[0]);
        // granted: the start goes on at once, to the login screen on the first run
        shadowOf(app).grantPermissions(FINE);
        activity.onRequestPermissionsResult(3, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // isfirst was never saved, so this first run goes to the login screen and the launcher
        // finishes.
        assertEquals(Main10Activity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        // remembered: a second start shows no dialog
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(Main11Activity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withPermissionLocationOnOrUnnamedPhoneStartsAfterASecond() {
        shadowOf(app).grantPermissions(FINE);
        // With isfirst true, permission granted and location on, the launcher starts MainActivity
        // only after one second, so nothing is started before the idle.
        starts().edit().putBoolean("protect", true).putBoolean("isfirst", true).commit();
        setLocation(true);
        Main11Activity activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        assertNull(next(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), next(activity));

        // Location off alone does not prompt on a Pixel 7 with Android 14. No dialog appears and
        // the same delayed start follows.
        setLocation(false);
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setVersionRelease("14");
        int shown = ShadowDialog.getShownDialogs().size();
        activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        assertNull(next(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), next(activity));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void locationOffOnNamedPhoneOffersLocationSettings() {
        shadowOf(app).grantPermissions(FINE);
        starts().edit().putBoolean("protect", true).commit();
        setLocation(false);
        // With location off, MI 8 brings up the OpenLocationDialog, and kaiqi opens the location
        // settings with code 1.
        ShadowBuild.setModel("MI 8");
        Main11Activity activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        OpenLocationDialog dialog = (OpenLocationDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.kaiqi).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);
        // Returning from settings goes on to the login screen and saves isfirst, which the second
        // half relies on.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Main10Activity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        assertTrue(starts().getBoolean("isfirst", false));

        // Android 10 on an unnamed phone: the same prompt; "取消" goes on without the settings
        ShadowBuild.setModel("Pixel 3");
        ShadowBuild.setVersionRelease("10");
        activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        dialog = (OpenLocationDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // isfirst is now true from the first half, so cancelling goes to MainActivity.
        dialog.findViewById(R.id.quxiao).performClick();
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionBottomDialogOrClose() {
        starts().edit().putBoolean("protect", true).commit();
        setLocation(true);
        PackageManager pm = app.getPackageManager();
        // No rationale after a denial is the case that brings up the bottom dialog instead of
        // closing.
        shadowOf(pm).setShouldShowRequestPermissionRationale(FINE, false);
        Main11Activity activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        Dialog bottom = ShadowDialog.getLatestDialog();
        assertTrue(bottom.isShowing());
        assertEquals("请求打开位置权限", ((TextView) bottom.findViewById(R.id.tv_take_photo)).getText().toString());
        // dialog_text1 opens this app's details settings with code 2.
        bottom.findViewById(R.id.dialog_text1).performClick();
        assertFalse(bottom.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(2, settings.requestCode);
        // back from the settings page with the permission: the start goes on
        shadowOf(app).grantPermissions(FINE);
        // The permission is granted before the result arrives. isfirst isn't set, so the start
        // goes to Main10Activity.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Main10Activity.class.getName(), next(activity));

        // an ordinary refusal closes the app
        shadowOf(app).denyPermissions(FINE);
        // With a rationale allowed, a denial finishes the launcher and shows no new dialog.
        shadowOf(pm).setShouldShowRequestPermissionRationale(FINE, true);
        activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onRequestPermissionsResult(3, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void savedUserInfoReachesTheDrawer() throws Exception {
        AccountServer server = TestSupport.server();
        // The launcher finds this user through the id saved under pass, and the name set on the
        // server is what the drawer must show.
        String id = server.addUser("13900000606", "pw606");
        server.setUserInfo(id, "小六", "");
        app.getSharedPreferences("pass", Context.MODE_PRIVATE).edit().putString("id", id).commit();
        starts().edit().putBoolean("protect", true).putBoolean("isfirst", true).commit();
        shadowOf(app).grantPermissions(FINE);
        setLocation(true);
        Robolectric.buildActivity(Main11Activity.class).setup();
        // The launcher posts a sticky SetUserInfo once it has the info. The Main7Activity built
        // afterwards picks it up into its text view.
        TestSupport.waitFor(() -> EventBus.getDefault().getStickyEvent(SetUserInfo.class) != null);
        Main7Activity main7 = Robolectric.buildActivity(Main7Activity.class).setup().get();
        assertEquals("小六", ((TextView) main7.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void staticPagesOpenAndClose() {
        // Each static page finishes on a click of its first line. The login screen links to the
        // same agreement and privacy pages as the agreement dialog.
        Activity about = Robolectric.buildActivity(Main5Activity.class).setup().get();
        about.findViewById(R.id.main5line1).performClick();
        assertTrue(about.isFinishing());
        Activity agreement = Robolectric.buildActivity(Main15Activity.class).setup().get();
        agreement.findViewById(R.id.main15line1).performClick();
        assertTrue(agreement.isFinishing());
        Activity privacy = Robolectric.buildActivity(Main16Activity.class).setup().get();
        privacy.findViewById(R.id.main16line1).performClick();
        assertTrue(privacy.isFinishing());

        Activity login = Robolectric.buildActivity(Main10Activity.class).setup().get();
        login.findViewById(R.id.layout1text1).performClick();
        assertEquals(Main15Activity.class.getName(), next(login));
        login.findViewById(R.id.layout1text2).performClick();
        assertEquals(Main16Activity.class.getName(), next(login));
    }
}
