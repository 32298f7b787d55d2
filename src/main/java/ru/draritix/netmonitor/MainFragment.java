/*
 * Shows the serving cell's radio state and a list of neighbor cells, rebuilt from each cell-data
 * broadcast that ContentDataSource sends. onCreate loads icons and settings and listens for
 * preference changes. onCreateView binds every view, resets it to placeholders, and builds the
 * neighbor adapter and the broadcast receiver. onResume and onPause register and unregister that
 * receiver, so updates arrive only while the fragment is in the foreground. Each broadcast is
 * stored in the mBroadcast* snapshot fields, and setViewsData then redraws the screen from that
 * snapshot, including copying the neighbors into the list behind the adapter. A change to the
 * HighContrast preference recolors all text, the background and the list rows.
 */
package ru.draritix.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.draritix.netmonitor.model.BtsRecord;
import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Neighbor;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Settings;

//
//	Фрагмент для отображения свойств главного экрана
//

public class MainFragment extends TabFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "MainFragment";

	/**
	 * Key under which newInstance stores the section number in the fragment's arguments bundle.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	// ----[ Контексты, фрагменты, сервис и вспомогательные классы ]----------------------------------------------------------------------------------------------------------

	private Context mAppContext;
	/**
	 * Settings singleton fetched in onCreate; setTextAndBackgroundColor reads isHighContrast from
	 * it and falls back to the default colors while it is null.
	 */
	private Settings mSettings;

	private DataController.DataChangeListener mDataChangeListener;

	// ----[ Элементы интерфейса ]--------------------------------------------------------------------------------------------------------------------------------------------

	private RelativeLayout mRelativeLayoutMain;
	/**
	 * Shows the technology name, or a letter plus band from setViewsData, e.g. "L7" for LTE band
	 * 7; initView clears it to an empty string.
	 */
	private TextView mTextViewTech;
	private ImageView mImageViewSignal;
	private ImageView mImageViewVoice;
	private ImageView mImageViewData;
	private ImageView mImageViewGps;
	/**
	 * Caption for the main signal value: "RSSI" for GSM and WCDMA, "RSRP" for LTE, "----" after
	 * initView. The matching value view gets the number with " dBm".
	 */
	private TextView mTextViewRssi;
	private TextView mTextViewRsrq;
	private TextView mTextViewRssnr;
	private TextView mTextViewRssiValue;
	private TextView mTextViewArfcn;
	private TextView mTextViewArfcnValue;
	private TextView mTextViewRsrqValue;
	private TextView mTextViewRssnrValue;
	private TextView mTextViewNetType;
	private TextView mTextViewNetTypeValue;
	private TextView mTextViewMccMnc;
	private TextView mTextViewMccMncValue;
	/**
	 * Caption switches between "LAC" (GSM, WCDMA) and "TAC" (LTE); the value view below shows the
	 * same report field in both cases.
	 */
	private TextView mTextViewLacTac;
	private TextView mTextViewLacTacValue;
	/**
	 * Caption is "----" for GSM, "RNC Id" for WCDMA and "eNodeB Id" for LTE, set in the technology
	 * switch of setViewsData.
	 */
	private TextView mTextViewNode;
	private TextView mTextViewNodeValue;
	private TextView mTextViewCid;
	private TextView mTextViewCidValue;
	/**
	 * Caption is "PSC" for WCDMA and "PCI" for LTE; GSM shows "----" in both caption and value.
	 */
	private TextView mTextViewPscPci;
	private TextView mTextViewPscPciValue;
	private TextView mTextViewCellName;
	private TextView mTextViewCellNameValue;
	private TextView mTextViewSimNetOperator;
	private TextView mTextViewSimNetOperatorValue;
	private TextView mTextViewGpsLatLong;
	private TextView mTextViewGpsLatLongValue;
	private TextView mTextViewDistance;
	private TextView mTextViewDistanceValue;
	/**
	 * Column headers of the neighbor table; they take the value color, not the caption color, in
	 * setTextAndBackgroundColor.
	 */
	private TextView mTextViewNeigborsNo;
	private TextView mTextViewNeigborsTech;
	private TextView mTextViewNeigborsArfcn;
	private TextView mTextViewNeigborsRssi;
	private TextView mTextViewNeigborsCid;
	private LinearLayout mLinearLayoutNeighbors;
	private ListView mListViewNeighbors;

	/**
	 * Backing list of the adapter. setViewsData replaces its whole contents from
	 * mBroadcastNeighbors, and getView reads rows from it by position, so it must change only on
	 * the main thread and be followed by notifyDataSetChanged.
	 */
	private ArrayList<Neighbor> mNeighbors = new ArrayList<>();

	/**
	 * Created in onCreateView and null before that, which is why setTextAndBackgroundColor checks
	 * it before notifying.
	 */
	private NeigborsAdapter mListAdapter;

	// ----[ Переменные для хранения данных ]---------------------------------------------------------------------------------------------------------------------------------

	private Drawable mDrawableGpsOff;
	/**
	 * Status icons loaded once in onCreate from the application context; setViewsData reuses them
	 * rather than loading a drawable on every broadcast.
	 */
	private Drawable mDrawableGpsFixed;
	private Drawable mDrawableGpsNotFixed;
	private Drawable mDrawableCall;
	private Drawable mDrawableCallEnd;

	private CellDataProcessor mCellDataProcessor;

	/**
	 * Caption and value colors. Both start as textColorSecondaryDark and become accent and white
	 * in high-contrast mode. The adapter reads them on every row bind, so changing them needs a
	 * list refresh.
	 */
	private int mTextColor;
	private int mTextValueColor;


	// ----[ Данные для BroadcastReceiver ]-----------------------------------------------------------------------------------------------------------------------------------
	private BroadcastReceiver mCellBroadcastReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * Snapshot of the latest broadcast that setViewsData renders. The receiver is registered with
	 * a null handler, so onReceive runs on the main thread and these fields are only touched
	 * there.
	 */
	private Report mBroadcastReport;
	/**
	 * Shown as "----" until the first broadcast. getStringExtra can replace it with null, which
	 * setViewsData treats as a missing name.
	 */
	private String mBroadcastOperatorName = "----";
	/**
	 * Matched base station record from the broadcast; setViewsData uses it for the cell name and
	 * for the distance from the phone's fix to the site.
	 */
	private BtsRecord mBroadcastBtsRecord;
	private ArrayList<Neighbor> mBroadcastNeighbors = new ArrayList<>();

	/**
	 * Factory that stores the section number in the arguments bundle, which the framework keeps
	 * when it recreates the fragment through the no-argument constructor.
	 */
	public static MainFragment newInstance(int sectionNumber) {
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public no-argument constructor the framework needs to recreate the fragment after a
	 * configuration change or process restart.
	 */
	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is kept for drawables, colors and system services, so these
		// lookups do not depend on the activity instance.
		mAppContext = getActivity().getApplicationContext();

		mDrawableGpsOff = ContextCompat.getDrawable(mAppContext, R.drawable.ic_gps_off_black_36dp);
		mDrawableGpsFixed = ContextCompat.getDrawable(mAppContext, R.drawable.ic_gps_fixed_black_36dp);
		mDrawableGpsNotFixed = ContextCompat.getDrawable(mAppContext, R.drawable.ic_gps_not_fixed_black_36dp);
		mDrawableCall = ContextCompat.getDrawable(mAppContext, R.drawable.ic_call_black_36dp);
		mDrawableCallEnd = ContextCompat.getDrawable(mAppContext, R.drawable.ic_call_end_black_36dp);

		mSettings = Settings.getInstance(mAppContext);

		// Called only to make sure the ContentDataSource singleton exists; the returned instance
		// is discarded.
		ContentDataSource.getInstance(mAppContext);

		// настраиваем преференсы
		PreferenceManager.getDefaultSharedPreferences(mAppContext).registerOnSharedPreferenceChangeListener(this);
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
	public void onPause() {
		super.onPause();

		// Must stay paired with the registration in onResume, since both use the same receiver
		// instance.
		getContext().unregisterReceiver(mCellBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Accepts only BROADCAST_CELL_DATA intents from senders holding PERMISSION_CELL_DATA. The
		// receiver object comes from onCreateView, which runs before onResume.
		getContext().registerReceiver(mCellBroadcastReceiver, new IntentFilter(ContentDataSource.BROADCAST_CELL_DATA),
				ContentDataSource.PERMISSION_CELL_DATA, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the preference listener added in onCreate, so preference changes no longer reach
		// a destroyed fragment.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		// Provisional colors only; initView calls setTextAndBackgroundColor below, which
		// recomputes them from the high-contrast setting.
		mTextColor = ContextCompat.getColor(getActivity(), R.color.textColorSecondaryDark);
		mTextValueColor = ContextCompat.getColor(getActivity(), R.color.textColorSecondaryDark);

		mRelativeLayoutMain = rootView.findViewById(R.id.fragment_main);
		mTextViewTech = rootView.findViewById(R.id.fragment_main_textView_tech);
		mImageViewSignal = rootView.findViewById(R.id.fragment_main_imageView_signal);
		mImageViewVoice = rootView.findViewById(R.id.fragment_main_imageView_voice);
		mImageViewData = rootView.findViewById(R.id.fragment_main_imageView_data);
		mImageViewGps = rootView.findViewById(R.id.fragment_main_imageView_gps);
		mTextViewRssi = rootView.findViewById(R.id.fragment_main_txtView_rssi);
		mTextViewRssiValue = rootView.findViewById(R.id.fragment_main_txtView_rssi_value);
		mTextViewArfcn = rootView.findViewById(R.id.fragment_main_txtView_arfcn);
		mTextViewArfcnValue = rootView.findViewById(R.id.fragment_main_txtView_arfcn_value);
		mTextViewRsrq = rootView.findViewById(R.id.fragment_main_txtView_rsrq);
		mTextViewRsrqValue = rootView.findViewById(R.id.fragment_main_txtView_rsrq_value);
		mTextViewRssnr = rootView.findViewById(R.id.fragment_main_txtView_rssnr);
		mTextViewRssnrValue = rootView.findViewById(R.id.fragment_main_txtView_rssnr_value);
		mTextViewNetType = rootView.findViewById(R.id.fragment_main_txtView_net_type);
		mTextViewNetTypeValue = rootView.findViewById(R.id.fragment_main_txtView_data_type_value);
		mTextViewMccMnc = rootView.findViewById(R.id.fragment_main_txtView_mcc_mnc);
		mTextViewMccMncValue = rootView.findViewById(R.id.fragment_main_txtView_mcc_mnc_value);
		mTextViewLacTac = rootView.findViewById(R.id.fragment_main_txtView_lac_tac);
		mTextViewLacTacValue = rootView.findViewById(R.id.fragment_main_txtView_lac_tac_value);
		mTextViewNode = rootView.findViewById(R.id.fragment_main_txtView_rnc_nodeb);
		mTextViewNodeValue = rootView.findViewById(R.id.fragment_main_txtView_rnc_nodeb_value);
		mTextViewCid = rootView.findViewById(R.id.fragment_main_txtView_cid);
		mTextViewCidValue = rootView.findViewById(R.id.fragment_main_txtView_cid_value);
		mTextViewPscPci = rootView.findViewById(R.id.fragment_main_txtView_psc_pci);
		mTextViewPscPciValue = rootView.findViewById(R.id.fragment_main_txtView_psc_pci_value);
		mTextViewCellName = rootView.findViewById(R.id.fragment_main_txtView_cell_name);
		mTextViewCellNameValue = rootView.findViewById(R.id.fragment_main_txtView_cell_name_value);
		mTextViewSimNetOperator = rootView.findViewById(R.id.fragment_main_txtView_sim_net_operator);
		mTextViewSimNetOperatorValue = rootView.findViewById(R.id.fragment_main_txtView_sim_net_operator_value);
		mTextViewGpsLatLong = rootView.findViewById(R.id.fragment_main_txtView_gps_latlong);
		mTextViewGpsLatLongValue = rootView.findViewById(R.id.fragment_main_txtView_gps_latlong_value);
		mTextViewDistance = rootView.findViewById(R.id.fragment_main_txtView_distance);
		mTextViewDistanceValue = rootView.findViewById(R.id.fragment_main_txtView_distance_value);
		mTextViewNeigborsNo = rootView.findViewById(R.id.fragment_main_textView_neighbors_number);
		mTextViewNeigborsTech = rootView.findViewById(R.id.fragment_main_textView_neighbors_tech);
		mTextViewNeigborsArfcn = rootView.findViewById(R.id.fragment_main_textView_neighbors_arfcn);
		mTextViewNeigborsRssi = rootView.findViewById(R.id.fragment_main_textView_neighbors_rssi);
		mTextViewNeigborsCid = rootView.findViewById(R.id.fragment_main_textView_neighbors_cid);
		mListViewNeighbors = rootView.findViewById(R.id.fragment_main_listView_neighbors);

		// Has to run after every findViewById above, since it writes to all of these views. It
		// also runs before the adapter exists, so its color pass skips notifyDataSetChanged.
		initView();

		mCellDataProcessor = CellDataProcessor.getInstance(getActivity().getApplicationContext());

		// ArrayAdapter works directly on the list passed in, so refilling mNeighbors and calling
		// notifyDataSetChanged is enough to update the rows.
		mListAdapter = new NeigborsAdapter(mNeighbors);
		mListViewNeighbors.setAdapter(mListAdapter);

		// A new receiver is built each time the view is created; onResume and onPause register and
		// unregister whichever instance is current.
		mCellBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra keys are the ones ContentDataSource sends the CELL_DATA broadcast with.
				// Every broadcast overwrites all four snapshot fields, so values from an earlier
				// broadcast are never mixed with a later one.
				mBroadcastReport = intent.getParcelableExtra(ContentDataSource.REPORT);
				// The neighbor list is cleared before copying, so a broadcast without a neighbors
				// extra leaves an empty table rather than the previous one.
				mBroadcastNeighbors.clear();
				ArrayList<Neighbor> neighbors = intent.getParcelableArrayListExtra(ContentDataSource.NEIGHBORS);
				if (neighbors != null) {
					mBroadcastNeighbors.addAll(neighbors);
				}
				mBroadcastOperatorName = intent.getStringExtra(ContentDataSource.OPERATOR_NAME);
				mBroadcastBtsRecord = intent.getParcelableExtra(ContentDataSource.BTS_RECORD);
				// Redraws all views from the snapshot just stored.
				setViewsData();
			}
		};

		return rootView;
	}




	/**
	 * Метод для регистрации Слушателя данных.
	 */
	@Override
	public void registerDataListener(){
	}

	/**
	 * Метод для дерегистрации Слушателя данных
	 */
	@Override
	public void unregisterDataListener(){
	}


	/**
	 * Слушатель изменения настроек для перезагрузки преференсов
	 * @param sharedPreferences
	 * @param key
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the HighContrast key triggers a recolor; every other preference change is ignored
		// here.
		if(key.equals("HighContrast")){
			setTextAndBackgroundColor();
		}
	}


	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------- //
	// ----[ Прочие методы ]--------------------------------------------------------------------------------------------------------------------------------------------------- //

	private void initView() {
		// Resets the screen to its no-data state: placeholder captions and values, signal and GPS
		// icons switched to "off" and tinted colorBad, and voice and data icons tinted colorBad.
		// setViewsData calls it when there is no report, the tech is -1, or the tech is unknown.
		mTextViewTech.setText("");
		mTextViewRssi.setText("----");
		mTextViewRssiValue.setText("--");
		mTextViewArfcnValue.setText("--");
		mTextViewRsrq.setText("----");
		mTextViewRsrqValue.setText("--");
		mTextViewRssnr.setText("----");
		mTextViewRssnrValue.setText("--");
		mTextViewNetTypeValue.setText("----");
		mTextViewMccMncValue.setText("----");
		mTextViewLacTac.setText("----");
		mTextViewLacTacValue.setText("----");
		mTextViewNode.setText("----");
		mTextViewNodeValue.setText("----");
		mTextViewCidValue.setText("----");
		mTextViewPscPci.setText("----");
		mTextViewPscPciValue.setText("----");
		mTextViewCellNameValue.setText("----");
		mTextViewSimNetOperatorValue.setText("---- / ----");
		mTextViewGpsLatLongValue.setText("---- / ----");
		mTextViewDistanceValue.setText("---");

		// Drawables here come from the activity context, unlike the cached ones from onCreate.
		mImageViewSignal.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_signal_cellular_off_black_36dp));
		mImageViewSignal.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorBad));

		mImageViewVoice.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorBad));
		mImageViewData.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorBad));

		mImageViewGps.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_gps_off_black_36dp));
		mImageViewGps.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorBad));

		// Reapplied so the placeholder screen also respects the high-contrast setting.
		setTextAndBackgroundColor();
	}

	// что можно менять при смене темы или контрастности показываемых данных...
	private void setTextAndBackgroundColor() {
		// Defaults are textColorSecondaryDark for both colors on background_material_dark_copy.
		// High contrast switches to colorAccentLight captions and white values on black. A null
		// mSettings keeps the defaults.
		mTextColor = ContextCompat.getColor(getActivity(), R.color.textColorSecondaryDark);
		mTextValueColor = ContextCompat.getColor(getActivity(), R.color.textColorSecondaryDark);
		int backgroundColor = ContextCompat.getColor(getActivity(), R.color.background_material_dark_copy);
		if (mSettings != null) {
			if (mSettings.isHighContrast()) {
				mTextColor = ContextCompat.getColor(getActivity(), R.color.colorAccentLight);
				mTextValueColor = ContextCompat.getColor(getActivity(), android.R.color.white);
				backgroundColor = ContextCompat.getColor(getActivity(), android.R.color.black);
			}
		}
		mTextViewRssi.setTextColor(mTextColor);
		mTextViewArfcn.setTextColor(mTextColor);
		mTextViewRsrq.setTextColor(mTextColor);
		mTextViewRssnr.setTextColor(mTextColor);
		mTextViewNetType.setTextColor(mTextColor);
		mTextViewMccMnc.setTextColor(mTextColor);
		mTextViewMccMncValue.setTextColor(mTextValueColor);
		mTextViewLacTac.setTextColor(mTextColor);
		mTextViewLacTacValue.setTextColor(mTextValueColor);
		mTextViewNode.setTextColor(mTextColor);
		mTextViewNodeValue.setTextColor(mTextValueColor);
		mTextViewCid.setTextColor(mTextColor);
		mTextViewCidValue.setTextColor(mTextValueColor);
		mTextViewPscPci.setTextColor(mTextColor);
		mTextViewPscPciValue.setTextColor(mTextValueColor);
		mTextViewCellName.setTextColor(mTextColor);
		mTextViewCellNameValue.setTextColor(mTextValueColor);
		mTextViewSimNetOperator.setTextColor(mTextColor);
		mTextViewGpsLatLong.setTextColor(mTextColor);
		mTextViewGpsLatLongValue.setTextColor(mTextValueColor);
		mTextViewDistance.setTextColor(mTextColor);
		mTextViewDistanceValue.setTextColor(mTextValueColor);
		mTextViewNeigborsNo.setTextColor(mTextValueColor);
		mTextViewNeigborsTech.setTextColor(mTextValueColor);
		mTextViewNeigborsArfcn.setTextColor(mTextValueColor);
		mTextViewNeigborsRssi.setTextColor(mTextValueColor);
		mTextViewNeigborsCid.setTextColor(mTextValueColor);


		mRelativeLayoutMain.setBackgroundColor(backgroundColor);
		// Forces visible rows to bind again so getView applies the new caption and value colors.
		if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds one Neighbor per row. The resource id passed to the superclass is 0 because getView
	 * inflates its own layout and never uses the default one.
	 */
	private class NeigborsAdapter extends ArrayAdapter<Neighbor> {

		public NeigborsAdapter(List<Neighbor> neighbors) {
			super(getActivity(), 0, neighbors);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				// A recycled convertView is reused as is; a new row is inflated without a parent
				// because the ListView attaches it.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_main_neighbor_list_item, null);
			}

			TextView txtNumber = convertView.findViewById(R.id.fragment_main_listView_item_number);
			TextView txtArfcn = convertView.findViewById(R.id.fragment_main_listView_item_arfcn);
			TextView txtTech = convertView.findViewById(R.id.fragment_main_listView_item_tech);
			TextView txtRssi = convertView.findViewById(R.id.fragment_main_listView_item_rssi);
			TextView txtId = convertView.findViewById(R.id.fragment_main_listView_item_id);

			// Colors are set on every bind because a recycled row may still carry colors from
			// before a high-contrast change.
			txtNumber.setTextColor(mTextColor);
			txtRssi.setTextColor(mTextValueColor);
			txtId.setTextColor(mTextValueColor);

			// Rows are numbered from 1, so position 0 shows "1".
			txtNumber.setText(Integer.toString(position + 1));

			int arfcn = mNeighbors.get(position).getArfcn();
			// A negative ARFCN or Integer.MAX_VALUE marks a missing value and shows "--"; 0 is
			// still displayed.
			if ((arfcn < 0) || arfcn == Integer.MAX_VALUE) {
				txtArfcn.setText("--");
			} else {
				txtArfcn.setText(Integer.toString(arfcn));
			}

			int id = mNeighbors.get(position).getCidPscPci();
			// Unlike ARFCN, an id of 0 is also treated as missing, so only ids of 1 or more are
			// displayed.
			if ((id <= 0) || (id == Integer.MAX_VALUE)) {
				txtId.setText("--");
			} else {
				txtId.setText(Integer.toString(id));
			}

			int rssi = mNeighbors.get(position).getRssi();
			// Only negative readings are shown, e.g. -85 becomes "-85 dBm"; 0 or any positive
			// value shows "--" on the row's color background.
			if (rssi < 0) {
				txtRssi.setText(Integer.toString(rssi) + " dBm");
			} else {
				txtRssi.setText("--");
			}

			StringBuilder sb = new StringBuilder();
			// 1 - GSM, 2 - WCDMA, 3 - LTE
			switch(mNeighbors.get(position).getTech()) {
				case CellDataProcessor.GSM:
					if (mNeighbors.get(position).getBand().equalsIgnoreCase(Integer.toString(ContentDataSource.UNDEFINED))) {
						txtTech.setText("GSM");
					} else {
						sb.setLength(0);
						sb.append("G");
						sb.append(mNeighbors.get(position).getBand());
						txtTech.setText(sb.toString());
					}
					txtTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.colorGsm));
					txtRssi.setBackgroundColor(CellTools.getRssiColor(mAppContext, CellDataProcessor.GSM, rssi, CellDataProcessor.DIMMED_COLOR));
					break;
				case CellDataProcessor.WCDMA:
					if (mNeighbors.get(position).getBand().equalsIgnoreCase(Integer.toString(ContentDataSource.UNDEFINED))) {
						txtTech.setText("WCDMA");
					} else {
						sb.setLength(0);
						sb.append("U");
						sb.append(mNeighbors.get(position).getBand());
						txtTech.setText(sb.toString());
					}
					txtTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.colorWcdma));
					txtRssi.setBackgroundColor(CellTools.getRssiColor(mAppContext, CellDataProcessor.WCDMA, rssi, CellDataProcessor.DIMMED_COLOR));
					break;
				case CellDataProcessor.LTE:
					if (mNeighbors.get(position).getBand().equalsIgnoreCase(Integer.toString(ContentDataSource.UNDEFINED))) {
						txtTech.setText("LTE");
					} else {
						sb.setLength(0);
						sb.append("L");
						sb.append(mNeighbors.get(position).getBand());
						txtTech.setText(sb.toString());
					}
					txtTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.colorLteRssi));
					txtRssi.setBackgroundColor(CellTools.getRssiColor(mAppContext, CellDataProcessor.LTE, rssi, CellDataProcessor.DIMMED_COLOR));
					break;
				// Unknown technology: the row shows "--" with a neutral text color and a
				// transparent RSSI background.
				default:
					txtTech.setText("--");
					txtTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.abc_secondary_text_material_dark));
					txtRssi.setBackgroundColor(ContextCompat.getColor(mAppContext, android.R.color.transparent));
					break;
			}

			return convertView;
		}
	}

	/**
	 * Отображение данных
	 */
	private void setViewsData() {
		// Reads the snapshot once into a local, so every check below uses the same report.
		Report report = mBroadcastReport;
		StringBuilder sb = new StringBuilder();
		if (report != null) {
			// A tech of -1 means no serving cell, so the screen goes back to placeholders. The
			// MCC/MNC, CID, GPS and distance lines after the switch still run for this report.
			if (report.getTech() == -1) {
				initView();
			} else {

				LocationManager locationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
				// GPS icon: provider disabled gives "off" in colorBad; enabled with
				// report.getGps() == 1 gives "fixed" in colorGood; enabled without a fix gives
				// "not fixed" in colorSoso.
				boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (!gpsIsEnabled) {
					mImageViewGps.setImageDrawable(mDrawableGpsOff);
					mImageViewGps.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorBad));
				} else {
					if (report.getGps() == 1) {
						mImageViewGps.setImageDrawable(mDrawableGpsFixed);
						mImageViewGps.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorGood));
					} else {
						mImageViewGps.setImageDrawable(mDrawableGpsNotFixed);
						mImageViewGps.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorSoso));
					}
				}

				// The voice icon is green only while a call is off-hook; ringing and idle both
				// show the call-end icon in colorSoso.
				if (report.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
					mImageViewVoice.setImageDrawable(mDrawableCall);
					mImageViewVoice.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorGood));
				} else {
					mImageViewVoice.setImageDrawable(mDrawableCallEnd);
					mImageViewVoice.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorSoso));
				}

				// Connected with any incoming or outgoing activity bit set (DATA_ACTIVITY_INOUT
				// covers both) shows colorGood; connected but idle shows colorSoso; anything else
				// shows colorBad.
				if (report.getDataState() == TelephonyManager.DATA_CONNECTED) {
					if ((report.getDataAct() & TelephonyManager.DATA_ACTIVITY_INOUT) != 0) {
						// В этой версии иконок в наличии только одна
						mImageViewData.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorGood));
					} else {
						mImageViewData.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorSoso));
					}
				} else {
					mImageViewData.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorBad));
				}
				mTextViewNetTypeValue.setText(CellTools.getNetworkTypeName(report.getNetType()));

				String sRssi;
				String sRsrq;
				String sRssnr;
				String sArfcn;
				// RSSI/RSRP and RSRQ count as valid only when negative; 0 and positive values
				// become "--".
				if (report.getRssi() < 0) {
					sRssi = Integer.toString(report.getRssi());
				} else {
					sRssi = "--";
				}
				if (report.getRsrq() < 0) {
					sRsrq = Integer.toString(report.getRsrq());
				} else {
					sRsrq = "--";
				}
				// RSSNR arrives in tenths of a dB, so 125 is shown as "12.5". 255 or anything from
				// 1000 up is shown as "--". The format uses the default locale, so the decimal
				// separator may be a comma.
				if ((report.getRssnr() == 255) || (report.getRssnr() >= 1000)) {
					sRssnr = "--";
				} else {
					sRssnr = String.format("%.1f", report.getRssnr() / 10.0f);
				}
				if ((report.getArfcn() < 0) || (report.getArfcn() == Integer.MAX_VALUE)) {
					sArfcn = "--";
				} else {
					sArfcn = Integer.toString(report.getArfcn());
				}
				mTextViewRssiValue.setText(sRssi + " dBm");
				mTextViewArfcnValue.setText(sArfcn);

				// The icon is set to full bars in colorBad first; the technology switch then
				// replaces the tint with one derived from the signal value.
				mImageViewSignal.setImageDrawable(ContextCompat.getDrawable(mAppContext, R.drawable.ic_signal_cellular_4_bar_black_36dp));
				mImageViewSignal.setColorFilter(ContextCompat.getColor(mAppContext, R.color.colorBad));
				mImageViewSignal.invalidate();

				// 1 - GSM, 2 - WCDMA, 3 - LTE
				switch (report.getTech()) {
					case CellDataProcessor.GSM: {
						mTextViewRssi.setText("RSSI");
						mTextViewRsrq.setText("----");
						mTextViewRssnr.setText("----");
						mTextViewRsrqValue.setText("--");
						mTextViewRssnrValue.setText("--");
						// Without a band the plain name is shown. Otherwise the trimmed band is
						// prefixed and cut to 6 characters in total, e.g. " 1800 " gives "G1800"
						// and "1800/1900" gives "G1800/".
						if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
							mTextViewTech.setText("GSM");
						} else {
							sb.setLength(0);
							sb.append("G");
							sb.append(report.getBand().trim());
							if (sb.length() > 6) {
								sb.delete(6, sb.length());
							}
							mTextViewTech.setText(sb.toString());
						}
						mTextViewTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.colorGsm));
						mTextViewLacTac.setText("LAC");
						mTextViewNode.setText("----");
						mTextViewNodeValue.setText("----");
						mTextViewPscPci.setText("----");
						mTextViewPscPciValue.setText("----");

						// getRssiColor can return transparent; that is replaced with colorBad so
						// the signal icon never becomes invisible.
						int color = CellTools.getRssiColor(mAppContext, CellDataProcessor.GSM, report.getRssi(), CellDataProcessor.BRIGHT_COLOR);
						if (color == ContextCompat.getColor(mAppContext, android.R.color.transparent)) {
							color = ContextCompat.getColor(mAppContext, R.color.colorBad);
						}
						mImageViewSignal.setColorFilter(color);
						break;
					}
					// WCDMA fills the RNC and PSC lines. Each value is written only when valid,
					// and PSC also rejects -1; otherwise the value view keeps the text it already
					// had.
					case CellDataProcessor.WCDMA: {
						mTextViewRssi.setText("RSSI");
						mTextViewRsrq.setText("----");
						mTextViewRssnr.setText("----");
						mTextViewRsrqValue.setText("--");
						mTextViewRssnrValue.setText("--");
						if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
							mTextViewTech.setText("WCDMA");
						} else {
							sb.setLength(0);
							sb.append("U");
							sb.append(report.getBand().trim());
							if (sb.length() > 6) {
								sb.delete(6, sb.length());
							}
							mTextViewTech.setText(sb.toString());
						}
						mTextViewTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.colorWcdma));
						mTextViewLacTac.setText("LAC");
						mTextViewNode.setText("RNC Id");
						if (report.getNodeId() != Integer.MAX_VALUE) {
							mTextViewNodeValue.setText(Integer.toString(report.getNodeId()));
						}
						mTextViewPscPci.setText("PSC");
						if ((report.getPscPci() != Integer.MAX_VALUE) && (report.getPscPci() != -1)) {
							mTextViewPscPciValue.setText(Integer.toString(report.getPscPci()));
						}
						int color = CellTools.getRssiColor(mAppContext, CellDataProcessor.WCDMA, report.getRssi(), CellDataProcessor.BRIGHT_COLOR);
						if (color == ContextCompat.getColor(mAppContext, android.R.color.transparent)) {
							color = ContextCompat.getColor(mAppContext, R.color.colorBad);
						}
						mImageViewSignal.setColorFilter(color);
						break;
					}
					// The LTE level goes into the RSSI slot under the caption "RSRP". RSRQ and
					// RSSNR get " dB" and are the only technology that shows them.
					case CellDataProcessor.LTE: {
						mTextViewRssi.setText("RSRP");
						mTextViewRsrq.setText("RSRQ");
						mTextViewRsrqValue.setText(sRsrq + " dB");
						mTextViewRssnr.setText("RSSNR");
						mTextViewRssnrValue.setText(sRssnr + " dB");
						if (report.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
							mTextViewTech.setText("LTE");
						} else {
							sb.setLength(0);
							sb.append("L");
							sb.append(report.getBand().trim());
							if (sb.length() > 6) {
								sb.delete(6, sb.length());
							}
							mTextViewTech.setText(sb.toString());
						}
						mTextViewTech.setTextColor(ContextCompat.getColor(mAppContext, R.color.colorLteRssi));
						mTextViewLacTac.setText("TAC");
						mTextViewNode.setText("eNodeB Id");
						if (report.getNodeId() != Integer.MAX_VALUE) {
							mTextViewNodeValue.setText(Integer.toString(report.getNodeId()));
						}
						mTextViewPscPci.setText("PCI");
						// PCI rejects only Integer.MAX_VALUE, unlike PSC, which also rejects -1.
						if (report.getPscPci() != Integer.MAX_VALUE) {
							mTextViewPscPciValue.setText(Integer.toString(report.getPscPci()));
						}
						int color = CellTools.getRssiColor(mAppContext, CellDataProcessor.LTE, report.getRssi(), CellDataProcessor.BRIGHT_COLOR);
						if (color == ContextCompat.getColor(mAppContext, android.R.color.transparent)) {
							color = ContextCompat.getColor(mAppContext, R.color.colorBad);
						}
						mImageViewSignal.setColorFilter(color);
						break;
					}
					// Any other technology code resets the screen in the same way as a tech of -1.
					default: {
						initView();
						break;
					}

				}
			}

			// MCC and MNC must both be in 0..999. An MNC below 100 is padded to two digits,
			// otherwise three, e.g. 250 and 1 give "250 01" and 250 and 110 give "250 110".
			if ((report.getMcc() < 0) || (report.getMcc() >= 1000) || (report.getMnc() < 0) || (report.getMnc() >= 1000)) {
				mTextViewMccMncValue.setText("----");
			} else {
				if (report.getMnc() < 100) {
					mTextViewMccMncValue.setText(String.format("%03d %02d", report.getMcc(), report.getMnc()));
				} else {
					mTextViewMccMncValue.setText(String.format("%03d %03d", report.getMcc(), report.getMnc()));
				}
			}
			// Integer.MAX_VALUE marks an unknown CID or LAC/TAC, shown as "----".
			if (report.getCid() != Integer.MAX_VALUE) {
				mTextViewCidValue.setText(Integer.toString(report.getCid()));
			} else {
				mTextViewCidValue.setText("----");
			}
			if (report.getLacTac() != Integer.MAX_VALUE) {
				mTextViewLacTacValue.setText(Integer.toString(report.getLacTac()));
			} else {
				mTextViewLacTacValue.setText("----");
			}
			// Coordinates are shown only with a fix, as the raw double text of latitude and
			// longitude.
			if (report.getGps() == 1) {
				sb.setLength(0);
				sb.append(report.getLat());
				sb.append(" / ");
				sb.append(report.getLong());
				mTextViewGpsLatLongValue.setText(sb.toString());
			} else {
				mTextViewGpsLatLongValue.setText("---- / ----");
			}
			String distance;
			// Distance needs a BTS record, a GPS fix and site coordinates that are not
			// Double.MAX_VALUE; without any one of them the view shows "---".
			if ((mBroadcastBtsRecord == null) ||
						(report.getGps() != 1) ||
						(mBroadcastBtsRecord.getSiteLat() == Double.MAX_VALUE) ||
						(mBroadcastBtsRecord.getSiteLong() == Double.MAX_VALUE)
				) {
				distance = "---";
			} else {
				// Location.distanceBetween writes the distance in meters to results[0] and,
				// because the array has room, the initial bearing to results[1].
				float[] results = new float[2];
				Location.distanceBetween(report.getLat(), report.getLong(), mBroadcastBtsRecord.getSiteLat(), mBroadcastBtsRecord.getSiteLong(), results);
				// Rounded to whole meters, e.g. 1234.6 becomes "1235", followed by the meters
				// string resource.
				distance = String.format("%.0f", results[0]) + getString(R.string.report_details_meters);
			}

			mTextViewDistanceValue.setText(distance);

		} else {
			initView();
		}
		// The line reads SIM operator / network operator. Each side falls back to "----" when its
		// name is missing or the string "-1", or, for the network side, when there is no report.
		sb.setLength(0);
		if (mBroadcastOperatorName != null && !mBroadcastOperatorName.equals(Integer.toString(ContentDataSource.UNDEFINED))) {
			sb.append(mBroadcastOperatorName);
			sb.append(" / ");
		} else {
			sb.append("---- / ");
		}
		if (report != null && !report.getNetOpName().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
			sb.append(report.getNetOpName());
		} else {
			sb.append("----");
		}
		mTextViewSimNetOperatorValue.setText(sb.toString());

		// The cell name comes only from the BTS record; a missing record or name shows "----".
		if ((mBroadcastBtsRecord != null) && (mBroadcastBtsRecord.getCellName() != null)) {
			mTextViewCellNameValue.setText(mBroadcastBtsRecord.getCellName());
		} else {
			mTextViewCellNameValue.setText("----");
		}

		// Copies the snapshot into the adapter's list and refreshes the table; this runs whether
		// or not a report was present.
		mNeighbors.clear();
		mNeighbors.addAll(mBroadcastNeighbors);
		mListAdapter.notifyDataSetChanged();

	}


}
