/*
 * Collects what a task produces as plain mutable fields behind getters and setters: one session or
 * a list of sessions, lists of reports and neighbors, one bts record, a start position and an
 * online flag. Nothing is filled in by default, so each list and object reads as null and each
 * number as 0 until a setter runs.
 */
package ru.draritix.netmonitor.model;

import java.util.ArrayList;

public class TaskResuls {

    private Session mSession;
    private ArrayList<Session> mSessions;
    private ArrayList<Report> mReports;
    private ArrayList<Neighbor> mNeighbors;
    private BtsRecord mBtsRecord;
    private int mStartPosition;
    private boolean isOnLine;

    public Session getSession() {
        return mSession;
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public ArrayList<Session> getSessions() {
        return mSessions;
    }

    /**
     * The list is kept by reference, not copied, so later changes made by the setter's caller show
     * through getSessions.
     */
    public void setSessions(ArrayList<Session> sessions) {
        mSessions = sessions;
    }

    public ArrayList<Report> getReports() {
        return mReports;
    }

    public void setReports(ArrayList<Report> reports) {
        mReports = reports;
    }

    public BtsRecord getBtsRecord() {
        return mBtsRecord;
    }

    public void setBtsRecord(BtsRecord btsRecord) {
        mBtsRecord = btsRecord;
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

    public ArrayList<Neighbor> getNeighbors() {
        return mNeighbors;
    }

    public void setNeighbors(ArrayList<Neighbor> neighbors) {
        mNeighbors = neighbors;
    }
}
