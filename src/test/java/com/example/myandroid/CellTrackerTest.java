/*
 * Drives the CellTracker activity under Robolectric through its phone and location listeners,
 * broadcasts and options menu. It then checks the text lines the activity shows, the CSV rows it
 * writes under the external CellTracker folder, and its logs, toasts, preferences and held
 * listeners. Each test calls start first, which sets the SIM operator and phone type and then
 * builds the activity, so activity and controller are usable only after it. Events reach the app
 * through the TelephonyManager and LocationManager shadows, and idle advances the paused main
 * looper so posted work runs before the asserts. exitStatus installs a SecurityManager that turns
 * Runtime.exit into an exception, and allowExit removes it after every test.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The config installs ShadowGpsLocationManager for LocationManager, so the GPS status and NMEA
 * listeners the app adds are kept in lists that listening() and the GPS file test read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public class CellTrackerTest {
    /**
     * GSM_NO_LTE differs from GSM_LTE only in its last five numbers; with it the tests expect no
     * LTE line to be written.
     */
    private static final String GSM_LTE = "SignalStrength: 14 99 -120 -160 -110 -70 5 25 -95 -10 30 15 gsm|lte";
    private static final String GSM_NO_LTE = "SignalStrength: 14 99 -120 -160 -110 -70 5 99 -1 -1 -1 -1 gsm|lte";

    private final Context app = RuntimeEnvironment.getApplication();
    private final TelephonyManager phone = app.getSystemService(TelephonyManager.class);
    private final LocationManager location = app.getSystemService(LocationManager.class);
    /**
     * The same LocationManager as location, seen through the custom shadow, so its listener lists
     * and the status it reports belong to the app's manager.
     */
    private final ShadowGpsLocationManager gps = Shadow.extract(location);
    /**
     * Set by start; gpsParametersRegisteredAgainAndKept calls start a second time and replaces it
     * with a fresh activity.
     */
    private ActivityController<CellTracker> controller;
    /**
     * Read only by start, so a test that changes it must do so before calling start, as
     * startWithoutSimCardShowsLinesAndOpensFiles does with an empty value.
     */
    private String simOperator = "310260";
    private CellTracker activity;

    /** Thrown instead of ending the JVM when the app calls Runtime.exit. */
    private static class ExitCalled extends SecurityException {
        /**
         * Carried out of checkExit so that exitStatus can return the value the app passed to
         * Runtime.exit.
         */
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /**
     * Puts back the default of no security manager, so a manager installed by exitStatus does not
     * turn exits in later tests into exceptions.
     */
    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    /**
     * The shadows are set before the build because setup runs creation, start and resume, which
     * read the phone type, SIM operator and network provider state.
     */
    private void start(int phoneType) {
        shadowOf(phone).setSimOperator(simOperator);
        shadowOf(phone).setPhoneType(phoneType);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = Robolectric.buildActivity(CellTracker.class).setup();
        activity = controller.get();
    }

    /**
     * Runs the main looper tasks that come due within the given time; idle(0) only runs tasks that
     * are already due, such as posted listener callbacks.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String line(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MapView map() {
        return (MapView) activity.findViewById(R.id.mapview);
    }

    /**
     * Sorted by name so rows can take the last entry as the newest file; listFiles gives null when
     * the folder is missing, so start must have run first.
     */
    private File[] files(String prefix) {
        File[] all = new File(Environment.getExternalStorageDirectory(), "CellTracker")
                .listFiles((dir, name) -> name.startsWith(prefix));
        Arrays.sort(all);
        return all;
    }

    private List<String> rows(String prefix) throws Exception {
        File[] all = files(prefix);
        // The last sorted file is taken as the one the app is currently writing.
        return Files.readAllLines(all[all.length - 1].toPath());
    }

    /**
     * Row 0 of each file is the header, so this is the latest data row only once a row has been
     * written.
     */
    private String lastRow() throws Exception {
        List<String> rows = rows("cell_data_");
        return rows.get(rows.size() - 1);
    }

    /** File names are unique only to the second: waits for the next one. */
    private static void nextSecond() throws InterruptedException {
        // Waits on the wall clock, not the looper clock, because idle does not move
        // System.currentTimeMillis forward.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
    }

    private static int columns(String row) {
        // The -1 limit keeps trailing empty fields, so "a,b," counts three columns; without it a
        // row with empty last fields would look shorter than the header.
        return row.split(",", -1).length;
    }

    private static boolean logged(String text) {
        return count(text) > 0;
    }

    private static long count(String text) {
        // Counts every log entry that contains the text, so a check after an action must compare
        // against a count taken before it, as listening does.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    private void signal(String text) {
        // Only toString is overridden, so anything the app reads from the signal text comes from
        // the given string; idle(0) then runs the listener callback that the shadow posts.
        shadowOf(phone).setSignalStrength(new SignalStrength() {
            @Override
            public String toString() {
                return text;
            }
        });
        idle(0);
    }

    private void fix(String provider, double lat, double lon, String networkLocationType) {
        // Advances the looper clock 11 seconds before each update, so consecutive updates are at
        // least that far apart in elapsed time.
        idle(11);
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(12.5);
        l.setAccuracy(5.7f);
        l.setSpeed(1.5f);
        l.setBearing(90f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The extra is set only for network updates; the tests expect "wifi" to give source 5 with
        // a WIFI line and "cell" to give source 6.
        if (networkLocationType != null) {
            Bundle extras = new Bundle();
            extras.putString("networkLocationType", networkLocationType);
            l.setExtras(extras);
        }
        shadowOf(location).simulateLocation(l);
        idle(0);
    }

    private void gpsFix(double lat, double lon) {
        fix(LocationManager.GPS_PROVIDER, lat, lon, null);
    }

    private void dataConnection() {
        // Calls the registered listener directly and synchronously, so no idle is needed; each
        // call is expected to add one row with source 3.
        shadowOf(phone).getListener().onDataConnectionStateChanged(
                TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    private static Intent battery(int level, int scale) {
        // With level 45 and scale 50 the tests expect 90 %, voltage 4123 as 4.123 V and
        // temperature 305 as 30.5 C; with scale 0, level 80 shows 80 % and level 150 shows 50 %.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    /** Runs the action and gives the status that it passed to Runtime.exit. */
    private static int exitStatus(Runnable action) {
        // checkPermission allows everything, so only exits are blocked, and allowExit can later
        // clear the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Runtime.exit calls checkExit before ending the JVM, so the throw stops the exit
                // and unwinds back into the action.
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // Follows the cause chain because the exit may be reached inside looper or broadcast
            // dispatch, which can wrap the exception; any other failure is thrown again unchanged.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitCalled) {
                    return ((ExitCalled) t).status;
                }
            }
            throw e;
        }
        // fail always throws, so the return only satisfies the int result type.
        fail("Runtime.exit was not reached");
        return -1;
    }

    /** The options menu as Android opens it again: created and prepared by the activity. */
    private Menu menu() {
        // invalidateOptionsMenu posts the rebuild, and idle(0) runs it, so the titles read
        // afterwards reflect the current choices: a chosen item ends in " *" and the others in "
        // ".
        activity.invalidateOptionsMenu();
        idle(0);
        return shadowOf(activity).getOptionsMenu();
    }

    private String title(int itemId) {
        return menu().findItem(itemId).getTitle().toString();
    }

    private void pick(int itemId) {
        // Dispatches the item as a tap would, and idle(0) runs whatever work the handler posts.
        menu().performIdentifierAction(itemId, 0);
        idle(0);
    }

    /** How many of phone listener, GPS updates, GPS status and NMEA listeners, wake lock are on. */
    private int listening() {
        // The phone listener is detected by setting the call state to OFFHOOK and checking for one
        // more log entry; this leaves the call state at OFFHOOK.
        long calls = count("callState: CALL_STATE_OFFHOOK");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(0);
        // With one of each registered the sum is 5; the GPS lists come from
        // ShadowGpsLocationManager, and a wake lock must already have been created, or
        // getLatestWakeLock gives nothing to query.
        return (count("callState: CALL_STATE_OFFHOOK") > calls ? 1 : 0)
                + (shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty() ? 0 : 1)
                + gps.statusListeners.size() + gps.nmeaListeners.size()
                + (ShadowPowerManager.getLatestWakeLock().isHeld() ? 1 : 0);
    }

    private boolean hasRequest(String provider, long minTime, float minDistance) {
        List<LocationRequest> requests = shadowOf(location).getLocationRequests(provider);
        // Exactly two requests are expected: the app's own and the one with interval 0 and
        // distance 0 made by MyLocationOverlay.enableMyLocation, so a duplicate registration on
        // resume gives 3 and fails.
        return requests.size() == 2 && requests.stream().anyMatch(r -> r.getIntervalMillis() == minTime
                && r.getMinUpdateDistanceMeters() == minDistance);
    }

    private int receivers() {
        // Counts receivers matching ACTION_BATTERY_CHANGED; the tests expect 1 while the activity
        // is resumed and 0 after pause.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size();
    }

    // job 1
    @Test
    public void startShowsLinesOpensFilesAndRegistersListeners() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);

        assertNotNull(activity.findViewById(R.id.layout_main));
        assertNotNull(activity.findViewById(R.id.txt_message_6));
        assertNotNull(map());
        // Under a GSM phone the header names GSM columns.
        assertTrue(rows("cell_data_").get(0).startsWith("id,source,mUTC,c_dt,PSC,LAC,CID,Cdma_Lat"));
        assertEquals(1, files("gps_data_").length);
        assertTrue(logged("Restored Preferences: minTime 1000 minDistance 2.0 zoom 16"));
        assertNotNull(shadowOf(phone).getListener());
        assertTrue(hasRequest(LocationManager.GPS_PROVIDER, 1000, 2.0f));
        assertTrue(hasRequest(LocationManager.NETWORK_PROVIDER, 1000, 2.0f));
        // One each of the phone listener, GPS requests, GPS status listener, NMEA listener and
        // held wake lock.
        assertEquals(5, listening());
        assertEquals(1, map().getOverlays().size());
        assertEquals(1, receivers());
        assertTrue(logged("In reflection for android.telephony.SignalStrength"));
        assertTrue(logged("Method public boolean android.telephony.SignalStrength.isGsm()"));
    }

    @Test
    public void startWithoutSimCardShowsLinesAndOpensFiles() throws Exception {
        simOperator = "";
        start(TelephonyManager.PHONE_TYPE_GSM);

        assertNotNull(activity.findViewById(R.id.txt_message_6));
        assertEquals(1, files("cell_data_").length);
        // Without a SIM operator the log shows MCC and MNC as 0, and the files still open.
        assertTrue(logged("PhoneType: GSM MCC: 0 MNC: 0"));
    }

    // job 2
    @Test
    public void gsmCellLocationShowsLine1AndWritesRow() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 1234);

        shadowOf(phone).setCellLocation(cell);
        idle(0);

        assertTrue(line(R.id.txt_message_1), line(R.id.txt_message_1).startsWith("GSM 0 : 4660 : 1234 (04D2)"));
        String row = lastRow();
        // The first data row has id 0 and source 1 for a cell location.
        assertTrue(row, row.startsWith("0,1,"));
        assertTrue(row, row.contains(",0,4660,1234,-1,-1,"));
        assertEquals(columns(rows("cell_data_").get(0)), columns(row));
    }

    @Test
    public void cdmaBasePositionInDegreesOnlyWhenInRange() throws Exception {
        start(TelephonyManager.PHONE_TYPE_CDMA);
        String message = line(R.id.txt_message_6);
        CdmaCellLocation cell = new CdmaCellLocation();
        cell.setCellLocationData(6699, 91 * 14400, 0, 4, 5);

        shadowOf(phone).setCellLocation(cell);
        idle(0);

        assertEquals(message, line(R.id.txt_message_6));

        cell = new CdmaCellLocation();
        // In range: 540000 / 14400 = 37.5 and -1760400 / 14400 = -122.25, and the BID 6699 shows
        // in hex as 1A2B.
        cell.setCellLocationData(6699, 540000, -1760400, 4, 5);
        shadowOf(phone).setCellLocation(cell);
        idle(0);

        assertTrue(line(R.id.txt_message_1).startsWith("CDMA 4 : 5 : 6699 (1A2B)"));
        assertTrue(line(R.id.txt_message_6).startsWith("BASE 37.5 -122.25"));
        List<String> rows = rows("cell_data_");
        assertTrue(rows.get(0).startsWith("id,source,mUTC,c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon,s_dt,CDMA_dBm"));
        // The in-range location's row is expected at index 2, after the header and one earlier
        // row.
        assertTrue(rows.get(2), rows.get(2).contains(",4,5,6699,37.5,-122.25,"));
        assertEquals(columns(rows.get(0)), columns(rows.get(2)));
    }

    // job 3
    @Test
    public void signalStrengthDecodedToLinesAndRow() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);

        signal(GSM_LTE);

        assertTrue(line(R.id.txt_message_2).startsWith("GSM ASU 14 BER 99"));
        // The tests expect EcIo values to be a tenth of the reported number: -70 shows as -7.0
        // here and -160 as -16.0 under CDMA.
        assertTrue(line(R.id.txt_message_3), line(R.id.txt_message_3).startsWith("EvDo dBm -110  SNR 5 EcIo -7.0 UNKNOWN"));
        assertTrue(line(R.id.txt_message_6), line(R.id.txt_message_6).startsWith("LTE SSI 25 dBm -95  -10  30 CQI 15 GSM|LTE"));
        // The row holds 14, 99, -110, 5 and -70 next to each other after the time fields.
        assertTrue(lastRow(), lastRow().matches("0,2,.*,14,99,-110,5,-70,.*"));
    }

    @Test
    public void lteLineOnlyWhenRsrpReported() {
        start(TelephonyManager.PHONE_TYPE_CDMA);
        String message = line(R.id.txt_message_6);

        signal(GSM_NO_LTE);

        assertEquals(message, line(R.id.txt_message_6));
        assertTrue(line(R.id.txt_message_2).startsWith("CDMA dBm -120 EcIo -16.0"));

        // With two of the last four values at -1, the LTE line drops them, giving "dBm -95 CQI 15"
        // where GSM_LTE also showed "-10  30".
        signal(GSM_NO_LTE.replace("99 -1 -1 -1 -1", "25 -95 -1 -1 15"));

        assertTrue(line(R.id.txt_message_6), line(R.id.txt_message_6).startsWith("LTE SSI 25 dBm -95 CQI 15 GSM|LTE"));
    }

    // job 4, on a phone type that is neither GSM nor CDMA
    @Test
    public void dataConnectionShowsNetworkTypeAndWritesRow() throws Exception {
        start(TelephonyManager.PHONE_TYPE_NONE);

        dataConnection();

        assertTrue(line(R.id.txt_message_3).contains(" LTE "));
        List<String> rows = rows("cell_data_");
        // With a phone type that is neither GSM nor CDMA, the cell columns of the header are named
        // "???".
        assertTrue(rows.get(0).startsWith("id,source,mUTC,c_dt,???,???,???,???,???,s_dt,???,???,EvDo_dBm"));
        // Ids count every row, so the data-connection row gets id 1 and source 3.
        assertTrue(rows.get(2).startsWith("1,3,"));
        assertTrue(rows.get(2).contains(",LTE,"));
        assertEquals(columns(rows.get(0)), columns(rows.get(2)));
    }

    // job 5
    @Test
    public void gpsFixShowsPositionWritesRowAndCentresMap() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);

        gpsFix(37.5, -122.25);

        assertTrue(line(R.id.txt_message_4), line(R.id.txt_message_4).startsWith("GPS 37.5 -122.25 12.5"));
        assertTrue(line(R.id.txt_message_5), line(R.id.txt_message_5).startsWith("sigma 5 speed 1.5 azi 90 Z 16"));
        assertTrue(lastRow(), lastRow().matches("0,4,.*,gps,37.5,-122.25,12.5,5,1.5,90.0"));
        // The map centre is in microdegrees: 37.5 * 1e6 = 37500000 and -122.25 * 1e6 = -122250000.
        assertEquals(new GeoPoint(37500000, -122250000), map().getMapCenter());
    }

    @Test
    public void networkFixesTakenOnlyWhileLastFixWasNotGps() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);

        fix(LocationManager.NETWORK_PROVIDER, 37.1, -122.1, "wifi");
        // Network rows carry source 5 for wifi and 6 for cell, and ids go up across sources.
        assertTrue(lastRow().startsWith("0,5,"));
        assertTrue(line(R.id.txt_message_4).startsWith("WIFI 37.1 -122.1"));
        fix(LocationManager.NETWORK_PROVIDER, 37.2, -122.2, "cell");
        assertTrue(lastRow().startsWith("1,6,"));

        gpsFix(37.5, -122.25);
        // After a GPS update the network update writes no row, so the latest row is still the GPS
        // one with id 2 and source 4.
        fix(LocationManager.NETWORK_PROVIDER, 37.3, -122.3, "cell");
        assertTrue(lastRow().startsWith("2,4,"));

        // Disabling the GPS provider makes network updates count again, so the next one gets id 3.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(0);
        fix(LocationManager.NETWORK_PROVIDER, 37.4, -122.4, "cell");
        assertTrue(lastRow().startsWith("3,6,"));
    }

    // job 6
    @Test
    public void gpsStatusAndNmeaWrittenToGpsFile() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);
        GpsStatus.Listener status = gps.statusListeners.get(0);
        gps.timeToFirstFix = 4200;
        // The builder takes ephemeris before almanac before used-in-fix, so the first satellite
        // shows A=N E=Y U=Y and the second A=Y E=N U=N.
        gps.gnssStatus = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 120f, true, false, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20f, 10f, 300f, false, true, false, false, 0, false, 0)
                .build();

        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        gps.nmeaListeners.get(0).onNmeaReceived(1000L, "$GPGGA,1*47\r\n");

        // Five rows in all: first-fix time, the satellite header and one line per satellite, and
        // the NMEA line, so GPS_EVENT_STARTED writes none.
        assertEquals(Arrays.asList("GPS TimetoFirstFix 4200", "GPS 2 satellites list:",
                "GPS PRN 5 SNR 30.0 A=N E=Y U=Y azi 120.0 ele 45.0",
                "GPS PRN 12 SNR 20.0 A=Y E=N U=N azi 300.0 ele 10.0",
                "NMEA 1000 $GPGGA,1*47 "), rows("gps_data_"));
    }

    // job 7
    @Test
    public void batteryPowerAndConnectivityBroadcasts() {
        start(TelephonyManager.PHONE_TYPE_GSM);

        broadcast(battery(45, 50));
        assertTrue(line(R.id.txt_message_6), line(R.id.txt_message_6).startsWith("USB 90 % 4.123 V 30.5 C Li-ion"));

        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)));
        // TYPE_WIFI is 1, which is the value the log shows.
        assertTrue(logged("NETTYPE: 1 "));
        // Power and connectivity broadcasts leave all five listeners registered.
        assertEquals(5, listening());
    }

    @Test
    public void batteryPercentFromLevelAndScale() {
        start(TelephonyManager.PHONE_TYPE_GSM);

        broadcast(battery(80, 0));
        assertTrue(line(R.id.txt_message_6).startsWith("USB 80 % "));
        broadcast(battery(150, 0));
        assertTrue(line(R.id.txt_message_6).startsWith("USB 50 % "));
    }

    @Test
    public void lowBatteryExitsAndBatteryOkayListensAgain() {
        start(TelephonyManager.PHONE_TYPE_GSM);

        // 11 of 100 is treated as low: the app shows a toast, closes both files, saves its
        // preferences, drops every listener and exits with status 0.
        assertEquals(0, exitStatus(() -> broadcast(battery(11, 100))));
        assertTrue(ShadowToast.showedToast("Battery low - shutting down"));
        assertEquals(2, count("Closed: "));
        assertTrue(logged("Saved Preferences"));
        assertEquals(0, listening());

        // ACTION_BATTERY_OKAY registers all five again without a new activity.
        broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals(5, listening());

        assertEquals(0, exitStatus(() -> broadcast(new Intent(Intent.ACTION_BATTERY_LOW))));
        assertEquals(0, listening());
    }

    // job 8
    @Test
    public void callAndServiceStateLogged() {
        start(TelephonyManager.PHONE_TYPE_GSM);
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_OUT_OF_SERVICE);

        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).getListener().onServiceStateChanged(service);

        // The log joins the state name and the number with no space between them.
        assertTrue(logged("callState: CALL_STATE_RINGING5551234"));
        assertTrue(logged("serviceState: STATE_OUT_OF_SERVICE"));
    }

    // job 9
    @Test
    public void saveClosesFilesAndOpensNewOnes() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);
        dataConnection();
        String saved = files("cell_data_")[0].getPath();
        // The new files are named by the second, so the test waits for the next one to get names
        // distinct from the saved files.
        nextSecond();

        pick(activity.iSave);

        // The count in the toast excludes the header: one data-connection row gives "1 lines", and
        // the empty GPS file gives 0.
        assertTrue(ShadowToast.showedToast("Saved: " + saved + " with 1 lines"));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved: .*/gps_data_.*\\.csv with 0 lines"));
        assertEquals(2, files("cell_data_").length);
        assertEquals(2, files("gps_data_").length);
        dataConnection();
        // Ids carry on across the new file instead of starting again at 0.
        assertTrue(lastRow().startsWith("1,3,"));
    }

    // job 10
    @Test
    public void exitClosesFilesStopsListenersAndSavesPrefs() {
        start(TelephonyManager.PHONE_TYPE_GSM);

        assertEquals(0, exitStatus(() -> pick(activity.iExit)));

        assertEquals(2, count("Closed: "));
        assertEquals(0, listening());
        // Exit also removes the overlay's network request, not only the app's own.
        assertTrue(shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // The zoom level the map had is what exit stores in the preferences.
        assertEquals(map().getZoomLevel(), activity.getPreferences(Context.MODE_PRIVATE).getInt("zoom", 0));
    }

    // job 11
    @Test
    public void mapModeSwitchesAndIsMarked() {
        start(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("Map View *", title(activity.iMapView));

        pick(activity.iSatellite);
        assertTrue(map().isSatellite());
        assertEquals("Satellite *", title(activity.iSatellite));
        assertEquals("Map View ", title(activity.iMapView));

        pick(activity.iMapView);
        assertFalse(map().isSatellite());
        assertEquals("Map View *", title(activity.iMapView));
    }

    // job 12
    @Test
    public void centringFollowsFixOrStays() {
        start(TelephonyManager.PHONE_TYPE_GSM);
        pick(activity.iDontCenter);
        assertEquals("Don't Center *", title(activity.iDontCenter));

        // the overlay's first fix moves the map to it and applies the stored zoom
        gpsFix(37.5, -122.25);
        GeoPoint first = new GeoPoint(37500000, -122250000);
        assertEquals(first, map().getMapCenter());
        assertEquals(16, map().getZoomLevel());

        gpsFix(37.6, -122.35);
        // Later updates leave the centre at the first position while Don't Center is chosen.
        assertEquals(first, map().getMapCenter());

        pick(activity.iCenterView);
        // Choosing Auto Center moves the map to the latest position at once.
        assertEquals(new GeoPoint(37600000, -122350000), map().getMapCenter());
        assertEquals("Auto Center *", title(activity.iCenterView));
    }

    // job 13
    @Test
    public void gpsParametersRegisteredAgainAndKept() {
        start(TelephonyManager.PHONE_TYPE_GSM);

        pick(activity.iLargeStep);
        pick(activity.iLongTime);

        // Large Step and Long Time change both providers to 10000 ms and 20 m, and hasRequest
        // confirms each is registered once.
        assertTrue(hasRequest(LocationManager.GPS_PROVIDER, 10000, 20.0f));
        assertTrue(hasRequest(LocationManager.NETWORK_PROVIDER, 10000, 20.0f));
        assertEquals("Large Step 20.0 m *", title(activity.iLargeStep));
        assertEquals("Long Time 10000 msec *", title(activity.iLongTime));

        controller.pause().resume();
        assertTrue(hasRequest(LocationManager.GPS_PROVIDER, 10000, 20.0f));

        controller.pause().stop().destroy();
        start(TelephonyManager.PHONE_TYPE_GSM);
        // A new activity restores the parameters saved by the destroyed one, and the step titles
        // mark the restored 20 m choice, not Small Step.
        assertTrue(hasRequest(LocationManager.NETWORK_PROVIDER, 10000, 20.0f));
        assertEquals("Small Step 2.0 m ", title(activity.iSmallStep));

        pick(activity.iSmallStep);
        pick(activity.iShortTime);
        assertTrue(hasRequest(LocationManager.GPS_PROVIDER, 1000, 2.0f));
    }

    // job 14
    @Test
    public void pauseStopsResumeRegistersOnceDestroyCloses() {
        start(TelephonyManager.PHONE_TYPE_GSM);
        // The zoom is set through the map's controller so that pause has a value other than 16 to
        // save.
        map().getController().setZoom(12);

        controller.pause();
        assertEquals(0, listening());
        assertEquals(0, receivers());
        assertEquals(12, activity.getPreferences(Context.MODE_PRIVATE).getInt("zoom", 0));

        controller.resume();
        assertEquals(5, listening());
        // After resume there is still a single status listener, so the earlier one was removed on
        // pause.
        assertEquals(1, gps.statusListeners.size());
        assertTrue(hasRequest(LocationManager.GPS_PROVIDER, 1000, 2.0f));
        assertEquals(1, receivers());
        assertTrue(logged("Restored Preferences: minTime 1000 minDistance 2.0 zoom 12"));

        controller.pause().stop().destroy();
        // Destroy closes both the cell and the GPS file.
        assertEquals(2, count("Closed: "));
    }

    // job 15
    @Test
    public void fileRotatesAfter5000RowsAndIdsGoOn() throws Exception {
        start(TelephonyManager.PHONE_TYPE_GSM);
        // Each call writes one row, filling the first file with 5000 data rows.
        for (int i = 0; i < 5000; i++) {
            dataConnection();
        }
        nextSecond();

        dataConnection();
        File[] cells = files("cell_data_");
        assertEquals(2, cells.length);
        // The header plus 5001 rows: the row with id 5000 still goes into the first file, and only
        // after it does a new file open.
        assertEquals(5002, Files.readAllLines(cells[0].toPath()).size());

        dataConnection();
        List<String> rows = rows("cell_data_");
        assertEquals(2, rows.size());
        // The new file holds its header and the next row, with id 5001.
        assertTrue(rows.get(1).startsWith("5001,3,"));
    }
}
