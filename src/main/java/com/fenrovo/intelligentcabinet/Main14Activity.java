/*
 * Shows which of four ports is currently set on the device and lets the user choose another one.
 * On open, it writes a port query command under the "data" preference key and broadcasts "data".
 * The reply arrives as a "duankouchaxun" broadcast, which Main14Receiver passes to Main14Handler
 * on the main thread. The handler turns bits 0 to 3 of reply byte 6 into the but1 to but4 flags
 * and the button colours: color18 for selected and color17 for not. Buttons 1 to 4 pick one port,
 * main14button6 sends the chosen port command, and main14button7 clears the choice and queries
 * again.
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
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenrovo.intelligentcabinet.Dialog.ShowSnackBar;

import java.lang.ref.WeakReference;

//端口查询界面 设置当前固定发射
public class Main14Activity extends AppCompatActivity implements View.OnClickListener {
    //按钮
    Button main14button1, main14button2, main14button3, main14button4, main14button6, main14button7, main14button8;
    //锁定按钮
    private boolean but1, but2, but3, but4, but5, replied;

    private Main14Receiver receiver;
    private Main14Handler handler;
    private SharedPreferences sharedPreferences;
    private ShowSnackBar showSnackBar;
    private ConstraintLayout main14constraintLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main14);
        findViewById(R.id.main14line1).setOnClickListener(this);
        main14constraintLayout = findViewById(R.id.main14constraintLayout);
        main14button1 = findViewById(R.id.main14button1);
        main14button2 = findViewById(R.id.main14button2);
        main14button3 = findViewById(R.id.main14button3);
        main14button4 = findViewById(R.id.main14button4);
        main14button6 = findViewById(R.id.main14button6);
        main14button7 = findViewById(R.id.main14button7);
        main14button8 = findViewById(R.id.main14button8);
        main14button1.setOnClickListener(this);
        main14button2.setOnClickListener(this);
        main14button3.setOnClickListener(this);
        main14button4.setOnClickListener(this);
        main14button6.setOnClickListener(this);
        main14button7.setOnClickListener(this);
        main14button8.setOnClickListener(this);
        // Same "mydata" store that Main13Activity writes its commands to; here it carries the port
        // query and port choice commands.
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        //注册广播，接收端口查询消息的显示
        receiver = new Main14Receiver(Main14Activity.this);
        //这样的过滤器可用于进一步指示动作以便匹配（如要处理的信息类型）
        IntentFilter intentFilter = new IntentFilter("duankouchaxun");
        //注册action为duankouchaxun的广播接收器
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //创建handler
        handler = new Main14Handler(this);

        // This query runs on open. Its reply fills the buttons without a snackbar, because the
        // replied flag is still false.
        sharedPreferences.edit().putString("data", "端口查询").apply();
        sendBroadcast(new Intent("data"));
        // Created after the query is broadcast but before any reply can be handled, because
        // replies reach the handler through the main thread only after onCreate returns. The first
        // reply does not use it in any case.
        showSnackBar = new ShowSnackBar();

    }

    //处理端口查询结果
    public static class Main14Handler extends Handler {
        WeakReference<Context> weakReference;
        Main14Activity activity;

        public Main14Handler(Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            activity = (Main14Activity) weakReference.get();
            if (msg.what == 1) {
                byte[] reply = (byte[]) msg.obj;
                byte ports = 0;
                // A reply of 6 bytes or fewer leaves ports at 0, so all four buttons show as
                // unselected.
                if (reply.length > 6) {
                    ports = reply[6];
                }
                System.out.println("输出六号元素" + ports);
                // Bits 0 to 3 map to ports 1 to 4, and each bit is tested on its own. A byte of
                // 0x05 selects buttons 1 and 3. The sign of the byte does not affect these low
                // bits.
                if ((ports & 1) == 1) {
                    activity.but1 = true;
                    activity.main14button1.setBackgroundResource(R.color.color18);
                } else {
                    activity.but1 = false;
                    activity.main14button1.setBackgroundResource(R.color.color17);
                }
                if ((ports & 2) == 2) {
                    activity.but2 = true;
                    activity.main14button2.setBackgroundResource(R.color.color18);
                } else {
                    activity.but2 = false;
                    activity.main14button2.setBackgroundResource(R.color.color17);
                }
                if ((ports & 4) == 4) {
                    activity.but3 = true;
                    activity.main14button3.setBackgroundResource(R.color.color18);
                } else {
                    activity.but3 = false;
                    activity.main14button3.setBackgroundResource(R.color.color17);
                }
                if ((ports & 8) == 8) {
                    activity.but4 = true;
                    activity.main14button4.setBackgroundResource(R.color.color18);
                } else {
                    activity.but4 = false;
                    activity.main14button4.setBackgroundResource(R.color.color17);
                }
                // The first reply, from the query sent in onCreate, only sets the flag. Every
                // later one, such as a reply to a main14button7 query, shows the refresh snackbar.
                if (!activity.replied) {
                    activity.replied = true;
                } else {
                    activity.showSnackBar.showSnackBar(activity.main14constraintLayout, "刷新成功");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main14line1:
                finish();
                break;
            // A manual choice is exclusive: the tapped button turns color18 and the other three
            // are reset. The but5 flag is not changed here.
            case R.id.main14button1:
                main14button1.setBackgroundResource(R.color.color18);
                but1 = true;
                main14button2.setBackgroundResource(R.color.color17);
                main14button3.setBackgroundResource(R.color.color17);
                main14button4.setBackgroundResource(R.color.color17);
                but2 = but3 = but4 = false;
                break;
            case R.id.main14button2:
                main14button2.setBackgroundResource(R.color.color18);
                but2 = true;
                main14button1.setBackgroundResource(R.color.color17);
                main14button3.setBackgroundResource(R.color.color17);
                main14button4.setBackgroundResource(R.color.color17);
                but1 = but3 = but4 = false;
                break;
            case R.id.main14button3:
                main14button3.setBackgroundResource(R.color.color18);
                but3 = true;
                main14button1.setBackgroundResource(R.color.color17);
                main14button2.setBackgroundResource(R.color.color17);
                main14button4.setBackgroundResource(R.color.color17);
                but1 = but2 = but4 = false;
                break;
            case R.id.main14button4:
                main14button4.setBackgroundResource(R.color.color18);
                but4 = true;
                main14button1.setBackgroundResource(R.color.color17);
                main14button2.setBackgroundResource(R.color.color17);
                main14button3.setBackgroundResource(R.color.color17);
                but1 = but2 = but3 = false;
                break;
            case R.id.main14button6:
                //保存当前发射器状态
                boolean buts[] = {but1, but2, but3, but4};
                // Only a query reply can leave more than one flag set, because the tap handlers
                // keep them exclusive. With 0x05 from the handler example, saving shows the
                // only-one toast and sends nothing.
                int selected = 0;
                for (boolean bu : buts) {
                    if (bu) {
                        selected++;
                    }
                }
                if (selected > 1) {
                    ShowToast.showToast(this, "只能选择一个");
                }
                else if (but1) {
                    sharedPreferences.edit().putString("data", "端口1").apply();
                    sendBroadcast(new Intent("data"));
                    showSnackBar.showSnackBar(main14constraintLayout, "修改成功");
                } else if (but2) {
                    sharedPreferences.edit().putString("data", "端口2").apply();
                    sendBroadcast(new Intent("data"));
                    showSnackBar.showSnackBar(main14constraintLayout, "修改成功");
                } else if (but3) {
                    sharedPreferences.edit().putString("data", "端口3").apply();
                    sendBroadcast(new Intent("data"));
                    showSnackBar.showSnackBar(main14constraintLayout, "修改成功");
                } else if (but4) {
                    sharedPreferences.edit().putString("data", "端口4").apply();
                    sendBroadcast(new Intent("data"));
                    showSnackBar.showSnackBar(main14constraintLayout, "修改成功");
                } else {
                    // Reached when no flag is set, for example after main14button7 cleared them
                    // and no reply has arrived yet.
                    showSnackBar.showSnackBar(main14constraintLayout, "请选择发射器类型");
                }
                break;
            case R.id.main14button7:
                //查询当前发射器状态
                main14button1.setBackgroundResource(R.color.color17);
                main14button2.setBackgroundResource(R.color.color17);
                main14button3.setBackgroundResource(R.color.color17);
                main14button4.setBackgroundResource(R.color.color17);
                but1 = but2 = but3 = but4 = but5 = false;
                sharedPreferences.edit().putString("data", "端口查询").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main14button8:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FixMemLeak.fixLeak(this);
        // Unregistering before the messages are removed stops new replies from being queued after
        // the queue is emptied.
        unregisterReceiver(receiver);
        //移除handle死消息
        handler.removeCallbacksAndMessages(null);
    }

    //广播接受器
    private class Main14Receiver extends BroadcastReceiver {
        /**
         * The context argument is ignored; as an inner class, the receiver reaches the activity's
         * handler directly.
         */
        public Main14Receiver(Context context) {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //广播的消息是端口查询
            if (intent.getAction().equals("duankouchaxun")) {
                System.out.println("搜到消息");
                byte[] aByte = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = aByte;
                // Passing the reply to the handler as what 1 keeps all reply-driven button updates
                // in Main14Handler.
                handler.sendMessage(message);
            }
        }
    }
}
