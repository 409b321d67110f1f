/*
 * Shows a statement text in which two fixed character ranges act as blue links: tapping the first
 * opens Main15Activity and the second opens Main16Activity. Tapping the row main17line1 closes the
 * screen.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class Main17Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main17);

        TextView textView = findViewById(R.id.main17text1);
        String string = getString(R.string.shengming);
        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, so the
        // links would be drawn but would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Offsets are character positions in the shengming string, with the end excluded: 111 to
        // 116 and 118 to 123. If that text is edited, these must move with it, and a string
        // shorter than 124 characters makes setSpan throw.
        builder.setSpan(new TextClick(),111,117, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new TextClick2(),118,124, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);

        findViewById(R.id.main17line1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private class TextClick extends ClickableSpan {

        @Override
        public void onClick(@NonNull View view) {
            startActivity(new Intent(Main17Activity.this,Main15Activity.class));
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Only the colour is set and super is not called, so ClickableSpan's default underline
            // and link colour are not applied.
            ds.setColor(Color.parseColor("#2196F3"));
        }
    }

    private class TextClick2 extends ClickableSpan{

        @Override
        public void onClick(@NonNull View widget) {
            startActivity(new Intent(Main17Activity.this,Main16Activity.class));
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(Color.parseColor("#2196F3"));
        }
    }
}
