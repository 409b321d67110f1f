/*
 * Runs the main screen: a tab strip over a pager, a side drawer with account entries, and
 * background threads that report the phone's location for the current Bluetooth device. init binds
 * the views, registers for EventBus events and starts a version query once per process. For device
 * types 1 to 6, init also starts a thread that waits, reads the last network fix, geocodes it and
 * posts it through setLocation. The drawer's name and avatar are filled from a sticky SetUserInfo
 * event or from Main7Handler messages, with CacheImage and the "pass" preferences as fallback. All
 * Volley calls share the requestQueue created in init, so init must run before getVersion, getHead
 * or setLocation.
 */
package com.fenrovo.intelligentcabinet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.fenrovo.intelligentcabinet.MyClass.GetJsonObject;
import com.fenrovo.intelligentcabinet.MyClass.SetUserInfo;
import com.fenrovo.intelligentcabinet.Unite.CacheImage;
import com.fenrovo.intelligentcabinet.Unite.VolleyRequest;
import com.fenrovo.intelligentcabinet.myData.GlobalData;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Main7Activity extends AppCompatActivity implements View.OnClickListener{

    /**
     * menuImage and headImage are both clipped to circles and both receive the avatar bitmap
     * whenever it changes; infoImage opens Main2Activity.
     */
    ImageView menuImage,infoImage,headImage,placeholderImage,placeholderImage100;
    DrawerLayout drawerLayout;
    private LocationManager locationManager;
    TextView nameText,logoutText;
    LinearLayout item2Layout,item3Layout,item4Layout,item5Layout;
    private RequestQueue requestQueue;
    private Main7Handler handler;
    SharedPreferences sharedPreferences;
    private EventBus eventBus;
    /**
     * Device type recorded at the last init or onNewIntent; onNewIntent compares it with
     * MainActivity.deviceType to decide whether the pager has to be rebuilt.
     */
    private int leixing;
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter2 viewPagerAdapter;
    Flag flag;
    public static boolean login;
    /**
     * Read from the "pass" preferences in init, each defaulting to an empty string when nothing
     * was stored.
     */
    String zhanghao,mima;
    /**
     * Static, so it outlives this activity: the version query runs once per process, not once per
     * onCreate.
     */
    static boolean versionChecked;//是否已检查过版本
    /**
     * Both are parsed with Float.parseFloat in getVersion and kept static alongside
     * versionChecked.
     */
    static float serverVersion,appVersion;
    private String id;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always lands in the hint branch, because the current time minus 0 is far above 2000.
     */
    long exitTime=0;
    Handler secondHandler;
    /**
     * Clips a view to the oval inscribed in its current bounds, so a square view becomes a circle;
     * it only takes effect together with setClipToOutline(true).
     */
    ViewOutlineProvider circleOutline=new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0,0,view.getWidth(),view.getHeight());
        }
    };

    /**
     * Uses a fixed 50 by 50 pixel oval at the top-left corner, whatever the view's size.
     */
    ViewOutlineProvider smallCircleOutline=new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0,0,50,50);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main7);
        // Registered so that finishAllActivity, called from the logout dialog or a quick second
        // back press, also closes this screen; onDestroy removes it again.
        ActivityControl.addActivity(this);
        System.out.println("main7activity创建");
        init();
    }

    /**
     * Order matters here: eventBus.register delivers a pending sticky SetUserInfo at once, and
     * that handler touches nameText, headImage, menuImage and sharedPreferences, so all of them
     * are assigned before registration.
     */
    public void init(){
        leixing= MainActivity.deviceType;
        String bluetoothId="";
        // Removes the colons from MainActivity.address, e.g. "12:34:56" becomes "123456"; with a
        // null address the id stays "" and is still added to GlobalData below.
        if(MainActivity.address!=null){
            String[] addressParts=MainActivity.address.split(":");
            for(int i=0;i<addressParts.length;i++){
                bluetoothId+=addressParts[i];
            }
        }

        menuImage=findViewById(R.id.image20);
        menuImage.setOnClickListener(this);
        drawerLayout=findViewById(R.id.drawerLayout);
        infoImage=findViewById(R.id.image21);
        infoImage.setOnClickListener(this);
        // One queue for every Volley request made by this activity; getVersion just below needs it
        // to exist already.
        requestQueue=Volley.newRequestQueue(this);
        // Created before getVersion so that a version response can post message 1 to it.
        handler=new Main7Handler(this);
        if(!versionChecked){
            getVersion();//获取APP上的版本和服务器上的版本的内容
            versionChecked=true;
        }
        viewPager=findViewById(R.id.viewPager);
        // Built on the support fragment manager; onNewIntent swaps in a new adapter when switching
        // to or from device type 1.
        viewPagerAdapter=new ViewPagerAdapter2(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout=findViewById(R.id.tablayout);
        tabLayout.setUnboundedRipple(true);
        // A transparent indicator hides the selection bar; setupWithViewPager then fills the tabs
        // from the adapter and keeps tab and page selection in step.
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        item2Layout=findViewById(R.id.line2);
        item2Layout.setOnClickListener(this);
        item3Layout=findViewById(R.id.line3);
        item3Layout.setOnClickListener(this);
        item4Layout=findViewById(R.id.line4);
        item4Layout.setOnClickListener(this);
        item5Layout=findViewById(R.id.line5);
        item5Layout.setOnClickListener(this);
        headImage=findViewById(R.id.imageview1);
        headImage.setOutlineProvider(circleOutline);
        headImage.setClipToOutline(true);
        headImage.setOnClickListener(this);
        nameText=findViewById(R.id.text);
        logoutText=findViewById(R.id.textview6);
        logoutText.setOnClickListener(this);
        menuImage.setOutlineProvider(circleOutline);
        menuImage.setClipToOutline(true);
        // The same preferences also hold "name" and "id", which Subscribe writes and Main7Handler
        // reads.
        sharedPreferences=getSharedPreferences("pass", Context.MODE_PRIVATE);
        zhanghao=sharedPreferences.getString("zhanghao","");
        mima=sharedPreferences.getString("mima","");
        eventBus=EventBus.getDefault();
        // Registration must come after the views and preferences above are bound, since a sticky
        // SetUserInfo is handed over on the main thread right away.
        eventBus.register(this);
        locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Appends this connection's id; each upload thread later compares the last two entries to
        // tell a reconnect to the same device from a switch to another one.
        GlobalData.addBlutoothId(bluetoothId);//把蓝牙id加入数组
        // Each device type from 1 to 6 runs the same upload sequence and differs only in the
        // deviceType label sent; any other value starts no thread.
        if(MainActivity.deviceType==1){//机柜
            // Copied into an effectively final local so the anonymous thread can capture it.
            String finalBluetoothId = bluetoothId;
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        // Waits five seconds before reading the location. Without permission or
                        // without a last fix, getLocation returns an empty Bundle, so city is null
                        // and both coordinates read as 0.0.
                        sleep(5000);
                        Bundle bundle=getLocation();
                        String city=bundle.getString("city");
                        double longitude=bundle.getDouble("longitude");
                        String longitudeStr=String.valueOf(longitude);
                        String latitudeStr=String.valueOf(bundle.getDouble("latitude"));
                        // The first upload is unconditional and uses the reading taken right after
                        // the initial delay.
                        setLocation(finalBluetoothId,"机柜",city,longitudeStr,latitudeStr);
                        // After another 30 seconds, GlobalData.list decides whether to upload
                        // again; it may now hold more ids than when the thread started.
                        sleep(30000);
                        if(GlobalData.list.size()>=2){//说明第二次及以后连接蓝牙
                            System.out.println("蓝牙数组大于1");
                            //这个时候判断结果是两个相等或者是两个不相等,相等就证明已经是在线更新了,不相等就是换了个蓝牙
                            if(MainActivity.deviceType==1 && GlobalData.list.get(GlobalData.list.size()-1).equals(GlobalData.list.get(GlobalData.list.size()-2))){//最后两次的相等
                                System.out.println("第二次连接蓝牙地址相同,不上传位置");
                            }
                            else{//不相等,就上传位置
                                System.out.println("第二次连接蓝牙地址不同,上传位置");
                                // A second reading is taken only here, and it is compared against
                                // the first one from before the 30-second wait.
                                Bundle bundle2=getLocation();
                                String city2=bundle2.getString("city");
                                double longitude2 = bundle2.getDouble("longitude");
                                String longitudeStr2 = String.valueOf(longitude2);
                                String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                // Only longitude is compared, formatted to three decimals:
                                // 116.3974 and 116.3971 both give "116.397" and skip the upload,
                                // while 116.3974 against 116.3990 gives "116.399" and uploads.
                                // Latitude changes alone never trigger an upload.
                                String nlongitude= String.format("%.3f",longitude);
                                String nlongitude2=String.format("%.3f",longitude2);
                                if(nlongitude.equals(nlongitude2)){
                                    System.out.println("位置相同,不上传");
                                }
                                else{
                                    System.out.println("位置不同,开始上传"+finalBluetoothId);
                                    setLocation(finalBluetoothId,"机柜",city2,longitudeStr2,latitudeStr2);
                                }
                            }
                        }
                        else if(GlobalData.list.size()==1){
                            System.out.println("蓝牙数组等于1,第一次连接蓝牙,上传位置");
                            //第一次连接蓝牙,上传位置
                            Bundle bundle2=getLocation();
                            String city2=bundle2.getString("city");
                            double longitude2 = bundle2.getDouble("longitude");
                            String longitudeStr2 = String.valueOf(longitude2);
                            String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                            // Both values go through the same default-locale format, so they stay
                            // comparable; two empty Bundles both give "0.000" and skip the upload.
                            String nlongitude=String.format("%.3f",longitude);
                            String nlongitude2=String.format("%.3f",longitude2);
                            if(nlongitude.equals(nlongitude2)){
                                System.out.println("位置相同,不上传");
                            }
                            else{
                                System.out.println("位置不同,开始上传"+finalBluetoothId);
                                setLocation(finalBluetoothId,"机柜",city2,longitudeStr2,latitudeStr2);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
        else if(MainActivity.deviceType==2){//X10
            // Same two-phase sequence as the type 1 branch: an upload after 5 seconds, then after
            // 30 more seconds a conditional upload based on the last two ids and the longitude
            // change.
            String finalBluetoothId = bluetoothId;
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(5000);
                        Bundle bundle=getLocation();
                        String city=bundle.getString("city");
                        double longitude=bundle.getDouble("longitude");
                        String longitudeStr=String.valueOf(longitude);
                        String latitudeStr=String.valueOf(bundle.getDouble("latitude"));
                        setLocation(finalBluetoothId,"X10",city,longitudeStr,latitudeStr);
                        sleep(30000);
                        if(GlobalData.list.size()>=2){//说明第二次及以后连接蓝牙
                            System.out.println("蓝牙数组大于1");
                            //这个时候判断结果是两个相等或者是两个不相等,相等就证明已经是在线更新了,不相等就是换了个蓝牙
                            if(MainActivity.deviceType==2 && GlobalData.list.get(GlobalData.list.size()-1).equals(GlobalData.list.get(GlobalData.list.size()-2))){//最后两次的相等
                                System.out.println("第二次连接蓝牙地址相同,不上传位置");
                            }
                            else{//不相等,就上传位置
                                System.out.println("第二次连接蓝牙地址不同,上传位置");
                                Bundle bundle2=getLocation();
                                String city2=bundle2.getString("city");
                                double longitude2 = bundle2.getDouble("longitude");
                                String longitudeStr2 = String.valueOf(longitude2);
                                String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                // longitude still holds the first reading from before the
                                // 30-second wait.
                                String nlongitude=String.format("%.3f",longitude);
                                String nlongitude2=String.format("%.3f",longitude2);
                                if(nlongitude.equals(nlongitude2)){
                                    System.out.println("位置相同,不上传");
                                }
                                else{
                                    System.out.println("位置不同,开始上传"+finalBluetoothId);
                                    setLocation(finalBluetoothId,"X10",city2,longitudeStr2,latitudeStr2);
                                }
                            }
                        }
                        else if(GlobalData.list.size()==1){
                            System.out.println("蓝牙数组等于1,第一次连接蓝牙,上传位置");
                            //第一次连接蓝牙,上传位置
                            Bundle bundle2=getLocation();
                            String city2=bundle2.getString("city");
                            double longitude2 = bundle2.getDouble("longitude");
                            String longitudeStr2 = String.valueOf(longitude2);
                            String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                            String nlongitude=String.format("%.3f",longitude);
                            String nlongitude2=String.format("%.3f",longitude2);
                            if(nlongitude.equals(nlongitude2)){
                                System.out.println("位置相同,不上传");
                            }
                            else{
                                System.out.println("位置不同,开始上传"+finalBluetoothId);
                                setLocation(finalBluetoothId,"X10",city2,longitudeStr2,latitudeStr2);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
        else if(MainActivity.deviceType==3){//S3
            // Same sequence again for type 3; only the label passed to setLocation differs.
            String finalBluetoothId = bluetoothId;
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(5000);
                        Bundle bundle=getLocation();
                        String city=bundle.getString("city");
                        double longitude=bundle.getDouble("longitude");
                        String longitudeStr=String.valueOf(longitude);
                        String latitudeStr=String.valueOf(bundle.getDouble("latitude"));
                        setLocation(finalBluetoothId,"S3",city,longitudeStr,latitudeStr);
                        sleep(30000);
                        if(GlobalData.list.size()>=2){//说明第二次及以后连接蓝牙
                            System.out.println("蓝牙数组大于1");
                            //这个时候判断结果是两个相等或者是两个不相等,相等就证明已经是在线更新了,不相等就是换了个蓝牙
                            if(MainActivity.deviceType==3 && GlobalData.list.get(GlobalData.list.size()-1).equals(GlobalData.list.get(GlobalData.list.size()-2))){//最后两次的相等
                                System.out.println("第二次连接蓝牙地址相同,不上传位置");
                            }
                            else{//不相等,就上传位置
                                System.out.println("第二次连接蓝牙地址不同,上传位置");
                                Bundle bundle2=getLocation();
                                String city2=bundle2.getString("city");
                                double longitude2 = bundle2.getDouble("longitude");
                                String longitudeStr2 = String.valueOf(longitude2);
                                String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                String nlongitude=String.format("%.3f",longitude);
                                String nlongitude2=String.format("%.3f",longitude2);
                                if(nlongitude.equals(nlongitude2)){
                                    System.out.println("位置相同,不上传");
                                }
                                else{
                                    System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                    setLocation(finalBluetoothId,"S3",city2,longitudeStr2,latitudeStr2);
                                }
                            }
                        }
                        else if(GlobalData.list.size()==1){
                            System.out.println("蓝牙数组等于1,第一次连接蓝牙,上传位置");
                            //第一次连接蓝牙,上传位置
                            Bundle bundle2=getLocation();
                            String city2=bundle2.getString("city");
                            double longitude2 = bundle2.getDouble("longitude");
                            String longitudeStr2 = String.valueOf(longitude2);
                            String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                            // Three-decimal longitude comparison as in the other branches; an
                            // unchanged position sends nothing.
                            String nlongitude=String.format("%.3f",longitude);
                            String nlongitude2=String.format("%.3f",longitude2);
                            if(nlongitude.equals(nlongitude2)){
                                System.out.println("位置相同,不上传");
                            }
                            else{
                                System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                setLocation(finalBluetoothId,"S3",city2,longitudeStr2,latitudeStr2);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
        else if(MainActivity.deviceType==4){//X30
            // Type 4 follows the identical sequence with its own label.
            String finalBluetoothId = bluetoothId;
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(5000);
                        Bundle bundle=getLocation();
                        String city=bundle.getString("city");
                        double longitude=bundle.getDouble("longitude");
                        String longitudeStr=String.valueOf(longitude);
                        String latitudeStr=String.valueOf(bundle.getDouble("latitude"));
                        setLocation(finalBluetoothId,"X30",city,longitudeStr,latitudeStr);
                        sleep(30000);
                        if(GlobalData.list.size()>=2){//说明第二次及以后连接蓝牙
                            System.out.println("蓝牙数组大于1");
                            //这个时候判断结果是两个相等或者是两个不相等,相等就证明已经是在线更新了,不相等就是换了个蓝牙
                            if(MainActivity.deviceType==4 && GlobalData.list.get(GlobalData.list.size()-1).equals(GlobalData.list.get(GlobalData.list.size()-2))){//最后两次的相等
                                System.out.println("第二次连接蓝牙地址相同,不上传位置");
                            }
                            else{//不相等,就上传位置
                                System.out.println("第二次连接蓝牙地址不同,上传位置");
                                Bundle bundle2=getLocation();
                                String city2=bundle2.getString("city");
                                double longitude2 = bundle2.getDouble("longitude");
                                String longitudeStr2 = String.valueOf(longitude2);
                                String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                String nlongitude=String.format("%.3f",longitude);
                                String nlongitude2=String.format("%.3f",longitude2);
                                if(nlongitude.equals(nlongitude2)){
                                    System.out.println("位置相同,不上传");
                                }
                                else{
                                    System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                    setLocation(finalBluetoothId,"X30",city2,longitudeStr2,latitudeStr2);
                                }
                            }
                        }
                        else if(GlobalData.list.size()==1){
                            System.out.println("蓝牙数组等于1,第一次连接蓝牙,上传位置");
                            //第一次连接蓝牙,上传位置
                            Bundle bundle2=getLocation();
                            String city2=bundle2.getString("city");
                            double longitude2 = bundle2.getDouble("longitude");
                            String longitudeStr2 = String.valueOf(longitude2);
                            String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                            // Rounded longitude from before and after the wait decides the upload.
                            String nlongitude=String.format("%.3f",longitude);
                            String nlongitude2=String.format("%.3f",longitude2);
                            if(nlongitude.equals(nlongitude2)){
                                System.out.println("位置相同,不上传");
                            }
                            else{
                                System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                setLocation(finalBluetoothId,"X30",city2,longitudeStr2,latitudeStr2);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
            else if(MainActivity.deviceType==5){//T10
                // Type 5 follows the identical sequence with its own label.
                String finalBluetoothId = bluetoothId;
                new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(5000);
                                Bundle bundle=getLocation();
                                String city=bundle.getString("city");
                                double longitude=bundle.getDouble("longitude");
                                String longitudeStr=String.valueOf(longitude);
                                String latitudeStr=String.valueOf(bundle.getDouble("latitude"));
                                setLocation(finalBluetoothId,"T10",city,longitudeStr,latitudeStr);
                                sleep(30000);
                                if(GlobalData.list.size()>=2){//说明第二次及以后连接蓝牙
                                    System.out.println("蓝牙数组大于1");
                                    //这个时候判断结果是两个相等或者是两个不相等,相等就证明已经是在线更新了,不相等就是换了个蓝牙
                                    if(MainActivity.deviceType==5 && GlobalData.list.get(GlobalData.list.size()-1).equals(GlobalData.list.get(GlobalData.list.size()-2))){//最后两次的相等
                                        System.out.println("第二次连接蓝牙地址相同,不上传位置");
                                    }
                                    else{//不相等,就上传位置
                                        System.out.println("第二次连接蓝牙地址不同,上传位置");
                                        Bundle bundle2=getLocation();
                                        String city2=bundle2.getString("city");
                                        double longitude2 = bundle2.getDouble("longitude");
                                        String longitudeStr2 = String.valueOf(longitude2);
                                        String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                        String nlongitude=String.format("%.3f",longitude);
                                        String nlongitude2=String.format("%.3f",longitude2);
                                        if(nlongitude.equals(nlongitude2)){
                                            System.out.println("位置相同,不上传");
                                        }
                                        else{
                                            System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                            setLocation(finalBluetoothId,"T10",city2,longitudeStr2,latitudeStr2);
                                        }
                                    }
                                }
                                else if(GlobalData.list.size()==1){
                                    System.out.println("蓝牙数组等于1,第一次连接蓝牙,上传位置");
                                    //第一次连接蓝牙,上传位置
                                    Bundle bundle2=getLocation();
                                    String city2=bundle2.getString("city");
                                    double longitude2 = bundle2.getDouble("longitude");
                                    String longitudeStr2 = String.valueOf(longitude2);
                                    String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                    // An unchanged rounded longitude skips the second upload.
                                    String nlongitude=String.format("%.3f",longitude);
                                    String nlongitude2=String.format("%.3f",longitude2);
                                    if(nlongitude.equals(nlongitude2)){
                                        System.out.println("位置相同,不上传");
                                    }
                                    else{
                                        System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                        setLocation(finalBluetoothId,"T10",city2,longitudeStr2,latitudeStr2);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }.start();

            }
        else if(MainActivity.deviceType==6){//S6
            // Type 6 is the last handled value; it follows the identical sequence with its own
            // label.
            String finalBluetoothId = bluetoothId;
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(5000);
                        Bundle bundle=getLocation();
                        String city=bundle.getString("city");
                        double longitude=bundle.getDouble("longitude");
                        String longitudeStr=String.valueOf(longitude);
                        String latitudeStr=String.valueOf(bundle.getDouble("latitude"));
                        setLocation(finalBluetoothId,"S6",city,longitudeStr,latitudeStr);
                        sleep(30000);
                        if(GlobalData.list.size()>=2){//说明第二次及以后连接蓝牙
                            System.out.println("蓝牙数组大于1");
                            //这个时候判断结果是两个相等或者是两个不相等,相等就证明已经是在线更新了,不相等就是换了个蓝牙
                            if(MainActivity.deviceType==6 && GlobalData.list.get(GlobalData.list.size()-1).equals(GlobalData.list.get(GlobalData.list.size()-2))){//最后两次的相等
                                System.out.println("第二次连接蓝牙地址相同,不上传位置");
                            }
                            else{//不相等,就上传位置
                                System.out.println("第二次连接蓝牙地址不同,上传位置");
                                Bundle bundle2=getLocation();
                                String city2=bundle2.getString("city");
                                double longitude2 = bundle2.getDouble("longitude");
                                String longitudeStr2 = String.valueOf(longitude2);
                                String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                                String nlongitude=String.format("%.3f",longitude);
                                String nlongitude2=String.format("%.3f",longitude2);
                                if(nlongitude.equals(nlongitude2)){
                                    System.out.println("位置相同,不上传");
                                }
                                else{
                                    System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                    setLocation(finalBluetoothId,"S6",city2,longitudeStr2,latitudeStr2);
                                }
                            }
                        }
                        else if(GlobalData.list.size()==1){
                            System.out.println("蓝牙数组等于1,第一次连接蓝牙,上传位置");
                            //第一次连接蓝牙,上传位置
                            Bundle bundle2=getLocation();
                            String city2=bundle2.getString("city");
                            double longitude2 = bundle2.getDouble("longitude");
                            String longitudeStr2 = String.valueOf(longitude2);
                            String latitudeStr2=String.valueOf(bundle2.getDouble("latitude"));
                            // The second upload for type 6 is sent only if the rounded longitude
                            // moved.
                            String nlongitude=String.format("%.3f",longitude);
                            String nlongitude2=String.format("%.3f",longitude2);
                            if(nlongitude.equals(nlongitude2)){
                                System.out.println("位置相同,不上传");
                            }
                            else{
                                System.out.println("位置不同,开始上传"+ finalBluetoothId);
                                setLocation(finalBluetoothId,"S6",city2,longitudeStr2,latitudeStr2);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();

        }

    }

    /**
     * Sticky, so an event posted before this activity registers is still delivered once
     * registration happens, and it always runs on the main thread because it updates views.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void Subscribe(SetUserInfo setUserInfo){
        String response=setUserInfo.getResponce();
        if(response!=null){
            // The literal text "null" counts as no name, like a real null, and blanks the label.
            String name=GetJsonObject.getName(response);
            if(name!=null&&!name.equals("null")){
                nameText.setText(name);
            }
            else{
                nameText.setText("");
            }
            // The parsed name is stored as it is; passing a null value to putString removes the
            // key, so later reads of "name" get their defaults.
            sharedPreferences.edit().putString("name",name).apply();
            String headJson=GetJsonObject.getHeadJson(response);
            // A missing picture, "" or the text "null" leads to the else branch, which drops the
            // cached avatar and restores the default icons.
            if(headJson!=null&&!headJson.equals("")&&!headJson.equals("null")){
                byte[] decodeBase=Base64.decode(headJson,Base64.DEFAULT);
                Bitmap bitmap=BitmapFactory.decodeByteArray(decodeBase,0,decodeBase.length);
                // decodeByteArray returns null for bytes that are not an image; then the cache and
                // both views keep their previous content.
                if(bitmap!=null){
                    CacheImage.getInstence(this).putBitmap(bitmap);
                    headImage.setImageBitmap(bitmap);
                    menuImage.setImageBitmap(bitmap);
                }
            }
            else{
                // removeCache is called only when CacheImage reports it is not closed.
                if(!CacheImage.getInstence(this).isClose()) {
                    System.out.println("没有关闭缓存");
                    CacheImage.getInstence(this).removeCache();
                }
                else{
                    System.out.println("关闭了缓存");
                }
                headImage.setImageResource(R.drawable.icon_photo);
                menuImage.setImageResource(R.drawable.icon_main_user);
            }
        }
        else{
            // A null response means no fresh data: the avatar comes from CacheImage and the name
            // from the "pass" preferences. Without a cached bitmap, both images are left
            // unchanged.
            Bitmap bitmap=CacheImage.getInstence(this).getBitmap();
            String name=sharedPreferences.getString("name","");
            nameText.setText(name);
            if(bitmap!=null){
                headImage.setImageBitmap(bitmap);
                menuImage.setImageBitmap(bitmap);
            }
        }

    }
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; the drawer opens from the left edge, and the avatar
        // and the line2 row both open Main3Activity.
        switch (view.getId()){
            case R.id.image20:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.image21:
                Intent intent=new Intent(this,Main2Activity.class);
                startActivity(intent);
                break;
            case R.id.imageview1:
                Intent intent2=new Intent(this,Main3Activity.class);
                startActivity(intent2);
                break;
            case R.id.line2:
                Intent intent3=new Intent(this,Main3Activity.class);
                startActivity(intent3);
                break;
            case R.id.line3:
                Intent intent4=new Intent(this,Main4Activity.class);
                startActivity(intent4);
                break;
            case R.id.line4:
                Intent intent5=new Intent(this,Main5Activity.class);
                startActivity(intent5);
                break;
            case R.id.line5:
                // Posted sticky so MainActivity still receives the Flag although it subscribes
                // after this post; overridePendingTransition(0,0) switches screens with no
                // animation.
                flag=new Flag(false,true);
                eventBus.postSticky(flag);
                Intent intent6=new Intent(this,MainActivity.class);
                startActivity(intent6);
                overridePendingTransition(0,0);
                break;
            case R.id.textview6:
                // Logout asks for confirmation in a cancelable dialog: text2 closes every activity
                // registered with ActivityControl, and text1 only dismisses the dialog.
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                View dialogView= LayoutInflater.from(this).inflate(R.layout.dialog3,null);
                builder.setView(dialogView);
                builder.setCancelable(true);
                final AlertDialog dialog=builder.create();
                dialog.show();
                TextView exitText=dialogView.findViewById(R.id.text2);
                TextView cancelText=dialogView.findViewById(R.id.text1);
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                exitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        ActivityControl.finishAllActivity();
                    }
                });
                break;
            default:break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if(drawerLayout.isDrawerOpen(GravityCompat.START)){
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
            else if(System.currentTimeMillis()-exitTime>2000){
                ShowToast.showToast(getApplicationContext(),"再按一次,退出程序");
                exitTime=System.currentTimeMillis();
                return true;
            }
            else{
                ActivityControl.finishAllActivity();
            }
        }
        // Reached for other keys and after finishAllActivity in the third case, so the default key
        // handling still runs then.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads head.png from the "head" folder on external storage. It returns null when the file is
     * absent, cannot be decoded, or any exception is thrown, since the catch is empty.
     */
    public Bitmap getImageBitmap(){
        String imageUrl = Environment.getExternalStorageDirectory()+"/head/head.png";
        Bitmap bm = null;
        try {
            File imageFile=new File(imageUrl);
            if (imageFile.exists()) {
                bm = BitmapFactory.decodeFile(imageUrl);
            }
        } catch (Exception e) {
        }
        return bm;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityControl.removeActivity(this);
        eventBus.unregister(this);
        FixMemLeak.fixLeak(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(MainActivity.deviceType!=leixing){
            if(leixing==1 || MainActivity.deviceType==1){//上次或这次是机柜类型,重建页面
                leixing=MainActivity.deviceType;

                FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
                List<Fragment> fragmentList=getSupportFragmentManager().getFragments();
                // Every fragment held by the manager is removed in one transaction before a new
                // adapter is set, so the pager creates fresh pages instead of reattaching the old
                // ones.
                if(fragmentList!=null){
                    for(Fragment fragment:fragmentList){
                        transaction.remove(fragment);
                    }
                    transaction.commit();
                }
                viewPagerAdapter=new ViewPagerAdapter2(getSupportFragmentManager());
                viewPager.setAdapter(viewPagerAdapter);
                // notifyDataSetChanged makes the pager refresh its pages from the new adapter.
                viewPagerAdapter.notifyDataSetChanged();
            }
            else{
                leixing=MainActivity.deviceType;
            }
        }
    }

    /**
     * Sends a form POST with an "Id" parameter and compares the float returned by getVersionName
     * with this package's versionName. Only a higher server value posts message 1; an error
     * response is just printed.
     */
    public void getVersion(){
        StringRequest request=new StringRequest(Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String versionName=getVersionName(response);
                if(versionName==null){
                    return;
                }
                try {
                    // Example: server "1.2" and app "1.1" gives 1.1 < 1.2, so the update dialog is
                    // shown. Text that is not a number throws NumberFormatException, which is
                    // caught and ends the check silently.
                    serverVersion=Float.parseFloat(versionName);
                    System.out.println("得到服务器版本号:"+serverVersion);
                    appVersion=Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                    if(appVersion<serverVersion){//APP版本号小于服务器上的版本号，就提示更新APP
                        handler.sendEmptyMessage(1);
                    }
                } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("异常"+error);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String>map=new HashMap<>();
                map.put("Id","YOUR_APP_USER_ID");
                return map;
            }
        };
        // Volley's DefaultRetryPolicy: a 3000 ms first timeout, up to 6 retries, and each retry
        // adds 1.5 times the current timeout (3000, 7500, 18750 ms and so on).
        request.setRetryPolicy(new DefaultRetryPolicy(3000,6,1.5f));
        requestQueue.add(request);
    }

    /**
     * Reads result.nickName from the response text. Invalid JSON or a missing "result" object
     * returns null early; a missing nickName also leaves null, and the caller then stops.
     */
    public String getVersionName(String json){
        JSONObject object=null;
        JSONObject result=null;
        String name=null;
        try {
            object=new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            result=object.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            name=result.getString("nickName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Shows a dialog that cannot be dismissed with back or an outside tap: text1 closes only the
     * dialog, and text2 also finishes this activity.
     */
    public void dialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        View view= LayoutInflater.from(this).inflate(R.layout.dialog,null);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog=builder.create();
        dialog.show();
        TextView cancelText=view.findViewById(R.id.text1);
        TextView confirmText=view.findViewById(R.id.text2);
        TextView textView=view.findViewById(R.id.dialogtext1);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialog.cancel();
                finish();
            }
        });
    }

    /**
     * Asks the same endpoint as getVersion for the user with the given id and shows the decoded
     * headPic in both avatar views, also storing it in CacheImage. An empty or missing picture
     * restores the default icons.
     */
    public void getHead(String id){
        StringRequest request=new StringRequest(Request.Method.POST, GlobalData.SERVER + "/api/services/app/AppUser/GetUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String headJson=getHeadJson(response);
                // Unlike Subscribe, only null and "" are treated as no picture here, so the text
                // "null" is still passed to Base64.decode.
                if(headJson!=null&&!headJson.equals("")){
                    byte[] decodeBase64=Base64.decode(headJson,Base64.DEFAULT);
                    Bitmap bitmap=BitmapFactory.decodeByteArray(decodeBase64,0,decodeBase64.length);
                    headImage.setImageBitmap(bitmap);
                    menuImage.setImageBitmap(bitmap);
                    CacheImage.getInstence(Main7Activity.this).putBitmap(bitmap);
                }
                else{
                    headImage.setImageResource(R.drawable.icon_photo);
                    menuImage.setImageResource(R.drawable.icon_main_user);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("异常"+error);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String>map=new HashMap<>();
                map.put("Id",id);
                return map;
            }
        };
        // Same retry policy as the other requests, so the timeouts grow the same way.
        request.setRetryPolicy(new DefaultRetryPolicy(3000,6,1.5f));
        requestQueue.add(request);
    }

    /**
     * Mirrors getVersionName but reads result.headPic: parse failures and a missing "result"
     * return null, and a missing headPic also yields null.
     */
    public String getHeadJson(String json){
        JSONObject object=null;
        JSONObject result=null;
        String headJson=null;
        try {
            object=new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            result=object.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            headJson=result.getString("headPic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headJson;
    }

    public Bundle getLocation() {
        // Without fine location permission, it requests it with code 3 and returns an empty Bundle
        // at once, so this attempt yields no city and 0.0 coordinates even if the user grants
        // permission later.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},3);
            System.out.println("没有权限");
            return new Bundle();
        }
        Location location = null;
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Only the network provider's last known fix is read and no new fix is requested, so the
        // result may be stale or null; null also yields an empty Bundle.
        if (net) {
            System.out.println("网路定位");
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            System.out.println("输出精度" + longitude + "纬度" + latitude);
            return getLocation2(longitude, latitude);
        } else {
            return new Bundle();
        }
    }

    //根据经纬度获取地址信息
    public Bundle getLocation2(double longitude,double latitude) {
        // Reverse-geocodes to at most one result. An IOException or an empty list leaves city
        // null, but the coordinates are still put in the Bundle, so callers always get both
        // doubles.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> list = null;
        String name=null;
        try {
            list = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (list != null && list.size() > 0) {
            name = list.get(0).getAddressLine(0);
            System.out.println("街道222 = " + name);
        }
        Bundle bundle=new Bundle();
        bundle.putDouble("longitude",longitude);
        bundle.putDouble("latitude",latitude);
        bundle.putString("city",name);
        return bundle;

    }

    /**
     * Posts one location report as form parameters, with DetailInfo always empty; the response and
     * any error are only logged, so a failed report is not retried beyond the retry policy.
     */
    public void setLocation(String bluetoothId,String deviceType,String city,String longitude,String latitude){
        StringRequest request=new StringRequest(Request.Method.POST
                , GlobalData.SERVER + "/api/services/app/AppUser/SetBuletoothLocation", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("设置城市成功3"+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG",error.getMessage(),error);
                System.out.println("错误"+error);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                map.put("bluetoothId",bluetoothId);
                map.put("city",city);
                map.put("DetailInfo","");
                map.put("longitude",longitude);
                map.put("latitude",latitude);
                map.put("deviceType",deviceType);
                return map;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(3000,6,1.5f));
        requestQueue.add(request);
    }


    /**
     * Runs on the thread whose looper it was created on (the main thread in init). Message 1 shows
     * Dialog2, message 2 loads the avatar with the stored id, and message 3 refreshes the name
     * from preferences.
     */
    public static class Main7Handler extends Handler{
        WeakReference<Context> weakReference;
        Main7Activity activity;

        /**
         * The context must be a Main7Activity, otherwise the cast throws ClassCastException.
         */
        public Main7Handler(Context context){
            weakReference=new WeakReference<Context>(context);
            activity=(Main7Activity)weakReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                Dialog2 dialog2=new Dialog2(activity);
                dialog2.show();
            }
            else if(msg.what==2){
                System.out.println("搜到消息2");
                // Stores the id from preferences in the activity's id field ("" if absent), then
                // VolleyRequest loads the picture into both avatar views.
                activity.id=activity.sharedPreferences.getString("id","");
                VolleyRequest.getInstance(activity).getHead(activity.id,activity.headImage,activity.menuImage);
            }
            else if(msg.what==3){
                String name=activity.sharedPreferences.getString("name","");
                // The literal text "null" blanks the label, the same rule Subscribe uses for
                // names.
                if(name!=null&&!name.equals("null")){
                    activity.nameText.setText(name);
                }
                else{
                    activity.nameText.setText("");
                }

            }
        }
    }


}
