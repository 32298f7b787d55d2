/*
 * Displays one measurement session on a Google map: report positions and signal readings from
 * DataController are grouped into track points, which are drawn as coloured circles and direction
 * arrows, either by signal level or by radio technology. The flow starts in onMapReady, which asks
 * DataController to load the whole current session. When the data-change listener reports that all
 * session reports are loaded, updateData rebuilds mMapPoints on a background thread with
 * calculatePoints, and then redraws on the UI thread. Each camera stop, button or checkbox change
 * calls addCirclesToMap(false), which redraws only the points in or near the view. A tap on the
 * map matches track points against the touch and opens FragmentsActivity with the chosen segment's
 * start report.
 */
package ru.draritix.netmonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.MapPoint;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;

public class MapsActivity extends AppCompatActivity implements  OnMapReadyCallback {

    /**
     * Bundle keys for the three view choices that survive recreation: content mode, average or
     * worst, and map type.
     */
    private static final String MAP_CONTENT = "Map content";
    private static final String MAP_AVERAGE_WORST = "Average or worst";
    private static final String MAP_TYPE = "Map type";
    private static final String TAG = "MapsActivity";

    /**
     * Null until onMapReady runs, so every handler that touches the map checks it or isMapReady
     * first.
     */
    private GoogleMap mMap;
    private ScaleBar mScaleBar;

    /**
     * Track points built by calculatePoints from the session reports, in report order; each holds
     * merged position, accuracy and per-technology report counts, sums and worst values. Rebuilt
     * on a background thread and read on the UI thread, so only synchronized methods of this
     * activity refill or walk it.
     */
    private ArrayList<MapPoint> mMapPoints = new ArrayList<>();
    /**
     * Parallel to the report-number list built in findAndLoadSegment: entry i of each list belongs
     * to the same touched track point, and DialogViewAdapter reads them by row position.
     */
    final ArrayList<Integer> mReportCounts = new ArrayList<>();
    final ArrayList<Long> mReportTimes = new ArrayList<>();

    /**
     * Kept so a row click in the segment list can dismiss the dialog before opening the details
     * screen.
     */
    private AlertDialog detailsDialog;

    private ProgressBar mProgressBar;
    private ImageButton mMapTypeButton;
    private ImageButton mMapSignalButton;
    private ImageButton mMapInfoButton;
    private ImageButton mMapAverageWorstButton;

    private Settings mSettings;
    private Context mAppContext;

    private CellDataProcessor mCellDataProcessor;
    private DataController mDataController;
    /**
     * Created in onMapReady, so it is null before the map is ready and registerDataListener then
     * does nothing.
     */
    private DataController.DataChangeListener mDataChangeListener;

    private RelativeLayout mRelativeLayoutMap;
    private TextView mTextViewMapLegendColor1;
    private TextView mTextViewMapLegendColor2;
    private TextView mTextViewMapLegendColor3;
    private TextView mTextViewMapLegendColor4;
    private TextView mTextViewMapLegendValue1;
    private TextView mTextViewMapLegendValue2;
    private TextView mTextViewMapLegendValue3;
    private TextView mTextViewMapLegendValue4;
    private TextView mTextViewMapChBox1;
    private TextView mTextViewMapChBox2;
    private TextView mTextViewMapChBox3;
    private CheckBox mCheckBoxMap1;
    private CheckBox mCheckBoxMap2;
    private CheckBox mCheckBoxMap3;

    private FrameLayout mProgressContainer;

    // saving map data
    private boolean isMapSignalStrength;  // you can chose what's on the map - signal (true) or techs(false)
    private boolean isAwerage;  // average signal strength (true) or worst signal strength (false)
    private int mMapType;   // normal map (1) or satellite (4)

    /**
     * Set only in onMapReady; click handlers, the redraw code and onResume check it so they do
     * nothing before the map exists.
     */
    private boolean isMapReady = false;

    /**
     * Only the three view choices are saved; the camera position and checkbox states are not
     * written to the bundle here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(MAP_CONTENT, isMapSignalStrength);
        outState.putBoolean(MAP_AVERAGE_WORST, isAwerage);
        outState.putInt(MAP_TYPE, mMapType);
    }

    /**
     * Applies the same choice as onCreate: defaults from Settings and a normal map without a saved
     * bundle, otherwise the three values written by onSaveInstanceState.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState == null) {
            mMapType = GoogleMap.MAP_TYPE_NORMAL;
            isMapSignalStrength = mSettings.isMapSignalStrength();
            isAwerage = mSettings.isAverage();
        } else {
            mMapType = savedInstanceState.getInt(MAP_TYPE);
            isMapSignalStrength = savedInstanceState.getBoolean(MAP_CONTENT);
            isAwerage = savedInstanceState.getBoolean(MAP_AVERAGE_WORST);
        }
    }

    /**
     * Stops any session load in progress and detaches the listener, so no load result reaches the
     * activity while it is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mDataController != null) {
            mDataController.cancelLoadWholeSession();
        }
        unregisterDataListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before onMapReady has run the listener is still null, so this registration is skipped
        // and onMapReady registers it instead.
        registerDataListener();
        // A session load that onPause cancelled, with its progress overlay still up, starts again.
        if (isMapReady && mProgressContainer.getVisibility() == View.VISIBLE) {
            loadReports();
        }
    }

    /**
     * Registers under the class's simple name, the same key unregisterDataListener removes, so the
     * pair always acts on one slot.
     */
    public void registerDataListener() {
        if (mDataChangeListener != null && mDataController != null) {
            mDataController.setDataChangeListener(MapsActivity.class.getSimpleName(), mDataChangeListener);
        }
    }

    public void unregisterDataListener() {
        if (mDataController != null) {
            mDataController.removeDataChangeListener(MapsActivity.class.getSimpleName());
        }
    }

