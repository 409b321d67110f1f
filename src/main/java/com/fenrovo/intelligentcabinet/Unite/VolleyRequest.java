/*
 * Sends the app's account requests to the server with Volley: login, fetching the profile and head
 * picture, and saving the nickname and picture. Each call builds a form-encoded POST to a path
 * under GlobalData.SERVER, sets a retry policy and adds the request to one shared queue. Results
 * go out three ways. Login writes credentials to the "pass" preferences and starts an activity.
 * getHead draws into image views and the CacheImage disk cache. The profile calls post the shared
 * SetUserInfo or SaveUserInfoResponse holder on EventBus.
 */
package com.fenrovo.intelligentcabinet.Unite;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrovo.intelligentcabinet.Main7Activity;
import com.fenrovo.intelligentcabinet.MainActivity;
import com.fenrovo.intelligentcabinet.MyClass.SaveUserInfoResponse;
import com.fenrovo.intelligentcabinet.MyClass.SetUserInfo;
import com.fenrovo.intelligentcabinet.R;
import com.fenrovo.intelligentcabinet.ShowToast;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequest {
    private static VolleyRequest volleyRequest;
    /**
     * One queue for all requests, created from the application context passed in by getInstance.
     */
    private RequestQueue queues;
    private SharedPreferences sharedPreferences;
    /**
     * Shared holders reused as event objects; each reply overwrites the body set by the one before
     * it.
     */
    private SetUserInfo setUserInfo;
    private SaveUserInfoResponse saveUserInfoResponse;
    /**
     * Set to true on each successful login; nothing in this class resets it.
     */
    public static boolean isLogin=false;

    private Context context;
    public VolleyRequest(Context context) {
        this.context=context;
        queues = Volley.newRequestQueue(context);
        sharedPreferences = context.getSharedPreferences("pass", Context.MODE_PRIVATE);
        setUserInfo = SetUserInfo.getInstance(context);
        saveUserInfoResponse = SaveUserInfoResponse.getInstance(context);
    }

    public static VolleyRequest getInstance(Context context) {
        if (volleyRequest == null) {
            synchronized (VolleyRequest.class) {
                if (volleyRequest == null) {
                    volleyRequest = new VolleyRequest(context.getApplicationContext());
                }
            }
        }
        return volleyRequest;
    }

    /**
     * Fetches the profile for id, shows its head picture in two image views, and caches it on
     * disk. The views are held through weak references so a pending request does not keep them
     * alive; a view that is gone by the time the reply arrives is skipped.
     */
    public void getHead(String id, View view,View view2){
        final WeakReference<View> circleImageViewWeakReference=new WeakReference<>(view) ;
        final WeakReference<View> circleImageViewWeakReference2=new WeakReference<>(view2) ;
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                String headJson = getHeadJson(s);
                ImageView imageView = (ImageView) circleImageViewWeakReference.get();
                ImageView imageView2 = (ImageView) circleImageViewWeakReference2.get();
                // The literal "null" is treated as no picture, which matches what saveUserInfo
                // sends when it has no bitmap. A JSON null read with getString also comes back as
                // that text.
                if (headJson!=null&&!headJson.equals("")&&!headJson.equals("null")) {
                    System.out.println("头像不为空1");
                    byte[] headBytes = Base64.decode(headJson, Base64.DEFAULT);
                    // If the decoded bytes are not an image, decodeByteArray returns null, and
                    // neither the views nor the cache change.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(headBytes, 0, headBytes.length);
                    if (imageView!=null&&bitmap!=null){
                        imageView.setImageBitmap(bitmap);
                    }
                    if (imageView2!=null&&bitmap!=null){
                        imageView2.setImageBitmap(bitmap);
                    }
                    if (bitmap!=null) {
                        CacheImage.getInstence(context).putBitmap(bitmap);
                    }
                }else {
                    System.out.println("头像为空2");
                    // getInstence swaps a closed instance for a fresh one, so isClose is true here
                    // only when the cache could not be opened. The check keeps removeCache from
                    // running on a null cache. Afterwards both views fall back to their default
                    // drawables.
                    if (!CacheImage.getInstence(context).isClose()) {
                        System.out.println("没有关闭");
                        CacheImage.getInstence(context).removeCache();
                    }else {
                        System.out.println("关闭了缓存");
                    }
                    if (imageView!=null){
                        imageView.setImageResource(R.drawable.icon_photo);
                    }
                    if (imageView2!=null) {
                        imageView2.setImageResource(R.drawable.icon_main_user);
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors are only logged; the views keep whatever they already show.
                System.out.println("异常"+volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Id", id);
                return params;
            }
        };
        // Starts with a 3000 ms timeout and allows up to 6 retries. Each retry grows the timeout
        // by 1.5 times itself: 3000, 7500, 18750 ms and so on.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Takes the same steps as GetJsonObject.getHeadJson: returns result.headPic, or null if the
     * body or the "result" object does not parse.
     */
    private String getHeadJson(String string) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject result = null;
        try {
            result = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String headPic = null;
        try {
            headPic = result.getString("headPic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headPic;
    }

    /**
     * Saves the nickname and head picture for the user id. The outcome goes out on EventBus
     * through the shared SaveUserInfoResponse: the raw body on success, null on a network error.
     * The event is posted as non-sticky, so only subscribers registered when it fires receive it.
     */
    public void saveUserInfo(String id,String name,Bitmap bitmap){
     final String url = GlobalData.SERVER + "/api/services/app/AppUser/SaveNickName";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                saveUserInfoResponse.setResponce(s);
                EventBus.getDefault().post(saveUserInfoResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                saveUserInfoResponse.setResponce(null);
                EventBus.getDefault().post(saveUserInfoResponse);
                System.out.println("错误"+volleyError);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("UserId", id);
                params.put("NickName", name);
                // With no bitmap the text "null" is sent, which getHead later reads as no picture.
                if (bitmap==null) {
                    params.put("HeadPic","null");
                }else {
                    params.put("HeadPic",bitmapToBase64(bitmap));
                }
                return params;
            }
        };
        // Starts with a 5000 ms timeout, allows 6 retries and grows it 1.5 times per retry: 5000,
        // 12500, 31250 ms and so on.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 6, 1.5f));
        queues.add(request);
    }

    /**
     * Reads result.actionResultCode. Unlike GetJsonObject.isSuccess, it returns null, not "0",
     * when the body or the "result" object fails to parse. Login treats anything other than "1" as
     * failure.
     */
    private String isSuccess(String string) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject result = null;
        try {
            result = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String resultCode = null;
        try {
            resultCode = result.getString("actionResultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * Reads result.message. After a successful login this text is stored as the user id; after a
     * failed one it is shown as the error toast.
     */
    private String getId(String string) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject result = null;
        try {
            result = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String messagestring = null;
        try {
            messagestring = result.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messagestring;
    }
    /**
     * Reads result.nickName from a reply body.
     */
    private String getName(String string){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = null;
        try {
            result = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String nickName = null;
        try {
            nickName = result.getString("nickName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nickName;
    }

    /**
     * Returns the bitmap's PNG bytes as Base64 in DEFAULT mode, which wraps the text into lines.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    /**
     * Posts the mobile number and password. On actionResultCode "1" it stores the id from
     * result.message and both credentials in the "pass" preferences, starts the profile fetch,
     * closes the dialog and opens the next screen. Any other code closes the dialog and shows
     * result.message. The dialog is held weakly so a slow reply does not keep it alive.
     */
    public void login(String zhanghao, String mima, Dialog dialog, boolean isfirst2) {
        WeakReference<Dialog> dialogWeakReference = new WeakReference<>(dialog);
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/Login";
        final StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if ("1".equals(isSuccess(s))) {
                            String id = getId(s);
                            sharedPreferences.edit().putString("id",id).apply();
                            sharedPreferences.edit().putString("zhanghao", zhanghao).apply();
                            sharedPreferences.edit().putString("mima", mima).apply();
                            // The profile is fetched before the next screen starts. getUserInfo
                            // posts its result as sticky, so a screen that subscribes after the
                            // reply still receives it.
                            getUserInfo(id);
                            Dialog loginDialog = dialogWeakReference.get();
                            if (loginDialog!=null){
                                loginDialog.dismiss();
                            }
                            ShowToast.showToast(context, "登录成功");
                            // When isfirst2 is true, the stored isfirst2 flag is cleared and
                            // MainActivity opens; otherwise Main7Activity opens.
                            // FLAG_ACTIVITY_NEW_TASK is needed because context is the application
                            // context, not an activity.
                            if (isfirst2) {
                                sharedPreferences.edit().putBoolean("isfirst2",false).apply();
                                Intent i = new Intent(context, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                isLogin = true;
                                context.startActivity(i);
                            } else {
                                isLogin = true;
                                Intent i = new Intent(context, Main7Activity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        } else {
                            Dialog dialog1 = dialogWeakReference.get();
                            if (dialog1!=null){
                                dialog1.dismiss();
                            }
                            ShowToast.showToast(context, getId(s));
                        }

                    }
                },new Response.ErrorListener() {
            // Once the retries are used up, a toast is shown and the dialog is closed; nothing is
            // stored.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                System.out.println("错误"+volleyError);
                ShowToast.showToast(context,"网络错误");
                Dialog dialog1 = dialogWeakReference.get();
                if (dialog1!=null){
                    dialog1.dismiss();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Mobile", zhanghao);
                params.put("UserPwd", mima);
                return params;
            }
        };
        // Uses the same policy as getHead: 3000 ms, growing 1.5 times per retry, up to 6 retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Fetches the profile for id and posts the shared SetUserInfo holder as a sticky EventBus
     * event, carrying the raw body on success or null on error. Sticky delivery keeps the latest
     * event for subscribers that register later.
     */
    public void getUserInfo(String id){
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo";
        final StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                setUserInfo.setResponce(s);
                EventBus.getDefault().postSticky(setUserInfo);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setUserInfo.setResponce(null);
                EventBus.getDefault().postSticky(setUserInfo);
                System.out.println("错误"+volleyError);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Id", id);
                return params;
            }
        };
        // The shortest first timeout of these requests: 2000, 5000, 12500 ms and so on, over up to
        // 6 retries.
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 6, 1.5f));
        queues.add(request);
    }
}
