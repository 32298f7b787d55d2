/*
 * Exercises the sessions tab through its views. Sessions are written with TestData, the main
 * screen is opened at tab 2, and cards in the RecyclerView are found by their name text.
 * Long-clicking a card opens an action dialog whose buttons rename or export, and the newest
 * dialog's positive button confirms. Exports are checked by unpacking the single zip the app
 * writes under the public Download folder, and the folder zipper is tested on its own.
 */
package ru.draritix.netmonitor.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draritix.netmonitor.sessions.TestData.addSession;
import static ru.draritix.netmonitor.sessions.TestData.count;
import static ru.draritix.netmonitor.sessions.TestData.dialog;
import static ru.draritix.netmonitor.sessions.TestData.idle;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.SessionsFragment;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.FileTools;
import ru.draritix.netmonitor.provider.ReportsFields;

/**
 * The sessions tab: the list with its filter, rename, open, select and delete, and the CSV and
 * KML exports of a session to zips under Download/NetMonitor.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private SessionsFragment mFragment;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /**
     * Called after the sessions are added so the list shows them.
     */
    private void open() {
        mFragment = (SessionsFragment) TestData.open(2);
        mList = mFragment.getView().findViewById(R.id.fragment_sessions_recycle_view);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only cards currently laid out as RecyclerView children are searched, so a missing card fails
     * with an AssertionError naming it.
     */
    private View card(String name) {
        for (int i = 0; i < mList.getChildCount(); i++) {
            View card = mList.getChildAt(i);
            if (name.equals(text(card, R.id.fragment_sessions_item_textView_name))) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /**
     * The long click opens the session's action dialog and the button id picks the action. Idling
     * lets the dialog and any posted work settle.
     */
    private void action(String session, int button) {
        card(session).performLongClick();
        dialog().findViewById(button).performClick();
        idle();
    }

    /**
     * Confirms whichever dialog is newest, so it must follow the step that opened that dialog.
     */
    private void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The single zip in Download/NetMonitor/<dir>, unpacked: entry name, then its text. */
    private String[] unzip(String dir) throws Exception {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "NetMonitor/" + dir).listFiles();
        // Relies on the Download folder set up by TestData.reset. The length check also fails if a
        // second zip is lying there.
        assertEquals(1, files.length);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(files[0]))) {
            ZipEntry entry = zip.getNextEntry();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip.transferTo(out);
            // Only the first entry is read, so each export is expected to hold one file.
            return new String[]{files[0].getName(), entry.getName(), out.toString("UTF-8")};
        }
    }

    @Test
    public void sessionsList() {
        // Walk has one GSM report. Drive has GSM, WCDMA and LTE reports, so it lasts 3 s and has
        // one LTE report.
        long walk = addSession("Walk", 1);
        long drive = addSession("Drive", 1, 2, 3);
        open();
        assertEquals(2, mList.getAdapter().getItemCount());
        // addSession sets stoptime 3 × 1000 ms after starttime, which is shown as 00:00:03.
        assertEquals("00:00:03", text(card("Drive"), R.id.fragment_sessions_item_textView_duration_time));
        assertEquals("1", text(card("Drive"), R.id.fragment_sessions_item_textView_lte_reports));

        EditText filter = mFragment.getView().findViewById(R.id.fragment_sessions_editText_filter);
        // The filter matches part of the name regardless of case: "dri" keeps only Drive.
        filter.setText("dri");
        idle();
        assertEquals(1, mList.getAdapter().getItemCount());
        // Clearing the filter brings both cards back before the rename below looks up Drive.
        filter.setText("");
        idle();

        // The name " Road " is later found as "Road", so the rename stores it trimmed.
        action("Drive", R.id.dialog_session_choose_button_edit);
        ((EditText) dialog().findViewById(R.id.dialog_sessions_editText_name)).setText(" Road ");
        yes();
        // A plain click asks to open the session. Confirming loads it into DataController with all
        // three of its reports.
        card("Road").performClick();
        yes();
        DataController controller = DataController.getInstance();
        assertEquals(drive, controller.getCurrentSession().getId());
        assertEquals(3, controller.getCurrentSafeReports().size());

        View delete = mFragment.getView().findViewById(R.id.fragment_sessions_button_delete);
        // Delete stays disabled until a checkbox is ticked, and is disabled again once the
        // deletion empties the selection.
        assertFalse(delete.isEnabled());
        card("Walk").findViewById(R.id.fragment_sessions_item_checkBox).performClick();
        delete.performClick();
        yes();
        assertEquals(1, mList.getAdapter().getItemCount());
        assertFalse(delete.isEnabled());
        // Deleting a session also deletes its reports, while the other session keeps its three.
        assertEquals(0, count(ReportsFields.REPORT_CONTENT_URI, "sessionid = " + walk));
        assertEquals(3, count(ReportsFields.REPORT_CONTENT_URI, "sessionid = " + drive));
    }

    @Test
    public void csvExport() throws Exception {
        addSession("Drive test", 1, 2);
        ContentValues bts = new ContentValues();
        // This BTS row matches report 0 on tech 1, mcc 250, mnc 1, lactac 100 and cid 200. Report
        // 1 has cid 201, so only the first CSV line gets a site latitude.
        for (String key : new String[]{"tech", "mnc"}) bts.put(key, 1);
        bts.put("mcc", 250);
        bts.put("lactac", 100);
        bts.put("cid", 200);
        bts.put("sitelat", 55.71);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ReportsFields.BTS_CONTENT_URI, bts);
        open();
        action("Drive test", R.id.dialog_session_choose_button_export);

        // File names use the session start time T0 in the default time zone, and the space in the
        // name becomes an underscore.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(TestData.T0));
        String[] zip = unzip("csv");
        assertEquals("Drive_test_" + stamp + ".zip", zip[0]);
        assertEquals("Drive_test_" + stamp + ".csv", zip[1]);
        String[] lines = zip[2].split("\n");
        // A header plus one line per report.
        assertEquals(3, lines.length);
        List<String> header = Arrays.asList(lines[0].split(";"));
        // A limit of -1 keeps trailing empty fields, so an empty column at the end can still be
        // indexed.
        String[] first = lines[1].split(";", -1);
        String[] second = lines[2].split(";", -1);
        // Columns are looked up by header name, so the checks don't depend on column order.
        // sys_time is written as yyyyMMddHHmmss.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(TestData.T0)), first[header.indexOf("sys_time")]);
        // simstate 5 is written as READY, and tech codes 1 and 2 are written as GSM and WCDMA.
        assertEquals("READY", first[header.indexOf("sim_state")]);
        assertEquals("GSM", first[header.indexOf("tech")]);
        assertEquals("WCDMA", second[header.indexOf("tech")]);
        assertEquals("55.71", first[header.indexOf("site_lat")]);
        assertEquals("", second[header.indexOf("site_lat")]);

        // The e-mail button shares the zip through the app's FileProvider.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The e-mail button starts a chooser. The intent it wraps carries the zip as a content URI
        // under the fileprovider authority, with the csv subfolder and zip name in its path.
        Intent chooser = shadowOf(mFragment.getActivity()).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ru.draritix.netmonitor.fileprovider/netmonitor/csv/" + zip[0], stream.toString());
    }

    @Test
    public void kmlExport() throws Exception {
        // Reports are GSM, WCDMA, LTE and an unknown tech, all at -97 dBm.
        addSession("Walk", 1, 2, 3, -1);
        open();
        action("Walk", R.id.dialog_session_choose_button_kml_export);
        String[] zip = unzip("kml");
        assertTrue(zip[1].endsWith(".kml"));
        // By signal against the default thresholds; the unknown tech keeps the style before it.
        Matcher styles = Pattern.compile("<styleUrl>#trans(\\w+)Poly</styleUrl>").matcher(zip[2]);
        // Each match appends its captured word and a space, hence the trailing space in the
        // expected string. At -97 dBm, GSM and WCDMA get Red and LTE gets Yelow.
        StringBuilder sb = new StringBuilder();
        while (styles.find()) sb.append(styles.group(1)).append(' ');
        assertEquals("Red Red Yelow Yelow ", sb.toString());
    }

    /** A folder is zipped whole: each subfolder's files, and what comes after a subfolder. */
    @Test
    public void zipsFolderWithSubfolders() throws Exception {
        // Two subfolders, each holding one empty file, so every entry has to come from descending
        // into a subfolder.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dir");
        for (String name : new String[]{"a", "b"}) {
            assertTrue(new File(dir, name).mkdirs());
            assertTrue(new File(dir, name + "/" + name + ".txt").createNewFile());
        }
        File zipFile = new File(dir.getParent(), "dir.zip");
        // The zip is written beside the folder rather than inside it, so it is not among the files
        // being zipped.
        assertTrue(FileTools.zipFileAtPath(dir.getPath(), zipFile.getPath()));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // Entry order isn't asserted, so the names are sorted first. Entries start with a slash
        // and the folder name, and the folders themselves get no entries.
        Collections.sort(names);
        assertEquals(Arrays.asList("/dir/a/a.txt", "/dir/b/b.txt"), names);
    }
}
