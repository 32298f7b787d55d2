/*
 * Stores and reads network-monitor data held behind a ContentResolver: sessions, per-reading
 * reports, neighbor cells and base-station (BTS) records, through one shared instance. Read
 * methods build SQL selection strings from numeric ids and turn each cursor row into a Session,
 * Report, Neighbor or BtsRecord. performOperation runs several of those reads, and a full session
 * save, in AsyncTasks and signals completion through notifyListener. A store cycle starts in
 * getAndStoreData, which runs the shared StoreRunnable on a new thread. That runnable calls
 * getContentData, which picks the newest active session and passes it to storeAllData.
 * storeAllData takes a reading from CellDataProcessor, adds BTS data, broadcasts it, updates the
 * session statistics and writes the report and the session in one applyBatch. Most instance
 * methods are synchronized on the instance, so background queries, stores and session deactivation
 * run one at a time.
 */
package ru.draritix.netmonitor.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.provider.ReportsFields;

public class ContentDataSource extends DataSource {

	private static final String TAG = ContentDataSource.class.getSimpleName();
	
	//observing data with broadcast
	public static final String BROADCAST_CELL_DATA = "ru.draritix.netmonitor.action.CELL_DATA";
	// Receivers of BROADCAST_CELL_DATA take it only from senders that hold this signature permission.
	public static final String PERMISSION_CELL_DATA = "ru.draritix.netmonitor.permission.CELL_DATA";
	/**
	 * REPORT, NEIGHBORS, OPERATOR_NAME and BTS_RECORD are the extra keys that storeAllData puts on
	 * the cell-data broadcast.
	 */
	public static final String REPORT = "Report";
	public static final String NEIGHBORS = "Neighbors";
	public static final String OPERATOR_NAME = "OperatorName";
	public static final String BTS_RECORD = "BtsRecord";
	public static final String CELL_NAME = "CellName";
	
	/**
	 * Marker for a missing value. It is stored as -1 in numeric columns and as the text "-1"
	 * (Integer.toString(UNDEFINED)) in text columns, and it is compared against tech, the session
	 * name and the latitude/longitude bounds.
	 */
	public static final int UNDEFINED = -1;

	/**
	 * Set once by getInstance and never cleared. isContentSourceExist only tests it.
	 */
	private static ContentDataSource mContentDataSource;
	private CellDataProcessor mCellDataProcessor;
	/**
	 * Holds the Context passed by the first getInstance caller. It is used for the resolver, for
	 * the session-name string resource and for sendBroadcast.
	 */
	private Context mAppContext;
	
	/**
	 * Refilled from the provider on every getContentData call. Only the newest active session in
	 * it is used.
	 */
	private ArrayList<Session> mSessions;
	private ContentResolver mContentResolver;
	/**
	 * Created during field initialisation, so it binds to the Looper of the thread that makes the
	 * first getInstance call; that thread needs a Looper. Results from worker threads are posted
	 * here so that notifyListener runs on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set to true by getAndStoreData. It is cleared on the handler thread once a store cycle posts
	 * DATA_ADDED, or directly through setStoreOngoing.
	 */
	private boolean isStoreOngoing = false;
	/**
	 * One instance is reused by every thread that getAndStoreData starts, so its isScrOn field is
	 * shared among them.
	 */
	private StoreRunnable runnable = new StoreRunnable();

	/**
	 * Private, so instances come only from getInstance. The resolver and the processor are fetched
	 * once here and kept for the object's lifetime.
	 */
	private ContentDataSource(Context context) {
		this.mAppContext = context;
		this.mContentResolver = mAppContext.getContentResolver();
		this.mCellDataProcessor = CellDataProcessor.getInstance(mAppContext);
		
	}

	/**
	 * Locks on the class, so two threads calling for the first time still create only one
	 * instance. Once the instance exists, the context argument is ignored.
	 */
	public static synchronized ContentDataSource getInstance(Context context) {
		if(mContentDataSource == null) {
			mContentDataSource = new ContentDataSource(context);
		}
		return mContentDataSource;
	}

	/**
	 * Reports whether getInstance has already run, without creating an instance.
	 */
	public static boolean isContentSourceExist(){
		return mContentDataSource != null;
	}

	@Override
	public synchronized void performOperation(int operation, long id,
			long stopId, Session session) {
		
		// Operation codes: 1 loads all sessions, 2 loads one session by id, 3 loads the report
		// ids of session id, 4 loads reports with ids id..stopId, and 7 saves the given session.
		// Each runs the query in the background. onPostExecute then stores the result and calls
		// notifyListener with the same code on the main thread. Unknown codes do nothing.
		switch(operation) {
		case LOAD_SESSIONS:
		{
			// AsyncTask.execute must be called on the main thread. doInBackground calls a
			// synchronized loader, so it waits while a store or another query holds this object's
			// lock. performOperation holds the lock only while it starts the task.
			new AsyncTask<Void, Void, ArrayList<Session>>() {

				@Override
				protected ArrayList<Session> doInBackground(Void... params) {
					return loadSessions();
				}

				@Override
				protected void onPostExecute(ArrayList<Session> result) {
					super.onPostExecute(result);
					// The result is stored before the listener is told, so a listener that reads
					// data back on SESSIONS_LOADED gets this load.
					setSessions(result);
					notifyListener(SESSIONS_LOADED);
				}

			}.execute();
		}
			break;

		case LOAD_REPORTS:
		{
			new AsyncTask<Long, Void, ArrayList<Report>>() {

				@Override
				protected ArrayList<Report> doInBackground(Long... params) {
					// params[0] is id and params[1] is stopId, and both ends of the range are
					// inclusive.
					return loadReports(params[0], params[1]);
				}

				@Override
				protected void onPostExecute(ArrayList<Report> result) {
					super.onPostExecute(result);
					setReports(result);
					notifyListener(REPORTS_LOADED);
				}

			}.execute(id, stopId);
		}
			break;

		case LOAD_LIGHT_REPORTS:
		{
			new AsyncTask<Long, Void, ArrayList<Long>>() {

				@Override
				protected ArrayList<Long> doInBackground(Long... params) {
					// Only the ids of the reports that belong to session id are loaded, not the
					// reports themselves.
					return loadLightReports(params[0]);
				}

				@Override
				protected void onPostExecute(ArrayList<Long> result) {
					super.onPostExecute(result);
					setLightReports(result);
					notifyListener(LIGHT_REPORTS_LOADED);
				}

			}.execute(id);
		}

			break;

		case LOAD_SESSION_BY_ID:
		{
			new AsyncTask<Long, Void, Session>() {

				@Override
				protected Session doInBackground(Long... params) {
					// loadSession returns null for an id with no row, and setSession receives that
					// null unchanged.
					return loadSession(params[0]);
				}

				@Override
				protected void onPostExecute(Session result) {
					super.onPostExecute(result);
					setSession(result);
					notifyListener(SESSION_BY_ID_LOADED);
				}

			}.execute(id);
		}

			break;
		case UPDATE_SESSION:
		{
			new AsyncTask<Session, Void, Void>() {

				@Override
				protected Void doInBackground(Session... params) {
					// updateSession rewrites every session column, and its row count is discarded.
					// SESSION_UPDATED follows even when the update only logged an exception.
					updateSession(params[0]);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					notifyListener(SESSION_UPDATED);
				}

			}.execute(session);
		}

			break;

		default:
			break;
		}

	}

	/**
	 * Reads every session row in the provider's order. The result is an empty list, never null,
	 * when the table is empty or the query fails, because errors are only logged.
	 */
	@Override
	public synchronized ArrayList<Session> loadSessions() {
		ArrayList<Session> sessions = new ArrayList<Session>();
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ReportsFields.SESSION_CONTENT_URI, null, null, null, null);
			// moveToFirst returns false on an empty cursor, which skips the do-while; that loop
			// reads a row before it checks for a next one.
			if(cursor != null && cursor.moveToFirst()) {
				do {
					sessions.add(getSessionFromCursor(cursor));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadSessions: " + e);
		} finally {
			// Closing in finally releases the cursor even when mapping a row throws partway
			// through. Rows mapped before the failure stay in the returned list.
			if(cursor != null) {
				cursor.close();
			}
		}
		return sessions;
	}

