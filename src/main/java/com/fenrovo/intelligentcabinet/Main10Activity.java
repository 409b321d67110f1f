/*
 * Drives a phone-and-password login screen and the work that follows a successful login. Account,
 * password, a remember-password flag and a first-run flag live in the private "pass" preferences.
 * onCreate prefills the fields from them, and onClick validates input before handing the login to
 * VolleyRequest. getcode and getmessage form a two-step Volley chain: the login reply's message
 * becomes a user id stored under "id", which then fetches the nickname and Base64 avatar, saves
 * them, and opens the next screen. A separate path reads the last network location,
 * reverse-geocodes it off the main thread, and setLocation posts a city and street.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrovo.intelligentcabinet.Unite.VolleyRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main10Activity extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    TextView textView3;
    String string;
    TextView textView7;
    /**
     * Whether the password is kept for prefill. onCreate loads it with a default of true, and the
     * image button flips it and writes it under "isSave" at once.
     */
    boolean isSave;
    EditText editText;
    RequestQueue queues;
    /**
     * Set as a side effect of equalsjson. After a successful login it holds the user id that
     * getmessage and setLocation send; otherwise it holds the server text shown in the toast.
     */
    String message;
    EditText editText2;
    private SharedPreferences sharedPreferences;
    ImageView imageView2;
    ImageView imageView3;
    /**
     * Base64 avatar text written by getinfo and read straight after it in getmessage's callback.
     */
    private String head;
    /**
     * Stays true until the first exit from this screen, by back or by a finished login. It is then
     * set to false in preferences, and it decides whether MainActivity or Main7Activity opens.
     */
    boolean isfirst2;
    private ImageView image;
    /**
     * Created in onClick before a login starts; the callbacks in getcode and getmessage dismiss
     * it, so they rely on it having been set first.
     */
    private ProgressDialog2 wait;
    Vibrator vibrator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main10);
        ActivityControl.addActivity(this);
        TextView textview=findViewById(R.id.text);
        textview.setOnClickListener(this);
        isSave = true;
        editText = findViewById(R.id.edit);
        editText2 = findViewById(R.id.edit2);
        textView7 = findViewById(R.id.textview7);
        textView7.setOnClickListener(this);
        imageView2 = findViewById(R.id.image2);
        imageView3 = findViewById(R.id.image3);
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);
        image = findViewById(R.id.image);
        image.setOnClickListener(this);
        queues = Volley.newRequestQueue(this);
        sharedPreferences=getSharedPreferences("pass", MODE_PRIVATE);
        // Both flags default to true when absent, so a fresh install shows remember-password on
        // and counts as a first run.
        isSave =sharedPreferences .getBoolean("isSave",true);
        isfirst2=sharedPreferences.getBoolean("isfirst2",true);
        if (isSave){
            // The saved password is prefilled only while remembering is on, but the account under
            // "zhanghao" is always restored.
            editText2.setText(sharedPreferences.getString("mima",""));
            image.setImageResource(R.drawable.btn_remember_s);
        }else{
            image.setImageResource(R.drawable.btn_remember);
        }
        editText.setText(sharedPreferences.getString("zhanghao",""));
        // Visibility is set by hand here because the text watchers are attached only afterwards,
        // so the prefill above never reaches onTextChanged.
        if (editText.getText().length()==0){
            imageView2.setVisibility(View.GONE);
        }
        if (editText2.getText().length()==0){
            imageView3.setVisibility(View.GONE);
        }
        editText.addTextChangedListener(this);
        editText2.addTextChangedListener(this);
        textView3 = findViewById(R.id.text3);
        textView3.setOnClickListener(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FixMemLeak.fixLeak(this);
        ActivityControl.removeActivity(this);
        // Removes the activity as watcher of both fields, matching the two registrations in
        // onCreate.
        editText.removeTextChangedListener(this);
        editText2.removeTextChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        // On the first run, back does not close the screen; it clears the flag and starts
        // MainActivity, so later presses fall through to the default behaviour.
        if (isfirst2){
            sharedPreferences.edit().putBoolean("isfirst2",false).apply();
            startActivity(new Intent(this,MainActivity.class));
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onClick(View view) {
        Fragment fragment;
        switch (view.getId()) {
            case R.id.textview7:
                // 验证内容不能为空
                if ( editText2.getText() == null || editText2.getText().toString().equals("")){
                    // Pattern {0,100} with repeat index -1 means no delay, then a single 100 ms
                    // buzz, played once.
                    vibrator.vibrate(new long[]{0L,100L},-1);
                    ShowToast.showToast(this,"输入不能为空");
                    break;
                }
                if ( editText.getText() == null || editText.getText().toString().equals("")){
                    vibrator.vibrate(new long[]{0L,100L},-1);
                    ShowToast.showToast(this,"输入不能为空");
                    break;
                }
                //验证手机号长度
                if (editText.getText().length()<11){
                    vibrator.vibrate(new long[]{0L,100L},-1);
                    ShowToast.showToast(this,"请输入正确的手机号或密码");
                    break;
                }
                //显示等待
                wait = new ProgressDialog2(this,"正在登录");
                wait.show();
                //获取登录接口
                VolleyRequest.getInstance(this).login(editText.getText().toString().trim(),editText2.getText().toString().trim(),wait,isfirst2);
                break;
                case R.id.text3:
                fragment=new BlankFragment5();
                FragmentManager fragmentManager3 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction3 = fragmentManager3.beginTransaction();
                // add keeps this screen's views under the fragment in R.id.relative1, and the
                // back-stack entry lets super.onBackPressed pop it.
                fragmentTransaction3.add(R.id.relative1,fragment).addToBackStack(null).commit();
                break;
            case R.id.image2:
                editText.setText("");
                break;
            case R.id.image3:
                editText2.setText("");
                break;
            case R.id.text:
                fragment=new BlankFragment11();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Same add-and-back-stack pattern as the text3 case, with a different fragment in
                // the same container.
                fragmentTransaction.add(R.id.relative1,fragment).addToBackStack(null).commit();
                break;
            case R.id.image:
                // Toggles the icon, the preference and the field together, so the next onCreate
                // read matches what is shown. The stored password under "mima" is left as it is.
                if (isSave) {
                    image.setImageResource(R.drawable.btn_remember);
                    sharedPreferences.edit().putBoolean("isSave", false).apply();
                    isSave = false;
                } else {
                    image.setImageResource(R.drawable.btn_remember_s);
                    sharedPreferences.edit().putBoolean("isSave", true).apply();
                    isSave = true;
                }
                break;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any buzz still running when the screen leaves view.
        vibrator.cancel();
    }

    /**
     * 获取登录接口
     * @param url 登录地址
     */
    public void getcode(String url) {
        // Sends the login as a form POST. getParams below runs when Volley builds the body, so it
        // reads the fields as they are then, not when getcode was called.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // equalsjson also fills message, so this branch reads it after parsing. Code "1"
                // stores message as the id, along with the trimmed account and password, then
                // starts the user-info step, which dismisses the dialog.
                if("1".equals(equalsjson(response))){
                    //json解析，如果返回的是1就保存登录信息，保存图像
                    sharedPreferences.edit().putString("id",message).apply();
                    sharedPreferences.edit().putString("zhanghao",editText.getText().toString().trim()).apply();
                    sharedPreferences.edit().putString("mima",editText2.getText().toString().trim()).apply();
                    getmessage(message);
                }else{
                    // Any other code, including null from a reply that did not parse, closes the
                    // dialog and shows message as the last parse left it.
                    wait.dismiss();
                    ShowToast.showToast(Main10Activity.this,message);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TAG", error.getMessage(), error);
                        System.out.println("错误"+error);
                        ShowToast.showToast(Main10Activity.this,"网络错误");
                        wait.dismiss();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Mobile",editText.getText().toString().trim());
                map.put("UserPwd",editText2.getText().toString().trim());
                System.out.println("添加参数");
                return map;
            }
        };
        // First timeout 2000 ms, up to 6 retries, backoff 1.5. Volley adds the timeout times 1.5
        // on each retry, so the waits run 2000, 5000, 12500 ms and so on.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,6,1.5f));
        queues.add(stringRequest);
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // One watcher serves both fields, so both clear buttons are re-evaluated on every edit,
        // whichever field changed.
        if (editText.getText().length()!=0) {
            imageView2.setVisibility(View.VISIBLE);
        }else {
            imageView2.setVisibility(View.GONE);
        }
        if (editText2.getText().length()!=0) {
            imageView3.setVisibility(View.VISIBLE);
        }else {
            imageView3.setVisibility(View.GONE);
        }
    }
    /**
     * json解析方法
     */
    public String equalsjson(String string) {
        String code = null;
        JSONObject result = null;
        JSONObject json1 = null;
        try {
            json1 = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Returns null when the text is not JSON or has no "result" object. For
        // {"result":{"actionResultCode":"1","message":"42"}} it returns "1" and sets message to
        // "42".
        try {
            result = json1.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // The code is read first and both reads share one try. If actionResultCode is missing,
            // null is returned and message keeps its old value. If only message is missing, the
            // code is still returned with message unchanged.
            code = result.getString("actionResultCode");
            message = result.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     *保存图像
     * @param filePath 文件路径
     */
    public boolean base64ToFile(String strBase64, String filePath) {
        // The directory created is "head" under the external storage root, while the file goes to
        // filePath as given, so the two match only when filePath lies in that directory.
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/head/";
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        file = new File(filePath);
        // Any old file is deleted first, so the new image fully replaces it.
        if (file.exists())
            file.delete();
        // NO_WRAP expects the text without line breaks. Base64.decode throws
        // IllegalArgumentException on bad input, and nothing here catches it.
        byte[] data = Base64.decode(strBase64, Base64.NO_WRAP);
        for (int i = 0; i < data.length; ++i) {
            if (data[i] < 0) {
                data[i] += 256;
            }
        }
        OutputStream os = null;
        // Returns true only after write, flush and close all succeed; any file or I/O error is
        // printed and gives false.
        try {
            os = new FileOutputStream(filePath);
            os.write(data);
            os.flush();
            os.close();
            return true;
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return false;
        } catch (IOException e) {

            e.printStackTrace();
            try {
                os.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }

    }

    /**
     * 获取用户信息
     */
    public void getmessage(final String userId){
        // POSTs the user id as "Id". The reply callback finishes the login flow by saving profile
        // data, closing the dialog and switching screens.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //解析用户昵称
                String name = getinfo(response);
                sharedPreferences.edit().putString("name",name).apply();
                //获取头像
                boolean headSaved = head != null && base64ToFile(head, "/sdcard/head/head.png");
                System.out.println("是否保存头像"+headSaved);
                wait.dismiss();
                ShowToast.showToast(Main10Activity.this,"登录成功");
                // The first-run branch clears the flag and opens MainActivity, as onBackPressed
                // does; later logins open Main7Activity.
                if (isfirst2){
                    sharedPreferences.edit().putBoolean("isfirst2",false).apply();
                    startActivity(new Intent(Main10Activity.this,MainActivity.class));
                }else{
                    startActivity(new Intent(Main10Activity.this,Main7Activity.class));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ShowToast.showToast(Main10Activity.this,"网络错误");
                System.out.println("错误"+volleyError);
                wait.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //添加提交的内容
                Map<String,String> map=new HashMap<>();
                map.put("Id",userId);
                return map;
            }
        };
        // Same retry schedule as getcode: 2000, 5000, 12500 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,6,1.5f));
        queues.add(stringRequest);
    }

    /**
     * json解析
     */
    public String getinfo(String p){
        JSONObject json2 = null;
        JSONObject result = null;
        String nickName = null;
        try {
            json2 = new JSONObject(p);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            result = json2.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Same layout as equalsjson, but for "nickName" and "headPic". If nickName is absent, head
        // keeps its previous value, since both reads share one try.
        try {
            nickName = result.getString("nickName");
            head = result.getString("headPic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(nickName+"版本");
        return nickName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the fine-location request from getLocationManager. If neither fine nor coarse
        // is granted afterwards, coarse alone is asked for with code 3, whose result gets no
        // further handling here.
        if (requestCode==2){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},3);
            }
            // Only the first entry of grantResults is checked. An empty array, which a cancelled
            // request can produce, counts as not granted.
            if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                System.out.println("得到权限");
            }else{
                System.out.println("没得到2");
            }
        }
    }

    /**
     * 获取位置信息的方法
     */
    public void getLocationManager() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough. Without both, it asks for fine with code 2
        // and returns, so it must be called again after a grant to get a location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("没有权限");
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},2);
        } else {
                // Uses only the network provider's cached fix. It can be null, for example when no
                // fix exists yet, and then nothing further happens.
                Location location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);//获取当前位置
                System.out.println("location"+location);
                if (location!=null) {
                    //获取维度与经度
                    final double longitude = location.getLongitude();
                    System.out.println("经度" + longitude);
                    final double latitude = location.getLatitude();
                    System.out.println("维度" + latitude);
                    //进行逆向地址解析
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Bundle bundle = getLocation(latitude, longitude);
                            Message message = new Message();
                            message.what = 4;
                            message.setData(bundle);
                        }
                    }.start();
                }
        }
    }

    /**
     * 返回地址信息
     * @param latitude 纬度
     * @param longitude 经度
     * @return 城市与街道
     */
    public Bundle getLocation(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault()); // 逆地理编码实例
        Bundle bundle = null;
        // 获取最近的1个地址信息
        List<Address> result = null;
        try {
            // At most one address is requested. An IOException leaves result null, so both values
            // stay null.
            result = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 显示返回文字信息
        String city = null;
        String street = null;
        if (result != null && result.size()>0) {
            Address address = result.get(0);
            // street is the second address line (index 1), which is null when the address has only
            // one line; city is the locality.
            street = address.getAddressLine(1);
            String locality = address.getLocality();
            System.out.println("locality = "+locality);
            city=locality;
        }
        // A bundle is always returned, even when nothing was found, so callers must allow null
        // "city" and "street".
        bundle = new Bundle();
        bundle.putString("city", city); // 位置信息
        bundle.putString("street", street); // 街道
        return bundle;
    }
    /**
     * 上传位置信息
     * @param city 城市
     * @param street 街道
     */
    public void setLocation(final String city, final String street){
        // Sends the value held in message as BluetoothId, so it carries whatever the latest
        // equalsjson parse stored. Replies and errors are only logged.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/SetBuletoothLocation", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                System.out.println("设置城市成功2"+s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("TAG", volleyError.getMessage(), volleyError);
                System.out.println("错误"+volleyError);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                map.put("BluetoothId",message);
                map.put("City",city);
                map.put("DetailInfo",street);
                return map;
            }

        };
        // First timeout 3000 ms, so the waits run 3000, 7500, 18750 ms over up to 6 retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,6,1.5f));
        queues.add(stringRequest);
    }
}
