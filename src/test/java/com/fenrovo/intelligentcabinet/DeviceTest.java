package com.fenrovo.intelligentcabinet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fenrovo.intelligentcabinet.host.CabinetDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @After
    public void clearLink() {
        MainActivity.bluetoothGatt = null;
        MainActivity.bluetoothGattCharacteristic1 = null;
        MainActivity.s3 = 0;
        MainActivity.address = null;
    }

    @Test
    public void tapConnectsAndOpensControlScreenForType() throws Exception {
        CabinetDevice device = new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:55", -63, 3);
        device.advertise();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.waitFor(() -> MainActivity.s3 == 3);
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(Main7Activity.class.getName()));
        assertEquals(Main7Activity.class.getName(), next.getComponent().getClassName());
        System.out.println(device.received);
    }
}
