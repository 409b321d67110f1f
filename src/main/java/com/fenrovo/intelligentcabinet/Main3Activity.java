/*
 * An Android screen for editing the signed-in user's nickname and avatar. onCreate reads the
 * stored "zhanghao", "mima" and "id" values, wires the click handlers and registers with EventBus.
 * A sticky SetUserInfo event fills the name field and avatar, taking them from the server response
 * or, when the response is null, from local storage. Tapping the avatar opens the camera, and the
 * photo it returns is kept in imageBitmap. Tapping save opens a progress dialog and sends the data
 * through VolleyRequest; the later SaveUserInfoResponse event closes that dialog, so the save tap
 * must always come before that event arrives.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrovo.intelligentcabinet.MyClass.GetJsonObject;
import com.fenrovo.intelligentcabinet.MyClass.SaveUserInfoResponse;
import com.fenrovo.intelligentcabinet.MyClass.SetUserInfo;
import com.fenrovo.intelligentcabinet.Unite.CacheImage;
import com.fenrovo.intelligentcabinet.Unite.VolleyRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Main3Activity extends AppCompatActivity implements View.OnClickListener {
LinearLayout linearLayout,linearLayout2,linearLayout3;
ImageView imageView;
/**
 * Holds the last Base64 string built by imageToBase64; that method clears it to null before each
 * read.
 */
String result=null;
SharedPreferences sharedPreferences;
/**
 * Read once from the "pass" preferences in onCreate; sent as the "Mobile" parameter by getUserId_2
 * and shown in textView12.
 */
String zhanghao;
/**
 * Read once from the "pass" preferences and sent as the "UserPwd" parameter by getUserId_2.
 */
String mima;
private String loginResponse;
private String responseText;
/**
 * An empty string here means no user is signed in, and the save handler then refuses to send
 * anything.
 */
private String id;
TextView textView;
EditText editText;
/**
 * Photo returned by the camera; it stays null until a capture succeeds, and the save handler
 * prefers it over the cached avatar.
 */
Bitmap imageBitmap;
TextView textView12;
/**
 * A new dialog is made on each save tap and is dismissed by Subscribe2 or by the toNet callbacks.
 */
ProgressDialog2 dialog;
File f;
private EventBus eventBus;
private Bitmap bitmap;
/**
 * Gets message 2 once the login response in getUserId_2 has been stored in loginResponse.
 */
