/*
 * Acts as the launch gate: on first run it shows a protection notice, then init reads the saved
 * account, checks fine-location permission and whether GPS or network location is on, and leaves
 * for Main10Activity on the first pass (setting the isfirst flag) or for MainActivity after that.
 * The paths through init, the permission callback, the return from app settings and the location
 * dialog listener each end in that same isfirst branch, which starts one of the two screens and
 * finishes this one. An AsyncTask started at the end of init asks VolleyRequest for the user's
 * info when a stored id exists. Two preference files are shared by the methods: "isfirst" holds
 * the isfirst and protect flags, and "pass" holds account, password, id and name. getid and
 * getmessage chain a login POST to a user-info POST, storing the returned id and nickname and
 * writing the Base64 head picture to a file.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrovo.intelligentcabinet.Dialog.OpenLocationDialog;
import com.fenrovo.intelligentcabinet.Unite.VolleyRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main11Activity extends AppCompatActivity {

    /**
     * Account and password read from the "pass" file in init; getid sends them as Mobile and
     * UserPwd.
     */
    private String zhanghao;
    private String mima;
    /**
     * Saved user id, "" when none is stored; Async only asks for user info when this is non-empty.
     */
    private String id;
    /**
     * Filled by getinfo from the headPic field; getmessage writes it to a file only when it is
     * non-null.
     */
    private String head;
    private SharedPreferences sharedPreferences;
    private RequestQueue queues;
    /**
     * False until the first navigation has happened; it picks Main10Activity (first run) or
     * MainActivity.
     */
    private boolean isfirst;
    private boolean protect;
    /**
     * Taken once in init and reused by the request-code-3 permission branch, so it reflects
     * location state at init time.
     */
    private boolean locationOpen;
    private SharedPreferences sharedPreferences2;
    Async async;
    private boolean canUpdate;
    private float value;
    private float value1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main11);

        // The system sets this flag when an existing activity is brought forward instead of being
        // launched anew, so this instance closes before any setup is done.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // getid and getmessage add their requests to this queue, so it must exist before either
        // runs.
        queues = Volley.newRequestQueue(this);//创建请求队列

        // Both flags default to false, so a fresh install shows the notice and goes to
        // Main10Activity.
        sharedPreferences2 = getSharedPreferences("isfirst", MODE_PRIVATE);
        isfirst = sharedPreferences2.getBoolean("isfirst", false);
        protect = sharedPreferences2.getBoolean("protect", false);
        //保护提示弹窗
        if (!protect) {
            ProtectDialog dialog = new ProtectDialog(Main11Activity.this);
            dialog.setCancelable(false);
            dialog.show();
            dialog.setListener(new ProtectDialog.OnListener() {
                @Override
                public void onProgress() {
                    sharedPreferences2.edit().putBoolean("protect", true).apply();
                    init();
                }
            });
        } else {

            init();
        }
    }

    /**
     * Loads the account, then follows one path: no permission asks with request code 3; granted
     * with location off shows OpenLocationDialog on a listed model or on release "10", otherwise
     * waits 1 s; granted with location on also waits 1 s. Every path ends in the isfirst
     * navigation.
     */
    public void init() {
        sharedPreferences = getSharedPreferences("pass", MODE_PRIVATE);
        zhanghao = sharedPreferences.getString("zhanghao", "");
        mima = sharedPreferences.getString("mima", "");
        id = sharedPreferences.getString("id", "");
        locationOpen = isLocationOpen(Main11Activity.this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 3 is handled in onRequestPermissionsResult, which continues the same
            // location check.
            ActivityCompat.requestPermissions(Main11Activity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {
            if (!locationOpen) {
                // Build.MODEL must match a listed entry exactly, for example "MI 8".
                if (pattern(Build.MODEL)) {
                    final OpenLocationDialog dialog = new OpenLocationDialog(Main11Activity.this);
                    dialog.show();
                    dialog.setLocationListener(new OpenLocationDialog.OnLocationListener() {
                        @Override
                        public void getLocation() {
                            if (!isfirst) {
                                // commit writes synchronously, so the flag is on disk before the
                                // next screen starts.
                                sharedPreferences2.edit().putBoolean("isfirst", true).commit();
                                Intent intent = new Intent(Main11Activity.this, Main10Activity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(Main11Activity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    // Compares the release string exactly, so "10" matches but "10.0" does not.
                    if (Build.VERSION.RELEASE.equals("10")) {
                        final OpenLocationDialog dialog = new OpenLocationDialog(Main11Activity.this);
                        dialog.show();
                        dialog.setLocationListener(new OpenLocationDialog.OnLocationListener() {
                            @Override
                            public void getLocation() {
                                if (!isfirst) {
                                    sharedPreferences2.edit().putBoolean("isfirst", true).commit();
                                    Intent intent = new Intent(Main11Activity.this, Main10Activity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(Main11Activity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    } else {
                        // Neither a dialog nor a permission prompt is needed here, so the screen
                        // stays for 1000 ms before moving on.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isfirst) {
                                    sharedPreferences2.edit().putBoolean("isfirst", true).commit();
                                    Intent intent = new Intent(Main11Activity.this, Main10Activity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(Main11Activity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                         },1000);
                    }
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isfirst) {
                            sharedPreferences2.edit().putBoolean("isfirst", true).commit();
                            Intent intent = new Intent(Main11Activity.this, Main10Activity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(Main11Activity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                },1000);
            }
        }
        //执行异步任务,获取用户名和头像
        async = new Async(Main11Activity.this);
        // Runs on every init path, including while the permission prompt is still open.
        async.execute();

    }

    /**
     * Device models that get OpenLocationDialog when location is off.
     */
    String[] models = {"MI 8", "OPPO R9s", "OPPO R9","YAL-AL00","ELE-AL00","16th","OXF-AN10"};

    /**
     * Linear scan with case-sensitive equals: "MI 8" returns true, "Mi 8" returns false, and a
     * null model returns false because equals(null) is false.
     */
    public boolean pattern(String model) {
        for(int i=0;i<models.length;i++){
            if (models[i].equals(model)){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 navigates with no further checks.
        if (requestCode == 1) {
            if (!isfirst) {
                sharedPreferences2.edit().putBoolean("isfirst", true).apply();
                startActivity(new Intent(Main11Activity.this, Main10Activity.class));
                finish();
            } else {
                startActivity(new Intent(Main11Activity.this, MainActivity.class));
                finish();
            }
        } else if (requestCode == 2) {
            //从应用设置页返回
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Main11Activity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            } else {
                if (!isfirst) {
                    sharedPreferences2.edit().putBoolean("isfirst", true).commit();
                    startActivity(new Intent(Main11Activity.this, Main10Activity.class));
                    finish();
                } else {
                    startActivity(new Intent(Main11Activity.this, MainActivity.class));
                    finish();
                }
            }
        }
    }


    /**
     * 判断定位(Gps或网络)是否可用
     */
    public boolean isLocationOpen(final Context context) {

        // True when either provider is enabled; with GPS off and network on, the result is true.
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //gps定位
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        System.out.println("是否启动gps" + isGpsProvider);
        //网络定位

        boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        System.out.println("是否启动wang\u645e" + isNetWorkProvider);

        return isGpsProvider || isNetWorkProvider;
    }


    /**
     * Runs the user-info lookup off the main thread.
     */
    public static class Async extends AsyncTask<Void, Integer, Void> {

        WeakReference<Context> weakReference;
        Main11Activity activity;

        public Async(Context context) {
            weakReference = new WeakReference<>(context);
            // The context is cast to Main11Activity, so passing any other Context throws
            // ClassCastException.
            activity = (Main11Activity) weakReference.get();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // id was filled by init before execute, so the default "" skips the request.
            if (activity.id != null && !activity.id.isEmpty()) {
                VolleyRequest.getInstance(activity).getUserInfo(activity.id);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cancels its own task after it has finished.
            activity.async.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Makes sure the head folder exists under external storage, deletes any file already at
     * filePath, decodes the Base64 text and writes the bytes there. filePath is used as given and
     * is not built from dirPath. Returns true only after the stream closes, and false on either
     * caught exception.
     */
    public boolean base64ToFile(String strBase64, String filePath) {
        //本地保存地址
        //判断文件夹是否存在，如果不存在则创建文件夹

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/head/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File saveFile = new File(filePath);
        // Deleting first means the write replaces the old picture rather than adding to it.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        //对字节数组字符串进行Base64解码并生成图片
        byte[] bytes = Base64.decode(strBase64, Base64.NO_WRAP);

        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 0) {//调整异常数据
                bytes[i] += 256;
            }
        }
        //写入图片文件
        OutputStream out = null;
        // A failed open throws FileNotFoundException, so by the IOException branch out has been
        // opened and can be closed.
        try {
            out = new FileOutputStream(filePath);
            out.write(bytes);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                out.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Posts the account to the Login API, reads the user id from the reply, stores it as "id" in
     * "pass", then chains getmessage with that id.
     */
    public void getid(final String zhanghao, final String mima) {
        StringRequest stringrequest = new StringRequest(Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/Login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // getIdFromJson returns null for malformed JSON or a missing result, and that
                // value is stored and passed on as is.
                String userId = getIdFromJson(response);
                //写入手机
                sharedPreferences.edit().putString("id", userId).apply();
                //获取用户信息
                getmessage(userId);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                System.out.println("错误" + error);
            }
        }) {//请求参数
            // Volley sends these pairs as the form body of the POST.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> hashMap = new HashMap<String, String>();
                //输入账号和密码
                hashMap.put("Mobile", zhanghao);
                hashMap.put("UserPwd", mima);
                return hashMap;
            }
        };
        // Volley grows the timeout by timeout × 1.5 on each retry: 3000 → 7500 → 18750 ms, with up
        // to 6 retries after the first try.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringrequest);
    }

    /**
     * Posts the user id to GetUserInfo, stores the returned nickname as "name" in "pass", and
     * writes the head picture to a fixed path when one was found.
     */
    public void getmessage(final String id) {
        StringRequest stringrequest = new StringRequest(Request.Method.POST,
                GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // getinfo sets head as a side effect, so the null check after it sees this reply's
                // headPic, or the old value if parsing stopped early.
                String name = getinfo(response);
                //设置用户名和头像
                sharedPreferences.edit().putString("name", name).apply();
                if (head != null) {
                    // Fixed path; base64ToFile creates the head folder before writing.
                    base64ToFile(head, "/sdcard/head/head.png");
                }
                System.out.println("登录成功");

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("错误" + error);
            }
        }) {//请求参数
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> hashMap = new HashMap<String, String>();
                //传入用户id
                hashMap.put("Id", id);
                return hashMap;
            }
        };
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringrequest);
    }

    /**
     * Expects {"result":{"message":...}} and returns the message text, e.g.
     * {"result":{"message":"42"}} gives "42". A missing top level or result returns null, and a
     * missing message leaves id null.
     */
    public String getIdFromJson(String s) {
        String id = null;
        //以大括号为单位解析
        JSONObject json = null;
        try {
            json = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        //取出result对象
        JSONObject result = null;
        try {
            result = json.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            id = result.getString("message");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns result.nickName and stores result.headPic in head. Both reads share one try, so a
     * missing nickName also skips headPic.
     */
    public String getinfo(String s) {
        String name = null;
        //以大括号为单位解析
        JSONObject json = null;
        try {
            json = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        //取出result对象
        JSONObject result = null;
        try {
            result = json.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            name = result.getString("nickName");
            head = result.getString("headPic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Handles two request codes. Each denial branch either finishes or shows the settings dialog,
     * and each grant branch leads to the isfirst navigation. An empty grantResults, as when the
     * request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, code 200 still checks location permission and asks with code 3 if it is
        // missing.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("得到权限");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Main11Activity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                } else {
                    if (!isfirst) {
                        sharedPreferences2.edit().putBoolean("isfirst", true).commit();
                        startActivity(new Intent(Main11Activity.this, Main10Activity.class));
                        finish();
                    } else {
                        startActivity(new Intent(Main11Activity.this, MainActivity.class));
                        finish();
                    }
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // This returns false once the user has chosen not to be asked again, and only then
                // is the settings dialog shown; otherwise the screen just closes.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (!shouldShow) {
                    System.out.println("不再提示");
                    showBottomDialog("请求打开存储权限");
                } else {
                    System.out.println("拒绝权限1");
                    finish();
                }
            }
        } else if (requestCode == 3) {
            // Unlike init, this path has no Android-10 check and no 1 s delay: only listed models
            // get the location dialog, and the rest navigate at once.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!locationOpen) {
                    if (pattern(Build.MODEL)) {
                        final OpenLocationDialog dialog = new OpenLocationDialog(Main11Activity.this);
                        dialog.show();
                        dialog.setLocationListener(new OpenLocationDialog.OnLocationListener() {
                            @Override
                            public void getLocation() {
                                if (!isfirst) {
                                    sharedPreferences2.edit().putBoolean("isfirst", true).apply();
                                    Intent intent = new Intent(Main11Activity.this, Main10Activity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(Main11Activity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    } else {
                        if (!isfirst) {
                            sharedPreferences2.edit().putBoolean("isfirst", true).apply();
                            startActivity(new Intent(Main11Activity.this, Main10Activity.class));
                            finish();
                        } else {
                            startActivity(new Intent(Main11Activity.this, MainActivity.class));
                            finish();
                        }
                    }


                } else {
                    if (!isfirst) {
                        sharedPreferences2.edit().putBoolean("isfirst", true).apply();
                        startActivity(new Intent(Main11Activity.this, Main10Activity.class));
                        finish();
                    } else {
                        startActivity(new Intent(Main11Activity.this, MainActivity.class));
                        finish();
                    }
                }

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Same rule as code 200: "don't ask again" leads to settings, and a plain denial
                // finishes.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (!shouldShow) {
                    System.out.println("不再提示2");
                    showBottomDialog("请求打开位置权限");
                } else {

                    finish();
                    System.out.println("拒绝权限1");
                }
            }
        }


    }

    /**
     * Shows a non-cancellable dialog at the bottom of the screen whose only button opens this
     * app's system settings page. The result comes back to onActivityResult with request code 2.
     */
    private void showBottomDialog(String str) {
        final Dialog bottomDialog = new Dialog(this, R.style.dialog);
        View contentView = View.inflate(this, R.layout.dialog6, null);
        bottomDialog.setContentView(contentView);
        Window dialogWindow = bottomDialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Margin as a fraction of the screen height, lifting the dialog slightly off the bottom
        // edge.
        params.verticalMargin = 0.02f;
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        //为获取屏幕宽、高
        int screenWidth = d.getWidth();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.main_menu_animStyle);
        // Width is 95% of the screen, e.g. 1080 px gives 1080 × 19 / 20 = 1026 px.
        dialogWindow.setLayout(screenWidth * 19 / 20, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        bottomDialog.setCancelable(false);
        bottomDialog.show();
        TextView tv = bottomDialog.findViewById(R.id.tv_take_photo);
        tv.setText(str);
        bottomDialog.findViewById(R.id.dialog_text1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入设置
                bottomDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // Code 2 makes onActivityResult check the permission again after the user returns.
                startActivityForResult(intent, 2);
            }
        });
    }


}
