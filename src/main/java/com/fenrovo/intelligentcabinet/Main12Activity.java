/*
 * Shows the cabinet's Bluetooth id and firmware version, and runs a firmware upgrade over
 * Bluetooth LE. On open it asks for the version through a preference plus a broadcast. Replies
 * arrive as 'fragment12' broadcasts, which Main12Receiver passes to Main12Handler on the main
 * thread for parsing. Pressing upgrade checks storage permission and posts the id to the server.
 * The reply goes to a background HandlerThread, which pulls out the download URL and fetches the
 * image to /sdcard/ishunhe.bin. The downloaded bytes are then written in 15-byte packets to the
 * GATT characteristic held in MainActivity, while a timed dialog counts down on the main thread.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrovo.intelligentcabinet.Dialog.BottomDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class Main12Activity extends AppCompatActivity implements View.OnClickListener{

    Main12Receiver receiver;
    /**
     * Main-thread handler. Message 1 carries a device reply, 2 the downloaded bytes, 3 an empty
     * URL, and 4 a failed request or download.
     */
    Main12Handler handler;
    /**
     * Handler on the 'first8' HandlerThread, which parses the server reply and starts the download
     * off the main thread. Its looper is quit in onDestroy.
     */
    Handler handlerTh;

    TextView main12text1;
    TextView main12text2;
    TextView main12text3;
    LinearLayout  main12linear1;

    /**
     * Filled by Main12Handler as 'major.minor' when a 0x11 reply arrives.
     */
    private String firmwareVersion;//固件版本
    RequestQueue queues;
    /**
     * MAC address with the colons removed. It stays empty when MainActivity.address is null, and
     * then an empty SSID is posted.
     */
    String bluetoothId = "";

    /**
     * Created anew for each upgrade attempt. It is dismissed on server error, empty URL, download
     * error or download success.
     */
    ProgressDialog2 dialog;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main12);
        main12linear1 = findViewById(R.id.main12linear1);
        main12linear1.setOnClickListener(this);
        main12text1 = findViewById(R.id.main12text1);
        main12text2 = findViewById(R.id.main12text2);
        main12text3 = findViewById(R.id.main12text3);

        // The query text is stored under key 'data' in the 'mydata' preferences before the 'data'
        // broadcast goes out, so it is already in place when the broadcast is handled.
        sharedPreferences = this.getSharedPreferences("mydata", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("data","查询机柜固件版本号").apply();
        sendBroadcast(new Intent("data"));

        //获取蓝牙id
        String address = MainActivity.address;
        // Joins the address parts without separators, for example '12:34:AB' becomes '1234AB'. The
        // result is displayed and later sent as SSID.
        if(address != null) {
            String[] macs = address.split(":");
            for (int j = 0; j < macs.length; j++) {
                bluetoothId = bluetoothId + macs[j];
            }
            main12text1.setText(bluetoothId);
        }
        main12text3.setOnClickListener(this);

        // The receiver keeps only a weak reference to this activity and is unregistered in
        // onDestroy.
        receiver= new Main12Receiver(this);
        IntentFilter filter = new IntentFilter("fragment12");
        filter.addAction("permissionupdate");
        filter.addAction("updateend");
        registerReceiver(receiver,filter);
        // Built on the main thread, so its messages run on the main looper and may touch views.
        handler = new Main12Handler(this);


//在单独的线程中收发消息
        queues= Volley.newRequestQueue(this);
        HandlerThread thread = new HandlerThread("first8");
        thread.start();
        // Work posted here runs on the 'first8' thread, not the UI thread.
        handlerTh = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 comes from a 'permissionupdate' broadcast and triggers no work here.
                if(msg.what == 1){

                }else if(msg.what == 2){
                    // Message 2 carries the raw server reply sent by getmessage.
                    String s = (String) msg.obj;
                    if(s != null) {
                        String downlondWangZhi = getWangZhi(s);
                        // Any older image at this path is removed first, whether or not a new URL
                        // was found.
                        File file1 = new File("/sdcard/ishunhe.bin");
                        if (file1.exists()) {
                            file1.delete();//如果原来存在先删除
                        }
                        if(downlondWangZhi != null && !downlondWangZhi.equals("")) {
                            downlond(downlondWangZhi);
                        }else{
                            // A null or empty URL becomes message 3, which closes the dialog and
                            // tells the user on the main thread.
                            handler.sendEmptyMessage(3);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared MainActivity flag. Quitting the looper ends the 'first8' thread, and
        // stopping the queue halts further Volley dispatch.
        MainActivity.gujianbanben = false;
        unregisterReceiver(receiver);
        handlerTh.getLooper().quit();
        queues.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main12linear1:
                finish();
                break;
            case R.id.main12text3://升级
                //获取下载文件权限
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){//未开打存储权限
                    // Request code 1 is matched in onRequestPermissionsResult, which starts the
                    // same download flow once access is granted.
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                }else{//已经打开存储权限
                    dialog = new ProgressDialog2(this,"正在下载");
                    dialog.show();
                    getmessage(bluetoothId);
                }
                break;
        }
    }

    /**
     * Posts the Bluetooth id as form field SSID to the firmware-path endpoint. A reply is
     * forwarded as message 2 to the background thread. A failure closes the dialog and sends
     * message 4 to the main handler.
     */
    public void getmessage(final String blutoothId) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/GetFirmWarePath", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("得到响应22" + response);

                Message message = new Message();
                message.what = 2;
                message.obj = response;
                handlerTh.sendMessage(message);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("错误" + error);
                dialog.dismiss();
                handler.sendEmptyMessage(4);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("SSID",blutoothId);
                return params;

            }
        };
        // First timeout of 3000 ms, up to 6 retries, backoff multiplier 1.5.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        queues.add(stringRequest);
    }

    /**
     * Reads result.firmWareDownloadURL from the reply. For example,
     * {"result":{"firmWareDownloadURL":"u"}} gives "u". Each failing step is printed and leaves
     * null, so a bad body, a missing result or a missing key all return null.
     */
    public String getWangZhi(String s){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject1  = null;
        try {
            if (jsonObject != null) {
                jsonObject1 = jsonObject.getJSONObject("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String fireWareDownloadURL = null;

        try {
            if (jsonObject1 != null) {
                fireWareDownloadURL = jsonObject1.getString("firmWareDownloadURL");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fireWareDownloadURL;
    }

    /**
     * Downloads the URL with 10-second connect, read and write timeouts into /sdcard/ishunhe.bin.
     * Both the error path and the success path close the progress dialog.
     */
    public void downlond(String s){
        OkHttpUtils
                .get()
                .url(s)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .writeTimeOut(10000)
                .execute(new FileCallBack("/sdcard/", "ishunhe.bin")
                {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        System.out.println(e);
                        dialog.dismiss();
                        handler.sendEmptyMessage(4);
                        if(e instanceof SocketTimeoutException){

                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        dialog.dismiss();
                        // The bytes go to the main handler as message 2 to start the countdown. A
                        // separate thread does the writing, because splitPacketFor20Byte sleeps
                        // between packets.
                        final byte[] bytes = fileConvertToByteArray(response);

                        Message message = new Message();
                        message.what = 2;
                        message.obj = bytes;
                        handler.sendMessage(message);

                        Thread thread=new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                // Uses the characteristic and GATT connection held in
                                // MainActivity's static fields.
                                splitPacketFor20Byte(bytes,MainActivity.bluetoothGattCharacteristic1,MainActivity.bluetoothGatt);
                            }
                        };
                        thread.start();

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:
                System.out.println("请求完权限");
                // An empty permissions array means the request was interrupted, so nothing more
                // happens.
                if (permissions.length == 0) {
                    break;
                }
                switch (permissions[0]){
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){//打开权限
                            dialog = new ProgressDialog2(this,"正在下载");
                            dialog.show();
                            getmessage(bluetoothId);
                        }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {//拒绝授权

                            // This returns false after the user denies with 'don't ask again'. In
                            // that case a bottom dialog asks the user to enable storage instead of
                            // requesting again.
                            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(Main12Activity.this, permissions[0]);
                            if(!shouldShow){//拒绝并且不在提示
                                BottomDialog.showBottomDialog("请求打开存储权限",this);
                            }
                        }
                        break;
                }
                break;
        }
    }



//文件转字节数组
    private  byte[] fileConvertToByteArray(File file){
        // Reads the file into memory in 1024-byte chunks. Any exception is printed and null is
        // returned.
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream( file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
            fis.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public void dialog2(byte[] b){

        // Allows 52 ms per full 15-byte packet, the packet size used by splitPacketFor20Byte.
        // Integer division drops a trailing partial packet. For example, 3000 bytes give 200
        // packets and 10400 ms, shown as 10 seconds, while fewer than 15 bytes give 0.
        final int millis = (b.length/15)*52;
        System.out.println("需要多少秒"+millis);
        final ProgressDialog progressDialog=new ProgressDialog(this);
        // Progress uses a 0 to 1000 scale, which the animator below fills.
        progressDialog.setMax(1000);
        final TextView textView = new TextView(this);
        textView.setText("还要等待"+(millis/1000)+"秒!");
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0,20,0,0);
        progressDialog.setCustomTitle(textView);
        // A blank format hides the numeric progress count.
        progressDialog.setProgressNumberFormat(" ");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog stays until the animation reaches its end.
        progressDialog.setCancelable(false);
        progressDialog.show();

        //ValueAnimator在初始值和结束值之间按时长计算过渡值，用它来驱动进度条
        final ValueAnimator valueAnimator=ValueAnimator.ofFloat(0,1000);
        valueAnimator.setDuration(millis);
        valueAnimator.setInterpolator(new LinearInterpolator());  //设置匀速动画
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                /**
                 * 得到当前进度的0-1000之间的值
                 * 然后将这个值传递给ProgressDialog去更新进度
                 */
                float cVal=(float)(animation.getAnimatedValue());
                // Remaining seconds are truncated and then increased by one. With millis 10400 and
                // cVal 500 it shows 6, and at the end it shows 1.
                int seconds = (int) ((1-cVal/1000)*millis/1000+1);
                textView.setText("还要等待"+(seconds)+"秒!");
                progressDialog.setCustomTitle(textView);
                progressDialog.setProgress((int)cVal);

                // Once the final value 1000 is reached, the dialog is closed and the animator
                // stopped.
                if (cVal==1000){
                    progressDialog.cancel();
                    valueAnimator.cancel();

                }
            }
        });
        valueAnimator.start();
    }


    /**
     * Writes the data as consecutive slices of at most 15 bytes and sleeps 50 ms after each write.
     * For example, 40 bytes go out as 15, 15 and 10 bytes, with index ending at 45. Arrays of 15
     * bytes or fewer are written whole, without slicing. Null data returns before any write.
     */
    protected void splitPacketFor20Byte(byte[] datas,BluetoothGattCharacteristic bluetoothGattCharacteristic1,BluetoothGatt bluetoothGatt) {
        int index = 0;
        do {
            byte[] send;
            if (datas == null)
                return;
            if(datas.length> 15)
            {
                if ((datas.length - index) < 15) {
                    send = new byte[datas.length - index];
                    System.arraycopy(datas, index, send, 0, datas.length - index);
                } else {
                    send = new byte[15];
                    System.arraycopy(datas, index, send, 0, 15);
                }
                index += 15;
            }
            else
            {
                send = datas;
            }
            // The value is set on the characteristic first, because writeCharacteristic sends the
            // value the characteristic currently holds.
            bluetoothGattCharacteristic1.setValue(send);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (index < datas.length);
    }

    /**
     * Routes broadcasts to the activity. 'fragment12' replies become message 1 on the main
     * handler, and 'permissionupdate' becomes message 1 on the 'first8' thread. 'updateend' shows
     * a toast chosen by the 'success' extra, which counts as failure when absent.
     */
    public static class Main12Receiver extends BroadcastReceiver {
        WeakReference<Context> weakReference;
        public Main12Receiver(Context context){
            weakReference = new WeakReference<Context>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity is read through the weak reference at each broadcast.
            Main12Activity activity = (Main12Activity) weakReference.get();
            if(intent.getAction().equals("fragment12")){
                byte[] bytes = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = bytes;
                activity.handler.sendMessage(message);
            }else if(intent.getAction().equals("permissionupdate")){
                activity.handlerTh.sendEmptyMessage(1);
            }else if(intent.getAction().equals("updateend")){
                boolean success = intent.getBooleanExtra("success",false);
                if(success){
                    ShowToast.showToast(activity,"更新成功");
                }else{
                    ShowToast.showToast(activity,"更新失败");
                }
            }
        }
    }

    /**
     * Applies results on the main thread. It reaches the activity through a weak reference so that
     * queued messages do not hold it.
     */
    public static class Main12Handler extends Handler{
        WeakReference<Context> weakReference;
        public Main12Handler(@NonNull Context context) {
            weakReference = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Main12Activity activity = (Main12Activity) weakReference.get();
            if(msg.what == 1){
                byte[] bytes = (byte[]) msg.obj;
                // The byte at index 4 selects the reply type. Only 0x11, the version reply, is
                // handled.
                int item = bytes[4]&0xFF;
                switch (item){


                case 0x11:// 查询 固件版本号

                    byte[] bytes1 = new byte[2];
                    // The version is in the two bytes before the last byte, so a reply ending 0x02
                    // 0x0A 0x5C reads as 2.10. The hex round trip below gives back the plain
                    // unsigned byte value.
                    System.arraycopy(bytes,bytes.length-3,bytes1,0,2);

                    int major = Integer.valueOf(Integer.toHexString(bytes1[0]&0xFF),16);
                    int minor = Integer.valueOf(Integer.toHexString(bytes1[1]&0xFF),16);
                    activity.firmwareVersion = major+"."+minor;
                    activity.main12text2.setText("固件版本:V"+activity.firmwareVersion);
                    break;
                }
            }else if(msg.what == 2){
                byte[] bytes = (byte[]) msg.obj;
                // Starts the timed countdown sized from the downloaded image length.
                activity.dialog2(bytes);

            }else if(msg.what == 3){
                // Closes the download dialog opened by the upgrade click.
                activity.dialog.dismiss();
                ShowToast.showToast(activity,"获取网址为空");
            }else if(msg.what == 4){
                // Shown for both a failed server request and a failed download.
                ShowToast.showToast(activity,"下载失败,请重试");
            }
        }
    }
}