    /**
     * Settings and the saved state are read before any view is set up, because the legend, the
     * average/worst button and later drawing all depend on those flags. The map itself is
     * requested last with getMapAsync, and all map work waits for onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        mAppContext = getApplicationContext();

        mSettings = Settings.getInstance(mAppContext);

        // A fresh start takes the content mode and average/worst choice from Settings and always
        // begins on the normal map type; a recreated activity restores what onSaveInstanceState
        // stored.
        if (savedInstanceState == null) {
            mMapType = GoogleMap.MAP_TYPE_NORMAL;
            isMapSignalStrength = mSettings.isMapSignalStrength();
            isAwerage = mSettings.isAverage();
        } else {
            mMapType = savedInstanceState.getInt(MAP_TYPE);
            isMapSignalStrength = savedInstanceState.getBoolean(MAP_CONTENT);
            isAwerage = savedInstanceState.getBoolean(MAP_AVERAGE_WORST);
        }

        mDataController = DataController.getInstance();
        mCellDataProcessor = CellDataProcessor.getInstance(getApplicationContext());

        mProgressBar = findViewById(R.id.activity_maps_progressBar);
        // mutate() gives this progress bar its own drawable copy, so the accent tint does not
        // spread to other users of the same resource.
        mProgressBar.getIndeterminateDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        mProgressContainer = findViewById(R.id.activity_maps_progressContainer);
        // The overlay stays hidden until onMapReady shows it just before starting the session
        // load.
        mProgressContainer.setVisibility(View.INVISIBLE);

        mRelativeLayoutMap = findViewById(R.id.activity_maps_root);
        mScaleBar = new ScaleBar(getApplicationContext());
        // The scale bar is sized from its own metrics, xdpi plus an offset on both sides in width
        // and text size plus an offset on both sides in height. It is pinned to the right edge
        // just above the legend row.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    (int) (mScaleBar.getXdpi() + 2 * mScaleBar.getXOffset()),
                    (int) (mScaleBar.getTextSize() + 2 * mScaleBar.getYOffset()));
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.addRule(RelativeLayout.ABOVE, R.id.activity_map_linear_legend);
        mScaleBar.setLayoutParams(relativeParams);
        mRelativeLayoutMap.addView(mScaleBar);

        mTextViewMapLegendColor1 = findViewById(R.id.activity_maps_legend1_color);
        mTextViewMapLegendValue1 = findViewById(R.id.activity_maps_legend1_value);
        mTextViewMapLegendColor2 = findViewById(R.id.activity_maps_legend2_color);
        mTextViewMapLegendValue2 = findViewById(R.id.activity_maps_legend2_value);
        mTextViewMapLegendColor3 = findViewById(R.id.activity_maps_legend3_color);
        mTextViewMapLegendValue3 = findViewById(R.id.activity_maps_legend3_value);
        mTextViewMapLegendColor4 = findViewById(R.id.activity_maps_legend4_color);
        mTextViewMapLegendValue4 = findViewById(R.id.activity_maps_legend4_value);
        // Must run after isMapSignalStrength is set above, since it picks the legend layout from
        // that flag.
        setMapLegend();

        mCheckBoxMap1 = findViewById(R.id.activity_maps_checkBox1);
        mTextViewMapChBox1 = findViewById(R.id.activity_maps_checkBox1_value);
        mCheckBoxMap2 = findViewById(R.id.activity_maps_checkBox2);
        mTextViewMapChBox2 = findViewById(R.id.activity_maps_checkBox2_value);
        mCheckBoxMap3 = findViewById(R.id.activity_maps_checkBox3);
        mTextViewMapChBox3 = findViewById(R.id.activity_maps_checkBox3_value);
        setCheckBoxAndText();

        mMapInfoButton = findViewById(R.id.activity_maps_button_info);

        mMapAverageWorstButton = findViewById(R.id.activity_maps_button_average_worst);
        // Average or worst only applies to signal-strength colouring, so the button is enabled
        // only in that mode and is dimmed by setButtonColorAlphaAndImage otherwise.
        if (isMapSignalStrength) {
            mMapAverageWorstButton.setEnabled(true);
        } else {
            mMapAverageWorstButton.setEnabled(false);
        }
        setButtonColorAlphaAndImage(mMapAverageWorstButton, isMapSignalStrength, isAwerage);
        mMapAverageWorstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the average and the worst reading per point, then redraws without
                // moving the camera and explains the new mode in a short snackbar.
                isAwerage = !isAwerage;
                setButtonColorAlphaAndImage(mMapAverageWorstButton, isMapSignalStrength, isAwerage);
                addCirclesToMap(false);

                View root = findViewById(R.id.activity_maps_root);
                String message = isAwerage ? getString(R.string.map_help_average) : getString(R.string.map_help_worst);
                Snackbar snackbar = Snackbar
                        .make(root, message, Snackbar.LENGTH_SHORT);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.snackbar));
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(5);
                snackbar.show();
            }
        });

        mMapSignalButton = findViewById(R.id.activity_maps_button_signal);
        mMapSignalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between colouring by signal level and colouring by technology; the
                // dependent button, its icon, the circles and the legend are all refreshed to
                // match.
                isMapSignalStrength = !isMapSignalStrength;
                if (isMapSignalStrength) {
                    mMapAverageWorstButton.setEnabled(true);
                } else {
                    mMapAverageWorstButton.setEnabled(false);
                }
                setButtonColorAlphaAndImage(mMapAverageWorstButton, isMapSignalStrength, isAwerage);
                addCirclesToMap(false);
                setMapLegend();
            }
        });

        mMapTypeButton = findViewById(R.id.activity_maps_button_map_type);
        mMapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between normal and satellite; any type other than normal switches to
                // normal. mMapType follows the map so onSaveInstanceState keeps the choice.
                if (mMap!= null && isMapReady) {
                    if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        mMapType = GoogleMap.MAP_TYPE_SATELLITE;
                    } else {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mMapType = GoogleMap.MAP_TYPE_NORMAL;
                    }
                }
            }
        });

        // One shared listener for the 2G, 3G and 4G boxes; addCircle reads the box states
        // directly, so a plain redraw applies the new filter.
        View.OnClickListener checkBoxOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCirclesToMap(false);
            }
        };

        mCheckBoxMap1.setOnClickListener(checkBoxOnClickListener);
        mCheckBoxMap2.setOnClickListener(checkBoxOnClickListener);
        mCheckBoxMap3.setOnClickListener(checkBoxOnClickListener);

        mMapInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View root = findViewById(R.id.activity_maps_root);
                Session session = null;
                if (mDataController != null) {
                    session = mDataController.getCurrentSession();
                }
                StringBuilder text = new StringBuilder();
                if (session != null) {
                    // Shows the current session's name, its start time and its length, or a
                    // no-session text when DataController has none.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    // Example: a stop time 3,725,000 ms after the start gives 3725000 / 3600000 =
                    // 1 hour, (3725000 / 60000) % 60 = 2 minutes and (3725000 / 1000) % 60 = 5
                    // seconds, shown as 01:02:05.
                    long period = session.getStopTime() - session.getStartTime();
                    String dateTime = String.format("%02d:%02d:%02d", period / (60 * 60 * 1000),
                            (period / (60 * 1000)) % 60, (period / 1000) % 60);
                    text.append(session.getSessionName()).append("\n");
                    text.append(getString(R.string.start_time)).append(": ").append(formatter.format(new Date(session.getStartTime()))).
                            append("\n").append(getString(R.string.duration)).append(": ").append(dateTime);
                } else {
                    text.append(getString(R.string.no_session_found));
                }
                // Stays until the user taps OK; the empty action exists only to provide that
                // dismiss button, since the snackbar closes itself when its action is tapped.
                Snackbar snackbar = Snackbar.make(root, text.toString(), Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.snackbar));
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(5);
                snackbar.show();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        // The remaining setup continues in onMapReady once the map is ready.
        mapFragment.getMapAsync(this);
    }

    /**
     * The icon shape follows mapShowParameter (bottom-aligned for true, centred for false), and
     * the tint follows mapShowSignalStrenth: accent colour when signal mode is on, otherwise white
     * at alpha 160 of 255 so the disabled button looks faded.
     */
    private void setButtonColorAlphaAndImage(ImageButton button, boolean mapShowSignalStrenth, boolean mapShowParameter) {

        if (mapShowParameter) { // show worst or average
            Drawable drawable = DrawableCompat
                    .wrap(ContextCompat.getDrawable(this, R.drawable.ic_vertical_align_bottom_black_36dp));
            if (mapShowSignalStrenth) {
                // mutate() makes the tint and alpha apply only to this drawable and not to other
                // drawables loaded from the same resource.
                drawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            } else {
                drawable.mutate().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                drawable.mutate().setAlpha(160);
            }
            button.setImageDrawable(drawable);
        } else {
            Drawable drawable = DrawableCompat
                    .wrap(ContextCompat.getDrawable(this, R.drawable.ic_vertical_align_center_black_36dp));
            if (mapShowSignalStrenth) {
                drawable.mutate().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            } else {
                drawable.mutate().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                drawable.mutate().setAlpha(160);
            }
            button.setImageDrawable(drawable);
        }
    }

