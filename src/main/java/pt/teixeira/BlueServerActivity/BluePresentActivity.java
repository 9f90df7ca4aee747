/*
 * Runs a phone-side remote control for a slide show served by a computer over Bluetooth. It shows
 * slide pictures, notes and comments, and sends slide changes, pointer moves and start/stop
 * commands; in demo mode (type 9) it also rotates ad banners. Incoming data reaches mHandler from
 * BluetoothHandler, and framed four-byte queries go to MessageCollectorThread. Its executeCommand
 * sets the waiting flags that decide how the next bytes, images and strings are stored. Outgoing
 * text goes through sendMessage, which frames it with STX/ETX. A worker thread polls a file
 * request until the server reports its outcome.
 */
package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.Util;

/**
 * Implements ViewFactory for the status TextSwitcher and both ad listener interfaces, so init and
 * initAdvertisement register this instance as the switcher's factory and as the banner listener.
 */
public class BluePresentActivity extends Activity implements ViewSwitcher.ViewFactory, BannerListener, AdListener
{
	/**
	 * The msg.what value for every notification the activity sends itself; the NOTIFICATION_* code
	 * travels in arg1, with any payload in arg2 or obj.
	 */
	public static final int HANDLER_MESSAGE_NOTIFICATION_ID = 0;

    private static final String TAG_MAIN_DEBUG = "BLUE PRESENTATION ACTIVITY";
    private static final String TAG_ADDS_DEBUG = "ADDS DEBUG";
    /**
     * D gates all debug logging; while it is true every guarded Log call below runs.
     */
    private static final boolean D = true;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_RE_ENABLE_BT = 3;
    private static final int REQUEST_FILE_PATH = 4;
    /**
     * Dialog ids for showDialog, built in onCreateDialog; DIALOG_CONNECTING and DIALOG_ACQUIRING
     * have no case there and only key DialogCancelHandler.
     */
    private static final int DIALOG_BUY_PRO_VERSION = 0;
    private static final int DIALOG_INFO_NOT_CONNECTED = 1;
    private static final int DIALOG_INFO_BLUE_SERVER_VERSION = 2;
    private static final int DIALOG_PRESENTATION_START = 3;
    private static final int DIALOG_PRESENTATION_STOP = 4;
    private static final int DIALOG_INFO_FILE_NOT_LOADED = 5;
    private static final int DIALOG_PHONE_OUT_OF_MEMORY = 9;
    private static final int DIALOG_CONNECTING = 20;
    private static final int DIALOG_ACQUIRING = 21;
    /**
     * arg1 codes carried by HANDLER_MESSAGE_NOTIFICATION_ID messages and handled in the inner
     * switch of mHandler.
     */
    private static final int NOTIFICATION_SERVER_OFF = 0;
    private static final int NOTIFICATION_DEVICES_LINKED = 1;
    private static final int NOTIFICATION_STATUS_SHOW_END = 2;
    private static final int NOTIFICATION_SHOW_NEXT_TIP = 3;
    private static final int NOTIFICATION_TITLE_ICON_UPDATE = 4;
    private static final int NOTIFICATION_START_CHRONO = 5;
    private static final int NOTIFICATION_STOP_CHRONO = 6;
    private static final int NOTIFICATION_FILE_LOADING = 7;
    private static final int NOTIFICATION_SLIDES_UPDATE = 8;
    private static final int NOTIFICATION_SLIDESHOW_STOP = 9;
    private static final int NOTIFICATION_PHONE_OUT_OF_MEMORY = 10;
    private static final int NOTIFICATION_SLIDE_INDEX_IN_GALLERY = 11;
    /**
     * Ad reload period in ms: LoadNextAdds reposts itself every 30 s.
     */
    static final int ADDS_REFRESH_RATE = 30000; //load adds every miliseconds
    /**
     * Each ADDS_* value is a child index of the adsFlipper ViewFlipper; the first two also index
     * mAddsAvailable.
     */
    static final int ADDS_MOBFOX = 0;
    static final int ADDS_ADMOB = 1;
    static final int ADDS_EMPTY = 2;
    
    /**
     * Static and shared by every instance: init creates it only while it is null, and onDestroy
     * stops a connected link and sets it back to null.
     */
    public static BluetoothHandler mBlueService = null;
    /**
     * Static progress dialogs: mDialogGetSlides tracks file loading and checkPermDialog the wait
     * for server permission; worker threads dismiss both as well.
     */
    static ProgressDialog mDialogGetSlides;
    static ProgressDialog checkPermDialog = null;

    /**
     * Launch type from the EXTRA_APP_NAME intent extra; the value 9 turns on demo behaviour (demo
     * command A*Z****, ad banners, six-slide note).
     */
    int mBlueServerAppType = 0;
    /**
     * Orientation of the layout last set by onConfigurationChanged; it picks between the index
     * overlay and a toast when the gallery selection changes.
     */
    int mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * True between startPresentation and stopPresentation; it drives Back, the menu title, double
     * tap and whether scroll gestures are sent.
     */
    boolean mChronoIsRunning = false;	
	/**
	 * Static, so the first-run defaults and dialog happen once, not once per activity instance;
	 * init clears it when the defaults are already stored.
	 */
	static boolean mIsFirstTimeRun = true;
    
	/**
	 * The fling detector reads touches on the slide picture and the scroll detector reads the
	 * notes pad; init rebuilds both for each layout.
	 */
	GestureDetector mGestureFlingDetector = null;
    GestureDetector mGestureScrollDetector = null;
	
	Vibrator mVibrator = null;
	
	/**
	 * Static flag set in onDestroy; LoadNextAdds and DimAndHoldThread check it to stop.
	 */
	private static boolean mAppDestroyed = false;
	private TextView mTitle;
	private TextView mAppName;
	private ImageView mTitleIcon;
	
    /**
     * mConnectedDeviceName comes from MESSAGE_DEVICE_NAME; mAttemptToConnectDeviceName holds the
     * name of the device last tried, and choosing a different name clears the slides.
     */
    String mConnectedDeviceName = null;
    String mAttemptToConnectDeviceName = "";
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set once the server answers the permission query (command 0). The 15 s timeout and a
     * cancelled connecting dialog stop the link only while it is false. Guarded by
     * syncLinkServerClient.
     */
    boolean mServerAndClientLinked = false;
    /**
     * True until the automatic connection has been tried once for this instance, so rotations and
     * later Bluetooth prompts do not connect again.
     */
    boolean mIsProcessingStart = true;
    boolean mFileTransmissionEndReported = true;
    boolean mFileNotExistReported = false;
    boolean mFileCouldNotBeOpenReported = false;
    /**
     * syncLinkedStatus guards the waiting flags and mSlideReceivedCounter, which the UI thread and
     * the collector thread share; syncLinkServerClient guards mServerAndClientLinked;
     * mSyncTransmission guards the three outcome flags.
     */
    Object syncLinkedStatus = new Object(); //object used to sync accesses
    Object syncLinkServerClient = new Object();
    Object mSyncTransmission = new Object(); 
    /**
     * Zero-based index where the next received slide picture is stored; commands 5, 7 and 9 reset
     * it.
     */
    int mSlideReceivedCounter = 0;
    /**
     * Waiting flags set by server commands: the next bytes read are a slide count or a slide
     * index, or the next string block is notes or comments.
     */
    boolean mWaitingSlideCount = false;
    boolean mWaitingSlidesStream = false;
    boolean mWaitingSlidesNotes = false;
    boolean mWaitingSlidesComments = false;    
    boolean mWaitingUserSideSlideInfo = false;
	/**
	 * Decode options shared by every slide; command 5 sets their temp storage buffer.
	 */
	BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
	Bitmap slideBmp = null;
	/**
	 * Slide count and current slide, both 1-based. The writes in this class keep mNumberOfSlides
	 * at 1 or more, since a count of 0 is ignored, so the loading thread's percentage never
	 * divides by zero.
	 */
	int mNumberOfSlides = 1;
	int mCurrentSlide = 1;
	/**
	 * Wall-clock start of the running show, used to put the chronometer back after a layout
	 * change.
	 */
	long mPresentationStartTime;
	/**
	 * Set when a slide picture could not be decoded for lack of memory; the loading thread then
	 * raises DIALOG_PHONE_OUT_OF_MEMORY.
	 */
	boolean mOutOfMemoryOccured = false;
    
	SharedPreferences prefs;
	//key to preference value list
	String[] mResKeyFunction = null;
	
	/**
	 * Handles to timer threads, kept so each can be interrupted before a replacement starts or in
	 * onDestroy.
	 */
	Thread mUpdateStatusThread = null;
	Thread mShowTipsThread = null;
	Thread mAutoConnectDialogThread = null;
	Thread mBlinkTitleIcon = null;
	DimAndHoldThread mShowSlideIndexThread = null;
	/**
	 * Created with the instance and started in onResume only while it is not alive; it runs until
	 * onDestroy interrupts it.
	 */
	MessageCollectorThread mMsgCollector = new MessageCollectorThread();
	
    //slides drawables used to show in slide galery
    Drawable[] mSlidesImageList = null; // all slides
    
    //slides text/comments
    String[] mSlidesCommentsList = null;
    /**
     * Per-slide texts split from '~'-separated blocks; entry i belongs to slide i+1.
     */
    String[] mSlidesNotesList = null;
    
    //LIST VIEW AND RELATED OBJECTS
    Gallery mSlidesGallery;
    TextSwitcher mStatusLabelTextSwicther;
    //SCREEN VIEW & RELATED OBJECTS
    ToggleButton mPadTextButton;
    ToggleButton mNotesCommentsButton;
    ToggleButton mDrawScrollButton;
    ToggleButton mInkClearButton;
    ImageView mCurrentSlideView;
    RelativeLayout mNotesWindow;
    RelativeLayout mActionLayout;
    TextView mCurrentSlideNotesView;
    TextView mNotesTitle;
    TextView mSelectBarShowNotesView;
    TextView mSelectBarShowSlideView;
    Button mActionNextButton;
    Button mActionPreviousButton;
    //PORTRAIT - MAIN SCREEN VIEW & RELATED OBJECTS
    TextView mLabelCurrentSlide;
    TextView mLabelTotalSlides;
    Chronometer mChrono;
    
	//MOBFOX
	private boolean[] mAddsAvailable = new boolean[2]; //mobox+admob are indexes
	/**
	 * Ad loader runnable posted on mHandler; a new one is made on each layout change in demo mode.
	 */
	private LoadNextAdds mLoadAddsThread = null;

