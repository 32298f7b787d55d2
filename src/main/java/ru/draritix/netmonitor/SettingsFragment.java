/*
 * Builds the settings screen: onCreateView inflates the layout, initView loads each control's
 * starting state from the Settings instance, and listeners then write every change straight back
 * to Settings, so there is no separate save step. Most boolean options come in pairs: the CheckBox
 * writes its own new state, and the surrounding row toggles the stored value and re-syncs the box.
 * Signal thresholds for GSM, WCDMA and LTE pass through calculateLevelsAndWeihgts, which clamps
 * them and turns them into layout weights for a three-part bar. A BTS CSV file picked through
 * onActivityResult is loaded on an AsyncTask. The task empties the bts table, inserts rows in
 * batches of 100 and rebuilds the index, while a modal progress dialog offers an interrupt button.
 * Other actions start external activities: a ringtone picker, a mail chooser and a store page.
 */
package ru.draritix.netmonitor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.provider.ReportsDatabaseHelper;
import ru.draritix.netmonitor.provider.ReportsFields;
import ru.draritix.netmonitor.utils.CrashHandler;

public class SettingsFragment extends Fragment {

    /**
     * Log tag for the errors logged while deleting and inserting BTS rows and while running the
     * index SQL.
     */
    private static final String TAG = "SettingsFragment";

    /**
     * Argument keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled in onCreate from the fragment arguments; they stay null when the fragment was created
     * without arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Source and sink for every option on this screen. onCreate sets it, so it is ready before
     * onCreateView calls initView.
     */
    private Settings mSettings;

    // Элементы interface
    private RelativeLayout mRelativeLayoutAutostart;
    private CheckBox mCheckBoxAutostart;
    private RelativeLayout mRelativeLayoutAutosave;
    private CheckBox mCheckBoxAutosave;
    private TextView mTextViewMethods;
    private RadioGroup mRadioGroupMode;
    private RadioButton mRadioButtonModern;
    private RadioButton mRadioButtonCombined;
    private RadioButton mRadioButtonOldV1;
    private RadioButton mRadioButtonOldV2;
    private RelativeLayout mRelativeLayoutDimmed;
    private CheckBox mCheckBoxDimmed;
    private TextView mTextViewDimmed;
    private TextView mTextViewDimmedDescription;
    private RelativeLayout mRelativeLayoutGoogleDual;
    private CheckBox mCheckBoxGoogleDual;
    private TextView mTextViewGoogleDual;
    private TextView mTextViewGoogleDualDescription;
    private RelativeLayout mRelativeLayoutDsCompatibility;
    private CheckBox mCheckBoxDsCompatibility;
    private TextView mTextViewDsCompatibility;
    private TextView mTextViewDsCompatibilityDescription;
    private TextView mTextViewSim;
    private RadioGroup mRadioGroupSim;
    private RadioButton mRadioButtonSim0;
    private RadioButton mRadioButtonSim1;
    private RelativeLayout mRelativeLayoutNotification;
    private CheckBox mCheckBoxNotification;
    private RelativeLayout mRelativeLayoutNetworkLossNotification;
    private CheckBox mCheckBoxNetworkLossNotification;
    private RelativeLayout mRelativeLayoutNetworkLossNotificationVibro;
    private CheckBox mCheckBoxNetworkLossNotificationVibro;
    private RelativeLayout mRelativeLayoutNetworkLossNotificationSound;
    private TextView mTextViewNetworkLossNotificationSoundDescription;
    private RelativeLayout mRelativeLayoutForceEnglish;
    private CheckBox mCheckBoxForceEnglish;
    private ImageButton mImageButtonNetworkLossNotificationSound;
    private RelativeLayout mRelativeLayoutPcs1900;
    private CheckBox mCheckBoxPcs1900;
    private RelativeLayout mRelativeLayoutBand3Gpp;
    private CheckBox mCheckBoxBand3Gpp;
    private TextView mTextViewPageSize;
    private SeekBar mSeekBarPageSize;
    private TextView mTextViewSamplingInterval;
    private SeekBar mSeekBarSamplingInterval;
    private TextView mTextViewWidgetTransparency;
    private SeekBar mSeekBarWidgetTransparency;
    private RelativeLayout mRelativeLayoutSignalStrength;
    private RelativeLayout mRelativeLayoutSignalAverage;
    private RelativeLayout mRelativeLayoutMapAutoUpdate;
    private CheckBox mCheckBoxSignalStrength;
    private CheckBox mCheckBoxSignalAverage;
    private CheckBox mCheckBoxMapAutoUpdate;
    private LinearLayout mLinearLayoutGsm;
    private LinearLayout mLinearLayoutWcdma;
    private LinearLayout mLinearLayoutLte;
    private TextView mTextViewLowestSignal;
    private TextView mTextViewHighestSignal;
    private TextView mTextViewGsmBad;
    private TextView mTextViewGsmNotBad;
    private TextView mTextViewGsmGood;
    private TextView mTextViewWcdmaBad;
    private TextView mTextViewWcdmaNotBad;
    private TextView mTextViewWcdmaGood;
    private TextView mTextViewLteBad;
    private TextView mTextViewLteNotBad;
    private TextView mTextViewLteGood;
    private RelativeLayout mRelativeLayoutLoadBts;
    private RelativeLayout mRelativeLayoutBtsDescription;
    private RelativeLayout mRelativeLayoutFeedback;
    private RelativeLayout mRelativeLayoutRate;
    private ImageButton mImageButtonLoadBts;
    private ImageButton mImageButtonBtsDescription;
    private ImageButton mImageButtonFeedback;
    private ImageButton mImageButtonRate;

    /**
     * Inflated layout root, kept so showSignalStrengthRangeWarning has a view to anchor its
     * Snackbar to.
     */
    private View rootView;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * picked BTS file from a picked notification sound.
     */
    private static final int GETFILE_RESULT_CODE = 1;
    private static final int GETSOUND_RESULT_CODE = 2;
    /**
     * The current BTS import task, kept in a field so the interrupt button of the progress dialog
     * can cancel it.
     */
    private AsyncTask<Uri, Integer, Integer> mBtsDataLoadTask;
    /**
     * Label inside the progress dialog that onProgressUpdate rewrites with the running row count;
     * showProgressDialog assigns it.
     */
    private TextView mTextViewProgress;
    private AlertDialog mProgressDialog;

    /**
     * Indices into the five-element array returned by calculateLevelsAndWeihgts: the two clamped
     * thresholds first, then the layout weights of the bad, middle and good bar segments.
     */
    private static final int LOW_CORRECTED = 0;
    private static final int HIGH_CORRECTED = 1;
    private static final int BAD_SPACE = 2;
    private static final int NOTBAD_SPACE = 3;
    private static final int GOOD_SPACE = 4;

    /**
     * Ends of the signal scale in dBm, shown at the ends of the threshold bars and in the range
     * warning; calculateLevelsAndWeihgts clamps against the same -130 and -50, written there as
     * literals.
     */
    private static final int HIGHEST_SIGNAL = -50;
    private static final int LOWEST_SIGNAL = -130;
    /**
     * Smallest allowed gap in dBm between the low and high threshold, enforced in
     * calculateLevelsAndWeihgts and quoted in the warning text.
     */
    private static final int GAP_SIGNAL = 10;
    /**
     * Factor between transparency seek-bar progress and the stored widget transparency, one unit
     * per step.
     */
    private static final int WIDGET_TRANSPARENCY_STEP = 1;

    /**
     * Maxima given to the seek bars in initView. Progress runs from 0 to each value, so page size
     * has 6 positions, sampling interval 10 and transparency 256.
     */
    private static final int SEEK_BAR_TRANSPARENCY_MAX = 255;
    public static final int SEEK_BAR_PAGESIZE_MAX = 5;
    public static final int SEEK_BAR_SAMPLING_INTERVAL_MAX = 9;
    /**
     * Page size label = (progress + PAGE_SIZE_OFFSET) * PAGE_SIZE_STEP, so progress 0..5 maps to
     * 30, 60, 90, 120, 150, 180.
     */
    public static final int PAGE_SIZE_STEP = 30;
    public static final int PAGE_SIZE_OFFSET = 1;
    /**
     * Sampling interval = (progress + 1) * 1, so progress 0..9 gives 1..10; the same constant
     * serves as both offset and step.
     */
    public static final int SAMPLING_INTERVAL_STEP = 1;

