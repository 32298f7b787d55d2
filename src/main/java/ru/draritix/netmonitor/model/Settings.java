/*
 * Keeps the app's preferences in memory as one process-wide instance backed by the default
 * SharedPreferences. getInstance builds that instance on the first call, and the constructor reads
 * each key once through loadSettings, falling back to the matching *_DEF_VALUE constant when a key
 * is absent. After that, getters return only the cached fields. Each setter updates its field and
 * at once commits the single matching key, so memory and storage stay in step for writes made
 * through this class. Values written to the same keys by other code are not picked up, because
 * nothing reloads the cache after construction.
 */
package ru.draritix.netmonitor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

public class Settings {

    private static final String TAG = "Settings";

    /**
     * The one shared instance. It is null until the first getInstance call and is never replaced
     * or cleared afterwards, so it lives as long as the process.
     */
    private static Settings mSettings;

    private static final String PREFERENCES = "MainPreferences";

    /**
     * Preference keys. These strings are what is persisted, so changing any value, including
     * WCDMA_HIGH's "WcdmaSettingsHigh", strands the value already saved under the old string. The
     * next load then returns the default instead.
     */
    public static final String GSM_LOW = "GsmSignalLow";
    public static final String GSM_HIGH = "GsmSignalHigh";
    public static final String WCDMA_LOW = "WcdmaSignalLow";
    public static final String WCDMA_HIGH = "WcdmaSettingsHigh";
    public static final String LTE_LOW = "LteSignalLow";
    public static final String LTE_HIGH = "LteSignalHigh";
    public static final String APP_VERSION_CODE = "AppVersionCode";
    public static final String COMPATIBILITY_METHOD = "CompatibilityMethod";
    public static final String DS_COMPATIBILITY_METHOD = "DsCompatibilityMethod";
    public static final String OLD_API = "OldApi";
    public static final String GOOGLE_DUALSIM = "GoogleDualSimSupport";
    public static final String MTK_DUALSIM = "MtkDualSimSupport";
    public static final String SIGNAL_STRENTH = "SignalStrengthAsDefault";
    public static final String SIGNAL_AVERAGE = "SignalAverageAsDefault";
    public static final String AUTOSAVE = "AutosaveSession";
    public static final String AUTOSTART = "AutoStartSession";
    public static final String FORCE_ENGLISH = "ForceEnglishInterface";
    public static final String DIMMED_SCREEN = "DimmedScreen";
    public static final String PAGE_SIZE = "PageSize";
    public static final String SAMPLING_INTERVAL = "SamplingInterval";
    public static final String WIDGET_TRANSPARENCY = "WidgetTransparency";
    public static final String HIGH_CONTRAST = "HighContrast";
    public static final String DATA_RECORDING_RUNNING = "DataServiceRunning";
    public static final String MAP_STYLE = "MapStyle";
    public static final String MAP_AUTOUPDATE = "MapAutoUpdate";
    public static final String ACTIVE_SIM = "ActiveSim";
    public static final String PCS1900 = "PCS1900";
    public static final String BAND_3GPP = "Band3GPP";
    public static final String NETWORK_LOSS_NOTIFICATION = "NetworkLossNotification";
    public static final String LOSS_NOTIFICATION_SOUND = "LossNotificationSound";
    public static final String LOSS_NOTIFICATION_VIBRO = "LossNotificationVibro";
    public static final String NOTIFICATION = "SignalStrengthNotification";
    public static final String GREETING = "Greeting";
    public static final String LOCATION = "Location";

