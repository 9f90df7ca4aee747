package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.Util;
import pt.teixeira.View.EditText;
import pt.teixeira.View.MouseMidButton;

public class BlueMouseActivity extends Activity implements ViewSwitcher.ViewFactory, EditText.OnBackButtonPressListener, MouseMidButton.MouseWheelScrollListener, MouseMidButton.MouseClickListener, BannerListener, AdListener {
	
	// Debugging
	private static final String 		TAG = "BLUE_MOUSE_ACTIVITY";
	private static final boolean 		D = false;
	public static final int 			HANDLER_MESSAGE_NOTIFICATION_ID = 0;
	private static final int 			REQUEST_CONNECT_DEVICE = 1;
	// Handler message notification ID's
	private static final int 			NOTIFICATION_SERVER_OFF = 0;
	private static final int 			NOTIFICATION_DEVICES_LINKED = 1;
	private static final int 			NOTIFICATION_STATUS_SHOW_END = 2;
	private static final int 			NOTIFICATION_SHOW_NEXT_TIP = 3;
	private static final int 			NOTIFICATION_HIDE_KEYBOARD_TIMEOUT = 4;
	private static final int 			NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON = 5;
	private static final int 			NOTIFICATION_MOUSE_WHEEL_SCROLL = 6;
	private static final int 			NOTIFICATION_MOUSE_WHEEL_CLICK = 7;
	private static final int 			NOTIFICATION_TITLE_ICON_UPDATE = 8;
	// Handler message notification ID's to this APP - BIG NOTIFICATION SYSTEM
	private static final int 			NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE = 99;
	
	// Local Bluetooth adapter
	private BluetoothAdapter 			mBluetoothAdapter = null;
	
	// Member objects
	private BluetoothHandler 			mBlueService = null;
	private BluetoothStateReceiver 		mReceiverBtState = null;
	
	// Application preferences
	private SharedPreferences 			prefs = null;
	int mBlueServerAppType = 0;
	
	// Activity lifecycle state
	boolean mAppDestroyed = false;
	
	// Sensor manager controlling variable
	private MovementDetector 			mSensorListener = null;
	
	// UI Variables
	private boolean 					mFullScreenMode = true;
	// Name of the connected device followed by Toasted message connection lost/connection successful
	private String 						mConnectedDeviceName = null;
	private String 						mAttemptToConnectDeviceName = "";
	private static final int 			DIALOG_ID_INFO_NOT_CONNECTED = 1;
	private static final int 			DIALOG_ID_INFO_BLUE_SERVER_VERSION = 2;
	private static final int 			DIALOG_ID_BUY_PRO_VERSION = 0;
	private static final int 			DIALOG_ID_EXIT = 3;
	private static final int 			DIALOG_ID_NO_BLUETOOTH = 10;
	private static final int 			DIALOG_ID_UPDATE_BLUE_SERVER = 50;
	private RelativeLayout 				mMainLayout = null;
	private LinearLayout 				mMouseButtonsLayout = null;
	private TextView 					mAppName = null;
	private TextView 					mTitle = null;
	private ImageView 					mTitleIcon = null;
	private pt.teixeira.View.EditText 	mSoftKeyboardIcon = null;
	// Status bar variables
	private TextSwitcher 				mStatusLabelTextSwicther = null;
	private TextView 					mStatusLineSeparation = null;
	// Mouse variables
	private Button 						mLeftMouseBtn = null;
	private Button 						mRightMouseBtn = null;
	private MouseMidButton 				mMidMouseBtn = null;
	private ToggleButton				mLockLeftMouseBtn = null;
	// Ads
	static final int 					ADDS_MOBFOX = 0;
	static final int 					ADDS_ADMOB = 1;
	static final int 					ADDS_EMPTY = 2;
	private boolean[]					mAddsAvailable = new boolean[2];
	static final int					ADDS_REFRESH_RATE = 30000;
	private static final String			ADDS_DEBUG_TAG = "ADDS DEBUG";
	// Threads
	BlinkImageThread 					mBlinkTitleIcon = null;
	StatusLabelRefresher 				mUpdateStatusThread = null;
	TipsRefresher 						mShowTipsThread = null;
	Thread 								mHideSoftKeyboardThread = null;
	/**
	 * Static, so the link state is shared by every instance of this activity. Several writers hold
	 * syncLinkedStatus.
	 */
	private static boolean 				mServerAndClientLinked = false;
	Thread 								mAutoConnectDialogThread = null;
	// Sync objects
	Object 								syncLinkedStatus = new Object();
	Object								syncSoftKeyPressed = new Object();
	// Sound resources
	private MediaPlayer					mMouseClickSound = new MediaPlayer();
	// Version numbering
	private int							mCurrentBlueServerVersionInfo = -1;
	/**
	 * -1 means no version byte has been received yet.
	 */
	private boolean						mVerifyVersionAnswerReceived = false;
	private boolean						mWaitingBlueServerVersion = false;
	// ANNOYANCE thread
	static final int					ANNOYANCE_REPEAT_TIME = 50000;
	
	// Phone lost feature - Sensor state variable
	private static boolean				mSensorMovementStopDemandedByUser = false;
	// dialogs
	private ProgressDialog				mDialogEnablingBT	= null;
	private ProgressDialog				mDialogServerPermission	= null;
	
	// ad reload counter shown in the dummy view
	static int aux = 0;
	
