/*
 * A settings screen whose nine clickable rows all share one onClick switch keyed by view id. Three
 * mode rows and the screen-model row open a Dialog3 confirmation, which stores its last argument
 * under preference key "data" and sends the "data" broadcast when confirmed. The two fan-speed
 * rows store their value and broadcast straight away, with no confirmation. Two other rows start
 * activities, and one hands back navigation to the host. The host activity must implement
 * IBackInterface2, because onCreateView casts it and passes this fragment to setFragment.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.fenrovo.intelligentcabinet.Dialog.ShowSnackBar;
import com.fenrovo.intelligentcabinet.MyInterface.IBackInterface2;

public class BlankFragment9 extends Fragment implements View.OnClickListener {
    private ConstraintLayout fragment9constraintLayout;
    private ShowSnackBar showSnackBar;
    /**
     * Starts false and becomes true only in onDestroy, so isDestroy tells whether this fragment
     * instance has been destroyed.
     */
    private boolean destroy;
    SharedPreferences sharedPreferences;

    private Context context;
    private IBackInterface2 iBackInterface2;

    public boolean isDestroy() {
        return destroy;
    }

    public void setDestroy(boolean destroy) {
        this.destroy = destroy;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once in onCreate so onClick can pass it to Dialog3. It is the host activity,
        // not a view context.
        context = getActivity();
        showSnackBar=new ShowSnackBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity does not implement IBackInterface2.
        iBackInterface2= (IBackInterface2) getActivity();
        iBackInterface2.setFragment(this);
        View view =inflater.inflate(R.layout.fragment_blank_fragment9, container, false);
        // The file "mydata" and key "data" are shared with Dialog3, which writes the same key.
        sharedPreferences= getActivity().getSharedPreferences("mydata",Context.MODE_PRIVATE);
        LinearLayout line1=view.findViewById(R.id.line1);
        LinearLayout line2=view.findViewById(R.id.line2);
        LinearLayout line3=view.findViewById(R.id.line3);
        LinearLayout line4=view.findViewById(R.id.line4);
        LinearLayout line5=view.findViewById(R.id.line5);
        LinearLayout line6=view.findViewById(R.id.line6);
        LinearLayout line7=view.findViewById(R.id.line7);
        LinearLayout line8=view.findViewById(R.id.line8);
        LinearLayout line9=view.findViewById(R.id.fragmentline9);
        fragment9constraintLayout=view.findViewById(R.id.fragment9constraintLayout);
        // Every row uses this fragment as its listener, and onClick tells them apart by view id.
        line1.setOnClickListener(this);
        line2.setOnClickListener(this);
        line3.setOnClickListener(this);
        line4.setOnClickListener(this);
        line5.setOnClickListener(this);
        line6.setOnClickListener(this);
        line7.setOnClickListener(this);
        line8.setOnClickListener(this);
        line9.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // A clicked view whose id has no case does nothing. Each dialog case builds a fresh
        // Dialog3, and its last argument is the value written under "data" only if the user
        // confirms.
        switch (v.getId()){
            case R.id.line1:
                Dialog3 dialog3=new Dialog3();
                dialog3.dialog(context,"更改为USB模式","确定更改吗?","USB模式");
                break;
            case R.id.line2:
                Dialog3 dialog31=new Dialog3();
                dialog31.dialog(context,"更改为NEC模式","确定更改吗?","NEC模式");
                break;
            case R.id.line3:
                Dialog3 dialog32=new Dialog3();
                dialog32.dialog(context,"更改为时间模式","确定更改吗?","时间模式");
                break;
            case R.id.line4:
                getActivity().sendBroadcast(new Intent("data"));
                // commit writes to disk synchronously on the calling thread, while Dialog3 saves
                // the same key with apply.
                sharedPreferences.edit().putString("data","风扇转速+").commit();
                showSnackBar.showSnackBar(fragment9constraintLayout,"更改成功");
                break;
            case R.id.line5:
                getActivity().sendBroadcast(new Intent("data"));
                sharedPreferences.edit().putString("data","风扇转速-").commit();
                showSnackBar.showSnackBar(fragment9constraintLayout,"更改成功");
                break;
            case R.id.line6:
                startActivity(new Intent(getActivity(), Main12Activity.class));
                break;
            // The ninth row's id is fragmentline9, not line9, so it gets its own case here.
            case R.id.fragmentline9:
                Dialog3 dialog33=new Dialog3();
                dialog33.dialog(context,"更改屏幕型号","确定更改吗?","屏幕型号更改");
                break;
            case R.id.line7:
                startActivity(new Intent(getActivity(),Main9Activity.class));
                break;
            case R.id.line8:
                // Hands off to the activity's back handling instead of removing this fragment
                // directly.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set only after super.onDestroy has run.
        setDestroy(true);
    }
}
