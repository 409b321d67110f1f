/*
 * Update prompt in the UpdateDialog2 style, built and sized in its constructor. Its text comes
 * from the version Main7Activity has stored, read once at construction.
 */
package com.fenrovo.intelligentcabinet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 更新提示弹框: shown by Main7Activity when the server's app version is newer. Cancel closes it;
 * update opens the settings screen Main2Activity, whose version row (line7) starts the update.
 */
public class Dialog2 extends Dialog implements View.OnClickListener {
    /**
     * Kept so the update button can start Main2Activity.
     */
    private Context context;

    public Dialog2(Context context) {
        super(context, R.style.UpdateDialog2);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        setContentView(view);
        view.findViewById(R.id.dialogupdatecancel).setOnClickListener(this);
        view.findViewById(R.id.dialogupdateok).setOnClickListener(this);
        // At 0 or below no server version is known, and the layout's own text stays.
        if (Main7Activity.serverVersion > 0) {
            TextView textView = view.findViewById(R.id.dialogupdatetext);
            textView.setText("有新版本V" + Main7Activity.serverVersion + ",是否更新?");
        }
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 宽度为屏幕的0.9
        layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialogupdatecancel:
                dismiss();
                break;
            case R.id.dialogupdateok:
                // The prompt is closed before the settings screen is started.
                dismiss();
                context.startActivity(new Intent(context, Main2Activity.class));
                break;
        }
    }
}
