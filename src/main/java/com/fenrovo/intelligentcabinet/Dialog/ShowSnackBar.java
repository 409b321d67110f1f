/*
 * Shows short text messages through one Snackbar kept per instance. The first call builds it on
 * the given view and styles it as black, size-20 text centred on a transparent background. Later
 * calls only replace the text and show the same Snackbar again.
 */
package com.fenrovo.intelligentcabinet.Dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.fenrovo.intelligentcabinet.R;

/**
 * 页面提示框
 */
public class ShowSnackBar {



    //Snackbar
    private Snackbar snackbar;
    private TextView textView;
    public void showSnackBar(View view,String msg) {
        // Only the first call's view is used to build the Snackbar; views passed in later calls
        // are ignored.
        if (snackbar==null){
            System.out.println("为空");
            snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(Color.TRANSPARENT);
            // snackbar_text is the Material library's id for the Snackbar message view.
            textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(20);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            //FrameLayout.LayoutParams 布局类型
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.CENTER; // 居中显示
            // The Snackbar's own layout params are replaced with centred FrameLayout params plus a
            // 300 px bottom margin.
            params.bottomMargin = 300;  // 在底部margin

            snackbarView.setLayoutParams(params);

        }
        // The text is set on every call, so each new message replaces the previous one in the
        // reused Snackbar.
        textView.setText(msg);
        snackbar.show();
    }
}
