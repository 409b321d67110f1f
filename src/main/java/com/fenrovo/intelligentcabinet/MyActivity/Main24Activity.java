/*
 * Reads and adjusts two values from a device. Each command is stored under "data" in the "mydata"
 * preferences and announced with a "data" broadcast, and replies arrive as "fragment10" broadcasts
 * with a byte array extra "value". onCreate sends the first query, and the handler sends the
 * second query only after the first reply, so the two requests are chained rather than sent
 * together. The four buttons send step commands and set upDown beforehand so the reply lands in
 * the matching text view.
 */
package com.fenrovo.intelligentcabinet.MyActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenrovo.intelligentcabinet.R;

import java.lang.ref.WeakReference;

/**
 * Shows two values from "fragment10" replies. The upDown flag chooses which text view the next
 * reply fills.
 */
public class Main24Activity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor edit;
    private MyReceiver receiver;
    private MyHandler handler;
    /**
     * Set in onCreate and cleared by the handler on the first reply, so the follow-up query is
     * sent only once.
     */
    private boolean first;
    private boolean upDown;
    private TextView main24text2;
    private TextView main24text1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main24);
        findViewById(R.id.main24image1).setOnClickListener(this);
        findViewById(R.id.main24image2).setOnClickListener(this);
        findViewById(R.id.main24image3).setOnClickListener(this);
        findViewById(R.id.main24image4).setOnClickListener(this);
        main24text2 = findViewById(R.id.main24text2);
        main24text1 = findViewById(R.id.main24text1);
        receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter("fragment10");
        registerReceiver(receiver, intentFilter);
        handler = new MyHandler(this);
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        edit = sharedPreferences.edit();
        // With first and upDown both true, the first reply fills main24text2 and then triggers the
        // second query.
        first = true;
        upDown = true;
        edit.putString("data", "查询力度").apply();
        sendBroadcast(new Intent("data"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main24image1:
                // The buttons that set upDown to true route the next reply to main24text2. The
                // others route it to main24text1.
                upDown = true;
                edit.putString("data", "力-").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main24image2:
                upDown = true;
                edit.putString("data", "力+").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main24image3:
                upDown = false;
                edit.putString("data", "前后力减").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main24image4:
                upDown = false;
                edit.putString("data", "前后力加").apply();
                sendBroadcast(new Intent("data"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops replies from reaching the views of a destroyed activity.
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
    }

    public static class MyHandler extends Handler {
        private WeakReference weakReference;
        /**
         * Resolved once in the constructor, which runs in onCreate, and then used for every
         * message.
         */
        Main24Activity activity;

        public MyHandler(Context context) {
            weakReference = new WeakReference(context);
            activity = (Main24Activity) weakReference.get();

        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                byte[] bytes = (byte[]) msg.obj;
                // A reply shorter than two bytes, or with no "value" extra, is ignored and leaves
                // both views unchanged.
                if (bytes == null || bytes.length < 2) {
                    return;
                }
                byte num = bytes[bytes.length - 2];
                byte num2 = bytes[bytes.length - 1];
                // Both bytes are signed and summed as int: 0x03 and 0x05 give 8, 0x7F and 0x01
                // give 128, and 0xFF (-1) with 0x02 gives 1.
                int size = num + num2;
                if (activity.upDown) {
                    activity.main24text2.setText("上下力矩:  " + size);
                } else {
                    activity.main24text1.setText("前后力矩:  " + size);
                }
                if (activity.first) {
                    activity.first = false;
                    // Clearing upDown before sending the follow-up query makes its reply fill
                    // main24text1.
                    activity.upDown = false;
                    activity.edit.putString("data", "查询前后力矩").apply();
                    activity.sendBroadcast(new Intent("data"));
                }
            }
        }
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("fragment10")) {
                byte[] bytes = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = bytes;
                // handleMessage is called directly instead of sendMessage, so the reply is
                // processed synchronously inside onReceive and nothing is queued on the handler.
                handler.handleMessage(message);
            }
        }
    }

    /**
     * Formats each byte as two lowercase hex digits, masking with 0xff and zero-padding, so {0x0A,
     * 0xFF} gives "0aff".
     */
    public String bytesToHex(byte[] bytes) {
        StringBuffer hexSB = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String s = Integer.toHexString(bytes[i] & 0xff);
            if (s.length() < 2) {
                hexSB.append(0);
            }
            hexSB.append(s);
        }
        return hexSB.toString();
    }
}
