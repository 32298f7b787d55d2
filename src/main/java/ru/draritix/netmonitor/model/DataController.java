/*
 * Keeps one process-wide cache of measurement sessions, their reports, neighbors and BTS records,
 * filled from a DataSource by background AsyncTasks. Each load reads from the data source in
 * doInBackground, then swaps the cached lists and session references in onPostExecute and calls
 * every registered listener with a bit flag telling what changed. The isAsyncLocked flag is raised
 * when a load starts and dropped when it finishes, and the two periodic loaders skip their query
 * while it is raised and only re-notify. Data source events drive the periodic reloads, and
 * isOnLine decides whether new data reloads the last page or only the last report.
 */
package ru.draritix.netmonitor.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataController {

    private static final String TAG = DataController.class.getSimpleName();

    /**
     * Notification flags are distinct powers of two, so several can be combined into one
     * listenerClass value with | or + and tested bit by bit.
     */
    public static final int PERIODICAL_DATA_LOADED = 1;

    public static final int SESSION_UPDATED = 2;

    public static final int SESSION_SET_UPDATED = 4;

    public static final int PERIODICAL_LAST_DATA_LOADED = 8;

    public static final int MANUAL_SESSION_LOADED = 16;

    public static final int MANUAL_DATA_LOADED = 32;

    public static final int DATA_DELETED = 64;

    public static final int ALL_SESSION_REPORTS_LOADED = 128;

    /**
     * Single instance, created by the first getInstance call that receives a data source and
     * context.
     */
    private static DataController mDataController;

    private Handler mHandler = new Handler();

    private DataSource mDataSource;

    private Settings mSettings;

    /**
     * Listeners keyed by a client-chosen string; putting a listener under an existing key replaces
     * the earlier one.
     */
    private HashMap<String, DataChangeListener> mDataChangeListeners = new HashMap<>();

    /**
     * Session whose reports are held in mCurrentReports; loadSessionWithData can set it to any
     * session id, so it may differ from the active session.
     */
    private Session mCurrentSession = null;

    /**
     * Session whose active flag is 1 after the latest load, or null; state that depends on it is
     * reset by reinitStateOfActiveAndCurrentSessions.
     */
    private Session mActiveSession = null;

    private ArrayList<Neighbor> mActiveNeighbors = new ArrayList<>();

    private Session mSession = null;

    private final ArrayList<Session> mSessions = new ArrayList<>();

    /**
     * Read-only live view handed to clients; because mSessions is cleared and refilled in place
     * rather than replaced, a view obtained once keeps showing the latest load.
     */
    private final List<Session> mSafeSessions = Collections.unmodifiableList(mSessions);

    /**
     * Page of reports of mCurrentSession, starting at index mStartPosition within that session.
     */
    private final ArrayList<Report> mCurrentReports = new ArrayList<>();

    private final List<Report> mCurrentSafeReports = Collections.unmodifiableList(mCurrentReports);

    /**
     * Every report of one session, filled by loadWholeSessionWithData.
     */
    private final ArrayList<Report> mAllSessionReports = new ArrayList<>();

    private final List<Report> mSafeAllSessionReports = Collections.unmodifiableList(mAllSessionReports);

    /**
     * True when the shown page follows the end of the active session, so new periodic data reloads
     * the last page instead of only the last report.
     */
    private boolean isOnLine;

    /**
     * Raised when a load starts and cleared in its onPostExecute; only the two periodic loaders
     * check it, while the other loaders raise it unconditionally.
     */
    private boolean isAsyncLocked;

    private long mSessionId;

    private int mPageSize;

    /**
     * Index of the first shown report within the session, counted from the session's first report.
     */
    private int mStartPosition;

    private Context mAppContext;

    /**
     * Latest report of the active session, used by the active session view.
     */
    private Report mActiveReport;

    private BtsRecord mCurrentBtsRecord;

    private BtsRecord mActiveBtsRecord;

    /**
     * Kept so cancelLoadWholeSession can cancel the whole-session load.
     */
    private AsyncTask<TaskParameters, Void, TaskResuls> mLoadWholeSessionWithDataAsyncTask;

    public interface DataChangeListener {
        /**
         * Callback for sending of models from DataController to clients interested for data updates
         * @param listenerClass - This parameter helps to distinguish updates for clients interested for
         *                      data changes
         */
        void onDataChange(int listenerClass);
    }

    private DataController(DataSource dataSource, Context context) {

        mDataSource = dataSource;

        mAppContext = context;

        // The page size used for periodic reloads is read from these settings.
        mSettings = Settings.getInstance(context.getApplicationContext());

        isAsyncLocked = false;

        // Registers for data source events at once, so periodic reloads can start as soon as the
        // instance exists.
        setDataSourceListener();
    }

    /**
     * Arguments only matter on the first call; later calls return the existing instance and ignore
     * them.
     */
    public static DataController getInstance(DataSource dataSource, Context context) {

        if (mDataController == null) {
            mDataController = new DataController(dataSource, context);
        }
        return mDataController;
    }

    /**
     * Returns null until the two-argument getInstance has run.
     */
    public static DataController getInstance() {

        return mDataController;
    }

    /**
     * Load active session and its last report for active session view.
     * This method is for periodical loading of data
     */
    public void loadActiveSessionWithLastData(final int reason) {

        // While another load runs, the query is skipped and only the notification is repeated, so
        // listeners still get a callback with the old cached data.
        if (isAsyncLocked) {
            notifyListeners(reason);
            return;
        }

        isAsyncLocked = true;

        TaskParameters parameters = new TaskParameters();

        new AsyncTask<TaskParameters, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(TaskParameters... params) {

                TaskResuls resuls = new TaskResuls();

                Session session = null;

                ArrayList<Report> reports = new ArrayList<>();

                ArrayList<Neighbor> neighbors = new ArrayList<>();

                ArrayList<Session> sessions = mDataSource.loadSessions();

                // If several sessions have active == 1, the last one in the loaded list is taken.
                for (Session s : sessions) {
                    if (s.getActive() == 1) {
                        session = s;
                    }
                }

                if (session != null) {
                    // Passing stopRepId as both bounds loads just the session's latest report.
                    reports = mDataSource.loadReports(session.getStopRepId(), session.getStopRepId());
                }

                resuls.setSessions(sessions);
                resuls.setSession(session);
                resuls.setReports(reports);
                // Neighbors are always an empty list here, so the callback ends up clearing
                // mActiveNeighbors.
                resuls.setNeighbors(neighbors);

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                mSessions.clear();
                mSessions.addAll(result.getSessions());

                mActiveNeighbors.clear();
                mActiveNeighbors.addAll(result.getNeighbors());

                mActiveSession = result.getSession();

                // The current session object is swapped for the fresh copy only when it is the
                // active one; any other current session keeps its object.
                if (mCurrentSession != null && result.getSession() != null
                        && mCurrentSession.getId() == result.getSession().getId()) {
                    mCurrentSession = result.getSession();
                }

                // Anything other than exactly one report, such as an active session with no
                // reports yet, leaves no active report.
                if (result.getReports().size() == 1) {
                    mActiveReport = result.getReports().get(0);
                } else {
                    mActiveReport = null;
                }

                // The lock is cleared before notifying, so a listener can start another load from
                // its callback.
                isAsyncLocked = false;

                notifyListeners(reason);
            }

        }.execute(parameters);
    }

    /**
     * Load current session with list of reports.
     *
     * @param sessionId - current session ID to manage list of reports
     */
    public void loadSessionWithData(final long sessionId, final int pageSize, final int startPosition) {

        // Raised without checking, so a manual page load is never skipped, even while another load
        // runs.
        isAsyncLocked = true;

        mPageSize = pageSize;

        mStartPosition = startPosition;

        // Cleared at once, so periodic data events arriving during the load only refresh the last
        // report; the result then decides the final value.
        isOnLine = false;

        TaskParameters parameters = new TaskParameters();
        parameters.setId(sessionId);
        parameters.setPagesize(pageSize);
        parameters.setPosition(startPosition);

        new AsyncTask<TaskParameters, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(TaskParameters... params) {

                boolean isOnLineInManualMode = false;

                int position = params[0].getPosition();

                int pageSize = params[0].getPagesize();

                TaskResuls resuls = new TaskResuls();

                Session session = null;

                ArrayList<Report> reports = new ArrayList<>();

                ArrayList<Session> sessions = mDataSource.loadSessions();

                BtsRecord btsRecord = null;

                for (Session s : sessions) {
                    if (s.getId() == params[0].getId()) {
                        session = s;
                    }
                }

                if (session != null) {
                    // The report count is the sum of the four per-technology counters.
                    int count =  session.getLteRepNum() + session.getUnknRepNum() + session.getUmtsRepNum() +
                            session.getGsmRepNum();

                    if (count > 0) {
                        // Report ids are treated as consecutive from startRepId, so a position
                        // maps straight to an id. Example: startRepId 100, position 20 and
                        // pageSize 20 give ids 120 to 139; with count 35 the page runs past the
                        // end, so stopId becomes stopRepId instead.
                        long startId = session.getStartRepId() + position;
                        long stopId = position + pageSize > count ? session.getStopRepId() : startId + pageSize - 1;

                        // A page that reaches the end of an active session counts as live and
                        // follows new data; with count 35 and pageSize 20 that holds from position
                        // 15, since 15 + 20 >= 35.
                        if (position + pageSize >= count && session.getActive() == 1) {
                            isOnLineInManualMode = true;
                        }

                        reports = mDataSource.loadReports(startId, stopId);

                        // The BTS record is looked up for the newest report of the page.
                        if (reports != null && reports.size() > 0) {
                            Report report = reports.get(reports.size() - 1);
                            btsRecord = mDataSource.loadBtsRecord(report);
                        }
                    }
                }

                resuls.setOnLine(isOnLineInManualMode);
                resuls.setSessions(sessions);
                resuls.setSession(session);
                resuls.setReports(reports);
                resuls.setBtsRecord(btsRecord);

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                isOnLine = result.isOnLine();

                // Becomes null when no session has the requested id; the page is then empty.
                mCurrentSession = result.getSession();

                mSessions.clear();
                mSessions.addAll(result.getSessions());

                mActiveSession = null;

                // The active session is derived again from the fresh list, with the last marked
                // session winning.
                for (Session s : mSessions) {
                    if (s.getActive() == 1) {
                        mActiveSession = s;
                    }
                }

                mCurrentReports.clear();
                mCurrentReports.addAll(result.getReports());

                mCurrentBtsRecord = result.getBtsRecord();

                isAsyncLocked = false;

                // Always notifies with MANUAL_DATA_LOADED, whatever screen started the load.
                notifyListeners(MANUAL_DATA_LOADED);
            }

        }.execute(parameters);

    }

    /**
     * This method is used on start for searching of active session.
     * If active session does not exists, create it automatically.
     * Method loads session with data
     */
    public void loadActiveSessionWithDataOrCreate(final int pageSize,
                                                  final int listener_class,
                                                  boolean updateDataSet) {

        // Same skip rule as loadActiveSessionWithLastData: while locked, only the given flag is
        // re-sent.
        if (isAsyncLocked) {
            notifyListeners(listener_class);
            return;
        }

        isAsyncLocked = true;

        mPageSize = pageSize;

        // Set before the query so periodic events during the load take the last-page path; the
        // callback later sets it from whether a session was found.
        isOnLine = true;

        TaskParameters parameters = new TaskParameters();
        parameters.setPagesize(pageSize);

        new AsyncTask<TaskParameters, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(TaskParameters... params) {

                // Becomes true once an active session worth keeping is found, and then no new
                // session is created.
                boolean canUpdateDataSet = false;

                int position = 0;

                int pageSize = params[0].getPagesize();

                TaskResuls resuls = new TaskResuls();

                Session session = null;

                ArrayList<Report> reports = new ArrayList<>();

                ArrayList<Neighbor> neighbors = new ArrayList<>();

                BtsRecord btsRecord = null;

                ArrayList<Session> sessions = mDataSource.loadSessions();

                if (sessions.size() > 0) {

                    long startTime = 0;

                    for (Session s : sessions) {

                        if (s.getActive() == 1) {

                            // Active sessions started 24 hours or more ago (86,400,000 ms) are
                            // closed: the stop time is set, active is cleared and the active field
                            // is written back.
                            if (System.currentTimeMillis() - s.getStartTime() >= 24 * 3600 * 1000) {
                                s.setStopTime(System.currentTimeMillis());
                                s.setActive(0);

                                ArrayList<String> fieldsList = new ArrayList<>();
                                fieldsList.add("active");

                                // If writing the closed state returns -1, the session still counts
                                // as present, so no replacement is created, but it is not chosen
                                // for the page either.
                                if (mDataSource.updateSessionFields(s, fieldsList) == -1) {
                                    canUpdateDataSet = true;
                                }

                            } else {
                                canUpdateDataSet = true;
                                // Among the younger active sessions, the one with the latest start
                                // time becomes the loaded session.
                                if (s.getStartTime() > startTime) {
                                    startTime = s.getStartTime();
                                    session = s;
                                }
                            }
                        }
                    }

                    if (session != null) {
                        int count =  session.getLteRepNum() + session.getUnknRepNum() + session.getUmtsRepNum()
                                + session.getGsmRepNum();

                        if (count > 0) {
                            long stopId = session.getStopRepId();
                            // Loads the last page. Example: stopRepId 1000, count 250 and pageSize
                            // 100 give startId 901 and position 150; with count 40 the whole range
                            // 961 to 1000 is loaded and position stays 0.
                            long startId = stopId - count + 1;

                            if (count > pageSize) {
                                startId = stopId - pageSize + 1;
                                position = count - pageSize;
                            }
                            reports = mDataSource.loadReports(startId, stopId);
                        }
                    }

                    if (reports.size() > 0) {
                        Report report = reports.get(reports.size() - 1);
                        btsRecord = mDataSource.loadBtsRecord(report);
                    }
                }

                // A new session is created only when the caller asks for it and no active session
                // remained, including when there were no sessions at all; it starts with no
                // reports loaded.
                if (!canUpdateDataSet && updateDataSet) {
                    session = mDataSource.createSession();
                }

                // Sessions are loaded again after the closing and creating steps, so the list
                // reflects both.
                resuls.setSessions(mDataSource.loadSessions());
                resuls.setSession(session);
                resuls.setStartPosition(position);
                resuls.setReports(reports);
                resuls.setNeighbors(neighbors);
                resuls.setBtsRecord(btsRecord);

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                mStartPosition = result.getStartPosition();

                mCurrentSession = result.getSession();

                // The loaded session becomes both the current and the active one; null clears both
                // and turns online mode off.
                mActiveSession = mCurrentSession;

                if (mActiveSession != null) {
                    isOnLine = true;
                } else {
                    isOnLine = false;
                }

                int notifyClass = listener_class;

                // Comparing sizes before and after the swap adds SESSION_SET_UPDATED when the
                // number of sessions changed, as when one was just created; a change that keeps
                // the count is not flagged.
                int sessionsSize = mSessions.size();
                mSessions.clear();
                mSessions.addAll(result.getSessions());
                if (sessionsSize != mSessions.size()) {
                    notifyClass |= SESSION_SET_UPDATED;
                }

                mCurrentReports.clear();
                mCurrentReports.addAll(result.getReports());

                mActiveNeighbors.clear();
                mActiveNeighbors.addAll(result.getNeighbors());

                mCurrentBtsRecord = result.getBtsRecord();

                // The newest report of the loaded page becomes the active report.
                if (mCurrentReports.size() > 0) {
                    mActiveReport = mCurrentReports.get(mCurrentReports.size() - 1);
                } else {
                    mActiveReport = null;
                }

                isAsyncLocked = false;
                notifyListeners(notifyClass);
            }

        }.execute(parameters);
    }

    /**
     * Loads every report of one session into mAllSessionReports, with no paging; the task is
     * stored so cancelLoadWholeSession can reach it.
     */
    public void loadWholeSessionWithData(long sessionID) {
        isAsyncLocked = true;

        TaskParameters parameters = new TaskParameters();
        parameters.setId(sessionID);

        mLoadWholeSessionWithDataAsyncTask = new AsyncTask<TaskParameters, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(TaskParameters... params) {

                TaskResuls resuls = new TaskResuls();

                Session session = null;

                ArrayList<Session> sessions = mDataSource.loadSessions();

                ArrayList<Report> reports = new ArrayList<>();

                for (Session s : sessions) {
                    if (s.getId() == params[0].getId()) {
                        session = s;
                    }
                }

                if (session != null) {
                    long startId = session.getStartRepId();
                    long stopId = session.getStopRepId();

                    // Skips the query when startRepId is -1 or above stopRepId, leaving an empty
                    // list.
                    if (startId <= stopId && startId != -1) {
                        reports = mDataSource.loadReports(startId, stopId);
                    }
                }

                resuls.setReports(reports);

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                mAllSessionReports.clear();
                mAllSessionReports.addAll(result.getReports());

                // Listeners are notified before the lock is cleared, so during this callback
                // isAsyncLocked still reads true.
                notifyListeners(ALL_SESSION_REPORTS_LOADED);

                isAsyncLocked = false;
            }

        }.execute(parameters);
    }

    /**
     * Writes the whole session, then loads the session list again and refreshes the cached
     * references from it.
     */
    public void updateSession(Session session) {

        isAsyncLocked = true;

        new AsyncTask<Session, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(Session... params) {

                TaskResuls resuls = new TaskResuls();

                if (params[0] != null) {
                    mDataSource.updateSession(params[0]);
                }

                Session currentSession = null;

                ArrayList<Session> sessions = mDataSource.loadSessions();

                for (Session s: sessions) {
                    // Finds the stored copy of the updated session by id.
                    if (s.getId() == params[0].getId()) {
                        currentSession = s;
                    }
                }

                resuls.setSessions(sessions);
                resuls.setSession(currentSession);

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                // The current session is swapped for the fresh copy only if it is the updated one.
                if (mCurrentSession != null && mCurrentSession.getId() == result.getSession().getId()) {
                    mCurrentSession = result.getSession();
                }

                mSessions.clear();
                mSessions.addAll(result.getSessions());

                mActiveSession = null;

                for (Session s : mSessions) {
                    if (s.getActive() == 1) {
                        mActiveSession = s;
                    }
                }

                // Clears any state tied to an active or current session that no longer exists.
                reinitStateOfActiveAndCurrentSessions();

                isAsyncLocked = false;

                notifyListeners(SESSION_UPDATED);
            }

        }.execute(session);

    }

    /**
     * Loads the session list again and rebinds the current and active sessions to the fresh
     * objects by id.
     */
    public void loadSessions() {

        isAsyncLocked = true;

        new AsyncTask<Void, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(Void... params) {

                TaskResuls taskResuls = new TaskResuls();

                taskResuls.setSessions(mDataSource.loadSessions());

                return taskResuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                mSessions.clear();
                mSessions.addAll(result.getSessions());

                // The current session is matched by id against the fresh list; if it is gone it
                // becomes null, and reinit then clears its reports.
                Session currentSession = mCurrentSession;

                mCurrentSession = null;

                if (currentSession != null) {
                    for (Session session: mSessions) {
                        if (session.getId() == currentSession.getId()) {
                            mCurrentSession = session;
                        }
                    }
                }

                mActiveSession = null;

                for (Session s : mSessions) {
                    if (s.getActive() == 1) {
                        mActiveSession = s;
                    }
                }

                reinitStateOfActiveAndCurrentSessions();

                isAsyncLocked = false;

                // A sum of distinct bit flags equals combining them with |, giving 6 here.
                notifyListeners(SESSION_UPDATED + SESSION_SET_UPDATED);
            }
        }.execute();

    }

    /**
     * Works like updateSession, but writes only the named fields, such as "active" or
     * "sessionname".
     */
    public void updateSessionFields(Session session, ArrayList<String> fields) {

        isAsyncLocked = true;

        TaskParameters taskParameters = new TaskParameters();
        taskParameters.setSession(session);
        taskParameters.setFields(fields);

        new AsyncTask<TaskParameters, Void, TaskResuls>() {
            @Override
            protected TaskResuls doInBackground(TaskParameters... params) {

                TaskResuls resuls = new TaskResuls();

                if (params[0] != null) {
                    mDataSource.updateSessionFields(params[0].getSession(), params[0].getFields());
                }

                Session currentSession = null;

                ArrayList<Session> sessions = mDataSource.loadSessions();

                for (Session s: sessions) {
                    if (s.getId() == params[0].getSession().getId()) {
                        currentSession = s;
                    }
                }

                resuls.setSessions(sessions);
                resuls.setSession(currentSession);

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                if (mCurrentSession != null && mCurrentSession.getId() == result.getSession().getId()) {
                    mCurrentSession = result.getSession();
                }

                mSessions.clear();
                mSessions.addAll(result.getSessions());

                mActiveSession = null;

                for (Session s : mSessions) {
                    if (s.getActive() == 1) {
                        mActiveSession = s;
                    }
                }

                reinitStateOfActiveAndCurrentSessions();

                isAsyncLocked = false;

                notifyListeners(SESSION_UPDATED);
            }

        }.execute(taskParameters);

    }

    /**
     * Sends a notification with the given flags without loading anything.
     */
    public void requestSendUpdate(int listenerClass) {
        notifyListeners(listenerClass);
    }

    /**
     * Deletes the given session ids, loads the list again and rebinds the current and active
     * sessions by id.
     */
    public void deleteSessions(HashSet<Long> sessionsToDelete) {

        isAsyncLocked = true;

        new AsyncTask<HashSet<Long>, Void, TaskResuls>() {

            @Override
            protected TaskResuls doInBackground(HashSet<Long>... params) {
                TaskResuls resuls = new TaskResuls();

                if (params[0] != null) {
                    mDataSource.deleteSessions(params[0]);
                }

                resuls.setSessions(mDataSource.loadSessions());

                return resuls;
            }

            @Override
            protected void onPostExecute(TaskResuls result) {
                super.onPostExecute(result);

                mSessions.clear();
                mSessions.addAll(result.getSessions());

                // 0 stands for no current session when matching against the fresh list below.
                long currentSessionId = mCurrentSession != null ? mCurrentSession.getId() : 0;

                mCurrentSession = null;
                mActiveSession = null;

                for (Session s: mSessions) {
                    if (s.getActive() == 1) {
                        mActiveSession = s;
                    }
                    if (s.getId() == currentSessionId) {
                        mCurrentSession = s;
                    }
                }

                reinitStateOfActiveAndCurrentSessions();

                isAsyncLocked = false;

                // Combines three flags, 4 + 32 + 64 = 100, so both session-list and page listeners
                // react.
                notifyListeners(SESSION_SET_UPDATED + MANUAL_DATA_LOADED + DATA_DELETED);
            }
        }
        .execute(sessionsToDelete);

    }

    /**
     * Called after each refresh of the session list. Without an active session, online mode, the
     * active report and the neighbors are reset; without a current session, the paging position
     * returns to 0 and the page is emptied.
     */
    private void reinitStateOfActiveAndCurrentSessions() {

        if (mActiveSession == null) {
            isOnLine = false;
            mActiveReport = null;
            mActiveNeighbors.clear();
        }

        if (mCurrentSession == null) {
            mStartPosition = 0;
            mCurrentReports.clear();
        }
    }

    /**
     * Maps data source events to reloads of the cache.
     */
    private void setDataSourceListener() {
        mDataSource.setDataChangeListener(new DataSource.DataChangeListener() {
            @Override
            public void onDataChange(int dataType) {
                switch (dataType) {

                    //Event for new record of periodical data received
                    case DataSource.DATA_ADDED:
                        // In online mode with an active session, new data reloads the last page
                        // using the page size from settings, and never creates a session.
                        if (isOnLine && mActiveSession != null) {
                            mPageSize = mSettings.getPageSize();
                            loadActiveSessionWithDataOrCreate(mPageSize, PERIODICAL_DATA_LOADED, false);
                        } else {
                            // Otherwise only the latest report of the active session is refreshed;
                            // with no active session nothing is loaded.
                            if (mActiveSession != null) {
                                loadActiveSessionWithLastData(PERIODICAL_LAST_DATA_LOADED);
                            }
                        }

                        break;

                    //Event for new automatic session is created by location change
                    case DataSource.SESSION_UPDATED:
                        // Loading the whole list again lets the new session appear and rebinds the
                        // current and active references.
                        loadSessions();

                        break;
                }

            }

        });
    }

    /**
     * Ends the active session under a new name. The cached reference is cleared at once, before
     * the write finishes, and the later reload derives it again from storage. With no active
     * session, only online mode is turned off.
     */
    public void stopAndRenameSession(String sessionName) {

        Session session = mActiveSession;

        mActiveSession = null;

        if (session != null) {
            session.setActive(0);
            session.setSessionName(sessionName);
            ArrayList<String> sessionFields = new ArrayList<>();
            sessionFields.add("active");
            sessionFields.add("sessionname");
            updateSessionFields(session, sessionFields);
        }

        isOnLine = false;

    }

    /**
     * Null sessions are ignored; otherwise only the name field is written.
     */
    public void renameSession(Session session, String sessionName) {

        if (session != null) {
            session.setSessionName(sessionName);
            ArrayList<String> sessionFields = new ArrayList<>();
            sessionFields.add("sessionname");
            updateSessionFields(session, sessionFields);
        }

    }

    /**
     * cancel(true) may interrupt the running query; the lock is cleared here because a cancelled
     * AsyncTask does not run onPostExecute. Nothing happens if no whole-session load was ever
     * started.
     */
    public void cancelLoadWholeSession() {
        if (mLoadWholeSessionWithDataAsyncTask != null) {
            try {
                mLoadWholeSessionWithDataAsyncTask.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Canceling of AsyncTask is failed");
            }
            isAsyncLocked = false;
        }

    }

    /**
     * Queries the data source on the calling thread; synchronized, so concurrent callers of this
     * method run one at a time.
     */
    public synchronized BtsRecord getBtsRecord(Report report) {

        return mDataSource.loadBtsRecord(report);
    }

    /**
     * Listeners are called from onPostExecute on the main thread, or directly on the caller's
     * thread when a load is skipped or requestSendUpdate is used.
     */
    public void setDataChangeListener(String key, DataChangeListener listener) {
        mDataChangeListeners.put(key, listener);
    }

    public void removeDataChangeListener(String key) {
        mDataChangeListeners.remove(key);
    }

    /*
    * Scans through all DataChangeListeners and "alerts" them
    * */
    private void notifyListeners(int listenerClass) {

        Iterator<Map.Entry<String, DataChangeListener>> iterator = mDataChangeListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            DataChangeListener listener = iterator.next().getValue();
            // A key registered with a null listener is dropped here through the iterator, which
            // keeps the loop valid.
            if (listener == null) {
                iterator.remove();
                continue;
            }
            listener.onDataChange(listenerClass);
        }
    }

    public Session getCurrentSession() {
        return mCurrentSession;
    }

    /**
     * Read-only view whose contents change in place on each reload.
     */
    public List<Session> getSafeSessions() {
        return mSafeSessions;
    }

    public List<Report> getCurrentSafeReports() {
        return mCurrentSafeReports;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public void setStartPosition(int startPosition) {
        mStartPosition = startPosition;
    }

    public boolean isOnLine() {
        return isOnLine;
    }

    public void setOnLine(boolean onLine) {
        isOnLine = onLine;
    }

    /**
     * Clients can clear or raise the lock directly, which changes whether the periodic loaders
     * run.
     */
    public boolean isAsyncLocked() {
        return isAsyncLocked;
    }

    public void setAsyncLocked(boolean asyncLocked) {
        isAsyncLocked = asyncLocked;
    }

    public Report getActiveReport() {
        return mActiveReport;
    }

    public Session getActiveSession() {
        return mActiveSession;
    }

    public void setActiveSession(Session activeSession) {
        mActiveSession = activeSession;
    }

    /**
     * Returns the mutable list itself, unlike the read-only getters.
     */
    public ArrayList<Neighbor> getActiveNeighbors() {
        return mActiveNeighbors;
    }

    public List<Report> getSafeAllSessionReports() {
        return mSafeAllSessionReports;
    }

    public AsyncTask<TaskParameters, Void, TaskResuls> getLoadWholeSessionWithDataAsyncTask() {
        return mLoadWholeSessionWithDataAsyncTask;
    }

    public BtsRecord getActiveBtsRecord() {
        return mActiveBtsRecord;
    }

    /**
     * BTS record of the newest report in the current page, or null when the page is empty.
     */
    public BtsRecord getCurrentBtsRecord() {
        return mCurrentBtsRecord;
    }
}
