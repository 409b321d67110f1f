/*
 * Shows and steps a fan speed. Each command is written as a string under key "data" in the
 * "mydata" preferences and then announced by a "data" broadcast, which carries no payload of its
 * own. onCreate sends the query, and the two buttons send the step-down and step-up commands.
 * Replies come back as "wind" broadcasts whose byte array extra "value" Main22Receiver queues on
 * Main22Handler, which decodes it into a percentage.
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

import com.fenrovo.intelligentcabinet.MainActivity;
import com.fenrovo.intelligentcabinet.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class Main22Activity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private Main22Handler handler;
    private Main22Receiver receiver;
    private TextView main22text2;
    /**
     * True until the handler sees the first reply; until then a click also clears the static wind
     * flag.
     */
    private boolean first;
    private boolean first2;
    public static boolean wind;
    private static int windSize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main22);
        // The string must be stored before the broadcast is sent, since listeners read the command
        // from the preferences rather than from the intent.
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        findViewById(R.id.main22image1).setOnClickListener(this);
        findViewById(R.id.main22image2).setOnClickListener(this);
        main22text2=findViewById(R.id.main22text2);
        handler=new Main22Handler(this);
        receiver=new Main22Receiver();
        IntentFilter intentFilter=new IntentFilter("wind");
        registerReceiver(receiver,intentFilter);
        first=true;

        sharedPreferences.edit().putString("data", "查询风扇转速").apply();
        sendBroadcast(new Intent("data"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.main22image1:
                if(first) {
                    wind=false;
                }
                sharedPreferences.edit().putString("data", "平台风扇转速-").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main22image2:
                if(first) {
                    wind=false;
                }
                sharedPreferences.edit().putString("data", "平台风扇转速+").apply();
                sendBroadcast(new Intent("data"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wind=false;
        unregisterReceiver(receiver);
        // Removing queued messages stops a pending reply from updating views after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep it alive; because it is
     * built in onCreate, it runs messages on the main thread's looper.
     */
    public static class Main22Handler extends Handler {
        WeakReference<Context> weakReference;
        public Main22Handler(Context context) {
            weakReference=new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Main22Activity activity = (Main22Activity) weakReference.get();
            if (msg.what==1){
                activity.first=false;
                byte[] bytes= (byte[]) msg.obj;
                // The reply layout depends on MainActivity.deviceType. With 6, the value is a single byte
                // just before the last byte; otherwise it is two bytes ending one byte before the
                // last.
                if (MainActivity.deviceType==6){
                    if (bytes == null || bytes.length < 2) {
                        return;
                    }
                    byte num = bytes[bytes.length - 2];
                    activity.main22text2.setText("当前转速:  " + num + "%");
                }else
                {
                    if (bytes == null || bytes.length < 3) {
                        return;
                    }
                    byte[] sizeBytes=new byte[2];
                    System.arraycopy(bytes,bytes.length-3,sizeBytes,0,sizeBytes.length);
                     // Example: bytes ending 0x02, 0x58 and one trailing byte copy 0x02, 0x58,
                     // which bytesToHex turns into "0258", parsed as 600.
                     windSize=Integer.parseInt(activity.bytesToHex(sizeBytes),16);
                    float v=windSize/10.0f;
                    // Pattern "0" drops decimals with half-even rounding, so 600 shows "60", 605
                    // (60.5) also shows "60", and 615 shows "62".
                    DecimalFormat df=new DecimalFormat("0");
                    String s = df.format(v);
                    activity.main22text2.setText("当前转速:  " + s + "%");
                }
            }
        }
    }

    /**
     * Inner class so it can reach the activity's handler; a missing extra is passed on as null and
     * rejected by the handler's length check.
     */
    public class Main22Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("wind")){
                byte[] bytes = intent.getByteArrayExtra("value");
                Message message=new Message();
                message.what=1;
                message.obj=bytes;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Masks each byte with 0xff so negative bytes map to 80..ff, and zero-pads to two lowercase
     * hex digits, so {0x02, 0x58} gives "0258".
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
