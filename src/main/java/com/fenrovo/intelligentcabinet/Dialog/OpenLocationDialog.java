/*
 * Centred, non-cancelable dialog that asks the user to turn on location. The cancel view closes it
 * and calls back through OnLocationListener. The open view closes it and starts the system
 * location-source settings screen from the hosting activity with request code 1. The constructor
 * requires the context to be an AppCompatActivity. The listener must be set before the cancel view
 * is clicked, since it is called without a null check.
 */
package com.fenrovo.intelligentcabinet.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenrovo.intelligentcabinet.R;

/**
 * Dialog - 定位权限弹框
 */

public class OpenLocationDialog extends Dialog implements View.OnClickListener {

    private AppCompatActivity activity;
    private OnLocationListener locationListener;

    public OpenLocationDialog(@NonNull Context context) {
        super(context,R.style.UpdateDialog2);
        // This cast throws ClassCastException when the dialog is created from a context that is
        // not an AppCompatActivity.
        activity = (AppCompatActivity) context;
        setCancelable(false);//设置点击其余部分不关闭
        View view = LayoutInflater.from(context).inflate(R.layout.openlocation, null);
        setContentView(view);
        TextView quxiao = view.findViewById(R.id.quxiao);
        TextView kaiqi = view.findViewById(R.id.kaiqi);
        quxiao.setOnClickListener(this);
        kaiqi.setOnClickListener(this);// 设置确定按钮的返回事件
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        // The dialog takes 90% of the screen width, so 1080 px gives 972 px.
        lp.width = (int) (d.widthPixels * 0.9f); // 宽度设置为屏幕的0.9
        // 以下设置dialog的位置,在此处表示居中
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应内容
        lp.gravity = Gravity.CENTER; // 设置重力
        window.setAttributes(lp); // 设置生效
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quxiao:  //取消按钮
                dismiss();// 关闭dialog
                // The callback runs after the dialog is dismissed; it is the only path that
                // notifies the listener.
                locationListener.getLocation();
                break;
            case R.id.kaiqi: { //打开位置按钮
                dismiss();// 关闭dialog
                //跳转系统的打开定位信息页
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result comes back to the activity's onActivityResult with request code 1;
                // the listener is not called on this path.
                activity.startActivityForResult(intent, 1);
                break;
            }
        }

    }
    public void setLocationListener(OnLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Implemented by the caller to react when the user declines to open location settings.
     */
    public interface OnLocationListener {
        void getLocation();
    }
}
