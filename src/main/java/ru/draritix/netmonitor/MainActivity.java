/*
 * Builds the main screen and keeps DataService in step with the user. onCreate takes the shared
 * Settings and DataController, links the five-page pager to the tab strip, listens for the
 * service's stop broadcast, asks for any missing permission, loads the active session and starts
 * the service. Every later change, from the record item, Back, Exit or the permission answer,
 * reaches the service through startDataService with an initiator code. The record item is rebuilt
 * from Settings and isRecordLocked, so each change ends with invalidateOptionsMenu. A fragment
 * locks or frees the tabs and the record item through lockAccess.
 */
package ru.draritix.netmonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.services.DataService;

/**
 * The launcher: tabs over the five TabFragments, the run-time permissions, the start of
 * DataService, and the record control in the toolbar.
 */
public class MainActivity extends AppCompatActivity implements LockAccessListener {

    /**
     * Indexed by page position: the order must match the cases in getItem, and the length sets
     * getCount, so a new tab needs a string here and a case there.
     */
    private static final int[] TAB_TITLES = {R.string.tab_main, R.string.tab_graph,
            R.string.tab_sessions, R.string.tab_stats, R.string.tab_info};

    /**
     * Requested as one group: onCreate asks for the whole array as soon as any single entry is
     * missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Settings mSettings;
    private DataController mDataController;
    private Pager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Written by lockAccess and read by onPrepareOptionsMenu, which disables the record item while
     * it is true.
     */
    private boolean isRecordLocked;

