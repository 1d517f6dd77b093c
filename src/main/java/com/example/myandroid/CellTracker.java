/*
 * Runs a map screen that records the phone's radio and location readings. Telephony, location,
 * GPS-status and NMEA callbacks update shared fields, refresh up to six text lines and append
 * lines to time-stamped CSV files in one folder on external storage. onResume restores settings,
 * opens files that are not open, registers listeners, takes a wake lock and registers a broadcast
 * receiver. onPause undoes the registrations and saves the polling settings and zoom, while
 * onDestroy and exitApp also close the files. Each cell row mixes the latest value from every
 * source with how long ago that source last reported, and both files roll over after a fixed
 * number of rows.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Extends MapActivity so the MapView in the layout can be hosted; MapActivity requires
 * isRouteDisplayed to be overridden.
 */
public class CellTracker extends MapActivity{

	private static final boolean bDebugFlag = true;

	private static final boolean bVerboseFlag       = false;
        private static final boolean bBackgroundFlag    = false;
        /**
         * Only when this is set and the platform is Honeycomb or newer does onCreate build a
         * Reflect, which logs the members of SignalStrength.
         */
        private static final boolean decodeSignalStrengthFlag = true;
	private static final boolean bKeepScreenOn	= true;
	private static final boolean bCellWriteFlag	= true;		// write cell data
	private static final boolean bGpsWriteFlag	= true;		// write gps data
	private static final boolean bGpsLogFlag	= true;		// listen to gps status
	private static final boolean bNmeaWriteFlag	= true;
	private static final boolean bNmeaLogFlag	= true;		// listen to nmea sentences
	private static final boolean bShowZoomLevel	= true;		// show zoom level area
	/**
	 * When set, a BATTERY_CHANGED broadcast reporting less than mPercentageMin percent shuts the
	 * listeners down and ends the process through exitApp.
	 */
	private static final boolean bExitOnLowBatteryFlag = true;
	private static final boolean bEnableNetworkFlag	= true;		// use networkLocationProvider
	/**
	 * Only the on-screen BASE line in showLine6 reads this; makeRow writes the base coordinates in
	 * degrees either way.
	 */
	private static final boolean bConvertLatLonFlag = true;		// reformat CDMA base coordinates to degrees
	private static final boolean bAlwaysCenterFlag	= true;		// center map
	private static final boolean bSpinnerFlag	= true;		// show spinner activity
	
	/**
	 * Compared with mPercentage using less-than, so 11 % triggers the exit and 12 % does not.
	 */
	private static final int mPercentageMin		= 12;		// minimum battery level allowed
    
	/**
	 * A file is replaced once its row count exceeds this. With 5000, the 5001st row is still
	 * written, the count becomes 5001, and the file is closed and a new one opened. A full cell
	 * file therefore holds a header plus 5001 rows.
	 */
	private static final int max_rows_per_file	= 5000;
	
	private static final String sCellFilename       = "cell_data";
	private static final String sGpsFilename        = "gps_data";
	/**
	 * makeCellDir appends this to the external storage root path, and both CSV streams are opened
	 * in that folder.
	 */
	private static final String sAppDirectory       = "/CellTracker";
	/**
	 * Banner prefix that marks onCreate, onDestroy and exitApp in the log so they stand out.
	 */
	private static final String sAttention          =   "********************************************";
	private static final String sep                 = ",";
	private static final String space               = " ";
	/**
	 * Empty string used as the initial value of the operator names and as the reset value of the
	 * saved display lines.
	 */
	private static final String qot                 = "";
	/**
	 * Zoom level restoreState falls back to when the preferences hold no saved zoom.
	 */
	private static final int defaultZoom            = 16;

	/**
	 * Menu item IDs. Because they are final fields with constant initializers, they are constant
	 * expressions and can serve as case labels in onOptionsItemSelected.
	 */
	public  final int iSave                         = 1;
	public  final int iExit                         = 2;
	public  final int iMapView                      = 3;
	public  final int iSatellite                    = 4;
	public  final int iCenterView			= 5;
	public  final int iDontCenter			= 6;
	public  final int iSmallStep			= 7;
	public  final int iLargeStep			= 8;
	public  final int iShortTime                    = 9;
	public  final int iLongTime                     = 10;

	/**
	 * Minimum interval in milliseconds between location updates. The menu chooses between this
	 * short value and longMinTime.
	 */
	private static final int shortMinTime           = 1000;
	private static final int longMinTime           	= 10000;
	/**
	 * Current interval passed to requestLocationUpdates. onResume replaces it with the stored
	 * preference, so a value read from the instance state in onCreate does not survive to the
	 * first registration.
	 */
	private int minTime				= shortMinTime;
	/**
	 * Minimum distance in meters between location updates. The menu chooses between this and
	 * largeMinDistance, and fillMenu marks the current choice by exact equality.
	 */
	private static final float smallMinDistance	= 2.0F;
	private static final float largeMinDistance	= 20.0F;
	private float minDistance 			= smallMinDistance;
	
	/**
	 * When true, every telephony callback and every accepted location fix calls recenterPoint; the
	 * menu toggles it.
	 */
	private boolean bCenterView			= bAlwaysCenterFlag;

    /**
     * The six status lines; each one is written only by the showLine method with the same number.
     */
    private TextView  txtMessage1      = null;
    private TextView  txtMessage2      = null;
    private TextView  txtMessage3      = null;
    private TextView  txtMessage4      = null;
    private TextView  txtMessage5      = null;
    private TextView  txtMessage6      = null;

    private String  message_def           = null;
    private String  message               = null;

    private ViewGroup vwgMainLayout = null;

	private SharedPreferences mPrefs	= null;

	private TelephonyManager mTelephonyManager	= null;
	/**
	 * Records whether mPhoneListener is registered, so repeated startUp or shutDown calls change
	 * the registration at most once.
	 */
	private boolean bTelephonyListenerEnabled	= false;
    
	/**
	 * One of the TelephonyManager PHONE_TYPE values, read once in getPhoneInfo. It decides how a
	 * CellLocation is cast and which columns makeCellHeadline and makeRow write.
	 */
	private int mPhoneType		= 0;
	private String mNetworkOperator		= qot;
	private String mNetworkOperatorName	= qot;
	private String mSimOperator		= qot;
	private String mSimOperatorName		= qot;
	
	private boolean mPhoneGsmFlag		= false;
	private boolean mSignalGsmFlag		= false;
	private boolean mIsGsmLte		= false;
	/**
	 * Set after each signal update from whether lteRsrp differs from -1, and gates the LTE line on
	 * screen.
	 */
	private boolean mIsLte			= false;
	
	/**
	 * Parsed from the SIM operator string in getPhoneInfo; both stay 0 when that string has three
	 * characters or fewer.
	 */
	private int mMCC, mMNC;
	private String mSdkVersionRelease;
	private int mSdkVersionInt;
	
	private int SID		= 0;	// CDMA
	private int NID		= 0;
	private int BID		= 0;
	/**
	 * Integer.MAX_VALUE marks missing base-station coordinates. Every cell update resets both to
	 * it, and makeRow writes -1, -1 while either still holds it. After a CDMA update within range
	 * they hold microdegrees.
	 */
	private int bsLat	= Integer.MAX_VALUE;
	private int bsLon	= Integer.MAX_VALUE;
	private int cdmaDbm	= 0;
	/**
	 * Kept as the raw value. showLine2 divides by 10.0 for display, so a raw -75 shows as -7.5.
	 */
	private int cdmaEcio	= 0;
	
	private int PSC		= 0;	// GSM
	private int LAC		= 0;
	private int CID		= 0;
	/**
	 * Shown by showLine2 as ASU and BER and written to the GSM columns of each row.
	 */
	private int gsmSignalStrength	= 0;
	private int gsmBitErrorRate	= 0;
	
	/**
	 * EvDo values parsed from tokens 5 to 7 of the SignalStrength text.
	 */
	private int evdoDbm	= 0;	// EvDo
	private int evdoEcio	= 0;
	private int evdoSnr	= 0;
	
	private ConnectivityManager  mConnectivityManager	= null;
	
	/**
	 * -1 means not parsed yet. decodeSignalStrengthString overwrites all five only when the text
	 * has more than eight tokens.
	 */
	private int lteSignalStrength	= -1;	// LTE
	private int lteRsrp		= -1;
	private int lteRsrq		= -1;
	private int lteRssnr		= -1;
	private int lteCqi		= -1;
	
	private String sVoiceType		= qot;
	/**
	 * Network location type and source from the extras of the latest fix. Both are cleared to null
	 * at the start of every onLocationChanged.
	 */
	private String sNLT			= null;
	private String sNLS			= null;

	// network location came from WiFi
	private boolean bWiFi			= false;

	private int mZoom		= 0;
	private int mZoomOld		= 0;

	private int mNetworkType	= 0;
	private int mConnectionState;
	
	private LocationManager mLocationManager	= null;
	private boolean mLocationManagerEnabled		= false;

	/**
	 * Rounded to six decimal places in onLocationChanged and reset to 0 when any provider is
	 * disabled.
	 */
	private double mLatitude		= 0.0;
	private double mLongitude		= 0.0;
	private double mAltitude		= 0.0;
	private float mAccuracy			= 0;
	private float mSpeed			= 0.0F;
	private float mBearing			= 0.0F;
	private long mTime			= 0;
	/**
	 * Provider of the last accepted fix, or "none". While it is "gps", network fixes are ignored.
	 */
	private String mProvider		= "none";
	