    private static final boolean IS_TEST = false;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // The arguments go into a Bundle rather than fields set by a constructor, so they survive
        // the framework recreating the fragment through the empty constructor.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Uses the application context rather than the activity for the Settings lookup.
        mSettings = Settings.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Looks up every control, fills them from Settings through initView, then attaches the
     * listeners. Each listener writes its change to Settings at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Инициализация элементов interface
        mRelativeLayoutAutostart = rootView.findViewById(R.id.fragment_settings_relativeLayout_autostart);
        mRelativeLayoutAutosave = rootView.findViewById(R.id.fragment_settings_relativeLayout_autosave);
        mRelativeLayoutDimmed = rootView.findViewById(R.id.fragment_settings_relativeLayout_dimmed);
        mRelativeLayoutGoogleDual = rootView.findViewById(R.id.fragment_settings_relativeLayout_google_dualsim);
        mRelativeLayoutDsCompatibility = rootView.findViewById(R.id.fragment_settings_relativeLayout_google_ds_compat);
        mRelativeLayoutNotification = rootView.findViewById(R.id.fragment_settings_relativeLayout_notification);
        mRelativeLayoutNetworkLossNotification = rootView.findViewById(R.id.fragment_settings_relativeLayout_network_loss);
        mRelativeLayoutNetworkLossNotificationVibro = rootView.findViewById(R.id.fragment_settings_relativeLayout_loss_vibro);
        mRelativeLayoutNetworkLossNotificationSound = rootView.findViewById(R.id.fragment_settings_relativeLayout_loss_sound);
        mRelativeLayoutForceEnglish = rootView.findViewById(R.id.fragment_settings_relativeLayout_language);
        mRelativeLayoutMapAutoUpdate = rootView.findViewById(R.id.fragment_settings_relativeLayout_map_autoupdate);
        mRelativeLayoutSignalStrength = rootView.findViewById(R.id.fragment_settings_relativeLayout_signal);
        mRelativeLayoutSignalAverage = rootView.findViewById(R.id.fragment_settings_relativeLayout_average);
        mRelativeLayoutPcs1900 = rootView.findViewById(R.id.fragment_settings_relativeLayout_dcspcs);
        mRelativeLayoutBand3Gpp = rootView.findViewById(R.id.fragment_settings_relativeLayout_3gpp);
        mRelativeLayoutLoadBts = rootView.findViewById(R.id.fragment_settings_relativeLayout_bts_load);
        mRelativeLayoutBtsDescription = rootView.findViewById(R.id.fragment_settings_relativeLayout_bts_send);
        mRelativeLayoutFeedback = rootView.findViewById(R.id.fragment_settings_relativeLayout_feedback_send);
        mRelativeLayoutRate = rootView.findViewById(R.id.fragment_settings_relativeLayout_feedback_rate);
        mCheckBoxAutostart = rootView.findViewById(R.id.fragment_settings_checkbox_autostart);
        mCheckBoxAutosave = rootView.findViewById(R.id.fragment_settings_checkbox_autosave);
        mTextViewMethods = rootView.findViewById(R.id.fragment_settings_textView_methods);
        mRadioGroupMode = rootView.findViewById(R.id.fragment_settings_radioGroup);
        mRadioButtonModern = rootView.findViewById(R.id.fragment_settings_radioButton_modern_method);
        mRadioButtonCombined = rootView.findViewById(R.id.fragment_settings_radioButton_combined_method);
        mRadioButtonOldV1 = rootView.findViewById(R.id.fragment_settings_radioButton_old_method_v1);
        mRadioButtonOldV2 = rootView.findViewById(R.id.fragment_settings_radioButton_old_method_v2);
        mCheckBoxDimmed = rootView.findViewById(R.id.fragment_settings_checkbox_dimmed);
        mTextViewDimmed = rootView.findViewById(R.id.fragment_settings_textView_dimmed);
        mTextViewDimmedDescription = rootView.findViewById(R.id.fragment_settings_textView_dimmed_description);
        mCheckBoxGoogleDual = rootView.findViewById(R.id.fragment_settings_checkbox_google_dualsim);
        mTextViewGoogleDual = rootView.findViewById(R.id.fragment_settings_textView_google_dualsim);
        mTextViewGoogleDualDescription = rootView.findViewById(R.id.fragment_settings_textView_google_dualsim_description);
        mCheckBoxDsCompatibility = rootView.findViewById(R.id.fragment_settings_checkbox_google_ds_compat);
        mTextViewDsCompatibility = rootView.findViewById(R.id.fragment_settings_textView_google_ds_compat);
        mTextViewDsCompatibilityDescription = rootView.findViewById(R.id.fragment_settings_textView_google_ds_compat_description);
        mTextViewSim = rootView.findViewById(R.id.fragment_settings_textView_select_google_dualsim);
        mRadioGroupSim = rootView.findViewById(R.id.fragment_settings_radioGroup_google_dualsim);
        mRadioButtonSim0 = rootView.findViewById(R.id.fragment_settings_radioButton_google_dualsim1);
        mRadioButtonSim1 = rootView.findViewById(R.id.fragment_settings_radioButton_google_dualsim2);
        mCheckBoxNotification = rootView.findViewById(R.id.fragment_settings_checkbox_notification);
        mCheckBoxNetworkLossNotification = rootView.findViewById(R.id.fragment_settings_checkbox_network_loss);
        mCheckBoxNetworkLossNotificationVibro = rootView.findViewById(R.id.fragment_settings_checkbox_loss_vibro);
        mTextViewNetworkLossNotificationSoundDescription = rootView.findViewById(R.id.fragment_settings_textView_loss_sound_description);
        mCheckBoxForceEnglish = rootView.findViewById(R.id.fragment_settings_checkbox_language);
        mImageButtonNetworkLossNotificationSound = rootView.findViewById(R.id.fragment_settings_button_loss_sound);
        mCheckBoxPcs1900 = rootView.findViewById(R.id.fragment_settings_checkbox_dcspcs);
        mCheckBoxBand3Gpp = rootView.findViewById(R.id.fragment_settings_checkbox_3gpp);
        mTextViewPageSize = rootView.findViewById(R.id.fragment_settings_textView_pagesize_value);
        mSeekBarPageSize = rootView.findViewById(R.id.fragment_settings_seekbar_pagesize);
        mTextViewSamplingInterval = rootView.findViewById(R.id.fragment_settings_textView_samplingnterval_value);
        mSeekBarSamplingInterval = rootView.findViewById(R.id.fragment_settings_seekbar_samplingnterval);
        mTextViewWidgetTransparency = rootView.findViewById(R.id.fragment_settings_textView_widget_transparency_value);
        mSeekBarWidgetTransparency = rootView.findViewById(R.id.fragment_settings_seekbar_widget_transparency);
        mCheckBoxMapAutoUpdate = rootView.findViewById(R.id.fragment_settings_checkbox_map_autoupdate);
        mLinearLayoutGsm = rootView.findViewById(R.id.fragment_settings_linearLayout_gsm);
        mLinearLayoutWcdma = rootView.findViewById(R.id.fragment_settings_linearLayout_wcdma);
        mLinearLayoutLte = rootView.findViewById(R.id.fragment_settings_linearLayout_lte);
        mTextViewLowestSignal = rootView.findViewById(R.id.fragment_settings_textView_column_bad_color);
        mTextViewHighestSignal = rootView.findViewById(R.id.fragment_settings_textView_column_good_color);
        mTextViewGsmBad = rootView.findViewById(R.id.fragment_settings_textView_gsm_bad_color);
        mTextViewGsmNotBad = rootView.findViewById(R.id.fragment_settings_textView_gsm_notbad_color);
        mTextViewGsmGood = rootView.findViewById(R.id.fragment_settings_textView_gsm_good_color);
        mTextViewWcdmaBad = rootView.findViewById(R.id.fragment_settings_textView_wcdma_bad_color);
        mTextViewWcdmaNotBad = rootView.findViewById(R.id.fragment_settings_textView_wcdma_notbad_color);
        mTextViewWcdmaGood = rootView.findViewById(R.id.fragment_settings_textView_wcdma_good_color);
        mTextViewLteBad = rootView.findViewById(R.id.fragment_settings_textView_lte_bad_color);
        mTextViewLteNotBad = rootView.findViewById(R.id.fragment_settings_textView_lte_notbad_color);
        mTextViewLteGood = rootView.findViewById(R.id.fragment_settings_textView_lte_good_color);
        mCheckBoxSignalStrength = rootView.findViewById(R.id.fragment_settings_checkbox_signal);
        mCheckBoxSignalAverage = rootView.findViewById(R.id.fragment_settings_checkbox_average);
        mImageButtonLoadBts = rootView.findViewById(R.id.fragment_settings_button_bts_load);
        mImageButtonBtsDescription = rootView.findViewById(R.id.fragment_settings_button_bts_send);

        // initView runs before any listener is attached, so its setProgress calls on the seek bars
        // do not reach onProgressChanged, and its setChecked calls write nothing back to Settings.
        initView();

