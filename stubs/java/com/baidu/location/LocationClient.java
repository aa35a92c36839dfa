/*
 * Stand-in for the Baidu location SDK's LocationClient: not the real SDK; a device stand-in.
 * A started client reports a fix to every registered listener on the main looper, again every
 * scan span (as the device does when the span is 1000 ms or more) until stopped, built from the
 * Java system properties location.latitude, location.longitude, location.city and
 * location.citycode. Without a usable latitude and longitude it reports a failure
 * (BDLocation.TypeCriteriaException: nothing to locate by).
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;
    private int scanSpan;

    /**
     * The context is dropped; the real client uses it to reach the location service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        scanSpan = option.scanSpan;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A client stopped before the fix arrives reports nothing.
                if (!started) {
                    return;
                }
                BDLocation location = readLocation();
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
                if (started && scanSpan >= 1000) {
                    handler.postDelayed(this, scanSpan);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    private static BDLocation readLocation() {
        String latitude = System.getProperty("location.latitude");
        String longitude = System.getProperty("location.longitude");
        try {
            if (latitude != null && longitude != null) {
                return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(latitude.trim()),
                        Double.parseDouble(longitude.trim()), System.getProperty("location.city"),
                        System.getProperty("location.citycode"));
            }
        } catch (NumberFormatException e) {
            // An unreadable coordinate is no coordinate.
        }
        return new BDLocation(BDLocation.TypeCriteriaException, 0d, 0d, null, null);
    }
}