	/*
	 * ##############################################################
	 * 
	 * 	ANDROID MAIN ACTIVITY LIFECYCLE CONTROL
	 * 
	 * ##############################################################
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set custom application main title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
	    // the custom title to take effect.
	    setContentView(R.layout.blue_mouse_main);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		    
	    mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);
	    initViews();
	    
		// This needs the button fields set by initViews. Sizes are taken from the display in
		// pixels.
		setMouseButtonsLayout();
		
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if( mBluetoothAdapter == null ){
			showDialog(DIALOG_ID_NO_BLUETOOTH);
		}else{
			// Register for broadcasts on Bluetooth state change
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mReceiverBtState = new BluetoothStateReceiver();
			// Unregistered in onDestroy.
			registerReceiver(mReceiverBtState, filter);
	  
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Annoyance thread starter - exclusive to the Lite version - shows annoying dialog to buy a full version each ANNOYANCE_REPEAT_TIME
			if( mBlueServerAppType == 1){
				// App type 1 turns on the periodic purchase dialog and the ad banners. onResume
				// and onPause check the same value.
				new AnnoyanceThread().start();
				initAdvertisement();
			}
			
			// Defining whether incoming date & outgoing data should be reported to UI - 
			// also defines whether notification dialog should apper when data received is not quite right.
			BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
			// These are static flags, so they apply to every BluetoothHandler and not only to this
			// activity's.
			BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;
		    
		}
		
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		// Without an adapter only the missing-hardware dialog runs, until it closes the screen.
		if( mBluetoothAdapter == null )
			return;
		
		// Setup the window - check if bluetooth adapter was enabled
		if (mBlueService == null ) {
			mBlueService = new BluetoothHandler(this,mHandler);
	    }
		
		// Preferences are read again on every resume, so changes made in UserPreferencesActivity
		// apply on return.
		mFullScreenMode = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
		Util.updateFullscreenStatus(mFullScreenMode, this);
		// notify user about the Blue Server requirements... show for first time only!
		if( prefs.getBoolean("INFO_BLUE_SERVER_VERSION_MOUSE",true)  ){
			// The flag is cleared before the dialog is shown, so the notice appears only on the
			// first resume unless preferences are cleared.
			SharedPreferences.Editor wrEditor = prefs.edit(); 
			wrEditor.putBoolean("INFO_BLUE_SERVER_VERSION_MOUSE",false);
			wrEditor.commit();
			showDialog(DIALOG_ID_INFO_BLUE_SERVER_VERSION);
		}
		
		// The connection and sensor setup in the else branch run only on a resume that finds
		// Bluetooth already on.
		if( !mBluetoothAdapter.isEnabled() ){
			enableBluetoothAdapter();
		}else{
			// Only if the service has no connection, initBlueserviceConnection.
		    if (mBlueService.getState() == BluetoothHandler.STATE_NONE) {
		    	initBlueserviceConnection();
		    }
	    	// onPause unregisters and nulls the listener, so each resume registers a fresh one.
	    	if( mSensorListener == null && mBluetoothAdapter.isEnabled() ){
	    		mSensorListener = new MovementDetector();
	    		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    		sm.registerListener(mSensorListener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
	    	}
	    	if( prefs.getBoolean("CAT_SUPPORT_PREF_TIPS", true) ){
	    		// On the first resume there is no tips thread yet; the interrupt throws and the
	    		// catch absorbs it. A restart begins again from the first tip.
	    		try{
	    			mShowTipsThread.interrupt();
	    		}catch (Exception e) {
				}
	    		mShowTipsThread = new TipsRefresher(mHandler, TipsRefresher.DELAY_10_SEC);
	    		mShowTipsThread.start();
	    	}else{
	    		try{
	    			mShowTipsThread.interrupt();
	    		}catch (Exception e) {
				}
	    	}
	    	if( prefs.getBoolean("CAT_ENHANCED_PREF_LOCK_BUTTONS", true) ){
	    		mLockLeftMouseBtn.setVisibility(View.VISIBLE);
	    	}else{
		    	mLockLeftMouseBtn.setVisibility(View.GONE);
	    	}		  
	    	
		    if( mBlueServerAppType == 1 ){
		    	MobFoxView mobfoxSmall = (MobFoxView) findViewById(R.id.mobfoxContent);
		    	mobfoxSmall.resume();
		    }
	    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	mgr.hideSoftInputFromWindow(mMainLayout.getWindowToken(), 0);
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// unregister sensor listener if needed
		if( mSensorListener != null ){
    		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    		sm.unregisterListener(mSensorListener);
    		mSensorListener = null;
	    }
	    if( mBlueServerAppType == 1 ){
	    	MobFoxView mobfoxSmall = (MobFoxView) findViewById(R.id.mobfoxContent);
	    	mobfoxSmall.pause();
	    	AdView adsAdmob = (AdView) findViewById(R.id.admobContent);
	    	adsAdmob.stopLoading();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	    // Stop the background threads
		mAppDestroyed = true;
		// Without an adapter onCreate registered and started nothing.
		if( mBluetoothAdapter == null )
			return;
	    // Unregister broadcast listeners
	    unregisterReceiver(mReceiverBtState);
		// Stop the Bluetooth services
	    if (mBlueService != null) {
	    	if( mBlueService.getState() == BluetoothHandler.STATE_CONNECTED ){
		    	// Sent before stop because sendMessage writes only in state 3. mAppDestroyed, set
		    	// above, makes the background threads and ad reloads stop posting.
		    	String msg = "B";
		    	// ANDROID MOUSE PROTOCOL... BLUETOOTH virtual codes
		    	msg += "-";
		    	msg += "01";
		    	msg += "***";
		    	sendMessage(msg);
		    	mBlueService.stop();
	    	}else{
	    		// connecting or listening: its threads are stopped too
	    		mBlueService.stop();
	    	}
	    }
	    if( mSensorListener != null ){
    		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    		sm.unregisterListener(mSensorListener);
    		mSensorListener = null;
	    }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = true;
        // Back opens the exit dialog instead of finishing at once. The volume keys are consumed,
        // so the volume does not change. The sensor flag is static and survives recreation of the
        // activity.
        switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		showDialog(DIALOG_ID_EXIT);
    		break;
    	case KeyEvent.KEYCODE_VOLUME_UP:
    		Toast.makeText(getApplicationContext(), "Mouse Movement Enabled", 2000).show();
    		mSensorMovementStopDemandedByUser = false;
    		break;
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    		Toast.makeText(getApplicationContext(), "WARNING:\nMouse Sensor disabled!",2000).show();
    		mSensorMovementStopDemandedByUser = true;
    		break;
        default:
        	eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
            	// disconnect from current device before trying to connect with the new one.
            	if( mBlueService.getState() == BluetoothHandler.STATE_CONNECTED ){
            		// Same disconnect message as in onDestroy, sent before stop for the same
            		// reason.
            		String disconnected = "B";
            		// ANDROID MOUSE PROTOCOL... BLUETOOTH virtual codes
            		disconnected += "-" + "01";
            		disconnected += "***";
            		sendMessage(disconnected);
            		mBlueService.stop();
            		// short busy wait before connecting again
            		for (long i = 0L; i < 100000L; i++) {
            		}
            	}
            	// Get the device MAC address
                String MAC = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(MAC);
                // Attempt to connect to the device
                mAttemptToConnectDeviceName = device.getName().toUpperCase();
                mBlueService.connect(device);
            }
            break;
        default:
        	break;
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
    	// Dialogs are cached by id. removeDialog discards one so the next showDialog rebuilds it,
    	// while dismissDialog keeps it for reuse.
    	Dialog dialog; 
    	AlertDialog.Builder builder = new AlertDialog.Builder(BlueMouseActivity.this);
    	switch (id) {
    	case DIALOG_ID_NO_BLUETOOTH:
    		builder.setMessage("Bluetooth Hardware Missing!")
    		       .setCancelable(false)
    		       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		           	removeDialog(DIALOG_ID_NO_BLUETOOTH);
    		           	// mandatory bluetooth - close application
    		           	BlueMouseActivity.this.finish();
    		           }
    		       });
    		dialog = builder.create();
    		break;
    	case DIALOG_ID_EXIT:
    		builder.setMessage("Sure you want to exit?")
    		       .setCancelable(false)
    		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		           	removeDialog(DIALOG_ID_EXIT);
    		           	BlueMouseActivity.this.finish();
    		           }
    		       })
    			   .setNegativeButton("No", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		           	removeDialog(DIALOG_ID_EXIT);
    		           }
    		       });

    		dialog = builder.create();
    		break;
    	case DIALOG_ID_BUY_PRO_VERSION:
			builder.setTitle("BLUE MOUSE LITE");
			builder.setMessage("\nLike this App? Get an upgrade from the android market.\n\nSupporting developer's work, purchase PRO version.\n\nCheck out other Blue Server Apps: same PC server, multiple android Apps!");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// other button
			builder.setNegativeButton("Buy Pro Version",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					removeDialog(DIALOG_ID_BUY_PRO_VERSION);
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
			        fromTo.setData(Uri.parse("market://search?q=Sample Developer"));
			        fromTo.addCategory(Intent.CATEGORY_DEFAULT);
			        // It launches the market app.
			        startActivity(fromTo);
		       }
			});
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					removeDialog(DIALOG_ID_BUY_PRO_VERSION);
				}
			});
			dialog = builder.create();
			break;
    	case DIALOG_ID_INFO_BLUE_SERVER_VERSION:
    		builder.setTitle("BLUE SERVER v1.1");
			builder.setMessage("\nNOTE: You need install and configure Blue Server software in your computer in order to run this App.\n"
				+ "This App requires Blue Server version v1.1 (or higher) to be installed.\n\n" 
				+ "You may download lastest Blue Server installation files and documents (FREE) from:\n"
				+ "blueserver.example/downloads/list");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					dismissDialog(DIALOG_ID_INFO_BLUE_SERVER_VERSION);
				}
			});
			// other button
			builder.setNegativeButton("Download Now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
			        fromTo.setData(Uri.parse("http://blueserver.example/downloads/list"));
			        fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
			        // It launches the browser app with the supplied URL
		        	startActivity(fromTo);	
		        	dismissDialog(DIALOG_ID_INFO_BLUE_SERVER_VERSION);
				}
			});
			dialog = builder.create();
			break;
    	case DIALOG_ID_UPDATE_BLUE_SERVER:
    		builder.setTitle("BLUE SERVER UPDATES");
			builder.setMessage("Note: A newer Blue Server version is available.\n\n" 
				+ "It is recommended you install upgrades, otherwise new App functions will not work accordingly. Upgrades will also ensure compatibility with all blue apps.\n\n"
				+ "You may download lastest Blue Server installation files and documents (FREE) from:\n"
				+ "blueserver.example/downloads/list");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
				}
			});
			// other button
			builder.setNegativeButton("Download Now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
			        fromTo.setData(Uri.parse("http://blueserver.example/downloads/list"));
			        fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
			        // It launches the browser app with the supplied URL
		        	startActivity(fromTo);	
		        	removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_ID_INFO_NOT_CONNECTED:
			builder.setTitle("CONNECTION");
			builder.setMessage("\nYou are not yet connected to a device!\n\n" 
				+ "Please press menu button, and select 'Connect' menu item.\n" 
				+ "Select then a bluetooth device to connect to. If no devices available, scan for new devices.\n\n"
				+ "NOTE: Ensure Blue Server is running in your computer when connecting your device.");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
				}
			});
			// other button
			builder.setNegativeButton("Connect Now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					Intent serverIntent = new Intent(BlueMouseActivity.this, DeviceListActivity.class);
		            startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE);
		            dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
				}
			});
			dialog = builder.create();
			break;
    	default:
    		dialog = null;
    	}
    	return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		if( item.getItemId() == R.id.menu_scan_devices ){
        	Intent serverIntent = new Intent(BlueMouseActivity.this, DeviceListActivity.class);
        	serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
            startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE);
		}else if( item.getItemId() == R.id.menu_user_preferences){
            Intent showPrefs = new Intent(BlueMouseActivity.this, UserPreferencesActivity.class);
            showPrefs.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
            startActivity(showPrefs);
        }else if( item.getItemId() == R.id.menu_exit){
        	showDialog(DIALOG_ID_EXIT);
        }else{
        	consumed = false;
        }
        return consumed;
	}
	
	
	/*
	 * ##############################################################
	 * 
	 * 	INTERNAL DATA PROCESSING AND UI CONTROL
	 * 
	 * ##############################################################
	 */
	
