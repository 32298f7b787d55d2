/*
 * Builds a statistics screen of MPAndroidChart bar charts. Two charts count reports per radio
 * technology, one over all sessions returned by getSafeSessions and one over the current session.
 * Three more show, for GSM, WCDMA and LTE, the cumulative percentage of the current session's
 * signal readings at or below each threshold. onCreateView finds the views, styles each chart with
 * an init method, fills it with a fill method, then registers a DataController listener that
 * refills every chart when a change matches the 0x6f mask. onResume and onPause add and remove
 * that same listener under the class's simple name.
 */
package ru.draritix.netmonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;

/**
 * The chart fields are set only in onCreateView, so the fill methods and the listener expect the
 * view to have been created first.
 */
public class StatsFragment extends TabFragment {
    private static final String TAG = "StatsFragment";

    /**
     * These constants are the x positions of the bars in both report charts; their order must
     * match the label and color lists built in fillCommonPartOfReportsChart.
     */
    public static final int GSM_INDEX = 0;
    public static final int WCDMA_INDEX = 1;
    public static final int LTE_INDEX = 2;
    public static final int UNKNOWN_INDEX = 3;

    /**
     * Set in onCreate; each fill method returns at once while it is null.
     */
    private DataController mDataController;
    /**
     * Created only in onCreateView, so registerDataListener does nothing before the view exists.
     */
    private DataController.DataChangeListener mDataChangeListener;

    private Context mAppContext;
    private Settings mSettings;
    private CellDataProcessor mCellDataProcessor;

    private static final String ARG_SECTION_NUMBER = "section_number";

    private ListView mListViewSignStrength;

    private CardView mCardViewSignalGsm;
    private CardView mCardViewSignalLte;
    private CardView mCardViewSignalWcdma;

    private BarChart mSessionReportsChart;
    private BarChart mDbReportsChart;
    private BarChart mSignalStrengthLteChart;

    private TextView mTextViewDbSessions;
    private TextView mTextViewDbReports;
    private TextView mTextViewDbGsm;
    private TextView mTextViewDbWcdma;
    private TextView mTextViewDbLte;
    private TextView mTextViewDbUnknown;

    private TextView mTextViewSessionName;
    private TextView mTextViewSessionReports;
    private TextView mTextViewSessionGsm;
    private TextView mTextViewSessionWcdma;
    private TextView mTextViewSessionLte;
    private TextView mTextViewSessionUnknown;

    private ArrayList<Integer> mTech = new ArrayList<>();

    /**
     * Puts the section number into the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static StatsFragment newInstance(int sectionNumber) {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public constructor with no arguments lets the framework recreate the fragment from its
     * class, with the arguments restored from the bundle.
     */
    public StatsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity must not be null here, so this relies on the fragment being attached when
        // onCreate runs. The singletons below get the application context, which lives longer than
        // the activity.
        mAppContext = getActivity().getApplicationContext();
        // Shared singleton instances; the fragment reads sessions from the controller and
        // registers its listener there.
        mDataController = DataController.getInstance(ContentDataSource.getInstance(mAppContext), mAppContext);
        mSettings = Settings.getInstance(mAppContext);
        mCellDataProcessor = CellDataProcessor.getInstance(mAppContext);

