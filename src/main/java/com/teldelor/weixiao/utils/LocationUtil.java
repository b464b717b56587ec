/*
 * All work starts in the constructor, so building the object is the whole call. A cached fix is
 * queued to the handler at once. A requested fix arrives later through the listener on the main
 * thread.
 */
package com.teldelor.weixiao.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One location fix, sent to the handler as what = 1, obj = List&lt;Double&gt;{latitude, longitude}.
 * The last known location is used when there is one; otherwise one update is asked from an
 * enabled provider. Without a provider or permission nothing is sent.
 */
public class LocationUtil {
    private static final int WHAT_LOCATION = 1;
    private final Handler mHandler;

    public LocationUtil(Context context, Handler handler) {
        mHandler = handler;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists enabled providers only. The first one with a non-null last
            // fix wins, however old that fix is.
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    send(location);
                    return;
                }
            }
            // The passive provider only passes on fixes that others request, so it would not start
            // a fix of its own.
            for (String provider : providers) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // One fix is delivered and the request then ends. The main looper makes the
                    // listener run on the main thread whichever thread built this object.
                    manager.requestSingleUpdate(provider, mListener, Looper.getMainLooper());
                    return;
                }
            }
        } catch (Exception e) {
            // A missing permission raises a SecurityException that ends up here; it is only logged
            // and no message is sent.
            L.e("LocationUtil: " + e);
        }
    }

    private void send(Location location) {
        List<Double> points = new ArrayList<>();
        points.add(location.getLatitude());
        points.add(location.getLongitude());
        // The list holds latitude first, then longitude.
        mHandler.obtainMessage(WHAT_LOCATION, points).sendToTarget();
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor passes it to requestSingleUpdate.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            send(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
