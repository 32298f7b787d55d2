/*
 * Opens FragmentsActivity with the settings fragment after a TestData reset, works its controls
 * directly and checks the default shared preferences after each step. Check boxes and their rows
 * are paired by index with preference keys. Seek bars report through their change listener, and
 * dialogs and the file picker are driven through the shadow activity. The BTS tests write a CSV to
 * the cache folder, hand it back as the picker's result, then count rows in the bts table and look
 * for its index.
 */
package ru.draritix.netmonitor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draritix.netmonitor.sessions.TestData.count;
import static ru.draritix.netmonitor.sessions.TestData.dialog;
import static ru.draritix.netmonitor.sessions.TestData.idle;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.draritix.netmonitor.FragmentsActivity;
import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.provider.ReportsDatabaseHelper;
import ru.draritix.netmonitor.provider.ReportsFields;
import ru.draritix.netmonitor.sessions.TestData;

/**
 * The settings screen: each control writes its preference key, the signal levels dialog stores
 * clamped thresholds, the BTS CSV import replaces the bts table and the BTS template is mailed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application mApp;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = TestData.reset();
        Intent intent = new Intent(mApp, FragmentsActivity.class)
                .putExtra(FragmentsActivity.FRAGMENT_TYPE, FragmentsActivity.SETTINGS);
        // The extra picks the fragment that FragmentsActivity shows, and setup() resumes the
        // activity so the controls can be found.
        mActivity = Robolectric.buildActivity(FragmentsActivity.class, intent).setup().get();
    }

    @Test
    public void controlsWriteTheirKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String[] keys = {"AutoStartSession", "AutosaveSession", "DimmedScreen", "SignalStrengthNotification",
                "NetworkLossNotification", "LossNotificationVibro", "ForceEnglishInterface", "PCS1900",
                "Band3GPP", "SignalStrengthAsDefault", "SignalAverageAsDefault", "MapAutoUpdate"};
        int[] boxes = {R.id.fragment_settings_checkbox_autostart, R.id.fragment_settings_checkbox_autosave,
                R.id.fragment_settings_checkbox_dimmed, R.id.fragment_settings_checkbox_notification,
                R.id.fragment_settings_checkbox_network_loss, R.id.fragment_settings_checkbox_loss_vibro,
                R.id.fragment_settings_checkbox_language, R.id.fragment_settings_checkbox_dcspcs,
                R.id.fragment_settings_checkbox_3gpp, R.id.fragment_settings_checkbox_signal,
                R.id.fragment_settings_checkbox_average, R.id.fragment_settings_checkbox_map_autoupdate};
        int[] rows = {R.id.fragment_settings_relativeLayout_autostart, R.id.fragment_settings_relativeLayout_autosave,
                R.id.fragment_settings_relativeLayout_dimmed, R.id.fragment_settings_relativeLayout_notification,
                R.id.fragment_settings_relativeLayout_network_loss, R.id.fragment_settings_relativeLayout_loss_vibro,
                R.id.fragment_settings_relativeLayout_language, R.id.fragment_settings_relativeLayout_dcspcs,
                R.id.fragment_settings_relativeLayout_3gpp, R.id.fragment_settings_relativeLayout_signal,
                R.id.fragment_settings_relativeLayout_average, R.id.fragment_settings_relativeLayout_map_autoupdate};
        // keys, boxes and rows must stay aligned by index.
        for (int i = 0; i < keys.length; i++) {
            CheckBox box = mActivity.findViewById(boxes[i]);
            // The test starts from whatever each box shows, so it holds whatever the defaults are.
            boolean shown = box.isChecked();
            box.performClick();
            // The preference is read with the old value as its default, so a key that was never
            // written fails the check instead of passing.
            assertEquals(keys[i], !shown, prefs.getBoolean(keys[i], shown));
            // Clicking the row toggles the box too, bringing both the preference and the box back
            // to the first value. Here the default is !shown for the same reason as above.
            mActivity.findViewById(rows[i]).performClick();
            assertEquals(keys[i], shown, prefs.getBoolean(keys[i], !shown));
            assertEquals(keys[i], shown, box.isChecked());
        }

        // The second old method is stored as the number 4.
        mActivity.findViewById(R.id.fragment_settings_radioButton_old_method_v2).performClick();
        assertEquals(4, prefs.getInt("CompatibilityMethod", 0));

        int[] bars = {R.id.fragment_settings_seekbar_pagesize, R.id.fragment_settings_seekbar_samplingnterval,
                R.id.fragment_settings_seekbar_widget_transparency};
        for (int id : bars) {
            SeekBar bar = mActivity.findViewById(id);
            bar.setProgress(2);
            // setProgress does not fire the stop-tracking callback, so it is called by hand as if
            // a drag had ended.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // Each bar maps progress 2 onto its own scale, so the three stored values differ.
        assertEquals(91, prefs.getInt("PageSize", 0));
        assertEquals(3, prefs.getInt("SamplingInterval", 0));
        assertEquals(253, prefs.getInt("WidgetTransparency", 0));

        // Thresholds out of range are clamped: low to -130, high to at least low + 10 and -120.
        mActivity.findViewById(R.id.fragment_settings_linearLayout_wcdma).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_signal_levels_editText_low)).setText("-200");
        ((EditText) dialog().findViewById(R.id.dialog_signal_levels_editText_high)).setText("-125");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // -200 is below the floor and becomes -130. -125 is then under low + 10 = -120, so high is
        // raised to -120.
        assertEquals(-130, prefs.getInt("WcdmaSignalLow", 0));
        assertEquals(-120, prefs.getInt("WcdmaSettingsHigh", 0));
    }

    @Test
    public void btsImport() throws Exception {
        // A row already in the table: the final count of 2 leaves it out, so the import replaces
        // the table rather than adding to it.
        ContentValues old = new ContentValues();
        old.put("cid", 1);
        mApp.getContentResolver().insert(ReportsFields.BTS_CONTENT_URI, old);
        File file = new File(mApp.getCacheDir(), "bts.csv");
        // A header plus three lines. "short;line" has too few fields and is not imported, while
        // the other two lines have empty fields and a padded latitude.
        Files.write(file.toPath(), ("tech;mcc;mnc;lactac;nodeid;cid;pscpci;band;arfcn;sitename;sitelat;sitelong;cellname;azimuth;height;tiltmech;tiltel\n"
                + "1;250;1;100;;200;;900;50;Site A;55.71;37.51;Cell A;120;30;2;4\n"
                + "short;line\n"
                + "3;250;1;;5000;3;77;1800;1300;Site B; 55.8 ;37.6;Cell B;240;25;0;6\n").getBytes(StandardCharsets.UTF_8));

        // The load button starts a picker for a result, and the test returns the CSV's file URI as
        // if the user had chosen it.
        mActivity.findViewById(R.id.fragment_settings_button_bts_load).performClick();
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the work posted while handling the result finish before the rows are
        // counted.
        idle();

        assertEquals(2, count(ReportsFields.BTS_CONTENT_URI, null));
        // Cell B's empty lactac doesn't stop the row, nodeid reads as 5000, and " 55.8 " is stored
        // trimmed as the number 55.8.
        assertEquals(1, count(ReportsFields.BTS_CONTENT_URI, "cellname = 'Cell B' and nodeid = 5000 and sitelat = 55.8"));
        // After replacing the table, the import must leave bts_index in place.
        Cursor index = ReportsDatabaseHelper.getInstance(mApp).getReadableDatabase()
                .rawQuery("select name from sqlite_master where type = 'index' and name = 'bts_index'", null);
        assertEquals(1, index.getCount());
        index.close();
    }

    @Test
    public void btsTemplateMail() throws Exception {
        mActivity.findViewById(R.id.fragment_settings_button_bts_send).performClick();
        // The send button starts a chooser. The intent it wraps carries the template as a stream
        // whose path names a file on disk.
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File template = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(mApp.getString(R.string.bts_file_name), template.getName());
        // The template starts with the same header that the import reads.
        assertTrue(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8).startsWith("tech;mcc;mnc;"));
    }
}
