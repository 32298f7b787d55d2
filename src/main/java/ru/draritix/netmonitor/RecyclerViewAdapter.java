/*
 * Turns a mixed list of objects into RecyclerView rows, choosing a layout from each item's runtime
 * class: line graphs, stat charts, recording sessions, signal reports, or a plain text row for
 * anything else. getItemViewType maps the class to a type code, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder casts the holder back and hands it to a
 * per-type configure method. Row taps and long presses are passed to listeners set through the two
 * setters, together with the row's position at tap time. Session rows cast the host fragment to
 * SessionsFragment and report rows cast it to GraphFragment, so the fragment passed in must match
 * the items shown. Report rows also read earlier list items to mark cell, area and technology
 * changes.
 */
package ru.draritix.netmonitor;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.StatChart;

/**
 * The items list is kept by reference, so the caller's later edits to it show up here on the next
 * bind, and getItemCount reads its live size.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RecyclerViewAdapter";

    /**
     * Each element's class picks its row type. For report lists the order matters, because change
     * marks compare each report with earlier elements.
     */
    private List<Object> items;

    /**
     * Host fragment, used for string and colour lookups. Session binding casts it to
     * SessionsFragment and report binding casts it to GraphFragment.
     */
    private Fragment fragment;

    /**
     * Click and long-click listeners may stay null; every holder checks for null before forwarding
     * an event.
     */
    private OnItemClickListener clickListener;

    private OnItemLongClickListener longClickListener;

    /**
     * Scratch fields overwritten on every create or bind call. They hold only the most recently
     * inflated view or bound item, and the row views never read them back.
     */
    private LayoutInflater mInflater;
    private Session mSession;
    private Report mReport;
    private View mView1, mView2, mView3, mView4;

    /**
     * View type codes returned by getItemViewType. Any other item yields -1, which falls through
     * to the default simple text row in both the create and bind switches.
     */
    private final int LINE_GRAPH = 0;
    private final int STAT_CHART = 1;
    private final int SESSION = 2;
    private final int REPORT = 3;

    /**
     * Application context taken once in the constructor and used for colour lookups in report
     * rows, so it outlives any single bind.
     */
    private Context mAppContext;
    /**
     * One builder shared by every report bind for band labels. Each use resets it with
     * setLength(0) before appending, so text from the previous row never leaks in.
     */
    private StringBuilder mSb = new StringBuilder();

    /**
     * Reads the activity through the fragment at once, so the fragment must already be attached
     * when the adapter is built, or getActivity() returns null and this line throws.
     */
    public RecyclerViewAdapter(List<Object> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;
        mAppContext = fragment.getActivity().getApplicationContext();
    }

    @Override
    public int getItemViewType(int position) {
        // Tests the classes in a fixed order, and the first match wins. For example, a String item
        // matches none of them, returns -1 and is shown as a plain text row.
        if (items.get(position) instanceof LineGraph)
            return LINE_GRAPH;
        else if (items.get(position) instanceof StatChart)
            return STAT_CHART;
        else if (items.get(position) instanceof Session)
            return SESSION;
        else if (items.get(position) instanceof Report)
            return REPORT;
        else return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // Holders are created once per view type and then recycled, so each case only inflates its
        // layout and looks up views. The data is filled in later by onBindViewHolder.
        RecyclerView.ViewHolder holder = null;
        // create a new view
        mInflater = LayoutInflater.from(parent.getContext());
        // Every layout is inflated with attachToRoot false because RecyclerView attaches the row
        // to the parent itself.
        switch (viewType) {
            case LINE_GRAPH:
                mView1 = mInflater.inflate(R.layout.item_line_graph_layout, parent, false);
                holder = new ViewHolderLineGraph(mView1);
                break;
            case STAT_CHART:
                mView2 = mInflater.inflate(R.layout.item_layout, parent, false);
                holder = new ViewHolderStatChart(mView2);
                break;
            case SESSION:
                mView3 = mInflater.inflate(R.layout.fragment_sessions_item, parent, false);
                holder = new ViewHolderSession(mView3);
                break;
            case REPORT:
                mView4 = mInflater.inflate(R.layout.fragment_graph_table_item, parent, false);
                holder = new ViewHolderReport(mView4);
                break;
            default:
                // Fallback for unknown types: the platform single-line list item, whose text view
                // is android.R.id.text1.
                View v = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                holder = new RecyclerViewSimpleTextViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        // Dispatches on the type stored in the holder when it was created, which matches the type
        // the item at this position reported, so each cast below matches its holder class.
        switch( holder.getItemViewType() ) {
            case LINE_GRAPH:
                ViewHolderLineGraph vh1 = (ViewHolderLineGraph) holder;
                configureViewHolderLineGraph(vh1, position);
                break;
            case STAT_CHART:
                ViewHolderStatChart vh2 = (ViewHolderStatChart) holder;
                configureViewHolderStatChart(vh2, position);
                break;
            case SESSION:
                ViewHolderSession vh3 = (ViewHolderSession) holder;
                configureViewHolderSession(vh3, position);
                break;
            case REPORT:
                ViewHolderReport vh4 = (ViewHolderReport) holder;
                configureViewHolderReport(vh4, position);
                break;
            default:
                RecyclerViewSimpleTextViewHolder vh = (RecyclerViewSimpleTextViewHolder) holder;
                configureDefaultViewHolder(vh,position);
                break;

        }
    }

    /**
     * Card for one recording session. It looks up its views once, and its configure method
     * rewrites every field on each bind because the card is reused for other sessions.
     */
    private class ViewHolderSession extends RecyclerView.ViewHolder {

        private TextView txtViewName;
        private TextView txtViewOperator;
        private TextView txtViewStartTime;
        private TextView txtViewDuration;
        private TextView txtViewSkipped;
        private TextView txtViewDistance;
        private TextView txtViewGsmReports;
        private TextView txtViewWcdmaReports;
        private TextView txtViewLteReports;
        private TextView txtViewUnknownReports;
        private CardView cardView;
        private CheckBox checkBox;
        private PieChart pieChart;

        public ViewHolderSession(final View v) {
            super(v);
            initViewHolder(v);
        }

        private void initViewHolder(final View v) {
            cardView = v.findViewById(R.id.fragment_sessions_item_card_view);
            txtViewName = v.findViewById(R.id.fragment_sessions_item_textView_name);
            txtViewOperator = v.findViewById(R.id.fragment_sessions_item_textView_operator);
            txtViewStartTime = v.findViewById(R.id.fragment_sessions_item_textView_start_time);
            txtViewDuration = v.findViewById(R.id.fragment_sessions_item_textView_duration_time);
            txtViewSkipped = v.findViewById(R.id.fragment_sessions_item_textView_skipped_times);
            txtViewDistance = v.findViewById(R.id.fragment_sessions_item_textView_distance_km);
            txtViewGsmReports = v.findViewById(R.id.fragment_sessions_item_textView_gsm_reports);
            txtViewWcdmaReports = v.findViewById(R.id.fragment_sessions_item_textView_wcdma_reports);
            txtViewLteReports = v.findViewById(R.id.fragment_sessions_item_textView_lte_reports);
            txtViewUnknownReports = v.findViewById(R.id.fragment_sessions_item_textView_unkn_reports);
            checkBox = v.findViewById(R.id.fragment_sessions_item_checkBox);
            pieChart = v.findViewById(R.id.fragment_sessions_item_chart);

            // The card and its checkbox share one listener, so tapping the checkbox reports the
            // same row position as tapping the card. The listener field is read at click time, so
            // a listener set after the holders exist still receives events.
            View.OnClickListener localOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(v, getLayoutPosition());
                }
            };

            v.setOnClickListener(localOnClickListener);
            checkBox.setOnClickListener(localOnClickListener);

            // Returning true consumes the long press even when no listener is set, so no ordinary
            // click fires after it.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null)
                        longClickListener.onItemLongClick(v, getLayoutPosition());
                    return true;
                }
            });
        }

        public TextView getTxtViewName() {
            return txtViewName;
        }

        public void setTxtViewName(TextView txtViewName) {
            this.txtViewName = txtViewName;
        }

        public CardView getCardView() {
            return cardView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public PieChart getChart() {
            return pieChart;
        }

        public void setChart(PieChart chart) {
            this.pieChart = chart;
        }

        public TextView getTxtViewOperator() {
            return txtViewOperator;
        }

        public void setTxtViewOperator(TextView txtViewOperator) {
            this.txtViewOperator = txtViewOperator;
        }

        public TextView getTxtViewStartTime() {
            return txtViewStartTime;
        }

        public void setTxtViewStartTime(TextView txtViewStartTime) {
            this.txtViewStartTime = txtViewStartTime;
        }

        public TextView getTxtViewDuration() {
            return txtViewDuration;
        }

        public void setTxtViewDuration(TextView txtViewDuration) {
            this.txtViewDuration = txtViewDuration;
        }

        public TextView getTxtViewDistance() {
            return txtViewDistance;
        }

        public void setTxtViewDistance(TextView txtViewDistance) {
            this.txtViewDistance = txtViewDistance;
        }

        public TextView getTxtViewGsmReports() {
            return txtViewGsmReports;
        }

        public void setTxtViewGsmReports(TextView txtViewGsmReports) {
            this.txtViewGsmReports = txtViewGsmReports;
        }

        public TextView getTxtViewWcdmaReports() {
            return txtViewWcdmaReports;
        }

        public void setTxtViewWcdmaReports(TextView txtViewWcdmaReports) {
            this.txtViewWcdmaReports = txtViewWcdmaReports;
        }

        public TextView getTxtViewLteReports() {
            return txtViewLteReports;
        }

        public void setTxtViewLteReports(TextView txtViewLteReports) {
            this.txtViewLteReports = txtViewLteReports;
        }

        public TextView getTxtViewUnknownReports() {
            return txtViewUnknownReports;
        }

        public void setTxtViewUnknownReports(TextView txtViewUnknownReports) {
            this.txtViewUnknownReports = txtViewUnknownReports;
        }

        public TextView getTxtViewSkipped() {
            return txtViewSkipped;
        }

        public void setTxtViewSkipped(TextView txtViewSkipped) {
            this.txtViewSkipped = txtViewSkipped;
        }
    }

    /**
     * Fills a session card from the Session at this position. It derives the distance, duration
     * and skipped seconds, sets the checkbox and card colours from the fragment's state, and draws
     * a pie of report counts per technology.
     */
    private void configureViewHolderSession(ViewHolderSession vh, int position) {

        // Stored in a field only as the last bound session; every value below is read from it
        // within this call.
        mSession = (Session) items.get(position);

        if (mSession != null) {
            // Longitude and latitude spans of the session's bounding box. The haversine formula
            // below gives the great-circle distance between its two opposite corners, (latMin,
            // longMin) and (latMax, longMax).
            double dLongitude = mSession.getLongMax() - mSession.getLongMin();
            double dLatitude = mSession.getLatMax() - mSession.getLatMin();

            // Degrees are turned into radians with PI/180. For example, with both latitudes 0 and
            // longitudes 0 and 1, a = sin²(0.5°) ≈ 7.615e-5, its square root and asin are both ≈
            // 0.008727, and the distance ≈ 2·6371·0.008727 ≈ 111.19 km.
            double a = Math.pow(Math.sin(Math.PI * dLatitude / 180 / 2), 2) + Math.cos(Math.PI * mSession.getLatMin() / 180) *
                    Math.cos(Math.PI * mSession.getLatMax() / 180) * Math.pow(Math.sin(Math.PI * dLongitude / 180 / 2), 2);
            // Earth radius in kilometres, so the distance comes out in km and is shown with three
            // decimals followed by the km string resource.
            final int earthR = 6371;
            double distance = 2 * earthR * Math.asin(Math.sqrt(a));

            // Total reports across the four technologies. It is shown in the centre of the pie and
            // used in the skipped-seconds figure.
            int nReports = mSession.getGsmRepNum() + mSession.getLteRepNum() +
                    mSession.getUmtsRepNum() + mSession.getUnknRepNum();

            vh.getTxtViewName().setText(mSession.getSessionName());
            vh.getTxtViewOperator().setText("SIM " + mSession.getSimOpName());

            // Start time is treated as epoch milliseconds and formatted in the device's default
            // locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            vh.getTxtViewStartTime().setText(dateFormat.format(new Date(mSession.getStartTime())));

            // Splits the elapsed milliseconds into hours, minutes and seconds. For example,
            // 3,725,000 ms gives "01:02:05". Hours are not wrapped, so runs longer than 99 hours
            // simply print more digits.
            long timeDiff = mSession.getStopTime() - mSession.getStartTime();
            String duration = String.format("%02d:%02d:%02d", timeDiff / 3600000,
                    (timeDiff / 60000) % 60, (timeDiff / 1000) % 60);

            vh.getTxtViewDuration().setText(duration);

            // Whole elapsed seconds plus one, minus the reports received. For example, 10,000 ms
            // with 8 reports gives 10 - 8 + 1 = 3.
            long skipped = timeDiff / 1000  - nReports + 1;
            vh.getTxtViewSkipped().setText(skipped
                    + fragment.getContext().getString(R.string.sec));

            vh.getTxtViewDistance().setText(String.format("%.3f", distance) +
                    fragment.getContext().getString(R.string.km));

            vh.getTxtViewGsmReports().setText(Integer.toString(mSession.getGsmRepNum()));
            vh.getTxtViewWcdmaReports().setText(Integer.toString(mSession.getUmtsRepNum()));
            vh.getTxtViewLteReports().setText(Integer.toString(mSession.getLteRepNum()));
            vh.getTxtViewUnknownReports().setText(Integer.toString(mSession.getUnknRepNum()));

            // An active session (getActive() == 1) has its checkbox hidden and made unclickable.
            // Other sessions show it, ticked when the fragment's checked-session ids contain this
            // id. Both branches set clickability and visibility so a reused card does not keep the
            // previous state.
            if (mSession.getActive() == 1) {
                vh.getCheckBox().setClickable(false);
                vh.getCheckBox().setVisibility(View.INVISIBLE);
            } else {
                vh.getCheckBox().setClickable(true);
                vh.getCheckBox().setVisibility(View.VISIBLE);
                boolean isChecked = ((SessionsFragment) fragment).getCheckedSessions()
                        .contains(mSession.getId());
                vh.getCheckBox().setChecked(isChecked);
            }

            // The card is first reset to black and then switched to the dark primary colour only
            // when its id matches the data controller's current session. Without the reset, a
            // reused card could keep the highlight.
            Session activeSession = ((SessionsFragment) fragment).getDataController().getCurrentSession();
            vh.getCardView().setCardBackgroundColor(ContextCompat.getColor(fragment.getActivity(), android.R.color.black));

            if (activeSession != null) {
                if (mSession.getId() == activeSession.getId()) {
                    vh.getCardView().setCardBackgroundColor(ContextCompat.getColor(fragment.getActivity(), R.color.colorPrimaryDark));
                }
            }

            // Chart settings are reapplied on every bind because the chart belongs to a reused
            // card. The hole colour tells active sessions (record colour) apart from finished
            // ones.
            PieChart pieChart = vh.getChart();

            pieChart.setDescription(null);
            pieChart.setExtraOffsets(4.f, 4.f, 4.f, 4.f);
            pieChart.setCenterText(Integer.toString(nReports));
            pieChart.setCenterTextSize(12f);
            pieChart.setCenterTextColor(Color.WHITE);
            pieChart.setDrawCenterText(true);
            pieChart.setDrawHoleEnabled(true);

            if (mSession.getActive() == 1) {
                pieChart.setHoleColor(ContextCompat.getColor(fragment.getActivity(), R.color.record));
            } else {
                pieChart.setHoleColor(ContextCompat.getColor(fragment.getActivity(), R.color.colorPrimaryDark));
            }

            pieChart.setTransparentCircleColor(Color.BLACK);
            pieChart.setTransparentCircleAlpha(70);
            pieChart.setHoleRadius(80f);
            pieChart.setTransparentCircleRadius(85f);
            pieChart.setRotationAngle(0);
            pieChart.setRotationEnabled(false);
            pieChart.setHighlightPerTapEnabled(false);

            // Slices are added in the order GSM, UMTS, LTE, unknown, and the colour list below
            // uses the same order, so slice i gets colour i. Reordering one list without the other
            // mislabels the colours.
            ArrayList<PieEntry> data = new ArrayList<>();
            data.add(new PieEntry(mSession.getGsmRepNum()));
            data.add(new PieEntry(mSession.getUmtsRepNum()));
            data.add(new PieEntry(mSession.getLteRepNum()));
            data.add(new PieEntry(mSession.getUnknRepNum()));
            ArrayList<String> xVals = new ArrayList<>();
            xVals.add("");
            xVals.add("");
            xVals.add("");
            xVals.add("");

            // Values, slice gaps and the legend are all turned off, so only the coloured
            // proportions and the centre total are drawn.
            PieDataSet dataSet = new PieDataSet(data, "Reports");

            dataSet.setSliceSpace(0f);
            dataSet.setSelectionShift(1f);
            dataSet.setDrawValues(false);

            final ArrayList<Integer> colors = new ArrayList<>();
            colors.add(ContextCompat.getColor(fragment.getActivity(), R.color.colorGsm));
            colors.add(ContextCompat.getColor(fragment.getActivity(), R.color.colorWcdma));
            colors.add(ContextCompat.getColor(fragment.getActivity(), R.color.colorLteRssi));
            colors.add(ContextCompat.getColor(fragment.getActivity(), R.color.colorUnknown));

            dataSet.setColors(colors);

            PieData pieData = new PieData(dataSet);

            pieChart.setData(pieData);
            // Clears any leftover highlight from a previous session on this chart, then
            // invalidate() redraws with the new data.
            pieChart.highlightValues(null);
            pieChart.getLegend().setEnabled(false);
            pieChart.invalidate();
        }
    }

    /**
     * Table row for one signal report, with one text view per column. Tap and long-press handling
     * works the same way as in session cards.
     */
    private class ViewHolderReport extends RecyclerView.ViewHolder {

        private TextView number;
        private TextView tech;
        private TextView rssi;
        private TextView rsrq;
        private TextView mccMnc;
        private TextView lacTac;
        private TextView nodeId;
        private TextView cid;
        private TextView pscPci;
        private TextView cellChange;
        private TextView lacChange;
        private TextView gps;


        public ViewHolderReport(final View v) {
            super(v);
            initViewHolder(v);
        }

        private void initViewHolder(final View v) {

            number = v.findViewById(R.id.fragment_graph_table_item_textView_no);
            tech = v.findViewById(R.id.fragment_graph_table_item_textView_tech);
            rssi = v.findViewById(R.id.fragment_graph_table_item_textView_rssi);
            rsrq = v.findViewById(R.id.fragment_graph_table_item_textView_rsrq);
            mccMnc = v.findViewById(R.id.fragment_graph_table_item_textView_mccmnc);
            lacTac = v.findViewById(R.id.fragment_graph_table_item_textView_lactac);
            nodeId = v.findViewById(R.id.fragment_graph_table_item_textView_node);
            cid = v.findViewById(R.id.fragment_graph_table_item_textView_cid);
            pscPci = v.findViewById(R.id.fragment_graph_table_item_textView_pscpci);
            cellChange = v.findViewById(R.id.fragment_graph_table_item_textView_cellchange);
            lacChange = v.findViewById(R.id.fragment_graph_table_item_textView_lacchange);
            gps = v.findViewById(R.id.fragment_graph_table_item_textView_gps);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(v, getLayoutPosition());
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null)
                        longClickListener.onItemLongClick(v, getLayoutPosition());
                    return true;
                }
            });
        }

        public TextView getNumber() {
            return number;
        }

        public void setNumber(TextView number) {
            this.number = number;
        }

        public TextView getTech() {
            return tech;
        }

        public void setTech(TextView tech) {
            this.tech = tech;
        }

        public TextView getRssi() {
            return rssi;
        }

        public void setRssi(TextView rssi) {
            this.rssi = rssi;
        }

        public TextView getRsrq() {
            return rsrq;
        }

        public void setRsrq(TextView rsrq) {
            this.rsrq = rsrq;
        }

        public TextView getMccMnc() {
            return mccMnc;
        }

        public void setMccMnc(TextView mccMnc) {
            this.mccMnc = mccMnc;
        }

        public TextView getLacTac() {
            return lacTac;
        }

        public void setLacTac(TextView lacTac) {
            this.lacTac = lacTac;
        }

        public TextView getNodeId() {
            return nodeId;
        }

        public void setNodeId(TextView nodeId) {
            this.nodeId = nodeId;
        }

        public TextView getCid() {
            return cid;
        }

        public void setCid(TextView cid) {
            this.cid = cid;
        }

        public TextView getPscPci() {
            return pscPci;
        }

        public void setPscPci(TextView pscPci) {
            this.pscPci = pscPci;
        }

        public TextView getCellChange() {
            return cellChange;
        }

        public void setCellChange(TextView cellChange) {
            this.cellChange = cellChange;
        }

        public TextView getLacChange() {
            return lacChange;
        }

        public void setLacChange(TextView lacChange) {
            this.lacChange = lacChange;
        }

        public TextView getGps() {
            return gps;
        }

        public void setGps(TextView gps) {
            this.gps = gps;
        }
    }

    /**
     * Fills a report row. When the SIM is ready and a cell id is present it shows technology,
     * band, signal and identity columns, plus cell-change marks found by scanning earlier reports.
     * Otherwise it blanks every column except the GPS mark.
     */
    private void configureViewHolderReport(ViewHolderReport vh, int position) {
        // get a report from position
        mReport = (Report) items.get(position);

        if (mReport != null) {

            vh.getNumber().setText(Integer.toString(mReport.getReport()));
            // The number's background is reset to transparent before the highlight test, so a
            // reused row does not keep a highlight that belongs to another report.
            vh.getNumber().setBackgroundResource(android.R.color.transparent);

            // A row is highlighted only when the fragment reports highlighting on, has a
            // highlighted report, and that report's id equals this one.
            if (((GraphFragment) fragment).isHighLighted() &&
                        ((GraphFragment) fragment).getReportHighlighted() != null &&
                        mReport.getId() == ((GraphFragment) fragment).getReportHighlighted().getId()) {
                vh.getNumber().setBackgroundResource(R.color.colorAccentDark);
            }

            // A negative cell id or a SIM that is not ready sends the row to the blank branch at
            // the end of this method.
            if (mReport.getSimState() == TelephonyManager.SIM_STATE_READY && mReport.getCid() >= 0) {

                int mRssi = mReport.getRssi();

                switch (mReport.getTech()) {
                    case CellDataProcessor.GSM:
                        // When the band is the UNDEFINED marker, the plain technology name is
                        // shown. Otherwise a one-letter prefix plus the trimmed band is cut to 5
                        // characters. For example, band "900 MHz" becomes "G900 MHz" and is cut to
                        // "G900 ".
                        if (mReport.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                            vh.getTech().setText("gsm");
                        } else {
                            mSb.setLength(0);
                            mSb.append("G").append(mReport.getBand().trim());
                            if (mSb.length() > 5) {
                                mSb.delete(5, mSb.length());
                            }
                            vh.getTech().setText(mSb.toString());
                        }
                        vh.getTech().setTextColor(ContextCompat.getColor(mAppContext, R.color.colorGsm));
                        // The RSSI cell background is coloured by CellTools from technology and
                        // level with the dimmed colour mode. GSM rows have no RSRQ, node or
                        // PSC/PCI values here, so those columns get dashes.
                        vh.getRssi().setBackgroundColor(CellTools.getRssiColor(mAppContext,
                                CellDataProcessor.GSM, mRssi, CellDataProcessor.DIMMED_COLOR));
                        vh.getRsrq().setText("--");
                        vh.getNodeId().setText("---");
                        vh.getPscPci().setText("---");
                        break;
                    case CellDataProcessor.WCDMA:
                        if (mReport.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                            vh.getTech().setText("wcdma");
                        } else {
                            mSb.setLength(0);
                            mSb.append("U").append(mReport.getBand().trim());
                            if (mSb.length() > 5) {
                                mSb.delete(5, mSb.length());
                            }
                            vh.getTech().setText(mSb.toString());
                        }
                        vh.getTech().setTextColor(ContextCompat.getColor(mAppContext, R.color.colorWcdma));
                        vh.getRssi().setBackgroundColor(CellTools.getRssiColor(mAppContext,
                                CellDataProcessor.WCDMA, mRssi, CellDataProcessor.DIMMED_COLOR));
                        vh.getRsrq().setText("--");
                        // Integer.MAX_VALUE marks an unknown node or PSC/PCI, which is shown as
                        // "---".
                        vh.getNodeId().setText(mReport.getNodeId() == Integer.MAX_VALUE ? "---" :
                                Integer.toString(mReport.getNodeId()));
                        vh.getPscPci().setText(mReport.getPscPci() == Integer.MAX_VALUE ? "---" :
                                Integer.toString(mReport.getPscPci()));
                        break;
                    case CellDataProcessor.LTE:
                        if (mReport.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                            vh.getTech().setText("lte");
                        } else {
                            mSb.setLength(0);
                            mSb.append("L").append(mReport.getBand().trim());
                            if (mSb.length() > 5) {
                                mSb.delete(5, mSb.length());
                            }
                            vh.getTech().setText(mSb.toString());
                        }
                        vh.getTech().setTextColor(ContextCompat.getColor(mAppContext, R.color.colorLteRssi));
                        vh.getRssi().setBackgroundColor(CellTools.getRssiColor(mAppContext,
                                CellDataProcessor.LTE, mRssi, CellDataProcessor.DIMMED_COLOR));
                        // RSRQ is shown only when it is negative; zero or a positive value shows
                        // "--".
                        vh.getRsrq().setText(mReport.getRsrq() < 0 ? Integer.toString(mReport.getRsrq()) : "--");
                        vh.getNodeId().setText(mReport.getNodeId() == Integer.MAX_VALUE ? "---" :
                                Integer.toString(mReport.getNodeId()));
                        vh.getPscPci().setText(mReport.getPscPci() == Integer.MAX_VALUE ? "---" :
                                Integer.toString(mReport.getPscPci()));
                        break;
                    // Unknown technology: grey label, transparent RSSI background and dashed
                    // identity columns. The RSSI text set in this case is replaced right after the
                    // switch.
                    default:
                        vh.getTech().setText("--");
                        vh.getTech().setTextColor(ContextCompat.getColor(mAppContext, R.color.abc_secondary_text_material_dark));
                        vh.getRssi().setBackgroundColor(ContextCompat.getColor(mAppContext, android.R.color.transparent));
                        vh.getRssi().setText("---");
                        vh.getRsrq().setText("--");
                        vh.getNodeId().setText("---");
                        vh.getPscPci().setText("---");
                        break;
                }

                // Runs for every technology, so the RSSI text always comes from here. A negative
                // value is printed as is; zero or a positive value shows "--".
                vh.getRssi().setText(mRssi < 0 ? Integer.toString(mRssi) : "--");

                final int mcc = mReport.getMcc();
                final int mnc = mReport.getMnc();

                // -1 in either code means unknown. Otherwise the MCC is padded to 3 digits and the
                // MNC to 2, so mcc 42 and mnc 3 give "04203".
                if (mcc == -1 || mnc == -1) {
                    vh.getMccMnc().setText("---");
                } else {
                    vh.getMccMnc().setText(
                            String.format("%03d%02d",
                                    mReport.getMcc(), mReport.getMnc()));
                }

                // Integer.MAX_VALUE marks an unknown area code or cell id, shown as "---".
                vh.getLacTac().setText(mReport.getLacTac() == Integer.MAX_VALUE ? "---" :
                        Integer.toString(mReport.getLacTac()));

                vh.getCid().setText(mReport.getCid() == Integer.MAX_VALUE ? "---" :
                        Integer.toString(mReport.getCid()));

                // A GPS flag of 1 shows "+"; any other value clears the column.
                vh.getGps().setText(mReport.getGps() == 1 ? "+" : "");

                // calculate a cell change or lac change or tech change
                // against the nearest earlier report with a valid cell

                if (position > 0) {

                    // Values of this report that are compared with the nearest earlier report that
                    // has a usable cell.
                    int mCid = mReport.getCid();
                    int nodeId = mReport.getNodeId();

                    int mLacTac = mReport.getLacTac();
                    int mTech = mReport.getTech();

                    boolean techChanged = false;
                    boolean cellChanged = false;
                    boolean lacChanged = false;

                    // Walks backwards from the previous item, casting each to Report. Items are
                    // skipped while this report's cell id is unknown, or while the earlier one has
                    // an unknown or negative cell id or technology -1. The first remaining item is
                    // compared and the loop stops. If this report's technology is -1, the loop
                    // stops at once with no flags set. If its cell id is Integer.MAX_VALUE, every
                    // item is skipped and nothing is flagged.
                    for (int i = position - 1; i >= 0; i--) {

                        Report prevReport = (Report) items.get(i);

                        if (mTech != -1) {

                            if (mCid == Integer.MAX_VALUE || prevReport.getCid() == Integer.MAX_VALUE ||
                                    prevReport.getTech() == -1 || prevReport.getCid() < 0) {
                                continue;
                            }

                            // Only moves into or out of LTE count as a technology change. GSM to
                            // WCDMA does not set it, but the technology comparison below still
                            // marks it as a cell change.
                            switch (mTech) {
                                case CellDataProcessor.GSM:
                                    if (prevReport.getTech() == CellDataProcessor.LTE) techChanged = true;
                                    break;
                                case CellDataProcessor.WCDMA:
                                    if (prevReport.getTech() == CellDataProcessor.LTE) techChanged = true;
                                    break;
                                case CellDataProcessor.LTE:
                                    if (prevReport.getTech() != CellDataProcessor.LTE) techChanged = true;
                                    break;
                            }

                            // A different area code marks both the area and the cell as changed.
                            // With the same area, a different cell id, node id or technology marks
                            // only the cell.
                            if (mLacTac != prevReport.getLacTac()) {
                                lacChanged = true;
                                cellChanged = true;
                            } else if (mCid != prevReport.getCid() ||
                                    nodeId != prevReport.getNodeId() ||
                                    mTech != prevReport.getTech()) {
                                cellChanged = true;
                            }
                        }
                        break;
                    }

                    vh.getCellChange().setText(cellChanged ? "+" : "");
                    vh.getLacChange().setText(lacChanged ? "+" : "");
                    // A technology change replaces the area-change mark with "?".
                    if (techChanged) vh.getLacChange().setText("?");
                } else {
                    // The first row has no earlier report to compare with, so both change marks
                    // are cleared.
                    vh.getCellChange().setText("");
                    vh.getLacChange().setText("");
                }
            } else {
                // SIM not ready or no valid cell: every data column is reset to dashes with
                // neutral colours, since the row may be reused from a full one. Only the GPS mark
                // is still shown.
                vh.getTech().setText("--");
                vh.getTech().setTextColor(ContextCompat.getColor(mAppContext, R.color.abc_secondary_text_material_dark));
                vh.getRssi().setText("---");
                vh.getRssi().setBackgroundColor(ContextCompat.getColor(mAppContext, android.R.color.transparent));
                vh.getRsrq().setText("--");
                vh.getMccMnc().setText("---");
                vh.getLacTac().setText("---");
                vh.getNodeId().setText("---");
                vh.getCid().setText("---");
                vh.getPscPci().setText("---");
                vh.getCellChange().setText("");
                vh.getLacChange().setText("");
                vh.getGps().setText(mReport.getGps() != 1 ? "" : "+");
            }
        }
    }

    /**
     * Default rows cast their item to CharSequence, so an item of any other class that reaches
     * this row throws a ClassCastException.
     */
    private void configureDefaultViewHolder(RecyclerViewSimpleTextViewHolder vh, int position) {
        vh.getTxtViewTitle().setText((CharSequence) items.get(position));
    }

    /**
     * Stat chart rows show only the item's name followed by its list position.
     */
    private void configureViewHolderStatChart(ViewHolderStatChart vh1, int position) {
        StatChart itemsObject = (StatChart) items.get(position);

        if (itemsObject != null) {
            vh1.getTxtViewTitle().setText(itemsObject.getmName() + " " + position);
        }
    }

    /**
     * Line graph rows put the item's chart data into the reused LineChart, restyle the axis text
     * in light grey and hide the legend. The legend colour is set, but the legend is not drawn.
     */
    private void configureViewHolderLineGraph(ViewHolderLineGraph vh1, int position) {
        LineGraph itemsObject = (LineGraph) items.get(position);

        if (itemsObject != null) {
            vh1.getTxtViewTitle().setText(itemsObject.getmName() + " " + position);

            LineChart lineChart = vh1.getLineChart();
            lineChart.setData(itemsObject.getData());
            lineChart.setDescription(null);

            lineChart.getXAxis().setTextColor(Color.rgb(207, 207, 207));
            lineChart.getAxisLeft().setTextColor(Color.rgb(207, 207, 207));
            lineChart.getAxisRight().setTextColor(Color.rgb(207, 207, 207));

            lineChart.getLegend().setTextColor(Color.WHITE);
            lineChart.getLegend().setEnabled(false);
        }
    }

    /**
     * Line graph card. The card and its button share one click listener, so both report the card's
     * position. This holder has no long-press handling.
     */
    public class ViewHolderLineGraph extends RecyclerView.ViewHolder {

        public TextView txtViewTitle;

        public ImageButton button;

        public LineChart lineChart;

        public ViewHolderLineGraph(final View v) {
            super(v);
            initViewHolder(v);
        }

        private void initViewHolder(final View v) {
            txtViewTitle = v.findViewById(R.id.textView5);
            button = v.findViewById(R.id.button_card);
            lineChart = v.findViewById(R.id.chart);

            View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(v, getLayoutPosition());
                }
            };

            v.setOnClickListener(itemClickListener);
            button.setOnClickListener(itemClickListener);
        }

        public TextView getTxtViewTitle() {
            return txtViewTitle;
        }

        public void setTxtViewTitle(TextView txtViewTitle) {
            this.txtViewTitle = txtViewTitle;
        }

        public ImageButton getButton() {
            return button;
        }

        public void setButton(ImageButton button) {
            this.button = button;
        }

        public LineChart getLineChart() {
            return lineChart;
        }

        public void setLineChart(LineChart chart) {
            this.lineChart = chart;
        }

    }

    /**
     * Stat chart card that forwards taps only; long presses are not handled.
     */
    public class ViewHolderStatChart extends RecyclerView.ViewHolder {

        public TextView txtViewTitle;

        public ViewHolderStatChart(final View v) {
            super(v);
            initViewHolder(v);
        }

        private void initViewHolder(final View v) {
            txtViewTitle = v.findViewById(R.id.textView);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(v, getLayoutPosition());
                }
            });

        }

        public TextView getTxtViewTitle() {
            return txtViewTitle;
        }

        public void setTxtViewTitle(TextView txtViewTitle) {
            this.txtViewTitle = txtViewTitle;
        }
    }

    /**
     * Holder for the fallback text row. It sets no click listeners, so these rows never reach the
     * item listeners.
     */
    public class RecyclerViewSimpleTextViewHolder extends RecyclerView.ViewHolder {
        public TextView txtViewTitle;

        public RecyclerViewSimpleTextViewHolder(View v) {
            super(v);
            txtViewTitle = v.findViewById(android.R.id.text1);
        }

        public TextView getTxtViewTitle() {
            return txtViewTitle;
        }

        public void setTxtViewTitle(TextView textView) {
            this.txtViewTitle = textView;
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        // May be called before or after rows exist, because holders read this field on each tap.
        // Passing null stops tap forwarding.
        this.clickListener = itemClickListener;
    }

    // allows long clicks events to be caught
    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        // Same timing as the click setter. With null, long presses are still consumed but not
        // forwarded.
        this.longClickListener = itemLongClickListener;
    }

    /**
     * The position is the holder's layout position at tap time, so callers index the shared items
     * list with it.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's current size, so the caller must notify the adapter after
        // changing the list for rows to stay in step.
        return items.size();
    }
}
