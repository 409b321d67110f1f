/*
 * Runs the device list and the one shared BLE link to the connected device. An LE scan fills the
 * list with devices whose names carry a fixed seven-character prefix. A tap, or a scan hit on the
 * saved address, opens a GATT connection; after service discovery one notifiable characteristic is
 * kept in the static bluetoothGatt/bluetoothGattCharacteristic1 pair that other screens reuse.
 * Commands arrive as the broadcast action "data", and a background HandlerThread reads the command
 * word from the "mydata" preferences and writes the matching fixed six-byte frame. Replies come
 * back through onCharacteristicChanged, where boolean flags set just before a write choose which
 * broadcast or handler message receives the bytes, while Myhandler carries each connection step
 * onto the main thread by message number.
 */
package com.fenrovo.intelligentcabinet;

import com.fenrovo.intelligentcabinet.myData.GlobalData;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fenrovo.intelligentcabinet.MyActivity.Main22Activity;
import com.fenrovo.intelligentcabinet.Tools.ShowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared across screens as a static: set by connectGatt in the item click or in message 11,
     * and cleared on disconnect (message 2), in onNewIntent and in onDestroy. Every write path
     * checks or assumes that it is non-null together with bluetoothGattCharacteristic1.
     */
    public static volatile BluetoothGatt bluetoothGatt;
    /**
     * The one characteristic that all commands are written to and that notifications arrive on.
     * enableNotification sets it to the last notify- or indicate-capable characteristic it matches
     * during service discovery.
     */
    public static volatile BluetoothGattCharacteristic bluetoothGattCharacteristic1;
    /**
     * Device type code that message 4 takes from byte 6 of the type reply (1 to 7); reset to 0 on
     * disconnect.
     */
    public static int deviceType;
    /**
     * While true, onCharacteristicChanged sends any reply as action "fragment12". handler2 sets it
     * around the two version queries and clears it after a 2-second sleep, because the callback
     * branch never clears it.
     */
    public static boolean gujianbanben;
    /**
     * Address of the device being connected or already connected. It is set on tap or
     * auto-connect, saved to the "auto" preferences by message 1, sent as BluetoothId in every web
     * request, and set to null on disconnect and in onNewIntent.
     */
    public static String address; //地址
    private static final String TAG = "MainActivity";
    private static BluetoothDevice remoteDevice;
    private static final int REQUEST_COARSE_LOCATION = 0;
    static BluetoothGattDescriptor bluetoothGattDescriptor;
    /**
     * Frame for the device-type query. It is sent on connect (message 1), again by handler2's
     * retry after message 3, and for both "查询设备类型" commands; it is static because the static
     * Myhandler writes it.
     */
    private static byte[] bytes16 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x07, (byte) 0x00, (byte) 0xEA};
    private static byte[] bytes34 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x06, (byte) 0x01, (byte) 0xEA};
    private static byte[] bytes35 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x06, (byte) 0x02, (byte) 0xEA};
    private static byte[] bytes36 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x06, (byte) 0x03, (byte) 0xEA};
    private static byte[] bytes37 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x06, (byte) 0x04, (byte) 0xEA};
    /**
     * Mirrors the last newState from onConnectionStateChange (BluetoothProfile.STATE_CONNECTED is
     * 2). handler2 sends commands only while it equals 2; message 2 and onNewIntent reset it to 0.
     */
    private static int state = 0;
    SwipeRefreshLayout swipeRefreshLayout;
    BluetoothLeScanner scanner;
    /**
     * Devices shown in the list, in discovery order, with no two sharing an address (compared
     * ignoring case). The adapter is built over this same list, so entries that Scan adds appear
     * after notifyDataSetChanged.
     */
    private volatile List<BluetoothDevice> arrayList;
    List<String> arrayList2;
    private Scan scanCallback;
    private ListView listView;
    private BlueToothDeviceAdapter adapter;
    private SharedPreferences sharedPreferences;
    /**
     * Progress dialog shown while connecting; message 2 (disconnect) or message 4 (type reply)
     * dismisses it.
     */
    private ProgressDialog2 wait;
    /**
     * Set once an automatic connection to the saved address has started, or when none may start
     * (onNewIntent, the not-connected path). While it is false, Scan connects to the first result
     * whose address equals savedAddress.
     */
    boolean autologon;
    private Handler handler;
    private SharedPreferences sharedPreferences2;
    /**
     * Whether the first-run popup has been shown. It is read from "tishi"/"main" and becomes true
     * the first time a matching device is listed.
     */
    private boolean first;
    private BluetoothReceiver receiver;
    /**
     * Handler on its own HandlerThread, so the SystemClock.sleep calls in command handling do not
     * block the main thread.
     */
    private Handler handler2;
    /**
     * One request queue for setLocation, getCount and setCount, stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    private ShowView showView;
    private LinearLayout mainline1;
    private WeakReference<Scan> weakReference;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private String address2;
    private BluetoothDevice device;
    /**
     * Reply-routing flags. Each is set just before a write whose answer belongs to a particular
     * receiver; onCharacteristicChanged checks them in a fixed order, clears the one it uses and
     * forwards the bytes.
     */
    private boolean genggaishebeileixing;
    private boolean shebeileixing2;
    private boolean power;
    private boolean size;
    private boolean chaxun;
    boolean ispermissionupdate;
    boolean isupdateend; //更新结束
    private boolean duankouchaxun;
    private boolean xianwei;
    /**
     * Copied from a sticky EventBus Flag by getMessage; the not-connected path in handler2 sets
     * flag to false and flag2 to true.
     */
    private boolean flag=false;
    private boolean flag2=false;
    private BluetoothGattCallback mGattCallback;
    /**
     * Fixed six-byte command frames; handler2's switch picks one per command word. Some are
     * byte-for-byte equal (bytes2 and bytes20, bytes17 and bytes38), so two different words can
     * send the same frame.
     */
    private byte[] bytes = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes2 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes3 = {(byte) 0xAE, (byte) 0x05, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes4 = {(byte) 0xAE, (byte) 0x05, (byte) 0x05, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes5 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes6 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes7 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x03, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes8 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x04, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes9 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x05, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes10 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x06, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes11 = {(byte) 0xAE, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes12 = {(byte) 0xAE, (byte) 0x05, (byte) 0x04, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes13 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes14 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x05, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes15 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes17 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x08, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes18 = {(byte) 0xAE, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes19 = {(byte) 0xAE, (byte) 0x05, (byte) 0x01, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes20 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes21 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x03, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes22 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x04, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes23 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x05, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes24 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x06, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes25 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x07, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes26 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x08, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes27 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x09, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes28 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x0A, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes29 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x0B, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes30 = {(byte) 0xAE, (byte) 0x05, (byte) 0x02, (byte) 0x0C, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes31 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes32 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x03, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes33 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x04, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes38 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x08, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes39 = {(byte) 0xAE, (byte) 0x05, (byte) 0x04, (byte) 0x03, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes40 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x08, (byte) 0x01, (byte) 0xEA};
    private byte[] bytes41 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x08, (byte) 0x02, (byte) 0xEA};
    private byte[] bytes42 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x08, (byte) 0x03, (byte) 0xEA};
    private byte[] bytes43 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x08, (byte) 0x04, (byte) 0xEA};
    private byte[] bytes44 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x08, (byte) 0x05, (byte) 0xEA};
    private byte[] bytes45 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x07, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes46 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x09, (byte) 0x00, (byte) 0xEA};
    byte[] bytes47 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x09, (byte) 0x02, (byte) 0xEA};
    byte[] bytes48 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x09, (byte) 0x03, (byte) 0xEA};
    byte[] bytes49 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x09, (byte) 0x04, (byte) 0xEA};
    byte[] bytes53 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x09, (byte) 0x05, (byte) 0xEA};
    byte[] bytes50 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x05, (byte) 0x01, (byte) 0xEA};
    byte[] bytes51 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x05, (byte) 0x02, (byte) 0xEA};
    byte[] bytes52 = {(byte) 0xAE, (byte) 0x05, (byte) 0x09, (byte) 0x05, (byte) 0x03, (byte) 0xEA};
    private byte[] bytes54 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x09, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes55 = {(byte) 0xAE, (byte) 0x05, (byte) 0x03, (byte) 0x0A, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes56 = {(byte) 0xAE, (byte) 0x05, (byte) 0x04, (byte) 0x06, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes57 = {(byte) 0xAE, (byte) 0x05, (byte) 0x04, (byte) 0x04, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes58 = {(byte) 0xAE, (byte) 0x05, (byte) 0x04, (byte) 0x05, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes59 = {(byte) 0xAE, (byte) 0x05, (byte) 0x06, (byte) 0x01, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes60 = {(byte) 0xAE, (byte) 0x05, (byte) 0x06, (byte) 0x02, (byte) 0x00, (byte) 0xEA};
    private byte[] bytes61 = {(byte) 0xAE, (byte) 0x05, (byte) 0x06, (byte) 0x03, (byte) 0x00, (byte) 0xEA};

    /**
     * Baidu location client created by getLocationManager; MyLocationListener stops it after the
     * first fix.
     */
    public LocationClient mLocationClient = null;
    private MyLocationListener myListener;  //百度定位
    boolean open;
    Vibrator vibrator;
    long time;
    String name;
    String savedAddress;
    AVLoadingIndicatorView avl;
    int isfresh;
    private LinearLayout linearLayout;
    /**
     * Distance estimate per device name, taken from the scan RSSI and read by the list adapter. It
     * is keyed by name, so devices that share a name share one entry and the later result wins.
     */
    HashMap<String, Double> map;
    private volatile double distance;

    /**
     * Turns each result's RSSI into the distance field, then checks the name prefix the same way
     * Scan does.
     */
    BluetoothAdapter.LeScanCallback leScanCallback=new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            double v = Math.abs(rssi);
            // Example: rssi -88 gives |-88| = 88, then (88 - 63) / 25 = 1, so distance = 10. An
            // rssi of -63 gives 10^0 = 1, and stronger signals give values below 1.
            v=(v-63)/25;
            distance = Math.pow(10, v);
            if ((bluetoothDevice!=null)&&(bluetoothDevice.getName()!=null)){
                String name = bluetoothDevice.getName();
                // substring(0, 7) is reached only after the length check, so names of six
                // characters or fewer cannot throw.
                if ((name.length()>6)&&(name.substring(0,7).equals("Fenrovo"))){
                    double current = distance;
                }
            }
        }
    };


    /**
     * Wires up the list, the GATT callback and both handlers, registers the receiver for
     * ACTION_FOUND and "data", and loads the saved address for auto-connect. It starts an LE scan
     * at once if Bluetooth is on; otherwise it asks the user, and onActivityResult starts the
     * scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityControl.addActivity(this);
        EventBus.getDefault().register(this);
        this.autologon = false;
        arrayList2 = new ArrayList<>(); //没用
        map = new HashMap<>();
        mainline1 = findViewById(R.id.mainline1);
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        arrayList = new ArrayList<>();
        listView = findViewById(R.id.list);
        mGattCallback = new MyBluetoothGattCallback(this);
        showView = new ShowView();
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        avl = findViewById(R.id.avl);  //转圈圈
        avl.show();
        linearLayout = findViewById(R.id.line2);
        // The adapter reads arrayList and map directly, so Scan updates them in place and then
        // only calls notifyDataSetChanged.
        adapter = new BlueToothDeviceAdapter(arrayList, map,MainActivity.this);
        listView.setAdapter(adapter);
        receiver = new BluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("data");
        // Unregistered in onDestroy. The "data" action is how other screens ask this activity to
        // send a command; not exported, so only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        SharedPreferences auto = getSharedPreferences("auto", MODE_PRIVATE);
        // Address saved by message 1 on the last connection that reached a descriptor write, or
        // empty. Scan compares it with each result to reconnect automatically.
        this.savedAddress = auto.getString("name", "");

        sharedPreferences2 = getSharedPreferences("tishi", MODE_PRIVATE);
        first = sharedPreferences2.getBoolean("main", false);
        myListener=new MyLocationListener();
        // Myhandler holds the activity only weakly and ignores messages once the activity is gone.
        handler = new Myhandler(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Created before the scan starts; the same instance must be passed to stopScan for that
        // scan to stop.
        scanCallback = new Scan(this);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
                avl.setVisibility(View.VISIBLE);
            } else {
                //这个必须弹出同意提示
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // The discoverable request also prompts the user to turn Bluetooth on. Its result
                // returns with request code 1, and onActivityResult starts the scan if the adapter
                // is enabled by then.
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 5000);
                startActivityForResult(intent, 1);
            }
        } else {
            ShowToast.showToast(this, "无蓝牙!");
        }
        // Tapping this area stops the scan and opens Main7Activity without connecting; a failing
        // stopScan is swallowed.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanner != null) {
                    try {
                        scanner.stopScan(scanCallback);
                        avl.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
                startActivity(new Intent(MainActivity.this, Main7Activity.class));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                remoteDevice = (BluetoothDevice) adapter.getItem(position);
                // Both statics null means no link is open, so a new connection starts. Otherwise a
                // tap on the connected address reopens the control screen, and a tap on any other
                // device is refused with a toast.
                if ((bluetoothGatt == null) && (bluetoothGattCharacteristic1 == null)) {
                    if (scanner != null) {
                        try {
                            scanner.stopScan(scanCallback);
                            avl.setVisibility(View.GONE);
                        } catch (Exception e) {

                        }
                    }
                    wait = new ProgressDialog2(MainActivity.this, "正在连接");
                    wait.show();
                    address = remoteDevice.getAddress();
                    // autoConnect is false, so this is a direct connect attempt. Progress
                    // continues in MyBluetoothGattCallback.onConnectionStateChange.
                    bluetoothGatt = remoteDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                    System.out.println("输出地址"+address);
                    name = remoteDevice.getName();
                } else {
                    if (((BluetoothDevice) adapter.getItem(position)).getAddress().equals(address)) {
                        if (scanner!= null) {
                            scanner.stopScan(scanCallback);
                            avl.setVisibility(View.GONE);
                        }
                        startActivity(new Intent(MainActivity.this, Main7Activity.class));
                    } else {
                        ShowToast.showToast(MainActivity.this, "已经连接,请先断开");
                    }
                }
            }
        });
        HandlerThread handlerThread = new HandlerThread("app5");
        handlerThread.start();
        // Messages to handler2 run here one at a time, in order. what 3 is the post-connect type
        // check from message 1; any other what, such as 38 from BluetoothReceiver, runs the
        // command switch.
        handler2 = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Commands go out only while state is STATE_CONNECTED and both GATT statics exist.
                // Otherwise the phone vibrates and message 12 sends the user back to connect.
                if ((state == BluetoothProfile.STATE_CONNECTED) && (state != 0) && (bluetoothGatt != null) && (bluetoothGattCharacteristic1 != null)) {
                    if (msg.what == 3) {
                        // Waits 3 seconds for the first type reply. If onCharacteristicChanged has
                        // already consumed it, chaxun is false and nothing more happens. Otherwise
                        // the query is sent again, and if there is still no reply 2 seconds later
                        // the control screen opens anyway.
                        SystemClock.sleep(3000);
                        if (chaxun) {
                            bluetoothGattCharacteristic1.setValue(bytes16);
                            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                            SystemClock.sleep(2000);
                            if (chaxun) {
                                startActivity(new Intent(MainActivity.this, Main7Activity.class));
                            }
                        }
                        return;
                    } else {
                        // The command word travels through the "mydata" preferences, not the
                        // intent, so the sender must store it before broadcasting "data". A
                        // missing key yields "空值", which matches no case and sends nothing.
                        String command = sharedPreferences.getString("data", "空值");
                        System.out.println("得到数据:" + command);
                        // Each case writes one fixed frame. Cases that expect an answer first set
                        // the flag that onCharacteristicChanged uses to route it; for example "力+"
                        // sets power, so the reply goes out as "fragment10".
                        switch (command) {
                            case "开机":
                                bluetoothGattCharacteristic1.setValue(bytes);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "关机":
                                bluetoothGattCharacteristic1.setValue(bytes2);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "暂停":
                                bluetoothGattCharacteristic1.setValue(bytes3);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "暂停开":
                                bluetoothGattCharacteristic1.setValue(bytes4);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "前移":
                                bluetoothGattCharacteristic1.setValue(bytes5);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "后移":
                                bluetoothGattCharacteristic1.setValue(bytes6);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "USB控制开":
                                bluetoothGattCharacteristic1.setValue(bytes7);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "USB控制关":
                                bluetoothGattCharacteristic1.setValue(bytes8);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询尺寸":
                                size = true;
                                bluetoothGattCharacteristic1.setValue(bytes9);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "力+":
                                power = true;
                                bluetoothGattCharacteristic1.setValue(bytes11);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "力-":
                                power = true;
                                bluetoothGattCharacteristic1.setValue(bytes12);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "初始化":
                                bluetoothGattCharacteristic1.setValue(bytes13);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "风扇转速+":
                                bluetoothGattCharacteristic1.setValue(bytes14);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "风扇转速-":
                                bluetoothGattCharacteristic1.setValue(bytes15);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询设备类型":
                                // chaxun sends the type reply to message 4, which sets deviceType and
                                // opens Main7Activity. "查询设备类型2" below writes the same frame but
                                // routes the reply as "shebeileixing2".
                                chaxun = true;
                                bluetoothGattCharacteristic1.setValue(bytes16);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询开机次数":
                                bluetoothGattCharacteristic1.setValue(bytes17);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "尺寸选择":
                                bluetoothGattCharacteristic1.setValue(bytes10);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "更新":
                                // Arms ispermissionupdate, so the reply is compared with one fixed
                                // hex string and "permissionupdate" is broadcast on a match.
                                // "发送文件2" writes the same frame without arming the flag.
                                ispermissionupdate = true;
                                bluetoothGattCharacteristic1.setValue(bytes18);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询平台固件版本号":
                                // gujianbanben stays true for the whole 2-second sleep. Any
                                // notification in that window goes out as "fragment12", unless
                                // power or wind is set, since those are checked first.
                                gujianbanben = true;
                                bluetoothGattCharacteristic1.setValue(bytes19);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);

                                SystemClock.sleep(2000);
                                gujianbanben = false;
                                break;
                            case "查询机柜固件版本号":
                                gujianbanben = true;
                                bluetoothGattCharacteristic1.setValue(bytes38);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                SystemClock.sleep(2000);
                                gujianbanben = false;
                                break;
                            case "发送文件2":
                                bluetoothGattCharacteristic1.setValue(bytes18);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "发送文件3":
                                // The file is read whole and sent in pieces.
                                // fileConvertToByteArray returns null when the file cannot be
                                // read, and splitPacketFor20Byte then sends nothing.
                                if (BlankFragment3.path != null) {
                                    File file = new File(BlankFragment3.path);
                                    byte[] data = fileConvertToByteArray(file);
                                    splitPacketFor20Byte(data, bluetoothGattCharacteristic1, bluetoothGatt);
                                } else {
                                    Toast.makeText(MainActivity.this, "Uri为空,请重新选择", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "信源":
                                bluetoothGattCharacteristic1.setValue(bytes20);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "上":
                                bluetoothGattCharacteristic1.setValue(bytes21);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "下":
                                bluetoothGattCharacteristic1.setValue(bytes22);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "左":
                                bluetoothGattCharacteristic1.setValue(bytes23);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "右":
                                bluetoothGattCharacteristic1.setValue(bytes24);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "OK":
                                bluetoothGattCharacteristic1.setValue(bytes25);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "菜单":
                                bluetoothGattCharacteristic1.setValue(bytes26);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "home":
                                bluetoothGattCharacteristic1.setValue(bytes27);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "返回":
                                bluetoothGattCharacteristic1.setValue(bytes28);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "音量+":
                                bluetoothGattCharacteristic1.setValue(bytes29);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "音量-":
                                bluetoothGattCharacteristic1.setValue(bytes30);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "USB模式":
                                bluetoothGattCharacteristic1.setValue(bytes31);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "NEC模式":
                                bluetoothGattCharacteristic1.setValue(bytes32);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "时间模式":
                                bluetoothGattCharacteristic1.setValue(bytes33);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "80":
                                bluetoothGattCharacteristic1.setValue(bytes34);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "88":
                                bluetoothGattCharacteristic1.setValue(bytes35);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "100":
                                bluetoothGattCharacteristic1.setValue(bytes36);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "120":
                                bluetoothGattCharacteristic1.setValue(bytes37);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            // Sends nothing. It only arms isupdateend, so the next notification is
                            // checked against the two fixed update-result strings.
                            case "正在更新":
                                isupdateend = true;
                                break;
                            case "查询力度":
                                power = true;
                                bluetoothGattCharacteristic1.setValue(bytes39);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "端口1":
                                bluetoothGattCharacteristic1.setValue(bytes40);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "端口2":
                                bluetoothGattCharacteristic1.setValue(bytes41);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "端口3":
                                bluetoothGattCharacteristic1.setValue(bytes42);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "端口4":
                                bluetoothGattCharacteristic1.setValue(bytes43);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "端口5":
                                bluetoothGattCharacteristic1.setValue(bytes44);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "端口查询":
                                duankouchaxun = true;
                                bluetoothGattCharacteristic1.setValue(bytes45);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "屏幕型号更改":
                                bluetoothGattCharacteristic1.setValue(bytes46);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "设为x10":
                                // Type-change frames; genggaishebeileixing makes the reply go out
                                // as "genggaishebeileixing".
                                genggaishebeileixing = true;
                                bluetoothGattCharacteristic1.setValue(bytes47);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "设为s3":
                                genggaishebeileixing = true;
                                bluetoothGattCharacteristic1.setValue(bytes48);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "设为x30":
                                genggaishebeileixing = true;
                                bluetoothGattCharacteristic1.setValue(bytes49);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "设为T10":
                                genggaishebeileixing = true;
                                bluetoothGattCharacteristic1.setValue(bytes53);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "平台风扇转速+":
                                // Main22Activity.wind is a static flag in another activity.
                                // onCharacteristicChanged clears it and sends the reply as "wind".
                                Main22Activity.wind = true;
                                bluetoothGattCharacteristic1.setValue(bytes50);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;

                            case "平台风扇转速-":
                                Main22Activity.wind = true;
                                bluetoothGattCharacteristic1.setValue(bytes51);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询风扇转速":
                                Main22Activity.wind = true;
                                bluetoothGattCharacteristic1.setValue(bytes52);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询设备类型2":
                                shebeileixing2 = true;
                                bluetoothGattCharacteristic1.setValue(bytes16);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "前后后移":
                                bluetoothGattCharacteristic1.setValue(bytes55);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "前后前移":
                                bluetoothGattCharacteristic1.setValue(bytes54);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询前后力矩":
                                power = true;
                                bluetoothGattCharacteristic1.setValue(bytes56);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "前后力加":
                                power = true;
                                bluetoothGattCharacteristic1.setValue(bytes57);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "前后力减":
                                power = true;
                                bluetoothGattCharacteristic1.setValue(bytes58);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "距离加":
                                // xianwei routes the reply to the "xianwei" broadcast.
                                xianwei = true;
                                bluetoothGattCharacteristic1.setValue(bytes59);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "距离减":
                                xianwei = true;
                                bluetoothGattCharacteristic1.setValue(bytes60);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                            case "查询限位":
                                xianwei = true;
                                bluetoothGattCharacteristic1.setValue(bytes61);
                                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                                break;
                        }
                    }
                } else {
                    // Not-connected path. The pattern {0, 100} with repeat -1 vibrates once for
                    // 100 ms. Message 12 restarts this activity, and autologon = true keeps Scan
                    // from reconnecting on its own.
                    vibrator.vibrate(new long[]{0, 100}, -1);
                    flag=false;
                    flag2=true;
                    handler.sendEmptyMessage(12);
                    autologon = true;
                }
            }
        };
    }
/**
 * EventBus delivers the sticky Flag on the main thread, including one posted before this
 * subscriber existed; only its two booleans are copied.
 */
@Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void getMessage(Flag flag) {
        this.flag=flag.isFlag2();
        flag2=flag.isFlag3();
    System.out.println("是否"+this.flag);
    }
    //检查蓝牙
    public void checkBluetoothDev() {
        // When Bluetooth is off, asks the user through the discoverable request; the result
        // returns as request code 1, like the request in onCreate.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
            } else {
                //这个必须弹出同意提示
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 5000);
                startActivityForResult(intent, 1);
            }
        } else {
            Toast.makeText(this, "手机不支持蓝牙！", Toast.LENGTH_LONG).show();
        }
    }

    //连接
    public void connect() {

        // Opens a classic RFCOMM socket to the device field on a new thread, writes one fixed
        // string and closes. An IOException is only printed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                //判断，如果蓝牙正在搜索设备，则将其关闭
                if (bluetoothAdapter.isDiscovering()) {
                    // Discovery is cancelled first because a running discovery slows down socket
                    // connections.
                    bluetoothAdapter.cancelDiscovery();
                }
                /**
                 * 连接设备
                 */
                try {
                    UUID uuid = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
                    socket.connect();
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write("发送的消息".getBytes());
                    socket.close();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Pending messages on both handlers are dropped first, so none runs against a destroyed
     * activity, and handler2's thread ends; a running scan is stopped. The link is then
     * disconnected and the statics cleared, so a later instance starts with no connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityControl.removeActivity(this);
        EventBus.getDefault().unregister(this);
        this.autologon = false;
        this.handler.removeCallbacksAndMessages(null);
        this.handler2.removeCallbacksAndMessages(null);
        this.handler2.getLooper().quitSafely();
        requestQueue.stop();
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {

            }
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            remoteDevice = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        bluetoothGattCharacteristic1 = null;
        bluetoothGatt = null;
        scanCallback = null;

        vibrator.cancel();
    }

    public void servieceConnect() {
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        // flag stays -1 when none of A2DP, headset or health reports STATE_CONNECTED, and then no
        // profile proxy is requested.
        int flag = -1;
//蓝牙连接
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = a2dp;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            flag = headset;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            flag = health;
        }
        if (flag != -1) {
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    Toast.makeText(MainActivity.this, profile + "", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The proxy's connected devices are shown as name and address in toasts and on
                    // stdout.
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        for (BluetoothDevice device : mDevices) {
                            System.out.println(device.getName() + "," + device.getAddress());
                            Toast.makeText(MainActivity.this, device.getName() + "," + device.getAddress(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        System.out.println("无连接");
                        Toast.makeText(MainActivity.this, "mDevices is null", Toast.LENGTH_SHORT).show();
                    }
                }
            }, flag);
        }
    }


    /**
     * Loads value's bytes (platform default charset) into the shared characteristic and switches
     * on local notification, but writes nothing; the caller must call writeCharacteristic. Returns
     * null for a null value, and otherwise needs both GATT statics set.
     */
    public BluetoothGattCharacteristic setBluetoothGattCharacteristic1(String value) {
        if (value != null) {
            bluetoothGattCharacteristic1.setValue(value.getBytes());
            System.out.println("写数据");
            bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic1, true);
            return bluetoothGattCharacteristic1;
        }
        return null;
    }

    /**
     * 10进制转16进制
     */
    public String tenToSixteen(int res) {
        // Pads to an even number of digits. 10 gives "a", then "0A"; 255 gives "FF"; 256 gives
        // "100", then "0100". A negative int gives its eight-digit two's-complement form, e.g. -1
        // gives "FFFFFFFF".
        String hexStr = Integer.toHexString(res);
        if (hexStr.length() % 2 == 1) {
            hexStr = "0" + hexStr;
        }
        return hexStr.toUpperCase();
    }


    /**
     * Concatenates two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff". Callers
     * uppercase the result before comparing it.
     */
    public static String
    toHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            buffer.append(toHexString(b[i]));
        }
        return buffer.toString();
    }

    public static String toHexString(byte b) {
        // Masking with 0xFF maps a negative byte into 0 to 255 first, so (byte) 0xAE gives "ae"
        // and not a sign-extended "ffffffae". A single digit gets a leading zero.
        String s = Integer.toHexString(b & 0xFF);

        return s.length() == 1 ? "0" + s : s;
    }

    /**
     * Finds the service, then a notify- or indicate-capable characteristic with the given UUID.
     * That characteristic becomes bluetoothGattCharacteristic1, local notification is switched on,
     * and its client configuration descriptor (0x2902) gets the enable value and is written.
     * Returns false, changing nothing, when the service or such a characteristic is missing.
     */
    public static boolean enableNotification(BluetoothGatt bluetoothGatt, UUID serviceUUID,
                                             UUID characteristicUUID) {
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUUID);
        if (gattService == null) {
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = findNotifyCharacteristic(gattService,
                characteristicUUID);
        if (gattCharacteristic == null) {
            return false;
        }
        bluetoothGattCharacteristic1 = gattCharacteristic;
        boolean success = bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic1, true);
        if (success) {
            // Each descriptor write that completes ends in onDescriptorWrite, which posts message
            // 1. So message 1, and the type query it sends, can run once per completed descriptor
            // write. Other descriptors are left alone.
            for (BluetoothGattDescriptor dp : bluetoothGattCharacteristic1.getDescriptors()) {
                if (!UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(dp.getUuid())) {
                    continue;
                }
                // NOTIFY takes precedence over INDICATE when the characteristic supports both. The
                // property test gives the same answer for every descriptor in the loop.
                if ((bluetoothGattCharacteristic1.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if ((bluetoothGattCharacteristic1.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                if (dp != null) {
                    bluetoothGattDescriptor = dp;
                }
                bluetoothGatt.writeDescriptor(dp);
            }
        }
        return success;
    }

    /**
     * 获取到可通知的gatt特性
     */
    private static BluetoothGattCharacteristic findNotifyCharacteristic(
            BluetoothGattService service, UUID characteristicUUID) {
        // Two passes over the service's characteristics: first a NOTIFY one with the UUID, then an
        // INDICATE one. Returns null when neither exists.
        BluetoothGattCharacteristic characteristic = null;

        List<BluetoothGattCharacteristic> gattCharacteristics =
                service.getCharacteristics();

        // 首先在givenService中查找可通知的characteristic，并且对应uuid
        // 是characteristicUUID的，如果是则返回本characteristic
        for (BluetoothGattCharacteristic gattCharacteristic :
                gattCharacteristics) {
            if ((gattCharacteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                if (characteristicUUID.equals(gattCharacteristic.getUuid())) {
                    characteristic = gattCharacteristic;
                    break;
                }
            }
        }

        if (characteristic != null) {
            return characteristic;
        }

        // 如果不满足前面的情况，则在给定的服务中查找value中包含“间接”声明的
        // characteristic，并且uuid和给定的一致，如果是则返回本characteristic

        for (BluetoothGattCharacteristic gattCharacteristic :
                gattCharacteristics) {
            if ((gattCharacteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                if (characteristicUUID.equals(gattCharacteristic.getUuid())) {
                    characteristic = gattCharacteristic;
                    break;
                }
            }
        }

        // 本方法的最后，如果前面的方法都没定位到合适的characteristic，则返回null
        return characteristic;
    }

    /**
     * 动态权限申请
     */
    private void requestLocation() {
        // Runtime permissions start at API 23; below that the manifest grant is enough and nothing
        // is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, "动态请求权限", Toast.LENGTH_LONG).show();
                }
                // Asked with request code REQUEST_COARSE_LOCATION (0); the user's answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles request codes 22 (logged only) and 2 (starts the location client when granted).
        // Reading grantResults[0] assumes the request asked for at least one permission.
        if (requestCode == 22) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("权限被授予");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                System.out.println("权限被拒绝");
            }

        } else if (requestCode == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) getLocationManager();
        }
    }

    //通知
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Does nothing without an adapter or a link. Both branches switch local delivery and write
        // the standard Client Characteristic Configuration descriptor (0x2902), so the
        // characteristic must carry that descriptor.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        if (enabled) {
            Log.i("BluetoothLeClass", "Enable Notification");
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor mdescriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            mdescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(mdescriptor);
        } else {
            Log.i("BluetoothLeClass", "Disable Notification");
            bluetoothGatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor mdescriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            mdescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(mdescriptor);
        }
    }

    /**
     * 给要的数据头部分别添加保留的头
     */
    private byte[] dataSend(byte[] param) {

        // Prefixes two fixed bytes, so the result has length param.length + 2; for example {0x01,
        // 0x02} becomes {0xEA, 0xAE, 0x01, 0x02}.
        int toalLen = param.length + 2;
        byte[] request = new byte[toalLen];
        request[0] = (byte) 0xEA;
        request[1] = (byte) 0xAE;
        for (int i = 2; i < toalLen; i++) {
            request[i] = param[i - 2];
        }
        return request;
    }

    /**
     * 将data按15字节拆包依次发送，最后发送数据总长度
     */
    protected void splitPacketFor20Byte(byte[] data, BluetoothGattCharacteristic gattCharacteristic, BluetoothGatt mBluetoothGatt) {
        // Null data, e.g. from a failed file read, sends nothing at all, not even the length
        // trailer.
        if (data == null)
            return;
        // pai is the offset of the next unsent byte, advanced by 15 per write. For 40 bytes the
        // writes are 15, 15 and 10 bytes (pai becomes 15, 30, 45), followed by the length.
        int pai = 0;
        //如果文件大小超过15字节，则分割传输
        do {
            byte[] data1;
            if (data.length > 15) {
                if (data.length - pai < 15) {
                    data1 = new byte[data.length - pai];
                    System.arraycopy(data, pai, data1, 0, data.length - pai);
                } else {
                    data1 = new byte[15];
                    System.arraycopy(data, pai, data1, 0, 15);
                }
                pai += 15;
            } else {
                // Data of 15 bytes or fewer goes in a single write of the original array. An empty
                // array still sends one empty write before the length.
                data1 = data;
                pai = data.length;
            }

            gattCharacteristic.setValue(data1);
            mBluetoothGatt.writeCharacteristic(gattCharacteristic);

            // The 50 ms pause spaces out writes that reuse the same characteristic value.
            // writeCharacteristic returns before the write finishes, and the platform rejects a
            // new write while one is pending instead of queuing it.
            SystemClock.sleep(50);
        } while (pai < data.length);
//发送数据总长度
        short baoshu =(short) (data.length);
        // The trailer is the total length as a big-endian 16-bit value from writeShort, so 40
        // bytes send 0x00 0x28. Lengths above 65535 lose their upper bits; for example, 70000
        // arrives as 4464.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baos);
        try {
            //将参数写入字节数组输出流
            dataOut.writeShort(baoshu);
            //得到待发送的字节数组
            gattCharacteristic.setValue(baos.toByteArray());
            mBluetoothGatt.writeCharacteristic(gattCharacteristic);
            dataOut.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将文件转为byte
     */
    private byte[] fileConvertToByteArray(File file) {
        // Reads the whole file into memory 1 KB at a time. Any exception is printed and null is
        // returned, which splitPacketFor20Byte treats as nothing to send.
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
            fis.close();
            baos.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Resets to a fresh, unconnected list. It drops the link and the statics, sets autologon so
     * the saved address is not reconnected automatically, and restarts the LE scan with an empty
     * list and a new adapter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("onnewintent");
        isfresh = 0;
        this.autologon = true;
        // With address null, the item click's same-device comparison no longer matches the old
        // device.
        address = null;
        this.chaxun = false;
        if (bluetoothAdapter != null) {
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                remoteDevice = null;
                bluetoothGatt = null;
            }
            bluetoothGatt = null;
            bluetoothGattCharacteristic1 = null;
            // Resetting state to 0 makes handler2 refuse commands until a new connection reports
            // STATE_CONNECTED.
            state = 0;
        } else {
            ShowToast.showToast(this, "无蓝牙");
        }



        map.clear();
        arrayList.clear();
        adapter = new BlueToothDeviceAdapter(arrayList, map,MainActivity.this);
        listView.setAdapter(adapter);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
                avl.setVisibility(View.VISIBLE);
            } else {
                //这个必须弹出同意提示
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 5000);
                startActivityForResult(discoverableIntent, 1);
            }
        } else {
            ShowToast.showToast(this, "无蓝牙");
        }


    }

    /**
     * Request code 1 is the Bluetooth prompt from onCreate, checkBluetoothDev or onNewIntent. The
     * scan starts only if the adapter is enabled afterwards, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (bluetoothAdapter.isEnabled()) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
                avl.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Back stops the scan and opens Main7Activity. super is not called, so this activity is not
     * finished here.
     */
    @Override
    public void onBackPressed() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
                avl.setVisibility(View.GONE);
            } catch (Exception e) {
                System.out.println("异常" + e);
            }
        }
        startActivity(new Intent(this, Main7Activity.class));
    }


    public void scanBluetooth() {
    }

    /**
     * Cancels any running classic discovery, clears the list and the shared characteristic, then
     * starts a new discovery and shows the spinner; found devices arrive as ACTION_FOUND
     * broadcasts.
     */
    public void searchBluetooth() {

        if (bluetoothAdapter.isDiscovering()) {  //当正在搜索蓝牙设备时调用(扫描蓝牙)
            bluetoothAdapter.cancelDiscovery(); //取消蓝牙设备的搜索
        }
        arrayList.clear();
        bluetoothGattCharacteristic1 = null;
        adapter = new BlueToothDeviceAdapter(arrayList, map,MainActivity.this);
        listView.setAdapter(adapter);
        bluetoothAdapter.startDiscovery();
        avl.setVisibility(View.VISIBLE);

    }

    /**
     * 字节数组转换为16进制字符串
     */
    public String bytesToHex(byte[] src) {
        // Produces the same output as toHexString(byte[]): lowercase, two digits per byte, e.g.
        // {0x05, 0xEA} gives "05ea".
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < src.length; i++) {
            String hex = Integer.toHexString(src[i] & 0xff);

            if (hex.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hex);
        }
        return buffer.toString();
    }

    /**
     * Requests one location fix with address details. The fix goes to MyLocationListener, which
     * posts message 18 and stops the client.
     */
    public void getLocationManager() {
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    public class async extends AsyncTask<Void, Integer, Void> {


        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            return null;
        }

    }

    public void itemclick() {
    }

    /**
     * 连接 GATT 回调
     */

    public static class MyBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * GATT callback running on a binder thread, so UI and connection steps go to the
         * activity's Myhandler as messages, and reply bytes are routed by the activity's flags.
         * activity is taken from the weak reference once, in the constructor, and held directly
         * from then on.
         */
        WeakReference<Context> weakReference;
        MainActivity activity;

        public MyBluetoothGattCallback(Context context) {
            this.weakReference = new WeakReference<>(context);
            this.activity = (MainActivity) weakReference.get();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            System.out.println("完成1");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            System.out.println("完成2");

        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            System.out.println("完成3");

        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            System.out.println("完成4");

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // state is updated before anything else, so handler2's STATE_CONNECTED check sees a
            // disconnect at once.
            state = newState;
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                System.out.println("连接成功");
                // On connect, services are discovered; on disconnect, the Gatt is closed and
                // message 2 clears the statics and dismisses the dialog.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //连接失败，或者连接断开，回调此处
                gatt.close();
                System.out.println("断开连接");
                // Message 2 clears the shared link state on the main thread, after the Gatt is
                // closed.
                activity.handler.sendEmptyMessage(2);
            }
        }

        /**
         * 发现服务回调
         * 获取到所有的gatt服务
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // On failure nothing is enabled, so no descriptor write and no message 1 follow; the
            // dialog stays up until a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                System.out.println("发现服务");
                List<BluetoothGattService> gattServices = null;
                try {
                    Thread.sleep(200);
                    gattServices = gatt.getServices();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (BluetoothGattService gattService : gattServices) {
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        // Tried for every characteristic of every service. Characteristics without
                        // NOTIFY or INDICATE return false untouched, and each match overwrites
                        // bluetoothGattCharacteristic1, so the last match in service order is
                        // kept.
                        boolean enabled = enableNotification(gatt, gattService.getUuid(), characteristic.getUuid());
                        System.out.println("是否通知到了33" + enabled);
                    }
                }


            }
        }

        /**
         * Turns on local delivery for the shared characteristic without writing any descriptor.
         */
        public void setNotification(BluetoothGatt gatt) {
            if (gatt != null && bluetoothGattCharacteristic1 != null) {
                boolean notification = gatt.setCharacteristicNotification(bluetoothGattCharacteristic1, true);
                System.out.println("启动通知" + notification);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);   //读取特征
            String hex;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                hex = toHexString(characteristic.getValue()).toUpperCase();
                System.out.println("读取特征" + hex);
            }


        }

        //当收到该特性的数据时回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            // The uppercase hex form is what the update branches compare against their fixed
            // strings.
            String hex = toHexString(value).toUpperCase();

            System.out.println("特征改变后的值" + hex);
                // Flags are checked in this order, so when two are set the earlier one gets this
                // reply and the later one waits for the next notification. Each branch clears its
                // own flag, except gujianbanben, which handler2 clears.
                if (activity.power) {
                    Intent intent = new Intent("fragment10");
                    intent.putExtra("value", value);
                    activity.sendBroadcast(intent);
                    activity.power = false;
                    return;
                } else if (Main22Activity.wind) {
                Main22Activity.wind=false;
                Intent intent = new Intent("wind");
                intent.putExtra("value", value);
                activity.sendBroadcast(intent);
                return;
            } else if (gujianbanben) {
                Intent intent = new Intent("fragment12");
                intent.putExtra("value", value);
                activity.sendBroadcast(intent);
                return;
            } else if (activity.chaxun) {
                // The type reply goes to the main thread as message 4, carrying the raw bytes.
                activity.chaxun = false;
                Message message = new Message();
                message.what = 4;
                message.obj = value;
                activity.handler.sendMessage(message);
                return;
            } else if (activity.size) {
                System.out.println("得到尺寸");
                Intent intent = new Intent("size");
                intent.putExtra("value", value);
                // Sent sticky, so a receiver registered later still gets the latest size reply.
                activity.sendStickyBroadcast(intent);
                activity.size = false;
                return;
            } else if (activity.ispermissionupdate) {
                activity.ispermissionupdate = false;
                // A non-matching reply falls through to the end of the method, which clears every
                // flag.
                if (hex.equals("5AA50582100101A5")) {
                    activity.sendBroadcast(new Intent("permissionupdate"));
                    return;

                }

            } else if (activity.isupdateend) {
                activity.isupdateend = false;
                // Two fixed results: one broadcasts success=true and toasts through message 15,
                // the other broadcasts success=false and uses message 16. Anything else falls
                // through and clears all flags.
                if (hex.equals("5AA50582100102A5")) {
                    Intent intent = new Intent("updateend");
                    intent.putExtra("success", true);
                    activity.sendBroadcast(intent);
                    activity.handler.sendEmptyMessage(15);
                    return;

                } else if (hex.equals("5AA50582100103A5")) {
                    Intent intent = new Intent("updateend");
                    intent.putExtra("success", false);
                    activity.sendBroadcast(intent);
                    activity.handler.sendEmptyMessage(16);
                    return;

                }
            } else if (activity.duankouchaxun) {
                activity.duankouchaxun = false;
                Intent intent = new Intent("duankouchaxun");
                intent.putExtra("value", value);
                activity.sendBroadcast(intent);
                return;


            } else if (activity.genggaishebeileixing) {
                activity.genggaishebeileixing = false;
                Intent intent = new Intent("genggaishebeileixing");
                intent.putExtra("value", value);
                activity.sendBroadcast(intent);
                return;
            } else if (activity.shebeileixing2) {
                activity.shebeileixing2 = false;
                Intent intent = new Intent("shebeileixing2");
                intent.putExtra("value", value);
                activity.sendBroadcast(intent);
                return;
            } else if (activity.xianwei) {
                activity.xianwei = false;
                Intent intent = new Intent("xianwei");
                intent.putExtra("value", value);
                activity.sendBroadcast(intent);
                return;

            }
            // Reached when no flag was set, or when an update reply did not match. All flags are
            // cleared so that a stale one cannot capture a later reply.
            activity.power = false;
            activity.ispermissionupdate = false;
            activity.isupdateend = false;
            activity.chaxun = false;
            activity.duankouchaxun = false;

            activity.size = false;
            activity.genggaishebeileixing = false;
            Main22Activity.wind=false;
            activity.shebeileixing2 = false;
            activity.xianwei = false;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            //当向设备Characteristic中写数据时，会回调到该方法
            String hex;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                hex = toHexString(characteristic.getValue());
                System.out.println("写入特征:" + hex);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        /**
         * Fires for every descriptor write that enableNotification issued, whatever the status.
         * Each call posts message 1, which saves the address and sends the type query.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            System.out.println("写描述");
            activity.handler.sendEmptyMessage(1);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            System.out.println("读描述");
        }

    }

    public void click() {
    }

    public Bundle getLocation(double latitude, double longitude) {
        String locality = null;
        String street;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> fromLocation = null;
        try {
            fromLocation = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // addressLists中存放的是地址信息
        if (fromLocation != null && fromLocation.size() > 0) {
            Address address = fromLocation.get(0);
            street = address.getAddressLine(1);
            locality = address.getLocality();
            System.out.println("locality = " + locality);
        } else {
            locality=null;
            street=null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("city", locality);
        bundle.putString("street", street);
        return bundle;
    }

    /**
     * Posts city and street with the static address as BluetoothId. getParams runs when Volley
     * sends the request, so it reads address at that moment, not when setLocation was called.
     */
    public void setLocation(final String city, final String street, final Context context) {
        RequestQueue queue = requestQueue;
        //请求地址
        String url = GlobalData.SERVER + "/api/services/app/AppUser/SetBuletoothLocation";
        //实例化StringRequest，第一个参数是当前请求的method，POST和GET，然后是地址，成功和失败的回调
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {    //这里打印出后台所给的JSON
                System.out.println("设置城市成功3" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                System.out.println("错误" + error);


            }
        }) {
            //post请求中请求参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();
                map.put("BluetoothId", address);
                map.put("City", city);
                map.put("DetailInfo", street);
                return map;
            }
        };
        // Volley retry settings: a 3000 ms first timeout and up to 6 retries, each timeout growing
        // by 1.5 times itself (3000, 7500, 18750 ms and so on).
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        queue.add(stringRequest);
    }

    /**
     * Fetches the stored use count and writes it back plus one; for example, a usedCount of "7" is
     * sent on as "8" through setCount.
     */
    public void getCount() {
        RequestQueue queue = requestQueue;
        //请求地址
        String url = GlobalData.SERVER + "/api/services/app/AppUser/GetUsedCount";
        //实例化StringRequest，第一个参数是当前请求的method，POST和GET，然后是地址，成功和失败的回调
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {    //这里打印出后台所给的JSON
                System.out.println(response);
                String usedCount = parseUsedCount(response);
                // parseInt needs parseUsedCount to return a digit string; setCount runs only after it
                // succeeds. A reply without a count changes nothing.
                if (usedCount == null) {
                    return;
                }
                usedCount = String.valueOf(Integer.parseInt(usedCount) + 1);
                setCount(usedCount);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                System.out.println("错误" + error);


            }
        }) {
            //post请求中请求参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();
                map.put("BluetoothId", address);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        queue.add(stringRequest);
    }

    /**
     * Expects {"result": {"usedCount": ...}}. Each step's JSONException is printed and null is
     * returned.
     */
    public String parseUsedCount(String response) {
        JSONObject jsonObject = null;
        JSONObject result = null;
        String usedCount = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            result = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            usedCount = result.getString("usedCount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(usedCount + "版本");
        return usedCount;
    }

    public void setCount(final String  count) {
        RequestQueue queue = requestQueue;
        //请求地址
        String url = GlobalData.SERVER + "/api/services/app/AppUser/SetUsedCount";
        //实例化StringRequest，第一个参数是当前请求的method，POST和GET，然后是地址，成功和失败的回调
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {    //这里打印出后台所给的JSON
                System.out.println("设置使用次数" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                System.out.println("错误" + error);


            }
        }) {
            //post请求中请求参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();
                map.put("BluetoothId", address);
                map.put("UsedCount", count);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 6, 1.5f));
        queue.add(stringRequest);
    }

    /**
     * 百度地图获取经纬度监听器
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        //定位结果回调，BDLocation类里面定义了很多地位相关的回调信息
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            final double latitude = bdLocation.getLatitude();
            final double longitude = bdLocation.getLongitude();
            System.out.println("获取经度"+longitude+"纬度"+latitude);
            String addr = bdLocation.getAddrStr();
            System.out.println("地址"+addr);
            String street=bdLocation.getStreet();
            System.out.println("街道:"+street);

            // The full address string is handed on as the city parameter and the street as the
            // detail, through message 18 and then setLocation.
            Message message = new Message();
            message.what=18;
            Bundle bundle = new Bundle();
            bundle.putString("addr",addr);
            bundle.putString("street",street);
            message.setData(bundle);
            handler.sendMessage(message);

            // Stopping the client here makes each start() in getLocationManager yield one fix.
            mLocationClient.stop();
        }
    }

    /**
     * Scan callback holding the activity weakly. It starts the auto-connect to the saved address
     * and keeps the device list and the distance map current.
     */
    public static class Scan extends ScanCallback {
        WeakReference<Context> weakReference;

        public Scan(Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            MainActivity activity = (MainActivity) weakReference.get();
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            if (device.getName() == null || device == null) {

                    return;

            }
            // The auto-connect fires once, because autologon is set at once and later results for
            // the same address post no more message 11. The check runs before the name filter, so
            // the saved device is reconnected whatever its name, as long as it has one.
            if (!activity.autologon && activity.savedAddress.equals(device.getAddress())) {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = (device);
                activity.handler.sendMessage(msg);
                System.out.println("自动登录");
                activity.autologon = true;
                address = device.getAddress();
            }


                String name = device.getName();
                // Names shorter than seven characters are skipped, so substring(0, 7) cannot
                // throw.
                if (name.length() > 6) {
                    if (name.substring(0, 7).equals("Fenrovo")) {
                        // A known address only refreshes its distance; a new one is appended, so
                        // the list holds each address once.
                        for (int i = 0; i < activity.arrayList.size(); i++) {
                            if (activity.arrayList.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
                                // Distance is 10 raised to (|rssi| - 63) / 24. rssi -87 gives 24 /
                                // 24 = 1 and so 10; rssi -63 gives 1; rssi -51 gives 10^(-0.5),
                                // about 0.32.
                                double v = Math.abs(rssi);
                                v=(v-63)/24;
                                double distance = Math.pow(10,v );
                                activity.map.put(device.getName(), distance);
                                activity.adapter.notifyDataSetChanged();
                                return; //设备在线
                            }
                        }
                        activity.arrayList.add(device);  //获取到的设备接口添加集合
                        double v = Math.abs(rssi);
                        v=(v-63)/24;
                        double distance = Math.pow(10,v );
                        activity.map.put(device.getName(), distance);
                        activity.adapter.notifyDataSetChanged();
                        // The first matching device ever shows the popup. The flag is saved to
                        // "tishi", so the popup does not show again until those preferences are
                        // cleared.
                        if (!activity.first) {

                            activity.first = true;
                            activity.sharedPreferences2.edit().putBoolean("main", true).apply();
                            activity.showView.showView(activity.mainline1, R.layout.mylayout, activity); //弹窗

                        }

                    }
                }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    }

    /**
     * Main-thread handler holding the activity weakly. Each what value is one step of the
     * connection flow, and messages that arrive after the activity is gone are dropped.
     */
    private static class Myhandler extends Handler {
        private WeakReference<Context> reference;

        public Myhandler(Context activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity mainActivity = (MainActivity) reference.get();
            if (mainActivity != null) {
                if (msg.what == 1) {
                   //存储地址到本地
                mainActivity.getSharedPreferences("auto", Context.MODE_PRIVATE).edit().putString("name", address).apply();
                    // chaxun must be set before the write so that the reply goes to message 4.
                    // handler2's message 3 checks it 3 and 5 seconds later to retry or give up.
                    mainActivity.chaxun = true;
                    bluetoothGattCharacteristic1.setValue(bytes16);
                    bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                    System.out.println("查询");
                    ShowToast.showToast(mainActivity, "连接成功");
                    mainActivity.handler2.sendEmptyMessage(3);

                } else if (msg.what == 2) {
                    // Disconnect clears every piece of shared link state, so the item click sees
                    // no connection. wait is the dialog created in the connect step.
                    mainActivity.wait.dismiss();
                    ShowToast.showToast(mainActivity, "断开连接");
                    address = null;
                    deviceType = 0;
                    state = 0;
                    remoteDevice = null;
                    bluetoothGatt = null;
                    bluetoothGattCharacteristic1 = null;
                    BlankFragment10.level = 0;

                } else if (msg.what == 4) {
                    mainActivity.wait.dismiss();
                    byte[] reply = (byte[]) msg.obj;
                    // Byte 6 is read as an unsigned value, so 0x03 gives 3 and 0x0A gives 10. The
                    // reply must be at least seven bytes long.
                    int type = reply[6] & 0xff;
                    if (type == 1) {
                        deviceType = 1;
                        System.out.println("01机柜特征");
                    } else if (type == 2) {
                        System.out.println("02平台特征");
                        deviceType = 2;
                    } else if (type == 3) {
                        System.out.println("03平台特征");
                        deviceType = 3;
                        // Type 3 also asks for the size, with size set so that the reply becomes
                        // the sticky "size" broadcast.
                        mainActivity.size = true;
                        bluetoothGattCharacteristic1.setValue(mainActivity.bytes9);
                        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic1);
                    } else if (type == 4) {
                        System.out.println("04平台特征");
                        deviceType = 4;
                    } else if (type == 5) {
                        System.out.println("05平台特征");
                        deviceType = 5;
                    } else if (type == 6) {
                        System.out.println("06机柜特征");
                        deviceType = 6;
                    } else if (type == 7) {
                        System.out.println("07机柜特征");
                        deviceType = 7;
                    }
                    System.out.println("查询设备1111");
                    // The control screen opens for every type; values outside 1 to 7 leave deviceType
                    // unchanged.
                    mainActivity.startActivity(new Intent(mainActivity, Main7Activity.class));

                } else if (msg.what == 11) {
                    // Auto-connect posted by Scan. As in the item click, scanning stops before
                    // connectGatt, and a dialog names the device.
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    mainActivity.autologon = true;
                    if (mainActivity.scanner != null) {
                        mainActivity.scanner.stopScan(mainActivity.scanCallback);
                        mainActivity.avl.setVisibility(View.GONE);
                    }

                    mainActivity.wait = new ProgressDialog2(mainActivity, "正在连接" + device.getName());
                    mainActivity.wait.show();
                    bluetoothGatt = device.connectGatt(mainActivity.getApplicationContext(), false, mainActivity.mGattCallback);


                }else if (msg.what==12){
                    // Reached from handler2 when a command arrives with no link; MainActivity is
                    // started again so the user can pick a device.
                    ShowToast.showToast(mainActivity,"请先连接设备");
                    mainActivity.startActivity(new Intent(mainActivity,MainActivity.class));


                } else if (msg.what == 15) {
                    ShowToast.showToast(mainActivity, "更新成功");
                } else if (msg.what == 16) {
                    ShowToast.showToast(mainActivity, "更新失败");
                } else if (msg.what == 18) {
                    Bundle data = msg.getData();
                    final String addr = data.getString("addr");
                    final String street = data.getString("street");
                    // setLocation only queues a Volley request, which Volley runs off the main
                    // thread; this thread just makes that call.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            mainActivity.setLocation(addr, street, mainActivity);
                        }

                    }.start();
                }


            }


        }
    }


    /**
     * Registered for "data" and ACTION_FOUND but acting on "data" alone. It hands the command to
     * handler2, which reads the command word from the "mydata" preferences.
     */
    public class BluetoothReceiver extends BroadcastReceiver { //广播接收者

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("data")){
                handler2.sendEmptyMessage(38);
            }
        }
    }

}