	/**
	 * The selection is built from the raw number, so sessionId 5 gives "sessionid=5" and returns
	 * that session's reports in ascending _id order. The list is empty when there are no rows or
	 * the query fails.
	 */
	@Override
	public synchronized ArrayList<Report> loadReports(long sessionId) {
		ArrayList<Report> reports = new ArrayList<Report>();
		final String selection = new StringBuilder()
				.append("sessionid")
				.append("=")
				.append(sessionId)
				.toString();
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ReportsFields.REPORT_CONTENT_URI, null, selection, null, BaseColumns._ID + " ASC");
			if(cursor != null && cursor.moveToFirst()) {
				do {
					reports.add(getReportFromCursor(cursor));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadReports: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return reports;
	}
	
	/**
	 * Used by the LOAD_REPORTS operation. As in the other loaders, a failure partway through
	 * returns the reports read before it.
	 */
	@Override
	public synchronized ArrayList<Report> loadReports(long startId, long stopId) {
		ArrayList<Report> reports = new ArrayList<Report>();
		// BETWEEN includes both ends, so startId 10 and stopId 12 return rows 10, 11 and 12
		// sorted by id. If startId is greater than stopId, nothing matches.
		final String selection = BaseColumns._ID + " BETWEEN " + startId + " AND " + stopId;
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ReportsFields.REPORT_CONTENT_URI, null, selection, null, BaseColumns._ID + " ASC");
			if(cursor != null && cursor.moveToFirst()) {
				do {
					reports.add(getReportFromCursor(cursor));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadReports: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return reports;
	}

	
	/**
	 * Projects only the _id column, so the result holds just the session's report ids in ascending
	 * order, with no Report objects built.
	 */
	@Override
	public synchronized ArrayList<Long> loadLightReports(long sessionId) {
		ArrayList<Long> lightReports = new ArrayList<Long>();
		String[] columns = new String[] { "_id" };
		final String selection = "sessionid"
				+ "=" + sessionId;
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(
					ReportsFields.REPORT_CONTENT_URI,
					columns,
					selection,
					null,
					BaseColumns._ID + " ASC");
			if(cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					lightReports.add(id);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadLightReports: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return lightReports;
	}

	/**
	 * The query has no sort order, so every row of the session is scanned to find the highest
	 * report number. The result is null when the session has no reports. On equal numbers the
	 * first row read is kept, because the comparison is strict.
	 */
	@Override
	public synchronized Report loadLastReport(long sessionId) {
		Report aReport = null;
		final String selection = new StringBuilder()
				.append("sessionid")
				.append("=")
				.append(sessionId)
				.toString();
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ReportsFields.REPORT_CONTENT_URI, null, selection, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				// lastReport starts from the first row, so the first pass of the loop compares
				// that row with itself and changes nothing.
				Report lastReport = getReportFromCursor(cursor);
				do {
					aReport = getReportFromCursor(cursor);
					if(aReport.getReport() > lastReport.getReport()) {
						lastReport = aReport;
					}
				} while(cursor.moveToNext());
				// aReport holds the last row read at this point, so it is replaced with the
				// maximum found.
				aReport = lastReport;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadLastReport: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return aReport;
	}
	
	/**
	 * Sorting by report in ascending order puts the largest number on the last row, so moveToLast
	 * reads the maximum directly. Example: report numbers 0, 1 and 2 give 2. The result is -1 when
	 * the session has no reports or the query fails.
	 */
	public synchronized int loadLastReportNumber(long sessionId) {
		int lastReportNumber = -1;
		String[] columns = new String[] { "report" };
		final String selection = "sessionid"
				+ "=" + sessionId;
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ReportsFields.REPORT_CONTENT_URI,
					columns,
					selection,
					null,
					"report" + " ASC");
			if(cursor != null) {
				if(cursor.moveToLast()) {
					lastReportNumber = cursor.getInt(cursor.getColumnIndex("report"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadLastReportNumber: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return lastReportNumber;
	}
	
	/**
	 * Looks up the base-station row for a report's serving cell and uses only the first matching
	 * row. The result is null when report is null, when tech is UNDEFINED, when mcc, mnc, lac/tac
	 * or cid is Integer.MAX_VALUE, when no row matches, or when the query fails.
	 */
	@Override
	public synchronized BtsRecord loadBtsRecord(Report report) {
		BtsRecord btsRecord = null;

		// The code treats Integer.MAX_VALUE as an unknown value. These checks keep it out of the
		// selection.
		if (report != null 
				&& report.getTech() != UNDEFINED
				&& report.getMcc() != Integer.MAX_VALUE
				&& report.getMnc() != Integer.MAX_VALUE
				&& report.getLacTac() != Integer.MAX_VALUE
				&& report.getCid() != Integer.MAX_VALUE) {
			// Example: a non-LTE report with mcc 250, mnc 1, lac 1234 and cid 5678 gives
			// "tech=<tech> AND mcc=250 AND mnc=1 AND lactac=1234 AND cid=5678 ". The trailing
			// space has no effect on the query.
			final StringBuilder selection = new StringBuilder();
			// LTE cells are looked up by node id, other technologies by LAC
			selection.append("tech")
					.append("=")
					.append(report.getTech())
					.append(" AND ")
					.append("mcc")
					.append("=")
					.append(report.getMcc())
					.append(" AND ")
					.append("mnc")
					.append("=")
					.append(report.getMnc())
					.append(" AND ")
					.append(report.getTech() == CellDataProcessor.LTE ?
							"nodeid" : "lactac")
					.append("=")
					.append(report.getTech() == CellDataProcessor.LTE ?
							report.getNodeId() : report.getLacTac())
					.append(" AND ")
					.append("cid")
					.append("=")
					.append(report.getCid())
					.append(" ");
			Cursor cursor = null;
			try {
				cursor = mContentResolver.query(
						ReportsFields.BTS_CONTENT_URI, 
						null, 
						selection.toString(),
						null,
						null);
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						btsRecord = getBtsRecordFromCursor(cursor);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception encountered while loadBtsRecord: " + e);
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return btsRecord;
	}

	/**
	 * Sets active to 0 on each session that has it at 1, and writes only the active column so the
	 * rest of each row stays as stored. The calls to the synchronized loadSessions and
	 * updateSessionFields re-enter this object's lock. An empty session table does nothing.
	 */
	private synchronized void deactivateAllSessions() {
		ArrayList<String> fieldsToUpdate = new ArrayList<String>();
		fieldsToUpdate.add("active");
		ArrayList<Session> sessions = loadSessions();
		if(sessions.size() > 0) {
			for (Session session : sessions) {
				if(session.getActive() == 1) {
					session.setActive(0);
					updateSessionFields(session, fieldsToUpdate);
				}
			}
		}
	}

	/**
	 * Returns neighbor rows with ids startId..stopId, both ends inclusive, in id order.
	 */
	@Override
	public synchronized ArrayList<Neighbor> loadNeighbors(
			long startId, long stopId) {
		ArrayList<Neighbor> neighbors = new ArrayList<Neighbor>();
		final String selection = BaseColumns._ID + " BETWEEN " + startId + " AND " + stopId;
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ReportsFields.NEIGHBOR_CONTENT_URI, null, selection, null, BaseColumns._ID + " ASC");
			if(cursor != null && cursor.moveToFirst()) {
				do {
					neighbors.add(getNeighborFromCursor(cursor));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadNeighbors: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return neighbors;
	}
	
	/**
	 * Works like loadLightReports but returns Neighbor objects. Only _id is queried, and
	 * getReducedNeighborFromCursor sets every other field to UNDEFINED.
	 */
	@Override
	public synchronized ArrayList<Neighbor> loadLightNeighbors(long sessionId) {
		ArrayList<Neighbor> reducedNeighbors = new ArrayList<Neighbor>();
		String[] columns = new String[] { "_id" };
		final String selection = "sessionid"
				+ "=" + sessionId;
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(
					ReportsFields.NEIGHBOR_CONTENT_URI,
					columns,
					selection,
					null,
					BaseColumns._ID + " ASC");
			if(cursor != null && cursor.moveToFirst()) {
				do {
					reducedNeighbors.add(getReducedNeighborFromCursor(cursor));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while loadLightNeighbors: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return reducedNeighbors;
	}

	/**
	 * Starts one store cycle on a new thread and marks a store as ongoing. Every call starts its
	 * own thread on the same StoreRunnable, whose run is synchronized, so the cycles execute one
	 * after another.
	 */
	public synchronized void getAndStoreData(boolean isScrOn){
		isStoreOngoing = true;
		runnable.setScrOn(isScrOn);
		new Thread(runnable).start();
	}

	/**
	 * Deactivation runs on a new thread, so the provider work stays off the caller's thread.
	 * SESSION_UPDATED is posted through mHandler only after deactivateAllSessions has returned.
	 */
	public synchronized void stopSessions(){
		Runnable deactivation = new Runnable() {
			@Override
			public void run() {
				deactivateAllSessions();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyListener(SESSION_UPDATED);
					}
				});
			}
		};
		new Thread(deactivation).start();
	}

	/**
	 * Picks the active session (active == 1) with the latest start time and stores one reading for
	 * it. Example: active sessions starting at 1000 and 2500, plus an inactive one at 3000, give
	 * the 2500 session. The running maximum starts at 0, so only positive start times can be
	 * picked, and on equal times the first row wins. With no active session, null is passed on.
	 */
	private synchronized long getContentData(boolean isScrOn){
		mSessions = loadSessions();
		long runningSessionLatestStartTime = 0;
		Session runningSessionLatest = null;
		if(mSessions.size() > 0) {
			for (Session session : mSessions) {
				if(session.getActive() == 1) {
					if(session.getStartTime()>runningSessionLatestStartTime) {
						runningSessionLatest = session;
						runningSessionLatestStartTime = session.getStartTime();
					}
				}
			}
		}
		return storeAllData(runningSessionLatest, isScrOn);
	}

	/**
	 * Takes one reading and broadcasts it. When currentSession is non-null, it also appends the
	 * reading to that session. The session's counters, bounds, name and stop time are changed in
	 * memory and written to its row in the same batch that inserts the report. The result is the
	 * new report's row id, or 0 when there is no session or the batch fails.
	 */
	public synchronized long storeAllData(Session currentSession, boolean isScrOn){
		// Taken before the reading starts. The same value becomes the report's sysTime and the
		// session's stopTime.
		long completedTime = System.currentTimeMillis();

		long id = 0;

		// Called before getReport and getNeighbors, which read from the same processor.
		mCellDataProcessor.getCellData(isScrOn);

		Report mainReport = mCellDataProcessor.getReport();

		BtsRecord record = null;

		// Same guards and selection as loadBtsRecord. They are repeated here so that the matched
		// record's fields can be copied onto mainReport.
		if (mainReport.getTech() != UNDEFINED
				&& mainReport.getMcc() != Integer.MAX_VALUE
				&& mainReport.getMnc() != Integer.MAX_VALUE
				&& mainReport.getLacTac() != Integer.MAX_VALUE
				&& mainReport.getCid() != Integer.MAX_VALUE) {
			final StringBuilder selection = new StringBuilder();
			selection.append("tech")
					.append("=")
					.append(mainReport.getTech())
					.append(" AND ")
					.append("mcc")
					.append("=")
					.append(mainReport.getMcc())
					.append(" AND ")
					.append("mnc")
					.append("=")
					.append(mainReport.getMnc())
					.append(" AND ")
					.append(mainReport.getTech() == CellDataProcessor.LTE ?
							"nodeid" : "lactac")
					.append("=")
					.append(mainReport.getTech() == CellDataProcessor.LTE ?
							mainReport.getNodeId() : mainReport.getLacTac())
					.append(" AND ")
					.append("cid")
					.append("=")
					.append(mainReport.getCid())
					.append(" ");
			Cursor cursorBts = null;
			try {
				cursorBts = mContentResolver.query(
						ReportsFields.BTS_CONTENT_URI,
						null,
						selection.toString(),
						null,
						null);
				if(cursorBts!=null) {
					if(cursorBts.moveToFirst()) {
						// A failure while mapping or copying is printed and skipped. record stays
						// null only if getBtsRecordFromCursor itself threw.
						try {
							record = getBtsRecordFromCursor(cursorBts);
							// take band and ARFCN from the BTS base only when the modem gave none
							String band = record.getBand();
							if (band!=null && band.length()>0 && mainReport.getArfcn() == Integer.MAX_VALUE) {
								mainReport.setBand(band);
							}
							int arfcn = record.getArfcn();
							if (arfcn>0 && mainReport.getArfcn() == Integer.MAX_VALUE) {
								mainReport.setArfcn(arfcn);
							}
							// Site coordinates are copied even when they are unknown. When the BTS
							// row has no sitelat or sitelong, they arrive here as
							// Double.MAX_VALUE.
							mainReport.setClat(record.getSiteLat());
							mainReport.setClong(record.getSiteLong());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception encountered while loadBtsRecord: " + e);
			} finally {
				if(cursorBts!=null) {
					cursorBts.close();
				}
			}
		}

		ArrayList<Neighbor> neighbors = mCellDataProcessor.getNeighbors();

		// The broadcast goes out on every call, whether or not a session is recording. It carries
		// the report, the neighbors, the SIM operator name and the matched BTS record, which is
		// null when nothing matched.
		Intent intent = new Intent();
		// FLAG_RECEIVER_REPLACE_PENDING lets a newer reading replace one still queued for a
		// receiver, and FLAG_RECEIVER_FOREGROUND delivers it at foreground priority.
		intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_FROM_BACKGROUND);
		intent.putExtra(REPORT, mainReport);
		intent.putParcelableArrayListExtra(NEIGHBORS, neighbors);
		intent.putExtra(OPERATOR_NAME, mCellDataProcessor.getSimOperatorName());
		intent.putExtra(BTS_RECORD, record);
		intent.setAction(BROADCAST_CELL_DATA);
		// Sent before the session fields below are set, so receivers get a report without this
		// cycle's session id, report number, system time or traffic byte counts.
		mAppContext.sendBroadcast(intent);

		if(currentSession != null) {
			long sessionId = currentSession.getId();
			// rNum is the number of reports already in the session, read before this tech's
			// counter is incremented, so report numbers start at 0. Example: gsm 3, umts 1, lte 0
			// and unknown 2 give this report number 6, and the session then holds 7.
			int rNum = currentSession.getGsmRepNum() +
					currentSession.getUmtsRepNum() +
					currentSession.getLteRepNum() +
					currentSession.getUnknRepNum();

			// TrafficStats returns cumulative mobile byte counts since boot, not the traffic of
			// this reading. When dataAct is UNDEFINED, both counts are stored as 0.
			if(mainReport.getDataAct() != UNDEFINED) {
				long txBytes = TrafficStats.getMobileTxBytes();
				long rxBytes = TrafficStats.getMobileRxBytes();
				mainReport.setDataRx(rxBytes);
				mainReport.setDataTx(txBytes);
			} else {
				mainReport.setDataRx(0);
				mainReport.setDataTx(0);
			}

			mainReport.setSessionId(sessionId);
			mainReport.setReport(rNum);
			mainReport.setSysTime(completedTime);

			for (int i = 0; i < neighbors.size(); i++) {
				neighbors.get(i).setSessionId(sessionId);
			}

			currentSession.setStopTime(completedTime);

			// rNum 0 marks the session's first report. Only that batch also sets startrepid and
			// sessionname, through the first-update builder chosen below.
			boolean isFirstReport = rNum == 0;
			// Any tech outside GSM, WCDMA and LTE, including UNDEFINED, is counted as unknown.
			switch (mainReport.getTech()) {
				case CellDataProcessor.GSM:
					currentSession.setGsmRepNum(
							currentSession.getGsmRepNum()+1);
					break;
				case CellDataProcessor.WCDMA:
					currentSession.setUmtsRepNum(
							currentSession.getUmtsRepNum()+1);
					break;
				case CellDataProcessor.LTE:
					currentSession.setLteRepNum(
							currentSession.getLteRepNum()+1);
					break;
				default:
					currentSession.setUnknRepNum(
							currentSession.getUnknRepNum()+1);
					break;
			}

			// Bounds move only for readings with gps == 1. A bound equal to UNDEFINED counts as
			// unset and takes the first coordinate; fillSessionValues stores -1 for a fresh
			// session's zero bounds. Example: latMin and latMax at -1 with lat 55.7 both become
			// 55.7. A later lat of 55.9 raises only latMax.
			if(mainReport.getGps() == 1) {
				if((currentSession.getLatMin() > mainReport.getLat()) 
						| (currentSession.getLatMin() == UNDEFINED)) {
					currentSession.setLatMin(
							mainReport.getLat());
				}
				if((currentSession.getLongMin() > mainReport.getLong()) 
						| (currentSession.getLongMin() == UNDEFINED)) {
					currentSession.setLongMin(
							mainReport.getLong());
				}
				if((currentSession.getLatMax() < mainReport.getLat()) 
						| (currentSession.getLatMax() == UNDEFINED)) {
					currentSession.setLatMax(
							mainReport.getLat());
				}
				if((currentSession.getLongMax() < mainReport.getLong()) 
						| (currentSession.getLongMax() == UNDEFINED)) {
					currentSession.setLongMax(
							mainReport.getLong());
				}
			}

			// fillSessionValues stores "-1" for a session without a name, so here the name becomes
			// the localized Session string plus the row id; id 12 gives that word followed by "
			// 12". The new name is saved only by addOpFirstUpdateForSession, the one builder that
			// writes sessionname.
			if (currentSession.getSessionName().equals(Integer.toString(UNDEFINED))) {
				String sessionName = mAppContext.getString(R.string.Session) + " " + currentSession.getId();
				currentSession.setSessionName(sessionName);
			}

			// rssiStat increments a bucket on the same object and returns it, so this reassignment
			// keeps currentSession pointing at the same session.
			currentSession = rssiStat(currentSession, mainReport.getRssi(), mainReport.getTech());

			// Order in ops matters. The report insert is operation 0, and the session update takes
			// stoprepid, plus startrepid on the first report, from operation 0's result through a
			// back reference.
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			addOpInsertForReportNoNeighbors(ops, mainReport);

			if (isFirstReport) {
				addOpFirstUpdateForSession(ops, currentSession, 0);
			} else {
				addOpUpdateForSession(ops, currentSession, 0);
			}

			try {
				ContentProviderResult[] providerResult = mContentResolver.applyBatch("ru.draritix.netmonitor.provider", ops);
				// parseId reads the trailing id segment of the inserted report's URI. If
				// applyBatch throws, id keeps its 0.
				Uri uri = providerResult[0].uri; //report uri
				id = ContentUris.parseId(uri);
			} catch (Exception e) {
				Log.e(TAG, "Exception encountered while inserting report: " + e);
			}

		}

		return id;
	}

	/**
	 * Adds one to the histogram bucket for this reading's signal value and returns the same
	 * session. Integer.MAX_VALUE counts nowhere, and neither does a tech that has no case here.
	 * GSM and WCDMA use ten buckets, 5 wide, from <= -110 up to > -70, and skip exactly -113. LTE
	 * uses ten buckets from <= -120 up to > -80 and skips no value. Example: GSM -97 lies in
	 * (-100, -95], so gsmRssi95 grows; LTE -118 goes to lteRsrp115.
	 */
	private synchronized Session rssiStat(Session session, int rssi, int tech){
		if(rssi != Integer.MAX_VALUE) {
			switch (tech) {
			case CellDataProcessor.GSM:
				// Only the exact value -113 is left out. -114 still counts in the <= -110 bucket.
				if(rssi != -113) {
					if(rssi <= -110) {
						session.setGsmRssi110(
								session.getGsmRssi110()+1);
					}
					if(rssi > -110 && rssi <= -105) {
						session.setGsmRssi105(
								session.getGsmRssi105()+1);
					}
					if(rssi > -105 && rssi <= -100) {
						session.setGsmRssi100(
								session.getGsmRssi100()+1);
					}
					if(rssi > -100 && rssi <= -95) {
						session.setGsmRssi95(
								session.getGsmRssi95()+1);
					}
					if(rssi > -95 && rssi <= -90) {
						session.setGsmRssi90(
								session.getGsmRssi90()+1);
					}
					if(rssi > -90 && rssi <= -85) {
						session.setGsmRssi85(
								session.getGsmRssi85()+1);
					}
					if(rssi > -85 && rssi <= -80) {
						session.setGsmRssi80(
								session.getGsmRssi80()+1);
					}
					if(rssi > -80 && rssi <= -75) {
						session.setGsmRssi75(
								session.getGsmRssi75()+1);
					}
					if(rssi > -75 && rssi <= -70) {
						session.setGsmRssi70(
								session.getGsmRssi70()+1);
					}
					if(rssi > -70) {
						session.setGsmRssi0(
								session.getGsmRssi0()+1);
					}
				}
				break;
			case CellDataProcessor.WCDMA:
				if(rssi != -113) {
					if(rssi <= -110) {
						session.setUmtsRssi110(
								session.getUmtsRssi110()+1);
					}
					if(rssi > -110 && rssi <= -105) {
						session.setUmtsRssi105(
								session.getUmtsRssi105()+1);
					}
					if(rssi > -105 && rssi <= -100) {
						session.setUmtsRssi100(
								session.getUmtsRssi100()+1);
					}
					if(rssi > -100 && rssi <= -95) {
						session.setUmtsRssi95(
								session.getUmtsRssi95()+1);
					}
					if(rssi > -95 && rssi <= -90) {
						session.setUmtsRssi90(
								session.getUmtsRssi90()+1);
					}
					if(rssi > -90 && rssi <= -85) {
						session.setUmtsRssi85(
								session.getUmtsRssi85()+1);
					}
					if(rssi > -85 && rssi <= -80) {
						session.setUmtsRssi80(
								session.getUmtsRssi80()+1);
					}
					if(rssi > -80 && rssi <= -75) {
						session.setUmtsRssi75(
								session.getUmtsRssi75()+1);
					}
					if(rssi > -75 && rssi <= -70) {
						session.setUmtsRssi70(
								session.getUmtsRssi70()+1);
					}
					if(rssi > -70) {
						session.setUmtsRssi0(
								session.getUmtsRssi0()+1);
					}
				}
				break;
			case CellDataProcessor.LTE:
				if(rssi <= -120) {
					session.setLteRsrp120(
							session.getLteRsrp120()+1);
				}
				if(rssi > -120 && rssi <= -115) {
					session.setLteRsrp115(
							session.getLteRsrp115()+1);
				}
				if(rssi > -115 && rssi <= -110) {
					session.setLteRsrp110(
							session.getLteRsrp110()+1);
				}
				if(rssi > -110 && rssi <= -105) {
					session.setLteRsrp105(
							session.getLteRsrp105()+1);
				}
				if(rssi > -105 && rssi <= -100) {
					session.setLteRsrp100(
							session.getLteRsrp100()+1);
				}
				if(rssi > -100 && rssi <= -95) {
					session.setLteRsrp95(
							session.getLteRsrp95()+1);
				}
				if(rssi > -95 && rssi <= -90) {
					session.setLteRsrp90(
							session.getLteRsrp90()+1);
				}
				if(rssi > -90 && rssi <= -85) {
					session.setLteRsrp85(
							session.getLteRsrp85()+1);
				}
				if(rssi > -85 && rssi <= -80) {
					session.setLteRsrp80(
							session.getLteRsrp80()+1);
				}
				if(rssi > -80) {
					session.setLteRsrp0(
							session.getLteRsrp0()+1);
				}
				break;
			default:
				break;
			}
		}
		return session;
	}

	/**
	 * Queues an update of the session row that writes every statistic plus startrepid, stoprepid
	 * and sessionname. reportBackRef is the index in ops of the report insert. Both rep id columns
	 * take that insert's new row id, so after its first report a session starts and stops at that
	 * report.
	 */
	private synchronized void addOpFirstUpdateForSession(ArrayList<ContentProviderOperation> ops,
			Session session, int reportBackRef) {
		ContentProviderOperation.Builder bOps;
		bOps = ContentProviderOperation.newUpdate(
				ContentUris.withAppendedId(ReportsFields.SESSION_CONTENT_URI, session.getId()));
		bOps.withValueBackReference("startrepid", reportBackRef);
		bOps.withValueBackReference("stoprepid", reportBackRef);
		bOps.withValue("sessionname", session.getSessionName());
		bOps.withValue("stoptime", session.getStopTime());
		bOps.withValue("gsmrepnum", session.getGsmRepNum());
		bOps.withValue("umtsrepnum", session.getUmtsRepNum());
		bOps.withValue("lterepnum", session.getLteRepNum());
		bOps.withValue("unknrepnum", session.getUnknRepNum());
		bOps.withValue("latmin", session.getLatMin());
		bOps.withValue("latmax", session.getLatMax());
		bOps.withValue("longmin", session.getLongMin());
		bOps.withValue("longmax", session.getLongMax());

		bOps.withValue("gsmrssi110", session.getGsmRssi110());
		bOps.withValue("gsmrssi105", session.getGsmRssi105());
		bOps.withValue("gsmrssi100", session.getGsmRssi100());
		bOps.withValue("gsmrssi95", session.getGsmRssi95());
		bOps.withValue("gsmrssi90", session.getGsmRssi90());
		bOps.withValue("gsmrssi85", session.getGsmRssi85());
		bOps.withValue("gsmrssi80", session.getGsmRssi80());
		bOps.withValue("gsmrssi75", session.getGsmRssi75());
		bOps.withValue("gsmrssi70", session.getGsmRssi70());
		bOps.withValue("gsmrssi0", session.getGsmRssi0());

		bOps.withValue("umtsrssi110", session.getUmtsRssi110());
		bOps.withValue("umtsrssi105", session.getUmtsRssi105());
		bOps.withValue("umtsrssi100", session.getUmtsRssi100());
		bOps.withValue("umtsrssi95", session.getUmtsRssi95());
		bOps.withValue("umtsrssi90", session.getUmtsRssi90());
		bOps.withValue("umtsrssi85", session.getUmtsRssi85());
		bOps.withValue("umtsrssi80", session.getUmtsRssi80());
		bOps.withValue("umtsrssi75", session.getUmtsRssi75());
		bOps.withValue("umtsrssi70", session.getUmtsRssi70());
		bOps.withValue("umtsrssi0", session.getUmtsRssi0());

		bOps.withValue("ltersrp120", session.getLteRsrp120());
		bOps.withValue("ltersrp115", session.getLteRsrp115());
		bOps.withValue("ltersrp110", session.getLteRsrp110());
		bOps.withValue("ltersrp105", session.getLteRsrp105());
		bOps.withValue("ltersrp100", session.getLteRsrp100());
		bOps.withValue("ltersrp95", session.getLteRsrp95());
		bOps.withValue("ltersrp90", session.getLteRsrp90());
		bOps.withValue("ltersrp85", session.getLteRsrp85());
		bOps.withValue("ltersrp80", session.getLteRsrp80());
		bOps.withValue("ltersrp0", session.getLteRsrp0());

		// Lets the provider yield its transaction after this operation, if it supports yielding.
		bOps.withYieldAllowed(true);
		ops.add(bOps.build());
	}

	/**
	 * Same as addOpFirstUpdateForSession, except that startrepid and sessionname are not written.
	 * Later reports therefore only move stoprepid to the newest report.
	 */
	private synchronized void addOpUpdateForSession(ArrayList<ContentProviderOperation> ops,
			Session session, int reportBackRef) {
		ContentProviderOperation.Builder bOps;
		bOps = ContentProviderOperation.newUpdate(
				ContentUris.withAppendedId(ReportsFields.SESSION_CONTENT_URI, session.getId()));
		bOps.withValueBackReference("stoprepid", reportBackRef);
		bOps.withValue("stoptime", session.getStopTime());
		bOps.withValue("gsmrepnum", session.getGsmRepNum());
		bOps.withValue("umtsrepnum", session.getUmtsRepNum());
		bOps.withValue("lterepnum", session.getLteRepNum());
		bOps.withValue("unknrepnum", session.getUnknRepNum());
		bOps.withValue("latmin", session.getLatMin());
		bOps.withValue("latmax", session.getLatMax());
		bOps.withValue("longmin", session.getLongMin());
		bOps.withValue("longmax", session.getLongMax());

		bOps.withValue("gsmrssi110", session.getGsmRssi110());
		bOps.withValue("gsmrssi105", session.getGsmRssi105());
		bOps.withValue("gsmrssi100", session.getGsmRssi100());
		bOps.withValue("gsmrssi95", session.getGsmRssi95());
		bOps.withValue("gsmrssi90", session.getGsmRssi90());
		bOps.withValue("gsmrssi85", session.getGsmRssi85());
		bOps.withValue("gsmrssi80", session.getGsmRssi80());
		bOps.withValue("gsmrssi75", session.getGsmRssi75());
		bOps.withValue("gsmrssi70", session.getGsmRssi70());
		bOps.withValue("gsmrssi0", session.getGsmRssi0());

		bOps.withValue("umtsrssi110", session.getUmtsRssi110());
		bOps.withValue("umtsrssi105", session.getUmtsRssi105());
		bOps.withValue("umtsrssi100", session.getUmtsRssi100());
		bOps.withValue("umtsrssi95", session.getUmtsRssi95());
		bOps.withValue("umtsrssi90", session.getUmtsRssi90());
		bOps.withValue("umtsrssi85", session.getUmtsRssi85());
		bOps.withValue("umtsrssi80", session.getUmtsRssi80());
		bOps.withValue("umtsrssi75", session.getUmtsRssi75());
		bOps.withValue("umtsrssi70", session.getUmtsRssi70());
		bOps.withValue("umtsrssi0", session.getUmtsRssi0());

		bOps.withValue("ltersrp120", session.getLteRsrp120());
		bOps.withValue("ltersrp115", session.getLteRsrp115());
		bOps.withValue("ltersrp110", session.getLteRsrp110());
		bOps.withValue("ltersrp105", session.getLteRsrp105());
		bOps.withValue("ltersrp100", session.getLteRsrp100());
		bOps.withValue("ltersrp95", session.getLteRsrp95());
		bOps.withValue("ltersrp90", session.getLteRsrp90());
		bOps.withValue("ltersrp85", session.getLteRsrp85());
		bOps.withValue("ltersrp80", session.getLteRsrp80());
		bOps.withValue("ltersrp0", session.getLteRsrp0());

		bOps.withYieldAllowed(true);
		ops.add(bOps.build());
	}

	/**
	 * nStartId and nStopId are indices of earlier operations in the same batch, not row ids. Each
	 * column receives the row id that the referenced operation produced. Example: with neighbor
	 * inserts at positions 0 and 3, passing 0 and 3 stores the ids of those two rows.
	 */
	private synchronized void addOpInsertForReport(ArrayList<ContentProviderOperation> ops,
			Report newReport, int nStartId, int nStopId) {
		ContentProviderOperation.Builder bOps;
			bOps = ContentProviderOperation.newInsert(ReportsFields.REPORT_CONTENT_URI);
			bOps.withValueBackReference("nstartid", nStartId);
			bOps.withValueBackReference("nstopid", nStopId);
			bOps.withValue("sessionid", newReport.getSessionId());
			bOps.withValue("report", newReport.getReport());
			bOps.withValue("systime", newReport.getSysTime());
			bOps.withValue("simstate", newReport.getSimState());
			bOps.withValue("netopname", newReport.getNetOpName());
			bOps.withValue("netopcode", newReport.getNetOpCode());
			bOps.withValue("roaming", newReport.getRoaming());
			bOps.withValue("nettype", newReport.getNetType());
			bOps.withValue("callstate", newReport.getCallState());
			bOps.withValue("datastate", newReport.getDataState());
			bOps.withValue("dataact", newReport.getDataAct());
			bOps.withValue("datarx", newReport.getDataRx());
			bOps.withValue("datatx", newReport.getDataTx());
			bOps.withValue("ngsm", newReport.getNgsm());
			bOps.withValue("numts", newReport.getNumts());
			bOps.withValue("nlte", newReport.getNlte());
			bOps.withValue("nrssi", newReport.getNrssi());
			bOps.withValue("nregcells", newReport.getNregCells());
			bOps.withValue("tech", newReport.getTech());
			bOps.withValue("mcc", newReport.getMcc());
			bOps.withValue("mnc", newReport.getMnc());
			bOps.withValue("lactac", newReport.getLacTac());
			bOps.withValue("nodeid", newReport.getNodeId());
			bOps.withValue("cid", newReport.getCid());
			bOps.withValue("pscpci", newReport.getPscPci());
			bOps.withValue("rssi", newReport.getRssi());
			bOps.withValue("rsrq", newReport.getRsrq());
			bOps.withValue("rssnr", newReport.getRssnr());
			bOps.withValue("slev", newReport.getSlev());
			bOps.withValue("gps", newReport.getGps());
			bOps.withValue("accur", newReport.getAccur());
			bOps.withValue("lat", newReport.getLat());
			bOps.withValue("long", newReport.getLong());
			bOps.withValue("clat", newReport.getClat());
			bOps.withValue("clong", newReport.getClong());
			bOps.withValue("band", newReport.getBand());
			bOps.withValue("arfcn", newReport.getArfcn());
		ops.add(bOps.build());
	}

	/**
	 * Writes the same columns as addOpInsertForReport, but nstartid and nstopid are fixed at -1,
	 * so the report points at no neighbor range. storeAllData adds it first in ops, because the
	 * session update back-references index 0.
	 */
	private synchronized void addOpInsertForReportNoNeighbors(ArrayList<ContentProviderOperation> ops,
												   Report newReport) {
		ContentProviderOperation.Builder bOps;
		bOps = ContentProviderOperation.newInsert(ReportsFields.REPORT_CONTENT_URI);
		bOps.withValue("nstartid", -1);
		bOps.withValue("nstopid", -1);
		bOps.withValue("sessionid", newReport.getSessionId());
		bOps.withValue("report", newReport.getReport());
		bOps.withValue("systime", newReport.getSysTime());
		bOps.withValue("simstate", newReport.getSimState());
		bOps.withValue("netopname", newReport.getNetOpName());
		bOps.withValue("netopcode", newReport.getNetOpCode());
		bOps.withValue("roaming", newReport.getRoaming());
		bOps.withValue("nettype", newReport.getNetType());
		bOps.withValue("callstate", newReport.getCallState());
		bOps.withValue("datastate", newReport.getDataState());
		bOps.withValue("dataact", newReport.getDataAct());
		bOps.withValue("datarx", newReport.getDataRx());
		bOps.withValue("datatx", newReport.getDataTx());
		bOps.withValue("ngsm", newReport.getNgsm());
		bOps.withValue("numts", newReport.getNumts());
		bOps.withValue("nlte", newReport.getNlte());
		bOps.withValue("nrssi", newReport.getNrssi());
		bOps.withValue("nregcells", newReport.getNregCells());
		bOps.withValue("tech", newReport.getTech());
		bOps.withValue("mcc", newReport.getMcc());
		bOps.withValue("mnc", newReport.getMnc());
		bOps.withValue("lactac", newReport.getLacTac());
		bOps.withValue("nodeid", newReport.getNodeId());
		bOps.withValue("cid", newReport.getCid());
		bOps.withValue("pscpci", newReport.getPscPci());
		bOps.withValue("rssi", newReport.getRssi());
		bOps.withValue("rsrq", newReport.getRsrq());
		bOps.withValue("rssnr", newReport.getRssnr());
		bOps.withValue("slev", newReport.getSlev());
		bOps.withValue("gps", newReport.getGps());
		bOps.withValue("accur", newReport.getAccur());
		bOps.withValue("lat", newReport.getLat());
		bOps.withValue("long", newReport.getLong());
		bOps.withValue("clat", newReport.getClat());
		bOps.withValue("clong", newReport.getClong());
		bOps.withValue("band", newReport.getBand());
		bOps.withValue("arfcn", newReport.getArfcn());
		ops.add(bOps.build());
	}

	/**
	 * Fills ContentValues with report columns. Unlike the batch builders, it writes no neighbor
	 * counts, no neighbor id range and no traffic byte counts.
	 */
	private synchronized void fillReportValues(Report newReport, ContentValues values) {
		values.put("sessionid", newReport.getSessionId());
		values.put("report", newReport.getReport());
		values.put("systime", newReport.getSysTime());
		values.put("simstate", newReport.getSimState());
		values.put("netopname", newReport.getNetOpName());
		values.put("netopcode", newReport.getNetOpCode());
		values.put("roaming", newReport.getRoaming());
		values.put("nettype", newReport.getNetType());
		values.put("callstate", newReport.getCallState());
		values.put("datastate", newReport.getDataState());
		values.put("dataact", newReport.getDataAct());
		values.put("nregcells", newReport.getNregCells());
		values.put("tech", newReport.getTech());
		values.put("mcc", newReport.getMcc());
		values.put("mnc", newReport.getMnc());
		values.put("lactac", newReport.getLacTac());
		values.put("nodeid", newReport.getNodeId());
		values.put("cid", newReport.getCid());
		values.put("pscpci", newReport.getPscPci());
		values.put("rssi", newReport.getRssi());
		values.put("rsrq", newReport.getRsrq());
		values.put("rssnr", newReport.getRssnr());
		values.put("slev", newReport.getSlev());
		values.put("gps", newReport.getGps());
		values.put("accur", newReport.getAccur());
		values.put("lat", newReport.getLat());
		values.put("long", newReport.getLong());
		values.put("clat", newReport.getClat());
		values.put("clong", newReport.getClong());
		values.put("band", newReport.getBand());
		values.put("arfcn", newReport.getArfcn());
	}

	/**
	 * Queues one neighbor insert. A later addOpInsertForReport in the same batch can
	 * back-reference the row id it yields.
	 */
	private synchronized void addOpInsertForNeighbor(ArrayList<ContentProviderOperation> ops,
			Neighbor newNeighbor) {
		ContentProviderOperation.Builder bOps = ContentProviderOperation.newInsert(ReportsFields.NEIGHBOR_CONTENT_URI);

		bOps.withValue("sessionid", newNeighbor.getSessionId());
		bOps.withValue("tech", newNeighbor.getTech());
		bOps.withValue("cidpscpci", newNeighbor.getCidPscPci());
		bOps.withValue("rssi", newNeighbor.getRssi());
		bOps.withValue("rsrq", newNeighbor.getRsrq());

		ops.add(bOps.build());
	}

	/**
	 * The ContentValues form of the five columns that addOpInsertForNeighbor writes.
	 */
	@SuppressWarnings("unused")
	private synchronized void fillNeighborValues(Neighbor newNeighbor, ContentValues values) {
		values.put("sessionid", newNeighbor.getSessionId());
		values.put("tech", newNeighbor.getTech());
		values.put("cidpscpci", newNeighbor.getCidPscPci());
		values.put("rssi", newNeighbor.getRssi());
		values.put("rsrq", newNeighbor.getRsrq());
	}

	/**
	 * Queries the item URI for session id, so only the first row is used. The result is null when
	 * no row exists or the query fails.
	 */
	@Override
	public synchronized Session loadSession(long id) {
		Session aSession = null;
		Uri uri = ContentUris.withAppendedId(ReportsFields.SESSION_CONTENT_URI, id);
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(uri, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				aSession = getSessionFromCursor(cursor);
			}
		} catch(Exception e) {
			Log.e(TAG, "Exception encountered while loadSession: " + e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return aSession;
	}
	
	/**
	 * Builds a new active session that starts now with every RSSI/RSRP bucket at zero, then
	 * inserts it. The stored row is read back, so the returned object carries the
	 * provider-assigned id and the -1 defaults that fillSessionValues wrote for empty times and
	 * bounds. The result is null when the row cannot be read back.
	 */
	@Override
	public synchronized Session createSession() {
		Session aSession = new Session();
		// The result of addSessionData replaces aSession, so the settings below go on the object
		// it returns.
		aSession = mCellDataProcessor.addSessionData(aSession);
		aSession.setStartTime(System.currentTimeMillis());
		aSession.setActive(1);
		// Left as UNDEFINED until the first report's batch sets startrepid and stoprepid to that
		// report's row id.
		aSession.setStartRepId(UNDEFINED);
		aSession.setStopRepId(UNDEFINED);
		aSession.setGsmRssi0(0);
		aSession.setGsmRssi70(0);
		aSession.setGsmRssi75(0);
		aSession.setGsmRssi80(0);
		aSession.setGsmRssi85(0);
		aSession.setGsmRssi90(0);
		aSession.setGsmRssi95(0);
		aSession.setGsmRssi100(0);
		aSession.setGsmRssi105(0);
		aSession.setGsmRssi110(0);

		aSession.setUmtsRssi0(0);
		aSession.setUmtsRssi70(0);
		aSession.setUmtsRssi75(0);
		aSession.setUmtsRssi80(0);
		aSession.setUmtsRssi85(0);
		aSession.setUmtsRssi90(0);
		aSession.setUmtsRssi95(0);
		aSession.setUmtsRssi100(0);
		aSession.setUmtsRssi105(0);
		aSession.setUmtsRssi110(0);

		aSession.setLteRsrp0(0);
		aSession.setLteRsrp80(0);
		aSession.setLteRsrp85(0);
		aSession.setLteRsrp90(0);
		aSession.setLteRsrp95(0);
		aSession.setLteRsrp100(0);
		aSession.setLteRsrp105(0);
		aSession.setLteRsrp110(0);
		aSession.setLteRsrp115(0);
		aSession.setLteRsrp120(0);
		ContentValues values = new ContentValues();
		fillSessionValues(aSession, values);
		// insert sits outside the try, so an exception from it reaches the caller instead of
		// producing null.
		Uri uri = mContentResolver.insert(ReportsFields.SESSION_CONTENT_URI, values);
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(uri, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				aSession = getSessionFromCursor(cursor);
			} else {
				aSession = null;
			}
		} catch(Exception e) {
			Log.e(TAG, "Exception encountered while createSession: " + e);
			aSession = null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return aSession;
	}

	/**
	 * Deletes the given sessions, and every report and neighbor row whose sessionid is among them,
	 * in one applyBatch. A batch failure is logged, not thrown. Example: ids {4, 9} give " IN
	 * (4,9)", used as "_id IN (4,9)" for sessions and "sessionid IN (4,9)" for the other tables;
	 * HashSet order decides the order inside the list. At least one id is needed, because
	 * deleteCharAt removes the last comma.
	 */
	@Override
	public synchronized void deleteSessions(HashSet<Long> sessionIds) {
			StringBuilder condition = new StringBuilder();
			condition.append(" IN (");
			for (Long id : sessionIds) {
				condition.append(id + ",");
			}
			// Removes the trailing comma after the last id.
			condition.deleteCharAt(condition.lastIndexOf(","));
			condition.append(")");
			String sessionSelection = BaseColumns._ID + condition.toString();
			String reportSelection = "sessionid" + condition.toString();
			String neighborSelection = "sessionid" + condition.toString();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ContentProviderOperation.Builder bOps;
			bOps = ContentProviderOperation.newDelete(
					ReportsFields.SESSION_CONTENT_URI).withSelection(sessionSelection, null);
			ops.add(bOps.build());
			bOps = ContentProviderOperation.newDelete(
					ReportsFields.REPORT_CONTENT_URI).withSelection(reportSelection, null);
			ops.add(bOps.build());
			bOps = ContentProviderOperation.newDelete(
					ReportsFields.NEIGHBOR_CONTENT_URI).withSelection(neighborSelection, null);
			bOps.withYieldAllowed(true);
			ops.add(bOps.build());

			try {
				mContentResolver.applyBatch("ru.draritix.netmonitor.provider", ops);
			} catch (Exception e) {
				Log.e(TAG, "Exception encountered while deleting data: " + e);
			}
	}

	/**
	 * Maps the current row onto a new Session, column by column. It needs the full session column
	 * set, which the callers here get by querying with a null projection.
	 */
	private synchronized Session getSessionFromCursor(Cursor cursor) {
		Session session = new Session();
		session.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		session.setSessionName(cursor.getString(cursor.getColumnIndex("sessionname")));
		session.setStartTime(cursor.getLong(cursor.getColumnIndex("starttime")));
		session.setStopTime(cursor.getLong(cursor.getColumnIndex("stoptime")));
		session.setActive(cursor.getInt(cursor.getColumnIndex("active")));
		session.setImei(cursor.getString(cursor.getColumnIndex("imei")));
		session.setDevSw(cursor.getString(cursor.getColumnIndex("devsw")));
		session.setSimOpName(cursor.getString(cursor.getColumnIndex("simopname")));
		session.setSimOpCode(cursor.getString(cursor.getColumnIndex("simopcode")));
		session.setSimSerial(cursor.getString(cursor.getColumnIndex("simserial")));
		session.setImsi(cursor.getString(cursor.getColumnIndex("imsi")));
		session.setAndroidVer(cursor.getString(cursor.getColumnIndex("androidver")));
		session.setDevName(cursor.getString(cursor.getColumnIndex("devname")));
		session.setStartRepId(cursor.getLong(cursor.getColumnIndex("startrepid")));
		session.setStopRepId(cursor.getLong(cursor.getColumnIndex("stoprepid")));
		session.setLteRepNum(cursor.getInt(cursor.getColumnIndex("lterepnum")));
		session.setUmtsRepNum(cursor.getInt(cursor.getColumnIndex("umtsrepnum")));
		session.setGsmRepNum(cursor.getInt(cursor.getColumnIndex("gsmrepnum")));
		session.setUnknRepNum(cursor.getInt(cursor.getColumnIndex("unknrepnum")));
		session.setLatMin(cursor.getDouble(cursor.getColumnIndex("latmin")));
		session.setLatMax(cursor.getDouble(cursor.getColumnIndex("latmax")));
		session.setLongMin(cursor.getDouble(cursor.getColumnIndex("longmin")));
		session.setLongMax(cursor.getDouble(cursor.getColumnIndex("longmax")));

		session.setGsmRssi110(cursor.getInt(cursor.getColumnIndex("gsmrssi110")));
		session.setGsmRssi105(cursor.getInt(cursor.getColumnIndex("gsmrssi105")));
		session.setGsmRssi100(cursor.getInt(cursor.getColumnIndex("gsmrssi100")));
		session.setGsmRssi95(cursor.getInt(cursor.getColumnIndex("gsmrssi95")));
		session.setGsmRssi90(cursor.getInt(cursor.getColumnIndex("gsmrssi90")));
		session.setGsmRssi85(cursor.getInt(cursor.getColumnIndex("gsmrssi85")));
		session.setGsmRssi80(cursor.getInt(cursor.getColumnIndex("gsmrssi80")));
		session.setGsmRssi75(cursor.getInt(cursor.getColumnIndex("gsmrssi75")));
		session.setGsmRssi70(cursor.getInt(cursor.getColumnIndex("gsmrssi70")));
		session.setGsmRssi0(cursor.getInt(cursor.getColumnIndex("gsmrssi0")));

		session.setUmtsRssi110(cursor.getInt(cursor.getColumnIndex("umtsrssi110")));
		session.setUmtsRssi105(cursor.getInt(cursor.getColumnIndex("umtsrssi105")));
		session.setUmtsRssi100(cursor.getInt(cursor.getColumnIndex("umtsrssi100")));
		session.setUmtsRssi95(cursor.getInt(cursor.getColumnIndex("umtsrssi95")));
		session.setUmtsRssi90(cursor.getInt(cursor.getColumnIndex("umtsrssi90")));
		session.setUmtsRssi85(cursor.getInt(cursor.getColumnIndex("umtsrssi85")));
		session.setUmtsRssi80(cursor.getInt(cursor.getColumnIndex("umtsrssi80")));
		session.setUmtsRssi75(cursor.getInt(cursor.getColumnIndex("umtsrssi75")));
		session.setUmtsRssi70(cursor.getInt(cursor.getColumnIndex("umtsrssi70")));
		session.setUmtsRssi0(cursor.getInt(cursor.getColumnIndex("umtsrssi0")));

		session.setLteRsrp120(cursor.getInt(cursor.getColumnIndex("ltersrp120")));
		session.setLteRsrp115(cursor.getInt(cursor.getColumnIndex("ltersrp115")));
		session.setLteRsrp110(cursor.getInt(cursor.getColumnIndex("ltersrp110")));
		session.setLteRsrp105(cursor.getInt(cursor.getColumnIndex("ltersrp105")));
		session.setLteRsrp100(cursor.getInt(cursor.getColumnIndex("ltersrp100")));
		session.setLteRsrp95(cursor.getInt(cursor.getColumnIndex("ltersrp95")));
		session.setLteRsrp90(cursor.getInt(cursor.getColumnIndex("ltersrp90")));
		session.setLteRsrp85(cursor.getInt(cursor.getColumnIndex("ltersrp85")));
		session.setLteRsrp80(cursor.getInt(cursor.getColumnIndex("ltersrp80")));
		session.setLteRsrp0(cursor.getInt(cursor.getColumnIndex("ltersrp0")));
		return session;
	}

	private synchronized Neighbor getNeighborFromCursor(Cursor cursor) {
		Neighbor neighbor = new Neighbor();
		neighbor.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		neighbor.setSessionId(cursor.getLong(cursor.getColumnIndex("sessionid")));
		neighbor.setTech(cursor.getInt(cursor.getColumnIndex("tech")));
		neighbor.setCidPscPci(cursor.getInt(cursor.getColumnIndex("cidpscpci")));
		neighbor.setRssi(cursor.getInt(cursor.getColumnIndex("rssi")));
		neighbor.setRsrq(cursor.getInt(cursor.getColumnIndex("rsrq")));
		return neighbor;
	}

	/**
	 * Reads only _id, matching the one-column projection of loadLightNeighbors. Every other field
	 * is UNDEFINED.
	 */
	private synchronized Neighbor getReducedNeighborFromCursor(Cursor cursor) {
		Neighbor neighbor = new Neighbor();
		neighbor.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		neighbor.setSessionId(UNDEFINED);
		neighbor.setTech(UNDEFINED);
		neighbor.setCidPscPci(UNDEFINED);
		neighbor.setRssi(UNDEFINED);
		neighbor.setRsrq(UNDEFINED);
		return neighbor;
	}

	/**
	 * Reads every report column, including nstartid and nstopid, so it needs a query with a null
	 * projection, as the report loaders here use.
	 */
	private synchronized Report getReportFromCursor(Cursor cursor) {
		Report report = new Report();
		report.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		report.setSessionId(cursor.getLong(cursor.getColumnIndex("sessionid")));
		report.setReport(cursor.getInt(cursor.getColumnIndex("report")));
		report.setSysTime(cursor.getLong(cursor.getColumnIndex("systime")));
		report.setSimState(cursor.getInt(cursor.getColumnIndex("simstate")));
		report.setNetOpName(cursor.getString(cursor.getColumnIndex("netopname")));
		report.setNetOpCode(cursor.getString(cursor.getColumnIndex("netopcode")));
		report.setRoaming(cursor.getInt(cursor.getColumnIndex("roaming")));
		report.setNetType(cursor.getInt(cursor.getColumnIndex("nettype")));
		report.setCallState(cursor.getInt(cursor.getColumnIndex("callstate")));
		report.setDataState(cursor.getInt(cursor.getColumnIndex("datastate")));
		report.setDataAct(cursor.getInt(cursor.getColumnIndex("dataact")));
		report.setDataRx(cursor.getLong(cursor.getColumnIndex("datarx")));
		report.setDataTx(cursor.getLong(cursor.getColumnIndex("datatx")));
		report.setNstartId(cursor.getLong(cursor.getColumnIndex("nstartid")));
		report.setNstopId(cursor.getLong(cursor.getColumnIndex("nstopid")));
		report.setNgsm(cursor.getInt(cursor.getColumnIndex("ngsm")));
		report.setNumts(cursor.getInt(cursor.getColumnIndex("numts")));
		report.setNlte(cursor.getInt(cursor.getColumnIndex("nlte")));
		report.setNrssi(cursor.getInt(cursor.getColumnIndex("nrssi")));
		report.setNregCells(cursor.getInt(cursor.getColumnIndex("nregcells")));
		report.setTech(cursor.getInt(cursor.getColumnIndex("tech")));
		report.setMcc(cursor.getInt(cursor.getColumnIndex("mcc")));
		report.setMnc(cursor.getInt(cursor.getColumnIndex("mnc")));
		report.setLacTac(cursor.getInt(cursor.getColumnIndex("lactac")));
		report.setNodeId(cursor.getInt(cursor.getColumnIndex("nodeid")));
		report.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
		report.setPscPci(cursor.getInt(cursor.getColumnIndex("pscpci")));
		report.setRssi(cursor.getInt(cursor.getColumnIndex("rssi")));
		report.setRsrq(cursor.getInt(cursor.getColumnIndex("rsrq")));
		report.setRssnr(cursor.getInt(cursor.getColumnIndex("rssnr")));
		report.setSlev(cursor.getInt(cursor.getColumnIndex("slev")));
		report.setGps(cursor.getInt(cursor.getColumnIndex("gps")));
		report.setAccur(cursor.getInt(cursor.getColumnIndex("accur")));
		report.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
		report.setLong(cursor.getDouble(cursor.getColumnIndex("long")));
		report.setClat(cursor.getDouble(cursor.getColumnIndex("clat")));
		report.setClong(cursor.getDouble(cursor.getColumnIndex("clong")));
		report.setBand(cursor.getString(cursor.getColumnIndex("band")));
		report.setArfcn(cursor.getInt(cursor.getColumnIndex("arfcn")));
		return report;
	}

	/**
	 * The report counterpart of getReducedNeighborFromCursor: only _id is read. Numeric fields
	 * become UNDEFINED, text fields "-1", and nregcells 0.
	 */
	@SuppressWarnings("unused")
	private synchronized Report getReducedReportFromCursor(Cursor cursor) {
		Report report = new Report();
		report.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		report.setSessionId(UNDEFINED);
		report.setReport(UNDEFINED);
		report.setSysTime(UNDEFINED);
		report.setSimState(UNDEFINED);
		report.setNetOpName(Integer.toString(UNDEFINED));
		report.setNetOpCode(Integer.toString(UNDEFINED));
		report.setRoaming(UNDEFINED);
		report.setNetType(UNDEFINED);
		report.setCallState(UNDEFINED);
		report.setDataState(UNDEFINED);
		report.setDataAct(UNDEFINED);
		report.setNregCells(0);
		report.setTech(UNDEFINED);
		report.setMcc(UNDEFINED);
		report.setMnc(UNDEFINED);
		report.setLacTac(UNDEFINED);
		report.setNodeId(UNDEFINED);
		report.setCid(UNDEFINED);
		report.setPscPci(UNDEFINED);
		report.setRssi(UNDEFINED);
		report.setRsrq(UNDEFINED);
		report.setRssnr(UNDEFINED);
		report.setSlev(UNDEFINED);
		report.setGps(UNDEFINED);
		report.setAccur(UNDEFINED);
		report.setLat(UNDEFINED);
		report.setLong(UNDEFINED);
		report.setClat(UNDEFINED);
		report.setClong(UNDEFINED);
		report.setBand(Integer.toString(UNDEFINED));
		report.setArfcn(UNDEFINED);
		return report;
	}

	/**
	 * Optional columns are read as strings first, because getInt and getDouble give 0 for a NULL
	 * column, and 0 would look like a real value. NULL or empty values become Integer.MAX_VALUE or
	 * Double.MAX_VALUE instead. Example: an empty sitelat gives siteLat Double.MAX_VALUE. tech,
	 * mcc, mnc, lactac and cid are read as numbers directly.
	 */
	private synchronized BtsRecord getBtsRecordFromCursor(Cursor cursor) {
		BtsRecord btsRecord = new BtsRecord();
		btsRecord.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		btsRecord.setTech(cursor.getInt(cursor.getColumnIndex("tech")));
		btsRecord.setMcc(cursor.getInt(cursor.getColumnIndex("mcc")));
		btsRecord.setMnc(cursor.getInt(cursor.getColumnIndex("mnc")));
		btsRecord.setLacTac(cursor.getInt(cursor.getColumnIndex("lactac")));
		// empty optional columns are marked with MAX_VALUE
		String nodeId = cursor.getString(cursor.getColumnIndex("nodeid"));
		if(nodeId != null && nodeId.length() > 0) {
			btsRecord.setNodeId(cursor.getInt(cursor.getColumnIndex("nodeid")));
		} else {
			btsRecord.setNodeId(Integer.MAX_VALUE);
		}
		btsRecord.setCid(cursor.getInt(cursor.getColumnIndex("cid")));
		String psc_pci = cursor.getString(cursor.getColumnIndex("pscpci"));
		if(psc_pci != null && psc_pci.length() > 0) {
			btsRecord.setPscPci(cursor.getInt(cursor.getColumnIndex("pscpci")));
		} else {
			btsRecord.setPscPci(Integer.MAX_VALUE);
		}
		btsRecord.setBand(cursor.getString(cursor.getColumnIndex("band")));
		String arfcn = cursor.getString(cursor.getColumnIndex("arfcn"));
		if(arfcn != null && arfcn.length() > 0) {
			btsRecord.setArfcn(cursor.getInt(cursor.getColumnIndex("arfcn")));
		} else {
			btsRecord.setArfcn(Integer.MAX_VALUE);
		}
		btsRecord.setSiteName(cursor.getString(cursor.getColumnIndex("sitename")));
		String siteLat = cursor.getString(cursor.getColumnIndex("sitelat"));
		if(siteLat != null && siteLat.length() > 0) {
			btsRecord.setSiteLat(cursor.getDouble(cursor.getColumnIndex("sitelat")));
		} else {
			btsRecord.setSiteLat(Double.MAX_VALUE);
		}
		String siteLong = cursor.getString(cursor.getColumnIndex("sitelong"));
		if(siteLong != null && siteLong.length() > 0) {
			btsRecord.setSiteLong(cursor.getDouble(cursor.getColumnIndex("sitelong")));
		} else {
			btsRecord.setSiteLong(Double.MAX_VALUE);
		}
		btsRecord.setCellName(cursor.getString(cursor.getColumnIndex("cellname")));
		String azimuth = cursor.getString(cursor.getColumnIndex("azimuth"));
		if(azimuth != null && azimuth.length() > 0) {
			btsRecord.setAzimuth(cursor.getDouble(cursor.getColumnIndex("azimuth")));
		} else {
			btsRecord.setAzimuth(Double.MAX_VALUE);
		}
		String height = cursor.getString(cursor.getColumnIndex("height"));
		if(height != null && height.length() > 0) {
			btsRecord.setHeight(cursor.getDouble(cursor.getColumnIndex("height")));
		} else {
			btsRecord.setHeight(Double.MAX_VALUE);
		}
		String tiltmech = cursor.getString(cursor.getColumnIndex("tiltmech"));
		if(tiltmech != null && tiltmech.length() > 0) {
			btsRecord.setTiltMech(cursor.getDouble(cursor.getColumnIndex("tiltmech")));
		} else {
			btsRecord.setTiltMech(Double.MAX_VALUE);
		}
		String tiltel = cursor.getString(cursor.getColumnIndex("tiltel"));
		if(tiltel != null && tiltel.length() > 0) {
			btsRecord.setTiltEl(cursor.getDouble(cursor.getColumnIndex("tiltel")));
		} else {
			btsRecord.setTiltEl(Double.MAX_VALUE);
		}
		return btsRecord;
	}

	/**
	 * Turns a Session into ContentValues for an insert or a full update. Null text fields become
	 * "-1". Zero starttime, stoptime, startrepid, stoprepid and lat/long bounds become UNDEFINED.
	 * active, the counters and the buckets are written as they are. Example: a fresh session with
	 * latMin 0 is stored with latmin -1, which storeAllData later treats as unset.
	 */
	private synchronized void fillSessionValues(Session session, ContentValues values) {
		values.put("sessionname", session.getSessionName() == null ? Integer.toString(UNDEFINED) : session.getSessionName());
		values.put("starttime", session.getStartTime() == 0 ? UNDEFINED : session.getStartTime());
		values.put("stoptime", session.getStopTime() == 0 ? UNDEFINED : session.getStopTime());
		values.put("active", session.getActive() == 0 ? 0 : session.getActive());
		values.put("imei", session.getImei() == null ? Integer.toString(UNDEFINED) : session.getImei());
		values.put("devsw", session.getDevSw() == null ? Integer.toString(UNDEFINED) : session.getDevSw());
		values.put("simopname", session.getSimOpName() == null ? Integer.toString(UNDEFINED) : session.getSimOpName());
		values.put("simopcode", session.getSimOpCode() == null ? Integer.toString(UNDEFINED) : session.getSimOpCode());
		values.put("simserial", session.getSimSerial() == null ? Integer.toString(UNDEFINED) : session.getSimSerial());
		values.put("imsi", session.getImsi() == null ? Integer.toString(UNDEFINED) : session.getImsi());
		values.put("androidver", session.getAndroidVer() == null ? Integer.toString(UNDEFINED) : session.getAndroidVer());
		values.put("devname", session.getDevName() == null ? Integer.toString(UNDEFINED) : session.getDevName());
		values.put("startrepid", session.getStartRepId() == 0 ? UNDEFINED : session.getStartRepId());
		values.put("stoprepid", session.getStopRepId() == 0 ? UNDEFINED : session.getStopRepId());
		values.put("lterepnum", session.getLteRepNum() == 0 ? 0 : session.getLteRepNum());
		values.put("umtsrepnum", session.getUmtsRepNum() == 0 ? 0 : session.getUmtsRepNum());
		values.put("gsmrepnum", session.getGsmRepNum() == 0 ? 0 : session.getGsmRepNum());
		values.put("unknrepnum", session.getUnknRepNum() == 0 ? 0 : session.getUnknRepNum());
		values.put("latmin", session.getLatMin() == 0 ? UNDEFINED : session.getLatMin());
		values.put("latmax", session.getLatMax() == 0 ? UNDEFINED : session.getLatMax());
		values.put("longmin", session.getLongMin() == 0 ? UNDEFINED : session.getLongMin());
		values.put("longmax", session.getLongMax() == 0 ? UNDEFINED : session.getLongMax());

		values.put("gsmrssi110", session.getGsmRssi110() == 0 ? 0 : session.getGsmRssi110());
		values.put("gsmrssi105", session.getGsmRssi105() == 0 ? 0 : session.getGsmRssi105());
		values.put("gsmrssi100", session.getGsmRssi100() == 0 ? 0 : session.getGsmRssi100());
		values.put("gsmrssi95", session.getGsmRssi95() == 0 ? 0 : session.getGsmRssi95());
		values.put("gsmrssi90", session.getGsmRssi90() == 0 ? 0 : session.getGsmRssi90());
		values.put("gsmrssi85", session.getGsmRssi85() == 0 ? 0 : session.getGsmRssi85());
		values.put("gsmrssi80", session.getGsmRssi80() == 0 ? 0 : session.getGsmRssi80());
		values.put("gsmrssi75", session.getGsmRssi75() == 0 ? 0 : session.getGsmRssi75());
		values.put("gsmrssi70", session.getGsmRssi70() == 0 ? 0 : session.getGsmRssi70());
		values.put("gsmrssi0", session.getGsmRssi0() == 0 ? 0 : session.getGsmRssi0());

		values.put("umtsrssi110", session.getUmtsRssi110() == 0 ? 0 : session.getUmtsRssi110());
		values.put("umtsrssi105", session.getUmtsRssi105() == 0 ? 0 : session.getUmtsRssi105());
		values.put("umtsrssi100", session.getUmtsRssi100() == 0 ? 0 : session.getUmtsRssi100());
		values.put("umtsrssi95", session.getUmtsRssi95() == 0 ? 0 : session.getUmtsRssi95());
		values.put("umtsrssi90", session.getUmtsRssi90() == 0 ? 0 : session.getUmtsRssi90());
		values.put("umtsrssi85", session.getUmtsRssi85() == 0 ? 0 : session.getUmtsRssi85());
		values.put("umtsrssi80", session.getUmtsRssi80() == 0 ? 0 : session.getUmtsRssi80());
		values.put("umtsrssi75", session.getUmtsRssi75() == 0 ? 0 : session.getUmtsRssi75());
		values.put("umtsrssi70", session.getUmtsRssi70() == 0 ? 0 : session.getUmtsRssi70());
		values.put("umtsrssi0", session.getUmtsRssi0() == 0 ? 0 : session.getUmtsRssi0());

		values.put("ltersrp120", session.getLteRsrp120() == 0 ? 0 : session.getLteRsrp120());
		values.put("ltersrp115", session.getLteRsrp115() == 0 ? 0 : session.getLteRsrp115());
		values.put("ltersrp110", session.getLteRsrp110() == 0 ? 0 : session.getLteRsrp110());
		values.put("ltersrp105", session.getLteRsrp105() == 0 ? 0 : session.getLteRsrp105());
		values.put("ltersrp100", session.getLteRsrp100() == 0 ? 0 : session.getLteRsrp100());
		values.put("ltersrp95", session.getLteRsrp95() == 0 ? 0 : session.getLteRsrp95());
		values.put("ltersrp90", session.getLteRsrp90() == 0 ? 0 : session.getLteRsrp90());
		values.put("ltersrp85", session.getLteRsrp85() == 0 ? 0 : session.getLteRsrp85());
		values.put("ltersrp80", session.getLteRsrp80() == 0 ? 0 : session.getLteRsrp80());
		values.put("ltersrp0", session.getLteRsrp0() == 0 ? 0 : session.getLteRsrp0());
	}
	
	/**
	 * Copies only the named columns, as they are, without the -1 substitutions of
	 * fillSessionValues. Names outside the switch, such as startrepid, stoprepid, androidver,
	 * devname or any bucket, add nothing. Example: ["active"] yields a single value, which lets
	 * deactivateAllSessions leave the rest of the row as stored.
	 */
	private synchronized void fillSessionFieldsValues(Session session, ContentValues values, ArrayList<String> fields) {
		for (String field : fields) {
			switch (field) {
			case "sessionname":
				values.put(field, session.getSessionName());
				break;
			case "starttime":
				values.put(field, session.getStartTime());
				break;
			case "stoptime":
				values.put(field, session.getStopTime());
				break;
			case "active":
				values.put(field, session.getActive());
				break;
			case "imei":
				values.put(field, session.getImei());
				break;
			case "devsw":
				values.put(field, session.getDevSw());
				break;
			case "simopname":
				values.put(field, session.getSimOpName());
				break;
			case "simopcode":
				values.put(field, session.getSimOpCode());
				break;
			case "simserial":
				values.put(field, session.getSimSerial());
				break;
			case "imsi":
				values.put(field, session.getImsi());
				break;
			case "lterepnum":
				values.put(field, session.getLteRepNum());
				break;
			case "umtsrepnum":
				values.put(field, session.getUmtsRepNum());
				break;
			case "gsmrepnum":
				values.put(field, session.getGsmRepNum());
				break;
			case "unknrepnum":
				values.put(field, session.getUnknRepNum());
				break;
			case "latmin":
				values.put(field, session.getLatMin());
				break;
			case "latmax":
				values.put(field, session.getLatMax());
				break;
			case "longmin":
				values.put(field, session.getLongMin());
				break;
			case "longmax":
				values.put(field, session.getLongMax());
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Rewrites every column of row session.getId() through fillSessionValues and returns the
	 * provider's count of updated rows, or 0 after logging an exception. Zero values are stored as
	 * -1, so a stop time of 0 is written as -1.
	 */
	@Override
	public synchronized int updateSession(Session session) {
		ContentValues values = new ContentValues();
		fillSessionValues(session, values);
		try {
			return mContentResolver.update(
					ContentUris.withAppendedId(ReportsFields.SESSION_CONTENT_URI,	session.getId()),
					values,
					null,
					null);
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while updateSession: " + e);
		}
		return 0;
	}

	/**
	 * Partial update that writes only the listed fields. It returns the row count, or 0 after
	 * logging an exception.
	 */
	@Override
	public synchronized int updateSessionFields(Session session, ArrayList<String> sessionFields) {
		ContentValues values = new ContentValues();
		fillSessionFieldsValues(session, values, sessionFields);
		try {
			return mContentResolver.update(
					ContentUris.withAppendedId(ReportsFields.SESSION_CONTENT_URI,	session.getId()),
					values,
					null,
					null);
		} catch (Exception e) {
			Log.e(TAG, "Exception encountered while updateSessionFields: " + e);
		}
		return 0;
	}

	/**
	 * Not synchronized; it returns the field as last seen by the calling thread.
	 */
	public boolean isStoreOngoing() {
		return isStoreOngoing;
	}

	/**
	 * Sets the flag directly, outside the getAndStoreData and store-callback path.
	 */
	public void setStoreOngoing(boolean storeOngoing) {
		isStoreOngoing = storeOngoing;
	}

	/**
	 * Runs one store cycle for the threads that getAndStoreData starts. getContentData runs on the
	 * worker thread, then DATA_ADDED and the flag reset are posted to mHandler. Because run is
	 * synchronized on this shared runnable, cycles do not overlap.
	 */
	private class StoreRunnable implements Runnable {
		/**
		 * Set by getAndStoreData before each thread starts, and passed through getContentData to
		 * CellDataProcessor.getCellData.
		 */
		boolean isScrOn;

		@Override
		public synchronized void run() {
			final long id = getContentData(isScrOn);
			// storeAllData returns 0 when nothing was stored, and 0 passes this test as well. So
			// the listener is notified, and the flag cleared, after every cycle that ends with a
			// non-negative id.
			if(id >= 0){
				mHandler.post(new Runnable() {
					long id;
					@Override
					public void run() {
						notifyListener(DATA_ADDED);
						isStoreOngoing = false;
					}

					// Copies the id into the new runnable and returns it, so construction and post
					// fit in one expression.
					public Runnable init(long id) {
						this.id = id;
						return this;
					}
				}.init(id));
			}
		}

		// Not synchronized: getAndStoreData calls it while holding the data source's lock, which a
		// running store waits for while it holds this runnable's lock.
		public void setScrOn(boolean isScrOn) {
			this.isScrOn = isScrOn;
		}

	}
}
