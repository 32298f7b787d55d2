/*
 * Abstract data source that keeps the currently loaded session, session list, reports, light
 * report ids and neighbors, and declares the load, update, create and delete operations a concrete
 * source must implement. Callers request work through performOperation with one of the LOAD_,
 * UPDATE_ or CREATE_ codes, and a source can report back through notifyListener with the matching
 * result code. The cached fields are plain references read and written through the accessors
 * below; the base class never fills them itself.
 */
package ru.draritix.netmonitor.model;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class DataSource {
    private Session mSession;
    private ArrayList<Session> mSessions;
    private ArrayList<Report> mReports;
    private ArrayList<Long> mLightReports;
    private ArrayList<Neighbor> mNeighbors;

    /**
     * Only one listener is held: a later setDataChangeListener replaces it, and passing null makes
     * notifyListener do nothing.
     */
    private DataChangeListener mDataChangeListener;

    public static final int LOAD_SESSIONS = 1;
    public static final int LOAD_SESSION_BY_ID = 2;
    public static final int LOAD_LIGHT_REPORTS = 3;
    public static final int LOAD_REPORTS = 4;
    public static final int LOAD_LIGHT_NEIGHBORS = 5;
    public static final int LOAD_NEIGHBORS = 6;
    public static final int UPDATE_SESSION = 7;
    public static final int CREATE_SESSION = 8;
    public static final int DATA_ADDED = 9;

    /**
     * Each result code equals its request code, e.g. SESSIONS_LOADED == LOAD_SESSIONS == 1, so a
     * listener can switch on either name; DATA_ADDED (9) has no result twin.
     */
    public final static int SESSIONS_LOADED = LOAD_SESSIONS;
    public final static int SESSION_BY_ID_LOADED = LOAD_SESSION_BY_ID;
    public final static int LIGHT_REPORTS_LOADED = LOAD_LIGHT_REPORTS;
    public final static int REPORTS_LOADED = LOAD_REPORTS;
    public final static int LIGHT_NEIGHBORS_LOADED = LOAD_LIGHT_NEIGHBORS;
    public final static int NEIGHBORS_LOADED = LOAD_NEIGHBORS;
    public final static int SESSION_UPDATED = UPDATE_SESSION;
    public final static int SESSION_CREATED = CREATE_SESSION;

    public abstract void performOperation(int operation, long id, long stopId, Session session);
    public abstract ArrayList<Session> loadSessions();
    public abstract Session loadSession(long sessionId);
    public abstract ArrayList<Long> loadLightReports(long sessionId);
    /**
     * The two loadReports overloads differ only in arity: one long picks the session form, two
     * pick the start/stop range form.
     */
    public abstract ArrayList<Report> loadReports(long startId, long stopId);
    public abstract ArrayList<Report> loadReports(long sessionId);
    public abstract Report loadLastReport(long sessionId);
    public abstract ArrayList<Neighbor> loadLightNeighbors(long sessionId);
    public abstract ArrayList<Neighbor> loadNeighbors(long startId, long stopId);
    public abstract int updateSession(Session session);
    public abstract int updateSessionFields(Session session, ArrayList<String> fields);
    public abstract Session createSession();
    public abstract void deleteSessions(HashSet<Long> sessionIds);
    public abstract BtsRecord loadBtsRecord(Report report);

    public interface DataChangeListener {
        void onDataChange(int operation);
    }

    public void setDataChangeListener(DataChangeListener listener) {
        mDataChangeListener = listener;
    }

    /**
     * Calls the listener synchronously on the calling thread; with no listener set, the
     * notification is dropped.
     */
    public void notifyListener(int operation) {
        if (mDataChangeListener != null) {
            mDataChangeListener.onDataChange(operation);
        }
    }

    public Session getSession() {
        return mSession;
    }

    public void setSession(Session session) {
        this.mSession = session;
    }

    /**
     * The getters hand out the stored list itself, so changes a caller makes show up in the cache;
     * each is null until its setter runs.
     */
    public ArrayList<Session> getSessions() {
        return mSessions;
    }

    public void setSessions(ArrayList<Session> mSessions) {
        this.mSessions = mSessions;
    }

    public ArrayList<Report> getReports() {
        return mReports;
    }

    public void setReports(ArrayList<Report> mReports) {
        this.mReports = mReports;
    }

    public ArrayList<Long> getLightReports() {
        return mLightReports;
    }

    public void setLightReports(ArrayList<Long> mLightReports) {
        this.mLightReports = mLightReports;
    }

    public ArrayList<Neighbor> getNeighbors() {
        return mNeighbors;
    }

    public void setNeighbors(ArrayList<Neighbor> mNeighbors) {
        this.mNeighbors = mNeighbors;
    }
}
