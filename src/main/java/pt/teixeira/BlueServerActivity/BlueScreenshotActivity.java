/*
 * Turns the phone into a touch pad and screen capture client for a PC server reached over
 * Bluetooth. The pad sends mouse moves, clicks and wheel steps, asks for a full or area
 * screenshot, shows the returned PNG, and lets the user save, mail, browse and delete captures on
 * external storage. Outgoing commands all pass through sendMessage, which frames an ASCII string
 * between STX and ETX bytes. Incoming data reaches mHandler, which queues 4-byte STX/ETX command
 * frames for MessageCollectorThread; that thread runs them off the UI thread and answers most of
 * them with the clear-to-send "R******". The link only counts once the server's permission query
 * "Q0" is handled, and that starts a version check. mCaptureState tracks the capture steps, the
 * enabled pattern of the three function buttons doubles as the operation mode, and switchPanel
 * with onAnimationEnd swaps button panels after a fade-out ends.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.FileHandler;
import pt.teixeira.ImageHandler;
import pt.teixeira.R;
import pt.teixeira.Util;
import pt.teixeira.View.MousePad;

/**
 * Implements the pad, scroll bar, animation, touch and media-completion callbacks itself, so every
 * listener registered in initViews, initVars and performCameraShotSound points back at this
 * instance and shares its fields with mHandler and the worker threads.
 */
