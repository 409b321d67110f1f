/*
 * Shows the MAC address held in MainActivity.address and the device's firmware, Boot and hardware
 * versions, and uploads a bundled firmware image over Bluetooth LE. Requests go out by writing a
 * command string under the "data" key of the "mydata" preferences and then broadcasting a "data"
 * intent. Replies come back as "fragment12", "permissionupdate" and "updateend" broadcasts to
 * Main13Receiver. Main13Handler decodes version replies on the main thread, and the stored
 * versions decide both whether textView4 sends an update request and which image is uploaded. The
 * upload runs on the handler2 background thread, which first asks Main13Handler to show a timed
 * progress dialog.
 */
package com.fenrovo.intelligentcabinet;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

//设备信息界面
public class Main13Activity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "BlankFragment12";
    LinearLayout linearLayout1;
    TextView textView1, textView2, textView3, textView4, fragment12textView5;

    private SharedPreferences sharedPreferences;//存储工具

    private Handler handler2;

    Vibrator vibrator;

    /**
     * Decoded from the device's replies by Main13Handler. They stay 0 until the matching reply
     * arrives, so until then onClick falls through to the already-latest toast and handler2 sends
     * nothing.
     */
    float firmwareVersion, bootVersion, hardwareVersion;

    /**
     * Static, so it is shared by every instance. It is set true in onCreate and cleared, together
     * with c1, c2 and hand, in onDestroy.
     */
    static boolean chack = false;

    static boolean c1 = false, c2 = false;
    static int hand = 0;

    boolean x10update = false;

    boolean x30update = false;

    /**
     * Set when onClick broadcasts an update request and cleared only by an "updateend" broadcast,
     * so further taps on textView4 do nothing while a request is pending.
     */
    boolean update = false;

    boolean x30gujian = false;

    //接收器
    Main13Receiver receiver;
    //线程handel
    Main13Handler main13Handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main13);

        //注册自定义接收器
        receiver = new Main13Receiver(this);
        // Actions handled by Main13Receiver: a version reply, the signal that starts the upload on
        // handler2, and the final update result.
        IntentFilter filter = new IntentFilter();
        filter.addAction("fragment12");//查询版本
        filter.addAction("permissionupdate");
        filter.addAction("updateend");//更新返回消息
        //注册自定义接收广播(动态注册)
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //线程handel
        main13Handler = new Main13Handler(this);

        // Commands are passed by storing the text under the "data" key and then broadcasting a
        // "data" intent. The preference is written first because apply() updates the in-memory
        // value at once, so a reader of the key sees the new command when the broadcast arrives.
        sharedPreferences = getSharedPreferences("mydata", Context.MODE_PRIVATE);
        //发送第一次查询指令
        sharedPreferences.edit().putString("data", "查询平台固件版本号").apply();
        sendBroadcast(new Intent("data"));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);//获取系统震动服务//震动
        linearLayout1 = findViewById(R.id.line1);//返回
        linearLayout1.setOnClickListener(this);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        textView4 = findViewById(R.id.textView4);
        fragment12textView5 = findViewById(R.id.fragment12textView5);
        //设置Mac地址
        if (MainActivity.address != null) {
            // Joins the colon-separated parts with no separator, so the address shows as one
            // unbroken string; nothing is set when MainActivity.address is null.
            String[] macs = MainActivity.address.split(":");
            String mac = "";
            for (int i = 0; i < macs.length; i++) {
                mac += macs[i];
            }
            textView1.setText(mac);
        }
        textView4.setOnClickListener(this);
        chack = true;
        //handel工作线程
        HandlerThread handlerThread1 = new HandlerThread("first7");
        handlerThread1.start();//run
        handler2 = new Handler(handlerThread1.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // In the shown code, what 1 is posted only by Main13Receiver on a
                // "permissionupdate" broadcast.
                if (msg.what == 1) {
                    if (bootVersion == 1.2f) {//Boot版本是1.2才可以更新
                        // Which raw image is chosen depends on MainActivity.deviceType together with the
                        // decoded version triple. Any combination not listed sends nothing.
                        if (MainActivity.deviceType == 2 || MainActivity.deviceType == 3) {
                            if (firmwareVersion == 1.6f) {
                                // Each branch follows the same order: read the whole raw image,
                                // post it as what 2 so Main13Handler opens the progress dialog,
                                // broadcast the updating status command, then write the image. The
                                // write blocks this thread until the last chunk is sent.
                                InputStream inputStream = Main13Activity.this.getResources().openRawResource(R.raw.x10x20s3);
                                byte[] bytes = Main13Activity.this.getraw(inputStream);
                                Message msg1 = new Message();
                                msg1.what = 2;
                                msg1.obj = bytes;
                                main13Handler.sendMessage(msg1);
                                sharedPreferences.edit().putString("data", "正在更新").apply();
                                sendBroadcast(new Intent("data"));
                                splitPacketFor20Byte(bytes, MainActivity.bluetoothGattCharacteristic1, MainActivity.bluetoothGatt);
                            }
                        } else if (MainActivity.deviceType == 4) {
                            if (hardwareVersion == 1.0f && firmwareVersion == 1.7f) { //硬件版本1.0且固件版本1.7
                                InputStream inputStream = Main13Activity.this.getResources().openRawResource(R.raw.x3018);
                                byte[] bytes = Main13Activity.this.getraw(inputStream);
                                Message msg1 = new Message();
                                msg1.what = 2;
                                msg1.obj = bytes;
                                main13Handler.sendMessage(msg1);
                                sharedPreferences.edit().putString("data", "正在更新").apply();
                                sendBroadcast(new Intent("data"));
                                splitPacketFor20Byte(bytes, MainActivity.bluetoothGattCharacteristic1, MainActivity.bluetoothGatt);
                            } else if (hardwareVersion == 2.0f && firmwareVersion == 2.0f) {
                                InputStream inputStream = Main13Activity.this.getResources().openRawResource(R.raw.x3020);
                                byte[] bytes = Main13Activity.this.getraw(inputStream);
                                Message msg1 = new Message();
                                msg1.what = 2;
                                msg1.obj = bytes;
                                main13Handler.sendMessage(msg1);
                                sharedPreferences.edit().putString("data", "正在更新").apply();
                                sendBroadcast(new Intent("data"));
                                splitPacketFor20Byte(bytes, MainActivity.bluetoothGattCharacteristic1, MainActivity.bluetoothGatt);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These statics outlive the activity, so they are reset here for the next time the screen
        // opens.
        chack = false;
        c1 = false;
        c2 = false;
        hand = 0;

        //Main版本更新判断
        MainActivity.gujianbanben = false;

        //取消注册广播
        unregisterReceiver(receiver);
        //删除handel死消息
        handler2.removeCallbacksAndMessages(null);
        // Pending messages are removed first, and then quitting the looper ends the HandlerThread
        // started in onCreate. An upload already running finishes its current message before the
        // loop exits.
        handler2.getLooper().quit();
        // Drops any queued version reply or dialog request so none of them touches the destroyed
        // views.
        main13Handler.removeCallbacksAndMessages(null);
        //取消震动
        vibrator.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line1:
                onBackPressed();
                break;
            case R.id.textView4:
                if (!update) {
                    // These conditions mirror handler2's image selection, so a request is only
                    // broadcast for a version set that handler2 can upload. Any other deviceType
                    // gets neither a request nor a toast.
                    if (bootVersion == 1.2f) {
                        if (MainActivity.deviceType == 2 || MainActivity.deviceType == 3) {
                            if (firmwareVersion == 1.6f) {
                                update = true;
                                sharedPreferences.edit().putString("data", "更新").apply();
                                sendBroadcast(new Intent("data"));
                            } else {
                                ShowToast.showToast(Main13Activity.this, "固件已是最新版本");
                            }
                        } else if (MainActivity.deviceType == 4) {
                            if (hardwareVersion == 1.0f && firmwareVersion == 1.7f) { //硬件版本1.0且固件版本1.7
                                update = true;
                                sharedPreferences.edit().putString("data", "更新").apply();
                                sendBroadcast(new Intent("data"));
                            } else if (hardwareVersion == 2.0f && firmwareVersion == 2.0f) {
                                System.out.println("更新2.0");
                                update = true;
                                sharedPreferences.edit().putString("data", "更新").apply();
                                sendBroadcast(new Intent("data"));
                            } else {
                                System.out.println("输出2.0");
                                ShowToast.showToast(Main13Activity.this, "固件已是最新版本");
                            }
                        }
                    } else {
                        System.out.println("输出1.2");
                        ShowToast.showToast(Main13Activity.this, "固件已是最新版本");
                    }
                }
                break;
        }
    }

    //按15字节分包发送
    protected void splitPacketFor20Byte(byte[] bytes, BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGatt bluetoothGatt) {
        // Writes the image as consecutive 15-byte characteristic values, then a 2-byte length
        // marker. A null array sends nothing, and an empty one sends one empty write followed by a
        // zero length.
        if (bytes != null) {
            int pos = 0;
            do {
                byte sendByte[];
                // The last chunk holds the remainder. For example, a 40-byte image goes out as 15,
                // 15 and 10 bytes at pos 0, 15 and 30, and pos reaching 45 ends the loop.
                int requireSpace = bytes.length - pos;
                if (requireSpace < 15) {
                    sendByte = new byte[requireSpace];
                    System.arraycopy(bytes, pos, sendByte, 0, bytes.length - pos);
                } else {
                    sendByte = new byte[15];
                    System.arraycopy(bytes, pos, sendByte, 0, 15);
                }
                pos += 15;
                bluetoothGattCharacteristic.setValue(sendByte);
                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                // Paces the writes at one per 50 ms on the calling thread; dialog2 allows 52 ms
                // per full chunk for its countdown.
                SystemClock.sleep(50);
            } while (pos < bytes.length);
            //发送代表结束的标志
            short size = (short) bytes.length;
            //转换byte
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // DataOutputStream writes the high byte first, so a 40-byte image ends with the
                // bytes 0x00 and 0x28.
                dos.writeShort(size);
                byte sendBuffer[] = bos.toByteArray();
                bluetoothGattCharacteristic.setValue(sendBuffer);
                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                dos.close();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows a progress dialog that the user cannot cancel. Its bar and countdown title advance
     * linearly over the estimated upload time, and the dialog closes when the animation ends. It
     * is called on Main13Handler's main thread because it builds views.
     */
    public void dialog2(byte[] bytes) {
        // Estimated duration in milliseconds at 52 ms per full 15-byte chunk, with integer
        // division dropping the remainder. A 3000-byte image gives 200 chunks and 10400 ms, so the
        // first title reads 10 seconds.
        int time = (bytes.length / 15) * 52;
        System.out.println("需要多少秒" + time);
        //创建加载框
        ProgressDialog progressDialog = new ProgressDialog(Main13Activity.this);
        //设置进度条最大值
        progressDialog.setMax(1000);
        //设置文本标题
        TextView textView = new TextView(Main13Activity.this);
        textView.setText("还要等待" + time / 1000 + "秒!");
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 20, 0, 0);
        progressDialog.setCustomTitle(textView);
        //设置进度条样式
        progressDialog.setProgressNumberFormat(" ");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        //进程动画
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1000);
        animator.setDuration(time);//时间
        animator.setInterpolator(new LinearInterpolator());//样式
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Remaining seconds, rounded down and plus one, so the title never shows 0 before
                // closing. With time 10400, value 0 gives 11 and value 1000 gives 1.
                int seconds = (int) ((1 - (value / 1000)) * time / 1000 + 1);
                textView.setText("还要等待" + seconds + "秒!");
                progressDialog.setCustomTitle(textView);
                progressDialog.setProgress((int) value);
                // The linear animation finishes on exactly its end value, which closes the dialog.
                // A zero duration, from an image under 15 bytes, jumps straight to it.
                if (value == 1000) {
                    progressDialog.cancel();
                    animator.cancel();
                }
            }
        });
        animator.start();
    }

    /**
     * Reads the stream to its end in 1 KB blocks and returns every byte, closing both streams on
     * success. Any exception returns null instead, and splitPacketFor20Byte then sends nothing.
     */
    public byte[] getraw(InputStream inputStream) {
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.flush();
            byte[] bytes = outStream.toByteArray();
            outStream.close();
            inputStream.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the activity weakly and routes each handled broadcast to one of the activity's two
     * handlers or to its update flag.
     */
    public static class Main13Receiver extends BroadcastReceiver {
        WeakReference<Context> reference;

        public Main13Receiver(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Main13Activity activity = (Main13Activity) reference.get();
            if (intent.getAction().equals("fragment12")) {
                byte[] version = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;//查询版本号
                message.obj = version;
                activity.main13Handler.sendMessage(message);
            } else if (intent.getAction().equals("permissionupdate")) {
                // Starts the upload on the background thread; handler2 itself decides whether any
                // image fits the stored versions.
                activity.handler2.sendEmptyMessage(1);
            } else if (intent.getAction().equals("updateend")) {
                // Either result clears update, so textView4 can send a new request. A missing
                // extra counts as a failure.
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    ShowToast.showToast(activity, "更新成功");
                    activity.update = false;
                } else {
                    ShowToast.showToast(activity, "更新失败");
                    activity.update = false;
                }
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so it runs on the main looper and may touch the
     * views. Message what 1 carries a version reply, and what 2 carries an image for the progress
     * dialog.
     */
    public static class Main13Handler extends Handler {
        WeakReference<Context> weakReference;

        public Main13Handler(Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Main13Activity activity = (Main13Activity) weakReference.get();
            if (msg.what == 1) {
                byte[] version = (byte[]) msg.obj;
                // Byte 4 is read as an unsigned value: 0x11, 0x13 and 0x14 select firmware, Boot
                // and hardware; any other kind is ignored.
                int kind = version[4] & 0xFF;//判断接收的是什么广播
                if (kind == 0x11) {
                    byte[] b = new byte[2];
                    // All three kinds read the two bytes just before the last one. Each byte's hex
                    // digits are then parsed as a decimal number, so 0x01 and 0x06 give 1 + 6 / 10
                    // = 1.6.
                    System.arraycopy(version, version.length - 3, b, 0, 2);
                    //固件版本判断
                    activity.firmwareVersion = Integer.parseInt(Integer.toHexString(b[0])) + (Integer.parseInt(Integer.toHexString(b[1]))) / 10f;
                    activity.textView2.setText("固件版本:V" + activity.firmwareVersion);
                }
                if (kind == 0x13) {
                    byte[] b = new byte[2];
                    System.arraycopy(version, version.length - 3, b, 0, 2);
                    //Boot版本判断
                    activity.bootVersion = Integer.parseInt(Integer.toHexString(b[0])) + (Integer.parseInt(Integer.toHexString(b[1]))) / 10f;
                    activity.textView3.setText("Boot版本:V" + activity.bootVersion);
                }
                if (kind == 0x14) {
                    byte[] b = new byte[2];
                    System.arraycopy(version, version.length - 3, b, 0, 2);
                    //硬件版本判断
                    activity.hardwareVersion = Integer.parseInt(Integer.toHexString(b[0])) + (Integer.parseInt(Integer.toHexString(b[1]))) / 10f;
                    activity.fragment12textView5.setText("硬件版本:" + activity.hardwareVersion);
                    // The hardware reply also clears MainActivity.gujianbanben, which onDestroy
                    // clears as well.
                    MainActivity.gujianbanben = false;
                }
            } else if (msg.what == 2) {
                // Posted by handler2 just before it starts writing the image, so the dialog opens
                // on the main thread while the upload runs.
                activity.dialog2((byte[]) msg.obj);
            }
        }
    }
}