	private void initViews(){
		Log.d(TAG, "initViews()");
		mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mMouseButtonsLayout = (LinearLayout) findViewById(pt.teixeira.View.R.id.linearLayoutMouseButtons);
		
		// SET NEW TITLE
		mAppName = (TextView) findViewById(R.id.title_left_text);
		mAppName.setText(R.string.app_name);
		mTitle = (TextView) findViewById(R.id.title_right_text);
		// server status icon starts offline
		mTitleIcon = (ImageView) findViewById(R.id.onlineStatusImage);
		mTitleIcon.setImageResource(R.drawable.offline_icon);
		
		mSoftKeyboardIcon = (EditText) findViewById(R.id.showKeyboard);
		// Status line widgets
		mStatusLabelTextSwicther = (TextSwitcher) findViewById(R.id.statusLabelTextSwicther);
		mStatusLineSeparation = (TextView) findViewById(R.id.lineSeparation);
		
        // Initialize the buttons with a listener that for click events
		mLeftMouseBtn = (Button) findViewById(R.id.l_Button);
		mLeftMouseBtn.setOnTouchListener(new PerformNewAction());
		mRightMouseBtn = (Button) findViewById(R.id.r_Button);
		mRightMouseBtn.setOnTouchListener(new PerformNewAction());
		mLockLeftMouseBtn = (ToggleButton) findViewById(R.id.l_lockButton);
        mLockLeftMouseBtn.setOnClickListener(new PerformNewAction());
        mMidMouseBtn = (MouseMidButton) findViewById(R.id.midMouseButton);
        mMidMouseBtn.setOnMouseWheelScrollListener(this);
        mMidMouseBtn.setOnMouseClickListener(this);
        mMidMouseBtn.setHandleType(MouseMidButton.HANDLE_TYPE_SIMPLE);
        mSoftKeyboardIcon.setOnClickListener(new PerformNewAction());
        mSoftKeyboardIcon.addTextChangedListener(new SoftKeyboardCharChangeDetector());
        mSoftKeyboardIcon.setOnKeyListener(new SoftKeyboardCharChangeDetector());
        mSoftKeyboardIcon.setOnBackButtonKeyPressListener(this);
        
        // Initialize text switcher
        mStatusLabelTextSwicther.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        mStatusLabelTextSwicther.setInAnimation(in);
        mStatusLabelTextSwicther.setOutAnimation(out);
        
	}
	
	void enableBluetoothAdapter(){
		mBluetoothAdapter.enable();
		mDialogEnablingBT = new ProgressDialog(this);
		mDialogEnablingBT.setMessage("Enabling bluetooth...");
		mDialogEnablingBT.setIndeterminate(true);
		mDialogEnablingBT.setCancelable(true);
		mDialogEnablingBT.show();
	}
	
	/**
	 * Returns true only when an automatic connection to the stored device was started. Otherwise
	 * the status text is shown and blanked after 8 s.
	 */
	boolean initBlueserviceConnection(){
		boolean status = false;
		// if the most recent session should be loaded
		if( prefs.getBoolean("CAT_CONNECT_PREF_ON", false) ){
			String address =  prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
			
			if( address != "FAIL" ){
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				mAttemptToConnectDeviceName = device.getName();
				mBlueService.connect(device);
				status = true;
			}else{
		    	mStatusLabelTextSwicther.setText("no device yet set for automatic connection");
				// Start the thread to update the status line
		        mUpdateStatusThread = new StatusLabelRefresher();
		        mUpdateStatusThread.start();
			}
		}else{
        	mStatusLabelTextSwicther.setText("no Connection");
			// Start the thread to update the status line
	        mUpdateStatusThread = new StatusLabelRefresher();
	        mUpdateStatusThread.start();
		}
		return status;
	}
	
	/**
     * Send data to the remote device. The message is always wrapped:
     * the method automatically wraps the data with an initial and a final char.
     * @param data  A string of text to send.
     */
    private void sendMessage( String data ) {
        // Check that we're actually connected before trying anything
        if ( mBlueService.getState() != BluetoothHandler.STATE_CONNECTED ) {
        	mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
    		try{
    			mUpdateStatusThread.interrupt();
    		}catch (Exception e) {
			}
        	// Start the thread to update the status line
            mUpdateStatusThread = new StatusLabelRefresher();
	        mUpdateStatusThread.start();
        	// auxiliary status label thread: the handler heeds only the tracked one above
            new StatusLabelRefresher().start();
            
            // no bluetooth connection setup - show dialog
            showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
        } else if ( data.length() > 0 ) {
            // Get the message bytes and frame them with STX (2) and ETX (3) to ensure correct server reception.
            byte[] buffer = ("*" + new String(data) + "*").getBytes();
            // Each payload is framed by turning the added first and last '*' into STX (2) and ETX
            // (3). For example "B-01***" becomes nine bytes: 2, 'B', '-', '0', '1', '*', '*', '*',
            // 3. Every message built in this class is seven characters before framing. Outside
            // state 3 nothing is written, and in state 3 an empty string is dropped without
            // notice.
            buffer[0] = BlueServer.AsciiValue.STX; 
            buffer[buffer.length - 1] = BlueServer.AsciiValue.ETX;  
            // Get the message bytes and tell the BluetoothHandler to write
            mBlueService.write(buffer);
        }
    }
    
    /**
     * Returns the byte at index 1 when index 2 holds 0x22, and clears the waiting flag; otherwise
     * returns -1. The buffer must hold at least three bytes. The byte is signed, so 0xFF reads as
     * -1 and is taken as no answer, and values above 127 come back negative.
     */
    int pendingByteReceived( byte[] dataReceived ){
    	synchronized (syncLinkedStatus) {
    		if( mWaitingBlueServerVersion ){
    			for (int i = 0; i < 4; i++) {
    			}
    			if( dataReceived[2] != BlueServer.AsciiValue.FS )
    				return -1;
    			mWaitingBlueServerVersion = false;
    			return dataReceived[1];
    		}else{
    			return -1;
    		}
		}
    }
    
    /**
     * Sent after each handled server answer and after a version byte is accepted.
     */
    void sendClearToSendNotification( ){
    	String cts =  "R******";
    	sendMessage(cts);
    }
    