	/**
	 * Single entry point on the UI thread for BluetoothHandler events (what holds its MESSAGE_*
	 * codes) and for the activity's own notifications (what is 0, the code is in arg1).
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case BluetoothHandler.MESSAGE_STATE_CHANGE: // bluetooth state change
				if(D) Log.e(TAG_MAIN_DEBUG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) 
				{
				case BluetoothHandler.STATE_CONNECTED: // connected
					// Builds the connect notice B+06***, which sendMessage frames into STX B+06***
					// ETX.
					String msgOnline = "B";
					msgOnline += "+"; //FOR BT SERVICE TO KNOW THERE IS A NEW CONNEXION TRYOUT
					msgOnline += "06"; // FORCE ONLINE COMMAND
					msgOnline += "***";
					BluePresentActivity.this.sendMessage(msgOnline);
					try
					{
						// The previous blinker is stopped first so that only one thread toggles
						// the title icon; a null blinker throws and is ignored.
						mBlinkTitleIcon.interrupt();
					}
					catch (Exception ex) {}
					// Blinks the online icon once per second: the first tick clears the icon, the
					// next shows it, and so on.
					mBlinkTitleIcon = new BlinkImageThread(mTitleIcon, R.drawable.online_icon, 1000);
					mBlinkTitleIcon.start();
					mAppName.setText(getResources().getString(R.string.app_name) + " | " + mConnectedDeviceName);
					// Demo type 9 sends A*Z**** 300 ms later, posted on this handler so the UI
					// thread does not wait.
					if(mBlueServerAppType == 9) // demo version
					{
						postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(D) Log.e(TAG_MAIN_DEBUG, "****DEMO MODE >> COMMAND TO ALLOW ANNYONCE TRANSMITTED");
								String demo = "A*Z****";
								BluePresentActivity.this.sendMessage(demo);
							}
						}, 300);
					}
					break; 
				case BluetoothHandler.STATE_CONNECTING: // connecting
					try
					{
						// Rebinds the gallery to the current slide array before the new link; with
						// a null array the adapter fails and the failure is ignored.
						mSlidesGallery.setAdapter(new SlideListImageAdapter(getApplicationContext(), mSlidesImageList));
						mSlidesGallery.refreshDrawableState();
					}
					catch (Exception ex) {}
					mTitle.setText(R.string.title_connecting);
					mTitleIcon.setImageResource(0);
					// A cancellable dialog shows while the server grants permission; cancelling it
					// runs DialogCancelHandler, which stops a link that is not yet granted.
					checkPermDialog = new ProgressDialog(BluePresentActivity.this);
					checkPermDialog.setTitle("Connecting");
					checkPermDialog.setCancelable(true);
					checkPermDialog.setMessage("Getting server permissions.\nauthentication in progress...");
					checkPermDialog.setOnCancelListener(new DialogCancelHandler(DIALOG_CONNECTING));
					try
					{
						checkPermDialog.show();
					}
					catch (Exception ex)
					{
						Log.e(TAG_MAIN_DEBUG, ex.getMessage());
					}
					//give up the connection if the server does not grant permission in time
					// (its own link: onDestroy clears mBlueService and the next instance builds one)
					final BluetoothHandler service = mBlueService;
					// Waits 15 s and, if command 0 has not set mServerAndClientLinked by then,
					// closes the dialog and stops the link. An interrupt, as on an
					// unable-to-connect failure, only closes the dialog.
					mAutoConnectDialogThread = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(15000);
								synchronized (syncLinkServerClient)
								{
									if(!mServerAndClientLinked)
									{
										if(checkPermDialog != null)
											checkPermDialog.dismiss();
										mServerAndClientLinked = false;
										service.stop();
									}
								}
							}
							catch (InterruptedException e)
							{
								if(checkPermDialog != null)
									checkPermDialog.dismiss();
								mServerAndClientLinked = false;
							}
						}
					};
					mAutoConnectDialogThread.start();
					break; 
				// Listening or idle: the title is cleared and the offline icon replaces the
				// blinking one.
				case BluetoothHandler.STATE_LISTEN: // listen
				case BluetoothHandler.STATE_NONE: // none
					mTitle.setText("");
					try
					{
						mBlinkTitleIcon.interrupt();
					}
					catch (Exception ex) {}
					mTitleIcon.setImageResource(R.drawable.offline_icon);
					// Only a drop to LISTEN while the adapter is off asks the user to turn
					// Bluetooth back on; refusing ends the activity in onActivityResult.
					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF && msg.arg1 == BluetoothHandler.STATE_LISTEN) 
					{
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, REQUEST_RE_ENABLE_BT);
					}
					break;
				}
				break;
			case BluetoothHandler.MESSAGE_READ: // data read
				// Runs under syncLinkedStatus so the waiting flags, which the collector thread
				// changes, can't flip in the middle of this decision.
				synchronized (syncLinkedStatus) 
				{
					byte[] readBuf = (byte[]) msg.obj;
					// arg1 is the number of valid bytes in readBuf.
					String readMessage = new String(readBuf, 0, msg.arg1);
					if(D) Log.e(TAG_MAIN_DEBUG, "NEW MESSAGE FROM BLUETOOTH HANDLER");

					if (mWaitingSlideCount) 
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "DATA RECEIVED : WAITING SLIDE COUNT BLOCK");

						// For example, a count byte of -56 becomes 200 below, and the new drawable
						// array then has 200 slots.
						int val = pendingByteReceived(readBuf);
						if(val < 0 )//convert signed byte to unsigned byte representation
							val += 256;
						if(D) Log.e(TAG_MAIN_DEBUG, "VALUE  =" + String.valueOf(val) + " : MESSAGE = " + readMessage);
						// A zero value (bad marker or an empty show) keeps the old count and
						// array; either way the wait ends and clear-to-send lets the server go on.
						if(val != 0)
						{
							if(D) Log.e(TAG_MAIN_DEBUG, "SLIDE COUNT RECEIVED");

							mNumberOfSlides = val;			
							mLabelTotalSlides.setText(String.valueOf(mNumberOfSlides));	
							mSlidesImageList = new Drawable[mNumberOfSlides];
							if(D) Log.e(TAG_MAIN_DEBUG, "NEW DRAWABLE LIST CREATED");			
						}
						mWaitingSlideCount = false;
						sendClearToSendNotification();
					}
					else if (mWaitingUserSideSlideInfo) 
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "DATA RECEIVED : WAITING FOR SLIDE INFO BLOCK");

						// The same one-byte decoding, used for a slide changed on the computer
						// side; the phone follows without sending the change back (notifyServer
						// false).
						int val = pendingByteReceived(readBuf);
						if(val < 0 ) //convert signed byte to unsigned byte representation
							val += 256;
						
						if(val != 0)
						{
							slideChange(val, false);
							if(D) Log.e(TAG_MAIN_DEBUG, "SLIDE NOTIFICATION RECEIVED");

						}
							
						mWaitingUserSideSlideInfo = false;
						sendClearToSendNotification();
					}
					else 
					{
			            // Anything else is scanned for framed four-byte commands and queued for
			            // the collector thread.
			            if(D) Log.e(TAG_MAIN_DEBUG, "DATA RECEIVED in HANDLER");		                
			            mMsgCollector.addCommandToQueue(readBuf , msg.arg1);	        	
					}
				}
				break;
			case BluetoothHandler.MESSAGE_DEVICE_NAME: // device name
				// display the connected device name
				mConnectedDeviceName = msg.getData().getString("device_name");
				break;
			// The activity's own notifications; arg1 selects the action.
			case HANDLER_MESSAGE_NOTIFICATION_ID:
				switch(msg.arg1)
				{
				case NOTIFICATION_TITLE_ICON_UPDATE:
					// arg2 is a drawable id, or 0 to blank the icon.
					mTitleIcon.setImageResource(msg.arg2);
					break;
				case NOTIFICATION_SLIDE_INDEX_IN_GALLERY:
					if(D) Log.e(TAG_MAIN_DEBUG, "HANDLER NOTIFICATION SLIDE CHANGE RECEIVED");
					try
					{
						// Portrait shows the 1-based index in the overlay and sets its fade back
						// to full opacity; landscape has no overlay and shows a toast such as
						// 3/20.
						switch (mCurrentScreenOrientation) 
						{
						case Configuration.ORIENTATION_PORTRAIT:
							TextView tv = (TextView) findViewById(R.id.slideSelectedIndex);
							tv.setText(String.valueOf(msg.arg2));
							mShowSlideIndexThread.setDimValue(255);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							Toast.makeText(getApplicationContext(), String.valueOf(msg.arg2) + "/" + String.valueOf(mNumberOfSlides), 1000).show();
							break;
						}
					}
					catch (Exception ex) {
						if(D) Log.e(TAG_MAIN_DEBUG, "????? NOTIFICATION FAILURE ????");
					}
					break;
				case NOTIFICATION_FILE_LOADING:
					try
					{
						// Each status text gets a fresh 8 s refresher; the old one is interrupted
						// so that it never posts its end.
						mUpdateStatusThread.interrupt();
					}
					catch (Exception ex) {}
					mStatusLabelTextSwicther.setText((String) msg.obj);
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					break;            
				case NOTIFICATION_SLIDESHOW_STOP:
					// Server command C (end of show) arrives here so that the stop runs on the UI
					// thread.
					stopPresentation();
					break;
				case NOTIFICATION_PHONE_OUT_OF_MEMORY:
					showDialog(DIALOG_PHONE_OUT_OF_MEMORY);
					break;
				case NOTIFICATION_STATUS_SHOW_END:
					// Only the current message's refresher ends it; an older one would clear a
					// newer message early.
					if(msg.obj != mUpdateStatusThread)
						break;
					mStatusLabelTextSwicther.setText(" ");
					mUpdateStatusThread = null;
					break;
				case NOTIFICATION_SHOW_NEXT_TIP:
					if (mUpdateStatusThread == null && mBluetoothAdapter.isEnabled()) //show tips only if nothing important is happening
					{
						try
						{
							mUpdateStatusThread.interrupt();
						}
						catch (Exception ex) {}
						mStatusLabelTextSwicther.setText((String) msg.obj);
						mUpdateStatusThread = new StatusLabelRefresher();
						mUpdateStatusThread.start();
					}
					break;
				// Server command 2 has already stopped the link; this only updates the UI.
				case NOTIFICATION_SERVER_OFF:
					mTitle.setText("");
					try
					{
						mUpdateStatusThread.interrupt();
					}
					catch (Exception ex) {}
					mStatusLabelTextSwicther.setText("server offline. please start service.");
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					Toast.makeText(getApplicationContext(), "Connection Terminated!", 2000).show();
					break;
				case NOTIFICATION_DEVICES_LINKED:
					mTitle.setText("");
					try
					{
						mUpdateStatusThread.interrupt();
					}
					catch (Exception ex) {}
					mStatusLabelTextSwicther.setText("succefully connected to " +	mConnectedDeviceName);
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					break;
				case NOTIFICATION_SLIDES_UPDATE:
					// Stream end (command 7): the gallery is rebuilt over the received pictures,
					// slide 1 is selected and the slide view comes back.
					mSlidesGallery.setAdapter(new SlideListImageAdapter(BluePresentActivity.this.getApplicationContext(), mSlidesImageList));
					mSlidesGallery.setOnItemClickListener(new SlideSelectionHandler());
					mSlidesGallery.setSelection(0);
					mSlidesGallery.refreshDrawableState();
					mSelectBarShowSlideView.performClick();
					break;
				}
				break;
			// arg1 0 means the connect attempt failed; 1 means a live link dropped.
			case BluetoothHandler.MESSAGE_LINK_FAILURE: // connection failed or lost
				switch(msg.arg1)
				{
				case 0: // unable to connect
					try
					{
						// Stops the 15 s permission timeout, whose interrupt branch closes the
						// connecting dialog.
						mAutoConnectDialogThread.interrupt();
					}
					catch (Exception ex) {}
					mTitle.setText("");
					mStatusLabelTextSwicther.setText("unable to connect to " + mAttemptToConnectDeviceName);
					try
					{
						mUpdateStatusThread.interrupt();
					}
					catch (Exception ex) {}
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					break;
				case 1: // connection lost
					mTitle.setText("");
					mAppName.setText(R.string.app_name);
					mStatusLabelTextSwicther.setText("connection with " + mConnectedDeviceName + " stopped");
					try
					{
						mUpdateStatusThread.interrupt();
					}
					catch (Exception ex) {}
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					new StatusLabelRefresher().start();
					break;
				}
				break;
			// Each message carries one encoded slide picture, stored at mSlideReceivedCounter.
			case BluetoothHandler.MESSAGE_IMAGE: // slide image received
				byte[] pngBuffer = (byte[]) msg.obj;    
				try
				{
					// mBitmapOptions carries the temp buffer chosen in command 5.
					slideBmp = BitmapFactory.decodeByteArray(pngBuffer, 0, pngBuffer.length,mBitmapOptions);
					Drawable slideDrw = new BitmapDrawable(slideBmp);
					mSlidesImageList[mSlideReceivedCounter] = slideDrw;
				}
				catch (OutOfMemoryError ex) 
				{
					// Out of memory stores a placeholder, so the slide keeps its place and the
					// counter still advances.
					Drawable failImg = getResources().getDrawable(R.drawable.out_of_memory);
					mSlidesImageList[mSlideReceivedCounter] = failImg;
					mOutOfMemoryOccured = true;
					if(D) Log.e(TAG_MAIN_DEBUG, "*** OUT OF MEMORY >> SLIDE COULD NOT BE LOADED >> NR. " + String.valueOf(mSlideReceivedCounter));
				}
				// The counter is shared with the collector thread, which resets it.
				synchronized (syncLinkedStatus) 
				{
					mSlideReceivedCounter++;
				}
				//send request for next file
				String getNextSlideImgStr = "A*B****";
				// A*B**** asks for the next picture; the 200 ms pause on the UI thread comes
				// before clear-to-send.
				BluePresentActivity.this.sendMessage(getNextSlideImgStr);
				try
				{
					Thread.sleep(200);
				}
				catch (Exception ex) {}

				sendClearToSendNotification();
				break;
			case BluetoothHandler.MESSAGE_STRING: // string block received
				synchronized (syncLinkedStatus) 
				{
					// Comments are checked first; commands D and F each refuse to start while the
					// other's flag is set.
					if(mWaitingSlidesComments)
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "*************STRING MESSAGE NOTE RECEIVED START");

						// The block is split on '~' into one text per slide.
						mSlidesCommentsList = pendingStringArrayReceived((String)msg.obj);
						sendClearToSendNotification();

						if(D) Log.e(TAG_MAIN_DEBUG, "*************STRING MESSAGE NOTE RECEIVED END");
					}
					else if(mWaitingSlidesNotes)
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "*************STRING MESSAGE COMMENT RECEIVED START");

						mSlidesNotesList = pendingStringArrayReceived((String)msg.obj);
						sendClearToSendNotification();
						
						if(D) Log.e(TAG_MAIN_DEBUG, "*************STRING MESSAGE COMMENT RECEIVED END");
					}
				}
				break;
			}
		}
	};

	/**
	 * Order matters here: the custom title feature is requested, then onConfigurationChanged sets
	 * the layout and runs init, and only then is the title layout installed and its views looked
	 * up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE +++");

        super.onCreate(savedInstanceState);
		
		mResKeyFunction = getResources().getStringArray(R.array.pref_enhanced_volume_key_function);
        
        mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);
        mAppDestroyed = false;
	    	  
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
	    mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);
		
		
		//note: must be requested before onConfigurationChanged sets the content view
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mIsProcessingStart = true;       
        
		// Calls the configuration handler directly, so first setup and rotation share one path.
		onConfigurationChanged(getResources().getConfiguration());
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		
        mAppName = (TextView) findViewById(R.id.title_left_text);
        mAppName.setText(R.string.app_name);
        mTitle = (TextView) findViewById(R.id.title_right_text);
        mTitleIcon = (ImageView) findViewById(R.id.onlineStatusImage);
        mTitleIcon.setImageResource(R.drawable.offline_icon);
			
		// Volume keys act on the music stream whenever onKeyDown passes them to the default
		// handling.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Util.adjustSoundStreamLevel(0.0F, this);
		
		// Resets the handler's shared receive state: incoming data is reported, outgoing data is
		// not, the buffers are empty, and no image or string block is expected.
		BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
		BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;
		BluetoothHandler.clearBufferCollections();
		BluetoothHandler.setReportEndOfImage(false);
		BluetoothHandler.setReportEndOfString(false);
				
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE completed+++");
	}

	/**
	 * If Bluetooth is off it asks to enable it, and first-run setup waits for the answer in
	 * onActivityResult; otherwise the first-run defaults are written while the static flag is
	 * still set.
	 */
	@Override
	public void onStart() 
	{		
		super.onStart();
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON START +++");

		//auto-request for bluetooth
		if (!mBluetoothAdapter.isEnabled()) 
		{
			if(D) Log.e(TAG_MAIN_DEBUG, "Requested for another bluetooth window");

			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		else if(mIsFirstTimeRun) //only run first time		
		{
			mIsFirstTimeRun = false;
			loadInitialPreferences();
		}
	}

	/**
	 * Reapplies preferences, which UserPreferencesActivity may have changed, starts the collector
	 * if it is not alive, and resumes the MobFox banner in demo mode.
	 */
	@Override
	public void onResume() 
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON RESUME +++");

	    super.onResume();
		
	    refreshPreferences();
	    
        if(D) Log.e(TAG_MAIN_DEBUG, "CHECKING IF MESSAGE COLLECTOR SHALL START");
	    
	    // A running thread can't be started twice; the isAlive check keeps a repeated onResume
	    // from calling start on it.
	    if(!mMsgCollector.isAlive())
	    {
	    	if(D) Log.e(TAG_MAIN_DEBUG, "**MESSAGE COLLECTOR STARTED");
	    	
	    	mMsgCollector.start();
	    }	    
	    
        if(D) Log.e(TAG_MAIN_DEBUG, "CHECKING IF NEED TO RESUME MOBFOX ADSS");
        
		if(mBlueServerAppType == 9) // demo version
		{
			if(D) Log.e(TAG_ADDS_DEBUG, "RESUMING MOBFOX");
			((MobFoxView) findViewById(R.id.mobfoxContent)).resume();
		}
	
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ON RESUME completed+++");
	}

