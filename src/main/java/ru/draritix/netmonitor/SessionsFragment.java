/*
 * Shows the recorded sessions in a list that the user can filter by name, tick for deletion, open,
 * rename, or export as a zipped CSV or KML file that can then be mailed. getSessions rebuilds the
 * list from the DataController and applySessionFilter narrows it. The adapter holds the same
 * mItems instance, so both methods edit it in place and are followed by an adapter notify.
 * Deletes, renames and loads run asynchronously: the fragment shows a spinner, locks the activity
 * through LockAccessListener, and waits for onDataChange to refresh the list and unlock. CSV
 * export queries the reports provider in an AsyncTask. KML export first asks the DataController to
 * load the whole session and starts its AsyncTask from the data-change callback. Both tasks share
 * mExportTask, mOutFile and mZipFile with their progress dialogs, whose email button sends the zip
 * once the task has finished.
 */
package ru.draritix.netmonitor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.FileTools;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.provider.ReportsFields;

//--------------------------------------------------------------------------------------------------
public class SessionsFragment extends TabFragment{
    /**
     * Log tag for export messages. The data listener is registered under the same simple class
     * name, but that key is built separately at each call.
     */
    private static final String TAG = SessionsFragment.class.getSimpleName();
    //----------------------------------------------------------------------------------------------
    public static final int NO_ACTIVE_IN_LIST = -1;

    /**
     * Key under which newInstance stores the section number in the fragment's argument bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Key for the ticked session ids. onSaveInstanceState writes it and onCreateView reads it
     * back, so ticks survive recreation of the view.
     */
    private static final String CHECK_BOX_CHECKED = "check_box_is_checked";

    /**
     * Shared data layer. It supplies the session list and the reports, performs delete, rename and
     * load, and answers through mDataChangeListener with a bit mask saying what changed.
     */
    private DataController mDataController = null;
    private DataController.DataChangeListener mDataChangeListener;

    /**
     * Backing list handed to RecyclerViewAdapter. It holds Session objects although it is typed as
     * Object. The adapter keeps this very instance, so every refresh clears and refills it instead
     * of assigning a new list, and then notifies the adapter.
     */
    private ArrayList<Object> mItems = new ArrayList<>();
    /**
     * Ids of ticked sessions, not list positions, so ticks survive refiltering and reloading. This
     * set is passed to deleteSessions and returned by getCheckedSessions. It is cleared only by
     * deselect-all or after a delete is reported.
     */
    private HashSet<Long> mCheckedSessions = new HashSet<>();

    private CheckBox mCheckAll;

    /**
     * Index in mItems of a session whose active flag is 1, or NO_ACTIVE_IN_LIST. If several
     * sessions are active, the last one wins, because the search loops do not stop at the first
     * match.
     */
    private int mPositionActive = NO_ACTIVE_IN_LIST;
    private RecyclerViewAdapter mAdapter;

    private EditText mEditTextFilter;
    private ImageButton mImageButtonFilter;
    private ImageButton mImageButtonDelete;
    private ImageButton mImageButtonMap;
    private LinearLayout mDummyLinearLayout;

    private ProgressBar mProgressBar;
    private FrameLayout mFrameLayoutBlocking;
    /**
     * The hosting activity, if it implements LockAccessListener. lockAccess(true, true) is called
     * while a data operation runs, and lockAccess(false, false) from onDataChange when it ends.
     */
    private LockAccessListener mLockAccessListener;

    //-------------------
    private AsyncTask<Session, String, Integer> mExportTask;
    /**
     * Kept in a field so that onPause can dismiss the CSV dialog, and so that the task's callbacks
     * can check that the dialog still exists before touching its views.
     */
    private AlertDialog mCsvDialog;
    private String mExportMailMessage;

    /**
     * The KML dialog's buttons and progress views are fields because they are created in
     * kmlExportSessionDialog. The task that updates them is only created later, in exportKml,
     * called from the data callback, and cannot reach those local variables.
     */
    private Button mKmlButtonNegative;
    private Button mKmlButtonNeutral;

    private AlertDialog mKmlDialog;
    private TextView mKmlProgress;
    private ProgressBar mKmlProgressBar;
    private String mKmlMailMessage;

    /**
     * -1 while an export is running, then the row count that the task posts. The negative dialog
     * button cancels the task only while this value is negative; after completion it just closes
     * the dialog.
     */
    private int mRowsFetched;