    /**
     * Example for a 480 × 800 display: each side button is 240 × 480, and the middle button is 138
     * × 288 with a 72 bottom margin. Multiplying before dividing keeps integer precision.
     */
    private void setMouseButtonsLayout(){
		// using percentage to adapt to every screen type.
    	int dispWidth = getWindowManager().getDefaultDisplay().getWidth();
    	int dispHeight = getWindowManager().getDefaultDisplay().getHeight();
    	mLeftMouseBtn.setLayoutParams(new LinearLayout.LayoutParams(dispWidth/2, (dispHeight*300)/500));
    	mRightMouseBtn.setLayoutParams(new LinearLayout.LayoutParams(dispWidth/2, (dispHeight*300)/500));
    	
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((dispWidth*95)/330, (dispHeight*180)/500);
    	lp.addRule(RelativeLayout.ALIGN_BOTTOM, pt.teixeira.View.R.id.linearLayoutMouseButtons);
    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	lp.bottomMargin = (dispHeight*45)/500;
    	mMidMouseBtn.setLayoutParams(lp);
    }
    
   
    // BUTTONS
    public void onZoomClick(View v){
    	// zoom in / zoom out pressed
    	if( v.getId() == pt.teixeira.View.R.id.zoomInButton ){
    		String textPrint = "Z+";
    		textPrint += "01***";
    		sendMessage(textPrint);
    	}else if( v.getId() == pt.teixeira.View.R.id.zoomOutButton ){
    		String textPrint = "Z-";
    		textPrint += "01***";
    		sendMessage(textPrint);
    	}
    }
    
    /**
     * Only four-character messages are parsed, with the command at index 1 and its value at index
     * 2; any other length returns false. Only "Q" with value 0, 1, 2, S or T returns true, and
     * each of those is answered with the clear-to-send message.
     */
    boolean queryAnswerReceived( String serverMsg ){
    	
    	char[] msg = serverMsg.toCharArray();
    	String comm = "";
    	String commVal = "";
    	boolean result = false;
    	
    	if( serverMsg.length() == 4 ){
    		comm = String.valueOf(msg[1]);
    		commVal = String.valueOf(msg[2]);
    	}
    	if( comm != "" && commVal != "" ){
	    	if( comm.equals("Q") ){
	    		if( commVal.equals("0") ){
	    			// wait some secs. for server to have permission to connect: showing dialog.
	    			if( mDialogServerPermission.isShowing() ){
			    		// "Q0" counts only while the permission dialog is up. After 2 s the link
			    		// flag is set and DEVICES_LINKED is posted. Because the flag is set, the
			    		// 15 s timeout thread does nothing when it wakes.
			    		Thread t = new Thread(){
							public void run(){
								// wait some secs. for server to have permission to connect: showing dialog.
								try{
									Thread.sleep(2000);
									mDialogServerPermission.dismiss();
					    			synchronized (syncLinkedStatus) {
										mServerAndClientLinked = true;
									}
									// signal UI there is a device available to link
									Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
									id.arg1 = NOTIFICATION_DEVICES_LINKED;
									mHandler.sendMessage(id);
								}catch (InterruptedException e) {
								}
							}
						};
						t.start();
	    			}
	    		}else if( commVal.equals("1") ){
	    			// only acknowledged
	    		}else if( commVal.equals("2") ){
	    			// Server disconnected, don't try to resend any failed tentatives and reset the text field informations label text
		        	Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		        	id.obj = "Server has been disconnected.";
		         	id.arg1 = NOTIFICATION_SERVER_OFF;
		        	mHandler.sendMessage(id);
		        	// The link flag is cleared together with the stop, so MovementDetector sends
		        	// nothing further.
		        	mServerAndClientLinked = false;
		        	mBlueService.stop();
	    		}else if( commVal.equals("S") ){
	    			// the server version arrives in the next received data
	    			synchronized (syncLinkedStatus) {
	    				// After "QS", the next received buffer goes to pendingByteReceived instead
	    				// of being parsed as text.
	    				mWaitingBlueServerVersion = true;
					}
	    		}else if( commVal.equals("T") ){
	    			// This answers the "V" query from VerifyBlueServerVersionThread. Setting the
	    			// flag keeps that thread from showing the update dialog.
	    			mVerifyVersionAnswerReceived = true;
		    		synchronized (syncLinkedStatus) {
	    				mWaitingBlueServerVersion = false;
						// 60 is the reference when nothing is stored. A lower version schedules
						// the update dialog after 5 s. A higher one becomes the new stored
						// reference, and an equal one changes nothing. If "QT" arrives without a
						// version byte before it, the value is still -1 and counts as lower.
						long versionRefInPhone = prefs.getLong("VERSION_INSTALLATED_IN_PC",BlueServer.BLUE_SERVER_LATEST_VERSION);
						if( mCurrentBlueServerVersionInfo < versionRefInPhone ){
							Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
							id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
							mHandler.sendMessageDelayed(id,5000);
						}else if( mCurrentBlueServerVersionInfo > versionRefInPhone ){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("VERSION_INSTALLATED_IN_PC", mCurrentBlueServerVersionInfo);
							editor.commit();
						}
						// Reset so that a later "QT" cannot reuse this version.
						mCurrentBlueServerVersionInfo = -1;
		    		}
	    		}else{
	    			return result;
	    		}
	    		result = true;
	    		sendClearToSendNotification();
	    	}else{
	    		return result;
	    	}
    	}else{
    		return result;
    	}
    	return result;
    }
    
    
    
	/*
	 * ##############################################################
	 * 
	 * 	DATA PROCESSING THREADS
	 * 
	 * ##############################################################
	 */
    // SENSOR CONTROL CLASS
    class MovementDetector implements SensorEventListener{
    	final long REFRESH_RATE_MS = 50;
    	final int SPIN		= 0;
    	final int UP_DOWN	= 1;
    	final int LEFT_RIGHT	= 2;
    	final float MAX_ANGLE = 90f;
    	int[] previousSpeed	= new int[3];
    	long previousUpdate = System.currentTimeMillis();
    	long deltaTime = 0;
    	
