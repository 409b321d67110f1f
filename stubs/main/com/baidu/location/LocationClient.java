/*
 * Small stand-in for the outside Baidu location SDK (com.baidu.location), written for this app:
 * a plain client over Android's LocationManager with the calls MainActivity makes.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * start() reads the last known location (GPS first, then the network provider) on a worker
 * thread, adds the address through Geocoder when the option asks for it, and hands one BDLocation
 * to each registered listener on the main thread. When no provider has a location, or the
 * location permission is missing, nothing is delivered. stop() drops a fix that has not been
 * delivered yet.
 */
public class LocationClient {

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final boolean needAddress = option.isNeedAddress();
        new Thread("LocationClient") {
            @Override
            public void run() {
                Location location = lastKnownLocation();
                if (location == null) {
                    return;
                }
                final BDLocation bdLocation = new BDLocation();
                bdLocation.setLatitude(location.getLatitude());
                bdLocation.setLongitude(location.getLongitude());
                if (needAddress) {
                    fillAddress(bdLocation);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            return;
                        }
                        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                            listener.onReceiveLocation(bdLocation);
                        }
                    }
                });
            }
        }.start();
    }

    public void stop() {
        started = false;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or the provider does not exist on this device: try the next one.
            }
        }
        return null;
    }

    private void fillAddress(BDLocation bdLocation) {
        try {
            if (!Geocoder.isPresent()) {
                return;
            }
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> list = geocoder.getFromLocation(bdLocation.getLatitude(), bdLocation.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address address = list.get(0);
                bdLocation.setAddrStr(address.getAddressLine(0));
                bdLocation.setStreet(address.getThoroughfare());
            }
        } catch (Exception e) {
            // No geocoder service or no network: the fix is delivered without an address.
        }
    }
}
