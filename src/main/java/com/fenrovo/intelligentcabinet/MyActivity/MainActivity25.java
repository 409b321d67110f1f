/*
 * Shows and adjusts a distance in millimetres. onCreate stores a query string under "data" in the
 * "mydata" preferences and sends a "data" broadcast, and the two buttons send increase and
 * decrease commands the same way. Replies arrive as "xianwei" broadcasts whose byte array extra
 * "value" Main25Receiver queues on Main25Handler, which prints the second-to-last byte.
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

public class MainActivity25 extends AppCompatActivity implements View.OnClickListener {
    private Main25Receiver receiver;
    private Main25Handler handler;
    private boolean first;
    private SharedPreferences sharedPreferences;
    private TextView main25text2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main25);
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        findViewById(R.id.main25image1).setOnClickListener(this);
        findViewById(R.id.main25image2).setOnClickListener(this);
        main25text2 = findViewById(R.id.main25text2);
        handler = new Main25Handler(this);
        receiver = new Main25Receiver();
        IntentFilter intentFilter = new IntentFilter("xianwei");
        // Registered before the query is broadcast so its reply can be caught, and kept until
        // onDestroy.
        registerReceiver(receiver, intentFilter);
        first = true;

        sharedPreferences.edit().putString("data", "查询限位").apply();
        sendBroadcast(new Intent("data"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main25image1:
                sharedPreferences.edit().putString("data", "距离加").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main25image2:
                sharedPreferences.edit().putString("data", "距离减").apply();
                sendBroadcast(new Intent("data"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Drops any reply still queued so the handler does not write to the view of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static nested class holding the activity obtained through the weak reference at
     * construction; since it is built in onCreate, it processes messages on the main thread's
     * looper.
     */
    public static class Main25Handler extends Handler {
        MainActivity25 activity;
        WeakReference<Context> weakReference;

        public Main25Handler(Context context) {
            weakReference = new WeakReference<>(context);
            activity = (MainActivity25) weakReference.get();

        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                byte[] bytes = (byte[]) msg.obj;
                if (bytes == null || bytes.length < 2) {
                    return;
                }
                // The value is one signed byte, so the text spans -128 to 127; a reply ending with
                // 0x0C and one more byte shows 12.
                byte num = bytes[bytes.length - 2];
                activity.main25text2.setText("当前距离: " + num + " 毫米");
            }
        }
    }

    public class Main25Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("xianwei")) {
                byte[] bytes = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = bytes;
                // sendMessage queues the bytes, so decoding and the view update happen on the
                // handler's thread after onReceive returns.
                handler.sendMessage(message);
            }
        }
    }
}
