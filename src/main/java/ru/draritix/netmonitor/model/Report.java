/*
 * Holds one sample in mutable fields, moves it between components as a Parcelable, and can be
 * reset for reuse. The constructor runs init, so a new report starts blank, and init can be called
 * again to clear an instance before it is refilled. The private Parcel constructor reads the forty
 * fields in exactly the order and types writeToParcel writes them; a field added to one and not
 * the other shifts every later read. No setter checks its value, so sentinels pass through as
 * stored and callers compare against Integer.MAX_VALUE or -1 to spot unknowns.
 */
package ru.draritix.netmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One measurement sample: a row of the reports table and the live report of CellDataProcessor,
 * broadcast with CELL_DATA. Integer.MAX_VALUE marks an unknown int value, "-1" an unknown string.
 */
public class Report implements Parcelable {

    /**
     * Together with mSessionId, a long id that is -1 in a blank report.
     */
    private long mId;
    private long mSessionId;
    private int mReport;
    private long mSysTime;
    private int mSimState;
    private String mNetOpName;
    private String mNetOpCode;
    private int mRoaming;
    private int mNetType;
    private int mCallState;
    private int mDataState;
    private int mDataAct;
    /**
     * The two traffic counters are longs, so values past Integer.MAX_VALUE still fit.
     */
    private long mDataRx;
    private long mDataTx;
    /**
     * A pair of longs, set and parcelled together, -1 when blank.
     */
    private long mNstartId;
    private long mNstopId;
    /**
     * mNgsm, mNumts, mNlte and mNregCells are counts that start at zero; mNrssi between them
     * starts at Integer.MAX_VALUE like the other unknown readings.
     */
    private int mNgsm;
    private int mNumts;
    private int mNlte;
    private int mNrssi;
    private int mNregCells;
    private int mTech;
    private int mMcc;
    private int mMnc;
    private int mLacTac;
    private int mNodeId;
    private int mCid;
    private int mPscPci;
    private int mRssi;
    private int mRsrq;
    private int mRssnr;
    private int mSlev;
    private int mGps;
    private int mAccur;
    /**
     * Two coordinate pairs, mLat/mLong and mClat/mClong, filled separately and both -1 when blank.
     */
    private double mLat;
    private double mLong;
    private double mClat;
    private double mClong;
    private String mBand;
    private int mArfcn;

    /**
     * Every new report is blank rather than left at Java's zero defaults, because init runs here.
     */
    public Report() {
        init();
    }

    /**
     * Returns every field to its blank value: tech -1 (no data), unknown values MAX_VALUE or -1,
     * strings "-1", no GPS fix, zero neighbour counts and traffic.
     */
    public void init() {
        // Resetting the ids too means a reused report keeps nothing of the row it held before.
        mId = -1;
        mSessionId = -1;
        mReport = -1;
        mSysTime = -1;
        mSimState = -1;
        // Strings get "-1" rather than null, so a blank report can be compared or parcelled
        // without a null check.
        mNetOpName = "-1";
        mNetOpCode = "-1";
        mRoaming = -1;
        mNetType = -1;
        mCallState = -1;
        mDataState = -1;
        mDataAct = -1;
        // Zero, not -1, so adding a blank report's traffic to a total changes nothing.
        mDataRx = 0;
        mDataTx = 0;
        mNstartId = -1;
        mNstopId = -1;
        mNgsm = 0;
        mNumts = 0;
        mNlte = 0;
        // Unlike the counts beside it, mNrssi starts at the unknown marker.
        mNrssi = Integer.MAX_VALUE;
        mNregCells = 0;
        mTech = -1;
        mMcc = Integer.MAX_VALUE;
        mMnc = Integer.MAX_VALUE;
        mLacTac = Integer.MAX_VALUE;
        mNodeId = Integer.MAX_VALUE;
        mCid = Integer.MAX_VALUE;
        mPscPci = Integer.MAX_VALUE;
        // A check like getRssi() != Integer.MAX_VALUE tells a measured reading from a blank.
        mRssi = Integer.MAX_VALUE;
        mRsrq = Integer.MAX_VALUE;
        mRssnr = Integer.MAX_VALUE;
        mSlev = Integer.MAX_VALUE;
        // 0 here, while mAccur and the coordinates take -1; since -1 is also a real latitude or
        // longitude, the coordinates alone can't tell a blank from a real position.
        mGps = 0;
        mAccur = -1;
        mLat = -1;
        mLong = -1;
        mClat = -1;
        mClong = -1;
        mBand = "-1";
        // The band pair uses both blanks: "-1" for the string and Integer.MAX_VALUE for arfcn.
        mArfcn = Integer.MAX_VALUE;
    }

