/*
 * A remote-control key pad in a fragment: each key stores a command string under the key "data" in
 * the private preferences file "mydata" and then sends a broadcast with action "data", which
 * carries no extras, so the command travels only through that stored value. The direction keys and
 * the two volume keys use touch listeners. A press sends the command once, then starts a Timer
 * that repeats it until the finger lifts or the gesture is cancelled. The other keys use click
 * listeners and send one command per click. The image level of image3 shows which direction key is
 * held. The view is built once in onCreate and reused by onCreateView, and onDestroyView detaches
 * it from its container so it can be attached again.
 */
package com.fenrovo.intelligentcabinet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class BlankFragment extends Fragment implements View.OnTouchListener, View.OnClickListener{
    private ImageButton imageView;
    private View view;
    /**
     * True while a repeat timer is running for the current press; it stops a repeated ACTION_DOWN
     * from starting a second Timer before release resets it.
     */
    private boolean taiqi;
    /**
     * Timer of the latest press, cancelled on release, cancel or destroy; a cancelled Timer can't
     * be scheduled again, so each new press creates a fresh one.
     */
    Timer timer;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so it is shared by every instance: it is cleared in onCreate and set in onDestroy,
     * and holds whichever of these ran last.
     */
    static boolean destroy;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


            // Returns the view inflated in onCreate instead of inflating a new one, so the same
            // view and its listeners are reused whenever the fragment's view is recreated.
            return view;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getActivity().getSharedPreferences("mydata", Activity.MODE_PRIVATE);
        // No container exists yet in onCreate, so the layout is inflated without a parent, and
        // layout parameters declared on its root element are not generated.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_blank,null);
        destroy=false;


        imageView = view.findViewById(R.id.image3);
        // These keys take touch events so holding them can repeat the command, whereas the images
        // registered for clicks send a single command.
        view.findViewById(R.id.button1).setOnTouchListener(this);
        view.findViewById(R.id.button2).setOnTouchListener(this);
        view.findViewById(R.id.button3).setOnTouchListener(this);
        view.findViewById(R.id.button4).setOnTouchListener(this);
        view.findViewById(R.id.button5).setOnTouchListener(this);
        view.findViewById(R.id.image1).setOnClickListener(this);
        view.findViewById(R.id.fragmentimage2).setOnClickListener(this);
        view.findViewById(R.id.image6).setOnClickListener(this);
        view.findViewById(R.id.image7).setOnClickListener(this);
        view.findViewById(R.id.image4).setOnClickListener(this);
        view.findViewById(R.id.fragmentimage5).setOnTouchListener(this);
        view.findViewById(R.id.fragmentimage8).setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // On press the key shows its image level, stores its command, broadcasts it, and for
        // repeating keys starts the repeat timer.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            switch (view.getId()) {
                case R.id.button1://左
                    imageView.setImageLevel(3);
                    // commit writes synchronously, so the new value is stored before the broadcast
                    // goes out.
                    sharedPreferences.edit().putString("data","左").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    // If a timer is already running for this press, no second one is started.
                    if (taiqi)
                        ;
                    else {
                        taiqi = true;
                        timer = new Timer();
                        // The first repeat comes after 1000 ms and then every 200 ms; for example,
                        // holding the key for just over 2 s gives the initial send plus repeats at
                        // 1.0, 1.2, 1.4, 1.6, 1.8 and 2.0 s, six in all.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own background thread, not the UI thread,
                                // and only touches preferences and broadcasts, never views.
                                sharedPreferences.edit().putString("data","左").commit();
                                getActivity().sendBroadcast(new Intent("data"));

                            }
                        }, 1000, 200);
                    }
                    break;
                // The centre key sends once and starts no timer, so holding it does not repeat.
                case R.id.button5:
                    imageView.setImageLevel(2);
                    sharedPreferences.edit().putString("data","OK").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    System.out.println("中心");
                    break;
                case R.id.button3:
                    imageView.setImageLevel(5);
                    sharedPreferences.edit().putString("data","下").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    if (taiqi)
                        ;
                    else {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data","下").commit();
                                getActivity().sendBroadcast(new Intent("data"));
                            }
                        }, 1000,200);
                    }
                    break;
                case R.id.button4:
                    imageView.setImageLevel(6);
                    sharedPreferences.edit().putString("data","上").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    if (taiqi)
                        ;
                    else {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data","上").commit();
                                getActivity().sendBroadcast(new Intent("data"));
                            }
                        }, 1000,200);
                    }
                    break;
                case R.id.button2:
                    imageView.setImageLevel(4);
                    sharedPreferences.edit().putString("data","右").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    if (taiqi)
                        ;
                    else {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data","右").commit();
                                getActivity().sendBroadcast(new Intent("data"));
                            }
                        }, 1000, 200);
                    }
                    break;
                // The volume keys repeat like the direction keys but leave the image level
                // unchanged.
                case R.id.fragmentimage5://音量-

                    sharedPreferences.edit().putString("data","音量-").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    if (taiqi)
                        ;
                    else {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data","音量-").commit();
                                getActivity().sendBroadcast(new Intent("data"));
                            }
                        }, 1000, 200);
                    }
                    break;
                case R.id.fragmentimage8:
                    sharedPreferences.edit().putString("data","音量+").commit();
                    getActivity().sendBroadcast(new Intent("data"));
                    if (taiqi)
                        ;
                    else {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data","音量+").commit();
                                getActivity().sendBroadcast(new Intent("data"));
                            }
                        }, 1000, 200);
                    }
                    break;
            }
        } else if (MotionEvent.ACTION_UP== motionEvent.getAction()) {
            // Release restores level 1 and stops the repeat; clearing taiqi lets the next press
            // start a new timer.
            imageView.setImageLevel(1);
            if (timer != null) {
                timer.cancel();
            }
            taiqi = false;
        }
        else if (MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
            imageView.setImageLevel(1);
            if (timer != null) {
                timer.cancel();
            }
            taiqi = false;
        }
        // Returning false leaves the event to the view's own touch handling.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.image1:

                sharedPreferences.edit().putString("data", "开机").commit();
                getActivity().sendBroadcast(new Intent("data"));
                break;

            case R.id.fragmentimage2:
                sharedPreferences.edit().putString("data", "信源").commit();
                getActivity().sendBroadcast(new Intent("data"));
                break;

            case R.id.image6:
                sharedPreferences.edit().putString("data", "home").commit();
                getActivity().sendBroadcast(new Intent("data"));
                break;

            case R.id.image7:
                sharedPreferences.edit().putString("data", "返回").commit();
                getActivity().sendBroadcast(new Intent("data"));
                break;
            case R.id.image4:
                sharedPreferences.edit().putString("data", "菜单").commit();
                getActivity().sendBroadcast(new Intent("data"));
                break;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        System.out.println("销毁fragment1");
        destroy=true;
        // Cancelling here stops the repeating broadcasts once the fragment is gone, even if no
        // release event arrived.
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("暂停franment1");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        // A view that still has a parent can't be added to another one, so the reused view is
        // detached before onCreateView hands it out again; removeAllViewsInLayout clears every
        // child of that container, not only this view.
        ViewGroup parentViewGroup = (ViewGroup) view.getParent();

        if (parentViewGroup != null) {
            // 清除所有子视图
            parentViewGroup.removeAllViewsInLayout();
        }

        System.out.println("销毁view1");

    }

    /**
     * Recursively clears each background drawable's callback and removes children; AdapterView is
     * skipped because its removeAllViews throws UnsupportedOperationException, so its children are
     * not visited either.
     */
    private void unbindDrawables(View view){
        if(view.getBackground()!=null){
            view.getBackground().setCallback(null);
        }
        if(view instanceof ViewGroup && !(view instanceof AdapterView)){
            for(int i=0;i<((ViewGroup) view).getChildCount();i++){
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
