/*
 * Builds the info tab, which shows SIM identifiers, device identity, the location and size of the
 * measurements database and free storage space, plus links to the manual, feedback, rating, the
 * paid edition and the privacy policy. The SIM count passed to newInstance is stored in the
 * arguments, read back in onCreate, and used in onCreateView to pick one of two layouts. That
 * choice also decides which TextView fields get bound and filled: setSimInfo for one SIM or
 * setDualSimInfoGoogle for two, then setDeviceInfo and setDbInfo. Each fill method writes straight
 * into views that onCreateView has just looked up, so they must run only after the matching
 * findViewById calls.
 */
package ru.draritix.netmonitor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.draritix.netmonitor.model.CellTools;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.utils.CrashHandler;

/**
 * A tab fragment holding no live data feed: every value is read once when the view is created, and
 * only the database block can be re-read later, through the refresh button.
 */
public class InfoFragment extends TabFragment {
	
	private static final String TAG = InfoFragment.class.getSimpleName();

	/**
	 * Bundle key under which newInstance stores the SIM count and onCreate reads it back.
	 */
	private static final String SIM_NUMBER = "section_number";
	/**
	 * Sentinel returned by the external-storage size methods when external storage is not mounted.
	 */
	private static final long ERROR = -1;

	/**
	 * Either 1 or 2 in the shown flow; it selects the layout in onCreateView and the identifier
	 * branch in setDeviceInfo.
	 */
	private int mSimNumber;

	private TextView mTextViewDbFile;
	private TextView mTextViewDbSize;
	private TextView mTextViewSdSpace;

	/**
	 * Bound only when the one-SIM layout is inflated, and filled by setSimInfo.
	 */
	private TextView mTextViewSimImsi;
	private TextView mTextViewSimSn;
	private TextView mTextViewSimOperator;

	/**
	 * Bound only when the two-SIM layout is inflated, and filled by setDualSimInfoGoogle.
	 */
	private TextView mTextViewSim1Imsi;
	private TextView mTextViewSim1Operator;
	private TextView mTextViewSim1Sn;
	private TextView mTextViewSim2Imsi;
	private TextView mTextViewSim2Operator;
	private TextView mTextViewSim2Sn;

	/**
	 * The model and Android views exist in both layouts, but mTextViewDeviceImei is bound only for
	 * one SIM, and the Imei1 and Imei2 views only for two.
	 */
	private TextView mTextViewDeviceName;
	private TextView mTextViewDeviceAndroid;
	private TextView mTextViewDeviceImei;
	private TextView mTextViewDeviceImei1;
	private TextView mTextViewDeviceImei2;

	private Button mButtonHelp;
	private Button mButtonPro;
	private ImageButton mImageButtonRefresh;
	private ImageButton mImageButtonFeedback;
	private ImageButton mImageButtonRate;
	private RelativeLayout mRelativeLayoutHelp;
	private RelativeLayout mRelativeLayoutPro;
	private RelativeLayout mRelativeLayoutFeedback;
	private RelativeLayout mRelativeLayoutRate;
	private RelativeLayout mRelativeLayoutPrivacyPolicy;

	private Settings mSettings;

