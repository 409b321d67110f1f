/*
 * A progress dialog that animates trailing dots after a fixed message. It can be cancelled with
 * back but not by touching outside, and the dot animation runs from onCreate until the dialog
 * leaves its window.
 */
package com.fenrovo.intelligentcabinet;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class ProgressDialog2 extends ProgressDialog {
    String message;
    TextView textView;
    private String[] dotText=new String[]{".","..","..."};
    ValueAnimator valueAnimator;
    public ProgressDialog2(Context context,String message) {
        super(context,R.style.ProgressDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.message=message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog5);
        textView=findViewById(R.id.text1);
       // The null check keeps a single animator even if onCreate runs again.
       if(valueAnimator==null){
              // ofInt(0,3) yields 0 to 3 in each 1.5 s cycle, and i % 3 maps 3 back to 0, so the
              // text cycles through ".", "..", "..." and shows "." again briefly at the end of
              // each cycle.
              valueAnimator=ValueAnimator.ofInt(0,3).setDuration(1500);
              valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
              valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     int i=(int)animation.getAnimatedValue();
                     textView.setText(message+dotText[i%(dotText.length)]);
                  }
              });

       }
        valueAnimator.start();

    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endlessly repeating animation so its listener no longer updates textView.
        valueAnimator.cancel();
    }
}
