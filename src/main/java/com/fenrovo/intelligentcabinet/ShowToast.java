/*
 * Keeps one Toast for the whole app, built on first use from the application context with a larger
 * black text view, and reuses it for every message. Each later call only swaps the text and calls
 * show() again, so a new message takes the place of the one on screen instead of queuing another
 * Toast. The method is synchronized, so two callers cannot build it twice.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 全局复用的自定义Toast
 */

public class ShowToast {

    static Toast mToast;
    static TextView tv;

    public static synchronized  void showToast(Context context,String text){
        // The application context lets the static Toast outlive any activity that calls this
        // method.
        Context applicationContext = context.getApplicationContext();
            if (mToast==null){
                System.out.println("mToast为空");
                // mToast and tv are set in this one block, so either both are null or both are
                // set.
                mToast=Toast.makeText(applicationContext,null,Toast.LENGTH_SHORT);
              mToast.setGravity(Gravity.CENTER,0,0);
            LinearLayout linearLayout=(LinearLayout)mToast.getView();
                WindowManager manager=(WindowManager)applicationContext.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics=new DisplayMetrics();
                Display display=manager.getDefaultDisplay();
                display.getMetrics(displayMetrics);
                tv=new TextView(applicationContext);
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
                // 20 sp, the default unit of setTextSize(float).
                tv.setTextSize(20);
                tv.setTextColor(Color.BLACK);
                linearLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // A bottom margin of 400 px raises the text above the screen centre, where the
                // toast's gravity places it.
                layoutParams.setMargins(0,   //左边距
                        0,  //上边距
                        0,  //右边距
                        400);
                tv.setLayoutParams(layoutParams);
                mToast.setView(linearLayout);
                linearLayout.addView(tv);
      }
        tv.setText(text);
        mToast.show();
   }
}
