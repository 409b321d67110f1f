/*
 * A screen that shows a strength level, reported by some other part of the app, and lets the user
 * lower or raise it. onCreate registers a receiver for the action "fragment10" and then broadcasts
 * the query command through the shared "data" preference. Each reply carries a byte array in the
 * extra "value". The receiver passes it as message 1 to a handler, which reads the last two bytes
 * as an unsigned number, stores it in the static level and shows it. The two image keys send
 * decrease and increase commands the same way, and onDestroy removes pending messages and
 * unregisters the receiver.
 */
package com.fenrovo.intelligentcabinet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenrovo.intelligentcabinet.MyInterface.IBackInterface;

import java.lang.ref.WeakReference;

public class BlankFragment10 extends Fragment implements View.OnClickListener {
    ImageView imageView11;
    ImageView imageView10;
    /**
     * Static, so the last reported level outlives fragment recreation and onCreateView can show it
     * before a new reply arrives.
     */
    static int level;
    LinearLayout linearLayout9;
    boolean power;
    Fragment10Receiver receiver;
    private boolean destroy;
    Myhandler5 myhandler5;
    private SharedPreferences sharedPreferences;
    TextView textView5;
    boolean first;
    private IBackInterface iBackInterface;
    public BlankFragment10() {
        // Required empty public constructor
    }

    public boolean isDestroy() {
        return destroy;
    }

    public void setDestroy(boolean destroy) {
        this.destroy = destroy;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myhandler5=new Myhandler5(this);
        sharedPreferences = getActivity().getSharedPreferences("mydata", Activity.MODE_PRIVATE);
        receiver=new Fragment10Receiver(this);
        IntentFilter filter =new IntentFilter();
        filter.addAction("fragment10");
        // Registered before the query is broadcast, so a reply sent in answer to it is not missed.
        getActivity().registerReceiver(receiver,filter);
        power=true;
        first=true;
        // apply updates the in-memory value at once and writes to disk later, so a reader using
        // the same preferences instance in this process already sees the new command.
        sharedPreferences.edit().putString("data","查询力度").apply();
        getActivity().sendBroadcast(new Intent("data"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Casting the host activity requires it to implement IBackInterface; otherwise this throws
        // ClassCastException.
        iBackInterface=(IBackInterface)getActivity();
        iBackInterface.setSelectedFragment(this);

        View view= inflater.inflate(R.layout.fragment_blank_fragment10, container, false);
        imageView10=view.findViewById(R.id.image10);
        imageView10.setOnClickListener(this);
        imageView11=view.findViewById(R.id.image11);
        imageView11.setOnClickListener(this);
        linearLayout9=view.findViewById(R.id.line9);
        linearLayout9.setOnClickListener(this);


        textView5=view.findViewById(R.id.textView5);
        textView5.setText("当前  "+level);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.line9:
                getActivity().onBackPressed();
                break;
            case R.id.image10://力度-
                power=true;
                sharedPreferences.edit().putString("data","力-").apply();
                getActivity().sendBroadcast(new Intent("data"));
                break;
            case R.id.image11://力度+
                power=true;
                sharedPreferences.edit().putString("data","力+").apply();
                getActivity().sendBroadcast(new Intent("data"));
                break;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pending level messages are dropped so none is handled after destruction.
        myhandler5.removeCallbacksAndMessages(null);
        power=false;
        getActivity().unregisterReceiver(receiver);
        setDestroy(true);
    }
    /**
     * Holds the fragment weakly so the registered receiver alone does not keep it in memory.
     */
    public static class Fragment10Receiver extends BroadcastReceiver {
        WeakReference<Fragment> reference;
        public Fragment10Receiver(Fragment fragment10) {
            reference = new WeakReference<>(fragment10);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            BlankFragment10 fragment = (BlankFragment10) reference.get();
            if (intent.getAction().equals("fragment10")) {

                byte[] bytes=intent.getByteArrayExtra("value");
                Message message=new Message();
                message.what=1;
                message.obj=bytes;
                // The handler was created in onCreate, so the view update runs on that thread's
                // looper rather than in the receiver.
                fragment.myhandler5.sendMessage(message);


            }

        }
    }
    public static class Myhandler5 extends Handler {
        WeakReference<Fragment> weakReference;

        public Myhandler5(Fragment fragment) {
            weakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            BlankFragment10 fragment = (BlankFragment10) weakReference.get();

            if (msg.what == 1) {
                fragment.first=false;
                byte[] bytes=(byte[])msg.obj;
                byte[] levelBytes=new byte[2];
                // The level is taken from the last two bytes in big-endian order; an array shorter
                // than two bytes makes arraycopy throw.
                System.arraycopy(bytes,bytes.length-2,levelBytes,0,2);
                // For example, a reply ending in 0x01 0x2C gives the hex text "012c", which parses
                // as 300.
                level=Integer.parseInt(fragment.bytesToHex(levelBytes),16);
                fragment.textView5.setText("当前  "+level);
            }
        }
    }
    public   String bytesToHex(byte[] bArray) {

        StringBuffer sb = new StringBuffer();
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF drops the sign extension: byte 0xF0 is -16, which would print as
            // "fffffff0", but masked it prints "f0"; a value such as 0x05 prints "5" and is padded
            // to "05".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp);
        }
        return sb.toString();
    }

}