    	public MovementDetector() {
		}
    		
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}
		public void onSensorChanged(SensorEvent event) {
			if( mServerAndClientLinked ){
				// Movement is sent only while linked, in state 3, outside keyboard mode (the
				// status label is GONE there), and while the volume-down pause is off.
				if( mBlueService.getState() == BluetoothHandler.STATE_CONNECTED && mStatusLabelTextSwicther.getVisibility() != View.GONE && !mSensorMovementStopDemandedByUser && event.sensor.getType() == Sensor.TYPE_ORIENTATION){
					long now = System.currentTimeMillis();
					deltaTime = now - previousUpdate;
					// Events arrive at SENSOR_DELAY_GAME rate, but at most one message goes out
					// every 50 ms, about 20 per second. Skipped events do not move previousUpdate.
					if( deltaTime >= REFRESH_RATE_MS ){
						int[] speed = new int[3];
						boolean[] direction = new boolean[]{true,true,true}; 
						// Once pitch passes ±90, every speed is zeroed and every direction stays
						// true, so the message sent is "M-00+00".
						boolean correctionRequired = false;
						// simple edge correction
						if( event.values[UP_DOWN] < -MAX_ANGLE || event.values[UP_DOWN] > MAX_ANGLE ){
							speed[LEFT_RIGHT] = 0;
							speed[UP_DOWN] = 0;
							speed[SPIN] = 0;
							correctionRequired = true;
						}
						if( !correctionRequired ){
							// This assumes at most three values, as the orientation sensor
							// reports. More would overrun the three-entry arrays.
							for (int i = 0; i < event.values.length; i++) {
								direction[i] = event.values[i] > 0;
								// Speed grows with the square of the angle in twelve-degree steps
								// and is truncated. 30 degrees gives (30/12)^2 = 6.25, sent as 6,
								// and 90 degrees gives 56. Any tilt under 12 degrees gives 0,
								// which acts as a dead zone.
								speed[i] = (int) Math.pow( Math.abs(event.values[i])/12 , 2 );
							}
						}
						String msg = "M";
						msg += direction[LEFT_RIGHT] ? "-" : "+";
						// The message is "M", roll sign, two-digit roll speed, pitch sign, then
						// two-digit pitch speed. SPIN is computed but never sent. Positive roll
						// gives "-" and positive pitch gives "+". Roll 30 with pitch -48 gives
						// "M-06-16". Both angles stay within ±90 here, so each speed stays below
						// 100 and the message stays at seven characters.
						msg += speed[LEFT_RIGHT] < 10 ? ("0" + String.valueOf(speed[LEFT_RIGHT])) : String.valueOf(speed[LEFT_RIGHT]);
						msg += direction[UP_DOWN] ? "+" : "-";
						msg += speed[UP_DOWN] < 10 ? ("0" + String.valueOf(speed[UP_DOWN])) : String.valueOf(speed[UP_DOWN]);
						sendMessage(msg);
						for (int i = 0; i < previousSpeed.length; i++)
							previousSpeed[i] = speed[i];
							
						previousUpdate = now;
					}
				}
			}
		}
    }
	
	// TEXT PERFORMER CLASS
	class PerformNewAction implements View.OnClickListener, View.OnTouchListener{
		public void onClick(View v){
	
			boolean lockClicked = false;
			String buttonClicked = "";
			
			// While the lock is checked, the left button is disabled, so its touches cannot send a
			// release that would end the held press. Checking sends "C-L****" and unchecking sends
			// "C+L****".
			if( v.getId() == R.id.l_lockButton ){
				lockClicked = true;
				((Button) findViewById(R.id.l_Button)).setEnabled(! ((ToggleButton) v).isChecked());
				buttonClicked += "L";
			}else if( v.getId() == R.id.showKeyboard ){
				// A click while already in keyboard mode ends it through the timeout message;
				// otherwise keyboard mode starts.
				if( mStatusLabelTextSwicther.getVisibility() == View.GONE ){
					if( mHideSoftKeyboardThread != null )
						mHideSoftKeyboardThread.interrupt();
					Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					msg.arg1 = NOTIFICATION_HIDE_KEYBOARD_TIMEOUT;
					mHandler.sendMessage(msg);
					return;
				}else{
					// clear the EditText shown 
		            ((pt.teixeira.View.EditText) v).setTextSize(1);
		            // change to keyboard disabled USE state
		            mStatusLabelTextSwicther.setVisibility(View.GONE);
		            // In keyboard mode the hidden status label also stops MovementDetector. The
		            // disabled button layout makes onTouch, the wheel and the middle click ignore
		            // input.
		            mStatusLineSeparation.setVisibility(View.GONE);
		            mMainLayout.setBackgroundColor(Color.BLACK);
		            mMouseButtonsLayout.setEnabled(false);
		            mMidMouseBtn.setEnabled(false);
		            
		            if( mHideSoftKeyboardThread != null )
		            	mHideSoftKeyboardThread.interrupt();
		            // Unless a key restarts it, this 10 s timer hides the keyboard and restores
		            // the mouse UI.
		            mHideSoftKeyboardThread = new SoftKeyboardHiddenStateChecker();
		            mHideSoftKeyboardThread.start();
				}
			}
			
			if( lockClicked ){
				// ANDROID MOUSE PROTOCOL... BLUETOOTH virtual codes
				String textPrint = "C";
				String action;
				if( ((ToggleButton) v).isChecked() )
					action = "-"; //press down
				else
					action = "+"; //press up
				textPrint += action;
				textPrint += buttonClicked + "****";
				sendMessage(textPrint);
				if( prefs.getBoolean("CAT_ENHANCED_PREF_SOUND",false)  ){
					try{
						// The click sound plays on press only.
						if( action == "-"){
							// The previous player is released, playing or not; a second release does
							// nothing.
							mMouseClickSound.release();
							mMouseClickSound = MediaPlayer.create(BlueMouseActivity.this, R.raw.mouse_click);
							mMouseClickSound.start();
							mMouseClickSound.setOnCompletionListener( new MediaPlayerResourceRelease() );
						}
					}catch (Exception e){
					}
				}
			}
		}
		/**
		 * Returns true only in keyboard mode, which swallows the touch. Otherwise it returns false
		 * so the button keeps its normal pressed state. Only ACTION_DOWN and ACTION_UP send
		 * anything.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN ){
				if( v.getId() == R.id.l_Button || v.getId() == R.id.r_Button ){
					if( !mMouseButtonsLayout.isEnabled() ){
						consumed = true;
					}else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN ){
						if( prefs.getBoolean("CAT_ENHANCED_PREF_SOUND",false)  ){
							try{
								if( event.getAction() == MotionEvent.ACTION_DOWN){
									mMouseClickSound.release();
									mMouseClickSound = MediaPlayer.create(BlueMouseActivity.this, R.raw.mouse_click);
									mMouseClickSound.start();
									mMouseClickSound.setOnCompletionListener( new MediaPlayerResourceRelease() );
								}
							}catch (Exception e){
							}
						}
						
						// ANDROID MOUSE PROTOCOL... BLUETOOTH virtual codes
						String textPrint = "C";
						String action;
						if( event.getAction() == MotionEvent.ACTION_UP )
							action = "+"; //press up
						else
							action = "-"; //press down
						
						textPrint += action;
						if( v.getId() == R.id.l_Button )
							textPrint += "L";
						else if( v.getId() == R.id.r_Button )
							textPrint += "R";
						
						textPrint += "****";
						sendMessage(textPrint);
					}
				}
			}
			return consumed;
		}
	}
	
	// Background Threads
	class StatusLabelRefresher extends Thread{
		
		/**
		 * A status text holds the label for 8 s before it is blanked, and tips wait until then.
		 */
		private static final int SHOW_TIME = 8000; 
	
		public StatusLabelRefresher(){
			// completely void no initializations required
		};
	
		public void run(){
			try{
				Thread.sleep(SHOW_TIME);
				// Nothing is posted after onDestroy.
				if( !mAppDestroyed ){
					Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					msg.arg1 = NOTIFICATION_STATUS_SHOW_END;
					msg.obj = this;
					mHandler.sendMessage(msg);
				}
			}catch (InterruptedException e) {
			}
		};
	}
	
	class AnnoyanceThread extends Thread{
		
		public AnnoyanceThread(){
			// no init required
		};
		
		/**
		 * Shows the purchase dialog every 50 s. The destroy flag is checked only after each sleep,
		 * so the thread ends up to 50 s after onDestroy. showDialog reuses the cached dialog until
		 * one of its buttons removes it.
		 */
		public void run(){
			while(true){
				try{
					sleep(ANNOYANCE_REPEAT_TIME);
				}catch (InterruptedException e) { }
				if (!mAppDestroyed) {
					mHandler.post(new Runnable() {
			        	public void run() {
			        		try {
			        			showDialog(DIALOG_ID_BUY_PRO_VERSION); 
			        		} catch (Exception e) {
							}
			        	}
					});
				}else{
					// dialog removed... app is destroyed.
					try {
						removeDialog(DIALOG_ID_BUY_PRO_VERSION);
					} catch (Exception e) { }
					break; 
				}
			}
		};
	}
	
	class BlinkImageThread extends Thread{
		ImageView mImg;
		int mRes;
		int mRate;
	
		public BlinkImageThread(ImageView img, int res, int blinkRate){
			mImg = img;
			mRes = res;
			mRate = blinkRate;
		};
		
		public void run(){
			boolean isShowing = false;
			try{
				while(true){
					// finish this thread self when destroying the activity.
					Thread.sleep(mRate);
					// Ends within one blink period after onDestroy, or at once when interrupted.
					if( mAppDestroyed )
						break;
					if( isShowing ){
						isShowing = false;
					}else{
						isShowing = true;
					}
					int currentResId = isShowing ? 0 : mRes;
					Message newIcon = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					newIcon.arg1 = NOTIFICATION_TITLE_ICON_UPDATE;
					newIcon.arg2 = currentResId;
					mHandler.sendMessage( newIcon );
				}
			}catch (InterruptedException e) {
			}
		};
	}
	
	// Restarts bluetooth when it is turned off and closes the enabling dialog once it is on
	class BluetoothStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no case.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
			case BluetoothAdapter.STATE_OFF:
				// While registered, turning Bluetooth off stops the connection and turns Bluetooth
				// back on after 1 s with a new progress dialog. STATE_ON dismisses that dialog.
				mDialogEnablingBT = null;
				mBlueService.stop();
				mHandler.postDelayed(new Runnable() {
					public void run() {
						enableBluetoothAdapter();
					}
				}, 1000);
				break;
			case BluetoothAdapter.STATE_ON:
				if( mDialogEnablingBT != null )
					mDialogEnablingBT.dismiss();
				break;
			default:
				break;
			}
		}
	}
	
	
	class TipsRefresher extends Thread{
	
		static final int DELAY_10_SEC = 0;
		static final int DELAY_15_SEC = 1;
		static final int DELAY_20_SEC = 2;
		
		private final String[] tips = {	"Use Menu button to start new connection",
										"Twist the phone to make mouse movements",
										"For Text Select,lock left button and twist up/down",
										"Grab sroll bar,lock left button and twist to scroll",
										"Click the keyboard picture to show keyboard",
										"To hide keyboard, simply click back button.",
										"Keyboard automatic hidden after 10sec.",
										"Use middle button for text scrolling",
										"Zoom in/out webpages with zoom controls",
										"Use sound keys to stop move sensor temporarely",
										"Adjust your own preferences, click menu button",
										"Set Automatic connection in preferences menu",
										"Enable button click sounds in preference menu",
										"Enable vibration in preference menu"
									};
		private int tipCounter = 0;
		private Handler h;
		private int delay;
			
		TipsRefresher( Handler uiHandler, int refreshDelay ){
			this.h = uiHandler;
			// Any other value leaves delay at 0, and tips are then posted back to back.
			switch (refreshDelay) {
			case DELAY_10_SEC:
				delay = 10000;
				break;
			case DELAY_15_SEC:
				delay = 15000;
				break;
			case DELAY_20_SEC:
				delay = 20000;
				break;
			}
		}
		
		/**
		 * The first tip is posted at once, then one per delay, wrapping back to the start after
		 * the fourteenth.
		 */
		public void run(){
			try{
				while(!mAppDestroyed){
					Message msg = h.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					msg.arg1 = NOTIFICATION_SHOW_NEXT_TIP;
					msg.obj = tips[tipCounter];
					h.sendMessage(msg);
					tipCounter++;
					if( tipCounter >= tips.length )
						tipCounter = 0;
					Thread.sleep(delay);
				}
			}catch (InterruptedException e) {
			}
		};
	}
	
	/*
	 * SOFT KEYBOARD TIMEOUT 
	 */
	// autoclose thread
	class SoftKeyboardHiddenStateChecker extends Thread{
		
		public SoftKeyboardHiddenStateChecker(){
			// completely void no initializations required
		};
		
		/**
		 * An interrupt from a new key or click ends this thread without posting, so only the
		 * newest timer fires.
		 */
		public void run(){
			try{
				// wait ten seconds before hiding the soft keyboard.
				Thread.sleep(10000); // min 10sec
				if( !mAppDestroyed ){
					Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					msg.arg1 = NOTIFICATION_HIDE_KEYBOARD_TIMEOUT;
					mHandler.sendMessage(msg);
				}
			}catch (Exception e) {
			}
		};
	}
	
	/*
	 * Watcher for Soft Keyboard character changes
	 */
	private class SoftKeyboardCharChangeDetector implements TextWatcher, View.OnKeyListener{
		public void afterTextChanged(Editable s) {
			// Each typed character restarts the 10 s hide timer.
			if( s.length() != 0 ){
				// start softkeyboard hidden thread to check whether soft keyboard 
				// should be online or already offline
				try{
					mHideSoftKeyboardThread.interrupt();
				}catch (Exception e) {
				}
		        mHideSoftKeyboardThread = new SoftKeyboardHiddenStateChecker();
		        mHideSoftKeyboardThread.start();
				
				try{
					// Only the last character is sent, so when several characters enter at once
					// only the last one reaches the server. The code is padded to four lower-case
					// hex digits: 'A' gives "K!0041*" and 'é' gives "K!00e9*".
					char lastIn = s.charAt(s.length()-1);
					// server needs four HEX digits to convert the character to a KeyCode
			    	String hexKeyCode = "0000" + Integer.toHexString(lastIn);
			    	hexKeyCode = hexKeyCode.substring(hexKeyCode.length()-4, hexKeyCode.length());
		    		// keyboard key pressed protocol
		    		String textPrint = "K!" + hexKeyCode;
		    		textPrint += "*" ;
		    		sendMessage(textPrint);
				}catch (Exception e){
					// this catches some weird exception that happens when pressing delete at first char position
				}
				// Clearing the field calls afterTextChanged again with length 0. The length check
				// above ignores that call, so nothing is sent twice.
				mSoftKeyboardIcon.setText("");
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			// no action on this method!
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// no action on this method!
		}

		/**
		 * Backspace is sent as "K?B****" on key down only, and it also restarts the hide timer.
		 */
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			if( keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL ){
				// BackSpace - delete key
				try {
					// start softkeyboard hidden thread to check whether soft keyboard 
					// should be online or already offline
					mHideSoftKeyboardThread.interrupt();
					mHideSoftKeyboardThread = new SoftKeyboardHiddenStateChecker();
			        mHideSoftKeyboardThread.start();
			        	// keyboard key pressed protocol
			        	String textPrint = "K?B****";
			        	sendMessage(textPrint);
				} catch (Exception e) {
				}
			}
			// Returning false lets the delete key continue on to the view.
			return false;
		}
	}
	
	/* 
	 * Media Players listeners
	 */
	private class MediaPlayerResourceRelease implements MediaPlayer.OnCompletionListener{
		public void onCompletion(MediaPlayer mp) {
			// RELEASE THE SOUND RESOURCE
			mp.release();
		}
	}
	
	// Thread that asks the server for its version and reports an update when no answer arrives
    class VerifyBlueServerVersionThread extends Thread{
    		
    	public VerifyBlueServerVersionThread(){
    	}
    	/**
    	 * Sends "V" and waits 10 s. Unless a "QT" answer set the flag in the meantime, the update
    	 * dialog is shown. An interrupt cuts the wait short and leads to the same check.
    	 */
    	public void run(){
    		mVerifyVersionAnswerReceived = false;
			String query = "V******";
			sendMessage(query);
			try{
				Thread.sleep(10000);
			}catch (InterruptedException e) {
			}
			if( mVerifyVersionAnswerReceived == false ){
    			Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
				mHandler.sendMessage(id);
			}
    	}
    }
            
    // Create a Handler to communicate with the BluetoothService
    private final Handler mHandler = new Handler() {
    	// Runs on the main thread. what 0 carries this activity's own notifications in arg1. what
    	// 1, 2, 4 and 5 are handled as coming from BluetoothHandler, which is given this handler
    	// in onResume.
    	@SuppressWarnings("deprecation")
		@Override
        public void handleMessage(Message msg) {
    		// General Notifications
        	if( msg.what == HANDLER_MESSAGE_NOTIFICATION_ID ){
        		switch ( msg.arg1 ) {
        		case NOTIFICATION_SERVER_OFF:
        			mTitle.setText("");
        			try{
        				mUpdateStatusThread.interrupt();
        			}catch (Exception e) {
					}
        			mStatusLabelTextSwicther.setText("server offline. please start service.");
		        	// Start the thread to update the status line
		            mUpdateStatusThread = new StatusLabelRefresher();
			        mUpdateStatusThread.start();
        			break;
        		case NOTIFICATION_STATUS_SHOW_END:
        			// Only the tracked refresher ends the status: an extra one started with it
        			// would blank a newer status early.
        			if( msg.obj != mUpdateStatusThread )
        				break;
        			mStatusLabelTextSwicther.setText(" ");
        			// Clearing this reference is what lets NOTIFICATION_SHOW_NEXT_TIP show a tip.
        			// An interrupted refresher never posts this message; its reference is replaced
        			// instead.
        			mUpdateStatusThread = null;
        			break;
        		case NOTIFICATION_DEVICES_LINKED:
        			mTitle.setText("");
        			try{
        				mUpdateStatusThread.interrupt();
        			}catch (Exception e) {
					}
        			mStatusLabelTextSwicther.setText("succefully connected to " + mConnectedDeviceName);
		        	// Start the thread to update the status line
			        mUpdateStatusThread = new StatusLabelRefresher();
			        mUpdateStatusThread.start();
			        // set phone vibration active for small time.
			        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
			        
			        // VERIFY VERSION OF BLUE SERVER
			        new VerifyBlueServerVersionThread().start();
			        
        			break;
        		case NOTIFICATION_SHOW_NEXT_TIP:
        			// only show a tip when no status message is being displayed
        			if( mUpdateStatusThread == null && mBluetoothAdapter.isEnabled() ){
	        			try{
	        				mUpdateStatusThread.interrupt();
	        			}catch (Exception e) {
						}
	        			mStatusLabelTextSwicther.setText((String) msg.obj);
			        	// Start the thread to update the status line
				        mUpdateStatusThread = new StatusLabelRefresher();
				        mUpdateStatusThread.start();
        			}
        			break;
        		case NOTIFICATION_HIDE_KEYBOARD_TIMEOUT:
        			if( !mAppDestroyed ){
        				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        				mgr.hideSoftInputFromWindow(mMainLayout.getWindowToken(), 0);
        				Message canShowKeyboard = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
  					  	canShowKeyboard.arg1 = NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON;
  					  	// Restoring the mouse UI waits 100 ms and uses the same message as the
  					  	// back-button path.
  					  	mHandler.sendMessageDelayed(canShowKeyboard, 100);
  				  }
        			break;
        		case NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON:
        			mMainLayout.setBackgroundResource(R.drawable.mouse_original);
        			mMouseButtonsLayout.setEnabled(true);
		            mMidMouseBtn.setEnabled(true);
        			mStatusLabelTextSwicther.setVisibility(View.VISIBLE);
		        	mStatusLineSeparation.setVisibility(View.VISIBLE);
        			break;
        		case NOTIFICATION_MOUSE_WHEEL_SCROLL:
        			/// ANDROID MOUSE PROTOCOL... SCROLL WHEEL MOTIONS
	        		String vFling = "F+00";
	        		// Forwards with arg2 4 sends "F+00+05" and vibrates for 100 ms (4 × 25).
	        		vFling += (msg.obj.toString() == "true") ? "+" : "-";
	        		vFling += "05";
	        		BlueMouseActivity.this.sendMessage( vFling );
	        		if( prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", true) ){
	        			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(msg.arg2*25);
	        		}
        			break;
        		case NOTIFICATION_MOUSE_WHEEL_CLICK:
	        		/// ANDROID MOUSE PROTOCOL... SCROLL WHEEL CLICK
	        		String midClick = "C";
	        		// press state
	        		midClick += (msg.obj.toString() == "false") ? "+" : "-";
	        		// A press (isClickDown true) gives "C-M****" and a release gives "C+M****".
	        		// This matches the "-" press and "+" release used for the L and R buttons.
	        		midClick += "M****";
	        		BlueMouseActivity.this.sendMessage( midClick );
        			break;
        		case NOTIFICATION_TITLE_ICON_UPDATE:
        			// skip when the activity is gone
        			if( !mAppDestroyed )
	        			mTitleIcon.setImageResource(msg.arg2);
        			break;
        		case NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE:
        			// skip when the activity is gone: the version check may end after it
        			if( !mAppDestroyed )
        				showDialog(DIALOG_ID_UPDATE_BLUE_SERVER); 
        			break;
        		}
        	// DEVICE BLUETOOTH STATE CHANGE HANDLED HERE
        	}else if( msg.what == BluetoothHandler.MESSAGE_STATE_CHANGE ){
        		switch ( msg.arg1 ) {
        		case BluetoothHandler.STATE_LISTEN:
        			if( !mAppDestroyed ){
        				mTitle.setText("");
        				try{
        					mBlinkTitleIcon.interrupt();
        				}catch (Exception e) {
						}
        				mTitleIcon.setImageResource(R.drawable.offline_icon);
        			}
        			break;
        		case BluetoothHandler.STATE_CONNECTING:
        			mTitle.setText(R.string.title_connecting);
        			mTitleIcon.setImageResource(0);
        			// A new connection is not linked until the server's "Q0", whatever an earlier
        			// link left.
        			mServerAndClientLinked = false;
        			// show dialog while waiting for the server authorization to LINK
        			mDialogServerPermission = new ProgressDialog( BlueMouseActivity.this );
        			mDialogServerPermission.setTitle("Connecting");
        			mDialogServerPermission.setMessage("Getting server permissions.\nauthentication in progress...");
        			mDialogServerPermission.show();
        			
        			// If no "Q0" link arrives within 15 s, the dialog is dismissed and the
        			// connection stopped. A connection failure (what 5, arg1 0) interrupts this
        			// thread, which then only dismisses the dialog and clears the flag.
        			mAutoConnectDialogThread = new Thread() {
        			public void run(){
        				// automatic close dialog: timeout for confirm of permission by bluetooth 
	        				try {
	        					Thread.sleep(15000);
	        					synchronized (syncLinkedStatus) {
	        						if( mServerAndClientLinked == false ){
	    	        					mDialogServerPermission.dismiss();
			        					mServerAndClientLinked = false;
			        					mBlueService.stop();
	        						}
	        					}
	        				} catch (InterruptedException e) {
	        					mDialogServerPermission.dismiss();
	        					mServerAndClientLinked = false;
	        				}
        				}
        			};
        			mAutoConnectDialogThread.start();
        			break;
        		case BluetoothHandler.STATE_NONE:
        			if( !mAppDestroyed ){
        				mTitle.setText("");
	        			try{
	    	        		mBlinkTitleIcon.interrupt();
    	        		}catch(Exception e){
    	        		}
        				mTitleIcon.setImageResource(R.drawable.offline_icon);
        			}
        			break;
        		case BluetoothHandler.STATE_CONNECTED:
        			// device linked: send first message to server as quickly as possible
        			// ANDROID MOUSE PROTOCOL... BLUETOOTH virtual codes
        			String msgOnline = "B";
        			msgOnline += "+";
        			msgOnline += "01";
        			msgOnline += "***";
        			// This is the first message sent after the change to state 3. onDestroy and
        			// onActivityResult send the matching "B-01***" before stopping.
        			BlueMouseActivity.this.sendMessage( msgOnline );
        			try{
        				mBlinkTitleIcon.interrupt();
	    	        }catch(Exception e){
	    	        }
        			// The icon blinks every second. The first tick clears it (resource 0) and the
        			// next one shows the online icon.
        			mBlinkTitleIcon = new BlinkImageThread(mTitleIcon, R.drawable.online_icon, 1000);
        			mBlinkTitleIcon.start();
        			mAppName.setText(getResources().getString(R.string.app_name) + " | " + mConnectedDeviceName);
        			break;
        		}
        	// DEVICE BLUETOOTH DATA RECEIVED HANDLED HERE
        	}else if (msg.what == BluetoothHandler.MESSAGE_READ) {
        		final byte[] readBuf = (byte[]) msg.obj;
        		// While a version byte is awaited, the raw buffer skips text parsing. Otherwise
        		// arg1 gives the number of valid bytes turned into the string.
        		if( mWaitingBlueServerVersion ){
        			int result = pendingByteReceived( readBuf );
        			if( result != -1 ){
        				mCurrentBlueServerVersionInfo = result;
        				mWaitingBlueServerVersion = false;
        				sendClearToSendNotification();
        			}
        		}else{
        			// construct a string from the valid bytes in the buffer
        			String readMessage = new String(readBuf, 0, msg.arg1);
        			queryAnswerReceived(readMessage);
        		}
        	// BLUETOOTH HANDSHAKING PROCESS ENDED AND DEVICE NAME RECEIVED HANDLED HERE
        	}else if (msg.what == BluetoothHandler.MESSAGE_DEVICE_NAME) {
        		// save the connected device's name
        		mConnectedDeviceName = msg.getData().getString("device_name");
        	// CONNECTION FAILURE AND DISCONNECTION HANDLED HERE
        	}else if (msg.what == BluetoothHandler.MESSAGE_LINK_FAILURE) {
        		switch ( msg.arg1 ) {
        		case 0:
        			// connection attempt failed
        			if( mAutoConnectDialogThread != null && mAutoConnectDialogThread.isAlive() )
        				mAutoConnectDialogThread.interrupt();
        			mTitle.setText("");
        			mStatusLabelTextSwicther.setText("unable to connect to " + mAttemptToConnectDeviceName);
        			try{
        				mUpdateStatusThread.interrupt();
        			}catch (Exception e) {
					}
        			// Start the thread to update the status line
		        	mUpdateStatusThread = new StatusLabelRefresher();
		        	mUpdateStatusThread.start();
		        	((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{ 100, 100, 100, 100, 100, 100},-1);
        			break;
        		case 1:
        			// connection stopped
        			mTitle.setText("");
        			mAppName.setText(R.string.app_name);
		        	mStatusLabelTextSwicther.setText("connection with " + mConnectedDeviceName + " stopped");
        			try{
        				mUpdateStatusThread.interrupt();
        			}catch (Exception e) {
					}
		        	// set new status
		        	mUpdateStatusThread = new StatusLabelRefresher();
		        	mUpdateStatusThread.start();
		        	new StatusLabelRefresher().start();
		        	((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{ 100, 100, 100, 100, 100, 100},-1);
        			break;
        		}
        	}
        }
    };
    
	/*
	 * ##############################################################
	 * 
	 * 	Advertisements Control
	 * 
	 * ##############################################################
	 */
	
	@Override
	public View makeView() {
		// Builds the two TextViews that the TextSwitcher alternates between.
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(14);
		return t;
	}
	
	// Digitation system required to hide virtual keyboard when back button pressed
	// When back button pressed... should hide keyboard but clicking on EditText still
	// shows it right away.
	public void backButtonKeyPressed(){
		// Uses the same 100 ms delay as the timeout path before restoring the mouse UI.
		Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		msg.arg1 = NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON;
		mHandler.sendMessageDelayed(msg,100);
	}
	
	public void onMouseWheelScroll(int wheelData, boolean forwards) {
		// Wheel scroll and middle click are ignored in keyboard mode, where the button layout is
		// disabled.
		if( mMouseButtonsLayout.isEnabled() ){
			Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			msg.arg1 = NOTIFICATION_MOUSE_WHEEL_SCROLL;
			msg.arg2 = wheelData;
			msg.obj = forwards;
			mHandler.sendMessage(msg);
		}
	}

	public void OnMouseClick(boolean isClickDown) {
		if( mMouseButtonsLayout.isEnabled() ){
			if( prefs.getBoolean("CAT_ENHANCED_PREF_SOUND",false)  ){
				try{
					mMouseClickSound.release();
					mMouseClickSound = MediaPlayer.create(BlueMouseActivity.this, R.raw.mouse_click);
					mMouseClickSound.start();
					mMouseClickSound.setOnCompletionListener( new MediaPlayerResourceRelease() );
				}catch (Exception e){
				}
			}
			Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			msg.arg1 = NOTIFICATION_MOUSE_WHEEL_CLICK;
			msg.obj = isClickDown;
			mHandler.sendMessage(msg);
		}
	}
	
	// ads code
	
	// BANNER LISTENER - MOBFOX
	public void bannerLoadSucceeded() {
		// Listener callbacks only set flags and post SetAddsVisibility, so the views change on the
		// main thread.
		mAddsAvailable[ADDS_MOBFOX] = true;
		mHandler.post( new SetAddsVisibility() );
	}

	// BANNER LISTENER - MOBFOX
	public void noAdFound() {
		// inform AdView class setVisibility
		mAddsAvailable[ADDS_MOBFOX] = false;
		// try loading admob adds
		AdView adviewHost;
		// With no MobFoxView ad, the AdView banner is tried, and its listener callbacks update
		// visibility. Visibility is refreshed here only if loading throws.
		try{
			adviewHost = (AdView) findViewById(R.id.admobContent);
			adviewHost.loadAd(new AdRequest()); 
		}catch (Exception e) {
			mHandler.post( new SetAddsVisibility() );
		}
	}

	// BANNER LISTENER - MOBFOX
	public void bannerLoadFailed(RequestException arg0) {
		// inform AdView class setVisibility
		mAddsAvailable[ADDS_MOBFOX] = false;
		// try loading admob adds
		AdView adviewHost;
		try{
			adviewHost = (AdView) findViewById(R.id.admobContent);
			adviewHost.loadAd(new AdRequest()); 
		}catch (Exception e) {
			mHandler.post( new SetAddsVisibility() );
		}
	}

	// AdListener - ADMOB
	public void onDismissScreen(Ad arg0) {
	}

	// AdListener - ADMOB
	public void onLeaveApplication(Ad arg0) {
	}

	// AdListener - ADMOB
	public void onPresentScreen(Ad arg0) {
	}

	// AdListener - ADMOB
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		mAddsAvailable[ADDS_ADMOB] = false;
		// Inform AdView class setVisibility
		// send this task to main thread.
		mHandler.post( new SetAddsVisibility() );
	}

	// AdListener - ADMOB
	public void onReceiveAd(Ad arg0) {
		mAddsAvailable[ADDS_ADMOB] = true;
		// Inform AdView class setVisibility
		// send this task to main thread.
		mHandler.post( new SetAddsVisibility() );
	}
	
	private void initAdvertisement(){
		// Inicialization variable that holds current advertisement availability
		// both Admob and mobfox banners need to be loaded with the app so the adds available
		// can be defined.
		mAddsAvailable[ADDS_MOBFOX] = mAddsAvailable[ADDS_ADMOB] =false;
        // initialize add ViewSwitcher - just the Admob empty view
        ((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
        ((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
        // Set banner listeners
        MobFoxView mobfoxSmall = (MobFoxView) findViewById(R.id.mobfoxContent);
        mobfoxSmall.setBannerListener(this);
        AdView adviewHost = (AdView) findViewById(R.id.admobContent);
        adviewHost.setAdListener(this);
		// The first reload happens after 5 s; after that, LoadNextAdds reschedules itself every 30
		// s.
		mHandler.postDelayed( new LoadNextAdds(), 5000);
	}
	
	// runnable that changes visible ad from handler in main thread to corresponding ad
	public class SetAddsVisibility implements Runnable{
		// set visible Adds
		public void run(){
			try{
				// The MobFoxView banner wins over the AdView banner. With neither available, the
				// whole flipper is hidden.
				if( !mAddsAvailable[ADDS_MOBFOX] && !mAddsAvailable[ADDS_ADMOB] ){
					((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_EMPTY);
					((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.GONE);
				}else if( mAddsAvailable[ADDS_MOBFOX] ){
					((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_MOBFOX);
				}else if( mAddsAvailable[ADDS_ADMOB] ){
					((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
				}
			}catch (Exception e) {
			}
		}
	}
	
	public class LoadNextAdds implements Runnable{
		// load the next ad and reschedule itself
		public void run(){
			((TextView) findViewById(R.id.dummyView)).setText("is changing " + String.valueOf(aux++));
			try{
				if( Util.checkInternetConnection(BlueMouseActivity.this) ){
					MobFoxView mobfoxSmall = (MobFoxView) findViewById(R.id.mobfoxContent);
					mobfoxSmall.loadNextAd();
				}else{
					// Without internet both banners are marked unavailable, which hides the
					// flipper.
					mAddsAvailable[ADDS_ADMOB] = mAddsAvailable[ADDS_MOBFOX] = false;
					mHandler.post( new SetAddsVisibility() );
				}
				// Rescheduling stops after onDestroy. An exception skips the reschedule, which
				// ends the reloads.
				if( !mAppDestroyed )
					mHandler.postDelayed( this, ADDS_REFRESH_RATE);
			}catch (Exception e) {
			}
		}
	}
	
}