    /**
     * Default signal thresholds. Each low/high pair sits 20 apart with low below high, for example
     * GSM -90 and -70, or LTE -105 and -85. The setters do not enforce that order, so a caller can
     * store a low value above its high value.
     */
    public static final int GSM_LOW_DEF_VALUE = -90;
    public static final int GSM_HIGH_DEF_VALUE = -70;
    public static final int WCDMA_LOW_DEF_VALUE = -95;
    public static final int WCDMA_HIGH_DEF_VALUE = -75;
    public static final int LTE_LOW_DEF_VALUE = -105;
    public static final int LTE_HIGH_DEF_VALUE = -85;
    public static final int APP_VERSION_CODE_DEF_VALUE = 1;
    public static final boolean OLD_API_DEF_VALUE = false;
    public static final boolean GOOGLE_DUALSIM_DEF_VALUE = false;
    public static final boolean MTK_DUALSIM_DEF_VALUE = false;
    public static final boolean SIGN_STRENGTH_DEF_VALUE = true;
    public static final boolean SIGN_AVERAGE_DEF_VALUE = false;
    public static final boolean AUTOSAVE_DEF_VALUE = true;
    public static final boolean AUTOSTART_DEF_VALUE = false;
    public static final boolean FORCE_ENGLISH_DEF_VALUE = false;
    public static final boolean DIMMED_DEF_VALUE = false;
    public static final int PAGESIZE_DEF_VALUE = 121;
    public static final int SAMPLING_INTERVAL_DEF_VALUE = 1;
    public static final int WIDGET_TRANSPARENCY_DEF_VALUE = 179;
    public static final boolean HIGH_CONTRAST_DEF_VALUE = false;
    public static final boolean DATA_RECORDING_RUNNING_DEF_VALUE = false;
    public static final int MAP_STYLE_DEF_VALUE = 0;
    public static final boolean MAP_AUTOUPDATE_DEF_VALUE = false;
    public static final int ACTIVE_SIM_DEF_VALUE = 0;
    public static final boolean PCS1900_DEF_VALUE = false;
    public static final boolean BAND_3GPP_DEF_VALUE = false;
    public static final boolean NETWORK_LOSS_NOTIFICATION_DEF_VALUE = false;
    /**
     * Computed once when the class is initialised, by asking RingtoneManager for the system
     * default notification sound URI and converting it to a string. Loading this class therefore
     * needs the Android framework to be available.
     */
    public static final String LOSS_NOTIFICATION_SOUND_DEF_VALUE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    public static final boolean LOSS_NOTIFICATION_VIBRO_DEF_VALUE = false;
    public static final boolean NOTIFICATION_DEF_VALUE = false;
    public static final boolean GREETING_DEF_VALUE = true;
    public static final boolean LOCATION_DEF_VALUE = true;

    /**
     * Allowed compatibility-method codes, 1 to 4. loadSettings only ever picks a code itself
     * during migration, when it picks OLD_V1. setCompatibilityMethod stores any int without
     * checking it against this range.
     */
    public static final int COMPATIBILITY_METHOD_MODERN = 1;
    public static final int COMPATIBILITY_METHOD_COMBINED = 2;
    public static final int COMPATIBILITY_METHOD_OLD_V1 = 3;
    public static final int COMPATIBILITY_METHOD_OLD_V2 = 4;
    public static final int COMPATIBILITY_METHOD_DEF_VALUE = COMPATIBILITY_METHOD_MODERN;
    /**
     * Dual-SIM method codes 1 and 2. When nothing is saved, loadSettings falls back to the modern
     * method, 1.
     */
    public static final int DS_COMPATIBILITY_METHOD_MODERN = 1;
    public static final int DS_COMPATIBILITY_METHOD_OLD = 2;
    public static final int DS_COMPATIBILITY_METHOD_DEF_VALUE = DS_COMPATIBILITY_METHOD_MODERN;
    /**
     * Map style codes 0 to 3 for setMapStyle. Style 0, the standard style, is also
     * MAP_STYLE_DEF_VALUE.
     */
    public static final int MAP_STYLE_STANDARD = 0;
    public static final int MAP_STYLE_RETRO = 1;
    public static final int MAP_STYLE_NIGHT = 2;
    public static final int MAP_STYLE_MAPBOX = 3;
    /**
     * SIM slot indexes. Slot 0 is the default when no ActiveSim value is saved.
     */
    public static final int ACTIVE_SIM0 = 0;
    public static final int ACTIVE_SIM1 = 1;

