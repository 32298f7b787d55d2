/*
 * Single host activity that shows a settings, manual, details or placeholder fragment, chosen by
 * the integer extras of the starting intent. onCreate reads the fragment type, the caller code and
 * an id, and it builds the matching fragment only when the container is empty. The caller code is
 * kept in a field so that the Up button later returns to the activity that opened this one.
 */
package ru.draritix.netmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Класс Activity для показа фрагментов настроек, руководства и деталей
 *
 */

public class FragmentsActivity extends AppCompatActivity {
    public static final int SETTINGS = 1;
    public static final int MANUAL = 2;
    public static final int DETAILS = 3;
    public static final String FRAGMENT_TYPE = "ru.draritix.netmonitor.fragment_type";
    public static final String CALLER = "ru.draritix.netmonitor.caller";
    public static final String ID = "ru.draritix.netmonitor.id";
    public static final int CALLER_MAIN = 1;
    public static final int CALLER_MAPS = 2;
    private static final String TAG = "FragmentsActivity";
    /**
     * Caller code taken from the intent, or 0 when it is missing. It is read again in
     * onOptionsItemSelected to pick the Up target.
     */
    private int mCaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        mCaller = 0;

        int id = 0;
        int type = 0;
        Intent intent = getIntent();
        // When the intent or an extra is missing, the value stays 0, which matches no fragment
        // type and falls through to the default branch.
        if (intent != null) {
            type = intent.getIntExtra(FRAGMENT_TYPE, 0);
            mCaller = intent.getIntExtra(CALLER, 0);
            id = intent.getIntExtra(ID, 0);
        }

        Toolbar toolbar = findViewById(R.id.activity_settings_toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar. This
        // line enables the Up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.activity_settings_container);

        // A fragment restored into the container, for example after the activity is recreated, is
        // kept as it is. The fragment and the title are chosen only on first creation.
        if (fragment == null) {
            switch (type) {
                case (SETTINGS):
                    setTitle(R.string.settings);
                    fragment = SettingsFragment.newInstance("", "");
                    break;
                case (MANUAL):
                    setTitle(R.string.manual);
                    fragment = ManualFragment.newInstance(0);
                    break;
                case (DETAILS):
                    setTitle(R.string.details);
                    // The details graph receives the caller code and id from the intent, for
                    // example CALLER_MAPS (2) and id 5.
                    fragment = GraphFragment.newInstance(mCaller, id);
                    break;
                default:
                    setTitle("");
                    // Unknown or absent types get an empty title and a placeholder fragment.
                    fragment = DummyFragment.newInstance(0);

            }
            fragmentManager.beginTransaction()
                    .replace(R.id.activity_settings_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // The Up target comes from mCaller: 2 opens MapsActivity, while 1, 0 or any other
            // value opens MainActivity.
            case android.R.id.home:
                switch (mCaller) {
                    case (CALLER_MAIN):
                        intent = new Intent(this, MainActivity.class);
                        break;
                    case (CALLER_MAPS):
                        intent = new Intent(this, MapsActivity.class);
                        break;
                    default:
                        intent = new Intent(this, MainActivity.class);
                }
                // With CLEAR_TOP, an existing instance of the target in the task is reused and the
                // activities above it are finished, rather than a new copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, intent);
                return true;
        }
        // Any item other than Up is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