	public InfoFragment() {
		// Required empty public constructor
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param simNumber number of SIM cards to show.
	 * @return A new instance of fragment InfoFragment.
	 */
	public static InfoFragment newInstance(int simNumber) {
		InfoFragment fragment = new InfoFragment();
		Bundle args = new Bundle();
		args.putInt(SIM_NUMBER, simNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// A fragment created without newInstance has no arguments, so it falls back to the
		// single-SIM layout.
		if (getArguments() != null) {
			mSimNumber = getArguments().getInt(SIM_NUMBER);
		} else {
			mSimNumber = 1;
		}

		// Uses the application context so the singleton does not keep a reference to this
		// activity.
		mSettings = Settings.getInstance( getActivity().getApplicationContext() );
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		// Inflate the layout for this fragment
		View rootView = null;
		
		// The case order matters: each case binds its SIM views before calling its fill method,
		// because those methods dereference the fields directly.
		switch( mSimNumber ) {
		case 1:
            rootView = inflater.inflate(
				R.layout.fragment_info_one_sim, container, false);
				
			mTextViewSimImsi = rootView.findViewById(
				R.id.fragment_info_sim_imsi_value );
			mTextViewSimOperator = rootView.findViewById(
				R.id.fragment_info_sim_operator_value);
			mTextViewSimSn = rootView.findViewById(
				R.id.fragment_info_sim_serial_value );

			// Runs before the device views are bound; it touches only the three SIM views found
			// just above.
			setSimInfo();

			mTextViewDeviceName = rootView.findViewById(
				R.id.fragment_info_device_model_value );
			mTextViewDeviceAndroid = rootView.findViewById(
				R.id.fragment_info_device_android_value );
			mTextViewDeviceImei = rootView.findViewById(
				R.id.fragment_info_device_imeisw_value );
			
			setDeviceInfo( mSimNumber );
			
			break;
		case 2:
            rootView = inflater.inflate( R.layout.fragment_info_two_sim, container, false);

			mTextViewSim1Imsi = rootView.findViewById(
				R.id.fragment_info_sim1_imsi_value );
			mTextViewSim1Operator = rootView.findViewById(
				R.id.fragment_info_sim1_operator_value);
			mTextViewSim1Sn = rootView.findViewById(
				R.id.fragment_info_sim1_serial_value );
			mTextViewSim2Imsi = rootView.findViewById(
				R.id.fragment_info_sim2_imsi_value );
			mTextViewSim2Operator = rootView.findViewById(
				R.id.fragment_info_sim2_operator_value);
			mTextViewSim2Sn = rootView.findViewById(
				R.id.fragment_info_sim2_serial_value );

			// Fills both slot rows; slots with no active subscription keep the "---" placeholders
			// that the method writes first.
			setDualSimInfoGoogle();

			mTextViewDeviceName = rootView.findViewById(
				R.id.fragment_info_device_model_value );
			mTextViewDeviceAndroid = rootView.findViewById(
				R.id.fragment_info_device_android_value );
			mTextViewDeviceImei1 = rootView.findViewById(
				R.id.fragment_info_device_imeisw1_value );
			mTextViewDeviceImei2 = rootView.findViewById(
				R.id.fragment_info_device_imeisw2_value );

			setDeviceInfo( mSimNumber );
			
			break;
		}
		
		// These views exist in both layouts, so they are bound once after the switch.
		mRelativeLayoutHelp = rootView.findViewById(
			R.id.fragment_info_relativeLayout_manual );

		mRelativeLayoutPro = rootView.findViewById(
			R.id.fragment_info_relativeLayout_get_pro);

		mRelativeLayoutFeedback = rootView.findViewById(
			R.id.fragment_info_relativeLayout_feedback_send);

		mRelativeLayoutRate = rootView.findViewById(
			R.id.fragment_info_relativeLayout_feedback_rate);

		mRelativeLayoutPrivacyPolicy = rootView.findViewById(
			R.id.fragment_info_relativeLayout_privacy_polisy);

		mTextViewDbFile = rootView.findViewById(
			R.id.fragment_info_db_path_value);
		mTextViewDbSize = rootView.findViewById(
			R.id.fragment_info_db_size_value );
		mTextViewSdSpace = rootView.findViewById(
			R.id.fragment_info_db_sd_value );
		// Needs the three database views bound just above; the refresh button later calls it
		// again.
		setDbInfo();

		mButtonHelp = rootView.findViewById(
			R.id.fragment_info_button_help );
		mButtonHelp.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openManual();
				}
			}
		);
		mRelativeLayoutHelp.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openManual();						
				}
			}
		);
		  
		mButtonPro = rootView.findViewById(
			R.id.fragment_info_button_pro );
		mButtonPro.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					getProVersion();
				}
			}
		);
		mRelativeLayoutPro.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					getProVersion();
				}
			}
		);

		mImageButtonRefresh = rootView.findViewById( R.id.fragment_info_button_refresh );
		// Refresh re-reads only the database path, size and free space; SIM and device values stay
		// as they were when the view was created.
		mImageButtonRefresh.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					setDbInfo();
				}
			}
		);

		mImageButtonFeedback = rootView.findViewById( R.id.fragment_info_button_feedback_send );
		mImageButtonFeedback.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendFeedback();
				}
			}
		);
		mRelativeLayoutFeedback.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendFeedback();						
				}
			}
		);

		mImageButtonRate = rootView.findViewById( R.id.fragment_info_button_feedback_rate );
		mImageButtonRate.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					rateFeedback();
				}
			}
		);
		mRelativeLayoutRate.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					rateFeedback();						
				}
			}
		);

		mRelativeLayoutPrivacyPolicy.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Hands the policy page to whatever app handles ACTION_VIEW for a web URI.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://software-vendor.example/privacy.html"));
					startActivity(browserIntent);						
				}
			}
		);

		return rootView;
	}

	public void getProVersion() {
		// Tries the store app's market: scheme first; if no activity handles it,
		// ActivityNotFoundException switches to the web store page.
		try {
			startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.draritix.netmonitorpro" )));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.draritix.netmonitorpro" )));
		}
	}
	
	public void openManual() {
		// FragmentsActivity reads the fragment type and caller extras to decide what to show, here
		// the manual opened from the main screen.
		Intent intent = new Intent( InfoFragment.this.getActivity(), FragmentsActivity.class );
		intent.putExtra(FragmentsActivity.FRAGMENT_TYPE, FragmentsActivity.MANUAL );
		intent.putExtra(FragmentsActivity.CALLER, FragmentsActivity.CALLER_MAIN );
		startActivity(intent);
		// Called after startActivity so the slide-in and fade-out animation applies to the
		// transition just started.
		getActivity().overridePendingTransition(R.animator.slide_left_in, R.animator.fadeout);
	}
	
	public void rateFeedback() {
		try {
			// Uses this app's own package name, so the rating page always matches the installed
			// package; the fallback is the same page over plain http.
			startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id="+getActivity().getPackageName())));
		} catch (ActivityNotFoundException e) {
			Intent viewIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getActivity().getPackageName()));
			startActivity(viewIntent);						
		}
	}
	
	private void sendFeedback() {
		// Diagnostic text from CrashHandler goes into the mail body so replies carry app and
		// device details.
		String multilineString = CrashHandler.getAppInfo( getActivity() );

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		// An email-item MIME type rather than text/plain, which steers the chooser toward mail
		// clients.
		emailIntent.setType("vnd.android.cursor.item/email");

		String[]  address = new String[]{getActivity().getString(R.string.developer) };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		// Five leading newlines leave blank space at the top of the body for the user's message,
		// above the diagnostic block.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n"+multilineString+"\n");

		// If no app can take the chooser intent, a toast replaces the crash that
		// ActivityNotFoundException would cause.
		try {
			startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.mail_chooser)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), R.string.mail_no_client, Toast.LENGTH_LONG).show();
		}			
	}
	
	 /**
	  * Fills the one-SIM IMSI, operator and serial views; when the permission is denied or no
	  * TelephonyManager is returned, the views are left untouched.
	  */
	 private void setSimInfo() {
		 
		 String mImsi = "N/A in Android10+", mSerial = "N/A in Android10+", mOperator;
		 
		 // Comparing against PERMISSION_DENIED rather than PERMISSION_GRANTED lets any other
		 // result through as well.
		 if ( ActivityCompat.checkSelfPermission( getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_DENIED ) {
			 TelephonyManager tm = null;
			 try {
				 tm = ( TelephonyManager ) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			 } catch( Exception e ) {
				 e.printStackTrace();
			 }

			 if( tm != null ) {
				// On Android 10 and above, IMSI and serial keep their initial "N/A in Android10+"
				// text and only the operator name is read.
				if( !App.isAndroidQ ) {
					mImsi = "";
					// mImsi is reset to "" first, so a SecurityException on the IMSI read shows
					// blanks for both values; if only the serial read throws, the IMSI already
					// read is kept and the serial is blank.
					try {
						mImsi = ( tm.getSubscriberId() == null ) ? "---" : tm.getSubscriberId();
						mSerial = ( tm.getSimSerialNumber() == null ) ? "---" : tm.getSimSerialNumber();
					} catch( SecurityException e ) {
						e.printStackTrace();
						mSerial = "";
					}
			 	}
				
				mTextViewSimImsi.setText( mImsi );
				// The operator name is read outside the try block, and a null becomes "---".
				mOperator = ( tm.getSimOperatorName() == null ) ? "---" : tm.getSimOperatorName();
				mTextViewSimOperator.setText( mOperator );
				mTextViewSimSn.setText( mSerial );
			 }
		 }
	}
	
	private void setDualSimInfoGoogle() {
 
		// Every view write, including the "---" placeholders, sits inside this permission check,
		// so without the permission the layout's default text stays.
		if( ActivityCompat.checkSelfPermission( getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_DENIED ) {

 
		SubscriptionManager subManager = null;
		// SubscriptionManager is requested only on API 22 and above; below that, subManager stays
		// null and only the placeholders are written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				subManager =  (SubscriptionManager) getActivity().getSystemService( Context.TELEPHONY_SUBSCRIPTION_SERVICE );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
 
		TelephonyManager tm = null;
		try { 
			tm = ( TelephonyManager ) getActivity().getSystemService( Context.TELEPHONY_SERVICE );
		} catch( Exception e ) {
			e.printStackTrace();
		}
 
		// Placeholders go in before any slot lookup, so an empty slot or a missing service still
		// shows "---" instead of the layout default.
		mTextViewSim1Imsi.setText("---");
		mTextViewSim1Operator.setText("---");
		mTextViewSim1Sn.setText("---");
		mTextViewSim2Imsi.setText("---");
		mTextViewSim2Operator.setText("---");
		mTextViewSim2Sn.setText("---");
 
		if( tm !=  null && subManager !=  null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
			// IMSI and serial are shared by both slots, a failed read keeps the previous value
			String mImsi = "", mSerial = "", mOperator;
			Integer intPhoneId;

			// Slot indices 0 and 1 are queried directly; a null result means the slot has no
			// active subscription, and that row is skipped.
			SubscriptionInfo itemSubscrInfo = subManager.getActiveSubscriptionInfoForSimSlotIndex( 0 );
 
			if( itemSubscrInfo != null ) {
				if( App.isAndroidQ ) {
					mImsi = "N/A in Android10+";
					mSerial = "N/A in Android10+";
				} else {
					try {
						mImsi = ( String ) CellTools.executeTmDualSimMethod( tm, "getSubscriberId", itemSubscrInfo.getSubscriptionId() );
						mImsi = ( mImsi == null ) ? "---" : mImsi;
						mSerial = ( String ) CellTools.executeTmDualSimMethod( tm, "getSimSerialNumber", itemSubscrInfo.getSubscriptionId() );
						mSerial = ( mSerial == null ) ? "---" : mSerial;
					} catch( SecurityException e ) {
						e.printStackTrace();
						mSerial = "";
					}
				}
				mTextViewSim1Imsi.setText( mImsi );
				// The operator lookup goes through CellTools by phone id, which is first resolved
				// from the subscription id, while IMSI and serial are read by subscription id.
				intPhoneId = ( Integer ) CellTools.executeStaticSubsMethod( "getPhoneId", itemSubscrInfo.getSubscriptionId() );
				mOperator = ( String ) CellTools.executeTmDualSimMethod( tm, "getSimOperatorNameForPhone", intPhoneId );
				mTextViewSim1Operator.setText( ( mOperator == null ) ? "---" : mOperator );
				mTextViewSim1Sn.setText( mSerial );
			}

			// The slot-2 block mirrors slot 1, but its SecurityException handler does not clear
			// mSerial.
			itemSubscrInfo = subManager.getActiveSubscriptionInfoForSimSlotIndex( 1 );

			if( itemSubscrInfo != null ) {
				if( App.isAndroidQ ) {
					mImsi = "N/A in Android10+";
					mSerial = "N/A in Android10+";
				} else {
					try {
						mImsi = ( String ) CellTools.executeTmDualSimMethod( tm, "getSubscriberId", itemSubscrInfo.getSubscriptionId() );
						mImsi = ( mImsi == null ) ? "---" : mImsi;
						mSerial = ( String ) CellTools.executeTmDualSimMethod( tm, "getSimSerialNumber", itemSubscrInfo.getSubscriptionId() );
						mSerial = ( mSerial == null ) ? "---" : mSerial;
					} catch( SecurityException e ) {
						e.printStackTrace();
					}
				}
				mTextViewSim2Imsi.setText( mImsi );
 
				intPhoneId = ( Integer ) CellTools.executeStaticSubsMethod( "getPhoneId", itemSubscrInfo.getSubscriptionId() );
				mOperator = ( String ) CellTools.executeTmDualSimMethod( tm, "getSimOperatorNameForPhone", intPhoneId );
 
				mTextViewSim2Operator.setText( ( mOperator == null ) ? "---" : mOperator );
				mTextViewSim2Sn.setText( mSerial );
			}
 
 
		}
	  }

	}
 
 
	/**
	 * Fills the device model and Android version, then the identifier views that match the layout:
	 * one combined identifier and software version for one SIM, or one per slot index for two.
	 */
	private void setDeviceInfo( int simNumber ) {
 
		// Nothing is written without the permission, not even the model and Android version, which
		// need none.
		if( ActivityCompat.checkSelfPermission( getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_DENIED ) {
 
			TelephonyManager tm = null;
			try {
				tm = ( TelephonyManager ) getActivity().getSystemService( Context.TELEPHONY_SERVICE );
 			} catch( Exception e ) {
				Log.e( TAG, e.toString() );
			}
 
 
			try {
				// The four build fields are joined with single spaces, e.g. manufacturer, model,
				// brand and device name in that order.
				mTextViewDeviceName.setText( Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND + " " + Build.DEVICE  );
				mTextViewDeviceAndroid.setText( Build.VERSION.RELEASE );
			} catch( Exception e ) {
				Log.e( TAG, e.toString() );
			}
 
			if( tm != null ) {
				StringBuilder sb = new StringBuilder();
				// Defaults cover the Android 10+ path; for two SIMs, imeisw0 is set again inside
				// the branch below.
				String imeisw = "N/A in Android10+", imeisw0 = "N/A in Android10+", imeisw1 = "---";
				String mVersion0, mVersion1;
				switch( simNumber ) {
				case 1:
					if( !App.isAndroidQ ) {
						try {
							// The output is the device id, then a space and the software version
							// when there is one, e.g. "id sv"; a null id gives "---" and the
							// version is dropped.
							if( tm.getDeviceId() != null ) {
								sb.append( tm.getDeviceId() );
								if( tm.getDeviceSoftwareVersion() != null) {
									sb.append( " " );
									sb.append( tm.getDeviceSoftwareVersion() ); 
								}
							} else {
								sb.append( "---" );
							}
							imeisw = sb.toString();
						} catch( SecurityException e ) {
							e.printStackTrace();
							imeisw = "---";
						}
					}
					mTextViewDeviceImei.setText( imeisw );
					break;
				case 2:
					if( App.isAndroidQ ) {
						imeisw0 = "N/A in Android10+";
						imeisw1 = "N/A in Android10+";
					} else {
						imeisw0 = "---";
						try {
							// Slots are addressed by index 0 and 1 through CellTools; each result
							// is formatted the same way as in the one-SIM case.
							imeisw0 = ( String ) CellTools.executeTmDualSimMethod( tm, "getDeviceId", 0 );
							mVersion0 = ( String ) CellTools.executeTmDualSimMethod( tm, "getDeviceSoftwareVersion", 0 );
							if( imeisw0 != null ) {
								sb.append( imeisw0 );
								if( mVersion0 != null ) {
									sb.append( " " );
									sb.append( mVersion0 ); 
								}
							} else {
								sb.append( "---" );
							}
							imeisw0 = sb.toString();
							// Clears the builder so slot 2's text does not get appended after slot
							// 1's.
							sb.setLength( 0 );
							imeisw1 = ( String ) CellTools.executeTmDualSimMethod( tm, "getDeviceId", 1 );
							mVersion1 = ( String ) CellTools.executeTmDualSimMethod( tm, "getDeviceSoftwareVersion", 1 );
							if( imeisw1 != null ) {
								sb.append( imeisw1 );
								if( mVersion1 != null ) {
									sb.append( " " );
									sb.append( mVersion1 ); 
								}
							} else {
								sb.append( "---" );
							}
	 						imeisw1 = sb.toString();
						} catch( SecurityException e ) {
							e.printStackTrace();
						}
					}
 						
 
					mTextViewDeviceImei1.setText( imeisw0 );
					mTextViewDeviceImei2.setText( imeisw1 );
					break;
				}
			}
		}
 	}
	
	/**
	 * Shows where measurements.sqlite lives under the app's external files directory, its size in
	 * whole kilobytes, and the free space on the data partition in megabytes.
	 */
	private void setDbInfo() {
		StringBuilder sb = new StringBuilder();
		// StringBuilder.append(Object) adds the directory's path via toString, and the same built
		// string is used both for the File and for the displayed path.
		sb.append( getActivity().getExternalFilesDir( null ) );
		sb.append( File.separator );
		sb.append("measurements.sqlite");

		File fileDb = new File( sb.toString() );

		// The pattern groups thousands and keeps at most one decimal; with the grouping separator
		// set to a space, 123456 prints as "123 456".
		DecimalFormat decimalFormatter = new DecimalFormat("#,##0.#");
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator(' ');
		decimalFormatter.setDecimalFormatSymbols(symbols);

		String strPath = "";
		String strDbSize = "";

		if ( fileDb.exists() ) {

			strPath = sb.toString();
			// The external-storage root is replaced by the internal_sd label, e.g.
			// "/storage/emulated/0/Android/data/…/files/measurements.sqlite" becomes the label
			// followed by "/Android/data/…/files/measurements.sqlite".
			strPath = getString( R.string.internal_sd ) + strPath.replace( Environment.getExternalStorageDirectory().getPath(), "" );

			// Integer division floors to whole KiB before formatting: 1536 bytes gives "1", and a
			// file under 1024 bytes gives "0".
			strDbSize = decimalFormatter.format(fileDb.length() / 1024) + getString( R.string.kb );

		}
		
		// strPath is still empty only when the file was not found, so this swaps in the not-found
		// text while the size view stays blank.
		if( strPath.length() == 0 ) {
			strPath = getActivity().getString( R.string.file_not_found );
		}
		mTextViewDbFile.setText( strPath );
		mTextViewDbSize.setText( strDbSize );

		// Measures free space on the data directory, not on the external storage that holds the
		// database.
		long sizeRemain = getAvailableInternalMemorySize();

		if ( sizeRemain >= 0 ) {
			// Two integer divisions turn bytes into whole MiB: 5368709120 bytes gives 5120, shown
			// as "5 120" followed by the free_space text.
			mTextViewSdSpace.setText( decimalFormatter.format(sizeRemain / 1024 / 1024) + getString( R.string.free_space ) );
		} else {
			mTextViewSdSpace.setText( R.string.sd_info_not_found );
		}
		
	}
	
	public static boolean externalMemoryAvailable() 
    {
        // True only in the MEDIA_MOUNTED state; read-only and other states count as unavailable.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes are the available block count times the block size, both taken from StatFs as
     * long values.
     */
    public long getAvailableInternalMemorySize() 
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Same calculation as the available size, but using the total block count of the data
     * partition.
     */
    public long getTotalInternalMemorySize() 
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * Returns ERROR (-1) instead of a size when external storage is not mounted, so callers must
     * check for a negative value.
     */
    public long getAvailableExternalMemorySize() 
    {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        }

        return ERROR;
    }

    /**
     * Total bytes of external storage, or ERROR (-1) when it is not mounted.
     */
    public long getTotalExternalMemorySize() 
    {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        }

        return ERROR;
    }

	/**
	 * The tab subscribes to no data source, so both listener hooks required by TabFragment are
	 * empty.
	 */
	@Override
	public void registerDataListener() {
	}
	
	@Override
	public void unregisterDataListener() {
	}

}
