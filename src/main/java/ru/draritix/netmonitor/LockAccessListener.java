/*
 * Each call sets both locks, so a caller passes the other flag's current value too.
 */
package ru.draritix.netmonitor;

/**
 * Implemented by the activity that hosts SessionsFragment. While access is locked, the tabs and
 * the record control don't change.
 */
public interface LockAccessListener {

    void lockAccess(boolean isTabsLocked, boolean isRecordLocked);
}
