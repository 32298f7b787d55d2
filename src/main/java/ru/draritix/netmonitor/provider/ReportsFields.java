/*
 * Holds the string and Uri constants shared by the content provider code: one authority, five path
 * segments, a content URI and MIME type strings for each path, and the column names of the
 * sessions, reports, neighbors and bts tables, plus the aliases of the export result. SqlQuery
 * reads the path constants as table names and the REPORT_, BTS_ and EXPORT_ constants as column
 * names and aliases when it builds the export join, so renaming a value here also changes that SQL
 * text. Nothing here holds state; every field is a static final constant.
 */
package ru.draritix.netmonitor.provider;

import android.net.Uri;

public class ReportsFields {
    /**
     * Host part of all five content URIs below, so changing it moves every URI at once; it is
     * written into each Uri when the class is initialised.
     */
    public static final String AUTHORITY = "ru.draritix.netmonitor.provider";

    /**
     * Last path segment of SESSION_CONTENT_URI; the other *_PATH constants play the same role for
     * their own URIs.
     */
    public static final String SESSION_PATH = "sessions";

    /**
     * Private so the class is never instantiated; it only holds static constants.
     */
    private ReportsFields() {
    }

    /**
     * Android MIME convention: the vnd.android.cursor.dir/ prefix marks a result of many rows, and
     * the .item/ form on the next line marks a single row; the same pair is repeated for reports,
     * neighbors and bts.
     */
    public static final String SESSION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.v_a_v.netmonitor.provider.sessions";
    public static final String SESSION_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.v_a_v.netmonitor.provider.sessions";
    public static final Uri SESSION_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SESSION_PATH);

    /**
     * Android's CursorAdapter requires a column named _id; REPORT_ID, NEIGHBOR_ID and BTS_ID use
     * the same name.
     */
    public static final String SESSION_ID = "_id";
    public static final String SESSION_DEVNAME = "devname";
    public static final String SESSION_DEVSW = "devsw";
    public static final String SESSION_IMEI = "imei";
    public static final String SESSION_IMSI = "imsi";
    public static final String SESSION_SIMSERIAL = "simserial";
    public static final String SESSION_SIMOPNAME = "simopname";
    public static final String SESSION_SIMOPCODE = "simopcode";
    public static final String SESSION_ANDROIDVER = "androidver";
    public static final String SESSION_SESSIONNAME = "sessionname";
    public static final String SESSION_STARTTIME = "starttime";
    public static final String SESSION_STOPTIME = "stoptime";
    public static final String SESSION_STARTREPID = "startrepid";
    public static final String SESSION_STOPREPID = "stoprepid";
    public static final String SESSION_ACTIVE = "active";
    public static final String SESSION_LATMIN = "latmin";
    public static final String SESSION_LATMAX = "latmax";
    public static final String SESSION_LONGMIN = "longmin";
    public static final String SESSION_LONGMAX = "longmax";
    /**
     * Each of gsm, umts and lte gets a repnum column followed by a numbered series of columns, one
     * constant per column; the lte series is named rsrp and runs from 80 to 120 instead of 70 to
     * 110, so code that walks these series must not assume one shared set of suffixes.
     */
    public static final String SESSION_GSMREPNUM = "gsmrepnum";
    public static final String SESSION_GSMRSSI0 = "gsmrssi0";
    public static final String SESSION_GSMRSSI70 = "gsmrssi70";
    public static final String SESSION_GSMRSSI75 = "gsmrssi75";
    public static final String SESSION_GSMRSSI80 = "gsmrssi80";
    public static final String SESSION_GSMRSSI85 = "gsmrssi85";
    public static final String SESSION_GSMRSSI90 = "gsmrssi90";
    public static final String SESSION_GSMRSSI95 = "gsmrssi95";
    public static final String SESSION_GSMRSSI100 = "gsmrssi100";
    public static final String SESSION_GSMRSSI105 = "gsmrssi105";
    public static final String SESSION_GSMRSSI110 = "gsmrssi110";
    public static final String SESSION_UMTSREPNUM = "umtsrepnum";
    public static final String SESSION_UMTSRSSI0 = "umtsrssi0";
    public static final String SESSION_UMTSRSSI70 = "umtsrssi70";
    public static final String SESSION_UMTSRSSI75 = "umtsrssi75";
    public static final String SESSION_UMTSRSSI80 = "umtsrssi80";
    public static final String SESSION_UMTSRSSI85 = "umtsrssi85";
    public static final String SESSION_UMTSRSSI90 = "umtsrssi90";
    public static final String SESSION_UMTSRSSI95 = "umtsrssi95";
    public static final String SESSION_UMTSRSSI100 = "umtsrssi100";
    public static final String SESSION_UMTSRSSI105 = "umtsrssi105";
    public static final String SESSION_UMTSRSSI110 = "umtsrssi110";
    public static final String SESSION_LTEREPNUM = "lterepnum";
    public static final String SESSION_LTERSRP0 = "ltersrp0";
    public static final String SESSION_LTERSRP80 = "ltersrp80";
    public static final String SESSION_LTERSRP85 = "ltersrp85";
    public static final String SESSION_LTERSRP90 = "ltersrp90";
    public static final String SESSION_LTERSRP95 = "ltersrp95";
    public static final String SESSION_LTERSRP100 = "ltersrp100";
    public static final String SESSION_LTERSRP105 = "ltersrp105";
    public static final String SESSION_LTERSRP110 = "ltersrp110";
    public static final String SESSION_LTERSRP115 = "ltersrp115";
    public static final String SESSION_LTERSRP120 = "ltersrp120";
    /**
     * The unknrepnum column has no numbered series after it, unlike the three repnum columns
     * above.
     */
    public static final String SESSION_UNKNREPNUM = "unknrepnum";

    /**
     * Besides naming the URI segment, this value is used by SqlQuery as the reports table name in
     * its export join, so it must equal the real table name.
     */
    public static final String REPORT_PATH = "reports";

    public static final String REPORT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.v_a_v.netmonitor.provider.reports";
    public static final String REPORT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.v_a_v.netmonitor.provider.reports";
    public static final Uri REPORT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + REPORT_PATH);

    public static final String REPORT_ID = "_id";
    /**
     * Uses the same column name, sessionid, as NEIGHBOR_SESSIONID.
     */
    public static final String REPORT_SESSIONID = "sessionid";
    public static final String REPORT_REPORT = "report";
    public static final String REPORT_SYSTIME = "systime";
    public static final String REPORT_NREGCELLS = "nregcells";
    public static final String REPORT_SIMSTATE = "simstate";
    public static final String REPORT_NETOPNAME = "netopname";
    public static final String REPORT_NETOPCODE = "netopcode";
    public static final String REPORT_ROAMING = "roaming";
    public static final String REPORT_NETTYPE = "nettype";
    public static final String REPORT_CALLSTATE = "callstate";
    public static final String REPORT_DATASTATE = "datastate";
    public static final String REPORT_DATAACT = "dataact";
    public static final String REPORT_DATARX = "datarx";
    public static final String REPORT_DATATX = "datatx";
    public static final String REPORT_NGSM = "ngsm";
    public static final String REPORT_NUMTS = "numts";
    public static final String REPORT_NLTE = "nlte";
    public static final String REPORT_NRSSI = "nrssi";
    /**
     * tech, mcc, mnc, lactac, nodeid and cid share their names with the BTS_ columns; the export
     * query compares these pairs to join a report to its bts row.
     */
    public static final String REPORT_TECH = "tech";
    public static final String REPORT_MCC = "mcc";
    public static final String REPORT_MNC = "mnc";
    public static final String REPORT_LACTAC = "lactac";
    public static final String REPORT_NODEID = "nodeid";
    public static final String REPORT_CID = "cid";
    /**
     * pscpci, and band and arfcn below, also exist in bts under the same names, so the export
     * query gives the bts copies separate aliases.
     */
    public static final String REPORT_PSCPCI = "pscpci";
    public static final String REPORT_RSSI = "rssi";
    public static final String REPORT_RSRQ = "rsrq";
    public static final String REPORT_RSSNR = "rssnr";
    public static final String REPORT_SLEV = "slev";
    public static final String REPORT_GPS = "gps";
    public static final String REPORT_ACCUR = "accur";
    public static final String REPORT_LAT = "lat";
    public static final String REPORT_LONG = "long";
    public static final String REPORT_CLAT = "clat";
    public static final String REPORT_CLONG = "clong";
    public static final String REPORT_BAND = "band";
    public static final String REPORT_ARFCN = "arfcn";
    public static final String REPORT_NSTARTID = "nstartid";
    public static final String REPORT_NSTOPID = "nstopid";

    public static final String NEIGHBOR_PATH = "neighbors";

    public static final String NEIGHBOR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.v_a_v.netmonitor.provider.neighbors";
    public static final String NEIGHBOR_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.v_a_v.netmonitor.provider.neighbors";
    public static final Uri NEIGHBOR_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NEIGHBOR_PATH);

    public static final String NEIGHBOR_ID = "_id";
    public static final String NEIGHBOR_SESSIONID = "sessionid";
    public static final String NEIGHBOR_TECH = "tech";
    public static final String NEIGHBOR_CIDPSCPCI = "cidpscpci";
    public static final String NEIGHBOR_RSSI = "rssi";
    public static final String NEIGHBOR_RSRQ = "rsrq";

    /**
     * Also read by SqlQuery as the bts table name, which the export query left-joins onto reports.
     */
    public static final String BTS_PATH = "bts";

    public static final String BTS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.v_a_v.netmonitor.provider.bts";
    public static final String BTS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.v_a_v.netmonitor.provider.bts";
    public static final Uri BTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BTS_PATH);

    public static final String BTS_ID = "_id";
    public static final String BTS_TECH = "tech";
    public static final String BTS_MCC = "mcc";
    public static final String BTS_MNC = "mnc";
    public static final String BTS_LACTAC = "lactac";
    public static final String BTS_NODEID = "nodeid";
    public static final String BTS_CID = "cid";
    public static final String BTS_PSCPCI = "pscpci";
    public static final String BTS_BAND = "band";
    public static final String BTS_ARFCN = "arfcn";
    /**
     * Site and cell columns that reports lack; the export query takes them from bts only, so they
     * are null in export rows whose report matched no bts row.
     */
    public static final String BTS_CELL_NAME = "cellname";
    public static final String BTS_SITE_NAME = "sitename";
    public static final String BTS_SITE_LAT = "sitelat";
    public static final String BTS_SITE_LONG = "sitelong";
    public static final String BTS_AZIMUTH = "azimuth";
    public static final String BTS_HEIGHT = "height";
    public static final String BTS_TILT_M = "tiltmech";
    public static final String BTS_TILT_E = "tiltel";

    /**
     * Only a dir MIME type is defined for export, unlike the four other paths, which also carry an
     * item type.
     */
    public static final String EXPORT_PATH = "export";

    public static final String EXPORT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.v_a_v.netmonitor.provider.export";
    public static final Uri EXPORT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EXPORT_PATH);

    /**
     * Export names are the AS aliases in SqlQuery.getExportSgl, so they become the column names of
     * the export cursor; several reuse the report column name unchanged, such as report, roaming
     * and tech.
     */
    public static final String EXPORT_REPORT = "report";
    public static final String EXPORT_SYSTIME = "sys_time";
    public static final String EXPORT_SIMSTATE = "sim_state";
    public static final String EXPORT_NETOPNAME = "net_op_name";
    public static final String EXPORT_NETOPCODE = "net_op_code";
    public static final String EXPORT_ROAMING = "roaming";
    public static final String EXPORT_NETTYPE = "net_type";
    public static final String EXPORT_CALLSTATE = "call_state";
    public static final String EXPORT_DATASTATE = "data_state";
    public static final String EXPORT_DATAACT = "data_act";
    public static final String EXPORT_DATARX = "data_rx";
    public static final String EXPORT_DATATX = "data_tx";
    public static final String EXPORT_NGSM = "gsm_neighbors";
    public static final String EXPORT_NUMTS = "umts_neighbors";
    public static final String EXPORT_NLTE = "lte_neighbors";
    public static final String EXPORT_NRSSI = "rssi_strongest";
    public static final String EXPORT_TECH = "tech";
    public static final String EXPORT_MCC = "mcc";
    public static final String EXPORT_MNC = "mnc";
    public static final String EXPORT_LACTAC = "lac_tac";
    public static final String EXPORT_NODEID = "node_id";
    public static final String EXPORT_CID = "cid";
    public static final String EXPORT_PSCPCI = "psc_pci";
    public static final String EXPORT_RSSI = "rssi";
    public static final String EXPORT_RSRQ = "rsrq";
    public static final String EXPORT_RSSNR = "rssnr";
    public static final String EXPORT_SLEV = "slev";
    public static final String EXPORT_GPS = "gps";
    public static final String EXPORT_ACCUR = "accuracy";
    public static final String EXPORT_LAT = "lat";
    public static final String EXPORT_LONG = "long";
    public static final String EXPORT_BAND = "band";
    public static final String EXPORT_ARFCN = "arfcn";
    /**
     * The bts_ prefix keeps these three aliases apart from psc_pci, band and arfcn taken from the
     * report row, so the joined result has no two columns with the same name.
     */
    public static final String EXPORT_BTS_PSCPCI = "bts_psc_pci";
    public static final String EXPORT_BTS_BAND = "bts_band";
    public static final String EXPORT_BTS_ARFCN = "bts_arfcn";
    /**
     * These site and cell aliases need no prefix because reports have no columns with these names.
     */
    public static final String EXPORT_BTS_SITE_NAME = "site_name";
    public static final String EXPORT_BTS_SITE_LAT = "site_lat";
    public static final String EXPORT_BTS_SITE_LONG = "site_long";
    public static final String EXPORT_BTS_CELL_NAME = "cell_name";
    public static final String EXPORT_BTS_AZIMUTH = "azimuth";
    public static final String EXPORT_BTS_HEIGHT = "height";
    public static final String EXPORT_BTS_TILT_M = "tilt_mech";
    public static final String EXPORT_BTS_TILT_E = "tilt_el";
}
