/*
 * Shows the connected device's address and its firmware, Boot and hardware versions as reported
 * over Bluetooth, and sends a bundled firmware image when those versions match a known upgrade
 * path. Version replies arrive as "fragment12" broadcasts and go to Fragment12Handler, which
 * decodes them into the three float fields and the text views. A click on textView4 checks those
 * fields, sets update and broadcasts a request. A later "permissionupdate" broadcast makes the
 * background handler2 load the raw image, start the progress dialog through Fragment12Handler and
 * write the image in 15-byte packets. An "updateend" broadcast clears update so another attempt
 * can start.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import static com.fenrovo.intelligentcabinet.MainActivity.address;
import static com.fenrovo.intelligentcabinet.MainActivity.bluetoothGatt;
import static com.fenrovo.intelligentcabinet.MainActivity.bluetoothGattCharacteristic1;
import static com.fenrovo.intelligentcabinet.MainActivity.gujianbanben;
import static com.fenrovo.intelligentcabinet.MainActivity.deviceType;

public class BlankFragment12 extends Fragment implements View.OnClickListener {

    private static final String TAG = "BlankFragment12";

    TextView textView1;
    
    TextView textView2;
    TextView textView3;
    TextView textView4;
    /**
     * The three versions are decoded from two version bytes each. Bytes 0x01 and 0x06 give 1 + 6/10 =
     * 1.6.
     */
    float firmwareVersion;
    /**
     * Decoded the same way as firmwareVersion. Both onClick and handler2 send an image only when
     * this is exactly 1.2.
     */
    float bootVersion;
    /**
     * Chooses between the two deviceType 4 images: 1 selects x3018 and 2 selects x3020, each also
     * gated on firmwareVersion.
     */
    float hardwareVersion;
    static boolean c1;
    static boolean c2;
    static int hand;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the looper
     * of that thread. The version text views and dialog2 are therefore updated there, not on
     * handler2's thread.
     */
    Fragment12Handler fragment12handler;
    /**
     * Bound to a HandlerThread started in onCreateView, so the 50 ms sleeps while the image is
     * written do not block the thread that draws the views. Its looper is quit in onDestroyView.
     */
    private Handler handler2;
    Fragment12Receiver receiver;
    TextView fragment12textView5;
    LinearLayout linearLayout1;
    /**
     * Static, so it outlives the instance. It is set in onCreateView and cleared in onDestroyView
     * and onDestroy.
     */
    static boolean chack;
    boolean x30update;//30.18控制板升级
    boolean x30gujian;//30.20控制板升级
    boolean x10update;//10.20升级
    private SharedPreferences sharedPreferences;
    /**
     * While true, clicks on textView4 do nothing. It is set when an update request is accepted and
     * cleared only by the "updateend" broadcast.
     */
    boolean update;
    Vibrator vibrator;

    public BlankFragment12() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment12handler = new Fragment12Handler(this);
        receiver=new Fragment12Receiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fragment12");
        intentFilter.addAction("permissionupdate");
        intentFilter.addAction("updateend");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(getActivity(),receiver,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);


        sharedPreferences=getActivity().getSharedPreferences("mydata",Context.MODE_PRIVATE);
        //查询固件版本号
        sharedPreferences.edit().putString("data","查询平台固件版本号").apply();
        // The apply above updates the in-memory preferences at once, so a listener that reads the
        // "data" key on this broadcast sees the request text.
        getActivity().sendBroadcast(new Intent("data"));

        vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These static flags and MainActivity.gujianbanben outlive this instance, so they are
        // reset here and a new instance starts from false and 0.
        chack=false;
        c2=false;
        c1 = false;
        hand = 0;
        gujianbanben = false;
        getActivity().unregisterReceiver(receiver);
        // handler2 is assigned in onCreateView, so this relies on the view having been created.
        handler2.removeCallbacksAndMessages(null);
        fragment12handler.removeCallbacksAndMessages(null);
        vibrator.cancel();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blank_fragment12,container,false);
        linearLayout1 = v.findViewById(R.id.line1);
        linearLayout1.setOnClickListener(this);
        textView1 = v.findViewById(R.id.textView1);
        textView2 = v.findViewById(R.id.textView2);
        textView3 = v.findViewById(R.id.textView3);
        textView4 = v.findViewById(R.id.textView4);
        fragment12textView5 = v.findViewById(R.id.fragment12textView5);
        // Colon-separated groups are joined, so "0A:1B" is shown as "0A1B". With a null address,
        // textView1 keeps its layout text.
        if(address!=null){
            String[] parts=address.split(":");
            String joined="";
            for(int i=0;i<parts.length;i++){
                joined+=parts[i];
            }
            textView1.setText(joined);

        }
        textView4.setOnClickListener(this);
        chack=true;
        // A new thread is started each time the view is created, and its looper is quit in
        // onDestroyView.
        HandlerThread ht=new HandlerThread("first7");
        ht.start();
        handler2=new android.os.Handler(ht.getLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // Message 1 comes from the "permissionupdate" broadcast. The image is chosen by
                // the Boot version, the device type and the current firmware and hardware
                // versions, matching the checks in onClick.
                if(msg.what==1 && bootVersion==1.2f){
                    //如果是控制板源程序
                    if(deviceType==2 || deviceType==3){
                        if(firmwareVersion == 1.6f){//x10.20更新
                            InputStream inputStream=getResources().openRawResource(R.raw.x10x20s3);//得到资源文件
                            byte[] bys=getraw(inputStream);
                            Message msg1=new Message();
                            msg1.what=2;
                            msg1.obj=bys;
                            // The image goes to the main-looper handler so that dialog2 shows
                            // progress while this thread keeps writing packets.
                            fragment12handler.sendMessage(msg1);
                            //条目改成正在更新
                            sharedPreferences.edit().putString("data","正在更新").apply();
                            getActivity().sendBroadcast(new Intent("data"));

                            // Blocks this background thread for about 50 ms per 15-byte packet
                            // until the whole image and its length trailer have been written.
                            splitPacketFor20Byte(bys,bluetoothGattCharacteristic1,bluetoothGatt);//分包
                        }

                    }else if(deviceType==4){//如果是控制板演示程序
                        if(hardwareVersion==1 && firmwareVersion == 1.7f){//30.18更新
                            InputStream inputStream=getResources().openRawResource(R.raw.x3018);//得到资源文件
                            byte[] bys=getraw(inputStream);
                            Message msg1=new Message();
                            msg1.what=2;
                            msg1.obj=bys;
                            fragment12handler.sendMessage(msg1);
                            //条目改成正在更新
                            sharedPreferences.edit().putString("data","正在更新").apply();
                            getActivity().sendBroadcast(new Intent("data"));

                            splitPacketFor20Byte(bys,bluetoothGattCharacteristic1,bluetoothGatt);//分包

                        }else if(hardwareVersion==2 && firmwareVersion ==2){//更新Boot为固件
                            InputStream inputStream=getResources().openRawResource(R.raw.x3020);//得到资源文件
                            byte[] bys=getraw(inputStream);
                            Message msg1=new Message();
                            msg1.what=2;
                            msg1.obj=bys;
                            fragment12handler.sendMessage(msg1);
                            //条目改成正在更新
                            sharedPreferences.edit().putString("data","正在更新").apply();
                            getActivity().sendBroadcast(new Intent("data"));

                            splitPacketFor20Byte(bys,bluetoothGattCharacteristic1,bluetoothGatt);//分包


                        }


                    }

                }
            }
        };

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chack=false;
        handler2.getLooper().quit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.line1:
                getActivity().onBackPressed();
                break;
            case R.id.textView4:
                //控制箱更新
                if(!update){
                    // Each branch only sets its flags and broadcasts "更新". The image itself is sent
                    // later, when "permissionupdate" arrives.
                    if(bootVersion==1.2f){
                        // With Boot 1.2 and a deviceType other than 2, 3 or 4, the click does
                        // nothing, not even a toast.
                        if(deviceType==2 || deviceType==3){//如果是控制板源程序
                            if(firmwareVersion == 1.6f){
                                x10update=true;
                                // update is set before the request is broadcast, so further clicks
                                // are ignored until "updateend" arrives.
                                update=true;
                                sharedPreferences.edit().putString("data","更新").apply();
                                getActivity().sendBroadcast(new Intent("data"));
                            }else {
                                // Any other firmware on deviceType 2 or 3 only shows the toast and
                                // leaves update false.
                                ShowToast.showToast(getActivity(),"固件已是最新版本");//显示Toast
                            }

                        }else if(deviceType==4){//如果是控制板演示程序
                            if(hardwareVersion==1 && firmwareVersion == 1.7f){//30.18更新
                                x30update=true;
                                update=true;
                                sharedPreferences.edit().putString("data","更新").apply();
                                getActivity().sendBroadcast(new Intent("data"));

                            }else if(hardwareVersion==2 && firmwareVersion ==2){//更新Boot为固件

                                System.out.println("更新2.0");
                                x30gujian=true;
                                update=true;
                                sharedPreferences.edit().putString("data","更新").apply();
                                getActivity().sendBroadcast(new Intent("data"));

                            }else{
                                System.out.println("输出2.0");
                                ShowToast.showToast(getActivity(),"固件已是最新版本");//显示Toast
                            }
                        }

                    }else {
                        // Any other Boot version falls here. That includes 0, which bootVersion
                        // holds before its reply has been decoded.
                        System.out.println("输出1.2");
                        ShowToast.showToast(getActivity(),"固件已是最新版本");//显示Toast
                    }
                }
                break;
        }
    }

    /**
     * Writes the image to writeCharacteristic in chunks of 15 bytes, then writes a 2-byte length
     * trailer. A 40-byte image goes out as 15, 15 and 10 bytes (index 0, 15 and 30, stopping at
     * 45), followed by 0x00 0x28. Because of the sleeps it must run off the main thread, as it
     * does from handler2.
     */
    protected void splitPacketFor20Byte(byte[] characterArray, BluetoothGattCharacteristic writeCharacteristic, BluetoothGatt bluetoothGatt){
        if (characterArray != null){
            byte[] packet = null;
            int index = 0;
            do{
                if(characterArray.length > 15){
                    // The final chunk takes only the remaining bytes, so nothing past the end of
                    // the array is copied.
                    if(characterArray.length - index < 15){
                        packet = new byte[characterArray.length - index];
                        System.arraycopy(characterArray, index, packet, 0, characterArray.length - index);
                    }else{
                        packet = new byte[15];
                        System.arraycopy(characterArray, index, packet, 0, 15);
                    }
                    index = index + 15;
                }else
                    packet = characterArray;

                writeCharacteristic.setValue(packet);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
                // Spaces the writes so that each one is issued after the previous one has had time
                // to finish, because the Android GATT client handles one outstanding operation at
                // a time.
                SystemClock.sleep(50);

            } while(index < characterArray.length);

            //第二次发包
            short infocmd;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                //字节总长度
                infocmd = (short) characterArray.length;
                // writeShort is big-endian and keeps the low 16 bits. So 40 bytes gives 0x00 0x28,
                // and a 70000-byte image wraps to 4464 (0x11 0x70).
                out.writeShort(infocmd);
                byte[] send = baos.toByteArray();
                writeCharacteristic.setValue(send);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
                out.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Shows a non-cancelable horizontal progress dialog whose bar runs from 0 to 1000 linearly
     * over an estimate of 52 ms per full 15-byte packet. For a 30000-byte image that is 2000
     * packets and 104000 ms, so the title starts at 104 seconds.
     */
    public void dialog2(byte[] b)  {
        // Integer division drops a partial last packet, so an image shorter than 15 bytes gives a
        // duration of 0.
        final int durationMillis=(b.length/15)*52;
        System.out.println("需要多少秒"+durationMillis);

        final ProgressDialog pd = new ProgressDialog(getActivity());
        //最大值设置为1000
        pd.setMax(1000);
        final TextView textView=new TextView(getActivity());
        textView.setText("还要等待"+durationMillis/1000+"秒!");
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0,20,0,0);
        pd.setCustomTitle(textView);
        pd.setProgressNumberFormat(" ");
        //进度条的样式,水平时为横向,SPINNER为圆形
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        //一般为false
        pd.setCancelable(false);
        pd.show();
        //设置ValueAnimator的范围为0到1000
        final ValueAnimator animator = ValueAnimator.ofFloat(0f,1000f);
        //根据durationMillis设置动画时间
        animator.setDuration(durationMillis);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // Truncated to int after adding 1. With 104000 ms it reads 105 at value 0, 53 at
                // value 500 and 1 at the end, so it never shows 0.
                int secondsLeft=(int)((1-value/1000f)*durationMillis/1000f+1);
                textView.setText("还要等待"+secondsLeft+"秒!");

                pd.setCustomTitle(textView);
                //基础的更新方法
                pd.setProgress((int) value);

                // With a linear interpolator, the last update reports exactly 1000, so this check
                // closes the dialog when the animation ends.
                if(value==1000f){
                    pd.cancel();
                    animator.cancel();
                }
            }
        });
        animator.start();

    }




    /**
     * Copies the whole stream in 1024-byte blocks and closes it on success. Any read error returns
     * null, and splitPacketFor20Byte writes nothing for a null array.
     */
    public byte[] getraw (InputStream is)  {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        //bs为所读取的字节数
        try {
            int bs=0;
            while((bs=is.read(buffer))!=-1){
                outputStream.write(buffer, 0, bs);
            }
            outputStream.flush();
            //将数据放入到一个数组当中哦
            byte[] data = outputStream.toByteArray();
            outputStream.close();
            is.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the fragment only weakly, so the registration does not keep it alive. Each of the
     * three actions registered in onCreate is routed to one of the two handlers or to the update
     * flag.
     */
    public static class Fragment12Receiver extends BroadcastReceiver{
        WeakReference<Fragment> reference;
        public Fragment12Receiver(Fragment fragment){
            reference=new WeakReference<>(fragment);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            BlankFragment12 f12 = (BlankFragment12) reference.get();
            if(intent.getAction().equals("fragment12")){
                byte[] value=intent.getByteArrayExtra("value");
                Message msg=new Message();
                msg.what=1;
                msg.obj=value;
                f12.fragment12handler.sendMessage(msg);
            }else if(intent.getAction().equals("permissionupdate")){
                //判断权限
                f12.handler2.sendEmptyMessage(1);
            }else if(intent.getAction().equals("updateend")){//判断响应升级结束是成功还是失败
                // Both outcomes clear update, so after either success or failure textView4 accepts
                // another request.
                boolean success=intent.getBooleanExtra("success",false);
                if(success){
                    f12.update=false;
                }else{
                    f12.update=false;
                }
            }
        }
    }

    /**
     * Decodes version replies for what 1 and opens the progress dialog for what 2, all on the
     * looper of the thread that ran onCreate.
     */
    public static class Fragment12Handler extends Handler{
        WeakReference<Fragment> weakReference;
        public Fragment12Handler(Fragment fragment){
            weakReference=new WeakReference<Fragment>(fragment);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            BlankFragment12 f12 = (BlankFragment12) weakReference.get();
            if(msg.what==1){
                byte[] reply=(byte[])msg.obj;
                // A reply shorter than 5 bytes has no key byte at index 4 and is dropped.
                if(reply==null || reply.length<5){
                    return;
                }
                // The byte is read as an unsigned value, so 0x11 yields 0x11.
                int key= reply[4]&0xFF;
                if(key == 0x11){//接收到控制箱固件版本号
                    byte[] bytes=new byte[2];
                    // The two version bytes sit just before the reply's last byte. For a 10-byte
                    // reply, those are indices 7 and 8.
                    System.arraycopy(reply,reply.length-3,bytes,0,2);
                    // Each byte's hex text is parsed as a decimal number. So 0x01 0x02 gives 1 +
                    // 2/10 = 1.2, and 0x01 0x12 gives 1 + 12/10 = 2.2.
                    f12.firmwareVersion=Integer.parseInt(Integer.toHexString(bytes[0]))+Integer.parseInt(Integer.toHexString(bytes[1]))/10f;
                    f12.textView2.setText("固件版本:V"+f12.firmwareVersion);

                }
                if(key == 0x13){//接收到控制箱Boot版本号
                    byte[] bytes=new byte[2];
                    System.arraycopy(reply,reply.length-3,bytes,0,2);
                    f12.bootVersion=Integer.parseInt(Integer.toHexString(bytes[0]))+Integer.parseInt(Integer.toHexString(bytes[1]))/10f;
                    f12.textView3.setText("Boot版本:V"+f12.bootVersion);

                }
                if(key == 0x14){//接收到控制箱硬件版本号
                    byte[] bytes=new byte[2];
                    System.arraycopy(reply,reply.length-3,bytes,0,2);
                    f12.hardwareVersion=Integer.parseInt(Integer.toHexString(bytes[0]))+Integer.parseInt(Integer.toHexString(bytes[1]))/10f;
                    f12.fragment12textView5.setText("硬件版本:"+f12.hardwareVersion);
                    // Only the hardware reply clears MainActivity.gujianbanben; the firmware and
                    // Boot replies leave it unchanged.
                    gujianbanben=false;

                }

            }else if(msg.what==2){
                f12.dialog2((byte[])msg.obj);//弹出对话框
            }
        }
    }





}