    /**
     * Reached only through CREATOR; reads in writeToParcel's order and does not call init, so
     * every field comes from the parcel.
     */
    private Report(Parcel in) {
        mId = in.readLong();
        mSessionId = in.readLong();
        mReport = in.readInt();
        mSysTime = in.readLong();
        mSimState = in.readInt();
        mNetOpName = in.readString();
        mNetOpCode = in.readString();
        mRoaming = in.readInt();
        mNetType = in.readInt();
        mCallState = in.readInt();
        mDataState = in.readInt();
        mDataAct = in.readInt();
        mDataRx = in.readLong();
        mDataTx = in.readLong();
        mNstartId = in.readLong();
        mNstopId = in.readLong();
        mNgsm = in.readInt();
        mNumts = in.readInt();
        mNlte = in.readInt();
        mNrssi = in.readInt();
        mNregCells = in.readInt();
        mTech = in.readInt();
        mMcc = in.readInt();
        mMnc = in.readInt();
        mLacTac = in.readInt();
        mNodeId = in.readInt();
        mCid = in.readInt();
        mPscPci = in.readInt();
        mRssi = in.readInt();
        mRsrq = in.readInt();
        mRssnr = in.readInt();
        mSlev = in.readInt();
        mGps = in.readInt();
        mAccur = in.readInt();
        mLat = in.readDouble();
        mLong = in.readDouble();
        mClat = in.readDouble();
        mClong = in.readDouble();
        mBand = in.readString();
        mArfcn = in.readInt();
    }

