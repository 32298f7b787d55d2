/*
 * Carries one base-station record as plain mutable fields and passes it between components as a
 * Parcelable. The private Parcel constructor must read the fields in exactly the order and types
 * writeToParcel writes them: a field added to one and not the other shifts every later read.
 * Android rebuilds instances through CREATOR. No setter checks its value, so sentinels and
 * out-of-range numbers are stored as given.
 */
package ru.draritix.netmonitor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the bts table. Empty optional numbers are Integer.MAX_VALUE or Double.MAX_VALUE,
 * empty strings may be null.
 */
public class BtsRecord implements Parcelable {

    /**
     * The row id, written to the parcel as a long, the only long field.
     */
    private long mId;
    private int mTech;
    private int mMcc;
    private int mMnc;
    private int mLacTac;
    private int mNodeId;
    private int mCid;
    private int mPscPci;
    /**
     * Band, site name and cell name may be null; writeString and readString carry null through a
     * parcel intact.
     */
    private String mBand;
    private int mArfcn;
    private String mSiteName;
    /**
     * Doubles go through the parcel bit for bit, so the Double.MAX_VALUE blank comes back
     * unchanged.
     */
    private double mSiteLat;
    private double mSiteLong;
    private String mCellName;
    private double mAzimuth;
    private double mHeight;
    private double mTiltMech;
    private double mTiltEl;

    public BtsRecord() {
    }

    /**
     * Reached only through CREATOR; the sequence here mirrors writeToParcel line for line, each
     * long, int, string and double in the same slot.
     */
    private BtsRecord(Parcel in) {
        mId = in.readLong();
        mTech = in.readInt();
        mMcc = in.readInt();
        mMnc = in.readInt();
        mLacTac = in.readInt();
        mNodeId = in.readInt();
        mCid = in.readInt();
        mPscPci = in.readInt();
        mBand = in.readString();
        mArfcn = in.readInt();
        mSiteName = in.readString();
        mSiteLat = in.readDouble();
        mSiteLong = in.readDouble();
        mCellName = in.readString();
        mAzimuth = in.readDouble();
        mHeight = in.readDouble();
        mTiltMech = in.readDouble();
        mTiltEl = in.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: id, tech through pscPci as ints, band, arfcn, site name and its two coordinates,
        // cell name, then the four antenna doubles; the constructor above reads the same list.
        dest.writeLong(mId);
        dest.writeInt(mTech);
        dest.writeInt(mMcc);
        dest.writeInt(mMnc);
        dest.writeInt(mLacTac);
        dest.writeInt(mNodeId);
        dest.writeInt(mCid);
        dest.writeInt(mPscPci);
        dest.writeString(mBand);
        dest.writeInt(mArfcn);
        dest.writeString(mSiteName);
        dest.writeDouble(mSiteLat);
        dest.writeDouble(mSiteLong);
        dest.writeString(mCellName);
        dest.writeDouble(mAzimuth);
        dest.writeDouble(mHeight);
        dest.writeDouble(mTiltMech);
        dest.writeDouble(mTiltEl);
    }

    /**
     * Android looks up this public static field by name when unparcelling, so it must keep the
     * name CREATOR.
     */
    public static final Creator<BtsRecord> CREATOR = new Creator<BtsRecord>() {
        @Override
        public BtsRecord createFromParcel(Parcel in) {
            return new BtsRecord(in);
        }

        @Override
        public BtsRecord[] newArray(int size) {
            // The array comes back filled with null; the caller fills the slots.
            return new BtsRecord[size];
        }
    };

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setTech(int tech) {
        mTech = tech;
    }

    public void setMcc(int mcc) {
        mMcc = mcc;
    }

    public void setMnc(int mnc) {
        mMnc = mnc;
    }

    public void setLacTac(int lacTac) {
        mLacTac = lacTac;
    }

    public void setNodeId(int nodeId) {
        mNodeId = nodeId;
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

    public String getBand() {
        return mBand;
    }

    public void setBand(String band) {
        mBand = band;
    }

    public int getArfcn() {
        return mArfcn;
    }

    public void setArfcn(int arfcn) {
        mArfcn = arfcn;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public void setSiteName(String siteName) {
        mSiteName = siteName;
    }

    public double getSiteLat() {
        return mSiteLat;
    }

    public void setSiteLat(double siteLat) {
        mSiteLat = siteLat;
    }

    public double getSiteLong() {
        return mSiteLong;
    }

    public void setSiteLong(double siteLong) {
        mSiteLong = siteLong;
    }

    public String getCellName() {
        return mCellName;
    }

    public void setCellName(String cellName) {
        mCellName = cellName;
    }

    /**
     * Returned exactly as stored, with no wrapping into any range; an empty value comes back as
     * the stored sentinel.
     */
    public double getAzimuth() {
        return mAzimuth;
    }

    public void setAzimuth(double azimuth) {
        mAzimuth = azimuth;
    }

    public double getHeight() {
        return mHeight;
    }

    public void setHeight(double height) {
        mHeight = height;
    }

    public double getTiltMech() {
        return mTiltMech;
    }

    public void setTiltMech(double tiltMech) {
        mTiltMech = tiltMech;
    }

    public double getTiltEl() {
        return mTiltEl;
    }

    public void setTiltEl(double tiltEl) {
        mTiltEl = tiltEl;
    }
}
