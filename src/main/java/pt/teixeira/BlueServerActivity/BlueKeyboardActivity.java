/*
 * Turns the phone into a remote keyboard, touch pad and mouse buttons for a computer reached over
 * Bluetooth. Each key, tap, pad move or function button becomes a short text body, which
 * sendMessage wraps in STX and ETX and writes through BluetoothHandler. Incoming bytes reach the
 * UI handler mHandler, which either takes a server version byte or passes framed four-byte
 * commands to MessageCollectorThread, whose loop answers permission, disconnect and version
 * queries. Connecting opens a permission dialog watched by a 15 second timer, and a granted link
 * starts a version check. Settings live in default shared preferences, loaded on create and resume
 * and saved on pause and destroy.
 */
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
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.Util;
import pt.teixeira.View.DoubleKeyboardView;
import pt.teixeira.View.MousePad;

/**
 * Implements the listener interfaces itself, so the mouse pad, buttons, animations and media
 * players it creates all report back to this one object. Its fields are shared with the inner
 * threads declared below.
 */
public class BlueKeyboardActivity extends Activity implements MediaPlayer.OnCompletionListener, Animation.AnimationListener, View.OnTouchListener, View.OnLongClickListener, MousePad.OnPadActionListener, MousePad.OnPadButtonClickListener, MousePad.OnScrollBarActionListener {
	
	// debug
	private static boolean D = false;
	/**
	 * Log tags, used only when D is true; D also gates the debug sendMessage calls, which put
	 * plain text frames on the link.
	 */
	private static String D_TAG_ACT = "ACTIVITY METHODS";
	private static String D_TAG_HDL = "HANDLER MESSAGES";
	private static String D_TAG_DG_CANCEL = "DIALOG DISMISS";
	private static String D_TAG_MSG_COLLECT = "MESSAGE COLLECTOR THREAD";
	private static String D_TAG_BC_RX = "BROADCAST RECEIVER";	
	// constants
    private static final int DIALOG_ID_BUY_PRO_VERSION = 0;
    /**
     * Dialog ids are the keys passed to showDialog, which hands each one to onCreateDialog the
     * first time it is shown or after removeDialog has dropped the built dialog.
     */
    private static final int DIALOG_ID_INFO_NOT_CONNECTED = 1;
    private static final int DIALOG_ID_BLUE_SERVER_VERSION = 2;
    private static final int DIALOG_ID_EXIT = 3;
    private static final int DIALOG_ID_NO_BLUETOOTH = 10;
    private static final int DIALOG_ID_CONNECTING = 20;
    private static final int DIALOG_ID_KEYBOARD_TYPE = 30;
    private static final int DIALOG_ID_KEY_COLOR = 31;
    private static final int DIALOG_ID_LOCK_FUNCTION = 32;
    private static final int DIALOG_ID_SHUT_DOWN = 40;
    private static final int DIALOG_ID_UPDATE_BLUE_SERVER = 50;
    /**
     * Request code for the device picker; onActivityResult checks it before reading the chosen
     * address.
     */
    private static final int REQUEST_CONNECT_DEVICE = 0;
    /**
     * Notification codes travel in arg1 of a handler message whose what is
     * HANDLER_MESSAGE_NOTIFICATION_ID, and each selects one branch of the handler's notification
     * case.
     */
    private static final int NOTIFICATION_SERVER_OFF = 0;
    private static final int NOTIFICATION_DEVICES_LINKED = 1;
    private static final int NOTIFICATION_PAD_SCROLL_BAR_MOVED = 2;
    private static final int NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE = 99;
    /**
     * Pad deltas are divided by one of these factors, so a smaller factor gives larger moves: a
     * raw X of 10 becomes 20 with 0.5 and stays 10 with 1.0.
     */
    private static float PAD_SPEED_LOW = (float) 1.5;
    private static float PAD_SPEED_DEFAULT = (float) 1.0;
    private static float PAD_SPEED_HIGH = (float) 0.5;
    /**
     * Annoyance timing in milliseconds: the first wait is 120000 ms (two minutes), each cycle
     * shortens it by 10000 ms, and it never drops below 30000 ms.
     */
    private static long ANNOYANCE_REPEAT_TIME_ON_FIRST_USE = 120000;
    private static long ANNOYANCE_MIN_REPEAT_TIME = 60000 / 2;
    private static long ANNOYANCE_REPEAT_TIME_DECREMENT=10000;
    static final int ADDS_MOBFOX = 0;
    static final int ADDS_ADMOB = 1;
    static final int ADDS_EMPTY = 2;
    static final int ADDS_REFRESH_RATE = 30000;
	//preferences file
	SharedPreferences prefs = null;
	// handler constants
	public static final int HANDLER_MESSAGE_NOTIFICATION_ID = 0;	// one handle to communicate background threads with UI, i.e. post delayed runnables to UI messages
	// UI elements
	private DoubleKeyboardView mKeyboardView = null;
    /**
     * Pad overlay above the keyboard; showing sets it VISIBLE and runs mAnimShow, while hiding
     * runs mAnimHide, whose end callback sets it GONE.
     */
    private MousePad mPadLayout = null;
    private Animation mAnimShow = null;
    private Animation mAnimHide = null;
    /**
     * Shift starts on, so the first letter typed after launch goes out in upper case, after which
     * shift drops; mLockState marks caps lock.
     */
    private boolean mShiftState = true;
    private boolean mLockState = false;
    /**
     * Key color and keyboard type are list indexes picked in the choice dialogs and kept in
     * preferences; values with no matching case fall to the black theme and US QWERTY.
     */
    private int mKeyColorId = 0;
    private int mKeyboardTypeId = 0;
    private boolean mKeySoundOn = false;
    private boolean mKeyVibrateOn = false;
    /**
     * Left button lock: a long press sets mLockRequested, the release that follows turns it into
     * mLockEnabled and withholds the button-up frame, so the button stays held on the server.
     */
    private boolean mLockEnabled = false;
    private boolean mLockRequested = false;
    private boolean mFullScreenMode = false;
    private boolean mIsWebModeSurfing = false;
    /**
     * Divisor applied to pad deltas, derived from the boolean sensitivity preference on every
     * load.
     */
    private float mPadSensivityAdjustFactor = PAD_SPEED_DEFAULT;
    // app type and server version
    private int mBlueServerAppType = 0;
    /**
     * Server version byte during a version exchange; -1 means none received, and it is put back to
     * -1 after each comparison.
     */
    private int mCurrentBlueServerVersionInfo = -1;
    /**
     * Set when the server's end-of-version query arrives; the version check thread reads it after
     * ten seconds to decide whether to raise the update notice.
     */
    private boolean mVerifyVersionAnswerReceived = false;
	// system services
    private MediaPlayer mKeySound = null;
    private Vibrator mVibrator = null;
    /**
     * Read by the annoyance thread and by the handler, so neither shows a dialog for an activity
     * that has already been destroyed.
     */
    private boolean mAppDestroyed = false; 
    /**
     * Current wait between annoyance dialogs, loaded from and saved to preferences, so it keeps
     * shrinking across launches.
     */
    private long mAnnoyanceRepeatTime = ANNOYANCE_REPEAT_TIME_ON_FIRST_USE;
    // bluetooth vars
    private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created once in onResume; every send and connect goes through it, and its state decides
	 * whether sendMessage writes or shows the not-connected dialog.
	 */
	private BluetoothHandler mBlueService = null;
	private BluetoothStateReceiver mReceiverBtState = null;
	private String mConnectedDeviceName = null;
	/**
	 * Name shown in the unable-to-connect toast; set just before each connect attempt.
	 */
	private String mAttemptToConnectDeviceName = "";
	/**
	 * True between the server's version-start query and the version byte. Guarded by
	 * syncLinkedStatus, because the collector thread sets it and the UI handler reads it.
	 */
	private boolean mWaitingBlueServerVersion = false;
	/**
	 * True once the server has granted permission; the 15 second watchdog and the cancel handler
	 * stop the service only while it is false. Guarded by syncLinkServerClient.
	 */
	private boolean mServerAndClientLinked = false;
	// dialogs
	private ProgressDialog mDialogEnablingBT = null;
	/**
	 * Progress dialog for the permission phase; it is dismissed by the link thread, by the
	 * watchdog, or by the user cancelling it.
	 */
	private ProgressDialog mDialogServerPermission = null;
	/**
	 * Watchdog for the current connect attempt; a link failure interrupts it so that it dismisses
	 * the dialog early.
	 */
	Thread mAutoConnectDialogThread = null;
	// message collection
    MessageCollectorThread mMsgCollector = new MessageCollectorThread();  
	// sync data
	Object syncLinkedStatus = new Object();
	/**
	 * Lock for mServerAndClientLinked; syncLinkedStatus above guards mWaitingBlueServerVersion.
	 */
	Object syncLinkServerClient = new Object();
    
    /*
     * ************************************
     * 
     * 		"GET READY"
     * 
     * ************************************
     */	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		mAppDestroyed = false;
		super.onCreate(savedInstanceState);
		
		// hide window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// create view
        setContentView(R.layout.blue_keyboard_main);
        