        // Запуск сервиса при старте устройства
        mCheckBoxAutostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the CheckBox has already flipped itself, so
                // isChecked() returns the new value, which goes straight to Settings.
                mSettings.setAutoStart(mCheckBoxAutostart.isChecked());
            }
        });
        // The whole row is clickable as well. It toggles the stored value rather than the box,
        // then pushes the result back into the CheckBox so both agree. Each boolean option below
        // repeats this pair of handlers.
        mRelativeLayoutAutostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setAutoStart(!mSettings.isAutoStart());
                mCheckBoxAutostart.setChecked(mSettings.isAutoStart());
            }
        });

        // Автосохранение данных
        mCheckBoxAutosave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setAutoSave(mCheckBoxAutosave.isChecked());
            }
        });
        mRelativeLayoutAutosave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setAutoSave(!mSettings.isAutoSave());
                mCheckBoxAutosave.setChecked(mSettings.isAutoSave());
            }
        });

        // Способ измерений
        mRadioButtonModern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each radio button writes its own method constant. The RadioGroup has no
                // listener, so the selection and the stored value are linked only through these
                // clicks and initView.
                mSettings.setCompatibilityMethod(Settings.COMPATIBILITY_METHOD_MODERN);
            }
        });
        mRadioButtonCombined.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setCompatibilityMethod(Settings.COMPATIBILITY_METHOD_COMBINED);
            }
        });
        mRadioButtonOldV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setCompatibilityMethod(Settings.COMPATIBILITY_METHOD_OLD_V1);
            }
        });
        mRadioButtonOldV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setCompatibilityMethod(Settings.COMPATIBILITY_METHOD_OLD_V2);
            }
        });

        // Автоматическое затемнение экрана
        mCheckBoxDimmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setDimmed(mCheckBoxDimmed.isChecked());
            }
        });
        mRelativeLayoutDimmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setDimmed(!mSettings.isDimmed());
                mCheckBoxDimmed.setChecked(mSettings.isDimmed());
            }
        });

        // Google Dual SIM
        mCheckBoxGoogleDual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning Google Dual SIM on also clears the MTK dual SIM flag, so this screen
                // never leaves both dual modes on. While it is on, the measurement-method radios
                // are greyed out and the dual-SIM sub-options are enabled.
                mSettings.setGoogleDualSim(mCheckBoxGoogleDual.isChecked());
                if (mSettings.isGoogleDualSim()) {
                    mSettings.setMtkDualSim(false);
                }
                setMetodStatus(!mSettings.isGoogleDualSim());
                setGoogleDualSimStatus(mSettings.isGoogleDualSim());
            }
        });
        mRelativeLayoutGoogleDual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same effects as the checkbox path, but it flips the stored flag first and then
                // syncs the box before updating which controls are enabled.
                mSettings.setGoogleDualSim(!mSettings.isGoogleDualSim());
                if (mSettings.isGoogleDualSim()) {
                    mSettings.setMtkDualSim(false);
                }
                mCheckBoxGoogleDual.setChecked(mSettings.isGoogleDualSim());
                setMetodStatus(!mSettings.isGoogleDualSim());
                setGoogleDualSimStatus(mSettings.isGoogleDualSim());
            }
        });

        // Способ совместимости для Google Dual SIM и выбор активной SIM-карты
        mCheckBoxDsCompatibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ticked box means the old DS compatibility method; an unticked box means
                // modern.
                if (mCheckBoxDsCompatibility.isChecked()) {
                    mSettings.setDsCompatibilityMethod(Settings.DS_COMPATIBILITY_METHOD_OLD);
                } else {
                    mSettings.setDsCompatibilityMethod(Settings.DS_COMPATIBILITY_METHOD_MODERN);
                }
            }
        });
        mRelativeLayoutDsCompatibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the two DS methods. Any stored value other than modern becomes
                // old, and old becomes modern; the box is then ticked only for old.
                if (mSettings.getDsCompatibilityMethod() == Settings.DS_COMPATIBILITY_METHOD_MODERN) {
                    mSettings.setDsCompatibilityMethod(Settings.DS_COMPATIBILITY_METHOD_OLD);
                } else {
                    mSettings.setDsCompatibilityMethod(Settings.DS_COMPATIBILITY_METHOD_MODERN);
                }
                mCheckBoxDsCompatibility.setChecked(mSettings.getDsCompatibilityMethod() == Settings.DS_COMPATIBILITY_METHOD_OLD);
            }
        });
        mRadioButtonSim0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 0 and slot 1 radios store ACTIVE_SIM0 and ACTIVE_SIM1.
                // setGoogleDualSimStatus enables them only while Google Dual SIM is on.
                mSettings.setActiveSim(Settings.ACTIVE_SIM0);
            }
        });
        mRadioButtonSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettings.setActiveSim(Settings.ACTIVE_SIM1);
            }
        });

        // Уведомление в статус баре
        mCheckBoxNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setNotification(mCheckBoxNotification.isChecked());
            }
        });
        mRelativeLayoutNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setNotification(!mSettings.isNotification());
                mCheckBoxNotification.setChecked(mSettings.isNotification());
            }
        });

        // Уведомление о потере связи
        mCheckBoxNetworkLossNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setNetworkLossNotification(mCheckBoxNetworkLossNotification.isChecked());
            }
        });
        mRelativeLayoutNetworkLossNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setNetworkLossNotification(!mSettings.isNetworkLossNotification());
                mCheckBoxNetworkLossNotification.setChecked(mSettings.isNetworkLossNotification());
            }
        });

        // Вибрация при уведомлении о потере связи
        mCheckBoxNetworkLossNotificationVibro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setVibroLossNotification(mCheckBoxNetworkLossNotificationVibro.isChecked());
            }
        });
        mRelativeLayoutNetworkLossNotificationVibro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setVibroLossNotification(!mSettings.isVibroLossNotification());
                mCheckBoxNetworkLossNotificationVibro.setChecked(mSettings.isVibroLossNotification());
            }
        });

        // Выбор звука при уведомлении о потере связи
        mImageButtonNetworkLossNotificationSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the row both open the ringtone picker; the choice comes back in
                // onActivityResult under GETSOUND_RESULT_CODE.
                setNotificationSound();
            }
        });
        mRelativeLayoutNetworkLossNotificationSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotificationSound();
            }
        });

        // Принудительный английский язык интерфейса
        mCheckBoxForceEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setForceEnglish(mCheckBoxForceEnglish.isChecked());
            }
        });
        mRelativeLayoutForceEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setForceEnglish(!mSettings.isForceEnglish());
                mCheckBoxForceEnglish.setChecked(mSettings.isForceEnglish());
            }
        });

        // PCS-1900
        mCheckBoxPcs1900.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setPcs1900(mCheckBoxPcs1900.isChecked());
            }
        });
        mRelativeLayoutPcs1900.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setPcs1900(!mSettings.isPcs1900());
                mCheckBoxPcs1900.setChecked(mSettings.isPcs1900());
            }
        });

        // 3Gpp
        mCheckBoxBand3Gpp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setBand3Gpp(mCheckBoxBand3Gpp.isChecked());
            }
        });
        mRelativeLayoutBand3Gpp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setBand3Gpp(!mSettings.isBand3Gpp());
                mCheckBoxBand3Gpp.setChecked(mSettings.isBand3Gpp());
            }
        });

        // Отображать уровень сигнала dBm на карте
        mCheckBoxSignalStrength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setMapSignalStrength(mCheckBoxSignalStrength.isChecked());
            }
        });
        mRelativeLayoutSignalStrength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setMapSignalStrength(!mSettings.isMapSignalStrength());
                mCheckBoxSignalStrength.setChecked(mSettings.isMapSignalStrength());
            }
        });

        // Использовать среднее значение сигнала
        mCheckBoxSignalAverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setAverage(mCheckBoxSignalAverage.isChecked());
            }
        });
        mRelativeLayoutSignalAverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setAverage(!mSettings.isAverage());
                mCheckBoxSignalAverage.setChecked(mSettings.isAverage());
            }
        });

        // Обновлять карту в реальном времени
        mCheckBoxMapAutoUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setMapAutoUpdate(mCheckBoxMapAutoUpdate.isChecked());
            }
        });
        mRelativeLayoutMapAutoUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettings.setMapAutoUpdate(!mSettings.isMapAutoUpdate());
                mCheckBoxMapAutoUpdate.setChecked(mSettings.isMapAutoUpdate());
            }
        });

        // SeekBar - отображаемое число записей
        mSeekBarPageSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the thumb moves, only the label follows it; the value is saved once, on
                // release. Example: progress 2 gives (2 + 1) * 30 = 90.
                int pageSize = (seekBar.getProgress() + PAGE_SIZE_OFFSET) * PAGE_SIZE_STEP;
                mTextViewPageSize.setText(Integer.toString(pageSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pageSize = (seekBar.getProgress() + PAGE_SIZE_OFFSET) * PAGE_SIZE_STEP;
                mTextViewPageSize.setText(Integer.toString(pageSize));
                // The stored value is one above the label, so 90 is stored as 91; initView
                // subtracts 1 again for the label.
                mSettings.setPageSize(pageSize + 1);
            }
        });

        // SeekBar - интервал записи данных
        mSeekBarSamplingInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..9 becomes an interval of 1..10. The label updates live, and Settings
                // is written only when the thumb is released.
                int samplingInterval = (seekBar.getProgress() + SAMPLING_INTERVAL_STEP) * SAMPLING_INTERVAL_STEP;
                mTextViewSamplingInterval.setText(Integer.toString(samplingInterval));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int samplingInterval = (seekBar.getProgress() + SAMPLING_INTERVAL_STEP) * SAMPLING_INTERVAL_STEP;
                mTextViewSamplingInterval.setText(Integer.toString(samplingInterval));
                mSettings.setSamplingInterval(samplingInterval);
            }
        });

        // SeekBar - прозрачность виджета
        mSeekBarWidgetTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored transparency runs opposite to the bar: progress 0 stores 255 and progress
                // 255 stores 0. The label shows the bar position as a percentage; e.g. progress
                // 128 stores 127 and shows (255 - 127) * 100 / 255 = 50%, rounded down by integer
                // division.
                int transparency = SEEK_BAR_TRANSPARENCY_MAX - (seekBar.getProgress() * WIDGET_TRANSPARENCY_STEP);
                // Прозрачность в процентах для пользователя
                mTextViewWidgetTransparency.setText(Integer.toString((SEEK_BAR_TRANSPARENCY_MAX - transparency) * 100 / SEEK_BAR_TRANSPARENCY_MAX) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int transparency = SEEK_BAR_TRANSPARENCY_MAX - (seekBar.getProgress() * WIDGET_TRANSPARENCY_STEP);
                mTextViewWidgetTransparency.setText(Integer.toString((SEEK_BAR_TRANSPARENCY_MAX - transparency) * 100 / SEEK_BAR_TRANSPARENCY_MAX) + "%");
                mSettings.setWidgetTransparency(transparency);
            }
        });

        // Изменение порогов уровня сигнала
        mLinearLayoutGsm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each technology bar opens the same threshold dialog; the constant decides which
                // pair of Settings values is read and written.
                setLevelsDialog(CellDataProcessor.GSM);
            }
        });
        mLinearLayoutWcdma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLevelsDialog(CellDataProcessor.WCDMA);
            }
        });
        mLinearLayoutLte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLevelsDialog(CellDataProcessor.LTE);
            }
        });

        // Загрузка файла базы данных БС
        mImageButtonLoadBts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and its row both start the file picker; the actual import starts in
                // onActivityResult once a file is chosen.
                loadBtsFile();
            }
        });
        mRelativeLayoutLoadBts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBtsFile();
            }
        });
        mImageButtonBtsDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and its row both send the BTS description mail.
                getBtsDescription();
            }
        });
        mRelativeLayoutBtsDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBtsDescription();
            }
        });

        // Обратная связь
        mImageButtonFeedback = rootView.findViewById(R.id.fragment_settings_button_feedback_send);
        // This button and the rate button are looked up here rather than with the other controls,
        // but they follow the same pattern: the button and its row share one action.
        mImageButtonFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        mRelativeLayoutFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        // Оценить в Google Play
        mImageButtonRate = rootView.findViewById(R.id.fragment_settings_button_feedback_rate);
        mImageButtonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateFeedback();
            }
        });
        mRelativeLayoutRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateFeedback();
            }
        });

        return rootView;
    }

    /**
     * Описание БС
     */
    public void getBtsDescription() {

        // Refreshes the CSV copies in the app's external files directory first, so the file named
        // by bts_file_name exists there if such an asset ships with the app. It then sends a mail
        // intent that carries the file as EXTRA_STREAM, with a subject and a fixed body text.
        copyCsvFromAssetsToSd();
        String sdBtsFileName = getActivity().getString(R.string.bts_file_name);
        String btsMailMessage = getActivity().getString(R.string.bts_file_description);
        Uri exportFileUri = null;

        // Получить ссылку на файл БС
        File exportFile = new File(getActivity().getExternalFilesDir(null), sdBtsFileName);
        if (exportFile != null) {
            exportFileUri = Uri.fromFile(exportFile);
        }

        // Отправить файл по почте
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("vnd.android.cursor.item/email");

        if (exportFileUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, exportFileUri);
        }

        // Отправляем сообщение
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.bts_mail_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, btsMailMessage);
        // If no app can take the send intent, the ActivityNotFoundException becomes a toast
        // instead of a crash.
        try {
            startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.mail_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Загрузка файла базы данных БС
     */
    public void loadBtsFile() {

        try {
            Intent intent;
            // Both branches build the same GET_CONTENT intent for any MIME type; they differ only
            // in the order in which the action and the type are set.
            boolean useKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            if (useKitKat) {
                intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
            }
            // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, which
            // doInBackground needs for openInputStream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Вызов окна выбора файла
            startActivityForResult(Intent.createChooser(intent, getString(R.string.settings_open_file_chooser)), GETFILE_RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_file_manager, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Вызов окна выбора звукового файла
     */
    public void setNotificationSound() {

        // Any stored sound URI is passed as EXTRA_RINGTONE_EXISTING_URI so the picker opens with
        // the current choice marked. With nothing stored, the extra is null.
        String notifySound = mSettings.getStringLossSoundUri();
        Uri exPickedUri = null;

        if (notifySound != null) {
            exPickedUri = Uri.parse(notifySound);
        }

        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.net_loss_sound_select));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, exPickedUri);
        startActivityForResult(intent, GETSOUND_RESULT_CODE);
    }


    /**
     * Оценить в маркете Google Play
     */
    public void rateFeedback() {
        try {
            // Tries the market: scheme first. When no app handles it, the
            // ActivityNotFoundException falls back to the same details page over http.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Возврат данных из диалоговых окон
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches act only on RESULT_OK, so a cancelled picker leaves Settings, the sound
        // label and the BTS table untouched.
        super.onActivityResult(requestCode, resultCode, data);

        Uri exPickedUri;

        switch (requestCode) {
            case GETFILE_RESULT_CODE:
                if (resultCode == getActivity().RESULT_OK) {
                    Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        // Each import uses a new AsyncTask. onPreExecute shows the modal dialog,
                        // doInBackground reads and inserts, onProgressUpdate shows the count, and
                        // either onPostExecute or onCancelled reports the end.
                        mBtsDataLoadTask = new AsyncTask<Uri, Integer, Integer>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // Показать диалог прогресса
                                showProgressDialog();
                            }

                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                super.onProgressUpdate(values);
                                // Skips the update when the dialog or its label does not exist.
                                if (mProgressDialog != null && mTextViewProgress != null) {
                                    mTextViewProgress.setText(Integer.toString(values[0]) +
                                            getActivity().getString(R.string.rows_loaded));
                                }
                            }

                            @Override
                            protected Integer doInBackground(Uri... uris) {

                                InputStream inputStream = null;

                                int rowCount = 0;
                                // With no Uri the task returns 0, and onPostExecute shows the
                                // nothing-loaded message.
                                if (uris[0] != null) {
                                    Uri fileUri = uris[0];
                                    try {
                                        // The Uri is opened through the ContentResolver first. If
                                        // that throws FileNotFoundException, the Uri path is tried
                                        // as a plain file path.
                                        inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        try {
                                            inputStream = new FileInputStream(new File(fileUri.getPath()));
                                        } catch (FileNotFoundException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    // If neither open succeeded, rowCount stays 0 and the table
                                    // and its index are left as they were.
                                    if (inputStream != null) {

                                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                        String line;
                                        int rowNumber;
                                        ArrayList<String[]> dbRows;

                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        // The index is dropped before the bulk load so it is not
                                        // updated on every insert; it is rebuilt once after the
                                        // last batch.
                                        dropBtsRecordsIndex();

                                        try {
                                            // All existing BTS rows are deleted before reading
                                            // starts, so after an import the table holds only rows
                                            // from this file, or none if no line parses. A failed
                                            // delete is only logged, and the load carries on.
                                            contentResolver.delete(ReportsFields.BTS_CONTENT_URI, null, null);
                                        } catch (Exception ex) {
                                            android.util.Log.e(TAG, "Exception encountered while deleteBts: " + ex);
                                        }

                                        rowNumber = 0; // Строка
                                        rowCount = 0; // Считанные строки
                                        dbRows = new ArrayList<>();

                                        try {
                                            // isCancelled() is checked once per line, so the
                                            // interrupt button stops reading at the next line. The
                                            // rows already queued are still inserted and the index
                                            // is still recreated below.
                                            while ((line = reader.readLine()) != null && !(isCancelled())) {
                                                // A limit of -1 keeps trailing empty fields, so a
                                                // line ending in ';' still yields all 17 columns;
                                                // without it such rows would fail the length check.
                                                String[] row = line.split(";", -1);
                                                // Пропускаем строки с неверным числом полей
                                                if (row.length != 17) {
                                                    continue;
                                                }

                                                // Первая строка - заголовок
                                                if (rowNumber > 0) {
                                                    // rowNumber counts only lines with 17 fields, so the
                                                    // skipped header is the first line with the right
                                                    // field count, even if shorter lines come before it.
                                                    dbRows.add(row);
                                                    rowCount++;

                                                    // Вставлять 100 записей за транзакцию
                                                    if (rowCount % 100 == 0) {
                                                        // Every 100th row flushes the batch in one
                                                        // transaction and reports progress. Example: with
                                                        // 250 rows, progress is published at 100 and 200,
                                                        // and the last 50 are written after the loop.
                                                        try {
                                                            insertBtsRecords(dbRows);
                                                        } catch (Exception ex) {
                                                            android.util.Log.e(TAG, "Exception encountered while inserting BTS record: " + ex);
                                                        }
                                                        dbRows.clear();
                                                        // rowCount counts rows handed to insertBtsRecords,
                                                        // so a batch that rolled back is still included in
                                                        // the reported total.
                                                        publishProgress(rowCount);
                                                    }
                                                }
                                                rowNumber++;
                                            }

                                            // Записать остаток
                                            if (dbRows.size() > 0) {
                                                try {
                                                    insertBtsRecords(dbRows);
                                                } catch (Exception ex) {
                                                    android.util.Log.e(TAG, "Exception encountered while inserting BTS record: " + ex);
                                                }
                                            }

                                            // Runs after a normal end, after a cancellation and
                                            // after an empty file alike; a failed CREATE INDEX is
                                            // only logged.
                                            createBtsRecordsIndex();

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The reader and the stream are closed separately, and
                                        // each close failure is only printed.
                                        try {
                                            reader.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // 0 means nothing was opened or no data line was read;
                                // onPostExecute picks its message from this value.
                                return rowCount;
                            }

                            @Override
                            protected void onPostExecute(Integer rowCount) {
                                super.onPostExecute(rowCount);
                                // Скрыть диалог прогресса
                                if (mProgressDialog != null) {
                                    // Dismissed here on normal completion. onCancelled leaves the
                                    // dialog alone, since the interrupt button that requested the
                                    // cancel already closed it.
                                    mProgressDialog.dismiss();
                                }

                                try {
                                    // getActivity() returns null once the fragment is detached,
                                    // and the catch keeps the callback from crashing in that case.
                                    if (rowCount == 0) {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.rows_loaded_or_failure), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), rowCount + getActivity().getString(R.string.rows_loaded), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                try {
                                    // Runs instead of onPostExecute after a cancel, so no row
                                    // count is shown, only the interrupted message.
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.load_interrupted), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // execute hands the picked Uri to doInBackground as uris[0].
                        mBtsDataLoadTask.execute(selectedUri);
                    }
                }
                break;

            case GETSOUND_RESULT_CODE:
                if (resultCode == getActivity().RESULT_OK) {
                    // A null picked URI, as for a silent choice, leaves the stored sound and its
                    // label unchanged.
                    exPickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (exPickedUri != null) {
                        mSettings.setStringLossSoundUri(exPickedUri.toString());
                        // Получить звук и установить текстовое описание
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), exPickedUri);
                        // If the URI cannot be resolved to a Ringtone, the URI is still stored,
                        // but the label keeps its previous text.
                        if (ringtone != null) {
                            mTextViewNetworkLossNotificationSoundDescription.setText(ringtone.getTitle(getActivity().getApplicationContext()));
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Удаление индекса БС
     */
    private void dropBtsRecordsIndex() {

        // Runs DROP INDEX without IF EXISTS. When the index is missing, execSQL throws
        // SQLException, which is logged, and the import continues either way.
        SQLiteDatabase database;
        StringBuilder buffer = new StringBuilder();

        database = ReportsDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        buffer.append("DROP INDEX bts_index;");
        try {
            database.execSQL(buffer.toString());
        } catch (SQLException e) {
            android.util.Log.e(TAG, "SQL Exeption " + e);
        }
    }

    /**
     * Создание индекса БС
     */
    private void createBtsRecordsIndex() {

        SQLiteDatabase database;
        StringBuilder buffer = new StringBuilder();

        database = ReportsDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        // Composite index over tech, mcc, mnc, lactac, nodeid and cid, the first six CSV fields.
        // Without IF NOT EXISTS, an existing index makes execSQL throw, and that error is logged.
        buffer.append("CREATE INDEX bts_index ON ").
                append("bts").
                append(" (").
                append("tech").
                append(",").
                append("mcc").
                append(",").
                append("mnc").
                append(",").
                append("lactac").
                append(",").
                append("nodeid").
                append(",").
                append("cid").
                append(");");
        try {
            database.execSQL(buffer.toString());
        } catch (SQLException e) {
            android.util.Log.e(TAG, "SQL Exeption " + e);
        }
    }

    /**
     * Вставка записей в базу данных
     */
    public void insertBtsRecords(ArrayList<String[]> bts) {

        SQLiteDatabase database;
        // One ContentValues object is reused for every row. Each put overwrites the same 17 keys,
        // so no value carries over from one row to the next.
        ContentValues btsRow = new ContentValues();

        database = ReportsDatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // The whole batch is one transaction. If any insertOrThrow fails, setTransactionSuccessful
        // is skipped and endTransaction rolls back every row of the batch, not just the bad one.
        database.beginTransaction();
        try {
            for (String[] row : bts) {
                // Columns map by position: CSV fields 0 to 16 are trimmed and stored as strings.
                // Callers must pass rows with at least 17 fields; doInBackground passes exactly
                // 17.
                btsRow.put("tech", row[0].trim());
                btsRow.put("mcc", row[1].trim());
                btsRow.put("mnc", row[2].trim());
                btsRow.put("lactac", row[3].trim());
                btsRow.put("nodeid", row[4].trim());
                btsRow.put("cid", row[5].trim());
                btsRow.put("pscpci", row[6].trim());
                btsRow.put("band", row[7].trim());
                btsRow.put("arfcn", row[8].trim());
                btsRow.put("sitename", row[9].trim());
                btsRow.put("sitelat", row[10].trim());
                btsRow.put("sitelong", row[11].trim());
                btsRow.put("cellname", row[12].trim());
                btsRow.put("azimuth", row[13].trim());
                btsRow.put("height", row[14].trim());
                btsRow.put("tiltmech", row[15].trim());
                btsRow.put("tiltel", row[16].trim());

                database.insertOrThrow("bts", null, btsRow);
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            android.util.Log.e(TAG, "Exception encountered while insertBtsRecords: " + ex);
        } finally {
            // endTransaction in finally always closes the transaction, and it commits only when
            // setTransactionSuccessful was reached.
            database.endTransaction();
        }
    }

    /**
     * Обратная связь
     */
    private void sendFeedback() {

        // The recipient comes from the developer string resource. The body starts with blank lines
        // for the user's own text, followed by the string from CrashHandler.getAppInfo.
        String feedbackInfo = CrashHandler.getAppInfo(getActivity());

        // Отправить отчет по почте
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("vnd.android.cursor.item/email");
        // Отправляем сообщение
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.developer)});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n" + feedbackInfo + "\n");
        try {
            startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.mail_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Копирование CSV-файлов из assets во внешнюю папку приложения
     */
    private void copyCsvFromAssetsToSd() {

        AssetManager assetManager = getActivity().getAssets();
        String[] files = null;
        try {
            // list("") returns the top-level asset entries. On failure, files stays null and
            // nothing is copied.
            files = assetManager.list("");
        } catch (IOException e) {
            android.util.Log.e(TAG, "Failed to get asset file list.", e);
        }
        if (files != null) {
            for (String fileName : files) {
                // Only .csv assets are copied, each overwriting any file of the same name in the
                // external files directory.
                if (fileName.endsWith(".csv")) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(fileName);
                        File outFile = new File(getActivity().getExternalFilesDir(null), fileName);
                        out = new FileOutputStream(outFile);
                        copyFile(in, out);
                    } catch (IOException e) {
                        android.util.Log.e(TAG, "Failed to copy asset file: " + fileName, e);
                    } finally {
                        // Both streams are closed in finally whatever happened, and close errors
                        // are ignored. A failure on one asset is logged, and the loop moves on to
                        // the next.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                    }
                }
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1 KB chunks until read returns -1 at the end of the stream. write uses each
        // read's byte count, so a short final chunk is written at its true length.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Диалоговое окно прогресса
     */
    public void showProgressDialog() {

        AlertDialog.Builder progressDialogBuilder;
        View progressDialogView;
        ProgressBar progressBar;

        // Builds a new dialog for each import and stores it and its label in fields that the
        // AsyncTask callbacks read.
        progressDialogBuilder = new AlertDialog.Builder(getActivity());

        progressDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        mTextViewProgress = progressDialogView.findViewById(R.id.activity_main_progress_dialog_textView);
        progressDialogBuilder.setView(progressDialogView);

        // Цвет ProgressBar
        progressBar = progressDialogView.findViewById(R.id.activity_main_progressBar);
        // mutate() gives this ProgressBar its own copy of the drawable, so tinting it with the
        // accent colour does not change other users of the same drawable.
        progressBar.getIndeterminateDrawable().mutate()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);

        // The dialog cannot be cancelled by back or an outside touch, so during an import the only
        // ways out are the interrupt button or completion.
        progressDialogBuilder.setCancelable(false).
                setNegativeButton(R.string.dialog_inerrupt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mBtsDataLoadTask != null) {
                                    // cancel(false) does not interrupt the worker thread; the read
                                    // loop sees isCancelled() at its next line and stops there.
                                    mBtsDataLoadTask.cancel(false);
                                }
                            }
                        });

        // Создаем AlertDialog
        mProgressDialog = progressDialogBuilder.create();

        // и отображаем его
        mProgressDialog.show();
    }

    /**
     * Установка порогов уровня сигнала
     */
    private void setLevelsDialog(final int technology) {

        // Prefills the low and high fields with the stored thresholds for the chosen technology.
        // Save parses both and passes them to the matching set*Levels with save=true, which
        // clamps, redraws and stores them. An unknown technology leaves both fields empty, and
        // Save then does nothing.
        AlertDialog.Builder levelsBuilder;
        View viewDialogView;
        final EditText low;
        final EditText high;

        //создаем AlertDialog
        levelsBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        viewDialogView = inflater.inflate(R.layout.dialog_signal_levels, null);
        levelsBuilder.setView(viewDialogView);

        low = viewDialogView.findViewById(R.id.dialog_signal_levels_editText_low);
        high = viewDialogView.findViewById(R.id.dialog_signal_levels_editText_high);

        // 1 - GSM, 2 - WCDMA, 3 - LTE
        switch (technology) {
            case CellDataProcessor.GSM:
                low.append(Integer.toString(mSettings.getGsmLow()));
                high.append(Integer.toString(mSettings.getGsmHigh()));
                break;
            case CellDataProcessor.WCDMA:
                low.append(Integer.toString(mSettings.getWcdmaLow()));
                high.append(Integer.toString(mSettings.getWcdmaHigh()));
                break;
            case CellDataProcessor.LTE:
                low.append(Integer.toString(mSettings.getLteLow()));
                high.append(Integer.toString(mSettings.getLteHigh()));
                break;
            default:
                break;
        }

        levelsBuilder.setTitle(R.string.signal_levels_dialog);

        //настраиваем сообщение
        levelsBuilder
                .setPositiveButton(R.string.dialog_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (technology) {
                                    case CellDataProcessor.GSM:
                                        try {
                                            // A non-integer in either field throws
                                            // NumberFormatException before anything is drawn or
                                            // saved, so only the toast appears.
                                            setGsmLevels(
                                                    Integer.parseInt(low.getText().toString())
                                                    , Integer.parseInt(high.getText().toString())
                                                    , true);
                                        } catch (NumberFormatException ex) {
                                            Toast.makeText(getActivity(), R.string.wrong_number_format, Toast.LENGTH_LONG).show();
                                        }
                                        break;

                                    case CellDataProcessor.WCDMA:
                                        try {
                                            setWcdmaLevels(
                                                    Integer.parseInt(low.getText().toString())
                                                    , Integer.parseInt(high.getText().toString())
                                                    , true);
                                        } catch (NumberFormatException ex) {
                                            Toast.makeText(getActivity(), R.string.wrong_number_format, Toast.LENGTH_LONG).show();
                                        }
                                        break;

                                    case CellDataProcessor.LTE:
                                        try {
                                            setLteLevels(
                                                    Integer.parseInt(low.getText().toString())
                                                    , Integer.parseInt(high.getText().toString())
                                                    , true);
                                        } catch (NumberFormatException ex) {
                                            Toast.makeText(getActivity(), R.string.wrong_number_format, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        //Создаем и отображаем AlertDialog
        levelsBuilder.show();
    }

    /**
     * Copies stored values into the controls. The seek-bar ranges and the scale labels at both
     * ends are set even without Settings; all other controls are filled only when mSettings is
     * present. The threshold bars are drawn with save=false, so nothing is written back here.
     */
    private void initView() {

        // Управление seek bars
        mSeekBarPageSize.setMax(SEEK_BAR_PAGESIZE_MAX);
        mSeekBarSamplingInterval.setMax(SEEK_BAR_SAMPLING_INTERVAL_MAX);
        mSeekBarWidgetTransparency.setMax(SEEK_BAR_TRANSPARENCY_MAX);

        if (mSettings != null) {
            // Automatic start service при старте операционной системы
            mCheckBoxAutostart.setChecked(mSettings.isAutoStart());

            // Автоматическое сохранение данных
            mCheckBoxAutosave.setChecked(mSettings.isAutoSave());

            // Если выбрано 'Google Dual SIM', то управление способом измерения становится не активным
            setMetodStatus(!mSettings.isGoogleDualSim());
            // Set метод измерений
            switch (mSettings.getCompatibilityMethod()) {

                // An unknown stored method leaves all four radio buttons unchecked.
                case Settings.COMPATIBILITY_METHOD_MODERN:
                    mRadioButtonModern.setChecked(true);
                    break;

                case Settings.COMPATIBILITY_METHOD_COMBINED:
                    mRadioButtonCombined.setChecked(true);
                    break;

                case Settings.COMPATIBILITY_METHOD_OLD_V1:
                    mRadioButtonOldV1.setChecked(true);
                    break;

                case Settings.COMPATIBILITY_METHOD_OLD_V2:
                    mRadioButtonOldV2.setChecked(true);
                    break;

                default:
                    break;
            }

            // Автоматическая установка тусклого экрана работы приложения
            mCheckBoxDimmed.setChecked(mSettings.isDimmed());

            // Инициализация настроек Google Dual SIM по числу SIM-карт
            setGoogleDualSimInit(CellTools.getSimNumber(getActivity().getApplicationContext()));

            // Альтернативные настройки для Google Dual SIM
            setGoogleDualSimStatus(mSettings.isGoogleDualSim());
            // Runs after setGoogleDualSimInit, which may have switched Google Dual SIM off when
            // the device does not have two SIMs, so the checkbox and sub-options show the value
            // after that reset.
            mCheckBoxGoogleDual.setChecked(mSettings.isGoogleDualSim());

            // Способ совместимости для Google Dual SIM
            switch (mSettings.getDsCompatibilityMethod()) {

                // A ticked box stands for the old method, matching the click handlers; an unknown
                // value leaves the box as inflated.
                case Settings.DS_COMPATIBILITY_METHOD_MODERN:
                    mCheckBoxDsCompatibility.setChecked(false);
                    break;

                case Settings.DS_COMPATIBILITY_METHOD_OLD:
                    mCheckBoxDsCompatibility.setChecked(true);
                    break;


                default:
                    break;
            }

            // Установка активной SIM-карты
            switch (mSettings.getActiveSim()) {

                case Settings.ACTIVE_SIM0:
                    mRadioButtonSim0.setChecked(true);
                    break;

                case Settings.ACTIVE_SIM1:
                    mRadioButtonSim1.setChecked(true);
                    break;

                default:
                    break;
            }

            // Отображать уведомление в строке статуса
            mCheckBoxNotification.setChecked(mSettings.isNotification());

            // Отображать сообщение о потере связи
            mCheckBoxNetworkLossNotification.setChecked(mSettings.isNetworkLossNotification());

            // Отображать аварийное сообщение о потере связи с вибрацией
            mCheckBoxNetworkLossNotificationVibro.setChecked(mSettings.isVibroLossNotification());

            // Текстовое описание звука при уведомлении о потере связи
            String notifySound = mSettings.getStringLossSoundUri();
            // The not-found text is set first and is replaced only when a stored URI resolves to a
            // Ringtone.
            mTextViewNetworkLossNotificationSoundDescription.setText(R.string.net_loss_sound_not_found);
            if (notifySound != null) {
                Uri exPickedUri = Uri.parse(notifySound);
                // Получить звук и установить текстовое описание
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), exPickedUri);
                if (ringtone != null) {
                    mTextViewNetworkLossNotificationSoundDescription.setText(ringtone.getTitle(getActivity().getApplicationContext()));
                }
            }

            // Принудительное использование английского языка интерфейса
            mCheckBoxForceEnglish.setChecked(mSettings.isForceEnglish());

            // Отображать PCS-1900
            mCheckBoxPcs1900.setChecked(mSettings.isPcs1900());

            // Отображать 3Gpp
            mCheckBoxBand3Gpp.setChecked(mSettings.isBand3Gpp());

            // Число одновременно отображаемых на карте значений силы сигнала
            mTextViewPageSize.setText(Integer.toString(mSettings.getPageSize() - 1));
            // Label and thumb position are derived back from the stored value: a stored 91 shows
            // 90, and integer division gives progress 91 / 30 - 1 = 2.
            mSeekBarPageSize.setProgress((mSettings.getPageSize() / PAGE_SIZE_STEP) - PAGE_SIZE_OFFSET);

            // Интервал записи данных
            mTextViewSamplingInterval.setText(Integer.toString(mSettings.getSamplingInterval()));
            // Inverse of the listener: a stored 5 gives progress 5 / 1 - 1 = 4.
            mSeekBarSamplingInterval.setProgress((mSettings.getSamplingInterval() / SAMPLING_INTERVAL_STEP) - SAMPLING_INTERVAL_STEP);

            // Прозрачность виджета: из значения настроек в проценты для интерфейса
            mTextViewWidgetTransparency.setText(Integer.toString(((SEEK_BAR_TRANSPARENCY_MAX - mSettings.getWidgetTransparency()) * 100) / SEEK_BAR_TRANSPARENCY_MAX) + "%");
            // The stored transparency maps back to bar progress as 255 - value, so a stored 127
            // gives progress 128 and a 50% label.
            mSeekBarWidgetTransparency.setProgress(SEEK_BAR_TRANSPARENCY_MAX - mSettings.getWidgetTransparency());

            // Уровни GSM
            setGsmLevels(mSettings.getGsmLow(), mSettings.getGsmHigh(), false);

            // Уровни Wcdma
            setWcdmaLevels(mSettings.getWcdmaLow(), mSettings.getWcdmaHigh(), false);

            // Уровни LTE
            setLteLevels(mSettings.getLteLow(), mSettings.getLteHigh(), false);

            // Отображать на карте уровень сигнала dBm
            mCheckBoxSignalStrength.setChecked(mSettings.isMapSignalStrength());

            // Использовать среднее значение сигнала
            mCheckBoxSignalAverage.setChecked(mSettings.isAverage());

            // Обновлять карту в режиме реального времени
            mCheckBoxMapAutoUpdate.setChecked(mSettings.isMapAutoUpdate());
        }
        // The labels at the ends of the scale come from the constants, not from Settings.
        mTextViewLowestSignal.setText(Integer.toString(LOWEST_SIGNAL) + " dBm");
        mTextViewHighestSignal.setText(Integer.toString(HIGHEST_SIGNAL) + " dBm");
    }

    /**
     * Установка порогов сигнала сети GSM
     */
    private void setGsmLevels(int low, int high, boolean save) {

        // Shows the clamped thresholds and resizes the three segments of the GSM bar by their
        // weights. The clamped values are written back only when save is true, so initView can
        // redraw without storing.
        int[] correctedAndWeights;

        correctedAndWeights = calculateLevelsAndWeihgts(low, high);

        mTextViewGsmBad.setText(Integer.toString(correctedAndWeights[LOW_CORRECTED]));
        // This label shows the high threshold, although it sits in the middle segment's view.
        mTextViewGsmNotBad.setText(Integer.toString(correctedAndWeights[HIGH_CORRECTED]));

        LinearLayout.LayoutParams badTextViewParams = (LinearLayout.LayoutParams) mTextViewGsmBad.getLayoutParams();
        // Weights are relative within the bar's LinearLayout and add up to 80; e.g. low -100 and
        // high -80 give 36, 18 and 26.
        badTextViewParams.weight = correctedAndWeights[BAD_SPACE]; // Коррективка ширины
        mTextViewGsmBad.setLayoutParams(badTextViewParams);

        LinearLayout.LayoutParams notbadTextViewParams = (LinearLayout.LayoutParams) mTextViewGsmNotBad.getLayoutParams();
        notbadTextViewParams.weight = correctedAndWeights[NOTBAD_SPACE]; // Коррективка ширины
        mTextViewGsmNotBad.setLayoutParams(notbadTextViewParams);

        LinearLayout.LayoutParams goodTextViewParams = (LinearLayout.LayoutParams) mTextViewGsmGood.getLayoutParams();
        goodTextViewParams.weight = correctedAndWeights[GOOD_SPACE]; // Коррективка ширины
        mTextViewGsmGood.setLayoutParams(goodTextViewParams);

        if (save) {
            mSettings.setGsmLow(correctedAndWeights[LOW_CORRECTED]);
            mSettings.setGsmHigh(correctedAndWeights[HIGH_CORRECTED]);
        }
    }

    /**
     * Установка порогов сигнала сети WCDMA
     */
    private void setWcdmaLevels(int low, int high, boolean save) {

        // Same steps as setGsmLevels, applied to the WCDMA views and Settings values.
        int[] correctedAndWeights;

        correctedAndWeights = calculateLevelsAndWeihgts(low, high);

        mTextViewWcdmaBad.setText(Integer.toString(correctedAndWeights[LOW_CORRECTED]));
        mTextViewWcdmaNotBad.setText(Integer.toString(correctedAndWeights[HIGH_CORRECTED]));

        LinearLayout.LayoutParams badTextViewParams = (LinearLayout.LayoutParams) mTextViewWcdmaBad.getLayoutParams();
        badTextViewParams.weight = correctedAndWeights[BAD_SPACE]; // Коррективка ширины
        mTextViewWcdmaBad.setLayoutParams(badTextViewParams);

        LinearLayout.LayoutParams notbadTextViewParams = (LinearLayout.LayoutParams) mTextViewWcdmaNotBad.getLayoutParams();
        notbadTextViewParams.weight = correctedAndWeights[NOTBAD_SPACE]; // Коррективка ширины
        mTextViewWcdmaNotBad.setLayoutParams(notbadTextViewParams);

        LinearLayout.LayoutParams goodTextViewParams = (LinearLayout.LayoutParams) mTextViewWcdmaGood.getLayoutParams();
        goodTextViewParams.weight = correctedAndWeights[GOOD_SPACE]; // Коррективка ширины
        mTextViewWcdmaGood.setLayoutParams(goodTextViewParams);

        if (save) {
            mSettings.setWcdmaLow(correctedAndWeights[LOW_CORRECTED]);
            mSettings.setWcdmaHigh(correctedAndWeights[HIGH_CORRECTED]);
        }
    }

    /**
     * Установка порогов сигнала сети LTE
     */
    private void setLteLevels(int low, int high, boolean save) {

        // Same steps as setGsmLevels, applied to the LTE views and Settings values.
        int[] correctedAndWeights;

        correctedAndWeights = calculateLevelsAndWeihgts(low, high);

        mTextViewLteBad.setText(Integer.toString(correctedAndWeights[LOW_CORRECTED]));
        mTextViewLteNotBad.setText(Integer.toString(correctedAndWeights[HIGH_CORRECTED]));

        LinearLayout.LayoutParams badTextViewParams = (LinearLayout.LayoutParams) mTextViewLteBad.getLayoutParams();
        badTextViewParams.weight = correctedAndWeights[BAD_SPACE]; // Коррективка ширины
        mTextViewLteBad.setLayoutParams(badTextViewParams);

        LinearLayout.LayoutParams notbadTextViewParams = (LinearLayout.LayoutParams) mTextViewLteNotBad.getLayoutParams();
        notbadTextViewParams.weight = correctedAndWeights[NOTBAD_SPACE]; // Коррективка ширины
        mTextViewLteNotBad.setLayoutParams(notbadTextViewParams);

        LinearLayout.LayoutParams goodTextViewParams = (LinearLayout.LayoutParams) mTextViewLteGood.getLayoutParams();
        goodTextViewParams.weight = correctedAndWeights[GOOD_SPACE]; // Коррективка ширины
        mTextViewLteGood.setLayoutParams(goodTextViewParams);

        if (save) {
            mSettings.setLteLow(correctedAndWeights[LOW_CORRECTED]);
            mSettings.setLteHigh(correctedAndWeights[HIGH_CORRECTED]);
        }
    }

    /**
     * Расчет коррективы изменения уровней
     */
    private int[] calculateLevelsAndWeihgts(int low, int high) {

        // Forces low into -130..-60 and high into -120..-50, then raises high to at least low +
        // 10. Because low is at most -60, that raise never pushes high past -50.
        int total = 80; // Сумма весов
        int low_limit = -130;
        int high_limit = -50;
        int min_diff = GAP_SIGNAL; // Минимальный разрыв между уровнями

        int low_level = low;
        int high_level = high;
        int[] result = new int[5];

        if (low_level < low_limit) {
            low_level = low_limit;
        }
        if (low_level > -60) {
            low_level = -60;
        }
        if (high_level > high_limit) {
            high_level = high_limit;
        }
        if (high_level < -120) {
            high_level = -120;
        }
        // Example: low -70 and high -75 become low -70 and high -60.
        if (high_level < low_level + min_diff) {
            high_level = low_level + min_diff;
        }

        // The bad width scales the distance of low above -130 from the 80 dB span down to 0..70,
        // and 10 is added so the segment never vanishes. Integer division rounds down: low -100
        // gives 30 * 70 / 80 = 26, plus 10 = 36.
        result[BAD_SPACE] = ((low_level - low_limit) * 70 / (high_limit - low_limit)) + 10;
        // The good width scales the distance of high below -50 the same way, with no extra 10;
        // high -50 gives 0.
        result[GOOD_SPACE] = ((high_limit - high_level) * 70 / (high_limit - low_limit));
        // The middle segment takes what remains of 80. With the minimum 10 dB gap it stays at
        // about 9: low -60 and high -50 give 71, 9 and 0.
        result[NOTBAD_SPACE] = total - result[BAD_SPACE] - result[GOOD_SPACE];

        result[LOW_CORRECTED] = low_level;
        result[HIGH_CORRECTED] = high_level;

        // The warning appears whenever clamping changed either input, also during initView when
        // stored values lie outside the ranges. Example: -140 and -135 become -130 and -120.
        if (low_level != low || high_level != high) {
            showSignalStrengthRangeWarning();
        }
        return result;
    }

    /**
     * Сообщение о смене границ значений уровней сигнала
     */
    private void showSignalStrengthRangeWarning() {
        // An indefinite Snackbar stays until its OK action is tapped; the empty handler lets the
        // Snackbar dismiss itself. The message is filled with the lowest, highest and gap values.
        Snackbar warningSnackbar = Snackbar.make(rootView,
                String.format(
                        getString(R.string.signal_strengt_range)
                        , LOWEST_SIGNAL
                        , HIGHEST_SIGNAL
                        , GAP_SIGNAL),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        // Цвет фона snackbar
        View sbView = warningSnackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar));
        // Lets the message wrap to five lines instead of the Snackbar's default limit.
        TextView warningSnackbarTextView = sbView.findViewById(R.id.snackbar_text);
        warningSnackbarTextView.setMaxLines(5);
        // Showing the snackbar
        warningSnackbar.show();
    }

    /**
     * Доступность настройки тусклого экрана
     */
    private void setDimmed(boolean enabled) {

        // Enables or greys out the label, description and box of the dimmed-screen option
        // together.
        mTextViewDimmed.setEnabled(enabled);
        mTextViewDimmedDescription.setEnabled(enabled);
        mCheckBoxDimmed.setEnabled(enabled);
    }

    /**
     * Если в настройках выбрана поддержка двух SIM-карт, то способ измерения становится недоступным. При обычном, не dual,
     * режиме все доступно всегда.
     */
    private void setMetodStatus(boolean enabled) {

        // The method radios and their heading are enabled or disabled together; callers pass the
        // inverse of the Google Dual SIM flag.
        mTextViewMethods.setEnabled(enabled);
        mRadioButtonModern.setEnabled(enabled);
        mRadioButtonCombined.setEnabled(enabled);
        mRadioButtonOldV1.setEnabled(enabled);
        mRadioButtonOldV2.setEnabled(enabled);
    }

    /**
     * Доступность настроек Google Dual SIM: способа совместимости и выбора активной SIM-карты
     */
    private void setGoogleDualSimStatus(boolean enabled) {

        // Switches the DS compatibility and SIM-choice controls together, including the row, so a
        // disabled row ignores clicks.
        mTextViewDsCompatibility.setEnabled(enabled);
        mTextViewDsCompatibilityDescription.setEnabled(enabled);
        mCheckBoxDsCompatibility.setEnabled(enabled);
        mTextViewSim.setEnabled(enabled);
        mRadioButtonSim0.setEnabled(enabled);
        mRadioButtonSim1.setEnabled(enabled);
        mRelativeLayoutDsCompatibility.setEnabled(enabled);
    }

    /**
     * Если SIM-карт не две, то параметры Google Dual SIM не активны
     */
    private void setGoogleDualSimInit(int simNumber) {

        // Exactly two SIMs enables the Google Dual SIM option. Any other count switches the stored
        // flag off and disables its row, box and texts.
        boolean hasDual = simNumber == 2;
        int sdkVersion = Build.VERSION.SDK_INT;
        SubscriptionManager subscriptionManager = null;
        TelephonyManager telephonyManager = null;

        // Описание SIM по умолчанию
        mRadioButtonSim0.setText(R.string.settings_sim1);
        // These default labels remain when the permission, the API level or either system service
        // is missing.
        mRadioButtonSim1.setText(R.string.settings_sim2);

        if (hasDual) {

            // SIM details need the READ_PHONE_STATE permission and API 22 (LOLLIPOP_MR1) or later,
            // where SubscriptionManager is available.
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED && sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                try {
                    subscriptionManager =
                            (SubscriptionManager) getActivity().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Each label becomes its default SIM name followed by details from getSimData. The
                // buffer is cleared between slots so slot 1 does not inherit slot 0's text.
                if (telephonyManager != null && subscriptionManager != null) {

                    StringBuilder buffer = new StringBuilder();

                    // ...проверим SIM-карты
                    buffer.append(getString(R.string.settings_sim1));
                    mRadioButtonSim0.setText(getSimData(subscriptionManager, telephonyManager, buffer, 0));

                    buffer.setLength(0);
                    buffer.append(getString(R.string.settings_sim2));
                    mRadioButtonSim1.setText(getSimData(subscriptionManager, telephonyManager, buffer, 1));
                }
            }

        } else {
            mSettings.setGoogleDualSim(false);
        }
        mTextViewGoogleDual.setEnabled(hasDual);
        mTextViewGoogleDualDescription.setEnabled(hasDual);
        mCheckBoxGoogleDual.setEnabled(hasDual);
        mRelativeLayoutGoogleDual.setEnabled(hasDual);
    }

    /**
     * Appends to buffer, which already holds the slot label, and returns the combined text. Below
     * API 22 the label comes back unchanged. With no active subscription for the slot, or a SIM
     * state other than READY, the not-ready text is appended instead.
     */
    private String getSimData(SubscriptionManager subscriptionManager, TelephonyManager telephonyManager,
                              StringBuilder buffer, int simNumber) {

        SubscriptionInfo subInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subInfo = (subscriptionManager != null ?
                    subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simNumber) : null);

            if (subInfo != null && telephonyManager != null) {
                // The SIM state, subscriber id and operator name come from CellTools helpers,
                // which are given a method name and an index or id.
                if ((Integer) CellTools.executeTmDualSimMethod(
                        telephonyManager, "getSimState", simNumber) == TelephonyManager.SIM_STATE_READY) {
                    // На Android Q идентификатор абонента не запрашивается
                    if (App.isAndroidQ) {
                        // When App.isAndroidQ is set, the subscriber id is not queried and N/A is
                        // shown in its place.
                        buffer.append("N/A");
                    } else {
                        buffer.append(
                                CellTools.executeTmDualSimMethod(telephonyManager,
                                        "getSubscriberId", subInfo.getSubscriptionId()));
                    }
                    // Three spaces separate the id from the operator name. The operator lookup
                    // uses the phone id obtained from the subscription id, not the slot index.
                    buffer.append("   ");
                    buffer.append(
                            CellTools.executeTmDualSimMethod(telephonyManager, "getSimOperatorNameForPhone",
                                    (Integer) CellTools.executeStaticSubsMethod("getPhoneId",
                                            subInfo.getSubscriptionId())));
                } else {
                    buffer.append(getString(R.string.settings_sim_not_ready));
                }
            } else {
                buffer.append(getString(R.string.settings_sim_not_ready));
            }
        }
        return buffer.toString();
    }
}
