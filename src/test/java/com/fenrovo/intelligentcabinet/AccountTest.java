/*
 * Runs the account screens end to end under Robolectric against an AccountServer from TestSupport,
 * with real Volley requests. start builds and resumes an activity and records its controller so
 * tearDown can take it down, and click performs a click and idles the main looper. Network answers
 * are awaited with TestSupport.waitFor on a toast, a field or a dialog. setUp clears static state
 * that would otherwise carry from one test to the next, and tearDown restores the server's version
 * and broken-reply settings.
 */
package com.fenrovo.intelligentcabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.fenrovo.intelligentcabinet.host.AccountServer;
import com.fenrovo.intelligentcabinet.MyClass.GetJsonObject;
import com.fenrovo.intelligentcabinet.Unite.CacheImage;
import com.fenrovo.intelligentcabinet.Unite.VolleyRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The account jobs: log in, register, change password, edit profile, update check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by start; tearDown pauses, stops and destroys each one so their
     * onDestroy work runs before the next test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // "1.0" matches the installed version that the screens show as "版本V1.0", so by default no
        // update prompt appears.
        server.setLatestAppVersion("1.0");
        // Singletons that would keep an earlier test's application, toast or events.
        Field volley = VolleyRequest.class.getDeclaredField("volleyRequest");
        volley.setAccessible(true);
        volley.set(null, null);
        ShowToast.mToast = null;
        EventBus.getDefault().removeAllStickyEvents();
        // Type 0 maps to no type name, and the address is cleared, as after a fresh start.
        MainActivity.deviceType = 0;
        MainActivity.address = null;
        Main7Activity.versionChecked = true; // the version check runs only where a test clears it
    }

    @After
    public void tearDown() {
        // Taken down in the order they were started.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        server.setLatestAppVersion("1.0");
        // null removes the broken reply, so the server answers normally again.
        server.setBrokenReply(null);
    }

    @Test
    public void loginRefusesBadInputShowsServerMessageAndGoesOn() throws Exception {
        server.addUser("13700030001", "secret1");
        Main10Activity login = start(Main10Activity.class, null);

        // An empty password is caught on the phone, so the toast is read at once with no wait; no
        // request is sent.
        enter(login, "13700030001", "");
        click(login, R.id.textview7);
        assertEquals("输入不能为空", TestSupport.toastText());
        // Seven digits is under the 11 needed, so this is refused before any request.
        enter(login, "1370003", "secret1");
        click(login, R.id.textview7);
        assertEquals("请输入正确的手机号或密码", TestSupport.toastText());

        // A wrong password is sent, the server's refusal is shown, and nothing is started.
        enter(login, "13700030001", "wrong1");
        click(login, R.id.textview7);
        waitToast("账号或密码错误");
        assertNull(shadowOf(app).getNextStartedActivity());

        enter(login, "13700030001", "secret1");
        click(login, R.id.textview7);
        waitToast("登录成功");
        // First run (isfirst2) goes on to the device list and clears the flag.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The server's id for the user is stored under "id" in the "pass" preferences.
        assertEquals(server.idOf("13700030001"), prefs().getString("id", ""));
        assertFalse(prefs().getBoolean("isfirst2", true));
    }

    @Test
    public void registerWithTheServersCodeThenLogIn() throws Exception {
        String phone = "13700030002";
        Main10Activity login = start(Main10Activity.class, null);
        // R.id.text on the login screen puts the register page BlankFragment11 into relative1.
        click(login, R.id.text);
        BlankFragment11 page = (BlankFragment11) page(login, R.id.relative1);
        // Empty fields are refused before any request.
        click(page.getView().findViewById(R.id.text4));
        assertEquals("输入不能为空", TestSupport.toastText());
        text(page, R.id.edit, phone);
        text(page, R.id.edit2, "regpass1");
        text(page, R.id.fragment11edit3, "regpass1");
        // A code typed before any was fetched gets "请获取验证码".
        text(page, R.id.edit3, "1");
        click(page.getView().findViewById(R.id.text2));
        assertEquals("请获取验证码", TestSupport.toastText());

        click(page.getView().findViewById(R.id.text4));
        // Waits on the stored code answer itself, since fetching a code shows no toast.
        TestSupport.waitFor(() -> page.codeReply != null);
        // "1" is not the server's code, so no account is made.
        click(page.getView().findViewById(R.id.text2));
        assertEquals("验证码不对", TestSupport.toastText());
        assertNull(server.idOf(phone));

        // lastVerCode reads the code the server issued for this phone.
        text(page, R.id.edit3, server.lastVerCode(phone));
        click(page.getView().findViewById(R.id.text2));
        waitToast("注册成功");
        assertNotNull(server.idOf(phone));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A fresh login screen; registration cleared isfirst2, so this login goes to
        // Main7Activity.
        Main10Activity again = start(Main10Activity.class, null);
        enter(again, phone, "regpass1");
        click(again, R.id.textview7);
        waitToast("登录成功");
        // No longer the first run: straight to the control screen.
        assertEquals(Main7Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void brokenOrFailingRepliesEndTheWaitOnTheSameScreen() throws Exception {
        // Log in: a broken reply closes the wait and stays on the login screen.
        String broken = "<html>502 Bad Gateway</html>";
        server.addUser("13700030005", "secret5");
        Main10Activity login = start(Main10Activity.class, null);
        // Every answer from here is this HTML text until the reply is reset.
        server.setBrokenReply(broken);
        enter(login, "13700030005", "secret5");
        click(login, R.id.textview7);
        // Read right after the click, the latest dialog is the login wait, and the test waits for
        // it to close.
        Dialog loggingIn = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !loggingIn.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failed login stores no id.
        assertEquals("", prefs().getString("id", ""));

        // Register: a broken code reply is a wrong code; a failing or broken Registe reply closes the wait.
        String phone = "13700030006";
        click(login, R.id.text);
        BlankFragment11 page = (BlankFragment11) page(login, R.id.relative1);
        text(page, R.id.edit, phone);
        text(page, R.id.edit2, "regpass6");
        text(page, R.id.fragment11edit3, "regpass6");
        click(page.getView().findViewById(R.id.text4));
        // The HTML text is stored as the code answer, and no verCode can be read from it, so any
        // typed code is wrong.
        TestSupport.waitFor(() -> broken.equals(page.codeReply));
        text(page, R.id.edit3, "123456");
        click(page.getView().findViewById(R.id.text2));
        assertEquals("验证码不对", TestSupport.toastText());

        // Moves the main looper's clock 60 seconds ahead, the resend wait, so the second click on
        // text4 is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        server.setBrokenReply(null);
        click(page.getView().findViewById(R.id.text4));
        // Waits until the stored answer is a real one.
        TestSupport.waitFor(() -> !broken.equals(page.codeReply));
        text(page, R.id.edit3, server.lastVerCode(phone));
        // An empty reply makes the page show "网络错误" and close its wait dialog.
        server.setBrokenReply("");
        click(page.getView().findViewById(R.id.text2));
        waitToast("网络错误");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.setBrokenReply(broken);
        // A broken Registe reply closes the wait too, makes no account and starts nothing.
        click(page.getView().findViewById(R.id.text2));
        Dialog registering = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !registering.isShowing());
        assertNull(server.idOf(phone));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        String phone = "13700030003";
        server.addUser(phone, "oldpass1");

        // From the profile screen the page goes into R.id.relative; its back row pops it.
        Main3Activity profile = start(Main3Activity.class, null);
        // line2 on the profile screen opens BlankFragment5.
        click(profile, R.id.line2);
        Fragment fromProfile = page(profile, R.id.relative);
        assertTrue(fromProfile instanceof BlankFragment5);
        click(fromProfile.getView().findViewById(R.id.fragment5line1));
        // Popping leaves the container empty.
        assertNull(profile.getSupportFragmentManager().findFragmentById(R.id.relative));

        Main10Activity login = start(Main10Activity.class, null);
        // text3 on the login screen opens the same page into relative1.
        click(login, R.id.text3);
        BlankFragment5 page = (BlankFragment5) page(login, R.id.relative1);
        text(page, R.id.fragment5edit1, phone);
        text(page, R.id.fragment5edit2, "newpass1");
        // Different passwords are refused before any code request.
        text(page, R.id.fragment5edit3, "newpass2");
        click(page.getView().findViewById(R.id.fragment5text1));
        assertEquals("两次密码不一样", TestSupport.toastText());

        text(page, R.id.fragment5edit3, "newpass1");
        // A code typed with none fetched gets "请获取验证码".
        text(page, R.id.fragment5edit4, "1");
        click(page.getView().findViewById(R.id.fragment5text2));
        assertEquals("请获取验证码", TestSupport.toastText());
        click(page.getView().findViewById(R.id.fragment5text1));
        // Waits for codeReply to be filled.
        TestSupport.waitFor(() -> page.codeReply != null);
        click(page.getView().findViewById(R.id.fragment5text2));
        // "1" differs from result.verCode, so nothing is reset.
        assertEquals("验证码不对", TestSupport.toastText());

        text(page, R.id.fragment5edit4, server.lastVerCode(phone));
        click(page.getView().findViewById(R.id.fragment5text2));
        waitToast("修改成功");
        // popBackStack is asynchronous; idling runs it so relative1 is empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(login.getSupportFragmentManager().findFragmentById(R.id.relative1));

        // After the reset the old password is refused and the new one works.
        enter(login, phone, "oldpass1");
        click(login, R.id.textview7);
        waitToast("账号或密码错误");
        enter(login, phone, "newpass1");
        click(login, R.id.textview7);
        waitToast("登录成功");
    }

    @Test
    public void profileNicknameAndPictureComeBackInTheDrawer() throws Exception {
        // With no id saved, saving is refused with "请先登录".
        Main3Activity noId = start(Main3Activity.class, null);
        click(noId, R.id.text);
        assertEquals("请先登录", TestSupport.toastText());

        String id = server.addUser("13700030004", "pass1234");
        // commit writes at once, before the profile screen starts and reads the id.
        prefs().edit().putString("id", id).putString("zhanghao", "13700030004").commit();
        Main3Activity profile = start(Main3Activity.class, null);
        ((TextView) profile.findViewById(R.id.main3edit)).setText("小明");
        // The picture asks for a camera photo, and the test answers with a 4×3 red bitmap in the
        // "data" extra.
        click(profile, R.id.image);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        click(profile, R.id.text);
        // Saving stores the nickname on the server and starts Main7Activity.
        waitToast("保存成功");
        assertEquals("小明", server.nickNameOf(id));
        Intent next = nextStarted();
        assertEquals(Main7Activity.class.getName(), next.getComponent().getClassName());

        // Opens the control screen with the intent that saving started.
        Main7Activity main7 = start(Main7Activity.class, next);
        TextView name = main7.findViewById(R.id.text);
        TestSupport.waitFor(() -> "小明".equals(name.getText().toString()));
        // The drawer picture keeps the photo's 4×3 size and its colour, so it is neither scaled
        // nor cropped on the way.
        Bitmap head = ((BitmapDrawable) ((ImageView) main7.findViewById(R.id.imageview1)).getDrawable()).getBitmap();
        assertEquals(4, head.getWidth());
        assertEquals(3, head.getHeight());
        assertEquals(Color.RED, head.getPixel(1, 1));
    }

    @Test
    public void malformedProfileRepliesReadAsFailures() {
        // No nickname or picture from a reply that is not JSON; no success code without a result.
        assertNull(GetJsonObject.getName("<html>busy</html>"));
        // The readers give null for text that is not JSON, and isSuccess gives "0" when there is
        // no result.
        assertNull(GetJsonObject.getHeadJson("<html>busy</html>"));
        assertEquals("0", GetJsonObject.isSuccess("{\"error\":\"busy\"}"));
    }

    @Test
    public void avatarCacheOpensAgainAfterItIsDestroyed() {
        // Destroys the cache first; getInstence must then give a working cache again, where
        // putBitmap succeeds and getBitmap returns the same pixels.
        CacheImage.getInstence(app).destory();
        Bitmap head = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        head.eraseColor(Color.BLUE);
        assertTrue(CacheImage.getInstence(app).putBitmap(head));
        assertEquals(Color.BLUE, CacheImage.getInstence(app).getBitmap().getPixel(1, 1));
    }

    @Test
    public void updatePromptOnlyWhenServerIsNewer() throws Exception {
        // Same version: the check runs but no prompt.
        Main7Activity.versionChecked = false;
        // With versionChecked cleared, the next Main7Activity start runs the version check; 0
        // means no server version is known yet.
        Main7Activity.serverVersion = 0;
        start(Main7Activity.class, null);
        // The check stored 1.0 from the server, equal to the app's version, so no Dialog2 is
        // shown.
        TestSupport.waitFor(() -> Main7Activity.serverVersion == 1.0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof Dialog2);

        server.setLatestAppVersion("2.0");
        Main7Activity.versionChecked = false;
        // The server is now newer, so the prompt shows its version.
        Main7Activity first = start(Main7Activity.class, null);
        Dialog2 prompt = waitDialog2();
        assertEquals("有新版本V2.0,是否更新?", ((TextView) prompt.findViewById(R.id.dialogupdatetext)).getText().toString());
        click(prompt.findViewById(R.id.dialogupdatecancel));
        assertFalse(prompt.isShowing());
        // Cancel only closes the prompt.
        assertNull(shadowOf(first).getNextStartedActivity());

        Main7Activity.versionChecked = false;
        start(Main7Activity.class, null);
        Dialog2 prompt2 = waitDialog2();
        // versionChecked was cleared again, so the third start builds a new prompt.
        assertTrue(prompt2 != prompt);
        click(prompt2.findViewById(R.id.dialogupdateok));
        assertFalse(prompt2.isShowing());
        Intent settings = nextStarted();
        assertEquals(Main2Activity.class.getName(), settings.getComponent().getClassName());

        // Main2Activity runs its own version request and shows the newer version in text7.
        Main2Activity main2 = start(Main2Activity.class, settings);
        TextView version = main2.findViewById(R.id.text7);
        TestSupport.waitFor(() -> "有新版本V2.0".equals(version.getText().toString()));
        // The version row asks whether to update from V1.0 to V2.0, and its text2 button opens a
        // market page by package name.
        click(main2, R.id.line7);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前版本V1.0,是否更新到V2.0?",
                ((TextView) ask.findViewById(R.id.dialogtext1)).getText().toString());
        click(ask.findViewById(R.id.text2));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().contains("pkgname=com.fenrovo.intelligentcabinet"));

        // Storage granted: the update is downloaded to where install() takes it from (the public
        // folders lie in external storage, as on a phone).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Request code 1 with storage granted starts the download; exactly one request is queued.
        main2.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        TestSupport.waitFor(() -> downloads.getRequestCount() == 1);
        File apk = new File(shadowOf(downloads.getRequest(0)).getDestination().getPath());
        // The test creates the file at the download destination itself and registers it as an
        // archive of this package with the installed app's signature.
        assertTrue(apk.createNewFile());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("01")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = archive.signatures;
        // The completion broadcast leads to an install intent with the APK mime type.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());

        // A version name with two dots leaves the version row as it is.
        server.setLatestAppVersion("1.0.1");
        Main2Activity other = start(Main2Activity.class, null);
        // Waits until the version request has been answered and left the queue, then checks that
        // the row kept its text.
        TestSupport.waitFor(() -> !pending(other.queues));
        assertEquals("版本V1.0", ((TextView) other.findViewById(R.id.text7)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and visible; the idle afterwards runs the work posted
        // during them.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("pass", Context.MODE_PRIVATE);
    }

    /**
     * The login screen's edit and edit2 fields take the phone and the password.
     */
    private static void enter(Activity login, String phone, String password) {
        ((TextView) login.findViewById(R.id.edit)).setText(phone);
        ((TextView) login.findViewById(R.id.edit2)).setText(password);
    }

    private static void text(Fragment page, int id, String text) {
        ((TextView) page.getView().findViewById(id)).setText(text);
    }

    private static Fragment page(FragmentActivity activity, int container) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(container);
        assertNotNull(f);
        return f;
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(android.view.View view) {
        // performClick is true only when a listener handled the click, so a missing listener fails
        // the test; idling then runs posted work such as fragment transactions.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitToast(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(TestSupport.toastText()));
    }

    private Intent nextStarted() {
        // Takes the intent off Robolectric's list of started activities, so successive calls see
        // successive starts; none fails the test.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** Whether the queue still holds a request; Volley lets one go once its answer is delivered. */
    private static boolean pending(RequestQueue queue) {
        boolean[] pending = {false};
        // The filter sees each request in the queue and answers false, so nothing is cancelled; it
        // only records that a request exists.
        queue.cancelAll(request -> {
            pending[0] = true;
            return false;
        });
        return pending[0];
    }

    private static Dialog2 waitDialog2() throws Exception {
        // Requires both a Dialog2 and a showing one, since the latest dialog made may be of
        // another kind.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog2
                && ShadowDialog.getLatestDialog().isShowing());
        return (Dialog2) ShadowDialog.getLatestDialog();
    }
}