    /**
     * Context used for every preference read and write. The constructor assigns it before
     * loadSettings runs, which is required because loadSettings reads through it and, in the
     * migration branch, calls setters that write through it.
     */
    private Context mAppContext;
    /**
     * Every field initialiser from here on is overwritten by loadSettings before the constructor
     * returns, so these starting values never reach a getter. The defaults that actually take
     * effect are the *_DEF_VALUE arguments passed in loadSettings.
     */
    private int gsmLow = GSM_LOW_DEF_VALUE;
    private int gsmHigh = GSM_HIGH_DEF_VALUE;
    private int wcdmaLow = WCDMA_LOW_DEF_VALUE;
    private int wcdmaHigh = WCDMA_HIGH_DEF_VALUE;
    private int lteLow = LTE_LOW_DEF_VALUE;
    private int lteHigh = LTE_HIGH_DEF_VALUE;
    private int apVersionCode = APP_VERSION_CODE_DEF_VALUE;
    /**
     * COMBINED here is always replaced. loadSettings assigns either OLD_V1 in the migration branch
     * or the saved value with MODERN as the fallback.
     */
    private int compatibilityMethod = COMPATIBILITY_METHOD_COMBINED;
    private int dsCompatibilityMethod = DS_COMPATIBILITY_METHOD_DEF_VALUE;
    private int mapStyle = MAP_STYLE_DEF_VALUE;
    private int activeSim = ACTIVE_SIM_DEF_VALUE;
    private boolean isOldApi = OLD_API_DEF_VALUE;
    private boolean isMtkDualSim = MTK_DUALSIM_DEF_VALUE;
    private boolean isGoogleDualSim = GOOGLE_DUALSIM_DEF_VALUE;
    private boolean isMapSignalStrength = SIGN_STRENGTH_DEF_VALUE;
    private boolean isAverage = SIGN_AVERAGE_DEF_VALUE;
    private boolean isAutoSave = AUTOSAVE_DEF_VALUE;
    private boolean isAutoStart = AUTOSTART_DEF_VALUE;
    private boolean isMapAutoUpdate = MAP_AUTOUPDATE_DEF_VALUE;
    private boolean isForceEnglish = FORCE_ENGLISH_DEF_VALUE;
    private boolean isDimmed = DIMMED_DEF_VALUE;
    /**
     * The 120 is never observed. A missing PageSize key loads as PAGESIZE_DEF_VALUE, which is 121.
     */
    private int pageSize = 120;
    private int samplingInterval = SAMPLING_INTERVAL_DEF_VALUE;
    private int widgetTransparency = WIDGET_TRANSPARENCY_DEF_VALUE;
    private boolean isHighContrast = HIGH_CONTRAST_DEF_VALUE;
    private boolean isDataRecordingRunning = DATA_RECORDING_RUNNING_DEF_VALUE;
    private boolean isNetworkLossNotification = NETWORK_LOSS_NOTIFICATION_DEF_VALUE;
    private boolean isPcs1900 = PCS1900_DEF_VALUE;
    private boolean isBand3Gpp = BAND_3GPP_DEF_VALUE;
    /**
     * Has no initialiser, but loadSettings always assigns it. When no sound is saved it holds the
     * default notification sound URI string.
     */
    private String stringLossSoundUri;
    private boolean isVibroLossNotification = LOSS_NOTIFICATION_VIBRO_DEF_VALUE;
    private boolean isNotification = NOTIFICATION_DEF_VALUE;
    private boolean isGreeting = GREETING_DEF_VALUE;
    private boolean isLocation = LOCATION_DEF_VALUE;

    /**
     * Private, so getInstance is the only way to obtain an instance. The context must be stored
     * before loadSettings runs, because the migration branch calls setOldApi and
     * setCompatibilityMethod, and both write through mAppContext.
     */
    private Settings(Context appContext) {
        mAppContext = appContext;
        loadSettings();
    }

    /**
     * Creates the instance lazily on the first call and returns the same object on every call
     * after that. The context passed on the first call is kept for the instance's lifetime; any
     * context passed later is ignored.
     */
    public static Settings getInstance(Context context) {
        if (mSettings == null) {
            mSettings = new Settings(context);
        }
        return mSettings;
    }

