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

import com.fenrovo.intelligentcabinet.MainActivity;
import com.fenrovo.intelligentcabinet.R;
import com.fenrovo.intelligentcabinet.ShowToast;

import java.lang.ref.WeakReference;

/**
 * 更改设备类型: opened by InputDialog after the date password. Each row sends one of the command
 * words "设为x10", "设为s3", "设为x30", "设为T10" through the "mydata" preferences and the "data"
 * broadcast; the device's answer comes back on the "genggaishebeileixing" broadcast and is shown
 * in main18text2.
 */
public class Main18Activity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private Main18Handler handler;
    private Main18Receiver receiver;
    private TextView main18text1;
    private TextView main18text2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main18);
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        findViewById(R.id.main18line1).setOnClickListener(this);
        findViewById(R.id.main18line2).setOnClickListener(this);
        findViewById(R.id.main18line3).setOnClickListener(this);
        findViewById(R.id.main18line4).setOnClickListener(this);
        main18text1 = findViewById(R.id.main18text1);
        main18text2 = findViewById(R.id.main18text2);
        String name = typeName(MainActivity.deviceType);
        main18text1.setText("当前设备类型:" + (name != null ? name : "未知"));
        handler = new Main18Handler(this);
        receiver = new Main18Receiver();
        IntentFilter intentFilter = new IntentFilter("genggaishebeileixing");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main18line1:
                send("设为x10");
                break;
            case R.id.main18line2:
                send("设为s3");
                break;
            case R.id.main18line3:
                send("设为x30");
                break;
            case R.id.main18line4:
                send("设为T10");
                break;
            default:
                break;
        }
    }

    /**
     * The command word is stored before the broadcast, so MainActivity's "data" receiver reads
     * this word and not an older one.
     */
    private void send(String command) {
        main18text2.setText("正在更改...");
        sharedPreferences.edit().putString("data", command).apply();
        sendBroadcast(new Intent("data"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
    }

    /** Type codes as MainActivity and Main4Activity read them: 1 机柜, 2 X10 ... 7 A10. */
    static String typeName(int type) {
        switch (type) {
            case 1:
                return "机柜";
            case 2:
                return "X10";
            case 3:
                return "S3";
            case 4:
                return "X30";
            case 5:
                return "T10";
            case 6:
                return "S6";
            case 7:
                return "A10";
            default:
                return null;
        }
    }

    public static class Main18Handler extends Handler {
        WeakReference<Context> weakReference;

        public Main18Handler(Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Main18Activity activity = (Main18Activity) weakReference.get();
            if (activity == null || msg.what != 1) {
                return;
            }
            byte[] bytes = (byte[]) msg.obj;
            if (bytes == null || bytes.length == 0) {
                return;
            }
            // Like the type reply: byte 6 holds the type code 1 to 7.
            String name = bytes.length >= 7 ? typeName(bytes[6] & 0xff) : null;
            if (name != null) {
                activity.main18text2.setText("设备类型已更改为:" + name);
                activity.main18text1.setText("当前设备类型:" + name);
                ShowToast.showToast(activity, "更改成功");
            } else {
                activity.main18text2.setText("设备回复:" + MainActivity.toHexString(bytes).toUpperCase());
            }
        }
    }

    /**
     * Inner class, so it posts to this activity's handler; the reply is handled on the main
     * thread.
     */
    public class Main18Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("genggaishebeileixing".equals(intent.getAction())) {
                byte[] bytes = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = bytes;
                handler.sendMessage(message);
            }
        }
    }
}
