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
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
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
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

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
import pt.teixeira.View.MyToggleButton;

/**
 * Blue Touch Pad Apps: Pad Activity
 * 
 * Proposal: User is given the ability to control the mouse motion
 * by touching the device screen.
 * This activity will create a virtual touch screen, and will
 * send mouse events via bluetooth to the server.
 * 
 * User can also activate mouse extras, like scrolling, zooming,
 * keyboard typing, etc...
 *
 */
public class BluePadActivity extends Activity implements ViewSwitcher.ViewFactory, EditText.OnBackButtonPressListener,
		MouseMidButton.MouseWheelScrollListener, MouseMidButton.MouseClickListener, BannerListener, AdListener {

	private static final boolean D = false;
	private static final String  TAG = "BLUE_PAD_ACTIVITY";
	
	//Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT      = 2;
	private static final int REQUEST_RE_ENABLE_BT   = 3;
	
	//Send Messages ids
	private static final int NOTIFICATION_SERVER_OFF           		  = 0;
	private static final int NOTIFICATION_DEVICES_LINKED       		  = 1;
	private static final int NOTIFICATION_STATUS_SHOW_END      		  = 2;
	private static final int NOTIFICATION_SHOW_NEXT_TIP        		  = 3;
	private static final int NOTIFICATION_HIDE_KEYBOARD_TIMEOUT       = 4;
	private static final int NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON    = 5;
	private static final int NOTIFICATION_MOUSE_WHEEL_SCROLL		  = 6;
	private static final int NOTIFICATION_MOUSE_WHEEL_CLICK			  = 7;
	private static final int NOTIFICATION_TITLE_ICON_UPDATE 		  = 8;
	//Handler message id for the notifications above
	public static final int HANDLER_MESSAGE_NOTIFICATION_ID           = 0;
	
	//Interval between "buy pro version" dialogs
	static final int ANNOYANCE_REPEAT_TIME	=	1000 * 30;			//in milliseconds
	
	//Dialog Types
	private static final int DIALOG_ID_BUY_PRO_VERSION 				  = 0;
	private static final int DIALOG_ID_INFO_NOT_CONNECTED             = 1;
	private static final int DIALOG_ID_INFO_BLUE_SERVER_VERSION       = 2;
	private static final int DIALOG_ID_EXIT                           = 3;

	//User Preferences
	SharedPreferences prefs = null;
	
	//Activity Values
	boolean mAppDestroyed = false;
	
	//Application Type
	int    mBlueServerAppType = 0;
	
	//Mouse click sound
	private MediaPlayer mMouseClickSound = new MediaPlayer();
	
	//Activity Layout
	private boolean 	 mFullScreenMode  = true;   
	private TextView     mAppName = null;
	private TextView     mTitle = null;
	private ImageView    mTitleIcon = null;
	private RelativeLayout   mPad = null;
	
	//Devices values
	private String mConnectedDeviceName = null;
	private String mAttemptToConnectDeviceName = "";
	
	//Blue Global Values
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHandler mBlueService = null;
	
	//Pad Activity Variables
	EditText mSoftKeyboardIcon = null;
	TextSwitcher mStatusLabelTextSwicther = null;
	TextView mStatusLineSeparation = null;
	GestureDetector mPadScrollDetector = null;
	/**
	 * Divisor for pad moves, loaded from and saved to PAD_SENSIVITY_VALUE. Lower values give
	 * larger moves.
	 */
	float mPadSensivityAdjustFactor = 0.8F;
	
	//Add management
	private boolean mAddsAvailable[] = new boolean[2];
	/**
	 * These values are also the child indices of the ads flipper.
	 */
	static final int ADDS_MOBFOX 	 = 0;
	static final int ADDS_ADMOB      = 1;
	static final int ADDS_EMPTY      = 2;
	static final int ADDS_REFRESH_RATE = 1000 * 10;
	private static final String ADDS_DEBUG_TAG  = "ADDS DEBUG";
	
	//Pad Status Label Refresher - Thread to remove status Label after some seconds
	StatusLabelRefresher mUpdateStatusThread = null;
	TipsRefresher        mShowTipsThread = null;
	SoftKeyboardHiddenStateChecker mHideSoftKeyboardThread = null;
	
	//Connection Management
	Thread mAutoConnectDialogThread = null;
	BlinkImageThread mBlinkTitleIcon = null;
	
	//Status Variables
	static boolean mServerAndClientLinked = false;
	/**
	 * Guards mServerAndClientLinked between the connect watchdog and the linking thread.
	 */
	Object syncLinkedStatus = new Object();
	Object syncSoftKeyPressed = new Object();
	
	//Zoom Variables
	static float mZoom_X = 0;
	static float mZoom_Y = 0;
	static int   mZoom_TouchCount = 0;
	
	//progressBarDialog
	ProgressDialog checkPermDialog = null;
	
	/**
	 * All UI updates go through this handler on the UI thread. msg.what 0 carries this activity's
	 * own notifications, with the kind in arg1. what 1, 2, 4 and 5 are the connection events
	 * handled from the BluetoothHandler built in init().
	 */
	private final Handler mHandler = new Handler() { //Handler - Processes Time based - Status changes
    	
		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_NOTIFICATION_ID: {
				switch (msg.arg1) {
				case NOTIFICATION_SERVER_OFF:
					mTitle.setText("");
					try {
						mUpdateStatusThread.interrupt();
					} catch (Exception e) { }//Not required	
					mStatusLabelTextSwicther.setText("server offline. please start service.");
					
					//Remove status line after some seconds
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					break;
				case NOTIFICATION_DEVICES_LINKED:
					mTitle.setText("");
					try {
						mUpdateStatusThread.interrupt();
					} catch (Exception e) { }//Not required	
					mStatusLabelTextSwicther.setText("succefully connected to " + mConnectedDeviceName);
					
					//Remove status line after some seconds
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					
					break;
				case NOTIFICATION_STATUS_SHOW_END:
					// Only the tracked refresher ends the status: an extra one started with it
					// would blank a newer status early.
					if(msg.obj != mUpdateStatusThread) break;
					mStatusLabelTextSwicther.setText(" ");
					mUpdateStatusThread = null;
					break;
				// A tip is shown only when no status line is pending. mUpdateStatusThread is set
				// back to null only when a status display ends, so tips never replace a connection
				// message.
				case NOTIFICATION_SHOW_NEXT_TIP:
					//Show tips only if there are no line status pending
					if(mUpdateStatusThread == null) {
						if(mBluetoothAdapter.isEnabled()) {
							try {
								mUpdateStatusThread.interrupt();
							} catch (Exception e) { }//Not required	
							mStatusLabelTextSwicther.setText((String)msg.obj);
							mUpdateStatusThread = new StatusLabelRefresher();
							mUpdateStatusThread.start();
						}
					} 
					break;
				case NOTIFICATION_HIDE_KEYBOARD_TIMEOUT: {
					if(!mAppDestroyed) {
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						RelativeLayout bk = (RelativeLayout) findViewById(R.id.mainLayout);
						mgr.hideSoftInputFromWindow(bk.getWindowToken(), 0);
						
						//Show keyboard icon back after 1/2 sec
						Message canShowKeyboard = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
						canShowKeyboard.arg1 = NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON;
						mHandler.sendMessageDelayed(canShowKeyboard, 500);
					}
					break; 
				}
				case NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON: {
					mStatusLabelTextSwicther.setVisibility(View.VISIBLE);
					mStatusLineSeparation.setVisibility(View.VISIBLE);
					mSoftKeyboardIcon.setBackgroundResource(R.drawable.bitmap_keyboard);
					break; 
				}
				case NOTIFICATION_MOUSE_WHEEL_SCROLL: {
					
					// Wheel scroll frame: "F+00" then the direction and a fixed step of 05. For
					// example, scrolling up sends "F+00+05".
					String vFling = "";
					vFling = "F+00";
					
					//Set Direction
					vFling += (msg.obj.toString() == "true")? "+" : "-";
					vFling += "05";
					
					BluePadActivity.this.sendMessage(vFling);
					
					break;
				}
				case NOTIFICATION_MOUSE_WHEEL_CLICK: {
					// Middle-button frame uses the same sign rule as the other buttons: "-" for
					// press and "+" for release. A press therefore sends "C-M****".
					String midClick = "";
					midClick = "C";
					
					//Set Direction
					midClick += (msg.obj.toString() == "false")? "+" : "-";
					midClick +="M****";
					
					BluePadActivity.this.sendMessage(midClick);
					
					break;
				}
				// arg2 holds the drawable id to show. 0 clears the icon, and that is how the blink
				// thread makes it flash.
				case NOTIFICATION_TITLE_ICON_UPDATE: {
					if(!mAppDestroyed) {
						mTitleIcon.setImageResource( msg.arg2);
					}						
					break;
				}
				}
				break;
			}
			case BluetoothHandler.MESSAGE_STATE_CHANGE: { //Connection state change
				switch (msg.arg1) {
				case BluetoothHandler.STATE_NONE:
				case BluetoothHandler.STATE_LISTEN: {
					mTitle.setText("");
					try {
						mBlinkTitleIcon.interrupt();
					} catch (Exception e) { }//Not required
					
					// arg1 1 together with the adapter being off means Bluetooth was switched off
					// under us, so enabling is requested again. Cancelling that request closes the
					// activity in onActivityResult.
					mTitleIcon.setImageResource(R.drawable.offline_icon);
					
					//If bt was turned off, ask user to enable it again
					if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF && msg.arg1 == BluetoothHandler.STATE_LISTEN) {
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, REQUEST_RE_ENABLE_BT);
					}
					break;
				}
				case BluetoothHandler.STATE_CONNECTING: { //Connecting
					
					mTitle.setText(R.string.title_connecting);
					mTitleIcon.setImageResource(0);
					// A new connection is not linked until the server's "Q0", whatever an earlier
					// link left.
					mServerAndClientLinked = false;
					
					// Connecting state: the permission dialog stays up until the server answers
					// "Q0" or until the 15 s watchdog below closes it and stops the service.
					checkPermDialog = new ProgressDialog(BluePadActivity.this);
					checkPermDialog.setTitle("Connecting");
					checkPermDialog.setMessage("Getting server permissions.\nauthentication in progress...");
					checkPermDialog.show();
				
					//Set thread to dismiss Dialog - After 15 seconds
					mAutoConnectDialogThread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000 * 15);
								synchronized (syncLinkedStatus) {
									if(!mServerAndClientLinked) {
										checkPermDialog.dismiss();
										mServerAndClientLinked = false;
										mBlueService.stop();
									}
								}								
							} catch (InterruptedException e) {
								checkPermDialog.dismiss();
								mServerAndClientLinked = false;
							}
						}
					};
					
					mAutoConnectDialogThread.start();
					
					break;
				}
				case BluetoothHandler.STATE_CONNECTED: { //Connected
					
					//BEGIN Valid simultaneous connection to a BLUE SERVER (im waiting for server parmission check)					
				    String msgOnline = "B";
				    
				    //Set Direction
				    msgOnline = msgOnline + "+";
				    
				    //Set X
				    msgOnline = msgOnline + "02";
				    
				    //add message ending
				    msgOnline = msgOnline + "***";
				    
				    // On connect, sends the "B+02***" online frame. The server's "Q" reply to it
				    // is what completes linking in queryAnswerReceived.
				    BluePadActivity.this.sendMessage(msgOnline);
				    
					//END
					
					//Processing icon blinking - ONLINE
					try {
						mBlinkTitleIcon.interrupt();
					} catch (Exception e) { }//Not required
					// Any previous blinker is interrupted first so only one thread toggles the
					// title icon.
					mBlinkTitleIcon = new BlinkImageThread(mTitleIcon, R.drawable.online_icon,1000);
					mBlinkTitleIcon.start();
					
					mAppName.setText(getResources().getString(R.string.app_name) + " | " + mConnectedDeviceName);
					break;
				}
				}
				break;
			}
			case BluetoothHandler.MESSAGE_READ: { //Data received from device
				// arg1 is the number of valid bytes in the buffer. Only those bytes are turned
				// into text.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				
				//Check if we are linked. If not link them
				queryAnswerReceived(readMessage);
				break;
			}
			case BluetoothHandler.MESSAGE_DEVICE_NAME: { //Device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				break;
			}
			case BluetoothHandler.MESSAGE_LINK_FAILURE: { //Linking failed / dropped
				switch (msg.arg1) {
				case 0: { //Linking failed
					
					try {
						mAutoConnectDialogThread.interrupt();
					} catch (Exception e) { }//Not required
					
					mTitle.setText("");
					
					mStatusLabelTextSwicther.setText("unable to connect to " + mAttemptToConnectDeviceName);
					
					try {
						mUpdateStatusThread.interrupt();
					} catch (Exception e) { }//Not required
					
					//Remove status line after some seconds
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					
					break;
				}
				// Linking dropped: the status line is set and cleared after 8 s like the other
				// messages. The second refresher's clear message is ignored, as it is not tracked.
				case 1: { //Linking dropped
					
					mTitle.setText("");
					mAppName.setText(R.string.app_name);
					mStatusLabelTextSwicther.setText("connection with " + mConnectedDeviceName + " stopped");
					
					try {
						mUpdateStatusThread.interrupt();
					} catch (Exception e) { }//Not required
					
					//Remove status line after some seconds
					mUpdateStatusThread = new StatusLabelRefresher();
					mUpdateStatusThread.start();
					
					//Extra refresher: the handler heeds only the tracked one
					new StatusLabelRefresher().start();
					break;
				}
				}
				break;
			}
			}

		}
	};
    
	/**
	 * Without a Bluetooth adapter, only a dialog is shown and the activity finishes after 5 s.
	 * None of the pad setup or ad setup below runs in that case.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		mAppDestroyed = false;
		
		//Application Type
		mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);
        
        //Request Window Feature
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature must be requested before setContentView and its layout set
        // after it. The window rejects either call in the wrong order.
        setContentView(R.layout.blue_pad_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        //Activity Title Display - TextView name, status, etc
        mAppName = (TextView) findViewById(R.id.title_left_text);
        mAppName.setText(R.string.app_name);
        mTitle = (TextView) findViewById(R.id.title_right_text);
        
        //Activity Title Display - Image icon
        mTitleIcon = (ImageView) findViewById(R.id.onlineStatusImage);
        mTitleIcon.setImageResource(R.drawable.offline_icon);
        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
        	
        	//BLUETOOTH IS NOT SUPPORTED
        	final Dialog d = new Dialog(this);
        	
        	String msg = "No Bluetooth";
	        d.setTitle(msg);
	        
	        //show consumer level about to exit app
	        d.show();
	        new Thread(new Runnable(){
				public void run() {
					try {
						Thread.sleep(1000 * 5); //wait 5 seconds
						d.dismiss();					
						finish();
					} catch (InterruptedException e) {						
						finish();	
					}					
				}
	        }).start();
        } 
        else {
        	
        	//get current preferences
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
		    //Initialize ADDS if the case
        	if(mBlueServerAppType == 3
        			|| mBlueServerAppType == 5) {
        		// App types 3 and 5 run the periodic upgrade dialog and the ad banners. The other
        		// types skip both.
        		new AnnoyanceThread().start();
        		
        		initAdvertisement();
        	}
        	
			//Set Report In and Out Values
			BluetoothHandler.REPORT_DATA_IN_TO_UI  =  true;
			BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;
        }        
    }

	@Override
	public void onStart() {
		// init() runs once, when Bluetooth is already on, or later from onActivityResult after the
		// user enables it. The mBlueService null check keeps it from running again when the
		// activity restarts.
		super.onStart();
		
		// Without an adapter only onCreate's dialog runs, until it closes the activity.
		if (mBluetoothAdapter == null) return;
		
		// If device BT is not enabled, request enabling
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			if (mBlueService == null) init();
		}
	}

    @Override
    public synchronized void onResume() {
	
    	// Preferences are reapplied on every resume so changes made in the preferences screen take
    	// effect on return. This is skipped while the adapter is not fully on.
    	super.onResume();
    	
    	//Peform action if the case
        if(mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
        
        	//Full Screen Mode
        	mFullScreenMode = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
        	Util.updateFullscreenStatus(mFullScreenMode, this);
        	
        	/* 	Labels Tips - Enabled / Disabled 
        		*****************************************************************************/
        	if(prefs.getBoolean("CAT_SUPPORT_PREF_TIPS", true)) {
        		
        		//Set status label label - default height (20)
        	    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mStatusLabelTextSwicther.getLayoutParams();
        		// A 20-pixel status bar leaves room for the tip text. When tips are off, the bar
        		// is shrunk to 1 pixel rather than hidden.
        		lp.height = 20;
        		mStatusLabelTextSwicther.setLayoutParams(lp);
        		
        		//Stop running tips
        		try {
					mShowTipsThread.interrupt();
				} catch (Exception e2) {}
				
				//Start new tips
				mShowTipsThread = new TipsRefresher(mHandler, TipsRefresher.DELAY_10_SEC);
				mShowTipsThread.start();
        		
        	//Tips turned off -> Text Label Bar number of lines 1
        	} else {
        		
        		//Stop tips
        		try {
					mShowTipsThread.interrupt();
				} catch (Exception e2) {}
				
				//Set status label label - minimal height (1)
        	    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mStatusLabelTextSwicther.getLayoutParams();
        		lp.height = 1;
        		mStatusLabelTextSwicther.setLayoutParams(lp);
        		
        	}
        	
        	/* 	Button Click Sounds - Enabled / Disabled 
        		*****************************************************************************/
        	if(prefs.getBoolean("CAT_ENHANCED_PREF_SOUND", true))
        		Util.adjustSoundStreamLevel(0.5f, this);
        	
        	/* 	Mouse buttons
        	*****************************************************************************/
            
            //show mid mouse button
            ((MouseMidButton) findViewById(R.id.midMouseButton)).setVisibility(View.VISIBLE);

        	//Lock buttons visibility
        	int visLockBtn = (prefs.getBoolean("CAT_ENHANCED_PREF_LOCK_BUTTONS", false))? View.VISIBLE : View.GONE;
        	
        	((MyToggleButton)findViewById(R.id.l_lockButton)).setVisibility(visLockBtn);
        	((MyToggleButton)findViewById(R.id.r_lockButton)).setVisibility(visLockBtn);
        	
        	//Left & Right buttons size handler
        	setMouseButtonsLayout(false);
        	
        	/* 	JoyPad area Sensibility
        	*****************************************************************************/
            mPadSensivityAdjustFactor = prefs.getFloat("PAD_SENSIVITY_VALUE", 0.8F);
            
        	/* 	JoyPad area color
        	*****************************************************************************/
            
            //Update pad color if changed
            Resources res = getResources();
            // Any stored color other than red, green, blue or yellow, including a missing one,
            // falls back to black.
            String padColor = prefs.getString("CAT_ENHANCED_PREF_COLOR", res.getString(R.string.color_black));

            //Check color changed
            if(padColor.equals(res.getString(R.string.color_red)))
            	mPad.setBackgroundResource(R.color.color_red);
            else if(padColor.equals(res.getString(R.string.color_green)))
            	mPad.setBackgroundResource(R.color.color_green);
            else if(padColor.equals(res.getString(R.string.color_blue)))
            	mPad.setBackgroundResource(R.color.color_blue);
            else if(padColor.equals(res.getString(R.string.color_yellow)))
            	mPad.setBackgroundResource(R.color.color_yellow);
            else
            	mPad.setBackgroundResource(R.color.color_black);
            
            
            if(mBlueServerAppType == 3)
            	((MobFoxView)findViewById(R.id.mobfoxContent)).resume();
            
            //Hide keyboard
	  		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	  		RelativeLayout bk = (RelativeLayout) findViewById(R.id.mainLayout);
	  		mgr.hideSoftInputFromWindow(bk.getWindowToken(), 0);
        }
    }
    
    @Override
	public synchronized void onPause() {
		super.onPause();
		
		if(mBlueServerAppType == 3) {
			((MobFoxView)findViewById(R.id.mobfoxContent)).pause();
			((AdView)findViewById(R.id.admobContent)).stopLoading();
		}
	}
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
		super.onDestroy();

		// Set first so the tip, blink, ad and upgrade-dialog threads see it and stop their loops.
		mAppDestroyed = true;
		
		// Without an adapter onCreate read no preferences and started nothing.
		if (mBluetoothAdapter == null) return;
		
		//Save Pad Sensivity
		SharedPreferences.Editor editor = prefs.edit();
		// The sensitivity changed with the volume keys is saved here and read back in onResume.
		editor.putFloat("PAD_SENSIVITY_VALUE", mPadSensivityAdjustFactor);

		editor.commit();
		
		// Stop the Bluetooth services
		if(mBlueService != null) {
			// When connected, the "B-02***" offline frame is queued before the service is stopped
			// so the server sees a deliberate disconnect.
			if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) { //connected
				//send message to disconnect gracefully
				String msg = "B"; //BLUETOOTH MESSAGE TYPE
			    
				//Set Direction
				msg = msg + "-";
			    
			    //Set X
			    msg = msg + "02";
			    
			    //add message ending
			    msg = msg + "***";
			    
			    //Send message to queue
			    sendMessage(msg);
				mBlueService.stop();
			} else mBlueService.stop(); //connecting or listening: stop its threads too
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case REQUEST_CONNECT_DEVICE: {
	   	     // When DeviceListActivity returns with a device to connect
	        if (resultCode == Activity.RESULT_OK) {
		    	
	        	//if connected, disconnect now
	        	if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED) //connected
	        	{
	        		// Picking a new device while connected first sends the offline frame and stops
	        		// the current link. Only one connection is held at a time.
	        		String disconnected = "B";
        		    disconnected += "-"; //Set Direction
        		    disconnected += "02"; //Set X
        		    disconnected += "***"; //add message ending
        		    
	        		sendMessage(disconnected);
	        		mBlueService.stop(); //STOP connection and service
	        		long i = 0;
	        		while(i++ < 100000); //delay
	        	}
		    		
        	    //Get the device MAC address
	            String MAC = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	            
	            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(MAC);
	            
	            // Stored for the "unable to connect" status message shown if linking fails.
	            mAttemptToConnectDeviceName = device.getName().toUpperCase();
	            
	            mBlueService.connect(device);
	    	    }
	    		break;
	    }
	    case REQUEST_ENABLE_BT: {
	   	     // When the request to enable Bluetooth returns
	        if (resultCode == Activity.RESULT_OK) {
	    	   // Bluetooth is now enabled
	    	   init();
	        } else {
	    	   // User did not enable Bluetooth or an error occurred
	           Log.d(TAG, "BT not enabled");
	           Toast.makeText(this, R.string.bt_not_enabled_leaving_bluepad, Toast.LENGTH_SHORT).show();
	           finish();
	        }
	        break;
	    }
	    case REQUEST_RE_ENABLE_BT: {
	    	if (resultCode != Activity.RESULT_OK) {
		    	   // User did not enable Bluetooth or an error occurred
		           Log.d(TAG, "BT CANCELED DURING RE_ENABLING");
		           Toast.makeText(this, R.string.bt_not_enabled_leaving_bluepad, Toast.LENGTH_SHORT).show();
		           finish();
	    	}
	    	break;
	    }
	    }
    
	} 
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventProcessed = true;
    	switch(keyCode)
        {        		
        	case KeyEvent.KEYCODE_BACK:
        	{
        		//exit program
        		showDialog(DIALOG_ID_EXIT);
        		break;
        	}
            // Volume up makes the pad more sensitive by lowering the divisor by 0.4. It goes no
            // lower than 0.4, e.g. 0.8 becomes 0.4 and further presses do nothing.
            case KeyEvent.KEYCODE_VOLUME_UP:
            	
            	if(prefs.getBoolean("CAT_ENHANCED_PREF_PAD_SENSIVITY", false)) {
    	    	
	            	if(mPadSensivityAdjustFactor >= 0.8f) {
	            		mPadSensivityAdjustFactor-=0.4f;	            	
	            		Toast.makeText(getApplicationContext(), "Pad Sensivity Increased!", Toast.LENGTH_SHORT).show();
	            	}
	            	
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), "Pad Sensivity Adjustment not activated!", Toast.LENGTH_SHORT).show();
            	}
            	
            	break;
            
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	
            	if(prefs.getBoolean("CAT_ENHANCED_PREF_PAD_SENSIVITY", false)) {
                	
	            	// Volume down adds 0.4 to the divisor while it is below 2.0. For example, from
	            	// 0.4 it steps to 0.8, 1.2, 1.6 and 2.0.
	            	if(mPadSensivityAdjustFactor < 2.0f) {
	            		mPadSensivityAdjustFactor+=0.4f;	            	
	            		Toast.makeText(getApplicationContext(), "Pad Sensivity decreased", Toast.LENGTH_SHORT).show();
	            	}
	            	
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), "Pad Sensivity Adjustment not activated!", Toast.LENGTH_SHORT).show();
            	}
            	
            	break;
            
            default:
            	eventProcessed = super.onKeyDown(keyCode, event);            
        }
        
        return eventProcessed;
    }
    
	/**
	 * The "not connected" dialog is dismissed, so it is cached and reused. The others are removed,
	 * so they are rebuilt each time they are shown.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
		AlertDialog dialog = null;

        switch(id)
    	{
        
			// --N-O-T-----C-O-N-N-E-C-T-E-D-----------------------------------------------------------
			case DIALOG_ID_INFO_NOT_CONNECTED:
				d.setTitle("CONNECTION");
				d.setMessage("\nYou are not yet connected to a device!\n" +
					   "\nPlease press menu button, and select 'Connect' menu item." +
					   "\nSelect then a bluetooth device to connect to. If no devices available, scan for new devices." +
					   "\n\nNOTE: Ensure Blue Server is running in your computer when connecting your device.");
				        
				d.setIcon(android.R.drawable.ic_dialog_info);
			
				d.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){
						dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
					}
				});
				
				d.setNegativeButton("Connect Now", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){	
		            	Intent serverIntent = new Intent(BluePadActivity.this, DeviceListActivity.class);
		                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
						dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
					}
				});
				
				dialog = d.create();		
				break;	
				
			case DIALOG_ID_INFO_BLUE_SERVER_VERSION:
				
				d.setTitle("BLUE SERVER v1.1");
				
				d.setMessage("\nNOTE: You need install and configure Blue Server software in your computer in order to run"
				+ " this App.\nThis App requires Blue Server version v1.1 (or higher) to be installed.\n\nYou may download"
				+ " lastest Blue Server installation files and documents (FREE) from:" 
				+ "\nblueserver.example/downloads/list");
				        
				d.setIcon(android.R.drawable.ic_dialog_info);
			
				d.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){
						
						removeDialog(DIALOG_ID_INFO_BLUE_SERVER_VERSION);
						
					}
				});
				
				d.setNegativeButton("Download Now", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){	
						
						Intent fromTo = new Intent(Intent.ACTION_VIEW);
						fromTo.setData(
								Uri.parse("http://blueserver.example/downloads/list"));
						fromTo.addCategory(Intent.CATEGORY_BROWSABLE);						
						startActivity(fromTo);
						
						removeDialog(DIALOG_ID_INFO_BLUE_SERVER_VERSION);	
					}
				});
				
				dialog = d.create();		
				break;	
        
        	//KeyEvent - exit Dialog
			case DIALOG_ID_EXIT:
				d.setMessage("Sure you want to exit?").setCancelable(false)
	    		.setPositiveButton("Yes", new DialogInterface.OnClickListener()
	    		{
	    			public  void onClick(DialogInterface dialog, int id)
	    			{
	    				removeDialog(DIALOG_ID_EXIT);
	    				finish();
	    			}
	    		})
	    		.setNegativeButton("No", new DialogInterface.OnClickListener()
	    		{
	    			public  void onClick(DialogInterface dialog, int id)
	    			{
	    				removeDialog(DIALOG_ID_EXIT);
	    			}
	    		});
				dialog = d.create();
	    		break;
	    		
			case DIALOG_ID_BUY_PRO_VERSION:
				
				d.setTitle("BLUE PAD LITE");
				
				d.setMessage("\nLike this App? Get an upgrade from the android market.\n\nSupporting developer's work, purchase PRO version.\n\nCheck out other Blue Server Apps: same PC server, multiple android Apps!");
				        
				d.setIcon(android.R.drawable.ic_dialog_alert);
			
				d.setNegativeButton("Buy Pro Version", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){	
						
						removeDialog(DIALOG_ID_BUY_PRO_VERSION);
						
						Intent fromTo = new Intent(Intent.ACTION_VIEW);
						
						fromTo.setData(Uri.parse("market://search?q=Sample Developer"));
						
						fromTo.addCategory(Intent.CATEGORY_DEFAULT);									
		            	startActivity(fromTo);	
					}
				});
				
				d.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){
						
						removeDialog(DIALOG_ID_BUY_PRO_VERSION);
						
					}
				});
				
				dialog = d.create();		
				break;	
							
			}
		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success=true;
    	if (item.getItemId()==R.id.menu_scan_devices) {
    	    //show lookup devices screen
    		if(!mBluetoothAdapter.isEnabled()) {
            	//try to re-enable
    			try {
					mUpdateStatusThread.interrupt();
				} catch (Exception e) { }//Not required	
    			mStatusLabelTextSwicther.setText("bluetooth disabled!");
            	mUpdateStatusThread = new StatusLabelRefresher();
            	mUpdateStatusThread.start();
            	Intent re_Enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            	startActivityForResult(re_Enable, REQUEST_RE_ENABLE_BT);
    		} else {
	    		Intent serverIntent = new Intent(this, DeviceListActivity.class);
	    		serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);    		
	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    		}
    	}
    	else if(item.getItemId()== R.id.menu_user_preferences) {
    		Intent i =new Intent(this, UserPreferencesActivity.class);
	    	i.putExtra("EXTRA_APP_NAME",mBlueServerAppType);
	    	startActivity(i);
    	}
    	else if(item.getItemId()== R.id.menu_exit) {
    		finish();
    	} else {
    		success = false;
    	}

    	return success;
    }
    
    /**
     * Wires every view to its listener and creates the Bluetooth handler. It must run before
     * sendMessage, onResume's label handling or any touch on the pad, since those use the fields
     * set here.
     */
    private void init() {
    	Log.d(TAG, "init()");
    	
    	//Configure keyboard icon on screen for typing
        mSoftKeyboardIcon = (EditText) findViewById(R.id.showKeyboard);
	    
	    //Configure linkText Texts - Messages i/o
	    mStatusLabelTextSwicther = (TextSwitcher) findViewById(R.id.statusLabelTextSwicther);
	    mStatusLineSeparation = (TextView) findViewById(R.id.lineSeparation);
	    
	    //Configure pad for touch  and mouse buttons listener
        ((Button)findViewById(R.id.l_Button)).setOnTouchListener(new PerformNewAction());
        ((Button)findViewById(R.id.r_Button)).setOnTouchListener(new PerformNewAction());
    	((MyToggleButton)findViewById(R.id.l_lockButton)).setOnClickListener(new PerformNewAction());
        ((MyToggleButton)findViewById(R.id.r_lockButton)).setOnClickListener(new PerformNewAction());
        
        //Mouse Mid Button - Scroll mouse Wheel
        MouseMidButton mMidMouseButton = ((MouseMidButton) findViewById(R.id.midMouseButton));
        mMidMouseButton.setOnMouseWheelScrollListener(this);
        mMidMouseButton.setOnMouseClickListener(this);
        
        //Gesture Detector  for Pad Scroll
        mPadScrollDetector = new GestureDetector(new PadScrollGestureHandler());
        //Gesture Detector for Double Clicks on Pad Area
        mPadScrollDetector.setOnDoubleTapListener(new PadClickHandler());
        
        //Empty area (pad)
        mPad = (RelativeLayout) findViewById(R.id.padLayout);
        // The pad itself takes touches. One-finger events go to the gesture detector, and
        // two-finger events go to pinch zoom.
        mPad.setOnTouchListener(new PerformNewAction());
        
        //Configure SoftKeyboardIcon (EditText) for typing
        mSoftKeyboardIcon.setOnClickListener(new PerformNewAction());
        // The same class is registered twice: as a text watcher for typed characters and as a key
        // listener for delete.
        mSoftKeyboardIcon.addTextChangedListener(new SoftKeyboardCharChangeDetector());
        mSoftKeyboardIcon.setOnKeyListener(new SoftKeyboardCharChangeDetector());
        
        //Configure eventual Back Button to Close keyboard
        mSoftKeyboardIcon.setOnBackButtonKeyPressListener(this);
        
 
        //Configure screen zoom controls
        ((ZoomControls) findViewById(R.id.zoomControls)).
        	setOnZoomInClickListener(new PerformZoom(PerformZoom.ZOOM_IN_BUTTON));
        
        ((ZoomControls) findViewById(R.id.zoomControls)).
			setOnZoomOutClickListener(new PerformZoom(PerformZoom.ZOOM_OUT_BUTTON));
    
	    // Initialize the BluetoothHandler to perform bluetooth connections
	    mBlueService = new BluetoothHandler(this, mHandler);

	    // Setup some animations for when the messages from the linkInfo appear
	    mStatusLabelTextSwicther.setFactory(this);
	    // Status messages slide in from the left and fade out when replaced.
	    Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
	    Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	    mStatusLabelTextSwicther.setInAnimation(in);
	    mStatusLabelTextSwicther.setOutAnimation(out);
	    
	    //Blue Server version info - shown only once
	    if(prefs.getBoolean("INFO_BLUE_SERVER_VERSION_PAD", true)) {
	    	//Take note BLUESERVER Needed
	    	SharedPreferences.Editor editor = prefs.edit();
	    	// The flag is cleared before the dialog is shown, so the server notice appears only on
	    	// the first run.
	    	editor.putBoolean("INFO_BLUE_SERVER_VERSION_PAD", false);
	    		
	    	editor.commit();
		    	
	    	//show dialog notifying Blue Server is needed
	    	showDialog(DIALOG_ID_INFO_BLUE_SERVER_VERSION);
	    }
	   
	  //Check for AutoConnection 
  		if(prefs.getBoolean("CAT_CONNECT_PREF_ON", false)
  				&& mBluetoothAdapter.isEnabled()) {
  			// "FAIL" marks that no device has been saved yet. In that case no automatic connection
  			// is tried.
  			String address = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
  			if(address != "FAIL") {
  				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
  				mAttemptToConnectDeviceName = device.getName();
  				mBlueService.connect(device);
  			
  				//Message to status
  				mStatusLabelTextSwicther.setText("automatic connection in progress...");
  	    		//a little delay to Status message labels
  	    		mUpdateStatusThread = new StatusLabelRefresher();
  	    		mUpdateStatusThread.start();
  			} else {//set no connection yet
  	    		mStatusLabelTextSwicther.setText("no device yet set for automatic connection");
  	    		//a little delay to Status message labels
  	    		mUpdateStatusThread = new StatusLabelRefresher();
  	    		mUpdateStatusThread.start();
  			}
  		} else {//set no connection yet
    		mStatusLabelTextSwicther.setText("no Connection");
    		//a little delay to Status message labels
    		mUpdateStatusThread = new StatusLabelRefresher();
    		mUpdateStatusThread.start();
  		}  
    	
    }
    
    // Send a message to the server
    private void sendMessage(String message) {
    	//Check if already connected 
    	if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) { //not connected
    		// When the handler is not in state 3, nothing is written. The user gets a status line
    		// and the "not connected" dialog instead, so every button and gesture ends here until
    		// a link exists.
    		mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
    		try {
    			mUpdateStatusThread.interrupt();
    		} catch (Exception e) { }//Not required
    		
    		//Remove status line after some seconds
    		mUpdateStatusThread = new StatusLabelRefresher();
    		mUpdateStatusThread.start();
    		
    		//Extra refresher: the handler heeds only the tracked one
    		new StatusLabelRefresher().start();
    		//Ask user to connect to a device
    		showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
    		return;
    	} else if (message.length() > 0) { //Check that there's actually something to send
    	    // Get the message bytes and tell the BluetoothHandler to write
    	    byte[] buffer = ("*"+message+"*").getBytes();
    	    // Every frame is the message wrapped in one extra byte on each side, with the first
    	    // set to 2 (STX) and the last to 3 (ETX). For example "C-L****" is sent as 9 bytes:
    	    // 0x02, the 7 message bytes, then 0x03. All messages built in this class are 7
    	    // characters long.
    	    buffer[0] = BlueServer.AsciiValue.STX; //Begin
    	    buffer[buffer.length-1] = BlueServer.AsciiValue.ETX;//End
    	    mBlueService.write(buffer);
    	}
        }    
    
    /**
     * Pinch zoom. The arguments are the current X and Y distances between the two fingers. Only
     * the change since the previous two-finger event is used, so the first event of a pinch (touch
     * count 1) just records the baseline.
     */
    private void executeZoomAction(float newZoom_X, float newZoom_Y) {
    	if(mZoom_TouchCount > 1) {
    		String zoomType = "";
    		boolean isValidZoom = false;
    		float diff_X = newZoom_X - mZoom_X;
    		float diff_Y = newZoom_Y - mZoom_Y;
    		
    		// Averages the X and Y span changes. For example, X going 200→260 and Y going 100→140
    		// gives (60+40)/2 = 50, which yields factor 5 and the message "Z+05***".
    		float diff_abs = (diff_X + diff_Y) / 2;

    		//Zoom factor is a single digit (max 9)
    		int zoomFactor;
    		// The factor is one digit because the message has a single slot for it. An average of
    		// 100 or more is capped at 9, and 10–19 gives 1.
    		if(Math.abs(diff_abs / 10) >= 10)
	    		zoomFactor = 9;
	    	else
	    		zoomFactor = (int) Math.abs(diff_abs / 10);
    		
    		//Send zoom events only if distance changed more than 10
    		if(diff_abs > 10) {
    			// Changes within ±10 send nothing. The baseline is still updated below, so small
    			// per-event changes never add up to a zoom.
    			isValidZoom = true;
    			zoomType = "+";//zoom in
    		} else if(diff_abs < -10) {
    			isValidZoom = true;
    			zoomType = "-";//zoom out
    		}
    		
    		if(isValidZoom) {
		    	String textPrint = "Z"; //Zoom special command
		    	
	    		//ADD SYMBOL
	    		textPrint += zoomType;
	    			
	    		//Add zero also
	    		textPrint += "0";
	    		
	    		//Add single Digit
	    		textPrint += String.valueOf(zoomFactor);	    		
	    		
	    		//add message ending
	    		textPrint += "***";
	    		
	    		sendMessage(textPrint);    		
    		}
    	}
    	
    	mZoom_X = newZoom_X;
		mZoom_Y = newZoom_Y;
    }
    
    /**
     * Each mouse button takes half the screen width. Its height is 1/6 of the screen, or 1/3 when
     * big; for example, 480x800 gives 240x133.
     */
    private void setMouseButtonsLayout(boolean isSizeBig) {
    	int i;
    	if(isSizeBig)i = 3;
    	else i = 6;
    	
    	int dispWidth = getWindowManager().getDefaultDisplay ().getWidth ();
    	int dispHeight = getWindowManager().getDefaultDisplay ().getHeight ();

    	((Button)findViewById(R.id.l_Button)).setLayoutParams(new
			    LinearLayout.LayoutParams(dispWidth/2, dispHeight/i));
    	((Button)findViewById(R.id.r_Button)).setLayoutParams(new
			    LinearLayout.LayoutParams(dispWidth/2, dispHeight/i));
    	
    	//Lock buttons Colors
    	MyToggleButton l_Lock = ((MyToggleButton)findViewById(R.id.l_lockButton));
  		MyToggleButton r_Lock = ((MyToggleButton)findViewById(R.id.r_lockButton));
  		
  		//Text Color ON / OFF
  		l_Lock.setIndicatorColor(Color.WHITE);
  	    l_Lock.setBackgroundColor(Color.DKGRAY);
  	    l_Lock.setTextColor(Color.WHITE);
  	    l_Lock.setIndicatorSize(MyToggleButton.INDICATOR_SIZE_BIG);
  	    //Text Color ON / OFF
  	    r_Lock.setIndicatorColor(Color.WHITE);
  	    r_Lock.setBackgroundColor(Color.DKGRAY);
  	    r_Lock.setTextColor(Color.WHITE);
  	    r_Lock.setIndicatorSize(MyToggleButton.INDICATOR_SIZE_BIG);
    }
    
    /**
     * Parses a server reply. Only replies exactly 4 characters long are examined: index 1 must be
     * 'Q' and index 2 selects the answer. Any other length or command returns false and changes
     * nothing.
     */
    boolean queryAnswerReceived(String serverMsg) {
    	char[] msg = serverMsg.toCharArray();
    	String comm = "";
    	String commVal = "";
    	boolean queryAccepted = false;
    	
    	//Verify message size to see if its server message
    	if(serverMsg.length() == 4) {
   			comm = String.valueOf(msg[1]);
   			commVal = String.valueOf(msg[2]);
    	}
    	// Answer codes: "0" means the server granted permission, "1" means it reached its
    	// connection limit and nothing is done here, and "2" means the server went offline, so the
    	// link is stopped.
    	if(comm != "" && commVal != "" && comm.equals("Q")) {
    		//Server answered - Both bluetooth permitions OK!!
    		if(commVal.equals("0")) {
			
        		//server has valid permissions to exchange data
        		if(checkPermDialog.isShowing()) {			
    				
        			//associate devices for communication
        			new Thread() {
    					// Linking is confirmed only if the permission dialog from the connecting
    					// state is still up. After 2 s the dialog is closed, the linked flag is
    					// set under the same lock the 15 s watchdog uses, and the linked status is
    					// shown.
    					public void run() {
    						try {
    							Thread.sleep(1000 * 2);    							
    							checkPermDialog.dismiss();
    							
    							//Say we have both sides linked
    							synchronized (syncLinkedStatus) {
    								mServerAndClientLinked = true;						
								}	
    							//send notification to main handler
    							Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
    							id.arg1 = NOTIFICATION_DEVICES_LINKED;
    							mHandler.sendMessage(id);
    							
    						} catch (InterruptedException e) {						
    							
    						}
    					}
    				}.start();
        		}
        		
        		queryAccepted = true;
        		
        	} else if (commVal.equals("1")) { //Blue Server has reached connection limit with bluetooth Devices
				
				queryAccepted = true;
    			
        	} else if (commVal.equals("2")) { 
    			
    			//Notify handler to display server offline Status message
        		Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.obj = "Server has been disconnected.";
				id.arg1 = NOTIFICATION_SERVER_OFF;
				mHandler.sendMessage(id);
				
				// The link flag is cleared before the service is stopped, so a pending connect
				// watchdog sees the link as not established.
				mServerAndClientLinked = false;
				mBlueService.stop();//DISCONNECT AND END CONNECTIONS
				
				queryAccepted = true;
    		}
    	}
    	
    	return queryAccepted;	
    }
    
	/**
	 * Builds each text view the status switcher animates between.
	 */
	public View makeView() {		
        TextView t = new TextView(this);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setTextSize(14);
        return t;
	}

	/**
	 * The back key that closes the soft keyboard never reaches onKeyDown. The keyboard icon and
	 * status line are therefore restored 500 ms later through the handler.
	 */
	public void backButtonKeyPressed() {
		//Build message to self SoftKeyboard Listener - since back button didnt fire keyDown Listener event
		Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		msg.arg1 = NOTIFICATION_HIDE_KEYBOARD_BACKBUTTON;//hide keyboard
		
		//Send info to receiver to restore the keyboard icon after 1/2 sec
		mHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * Called from the middle-button view. The work is posted to the handler so sending happens on
	 * the UI thread.
	 */
	public void onMouseWheelScroll(int ticks, boolean movingUp) {
		Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		msg.arg1 = NOTIFICATION_MOUSE_WHEEL_SCROLL;
		msg.arg2 = ticks;
		msg.obj = movingUp;
		mHandler.sendMessage(msg);
	}
	
	public void OnMouseClick(boolean isClickDown) {
		Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		msg.arg1 = NOTIFICATION_MOUSE_WHEEL_CLICK;
		msg.obj = isClickDown;
		mHandler.sendMessage(msg);		
	}
	
	/**
	 * Ad callbacks only set availability flags. Changing which banner is visible is posted to the
	 * UI thread through SetAddsVisibility.
	 */
	@Override
	public void bannerLoadSucceeded() {
		// RECEIVED ADD FROM MOBFOX
		mAddsAvailable[ADDS_MOBFOX] = true;
		
		mHandler.post(new SetAddsVisibility());
	}

	/**
	 * When no banner comes from the primary network, a Google ad is requested. If that request
	 * throws, the views are refreshed so nothing is left empty.
	 */
	@Override
	public void noAdFound() {
		// NO MOBFOX AD - TRY TO GET GOOGLE ADS
		mAddsAvailable[ADDS_MOBFOX] = false;

		try {
			//search for generic ad
			((AdView)findViewById(R.id.admobContent)).loadAd(new AdRequest());
		} catch (Exception e) {
			//no generic ad could be requested
			mHandler.post(new SetAddsVisibility());
		}
	}

	@Override
	public void bannerLoadFailed(RequestException arg0) {
		// ERROR GETTING MOBFOX ADS - TRY TO GET GOOGLE ADS
		mAddsAvailable[ADDS_MOBFOX] = false;

		try {
			//search for generic ad
			((AdView)findViewById(R.id.admobContent)).loadAd(new AdRequest());
		} catch (Exception e) {
			//no generic ad could be requested
			mHandler.post(new SetAddsVisibility());
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) { }

	@Override
	public void onLeaveApplication(Ad arg0) { }

	@Override
	public void onPresentScreen(Ad arg0) { }

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// NO ADD FROM ADMOB
		mAddsAvailable[ADDS_ADMOB] = false;
		
		mHandler.post(new SetAddsVisibility());
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// RECEIVED ADD FROM ADMOB
		mAddsAvailable[ADDS_ADMOB] = true;
		
		mHandler.post(new SetAddsVisibility());
	}

	/**
	 * Reloads the primary banner every 10 s and reposts itself until the activity is destroyed.
	 * With no internet connection, both flags are cleared and the ad area is hidden.
	 */
	public class LoadNextAdds implements Runnable {
		public void run() {
			try {
				
				//CHECK CONNECTIVITY, IF ADS NOT AVAILABLE WAIT FOR USER TO GET CONNECTED
				if(Util.checkInternetConnection(BluePadActivity.this))
					((MobFoxView)findViewById(R.id.mobfoxContent)).loadNextAd();
				else {
					mAddsAvailable[ADDS_MOBFOX]=false;
					mAddsAvailable[ADDS_ADMOB]=false;
					mHandler.post(new SetAddsVisibility());
				}
				
				//If app not closed, lets proceed with the repeating process
				if(!mAppDestroyed)
					mHandler.postDelayed(this, ADDS_REFRESH_RATE);
			} catch (Exception e) { }
		}	
	}
	
	//Set Add Visibility had to be called from UI
	public class SetAddsVisibility implements Runnable {
		/**
		 * The primary banner wins when both are available. The flipper's child indices must match
		 * ADDS_MOBFOX, ADDS_ADMOB and ADDS_EMPTY.
		 */
		public void run() {
			try {
				//FIRST CASE: No Adds Available
				if(!mAddsAvailable[ADDS_MOBFOX] && !mAddsAvailable[ADDS_ADMOB]) {
					((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_EMPTY);
					((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.GONE);
				}
				
				//SECOND CASE: MOBFOX Add Available - top priority
				else if(mAddsAvailable[ADDS_MOBFOX]) {
					((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_MOBFOX);
				}
				
				//THIRD CASE: ADMOB Add Available - secondary priority
				else if(mAddsAvailable[ADDS_ADMOB]) {
					((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
				}
			
			} catch (Exception e) { }
		}	
	}
	
	private void initAdvertisement() {
		//Initialize Values
		mAddsAvailable[ADDS_ADMOB] = false;
		mAddsAvailable[ADDS_MOBFOX] = false;
		
		//Start off showing the AdMob banner
		((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
		((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
		
		//Initialize both banners
		((MobFoxView)findViewById(R.id.mobfoxContent)).setBannerListener(this);
		((AdView)findViewById(R.id.admobContent)).setAdListener(this);	
		
		// The first banner load is delayed 5 s. After that, LoadNextAdds repeats on its own.
		mHandler.postDelayed(new LoadNextAdds(), 5000);
	}
	
    //Media player - release resources after done
	private class MediaPlayerResourceRelease implements MediaPlayer.OnCompletionListener
	{
		public void onCompletion(MediaPlayer mp)
		{
			mp.release();
		}
	}
    
    /* ---- Pad Click & Scroll Listeners Class - INI ---- */
    
    //ACTION PERFORMS FOR ALL PAD REGION
    class PerformNewAction implements View.OnClickListener, View.OnTouchListener { 
		/**
		 * Lock buttons hold a mouse button down: checked sends a press, unchecked sends a release,
		 * e.g. "C-L****". While locked, the matching button is disabled so touches cannot release
		 * it.
		 */
		public void onClick(View v) {
			//Button message to send to server
			String textPrint = "";
			boolean lockClicked = false;
			
			String buttonClicked = "";
			// Tapping the keyboard icon hides the status line, shrinks the text to 1 so only a
			// cursor shows, and starts the 10 s auto-hide timer.
			if(v.getId() == R.id.l_lockButton) {
				lockClicked = true;			
				((Button)findViewById(R.id.l_Button)).setEnabled(!((MyToggleButton)v).isChecked());
				buttonClicked += "L"; //Left Button
			} else if(v.getId() == R.id.r_lockButton) {
				lockClicked = true;			
				((Button)findViewById(R.id.r_Button)).setEnabled(!((MyToggleButton)v).isChecked());
				buttonClicked += "R"; //RIGHT Button
			} else if(v.getId() == R.id.showKeyboard) {
				//Set all features for showing simple cursor, and open keyboard
				v.setBackgroundColor(Color.TRANSPARENT);
				((EditText)v).setTextSize(1);
				mStatusLabelTextSwicther.setVisibility(View.GONE);
				mStatusLineSeparation.setVisibility(View.GONE);
				
				//restart the timer that hides the keyboard
				if(mHideSoftKeyboardThread != null) mHideSoftKeyboardThread.interrupt(); //reset Timer
				mHideSoftKeyboardThread = new SoftKeyboardHiddenStateChecker();
				mHideSoftKeyboardThread.start();
				return;
			}
			
			if(lockClicked) {
				//locked -> button down, unlocked -> button up
				String action = ((MyToggleButton)v).isChecked()? "-" : "+";
				
				textPrint += "C"; //Click mouse command
			    
			    //ADD SYMBOL
			    textPrint += action;
			    
		    	//ADD SYMBOL
			    textPrint += buttonClicked;
			    
			    //add message ending
			    textPrint += "****";
			    
			    sendMessage(textPrint);
			    
				//Finaly start sounds or keyboard controls
				if(prefs.getBoolean("CAT_ENHANCED_PREF_SOUND", false)) {//Enabled, play sounds for clicks 				
					try {
						if(action.equals("-")) { 
							mMouseClickSound.release();							
							mMouseClickSound = MediaPlayer.create(BluePadActivity.this, R.raw.mouse_click);
							mMouseClickSound.start();
							mMouseClickSound.setOnCompletionListener(new MediaPlayerResourceRelease());
						}
					}catch(Exception e) { }
				}
			}  
		}
		/**
		 * Returning true on the pad keeps the full gesture coming to this listener.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			//touch is consumed, except for other views and button press/release
			boolean perform = true;
			if(v.getId() == R.id.padLayout) {				
				// The zoom touch count rises with each two-finger event and resets on any
				// one-finger event. That reset makes each new pinch start from a fresh baseline.
				// The second finger's down reaches the tap detector too, so a pinch does not click.
				if(event.getPointerCount() > 1) {					
					if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) mPadScrollDetector.onTouchEvent(event);
					++mZoom_TouchCount;
					executeZoomAction(
						Math.abs(event.getX(0) - event.getX(1)),
						Math.abs(event.getY(0) - event.getY(1)));
				} else {
					mZoom_TouchCount = 0;
					mPadScrollDetector.onTouchEvent(event);
				}					
			} else if(v.getId() == R.id.l_Button
					|| v.getId() == R.id.r_Button) {
				// Only press and release are sent: "-" on down and "+" on up, e.g. "C-L****" then
				// "C+L****".
				if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_DOWN) {
					//Finaly start sounds or keyboard controls
					if(prefs.getBoolean("CAT_ENHANCED_PREF_SOUND", false)) {//Enabled, play sounds for clicks 				
						try {
							if(event.getAction() == MotionEvent.ACTION_DOWN) { 
								mMouseClickSound.release();							
								mMouseClickSound = MediaPlayer.create(BluePadActivity.this, R.raw.mouse_click);
								mMouseClickSound.start();
								mMouseClickSound.setOnCompletionListener(new MediaPlayerResourceRelease());
							}
						}catch(Exception e) { }
					}
					String textPrint = "C"; //Click mouse command
					
					//ADD SYMBOL
				    textPrint += event.getAction() == MotionEvent.ACTION_UP? "+" : "-";
				    
			    	//ADD SYMBOL
				    if(v.getId() == R.id.l_Button)
				    	textPrint += "L"; //Left Button
				    else if(v.getId() == R.id.r_Button)
				        textPrint += "R"; //RIGHT Button
				    
				    //add message ending
				    textPrint += "****";
				    
				    sendMessage(textPrint);
					// Returning false lets the button handle the same event too, so it still shows
					// its pressed state.
					perform = false;
				}
			} else {
				perform = false;
			}
			return perform;
		}
	}
	    
    //Pad scrolling - sends mouse move messages
    class PadScrollGestureHandler extends GestureDetector.SimpleOnGestureListener {
    	/**
    	 * Turns a pad drag into "P", sign, two X digits, sign, two Y digits. Each distance is
    	 * divided by the sensitivity factor, so a smaller factor gives a larger move. For example,
    	 * distanceX 8 and distanceY -20 at factor 0.8 give "P+10-25".
    	 */
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    		try {
			    String padMove = "P";
			    
			    //ADD SYMBOL
			    padMove += (distanceX > 0)? "+" : "-";
			    
			    //ADD X
			    int Xmove = ((Math.abs(distanceX/mPadSensivityAdjustFactor) >= 100)? 
			    		99 : (int)Math.abs(distanceX / mPadSensivityAdjustFactor));
		    	// Values under 10 get a leading zero so the X and Y fields always take two
		    	// characters, e.g. 7 becomes "07".
		    	padMove += (Xmove < 10)? "0" + String.valueOf(Xmove) : String.valueOf(Xmove);
			    
		    	//ADD SYMBOL
			    padMove += (distanceY > 0)? "+" : "-";
			    
			    //ADD Y
			    int Ymove = ((Math.abs(distanceY/mPadSensivityAdjustFactor) >= 100)? 
			    		99 : (int)Math.abs(distanceY / mPadSensivityAdjustFactor));
		    	padMove += (Ymove < 10)? "0" + String.valueOf(Ymove) : String.valueOf(Ymove);
			    
			    sendMessage(padMove);   
    		} catch (Exception e) { }
			return true;
    	}
    }
    
    //Pad taps - single tap is a left click, double tap a double click
    class PadClickHandler implements GestureDetector.OnDoubleTapListener {
    	/**
    	 * A double tap sends two full press and release pairs.
    	 */
    	public boolean onDoubleTap(MotionEvent e) {
    		//send two left clicks
    		for(int i = 0; i < 2; ++i) {
    		    playMouseSound(e);
			    String textPrint = "C"; //Click mouse command
			    
			    //ADD SYMBOL
			    textPrint += "-";
			    
		    	//ADD SYMBOL
			    textPrint += "L"; //Left Button
			    
			    //add message ending
			    textPrint += "****";
			    
			    sendMessage(textPrint);
			    
			    //Send message further along -- SEND LIKE IT WAS BY PRESSING BUTTON
			    textPrint = "C"; //Click mouse command
			    
			    //ADD SYMBOL
			    textPrint += "+";
			    
		    	//ADD SYMBOL
			    textPrint += "L"; //Left Button
			    
			    //add message ending
			    textPrint += "****";
			    
			    sendMessage(textPrint);
    		}
    		return false;
		}
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		/**
		 * Fires only once the detector rules out a double tap. It then sends one press and
		 * release.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			playMouseSound(e);
		    String textPrint = "C"; //Click mouse command
		    
		    //ADD SYMBOL
		    textPrint += "-";
		    
	    	//ADD SYMBOL
		    textPrint += "L"; //Left Button
		    
		    //add message ending
		    textPrint += "****";
		    
		    sendMessage(textPrint);
		    
		    //Send message further along -- SEND LIKE IT WAS BY PRESSING BUTTON
		    textPrint = "C"; //Click mouse command
		    
		    //ADD SYMBOL
		    textPrint += "+";
		    
	    	//ADD SYMBOL
		    textPrint += "L"; //Left Button
		    
		    //add message ending
		    textPrint += "****";
		    
		    sendMessage(textPrint);
			
			return false;
		} 
	}
    
	/* ---- Pad Click & Scroll Listeners Class - FIN ---- */
    
    
    //EDIT TEXT EXTRA to facilitate controls for soft keyborad detection
    private class SoftKeyboardCharChangeDetector implements TextWatcher, View.OnKeyListener {
    	/**
    	 * Sends each typed character as "K!" plus its 4-digit hex code plus "*". For example, 'a'
    	 * (0x61) becomes "K!0061*". Each character also restarts the 10 s keyboard auto-hide
    	 * timer.
    	 */
    	public void afterTextChanged(Editable s) {
    		// Clearing the field at the end triggers this callback again with an empty text. This
    		// check stops that second call from sending anything or restarting the timer.
    		if(s.length() != 0){
    			try {
					//restart the timer that hides the keyboard
					mHideSoftKeyboardThread.interrupt(); //reset Timer
				} catch (Exception e) { }
    			
    			mHideSoftKeyboardThread = new SoftKeyboardHiddenStateChecker();
    			mHideSoftKeyboardThread.start();
    			
    			//get String to send to server
    			String keyPressed;
    			try {
    				char lastIn = s.charAt(s.length()-1);
    				
    				//calculate hexa value for char pressed
    				keyPressed = "0000" + Integer.toHexString(lastIn);
    				// Pads with "0000" and keeps the last four digits, so "61" becomes "0061". A
    				// char is 16 bits, so the code never needs more than four digits.
    				String output = keyPressed.substring(keyPressed.length()-4, keyPressed.length());
    				
					String textPrint = "K!";
				    textPrint += output;
				    textPrint += "*";
		    		
		    		sendMessage(textPrint);  
    			} catch(Exception e) { }
    			
    			//reset Softkey board EditText
        		mSoftKeyboardIcon.setText("");			
    		}
    	}

    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    	public void onTextChanged(CharSequence s, int start, int before, int count) { }

    	/**
    	 * Delete produces no text change in the empty field, so it is caught as a key-down and
    	 * sent as the fixed backspace frame "K?B****".
    	 */
    	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    		if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
    			if(keyCode == KeyEvent.KEYCODE_DEL) {
    				try {
    					//restart the timer that hides the keyboard
    					mHideSoftKeyboardThread.interrupt(); //reset Timer
    					
    					mHideSoftKeyboardThread = new SoftKeyboardHiddenStateChecker();
    	    			mHideSoftKeyboardThread.start(); //reset Timer
    	    			
    					String textPrint = "K?B****";
    		    		
    		    		sendMessage(textPrint);
    				} catch(Exception e) { }
    			}
    		}
    	return false;
    	}
    }
    
    class PerformZoom implements View.OnClickListener {
    	
    	private int mZoomType = 0;
    	
    	public static final int ZOOM_IN_BUTTON  = 0;
    	public static final int ZOOM_OUT_BUTTON = 1;
    	
    	/**
    	 * Fast Zoom Button Starter (Checks button zoom type, and sends correct message to server to perform zoom action
    	 * @param zoomType PerformZoom.ZOOM_IN_BUTTON or PerformZoom.ZOOM_OUT_BUTTON
    	 */
    	public PerformZoom(int zoomType) {
    		switch(zoomType) {
	    		case ZOOM_OUT_BUTTON:
	    		{
	    			mZoomType = ZOOM_OUT_BUTTON;
	    			break;	    			
	    		}
	    		case ZOOM_IN_BUTTON:
	    		default:
	    		{
	    			mZoomType = ZOOM_IN_BUTTON;
	    			break;
	    		}
    		}
    	}
		/**
		 * Zoom buttons always send a step of 1: "Z+01***" or "Z-01***".
		 */
		public void onClick(View v) {
			String textPrint = "Z"; //Zoom special command
	    	
    		//ADD SYMBOL
	    	textPrint += (mZoomType == PerformZoom.ZOOM_IN_BUTTON)? "+" : "-";
    			
    		//Add zero also
    		textPrint += "01";
	    	
	    	//add message ending
	    	textPrint += "***";
	    		
	    	sendMessage(textPrint);
		}
	}
    
    class SoftKeyboardHiddenStateChecker extends Thread {
    	
    	/**
    	 * Hides the keyboard after 10 s unless it is interrupted first. Each keystroke interrupts
    	 * it and starts a new one.
    	 */
    	public void run() {
    		try {
    			Thread.sleep(1000 * 10/*10 sec*/);
    			
    			//announce soft keyboard to be closed
    			Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
    			msg.arg1 = NOTIFICATION_HIDE_KEYBOARD_TIMEOUT;
    			mHandler.sendMessage(msg);
    			
    		} catch(Exception e) { }
    	}   
    }
        
    //Thread to remove lines from linkInfo text
    class StatusLabelRefresher extends Thread {
    	private static final int SHOW_TIME = 8000;//8 sec
    	
    	/**
    	 * Clears the status line after 8 s and marks no status pending, which lets tips show
    	 * again, if it is still the tracked refresher. When interrupted, it ends without clearing.
    	 */
    	public void run() {
    		try {
    			//status will dim up after 8 seconds
        		Thread.sleep(SHOW_TIME);
        		//Make no status to be shown
        		Message dim = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
        		dim.arg1 = NOTIFICATION_STATUS_SHOW_END;
        		dim.obj = this;
        		mHandler.sendMessage(dim);
    		} catch (InterruptedException e) { 
    			
    		}
    	}
    }
   
    /**
     * Tip Refresher thread - sees next tips array position, get text and produce message
     * to mHandler - showing the tip array message. Looping thru tips - until app is Finished
     * or the thread is interrupted!!
     */
    class TipsRefresher extends Thread {
    	
		private final String[] tips = { 	"Use Menu button to start new connection", 
											"Empty Area is your pad",
											"Touch/move finger along screen to move mouse",
											"Single Click on pad equals left mouse click",
											"Double Click on pad equals mouse double click", 
											"Use volume keys to change pad sensivity",
											"Zoom in/out webpages with zoom controls",
											"Zoom can also be done on touch pad (2 fingers)",
											"For Text Select,lock left button and scroll up/down",
											"Grab sroll bar,lock left button, touch pad to scroll",
											"Click the keyboard picture to show keyboard",
											"To hide keyboard, simply click back button.",
											"Keyboard automatic hidden after 10sec.",
											"Adjust your own preferences, click menu button",
											"Set Automatic connection in preferences menu",
											"Enable button click sounds in preference menu",
											"Show/Hide Lock buttons in preference menu",
											"Set bigger mouse buttons in preferences menu"
    									};
				
    	static final int DELAY_10_SEC = 0;
    	static final int DELAY_15_SEC = 1;
    	static final int DELAY_20_SEC = 2;
    	
		private int tipCounter = 0;
		private Handler h = null;
		private int delay;//mili
    	    	
    	/**
    	 * Maps a DELAY_* code to milliseconds, e.g. DELAY_10_SEC becomes 10000.
    	 */
    	TipsRefresher(Handler uiHandler, int refreshDelay) {
			super();
			this.h = uiHandler;
			
			switch(refreshDelay) {
				case DELAY_10_SEC: {
					this.delay = 10000;
					break;
				}
				case DELAY_15_SEC: {
					this.delay = 15000;
					break;
				}
				case DELAY_20_SEC: {
					this.delay = 20000;
					break;
				}
			}
		}

		/**
		 * Cycles through the tips and wraps to the first after the last. It stops when interrupted
		 * or when the activity is destroyed.
		 */
		public void run() {
			try {
	    		do {
    				//Show next Tip
    				Message msg = h.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
    				msg.arg1 = NOTIFICATION_SHOW_NEXT_TIP;
    				msg.obj = tips[tipCounter++];
    				h.sendMessage(msg);
    				
    				//reset counter
    				if(tipCounter >= tips.length)
    					tipCounter = 0;
    				
    				Thread.sleep(this.delay);
				} while(!mAppDestroyed);
			} catch (InterruptedException e) { 
				
			}
    	}   
    }
    
    class BlinkImageThread extends Thread {
    	ImageView mImg;
    	int mRes;
    	int mRate;
    	
    	/**
    	 * Constructor for image blinking thread - need the image to be updated
    	 * also the resource id for the image to be blinking after time interval has elapsed
    	 * @param img - image View that will update periodicaly
    	 * @param res - resource id to use while blinking
    	 * @param blinkRate - time in mili seconds to blink on and off
    	 */
		public BlinkImageThread(ImageView img, int res, int blinkRate) {
			super();
			mImg = img;
			mRes = res;
			mRate = blinkRate;
		}

		/**
		 * Every mRate ms, switches the icon between blank (resource 0) and mRes, starting blank.
		 * It stops when interrupted or when the activity is destroyed.
		 */
		public void run() {
    		boolean isShowing = false;
    		
    		try {
    			
    		    do {    		    	
    		    	Thread.sleep(mRate);
    		    	
    		    	//Dont run a second cycle if app closed
    		    	if (mAppDestroyed)
    					return;
    		    	
    		    	isShowing = (isShowing)? false : true;
    		    	
    		    	int currentResId = (isShowing)? 0 : mRes;
    		    	
    		    	Message newIcon = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
    		    	newIcon.arg1 = NOTIFICATION_TITLE_ICON_UPDATE;
    		    	newIcon.arg2 = currentResId;
    				
    		    	//Send notification throught the ui handler to change the image
    		    	mHandler.sendMessage(newIcon);

    		    } while(true);
    		  } catch (InterruptedException e) {
				
			}			  
    	}   
    }
    
    //Periodically shows the "buy pro version" dialog on the UI thread
    class AnnoyanceThread extends Thread {
    	/**
    	 * Shows the upgrade dialog every 30 s on the UI thread. An interrupt only cuts one wait
    	 * short, and the loop ends once the activity is destroyed.
    	 */
    	public void run() {
    		while(true) {
	    		try {
	        		Thread.sleep(ANNOYANCE_REPEAT_TIME);
				} catch (InterruptedException e) {
					
				}
	    		
	    		if(mAppDestroyed) {
	    			try {
	    				removeDialog(DIALOG_ID_BUY_PRO_VERSION);
	    			} catch (Exception e) { }
	    			return;
	    		}
	    		
	        	mHandler.post(	new Runnable() {
            		public void run() {
            			try {
            				showDialog(DIALOG_ID_BUY_PRO_VERSION);
            			} catch (Exception e) { }
            		}
            	});
    		}
    	}
    }
    
	/**
	 * Plays the click sound only for a down event and only when sounds are enabled. The previous
	 * player is released, playing or not, before a new one is created.
	 */
	void playMouseSound(MotionEvent e) {
		if(prefs.getBoolean("CAT_ENHANCED_PREF_SOUND", false)) {//Enabled, play sounds for clicks 
			try {
				if(e.getAction() == MotionEvent.ACTION_DOWN) { 
					mMouseClickSound.release();					
					mMouseClickSound = MediaPlayer.create(BluePadActivity.this, R.raw.mouse_click);
					mMouseClickSound.start();
					mMouseClickSound.setOnCompletionListener(new MediaPlayerResourceRelease());
				}
			}catch(Exception ex) { }
		}
	}

}