    private void getInfo() {
        if (mDataController != null) {
            if (mDataController.getCurrentSafeReports().size()>0) {
                List<Report> list = mDataController.getCurrentSafeReports();
                long startDate = list.get(0).getSysTime();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Styles and configures the map, restores the saved map type, attaches the scale bar and
        // the data and touch listeners, and finally shows the progress overlay and starts loading
        // the session.
        mMap = googleMap;

        setMapStyle(mSettings.getMapStyle());

        // Rotation is turned off, so the map always keeps north up.
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setBuildingsEnabled(true);
        mMap.setMapType(mMapType);

        // default location - Praha
        LatLng mapInitPosition =  new LatLng(50.087500, 14.421389);
        // Starts fully zoomed out on the default position; once points are computed,
        // addCirclesToMap(true) moves the camera to fit them.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapInitPosition, mMap.getMinZoomLevel()));

        // Set before the listeners are attached, because their callbacks check it and would skip
        // their work if it were still false.
        isMapReady = true;

        if (mScaleBar != null ) {
            mScaleBar.setMap(mMap);
            mScaleBar.invalidate();
        }

        // DataController passes a bit set of change sources; only the all-session-reports-loaded
        // bit triggers a rebuild of the track points, and every other change is ignored here.
        mDataChangeListener = new DataController.DataChangeListener() {
            @Override
            public void onDataChange(int dataChangeSources) {
                if ((dataChangeSources & DataController.ALL_SESSION_REPORTS_LOADED) != 0) {
                    if (mMap != null && mDataController != null && isMapReady) {
                        updateData();
                    }
                }
            }
        };

        if (mDataController != null) {
            mDataController.setDataChangeListener(MapsActivity.class.getSimpleName(), mDataChangeListener);
        }

        // A tap is matched against the track points only once some exist, so taps made before the
        // data has loaded do nothing.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mMapPoints != null && mMapPoints.size() > 0) {
                    findAndLoadSegment(latLng);
                }
            }
        });

        // A long press anywhere on the map opens the style chooser.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                chooseMapStyle();
            }
        });

        // Called after every camera move, including the fit-to-all move made by
        // addCirclesToMap(true). The scale bar is refreshed and the visible part of the track is
        // redrawn for the new zoom.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (mScaleBar != null) {
                    mScaleBar.invalidate();
                }
                addCirclesToMap(false);
            }
        });

        // load all reports to redraw the map
        mProgressContainer.setVisibility(View.VISIBLE);
        loadReports();
    }

    /**
     * The dialog pre-selects the style index stored in Settings. A chosen index is saved first and
     * then applied, so the next onMapReady starts with the same style.
     */
    private void chooseMapStyle() {
        final String[] styleNames = new String[] {getString(R.string.map_style_standard),
                getString(R.string.map_style_retro),
                getString(R.string.map_style_nihgt),
                getString(R.string.map_style_mapbox)};
        int style = mSettings.getMapStyle();
        // creating dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_choose_map_style);
        builder.setSingleChoiceItems(styleNames, style, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mSettings.setMapStyle(which);
                setMapStyle(which);
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a stored style index to a raw JSON style resource; any index that matches no Settings
     * constant falls back to the standard style. Needs mMap to be set, which holds for both
     * callers, onMapReady and the long-press dialog.
     */
    private void setMapStyle(int style) {
        int styleRes;
        switch (style) {
            case Settings.MAP_STYLE_MAPBOX:
                styleRes = R.raw.style_mapbox;
                break;
            case Settings.MAP_STYLE_RETRO:
                styleRes = R.raw.style_retro_new;
                break;
            case Settings.MAP_STYLE_NIGHT:
                styleRes = R.raw.style_night;
                break;
            case Settings.MAP_STYLE_STANDARD:
                styleRes = R.raw.style_standard;
                break;
            default:
                styleRes = R.raw.style_standard;
        }
        // Both a style the map cannot parse and a missing resource are only logged; the map keeps
        // whatever style it had before.
        try {
            boolean success = mMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(this, styleRes));
            if (!success) {
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivityRaw", "Can't find style.", e);
        }
    }

    /**
     * Asks DataController to load the current session with all its data; the result comes back
     * asynchronously through the data-change listener.
     */
    private void loadReports() {
        if (mDataController != null) {
            Session session = mDataController.getCurrentSession();
            // With no current session no load event will arrive, so the progress overlay is hidden
            // straight away.
            if (session != null) {
                mDataController.loadWholeSessionWithData(session.getId());
            } else mProgressContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Four legend slots are shared by both modes: signal mode uses the last three for good, not
     * bad and bad and blanks the first, while technology mode labels all four with LTE, WCDMA, GSM
     * and MIX colours.
     */
    private void setMapLegend() {
        if (isMapSignalStrength) {
            mTextViewMapLegendColor1.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            mTextViewMapLegendValue1.setText("");
            mTextViewMapLegendColor2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGood));
            mTextViewMapLegendValue2.setText(R.string.good);
            mTextViewMapLegendColor3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSoso));
            mTextViewMapLegendValue3.setText(R.string.not_bad);
            mTextViewMapLegendColor4.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBad));
            mTextViewMapLegendValue4.setText(R.string.bad);
        } else {
            mTextViewMapLegendColor1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLteRssi));
            mTextViewMapLegendValue1.setText("LTE");
            mTextViewMapLegendColor2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWcdma));
            mTextViewMapLegendValue2.setText("WCDMA");
            mTextViewMapLegendColor3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGsm));
            mTextViewMapLegendValue3.setText("GSM");
            mTextViewMapLegendColor4.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMix));
            mTextViewMapLegendValue4.setText("MIX");
        }
    }

    /**
     * All three technology filters start switched on, so the first drawing shows every point.
     */
    private void setCheckBoxAndText() {
        mCheckBoxMap1.setChecked(true);
        mCheckBoxMap2.setChecked(true);
        mCheckBoxMap3.setChecked(true);
        mTextViewMapChBox1.setText("2G");
        mTextViewMapChBox2.setText("3G");
        mTextViewMapChBox3.setText("4G");
    }

    /**
     * Points are recomputed by calculatePoints inside doInBackground, and the map is redrawn with
     * a fit-to-all camera on the UI thread afterwards. calculatePoints, addCirclesToMap and
     * findAndLoadSegment hold the activity's lock, so the point list is never read while it is
     * refilled.
     */
    public void updateData() {
        if (mDataController != null) {
            if (mDataController.getSafeAllSessionReports().size() > 0) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        calculatePoints();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        addCirclesToMap(true);
                    }
                };
                task.execute();
            }
        }
        // The overlay is hidden as soon as the background task is queued, or at once when the
        // session has no reports; after that, onResume no longer restarts the load.
        mProgressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * With fullMapView true it only moves the camera to fit every point; drawing is left to the
     * camera-idle callback, which calls this method again with false. With false it clears the map
     * and draws points that fall in or near the current view.
     */
    private synchronized void addCirclesToMap(boolean fullMapView) {
        if (mMap != null && isMapReady) {
            // Removes every circle and polygon from the last pass, so each call draws the whole
            // visible set from scratch.
            mMap.clear();
            if (mMapPoints.size() > 0) {
                if (fullMapView) {
                    double minLat = mMapPoints.get(0).getLatLng().latitude;
                    double minLong = mMapPoints.get(0).getLatLng().longitude;
                    double maxLat = minLat;
                    double maxLong = minLong;
                    for (MapPoint mapPoint : mMapPoints) {
                        if (mapPoint.getLatLng().latitude < minLat) minLat = mapPoint.getLatLng().latitude;
                        if (mapPoint.getLatLng().latitude > maxLat) maxLat = mapPoint.getLatLng().latitude;
                        if (mapPoint.getLatLng().longitude < minLong) minLong = mapPoint.getLatLng().longitude;
                        if (mapPoint.getLatLng().longitude > maxLong) maxLong = mapPoint.getLatLng().longitude;
                    }
                    // Pads the box around all points by 0.002 degrees on each side, so points on
                    // the edge do not sit on the screen border.
                    LatLngBounds latLngBounds = new LatLngBounds(new LatLng(minLat - 0.002, minLong - 0.002),
                            new LatLng(maxLat + 0.002, maxLong + 0.002));
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                } else {
                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    // map is not zoomed in closely, so expand the bound region
                    if (!(mMap.getCameraPosition().zoom > 18)) {
                        // Each side is pushed out by half the current span, doubling the box in
                        // both directions around the same centre. Example: a visible latitude
                        // range of 50.00 to 50.01 becomes 49.995 to 50.015, so arrows just off
                        // screen are still drawn.
                        double southLat = bounds.southwest.latitude - (bounds.northeast.latitude - bounds.southwest.latitude) / 2;
                        double westLong = bounds.southwest.longitude - (bounds.northeast.longitude - bounds.southwest.longitude) / 2;
                        double northLat = bounds.northeast.latitude + (bounds.northeast.latitude - bounds.southwest.latitude) / 2;
                        double eastLong = bounds.northeast.longitude + (bounds.northeast.longitude - bounds.southwest.longitude) / 2;
                        LatLng southWestExp = new LatLng(southLat, westLong);
                        LatLng NortEastExp = new LatLng(northLat, eastLong);
                        bounds = new LatLngBounds(southWestExp, NortEastExp);
                    }
                    // A single point is drawn without any bounds check or merging.
                    if (mMapPoints.size() == 1) {
                        addCircle(0);
                    } else {
                        ArrayList<MapPoint> mergePoints = new ArrayList<>();    // points merged into one circle
                        int startPoint = 0;    // first mergePoints index that takes part in a run
                        for (int i = 0; i < mMapPoints.size(); i++) {
                            // Points outside the (possibly expanded) bounds are skipped
                            // completely; they neither join a run nor close one.
                            if (bounds.contains(mMapPoints.get(i).getLatLng())) {
                                // Above zoom 18 no merging happens and each visible point is drawn
                                // on its own.
                                if (mMap.getCameraPosition().zoom > 18) {
                                    addCircle(i);
                                } else {
                                    mergePoints.add(mMapPoints.get(i));
                                    LatLng firstPoint = mergePoints.get(0).getLatLng();
                                    LatLng lastPoint = mergePoints.get(mergePoints.size() - 1).getLatLng();
                                    float[] res = new float[2];
                                    Location.distanceBetween(firstPoint.latitude, firstPoint.longitude,
                                            lastPoint.latitude, lastPoint.longitude, res);
                                    // A run is closed once its first and last points lie farther
                                    // apart than 1800000 / 2^zoom metres, or at the final point.
                                    // Example: at zoom 15 the limit is 1800000 / 32768, about 54.9
                                    // m; at zoom 10 it is about 1757.8 m, so runs get longer as
                                    // the map zooms out.
                                    if (res[0] > 1800000 / Math.pow(2.0, (double) mMap.getCameraPosition().zoom) || i == mMapPoints.size() - 1) {
                                        int gsmMinIndex = 0;
                                        int wcdmaMinIndex = 0;
                                        int lteMinIndex = 0;
                                        int gsmMin = 10000;
                                        int wcdmaMin = 10000;
                                        int lteMin = 10000;
                                        // Index 0 of mergePoints is the point that closed the
                                        // previous run and was already drawn, so it is skipped.
                                        // The exception is the first closed run: its index 0 is
                                        // the first point gathered, not yet drawn, so it counts.
                                        for (int j = startPoint; j < mergePoints.size(); j++) {
                                            MapPoint mMergePoint = mergePoints.get(j);
                                            if (mMergePoint.getGsmRepNum() > 0) {
                                                if (mMergePoint.getGsmRssiWorst() < gsmMin) {
                                                    gsmMin = mMergePoint.getGsmRssiWorst();
                                                    gsmMinIndex = j;
                                                }
                                            }
                                            if (mMergePoint.getWcdmaRepNum() > 0) {
                                                if (mMergePoint.getWcdmaRssiWorst() < wcdmaMin) {
                                                    wcdmaMin = mMergePoint.getWcdmaRssiWorst();
                                                    wcdmaMinIndex = j;
                                                }
                                            }
                                            if (mMergePoint.getLteRepNum() > 0) {
                                                if (mMergePoint.getLteRsrpWorst() < lteMin) {
                                                    lteMin = mMergePoint.getLteRsrpWorst();
                                                    lteMinIndex = j;
                                                }
                                            }
                                        }
                                        // Shifts each technology's worst value onto the GSM scale
                                        // by the difference between its low threshold and the GSM
                                        // low threshold, so the three can be compared. Example:
                                        // with GSM low -95 and LTE low -115 the LTE shift is -20,
                                        // and an LTE worst of -118 compares as -98.
                                        int wcdmaSignalShift = mSettings.getWcdmaLow() - mSettings.getGsmLow();
                                        int lteSignalShift = mSettings.getLteLow() - mSettings.getGsmLow();
                                        // Maps a mergePoints index back to its mMapPoints index.
                                        // The run may skip points that are out of view, so the
                                        // point itself is looked up.
                                        int weakestPointIndex = mMapPoints.indexOf(mergePoints.get(0));
                                        // The three tests run in order and a later match
                                        // overwrites an earlier one, so on a tie WCDMA wins over
                                        // LTE and LTE over GSM. A technology with no reports keeps
                                        // its minimum of 10000 and loses to any real reading.
                                        if (gsmMin <=wcdmaMin-wcdmaSignalShift && gsmMin<=lteMin-lteSignalShift) weakestPointIndex = mMapPoints.indexOf(mergePoints.get(gsmMinIndex));
                                        if (lteMin-lteSignalShift <=wcdmaMin-wcdmaSignalShift && lteMin-lteSignalShift<=gsmMin) weakestPointIndex = mMapPoints.indexOf(mergePoints.get(lteMinIndex));
                                        if (wcdmaMin-wcdmaSignalShift <=lteMin-lteSignalShift && wcdmaMin-wcdmaSignalShift<=gsmMin) weakestPointIndex = mMapPoints.indexOf(mergePoints.get(wcdmaMinIndex));
                                        // Only the weakest point of the run is drawn. The current
                                        // point then opens the next run at index 0, and startPoint
                                        // = 1 keeps it out of that run's search, since it was
                                        // already part of the run just drawn.
                                        addCircle(weakestPointIndex);
                                        mergePoints.clear();
                                        mergePoints.add(mMapPoints.get(i));
                                        startPoint = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one track point, if at least one of its technologies is enabled by a checkbox. The
     * fill colour comes from signal level or technology, a translucent accuracy circle is added in
     * close views or for the last point, and an arrow toward the next point is added when one
     * exists.
     */
    private void addCircle(int point) {
        MapPoint mapPoint;
        mapPoint = mMapPoints.get(point);
        // A point is skipped when none of the technologies it has reports for is ticked. Example:
        // a pure 2G point disappears once the 2G box is cleared.
        if (mCheckBoxMap1.isChecked() && mapPoint.getGsmRepNum()>0 ||
                mCheckBoxMap2.isChecked() && mapPoint.getWcdmaRepNum()>0 ||
                mCheckBoxMap3.isChecked() && mapPoint.getLteRepNum()>0)
        {
            int fillColor = ContextCompat.getColor(this, R.color.colorMapDefault);
            int tech = mapPoint.getTech();
            // A mixed point whose only ticked technology with reports is one of the three is
            // coloured as that technology. Example: a point with GSM and LTE reports and the 4G
            // box cleared is drawn as GSM; if two ticked technologies remain, it stays MIX.
            if (tech == CellDataProcessor.MIX) {
                if ((mapPoint.getGsmRepNum() > 0) && mCheckBoxMap1.isChecked() &&
                        !((mapPoint.getWcdmaRepNum() > 0) && mCheckBoxMap2.isChecked()) &&
                        !((mapPoint.getLteRepNum() > 0) && mCheckBoxMap3.isChecked()))
                {
                    tech = CellDataProcessor.GSM;
                }
                if (!((mapPoint.getGsmRepNum() > 0) && mCheckBoxMap1.isChecked()) &&
                        ((mapPoint.getWcdmaRepNum() > 0) && mCheckBoxMap2.isChecked()) &&
                        !((mapPoint.getLteRepNum() > 0) && mCheckBoxMap3.isChecked()))
                {
                    tech = CellDataProcessor.WCDMA;
                }
                if (!((mapPoint.getGsmRepNum() > 0) && mCheckBoxMap1.isChecked()) &&
                        !((mapPoint.getWcdmaRepNum() > 0) && mCheckBoxMap2.isChecked()) &&
                        ((mapPoint.getLteRepNum() > 0) && mCheckBoxMap3.isChecked()))
                {
                    tech = CellDataProcessor.LTE;
                }
            }
            // fillColor starts as the default map colour and stays that way if tech matches none
            // of the cases.
            switch (tech) {
                case CellDataProcessor.GSM:
                    if (mCheckBoxMap1.isChecked()) {
                        if (isMapSignalStrength) {
                            // Average mode divides the summed readings by that technology's report
                            // count; worst mode uses the lowest single reading. The count is at
                            // least 1 here, because this branch is reached only when the point has
                            // GSM reports.
                            fillColor = isAwerage ? CellTools.getRssiColor(mAppContext, CellDataProcessor.GSM, mapPoint.getGsmRssi() / mapPoint.getGsmRepNum(), CellDataProcessor.BRIGHT_COLOR) :
                                    CellTools.getRssiColor(mAppContext, CellDataProcessor.GSM, mapPoint.getGsmRssiWorst(), CellDataProcessor.BRIGHT_COLOR);
                        } else {
                            fillColor = ContextCompat.getColor(this, R.color.colorGsm);
                        }
                    } else {
                        return;
                    }
                    break;
                case CellDataProcessor.WCDMA:
                    if (mCheckBoxMap2.isChecked()) {
                        if (isMapSignalStrength) {
                            fillColor = isAwerage ? CellTools.getRssiColor(mAppContext, CellDataProcessor.WCDMA, mapPoint.getWcdmaRssi() / mapPoint.getWcdmaRepNum(), CellDataProcessor.BRIGHT_COLOR) :
                                    CellTools.getRssiColor(mAppContext, CellDataProcessor.WCDMA, mapPoint.getWcdmaRssiWorst(), CellDataProcessor.BRIGHT_COLOR);
                        } else {
                            fillColor = ContextCompat.getColor(this, R.color.colorWcdma);
                        }
                    } else {
                        return;
                    }
                    break;
                case CellDataProcessor.LTE:
                    if (mCheckBoxMap3.isChecked()) {
                        if (isMapSignalStrength) {
                            fillColor = isAwerage ? CellTools.getRssiColor(mAppContext, CellDataProcessor.LTE, mapPoint.getLteRsrp() / mapPoint.getLteRepNum(), CellDataProcessor.BRIGHT_COLOR) :
                                    CellTools.getRssiColor(mAppContext, CellDataProcessor.LTE, mapPoint.getLteRsrpWorst(), CellDataProcessor.BRIGHT_COLOR);
                        } else {
                            fillColor = ContextCompat.getColor(this, R.color.colorLteRssi);
                        }
                    } else {
                        return;
                    }
                    break;
                // Mixed points get the MIX colour in both content modes.
                case CellDataProcessor.MIX:
                    if (isMapSignalStrength) {
                        fillColor = ContextCompat.getColor(this, R.color.colorMix);
                    } else {
                        fillColor = ContextCompat.getColor(this, R.color.colorMix);
                    }
            }
            Double accuuracy = mMapPoints.get(point).getAccuracy();
            LatLng latLng = mMapPoints.get(point).getLatLng();
            // In zoomed-out views only the last point gets a circle; the others are shown by their
            // arrows alone.
            if (mMap.getCameraPosition().zoom > 18 || point == mMapPoints.size() - 1) {
                CircleOptions circleOptions = new CircleOptions().center(latLng).radius(accuuracy).
                        strokeWidth(5).strokeColor(fillColor).fillColor(fillColor & 0x40ffffff);
                mMap.addCircle(circleOptions);
            }

            if (point + 1 < mMapPoints.size()) {
                LatLng latLngNext = mMapPoints.get(point + 1).getLatLng();
                float[] res = new float[2];
                // res[1] is the initial bearing in degrees from this point toward the next one,
                // and it orients the arrow.
                Location.distanceBetween(latLng.latitude, latLng.longitude, latLngNext.latitude, latLngNext.longitude, res);
                // for close view use polygons
                if (mMap.getCameraPosition().zoom > 18) {
                    // The four corners are the point itself, a tip half the size ahead along the
                    // bearing, and two corners a third of the size out at bearing plus 120 and
                    // plus 240 degrees. Together they form an arrowhead pointing toward the next
                    // point, sized from the accuracy in close views.
                    LatLng oneThirdArcBeg = getPointLatLng(latLng, res[1], accuuracy / 3, 240);
                    LatLng oneHalfArc = getPointLatLng(latLng, res[1], accuuracy / 2, 0);
                    LatLng twoThirdArcBeg = getPointLatLng(latLng, res[1], accuuracy / 3, 120);
                    PolygonOptions polygonOptions = new PolygonOptions()
                            .add(latLng, oneThirdArcBeg, oneHalfArc, twoThirdArcBeg)
                            .strokeColor(fillColor)
                            .strokeWidth(0)
                            .fillColor(fillColor);
                    mMap.addPolygon(polygonOptions);
                } else {
                    // Zoomed out, the arrow size follows the zoom instead of the accuracy: at zoom
                    // 16 it is 2500000 / 65536, about 38.1 m, giving a tip 19.1 m ahead and side
                    // corners 12.7 m out.
                    double scaleFactor = 2500000D / Math.pow(2.0d, mMap.getCameraPosition().zoom);
                    LatLng oneThirdArcBeg = getPointLatLng(mMapPoints.get(point).getLatLng(), res[1], scaleFactor / 3, 240);
                    LatLng oneHalfArc = getPointLatLng(mMapPoints.get(point).getLatLng(), res[1], scaleFactor / 2, 0);
                    LatLng twoThirdArcBeg = getPointLatLng(mMapPoints.get(point).getLatLng(), res[1], scaleFactor / 3, 120);
                    PolygonOptions polygonOptions = new PolygonOptions()
                            .add(mMapPoints.get(point).getLatLng(), oneThirdArcBeg, oneHalfArc, twoThirdArcBeg)
                            .strokeColor(fillColor)
                            .strokeWidth(0)
                            .fillColor(fillColor);
                    mMap.addPolygon(polygonOptions);
                }
            }
        }
    }

    /**
     * Returns a point offset from origin by the given distance, in the direction bearing plus
     * shift degrees, measured clockwise from north. It uses a flat approximation in which cos
     * gives the northward part and sin the eastward part.
     */
    private LatLng getPointLatLng(LatLng origin, float bearing, double meters, double shift) {
        // Divides by 111111 so the offset can be added directly to the coordinates, which are in
        // degrees.
        meters = meters / 111111;
        double angle = shift + bearing;
        double c1 = origin.latitude + meters * Math.cos(angle / 180 * Math.PI);
        // The eastward part is divided by cos(latitude), since a degree of longitude shrinks
        // toward the poles. Example: at latitude 50, 0.001 degree distance at angle 330 gives
        // +0.000866 in latitude and -0.0005 / 0.643, about -0.000778, in longitude.
        double c2 = origin.longitude + meters * Math.sin(angle / 180 * Math.PI) / Math.cos(origin.latitude / 180 * Math.PI);
        return new LatLng(c1, c2);
    }

    /**
     * Rebuilds mMapPoints from every report of the loaded session, then gives each point a
     * technology tag. It runs on the AsyncTask thread; being synchronized, it cannot overlap a
     * redraw or a tap lookup that reads the list.
     */
    private synchronized void calculatePoints() {

        if (mMapPoints != null) {
            mMapPoints.clear();

            for (Report currentReport : mDataController.getSafeAllSessionReports()) {
                // Only reports flagged with GPS (value 1) and an accuracy strictly between 0 and
                // 5000 are placed; reports with tech -1 are skipped as well.
                if (currentReport != null && currentReport.getGps() == 1 && currentReport.getAccur() > 0
                        && currentReport.getAccur() < 5000) {
                    if (currentReport.getTech()== -1) continue;
                    if (mMapPoints.size() == 0) addNewMapPoint(currentReport);
                    else {
                        MapPoint lastMapPoint = mMapPoints.get(mMapPoints.size() - 1);
                        // Each report is compared only with the newest point, so the list follows
                        // the track in report order. Returning to an earlier spot creates a new
                        // point instead of joining the old one.
                        if (canBeResolved(currentReport, lastMapPoint)) {
                            addNewMapPoint(currentReport);
                        } else {
                            lastMapPoint = modifyMapPoint(currentReport, lastMapPoint);
                            mMapPoints.set(mMapPoints.size() - 1, lastMapPoint);
                        }
                    }
                }
            }

            // Each point starts as MIX and becomes GSM, WCDMA or LTE only when every one of its
            // reports is of that technology. A point whose reports fall under none of the three
            // switch cases keeps MIX.
            if (mMapPoints.size()>0) {
                for (int i = 0; i<mMapPoints.size();i++) {
                    MapPoint mapPoint = mMapPoints.get(i);
                    mMapPoints.get(i).setTech(CellDataProcessor.MIX);
                    if (mapPoint.getRepNumber() == mapPoint.getGsmRepNum()) mMapPoints.get(i).setTech(CellDataProcessor.GSM);
                    if (mapPoint.getRepNumber() == mapPoint.getWcdmaRepNum()) mMapPoints.get(i).setTech(CellDataProcessor.WCDMA);
                    if (mapPoint.getRepNumber() == mapPoint.getLteRepNum()) mMapPoints.get(i).setTech(CellDataProcessor.LTE);
                }
            }
        }
    }

    // true when the distance between the two points exceeds the larger of their accuracies
    private boolean canBeResolved(Report currentReport, MapPoint lastMapPoint) {
        // Great-circle distance by the haversine formula with R = 6371000 m. Example: points 0.001
        // degree of latitude apart are about 111.2 m apart, so with accuracies of 50 and 30 the
        // larger (50) is below the distance and the report starts a new point.
        double R = 6371000;
        double maxAccuracy = (currentReport.getAccur() > lastMapPoint.getAccuracy()) ? currentReport.getAccur() : lastMapPoint.getAccuracy();
        double p1 = currentReport.getLat() * Math.PI / 180;
        double p2 = lastMapPoint.getLatLng().latitude * Math.PI / 180;
        double deltaLat = Math.abs(currentReport.getLat() - lastMapPoint.getLatLng().latitude);
        double deltaLong = Math.abs(currentReport.getLong() - lastMapPoint.getLatLng().longitude);
        double deltaLatRad = deltaLat * Math.PI / 180;
        double deltaLongRad = deltaLong * Math.PI / 180;
        double a = Math.pow(Math.sin(deltaLatRad / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(deltaLongRad / 2), 2);
        double distanceBetweenTwoPoints = R * 2 * Math.asin(Math.sqrt(a));
        return maxAccuracy < distanceBetweenTwoPoints;
    }

    // recalculation of circle coordinates and accuracy as a weighted average
    private MapPoint modifyMapPoint(Report currentReport, MapPoint lastMapPoint) {
        // The new report is weighted by k squared, where k is the point's accuracy over the
        // report's, so a report with a smaller accuracy value pulls harder. Example: a point with
        // accuracy 20 built from 3 reports and a report with accuracy 10 give k = 2 and a weight
        // of 4. The new latitude is (old*3 + new*4) / 7, and the accuracy becomes (20*3 + 10*4) /
        // 7, about 14.3.
        double k = lastMapPoint.getAccuracy() / currentReport.getAccur();
        double latitude = (lastMapPoint.getLatLng().latitude * lastMapPoint.getRepNumber() +
                currentReport.getLat() * k * k) / (lastMapPoint.getRepNumber() + k * k);
        double longtitude = (lastMapPoint.getLatLng().longitude * lastMapPoint.getRepNumber() +
                currentReport.getLong() * k * k) / (lastMapPoint.getRepNumber() + k * k);
        lastMapPoint.setLatLng(new LatLng(latitude, longtitude));
        // Reads the old accuracy, because setAccuracy only runs after this; the report count is
        // raised only after both averages, so both use the old count.
        double accuracy = (lastMapPoint.getAccuracy() * lastMapPoint.getRepNumber() + currentReport.getAccur() * k * k)
                / (lastMapPoint.getRepNumber() + k * k);
        lastMapPoint.setAccuracy(accuracy);
        lastMapPoint.setRepNumber(lastMapPoint.getRepNumber() + 1);
        switch (currentReport.getTech()) {   // 1-GSM, 2-WCDMA, 3-LTE
            case CellDataProcessor.GSM:
                lastMapPoint.setGsmRepNum(lastMapPoint.getGsmRepNum() + 1);
                lastMapPoint.setGsmRssi(lastMapPoint.getGsmRssi() + currentReport.getRssi());
                // Keeps the lower of the stored worst and the new reading as the worst value; the
                // same rule is used for WCDMA and LTE below.
                lastMapPoint.setGsmRssiWorst(lastMapPoint.getGsmRssiWorst() < currentReport.getRssi() ? lastMapPoint.getGsmRssiWorst() : currentReport.getRssi());
                break;
            case CellDataProcessor.WCDMA:
                lastMapPoint.setWcdmaRepNum(lastMapPoint.getWcdmaRepNum() + 1);
                lastMapPoint.setWcdmaRssi(lastMapPoint.getWcdmaRssi() + currentReport.getRssi());
                lastMapPoint.setWcdmaRssiWorst(lastMapPoint.getWcdmaRssiWorst() < currentReport.getRssi() ? lastMapPoint.getWcdmaRssiWorst() : currentReport.getRssi());
                break;
            case CellDataProcessor.LTE:
                lastMapPoint.setLteRepNum(lastMapPoint.getLteRepNum() + 1);
                lastMapPoint.setLteRsrp(lastMapPoint.getLteRsrp() + currentReport.getRssi());
                lastMapPoint.setLteRsrpWorst(lastMapPoint.getLteRsrpWorst() < currentReport.getRssi() ? lastMapPoint.getLteRsrpWorst() : currentReport.getRssi());
                break;
        }
        return lastMapPoint;
    }

    /**
     * Starts a point at the report's position and accuracy with a count of 1. Only the report's
     * own technology gets a count, sum and worst value; the other two are left as MapPoint sets
     * them.
     */
    private void addNewMapPoint(Report currentReport) {
        MapPoint lastMapPoint = new MapPoint();
        lastMapPoint.setLatLng(new LatLng(currentReport.getLat(), currentReport.getLong()));
        lastMapPoint.setAccuracy(currentReport.getAccur());
        lastMapPoint.setTech(currentReport.getTech());
        // The starting report number and time identify the segment later: findAndLoadSegment lists
        // them and showAreaDetails passes the report number on.
        lastMapPoint.setStartReport(currentReport.getReport());
        lastMapPoint.setStartTime(currentReport.getSysTime());
        lastMapPoint.setRepNumber(1);
        switch (currentReport.getTech()) {
            case CellDataProcessor.GSM:
                lastMapPoint.setGsmRepNum(1);
                lastMapPoint.setGsmRssi(currentReport.getRssi());
                lastMapPoint.setGsmRssiWorst(currentReport.getRssi());
                break;
            case CellDataProcessor.WCDMA:
                lastMapPoint.setWcdmaRepNum(1);
                lastMapPoint.setWcdmaRssi(currentReport.getRssi());
                lastMapPoint.setWcdmaRssiWorst(currentReport.getRssi());
                break;
            case CellDataProcessor.LTE:
                lastMapPoint.setLteRepNum(1);
                lastMapPoint.setLteRsrp(currentReport.getRssi());
                lastMapPoint.setLteRsrpWorst(currentReport.getRssi());
                break;
        }
        mMapPoints.add(lastMapPoint);
    }

    /**
     * Collects every track point whose hit radius contains the touch. The radius is the point's
     * accuracy above zoom 18, otherwise the zoom-based arrow size. One hit asks whether to open
     * its details, several hits open a list to pick from, and no hit does nothing. Example: at
     * zoom 16 a tap within about 38.1 m of a point counts.
     */
    private synchronized void findAndLoadSegment(LatLng touchPoint) {
        ArrayList<Integer> reportNumbers = new ArrayList<>();
        // The two shared lists are refilled in the same loop as reportNumbers, so all three stay
        // in the same order for the list dialog.
        mReportCounts.clear();
        mReportTimes.clear();
        double scaleFactor = 2500000D / Math.pow(2.0d, mMap.getCameraPosition().zoom);
        for (int i = 0; i < mMapPoints.size(); i++) {
            double radius = (mMap.getCameraPosition().zoom > 18) ? mMapPoints.get(i).getAccuracy() : scaleFactor;
            LatLng circleLatLng = mMapPoints.get(i).getLatLng();
            float[] results = new float[1];
            Location.distanceBetween(circleLatLng.latitude, circleLatLng.longitude,
                    touchPoint.latitude, touchPoint.longitude, results);
            if (radius > results[0]) {
                reportNumbers.add(mMapPoints.get(i).getStartReport());
                mReportCounts.add(mMapPoints.get(i).getRepNumber());
                mReportTimes.add(mMapPoints.get(i).getStartTime());
            }
        }
        if (reportNumbers.size() == 1) {
            // if only one segment - show dialog with details
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.details_dialog_part1) + " " + String.valueOf(mReportCounts.get(0)) +
                    ". " + getString(R.string.ditails_dialog_part2);
            builder.setTitle(title).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showAreaDetails(reportNumbers.get(0));
                }
            }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        }
        if (reportNumbers.size() > 1) {
            // if multiple choice
            chooseSegment(reportNumbers);
        }
    }

    /**
     * Opens FragmentsActivity on its details view, tagged as called from the map, with the
     * segment's starting report number as the id.
     */
    private void showAreaDetails(int startReport) {
        Intent intent = new Intent(getApplicationContext(), FragmentsActivity.class);
        intent.putExtra(FragmentsActivity.FRAGMENT_TYPE, FragmentsActivity.DETAILS);
        intent.putExtra(FragmentsActivity.CALLER, FragmentsActivity.CALLER_MAPS);
        intent.putExtra(FragmentsActivity.ID, startReport);
        startActivity(intent);
    }

    /**
     * Lists all touched segments by start time and report count; the adapter reads those from
     * mReportTimes and mReportCounts by row position, and the dialog is kept in detailsDialog so a
     * row click can close it.
     */
    private void chooseSegment(final ArrayList<Integer> reportNumbers) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_map_details, null);
        builder.setView(view);
        ListView listView = view.findViewById(R.id.dialog_map_details_listView_areas);
        DialogViewAdapter adapter = new DialogViewAdapter(reportNumbers);
        listView.setAdapter(adapter);
        builder.setTitle(R.string.map_area_dialog);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        detailsDialog = builder.create();
        detailsDialog.show();
    }

    /**
     * getItem(position) returns a report number from the list passed in, while the time and count
     * for the same row come from the activity's parallel lists.
     */
    @SuppressWarnings("deprecation")
    private class DialogViewAdapter extends ArrayAdapter<Integer> {

        public DialogViewAdapter(List<Integer> reportNumbers) {
            super(getApplicationContext(), 0, reportNumbers);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row view is inflated only when there is none to reuse; otherwise the recycled view
            // is refilled.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.dialog_map_details_list_item, null);
            }
            TextView date = convertView.findViewById(R.id.dialog_map_details_listView_item_startTime);
            TextView reports = convertView.findViewById(R.id.dialog_map_details_listView_item_reports);
            // Shows only the time of day of the segment's first report, formatted from its stored
            // milliseconds.
            date.setText(DateFormat.getTimeInstance().format(mReportTimes.get(position)));
            reports.setText(Integer.toString(mReportCounts.get(position)));
            // The listener is replaced on every bind, so a recycled view always opens the segment
            // now at its position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailsDialog != null) detailsDialog.dismiss();
                    showAreaDetails(getItem(position));
                }
            });
            return convertView;
        }
    }
}