    /**
     * 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order and each call's type must match the constructor above: reading mSysTime with
        // readInt, for example, would take four of its eight bytes and misalign every field after
        // it.
        dest.writeLong(mId);
        dest.writeLong(mSessionId);
        dest.writeInt(mReport);
        dest.writeLong(mSysTime);
        dest.writeInt(mSimState);
        dest.writeString(mNetOpName);
        dest.writeString(mNetOpCode);
        dest.writeInt(mRoaming);
        dest.writeInt(mNetType);
        dest.writeInt(mCallState);
        dest.writeInt(mDataState);
        dest.writeInt(mDataAct);
        dest.writeLong(mDataRx);
        dest.writeLong(mDataTx);
        dest.writeLong(mNstartId);
        dest.writeLong(mNstopId);
        dest.writeInt(mNgsm);
        dest.writeInt(mNumts);
        dest.writeInt(mNlte);
        dest.writeInt(mNrssi);
        dest.writeInt(mNregCells);
        dest.writeInt(mTech);
        dest.writeInt(mMcc);
        dest.writeInt(mMnc);
        dest.writeInt(mLacTac);
        dest.writeInt(mNodeId);
        dest.writeInt(mCid);
        dest.writeInt(mPscPci);
        dest.writeInt(mRssi);
        dest.writeInt(mRsrq);
        dest.writeInt(mRssnr);
        dest.writeInt(mSlev);
        dest.writeInt(mGps);
        dest.writeInt(mAccur);
        dest.writeDouble(mLat);
        dest.writeDouble(mLong);
        dest.writeDouble(mClat);
        dest.writeDouble(mClong);
        dest.writeString(mBand);
        dest.writeInt(mArfcn);
    }

    /**
     * Android finds this public static field by the name CREATOR; newArray hands back an array of
     * nulls.
     */
    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }

    public int getReport() {
        return mReport;
    }

    public void setReport(int report) {
        mReport = report;
    }

    public long getSysTime() {
        return mSysTime;
    }

    public void setSysTime(long sysTime) {
        mSysTime = sysTime;
    }

    public int getSimState() {
        return mSimState;
    }

    public void setSimState(int simState) {
        mSimState = simState;
    }

    public String getNetOpName() {
        return mNetOpName;
    }

    /**
     * Null is stored as given, replacing the "-1" blank; writeString still carries it through the
     * parcel.
     */
    public void setNetOpName(String netOpName) {
        mNetOpName = netOpName;
    }

    public String getNetOpCode() {
        return mNetOpCode;
    }

    public void setNetOpCode(String netOpCode) {
        mNetOpCode = netOpCode;
    }

    public int getRoaming() {
        return mRoaming;
    }

    public void setRoaming(int roaming) {
        mRoaming = roaming;
    }

    public int getNetType() {
        return mNetType;
    }

    public void setNetType(int netType) {
        mNetType = netType;
    }

    public int getCallState() {
        return mCallState;
    }

    public void setCallState(int callState) {
        mCallState = callState;
    }

    public int getDataState() {
        return mDataState;
    }

    public void setDataState(int dataState) {
        mDataState = dataState;
    }

    public int getDataAct() {
        return mDataAct;
    }

    public void setDataAct(int dataAct) {
        mDataAct = dataAct;
    }

    public long getDataRx() {
        return mDataRx;
    }

    public void setDataRx(long dataRx) {
        mDataRx = dataRx;
    }

    public long getDataTx() {
        return mDataTx;
    }

    public void setDataTx(long dataTx) {
        mDataTx = dataTx;
    }

    public void setNstartId(long nstartId) {
        mNstartId = nstartId;
    }

    public void setNstopId(long nstopId) {
        mNstopId = nstopId;
    }

    public int getNgsm() {
        return mNgsm;
    }

    public void setNgsm(int ngsm) {
        mNgsm = ngsm;
    }

    public int getNumts() {
        return mNumts;
    }

    public void setNumts(int numts) {
        mNumts = numts;
    }

    public int getNlte() {
        return mNlte;
    }

    public void setNlte(int nlte) {
        mNlte = nlte;
    }

    public int getNrssi() {
        return mNrssi;
    }

    public void setNrssi(int nrssi) {
        mNrssi = nrssi;
    }

    public int getNregCells() {
        return mNregCells;
    }

    public void setNregCells(int nregCells) {
        mNregCells = nregCells;
    }

    public int getTech() {
        return mTech;
    }

    public void setTech(int tech) {
        mTech = tech;
    }

    /**
     * Integer.MAX_VALUE when unknown, so in a sort a blank comes after every real code.
     */
    public int getMcc() {
        return mMcc;
    }

    public void setMcc(int mcc) {
        mMcc = mcc;
    }

    public int getMnc() {
        return mMnc;
    }

    public void setMnc(int mnc) {
        mMnc = mnc;
    }

    public int getLacTac() {
        return mLacTac;
    }

    public void setLacTac(int lacTac) {
        mLacTac = lacTac;
    }

    public int getNodeId() {
        return mNodeId;
    }

    public void setNodeId(int nodeId) {
        mNodeId = nodeId;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        mCid = cid;
    }

    public int getPscPci() {
        return mPscPci;
    }

    public void setPscPci(int pscPci) {
        mPscPci = pscPci;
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

    public int getRssnr() {
        return mRssnr;
    }

    public void setRssnr(int rssnr) {
        mRssnr = rssnr;
    }

    public int getSlev() {
        return mSlev;
    }

    public void setSlev(int slev) {
        mSlev = slev;
    }

    public int getGps() {
        return mGps;
    }

    public void setGps(int gps) {
        mGps = gps;
    }

    public int getAccur() {
        return mAccur;
    }

    public void setAccur(int accur) {
        mAccur = accur;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLong() {
        return mLong;
    }

    /**
     * The parameter is named longitude because long is a Java keyword; getLong likewise returns
     * the double field, not a long.
     */
    public void setLong(double longitude) {
        mLong = longitude;
    }

    public double getClat() {
        return mClat;
    }

    public void setClat(double clat) {
        mClat = clat;
    }

    public double getClong() {
        return mClong;
    }

    public void setClong(double clong) {
        mClong = clong;
    }

    public String getBand() {
        return mBand;
    }

    /**
     * Stored as given; null is carried through the parcel, though init itself never produces null
     * here.
     */
    public void setBand(String band) {
        mBand = band;
    }

    public int getArfcn() {
        return mArfcn;
    }

    /**
     * Integer.MAX_VALUE restores the blank; no range is checked.
     */
    public void setArfcn(int arfcn) {
        mArfcn = arfcn;
    }
}
