/*
 * Shows one page of the current session's reports from the shared DataController as four linked
 * line charts, a map overlay and a switchable table, with paging, point selection, a details
 * dialog and KML export. Data changes reach onDataChange, which calls updateData to refill the
 * graph singletons, charts, table list and legend, then updateMap to redraw report dots and the
 * station into a bitmap laid over the map. Chart taps, map clicks and table rows all end in the
 * shared chart listener. From there, setHighlights marks one index on every chart and fetches the
 * station record on an AsyncTask, while isAsyncTaskRunning and isMapApdating block overlapping
 * lookups and overlay renders.
 */
package ru.draritix.netmonitor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import ru.draritix.netmonitor.model.BtsRecord;
import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.FileTools;
import ru.draritix.netmonitor.model.GraphData;
import ru.draritix.netmonitor.model.GraphNeighbors;
import ru.draritix.netmonitor.model.GraphRssi;
import ru.draritix.netmonitor.model.GraphState;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;

public class GraphFragment extends TabFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreate. When the
     * stored section number equals 2, onCreateView immediately loads a page that starts at the
     * stored report position instead of showing whatever page the controller already holds.
     */
    private static final String CALLER = "section_number";          // аргументы для создания экземпляра фрагмента
    private static final String REPORT_NUMBER = "report_id";

    /**
     * Keys for the three view modes kept across recreation. onSaveInstanceState writes all three,
     * and onCreateView reads them only when a saved bundle exists; on a fresh start it uses the
     * normal map type, the signal mode from Settings and the chart view.
     */
    private static final String MAP_TYPE = "Map_type";              // параметры для восстановления значений после пересоздания фрагмента
    private static final String MAP_CONTENT = "Map_content";        // режим карты
    private static final String TABLE_VIEW = "Table_view_visible";  // таблица или графики

    /**
     * Style indices serve both as positions in the long-press style list and as the value
     * persisted through Settings.setMapStyle, and setMapStyle maps the same number to a raw style
     * resource. Reordering them changes which style a stored setting selects and which list row is
     * pre-checked.
     */
    private static final int MENU_MAPSTYLE_STANDARD = 0;
    private static final int MENU_MAPSTYLE_RETRO = 1;
    private static final int MENU_MAPSTYLE_NIGHT = 2;
    private static final int MENU_MAPSTYLE_MAPBOX = 3;
    private static final String TAG = "GraphFragment";

    private LineChart mRssiChart;           // левый верхний график - отображение уровня сигнала
    private LineChart mNeigborsChart;       // правый верхний график - отображение сотовых соседей
    private LineChart mStateChart;          // левый нижний график - отображение GPS и SIM
    private LineChart mDataChart;          // правый нижний график - отображение передачи данных
    private TextView mTextViewMapLegendColor1;
    private TextView mTextViewMapLegendColor2;
    private TextView mTextViewMapLegendColor3;
    private TextView mTextViewMapLegendValue1;
    private TextView mTextViewMapLegendValue2;
    private TextView mTextViewMapLegendValue3;
    private ImageButton mMapKmlButton;
    private ImageButton mMapSignalButton;
    private ImageButton mRefreshMapButton;
    private ImageButton mMapTypeButton;

    private GraphData mGraphData;
    private GraphNeighbors mGraphNeigbors;
    private GraphRssi mGraphRssi;
    private GraphState mGraphState;

    private TextView mTxtViewMap;
    private TextView mTxtViewRssiInfo11;     // информация о соте: диапазон или технология
    private TextView mTxtViewRssiInfo12;     // информация о соте: подпись уровня сигнала
    private TextView mTxtViewRssiInfo13;     // информация о соте: уровень сигнала
    private TextView mTxtViewRssiInfo14;     // информация о соте: RSRQ, RSSNR и пометка актуальности
    private TextView mTxtViewRssiInfo2;      // информация о соте: LAC CID
    private TextView mTxtViewRssiInfo3;      // информация о соте: дистанция до соты и её название
    private TextView mTxtViewStartTime;     // время первой из отображаемых на графике записей

    private ArrayList<Report> mReports;      // список отчётов Report для таблицы
    private LinearLayoutManager mLinearLayoutManager;
    private LinearLayout mLinearLayoutTable;
    private ListView mListViewReports;  // таблица с отображением тех же данных
    private TableViewAdapter mListAdapter;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private RecyclerView mRecyclerViewReports;

    private RelativeLayout mRelativeLayoutMap;   // макет для карты и масштабной линейки

    /**
     * GoogleMap map type constant, applied in onMapReady and mirrored every time the type button
     * switches between normal and hybrid, so the choice survives recreation through
     * onSaveInstanceState.
     */
    private int mMapType;

    // соответствие кругов на карте и отчётов
    private ArrayMap<Circle, Long> mMapCirclesToReports = new ArrayMap<>();
    /**
     * Set to true in onMapReady and back to false in onDestroyView. updateMap,
     * setHighlightMarkerToMap and the overlay task's final step check it, so those map calls do
     * nothing before the GoogleMap exists or after the view has gone.
     */
    private boolean isMapReady = false;
    /**
     * Chooses the colour scheme for map dots, KML arrows and the map legend: true colours by
     * signal level through CellTools.getRssiColor, false colours by technology. Flipped by the
     * signal button, re-read from Settings on any preference change and saved across recreation.
     */
    private boolean isMapSignalStrength;
    /**
     * Copy of the current page filled by updateData; it supplies the first and last report and is
     * searched by id to find a previously highlighted report on a newly loaded page.
     */
    private List<Report> mUpdatedReports = new ArrayList<>();

    private SimpleDateFormat mSdfTime;

    /**
     * Station icons decoded once per view. The overlay task picks one by the technology of the
     * highlighted report, or of the last report when nothing is selected, and draws it centred on
     * the station point.
     */
    private Bitmap mSiteBitmapGsm;
    private Bitmap mSiteBitmapWcdma;
    private Bitmap mSiteBitmapLte;
    private Bitmap mSiteBitmapUnknown;
    private WorkaroundMapFragment mSupportMapFragment;
    private GoogleMap mMap;
    private GroundOverlay mMapOverlay;
    private GroundOverlay mSiteOverlay;

    private SeekBar mSeekBar;
    private ImageButton mTableButton;
    private ImageButton mPrevPageButton;
    private ImageButton mNextPageButton;
    private ImageButton mDetailsButton;
    private ProgressBar mProgressBar;
    private boolean isAsyncTaskRunning; // показывает, выполняется ли асинхронный запрос данных станции

    private Context mAppContext;
    private Report mFirstReport;      // указатель на первую из отображаемых на графике записей
    private Report mLastReport;       // указатель на последнюю из отображаемых на графике записей
    private BtsRecord mLastBtsRecord; // контейнер с данными станции для последней записи на графике

    private Report mReportHighlighted; // указатель на выбранную точку на графике
    private BtsRecord mBtsRecordHighlighted;      // контейнер с данными станции для выбранной записи на графике

    private boolean isHighLighted;              // флаг того, что на графике выделена точка
    private LatLng mSitePoint;
    private Marker mMarker;
    private Polyline mPolylineH;
    private Polyline mPolylineV;
    private Polygon mArrowPolygon;
    private int mCaller;
    private Settings mSettings;
    private DataController mDataController;
    private DataController.DataChangeListener mDataChangeListener;
    private CellDataProcessor mCellDataProcessor;
    private long mTime;                 // время от создания view фрагмента до его отображения
    private int mReportNumber;

    private static final int ITEM_VIEW_TYPE_HEADER = 0;     // типы строк списка в диалоге
    private static final int ITEM_VIEW_TYPE_DETAILS = 1;    // свойств отчёта
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    private DetailsDialogViewAdapter mDetailsAdapter;
    private AlertDialog mDetailsDialog;
    private Report mDetailsReport;      // указатель на запись отчета, для которой отображаются свойства
    private ArrayList<Object> mItems;
    private List<Object> mDetailsItems = new ArrayList<>();
    /**
     * Overlay bitmap starts at 1x1 so setMapData has a bitmap and canvas to compare against before
     * the first render. setMapData replaces both with a bitmap the size of the visible map when
     * the sizes differ, and the background overlay task draws into it through mMapOverlayCanvas.
     */
    public Bitmap mBmpMapOverlay = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    public Canvas mMapOverlayCanvas = new Canvas(mBmpMapOverlay);
    private boolean isTableView;
    /**
     * True from the overlay task's onPreExecute until its onPostExecute. While it is set,
     * setMapData skips drawing entirely, so a second camera-idle event cannot render into the
     * shared bitmap while the previous render is still running.
     */
    private boolean isMapApdating = false;
    private ScaleBar mScaleBar;
    /**
     * Session name plus the times of the first and last report on the page, built by reportsToKml
     * and reused as both subject and text of the share intent; reset to empty at the start of each
     * export.
     */
    private String mKmlMailMessage;
    private FrameLayout mFrameLayoutBlocking;
    private NestedScrollView mScrollViewCharts;
    /**
     * Kept so the running lookups can be cancelled: onDestroyView cancels the chart selection
     * lookup, and onDestroy cancels the one started by the details dialog.
     */
    private AsyncTask<Report, Void, BtsRecord> mGetBtsRecord;
    private AsyncTask<Report, Void, BtsRecord> mGetDetailsBtsRecord;

    public GraphFragment() {
    }

    /**
     * Этот метод используется для возврата нового экземпляра этого фрагмента
     * для соответствующего раздела (к которому присоединён).
     */
    public static GraphFragment newInstance(int sectionNumber, int reportId) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putInt(CALLER, sectionNumber);
        args.putInt(REPORT_NUMBER, reportId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only view modes are saved; the report page itself is read again from DataController by
        // updateData when the view is rebuilt.
        super.onSaveInstanceState(outState);
        // сохраняем настройки режима работы карты
        outState.putBoolean(MAP_CONTENT, isMapSignalStrength);
        outState.putBoolean(TABLE_VIEW, isTableView);
        outState.putInt(MAP_TYPE, mMapType);
    }

    /**
     * Получает аргументы фрагмента и ссылки на общие объекты приложения.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mCaller and mReportNumber stay 0, so onCreateView does not start a
        // positioned load.
        if (getArguments() != null) {
            // получаем данные из активности
            mCaller = getArguments().getInt(CALLER);
            mReportNumber = getArguments().getInt(REPORT_NUMBER);
        }
        // The application context is kept for colour lookups in the legend, overlay and table;
        // onResume assigns it again.
        mAppContext = getActivity().getApplicationContext();
        mSettings = Settings.getInstance(getActivity().getApplicationContext());
        mDataController = DataController.getInstance(ContentDataSource.getInstance(getActivity().
                getApplicationContext()), getActivity().getApplicationContext());
        mReports = new ArrayList<>();
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Paired with the unregister call in onDestroy. onSharedPreferenceChanged reacts to every
        // key by re-reading only the map signal mode.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // считаем время от создания до отображения графика
        mTime = System.currentTimeMillis() - mTime;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the controller has no listener from this fragment, so pages loaded
        // meanwhile do not touch the views; onResume registers it again and re-reads the seek bar
        // position from the controller.
        unregisterDataListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerDataListener needs mDataChangeListener, which is created in onCreateView; before
        // that the call does nothing.
        mAppContext = getActivity().getApplicationContext();
        registerDataListener();
        setSeekBarCurrentPosition();
    }

    // реализация метода для фрагментов, использующих DataController
    @Override
    public void registerDataListener() {
        // Registration and removal use the same key, the class's simple name, so
        // unregisterDataListener can remove what this method registered.
        if (mDataChangeListener != null && mDataController != null) {
            mDataController.setDataChangeListener(GraphFragment.class.getSimpleName(), mDataChangeListener);
        }
    }

    // реализация метода для фрагментов, использующих DataController
    @Override
    public void unregisterDataListener() {
        if (mDataController != null) {
            mDataController.removeDataChangeListener(GraphFragment.class.getSimpleName());
        }
    }

    // сбрасываем ссылку на карту и отменяем запрос данных станции
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With mMap null and isMapReady false, updateMap and the crosshair code become no-ops
        // until the next view's onMapReady sets both again.
        if (mMap != null) {
            mMap = null;
            isMapReady = false;
        }

        if (mGetBtsRecord != null) {
            // true interrupts the lookup. A cancelled AsyncTask calls onCancelled instead of
            // onPostExecute, so none of its view updates run, and the running flag is cleared here.
            mGetBtsRecord.cancel(true);
            isAsyncTaskRunning = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the details list is
        // not extended and the adapter not notified after the fragment is destroyed.
        if (mGetDetailsBtsRecord != null) {
            mGetDetailsBtsRecord.cancel(true);
        }
        // The listener is removed from the same default preferences that onCreate registered it
        // on.
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // инициализация режима отображения карты
        if (savedInstanceState == null) {
            // Fresh creation: normal map type, signal mode from Settings and charts shown instead
            // of the table. The else branch restores the three values saved by
            // onSaveInstanceState.
            mMapType = GoogleMap.MAP_TYPE_NORMAL;
            isMapSignalStrength = mSettings.isMapSignalStrength();
            isTableView = false;
        } else {
            mMapType = savedInstanceState.getInt(MAP_TYPE);
            isMapSignalStrength = savedInstanceState.getBoolean(MAP_CONTENT);
            isTableView = savedInstanceState.getBoolean(TABLE_VIEW);
        }

        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        // mTime holds a timestamp only until onViewCreated turns it into an elapsed time.
        mTime = System.currentTimeMillis(); // фиксируем текущее время
        mCellDataProcessor = CellDataProcessor.getInstance(getActivity().getApplicationContext());
        mSiteBitmapGsm = BitmapFactory.decodeResource(getResources(), R.drawable.cell_pure_gsm);
        mSiteBitmapWcdma = BitmapFactory.decodeResource(getResources(), R.drawable.cell_pure_wcdma);
        mSiteBitmapLte = BitmapFactory.decodeResource(getResources(), R.drawable.cell_pure_lte);
        mSiteBitmapUnknown = BitmapFactory.decodeResource(getResources(), R.drawable.cell_pure_unknown);

        // поверх всех графиков и таблицы создаётся макет, блокирующий действия пользователя во время загрузки
        mFrameLayoutBlocking = rootView.findViewById(R.id.fragment_graph_blockingFrame);
        // The blocking frame and the progress bar are shown together while a page load or a
        // station lookup runs; they are hidden again by onDataChange, by the load methods when the
        // controller refuses a load, or by the lookup's onPostExecute.
        mFrameLayoutBlocking.setVisibility(View.INVISIBLE);

        // инициализация графиков
        mScrollViewCharts = rootView.findViewById(R.id.fragment_graph_scroll_view);
        mScrollViewCharts.setVisibility(View.VISIBLE);
        mScrollViewCharts.setDrawingCacheEnabled(true);
        mScrollViewCharts.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // инициализация таблицы значений
        mLinearLayoutTable= rootView.findViewById(R.id.fragment_graph_linear_table);
        mLinearLayoutTable.setVisibility(isTableView ? View.VISIBLE : View.INVISIBLE);

        // макет для карты и масштабной линейки
        mRelativeLayoutMap = rootView.findViewById(R.id.fragment_graph_relative_map);

        // инициализация масштабной линейки
        mScaleBar = new ScaleBar(getActivity().getApplicationContext());
        // Scale bar size: width is the bar's xdpi value plus the horizontal offset on both sides,
        // height is two vertical offsets plus the text size. For example, xdpi 400 and offset 10
        // give a 420 px wide view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (mScaleBar.getXdpi() + mScaleBar.getXOffset() * 2f),
                (int) (mScaleBar.getYOffset() * 2f + mScaleBar.getTextSize()));
        // Anchored to the right edge of the map layout, just above the state legend view.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ABOVE, R.id.fragment_graph_state_legend);
        mScaleBar.setLayoutParams(params);
        mRelativeLayoutMap.addView(mScaleBar);

        // инициализация таблицы списка
        mListViewReports = rootView.findViewById(R.id.fragment_graph_listView_table);
        // Nested scrolling for the table list is set only on Lollipop and later, where ListView
        // supports it; older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListViewReports.setNestedScrollingEnabled(true);
        }

        // The adapter wraps mReports itself. updateData clears and refills that same list in
        // place, so notifying the adapter is enough to refresh the table without creating a new
        // adapter.
        mListAdapter = new TableViewAdapter(mReports);
        mListViewReports.setAdapter(mListAdapter);

        // легенда карты
        mTextViewMapLegendColor1 = rootView.findViewById(R.id.fragment_graph_map_legend1_color);
        mTextViewMapLegendValue1 = rootView.findViewById(R.id.fragment_graph_map_legend1_value);
        mTextViewMapLegendColor2 = rootView.findViewById(R.id.fragment_graph_map_legend2_color);
        mTextViewMapLegendValue2 = rootView.findViewById(R.id.fragment_graph_map_legend2_value);
        mTextViewMapLegendColor3 = rootView.findViewById(R.id.fragment_graph_map_legend3_color);
        mTextViewMapLegendValue3 = rootView.findViewById(R.id.fragment_graph_map_legend3_value);

        // Must run after the restore block above, because the legend texts and colours depend on
        // isMapSignalStrength.
        setMapLegend();

        // progressBar
        mProgressBar = rootView.findViewById(R.id.fragment_graph_progressBar);
        // mutate() gives this progress bar its own drawable state, so the accent tint is not
        // shared with other users of the same drawable.
        mProgressBar.getIndeterminateDrawable().mutate().setColorFilter(ContextCompat.getColor(getActivity(),
                R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        mProgressBar.setVisibility(View.INVISIBLE);

        // левый верхний график
        mRssiChart = rootView.findViewById(R.id.fragment_graph_rssi_chart);
        mGraphRssi = GraphRssi.getInstance(getActivity().getApplicationContext());
        // The RSSI chart receives data only when the singleton already holds entries, so an empty
        // chart shows the no-data text; the other three charts are given their line data
        // unconditionally.
        if (mGraphRssi.getLineData().getEntryCount() > 0) {
            mRssiChart.setData(mGraphRssi.getLineData());
        }

        // Styling is applied after setData; initLineChart also sets the x-label spacing from the
        // configured page size, which updateData later narrows to the actual number of loaded
        // points.
        initLineChart(mRssiChart);

        // метки времени на оси X графика
        mRssiChart.getXAxis().setValueFormatter(new MyStringXAxisFormatter(mGraphRssi.getLabels()));
        mRssiChart.setRenderer(new LineRenderer(mRssiChart, mRssiChart.getAnimator(), mRssiChart.getViewPortHandler()));

        // правый верхний график
        mNeigborsChart = rootView.findViewById(R.id.fragment_graph_neighbors_chart);
        mGraphNeigbors = GraphNeighbors.getInstance(getActivity().getApplicationContext());
        mNeigborsChart.setData(mGraphNeigbors.getLineData());

        initLineChart(mNeigborsChart);

        // Neighbour counts are whole numbers, so granularity 1 and a minimum of 0 keep the right
        // axis on non-negative integer steps.
        mNeigborsChart.getAxisRight().setGranularity(1f);
        mNeigborsChart.getAxisRight().setAxisMinimum(0f);
        mNeigborsChart.getAxisRight().setValueFormatter(new MyYAxisValueFormatter());
        // Each chart gets a formatter over its own graph's label list; the formatter turns an x
        // index into the label stored at that index.
        mNeigborsChart.getXAxis().setValueFormatter(new MyStringXAxisFormatter(mGraphNeigbors.getLabels()));
        mNeigborsChart.setRenderer(new LineRenderer(mNeigborsChart, mNeigborsChart.getAnimator(),
                mNeigborsChart.getViewPortHandler()));

        // левый нижний график
        mStateChart = rootView.findViewById(R.id.fragment_graph_state_chart);
        mGraphState = GraphState.getInstance(getActivity().getApplicationContext());
        mStateChart.setData(mGraphState.getLineData());

        initLineChart(mStateChart);

        // The right axis is fixed at 0 to 1.1, so values up to 1 fit with a small margin above;
        // labels are hidden on both axes of this chart.
        mStateChart.getAxisRight().setAxisMinimum(0f);
        mStateChart.getAxisRight().setAxisMaximum(1.1f);
        mStateChart.getAxisRight().setDrawLabels(false);
        mStateChart.getAxisLeft().setDrawLabels(false);
        mStateChart.getXAxis().setValueFormatter(new MyStringXAxisFormatter(mGraphState.getLabels()));
        mStateChart.setRenderer(new LineRenderer(mStateChart, mStateChart.getAnimator(),
                mStateChart.getViewPortHandler()));

        //правый нижний график
        mDataChart = rootView.findViewById(R.id.fragment_graph_data_chart);
        mGraphData = GraphData.getInstance(getActivity().getApplicationContext());
        mDataChart.setData(mGraphData.getLineData());

        initLineChart(mDataChart);

        // Transfer values start at zero on the left axis and use the space-grouped formatter, for
        // example 1234567 is shown as "1 234 567".
        mDataChart.getAxisLeft().setAxisMinimum(0f);
        mDataChart.getAxisRight().setDrawLabels(false);
        mDataChart.getAxisLeft().setValueFormatter(new MyYAxisValueFormatter());
        mDataChart.getXAxis().setValueFormatter(new MyStringXAxisFormatter(mGraphData.getLabels()));
        mDataChart.setRenderer(new LineRenderer(mDataChart, mDataChart.getAnimator(),
                mDataChart.getViewPortHandler()));

        // текстбоксы первой строки - диапазон и уровень сигнала
        mTxtViewRssiInfo11 = rootView.findViewById(R.id.fragment_graph_textView_cellinfo1_1);
        mTxtViewRssiInfo12 = rootView.findViewById(R.id.fragment_graph_textView_cellinfo1_2);
        mTxtViewRssiInfo13 = rootView.findViewById(R.id.fragment_graph_textView_cellinfo1_3);
        mTxtViewRssiInfo14 = rootView.findViewById(R.id.fragment_graph_textView_cellinfo1_4);

        // текстбокс - данные второй строки - LAC CID
        mTxtViewRssiInfo2 = rootView.findViewById(R.id.fragment_graph_textView_cellinfo2);

        // текстбокс - данные третьей строки - дистанция до соты и название соты
        mTxtViewRssiInfo3 = rootView.findViewById(R.id.fragment_graph_textView_cellinfo3);

        // кнопка вызова свойств точки отчёта
        mDetailsButton = rootView.findViewById(R.id.fragment_graph_button_details);
        mDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReportDetails();
                showReportDetails();
            }
        });

        mTxtViewStartTime = rootView.findViewById(R.id.fragment_graph_textView_start_time);
        // Placeholder shown until a report exists; it is replaced just below when the controller
        // already holds reports, and again by every updateData call.
        mTxtViewStartTime.setText("--:--:--");
        // Time-only format for the first report of the page; it is used from UI callbacks only.
        mSdfTime = new SimpleDateFormat("HH:mm:ss");

        // The start time is taken from the first report of the loaded page, not of the whole
        // session.
        if (mDataController != null && mDataController.getCurrentSafeReports().size() > 0) {
            long sysTime = mDataController.getCurrentSafeReports().get(0).getSysTime();
            mTxtViewStartTime.setText(mSdfTime.format(new Date(sysTime)));
        }

        mPrevPageButton = rootView.findViewById(R.id.fragment_graph_button_prev_page);
        mPrevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blocking UI is shown before the request; loadDataAtPagesShift hides it again
                // itself if no load can start, otherwise onDataChange hides it when the page
                // arrives.
                mProgressBar.setVisibility(View.VISIBLE);
                mFrameLayoutBlocking.setVisibility(View.VISIBLE);
                loadDataAtPagesShift(-1);
            }
        });

        mNextPageButton = rootView.findViewById(R.id.fragment_graph_button_next_page);
        mNextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressBar.setVisibility(View.VISIBLE);
                mFrameLayoutBlocking.setVisibility(View.VISIBLE);
                loadDataAtPagesShift(1);
            }
        });

        mTableButton = rootView.findViewById(R.id.fragment_graph_button_toggle_view);
        mTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to charts redraws the map with a camera move, because onDataChange
                // skips map updates while the table is visible and the map may show an older page.
                if (isTableView) {
                    // конечное состояние - карта и графики
                    isTableView = false;
                    mTxtViewMap.setText("");
                    updateMap(true);
                    mLinearLayoutTable.setVisibility(View.INVISIBLE);
                    mScrollViewCharts.setVisibility(View.VISIBLE);
                    // закрашиваем иконку выбранным цветом
                    Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_list_black_36dp));
                    wrappedDrawable.mutate().setColorFilter(ContextCompat.getColor(getActivity(),
                            R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    mTableButton.setImageDrawable(wrappedDrawable);
                } else {
                    // конечное состояние - таблица
                    isTableView = true;
                    // The table is notified before it becomes visible, because updateData notifies
                    // it only while table view is active.
                    mListAdapter.notifyDataSetChanged();
                    mScrollViewCharts.setVisibility(View.INVISIBLE);
                    mLinearLayoutTable.setVisibility(View.VISIBLE);
                    Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_show_chart_black_36dp));
                    wrappedDrawable.mutate().setColorFilter(ContextCompat.getColor(getActivity(),
                            R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    mTableButton.setImageDrawable(wrappedDrawable);
                }
            }
        });

        mSeekBar = rootView.findViewById(R.id.fragment_graph_seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // получаем позицию начальной строки
                int startPosition = seekBar.getProgress();

                // получаем общий размер отчёта
                int tableSize = 0;
                // Total rows come from the per-technology report counts of the current session;
                // without a session the dropped position is used unchanged.
                Session session = mDataController.getCurrentSession();
                if (session != null) {
                    tableSize = session.getGsmRepNum() + session.getUmtsRepNum() +
                            session.getLteRepNum() + session.getUnknRepNum();
                    // если ползунок у правого края, загружаем последнюю страницу со сдвигом в 10 строк
                    if (startPosition > seekBar.getMax() - 10) {
                        // Dropping within 10 of the maximum jumps to tableSize - pageSize + 10.
                        // Example: 500 rows and page size 100 give a maximum of 400; a drop at 395
                        // loads from 410, while a drop at 380 loads from 380.
                        startPosition = tableSize - mSettings.getPageSize() + 10;
                        if (startPosition < 0) {
                            startPosition = 0;
                        }
                    }
                }

                // The page is requested at the resulting row; loadDataAtPosition hides the
                // blocking UI again if the controller is locked or there is no session.
                mProgressBar.setVisibility(View.VISIBLE);
                mFrameLayoutBlocking.setVisibility(View.VISIBLE);
                loadDataAtPosition(startPosition);
            }
        });

        isHighLighted = false;
        OnChartValueSelectedListener listener = new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The x value of the highlight is used as an index into the current report list;
                // setHighlights repeats the highlight on all four charts and starts the station
                // lookup.
                int position = (int) h.getX();
                setHighlights(position, true);
            }

            @Override
            public void onNothingSelected() {
                // снимаем выделение со всех графиков, чтобы отображение было согласовано
                if (mRssiChart != null) {
                    // Data set index -1 clears this chart's highlight, and callListener false
                    // stops the call from re-entering this same listener.
                    mRssiChart.highlightValue(0, -1, false);
                }
                if (mNeigborsChart != null) {
                    mNeigborsChart.highlightValue(0, -1, false);
                }
                if (mStateChart != null) {
                    mStateChart.highlightValue(0, -1, false);
                }
                if (mDataChart != null) {
                    mDataChart.highlightValue(0, -1, false);
                }
                // Clearing the selection empties the legend and removes the map crosshair, rather
                // than falling back to the last report.
                setCellDataToLegend(null, null);
                setHighlightMarkerToMap(null);
                mReportHighlighted = null;
                mListAdapter.notifyDataSetChanged();
                // карта перерисовывается, только если была показана станция выделенной точки
                if (mBtsRecordHighlighted != null) {
                    mBtsRecordHighlighted = null;
                    updateMap(true);
                }
                isHighLighted = false;
            }
        };

        mRssiChart.setOnChartValueSelectedListener(listener);
        mNeigborsChart.setOnChartValueSelectedListener(listener);
        mStateChart.setOnChartValueSelectedListener(listener);
        mDataChart.setOnChartValueSelectedListener(listener);

        // регистрируем листенер для обработки событий из контроллера
        mDataChangeListener = new DataController.DataChangeListener() {
            @Override
            public void onDataChange(int flags) {
                // Reacts only when flags share a bit with the 0x21 mask; other notifications leave
                // the fragment unchanged.
                if ((flags & 0x21) != 0) {
                    updateData();

                    // A manually requested page scrolls the table to the top and redraws the map
                    // even when automatic map updates are turned off in settings.
                    boolean isTableMoveToTop = (flags & DataController.MANUAL_DATA_LOADED) != 0;
                    // возвращаем таблицу в начало
                    if (isTableMoveToTop) {
                        goTablePosition(0);
                    }

                    setSeekBarCurrentPosition();

                    mProgressBar.setVisibility(View.INVISIBLE);
                    mFrameLayoutBlocking.setVisibility(View.INVISIBLE);

                    // карта обновляется только, если не включен вид таблицей
                    if (!isTableView && mSettings != null) {
                        // With auto-update off, data pushed by the controller only shows the
                        // off-line notice over the map; the refresh button or a manual load
                        // redraws it.
                        if (!mSettings.isMapAutoUpdate() && !isTableMoveToTop) {
                            mTxtViewMap.setText(R.string.map_off_line);
                        } else {
                            mTxtViewMap.setText("");
                            updateMap(true);
                        }
                    }
                }
            }
        };
        // Registered here as well as in onResume, under the same key, so the listener exists as
        // soon as the view does.
        mDataController.setDataChangeListener(GraphFragment.class.getSimpleName(), mDataChangeListener);

        // отображаем карту
        mTxtViewMap = rootView.findViewById(R.id.fragment_graph_map_textView_info);
        mTxtViewMap.setText("");

        // After recreation the child map fragment is found again by id; otherwise a new one is
        // added. commitAllowingStateLoss lets the commit go through even after instance state was
        // saved, at the cost of losing it if state is restored later.
        mSupportMapFragment = (WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_graph_map_mapview);
        if (mSupportMapFragment == null) {
            mSupportMapFragment = WorkaroundMapFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_graph_map_mapview, mSupportMapFragment)
                    .commitAllowingStateLoss();
        }

        // On a fresh view mMap is null, so a map request is made; everything that touches the map
        // is wired up inside the ready callback.
        if (mSupportMapFragment != null && mMap == null) {
            mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        mMap = googleMap;
                        // The style is applied first, using the value persisted by the long-press
                        // dialog; unknown values fall back to the standard style inside
                        // setMapStyle.
                        setMapStyle(mSettings.getMapStyle());
                        // отключаем жесты вращения карты
                        mMap.getUiSettings().setRotateGesturesEnabled(false);
                        // отменяем кнопку внешнего приложения карт
                        mMap.getUiSettings().setMapToolbarEnabled(false);
                        mMap.setBuildingsEnabled(true);
                        mMap.setMapType(mMapType);
                        // начальное положение камеры
                        LatLng startPoint = new LatLng(50.087500, 14.421389);
                        // The camera starts at a fixed coordinate at the map's minimum zoom; the
                        // updateMap(true) call at the end of this callback moves it to the data
                        // when any GPS report or station point exists.
                        CameraUpdate center = CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(startPoint).zoom(mMap.getMinZoomLevel()).build());
                        mMap.moveCamera(center);

                        if (mScaleBar != null) {
                            mScaleBar.setMap(mMap);
                            mScaleBar.invalidate();
                        }

                        // isMapReady must be true before the final updateMap(true), because
                        // updateMap checks it and would otherwise skip drawing.
                        isMapReady = true;
                        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latlng) {
                                if (mDataController == null ||
                                        mDataController.getCurrentSafeReports() == null ||
                                        mDataController.getCurrentSafeReports().size() <= 0) {
                                    return;
                                }
                                // радиус поиска ближайшей точки в метрах, зависит от масштаба карты
                                double distance = (1000_000 / Math.pow(2, mMap.getCameraPosition().zoom));

                                // The search radius halves with each zoom step: at zoom 12 it is
                                // 1,000,000 / 4096, about 244 m, and at zoom 6 about 15.6 km,
                                // although findAndSetMarker also caps matches at 10 km.
                                findAndSetMarker(latlng, distance);
                            }
                        });

                        // обработчик завершения изменения положения камеры
                        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                // при каждом изменении положения камеры активируем обновление карты
                                updateMap(false);

                                // Every camera stop redraws the overlay without moving the camera;
                                // this is also how a render skipped by setMapData after a camera
                                // move gets drawn.
                                if (mScaleBar != null) {
                                    mScaleBar.invalidate();
                                }
                            }
                        });

                        // выбор стиля карты
                        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng latLng) {
                                // The array is indexed by the MENU_MAPSTYLE constants, so passing
                                // the stored style as the checked item pre-selects the current
                                // style.
                                String [] styleNames = new String[4];
                                styleNames[MENU_MAPSTYLE_STANDARD] = getString(R.string.map_style_standard);
                                styleNames[MENU_MAPSTYLE_RETRO] = getString(R.string.map_style_retro);
                                styleNames[MENU_MAPSTYLE_NIGHT] = getString(R.string.map_style_nihgt);
                                styleNames[MENU_MAPSTYLE_MAPBOX] = getString(R.string.map_style_mapbox);
                                // The stored value is used directly as the checked position, so it
                                // must be in the range 0 to 3 to match a row.
                                int mapStyle = mSettings.getMapStyle();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.dialog_choose_map_style);

                                builder.setSingleChoiceItems(styleNames, mapStyle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int position) {
                                        dialogInterface.dismiss();
                                        // The choice is persisted before it is applied, so the
                                        // next onMapReady uses the same style.
                                        mSettings.setMapStyle(position);
                                        setMapStyle(position);
                                    }
                                });

                                builder.setCancelable(true);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });

                        mSupportMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                            @Override
                            public void onTouch(MotionEvent event) {
                                // Each branch ends with a call passing true, so the enclosing
                                // chart scroll view does not take over drags that start on the map
                                // and the map can pan instead of the page scrolling.
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        mScrollViewCharts.requestDisallowInterceptTouchEvent(true);
                                        mScrollViewCharts.requestDisallowInterceptTouchEvent(false);
                                        mScrollViewCharts.requestDisallowInterceptTouchEvent(true);
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        mScrollViewCharts.requestDisallowInterceptTouchEvent(false);
                                        mScrollViewCharts.requestDisallowInterceptTouchEvent(true);
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        mScrollViewCharts.requestDisallowInterceptTouchEvent(true);
                                        break;
                                }
                            }
                        });

                        updateMap(true);
                    }
                }
            });
        }

        // обработчик кнопки записи в KML маршрута пользователя
        mMapKmlButton = rootView.findViewById(R.id.fragment_graph_map_button_kml);
        mMapKmlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // если файл KML создан, показываем его путь и предлагаем отправить его по почте
                if (reportsToKml()) {
                    // The dialog is built only after reportsToKml has written a file containing at
                    // least one report with GPS and a ready SIM; otherwise a toast is shown.
                    String filePath = null;
                    File dir = null;
                    try {
                        // The same download subfolders are created again to rebuild the written
                        // file's path; on SecurityException dir and filePath stay null and the
                        // File below is built from nulls.
                        File sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                                "/NetMonitor/");
                        sd.mkdir();
                        sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                                "/NetMonitor/kml/");
                        sd.mkdir();
                        filePath = sd.getPath();
                        dir = new File(filePath);
                        dir.mkdir();
                        filePath = getActivity().getString(R.string.kml_filename);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    // The KML file is final so the share callback below can attach it.
                    final File kml = new File(dir, filePath);
                    String path = kml.toString();
                    // The displayed path swaps the external storage root for a localized prefix;
                    // for example a path under the storage root shows as that prefix followed by
                    // the folders below it.
                    filePath = getString(R.string.internal_sd) + path.replace(Environment.getExternalStorageDirectory().getPath(), "");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getActivity().getString(R.string.kml_dialog));
                    dialog.setMessage(filePath);
                    dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri fileUri = null;

                            try {
                                // The authority must match the FileProvider declared for the app;
                                // on IllegalArgumentException fileUri stays null and the intent is
                                // sent without an attachment.
                                fileUri = FileProvider.getUriForFile(getActivity(), "ru.draritix.netmonitor.fileprovider", kml);
                            } catch (IllegalArgumentException e) {
                                Log.e("File Selector", "The selected file can't be shared: " + kml.toString());
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("vnd.android.cursor.item/email");
                            // The grant flags on the inner intent cover its URI extras; the loop
                            // below also grants the URI to every package that can handle the
                            // chooser intent.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (fileUri != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            }
                            intent.putExtra(Intent.EXTRA_SUBJECT, mKmlMailMessage);
                            intent.putExtra(Intent.EXTRA_TEXT, mKmlMailMessage);
                            // устанавливаем собственное сообщение в окне выбора приложения
                            Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.mail_chooser));
                            // устанавливаем разрешения на Uri для всех приложений
                            List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                                    .queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                            // Each package found for the chooser intent with MATCH_DEFAULT_ONLY
                            // gets read and write access to the file URI.
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }

                            try {
                                // Without any app able to handle the send intent,
                                // ActivityNotFoundException is caught and a toast reports that no
                                // mail client exists.
                                startActivity(chooser);
                            } catch (android.content.ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dialog.setCancelable(true);
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_kml, Toast.LENGTH_LONG).show();
                }
            }
        });

        mMapSignalButton = rootView.findViewById(R.id.fragment_graph_map_button_signal);
        mMapSignalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching the colour mode redraws dots and legend without moving the camera.
                isMapSignalStrength = !isMapSignalStrength;
                setMapLegend();
                updateMap(false);
            }
        });

        mRefreshMapButton = rootView.findViewById(R.id.fragment_graph_map_button_refresh);
        mRefreshMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMap(true);
            }
        });

        // смена типа карты по нажатию
        mMapTypeButton = rootView.findViewById(R.id.fragment_graph_map_button_type);
        mMapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is switched only on a ready map, and mMapType is kept in step so
                // onSaveInstanceState stores the visible type.
                if (mMap != null && mSupportMapFragment != null && isMapReady) {
                    if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mMapType = GoogleMap.MAP_TYPE_HYBRID;
                    } else {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mMapType = GoogleMap.MAP_TYPE_NORMAL;
                    }
                }
            }
        });

        // Opened from section 2 with a report number: that row becomes the start of the page to
        // load, with the blocking UI shown until onDataChange arrives.
        if (mCaller == 2 && mDataController != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mFrameLayoutBlocking.setVisibility(View.VISIBLE);
            loadDataAtPosition(mReportNumber);
        }

        // Charts, table and legend are filled from the controller before the view is returned;
        // updateData returns early only if a chart or graph object is still null, which is not the
        // case here.
        updateData();
        setSeekBarCurrentPosition();

        return rootView;
    }

    /**
     * position indexes the controller's current report list. updateMap is false when updateData
     * restores a selection after a page reload, so the station lookup then refreshes legend and
     * table without redrawing the map.
     */
    private void setHighlights(int position, boolean updateMap) {
        // A new selection is ignored while a lookup is still running. isAsyncTaskRunning is set in
        // onPreExecute and cleared at the end of onPostExecute, or by onDestroyView.
        if (!isAsyncTaskRunning && mDataController != null) {
            List<Report> reports = mDataController.getCurrentSafeReports();
            // Out-of-range positions are ignored: with 50 reports, position 50 gives 50 < 51 and
            // returns.
            if (reports == null || reports.size() < position + 1) {
                return;
            }

            // выделяем точку на всех графиках
            if (mRssiChart != null) {
                mRssiChart.highlightValue(position, 0, false);
            }
            if (mNeigborsChart != null) {
                mNeigborsChart.highlightValue(position, 0, false);
            }
            if (mStateChart != null) {
                mStateChart.highlightValue(position, 0, false);
            }
            if (mDataChart != null) {
                mDataChart.highlightValue(position, 0, false);
            }

            // запоминаем ссылку на отчет для возможности дальнейшего получения свойств и данных станции
            mReportHighlighted = reports.get(position);

            // The task is stored in mGetBtsRecord so onDestroyView can cancel it. Its onPreExecute
            // runs synchronously inside execute(), so isAsyncTaskRunning is already true when
            // execute returns.
            mGetBtsRecord = new AsyncTask<Report, Void, BtsRecord>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mFrameLayoutBlocking.setVisibility(View.VISIBLE);
                    // Set here, so a second selection made before onPostExecute is dropped by the
                    // check at the top of setHighlights.
                    isAsyncTaskRunning = true;
                }

                @Override
                protected BtsRecord doInBackground(Report... reports) {
                    // The lookup runs on a background thread because getBtsRecord may query stored
                    // station data; the result may be null when no station record is found.
                    BtsRecord btsRecord = mDataController.getBtsRecord(reports[0]);
                    return btsRecord;
                }

                @Override
                protected void onPostExecute(BtsRecord btsRecord) {
                    super.onPostExecute(btsRecord);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mFrameLayoutBlocking.setVisibility(View.INVISIBLE);
                    // The station record replaces the previous one even when null; the map then
                    // shows only the crosshair instead of a station.
                    mBtsRecordHighlighted = btsRecord;
                    isHighLighted = true;
                    // заполняем данные в строку легенды
                    setCellDataToLegend(mReportHighlighted, mBtsRecordHighlighted);

                    // отображаем маркер на карте, если выставлен флаг
                    if (updateMap && !isTableView) {
                        // если данные станции есть, перерисовываем карту со станцией,
                        // а иначе ставим перекрестие на точке отчёта
                        if (mBtsRecordHighlighted != null) {
                            updateMap(true);
                        } else {
                            setHighlightMarkerToMap(mReportHighlighted);
                        }
                    }
                    // In table view the adapter is notified so the selected row is recoloured; in
                    // chart view the hidden table is scrolled so the row is near the top when the
                    // user switches.
                    if (isTableView) {
                        mListAdapter.notifyDataSetChanged();
                    } else {
                        goTablePosition(position);
                    }
                    isAsyncTaskRunning = false;
                }
            };

            // The report is passed as the task parameter, although doInBackground reads
            // reports[0], which is the same object as mReportHighlighted at this moment.
            mGetBtsRecord.execute(mReportHighlighted);
        }
    }

    private void setMapStyle(int mapStyle) {
        // Any value outside 0 to 3 keeps this default, so an unknown stored style shows the
        // standard style.
        int styleMode = R.raw.style_standard;
        switch (mapStyle) {
            case MENU_MAPSTYLE_STANDARD:
                styleMode = R.raw.style_standard;
                break;
            case MENU_MAPSTYLE_RETRO:
                styleMode = R.raw.style_retro_new;
                break;
            case MENU_MAPSTYLE_NIGHT:
                styleMode = R.raw.style_night;
                break;
            case MENU_MAPSTYLE_MAPBOX:
                styleMode = R.raw.style_mapbox;
                break;
        }

        try {
            // устанавливаем выбранный стиль
            boolean success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), styleMode));
            // setMapStyle returns false when the JSON cannot be parsed, and loadRawResourceStyle
            // throws NotFoundException when the raw resource is missing; both cases only log, so
            // the previous style stays.
            if (!success) {
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivityRaw", "Can't find style.", e);
        }
    }

    // поиск ближайшей к указанным координатам точки отчёта в пределах заданного расстояния
    private void findAndSetMarker(LatLng latLng, double distance) {
        // Called only after onMapClick has checked that the list is non-empty.
        List<Report> reports = mDataController.getCurrentSafeReports();
        // Initial minimum of 10,000 m doubles as an upper cap: a point farther than 10 km is never
        // picked, even if the zoom-based radius is larger.
        double minDist = 10000;
        int index = -1;
        for (int i = 0; i < reports.size(); i++) {
            Report report = reports.get(i);
            // Only reports with a GPS fix have usable coordinates; others are skipped.
            if (report.getGps() == 1) {
                LatLng coord = new LatLng(report.getLat(), report.getLong());
                float[] results = new float[1];
                // замер расстояния от точки отчёта до указанной координаты
                Location.distanceBetween(coord.latitude, coord.longitude, latLng.latitude, latLng.longitude, results);
                // results[0] is the distance in metres; a report wins when it is inside the radius
                // and closer than every earlier match.
                if (distance > results[0] && results[0] < minDist) {
                    minDist = results[0];
                    index = i;
                }
            }
        }
        // Both branches call highlightValue with callListener true, so the chart listener performs
        // the selection or the clearing, exactly as a chart tap would.
        if (index != -1) {
            // если найдена уже выделенная точка, снимаем выделение,
            // иначе ставим выделение на найденный на карте отчёт
            if (isHighLighted && mReportHighlighted != null &&
                    mReportHighlighted.getId() == reports.get(index).getId()) {
                // Clicking the already selected point clears the selection through
                // onNothingSelected.
                mRssiChart.highlightValue(0, -1, true);
            } else {
                mRssiChart.highlightValue(index, 0, true);
            }
        }
    }

    // класс для хранения и отображения значений свойств точки отчёта
    private static class ReportDetails {
        /**
         * name and value form one dialog row. Plain String items in the same list are section
         * headers; DetailsDialogViewAdapter and the mail builder tell the two apart with
         * instanceof.
         */
        public String name;
        public String value;

        public ReportDetails(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Rebuilds the shared mDetailsItems list in place and also sets mDetailsReport. The list stays
     * empty when there is no session or no report. Its last element is the loading placeholder,
     * which the dialog's lookup removes, so nothing may be appended after it.
     */
    private List<Object> getReportDetails() {
        // заполняем список заново
        mDetailsItems.clear();

        // Full date and time for the date row; the subject of the mailed details uses the
        // resulting text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        StringBuilder sb = new StringBuilder();

        // данные сессии берём из контроллера
        Session session = null;
        if (mDataController != null) {
            session = mDataController.getCurrentSession();
        }

        // выбираем отчёт - либо выделенный и отображаемый на графике, либо последний из существующих
        if (mReportHighlighted != null) {
            // A highlighted report is described when one exists; otherwise the last report of the
            // current page.
            mDetailsReport = mReportHighlighted;
        } else {
            mDetailsReport = mLastReport;
        }

        // если сессия и отчёт получены, идём дальше
        if (session != null && mDetailsReport != null) {
            // заполняем массив значения свойств
            mDetailsItems.add(getActivity().getString(R.string.report_details_common));
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_session),
                    session.getSessionName() == null ?
                            getActivity().getString(R.string.report_details_session_not_found) : session.getSessionName()));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_date),
                    sdf.format(new Date(mDetailsReport.getSysTime()))));

            sb.setLength(0);
            // Every SIM state other than READY is shown as not ready.
            if (mDetailsReport.getSimState() != TelephonyManager.SIM_STATE_READY) {
                sb.append(getActivity().getString(R.string.report_details_sim_not_ok));
            } else {
                sb.append(getActivity().getString(R.string.report_details_sim_ok));
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_sim_state), sb.toString()));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_sim_op_name),
                    session.getSimOpName() == null ? "" : session.getSimOpName()));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_sim_op_code),
                    session.getSimOpCode() == null ? "" : session.getSimOpCode()));

            sb.setLength(0);
            // Roaming code 0 is the home network and 1 is not; any other value is shown as
            // unknown.
            switch (mDetailsReport.getRoaming()) {
                case 0 :
                    sb.append(getActivity().getString(R.string.report_details_home_net));
                    break;
                case 1 :
                    sb.append(getActivity().getString(R.string.report_details_not_home));
                    break;
                default:
                    sb.append(getActivity().getString(R.string.report_details_unknown));
                    break;
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_roaming), sb.toString()));

            sb.setLength(0);
            // Only the listed network types get names; every other type constant, for example CDMA
            // variants, is shown as OTHER.
            switch (mDetailsReport.getNetType()) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    sb.append("UNKNOWN");
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    sb.append("EDGE");
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    sb.append("GPRS");
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    sb.append("UMTS");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    sb.append("HSDPA");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    sb.append("HSUPA");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    sb.append("HSPA");
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    sb.append("LTE");
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    sb.append("HSPA+");
                    break;
                default:
                    sb.append("OTHER");
                    break;

            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_data_type), sb.toString()));

            sb.setLength(0);
            // Unknown call state codes produce an empty value rather than a label.
            switch (mDetailsReport.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE :
                    sb.append(getActivity().getString(R.string.report_details_idle));
                    break;
                case TelephonyManager.CALL_STATE_RINGING :
                    sb.append(getActivity().getString(R.string.report_details_ringing));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK :
                    sb.append(getActivity().getString(R.string.report_details_off_hook));
                    break;
                default:
                    sb.append("");
                    break;
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_call_state), sb.toString()));

            sb.setLength(0);
            switch (mDetailsReport.getDataState()) {
                case TelephonyManager.DATA_DISCONNECTED :
                    sb.append(getActivity().getString(R.string.report_details_data_disconnected));
                    break;
                case TelephonyManager.DATA_CONNECTING :
                    sb.append(getActivity().getString(R.string.report_details_data_connecting));
                    break;
                case TelephonyManager.DATA_CONNECTED :
                    sb.append(getActivity().getString(R.string.report_details_data_connected));
                    break;
                case TelephonyManager.DATA_SUSPENDED :
                    sb.append(getActivity().getString(R.string.report_details_data_suspended));
                    break;
                default:
                    sb.append("");
                    break;
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_data_state), sb.toString()));

            sb.setLength(0);
            // Unknown data activity codes also produce an empty value.
            switch (mDetailsReport.getDataAct()) {
                case TelephonyManager.DATA_ACTIVITY_NONE :
                    sb.append(getActivity().getString(R.string.report_details_no_traffic));
                    break;
                case TelephonyManager.DATA_ACTIVITY_IN :
                    sb.append(getActivity().getString(R.string.report_details_data_in));
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT :
                    sb.append(getActivity().getString(R.string.report_details_data_out));
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT :
                    sb.append(getActivity().getString(R.string.report_details_data_inout));
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT :
                    sb.append(getActivity().getString(R.string.report_details_data_link_down));
                    break;
                default:
                    sb.append("");
                    break;
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_data_activity), sb.toString()));

            sb.setLength(0);
            // Byte counters are shown as raw numbers followed by the localized unit text.
            sb.append(mDetailsReport.getDataRx());
            sb.append(getActivity().getString(R.string.report_details_bytes));
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_received), sb.toString()));

            sb.setLength(0);
            sb.append(mDetailsReport.getDataTx());
            sb.append(getActivity().getString(R.string.report_details_bytes));
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_transmitted), sb.toString()));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_gps_status),
                    mDetailsReport.getGps() == 1 ? getActivity().getString(R.string.report_details_gps_available) :
                            getActivity().getString(R.string.report_details_gps_not_available)));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_latitude),
                    mDetailsReport.getGps() == 1 ? Double.toString(mDetailsReport.getLat()) : ""));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_longitude),
                    mDetailsReport.getGps() == 1 ? Double.toString(mDetailsReport.getLong()) : ""));

            sb.setLength(0);
            if (mDetailsReport.getGps() == 1) {
                // Accuracy is printed only for GPS reports; String.format uses the default locale.
                sb.append(String.format("%d", mDetailsReport.getAccur()));
                sb.append(getActivity().getString(R.string.report_details_meters));
            } else {
                sb.append("");
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_gps_accuracy), sb.toString()));

            mDetailsItems.add(getActivity().getString(R.string.report_details_cell_data));
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_net_op_name), mDetailsReport.getNetOpName() == null ?
                    "" : mDetailsReport.getNetOpName()));

            sb.setLength(0);
            switch (mDetailsReport.getTech()) {
                case CellDataProcessor.GSM:
                    sb.append("GSM");
                    break;
                case CellDataProcessor.WCDMA:
                    sb.append("WCDMA");
                    break;
                case CellDataProcessor.LTE:
                    sb.append("LTE");
                    break;
                default:
                    sb.append("");
                    break;
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_tech), sb.toString()));

            // Integer.MAX_VALUE marks an absent field throughout; present MCC values are padded to
            // three digits and MNC to two, so MNC 1 becomes "01".
            mDetailsItems.add(new ReportDetails("MCC", mDetailsReport.getMcc() == Integer.MAX_VALUE ?
                    "" : String.format("%03d", mDetailsReport.getMcc())));

            mDetailsItems.add(new ReportDetails("MNC", mDetailsReport.getMnc() == Integer.MAX_VALUE ?
                    "" : String.format("%02d", mDetailsReport.getMnc())));

            mDetailsItems.add(new ReportDetails("LAC/TAC", mDetailsReport.getLacTac() == Integer.MAX_VALUE ?
                    "" : Integer.toString(mDetailsReport.getLacTac())));

            mDetailsItems.add(new ReportDetails("RNC/eNodeB Id", mDetailsReport.getNodeId() == Integer.MAX_VALUE ?
                    "" : Integer.toString(mDetailsReport.getNodeId())));

            mDetailsItems.add(new ReportDetails("CID", mDetailsReport.getCid() == Integer.MAX_VALUE ?
                    "" : Integer.toString(mDetailsReport.getCid())));

            mDetailsItems.add(new ReportDetails("PSC/PCI", mDetailsReport.getPscPci() == Integer.MAX_VALUE ?
                    "" : Integer.toString(mDetailsReport.getPscPci())));

            // RSSI and RSRP share one row; the technology row above tells which one it is.
            mDetailsItems.add(new ReportDetails("RSSI/RSRP", mDetailsReport.getRssi() == Integer.MAX_VALUE ?
                    "" : Integer.toString(mDetailsReport.getRssi()) + " dBm"));

            mDetailsItems.add(new ReportDetails("RSRQ", mDetailsReport.getRsrq() == Integer.MAX_VALUE ?
                    "" : Integer.toString(mDetailsReport.getRsrq()) + " dB"));

            // RSSNR is stored in tenths of a dB: 125 is shown as "12.5 dB".
            mDetailsItems.add(new ReportDetails("RSSNR", mDetailsReport.getRssnr() == Integer.MAX_VALUE ?
                    "" : Float.toString(mDetailsReport.getRssnr() / 10f) + " dB"));

            sb.setLength(0);
            // A null band or the text "-1" both produce an empty value.
            if (mDetailsReport.getBand() != null && !mDetailsReport.getBand().equals("-1")) {
                sb.append(mDetailsReport.getBand());
            } else {
                sb.append("");
            }
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_band), sb.toString()));

            // ARFCN -1 and Integer.MAX_VALUE both mean no value and produce an empty value.
            mDetailsItems.add(new ReportDetails("ARFCN", (mDetailsReport.getArfcn() == -1 || mDetailsReport.getArfcn() == Integer.MAX_VALUE) ?
                    "" : Integer.toString(mDetailsReport.getArfcn())));

            // Neighbour counts are printed without an absence check, so any stored value appears
            // as is.
            mDetailsItems.add(getActivity().getString(R.string.report_details_neighbors_data));
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_lte_neighbors),
                    Integer.toString(mDetailsReport.getNlte())));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_wcdma_neighbors),
                    Integer.toString(mDetailsReport.getNumts())));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_gsm_neighbors),
                    Integer.toString(mDetailsReport.getNgsm())));

            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_strongest_signal),
                    mDetailsReport.getNrssi() == Integer.MAX_VALUE ? "" : Integer.toString(mDetailsReport.getNrssi()) + " dBm"));

            // последний пункт "Загрузка..." заменяется данными станции в асинхронном режиме
            mDetailsItems.add(getActivity().getString(R.string.report_details_bts_file_data));
            // Placeholder row; the details lookup removes the last element, expecting it to be
            // this row, before appending the station rows.
            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_loading), ""));
        }

        return mDetailsItems;
    }

    /**
     * Shows mDetailsItems as getReportDetails left it, so that method must run first; it then
     * starts a lookup for mDetailsReport that replaces the placeholder row.
     */
    private void showReportDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_report_details, null);
        builder.setView(dialogLayout);

        ListView listView = dialogLayout.findViewById(R.id.dialog_report_details_listView);

        // устанавливаем адаптер с созданным массивом для списка View
        mDetailsAdapter = new DetailsDialogViewAdapter(mDetailsItems);
        // The adapter wraps mDetailsItems itself, so rows appended later by the lookup appear
        // after notifyDataSetChanged without a new adapter.
        listView.setAdapter(mDetailsAdapter);

        // добавляем кнопки "Ok" и "Отправить", по завершению диалог закрывается
        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNeutralButton(R.string.dialog_details_email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Items 1 and 2 are the session and date rows written right after the first header
                // by getReportDetails; the subject needs both.
                if (mDetailsItems != null && mDetailsItems.size() > 2) {
                    // формируем тему письма
                    String msgSubject = "";
                    // The instanceof checks keep the subject empty if those positions hold header
                    // strings instead of rows.
                    if (mDetailsItems.get(1) instanceof ReportDetails &&
                            mDetailsItems.get(2) instanceof ReportDetails) {
                        msgSubject = getActivity().getString(R.string.report_details_report_details) +
                                ((ReportDetails) mDetailsItems.get(1)).value +
                                getActivity().getString(R.string.report_details_report_time) +
                                ((ReportDetails) mDetailsItems.get(2)).value;
                    }

                    // формируем данные письма
                    StringBuilder msgBody = new StringBuilder();
                    // Headers are framed by blank lines and each row is written as "name:
                    // value" on its own line, in list order.
                    for (Object item : mDetailsItems) {
                        if (item instanceof String) {
                            msgBody.append("\n");
                            msgBody.append((CharSequence) item);
                            msgBody.append("\n\n");
                        }
                        if (item instanceof ReportDetails) {
                            msgBody.append(((ReportDetails) item).name);
                            msgBody.append(":    ");
                            msgBody.append(((ReportDetails) item).value);
                            msgBody.append("\n");
                        }
                    }

                    // создаем интент для отсылки почты
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // No attachment here: the details travel only as subject and body text.
                    intent.setType("vnd.android.cursor.item/email");
                    intent.putExtra(Intent.EXTRA_SUBJECT, msgSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, msgBody.toString());

                    try {
                        // If no app handles the intent, a toast reports that no mail client
                        // exists.
                        startActivity(Intent.createChooser(intent, getActivity().getString(R.string.mail_chooser)));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The dialog is shown before the lookup starts, so the loading placeholder is visible
        // until the record arrives.
        mDetailsDialog = builder.create();
        mDetailsDialog.show();

        // если отчет найден, запускаем задачу по замене
        // элемента "Загрузка..." на результат запроса данных БД
        if (mDetailsReport != null) {
            // Runs the same station lookup as setHighlights, for mDetailsReport. onDestroy cancels it.
            mGetDetailsBtsRecord = new AsyncTask<Report, Void, BtsRecord>() {
                @Override
                protected BtsRecord doInBackground(Report... reports) {
                    // Uses the report passed to execute, not the field, so the lookup matches the
                    // rows built by getReportDetails even if mDetailsReport changes later.
                    Report report = reports[0];
                    BtsRecord btsRecord = mDataController.getBtsRecord(report);

                    return btsRecord;
                }

                @Override
                protected void onPostExecute(BtsRecord btsRecord) {
                    super.onPostExecute(btsRecord);

                    // An empty list, produced when getReportDetails had no session, is left as it
                    // is and nothing is removed.
                    if (mDetailsItems != null && mDetailsItems.size() > 0) {
                        // убираем элемент сообщения о загрузке
                        mDetailsItems.remove(mDetailsItems.size() - 1);

                        // если данные о станции найдены
                        if (btsRecord != null && btsRecord.getId() > 0) {
                            // добавляем полученные сведения
                            if (mDetailsReport != null && mDetailsReport.getGps() == 1 &&
                                    btsRecord.getSiteLat() != Double.MAX_VALUE && btsRecord.getSiteLong() != Double.MAX_VALUE) {
                                // Distance needs a GPS fix on the report and known station
                                // coordinates; Double.MAX_VALUE marks a missing station
                                // coordinate.
                                float[] dist = new float[2];
                                Location.distanceBetween(mDetailsReport.getLat(), mDetailsReport.getLong(),
                                        btsRecord.getSiteLat(), btsRecord.getSiteLong(), dist);

                                mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_distance),
                                        String.format("%.0f", dist[0]) + getActivity().getString(R.string.report_details_meters)));
                            } else {
                                mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_distance), ""));
                            }

                            // Station fields reuse the same absence markers as reports: null text,
                            // Integer.MAX_VALUE or Double.MAX_VALUE become empty values.
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_band),
                                    btsRecord.getBand() == null ? "" : btsRecord.getBand()));
                            mDetailsItems.add(new ReportDetails("ARFCN", btsRecord.getArfcn() == Integer.MAX_VALUE ?
                                    "" : Integer.toString(btsRecord.getArfcn())));
                            mDetailsItems.add(new ReportDetails("PSC/PCI", btsRecord.getPscPci() == Integer.MAX_VALUE ?
                                    "" : Integer.toString(btsRecord.getPscPci())));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_site_name),
                                    btsRecord.getSiteName() == null ? "" : btsRecord.getSiteName()));

                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_site_latitude),
                                    btsRecord.getSiteLat() == Double.MAX_VALUE ? "" : Double.toString(btsRecord.getSiteLat())));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_site_longitude),
                                    btsRecord.getSiteLong() == Double.MAX_VALUE ? "" : Double.toString(btsRecord.getSiteLong())));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_cell_name),
                                    btsRecord.getCellName() == null ? "" : btsRecord.getCellName()));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_azimuth),
                                    btsRecord.getAzimuth() == Double.MAX_VALUE ? "" : Double.toString(btsRecord.getAzimuth())));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_height),
                                    btsRecord.getHeight() == Double.MAX_VALUE ? "" : Double.toString(btsRecord.getHeight())));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_mech_tilt),
                                    btsRecord.getTiltMech() == Double.MAX_VALUE ? "" : Double.toString(btsRecord.getTiltMech())));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_el_tilt),
                                    btsRecord.getTiltEl() == Double.MAX_VALUE ? "" : Double.toString(btsRecord.getTiltEl())));
                        } else {
                            // When no station is found the same twelve labels are added with empty
                            // values, so the dialog and the mailed text have the same rows either
                            // way.
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_distance), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_band), ""));
                            mDetailsItems.add(new ReportDetails("ARFCN", ""));
                            mDetailsItems.add(new ReportDetails("PSC/PCI", ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_site_name), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_site_latitude), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_site_longitude), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_cell_name), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_azimuth), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_height), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_mech_tilt), ""));
                            mDetailsItems.add(new ReportDetails(getActivity().getString(R.string.report_details_el_tilt), ""));
                        }

                        // уведомляем адаптер об изменениях
                        if (mDetailsAdapter != null) {
                            // The adapter may still be null only if the dialog was never created;
                            // otherwise the new rows are shown immediately.
                            mDetailsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }.execute(mDetailsReport);
        }
    }

    /**
     * Writes the page's reports as KML arrows and returns true only when at least one report with
     * GPS and a ready SIM was found and no IOException occurred. Open and serializer failures show
     * a toast and return false; mKmlMailMessage is set as a side effect.
     */
    private boolean reportsToKml() {
        boolean reportsForKmlFound = false;
        StringBuilder sb = new StringBuilder();
        mKmlMailMessage = "";
        Context appContext = getActivity().getApplicationContext();

        FileOutputStream fileos = null;

        try {
            File sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                    "/NetMonitor/");
            sd.mkdir();
            sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                    "/NetMonitor/kml/");
            sd.mkdir();
            String filePath = sd.getPath();
            File dir = new File(filePath);
            dir.mkdir();
            // The kml folder is passed to FileTools.clearDir before the new file is opened inside
            // it.
            FileTools.clearDir(dir);
            File file = new File(dir, getActivity().getString(R.string.kml_filename));
            // создаём новый файл в виде потока
            fileos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On FileNotFoundException fileos stays null, so the writing block below is skipped
            // and the method returns false.
            Toast.makeText(getActivity(), "File open error", Toast.LENGTH_LONG).show();
        }

        XmlSerializer xmlSerializer = null;

        try {
            // The serializer comes from the platform XmlPullParserFactory; failure leaves it null,
            // which also skips writing.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xmlSerializer = factory.newSerializer();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "XML serialiser error", Toast.LENGTH_LONG).show();
        }

        // Both the stream and the serializer are required; without either the method returns false
        // and the stream, if any, is closed in finally.
        if (xmlSerializer != null && fileos != null) {
            try {
                // берем необходимые общие данные сессии
                if (mDataController != null && mDataController.getCurrentSession() != null &&
                        mDataController.getCurrentSafeReports() != null && mDataController.getCurrentSafeReports().size() > 0) {
                    // Without a session or with an empty page nothing is written, the file stays
                    // empty and the method returns false.
                    Session session = mDataController.getCurrentSession();
                    List<Report> currentsReports = mDataController.getCurrentSafeReports();
                    List<Report> reports = new ArrayList<>();
                    int gsmColor = ContextCompat.getColor(appContext, R.color.colorGsm);
                    int wcdmaColor = ContextCompat.getColor(appContext, R.color.colorWcdma);
                    int lteColor = ContextCompat.getColor(appContext, R.color.colorLteRssi);
                    int badColor = ContextCompat.getColor(appContext, R.color.colorBad);
                    int sosoColor = ContextCompat.getColor(appContext, R.color.colorSoso);
                    int goodColor = ContextCompat.getColor(appContext, R.color.colorGood);
                    int transparentColor = ContextCompat.getColor(appContext, android.R.color.transparent);

                    // Reused buffer for the five corners of one arrow; overwritten for each
                    // report.
                    LatLng[] points = new LatLng[5];

                    for (Report report : currentsReports) {
                        // в KML попадают только отчёты с данными GPS и готовой SIM
                        if (report.getGps() == 1 &&
                                report.getSimState() == TelephonyManager.SIM_STATE_READY) {
                            reports.add(report);
                        }
                    }
                    // Computed before writing; an IOException later resets it to false.
                    reportsForKmlFound = (reports.size() > 0);

                    // Output encoding is fixed at UTF-8, and indentation is enabled right after
                    // the XML declaration.
                    xmlSerializer.setOutput(fileos, "UTF-8");
                    xmlSerializer.startDocument(null, null );
                    xmlSerializer.setFeature ("http://xmlpull.org/v1/doc/features.html#indent-output" , true);

                    xmlSerializer.startTag(null, "kml");
                    xmlSerializer.startTag(null, "Document");
                    xmlSerializer.startTag(null, "name");
                    SimpleDateFormat sdfKml = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    sb.setLength(0);
                    sb.append(session.getSessionName());
                    sb.append(", ");
                    // The document name spans the first and last report of the whole page,
                    // including reports without GPS that are left out of the placemarks.
                    sb.append(sdfKml.format(new Date(currentsReports.get(0).getSysTime())));
                    sb.append(" - ");
                    sb.append(sdfKml.format(new Date(currentsReports.get(currentsReports.size() - 1).getSysTime())));
                    // сохраняем общие данные сессии для темы письма с файлом KML
                    mKmlMailMessage = sb.toString();
                    // и используем их как название документа
                    xmlSerializer.text(mKmlMailMessage);
                    xmlSerializer.endTag(null, "name");

                    // Five polygon styles are defined once and referenced by id from each
                    // placemark; outline 0 draws the arrows without a border.
                    xmlSerializer.startTag(null, "Style");
                    xmlSerializer.attribute(null, "id", "transRedPoly");
                    xmlSerializer.startTag(null, "PolyStyle");
                    xmlSerializer.startTag(null, "color");
                    xmlSerializer.text("ff4040ff");//abgr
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
                    xmlSerializer.text("ff20df20");//abgr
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
                    xmlSerializer.text("ffffdf00");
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
                    xmlSerializer.text("ff00ffff");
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
                    xmlSerializer.text("00000000");
                    xmlSerializer.endTag(null, "color");
                    xmlSerializer.startTag(null, "outline");
                    xmlSerializer.text("0");
                    xmlSerializer.endTag(null, "outline");
                    xmlSerializer.endTag(null, "PolyStyle");
                    xmlSerializer.endTag(null, "Style");

                    String description;
                    String name;
                    // Starts transparent and persists across loop iterations, so a report whose
                    // colour matches no style keeps the style of the previous report.
                    String stypeUrl = "#transTransparentPoly";
                    String date;

                    // для отчётов неизвестной технологии цвет остаётся от предыдущего отчёта
                    int pointColor = 0;
                    // Only filtered reports are placed, and consecutive filtered reports define
                    // each arrow's direction.
                    for (int i = 0; i <  reports.size(); i++) {

                        date = sdfKml.format(new Date(reports.get(i).getSysTime()));
                        sb.setLength(0);

                        // Each technology builds its own placemark name from its identifiers; LTE
                        // also adds the node id and the PCI, WCDMA the PSC.
                        int tech = reports.get(i).getTech();
                        switch (tech) {
                            case CellDataProcessor.GSM:
                                sb.setLength(0);
                                sb.append("GSM, ");
                                sb.append(reports.get(i).getMcc());
                                sb.append(" ");
                                sb.append(reports.get(i).getMnc());
                                sb.append(" ");
                                sb.append(reports.get(i).getLacTac());
                                sb.append(" ");
                                sb.append(reports.get(i).getCid());
                                name = sb.toString();
                                sb.setLength(0);
                                sb.append("RSSI ");
                                // Absent RSSI is printed as "--"; present values are printed as
                                // plain integers.
                                sb.append(reports.get(i).getRssi() == Integer.MAX_VALUE ? "--" : reports.get(i).getRssi());
                                sb.append(" dBm");
                                description = sb.toString();
                                if (!isMapSignalStrength) {
                                    pointColor = gsmColor;
                                } else {
                                    pointColor = CellTools.getRssiColor(appContext,
                                            CellDataProcessor.GSM, reports.get(i).getRssi(), CellDataProcessor.BRIGHT_COLOR);
                                }
                                break;
                            case CellDataProcessor.WCDMA:
                                sb.setLength(0);
                                sb.append("WCDMA, ");
                                sb.append(reports.get(i).getMcc());
                                sb.append(" ");
                                sb.append(reports.get(i).getMnc());
                                sb.append(" ");
                                sb.append(reports.get(i).getLacTac());
                                sb.append(" ");
                                sb.append(reports.get(i).getCid());
                                sb.append(" ");
                                sb.append(reports.get(i).getPscPci());
                                name = sb.toString();
                                sb.setLength(0);
                                sb.append("RSSI ");
                                sb.append(reports.get(i).getRssi() == Integer.MAX_VALUE ? "--" : reports.get(i).getRssi());
                                sb.append(" dBm");
                                description = sb.toString();
                                if (!isMapSignalStrength) {
                                    pointColor = wcdmaColor;
                                } else {
                                    pointColor = CellTools.getRssiColor(appContext,
                                            CellDataProcessor.WCDMA, reports.get(i).getRssi(), CellDataProcessor.BRIGHT_COLOR);
                                }
                                break;
                            case CellDataProcessor.LTE:
                                sb.setLength(0);
                                sb.append("LTE, ");
                                sb.append(reports.get(i).getMcc());
                                sb.append(" ");
                                sb.append(reports.get(i).getMnc());
                                sb.append(" ");
                                sb.append(reports.get(i).getLacTac());
                                sb.append(" ");
                                sb.append(reports.get(i).getNodeId());
                                sb.append(" ");
                                sb.append(reports.get(i).getCid());
                                sb.append(" ");
                                sb.append(reports.get(i).getPscPci());
                                name = sb.toString();
                                sb.setLength(0);
                                sb.append("RSRP ");
                                sb.append(reports.get(i).getRssi() == Integer.MAX_VALUE ? "--" : reports.get(i).getRssi());
                                sb.append(" dBm \n");
                                sb.append("RSRQ ");
                                sb.append(reports.get(i).getRsrq() == Integer.MAX_VALUE ? "--" : reports.get(i).getRsrq());
                                sb.append(" dB \n");
                                sb.append("RSSNR ");
                                // RSSNR is divided by 10 as a double: 125 becomes 12.5.
                                sb.append(reports.get(i).getRssnr() == Integer.MAX_VALUE ? "--" : reports.get(i).getRssnr() / 10d);
                                sb.append(" dB");
                                description = sb.toString();
                                if (!isMapSignalStrength) {
                                    pointColor = lteColor;
                                } else {
                                    pointColor = CellTools.getRssiColor(appContext,
                                            CellDataProcessor.LTE, reports.get(i).getRssi(), CellDataProcessor.BRIGHT_COLOR);
                                }
                                break;
                            // Unknown technology gets empty name and description and leaves
                            // pointColor unchanged from the previous report.
                            default:
                                name = "";
                                description = "";
                                break;
                        }

                        // Colour to style mapping, checked in order so later matches win: GSM or
                        // bad signal is red, WCDMA or good is green, LTE is cyan, so-so is yellow,
                        // transparent is transparent. Example: signal mode with a so-so level
                        // picks the yellow style.
                        if (pointColor == gsmColor || pointColor == badColor) {
                            stypeUrl = "#transRedPoly";
                        }

                        if (pointColor == wcdmaColor || pointColor == goodColor) {
                            stypeUrl = "#transGreenPoly";
                        }

                        if (pointColor == lteColor) {
                            stypeUrl = "#transCyanPoly";
                        }

                        if (pointColor == sosoColor) {
                            stypeUrl = "#transYelowPoly";
                        }

                        if (pointColor == transparentColor) {
                            stypeUrl = "#transTransparentPoly";
                        }

                        // The report's position becomes the base point of its arrow.
                        LatLng startPoint = new LatLng(reports.get(i).getLat(), reports.get(i).getLong());

                        // стрелка направлена по азимуту на следующую точку, для последней точки - на север
                        if (i + 1 < reports.size()) {
                            // The next filtered report sets the direction; dist[1] receives the
                            // initial bearing in degrees from Location.distanceBetween.
                            LatLng stopPoint = new LatLng(reports.get(i + 1).getLat(), reports.get(i + 1).getLong());
                            float[] dist = new float[2];
                            Location.distanceBetween(startPoint.latitude, startPoint.longitude,
                                    stopPoint.latitude, stopPoint.longitude, dist);
                            // Arrow outline: base point, a corner 10 m behind-left at 240 degrees,
                            // the tip 15 m ahead along the bearing, a corner 10 m behind-right at
                            // 120 degrees, and back to the base to close the ring.
                            points[0] = new LatLng(reports.get(i).getLat(), reports.get(i).getLong());
                            points[1] = getPointLatLng(points[0], dist[1], 10,240d);
                            points[2] = getPointLatLng(points[0], dist[1], 15,0d);
                            points[3] = getPointLatLng(points[0], dist[1], 10,120d);
                            points[4] = points[0];
                        } else {
                            // With no following report the bearing is 0, so the last arrow points
                            // north.
                            points[0] = new LatLng(reports.get(i).getLat(), reports.get(i).getLong());
                            points[1] = getPointLatLng(points[0], 0f, 10,240d);
                            points[2] = getPointLatLng(points[0], 0f, 15,0d);
                            points[3] = getPointLatLng(points[0], 0f, 10,120d);
                            points[4] = points[0];
                        }

                        // Each report becomes one Placemark holding the name, the description with
                        // the date on its own line, the style reference and the polygon.
                        xmlSerializer.startTag(null, "Placemark");
                        xmlSerializer.startTag(null, "name");//наименование метки
                        xmlSerializer.text(name);
                        xmlSerializer.endTag(null, "name");
                        xmlSerializer.startTag(null, "description");//описание метки
                        xmlSerializer.text(description + "\n" + date);
                        xmlSerializer.endTag(null, "description");
                        xmlSerializer.startTag(null, "visibility");//видимость
                        xmlSerializer.text("1");
                        xmlSerializer.endTag(null, "visibility");
                        xmlSerializer.startTag(null, "styleUrl");
                        xmlSerializer.text(stypeUrl);
                        xmlSerializer.endTag(null, "styleUrl");
                        xmlSerializer.startTag(null, "Polygon");
                        xmlSerializer.startTag(null, "outerBoundaryIs");
                        xmlSerializer.startTag(null, "LinearRing");
                        xmlSerializer.startTag(null, "coordinates");

                        sb.setLength(0);
                        // KML coordinates are written longitude first, then latitude, as
                        // space-separated pairs.
                        for (int k = 0; k < 5; k++) {
                            sb.append(points[k].longitude);
                            sb.append(",");
                            sb.append(points[k].latitude);
                            sb.append(" ");
                        }
                        xmlSerializer.text(sb.toString());
                        xmlSerializer.endTag(null, "coordinates");
                        xmlSerializer.endTag(null, "LinearRing");
                        xmlSerializer.endTag(null, "outerBoundaryIs");
                        xmlSerializer.endTag(null, "Polygon");
                        xmlSerializer.endTag(null, "Placemark");
                    }

                    xmlSerializer.endTag(null, "Document");
                    xmlSerializer.endTag(null, "kml");
                    // The document is closed and flushed before the stream is closed; the finally
                    // block closes the stream again on every path.
                    xmlSerializer.endDocument();
                    // сбрасываем данные в буфере
                    xmlSerializer.flush();
                    // завершаем запись
                    fileos.close();
                }
            } catch (IOException e) {
                // An IOException anywhere in writing shows a toast and turns the result into
                // false.
                e.printStackTrace();
                Toast.makeText(getActivity(), "KML creation fail", Toast.LENGTH_LONG).show();
                reportsForKmlFound = false;
            } finally {
                // Runs whether writing succeeded or not, so an opened stream is closed even when
                // nothing was written.
                try {
                    if (fileos != null) {
                        fileos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // False also when the page had reports but none with GPS and a ready SIM.
        return reportsForKmlFound;
    }

    // получение координат точки, удалённой от исходной на w метров по азимуту az + decl градусов
    private LatLng getPointLatLng(LatLng source, float decl, double w, double az) {
        // пересчёт расстояния в метрах в градусы широты
        double f = w / 111_111.0;
        // The bearing az + decl is converted to radians; 0 points north and 90 east.
        double d_rad = (az + decl) / 180 * Math.PI;
        double lat = source.latitude + f * Math.cos(d_rad);
        // Longitude degrees shrink with latitude, so the east offset is divided by cos(latitude).
        // Example at latitude 60 with w 10 and az 90: f is about 0.00009, latitude stays,
        // longitude grows by 0.00018.
        double lng = source.longitude + (f * Math.sin(d_rad)) / Math.cos(source.latitude / 180 * Math.PI);
        return new LatLng(lat, lng);
    }

    /**
     * The selection is posted to the list's message queue, so it runs after pending layout such as
     * that triggered by notifyDataSetChanged.
     */
    private void goTablePosition(final int position) {
        mListViewReports.post(new Runnable() {
            @Override
            public void run() {
                // если позиция в начале страницы, показываем самый верх таблицы,
                // иначе выставляем выделенную строку с отступом в 10 строк
                if (position < 10) {
                    // Positions under 10 show the top; otherwise the selected row appears 10 rows
                    // below the top, for example position 25 selects row 15.
                    mListViewReports.setSelectionAfterHeaderView();
                } else {
                    mListViewReports.setSelection(position - 10);
                }
            }
        });
    }

    /**
     * Any previous crosshair is removed first, so a null report or one without GPS simply clears
     * it. mMap.clear in the overlay task also drops the lines, which is why that task calls this
     * again.
     */
    private void setHighlightMarkerToMap(Report report) {
        if (mMap != null && isMapReady) {
            // если ранее были выставлены перпендикулярные линии, удаляем их
            if (mPolylineH != null) {
                mPolylineH.remove();
            }
            if (mPolylineV != null) {
                mPolylineV.remove();
            }

            // No crosshair for reports without a GPS fix.
            if (report != null && report.getGps() == 1) {

                // длина линий перекрестия зависит от масштаба карты
                double distance = 2_500_000 / Math.pow(2, mMap.getCameraPosition().zoom);

                // Arm length shrinks with zoom: at zoom 15, 2,500,000 / 32768 gives about 76 m in
                // each direction.
                LatLng[] points = new LatLng[5];
                points[0] = new LatLng(report.getLat(), report.getLong());
                points[1] = getPointLatLng(points[0], 0f, distance, 0d);
                points[2] = getPointLatLng(points[0], 0f, distance, 180d);
                points[3] = getPointLatLng(points[0], 0f, distance, 90d);
                points[4] = getPointLatLng(points[0], 0f, distance, 270d);

                PolylineOptions lineOptions = new PolylineOptions();
                // The vertical line joins the north and south points, the horizontal line the east
                // and west points, both 1 dp wide in the accent colour.
                lineOptions.color(ContextCompat.getColor(getActivity(), R.color.colorAccent)).width(dpToPx(1)).add(points[1], points[2]);
                mPolylineV = mMap.addPolyline(lineOptions);

                lineOptions = new PolylineOptions();
                lineOptions.color(ContextCompat.getColor(getActivity(), R.color.colorAccent)).width(dpToPx(1)).add(points[3], points[4]);
                mPolylineH = mMap.addPolyline(lineOptions);
            }
        }
    }

    /**
     * Fills the three legend lines from a report and its optional station record; null resets
     * every field to dashes.
     */
    private void setCellDataToLegend(Report report, BtsRecord btsRecord) {
        if (report != null) {
            int markerBgColor = ContextCompat.getColor(getActivity(), R.color.background_material_dark_copy);
            int color = ContextCompat.getColor(getActivity(), android.R.color.white);

            StringBuilder sb = new StringBuilder();

            // строчка об актуальности данных
            String message = "";
            // The last-point note appears only when nothing is selected, that is when the legend
            // shows the page's last report.
            if (!isHighLighted) {
                message = getString(R.string.last_point);
            }

            String arfcnString;
            // ARFCN comes from the report, then from the station record, otherwise "--".
            if (report.getArfcn() != Integer.MAX_VALUE) {
                arfcnString = Integer.toString(report.getArfcn());
            } else if (btsRecord != null && btsRecord.getArfcn() != Integer.MAX_VALUE) {
                arfcnString = Integer.toString(btsRecord.getArfcn());
            } else {
                arfcnString = "--";
            }

            // данные станции
            String distance = "--";
            String cell = "--";
            if (btsRecord != null) {
                // The station cell name is shown unless it is empty; the call expects a non-null
                // name.
                if (!btsRecord.getCellName().equals("")) {
                    cell = btsRecord.getCellName();
                }
                // Distance is shown in whole metres and needs a GPS fix plus known station
                // coordinates.
                if (report.getGps() == 1 && btsRecord.getSiteLat() != Double.MAX_VALUE &&
                        btsRecord.getSiteLong() != Double.MAX_VALUE) {
                    float[] dist = new float[2];
                    Location.distanceBetween(report.getLat(), report.getLong(),
                            btsRecord.getSiteLat(), btsRecord.getSiteLong(), dist);
                    distance = String.format("%.0f", dist[0]);
                }
            }

            String tech1String = "";   // диапазон или технология
            String techString;         // подпись уровня сигнала
            String tech2String;        // уровень сигнала
            String tech3String;        // дополнительные данные и сообщение об актуальности
            String idsString;          // идентификаторы соты
            String lacTac;
            String cid;
            String nodeId;
            String pscPci;

            switch (report.getTech()) {
                case CellDataProcessor.GSM:
                    // Band label order: the report's band unless it equals the UNDEFINED marker,
                    // then the station's band, then the plain technology name. Example: band "900"
                    // gives "G900".
                    tech1String = !report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED)) ? "G" + report.getBand().trim() :
                            (btsRecord != null && !btsRecord.getBand().equals("")) ? "G" + btsRecord.getBand().trim() : "GSM";
                    // GSM and WCDMA LAC is shown only in the range 0 to 65535; LTE TAC below
                    // accepts any non-negative value except Integer.MAX_VALUE.
                    lacTac = report.getLacTac() >= 0 && report.getLacTac() < 65536 ?
                            Integer.toString(report.getLacTac()) : "--";
                    cid = report.getCid() >= 0 && report.getCid() != Integer.MAX_VALUE ?
                            Integer.toString(report.getCid()) : "--";
                    color = ContextCompat.getColor(mAppContext, R.color.colorGsm);
                    markerBgColor = CellTools.getRssiColor(mAppContext, CellDataProcessor.GSM, report.getRssi(), CellDataProcessor.DIMMED_COLOR);

                    tech3String = " " + message;
                    // Values below -1 are printed; -1 and above show "--". Example: -85 gives "-85
                    // dBm", 0 gives "-- dBm".
                    tech2String = (report.getRssi() < -1 ? Integer.toString(report.getRssi()) : "--") + " dBm";
                    idsString = "LAC: " + lacTac +
                            "  CI: " + cid +
                            "  ARFCN: " + arfcnString;
                    techString = "RSSI:";
                    break;
                case CellDataProcessor.WCDMA:
                    tech1String = !report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED)) ? "U" + report.getBand().trim() :
                            (btsRecord != null && !btsRecord.getBand().equals("")) ? "U" + btsRecord.getBand().trim() : "WCDMA";
                    lacTac = report.getLacTac() >= 0 && report.getLacTac() < 65536 ?
                            Integer.toString(report.getLacTac()) : "--";
                    cid = report.getCid() >= 0 && report.getCid() != Integer.MAX_VALUE ?
                            Integer.toString(report.getCid()) : "--";
                    nodeId = report.getNodeId() >= 0 && report.getNodeId() != Integer.MAX_VALUE ?
                            Integer.toString(report.getNodeId()) : "--";
                    pscPci = report.getPscPci() >= 0 && report.getPscPci() != Integer.MAX_VALUE ?
                            Integer.toString(report.getPscPci()) : "--";
                    color = ContextCompat.getColor(mAppContext, R.color.colorWcdma);
                    markerBgColor = CellTools.getRssiColor(mAppContext, CellDataProcessor.WCDMA, report.getRssi(), CellDataProcessor.DIMMED_COLOR);

                    tech3String = " " + message;
                    tech2String = (report.getRssi() < -1 ? Integer.toString(report.getRssi()) : "--") + " dBm";
                    idsString = "LAC: " + lacTac +
                            "  RncId: " + nodeId +
                            "  CI: " + cid +
                            "  PSC: " + pscPci +
                            "  ARFCN: " + arfcnString;
                    techString = "RSSI:";
                    break;
                case CellDataProcessor.LTE:
                    tech1String = !report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED)) ? "L" + report.getBand().trim() :
                            (btsRecord != null && !btsRecord.getBand().equals("")) ? "L" + btsRecord.getBand().trim() : "LTE";
                    lacTac = report.getLacTac() >= 0 && report.getLacTac() != Integer.MAX_VALUE ?
                            Integer.toString(report.getLacTac()) : "--";
                    cid = report.getCid() >= 0 && report.getCid() != Integer.MAX_VALUE ?
                            Integer.toString(report.getCid()) : "--";
                    nodeId = report.getNodeId() >= 0 && report.getNodeId() != Integer.MAX_VALUE ?
                            Integer.toString(report.getNodeId()) : "--";
                    pscPci = report.getPscPci() >= 0 && report.getPscPci() != Integer.MAX_VALUE ?
                            Integer.toString(report.getPscPci()) : "--";
                    color = ContextCompat.getColor(mAppContext, R.color.colorLteRssi);
                    markerBgColor = CellTools.getRssiColor(mAppContext, CellDataProcessor.LTE, report.getRssi(), CellDataProcessor.DIMMED_COLOR);

                    // недопустимые значения RSSNR для LTE: 255, а также 1000 и выше
                    String rssnr = report.getRssnr() != 255 && report.getRssnr() < 1000 ?
                            String.format("%.1f", report.getRssnr() / 10f) : "--";
                    // RSRQ is shown only when negative. RSSNR uses the default locale and one
                    // decimal, so 125 prints as 12.5 with the locale's decimal separator.
                    tech3String = "RSRQ: " + (report.getRsrq() < 0 ? Integer.toString(report.getRsrq()) : "--") + " dB" +
                            "  RSSNR: " + rssnr + " dB " + message;
                    tech2String = (report.getRssi() < -1 ? Integer.toString(report.getRssi()) : "--") + " dBm";
                    idsString = "TAC: " + lacTac +
                            "  eNodebId: " + nodeId +
                            "  CI: " + cid +
                            "  PCI: " + pscPci +
                            "  ARFCN: " + arfcnString;
                    techString = "RSRP:";
                    break;
                // Unknown technology leaves the band line empty and keeps the white text colour
                // and dark marker background set above.
                default:
                    techString = "";
                    tech2String = "";
                    tech3String = "";
                    idsString = "";
                    break;
            }

            // The third line combines the distance in metres with the cell name, each "--" when
            // unknown.
            sb.setLength(0);
            sb.append(getString(R.string.fragment_graph_distance));
            sb.append(distance);
            sb.append(getString(R.string.report_details_meters));
            sb.append(getString(R.string.fragment_graph_cell));
            sb.append(cell);
            distance = sb.toString();

            mTxtViewRssiInfo11.setText(tech1String);                    // диапазон или технология
            mTxtViewRssiInfo11.setTextColor(color);
            mTxtViewRssiInfo12.setText(techString);                     // RSSI или RSRP
            mTxtViewRssiInfo13.setText(tech2String);                    // dBm
            mTxtViewRssiInfo13.setBackgroundColor(markerBgColor);       // цвет уровня сигнала
            mTxtViewRssiInfo14.setText(tech3String);                    // дополнительная строка LTE и сообщение об актуальности
            mTxtViewRssiInfo2.setText(idsString);                       // LAC CID и eNodebId для LTE
            mTxtViewRssiInfo3.setText(distance);                        // дистанция до базовой станции и название соты
        } else {
            // Reset state used when no report is available or the selection is cleared.
            mTxtViewRssiInfo11.setText("-----");
            mTxtViewRssiInfo12.setText("-----");
            mTxtViewRssiInfo13.setText("-----");
            mTxtViewRssiInfo14.setText("-----");
            mTxtViewRssiInfo2.setText("-----");
            mTxtViewRssiInfo3.setText("-----");
        }
    }

    /**
     * Rewrites the three legend swatches for the current mode: signal quality levels or the three
     * technologies.
     */
    private void setMapLegend() {
        if (isMapSignalStrength) {
            mTextViewMapLegendColor1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorGood));
            mTextViewMapLegendValue1.setText(R.string.good);
            mTextViewMapLegendColor2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSoso));
            mTextViewMapLegendValue2.setText(R.string.not_bad);
            mTextViewMapLegendColor3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBad));
            mTextViewMapLegendValue3.setText(R.string.bad);
        } else {
            mTextViewMapLegendColor1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorLteRssi));
            mTextViewMapLegendValue1.setText("LTE");
            mTextViewMapLegendColor2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWcdma));
            mTextViewMapLegendValue2.setText("WCDMA");
            mTextViewMapLegendColor3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorGsm));
            mTextViewMapLegendValue3.setText("GSM");
        }
    }

    /**
     * Entry point for all map redraws; does nothing until the map is ready and after the view is
     * destroyed.
     */
    public void updateMap(boolean moveCamera) {
        if (mMap != null && mSupportMapFragment != null && isMapReady) {
            setMapData(moveCamera);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference change re-reads the signal mode, but neither the legend nor the map is
        // redrawn here.
        isMapSignalStrength = mSettings.isMapSignalStrength();
    }

    // сдвиг просматриваемой страницы на заданное число страниц
    private void loadDataAtPagesShift(int shift) {
        // Moves by whole pages from the controller's current start. With page size 100 and 500
        // rows: start 400 plus one page gives 500, which is at or past the end, so 410 is loaded;
        // start 50 minus one page gives -50, clamped to 0.
        if (mDataController != null) {
            // получаем общий размер отчёта
            Session session = mDataController.getCurrentSession();

            // для определения текущей и максимально возможной позиции необходим размер страницы и размер сессии
            int pageSize = mSettings.getPageSize();

            // Without a session the size stays 0, but no load happens because the session check
            // below fails.
            int tableSize = 0;
            if (session != null) {
                tableSize = session.getGsmRepNum() + session.getUmtsRepNum() +
                        session.getLteRepNum() + session.getUnknRepNum();
            }

            // получаем позицию начальной строки (стартовой позиции списка)
            int startPosition = mDataController.getStartPosition() + shift * pageSize;
            // если вышли за конец сессии, загружаем последнюю страницу со сдвигом в 10 строк
            if (startPosition >= tableSize) {
                // For a session shorter than a page this goes negative, for example 30 - 100 + 10
                // = -60, and the check below turns it into 0.
                startPosition = tableSize - mSettings.getPageSize() + 10;
            }
            // устанавливаем сдвиг если дошли до начала файла
            if (startPosition < 0) {
                startPosition = 0;
            }

            // While the controller is locked by another load the request is dropped and the
            // blocking UI is hidden at once.
            if (!mDataController.isAsyncLocked() && session != null)
            {
                mDataController.loadSessionWithData(session.getId(), pageSize, startPosition);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                mFrameLayoutBlocking.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Unlike paging, the position is passed through unchanged; the seek bar handler has already
     * adjusted it near the end.
     */
    private void loadDataAtPosition(int startPosition) {
        if (mDataController != null) {
            Session session = mDataController.getCurrentSession();

            // указываем размер выборки
            int pageSize = mSettings.getPageSize();

            // The same lock and session checks as in paging; a refused load only hides the
            // blocking UI.
            if (!mDataController.isAsyncLocked() && session != null)
            {
                mDataController.loadSessionWithData(session.getId(), pageSize, startPosition);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                mFrameLayoutBlocking.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Keeps the seek bar in step with the controller's start row; called after each data change
     * and on resume.
     */
    private void setSeekBarCurrentPosition() {
        if (mDataController != null) {
            // получаем общий размер отчёта и выставляем его на позиции метки
            Session session = mDataController.getCurrentSession();
            if (session != null) {
                // максимум ползунка - размер сессии минус размер страницы,
                // если сессия меньше страницы выставляем 0
                int tableSize = session.getGsmRepNum() + session.getUmtsRepNum() +
                        session.getLteRepNum() + session.getUnknRepNum();
                // The maximum is total rows minus page size, floored at 0: 500 rows with page size
                // 100 give 400, while 50 rows give 0.
                mSeekBar.setMax(tableSize - mSettings.getPageSize() >= 0 ? tableSize - mSettings.getPageSize() : 0);
                mSeekBar.setProgress(mDataController.getStartPosition());
                mSeekBar.invalidate();
            } else {
                // если сессии нет
                mSeekBar.setMax(0);
                mSeekBar.setProgress(0);
                mSeekBar.invalidate();
            }
        }
    }

    private void initLineChart(LineChart chart) {
        // отключаем масштабирование, перетаскивание, описание и легенду
        chart.setNoDataText(getActivity().getString(R.string.chart_no_data_for_graph));
        // Drag, scale, pinch and double-tap zoom are all off, so a touch on a chart only selects a
        // point.
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPinchZoom(false);
        chart.setDescription(null);

        // Text colour and the lighter grid and axis-line colour are resolved once and shared by
        // all three axes.
        int chartAccentColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.graphTextColor);
        int chartAccentLightColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.axisGridsColor);

        // X-AXIS
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(chartAccentColor);
        xAxis.setGridLineWidth(0.5f);
        xAxis.setGridColor(chartAccentLightColor);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(chartAccentLightColor);
        // setSpaceBetweenLabels below starts from the configured page size; updateData later
        // narrows it to the number of loaded points.
        xAxis.setAvoidFirstLastClipping(false);
        // расстановка меток по оси X
        setSpaceBetweenLabels(chart, mSettings.getPageSize());

        // Y-AXIS LEFT
        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setTextColor(chartAccentColor);
        axisLeft.setGridLineWidth(0.5f);
        axisLeft.setGridColor(chartAccentLightColor);
        axisLeft.setAxisLineWidth(1f);
        axisLeft.setAxisLineColor(chartAccentLightColor);
        // Left-axis labels step by at least 1 and use the space-grouped formatter.
        axisLeft.setGranularity(1f);
        axisLeft.setGranularityEnabled(true);

        axisLeft.setValueFormatter(new MyYAxisValueFormatter());

        // Y-AXIS RIGHT
        YAxis axisRight = chart.getAxisRight();
        axisRight.setTextColor(chartAccentColor);
        // The right axis allows steps of 0.1 and draws no grid lines; the state chart hides its
        // labels anyway.
        axisRight.setGranularity(0.1f);
        axisRight.setGranularityEnabled(true);
        axisRight.setAxisLineWidth(1f);
        axisRight.setAxisLineColor(chartAccentLightColor);
        axisRight.setDrawGridLines(false);

        // LEGEND
        chart.getLegend().setTextColor(Color.WHITE);
        // The legend colour is set even though the legend is then disabled.
        chart.getLegend().setEnabled(false);

        chart.invalidate();
    }

    private void setSpaceBetweenLabels(LineChart chart, int pageSize) {
        // Label step grows in multiples of 5 until pageSize / step is 9 or less. Example: 100 rows
        // tries 5 and 10, giving 20 and 10 labels, then settles on 15, giving 6.
        int spaceBetweenLabel = 5;
        // шаг меток кратен 5 и подбирается так, чтобы меток было не больше 10
        while (pageSize / spaceBetweenLabel > 9) {
            // With integer division, 40 rows keep step 5 (40 / 5 = 8) and 50 rows move to step 10.
            spaceBetweenLabel = spaceBetweenLabel + 5;
        }

        // Label count is one more than the number of full steps: 100 rows with step 15 give 7
        // labels, 40 rows with step 5 give 9.
        chart.getXAxis().setLabelCount(pageSize / spaceBetweenLabel + 1);
        chart.getXAxis().setGranularity(spaceBetweenLabel);
        chart.getXAxis().setGranularityEnabled(true);
    }

    /**
     * Exposes the chart that every programmatic selection in this fragment is routed through.
     */
    public LineChart getRssiChart() {
        return mRssiChart;
    }

    // обновляет графики, таблицу и легенду по текущим данным контроллера
    public void updateData() {
        // Both lists are emptied first, so even an early return leaves the table with no rows.
        mReports.clear();
        mUpdatedReports.clear();
        // графики ещё не созданы
        if (mRssiChart == null || mGraphRssi == null || mNeigborsChart == null ||
                mGraphNeigbors == null || mStateChart == null || mGraphState == null ||
                mDataChart == null || mGraphData == null) {
            // Early return while any chart or graph object is missing.
            return;
        }

        // если данные есть
        if(mDataController != null && mDataController.getCurrentSafeReports().size() > 0) {
            // The page is copied into both lists: mUpdatedReports for lookups here, mReports as
            // the table's backing list.
            mUpdatedReports.addAll(mDataController.getCurrentSafeReports());
            // сохраняем данные последней записи для заполнения легенды
            mLastReport = mUpdatedReports.get(mUpdatedReports.size() - 1);
            // сохраняем данные первой записи для отображения времени начала
            mFirstReport = mUpdatedReports.get(0);
            // The controller's station record for the page is kept to fill the legend whenever no
            // point is selected.
            mLastBtsRecord = mDataController.getCurrentBtsRecord();
            mReports.addAll(mDataController.getCurrentSafeReports());

            // The table is refreshed only when visible; the toggle button notifies it when
            // switching to the table.
            if (isTableView) {
                mListAdapter.notifyDataSetChanged();
            }

            // число точек на графике - размер страницы или число загруженных записей, если их меньше
            int count = mSettings.getPageSize() > mUpdatedReports.size() ? mUpdatedReports.size() : mSettings.getPageSize();

            // устанавливаем время старта если есть сохранённые отчёты
            mTxtViewStartTime.setText(mSdfTime.format(new Date(mFirstReport.getSysTime())));

            // Each graph refills its data from the controller. When the chart already holds data
            // it is only notified rather than given new data, and setData is used after clear()
            // has left it empty. Example for the count used below: page size 100 with 40 loaded
            // reports gives 40.
            mGraphRssi.fillGraph(mDataController);
            if (mRssiChart.getData() == null) {
                mRssiChart.setData(mGraphRssi.getLineData());
            } else {
                mRssiChart.notifyDataSetChanged();
            }
            // Label spacing follows the number of points actually shown, not the configured page
            // size.
            setSpaceBetweenLabels(mRssiChart, count);
            mRssiChart.invalidate();

            mGraphNeigbors.fillGraph(mDataController);
            if (mNeigborsChart.getData() == null) {
                mNeigborsChart.setData(mGraphNeigbors.getLineData());
            } else {
                mNeigborsChart.notifyDataSetChanged();
            }
            setSpaceBetweenLabels(mNeigborsChart, count);
            mNeigborsChart.invalidate();

            mGraphState.fillGraph(mDataController);
            if (mStateChart.getData() == null) {
                mStateChart.setData(mGraphState.getLineData());
            } else {
                mStateChart.notifyDataSetChanged();
            }
            setSpaceBetweenLabels(mStateChart, count);
            mStateChart.invalidate();

            mGraphData.fillGraph(mDataController);
            if (mDataChart.getData() == null) {
                mDataChart.setData(mGraphData.getLineData());
            } else {
                mDataChart.notifyDataSetChanged();
            }
            setSpaceBetweenLabels(mDataChart, count);
            mDataChart.invalidate();

            mSeekBar.invalidate();

            // если точка была выделена, восстанавливаем выделение на новой странице
            if(isHighLighted && mReportHighlighted != null) {
                // The previously selected report is searched by id on the new page; setHighlights
                // with updateMap false restores the selection and legend without moving the map.
                boolean isReportFound = false;
                for (int i = 0; i < mUpdatedReports.size(); i++) {
                    if (mReportHighlighted.getId() == mUpdatedReports.get(i).getId()) {
                        // If the same id appeared twice, the second call would be ignored because
                        // the first lookup already set isAsyncTaskRunning.
                        setHighlights(i, false);
                        isReportFound = true;
                    }
                }
                // если выделенного отчёта на странице нет
                if (!isReportFound) {
                    // снимаем выделение с графиков
                    mRssiChart.highlightValue(0, -1, true);
                    // заполняем легенду данными последней записи
                    setCellDataToLegend(mLastReport, mLastBtsRecord);
                    // сбрасываем указатель на выделенный отчёт
                    mReportHighlighted = null;
                }
            } else {
                // заполняем легенду данными последней записи
                setCellDataToLegend(mLastReport, mLastBtsRecord);
                // сбрасываем указатель на выделенный отчёт
                mReportHighlighted = null;
                mBtsRecordHighlighted = null;
            }
        } else {
            // сбрасываем время старта
            mTxtViewStartTime.setText("--:--:--");

            // Empty page: every graph and chart is cleared and the selection state is fully reset.
            mGraphRssi.clearGraph();
            mRssiChart.clear();
            mRssiChart.invalidate();

            mGraphNeigbors.clearGraph();
            mNeigborsChart.clear();
            mNeigborsChart.invalidate();

            mGraphState.clearGraph();
            mStateChart.clear();
            mStateChart.invalidate();

            mGraphData.clearGraph();
            mDataChart.clear();
            mDataChart.invalidate();

            mSeekBar.invalidate();
            // снимаем выделение с графиков
            mRssiChart.highlightValue(0, -1, true);
            // заполняем легенду исходным состоянием
            setCellDataToLegend(null, null);
            mReportHighlighted = null;
            mBtsRecordHighlighted = null;
            isHighLighted = false;
        }
    }

    /**
     * Рисует точки отчётов и станцию на оверлее карты. При необходимости перемещает камеру так,
     * чтобы были видны все точки с данными GPS и станция.
     */
    private void setMapData(boolean isMoveCamera) {
        // Works on a copy of the report list, which the background render task receives, so the
        // controller's list is not read from that thread.
        List<Report> reports = new ArrayList<>();
        BtsRecord currentBtsRecord;

        // While a point is selected the station shown belongs to that point; otherwise it is the
        // controller's station for the page.
        if (isHighLighted) {
            currentBtsRecord = mBtsRecordHighlighted;
        } else {
            currentBtsRecord = mDataController.getCurrentBtsRecord();
        }

        // работаем с копией списка отчётов
        reports.addAll(mDataController.getCurrentSafeReports());

        // Reset so a station from an earlier render is not drawn when the current record has no
        // coordinates.
        mSitePoint = null;

        boolean isGpsFound = false;
        int actualIndex = -1;

        // Sentinels outside the valid latitude and longitude ranges, so the first included point
        // replaces them.
        double minLat = 1000;
        double maxLat = -1000;
        double minLong = 1000;
        double maxLong = -1000;

        // определяем границы области с точками GPS и последнюю точку с GPS
        for (int i=0; i < reports.size(); i++) {
            Report report = reports.get(i);

            // Only GPS reports widen the bounds; actualIndex ends on the last GPS report of the
            // page.
            if (report.getGps() == 1) {
                isGpsFound = true;

                if (report.getLat() < minLat) {
                    minLat = report.getLat();
                }
                if (report.getLat() > maxLat) {
                    maxLat = report.getLat();
                }
                if (report.getLong() < minLong) {
                    minLong = report.getLong();
                }
                if (report.getLong() > maxLong) {
                    maxLong = report.getLong();
                }
                actualIndex = i;
            }

            // если координаты станции известны, включаем их в границы области
            if (currentBtsRecord != null && currentBtsRecord.getSiteLat() != Double.MAX_VALUE &&
                    currentBtsRecord.getSiteLong() != Double.MAX_VALUE) {
                // The station check sits inside the loop, so it runs once per report and is
                // skipped entirely for an empty list; mSitePoint then stays null.
                mSitePoint = new LatLng(currentBtsRecord.getSiteLat(), currentBtsRecord.getSiteLong());

                if (currentBtsRecord.getSiteLat() < minLat) {
                    minLat = currentBtsRecord.getSiteLat();
                }
                if (currentBtsRecord.getSiteLat() > maxLat) {
                    maxLat = currentBtsRecord.getSiteLat();
                }
                if (currentBtsRecord.getSiteLong() < minLong) {
                    minLong = currentBtsRecord.getSiteLong();
                }
                if (currentBtsRecord.getSiteLong() > maxLong) {
                    maxLong = currentBtsRecord.getSiteLong();
                }
            }
        }

        LatLng currentLatLng = null;

        // The position of the last GPS report becomes the point the camera must keep in view.
        if (isGpsFound) {
            currentLatLng = new LatLng(reports.get(actualIndex).getLat(), reports.get(actualIndex).getLong());
        }

        // Set when the camera moves; drawing is then left to the camera-idle callback, which calls
        // updateMap(false).
        boolean isCameraMoved = false;

        // The camera is moved only on request and only when there is at least one GPS point or a
        // station point.
        if (isMoveCamera && (isGpsFound || mSitePoint != null)) {
            // получаем границы видимой области карты
            LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

            // желаемые границы с небольшим запасом
            LatLngBounds newLatLngBounds = new LatLngBounds(
                    new LatLng(minLat - 0.0005, minLong - 0.0005),
                    new LatLng(maxLat + 0.0005, maxLong + 0.0005));

            // The margin adds 0.0005 degrees on each side, about 55 m of latitude, to the data
            // bounds.
            int width = getResources().getDisplayMetrics().widthPixels;
            int padWidth = 0;

            // если данные GPS не доступны, центрируем на базовой станции с большим отступом
            if (isGpsFound) {
                // Padding is 12 percent of screen width with GPS and 35 percent when centring on
                // the station alone: 129 px and 378 px on a 1080 px screen.
                padWidth = (int)(width * 0.12);
            } else {
                padWidth = (int)(width * 0.35);
                currentLatLng = mSitePoint;
            }

            // если текущая точка вне видимой области или центр области вне желаемых границ,
            // перемещаем камеру
            if (!latLngBounds.contains(currentLatLng) ||
                    !newLatLngBounds.contains(latLngBounds.getCenter())) {
                // Fits the data bounds into a square width by width area with the chosen padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(newLatLngBounds, width, width, padWidth);
                mMap.moveCamera(cu);
                isCameraMoved = true;
            } else {
                // перемещаем камеру также, если станция вне видимой области
                if (currentBtsRecord != null && currentBtsRecord.getSiteLat() != Double.MAX_VALUE &&
                        currentBtsRecord.getSiteLong() != Double.MAX_VALUE) {
                    // Even with the current point visible, the camera also moves when the station
                    // point lies outside the visible region.
                    mSitePoint = new LatLng(currentBtsRecord.getSiteLat(), currentBtsRecord.getSiteLong());
                    if (!latLngBounds.contains(mSitePoint)) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(newLatLngBounds, width, width, padWidth);
                        mMap.moveCamera(cu);
                        isCameraMoved = true;
                    }
                }
            }
        }

        // если камера перемещена, отрисовка произойдёт по событию onCameraIdle
        if (!isCameraMoved && mBmpMapOverlay != null && mMapOverlayCanvas != null && !isMapApdating) {
            // получаем ширину и высоту видимой области карты
            Projection map = mMap.getProjection();
            // The visible region's corners give the overlay's pixel size, because screen
            // coordinates start at the top-left of the map view.
            LatLngBounds bounds = map.getVisibleRegion().latLngBounds;

            // The north-east corner's x is the width and the south-west corner's y is the height,
            // in pixels.
            int width = map.toScreenLocation(bounds.northeast).x;  // размер по ширине
            int height = map.toScreenLocation(bounds.southwest).y; // размер по высоте

            // если размеры битмапа не совпадают с размерами видимой области карты, создаём новый;
            // нулевые размеры пропускаем
            if ((height != mBmpMapOverlay.getHeight() || width != mBmpMapOverlay.getWidth()) &&
                height > 0 && width > 0) {
                // The old bitmap is recycled before a new one of the matching size is allocated;
                // zero sizes keep the old bitmap.
                mBmpMapOverlay.recycle();
                mBmpMapOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mMapOverlayCanvas = new Canvas(mBmpMapOverlay);
            }

            // очищаем битмап с предыдущей отрисовкой
            mMapOverlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

            // Nothing is drawn without a GPS point or a station; the else branch just clears the
            // map.
            if (isGpsFound || mSitePoint != null) {
                // The accuracy circle is drawn on the UI thread before the task starts, so the
                // task's dots are drawn on top of it.
                if (isGpsFound) {
                    // круг точности определения координат для последней точки с GPS:
                    // радиус в пикселях пропорционален отношению точности к диагонали видимой области
                    float[] results = new float[1];
                    // results[0] is the map's visible diagonal in metres.
                    Location.distanceBetween(bounds.northeast.latitude,    bounds.northeast.longitude,
                            bounds.southwest.latitude, bounds.southwest.longitude, results);

                    // Pixel diagonal of the overlay bitmap.
                    double diagonal = Math.sqrt(
                            mBmpMapOverlay.getWidth() * mBmpMapOverlay.getWidth() +
                                    mBmpMapOverlay.getHeight() * mBmpMapOverlay.getHeight());
                    // Radius equals pixel diagonal times accuracy over metre diagonal. Example:
                    // 1080 by 1500 px gives about 1848 px; with a 3000 m diagonal and 25 m
                    // accuracy the radius is about 15 px.
                    diagonal = diagonal * reports.get(actualIndex).getAccur() / results[0];

                    // The 0x41000000 + Color.WHITE argument is the filter mask that
                    // addCircleToBitmap ANDs with the point colour.
                    addCircleToBitmap(map, mMapOverlayCanvas, reports.get(actualIndex),
                            (float)(diagonal), 0x41000000 + Color.WHITE, false);
                }

                // Dots and the station are drawn off the UI thread into the shared canvas, then
                // the bitmap is placed on exactly the visible bounds used for the projection, so
                // its pixels line up with the map.
                new AsyncTask<Object, Void, GroundOverlayOptions>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Set before the background work begins, so later setMapData calls skip
                        // drawing until onPostExecute clears it.
                        isMapApdating = true;
                    }

                    @Override
                    protected GroundOverlayOptions doInBackground(Object... objects) {
                        Projection map = (Projection) objects[0];
                        Canvas canvas = (Canvas) objects[1];
                        // The list from setMapData is an ArrayList, so this unchecked cast matches
                        // the object passed to execute.
                        ArrayList<Report> reports = (ArrayList<Report>) objects[2];

                        // рисуем точки отчётов с данными GPS
                        int dotSize = dpToPx(5);
                        // Each GPS report gets a filled dot 5 dp in radius, coloured by technology
                        // or signal level.
                        for (int i = 0; i < reports.size(); i++) {
                            Report report = reports.get(i);
                            if (report.getGps() == 1) {
                                addCircleToBitmap(map, canvas, report, (float) dotSize,
                                        Color.WHITE, false);

                                // A black ring marks the last report of the page, but only when
                                // that report has a GPS fix.
                                if (i == reports.size() - 1) {
                                    // последний элемент - кольцо вокруг точки
                                    addCircleToBitmap(map, canvas, report, (float) dotSize,
                                            Color.WHITE, true);
                                }
                            }
                        }

                        // Station icon and connecting line are drawn only when a station point was
                        // found.
                        if (mSitePoint != null) {
                            Report lastReport = null;
                            if (isHighLighted) {
                                // если точка выделена, используем выделенный отчёт
                                lastReport = mReportHighlighted;
                            } else {
                                // иначе используем последний из списка доступных отчётов
                                if (reports.size() > 0) {
                                    lastReport = reports.get(reports.size() - 1);
                                }
                            }

                            // значок станции зависит от технологии отчёта
                            Bitmap bitmap = null;
                            // Without a report the technology stays -1, which selects the
                            // unknown-technology icon.
                            int tech = -1;
                            if (lastReport != null) {
                                tech = lastReport.getTech();
                            }
                            switch (tech) {
                                case CellDataProcessor.GSM:
                                    bitmap = mSiteBitmapGsm;
                                    break;
                                case CellDataProcessor.WCDMA:
                                    bitmap = mSiteBitmapWcdma;
                                    break;
                                case CellDataProcessor.LTE:
                                    bitmap = mSiteBitmapLte;
                                    break;
                                default:
                                    bitmap = mSiteBitmapUnknown;
                                    break;
                            }

                            // Half sizes centre the icon on the station's screen position.
                            int w2 = bitmap.getWidth() / 2;
                            int h2 = bitmap.getHeight() / 2;

                            // The station is placed through the same projection as the dots.
                            canvas.drawBitmap(bitmap,
                                    map.toScreenLocation(mSitePoint).x - w2,
                                    map.toScreenLocation(mSitePoint).y - h2,
                                    null);

                            // линия от точки отчёта до станции
                            if (lastReport != null && lastReport.getGps() == 1) {
                                LatLng currentPoint = new LatLng(lastReport.getLat(),
                                        lastReport.getLong());

                                // The line runs from the highlighted or last report to the
                                // station, in the accent colour, 1 dp wide, and needs a GPS fix on
                                // that report.
                                Paint paint = new Paint();
                                paint.setColor(ContextCompat.getColor(mAppContext, R.color.colorAccent));
                                paint.setAntiAlias(true);
                                paint.setStrokeWidth(dpToPx(1));
                                canvas.drawLine(map.toScreenLocation(currentPoint).x,
                                        map.toScreenLocation(currentPoint).y,
                                        map.toScreenLocation(mSitePoint).x,
                                        map.toScreenLocation(mSitePoint).y,
                                        paint);
                            }
                        }

                        // Built from the field mBmpMapOverlay, the bitmap behind the canvas passed
                        // in, so it holds everything drawn above.
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mBmpMapOverlay);
                        return new GroundOverlayOptions()
                                .image(bitmapDescriptor)
                                .positionFromBounds(bounds)
                                .zIndex(-1)
                                .clickable(false);
                    }

                    @Override
                    protected void onPostExecute(GroundOverlayOptions options) {
                        super.onPostExecute(options);

                        // заменяем содержимое карты сформированным слоем
                        if (mMap != null && mSupportMapFragment != null && isMapReady) {
                            // clear() removes the previous overlay and the crosshair lines, which
                            // is why the crosshair is redrawn just below.
                            mMap.clear();
                            mMapOverlay = mMap.addGroundOverlay(options);

                            // восстанавливаем перекрестие на выделенной точке
                            if (isHighLighted && mReportHighlighted != null) {
                                setHighlightMarkerToMap(mReportHighlighted);
                            }
                        }

                        // Cleared even when the map is gone, so later renders are not blocked.
                        isMapApdating = false;
                    }
                }.execute(map, mMapOverlayCanvas, reports);
            } else {
                // No GPS points and no station: only the map's own content remains.
                if (mMap != null && mSupportMapFragment != null && isMapReady) {
                    // если нет ни точек GPS, ни станции, чистим карту
                    mMap.clear();
                }
            }
        }
    }

    /**
     * Draws one report as a circle: a filled dot in the report's colour masked by filter, or with
     * transparent true a black outline ring.
     */
    private void addCircleToBitmap(Projection map, Canvas canvas, Report report,
                                      float dotSize, int filter, boolean transparent) {
        Paint paint = new Paint();
        paint.setStrokeWidth(dpToPx(0.5));
        paint.setAntiAlias(true);

        // цвет круга зависит от технологии или от уровня сигнала
        int tech = report.getTech();
        // Fixed default colour value kept for reports of any other technology.
        int pointColor = -8355712;

        switch (tech) {
            case CellDataProcessor.GSM:
                pointColor = isMapSignalStrength ? CellTools.getRssiColor(mAppContext,
                        CellDataProcessor.GSM, report.getRssi(), CellDataProcessor.BRIGHT_COLOR) :
                        ContextCompat.getColor(getActivity(), R.color.colorGsm);
                break;
            case CellDataProcessor.WCDMA:
                pointColor = isMapSignalStrength ? CellTools.getRssiColor(mAppContext,
                        CellDataProcessor.WCDMA, report.getRssi(), CellDataProcessor.BRIGHT_COLOR) :
                        ContextCompat.getColor(getActivity(), R.color.colorWcdma);
                break;
            case CellDataProcessor.LTE:
                pointColor = isMapSignalStrength ? CellTools.getRssiColor(mAppContext,
                        CellDataProcessor.LTE, report.getRssi(), CellDataProcessor.BRIGHT_COLOR) :
                        ContextCompat.getColor(getActivity(), R.color.colorLteRssi);
                break;
        }

        // кольцо рисуется чёрным контуром, точка - цветом, ограниченным маской filter
        if (transparent) {
            // A ring uses stroke style with the 0.5 dp width set above; a dot uses the default
            // fill.
            paint.setStyle(Paint.Style.STROKE);
        }

        // filter is ANDed with the colour, so bits cleared in the mask are cleared in the result;
        // for the ring the colour is black regardless of filter.
        paint.setColor(transparent ? Color.BLACK : pointColor & filter);

        // The circle is centred at the report's projected screen position.
        LatLng oldPoint = new LatLng(report.getLat(), report.getLong());

        canvas.drawCircle(map.toScreenLocation(oldPoint).x, map.toScreenLocation(oldPoint).y,
                dotSize, paint);
    }

    public int dpToPx(double dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 5 dp at density 2.625 gives
        // 13.625, hence 13 px.
        return (int) (dp * getActivity().getResources().getDisplayMetrics().density + 0.5);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * The getters expose the selection state, the map and the scale bar.
     */
    public Report getReportHighlighted() {
        return mReportHighlighted;
    }

    public boolean isHighLighted() {
        return isHighLighted;
    }

    public ScaleBar getScaleBar() {
        return mScaleBar;
    }

    /**
     * Table rows for mReports; clicks go through the RSSI chart so selection works the same as
     * tapping a chart.
     */
    private class TableViewAdapter extends ArrayAdapter<Report> {
        public TableViewAdapter(List<Report> reports) {
            super(getActivity(), 0, reports);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused as they are, so each branch below sets its fields
            // again.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_graph_table_item,
                        null);
            }

            TextView textView_Id = convertView.findViewById(R.id.fragment_graph_table_item_textView_no);
            TextView textView_Band = convertView.findViewById(R.id.fragment_graph_table_item_textView_tech);
            TextView textView_Rssi = convertView.findViewById(R.id.fragment_graph_table_item_textView_rssi);
            TextView textView_Rsrq = convertView.findViewById(R.id.fragment_graph_table_item_textView_rsrq);
            TextView textView_Op = convertView.findViewById(R.id.fragment_graph_table_item_textView_mccmnc);
            TextView textView_LacTac = convertView.findViewById(R.id.fragment_graph_table_item_textView_lactac);
            TextView textView_NodeId = convertView.findViewById(R.id.fragment_graph_table_item_textView_node);
            TextView textView_CId = convertView.findViewById(R.id.fragment_graph_table_item_textView_cid);
            TextView textView_PscPci = convertView.findViewById(R.id.fragment_graph_table_item_textView_pscpci);
            TextView textView_CId_Change = convertView.findViewById(R.id.fragment_graph_table_item_textView_cellchange);
            TextView textView_LacTac_Change = convertView.findViewById(R.id.fragment_graph_table_item_textView_lacchange);
            TextView textView_Gps = convertView.findViewById(R.id.fragment_graph_table_item_textView_gps);

            Context context = getActivity().getApplicationContext();

            // Created here on demand if onCreateView has not set it yet.
            if (mCellDataProcessor == null) {
                mCellDataProcessor = CellDataProcessor.getInstance(context);
            }

            Report report = getItem(position);
            String BLANK = "--";
            String BLANK_FIELD = "---";

            if (report != null) {
                textView_Id.setText(Integer.toString(report.getReport()));
                textView_Id.setBackgroundResource(android.R.color.transparent);
                // The report number cell is reset to transparent first, then coloured only for the
                // selected report, so recycled rows do not keep an old highlight.
                if (isHighLighted && mReportHighlighted != null && report.getId() == mReportHighlighted.getId()) {
                    textView_Id.setBackgroundResource(R.color.colorAccentDark);
                }

                // если SIM не готова или данные о соте отсутствуют
                if (report.getSimState() !=  TelephonyManager.SIM_STATE_READY || report.getCid() < 0) {
                    // сбрасываем значения элементов строки на исходные
                    textView_Band.setText(BLANK);
                    // A row with a SIM not ready or a negative cell id shows placeholders, with
                    // only the GPS mark kept.
                    textView_Band.setTextColor(ContextCompat.getColor(context, R.color.abc_secondary_text_material_dark));
                    textView_Rssi.setText(BLANK_FIELD);
                    textView_Rssi.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    textView_Rsrq.setText(BLANK);
                    textView_Op.setText(BLANK_FIELD);
                    textView_LacTac.setText(BLANK_FIELD);
                    textView_NodeId.setText(BLANK_FIELD);
                    textView_CId.setText(BLANK_FIELD);
                    textView_PscPci.setText(BLANK_FIELD);

                    textView_CId_Change.setText("");
                    textView_LacTac_Change.setText("");

                    // "+" marks a GPS fix in every branch.
                    textView_Gps.setText(report.getGps() == 1 ? "+" : "");
                } else {
                    String rssiStr;
                    int rssiInt = report.getRssi();

                    int tech = report.getTech();
                    switch (tech) {
                        case CellDataProcessor.GSM:
                            // Band labels are the technology letter plus the band, cut to 5
                            // characters: "U2100" fits, while "L" plus "B7-FDD" becomes "LB7-F".
                            if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                                textView_Band.setText("gsm");
                            } else {
                                StringBuilder techString = new StringBuilder();
                                techString.append("G");
                                techString.append(report.getBand().trim());
                                if (techString.length() > 5) {
                                    // обрезаем до 5 символов
                                    techString.delete(5, techString.length());
                                }
                                textView_Band.setText(techString.toString());
                            }
                            textView_Band.setTextColor(ContextCompat.getColor(context, R.color.colorGsm));
                            textView_Rssi.setBackgroundColor(CellTools.getRssiColor(context, CellDataProcessor.GSM, rssiInt, CellDataProcessor.DIMMED_COLOR));
                            textView_Rsrq.setText(BLANK);
                            textView_NodeId.setText(BLANK_FIELD);
                            textView_PscPci.setText(BLANK_FIELD);
                            break;
                        case CellDataProcessor.WCDMA:
                            if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                                textView_Band.setText("wcdma");
                            } else {
                                StringBuilder techString = new StringBuilder();
                                techString.append("U");
                                techString.append(report.getBand().trim());
                                if (techString.length() > 5) {
                                    // обрезаем до 5 символов
                                    techString.delete(5, techString.length());
                                }
                                textView_Band.setText(techString.toString());
                            }
                            textView_Band.setTextColor(ContextCompat.getColor(context, R.color.colorWcdma));
                            textView_Rssi.setBackgroundColor(CellTools.getRssiColor(context, CellDataProcessor.WCDMA, rssiInt, CellDataProcessor.DIMMED_COLOR));
                            textView_Rsrq.setText(BLANK);
                            textView_NodeId.setText(report.getNodeId() == Integer.MAX_VALUE ?
                                    BLANK_FIELD : Integer.toString(report.getNodeId()));
                            textView_PscPci.setText(report.getPscPci() == Integer.MAX_VALUE ?
                                    BLANK_FIELD : Integer.toString(report.getPscPci()));
                            break;
                        case CellDataProcessor.LTE:
                            if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                                textView_Band.setText("lte");
                            } else {
                                StringBuilder techString = new StringBuilder();
                                techString.append("L");
                                techString.append(report.getBand().trim());
                                if (techString.length() > 5) {
                                    // обрезаем до 5 символов
                                    techString.delete(5, techString.length());
                                }
                                textView_Band.setText(techString.toString());
                            }
                            textView_Band.setTextColor(ContextCompat.getColor(context, R.color.colorLteRssi));
                            textView_Rssi.setBackgroundColor(CellTools.getRssiColor(context, CellDataProcessor.LTE, rssiInt, CellDataProcessor.DIMMED_COLOR));
                            // RSRQ is shown only for LTE and only when negative.
                            textView_Rsrq.setText(report.getRsrq() < 0 ? Integer.toString(report.getRsrq()) : BLANK);

                            textView_NodeId.setText(report.getNodeId() == Integer.MAX_VALUE ?
                                    BLANK_FIELD : Integer.toString(report.getNodeId()));
                            textView_PscPci.setText(report.getPscPci() == Integer.MAX_VALUE ?
                                    BLANK_FIELD : Integer.toString(report.getPscPci()));
                            break;
                        default:
                            textView_Band.setText(BLANK);
                            textView_Band.setTextColor(ContextCompat.getColor(context, R.color.abc_secondary_text_material_dark));
                            textView_Rssi.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                            textView_Rssi.setText(BLANK_FIELD);
                            textView_Rsrq.setText(BLANK);
                            textView_NodeId.setText(BLANK_FIELD);
                            textView_PscPci.setText(BLANK_FIELD);
                            break;
                    }

                    // RSSI text is shown only when negative; the background colour was already set
                    // per technology above.
                    rssiStr = BLANK;
                    if (rssiInt < 0) {
                        rssiStr = Integer.toString(rssiInt);
                    }
                    textView_Rssi.setText(rssiStr);

                    String mccString;
                    int mcc = report.getMcc();
                    int mnc = report.getMnc();
                    // -1 in either code shows "---"; otherwise MCC is padded to 3 digits and MNC
                    // to 2, for example 250 and 1 give "25001".
                    if (mcc == -1 || mnc == -1) {
                        mccString = "---";
                    } else {
                        mccString = String.format("%03d%02d", report.getMcc(), report.getMnc());
                    }

                    textView_Op.setText(mccString);

                    // Integer.MAX_VALUE marks an absent LAC/TAC or cell id.
                    textView_LacTac.setText(report.getLacTac() == Integer.MAX_VALUE ?
                            BLANK_FIELD : Integer.toString(report.getLacTac()));

                    textView_CId.setText(report.getCid() == Integer.MAX_VALUE ?
                            BLANK_FIELD : Integer.toString(report.getCid()));

                    textView_Gps.setText(report.getGps() == 1 ? "+" : "");

                    // отмечаем смену соты, LAC/TAC и технологии относительно ближайшего
                    // предыдущего отчёта с данными о соте
                    if (position > 0) {
                        // Changes are marked against the nearest earlier row that has cell data;
                        // rows without it are skipped by continue.
                        int cell = report.getCid();
                        int nodeId = report.getNodeId();
                        int lac = report.getLacTac();
                        int curTech = report.getTech();

                        boolean cellIdModified =  false;
                        boolean lacModified =  false;
                        boolean techModified =  false;

                        // Walks back from the previous row; the loop body ends with a break, so
                        // only the first usable row is compared.
                        for (int i = position - 1; i >= 0; i--) {
                            Report currentReport = getItem(i);

                            // A row of unknown technology breaks out at once and is marked
                            // unchanged.
                            if (curTech != -1) {
                                // пропускаем отчёты без данных о соте
                                if (cell == Integer.MAX_VALUE || currentReport.getCid() == Integer.MAX_VALUE ||
                                        currentReport.getTech() == -1 || currentReport.getCid() < 0) {
                                    // Without a cell id in the current row, every earlier row is
                                    // skipped and no marks are set.
                                    continue;
                                }

                                // выявляем переход между LTE и GSM/WCDMA
                                if (curTech == CellDataProcessor.GSM || curTech == CellDataProcessor.WCDMA) {
                                    // A move between LTE and GSM or WCDMA counts as a technology
                                    // change; GSM to WCDMA does not.
                                    if (currentReport.getTech() == CellDataProcessor.LTE) {
                                        techModified = true;
                                    }
                                } else if (curTech == CellDataProcessor.LTE){
                                    if (currentReport.getTech() != CellDataProcessor.LTE) {
                                        techModified = true;
                                    }
                                }

                                // A LAC/TAC change also marks the cell as changed; otherwise cell
                                // id, node id or technology differences mark only the cell.
                                if (lac != currentReport.getLacTac()) {
                                    lacModified = true;
                                    cellIdModified = true;
                                } else if (cell != currentReport.getCid() || nodeId != currentReport.getNodeId() ||
                                        curTech != currentReport.getTech()) {
                                    cellIdModified = true;
                                }
                            }

                            // сравниваем только с одним предыдущим отчётом
                            break;
                        }

                        // "+" in the cell column and LAC column show the changes found above.
                        textView_CId_Change.setText(cellIdModified ? "+" : "");
                        textView_LacTac_Change.setText(lacModified ? "+" : "");

                        // смена технологии отмечается знаком вопроса
                        if (techModified) {
                            // A technology change replaces the LAC mark with "?".
                            textView_LacTac_Change.setText("?");
                        }
                    } else {
                        textView_CId_Change.setText("");
                        textView_LacTac_Change.setText("");
                    }
                }
            }

            // position is final so each row's click handler uses its own index.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // при повторном нажатии на выделенную строку выделение снимается
                    if (isHighLighted && mReportHighlighted != null &&
                            mReportHighlighted.getId() == getItem(position).getId()) {
                        // Clicking the selected row clears the selection through onNothingSelected
                        // on the chart listener.
                        mRssiChart.highlightValue(0, -1, true);
                    } else {
                        mRssiChart.highlightValue(position, 0, true);
                    }
                }
            });

            // The chart listener runs setHighlights synchronously, which sets mReportHighlighted
            // before starting its lookup, so the details describe this row unless a previous
            // lookup was still running and the new selection was dropped.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mRssiChart.highlightValue(position, 0, true);
                    getReportDetails();
                    showReportDetails();
                    return true;
                }
            });

            return convertView;
        }
    }

    /**
     * Two view types: String items become headers and ReportDetails items become name/value rows.
     * With the type count at 2, ListView hands each position a recycled view of its own type, so
     * the casts in getView match.
     */
    private class DetailsDialogViewAdapter extends ArrayAdapter<Object> {
        public DetailsDialogViewAdapter(List<Object> items) {
            super(getActivity().getApplicationContext(), 0, items);
        }

        @Override
        public int getItemViewType(int position) {
            // The type is decided only by whether the item is a String.
            int viewType;
            Object item = getItem(position);

            if (item instanceof String) {
                viewType = ITEM_VIEW_TYPE_HEADER;
            } else {
                viewType = ITEM_VIEW_TYPE_DETAILS;
            }

            return viewType;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The type decides which layout is inflated for a new view.
            int viewType = getItemViewType(position);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(viewType == ITEM_VIEW_TYPE_HEADER ?
                        R.layout.dialog_report_details_list_header_item : R.layout.dialog_report_details_list_item, null);
            }

            // Header rows show the section title; detail rows show name and value side by side.
            if (viewType == ITEM_VIEW_TYPE_HEADER) {
                TextView headerTitle = convertView.findViewById(R.id.dialog_report_details_textView_item_header);
                headerTitle.setText((String) getItem(position));
            } else {
                ReportDetails reportDetails = (ReportDetails) getItem(position);

                TextView name = convertView.findViewById(R.id.dialog_report_details_listView_item_name);
                TextView value = convertView.findViewById(R.id.dialog_report_details_listView_item_value);

                name.setText(reportDetails.name);
                value.setText(reportDetails.value);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of types returned by getItemViewType.
            return ITEM_VIEW_TYPE_COUNT;
        }
    }

    /**
     * Maps a chart x value to a label from the graph's list; values past the end show an empty
     * string.
     */
    class MyStringXAxisFormatter implements IAxisValueFormatter {
        private ArrayList<String> xLabels;

        public MyStringXAxisFormatter(ArrayList<String> xValsLabels) {
            xLabels = xValsLabels;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The float is cut to an int, so 3.7 selects label 3.
            int val = (int) value;
            if (val < xLabels.size()) {
                return xLabels.get(val);
            }
            else {
                return "";
            }
        }
    }

    /**
     * Formats an x value as an integer text with no grouping.
     */
    public class MyXAxisValueFormatter implements IAxisValueFormatter {
        private DecimalFormat mFormat;

        public MyXAxisValueFormatter() {
            // "##0" prints at least one digit and no fraction: 12.6 becomes "13", 0 becomes "0".
            mFormat = new DecimalFormat("##0");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value);
        }
    }

    /**
     * Formats axis values as integers with a space grouping separator.
     */
    public class MyYAxisValueFormatter implements IAxisValueFormatter {
        private DecimalFormat mFormat;

        public MyYAxisValueFormatter() {
            // разделитель разрядов - пробел
            mFormat = new DecimalFormat("###,###,##0");
            // Symbols come from the default locale, with only the grouping separator replaced by a
            // space, for example 1234567 becomes "1 234 567".
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
            decimalFormatSymbols.setGroupingSeparator(' ');
            mFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The fraction is dropped by the pattern, so 2.6 is shown as "3".
            return mFormat.format(value);
        }
    }
}
