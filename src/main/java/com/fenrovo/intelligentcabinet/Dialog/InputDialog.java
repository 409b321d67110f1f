/*
 * Password dialog shown centred at 90% of screen width that cannot be dismissed by touching
 * outside. It opens the soft keyboard on its own after a short delay. The expected password is
 * rebuilt from the current clock on every check. It is checked both when the confirm view is
 * clicked and on every text change, and a match on either path closes the dialog and starts
 * Main18Activity. Because `onCreate` assigns the edit field, the dialog must be shown before any
 * click or text callback can run.
 */
package com.fenrovo.intelligentcabinet.Dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenrovo.intelligentcabinet.MyActivity.Main18Activity;
import com.fenrovo.intelligentcabinet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog-——Dialog8 密码输入弹框
 * <p>EditText监听事件
 *
 * */

public class InputDialog extends AlertDialog implements View.OnClickListener, TextWatcher {
    /**
     * Used for screen metrics, the error toast and starting Main18Activity.
     */
    private Context context;
    /**
     * Null until onCreate runs; both the click handler and the text watcher read it.
     */
    private EditText dialog8Edit1;
    public InputDialog(Context context) {
        super(context,R.style.UpdateDialog2);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog8);
        setCancelable(false);
        Window window = getWindow();
        // AlertDialog can set this flag, which blocks the soft keyboard; clearing it lets the
        // keyboard appear for the edit field.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        // For example, a 1080 px wide screen gives a 972 px wide dialog.
        params.width = (int) (d.widthPixels * 0.9f); // 宽度设置为屏幕的0.9

        // 以下设置dialog的位置,在此处表示居中
        params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应内容
        params.gravity = Gravity.CENTER; // 设置重力
        window.setAttributes(params); // 设置生效

        dialog8Edit1 = findViewById(R.id.dialog8Edit1);
        findViewById(R.id.dialog8text1).setOnClickListener(this);
        findViewById(R.id.dialog8text2).setOnClickListener(this);
        // The 500 ms delay lets the dialog window come up before focus and the keyboard are
        // requested.
        dialog8Edit1.postDelayed(new Runnable() {
            @Override
            public void run() {
                //获得焦点
                dialog8Edit1.requestFocus();
                //调取键盘
                InputMethodManager inputManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager!=null){

                    inputManager.showSoftInput(dialog8Edit1, 0);
                }
            }
        }, 500);
        // From here on, every edit reruns the password check in onTextChanged.
        dialog8Edit1.addTextChangedListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        // Only the two registered views are handled; there is no default branch.
        switch (v.getId()){
            case R.id.dialog8text1:
                // Cancel path: closes the dialog and detaches the watcher so later text changes
                // cannot start the activity.
                dismiss();
                cancel();
                dialog8Edit1.removeTextChangedListener(this);//移除监听
                break;
            case R.id.dialog8text2:
                //获取系统日期
                Date date = new Date();
                // "dd" yields the day of month 01–31 and "hh" the 12-hour clock hour 01–12, both
                // in the default locale.
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd");
                SimpleDateFormat sdf3 = new SimpleDateFormat("hh");
                //获取字符串日期
                String strDate1 = sdf1.format(date);
                String strDate3 = sdf3.format(date);
                //字符串日期解析为数字型
                int intDate1 = Integer.parseInt(strDate1);
                int intDate3 = Integer.parseInt(strDate3);
                //两个数字乘二变成字符串
                String year = intDate1 * 2 + "";
                String mmdd = intDate3 * 2 + "";
                // Padding matters only when the doubled value is below 10, that is, a day or hour
                // of 4 or less. The 1st at 1 o'clock gives "02" + "02" = "0202".
                if (year.length() < 2) {
                    year = "0" + year;
                }
                if (mmdd.length() < 2) {
                    mmdd = "0" + mmdd;
                }
                //更新密码
                String password = year + mmdd;
                // Surrounding spaces in the entry are ignored by trim.
                if (dialog8Edit1.getText().toString().trim().equals(password)) {
                    dismiss();
                    cancel();
                    dialog8Edit1.removeTextChangedListener(this);
                    Intent intent = new Intent(context, Main18Activity.class);
                    context.startActivity(intent);
                } else {
                    // A wrong entry keeps the dialog open and shows a toast whose text is enlarged
                    // to 20 by reaching into the toast's own layout.
                    Toast toast = Toast.makeText(context, "密码错误", Toast.LENGTH_SHORT);
                    //获取最外部线性布局
                    LinearLayout linearLayout = (LinearLayout) toast.getView();
                    //获取Toast内的文字控件
                    TextView tv_msg = (TextView) linearLayout.getChildAt(0);
                    //对Toast内的文字进行大小的设置
                    tv_msg.setTextSize(20);
                    //展示Toast
                    toast.show();
                    return;
                }
        }

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }//EditText的文字发送改变前触发此方法
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Logs the current text length to standard output on every change.
        System.out.println("输出改变的字符"+s.length());
        //获取系统日期
        Date date = new Date();
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd");
        SimpleDateFormat sdf3 = new SimpleDateFormat("hh");
        //获取字符串日期
        String strDate1 = sdf1.format(date);
        String strDate3 = sdf3.format(date);
        //字符串日期解析为数字型
        int intDate1 = Integer.parseInt(strDate1);
        int intDate3 = Integer.parseInt(strDate3);
        //两个数字乘二变成字符串
        String year = intDate1 * 2 + "";
        String mmdd = intDate3 * 2 + "";
        if (year.length() < 2) {
            year = "0" + year;
        }
        if (mmdd.length() < 2) {
            mmdd = "0" + mmdd;
        }
        //更新密码
        String password = year + mmdd;
        // This compares the field's whole trimmed text, not just the change in `s`. As soon as the
        // typed text equals the password, the activity opens without the confirm view being
        // clicked.
        if (dialog8Edit1.getText().toString().trim().equals(password)) {
            dismiss();
            cancel();
            dialog8Edit1.removeTextChangedListener(this);
            Intent intent = new Intent(context, Main18Activity.class);
            context.startActivity(intent);
        }
        return;

    }//EditText的文字发送改变时触发此方法
    @Override
    public void afterTextChanged(Editable s) {}//EditText的文字改变后触发此方法
}
