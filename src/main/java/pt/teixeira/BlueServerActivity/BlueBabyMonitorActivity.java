/*
 * Runs a phone-side baby monitor. It listens to the microphone and, over a Bluetooth link to a
 * server, reports crying, incoming calls and incoming SMS. BluetoothHandler events arrive in
 * mHandler on the UI thread, and read bytes are cut into four-byte STX/ETX frames for
 * MessageCollectorThread, which answers server commands. Worker threads share the activity's
 * fields and post their UI changes back through mHandler; these cover the microphone, the
 * counters, the mic animation, the call and SMS relays, the version check and the demo timeout.
 * All outgoing text goes through sendMessage, which frames it and needs a connected state.
 * onCreate registers receivers and silences the ringer, onResume starts the collector and
 * connects, and onDestroy undoes both.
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
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputType;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.Convert;
import pt.teixeira.R;
import pt.teixeira.Util;

/**
 * The activity is its own spinner listener, so changes to the trigger-level spinner arrive in
 * onItemSelected.
 */
public class BlueBabyMonitorActivity extends Activity implements AdapterView.OnItemSelectedListener
{	
	/**
	 * Gates every debug log and the extra debug text sent to the server; while it is false, no
	 * if(D) block runs.
	 */
	private static boolean D = false;
	private static String D_TAG = "BABY MONITOR ACTIVITY";
	private static String D_TAG_HDL = "HANDLER MESSAGES";
	private static String D_TAG_DG_CANCEL = "DIALOG DISMISS";
	private static String D_TAG_MSG_COLLECT = "MESSAGE COLLECTOR THREAD";
	private static String D_TAG_BC_RX = "BROADCAST RECEIVER";

    /**
     * IDs passed to showDialog; each case in onCreateDialog builds the dialog for one of them.
     */
    private static final int DIALOG_ID_BUY_PRO_VERSION = 0;
    private static final int DIALOG_ID_INFO_NOT_CONNECTED = 1;
    private static final int DIALOG_ID_BLUE_SERVER_VERSION = 2;
    private static final int DIALOG_ID_EXIT = 3;
    private static final int DIALOG_ID_NO_BLUETOOTH = 10;
    private static final int DIALOG_ID_CONNECTING = 20;    
    private static final int DIALOG_ID_UPDATE_BLUE_SERVER = 99;
    private static final int DIALOG_ID_USE_CURRENT_NUMBER = 50;
    private static final int DIALOG_ID_INPUT_NEW_NUMBER = 51;

    /**
     * Values carried in arg1 of messages whose what is HANDLER_MESSAGE_NOTIFICATION_ID; the inner
     * switch of mHandler picks the UI action from them.
     */
    private static final int NOTIFICATION_SERVER_OFF = 0;
    private static final int NOTIFICATION_DEVICES_LINKED = 1;
    private static final int NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE = 99;

    //Thread updaters
    private static final int NOTIFICATION_UPDATE_INCOMING_SMS = 80;
    private static final int NOTIFICATION_UPDATE_INCOMING_CALLS = 81;
	private static final int NOTIFICATION_UPDATE_MIC_DRAWABLE = 82;

    /**
     * This and BluetoothHandler's codes are case labels in one switch of mHandler, so their values
     * have to differ.
     */
    public static final int HANDLER_MESSAGE_NOTIFICATION_ID = 0;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 0;

	//Variables
	SharedPreferences prefs = null;
    /**
     * Taken from the EXTRA_APP_NAME intent extra (default 0) and passed on to the preferences
     * screen; the value 13 also arms DemoEffectFactory when monitoring starts.
     */
    private int mBlueServerAppType = 0;
    /**
     * Server version parsed from the version frame. -1 means none has been received, and the "T"
     * command resets it to -1 after each comparison.
     */
    private int mCurrentBlueServerVersionInfo = -1;
    /**
     * Set when the "T" command arrives; VerifyBlueServerVersionThread reads it after its 10 s
     * wait.
     */
    private boolean mVerifyVersionAnswerReceived = false;

    /**
     * Set in onDestroy; each worker thread checks it after a sleep and ends itself by throwing
     * InterruptedException.
     */
    boolean mAppDestroyed = false;
    private boolean mFullScreenMode = false;

    /**
     * One-shot guards that let the call and SMS alerts fire at most once per monitoring session.
     * Toggling monitoring clears them, and so does switching the matching toggle on.
     */
    boolean mNotificationSmsSent = false;
    boolean mNotificationCallSent = false;

    /**
     * Number used for call and SMS alerts, loaded from preferences. An empty string means none is
     * set, and then neither alert is attempted.
     */
    String mNumberForNotifications = "";
    /**
     * Ringer mode in force before onCreate silenced the phone; onDestroy restores it.
     */
    int mRingerModeRestore = AudioManager.RINGER_MODE_NORMAL;

    /**
     * Recorder shared by successive RecordMicThread instances; each new thread releases the
     * previous recorder before creating its own.
     */
    AudioRecord mMicRecord = null;
    RecordMicThread mMicMonitorThread = null;
    /**
     * Only created when the app type is 13; each start interrupts and replaces the previous
     * instance.
     */
    DemoEffectFactory mDemoTimeoutThread = null;

	/**
	 * True while monitoring is on. UpdateMicImageThread ends once it turns false, and mHandler
	 * clears it on link loss or demo cancel.
	 */
	private boolean mIsMonitoring = false;
	/**
	 * Raised by IncomingCallOrSmsReceiver, shown by UpdateIncomingDataInfo through mHandler, and
	 * reset to 0 when the matching view button is pressed.
	 */
	private int mCountIncomingCalls = 0;
	private int mCountIncomingSms = 0;
	/**
	 * Smoothed microphone level above which a cry is reported. onItemSelected overwrites it with
	 * 200, 800 or 3000 according to the spinner position.
	 */
	private int mTriggerValue = 500;
	/**
	 * Spinner positions, compared with the position that onItemSelected receives.
	 */
	private static final int TRIGGER_LEVEL_LOW = 0;
	private static final int TRIGGER_LEVEL_NORMAL = 1;
	private static final int TRIGGER_LEVEL_HIGH = 2;

    //Mic image refresh
	private static final int PCM_SAMPLE_RATE = 11025;
	/**
	 * Frames the start button cycles through while monitoring. mMicImageIdx indexes this array and
	 * wraps to 0 after the last entry.
	 */
	private static final int mMicImageResources[] =
	{
		R.drawable.my_icon_baby_monitor_mic_0,
		R.drawable.my_icon_baby_monitor_mic_1,
		R.drawable.my_icon_baby_monitor_mic_2,
		R.drawable.my_icon_baby_monitor_mic_3
	};
	private int mMicImageIdx = 0;

    //Views
	Button mNumberOfCallsView = null;
	Button mNumberOfMessagesView = null;
	Button mBlueServerButton = null;
	Button mStartRecButton = null;
	Spinner mTriggerLevel = null;
	ToggleButton mNotifyWithCallButton = null;
	ToggleButton mNotifyWithSmsButton = null;
	/**
	 * Loaded in initVars and replayed each time a counter badge is refreshed with a non-zero
	 * value.
	 */
	Animation mAnimShow = null;

    //Bluetooth
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created in onResume when absent; every write to the server goes through it via sendMessage.
	 */
	private BluetoothHandler mBlueService = null;
	private BluetoothStateReceiver mReceiverBtState = null;
	private IncomingCallOrSmsReceiver mReceiverIncomingCallOrSms = null;

    //Information variables
	private String mConnectedDeviceName = null;
	/**
	 * Name shown in the "unable to connect" toast; both connect paths set it before calling
	 * connect.
	 */
	private String mAttemptToConnectDeviceName = "";
    /**
     * True after the "S" command until a version frame is parsed or "T" arrives. Every check and
     * change of it holds syncLinkedStatus.
     */
    private boolean mWaitingBlueServerVersion = false;
    /**
     * Becomes true once the server answers the permission query ("0"). The 15 s timeout thread and
     * the connecting dialog's cancel handler read it to decide whether to drop the link.
     */
    private boolean mServerAndClientLinked = false;
    /**
     * Shown by enableBluetoothAdapter and dismissed by BluetoothStateReceiver when the adapter
     * reports STATE_ON.
     */
    private ProgressDialog mDialogEnablingBT = null;
    private ProgressDialog mDialogServerPermission = null;

    //Threads
    Thread mAutoConnectDialogThread = null;
	/**
	 * Created with the activity, started on the first onResume and interrupted in onDestroy.
	 */
	MessageCollectorThread mMsgCollector = new MessageCollectorThread();

