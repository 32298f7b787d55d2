/*
 * Maps content URIs onto the four report tables and runs SQLite calls against them. A static
 * UriMatcher gives each table an even code and a single row of it the next odd code. getTable
 * turns a code back into a table name, and getSelection with getSelectionArgs adds the row-id
 * filter for odd codes, so query, update and delete share one path. The export path gets its own
 * code, and only query serves it, through raw SQL built from the caller's selection. applyBatch
 * runs all operations in one transaction.
 */
package ru.draritix.netmonitor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Provider of ReportsFields.AUTHORITY over the ReportsDatabaseHelper tables. The database is
 * taken on each call and is null while external storage is not writable: then query and insert
 * return null, update and delete 0.
 */
public class ReportsProvider extends ContentProvider {

    /**
     * The order of this array fixes every match code. It must line up with ITEM_TYPES and the
     * first four DIR_TYPES, and inserting a table in the middle shifts all later codes.
     */
    private static final String[] TABLES = {ReportsDatabaseHelper.TABLE_SESSIONS,
            ReportsDatabaseHelper.TABLE_REPORTS, ReportsDatabaseHelper.TABLE_NEIGHBORS,
            ReportsDatabaseHelper.TABLE_BTS};
    /**
     * One entry longer than TABLES, for the export path: EXPORT is 2 * 4 = 8, and getType picks
     * DIR_TYPES[8 / 2] = DIR_TYPES[4].
     */
    private static final String[] DIR_TYPES = {ReportsFields.SESSION_CONTENT_TYPE,
            ReportsFields.REPORT_CONTENT_TYPE, ReportsFields.NEIGHBOR_CONTENT_TYPE,
            ReportsFields.BTS_CONTENT_TYPE, ReportsFields.EXPORT_CONTENT_TYPE};
    private static final String[] ITEM_TYPES = {ReportsFields.SESSION_CONTENT_ITEM_TYPE,
            ReportsFields.REPORT_CONTENT_ITEM_TYPE, ReportsFields.NEIGHBOR_CONTENT_ITEM_TYPE,
            ReportsFields.BTS_CONTENT_ITEM_TYPE};
    /**
     * Match codes: 2 * i for the table TABLES[i], 2 * i + 1 for one of its rows.
     */
    private static final int EXPORT = 2 * TABLES.length;
    /**
     * URIs that match nothing give NO_MATCH (-1), which getTable and getType catch as a negative
     * code.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // For i = 1, the table path is registered as code 2 and the path with a trailing numeric
        // id as code 3.
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(ReportsFields.AUTHORITY, TABLES[i], 2 * i);
            sUriMatcher.addURI(ReportsFields.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
        sUriMatcher.addURI(ReportsFields.AUTHORITY, ReportsFields.EXPORT_PATH, EXPORT);
    }

    /**
     * No database is opened here; every call fetches the helper through getHelper and checks it
     * for null.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    private ReportsDatabaseHelper getHelper() {
        return ReportsDatabaseHelper.getInstance(getContext());
    }

    /**
     * Rejects unmatched URIs and the export path, which has no table of its own. Integer division
     * maps both codes of a table to it, e.g. 3 / 2 = 1 picks TABLES[1].
     */
    private static String getTable(int match, Uri uri) {
        if (match < 0 || match == EXPORT) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match / 2];
    }

    /**
     * For a row URI, adds "_id = ?" to the selection.
     */
    private static String getSelection(int match, String selection) {
        // concatenateWhere joins the two clauses with AND, and a null or empty caller selection
        // leaves just the id clause.
        return match % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    /**
     * The id is appended after the caller's arguments so that it binds to the "?" that
     * getSelection appended last; reordering either method would bind the id to the wrong
     * placeholder.
     */
    private static String[] getSelectionArgs(int match, Uri uri, String[] selectionArgs) {
        return match % 2 == 1 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ReportsDatabaseHelper helper = getHelper();
        if (helper == null) {
            return null;
        }
        int match = sUriMatcher.match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Projection and sort order are ignored for export: only the selection and its arguments
        // reach the raw query.
        if (match == EXPORT) {
            return db.rawQuery(SqlQuery.getExportSgl(selection), selectionArgs);
        }
        return db.query(getTable(match, uri), projection, getSelection(match, selection),
                getSelectionArgs(match, uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match < 0) {
            return null;
        }
        // Even codes are table URIs, odd codes single rows, and both index their array by match /
        // 2.
        return match % 2 == 0 ? DIR_TYPES[match / 2] : ITEM_TYPES[match / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ReportsDatabaseHelper helper = getHelper();
        if (helper == null) {
            return null;
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is then
        // appended to the URI like any other id.
        long rowId = helper.getWritableDatabase().insert(getTable(sUriMatcher.match(uri), uri),
                null, values);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ReportsDatabaseHelper helper = getHelper();
        if (helper == null) {
            return 0;
        }
        int match = sUriMatcher.match(uri);
        // With a table URI and a null selection, SQLite deletes every row of the table. The return
        // value is the number of rows removed.
        return helper.getWritableDatabase().delete(getTable(match, uri),
                getSelection(match, selection), getSelectionArgs(match, uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ReportsDatabaseHelper helper = getHelper();
        if (helper == null) {
            return 0;
        }
        int match = sUriMatcher.match(uri);
        return helper.getWritableDatabase().update(getTable(match, uri), values,
                getSelection(match, selection), getSelectionArgs(match, uri, selectionArgs));
    }

    /**
     * Runs the batch in one transaction. Before an operation that allows yielding, the
     * transaction is committed and reopened if another thread waits for the database.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ReportsDatabaseHelper helper = getHelper();
        if (helper == null) {
            // Without a helper, the base implementation applies each operation on its own, and
            // each one meets the null returns of insert, update and delete.
            return super.applyBatch(operations);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Operations receive the results array and their own index, so a later operation can
            // back-reference the id or count produced by an earlier one.
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < results.length; i++) {
                ContentProviderOperation operation = operations.get(i);
                if (operation.isYieldAllowed()) {
                    // Only operations flagged as yield points may commit the transaction so far
                    // and reopen it. A failure after a yield therefore rolls back only the work
                    // since that yield.
                    db.yieldIfContendedSafely();
                }
                results[i] = operation.apply(this, results, i);
            }
            // Reached only if every apply returned. An exception skips this line, so
            // endTransaction in the finally block rolls back the uncommitted work.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
