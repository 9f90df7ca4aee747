/*
 * Drives a media player that runs on a computer, over Bluetooth. The wheel control, buttons, menus
 * and volume keys become short framed command strings, which are sent through the shared
 * BluetoothHandler. The server's replies come back to mHandler on the UI thread, which stores
 * awaited byte or string replies and queues every other frame for MessageCollectorThread. That
 * thread decodes each Q-prefixed command. It either raises a waiting flag, so mHandler knows what
 * the next reply holds, or posts a notification code back to mHandler to refresh the views. Helper
 * threads time status labels, tips, icon blinking, the demo limit and connection watchdogs, and
 * share state through fields guarded by three lock objects.
 */
package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.FileHandler;
import pt.teixeira.R;
import pt.teixeira.Util;
import pt.teixeira.View.MediaPlayerControl;

/**
 * Single screen and message hub. It also acts as the listener for the player view, the track label
 * long click, the status TextSwitcher factory and both ad SDKs, so their callbacks land on methods
 * of this class.
 */
public class BluePlayerActivity extends Activity implements MediaPlayerControl.OnStateChangedListener,
		View.OnLongClickListener, ViewSwitcher.ViewFactory, BannerListener, AdListener {

	// *********************************** STATIC MEMBERS **************************************

	// Debugging
	private static final String TAG_MAIN_DEBUG = "BLUE PLAYER ACTIVITY";
	private static final String TAG_ADDS_DEBUG = "ADDS DEBUG";
	private static final boolean D = false;

	// SharePreferences
	SharedPreferences prefs = null;
	// Blue app type the activity was launched for
	int mBlueServerAppType = 0;
	// Current Screen orientation
	int mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;

	// Current Blue Server App Version Installed
	private int mCurrentBlueServerVersionInfo = -1;
	/**
	 * Cleared by VerifyBlueServerVersionThread just before it sends the version query, and set by
	 * the collector's "T" command. If it is still false 10 s later, the update dialog is posted.
	 */
	boolean mVerifyVersionAnswerReceived = false;

	// Mute
	boolean mMuteOn = false;

	// Vibrate
	Vibrator mVibrator = null;

	String[] mResKeyFunction = null;

	// Status bar notification
	NotificationManager mNotificationManager = null;
	/**
	 * Built in onPause only while a link is up. It is posted with notification id 0, the same id
	 * onDestroy cancels.
	 */
	Notification notification = null;

	// ---------------------------------COMMUNICATION----------------------------------------

	// HandlerMessages
	public static final int HANDLER_MESSAGE_NOTIFICATION_ID = 0;

	// Local Bluetooth adapter
	public static BluetoothHandler mBlueService = null;

	// App Destroyed Flag
	private static boolean mAppDestroyed = false;

	// ---------------------------------NOTIFICATIONS STATUS-----------------------------------

	// WARNING: App identity = 0X;
	// NOTIFICATION VALUES: 0 -> Server disconnected from Client | 1 -> Server Client Linked

	private static final int NOTIFICATION_SHOW_NEXT_TIP = 3;
	/**
	 * Codes carried in arg1 when msg.what is HANDLER_MESSAGE_NOTIFICATION_ID. They share one
	 * switch with NOTIFICATION_SERVER_OFF (0) and NOTIFICATION_DEVICES_LINKED (1), so all of them
	 * must stay distinct.
	 */
	private static final int NOTIFICATION_STATUS_SHOW_END = 2;
	private static final int NOTIFICATION_TITLE_ICON_UPDATE = 4;
	private static final int NOTIFICATION_WHEEL_POSITION_UPDATE = 5;
	private static final int NOTIFICATION_TRACK_INFO_UPDATE = 6;
	private static final int NOTIFICATION_TRACK_TIME_UPDATE = 7;
	private static final int NOTIFICATION_AUTO_START_UI_ADJUST = 8;
	private static final int NOTIFICATION_DEMO_MODE_TIMEOUT = 9;
	private static final int NOTIFICATION_FAIL_TO_LOAD_MEDIA = 10;

	/**
	 * Posted by VerifyBlueServerVersionThread when no answer arrives, and by the "T" command when
	 * the server reports an older version; it opens DIALOG_ID_UPDATE_BLUE_SERVER.
	 */
	private static final int NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE = 99;

	// Messages types received by handler
	private static final int NOTIFICATION_DEVICES_LINKED = 1;
	/**
	 * Both codes come from the collector thread. SERVER_OFF is sent on command "2", and
	 * DEVICES_LINKED is sent 2 s after command "0".
	 */
	private static final int NOTIFICATION_SERVER_OFF = 0;

	// Dialogs
	static ProgressDialog mCheckPermDialog = null;

	// Activity Status
	boolean mIsAppClosing = false;
	/**
	 * Set when a menu item opens another screen, so onPause does not post the ongoing notification
	 * for that hop. onResume clears it again.
	 */
	boolean mIsAppOptionsOpen = false;

	// -----------------------DIALOGS----------------------------

	private static final int DIALOG_CONNECTING = 20;
	/**
	 * These are not showDialog ids. They only tell DialogCancelHandler which progress dialog was
	 * cancelled.
	 */
	private static final int DIALOG_ACQUIRING = 21;

	// User Prompt Dialog IDs
	private static final int DIALOG_ID_BUY_PRO_VERSION = 0;
	/**
	 * Ids passed to showDialog and built in onCreateDialog. Each must be unique within the
	 * activity, including DIALOG_ID_UPDATE_BLUE_SERVER below.
	 */
	private static final int DIALOG_ID_INFO_NOT_CONNECTED = 1;
	private static final int DIALOG_ID_BLUE_SERVER_VERSION = 2;
	private static final int DIALOG_ID_INFO_NO_MEDIA_FILE_LOADED = 3;
	private static final int DIALOG_ID_LIST_ITEM_OPTION = 4;
	private static final int DIALOG_ID_EXIT = 5;
	private static final int DIALOG_ID_WHATS_NEW = 6;

	private static final int DIALOG_ID_UPDATE_BLUE_SERVER = 50;

	// -------------------VIEWS--------------------------------------

	TextSwitcher mStatusLabelTextSwicther = null;
	ImageButton mMuteBtn = null;
	ImageButton mNextBtn = null;
	ImageButton mPreviousBtn = null;

	// Resources
	Drawable mMutePicOn = null;
	/**
	 * Swapped onto mMuteBtn by ClickHandler: mMutePicOff is shown while mute is on, mMutePicOn
	 * while it is off.
	 */
	Drawable mMutePicOff = null;

	// View Components
	MediaPlayerControl mPlayer = null;
	/**
	 * A long press opens the favorites options dialog, and the text is rewritten by the track info
	 * and reset notifications.
	 */
	TextView mTrackName = null;
	private TextView mAppName = null;
	private TextView mTitle = null;
	private ImageView mTitleIcon = null;

	// ---------------------INTENT ACTION REQUESTS-------------------

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes matched in onActivityResult. REQUEST_FILE_PATH is also passed in directly when
	 * the favorites logic loads a track without opening the browser.
	 */
	private static final int REQUEST_FILE_PATH = 4;
	private static final int REQUEST_PLAYLIST_ITEM_SELECTION = 5;

	// Click Handlers
	ClickHandler mButtonClickHandler = null;

	// -----------------------------EFFECTS / NOTIFICATIONS THREADS------------------

	// Status Labels
	StatusLabelRefresher mUpdateStatusThread = null;
	/**
	 * Only one tips thread should run at a time; showTipsOnStatusBar interrupts the old one before
	 * it starts a new one.
	 */
	TipsRefresher mShowTipsThread = null;

	// Auto Connect Dialog Thread
	Thread mAutoConnectDialogThread = null;

	// Blink Image Thread
	BlinkImageThread mBlinkTitleIcon = null;

	// Services
	MessageCollectorThread mMsgCollector = new MessageCollectorThread();
	/**
	 * Started only for app type 7, where it enforces the play-time limit.
	 */
	DemoEffectProducerThread mDemoProducer = new DemoEffectProducerThread();
	/**
	 * Started once in onCreate; it loops until mAppDestroyed becomes true.
	 */
	ModeCheckerThread mModeChecker = new ModeCheckerThread();

	// Local bluetooth adapter
	BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Registered in onCreate for adapter state changes and unregistered in onDestroy.
	 */
	private BluetoothStateReceiver mReceiverBtState = null;

	/**
	 * Filled by MESSAGE_DEVICE_NAME and shown in the title and status texts.
	 * mAttemptToConnectDeviceName is only used in the "unable to connect" text.
	 */
	String mConnectedDeviceName = null;
	String mAttemptToConnectDeviceName = "";
	/**
	 * The path sent with the "S*F" load command. The favorites add and remove options also act on
	 * this path.
	 */
	String mLastSelectedMediaFilePath = "";

	// Connection Status
	boolean mServerAndClientLinked = false;
	// Flag
	boolean mMediaCreatedReported = false;
	/**
	 * True when the loaded path contains ".wpl". It enables the playlist menu item, trims the
	 * favorites dialog to a single choice and selects the playlist mode icon.
	 */
	boolean mCurrentMediaIsPlaylist = false;
	boolean mFileNotExistReported = false;
	boolean mFileCouldNotBeOpenReported = false;

	// App Preferences
	private boolean mFullScreenMode = false;

	// -------------------RECEIVER POTENTIAL CONFLICT OBJECTS--------------------
	Object syncLinkedStatus = new Object();
	/**
	 * syncLinkedStatus guards the waiting flags between mHandler and the collector.
	 * syncLinkServerClient guards mServerAndClientLinked between the watchdog, the cancel handler
	 * and the link thread. mSyncTransmission guards the three file report flags.
	 */
	Object syncLinkServerClient = new Object();
	Object mSyncTransmission = new Object();
	/**
	 * Each flag is raised by a begin command in executeCommand ("M", "K", "O", "S"). It is cleared
	 * when mHandler consumes the following reply or when the matching end command arrives, and it
	 * tells mHandler how to read that reply.
	 */
	boolean mWaitingTrackFullInfo = false;
	boolean mWaitingInfoTrackCurrentTime = false;
	boolean mWaitingPlayerStateInfo = false;
	boolean mWaitingBlueServerVersion = false;

	// -----------------LAST TRANSMITTED DATA-------------------
	String[] mCurrentTrackInfo = null;

	// ------------------------ COMMUTATION DICTIONARY -------------------------
	// WARNING: App identity = Q;

	private final static int IDX_TRACK_NUMBER = 0;
	/**
	 * Positions in the '~'-separated track info reply. For example "3~-1~04:12~Name" gives number
	 * 3, current time "-1", total "04:12" and name "Name".
	 */
	private final static int IDX_TRACK_CURRENT_TIME = 1;
	private final static int IDX_TRACK_TOTAL_TIME = 2;
	private final static int IDX_TRACK_NAME = 3;

	/**
	 * Last current-time reply as text. NOTIFICATION_TRACK_TIME_UPDATE parses it to an int.
	 */
	String mCurrentTrackTime = "";

	// ---------------------------------------------PLAYLIST-------------------------------------------

	private final static String PLAYLIST_PLAYING = "-1";

	// --------------------------------------ADs-------------------------------------------

	// status/refresh rate
	static final int ADDS_ADMOB = 1;
	/**
	 * ADDS_MOBFOX and ADDS_ADMOB index mAddsAvailable; ADDS_REFRESH_RATE is also reused as the
	 * delay before the what's-new dialog.
	 */
	static final int ADDS_MOBFOX = 0;
	static final int ADDS_EMPTY = 2;
	static final int ADDS_REFRESH_RATE = 30000; // 30sec

	/**
	 * One availability flag per ad SDK. SetAddsVisibility reads both to choose the flipper child
	 * or hide it.
	 */
	private boolean[] mAddsAvailable = new boolean[2];
	/**
	 * A Runnable, not a Thread. It is posted on mHandler and reposts itself every
	 * ADDS_REFRESH_RATE ms.
	 */
	private LoadNextAdds mLoadAddsThread = null;

	// Dialog shown while bluetooth is being enabled
	private ProgressDialog mDialogEnablingBT = null;

	// *************************************** CALLBACKS ***********************************

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// finish() below only schedules closing, so the rest of onCreate still runs when the app
		// type extra is missing.
		super.onCreate(savedInstanceState);

		// Get the app name
		mBlueServerAppType = super.getIntent().getIntExtra("EXTRA_APP_NAME", 0);			
		if (mBlueServerAppType == 0 )
			super.finish();
		// Disable favorite files list playing detection
		FaveFilesHandler.IsPlayingAll = false;

		// Load Layout
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature above must come before setContentView, and setFeatureInt must come
		// after it, or the custom title layout is not applied.
		super.setContentView(R.layout.blue_player_main);
		super.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// Load Views
		mAppName = (TextView)super.findViewById(R.id.title_left_text);
		mAppName.setText(R.string.app_name);
		mTitle = (TextView)super.findViewById(R.id.title_right_text);
		mTitleIcon = (ImageView)super.findViewById(R.id.onlineStatusImage);
		// The title icon starts offline; mHandler swaps it when the connection state changes.
		mTitleIcon.setImageResource(R.drawable.offline_icon);

		// Get local bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Start demo producer thread
		if (mBlueServerAppType == 7) {
			// Only app type 7 gets the demo timer and the ad rotation.
			mDemoProducer.start();
			// Initialize Adds
			mLoadAddsThread = new LoadNextAdds();
			initAdvertisement(true);
		}

		// Set Volume Control Type
		super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Util.adjustSoundStreamLevel(0, this);

		// Force report byte and string notification
		BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
		// Raw incoming bytes are reported to the UI, while end-of-string and end-of-image
		// reporting stay off. The collector turns string reporting on only while a track info or
		// time reply is awaited.
		BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;			
		BluetoothHandler.clearBufferCollections();
		BluetoothHandler.setReportEndOfImage(false);
		BluetoothHandler.setReportEndOfString(false);

		// Initialize views
		initViews();
		// Initialize User Interface Status
		mModeChecker.start();

		// Register bluetooth state receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mReceiverBtState = new BluetoothStateReceiver();
		// Lets the activity react when the adapter turns on or off while this screen is alive.
		registerReceiver(mReceiverBtState, filter);

		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Check if user has already seen dialog about whats new
		boolean showWhatsNew = (!prefs.getBoolean("WHATS_NEW_MEDIA_PLAYER_2_0", false));
		// The flag is written only inside the delayed runnable, so the what's-new dialog keeps
		// appearing on later launches until it has actually been shown once.
		if(showWhatsNew) {

			// Delayed by ADDS_REFRESH_RATE, 30 s, and skipped if the activity was destroyed in the
			// meantime.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(! mAppDestroyed) {

						showDialog(DIALOG_ID_WHATS_NEW);


						// Set flag
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putBoolean("WHATS_NEW_MEDIA_PLAYER_2_0", true);
						prefsEditor.commit();

					}
				}
			},ADDS_REFRESH_RATE);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// mAppDestroyed is static, so a new instance must clear it or threads from this instance
		// would stop at once.
		mAppDestroyed = false;
		// Update status
		mIsAppClosing = false;
		mIsAppOptionsOpen = false;

		// Start message collector thread.
		if(! mMsgCollector.isAlive()) {
			// A Thread can be started only once; the isAlive check keeps a second resume from
			// calling start again on the running collector.
			mMsgCollector.start();
		}

		// The service is static and created once, bound to this activity's mHandler; onDestroy
		// nulls it so the next instance builds a fresh one.
		if (mBlueService == null)
			mBlueService = new BluetoothHandler(BluePlayerActivity.this, mHandler);

		// Load user preferences
		loadPreferences();
		Util.updateFullscreenStatus(mFullScreenMode, this);

		// Show Blue Server version info
		if(prefs.getBoolean("INFO_BLUE_SERVER_VERSION_MPLAYER", true) == true) {
			// The flag is cleared before the dialog is shown, so the version notice appears once
			// per install. Its OK button may then start automatic connection.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("INFO_BLUE_SERVER_VERSION_MPLAYER", false);
			editor.commit();
			showDialog(DIALOG_ID_BLUE_SERVER_VERSION);
		}

		// Check if the bluetooth is enabled
		if(! mBluetoothAdapter.isEnabled()) {
			// With the adapter off, a progress dialog waits for BluetoothStateReceiver's STATE_ON.
			// Otherwise an idle service triggers the automatic reconnect to the last saved device,
			// and for app type 9 the ad view resumes.
			enableBluetoothAdapter();
		} else {

			// Check if must initialize connetion. Check againts local service state (0: none)
			if(mBlueService.getState() == BluetoothHandler.STATE_NONE) {
				// Try to connect if
				initBlueserviceConnection();
			}

			// Resume ads
			if(mBlueServerAppType == 9) {
				((MobFoxView)super.findViewById(R.id.mobfoxContent)).resume();				
			}
		}

	}

	@Override
	public void onPause() {
		// The ad views are paused only for app type 9. Failures here are ignored because the views
		// may be absent from the layout.
		super.onPause();

		// stop adds refreshing
		if(mBlueServerAppType == 9) {
			try {
				((MobFoxView)super.findViewById(R.id.mobfoxContent)).pause();
				((AdView)super.findViewById(R.id.admobContent)).stopLoading();
			} catch (Exception e) {
				// Exception not critical
			}
		}

		// Check if service is connected
		if((mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) && (! mIsAppClosing) && (! mIsAppOptionsOpen)) {

			// Prepare data connection notification
			mNotificationManager = (NotificationManager)super.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posted only while connected and when leaving neither by exit nor through a menu
			// screen, so the user can return to a live session from the status bar.
			notification = new Notification (pt.teixeira.View.R.drawable.app_icon_player_32, super.getResources().getString(R.string.notification_message_1), System.currentTimeMillis());

			// Set Detailed Notification data
			Intent intent = new Intent(BluePlayerActivity.this, BluePlayerActivity.class);
			// Reuse the existing activity instance when the notification is opened
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TOP with SINGLE_TOP brings the existing instance forward instead of stacking a
			// new one. FLAG_CANCEL_CURRENT replaces any earlier pending intent.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);

			// Sets the info for the views that appear in the notification area and  the expanded message
			notification.setLatestEventInfo(getApplicationContext(), super.getResources().getString(R.string.notification_message_2_title), super.getResources().getString(R.string.notification_message_2_desc), contentIntent);
			// Set Flags
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// ONGOING keeps the entry from being swiped away, and AUTO_CANCEL removes it when
			// tapped.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Start
			mNotificationManager.notify(0, notification);

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Set first so every background loop that checks mAppDestroyed winds down.
		mAppDestroyed = true;
		// Stop notifications
		try {
			// mNotificationManager is null unless onPause posted something, so the catch covers
			// that case.
			mNotificationManager.cancel(0);
		} catch (Exception e) {
			// information not critical
		}

		// Unregister receivers
		super.unregisterReceiver(mReceiverBtState);

		// Auto stop if playing (3: play)
		if(mPlayer.getState() == 3) {
			// Player state 3 is play. The stop command is sent first and the 5 s sleep gives the
			// server time to stop before the link is cut; this sleep blocks the UI thread.
			String msg = "S*5****";
			sendMessage(msg);
			try {
				// Interval to allow server to stop before disconnecting
				Thread.sleep(5000);
			} catch (Exception e) {
				// information not critical
			}
		}


		// Stop playing favorite files list
		FaveFilesHandler.IsPlayingAll = false;

		// Stop bluetooth service
		if(mBlueService != null) {
			// The disconnect frame must go out before stop() closes the link. sendMessage frames
			// "B-05***" as STX, "B-05***", ETX.
			if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
				// Prepare for disconnection
				String msg = "B";
				msg += "-";
				msg += "05";
				msg += "***";
				// Disconnect from server
				sendMessage(msg);
				mBlueService.stop();
			}
		}

		// Kill threads
		mMsgCollector.interrupt();

		// Release objects
		mBlueService = null;
		// Releases the player view's own resources; mPlayer must not be used after this.
		mPlayer.finalize();
		mMutePicOn = null;
		mMutePicOff = null;

		// Collect all memory
		System.gc();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back never finishes directly; the exit dialog sets mIsAppClosing first so onPause
			// skips the ongoing notification.
			super.showDialog(DIALOG_ID_EXIT);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN:

			String msg;
			String volumeCommand;
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				msg = "Volume increased";
				// The volume keys adjust the computer's volume instead of the phone's: "S*2****"
				// raises it and "S*1****" lowers it.
				volumeCommand = "S*2****";
			}
			else {
				msg = "Volume has been decreased";
				volumeCommand = "S*1****";
			}

			// When not connected, sendMessage already shows the not-connected dialog, so the label
			// below is updated only for a live link.
			sendMessage(volumeCommand);

			if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
				try {
					mUpdateStatusThread.interrupt();
				} catch (Exception e) {
				}
				// Update Label
				mStatusLabelTextSwicther.setText(msg);
				mUpdateStatusThread = new StatusLabelRefresher();
				mUpdateStatusThread.start();
			}

			// Returning true consumes the key, so the phone's own volume panel does not react.
			result = true;

			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returned by DeviceListActivity, whether opened from the menu or from the not-connected
		// dialog.
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				try {
					// An existing link is closed with the disconnect frame before switching
					// devices. The empty loop only spends time so the stop can settle before
					// connect() runs.
					if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
						// Disconnect from server and issue automatic handler stopping
						String msg = "B";
						msg += "-";
						msg += "05";
						msg += "***";
						sendMessage(msg);
						mBlueService.stop();

						// Wait until disconnect notification is received
						for(long j = 0; j < 100000; j++)
							; // Busy wait
					}

					// Get the device MAC address
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Get the BluetoothDevice object
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
					// Attempt to connect to the device
					mAttemptToConnectDeviceName = device.getName().toUpperCase();						
					// Any failure in this block, such as missing extras or a null device name,
					// ends in the "Failed to connect device!" toast.
					mBlueService.connect(device);
					// Reset player view
					Message resetMediaPlayer = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					// The player view is reset through the same notification used for failed
					// loads, since the new server has no media yet.
					resetMediaPlayer.arg1 = NOTIFICATION_FAIL_TO_LOAD_MEDIA;
					mHandler.sendMessage(resetMediaPlayer);

				} catch (Exception e) {
					// Toast durations outside the LENGTH constants are handled by the platform;
					// 2000 is passed as is.
					Toast.makeText(getApplicationContext(), "Failed to connect device!", 2000).show();
				}
				// When list fails to return device
			} else { 
				Toast.makeText(getApplicationContext(), "No device selected!", 2000).show();
			}
			break;

			// ---------------------------------------------------

		case REQUEST_FILE_PATH:
			// When FileBrowserActivity returns
			if (resultCode == Activity.RESULT_OK) {
				// Reset server report flags
				mMediaCreatedReported = false;
				mFileNotExistReported = false;
				mFileCouldNotBeOpenReported = false;
				// Clear buffer collections
				BluetoothHandler.clearBufferCollections();
				// Disable file and text reporting
				BluetoothHandler.setReportEndOfImage(false);					
				BluetoothHandler.setReportEndOfString(false);					
				// Get file url
				mLastSelectedMediaFilePath = data.getStringExtra("FILES_RECENT_PATH_LAST_SELECTED");

				// Check flags
				if(data.getBooleanExtra("EXTRA_STOP_FAVES_REQUIRED", false)) {
					// Stop old list
					FaveFilesHandler.stopPlayingAll();
				} else {
					// The browser can ask to stop the running favorites list or to start playing
					// all favorites; stopping takes precedence.
					if(data.getBooleanExtra("EXTRA_PLAY_ALL_FAVES_REQUIRED", false)) {					
						// Auto Play new list
						FaveFilesHandler.startPlayingAll(getApplicationContext());
					}
				}

				// Windows Media Player playlist files
				mCurrentMediaIsPlaylist = mLastSelectedMediaFilePath.contains(".wpl");

				// Show dialog
				mDialogCreatingMP = new ProgressDialog(this);
				// Not cancelable, so the dialog stays until the polling thread below dismisses it.
				mDialogCreatingMP.setCancelable(false);
				mDialogCreatingMP.setTitle("Media Player");						
				mDialogCreatingMP.setMessage("Starting Media Player.\nplease wait...");
				mDialogCreatingMP.show();
				// DIALOG_ACQUIRING has an empty branch in DialogCancelHandler, so a cancel would
				// do nothing extra.
				mDialogCreatingMP.setOnCancelListener(new DialogCancelHandler(DIALOG_ACQUIRING));
				// Start checking if player was created
				new Thread() {

					// 1000MS = 1SEC
					final int REFRESH_TIME = 1000;
					// The thread polls every second. timeoutCounter++ > 25 first holds on the 27th
					// wake-up, about 27 s in; interrupt() then sets the thread's own flag, so the
					// next sleep throws and the failure message is shown.
					final int TIMEOUT_TRIGGER = 25;
					int timeoutCounter = 0;

					@Override
					public void run() {

						// *****SEND FILE PATH TO SERVER*******
						String msg = "S*F****";
						msg += mLastSelectedMediaFilePath;
						sendMessage(msg);

						try {
							// Poll until the server reports the result or the timeout fires
							while(true) {
								Thread.sleep(REFRESH_TIME);
								// Timeout wait for "createMediaPlayer" string
								if(timeoutCounter++ > TIMEOUT_TRIGGER)
									interrupt();

								// Check server reports
								synchronized(mSyncTransmission) {

									if(mMediaCreatedReported == true) {
										// Update Info on status bar
										mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "Windows Media Player was successfully opened!"));
										break;
									}
									else if(mFileNotExistReported == true) {

										// Remove file from the recent and favorite lists
										String files = prefs.getString("FILES_RECENT_LIST", "");
										// The list is ';'-separated, with no ';' after the last entry.
										if(!files.equals("")) {
											// The recent list is removed from by value and only
											// the first match goes. For example "a;b;c" without
											// "b" becomes "a;c".
											List<String> paths = new ArrayList<String>(Arrays.asList(files.split(";")));
											paths.remove(mLastSelectedMediaFilePath);
											files = android.text.TextUtils.join(";", paths);
											SharedPreferences.Editor prefEditor = prefs.edit();
											prefEditor.putString("FILES_RECENT_LIST", files);
											prefEditor.commit();			
										}
										// A missing file is also dropped from favorites so
										// favorites playback does not keep retrying it.
										FaveFilesHandler.removeTrackFromList(mLastSelectedMediaFilePath, getApplicationContext());

										// Update Info on status bar
										mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "File No longer exists!\nLocation has been moved!"));
										// Reset Player View
										Message resetMediaPlayer = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
										// Resets the player view on the UI thread: state stop,
										// time zero, total "00:00" and the no-media label.
										resetMediaPlayer.arg1 = NOTIFICATION_FAIL_TO_LOAD_MEDIA;
										mHandler.sendMessage(resetMediaPlayer);
										break;

									}
									else if(mFileCouldNotBeOpenReported == true) {

										// Remove file from the recent and favorite lists
										String files = prefs.getString("FILES_RECENT_LIST", "");
										// Same cleanup as for a missing file, here for a file the
										// server could not open.
										if(!files.equals("")) {
											List<String> paths = new ArrayList<String>(Arrays.asList(files.split(";")));
											paths.remove(mLastSelectedMediaFilePath);
											files = android.text.TextUtils.join(";", paths);
											SharedPreferences.Editor prefEditor = prefs.edit();
											prefEditor.putString("FILES_RECENT_LIST", files);
											prefEditor.commit();			
										}
										FaveFilesHandler.removeTrackFromList(mLastSelectedMediaFilePath, getApplicationContext());

										// Update Info on status bar
										mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "Could not open the file.\nFile has been locked by another user."));
										// Reset Player View
										Message resetMediaPlayer = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
										resetMediaPlayer.arg1 = NOTIFICATION_FAIL_TO_LOAD_MEDIA;
										mHandler.sendMessage(resetMediaPlayer);
										break;

									}

								} // !! end sync

							}

						} catch (InterruptedException e) {
							// Reached on timeout. The extra sleep keeps the failure text readable
							// before the common close below.
							mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "Could not start media player!"));		
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								// not important
							}
						}

						// Close dialog
						try {
							// Every outcome keeps the final message visible for 2 s before the
							// dialog closes.
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							// not important
						}

						// mDialogCreatingMP is static and replaced on each request, so this
						// dismisses the dialog most recently created.
						mDialogCreatingMP.dismiss();					

					}
				}.start();

			} // !! END -> user selected passed
			else {
				// Refresh the favorites list if playing all favorites
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// After a cancelled browse, favorites playback, if running, refreshes its
						// list, and any non-empty string returned becomes the current path.
						if(FaveFilesHandler.IsPlayingAll) {
							String files = FaveFilesHandler.refreshFavesList(getApplicationContext());
							if(! files.equals(""))
								mLastSelectedMediaFilePath = files;
						}
					}
				}, 2000);
				Toast.makeText(getApplicationContext(), "No file selected!", 2000).show();
			}
			break;
			// !! REQUEST_FILE_PATH end requestcode

			// ----------------------------------------------------

		case REQUEST_PLAYLIST_ITEM_SELECTION:
			if(resultCode == Activity.RESULT_OK) {

				// EXTRA_PLAYLIST_INDEX comes from PlaylistDisplayActivity; -1 means nothing was
				// chosen.
				int idx = data.getIntExtra("EXTRA_PLAYLIST_INDEX", -1);
				if(idx != -1) {

					// The index is sent as four digits, so values above 9999 cannot be encoded.
					if(idx > 9999) {
						Toast.makeText(getApplicationContext(), "Max number of playlist tracks is 9999!", 2000).show();
						break;
					} else {

						// Zero-pads to four digits, for example 5 → "0005" and 123 → "0123",
						// giving "S*80005" for index 5.
						String idxStr = String.valueOf(idx);
						if(idxStr.length() < 2)
							idxStr = "000" + idxStr;
						else if(idxStr.length() < 3)
							idxStr = "00" + idxStr;
						else if(idxStr.length() < 4)
							idxStr = "0" + idxStr;

						String playlistItem = "S*8" + idxStr;
						sendMessage(playlistItem);
					}
				}
			}
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {

		Dialog dialog;

		// Managed dialogs are built here once per id and cached. Those closed with removeDialog
		// are rebuilt on the next showDialog, while those closed with dismissDialog are reused.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch(id) {
		case DIALOG_ID_INFO_NOT_CONNECTED:
			builder.setTitle("CONNECTION");

			builder.setMessage("\nYou are not yet connected to a device!\n\n"
					              + "Please press menu button, and select 'Connect' menu item.\n"
					              + "Select then a bluetooth device to connect to. If no devices available, scan for new devices.\n\n"
					              + "NOTE: Ensure Blue Server is running in your computer when connecting your device.");
			builder.setIcon(android.R.drawable.ic_dialog_info);								
			// OK only hides the dialog; "Connect Now" opens the device list with the same
			// full-screen flag as the menu entry.
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
				}
			});

			builder.setNegativeButton("Connect Now",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Show Device List
					Intent serverIntent = new Intent(BluePlayerActivity.this, DeviceListActivity.class);
					serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
					dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
				}
			});

			dialog = builder.create();

			break;

		// Shown when the wheel or buttons are used before the server reports a loaded file.
		case DIALOG_ID_INFO_NO_MEDIA_FILE_LOADED:
			builder.setTitle("MEDIA PLAYER");

			builder.setMessage("\nYou did not yet loaded a media file!\n\n"
					              + "Please press menu button, and select 'Open Media' menu item.\n");
			builder.setIcon(android.R.drawable.ic_dialog_info);								
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_ID_INFO_NO_MEDIA_FILE_LOADED);
				}
			});

			builder.setNegativeButton("Open Media File",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The file browser is opened only with a live link; otherwise a short toast is
					// shown.
					if(mBlueService != null && mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
						// Get media file information
						Intent getFiles = new Intent(BluePlayerActivity.this, FileBrowserActivity.class);
						getFiles.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
						startActivityForResult(getFiles, REQUEST_FILE_PATH);
					}						
					else
						Toast.makeText(getApplicationContext(), "Not connected!", Toast.LENGTH_SHORT).show();
					dismissDialog(DIALOG_ID_INFO_NO_MEDIA_FILE_LOADED);
				}
			});

			dialog = builder.create();

			break;
		case DIALOG_ID_WHATS_NEW:

			String message;

			try {
				// The text comes from a raw resource; if it cannot be read, the fallback message
				// keeps the dialog usable.
				message = FileHandler.ResourceFile.readTextFile(getApplicationContext(), R.raw.whats_new_media_player);
				builder.setMessage(message );
			}catch(Exception e) {
				builder.setMessage("What's new file missing!");
			}

			builder.setTitle("What's new?");
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		// Opened by a long press on the track name when favorites are not already playing.
		case DIALOG_ID_LIST_ITEM_OPTION:
			builder.setTitle("Favorite Track Options");

			// Fill the task list
			CharSequence[] choicesOnSingleTrackSelection = {
					"Play Favorites",
					"Add to Favorites",
					"Remove from Favorites"
			};

			// Fill the tack list
			final CharSequence[] choicesOnMultipleTrackSelection = {
					"Play Favorites",

			};

			// Playlist media offers only "Play Favorites", so item 0 means the same in both lists.
			// Items 1 and 2 exist only for single files.
			builder.setItems((!mCurrentMediaIsPlaylist ? choicesOnSingleTrackSelection: choicesOnMultipleTrackSelection), new DialogInterface.OnClickListener() {
				String files;

				public void onClick(DialogInterface dialog, int item) {

					switch(item)
					{
					case 0: // Play favorites

						// Starting favorites loads the first returned path by calling
						// onActivityResult directly with a synthetic intent, as if the browser had
						// returned it.
						if(! FaveFilesHandler.IsPlayingAll) {

							// Start played indexing
							files = FaveFilesHandler.startPlayingAll(getApplicationContext());

							// An empty string means the favorites list has no tracks. The break
							// leaves the dialog cached as built.
							if(files.equals("")) {
								Toast.makeText(getApplicationContext(), "Faves List is empty!", Toast.LENGTH_SHORT).show();
								break;
							}

							// Play first track
							Intent i = new Intent();
							i.putExtra("FILES_RECENT_PATH_LAST_SELECTED", files);
							onActivityResult(REQUEST_FILE_PATH, Activity.RESULT_OK, i);

						}

						// Removing the dialog forces a rebuild next time, so the item set follows
						// the current mCurrentMediaIsPlaylist.
						removeDialog(DIALOG_ID_LIST_ITEM_OPTION);
						break;
					case 1: // Add the selected track
						// Adding and removing act on mLastSelectedMediaFilePath, the file last
						// sent to the server.
						FaveFilesHandler.addTrackToList(mLastSelectedMediaFilePath, getApplicationContext());
						removeDialog(DIALOG_ID_LIST_ITEM_OPTION);
						break;
					case 2: // Remove the selected track
						FaveFilesHandler.removeTrackFromList(mLastSelectedMediaFilePath, getApplicationContext());
						removeDialog(DIALOG_ID_LIST_ITEM_OPTION);
						break;
					}
				}
			});

			dialog = builder.create();

			break;
		case DIALOG_ID_EXIT:

			builder.setMessage("Sure you want to exit?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Destroy activity and detect app closing
					mIsAppClosing = true;
					// mIsAppClosing must be set before finish() so onPause does not post the
					// ongoing notification.
					BluePlayerActivity.this.finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			dialog = builder.create();

			break;
		// Triggered through NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE. Both buttons remove the
		// dialog so a later check builds it again.
		case DIALOG_ID_UPDATE_BLUE_SERVER:

			builder.setTitle("BLUE SERVER UPDATES");

			builder.setMessage("Note: A newer Blue Server version is available.\n\n" 
					              + "It is recommended you install upgrades, otherwise new App functions will not work accordingly. Upgrades will also ensure compatibility with all blue apps.\n\n"
					              + "You may download lastest Blue Server installation files and documents (FREE) from:\n"
					              + "downloads.example/blue-server" );

			builder.setIcon(android.R.drawable.ic_dialog_info);								
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
				}
			});

			builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Open download page
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://downloads.example/blue-server"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);								

					removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
				}
			});

			dialog = builder.create();

			break;
		// Shown when the demo timer fires, right after the stop command is sent.
		case DIALOG_ID_BUY_PRO_VERSION:

			builder.setTitle("BLUE MEDIA PLAYER LITE");

			builder.setMessage("\nPlaying time for demo version expired.\n" 
					              + "For full functionality, please upgrade to PRO version.\n\n"
					              + "Get now the upgrade from the android market.\n" 
					              + "When buying the upgrade version, you will be supporting developer's work.\n" );

			builder.setIcon(android.R.drawable.ic_dialog_alert);								
			// Opens the store search through an ACTION_VIEW intent; the dialog stays open after
			// that button.
			builder.setNegativeButton("Buy Pro Version", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// get app from market
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("market://search?q=Sample Developer"));
					fromTo.addCategory(Intent.CATEGORY_DEFAULT);

					startActivity(fromTo);								
				}
			});

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_ID_BUY_PRO_VERSION);
				}
			});

			dialog = builder.create();

			break;		
		// Shown once per install from onResume.
		case DIALOG_ID_BLUE_SERVER_VERSION:

			builder.setTitle("BLUE SERVER v3.0");

			builder.setMessage("\nNOTE: You need install and configure Blue Server software "
					              + "in your computer in order to run this App.\n"
					              + "This App requires Blue Server version v3.0 (or higher) to be installed.\n\n"
					              + "You may download lastest Blue Server installation files and documents (FREE) from:\n"
					              + "downloads.example/blue-server" );

			builder.setIcon(android.R.drawable.ic_dialog_info);								
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing this notice is also the point where automatic connection starts, if
					// it is enabled and the adapter is on.
					dismissDialog(DIALOG_ID_BLUE_SERVER_VERSION);
					// Check if app auto connect enabled
					if (prefs.getBoolean("CAT_CONNECT_PREF_ON", false))
						if (mBluetoothAdapter.isEnabled())
							startAutomaticConnection();
				}
			});

			builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Open download page
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://downloads.example/blue-server"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);								
					dismissDialog(DIALOG_ID_BLUE_SERVER_VERSION);
				}
			});

			dialog = builder.create();

			break;
		// Unknown ids yield null, which the platform treats as no dialog.
		default:
			dialog = null;
		}

		return dialog;
	}

	// ************************************ MENUS **********************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One menu resource is shared with other screens; onPrepareOptionsMenu retitles its items
		// for this player.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_and_file_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Playlist tracks
		MenuItem item = menu.findItem(R.id.menu_start_present);
		// The presentation item is reused as "show playlist" and is enabled only for playlist
		// media on a live link.
		item.setTitle(getResources().getString(R.string.menu_show_playlist));
		if((mCurrentMediaIsPlaylist) && (mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
		// Also retitled each time the menu opens.
		menu.findItem(R.id.menu_get_files).setTitle("Open Media");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		if(item.getItemId() == R.id.menu_get_files) {

			// Without a link, the status label and the not-connected dialog stand in for the
			// browser.
			if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
				mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
				try {
					mUpdateStatusThread.interrupt();
				} catch (Exception e) { }
				// The interrupt above keeps an older refresher from blanking this text early. The
				// extra unreferenced refresher below cannot be interrupted and blanks the label
				// after 18 s anyway.
				mUpdateStatusThread = new StatusLabelRefresher();
				mUpdateStatusThread.start();

				// Restart status refresher
				new StatusLabelRefresher().start();					
				super.showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
			} else {
				// Flags the trip to another screen so onPause skips the notification.
				mIsAppOptionsOpen = true;
				// Get media file information
				Intent getFiles = new Intent(BluePlayerActivity.this, FileBrowserActivity.class);
				getFiles.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
				startActivityForResult(getFiles, REQUEST_FILE_PATH);
			}

		} else if(item.getItemId() == R.id.menu_help) {

			// Update bit
			mIsAppOptionsOpen = true;

			// Show video
			Intent showPromotionVideo = new Intent();
			// Opens a help video through an ACTION_VIEW intent with a browsable category.
			showPromotionVideo.setAction(Intent.ACTION_VIEW);
			showPromotionVideo.addCategory(Intent.CATEGORY_BROWSABLE);
			showPromotionVideo.setData(Uri.parse("vnd.youtube:VIDEO_ID"));
			super.startActivity(showPromotionVideo);


		} else if (item.getItemId() == R.id.menu_scan_devices) {

			// Update bit
			mIsAppOptionsOpen = true;

			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(BluePlayerActivity.this, DeviceListActivity.class);
			// The device list result comes back through REQUEST_CONNECT_DEVICE.
			serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if(item.getItemId() == R.id.menu_user_preferences) {


			// Update bit
			mIsAppOptionsOpen = true;

			// Launch the user preferences
			Intent showPrefsWindow = new Intent(BluePlayerActivity.this, UserPreferencesActivity.class);
			// The preferences take effect on return, because onResume calls loadPreferences.
			showPrefsWindow.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
			super.startActivity(showPrefsWindow);

		} else if(item.getItemId() == R.id.menu_start_present) {

			// Update bit
			mIsAppOptionsOpen = true;

			// Send message to server if connected
			String msg = "S*I****";
			// "S*I****" asks the server for the playlist. String reporting is switched on so the
			// reply lands in BluetoothHandler's string buffer, which GetPlaylistData polls.
			sendMessage(msg);

			// Force text reporting
			BluetoothHandler.setReportEndOfString(true);
			// Start playlist data retrieval
			new GetPlaylistData().start();

		}
		else if (item.getItemId() == R.id.menu_exit){


			// Update status
			mIsAppClosing = true;

			// Exit
			super.finish();

		} else
			result = false;

		return result;

	}

	// ********************************* VIEWS/COMPONENTS ************************************

	void initViews() {

		// The factory (makeView) must be set before any setText so the switcher has views to
		// animate.
		mStatusLabelTextSwicther = (TextSwitcher)super.findViewById(R.id.statusLabelTextSwicther);
		mStatusLabelTextSwicther.setFactory(this);
		// New text slides in from the left while the old text fades out.
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mStatusLabelTextSwicther.setInAnimation(in);
		mStatusLabelTextSwicther.setOutAnimation(out);

		// Used for the link failure patterns and the one-second buzz on a successful link.
		mVibrator = (Vibrator) super.getSystemService(Context.VIBRATOR_SERVICE);

		// Controller Resources
		mMutePicOn = super.getResources().getDrawable(android.R.drawable.ic_lock_silent_mode_off);
		// The two system drawables shown for the mute states.
		mMutePicOff = super.getResources().getDrawable(android.R.drawable.ic_lock_silent_mode);

		// Click Handler
		mButtonClickHandler = new ClickHandler();

		// A single ClickHandler serves the mute, next and previous buttons and sorts clicks by
		// view id.
		mMuteBtn = (ImageButton)super.findViewById(R.id.muteBtn);
		mMuteBtn.setOnClickListener(mButtonClickHandler);
		mNextBtn = (ImageButton)super.findViewById(R.id.nextBtn);
		mNextBtn.setOnClickListener(mButtonClickHandler);
		mPreviousBtn = (ImageButton)super.findViewById(R.id.previousBtn);
		mPreviousBtn.setOnClickListener(mButtonClickHandler);

		// The player view reports user changes through onStateChanged and onTimeChanged.
		mPlayer = (MediaPlayerControl)super.findViewById(R.id.player);
		// State 1 is stop; the player starts idle until the server reports media.
		mPlayer.setOnStateChangedListener(this);
		// 1: stop
		mPlayer.setState(1);	

		mTrackName = (TextView)super.findViewById(R.id.trackNameLabel);
		mTrackName.setOnLongClickListener(this);
		// A separate ClickHandler instance handles plain clicks on the track label.
		mTrackName.setOnClickListener(new ClickHandler());

	}

	/**
	 * Returns true only when auto-connect is on and a last device MAC was stored, after starting
	 * connect() to that device.
	 */
	boolean initBlueserviceConnection() {

		// Try to connect if
		boolean boolOkToStartSearch;
		if (prefs.getBoolean("CAT_CONNECT_PREF_ON", false)) {
			// When no MAC is stored, getString returns the "FAIL" default itself, which the
			// reference comparison below detects.
			String lastdevice = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
			// Try to get last last device connected
			if (lastdevice != "FAIL") {
				// Get the BLuetoothDevice object
				BluetoothDevice device;
				// The stored MAC is turned into a device object without any discovery scan.
				device = mBluetoothAdapter.getRemoteDevice(lastdevice);
				mAttemptToConnectDeviceName = device.getName();						
				// Attempt to connect to the device
				mBlueService.connect(device);
				boolOkToStartSearch = true;
			} else {
				Toast.makeText(getApplicationContext(), "No device yet set for automatic connection", Toast.LENGTH_LONG).show();
				// With auto-connect on but no saved device, the user is told and false is
				// returned.
				boolOkToStartSearch = false;
			}
		}// Start search?
		else
			boolOkToStartSearch = false;

		return boolOkToStartSearch;		
	}

	/**
	 * Turns the adapter on and shows a spinner until BluetoothStateReceiver sees STATE_ON and
	 * dismisses it.
	 */
	void enableBluetoothAdapter() {

		// The enable() request returns before the adapter is on, which is why the dialog waits for
		// the broadcast.
		mBluetoothAdapter.enable();

		mDialogEnablingBT = new ProgressDialog(this);
		mDialogEnablingBT.setMessage("Enabling bluetooth...");
		mDialogEnablingBT.setIndeterminate(true);
		// Cancelable, so the user can hide the spinner without stopping the enable request.
		mDialogEnablingBT.setCancelable(true);
		mDialogEnablingBT.show();
	}

	/**
	 * Runs on every resume and again on link. It applies local view settings and, when connected,
	 * pushes the server-side options.
	 */
	void loadPreferences() {

		// Enabled Preferences
		mPlayer.setVibrationState(prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", true));
		// Each call restarts or stops the tips thread according to the preference.
		showTipsOnStatusBar(prefs.getBoolean("CAT_SUPPORT_PREF_TIPS", true));
		// Full Screen Flag
		mFullScreenMode = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
		// Scrolling speed (1: fast, 0: smooth)
		if(prefs.getBoolean("CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL", false))
			mPlayer.setScrollSpeed(1);
		else
			mPlayer.setScrollSpeed(0);
		
		// Auto start server player if not started yet
		if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {

			// A thread is used so the 2 s and 500 ms pauses do not block the UI; the server
			// settings are sent only while a link is up.
			new Thread() {
				@Override
				public void run() {

					try {
						// Wait for server boot
						Thread.sleep(2000);
					} catch (InterruptedException e1) {}

					// Check Auto Start
					boolean autoStart = prefs.getBoolean("CAT_ENHANCED_PREF_PLAYER_AUTO_START", true);
					// Auto start goes out as "S+H****" when on and "S-H****" when off.
					String val = autoStart ? "+" : "-";
					String msg = "S" + val + "H****";
					sendMessage(msg);

					try {
						// Wait for server boot
						Thread.sleep(500);
					} catch (InterruptedException e1) {}

					// Check Full Screen
					boolean fullScreen = prefs.getBoolean("CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", true);
					val = fullScreen ? "+" : "-";
					// Video full screen follows the same pattern with the G command, for example
					// "S+G****".
					msg = "S" + val + "G****";
					sendMessage(msg);

				}
			}.start();			
		}

	}

	// ********************************* PREFERENCES *****************************************

	void showTipsOnStatusBar(boolean status) {
		// Interrupting first keeps only one tips thread alive. The first call finds the field
		// null, and the catch absorbs that.
		if(status) {
			// If thread running
			try {
				mShowTipsThread.interrupt();
			} catch (Exception e) { }
			// DELAY_20_SEC makes a new tip appear every 20 s.
			mShowTipsThread = new TipsRefresher(mHandler, TipsRefresher.DELAY_20_SEC);
			mShowTipsThread.start();
		} else {
			// Stop thread if running
			try {
				mShowTipsThread.interrupt();
			} catch (Exception e) { }
		}
	}

	/**
	 * Called from the version dialog's OK button; it differs from initBlueserviceConnection by
	 * reporting progress in the status label instead of a toast.
	 */
	void startAutomaticConnection() {

		// Same "FAIL" default check as initBlueserviceConnection.
		String lastdevice = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");

		if(lastdevice != "FAIL") {
			BluetoothDevice device;					
			device = mBluetoothAdapter.getRemoteDevice(lastdevice);
			mAttemptToConnectDeviceName = device.getName();						
			// The result arrives later through mHandler state changes, not here.
			mBlueService.connect(device);
			// Update Status Bar
			mStatusLabelTextSwicther.setText("automatic connection in progress...");
			// The label stays for 18 s, then NOTIFICATION_STATUS_SHOW_END blanks it.
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
		} else {
			// Update Status Bar
			mStatusLabelTextSwicther.setText("no device yet set for automatic connection");
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
		}
	}


	// ********************************* COMMUNICATION ************************************

	private void sendMessage(String message) {
		// A thread still sending after onDestroy finds the service gone: nothing to send to
		if (this.mBlueService == null)
			return;
		// Check that we're actually connected (3) before trying anything
		if (this.mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
			// Without a link, nothing is sent. The user instead sees the not-connected label and
			// dialog, which also happens when a background thread calls this method.
			mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
			try {
				mUpdateStatusThread.interrupt();
			} catch (Exception e) { }
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
			// Restart status refresher
			new StatusLabelRefresher().start();	
			super.showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothHandler to write
			message = "*" + message + "*";
			// Wrapping in '*' reserves the first and last byte, which are then overwritten. For
			// example "S*5****" becomes "*S*5*****", sent as STX, "S*5****", ETX, which is 9
			// bytes.
			byte[] send = message.getBytes();
			// Frame the message with start (2) and end (3) bytes
			send[0] = BlueServer.AsciiValue.STX;
			send[send.length-1] = BlueServer.AsciiValue.ETX;
			// Empty messages never reach this write, because of the length check above.
			mBlueService.write(send);
		}

	}

	/**
	 * The server waits for this "R******" acknowledgment after each reply before it transmits
	 * more, so every consumed reply path calls this.
	 */
	void sendClearToSendNotification() {

		String clearToSend = "R******";
		sendMessage(clearToSend);

	}

	// *************************************** HANDLERS ************************************

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		// Runs on the UI thread. msg.what selects the source: link state, device name, raw bytes,
		// link failure, the activity's own notifications (what 0) or completed strings.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BluetoothHandler.MESSAGE_STATE_CHANGE: // Connection state changed
				switch (msg.arg1) {
				case BluetoothHandler.STATE_CONNECTED: // Connected
					// Notify server that client is online
					String msgOnline = "B";
					// Once connected, the client announces itself with the "B+05***" frame, the
					// counterpart of the "B-05***" disconnect frame.
					msgOnline += "+";
					msgOnline += "05";
					msgOnline += "***";
					BluePlayerActivity.this.sendMessage(msgOnline);
					// Blink online icon
					try { mBlinkTitleIcon.interrupt(); } catch (Exception e) { }
					// The old blinker is stopped first, so only one thread alternates the title
					// icon with a period of 1000 ms.
					mBlinkTitleIcon = new BlinkImageThread(mTitleIcon, R.drawable.online_icon, 1000);
					mBlinkTitleIcon.start();
					mAppName.setText(getResources().getString(R.string.app_name) + " | " + mConnectedDeviceName);
					// For app type 9, an extra "A*Z****" frame follows 300 ms after connecting.
					if(mBlueServerAppType == 9) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								String demo = "A*Z****";
								BluePlayerActivity.this.sendMessage(demo);
							}
						}, 300);
					}
					break;
				// The icon is cleared, and a permission dialog plus a 15 s watchdog wait for the
				// server's link confirmation.
				case BluetoothHandler.STATE_CONNECTING: // Connecting
					mTitle.setText(R.string.title_connecting);
					mTitleIcon.setImageResource(0);
					// Wait for server permissions
					mCheckPermDialog = new ProgressDialog(BluePlayerActivity.this);
					mCheckPermDialog.setTitle("Connecting");
					mCheckPermDialog.setCancelable(true);
					mCheckPermDialog.setMessage("Getting server permissions.\nauthentication in progress...");
					mCheckPermDialog.setOnCancelListener(new DialogCancelHandler(DIALOG_CONNECTING));
					try {
						mCheckPermDialog.show();
					} catch (Exception e) { }
					// The watchdog is interrupted when connecting fails. The interrupt path only
					// closes the dialog, while a full 15 s timeout also stops the service.
					mAutoConnectDialogThread = new Thread() {
						@Override
						public void run() {
							try {
								// Stop the connection if not linked within 15 sec
								Thread.sleep(15000);
								// The lock pairs with the link-confirmation thread in
								// executeCommand, so a confirmation arriving at the last moment is
								// seen before the connection is dropped.
								synchronized (syncLinkServerClient) {
									if(! mServerAndClientLinked) {
										if(mCheckPermDialog != null)
											mCheckPermDialog.dismiss();
										mServerAndClientLinked = false;
										mBlueService.stop();
									}
								}
							} catch (InterruptedException e) {
								if(mCheckPermDialog != null)
									mCheckPermDialog.dismiss();
								mServerAndClientLinked = false;
							}
						}
					};
					mAutoConnectDialogThread.start();
					break;
				// Listen or idle: the blinker stops and the static offline icon returns.
				case BluetoothHandler.STATE_LISTEN: case BluetoothHandler.STATE_NONE: // Listen / none
					// Notification message update status
					mTitle.setText("");
					try { mBlinkTitleIcon.interrupt(); } catch (Exception e) { }
					mTitleIcon.setImageResource(R.drawable.offline_icon);
					break;
				}
				break;

			case BluetoothHandler.MESSAGE_DEVICE_NAME: // Device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				break;
			// Raw byte data. When a byte reply is awaited it is consumed here; otherwise the bytes
			// are queued as command frames for the collector.
			case BluetoothHandler.MESSAGE_READ: // Data read

				// The waiting flags are raised by the collector under the same lock, so a flag and
				// its reply are not mixed up.
				synchronized (syncLinkedStatus) {

					// Get byte array
					byte[] readBuf = (byte[]) msg.obj;								

					// Set by command "O"; the next byte message carries the player state.
					if(mWaitingPlayerStateInfo == true) {

						// Reported as **single byte**
						int val = pendingByteReceived(readBuf);
						// pendingByteReceived returns 0 when the marker byte is absent, so the
						// view receives 0 in that case.
						mPlayer.setState(val);

						// Update vars
						mWaitingPlayerStateInfo = false;
						// Must dimiss server in order to allow bluetooth to reveive more messages
						sendClearToSendNotification();


						// Check if player has stopped (1) while favorite tracks are playing
						if(FaveFilesHandler.IsPlayingAll && mPlayer.getState() == 1) {

							// A stop (state 1) during favorites playback advances to the next
							// track. A null return means there is nothing to play and processing
							// ends.
							String files = FaveFilesHandler.playNextTrack();
							if(files == null)
								break;

							if(files.equals(""))
								Toast.makeText(getApplicationContext(), "Faves List is empty!", Toast.LENGTH_SHORT).show();
							else {
								// Play next track
								Intent i = new Intent();
								i.putExtra("FILES_RECENT_PATH_LAST_SELECTED", files);
								// The next favorite is loaded by calling the file-browser result
								// path directly.
								onActivityResult(REQUEST_FILE_PATH, Activity.RESULT_OK, i);
							}

						}
						
						// Stop processing more messages
						break;

					} // !! end WAITING PLAYER STATUS
					else if(mWaitingBlueServerVersion == true) {

						// Reported as **single byte**
						int val = pendingByteReceived(readBuf);

						// Check if information has been successfully received
						if(val == -1)
							break;

						// Store
						mCurrentBlueServerVersionInfo = val;

						// Update vars
						mWaitingBlueServerVersion = false;
						// Must dimiss server in order to allow bluetooth to reveive more messages
						sendClearToSendNotification();
						// Stop processing more messages
						break;

					}
					
					// ---------------------- run normal mode when not awaiting playout information

					mMsgCollector.addCommandToQueue(readBuf, msg.arg1);

				}// !! end sync

				// Queued frames are decoded later on the collector thread, which polls every 200
				// ms.
				break;

			// arg1 0 means connecting failed and 1 means an established link stopped.
			case BluetoothHandler.MESSAGE_LINK_FAILURE: // Connection failed / lost
				switch (msg.arg1) {
				// Connecting failed: the watchdog is interrupted so it closes the permission
				// dialog.
				case 0: // Unable to connect
					try { mAutoConnectDialogThread.interrupt(); } catch (Exception e) { }
					mTitle.setText("");
					mStatusLabelTextSwicther.setText("unable to connect to " + mAttemptToConnectDeviceName);
					try { mUpdateStatusThread.interrupt(); } catch (Exception e) { }
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					// The pattern alternates 100 ms off and on three times and does not repeat,
					// giving three short pulses.
					mVibrator.vibrate(new long[] {100, 100, 100, 100, 100, 100}, -1);
					break;
				// The link stopped: favorites playback halts and mMediaCreatedReported is cleared,
				// so the controls ask for a file again after reconnecting.
				case 1: // Connection stopped
					mTitle.setText("");
					mAppName.setText(R.string.app_name);
					mStatusLabelTextSwicther.setText("connection with " + mConnectedDeviceName + " stopped");
					try { mUpdateStatusThread.interrupt(); } catch (Exception e) { }
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					new StatusLabelRefresher().start();
					FaveFilesHandler.stopPlayingAll();
					mMediaCreatedReported = false;
					mVibrator.vibrate(new long[] {100, 100, 100, 100, 100, 100}, -1);
					break;
				}
				break;

			case HANDLER_MESSAGE_NOTIFICATION_ID:

				// arg1 carries one of the NOTIFICATION_ codes. Several carry extra data in arg2 or
				// obj.
				switch(msg.arg1) {

				// Sent by a StatusLabelRefresher after 18 s. Nulling the field lets tips show
				// again.
				case NOTIFICATION_STATUS_SHOW_END:

					mStatusLabelTextSwicther.setText(" ");
					mUpdateStatusThread = null;
					break;

				// Tips appear only while no status text is on screen and the adapter is on, so
				// they never overwrite a fresh status.
				case NOTIFICATION_SHOW_NEXT_TIP:
					// Check if is connected
					if((mUpdateStatusThread == null) && (mBluetoothAdapter.isEnabled())) {

						// If thread running
						try {
							// mUpdateStatusThread is null here by the condition above, so this
							// interrupt always lands in the catch.
							mUpdateStatusThread.interrupt();
						} catch (Exception e) { }
						mStatusLabelTextSwicther.setText((String)msg.obj);
						mUpdateStatusThread = new StatusLabelRefresher();
						mUpdateStatusThread.start();

					}
					break;

					// ----------------------------

				case NOTIFICATION_SERVER_OFF:

					// Sent when the server reports its disconnect (command "2"). The player view
					// is reset to stop with zero times.
					mTitle.setText("");
					try { mUpdateStatusThread.interrupt(); } catch (Exception e) { }
					mStatusLabelTextSwicther.setText("server offline. please start service.");
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();

					Toast.makeText(getApplicationContext(), "Server Connection Terminated!", 2000).show();
					// Update UI
					mPlayer.setState(1);
					mPlayer.resetCurrentTime();
					mPlayer.setTotalTimeText("00:00");
					mTrackName.setText(R.string.media_not_available);

					break;

					// ----------------------------

				case NOTIFICATION_FAIL_TO_LOAD_MEDIA:
					// Guarded because a connect result can post this while views are being
					// released.
					try {
						// Update UI
						mPlayer.setState(1);
						mPlayer.resetCurrentTime();
						mPlayer.setTotalTimeText("00:00");
						mTrackName.setText(R.string.media_not_available);
					}
					catch(Exception e) { }

					break;

					// ----------------------------

				case NOTIFICATION_DEVICES_LINKED:

					// Sent 2 s after the server's link confirmation. It shows success, buzzes,
					// starts the version check and sends the server-side preferences through
					// loadPreferences.
					mTitle.setText("");
					try { mUpdateStatusThread.interrupt(); } catch (Exception e) { }

					mStatusLabelTextSwicther.setText("succefully connected to " + mConnectedDeviceName);
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();

					// Vibrate and notify user
					mVibrator.vibrate(1000);

					// Verify Blue Server version information
					new VerifyBlueServerVersionThread().start();
					// Auto start and full screen settings go to the server
					loadPreferences();
					break;

					// ------------------------------

				case NOTIFICATION_WHEEL_POSITION_UPDATE:

					// arg2 holds the wheel position to show.
					mPlayer.setWheelPosition(msg.arg2);
					break;

					// ------------------------------

				case NOTIFICATION_TRACK_INFO_UPDATE:

					// Posted by the collector on command "N", after mHandler stored the '~'-split
					// reply in mCurrentTrackInfo.
					if(mCurrentTrackInfo != null) {
						try {
							// A short reply throws on a missing index, and the catch keeps
							// whatever text was already set.
							mPlayer.setTotalTimeText(mCurrentTrackInfo[IDX_TRACK_TOTAL_TIME]);
							// Show favorites index when playing favorites
							if(FaveFilesHandler.Index != -1)
								mCurrentTrackInfo[IDX_TRACK_NUMBER] = String.valueOf(FaveFilesHandler.Index + 1);
							// During favorites playback the server's track number is replaced by
							// the favorites position, for example Index 2 → "3". The label then
							// reads "   3 |  Name   ".
							mTrackName.setText("   " + mCurrentTrackInfo[IDX_TRACK_NUMBER] + " |  " + mCurrentTrackInfo[IDX_TRACK_NAME] + "   ");
							// A current time of "-1" (PLAYLIST_PLAYING) resets the player's time.
							if(mCurrentTrackInfo[IDX_TRACK_CURRENT_TIME].equals(PLAYLIST_PLAYING))
								mPlayer.resetCurrentTime();
						} catch(Exception e) { }
					}
					break;

					// ------------------------------

				case NOTIFICATION_TRACK_TIME_UPDATE:

					// Posted on command "L". The stored text is parsed as whole units; non-numeric
					// text is ignored by the catch.
					if(mCurrentTrackTime != "") {
						try {
							int time = Integer.parseInt(mCurrentTrackTime);
							mPlayer.setCurrentTimeText(time);
						} catch(Exception e) { }
					}
					break;

					// ------------------------------

				case NOTIFICATION_AUTO_START_UI_ADJUST:

					// Posted on command "H", with obj holding the auto-start preference. The
					// player shows play (3) if the server starts on its own, and stop (1)
					// otherwise.
					mPlayer.resetCurrentTime();
					// 3: play, 1: stop
					mPlayer.setState( (((Boolean)msg.obj).booleanValue() == true ? 3 : 1) );
					break;

					// -------------------------

				case NOTIFICATION_DEMO_MODE_TIMEOUT:

					// Force exit playing and stop
					String forceStop = "S*5****";

					// Send message
					BluePlayerActivity.this.sendMessage(forceStop);

					// Show demo version info
					showDialog(DIALOG_ID_BUY_PRO_VERSION);

					// The demo limit sends stop first, so the server halts before the purchase
					// dialog appears.
					break;

					// --------------------------

				case NOTIFICATION_TITLE_ICON_UPDATE:

					// arg2 0 clears the image, and any other value is a drawable id from
					// BlinkImageThread.
					mTitleIcon.setImageResource(msg.arg2);
					break;

					// -------------------------

				case NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE:

					// Show dialog advising blue server upgrade
					showDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
					// Posted either 5 s after an older version is reported or when no version
					// answer arrives within 10 s.
					break;

				} // !! end incoming message dispatcher

				break;

				// --------------------------------------------
			case BluetoothHandler.MESSAGE_STRING: // !!! STRING DATA RECEIVED

				// Wake up 
				synchronized (syncLinkedStatus) {


					// Completed strings are consumed only when the collector raised a waiting
					// flag; otherwise they are dropped here.
					if(mWaitingTrackFullInfo == true) {

						// The reply is stored as its '~' fields and displayed later, when command
						// "N" arrives.
						try {

							// Store information
							mCurrentTrackInfo = pendingStringArrayReceived((String)msg.obj);

						} catch(Exception e) {}

						// Update vars
						mWaitingTrackFullInfo = false;
						// Must dimiss server in order to allow bluetooth to receive more messages
						sendClearToSendNotification();
						// Stop if event is track information event
						break;
					}

					else if(mWaitingInfoTrackCurrentTime == true) {

						// Reported as **single byte in string**
						try {

							// Only the first '~' field is kept, and an empty answer is stored as
							// "0".
							mCurrentTrackTime = pendingStringArrayReceived((String)msg.obj)[0];
							if(mCurrentTrackTime.equals(""))
								mCurrentTrackTime = "0";
						} catch(Exception e) {}

						// Update vars
						mWaitingInfoTrackCurrentTime = false;
						// Must dimiss server in order to allow bluetooth to reveive more messages
						sendClearToSendNotification();
					}

					break;
				} // !! end sync
			}
		}
	};

	/**
	 * Reads a one-byte reply. If byte 1 equals the FS marker, byte 0 is returned as the value, for
	 * example {5, FS} → 5; otherwise the result is 0. The array must hold at least two bytes.
	 */
	int pendingByteReceived(byte[] dataReceived) {

		// Value is valid only when followed by a '"' marker byte
		if(dataReceived[1] == BlueServer.AsciiValue.FS)
			return(int)dataReceived[0];
		else
			return 0;
	}

	String[] pendingStringArrayReceived(String str) {

		// Fields are separated by '~'; text without a '~' yields a one-element array.
		return str.split("~"); 

	}

	// *********************************** PLAYER ACTIONS ***********************************

	@Override
	public View makeView() {

		// Supplies the two TextViews the status switcher alternates between, with 14 sp centered
		// text.
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(14);
		return t;
	}

	/**
	 * Only the track label is handled; other views return false so default handling continues.
	 */
	@Override
	public boolean onLongClick(View v) {

		boolean result = true;
		if(v.getId() == R.id.trackNameLabel) {

			// Without a link, the not-connected status and dialog are shown instead of the
			// favorites options.
			if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
				mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
				try {
					mUpdateStatusThread.interrupt();
				} catch (Exception e) { }
				mUpdateStatusThread = new StatusLabelRefresher();
				mUpdateStatusThread.start();

				// Restart status refresher
				new StatusLabelRefresher().start();	
				super.showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
			}

			// Favorite options are not shown while playing all favorites
			else if(! FaveFilesHandler.IsPlayingAll) {
				// Open Dialog
				super.showDialog(DIALOG_ID_LIST_ITEM_OPTION);
			}

		} else
			result = false;

		return result;
	}

	/**
	 * Called when the user changes the player's state. The server is told only when a link exists
	 * and media was reported. Otherwise the view is forced back to stop (1) and a dialog explains
	 * why.
	 */
	@Override
	public void onStateChanged(int newState) {

		if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
			mPlayer.setState(1);
			mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
			try {
				mUpdateStatusThread.interrupt();
			} catch (Exception e) { }
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();

			// Restart status refresher
			new StatusLabelRefresher().start();	
			super.showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
		} else if(! mMediaCreatedReported) {
			mPlayer.setState(1);
			mStatusLabelTextSwicther.setText("No media file available!");
			try {
				mUpdateStatusThread.interrupt();
			} catch (Exception e) { }
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();

			// Restart status refresher
			new StatusLabelRefresher().start();	
			super.showDialog(DIALOG_ID_INFO_NO_MEDIA_FILE_LOADED);
		} else {

			String notification = "";
			String msg = "";

			switch(newState) {
			// Play is 3, stop is 1 and pause is 2; they map to the "S*6", "S*5" and "S*7"
			// commands.
			case 3: // Play
				msg = "S*6****"; // PLAY
				sendMessage(msg);

				// Feedback
				notification = "playing now";
				break;
			// Marks a user stop during favorites playback, so the state report does not advance to
			// the next favorite.
			case 1: // Stop

				// Track favorite play state
				if(FaveFilesHandler.IsPlayingAll)
					FaveFilesHandler.IsStoppedByUser = true;

				msg = "S*5****"; // STOP
				sendMessage(msg);

				// Feedback
				notification = "stopped playing current track!";
				break;
			case 2: // Pause
				msg = "S*7****"; // PAUSE
				sendMessage(msg);
				// Feedback
				notification = "on pause...";
				break;
			}
			// Each outcome replaces the status text for 18 s.
			try {
				mUpdateStatusThread.interrupt();
			} catch (Exception e) { }
			mStatusLabelTextSwicther.setText(notification);
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();			

		}
	}

	/**
	 * Called when the wheel moves the track time. The same link and media guards as onStateChanged
	 * apply, but the player state is left unchanged.
	 */
	@Override
	public void onTimeChanged(int value) {

		if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
			mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
			try {
				mUpdateStatusThread.interrupt();
			} catch (Exception e) { }
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();

			// Restart status refresher
			new StatusLabelRefresher().start();	
			super.showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
		} else if(! mMediaCreatedReported) {
			mStatusLabelTextSwicther.setText("No media file available!");
			try {
				mUpdateStatusThread.interrupt();
			} catch (Exception e) { }
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();

			// Restart status refresher
			new StatusLabelRefresher().start();	
			super.showDialog(DIALOG_ID_INFO_NO_MEDIA_FILE_LOADED);
		} else {

			// Prepare value

			String val = String.valueOf(Math.abs(value));
			// Pads the magnitude to four digits: 7 → "0007", 42 → "0042", 123 → "0123". Because
			// these are separate ifs, a short value passes several of them.
			if(val.length() < 2)
				val = "000" + val;
			if(val.length() < 3)
				val = "00" + val;
			if(val.length() < 4)
				val = "0" + val;

			// **** SEND MESSAGE TO DEVICE ***
			String msg = "S";
			// The sign goes before command 9, so +7 is sent as "S+90007" and -7 as "S-90007"; zero
			// is sent as "S-90000".
			msg += (value > 0)? "+" : "-";
			msg += "9";
			msg += val;
			sendMessage(msg);		

		}

	}



	// ******************************************* ANIMATION THREADS DEFINITIONS **********************************


	class VerifyBlueServerVersionThread extends Thread {

		/**
		 * Sends the version query "V******" and waits 10 s. The answer arrives as command "S"
		 * (byte reply) followed by "T", which sets mVerifyVersionAnswerReceived.
		 */
		@Override
		public void run() {
			mVerifyVersionAnswerReceived = false;

			// Send Query Command
			String query = "V******";		
			sendMessage(query);

			try {
				// 10 sec await
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// Not relevant
			}
			// Notify if no answer have been received
			if(! mVerifyVersionAnswerReceived) {
				// No answer is treated as an outdated server, and the update dialog is posted.
				Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
				mHandler.sendMessage(id);
			}
		}

	}

	/**
	 * Cycles through the tip texts, posting one every delay ms to mHandler, which shows it only
	 * when no status text is active.
	 */
	class TipsRefresher extends Thread {

		// Update rate
		static final int DELAY_10_SEC = 0;
		/**
		 * Delay codes, not milliseconds; the constructor maps them to 10000, 15000 or 20000 ms.
		 */
		static final int DELAY_15_SEC = 1;
		static final int DELAY_20_SEC = 2;

		// tips
		private final String[] tips = { 
				"Use Menu button to start new connection",
				"Use volume keys to change media volume",
				"Long Press on track name,favorite tracks options",
				"Center position use as play/pause toggle button",
				"Long Press on center position to Stop player",
				"Full Screen mode selection in preferences menu",
				"Media Play auto start selection in preferences",
				"Scroll wheel to adjust track/video time",
				"Check Preferences menu for extra options" 

		};

		// ui handler
		private Handler h;
		// counter
		private int tipCounter;
		//delay time
		private int delay;

		// Constructor
		TipsRefresher(Handler uiHandler, int refreshDelay) {
			// Init
			this.h = uiHandler;
			// Any other code leaves delay at 0, which would post tips without pause.
			tipCounter = 0;
			// Set delay
			switch(refreshDelay) {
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

		@Override
		public void run() {

			Message msg;

			try {
				// The first tip goes out at once, and the counter wraps to 0 after the last tip.
				// The loop ends on interrupt or when the activity is destroyed.
				do  {

					// Show tip
					msg = h.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					msg.arg1 = NOTIFICATION_SHOW_NEXT_TIP;
					msg.obj = tips[tipCounter];
					h.sendMessage(msg);
					// Next
					tipCounter++;
					if(tipCounter >= tips.length)
						tipCounter = 0;

					// Sleep until triggeres again
					Thread.sleep(delay);

				} while(! mAppDestroyed);
				
			} catch (InterruptedException e) {}


		}

	}


	/**
	 * Counts seconds of play for app type 7 and posts the demo timeout after 20 of them.
	 */
	class DemoEffectProducerThread extends Thread {

		final int MAX_PLAY_TIME_SEC = 20;

		/**
		 * Seconds add up across all play periods, because pauses and stops do not reset the
		 * counter; only a timeout does.
		 */
		int triggerCounter = 0;

		public void run() {

			Message demoMode;

			while(true) {

				try {
					Thread.sleep(1000);

					// Count seconds while playing (3)
					if(mPlayer.getState() == 3) {
						// State 3 is play; each one-second tick in that state counts once.
						triggerCounter++;
					}

					// The exact comparison fires on the 20th counted second, then starts a new
					// count, so the limit recurs every further 20 s of play.
					if(triggerCounter == MAX_PLAY_TIME_SEC) {
						triggerCounter = 0;

						demoMode =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
						demoMode.arg1 = NOTIFICATION_DEMO_MODE_TIMEOUT;
						mHandler.sendMessage(demoMode);
					}

				}catch (Exception e) {}

				// Checked after each tick, so the thread ends within about a second of onDestroy.
				if(mAppDestroyed)
					break;

			}


		}
	}

	/**
	 * Handles the mute, next and previous buttons and the plain track label click; every action
	 * requires a live link.
	 */
	class ClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
				showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
			} 

			else if(v.getId() == R.id.muteBtn) {

				// Mute is a local toggle mirrored to the server: on sends "S+0****" and shows
				// mMutePicOff.
				mMuteOn = ! mMuteOn;

				// Change controller drawable
				mMuteBtn.setImageDrawable((mMuteOn) ? mMutePicOff : mMutePicOn);

				// Send adjust sound level command to server
				String val = (mMuteOn) ? "+" : "-";
				String mute = "S" + val + "0****";
				sendMessage(mute);

				try {
					mUpdateStatusThread.interrupt();
				} catch (Exception e) { }
				// Update Label
				mStatusLabelTextSwicther.setText("mute status change to " + String.valueOf(mMuteOn));
				mUpdateStatusThread = new StatusLabelRefresher();
				mUpdateStatusThread.start();						
			} 

			else if(v.getId() == R.id.nextBtn) {

				// Check if is playing favorite files
				if(FaveFilesHandler.IsPlayingAll) {
					// During favorites playback, next loads the following favorite locally instead
					// of sending the server's next command "S*3****".
					String files = FaveFilesHandler.playNextTrack();
					// null: the user has just stopped the favorites, as in the state report
					if(files == null)
						return;
					// An empty string means the favorites list ran out of tracks.
					if(files.equals(""))
						Toast.makeText(getApplicationContext(), "Faves List is empty!", Toast.LENGTH_SHORT).show();
					else {
						// Play next track
						Intent i = new Intent();
						i.putExtra("FILES_RECENT_PATH_LAST_SELECTED", files);
						onActivityResult(REQUEST_FILE_PATH, Activity.RESULT_OK, i);
					}
				} else {
					// Send 'next' command to server
					String next = "S*3****";
					sendMessage(next);
				}
			}
			else if(v.getId() == R.id.previousBtn) {

				// Check if is playing favorite files
				if(FaveFilesHandler.IsPlayingAll) {
					// Previous mirrors next, using "S*4****" outside favorites mode.
					String files = FaveFilesHandler.playPreviousTrack();
					if(files.equals(""))
						Toast.makeText(getApplicationContext(), "Faves List is empty!", Toast.LENGTH_SHORT).show();
					else {
						// Play previous track
						Intent i = new Intent();
						i.putExtra("FILES_RECENT_PATH_LAST_SELECTED", files);
						onActivityResult(REQUEST_FILE_PATH, Activity.RESULT_OK, i);
					}
				} else {
					// Send 'previous' command to server
					String previous = "S*4****";
					sendMessage(previous);
				}
			}
			else if(v.getId() == R.id.trackNameLabel) {
				// A plain click only re-enables the label; the favorites options come from the
				// long press.
				mTrackName.setEnabled(true);

			}

		}
	}

	/**
	 * Waits up to about 6 s for the playlist string requested with "S*I****", numbers each entry
	 * and opens PlaylistDisplayActivity for a choice.
	 */
	class GetPlaylistData extends Thread implements Runnable {

		private final int REFRESH_TIME = 200;
		/**
		 * WAIT_TIMEOUT/REFRESH_TIME is 30, so the loop gives up after 31 polls of 200 ms each.
		 */
		private final int WAIT_TIMEOUT = 6000;
		private int mmDeadlockBreaker = 0;

		ArrayList<String> mmPlaylistData = new ArrayList<String>();

		@Override
		public void run() {

			// Clear refresher
			BluetoothHandler.mNewStringReceived = false;			
			// The received-string flag is cleared first so an older string is not read as this
			// reply.
			while(true) {
				try {
					if(mmDeadlockBreaker++ > WAIT_TIMEOUT/REFRESH_TIME)
						break;

					Thread.sleep(REFRESH_TIME);

					if(BluetoothHandler.mNewStringReceived) {
						// Entries are '*'-separated and numbered from 1, for example "a*b" → "1 |
						// a", "2 | b".
						String[] tracks = BluetoothHandler.getStringBuffer().split("\\*");

						for(String item: tracks)
							mmPlaylistData.add(String.valueOf(mmPlaylistData.size() + 1) + " | " +  item);
						break;
					}
				} catch (InterruptedException e) {
					break;
				}
			}

			// Show Data and clear
			if(mmPlaylistData.size() != 0) {
				// The user's choice comes back as REQUEST_PLAYLIST_ITEM_SELECTION with the chosen
				// index.
				Intent showPlaylist = new Intent(BluePlayerActivity.this, PlaylistDisplayActivity.class);
				showPlaylist.putStringArrayListExtra("EXTRA_PLAYLIST_DATA", mmPlaylistData);
				startActivityForResult(showPlaylist, REQUEST_PLAYLIST_ITEM_SELECTION);
			}
			else {
				// Toasts must be shown from the UI thread
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "No data in playlist", 2000).show();
					}
				});
			}

			// Clears the flag and the list so the next request starts empty.
			BluetoothHandler.mNewStringReceived = false;
			mmPlaylistData.clear();
		}

	}


	/**
	 * Decodes the command frames queued by mHandler on its own thread, so protocol handling never
	 * blocks the UI.
	 */
	class MessageCollectorThread extends Thread implements Runnable {

		// Server Command properties
		private final int REFRESH_RATE = 200; // ms

		// Buffers: the UI handler adds frames and this thread polls them, so the queue is a
		// concurrent one
		private Queue<String> mmMsgQueue = new ConcurrentLinkedQueue<String>();

		@Override
		public void run() {

			// The outer loop restarts polling after any non-interrupt exception. Only an
			// interrupt, sent from onDestroy, ends the thread.
			while(true) {

				try {

					// Until is triggered by an interrupt
					while(true) {

						// One frame is handled per 200 ms tick, so a burst of frames drains over
						// several ticks.
						Thread.sleep(REFRESH_RATE);

						// Processing msg from server
						String newCmd = mmMsgQueue.poll();

						// Dispatch any new commands received
						if(newCmd != null) {

							// Separate 
							String command = newCmd.substring(1, 2);
							String action = newCmd.substring(2, 3);

							// Check if is commutation command
							if(command.equals("Q"))
								executeCommand(action);

						}
					}// !! end main while

				}

				catch (InterruptedException e) {
					// Thread trigger
					break;

				} catch (Exception e) {
					// Nothing to worry, just prevent thread dead if an exception is thrown
				}
			}


		}

		/**
		 * Scans the first size bytes for 4-byte frames and queues each one found; it returns
		 * whether any frame was found.
		 */
		public boolean addCommandToQueue(byte[] serverBytes, int size) {

			// A zero-length read adds nothing.
			if(size == 0)
				return false;

			boolean newMessageFound = false;
			// Convert bytes to string
			String serverMsg = new String(serverBytes, 0, size);
			// Every offset is checked, so several frames in one read are all queued.
			for(int i = 0; i < size; i++) {
				// A start byte near the end makes i + 3 or the substring run past the data; the
				// catch skips that offset.
				try {
					// Commands are framed by start (2) and end (3) bytes
					if((serverBytes[i] == 2) && 
							(serverBytes[i + 3] == 3)) {

						// Extract the 4 byte command
						String msg = serverMsg.substring(i, i + 4);
						newMessageFound = true;
						mmMsgQueue.add(msg);

					}
				} catch(Exception e) {
					// Exception overhead isnothing to worry about
				}
			}
			// Report back if new messages have been found
			return newMessageFound;
		}

		// Executes a server command
		private boolean executeCommand(String commVal) {
			// Commands with no branch return false before the acknowledgment, so the server gets
			// no "R******" for them.
			boolean commandRecognized = false;

			// Link confirmed. After 2 s the permission dialog closes, the linked flag is set under
			// its lock, and DEVICES_LINKED is posted to the UI.
			if(commVal.equals("0")) { // *SERVER CLIENT LINKED INFO MESSAGE RECEIVED

				new Thread() {

					@Override
					public void run()  {

						try {

							// Verify if dialog has been closed already by user in order to dismis it
							Thread.sleep(2000);
							// Dismissing an already closed dialog is harmless, so the null check
							// is the only guard.
							if(mCheckPermDialog != null)
								mCheckPermDialog.dismiss();
							// The watchdog and the cancel handler read this flag under the same
							// lock before dropping the connection.
							synchronized (syncLinkServerClient) {
								mServerAndClientLinked = true;
							}

							// Show Status
							Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
							id.arg1 = NOTIFICATION_DEVICES_LINKED;
							mHandler.sendMessage(id);

						} catch (InterruptedException e) {
							// Not worry
						}
					}
				}.start();

			}
			else if (commVal.equals("1")) { // **Received server disconnected payload confirmation

			} 
			else if (commVal.equals("2")) { // **Client Disconnected Info messaged received

				// The server announced it went offline; the UI is told and the local service
				// stopped.
				Log.e(TAG_MAIN_DEBUG, "**SERVER DISCONNECTED INFO MESSAGE RECEIVED!!!");

				// Show status
				Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.obj = "Server has been disconnected.";
				id.arg1 = NOTIFICATION_SERVER_OFF;
				mHandler.sendMessage(id);
				// Update Status
				mServerAndClientLinked = false;
				// Stop server
				mBlueService.stop();	


			}
			else if(commVal.equals("M")) { // ** Server sent Track Full Info

				// "M" opens a track info transfer: string reporting on, buffers cleared, and the
				// flag tells mHandler to store the next string.
				synchronized(syncLinkedStatus) {

					// Force reporting of strings;
					BluetoothHandler.setReportEndOfString(true);
					// Clear memory buffer
					BluetoothHandler.clearBufferCollections();
					// Update vars
					mWaitingTrackFullInfo = true;
				}
			}
			else if(commVal.equals("N")) { 

				// "N" closes the transfer and asks the UI to show the stored track info.
				synchronized(syncLinkedStatus) {

					// Disable reporting of strings;
					BluetoothHandler.setReportEndOfString(false);
					// Clear memory buffer
					BluetoothHandler.clearBufferCollections();
					// Update vars
					mWaitingTrackFullInfo = false;

					// Update UI Track Name
					Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					id.arg1 = NOTIFICATION_TRACK_INFO_UPDATE;
					mHandler.sendMessage(id);

				}

			}
			else if(commVal.equals("K")) { // ** Periodic sending of current track time

				// "K"/"L" work like "M"/"N" for the current time reply.
				synchronized(syncLinkedStatus) {

					// Force reporting of strings;
					BluetoothHandler.setReportEndOfString(true);
					// Clear memory buffer
					BluetoothHandler.clearBufferCollections();
					// Update vars
					mWaitingInfoTrackCurrentTime = true;
				}

			}
			else if(commVal.equals("L")) {

				synchronized(syncLinkedStatus) {

					// Disable reporting of strings;
					BluetoothHandler.setReportEndOfString(false);
					// Clear memory buffer
					BluetoothHandler.clearBufferCollections();
					// Update vars
					mWaitingInfoTrackCurrentTime = false;

					// Update UI Track Time
					Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					id.arg1 = NOTIFICATION_TRACK_TIME_UPDATE;
					mHandler.sendMessage(id);

				}

			}
			else if(commVal.equals("O")) {

				// "O" makes the next byte message a player state; "P" cancels that wait.
				synchronized(syncLinkedStatus) {

					// Clear memory buffer
					BluetoothHandler.clearBufferCollections();
					// Update vars
					mWaitingPlayerStateInfo = true;
				}

			}
			else if(commVal.equals("P")) {

				synchronized(syncLinkedStatus) {

					// Clear memory buffer
					BluetoothHandler.clearBufferCollections();
					// Update vars
					mWaitingPlayerStateInfo = false;

				}

			}
			else if(commVal.equals("H")) {

				// "H" means the server opened the file. The flag ends the file-load poll, and the
				// UI adjusts to the auto-start preference.
				synchronized(mSyncTransmission) {
					// Signal creation of media player to UI
					mMediaCreatedReported = true;

					Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					id.arg1 = NOTIFICATION_AUTO_START_UI_ADJUST;
					id.obj = prefs.getBoolean("CAT_ENHANCED_PREF_PLAYER_AUTO_START", true);
					mHandler.sendMessage(id);					

				}

			}
			else if(commVal.equals("I")) {

				// "I" reports a missing file and "J" a file that could not be opened; both end the
				// file-load poll with cleanup.
				synchronized(mSyncTransmission) {
					// Signal missing file to UI
					mFileNotExistReported = true;
				}

			}
			else if(commVal.equals("J")) {

				synchronized(mSyncTransmission) {
					// Signal locked file to UI
					mFileCouldNotBeOpenReported = true;
				}

			}
			else if(commVal.equals("S")) {

				// "S" makes the next byte message the server version number.
				synchronized(syncLinkedStatus) {

					// Update vars
					mWaitingBlueServerVersion = true;

				}

			}
			else if(commVal.equals("T")) {

				// "T" ends the version transfer. Its arrival also satisfies
				// VerifyBlueServerVersionThread's 10 s check.
				mVerifyVersionAnswerReceived = true;
				synchronized(syncLinkedStatus) {

					// Update vars
					mWaitingBlueServerVersion = false;

					// The phone keeps the highest version seen, starting from
					// BLUE_SERVER_LATEST_VERSION. A lower reported value posts the update dialog
					// after 5 s, and a higher one is stored.
					long versionRefInPhone = prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION);

					// Check if information correct
					if (mCurrentBlueServerVersionInfo < versionRefInPhone) {

						Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
						id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
						mHandler.sendMessageDelayed(id, 5000);

					}
					// Update information in phone in case has changed on pc side
					else if (mCurrentBlueServerVersionInfo > versionRefInPhone) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("VERSION_INSTALLATED_IN_PC", mCurrentBlueServerVersionInfo);
						editor.commit();						
					}
					// Reset version info variable.
					mCurrentBlueServerVersionInfo = -1;

				}
			} 
			else
				return commandRecognized;

			// Dismiss process on server to allow bluetooth input stream to receive more transmissions
			sendClearToSendNotification();

			// Every recognized command, including the empty "1" branch, ends with the
			// acknowledgment that lets the server send more.
			return true;
		}


	}

	/**
	 * Posted on mHandler. Each run asks the first ad SDK for the next banner and reschedules
	 * itself until the activity is destroyed.
	 */
	class LoadNextAdds implements Runnable {

		@Override
		public void run() {

			if(! mAppDestroyed) {
				try {
					// Check if can load add
					if(Util.checkInternetConnection(BluePlayerActivity.this))
						((MobFoxView)BluePlayerActivity.this.findViewById(R.id.mobfoxContent)).loadNextAd();
					else {
						// Without internet, both sources are marked unavailable, which hides the
						// ad area.
						mAddsAvailable[ADDS_ADMOB] = mAddsAvailable[ADDS_MOBFOX] = false;
						mHandler.post(new SetAddsVisibility());
					}
					// Reload adds
					mHandler.postDelayed(this, ADDS_REFRESH_RATE);
				}catch(Exception e) {
					// Not critical
				}
			}

		}

	}

	/**
	 * Shows a status text for 18 s, then posts NOTIFICATION_STATUS_SHOW_END. An interrupt before
	 * then cancels the blanking.
	 */
	class StatusLabelRefresher extends Thread {

		// Show time of 18sec
		private static final int SHOW_TIME = 18000;
		public void run() {

			// Show status
			try {

				Thread.sleep(SHOW_TIME);
				Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				msg.arg1 = NOTIFICATION_STATUS_SHOW_END;
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) { }

		}
	};

	class ModeCheckerThread extends Thread {

		private ImageView mode = null;

		public void run() {

			// Reads the mode indicator view. Icon changes are posted to mHandler, which runs them
			// on the UI thread.
			mode = (ImageView)BluePlayerActivity.this.findViewById(R.id.modeImg);
			mode.setImageDrawable(null);

			// Initial delay
			try {
				// First refresh after 10 s, then every 5 s until the activity is destroyed.
				Thread.sleep(10000);
			} catch (Exception e) {  }

			do {

				try {
					Thread.sleep(5000);

					// The service state is compared with the literal 3; the icon updates only
					// then.
					if((3 == mBlueService.getState()) && (! mAppDestroyed)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Favorites take precedence over playlist, and playlist over
								// single file, in choosing the mode icon.
								if(FaveFilesHandler.IsPlayingAll) {
									// show drawable
									mode.setImageResource(R.drawable.indicator_faves);
								}
								else if(mCurrentMediaIsPlaylist) {
									// show drawable
									mode.setImageResource(R.drawable.indicator_playlist);
								} 
								else {
									// show drawable
									mode.setImageResource(R.drawable.indicator_single);
								}
							}


						});
					}
				} catch (Exception e) {
				}

			} while(! mAppDestroyed);			

			// Release object
			mode = null;
		}
	};

	/**
	 * Lets background threads change a progress dialog's text by posting this to mHandler.
	 */
	class DialogMessageUpdateRunnable implements Runnable {

		ProgressDialog mDialog;
		String mMessage;

		public DialogMessageUpdateRunnable(ProgressDialog d, String msg) {
			mDialog = d;
			mMessage = msg;
		}

		@Override
		public void run() {

			mDialog.setMessage(mMessage);
		}
	};

	// ---------------------------- DIALOGS ----------------------------------

	static ProgressDialog mDialogCreatingMP = null;

	/**
	 * Shared cancel listener for the progress dialogs, told apart by the id given at construction.
	 */
	class DialogCancelHandler implements DialogInterface.OnCancelListener {

		int mmID;

		public DialogCancelHandler(int dialogID) {
			mmID = dialogID;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			switch(mmID) {

			// Nothing extra is done when the file-loading dialog is cancelled.
			case DIALOG_ACQUIRING: 

				break;

			case DIALOG_CONNECTING:

				// Cancelling while connecting drops the link unless the server has already
				// confirmed it.
				synchronized(syncLinkServerClient) {
					if(! mServerAndClientLinked) {
						mServerAndClientLinked = false;
						mBlueService.stop();
					}
				}
				break;
			}

		}

	}

	// ---------------------------- RECEIVERS ----------------------------------

	class BluetoothStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// -1 is returned when the broadcast lacks the state extra, and it matches neither
			// case.
			final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

			switch(bluetoothState) {
			// Once the adapter is on, the enabling spinner closes.
			case BluetoothAdapter.STATE_ON:
				// Dismiss wait dialog
				if(mDialogEnablingBT != null)
					mDialogEnablingBT.dismiss();
				break;
			// When the adapter turns off while this screen lives, the service stops and the
			// adapter is turned back on 1 s later.
			case BluetoothAdapter.STATE_OFF:
				mDialogEnablingBT = null;
				// Stop service
				mBlueService.stop();
				// Enable bluetooth adapter
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						enableBluetoothAdapter();
					}
				}, 1000);

				break;
			}
		}
	}

	/**
	 * Alternates the title icon between blank and mRes every mRate ms until interrupted or the
	 * activity is destroyed.
	 */
	class BlinkImageThread extends Thread {

		ImageView mImg;
		int mRes;
		int mRate;

		public BlinkImageThread(ImageView img, int res, int blinkRate) {
			mImg = img;
			mRes = res;
			mRate = blinkRate;
		}

		public void run() {

			Message newIcon;
			int currentResId;
			// The first tick sets isShowing true and sends arg2 0, so the icon starts blank and
			// then shows mRes on the next tick.
			boolean isShowing = false;

			try {

				do {

					Thread.sleep(mRate);
					if(mAppDestroyed)
						break;
					if(isShowing)
						isShowing = false;
					else
						isShowing = true;
					currentResId = (isShowing ? R.drawable.offline_icon : mRes);
					newIcon = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					newIcon.arg1 = NOTIFICATION_TITLE_ICON_UPDATE;
					newIcon.arg2 = isShowing ? 0 : currentResId;
					mHandler.sendMessage(newIcon);

				} while(true);

			} catch (InterruptedException e) { }

		}

	}

	public class SetAddsVisibility implements Runnable {

		@Override
		public void run() {

			try {

				// With neither source available, the flipper moves to child 2 and is hidden.
				// Otherwise the first SDK's child 0 wins over child 1.
				if((! mAddsAvailable[0]) && (! mAddsAvailable[1])) {
					// Show logo image
					((ViewFlipper)BluePlayerActivity.this.findViewById(R.id.adsFlipper)).setDisplayedChild(2);
					((ViewFlipper)BluePlayerActivity.this.findViewById(R.id.adsFlipper)).setVisibility(android.view.View.GONE);
				}
				else {

					// Show adds view
					if(mAddsAvailable[ADDS_MOBFOX]) {

						// Show content
						((ViewFlipper)BluePlayerActivity.this.findViewById(R.id.adsFlipper)).setVisibility(android.view.View.VISIBLE);						
						((ViewFlipper)BluePlayerActivity.this.findViewById(R.id.adsFlipper)).setDisplayedChild(0);
					}
					else if(mAddsAvailable[ADDS_ADMOB]) {

						// Show content
						((ViewFlipper)BluePlayerActivity.this.findViewById(R.id.adsFlipper)).setVisibility(android.view.View.VISIBLE);
						((ViewFlipper)BluePlayerActivity.this.findViewById(R.id.adsFlipper)).setDisplayedChild(1);
					}

				}

			}catch(Exception e) { }

		}


	}

	// -------------------------- ADDS -----------------------------------------

	// ---------------------------------------------- MOBFOX --------------------------------------------------

	@Override
	public void bannerLoadSucceeded() {
		// A banner from the first SDK is always preferred; this flag alone is enough to show child
		// 0.
		mAddsAvailable[ADDS_MOBFOX] = true;
		mHandler.post(new SetAddsVisibility());
	}

	@Override
	public void noAdFound() {

		// Without a first-SDK banner, the second SDK is asked. If that request throws, the area is
		// re-evaluated at once, and otherwise its callbacks re-evaluate it.
		mAddsAvailable[ADDS_MOBFOX] = false;

		// Interact
		try {
			((AdView)BluePlayerActivity.this.findViewById(R.id.admobContent)).loadAd(new AdRequest());
		}catch(Exception e) {
			mHandler.post(new SetAddsVisibility());
		}

	}

	@Override
	public void bannerLoadFailed(RequestException arg0) {

		// A failed request falls back the same way as no ad found.
		mAddsAvailable[ADDS_MOBFOX] = false;

		// Interact
		try {
			((AdView)BluePlayerActivity.this.findViewById(R.id.admobContent)).loadAd(new AdRequest());
		}catch(Exception e) {
			mHandler.post(new SetAddsVisibility());
		}
	}

	// ----------------------------------------------------------------------------------------------------------

	// -------------------------------------------- ADMOB -------------------------------------------------------

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

		// The second SDK's result is recorded and the visibility recomputed. Its banner shows only
		// while the first SDK has none.
		mAddsAvailable[ADDS_ADMOB] = false;
		mHandler.post(new SetAddsVisibility());
	}

	@Override
	public void onReceiveAd(Ad arg0) {

		mAddsAvailable[ADDS_ADMOB] = true;
		mHandler.post(new SetAddsVisibility());
	}

	// ----------------------------------------------------------------------------------------------------------

	private void initAdvertisement(boolean delayStart) {

		// The first ad request waits 35 s when delayStart is true and 5 s otherwise. onCreate
		// passes true.
		int delayMillis = (delayStart) ? 35000 : 5000;

		// Both sources start unavailable and the area is hidden until a callback reports a banner.
		mAddsAvailable[ADDS_MOBFOX] = mAddsAvailable[ADDS_ADMOB] = false;
		((ViewFlipper)super.findViewById(R.id.adsFlipper)).setDisplayedChild(1);
		((ViewFlipper)super.findViewById(R.id.adsFlipper)).setVisibility(android.view.View.GONE);

		// MOBFOX
		((MobFoxView)super.findViewById(R.id.mobfoxContent)).setBannerListener(this);
		// ADMOB
		((AdView)super.findViewById(R.id.admobContent)).setAdListener(this);

		// Start adds updater
		mHandler.postDelayed(mLoadAddsThread, delayMillis);			

	}
}