	/**
	 * cTime, sTime and nTime are the wall-clock times of the last cell, signal and data-connection
	 * callbacks. gTime is the fix time of the last accepted location. 0 means none yet, and
	 * makeRow then writes 0 as that source's age.
	 */
	private long cTime = 0, sTime = 0, nTime = 0, gTime = 0;
	
	private PowerManager mPowerManager	= null;
	private PowerManager.WakeLock wLock	= null;
	/**
	 * Tracks whether wLock is held, so acquire and release stay paired across startUp and
	 * shutDown.
	 */
	private boolean wakeLockEnabled	= false;
	
	/**
	 * Record whether the GPS status and NMEA listeners are added, so they are added and removed
	 * once each.
	 */
	private boolean bGpsListening		= false;
	private boolean bNmeaListening		= false;
	
	/**
	 * Filled in by the first setupCellFile or setupGpsFile and reused for every later file of
	 * either kind.
	 */
	private File sdCard		= null;
	private File fDir		= null;
	
	/**
	 * A null stream means no file is open. Every write path checks for null, and onResume opens a
	 * new file when a stream is null.
	 */
	private FileOutputStream dataCellOut	= null;
	private FileOutputStream dataGpsOut	= null;
	
	private int iHealth;
	private int iPlugged;
	private int iStatus;
	private int iLevel;
	private int iScale;
	private float fVoltage;
	private float fTemperature;
	private String sTechnology;
	
	/**
	 * Names of the files currently open, kept for log and toast messages after the stream is
	 * closed.
	 */
	private String outCellFilename;
	private String outGpsFilename;
	/**
	 * The row IDs increase for the whole run and carry over across files. The row counts restart
	 * at 0 with each new file and drive the rollover.
	 */
	private int cell_row_id = 0;
	private int cell_row_count = 0;
	private int gps_row_id = 0;
	private int gps_row_count = 0;
	
	/**
	 * Battery charge as a whole percentage, computed by the receiver from level and scale.
	 */
	private int mPercentage;
	/**
	 * Callback counters. Their low two bits pick the spinner character, so each kind of callback
	 * turns its own spinner one step.
	 */
	private int cCount = 0, sCount = 0, nCount = 0, gCount = 0, bCount = 0;
	
	/**
	 * Time to first fix in milliseconds from the GPS status, or -1 while the engine is starting or
	 * stopped.
	 */
	private int iFirstFixTime = -1;
	private int nSatellites = 0;
	
	private MapView mapView	= null;
	private MapController mController	= null;
	private MyLocationOverlay mOverlay	= null;
	private boolean bOverlayEnabled		= false;
	/**
	 * Point that recenterPoint animates to. Every GPS fix updates it, but a network fix sets it
	 * only while it is still null.
	 */
	private GeoPoint mPoint	= null;
	
	private String str1Saved = qot;
	private String str2Saved = qot;
	private String str4Saved = qot;
	
	/**
	 * Latitude and longitude of the last accepted fix in microdegrees, the integer units GeoPoint
	 * takes.
	 */
	private int iLat, iLon;
	
	private Reflect mReflect = null;
	
	/**
	 * True only when the last CDMA cell update had base coordinates within ±90 and ±180 degrees
	 * and they were converted to microdegrees.
	 */
	private boolean bBaseCoordinateFlag;
	
	/**
	 * Indexed with a counter's low two bits, so the character turns once per update.
	 */
	private static final String[] mSpinner = {"|","/","-","\\"};

    /**
     * No route is drawn on the map, so this reports false.
     */
    @Override
    public boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public boolean isLocationDisplayed()    { return true; }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, service handles, phone info and map, then opens both CSV files. The
        // order matters: the text views exist only after setContentView, and makeCellHeadline
        // picks its columns from mPhoneType, which getPhoneInfo sets.
        super.onCreate(savedInstanceState);
        
        logI(sAttention + " onCreate");
        logD("in [onCreate()]... " + savedInstanceState);
        
        // Instance-state values are read here, but onResume later overwrites all three from the
        // preferences through restoreState.
        if (savedInstanceState != null) {
        	minTime		= savedInstanceState.getInt("minTime");
        	minDistance	= savedInstanceState.getFloat("minDistance");
        	mZoom		= savedInstanceState.getInt("zoom");
        }
        
        setContentView(R.layout.main);
        
        vwgMainLayout = (ViewGroup) findViewById(R.id.layout_main);
        
        mPrefs = getPreferences(MODE_PRIVATE);
        
        initialize();
        
        setupManagers();
        
        getPhoneInfo();
        
        getNetworkInfo();
        
        setupMapView();
    	
        // The cell file is opened after getPhoneInfo so its header matches the phone type.
        if (bCellWriteFlag && dataCellOut == null) {
        	setupCellFile();
        }
       
        if (bGpsWriteFlag && dataGpsOut == null) {
        	setupGpsFile();
        }
        
