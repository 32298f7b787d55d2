/*
 * Renders a compact home-screen widget with the signal levels, the technology label and the
 * network type from a Report, plus a tap target that opens MainActivity. updateWidget finds every
 * placed instance of this provider and calls updateAppWidgets for each one, and this method builds
 * the views from placeholders that are replaced only by values passing their range checks.
 * onUpdate starts DataService only when READ_PHONE_STATE and ACCESS_COARSE_LOCATION are both
 * granted. onEnabled opens MainActivity when either is missing. onDisabled always sends
 * DataService a stop request.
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

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.services.DataService;

public class WidgetTwoOne extends AppWidgetProvider {
    private static final String TAG = "WidgetTwoOne";
    /**
     * Differs from the other widget's code so the click intents of the two widgets stay apart.
     */
    public static final int REQUEST_CODE = 21;

    /**
     * Builds the compact RemoteViews for one widget id. A null report keeps the dash placeholders
     * and grey colours. settings must be non-null because its transparency is read
     * unconditionally.
     */
    public static void updateAppWidgets(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Report report, Settings settings){

        // CharSequence lets rssiStr later hold a styled SpannableStringBuilder.
        CharSequence rssiStr = "---";
        CharSequence rsrqStr = "---";
        CharSequence rssnrStr = "---";
        String tech = "--";
        String netType = "--";

        int rssi = 0;
        StringBuilder sb = new StringBuilder();
        Context ctx = context.getApplicationContext();
        // Grey stays as the text colour and icon tint unless the technology switch picks another
        // colour.
        int color = ContextCompat.getColor(ctx, android.R.color.darker_gray);

        int rssiColor = ContextCompat.getColor(ctx, android.R.color.darker_gray);

        if (report != null) {


            //уровень RSSI
            rssi = report.getRssi();

            //уровень RSRQ
            int rsrq = report.getRsrq();

            //уровень RSSNR
            int rssnr = report.getRssnr();

            //идентификатор типа сотовой сети
            int netTypeID = report.getNetType();

            int techID = report.getTech();


            // Values strictly between -150 and 0 are shown. For -92, the plain "-92" gives the
            // span start (3), and only " dBm" in "-92 dBm" is drawn at 16dp.
            if (rssi < 0 && rssi > -150) {
                SpannableStringBuilder commaSb = new SpannableStringBuilder();
                rssiStr = Integer.toString(rssi);
                commaSb.append(Integer.toString(rssi)).append(" dBm");
                CharacterStyle commaSpan = new AbsoluteSizeSpan(16, true);
                commaSb.setSpan(commaSpan, rssiStr.length(), commaSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rssiStr = commaSb;
            }

            // RSRQ is shown only when strictly between -50 and 0, e.g. -9 becomes "-9 dB".
            if (rsrq < 0 && rsrq > -50) {
                sb.setLength(0);
                sb.append(rsrq);
                sb.append(" dB");
                rsrqStr = sb.toString();
            }

            // 255 marks an unavailable RSSNR value
            if (rssnr < 500 && rssnr > -500 && rssnr != 255) {
                sb.setLength(0);
                // The value is in tenths of a dB: 87 becomes "8.7". String.format follows the
                // default locale for the decimal separator.
                String temp = String.format("%.1f", (float) rssnr / 10);
                rssnrStr = sb.append(temp).append(" dB").toString();
            }

            // Ids 0 and -1 count as unknown network types and keep "--".
            if (netTypeID != 0 && netTypeID != -1) {
                netType = CellTools.getNetworkTypeName(netTypeID);
            }


            // Each known technology sets its label and colours; an unknown one gets colorBad for
            // the icon and resets netType to "--".
            switch (techID) {

                case CellDataProcessor.GSM: {
                    // getBand() must not return null. An undefined band shows only "2G", "3G" or
                    // "4G"; otherwise a letter plus the trimmed band is shown, e.g. "L7".
                    if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        tech = "2G";
                    } else {
                        tech = "G" + report.getBand().trim();
                    }
                    color = ContextCompat.getColor(ctx, R.color.colorGsm);
                    rssiColor = CellTools.getRssiColor(ctx, CellDataProcessor.GSM, rssi, CellDataProcessor.BRIGHT_COLOR);
                    // A transparent result from getRssiColor is replaced with colorBad so the icon
                    // keeps a visible tint.
                    if (rssiColor == ContextCompat.getColor(ctx, android.R.color.transparent)) {
                        rssiColor = ContextCompat.getColor(ctx, R.color.colorBad);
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

                    break;
                }

                default: {
                    rssiColor = ContextCompat.getColor(ctx, R.color.colorBad);
                    netType = "--";
                    break;
                }
            }

        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_two_one);

        // Instruct the widget to update
        views.setTextViewText(R.id.widget_two_one_rssi, rssiStr);
        views.setTextViewText(R.id.widget_two_one_rsrq_value, rsrqStr);
        views.setTextViewText(R.id.widget_two_one_rssnr_value, rssnrStr);
        views.setTextViewText(R.id.widget_two_one_tech, tech);
        // The technology label and network type share the technology colour.
        views.setTextColor(R.id.widget_two_one_tech, color);
        views.setTextViewText(R.id.widget_two_one_type, netType);
        views.setTextColor(R.id.widget_two_one_type, color);
        // The signal image is tinted by the level colour; the background is tinted black, then
        // given the settings alpha.
        views.setInt(R.id.widget_two_one_signal, "setColorFilter", rssiColor);
        views.setInt(R.id.widget_two_one_background, "setColorFilter",
                ContextCompat.getColor(ctx, android.R.color.black));
        views.setInt(R.id.widget_two_one_background, "setAlpha", settings.getWidgetTransparency());

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT keeps the click intent that every placed widget shares. It opens or
        // refocuses MainActivity.
        views.setOnClickPendingIntent(R.id.widget_two_one,
                PendingIntent.getActivity(context.getApplicationContext(),
                        REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // DataService is started only when both permissions are granted. On Android O and later,
        // startForegroundService is required, and any exception is printed and ignored.
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context.getApplicationContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(context.getApplicationContext(), DataService.class);
            intent.putExtra(DataService.SERVICE_INITIATOR, DataService.SERVICE_WIDGET_START);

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


    //  After activating first widget
    @Override
    public void onEnabled(Context context) {
        // If either permission is missing, MainActivity is opened. FLAG_ACTIVITY_NEW_TASK is
        // required to start an activity from the application context.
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

        // The stop request is sent whatever the permission state, through startForegroundService
        // on Android O and later.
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


    /**
     * Pushes one Report to every placed instance. The simOperator argument is not passed on.
     * Settings is read once and only when at least one instance exists.
     */
    public static void updateWidget(Context context, Report report, String simOperator) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetTwoOne.class));

        if (appWidgetIds.length > 0) {
            final Settings settings = Settings.getInstance(context.getApplicationContext());

            for (int appWidgetId : appWidgetIds) {
                updateAppWidgets(context, appWidgetManager, appWidgetId, report, settings);
            }
        }
    }

}
