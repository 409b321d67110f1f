/*
 * A consent dialog. The agree text runs the caller's listener and closes the dialog, while the
 * other text only shows a centred toast and leaves the dialog open. Two character ranges of the
 * R.string.protect text are made clickable and open Main15Activity and Main16Activity. The window
 * is centred at 90% of the screen width.
 */
package com.fenrovo.intelligentcabinet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ProtectDialog extends Dialog implements View.OnClickListener {
      private Context context;
    /**
     * setListener must be called before the agree text can be tapped, since onClick calls the
     * listener without a null check.
     */
    private OnListener Listener;
    public ProtectDialog(Context context) {
        super(context,R.style.UpdateDialog2);
        this.context=context;
        View view= LayoutInflater.from(context).inflate(R.layout.protectdialog,null);
        setContentView(view);
        view.findViewById(R.id.protectText3).setOnClickListener(this);
        view.findViewById(R.id.protectText4).setOnClickListener(this);
      TextView textView= view.findViewById(R.id.protectText2);
      SpannableStringBuilder spannableString=new SpannableStringBuilder(context.getString(R.string.protect));
      // LinkMovementMethod routes taps inside the text to its ClickableSpans; without it the spans
      // would not respond.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      // The offsets count chars of the protect string, end exclusive: 28 to 34 and 36 to 42 mark
      // six chars each. They must lie within the string or setSpan throws
      // IndexOutOfBoundsException, so editing the string means updating them.
      spannableString.setSpan(new TextClick(),28,34,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannableString.setSpan(new TextClick2(),36,42,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      textView.setText(spannableString);
        Window window=getWindow();
        WindowManager.LayoutParams layoutParams=window.getAttributes();
        // 90% of the screen width, e.g. 1080 px gives 972 px; the height follows the content.
        layoutParams.width=(int)(context.getResources().getDisplayMetrics().widthPixels*0.9f);
        layoutParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity= Gravity.CENTER;
        window.setAttributes(layoutParams);
    }
   public interface OnListener{
        void onProgress();
   }
    public void setListener(OnListener listener) {
        Listener = listener;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.protectText3:
                Listener.onProgress();
                dismiss();
                break;
            case R.id.protectText4:
                Toast toast=Toast.makeText(context,"同意后可继续使用",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                break;
        }

    }
    /**
     * updateDrawState only sets the colour and does not call super, so the link text is blue but
     * not underlined.
     */
    private class TextClick extends ClickableSpan{
        @Override
        public void onClick(View widget) {
            context.startActivity(new Intent(context,Main15Activity.class));
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#2196F3"));
        }
    }
    private class TextClick2 extends ClickableSpan{
        @Override
        public void onClick(View widget) {
            context.startActivity(new Intent(context,Main16Activity.class));
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#2196F3"));
        }
    }
}
