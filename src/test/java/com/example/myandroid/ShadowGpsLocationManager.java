package com.example.myandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-side stand-in for the phone's GpsStatus services. Robolectric at SDK 35 refuses
 * addGpsStatusListener to every app, and addNmeaListener(GpsStatus.NmeaListener) does nothing
 * there; Android refuses them only to apps that target SDK 31 or later. This shadow keeps the
 * listeners that the app registers, so a test can deliver GPS status events and NMEA sentences.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
    final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<>();
    GnssStatus gnssStatus = new GnssStatus.Builder().build();
    int timeToFirstFix;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return statusListeners.add(listener);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        return nmeaListeners.add(listener);
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(gnssStatus, timeToFirstFix);
    }
}
