/*
 * A fragment for a control screen that turns touches on a round dial and several buttons into text
 * commands. Each command is written under the key "data" in the "mydata" preferences and then
 * announced by a bare "data" broadcast. Size feedback flows the other way: a "size" broadcast's
 * bytes go from Fragment2Receiver to Fragment2Handler, which highlights one of four size buttons.
 * The view is inflated once in onCreate and reused by onCreateView, so onDestroyView must detach
 * it, while the flags stop, tiaoshi, taiqi and sign are shared by the touch, click and handler
 * paths.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as both touch and click listener. The touch path handles the dial and the
 * press-and-hold buttons, and the click path handles one-shot buttons; both dispatch on the view
 * id.
 */
public class BlankFragment2 extends Fragment implements View.OnTouchListener, View.OnClickListener {
    /**
     * The round dial (R.id.image15). Its image level shows the pressed sector or the pause state:
     * 1 at rest, 2 paused, 3 and 4 for the lower sectors, 5 on deviceType 6.
     */
    private ImageButton imageView;
    //x轴中心点的位置
    private int x;
    //y轴中心点的位置
    private int y;
    /**
     * Built in onCreate on the main thread before the receiver is registered, because
     * Fragment2Receiver sends to it; its pending messages are dropped in onDestroy.
     */
    Fragment2Handler fragment2Handler;
    /**
     * Repeating timer for the hold-to-repeat buttons. Only one is started at a time because taiqi
     * blocks a second, and every release or cancel stops it.
     */
    private Timer timer;
    /**
     * True while a hold-to-repeat button is pressed and its timer runs; reset on ACTION_UP or
     * ACTION_CANCEL.
     */
    private boolean taiqi;
    private Context context;
    /**
     * Pause state of the dial. While true, the dial stays at level 2, its other sectors send
     * nothing, and text2 won't open the debug panel except on deviceType 6.
     */
    private boolean stop;
    /**
     * Inflated once in onCreate and returned by every onCreateView call.
     */
    private View view;
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by every branch and timer task that uses edit rather than a fresh
     * sharedPreferences.edit().
     */
    private SharedPreferences.Editor edit;
    private ImageView imageView1,imageView2,imageView3,imageView4,imageView5,imageView6,imageView7,imageView8;
    private ImageView fragment2image11,fragment2image12,fragment2image13,fragment2image14,fragment2image15,fragment2image16;
    private LinearLayout linearLayout1;
    private TextView textView2;
    TextView fragment2text6;
    /**
     * True while a debug panel is open. In that state the dial ignores touches and the four size
     * buttons ignore clicks.
     */
    private boolean tiaoshi;
    /**
     * Which size button is highlighted: 1 to 4 for image5 to image8, and 0 before any choice. It
     * tells the next choice which button to reset.
     */
    private int sign=0;
    private ConstraintLayout fragment2constraint1,fragment2constraint11;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * fragment instance.
     */
    Fragment2Receiver receiver;
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start so the linear layout follows the current deviceType; only type 3
        // shows it.
        if(MainActivity.deviceType==3){
            linearLayout1.setVisibility(View.VISIBLE);
        }else {
            linearLayout1.setVisibility(View.INVISIBLE);
        }

    }

    DecimalFormat df;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view comes from onCreate, not from inflater, so this just hands back the same instance
        // each time.
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Every command passes through this private file. The intents sent afterwards carry no
        // extras, so the command exists only as the stored "data" value.
        sharedPreferences = getActivity().getSharedPreferences("mydata", Context.MODE_PRIVATE);
        edit = sharedPreferences.edit();
        stop=false;
        fragment2Handler = new Fragment2Handler(this);
        //注册广播接收器
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("size");
        receiver = new Fragment2Receiver();
        getActivity().registerReceiver(receiver, myIntentFilter);
        // Inflating here with a null parent lets every view be looked up and wired in onCreate.
        // The layout is attached to a container only when onCreateView returns it.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_blank_fragment2, null);
        imageView = view.findViewById(R.id.image15);
        imageView.setOnTouchListener(this);
        //页面layout发生变化监听层
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取中心点的位置
                x = (imageView.getRight() - imageView.getLeft()) / 2;
                y = (imageView.getBottom() - imageView.getTop()) / 2;
                //取消监听层
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        df = new DecimalFormat("#0.00");
        imageView3 = view.findViewById(R.id.image3);
        imageView3.setOnClickListener(this);
        fragment2constraint1 = view.findViewById(R.id.fragment2constraint1);
        fragment2constraint11 = view.findViewById(R.id.fragment2constraint11);
        textView2 = view.findViewById(R.id.text2);
        textView2.setOnClickListener(this);
        imageView2 = view.findViewById(R.id.image2);
        imageView2.setOnTouchListener(this);
        imageView4 = view.findViewById(R.id.image4);
        imageView4.setOnTouchListener(this);
        imageView1 = view.findViewById(R.id.image1);
        imageView1.setOnClickListener(this);
        //获取线性布局
        linearLayout1 = view.findViewById(R.id.line1);
        imageView5 = view.findViewById(R.id.image5);
        imageView6 = view.findViewById(R.id.image6);
        imageView7 = view.findViewById(R.id.image7);
        imageView8 = view.findViewById(R.id.image8);
        fragment2image11=view.findViewById(R.id.fragment2image11);
        fragment2image12=view.findViewById(R.id.fragment2image12);
        fragment2image13=view.findViewById(R.id.fragment2image13);
        fragment2image14=view.findViewById(R.id.fragment2image14);
        fragment2image15=view.findViewById(R.id.fragment2image15);
        fragment2image16=view.findViewById(R.id.fragment2image16);

        // The buttons here are one-shot clicks, while fragment2image12, 14, 15 and 16 use touch so
        // they can repeat while held.
        imageView5.setOnClickListener(this);
        imageView6.setOnClickListener(this);
        imageView7.setOnClickListener(this);
        imageView8.setOnClickListener(this);
        fragment2image11.setOnClickListener(this);
        fragment2image13.setOnClickListener(this);
        fragment2image12.setOnTouchListener(this);
        fragment2image14.setOnTouchListener(this);
        fragment2image15.setOnTouchListener(this);
        fragment2image16.setOnTouchListener(this);
        fragment2text6 = view.findViewById(R.id.fragment2text6);

        // Sets visibility before the first onStart as well; onStart repeats the check and also
        // hides the layout for other types.
        if(MainActivity.deviceType==3){
            linearLayout1.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.image15) {
            // Debug mode switches the dial off entirely.
            if(!tiaoshi){
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //获取点击后的位置
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();
                    //将x轴的中心点看作原点，点击处与相对于x轴形成的角度，根据反余弦计算
                    //斜边长
                    int hypotenuse = (int) Math.sqrt((touchX - x) * (touchX - x) + (touchY - y) * (touchY - y));
                    //点击处的角度
                    double bili = Math.toDegrees(Math.acos((hypotenuse * hypotenuse + (x - touchX) * (x - touchX) - (y - touchY) * (y - touchY)) / (2.0 * (touchX - x) * hypotenuse)));
                    // Top sector, above the centre between 30 and 150 degrees, handles pause.
                    // Because this test comes first, the upper-left branch below is reached only
                    // at 150 degrees or more.
                    if (touchY < y && bili > 30 && bili < 150) {
                        // deviceType 6 doesn't toggle: each press shows level 5, keeps stop false
                        // and sends "暂停".
                        if(MainActivity.deviceType==6){
                            ((ImageButton) v).setImageLevel(5);
                            stop = false;
                            // commit writes the value synchronously, so it is stored before the
                            // broadcast goes out.
                            sharedPreferences.edit().putString("data", "暂停").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                        }else {

                        // Other device types toggle. The first press sends "暂停" and shows level 2,
                        // and the next press sends "暂停开" and returns to level 1.
                        if (!stop) {
                            if(MainActivity.deviceType==6){
                                ((ImageButton) v).setImageLevel(5);
                            }else {
                                ((ImageButton) v).setImageLevel(2);
                            }
                            sharedPreferences.edit().putString("data", "暂停").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                            stop = true;
                        } else {
                            ((ImageButton) v).setImageLevel(1);
                            sharedPreferences.edit().putString("data", "暂停开").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                            stop = false;}
                        }

                    } else if (touchX > x && touchY > y) {
                        if (!stop) {
                            ((ImageButton) v).setImageLevel(3);
                            sharedPreferences.edit().putString("data", "关机").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                        }


                    } else if (touchX > x && touchY < y && bili < 30) {
                        if (!stop) {
                            ((ImageButton) v).setImageLevel(3);
                            sharedPreferences.edit().putString("data", "关机").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                        }


                    } else if (touchX < x && touchY > y) {
                        if (!stop) {
                            ((ImageButton) v).setImageLevel(4);
                            sharedPreferences.edit().putString("data", "开机").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                        }


                    } else if (touchX < x && touchY < y && bili > 120) {
                        if (!stop) {
                            ((ImageButton) v).setImageLevel(4);
                            sharedPreferences.edit().putString("data", "开机").commit();
                            getActivity().sendBroadcast(new Intent("data"));
                        }


                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release restores level 1 only when not paused, so level 2 stays visible
                    // while stop is true.
                    if (!stop) {
                        ((ImageButton) v).setImageLevel(1);
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (!stop) {
                        ((ImageButton) v).setImageLevel(1);
                    }

                }}
        } else if (v.getId() == R.id.image2) {
                // Hold to repeat: the press sends "前移" at once, then the timer repeats it every
                // 1250 ms, after a first delay of 1250 ms, until release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setImageLevel(2);
                    sharedPreferences.edit().putString("data", "前移").apply();
                    context.sendBroadcast(new Intent("data"));

                    // taiqi prevents a second timer if another DOWN arrives while one is running.
                    if (!taiqi) {
                        taiqi = true;
                        timer = new Timer();
                        // TimerTask.run executes on the Timer's own background thread, not the
                        // main thread; it only writes the preference and broadcasts.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data", "前移").apply();
                                context.sendBroadcast(new Intent("data"));
                            }
                        }, 1250, 1250);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    // A cancelled Timer can't be scheduled again, which is why each press builds a
                    // new one.
                    if (timer != null) {
                        timer.cancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                }}else if (v.getId() == R.id.image4) {
                // Same hold-to-repeat as image2 but with "后移", written with commit on each repeat.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setImageLevel(2);
                    sharedPreferences.edit().putString("data", "后移").commit();
                    context.sendBroadcast(new Intent("data"));

                    if (!taiqi) {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sharedPreferences.edit().putString("data", "后移").commit();
                                context.sendBroadcast(new Intent("data"));
                            }
                        }, 1250, 1250);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                }}else if (v.getId() == R.id.fragment2image12) {
                // Panel variant of "前移". It writes through the shared editor and repeats every 100
                // ms, much faster than image2's 1250 ms.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setImageLevel(2);
                    edit.putString("data", "前移").apply();
                    context.sendBroadcast(new Intent("data"));

                    if (!taiqi) {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                edit.putString("data", "前移").apply();
                                context.sendBroadcast(new Intent("data"));
                            }
                        }, 100, 100);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                }

        }else if (v.getId() == R.id.fragment2image14) {
                // Panel variant of "后移", also repeated every 100 ms while held.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setImageLevel(2);
                    edit.putString("data", "后移").apply();
                    context.sendBroadcast(new Intent("data"));

                    if (!taiqi) {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                edit.putString("data", "后移").apply();
                                context.sendBroadcast(new Intent("data"));
                            }
                        }, 100, 100);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                }

        }else if (v.getId() == R.id.fragment2image15) {
                // Sends "前后前移" on press and then every 700 ms while held.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setImageLevel(2);
                    edit.putString("data", "前后前移").apply();
                    context.sendBroadcast(new Intent("data"));

                    if (!taiqi) {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                edit.putString("data", "前后前移").apply();
                                context.sendBroadcast(new Intent("data"));
                            }
                        }, 700, 700);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                }

        }else if (v.getId() == R.id.fragment2image16) {
                // Sends "前后后移" on press and then every 700 ms while held.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setImageLevel(2);
                    edit.putString("data", "前后后移").apply();
                    context.sendBroadcast(new Intent("data"));

                    if (!taiqi) {
                        taiqi = true;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                edit.putString("data", "前后后移").apply();
                                context.sendBroadcast(new Intent("data"));
                            }
                        }, 700, 700);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setImageLevel(1);
                    taiqi = false;
                    if (timer != null) {
                        timer.cancel();
                    }

                }

        }
        return true;
    }
    @Override
    public void onClick(View v) {
        // Sends "OK" and shows a save toast; fragment2image11 does the same on the other panel.
        if (v.getId() == R.id.image1) {
            edit.putString("data", "OK").apply();
            context.sendBroadcast(new Intent("data"));
            ShowToast.showToast(getActivity(), "保存成功");

        } else if (v.getId() == R.id.image2) {
            sharedPreferences.edit().putString("data", "前移").commit();
            getActivity().sendBroadcast(new Intent("data"));

        } else if (v.getId() == R.id.text2) {
            // Opens a debug panel. deviceType 6 uses fragment2constraint11 and skips the pause
            // check, while other types use fragment2constraint1 and only when not paused. Both set
            // tiaoshi and send "USB控制关".
            if(MainActivity.deviceType==6){
                tiaoshi = true;
                textView2.setVisibility(View.GONE);
                fragment2constraint11.setVisibility(View.VISIBLE);
                fragment2text6.setText("点击返回 打开USB联动");
                edit.putString("data", "USB控制关").apply();
                context.sendBroadcast(new Intent("data"));
            }else {
                //判断暂停的设置
                if (stop) {
                ShowToast.showToast(getActivity(), "请先取消暂停");
            } else {
                tiaoshi = true;
                fragment2constraint1.setVisibility(View.VISIBLE);
                textView2.setVisibility(View.GONE);
                fragment2text6.setText("点击返回 打开USB联动");
                sharedPreferences.edit().putString("data", "USB控制关").commit();
                getActivity().sendBroadcast(new Intent("data"));
            }
            }

        } else if (v.getId() == R.id.image3) {
            // Closes fragment2constraint1, leaves debug mode and sends "USB控制开"; fragment2image13
            // does the same for fragment2constraint11.
            tiaoshi = false;
            textView2.setVisibility(View.VISIBLE);
            fragment2constraint1.setVisibility(View.GONE);
            fragment2text6.setText("点击调试 关闭USB联动");
            sharedPreferences.edit().putString("data", "USB控制开").commit();
            getActivity().sendBroadcast(new Intent("data"));
        } else if (v.getId() == R.id.image4) {
            sharedPreferences.edit().putString("data", "后移").commit();
            getActivity().sendBroadcast(new Intent("data"));
        }else if (v.getId()==R.id.image5){
            // Size buttons act as a radio group: the chosen one gets its _p image, and the one
            // recorded in sign gets its plain image back. Example: with sign 2, a click on image7
            // sets btn_100_p, restores btn_88 on image6 and sets sign to 3. Clicking the button
            // already chosen leaves it highlighted.
            if (!tiaoshi) {
                imageView5.setImageResource(R.drawable.btn_80_p);
                // The command is the size as text: "80", "88", "100" or "120".
                sharedPreferences.edit().putString("data", "80").commit();
                getActivity().sendBroadcast(new Intent("data"));
                if(sign==2){
                    imageView6.setImageResource(R.drawable.btn_88);
                }else if(sign==3){
                    imageView7.setImageResource(R.drawable.btn_100);
                }else if(sign==4){
                    imageView8.setImageResource(R.drawable.btn_120);
                }
                sign=1;
            }
        }else if (v.getId()==R.id.image6){
            if (!tiaoshi) {
                imageView6.setImageResource(R.drawable.btn_88_p);
                sharedPreferences.edit().putString("data", "88").commit();
                getActivity().sendBroadcast(new Intent("data"));
                if(sign==1){
                    imageView5.setImageResource(R.drawable.btn_80);
                }else if(sign==3){
                    imageView7.setImageResource(R.drawable.btn_100);
                }else if(sign==4){
                    imageView8.setImageResource(R.drawable.btn_120);
                }
                sign=2;
            }
        }else if (v.getId()==R.id.image7){
            if (!tiaoshi) {
                imageView7.setImageResource(R.drawable.btn_100_p);
                sharedPreferences.edit().putString("data", "100").commit();
                getActivity().sendBroadcast(new Intent("data"));
                if(sign==1){
                    imageView5.setImageResource(R.drawable.btn_80);
                }else if(sign==2){
                    imageView6.setImageResource(R.drawable.btn_88);
                }else if(sign==4){
                    imageView8.setImageResource(R.drawable.btn_120);
                }
                sign=3;
            }
        }else if (v.getId()==R.id.image8){
            if (!tiaoshi) {
                imageView8.setImageResource(R.drawable.btn_120_p);
                sharedPreferences.edit().putString("data", "120").commit();
                getActivity().sendBroadcast(new Intent("data"));
                if(sign==1){
                    imageView5.setImageResource(R.drawable.btn_80);
                }else if(sign==2){
                    imageView6.setImageResource(R.drawable.btn_88);
                }else if(sign==3){
                    imageView7.setImageResource(R.drawable.btn_100);
                }
                sign=4;
            }
        }else if (v.getId() == R.id.fragment2image11) {
            edit.putString("data", "OK").apply();
            context.sendBroadcast(new Intent("data"));
            ShowToast.showToast(getActivity(), "保存成功");
        }else if (v.getId() == R.id.fragment2image12) {
            edit.putString("data", "前移").apply();
            context.sendBroadcast(new Intent("data"));
        }else if (v.getId() == R.id.fragment2image13) {
            tiaoshi = false;
            textView2.setVisibility(View.VISIBLE);
            fragment2constraint11.setVisibility(View.GONE);
            fragment2text6.setText("点击调试 关闭USB联动");
            edit.putString("data", "USB控制开").apply();
            context.sendBroadcast(new Intent("data"));
        }else if (v.getId() == R.id.fragment2image14) {
            edit.putString("data", "后移").apply();
            context.sendBroadcast(new Intent("data"));
        }else if (v.getId() == R.id.fragment2image15) {
            edit.putString("data", "前后前移").apply();
            context.sendBroadcast(new Intent("data"));
        }else if (v.getId() == R.id.fragment2image16) {
            edit.putString("data", "前后后移").apply();
            context.sendBroadcast(new Intent("data"));
        }


    }
    //系统几乎销毁，移除广播接收器，并且移除该frag中的handler消息和所有的callback
    @Override
    public void onDestroy() {
        // Pending handler messages are dropped so none reach the views after this point. The
        // receiver is unregistered to match onCreate, and any running repeat timer is stopped.
        super.onDestroy();
        System.out.println("销毁fragment2");
        fragment2Handler.removeCallbacksAndMessages(null);
        getActivity().unregisterReceiver(receiver);
        if (timer != null) {
            timer.cancel();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        System.out.println("暂停fragment2");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView returns this same view, so it must be detached from its old parent
        // here, because a view that still has a parent can't be added to another.
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
        }
        System.out.println("销毁view");
    }

    /**
     * Walks the tree depth first, clearing each background drawable's callback, then empties each
     * ViewGroup. AdapterView is skipped because it doesn't support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so queued messages don't keep
     * the fragment strongly reachable.
     */
    public static class Fragment2Handler extends Handler {
        WeakReference<Fragment> weakReference;

        public Fragment2Handler(Fragment blankFragment2) {
            this.weakReference = new WeakReference<>(blankFragment2);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cast to BlankFragment2 because it reads private fields; onCreate passes this
            // fragment to the constructor.
            BlankFragment2 blankFragment2 = (BlankFragment2) weakReference.get();
            // Fragment2Receiver sends what 1 with the byte array from the "size" broadcast.
            if (msg.what == 1) {
                byte[] reply = (byte[]) msg.obj;
                // Arrays of 6 bytes or fewer have no index 6 and are ignored.
                if (reply == null || reply.length <= 6) {
                    return;
                }
                byte b = reply[6];
                int sizeCode;
                try {
                    // The byte is turned into hex text and read back as decimal. So 0x03 gives 3,
                    // 0x10 gives 10, which matches no branch, and 0x0A gives "a", which throws and
                    // is ignored.
                    sizeCode = Integer.parseInt(Integer.toHexString(b));
                } catch (NumberFormatException e) {
                    return;
                }
                System.out.println("输出s的值" + sizeCode);
                // Codes 1 to 4 highlight image5 to image8 the same way a click does, and reset the
                // previous button recorded in sign, but send no command back.
                if (sizeCode == 1) {
                    blankFragment2.imageView5.setImageResource(R.drawable.btn_80_p);
                    if(blankFragment2.sign==2){
                        blankFragment2.imageView6.setImageResource(R.drawable.btn_88);
                    }else if(blankFragment2.sign==3){
                        blankFragment2.imageView7.setImageResource(R.drawable.btn_100);
                    }else if(blankFragment2.sign==4){
                        blankFragment2.imageView8.setImageResource(R.drawable.btn_120);
                    }
                    blankFragment2.sign=1;
                } else if (sizeCode == 2) {
                    blankFragment2.imageView6.setImageResource(R.drawable.btn_88_p);
                    if(blankFragment2.sign==1){
                        blankFragment2.imageView5.setImageResource(R.drawable.btn_80);
                    }else if(blankFragment2.sign==3){
                        blankFragment2.imageView7.setImageResource(R.drawable.btn_100);
                    }else if(blankFragment2.sign==4){
                        blankFragment2.imageView8.setImageResource(R.drawable.btn_120);
                    }
                    blankFragment2.sign=2;
                } else if (sizeCode == 3) {
                    blankFragment2.imageView7.setImageResource(R.drawable.btn_100_p);
                    if(blankFragment2.sign==1){
                        blankFragment2.imageView5.setImageResource(R.drawable.btn_80);
                    }else if(blankFragment2.sign==2){
                        blankFragment2.imageView6.setImageResource(R.drawable.btn_88);
                    }else if(blankFragment2.sign==4){
                        blankFragment2.imageView8.setImageResource(R.drawable.btn_120);
                    }
                    blankFragment2.sign=3;
                } else if (sizeCode == 4) {
                    blankFragment2.imageView8.setImageResource(R.drawable.btn_120_p);
                    if(blankFragment2.sign==1){
                        blankFragment2.imageView5.setImageResource(R.drawable.btn_80);
                    }else if(blankFragment2.sign==2){
                        blankFragment2.imageView6.setImageResource(R.drawable.btn_88);
                    }else if(blankFragment2.sign==3){
                        blankFragment2.imageView7.setImageResource(R.drawable.btn_100);
                    }
                    blankFragment2.sign=4;
                }

            }
        }
    }

    /**
     * Inner rather than static because it needs fragment2Handler of the enclosing fragment.
     */
    public class Fragment2Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("收到广播2222");
            // The filter built in onCreate holds only "size". The "value" bytes are queued as a
            // what 1 message for handleMessage.
            if (intent.getAction().equals("size")) {
                byte[] shuaxin = intent.getByteArrayExtra("value");
                Message message = new Message();
                message.what = 1;
                message.obj = shuaxin;
                fragment2Handler.sendMessage(message);
            }
        }
    }
}
