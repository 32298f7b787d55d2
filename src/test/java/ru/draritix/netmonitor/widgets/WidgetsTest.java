/*
 * Checks the two home-screen widget providers against a sampled LTE cell. Creating the widgets
 * makes them ask for DataService with the widget initiator; the test starts that service itself
 * from the recorded intent and polls the four-column widget's views until its type reads LTE. It
 * then compares the texts on both widgets and the intent a tap starts. The second test calls
 * onEnabled directly with no phone set up and checks that each provider opens MainActivity.
 */
package ru.draritix.netmonitor.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;


import ru.draritix.netmonitor.MainActivity;
import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.WidgetFourOne;
import ru.draritix.netmonitor.WidgetTwoOne;
import ru.draritix.netmonitor.services.CellDataTest;
import ru.draritix.netmonitor.services.DataService;
import ru.draritix.netmonitor.services.FreshSingletons;

/**
 * The two widgets: placed, they ask DataService for data, its samples fill them, and a tap opens
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends FreshSingletons {
    private Application mApp;
    private ShadowAppWidgetManager mWidgets;

    /**
     * Runs before each test, so both fields are fresh for it.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void samplesFillWidgets() throws Exception {
        // Sets up the phone whose state the expected texts below are compared against.
        CellDataTest.ltePhone(mApp);
        int four = mWidgets.createWidget(WidgetFourOne.class, R.layout.widget_four_one);
        int two = mWidgets.createWidget(WidgetTwoOne.class, R.layout.widget_two_one);
        // Robolectric only records the service the widgets asked for, so the test checks its
        // initiator and then builds and starts it by hand.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(DataService.SERVICE_WIDGET_START, start.getIntExtra(DataService.SERVICE_INITIATOR, 0));
        // Flags 0 and start id 1.
        Robolectric.buildService(DataService.class, start).create().startCommand(0, 1);

        View view = mWidgets.getViewFor(four);
        // The views are fetched again each round because every widget update gives new views; at
        // most 300 rounds of 10 ms, about 3 s.
        for (int i = 0; i < 300 && !text(view, R.id.widget_four_one_type).equals("LTE"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            view = mWidgets.getViewFor(four);
        }
        assertEquals("-95 dBm", text(view, R.id.widget_four_one_rssi));
        assertEquals("-9 dB", text(view, R.id.widget_four_one_rsrq_value));
        assertEquals("2.5 dB", text(view, R.id.widget_four_one_rssnr_value));
        assertEquals("MTS /", text(view, R.id.widget_four_one_sim_operator));
        assertEquals("Beeline", text(view, R.id.widget_four_one_net_operator));
        assertEquals("250 99", text(view, R.id.widget_four_one_mccmnc_value));
        assertEquals("TAC:", text(view, R.id.widget_four_one_lactac));
        assertEquals("1234", text(view, R.id.widget_four_one_lactac_value));
        assertEquals("482", text(view, R.id.widget_four_one_nodeid_value));
        assertEquals("65 301", text(view, R.id.widget_four_one_cid_pscpci_value));
        assertEquals("L1800", text(view, R.id.widget_four_one_tech));
        assertEquals("LTE", text(view, R.id.widget_four_one_type));
        // The 2×1 widget is checked only for RSSI, technology and type, from the same sample.
        view = mWidgets.getViewFor(two);
        assertEquals("-95 dBm", text(view, R.id.widget_two_one_rssi));
        assertEquals("L1800", text(view, R.id.widget_two_one_tech));
        assertEquals("LTE", text(view, R.id.widget_two_one_type));

        // A click on the widget's root view must start MainActivity with ACTION_MAIN.
        view.performClick();
        Intent tap = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
    }

    /** Without the permissions the first widget opens the app, which asks for them. */
    @Test
    public void enabledWithoutPermissionOpensApp() {
        new WidgetFourOne().onEnabled(mApp);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        new WidgetTwoOne().onEnabled(mApp);
        // getNextStartedActivity removes the intent it returns, so this check sees the start made
        // by WidgetTwoOne.
        assertEquals(MainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
