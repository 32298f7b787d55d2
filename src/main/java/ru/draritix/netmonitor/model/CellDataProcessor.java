/*
 * Collects radio and position readings into one shared Report and a neighbour list each time
 * getCellData runs. A PhoneStateListener and a SIG_STR broadcast receiver keep the latest signal
 * values in fields, and a GPS LocationListener and a fix-change receiver keep the latest position
 * and fix flag. getCellData then combines those fields with TelephonyManager cell data along a
 * path picked by dual-SIM support and by the compatibility methods from Settings. Preference
 * changes update these choices and re-register the phone listener. The single instance only starts
 * receiving values after setSignalListener and setLocationListeners are called, and the release
 * methods undo those registrations.
 */
package ru.draritix.netmonitor.model;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import ru.draritix.netmonitor.App;

/**
 * Integer.MAX_VALUE marks an absent measurement or identity throughout this class, while -1 marks
 * absent coordinates, accuracy, MCC and MNC in the report.
 */
public class CellDataProcessor implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "CellDataProcessor";

    /**
     * These codes are used as report technologies and as the values compared with
     * CellTools.getNetworkClass.
     */
    public static final int GSM = 1;
    public static final int WCDMA = 2;
    public static final int LTE = 3;
    public static final int MIX = 4;
    /**
     * UNKNOWN is the class for which getCellDataOld and getCellDataDualSim pick GSM or WCDMA from
     * the PSC of the cached cell location.
     */
    public static final int UNKNOWN = 5;
    public static final int BRIGHT_COLOR = 1;
    public static final int SOFT_COLOR = 2;
    public static final int DIMMED_COLOR = 3;
    /**
     * These three names are looked up among SignalStrength's public methods by getLteRssnrRsrp and
     * invoked there by reflection.
     */
    private static final String LTE_RSSNR = "getLteRssnr"; // Rssnr - signal to noise ratio
    private static final String LTE_RSRP = "getLteRsrp"; // Reference Signal Received Power (the average power received from a single Resource Element)
    private static final String LTE_RSRQ = "getLteRsrq"; // Reference Signal Received Quality (the ratio of RSRP to RSSI, which means the interference from other cells and noise)
    /**
     * GPS updates are requested with zero minimum time and zero minimum distance, so every fix the
     * provider produces reaches onLocationChanged.
     */
    public static final int MIN_TIME_GPS = 0;
    public static final int MIN_DISTANCE_GPS = 0;
    public static final int MIN_TIME_NETWORK = 10000;
    public static final int MIN_DISTANCE_NETWORK = 100; // in meters
    public static final int GPS_UNFIX_DELAY = 5000; // time for marking GPS as unfixed

    /**
     * Used for permission checks, system services, receiver registration and preferences; it is
     * the context passed by the first getInstance caller.
     */
    private Context mAppContext;
    /**
     * Default TelephonyManager, used for single-SIM reads and, through CellTools reflection, for
     * per-slot and per-subscription dual-SIM reads.
     */
    private TelephonyManager tm;
    /**
     * Manager bound to the active subscription on Android 10 and later, or null when that
     * subscription id is negative. It is volatile, and both the preference callbacks and
     * getCellData replace it.
     */
    private volatile TelephonyManager tmq;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private GpsStatus.Listener mGpsListener;
    private BroadcastReceiver mGpsBroadcastReceiver;
    private BroadcastReceiver mSStrengthBroadcastReceiver;
    /**
     * Last GSM-type location delivered by onCellLocationChanged. The dual-SIM path reads only this
     * value, and the old path falls back to it when tm.getCellLocation yields nothing usable.
     */
    private GsmCellLocation mCellLocation;
    private SignalStrength mSignalStrength;
    private PhoneStateListener mSignalListener;
    /**
     * Extras of the most recent SIG_STR broadcast, kept from one onReceive to the next.
     */
    private Bundle mSStrBundle;

    /**
     * Singleton reference, created lazily by getInstance under the class lock.
     */
    private volatile static CellDataProcessor mCellDataProcessor;

    /**
     * Latest values from the PhoneStateListener. They hold Integer.MAX_VALUE until a reading
     * arrives, and go back to it when a reading lacks that technology.
     */
    private int mLteRssnr = Integer.MAX_VALUE;
    private int mLteRsrp = Integer.MAX_VALUE;
    private int mLteRsrq = Integer.MAX_VALUE;
    private int mRssi = Integer.MAX_VALUE;
    private int mRscp = Integer.MAX_VALUE;

    /**
     * These fields are filled by the SIG_STR broadcast receiver and are used by the OLD_V2
     * compatibility method.
     */
    private int mLteRssnrBundle = Integer.MAX_VALUE;
    private int mLteRsrpBundle = Integer.MAX_VALUE;
    private int mLteRsrqBundle = Integer.MAX_VALUE;
    private int mRssiBundle = Integer.MAX_VALUE;
    private int mRscpBundle = Integer.MAX_VALUE;
    private int mCdmaDbmBundle;

    /**
     * Set true by storeNewLocation, set false when a provider is disabled or when getGpsData finds
     * the last fix too old, and overwritten by the enabled extra of the fix-change broadcast.
     */
    private boolean isGpsFixed;

    /**
     * Both compatibility methods are re-read from Settings in setPreferencesListener and in
     * onSharedPreferenceChanged, so getCellData always switches on the current setting.
     */
    private int mCompatibilityMode;
    private int mDsCompatibilityMode;
    /**
     * When true, getCellData takes the dual-SIM path and the phone listener is bound to
     * mActiveSubscription.
     */
    private boolean isGoogleDualSim;
    /**
     * SIM slot chosen in settings; CellTools.getSubId maps it to mActiveSubscription, while
     * slot-indexed reflective calls such as getSimState take this value directly.
     */
    private int mActiveSim;
    /**
     * Subscription id of the active slot, or -1 when dual-SIM support is off or no subscription
     * was found. A negative value blocks the dual-SIM data paths and the listener registration.
     */
    private int mActiveSubscription;
    /**
     * Subscription that carries data, refreshed at the start of each dual-SIM getCellData; data
     * state and activity are reported only when it equals the active subscription.
     */
    private int mDataSubscription;

    /**
     * The report and the neighbour list are reused across calls and handed out by reference
     * through getReport and getNeighbors.
     */
    private Report mReport = new Report();
    private ArrayList<Neighbor> mNeighbors = new ArrayList<>();
    /**
     * Last stored GPS fix, or null until the first one arrives.
     */
    private Location mLocation = null;
    private Settings mSettings;
    /**
     * elapsedRealtime of the last stored fix; getGpsData compares it with GPS_UNFIX_DELAY.
     */
    private long mLastLocationMillis;

    /**
     * Reads settings, builds the listeners and receivers and creates the managers, but registers
     * only the preference listener. Callers must still call setSignalListener and
     * setLocationListeners before any signal or location values reach the fields.
     */
    private CellDataProcessor(Context context) {
        isGpsFixed = false;
        mAppContext = context;
        // Settings is taken from the application context, so the settings object does not hold the
        // passed context.
        mSettings = Settings.getInstance(context.getApplicationContext());
        mCompatibilityMode = mSettings.getCompatibilityMethod();
        mDsCompatibilityMode = mSettings.getDsCompatibilityMethod();
        isGoogleDualSim = mSettings.isGoogleDualSim();
        mActiveSim = mSettings.getActiveSim();

        // Without dual-SIM support the subscription id stays -1, which keeps tmq null below and
        // makes the dual-SIM branches bail out.
        if (isGoogleDualSim) {
            mActiveSubscription = CellTools.getSubId(mAppContext, mActiveSim);
        } else {
            mActiveSubscription = -1;
        }

        // Registers for preference changes before the managers exist; a change delivered now that
        // touches the SIM keys would reach tm before it is assigned.
        setPreferencesListener();

        tm = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        // On Android 10 and later the listener is attached through a subscription-bound manager;
        // earlier versions use the reflective route in registerPhoneListenerRefl instead.
        if (App.isAndroidQ) {
            if (mActiveSubscription >= 0) {
                tmq = tm.createForSubscriptionId(mActiveSubscription);
            } else {
                tmq = null;
            }
        }
        // The SIG_STR receiver and the phone listener are only built here; setSignalListener
        // registers them, and it needs both objects to exist first.
        initSStrReceiver();
        initPhoneListener();
        // location manager ini
        mLocationManager = (LocationManager)mAppContext.getSystemService(Context.LOCATION_SERVICE);
        // The location listener and fix-change receiver are also only built here;
        // setLocationListeners registers them with mLocationManager and the context.
        initLocationListener();
        initGpsBroadcastReceiver();

        mLastLocationMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Lazily creates the single instance under the class lock; every later call returns that
     * instance and ignores its context argument.
     */
    public static synchronized CellDataProcessor getInstance(Context context) {
        if (mCellDataProcessor == null) {
            mCellDataProcessor = new CellDataProcessor(context);
        }
        return mCellDataProcessor;
    }

    // Listener for cell params tracking (including cell location and signal strength)
    private void initPhoneListener() {
        // Only builds the listener object; nothing is delivered until tm.listen or tmq.listen is
        // called from setSignalListener or one of its helpers.
        mSignalListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                super.onCellLocationChanged(location);
                // Locations of other types are ignored, so mCellLocation keeps the previous GSM
                // location instead of being cleared.
                if(location instanceof GsmCellLocation) {
                    mCellLocation = (GsmCellLocation) location;
                }
            }
            @Override
            public void onSignalStrengthsChanged(SignalStrength sStr){
                // On Android 10 and later each technology is read from the first entry of its
                // per-type list. An empty LTE list resets the three LTE fields to
                // Integer.MAX_VALUE, while a null first entry leaves the old values in place.
                if (App.isAndroidQ) {
                    sStr.getCellSignalStrengths(CellSignalStrengthNr.class);
                    List<CellSignalStrengthLte> lteList = sStr.getCellSignalStrengths(CellSignalStrengthLte.class);
                    List<CellSignalStrengthWcdma> wcdmaList = sStr.getCellSignalStrengths(CellSignalStrengthWcdma.class);
                    List<CellSignalStrengthGsm> gsmList = sStr.getCellSignalStrengths(CellSignalStrengthGsm.class);
                    if (lteList.size() > 0) {
                        CellSignalStrengthLte lte = lteList.get(0);
                        if (lte != null) {
                            mLteRsrp = lte.getRsrp();
                            mLteRsrq = lte.getRsrq();
                            mLteRssnr = lte.getRssnr();
                        }
                    } else {
                        mLteRsrp = Integer.MAX_VALUE;
                        mLteRsrq = Integer.MAX_VALUE;
                        mLteRssnr = Integer.MAX_VALUE;
                    }
                    // WCDMA takes precedence over GSM: with a WCDMA entry both mRscp and mRssi
                    // receive its dBm, otherwise a GSM entry sets mRssi alone and clears mRscp,
                    // and with neither both become Integer.MAX_VALUE.
                    if (wcdmaList.size() > 0) {
                        CellSignalStrengthWcdma wcdma = wcdmaList.get(0);
                        if (wcdma != null) {
                            mRscp = wcdma.getDbm();
                            mRssi = mRscp;
                        }
                    } else if (gsmList.size() > 0) {
                        CellSignalStrengthGsm gsm = gsmList.get(0);
                        if (gsm != null) {
                            mRssi = gsm.getDbm();
                            mRscp = Integer.MAX_VALUE;
                        }
                    } else {
                        mRscp = Integer.MAX_VALUE;
                        mRssi = Integer.MAX_VALUE;
                    }
                } else {
                    // old approach before Android10:
                    mSignalStrength = sStr;
                    // Must run after mSignalStrength is updated, since it invokes the LTE getters
                    // on that field rather than on sStr.
                    getLteRssnrRsrp();
                    // Any value below 32 is converted with 2 * x - 113, so 20 gives -73 and 0
                    // gives -113; 32 and above become Integer.MAX_VALUE.
                    mRssi = sStr.getGsmSignalStrength() < 32? sStr.getGsmSignalStrength() * 2 - 113 : Integer.MAX_VALUE;
                    // The CDMA dBm value stands in for RSCP on this path, with -1 mapped to
                    // Integer.MAX_VALUE.
                    mRscp = sStr.getCdmaDbm() != -1? sStr.getCdmaDbm() : Integer.MAX_VALUE;
                }
            }
        };
    }

    private void initLocationListener() {
        // Keeps only GPS fixes in mLocation; a null location is ignored without touching the fix
        // flag.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                if(location == null) {
                    return;
                }
                // A GPS fix equal to the stored one in latitude, longitude and accuracy is dropped
                // and does not refresh mLastLocationMillis; any change in one of the three stores
                // the new fix.
                if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    if(mLocation == null) {
                        storeNewLocation(location);
                    } else if(location.getLatitude() != mLocation.getLatitude() ||
                            location.getLongitude() != mLocation.getLongitude() ||
                            location.getAccuracy() != mLocation.getAccuracy()){
                        storeNewLocation(location);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Clears the fix flag, so the next getGpsData writes -1 coordinates until a new
                // fix is stored.
                isGpsFixed = false;
            }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }
        };
    }

    /**
     * Storing a fix marks GPS fixed and restarts the GPS_UNFIX_DELAY window that getGpsData
     * checks.
     */
    private void storeNewLocation(Location location) {
        mLocation = location;
        isGpsFixed = true;

        mLastLocationMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Builds the fix-change receiver only when at least one location permission is held; without
     * either, the field stays null.
     */
    private void initGpsBroadcastReceiver() {
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        mGpsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The enabled extra of the fix-change broadcast overwrites the flag directly,
                // defaulting to false when the extra is absent.
                isGpsFixed = intent.getBooleanExtra("enabled", false);
            }
        };
    }

    /**
     * Registers the SIG_STR receiver and the phone listener; without both READ_PHONE_STATE and
     * ACCESS_COARSE_LOCATION it does nothing. In dual-SIM mode with a negative subscription id
     * only the receiver is registered, and getCellData repeats the registration once a
     * subscription appears.
     */
    public void setSignalListener() {
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        IntentFilter sStrengthIntentFilter = new IntentFilter("android.intent.action.SIG_STR");
        mAppContext.registerReceiver(mSStrengthBroadcastReceiver, sStrengthIntentFilter);

        if (isGoogleDualSim) {
            if (mActiveSubscription >= 0) {
                if (App.isAndroidQ) {
                    registerPhoneListenerApi();
                } else {
                    registerPhoneListenerRefl();
                }
            }
        } else {
            // Single-SIM mode listens on the default manager for both signal strengths and cell
            // location changes.
            tm.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
        }
    }

    /**
     * Writes the active subscription id into PhoneStateListener's private mSubId field before
     * listening on tm. If the field cannot be found or written, the stack trace is printed and the
     * listener is not registered at all.
     */
    private void registerPhoneListenerRefl() {
        Field field = null;
        try {
            field = PhoneStateListener.class.getDeclaredField("mSubId");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (field != null) {
            field.setAccessible(true);
            try {
                field.set(mSignalListener, mActiveSubscription);
                tm.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a null tmq, which happens when no subscription was found, nothing is registered.
     */
    private void registerPhoneListenerApi() {
        if (tmq != null) {
            tmq.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
        }
    }

    public void initSStrReceiver() {
        // Only the receiver object is created here; setSignalListener registers it for the SIG_STR
        // action.
        mSStrengthBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSStrBundle = intent.getExtras();
                // On Android 10 and later the extras carry parcelable strength objects. The same
                // precedence as in the listener applies: WCDMA over GSM, and a missing LTE or
                // radio entry clears its fields to Integer.MAX_VALUE.
                if (App.isAndroidQ) {
                    CellSignalStrengthNr nr = mSStrBundle.getParcelable("Nr");
                    CellSignalStrengthLte lte = mSStrBundle.getParcelable("Lte");
                    CellSignalStrengthWcdma wcdma = mSStrBundle.getParcelable("Wcdma");
                    CellSignalStrengthGsm gsm = mSStrBundle.getParcelable("Gsm");
                    if(lte != null) {
                        mLteRsrpBundle = lte.getRsrp();
                        mLteRsrqBundle = lte.getRsrq();
                        mLteRssnrBundle = lte.getRssnr();
                    } else {
                        mLteRsrpBundle = Integer.MAX_VALUE;
                        mLteRsrqBundle = Integer.MAX_VALUE;
                        mLteRssnrBundle = Integer.MAX_VALUE;
                    }

                    if (wcdma != null) {
                        mRscpBundle = wcdma.getDbm();
                        mRssiBundle = mRscpBundle;
                    } else if (gsm != null) {
                        mRssiBundle = gsm.getDbm();
                        mRscpBundle = Integer.MAX_VALUE;
                    } else {
                        mRscpBundle = Integer.MAX_VALUE;
                        mRssiBundle = Integer.MAX_VALUE;
                    }
                } else {
                    // Before Android 10 each int is range-checked and anything outside becomes
                    // Integer.MAX_VALUE: RSRP -140..-44, RSRQ -20..-3, RSSNR -500..500. A missing
                    // key yields Integer.MAX_VALUE, which also fails its check.
                    mLteRsrpBundle = mSStrBundle.getInt("LteRsrp", Integer.MAX_VALUE);
                    if((mLteRsrpBundle < -140) || ((mLteRsrpBundle > -44))) {
                        mLteRsrpBundle = Integer.MAX_VALUE;
                    }
                    mLteRsrqBundle = mSStrBundle.getInt("LteRsrq", Integer.MAX_VALUE);
                    if((mLteRsrqBundle < -20) || (mLteRsrqBundle > -3)) {
                        mLteRsrqBundle = Integer.MAX_VALUE;
                    }
                    mLteRssnrBundle = mSStrBundle.getInt("LteRssnr", Integer.MAX_VALUE);
                    if((mLteRssnrBundle < -500) || (mLteRssnrBundle > 500)) {
                        mLteRssnrBundle = Integer.MAX_VALUE;
                    }
                    // CDMA dBm and WCDMA RSCP share the range -119..-2; for example -120 or -1
                    // becomes Integer.MAX_VALUE, while -85 is kept.
                    mCdmaDbmBundle = mSStrBundle.getInt("CdmaDbm", Integer.MAX_VALUE);
                    if(((mCdmaDbmBundle < -119) || ((mCdmaDbmBundle > -2)))) {
                        mCdmaDbmBundle = Integer.MAX_VALUE;
                    }
                    mRscpBundle = mSStrBundle.getInt("WcdmaRscp", Integer.MAX_VALUE);
                    if((mRscpBundle < -119) || ((mRscpBundle > -2))) {
                        mRscpBundle = Integer.MAX_VALUE;
                    }
                    // A value from 0 to 31 is converted like the listener path, so 15 gives -83.
                    // Negative values from -119 to -2 pass unchanged as dBm, while -1, values
                    // below -119 and values above 31, including a missing key, become
                    // Integer.MAX_VALUE.
                    mRssiBundle = mSStrBundle.getInt("GsmSignalStrength", Integer.MAX_VALUE);
                    if((mRssiBundle > -1) && ((mRssiBundle < 32))) {
                        mRssiBundle = mRssiBundle * 2 - 113;
                    } else if ((mRssiBundle < -119) || ((mRssiBundle > 31) || (mRssiBundle == -1))) {
                        mRssiBundle = Integer.MAX_VALUE;
                    }
                }
            }
        };
    }

    /**
     * Stops listener callbacks on tm and unregisters the SIG_STR receiver, under the same
     * permission gate as setSignalListener; without those permissions it returns and releases
     * nothing.
     */
    public void releaseSignalListener() {
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        tm.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
        if(mSStrengthBroadcastReceiver != null) {
            try{
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // the exception is printed and ignored, so this method may be called repeatedly.
                mAppContext.unregisterReceiver(mSStrengthBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs either location permission. Requests GPS updates and registers the fix-change
     * receiver; a failed GPS request, such as one for a provider the device lacks, is caught and
     * the receiver is still registered.
     */
    public void setLocationListeners() {
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_GPS, MIN_DISTANCE_GPS, mLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        IntentFilter gpsIntentFilter = new IntentFilter("android.location.GPS_FIX_CHANGE");
        mAppContext.registerReceiver(mGpsBroadcastReceiver, gpsIntentFilter);
    }

    /**
     * Mirror of setLocationListeners: removes GPS updates and unregisters the fix-change receiver,
     * catching the exceptions each step may throw, under the same either-permission gate.
     */
    public void releaseLocationListeners() {
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        if(mLocationListener != null) {
            try{
                mLocationManager.removeUpdates(mLocationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if(mGpsBroadcastReceiver != null) {
            try{
                mAppContext.unregisterReceiver(mGpsBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string without READ_PHONE_STATE, when the SIM is not ready, or when the
     * platform returns null. In dual-SIM mode the slot state is read through CellTools and the
     * name is read by phone id, derived from the subscription id.
     */
    public synchronized String getSimOperatorName() {
        String simOperatorName = "";
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            return simOperatorName;
        }

        if (!isGoogleDualSim) {
            if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simOperatorName = tm.getSimOperatorName() == null? "" : tm.getSimOperatorName();
            }
        } else {
            // The negative-subscription test comes first, so the reflective SIM state call is
            // skipped when there is no subscription.
            if ((mActiveSubscription < 0) || ((int)CellTools.executeTmDualSimMethod(tm, "getSimState", mActiveSim) != TelephonyManager.SIM_STATE_READY)) {
                return simOperatorName;
            }

            // CellTools maps the subscription id to a phone id, which getSimOperatorNameForPhone
            // takes instead of the subscription.
            int active_phone_id = (int) CellTools.executeStaticSubsMethod("getPhoneId", mActiveSubscription);
            simOperatorName = (String) CellTools.executeTmDualSimMethod(tm, "getSimOperatorNameForPhone", active_phone_id);
            simOperatorName = simOperatorName == null? "" : simOperatorName;
        }

        return simOperatorName;
    }

    /**
     * Fills device and SIM details into the given session and returns the same object; without
     * READ_PHONE_STATE it is returned untouched.
     */
    public synchronized Session addSessionData(Session session) {
        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            return session;
        }

        String str = "";

        if (!isGoogleDualSim) {
            // A null software version is stored as an empty string.
            str = tm.getDeviceSoftwareVersion() == null? "" : tm.getDeviceSoftwareVersion();
            session.setDevSw(str);

            // From Android 10 on the IMEI field holds a fixed text instead of a device id;
            // earlier, a SecurityException leaves it as an empty string.
            if (App.isAndroidQ) {
                str = "N/A in Android10+";
            } else {
                str = "";
                try {
                    str = tm.getDeviceId() == null? "" : tm.getDeviceId();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            session.setImei(str);

            // SIM fields are set only when the SIM is ready. A null IMSI or serial becomes "---",
            // a null operator code "00000" and a null operator name an empty string.
            if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String imsi = "";
                String simSerial = "";

                if (App.isAndroidQ) {
                    imsi = "N/A in Android10+";
                    simSerial = "N/A in Android10+";
                } else {
                    try {
                        imsi = tm.getSubscriberId() == null ? "---" : tm.getSubscriberId();
                        simSerial = tm.getSimSerialNumber() == null ? "---" : tm.getSimSerialNumber();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                session.setImsi(imsi);
                str = tm.getSimOperator() == null? "00000" : tm.getSimOperator();
                session.setSimOpCode(str);
                str = tm.getSimOperatorName() == null? "" : tm.getSimOperatorName();
                session.setSimOpName(str);
                session.setSimSerial(simSerial);
            }

            // Android version and device name are written whether or not a SIM is ready.
            str = Build.VERSION.RELEASE == null? "" : Build.VERSION.RELEASE;
            session.setAndroidVer(str);

            // Joins manufacturer, model, brand and device with single spaces.
            str = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND + " " + Build.DEVICE;
            session.setDevName(str);

        } else {
            // In dual-SIM mode the SIM fields are blanked first, so the early return further down
            // leaves them empty instead of keeping any values the session already held.
            session.setImsi("");
            session.setSimOpCode("");
            session.setSimOpName("");
            session.setSimSerial("");

            str = Build.VERSION.RELEASE == null? "" : Build.VERSION.RELEASE;
            session.setAndroidVer(str);

            str = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND + " " + Build.DEVICE;
            session.setDevName(str);

            // Software version and IMEI are read per slot through CellTools with the slot index
            // mActiveSim, while the SIM fields below use the subscription id.
            str = (String)CellTools.executeTmDualSimMethod(tm, "getDeviceSoftwareVersion", mActiveSim);
            str = str == null? "" : str;
            session.setDevSw(str);

            if (App.isAndroidQ) {
                str = "N/A in Android10+";
                session.setImei(str);
            } else {
                str = "";
                try {
                    str = (String) CellTools.executeTmDualSimMethod(tm, "getDeviceId", mActiveSim);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                session.setImei(str == null ? "" : str);
            }

            // With no subscription or a SIM that is not ready, the session keeps the blank SIM
            // fields set above.
            if ((mActiveSubscription < 0) || ((int)CellTools.executeTmDualSimMethod(tm, "getSimState", mActiveSim) != TelephonyManager.SIM_STATE_READY)) {
                return session;
            }

            String imsi = "";
            String simSerial = "";

            if (App.isAndroidQ) {
                imsi = "N/A in Android10+";
                simSerial = "N/A in Android10+";
            } else {
                try {
                    // Null IMSI or serial become empty strings on this path, not "---" as in
                    // single-SIM mode.
                    imsi = (String) CellTools.executeTmDualSimMethod(tm, "getSubscriberId", mActiveSubscription);
                    imsi = imsi == null ? "" : imsi;
                    simSerial = (String) CellTools.executeTmDualSimMethod(tm, "getSimSerialNumber", mActiveSubscription);
                    simSerial = simSerial == null ? "" : simSerial;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            session.setImsi(imsi == null? "" : imsi);

            str = (String)CellTools.executeTmDualSimMethod(tm, "getSimOperator", mActiveSubscription);
            str = str == null? "00000" : str;
            session.setSimOpCode(str);

            // As in getSimOperatorName, the operator name is looked up by phone id rather than by
            // subscription id.
            int active_phone_id = (int)CellTools.executeStaticSubsMethod("getPhoneId", mActiveSubscription);
            str = (String) CellTools.executeTmDualSimMethod(tm, "getSimOperatorNameForPhone", active_phone_id);
            str = str == null? "" : str;
            session.setSimOpName(str);

            session.setSimSerial(simSerial);
        }

        return session;
    }

    /**
     * The report and neighbour list are reset before the permission check, so a caller without
     * permissions still gets an initialized, empty report. The compatibility method picks the
     * path: MODERN runs getCellDataNew, COMBINED runs getCellDataCombined, and OLD_V1 or OLD_V2
     * run getCellDataOld. Any other method leaves the report empty.
     */
    public synchronized void getCellData(boolean fillNeighbors) {
        fillDummyData();
        mNeighbors.clear();

        if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        // GPS fields are filled right after the permission check, so every permitted call reports
        // the position state even when the cell path below returns early.
        getGpsData();

        if (isGoogleDualSim) {
            mDataSubscription = CellTools.getDataSubId(mAppContext); // check data connection on each step

            // When no subscription was found earlier, the lookup is retried on every call, and the
            // phone listener is released and registered again for the new id.
            if (mActiveSubscription < 0) {
                mActiveSubscription = CellTools.getSubId(mAppContext, mActiveSim);
                if (App.isAndroidQ) {
                    if (mActiveSubscription >= 0) {
                        tmq = tm.createForSubscriptionId(mActiveSubscription);
                    } else {
                        tmq = null;
                    }
                }
                releaseSignalListener();
                setSignalListener();
            }
            // Schedules a delayed cell info refresh on tmq; when tmq is null updateCellInfo
            // returns at once.
            updateCellInfo(tmq);
            getCellDataDualSim(fillNeighbors);
        } else {
            // Single-SIM mode schedules the refresh on the default manager before the
            // compatibility method reads the cell data.
            updateCellInfo(tm);
            switch (mCompatibilityMode) {
                case Settings.COMPATIBILITY_METHOD_MODERN:
                    getCellDataNew(fillNeighbors);
                    break;
                case Settings.COMPATIBILITY_METHOD_COMBINED:
                    getCellDataCombined(fillNeighbors);
                    break;
                case Settings.COMPATIBILITY_METHOD_OLD_V1:
                case Settings.COMPATIBILITY_METHOD_OLD_V2:
                    getCellDataOld(fillNeighbors);
                    break;
            }
        }
    }

    /**
     * Schedules one requestCellInfoUpdate on the main looper. The delay is the sampling interval
     * in milliseconds minus 500, so an interval of 2 gives 1500 ms; an interval of 0 gives -500,
     * which Handler treats as no delay. It returns at once before Android 10, without a manager or
     * without settings.
     */
    private void updateCellInfo(TelephonyManager tmLoc) {
        if ((tmLoc == null) || (!App.isAndroidQ) || (mSettings == null)) {
            return;
        }
        Looper looper = Looper.getMainLooper();
        Handler handler = null;
        if (looper != null) {
            handler = new Handler(looper);
            int hDelay = 1000 * mSettings.getSamplingInterval();
            hDelay -= 500;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (App.isAndroidQ) {
                            // The inline Executor runs the callback on whichever thread delivers
                            // it, and the received list is not read here.
                            tmLoc.requestCellInfoUpdate(new Executor() {
                                @Override
                                public void execute(Runnable runnable) {
                                    runnable.run();
                                }
                            }, new TelephonyManager.CellInfoCallback() {
                                @Override
                                public void onCellInfo(List<CellInfo> list) {
                                }
                            });
                        }
                    }
                }, hDelay);
            }
        }
    }

    /**
     * Sets the GPS flag and coordinates in the report. For example, with the last fix stored at
     * 10000 ms and the clock now at 16000 ms, 6000 exceeds GPS_UNFIX_DELAY and GPS is reported
     * unfixed. Without a fix, latitude, longitude and accuracy are written as -1, and accuracy is
     * truncated to an int, so 4.8 m becomes 4.
     */
    private void getGpsData() {
        if (mLocation != null) {
            // every next fix must be received at time no later than 5 sec after the previous one, else GPS will be marked as unfixed
            if ((SystemClock.elapsedRealtime() - mLastLocationMillis) > GPS_UNFIX_DELAY) {
                isGpsFixed = false;
            }
        } else {
            isGpsFixed = false;
        }
        mReport.setGps(isGpsFixed? 1 : 0);
        if (isGpsFixed && (mLocation != null)) {
            mReport.setLat(mLocation.getLatitude());
            mReport.setLong(mLocation.getLongitude());
            mReport.setAccur((int) mLocation.getAccuracy());
        } else {
            mReport.setLat(-1);
            mReport.setLong(-1);
            mReport.setAccur(-1);
        }
    }

    /**
     * Fills the report for the active subscription. It returns early when there is no subscription
     * or the slot's SIM is not ready, leaving the report as getCellData reset it.
     */
    private synchronized void getCellDataDualSim(boolean fillNeighbors) {
        if ((mActiveSubscription < 0) || ((int)CellTools.executeTmDualSimMethod(tm, "getSimState", mActiveSim) != TelephonyManager.SIM_STATE_READY)) {
            return;
        }

        int regCells = 0;
        // Copies the shared cached location once, so a listener update during this call cannot
        // swap the object between the checks and the reads below.
        GsmCellLocation cellLocation = mCellLocation;

        // Must run before the loop below, which compares each cell's MCC and MNC with the values
        // this call writes into the report.
        getCommonDualSimInfo();

        // tech and data
        List<CellInfo> list = null;
        try {
            // getAllCellInfo may throw or return null; both leave list null, and the count below
            // then stays zero.
            list = tm.getAllCellInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CellInfo actInfo = null;
        if ((list != null) && (list.size() > 0)) {
            // count registered cells of the active operator
            for (CellInfo cinfo : list) {
                // A cell counts only when it is registered and its MCC and MNC equal the report's;
                // other types never count. With operator code "12345" the report holds MCC 123 and
                // MNC 45, so a registered LTE cell with MCC 123 and MNC 45 matches. The last match
                // is kept in actInfo.
                if (cinfo.isRegistered() && ((cinfo instanceof CellInfoLte) ? (((CellInfoLte) cinfo).getCellIdentity().getMcc() == mReport.getMcc() && ((CellInfoLte) cinfo).getCellIdentity().getMnc() == mReport.getMnc()) : (cinfo instanceof CellInfoWcdma) ? (((CellInfoWcdma) cinfo).getCellIdentity().getMcc() == mReport.getMcc() && ((CellInfoWcdma) cinfo).getCellIdentity().getMnc() == mReport.getMnc()) : (cinfo instanceof CellInfoGsm) && (((CellInfoGsm) cinfo).getCellIdentity().getMcc() == mReport.getMcc() && ((CellInfoGsm) cinfo).getCellIdentity().getMnc() == mReport.getMnc()))) {
                    regCells++;
                    actInfo = cinfo;
                }
            }
        }

        // The CellInfo path is taken only when exactly one cell matches and the dual SIM method is
        // MODERN. Otherwise the cached GsmCellLocation is used, and when that is null the report
        // keeps the values fillDummyData gave it.
        if ((regCells == 1) && (mDsCompatibilityMode == Settings.DS_COMPATIBILITY_METHOD_MODERN)) {
            // Each CellInfo helper fills only the cell fields, leaving the operator fields set by
            // getCommonDualSimInfo.
            if (actInfo instanceof CellInfoLte) {
                getLteDataDualSimNew((CellInfoLte)actInfo, fillNeighbors);
            } else if (actInfo instanceof CellInfoWcdma) {
                getWcdmaDataDualSimNew((CellInfoWcdma)actInfo);
            } else if (actInfo instanceof CellInfoGsm) {
                getGsmDataDualSimNew((CellInfoGsm)actInfo);
            }
        } else if (cellLocation != null) {
            // The network class is derived from the subscription's network type and compared with
            // this class's GSM, WCDMA, LTE and UNKNOWN codes.
            int active_network_class = CellTools.getNetworkClass((int) CellTools.executeTmDualSimMethod(tm, "getNetworkType", mActiveSubscription));
            switch (active_network_class) {
                case GSM:
                    getGsmDataDualSim(cellLocation, fillNeighbors);
                    regCells = 1;
                    break;
                case WCDMA:
                    getWcdmaDataDualSim(cellLocation, fillNeighbors);
                    regCells = 1;
                    break;
                case LTE:
                    getLteDataDualSim(cellLocation, fillNeighbors);
                    regCells = 1;
                    break;
                case UNKNOWN:
                    // For an unknown class, a subscription that also carries data gets the reset
                    // report. Otherwise a PSC of -1 or Integer.MAX_VALUE selects GSM and any other
                    // PSC selects WCDMA.
                    if (mDataSubscription == mActiveSubscription) {
                        fillDummyData();
                    } else {
                        if ((cellLocation.getPsc() == -1) || (cellLocation.getPsc() == Integer.MAX_VALUE)) {
                            getGsmDataDualSim(cellLocation, fillNeighbors);
                        } else {
                            getWcdmaDataDualSim(cellLocation, fillNeighbors);
                        }
                        regCells = 1;
                    }
                    break;
                default:
                    fillDummyData();
            }
        }
        // Neighbour counts are always zero in dual-SIM mode and the neighbour list stays empty.
        // NregCells is the number of matching registered cells, replaced by 1 whenever a
        // cell-location branch fills the report.
        mReport.setNgsm(0);
        mReport.setNumts(0);
        mReport.setNlte(0);
        mReport.setNregCells(regCells);
        mReport.setNrssi(Integer.MAX_VALUE);
    }

    /**
     * Writes the operator, roaming, network type, call state and MCC/MNC fields for the active
     * subscription. Each value is read through CellTools reflection, and the SIM state is written
     * as ready because the caller has already checked it.
     */
    private void getCommonDualSimInfo() {
        // sim state
        mReport.setSimState(TelephonyManager.SIM_STATE_READY);

        // network operator
        String opName = (String)CellTools.executeTmDualSimMethod(tm, "getNetworkOperatorName", mActiveSubscription);
        mReport.setNetOpName(opName == null? "" : opName);

        // The operator code is read by phone id, and its value also feeds the MCC and MNC parsing
        // at the end of this method.
        int active_phone_id = (int)CellTools.executeStaticSubsMethod("getPhoneId", mActiveSubscription);
        String opCode = (String)CellTools.executeTmDualSimMethod(tm, "getNetworkOperatorForPhone", active_phone_id);
        mReport.setNetOpCode(opCode == null? "00000" : opCode);

        boolean roaming = (boolean)CellTools.executeTmDualSimMethod(tm, "isNetworkRoaming", mActiveSubscription);
        mReport.setRoaming(roaming? 1 : 0);

        int netType = (int)CellTools.executeTmDualSimMethod(tm, "getNetworkType", mActiveSubscription);
        mReport.setNetType(netType);

        int callState = (int)CellTools.executeTmDualSimMethod(tm, "getCallState", mActiveSubscription);
        mReport.setCallState(callState);

        // getDataState and getDataActivity only for active subscription
        if ((mDataSubscription >= 0) && (mDataSubscription == mActiveSubscription)) {
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());
        }

        // need some pre-processing
        mReport.setMcc(-1);
        // MCC and MNC start at -1 and are parsed from the operator code: "12345" gives MCC 123 and
        // MNC 45, a four-character code sets only the MCC, and non-numeric text leaves -1 after
        // the printed exception.
        mReport.setMnc(-1);
        if(opCode != null) {
            if (opCode.length() >= 3) {
                try {
                    mReport.setMcc(Integer.parseInt(opCode.substring(0, 3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (opCode.length() >= 5) {
                try {
                    mReport.setMnc(Integer.parseInt(opCode.substring(3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the LTE cell fields from the cached location, with signal values from the listener
     * fields; RSRP goes into the report's RSSI slot. PCI, ARFCN, band and cell coordinates are
     * written as absent on this path.
     */
    private synchronized void getLteDataDualSim(GsmCellLocation cellLocation, boolean fillNeighbors) {
        mReport.setTech(LTE);

        int tac = cellLocation.getLac();
        mReport.setLacTac(tac == -1? Integer.MAX_VALUE : tac);

        // cellLocation.getCid() can return only int, create eNodeB_id and cid accordingly, if cid is valid
        int cid = cellLocation.getCid();
        // The int cid is split into an 8-bit cell id and the node id above it: cid 123456 gives
        // cell 64 and node 482, since 482 * 256 = 123392.
        if ((cid != Integer.MAX_VALUE) && (cid != -1)) {
            mReport.setCid(cid % 256);
            mReport.setNodeId(cid / 256);
        } else {
            mReport.setCid(Integer.MAX_VALUE);
            mReport.setNodeId(Integer.MAX_VALUE);
        }

        mReport.setPscPci(Integer.MAX_VALUE);
        mReport.setRssi(mLteRsrp);
        mReport.setRsrq(mLteRsrq);
        mReport.setRssnr(mLteRssnr);
        mReport.setSlev(Integer.MAX_VALUE);

        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(Integer.MAX_VALUE);
        mReport.setBand(Integer.toString(ContentDataSource.UNDEFINED));
    }

    /**
     * Fills the WCDMA cell fields from the cached location, taking the PSC from it and the signal
     * from the listener's mRssi.
     */
    private synchronized void getWcdmaDataDualSim(GsmCellLocation cellLocation, boolean fillNeighbors) {
        mReport.setTech(WCDMA);

        int lac = cellLocation.getLac();
        mReport.setLacTac(lac == -1? Integer.MAX_VALUE : lac);

        // cellLocation.getCid() can return only int, create rncId and cid accordingly, if cid is valid
        int cid = cellLocation.getCid();
        // The cid is split at 16 bits: cid 1234567 gives cell 54919 and node 18, since 18 * 65536
        // = 1179648.
        if ((cid != Integer.MAX_VALUE) && (cid != -1)) {
            mReport.setCid(cid % 65536);
            mReport.setNodeId(cid / 65536);
        } else {
            mReport.setCid(Integer.MAX_VALUE);
            mReport.setNodeId(Integer.MAX_VALUE);
        }

        mReport.setPscPci(cellLocation.getPsc());
        mReport.setRssi(mRssi);

        mReport.setRsrq(Integer.MAX_VALUE);
        mReport.setRssnr(Integer.MAX_VALUE);
        mReport.setSlev(Integer.MAX_VALUE);
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(Integer.MAX_VALUE);
        mReport.setBand(Integer.toString(ContentDataSource.UNDEFINED));
    }

    /**
     * Fills the GSM cell fields from the cached location and the listener's mRssi. NodeId is not
     * written on the GSM paths.
     */
    private synchronized void getGsmDataDualSim(GsmCellLocation cellLocation, boolean fillNeighbors) {
        mReport.setTech(GSM);

        int lac = cellLocation.getLac();
        mReport.setLacTac(lac == -1? Integer.MAX_VALUE : lac);

        mReport.setCid(cellLocation.getCid() == -1? Integer.MAX_VALUE : cellLocation.getCid());

        mReport.setPscPci(Integer.MAX_VALUE);
        mReport.setRssi(mRssi);
        mReport.setRsrq(Integer.MAX_VALUE);
        mReport.setRssnr(Integer.MAX_VALUE);
        mReport.setSlev(Integer.MAX_VALUE);
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(Integer.MAX_VALUE);
        mReport.setBand(Integer.toString(ContentDataSource.UNDEFINED));
    }

    /**
     * Fills the cell fields from the registered CellInfo, taking identity, dBm and signal level
     * from it; the operator fields come from getCommonDualSimInfo.
     */
    private synchronized void getGsmDataDualSimNew(CellInfoGsm cinfo) {
        int arfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        // Below API 24 no ARFCN is read, so the ARFCN stays Integer.MAX_VALUE and the band stays
        // the UNDEFINED text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cinfo.getCellIdentity().getArfcn();
            // An ARFCN of 0 is stored as Integer.MAX_VALUE before the band lookup.
            arfcn = (arfcn == 0)? Integer.MAX_VALUE : arfcn;

            String reg = tm.getNetworkCountryIso();
            reg = (reg == null)? "" : reg;

            RfBand.Band bandObj = RfBand.getGsmBandFromArfcn(arfcn);
            boolean isPcs = mSettings.isPcs1900();

            // A 1900 result is relabelled 1800 unless the network country is us or ca or the
            // PCS1900 setting is on; for example, country de with the setting off gives band
            // "1800". A non-positive freqBand is still written as its number, unlike the UMTS and
            // LTE paths.
            int freqBand = bandObj.getFreqBand();

            // GSM 1900 MHz only for US, Canada or when PCS check box is set
            if (!(freqBand > 0) || reg.equalsIgnoreCase("us") || reg.equalsIgnoreCase("ca") || isPcs) {
            } else {
                if (freqBand == 1900) {
                    freqBand = 1800;
                }
            }

            band = Integer.toString(freqBand);
        }

        mReport.setTech(GSM);
        mReport.setLacTac(cinfo.getCellIdentity().getLac());
        mReport.setCid(cinfo.getCellIdentity().getCid());
        mReport.setPscPci(Integer.MAX_VALUE);
        mReport.setRssi(cinfo.getCellSignalStrength().getDbm());
        mReport.setRsrq(Integer.MAX_VALUE);
        mReport.setRssnr(Integer.MAX_VALUE);
        mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(arfcn);
        mReport.setBand(band);
    }

    /**
     * Fills the WCDMA cell fields from the registered CellInfo, with the band text built from the
     * UARFCN.
     */
    private synchronized void getWcdmaDataDualSimNew(CellInfoWcdma cinfo) {
        int arfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cinfo.getCellIdentity().getUarfcn();

            arfcn = (arfcn == 0)? Integer.MAX_VALUE : arfcn;

            RfBand.Band bandObj = RfBand.getUmtsBandFromArfcn(arfcn);
            // With the 3GPP setting the band is "_B" followed by the band number, so band 1 gives
            // "_B1"; otherwise the frequency in MHz is written. A non-positive result keeps the
            // UNDEFINED text.
            if (mSettings.isBand3Gpp()) {
                int band3Gpp = bandObj.getBand();
                if (band3Gpp > 0) {
                    band = "_B" + Integer.toString(band3Gpp);
                }
            } else {
                int freqBand = bandObj.getFreqBand();
                if (freqBand > 0) {
                    band = Integer.toString(freqBand);
                }
            }
        }

        mReport.setTech(WCDMA);
        mReport.setLacTac(cinfo.getCellIdentity().getLac());

        int cid = cinfo.getCellIdentity().getCid();

        // Unlike the cell-location paths, -1 is not filtered here; only Integer.MAX_VALUE marks a
        // missing cid.
        if (cid != Integer.MAX_VALUE) {
            mReport.setCid(cid % 65536);
            mReport.setNodeId(cid / 65536);
        } else {
            mReport.setCid(Integer.MAX_VALUE);
            mReport.setNodeId(Integer.MAX_VALUE);
        }

        mReport.setPscPci(cinfo.getCellIdentity().getPsc());
        mReport.setRssi(cinfo.getCellSignalStrength().getDbm());
        mReport.setRsrq(Integer.MAX_VALUE);
        mReport.setRssnr(Integer.MAX_VALUE);
        mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(arfcn);
        mReport.setBand(band);
    }

    /**
     * Fills the LTE cell fields from the registered CellInfo, reading RSRQ and RSSNR from private
     * fields of the signal object by reflection.
     */
    private synchronized void getLteDataDualSimNew(CellInfoLte cinfo, boolean fillNeighbors) {
        int earfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            earfcn = cinfo.getCellIdentity().getEarfcn();

            earfcn = (earfcn == 0)? Integer.MAX_VALUE : earfcn;

            RfBand.Band bandObj = RfBand.getLteBandFromArfcn(earfcn);

            if (mSettings.isBand3Gpp()) {
                int band3Gpp = bandObj.getBand();
                if (band3Gpp > 0) {
                    band = "_B" + Integer.toString(band3Gpp);
                }
            } else {
                int freqBand = bandObj.getFreqBand();
                if (freqBand > 0) {
                    band = Integer.toString(freqBand);
                }
            }
        }

        mReport.setTech(LTE);
        mReport.setLacTac(cinfo.getCellIdentity().getTac());

        int ci = cinfo.getCellIdentity().getCi();

        // The CI is split the same way as the cell-location cid, so CI 123456 gives cell 64 and
        // node 482.
        if (ci != Integer.MAX_VALUE) {
            mReport.setCid(ci % 256);
            mReport.setNodeId(ci / 256);
        } else {
            mReport.setCid(Integer.MAX_VALUE);
            mReport.setNodeId(Integer.MAX_VALUE);
        }

        mReport.setPscPci(cinfo.getCellIdentity().getPci());

        int rssiLoc = cinfo.getCellSignalStrength().getDbm();

        // A positive dBm below 1410 is negated and divided by ten, so 1050 becomes -105; any other
        // value passes unchanged.
        if( (rssiLoc > 0) && (rssiLoc < 1410)) {
            rssiLoc = (-rssiLoc) / 10;
        }

        mReport.setRssi(rssiLoc);

        // read RSRQ using Reflection
        Field field = null;
        try {
            // The private field is read directly; if it is missing or inaccessible, RSRQ stays
            // Integer.MAX_VALUE.
            field = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        int rsrqLoc = Integer.MAX_VALUE;

        if (field != null) {
            field.setAccessible(true);
            try {
                rsrqLoc = (int)field.get(cinfo.getCellSignalStrength());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // RSRQ gets the same scaling as the dBm value, so 120 becomes -12.
        if( (rsrqLoc > 0) && (rsrqLoc < 1410)) {
            rsrqLoc = (-rsrqLoc) / 10;
        }

        mReport.setRsrq(rsrqLoc);

        // read RSSNR using Reflection
        field = null;
        try {
            field = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        int rssnrLoc = Integer.MAX_VALUE;
        if (field != null) {
            field.setAccessible(true);
            try {
                rssnrLoc = (int)field.get(cinfo.getCellSignalStrength());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // An RSSNR of Integer.MAX_VALUE, -500 or lower, or 300 or higher is replaced by the
        // listener's mLteRssnr when fillNeighbors is true, otherwise by Integer.MAX_VALUE; for
        // example 350 with fillNeighbors false gives Integer.MAX_VALUE.
        if ( (rssnrLoc == Integer.MAX_VALUE) || (rssnrLoc <= -500) || (rssnrLoc >= 300) ) {
            rssnrLoc = fillNeighbors? mLteRssnr : Integer.MAX_VALUE;
        }

        mReport.setRssnr(rssnrLoc);
        mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(earfcn);
        mReport.setBand(band);
    }

    /**
     * Runs only with a ready SIM; otherwise the report is left as getCellData reset it.
     * getCellDataNew and getCellDataCombined also land here when the CellInfo list is missing or
     * empty, and this path never fills the neighbour list.
     */
    private synchronized void getCellDataOld(boolean fillNeighbors) {
        int regCells = 0;
        if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            GsmCellLocation cellLocation = null;
            try {
                // A location of another type fails the cast and the exception is caught; in that
                // case, and when the platform returns null, the listener's cached location is
                // used.
                cellLocation = (GsmCellLocation)tm.getCellLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cellLocation = (cellLocation == null)? mCellLocation : cellLocation;
            if (cellLocation != null) {
                // The network class comes from the default manager's network type, so the cell
                // location and the chosen technology come from the same manager.
                int active_network_class = CellTools.getNetworkClass(tm.getNetworkType());
                switch (active_network_class) {
                    case GSM:
                        getGsmDataOld(cellLocation, fillNeighbors);
                        regCells = 1;
                        break;
                    case WCDMA:
                        getWcdmaDataOld(cellLocation, fillNeighbors);
                        regCells = 1;
                        break;
                    case LTE:
                        getLteDataOld(cellLocation, fillNeighbors);
                        regCells = 1;
                        break;
                    case UNKNOWN:
                        // An unknown class with cid -1 resets the report; otherwise a PSC of -1 or
                        // Integer.MAX_VALUE selects GSM and any other PSC selects WCDMA.
                        if(cellLocation.getCid() == -1) {
                            fillDummyData();
                        } else {
                            if((cellLocation.getPsc() == -1) || (cellLocation.getPsc() == Integer.MAX_VALUE)) {
                                getGsmDataOld(cellLocation, fillNeighbors);
                            } else {
                                getWcdmaDataOld(cellLocation, fillNeighbors);
                            }
                            regCells = 1;
                        }
                        break;
                    default:
                        fillDummyData();
                }
            }
            mReport.setNgsm(0);
            mReport.setNumts(0);
            mReport.setNlte(0);
            mReport.setNregCells(regCells);
            // Every branch writes Integer.MAX_VALUE, so NRSSI is absent on this path whenever a
            // cell was found.
            if (regCells > 0) {
                int activeTech = mReport.getTech();

                switch (activeTech) {
                    case WCDMA:
                        mReport.setNrssi(Integer.MAX_VALUE);
                        break;
                    case GSM:
                        mReport.setNrssi(Integer.MAX_VALUE);
                        break;
                    case LTE:
                        mReport.setNrssi(Integer.MAX_VALUE);
                        break;
                    default:
                        mReport.setNrssi(Integer.MAX_VALUE);
                }
            }
        }
    }

    /**
     * Writes the operator, state and LTE cell fields from the default manager and the cell
     * location; the cell-id split matches getLteDataDualSim.
     */
    private synchronized void getLteDataOld(GsmCellLocation cellLocation, boolean fillNeighbors) {
        // sim state
        mReport.setSimState(TelephonyManager.SIM_STATE_READY);

        // network operator
        mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
        mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

        // roaming
        mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

        mReport.setNetType(tm.getNetworkType());
        mReport.setCallState(tm.getCallState());
        mReport.setDataState(tm.getDataState());
        mReport.setDataAct(tm.getDataActivity());
        // tech
        mReport.setTech(LTE);

        mReport.setMcc(-1);
        mReport.setMnc(-1);

        // The operator code is read again for MCC/MNC parsing, with the same rules as
        // getCommonDualSimInfo.
        String opCode = tm.getNetworkOperator();
        if(opCode != null) {
            if (opCode.length() >= 3) {
                try {
                    mReport.setMcc(Integer.parseInt(opCode.substring(0, 3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (opCode.length() >= 5) {
                try {
                    mReport.setMnc(Integer.parseInt(opCode.substring(3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int tac = cellLocation.getLac();
        mReport.setLacTac(tac == -1? Integer.MAX_VALUE : tac);

        // cellLocation.getCid() can return only int, create eNodeB_id and cid accordingly, if cid is valid
        int cid = cellLocation.getCid();

        if ((cid != Integer.MAX_VALUE) && (cid != -1)) {
            mReport.setCid(cid % 256);
            mReport.setNodeId(cid / 256);
        } else {
            mReport.setCid(Integer.MAX_VALUE);
            mReport.setNodeId(Integer.MAX_VALUE);
        }

        mReport.setPscPci(Integer.MAX_VALUE);

        // Listener values are the defaults; RSRP is reported in the RSSI slot.
        int rsrp = mLteRsrp;
        int rsrq = mLteRsrq;
        int rssnr = mLteRssnr;

        // The OLD_V2 method reports the values from the SIG_STR broadcast receiver instead of
        // those from the PhoneStateListener.
        if(mCompatibilityMode == Settings.COMPATIBILITY_METHOD_OLD_V2) {
            rsrp = mLteRsrpBundle;
            rsrq = mLteRsrqBundle;
            rssnr = mLteRssnrBundle;
        }
        mReport.setRssi(rsrp);
        mReport.setRsrq(rsrq);
        mReport.setRssnr(rssnr);
        mReport.setSlev(Integer.MAX_VALUE);
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(Integer.MAX_VALUE);
        mReport.setBand(Integer.toString(ContentDataSource.UNDEFINED));
    }

    /**
     * Writes the operator, state and WCDMA cell fields from the default manager and the cell
     * location; the 16-bit cid split matches getWcdmaDataDualSim.
     */
    private synchronized void getWcdmaDataOld(GsmCellLocation cellLocation, boolean fillNeighbors) {
        // sim state
        mReport.setSimState(TelephonyManager.SIM_STATE_READY);

        // network operator
        mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
        mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

        // roaming
        mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

        mReport.setNetType(tm.getNetworkType());
        mReport.setCallState(tm.getCallState());
        mReport.setDataState(tm.getDataState());
        mReport.setDataAct(tm.getDataActivity());
        // tech
        mReport.setTech(WCDMA);

        mReport.setMcc(-1);
        mReport.setMnc(-1);

        String opCode = tm.getNetworkOperator();
        if(opCode != null) {
            if (opCode.length() >= 3) {
                try {
                    mReport.setMcc(Integer.parseInt(opCode.substring(0, 3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (opCode.length() >= 5) {
                try {
                    mReport.setMnc(Integer.parseInt(opCode.substring(3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int lac = cellLocation.getLac();
        mReport.setLacTac(lac == -1? Integer.MAX_VALUE : lac);

        // cellLocation.getCid() can return only int, create rncId and cid accordingly, if cid is valid
        int cid = cellLocation.getCid();

        if ((cid != Integer.MAX_VALUE) && (cid != -1)) {
            mReport.setCid(cid % 65536);
            mReport.setNodeId(cid / 65536);
        } else {
            mReport.setCid(Integer.MAX_VALUE);
            mReport.setNodeId(Integer.MAX_VALUE);
        }

        mReport.setPscPci(cellLocation.getPsc());

        int rssi;
        // OLD_V1 and any other method use the listener's mRssi; only OLD_V2 reads the broadcast
        // values.
        switch (mCompatibilityMode) {
            case Settings.COMPATIBILITY_METHOD_OLD_V1:
                rssi = mRssi;
                break;
            case Settings.COMPATIBILITY_METHOD_OLD_V2:
                // The OLD_V2 method takes the first broadcast value that is present: RSCP, then
                // CDMA dBm, then RSSI. The RSSI value may itself be MAX_VALUE.
                rssi = (mRscpBundle != Integer.MAX_VALUE) ? mRscpBundle : (mCdmaDbmBundle != Integer.MAX_VALUE) ? mCdmaDbmBundle : mRssiBundle;
                break;
            default:
                rssi = mRssi;
        }

        mReport.setRssi(rssi);

        mReport.setRsrq(Integer.MAX_VALUE);
        mReport.setRssnr(Integer.MAX_VALUE);
        mReport.setSlev(Integer.MAX_VALUE);
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(Integer.MAX_VALUE);
        mReport.setBand(Integer.toString(ContentDataSource.UNDEFINED));
    }

    /**
     * Writes the operator, state and GSM cell fields from the default manager and the cell
     * location; NodeId is not written.
     */
    private synchronized void getGsmDataOld(GsmCellLocation cellLocation, boolean fillNeighbors) {
        // sim state
        mReport.setSimState(TelephonyManager.SIM_STATE_READY);

        // network operator
        mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
        mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

        // roaming
        mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

        mReport.setNetType(tm.getNetworkType());
        mReport.setCallState(tm.getCallState());
        mReport.setDataState(tm.getDataState());
        mReport.setDataAct(tm.getDataActivity());
        // tech
        mReport.setTech(GSM);

        mReport.setMcc(-1);
        mReport.setMnc(-1);

        String opCode = tm.getNetworkOperator();
        if(opCode != null) {
            if (opCode.length() >= 3) {
                try {
                    mReport.setMcc(Integer.parseInt(opCode.substring(0, 3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (opCode.length() >= 5) {
                try {
                    mReport.setMnc(Integer.parseInt(opCode.substring(3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int lac = cellLocation.getLac();
        mReport.setLacTac(lac == -1? Integer.MAX_VALUE : lac);

        mReport.setCid(cellLocation.getCid() == -1? Integer.MAX_VALUE : cellLocation.getCid());

        mReport.setPscPci(Integer.MAX_VALUE);

        // OLD_V2 takes the broadcast RSSI even when it is Integer.MAX_VALUE, without falling back
        // to the listener value.
        int rssi = mRssi;
        if(mCompatibilityMode == Settings.COMPATIBILITY_METHOD_OLD_V2) {
            rssi = mRssiBundle;
        }

        mReport.setRssi(rssi);

        mReport.setRsrq(Integer.MAX_VALUE);
        mReport.setRssnr(Integer.MAX_VALUE);
        mReport.setSlev(Integer.MAX_VALUE);
        mReport.setClat(-1);
        mReport.setClong(-1);
        mReport.setArfcn(Integer.MAX_VALUE);
        mReport.setBand(Integer.toString(ContentDataSource.UNDEFINED));
    }

    private synchronized void getNeighborsDataOld(boolean fillNeighbors) {

    }

    /**
     * Walks every CellInfo: registered cells fill the report, and the others become neighbours,
     * counted per technology together with their strongest dBm. With several registered cells each
     * one overwrites the report, so the last one in the list wins. A SIM that is not ready leaves
     * the report untouched.
     */
    public synchronized void getCellDataNew(boolean fillNeighbors) {
        int regCells = 0;
        int nGsm = 0;
        int nWcdma = 0;
        int nLte = 0;
        // -255 means that no neighbour signal of that technology was seen; it is turned into
        // Integer.MAX_VALUE when NRSSI is written.
        int maxGsmSignal = -255;
        int maxWcdmaSignal = -255;
        int maxLteSignal = -255;

        if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            List<CellInfo> list = null;
            try {
                list = tm.getAllCellInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if((list != null) && (list.size() > 0)) {
                for (CellInfo cinfo : list) {
                    boolean isActual = cinfo.isRegistered();
                    if (isActual) {
                        regCells++;
                    }

                    if (cinfo instanceof CellInfoLte) {
                        // The LTE helper gets fillNeighbors, which decides the RSSNR fallback for
                        // the serving cell.
                        getLteData((CellInfoLte) cinfo, isActual, fillNeighbors);
                        if (!isActual) {
                            nLte++;
                            // A neighbour dBm of Integer.MAX_VALUE is counted but not compared.
                            // The raw getDbm value is compared here, without the scaling
                            // getLteData applies to positive readings.
                            int signal = ((CellInfoLte) cinfo).getCellSignalStrength().getDbm();
                            if(signal != Integer.MAX_VALUE) {
                                maxLteSignal = (signal > maxLteSignal) ? signal : maxLteSignal;
                            }
                        }
                    } else if (cinfo instanceof CellInfoWcdma) {
                        getWcdmaData((CellInfoWcdma) cinfo, isActual);
                        if (!isActual) {
                            nWcdma++;
                            int signal = ((CellInfoWcdma) cinfo).getCellSignalStrength().getDbm();
                            if(signal != Integer.MAX_VALUE) {
                                maxWcdmaSignal = (signal > maxWcdmaSignal) ? signal : maxWcdmaSignal;
                            }
                        }
                    } else if (cinfo instanceof CellInfoGsm) {
                        getGsmData((CellInfoGsm) cinfo, isActual);
                        if (!isActual) {
                            nGsm++;
                            int signal = ((CellInfoGsm) cinfo).getCellSignalStrength().getDbm();
                            if(signal != Integer.MAX_VALUE) {
                                maxGsmSignal = (signal > maxGsmSignal) ? signal : maxGsmSignal;
                            }
                        }
                    }
                }
                mReport.setNgsm(nGsm);
                mReport.setNumts(nWcdma);
                mReport.setNlte(nLte);
                mReport.setNregCells(regCells);
                // NRSSI is the strongest neighbour of the serving technology: with a WCDMA serving
                // cell and WCDMA neighbours at -90 and -85, NRSSI is -85, while GSM or LTE
                // neighbours are ignored.
                if (regCells > 0) {
                    // The tech is read back from the report, so it is the one written by the last
                    // registered cell in the loop, or the value left by the reset when no
                    // registered cell had a known type.
                    int activeTech = mReport.getTech();

                    switch (activeTech) {
                        case WCDMA:
                            mReport.setNrssi((maxWcdmaSignal == -255)? Integer.MAX_VALUE : maxWcdmaSignal);
                            break;
                        case GSM:
                            mReport.setNrssi((maxGsmSignal == -255)? Integer.MAX_VALUE : maxGsmSignal);
                            break;
                        case LTE:
                            mReport.setNrssi((maxLteSignal == -255)? Integer.MAX_VALUE : maxLteSignal);
                            break;
                        default:
                            mReport.setNrssi(Integer.MAX_VALUE);
                    }
                }
            } else { // do not use new API or there is no valid information
                // An empty or missing list means the CellInfo API gave nothing, so the
                // cell-location method fills the report instead.
                getCellDataOld(fillNeighbors);
            }
        }
    }

    /**
     * Writes a registered GSM cell into the report or adds an unregistered one to mNeighbors; the
     * band text is computed first so both branches share it.
     */
    private synchronized void getGsmData(CellInfoGsm cinfo, boolean isActual) {
        int arfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cinfo.getCellIdentity().getArfcn();
            arfcn = (arfcn == 0)? Integer.MAX_VALUE : arfcn;

            String reg = tm.getNetworkCountryIso();
            reg = (reg == null)? "" : reg;

            RfBand.Band bandObj = RfBand.getGsmBandFromArfcn(arfcn);
            boolean isPcs = mSettings.isPcs1900();

            int freqBand = bandObj.getFreqBand();

            // GSM 1900 MHz only for US, Canada or when PCS check box is set
            if (!(freqBand > 0) || reg.equalsIgnoreCase("us") || reg.equalsIgnoreCase("ca") || isPcs) {
            } else {
                if (freqBand == 1900) {
                    freqBand = 1800;
                }
            }

            band = Integer.toString(freqBand);
        }

        // For the serving cell the operator and state fields come from the default manager and the
        // identity from the CellInfo.
        if(isActual) {
            // sim state
            mReport.setSimState(TelephonyManager.SIM_STATE_READY);

            // network operator
            mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
            mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

            // roaming
            mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

            mReport.setNetType(tm.getNetworkType());
            mReport.setCallState(tm.getCallState());
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());

            // tech
            mReport.setTech(GSM);
            mReport.setMcc(cinfo.getCellIdentity().getMcc());
            mReport.setMnc(cinfo.getCellIdentity().getMnc());
            mReport.setLacTac(cinfo.getCellIdentity().getLac());
            mReport.setCid(cinfo.getCellIdentity().getCid());
            mReport.setPscPci(Integer.MAX_VALUE);
            mReport.setRssi(cinfo.getCellSignalStrength().getDbm());
            mReport.setRsrq(Integer.MAX_VALUE);
            mReport.setRssnr(Integer.MAX_VALUE);
            mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
            mReport.setClat(-1);
            mReport.setClong(-1);
            mReport.setArfcn(arfcn);
            mReport.setBand(band);
        } else {
            // A GSM neighbour is keyed by its CID and records dBm, ARFCN and band; its RSRQ is
            // always absent.
            Neighbor neighbor = new Neighbor();
            neighbor.setTech(GSM);
            neighbor.setCidPscPci(cinfo.getCellIdentity().getCid());

            neighbor.setRssi(cinfo.getCellSignalStrength().getDbm());

            neighbor.setRsrq(Integer.MAX_VALUE);
            neighbor.setArfcn(arfcn);
            neighbor.setBand(band);
            mNeighbors.add(neighbor);
        }
    }

    /**
     * Writes a registered WCDMA cell into the report or adds an unregistered one to mNeighbors,
     * with the band text chosen by the 3GPP setting.
     */
    private synchronized void getWcdmaData(CellInfoWcdma cinfo, boolean isActual) {
        int arfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cinfo.getCellIdentity().getUarfcn();

            arfcn = (arfcn == 0)? Integer.MAX_VALUE : arfcn;

            RfBand.Band bandObj = RfBand.getUmtsBandFromArfcn(arfcn);
            if (mSettings.isBand3Gpp()) {
                int band3Gpp = bandObj.getBand();
                if (band3Gpp > 0) {
                    band = "_B" + Integer.toString(band3Gpp);
                }
            } else {
                int freqBand = bandObj.getFreqBand();
                if (freqBand > 0) {
                    band = Integer.toString(freqBand);
                }
            }
        }

        if(isActual) {
            // sim state
            mReport.setSimState(TelephonyManager.SIM_STATE_READY);

            // network operator
            mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
            mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

            // roaming
            mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

            mReport.setNetType(tm.getNetworkType());
            mReport.setCallState(tm.getCallState());
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());

            // tech
            mReport.setTech(WCDMA);
            mReport.setMcc(cinfo.getCellIdentity().getMcc());
            mReport.setMnc(cinfo.getCellIdentity().getMnc());
            mReport.setLacTac(cinfo.getCellIdentity().getLac());
            int cid = cinfo.getCellIdentity().getCid();

            // The 16-bit split applies only to the serving cell; a missing cid gives absent cell
            // and node ids.
            if (cid != Integer.MAX_VALUE) {
                mReport.setCid(cid % 65536);
                mReport.setNodeId(cid / 65536);
            } else {
                mReport.setCid(Integer.MAX_VALUE);
                mReport.setNodeId(Integer.MAX_VALUE);
            }

            mReport.setPscPci(cinfo.getCellIdentity().getPsc());
            mReport.setRssi(cinfo.getCellSignalStrength().getDbm());
            mReport.setRsrq(Integer.MAX_VALUE);
            mReport.setRssnr(Integer.MAX_VALUE);
            mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
            mReport.setClat(-1);
            mReport.setClong(-1);
            mReport.setArfcn(arfcn);
            mReport.setBand(band);
        } else {
            Neighbor neighbor = new Neighbor();
            neighbor.setTech(WCDMA);
            // WCDMA neighbours are keyed by PSC rather than CID.
            neighbor.setCidPscPci(cinfo.getCellIdentity().getPsc());
            neighbor.setRssi(cinfo.getCellSignalStrength().getDbm());

            neighbor.setRsrq(Integer.MAX_VALUE);
            neighbor.setArfcn(arfcn);
            neighbor.setBand(band);
            mNeighbors.add(neighbor);
        }
    }

    /**
     * Writes a registered LTE cell into the report or adds an unregistered one to mNeighbors,
     * using the same dBm and RSRQ scaling for both.
     */
    private synchronized void getLteData(CellInfoLte cinfo, boolean isActual, boolean fillNeighbors) {
        int earfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            earfcn = cinfo.getCellIdentity().getEarfcn();

            earfcn = (earfcn == 0)? Integer.MAX_VALUE : earfcn;

            RfBand.Band bandObj = RfBand.getLteBandFromArfcn(earfcn);

            if (mSettings.isBand3Gpp()) {
                int band3Gpp = bandObj.getBand();
                if (band3Gpp > 0) {
                    band = "_B" + Integer.toString(band3Gpp);
                }
            } else {
                int freqBand = bandObj.getFreqBand();
                if (freqBand > 0) {
                    band = Integer.toString(freqBand);
                }
            }
        }

        if(isActual) {
            // sim state
            mReport.setSimState(TelephonyManager.SIM_STATE_READY);

            // network operator
            mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
            mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

            // roaming
            mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

            mReport.setNetType(tm.getNetworkType());
            mReport.setCallState(tm.getCallState());
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());

            // tech
            mReport.setTech(LTE);
            mReport.setMcc(cinfo.getCellIdentity().getMcc());
            mReport.setMnc(cinfo.getCellIdentity().getMnc());
            mReport.setLacTac(cinfo.getCellIdentity().getTac());

            int ci = cinfo.getCellIdentity().getCi();

            if (ci != Integer.MAX_VALUE) {
                mReport.setCid(ci % 256);
                mReport.setNodeId(ci / 256);
            } else {
                mReport.setCid(Integer.MAX_VALUE);
                mReport.setNodeId(Integer.MAX_VALUE);
            }

            mReport.setPscPci(cinfo.getCellIdentity().getPci());

            int rssiLoc = cinfo.getCellSignalStrength().getDbm();

            if( (rssiLoc > 0) && (rssiLoc < 1410)) {
                rssiLoc = (-rssiLoc) / 10;
            }

            mReport.setRssi(rssiLoc);

            // read RSRQ using Reflection
            Field field = null;
            try {
                field = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            int rsrqLoc = Integer.MAX_VALUE;

            if (field != null) {
                field.setAccessible(true);
                try {
                    rsrqLoc = (int)field.get(cinfo.getCellSignalStrength());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if( (rsrqLoc > 0) && (rsrqLoc < 1410)) {
                rsrqLoc = (-rsrqLoc) / 10;
            }

            mReport.setRsrq(rsrqLoc);

            // read RSSNR using Reflection
            field = null;
            try {
                field = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            int rssnrLoc = Integer.MAX_VALUE;
            if (field != null) {
                field.setAccessible(true);
                try {
                    rssnrLoc = (int)field.get(cinfo.getCellSignalStrength());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if ( (rssnrLoc == Integer.MAX_VALUE) || (rssnrLoc <= -500) || (rssnrLoc >= 300) ) {
                rssnrLoc = fillNeighbors? mLteRssnr : Integer.MAX_VALUE;
            }

            mReport.setRssnr(rssnrLoc);
            mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
            mReport.setClat(-1);
            mReport.setClong(-1);
            mReport.setArfcn(earfcn);
            mReport.setBand(band);
        } else {
            Neighbor neighbor = new Neighbor();
            neighbor.setTech(LTE);
            // LTE neighbours are keyed by PCI and get the same scaling as the serving cell; RSSNR
            // is not kept for neighbours.
            neighbor.setCidPscPci(cinfo.getCellIdentity().getPci());
            int rssiLoc = cinfo.getCellSignalStrength().getDbm();
            if( (rssiLoc > 0) && (rssiLoc < 1410)) {
                rssiLoc = (-rssiLoc) / 10;
            }

            neighbor.setRssi(rssiLoc);

            // read RSRQ using reflection
            Field field = null;
            try {
                field = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            int rsrqLoc = Integer.MAX_VALUE;

            if (field != null) {
                field.setAccessible(true);
                try {
                    rsrqLoc = (int)field.get(cinfo.getCellSignalStrength());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if( (rsrqLoc > 0) && (rsrqLoc < 1410)) {
                rsrqLoc = (-rsrqLoc) / 10;
            }
            neighbor.setRsrq(rsrqLoc);
            neighbor.setArfcn(earfcn);
            neighbor.setBand(band);
            mNeighbors.add(neighbor);
        }
    }

    /**
     * Same walk and counts as getCellDataNew, but the per-cell helpers take signal values from the
     * listener fields and add no neighbours. So mNeighbors stays empty even though nGsm, nWcdma
     * and nLte count the unregistered cells.
     */
    public synchronized void getCellDataCombined(boolean fillNeighbors) {
        int regCells = 0;
        int nGsm = 0;
        int nWcdma = 0;
        int nLte = 0;
        int maxGsmSignal = -255;
        int maxWcdmaSignal = -255;
        int maxLteSignal = -255;

        if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            List<CellInfo> list = null;
            try {
                list = tm.getAllCellInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((list != null) && (list.size() > 0)) {
                for (CellInfo cinfo : list) {
                    boolean isActual = cinfo.isRegistered();
                    if (isActual) {
                        regCells++;
                    }

                    if (cinfo instanceof CellInfoLte) {
                        getLteDataCombined((CellInfoLte) cinfo, isActual, fillNeighbors);
                        if (!isActual) {
                            nLte++;
                            int signal = ((CellInfoLte) cinfo).getCellSignalStrength().getDbm();
                            if(signal != Integer.MAX_VALUE) {
                                maxLteSignal = (signal > maxLteSignal) ? signal : maxLteSignal;
                            }
                        }
                    } else if (cinfo instanceof CellInfoWcdma) {
                        getWcdmaDataCombined((CellInfoWcdma) cinfo, isActual);
                        if (!isActual) {
                            nWcdma++;
                            int signal = ((CellInfoWcdma) cinfo).getCellSignalStrength().getDbm();
                            if(signal != Integer.MAX_VALUE) {
                                maxWcdmaSignal = (signal > maxWcdmaSignal) ? signal : maxWcdmaSignal;
                            }
                        }
                    } else if (cinfo instanceof CellInfoGsm) {
                        getGsmDataCombined((CellInfoGsm) cinfo, isActual);
                        if (!isActual) {
                            nGsm++;
                            int signal = ((CellInfoGsm) cinfo).getCellSignalStrength().getDbm();
                            if(signal != Integer.MAX_VALUE) {
                                maxGsmSignal = (signal > maxGsmSignal) ? signal : maxGsmSignal;
                            }
                        }
                    }
                }
                mReport.setNgsm(nGsm);
                mReport.setNumts(nWcdma);
                mReport.setNlte(nLte);
                mReport.setNregCells(regCells);
                if (regCells > 0) {
                    int activeTech = mReport.getTech();

                    // There is no LTE case, so an LTE serving cell gets Integer.MAX_VALUE as NRSSI
                    // here.
                    switch (activeTech) {
                        case WCDMA:
                            mReport.setNrssi((maxWcdmaSignal == -255)? Integer.MAX_VALUE : maxWcdmaSignal);
                            break;
                        case GSM:
                            mReport.setNrssi((maxGsmSignal == -255)? Integer.MAX_VALUE : maxGsmSignal);
                            break;
                        default:
                            mReport.setNrssi(Integer.MAX_VALUE);
                    }
                }
            } else { // do not use new API or there is no valid information
                getCellDataOld(fillNeighbors);
            }
        }
    }

    /**
     * Identity, ARFCN, band and level come from the CellInfo and RSSI from the listener's mRssi;
     * unregistered cells are ignored.
     */
    private synchronized void getGsmDataCombined(CellInfoGsm cinfo, boolean isActual) {
        int arfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cinfo.getCellIdentity().getArfcn();
            arfcn = (arfcn == 0)? Integer.MAX_VALUE : arfcn;

            String reg = tm.getNetworkCountryIso();
            reg = (reg == null)? "" : reg;

            RfBand.Band bandObj = RfBand.getGsmBandFromArfcn(arfcn);
            boolean isPcs = mSettings.isPcs1900();

            int freqBand = bandObj.getFreqBand();

            // GSM 1900 MHz only for US, Canada or when PCS check box is set
            if (!(freqBand > 0) || reg.equalsIgnoreCase("us") || reg.equalsIgnoreCase("ca") || isPcs) {
            } else {
                if (freqBand == 1900) {
                    freqBand = 1800;
                }
            }

            band = Integer.toString(freqBand);
        }

        if(isActual) {
            // sim state
            mReport.setSimState(TelephonyManager.SIM_STATE_READY);

            // network operator
            mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
            mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

            // roaming
            mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

            mReport.setNetType(tm.getNetworkType());
            mReport.setCallState(tm.getCallState());
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());

            // tech
            mReport.setTech(GSM);
            mReport.setMcc(cinfo.getCellIdentity().getMcc());
            mReport.setMnc(cinfo.getCellIdentity().getMnc());
            mReport.setLacTac(cinfo.getCellIdentity().getLac());
            mReport.setCid(cinfo.getCellIdentity().getCid());
            mReport.setPscPci(Integer.MAX_VALUE);
            mReport.setRssi(mRssi);

            mReport.setRsrq(Integer.MAX_VALUE);
            mReport.setRssnr(Integer.MAX_VALUE);
            mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
            mReport.setClat(-1);
            mReport.setClong(-1);
            mReport.setArfcn(arfcn);
            mReport.setBand(band);
        }
    }

    /**
     * Identity, UARFCN, band and level come from the CellInfo and RSSI from the listener's mRssi;
     * unregistered cells are ignored.
     */
    private synchronized void getWcdmaDataCombined(CellInfoWcdma cinfo, boolean isActual) {
        int arfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arfcn = cinfo.getCellIdentity().getUarfcn();

            arfcn = (arfcn == 0)? Integer.MAX_VALUE : arfcn;

            RfBand.Band bandObj = RfBand.getUmtsBandFromArfcn(arfcn);
            if (mSettings.isBand3Gpp()) {
                int band3Gpp = bandObj.getBand();
                if (band3Gpp > 0) {
                    band = "_B" + Integer.toString(band3Gpp);
                }
            } else {
                int freqBand = bandObj.getFreqBand();
                if (freqBand > 0) {
                    band = Integer.toString(freqBand);
                }
            }
        }

        if(isActual) {
            // sim state
            mReport.setSimState(TelephonyManager.SIM_STATE_READY);

            // network operator
            mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
            mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

            // roaming
            mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

            mReport.setNetType(tm.getNetworkType());
            mReport.setCallState(tm.getCallState());
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());

            // tech
            mReport.setTech(WCDMA);
            mReport.setMcc(cinfo.getCellIdentity().getMcc());
            mReport.setMnc(cinfo.getCellIdentity().getMnc());
            mReport.setLacTac(cinfo.getCellIdentity().getLac());
            int cid = cinfo.getCellIdentity().getCid();

            if (cid != Integer.MAX_VALUE) {
                mReport.setCid(cid % 65536);
                mReport.setNodeId(cid / 65536);
            } else {
                mReport.setCid(Integer.MAX_VALUE);
                mReport.setNodeId(Integer.MAX_VALUE);
            }

            mReport.setPscPci(cinfo.getCellIdentity().getPsc());
            mReport.setRssi(mRssi);
            mReport.setRsrq(Integer.MAX_VALUE);
            mReport.setRssnr(Integer.MAX_VALUE);
            mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
            mReport.setClat(-1);
            mReport.setClong(-1);
            mReport.setArfcn(arfcn);
            mReport.setBand(band);
        }
    }

    /**
     * Identity, EARFCN, band and level come from the CellInfo and signal values from the listener;
     * unregistered cells are ignored.
     */
    private synchronized void getLteDataCombined(CellInfoLte cinfo, boolean isActual, boolean fillNeighbors) {
        int earfcn = Integer.MAX_VALUE;
        String band = Integer.toString(ContentDataSource.UNDEFINED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            earfcn = cinfo.getCellIdentity().getEarfcn();

            earfcn = (earfcn == 0)? Integer.MAX_VALUE : earfcn;

            RfBand.Band bandObj = RfBand.getLteBandFromArfcn(earfcn);

            if (mSettings.isBand3Gpp()) {
                int band3Gpp = bandObj.getBand();
                if (band3Gpp > 0) {
                    band = "_B" + Integer.toString(band3Gpp);
                }
            } else {
                int freqBand = bandObj.getFreqBand();
                if (freqBand > 0) {
                    band = Integer.toString(freqBand);
                }
            }
        }

        if(isActual) {
            // sim state
            mReport.setSimState(TelephonyManager.SIM_STATE_READY);

            // network operator
            mReport.setNetOpName(tm.getNetworkOperatorName() == null? "" : tm.getNetworkOperatorName());
            mReport.setNetOpCode(tm.getNetworkOperator() == null? "00000" : tm.getNetworkOperator());

            // roaming
            mReport.setRoaming(tm.isNetworkRoaming()? 1 : 0);

            mReport.setNetType(tm.getNetworkType());
            mReport.setCallState(tm.getCallState());
            mReport.setDataState(tm.getDataState());
            mReport.setDataAct(tm.getDataActivity());

            // tech
            mReport.setTech(LTE);
            mReport.setMcc(cinfo.getCellIdentity().getMcc());
            mReport.setMnc(cinfo.getCellIdentity().getMnc());
            mReport.setLacTac(cinfo.getCellIdentity().getTac());

            int ci = cinfo.getCellIdentity().getCi();

            if (ci != Integer.MAX_VALUE) {
                mReport.setCid(ci % 256);
                mReport.setNodeId(ci / 256);
            } else {
                mReport.setCid(Integer.MAX_VALUE);
                mReport.setNodeId(Integer.MAX_VALUE);
            }

            mReport.setPscPci(cinfo.getCellIdentity().getPci());

            // RSRP, RSRQ and RSSNR come from the listener fields without range checks, and RSSNR
            // is dropped unless fillNeighbors is true.
            int rssiLoc = mLteRsrp;
            int rsrqLoc = mLteRsrq;
            int rssnrLoc = fillNeighbors? mLteRssnr : Integer.MAX_VALUE;

            mReport.setRssi(rssiLoc);
            mReport.setRsrq(rsrqLoc);
            mReport.setRssnr(rssnrLoc);
            mReport.setSlev(cinfo.getCellSignalStrength().getLevel());
            mReport.setClat(-1);
            mReport.setClong(-1);
            mReport.setArfcn(earfcn);
            mReport.setBand(band);
        }
    }

    /**
     * Resets the shared report through Report.init. getCellData calls it first, and the data paths
     * call it again when no usable cell is found.
     */
    private synchronized void fillDummyData() {
        mReport.init();
    }

    /**
     * Looks up the three LTE getters by name among SignalStrength's public methods and invokes
     * them on mSignalStrength. A getter that is absent leaves its field unchanged; any exception
     * is logged and ends the scan, keeping the values already written.
     */
    private synchronized void getLteRssnrRsrp() {
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method mthd : methods) {
                if (mthd.getName().equals(LTE_RSSNR)) {
                    mLteRssnr = (Integer) mthd.invoke(mSignalStrength);
                }
                if (mthd.getName().equals(LTE_RSRP)) {
                    mLteRsrp = (Integer) mthd.invoke(mSignalStrength);
                }
                if (mthd.getName().equals(LTE_RSRQ)) {
                    mLteRsrq = (Integer) mthd.invoke(mSignalStrength);
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, "Exception: " + ex.toString());
        }
    }

    /**
     * Returns the shared report itself; its contents change on the next getCellData call.
     */
    public Report getReport() {
        return mReport;
    }

    /**
     * Returns the live list, which each getCellData call clears and may refill.
     */
    public ArrayList<Neighbor> getNeighbors() {
        return mNeighbors;
    }

    /**
     * Handles four keys. The two compatibility keys only reload their mode, while the two SIM keys
     * release the listener, look up the subscription again, rebuild tmq and register the listener
     * once more.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(key.equals("CompatibilityMethod")) {
            mCompatibilityMode = mSettings.getCompatibilityMethod();
        }
        if(key.equals("DsCompatibilityMethod")) {
            mDsCompatibilityMode = mSettings.getDsCompatibilityMethod();
        }
        if(key.equals("GoogleDualSimSupport")) {
            // Unlike the constructor, mActiveSubscription is looked up here even when dual-SIM
            // support has just been turned off.
            isGoogleDualSim = mSettings.isGoogleDualSim();

            mActiveSim = mSettings.getActiveSim();

            releaseSignalListener();

            mActiveSubscription = CellTools.getSubId(mAppContext, mActiveSim);

            if (App.isAndroidQ) {
                if (mActiveSubscription >= 0) {
                    tmq = tm.createForSubscriptionId(mActiveSubscription);
                } else {
                    tmq = null;
                }
            }
            setSignalListener();
        }
        if(key.equals("ActiveSim")) {
            mActiveSim = mSettings.getActiveSim();

            // The old registration is released before the new subscription id replaces the fields,
            // and setSignalListener then registers for the new id.
            releaseSignalListener();

            mActiveSubscription = CellTools.getSubId(mAppContext, mActiveSim);
            if (App.isAndroidQ) {
                if (mActiveSubscription >= 0) {
                    tmq = tm.createForSubscriptionId(mActiveSubscription);
                } else {
                    tmq = null;
                }
            }

            setSignalListener();
        }
    }

    /**
     * Registers this object on the default shared preferences and reloads both compatibility
     * methods, so a change saved earlier is picked up.
     */
    public void setPreferencesListener() {
        PreferenceManager.getDefaultSharedPreferences(mAppContext).registerOnSharedPreferenceChangeListener(this);
        mCompatibilityMode = mSettings.getCompatibilityMethod();
        mDsCompatibilityMode = mSettings.getDsCompatibilityMethod();
    }

    /**
     * Unregisters from the default shared preferences; the signal and location registrations are
     * released separately.
     */
    public void releasePreferencesListener() {
        PreferenceManager.getDefaultSharedPreferences(mAppContext).unregisterOnSharedPreferenceChangeListener(this);
    }
}
