/*
 * Supplies a single page whose fragment and tab title depend on the device type. Type 1 gets
 * BlankFragment titled "机柜", and type 7 gets BlankFragment13 titled "A10". Every other type gets
 * BlankFragment2 titled "平台", except type 6, which is titled "S6".
 */
package com.fenrovo.intelligentcabinet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenrovo.intelligentcabinet.MyFragment.BlankFragment13;

public class ViewPagerAdapter2 extends FragmentPagerAdapter {
    private String [] tabTitles= new String[]{"机柜","平台"};
    /**
     * The type is read once when the adapter is built; later changes to MainActivity.deviceType need a new
     * adapter.
     */
    int deviceType=MainActivity.deviceType;
    public ViewPagerAdapter2(FragmentManager fm) {
        super(fm);
    }
    @Override
    public Fragment getItem(int position) {

          if (deviceType==1){
             return new  BlankFragment();
            }else if (deviceType==7){
            return new BlankFragment13();
        } else{
            return new BlankFragment2();
          }
    }
    @Override
    public int getCount() {
        // Exactly one page, so getItem and getPageTitle never read position.
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(deviceType==1){
            return tabTitles[0];
        } else if (deviceType==6){
            return "S6";
        }else if (deviceType==7)
        {
            return "A10";
        }else {
            return tabTitles[1];
        }
    }

    @Override
    public int getItemPosition(Object object) {
        System.out.println("返回位置");
        // Returning POSITION_NONE makes notifyDataSetChanged treat the page as removed and
        // instantiate it again.
        return POSITION_NONE;
    }
}
