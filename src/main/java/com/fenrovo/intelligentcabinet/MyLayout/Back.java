/*
 * Custom title bar that inflates titlelayout into itself. When the titleline1 view is tapped, it
 * finishes the hosting activity.
 */
package com.fenrovo.intelligentcabinet.MyLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenrovo.intelligentcabinet.R;

public class Back extends ConstraintLayout implements View.OnClickListener {
    /**
     * Hosting activity. The constructor casts the inflating context to this type, so the view must
     * be inflated inside an AppCompatActivity or construction throws ClassCastException.
     */
    private AppCompatActivity context;
    public Back(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (AppCompatActivity) context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.titlelayout, this, true);
        inflate.findViewById(R.id.titleline1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titleline1) {
           context.finish();
        }
    }
}
