/*
 * Renders a large home-screen widget from a Report: signal levels (RSSI, RSRQ, RSSNR), SIM and
 * network operator names, MCC/MNC, area code, node and cell identifiers and a cell name, with a
 * tap target that opens MainActivity. updateWidget finds every placed instance of this provider
 * and calls updateAppWidgets for each one. updateAppWidgets starts each text from a dash
 * placeholder and replaces it only when the report value passes its range check. The framework
 * callbacks render nothing: onUpdate asks DataService to start, onEnabled opens MainActivity when
 * a permission is missing, and onDisabled sends DataService a stop request.
 */
package ru.draritix.netmonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.draritix.netmonitor.model.BtsRecord;
import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.services.DataService;

public class WidgetFourOne extends AppWidgetProvider {
    private static final String TAG = "WidgetFourOne";
    /**
     * Differs from the other widget's code so the click intents of the two widgets stay apart.
     */
    private static final int REQUEST_CODE = 41;

    /**
     * Builds the full RemoteViews for one widget id and pushes it. A null report keeps every
     * placeholder and both grey colours, and leaves the cell name unused. settings must be
     * non-null because its transparency is read unconditionally.
     */
    public static void updateAppWidgets(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId, Report report, String simOperator, String cellName, Settings settings){

        // CharSequence rather than String, so rssiStr can later hold a styled
        // SpannableStringBuilder.
        CharSequence rssiStr = "---";
        CharSequence rsrqStr = "---";
        CharSequence rssnrStr = "---";

        String tech = "--";
        String netType = "--";
        String netOperatorStr = "---";

        String mccMnc = "---";
        String lacTac = "---";
        // These captions are shown as they are when the report is null or the technology is
        // unknown. The GSM branch never sets nodeIdCaption or nodeId, so both stay "---" for GSM
        // cells.
        String lacTacCaption = "LAC/TAC";
        String nodeId = "---";
        String nodeIdCaption = "---";
        String CidPscPci = "---";
        String CidPscPciCaption = "---";
        String cellNameStr = "-----";

        int rssi = 0;
        // One builder is reused for several strings; every later use after the first must call
        // setLength(0) first.
        StringBuilder sb = new StringBuilder();
        Context ctx = context.getApplicationContext();
        // Grey is the fallback for the technology and type text (color) and for the signal icon
        // tint (rssiColor) until the switch below picks a technology colour.
        int color = ContextCompat.getColor(ctx, android.R.color.darker_gray);

        int rssiColor = ContextCompat.getColor(ctx, android.R.color.darker_gray);

        //сборка строки SIM Operator /  NET Operator
        String simOperatorStr = "--- /";
        // A SIM operator name such as "ABC" becomes "ABC /". The network operator name is shown in
        // a separate view, so together they read "ABC / XYZ".
        if (simOperator != null && simOperator.length() > 0) {
            sb.append(simOperator).append(" /");
            simOperatorStr = sb.toString();
        }

        if (report != null) {

            //Оператор сотовой сети
            if (report.getNetOpName() != null
                    && report.getNetOpName().length() > 0
                    && !report.getNetOpName().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                // Reached only for a non-empty name that is not the text form of
                // ContentDataSource.UNDEFINED, which is treated as no value.
                netOperatorStr = report.getNetOpName();
            }

            //уровень RSSI
            rssi = report.getRssi();

            //уровень RSRQ
            int rsrq = report.getRsrq();

            //уровень RSSNR
            int rssnr = report.getRssnr();

            //идентификатор типа сотовой сети
            int netTypeID = report.getNetType();

            // techID selects the switch branch below, which fills the technology label, colours
            // and identifier captions.
            int techID = report.getTech();


            // Only values strictly between -150 and 0 are shown, so 0 and positive values count as
            // absent. For -85, rssiStr first holds "-85" so its length (3) marks where the unit
            // starts. The builder holds "-85 dBm", and characters 3 to 7 (" dBm") get a 16dp size
            // span.
            if (rssi < 0 && rssi > -150) {
                SpannableStringBuilder commaSb = new SpannableStringBuilder();
                rssiStr = Integer.toString(rssi);
                commaSb.append(Integer.toString(rssi)).append(" dBm");
                CharacterStyle commaSpan = new AbsoluteSizeSpan(16, true);
                commaSb.setSpan(commaSpan, rssiStr.length(), commaSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rssiStr = commaSb;
            }

            // RSRQ is shown only when strictly between -50 and 0. For example, -11 becomes "-11
            // dB", while 0 stays "---".
            if (rsrq < 0 && rsrq > -50) {
                // The builder may still hold the SIM operator text from above, so it is cleared
                // before reuse.
                sb.setLength(0);
                sb.append(rsrq);
                sb.append(" dB");
                rsrqStr = sb.toString();
            }

            // 255 marks an unavailable RSSNR value
            if (rssnr < 500 && rssnr > -500 && rssnr != 255) {
                sb.setLength(0);
                // RSSNR is stored in tenths of a dB: 125 becomes "12.5" and -35 becomes "-3.5".
                // String.format uses the default locale, so the decimal separator can be a comma.
                String temp = String.format("%.1f", (float) rssnr / 10);
                rssnrStr = sb.append(temp).append(" dB").toString();
            }

            // Network type ids 0 and -1 are treated as unknown and keep "--".
            if (netTypeID != 0 && netTypeID != -1) {
                netType = CellTools.getNetworkTypeName(netTypeID);
            }

            if (cellName != null && cellName.length() > 0) {
                cellNameStr = cellName;
            }

            int mcc = report.getMcc();
            int mnc = report.getMnc();
            // Both codes must be in 0..999. An MNC below 100 is padded to two digits, so MCC 250
            // with MNC 1 gives "250 01". MNC 123 gives "250 123".
            if (mcc >= 0 && mcc < 1000 && mnc >= 0 && mnc < 1000) {
                if (mnc < 100) {
                    mccMnc = String.format("%03d %02d", report.getMcc(), report.getMnc());
                } else {
                    mccMnc = String.format("%03d %03d", report.getMcc(), report.getMnc());
                }
            }

            // Integer.MAX_VALUE and non-positive values are treated as unset. The same check
            // guards each identifier below.
            if (report.getLacTac() != Integer.MAX_VALUE && report.getLacTac() > 0) {
                lacTac = Integer.toString(report.getLacTac());
            }


            switch (techID) {

                case CellDataProcessor.GSM: {
                    // getBand() must not return null. If the band equals the UNDEFINED text, only
                    // the generation is shown; otherwise the band is appended after a letter, e.g.
                    // " 900" gives "G900".
                    if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        tech = "2G";
                    } else {
                        tech = "G" + report.getBand().trim();
                    }
                    color = ContextCompat.getColor(ctx, R.color.colorGsm);
                    rssiColor = CellTools.getRssiColor(ctx, CellDataProcessor.GSM, rssi, CellDataProcessor.BRIGHT_COLOR);
                    // getRssiColor returns transparent for some levels; colorBad replaces it so
                    // the signal icon still shows a tint.
                    if (rssiColor == ContextCompat.getColor(ctx, android.R.color.transparent)) {
                        rssiColor = ContextCompat.getColor(ctx, R.color.colorBad);
                    }

                    // GSM has no node id, so only the LAC and CID captions change.
                    lacTacCaption = "LAC:";
                    CidPscPciCaption = "CID:";
                    if (report.getCid() != Integer.MAX_VALUE && report.getCid() > 0) {
                        CidPscPci = Integer.toString(report.getCid());
                    }

                    break;
                }

                case CellDataProcessor.WCDMA: {
                    if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        tech = "3G";
                    } else {
                        tech = "U" + report.getBand().trim();
                    }
                    color = ContextCompat.getColor(ctx, R.color.colorWcdma);
                    rssiColor = CellTools.getRssiColor(ctx, CellDataProcessor.WCDMA, rssi, CellDataProcessor.BRIGHT_COLOR);
                    if (rssiColor == ContextCompat.getColor(ctx, android.R.color.transparent)) {
                        rssiColor = ContextCompat.getColor(ctx, R.color.colorBad);
                    }

                    lacTacCaption = "LAC:";
                    // WCDMA shows the RNC id and combines CID with PSC in one value.
                    nodeIdCaption = "RNC Id:";
                    CidPscPciCaption = "CID PSC:";

                    if (report.getNodeId() != Integer.MAX_VALUE && report.getNodeId() > 0) {
                        nodeId = Integer.toString(report.getNodeId());
                    }
                    if (report.getCid() != Integer.MAX_VALUE && report.getCid() > 0) {
                        CidPscPci = Integer.toString(report.getCid());
                    }
                    if (report.getPscPci() != Integer.MAX_VALUE && report.getPscPci() > 0) {
                        // The PSC is appended after a space, e.g. CID 12345 and PSC 300 give
                        // "12345 300". With no valid CID the text becomes "--- 300".
                        CidPscPci += " " + Integer.toString(report.getPscPci());
                    }

                    break;
                }

                case CellDataProcessor.LTE: {
                    if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        tech = "4G";
                    } else {
                        tech = "L" + report.getBand().trim();
                    }
                    color = ContextCompat.getColor(ctx, R.color.colorLteRssi);
                    rssiColor = CellTools.getRssiColor(ctx, CellDataProcessor.LTE, rssi, CellDataProcessor.BRIGHT_COLOR);
                    if (rssiColor == ContextCompat.getColor(ctx, android.R.color.transparent)) {
                        rssiColor = ContextCompat.getColor(ctx, R.color.colorBad);
                    }

                    lacTacCaption = "TAC:";
                    // LTE uses the same layout as WCDMA, with TAC, eNodeB id and CID plus PCI.
                    nodeIdCaption = "eNodeB Id:";
                    CidPscPciCaption = "CID PCI:";

                    if (report.getNodeId() != Integer.MAX_VALUE && report.getNodeId() > 0) {
                        nodeId =  Integer.toString(report.getNodeId());
                    }
                    if (report.getCid() != Integer.MAX_VALUE && report.getCid() > 0) {
                        CidPscPci = Integer.toString(report.getCid());
                    }
                    if (report.getPscPci() != Integer.MAX_VALUE && report.getPscPci() > 0) {
                        CidPscPci += " " + Integer.toString(report.getPscPci());
                    }
                    break;
                }

                default: {
                    // For an unknown technology, the icon gets colorBad, the label stays "--", and
                    // netType is reset even if it was set above.
                    rssiColor = ContextCompat.getColor(ctx, R.color.colorBad);
                    netType = "--";
                    break;
                }
            }

        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_four_one);

        // Instruct the widget to update
        views.setTextViewText(R.id.widget_four_one_rssi, rssiStr);
        views.setTextViewText(R.id.widget_four_one_rsrq_value, rsrqStr);
        views.setTextViewText(R.id.widget_four_one_rssnr_value, rssnrStr);

        views.setTextViewText(R.id.widget_four_one_sim_operator, simOperatorStr);
        views.setTextViewText(R.id.widget_four_one_net_operator, netOperatorStr);

        views.setTextViewText(R.id.widget_four_one_mccmnc_value, mccMnc);
        views.setTextViewText(R.id.widget_four_one_lactac, lacTacCaption);
        views.setTextViewText(R.id.widget_four_one_lactac_value, lacTac);

        views.setTextViewText(R.id.widget_four_one_nodeid, nodeIdCaption);
        views.setTextViewText(R.id.widget_four_one_nodeid_value, nodeId);

        views.setTextViewText(R.id.widget_four_one_cid_pscpci, CidPscPciCaption);
        views.setTextViewText(R.id.widget_four_one_cid_pscpci_value, CidPscPci);

        views.setTextViewText(R.id.widget_four_one_cellname_value, cellNameStr);

        views.setTextViewText(R.id.widget_four_one_tech, tech);
        // The technology label and the network type share one colour.
        views.setTextColor(R.id.widget_four_one_tech, color);
        views.setTextViewText(R.id.widget_four_one_type, netType);
        views.setTextColor(R.id.widget_four_one_type, color);

        // setColorFilter tints the signal image with the level colour chosen above.
        views.setInt(R.id.widget_four_one_signal, "setColorFilter", rssiColor);
        // The background is tinted black first; the settings value then sets its alpha.
        views.setInt(R.id.widget_four_one_background, "setColorFilter",
                ContextCompat.getColor(ctx, android.R.color.black));
        views.setInt(R.id.widget_four_one_background, "setAlpha", settings.getWidgetTransparency());

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // ACTION_MAIN and the LAUNCHER category match a launcher start.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT keeps the click intent that every placed widget shares.
        views.setOnClickPendingIntent(R.id.widget_four_one,
                PendingIntent.getActivity(context.getApplicationContext(),
                        REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks DataService to start, tagged with the widget-start initiator; no permission check
        // is made here.
        Intent intent = new Intent(context.getApplicationContext(), DataService.class);
        intent.putExtra(DataService.SERVICE_INITIATOR, DataService.SERVICE_WIDGET_START);

        try {
            // From Android O, a service started from the background must use
            // startForegroundService. Any exception is printed and swallowed, so a failed start
            // leaves the widget showing its last content.
            if (App.isAndroidO) {
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    //  After activating first widget
    @Override
    public void onEnabled(Context context) {
        // If either permission is missing, MainActivity is opened. FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from the application context, not from an activity.
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //  no permissions
            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }

    //  After removing all widgets
    @Override
    public void onDisabled(Context context) {
        // The stop request is sent only when both permissions are granted. It still goes through
        // startForegroundService on Android O and later.
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //  has permissions
            Intent intent = new Intent(context.getApplicationContext(), DataService.class);
            intent.putExtra(DataService.SERVICE_INITIATOR, DataService.SERVICE_MANUAL_STOP_FROM_WIDGET);

            try {
                if (App.isAndroidO) {
                    context.getApplicationContext().startForegroundService(intent);
                } else {
                    context.getApplicationContext().startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Pushes one Report to every placed instance. btsRecord may be null, in which case no cell
     * name is passed. Settings is looked up once and only when at least one instance exists.
     */
    public static void updateWidget(Context context, Report report, String simOperator, BtsRecord btsRecord){

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetFourOne.class));

        String cellName = null;
        if (btsRecord != null) {
            cellName = btsRecord.getCellName();
        }

        if (appWidgetIds.length > 0) {
            final Settings settings = Settings.getInstance(context.getApplicationContext());
            for (int appWidgetId : appWidgetIds) {
                // Tell the AppWidgetManager to perform an update on the current app widget
                updateAppWidgets(context, appWidgetManager, appWidgetId, report, simOperator, cellName, settings);
            }
        }
    }

}