    /**
     * Fills every field from the default SharedPreferences, each with its *_DEF_VALUE as the
     * fallback, so a fresh install yields exactly the defaults. It is called only from the
     * constructor, so changes written to these keys after construction by anything other than this
     * class's setters are not reflected.
     */
    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        gsmLow = preferences.getInt(GSM_LOW, GSM_LOW_DEF_VALUE);
        gsmHigh = preferences.getInt(GSM_HIGH, GSM_HIGH_DEF_VALUE);
        wcdmaLow = preferences.getInt(WCDMA_LOW, WCDMA_LOW_DEF_VALUE);
        wcdmaHigh = preferences.getInt(WCDMA_HIGH, WCDMA_HIGH_DEF_VALUE);
        lteLow = preferences.getInt(LTE_LOW, LTE_LOW_DEF_VALUE);
        lteHigh = preferences.getInt(LTE_HIGH, LTE_HIGH_DEF_VALUE);
        apVersionCode = preferences.getInt(APP_VERSION_CODE, APP_VERSION_CODE_DEF_VALUE);
        isOldApi = preferences.getBoolean(OLD_API,OLD_API_DEF_VALUE);
        isMtkDualSim = preferences.getBoolean(MTK_DUALSIM,MTK_DUALSIM_DEF_VALUE);
        isGoogleDualSim = preferences.getBoolean(GOOGLE_DUALSIM,GOOGLE_DUALSIM_DEF_VALUE);
        // Depends on isOldApi having been loaded just above. Example: a saved OldApi of true gives
        // method 3 now, then OldApi is rewritten as false and CompatibilityMethod as 3. On the
        // next load the else branch runs and still reads 3. Without those two writes, the flag
        // would stay true, and every start would force method 3 over any method chosen later.
        if (isOldApi()) {
            // Если был включён старый API
            // в новых версиях выставляем метод на старый API1
            compatibilityMethod = COMPATIBILITY_METHOD_OLD_V1;
            // сбрасываем oldApi
            setOldApi(false);
            // устанавливаем новый метод, если будет перезагрузка
            setCompatibilityMethod(COMPATIBILITY_METHOD_OLD_V1);
        } else {
            // загружаем сохранённый метод
            compatibilityMethod = preferences.getInt(COMPATIBILITY_METHOD, COMPATIBILITY_METHOD_DEF_VALUE);
        }
        // The dual-SIM method is read independently of the migration above, so it keeps its saved
        // value even when the compatibility method is being migrated.
        dsCompatibilityMethod = preferences.getInt(DS_COMPATIBILITY_METHOD, DS_COMPATIBILITY_METHOD_DEF_VALUE);
        mapStyle = preferences.getInt(MAP_STYLE,MAP_STYLE_DEF_VALUE);
        activeSim = preferences.getInt(ACTIVE_SIM,ACTIVE_SIM_DEF_VALUE);
        isMapSignalStrength = preferences.getBoolean(SIGNAL_STRENTH, SIGN_STRENGTH_DEF_VALUE);
        isAverage = preferences.getBoolean(SIGNAL_AVERAGE, SIGN_AVERAGE_DEF_VALUE);
        isAutoSave = preferences.getBoolean(AUTOSAVE,AUTOSAVE_DEF_VALUE);
        isAutoStart = preferences.getBoolean(AUTOSTART,AUTOSTART_DEF_VALUE);
        isMapAutoUpdate = preferences.getBoolean(MAP_AUTOUPDATE,MAP_AUTOUPDATE_DEF_VALUE);
        isForceEnglish = preferences.getBoolean(FORCE_ENGLISH, FORCE_ENGLISH_DEF_VALUE);
        isDimmed = preferences.getBoolean(DIMMED_SCREEN,DIMMED_DEF_VALUE);
        // A missing PageSize key gives 121 here, not the 120 the field was declared with.
        pageSize = preferences.getInt(PAGE_SIZE,PAGESIZE_DEF_VALUE);
        samplingInterval = preferences.getInt(SAMPLING_INTERVAL,SAMPLING_INTERVAL_DEF_VALUE);
        widgetTransparency = preferences.getInt(WIDGET_TRANSPARENCY,WIDGET_TRANSPARENCY_DEF_VALUE);
        isHighContrast = preferences.getBoolean(HIGH_CONTRAST,HIGH_CONTRAST_DEF_VALUE);
        isDataRecordingRunning = preferences.getBoolean(DATA_RECORDING_RUNNING,DATA_RECORDING_RUNNING_DEF_VALUE);
        isNetworkLossNotification = preferences.getBoolean(
                NETWORK_LOSS_NOTIFICATION, NETWORK_LOSS_NOTIFICATION_DEF_VALUE);
        isPcs1900 = preferences.getBoolean(PCS1900, PCS1900_DEF_VALUE);
        isBand3Gpp = preferences.getBoolean(BAND_3GPP, BAND_3GPP_DEF_VALUE);
        // A stored sound string wins over the default. The fallback applies only when the key is
        // absent.
        stringLossSoundUri = preferences.getString(LOSS_NOTIFICATION_SOUND, LOSS_NOTIFICATION_SOUND_DEF_VALUE);
        isVibroLossNotification = preferences.getBoolean(LOSS_NOTIFICATION_VIBRO, LOSS_NOTIFICATION_VIBRO_DEF_VALUE);
        isNotification = preferences.getBoolean(NOTIFICATION, NOTIFICATION_DEF_VALUE);
        isGreeting = preferences.getBoolean(GREETING, GREETING_DEF_VALUE);
        isLocation = preferences.getBoolean(LOCATION, LOCATION_DEF_VALUE);
    }

    public int getGsmLow() {
        return gsmLow;
    }

    /**
     * This pattern is shared by every setter. The cached field is updated first, then only this
     * key is written and commit() is called, which writes to disk synchronously on the calling
     * thread. commit's boolean result is not checked, so if the write fails the cache shows the
     * new value while storage keeps the old one, and the next process start loads the old one.
     */
    public void setGsmLow(int gsmLow) {
        this.gsmLow = gsmLow;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(GSM_LOW,gsmLow);
        editor.commit();
    }

    public int getGsmHigh() {
        return gsmHigh;
    }

    /**
     * Accepts any int; the value is not compared with gsmLow.
     */
    public void setGsmHigh(int gsmHigh) {
        this.gsmHigh = gsmHigh;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(GSM_HIGH,gsmHigh);
        editor.commit();
    }

    public int getWcdmaLow() {
        return wcdmaLow;
    }

    /**
     * Stored as given, with no range check and no comparison against wcdmaHigh.
     */
    public void setWcdmaLow(int wcdmaLow) {
        this.wcdmaLow = wcdmaLow;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(WCDMA_LOW,wcdmaLow);
        editor.commit();
    }

    public int getWcdmaHigh() {
        return wcdmaHigh;
    }

    public void setWcdmaHigh(int wcdmaHigh) {
        this.wcdmaHigh = wcdmaHigh;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(WCDMA_HIGH,wcdmaHigh);
        editor.commit();
    }

    public int getLteLow() {
        return lteLow;
    }

    /**
     * Stored as given; nothing here keeps lteLow below lteHigh.
     */
    public void setLteLow(int lteLow) {
        this.lteLow = lteLow;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LTE_LOW,lteLow);
        editor.commit();
    }

    public int getLteHigh() {
        return lteHigh;
    }

    public void setLteHigh(int lteHigh) {
        this.lteHigh = lteHigh;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LTE_HIGH,lteHigh);
        editor.commit();
    }

    public boolean isOldApi() {
        return isOldApi;
    }

    /**
     * loadSettings also calls this during migration to clear the flag. Setting it true only takes
     * effect the next time loadSettings runs, at the next process start, where it forces
     * compatibility method 3 and is then reset to false.
     */
    public void setOldApi(boolean oldApi) {
        isOldApi = oldApi;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(OLD_API, oldApi);
        editor.commit();
    }

    public boolean isMapSignalStrength() {
        return isMapSignalStrength;
    }

    public void setMapSignalStrength(boolean mapSignalStrength) {
        isMapSignalStrength = mapSignalStrength;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SIGNAL_STRENTH, mapSignalStrength);
        editor.commit();
    }

    public boolean isAverage() {
        return isAverage;
    }

    public void setAverage(boolean average) {
        isAverage = average;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SIGNAL_AVERAGE, average);
        editor.commit();
    }

    public boolean isAutoSave() {
        return isAutoSave;
    }

    public void setAutoSave(boolean autoSave) {
        isAutoSave = autoSave;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AUTOSAVE, autoSave);
        editor.commit();
    }

    public boolean isForceEnglish() { return isForceEnglish; }

    public void setForceEnglish(boolean forceEnglish) {
        isForceEnglish = forceEnglish;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FORCE_ENGLISH, forceEnglish);
        editor.commit();
    }

    public boolean isDimmed() { return isDimmed; }

    public void setDimmed(boolean dimmed) {
        isDimmed = dimmed;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DIMMED_SCREEN, dimmed);
        editor.commit();
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Zero or negative page sizes are stored unchanged, because no range check is made.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PAGE_SIZE,pageSize);
        editor.commit();
    }

    public int getApVersionCode() {
        return apVersionCode;
    }

    /**
     * This class only stores and returns the number. It is never compared here, and a missing key
     * reads as 1.
     */
    public void setApVersionCode(int apVersionCode) {
        this.apVersionCode = apVersionCode;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(APP_VERSION_CODE, apVersionCode);
        editor.commit();
    }

    public int getCompatibilityMethod() {
        return compatibilityMethod;
    }

    /**
     * Also called by loadSettings during migration. The key is written from the field after the
     * field is assigned, so the stored and cached values always match after a successful commit.
     */
    public void setCompatibilityMethod(int method) {
        this.compatibilityMethod = method;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(COMPATIBILITY_METHOD,compatibilityMethod);
        editor.commit();
    }

    public boolean isMtkDualSim() {
        return isMtkDualSim;
    }

    public void setMtkDualSim(boolean mtkDualSim) {
        isMtkDualSim = mtkDualSim;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MTK_DUALSIM, mtkDualSim);
        editor.commit();
    }

    public boolean isHighContrast() {
        return isHighContrast;
    }

    public void setHighContrast(boolean highContrast) {
        isHighContrast = highContrast;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HIGH_CONTRAST, highContrast);
        editor.commit();
    }

    public boolean isDataRecordingRunning() {
        return isDataRecordingRunning;
    }

    /**
     * The flag is committed, so it survives a process restart, and loadSettings restores the last
     * value written. This class only keeps the flag and does not check it against anything
     * actually running.
     */
    public void setDataRecordingRunning(boolean dataRecordingStarted) {
        isDataRecordingRunning = dataRecordingStarted;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DATA_RECORDING_RUNNING, dataRecordingStarted);
        editor.commit();
    }

    public boolean isAutoStart() {
        return isAutoStart;
    }

    public void setAutoStart(boolean autoStart) {
        isAutoStart = autoStart;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AUTOSTART, autoStart);
        editor.commit();
    }

    public int getWidgetTransparency() {
        return widgetTransparency;
    }

    /**
     * Any int is stored; no bounds are applied to the transparency value.
     */
    public void setWidgetTransparency(int widgetTransparency) {
        this.widgetTransparency = widgetTransparency;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(WIDGET_TRANSPARENCY,widgetTransparency);
        editor.commit();
    }

    public boolean isGoogleDualSim() {
        return isGoogleDualSim;
    }

    public void setGoogleDualSim(boolean googleDualSim) {
        this.isGoogleDualSim = googleDualSim;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GOOGLE_DUALSIM, googleDualSim);
        editor.commit();
    }

    public int getActiveSim() {
        return activeSim;
    }

    /**
     * Not checked against ACTIVE_SIM0 or ACTIVE_SIM1, so any other index is stored as well.
     */
    public void setActiveSim(int activeSim) {
        this.activeSim = activeSim;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(ACTIVE_SIM, activeSim);
        editor.commit();
    }

    public boolean isPcs1900() { return isPcs1900; }

    public void setPcs1900(boolean isPcs1900) {
        this.isPcs1900 = isPcs1900;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PCS1900, isPcs1900);
        editor.commit();
    }

    public boolean isBand3Gpp() { return isBand3Gpp; }

    public void setBand3Gpp(boolean isBand3Gpp) {
        this.isBand3Gpp = isBand3Gpp;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(BAND_3GPP, isBand3Gpp);
        editor.commit();
    }

    public int getMapStyle() {
        return mapStyle;
    }

    /**
     * Expects one of the MAP_STYLE_* codes, 0 to 3, but stores any int unchanged.
     */
    public void setMapStyle(int mapStyle) {
        this.mapStyle = mapStyle;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MAP_STYLE, mapStyle);
        editor.commit();
    }

    public int getSamplingInterval() {
        return samplingInterval;
    }

    /**
     * Stored unchanged. Zero or negative intervals are not rejected here.
     */
    public void setSamplingInterval(int samplingInterval) {
        this.samplingInterval = samplingInterval;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SAMPLING_INTERVAL, samplingInterval);
        editor.commit();
    }

    public boolean isMapAutoUpdate() {
        return isMapAutoUpdate;
    }

    public void setMapAutoUpdate(boolean mapAutoUpdate) {
        isMapAutoUpdate = mapAutoUpdate;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MAP_AUTOUPDATE, mapAutoUpdate);
        editor.commit();
    }

    public int getDsCompatibilityMethod() {
        return dsCompatibilityMethod;
    }

    /**
     * Expects a DS_COMPATIBILITY_METHOD_* code, but the value is not checked before it is saved.
     */
    public void setDsCompatibilityMethod(int dsCompatibilityMethod) {
        this.dsCompatibilityMethod = dsCompatibilityMethod;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(DS_COMPATIBILITY_METHOD, dsCompatibilityMethod);
        editor.commit();
    }

    public boolean isNetworkLossNotification() {
        return isNetworkLossNotification;
    }

    public void setNetworkLossNotification(boolean isNetworkLossNotification) {
        this.isNetworkLossNotification = isNetworkLossNotification;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NETWORK_LOSS_NOTIFICATION, isNetworkLossNotification);
        editor.commit();
    }

    /**
     * Returns the URI as text rather than as a parsed URI object.
     */
    public String getStringLossSoundUri() { return stringLossSoundUri; }

    /**
     * Passing null makes putString remove the key, while the cache holds null.
     * getStringLossSoundUri then returns null until the next load, which falls back to the default
     * notification sound URI.
     */
    public void setStringLossSoundUri(String stringLossSoundUri) {
        this.stringLossSoundUri = stringLossSoundUri ;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOSS_NOTIFICATION_SOUND, stringLossSoundUri);
        editor.commit();
    }

    public boolean isNotification() {
        return isNotification;
    }

    public void setNotification(boolean isNotification) {
        this.isNotification = isNotification;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATION, isNotification);
        editor.commit();
    }

    public boolean isVibroLossNotification() {
        return isVibroLossNotification;
    }

    /**
     * Only the flag is persisted here. Whether a vibration actually happens depends on code that
     * reads isVibroLossNotification.
     */
    public void setVibroLossNotification(boolean isVibroLossNotification) {
        this.isVibroLossNotification = isVibroLossNotification;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LOSS_NOTIFICATION_VIBRO, isVibroLossNotification);
        editor.commit();
    }

    public boolean isGreeting() {
        return isGreeting;
    }

    public void setGreeting(boolean greeting) {
        isGreeting = greeting;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GREETING, greeting);
        editor.commit();
    }

    public boolean isLocation() {
        return isLocation;
    }

    /**
     * Persists the flag only. This class neither requests nor uses location itself.
     */
    public void setLocation(boolean location) {
        isLocation = location;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LOCATION, location);
        editor.commit();
    }

}