    // Refreshes the record control when the notification's Stop ends recording, and keeps
    // monitoring for the open app: the service replays a start that arrives while it goes down.
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilding the menu puts the record item's title back in step, since
            // onPrepareOptionsMenu reads the recording flag afresh.
            invalidateOptionsMenu();
            startDataService(DataService.SERVICE_MANUAL_START);
        }
    };

    /**
     * A ViewPager whose swipes are ignored while the tabs are locked.
     */
    public static class Pager extends ViewPager {
        /**
         * Blocks only swipes; a page change through setCurrentItem doesn't pass through these
         * overrides, which is why lockAccess also disables each tab.
         */
        boolean isLocked;

        public Pager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The && short-circuits, so while locked the ViewPager's own handler never sees the
            // gesture and can't start a drag.
            return !isLocked && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !isLocked && super.onTouchEvent(ev);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the fragments, because MapsActivity takes the instance without arguments.
        mSettings = Settings.getInstance(getApplicationContext());
        mDataController = DataController.getInstance(ContentDataSource.getInstance(getApplicationContext()),
                getApplicationContext());

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_main_toolbar));

        mViewPager = findViewById(R.id.activity_main_pager);
        // FragmentPagerAdapter calls getItem only when a page has no fragment yet, so each factory
        // below runs once per page while the fragment manager keeps that fragment.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return MainFragment.newInstance(position);
                    case 1:
                        // Unlike the other tabs, the graph page gets the main-screen caller code
                        // and 0 instead of its position.
                        return GraphFragment.newInstance(FragmentsActivity.CALLER_MAIN, 0);
                    case 2:
                        return SessionsFragment.newInstance(position);
                    case 3:
                        return StatsFragment.newInstance(position);
                    default:
                        // The argument is the SIM count, not the tab number.
                        return InfoFragment.newInstance(CellTools.getSimNumber(MainActivity.this));
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        mTabLayout = findViewById(R.id.activity_main_tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mStopReceiver, new IntentFilter(DataService.BROADCAST_STOP));

        // Stops at the first permission not yet granted and requests all three at once; when all
        // are granted no dialog appears.
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                break;
            }
        }

        // Loads the session before the first service start; this call passes false, while the
        // record item passes true after turning recording on.
        mDataController.loadActiveSessionWithDataOrCreate(mSettings.getPageSize(),
                DataController.MANUAL_DATA_LOADED, false);
        startDataService(DataService.SERVICE_MANUAL_START);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // grantResults are not examined, so the service is restarted whether the user allowed or
        // refused.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // DataService registers its phone and location listeners only when it starts.
        startDataService(DataService.SERVICE_MANUAL_START);
    }

    // Leaving the app with Back tells the service, which stops unless something still needs it.
    @Override
    public void onBackPressed() {
        // The service is told before super handles Back, which by default finishes the activity.
        startDataService(DataService.SERVICE_MANUAL_STOP_FROM_APP);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; Android reports a leaked receiver if it is left
        // registered.
        unregisterReceiver(mStopReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title follows the flag stored in Settings rather than asking the service, so it
        // shows whatever setDataRecordingRunning last stored.
        boolean isRecording = mSettings.isDataRecordingRunning();
        MenuItem item = menu.findItem(R.id.menu_main_record);
        item.setTitle(isRecording ? R.string.notification_stop : R.string.main_record);
        item.setEnabled(!isRecordLocked);
        // A null subtitle removes the line, so the recording notice shows only while recording.
        getSupportActionBar().setSubtitle(isRecording ? getString(R.string.notif_text) : null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_record:
                // The same item starts and stops recording, chosen by the stored flag.
                if (mSettings.isDataRecordingRunning()) {
                    stopRecording();
                } else {
                    // The flag is stored before the service start, so the start request finds
                    // recording already on.
                    mSettings.setDataRecordingRunning(true);
                    startDataService(DataService.SERVICE_MANUAL_START);
                    // Creates the session when no active one is found.
                    mDataController.loadActiveSessionWithDataOrCreate(mSettings.getPageSize(),
                            DataController.MANUAL_DATA_LOADED, true);
                    // Rebuilds the menu so the item now reads as the stop action.
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.menu_main_settings:
                Intent intent = new Intent(this, FragmentsActivity.class);
                intent.putExtra(FragmentsActivity.FRAGMENT_TYPE, FragmentsActivity.SETTINGS);
                intent.putExtra(FragmentsActivity.CALLER, FragmentsActivity.CALLER_MAIN);
                startActivity(intent);
                return true;
            case R.id.menu_main_exit:
                // Exit sends the forced stop and finishes directly, unlike Back, which sends the
                // from-app stop.
                startDataService(DataService.SERVICE_MANUAL_STOP_FORCED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void lockAccess(boolean isTabsLocked, boolean isRecordLocked) {
        mViewPager.isLocked = isTabsLocked;
        // Each tab header is disabled as well, since Pager's lock covers swipes but not taps on
        // the tabs.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).view.setEnabled(!isTabsLocked);
        }
        this.isRecordLocked = isRecordLocked;
        // Rebuilds the menu so onPrepareOptionsMenu applies the new record lock.
        invalidateOptionsMenu();
    }

    /**
     * Asks for the session name unless AutosaveSession is set, which keeps the name it has.
     */
    private void stopRecording() {
        // With no active session the dialog starts empty and autosave passes an empty name.
        Session session = mDataController.getActiveSession();
        String name = session != null ? session.getSessionName() : "";
        if (mSettings.isAutoSave()) {
            finishRecording(name);
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_session_name, null);
        final EditText editText = dialogView.findViewById(R.id.dialog_sessions_editText_name);
        editText.setText(name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.session_name_dialog)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Trimmed, so a name of only spaces becomes empty; Cancel just closes the
                        // dialog and recording carries on.
                        finishRecording(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void finishRecording(String name) {
        // The session is stopped and renamed before the flag is cleared and the service restarted.
        mDataController.stopAndRenameSession(name);
        mSettings.setDataRecordingRunning(false);
        // With recording off, the service clears the active session and keeps monitoring.
        startDataService(DataService.SERVICE_MANUAL_START);
        invalidateOptionsMenu();
    }

    /**
     * Every service request goes through here; the initiator extra tells DataService why it is
     * being started.
     */
    private void startDataService(int initiator) {
        Intent intent = new Intent(getApplicationContext(), DataService.class);
        intent.putExtra(DataService.SERVICE_INITIATOR, initiator);
        // From Android O a service started from the background must be started as a foreground
        // service, and it then has to call startForeground within a few seconds.
        if (App.isAndroidO) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