        // Reflect only writes the SignalStrength members to the log; nothing else reads mReflect.
        if (decodeSignalStrengthFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	mReflect = new Reflect();
        }
    }
    
   	/**
   	 * Adds a MyLocationOverlay to the map without enabling it; startupOverlay enables it in
   	 * onResume.
   	 */
   	private void setupMapView() {
		logD("in [setupMapView()]...");
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		mController = mapView.getController();
		
		mOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(mOverlay);
    }
    
   	/**
   	 * Turns on the overlay's location tracking once. With runFirstFlag it also queues a task that
   	 * animates the map to the first fix and applies the stored zoom.
   	 */
   	private void initOverlay(boolean runFirstFlag) {
		logD("in [initOverlay()]...");
		
		if (!bOverlayEnabled) {
	    	mOverlay.enableMyLocation();
	    	bOverlayEnabled = true;
    	}
    	
		if (runFirstFlag) {
			mOverlay.runOnFirstFix(new Runnable() {
			    @Override
				public void run() {
			    	mController.animateTo(mOverlay.getMyLocation());
			    	mZoomOld = mapView.getZoomLevel();
			    	
			    	if (mZoomOld != mZoom) {
			    		mController.setZoom(mZoom);
			    		logW("Adjusting zoom " + mZoomOld + " -> " + mZoom);
			    		mZoomOld = mZoom;
			    	}
				}
			});
    	}
    }
    
	/**
	 * Builds the time stamp inserted into each file name, for example cell_data_<stamp>.csv. Two
	 * files opened within the same second get the same stamp.
	 */
	private String makeStringFromTime() {
		long mTime = System.currentTimeMillis();
		final CharSequence inFormat = "yyyyMMdd_kkmmss";
		CharSequence outFormat = DateFormat.format(inFormat, mTime);
		return (String) outFormat;
	}
	
	/**
	 * mkdirs returns false both when the folder already exists and when it cannot be made. Either
	 * way the File is returned, and any problem shows up when the stream is opened.
	 */
	private File makeCellDir() {
	    String dirName = sdCard.getAbsolutePath() + sAppDirectory;
    	File fDir = new File(dirName);
		if (fDir.mkdirs()) {
			logI("Made new directory " + dirName);
		}
		
		return fDir;
	}
	
	/**
	 * Opens a new stamped CSV only when no cell stream is open, resets the per-file row count and
	 * writes the header. The header goes through writeCellString, so it is not counted as a row.
	 */
	private void setupCellFile() {
		if (dataCellOut == null) {
			logD("in [setupCellFile()]...");
			
			outCellFilename = sCellFilename + "_" + makeStringFromTime() + ".csv";
			
			if (sdCard == null) {
				sdCard = Environment.getExternalStorageDirectory();
			}
			
			if (fDir == null) {
				fDir = makeCellDir();
			}
			
			File file = new File(fDir, outCellFilename);
	
			// If opening fails the stream stays null, so later row writes do nothing until a later
			// setupCellFile succeeds.
			try {
	    			dataCellOut	= new FileOutputStream(file);
	    			logD("Opened: " + fDir + "/" + outCellFilename);
	    	} catch (IOException e) {
	    			dataCellOut = null;
	    			logE("File open failed: e " + e);
	    	}
			
			cell_row_count = 0;
			
			if (dataCellOut != null) {
				String str = makeCellHeadline();
				writeCellString(str);
			}
		}
	}
	
	/**
	 * Works like setupCellFile for the GPS log but writes no header, since that file holds
	 * free-form status and NMEA lines.
	 */
	private void setupGpsFile() {
		if (dataGpsOut == null) {
			logD("in [setupGpsFile()]...");
			
			outGpsFilename = sGpsFilename + "_" + makeStringFromTime() + ".csv";
			
			if (sdCard == null) {
				sdCard = Environment.getExternalStorageDirectory();
			}
			
			if (fDir == null) {
				fDir = makeCellDir();
			}
			
			File file = new File(fDir, outGpsFilename);
	
			try {
	    			dataGpsOut	= new FileOutputStream(file);
	    			logD("Opened: " + fDir + "/" + outGpsFilename);
	    	} catch (IOException e) {
	    			dataGpsOut = null;
	    			logE("File open failed: e " + e);
	    	}
			
			gps_row_count = 0;
		}
	}
	
	/**
	 * Sets the stream to null only after close returns, and logs the row count of the finished
	 * file. The count itself is reset later by setupCellFile.
	 */
	private void closeCellFile() {
		if (dataCellOut != null) {
    			try {
    				dataCellOut.close();
    				logD("Closed: " + fDir + "/" + outCellFilename + " with " + cell_row_count + " rows");
    				dataCellOut = null;
			} catch (IOException e) {
				logE("File close failed: e " + e);
			}
		}
	}
	
	/**
	 * GPS counterpart of closeCellFile, with the same null-after-close rule.
	 */
	private void closeGpsFile() {
		if (dataGpsOut != null) {
    			try {
    				dataGpsOut.close();
    				logD("Closed: " + fDir + "/" + outGpsFilename + " with " + gps_row_count + " rows");
    				dataGpsOut = null;
			} catch (IOException e) {
				logE("File close failed: e " + e);
			}
		}
	}
    
    /**
     * Fetches each system service once. The wake lock is created from mPowerManager, so it must
     * come after it. The dim-screen lock with ACQUIRE_CAUSES_WAKEUP keeps the screen on but dimmed
     * and turns it on when acquired.
     */
    private void setupManagers() {
        if (mTelephonyManager == null) {
        		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        
        if (mConnectivityManager == null) {
                mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        
        if (mLocationManager == null) {
        		mLocationManager  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        
        if (mPowerManager == null) {
        		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        
        if (wLock == null) {
        		wLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CellTracker");
        }
    }
    
    /**
     * Reads phone type, operator names, MCC and MNC, and the platform version for logging and
     * later use. Nothing here runs when the telephony service is missing.
     */
    private void getPhoneInfo() {
        if (mTelephonyManager != null) {
            mPhoneType = mTelephonyManager.getPhoneType();
            mPhoneGsmFlag = mPhoneType == TelephonyManager.PHONE_TYPE_GSM;
            
            mNetworkOperator = mTelephonyManager.getNetworkOperator();
            mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
            logD("NetworkOperator: " + mNetworkOperator + " NetworkOperatorName: " + mNetworkOperatorName);
            
            mSimOperator = mTelephonyManager.getSimOperator();
            mSimOperatorName = mTelephonyManager.getSimOperatorName();
            logD("SimOperator: " + mSimOperator + " SimOperatorName: " + mSimOperatorName);
            
            // the MNC has two or three digits; without a SIM card the operator is empty
            if (mSimOperator.length() > 3) {
                // For example, an operator "12345" gives MCC 123 and MNC 45, and "123456" gives
                // MCC 123 and MNC 456.
                mMCC = Integer.parseInt(mSimOperator.substring(0, 3));
                mMNC = Integer.parseInt(mSimOperator.substring(3));
            }
            
            logD("PhoneType: " + decodePhoneType(mPhoneType) + " MCC: " + mMCC + " MNC: " + mMNC);
            
            mSdkVersionInt	= android.os.Build.VERSION.SDK_INT;
			mSdkVersionRelease = android.os.Build.VERSION.RELEASE;
            logD("API: " + mSdkVersionInt + " Android: " + mSdkVersionRelease);
            
            // This local hides the field mNetworkType, so the field keeps its value until
            // onDataConnectionStateChanged sets it.
            int mNetworkType = mTelephonyManager.getNetworkType();
            logI("VOICE: " + decodeNetworkType(mNetworkType));
        }
    }
    
    /**
     * Logs the active network's type and subtype. getActiveNetworkInfo returns null when no
     * network is active, and nothing is logged then.
     */
    private void getNetworkInfo() {
    	if (mConnectivityManager != null) {
    		NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
    		if (netInfo != null) {
    			int dNetType	= netInfo.getType();
    			String sNetTypeName = netInfo.getTypeName();
    			int dNetSubtype	= netInfo.getSubtype();
    			String sNetSubtypeName = netInfo.getSubtypeName();
    			logI("NETTYPE: " + dNetType + " " + sNetTypeName + " " + dNetSubtype + " "  + sNetSubtypeName);
    		}
    	}
    }
    
    @Override
	public void onStart() {
   		logD("in [onStart()]...");
    	super.onStart();
    }
    
    @Override
    public void onResume() {
        // Restores the polling settings and zoom before startUp so location updates are requested
        // with them. It also reopens any file whose stream is null, and registers the receiver
        // that onPause unregisters.
        super.onResume();
       	logD("in [onResume()]...");
       	
       	restoreState();
       	
        if (bCellWriteFlag && dataCellOut == null) {
        	setupCellFile();
        }
       
        if (bGpsWriteFlag && dataGpsOut == null) {
        	setupGpsFile();
        }
       
       startUp();
       
       registerBroadcastReceiver();
    }
    
    /**
     * Each registration is guarded by its flag, so a second call, as made on BATTERY_OKAY, adds
     * nothing twice. GPS and network fixes both go to the same mLocationListener, which decides
     * between them.
     */
    private void startUp() {
        if (mTelephonyManager != null) {
        	if (!bTelephonyListenerEnabled) {
        		mTelephonyManager.listen(mPhoneListener,
        				PhoneStateListener.LISTEN_CALL_STATE
        				|PhoneStateListener.LISTEN_SERVICE_STATE
        				|PhoneStateListener.LISTEN_CELL_LOCATION
        				|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
        				|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        		
        		bTelephonyListenerEnabled = true;
        	}
        }
       
        if (mLocationManager != null) {
        	if (!mLocationManagerEnabled) {
        		// minTime is in milliseconds and minDistance in meters; updates arrive on the main
        		// thread because this activity registers from it.
        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, mLocationListener);
	    		
	    		if (bEnableNetworkFlag) {
	    			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, mLocationListener);
	    		}
	    		mLocationManagerEnabled = true;
        	}
        }
        
        if (mLocationManager != null) {
        	if (bGpsLogFlag && !bGpsListening) {
        		mLocationManager.addGpsStatusListener(mGpsStatusListener);
        		bGpsListening	= true;
        	}
        	if (bNmeaLogFlag && !bNmeaListening) {
        		mLocationManager.addNmeaListener(mNmeaListener);
        		bNmeaListening	= true;
        	}
        }
        
        // Held while the activity is in front, so recording keeps going with the screen dimmed
        // instead of off.
        if (wLock != null) {
        	if (!wakeLockEnabled) {
        		wLock.acquire();
        		wakeLockEnabled = true;
        	}
        }
        
        startupOverlay();
    }
    
    /**
     * Runs only while the overlay is disabled, so the first-fix recentering is queued once per
     * resume.
     */
    private void startupOverlay() {
        if (mOverlay != null) {
        	if (!bOverlayEnabled) {
        		logD("in [startupOverlay()]...");
        		
        		initOverlay(true);
    	    	
        		mapView.setEnabled(true);
        		mapView.setClickable(true);
        	  
        		if (!bOverlayEnabled) {
        			mOverlay.enableMyLocation();
        			bOverlayEnabled = true;
        		}
    	           
        		mapView.setEnabled(true);
        		mapView.setClickable(true);
        	}
        }
    }
    
    /**
     * One receiver is registered under six filters, and the single unregisterReceiver in onPause
     * removes all of them. ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives
     * right after registration.
     */
    private void registerBroadcastReceiver() {
    	registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    	registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
    	registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    	registerReceiver(mInfoReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
    	registerReceiver(mInfoReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
    
    /**
     * Stores the interval, distance and current map zoom. mapView must already exist, which holds
     * once onCreate has run, and commit writes synchronously.
     */
    private void saveState() {
    	if (mPrefs == null) {
    		mPrefs = getPreferences(MODE_PRIVATE);
    	}
    	
    	SharedPreferences.Editor ed = mPrefs.edit();
        
    	ed.putInt("minTime", minTime);
        ed.putFloat("minDistance", minDistance);
        
        mZoom = mapView.getZoomLevel();
        
        ed.putInt("zoom", mZoom);
        ed.commit();
        
        logW("Saved Preferences: minTime " + minTime + " minDistance " + minDistance + " zoom " + mZoom);
   }
    
    /**
     * Missing keys fall back to the short interval, the small distance and defaultZoom.
     */
    private void restoreState() {
        if (mPrefs == null) {
        	mPrefs = getPreferences(MODE_PRIVATE);
        }
        
        minTime		= mPrefs.getInt("minTime", shortMinTime);
        minDistance	= mPrefs.getFloat("minDistance", smallMinDistance);
        mZoom		= mPrefs.getInt("zoom", defaultZoom);
        
        logW("Restored Preferences: minTime " + minTime + " minDistance " + minDistance + " zoom " + mZoom);
    }
    
    @Override
    public void onBackPressed() {
       	super.onBackPressed();
       	logW("in [onBackPressed()]...");
    }
    
    @Override
	public void onRestart() {
   		super.onRestart();
   		logW("in [onRestart()]...");
    }
    
    /**
     * Listeners are removed before the receiver is unregistered and the state saved. The CSV files
     * stay open across a pause.
     */
    @Override
    public void onPause() {
        super.onPause();
       	logD("in [onPause()]...");
       	
       	shutDown();
       	
       	unregisterReceiver(mInfoReceiver);
       	
       	saveState();
    }
    
    @Override
	public void onStop() {
    	super.onStop();
   		logW("in [onStop()]...");

    }
    
    @Override
	public void onDestroy() {
    	// Closes both files, then runs shutDown and saveState. After onPause the flags in shutDown
    	// are already cleared, so that call releases nothing twice.
    	super.onDestroy();
   		logD("in [onDestroy()]...");
   		
   		if (dataCellOut != null) {
	    	closeCellFile();
    	}
    	
   		if (dataGpsOut != null) {
	    	closeGpsFile();
    	}
    	
    	shutDown();
    	
    	saveState();
   		
   		logI(sAttention + " onDestroy");
    }
    
    /**
     * Mirrors startUp. Each flag is cleared together with its unregistration so a later startUp
     * registers again. The wake-lock flag is cleared before release, and the overlay is disabled
     * last.
     */
    private void shutDown() {
        
        if (mTelephonyManager != null) {
        	if (bTelephonyListenerEnabled) {
        		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        		bTelephonyListenerEnabled = false;
        	}
        }
       
    	if (mLocationManager != null) {
    		if (mLocationManagerEnabled) {
	    		mLocationManager.removeUpdates(mLocationListener);
	    		mLocationManager.removeUpdates(mLocationListener);
	    		mLocationManagerEnabled = false;
    		}
        }
        
    	if (mLocationManager != null) {
    		if (bGpsLogFlag && bGpsListening) {
    			mLocationManager.removeGpsStatusListener(mGpsStatusListener);
    			bGpsListening = false;
    		}
    		
    		if (bNmeaLogFlag && bNmeaListening) {
    			mLocationManager.removeNmeaListener(mNmeaListener);
    			bNmeaListening	= false;
    		}
        }

        if (wLock != null) {
        	if (wakeLockEnabled) {
        		wakeLockEnabled = false;
        		wLock.release();
        	}
        }
        
        shutDownOverlay();
    }
    
    /**
     * Disables the overlay's location tracking and makes the map inert; the flag lets
     * startupOverlay enable it again on the next resume.
     */
    private void shutDownOverlay() {
        if (mOverlay != null && bOverlayEnabled) {
        	bOverlayEnabled	= false;
    		mOverlay.disableMyLocation();
    		mapView.setEnabled(false);
    		mapView.setClickable(false);
        }
    }
    
    /**
     * Animates only when there is a point and it differs from the current map center, then
     * refreshes the zoom display if it changed.
     */
    private void recenterPoint() {
        if (mController != null && mPoint != null) {
        	if (!mPoint.equals(mapView.getMapCenter())) {
	        	mController.animateTo(mPoint);
	        	
	        	if (bShowZoomLevel) {
	        		showZoom();
	        	}
        	}
        }
    }
    
    private final String YN(boolean flag) {
    	return flag ? "Y" : "N";
    }
    
    /**
     * Handles the battery, power and connectivity broadcasts on the main thread. decodeAction
     * gives a readable name for each action in the log.
     */
    private BroadcastReceiver mInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String sAction	= intent.getAction();
        	String str = decodeAction(sAction);

        	if (sAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
        		iHealth	= intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        		iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        		iStatus	= intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        		iLevel	= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        		iScale	= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        		
        		// For example, level 45 with scale 50 gives 90 %. Without a scale, a level within
        		// 0 to 100 is used as the percentage; otherwise 50 is used, which stays above the
        		// exit threshold.
        		if (iScale > 0) {
        			mPercentage = (iLevel * 100) / iScale;
        		} else if (iLevel >= 0 && iLevel <= 100) {
        			mPercentage	= iLevel;
        		} else {
        			mPercentage = 50;
        		}
        		
        		// Voltage arrives in millivolts and temperature in tenths of a degree Celsius, so
        		// 4125 gives 4.125 V and 312 gives 31.2 C.
        		fVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0F;
        		fTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0F;
        		sTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        		
        		logD(str + " " + mPercentage + " % " + fVoltage + " V " + fTemperature + " C " + sTechnology);
       		
        		showLine6(1);
        		bCount++;
        		
        		str = decodeAction(sAction); 
        		logD(str + " health: " + decodeHealth(iHealth) + " status: " + decodeBatteryStatus(iStatus) + " plugged: " + decodePlugged(iPlugged));
        		
        		// The exit runs inside the receiver: shutDown removes the listeners, then exitApp
        		// closes files, saves state and ends the process.
        		if (bExitOnLowBatteryFlag) {
	        		if (mPercentage < mPercentageMin) {
	        			makeToast("Battery low - shutting down", Toast.LENGTH_LONG);
	        			shutDown();
	        			exitApp();
	        		}
        		}
        		
        	} else if (sAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
        		logE(str + " CONNECTIVITY");
        		
        		// Reads the NetworkInfo that the broadcast carries for the network that changed
        		// and logs its type and subtype.
        		NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        		
        		int dNetType	= netInfo.getType();
        		String sNetTypeName = netInfo.getTypeName();
        		int dNetSubtype	= netInfo.getSubtype();
        		String sNetSubtypeName = netInfo.getSubtypeName();
        		logI("NETTYPE: " + dNetType + " " + sNetTypeName + " " + dNetSubtype + " "  + sNetSubtypeName);
        		
        	} else if (sAction.equals(Intent.ACTION_BATTERY_LOW)) {
        		// BATTERY_LOW exits whatever mPercentage is, and whatever bExitOnLowBatteryFlag
        		// says.
        		makeToast("Battery low - shutting down", Toast.LENGTH_LONG);
        		shutDown();
        		exitApp();
        	} else if (sAction.equals(Intent.ACTION_BATTERY_OKAY)) {
        		// Registers the listeners again; the flags in startUp skip any that are still
        		// registered.
        		startUp();
        	} else if (sAction.equals(Intent.ACTION_POWER_CONNECTED)) {
            	// nothing to do
        	} else if (sAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            	// nothing to do
        	} else {
        		logE("onReceive: unknown broadcast action " + sAction);
        	}
        }
    };

	/**
	 * Each callback catches and logs its own exceptions, so one bad reading does not stop later
	 * callbacks. Recentering runs after the try block, even when the reading failed.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
			@Override
        	public void onCallStateChanged(int state, String incomingNumber) {
        		super.onCallStateChanged(state, incomingNumber);
        		
        		try {
        			switch (state) {
	        			case TelephonyManager.CALL_STATE_IDLE:
	        				logD("callState: CALL_STATE_IDLE");
	        				break;
	        			case TelephonyManager.CALL_STATE_RINGING:
		        			logD("callState: CALL_STATE_RINGING" + incomingNumber);
		        			break;
	        			case TelephonyManager.CALL_STATE_OFFHOOK:
	        				logD("callState: CALL_STATE_OFFHOOK");
	        				break;
	        			default:
	        				logD("callState: " + state + " UNKNOWN");
        			}
            	} catch (Exception e) {
            		logE("PhoneStateListener() e = " + e);
            	}
        	}
    		
			@Override
        	public void onServiceStateChanged(ServiceState serviceState) {
        		super.onServiceStateChanged(serviceState);
        		
        		int state = serviceState.getState();
        		
        		try {
        			switch (state) {
	        			case ServiceState.STATE_IN_SERVICE:
	        				logD("serviceState: STATE_IN_SERVICE");
	        				break;
	        			case ServiceState.STATE_OUT_OF_SERVICE:
		        			logD("serviceState: STATE_OUT_OF_SERVICE");
		        			break;
	        			case ServiceState.STATE_EMERGENCY_ONLY:
	        				logD("serviceState: STATE_EMERGENCY_ONLY");
	        				break;
	        			case ServiceState.STATE_POWER_OFF:
	        				logD("serviceState: STATE_POWER_OFF");
	        				break;
	        			default:
	        				logD("serviceState: " + state + " UNKNOWN");
        			}
            	} catch (Exception e) {
            		logE("ServiceStateListener() e = " + e);
            	}
        	}
        	
        	@Override
        	public void onCellLocationChanged(CellLocation cellLocation) {
        		super.onCellLocationChanged(cellLocation);
        		
        		try {
	        		mTime	= System.currentTimeMillis();
	        		cTime	= mTime;
	        		
	        	   	// Cleared first so that a GSM update, or a CDMA update without coordinates,
	        	   	// never carries stale base coordinates into the row.
	        	   	bsLon	= bsLat = Integer.MAX_VALUE;
	        	   	bBaseCoordinateFlag = false;
	        		
	        		switch (mPhoneType) {
		        		case TelephonyManager.PHONE_TYPE_GSM:
		        			GsmCellLocation gsmCL = (GsmCellLocation) cellLocation;
			                CID = gsmCL.getCid();
			                LAC = gsmCL.getLac();
		        			break;
		        			
		        		case TelephonyManager.PHONE_TYPE_CDMA:
		        			CdmaCellLocation cdmaCL = (CdmaCellLocation) cellLocation;
			                BID = cdmaCL.getBaseStationId();
			                NID = cdmaCL.getNetworkId();
			                SID = cdmaCL.getSystemId();
			                bsLat	= cdmaCL.getBaseStationLatitude();
			                bsLon	= cdmaCL.getBaseStationLongitude();

			                // base station coordinates come in quarter seconds, convert to microdegrees
			                if (bsLat >= -90*14400 && bsLat <= 90*14400 && bsLon >= -180*14400 && bsLon <= 180*14400) {
			                	// For example, 14400 quarter seconds is one degree and gives
			                	// 14400*625/9 = 1000000 microdegrees. The range check keeps the
			                	// product within int, at most 180*14400*625 = 1620000000.
			                	bsLat	= bsLat * 625 / 9;
			                	bsLon	= bsLon * 625 / 9;
			                	bBaseCoordinateFlag = true;
			                }
			                break;
			                
		        		default:
		        			// DO Nothing
	        		}
	        		
	        		// Logging the line here also stores its text in str1Saved for the other
	        		// callbacks.
	        		showLine1(true);
	        		
	        		if (bBaseCoordinateFlag) {
	        			showLine6(2);
	        			bCount++;
	        		}
	        	   
	        	   	if (dataCellOut != null) {
	        	   		writeCellRow(1);
	        	   	}
	        	   	
	        	   	cCount++;
        		} catch (Exception e) {
        			logE("CellLocationListener() e = " + e);
        		}
        		
        		if (bCenterView) {
        			recenterPoint();
    		}
		}
        	
        @Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			
			try {
				mTime = System.currentTimeMillis();
				sTime = mTime;
				
				mSignalGsmFlag = signalStrength.isGsm();
				
				String sSignalStrength = signalStrength.toString();
				
				logE(sSignalStrength);
				
				// A parse failure throws out of this call. The catch below then logs it, and
				// neither the lines nor the row are updated for this callback.
				decodeSignalStrengthString(sSignalStrength);
				
				// lteRsrp keeps its last value when a later text has no LTE tokens, so mIsLte
				// keeps its previous answer too.
				mIsLte	= lteRsrp != -1;
				
				showLine2(true);
				showLine3(true);
				showLine1(false);

				if (dataCellOut != null) {
        	   		writeCellRow(2);
        	   	}

				sCount++;
				
				if (mIsLte) {
					showLine6(3);
					bCount++;
				}
				
        	} catch (Exception e) {
        		logE("SignalStrengthsListener() e = " + e);
        	}
			
			if (bCenterView) {
				recenterPoint();
			}
		}
		
		// Depends on the space-separated layout of SignalStrength.toString. Integer.parseInt
		// throws NumberFormatException on a token that is not a number.
		private void decodeSignalStrengthString(String str) {
			String [] parts;	
			int n;
			
			// token 0 is skipped; GSM, CDMA and EvDo values follow,
			// then optionally the LTE values and the voice type
			parts 		= str.split(" ");
			n 			= parts.length;
			
			gsmSignalStrength	= Integer.parseInt(parts[1]);
			gsmBitErrorRate		= Integer.parseInt(parts[2]);
			
			cdmaDbm	= Integer.parseInt(parts[3]);
			cdmaEcio	= Integer.parseInt(parts[4]);
			
			evdoDbm		= Integer.parseInt(parts[5]);
			evdoEcio	= Integer.parseInt(parts[6]);
			evdoSnr		= Integer.parseInt(parts[7]);
			
			// For example, a 14-token text fills the LTE fields from tokens 8 to 12 and sVoiceType
			// from token 13. An 8-token text leaves the LTE fields at their previous values.
			if (n > 8) {
				lteSignalStrength	= Integer.parseInt(parts[8]);
				lteRsrp				= Integer.parseInt(parts[9]);
				lteRsrq 			= Integer.parseInt(parts[10]);
				lteRssnr           	= Integer.parseInt(parts[11]);
				lteCqi				= Integer.parseInt(parts[12]);
				
				if (n > 13) {
					sVoiceType = parts[13];
					
					// Only the exact texts "gsm|lte" and "cdma" change mIsGsmLte; any other voice
					// type is logged and leaves it unchanged.
					if (sVoiceType.compareTo("gsm|lte") == 0) {
						mIsGsmLte	= true;
					} else if (sVoiceType.compareTo("cdma") == 0) {
						mIsGsmLte	= false;
					} else {
						logE("Voice Type " + sVoiceType);
					}
				}
			}
		}
        	
        @Override
		public void onDataConnectionStateChanged(int state, int nType) {
			super.onDataConnectionStateChanged(state, nType);
			
			try {
				mTime = System.currentTimeMillis();
				nTime = mTime;
				
				mNetworkType	= nType;
				mConnectionState	= state;
				
				logD("DATA " + decodeConnectionState(mConnectionState) + " " + decodeNetworkType(mNetworkType));
				
				showLine3(true);

				if (dataCellOut != null) {
        	   		writeCellRow(3);
        	   	}

				nCount++;
			} catch (Exception e) {
				logE("ConnectionStateChanged() e =  " + e);
			}
			
			if (bCenterView) {
				recenterPoint();
			}
		}
        
    };
    
   	private LocationListener mLocationListener = new LocationListener() {
		/*
		 * @see
		 * android.location.LocationListener#onLocationChanged(android.location
		 * .Location)
		 */
		@Override
		public void onLocationChanged(Location location) {
			String sProvider	= location.getProvider();
			boolean gpsFlag;
			
			if (sProvider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
				gpsFlag	= true;
			} else {
				gpsFlag	= false;
			}
			
			Bundle extraBundle	= location.getExtras();
			sNLS = null;
			sNLT = null;
			
			if (extraBundle != null) {
				int size = extraBundle.size();
				if (size > 0) {
					logI("EXTRA BUNDLE for " + sProvider + " " + extraBundle + " size " + size + " keySet " + extraBundle.keySet());
					sNLT	= extraBundle.getString("networkLocationType");
					sNLS	= extraBundle.getString("networkLocationSource");
					logI("networkLocationType " + sNLT + " networkLocationSource " + sNLS);
					// Only "wifi" counts as Wi-Fi; a missing type gives false.
					bWiFi = sNLT != null && sNLT.compareTo("wifi") == 0;
					logI("bWiFi " + bWiFi + " networkLocationType " + sNLT + " networkLocatonSource " + sNLS);
				}
			} else {
				logE("EXTRA BUNDLE for Provider " + sProvider + " is NULL");
			}
			
			// a network fix is only taken while the last fix did not come from GPS
			if (gpsFlag || mProvider.compareTo(LocationManager.GPS_PROVIDER) != 0) {
				// After one GPS fix is accepted, network fixes are dropped until
				// onProviderDisabled resets mProvider to "none".
				mProvider = location.getProvider();
				
				mTime = System.currentTimeMillis();
				// gTime is the fix's own timestamp, while mTime is the wall clock at arrival; the
				// log shows both for comparison.
				gTime = location.getTime();
				
				logW("miTme " + mTime + " gTime " + gTime + " for " + sProvider);
				
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				
				// For example, 12.3456789 becomes 12345678.9, rounds to 12345679, and is stored
				// back as 12.345679.
				iLat	= (int) (Math.round(mLatitude * 1000000));
				iLon	= (int) (Math.round(mLongitude * 1000000));
				
				mLatitude = iLat / 1000000.0;
				mLongitude = iLon / 1000000.0;
				
				mAltitude = location.getAltitude();
				
				mAccuracy = location.getAccuracy();
				
				mSpeed	= location.getSpeed();
				mBearing	= location.getBearing();
				
				// Speed is kept to three decimals and bearing to one, so 1.23456 becomes 1.235 and
				// 123.45 becomes 123.5.
				mSpeed = (float) (Math.round(mSpeed * 1000.0F) / 1000.0);
				mBearing = (float) (Math.round(mBearing * 10.0F) / 10.0);
				
				if (gpsFlag || mPoint == null) 
					mPoint = new GeoPoint(iLat, iLon);
				
				gCount++;
				
				if (!gpsFlag) {
					String str = (sNLT == null) ? "NETWORK" : sNLT.toUpperCase();
					logI(str + " " + mLatitude + " " + mLongitude + " " + mAccuracy + " dT " + (gTime - mTime));
				}
				
				showLine4(true, gpsFlag);
				showLine5(true, gpsFlag);
				showLine1(false);
				
				if (dataCellOut != null) {
					// Row source codes: 4 for GPS, 5 for a network fix of type wifi, 6 for other
					// network fixes. The telephony callbacks use 1, 2 and 3.
					int i = (gpsFlag) ? 4 : (bWiFi) ? 5 : 6;
        	   		writeCellRow(i);
        	   	}
				
				if (bCenterView) {
					recenterPoint();
				}
			}
		}

		/*
		 * @see
		 * android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		@Override
		public void onProviderDisabled(String provider) {
			// Disabling either provider clears the fix state and restarts gCount, so the next fix
			// from either provider is accepted.
			logD(provider + " disabled");
			
			mProvider	= "none";
			
			mLatitude	= mLongitude = mAltitude = 0.0;
			mSpeed	= mBearing = mAccuracy = 0.0f;
			
			gTime		= 0;
			gCount	= 0;
			
		}

		/*
		 * @see
		 * android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		@Override
		public void onProviderEnabled(String provider) {
			logD(provider + " enabled");
		}

		/*
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String , int,
		 * android.os.Bundle)
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Logs the provider's status; it changes no state.
			logD(provider + " status: " + decodeProviderStatus(status) + " " + status);
		}
	};
	
	private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			String str;
			// A null argument asks for a fresh GpsStatus snapshot on every event.
			GpsStatus gpsStatus	= mLocationManager.getGpsStatus(null);
			
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				iFirstFixTime = -1;
				nSatellites	= 0;
				str	= "GPS STARTED";
				logE(str);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				iFirstFixTime = -1;
				nSatellites	= 0;
				str	= "GPS STOPPED";
				logE(str);
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				// Time to first fix in milliseconds, also written as one line in the GPS file.
				iFirstFixTime = gpsStatus.getTimeToFirstFix();
				str = "GPS TimetoFirstFix " + iFirstFixTime;
				logE(str);
				if (dataGpsOut != null) {
					writeGpsRow(str + "\n");
       	   		}
				
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// The list is walked twice, once to count and once to describe. Each event
				// therefore writes 1 + n lines, and all of them count toward the GPS rollover.
				Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
				Iterator<GpsSatellite> satIter	= satellites.iterator();
				int n 							= 0;
				
				while (satIter.hasNext()) {
					satIter.next();
					n++;
				}
				
				nSatellites	= n;
				str = "GPS " + nSatellites + " satellites list:";
				
				Log.w("GPS", str);
				if (dataGpsOut != null) {
					writeGpsRow(str + "\n");
       	   		}
				
				satIter = satellites.iterator();
				
				while (satIter.hasNext()) {
					GpsSatellite sat = satIter.next();
					
					int prn	= sat.getPrn();
					float snr	= sat.getSnr();
					float azimuth	= sat.getAzimuth();
					float elevation	= sat.getElevation();
					boolean usedInFix = sat.usedInFix();
					boolean hasAlmanac = sat.hasAlmanac();
					boolean hasEphemeris = sat.hasEphemeris();
					
					// Flags are written as Y or N: A for almanac, E for ephemeris and U for used
					// in the fix.
					str = "GPS PRN " + prn + " SNR " + snr
						+ " A=" + YN(hasAlmanac) + " E=" + YN(hasEphemeris) + " U=" + YN(usedInFix)
						+ " azi " + azimuth + " ele " + elevation;
					
					Log.w("GPS", str);
					if (dataGpsOut != null) {
    	        	   		writeGpsRow(str + "\n");
    	           		}
				}
				
				break;
			}
		}
	};
	
	private GpsStatus.NmeaListener mNmeaListener	= new GpsStatus.NmeaListener() {
		// Each sentence becomes one line "NMEA <timestamp> <sentence>". Carriage returns turn into
		// spaces, and the line break in the file comes from the sentence's own line feed.
		public void onNmeaReceived(long timeStamp, String nmea) {
			String str = "NMEA " + timeStamp + " " + nmea;
			Log.i("NMEA", str);
			if (dataGpsOut != null) {
	        	   		writeGpsRow(str.replace('\r', ' '));
	           		}
		}
	};
    
    private void showZoom() {
 	    mZoom = mapView.getZoomLevel();
 	    if (mZoom != mZoomOld) {
 	   	    showLine4(false, true);
 	   	    mZoomOld = mZoom;
 	    }
 	}
    
    /**
     * With bLogFlag it rebuilds the identity text, stores it and logs it. Without it, it reuses
     * str1Saved and updates only the row count, so signal and location callbacks keep the count
     * current.
     */
    private void showLine1(boolean bLogFlag) {
    	String str1;
    	
    	int SSID	= 0;
   		String hexSSID, preZero;
   		
   		if (bLogFlag) {
 	    	switch (mPhoneType) {
 	   		case TelephonyManager.PHONE_TYPE_CDMA:
 	    		str1 = "CDMA " + SID + " : " + NID + " : " + BID;
 	    		SSID	= BID;
 	    		break;
 	    		
 	   		case TelephonyManager.PHONE_TYPE_GSM:
 	    		str1 = "GSM " + PSC + " : " + LAC + " : " + CID;
 	    		SSID	= CID;
 	    		break;
	    		
 	   		case TelephonyManager.PHONE_TYPE_NONE:
 	   			str1 = "NONE phone has no radio";
 	   			break;
	   			
 	   		case TelephonyManager.PHONE_TYPE_SIP:
 	   			str1 = "SIP";
 	   			break;
 	   			
 	   		default:
 	   			str1 = "PhoneType " + mPhoneType;
 	   			break;
 	   		}
 	    	
 	    	// For example, CID 0x1A3 shows as 01A3. Wider values show in full, and a negative
 	    	// value shows as eight hex digits. For NONE, SIP and unknown phone types the ID stays
 	    	// 0 and shows as 0000.
 	    	hexSSID	= Integer.toHexString(SSID).toUpperCase();
	   		preZero	= "0";
	   		
	   		while (hexSSID.length() < 4) {
	   			hexSSID	= preZero + hexSSID;
	   		}
	   		
	   		str1	= str1 + " (" + hexSSID + ")";
	   		
	   		if (bSpinnerFlag) {
	   			// cCount & 3 cycles through 0 to 3, one step per cell update.
	   			str1	= str1 + " " + mSpinner[cCount & 3];
	   		}
	   		
 	    	str1Saved	= str1;
   		}
   		
   		str1	= str1Saved + "  (" + cell_row_count + ")";
   	    txtMessage1.setText(str1);
   	    if (bLogFlag) {
   	   	    logD(str1);
   	    }
	}
	
	/**
	 * Chooses GSM or CDMA values by phone type, not by SignalStrength.isGsm. With bLogFlag the
	 * text is held so showLine3 logs both lines in one message.
	 */
	private void showLine2(boolean bLogFlag) {
		String str2;

		if (mPhoneGsmFlag) {
			str2 = "GSM ASU " + gsmSignalStrength + " BER " + gsmBitErrorRate;
		} else {
			str2 = "CDMA dBm " + cdmaDbm + " EcIo " + (cdmaEcio/10.0);
		}
			
		if (bSpinnerFlag) {
	    	str2 = str2 + "  " + mSpinner[sCount & 3];
	   	}
			   
		txtMessage2.setText(str2);
	   	
		if (bLogFlag) {
			str2Saved	= str2 + " ";
		}
	}
	
	private void showLine3(boolean bLogFlag) {
		String str3;
		
		str3 = "EvDo dBm " + evdoDbm + "  SNR " + evdoSnr;
			    	
	   	// EvDo EcIo is shown only when it is not -1 and differs from the CDMA value.
	   	if (evdoEcio != -1 && evdoEcio != cdmaEcio) {	// NOT Unknown
	   		str3 += " EcIo " + (evdoEcio/10.0);
	   	}
		    	
	   	str3	+= " " + decodeNetworkType(mNetworkType);
			    	
	   	if (bSpinnerFlag) {
		   	str3 = str3 + " " + mSpinner[nCount & 3];
	   	}
			   
		txtMessage3.setText(str3);
	   	
	   	if (bLogFlag) {
			logD(str2Saved + str3);
	    }	
	   	str2Saved	= qot;
	}
	
	/**
	 * Labels the line with the network location type when the last fix had one, otherwise with the
	 * provider name.
	 */
	private void showLine4(boolean bLogFlag, boolean bGpsFlag) {
		String str4;
		
		if (sNLT == null) {
			str4	= mProvider.toUpperCase();
		} else {
			str4	= sNLT.toUpperCase();
		}
			
	   	// Integer division by 10 truncates to five decimals: iLat 12345679 becomes 1234567 and
	   	// shows as 12.34567.
	   	double mLat	= (iLat / 10) / 100000.0;
		double mLon	= (iLon / 10) / 100000.0;
			    	
	   	str4 += " " + mLat + " " + mLon;
    
	   if (bGpsFlag) {
		   str4 += " " + mAltitude;
	   }
	   
	   if (bSpinnerFlag) {
	    		str4	+= " " + mSpinner[gCount & 3];
	   } 
			    	
	   txtMessage4.setText(str4);
	   
	   if (bLogFlag) {
		   str4Saved	= str4 + " ";
	   }
	}
	
	private void showLine5(boolean bLogFlag, boolean bGpsFlag) {
		String str5;
		
		str5 = "sigma " + ((int) mAccuracy);
		
	   	if (bGpsFlag) {
	   		str5 += " speed " + mSpeed + " azi " + ((int) mBearing);
	   	}
		    	
	   	str5	+= " Z " + mZoom;
	   	txtMessage5.setText(str5);
	   	
	   	if (bLogFlag) {
	   		logD(str4Saved + str5);
	   	}
	   	
	   	str4Saved	= qot;
	}
	
	/**
	 * One shared line shows battery (1), the CDMA base station (2) or LTE (3), whichever updated
	 * last; bCount turns the spinner for all three.
	 */
	private void showLine6(int infoType) {
		String str6;
		
		switch (infoType) {
		case 1:
			switch (iPlugged) {
				case 0:
					str6 = "BAT ";
					break;
				case BatteryManager.BATTERY_PLUGGED_AC:
					str6 = "PWR  ";
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					str6 = "USB ";
					break;
				default:
					str6 = "??? ";
					break;
			}
			// Battery text, for example "BAT 90 % 4.125 V 31.2 C" followed by the technology name.
			str6 += mPercentage + " % " + fVoltage + " V " + fTemperature + " C " + sTechnology;
			break;
			
		case 2:
			if (bBaseCoordinateFlag) {
				str6 = "BASE ";
				if (bConvertLatLonFlag) {
					// bsLat is in microdegrees, and bsLat/10 is integer division, so 1000000 shows
					// as 10.0/… wait, as 100000/100000.0 = 1.0.
					str6	+= Math.round(bsLat/10)/100000.0 + " " + Math.round(bsLon/10)/100000.0;
				}
			} else {
				str6 = "BAD " + Integer.toHexString(bsLat).toUpperCase() + " " +
				Integer.toHexString(bsLon).toUpperCase();
			}
			break;
			
		case 3:
			str6 = "LTE SSI " + lteSignalStrength + " dBm " + lteRsrp;
			// RSRQ and RSSNR are shown only when at least one of them is not -1.
			if (lteRsrq != -1 || lteRssnr != -1) {
				str6 += "  " + lteRsrq + "  " + lteRssnr;
			}
			str6	+= " CQI " + lteCqi + " " + sVoiceType.toUpperCase();
			break;
			
		default:
			str6	= qot;
			break;
		}
		
		if (bSpinnerFlag) {
    			str6 = str6 + " " + mSpinner[bCount & 3];
    	}
		
		txtMessage6.setText(str6);
		logD(str6);
	}
	
	/**
	 * Builds one CSV line from the latest values of every source, not only the one named by
	 * mSource. Each *_dt column is the age in milliseconds of that source's last update relative
	 * to mTime, or 0 if the source never reported.
	 */
	private String makeRow(int mSource) {
		int c_dt	= 0;
		int s_dt	= 0;
		int n_dt	= 0;
		int g_dt	= 0;
		
		if (cTime != 0) {
			// For example, a cell update at time 1000 and this row at 4500 give c_dt 3500.
			c_dt	= (int)(mTime - cTime);
		}
		
		if (sTime != 0) {
			s_dt	= (int)(mTime - sTime);
		}
		
		if (nTime != 0) {
			n_dt	= (int)(mTime - nTime);
		}
		
		if (gTime != 0) {
			g_dt	= (int)(mTime - gTime);
		}
		
		StringBuilder strb = new StringBuilder(128);
		
		strb.append(cell_row_id + sep + mSource + sep + mTime);
			
		// Each branch writes nine fields here, keeping 25 columns per row to match
		// makeCellHeadline. GSM writes -1, -1 in the base-coordinate columns.
		switch (mPhoneType) {
		case TelephonyManager.PHONE_TYPE_CDMA:	// CDMA
			strb.append(sep + c_dt + sep + SID + sep + NID + sep + BID);
			
			if (bsLat != Integer.MAX_VALUE && bsLon != Integer.MAX_VALUE) {
				// Dividing microdegrees by 1000000.0 writes the base coordinates in degrees.
				strb.append(sep + bsLat / 1000000.0 + sep + bsLon / 1000000.0);
	        } else {
	        		strb.append(sep + "-1" + sep + "-1");
	        }
			
			strb.append(sep + s_dt + sep + cdmaDbm + sep + cdmaEcio);
			break;
	        		
		case TelephonyManager.PHONE_TYPE_GSM:	// GSM
			strb.append(sep + c_dt + sep + PSC + sep + LAC + sep + CID);
			strb.append(sep + "-1" + sep + "-1");
			strb.append(sep + s_dt + sep + gsmSignalStrength + sep + gsmBitErrorRate);
			break;
			
		default:
			strb.append(sep + c_dt + sep + 0 + sep + 0 + sep + 0);
			strb.append(sep + 0 + sep + 0);
			strb.append(sep + s_dt + sep + 0 + sep + 0);
		}
        		
		strb.append(sep + evdoDbm + sep + evdoSnr + sep + evdoEcio);
		
		strb.append(sep + n_dt + sep + decodeNetworkType(mNetworkType));
		
		strb.append(sep + g_dt + sep + mProvider);
		
		strb.append(sep + mLatitude + sep + mLongitude + sep + mAltitude);
		
		strb.append(sep + ((int) mAccuracy) + sep + mSpeed + sep + mBearing + "\n");
			
		
		return strb.toString();
		
	}
	
	/**
	 * Column names follow the phone type at the time the file opens, in the same order and count
	 * as makeRow.
	 */
	private String makeCellHeadline() {
		StringBuilder strb = new StringBuilder(128);
		
		strb.append("id" + sep + "source" + sep + "mUTC");
			
		switch (mPhoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:	// GSM
			strb.append(sep + "c_dt" + sep + "PSC" + sep + "LAC" + sep + "CID"
					+ sep + "Cdma_Lat" + sep + "Cdma_Lon");
			strb.append(sep + "s_dt" + sep + "gsmSignalStrength" + sep + "gsmBitErrorRate");
			break;
	        		
		case TelephonyManager.PHONE_TYPE_CDMA:	// CDMA
			strb.append(sep + "c_dt" + sep + "SID" + sep + "NID" + sep + "BID"
					+ sep + "Cdma_Lat" + sep + "Cdma_Lon");
			
			strb.append(sep + "s_dt" + sep + "CDMA_dBm" + sep + "CDMA_ECIO");
			break;
			
		default:
			strb.append(sep + "c_dt"+ sep + "???" + sep + "???" + sep + "???"
					+ sep + "???" + sep + "???");
			strb.append(sep + "s_dt" + sep + "???" + sep + "???");
		}
		
		strb.append(sep + "EvDo_dBm" + sep + "EvDo_SNR" + sep + "EvDo_ECIO");
		
		strb.append(sep + "n_dt" + sep + "NetworkType");
		strb.append(sep + "g_dt");
		strb.append(sep + "Provider" + sep + "Phone_Lat" + sep + "Phone_Lon"
				+ sep + "Phone_Alt");
		
		strb.append(sep + "Accuracy" + sep + "Speed" + sep + "Bearing" + "\n");
		
		return strb.toString();
	}
	
	/**
	 * Writes one row and counts it toward both the run-wide ID and the per-file count, then rolls
	 * over to a new file once the count passes max_rows_per_file.
	 */
	private void writeCellRow(int mSource) {
		if (dataCellOut != null) {
			String str = makeRow(mSource);
			writeCellString(str);
			
			cell_row_id++;
			cell_row_count++;
				
			if (cell_row_count > max_rows_per_file) {
				closeCellFile();
				setupCellFile();
			}
		}
	}
	
	/**
	 * getBytes uses the platform default charset, which is UTF-8 on Android.
	 */
	private void writeCellString(String str) {
		if (dataCellOut != null) {
			byte [] buffer	= str.getBytes();
			
			try {
				dataCellOut.write(buffer, 0, buffer.length);
			} catch (IOException e) {
				logE("File write failed: e " + e);
				// After a write failure the stream is closed and no further rows are written.
				// onResume then opens a new file, since it checks for a null stream.
				closeCellFile();
				dataCellOut = null;
			}
		}
	}
	
	/**
	 * Every line counts toward the GPS rollover, including each satellite line; gps_row_id is not
	 * written into the file.
	 */
	private void writeGpsRow(String str) {
		if (dataGpsOut != null) {
			writeGpsString(str);
			
			gps_row_id++;
			gps_row_count++;
				
			if (gps_row_count > max_rows_per_file) {
				closeGpsFile();
				setupGpsFile();
			}
		}
	}
	
	/**
	 * On a write error the GPS stream is closed and set to null, so later GPS lines are dropped
	 * until a new file is opened.
	 */
	private void writeGpsString(String str) {
		if (dataGpsOut != null) {
			byte [] buffer	= str.getBytes();
			
			try {
				dataGpsOut.write(buffer, 0, buffer.length);
			} catch (IOException e) {
				logE("File write failed: e " + e);
				closeGpsFile();
				dataGpsOut = null;
			}
		}
	}
	
    /**
     * Finds the six status views, which exist only after setContentView in onCreate.
     */
    private void initialize() {
    	logD("in [initialize()]...");
    	
        message_def = getString(R.string.default_message);
    	
        txtMessage1    = (TextView) findViewById(R.id.txt_message_1);
        txtMessage2    = (TextView) findViewById(R.id.txt_message_2);
        txtMessage3    = (TextView) findViewById(R.id.txt_message_3);
        txtMessage4    = (TextView) findViewById(R.id.txt_message_4);
        txtMessage5    = (TextView) findViewById(R.id.txt_message_5);
        txtMessage6    = (TextView) findViewById(R.id.txt_message_6);
    }

    private void makeToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    private void makeToast(CharSequence message, int length) {
        Toast.makeText(this, message, length).show();
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        logD("in [onCreateOptionsMenu()]...");
                
        fillMenu(menu);
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears and refills the menu each time it opens, so the * marks show the current state.
        super.onPrepareOptionsMenu(menu);
        logD("in [onPrepareOptionsMenu()]...");
        
        menu.clear();
        
        fillMenu(menu);
        return true;
    }
    
    private void fillMenu(Menu menu) {
    	String str;
		// the selected entry of each group is marked with "*"
		menu.add(1, iSave, 6, "Save");
		// The third argument sets the display order, so Map View comes first and Long Time last,
		// across all five groups.
		menu.add(1, iExit, 3, "Exit");
		
		str = "Map View ";
		if (!mapView.isSatellite()) {
			str += "*";
		}
        menu.add(2, iMapView, 1, str);
        
        str	= "Satellite ";
		if (mapView.isSatellite()) {
			str += "*";
		}
        menu.add(2, iSatellite, 4, str);
        
        str	= "Auto Center ";
		if (bCenterView) {
			str += "*";
		}
        menu.add(3, iCenterView, 2, str);
        
        str	= "Don't Center ";
		if (!bCenterView) {
			str += "*";
		}
        menu.add(3, iDontCenter, 5, str);
        
        str = "Small Step 2.0 m ";
		// Exact float equality matches because minDistance is only ever set from these constants
		// or from preferences that stored them.
		if (minDistance == smallMinDistance) {
			str += "*";
		}
        menu.add(4, iSmallStep, 7, str);
        
        str = "Large Step 20.0 m ";
		if (minDistance == largeMinDistance) {
			str += "*";
		}
        menu.add(4, iLargeStep, 8, str);
        
        str = "Short Time 1000 msec ";
		if (minTime == shortMinTime) {
			str += "*";
		}
        menu.add(5, iShortTime, 9, str);
        
        str	= "Long Time 10000 msec ";
		if (minTime == longMinTime) {
			str += "*";
		}
        menu.add(5, iLongTime, 10, str);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet   = true;
        
        int mnu_id = item.getItemId();
        
        logD("Menu Item: ID [" + mnu_id + "] selected");
        
        switch (mnu_id) {
        	// The toast reads cell_row_count after closeCellFile and before setupCellFile resets
        	// it, so it reports the rows of the saved file.
        	case iSave:
	        	if (dataCellOut != null) {
	            	closeCellFile();
	            	
	            	makeToast("Saved: " + fDir + "/" + outCellFilename + " with " + cell_row_count + " lines", Toast.LENGTH_LONG);
	            		
	            	setupCellFile();
	        	}
	        	
	        	if (dataGpsOut != null) {
	            	closeGpsFile();
	            	
	            	makeToast("Saved: " + fDir + "/" + outGpsFilename + " with " + gps_row_count + " lines", Toast.LENGTH_LONG);
	            		
	            	setupGpsFile();
	        	}
	        	break;
        		
            case iExit:
            	logD("EXIT ---- leaving activity...");
            	exitApp();
            	break;
            	
            case iMapView:
            	mapView.setSatellite(false);
            	break;
            	
            case iSatellite:
            	mapView.setSatellite(true);
            	break;
            	
            // Recenters at once rather than waiting for the next callback.
            case iCenterView:
            	bCenterView = true;
            	recenterPoint();
            	break;
            	
            case iDontCenter:
            	bCenterView	= false;
            	break;
            	
            case iSmallStep:
            	// Changes only the distance and keeps the current interval; the next two cases
            	// change only the interval.
            	setGPSParams(minTime, smallMinDistance);
            	break;
            	
            case iLargeStep:
            	setGPSParams(minTime, largeMinDistance);
            	break;
            	
            case iShortTime:
            	setGPSParams(shortMinTime, minDistance);
            	break;
            	
            case iLongTime:
            	setGPSParams(longMinTime, minDistance);
            	break;
            	
            default:
            	logW("Menu: UNKNOWN ID selected: " + mnu_id);
            	bRet   = super.onOptionsItemSelected(item);
            	break;
        }
        
        return bRet;
    }
    
    /**
     * Runtime.exit ends the process without finishing the activity, so onPause and onDestroy do
     * not run. That is why the files are closed and the state saved here first.
     */
    private void exitApp() {
    	if (dataCellOut != null) {
	    	closeCellFile();
    	}
    	
    	if (dataGpsOut != null) {
	    	closeGpsFile();
    	}
    	
    	shutDown();
   	
    	saveState();
   		
   		logI(sAttention + " exitApp");
   		
    	System.runFinalization();
        Runtime.getRuntime().exit(0);
    }
    
    /**
     * Re-registers both providers with the new values. The values are stored in preferences only
     * when saveState next runs.
     */
    private void setGPSParams(int time, float distance) {
    	logD("in [setGPSParams()]...");
    	
        if (mLocationManager != null) {
        	if (mLocationManagerEnabled) {
        		mLocationManager.removeUpdates(mLocationListener);
        		mLocationManager.removeUpdates(mLocationListener);
        		mLocationManagerEnabled = false;
        	}

            minTime	= time;
        	minDistance = distance;
        	logD("GPS minDistance " + minDistance + " minTime " + minTime);
        	
        	if (!mLocationManagerEnabled) {
        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, mLocationListener);
        		
        		if (bEnableNetworkFlag) {
        			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, mLocationListener);
        		}
        		mLocationManagerEnabled = true;
        	}
        }
    }
    
    /**
     * Tag shared by the four log helpers below.
     */
    private static final String LOG_TAG = "CellTracker";

    private static void logD(String s) {
            Log.d(LOG_TAG, s);
    }
    
    private static void logI(String s) {
            Log.i(LOG_TAG, s);
    }
    
    private static void logW(String s) {
            Log.w(LOG_TAG, s);
    }
    
    private static void logE(String s) {
            Log.e(LOG_TAG, s);
    }
    
    /**
     * The parameter hides the field of the same name. The label is used only in log output.
     */
    private String decodePhoneType(int mPhoneType) {
		String s;
		
		switch (mPhoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:
			s	= "NONE";
			break;
			
		case TelephonyManager.PHONE_TYPE_GSM:
			s	= "GSM";
			break;
			
		case TelephonyManager.PHONE_TYPE_CDMA:
			s	= "CDMA";
			break;
			
		case TelephonyManager.PHONE_TYPE_SIP:
			s	= "SIP";
			break;
			
		default:
			s = "Unknown PhoneType " + mPhoneType;
			break;
		}
		
		return s;
	}
	
	/**
	 * 0 is taken to mean the device runs on battery.
	 */
	private String decodePlugged(int plugged) {
		String s;
		
		switch (plugged) {
		case 0:
			s	= "on BAT";
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			s	= "on PWR";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			s	= "on USB";
			break;
		default:
			s	= "unknown " + plugged;
			break;
		}
		
		return s;
	}
	
	/**
	 * Unmatched codes come back as "unknown" followed by the number.
	 */
	private String decodeBatteryStatus(int status) {
		String s;
		
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			s	= "charging";
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			s	= "discharging";
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			s	= "not_charging";
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			s	= "full";
			break;
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			s	= "unknown";
			break;
		default:
			s	= "unknown " + status;
			break;
		}
		
		return s;
	}
	
	private String decodeHealth(int health) {
		String s;
		
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			s	= "good";
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			s	= "overheat";
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			s	= "dead";
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			s	= "over voltage";
			break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			s	= "failure";
			break;
		case BatteryManager.BATTERY_HEALTH_COLD:
			s	= "cold";
			break;
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			s	= "unknown";
			break;
		default:
			s	= "unknown " + health;
			break;
		}
		
		return s;
	}
	
	/**
	 * Covers exactly the six actions registered in registerBroadcastReceiver; anything else is
	 * named "unknown".
	 */
	private String decodeAction(String action) {
		String s;
		
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			s	= "BATTERY_CHANGED";
		} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			s	= "BATTERY_LOW";
		} else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			s	= "BATTERY_OKAY";
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			s	= "POWER_CONNECTED";
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			s	= "POWER_DISCONNECTED";
		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			s	= "CONNECTIVITY_CHANGED";
		} else {
			s	= "unknown " + action;
		}
		
		return s;
	}
	
	private String decodeProviderStatus(int status) {
		String s;
		
		switch (status) {
		case LocationProvider.AVAILABLE:
			s	= "Available";
			break;
		case LocationProvider.OUT_OF_SERVICE:
			s	= "Out of service";
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			s	= "Temporarily unavailable";
			break;
		default:
			s	= "unknown " + status;
			break;
		}
		
		return s;
	}
	
	/**
	 * Unmatched values, including network types not listed here, come back as "unknown" followed
	 * by the number.
	 */
	private String decodeNetworkType(int mNetworkType) {
		String s;
		switch (mNetworkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			s	= "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			s	= "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			s	= "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			s	= "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			s	= "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			s	= "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			s	= "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			s	= "EvDo 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			s	= "EvDo A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			s	= "EvDo B";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			s	= "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			s	= "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			s	= "iDEN";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE: // 13
			s	= "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			s	= "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			s	= "UNKNOWN";
			break; 
			
		default:
			s	= "unknown " + mNetworkType;
			break;
		}
		
		return s;
	}
	
	/**
	 * Label for the data-connection state, used in the DATA log line.
	 */
	private String decodeConnectionState(int nConnectionState) {
		String s;
		
		switch (nConnectionState) {
		case TelephonyManager.DATA_CONNECTED:
			s	= "connected";
			break;
		case TelephonyManager.DATA_CONNECTING:
			s	= "connecting";
			break;
		case TelephonyManager.DATA_DISCONNECTED:
			s	= "disconnected";
			break;
		case TelephonyManager.DATA_SUSPENDED:
			s	= "suspended";
			break;
		default:
			s	= "unknown " + nConnectionState;
			break;
		}
		
		return s;
	}
	
	// logs constructors, fields, methods, annotations and visibility of a class
	private void reflectClass(String sClassName) {
		logW("In reflection for " + sClassName + " ****");
		
		try {
			// A name that cannot be loaded lands in the ClassNotFoundException handler, and
			// nothing is listed.
			Class<?> classToInvestigate = Class.forName(sClassName);
			
			// The getDeclared methods list only members declared by this class, private ones
			// included, and not inherited ones.
			Constructor<?>[] aClassConstructors = classToInvestigate.getDeclaredConstructors();
			for (Constructor<?> c : aClassConstructors) {
				logW("Constructor " + c);
			}
			
			Field[] aClassFields = classToInvestigate.getDeclaredFields();
			for (Field f : aClassFields) {
				logW("Field " + f);
			}
			
			Method[] aClassMethods = classToInvestigate.getDeclaredMethods();
			for (Method m : aClassMethods) {
				logW("Method " + m);
			}
			
			// The modifier bits are checked after the annotations are listed, and each matching
			// visibility is logged.
			int permissions = classToInvestigate.getModifiers();
			
			Annotation[] aAnnotations = classToInvestigate.getDeclaredAnnotations();
			for (Annotation a : aAnnotations) {
				logW("Annotation " + a);
			}
			
			if (Modifier.isPublic(permissions)) {
				logW("PUBLIC " + sClassName);
			}
			if (Modifier.isProtected(permissions)) {
				logW("PROTECTED " + sClassName);
			}
			if (Modifier.isPrivate(permissions)) {
				logW("PRIVATE " + sClassName);
			}
		} catch (ClassNotFoundException e) {
			logE("ClassNotFoundException " + sClassName + " e " + e);
		} catch (SecurityException e) {
			logE("SecurityException " + sClassName + " e " + e);
		} catch (Exception e) {
			logE("Exception " + sClassName + " e " + e);
		}
	}
	
	// logs the members of SignalStrength, whose text onSignalStrengthsChanged decodes
	private class Reflect {
		/**
		 * Constructing one runs the reflection dump once; onCreate builds one on each activity
		 * creation on Honeycomb or newer.
		 */
		Reflect() {
			reflectClass("android.telephony.SignalStrength");
		}
	}
} // class CellTracker