    /**
     * Demo mode pauses the banner views; a missing view throws and is ignored.
     */
    @Override
    public void onPause() 
    {
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON PAUSE +++");

        super.onPause();
        
		if(mBlueServerAppType == 9) // demo version
		{
			try
			{
				((MobFoxView) findViewById(R.id.mobfoxContent)).pause();
				((AdView) findViewById(R.id.admobContent)).stopLoading();
			}
			catch (Exception ex) {}
		}
    }
    
	/**
	 * Sends the intended-disconnect notice B-06*** only on a live link and stops it. It also
	 * interrupts the timer threads and the collector and drops the static service, so a later
	 * instance builds a fresh one.
	 */
	@Override
	public void onDestroy() 
	{		
		super.onDestroy();

		mAppDestroyed = true;
				
		//just tell server that we are shutting down, no bt connection maintained anymore.
		if (mBlueService != null)
		{		            
			if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) // connected
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "USER request to disconnect");				
				String msg = "B"; //FOR BT SERVICE TO KNOW DISCONNEXION IS DUE TO INTENDED USER VOLITION
				msg += "-"; //FOR SERVER TO KNOW THIS DISCONNEXION IS DUE TO INTENDED USER VOLITION/NOT ERROR
				msg += "06"; // FORCE ONLINE COMMAND
				msg += "***";
				sendMessage(msg);