    /**
     * exportKml is called with this session once all of its reports have been loaded.
     */
    private Session mLongPressedSession; // The session that was long pressed last
    private Settings mSettings;
    //--------------
    private boolean isAllReportsRequested;
    /**
     * Files of the running or last finished export. The background task writes them, and the email
     * button reads mZipFile through FileProvider. After zipping, the .csv or .kml file is deleted,
     * so only the zip stays on disk.
     */
    private File mOutFile = null;
    private File mZipFile = null;
    //----------------------------------------------------------------------------------------------
    public static SessionsFragment newInstance(int sectionNumber) {
        // The section number goes into the argument bundle, which the framework keeps across
        // fragment recreation, unlike a constructor parameter.
        SessionsFragment fragment = new SessionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    //----------------------------------------------------------------------------------------------
    public SessionsFragment(){
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // HashSet is Serializable, so the whole set of ticked ids is saved. onCreateView restores
        // it before the adapter and the check-all box are set up.
        outState.putSerializable(CHECK_BOX_CHECKED, mCheckedSessions);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings and the DataController are both obtained with the application context, not the
        // activity context.
        mSettings = Settings.getInstance(getActivity().getApplicationContext());
        mDataController = DataController.getInstance(ContentDataSource.getInstance(getActivity().getApplicationContext()),
                                                                                  getActivity().getApplicationContext());
        mDataController = DataController.getInstance();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // Set the focus on the upper layout to remove the keyboard
        if (mDummyLinearLayout != null)
            mDummyLinearLayout.requestFocus();
        // Registering is paired with the removal in onPause. The SESSION_UPDATED request lets
        // onDataChange reload the list with any changes made while the fragment was paused.
        registerDataListener();
        if (mDataController != null)
            mDataController.requestSendUpdate(DataController.SESSION_UPDATED);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

        // Unregistering first keeps callbacks away from the paused fragment. The open export
        // dialogs are then dismissed, and a running export task is cancelled without interrupting
        // its thread; the task notices this at its next isCancelled check.
        unregisterDataListener();

        if(mCsvDialog != null)
                mCsvDialog.dismiss();

        if(mKmlDialog != null)
            mKmlDialog.dismiss();

        if(mExportTask != null)
                mExportTask.cancel(false);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void registerDataListener(){
        // This needs both the listener and the controller. The listener is created in
        // onCreateView, so a call made before the view exists does nothing, and onCreateView
        // registers the listener itself.
        if (mDataChangeListener != null)
            if (mDataController != null) {
                mDataController.setDataChangeListener(SessionsFragment.class.getSimpleName(), mDataChangeListener);
            }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void unregisterDataListener() {
        // Removes the listener by the same simple-class-name key that registerDataListener uses.
        if (mDataController != null)
            mDataController.removeDataChangeListener(SessionsFragment.class.getSimpleName());
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_sessions, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_sessions_recycle_view);
        mFrameLayoutBlocking = rootView.findViewById(R.id.fragment_sessions_blockingFrame);
        mFrameLayoutBlocking.setVisibility(View.INVISIBLE);
        mCheckAll = rootView.findViewById(R.id.fragment_sessions_checkBox);

        mEditTextFilter = rootView.findViewById(R.id.fragment_sessions_editText_filter);
        mImageButtonFilter = rootView.findViewById(R.id.fragment_sessions_imageButton_filter);
        // Picks the filter icon or the clear icon to match whatever text the filter field holds
        // when the view is created.
        setImageToButtonFilter(mEditTextFilter.getText().toString());

        mProgressBar = rootView.findViewById(R.id.fragment_sessions_progressBar);
        // mutate() gives this progress bar its own drawable state, so the accent colour filter
        // does not tint other views that share the drawable.
        mProgressBar.getIndeterminateDrawable().mutate()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent) , PorterDuff.Mode.SRC_IN);
        mProgressBar.setVisibility(View.INVISIBLE);

        mImageButtonDelete  = rootView.findViewById(R.id.fragment_sessions_button_delete);
        // Wraps the delete icon with a colour state list so that its enabled and disabled states
        // are drawn in different colours.
        tintButton(mImageButtonDelete);

        // The ticked ids are restored before the list, the adapter and the check-all state are
        // built from them.
        if (savedInstanceState != null)
            mCheckedSessions = (HashSet<Long>) savedInstanceState.getSerializable(CHECK_BOX_CHECKED);

        // Layout Managers:
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // Animations
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Adapter:
        getSessions();

        // Get only with filter name
        applySessionFilter(mEditTextFilter.getText().toString());

        // The adapter receives the same list that getSessions and applySessionFilter later edit in
        // place.
        mAdapter = new RecyclerViewAdapter(mItems, this);
        recyclerView.setAdapter(mAdapter);

        // Handle click events
        mAdapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CheckBox checkBox;
                boolean check;
                long sessionId;

                // The adapter position indexes the filtered mItems, which is exactly what the
                // adapter displays.
                final Session session = (Session) mItems.get(position);
                if (session == null)
                    return;

                switch(view.getId()){
                    case R.id.fragment_sessions_item_card_view:
                        loadSessionDialog(session);
                        break;

                    case R.id.fragment_sessions_item_checkBox:
                        sessionId = session.getId();
                        // The toggle follows the stored set, not the checkbox's own state, and the
                        // box is then forced to match the new state.
                        check = mCheckedSessions.contains(sessionId);
                        checkBox = (CheckBox) view;
                        checkBox.setChecked(!check);

                        if(check){
                            mCheckedSessions.remove(sessionId);
                            // The check-all box shows whether any session is ticked, not whether
                            // all of them are. It and the delete button turn off only when the
                            // last tick is removed.
                            if(mCheckedSessions.size() == 0){
                                mCheckAll.setChecked(false);
                                mImageButtonDelete.setEnabled(false);
                            }
                        } else {
                            mCheckedSessions.add(sessionId);
                            mCheckAll.setChecked(true);
                            mImageButtonDelete.setEnabled(true);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        // Handle long click events.
        mAdapter.setOnItemLongClickListener(new RecyclerViewAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, final int position) {
                // Get a session from a list by a position of elements in the adapter
                mLongPressedSession = (Session) mItems.get(position);

                // Only a long press on the card itself opens the action dialog. The session is
                // kept in a field because the KML export path later reads it from the data
                // callback.
                if (mLongPressedSession == null)
                    return;

               switch(view.getId()){
                    case R.id.fragment_sessions_item_card_view:
                        chooseActionDialog(mLongPressedSession);
                        break;
               }
            }
        });
        //-----------
        mDataChangeListener = new DataController.DataChangeListener() {
            @Override
            public void onDataChange(int selector) {
                // selector is a bit mask. If any bit of 9 is set, the list is reloaded and
                // refiltered, the active row is found again, and only that row is redrawn; the
                // spinner and the lock are left as they are.
                if((selector & 9) != 0) {
                    getSessions();
                    applySessionFilter(mEditTextFilter.getText().toString());
                    // This is recomputed after filtering. getSessions found the active index in
                    // the unfiltered list, and removing rows shifts it.
                    getActivePosition();
                    if(mPositionActive != NO_ACTIVE_IN_LIST)
                        mAdapter.notifyItemChanged(mPositionActive);
                }

                // If any bit of 0x66 is set, the list is reloaded and refiltered, the spinner is
                // hidden, the activity locked by the delete, rename and load dialogs is unlocked,
                // and the whole list is redrawn.
                if((selector & 0x66) != 0){
                    getSessions();
                    applySessionFilter(mEditTextFilter.getText().toString());
                    mProgressBar.setVisibility(View.INVISIBLE);
                    if (mLockAccessListener != null)
                        mLockAccessListener.lockAccess(false, false);

                    // After a delete the removed ids would otherwise stay ticked. The set is
                    // emptied and the check-all box and delete button are turned off with it.
                    if((selector & DataController.DATA_DELETED) != 0){
                        mCheckedSessions.clear();
                        mCheckAll.setChecked(false);
                        mImageButtonDelete.setEnabled(false);
                    }

                    mAdapter.notifyDataSetChanged();

                }

                // The flag is set by kmlExportSessionDialog just before it asks for the reports.
                // Checking and clearing it here makes the export start once per request, and not
                // when a whole-session load is started by other code.
                if((selector & DataController.ALL_SESSION_REPORTS_LOADED) != 0)
                    if(isAllReportsRequested) {
                        isAllReportsRequested = false;
                        exportKml(mLongPressedSession);
                    }
            }

        };
        // Registered here as well as in onResume, because the listener object only exists from
        // this point on.
        mDataController.setDataChangeListener(SessionsFragment.class.getSimpleName(), mDataChangeListener);
        //-----------

        // Listener for Select/Deselect all checkbox
        if(mCheckedSessions.size() > 0) {
            // The initial state follows the restored ticks: any tick turns on both the check-all
            // box and the delete button.
            mCheckAll.setChecked(true);
            mImageButtonDelete.setEnabled(true);
        } else {
            mCheckAll.setChecked(false);
            mImageButtonDelete.setEnabled(false);
        }

        mCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all adds only the sessions currently shown after filtering, and skips the
                // active session. Deselect clears every id, including ids of sessions hidden by
                // the filter.
                if(mCheckAll.isChecked()) {
                    if (mItems.size() > 0) {
                        // The double cast lets the Object-typed list be iterated as Sessions.
                        for (Session session : (ArrayList<Session>) (ArrayList<?>) mItems)
                            if(session.getActive() != 1)
                                mCheckedSessions.add(session.getId());

                        mImageButtonDelete.setEnabled(true);
                    }

                    // If nothing could be added, for example because the list shows only the
                    // active session, the box is turned back off.
                    if(mCheckedSessions.size() == 0) {
                        mCheckAll.setChecked(false);
                        mImageButtonDelete.setEnabled(false);
                    }
                } else {
                    mCheckedSessions.clear();
                    mImageButtonDelete.setEnabled(false);
                }

                mAdapter.notifyDataSetChanged();
            }
        });

        mEditTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reloads the full list before filtering. applySessionFilter only
                // removes rows, so shortening the filter text would otherwise leave rows missing
                // that now match.
                String filter = s.toString();
                getSessions();
                applySessionFilter(filter);
                setImageToButtonFilter(filter);
                mAdapter.notifyDataSetChanged();
            }
        });

        //
        mDummyLinearLayout = rootView.findViewById(R.id.fragment_sessions_linear_dummy);
        // Giving focus to the empty layout keeps it off the filter field, so the keyboard does not
        // open when the view appears.
        mDummyLinearLayout.requestFocus();
        // Listener for a keyboard
        mEditTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done, the keyboard is hidden and focus is moved away. Any other action
                // returns false and is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Set the focus on the upper layout to remove the keyboard
                    mDummyLinearLayout.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        //
        mImageButtonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, which reloads the list and brings back
                // the filter icon.
                mEditTextFilter.setText("");
            }
        });
        //
        if(mCheckedSessions.size() == 0)
            mImageButtonDelete.setEnabled(false);
        else
            mImageButtonDelete.setEnabled(true);

        mImageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title picks singular or plural wording: with three ticks it reads part1 + "
                // 3 " + part2, and with one tick it uses part20.
                final int size = mCheckedSessions.size();
                if(size > 0){
                    AlertDialog.Builder sessionsDeleteDialogBuilder = new AlertDialog.Builder(getActivity());
                    if(size == 1)
                        sessionsDeleteDialogBuilder.setTitle(getActivity().getString(R.string.delete_dialog_part1) + " " + size + " " +  getActivity().getString(R.string.delete_dialog_part20));
                    else
                        sessionsDeleteDialogBuilder.setTitle(getActivity().getString(R.string.delete_dialog_part1) + " " + size + " " +  getActivity().getString(R.string.delete_dialog_part2));

                    sessionsDeleteDialogBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mProgressBar.setVisibility(View.VISIBLE);
                            if (mLockAccessListener != null)
                                mLockAccessListener.lockAccess(true, true);
                            // The set itself is handed over. It is cleared in onDataChange when
                            // DATA_DELETED arrives; until then the spinner and the lock stay on.
                            mDataController.deleteSessions(mCheckedSessions);
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    sessionsDeleteDialogBuilder.setCancelable(true);
                    sessionsDeleteDialogBuilder.create().show();
                }
            }
        });

        //
        mImageButtonMap = rootView.findViewById(R.id.fragment_sessions_button_map);
        // Opens MapsActivity with no extras.
        mImageButtonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MapsActivity.class);
                startActivity(i);
            }
        });

        try {
            // Lock support is optional. If the activity does not implement LockAccessListener, the
            // cast fails, the listener stays unset, and every locking call is skipped.
            mLockAccessListener = (LockAccessListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // The activity starts unlocked each time this view is created.
        if (mLockAccessListener != null)
            mLockAccessListener.lockAccess(false, false);

        return rootView;
    }
    //-----------------------------------

    //----------------------------------------------------------------------------------------------
    private void chooseActionDialog(final Session session){
        // Create a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the layout for the dialog. Set the dialog view.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_session_choose_action, null);
        builder.setView(dialogView);

        // Each button opens its follow-up dialog first and then dismisses this one. The dialog is
        // created before the listeners are attached so that they can refer to it.
        final Button buttonEdit = dialogView.findViewById(R.id.dialog_session_choose_button_edit);
        final Button buttonExport = dialogView.findViewById(R.id.dialog_session_choose_button_export);
        final Button buttonKmlExport = dialogView.findViewById(R.id.dialog_session_choose_button_kml_export);

        builder.setTitle(R.string.session_dialog_choose_action);

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        final AlertDialog dialog = builder.create();

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameSessionDialog(session);
                if(dialog != null)
                    if(dialog.isShowing())
                        dialog.dismiss();
            }
        });

        buttonExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportSessionDialog(session);
                if(dialog != null)
                    if(dialog.isShowing())
                        dialog.dismiss();
            }
        });

        buttonKmlExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kmlExportSessionDialog(session);
                if(dialog != null)
                    if(dialog.isShowing())
                        dialog.dismiss();
            }
        });
        dialog.show();
    }
    //----------------------------------------------------------------------------------------------
    private void renameSessionDialog(final Session session){
        // Create a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate the layout for the dialog. Set the dialog view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_session_name, null);
        builder.setView(dialogView);

        final EditText name = dialogView.findViewById(R.id.dialog_sessions_editText_name);
        // The field is prefilled with the current name. The saved name is trimmed, and the spinner
        // and lock stay on until onDataChange reports the change.
        name.setText(session.getSessionName());

        builder.setTitle(R.string.session_name_dialog);

        builder.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newName = name.getText().toString();

                if(newName != null)
                    if(mDataController != null){
                        mProgressBar.setVisibility(View.VISIBLE);
                        if (mLockAccessListener != null)
                            mLockAccessListener.lockAccess(true, true);
                        mDataController.renameSession(session, newName.trim());
                    }
            }
        })
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Create the AlertDialog and show it
        builder.show();
    }
    //----------------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private void exportSessionDialog(final Session session){
        if(session == null)
            return;

        // Marks a new export as running and drops the reference to any earlier task before the
        // dialog is built.
        mRowsFetched = -1;
        mExportTask = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // The session name with its start and stop times becomes the subject and body of the email
        // sent by the neutral button.
        mExportMailMessage = session.getSessionName() + ", " + sdf.format(new Date(session.getStartTime())) + " - " + sdf.format(new Date(session.getStopTime()));

        // Create a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the layout for the dialog. Set the dialog view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);

        final TextView progressTextView = dialogView.findViewById(R.id.activity_main_progress_dialog_textView);
        final ProgressBar progressBar = dialogView.findViewById(R.id.activity_main_progressBar);

        builder.setTitle(R.string.session_export_dialog);

        // Labelled OK in the builder but renamed Cancel after show. It cancels the task only while
        // mRowsFetched is negative; once the result is in, it just closes the dialog.
        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(mExportTask != null)
                    if (mRowsFetched < 0)
                        mExportTask.cancel(false);
            }
        });

        // Emails the zip of the finished export through a content URI from FileProvider. If the
        // URI cannot be made, the failure is logged and the mail is built without an attachment.
        builder.setNeutralButton(R.string.dialog_details_email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = null;

                try {
                    uri = FileProvider.getUriForFile(getActivity(), "ru.draritix.netmonitor.fileprovider", mZipFile);

                } catch (IllegalArgumentException e) {
                    Log.e("File Selector", "The selected file can't be shared: " + mZipFile.toString());
                }

                Intent openFileIntent =  new Intent(Intent.ACTION_SEND);
                openFileIntent.setType("vnd.android.cursor.item/email");

                // The read and write grants travel with the intent. The loop below also grants
                // them explicitly to each package that resolves the chooser intent.
                openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if(uri != null) openFileIntent.putExtra(Intent.EXTRA_STREAM, uri);
                openFileIntent.putExtra(Intent.EXTRA_SUBJECT, mExportMailMessage);
                openFileIntent.putExtra(Intent.EXTRA_TEXT, mExportMailMessage);

                Intent openInChooser = Intent.createChooser(openFileIntent, getActivity().getString(R.string.mail_chooser));

                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(openInChooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // If no app can handle the send, a toast is shown instead of letting the exception
                // escape.
                try {
                    startActivity(openInChooser);
                } catch (android.content.ActivityNotFoundException exception) {
                    Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Not cancelable, so only the buttons close the dialog, and the negative one stops a
        // running task.
        builder.setCancelable(false);
        // Create the AlertDialog
        mCsvDialog = builder.create();
        mCsvDialog.show();

        // Dialog buttons exist only after show(), so their label and enabled state are changed
        // here. Email stays disabled until onPostExecute.
        final Button buttonNegative = mCsvDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setText(R.string.dialog_cancel);
        buttonNegative.invalidate();

        final Button buttonNeutral = mCsvDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        buttonNeutral.setEnabled(false);
        buttonNeutral.invalidate();

        // rowCount stays -1 unless the query returns a cursor. The two flags record whether
        // fetching and zipping finished.
        mExportTask = new AsyncTask<Session, String, Integer>() {
            int rowCount = -1;
            boolean isQueryResult = false;
            boolean isZipResult = false;
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected Integer doInBackground(Session ... session_to_export) {
                File outDir = null;

                // A null session returns -1, which onPostExecute treats as still running.
                if(session_to_export[0] == null)
                    return rowCount;

                String baseOutFileName = null;
                try {
                    // Builds Download/NetMonitor/csv one level at a time, since mkdir does not
                    // create parent folders. The folder is then emptied, so it holds only this
                    // export's files.
                    File netMonitorDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                            + "/NetMonitor/");
                    netMonitorDir.mkdir();

                    File csvDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                            + "/NetMonitor/csv/");
                    csvDir.mkdir();

                    outDir = new File(csvDir.getPath());
                    outDir.mkdir();

                    FileTools.clearDir(outDir);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    // Spaces and slashes become underscores, and the 15-character start stamp
                    // yyyyMMdd_HHmmss is appended. A session named "Drive test" gives "Drive_test_"
                    // followed by the stamp. The .csv and .zip files share this base name.
                    baseOutFileName = session_to_export[0].getSessionName().replace(' ', '_').replace('/', '_') + '_' +  sdf.format(new Date(session_to_export[0].getStartTime()));
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                FileWriter fw = null;
                Cursor cursor = null;
                try {
                    // publishProgress delivers strings to onProgressUpdate on the UI thread, which
                    // writes them into the dialog.
                    publishProgress(getString(R.string.dialog_export_query_db));
                    mOutFile = new File(outDir, baseOutFileName + ".csv");
                    mZipFile = new File(outDir, baseOutFileName + ".zip");

                    Log.d(TAG, "dir " + mOutFile.getPath());

                    fw = new FileWriter(mOutFile);
                    StringBuilder sb = new StringBuilder();

                    // Only rows whose sessionid equals the chosen session's id are requested from
                    // the export URI.
                    String selection = "R.sessionid = " + session_to_export[0].getId();
                    cursor = getActivity().getContentResolver().query(ReportsFields.EXPORT_CONTENT_URI, null, selection, null, null);

                    if(cursor != null){
                        rowCount = cursor.getCount();

                        // An empty cursor writes no header and leaves rowCount at 0; the empty
                        // file is still zipped.
                        if (cursor.moveToFirst()) {
                            int index = 0;
                            String progressMessage = getString(R.string.dialog_export_fetch);
                            publishProgress(progressMessage + "  " + 0 + "%");

                            // Header line: each column name followed by ';', so every line ends
                            // with a separator, for example "a;b;c;".
                            for(String columnName : cursor.getColumnNames()) {
                                sb.append(columnName);
                                sb.append(';');
                            }

                            fw.append(sb.toString());

                            int colIndex;
                            SimpleDateFormat sdfExport = new SimpleDateFormat("yyyyMMddHHmmss");
                            // One pass per row. The loop ends when there is no next row or the
                            // task has been cancelled.
                            while (true) {
                                boolean isSimState;
                                boolean isSysTime;
                                boolean isCallState;
                                boolean isDataAct;
                                boolean isDataState;
                                boolean isTech;
                                boolean isNetType;
                                boolean isLatOrLong;
                                boolean isSiteLatOrSiteLong;

                                // The builder is reused for each row, after the header has been
                                // written.
                                sb.setLength(0);

                                for (String columnName : cursor.getColumnNames()) {

                                    // Coded columns are turned into text by CellTools, sys_time
                                    // becomes a 14-digit yyyyMMddHHmmss stamp, lat and long are
                                    // written as doubles, and every other column is written as the
                                    // cursor's string.
                                    isSimState = columnName.equalsIgnoreCase("sim_state");
                                    isSysTime = columnName.equalsIgnoreCase("sys_time");
                                    isCallState = columnName.equalsIgnoreCase("call_state");
                                    isDataAct = columnName.equalsIgnoreCase("data_act");
                                    isDataState = columnName.equalsIgnoreCase("data_state");
                                    isTech = columnName.equalsIgnoreCase("tech");
                                    isNetType = columnName.equalsIgnoreCase("net_type");
                                    isLatOrLong = columnName.equalsIgnoreCase("lat") || columnName.equalsIgnoreCase("long");
                                    isSiteLatOrSiteLong = columnName.equalsIgnoreCase("site_lat") || columnName.equalsIgnoreCase("site_long");

                                    if(isSimState) {
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(CellTools.getSimState(cursor.getInt(colIndex)));
                                        sb.append(';');

                                    } else if (isSysTime){
                                        colIndex = cursor.getColumnIndex(columnName);
                                        long time = cursor.getLong(colIndex);
                                        sb.append(sdfExport.format(new Date(time)));
                                        sb.append(';');

                                    } else if (isCallState){
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(CellTools.getCallState(cursor.getInt(colIndex)));
                                        sb.append(';');

                                    } else if (isDataAct){
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(CellTools.getDataActivity(cursor.getInt(colIndex)));
                                        sb.append(';');

                                    } else if (isDataState){
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(CellTools.getDataState(cursor.getInt(colIndex)));
                                        sb.append(';');

                                    } else if (isTech){
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(CellTools.getTech(cursor.getInt(colIndex)));
                                        sb.append(';');

                                    } else if (isNetType){
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(CellTools.getNetworkTypeName(cursor.getInt(colIndex)));
                                        sb.append(';');

                                    } else if (isLatOrLong) {
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(cursor.getDouble(colIndex));
                                        sb.append(';');

                                    } else if (isSiteLatOrSiteLong) {
                                        colIndex = cursor.getColumnIndex(columnName);
                                        String siteCoordinate = cursor.getString(colIndex);
                                        // A site coordinate may be missing. Null or empty text
                                        // gives an empty field, so every row keeps the same number
                                        // of fields.
                                        if(siteCoordinate != null && siteCoordinate.length() > 0){
                                            sb.append(cursor.getDouble(colIndex));
                                            sb.append(';');
                                        } else {
                                            sb.append("");
                                            sb.append(';');
                                        }
                                    } else {
                                        colIndex = cursor.getColumnIndex(columnName);
                                        sb.append(cursor.getString(colIndex));
                                        sb.append(';');
                                    }
                                }

                                // The newline comes before each row rather than after it, so the
                                // file has no final newline.
                                fw.append("\n").append(sb.toString());

                                index++;

                                // Progress is published when the per-mille done is a multiple of
                                // ten. With 250 rows, index 5 gives 5000/250 = 20 and shows 2%,
                                // while index 6 gives 24 and is skipped. With 3 rows, only index 3
                                // gives 1000 and shows 100%. moveToFirst succeeded, so rowCount is
                                // above zero here.
                                if((index*1000/rowCount)%10 == 0)
                                    publishProgress(progressMessage + "  " + index*100/rowCount + "%");

                                if(!cursor.moveToNext() || isCancelled()){
                                    isQueryResult = true;
                                    break;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception encountered while exportSession: " + e);
                    // A failed export is not zipped; it ends as an interrupted one.
                    cancel(false);
                } finally {
                    // The cursor and writer are closed whatever happened, so the CSV is complete
                    // on disk before it is zipped.
                    if(cursor != null)
                        cursor.close();
                    if (fw != null)
                        try {
                            fw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

                // If not cancelled, the CSV is zipped and then deleted, and the message shows the
                // row count and the zip path without the external-storage root. If cancelled or
                // failed, the output folder is emptied.
                if(!isCancelled()){
                    publishProgress(getString(R.string.dialog_export_archiving));
                    isZipResult = FileTools.zipFileAtPath(mOutFile.getPath(), mZipFile.getPath());
                    mOutFile.delete();

                    String printingZipPath = mZipFile.getPath();
                    Log.d(TAG, "zip " + printingZipPath);
                    printingZipPath = printingZipPath.replace(Environment.getExternalStorageDirectory().getPath(), "");
                    publishProgress(rowCount + getString(R.string.dialog_export_rows_exported) + printingZipPath);

                }
                else
                    FileTools.clearDir(outDir);

                // onPostExecute receives this count, unless the task was cancelled, in which case
                // AsyncTask calls onCancelled instead.
                return rowCount;
            }
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected void onProgressUpdate(String ... progressString) {
                super.onProgressUpdate(progressString);
                // Ignores progress once the dialog field is gone.
                if(mCsvDialog != null )
                    if(progressTextView != null)
                        progressTextView.setText(progressString[0]);
            }
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected void onPostExecute(Integer rowsExported) {
                super.onPostExecute(rowsExported);

                // Switches to the finished layout: the spinner is hidden, the message is centred,
                // email is enabled and the negative button reads OK. A negative count leaves the
                // dialog in its running state.
                if(mCsvDialog != null)
                    if(progressTextView != null)
                        if(rowsExported >= 0){
                            mRowsFetched = rowsExported;

                            progressBar.setVisibility(View.INVISIBLE);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressTextView.getLayoutParams();
                            params.removeRule(RelativeLayout.RIGHT_OF);
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            progressTextView.setLayoutParams(params);
                            progressTextView.setGravity(Gravity.CENTER);
                            progressTextView.invalidate();

                            buttonNeutral.setEnabled(true);
                            buttonNegative.setText(R.string.dialog_ok);
                        }
            }
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected void onCancelled(){
                super.onCancelled();
                // getActivity() returns null once the fragment is detached, and the call would
                // then throw. The catch keeps that from crashing the callback.
                try {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.export_interrupted), Toast.LENGTH_LONG).show();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            //----------------------------------------------------------------------------------------------------------
        };

        mExportTask.execute(session);
    }
    //----------------------------------------------------------------------------------------------
    private void kmlExportSessionDialog(final Session session){
        // Same dialog as the CSV export, but the views are stored in fields, because exportKml
        // creates the task that updates them later from onDataChange.
        if(session == null)
            return;

        // Negative means running, so the negative button may cancel the task until the result
        // arrives.
        mRowsFetched = -1;
        mExportTask = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        mExportMailMessage = session.getSessionName() + ", " + sdf.format(new Date(session.getStartTime())) + " - " + sdf.format(new Date(session.getStopTime()));

        // Create a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the layout for the dialog. Set the dialog view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);

        mKmlProgress = dialogView.findViewById(R.id.activity_main_progress_dialog_textView);
        mKmlProgressBar = dialogView.findViewById(R.id.activity_main_progressBar);

        builder.setTitle(R.string.session_export_dialog);

        // While the reports are still loading, mExportTask is null, so this button then only
        // closes the dialog.
        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(mExportTask != null)
                    if (mRowsFetched < 0)
                        mExportTask.cancel(false);
            }
        });

        builder.setNeutralButton(R.string.dialog_details_email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = null;

                try {
                    uri = FileProvider.getUriForFile(getActivity(), "ru.draritix.netmonitor.fileprovider", mZipFile);

                } catch (IllegalArgumentException e) {
                    Log.e("File Selector", "The selected file can't be shared: " + mZipFile.toString());
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.item/email");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if(uri != null) intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, mExportMailMessage);
                intent.putExtra(Intent.EXTRA_TEXT, mExportMailMessage);

                Intent openInChooser = Intent.createChooser(intent, getActivity().getString(R.string.mail_chooser));

                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(openInChooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                try {
                    startActivity(openInChooser);
                } catch (android.content.ActivityNotFoundException exception) {
                    Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setCancelable(false);
        // Create the AlertDialog
        mKmlDialog = builder.create();
        mKmlDialog.show();

        mKmlButtonNegative = mKmlDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mKmlButtonNegative.setText(R.string.dialog_cancel);
        mKmlButtonNegative.invalidate();

        mKmlButtonNeutral = mKmlDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        mKmlButtonNeutral.setEnabled(false);
        mKmlButtonNeutral.invalidate();

        // Request to load all reports of the session
        isAllReportsRequested = true;
        // The flag is already set before this request, so onDataChange can treat the
        // ALL_SESSION_REPORTS_LOADED answer as belonging to it.
        if(mDataController != null){
            mKmlProgress.setText(getString(R.string.dialog_export_query_db));
            mDataController.loadWholeSessionWithData(session.getId());
        }
    }
    //----------------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private void exportKml(Session session_to_export){
        // rowCount starts at 0 and becomes the number of reports that have a GPS fix and a ready
        // SIM. A count of 0 gives the no-KML message instead of a zip.
        mExportTask = new AsyncTask<Session, String, Integer>() {
            int rowCount = 0;
            boolean isQueryResult = false;
            boolean isZipResult = false;
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected Integer doInBackground(Session ... session_to_export) {
                if(session_to_export[0] == null)
                    return rowCount;

                File netMonitorDir;
                File kmlDir;
                File outDir = null;

                String baseOutFileName = null;
                try {
                    netMonitorDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                            + "/NetMonitor/");
                    netMonitorDir.mkdir();

                    kmlDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                            + "/NetMonitor/kml/");
                    kmlDir.mkdir();

                    outDir = new File(kmlDir.getPath());
                    outDir.mkdir();

                    // Empties Download/NetMonitor/kml before writing, so only the newest KML
                    // export stays there.
                    FileTools.clearDir(outDir);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    baseOutFileName = session_to_export[0].getSessionName().replace(' ', '_').replace('/', '_') + '_' +  sdf.format(new Date(session_to_export[0].getStartTime()));
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                FileWriter fw = null;

                try {
                    mOutFile = new File(outDir, baseOutFileName + ".kml");
                    mZipFile = new File(outDir, baseOutFileName + ".zip");

                    fw = new FileWriter(mOutFile);

                    StringBuilder sb = new StringBuilder();

                    // The reports that loadWholeSessionWithData loaded, read after
                    // ALL_SESSION_REPORTS_LOADED has arrived.
                    List<Report> list = mDataController.getSafeAllSessionReports();

                    if (list != null) {
                        if(list.size() > 0) {
                            int index = 0;
                            String progressMessage = getString(R.string.dialog_kml_export_fetch);
                            publishProgress(progressMessage + "  " + 0 + "%");

                            mKmlMailMessage = "";

                            Context context = getActivity().getApplicationContext();
                            // The serializer writes through this stream. If opening the stream or
                            // creating the serializer fails, a message goes to the dialog and the
                            // KML body is not written.
                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(mOutFile);
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                                publishProgress("File open error");
                            }

                            XmlSerializer xmlSerializer = null;

                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                xmlSerializer = factory.newSerializer();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                                publishProgress("XML serialiser error");
                            }

                            if (xmlSerializer != null && fileOutputStream != null) {
                                String name;
                                String description;
                                String styleUrl;
                                // Keeps the previous report's colour for reports of an unknown technology
                                int reportColor = 0;
                                // Location.distanceBetween writes the distance to [0] and the
                                // initial bearing in degrees to [1]. Only the bearing is used, to
                                // turn each marker toward the next report.
                                float[] results = new float[] { 0.0f, 0.0f };

                                // Resource colours that each report's colour is compared with when
                                // its KML style is chosen.
                                int rgbGsm = ContextCompat.getColor(context, R.color.colorGsm);
                                int rgbWcdma = ContextCompat.getColor(context, R.color.colorWcdma);
                                int rgbLteRssi = ContextCompat.getColor(context, R.color.colorLteRssi);
                                int rgbBad = ContextCompat.getColor(context, R.color.colorBad);
                                int rgbSoso = ContextCompat.getColor(context, R.color.colorSoso);
                                int rgbGood = ContextCompat.getColor(context, R.color.colorGood);
                                int rgbTransparent  = ContextCompat.getColor(context, android.R.color.transparent);

                                // Five ring points: the report position, three corners around it,
                                // and the position again, because a KML LinearRing has to end
                                // where it starts.
                                LatLng[] latLngsCircle = new LatLng[5];
                                SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                                try {
                                    xmlSerializer.setOutput(fileOutputStream, "UTF-8");
                                    xmlSerializer.startDocument(null, null);
                                    // Indented output is switched on through the XmlPull indent
                                    // feature.
                                    xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

                                    xmlSerializer.startTag(null, "kml");
                                    xmlSerializer.startTag(null, "Document");
                                    xmlSerializer.startTag(null, "name");
                                    sb.setLength(0);
                                    sb.append(session_to_export[0].getSessionName());
                                    sb.append(", ");
                                    // The document name uses the times of the first and last
                                    // reports of the unfiltered list, since filtering happens only
                                    // below.
                                    sb.append(sdfTime.format(new Date(list.get(0).getSysTime())));
                                    sb.append(" - ");
                                    sb.append(sdfTime.format(new Date(list.get(list.size() - 1).getSysTime())));

                                    // The same text is kept in mKmlMailMessage.
                                    mKmlMailMessage = sb.toString();

                                    xmlSerializer.text(mKmlMailMessage);
                                    xmlSerializer.endTag(null, "name");

                                    // KML colours are written as alpha + blue + green + red
                                    xmlSerializer.startTag(null, "Style");
                                    // Five polygon styles, each with a fill colour and no outline.
                                    // Placemarks refer to them as '#' plus the id.
                                    xmlSerializer.attribute(null, "id", "transRedPoly");
                                    xmlSerializer.startTag(null, "PolyStyle");
                                    xmlSerializer.startTag(null, "color");
                                    xmlSerializer.text("ff4040ff");   // alpha(ff) + blue(40) + green(40) + red(ff)
                                    xmlSerializer.endTag(null, "color");
                                    xmlSerializer.startTag(null, "outline");
                                    xmlSerializer.text("0");
                                    xmlSerializer.endTag(null, "outline");

                                    xmlSerializer.endTag(null, "PolyStyle");
                                    xmlSerializer.endTag(null, "Style");

                                    xmlSerializer.startTag(null, "Style");
                                    xmlSerializer.attribute(null, "id", "transGreenPoly");
                                    xmlSerializer.startTag(null, "PolyStyle");
                                    xmlSerializer.startTag(null, "color");
                                    xmlSerializer.text("ff20df20");   // alpha(ff) + blue(20) + green(df) + red(20)
                                    xmlSerializer.endTag(null, "color");
                                    xmlSerializer.startTag(null, "outline");
                                    xmlSerializer.text("0");
                                    xmlSerializer.endTag(null, "outline");
                                    xmlSerializer.endTag(null, "PolyStyle");
                                    xmlSerializer.endTag(null, "Style");

                                    xmlSerializer.startTag(null, "Style");
                                    xmlSerializer.attribute(null, "id", "transCyanPoly");
                                    xmlSerializer.startTag(null, "PolyStyle");
                                    xmlSerializer.startTag(null, "color");
                                    xmlSerializer.text("ffffdf00");   // alpha(ff) + blue(ff) + green(df) + red(00)
                                    xmlSerializer.endTag(null, "color");
                                    xmlSerializer.startTag(null, "outline");
                                    xmlSerializer.text("0");
                                    xmlSerializer.endTag(null, "outline");
                                    xmlSerializer.endTag(null, "PolyStyle");
                                    xmlSerializer.endTag(null, "Style");

                                    xmlSerializer.startTag(null, "Style");
                                    xmlSerializer.attribute(null, "id", "transYelowPoly");
                                    xmlSerializer.startTag(null, "PolyStyle");
                                    xmlSerializer.startTag(null, "color");
                                    xmlSerializer.text("ff00ffff");   // alpha(ff) + blue(00) + green(ff) + red(ff)
                                    xmlSerializer.endTag(null, "color");
                                    xmlSerializer.startTag(null, "outline");
                                    xmlSerializer.text("0");
                                    xmlSerializer.endTag(null, "outline");
                                    xmlSerializer.endTag(null, "PolyStyle");
                                    xmlSerializer.endTag(null, "Style");

                                    xmlSerializer.startTag(null, "Style");
                                    xmlSerializer.attribute(null, "id", "transTransparentPoly");
                                    xmlSerializer.startTag(null, "PolyStyle");
                                    xmlSerializer.startTag(null, "color");
                                    xmlSerializer.text("00000000");   // alpha(00) + blue(00) + green(00) + red(00)
                                    xmlSerializer.endTag(null, "color");
                                    xmlSerializer.startTag(null, "outline");
                                    xmlSerializer.text("0");
                                    xmlSerializer.endTag(null, "outline");
                                    xmlSerializer.endTag(null, "PolyStyle");
                                    xmlSerializer.endTag(null, "Style");

                                    // Only reports with a GPS fix and a ready SIM are exported
                                    List<Report> filteredList = new ArrayList<>();
                                    // A report is kept only when both conditions hold. A report
                                    // without a fix has no position to place.
                                    for(Report report : list) {
                                        if((report.getGps() == 1) && (report.getSimState() == TelephonyManager.SIM_STATE_READY))
                                            filteredList.add(report);
                                    }
                                    list = filteredList;
                                    // rowCount is now the filtered size. It drives the loop, the
                                    // progress percentage and the final message.
                                    rowCount = list.size();
                                    // Starts transparent. If a report's colour matches none of the
                                    // comparisons below, the style of the previous report carries
                                    // over.
                                    styleUrl = "#transTransparentPoly";

                                    // Cancellation is checked before each report. A cancel leaves
                                    // a partial file, which is removed when the folder is emptied.
                                    for (int reportIndex = 0; reportIndex < rowCount; reportIndex++) {
                                        if (isCancelled())
                                            break;
                                        Report report = list.get(reportIndex);

                                        description = "";
                                        name = "";

                                        String time = sdfTime.format(new Date(report.getSysTime()));

                                        // The name lists the technology and the cell identity as
                                        // "GSM, mcc mnc lac cid". WCDMA adds the PSC/PCI at the
                                        // end, and LTE adds the node id before the cid and the
                                        // PSC/PCI after it.
                                        if (report.getTech() == CellDataProcessor.GSM) {
                                            sb.setLength(0);
                                            sb.append("GSM, ");
                                            sb.append(report.getMcc());
                                            sb.append(" ");
                                            sb.append(report.getMnc());
                                            sb.append(" ");
                                            sb.append(report.getLacTac());
                                            sb.append(" ");
                                            sb.append(report.getCid());
                                            name = sb.toString();
                                            sb.setLength(0);
                                            sb.append("RSSI ");
                                            // Integer.MAX_VALUE marks a missing reading and is
                                            // written as "--".
                                            sb.append(report.getRssi() == Integer.MAX_VALUE ? "--" : report.getRssi());
                                            sb.append(" dBm");
                                            description = sb.toString();
                                            // With signal-strength colouring on, CellTools picks a
                                            // colour from the level. Otherwise the technology's
                                            // own colour is used.
                                            if(mSettings.isMapSignalStrength())
                                                reportColor = CellTools.getRssiColor(context, CellDataProcessor.GSM, report.getRssi(), CellDataProcessor.BRIGHT_COLOR);
                                            else
                                                reportColor = rgbGsm; // colorGsm
                                        }
                                        else if (report.getTech() == CellDataProcessor.WCDMA) {
                                            sb.setLength(0);
                                            sb.append("WCDMA, ");
                                            sb.append(report.getMcc());
                                            sb.append(" ");
                                            sb.append(report.getMnc());
                                            sb.append(" ");
                                            sb.append(report.getLacTac());
                                            sb.append(" ");
                                            sb.append(report.getCid());
                                            sb.append(" ");
                                            sb.append(report.getPscPci());
                                            name = sb.toString();
                                            sb.setLength(0);
                                            sb.append("RSSI ");
                                            sb.append(report.getRssi() == Integer.MAX_VALUE ? "--" : report.getRssi());
                                            sb.append(" dBm");
                                            description = sb.toString();
                                            if(mSettings.isMapSignalStrength())
                                                reportColor = CellTools.getRssiColor(context, CellDataProcessor.WCDMA, report.getRssi(), CellDataProcessor.BRIGHT_COLOR);
                                            else
                                                reportColor = rgbWcdma; // colorWcdma
                                        }
                                        else if (report.getTech() == CellDataProcessor.LTE){
                                            sb.setLength(0);
                                            sb.append("LTE, ");
                                            sb.append(report.getMcc());
                                            sb.append(" ");
                                            sb.append(report.getMnc());
                                            sb.append(" ");
                                            sb.append(report.getLacTac());
                                            sb.append(" ");
                                            sb.append(report.getNodeId());
                                            sb.append(" ");
                                            sb.append(report.getCid());
                                            sb.append(" ");
                                            sb.append(report.getPscPci());
                                            name = sb.toString();
                                            sb.setLength(0);
                                            sb.append("RSRP ");
                                            sb.append(report.getRssi() == Integer.MAX_VALUE ? "--" : report.getRssi());
                                            sb.append(" dBm \n");
                                            sb.append("RSRQ ");
                                            sb.append(report.getRsrq() == Integer.MAX_VALUE ? "--" : report.getRsrq());
                                            sb.append(" dB \n");
                                            sb.append("RSSNR ");
                                            // Divided by ten before printing, so a stored 125
                                            // appears as 12.5 dB.
                                            sb.append(report.getRssnr() == Integer.MAX_VALUE ? "--" : report.getRssnr()/ 10.0);
                                            sb.append(" dB");
                                            description = sb.toString();
                                            if(mSettings.isMapSignalStrength())
                                                reportColor = CellTools.getRssiColor(context, CellDataProcessor.LTE, report.getRssi(), CellDataProcessor.BRIGHT_COLOR);
                                            else
                                                reportColor = rgbLteRssi; // colorLteRssi
                                        }

                                        // Map the report colour to a KML polygon style
                                        if(reportColor == rgbGsm || reportColor == rgbBad)
                                            styleUrl = "#transRedPoly";

                                        // The checks run in order without else, so if two resource
                                        // colours are equal, the later style wins. With signal
                                        // colouring off, a GSM report gets rgbGsm and so the red
                                        // style.
                                        if(reportColor == rgbWcdma || reportColor == rgbGood)
                                            styleUrl = "#transGreenPoly";

                                        if(reportColor == rgbLteRssi)
                                            styleUrl = "#transCyanPoly";

                                        if(reportColor == rgbSoso)
                                            styleUrl = "#transYelowPoly";

                                        if(reportColor == rgbTransparent)
                                            styleUrl = "#transTransparentPoly";

                                        // After the increment, index is reportIndex + 1, the
                                        // position of the next report.
                                        LatLng latLng = new LatLng(report.getLat(), report.getLong());
                                        index ++;
                                        // If there is a next report, the marker is turned by the
                                        // bearing toward it; the last report uses bearing 0, which
                                        // is north.
                                        if(index < list.size()){
                                            LatLng latLngNext = new LatLng(list.get(index).getLat(), list.get(index).getLong());

                                            Location.distanceBetween(latLng.latitude, latLng.longitude, latLngNext.latitude, latLngNext.longitude, results);

                                            latLngsCircle[0] = new LatLng(report.getLat(), report.getLong());
                                            // The ring runs from the start to 10 m at
                                            // bearing+240°, then 15 m at bearing+0°, then 10 m at
                                            // bearing+120°, and back to the start. This forms an
                                            // arrowhead whose tip points toward the next report
                                            // and whose notch sits on the report's own position.
                                            latLngsCircle[1] = getPointLatLng(latLngsCircle[0], results[1], 10.0, 240.0);
                                            latLngsCircle[2] = getPointLatLng(latLngsCircle[0], results[1], 15.0, 0.0);
                                            latLngsCircle[3] = getPointLatLng(latLngsCircle[0], results[1], 10.0, 120.0);
                                            latLngsCircle[4] = latLngsCircle[0];

                                        } else {
                                            latLngsCircle[0] = new LatLng(report.getLat(), report.getLong());
                                            latLngsCircle[1] = getPointLatLng(latLngsCircle[0], 0.0f, 10.0, 240.0);
                                            latLngsCircle[2] = getPointLatLng(latLngsCircle[0], 0.0f, 15.0, 0.0);
                                            latLngsCircle[3] = getPointLatLng(latLngsCircle[0], 0.0f, 10.0, 120.0);
                                            latLngsCircle[4] = latLngsCircle[0];
                                        }

                                        // P L A C E M A R K
                                        xmlSerializer.startTag(null, "Placemark");

                                        // Each placemark carries the cell name, a description made
                                        // of the signal values, a newline and the report time, and
                                        // the chosen style.
                                        xmlSerializer.startTag(null, "name");
                                        xmlSerializer.text(name);
                                        xmlSerializer.endTag(null, "name");

                                        xmlSerializer.startTag(null, "description");
                                        xmlSerializer.text(description + "\n" + time);
                                        xmlSerializer.endTag(null, "description");

                                        xmlSerializer.startTag(null, "visibility");
                                        xmlSerializer.text("1");
                                        xmlSerializer.endTag(null, "visibility");

                                        xmlSerializer.startTag(null, "styleUrl");

                                        xmlSerializer.text(styleUrl);
                                        xmlSerializer.endTag(null, "styleUrl");

                                        xmlSerializer.startTag(null, "Polygon");

                                        xmlSerializer.startTag(null, "outerBoundaryIs");
                                        xmlSerializer.startTag(null, "LinearRing");

                                        xmlSerializer.startTag(null, "coordinates");
                                        // KML coordinates are longitude,latitude pairs separated
                                        // by spaces, so longitude is written first.
                                        sb.setLength(0);
                                        for(int sector = 0; sector < 5; sector ++) {
                                            sb.append(latLngsCircle[sector].longitude);
                                            sb.append(",");
                                            sb.append(latLngsCircle[sector].latitude);
                                            sb.append(" ");
                                        }
                                        xmlSerializer.text(sb.toString());
                                        xmlSerializer.endTag(null, "coordinates");

                                        xmlSerializer.endTag(null, "LinearRing");
                                        xmlSerializer.endTag(null, "outerBoundaryIs");

                                        xmlSerializer.endTag(null, "Polygon");

                                        xmlSerializer.endTag(null, "Placemark");

                                        // Same progress rule as the CSV export: publish when the
                                        // per-mille done is a multiple of ten.
                                        if((index * 1000/rowCount)%10 == 0)
                                            publishProgress(progressMessage + "  " + index * 100/rowCount + "%");

                                    }

                                    // The closing tags and endDocument are reached only if every
                                    // placemark was written without an IOException.
                                    xmlSerializer.endTag(null, "Document");
                                    xmlSerializer.endTag(null, "kml");

                                    xmlSerializer.endDocument();

                                    xmlSerializer.flush();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Shown in the dialog, as a toast cannot be made off the UI
                                    // thread; the partial file is not zipped.
                                    publishProgress("KML creation fail");
                                    cancel(false);
                                } finally {
                                    if(fileOutputStream != null) {
                                        try {
                                            fileOutputStream.close();
                                        } catch (IOException e) {
                                            // ignored
                                        }
                                    }
                                }

                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fw != null)
                        try {
                            fw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

                // Zips only when at least one report was written and the task was not cancelled. A
                // cancel or failure empties the folder.
                if(!isCancelled()){
                    if (rowCount > 0) {
                        publishProgress(getString(R.string.dialog_export_archiving));
                        isZipResult = FileTools.zipFileAtPath(mOutFile.getPath(), mZipFile.getPath());
                        mOutFile.delete();

                        String printingZipPath = mZipFile.getPath();
                        // The external-storage root is removed from the path so the message shows
                        // the location relative to it.
                        printingZipPath = printingZipPath.replace(Environment.getExternalStorageDirectory().getPath(), "");
                        publishProgress(rowCount + getString(R.string.dialog_export_rows_exported) + printingZipPath);
                    }
                    else {
                        // Reached when the session had no reports or none passed the filter. The
                        // message is shown and the empty file is deleted with the folder.
                        publishProgress(getString(R.string.no_kml));
                        FileTools.clearDir(outDir);
                    }
                }
                else
                    FileTools.clearDir(outDir);

                return rowCount;
            }
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected void onProgressUpdate(String ... progressString) {
                super.onProgressUpdate(progressString);
                // Progress goes to the KML dialog's text view through the fields set by
                // kmlExportSessionDialog.
                if(mKmlDialog != null && mKmlProgress != null)
                    mKmlProgress.setText(progressString[0]);
            }
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected void onPostExecute(Integer rowsExported) {
                super.onPostExecute(rowsExported);

                // mRowsFetched takes the count even when it is 0, so from then on the negative
                // button just closes the dialog. Email is enabled only if something was exported.
                if(mKmlDialog != null && mKmlProgress != null) {
                    mRowsFetched = rowsExported;

                    mKmlProgressBar.setVisibility(View.INVISIBLE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mKmlProgress.getLayoutParams();
                    params.removeRule(RelativeLayout.RIGHT_OF);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    mKmlProgress.setLayoutParams(params);
                    mKmlProgress.setGravity(Gravity.CENTER);
                    mKmlProgress.invalidate();

                    if(rowsExported > 0)
                        mKmlButtonNeutral.setEnabled(true);

                    mKmlButtonNegative.setText(R.string.dialog_ok);
                }
            }
            //----------------------------------------------------------------------------------------------------------
            @Override
            protected void onCancelled(){
                super.onCancelled();
                // As in the CSV task, the catch covers a detached fragment, where getActivity() is
                // null.
                try {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.export_interrupted), Toast.LENGTH_LONG).show();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            //----------------------------------------------------------------------------------------------------------
        };
        mExportTask.execute(session_to_export);
    }
    //----------------------------------------------------------------------------------------------
    // B U T T O N
    //----------------------------------------------------------------------------------------------
    private void setImageToButtonFilter(String filter){
        // Empty text shows the filter icon. Otherwise the clear icon is shown, and clicking the
        // button empties the field.
        if(filter.isEmpty())
            mImageButtonFilter.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_filter_list_black_24dp)
            );
        else
            mImageButtonFilter.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_black_24dp)
            );
    }
    //----------------------------------------------------------------------------------------------
    private void tintButton(ImageButton button){
        // The selector supplies one colour per view state, so the disabled delete button is drawn
        // differently from the enabled one.
        ColorStateList colorStateList = ContextCompat.getColorStateList(getActivity(), R.color.image_button_color_selector);
        Drawable buttonDrawable = DrawableCompat.wrap(button.getDrawable());
        DrawableCompat.setTintList(buttonDrawable, colorStateList);

        button.setImageDrawable(buttonDrawable);
    }
    //----------------------------------------------------------------------------------------------
    private void applySessionFilter(final String filter){
        // A filter made only of spaces leaves the list as loaded. Matching ignores case and uses
        // the trimmed session name but the untrimmed filter: "drive" keeps "Drive test", while "
        // drive" keeps only names with a space before "drive", such as "My drive".
        if(filter.trim().equals(""))
            return;

        // Walks backwards so that removing index i does not shift the rows still to be checked.
        for(int i = mItems.size() - 1; i >= 0; i--){
            if(!((Session) mItems.get(i)).getSessionName().trim().toUpperCase().contains(filter.toUpperCase()))
                mItems.remove(i);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void loadSessionDialog(final Session session){
        int loadStartPosition;
        final long id = session.getId();
        // 0 stands for no current session. Choosing the session that is already current does
        // nothing.
        final long currentSessionId = mDataController.getCurrentSession() != null ? mDataController.getCurrentSession().getId() : 0L;

        if(currentSessionId == id)
            return;

        // For the active session, the start is the index of its last report: 10 LTE + 0 unknown +
        // 5 UMTS + 3 GSM reports give 17. Other sessions start at 0.
        if(session.getActive() == 1)
            loadStartPosition = session.getLteRepNum() + session.getUnknRepNum() + session.getUmtsRepNum() + session.getGsmRepNum() - 1;
        else
            loadStartPosition = 0;

        // Create a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.open_session_dialog));

        final int finalStartPosition = loadStartPosition;
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mProgressBar.setVisibility(View.VISIBLE);
                if (mLockAccessListener != null)
                    mLockAccessListener.lockAccess(true, true);

                // Loads with the page size from Settings. The spinner and lock are undone in
                // onDataChange when the load is reported.
                mDataController.loadSessionWithData(id, mSettings.getPageSize(), finalStartPosition);
            }
        })
        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Create the AlertDialog
        builder.show();
    }
    //----------------------------------------------------------------------------------------------
    private void getSessions(){
        // Refills mItems in place from the controller and records the active index within the
        // unfiltered list, before any filter is applied.
        if(mDataController == null)  return;

        mPositionActive = NO_ACTIVE_IN_LIST;
        mItems.clear();

        mItems.addAll(mDataController.getSafeSessions());

        // Look for the active session in the list
        for (int index = 0; index < mItems.size(); index++)
            if (((Session) mItems.get(index)).getActive() == 1)
                mPositionActive = index;
    }
    //----------------------------------------------------------------------------------------------
    private void getActivePosition(){
        // Same search as in getSessions, but without reloading, for a list that has already been
        // filtered.
        if(mDataController == null)  return;

        mPositionActive = NO_ACTIVE_IN_LIST;
        // Look for the active session in the list
        for (int index = 0; index < mItems.size(); index++)
            if (((Session) mItems.get(index)).getActive() == 1)
                mPositionActive = index;
    }
    //----------------------------------------------------------------------------------------------
    public HashSet<Long>getCheckedSessions(){
        // Returns the live set itself, so changes made through it affect deletion and the
        // check-all logic.
        return mCheckedSessions;
    }
    //----------------------------------------------------------------------------------------------
    public DataController getDataController(){
        return mDataController;
    }
    //----------------------------------------------------------------------------------------------
    // Calculate the latitude/longitude of the target point
    // It is used to form the points of a KML polygon
    private LatLng getPointLatLng(LatLng latLngStart, float angleCorection, double distance, double deltaAngle) {
        // Factor by which you need to multiply the results of latitude and longitude to convert from radians to degrees
        double arcRadiusFactor = 180.0/Math.PI;

        // Convert distance from meters to degrees for latitude
        double latDistanceInDegrees = distance / 111111.0;
        // Convert distance from meters to degrees for longitude
        double longDistanceInDegrees = latDistanceInDegrees;

        // The bearing, in degrees clockwise from north plus the offset, is converted to radians:
        // 90° gives π/2.
        double arcRadian = (deltaAngle + angleCorection)/arcRadiusFactor;
        // Metres become degrees at 111111 m per degree of latitude, and the cosine gives the
        // northward part. So 15 m at bearing 0 adds 15/111111 ≈ 0.000135° of latitude.
        double newLat = latLngStart.latitude + latDistanceInDegrees * Math.cos(arcRadian);
        // The eastward part is divided by cos(latitude) because a degree of longitude gets shorter
        // toward the poles. 15 m at bearing 90° from latitude 60° adds 0.000135/0.5 = 0.00027° of
        // longitude and no latitude.
        double newLong = latLngStart.longitude + longDistanceInDegrees * Math.sin(arcRadian)/Math.cos(latLngStart.latitude/arcRadiusFactor);

        // The points are offsets from the start on a flat approximation, which is close enough at
        // the 10 to 15 m sizes used for the markers.
        return new LatLng(newLat, newLong);
    }
}
//------------------------------------------------------------------------------------------------------------------------
