/*
 * Runs a menu screen whose rows are shown or hidden by MainActivity.deviceType, with every click
 * handled by one switch in onClick. Commands for the rest of the app are sent by writing a string
 * under key "data" in the "mydata" preferences and then broadcasting action "data". At start it
 * posts a Volley request and reads the reply as a float version, which sets canUpdate and the
 * label text7; the update row then opens a web page in a browser. A separate path downloads an APK
 * with DownloadManager, and the receiver registered in onCreate installs it once a download
 * completes and its signature matches this app's.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrovo.intelligentcabinet.Dialog.InputDialog;
import com.fenrovo.intelligentcabinet.MyActivity.Main22Activity;
import com.fenrovo.intelligentcabinet.MyActivity.Main24Activity;
import com.fenrovo.intelligentcabinet.MyInterface.IBackInterface;
import com.fenrovo.intelligentcabinet.MyInterface.IBackInterface2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity implements View.OnClickListener, IBackInterface, IBackInterface2 {

    /**
     * Time in milliseconds of the last counted tap. It starts at 0, so the first tap always lands
     * in the more-than-2000-ms branch and resets the counter.
     */
    private long time;
    /**
     * Counts taps that come within 2000 ms of the previous one. It is shared by line7 (while no
     * update is known) and main2button1, so taps on either row add to the same count.
     */
    private long number;
    SharedPreferences sharedPreferences;
    /**
     * Both fragment fields are set through setSelectedFragment and setFragment and read by
     * onBackPressed. They stay null until a fragment registers, and onBackPressed casts them to
     * BlankFragment10 and BlankFragment9.
     */
    private Fragment selectedFragment10;
    private Fragment selectedFragment9;
    private LinearLayout line9Layout;
    LinearLayout line5Layout;
    RequestQueue queues;
    /**
     * Stays false until getVersion's response finds a newer version; while it is false, line7
     * feeds the hidden tap counter instead of offering the update.
     */
    boolean canUpdate;
    /**
     * currentVersion and latestVersion are filled only in getVersion's response and are shown in
     * the update dialog text, for example "V1.2" and "V1.3".
     */
    float currentVersion;
    float latestVersion;
    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and unregistered in onDestroy; the two
     * calls must stay paired, or unregisterReceiver throws.
     */
    InstallReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        LinearLayout line1Layout = findViewById(R.id.line1);
        LinearLayout line2Layout = findViewById(R.id.line2);
        LinearLayout line3Layout = findViewById(R.id.line3);
        LinearLayout line4Layout = findViewById(R.id.line4);
        line5Layout = findViewById(R.id.line5);
        LinearLayout line6Layout = findViewById(R.id.line6);
        LinearLayout line7Layout = findViewById(R.id.line7);
        LinearLayout line8Layout = findViewById(R.id.main2line8);
        line9Layout = findViewById(R.id.main2line9);
        LinearLayout line11Layout = findViewById(R.id.main2line11);

        line1Layout.setOnClickListener(this);
        line2Layout.setOnClickListener(this);
        line3Layout.setOnClickListener(this);
        line4Layout.setOnClickListener(this);
        line5Layout.setOnClickListener(this);
        line6Layout.setOnClickListener(this);
        line7Layout.setOnClickListener(this);
        line8Layout.setOnClickListener(this);
        line9Layout.setOnClickListener(this);
        line11Layout.setOnClickListener(this);
        findViewById(R.id.main2button1).setOnClickListener(this);

        sharedPreferences = getSharedPreferences("mydata", Context.MODE_PRIVATE);

        // Row line5 is shown only when MainActivity.deviceType is 0 or 1.
        if (MainActivity.deviceType != 1 && MainActivity.deviceType != 0) {
            line5Layout.setVisibility(View.GONE);
        }

        // deviceType of 5 or 6 shows line9; 6 also hides line2 and shows line11; 7 hides line2 and line3.
        if (MainActivity.deviceType == 5) {
            line9Layout.setVisibility(View.VISIBLE);
        } else if (MainActivity.deviceType == 6) {
            line2Layout.setVisibility(View.GONE);
            line9Layout.setVisibility(View.VISIBLE);
            line11Layout.setVisibility(View.VISIBLE);
        }else if (MainActivity.deviceType == 7) {
            line2Layout.setVisibility(View.GONE);
            line3Layout.setVisibility(View.GONE);
        }

        // The receiver holds this activity only through a WeakReference and casts it back to
        // Main2Activity in onReceive.
        receiver = new InstallReceiver(Main2Activity.this);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(receiver, intentFilter);

        // The queue must exist before getVersion runs at the end of onCreate, because that method
        // adds its request to it.
        queues = Volley.newRequestQueue(this);

        /**
         * 获取版本信息
         */
        try {
            // Shows the installed versionName at once; getVersion may later overwrite the same
            // label when the server replies.
            String version;
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(),0);
            version = info.versionName;
            TextView textView = findViewById(R.id.text7);
            textView.setText("版本V"+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getVersion();
    }

    @Override
    public void onBackPressed() {
        // super runs first, so a fragment on the back stack is already popped, or the activity is
        // finishing when the stack is empty, before the flags below are examined.
        super.onBackPressed();
        // BlankFragment10 is checked first, then BlankFragment9. The command string is written and
        // "data" is broadcast only when neither is registered with its isDestroy flag set. A set
        // flag is cleared here, so the next Back press moves on to the next case.
        if (selectedFragment10 != null && ((BlankFragment10) selectedFragment10).isDestroy()) {
            ((BlankFragment10) selectedFragment10).setDestroy(false);
        } else {
            if (selectedFragment9 != null && ((BlankFragment9) selectedFragment9).isDestroy()) {
                ((BlankFragment9) selectedFragment9).setDestroy(false);
            } else {
                // apply updates the in-memory preferences immediately, so a receiver of "data" in
                // this process that reads key "data" sees the new string.
                sharedPreferences.edit().putString("data", "查询设备类型").apply();
                Intent intent = new Intent("data");
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // deviceType may change while another screen is in front, so line9 visibility is recomputed on
        // return.
        if (MainActivity.deviceType == 5 || MainActivity.deviceType == 6) {
            line9Layout.setVisibility(View.VISIBLE);
        } else {
            line9Layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.line1:
                // finish only schedules the close, so the preference write and broadcast below
                // still run.
                finish();
                sharedPreferences.edit().putString("data", "查询设备类型").apply();
                Intent intent = new Intent("data");
                sendBroadcast(intent);
                break;
            case R.id.line2:
                BlankFragment10 blankFragment10 = new BlankFragment10();
                // add keeps whatever is already in relative2 under BlankFragment10, unlike the
                // replace used for line5 and line6. All three go on the back stack, so Back
                // removes them.
                getSupportFragmentManager().beginTransaction().add(R.id.relative2, blankFragment10)
                        .addToBackStack(null).commit();
                break;
            case R.id.line3:
                // Builds a confirmation dialog from layout dialog2: text1 only dismisses it, and
                // text2 sends the second command.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View contentView = LayoutInflater.from(Main2Activity.this).inflate(R.layout.dialog2, null);
                TextView cancelInitText = contentView.findViewById(R.id.text1);
                TextView confirmInitText = contentView.findViewById(R.id.text2);
                builder.setView(contentView);
                builder.setCancelable(true);
                final AlertDialog dialog2 = builder.create();
                dialog2.show();
                cancelInitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog2.dismiss();
                    }
                });
                confirmInitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writes a different command string under the same key "data" as the Back
                        // path, then broadcasts "data".
                        sharedPreferences.edit().putString("data", "初始化").apply();
                        Intent intent = new Intent("data");
                        sendBroadcast(intent);
                        dialog2.dismiss();
                    }
                });
                break;
            case R.id.line4:
                Intent intent1 = new Intent(Main2Activity.this, Main13Activity.class);
                startActivity(intent1);
                break;
            case R.id.line5:
                BlankFragment9 blankFragment9 = new BlankFragment9();
                getSupportFragmentManager().beginTransaction().replace(R.id.relative2, blankFragment9)
                        .addToBackStack(null).commit();
                break;
            case R.id.line6:
                BlankFragment8 blankFragment8 = new BlankFragment8();
                getSupportFragmentManager().beginTransaction().replace(R.id.relative2, blankFragment8)
                        .addToBackStack(null).commit();
                break;
            case R.id.line7:
                // canUpdate is set only by getVersion's response. Taps before that reply arrives,
                // or when no newer version exists, go to the tap counter in the else branch.
                if (canUpdate) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    View contentView2 = LayoutInflater.from(Main2Activity.this).inflate(R.layout.dialog, null);
                    TextView cancelUpdateText = contentView2.findViewById(R.id.text1);
                    TextView confirmUpdateText = contentView2.findViewById(R.id.text2);
                    TextView textView1 = contentView2.findViewById(R.id.dialogtext1);
                    textView1.setText("当前版本V" + currentVersion + ",是否更新到V" + latestVersion + "?");
                    builder1.setView(contentView2);
                    builder1.setCancelable(true);
                    final AlertDialog dialog = builder1.create();
                    dialog.show();
                    cancelUpdateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    });
                    confirmUpdateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Nothing is downloaded here. A fixed web page is handed to
                            // goToBrowse, which picks which installed browser opens it.
                            goToBrowse("https://a.app.qq.com/o/simple.jsp?pkgname=com.fenrovo.intelligentcabinet&fromcase=40003");
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    });
                } else {
                    // Example: taps at 0 s, 1 s, 4 s, 4.5 s, 5 s, 5.5 s and 6 s give number 0
                    // (reset), 1, 0 (a 3000 ms gap), 1, 2, 3 and 4. The seventh tap therefore
                    // opens InputDialog and the count returns to 0.
                    if (System.currentTimeMillis() - time <= 2000) {
                        number = number + 1;
                        time = System.currentTimeMillis();
                    } else {
                        time = System.currentTimeMillis();
                        number = 0;
                    }
                    if (number == 4) {
                        InputDialog inputDialog = new InputDialog(this);
                        inputDialog.show();
                        number = 0;
                    }
                }
                break;
            case R.id.main2line8:
                Intent intent2 = new Intent(Main2Activity.this,Main17Activity.class);
                startActivity(intent2);
                break;
            case R.id.main2line9:
                Intent intent3 = new Intent(Main2Activity.this,Main22Activity.class);
                startActivity(intent3);
                break;
            case R.id.main2line11:
                Intent intent4 = new Intent(Main2Activity.this,Main24Activity.class);
                startActivity(intent4);
                break;
            case R.id.main2button1:
                // Uses the same 2000 ms window and count of 4 as the line7 branch and shares time
                // and number with it.
                if (System.currentTimeMillis() - time <= 2000) {
                    number = number + 1;
                    time = System.currentTimeMillis();
                } else {
                    time = System.currentTimeMillis();
                    number = 0;
                }
                if (number == 4) {
                    InputDialog inputDialog = new InputDialog(this);
                    inputDialog.show();
                    number = 0;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FixMemLeak.fixLeak(this);
        unregisterReceiver(receiver);
        queues.stop();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 1, and checks only the first permission and grant result; the
        // length checks cover the empty arrays delivered when a request is interrupted. A grant of
        // WRITE_EXTERNAL_STORAGE starts the download.
        if (requestCode == 1 && permissions.length > 0) {
            System.out.println("请求完权限");
            switch (permissions[0]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        downlound();
                    } else {
                        System.out.println("没得到2");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void downlound() {
        // Runs the DownloadManager calls on a new thread. The id returned by enqueue is not kept,
        // so completion is noticed only through the ACTION_DOWNLOAD_COMPLETE broadcast handled by
        // InstallReceiver.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                //设置下载url
                String url = GlobalData.SERVER2 + "/Temp/Downloads/v10/isunhe.apk";
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // 在漫游状态下是否可以下载
                request.setAllowedOverRoaming(false);
                //设置文件存放路径
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ishunhe.apk");
                // 显示下载界面
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
                //设置状态栏中显示Notification
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Of the two setNotificationVisibility calls above, the later value replaces the
                // earlier one, so the notification shows during the download and after it
                // completes.
                request.setTitle("舜合智能");
                request.setDescription("正在下载...");
                // 显示在下载页面可见
                request.setVisibleInDownloadsUi(true);
                // The file is saved in the public Downloads folder as ishunhe.apk, the same name
                // install looks for.
                manager.enqueue(request);
            }
        };
        thread.start();
    }

    /**
     * The class is static and keeps only a weak reference to the activity, so the registered
     * receiver does not hold the activity strongly.
     */
    public static class InstallReceiver extends BroadcastReceiver {

        WeakReference<Context> weakReference;

        public InstallReceiver(Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Main2Activity activity = (Main2Activity) weakReference.get();
            // No download id is compared here, so any completion broadcast this receiver gets
            // leads to install. install then checks for the expected file and its signature.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                activity.install();
            } else if (intent.getAction().equals("fragment12")) {
                byte[] bytes = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = bytes;
            }
        }
    }

    public static class Main2Handler extends Handler {

        WeakReference<Context> weakReference;
        Main2Activity activity;

        public Main2Handler(Context context) {
            weakReference = new WeakReference<>(context);
            activity = (Main2Activity) weakReference.get();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                byte[] buffer = (byte[]) msg.obj;
                // Integer.valueOf(Integer.toHexString(b & 0xFF), 16) yields the unsigned byte
                // value: byte 0x14 becomes "14" and then 20. The buffer must hold at least five
                // bytes for index 4.
                int command = Integer.valueOf(Integer.toHexString(buffer[4] & 0xFF), 16);
                if (command == 0x14) {
                    byte[] bytes = new byte[2];
                    // Copies from index length - 3, which takes the third-to-last and
                    // second-to-last bytes; for a 10-byte buffer these are indices 7 and 8.
                    System.arraycopy(buffer,buffer.length - 3,bytes,0,2);
                    int major = Integer.valueOf(Integer.toHexString(bytes[0] & 0xFF), 16);
                    int minor = Integer.valueOf(Integer.toHexString(bytes[1] & 0xFF), 16);
                    MainActivity.gujianbanben = false;
                }
            }
        }
    }

    public void install() {
        try {
            // Looks for ishunhe.apk in the public Downloads folder. A missing file returns
            // quietly, and any exception from the checks or the install intent is caught and only
            // printed.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ishunhe.apk");
            if (file == null || !file.exists() || !file.isFile()) {
                return;
            }
            // The installer is opened only when the archive passes hasSameSignature.
            if (!hasSameSignature(file)) {
                System.out.println("安装失败");
                return;
            }
            installApk(file);
        } catch (Exception e) {
            System.out.println("安装失败");
        }
    }

    private boolean hasSameSignature(File file) {
        PackageManager manager = getPackageManager();
        // With GET_SIGNATURES, the archive's signing certificates are read; an archive that cannot
        // be parsed gives null.
        PackageInfo archiveInfo = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that has no signatures or whose package name differs from this app's
        // before any certificates are compared.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so both the number and the order of
            // signatures must match this app's own.
            return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                                 "com.fenrovo.intelligentcabinet.provider", file);
            // setFlags replaces all flags, so the read-grant flag has to be added after it, not
            // before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void setSelectedFragment(BlankFragment10 fragment) {
        // Implements IBackInterface: stores the fragment that onBackPressed later checks first.
        this.selectedFragment10 = fragment;
    }

    @Override
    public void setFragment(BlankFragment9 fragment) {
        // Implements IBackInterface2: stores the fragment that onBackPressed checks second.
        this.selectedFragment9 = fragment;
    }


    public void getVersion() {
        // POSTs form parameter Id to GetUserInfo and treats result.nickName in the reply as the
        // latest version name. Volley calls the listener on the main thread, so views can be
        // changed there.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalData.SERVER2 + "/api/services/app/AppUser/GetUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String version;
                version = getVersionName(response);
                if (version == null) {
                    return;
                }
                // Both versions are parsed as floats, so "1.10" reads as 1.1 and sorts below
                // "1.9"; a name that is no number (such as "1.0.1") leaves the row as it is.
                try {
                    latestVersion = Float.parseFloat(version);
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    currentVersion = Float.parseFloat(info.versionName);
                    // Example: installed "1.2" and reply "1.3" give 1.2 < 1.3, so text7 shows the
                    // new version and canUpdate becomes true. An equal or older version leaves
                    // canUpdate as it was, and text7 shows the installed version.
                    if (currentVersion < latestVersion) {
                        TextView textView = findViewById(R.id.text7);
                        textView.setText("有新版本V" + latestVersion);
                        canUpdate = true;
                    } else {
                        TextView textView = findViewById(R.id.text7);
                        textView.setText("版本V" + currentVersion);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("得到包信息;异常");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors are only printed, so text7 keeps the installed version set in onCreate
                // and canUpdate keeps its earlier value.
                System.out.println("异常" + volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Id", "YOUR_APP_USER_ID");
                return hashMap;
            }
        };
        // The timeout starts at 3000 ms, with up to 6 retries. Each retry adds 1.5 times the
        // current timeout, so it runs 3000, 7500, 18750 ms and so on.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5F));
        queues.add(stringRequest);
    }

    /**
     * Returns result.nickName from the JSON, or null when the body is no JSON or that field is
     * absent.
     */
    public String getVersionName(String json) {
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject result;
        try {
            result = object.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String nickName = null;
        try {
            // getString also turns a numeric nickName into text, so 1.5 becomes "1.5". A missing
            // field lands in the catch, and null is returned.
            nickName = result.getString("nickName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nickName;
    }

    /**
     * Walks the installed packages in the order PackageManager returns them and stops at the first
     * of seven fixed browser package names. The result therefore follows list order, not the
     * numbering; names are lowercased before comparison, and 0 means nothing matched.
     */
    public int isInstallApp(Context context) {
        int flag = 0;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                String packageName = packages.get(i).packageName.toLowerCase(Locale.ENGLISH);
                if (packageName.equals("com.tencent.mtt")) {
                    flag = 1;
                    break;
                }
                if (packageName.equals("com.opera.mini.android")) {
                    flag = 2;
                    break;
                }
                if (packageName.equals("com.uc.browse")) {
                    flag = 3;
                    break;
                }
                if (packageName.equals("sogou.mobile.explorer")) {
                    flag = 4;
                    break;
                }
                if (packageName.equals("org.mozilla.firefox")) {
                    flag = 5;
                    break;
                }
                if (packageName.equals("com.android.chrome")) {
                    flag = 6;
                    break;
                }
                if (packageName.equals("com.baidu.browser.apps")) {
                    flag = 7;
                    break;
                }
            }
        }
        return flag;
    }

    public void goToBrowse(String url) {
        // Each branch calls isInstallApp again, scanning the package list once more. Codes 1, 2, 3
        // and 6 start a fixed activity class directly, and 4, 5 and 7 go through
        // doStartApplicationWithPackageName. Any other code sends a plain ACTION_VIEW for the
        // system to resolve.
        if (isInstallApp(this) == 1) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
            startActivity(intent);
        } else if (isInstallApp(this) == 2) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName("com.opera.mini.android", "com.opera.mini.android.Browser");
            startActivity(intent);
        } else if (isInstallApp(this) == 3) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName("com.uc.browser", "com.uc.browser.ActivityUpdate");
            startActivity(intent);
        } else if (isInstallApp(this) == 4) {
            doStartApplicationWithPackageName("sogou.mobile.explorer", Uri.parse(url));
        } else if (isInstallApp(this) == 5) {
            doStartApplicationWithPackageName("org.mozilla.firefox", Uri.parse(url));
        } else if (isInstallApp(this) == 6) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
            startActivity(intent);
        } else if (isInstallApp(this) == 7) {
            doStartApplicationWithPackageName("com.baidu.browser.apps", Uri.parse(url));
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private void doStartApplicationWithPackageName(String packagename, Uri uri) {
        PackageInfo packageinfo = null;
        try {
            // If the package is not installed, the exception is printed and the method returns
            // without starting anything.
            packageinfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo == null) {
            return;
        }
        // Queries the package's LAUNCHER activities and takes the first one returned. The VIEW
        // intent carrying the URL is then sent to that component explicitly.
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);
        List<ResolveInfo> resolveinfoList = getPackageManager()
                .queryIntentActivities(resolveIntent, 0);
        ResolveInfo resolveinfo = resolveinfoList.iterator().next();
        if (resolveinfo != null) {
            String packageName = resolveinfo.activityInfo.packageName;
            String className = resolveinfo.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName cn = new ComponentName(packageName, className);
            intent.setComponent(cn);
            startActivity(intent);
        }
    }
}