				mBlueService.stop();
			}                   	
		}
		
		if(D) Log.e(TAG_MAIN_DEBUG, "--- ON DESTROY ---");
		// A thread never started is null; the NullPointerException is the expected case and is
		// ignored.
		try 
		{
			this.mUpdateStatusThread.interrupt();
		}
		catch (NullPointerException ex) {}
		try
		{
			mShowTipsThread.interrupt();
		}
		catch (NullPointerException ex) {}
		try
		{
			this.mBlinkTitleIcon.interrupt();
		}
		catch (NullPointerException ex) {}
		this.mMsgCollector.interrupt();
		mBlueService = null;
		mSlidesImageList = null;
		slideBmp = null;
		System.gc();
	}
	
	/**
	 * Back and the volume keys are remapped. The volume mode is SET_VOLUME_KEY_FUNCTION compared
	 * with mResKeyFunction, and unmatched keys or modes fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		// Defaults to entry 0 when the preference is missing.
		String set = prefs.getString("SET_VOLUME_KEY_FUNCTION", mResKeyFunction[0]);	
		if(D) Log.e(TAG_MAIN_DEBUG, "ON KEY PRESSED : SET VALUE IS " + set);
		switch (keyCode)
		{
		// Back first leaves the notes view, then stops a running show, and only then does its
		// usual finish.
		case KeyEvent.KEYCODE_BACK:
			//show the slide window
			if(mSelectBarShowSlideView.getVisibility() == View.VISIBLE)
			{
				mSelectBarShowSlideView.performClick();
			}
			else if(mChronoIsRunning)
			{
				stopPresentation();
			}
			else
			{
				result = super.onKeyDown(keyCode, event);					
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (set.equals(mResKeyFunction[0])) // volume keys move slides
			{
				// At the last slide nothing is sent. The vibrate pattern waits 100 ms and then
				// gives three 100 ms pulses; -1 means no repeat.
				if (mCurrentSlide >= mNumberOfSlides) //send to slide x on ps
				{	
					if(prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", false))
					{
						long[] vPattern = {100,100,100,100,100,100};	
						mVibrator.vibrate(vPattern, -1);
					}
				}
				else
				{
					// Slide numbers are 1-based and gallery positions 0-based, so slide 5 is
					// position 4.
					int nextSlideId = mCurrentSlide+1;
					slideChange(nextSlideId, true);
					mSlidesGallery.setSelection(nextSlideId - 1);
				}
			}
			else if (set.equals(mResKeyFunction[1])) // volume keys toggle the view
			{
				mSelectBarShowNotesView.performClick();
			}
			else 
			{
				result = super.onKeyDown(keyCode, event);					
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (set.equals(mResKeyFunction[0])) // volume keys move slides
			{
				// Mirror of volume up: at slide 1 it only vibrates.
				if (mCurrentSlide <= 1) 
				{
					if(prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", false))
					{
						long[] vPattern = {100,100,100,100,100,100};	
						mVibrator.vibrate(vPattern, - 1);
					}
				}
				else
				{
					int nextSlideId = mCurrentSlide-1;
					slideChange(nextSlideId, true);
					mSlidesGallery.setSelection(nextSlideId - 1);
				}
			}
			else if (set.equals(mResKeyFunction[1])) // volume keys toggle the view
			{
				mSelectBarShowSlideView.performClick();
			}
			else
			{
				result = super.onKeyDown(keyCode, event);					
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Chooses the layout by Util.getScreenOrientation, rebuilds every view reference through init,
	 * and then reapplies preferences to the new views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "***ON CONFIGURATION CHANGED***");

		super.onConfigurationChanged(newConfig);
		
		if(Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT)
		{
			if(D) Log.e(TAG_MAIN_DEBUG, ">> CONFIGURATION PORTRAIT SET");

			// Portrait keeps the status bar; landscape goes fullscreen for a larger slide.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.blue_present_main_portrait);
			init(Configuration.ORIENTATION_PORTRAIT, mIsProcessingStart);
			mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		else
		{
			if(D) Log.e(TAG_MAIN_DEBUG, ">> CONFIGURATION LANDSCAPE SET");

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.blue_present_main_landscape);
			init(Configuration.ORIENTATION_LANDSCAPE, mIsProcessingStart);
			mCurrentScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;            			
		}
		
		refreshPreferences();
		
        if(D) Log.e(TAG_MAIN_DEBUG, "CHECKING IF ADDS SHOULD BE STARTED/ADDED");

		if(mBlueServerAppType == 9) // demo version
		{
			// the previous layout's loader stops, so one loader runs
			mHandler.removeCallbacks(mLoadAddsThread);
			// A fresh loader is made for the new layout's banner views; initAdvertisement runs it
			// first 5 s later.
			mLoadAddsThread = new LoadNextAdds();
			initAdvertisement();
		}
		
		if(D) Log.e(TAG_MAIN_DEBUG, "***ON CONFIGURATION CHANGED completed***");

	}

    /**
     * Handles the answers from the device list, the Bluetooth enable prompts and the file browser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if(D) Log.e(TAG_MAIN_DEBUG, "ON ACTIVITY RESULT: "+ resultCode);
        switch (requestCode) 
        {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) 
            {
				if(D) Log.e(TAG_MAIN_DEBUG, "REQUEST TO CONNECT OK");

            	// An existing link is closed with the intended-disconnect notice before connecting
            	// elsewhere.
            	if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) // connected
            	{
					if(D) Log.e(TAG_MAIN_DEBUG, "DISCONNECTING PREVIOUS DEVICE IN SERVER");

            		Log.e("MAIN", "DISCONNECT CURRENT DEVICE, ATTEMPT NEW CONNECTION");
					String disconnected = "B"; //FOR BT SERVICE TO KNOW DISCONNEXION IS DUE TO INTENDED USER VOLITION
					disconnected += "-"; //FOR SERVER TO KNOW THIS DISCONNEXION IS DUE TO INTENDED USER VOLITION/NOT ERROR
					disconnected += "06"; // FORCE ONLINE COMMAND
					disconnected += "***";
					sendMessage(disconnected);            		
            		mBlueService.stop();                    		     

                    //short break to allow end of operation...
                    for(long i = 0 ; i<100000; i++){}
            	}

				if(D) Log.e(TAG_MAIN_DEBUG, "GETTING MAC");
                
                // Get the device MAC address
            	String MAC = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(MAC);
                // Names are compared in upper case: choosing a different device clears the slides,
                // while the same device keeps them.
                if(!mAttemptToConnectDeviceName.equals(device.getName().toUpperCase()))
                	resetSlidesView();
                mAttemptToConnectDeviceName = device.getName().toUpperCase();
                // Attempt to connect to the device
                mBlueService.connect(device);
				if(D) Log.e(TAG_MAIN_DEBUG, "CONNECTINGS STARTED");

            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) 
            {
            	//show first time run dialogs
            	if(mIsFirstTimeRun)
            	{
            		mIsFirstTimeRun = false;
            		loadInitialPreferences();
            	}
            	else if(mIsProcessingStart && prefs.getBoolean("CAT_CONNECT_PREF_ON", false))
            	{
            		mIsProcessingStart = false;
            		startAutomaticConnection();
            	}
            } 
            else 
            {
                Toast.makeText(this, R.string.bt_not_enabled_leaving_bluepresent, Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        case REQUEST_RE_ENABLE_BT:
            // When the re-request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) 
            {
            	if(D) Log.d(TAG_MAIN_DEBUG, "BT CANCELED DURING RE_ENABLING");
                Toast.makeText(this, R.string.bt_not_enabled_leaving_bluepresent, Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        case REQUEST_FILE_PATH:
            // When return from FILE BROWSER ACTIVITIY
            if (resultCode == Activity.RESULT_OK) 
            {
            	// Quality is sent first: A*H**** for high and A*L**** for low. Command 5 later
            	// picks a 64 KB decode buffer for high and 256 KB for low.
            	String slideQuality;
            	if(prefs.getBoolean("CAT_ENHANCED_PREF_SLIDE_QUALITY", false))      	
            		 slideQuality = "A*H****";		
            	else
            		 slideQuality = "A*L****";            	

         		sendMessage(slideQuality);
         		try
         		{
         			Thread.sleep(200);
         		} 
         		catch (InterruptedException e1){}    

         		// Old slides are cleared and the gallery is rebound to the empty array, so nothing
         		// stale shows during loading.
         		resetSlidesView();
             	
        		//hide existing galery and image
    			try
    			{
    					mSlidesGallery.setAdapter(new SlideListImageAdapter(this.getApplicationContext(), mSlidesImageList));
    					mSlidesGallery.refreshDrawableState();
    			}
    			catch (Exception ex) {}
         		
         		//reset the receive buffers
                BluetoothHandler.clearBufferCollections();           	
            	BluetoothHandler.setReportEndOfImage(false);
            	BluetoothHandler.setReportEndOfString(false);
                

				// The path chosen in the file browser; it is also used to prune the recent list on
				// failure.
				final String filePath = data.getStringExtra("FILES_RECENT_PATH_LAST_SELECTED");
                mDialogGetSlides = new ProgressDialog(this);
                mDialogGetSlides.setCancelable(false);
                mDialogGetSlides.setTitle("Acquiring Data");
                mDialogGetSlides.setMessage("This operation may take several seconds.\nplease wait...");
                mDialogGetSlides.show();
                mDialogGetSlides.setOnCancelListener(new DialogCancelHandler(DIALOG_ACQUIRING));
                
         		//start new thread to sync UI
         		new Thread()
         		{
         			// Polls once a second. On the 242nd poll the check 241 > 240 is true and the
         			// thread interrupts itself; the next sleep throws, so it gives up after about
         			// 242 s.
         			final int REFRESH_TIME = 1000;
         			final int TIMEOUT_TRIGGER = 240;
         			int timeoutCounter = 0;
         			@Override
        			public void run() 
         			{
         				mOutOfMemoryOccured = false;
         				// The three outcome flags are cleared before the path is sent, so a quick
         				// answer is not lost. Server actions "H", "I" and "J" each set one of them.
         				mFileTransmissionEndReported = false;
         				mFileNotExistReported = false;
         				mFileCouldNotBeOpenReported = false;

         				// The path is sent after the flags are cleared, then A*A**** asks for the
         				// data, each send followed by 200 ms.
         				String sendPathCommand = "A*F****" + filePath;
         				sendMessage(sendPathCommand);
                 		try
                 		{
                 			Thread.sleep(200);
                 		} 
                 		catch (InterruptedException e1) {}
                 		String requestFileData = "A*A****";
                 		sendMessage(requestFileData);
                 		try
                 		{
                 			Thread.sleep(200);
                 		} 
                 		catch (InterruptedException e1) {}
         				int percentage = 0;
         				try 
         				{ 						
     						while(true)
     						{
     							Thread.sleep(REFRESH_TIME);
     							if(timeoutCounter++ > TIMEOUT_TRIGGER)
     								interrupt();
     							// While images stream, progress is received over expected slides:
     							// 7 of 20 gives 35% by integer division.
     							if(BluetoothHandler.getReportEndOfImage())
     							{
         							percentage = mSlideReceivedCounter*100/mNumberOfSlides;
         	         				mHandler.post(new DialogMessageUpdateRunnable(mDialogGetSlides, String.valueOf(percentage) + "% loaded..."));
     							}
     					        // Once 100% was reached and image reporting is off again (command
     					        // 7), notes and comments are next.
     					        if(percentage == 100 && !BluetoothHandler.getReportEndOfImage())
     					        	mHandler.post(new DialogMessageUpdateRunnable(mDialogGetSlides, "Fetching notes and comments information..."));
     							// Checked under the same lock as the collector's writes; the first
     							// flag found set decides the outcome and ends the loop.
     							synchronized (mSyncTransmission) 
     							{
     								String recentFilesList;
     								if(mFileTransmissionEndReported)
     								{
     									if(D) Log.e(TAG_MAIN_DEBUG, "TRANSMISSION ENDED");
     									
     			         				mHandler.post(new DialogMessageUpdateRunnable(mDialogGetSlides, "All Data has been loaded!"));
		         						// The success text stays 3 s before the dialog closes; the
		         						// status bar then shows the result.
		         						Thread.sleep(3000);         				
										Message dim =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
										dim.arg1 = NOTIFICATION_FILE_LOADING;
										dim.obj = "Data succefully loaded";
										mHandler.sendMessage(dim);         								
     									break;
     								}
     								else if(mFileNotExistReported)
     								{
     									if(D) Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL : FAIL PATH DOES NOT EXIST");
     									
     									recentFilesList = prefs.getString("FILES_RECENT_LIST", "");
     									if(!recentFilesList.equals(""))
	         								{
         									// The recent list is ';'-separated, with no ';' after
         									// the last entry: "a;b;c" without "b" gives "a;c".
         									if(D){
         										Log.d(TAG_MAIN_DEBUG, "**********************");
         										Log.d(TAG_MAIN_DEBUG, "BEFORE >> " + recentFilesList);
         									}
	         									
     										//remove the failed file from the recent files list
     										List<String> paths = new ArrayList<String>(Arrays.asList(recentFilesList.split(";")));
     										// remove drops only the first entry equal to the path;
     										// if the path is absent, the list is stored again
     										// unchanged.
     										paths.remove(filePath);
     										recentFilesList = android.text.TextUtils.join(";", paths);
	         									
         									if(D){
         										Log.d(TAG_MAIN_DEBUG, "AFTER >> " + recentFilesList);
         										Log.d(TAG_MAIN_DEBUG, "**********************");
         									}
     										
     										SharedPreferences.Editor prefEditor = prefs.edit();
         									prefEditor.putString("FILES_RECENT_LIST", recentFilesList);
         									if(D) Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL >> UPDATED RECENT LIST TO: " + recentFilesList);
         									prefEditor.commit();
	         								}

     			         				// Failure texts stay 5 s before the dialog closes.
     			         				mHandler.post(new DialogMessageUpdateRunnable(mDialogGetSlides, "File No longer exists!\nLocation has been moved!"));
		         						Thread.sleep(5000);         								
										Message dim = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
										dim.arg1 = NOTIFICATION_FILE_LOADING;
										dim.obj = "WARNING: Failed to load data!";
										mHandler.sendMessage(dim);         								
     									break;
     								}
     								else if(mFileCouldNotBeOpenReported)
     								{
     									if(D) Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL : FILE COULD NOT BE OPENED");
     									
     									
     									recentFilesList = prefs.getString("FILES_RECENT_LIST", "");
     									if(!recentFilesList.equals(""))
	         								{
         									if(D){
         										Log.d(TAG_MAIN_DEBUG, "**********************");
         										Log.d(TAG_MAIN_DEBUG, "BEFORE >> " + recentFilesList);
         									}
	         									
     										//remove the failed file from the recent files list
     										List<String> paths = new ArrayList<String>(Arrays.asList(recentFilesList.split(";")));
     										paths.remove(filePath);
     										recentFilesList = android.text.TextUtils.join(";", paths);
	         									
         									if(D){
         										Log.d(TAG_MAIN_DEBUG, "AFTER >> " + recentFilesList);
         										Log.d(TAG_MAIN_DEBUG, "**********************");
         									}
     										
     										SharedPreferences.Editor prefEditor = prefs.edit();
         									prefEditor.putString("FILES_RECENT_LIST", recentFilesList);
         									if(D) Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL >> UPDATED RECENT LIST TO: " + recentFilesList);
         									prefEditor.commit();
	         								}

     			         				mHandler.post(new DialogMessageUpdateRunnable(mDialogGetSlides, "Could not open the file.\nFile has been locked by another user."));
		         						Thread.sleep(5000);         								
										Message dim = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
										dim.arg1 = NOTIFICATION_FILE_LOADING;
										dim.obj = "WARNING: Failed to load data!";
										mHandler.sendMessage(dim);         								
     									break;
     								}
     							}
     						}
         				} 
         				catch (InterruptedException e1) 
         				{
         					// Timeout or interrupt: a failure text shows for 2 s, then the same
         					// cleanup runs.
         					mHandler.post(new DialogMessageUpdateRunnable(mDialogGetSlides, "Could not fecth all file information!"));
         					try
         					{
         						Thread.sleep(2000);
         					}
         					catch (InterruptedException e2){}
         				}
                        // The cleanup runs on every exit path: the dialog closes, and the
                        // handler's buffers and block flags are reset.
                        mDialogGetSlides.dismiss();                  
                        BluetoothHandler.clearBufferCollections();
                    	BluetoothHandler.setReportEndOfImage(false);
                    	BluetoothHandler.setReportEndOfString(false);
                    	
                    	// The out-of-memory dialog is raised through mHandler, so showDialog runs
                    	// on the UI thread.
                    	if(mOutOfMemoryOccured)
                    	{
							if(D) Log.e(TAG_MAIN_DEBUG, "OUT OF MEMORY MESSAGE!");
                    		Message outMem = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
                    		outMem.arg1 = NOTIFICATION_PHONE_OUT_OF_MEMORY;
                    		mHandler.sendMessage(outMem);
                    	}                    	
         			}         					
         		}.start();          
         	}
       else
       {
           Toast.makeText(getApplicationContext(), "No file selected!", 2000).show();
       }
       break;
        }
    }    

	/**
	 * Builds the dialog for an id the first time showDialog asks for it; Activity keeps and reuses
	 * it, and each button dismisses by id. Unknown ids give null.
	 */
	@Override
	public Dialog onCreateDialog(int id) 
	{		
		AlertDialog d;
		switch (id)
		{
		case DIALOG_PHONE_OUT_OF_MEMORY:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("OUT OF MEMORY");
			d.setMessage("\nYour phone does not have enough memory available to show all slide pictures!" +
					"\n\n" +
					"You can still control your slide show and view comments and notes." +
					"\nHowever, some of the slide pictures will not be available on your phone screen." +
					"");
			d.setIcon(android.R.drawable.ic_dialog_info);
			d.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dismissDialog(DIALOG_PHONE_OUT_OF_MEMORY);	
					}
				}
			);
			break;
		case DIALOG_INFO_BLUE_SERVER_VERSION:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("BLUE SERVER v2.0");
			d.setMessage("\nNOTE: You need install and configure Blue Server software in your computer in order to run this App." +
					"\nThis App requires Blue Server version v2.0 (or higher) to be installed." +
					"\n\nYou may download lastest Blue Server installation files and documents (FREE) from:" +
					"\n" +
					"downloads.example/list");
			d.setIcon(android.R.drawable.ic_dialog_info);
			d.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dismissDialog(DIALOG_INFO_BLUE_SERVER_VERSION);	
					}
				}
			);
			// Besides opening the download page, this button starts the pending automatic
			// connection; OK does not.
			d.setButton2("Download Now", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{				
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://downloads.example/list"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);
					dismissDialog(DIALOG_INFO_BLUE_SERVER_VERSION);	
					if(mIsProcessingStart)
					{
						mIsProcessingStart = false;
						startAutomaticConnection();
					}
				}
			});
			break;
		case DIALOG_INFO_NOT_CONNECTED:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("CONNECTION");
			d.setMessage("\nYou are not yet connected to a device!" +
					"\n\n" +
					"Please press menu button, and select \'Connect\' menu item." +
					"\nSelect then a bluetooth device to connect to. If no devices available, scan for new devices." +
					"\n\n" +
					"NOTE: Ensure Blue Server is running in your computer when connecting your device.");
			d.setIcon(android.R.drawable.ic_dialog_info);
			d.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dismissDialog(DIALOG_INFO_NOT_CONNECTED);	
						}
					}
			);
			// Opens the device list; its answer comes back as REQUEST_CONNECT_DEVICE.
			d.setButton2("Connect Now", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{		    	
	                // Launch the DeviceListActivity to see devices and do scan
	                Intent serverIntent = new Intent(BluePresentActivity.this, DeviceListActivity.class);
	                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);	                
	                dismissDialog(DIALOG_INFO_NOT_CONNECTED);		    	
				}
			});
			break;
		case DIALOG_INFO_FILE_NOT_LOADED:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("DATA UNAVAILABLE");
			d.setMessage("\nYou are not yet loaded a power point presentation file!" +
					"\n\n" +
					"Please press menu button, and select \'Open File\' menu item." +
					"");
			d.setIcon(android.R.drawable.ic_dialog_info);
			d.setButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dismissDialog(DIALOG_INFO_FILE_NOT_LOADED);	
				}
			}
			);
			d.setButton2("Open File", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{		    	
					Intent getFiles = new Intent(BluePresentActivity.this, FileBrowserActivity.class);
		    		getFiles.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
            		startActivityForResult(getFiles, REQUEST_FILE_PATH);
            		dismissDialog(DIALOG_INFO_FILE_NOT_LOADED);		    	
				}
			});
			break;
		case DIALOG_PRESENTATION_START:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("BLUE PRESENTATION");
			d.setMessage("\nWould you like to start to run the selected presentation now?" +
					"\n");
			d.setIcon(android.R.drawable.ic_dialog_alert);
			d.setButton2("NO", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dismissDialog(DIALOG_PRESENTATION_START);	
					}
				}
			);
			// YES shows slide 1 locally, then startPresentation sends the start command.
			d.setButton("YES", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					slideChange(1, false);
					startPresentation();
					dismissDialog(DIALOG_PRESENTATION_START);
				}
			});
			break;
		case DIALOG_PRESENTATION_STOP:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("BLUE PRESENTATION");
			d.setMessage("\nStop the presentation?" +
					"\n");
			d.setIcon(android.R.drawable.ic_dialog_alert);
			d.setButton2("NO", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dismissDialog(DIALOG_PRESENTATION_STOP);	
					}
				}
			);
			d.setButton("YES", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					stopPresentation();
					dismissDialog(DIALOG_PRESENTATION_STOP);
				}
			});
			break;
		case DIALOG_BUY_PRO_VERSION:
			d = new AlertDialog.Builder(this).create();
			d.setTitle("BLUE PRESENTATION LITE");
			d.setMessage("\nSorry, this function is fully available in PRO version only." +
					"\n\n" +
					"Get now the upgrade from the android market." +
					"\nWhen buying the upgrade version, you will be supporting developer's work." +
					"\n");
			d.setIcon(android.R.drawable.ic_dialog_alert);
			d.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dismissDialog(DIALOG_BUY_PRO_VERSION);	
					}
				}
			);
			d.setButton2("Buy Pro Version", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("market://search?q=Sample Developer"));
					fromTo.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(fromTo);
				}
			});
			break;
		default:
			d = null;
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE OPTIONS MENU +++");

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_and_file_menu, menu);
		return true;
	}

	/**
	 * The single start/stop item is retitled each time the menu is prepared, following
	 * mChronoIsRunning.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON PREPARE +++");

		// This method will be invoked whenever you call invalidateOptionsMenu() 
		// manually or after onCreateOptionsMenu runs for the very first time. 
		if(mChronoIsRunning)
			menu.findItem(R.id.menu_start_present).setTitle("Stop Present");
		else
			menu.findItem(R.id.menu_start_present).setTitle("Start Present");
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions. The open-file branch and unknown items end at return false; the other branches
	 * return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        Intent showPrefsWindow;
		if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON MENU ITEM SELECTED +++");

        if(item.getItemId() == R.id.menu_get_files)
    	{ 
        	// Without a link, the not-connected text shows and the connect dialog opens instead of
        	// the file browser.
        	if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) // not connected
    		{
        		mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
				try
				{
					mUpdateStatusThread.interrupt();
				}
				catch (Exception ex) {}
        		mUpdateStatusThread = new StatusLabelRefresher();
        		mUpdateStatusThread.start();
        		new StatusLabelRefresher().start();
    			showDialog(DIALOG_INFO_NOT_CONNECTED);
    		}
        	else
    		{
    			Intent getFiles = new Intent(this, FileBrowserActivity.class);
        		getFiles.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
        		startActivityForResult(getFiles, REQUEST_FILE_PATH);					
    		}
        }
        else if(item.getItemId() == R.id.menu_start_present)
    	{
        	if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) // not connected
    		{
    			showDialog(DIALOG_INFO_NOT_CONNECTED);
    			return true;
    		}
    		// No slides yet (a null array or an empty gallery) opens the load-file dialog.
    		if( mSlidesImageList == null || mSlidesGallery.getCount() == 0)
    		{
    			showDialog(DIALOG_INFO_FILE_NOT_LOADED);
    			return true;
    		}
    		if(mNumberOfSlides != 0) // only allow if a valid presentation exists
    		{
    			if (mChronoIsRunning) 
    			{
    				stopPresentation();
    				return true;
    			}
    			startPresentation();
			}
    		return true;
		}
        else if(item.getItemId() == R.id.menu_help)
        {
			Intent showPromotionVideo = new Intent();
			showPromotionVideo.setAction(Intent.ACTION_VIEW);
			showPromotionVideo.addCategory(Intent.CATEGORY_BROWSABLE);
			showPromotionVideo.setData(Uri.parse("vnd.youtube:VIDEO_ID"));
			startActivity(showPromotionVideo);          
			return true;
        }		        
		else if(item.getItemId() == R.id.menu_scan_devices)
		{
			// A running show is stopped before a device is picked.
			if (mChronoIsRunning) 
				stopPresentation();
			if (!mBluetoothAdapter.isEnabled()) 
			{
				try
				{
					mUpdateStatusThread.interrupt();
				}
				catch (Exception ex) {}
				mStatusLabelTextSwicther.setText("bluetooth disabled!");
				mUpdateStatusThread = new StatusLabelRefresher();
				mUpdateStatusThread.start();
				Intent re_Enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(re_Enable, REQUEST_RE_ENABLE_BT);
			}
			else //keep connected, in case connection is still up.
			{
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
			return true;
		}
		else if(item.getItemId() == R.id.menu_user_preferences)
		{
			showPrefsWindow = new Intent(this, UserPreferencesActivity.class);
			showPrefsWindow.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
			startActivity(showPrefsWindow);
			return true;
		}
		else if(item.getItemId() == R.id.menu_exit) 
		{
			// Stops the show first, then waits 500 ms on the UI thread before finishing.
			if(mChronoIsRunning)
			{
				stopPresentation();
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException e1) {}	
			}
			finish();
			return true;
		}
		return false;
	}		
	
	/**
	 * Builds all view references for the layout just set, restores the slide, notes and
	 * chronometer state that outlives a rotation, and on an instance's first pass may start the
	 * automatic connection.
	 */
	void init(int orientation, boolean isProcessingStart)
	{				
		if(D) Log.e(TAG_MAIN_DEBUG, "***INIT METHOD***");

		// The static service is shared with later layouts; it reports to this instance's mHandler.
		if(mBlueService == null)
			mBlueService = new BluetoothHandler(getApplicationContext(), mHandler);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Each new process starts with the flag set; a stored volume key setting shows the
		// defaults were written, or the user chose, before.
		if(prefs.contains("SET_VOLUME_KEY_FUNCTION"))
			mIsFirstTimeRun = false;
		
		//init common layout
		if(D) Log.e(TAG_MAIN_DEBUG, "INIT COMMON LAYOUTS");

		// Appends the demo note to the layout's notification text each time a layout is built.
		if(mBlueServerAppType == 9) // demo version
		{
			if(D) Log.e(TAG_MAIN_DEBUG,"***DEMO MODE >> add text");

			TextView tv = (TextView) findViewById(R.id.notificationText);
			tv.setText(tv.getText() + "\n(demo version : 6 slides only!)");
		}
		// The switcher gets its TextViews from makeView; new text slides in from the left and old
		// text fades out.
		mStatusLabelTextSwicther = (TextSwitcher) findViewById(R.id.statusLabelTextSwicther);
		mStatusLabelTextSwicther.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mStatusLabelTextSwicther.setInAnimation(in);
        mStatusLabelTextSwicther.setOutAnimation(out);
        
        mCurrentSlideView = (ImageView) findViewById(R.id.selectedSlideView);
        mCurrentSlideView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        //if screen rotates, show the last slide viewed
        try
        {
	        // After a rotation the gallery field still refers to the previous layout's gallery, so
	        // its adapter supplies the slide last shown. On first start the field is null and the
	        // lookup fails quietly.
	        if(!mWaitingSlidesStream && mSlidesImageList != null)// only if server is sending us a slide list/set
	        {        	
				Drawable lastSlideImage = ((SlideListImageAdapter)mSlidesGallery.getAdapter()).getSlideDrawable(mCurrentSlide - 1);
				mCurrentSlideView.setImageDrawable(lastSlideImage);
	        }
        }
        catch (Exception ex) {}
        mGestureFlingDetector = new GestureDetector(new FlingHandler());
        mCurrentSlideView.setOnTouchListener(new ViewTouchHandler());
        //handler for buttons on UI
        ClickHandler clickHandler = new ClickHandler();
        //notes/comments related
        mCurrentSlideNotesView = (TextView) findViewById(R.id.notesAreaTextView);
        mNotesTitle = (TextView) findViewById(R.id.notesTitleLabel);
        mNotesTitle.setOnClickListener(clickHandler);
        mNotesWindow = (RelativeLayout) findViewById(R.id.notesLayout);
        mGestureScrollDetector = new GestureDetector(new ScrollHandler());
        mNotesWindow.setOnTouchListener(new ViewTouchHandler());
        //view select tab
        mSelectBarShowSlideView = (TextView) findViewById(R.id.showSlideSelectBar);
        mSelectBarShowSlideView.setOnClickListener(clickHandler);
        mSelectBarShowNotesView = (TextView) findViewById(R.id.showNotesSelectBar);
        mSelectBarShowNotesView.setOnClickListener(clickHandler);
        // Starts in slide view.
        mSelectBarShowSlideView.performClick();
        //buttons
        mPadTextButton =(ToggleButton) findViewById(R.id.textPadToggleBtn);
        mPadTextButton.setOnClickListener(clickHandler);
        mNotesCommentsButton =(ToggleButton) findViewById(R.id.notesCommentsToggleBtn);
        mNotesCommentsButton.setOnClickListener(clickHandler);
		mDrawScrollButton = (ToggleButton) findViewById(R.id.drawScrollToggleBtn);
		mDrawScrollButton.setOnClickListener(clickHandler);
		mInkClearButton = (ToggleButton) findViewById(R.id.clearInkBtn);
		mInkClearButton.setOnClickListener(clickHandler);		
		try
		{
	        // Restores the notes or comments text of the current slide to match the toggle; with
	        // no lists yet the lookup throws and the text area is left as it is.
	        if(mNotesCommentsButton.isChecked()) //notes action
	        {
				mCurrentSlideNotesView.setText(mSlidesNotesList[mCurrentSlide - 1]);
				mNotesTitle.setText("Slide Text");
				if(D) Log.e(TAG_MAIN_DEBUG, "NOTES TEXT SET");

	        }
	        else //comment action
	        {
				mCurrentSlideNotesView.setText(mSlidesCommentsList[mCurrentSlide - 1]);
				mNotesTitle.setText("User Annotations");
				if(D) Log.e(TAG_MAIN_DEBUG, "COMMENTS TEXT SET");
	        }
		}
		catch (Exception ex) {}
        //action arrows
        mActionNextButton = (Button) findViewById(R.id.nextActionArrow);
		mActionNextButton.setOnClickListener(clickHandler);
		mActionPreviousButton = (Button) findViewById(R.id.previousActionArrow);
		mActionPreviousButton.setOnClickListener(clickHandler);
		mActionLayout = (RelativeLayout) findViewById(R.id.actionLayout);
		//others
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		//init PORTRAIT layout
		if(D) Log.e(TAG_MAIN_DEBUG, "INIT PORTRAIT LAYOUT");

		switch (orientation) 
		{
		case Configuration.ORIENTATION_PORTRAIT:			
			mChrono = (Chronometer) findViewById(R.id.chronometer);
			// Keeps a running show's time: base is now minus the elapsed wall time, so a show
			// started 90 s ago shows 01:30 again.
			if(mChronoIsRunning)
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "CHRONOMETER RESTARTED");

				long elapsedTime = System.currentTimeMillis() - mPresentationStartTime;
				mChrono.setBase(SystemClock.elapsedRealtime() - elapsedTime);
				mChrono.start();
			}
			
	        mSlidesGallery = (Gallery) findViewById(R.id.slidesList);
	        // Unselected thumbnails show at 30% opacity.
	        mSlidesGallery.setUnselectedAlpha((float) 0.3);
	        mSlidesGallery.setSpacing(1);
			View emptyView = new View(getApplicationContext());
			emptyView.setBackgroundColor(Color.WHITE);
			mSlidesGallery.setEmptyView(emptyView);
	        //show existing slides, if any to show
	        if(mSlidesImageList != null)
	        {
	        	mSlidesGallery.setAdapter(new SlideListImageAdapter(this.getApplicationContext(), mSlidesImageList));
	        	mSlidesGallery.setOnItemClickListener(new SlideSelectionHandler());
	        }
	        mLabelCurrentSlide = (TextView) findViewById(R.id.labelCurrentSlide);
	        mLabelCurrentSlide.setText(String.valueOf(mCurrentSlide));
	        mLabelTotalSlides = (TextView) findViewById(R.id.labelTotalSlides);
	        mLabelTotalSlides.setText(String.valueOf(mNumberOfSlides));

	        try
	        {
				// The index overlay's dim thread is replaced by one bound to the new TextView.
				mShowSlideIndexThread.interrupt();
	        }
	        catch (Exception ex) {}
	        mShowSlideIndexThread = new DimAndHoldThread((TextView) findViewById(R.id.slideSelectedIndex));
			mShowSlideIndexThread.start();	        
	        break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// The landscape layout has no gallery, slide labels or chronometer. Started in
			// landscape, they are kept off screen, as after a rotation, so slides still load.
			if(mSlidesGallery == null)
			{
				mSlidesGallery = new Gallery(this);
				mLabelCurrentSlide = new TextView(this);
				mLabelTotalSlides = new TextView(this);
				mChrono = new Chronometer(this);
			}
			break;
		}

		//check if needs to do the automatic connection
		
		if(D) Log.e(TAG_MAIN_DEBUG, "CHECK IF AUTOMATIC CONN : " + String.valueOf(mIsProcessingStart));

		// Only an instance's first pass, with Bluetooth on and the preference set, connects
		// automatically; otherwise the status shows no connection for 8 s.
		if(prefs.getBoolean("CAT_CONNECT_PREF_ON", false) && mIsProcessingStart && mBluetoothAdapter.isEnabled())		
		{
			mIsProcessingStart = false;
			startAutomaticConnection();
		}
		else
		{
			mStatusLabelTextSwicther.setText("no Connection");
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
		}
		if(D) Log.e(TAG_MAIN_DEBUG, "***INIT METHOD completed***");

	}	
	
	/**
	 * Applies the tips, action-arrow and notes text-size preferences to the current views; it
	 * needs init to have run, as in onResume and after each layout change.
	 */
	void refreshPreferences()
	{
		//SHOW INFORMATION TIPS
		if(D) Log.e(TAG_MAIN_DEBUG, "CHECK IF SHOW TIPS");

		// Each call restarts the tips thread from the first tip.
		showTipsOnStatusBar(prefs.getBoolean("CAT_SUPPORT_PREF_TIPS", true));
		
		//SHOW ACTION ARROWS
		if(D) Log.e(TAG_MAIN_DEBUG, "CHECK IF SHOW ACTION BUTTONS");

		boolean vis = prefs.getBoolean("CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW", false);
		mActionLayout.setVisibility(vis ? View.VISIBLE : View.GONE);		
		
		//LARGE FONT, REDUCED FONT
		if(D) Log.e(TAG_MAIN_DEBUG, "CHECK TEXT SIZE PREFRENCE");
		boolean textSizeBig = prefs.getBoolean("CAT_ENHANCED_PREF_SLIDE_NOTES_SIZE", false);
	    if(textSizeBig)
	    	mCurrentSlideNotesView.setTextSize(getResources().getDimension(R.dimen.text_size_notes_big));
	    else
	    	mCurrentSlideNotesView.setTextSize(getResources().getDimension(R.dimen.text_size_notes_small));

		if(D) Log.e(TAG_MAIN_DEBUG, "ALL PREFRENCE CHECK DONE");
	}
	
	/**
	 * Writes the first-run default preferences, including volume keys set to toggle the view, then
	 * shows the server info dialog.
	 */
	void loadInitialPreferences()
	{
		SharedPreferences.Editor prefEditor = prefs.edit();

		if(D) Log.e(TAG_MAIN_DEBUG, "CALLED TO LOAD INITIAL PREFS ON FIRST TIME RUN");

		prefEditor.putBoolean("CAT_CONNECT_PREF_ON", false);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_VIBRATE", true);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW", false);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_SLIDE_NOTES_SIZE", false);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_SLIDE_QUALITY", false);
		prefEditor.putString("SET_VOLUME_KEY_FUNCTION", mResKeyFunction[1]);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_SOUND", true);
		prefEditor.putBoolean("CAT_SUPPORT_PREF_TIPS", true);		                		
		prefEditor.commit();

        showDialog(DIALOG_INFO_BLUE_SERVER_VERSION);

	}
	
	/**
	 * Interrupts any tips thread and, when tips are on, starts a new one at 10 s per tip.
	 */
	void showTipsOnStatusBar(boolean show)
    {
		if(show)
		{
		    //stop all thread if existing (to be able to reset threads)
    		try
    		{
    			mShowTipsThread.interrupt();
    		}
    		catch (Exception ex) {}

            mShowTipsThread = new TipsRefresher(mHandler, TipsRefresher.DELAY_10_SEC);
            mShowTipsThread.start();   
		}
        else
        {
    		try
    		{
        		mShowTipsThread.interrupt();
    		}
    		catch (Exception ex) {}
        }
    }	
    
    /**
     * Connects to the last device stored under SET_LAST_DEVICE_MAC, where the FAIL default stands
     * for no stored address. Slides are cleared before connecting.
     */
    void startAutomaticConnection()
    {
    	String address = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
		if(D) Log.e(TAG_MAIN_DEBUG, "TRY TO AUTOMATIC CONNECT>> Mac address = " + address);

    	if(address != "FAIL")
    	{
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			mAttemptToConnectDeviceName = device.getName();
			if(D) Log.e(TAG_MAIN_DEBUG, "TRY TO AUTOMATIC CONNECT");

            resetSlidesView();
            mBlueService.connect(device);
			if(D) Log.e(TAG_MAIN_DEBUG, "REQUEST SENT TO BT HANLDER");

			mStatusLabelTextSwicther.setText("automatic connection in progress...");
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
    	}
    	else
    	{
			mStatusLabelTextSwicther.setText("no device yet set for automatic connection");
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
    	}
    }    
	
    /**
     * Shows slide slideNumber (1-based) locally and, when notifyServer is set, tells the server
     * with A*6 followed by four digits.
     */
    void slideChange(int slideNumber, boolean notifyServer)
    {
		if (notifyServer) 
		{
			final String changeSlideMsg = "A*6";
			String slideNumberStr = String.valueOf(slideNumber);
			// Pads to four digits: 7 becomes A*60007 and 42 becomes A*60042; a number of four or
			// more digits goes unpadded.
			switch (slideNumberStr.length()) 
			{
			case 1:
				slideNumberStr = "000" + slideNumberStr;
				break;
			case 2:
				slideNumberStr = "00" + slideNumberStr;
				break;
			case 3:
				slideNumberStr = "0" + slideNumberStr;
				break;
			}
			String changeSlide = changeSlideMsg + slideNumberStr;
			sendMessage(changeSlide);
		}
		mCurrentSlide = slideNumber;
		mLabelCurrentSlide.setText(String.valueOf(slideNumber));
		// The picture comes from the gallery adapter at index slideNumber - 1; a missing entry
		// gives null and the view empties.
		mCurrentSlideView.setImageDrawable(((SlideListImageAdapter)mSlidesGallery.getAdapter()).getSlideDrawable(slideNumber - 1));
		mSlidesGallery.setSelection(slideNumber - 1);
		// Flipping the toggle and then clicking it flips it back and runs ClickHandler, which
		// reloads notes or comments for the new slide without changing the mode. With no link,
		// that click opens the not-connected dialog instead.
		mNotesCommentsButton.setChecked(!mNotesCommentsButton.isChecked());			
		mNotesCommentsButton.performClick();
		if(prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", false))
		{
			mVibrator.vibrate(200);
		}	            

		if(D) Log.e(TAG_MAIN_DEBUG, "slide Changed to "	+ String.valueOf(slideNumber));

    }
    
    /**
     * In demo mode the demo command goes first, then A*2**** after 200 ms; slide 1 is shown and
     * the chronometer starts from zero. Any failure, such as no gallery adapter yet, shows a
     * no-presentation toast.
     */
    void startPresentation()
    {
		if(D) Log.e(TAG_MAIN_DEBUG, "REQUEST TO START PRESENTATION SENT");

		try
		{
			if (mBlueServerAppType == 9) // demo version
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "****DEMO COMMAND SENT");

				String demo = "A*Z****";
				sendMessage(demo);	                    
			}
            try
            {
    			Thread.sleep(200);
            }
            catch (InterruptedException ex) {}
			String startShow = "A*2****";
			sendMessage(startShow);	                    
			slideChange(1, false);
			mChronoIsRunning = true;
			mChrono.setBase(SystemClock.elapsedRealtime());
			mPresentationStartTime = System.currentTimeMillis();
			mChrono.start();
			Toast.makeText(getApplicationContext(), "Presentation started!", 2000).show();
		}
		catch (Exception ex) {
			if(D) Log.e(TAG_MAIN_DEBUG, "PRESENTATION FAIL TO START");
			Toast.makeText(getApplicationContext(), "No Presentation yet loaded" , 2000).show();                
		}    	
	}

    /**
     * Sends A*5****, resets and stops the chronometer, clears the slide picture and returns to
     * slide view.
     */
    void stopPresentation()
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "REQUEST TO STOP PRESENTATION SENT");

		try
		{
			String stopShow = "A*5****";
			sendMessage(stopShow);	                    		
			mChronoIsRunning = false;
			mChrono.setBase(SystemClock.elapsedRealtime());
			mChrono.stop();
			mCurrentSlideView.setImageDrawable(null);
			mSelectBarShowSlideView.performClick();
			Toast.makeText(getApplicationContext(), "Presentation stopped!", 2000).show();
		}
		catch (Exception ex) {
			if(D) Log.e(TAG_MAIN_DEBUG, "PRESENTATION FAIL TO STOP : " + ex.getMessage());
			Toast.makeText(getApplicationContext(), "No Presentation yet loaded" , 2000).show();                
		}
	}

    /**
     * Empties the slides (an empty array, not null) and resets the count and the current slide to
     * 1; failures such as missing views are only logged.
     */
    void resetSlidesView()
    {
    	try
    	{
	    	mSlidesImageList = new Drawable[0];
	   	 	mCurrentSlideView.setImageDrawable(null);
	   	 	mCurrentSlideNotesView.setText("");
	    	mNumberOfSlides = 1;
	        mCurrentSlide = 1;
	        mLabelCurrentSlide.setText(String.valueOf(mCurrentSlide));
	        mLabelTotalSlides.setText(String.valueOf(mNumberOfSlides));
			if(D) Log.e(TAG_MAIN_DEBUG, "SLIDE VIEWS RESET DONE");
    	}catch (Exception ex) {if(D) Log.e(TAG_MAIN_DEBUG, "SLIDE VIEWS RESET FAILED");}    	
    }
    
    /**
     * Every outgoing frame goes through here and nothing is queued. While mBlueService is not in
     * state 3 the message is dropped; sent from the UI thread, the not-connected text shows for
     * 8 s and DIALOG_INFO_NOT_CONNECTED opens. An empty message is dropped without notice.
     */
    private void sendMessage(String message) 
	{
    	// Check that we're actually connected before trying anything
        if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) // not connected
        {
        	// Worker threads send too and may not touch the views: their message is just dropped.
        	if(Looper.myLooper() != Looper.getMainLooper())
        		return;
        	mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
			try
			{
				mUpdateStatusThread.interrupt();
			}
			catch (Exception ex) {}
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
            new StatusLabelRefresher().start();
            showDialog(DIALOG_INFO_NOT_CONNECTED);
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) 
        {
            // apply begin and end header to the message            
            byte[] buffer = ("*" + message + "*").getBytes();
            // Framing example: A*B**** becomes the 9 bytes STX A*B**** ETX, with the two added
            // stars overwritten.
            buffer[0] = BlueServer.AsciiValue.STX; //start of text
            buffer[buffer.length -1] = BlueServer.AsciiValue.ETX; //end of text
            mBlueService.write(buffer);
        }
    }    
    
    /**
     * R****** tells the server the phone is ready for the next block; it is sent after handled
     * commands, counts, indexes, images and string blocks.
     */
    void sendClearToSendNotification()
	{
        // clear to send, data can go now!
        String cts = "R******";
        sendMessage(cts);            
        if(D) Log.d(TAG_MAIN_DEBUG, "**** CLEAR TO SEND MESSAGE SENT ****");
	}
    
    // returns byte 0 when byte 1 marks it as valid (34), otherwise 0
    int pendingByteReceived(byte[] dataReceived)
    {
    	int value = 0;
    	synchronized (syncLinkedStatus) 
    	{        		
    		if(mWaitingSlideCount)
    		{
    			// Each value read is also sent to the server as text, such as >>SLIDE COUNT RX>>
    			// followed by byte 1.
    			String dataIn = ">>SLIDE COUNT RX>>" + String.valueOf(dataReceived[1]);
    			if(D) Log.e(TAG_MAIN_DEBUG, dataIn);
    			sendMessage(dataIn);
       			if(dataReceived[1] == BlueServer.AsciiValue.FS)
    			{
    				mWaitingSlideCount = false;
        			value = dataReceived[0];
    			}
    		}
    		else if(mWaitingUserSideSlideInfo)
    		{
    			String dataIn = ">>SLIDE CHANGE RX>>" + String.valueOf(dataReceived[1]);
    			if(D) Log.e(TAG_MAIN_DEBUG, dataIn);
    			sendMessage(dataIn);
       			if(dataReceived[1] == BlueServer.AsciiValue.FS)
    			{
    				mWaitingUserSideSlideInfo = false;
        			value = dataReceived[0];
    			}
    		}    		
    	}
		return value;
    }
    
    /**
     * Splits on '~': intro~~end gives three entries with an empty middle one, and String.split
     * drops trailing empties, so a~b~~ gives two.
     */
    String[] pendingStringArrayReceived(String dataReceived)
    {
    	return dataReceived.split("~");
    }

	/**
	 * Factory for the status TextSwitcher: top-centred text of size 14.
	 */
	@Override
	public View makeView() 
	{
        TextView t = new TextView(this);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setTextSize(14);
        return t;
	}
	
	/**
	 * Handles framed server commands off the UI thread, one per 200 ms tick. Command Q runs
	 * executeCommand, and other command letters are dropped.
	 */
	class MessageCollectorThread extends Thread
	{
		private final int REFRESH_RATE = 200; //millisesonds
		private Queue<String> mmMsgQueue;
		
		MessageCollectorThread()
		{
			super();
			// Concurrent: the UI thread adds to it while this thread polls it.
			mmMsgQueue  = new ConcurrentLinkedQueue<String>();
		}
		@Override
		public void run()
		{
			String newCmd;
			String command;
			String action;
			while(true)
			{
				try 
				{
					Thread.sleep(REFRESH_RATE);
					newCmd = mmMsgQueue.poll();
					if(newCmd != null)
					{
						// A queued entry is STX, command letter, action letter, ETX; for example
						// STX Q 8 ETX starts a slide count.
						command = newCmd.substring(1, 2);
						action = newCmd.substring(2, 3);
						if(D) Log.e(TAG_MAIN_DEBUG, "**QUEUE MESSAGE RETRIEVED AND EXECUTED = " + newCmd + " >> " + command + ":" + action);
						if(command.equals("Q"))
						{
							if(D) Log.e(TAG_MAIN_DEBUG, "**QUEUE MESSAGE IS A QUERY!!!");
							executeCommand(action);
						}
					}
				} 
				catch (InterruptedException e) 
				{
					if(D) Log.e(TAG_MAIN_DEBUG, "QUEUE MESSAGE COLLETCOR INTERRUPTED ON USER DEMAND");
					break;
				}
				catch(Exception ex)
				{
					// Other errors are logged and the loop goes on with the next tick.
					if(D) Log.e(TAG_MAIN_DEBUG, "**MESSAGE RECEIVED BUT FAIL TO DECODE");
				}
			}
		}
		/**
		 * Checks every offset for STX with ETX three bytes later and queues each four-character
		 * match, so several commands in one read are all kept. It returns whether any was found;
		 * offsets near the end throw and are only logged.
		 */
		public boolean addCommandToQueue(byte[] serverBytes, int size)
		{
			boolean result = false;
			if(size != 0)
			{
				String serverMsg = new String(serverBytes, 0, size);
				for(int i = 0; i<size; i++)
				{
					try
					{
						if(serverBytes[i] == BlueServer.AsciiValue.STX && serverBytes[i+3] == BlueServer.AsciiValue.ETX)					
						{
							String msg = serverMsg.substring(i, i + 4);
							mmMsgQueue.add(msg);
							result = true;
							if(D) Log.e(TAG_MAIN_DEBUG, "**ADDED MESSAGE TO QUEUE : " + msg);
						}
					}
					catch(Exception ex)					
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "**FAIL TO ADD MESSAGE TO QUEUE");
					}
				}
			}
			return result;
		}
		/**
		 * Applies one server action letter. Recognised actions end with clear-to-send; unknown
		 * ones return false without it, and a D or F refused while the other block is pending
		 * returns true without it.
		 */
		private boolean executeCommand(String commVal)
		{
			Message msg;
			if(commVal.equals("0")) // PERMISSION QUERY
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "**PERMISSION QUERY RECEIVED!!");
				// Answers the permission query after 2 s on its own thread: it closes the
				// connecting dialog, marks the link so the 15 s timeout won't stop it, and reports
				// the link to the UI.
				new Thread()
				{
					@Override
					public void run()
					{
						try {						
							Thread.sleep(2000);
							//dismiss dialog
							if(checkPermDialog != null)
								checkPermDialog.dismiss();
							//stop thread for timeout on client side
							synchronized (syncLinkServerClient) 
							{
								mServerAndClientLinked = true;
							}
							Message id =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
							id.arg1 = NOTIFICATION_DEVICES_LINKED;
							mHandler.sendMessage(id);
						} catch (InterruptedException e) {}
					}
				}.start();
			}
			else if(commVal.equals("1"))  // acknowledged only
			{                    	
			}
			else if(commVal.equals("2")) //SERVER HAS DISCONNECTED THE DEVICE/PROGRAM HAS BEEN CLOSED
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "**SERVER DISCONNECTED INFO MESSAGE RECEIVED!!!");
				Message id =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.obj = "Server has been disconnected.";
				id.arg1 = NOTIFICATION_SERVER_OFF;
				mHandler.sendMessage(id);
				// Server-side disconnect: the UI is told first, then the link stops.
				mServerAndClientLinked = false;
				mBlueService.stop();
			}
			else if(commVal.equals("8")) //COMMAND RECEIVED >> SLIDE COUNT START
			{
	    		// Count start: the next bytes read are taken as the one-byte slide count.
	    		synchronized (syncLinkedStatus) 
	    		{    	
	    			mWaitingSlideCount = true;
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> SLIDE COUNT START");
	    		}
			}
			else if(commVal.equals("9")) //COMMAND RECEIVED >> SLIDE COUNT END
			{
	    		synchronized (syncLinkedStatus) 
	    		{    	
	    			mWaitingSlideCount = false;
	    			mSlideReceivedCounter = 0; //if stream will be sent, then reset image counter
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> SLIDE COUNT END");
	    		}
			}
			else if(commVal.equals("5")) //COMMAND RECEIVED >> SLIDE STREAM START
			{
	    		// Stream start: image reporting turns on, a fresh decode buffer is set, the
	    		// counter goes to 0 and the receive buffers are emptied.
	    		synchronized (syncLinkedStatus) 
	    		{    	
	    			mOutOfMemoryOccured = false;
                    BluetoothHandler.setReportEndOfImage(true);
                    try
                    {
						if(prefs.getBoolean("CAT_ENHANCED_PREF_SLIDE_QUALITY", false))
						{
			           		// High quality uses 64 KB and low 256 KB of temp storage; if that
			           		// allocation fails, the old buffer stays.
			           		mBitmapOptions.inTempStorage = new byte[64*1024];
			            }
						else
                    	{
			           		mBitmapOptions.inTempStorage = new byte[256*1024];
                    	}
					} 
					catch (OutOfMemoryError ex) 
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "*** OUT OF MEMORY WHEN SLIDE STARTED NOTIFICATION RECEIVED!!! ****");
					}	            			  
	    			mSlideReceivedCounter = 0;
					BluetoothHandler.clearBufferCollections();
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> SLIDE STREAM START");

	    		}
			}
			else if(commVal.equals("7")) //COMMAND RECEIVED >> SLIDE STREAM END
			{
	    		synchronized (syncLinkedStatus) 
	    		{  
					// Stream end: the UI rebuild goes through mHandler, and the counter is logged,
					// then reset.
					BluetoothHandler.setReportEndOfImage(false);
					//refresh interface
					msg =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					msg.arg1 = NOTIFICATION_SLIDES_UPDATE;
					mHandler.sendMessage(msg);
		    		//reset variables
	    			mWaitingSlidesStream = false; 
					
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> SLIDE STREAM END >> NR FILES = " + String.valueOf(mSlideReceivedCounter));

					mSlideReceivedCounter = 0;
	    		}
			}
			else if(commVal.equals("A")) //COMMAND RECEIVED >> AUTO SLIDE CHANGE INFO START
			{
	    		// A and B bracket a slide index changed on the computer, which MESSAGE_READ then
	    		// reads.
	    		synchronized (syncLinkedStatus) 
	    		{    	
	    			mWaitingUserSideSlideInfo = true;
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> AUTO SLIDE CHANGE INFO START");
	    		}
			}
			else if(commVal.equals("B")) //COMMAND RECEIVED >> AUTO SLIDE CHANGE INFO END
			{
	    		synchronized (syncLinkedStatus) 
	    		{    	
	    			mWaitingUserSideSlideInfo = false;
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> AUTO SLIDE CHANGE INFO END");
	    		}				
			}
			else if(commVal.equals("C")) //COMMAND RECEIVED >> END OF SHOW NOTIFICATION
			{
				msg =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				msg.arg1 = NOTIFICATION_SLIDESHOW_STOP;
				mHandler.sendMessage(msg);
				if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> END OF SHOW NOTIFICATION");
			}		
			else if(commVal.equals("D")) //COMMAND RECEIVED >> INFO SLIDE NOTES START
			{
	    		synchronized (syncLinkedStatus) 
	    		{    	
		    		if(mWaitingSlidesComments)
		    		{
						if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> INFO SLIDE NOTES START >> FAIL");
		    			return true;
		    		}
		    		// Notes start: string blocks are reported and the buffers emptied, so the
		    		// block arrives whole as MESSAGE_STRING.
		    		BluetoothHandler.setReportEndOfString(true);
	    			BluetoothHandler.clearBufferCollections();
					mWaitingSlidesNotes = true;
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> INFO SLIDE NOTES START");
	    		}
			}
			else if(commVal.equals("E")) //COMMAND RECEIVED >> INFO SLIDE NOTES END
			{
	    		synchronized (syncLinkedStatus) 
	    		{    	
    				BluetoothHandler.setReportEndOfString(false);
					mWaitingSlidesNotes = false;
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> INFO SLIDE NOTES END >> SIZE = " + mSlidesNotesList.length);
	    		}				
			}
			else if(commVal.equals("F")) //COMMAND RECEIVED >> INFO SLIDE COMMENTS START
			{
	    		synchronized (syncLinkedStatus) 
	    		{    	
		    		if(mWaitingSlidesNotes)
		    		{
						if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> INFO SLIDE COMMENTS START >> FAIL");
		    			return true;
		    		}
		    		BluetoothHandler.setReportEndOfString(true);
	    			BluetoothHandler.clearBufferCollections();
					mWaitingSlidesComments = true;
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> INFO SLIDE COMMENTS START");
	    		}				
			}
			else if(commVal.equals("G")) //COMMAND RECEIVED >> INFO SLIDE COMMENTS END
			{
	    		synchronized (syncLinkedStatus) 
	    		{    	
		    		BluetoothHandler.setReportEndOfString(false);
					mWaitingSlidesComments = false;
		    		BluetoothHandler.clearBufferCollections();
					if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> INFO SLIDE COMMENTS END >> SIZE = " + mSlidesCommentsList.length);
	    		}				
			}
			else if(commVal.equals("H")) //COMMAND RECEIVED >>END OF ALL POWER POINT INFO
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >>END OF ALL POWER POINT INFO");
				synchronized (mSyncTransmission) 
				{
					mFileTransmissionEndReported = true;
				}
			}
			else if(commVal.equals("I"))//COMMAND RECEIVED >> FILE NOT EXIST NOTIFICATION
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> FILE NOT EXIST NOTIFICATION");
				synchronized (mSyncTransmission) 
				{
					mFileNotExistReported = true;
				}
			}
			else if(commVal.equals("J"))//COMMAND RECEIVED >> FILE COULD NOT BE OPENED NOTIFICATION
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "COMMAND RECEIVED >> FILE NOT EXIST NOTIFICATION RECEIVED");
				synchronized (mSyncTransmission) 
				{
					mFileCouldNotBeOpenReported = true;
				}
			}
			else
				return false;
			
			sendClearToSendNotification();
			return true;
		}
	}
	
    //handling slides selection list
    public class SlideListImageAdapter extends BaseAdapter
    {
        /**
         * Gallery adapter over a drawable array held by reference, so slides stored into that
         * array later show when the gallery draws them again. mItemBackground is read from the
         * first attribute of the SlideShow style.
         */
        private int mItemBackground;
        private Context mContext;
        private Drawable[] mImageList; 
        private int mLastSlideIndex;
    	public SlideListImageAdapter(Context context, Drawable[] slides) 
        {
        	mImageList = slides;
            mContext = context;
			mLastSlideIndex = 0;
            // The attribute array is recycled after reading index 0, which gives 0 if absent.
            TypedArray typArray = obtainStyledAttributes(R.styleable.SlideShow);
            mItemBackground = typArray.getResourceId(0, 0);
            typArray.recycle();
        }

        public int getCount() 
        {
            return mImageList.length;
        }

        public Object getItem(int idx) 
        {
            return idx;
        }

        /**
         * Also a selection signal: when asked for an id at an index other than the last one, it
         * sends the 1-based slide number to mHandler for the index overlay. The last index starts
         * at 0, so a first request for position 0 sends nothing.
         */
        public long getItemId(int idx) 
        {		
        	if(D)Log.e(TAG_MAIN_DEBUG, "SLIDE ID CHANGED = "+idx);
        	if(idx != mLastSlideIndex)
        	{
        		mLastSlideIndex = idx;
	        	Message msg =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
	        	msg.arg1 = NOTIFICATION_SLIDE_INDEX_IN_GALLERY;
	        	msg.arg2 = idx+1; //slide starts on 1, not 0
	        	mHandler.sendMessage(msg);	        		
        	}	        	
            return idx;
        }

        /**
         * Makes a new 150x112 ImageView on each call; an index past the array end shows the app
         * icon instead.
         */
        public View getView(int idx, View v, ViewGroup parent) 
        {
            ImageView img = new ImageView(mContext);
            try
            {
            	img.setImageDrawable(mImageList[idx]);
            }
            catch (Exception ex) 
            {
            	img.setImageDrawable(getResources().getDrawable(R.drawable.app_icon_blue_present_256));
            }
            img.setLayoutParams(new Gallery.LayoutParams(150, 112));
            img.setBackgroundResource(mItemBackground);
            return img;
        }
        
        /**
         * Returns null for a bad index instead of throwing.
         */
        public Drawable getSlideDrawable(int idx)
        {
        	Drawable drawable = null;
        	try
        	{
        		drawable = mImageList[idx];
        	}
        	catch (Exception ex) {}
        	return drawable;
        }
        
        public void setSlideDrawable(int idx, Drawable drw)
        {
        	try
        	{
        		mImageList[idx] = drw;
        	}
        	catch (Exception ex) {}
        }
        
    }
    
    /**
     * Routes touches on the slide picture to the fling detector and on the notes pad to the scroll
     * detector; other views report the touch as unhandled.
     */
    class ViewTouchHandler implements View.OnTouchListener
    {
    	public boolean onTouch(View v, MotionEvent event) 
    	{
            boolean res = true;
    		if (v.getId() == R.id.selectedSlideView) 
    		{
    			mGestureFlingDetector.onTouchEvent(event);
    			if(D) Log.e(TAG_MAIN_DEBUG, "FLING GESTURE CHECHED");
    		}
    		else if(v.getId() == R.id.notesLayout)
    		{
    			mGestureScrollDetector.onTouchEvent(event);  
    			if(D) Log.e(TAG_MAIN_DEBUG, "SCROLL GESTURE CHECHED");
    		}
    		else
    		{
    			res = false;
    		}
 			return res;
		}    	
    }
    
    /**
     * Tab and title clicks only switch between the slide and notes views; every other button first
     * needs a link and a loaded slide array.
     */
    class ClickHandler implements View.OnClickListener
    {
    	@Override
		public void onClick(View v) 
		{                		
			//if press on current slide view, then change to show note window
			if (v.getId() == R.id.showSlideSelectBar ||
					v.getId() == R.id.notesTitleLabel)
			{
	            if(D) Log.e(TAG_MAIN_DEBUG, "show slide slide bar pressed");
				
				// In slide view the tab offers notes, and the reverse in notes view.
				mSelectBarShowNotesView.setVisibility(View.VISIBLE);
				mSelectBarShowSlideView.setVisibility(View.GONE);
				mCurrentSlideView.setVisibility(View.VISIBLE);
				mNotesWindow.setVisibility(View.GONE);       		
	    		
			}            		
			else if(v.getId() == R.id.showNotesSelectBar)
			{
	            if(D) Log.e(TAG_MAIN_DEBUG, "show notes bar pressed");
				mSelectBarShowNotesView.setVisibility(View.GONE);
				mSelectBarShowSlideView.setVisibility(View.VISIBLE);
				mCurrentSlideView.setVisibility(View.GONE);
				mNotesWindow.setVisibility(View.VISIBLE);       		
			}
			else
			{
				if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) // not connected
				{
		            if(D) Log.e(TAG_MAIN_DEBUG, "BUTTON CLICKED, BUT NOT CONNECTION");
					showDialog(DIALOG_INFO_NOT_CONNECTED);
					return;
				}
				if(mSlidesImageList == null)
				{
		            if(D) Log.e(TAG_MAIN_DEBUG, "BUTTON CLICKED, CONNECTION OK BUT NO FILE LOADED");
					showDialog(DIALOG_INFO_FILE_NOT_LOADED);
					return;
				}
					
				if(v.getId() == R.id.textPadToggleBtn)
				{
	                if(D) Log.e(TAG_MAIN_DEBUG, "text/pad button pressed");
					
					// Checked means pad mode. The draw/scroll state is sent (A-D**** when draw is
					// on, A+D**** otherwise), and draw and clear are disabled while notes/comments
					// is enabled.
					boolean sel = ((ToggleButton)v).isChecked() ;
					if(sel)
					{
						String type;
						type = mDrawScrollButton.isChecked() ? "-" :"+";
						String toggleType = "A" + type + "D****";
						sendMessage(toggleType);
					}
					mNotesCommentsButton.setEnabled(sel);
					mInkClearButton.setEnabled(!sel);
					mDrawScrollButton.setEnabled(!sel);
					
					//notes title and text area are only shown in text mode
					int vis = sel ? View.VISIBLE : View.GONE;
					mNotesTitle.setVisibility(vis);
					((ScrollView)findViewById(R.id.notesAreaScrollView)).setVisibility(vis);
					((TextView)findViewById(R.id.notesSep_1)).setVisibility(vis);
				}
				else if(v.getId() == R.id.notesCommentsToggleBtn)
				{	
	                if(D) Log.e(TAG_MAIN_DEBUG, "notes/comments button pressed");
					
		    		try
		    		{
						if(((ToggleButton)v).isChecked()) //notes action
						{
							mCurrentSlideNotesView.setText(mSlidesNotesList[mCurrentSlide - 1]);
							mNotesTitle.setText("Slide Text");
						}
						else //comment action
						{                    			
							mCurrentSlideNotesView.setText(mSlidesCommentsList[mCurrentSlide - 1]);
							mNotesTitle.setText("User Annotations");
						}
		    		}
		    		catch (Exception ex)
		    		{
		    			mCurrentSlideNotesView.setText("");
			            if(D) Log.e(TAG_MAIN_DEBUG, "COMMENTS/NOTES VARIABLES ARE STILL NULL/EMPTY");
		    		}
				}
				else if(v.getId() == R.id.drawScrollToggleBtn)
				{
	                if(D) Log.e(TAG_MAIN_DEBUG, "draw/scroll button pressed");

	                // Draw on sends A-D****, draw off sends A+D****.
	                String type = ((ToggleButton)v).isChecked() ? "-" :"+";
					String toggleType = "A"+ type +"D****";
					sendMessage(toggleType);                		
				}
				else if(v.getId() == R.id.clearInkBtn)
				{
	                if(D) Log.e(TAG_MAIN_DEBUG, "clear ink button pressed");

					// Sending the current slide again clears the ink on the computer; the button
					// unchecks itself 700 ms later.
					slideChange(mCurrentSlide, true); //resend same slide to clean ink
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mInkClearButton.setChecked(false);
						}
					}, 700);
				}
				else if(v.getId() == R.id.nextActionArrow)
				{
	                if(D) Log.e(TAG_MAIN_DEBUG, "next action button clicked");

					// A*3**** and A*4**** step to the next or previous action.
					String actionNext = "A*3****";
					sendMessage(actionNext);                	

				}
				else if(v.getId() == R.id.previousActionArrow)
				{
	                if(D) Log.e(TAG_MAIN_DEBUG, "previous action button clicked");

					String actionPrevious = "A*4****";
					sendMessage(actionPrevious);
				}
			}                		
		}        	
    }
	/**
	 * A thumbnail tap shows that slide and sends it to the server.
	 */
	class SlideSelectionHandler implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> a, View v, int slideIdx, long id) 
        {
            int slideNumber = slideIdx + 1; //slide 1 is at idx position 0
            slideChange(slideNumber, true);
        }
    }
    
    /**
     * Gestures on the slide picture: a double tap asks to start or stop the show, an upward fling
     * opens notes, and a horizontal fling changes the slide.
     */
    class FlingHandler extends GestureDetector.SimpleOnGestureListener
    {
		/**
		 * Pixel thresholds for the upward-notes test and the vertical-ignore test.
		 */
		final int FLING_DRIFT_Y = 100; // in pixels
        final int FLING_MIN_X = 150;
        final int FLING_DRIFT_X = 100; // in pixels
        final int FLING_MIN_Y = 50;

        @Override
        public boolean onDoubleTap(MotionEvent e) 
        {
        	if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) // not connected
    		{
    			showDialog(DIALOG_INFO_NOT_CONNECTED);
    		}
    		else if( mSlidesImageList == null || mSlidesGallery.getCount() == 0)
    		{
    			showDialog(DIALOG_INFO_FILE_NOT_LOADED);
    		}
    		else if(mNumberOfSlides != 0) // only allow if a valid presentation exists
    		{
    			if (mChronoIsRunning) 
    				showDialog(DIALOG_PRESENTATION_STOP);
    			else
					showDialog(DIALOG_PRESENTATION_START);
			}
			return true;
        }
        
        @Override
		public boolean onSingleTapUp(MotionEvent e) 
		{
			if(D) Log.e(TAG_MAIN_DEBUG, "single tap pressed");
			return true;
		}
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {   
        	
        	try 
        	{
        		
        		// Start minus end: X > 0 means the finger moved left (next slide), and Y > 0 means
        		// it moved up.
        		float Xdistance = e1.getX() - e2.getX();
        		float Ydistance = e1.getY() - e2.getY();
        		
        	   // Moving up more than 50 px with under 100 px sideways opens notes. A 200 px left
        	   // swipe with 30 px vertical fails this test (30 ≤ 50) and passes the next one,
        	   // giving the next slide; a 120 px downward swipe with 20 px sideways is the
        	   // excluded case and is ignored.
        	   if(Math.abs(Ydistance) >  FLING_MIN_Y && Math.abs(Xdistance) < FLING_DRIFT_Y && Ydistance > 0)
        	   	{
                	mSelectBarShowNotesView.performClick();
        	   	}
        	   else if(!(Math.abs(Ydistance) >  FLING_DRIFT_Y && Math.abs(Xdistance) < FLING_MIN_X))
        	   	{
                	int nextSlideId = 0;
                	boolean change = true;                		
            		if(Xdistance > 0) //motion : right-->left
	            	{
	            		// At either end nothing is sent; change false leads to the vibrate pattern
	            		// if it is enabled.
	            		if(mCurrentSlide >= mNumberOfSlides) //send to slide x on ps
	            		{
	            			nextSlideId = mCurrentSlide;
	            			change = false;
	            		}
	            		else
	            		{
		            		nextSlideId = mCurrentSlide + 1;
	            		}
	            	}
	            	else if(mCurrentSlide <= 1) //send to slide x on ps
	            	{
	            		nextSlideId = 1;
	            		change = false;
	            	}			            
	            	else
	            	{
	            		nextSlideId = mCurrentSlide - 1;
	            	}			                 	
	            	
	            	if(change)
	            	{
						slideChange(nextSlideId, true);
						mSlidesGallery.setSelection(nextSlideId - 1);
					}
	            	else if(prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", false))
					{
						long[] vPattern = {100,100,100,100,100,100};	
						mVibrator.vibrate(vPattern, -1);
	    			}
              }
        	}catch (Exception ex) {}
        	return true;
        }
        
    }
    /**
     * While a show runs, each scroll on the notes pad sends a 7-character move: D or P (draw or
     * pointer), then a sign and two digits for X, then a sign and two digits for Y, with Y
     * doubled.
     */
    class ScrollHandler extends GestureDetector.SimpleOnGestureListener
    {
        final int MOUSE_SPEED_FACTOR = 1;
        final int Y_COMPENSATION_FACTOR = 2;
    	
    	@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) 
		{
			try 
			{
				if(mChronoIsRunning)
				{
					String pointerMove;
					pointerMove = mDrawScrollButton.isChecked() ? "D" :"P";
		            if(D) Log.e(TAG_MAIN_DEBUG,mDrawScrollButton.isChecked() ? "DRAW SCROLLING EVENT" : "SCROLL EVENT");
					// For example, distanceX 12.7 and distanceY -60 give P+12-99 in pointer mode:
					// 12.7 truncates to 12, and 2 × 60 = 120 caps at 99. A zero distance gets the
					// - sign.
					pointerMove += distanceX > 0 ? "+" : "-";
					// Magnitudes of 100 and over are sent as 99.
					int Xmove = (int) (Math.abs(distanceX / MOUSE_SPEED_FACTOR) >= 100 ? 99 : Math.abs(distanceX / MOUSE_SPEED_FACTOR));
					// Single digits get a leading zero, so 3 is sent as 03.
					pointerMove += Xmove < 10 ? ("0" + String.valueOf(Xmove)) : String.valueOf(Xmove);
					pointerMove += distanceY > 0 ? "+" : "-";
					Xmove = (int) (Math.abs(Y_COMPENSATION_FACTOR * distanceY / MOUSE_SPEED_FACTOR) >= 100 ? 99 : Math.abs(Y_COMPENSATION_FACTOR * distanceY / MOUSE_SPEED_FACTOR)) / MOUSE_SPEED_FACTOR;
					pointerMove += Xmove < 10 ? ("0" + String.valueOf(Xmove)) : String.valueOf(Xmove);				       
					sendMessage(pointerMove);
				}
			} 
			catch (Exception ex) {}
			return true;
		}          
    }
    
    /**
     * Loads the next MobFox banner every 30 s while online; offline it marks both ad sources
     * unavailable, which hides the banner area. It stops rescheduling once onDestroy has set
     * mAppDestroyed.
     */
    class LoadNextAdds implements Runnable
	{
		public void run() 
		{
			if(D) Log.e(TAG_ADDS_DEBUG, "***LOAD ADDS RUNNABLE***");
			
			if(mAppDestroyed)
			{
				if(D) Log.e(TAG_ADDS_DEBUG, "***APP DESTROYED >> STOP ADDS");
				return;
			}
			if(D) Log.e(TAG_ADDS_DEBUG, "LOADING NEXT ADD");
			try 
			{													
				if (Util.checkInternetConnection(BluePresentActivity.this)) 
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "INTERNET OK");
					((MobFoxView) findViewById(R.id.mobfoxContent)).loadNextAd();
				}
				else
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "INTERNET FAIL");
					mAddsAvailable[1] = false;
					mAddsAvailable[0] = false;
					mHandler.post(new SetAddsVisibility());
				}
				mHandler.postDelayed(this, ADDS_REFRESH_RATE);
			} 
			catch (Exception e) {}
			if(D) Log.e(TAG_ADDS_DEBUG, "***LOAD ADDS RUNNABLE completed***");
		}
	}
    
	/**
	 * MobFox success shows its banner; no ad or a failure falls back to requesting an AdMob
	 * banner, whose result arrives in onReceiveAd or onFailedToReceiveAd.
	 */
	public void bannerLoadSucceeded() 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "MOBOX ADD RECEIVED OK");
		mAddsAvailable[ADDS_MOBFOX] = true;
		mHandler.post(new SetAddsVisibility());
	}

	public void noAdFound() 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "MOBOX NO ADD AVAILABLE");
		mAddsAvailable[ADDS_MOBFOX] = false;
		try 
		{
			//admob ads requested
			((AdView) findViewById(R.id.admobContent)).loadAd(new AdRequest());
		} catch (Exception e) 
		{
			// If the AdMob view is missing, visibility is updated with MobFox marked unavailable.
			mHandler.post(new SetAddsVisibility());
		}
	}

	public void bannerLoadFailed(RequestException arg0) 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "NO MOBFOX AVAILABLE");
		mAddsAvailable[ADDS_MOBFOX] = false;
		try 
		{
			//admob ads requested
			((AdView) findViewById(R.id.admobContent)).loadAd(new AdRequest());
		} catch (Exception e) 
		{
			mHandler.post(new SetAddsVisibility());
		}	
	}
	
	/**
	 * Runs on the UI thread and picks the flipper child: MobFox first, AdMob second, or the empty
	 * child with the area hidden.
	 */
	public class SetAddsVisibility implements Runnable
	{
		@Override
		public void run() 
		{					
			if(D) Log.e(TAG_ADDS_DEBUG, "SETTING ADDS VISIBILITY");
			try
			{
				if(!mAddsAvailable[ADDS_MOBFOX] &&
						!mAddsAvailable[ADDS_ADMOB])
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "NO ADDS AVAILABLE");
					((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_EMPTY);
					((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.GONE);
				}
				else if (mAddsAvailable[ADDS_MOBFOX])
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "MOBFOX AVAILABLE");

					((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_MOBFOX);
				}
				else if (mAddsAvailable[ADDS_ADMOB])
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "MOBFOX FAIL, ADMOB OK");

					((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
				}
			}catch (Exception e) {}
		}    		
	}
	
	public void onDismissScreen(Ad arg0) {}
	public void onLeaveApplication(Ad arg0) {}
	public void onPresentScreen(Ad arg0) {}

	/**
	 * AdMob results set their flag and feed the same visibility choice.
	 */
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "ADMOB RECIEVE FAIL");
		mAddsAvailable[ADDS_ADMOB] = false;
		mHandler.post(new SetAddsVisibility());
	}

	public void onReceiveAd(Ad arg0) 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "****ADMOB RECIEVE OK");
		mAddsAvailable[ADDS_ADMOB] = true;
		mHandler.post(new SetAddsVisibility());
	}
	
	/**
	 * Resets both ad flags, hides the flipper, registers this activity with both banner views, and
	 * schedules the first load 5 s later.
	 */
	private void initAdvertisement()
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "INIT ADVERTISEMENT METHOD");
		
		mAddsAvailable[ADDS_ADMOB] = mAddsAvailable[ADDS_MOBFOX] = false;
		((ViewFlipper) findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
		((ViewFlipper) findViewById(R.id.adsFlipper)).setVisibility(View.GONE);
		((MobFoxView) findViewById(R.id.mobfoxContent)).setBannerListener(this);
		((AdView) findViewById(R.id.admobContent)).setAdListener(this);
		
		mHandler.postDelayed(mLoadAddsThread, 5000);			
		
		if(D) Log.e(TAG_ADDS_DEBUG, "INIT ADVERTISEMENT METHOD completed");
	}
	
	/**
	 * Clears the status text 8 s after it was set. It sends itself as msg.obj so the handler can
	 * ignore a refresher that was replaced; an interrupt ends it silently.
	 */
	class StatusLabelRefresher extends Thread
	{
		private static final int SHOW_TIME = 8000; 
		
		@Override
		public void run()
		{
			try 
			{
				Thread.sleep(SHOW_TIME);
				Message dim =  mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				dim.arg1 = NOTIFICATION_STATUS_SHOW_END;
				dim.obj = this;
				mHandler.sendMessage(dim);
			} catch (InterruptedException e) {}
		}
	}
    
    /**
     * Fades a TextView's black text by 10 alpha per step, each step a new runnable on mHandler 200
     * ms later, and hides the view once alpha reaches 0 or less. From 255 that is 26 visible
     * steps, about 5 s; mmDelay is slept on whichever thread runs it.
     */
    class DimOnceRunnable implements Runnable
    {
    	TextView mmView;
    	int mmDelay;
    	int mmAlpha;
        public DimOnceRunnable(TextView tv, int delay, int dimValue)
    	{
    		mmView = tv;
    		mmDelay = delay;
    		mmAlpha = dimValue;
    	}
		@Override
		public void run() 
		{
			try {
				Thread.sleep(mmDelay);
			} catch (InterruptedException e) 
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "FAIL TO DELAY");
			}
			
			if(mmAlpha > 0)
			{
				if(D) Log.e(TAG_MAIN_DEBUG, "DIM CHANGE TO " + mmAlpha);
				mmView.setTextColor(Color.argb(mmAlpha, 0, 0, 0));
				mmAlpha -= 10;
				mHandler.postDelayed(new DimOnceRunnable(mmView, 1, mmAlpha), 200);
			}
			else
			{
				mmView.setVisibility(View.GONE);
				if(D) Log.e(TAG_MAIN_DEBUG, "END ONE TIME DIMING");
			}
		}    	
    }
    
    /**
     * Fades the slide-index overlay: every 200 ms alpha drops by 30, clamped at 0, so 255 reaches
     * 0 in nine steps (about 1.8 s). setDimValue(255) lights it again, and the thread loops until
     * it is interrupted.
     */
    class DimAndHoldThread extends Thread
    {    	
    	TextView mmView;
    	int mmAlpha;
    	public DimAndHoldThread(TextView tv)
    	{
    		super();
    		mmView = tv;
    		mmAlpha = 255;
    	}
    	@Override
    	public void run()
    	{
    		while(true)
    		{
				try 
				{
					Thread.sleep(200);
				} catch (InterruptedException e) 
				{
					if(D) Log.e(TAG_MAIN_DEBUG, "END DIMING");
					break;
				}
				
				// After onDestroy, interrupt sets the flag and the next sleep throws, which ends
				// the loop.
				if(mAppDestroyed)
				{
					interrupt();
				}
				
				if(mmAlpha > 0)
				{
					if(D) Log.e(TAG_MAIN_DEBUG, "DIMING CHANGED TO "+mmAlpha);
					mmAlpha -= 30;
					if(mmAlpha < 0)
						mmAlpha = 0;
					// The colour is set on the UI thread, using whatever mmAlpha holds when the
					// runnable runs.
					mHandler.post(new Runnable()
					{						
						@Override
						public void run() 
						{
							mmView.setTextColor(Color.argb(mmAlpha, 0, 0, 0));
						}
					});
				}
			}
    	}
		public void setDimValue(int val) 
		{
			mmAlpha = val;
		}
    }
    
	/**
	 * Sends the next of 13 tips to the handler, waits the chosen delay, and wraps back to the
	 * first tip. The handler shows a tip only when no status text is active and Bluetooth is on.
	 */
	class TipsRefresher extends Thread 
	{
		static final int DELAY_10_SEC = 0;
		static final int DELAY_15_SEC = 1;
		static final int DELAY_20_SEC = 2;
		private final String[] tips = new String[]{
	    		"Use Menu button to start new connection",
	    		"Slide finger left/right to change slides",
	    		"Slide finger upwards to view text notes",
	    		"Double Click to start/stop presentation",
	    		"Use volume keys to change text/picture view",
	    		"Volume up key to show text notes and comments",
	    		"Volume down key to return to slide view",
	    		"Back button can be used to return to slide view",
	    		"Rotate screen for full sized slide picture",
	    		"Adjust your own preferences, click menu button",
	    		"Set Automatic connection in preferences menu",
	    		"To Draw on screen, toggle buttons pad + draw",
	    		"move finger along grey pad area to draw"
    	};
		private Handler h;
		private int delay;
	    private int tipCounter;
		
	    /**
	     * refreshDelay picks 10, 15 or 20 s.
	     */
	    TipsRefresher(Handler uiHandler, int refreshDelay)
	    {
	    	super();
	    	h = uiHandler;
	    	switch(refreshDelay)
	    	{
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
	    public void run() 
    	{
    		while(true)
    		{
	    		try 
	    		{
	    			Message msg =  h.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
	    			msg.arg1 = NOTIFICATION_SHOW_NEXT_TIP;
	    			msg.obj = tips[tipCounter];

	    			h.sendMessage(msg);
	    			
	    			tipCounter++;
	    			if(tipCounter >= tips.length)
	    				tipCounter = 0;
					Thread.sleep(delay);
				} catch (InterruptedException e) 
				{
					break;
				}
    		}
    	}
	}
	
	/**
	 * Only the connecting dialog acts on cancel: if the server has not granted the link yet, the
	 * link is stopped.
	 */
	class DialogCancelHandler implements DialogInterface.OnCancelListener
	{
		int mmID;
		public DialogCancelHandler(int dialogID)
		{
			mmID = dialogID;
		}

		@Override
		public void onCancel(DialogInterface dialog) 
		{
			switch (mmID) {
			case DIALOG_CONNECTING:
				if(D) Log.e(TAG_MAIN_DEBUG, "***CONNECTION DIALOG DISMISSED RESQUESTED (BACK BUTTON PRESSED)***");

				synchronized (syncLinkServerClient) 
				{
					if(!mServerAndClientLinked)
					{
						if(D) Log.e(TAG_MAIN_DEBUG, "***CONNECTION INTERRUPTED***");

						mServerAndClientLinked = false;
						mBlueService.stop();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Posted to mHandler so that worker threads can change a progress dialog's text on the UI
	 * thread.
	 */
	class DialogMessageUpdateRunnable implements Runnable
	{
		ProgressDialog mDialog;
		String mMessage;
		public DialogMessageUpdateRunnable(ProgressDialog d, String msg)
		{
			mDialog = d;
			mMessage = msg;
		}
		@Override
		public void run() 
		{
			mDialog.setMessage(mMessage);			
		}
	}
	
	/**
	 * Toggles an image between blank and mRes every mRate ms through mHandler until interrupted.
	 */
	class BlinkImageThread extends Thread
	{

		ImageView mImg;
		int mRes;
		int mRate;
		
		public BlinkImageThread(ImageView img, int res, int blinkRate)
		{
			mImg = img;
			mRes = res;
			mRate = blinkRate;
		}
		@Override
		public void run()
		{
			boolean isShowing = false;
			int currentResId;
			if(D) Log.e(TAG_MAIN_DEBUG, "BLINK THREAD STARTED");
			while(true)
			{
				try 
				{
					Thread.sleep(mRate);
					isShowing = isShowing ? false : true;
					currentResId = isShowing ? 0 : mRes;
			     	Message newIcon = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			     	newIcon.arg1 = NOTIFICATION_TITLE_ICON_UPDATE;
			     	newIcon.arg2 = currentResId;
			     	mHandler.sendMessage(newIcon);
				} 
				catch (InterruptedException e) 
				{
					if(D) Log.e(TAG_MAIN_DEBUG, "BLINK THREAD INTERRUPTED");
					break;
				}
			}
		}
	}
}
