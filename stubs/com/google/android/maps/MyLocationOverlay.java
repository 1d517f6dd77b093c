/*
 * Stand-in for the device's Google Maps library (com.google.android.maps): it draws no map and
 * no location dot. It follows the GPS and network providers and keeps the last fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private GeoPoint myLocation = null;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    /** Runs the runnable at once when there is a fix, else when the first fix arrives. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            runnable.run();
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1e6),
                (int) Math.round(location.getLongitude() * 1e6));
        for (Runnable runnable : firstFixRunnables) {
            runnable.run();
        }
        firstFixRunnables.clear();
    }
}
