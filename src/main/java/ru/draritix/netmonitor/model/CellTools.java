/*
 * Static helpers for reading telephony details: the SIM slot count, subscription IDs for a slot
 * and for mobile data, reflective calls to TelephonyManager and SubscriptionManager methods that
 * may not be public, text labels for Android telephony codes, and a color for a signal reading.
 * Every method is static synchronized, so concurrent calls from any thread are serialized on the
 * one class lock. The ID lookups first check READ_PHONE_STATE and fall back to 1 or -1 when it is
 * denied or the API level is too low. The reflection helpers return null when the method is
 * missing or its invocation fails, and the callers in this class test for null before unboxing.
 * getNetworkClass yields the CellDataProcessor technology codes that getTech and getRssiColor take
 * as input.
 */
package ru.draritix.netmonitor.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.draritix.netmonitor.R;

public class CellTools {

    private static final String TAG = CellTools.class.getSimpleName();

    /**
     * Returns how many SIM slots the device reports, via a reflective getPhoneCount call on API 22
     * and later; in every other case, including a denied READ_PHONE_STATE permission or a failed
     * reflective call, the count stays at 1, so callers can always loop over at least one slot.
     */
    public static synchronized int getSimNumber(Context context) {
        int simCount;
        int permission = ActivityCompat
                .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                simCount = 1;
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // The result is a boxed Integer when the call succeeds; a null result leaves the
                // default of 1 in place instead of being unboxed.
                Object o = executeTmMethod(tm, "getPhoneCount");
                if (o != null) {
                    simCount = (int) o;
                }
            } else {
                simCount = 1;
            }
        }
        else {
            simCount = 1;
        }
        return simCount;
    }

    /**
     * Maps a SIM slot index to its active subscription ID, or -1 when permission is denied, the
     * API level is below 22, the subscription service cannot be obtained, or the slot has no
     * active subscription (for example an empty second slot).
     */
    public static synchronized int getSubId(Context context, int slotId) {
        int subId = -1;
        int permission = ActivityCompat
                .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager sm = null;
                // Any exception from getSystemService is printed and swallowed, leaving sm null so
                // the method falls through to -1.
                try {
                    sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sm != null) {
                    SubscriptionInfo si = sm.getActiveSubscriptionInfoForSimSlotIndex(slotId);
                    if (si != null) {
                        subId = si.getSubscriptionId();
                    }
                }
            }
        }
        return subId;
    }

    /**
     * Returns the subscription ID used for mobile data, or -1 when permission is denied, the API
     * level is below 22, or the hidden lookup fails.
     */
    public static synchronized int getDataSubId(Context context) {
        int subId = -1;
        int permission = ActivityCompat
                .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Before API 24 the default data subscription is only reachable via a hidden method
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Object obj = executeStaticSubsMethod("getDefaultDataSubId");
                if (obj != null) {
                    subId = (int)obj;
                }
            }
            // The two version ranges do not overlap, so at most one of the two branches assigns
            // subId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subId = SubscriptionManager.getDefaultDataSubscriptionId();
            }
        }
        return subId;
    }

    /**
     * Calls a no-argument method on the given TelephonyManager by name and returns its boxed
     * result. getDeclaredMethod searches only the runtime class of tm itself, so a method declared
     * in a superclass is not found and null is returned. A missing method, an access failure, or
     * an exception thrown inside the method all give null after the stack trace is printed.
     */
    public static synchronized Object executeTmMethod(TelephonyManager tm, String methodName) {
        Object result = null;
        Method method = null;
        try {
            method = tm.getClass().getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method != null) {
            try {
                // setAccessible(true) lets the call reach a method that is not public; without it,
                // invoke would throw IllegalAccessException and the result would be null.
                method.setAccessible(true);
                result = method.invoke(tm);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same as executeTmMethod, but looks up an overload taking one int and passes the slot index
     * to it, autoboxed for invoke. The lookup matches the primitive int parameter type only, so a
     * method declared with an Integer parameter is not found.
     */
    public static synchronized Object executeTmDualSimMethod(TelephonyManager tm, String methodName, int slotID) {
        Object result = null;
        Method method = null;
        try {
            method = tm.getClass().getDeclaredMethod(methodName, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method != null) {
            try {
                method.setAccessible(true);
                result = method.invoke(tm, slotID);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Calls a static SubscriptionManager method that takes one int, passing null as the receiver
     * because a static method needs no instance; the boxed result, or null on a missing method or
     * failed call, is returned.
     */
    public static synchronized Object executeStaticSubsMethod(String methodName, int slotID) {
        Object result = null;
        Class sub = SubscriptionManager.class;
        Method method = null;
        try {
            method = sub.getDeclaredMethod(methodName, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method != null) {
            try {
                method.setAccessible(true);
                result = method.invoke(null, slotID);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * No-argument form of executeStaticSubsMethod; getDataSubId uses it to read the default data
     * subscription on API 22 and 23.
     */
    public static synchronized Object executeStaticSubsMethod(String methodName) {
        Object result = null;
        Class sub = SubscriptionManager.class;
        Method method = null;
        try {
            method = sub.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method != null) {
            try {
                method.setAccessible(true);
                result = method.invoke(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reflectively calls SubscriptionManager.getSubId(int) for a slot and returns its result as an
     * int array. When the lookup or call fails, the result stays null and the cast passes null
     * through, so callers must check for null before indexing.
     */
    public static synchronized int[] executeStaticGetSubId(int slotID) {
        Object result = null;
        Class sub = SubscriptionManager.class;
        Method method = null;
        try {
            method = sub.getDeclaredMethod("getSubId", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method != null) {
            try {
                method.setAccessible(true);
                result = method.invoke(null, slotID);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return (int[])result;
    }

    /**
     * Collapses an Android network type into one of the CellDataProcessor technology classes used
     * for labels and colors. eHRPD is grouped with the WCDMA family here, while every other type,
     * such as EVDO_A, 1xRTT, CDMA, iDEN or NETWORK_TYPE_UNKNOWN, yields UNKNOWN.
     */
    public static synchronized int getNetworkClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return CellDataProcessor.GSM;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return CellDataProcessor.WCDMA;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return CellDataProcessor.LTE;

            default:
                return CellDataProcessor.UNKNOWN;
        }
    }

    /**
     * Gives a display name for an Android network type; any code not listed, such as a type added
     * in a later API level, keeps the initial "UNKNOWN".
     */
    public static synchronized String getNetworkTypeName(int netType) {
        String ntName = "UNKNOWN";

        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                ntName = "UNKNOWN";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                ntName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                ntName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                ntName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                ntName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                ntName = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                ntName = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                ntName = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                ntName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                ntName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                ntName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                ntName = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                ntName = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                ntName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                ntName = "CDMA - eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                ntName = "HSPA+";
                break;
        }

        return ntName;
    }

    /**
     * Turns a technology class from getNetworkClass into its label; UNKNOWN and any other value
     * give "UNKNOWN".
     */
    public static synchronized String getTech(int techInt) {
        String tech = "UNKNOWN";
        switch (techInt) {
            case CellDataProcessor.GSM:
                tech = "GSM";
                break;
            case CellDataProcessor.WCDMA:
                tech = "WCDMA";
                break;
            case CellDataProcessor.LTE:
                tech = "LTE";
                break;
        }
        return tech;
    }

    /**
     * Only SIM_STATE_READY is reported as READY; every other state, including an absent or locked
     * SIM, shows as NOT_READY.
     */
    public static synchronized String getSimState(int simStateInt) {
        String simState = "NOT_READY";
        switch (simStateInt) {
            case TelephonyManager.SIM_STATE_READY:
                simState = "READY";
                break;
        }
        return simState;
    }

    /**
     * Call state label; values other than idle, ringing and off-hook give "UNKNOWN".
     */
    public static synchronized String getCallState(int callState) {
        String callStateName = "UNKNOWN";
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                callStateName = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                callStateName = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callStateName = "OFFHOOK";
                break;
        }
        return callStateName;
    }

    /**
     * Data connection state label, with "UNKNOWN" for any unlisted code.
     */
    public static synchronized String getDataState(int dataState) {
        String dataStateName = "UNKNOWN";
        switch (dataState) {
            case TelephonyManager.DATA_DISCONNECTED:
                dataStateName = "DISCONNECTED";
                break;
            case TelephonyManager.DATA_CONNECTING:
                dataStateName = "CONNECTING";
                break;
            case TelephonyManager.DATA_CONNECTED:
                dataStateName = "CONNECTED";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                dataStateName = "SUSPENDED";
                break;
        }
        return dataStateName;
    }

    /**
     * Data activity direction label, with "UNKNOWN" for any unlisted code.
     */
    public static synchronized String getDataActivity(int dataActivityState) {
        String dataActivityName = "UNKNOWN";
        switch (dataActivityState) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                dataActivityName = "NONE";
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dataActivityName = "IN";
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dataActivityName = "OUT";
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dataActivityName = "INOUT";
                break;
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                dataActivityName = "DORMANT";
                break;
        }
        return dataActivityName;
    }

    /**
     * Picks the color for a signal reading: type selects the dimmed, soft or bright palette, and
     * tech selects which pair of user thresholds from Settings applies. A value at or below the
     * low threshold is bad, above low and up to high is so-so, a remaining non-negative value is
     * transparent, and anything else is good. With thresholds of -100 and -90, a reading of -105
     * is bad, -95 so-so, -80 good and 0 transparent.
     */
    public static synchronized int getRssiColor(Context context, int tech, int value, int type) {
        int badColor;
        int sosoColor;
        int goodColor;

        // Thresholds are read from Settings on each call, so changes made there take effect on the
        // next coloring.
        Settings settings = Settings.getInstance(context);

        switch (type) {
            case CellDataProcessor.DIMMED_COLOR:
                badColor = ContextCompat.getColor(context, R.color.colorBadDimmed);
                sosoColor = ContextCompat.getColor(context, R.color.colorSosoDimmed);
                goodColor = ContextCompat.getColor(context, R.color.colorGoodDimmed);
                break;
            case CellDataProcessor.SOFT_COLOR:
                badColor = ContextCompat.getColor(context, R.color.colorBadSofter);
                sosoColor = ContextCompat.getColor(context, R.color.colorSosoSofter);
                goodColor = ContextCompat.getColor(context, R.color.colorGoodSofter);
                break;
            case CellDataProcessor.BRIGHT_COLOR:
                badColor = ContextCompat.getColor(context, R.color.colorBad);
                sosoColor = ContextCompat.getColor(context, R.color.colorSoso);
                goodColor = ContextCompat.getColor(context, R.color.colorGood);
                break;
            // An unrecognized palette type makes all three colors 0, which as an ARGB int is fully
            // transparent black.
            default:
                badColor = 0;
                sosoColor = 0;
                goodColor = 0;
                break;
        }

        switch (tech) {
            case CellDataProcessor.GSM:
                if (value <= settings.getGsmLow())
                    return badColor;
                if (value > settings.getGsmLow() && value <= settings.getGsmHigh())
                    return sosoColor;
                // This check runs only after both threshold checks have failed, so if the high
                // threshold were 0 or more, a value of 0 would already have returned the so-so
                // color.
                if (value >= 0)
                    return ContextCompat.getColor(context, android.R.color.transparent);
                // The break leaves the switch for the final return, so readings above the high
                // threshold that are negative get the good color.
                break;
            case CellDataProcessor.WCDMA:
                if (value <= settings.getWcdmaLow())
                    return badColor;
                if (value > settings.getWcdmaLow() && value <= settings.getWcdmaHigh())
                    return sosoColor;
                if (value >= 0)
                    return ContextCompat.getColor(context, android.R.color.transparent);
                break;
            case CellDataProcessor.LTE:
                if (value <= settings.getLteLow())
                    return badColor;
                if (value > settings.getLteLow() && value <= settings.getLteHigh())
                    return sosoColor;
                if (value >= 0)
                    return ContextCompat.getColor(context, android.R.color.transparent);
                break;
            default:
                // An unknown technology returns 0 at once, without applying any threshold.
                return 0;
        }

        return goodColor;
    }

}
