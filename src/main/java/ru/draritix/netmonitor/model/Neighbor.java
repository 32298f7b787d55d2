/*
 * Carries one neighbour cell as mutable fields and passes it between components as a Parcelable.
 * The private Parcel constructor reads the eight fields in the order writeToParcel writes them, so
 * the two must change together.
 */
package ru.draritix.netmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One neighbour cell of a report. arfcn and band have no column and live only in the broadcast.
 */
public class Neighbor implements Parcelable {

    private long mId;
    /**
     * The owning session's id; no field links the neighbour to a particular report.
     */
    private long mSessionId;
    private int mTech;
    private int mCidPscPci;
    private int mRssi;
    private int mRsrq;
    private int mArfcn;
    private String mBand;

    public Neighbor() {
    }

    /**
     * Reached only through CREATOR; the two ids come first as longs, then four ints, then arfcn
     * and band last.
     */
    private Neighbor(Parcel in) {
        mId = in.readLong();
        mSessionId = in.readLong();
        mTech = in.readInt();
        mCidPscPci = in.readInt();
        mRssi = in.readInt();
        mRsrq = in.readInt();
        mArfcn = in.readInt();
        // readString gives back null if the band was null when written.
        mBand = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mSessionId);
        dest.writeInt(mTech);
        dest.writeInt(mCidPscPci);
        dest.writeInt(mRssi);
        dest.writeInt(mRsrq);
        dest.writeInt(mArfcn);
        dest.writeString(mBand);
    }

    /**
     * Android finds this public static field by the name CREATOR; newArray returns an array of
     * nulls for the caller to fill.
     */
    public static final Creator<Neighbor> CREATOR = new Creator<Neighbor>() {
        @Override
        public Neighbor createFromParcel(Parcel in) {
            return new Neighbor(in);
        }

        @Override
        public Neighbor[] newArray(int size) {
            return new Neighbor[size];
        }
    };

    public void setId(long id) {
        mId = id;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }

    public int getTech() {
        return mTech;
    }

    public void setTech(int tech) {
        mTech = tech;
    }

    public int getCidPscPci() {
        return mCidPscPci;
    }

    public void setCidPscPci(int cidPscPci) {
        mCidPscPci = cidPscPci;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public int getRsrq() {
        return mRsrq;
    }

    public void setRsrq(int rsrq) {
        mRsrq = rsrq;
    }

    public int getArfcn() {
        return mArfcn;
    }

    public void setArfcn(int arfcn) {
        mArfcn = arfcn;
    }

    public String getBand() {
        return mBand;
    }

    /**
     * Stored as given, null included.
     */
    public void setBand(String band) {
        mBand = band;
    }
}