Handler handler2;
private RequestQueue requestQueue;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main3);
    linearLayout=findViewById(R.id.line1);
    linearLayout.setOnClickListener(this);
    imageView=findViewById(R.id.image);
    imageView.setOnClickListener(this);
    // Together with setClipToOutline, this clips the avatar to the oval drawn by
    // viewOutlineProvider.
    imageView.setOutlineProvider(viewOutlineProvider);
    imageView.setClipToOutline(true);
    textView=findViewById(R.id.text);
    textView.setOnClickListener(this);
    editText=findViewById(R.id.main3edit);
    sharedPreferences=getSharedPreferences("pass",MODE_PRIVATE);
    zhanghao=sharedPreferences.getString("zhanghao","");
    mima=sharedPreferences.getString("mima","");
    id=sharedPreferences.getString("id","");
    textView12=findViewById(R.id.text12);
    textView12.setText(zhanghao);
    linearLayout2=findViewById(R.id.line2);
    linearLayout2.setOnClickListener(this);
    linearLayout3=findViewById(R.id.line3);
    linearLayout3.setOnClickListener(this);
    // Moves the cursor to the end of any text already in the field.
    editText.setSelection(editText.getText().length());


    // One queue for this activity, shared by the direct requests in toNet and getUserId_2.
    requestQueue=Volley.newRequestQueue(this);
    eventBus=EventBus.getDefault();
    // Registering here also delivers any sticky SetUserInfo posted earlier; onDestroy removes the
    // registration.
    eventBus.register(this);
}
    //裁剪成圆形头像
    ViewOutlineProvider viewOutlineProvider=new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            // The oval fills the view's bounds, so a square view such as 100x100 gives a circle
            // and a 100x60 view gives an ellipse.
            outline.setOval(0,0,view.getWidth(),view.getHeight());
        }
    };
    /**
     * Because the event is sticky, this also runs for the last SetUserInfo posted before the
     * activity registered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Subscribe(SetUserInfo setInfo){
        System.out.println("sub1111");
        String response=setInfo.getResponce();
        if (response!=null){
            String name=GetJsonObject.getName(response);
            // The literal text "null" from the JSON counts the same as having no name.
            if (name==null||name.equals("null")){
               editText.setText("");
            }else {
               editText.setText(name);
             editText.setSelection(editText.getText().length());//文本光标移到文本后
            }
            String headurl=GetJsonObject.getHeadJson(response);
            // The head value is a Base64 image. When it is empty or "null", the default photo icon
            // is shown.
            if (headurl==null||headurl.equals("")||headurl.equals("null")){
                imageView.setImageResource(R.drawable.icon_photo);
            }else {
                byte[] bytes=Base64.decode(headurl,Base64.DEFAULT);
                Bitmap headBitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                // When the bytes do not decode into an image, the ImageView keeps what it already
                // shows.
                if (headBitmap!=null){
                    imageView.setImageBitmap(headBitmap);
                }
            }
        }else {
            // When there is no server response, the name saved locally by the save handler and the
            // cached avatar are used instead.
            Bitmap bitmap=CacheImage.getInstence(this).getBitmap();
            editText.setText(sharedPreferences.getString("name",""));//用户名称
            editText.setSelection(editText.getText().length());
            if (bitmap!=null){
                imageView.setImageBitmap(bitmap);
            }
        }

    }

    /**
     * Not sticky, so only save results posted while this activity is registered arrive here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Subscribe2(SaveUserInfoResponse userInfoResponse){
        String saveResponce=userInfoResponse.getResponce();
        if (saveResponce!=null){
            // isSuccess gives back the result code as text, and "1" means the save worked.
            int result=Integer.parseInt(GetJsonObject.isSuccess(saveResponce));
            if (result==1){
                dialog.dismiss();
                ShowToast.showToast(this,"\u4fdd\u5b58\u6210\u529f");
                // Asks for fresh user info for the same id before opening Main7Activity.
                VolleyRequest.getInstance(Main3Activity.this).getUserInfo(id);//发送网络请求
                Intent intent=new Intent(Main3Activity.this,Main7Activity.class);
                startActivity(intent);
            }else {
                dialog.dismiss();
                ShowToast.showToast(this,"\u4fdd\u5b58\u5931\u8d25");
            }
        }else {
            dialog.dismiss();
            ShowToast.showToast(this,"\u4fdd\u5b58\u5931\u8d25");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.line1:
                finish();
                break;
            case R.id.image:
                Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//相机图片
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent, 1);
                break;
            case R.id.text://点击完成
                // An empty id means nobody is signed in, so a toast is shown and nothing is sent.
                if (!id.equals("")){
                    dialog=new ProgressDialog2(Main3Activity.this,"\u6b63\u5728\u4fdd\u5b58");
                    dialog.show();
                    // Picks the avatar in order: the new camera photo, then the cached bitmap,
                    // then null.
                    if (imageBitmap!=null){
                        VolleyRequest.getInstance(Main3Activity.this).saveUserInfo(id,editText.getText().toString(),imageBitmap);

                    }else {
                        Bitmap bitmap=CacheImage.getInstence(Main3Activity.this).getBitmap();
                        if (bitmap!=null){
                            VolleyRequest.getInstance(Main3Activity.this).saveUserInfo(id,editText.getText().toString(),bitmap);

                        }else {
                            VolleyRequest.getInstance(Main3Activity.this).saveUserInfo(id,editText.getText().toString(),null);
                        }
                    }
                    // The name is stored locally right away, before the server replies; the
                    // null-response branch of Subscribe reads it from there.
                    sharedPreferences.edit().putString("name",editText.getText().toString()).apply();//保存在本地
                }else {
                    ShowToast.showToast(this,"\u8bf7\u5148\u767b\u5f55");
                }
                break;
            case R.id.line2:
                // Puts BlankFragment5 into R.id.relative and adds it to the back stack, so
                // pressing back removes it.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.relative,new BlankFragment5())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.line3:
                startActivity(new Intent(Main3Activity.this,Main10Activity.class));
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or any other request code, leaves the avatar as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // With no output file set, the camera sends a small thumbnail in the "data" extra.
            imageBitmap =(Bitmap) data.getExtras().get("data");//获取到bitmap文件
            //设置图片
            imageView.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Writes imageBitmap as head.png into a "head" folder on external storage, replacing any old
     * file. When imageBitmap is null it only creates the folder. getImageBitmap reads the same
     * path.
     */
    public void saveImage(){//保存到本地
        String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/head/";
        File destDir=new File(dirpath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        if (imageBitmap!=null){
            f = new File(dirpath,"head.png");
            if (f.exists()){
                f.delete();
            }
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            imageBitmap.compress(Bitmap.CompressFormat.PNG,100,baos);
            FileOutputStream fos=null;
            try {
                f.createNewFile();
                fos=new FileOutputStream(f);
                InputStream is=new ByteArrayInputStream(baos.toByteArray());
                int len = 0;
                // Copies the encoded bytes to the file in chunks of up to 100 KB.
                byte[] b = new byte[1024 * 100];
                while ((len = is.read(b)) != -1) {
                    fos.write(b, 0, len);
                }
                is.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // The finally block closes the file stream whether or not the write failed.
                if (fos!=null){
                    try{
                        fos.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    /**
     * Returns null when head.png is missing or cannot be decoded.
     */
    public Bitmap getImageBitmap(){
        String imagePath= Environment.getExternalStorageDirectory() + "/head/head.png";
            Bitmap bitmap=null;
            try {
                if(new File(imagePath).exists()){
                    bitmap = BitmapFactory.decodeFile(imagePath);
                }
            }catch (Exception e){
            }
            return bitmap;
    }
    /**
     * Returns result.message, for example "x" from {"result":{"message":"x"}}. It returns null
     * when the text is not JSON, when "result" is missing, or when "message" is missing.
     */
    public static String getIdFromJson(String getResponce){
        JSONObject jsonObject1=null;
        try {
            jsonObject1=new JSONObject(getResponce);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject jsonObject2=null;
        try {
            jsonObject2 = jsonObject1.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String message=null;
        try {
            message=jsonObject2.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(message+"\u7248\u672c");
        return message;
    }
    /**
     * Reads the whole file and encodes it as Base64. It returns null for an empty path or for any
     * read failure, because result is reset first.
     */
    public String imageToBase64(String path){//传入路径
        if(TextUtils.isEmpty(path)){
            return null;
        }
        InputStream is=null;
        result=null;
        try {
            is=new FileInputStream(path);
            // The buffer size comes from available(), which for a local file stream gives the
            // bytes left to read, here the whole file.
            byte[] data=new byte[is.available()];
            is.read(data);
            result=Base64.encodeToString(data,Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (is!=null){
                try{
                    is.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        System.out.println("\u8f93\u51fabase64"+result);
        return result;
    }
    /**
     * Sends the user id, nickname and Base64 avatar as POST form fields. The reply is handled in
     * the callbacks, so the value returned is the responseText field as it stands, not the
     * server's answer.
     */
    public String toNet(final String userid, final String nickname, final String base64) {//发送请求给服务器
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/SaveNickName",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Uses this class's own isSuccess, which returns "0" for any reply it
                        // cannot parse.
                        int result=Integer.parseInt(isSuccess(response));
                        if (result==1){
                            dialog.dismiss();
                            ShowToast.showToast(Main3Activity.this,"\u4fdd\u5b58\u6210\u529f");
                            Intent intent=new Intent(Main3Activity.this,Main7Activity.class);
                            startActivity(intent);
                        }else {
                            dialog.dismiss();
                            ShowToast.showToast(Main3Activity.this,"\u4fdd\u5b58\u5931\u8d25");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                ShowToast.showToast(Main3Activity.this,"\u4fdd\u5b58\u5931\u8d25");
                System.out.println("\u9519\u8bef" + volleyError);
            }
        }) {
            @Override//post请求的参数
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("UserId", userid);
                map.put("NickName", nickname);
                map.put("HeadPic", base64);
                return map;
            }
        };
        // Volley adds timeout times backoff on each retry, so the timeout goes 5000 ms, then 12500
        // ms, then 31250 ms, for up to 6 retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 6, 1.5f));//自动连接超时重连
        requestQueue.add(stringRequest);
        return responseText;
    }
    /**
     * Reads result.actionResultCode, for example "1" from {"result":{"actionResultCode":"1"}}. It
     * returns "0" when the text is not JSON, when "result" is missing, or when the code field is
     * missing.
     */
    public static String isSuccess(String getResponce){//判断是否成功
        JSONObject jsonObject1=null;
        try {
            jsonObject1=new JSONObject(getResponce);
        } catch (JSONException e) {
            e.printStackTrace();
            return "0";
        }
        JSONObject jsonObject2=null;
        try {
            jsonObject2 = jsonObject1.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return "0";
        }
        String code="0";
        try {
            code=jsonObject2.getString("actionResultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }
    /**
     * Logs in with the stored "zhanghao" and "mima" values, saves the raw reply in loginResponse,
     * and signals handler2. Failures are only logged.
     */
    public void getUserId_2() {//得到用户id
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,GlobalData.SERVER + "/api/services/app/AppUser/Login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("\u5f97\u5230id" + response);
                loginResponse=response;
                handler2.sendEmptyMessage(2);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("TAG", volleyError.getMessage(), volleyError);
                System.out.println("\u9519\u8bef" + volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Mobile", zhanghao);
                params.put("UserPwd", mima);
                return params;
            }
        };
        // Same retry rule as toNet but starting from 3000 ms, so the timeout goes 3000 ms, then
        // 7500 ms, and so on.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so no events reach this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and only the first permission is checked. The outcome is
        // logged and nothing else changes.
        if (requestCode==1){
            System.out.println("\u8bf7\u6c42\u5b8c\u6743\u9650");
            switch (permissions[0]){
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        System.out.println("\u5f97\u5230\u6743\u9650");
                    }else {
                        System.out.println("\u6ca1\u5f97\u52302");
                    }
                    break;
            }
        }
    }
}
