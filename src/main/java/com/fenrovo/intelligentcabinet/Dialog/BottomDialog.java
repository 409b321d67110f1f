/*
 * Shows a non-cancelable message dialog near the bottom of the screen, with one clickable view
 * that closes it and opens the system app-details settings page for this app's package. Each call
 * builds a new Dialog and keeps no state between calls.
 */
package com.fenrovo.intelligentcabinet.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenrovo.intelligentcabinet.R;

/**
 * <p>底部弹出的框框样式
 *
 *
 */
public class BottomDialog {
    public static void showBottomDialog(String text, final Context context){
        // A new Dialog is built on every call and no reference is returned, so the only way to
        // close it is the click handler below, because cancel-on-outside-touch is turned off.
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View view = View.inflate(context, R.layout.dialog6, null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        //设置Dialog到屏幕底部，距离屏幕底部0.02
        window.getAttributes().verticalMargin = 0.02f;
        //获取屏幕宽度
        int screenWidth = window.getWindowManager().getDefaultDisplay()
                .getWidth();
        window.setGravity(Gravity.BOTTOM);// 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.main_menu_animStyle); // 添加动画
        // Multiplying before dividing keeps integer precision: a 1080 px wide screen gives 1080 *
        // 19 / 20 = 1026 px.
        window.setLayout(screenWidth * 19 / 20, WindowManager.LayoutParams.WRAP_CONTENT); // 宽度为屏幕的0.95倍，高度自适应
        //设置Dialog背景为透明
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);//设置点击其余部分不关闭
        dialog.show();
        ((TextView) dialog.findViewById(R.id.tv_take_photo)).setText(text);
        dialog.findViewById(R.id.dialog_text1)//点击后跳转到应用详情设置页
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Builds a "package:<this app's package>" URI, which selects this
                                // app's own page in the settings screen.
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                context.startActivity(intent);
                            }
                        });
    }
}
