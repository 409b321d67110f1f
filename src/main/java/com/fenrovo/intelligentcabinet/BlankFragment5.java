/*
 * Lets a user set a new password for a phone number after a code check that is done on the phone
 * itself. The code button checks the three fields, locks itself for a 60-second countdown and
 * posts the phone and new password to SendVerificationCode, and the raw answer lands in codeReply.
 * The confirm button needs a non-empty code and a stored codeReply. It compares the entry with
 * result.verCode from that answer and only on a match posts ResetPassword. equalsresult reads that
 * answer and leaves result.message in message for the failure toast.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.fenrovo.intelligentcabinet.myData.GlobalData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码/忘记密码: added over the login screen (Main10Activity text3, into relative1) and over the
 * profile screen (Main3Activity line2, into relative). Like the register page BlankFragment11: the
 * code is fetched with SendVerificationCode, checked here, then ResetPassword is posted. The back
 * row and a successful reset pop the page.
 */
public class BlankFragment5 extends Fragment implements View.OnClickListener {

    EditText phoneEdit;
    EditText passwordEdit;
    EditText password2Edit;
    EditText codeEdit;
    TextView codeText;
    TextView sureText;
    SharedPreferences sharedPreferences;
    Vibrator vibrator;
    private ProgressDialog2 wait;
    /**
     * Taken from the application in onCreateView; the toasts use it, including those from network
     * answers that may arrive after the page is popped.
     */
    private Context context;
    RequestQueue queues;
    /**
     * Raw text of the last SendVerificationCode answer, null until one arrives; a failed request
     * leaves it as it was, so an older answer can still be compared.
     */
    String codeReply;
    /**
     * Set by equalsresult on each ResetPassword answer; null when the answer has no result.message
     * or cannot be parsed.
     */
    String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank_fragment5, container, false);
        context = getActivity().getApplicationContext();

        view.findViewById(R.id.fragment5line1).setOnClickListener(this);
        phoneEdit = view.findViewById(R.id.fragment5edit1);
        passwordEdit = view.findViewById(R.id.fragment5edit2);
        password2Edit = view.findViewById(R.id.fragment5edit3);
        codeEdit = view.findViewById(R.id.fragment5edit4);
        codeText = view.findViewById(R.id.fragment5text1);
        codeText.setOnClickListener(this);
        sureText = view.findViewById(R.id.fragment5text2);
        sureText.setOnClickListener(this);

        // 同登录、注册页面: the saved account fills the phone field.
        sharedPreferences = getActivity().getSharedPreferences("pass", Context.MODE_PRIVATE);
        // Empty when nothing is saved under "zhanghao".
        phoneEdit.setText(sharedPreferences.getString("zhanghao", ""));

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Both requests of this page go through this one queue, made anew with each view.
        queues = Volley.newRequestQueue(getActivity());
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment5line1:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.fragment5text1://获取验证码
                // The checks run in order and stop at the first failure, each with a short
                // vibration: blank phone or password after trimming, then length (password under 6
                // or phone under 11 characters, counted untrimmed, so "1370003" fails at 7), then
                // the two passwords differing. The repeat field is not tested on its own; an empty
                // one fails the equality check.
                if (phoneEdit.getText().toString().trim().length() == 0 || passwordEdit.getText().toString().trim().length() == 0) {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(context, "输入不能为空");
                } else if (passwordEdit.getText().length() < 6 || phoneEdit.getText().length() < 11) {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(context, "请输入正确的手机号或密码");
                } else if (!passwordEdit.getText().toString().equals(password2Edit.getText().toString())) {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(context, "两次密码不一样");
                } else {
                    // Disabled and counting down before the request is sent, so the button stays
                    // locked for 60 seconds whether or not an answer comes.
                    codeText.setEnabled(false);
                    mCountDownTimer.start();
                    sendcode(phoneEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
                }
                break;
            case R.id.fragment5text2://确定修改
                // An empty entry is refused first, then a missing codeReply, and only then is the
                // entry compared.
                if (codeEdit.getText().toString().trim().length() < 1) {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(context, "验证码为空");
                    return;
                }
                if (codeReply == null) {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(context, "请获取验证码");
                    return;
                }
                // equalsjson gives null when the stored answer is not JSON or lacks
                // result.verCode, and equalsIgnoreCase(null) is false, so such an answer always
                // reads as a wrong code; letter case is ignored.
                if (!codeEdit.getText().toString().trim().equalsIgnoreCase(equalsjson(codeReply))) {
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    ShowToast.showToast(context, "验证码不对");
                } else {
                    // Only the ResetPassword success listener dismisses this dialog.
                    wait = new ProgressDialog2(getActivity(), "正在修改");
                    wait.show();
                    resetPassword(phoneEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
                }
                break;
        }
    }

    /**
     * Runs 60 s with a tick each second; onTick shows whole seconds by integer division, e.g.
     * 59400 ms left shows "59秒后重发"; onFinish re-enables the button and restores its label.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            codeText.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        @Override
        public void onFinish() {
            codeText.setEnabled(true);
            codeText.setText("获取验证码");
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Stops a vibration pattern still running when the page leaves the screen.
        vibrator.cancel();
    }

    /**
     * Posts the phone as Mobile and the new password as UserPwd in form fields; an answer only
     * changes codeReply, and an error is only logged, so the countdown alone unlocks the button.
     */
    public void sendcode(final String name, final String password) {
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/SendVerificationCode";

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
                params.put("Mobile", name);
                params.put("UserPwd", password);
                return params;
            }
        };
        // Each try first waits 3000 ms, and Volley grows the timeout by 1.5 times itself after
        // each failure (3000, 7500, 18750 ms and so on), with up to 6 retries before the error
        // listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringRequest);
    }

    public void resetPassword(final String name, final String password) {
        final String url = GlobalData.SERVER + "/api/services/app/AppUser/ResetPassword";

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (wait != null) {
                            wait.dismiss();
                        }
                        // Success is exactly actionResultCode "1"; anything else, including an
                        // unparsable answer for which equalsresult gives null, shows message.
                        if ("1".equals(equalsresult(response))) {
                            ShowToast.showToast(context, "修改成功");
                            // The answer can arrive after the page was popped or its activity
                            // destroyed, and without isAdded getActivity could be null here.
                            if (isAdded()) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            ShowToast.showToast(context, message);
                        }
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
                params.put("Mobile", name);
                params.put("UserPwd", password);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                6, 1.5f));
        queues.add(stringRequest);
    }

    /** result.verCode of the SendVerificationCode answer, or null. */
    public String equalsjson(String s) {
        try {
            // Throws, and so returns null, when s is not a JSON object, has no result object, or
            // result has no verCode.
            return new JSONObject(s).getJSONObject("result").getString("verCode");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** result.actionResultCode of the answer, or null; result.message goes into message. */
    public String equalsresult(String s) {
        String actionResultCode = null;
        // Cleared first so a message from an earlier answer is never shown for this one.
        message = null;
        try {
            JSONObject result = new JSONObject(s).getJSONObject("result");
            actionResultCode = result.getString("actionResultCode");
            // The null fallback keeps message null rather than an empty string when the key is
            // absent.
            message = result.optString("message", null);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return actionResultCode;
    }
}
