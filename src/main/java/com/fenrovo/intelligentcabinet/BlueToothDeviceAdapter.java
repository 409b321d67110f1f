/*
 * Builds list rows for a List of BluetoothDevice, reusing recycled row views and keeping their
 * three TextViews as view tags keyed by their ids. For each position it reads the device, and when
 * the device has a name it shows a fixed label, the address, and a distance looked up by that
 * name. The distance is formatted to two decimals with a metre suffix. The list and the map are
 * kept by reference, so any later changes to them appear the next time getView binds a row.
 */
package com.fenrovo.intelligentcabinet;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Lists scanned Bluetooth devices. Each row shows a distance taken from distances, keyed by device
 * name.
 */
public class BlueToothDeviceAdapter extends BaseAdapter {
    private List<BluetoothDevice> mBluelist;        //存放BluetoothDevice集合
    private LayoutInflater layoutInflater;          //填充器
    /**
     * Keyed by device name rather than address, so devices that share a name also share one
     * distance.
     */
    HashMap<String,Double> distances;
    private static final  String TAG="BlueToothDeviceAdapter";
    /**
     * These fields are overwritten on every getView call and hold only the views of the row
     * currently being bound.
     */
    TextView textView;
    TextView textView2;
    TextView textView3;

    //构造函数
    public BlueToothDeviceAdapter(List<BluetoothDevice> mBluelist, HashMap<String,Double> distances,Context context) {
        super();
        this.mBluelist = mBluelist;
        this.distances=distances;
        layoutInflater = LayoutInflater.from(context);
    }

    //返回总数
    @Override
    public int getCount() {
        return mBluelist.size();
    }

    //返回对象
    @Override
    public Object getItem(int index) {
        return mBluelist.get(index);
    }

    //返回位置
    @Override
    public long getItemId(int index) {
        // The position itself serves as the id, so ids do not stay with a device when the list
        // changes.
        return index;
    }

//具体的列表显示
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        System.out.println("getview");

        if(convertView==null)
        {
            convertView=layoutInflater.inflate(R.layout.list2,null);
             textView=convertView.findViewById(R.id.text);
            textView2=convertView.findViewById(R.id.text2);
            textView3=convertView.findViewById(R.id.text3);

            // Tags keyed by resource id let the recycled branch get the same TextViews back
            // without calling findViewById again.
            convertView.setTag(R.id.text,textView);
            convertView.setTag(R.id.text2,textView2);
            convertView.setTag(R.id.text3,textView3);
        }else
        {
            textView= (TextView) convertView.getTag(R.id.text);
            textView2= (TextView) convertView.getTag(R.id.text2);
            textView3= (TextView) convertView.getTag(R.id.text3);
        }
        BluetoothDevice device = mBluelist.get(position);
       String address= device.getAddress();
        String name = device.getName();
        // Only devices with a non-empty name get their address and distance shown. The fixed label
        // is shown instead of the name itself.
        if (name != null && name.length() > 0) {
            textView.setText("SmartCabinet");
            textView3.setText(address);
            // Returns null when the name is not in the map. The pattern always keeps two decimals
            // and adds no padding, so 3.14159 shows as "3.14" and 0.5 as "0.50".
            Double distance=distances.get(name);
            DecimalFormat mdecimalformat = new DecimalFormat("######0.00");
            textView2.setText(mdecimalformat.format(distance)+"米");
        } else {
            // A recycled row has to have these two texts cleared, or it would still show the
            // previous device's address and distance.
            textView3.setText("");
            textView2.setText("");
        }
        return convertView;
    }

}
