/*
 * Builds the SQL text of the export query: every report row from the reports table, left-joined to
 * its matching bts row, with each selected column renamed to its ReportsFields EXPORT_ alias,
 * optionally filtered by a where clause from the caller and sorted by system time. Table and
 * column names all come from ReportsFields, so the query follows any change made there. The method
 * only returns a string; running it against a database is left to the caller.
 */
package ru.draritix.netmonitor.provider;

import android.text.TextUtils;

import ru.draritix.netmonitor.model.CellDataProcessor;

public class SqlQuery {
    /**
     * The where text is appended verbatim after the join, so it must be valid SQLite and must
     * qualify shared columns with R. or B., because tech, mcc, mnc and other names exist in both
     * tables and an unqualified one would be ambiguous. The returned statement ends with a
     * semicolon.
     */
    public static String getExportSgl(String where) {
        StringBuilder sqlQuery = new StringBuilder();

        // Items are separated by a trailing comma and space, and only the last item ends in a
        // plain space before from; a column added at the end needs that comma moved.
        sqlQuery
                .append("select ")
                .append("R.").append(ReportsFields.REPORT_REPORT).append(" as ").append(ReportsFields.EXPORT_REPORT).append(", ")
                .append("R.").append(ReportsFields.REPORT_SYSTIME).append(" as ").append(ReportsFields.EXPORT_SYSTIME).append(", ")
                .append("R.").append(ReportsFields.REPORT_SIMSTATE).append(" as ").append(ReportsFields.EXPORT_SIMSTATE).append(", ")
                .append("R.").append(ReportsFields.REPORT_NETOPNAME).append(" as ").append(ReportsFields.EXPORT_NETOPNAME).append(", ")
                .append("R.").append(ReportsFields.REPORT_NETOPCODE).append(" as ").append(ReportsFields.EXPORT_NETOPCODE).append(", ")
                .append("R.").append(ReportsFields.REPORT_ROAMING).append(" as ").append(ReportsFields.EXPORT_ROAMING).append(", ")
                .append("R.").append(ReportsFields.REPORT_NETTYPE).append(" as ").append(ReportsFields.EXPORT_NETTYPE).append(", ")
                .append("R.").append(ReportsFields.REPORT_CALLSTATE).append(" as ").append(ReportsFields.EXPORT_CALLSTATE).append(", ")
                .append("R.").append(ReportsFields.REPORT_DATASTATE).append(" as ").append(ReportsFields.EXPORT_DATASTATE).append(", ")
                .append("R.").append(ReportsFields.REPORT_DATAACT).append(" as ").append(ReportsFields.EXPORT_DATAACT).append(", ")
                .append("R.").append(ReportsFields.REPORT_DATARX).append(" as ").append(ReportsFields.EXPORT_DATARX).append(", ")
                .append("R.").append(ReportsFields.REPORT_DATATX).append(" as ").append(ReportsFields.EXPORT_DATATX).append(", ")
                .append("R.").append(ReportsFields.REPORT_NGSM).append(" as ").append(ReportsFields.EXPORT_NGSM).append(", ")
                .append("R.").append(ReportsFields.REPORT_NUMTS).append(" as ").append(ReportsFields.EXPORT_NUMTS).append(", ")
                .append("R.").append(ReportsFields.REPORT_NLTE).append(" as ").append(ReportsFields.EXPORT_NLTE).append(", ")
                .append("R.").append(ReportsFields.REPORT_NRSSI).append(" as ").append(ReportsFields.EXPORT_NRSSI).append(", ")
                .append("R.").append(ReportsFields.REPORT_TECH).append(" as ").append(ReportsFields.EXPORT_TECH).append(", ")
                .append("R.").append(ReportsFields.REPORT_MCC).append(" as ").append(ReportsFields.EXPORT_MCC).append(", ")
                .append("R.").append(ReportsFields.REPORT_MNC).append(" as ").append(ReportsFields.EXPORT_MNC).append(", ")
                .append("R.").append(ReportsFields.REPORT_LACTAC).append(" as ").append(ReportsFields.EXPORT_LACTAC).append(", ")
                .append("R.").append(ReportsFields.REPORT_NODEID).append(" as ").append(ReportsFields.EXPORT_NODEID).append(", ")
                .append("R.").append(ReportsFields.REPORT_CID).append(" as ").append(ReportsFields.EXPORT_CID).append(", ")
                .append("R.").append(ReportsFields.REPORT_PSCPCI).append(" as ").append(ReportsFields.EXPORT_PSCPCI).append(", ")
                .append("R.").append(ReportsFields.REPORT_RSSI).append(" as ").append(ReportsFields.EXPORT_RSSI).append(", ")
                .append("R.").append(ReportsFields.REPORT_RSRQ).append(" as ").append(ReportsFields.EXPORT_RSRQ).append(", ")
                .append("R.").append(ReportsFields.REPORT_RSSNR).append(" as ").append(ReportsFields.EXPORT_RSSNR).append(", ")
                .append("R.").append(ReportsFields.REPORT_SLEV).append(" as ").append(ReportsFields.EXPORT_SLEV).append(", ")
                .append("R.").append(ReportsFields.REPORT_GPS).append(" as ").append(ReportsFields.EXPORT_GPS).append(", ")
                .append("R.").append(ReportsFields.REPORT_ACCUR).append(" as ").append(ReportsFields.EXPORT_ACCUR).append(", ")
                .append("R.").append(ReportsFields.REPORT_LAT).append(" as ").append(ReportsFields.EXPORT_LAT).append(", ")
                .append("R.").append(ReportsFields.REPORT_LONG).append(" as ").append(ReportsFields.EXPORT_LONG).append(", ")
                .append("R.").append(ReportsFields.REPORT_BAND).append(" as ").append(ReportsFields.EXPORT_BAND).append(", ")
                .append("R.").append(ReportsFields.REPORT_ARFCN).append(" as ").append(ReportsFields.EXPORT_ARFCN).append(", ")
                .append("B.").append(ReportsFields.BTS_PSCPCI).append(" as ").append(ReportsFields.EXPORT_BTS_PSCPCI).append(", ")
                .append("B.").append(ReportsFields.BTS_BAND).append(" as ").append(ReportsFields.EXPORT_BTS_BAND).append(", ")
                .append("B.").append(ReportsFields.BTS_ARFCN).append(" as ").append(ReportsFields.EXPORT_BTS_ARFCN).append(", ")
                .append("B.").append(ReportsFields.BTS_SITE_NAME).append(" as ").append(ReportsFields.EXPORT_BTS_SITE_NAME).append(", ")
                .append("B.").append(ReportsFields.BTS_SITE_LAT).append(" as ").append(ReportsFields.EXPORT_BTS_SITE_LAT).append(", ")
                .append("B.").append(ReportsFields.BTS_SITE_LONG).append(" as ").append(ReportsFields.EXPORT_BTS_SITE_LONG).append(", ")
                .append("B.").append(ReportsFields.BTS_CELL_NAME).append(" as ").append(ReportsFields.EXPORT_BTS_CELL_NAME).append(", ")
                .append("B.").append(ReportsFields.BTS_AZIMUTH).append(" as ").append(ReportsFields.EXPORT_BTS_AZIMUTH).append(", ")
                .append("B.").append(ReportsFields.BTS_HEIGHT).append(" as ").append(ReportsFields.EXPORT_BTS_HEIGHT).append(", ")
                .append("B.").append(ReportsFields.BTS_TILT_M).append(" as ").append(ReportsFields.EXPORT_BTS_TILT_M).append(", ")
                .append("B.").append(ReportsFields.BTS_TILT_E).append(" as ").append(ReportsFields.EXPORT_BTS_TILT_E).append(" ");

        // Table names are the REPORT_PATH and BTS_PATH values, aliased R and B to match the column
        // prefixes used above and in the join.
        sqlQuery.append("from ").append(ReportsFields.REPORT_PATH).append(" ").append("as R ");
        // A left join keeps every report: when no bts row meets all the conditions below, the B.
        // columns come back null, and when several bts rows meet them, the report appears once per
        // match.
        sqlQuery.append("left join ").append(ReportsFields.BTS_PATH).append(" ").append("as B on ");
        // tech, mcc and mnc must be equal for every technology.
        sqlQuery.append("R.").append(ReportsFields.REPORT_TECH).append(" = ").append("B.").append(ReportsFields.BTS_TECH).append(" and ");
        sqlQuery.append("R.").append(ReportsFields.REPORT_MCC).append(" = ").append("B.").append(ReportsFields.BTS_MCC).append(" and ");
        sqlQuery.append("R.").append(ReportsFields.REPORT_MNC).append(" = ").append("B.").append(ReportsFields.BTS_MNC).append(" and ");
        // The lactac comparison is skipped for reports whose tech equals CellDataProcessor.LTE:
        // the or makes the group true for them, so an LTE report can match a bts row with any
        // lactac. The LTE constant is written into the SQL text as a bare literal.
        sqlQuery.append("(").append("R.").append(ReportsFields.REPORT_LACTAC).append(" = ").append("B.").append(ReportsFields.BTS_LACTAC).append(" ");
        sqlQuery.append("or ").append("R.").append(ReportsFields.REPORT_TECH).append(" = ").append(CellDataProcessor.LTE).append(") and ");
        // This is the mirror case: nodeid is compared only for LTE reports. Worked example: a
        // report whose tech is not LTE makes the first half true and ignores nodeid, while an LTE
        // report must match nodeid and cid but not lactac.
        sqlQuery.append("(").append("R.").append(ReportsFields.REPORT_TECH).append(" <> ").append(CellDataProcessor.LTE).append(" ");
        sqlQuery.append("or ").append("R.").append(ReportsFields.REPORT_NODEID).append(" = ").append("B.").append(ReportsFields.BTS_NODEID).append(") and ");
        // cid is compared for every technology and ends the join condition.
        sqlQuery.append("R.").append(ReportsFields.REPORT_CID).append(" = ").append("B.").append(ReportsFields.BTS_CID).append(" ");

        // A null or empty where adds no clause, so all reports are exported.
        if (where != null && !TextUtils.isEmpty(where)) {
            sqlQuery.append("where ").append(where).append(" ");
        }

        // Rows are sorted by systime, with report breaking ties.
        sqlQuery.append("order by R.").append(ReportsFields.REPORT_SYSTIME).append(", R.").append(ReportsFields.REPORT_REPORT).append(";");

        return sqlQuery.toString();
    }
}
