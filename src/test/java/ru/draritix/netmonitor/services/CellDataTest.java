/*
 * Feeds shadowed TelephonyManager data into CellDataProcessor and checks the Report and neighbor
 * list it builds. setUp gives a ready SIM and two LTE cells, a registered serving cell and an
 * unregistered neighbor. Each test grants its own permissions before getCellData, because the
 * outcome depends on which ones are granted. lte and ltePhone are public so the service tests can
 * start from the same phone.
 */
package ru.draritix.netmonitor.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.Neighbor;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Settings;

/**
 * CellDataProcessor turns the TelephonyManager's cell info into the sample's Report.
 */
@RunWith(RobolectricTestRunner.class)
public class CellDataTest extends FreshSingletons {
    private Application mApp;
    private TelephonyManager mTm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mTm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(mTm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(mTm).setNetworkOperatorName("Beeline");
        shadowOf(mTm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Serving cell PCI 301 at RSRP -95 and neighbor PCI 55 at -110; both share the identity
        // and EARFCN built in lte.
        shadowOf(mTm).setAllCellInfo(Arrays.asList(lte(true, 301, -95), lte(false, 55, -110)));
    }

    /**
     * Every cell built here has MCC 250, MNC 99, TAC 1234, CI 123457 and EARFCN 1300; only
     * registration, PCI and RSRP vary.
     */
    public static CellInfo lte(boolean registered, int pci, int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("250").setMnc("99")
                        .setTac(1234).setCi(123457).setPci(pci).setEarfcn(1300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(rsrp).setRsrq(-9).setRssnr(25).build())
                .build();
    }

    /** A mounted, permitted phone on LTE with a ready SIM, as the sampling tests start from. */
    public static void ltePhone(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperatorName("MTS");
        shadowOf(tm).setNetworkOperatorName("Beeline");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Unlike setUp this lists only the serving cell, so samples have no neighbors; the SIM and
        // network operator names differ so both can be told apart in the notification text.
        shadowOf(tm).setAllCellInfo(Arrays.asList(lte(true, 301, -95)));
    }

    /**
     * Kept out of setUp so that noPermissionGivesInitReport can grant only a subset.
     */
    private void grantAll() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void lteCellFillsReport() {
        grantAll();
        CellDataProcessor processor = CellDataProcessor.getInstance(mApp);
        processor.getCellData(true);
        Report r = processor.getReport();
        // Tech 3 is the value the report is expected to hold for this LTE serving cell.
        assertEquals(3, r.getTech());
        assertEquals(TelephonyManager.SIM_STATE_READY, r.getSimState());
        assertEquals("Beeline", r.getNetOpName());
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, r.getNetType());
        assertEquals(250, r.getMcc());
        assertEquals(99, r.getMnc());
        assertEquals(1234, r.getLacTac());
        // The node id and cid are the CI split as 123457 = 482 × 256 + 65.
        assertEquals(482, r.getNodeId());
        assertEquals(65, r.getCid());
        assertEquals(301, r.getPscPci());
        // For LTE the report's rssi is expected to hold the serving cell's RSRP, -95.
        assertEquals(-95, r.getRssi());
        assertEquals(-9, r.getRsrq());
        assertEquals(1300, r.getArfcn());
        // EARFCN 1300 is expected to give the 1800 band, for the neighbor as well.
        assertEquals("1800", r.getBand());
        // One registered cell; the unregistered one counts into Nlte and supplies Nrssi -110.
        assertEquals(1, r.getNregCells());
        assertEquals(1, r.getNlte());
        assertEquals(-110, r.getNrssi());
        Neighbor n = processor.getNeighbors().get(0);
        assertEquals(55, n.getCidPscPci());
        assertEquals(-110, n.getRssi());
        assertEquals("1800", n.getBand());
    }

    /** Switched to the combined method in the settings, LTE signal comes from the phone listener. */
    @Test
    public void combinedMethodTakesListenerSignal() {
        grantAll();
        CellDataProcessor processor = CellDataProcessor.getInstance(mApp);
        // The signal listener is set before the signal strength changes, so it receives RSRP -101
        // and RSRQ -12.
        processor.setSignalListener();
        shadowOf(mTm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(-101).setRsrq(-12).build())).build());
        // Set just before sampling; with this method the listener's -101 replaces the -95 from
        // cell info.
        Settings.getInstance(mApp).setCompatibilityMethod(Settings.COMPATIBILITY_METHOD_COMBINED);
        processor.getCellData(true);
        assertEquals(3, processor.getReport().getTech());
        assertEquals(-101, processor.getReport().getRssi());
        assertEquals(-12, processor.getReport().getRsrq());
    }

    /** Without the three permissions a sample is the blank report that the readers test for. */
    @Test
    public void noPermissionGivesInitReport() {
        // ACCESS_FINE_LOCATION is withheld; missing that one permission is enough to get the blank
        // report.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CellDataProcessor processor = CellDataProcessor.getInstance(mApp);
        processor.getCellData(true);
        Report r = processor.getReport();
        // -1, "-1", Integer.MAX_VALUE and an empty neighbor list are the blank values.
        assertEquals(-1, r.getTech());
        assertEquals("-1", r.getNetOpName());
        assertEquals("-1", r.getBand());
        assertEquals(Integer.MAX_VALUE, r.getCid());
        assertEquals(0, processor.getNeighbors().size());
    }
}
