/*
 * A compound view that inflates mylayout1 into itself, underlines its two texts and opens
 * Main15Activity or Main16Activity when they are tapped.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class MyLayout1 extends ConstraintLayout implements View.OnClickListener {
      /**
       * The context the view was created with, kept so that clicks can start activities.
       */
      private Context context;
     public MyLayout1(Context context, AttributeSet attrs) {
     super(context, attrs);
        this.context=context;
        // Passing this as root attaches the inflated views as its children, so inflate returns
        // this view and the finds below search those children.
        View inflate = LayoutInflater.from(context).inflate(R.layout.mylayout1, this);
        TextView textView1=inflate.findViewById(R.id.layout1text1);
        TextView textView2=inflate.findViewById(R.id.layout1text2);
        textView1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView1.setOnClickListener(this);
        textView2.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout1text1:
                context.startActivity(new Intent(context,Main15Activity.class));
                break;
            case R.id.layout1text2:
                context.startActivity(new Intent(context,Main16Activity.class));
                 break;
        }
    }
}
