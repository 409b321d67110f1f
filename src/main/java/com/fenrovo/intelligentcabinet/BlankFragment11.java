/*
 * Runs a phone-number sign-up screen in two steps. Tapping text4 checks the phone and password
 * fields, starts a 60-second resend countdown and posts them to SendVerificationCode, keeping the
 * raw reply in codeReply. Tapping text2 compares the typed code with the verCode that equalsjson
 * pulls from that reply, and on a match posts to Registe. regist's listener calls equalsresult,
 * which also fills the shared message field, then saves the credentials and opens MainActivity on
 * the first run or Main7Activity after that. getmessage, getinfo and base64ToFile chain the same
 * way through the head field to store a nickname and a picture file.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlankFragment11 extends Fragment implements View.OnClickListener, TextWatcher {

    TextView textView;
    TextView textView2;
    EditText editText2;
    EditText editText;
    EditText editText3;
    EditText fragment11edit3;
    ImageView imageView;
    ImageView imageView2;
    ImageView fragment11image3;
    TextView textView3;
    SharedPreferences sharedPreferences;
    /**
     * Phone number read from the "zhanghao" preference and put into editText, so a returning user
     * sees it prefilled.
     */
    String zhanghao;
    String mima;
    Vibrator vibrator;
    /**
     * Created and shown only in the text2 branch just before regist, and dismissed by regist's and
     * getmessage's callbacks.
     */
    private ProgressDialog2 wait;

    /**
     * Defaults to true when the key is absent. It picks which activity opens after a successful
     * registration and is written false the first time that happens.
     */
    boolean isfirst2;
    /**
     * A new queue is built on each onCreateView and stopped in onDestroy.
     */
    RequestQueue queues;
    /**
     * Raw body of the last successful code request. It stays null until one arrives, which makes
     * text2 ask the user to fetch a code first.
     */
    String codeReply;
    /**
     * Set as a side effect of equalsresult. regist shows it as the failure toast or saves it under
     * "id" on success.
     */
    String message;
    /**
     * Base64 picture text written by getinfo and read by getmessage right after getinfo returns.
     */
    String head;

    /**
     * Inflates the layout, wires the three input fields with their clear icons, loads saved values
     * from the "pass" preferences and creates the vibrator and request queue.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_blank_fragment11, container, false);

        textView3 = view.findViewById(R.id.text3);
        textView3.setOnClickListener(this);
        editText = view.findViewById(R.id.edit);
        editText2 = view.findViewById(R.id.edit2);
        textView = view.findViewById(R.id.text4);
        textView.setOnClickListener(this);
        textView2 = view.findViewById(R.id.text2);
        textView2.setOnClickListener(this);
        editText3 = view.findViewById(R.id.edit3);
        fragment11edit3 = view.findViewById(R.id.fragment11edit3);

        imageView = view.findViewById(R.id.image);
        imageView2 = view.findViewById(R.id.image2);
        fragment11image3 = view.findViewById(R.id.fragment11image3);

        imageView.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        fragment11image3.setOnClickListener(this);

        // The "pass" file is where regist writes the account values, so they are read back here on
        // the next creation.
        sharedPreferences = getActivity().getSharedPreferences("pass", Context.MODE_PRIVATE);

        zhanghao = sharedPreferences.getString("zhanghao", "");
        editText.setText(zhanghao);
        mima = sharedPreferences.getString("mima", "");
        isfirst2 = sharedPreferences.getBoolean("isfirst2", true);

        // Sets the starting state of the clear icons before the watchers are attached. Only
        // editText can be non-empty at this point, because it is the only field prefilled.
        if (editText.getText().length() == 0) {
            imageView.setVisibility(View.GONE);
        }
        if (editText2.getText().length() == 0) {
            imageView2.setVisibility(View.GONE);
        }
        if (fragment11edit3.getText().length() == 0) {
            fragment11image3.setVisibility(View.GONE);
        }
        editText.addTextChangedListener(this);
        editText2.addTextChangedListener(this);
        fragment11edit3.addTextChangedListener(this);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        queues = Volley.newRequestQueue(getActivity());
        return view;
    }

    /**
     * Detaches the watchers, cancels the countdown so onTick stops writing to textView, and stops
     * the queue's dispatchers so no further queued requests are sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
            editText.removeTextChangedListener(this);
            editText2.removeTextChangedListener(this);
            fragment11edit3.removeTextChangedListener(this);
            mCountDownTimer.cancel();
            queues.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The three image views are clear buttons for their matching text fields. Emptying a
            // field also hides its icon through onTextChanged.
            case R.id.image2:
                editText2.setText("");
                break;
            case R.id.fragment11image3:
                fragment11edit3.setText("");
                break;
            case R.id.image:
                editText.setText("");
                break;
            case R.id.text2:
                // The length check alone catches an empty field, because getText() returns an
                // Editable and so never equals the string "".
                if (editText3.getText() == null || editText3.getText().equals("") || editText3.getText().length() < 1) {
                    ShowToast.showToast(getActivity(), "验证码为空");
                    // Pattern {0, 100} with repeat -1 gives one 100 ms buzz with no delay and no
                    // repeat.
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    return;
                }
                // A null codeReply means no code request has succeeded yet, either because none
                // was sent or because it failed, which only logs.
                if (codeReply != null) {
                    // Matching ignores case and surrounding spaces. If the reply can't be parsed,
                    // equalsjson returns null, equalsIgnoreCase(null) is false, and the user sees
                    // the wrong-code toast.
                    if (!editText3.getText().toString().trim().equalsIgnoreCase(equalsjson(codeReply))) {
                        vibrator.vibrate(new long[]{0, 100}, -1);
                        ShowToast.showToast(getActivity(), "验证码不对");
                    } else {
                        wait = new ProgressDialog2(getActivity(), "正在注册");
                        wait.show();
                        regist(editText.getText().toString().trim(), editText2.getText().toString().trim());
                    }
                } else {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(getActivity(), "请获取验证码");
                    return;
                }

                break;
            // Requests a code. Both fields must be non-empty, the phone at least 11 characters and
            // the password at least 6 characters, and the password must match the confirmation in
            // fragment11edit3. For example, a 10-digit number is rejected.
            case R.id.text4:
                if (editText.getText() == null || editText.getText().toString().equals("") || editText2.getText() == null || editText2.getText().toString().equals("")) {
                    ShowToast.showToast(getActivity(), "输入不能为空");
                } else {
                    if (editText2.getText().length() < 6 || editText.getText().length() < 11) {
                        ShowToast.showToast(getActivity(), "请输入正确的手机号或密码");
                    } else if (!editText2.getText().toString().equals(fragment11edit3.getText().toString())) {
                        ShowToast.showToast(getActivity(), "两次密码不一样");
                    } else {
                        // The button stays disabled until the timer finishes, whatever the
                        // request's outcome, which limits code requests to one per minute.
                        textView.setEnabled(false);
                        mCountDownTimer.start();
                        sendcode(editText.getText().toString().trim(), editText2.getText().toString().trim());
                    }
                }
                break;
            case R.id.text3:
                // Returns to the previous fragment on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Ticks every 1000 ms for 60000 ms. At 59000 ms left, integer division shows "59秒后重发" ("resend
     * in 59 seconds"), and onFinish restores the "获取验证码" ("get code") label.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            textView.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        @Override
        public void onFinish() {
            textView.setEnabled(true);
            textView.setText("获取验证码");
        }
    };

    /**
     * Stops any vibration still running when the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        vibrator.cancel();
    }

    /**
     * Posts Mobile and UserPwd as form fields. A successful reply is stored unparsed in codeReply,
     * and a failure is only logged, so codeReply keeps its previous value.
     */
    public void sendcode(final String name, final String password) {
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/SendVerificationCode";

        // 02 构造StringRequest对象及重写相关方法
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        codeReply = response;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TAG", error.getMessage(), error);
                        System.out.println("错误" + error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                //3注意这里的键面要与服务器的参数名一致↓
                params.put("Mobile", name);
                params.put("UserPwd", password);
                return params;
            }
        };
        //04 设置超时时间及重连次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Posts the same Mobile and UserPwd form fields to the registration endpoint and handles
     * success, failure and network error by dismissing wait.
     */
    public void regist(final String name, final String password) {
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/Registe";

        // 02 构造StringRequest对象及重写相关方法
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // equalsresult returns the result's actionResultCode and sets message as
                        // well, so message must be read only after this call.
                        if ("1".equals(equalsresult(response))) {

                            // Each value gets its own editor and apply. The stored values are
                            // taken from the fields again rather than from the request parameters.
                            sharedPreferences.edit().putString("zhanghao", editText.getText().toString().trim()).apply();
                            sharedPreferences.edit().putString("mima", editText2.getText().toString().trim()).apply();
                            sharedPreferences.edit().putString("id", message).apply();
                            // When the fragment is detached, the method returns here after saving,
                            // without the toast, dismissing the dialog or navigating.
                            if (getActivity() == null) {
                                return;
                            }
                            ShowToast.showToast(getActivity(), "注册成功");
                            wait.dismiss();
                            // The first successful registration clears the flag before opening
                            // MainActivity, so later registrations go to Main7Activity.
                            if (isfirst2) {
                                sharedPreferences.edit().putBoolean("isfirst2", false).apply();
                                startActivity(new Intent(getActivity(), MainActivity.class));
                            } else {
                                startActivity(new Intent(getActivity(), Main7Activity.class));
                            }
                        } else {
                            // On failure the toast shows message, the server's text from
                            // equalsresult, or the value left from an earlier call if it could not
                            // be read.
                            wait.dismiss();
                            if (getActivity() != null) {
                                ShowToast.showToast(getActivity(), message);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("错误" + error);
                        wait.dismiss();
                        if (getActivity() != null) {
                            ShowToast.showToast(getActivity(), "网络错误");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                //3注意这里的键面要与服务器的参数名一致↓
                params.put("Mobile", name);
                params.put("UserPwd", password);
                return params;
            }
        };
        //04 设置超时时间及重连次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                0, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Reads result.verCode from a body shaped like {"result":{"verCode":...}}. It returns null
     * when the body isn't JSON, has no result object or has no verCode.
     */
    public String equalsjson(String s) {
        JSONObject jsonObject = null;
        String verCode = null;
        try {
            jsonObject = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject jsonObject1 = null;
        try {
            jsonObject1 = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            verCode = jsonObject1.getString("verCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Reads result.actionResultCode from the reply and also sets the message field. It returns
     * null when the body isn't JSON or has no result object.
     */
    public String equalsresult(String s) {
        JSONObject jsonObject = null;
        String actionResultCode = null;
        if (s != null) {
            try {
                jsonObject = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        JSONObject jsonObject1 = null;
        try {
            jsonObject1 = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            actionResultCode = jsonObject1.getString("actionResultCode");
             // Runs only when actionResultCode was read, and only sets message if the key exists.
             // Otherwise message keeps its earlier value.
             message = jsonObject1.getString("message");
            System.out.println("消息是"+message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return actionResultCode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * One watcher serves all three fields, so every change re-evaluates each field's clear icon
     * instead of using s.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText.getText().length() != 0) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (editText2.getText().length() != 0) {
            imageView2.setVisibility(View.VISIBLE);
        } else {
            imageView2.setVisibility(View.GONE);
        }
        if (fragment11edit3.getText().length() != 0) {
            fragment11image3.setVisibility(View.VISIBLE);
        } else {
            fragment11image3.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Posts Mobile and UserPwd to the given url with the 3000 ms, 6-retry policy. Both the
     * response and any error are only printed.
     */
    public void getcode2(final String url, final String name, final String password) {
        // 02 构造StringRequest对象及重写相关方法
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("响应" + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("错误" + error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                //3注意这里的键面要与服务器的参数名一致↓
                params.put("Mobile", name);
                params.put("UserPwd", password);

                return params;
            }
        };
        //04 设置超时时间及重连次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Posts Id to GetUserInfo. On success it dismisses the dialog, stores the nickname as "name",
     * writes the head picture file and then navigates in the same way as regist.
     */
    public void getmessage(final String name) {
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo";

        // 02 构造StringRequest对象及重写相关方法
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ShowToast.showToast(getActivity(), "注册成功");
                        wait.dismiss();


                        // getinfo must run first, because it fills head, which the next step
                        // reads.
                        String info = getinfo(response);
                        sharedPreferences.edit().putString("name",info).apply();

                        // Short-circuit evaluation means base64ToFile runs only when head was set.
                        // The target path sits inside the head directory that base64ToFile
                        // creates.
                        boolean saved = head != null && base64ToFile(head, "/sdcard/head/head.png");

                        System.out.println("是否保存头像"+saved);
                        if (isfirst2) {
                            sharedPreferences.edit().putBoolean("isfirst2", false).apply();
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        } else {
                            startActivity(new Intent(getActivity(), Main7Activity.class));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TAG", error.getMessage(), error);
                        System.out.println("错误" + error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                //3注意这里的键面要与服务器的参数名一致↓
                params.put("Id", name);

                return params;
            }
        };
        //04 设置超时时间及重连次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Returns result.nickName and stores result.headPic in head. If nickName is missing, the
     * exception skips headPic, so head keeps its previous value.
     */
    public String getinfo(String string) {
        JSONObject jsonObject = null;
        String nickName = null;
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject jsonObject1 = null;
        try {
            jsonObject1 = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            nickName = jsonObject1.getString("nickName");
            head = jsonObject1.getString("headPic");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nickName;
    }

    /**
     * Makes sure the head directory exists under external storage, decodes the NO_WRAP Base64 text
     * and writes the bytes to path. It returns true only after the write, flush and close all
     * succeed.
     */
    public boolean base64ToFile(String strInfo, String path) {
        File datadir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/head/");
        if (!datadir.exists()) {
            datadir.mkdirs();
        }
        byte[] bytes = Base64.decode(strInfo, Base64.NO_WRAP);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] < 0) {
                bytes[i] += 256;
            }
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            os.write(bytes);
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
}
