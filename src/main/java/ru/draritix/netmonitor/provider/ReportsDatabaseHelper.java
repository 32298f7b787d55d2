/*
 * Creates and versions the app's SQLite database file in the external files directory and hands
 * out one shared helper for it. getInstance resolves that directory, builds the helper once and
 * caches it in a static field. When it fails, it posts a toast to the main thread and returns
 * null. A new file runs onCreate, which builds the sessions, reports, neighbors and bts tables. A
 * file stored at version 1 runs onUpgrade, which adds the bts table and the band and arfcn
 * columns. The file name and table names are public constants, while every column name stays
 * private to this class.
 */
package ru.draritix.netmonitor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import ru.draritix.netmonitor.R;

public class ReportsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Appended to the external files directory path in getInstance to form the full database path.
     */
    public static final String DB_NAME = "measurements.sqlite";
    public static final String TABLE_SESSIONS = "sessions";
    public static final String TABLE_REPORTS = "reports";
    public static final String TABLE_NEIGHBORS = "neighbors";
    public static final String TABLE_BTS = "bts";

    /**
     * Cached shared instance, set only when construction succeeds; a failed getInstance leaves it
     * null, so the next call tries again.
     */
    private static ReportsDatabaseHelper mReportsDatabaseHelper;
    /**
     * Passed to SQLiteOpenHelper: a file stored with a lower version triggers onUpgrade when first
     * opened, and a file with no version triggers onCreate.
     */
    private static final int VERSION = 2;

    private static final String TAG = "ReportsDatabaseHelper";

    /**
     * Each table uses this as an AUTOINCREMENT primary key, so SQLite never hands out the id of a
     * deleted row again.
     */
    private static final String COLUMN_ID = "_id";
    /**
     * Shared by reports and neighbors; it is a plain INTEGER with no foreign-key constraint, so
     * matching it to a sessions _id is left to whoever inserts the rows.
     */
    private static final String COLUMN_SESSIONID = "sessionid";
    private static final String COLUMN_SESSIONNAME = "sessionname";
    private static final String COLUMN_STARTTIME = "starttime";
    private static final String COLUMN_STOPTIME = "stoptime";
    private static final String COLUMN_ACTIVE = "active";
    private static final String COLUMN_IMEI = "imei";
    private static final String COLUMN_DEVSW = "devsw";
    private static final String COLUMN_SIMOPNAME = "simopname";
    private static final String COLUMN_SIMOPCODE = "simopcode";
    private static final String COLUMN_SIMSERIAL = "simserial";
    private static final String COLUMN_IMSI = "imsi";
    private static final String COLUMN_ANDROIDVER = "androidver";
    private static final String COLUMN_DEVNAME = "devname";
    private static final String COLUMN_STARTREPID = "startrepid";
    private static final String COLUMN_STOPREPID = "stoprepid";
    private static final String COLUMN_LTEREPNUM = "lterepnum";
    private static final String COLUMN_UMTSREPNUM = "umtsrepnum";
    private static final String COLUMN_GSMREPNUM = "gsmrepnum";
    private static final String COLUMN_UNKNREPNUM = "unknrepnum";
    private static final String COLUMN_LATMIN = "latmin";
    private static final String COLUMN_LATMAX = "latmax";
    private static final String COLUMN_LONGMIN = "longmin";
    private static final String COLUMN_LONGMAX = "longmax";
    private static final String COLUMN_GSMRSSI110 = "gsmrssi110";
    private static final String COLUMN_GSMRSSI105 = "gsmrssi105";
    private static final String COLUMN_GSMRSSI100 = "gsmrssi100";
    private static final String COLUMN_GSMRSSI95 = "gsmrssi95";
    private static final String COLUMN_GSMRSSI90 = "gsmrssi90";
    private static final String COLUMN_GSMRSSI85 = "gsmrssi85";
    private static final String COLUMN_GSMRSSI80 = "gsmrssi80";
    private static final String COLUMN_GSMRSSI75 = "gsmrssi75";
    private static final String COLUMN_GSMRSSI70 = "gsmrssi70";
    private static final String COLUMN_GSMRSSI0 = "gsmrssi0";
    private static final String COLUMN_UMTSRSSI110 = "umtsrssi110";
    private static final String COLUMN_UMTSRSSI105 = "umtsrssi105";
    private static final String COLUMN_UMTSRSSI100 = "umtsrssi100";
    private static final String COLUMN_UMTSRSSI95 = "umtsrssi95";
    private static final String COLUMN_UMTSRSSI90 = "umtsrssi90";
    private static final String COLUMN_UMTSRSSI85 = "umtsrssi85";
    private static final String COLUMN_UMTSRSSI80 = "umtsrssi80";
    private static final String COLUMN_UMTSRSSI75 = "umtsrssi75";
    private static final String COLUMN_UMTSRSSI70 = "umtsrssi70";
    private static final String COLUMN_UMTSRSSI0 = "umtsrssi0";
    private static final String COLUMN_LTERSRP120 = "ltersrp120";
    private static final String COLUMN_LTERSRP115 = "ltersrp115";
    private static final String COLUMN_LTERSRP110 = "ltersrp110";
    private static final String COLUMN_LTERSRP105 = "ltersrp105";
    private static final String COLUMN_LTERSRP100 = "ltersrp100";
    private static final String COLUMN_LTERSRP95 = "ltersrp95";
    private static final String COLUMN_LTERSRP90 = "ltersrp90";
    private static final String COLUMN_LTERSRP85 = "ltersrp85";
    private static final String COLUMN_LTERSRP80 = "ltersrp80";
    private static final String COLUMN_LTERSRP0 = "ltersrp0";

    private static final String COLUMN_REPORT = "report";
    private static final String COLUMN_SYSTIME = "systime";
    private static final String COLUMN_SIMSTATE = "simstate";
    private static final String COLUMN_NETOPNAME = "netopname";
    private static final String COLUMN_NETOPCODE = "netopcode";
    private static final String COLUMN_ROAMING = "roaming";
    private static final String COLUMN_NETTYPE = "nettype";
    private static final String COLUMN_CALLSTATE = "callstate";
    private static final String COLUMN_DATASTATE = "datastate";
    private static final String COLUMN_DATAACT = "dataact";
    private static final String COLUMN_DATARX = "datarx";
    private static final String COLUMN_DATATX = "datatx";
    private static final String COLUMN_NSTARTID = "nstartid";
    private static final String COLUMN_NSTOPID = "nstopid";
    private static final String COLUMN_NGSM = "ngsm";
    private static final String COLUMN_NUMTS = "numts";
    private static final String COLUMN_NLTE = "nlte";
    private static final String COLUMN_NRSSI = "nrssi";
    private static final String COLUMN_NREGCELLS = "nregcells";
    private static final String COLUMN_TECH = "tech";
    private static final String COLUMN_MCC = "mcc";
    private static final String COLUMN_MNC = "mnc";
    private static final String COLUMN_LACTAC = "lactac";
    private static final String COLUMN_NODEID = "nodeid";
    private static final String COLUMN_CID = "cid";
    private static final String COLUMN_PSCPCI = "pscpci";
    private static final String COLUMN_RSSI = "rssi";
    private static final String COLUMN_RSRQ = "rsrq";
    private static final String COLUMN_RSSNR = "rssnr";
    private static final String COLUMN_SLEV = "slev";
    private static final String COLUMN_GPS = "gps";
    private static final String COLUMN_ACCUR = "accur";
    private static final String COLUMN_LAT = "lat";
    private static final String COLUMN_LONG = "long";
    private static final String COLUMN_CLAT = "clat";
    private static final String COLUMN_CLONG = "clong";

    /**
     * Used only by the neighbors table.
     */
    private static final String COLUMN_CIDPSCPCI = "cidpscpci";

    /**
     * Present in both reports and bts; on an upgraded file the reports copies come from ALTER
     * TABLE and carry default values.
     */
    private static final String COLUMN_BAND = "band";
    private static final String COLUMN_ARFCN = "arfcn";

    /**
     * The site and cell columns below exist only in the bts table.
     */
    private static final String COLUMN_SITE_NAME = "sitename";
    private static final String COLUMN_SITE_LAT = "sitelat";
    private static final String COLUMN_SITE_LONG = "sitelong";
    private static final String COLUMN_CELL_NAME = "cellname";
    private static final String COLUMN_AZIMUTH = "azimuth";
    private static final String COLUMN_HEIGHT = "height";
    private static final String COLUMN_TILT_M = "tiltmech";
    private static final String COLUMN_TILT_E = "tiltel";

    /**
     * Returns the shared helper, creating it on first use, or null when no path can be found or
     * construction throws. synchronized stops two threads from building two helpers at once.
     * Nothing is cached on failure, so callers must check for null, and a later call starts over.
     */
    public static synchronized ReportsDatabaseHelper getInstance(final Context context) {

        if (mReportsDatabaseHelper == null) {
            String path = null;
            if (isExternalStorageWritable()) {
                // getExternalFilesDir(null) gives the app's own root on external storage and can
                // return null when that storage is unavailable, even after the state check passed.
                File dfile = context.getExternalFilesDir(null);
                if (dfile != null) path = dfile.getPath();

            }
            if (path == null) {
                // A Toast needs a thread with a Looper, so posting to the main looper lets this
                // branch work when getInstance is called off the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.db_helper_can_not_read_sd, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            } else {
                // For example, a directory path ending in /files gives
                // .../files/measurements.sqlite; passing a full path as the name makes
                // SQLiteOpenHelper use that file rather than one in the default databases folder.
                String dbName = path + File.separator + DB_NAME;
                try {
                    // The constructor does not open the file; tables are created or upgraded on
                    // the first getReadableDatabase or getWritableDatabase call, so schema errors
                    // surface there and not in this try.
                    mReportsDatabaseHelper = new ReportsDatabaseHelper(context, dbName);
                } catch (Exception e) {
                    // On failure the field stays null, the same toast is posted, and the method
                    // falls through to return null.
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.db_helper_can_not_read_sd, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        // Reached with a cached instance, a newly built one, or null after a failed construction.
        return mReportsDatabaseHelper;
    }

    /**
     * Public, so a direct call yields a separate helper outside the cached instance; the null
     * factory makes SQLite use its default cursor factory.
     */
    public ReportsDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    /**
     * Runs when the file has no stored version and builds the full version 2 schema in one pass:
     * sessions, reports, neighbors, then bts. SQLiteOpenHelper wraps this call in a transaction,
     * so if any CREATE fails, no table remains. It then records VERSION, so onUpgrade never sees a
     * file made here until VERSION rises.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql = "CREATE TABLE " + TABLE_SESSIONS + " ( " +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SESSIONNAME + " INTEGER, " +
                COLUMN_STARTTIME + " INTEGER, " +
                COLUMN_STOPTIME + " INTEGER, " +
                COLUMN_ACTIVE + " INTEGER, " +
                COLUMN_IMEI + " TEXT, " +
                COLUMN_DEVSW + " TEXT, " +
                COLUMN_SIMOPNAME + " TEXT, " +
                COLUMN_SIMOPCODE + " TEXT, " +
                COLUMN_SIMSERIAL + " TEXT, " +
                COLUMN_IMSI + " TEXT, " +
                COLUMN_ANDROIDVER + " TEXT, " +
                COLUMN_DEVNAME + " TEXT, " +
                COLUMN_STARTREPID + " INTEGER, " +
                COLUMN_STOPREPID + " INTEGER, " +
                COLUMN_LTEREPNUM + " INTEGER, " +
                COLUMN_UMTSREPNUM + " INTEGER, " +
                COLUMN_GSMREPNUM + " INTEGER, " +
                COLUMN_UNKNREPNUM + " INTEGER, " +
                COLUMN_LATMIN + " REAL, " +
                COLUMN_LATMAX + " REAL, " +
                COLUMN_LONGMIN + " REAL, " +
                COLUMN_LONGMAX + " REAL, " +
                COLUMN_GSMRSSI110 + " INTEGER, " +
                COLUMN_GSMRSSI105 + " INTEGER, " +
                COLUMN_GSMRSSI100 + " INTEGER, " +
                COLUMN_GSMRSSI95 + " INTEGER, " +
                COLUMN_GSMRSSI90 + " INTEGER, " +
                COLUMN_GSMRSSI85 + " INTEGER, " +
                COLUMN_GSMRSSI80 + " INTEGER, " +
                COLUMN_GSMRSSI75 + " INTEGER, " +
                COLUMN_GSMRSSI70 + " INTEGER, " +
                COLUMN_GSMRSSI0 + " INTEGER, " +
                COLUMN_UMTSRSSI110 + " INTEGER, " +
                COLUMN_UMTSRSSI105 + " INTEGER, " +
                COLUMN_UMTSRSSI100 + " INTEGER, " +
                COLUMN_UMTSRSSI95 + " INTEGER, " +
                COLUMN_UMTSRSSI90 + " INTEGER, " +
                COLUMN_UMTSRSSI85 + " INTEGER, " +
                COLUMN_UMTSRSSI80 + " INTEGER, " +
                COLUMN_UMTSRSSI75 + " INTEGER, " +
                COLUMN_UMTSRSSI70 + " INTEGER, " +
                COLUMN_UMTSRSSI0 + " INTEGER, " +
                COLUMN_LTERSRP120 + " INTEGER, " +
                COLUMN_LTERSRP115 + " INTEGER, " +
                COLUMN_LTERSRP110 + " INTEGER, " +
                COLUMN_LTERSRP105 + " INTEGER, " +
                COLUMN_LTERSRP100 + " INTEGER, " +
                COLUMN_LTERSRP95 + " INTEGER, " +
                COLUMN_LTERSRP90 + " INTEGER, " +
                COLUMN_LTERSRP85 + " INTEGER, " +
                COLUMN_LTERSRP80 + " INTEGER, " +
                COLUMN_LTERSRP0 + " INTEGER)";
        // No sessions column has a default, so any value left out of an insert is stored as NULL.
        db.execSQL(sql);

        // Here band and arfcn are plain columns without the -1 defaults that an upgraded file
        // gets, so rows inserted without them hold NULL.
        sql = "CREATE TABLE " + TABLE_REPORTS + " ( " +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SESSIONID + " INTEGER, " +
                COLUMN_REPORT + " INTEGER, " +
                COLUMN_SYSTIME + " INTEGER, " +
                COLUMN_SIMSTATE + " INTEGER, " +
                COLUMN_NETOPNAME + " TEXT, " +
                COLUMN_NETOPCODE + " TEXT, " +
                COLUMN_ROAMING + " INTEGER, " +
                COLUMN_NETTYPE + " INTEGER, " +
                COLUMN_CALLSTATE + " INTEGER, " +
                COLUMN_DATASTATE + " INTEGER, " +
                COLUMN_DATAACT + " INTEGER, " +
                COLUMN_DATARX + " INTEGER, " +
                COLUMN_DATATX + " INTEGER, " +
                COLUMN_NSTARTID + " INTEGER, " +
                COLUMN_NSTOPID + " INTEGER, " +
                COLUMN_NGSM + " INTEGER, " +
                COLUMN_NUMTS + " INTEGER, " +
                COLUMN_NLTE + " INTEGER, " +
                COLUMN_NRSSI + " INTEGER, " +
                COLUMN_NREGCELLS + " INTEGER, " +
                COLUMN_TECH + " INTEGER, " +
                COLUMN_MCC + " INTEGER, " +
                COLUMN_MNC + " INTEGER, " +
                COLUMN_LACTAC + " INTEGER, " +
                COLUMN_NODEID + " INTEGER, " +
                COLUMN_CID + " INTEGER, " +
                COLUMN_PSCPCI + " INTEGER, " +
                COLUMN_RSSI + " INTEGER, " +
                COLUMN_RSRQ + " INTEGER, " +
                COLUMN_RSSNR + " INTEGER, " +
                COLUMN_SLEV + " INTEGER, " +
                COLUMN_GPS + " INTEGER, " +
                COLUMN_ACCUR + " INTEGER, " +
                COLUMN_LAT + " REAL, " +
                COLUMN_LONG + " REAL, " +
                COLUMN_CLAT + " REAL, " +
                COLUMN_CLONG + " REAL, " +
                COLUMN_BAND + " TEXT, " +
                COLUMN_ARFCN + " INTEGER)";
        db.execSQL(sql);

        sql = "CREATE TABLE " + TABLE_NEIGHBORS + " ( " +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SESSIONID + " INTEGER, " +
                COLUMN_TECH + " INTEGER, " +
                COLUMN_CIDPSCPCI + " INTEGER, " +
                COLUMN_RSSI + " INTEGER, " +
                COLUMN_RSRQ + " INTEGER)";
        // neighbors holds only tech, cidpscpci and two signal columns per row, tied to a session
        // through sessionid.
        db.execSQL(sql);

        // Shared with onUpgrade so a new file and an upgraded one end up with the same bts
        // definition.
        createBtsTable(db);

    }

    /**
     * Uses plain CREATE TABLE without IF NOT EXISTS, so it throws if bts already exists; onCreate
     * and onUpgrade are its only callers.
     */
    private void createBtsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_BTS + " ( " +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TECH + " INTEGER, " +
                COLUMN_MCC + " INTEGER, " +
                COLUMN_MNC + " INTEGER, " +
                COLUMN_LACTAC + " INTEGER, " +
                COLUMN_NODEID + " INTEGER, " +
                COLUMN_CID + " INTEGER, " +
                COLUMN_PSCPCI + " INTEGER, " +

                COLUMN_BAND + " TEXT, " +
                COLUMN_ARFCN + " INTEGER, " +

                COLUMN_SITE_NAME + " TEXT, " +
                COLUMN_SITE_LAT + " REAL, " +
                COLUMN_SITE_LONG + " REAL, " +
                COLUMN_CELL_NAME + " TEXT, " +
                COLUMN_AZIMUTH + " REAL, " +
                COLUMN_HEIGHT + " REAL, " +
                COLUMN_TILT_M + " REAL, " +
                COLUMN_TILT_E + " REAL)";
        db.execSQL(sql);
    }

    /**
     * Brings a version 1 file to version 2, the only lower version possible while VERSION is 2.
     * The steps add the bts table and the band and arfcn columns with no further check of
     * oldVersion, so they assume a reports table without those columns and no bts table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this test
        // holds on every call; a downgrade goes to onDowngrade instead.
        if (newVersion > oldVersion) {

            // Done before the ALTERs; all three steps share the transaction SQLiteOpenHelper opens
            // around onUpgrade, so a failure leaves the file at version 1.
            createBtsTable(db);

            // Existing report rows take the default, so after the upgrade old rows read band '-1'
            // while new rows get whatever the insert supplies.
            String sql = "ALTER TABLE " + TABLE_REPORTS + " ADD COLUMN " + COLUMN_BAND + " TEXT DEFAULT '-1'";

            db.execSQL(sql);

            // Old rows read arfcn -1 after this, which sets them apart from rows that store a real
            // value.
            sql = "ALTER TABLE " + TABLE_REPORTS + " ADD COLUMN " + COLUMN_ARFCN + " INTEGER DEFAULT -1";

            db.execSQL(sql);

        }
    }

    /**
     * True only for MEDIA_MOUNTED; for example, MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED gives
     * false, which sends getInstance to the null-path toast.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

}