        // verify bluetooth
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // if there is no bluetooth hardware, exit
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // Without an adapter the rest of setup is skipped. onResume, onPause and onDestroy
            // test mBluetoothAdapter for null and return early, and the dialog's Close button
            // finishes the activity.
            showDialog(DIALOG_ID_NO_BLUETOOTH);
        } else {
        	
        	// get blue server APP TYPE
        	Intent recvdIntent = getIntent();
        	// Defaults to 0 when the launcher sends no extra.
        	mBlueServerAppType = recvdIntent.getIntExtra("EXTRA_APP_NAME", 0);
        	
        	// get preferences
        	prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        	// Preferences must be loaded before initViews, since setKeyboardView reads the key
        	// color and keyboard type fields they fill.
        	loadPreferences();
        	
        	// INITIALIZATION methods
    		// init views
    		initViews();
    		// initialization of vars
            initVars();
            // set surf mode, if was on before / first time
            if (mIsWebModeSurfing) setWebMode(true);
            
            // register broadcast receiver for bluetooth state
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mReceiverBtState = new BluetoothStateReceiver();
            // Registered only on this path, which matches the unregister in onDestroy being
            // skipped when there is no adapter.
            registerReceiver(mReceiverBtState, filter);
            
            // define maximum sound level
            Util.adjustSoundStreamLevel((float) 0.8, this);
            
            // annoyance thread (lite version)
            if (mBlueServerAppType == 5) {
            	// Started only for app type 5; it loops until it sees mAppDestroyed after a sleep.
            	new AnnoyanceThread().start();
            }
            
            // reporting
    		BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
    		// These static flags belong to BluetoothHandler and are set here, before onResume
    		// creates the first handler instance.
    		BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;
        	
            if(D) Log.e(D_TAG_ACT, "*ON CREATE*");
            
        }
        
	} // on create

	
    /*
     * ************************************
     * 
     * 		"ALWAYS RUNNING"
     * 
     * ************************************
     */   
	@Override
	public void onResume() {
		super.onResume();
		// nothing to set up without bluetooth hardware
		if (mBluetoothAdapter == null) {
			return;
		}
		if (D) Log.e(D_TAG_ACT, "*ON RESUME STARTED*");
    	
    	// start message collector thread
    	if (!mMsgCollector.isAlive()) {
    		if (D) Log.e(D_TAG_ACT, "**MESSAGE COLLECTOR STARTED");
    		// A Thread can be started only once; the isAlive test keeps later resumes from
    		// starting it again, and onDestroy interrupts it.
    		mMsgCollector.start();
		}
    	
    	// bluetooth handler
    	if (mBlueService == null)
    		mBlueService = new BluetoothHandler(this, mHandler);
    	
    	// get preferences
    	loadPreferences();
    	// Preferences are reloaded on every resume, so sound, vibration, full screen and
    	// sensitivity changes made in the preferences screen apply on return.
    	Util.updateFullscreenStatus(mFullScreenMode, this);
    	
    	// show version info if needed
    	if (prefs.getBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", true)) {
    		// disable blue server dialog info
    		SharedPreferences.Editor editor = prefs.edit();
    		// The flag is cleared before the dialog is shown, so the version info dialog appears
    		// on the first resume only.
    		editor.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false);
    		editor.commit();
    		// display info
    		showDialog(DIALOG_ID_BLUE_SERVER_VERSION);
    	} 
		
    	// With the adapter off it is switched on and no connection is tried in this pass. With it
    	// on and the service idle (STATE_NONE), the saved device is tried when automatic
    	// connection is enabled.
    	if(!mBluetoothAdapter.isEnabled()) {
			// bluetooth service launch flow - 1 
			enableBluetoothAdapter();
		}
		// state is ready
		else {
			// no connection yet
			if (mBlueService.getState() == BluetoothHandler.STATE_NONE) initBlueserviceConnection();
			if (D) Log.e(D_TAG_ACT, "*ON RESUME COMPLETED*");
		}
    	
    } // on resume
	
	@Override
	public void onPause() {
		super.onPause();
		// without bluetooth hardware no preferences were loaded
		if (mBluetoothAdapter == null) {
			return;
		}
		// onResume reloads the layout, key color and surf mode, so they are stored here first
		savePreferences();
	}
	
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 // Set before the early return, so the annoyance thread and the delayed update notice stop
		 // acting on this activity.
		 mAppDestroyed = true;
		 // without bluetooth hardware nothing was set up
		 if (mBluetoothAdapter == null) {
			 return;
		 }
		 // unregister receiver
		 unregisterReceiver(mReceiverBtState);
		 // save preferences
		 savePreferences();
		 // verify message collector
		 mMsgCollector.interrupt();
		 // stop service if connected
		 if (mBlueService != null && mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
			 // The state is checked first because sendMessage shows the not-connected dialog when
			 // there is no link. The disconnect frame is written before stop, while the link is
			 // still open.
			 if (D) Log.e("MAIN", "USER request to disconnect");
			 // Builds the seven-character body "B-04***"; sendMessage frames it as STX, the seven
			 // characters and ETX, nine bytes in all. The connected state sends the same body with
			 // "+".
			 String msg = "B";
			 msg += "-";
			 msg += "04";
			 msg += "***";
			 sendMessage(msg);
			 mBlueService.stop();
		 }
		 if (D) Log.e(D_TAG_ACT, "*ON DESTROY completed*");
	 } // on destroy
    
    /**
     * when key DOWN is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Keys handled here return true, so the system does not act on them as well; the volume
        // keys are sent to the server rather than changing the phone's volume.
        boolean handled = true;
        String msg;
        
        switch(keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the pad, whose hide animation ends by setting it GONE; only with
			// the pad hidden does back ask to exit.
			if (mPadLayout.getVisibility() == View.VISIBLE) {
				mPadLayout.startAnimation(mAnimHide);
			} else {
				// create exiting dialog to notify server that this app is exiting
				showDialog(DIALOG_ID_EXIT);	
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			msg = "K?6****";
			// The toast appears only when the frame was written; when not connected, sendMessage
			// has already shown the info dialog.
			if (sendMessage(msg)) Toast.makeText(getApplicationContext(), R.string.toast_msg_volume_up, Toast.LENGTH_SHORT).show();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			msg = "K?5****";
			if (sendMessage(msg)) Toast.makeText(getApplicationContext(), R.string.toast_msg_volume_dw, Toast.LENGTH_SHORT).show();
			break;

        default:
        	handled = super.onKeyDown(keyCode, event);
        	break;
        }
        return handled;
    } // on key DOWN
    
    /*
     * BLUETOOTH ACTIVITIES
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(D_TAG_ACT, "onActivityResult " + resultCode);
        switch (requestCode) {

        case REQUEST_CONNECT_DEVICE:
            // when user select a device in device list
            if (resultCode == Activity.RESULT_OK) {
            	// disconnect if service state is connected
            	if (mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
            		// A new device replaces the current link: the server gets the disconnect frame
            		// before the service stops, then an empty loop of 100000 iterations gives a
            		// short pause.
            		if (D) Log.e(D_TAG_ACT, "DISCONNECT CURRENT DEVICE, ATTEMPT NEW CONNECTION");
            		String msg = "B";
            		msg += "-";
            		msg += "04";
            		msg += "***";
            		sendMessage(msg);
            		mBlueService.stop();
            		// force delay
            		for (long i=0;i<100000;i++) {}
            	}
            	// connect
            	String MAC = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        	    // The address comes from the picker's result extra; the upper-cased name is kept
        	    // for the failure toast.
        	    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(MAC);
        	    mAttemptToConnectDeviceName = device.getName().toUpperCase();
        	    mBlueService.connect(device);
            }
            break;
        } // switch request code
    } // activity result
    
    /******************************************
     *
     * 			MENUS
     * 
     ***************************************** */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.keyboard_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.menu_web_mode);
    	// The item names the mode a tap switches to, so it reads Read Mode while surfing and Surf
    	// Mode otherwise.
    	item.setTitle(mIsWebModeSurfing?"Read Mode":"Surf Mode");
    	item.setIcon(mIsWebModeSurfing?R.drawable.ic_menu_monitor:R.drawable.ic_menu_globe);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	boolean handled = true;
    	Intent serverIntent;
    	if (item.getItemId()==R.id.menu_scan_devices) {
           	// device select activity
    		serverIntent = new Intent(this, DeviceListActivity.class);
    		// The picker gets the full screen flag so it matches this window; its result comes
    		// back through onActivityResult with REQUEST_CONNECT_DEVICE.
    		serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    	}
    	else if (item.getItemId()==R.id.menu_keyboard_type) {
    		showDialog(DIALOG_ID_KEYBOARD_TYPE);
    	}
    	else if (item.getItemId()==R.id.menu_key_color) {
    		showDialog(DIALOG_ID_KEY_COLOR);
    	}
    	else if (item.getItemId()==R.id.menu_user_preferences) {
    		serverIntent = new Intent(this, UserPreferencesActivity.class);
    		// The preferences screen receives the same app type extra this activity was started
    		// with.
    		serverIntent.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
    		startActivity(serverIntent);
    	}
    	else if (item.getItemId()==R.id.menu_web_mode) {
    		// Flipped here and stored in onPause and onDestroy.
    		mIsWebModeSurfing = mIsWebModeSurfing ? false:true;
    		if (D) sendMessage("is surf mode? = "+String.valueOf(mIsWebModeSurfing));
    		setWebMode(mIsWebModeSurfing);
    	}
    	else if (item.getItemId()==R.id.menu_exit) {
    		showDialog(DIALOG_ID_EXIT);
    	}
    	else handled = false;
    	
    	return handled;
    }
    
    /*
     * AUX METHODS
     */
    
    // activity initialization methods
	void initViews() {
		// pad
		mPadLayout = (MousePad) findViewById(R.id.padLayout);
		// This activity handles pad moves, taps, arrow buttons and scroll bar changes. The scroll
		// bar starts hidden and the arrows shown, matching read mode until setWebMode is applied.
		mPadLayout.setOnPadActionListener(this);
        mPadLayout.setOnPadButtonClickListener(this);
        mPadLayout.setOnScrollBarActionListener(this);
        mPadLayout.setScrollBarVisibility(View.GONE);
        mPadLayout.setArrowButtonsVisibility(View.VISIBLE);
        
        // init keyboard views
        setKeyboardView(mKeyColorId);
        
        // mouse buttons
        Button leftMouseBtn = (Button) findViewById(R.id.mouseBtnLeft);
        // Both buttons report raw touches for the down and up frames; only the left one also takes
        // a long press for the lock.
        leftMouseBtn.setOnTouchListener(this);
        leftMouseBtn.setOnLongClickListener(this);
        Button rightMouseBtn = (Button) findViewById(R.id.mouseBtnRight);
        rightMouseBtn.setOnTouchListener(this);
	} // init views
    
    // activity initialization methods
	void initVars() {
		// server version
		mCurrentBlueServerVersionInfo = -1;
		mWaitingBlueServerVersion = false;
		// system services
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mKeySound = new MediaPlayer();
		// android vars
		mLockEnabled = false;
		// animations    
        mAnimShow = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.show_from_bottom);
        mAnimHide = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.hide_to_bottom);
        // Only the hide animation has a listener, since the pad must become GONE after it runs;
        // showing sets VISIBLE before its animation starts.
        mAnimHide.setAnimationListener(this);
	} // initialize vars
	
	/**
	 * init connection with last saved device, if automatic connection is on
	 */
	boolean initBlueserviceConnection() {
		// Returns true when a connect was started, and false when automatic connection is off or
		// no device has been saved; onResume ignores the result.
		boolean connected = true;
        
        // try get first device saved
        if (prefs.getBoolean("CAT_CONNECT_PREF_ON", false)) {
        	// FAIL is the default returned when no address was ever stored.
        	String address = prefs.getString("SET_LAST_DEVICE_MAC","FAIL");
        	// connect if device still paired
        	if (address != "FAIL") {
        		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
    			mAttemptToConnectDeviceName = device.getName();
    			mBlueService.connect(device);
        	} else {
        		Toast.makeText(getApplicationContext(), "No device yet set for automatic connection", Toast.LENGTH_LONG).show();
        		connected = false;
        	}
        } else connected = false;
        
        return connected;
	} // init blue service
	
	/**
	 * load preferences from memory
	 */
	void loadPreferences() {
		// number values
    	mKeyColorId = prefs.getInt("KEYBOARD_KEY_COLOR", 0);
    	mKeyboardTypeId = prefs.getInt("KEYBOARD_TYPE", 0);
    	// booleans
    	mKeySoundOn = prefs.getBoolean("CAT_ENHANCED_PREF_SOUND", true);
    	mKeyVibrateOn = prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", true);
    	mFullScreenMode = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", false);
    	// The sensitivity setting defaults to true, so a fresh install uses the 0.5 factor and
    	// doubles pad moves.
    	boolean sensHigh = prefs.getBoolean("CAT_ENHANCED_PREF_PAD_SENSIVITY", true);
    	mPadSensivityAdjustFactor = sensHigh?PAD_SPEED_HIGH:PAD_SPEED_DEFAULT;
    	// Surf mode restored here is applied in onCreate through setWebMode.
    	mIsWebModeSurfing = prefs.getBoolean("KEYBOARD_BLUE_VIEW_MODE", false);
    	// annoyance repeat time (lite version)
    	if (mBlueServerAppType == 5) 
    		mAnnoyanceRepeatTime = prefs.getLong("ANNOYANCE_REPEAT_TIME", ANNOYANCE_REPEAT_TIME_ON_FIRST_USE);
	} // load preferences
	
	/**
	 * save current preferences to memory
	 */
	void savePreferences() {
		// Called from onPause and onDestroy; commit writes synchronously before it returns.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEYBOARD_KEY_COLOR", mKeyColorId);
		editor.putInt("KEYBOARD_TYPE", mKeyboardTypeId);
		editor.putBoolean("CAT_ENHANCED_PREF_SOUND", mKeySoundOn);
		editor.putBoolean("CAT_ENHANCED_PREF_VIBRATE", mKeyVibrateOn);
		editor.putFloat("PAD_SENSIVITY_VALUE", mPadSensivityAdjustFactor);
		editor.putBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", mFullScreenMode);
		editor.putBoolean("KEYBOARD_BLUE_VIEW_MODE", mIsWebModeSurfing);
		// save annoyance time (lite version)
		if (mBlueServerAppType == 5) {
			// Clamped to the 30000 ms floor before storing, the same floor the annoyance thread
			// enforces.
			if (mAnnoyanceRepeatTime < ANNOYANCE_MIN_REPEAT_TIME) mAnnoyanceRepeatTime = ANNOYANCE_MIN_REPEAT_TIME;
			editor.putLong("ANNOYANCE_REPEAT_TIME", mAnnoyanceRepeatTime);
		}
		// commit new defaults
		editor.commit();
	} // save preferences
	
    // BLUETOOTH FLOW and RELATED METHODS

    /**
     * enable bluetooth adapter
     */
    void enableBluetoothAdapter()
    {
		// enable() starts switching the adapter on without asking the user. The progress dialog
		// stays until the receiver sees STATE_ON and dismisses it, or until the user cancels it.
		if(D) Log.e(D_TAG_ACT, "*BT nOT ENABLED : Starting enable dialog*");    	
		// enable bluetooth
		mBluetoothAdapter.enable();
		// create progress dialog
    	mDialogEnablingBT = new ProgressDialog(this);
    	mDialogEnablingBT.setMessage("Enabling bluetooth...");
    	mDialogEnablingBT.setIndeterminate(true);
    	mDialogEnablingBT.setCancelable(true);
    	mDialogEnablingBT.show();
    } // enable bluetooth adapter
    
    // MESSAGE COMMMUNICATION FLOW 
    
    /**
     * read the blue server version from received bytes, -1 if not received
     */
    int pendingByteReceived(byte[] dataReceived) { 
    	// Reads a version frame in which byte 1 holds the version and byte 2 must be the FS
    	// separator. Example: 7 at byte 1 with FS at byte 2 returns 7 and clears the waiting flag;
    	// any other byte 2 returns -1 and leaves the flag set, so the next read is tried. The
    	// handler already holds syncLinkedStatus when it calls this, and Java monitors are
    	// reentrant, so the nested lock does not block.
    	int notReceived = -1;
    	synchronized(syncLinkedStatus) {
    		if (mWaitingBlueServerVersion) {
    			if(D) sendMessage("Blue Server version:\n");
    			for(int i=0; i<4; i++) {
    				if (D) Log.e("BYTE",String.valueOf(dataReceived[i])+"\n");
    			}
    			if (dataReceived[2]!=BlueServer.AsciiValue.FS) {
    				if(D) Log.e("BYTE", "FS _ FILE SEPARATOR NOT RECEIVED");
    				return notReceived; // FS
    			}
    			mWaitingBlueServerVersion = false;
    			if (D) Log.e("BYTE", "VALUE RECEIVED = "+String.valueOf(dataReceived[1])+"\n");
    			// The byte is signed, so a value above 127 comes back negative.
    			return ((int)dataReceived[1]);	
    		} else return notReceived;
    	}
    } // verify server version
    
    void sendClearToSendNotification() {
    	// Clear-to-send body; it is sent after each handled server query and after a version byte.
    	String cts = "R******";
		sendMessage(cts);
		if (D) Log.d("COMMUNICATION HANDLING", "**** CLEAR TO SEND MESSAGE SENT ****");
    }
    
    /**
     * send framed message (STX ... ETX) to connected server
     * @param message
     */
    boolean sendMessage(String message) {
    	// Returns true only when a non-empty frame was handed to the service. The not-connected
    	// path calls showDialog, so a call with the link down must come from the UI thread.
    	boolean sent = false;
		
        if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
            showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
            return sent;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothHandler to write
            byte[] buffer = ("*"+message+"*").getBytes();
            // The asterisks added around the message only reserve the first and last bytes, which
            // are overwritten here: "K?6****" becomes nine bytes, STX, the seven characters and
            // ETX. getBytes uses the platform default charset.
            buffer[0] = BlueServer.AsciiValue.STX;
            buffer[buffer.length-1] = BlueServer.AsciiValue.ETX;
            mBlueService.write(buffer);
            sent = true;
        }
    	return sent;
    } // send message
    
    // ************************
	// ON TOUCH LISTENER
	// ************************
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	
    	boolean handled = true;
    	String msg;
    	// mouse flow
    	if (v.getId() == R.id.mouseBtnLeft || v.getId() == R.id.mouseBtnRight) {
			// get procedure right
    		if (event.getAction() == MotionEvent.ACTION_UP) {
    			// The release that ends the long press turns the request into an active lock and
    			// returns before the button-up frame, so the left button stays held on the server.
    			if ( (mLockRequested) && (v.getId()==R.id.mouseBtnLeft) ) {
					mLockRequested = false;
					mLockEnabled = true;
					return handled;
				}
    			// release button locking
    			if (mLockEnabled) {
    				mLockRequested = false;
					mLockEnabled = false;
    			}
				msg = "C+";
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				msg = "C-";
			} else return false;
    		// Actions other than down and up, such as moves, have already returned false. Example:
    		// a left press gives "C-L****" and its release "C+L****".
    		msg += v.getId() == R.id.mouseBtnLeft ? "L" : (v.getId() == R.id.mouseBtnRight ? "R" : "");
			msg += "****";
			sendMessage(msg);
			// play sound
			if (mKeySoundOn) performSoundPlay();
    	}
    	
    	// Returning false leaves the event to the button's own handling, which is what lets a long
    	// press reach onLongClick.
    	return false;
    } // on touch
    
    /**
     * long press on left mouse button locks it down
     * NOTE: available only in PRO APP
     */
	@Override
	public boolean onLongClick(View v) {
		boolean consumed = false;
		// With app type 5 a long press cancels any lock and shows the lock-function dialog instead
		// of locking.
		if (mBlueServerAppType == 5) {
			mLockEnabled = false; // now release lock
			mLockRequested = false;
			showDialog(DIALOG_ID_LOCK_FUNCTION);
		} else {
			if (v.getId() == pt.teixeira.View.R.id.mouseBtnLeft) {
				mLockRequested = true;
				// vibrate as sign of lock
				mHandler.post(new Runnable() {
					public void run() {
						mVibrator.vibrate(500);	
					}
				});
				// toast for more info
				Toast.makeText(getApplicationContext(), "Mouse Button Locked!", Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so the button does not also treat it as
				// a click.
				consumed = true;
			}
		}
		return consumed;
	} // on long click    
    
    /*
     * **********************************************
     * 
     *      MOUSE PAD FUNCTIONS
     * 
     * **********************************************
     */    
    @Override
	public void onPadMove(int X, int Y) {

		// Each axis is divided by the sensitivity factor, made absolute, capped at 99 and padded
		// to two digits after its sign. Example with factor 0.5: X = 7 gives 14, so "+14"; Y = -60
		// gives 120, capped to "-99"; the body is "P+14-99". A zero delta gets the minus sign and
		// "00". Any exception drops the move.
		try {
			String padMove = "P";
			padMove += (X > 0)?"+":"-";
			int Xmove = (int) ( (Math.abs(X/mPadSensivityAdjustFactor)>=100)?99:Math.abs(X/mPadSensivityAdjustFactor) );
			padMove += (Xmove<10)?("0"+String.valueOf(Xmove)):String.valueOf(Xmove);
			if (D) Log.e("PAD MOVE X = ",String.valueOf(padMove));
			padMove += (Y > 0)?"+":"-";
			int Ymove = (int) ( (Math.abs(Y/mPadSensivityAdjustFactor)>=100)?99:Math.abs(Y/mPadSensivityAdjustFactor) );
			padMove += (Ymove<10)?("0"+String.valueOf(Ymove)):String.valueOf(Ymove);
			if (D) Log.e("PAD MOVE Y = ",String.valueOf(padMove));
			sendMessage(padMove);
		} catch (Exception e) {}

	} // on pad move
	
	@Override
	public void onPadClick(int numberClicks) {
		// While the left button is locked, taps are refused with a warning toast instead of
		// sending clicks.
		if (!mLockEnabled) {
			// vibrate pattern for the clicks
			if (mKeyVibrateOn) {
				// Two entries per click: a 100 ms pause, then a 100 ms pulse. Two clicks give four
				// entries and two buzzes, and -1 means the pattern does not repeat.
				long[] patt = new long[numberClicks*2];
				for (int i=0; i<patt.length; i++) patt[i] = 100;
				mVibrator.vibrate(patt, -1);
			}
			// send left button down and up for each click
			for (int i=0; i<numberClicks; i++) {
				if (mKeySoundOn) performSoundPlay();
				// Each click is a full press and release of the left button, the same frames
				// onTouch sends for the left mouse button.
				String msg = "C-";
				msg += "L";
				msg += "****";
				sendMessage(msg);
				msg = "C+";
				msg += "L";
				msg += "****";
				sendMessage(msg);
			}
			if (D) Log.e("PAD CLICKED", "number of clicks = " + String.valueOf(numberClicks));
			return;
		}
		Toast.makeText(getApplicationContext(), "Warning: Mouse Button Locked!\nClick Left Mouse Button to unlock!", Toast.LENGTH_SHORT).show();
	} // on pad click
		
	/**
	 * Left empty: the pad's own buttons send nothing from this activity.
	 */
	@Override
	public void onMousePadButtonClick(int whichButton) {
	}
	
	@Override
	public void onArrowButtonClick(int whichButton) {
		// Vibrates regardless of the vibrate setting, unlike key presses, which check
		// mKeyVibrateOn.
		performVibrate();
		String msg = "K?";
		// An unmatched button leaves only "K?", which is still sent as a two-character body.
		switch(whichButton) {
			case MousePad.BUTTON_ARROW_UP: // up
				msg += "U****";
				break;
			case MousePad.BUTTON_ARROW_LEFT: // left
				msg += "L****";
				break;
			case MousePad.BUTTON_ARROW_RIGHT: // right
				msg += "R****";
				break;
			case MousePad.BUTTON_ARROW_DOWN: // down
				msg += "D****";
				break;
		}
		if (D) Log.e("ARROW BUTTON CLICK", msg);
		sendMessage(msg);
	} // pad arrow button click
	
	/**
	 * mouse pad scroll bar touch event triggered
	 */
	@Override
	public void onScrollBarChange(int offsetMove, boolean scrollUp) {
    	if (D) Log.e(">>MOUSE PAD SCROLL BAR CHANGE<<", String.valueOf(offsetMove) + " : " + String.valueOf(scrollUp));
    	// Goes through the handler's notification case, which builds the fling frame; the offset
    	// rides in arg2 and the direction as a boxed Boolean in obj.
    	Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
	   	msg.arg1 = NOTIFICATION_PAD_SCROLL_BAR_MOVED;
	   	msg.arg2 = offsetMove;
	   	msg.obj = scrollUp;
	    mHandler.sendMessage(msg);
	} // on scroll bar change
	
	/*
     * **********************************************
     * 
     *      ANDROID VIEW METHODS
     * 
     * **********************************************
     */
    
    Keyboard getKeyboardType(int whichKeyboardType) {
    	
    	// Ids with no case, including any list index past the listed types, fall to US QWERTY in
    	// the default branch.
    	Keyboard keyboard;
    	switch(whichKeyboardType) {
			default: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_qwerty_us);
				break;
			}
			case DoubleKeyboardView.TYPE_LATIN_QWERTZ: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_qwertz);
				break;
			}
			case DoubleKeyboardView.TYPE_LATIN_AZERTY: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_azerty);
				break;
			}
			case DoubleKeyboardView.TYPE_CYRILLIC: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_cyrillic);
				break;
			}
			case DoubleKeyboardView.TYPE_GREEK: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_greek);
				break;
			}
			case DoubleKeyboardView.TYPE_KOREAN: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_korean);
				break;
			}
			case DoubleKeyboardView.TYPE_LATIN_QUERTY_PT: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_qwerty_pt);
				break;
			}
			case DoubleKeyboardView.TYPE_LATIN_QUERTY_ES: {
				keyboard = new Keyboard(getApplicationContext(), R.xml.keyboard_view_qwerty_es);
				break;
			}
		}    	
    	
    	return keyboard;
    } // get keyboard by id
    
    /**
     * Inflates the themed keyboard layout, swaps it into slot 0 of the keyboard container and
     * rebinds the type and listener. The container must already have a child at index 0, since
     * that child is removed first. Both containers get the matching background color.
     */
    void setKeyboardView(int themeCode) {
    	
    	// set layout container
    	View keyboardView;
    	// get containers
    	LinearLayout keyboardLayout = (LinearLayout) findViewById(R.id.containerKeyboard);
    	LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.windowsControlsLayout);
    	
		switch(themeCode) {
			default: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_black_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_black_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_black, null);
				break;
			}
			case DoubleKeyboardView.KEY_COLOR_WHITE: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_white_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_white_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_white, null);
				break;
			}
			case DoubleKeyboardView.KEY_COLOR_PINK: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_pink_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_pink_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_pink, null);
				break;
			}
			case DoubleKeyboardView.KEY_COLOR_BROWN: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_brown_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_brown_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_brown, null);
				break;
			}
			case DoubleKeyboardView.KEY_COLOR_GREY: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_grey_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_grey_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_grey, null);
				break;
			}
			case DoubleKeyboardView.KEY_COLOR_BLUE: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_blue_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_blue_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_blue, null);
				break;
			}
			case DoubleKeyboardView.KEY_COLOR_GREEN: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_green_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_green_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_green, null);
				break;
			}	
			case DoubleKeyboardView.KEY_COLOR_ORANGE: {
				keyboardLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_orange_background);
				controlsLayout.setBackgroundResource(pt.teixeira.View.R.color.keyboard_orange_background);
				keyboardView = View.inflate(this, R.layout.keyboard_view_orange, null);
				break;
			}
		} // switch for theme wanted
		
		// replace first child with the new keyboard view
		keyboardLayout.removeViewAt(0);
		// Put back at index 0, so the new keyboard takes the removed view's place ahead of any
		// other children.
		keyboardLayout.addView(keyboardView, 0);
		keyboardLayout.setGravity(Gravity.BOTTOM);
		
		// set this view as CustomKeyboardView, impleting touch events listener
		mKeyboardView = (DoubleKeyboardView) keyboardView;
		// The current type is applied again because the freshly inflated view has no keyboard;
		// each call also creates a new KeyboardActionHandler.
		mKeyboardView.setKeyboard(getKeyboardType(mKeyboardTypeId));
		mKeyboardView.setOnKeyboardActionListener(new KeyboardActionHandler());
		mKeyboardView.setCustomKeyKeyboard(true);
    } // set keyboard view theme
    
    void performVibrate() {
    	if (mVibrator != null) {
    		// A 100 ms pulse, skipped while the service has not been obtained, as before initVars
    		// runs.
    		mVibrator.vibrate(100);
    		if (D) Log.d("VIBRATE", "*vibrating on key press*");
    	}
    }
    
    void performSoundPlay() {
    	try {
    		// play source sound
    		mKeySound = MediaPlayer.create(this, R.raw.key_down_sound);
    		mKeySound.start();
    		// set up listener to init Object release and avoid unsued Android resources
    		mKeySound.setOnCompletionListener(this);
    		if (D) Log.d("PLAY SOUND", "*sound on key press*");
    	} catch (Exception e) {
    		if (D) Log.e("PLAY SOUND", "*FAILED TO CREATE MEDIA*");
    	}
    }
	
	/*
	 * *********************************************
	 * 
	 * 	OTHER ACTIONS
	 *  - function CLICK
	 *  - OnAnimationEnd
	 * 
	 * ********************************************
	 */
	void setWebMode(boolean isSurfingMode) {
		// Surf mode shows the browser buttons and the pad scroll bar and hides the mail and other
		// launch buttons, page up, page down and the arrow buttons; read mode is the exact
		// reverse.
		int surf = (isSurfingMode) ? View.VISIBLE : View.GONE;
		((ImageButton) findViewById(R.id.functionBackBrowser)).setVisibility(surf);
		((ImageButton) findViewById(R.id.functionForwardBrowser)).setVisibility(surf);
		((ImageButton) findViewById(R.id.functionRefreshBrowser)).setVisibility(surf);
		((ImageButton) findViewById(R.id.functionFavoritesBrowser)).setVisibility(surf);
		mPadLayout.setScrollBarVisibility(surf);
		((ImageButton) findViewById(R.id.functionLaunchMail)).setVisibility((!(surf==View.VISIBLE))?View.VISIBLE:View.GONE);
		((ImageButton) findViewById(R.id.functionLaunchFacebook)).setVisibility((!(surf==View.VISIBLE))?View.VISIBLE:View.GONE);
		((ImageButton) findViewById(R.id.functionLaunchTwitter)).setVisibility((!(surf==View.VISIBLE))?View.VISIBLE:View.GONE);
		((ImageButton) findViewById(R.id.functionPageDown)).setVisibility((!(surf==View.VISIBLE))?View.VISIBLE:View.GONE);
		((ImageButton) findViewById(R.id.functionPageUp)).setVisibility((!(surf==View.VISIBLE))?View.VISIBLE:View.GONE);
		mPadLayout.setArrowButtonsVisibility(surf==View.VISIBLE?View.GONE:View.VISIBLE);
	}
	
	public void onFunctionButtonClick(View v) {
		if (D) Log.e("FUNCTION CLICK", "a function was clicked");
		// Ids not listed below leave msg empty, and nothing is sent.
		String msg = "";
		if (v.getId()==R.id.functionLaunchBrowser) msg = "K?0****";
		else if (v.getId()==R.id.functionLaunchMail) msg = "K?1****";
		else if (v.getId()==R.id.functionLaunchFacebook) msg = "K?7****";
		else if (v.getId()==R.id.functionLaunchTwitter) msg = "K?8****";
		else if (v.getId()==R.id.functionZoomIn) msg = "Z+01***";
		else if (v.getId()==R.id.functionZoomOut) msg = "Z-01***";
		else if (v.getId()==R.id.functionPageDown) msg = "K?G****";
		else if (v.getId()==R.id.functionPageUp) msg = "K?P****";
		else if (v.getId()==R.id.functionBackBrowser) msg = "K?9****";
		else if (v.getId()==R.id.functionForwardBrowser) msg = "K?V****";
		else if (v.getId()==R.id.functionRefreshBrowser) msg = "K?W****";
		else if (v.getId()==R.id.functionFavoritesBrowser) msg = "K?Z****";
		if (!msg.equals("")) sendMessage(msg);
	} // on function button CLICK
	
    /**
     * release media sound player and prevent resource congestion (Android OS problem)
     */    
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// a completed player is no longer playing, so it is released as it is
			mp.release();
			if (D) Log.d("PLAY SOUND", "*RELEASED*");
		} catch (Exception e) {
			if (D) Log.d("PLAY SOUND", "*FAILED TO RELEASE*");
		}
	} // release sound media
	
	/*
	 * LISTENERS
	 */
	
	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
	@Override
	public void onAnimationStart(Animation arg0) {
	}
	@Override
	public void onAnimationEnd(Animation anim) {
		
		// Only the hide animation ends by hiding the pad; the show animation needs no end
		// handling.
		if(anim.equals(mAnimHide)) {
			mPadLayout.setVisibility(View.GONE);
			if(D) Log.e("ANIMATION", "*anim Hide layout end*");
		}
	} // on animation end

    /*
     * *****************************
     * 
     * 		HANDLERS
     * 
     * *****************************
     */
	
	private final Handler mHandler = new Handler() {
        // Built while the activity is constructed, so it runs on the main thread. Background
        // threads reach the UI only through it, by posting runnables or sending messages; this
        // includes the watchdog, collector, link and version threads.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
			// bluetooth connection state changed
			case BluetoothHandler.MESSAGE_STATE_CHANGE:
				if(D) Log.e(D_TAG_HDL, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// server permission handling (App side)
				switch(msg.arg1) {
					// connecting
					case BluetoothHandler.STATE_CONNECTING:
						// create and modal progress dialog
			    		mDialogServerPermission = new ProgressDialog(BlueKeyboardActivity.this);
			    		// The dialog is cancelable; backing out runs DialogCancelHandler, which
			    		// stops the service unless the server has already granted the link.
			    		mDialogServerPermission.setTitle("Connecting");
			    		mDialogServerPermission.setCancelable(true);
			    		mDialogServerPermission.setMessage("Getting server permissions.\nauthentication in progress...");
			    		mDialogServerPermission.setOnCancelListener(new DialogCancelHandler(DIALOG_ID_CONNECTING));
			    		// a new link is not granted yet, whatever an earlier lost link left here
			    		synchronized (syncLinkServerClient) {
			    			mServerAndClientLinked = false;
			    		}
			    		try {
			    			mDialogServerPermission.show();
			    		} catch (Exception ex) {
			    			if (D) Log.e(D_TAG_HDL, ex.getMessage());
			    		}

			    		// stop connection if server does not link in time
			    		mAutoConnectDialogThread = new Thread() {
			    			// Watchdog: after 15 s without a grant, the dialog is dismissed and
			    			// the service stopped. An interrupt, sent on a link failure, ends the
			    			// wait early and only dismisses the dialog.
			    			public void run() {
			    				try {
									sleep(15000);
									synchronized (syncLinkServerClient) {
					    				if (!mServerAndClientLinked) {
					    					if (mDialogServerPermission != null) mDialogServerPermission.dismiss();
					    					mServerAndClientLinked = false;
					    					mBlueService.stop();
					    				}
									}
								} catch (InterruptedException e) {
									if (mDialogServerPermission != null) mDialogServerPermission.dismiss();
									mServerAndClientLinked = false;
								}
			    			}
			    		};
			    		mAutoConnectDialogThread.start();
			    		break;
					// connected
					case BluetoothHandler.STATE_CONNECTED:
						// warn server to update device info
						String msgOnline = "B";
						msgOnline += "+";
						msgOnline += "04";
						msgOnline += "***";
						BlueKeyboardActivity.this.sendMessage(msgOnline);
						break;
				}
				break;
				
			// connected device name
			case BluetoothHandler.MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString("device_name");
				break;
				
			// connection failures
			case BluetoothHandler.MESSAGE_LINK_FAILURE:
				switch (msg.arg1) {
					case 0:
						try {
							// On a failed connect the watchdog is interrupted, so its catch
							// dismisses the permission dialog at once; the try also covers the
							// case where no watchdog has been made yet.
							mAutoConnectDialogThread.interrupt();
						} catch (Exception e) {}
						Toast.makeText(getApplicationContext(), "unable to connect to " + mAttemptToConnectDeviceName, 2000).show();
						// Six entries of 100 ms give three pauses and three pulses, with no
						// repeat.
						mVibrator.vibrate(new long[]{100, 100, 100, 100, 100, 100}, -1);
						break;
					case 1:
						// arg1 1 is the loss of an established link; other arg1 values are
						// ignored.
						Toast.makeText(getApplicationContext(), "connection with " + mConnectedDeviceName + " stopped", 2000).show();
						mVibrator.vibrate(new long[]{100, 100, 100, 100, 100, 100}, -1);
						break;
				}
				break;
				
			case HANDLER_MESSAGE_NOTIFICATION_ID:
				switch (msg.arg1) {
					case NOTIFICATION_SERVER_OFF:
						Toast.makeText(getApplicationContext(), "Server Connection Terminated!", 2000).show();
						break;
					case NOTIFICATION_DEVICES_LINKED:
						// Linked means the server granted permission; a one-second buzz confirms
						// it, and the server version check starts.
						Toast.makeText(getApplicationContext(), "succefully connected to " + mConnectedDeviceName, 2000).show();
						mVibrator.vibrate(1000);
				    	// run thread that verify server version
						VerifyBlueServerVersionThread verThread = new VerifyBlueServerVersionThread();
						verThread.start();
						break;
					case NOTIFICATION_PAD_SCROLL_BAR_MOVED:
						// A fling frame is a fixed "F+00", a direction sign and a fixed "05", for
						// example "F+00+05". The offset in arg2 does not enter the frame.
						String vFling = "F+00";
						vFling += (msg.obj.toString()=="true")?"+":"-";
						vFling += "05";
						BlueKeyboardActivity.this.sendMessage(vFling);
						break;
					case NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE:
						// skip when the activity is gone: the version check may end after it
						if (!mAppDestroyed)
							showDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
						break;
					}
				break;
				
			// data read from server
			case BluetoothHandler.MESSAGE_READ:
				
				// Both branches depend on mWaitingBlueServerVersion, read under the same lock the
				// collector thread holds when it sets the flag.
				synchronized (syncLinkedStatus) {

					byte[] readBuf = (byte[]) msg.obj;
					if (D) Log.e(D_TAG_HDL, "NEW MESSAGE FROM BLUETOOTH HANDLER");
					// new server version? handle it
					if (mWaitingBlueServerVersion) {
						int result = pendingByteReceived(readBuf);
						// Return rather than break: a read that is not the version frame is
						// dropped, and the flag stays set for the next read.
						if (result == -1) {
							if (D) Log.e("SERVER VERSION = ", "NOT RECEIVED YET");
							return;
						}
						else {
							mCurrentBlueServerVersionInfo = result;
							if (D) Log.e("SERVER VERSION = ", String.valueOf(mCurrentBlueServerVersionInfo));
						}
						// reset flags
						mWaitingBlueServerVersion = false;
						// After the version byte the server gets a clear-to-send, the same reply
						// each handled query gets.
						sendClearToSendNotification();
					}
					// execute
					else {
						if(D) Log.e(D_TAG_HDL, "DATA RECEIVED in HANDLER");
						// arg1 carries the number of valid bytes in readBuf, and the collector
						// scans only that many.
						mMsgCollector.addCommandToQueue(readBuf, msg.arg1);
					}
				}
				break;
			}
		} // handle messages
	}; // handler

	/* ******************************
     * 
     * 				DIALOGS
     * 
     * ******************************
     */
	
    @Override
    public Dialog onCreateDialog(int id) {
    	
        // Ids without a case return null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog;
        switch (id) {
        
    	case DIALOG_ID_BUY_PRO_VERSION:
    		builder.setTitle("BLUE KEYBOARD LITE");
    		builder.setMessage("\nLike this App? Get an upgrade from the android market.\n\nSupporting developer's work, purchase PRO version.\n\nCheck out other Blue Server Apps: same PC server, multiple android Apps!");
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setNegativeButton("Buy Pro Version", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Either button removes the dialog before acting; the buy button then opens
    				// the store page.
    				removeDialog(DIALOG_ID_BUY_PRO_VERSION);
    				Intent fromTo = new Intent("android.intent.action.VIEW");
    				fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BlueKeyboardPro"));
    				fromTo.addCategory(Intent.CATEGORY_DEFAULT);
    				startActivity(fromTo);
    			}
    		});
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				removeDialog(DIALOG_ID_BUY_PRO_VERSION);
    			}
    		});
    		alertDialog = builder.create();
    		break;
        case DIALOG_ID_INFO_NOT_CONNECTED:
    		builder.setTitle("CONNECTION");
    		builder.setMessage("\nYou are not yet connected to a device!\n\nPlease press menu button, and select 'Connect' menu item.\nSelect then a bluetooth device to connect to. If no devices available, scan for new devices.\n\nNOTE: Ensure Blue Server is running in your computer when connecting your device.");
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// dismissDialog keeps this dialog built for reuse, whereas the other dialogs
    				// call removeDialog and are rebuilt each time.
    				dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
    			}
    		});
    		builder.setNegativeButton("Connect Now", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				Intent serverIntent = new Intent(BlueKeyboardActivity.this, DeviceListActivity.class);
    				// The picker opened from here gets no full screen extra, unlike the one opened
    				// from the menu.
    				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    				dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
    			}
    		});
    		alertDialog = builder.create();
    		break;
        case DIALOG_ID_BLUE_SERVER_VERSION:
    		builder.setTitle("BLUE SERVER v5.0");
    		builder.setMessage("\nNOTE: You need install and configure Blue Server software in your computer in order to run this App.\nThis App requires Blue Server version v5.0 (or higher) to be installed.\n\nYou may download lastest Blue Server installation files and documents (FREE) from:\ndownloads.example/blueserver");
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				removeDialog(DIALOG_ID_BLUE_SERVER_VERSION);
    			}
    		});
    		builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// open download page
    				Intent fromTo = new Intent("android.intent.action.VIEW");
    				fromTo.setData(Uri.parse("http://downloads.example/blueserver"));
    				fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
    				startActivity(fromTo);
    				// dismiss dialog
    				removeDialog(DIALOG_ID_BLUE_SERVER_VERSION);
    			}
    		});
    		alertDialog = builder.create();
    		break;
        case DIALOG_ID_EXIT:
            // Build an Alert Dialog
            builder.setMessage("Sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // finish leads to onDestroy, which sends the disconnect frame when connected
                    // and saves preferences.
                    public void onClick(DialogInterface dialog, int id) {
                    	// dismiss dialog
                    	removeDialog(DIALOG_ID_EXIT);
                        // destroy this activity
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// dismiss dialog
                    	removeDialog(DIALOG_ID_EXIT);
                    }
                });
            // Create Alert Dialog
            alertDialog = builder.create();
        	break;
        case DIALOG_ID_NO_BLUETOOTH:
            // Build an Alert Dialog
            builder.setMessage("Bluetooth Hardware Missing!")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    // Closing finishes the activity; with no adapter, onDestroy returns at once.
                    public void onClick(DialogInterface dialog, int id) {
                    	// dismiss dialog
                    	removeDialog(DIALOG_ID_NO_BLUETOOTH);
                        // destroy this activity
                        finish();
                    }
                });
            // Create Alert Dialog
            alertDialog = builder.create();
        	break;
        case DIALOG_ID_KEYBOARD_TYPE:
        	builder.setTitle("Choose Keyboard Type");
        	builder.setCancelable(true);
        	builder.setItems(R.array.keyboard_type_name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The list index becomes the type id; only the keyboard is swapped, and the
                	// themed view stays.
                	mKeyboardTypeId = which;
                	Keyboard sel = getKeyboardType(mKeyboardTypeId);
                	mKeyboardView.setKeyboard(sel);
                }
            });
        	alertDialog = builder.create();
        	break;
        case DIALOG_ID_KEY_COLOR:
        	builder.setTitle("Choose Keyboard Type");
        	builder.setCancelable(true);
        	builder.setItems(R.array.key_color_name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The list index becomes the theme code, and the whole keyboard view is
                	// inflated again in that theme.
                	mKeyColorId = which;
                	setKeyboardView(mKeyColorId);
                }
            });
        	alertDialog = builder.create();
        	break;
        case DIALOG_ID_LOCK_FUNCTION:
        	builder.setTitle("LOCK FUNCTION");
    		builder.setMessage("\nLong press will lock down left mouse button.\nThis will allow you to select text and execute drag-drop operations.\n\nFunction is only available in PRO version!\nSupport developer's work, purchase PRO version.");
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setNegativeButton("Buy Pro Version", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				removeDialog(DIALOG_ID_LOCK_FUNCTION);
    				Intent fromTo = new Intent("android.intent.action.VIEW");
    				fromTo.setData(Uri.parse("market://details?id=pt.teixeira.blueapps.BlueKeyboardPro"));
    				fromTo.addCategory(Intent.CATEGORY_DEFAULT);
    				startActivity(fromTo);
    			}
    		});
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				removeDialog(DIALOG_ID_LOCK_FUNCTION);
    			}
    		});
    		alertDialog = builder.create();
    		break;
        case DIALOG_ID_SHUT_DOWN:
            // Build an Alert Dialog
            builder.setMessage("Sure you want to shut down your computer?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// dismiss dialog
                    	removeDialog(DIALOG_ID_SHUT_DOWN);
                    	// send command
                    	String msg = "K?3****";
                        // The UI thread is then blocked for 500 ms before finish, which in turn
                        // stops the service in onDestroy when it is still connected.
                        sendMessage(msg);
                        // small delay
                        try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
                        // destroy this activity
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// dismiss dialog
                    	removeDialog(DIALOG_ID_SHUT_DOWN);
                    }
                });
            // Create Alert Dialog
            alertDialog = builder.create();
        	break;
        case DIALOG_ID_UPDATE_BLUE_SERVER:
        	builder.setTitle("BLUE SERVER UPDATES");
    		builder.setMessage("Note: A newer Blue Server version is available.\n\nIt is recommended you install upgrades, otherwise new App functions will not work accordingly. Upgrades will also ensure compatibility with all blue apps.\n\nYou may download lastest Blue Server installation files and documents (FREE) from:\ndownloads.example/blueserver");
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
    			}
    		});
    		builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// open download page
    				Intent fromTo = new Intent("android.intent.action.VIEW");
    				fromTo.setData(Uri.parse("http://downloads.example/blueserver"));
    				fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
    				startActivity(fromTo);
    				// dismiss dialog
    				removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
    			}
    		});
    		alertDialog = builder.create();
    		break;
		default:
			alertDialog = null;
			break;
        }
        
        return alertDialog;
        
    } // create dialog
    
    // dialogs cancel
    
    class DialogCancelHandler implements DialogInterface.OnCancelListener {
    	
    	/**
    	 * Id of the dialog this listener serves; only DIALOG_ID_CONNECTING has an action.
    	 */
    	int mmID;
    	
    	public DialogCancelHandler(int dialogID) {
    		mmID = dialogID;
    	}

		@Override
		public void onCancel(DialogInterface dialog) {
			switch (mmID) {
				case DIALOG_ID_CONNECTING:
					if (D) Log.e(D_TAG_DG_CANCEL, "***CONNECTION DIALOG DISMISSED RESQUESTED (BACK BUTTON PRESSED)***");
					// dispose connection with server
					synchronized(syncLinkServerClient) {
						// Only an attempt still waiting for permission is stopped; a granted link
						// survives a late cancel.
						if (!mServerAndClientLinked) {
							if (D) Log.e(D_TAG_DG_CANCEL, "***CONNECTION INTERRUPTED***");
							mServerAndClientLinked = false;
							mBlueService.stop();
						}
					}
					break;
			}
		} // on dialog dismiss
    } // dialog cancel handler
    
    /*
     * *******************************
     * 
     *      RECEIVERS
     * 
     * *****************************
     */
    
    // broadcast receiver for bluetooth adapter state
	class BluetoothStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The -1 default marks an intent with no state extra.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
			case -1:
				if (D) Log.e(D_TAG_BC_RX, "FAILED TO RECEIVE PROPER BLUETOOTH STATE");
				break;
			case BluetoothAdapter.STATE_OFF:
				if (D) Log.e(D_TAG_BC_RX, "BLUETOOTH STATE CHANGED TO OFF");
				// force bluetooth adapter back ON
				mDialogEnablingBT = null;
				// The service is stopped at once, and enabling is retried after one second; that
				// retry creates a fresh progress dialog, which the later STATE_ON dismisses.
				mBlueService.stop();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						enableBluetoothAdapter();
					} // run turn ON
				}, 1000);
				break;
			case BluetoothAdapter.STATE_ON:
				if (D) Log.e(D_TAG_BC_RX, "BLUETOOTH STATE CHANGED TO ON");
				// Null right after STATE_OFF, until the delayed enable creates a new dialog.
				if (mDialogEnablingBT != null) mDialogEnablingBT.dismiss();
				break;
			}

		}

	} // receiver for bluetooth state intent
	
	/*
	* **********************************************
	* 
	*      KEYBOARD ACTIONS
	* 
	* **********************************************
	*/
	
	class KeyboardActionHandler implements KeyboardView.OnKeyboardActionListener {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			if (D) Log.e("************primary code**************", String.valueOf(primaryCode));
			String textPrint;
			// Special keys map to fixed bodies; every other code is sent as a character frame.
			switch (primaryCode) {
			// show or hide mouse pad
			case DoubleKeyboardView.KEY_CODE_PAD:
				// The pad key toggles the overlay: hiding goes through the animation's end
				// callback, while showing makes the pad visible before it animates in.
				if (mPadLayout.getVisibility() == View.VISIBLE) {
					mPadLayout.startAnimation(mAnimHide);
				} else {
					mPadLayout.setVisibility(View.VISIBLE);
					mPadLayout.startAnimation(mAnimShow);
				}
				break;
			// tab
			case DoubleKeyboardView.KEY_CODE_TAB:
				textPrint = "K?T****";
				sendMessage(textPrint);
				if (D) Log.d("ON KEY", "TAB pressed");
				break;
			case Keyboard.KEYCODE_DELETE:
				textPrint = "K?B****";
				sendMessage(textPrint);
				if (D) Log.d("ON KEY", "delete pressed");
				break;
			case Keyboard.KEYCODE_DONE:
				textPrint = "K?E****";
				sendMessage(textPrint);
				if (D) Log.d("ON KEY", "enter pressed");
				break;
			// shift cycles: off -> shift -> caps lock -> off
			case Keyboard.KEYCODE_SHIFT:
				if (!mShiftState) {
					mShiftState = true;
					mLockState = false;
				} else if (mShiftState && !mLockState) {
					mLockState = true;
					mShiftState = true;
				} else if (mShiftState && mLockState) {
					mLockState = false;
					mShiftState = false;
				}
				mKeyboardView.setShifted(mShiftState);
				mKeyboardView.setLockState(mLockState);
				if (D) Log.d("ON KEY", "shifted changed to " + String.valueOf(mShiftState));
				break;
			default:
				String text = String.valueOf((char) primaryCode);
				if (mShiftState) {
					// When shifted, the key's second code wins if it exists and is not -1, so a
					// key with a defined shifted symbol sends it; otherwise the character is
					// upper-cased.
					if (keyCodes.length > 1 && keyCodes[1] != -1) {
						text = String.valueOf((char) keyCodes[1]);
						if (D) Log.w("ON KEY", "more than one key code !! = " + String.valueOf(keyCodes[1]));
					} else {
						text = text.toUpperCase();
					}
				}
				// key code as 4 hex digits
				String hexKeyCode = "0000" + Integer.toHexString(text.charAt(0));
				// The frame carries the shifted text's character as its last four hex digits.
				// 'A' (65) gives "000041", then "0041", so the frame is "K!0041*". A negative code
				// keeps its low four digits: -2 gives "fffe".
				hexKeyCode = hexKeyCode.substring(hexKeyCode.length() - 4, hexKeyCode.length());
				textPrint = "K!";
				textPrint += hexKeyCode;
				textPrint += "*";
				sendMessage(textPrint);
				// single shift is released after one key
				if (!mLockState) {
					mLockState = false;
					mShiftState = false;
					mKeyboardView.setShifted(mShiftState);
					mKeyboardView.setLockState(mLockState);
				}
				if (D) Log.d("ON KEY", "code = " + String.valueOf(primaryCode) + " ; " + text);
				break;
			}
		} // on key

		@Override
		public void onPress(int primaryCode) {
			// Feedback follows the sound and vibration settings loaded on resume.
			if (mKeyVibrateOn) performVibrate();
			if (mKeySoundOn) performSoundPlay();
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeDown() {
			if (D) Log.d("SWIPE", "Down");
		}

		@Override
		public void swipeLeft() {
			if (D) Log.d("SWIPE", "Left");
		}

		@Override
		public void swipeRight() {
			if (D) Log.d("SWIPE", "Right");
		}

		@Override
		public void swipeUp() {
			if (D) Log.d("SWIPE", "Up");
		}

	} // keyboard action handler
	
	/*
	* **********************************************
	* 
	*      ANNOYANCE THREAD FOR LITE VERSION!
	* 
	* **********************************************
	*/
	
	class AnnoyanceThread extends Thread {

		@Override
		public void run() {
			if (D) Log.e("ANNOYANCE THREAD", "*********************");
			if (D) Log.e("ANNOYANCE THREAD", "STARTED");
			while(true) {
				try {
					// Sleeps first, so the first dialog comes only after a full interval; an
					// interrupt just ends the sleep early.
					sleep((long) mAnnoyanceRepeatTime);
				} catch (InterruptedException e) {}
				// check if closing app
				if (mAppDestroyed) {
					if (D) Log.e("ANNOYANCE THREAD", "terminated due to app destroyed");
					try {
						removeDialog(DIALOG_ID_BUY_PRO_VERSION);
					} catch (Exception e) {}
					return;
				}
				if (D) Log.e("ANNOYANCE THREAD", "current repeat time value = "+String.valueOf(mAnnoyanceRepeatTime));
				// Example: 120000 becomes 110000 after the first dialog; nine cycles reach the
				// 30000 floor, where it stays.
				mAnnoyanceRepeatTime -= ANNOYANCE_REPEAT_TIME_DECREMENT;
				if (mAnnoyanceRepeatTime < ANNOYANCE_MIN_REPEAT_TIME) mAnnoyanceRepeatTime = ANNOYANCE_MIN_REPEAT_TIME;
				// update prefs
				SharedPreferences.Editor editor = prefs.edit();
				// Stored each cycle, so a relaunch continues from the shortened interval through
				// loadPreferences.
				editor.putLong("ANNOYANCE_REPEAT_TIME", mAnnoyanceRepeatTime);
				editor.commit();
				// display dialog
				mHandler.post(new Runnable() {
					// Posted to the UI thread, since showDialog must run there.
					public void run() {
						try {
							showDialog(DIALOG_ID_BUY_PRO_VERSION);
						} catch (Exception e) {}
					}
				});
			}
		} // thread run

	} // annoyance thread
    
	
	/*
	* ***********************************************
	* 
	*      MESSAGE COLLECTOR QUEUE THREAD
	* 
	* ***********************************************
	*/
	class MessageCollectorThread extends Thread {
		
		/**
		 * One queued command is handled per 200 ms tick, so at most five per second; a burst waits
		 * its turn.
		 */
		private final int REFRESH_RATE = 200;
		// filled by the UI handler and polled by this thread, so a thread-safe queue
		private Queue<String> mmMsgQueue= new ConcurrentLinkedQueue<String>();
		
		@Override
		public void run() {
			while (true) {
				try {
					sleep(REFRESH_RATE);
					// get first command in queue
					String newCmd = mmMsgQueue.poll();
					// execute this new command if it exists!
					if(newCmd!=null) {
						// A queued entry is four characters: STX, command, action, ETX. Only
						// command Q is acted on, and other commands are dropped.
						String command =  newCmd.substring(1,2);
						String action =  newCmd.substring(2,3);
						if (D) Log.e(D_TAG_MSG_COLLECT, "**QUEUE MESSAGE RETRIEVED AND EXECUTED = " + newCmd + " >> " + command + ":" + action);
						if (command.equals("Q")) {
							if (D) Log.e(D_TAG_MSG_COLLECT, "**QUEUE MESSAGE IS A QUERY!!!");
							executeCommand(action);
						}
					}
				}
				catch (InterruptedException e) {
					// onDestroy's interrupt lands here, normally during the sleep, and ends the
					// thread.
					if (D) Log.e(D_TAG_MSG_COLLECT, "QUEUE MESSAGE COLLETCOR INTERRUPTED ON USER DEMAND");
					return;
				}
				catch (Exception ex) {
					// Any other failure is logged under D, and the loop continues.
					if (D) Log.e(D_TAG_MSG_COLLECT, "**MESSAGE RECEIVED BUT FAIL TO DECODE");
				}
			}
		} // run
		
		public boolean addCommandToQueue(byte[] serverBytes, int size) {
			// verify message framing (STX ... ETX)
			boolean added = false;
			// A size of 0 adds nothing and returns false.
			if (size != 0) {
				// try get string
				String serverMsg = new String(serverBytes, 0, size);
				added = false;
				// parse it to verify binary format
				for(int i=0;i<size;i++) {
					// Every index is tried, so one read can yield several commands. Example: STX,
					// Q, 0, ETX at index 0 queues the permission query. A start too close to the
					// end makes i+3 run past the array; that exception is caught and the scan goes
					// on.
					try {
						if (serverBytes[i] == BlueServer.AsciiValue.STX && serverBytes[i+3] == BlueServer.AsciiValue.ETX) {
							String msg = serverMsg.substring(i,i+4);
							mmMsgQueue.add(msg);
							added = true;
							if(D) Log.e(D_TAG_MSG_COLLECT, "**ADDED MESSAGE TO QUEUE : " + msg );
						}
					} catch (Exception e) {
						if(D) Log.e(D_TAG_MSG_COLLECT, "**FAIL TO ADD MESSAGE TO QUEUE" );
					}
				}
			}
			return added;
		} // add command to queue
		
		private boolean executeCommand(String commVal) {
			boolean handled = false;
			// client must authenticate
			if (commVal.equals("0")) {
				// The link is granted after a 2 s pause: the dialog is dismissed, the link flag is
				// set under its lock so the watchdog sees it, and the linked notice is sent to the
				// handler.
				if (D) Log.e(D_TAG_MSG_COLLECT, "**PERMISSION QUERY RECEIVED!!");
				// thread to dismiss dialog and set server and client linked
				new Thread() {
					public void run() {
						try {
							sleep(2000);
							// dismiss dialog
							if (mDialogServerPermission != null)
								mDialogServerPermission.dismiss();
							synchronized (syncLinkServerClient) {
									mServerAndClientLinked = true;
							}
							Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
							msg.arg1 = NOTIFICATION_DEVICES_LINKED;
							mHandler.sendMessage(msg);
						} catch (InterruptedException e) {}
					}
				}.start();
			}
			// no action, only clear to send
			else if (commVal.equals("1")) {
				
			}
			// server is closing connection
			else if (commVal.equals("2")) {
				// The notice goes to the UI handler for the toast; clearing the flag and stopping
				// the service happen on this thread.
				if (D) Log.e(D_TAG_MSG_COLLECT, "**SERVER DISCONNECTED INFO MESSAGE RECEIVED!!!");
				// notify server disconnected
	    		Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
	    		msg.obj = "Server has been disconnected.";
				msg.arg1 = NOTIFICATION_SERVER_OFF;
				mHandler.sendMessage(msg);
				// set server and client NOT LINKED
				mServerAndClientLinked = false;
				// stop service
				mBlueService.stop();
				// the link is down: no clear-to-send, which would raise the not-connected dialog
				// from this thread
				return true;
			}
			// server starts sending its version
			else if (commVal.equals("S")) {
				synchronized(syncLinkedStatus) {
    				if (D) sendMessage("started receive blue serve version\n");
					// From here the UI handler feeds the next read to pendingByteReceived instead
					// of the queue.
					mWaitingBlueServerVersion = true;
				}
			}
			// server finished sending its version
			else if (commVal.equals("T")) {
				// Set outside the lock; the version check thread reads it only after its ten
				// second sleep.
				mVerifyVersionAnswerReceived = true;
				synchronized(syncLinkedStatus) {
    				if (D) sendMessage("finished receive blue serve version\n");
					// reset flags
					mWaitingBlueServerVersion = false;
					// get version in cell phone
					long versionRefInPhone = prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION);
					if (D) {
						Log.e("UPDATES BLUE SERVER", "VERSION IN PC = "+String.valueOf(mCurrentBlueServerVersionInfo));
						Log.e("UPDATES BLUE SERVER", "VERSION IN ANDROID = "+String.valueOf(prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION)));
					}
					// A lower version raises the update notice after 5 s, a higher one replaces
					// the stored reference, and an equal one does nothing. With no version byte
					// received the value is still -1, so any reference of 0 or more triggers the
					// notice.
					if (mCurrentBlueServerVersionInfo < versionRefInPhone) {
						// show update dialog
						Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
						id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
						mHandler.sendMessageDelayed(id, 5000);
						if (D) sendMessage("NEED UPDATE blue server version\n");
					} else if (mCurrentBlueServerVersionInfo > versionRefInPhone) {
						// update version reference in android
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("VERSION_INSTALLATED_IN_PC", mCurrentBlueServerVersionInfo);
						editor.commit();
						if (D) sendMessage("UPDATE blue server version ref in phone\n");
					}
					// reset version info
					mCurrentBlueServerVersionInfo = -1;
				}
			}
			// unknown command
			else return handled;
    		// send CTS
    		sendClearToSendNotification();
    		// Reached for every known action but '2', including '1', so each handled query on a
    		// live link ends with one clear-to-send. An unknown action returns false earlier
    		// without one.
    		return true;			
		} // execute command

	} // msg collector queue thread OK
	
	/*
	* ***********************************************
	* 
	*      OTHER THREADS
	* 
	* **********************************************
	*/
	
	/**
	 * verify server version thread
	 */
	class VerifyBlueServerVersionThread extends Thread {
		
	  	@Override
		public void run() {
	  		// Cleared before the query is posted, so only a T answer that arrives during the wait
	  		// counts.
	  		mVerifyVersionAnswerReceived = false;
    		final String query = "V******";
    		// Sent from the UI thread: a link lost meanwhile shows the not-connected dialog,
    		// which this thread cannot create.
    		mHandler.post(new Runnable() {
    			public void run() {
    				sendMessage(query);
    			}
    		});
    		try {
				// The server has ten seconds to answer; an interrupt only shortens the wait.
				sleep(10000);
			} catch (InterruptedException e) {}
    		// No answer in time is treated like an outdated server and raises the update notice at
    		// once.
    		if (!mVerifyVersionAnswerReceived) {
    			Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
				mHandler.sendMessage(id);
				if (D) sendMessage("NEED UPDATE blue server version\n");
    		}
	  	} // run
	  	
	} // blue server version thread
	
	  
} // end main class