        mTech = new ArrayList<>();
        mTech.add(1);
        mTech.add(2);
        mTech.add(3);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so charts are refreshed by data changes only while the fragment is
        // resumed.
        registerDataListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDataListener();
    }

    @Override
    public void registerDataListener() {
        // Uses the same key as onCreateView and unregisterDataListener, so all three address one
        // listener slot for this fragment.
        if (mDataChangeListener != null && mDataController != null)
            mDataController.setDataChangeListener(StatsFragment.class.getSimpleName(), mDataChangeListener);
    }

    @Override
    public void unregisterDataListener() {
        // Removing needs only the key, so it works even if the listener was never created.
        if (mDataController != null)
            mDataController.removeDataChangeListener(StatsFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        // Сразу инициализируем объекты интерфейса, которые нам пригодятся
        mTextViewDbSessions = rootView.findViewById(R.id.fragment_stats_reports_db_textView_total_sessions_value);
        // These text views are written by fillDbReportsChart and fillSessionReportsChart and must
        // be found before those methods run below.
        mTextViewDbReports = rootView.findViewById(R.id.fragment_stats_reports_db_textView_total_reports_value);
        mTextViewDbGsm = rootView.findViewById(R.id.fragment_stats_reports_db_textView_gsm_reports_value);
        mTextViewDbWcdma = rootView.findViewById(R.id.fragment_stats_reports_db_textView_wcdma_reports_value);
        mTextViewDbLte = rootView.findViewById(R.id.fragment_stats_reports_db_textView_lte_reports_value);
        mTextViewDbUnknown = rootView.findViewById(R.id.fragment_stats_reports_db_textView_unkn_reports_value);

        mTextViewSessionName = rootView.findViewById(R.id.fragment_stats_reports_session_textView_name);
        mTextViewSessionReports = rootView.findViewById(R.id.fragment_stats_reports_session_textView_total_reports_value);
        mTextViewSessionGsm = rootView.findViewById(R.id.fragment_stats_reports_session_textView_gsm_reports_value);
        mTextViewSessionWcdma = rootView.findViewById(R.id.fragment_stats_reports_session_textView_wcdma_reports_value);
        mTextViewSessionLte = rootView.findViewById(R.id.fragment_stats_reports_session_textView_lte_reports_value);
        mTextViewSessionUnknown = rootView.findViewById(R.id.fragment_stats_reports_session_textView_unkn_reports_value);

        // ----- Диаграммы общей статистики по отчетам в базе -----
        mDbReportsChart = rootView.findViewById(R.id.fragment_stats_reports_db_chart);
        // Each chart is styled before its first fill, because the fill methods only supply data,
        // colors and x-axis labels and depend on the axis setup made here.
        initReportsBarChart(mDbReportsChart);
        fillDbReportsChart(mDbReportsChart);

        // ----- Диаграммы общей статистики по отчетам в текущей сессии -----
        mSessionReportsChart = rootView.findViewById(R.id.fragment_stats_reports_session_chart);
        initReportsBarChart(mSessionReportsChart);
        // A null current session leaves all counts at zero, so this chart is cleared and shows the
        // no-data text.
        fillSessionReportsChart(mSessionReportsChart);

        // ----- Диаграммы для сигнала GSM -----
        mCardViewSignalGsm = rootView.findViewById(R.id.fragment_stats_signal_strength_gsm);
        // The three signal charts share one card layout, so the chart and title are looked up
        // inside each card by the same ids.
        initSignalBarChart(mCardViewSignalGsm);
        fillSignalChart(CellDataProcessor.GSM, mCardViewSignalGsm);
        ((TextView)mCardViewSignalGsm.findViewById(R.id.fragment_stats_signal_textView_name)).setText(R.string.gsm_cdf);

        // ----- Диаграммы для сигнала WCDMA -----
        mCardViewSignalWcdma = rootView.findViewById(R.id.fragment_stats_signal_strength_wcdma);
        initSignalBarChart(mCardViewSignalWcdma);
        fillSignalChart(CellDataProcessor.WCDMA, mCardViewSignalWcdma);
        ((TextView)mCardViewSignalWcdma.findViewById(R.id.fragment_stats_signal_textView_name)).setText(R.string.wcdma_cdf);

        // ----- Диаграммы для сигнала LTE -----
        mCardViewSignalLte = rootView.findViewById(R.id.fragment_stats_signal_strength_lte);
        initSignalBarChart(mCardViewSignalLte);
        fillSignalChart(CellDataProcessor.LTE, mCardViewSignalLte);
        ((TextView)mCardViewSignalLte.findViewById(R.id.fragment_stats_signal_textView_name)).setText(R.string.lte_cdf);

        // ----- "Слушатель" изменения данных -----
        mDataChangeListener = new DataController.DataChangeListener() {
            @Override
            public void onDataChange(int changes) {
                // При изменениях из маски 0x6f обновляем все диаграммы
                if ((changes & 0x6f) != 0) {
                    // ----- Диаграммы общей статистики по отчетам в базе -----
                    fillDbReportsChart(mDbReportsChart);

                    // ----- Диаграммы общей статистики по отчетам в текущей сессии -----
                    fillSessionReportsChart(mSessionReportsChart);

                    // ----- Диаграммы для сигнала GSM -----
                    fillSignalChart(CellDataProcessor.GSM, mCardViewSignalGsm);

                    // ----- Диаграммы для сигнала WCDMA -----
                    fillSignalChart(CellDataProcessor.WCDMA, mCardViewSignalWcdma);

                    // ----- Диаграммы для сигнала LTE -----
                    fillSignalChart(CellDataProcessor.LTE, mCardViewSignalLte);
                }
            }
        };
        // Registered right after creation so the charts follow changes from the start; onResume
        // registers it again under the same key.
        mDataController.setDataChangeListener(StatsFragment.class.getSimpleName(), mDataChangeListener);

        return rootView;
    }

    /**
     * Turns the current session's per-threshold counts into a cumulative percentage curve. Each
     * technology case adds ten bucket counts in rising order, storing the running total after
     * each. Example for GSM with counts 2 at -110, 3 at -105, 5 in the last bucket and zero
     * elsewhere: totals 2,5,5,5,5,5,5,5,5,10, so the bars are 20%, 50%, 50%, and so on up to 100%.
     * A techType that matches no case, or a null session, leaves sum at zero and the chart is
     * cleared.
     */
    private void fillSignalChart(int techType,CardView parent) {
        if (parent == null || mDataController == null) {
            return;
        }
        BarChart mBarChart = parent.findViewById(R.id.fragment_stats_signal_chart);

        // Метки для значений графика
        ArrayList<String> xLabels = new ArrayList<>();
        // Значения для графика
        ArrayList<BarEntry> values = new ArrayList<>();
        // Цвета для полосок графика
        ArrayList<Integer> stackColors = new ArrayList<>();

        Session currentSession = mDataController.getCurrentSession();
        // Накопленное количество отчетов для каждого порога шкалы
        ArrayList<Integer> xValues = new ArrayList<>();
        // Переменная для хранения суммы всех значений
        int sum = 0;

        // Value of the first threshold label; each following bar's label is step higher.
        int startString = 0;
        int step = 0;
        if (currentSession != null) {
            switch (techType) {
                case CellDataProcessor.GSM:
                    startString = -110;
                    step = 5;
                    sum += currentSession.getGsmRssi110();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi105();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi100();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi95();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi90();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi85();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi80();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi75();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi70();
                    xValues.add(sum);
                    sum += currentSession.getGsmRssi0();
                    xValues.add(sum);
                    break;
                case CellDataProcessor.WCDMA:
                    startString = -110;
                    step = 5;
                    sum += currentSession.getUmtsRssi110();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi105();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi100();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi95();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi90();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi85();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi80();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi75();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi70();
                    xValues.add(sum);
                    sum += currentSession.getUmtsRssi0();
                    xValues.add(sum);
                    break;
                case CellDataProcessor.LTE:
                    startString = -120;
                    step = 5;
                    // The LTE scale starts ten lower than GSM and WCDMA, at -120, with the same
                    // step of 5.
                    sum += currentSession.getLteRsrp120(); // <= -120
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp115(); // <= -115
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp110(); // <= -110
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp105(); // <= -105
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp100(); // <= -100
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp95(); // <= -95
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp90(); // <= -90
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp85(); // <= -85
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp80(); // <= -80
                    xValues.add(sum);
                    sum += currentSession.getLteRsrp0();
                    xValues.add(sum);
                    break;
            }
        }
        // Skipped when sum is zero, which avoids dividing by zero and leaves xLabels empty so the
        // chart is cleared below.
        if (sum != 0 ) {
            int cur = startString;
            // Labels rise from startString by step: GSM gives "<=-110", "<=-105" up to "<=-65" for
            // the tenth bar.
            for (int i = 0; i < xValues.size();i++) {
                xLabels.add("<="+cur);
                // Dividing each running total by the grand total makes the last bar 100% every
                // time sum is non-zero.
                values.add(new BarEntry(i, xValues.get(i) * 100f / sum));
                // Each bar is colored by its threshold value, so the color scale follows signal
                // level rather than bar position.
                stackColors.add(CellTools.getRssiColor(this.mAppContext,techType,cur,CellDataProcessor.SOFT_COLOR));
                cur += step;
            }
            // Every case adds exactly ten totals, so index 9 is the last label; it is replaced
            // because the last bucket collects every reading above the ninth threshold.
            xLabels.remove(9);
            xLabels.add("<0 dBm");
        }

        // When a data set already exists it is updated in place; both notify calls are needed so
        // the data and the chart recompute their ranges before redrawing.
        if (mBarChart.getData() != null && mBarChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            // When there are no entries the colors are left as they were rather than set to an
            // empty list.
            if (stackColors.size() > 0) {
                set1.setColors(stackColors);
            }
            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();
        } else {
            // Built only on the first fill, or after clear has removed the chart's data.
            BarDataSet set1 = new BarDataSet(values, "Percentage");
            set1.setBarBorderColor(ContextCompat.getColor(mAppContext, android.R.color.black));
            set1.setBarBorderWidth(0.5f);
            if (stackColors.size() > 0) {
                set1.setColors(stackColors);
            }
            // Tied to the left axis, which initSignalBarChart fixes to 0–100 with percent labels.
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            // A bar width of 1 on x steps of 1 makes adjacent bars touch, like a histogram.
            data.setBarWidth(1f);
            data.setValueTextSize(8f);
            data.setValueTextColor(ContextCompat.getColor(mAppContext, R.color.graphTextColor));
            // Свой форматтер для значений в ячейках
            data.setValueFormatter(new MyOneDigitValueFormatter());

            // The value formatter is attached only here, so updated data sets keep the one-decimal
            // formatter from the first fill.
            mBarChart.setData(data);
        }

        // Clearing with no labels shows the no-data text; otherwise a new label formatter replaces
        // the previous one, matching the current bar count.
        if (xLabels.size() < 1) {
            mBarChart.clear();
        } else {
            mBarChart.getXAxis().setValueFormatter(new MyStringXAxisFormatter(xLabels));
        }
        // Required after both branches so the chart redraws with the new data or the cleared
        // state.
        mBarChart.invalidate();
    }

    /**
     * Applies the shared style of the three signal charts; it sets only chart and axis options, so
     * it can run before any data exists.
     */
    private void initSignalBarChart(CardView parent) {
        if (parent == null) {
            return;
        }
        BarChart mBarChart = parent.findViewById(R.id.fragment_stats_signal_chart);
        // Text shown after fill methods call clear because there are no readings.
        mBarChart.setNoDataText(getActivity().getString(R.string.chart_no_data));

        mBarChart.setDrawBarShadow(false);
        // Если нужно отображать значение над каждой полоской на графике
        mBarChart.setDrawValueAboveBar(true);
        // Без текста описания для графика
        mBarChart.setDescription(null);
        // Максимальное количество значений для отображения над полоской
        mBarChart.setMaxVisibleValueCount(60);
        // Задание возможности взаимодействия с элементом
        // Возможные действия с графиком
        mBarChart.setPinchZoom(false);
        mBarChart.setDoubleTapToZoomEnabled(false);
        mBarChart.setScaleEnabled(false); // Запрет пользовательского изменения размеров
        // All touch interaction is off, so the chart always shows its full range.
        mBarChart.setDragEnabled(false);
        // Убираем фон
        mBarChart.setDrawGridBackground(false);

        // Цвет линий сетки и осей
        int axisDrawColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.axisGridsColor);
        // Цвет текста подписей данных и осей
        int textDataColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.graphTextColor);

        // Параметры оси X
        XAxis xAxis = mBarChart.getXAxis();
        // X-axis labels go under the bars, where the threshold labels are read.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(axisDrawColor);
        // Разрешаем или нет отображать линии сетки для оси
        xAxis.setDrawGridLines(false);
        // Количество отображаемых меток
        xAxis.setLabelCount(10);
        // Интервал между двумя метками
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        // Цвет текста меток
        xAxis.setTextColor(textDataColor);
        // Размер текста
        xAxis.setTextSize(8f);

        // Параметры левой вертикальной оси
        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setAxisLineWidth(1f);
        leftAxis.setAxisLineColor(axisDrawColor);
        // Количество меток
        leftAxis.setLabelCount(6, true);
        // Задаем свой форматтер для меток
        leftAxis.setValueFormatter(new MyPercentageYAxisValueFormatter());
        // Размещаем метки за графиком
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Fixed bounds because the values are percentages and the last bar reaches 100 whenever
        // there is data.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);
        // Цвет текста меток на оси
        leftAxis.setTextColor(textDataColor);
        // Размер шрифта для меток
        leftAxis.setTextSize(8f);
        leftAxis.setGridColor(axisDrawColor);
        leftAxis.setGridLineWidth(0.5f);

        // Параметры правой вертикальной оси
        YAxis rightAxis = mBarChart.getAxisRight();
        rightAxis.setAxisLineWidth(1f);
        rightAxis.setAxisLineColor(axisDrawColor);
        rightAxis.setDrawGridLines(false);
        // The right axis is drawn as a line only; the left axis carries the labels.
        rightAxis.setDrawLabels(false); // отключаем отображение меток

        // Параметры отображения легенды диаграммы
        Legend legend = mBarChart.getLegend();
        // Отключаем отображение
        legend.setEnabled(false);
    }

    /**
     * Totals the per-technology report counts over all sessions from getSafeSessions, draws them
     * as four bars and writes the session count, the report total and each technology's share as
     * text. Example: 30 GSM, 60 WCDMA, 30 LTE and 0 unknown give a total of 120 and shares 25.0%,
     * 50.0%, 25.0% and 0.0%.
     */
    private void fillDbReportsChart(BarChart mBarChart) {
        if (mBarChart == null || mDataController == null) {
            return;
        }

        // Значения для графика
        ArrayList<BarEntry> values = new ArrayList<>();

        // The controller's collection is copied into a local list before it is iterated.
        ArrayList<Session> safeSessions = new ArrayList<>();
        safeSessions.addAll(mDataController.getSafeSessions());

        // ----- Подготовка значений для графика на основе отчетов всей базы -----
        int gsmNum = 0;
        int wcdmaNum = 0;
        int lteNum = 0;
        int unknNum = 0;
        for (Session session : safeSessions) {
            gsmNum += session.getGsmRepNum();
            wcdmaNum += session.getUmtsRepNum();
            lteNum += session.getLteRepNum();
            unknNum += session.getUnknRepNum();
        }
        // The total is an int sum of the four counters and decides between percentages and blank
        // text below.
        int sum = gsmNum + wcdmaNum + lteNum + unknNum;
        // Добавляем данные для графика
        values.add(new BarEntry(GSM_INDEX, gsmNum));        // GSM
        values.add(new BarEntry(WCDMA_INDEX, wcdmaNum));      // WCDMA
        values.add(new BarEntry(LTE_INDEX, lteNum));        // LTE
        values.add(new BarEntry(UNKNOWN_INDEX, unknNum));       // UNKNOWN

        fillCommonPartOfReportsChart(mBarChart, values);

        // ----- Заполнение текста с данными -----
        DecimalFormat myFormatter = new DecimalFormat("#,##0.#");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(' ');
        myFormatter.setDecimalFormatSymbols(symbols);
        mTextViewDbSessions.setText(myFormatter.format(safeSessions.size()));
        mTextViewDbReports.setText(myFormatter.format(sum));
        // Shares use one decimal place; String.format follows the default locale, so the decimal
        // mark may be a comma.
        if (sum != 0) {
            mTextViewDbGsm.setText(String.format("%.1f%%",
                    100f * (float) (gsmNum) / (float) (sum)));
            mTextViewDbWcdma.setText(String.format("%.1f%%",
                    100f * (float) (wcdmaNum) / (float) (sum)));
            mTextViewDbLte.setText(String.format("%.1f%%",
                    100f * (float) (lteNum) / (float) (sum)));
            mTextViewDbUnknown.setText(String.format("%.1f%%",
                    100f * (float) (unknNum) / (float) (sum)));
        } else {
            // With no reports the share fields are blanked rather than showing a division by zero.
            mTextViewDbGsm.setText("");
            mTextViewDbWcdma.setText("");
            mTextViewDbLte.setText("");
            mTextViewDbUnknown.setText("");
        }

        // After clear the chart has no data, so the next fill takes the branch that builds a new
        // data set.
        if (sum == 0) {
            mBarChart.clear();
        }
    }

    /**
     * Same layout as fillDbReportsChart, but counts come from the current session only. When there
     * is no current session all counts stay zero, the chart is cleared and the session name text
     * keeps whatever it last showed.
     */
    private void fillSessionReportsChart(BarChart mBarChart) {
        if (mBarChart == null || mDataController == null) {
            return;
        }

        // Значения для графика
        ArrayList<BarEntry> values = new ArrayList<>();

        Session currentSession = mDataController.getCurrentSession();
        int gsmNum = 0;
        int wcdmaNum = 0;
        int lteNum = 0;
        int unknNum = 0;
        if (currentSession != null) {
            // ----- Подготовка значений для графика на основе отчетов текущей сессии -----
            gsmNum = currentSession.getGsmRepNum();
            wcdmaNum = currentSession.getUmtsRepNum();
            lteNum = currentSession.getLteRepNum();
            unknNum = currentSession.getUnknRepNum();
            // ----- Задаем имя сессии -----
            mTextViewSessionName.setText(currentSession.getSessionName());
        }
        int sum = gsmNum + wcdmaNum + lteNum + unknNum;
        // Добавляем данные для графика
        values.add(new BarEntry(GSM_INDEX, gsmNum));        // GSM
        values.add(new BarEntry(WCDMA_INDEX, wcdmaNum));      // WCDMA
        values.add(new BarEntry(LTE_INDEX, lteNum));        // LTE
        values.add(new BarEntry(UNKNOWN_INDEX, unknNum));       // UNKNOWN

        fillCommonPartOfReportsChart(mBarChart, values);

        // ----- Заполнение текста с данными -----
        mTextViewSessionReports.setText(String.format("%,d", sum));
        // Shares are computed only for a non-zero total, which also guards the divisions.
        if (sum != 0) {
            mTextViewSessionGsm.setText(String.format("%.1f%%",
                    100f * (float) (gsmNum) / (float) (sum)));
            mTextViewSessionWcdma.setText(String.format("%.1f%%",
                    100f * (float) (wcdmaNum) / (float) (sum)));
            mTextViewSessionLte.setText(String.format("%.1f%%",
                    100f * (float) (lteNum) / (float) (sum)));
            mTextViewSessionUnknown.setText(String.format("%.1f%%",
                    100f * (float) (unknNum) / (float) (sum)));
        } else {
            mTextViewSessionGsm.setText("");
            mTextViewSessionWcdma.setText("");
            mTextViewSessionLte.setText("");
            mTextViewSessionUnknown.setText("");
        }

        if (sum == 0) {
            mBarChart.clear();
        }
    }

    /**
     * Shared by both report charts: labels and colors are listed in GSM, WCDMA, LTE, unknown
     * order, matching the index constants used as x values. Existing data sets only get new values
     * because the colors never change; otherwise a data set is built on the right axis.
     */
    private void fillCommonPartOfReportsChart(BarChart mBarChart, ArrayList<BarEntry> values) {
        // Метки для значений графика
        ArrayList<String> xLabels = new ArrayList<>();
        xLabels.add(getString(R.string.gsm));
        xLabels.add(getString(R.string.wcdma));
        xLabels.add(getString(R.string.lte));
        xLabels.add(getString(R.string.not_valid));
        // Цвета для полосок графика
        ArrayList<Integer> stackColors = new ArrayList<>();
        // Colors are read from resources on every call but are used only when a new data set is
        // built.
        stackColors.add(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorGsmSofter));
        stackColors.add(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorWcdmaSofter));
        stackColors.add(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorLteRssiSofter));
        stackColors.add(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorUnknownSofter));

        if (mBarChart.getData() != null && mBarChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();
        } else {
            BarDataSet set1 = new BarDataSet(values, "Reports");
            set1.setColors(stackColors);
            // Bound to the right axis because initReportsBarChart puts the count labels there and
            // hides the left ones.
            set1.setAxisDependency(YAxis.AxisDependency.RIGHT);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            // A width below 1 leaves gaps between the four bars.
            data.setBarWidth(0.8f);
            data.setValueTextSize(8f);
            data.setValueTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.graphTextColor));
            // Свой форматтер для значений в ячейках
            data.setValueFormatter(new MyValueFormatter());
            mBarChart.setData(data);
        }

        // The label formatter is replaced on every call, whichever branch ran.
        mBarChart.getXAxis().setValueFormatter(new MyStringXAxisFormatter(xLabels));
        mBarChart.invalidate();
    }

    /**
     * Styles a report chart: four x labels, count labels on the right axis starting at zero, and
     * the left axis drawn as a line only. Like initSignalBarChart, it must run before the first
     * fill.
     */
    private void initReportsBarChart(BarChart mBarChart) {
        if (mBarChart == null) {
            return;
        }
        mBarChart.setNoDataText(getActivity().getString(R.string.chart_no_data));

        mBarChart.setDrawBarShadow(false);
        // Если нужно отображать значение над каждой полоской на графике
        mBarChart.setDrawValueAboveBar(true);
        // Без текста описания для графика
        mBarChart.setDescription(null);
        // Максимальное количество значений для отображения над полоской
        mBarChart.setMaxVisibleValueCount(60);
        // Задание возможности взаимодействия с элементом
        // Возможные действия с графиком
        mBarChart.setPinchZoom(false);
        mBarChart.setDoubleTapToZoomEnabled(false);
        mBarChart.setScaleEnabled(false); // Запрет пользовательского изменения размеров
        mBarChart.setDragEnabled(false);
        // Убираем фон
        mBarChart.setDrawGridBackground(false);

        // Цвет линий сетки и осей
        int axisDrawColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.axisGridsColor);
        // Цвет текста подписей данных и осей
        int textDataColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.graphTextColor);

        // Параметры оси X
        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(axisDrawColor);
        // Разрешаем или нет отображать линии сетки для оси
        xAxis.setDrawGridLines(false);
        // Количество отображаемых меток
        xAxis.setLabelCount(4);
        // Интервал между двумя метками
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        // Цвет текста меток
        xAxis.setTextColor(textDataColor);
        // Размер текста
        xAxis.setTextSize(8f);

        // Параметры левой вертикальной оси
        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setAxisLineWidth(1f);
        leftAxis.setAxisLineColor(axisDrawColor);
        leftAxis.setDrawGridLines(false);
        // Labels are turned off here because the report data sets are tied to the right axis.
        leftAxis.setDrawLabels(false); // отключаем отображение меток

        // Параметры правой вертикальной оси
        YAxis rightAxis = mBarChart.getAxisRight();
        rightAxis.setAxisLineWidth(1f);
        rightAxis.setAxisLineColor(axisDrawColor);
        rightAxis.setValueFormatter(new MyYAxisValueFormatter());
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Only the minimum is fixed; the maximum follows the largest count.
        rightAxis.setAxisMinimum(0f);
        rightAxis.setTextColor(textDataColor);
        rightAxis.setTextSize(8f);
        rightAxis.setGridColor(axisDrawColor);
        rightAxis.setGridLineWidth(0.5f);

        // Параметры отображения легенды диаграммы
        Legend legend = mBarChart.getLegend();
        // Отключаем отображение
        legend.setEnabled(false);
    }

    // Класс собственного форматтера для подписей шкалы
    class MyStringXAxisFormatter implements IAxisValueFormatter {

        /**
         * Labels indexed by the x value of each bar, in the order the caller built them.
         */
        private ArrayList<String> xLabels;

        /**
         * Keeps the caller's list rather than a copy, so later changes to that list show up in the
         * labels.
         */
        public MyStringXAxisFormatter(ArrayList<String> mXLabels) {
            this.xLabels = mXLabels;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Целая часть значения используется как индекс метки
            int index = (int) value;
            // Values at or past the end of the list, for example from an axis drawn wider than the
            // data, get an empty label.
            if (index < xLabels.size()) {
                return xLabels.get(index);
            } else {
                // Во всех остальных случаях возвращаем пустую строку
                return "";
            }
        }
    }

    // Класс собственного форматтера для значений
    public class MyOneDigitValueFormatter implements IValueFormatter {
        /**
         * One decimal place with space grouping: 37.5 prints as "37.5" and 1234.5 as "1 234.5".
         */
        private DecimalFormat mFormatter = new DecimalFormat("###,###,##0.0");

        public MyOneDigitValueFormatter() {
            // DecimalFormat uses a copy of the symbols it is given, so the separator must be set
            // before the call below.
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setGroupingSeparator(' ');
            mFormatter.setDecimalFormatSymbols(symbols);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            // Used for the percentages above the signal bars.
            return mFormatter.format(value);
        }
    }

    // Класс собственного форматтера для значений
    public class MyValueFormatter implements IValueFormatter {

        private DecimalFormat mFormatter;

        public MyValueFormatter() {

            // Whole numbers with space grouping, so 1234 prints as "1 234"; fractions are rounded
            // by DecimalFormat's default half-even rule.
            mFormatter = new DecimalFormat("###,###,##0");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setGroupingSeparator(' ');
            mFormatter.setDecimalFormatSymbols(symbols);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {

            // Used for the report counts above the report chart bars.
            return mFormatter.format(value);
        }
    }

    // Класс собственного форматтера для значений по оси Y (процент)
    public class MyPercentageYAxisValueFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormatter;

        public MyPercentageYAxisValueFormatter() {

            // Same pattern as the value formatter, for the left axis of the signal charts.
            mFormatter = new DecimalFormat("###,###,##0");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setGroupingSeparator(' ');
            mFormatter.setDecimalFormatSymbols(symbols);
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Adds a percent sign to each label, so 40 prints as "40%".
            return mFormatter.format(value)+"%";
        }
    }

    // Класс собственного форматтера для значений по оси Y
    public class MyYAxisValueFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormatter;

        public MyYAxisValueFormatter() {

            // Same whole-number pattern, for the report count labels on the right axis.
            mFormatter = new DecimalFormat("###,###,##0");
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setGroupingSeparator(' ');
            mFormatter.setDecimalFormatSymbols(symbols);
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Prints plain counts with space grouping and no unit.
            return mFormatter.format(value);
        }
    }
// ----- Конец Секции фрагмента статистики -----
}