public class BlueScreenshotActivity extends Activity implements MousePad.OnPadActionListener, Animation.AnimationListener,
		View.OnTouchListener, MediaPlayer.OnCompletionListener, MousePad.OnScrollBarActionListener {

	// *** final vars ***
	private static final int NOTIFICATION_SERVER_OFF = 0;
	/**
	 * The NOTIFICATION_ values travel in arg1 of a HANDLER_MESSAGE_NOTIFICATION_ID message, which
	 * lets worker threads ask mHandler to change views on the UI thread.
	 */
	private static final int NOTIFICATION_DEVICES_LINKED = 1;
	private static final int NOTIFICATION_PAD_SCROLL_BAR_MOVED = 2;
	private static final int NOTIFICATION_SCREENSHOT_UPDATE = 3;
	private static final int NOTIFICATION_SCREENSHOT_FAILURE = 4;
	private static final int NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE = 99;

	/**
	 * mHandler uses this what value to tell its own notifications apart from BluetoothHandler
	 * messages; the inner switch on arg1 then picks the notification.
	 */
	public static final int HANDLER_MESSAGE_NOTIFICATION_ID = 0;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog. DIALOG_ID_CONNECTING has no case
	 * there; it only tags the permission progress dialog for DialogCancelHandler.
	 */
	private static final int DIALOG_ID_BUY_PRO_VERSION = 0;
	private static final int DIALOG_ID_INFO_NOT_CONNECTED = 1;
	private static final int DIALOG_ID_EXIT = 3;
	private static final int DIALOG_ID_NO_BLUETOOTH = 10;
	private static final int DIALOG_ID_BLUE_SERVER_VERSION = 2;
	private static final int DIALOG_ID_CONNECTING = 20;
	private static final int DIALOG_ID_UPDATE_BLUE_SERVER = 50;

	/**
	 * No field stores the mode: getOperationMode derives it from which function buttons are
	 * enabled.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_SCREEN_SHOT = 1;
	private static final int MODE_AREA_CAPTURE = 2;
	private static final int MODE_VIEW_FILES = 3;

	/**
	 * Ids used by switchPanel and getCurrentPanelID; PANEL_NONE means no button panel is visible,
	 * or none should be shown next.
	 */
	private static final int PANEL_NONE = -1;
	private static final int PANEL_MAIN = 0;
	private static final int PANEL_AREA_OPTIONS = 1;
	private static final int PANEL_FILE_OPTIONS = 2;

	/**
	 * Folder on external storage where saveCaptureToDisk writes captures and getScreenshotPath
	 * lists them.
	 */
	private static final String STORAGE_FOLDER_NAME = "screenshots";

	// *** constants ***
	private static boolean D = false; // set to FALSE to remove all debug messages
	private static String D_TAG_ACT = "ACTIVITY METHODS";
	private static String D_TAG_MSG_COLLECT = "MESSAGE COLLECTOR THREAD";
	private static String D_TAG_HDL = "HANDLER MESSAGES";
	private static String D_TAG_DG_CANCEL = "DIALOG DISMISS";

	/**
	 * Steps of a capture, held in mCaptureState. The values must stay consecutive and in this
	 * order, because the code advances with mCaptureState++ and cancelAreaCapture tests
	 * mCaptureState >= STATE_SELECT_START.
	 */
	private static class Capture {
		public static final int STATE_NONE = 0;
		public static final int STATE_MOVE_POINTER = 1;
		public static final int STATE_SELECT_START = 2;
		public static final int STATE_SELECT_END = 3;
		public static final int STATE_DRAG_START = 4;
		public static final int STATE_DRAG_END = 5;
	};

	// *** variables ***
	private static final int REQUEST_CONNECT_DEVICE = 0;

	// PREFERENCES
	private SharedPreferences prefs = null;
	boolean mAppDestroyed = false;

	/**
	 * Read from the EXTRA_APP_NAME intent extra. 0 closes the activity in onCreate, 11 replaces
	 * the file functions with the DIALOG_ID_BUY_PRO_VERSION dialog, and the value is passed on to
	 * the preferences screen.
	 */
	private int mBlueServerAppType = 0;
	/**
	 * Version byte taken from the reply that follows a "QS" command. -1 means none has been
	 * received; it is set back to -1 after each "QT" comparison.
	 */
	private int mCurrentBlueServerVersionInfo = -1;
	/**
	 * Cleared when VerifyBlueServerVersionThread starts and set by the "QT" command. If it is
	 * still false when that thread's 10 second wait ends, the update dialog is shown.
	 */
	private boolean mVerifyVersionAnswerReceived = false;

	private Vibrator mVibrator = null;
	private MediaPlayer mSound = null;

	// *** user preferences ***
	private float mPadSensivityAdjustFactor = MousePad.PAD_SPEED_HIGH;
	private boolean mFullScreenMode = false;
	private boolean mShowPointer = true;

	/**
	 * Current capture step, see Capture. It is changed on the UI thread and also reset to
	 * STATE_NONE by the collector thread on a "QQ" command.
	 */
	private int mCaptureState = Capture.STATE_NONE;

	/**
	 * onTouch feeds it only from the screenshot view, so its flings browse saved captures.
	 */
	GestureDetector mGestureFlingDetector = null;

	// *** layout components ***
	private MousePad mPadLayout = null;
	private ImageView mScreenshotView = null;
	private TextView mMessageBoard = null;
	// *** functions (main buttons) ***
	private ImageButton mButtonScreenShot = null;
	private ImageButton mButtonAreaCapture = null;
	private ImageButton mButtonViewFiles = null;
	/**
	 * A single button that saves in the capture modes and deletes in file view. Its icon is
	 * swapped to match, and onFunctionButtonClick chooses the action from getOperationMode.
	 */
	private ImageButton mButtonSaveDeleteFiles = null;

	// *** panels ***
	private LinearLayout mPanelMainButtons = null; // panel with main buttons
	private LinearLayout mPanelOptionButtons = null; // panel with file options
	private LinearLayout mPanelAreaCaptureButtons = null; // panel with action
															// and return
															// button

	// *** Animations ***
	private Animation mAnimShow = null;
	/**
	 * Only mAnimHide and mAnimZoomOutFade have this activity as listener, because onAnimationEnd
	 * finishes the message hide and the panel swap that they start.
	 */
	private Animation mAnimHide = null;

	private Animation mAnimSlideFromLeft = null;
	private Animation mAnimSlideFromRight = null;

	private Animation mAnimZoomIn = null;
	private Animation mAnimZoomInFade = null;
	private Animation mAnimZoomOutFade = null;

	// *** Bluetooth ***
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created once in onResume with mHandler, so link state changes, device names, failures, read
	 * data and images all come back as messages to mHandler.
	 */
	private BluetoothHandler mBlueService = null;
	private BluetoothStateReceiver mReceiverBtState = null;

	private String mConnectedDeviceName = null;
	private String mAttemptToConnectDeviceName = "";
	/**
	 * True between a "QS" command and the next data read. In that window mHandler takes the
	 * received bytes as the version reply instead of command frames.
	 */
	private boolean mWaitingBlueServerVersion = false;
	/**
	 * Set only once the server's "Q0" permission query is handled. While it is false, the 15
	 * second connect watchdog and the connecting dialog's cancel handler both stop the link. Most
	 * writes hold syncLinkServerClient.
	 */
	private boolean mServerAndClientLinked = false;

	private ProgressDialog mDialogEnablingBT = null;
	private ProgressDialog mDialogServerPermission = null;
	/**
	 * Non-cancelable while a capture is on its way. It closes when the image is shown or the
	 * capture fails, or else after a 30 second fallback.
	 */
	private ProgressDialog mDialogRetrieveScreenshot = null;

	// *** multi-thread messaging classes ***
	ThreadShowNewMessage mMsgInformer = null;
	/**
	 * Holds the 15 second connect watchdog so that an unable-to-connect failure can interrupt it.
	 */
	Thread mAutoConnectDialogThread = null;
	/**
	 * Created with the activity, started by the first onResume, and interrupted in onDestroy.
	 */
	MessageCollectorThread mMsgCollector = new MessageCollectorThread();

	// *** acknowledge ***
	Object syncLinkedStatus = new Object();
	/**
	 * syncLinkedStatus serialises the version handshake and image stream handling between mHandler
	 * and the collector thread; syncLinkServerClient guards mServerAndClientLinked.
	 */
	Object syncLinkServerClient = new Object();

	// *** animation ***
	int mNextPanelID = PANEL_NONE;
	/**
	 * switchPanel writes both ids and onAnimationEnd reads them when the fade-out ends: the last
	 * panel is hidden, then the next one is shown.
	 */
	int mLastPanelID = PANEL_NONE;

	// *** Screenshot images & control ***
	private static Bitmap mScreenshotBmp = null;
	private static Drawable mScreenshotDrawable = null;
	private static ArrayList<String> mScreenshotFilePaths = new ArrayList<String>();
	/**
	 * Index into mScreenshotFilePaths of the capture shown in file view. Flings wrap it around,
	 * and deleting a file moves it back by one.
	 */
	private static int mScreenshotFilePathIndex = 0; // used to slide picture
													// frames

	// *** handler ***
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_NOTIFICATION_ID:
				switch (msg.arg1) {
				case NOTIFICATION_SERVER_OFF:
					if (mMsgInformer != null) {
						mMsgInformer.interrupt();
					}
					mMsgInformer = new ThreadShowNewMessage("Server Connection Terminated!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
					mMsgInformer.start();
					break;

				case NOTIFICATION_DEVICES_LINKED:
					if (mMsgInformer != null) {
						mMsgInformer.interrupt();
					}
					mMsgInformer = new ThreadShowNewMessage("succefully connected to " + mConnectedDeviceName,
							ThreadShowNewMessage.SHOW_TIME_NORMAL);
					mMsgInformer.start();
					// Once the server has granted the link, the phone vibrates for one second and
					// the version check starts.
					mVibrator.vibrate(1000);
					new VerifyBlueServerVersionThread().start();
					break;

				case NOTIFICATION_PAD_SCROLL_BAR_MOVED: {
					// mouse wheel command: scroll direction and fixed step
					String vFling = "F+00" + ("true".equals(msg.obj.toString()) ? "+" : "-") + "05";
					// msg.obj is the Boolean directionUp from onScrollBarChange, so an upward move
					// sends "F+00+05" and a downward one "F+00-05".
					BlueScreenshotActivity.this.sendMessage(vFling);
					break;
				}

				case NOTIFICATION_SCREENSHOT_UPDATE: // image update
					try {
						// mScreenshotBmp was decoded by the MESSAGE_IMAGE case before the "Q7"
						// end-of-stream command posted this update. Running out of memory falls
						// back to the plain bitmap; any other failure leaves the view empty.
						mScreenshotDrawable = new BitmapDrawable(ImageHandler.getRefectedImage(mScreenshotBmp, 4));
					} catch (OutOfMemoryError e) {
						if (D)
							Log.e("HANLDER", "*** OUT OF MEMORY WHEN SLIDE STARTED NOTIFICATION RECEIVED!!! ****");
						// force a low quality image
						mScreenshotDrawable = new BitmapDrawable(mScreenshotBmp);
					} catch (Exception e) {
						if (D)
							Log.e("HANLDER", "*** OUT OF MEMORY WHEN SLIDE STARTED NOTIFICATION RECEIVED!!! ****");

						mScreenshotDrawable = null;
					}
					mScreenshotView.setImageDrawable(mScreenshotDrawable);
					if (D)
						Log.e("HANDLER", "SCREEN SHOT PICTURE UPDATED");

					// The pad is hidden and the scroll bar set visible again, since area mode may
					// have hidden it.
					mPadLayout.setScrollBarVisibility(View.VISIBLE);
					mPadLayout.setVisibility(View.GONE);
					mScreenshotView.startAnimation(mAnimZoomIn);
					if (mDialogRetrieveScreenshot != null) {
						mDialogRetrieveScreenshot.dismiss();
						mDialogRetrieveScreenshot = null;
					}
					// With all three buttons enabled getOperationMode gives MODE_NONE, so the
					// save/delete button now saves this capture instead of deleting a file.
					setGroupButtonEnableState(true, true, true);
					switchPanel(getCurrentPanelID(), PANEL_FILE_OPTIONS);
					break;

				case NOTIFICATION_SCREENSHOT_FAILURE:
					mPadLayout.setScrollBarVisibility(View.VISIBLE);
					mPadLayout.setVisibility(View.GONE);
					mCaptureState = Capture.STATE_NONE; // reset capture state to
														// enable
														// recursive operation
					if (mDialogRetrieveScreenshot != null) {
						mDialogRetrieveScreenshot.dismiss();
						mDialogRetrieveScreenshot = null;
					}
					if (mMsgInformer != null) {
						mMsgInformer.interrupt();
					}
					mMsgInformer = new ThreadShowNewMessage("Warning: Failed to capture!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
					mMsgInformer.start();
					setGroupButtonEnableState(true, true, true);
					switchPanel(getCurrentPanelID(), PANEL_MAIN);
					break;

				case NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE:
					showDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
					break;
				}
				break;

			case BluetoothHandler.MESSAGE_STATE_CHANGE: // bluetooth connection state change
				if (D)
					Log.e(D_TAG_HDL, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothHandler.STATE_CONNECTING: // waiting for server permission
					mDialogServerPermission = new ProgressDialog(BlueScreenshotActivity.this);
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
						if (D)
							Log.e(D_TAG_HDL, ex.getMessage());
					}
					// also starts a thread that checks for server permission
					// confirmation
					// IF SERVER FAILS TO FEED ACKNOWLEDGE THE PROGRESS DIALOG
					// IS DISMISS
					// AND CONNECTION IS TERMINATED
					mAutoConnectDialogThread = new Thread() {
						public void run() {
							try {
								// The "Q0" permission query must set mServerAndClientLinked within
								// 15 seconds, including the 2 second delay in executeCommand, or
								// the link is stopped.
								Thread.sleep(15000);
								// if variable is still false means connection
								// failed
								synchronized (syncLinkServerClient) {
									if (mServerAndClientLinked == false) {
										if (mDialogServerPermission != null) {
											mDialogServerPermission.dismiss();
										}
										mServerAndClientLinked = false;
										mBlueService.stop();
									}
								}
							} catch (InterruptedException e) {
								// Interrupted by an unable-to-connect failure, which has already
								// ended the attempt, so only the dialog is closed.
								if (mDialogServerPermission != null) {
									mDialogServerPermission.dismiss();
								}
								mServerAndClientLinked = false;
							}
						}
					};
					mAutoConnectDialogThread.start();
					break;

				case BluetoothHandler.STATE_CONNECTED: { // connected: tell the server this client is online
					// Command strings are seven characters: "B+08***" marks this client online,
					// and the "B-08***" sent in onDestroy and before switching devices marks it
					// offline.
					String msgOnline = "B+08***";
					BlueScreenshotActivity.this.sendMessage(msgOnline);
					break;
				}
				}
				break;

			case BluetoothHandler.MESSAGE_READ: // data read from the bluetooth link
				// arg1 is the number of bytes read. The lock keeps this test of
				// mWaitingBlueServerVersion consistent with the "QS" and "QT" handlers on the
				// collector thread.
				synchronized (syncLinkedStatus) {
					byte[] readBuf = (byte[]) msg.obj;
					if (D)
						Log.e(D_TAG_HDL, "NEW MESSAGE FROM BLUETOOTH HANDLER");

					if (mWaitingBlueServerVersion) {
						// -1 means the reply had no FS marker. The break drops this read entirely,
						// so no command frames in it are queued.
						int result = pendingByteReceived(readBuf);
						if (result == -1) {
							if (D)
								Log.e("SERVER VERSION = ", "NOT RECEIVED YET");
							break;
						}
						mCurrentBlueServerVersionInfo = result;
						if (D)
							Log.e("SERVER VERSION = ", String.valueOf(mCurrentBlueServerVersionInfo));
						mWaitingBlueServerVersion = false;
						// The version byte is answered with a clear-to-send, as images and handled
						// commands are.
						sendClearToSendNotification();
					} else {
						if (D)
							Log.e(D_TAG_HDL, "DATA RECEIVED in HANDLER");
						// queue received commands for the background collector
						mMsgCollector.addCommandToQueue(readBuf, msg.arg1);
					}
				}
				break;

			case BluetoothHandler.MESSAGE_DEVICE_NAME: // connected device name
				// The name arrives in the message's data bundle under "device_name" and is shown
				// in the linked and link-lost messages.
				mConnectedDeviceName = msg.getData().getString("device_name");
				break;

			case BluetoothHandler.MESSAGE_LINK_FAILURE: // connection concluded
				switch (msg.arg1) {
				case 0: // unable to connect
					try { // thread may not exist yet
						mAutoConnectDialogThread.interrupt();
					} catch (Exception e) {
					}
					if (mMsgInformer != null)
						mMsgInformer.interrupt();
					mMsgInformer = new ThreadShowNewMessage("unable to connect to " + mAttemptToConnectDeviceName,
							ThreadShowNewMessage.SHOW_TIME_NORMAL);
					mMsgInformer.start();
					// The pattern starts with a 100 ms pause and then gives three 100 ms buzzes;
					// -1 means it does not repeat.
					mVibrator.vibrate(new long[] { 100, 100, 100, 100, 100, 100 }, -1);
					break;

				case 1: // active link lost
					if (mMsgInformer != null)
						mMsgInformer.interrupt();
					mMsgInformer = new ThreadShowNewMessage("connection with " + mConnectedDeviceName + " stopped",
							ThreadShowNewMessage.SHOW_TIME_NORMAL);
					mMsgInformer.start();
					mVibrator.vibrate(new long[] { 100, 100, 100, 100, 100, 100 }, -1);
					break;
				}
				break;

			case BluetoothHandler.MESSAGE_IMAGE: // screenshot image data
				byte[] pngBuffer = (byte[]) msg.obj;
				try {
					// If decoding runs out of memory, mScreenshotBmp keeps its old value.
					// decodeByteArray returns null for data it cannot decode. Either way the image
					// is only shown once "Q7" arrives.
					mScreenshotBmp = BitmapFactory.decodeByteArray(pngBuffer, 0, pngBuffer.length);
				} catch (OutOfMemoryError e) {
					if (D)
						Log.e("HANDLER", "FAILED TO LOAD BITMAP");
				}
				// Sent whether or not decoding worked.
				sendClearToSendNotification();
				break;
			}
		}
	};

	// *** (activity) lifecycle callbacks ***
	public void onCreate(Bundle savedInstanceState) {
		// init class-scope vars
		mAppDestroyed = false;

		// requestWindowFeature has to come before setContentView, or the window throws.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blue_screenshot_main);

		// get local bluetooth port
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (BluetoothAdapter.getDefaultAdapter() == null) // registers if
															// bluetooth
															// hardware missing
		{
			showDialog(DIALOG_ID_NO_BLUETOOTH);
		} else {

			// manages app behavior switch
			mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);

			// Without the EXTRA_APP_NAME extra the type stays 0 and the activity closes at once,
			// before preferences, views or the receiver are set up.
			if (mBlueServerAppType == 0) {
				finish();
			} else {

				// get preferences
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				loadPreferences();

				// Views and animations are set up before the receiver is registered and before
				// onResume creates the link service, because the handler and listeners use these
				// fields without null checks.
				initViews();
				initVars();

				// create broadcast receiver to check for BT adapter state
				// changes
				IntentFilter filter = new IntentFilter();
				// The literal is the action string of BluetoothAdapter.ACTION_STATE_CHANGED;
				// BluetoothStateReceiver reacts when the adapter turns on or off.
				filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
				mReceiverBtState = new BluetoothStateReceiver();
				registerReceiver(mReceiverBtState, filter);

				// some media functions
				Util.adjustSoundStreamLevel(0.8f, this);

				// protocol settings
				BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
				BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;

				if (D)
					Log.e(D_TAG_ACT, "*ON CREATE*");
			}
		}
	}

	/**
	 * Runs on every return to the foreground. It starts the collector, creates the link service if
	 * needed, reloads preferences that may have changed in the settings screen, and then either
	 * enables Bluetooth or tries the saved auto-connect device.
	 */
	public void onResume() {
		super.onResume();
		// nothing to set up without bluetooth hardware
		if (mBluetoothAdapter == null) {
			return;
		}
		if (D)
			Log.e(D_TAG_ACT, "*ON RESUME STARTED*");

		// start message collector
		if (!mMsgCollector.isAlive()) {
			if (D)
				Log.e(D_TAG_ACT, "**MESSAGE COLLECTOR STARTED");
			// A Thread can be started only once; the isAlive check keeps later resumes from
			// starting the running collector again.
			mMsgCollector.start();
		}

		// init class scoped objects on resume
		if (mBlueService == null) {
			mBlueService = new BluetoothHandler(this, mHandler);
		}

		// update preferences (allows prefence change SYNC on main UI)
		loadPreferences();

		Util.updateFullscreenStatus(mFullScreenMode, this);

		// The flag is cleared before the dialog is shown, so the server version note appears only
		// on the first resume while the stored flag is unset.
		if (prefs.getBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", true)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false);
			editor.commit();
			showDialog(DIALOG_ID_BLUE_SERVER_VERSION);
		}

		// replaces onStart activity code
		if (mBluetoothAdapter.isEnabled() == false) {
			// BluetoothStateReceiver dismisses the enabling dialog on STATE_ON. No connection is
			// attempted on this path; auto-connect waits for a later resume.
			enableBluetoothAdapter();
		} else {
			// Only when there is no link, so resuming while connected keeps the current link.
			if (mBlueService.getState() == BluetoothHandler.STATE_NONE) { // no connection
				initBlueserviceConnection();
			}
			if (D)
				Log.e(D_TAG_ACT, "*ON RESUME COMPLETED*");
		}
	}

	public void onDestroy() {
		super.onDestroy();
		mAppDestroyed = true;
		// mReceiverBtState stays null when onCreate stopped early for missing hardware or app type
		// 0.
		if (mReceiverBtState != null) {
			unregisterReceiver(mReceiverBtState);
		}
		savePreferences();

		// stop message collector
		mMsgCollector.interrupt();

		// tell the server this client goes offline before closing the link
		if (mBlueService != null && mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
			if (D)
				Log.e("MAIN", "USER request to disconnect");
			// The offline notice is written before stop so that it still goes over the open link.
			String msg = "B-08***";
			sendMessage(msg);
			mBlueService.stop();
		}

		if (D)
			Log.e(D_TAG_ACT, "*ON DESTROY completed*");

	}

	/**
	 * Back steps out of the current mode. In MODE_NONE with the main panel showing it asks whether
	 * to exit; otherwise it cancels or leaves the mode and returns to the main panel. Other keys
	 * get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (getOperationMode()) {
			case MODE_NONE:
				if (mPanelMainButtons.getVisibility() == View.VISIBLE) {
					showDialog(DIALOG_ID_EXIT);
					return result;
				} else {
					switchPanel(getCurrentPanelID(), PANEL_MAIN);
				}
				break;
			case MODE_SCREEN_SHOT:
				cancelScreenShot();
				setGroupButtonEnableState(true, true, true);
				break;
			case MODE_AREA_CAPTURE:
				cancelAreaCapture();
				setGroupButtonEnableState(true, true, true);
				break;
			case MODE_VIEW_FILES:
				// Leaving file view clears the image; the file list stays in memory.
				mScreenshotView.setImageDrawable(null);
				setGroupButtonEnableState(true, true, true);
				break;
			}
			// if not previous panels show, switch to main one
			switchPanel(getCurrentPanelID(), PANEL_MAIN);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(D_TAG_ACT, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// close current connection if exist opening a new one
				if (mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) {
					if (D)
						Log.e(D_TAG_ACT, "DISCONNECT CURRENT DEVICE, ATTEMPT NEW CONNECTION");
					// Before switching devices, the server is told that this client goes offline
					// and the old link is stopped.
					String disconnected = "B-08***";
					sendMessage(disconnected);
					mBlueService.stop();
					for (long i=0; i<100000; i++){; } //just to delay a little
				}
				// Get the device MAC address and connect to the device
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// The upper-cased name is what the unable-to-connect message shows.
				mAttemptToConnectDeviceName = device.getName().toUpperCase();
				mBlueService.connect(device);
			}
			break;
		}
	}

	// *** dialog constructor ***
	public Dialog onCreateDialog(int id) {
		// Builds a dialog the first time its id is shown. Dialogs closed with removeDialog are
		// built again next time, while DIALOG_ID_INFO_NOT_CONNECTED is only dismissed, so the same
		// instance is reused. Unknown ids return null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		switch (id) {
		case DIALOG_ID_EXIT:
			// Not cancelable, so only Yes or No closes it; Yes also finishes the activity.
			builder.setMessage("Sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_EXIT);
					finish();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_EXIT);
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_ID_NO_BLUETOOTH:
			builder.setMessage("Bluetooth Hardware Missing!").setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_NO_BLUETOOTH);
					finish();
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_ID_INFO_NOT_CONNECTED:
			builder.setTitle("CONNECTION");
			builder.setMessage("\n" + "You are not yet connected to a device!\n\n" + "Please press menu button, and select 'Connect' menu item.\n"
					+ "Select then a bluetooth device to connect to. If no devices available, scan for new devices.\n\n"
					+ "NOTE: Ensure Blue Server is running in your computer when connecting your device.");

			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
				}
			});

			builder.setNegativeButton("Connect Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Launch the DeviceListActivity to see devices and do scan
					Intent serverIntent = new Intent(BlueScreenshotActivity.this, DeviceListActivity.class);
					serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
					dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_ID_BLUE_SERVER_VERSION:
			builder.setTitle("BLUE SERVER v5.0");
			builder.setMessage("\n" + "NOTE: You need install and configure Blue Server software in your computer in order to run this App.\n"
					+ "This App requires Blue Server version v5.0 (or higher) to be installed.\n\n"
					+ "You may download lastest Blue Server installation files and documents (FREE) from:\n" + "downloads.example/blue-server");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_BLUE_SERVER_VERSION);
				}
			});

			builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// launch web intent
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://downloads.example/blue-server"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);
					removeDialog(DIALOG_ID_BLUE_SERVER_VERSION);
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_ID_UPDATE_BLUE_SERVER:
			builder.setTitle("BLUE SERVER UPDATES");
			builder.setMessage("Note: A newer Blue Server version is available.\n\n"
					+ "It is recommended you install upgrades, otherwise new App functions will not work accordingly. Upgrades will also ensure compatibility with all blue apps.\n\n"
					+ "You may download lastest Blue Server installation files and documents (FREE) from:\n" + "downloads.example/blue-server");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
				}
			});

			builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// launch web intent
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://downloads.example/blue-server"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);
					removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_ID_BUY_PRO_VERSION:
			builder.setTitle("BLUE SCREENSHOT LITE");
			builder.setMessage("\n" + "This function is only available in PRO version.\n\n" + "Like this App? Get an upgrade from Android market.\n\n"
					+ "Supporting developer's work, purchase PRO version.\n\n"
					+ "Check out full set of Blue Server Apps: same PC server, multiple android Apps!");

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton("Buy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_BUY_PRO_VERSION);
					// start market intent
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("market://details?id=com.example.blueapps.BlueScreenshotPro"));
					fromTo.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(fromTo);
				}
			});

			builder.setNeutralButton("Blue Apps", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_BUY_PRO_VERSION);
					// start vendors intent
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("market://search?q=com.example.blueapps"));
					fromTo.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(fromTo);
				}
			});

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_BUY_PRO_VERSION);
				}
			});

			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	// *** menu constructor ***
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * Returns false for items it does not handle, so the platform can try them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_scan_devices) {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (item.getItemId() == R.id.menu_user_preferences) {
			Intent showPrefs = new Intent(this, UserPreferencesActivity.class);
			showPrefs.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
			startActivity(showPrefs);
		} else if (item.getItemId() == R.id.menu_exit) {
			showDialog(DIALOG_ID_EXIT);
		} else {
			result = false;
		}
		return result;
	}

	// *** localy used routines ***
	void initViews() {
		// get pad layout components
		mPadLayout = (MousePad) findViewById(R.id.padLayout);
		// The arrow buttons are hidden; moves, clicks and scroll bar changes come back through the
		// two listeners set here.
		mPadLayout.setArrowButtonsVisibility(View.GONE);
		mPadLayout.setOnPadActionListener(this);
		mPadLayout.setOnScrollBarActionListener(this);

		// get screen shot layout components
		mScreenshotView = (ImageView) findViewById(R.id.screenshotView);
		mScreenshotView.setOnTouchListener(this);
		mGestureFlingDetector = new GestureDetector(new FlingHandler());
		mMessageBoard = (TextView) findViewById(R.id.messageBoard);

		// get action buttons layout components
		mButtonScreenShot = (ImageButton) findViewById(R.id.functionPrintScreen);
		mButtonAreaCapture = (ImageButton) findViewById(R.id.functionAreaShot);
		mButtonViewFiles = (ImageButton) findViewById(R.id.functionViewFiles);
		mButtonSaveDeleteFiles = (ImageButton) findViewById(R.id.optionSaveOrDeleteFile);

		// get panel layout components
		mPanelMainButtons = (LinearLayout) findViewById(R.id.mainButtonsPanel);
		mPanelOptionButtons = (LinearLayout) findViewById(R.id.optionsButtonsPanel);
		mPanelAreaCaptureButtons = (LinearLayout) findViewById(R.id.areaCaptureButtonsPanel);
	}

	void initVars() {
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mSound = new MediaPlayer();

		// get animation layout components
		mAnimShow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_from_top);
		mAnimHide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_to_top);
		mAnimHide.setAnimationListener(this);

		mAnimSlideFromLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_from_left);
		mAnimSlideFromRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_from_right);

		mAnimZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_from_top);
		mAnimZoomInFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in_with_fade);
		mAnimZoomOutFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out_with_fade);
		mAnimZoomOutFade.setAnimationListener(this);
	}

	/**
	 * Auto-connects only when the CAT_CONNECT_PREF_ON preference is on, using the MAC stored under
	 * SET_LAST_DEVICE_MAC. It returns true once a connect call has been made, not when the link
	 * succeeds.
	 */
	boolean initBlueserviceConnection() {
		boolean result = false;
		if (prefs.getBoolean("CAT_CONNECT_PREF_ON", false)) {
			String address = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
			if (address != "FAIL") {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				mAttemptToConnectDeviceName = device.getName();
				mBlueService.connect(device);
				result = true;
			} else {
				if (mMsgInformer != null)
					mMsgInformer.interrupt();
				mMsgInformer = new ThreadShowNewMessage("No device yet set for automatic connection", ThreadShowNewMessage.SHOW_TIME_NORMAL);
				mMsgInformer.start();
			}
		}
		return result;
	}

	void loadPreferences() {
		mShowPointer = prefs.getBoolean("CAT_ENHANCED_SCREENSHOT_SHOW_POINTER", true);
		mFullScreenMode = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", false);
	}

	void savePreferences() {
	}

	/**
	 * Turns the adapter on without asking and shows a cancelable progress dialog until
	 * BluetoothStateReceiver sees STATE_ON.
	 */
	void enableBluetoothAdapter() {
		if (D)
			Log.e("METHOD enableBluetoothAdapter()", "*BT nOT ENABLED : Starting enable dialog*");
		mBluetoothAdapter.enable();
		mDialogEnablingBT = new ProgressDialog(this);
		mDialogEnablingBT.setMessage("Enabling bluetooth...");
		mDialogEnablingBT.setIndeterminate(true);
		mDialogEnablingBT.setCancelable(true);
		mDialogEnablingBT.show();
	}

	/**
	 * A new player is created for each shot and released by onCompletion when the sound ends.
	 */
	void performCameraShotSound() {
		try {
			mSound = MediaPlayer.create(this, R.raw.camera_shot);
			mSound.start();
			mSound.setOnCompletionListener(this);
			if (D)
				Log.d("PLAY SOUND", "*sound on key press*");
		} catch (Exception e) {
			if (D)
				Log.e("PLAY SOUND", "*FAILED TO CREATE MEDIA*");
		}
	}

	/**
	 * Frames an ASCII command between STX and ETX: "R******" becomes the 9 bytes of "*R******"
	 * with the first and last asterisk overwritten by STX and ETX. When the link is not connected
	 * it shows the not-connected dialog instead, so it has to run on the UI thread. An empty
	 * string sends nothing. Returns true only when bytes were handed to the service.
	 */
	boolean sendMessage(String message) {
		boolean result = false;
		// Check that we're actually connected before trying anything
		if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
			showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
		} else {
			// Check that there's actually something to send
			if (message.length() > 0) {
				// frame message between STX and ETX bytes
				byte[] buffer = ("*" + message + "*").getBytes();
				buffer[0] = BlueServer.AsciiValue.STX;
				buffer[buffer.length - 1] = BlueServer.AsciiValue.ETX;
				mBlueService.write(buffer);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends the clear-to-send command "R******" that answers images, the version byte and handled
	 * server commands.
	 */
	void sendClearToSendNotification() {
		String cts = "R******";
		sendMessage(cts);
		if (D)
			Log.d("COMMUNICATION HANDLING", "**** CLEAR TO SEND MESSAGE SENT ****");
	}

	/**
	 * Parses the version reply. The buffer needs at least three bytes, with the FS separator at
	 * index 2 and the version at index 1. For bytes {x, 6, FS} it returns 6 and clears
	 * mWaitingBlueServerVersion; with no FS, or when not waiting, it returns -1.
	 */
	int pendingByteReceived(byte[] dataReceived) {

		synchronized (syncLinkedStatus) {
			byte notReceived = -1;
			if (mWaitingBlueServerVersion) {
				if (D)
					sendMessage("Blue Server version:\n");

				// notify to screen
				for (int i = 0; i < 4; i++) {
					if (D)
						Log.e("BYTE", String.valueOf(dataReceived[i]) + "\n");
				}

				if (dataReceived[2] != BlueServer.AsciiValue.FS) {
					if (D)
						Log.e("BYTE", "FS _ FILE SEPARATOR NOT RECEIVED");
					return notReceived;
				}

				mWaitingBlueServerVersion = false;

				// notify to screen
				if (D)
					Log.e("BYTE", "VALUE RECEIVED = " + String.valueOf(dataReceived[1]) + "\n");

				return dataReceived[1];
			} else {
				return notReceived;
			}
		}
	}

	/*
	 * click callback for function and option buttons
	 */
	public void onFunctionButtonClick(View v) {
		// Shared click handler for the function and option buttons, dispatched by view id. Every
		// action except viewing saved files needs a connected link; without one, the not-connected
		// dialog appears.
		if (D)
			Log.e("FUNCTION CLICK", "a function was clicked");

		if (v.getId() != R.id.functionViewFiles && mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
			showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
		} else {
			// **************** screenshot call back management (beg) *******
			if (v.getId() == R.id.functionPrintScreen) {
				// Enabling only the screenshot button puts getOperationMode into MODE_SCREEN_SHOT.
				// A click while a capture is already running only changes the button states.
				setGroupButtonEnableState(true, false, false);
				mButtonSaveDeleteFiles.setImageResource(R.drawable.selector_icon_save_capture);
				// show pad and call screen shot server
				if (mCaptureState == Capture.STATE_NONE) {
					mPadLayout.setVisibility(View.VISIBLE);
					// STATE_NONE becomes STATE_MOVE_POINTER: the pad now moves the PC pointer
					// until 'next action' is pressed.
					mCaptureState++;
					if (mMsgInformer != null)
						mMsgInformer.interrupt();
					mMsgInformer = new ThreadShowNewMessage("Use your phone screen as touch pad.\n"
							+ "Remotely control mouse moves, clicks and text scrolling on your PC.\n"
							+ "Press 'next action' to start capture.", ThreadShowNewMessage.SHOW_TIME_SLOW);
					mMsgInformer.start();
					switchPanel(getCurrentPanelID(), PANEL_AREA_OPTIONS);
				}
			}

			else if (v.getId() == R.id.functionAreaShot) {
				// The pattern (false, true, false) selects MODE_AREA_CAPTURE.
				setGroupButtonEnableState(false, true, false);
				mButtonSaveDeleteFiles.setImageResource(R.drawable.selector_icon_save_capture);
				// show pad and call area capture server
				if (mCaptureState == Capture.STATE_NONE) {
					if (mMsgInformer != null) {
						mMsgInformer.interrupt();
					}
					mMsgInformer = new ThreadShowNewMessage("Use your phone screen as touch pad.\n"
							+ "Remotely controls mouse moves, clicks and text scrolling on your PC.\n"
							+ "Press 'next action' to start selection", ThreadShowNewMessage.SHOW_TIME_SLOW);
					mMsgInformer.start();
					mScreenshotView.setImageDrawable(null);
					mCaptureState++;
					mPadLayout.setVisibility(View.VISIBLE);
					switchPanel(getCurrentPanelID(), PANEL_AREA_OPTIONS);
				}
			}

			// **** request action and presentation functions ****
			// !!!!!!!! functions for file slideshow !!!!!!!!
			else if (v.getId() == R.id.functionViewFiles) {
				mButtonSaveDeleteFiles.setImageResource(R.drawable.selector_icon_delete_capture);

				// functions restricted to PRO version
				if (mBlueServerAppType == 11) {
					showDialog(DIALOG_ID_BUY_PRO_VERSION);
				} else {

					// read file path of saved images
					mScreenshotFilePaths = getScreenshotPath("png");

					// The list is read again from storage each time file view opens. When there
					// are no matching captures, file view is not entered.
					if (mScreenshotFilePaths.size() == 0) {
						if (mMsgInformer != null) {
							mMsgInformer.interrupt();
						}
						mMsgInformer = new ThreadShowNewMessage("No screenshots available!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
						mMsgInformer.start();
					} else {

						// start slideshow at the first picture
						mScreenshotFilePathIndex = 0;

						try {
							mScreenshotDrawable = new BitmapDrawable(ImageHandler.getRefectedImage(mScreenshotFilePaths.get(mScreenshotFilePathIndex), 4));
							mScreenshotView.setImageDrawable(mScreenshotDrawable);
						} catch (OutOfMemoryError e) {
							if (D)
								Log.e("HANLDER", "*** OUT OF MEMORY WHEN SLIDE STARTED NOTIFICATION RECEIVED!!! ****");
							// force a low quality image
							mScreenshotDrawable = new BitmapDrawable(mScreenshotBmp);
						} catch (Exception e) {
							if (D)
								Log.e("HANLDER", "*** OUT OF MEMORY WHEN SLIDE STARTED NOTIFICATION RECEIVED!!! ****");
							mScreenshotDrawable = null;
						}

						if (mMsgInformer != null) {
							mMsgInformer.interrupt();
						}
						mMsgInformer = new ThreadShowNewMessage("Slide left/right to view next/previous screenshots. Back button to return.",
								ThreadShowNewMessage.SHOW_TIME_SLOW);
						mMsgInformer.start();
						mPadLayout.setScrollBarVisibility(View.VISIBLE);
						mPadLayout.setVisibility(View.GONE);
						// The pattern (false, false, true) selects MODE_VIEW_FILES, which makes
						// the save/delete button delete and lets flings browse.
						setGroupButtonEnableState(false, false, true);
						switchPanel(getCurrentPanelID(), PANEL_FILE_OPTIONS);
					}
				}
			}

			// *** next capture action buttons ***
			else if (v.getId() == R.id.nextAreaCaptureAction) {
				String msg;

				// What 'next action' does depends on the capture step.
				switch (mCaptureState) {
				case Capture.STATE_MOVE_POINTER:
					// In screenshot mode 'next action' takes the capture at once. The state
					// returns to STATE_NONE, the shutter sound plays, and "G0+****" or "G0-****"
					// asks for the full screen, with the sign taken from the show-pointer
					// preference.
					if (getOperationMode() == MODE_SCREEN_SHOT) {
						mScreenshotView.setImageDrawable(null);
						mCaptureState = Capture.STATE_NONE;
						mPadLayout.setScrollBarVisibility(View.VISIBLE);
						mPadLayout.setVisibility(View.GONE);
						performCameraShotSound();

						// progress dialog to prevent another screenshot until
						// last one is received
						mDialogRetrieveScreenshot = new ProgressDialog(this);
						mDialogRetrieveScreenshot.setTitle("Screen Capture");
						mDialogRetrieveScreenshot.setCancelable(false);
						mDialogRetrieveScreenshot.setMessage("Acquiring screen capture data.\nPlease wait...");
						mDialogRetrieveScreenshot.show();
						// checks for dialog to dismiss in case of failiure
						// message not received
						new Thread() {
							public void run() {
								try {
									// Fallback: if neither the image update nor the failure
									// notification has closed the dialog within 30 seconds, it is
									// closed here.
									Thread.sleep(30000);
									if (mDialogRetrieveScreenshot != null) {
										mDialogRetrieveScreenshot.dismiss();
									}
								} catch (InterruptedException e) {
								}
							}
						}.start();

						// call screenshot action, sign tells whether to show
						// the mouse pointer
						msg = "G0" + (mShowPointer ? "+" : "-") + "****";
						sendMessage(msg);
					} else if (getOperationMode() == MODE_AREA_CAPTURE) {

						// hide scroll bar, show text information of next
						// action to accomplish
						mPadLayout.setScrollBarVisibility(View.GONE);

						// update info message board
						if (mMsgInformer != null) {
							mMsgInformer.interrupt();
						}
						mMsgInformer = new ThreadShowNewMessage("Use pad to move mouse pointer to desired start position.\n"
								+ "Double Click on phone display to initiate selection.", ThreadShowNewMessage.SHOW_TIME_SLOW);
						mMsgInformer.start();

						// STATE_MOVE_POINTER becomes STATE_SELECT_START, and "G1" carries the
						// show-pointer sign in the same way as "G0". The scroll bar was hidden
						// above because the wheel only works in STATE_MOVE_POINTER.
						mCaptureState++;
						msg = "G1" + (mShowPointer ? "+" : "-") + "****";
						sendMessage(msg);
					}
					break;

				// In the selection steps, 'next action' only reminds the user that a double-click
				// on the pad is needed.
				case Capture.STATE_SELECT_START:
					if (mMsgInformer != null) {
						mMsgInformer.interrupt();
					}
					mMsgInformer = new ThreadShowNewMessage("NOTE: Selection not yet started!\n" + "Double Click on phone display to initiate action.",
							ThreadShowNewMessage.SHOW_TIME_SLOW);
					mMsgInformer.start();
					break;

				case Capture.STATE_SELECT_END:
					if (mMsgInformer != null) {
						mMsgInformer.interrupt();
					}
					mMsgInformer = new ThreadShowNewMessage("NOTE: Yet in selection mode!\n" + "Double Click on phone display to accept selection",
							ThreadShowNewMessage.SHOW_TIME_SLOW);
					mMsgInformer.start();
					break;

				case Capture.STATE_DRAG_START:
				case Capture.STATE_DRAG_END:
					// In STATE_DRAG_END the left button is still held from the drag, so it is
					// released first. Two press/release pairs then double-click to accept the
					// selection, so from STATE_DRAG_END the server receives C+L, C-L, C+L, C-L,
					// C+L.
					if (mCaptureState == Capture.STATE_DRAG_END) {
						// stop drag mode
						msg = "C+L****";
						sendMessage(msg);
					}

					// two left mouse clicks accept the selection
					for (int i = 0; i < 2; i++) {
						msg = "C-L****";
						sendMessage(msg);

						msg = "C+L****";
						sendMessage(msg);

						if (mMsgInformer != null) {
							mMsgInformer.interrupt();
						}
						mMsgInformer = new ThreadShowNewMessage("Area Capture completed!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
						mMsgInformer.start();
					}
					// The image arrives later through MESSAGE_IMAGE and the "Q7" command.
					mCaptureState = Capture.STATE_NONE;
					mVibrator.vibrate(500);
					performCameraShotSound();

					// hide drawing pad
					mPadLayout.setScrollBarVisibility(View.VISIBLE);
					mPadLayout.setVisibility(View.GONE);

					// show progress dialog (makes sure next screenshot isn't
					// performed
					// while undergoing)
					mDialogRetrieveScreenshot = new ProgressDialog(this);
					mDialogRetrieveScreenshot.setTitle("Screen Capture");
					mDialogRetrieveScreenshot.setCancelable(false);
					mDialogRetrieveScreenshot.setMessage("Acquiring screen capture data.\nPlease wait...");
					mDialogRetrieveScreenshot.show();
					// checks for dialog to dismiss in case
					// of failiure message not received
					new Thread() {
						public void run() {
							try {
								Thread.sleep(30000);
								if (mDialogRetrieveScreenshot != null) {
									mDialogRetrieveScreenshot.dismiss();
								}
							} catch (InterruptedException e) {
							}
						}
					}.start();
					break;
				}

			}

			// **** file operations buttons management ****
			else if (v.getId() == R.id.optionSaveOrDeleteFile) {
				// functions restricted to PRO version
				if (mBlueServerAppType == 11) {
					showDialog(DIALOG_ID_BUY_PRO_VERSION);
				} else {
					// The mode decides the action: file view deletes the shown file, and every
					// other mode saves the capture held in memory.
					if (getOperationMode() == MODE_VIEW_FILES) {
						removeCaptureFromDisk();
					} else {
						boolean saveOk = saveCaptureToDisk();
						String msg;
						if (saveOk) {
							msg = "File has been saved in sd card";
						} else {
							msg = "SD card not available!";
						}
						if (mMsgInformer != null) {
							mMsgInformer.interrupt();
						}
						mMsgInformer = new ThreadShowNewMessage(msg, ThreadShowNewMessage.SHOW_TIME_NORMAL);
						mMsgInformer.start();
					}
				}
			}

			else if (v.getId() == R.id.optionMailFile) {
				// functions restricted to PRO version
				if (mBlueServerAppType == 11) {
					showDialog(DIALOG_ID_BUY_PRO_VERSION);
				} else {
					// empty path sends the capture held in memory,
					// otherwise the file shown from storage
					sendCaptureByMail((getOperationMode() == MODE_VIEW_FILES) ? mScreenshotFilePaths.get(mScreenshotFilePathIndex) : "");
				}
			}

			else if (v.getId() == R.id.optionReturn) {
				// Enabling all buttons returns to MODE_NONE.
				setGroupButtonEnableState(true, true, true);
				switchPanel(getCurrentPanelID(), PANEL_MAIN);
			}
		}
	}

	/*
	 * send the capture with a mail client intent; an empty path means the
	 * capture in memory, which is first inserted in the media store
	 */
	void sendCaptureByMail(String filePath) {
		if (mScreenshotView.getDrawable() != null) {
			Intent sendMail = new Intent(Intent.ACTION_SEND);
			sendMail.setType("pain/text");
			sendMail.addCategory(Intent.CATEGORY_DEFAULT);
			sendMail.putExtra(Intent.EXTRA_SUBJECT, "Screen Capture Blue");
			sendMail.putExtra(Intent.EXTRA_TEXT, "your screen capture file is attached");

			String uriPath;
			try {
				uriPath = filePath;
				// image is available in memory
				if (uriPath.equals("")) {
					uriPath = MediaStore.Images.Media.insertImage(getContentResolver(), mScreenshotBmp, "Capture Image", null);
				}
				// image is a file on storage
				else {
					uriPath = android.content.ContentResolver.SCHEME_FILE + "://" + uriPath;
				}
				if (D)
					Log.e("PATH in", filePath);
				if (D)
					Log.e("PATH OUT", uriPath);

				Uri screenshotUri = Uri.parse(uriPath);
				sendMail.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				sendMail.setType("image/png");
			} catch (Exception ex) {
				if (D)
					ex.printStackTrace();
			}
			startActivity(sendMail);
		} else {
			if (mMsgInformer != null) {
				mMsgInformer.interrupt();
			}
			mMsgInformer = new ThreadShowNewMessage("No image available", ThreadShowNewMessage.SHOW_TIME_SLOW);
			mMsgInformer.start();
		}
	}

	/*
	 * remove the shown capture file from storage; if more captures remain,
	 * the previous one is shown
	 */
	void removeCaptureFromDisk() {

		// Deletes the file at the current index. With files a, b, c, deleting b at index 1 leaves
		// a, c and shows a at index 0. Deleting a at index 0 steps the index to -1, which is
		// clamped to 0, so b is shown. Deleting the last file clears the view and leaves file view
		// through the Back handling.
		boolean deleteOk = FileHandler.ExternalMemory.deleteFile(mScreenshotFilePaths.get(mScreenshotFilePathIndex));
		if (deleteOk) {
			// update file list
			mScreenshotFilePaths.remove(mScreenshotFilePathIndex);

			// exit fileViews if all files where deleted
			if (mScreenshotFilePaths.size() <= 0) {
				mScreenshotView.setImageDrawable(null);
				mScreenshotFilePathIndex = 0;
				if (mMsgInformer != null) {
					mMsgInformer.interrupt();
				}
				mMsgInformer = new ThreadShowNewMessage("File deleted!\nNo screen captures available!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
				mMsgInformer.start();
				// The BACK branch never reads the event, so null can be passed.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} else {
				// show the previous capture
				mScreenshotFilePathIndex--;

				// guarantee a never
				// wrong position of array
				// position
				if (mScreenshotFilePathIndex < 0) {
					mScreenshotFilePathIndex = 0;
				}

				// update next screen shot to view
				mScreenshotDrawable = new BitmapDrawable(ImageHandler.getRefectedImage(mScreenshotFilePaths.get(mScreenshotFilePathIndex), 4));
				mScreenshotView.setImageDrawable(mScreenshotDrawable);

				if (mMsgInformer != null) {
					mMsgInformer.interrupt();
				}
				// Only the last path segment is shown as the file name.
				String[] decodedFileName = mScreenshotFilePaths.get(mScreenshotFilePathIndex).toString().split(File.separator);
				mMsgInformer = new ThreadShowNewMessage("File Deleted! Now showing file:\n" + decodedFileName[decodedFileName.length - 1],
						ThreadShowNewMessage.SHOW_TIME_NORMAL);
				mMsgInformer.start();
			}
		} else {
			if (mMsgInformer != null) {
				mMsgInformer.interrupt();
			}
			mMsgInformer = new ThreadShowNewMessage("Failed to delete file.\n" + "Access denied!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
			mMsgInformer.start();
		}
	}

	/*
	 * save the last received capture as a numbered .png file in the
	 * STORAGE_FOLDER_NAME folder of external storage
	 */
	boolean saveCaptureToDisk() {
		// Returns false when there is no capture in memory, when the save fails, or when anything
		// throws; the caller reports every false as missing storage.
		boolean result = false;
		// if available image to save then try save in SD card
		if (mScreenshotBmp != null) {
			try {
				// read counter value on preferences (order for saving files
				// with different ids)
				long counter = prefs.getLong("SCREEN_SHOT_COUNTER", 0);
				// With counter 4 the file is screenshot_4.png, and 5 is stored after a successful
				// save. A failed save keeps 4, so the next attempt reuses the name.
				String fileName = "screenshot_" + String.valueOf(counter) + ".png";
				boolean saveOk = ImageHandler.saveToExternalMemory(mScreenshotBmp, fileName, STORAGE_FOLDER_NAME);

				// update the counter only after a successful save
				if (saveOk) {
					counter++;
					// update counter status in preferences
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putLong("SCREEN_SHOT_COUNTER", counter);
					prefEditor.commit();
					result = true;
				}
			} catch (Exception ex) {
				if (D)
					ex.printStackTrace();
			}
		}
		return result;
	}

	/*
	 * get file path for screenshots stored in SD card, return interpreted path
	 * (physical file path)
	 */
	ArrayList<String> getScreenshotPath(String extension) {
		// Keeps each path that contains the given text, such as "png". Any exception while
		// scanning ends the loop and returns the paths gathered so far.
		String[] allFilePath = FileHandler.ExternalMemory.getAllFilePath(STORAGE_FOLDER_NAME, true);
		ArrayList<String> validPaths = new ArrayList<String>();
		try {
			// keep files in folder that contain the given extension
			for (String path : allFilePath) {
				if (path.contains(extension)) {
					validPaths.add(path);
					if (D)
						Log.e("********PATH", path);
				}
			}
		} catch (Exception e) {
		}
		return validPaths;
	}

	/**
	 * Resets the pad and the capture state locally; nothing is sent to the server.
	 */
	void cancelScreenShot() {
		mPadLayout.setScrollBarVisibility(View.VISIBLE);
		mPadLayout.setVisibility(View.GONE);
		mCaptureState = Capture.STATE_NONE;
		if (mMsgInformer != null) {
			mMsgInformer.interrupt();
		}
		mMsgInformer = new ThreadShowNewMessage("Screen Capture Canceled!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
		mMsgInformer.start();
	}

	void cancelAreaCapture() {
		String msg;
		// The left button is held only in STATE_SELECT_END and STATE_DRAG_END, so it is released
		// first; from STATE_SELECT_START onward, two right-button press/release pairs follow. From
		// STATE_SELECT_END (3) the server gets C+L, C-R, C+R, C-R, C+R; from STATE_MOVE_POINTER
		// (1) nothing is sent.
		if (mCaptureState == Capture.STATE_DRAG_END || mCaptureState == Capture.STATE_SELECT_END) {
			// release left mouse button (just in case)
			msg = "C+L****";
			sendMessage(msg);
		}
		if (D)
			Log.e("CAPTURE STATE", String.valueOf(mCaptureState));

		if (mCaptureState >= Capture.STATE_SELECT_START) {
			// right button clicks cancel the selection on server side
			for (int i = 0; i < 2; i++) {
				msg = "C-R****";
				sendMessage(msg);
				msg = "C+R****";
				sendMessage(msg);
			}
		}

		mPadLayout.setScrollBarVisibility(View.VISIBLE);
		mPadLayout.setVisibility(View.GONE);
		mCaptureState = Capture.STATE_NONE;
		if (mMsgInformer != null) {
			mMsgInformer.interrupt();
		}
		mMsgInformer = new ThreadShowNewMessage("Area Capture Selection Canceled!", ThreadShowNewMessage.SHOW_TIME_NORMAL);
		mMsgInformer.start();
	}

	/**
	 * The enabled pattern also stores the mode that getOperationMode reads.
	 */
	void setGroupButtonEnableState(boolean screen, boolean area, boolean view) {
		mButtonScreenShot.setEnabled(screen);
		mButtonAreaCapture.setEnabled(area);
		mButtonViewFiles.setEnabled(view);
	}

	int getOperationMode() {
		// (true, false, false) is MODE_SCREEN_SHOT, (false, true, false) is MODE_AREA_CAPTURE,
		// (false, false, true) is MODE_VIEW_FILES, and any other pattern, such as all enabled, is
		// MODE_NONE.
		return mButtonScreenShot.isEnabled() && !mButtonAreaCapture.isEnabled() && !mButtonViewFiles.isEnabled() ? MODE_SCREEN_SHOT : !mButtonScreenShot
				.isEnabled()
				&& mButtonAreaCapture.isEnabled()
				&& !mButtonViewFiles.isEnabled() ? MODE_AREA_CAPTURE : !mButtonScreenShot.isEnabled() && !mButtonAreaCapture.isEnabled()
				&& mButtonViewFiles.isEnabled() ? MODE_VIEW_FILES : MODE_NONE;
	}

	/**
	 * Records both ids and starts the fade-out of the panel being hidden; onAnimationEnd makes the
	 * visibility changes and starts the fade-in of the next panel.
	 */
	void switchPanel(int hidePanelID, int showPanelID) {
		mLastPanelID = hidePanelID;
		mNextPanelID = showPanelID;
		switch (hidePanelID) {
		case PANEL_MAIN:
			mPanelMainButtons.startAnimation(mAnimZoomOutFade);
		case PANEL_AREA_OPTIONS:
			mPanelAreaCaptureButtons.startAnimation(mAnimZoomOutFade);
			break;
		case PANEL_FILE_OPTIONS:
			mPanelOptionButtons.startAnimation(mAnimZoomOutFade);
			break;
		}
		if (D)
			Log.e("PANEL ID HIDDING", String.valueOf(mLastPanelID));
	}

	int getCurrentPanelID() {
		// Checks the main, then the area, then the file panel; the first visible one wins.
		return mPanelMainButtons.getVisibility() == View.VISIBLE ? PANEL_MAIN : mPanelAreaCaptureButtons.getVisibility() == View.VISIBLE ? PANEL_AREA_OPTIONS
				: mPanelOptionButtons.getVisibility() == View.VISIBLE ? PANEL_FILE_OPTIONS : PANEL_NONE;
	}

	/*
	 * listener methods
	 */

	public void onScrollBarChange(int offsetMove, boolean directionUp) {
		if (D)
			Log.e(">>MOUSE PAD SCROLL BAR CHANGE<<", String.valueOf(offsetMove) + " : " + String.valueOf(directionUp));

		// scroll bar works as mouse wheel only while moving the pointer
		if (mCaptureState == Capture.STATE_MOVE_POINTER) {
			// reports to handler so the wheel command is sent from the UI
			// thread
			Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			msg.arg1 = NOTIFICATION_PAD_SCROLL_BAR_MOVED;
			msg.arg2 = offsetMove;
			msg.obj = directionUp;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Each axis becomes a sign and two digits: the move divided by mPadSensivityAdjustFactor, made
	 * absolute, capped at 99 and truncated. If X / factor is -12.4 and Y / factor is 150, the
	 * command is "P-12+99". A zero move gets a "-" sign, as in "P-00+03". Errors are swallowed, so
	 * a bad move is simply not sent.
	 */
	public void onPadMove(int X, int Y) {
		// sends "P" followed by signed two digit X and Y moves
		try {
			String padMove = "P";
			padMove += X > 0 ? "+" : "-";
			int Xmove = (int) (Math.abs(X / mPadSensivityAdjustFactor) >= 100 ? 99 : Math.abs(X / mPadSensivityAdjustFactor));
			padMove += Xmove < 10 ? "0" + String.valueOf(Xmove) : String.valueOf(Xmove);
			if (D)
				Log.e("PAD MOVE X = ", String.valueOf(padMove));

			padMove += Y > 0 ? "+" : "-";
			int Ymove = (int) (Math.abs(Y / mPadSensivityAdjustFactor) >= 100 ? 99 : Math.abs(Y / mPadSensivityAdjustFactor));
			padMove += Ymove < 10 ? "0" + String.valueOf(Ymove) : String.valueOf(Ymove);
			if (D)
				Log.e("PAD MOVE Y = ", String.valueOf(padMove));

			sendMessage(padMove);
		} catch (Exception e) {
		}
	}

	/**
	 * In STATE_MOVE_POINTER, taps click the PC's left button once or twice; in area capture, a
	 * double tap steps through selection and drag. The vibration is numberClicks buzzes of 100 ms,
	 * {100, 100, 100, 100} for a double tap, and is skipped when the tap did nothing in the
	 * current step.
	 */
	public void onPadClick(int numberClicks) {
		long[] patt = new long[numberClicks * 2];
		String msg;
		for (int i = 0; i < patt.length; i++) {
			patt[i] = 100;
		}

		switch (numberClicks) {
		case 1:
			switch (mCaptureState) {
			case Capture.STATE_NONE:
				patt = null;
				break;
			case Capture.STATE_MOVE_POINTER:
				// single click triggers left mouse button click
				msg = "C-L****";
				sendMessage(msg);
				msg = "C+L****";
				sendMessage(msg);
				break;
			default:
				patt = null;
				break;
			}
			break;
		case 2:
			switch (mCaptureState) {
			case Capture.STATE_MOVE_POINTER:
				// double click triggers left mouse button double click
				for (int i = 0; i < 2; i++) {
					msg = "C-L****";
					sendMessage(msg);
					msg = "C+L****";
					sendMessage(msg);
				}
				break;
			case Capture.STATE_SELECT_START:
				// start selection with left button down
				if (mMsgInformer != null) {
					mMsgInformer.interrupt();
				}
				mMsgInformer = new ThreadShowNewMessage("Selection started!\n" + "Use Pad to adjust selected area for capture.\n"
						+ "Press 'next action' to continue", ThreadShowNewMessage.SHOW_TIME_SLOW);
				mMsgInformer.start();
				mCaptureState++;
				msg = "C-L****";
				sendMessage(msg);
				break;
			case Capture.STATE_SELECT_END:
				// call stop selection
				msg = "C+L****";

				sendMessage(msg);

				if (mMsgInformer != null) {
					mMsgInformer.interrupt();
				}
				mMsgInformer = new ThreadShowNewMessage("Selection done!\n" + "Double Click inside selection area to drag or extend selection.\n"
						+ "Press 'next action' to capture.", ThreadShowNewMessage.SHOW_TIME_SLOW);
				mMsgInformer.start();
				mCaptureState++;

				break;
			case Capture.STATE_DRAG_START:
				// start drag mouse
				msg = "C-L****";

				sendMessage(msg);

				if (mMsgInformer != null) {
					mMsgInformer.interrupt();
				}
				mMsgInformer = new ThreadShowNewMessage("Dragging Mode!\n" + "Use phone display to drag or extend selection area.",
						ThreadShowNewMessage.SHOW_TIME_SLOW);
				mMsgInformer.start();
				mCaptureState++;
				break;
			case Capture.STATE_DRAG_END:
				// stop drag mouse
				msg = "C+L****";

				sendMessage(msg);

				if (mMsgInformer != null) {
					mMsgInformer.interrupt();
				}
				mMsgInformer = new ThreadShowNewMessage("Selection done.\n" + "Press 'next action' to capture", ThreadShowNewMessage.SHOW_TIME_NORMAL);
				mMsgInformer.start();
				// Ending a drag returns to STATE_DRAG_START, so the user can drag again or press
				// 'next action'.
				mCaptureState = Capture.STATE_DRAG_START;
				break;
			default:
				patt = null;
				break;
			}
			break;
		default:
			break;
		}
		if (patt != null) {
			mVibrator.vibrate(patt, -1);
		}
		if (D)
			Log.e("PAD CLICKED", "number of clicks = " + String.valueOf(numberClicks));
		if (D)
			Log.e("CAPTURE STATE", "state = " + String.valueOf(mCaptureState));
	}

	/**
	 * Completes work started elsewhere: the message board goes GONE after the hide animation, and
	 * a panel swap finishes after the zoom-out fade.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation.equals(mAnimHide)) {
			mMessageBoard.setVisibility(View.GONE);
			if (D)
				Log.e("ANIMATION", "*anim Hide layout end*");
		}

		else if (animation.equals(mAnimZoomOutFade)) {
			switch (mLastPanelID) {
			case PANEL_MAIN:
				mPanelMainButtons.setVisibility(View.GONE);
			case PANEL_AREA_OPTIONS:
				mPanelAreaCaptureButtons.setVisibility(View.GONE);
				break;
			case PANEL_FILE_OPTIONS:
				mPanelOptionButtons.setVisibility(View.GONE);
				break;
			}

			switch (mNextPanelID) {
			case PANEL_NONE:
				// PANEL_NONE leaves every panel hidden.
				return;
			case PANEL_MAIN:
				mPanelMainButtons.setVisibility(View.VISIBLE);
				mPanelMainButtons.startAnimation(mAnimZoomInFade);
				break;
			case PANEL_AREA_OPTIONS:
				mPanelAreaCaptureButtons.setVisibility(View.VISIBLE);
				mPanelAreaCaptureButtons.startAnimation(mAnimZoomInFade);
				break;
			case PANEL_FILE_OPTIONS:
				mPanelOptionButtons.setVisibility(View.VISIBLE);
				mPanelOptionButtons.startAnimation(mAnimZoomInFade);
				break;
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * The player has completed, so it is no longer playing; it is released as it is.
	 */
	public void onCompletion(MediaPlayer mp) {
		try {
			mp.release();
			if (D)
				Log.d("PLAY SOUND", "*RELEASED*");
		} catch (Exception e) {
			if (D)
				Log.d("PLAY SOUND", "*FAILED TO RELEASE*");
		}
	}

	/**
	 * Returning true for the screenshot view claims the whole gesture, so the detector receives
	 * the moves and the release that make up a fling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (D)
			Log.e("TOUCH", "onTouch occured");
		boolean result;
		// only the screenshot view feeds the fling detector
		if (v.getId() == R.id.screenshotView) {
			if (D)
				Log.e("TOUCH", "onTouch occured");
			mGestureFlingDetector.onTouchEvent(event);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	// *** bluetooth broadcast receiver ***
	class BluetoothStateReceiver extends BroadcastReceiver {
		/**
		 * While this activity lives it keeps the adapter on: turning Bluetooth off stops the link
		 * and enables the adapter again one second later, which shows the enabling dialog once
		 * more. -1 is the default when the intent has no EXTRA_STATE.
		 */
		public void onReceive(Context context, Intent intent) {
			// set bluetooth state (from extra data of intent)
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
			case BluetoothAdapter.STATE_ON:
				if (D)
					Log.e("BLUETOOTH BROADCAST RECEIVER", "BLUETOOTH STATE CHANGED TO ON");
				// bluetooth finished enabling
				if (mDialogEnablingBT != null) {
					mDialogEnablingBT.dismiss();
				}
				break;
			case BluetoothAdapter.STATE_OFF:
				if (D)
					Log.e("BLUETOOTH BROADCAST RECEIVER", "BLUETOOTH STATE CHANGED TO OFF");
				mDialogEnablingBT = null;
				mBlueService.stop();

				// try to reactivate the bluetooth adapter after 1000
				// miliseconds
				mHandler.postDelayed(new Runnable() {
					public void run() {
						enableBluetoothAdapter();
					}
				}, 1000);
				break;

			case -1: // FAILED TO RECEIVE PROPER BLUETOOTH STATE
				if (D)
					Log.e("BLUETOOTH BROADCAST RECEIVER", "FAILED TO RECEIVE PROPER BLUETOOTH STATE");
				break;
			}
		}
	};

	/**
	 * Runs once after each link the server grants, started by the NOTIFICATION_DEVICES_LINKED
	 * case.
	 */
	class VerifyBlueServerVersionThread extends Thread {
		public void run() {
			// ask the server for its version; if no answer arrives within
			// 10s the server is considered outdated and the update dialog is
			// shown
			mVerifyVersionAnswerReceived = false;
			// The answer handled elsewhere is "QS", then the version reply read by
			// pendingByteReceived, then "QT", which sets mVerifyVersionAnswerReceived.
			final String query = "V******";
			// Sent from the UI thread: a link lost meanwhile shows the not-connected dialog,
			// which this thread cannot create.
			mHandler.post(new Runnable() {
				public void run() {
					sendMessage(query);
				}
			});
			
			
			try {
				sleep(10000);
			} catch (InterruptedException e) {
				// thread interrupted
			}
			// If "QT" has not arrived after 10 seconds the update dialog is shown, even when it
			// comes later; an interrupt only shortens the wait.
			if (mVerifyVersionAnswerReceived == false) {
				Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
				mHandler.sendMessage(id);
				if (D)
					sendMessage("NEED UPDATE blue server version\n");
			}
		}
	}

	/*
	 * class that manages timed popping up messages on info board of app
	 * instances of this class presents new message in two steps: 1. show
	 * animation gradually showing new message 2. after the show time hide
	 * gradually the message; animations are posted to the handler
	 */
	class ThreadShowNewMessage extends Thread {
		// constants for message presentations in miliseconds
		public static final int SHOW_TIME_FAST = 2000;
		public static final int SHOW_TIME_NORMAL = 5000;
		public static final int SHOW_TIME_SLOW = 10000;
		// times shorter than SHOW_TIME_FAST are ignored and an empty
		// message is shown for the default time
		private int mShowTime = SHOW_TIME_FAST;
		private String mMessage = "";

		/**
		 * A time below SHOW_TIME_FAST keeps both defaults, so an empty text is shown for 2000 ms.
		 */
		public ThreadShowNewMessage(String msg, int howLongInMiliseconds) {
			if (howLongInMiliseconds >= SHOW_TIME_FAST) {
				mShowTime = howLongInMiliseconds;
				mMessage = msg;
			}
		}

		/**
		 * Show and hide are posted to mHandler because views may only change on the UI thread.
		 * Callers interrupt the previous informer before starting a new one; an interrupt during
		 * the sleep skips the hide, so an older thread never hides the newer message early.
		 */
		public void run() {
			try {
				mHandler.post(new Runnable() {
					public void run() {
						mMessageBoard.setVisibility(View.VISIBLE);
						mMessageBoard.setText(mMessage);
						mMessageBoard.startAnimation(mAnimShow);
					}
				});

				sleep(mShowTime);

				mHandler.post(new Runnable() {
					public void run() {
						// after complete time allocated for message is over
						// gradual hide effect takes efect.
						mMessageBoard.startAnimation(mAnimHide);
					}
				});
			} catch (InterruptedException e) {
				// interrupted by a newer message
			}
		}
	}

	// *** screen shot slide filter class ***
	class FlingHandler extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A fling is ignored only when it drifts more than 100 px vertically and moves less than
		 * 150 px horizontally; every other fling counts as horizontal.
		 */
		final int FLING_DRIFT_Y = 100;
		final int FLING_MIN_X = 150;
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (D)
				Log.e("ON TOUCH", "ON FLING");
			if (getOperationMode() == MODE_VIEW_FILES) {
				try {
					if (mScreenshotFilePaths.size() > 0) {
						boolean isLoop = false;
						float Xdistance = e1.getX() - e2.getX();
						float Ydistance = e1.getY() - e2.getY();
						if (Math.abs(Ydistance) > FLING_DRIFT_Y && Math.abs(Xdistance) < FLING_MIN_X) {
							// fling not recognized as valid horizontal motion
						} else {

							// The finger moved left (start x larger), so the next capture is
							// shown, wrapping from the last to the first. With 3 files at index 2
							// the index becomes 0, and isLoop selects the longer vibration.
							if (Xdistance > 0) {
								// last image flag
								if (mScreenshotFilePathIndex >= (mScreenshotFilePaths.size() - 1)) {
									mScreenshotFilePathIndex = 0;
									// return to first image flag
									isLoop = true;
								} else {
									mScreenshotFilePathIndex++;
								}
								mScreenshotView.startAnimation(mAnimSlideFromRight);
							} else {
								// first image flag
								if (mScreenshotFilePathIndex <= 0) {
									mScreenshotFilePathIndex = mScreenshotFilePaths.size() - 1;
									// return to last image flag
									isLoop = true;
								} else {
									mScreenshotFilePathIndex--;
								}
								mScreenshotView.startAnimation(mAnimSlideFromLeft);
							}
							if (D)
								Log.e("FLING", "Index image = " + String.valueOf(mScreenshotFilePathIndex));
							mScreenshotDrawable = new BitmapDrawable(ImageHandler.getRefectedImage(mScreenshotFilePaths.get(mScreenshotFilePathIndex), 4));
							mScreenshotView.setImageDrawable(mScreenshotDrawable);

							String[] decodedFileName = mScreenshotFilePaths.get(mScreenshotFilePathIndex).toString().split(File.separator);
							if (mMsgInformer != null)
								mMsgInformer.interrupt();
							mMsgInformer = new ThreadShowNewMessage("Screen Capture name:\n" + decodedFileName[decodedFileName.length - 1],
									ThreadShowNewMessage.SHOW_TIME_FAST);
							mMsgInformer.start();

							if (!isLoop)
								mVibrator.vibrate(100);
							else
								mVibrator.vibrate(new long[] { (100), 100, 100, 100, 100, 100 }, -1);

						} //end checking bad flings in Y
					} //end checking mscreenshotfilePathes.size > 0
				} catch (Exception e) {

				} //end try catches
			} // end checking operation mode
			return true;
		} // end onfling method
	} // end gesture listener class

	/*
	 * Collects framed 4 byte commands received from the server in a queue and
	 * executes queued queries every REFRESH_RATE miliseconds in background.
	 */
	class MessageCollectorThread extends Thread {
		/**
		 * One command is taken per 200 ms tick, so a burst of five takes about a second to run.
		 */
		private final int REFRESH_RATE = 200;
		// filled by the UI handler and polled by this thread, so a thread-safe queue
		private Queue<String> mmMsgQueue = new ConcurrentLinkedQueue<String>();

		/**
		 * A frame is 4 characters: STX, command type, action, ETX. Only type "Q" is executed;
		 * frames of other types are taken off the queue and dropped. The loop ends only on an
		 * interrupt, which onDestroy sends.
		 */
		public void run() {
			while (true) {
				try {
					sleep(REFRESH_RATE);

					// try get new message data from queue
					String newCmd = mmMsgQueue.poll();
					if (newCmd != null) {
						String command = newCmd.substring(1, 2);
						String action = newCmd.substring(2, 3);
						if (D)
							Log.e(D_TAG_MSG_COLLECT, "**QUEUE MESSAGE RETRIEVED AND EXECUTED = " + newCmd + " >> "
									+ command + ":" + action);
						// command dictates action type

						if (command.equals("Q")) {
							if (D)
								Log.e(D_TAG_MSG_COLLECT, "**QUEUE MESSAGE IS A QUERY!!!");
							executeCommand(action);
						}
					}
				} catch (InterruptedException e) {
					// interrupt is called on activity onDestroy
					if (D)
						Log.e(D_TAG_MSG_COLLECT, "QUEUE MESSAGE COLLETCOR INTERRUPTED ON USER DEMAND");
					return;
				} catch (Exception e) {
					if (D)
						Log.e(D_TAG_MSG_COLLECT, "**MESSAGE RECEIVED BUT FAIL TO DECODE");
				}
			}
		}

		/**
		 * Scans the read bytes for STX at i and ETX at i+3 and queues each 4-character frame, so
		 * one read can hold several. For size 8 holding STX Q 0 ETX STX Q 7 ETX, the "Q0" and "Q7"
		 * frames are queued in that order. A frame that runs past the buffer throws and is skipped
		 * by the per-byte catch. Returns true when at least one frame was queued.
		 */
		public boolean addCommandToQueue(byte[] serverBytes, int size) {
			boolean result = false;
			if (size != 0) {
				// create a String from the buffer
				String serverMsg = new String(serverBytes, 0, size);

				String msg;
				result = false;
				for (int i = 0; i < size; i++) {
					try {
						// message framed between STX and ETX bytes
						if (serverBytes[i] == BlueServer.AsciiValue.STX && serverBytes[i + 3] == BlueServer.AsciiValue.ETX) {
							msg = serverMsg.substring(i, i + 4);
							mmMsgQueue.add(msg);
							result = true;
							if (D)
								Log.e(D_TAG_MSG_COLLECT, "**ADDED MESSAGE TO QUEUE : " + msg);
						}
					} catch (Exception e) {
						if (D)
							Log.e(D_TAG_MSG_COLLECT, "**FAIL TO ADD MESSAGE TO QUEUE");
					}
				}
			}
			return result;
		}

		/**
		 * Each recognised action but "2", which ends the link, is answered with a clear-to-send
		 * after it is handled. An unknown action returns false without one, so the server gets no
		 * go-ahead for it.
		 */
		private boolean executeCommand(String commVal) {
			boolean result = false;

			// Permission granted: after 2 seconds the connecting dialog closes, the link counts as
			// established, and mHandler is notified, which starts the version check.
			if (commVal.equals("0")) {
				if (D)
					Log.e(D_TAG_MSG_COLLECT, "**PERMISSION QUERY RECEIVED!!");

				// --> THIS WAITS FOR SERVER TO RESPOND BEFORE ACTUALLY SETTING
				// LINKED VARIABLE TO TRUE
				new Thread() {
					public void run() {
						try {
							sleep(2000);
							if (mDialogServerPermission != null) {
								mDialogServerPermission.dismiss();
							}
							synchronized (syncLinkServerClient) {
								mServerAndClientLinked = true;
							}

							// notifies handler
							Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
							id.arg1 = NOTIFICATION_DEVICES_LINKED;
							mHandler.sendMessage(id);
						} catch (InterruptedException e) {
						}
					}
				}.start();
				// <-- END SAFE REGION

			} else if (commVal.equals("1")) {
				// server busy: only clear to send is answered
			} else if (commVal.equals("2")) {
				if (D)
					Log.e(D_TAG_MSG_COLLECT, "**SERVER DISCONNECTED INFO MESSAGE RECEIVED!!!");
				// notifies server disconnection
				Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.obj = "Server has been disconnected.";
				id.arg1 = NOTIFICATION_SERVER_OFF;
				mHandler.sendMessage(id);

				// stops connection on BT link level
				mServerAndClientLinked = false;
				mBlueService.stop();
				// the link is down: no clear-to-send, which would raise the not-connected dialog
				// from this thread
				return true;

			} else if (commVal.equals("5")) {
				// screenshot stream started
				synchronized (syncLinkedStatus) {
					// The flag set here is switched off again, with the buffers cleared once more,
					// when "Q7" ends the stream.
					BluetoothHandler.setReportEndOfImage(true);
					BluetoothHandler.clearBufferCollections();

					if (D)
						Log.e("COMMUNICATION HANDLER", "COMMAND RECEIVED >> SLIDE STREAM START");
				}
			} else if (commVal.equals("7")) {
				// screenshot stream terminated
				synchronized (syncLinkedStatus) {
					BluetoothHandler.setReportEndOfImage(false);
					BluetoothHandler.clearBufferCollections();

					Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					// The image decoded in the MESSAGE_IMAGE case is shown on the UI thread by
					// NOTIFICATION_SCREENSHOT_UPDATE.
					id.arg1 = NOTIFICATION_SCREENSHOT_UPDATE;
					mHandler.sendMessage(id);

					if (D)
						Log.e("COMMUNICATION HANDLER", "SCREEN SHOT STREAM RECEIVED TERMINATED");
				}
			} else if (commVal.equals("Q")) {
				// notifies screenshot completed
				synchronized (syncLinkedStatus) {
					if (D)
						Log.e("COMMUNICATION HANDLER", "SCREENSHOT COMPLETED NOTIFICATION SENT");
					// the views are changed on the UI thread
					mHandler.post(new Runnable() {
						public void run() {
							mPadLayout.setScrollBarVisibility(View.VISIBLE);
							mPadLayout.setVisibility(View.GONE);
						}
					});
					mCaptureState = Capture.STATE_NONE; // reset capture state
														// to enable
														// recursive operation
				}
			} else if (commVal.equals("R")) {
				// notifies screenshot failed
				synchronized (syncLinkedStatus) {
					if (D)
						Log.e("COMMUNICATION HANDLER", "SCREENSHOT FAILED");
					Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					id.arg1 = NOTIFICATION_SCREENSHOT_FAILURE;
					mHandler.sendMessage(id);
				}
			} else if (commVal.equals("S")) {
				// server version follows in the next data received
				synchronized (syncLinkedStatus) {
					if (D)
						sendMessage("started receive blue serve version\n");
					// mHandler now takes the next bytes read as the version reply instead of
					// command frames.
					mWaitingBlueServerVersion = true;
				}
			} else if (commVal.equals("T")) {
				mVerifyVersionAnswerReceived = true; // used by the verify
														// thread
				synchronized (syncLinkedStatus) {
					if (D)
						sendMessage("finished receive blue serve version\n");
					mWaitingBlueServerVersion = false;

					// The stored reference defaults to the built-in latest version constant until
					// a newer server version is stored. If no version byte arrived,
					// mCurrentBlueServerVersionInfo is still -1, which is below any non-negative
					// reference, so the update dialog follows after 5 seconds.
					long versionRefInPhone = prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION);
					if (D) {
						Log.e("UPDATES BLUE SERVER", "VERSION IN PC = " + String.valueOf(mCurrentBlueServerVersionInfo));
						Log.e("UPDATES BLUE SERVER", "VERSION IN ANDROID = " + String.valueOf(prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION)));
					}

					// verify current version IN PC
					if (mCurrentBlueServerVersionInfo < versionRefInPhone) {
						Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
						id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
						mHandler.sendMessageDelayed(id, 5000);
						if (D)
							sendMessage("NEED UPDATE blue server version\n");
					} else if (mCurrentBlueServerVersionInfo > versionRefInPhone) {
						// update version reference in phone from the PC one
						SharedPreferences.Editor editor = prefs.edit();
						// A server newer than the stored reference raises it, so later checks
						// compare against that version.
						editor.putLong("VERSION_INSTALLATED_IN_PC", mCurrentBlueServerVersionInfo);
						editor.commit();
						if (D)
							sendMessage("UPDATE blue server version ref in phone\n");
					}
					// Reset so that the next check does not start from a stale value.
					mCurrentBlueServerVersionInfo = -1;
				}
			} else {
				// unknown command: no clear to send
				return result;
			}

			// Clear-to-send after each handled command; "2" returned above without one.
			sendClearToSendNotification();
			return true;
		}
	}

	// *** dialog cancel handler ***
	class DialogCancelHandler implements DialogInterface.OnCancelListener {
		int mmID = 0;

		public DialogCancelHandler(int dialogID) {
			mmID = dialogID;
		}

		/**
		 * Back on the connecting dialog stops the link attempt unless the server has already
		 * granted permission.
		 */
		public void onCancel(DialogInterface dialog) {
			switch (mmID) {
			case DIALOG_ID_CONNECTING:
				if (D)
					Log.e(D_TAG_DG_CANCEL, "***CONNECTION DIALOG DISMISSED RESQUESTED (BACK BUTTON PRESSED)***");

				// if server not linked user requested the connection stop
				synchronized (syncLinkServerClient) {
					if (!mServerAndClientLinked) {
						if (D)
							Log.e(D_TAG_DG_CANCEL, "***CONNECTION INTERRUPTED***");
						mServerAndClientLinked = false;
						mBlueService.stop();
					}
				}
				break;
			}
		}
	}
}
