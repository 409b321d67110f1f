/*
 * Shows the connected device's address, type and versions, and asks the device for whatever is not
 * yet known. Each request writes a command text under the "data" key of the "mydata" preferences
 * and then broadcasts the "data" action. Answers come back as broadcasts, which Main4Receiver
 * turns into Handler messages 1, 2 or 3 for Main4Handler to decode on the main thread. A known
 * MainActivity.deviceType skips the type query; otherwise a type answer (message 2) triggers the
 * firmware query, and a hardware answer of V2.4 triggers the limit query (message 3). The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.fenrovo.intelligentcabinet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrovo.intelligentcabinet.MyActivity.MainActivity25;

import java.lang.ref.WeakReference;

//设备信息界面
public class Main4Activity extends AppCompatActivity implements View.OnClickListener {
     /**
      * Receives the limit value from message 3, written as text followed by " mm".
      */
     private TextView main2text14;

    LinearLayout linearLayout;
    TextView main4text1,main4text2,main4text3,main4text4,main4text5; //显示设备信息
    LinearLayout main4line8;
    private LinearLayout main4lin9;//查询限位，后面的箭头
    SharedPreferences sharedPreferences;
    Main4Handler handler;
    /**
     * number counts quick taps on main4lin9; time holds the moment of the last tap in epoch
     * milliseconds, and starts at 0.
     */
    private long number;
    private long time;
    Main4Receiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
        linearLayout=findViewById(R.id.line1);
        main4line8=findViewById(R.id.main4line8);
        main4line8.setOnClickListener(this);
        linearLayout.setOnClickListener(this);
        main4text1=findViewById(R.id.main4text1);
        main4text2=findViewById(R.id.main4text2);
        main4text3=findViewById(R.id.main4text3);
        main4text4=findViewById(R.id.main4text4);
        main4text5=findViewById(R.id.main4text5);
        main4lin9=findViewById(R.id.main4lin9);
        main2text14=findViewById(R.id.main2text14);
        main4lin9.setOnClickListener(this);
        // The handler writes to the same file and key; apply() updates the in-memory value at
        // once, so each command text is in place before the broadcast that follows it.
        sharedPreferences=getSharedPreferences("mydata",MODE_PRIVATE);
        // Registered before any query goes out, so no early answer is missed; broadcasts to it
        // arrive on the main thread, so none is handled before onCreate returns and handler below
        // has been assigned.
        receiver=new Main4Receiver(this);
        IntentFilter intentFilter=new IntentFilter("fragment12");
        intentFilter.addAction("shebeileixing2");
        intentFilter.addAction("xianwei");
        registerReceiver(receiver,intentFilter);
        handler=new Main4Handler(this);
        // Drops every colon from the address, e.g. "a:b:c" is shown as "abc".
        if(MainActivity.address!=null){
            String[] strings=MainActivity.address.split(":");
            String  s="";
            for (int i = 0; i <strings.length; i++) {
                 s=s+strings[i];
            }
            main4text1.setText("设备地址:"+s);
        }
        // A known deviceType lets the type label be shown at once and the matching firmware query be sent;
        // only 1 asks for the cabinet version, 2 to 7 ask for the platform version.
        if(MainActivity.deviceType==1){
                main4text2.setText("设备类型:机柜");
                sharedPreferences.edit().putString("data","查询机柜固件版本号").apply();
                sendBroadcast(new Intent("data"));
        }else if (MainActivity.deviceType==2){
            sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
            sendBroadcast(new Intent("data"));
            main4text2.setText("设备类型:X10");
        }else if (MainActivity.deviceType==3){
            sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
            sendBroadcast(new Intent("data"));
            main4text2.setText("设备类型:S3");
        }else if (MainActivity.deviceType==4){
            sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
            sendBroadcast(new Intent("data"));
            main4text2.setText("设备类型:X30");
        }else if(MainActivity.deviceType==5){
            sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
            sendBroadcast(new Intent("data"));
            main4text2.setText("设备类型:T10");
        }else if(MainActivity.deviceType==6){
            sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
            sendBroadcast(new Intent("data"));
            main4text2.setText("设备类型:S6");
        }else if (MainActivity.deviceType==7){
            sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
            sendBroadcast(new Intent("data"));
            main4text2.setText("设备类型:A10");
        }
        else {
            sharedPreferences.edit().putString("data","查询设备类型2").apply();
            sendBroadcast(new Intent("data"));
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.line1:
                finish();
                break;
            case R.id.main4line8:
                   startActivity(new Intent(Main4Activity.this,Main14Activity.class));
                break;
            // Hidden entry: the first tap always resets, because time starts at 0; after that,
            // three taps each within 2 s of the previous one take number from 0 to 1 to 2 and open
            // MainActivity25, and any gap over 2 s starts the count over.
            case R.id.main4lin9:
                if (System.currentTimeMillis()-time>2000){
                    time=System.currentTimeMillis();
                    number=0;
                }else{
                    number++;
                    time=System.currentTimeMillis();
                }
                if(number==2){
                    startActivity(new Intent(Main4Activity.this, MainActivity25.class));
                    number=0;
                }


        }
    }
    /**
     * Built in onCreate without a Looper argument, so it runs on the main thread's Looper and may
     * touch views directly; it holds the activity only through a weak reference.
     */
    public static class Main4Handler extends Handler{
        WeakReference<Context> weakReference;
        public Main4Handler(Context context){
            this.weakReference = new WeakReference<>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Main4Activity main4Activity=(Main4Activity)weakReference.get();
            if(msg.what==1){
                byte[] bytes = (byte[]) msg.obj;
                if (bytes == null || bytes.length < 5) {
                    return;
                }
                // Turning the byte into hex text and parsing it back in base 16 gives the same 0
                // to 255 value as bytes[4] & 0xff; this field selects the answer kind: 0x11
                // firmware, 0x13 boot, 0x14 hardware.
                int field = Integer.valueOf(Integer.toHexString(bytes[4] & 0xff), 16);
                if (field == 0x11) {
                    byte[] bytes1 = new byte[2];
                    // The two version bytes sit just before the last byte, e.g. in a 10-byte
                    // answer, indices 7 and 8 are major and minor; the length check above keeps
                    // length-3 in range.
                    System.arraycopy(bytes, bytes.length - 3, bytes1, 0, bytes1.length);
                    int major = Integer.valueOf(Integer.toHexString(bytes1[0] & 0xff), 16);
                    int minor = Integer.valueOf(Integer.toHexString(bytes1[1] & 0xff), 16);
                    main4Activity.main4text3.setVisibility(View.VISIBLE);
                    main4Activity.main4text3.setText("固件版本:V" + major + "." + minor);

                }
                if (field == 0x13) {
                    byte[] bytes1 = new byte[2];
                    System.arraycopy(bytes, bytes.length - 3, bytes1, 0, bytes1.length);
                    int major = Integer.valueOf(Integer.toHexString(bytes1[0] & 0xff), 16);
                    int minor = Integer.valueOf(Integer.toHexString(bytes1[1] & 0xff), 16);
                    main4Activity.main4text4.setVisibility(View.VISIBLE);
                    main4Activity.main4text4.setText("Boot版本:V" + major + "." + minor);

                }
                if(field==0x14){
                    byte[] bytes1 =new byte[2];
                    System.arraycopy(bytes,bytes.length-3,bytes1,0,bytes1.length);
                    int major=Integer.valueOf(Integer.toHexString(bytes1[0]&0xff),16);
                    int minor=Integer.valueOf(Integer.toHexString(bytes1[1]&0xff),16);
                    // E.g. major 2 and minor 4 give 2 + 4/10 = 2.4f, while the label shows "V2.4".
                    float  version= major+((float)minor/10);
                    main4Activity.main4text5.setVisibility(View.VISIBLE);
                    main4Activity.main4text5.setText("硬件版本:V" + major + "." + minor);
                    System.out.println("输出v的值"+version);
                    // Exact float compares hold because version is built the same way as these
                    // literals; V2.1 to V2.4 enable the main4line8 entry.
                    if(version==2.1f||version==2.2f||version==2.3f||version==2.4f){
                        main4Activity.main4line8.setVisibility(View.VISIBLE);
                    }
                    // Only V2.4 also shows main4lin9 and asks for the limit value, whose answer
                    // arrives as message 3.
                    if(version==2.4f){
                        main4Activity.main4lin9.setVisibility(View.VISIBLE);
                        main4Activity.sharedPreferences.edit().putString("data","查询限位").apply();
                        main4Activity.sendBroadcast(new Intent("data"));
                    }
                    MainActivity.gujianbanben=false;
                }
            }else if(msg.what==2){
                // Type answer: the same type-to-label and query mapping that onCreate uses for a
                // known deviceType.
                byte[] val = (byte[]) msg.obj;
                if (val == null || val.length < 7) {
                    return;
                }
                // Byte 6 is read as an unsigned value from 0 to 255, as bytes[4] above; 1 to 7
                // pick the types.
                int type = val[6] & 0xff;
                if (type == 0x01) {
                    //查询机柜的固件版本号
                    main4Activity.main4text2.setText("设备类型:机柜");
                    main4Activity.sharedPreferences.edit().putString("data","查询机柜固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                }else if(type==0x02){
                    //查询平台设备的固件版本号
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    main4Activity.main4text2.setText("设备类型:X10");
                }else if(type==0x03){
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    main4Activity.main4text2.setText("设备类型:S3");
                }else if(type==0x04){
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    main4Activity.main4text2.setText("设备类型:X30");
                }else if(type==0x05){
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    main4Activity.main4text2.setText("设备类型:T10");
                }else if(type==0x06){
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    main4Activity.main4text2.setText("设备类型:S6");
                }else if(type==0x07){
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    main4Activity.main4text2.setText("设备类型:A10");
                }else{
                    // For an unrecognized type both queries are sent; the sleep blocks the
                    // handler's thread for 100 ms between them, and the second write replaces the
                    // first command in the shared "data" key.
                    main4Activity.sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                    SystemClock.sleep(100);
                    main4Activity.sharedPreferences.edit().putString("data","查询机柜固件版本号").apply();
                    main4Activity.sendBroadcast(new Intent("data"));
                }
            }else if(msg.what==3){
                byte[] xianweis= (byte[]) msg.obj;
                if (xianweis == null || xianweis.length < 2) {
                    return;
                }
                // The limit is the second-to-last byte, printed as a Java byte, so it reads as a
                // value from -128 to 127.
                byte  xianwei=xianweis[xianweis.length-2];
                    main4Activity.main2text14.setText("关限位回退: "+xianwei+ " mm");
            }

        }
    }
    @Override
    protected void onDestroy() {
        // Unregistering the receiver and dropping queued messages stops answers from reaching the
        // handler once the activity is gone.
        super.onDestroy();
        FixMemLeak.fixLeak(this);
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Maps each answer action to a handler message code ("fragment12" to 1, "shebeileixing2" to 2,
     * "xianwei" to 3) and passes the "value" byte extra unchanged; decoding is left to the
     * handler, so view updates run through its queue.
     */
    public static class Main4Receiver extends BroadcastReceiver {
        WeakReference<Context> weakReference;
        public Main4Receiver(Context context){
            weakReference=new WeakReference<>(context);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Main4Activity main4Activity=(Main4Activity)weakReference.get();
            if (intent.getAction().equals("fragment12")){
                byte[] b=intent.getByteArrayExtra("value");
                Message message=new Message();
                message.what=1;
                message.obj=b;
                main4Activity.handler.sendMessage(message);
            }else if(intent.getAction().equals("shebeileixing2")){
                byte[] b=intent.getByteArrayExtra("value");
                Message message=new Message();
                message.what = 2;
                message.obj = b;
                main4Activity.handler.sendMessage(message);
            }else if(intent.getAction().equals("xianwei")){
                byte[] b=intent.getByteArrayExtra("value");
                Message message=new Message();
                message.what = 3;
                message.obj = b;
                main4Activity.handler.sendMessage(message);
            }
        }
    }
}
