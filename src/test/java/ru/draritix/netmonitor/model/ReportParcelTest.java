/*
 * Writes a Report to a Parcel and reads it back through CREATOR, checking that set fields survive
 * and unset ones come back as their defaults. An mnc that is never set returns as
 * Integer.MAX_VALUE and netOpCode as "-1", while a null netOpName stays null.
 */
package ru.draritix.netmonitor.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ReportParcelTest {

    @Test
    public void reportSurvivesParcel() {
        Report report = new Report();
        report.setTech(3);
        report.setMcc(250);
        report.setCid(7);
        report.setRssi(-97);
        report.setSimState(5);
        report.setLat(55.75);
        report.setLong(37.61);
        report.setNetOpName(null);
        report.setBand("20");
        Parcel parcel = Parcel.obtain();
        report.writeToParcel(parcel, 0);
        // Reading starts at the current position, so it must be rewound to 0 after writing or
        // createFromParcel reads past the data.
        parcel.setDataPosition(0);
        Report copy = Report.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(3, copy.getTech());
        assertEquals(250, copy.getMcc());
        // mnc was never set, so this checks the default value carried through the parcel.
        assertEquals(Integer.MAX_VALUE, copy.getMnc());
        assertEquals(7, copy.getCid());
        assertEquals(-97, copy.getRssi());
        assertEquals(5, copy.getSimState());
        assertEquals(55.75, copy.getLat(), 0);
        assertEquals(37.61, copy.getLong(), 0);
        assertNull(copy.getNetOpName());
        assertEquals("20", copy.getBand());
        assertEquals("-1", copy.getNetOpCode());
    }
}
