/*
 * Holds the values describing one map point: a position with its accuracy, a report number and
 * start time, a technology and signal level, per-technology report numbers and levels with their
 * worst values, and two segment ids. It is a plain holder with one getter and one setter per field
 * and no logic. Any grouping or comparison of these values happens in the code that fills it.
 */
package ru.draritix.netmonitor.model;

import com.google.android.gms.maps.model.LatLng;

public class MapPoint {

    /**
     * This is null until setLatLng is called, and nothing in this class checks it.
     */
    private LatLng mLatLng;
    private int mRepNumber;
    private int mTech;
    private int mSignalLevel;
    private int mGsmRepNum;
    private int mGsmRssi;
    private int mWcdmaRepNum;
    private int mWcdmaRssi;
    private int mLteRepNum;
    private int mLteRsrp;
    private int mUnknRepNum;
    /**
     * Accuracy is the only double, and mStartTime the only long; every other numeric field is an
     * int.
     */
    private double mAccuracy;
    private int mTechSegmentId;
    private int mLevelSegmentId;
    /**
     * The worst values are separate fields that the matching level setters never touch. The code
     * filling a MapPoint has to keep each level and its worst value consistent itself.
     */
    private int mGsmRssiWorst;
    private int mWcdmaRssiWorst;
    private int mLteRsrpWorst;
    private int mStartReport;
    private long mStartTime;

    /**
     * Leaves every numeric field at 0 and mLatLng null, so a point built without setters reads as
     * zeros.
     */
    public MapPoint() {
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    /**
     * Stores the given LatLng object as it is, without copying it.
     */
    public void setLatLng(LatLng mLatLng) {
        this.mLatLng = mLatLng;
    }

    public int getRepNumber() {
        return mRepNumber;
    }

    public void setRepNumber(int mRepNumber) {
        this.mRepNumber = mRepNumber;
    }

    public int getTech() {
        return mTech;
    }

    public void setTech(int mTech) {
        this.mTech = mTech;
    }

    public int getSignalLevel() {
        return mSignalLevel;
    }

    public void setSignalLevel(int mSignalLevel) {
        this.mSignalLevel = mSignalLevel;
    }

    public int getGsmRepNum() {
        return mGsmRepNum;
    }

    public void setGsmRepNum(int mGsmRepNum) {
        this.mGsmRepNum = mGsmRepNum;
    }

    public int getGsmRssi() {
        return mGsmRssi;
    }

    public void setGsmRssi(int mGsmRssi) {
        this.mGsmRssi = mGsmRssi;
    }

    public int getWcdmaRepNum() {
        return mWcdmaRepNum;
    }

    public void setWcdmaRepNum(int mWcdmaRepNum) {
        this.mWcdmaRepNum = mWcdmaRepNum;
    }

    public int getWcdmaRssi() {
        return mWcdmaRssi;
    }

    public void setWcdmaRssi(int mWcdmaRssi) {
        this.mWcdmaRssi = mWcdmaRssi;
    }

    public int getLteRepNum() {
        return mLteRepNum;
    }

    public void setLteRepNum(int mLteRepNum) {
        this.mLteRepNum = mLteRepNum;
    }

    public int getLteRsrp() {
        return mLteRsrp;
    }

    public void setLteRsrp(int mLteRsrp) {
        this.mLteRsrp = mLteRsrp;
    }

    public int getUnknRepNum() {
        return mUnknRepNum;
    }

    public void setUnknRepNum(int mUnknRepNum) {
        this.mUnknRepNum = mUnknRepNum;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(double mAccuracy) {
        this.mAccuracy = mAccuracy;
    }

    public int getTechSegmentId() {
        return mTechSegmentId;
    }

    public void setTechSegmentId(int mTechSegmentId) {
        this.mTechSegmentId = mTechSegmentId;
    }

    public int getLevelSegmentId() {
        return mLevelSegmentId;
    }

    public void setLevelSegmentId(int mLevelSegmentId) {
        this.mLevelSegmentId = mLevelSegmentId;
    }

    public int getGsmRssiWorst() {
        return mGsmRssiWorst;
    }

    public void setGsmRssiWorst(int mGsmRssiWorst) {
        this.mGsmRssiWorst = mGsmRssiWorst;
    }

    public int getWcdmaRssiWorst() {
        return mWcdmaRssiWorst;
    }

    public void setWcdmaRssiWorst(int mWcdmaRssiWorst) {
        this.mWcdmaRssiWorst = mWcdmaRssiWorst;
    }

    public int getLteRsrpWorst() {
        return mLteRsrpWorst;
    }

    public void setLteRsrpWorst(int mLteRsrpWorst) {
        this.mLteRsrpWorst = mLteRsrpWorst;
    }

    public int getStartReport() {
        return mStartReport;
    }

    public void setStartReport(int mStartReport) {
        this.mStartReport = mStartReport;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }
}
