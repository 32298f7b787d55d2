/*
 * Holds the inputs handed to a task as plain mutable fields behind getters and setters, with no
 * validation. Unset numbers read as 0 and unset objects as null. The fields list is stored and
 * returned by reference, not copied, so changes a caller makes to it after setFields show through
 * getFields.
 */
package ru.draritix.netmonitor.model;

import java.util.ArrayList;

public class TaskParameters {

    private ArrayList<String> mFields;

    private boolean isOnLine;
    private Session mSession;
    private long mId;
    private int mPosition;
    private int mPagesize;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPagesize() {
        return mPagesize;
    }

    public void setPagesize(int pagesize) {
        mPagesize = pagesize;
    }

    public boolean isOnLine() {
        return isOnLine;
    }

    public void setOnLine(boolean onLine) {
        isOnLine = onLine;
    }

    public Session getSession() {
        return mSession;
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public ArrayList<String> getFields() {
        return mFields;
    }

    public void setFields(ArrayList<String> fields) {
        mFields = fields;
    }
}