    //Synchronization objects
    Object syncLinkedStatus = new Object();
    /**
     * syncLinkedStatus guards the version-wait flag between the UI handler, pendingByteReceived
     * and the collector. syncLinkServerClient guards mServerAndClientLinked between the timeout
     * thread, the permission thread and the dialog cancel handler.
     */
    Object syncLinkServerClient = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// Reset because worker threads stop themselves when they see it set.
		mAppDestroyed = false;
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blue_baby_monitor_main);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter, only the close dialog is shown and nothing else is set up; onResume
        // and onDestroy detect this case through the null mBluetoothAdapter.
        if( BluetoothAdapter.getDefaultAdapter() == null )
        {
            showDialog(DIALOG_ID_NO_BLUETOOTH);
            return;
        }

        mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);
        // prefs must exist before loadPreferences here and before onResume reads the info-dialog
        // flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        loadPreferences();

        initViews();
        initVars();

        //Bluetooth state changes
		IntentFilter filter = new IntentFilter();
		// Lets the activity react to Bluetooth being switched on or off; see
		// BluetoothStateReceiver.
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mReceiverBtState = new BluetoothStateReceiver();
		registerReceiver(mReceiverBtState, filter);

        //Received an incoming call or sms
        IntentFilter iFilter = new IntentFilter();
        // One receiver handles both call-state and SMS broadcasts. It is registered twice so each
        // filter carries its own broadcaster permission, and a broadcast from a sender without
        // that permission is not delivered.
        iFilter.addAction("android.intent.action.PHONE_STATE");
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        mReceiverIncomingCallOrSms = new IncomingCallOrSmsReceiver();
        registerReceiver(mReceiverIncomingCallOrSms, iFilter, android.Manifest.permission.MODIFY_PHONE_STATE, null);
        registerReceiver(mReceiverIncomingCallOrSms, smsFilter, android.Manifest.permission.BROADCAST_SMS, null);

        //Thread for updating incoming calls and sms counters
        new UpdateIncomingDataInfo().start();

        //audio manager set silent mode
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The previous mode is saved before silencing, so onDestroy can put it back.
        mRingerModeRestore = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        //Report only incoming data to the UI handler
        BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
        // These are static flags of BluetoothHandler, so they apply to every BluetoothHandler in
        // the process, not only to this activity's instance.
        BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;

		if(D) {Log.e(D_TAG, "*ON CREATE*");}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(D) {Log.e(D_TAG, "*ON RESUME STARTED*");}

		// Without an adapter onCreate stopped early and the close dialog is all there is.
		if(mBluetoothAdapter == null) return;

		//Message collector Thread
		if(!mMsgCollector.isAlive())
		{
			if (D) { Log.e(D_TAG, "**MESSAGE COLLECTOR STARTED"); }
			// The isAlive check keeps a second resume from calling start on a thread that is
			// already running, which Thread would reject.
			mMsgCollector.start();
		}

        //ensure bluetooth handler is active
        if(mBlueService == null) mBlueService = new BluetoothHandler(this, mHandler);
        // Reloaded so values changed in the preferences screen take effect when this activity
        // returns to the front.
        loadPreferences();

        //Set visual mode
        Util.updateFullscreenStatus(mFullScreenMode, BlueBabyMonitorActivity.this);
        
        //Show the Blue Server version info dialog only once
        if (prefs.getBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", true))
        {
        	// The flag is cleared before the dialog is shown, so the info dialog appears on the
        	// first resume only.
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false);
        	editor.commit();
        	
            //display info dialogs
       		showDialog(DIALOG_ID_BLUE_SERVER_VERSION);        		
        }
        
        // A disabled adapter is switched on here. When STATE_ON arrives, only the progress dialog
        // closes; auto-connect is tried on a later resume.
        if (!mBluetoothAdapter.isEnabled())
        {
        	//restart bluetooth
        	enableBluetoothAdapter();
        }
        else
        {
        	//bluetooth is enabled
            // If BT is enabled but service is not running, start up the BT Services to connect
            if (mBlueService.getState() == BluetoothHandler.STATE_NONE)
            {
            	// Auto-connects only while the service is idle, so resuming during a live
            	// connection leaves that connection alone.
            	initBlueserviceConnection();
            }
        	
        	if(D) {Log.e(D_TAG, "*ON RESUME COMPLETED*");}
        }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Set first so the worker threads see it on their next wakeup.
		mAppDestroyed = true;

		// Without an adapter onCreate stopped early, so nothing was registered or changed.
		if(mBluetoothAdapter == null) return;

		//Release receiver
		unregisterReceiver(mReceiverBtState);
		unregisterReceiver(mReceiverIncomingCallOrSms);
		
		// Persists the full-screen flag and the alert number before teardown.
		savePreferences();
		
		//stop the message collector
		mMsgCollector.interrupt();
		
		if( mBlueService != null )
		{
			if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
			{
				if (D) { Log.e("MAIN", "USER request to disconnect"); }				
				//User request to disconnect
				String msg = "B";
				msg += "-";
				msg += "09";
				msg += "***";
				sendMessage(msg);
		            			
				mBlueService.stop();
			}
		}

        // Puts back the ringer mode saved in onCreate.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(mRingerModeRestore); //reset ringer mode to previous state
        
		if(D) {Log.e(D_TAG, "*ON DESTROY completed*");}
	}	

	/*
	 * The Handler that gets information back from the BluetoothHandler
	 * and from the notification threads
	 */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread; worker threads post here instead of touching views
            // themselves.
            switch (msg.what) 
            {
            // Internal notifications share one what code, and the inner switch reads arg1 for the
            // action and arg2 for the counts.
            case HANDLER_MESSAGE_NOTIFICATION_ID:
            	switch(msg.arg1)
            	{
            	case NOTIFICATION_SERVER_OFF:
	                Toast.makeText(getApplicationContext(), 
	                		"Server Connection Terminated!",
	                		2000).show();
            		break;
            	case NOTIFICATION_DEVICES_LINKED:
					Toast.makeText(getApplicationContext(), 
							"succefully connected to " + mConnectedDeviceName,
							2000).show();
					
					//Verify blueServerVersion, update in case it is old
					VerifyBlueServerVersionThread t = new VerifyBlueServerVersionThread();
					t.start();
            		break;
            	case NOTIFICATION_UPDATE_INCOMING_SMS:
            		//update number of incoming messages
            		if(msg.arg2 > 0)
            		{
            			// A positive count shows the badge, replays the zoom animation and sets
            			// the number; a zero count hides the badge.
            			mNumberOfMessagesView.setVisibility(View.VISIBLE);
            			mNumberOfMessagesView.startAnimation(mAnimShow);
	            		mNumberOfMessagesView.setText(String.valueOf(msg.arg2));
            		}
            		else
            		{
            			mNumberOfMessagesView.setVisibility(View.GONE);
            		}
            		break;
            	case NOTIFICATION_UPDATE_INCOMING_CALLS:
            		if(msg.arg2 > 0)
            		{
            			mNumberOfCallsView.setVisibility(View.VISIBLE);
            			mNumberOfCallsView.startAnimation(mAnimShow);
	            		mNumberOfCallsView.setText(String.valueOf(msg.arg2));
            		}
            		else
            		{
            			mNumberOfCallsView.setVisibility(View.GONE);
            		}
            		break;
            	case NOTIFICATION_UPDATE_MIC_DRAWABLE:
            		// A null obj is a tick from UpdateMicImageThread and advances the frame; index
            		// 3 becomes 4, which equals the array length, so it wraps to 0. A non-null obj
            		// comes from DemoEffectFactory and ends monitoring in the UI.
            		if(msg.obj == null)
            		{
                		mMicImageIdx++;
                		if (mMicImageIdx >= mMicImageResources.length)
            				mMicImageIdx = 0;
                		mStartRecButton.setBackgroundResource(mMicImageResources[mMicImageIdx]);
            		}
            		else
            		{
            			mIsMonitoring = false;
						mMicImageIdx = 0;
						mStartRecButton.setBackgroundResource(R.drawable.selector_baby_monitor_start_button);
                		mStartRecButton.setText("START");
            		}
            		
            		break;
            	case NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE:
            		showDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
            		break;
            	}
            	break;

            case BluetoothHandler.MESSAGE_STATE_CHANGE: //connection state changed
                if(D) {Log.e(D_TAG_HDL, "MESSAGE_STATE_CHANGE: " + msg.arg1);}
                switch (msg.arg1)
                {
                // Idle and listening states both show the offline server icon.
                case BluetoothHandler.STATE_NONE:
                case BluetoothHandler.STATE_LISTEN:
                	mBlueServerButton.setBackgroundResource(R.drawable.selector_baby_monitor_server_button_offline);
                    break;
                case BluetoothHandler.STATE_CONNECTING:
                	// A new connection is not linked until its server grants permission again.
                	mServerAndClientLinked = false;

                	//show the connecting dialog.
                	mDialogServerPermission = new ProgressDialog(BlueBabyMonitorActivity.this);
                	mDialogServerPermission.setTitle("Connecting");
                	mDialogServerPermission.setCancelable(true);
                	mDialogServerPermission.setMessage("Getting server permissions.\nauthentication in progress...");
                	mDialogServerPermission.setOnCancelListener(new DialogCancelHandler(DIALOG_ID_CONNECTING));
                	// Any failure in show() is only logged, so the timeout below is still armed.
                	try
                	{
                		mDialogServerPermission.show();
					}
									
					catch (Exception e)
					{
						if(D) {Log.e(D_TAG_HDL, e.getMessage());}
					}
					
					//drop the connection if the server does not grant permission in time
					mAutoConnectDialogThread = new Thread()
					{					
						public void run()
						{
							try 
							{
								// After 15 s, a connection whose server never answered the
								// permission query is dropped. Holding the lock makes this check
								// and the permission thread's setting of the flag exclusive.
								Thread.sleep(15000);
								synchronized (syncLinkServerClient)
								{
									if(!mServerAndClientLinked) 
									{
										if(mDialogServerPermission != null) mDialogServerPermission.dismiss();
										
										mServerAndClientLinked = false;
										mBlueService.stop();
									}
								}							
							}
							catch (InterruptedException e)
							{
								// Interrupted by a failed connect: the dialog closes, but stop()
								// is not called on this path.
								if(mDialogServerPermission != null) mDialogServerPermission.dismiss();
								
								mServerAndClientLinked = false;
							}
						}
					};
					
					mAutoConnectDialogThread.start();
                    
                    break;
                case BluetoothHandler.STATE_CONNECTED:
                	/** Connection established, report online status */
                	String msgOnline = "B" + "+" + "09" + "***";
                	BlueBabyMonitorActivity.this.sendMessage(msgOnline);                	
                	mBlueServerButton.setBackgroundResource(R.drawable.selector_baby_monitor_server_button_online);
                	break;
                }
                break;

            case BluetoothHandler.MESSAGE_READ: //data read
            	// Uses the same lock as pendingByteReceived and the "S"/"T" commands, so the
            	// version-wait flag cannot change between the check and the parse.
            	synchronized (syncLinkedStatus)
                {		
					byte[] readBuf = (byte[]) msg.obj;
					
					if(D)
					{
						Log.e(D_TAG_HDL, "NEW MESSAGE FROM BLUETOOTH HANDLER");
					}
					
					// During the version exchange, incoming bytes go to pendingByteReceived
					// and then on to the collector too, so a "T" read with the version, or
					// one that comes when the version was missed, still ends the wait. The
					// version frame itself is no "Q" command there and is dropped.
					if(mWaitingBlueServerVersion)
					{
						// -1 means these bytes held no version frame. Any other value is the
						// version, which ends the wait and is answered with a clear-to-send.
						int version = BlueBabyMonitorActivity.this.pendingByteReceived(readBuf);
						if(version != -1)
						{
							mCurrentBlueServerVersionInfo = version;
							if(D) Log.e("SERVER VERSION = ", String.valueOf(mCurrentBlueServerVersionInfo));
							mWaitingBlueServerVersion = false;
							
							sendClearToSendNotification();
						}
						else
						{
							if(D) 
							Log.e("SERVER VERSION = ", "NOT RECEIVED YET");
						}
					}
					
					if(D)
					{
						Log.e(D_TAG_HDL, "DATA RECEIVED in HANDLER");
					}
					
					// Every read also goes to the collector; arg1 is passed as the number of valid
					// bytes in readBuf.
					mMsgCollector.addCommandToQueue(readBuf, msg.arg1);
                }
                break;
            case BluetoothHandler.MESSAGE_DEVICE_NAME: //device name
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString("device_name");
                break;
            case BluetoothHandler.MESSAGE_LINK_FAILURE: //toast
            	switch(msg.arg1)
            	{
            	// A connect attempt failed. The timeout thread is interrupted so its dialog
            	// closes, and if no such thread exists yet, the NullPointerException is swallowed.
            	case 0: //unable to connect
	            	try
	            	{
	            		mAutoConnectDialogThread.interrupt();
	            	}
	            	catch(Exception e)
	            	{
	            		//catch null exceptions anyway
	            	}
	                Toast.makeText(getApplicationContext(), 
	                		"unable to connect to " + 
	                		mAttemptToConnectDeviceName, 
	                		2000).show();
            		break;
            	// An established link dropped: the mic thread is interrupted, monitoring stops and
            	// the start button reads START again.
            	case 1: //connection lost
	                Toast.makeText(getApplicationContext(), 
	                		"connection with " + mConnectedDeviceName + " stopped", 
	                		2000).show();
	                
	                if(mMicMonitorThread != null) mMicMonitorThread.interrupt();
	                mIsMonitoring = false;
	                Button Start = (Button)findViewById(R.id.startMonitor);
	                Start.setText("START");
	                
            		break;
            	}
            	break;
            }
        }
    };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(D) {Log.d(D_TAG, "onActivityResult " + resultCode);}

		{
			switch (requestCode) 
			{
			case REQUEST_CONNECT_DEVICE:
			    // When DeviceListActivity returns with a device to connect
			    if (resultCode == RESULT_OK) 
			    {
			    	// When switching devices, the current server is sent the leave notice and the
			    	// link is stopped before the new connect.
			    	if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
			    	{
			    		if(D) 
			    		Log.e(D_TAG, "DISCONNECT CURRENT DEVICE, ATTEMPT NEW CONNECTION");
			    		
						String disconnected = "B";
						disconnected += "-";
						disconnected += "09";
						disconnected += "***";
			    		sendMessage(disconnected);
			    		mBlueService.stop();
			    		long pauseFlag = 0;
			    		for(long i = 0; i < pauseFlag +100000; i++)
			    		{
			    			//make sure disconnection has effect...
			    			//compatible method to Thread sleep
			    		}
			    	}
					
		            // Get the device MAC address
			    	String address = data.getExtras()
			        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					
		            // Get the BLuetoothDevice object
		            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		            // Upper-cased only for display in the failure toast.
		            mAttemptToConnectDeviceName = device.getName().toUpperCase();
		            
		            // Attempt to connect to the device
		            mBlueService.connect(device);			    
			    }
			    break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returns false only for items this menu does not handle, so the framework can pass them
		// on.
		boolean re = true;
		if (item.getItemId() == R.id.menu_scan_devices) 
		{
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} 
		else if (item.getItemId() == R.id.menu_user_preferences) 
		{
			Intent showPrefs = new Intent(this, UserPreferencesActivity.class);
			showPrefs.putExtra("EXTRA_APP_NAME", mBlueServerAppType);
			startActivity(showPrefs);
		} 
		else if (item.getItemId() == R.id.menu_exit)
		{
			showDialog(DIALOG_ID_EXIT);
		}
		else 
		{
			re = false;
		}
		return re;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean re;
		switch (keyCode) 
		{
		// Back never finishes the activity directly; it asks first through the exit dialog.
		case KeyEvent.KEYCODE_BACK:
			 showDialog(DIALOG_ID_EXIT);
			re = true;
			break;
		default:
			re = super.onKeyDown(keyCode, event);
			break;
		}
	
		return re;
	}

	/**
	 * Managed dialogs are built on the first showDialog of each ID and cached. removeDialog drops
	 * the cached instance so the next show rebuilds it, while dismissDialog keeps it. The
	 * phone-number dialogs rely on removeDialog because they read mNumberForNotifications when
	 * they are built.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
	    Dialog dialog;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch(id) 
	    {
        case DIALOG_ID_EXIT:
            builder.setMessage("Sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) 
                        {
                            removeDialog(DIALOG_ID_EXIT);
                            BlueBabyMonitorActivity.this.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) 
                        {
                        	removeDialog(DIALOG_ID_EXIT);
                        }
                    });
            
            dialog = builder.create();
        	break;
        case DIALOG_ID_BUY_PRO_VERSION:
            builder.setTitle("BLUE KEYBOARD LITE");
            builder.setMessage("\nLike this App? Get an upgrade from the android market." +
            		"\n\nSupporting developer's work, purchase PRO version." +
            		"\n\nCheck out other Blue Server Apps: same PC server, multiple android Apps!");
            
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNegativeButton("Buy Pro Version", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Open the PRO version page in the Android Market
                	removeDialog(DIALOG_ID_BUY_PRO_VERSION);
                	
                	Intent fromTo = new Intent(Intent.ACTION_VIEW);
                	fromTo.setData(Uri.parse("market://details?id=com.example.blueapps.BlueKeyboardPro"));
                	fromTo.addCategory(Intent.CATEGORY_DEFAULT);
                	startActivity(fromTo); 
                }
            });          
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	removeDialog(DIALOG_ID_BUY_PRO_VERSION);
                }
            });
            
            dialog = builder.create();
            break;
        case DIALOG_ID_INFO_NOT_CONNECTED:
            builder.setTitle("CONNECTION");
            builder.setMessage("\nYou are not yet connected to a device!" +
            		"\n\nPlease press menu button, and select 'Connect' menu item.\n" +
            		"Select then a bluetooth device to connect to. If no devices available, scan for new devices." +
            		"\n\nNOTE: Ensure Blue Server is running in your computer when connecting your device.");
            
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// dismissDialog keeps this dialog cached, because its text never changes.
                	dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
                }
            });
            
            builder.setNegativeButton("Connect Now", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Opens the device list directly; its result returns to onActivityResult the
                	// same way the menu's does.
                	Intent serverIntent = new Intent(BlueBabyMonitorActivity.this, DeviceListActivity.class);
                	serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
                	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                	dismissDialog(DIALOG_ID_INFO_NOT_CONNECTED);
                }
            });
            
            dialog = builder.create();
            break;
        case DIALOG_ID_BLUE_SERVER_VERSION:
            builder.setTitle("BLUE SERVER v6.0");
            builder.setMessage("\nNOTE: You need install and configure Blue Server software in your computer in order to run this App." +
            		"\nThis App requires Blue Server version v6.0 (or higher) to be installed." +
            		"\n\nYou may download lastest Blue Server installation files and documents (FREE) from:" +
            		"\nblue-server.example/downloads/list");
            
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	removeDialog(DIALOG_ID_BLUE_SERVER_VERSION);
                }
            });
            
            builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://blue-server.example/downloads/list"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);

                	removeDialog(DIALOG_ID_BLUE_SERVER_VERSION);
                }
            });
            
            dialog = builder.create();
            break;
        case DIALOG_ID_NO_BLUETOOTH:
            builder.setMessage("Bluetooth Hardware Missing!")
            .setCancelable(false)
            .setPositiveButton("Close", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                	removeDialog(DIALOG_ID_NO_BLUETOOTH);
                	// Reached only when the device has no Bluetooth adapter; Close finishes the
                	// activity.
                	BlueBabyMonitorActivity.this.finish();
                }
            });
            
            dialog = builder.create();
            break;
        case DIALOG_ID_USE_CURRENT_NUMBER:
        	//Show the contact name of the current number, if available
        	String ownerName = getNameFromContactsList(getApplicationContext(), mNumberForNotifications);
        	
        	// The title puts the contact name above the number when the lookup finds one, and
        	// otherwise shows the number alone.
        	builder.setTitle(ownerName == null ? mNumberForNotifications : ownerName + "\n" + mNumberForNotifications);
            builder.setMessage("Use this number for call/sms notifications?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                	removeDialog(DIALOG_ID_USE_CURRENT_NUMBER);
                }
            })
            .setNegativeButton("Change", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                	removeDialog(DIALOG_ID_USE_CURRENT_NUMBER);
                	showDialog(DIALOG_ID_INPUT_NEW_NUMBER);
                }
            });
            
            dialog = builder.create();
            break;
        case DIALOG_ID_INPUT_NEW_NUMBER:
        	// The field starts empty with the current number as its hint. Pressing Yes without
        	// typing therefore stores an empty number, which stops both alerts.
        	final EditText newNumber = new EditText(getApplicationContext());
        	newNumber.setHint(mNumberForNotifications);
        	newNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        	newNumber.setText("");
            
            builder.setTitle("Input new phone number")
            	.setCancelable(false)
            	.setView(newNumber)
            	.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int id) 
            		{
                    	// Saved at once, so the number survives even if onDestroy is never
                    	// reached.
                    	mNumberForNotifications = newNumber.getText().toString();
                    	savePreferences();
            			removeDialog(DIALOG_ID_INPUT_NEW_NUMBER);
            		}
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
            	   public void onClick(DialogInterface dialog, int id) 
            	   {
            		   removeDialog(DIALOG_ID_INPUT_NEW_NUMBER);
                   }
               });
            
            dialog = builder.create();
            break;
        case DIALOG_ID_UPDATE_BLUE_SERVER:
            builder.setTitle("BLUE SERVER UPDATES");
            builder.setMessage("Note: A newer Blue Server version is available." +
            		"\n\nIt is recommended you install upgrades, otherwise new App functions will" +
            		" not work accordingly. Upgrades will also ensure compatibility with all blue apps." +
            		"\n\nYou may download lastest Blue Server installation files and documents (FREE) from:" +
            		"\nblue-server.example/downloads/list");
            
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
                }
            });
            
            builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
					Intent fromTo = new Intent(Intent.ACTION_VIEW);
					fromTo.setData(Uri.parse("http://blue-server.example/downloads/list"));
					fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(fromTo);

                	removeDialog(DIALOG_ID_UPDATE_BLUE_SERVER);
                }
            });
            
            dialog = builder.create();
            break;
        default:
            dialog = null;
	    }
	    
	    return dialog;
	}
	
	/********** base methods ********/
	void initViews()
	{
		mNumberOfCallsView = (Button)findViewById(R.id.showNumberOfCalls);
		mNumberOfMessagesView = (Button)findViewById(R.id.showNumberOfSms);
		mBlueServerButton = (Button)findViewById(R.id.functionBlueserverSettings);
		mStartRecButton = (Button)findViewById(R.id.startMonitor);
		mStartRecButton.setBackgroundResource(R.drawable.selector_baby_monitor_start_button);
		mNotifyWithCallButton = (ToggleButton)findViewById(R.id.functionCallSettings);
		mNotifyWithSmsButton = (ToggleButton)findViewById(R.id.functionSmsSettings);
		mTriggerLevel = (Spinner)findViewById(R.id.functionSetTriggerLevel);
		mTriggerLevel.setOnItemSelectedListener(this);
		// The spinner starts at NORMAL; its listener then sets mTriggerValue and the icon.
		mTriggerLevel.setSelection(TRIGGER_LEVEL_NORMAL); //by default the trigger
	}

	void initVars()
	{
		// Clears the version state and the counters before any connection exists.
		mCurrentBlueServerVersionInfo = -1;
		mWaitingBlueServerVersion = false;
		mCountIncomingSms = 0;
        mCountIncomingCalls = 0;

		mAnimShow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in_with_fade);
	}

	/**
	 * Connects to the last stored device only when the auto-connect preference is on. Returns true
	 * only when a connect was started, and when no address is stored it shows a toast and returns
	 * false.
	 */
	boolean initBlueserviceConnection()
	{
		boolean started = true;

		if(prefs.getBoolean("CAT_CONNECT_PREF_ON", false))
		{
			String address = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
			if(address != "FAIL")
			{
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				mAttemptToConnectDeviceName = device.getName();
				mBlueService.connect(device);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "No device yet set for automatic connection", Toast.LENGTH_LONG).show();
				started = false;
			}
		}
		else
		{
			started = false;
		}

		return started;
	}

	void loadPreferences()
	{
		// Defaults: full screen on and no alert number.
		mFullScreenMode = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
		mNumberForNotifications = prefs.getString("BABY_MONITOR_NUMBER_TO_NOTIFY", "");
	}

	void savePreferences()
	{
		SharedPreferences.Editor editor =  prefs.edit();
        editor.putBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", mFullScreenMode);
		editor.putString("BABY_MONITOR_NUMBER_TO_NOTIFY", mNumberForNotifications);
	    editor.commit();
	}


    /**
     * Turns Bluetooth on without asking and shows an indeterminate dialog until
     * BluetoothStateReceiver sees STATE_ON.
     */
    void enableBluetoothAdapter()
    {
    	if(D) {Log.e(D_TAG, "*BT nOT ENABLED : Starting enable dialog*");}
    	
        mBluetoothAdapter.enable();
        mDialogEnablingBT = new ProgressDialog(this);
        mDialogEnablingBT.setMessage("Enabling bluetooth...");
        mDialogEnablingBT.setIndeterminate(true);
        mDialogEnablingBT.setCancelable(true);
        mDialogEnablingBT.show();   	
    }

    /**
     * Reads a version frame: when byte 2 equals BlueServer.AsciiValue.FS, byte 1 is the version.
     * For example, bytes {STX, 6, FS, ETX} return 6 and clear the wait flag; anything else returns
     * -1. The byte is signed, so values above 127 come out negative. The input needs at least
     * three bytes, and the debug loop reads four.
     */
    int pendingByteReceived(byte[] dataReceived)
    {
  	   	int validValue = -1;
  	   	synchronized (syncLinkedStatus)
    	{
    		if(mWaitingBlueServerVersion)
    		{
    			//Get accumulated bytes received until now
				if(D)
				{
					sendMessage("Blue Server version:\n");
		            for(int i = 0; i < 4; i++)
		            {
		            	 Log.e("BYTE", dataReceived[i] + "\n");
		            }
				}
	            if(dataReceived[2] == BlueServer.AsciiValue.FS) //FILE SEPARATOR
	            {
	            	mWaitingBlueServerVersion = false;
	            	if(D) Log.e("BYTE","VALUE RECEIVED = " +  dataReceived[1] + "\n");
	            	validValue = dataReceived[1];
	            }
				else
				{
					if(D) Log.e("BYTE","FS _ FILE SEPARATOR NOT RECEIVED");
				}
			}
    	}
  	   	
  	   	return validValue;
    }
    
    /**
     * Sends "R******", the reply that follows each handled server command and each received
     * version.
     */
    void sendClearToSendNotification()
    {
        String cts = "R******"; //Signals connected successfully and permissions to send data
        sendMessage(cts);
	    
	    if(D) {Log.d("COMMUNICATION HANDLING", "**** CLEAR TO SEND MESSAGE SENT ****");}    	
    }
    
	/**
	 * Frames the text as STX, its bytes, then ETX; "WD*****" (7 bytes), for example, becomes 9
	 * bytes. When not connected, nothing is sent and the not-connected dialog is shown instead. An
	 * empty message is dropped. Returns whether a write was handed to the service.
	 */
	boolean sendMessage(String message)
    {
		boolean sent = false;
    	
        // Check that we're actually connected before trying anything
        if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) 
        {
        	// Threads send too, so the dialog is shown from the UI thread.
        	runOnUiThread(new Runnable()
        	{
        		public void run()
        		{
        			showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
        		}
        	});
        }
        // Check that there's actually something to send
        else if (message.length() > 0) 
        {
            // Get the message bytes, framed by STX and ETX, and tell the BluetoothHandler to write
            byte[] send = message.getBytes();
            byte[] sendHeaderFooter = new byte[send.length + 2];
            
            sendHeaderFooter[0] = BlueServer.AsciiValue.STX;
            for(int i = 0; i < send.length; i++)
            {
            	sendHeaderFooter[i+1] = send[i];
            }
            sendHeaderFooter[sendHeaderFooter.length-1] = BlueServer.AsciiValue.ETX;
            
            mBlueService.write(sendHeaderFooter);
            sent = true;
        }

        return sent;
    }
    

	/**
	 * Dispatches clicks by view ID. Only the start/stop branch fills msg, so only that branch
	 * talks to the server, and it does so once at the end.
	 */
	public void onFunctionButtonClick(View v)
    {
		if(D)
		{
			Log.e("FUNCTION CLICK","a function was clicked");
		}
		
		String msg = "";
		
        if(v.getId() == R.id.startMonitor)
        {
        	// Both starting and stopping need a live link; otherwise the user is sent to the
        	// connect dialog.
        	if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) 
        	{
    			showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
        		return;
        	}

            mIsMonitoring = !mIsMonitoring;
        	Button b = ((Button)v);
        	b.setText(mIsMonitoring ? "STOP" : "START");
        	
        	// Each start or stop re-arms the one-shot call and SMS alerts.
        	mNotificationSmsSent = false;
        	mNotificationCallSent = false;

            if(mIsMonitoring)
            {
            	// Any older mic thread is interrupted so that only one thread reads the
            	// microphone.
            	if(mMicMonitorThread != null) mMicMonitorThread.interrupt();

        		mMicMonitorThread = new RecordMicThread(mTriggerValue);
        		mMicMonitorThread.start();

                //if app type in demo mode: start new demo thread
                if(mBlueServerAppType == 13)
                {
                    // Restarting monitoring restarts the 2-minute demo timeout from zero.
                    if(mDemoTimeoutThread != null)
                    {
                        mDemoTimeoutThread.interrupt();
                    }

                    mDemoTimeoutThread = new DemoEffectFactory();
                    mDemoTimeoutThread.start();
                }

        		// "WD*****" tells the server monitoring started, and "WE*****" that it stopped.
        		msg = "WD*****";
        		// The image thread ends by itself once mIsMonitoring turns false.
        		new UpdateMicImageThread().start();

            	// Monitoring still starts without a number; the alerts just cannot fire.
            	if(mNumberForNotifications.equals("") && (mNotifyWithCallButton.isChecked() || mNotifyWithSmsButton.isChecked()))
            	{
            		Toast.makeText(getApplicationContext(), "WARNING:\nNo number set for notification!", Toast.LENGTH_LONG).show();
            	}
            }
            else
            {
                // Resets the button to its idle image, since the image thread stops changing it.
                mStartRecButton.setBackgroundResource(R.drawable.selector_baby_monitor_start_button);
        		mMicImageIdx = 0;
        		if(D)
        		{
        			Log.e("MONITOR BUTTON","canceling mic thread");
        		}
        		
        		mMicMonitorThread.interrupt();
                if((mBlueServerAppType == 13) && (mDemoTimeoutThread != null))
                {
                    mDemoTimeoutThread.interrupt();
                }
        		msg = "WE*****";
            }
	    } 
        else if (v.getId() == R.id.functionSmsSettings)
        {
        	// Only switching the toggle on asks for a number: the confirm dialog when one is
        	// stored, the input dialog when not.
        	if(mNotifyWithSmsButton.isChecked())
        	{
        		mNotificationSmsSent = false;
        		if(mNumberForNotifications.equals(""))
    			{
	        		showDialog(DIALOG_ID_INPUT_NEW_NUMBER);
    			}
        		else
        		{
        			showDialog(DIALOG_ID_USE_CURRENT_NUMBER);
        		}
        	}
        }
        else if (v.getId() == R.id.functionCallSettings)
        {
        	if(mNotifyWithCallButton.isChecked())
        	{
        		mNotificationCallSent = false;
        		if(mNumberForNotifications.equals(""))
    			{
	        		showDialog(DIALOG_ID_INPUT_NEW_NUMBER);
    			}
        		else
        		{
        			showDialog(DIALOG_ID_USE_CURRENT_NUMBER);
        		}
        	}
        }
        else if (v.getId() == R.id.functionBlueserverSettings)
        {
    		Intent serverIntent = new Intent(this, DeviceListActivity.class);
    		serverIntent.putExtra(DeviceListActivity.EXTRA_FULL_SCREEN, mFullScreenMode);
    		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
        else if(v.getId() == R.id.functionViewIncomingCalls)
        {
        	// The counter is cleared after the call log opens or the "none" toast shows, so the
        	// badge disappears on the next refresh.
        	if(mCountIncomingCalls > 0)
        	{
                Intent showCallLog = new Intent();
                showCallLog.setAction(android.content.Intent.ACTION_VIEW);
                showCallLog.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
                startActivity(showCallLog);
        	}
        	else
        	{
        		Toast.makeText(getApplicationContext(), R.string.baby_monitor_no_incoming_call, Toast.LENGTH_SHORT).show();
        	}
        	
        	mCountIncomingCalls = 0;
        }
        else if(v.getId() == R.id.functionViewIncomingMessages)
        {
        	// Same pattern as calls: open the SMS inbox if any arrived, then clear the counter.
        	if(mCountIncomingSms > 0)
        	{
        		//create intent to Sms Inbox list
	            Intent smsInboxIntent = new Intent(Intent.ACTION_MAIN);
	            smsInboxIntent.setType("vnd.android-dir/mms-sms");
	            startActivity(smsInboxIntent);
        	}
        	else
        	{
        		Toast.makeText(getApplicationContext(), R.string.baby_monitor_no_incoming_sms, Toast.LENGTH_SHORT).show();
        	}
        	
        	mCountIncomingSms = 0;
        }

		if(!msg.equals(""))
		{
			sendMessage(msg);
		}		
    }
    
    /**
     * Looks the number up through the contacts phone lookup and returns the first match's display
     * name. No match, or any exception such as a null cursor, gives null.
     */
    String getNameFromContactsList(Context context, String number)
    {
    	try
    	{
	        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };
	        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	        Cursor friendsCursor = context.getContentResolver().query(contactUri, projection, null, null, null );
	            
	        if( friendsCursor.moveToFirst())
	        {
	        	String displayName = friendsCursor.getString(friendsCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	        	friendsCursor.close();
	        	
	            if (D) {Log.e("CONTACT NAME", displayName);}
	            
	            return displayName;
	        }
	        friendsCursor.close();
    	}
    	catch (Exception e)
    	{
    		if (D) { e.printStackTrace(); }
    	}
    	
    	if (D) { Log.e("CONTACT NAME", "NOT AVAILABLE"); }

    	return null;
    }
    
    /*********** Threads ******************/
    class UpdateIncomingDataInfo extends Thread
    {
        Message mmId = null;
        /**
         * Alternates every 2 s between posting the SMS count and the call count, so each badge
         * refreshes every 4 s. It ends when it sees mAppDestroyed after a sleep or when it is
         * interrupted.
         */
        public void run() 
        { 
        	try 
	  		{
                while(true)
                {
                	Thread.sleep(2000);
                	if(mAppDestroyed) throw new InterruptedException();
                    mmId = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
                    mmId.arg1 = NOTIFICATION_UPDATE_INCOMING_SMS;
                    mmId.arg2 = mCountIncomingSms;
                    mHandler.sendMessage(mmId);
                    
                	if (D) { Log.e("INCOMING MESSAGE COUNT", String.valueOf(mCountIncomingSms)); }
                    
                	Thread.sleep(2000);
                	if(mAppDestroyed) throw new InterruptedException();
                    mmId = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
                    mmId.arg1 = NOTIFICATION_UPDATE_INCOMING_CALLS;
                    mmId.arg2 = mCountIncomingCalls;
                    mHandler.sendMessage(mmId);
                }
	  		}
	  		catch (InterruptedException e)
	  		{
	  			if(D)
	  			{
	  				Log.e("Thread UpdateIncomingDataInfo", "interrupted");
	  			}
	             return;
	  		}
        }
    }
    
    /**
     * After a 1 s delay, posts a mic-frame tick every 500 ms until monitoring stops or the
     * activity is destroyed. Each start click creates a new instance.
     */
    class UpdateMicImageThread extends Thread
    {
    	private static final int IMG_REFRESH_TIME = 500; //ms
    	private Message mmHandlerMsg = null;
    	
    	public void run()
    	{
    		try
    		{
    			if(D) {Log.e("THREAD UpdateMicImageThread", "*******STARTED********");}
    			
    			Thread.sleep(1000);
    			while(true)
    			{
    				Thread.sleep(IMG_REFRESH_TIME);
    				if(mAppDestroyed || !mIsMonitoring) throw new InterruptedException();
    				
    		    	mmHandlerMsg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		            mmHandlerMsg.arg1 = NOTIFICATION_UPDATE_MIC_DRAWABLE;
		            mHandler.sendMessage(mmHandlerMsg);	       
    			}
    		}
			catch (InterruptedException e)
			{
				if(D) {Log.e("THREAD UpdateMicImageThread", "*********Interrupted***********8");}
			}
    	}
    }
    
    /**
     * Samples the microphone at PCM_SAMPLE_RATE as mono 16-bit PCM and reports a cry whenever the
     * smoothed level exceeds mTriggerValue.
     */
    class RecordMicThread extends Thread
    {
    	private static final int SLEEP_TIME = 10; //milisecs
        private static final String MSG_CRY = "WB*****"; 

    	/**
    	 * Writes into the shared mTriggerValue, which the loop reads on each pass, so a later
    	 * spinner change also applies to a running thread.
    	 */
    	public RecordMicThread(int trigger)
    	{
    		mTriggerValue = trigger;
    	}

    	@Override
        public void run()
        {
    		if(D) {Log.e("RECORD THREAD", "STARTED");}
    		
        	try
        	{
        		// Releases the recorder left by an earlier thread before creating a new one.
        		if(mMicRecord != null) mMicRecord.release();
        		
        		int bufferSize = AudioRecord.getMinBufferSize(PCM_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        		byte[] buffer = new byte[bufferSize];

        		if(D) {Log.e("buffer size", String.valueOf(bufferSize));}
        		
        		mMicRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, PCM_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 1);

        		int length = buffer.length;
        		int averageVal = 0;
        		
        		// The loop needs at least two bytes, one sample; with a shorter buffer it only
        		// logs and the thread ends.
        		if (length > 1) 
        		{
        			mMicRecord.startRecording();
        			while (true)
        			{
        				// While the link is down no samples are read; the state is rechecked every
        				// 5 s.
        				if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
        				{
        					Thread.sleep(5000);
        					if(mAppDestroyed) throw new InterruptedException();
        					continue;
        				}
        				
        				// Waits 10 ms between reads, and the destroyed check after the sleep gives
        				// the thread its exit.
        				Thread.sleep(SLEEP_TIME);
        				if(mAppDestroyed) throw new InterruptedException();
        				
        				mMicRecord.read(buffer, 0, length);
        				
        				//running average of the 16 bit samples
        				for (int i = 0; (i + 1) < length; i = i + 2)
        					averageVal = (int) (((0.6366197723675814 * (256 * Math.abs(buffer[i + 1]) + buffer[i])) + averageVal) / 2);
       						
        				// Each sample is 256 times the absolute high byte plus the signed low
        				// byte, scaled by the fixed factor, then averaged with the previous value.
        				// Starting from 0, a sample with high byte 4 and low byte 0 gives (1024 ×
        				// 0.6366… + 0) / 2 = 325, and a second such sample gives (651 + 325) / 2 =
        				// 488. The average carries over from one read to the next.
        				if (averageVal > mTriggerValue)
        				{
        					if(D)
        					{
        						Log.e("AVERAGE VALUE", String.valueOf(averageVal));
        					}
        					
            				// The cry frame goes out on every pass above the trigger, which is
            				// about every 10 ms while the noise lasts. The call and SMS alerts
            				// below fire only once per session.
            				sendMessage(MSG_CRY); 

            				if(D)
            				{
            					Log.e("****************", String.valueOf(mNotifyWithCallButton.isChecked()));
            				}

            				// The flag is set even when no number exists, so no alert is tried
            				// later in this session.
            				if(mNotifyWithCallButton.isChecked() && !mNotificationCallSent)
            				{
            					mNotificationCallSent = true;
            					if (!mNumberForNotifications.equals(""))
            						new RingPhoneThread(2000).start();
            				}
            				
            				if(mNotifyWithSmsButton.isChecked() && !mNotificationSmsSent)
            				{
            					mNotificationSmsSent = true;
            					if ( !mNumberForNotifications.equals(""))
            						new SendSmsThread().start();
            				}
        				}
        			}
        		} 
        		else
        		{
        			if(D)
        				Log.e("LOOP", "buffer is empty");
        		}
        	} 
        	catch (InterruptedException e)
        	{
        		if(D) {Log.e("RECORD THREAD", "INTERRUPED");}
        		// An interrupt releases the recorder; the next thread also releases any recorder
        		// still held.
        		if(mMicRecord != null) mMicRecord.release();
        	}
        	
        	if(D) {Log.e("RECORD THREAD", "TERMINATED");}
        }
    }

    /**
     * Places an ACTION_CALL intent to the alert number from a background thread.
     */
    class RingPhoneThread extends Thread
    {
    	public RingPhoneThread(int timeout)
    	{
    	}

		public void run()
		{
            if(D) { Log.e("THREAD RING PHONE START", "start the call"); }
            
            String Numb = "tel:" + mNumberForNotifications;
            Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(Numb));
            startActivity(intent);
            
            if(D) { Log.e("THREAD RING PHONE START", "terminate the call"); }			
		}
	}

    /**
     * Sends the fixed warning text by SMS to the alert number; any failure is swallowed.
     */
    class SendSmsThread extends Thread
    {
    	@Override
        public void run()
        {
        	try
        	{
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(mNumberForNotifications, null, "WARNING: BABY IS CRYING", null, null);        		
        	}
        	catch (Exception e)
        	{
				if(D) { e.printStackTrace(); }        		
        	}
		}
    }

	/**
	 * After 120 s of monitoring, sends "WT*****", posts the cancel message with a non-null obj so
	 * mHandler resets the button, and interrupts the mic thread. An interrupt during the wait,
	 * from a stop or restart, cancels the whole sequence.
	 */
	class DemoEffectFactory extends Thread
	{
		private static final int TIMEOUT_MS = 120000; //2 minutes
		public void run()
		{
			if (D) {Log.e("DemoEffectFactory THREAD", "STARTED");}
			try
			{
				Thread.sleep(TIMEOUT_MS);
				if (mAppDestroyed)
				{ throw new InterruptedException(); }
				
				String msg = "WT*****";
				sendMessage(msg);

				//cancel monitor and update UI in Handler
				Message mmHandlerMsg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				mmHandlerMsg.arg1 = NOTIFICATION_UPDATE_MIC_DRAWABLE;
				mmHandlerMsg.obj = "MONITOR CANCELED";
				mHandler.sendMessage(mmHandlerMsg);
				
				mMicMonitorThread.interrupt();
			}
			catch (InterruptedException e)
			{
				if (D) {Log.e("DemoEffectFactory THREAD", "INTERRUPTED");}
			}
		}
	}
    
    /**
     * Sends the "V******" query and waits 10 s. If no "T" command has set
     * mVerifyVersionAnswerReceived by then, the update dialog is requested. An interrupt only cuts
     * the wait short.
     */
    class VerifyBlueServerVersionThread extends Thread
    {
    	public void run()
    	{
    		mVerifyVersionAnswerReceived = false;
    		
    		String query = "V******";
    		sendMessage(query);
    		
			try
			{
				Thread.sleep(10000);
			}
			catch (InterruptedException e)
			{
			}
    		
    		if (!mVerifyVersionAnswerReceived)
			{
				//no answer from server, report it is old
				Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
				mHandler.sendMessage(id);

				if (D)
				{ sendMessage("NEED UPDATE blue server version\n"); }
			}
    	}
    }

    /**
     * Relays an incoming call after a 3 s wait. Block 0 carries the number and block 1 the contact
     * name when one is found. Each block is "W>n", the text in "W+" chunks, then "W<n", frames 100
     * ms apart, and "WS*****" closes the relay.
     */
    class sendIncomingCallInfoThread extends Thread
    {
    	private String mmNumber = "";
		
    	public sendIncomingCallInfoThread(String number)
    	{
    		// The caller number extra can be absent; a placeholder is sent instead.
    		mmNumber = (number == null ? "Unknown Number" : number);

    		if(D) {Log.e("INCOMING CALL NUMBER", String.valueOf(number));}
    	}
    	
    	public void run()
    	{
    		try
    		{
    			Thread.sleep(3000); //3s
    			
    			//Send number:
    			String msg = "W>0****";
    			sendMessage(msg);
    			
        		Thread.sleep(100);
    			
        		for(String part : Convert.stringToPartition(mmNumber, 5))
    			{
    				// Each chunk is prefixed with "W+" and padded with spaces to 7 characters, the
    				// same length as the fixed command strings.
    				String partMsg = Convert.fillStringToSize("W+"+part, 7, " ");
    				sendMessage(partMsg);
            		Thread.sleep(100);
    			}
    			
    			msg = "W<0****";
    			sendMessage(msg);
    			Thread.sleep(100);
    			
    			//Send name:
    			String name = null;
    			if(mmNumber != null)
    			{
    				name = getNameFromContactsList(getApplicationContext(), mmNumber);
    			}
    			
				if(name != null)
				{
					msg = "W>1****";
					sendMessage(msg);
	    			Thread.sleep(100);
	    			
            		for(String part : Convert.stringToPartition(name, 5))
        			{
        				String partMsg = Convert.fillStringToSize("W+"+part, 7, " ");
        				sendMessage(partMsg);
                		Thread.sleep(100);
        			}

					msg = "W<1****";
					sendMessage(msg);
					Thread.sleep(100);
				}
    			
    			msg = "WS*****";
    			sendMessage(msg);
    		}
    		catch (InterruptedException e)
    		{    			
    			if(D) {e.printStackTrace();}
    		}
    	}
    }
    
    /**
     * Same relay as for calls, plus block 2 with the message text when it is non-empty.
     */
    class sendIncomingSmsInfoThread extends Thread
    {
    	private String mmNumber = ""; 
    	private String mmMessage = "";
    	
    	public sendIncomingSmsInfoThread(String number, String message)
    	{
    		mmNumber = (number == null ? "Unknown Number" : number);
    		mmMessage = message;
    		
    		if(D) {Log.e("INCOMING SMS NUMBER", String.valueOf(number));}
    		if(D) {Log.e("INCOMING SMS MESSAGE", String.valueOf(message));}
    	}
    	
    	public void run()
    	{
    		try
    		{
    			Thread.sleep(3000); //3s
    			
    			//Send number:
    			String msg = "W>0****";
    			sendMessage(msg);
    			
        		Thread.sleep(100);
    			
        		for(String part : Convert.stringToPartition(mmNumber, 5))
    			{
    				String partMsg = Convert.fillStringToSize("W+"+part, 7, " ");
    				sendMessage(partMsg);
            		Thread.sleep(100);
    			}
    			
    			msg = "W<0****";
    			sendMessage(msg);
    			Thread.sleep(100);
    			
    			//Send name:
    			String name = null;
    			if(mmNumber != null)
    			{
    				name = getNameFromContactsList(getApplicationContext(), mmNumber);
    			}
    			
				if(name != null)
				{
					msg = "W>1****";
					sendMessage(msg);
	    			Thread.sleep(100);
	    			
            		for(String part : Convert.stringToPartition(name, 5))
        			{
        				String partMsg = Convert.fillStringToSize("W+"+part, 7, " ");
        				sendMessage(partMsg);
                		Thread.sleep(100);
        			}

					msg = "W<1****";
					sendMessage(msg);
					Thread.sleep(100);
				}
				
				//send text message
				if(!mmMessage.equals(""))
				{
					// mmMessage is the body the receiver joined from all PDUs.
					msg = "W>2****";
					sendMessage(msg);
	    			Thread.sleep(100);
	    			
            		for(String part : Convert.stringToPartition(mmMessage, 5))
        			{
        				String partMsg = Convert.fillStringToSize("W+"+part, 7, " ");
        				sendMessage(partMsg);
                		Thread.sleep(100);
        			}

					msg = "W<2****";
					sendMessage(msg);
					Thread.sleep(100);
				}
    			
    			msg = "WS*****";
    			sendMessage(msg);
    		}
    		catch (InterruptedException e)
    		{    			
    			if(D) {e.printStackTrace();}
    		}
    	}
    }
    
    /**
     * Decouples command handling from the UI handler. Frames queued by addCommandToQueue are taken
     * one per 200 ms tick, and only those whose second character is "Q" run executeCommand with
     * the third character.
     */
    class MessageCollectorThread extends Thread
    {
    	private final int REFRESH_RATE = 200; //mili seconds
		// The UI handler adds and this thread polls, so the queue is a concurrent one.
		private Queue<String> mmMsgQueue = new ConcurrentLinkedQueue<String>();

		public void run()
		{
			while(true)
			{
				try 
				{
					Thread.sleep(REFRESH_RATE);
					String newCmd = mmMsgQueue.poll();
					
					if(newCmd != null)
					{
						// Frame layout is index 0 STX, 1 command, 2 action, 3 ETX; for example,
						// STX Q 0 ETX runs the permission branch.
						String command = newCmd.substring(1, 2);
						String action = newCmd.substring(2, 3);
						
						if (D) {Log.e(D_TAG_MSG_COLLECT, "**QUEUE MESSAGE RETRIEVED AND EXECUTED = " + newCmd + " >> " + command + ":" +  action);}
						
						if(command.equals("Q"))
						{
							if (D) {Log.e(D_TAG_MSG_COLLECT, "**QUEUE MESSAGE IS A QUERY!!!");}
							executeCommand(action);
						}
					}
				}
				catch (InterruptedException e) 
				{
					if (D) {Log.e(D_TAG_MSG_COLLECT, "QUEUE MESSAGE COLLETCOR INTERRUPTED ON USER DEMAND");}
					// The interrupt from onDestroy ends the loop.
					return;
				}
				catch (Exception e) 
				{
					// Any other exception drops that frame, and the loop goes on.
					if (D) {Log.e(D_TAG_MSG_COLLECT, "**MESSAGE RECEIVED BUT FAIL TO DECODE");}
				}
				
			}
		}

		/**
		 * Scans the first size bytes for STX with ETX three places later and queues each such
		 * four-character slice, so several frames in one read are all queued. An STX within the
		 * last three bytes throws, is caught, and that position is skipped. Returns whether
		 * anything was queued; size 0 returns false at once.
		 */
		public boolean addCommandToQueue(byte[] serverBytes, int size)
		{
			boolean added = false;
			if(size == 0) return added;
			String serverMsg = new String(serverBytes, 0, size);
			
            for(int i = 0; i < size; i++)
            {
            	try
            	{
            		//4 byte message framed by STX (2) and ETX (3)
	            	if( (serverBytes[i] == BlueServer.AsciiValue.STX) && (serverBytes[i+3] == BlueServer.AsciiValue.ETX) )
	            	{
	            		String msg = serverMsg.substring(i, i + 4);
	            		mmMsgQueue.add(msg);
	            		added = true;

	                	if (D) {Log.e(D_TAG_MSG_COLLECT, "**ADDED MESSAGE TO QUEUE : " + msg);}
	            	}
            	}
            	catch (Exception e)
            	{
                	if (D) {Log.e(D_TAG_MSG_COLLECT, "**FAIL TO ADD MESSAGE TO QUEUE");}
            	}
            }
            
            return added;
		}
		//MODE+ACTION+***
		private boolean executeCommand(String commVal)
		{
			boolean handled = false;
			
			if(commVal.equals("0")) 
			{
				if (D) {Log.e(D_TAG_MSG_COLLECT, "**PERMISSION QUERY RECEIVED!!");}
				
				// Permission granted. After 2 s the dialog closes, the link is marked under
				// syncLinkServerClient so the 15 s timeout will not drop it, and
				// NOTIFICATION_DEVICES_LINKED starts the version check. The clear-to-send below
				// goes out before this thread wakes.
				new Thread()
				{				
					public void run()
					{
						try
						{
							Thread.sleep(2000); //2s
							if(mDialogServerPermission != null) mDialogServerPermission.dismiss();    					
							
							synchronized (syncLinkServerClient)
							{
								mServerAndClientLinked = true;
							}
							
							Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
							id.arg1 = NOTIFICATION_DEVICES_LINKED;
							mHandler.sendMessage(id);
						}
						catch (InterruptedException e)
						{
							
						}
					}
				}.start();
			}
			else if(commVal.equals("1"))
			{
				//nothing to do, only acknowledge
			}
			else if(commVal.equals("2"))
			{
				if (D) {Log.e(D_TAG_MSG_COLLECT, "**SERVER DISCONNECTED INFO MESSAGE RECEIVED!!!");}
				
			   	// The server reported shutting down: a toast is posted and the local link is
			   	// stopped.
			   	Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			   	id.obj = "Server has been disconnected.";
			   	id.arg1 = NOTIFICATION_SERVER_OFF;
			   	mHandler.sendMessage(id);

        		mServerAndClientLinked = false;
			   	mBlueService.stop();
			}
			else if(commVal.equals("S")) 
			{
				synchronized(syncLinkedStatus)
				{
					if(D) {sendMessage("started receive blue serve version\n");}
					// "S" opens the version window; later reads go through pendingByteReceived
					// until a version arrives or "T" comes.
					mWaitingBlueServerVersion = true;
				}
			}
			else if (commVal.equals("T"))
			{
				// Records that the server answered the "V" query, which keeps
				// VerifyBlueServerVersionThread from prompting for an update.
				mVerifyVersionAnswerReceived = true;
				
				synchronized(syncLinkedStatus)
				{
					if(D) {sendMessage("finished receive blue serve version\n");}
					mWaitingBlueServerVersion = false;

					//compare version installed in pc with the one saved as preference
					//if older: notify an update is available
					//if newer: update the saved reference
					long versionRefInPhone = prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION);
					
					if(D)
					{
						Log.e("UPDATES BLUE SERVER", "VERSION IN PC = " + String.valueOf(mCurrentBlueServerVersionInfo));
						Log.e("UPDATES BLUE SERVER", "VERSION IN ANDROID = " + String.valueOf(prefs.getLong("VERSION_INSTALLATED_IN_PC", BlueServer.BLUE_SERVER_LATEST_VERSION)));
					}
					
					// Compared with the reference stored from earlier sessions, which defaults to
					// BlueServer.BLUE_SERVER_LATEST_VERSION. An older version asks for an update
					// after 5 s, a newer one becomes the new reference, and an equal one does
					// nothing. If no version arrived the value is still -1, which counts as older
					// than any non-negative reference.
					if(mCurrentBlueServerVersionInfo < versionRefInPhone)
					{
						//update server, reporting it is old
						Message id = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
						id.arg1 = NOTIFICATION_BLUE_SERVER_UPDATE_AVAILABLE;
						mHandler.sendMessageDelayed(id, 5000);
						
						if(D)
						{
							sendMessage("NEED UPDATE blue server version\n");
						}
					}
					else if(mCurrentBlueServerVersionInfo > versionRefInPhone)
					{
						//update server version reference in phone
						SharedPreferences.Editor editor =  prefs.edit();
				        editor.putLong("VERSION_INSTALLATED_IN_PC", mCurrentBlueServerVersionInfo);
					    editor.commit();
					    
					    if(D)
					    {
					    	sendMessage("UPDATE blue server version ref in phone\n");
					    }
					}
					
					// Reset so the next exchange starts without a version.
					mCurrentBlueServerVersionInfo = -1;
				}
			}
			else
			{
				return handled;
			}
			
			sendClearToSendNotification();
			return true;
		}
    }
    
    /*********** Listeners ****************/
    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
		// The position picks the icon and threshold: 0 gives 200, 1 gives 800, 2 gives 3000; any
		// other position keeps the old value.
		switch(position)
		{
		case TRIGGER_LEVEL_LOW:
			mTriggerLevel.setBackgroundResource(R.drawable.my_icon_baby_monitor_trigger_low);
			mTriggerValue = 200;
			break;
		case TRIGGER_LEVEL_NORMAL:
			mTriggerLevel.setBackgroundResource(R.drawable.my_icon_baby_monitor_trigger_normal);
			mTriggerValue = 800;
			break;
		case TRIGGER_LEVEL_HIGH:
			mTriggerLevel.setBackgroundResource(R.drawable.my_icon_baby_monitor_trigger_high);
			mTriggerValue = 3000;
			break;
		}
		
		// The item text is made transparent and centred, so only the background icon shows.
		for(int i = 0; i < mTriggerLevel.getChildCount(); i++)
		{
			if(mTriggerLevel.getChildAt(i).getClass().equals(TextView.class))
			{
				TextView tv = (TextView)mTriggerLevel.getChildAt(i);
				tv.setTextColor(Color.TRANSPARENT);
				tv.setGravity(Gravity.CENTER);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{		
		
	}
    
    /*********** Bluetooth Receiver **************/    
	class BluetoothStateReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	// -1 is the default used when the state extra is absent.
	    	switch ( intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) ) 
	    	{
	    	case BluetoothAdapter.STATE_ON:
	    		if(D) {Log.e(D_TAG_BC_RX, "BLUETOOTH STATE CHANGED TO ON");}
	    		
	    		// Only closes the enabling dialog; it does not reconnect.
	    		if(mDialogEnablingBT != null) mDialogEnablingBT.dismiss();
	    		
	    		break;

	    	case BluetoothAdapter.STATE_OFF:
	    		if(D) {Log.e(D_TAG_BC_RX, "BLUETOOTH STATE CHANGED TO OFF");}
	    		// Switching Bluetooth off stops the link and turns the adapter back on after 1 s,
	    		// for as long as this receiver stays registered.
	    		mDialogEnablingBT = null;
	    		mBlueService.stop();
	    		
	    		//enable bluetooth again after a short delay
	    		mHandler.postDelayed(new Runnable()
	    		{
					@Override
					public void run()
					{
						enableBluetoothAdapter();
					}

	    		}, 1000);
	    		
	    		break;

	    	case -1:
	    		if(D) {Log.e(D_TAG_BC_RX, "FAILED TO RECEIVE PROPER BLUETOOTH STATE");}
	    		break;
	    	}

	    }
	}
	
	// ***** Listener for incoming calls and sms
	class IncomingCallOrSmsReceiver extends BroadcastReceiver
	{
	    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	    /**
	     * Remembers that a ring arrived while not connected, so the not-connected dialog is shown
	     * once the phone returns to IDLE; IDLE then clears it.
	     */
	    boolean mmFail = false;
	    
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
			if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
			{
	            String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	            if(callState.equals(TelephonyManager.EXTRA_STATE_RINGING))
	            {
	                if(D)
	                {
	                	Log.e("PHONE STATE","********RINGING************");
	                }

	                //update interface, that show number of incoming calls
	                //on pressing view incoming calls, clear current call number
	                mCountIncomingCalls++;
	                
	                // A connected server gets "WC*****" at once, and the number and name follow
	                // from the relay thread.
	                if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
	                {
	                	mmFail = false;
	                	String msg = "WC*****";
	                    sendMessage(msg);

	                	// The number extra may be null; sendIncomingCallInfoThread substitutes a
	                	// placeholder.
	                	String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		                new sendIncomingCallInfoThread(phoneNumber).start();
	                }
	                else
	                {
                		mmFail = true;
	                	if (D) {Log.e("PHONE STATE RINGING", "mFail = " + String.valueOf(mmFail));}
	                }
	                
	            }
	            else if(callState.equals(TelephonyManager.EXTRA_STATE_IDLE))
	            {
	                if(D)
	                {
	                	Log.e("PHONE STATE","**************IDLE************");
	                }
	                if (D) {Log.e("PHONE STATE IDLE", "mFail = " + String.valueOf(mmFail));}
	                if(mmFail)
	                {
	                	showDialog(DIALOG_ID_INFO_NOT_CONNECTED);
	                	if(D) {Log.e("PHONE STATE", "************SHOULD SHOW DIALOG**********");}
	                }
	                
                	mmFail = false;
	            }
			}
			else if(intent.getAction().equals(ACTION_SMS_RECEIVED))
			{
                if(D)
                {
                	Log.e("SMS","MESSAGE RECEIVED");
                }

                Bundle bundle = intent.getExtras(); 
                if (bundle != null) 
	            {
	        		//update interface, that show number of incoming messages
	                //on pressing view incoming messages, clear current call number
	            	mCountIncomingSms++;
	            	
	                // SMS received while disconnected are only counted, with no dialog, unlike
	                // calls.
	                if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
	                {
		                //Send query to display message info bars with messages in pc
	                	String msg = "WM*****";
	                    sendMessage(msg);
	                    
	                	//Send message data to display in pc.
	                    Object[] pdus = (Object[])bundle.get("pdus"); 
	                    // Relies on the "pdus" extra holding at least one PDU, since the sender is
	                    // read from the first.
	                    final SmsMessage[] msgs = new SmsMessage[pdus.length];                
	                    // A message split over several PDUs is joined from all its parts; the
	                    // sender is the first part's.
	                    String message = "";
	                    for(int i = 0; i < pdus.length; i++)
	                    {
	                    	msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	                    	message += msgs[i].getMessageBody();
	                    }
	                    String number = msgs[0].getOriginatingAddress();

	                    new sendIncomingSmsInfoThread(number, message).start();
	                }
	            }
			}
	    }
	}    
	
	/**
	 * Cancel listener tied to one dialog ID. For the connecting dialog, backing out before the
	 * server grants permission stops the connect attempt; after linking, a cancel leaves the link
	 * up.
	 */
	class DialogCancelHandler implements DialogInterface.OnCancelListener
	{
		int mmID = -1;
		
		public DialogCancelHandler(int dialogID)
		{
			mmID = dialogID;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
    		switch(mmID)
    		{
    		case DIALOG_ID_CONNECTING:
    			if(D) Log.e(D_TAG_DG_CANCEL, "***CONNECTION DIALOG DISMISSED RESQUESTED (BACK BUTTON PRESSED)***");
    			//Attempt to disconnect.  
    		    synchronized (syncLinkServerClient)
	            {
	            	if(!mServerAndClientLinked)
	            	{
		    			if(D) Log.e(D_TAG_DG_CANCEL, "***CONNECTION INTERRUPTED***");
		    			
	            		mServerAndClientLinked = false;
				    	mBlueService.stop();		    			
	            	}
	            }
    			break;
    		}
		}
		
	}
}
