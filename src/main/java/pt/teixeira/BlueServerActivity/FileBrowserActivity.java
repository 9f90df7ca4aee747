package pt.teixeira.BlueServerActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.R;
import pt.teixeira.Util;

public class FileBrowserActivity extends TabActivity implements TabHost.OnTabChangeListener {

	//TAGs
	private static final String 	TAG_MAIN_DEBUG = "FILE BROWSE ACTIVITY";
	private static final boolean D = false;
	
	// Dialog ids
	private static final int DIALOG_ID_FAVE_ITEM_OPTIONS 		= 0;
	private static final int DIALOG_ID_RECENT_ITEM_OPTIONS		= 1;
	
	// Name of the tabs in the file browser
	public static final String TAB_BROWSE 	= "File Browse";
	private static final String TAB_RECENT	= "Recent";
	private static final String TAB_FAVS	= "Favorites";
	
	// Array Index of the tabs
	private static final int INDEX_TAB_BROWSE 	= 0;
	private static final int INDEX_TAB_RECENT 	= 1;
	private static final int INDEX_TAB_FAVS 	= 2;
	
	// Bluetooth Handle Service
	private static BluetoothHandler mBlueService = null;

	// Objects in TabHost in File Browser
	private ListView listFiles = null;
	private ListView listRecent = null;
	private ListView listFavs = null;
	private TabHost tabHost = null;

	// Handlers in the App
	private Handler mHandler = null;
	
	// Holds the names of the files (and dirs) in current dir, recent and favorite lists
	List<String> mFilesArray = new ArrayList<String>();
	
	List<String> mRecentArray = new ArrayList<String>();
	
	List<String> mFavsArray = new ArrayList<String>();
	
	// Holds a complete dir listing for easy navigation between them
	List<String[]> mFolderHierarchy = new ArrayList<String[]>();
	
	// Stores the persistent values
	SharedPreferences prefs = null;
	
	// Paths to persistent favorite files
	String mFavsPaths = null;
	
	// flag signalling that the list of favorites was changed
	boolean mFaveListSizeChanged = false;
	
	// stores row id when using dialog for options (create/remove faves)
	int mLongClickRowId = -1;
	
	// stores app (Player/Presenter) to perform specific actions
	int mBlueServerAppType = 0;

	// List to map paths of files in the recent list
	List<String> mRecentFilesList = new ArrayList<String>();
	
	// List to map paths of files in the favorites list
	List<String> mFavsFilesList = new ArrayList<String>();

	/** Separator of the stored file lists and keys of the extras returned in the result intent */
	public static final String SEPARATOR_RECENT_FILES 				= ";";
	/**
	 * These keys, together with "FILES_RECENT_PATH_LAST_SELECTED", are what the result intent
	 * returned on finish() carries.
	 */
	public static final String EXTRA_FAVES_LIST_CHANGED 			= "EXTRA_FAVES_LIST_CHANGED";
	public static final String EXTRA_STOP_FAVES_REQUIRED 			= "EXTRA_STOP_FAVES_REQUIRED";
	public static final String EXTRA_PLAY_ALL_FAVES_REQUIRED		= "EXTRA_PLAY_ALL_FAVES_REQUIRED";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.file_browser_tab);
		
		// create the handler
		mHandler = new Handler();
		
		// determine app that started this activity
		mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", 0);
		// The handler is taken from the launching activity's static field. Any other app type
		// yields null, and init then returns early.
		mBlueService = getBluetoothHandler(mBlueServerAppType);
		
		// start the shared preference system, at least for this App's needs
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The favorites string is loaded even when init returns early, so onDestroy writes the
		// same value back.
		mFavsPaths = prefs.getString("FILES_FAVS_LIST", "");
		mFaveListSizeChanged = false;
		
		// check if full-screen is enabled
		boolean fullScreen = prefs.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
		if (fullScreen) Util.updateFullscreenStatus(true, this);
            
		// initiate tabs layout and attach to file list loaders
		init();
	}

	
	@Override
	public void onResume(){
		super.onResume();
		
		String queryRootData = "";
		// Any other app type leaves the query empty. sendMessage sends nothing for an empty
		// string, but the receiver below still starts and waits out its timeout.
		switch( mBlueServerAppType ){
			case 7:
			case 8:
				queryRootData = "S*C****";
				break;
			case 9:
			case 10:
				queryRootData = "A*7****";
				break;
		}
		// send the roots query
		sendMessage(queryRootData);
		
		// config string receiver
		BluetoothHandler.setReportEndOfString(true);
		
		// start the return receiver/analyser
		new GetFolderData(true).start();
		
		// trick to fix UI not updating
		forceUiUpdate();
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		
		// store settings to persistent memory
		SharedPreferences.Editor editor = prefs.edit();
		// Favorites are written back here, before the caller handles the result, while the recent
		// list is written when a file is chosen.
		editor.putString("FILES_FAVS_LIST", mFavsPaths);
		editor.commit();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (tabHost.getCurrentTab() == INDEX_TAB_BROWSE) ) {
	    	// getChildAt(0) is the first visible row, not adapter position 0. Back goes up a level
	    	// only while the "..." row is on screen; otherwise the default back handling runs.
	    	View firstRow = listFiles.getChildAt(0);
	    	if ( firstRow != null ){
	    		TextView tv = (TextView)firstRow.findViewById(R.id.list_item_text);
	    		if ( tv.getText().toString().equals("...")){
	    			performGotoPreviousFolderAction();
	    			return true;
	    		}
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}


	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch (id) {
	    case DIALOG_ID_FAVE_ITEM_OPTIONS:
	    	
		    builder.setTitle("My Favorites");
		    String[] choices = {"Remove Selected", "Remove All", "Play this Track", "Play All Faves"};
		    builder.setItems(choices, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	switch ( item ){
		        	case 0:
		        		try{
			        		removeFave( mFavsFilesList.get(mLongClickRowId));
				        	mFavsFilesList.remove(mLongClickRowId);
				        	mFavsArray.remove(mLongClickRowId);
				        	listFavs.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFavsArray));
		        			// removeDialog discards the cached dialog, so the next showDialog
		        			// builds a fresh one.
		        			removeDialog(DIALOG_ID_FAVE_ITEM_OPTIONS);
		        		} catch (Exception e){ }
			        	break;
		        	case 1:
		        		try{ removeFavesAll(); } catch (Exception e){ }
		        		removeDialog(DIALOG_ID_FAVE_ITEM_OPTIONS);
			        	break;
		        	case 2:
		        		removeDialog(DIALOG_ID_FAVE_ITEM_OPTIONS);
		        		try{
				            String path = mFavsFilesList.get(mLongClickRowId);
							// send new data to Player Activity via intent
							Intent recentFileIntent = new Intent();
							recentFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
							recentFileIntent.putExtra(EXTRA_STOP_FAVES_REQUIRED, true);
							// The result carries EXTRA_FAVES_LIST_CHANGED only after a star was
							// toggled in this session.
							if ( mFaveListSizeChanged ) { recentFileIntent.putExtra(EXTRA_FAVES_LIST_CHANGED, true); }
							setResult(RESULT_OK, recentFileIntent);
							finish();
		        		} catch (Exception e){ }
			        	break;
		        	case 3:
		        		removeDialog(DIALOG_ID_FAVE_ITEM_OPTIONS);
		        		try{
				            // With no favorites, get(0) throws and the catch leaves the activity
				            // open; the dialog has already been removed.
				            String path = mFavsFilesList.get(0);
				            // send new data to Player Activity via intent
							Intent recentFileIntent = new Intent();
							recentFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
							recentFileIntent.putExtra(EXTRA_PLAY_ALL_FAVES_REQUIRED, true);
							if ( mFaveListSizeChanged ) { recentFileIntent.putExtra(EXTRA_FAVES_LIST_CHANGED, true); }
							setResult(RESULT_OK, recentFileIntent);
							finish();
		        		} catch (Exception e){ }
			        	break;
		        	}
		        }
		    });
	    	dialog = builder.create();
	        break;

	    case DIALOG_ID_RECENT_ITEM_OPTIONS:

		    builder.setTitle("Recent Files");
		    String[] choicesRecent = {"Remove Selected", "Remove All", "Play Track/Movie"};
		    builder.setItems(choicesRecent, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	switch ( item ){
		        	case 0:
		        		try{
				        	mRecentFilesList.remove(mLongClickRowId);
				        	mRecentArray.remove(mLongClickRowId);
				        	prefs.edit().putString("FILES_RECENT_LIST", android.text.TextUtils.join(SEPARATOR_RECENT_FILES, mRecentFilesList)).commit();
				        	listRecent.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mRecentArray));
		        			removeDialog(DIALOG_ID_RECENT_ITEM_OPTIONS);
		        		} catch (Exception e){ }
		        		break;
		        	case 1:
		        		try{
		        			removeRecentAll();
		        			removeDialog(DIALOG_ID_RECENT_ITEM_OPTIONS);
		        		} catch (Exception e){ }
		        		break;
		        	case 2:
		        		removeDialog(DIALOG_ID_RECENT_ITEM_OPTIONS);
		        		try{
				            String path = mRecentFilesList.get(mLongClickRowId);
							// send new data to Player Activity via intent
							Intent recentFileIntent = new Intent();
							recentFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
							recentFileIntent.putExtra(EXTRA_STOP_FAVES_REQUIRED, true);
							if ( mFaveListSizeChanged ) { recentFileIntent.putExtra(EXTRA_FAVES_LIST_CHANGED, true); }
							setResult(RESULT_OK, recentFileIntent);
							finish();
		        		} catch (Exception e){ }
		        		break;
		        	}
		        }
		    });
	    	dialog = builder.create();
	        break;
	    }
	    return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_browse_menu, menu);
		return true;
	}   

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean $return = true;
		switch( tabHost.getCurrentTab() ){
		case INDEX_TAB_BROWSE:
			menu.findItem(R.id.menu_go_to_root).setEnabled(true);
			menu.findItem(R.id.menu_view_path).setEnabled(true);
			menu.findItem(R.id.menu_delete_recent).setEnabled(false);
			break;
		case INDEX_TAB_RECENT:
			menu.findItem(R.id.menu_go_to_root).setEnabled(false);
			menu.findItem(R.id.menu_view_path).setEnabled(false);
			menu.findItem(R.id.menu_delete_recent).setEnabled(true);
			menu.findItem(R.id.menu_delete_recent).setTitle("Clear Recent");
			break;
		case INDEX_TAB_FAVS:
			menu.findItem(R.id.menu_go_to_root).setEnabled(false);
			menu.findItem(R.id.menu_view_path).setEnabled(false);
			menu.findItem(R.id.menu_delete_recent).setEnabled(true);
			menu.findItem(R.id.menu_delete_recent).setTitle("Clear Faves");
			// falls through to the default handling
		default:
			// Only the favorites tab and unknown tabs reach the superclass. The browse and recent
			// tabs return true directly.
			$return = super.onPrepareOptionsMenu(menu);
			break;
		}
		return $return;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean $return;
		if ( item.getItemId() == R.id.menu_go_to_root ){
			
			String queryRootData = "";
			switch( mBlueServerAppType ){
				case 7:
				case 8:
					queryRootData = "S*C****";
					break;
				case 9:
				case 10:
					queryRootData = "A*7****";
					break;
			}
			// send the roots query
			sendMessage(queryRootData);
			
			// config string receiver
			BluetoothHandler.setReportEndOfString(true);
			
			// start the return receiver/analyser
			new GetFolderData(true).start();

			$return = true;
		}
		else if ( item.getItemId() == R.id.menu_view_path ){
			// The last hierarchy entry is the current level, and its element 1 is taken as a
			// sample path. Stripping its last component shows the folder, so "C:\Music\a.mp3"
			// shows "C:\Music\".
			String fullPath = "";
			String path;
			try {
				// With no level yet or a level of one entry (the roots with one drive, an empty
				// folder's "...") there is no sample and "" is shown.
				fullPath = mFolderHierarchy.get(mFolderHierarchy.size()-1)[1];  // get the folder path;
				// If the split yields no parts, the index throws and the raw string is shown.
				String [] split = fullPath.split( "\\\\" );
				int len = split.length;
				path = fullPath.replace( split[len-1], "");
			} catch (Exception e) {
				path = fullPath; // just display the current "filename" string sent via bluetooth
			}
			Toast.makeText(getApplicationContext(), path, Toast.LENGTH_LONG ).show();

			$return = true;
		}
		else if ( item.getItemId() == R.id.menu_delete_recent ){
			if ( tabHost.getCurrentTab() == INDEX_TAB_RECENT ){
				removeRecentAll();
			}
			else if ( tabHost.getCurrentTab() == INDEX_TAB_FAVS ){
				removeFavesAll();
			}
			$return = true;
		}
		else $return = false;
		return $return;
	}

	
	/**
	 * Function removeFave.<br>
	 * Remove the path in the string ($fileFullPath) form the persistent favorites list
	 * 
	 * @param fileFullPath - String - Full path of the track to search and remove
	 * 
	 */
	void removeFave( String fileFullPath ){
		// mFavsPaths is a ';'-joined string, and the match is by whole entry, between separators.
		// With "a;b;c", removing "a" gives "b;c" and removing "b" gives "a;c". A single stored "a"
		// becomes "". Removing "a" leaves "a.mp3;ab" as it is.
		mFaveListSizeChanged = true;
		if ( (";"+mFavsPaths+";").contains(";"+fileFullPath+";")){
			if ( mFavsPaths.length() == fileFullPath.length() )
				mFavsPaths = "";  // covers the case of having only 1 fav
			else if ( mFavsPaths.startsWith(fileFullPath+";") )
				mFavsPaths = mFavsPaths.substring(fileFullPath.length()+1);  // covers the case of being the first among many
			else 
				mFavsPaths = (mFavsPaths+";").replace(";"+fileFullPath+";", ";").replaceAll(";$", "");
		}
	}

	
	/**
	 * Function removeFavesAll.<br>
	 * Delete all the items in the favorites list and clears the 2 arrays that hold it
	 * 
	 */
	void removeFavesAll(){
		mFaveListSizeChanged = true;
		mFavsFilesList.clear();
		mFavsArray.clear();
    	listFavs.setAdapter(new ListItemAdapter(this, mFavsArray));
		mFavsPaths = "";
	}
	

	/**
	 * Function removeRecentAll.<br>
	 * Delete all the items in the recent list and clear the 2 arrays that hold it
	 * 
	 */
	void removeRecentAll(){
		mRecentArray.clear();
		mRecentFilesList.clear();
		// Switching away and back redraws the recent tab, whose adapter still wraps the now empty
		// mRecentArray.
		tabHost.setCurrentTab(0);
		SharedPreferences.Editor prefEditor = prefs.edit();
    	prefEditor.putString("FILES_RECENT_LIST",  "");
        prefEditor.commit();
        tabHost.setCurrentTab(1);
	}
	

	/**
	 * Function forceUiUpdate.<br>
	 * Trick for the UI to show menus correctly.
	 * 
	 */
	void forceUiUpdate(){
		// trick to fix UI not updating
		mHandler.postDelayed( new Runnable() { 
			public void run() 
			{
				// The cycle ends on the browse tab, so that is the tab left showing.
				tabHost.setCurrentTab(INDEX_TAB_FAVS);
				tabHost.setCurrentTab(INDEX_TAB_RECENT);
				tabHost.setCurrentTab(INDEX_TAB_BROWSE);
			} 
		}, 100);
	}

	
	/**
	 * Function init.<br>
	 * Initialization of the array adapters for the known root/basic folders (if recognizable), 
	 * set click and context menu events and layout in tabbed style.
	 */
	void init(){

		// The TabHost is taken first, so Back, the menu and forceUiUpdate find it (with no tabs)
		// when init returns early below.
		tabHost = getTabHost();

		// check if not connected
		if (mBlueService == null) return;
		// Without a handler or the expected connection state, no tabs or lists are set up.
		if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
			Toast.makeText(getApplicationContext(), "Not connected", 1000 ).show();
			return;
		}
				
		// start the TabHost system
		tabHost.setOnTabChangedListener(this);

		// only the Player sessions have favorites
		if ( mBlueServerAppType == 7 || mBlueServerAppType == 8 ){
	        // Check if there is something in Favorites and gather it in the array
	        listFavs = (ListView) findViewById(R.id.listFavs);
	        String favsFiles = prefs.getString("FILES_FAVS_LIST", "");
	    	// An empty string means there are no favorites; otherwise the entries are separated by
	    	// ';' and each is kept as a full path alongside its display name.
	    	if ( !favsFiles.equals("") ){
	    		// there are files in the favs, add them to the local list
	    		String[] favsArray = favsFiles.split(SEPARATOR_RECENT_FILES);
	    		for (String file : favsArray ){
					// add favorite list to internal lists (both files and decoded ones)
	    			mFavsFilesList.add(file);
					String [] showStr;
					try {
						showStr = file.split( "\\\\" );
						mFavsArray.add(showStr[showStr.length-1]);
					} catch (Exception e) {
		    			mFavsArray.add(file);
					}
				}
			}
			listFavs.setAdapter(new ListItemAdapter(this, mFavsArray));
			listFavs.setOnItemClickListener(new ListItemClickHandler());
			listFavs.setOnItemLongClickListener(new ListItemClickHandler());
		}

        listRecent = (ListView) findViewById(R.id.listRecent);
        String recentFiles = prefs.getString("FILES_RECENT_LIST", "");
    	if ( !recentFiles.equals("") ){
    		// there are files in the recent list/playlist file, add them to our list
    		String[] recentArray = recentFiles.split(SEPARATOR_RECENT_FILES);
    		for (String file : recentArray ){
				// add recent list to internal lists (both files and decoded ones)
    			mRecentFilesList.add(file);
				String [] showStr;
				try {
					showStr = file.split( "\\\\" );
					mRecentArray.add(showStr[showStr.length-1]);
				} catch (Exception e) {
					mRecentArray.add(file);
				}
			}
		}
		listRecent.setAdapter(new ListItemAdapter(this, mRecentArray));
		listRecent.setOnItemClickListener(new ListItemClickHandler());
		listRecent.setOnItemLongClickListener(new ListItemClickHandler());

		listFiles = (ListView) findViewById(R.id.listFiles);
		listFiles.setAdapter(new ListItemAdapter(this, mFilesArray));
		listFiles.setOnItemClickListener(new ListItemClickHandler());
                
		// Setup Tab 1 - Files Browser
		tabHost.addTab(tabHost.newTabSpec(TAB_BROWSE)
				.setIndicator(TAB_BROWSE, getResources().getDrawable(R.drawable.ic_menu_files))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return listFiles;
                    }
                }));
                
		// Setup Tab 2 - Recent
		tabHost.addTab(tabHost.newTabSpec(TAB_RECENT)
				.setIndicator(TAB_RECENT, getResources().getDrawable(R.drawable.ic_menu_recent))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return listRecent;
                    }
                }));  
                        
		// Setup Tab 3 - User Favorites
		// only the Player sessions have favorites
		if ( mBlueServerAppType == 7 || mBlueServerAppType == 8 ){
			tabHost.addTab(tabHost.newTabSpec(TAB_FAVS)
					.setIndicator(TAB_FAVS, getResources().getDrawable(android.R.drawable.btn_star_big_off))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return listFavs;
                    	}
                	}));  
		}
		
		// Make tabContent transparent
		((ListView)tabHost.getTabContentView().getChildAt(INDEX_TAB_BROWSE)).setBackgroundColor(Color.TRANSPARENT);
		((ListView)tabHost.getTabContentView().getChildAt(INDEX_TAB_BROWSE)).setCacheColorHint(0);  // transparent threatment
		((ListView)tabHost.getTabContentView().getChildAt(INDEX_TAB_RECENT)).setBackgroundColor(Color.TRANSPARENT);
		((ListView)tabHost.getTabContentView().getChildAt(INDEX_TAB_RECENT)).setCacheColorHint(0);  // transparent threatment
		// only the Player sessions have favorites
		if ( mBlueServerAppType == 7 || mBlueServerAppType == 8 ){
			((ListView)tabHost.getTabContentView().getChildAt(INDEX_TAB_FAVS)).setBackgroundColor(Color.TRANSPARENT);
			((ListView)tabHost.getTabContentView().getChildAt(INDEX_TAB_FAVS)).setCacheColorHint(0);  // transparent threatment
		}
		
		
		// Make app background match the selected theme
		getWindow().setBackgroundDrawableResource(R.drawable.gradient_000_whiteblue);

	}


	// Sends a message to the PC via bluetooth, framed by STX (2) and ETX (3).
    private void sendMessage(String message) {
        // Check if there is actually something sensible to send (the launching activity's
        // service is null once it is destroyed)
        if ( mBlueService == null || mBlueService.getState() != BluetoothHandler.STATE_CONNECTED || message.length()<=0 )  return;
        // append initial and final '*'
        message = "*"+message+"*";
        // Get the message bytes and tell the BluetoothService to write
        byte[] buffer = message.getBytes();
        // The '*' added at each end only reserves a byte, and both are then overwritten. For
        // example, "S*C****" (7 bytes) becomes "*S*C*****" and goes out as 9 bytes: 2, the 7 query
        // bytes, then 3.
        buffer[0] = BlueServer.AsciiValue.STX;
        buffer[buffer.length-1] = BlueServer.AsciiValue.ETX; 
        mBlueService.write(buffer);
    }

	
	// check if PC request was successful
    boolean queryAnswerReceived( String serverMsg ){
		// True only for a 4-character reply whose second and third characters are Q and I, as in
		// "xQIx". Any other length returns false.
		boolean $return = false;
		char[] msg = serverMsg.toCharArray();
		String comm=""; String commVal="";

		// check the "query received OK" command
		if ( serverMsg.length() == 4 ){
			comm = String.valueOf(msg[1]);
			commVal = String.valueOf(msg[2]);
		}
		if ( !(comm=="") && !(commVal=="") ){
			if ( comm.equals("Q") && commVal.equals("I") )
				$return  = true;
		}

		return $return;
	}
	
    
    /**
	 * Function getBluetoothHandler.<br>
	 * Returns the bluetooth handler of the app that started this activity.
	 */
	BluetoothHandler getBluetoothHandler( int blueAppId ){
		BluetoothHandler $return = null;
		switch( blueAppId ){
			case 7:
			case 8:
				$return = BluePlayerActivity.mBlueService;
				break;
			case 9:
			case 10:
				$return = BluePresentActivity.mBlueService;
				break;
		}
		return $return;
	}


	/**
	 * Function isFileExtensionAdequate.<br>
	 * 
	 * @return true adequate file
	 */
	public boolean isFileExtensionAdequate( String filePath, int blueAppId ){
		boolean $return = false;
		switch( blueAppId ){
		case 7:
		case 8:
			$return = (isMusicFile( filePath ) || isVideoFile( filePath ) ||  isPlaylistFile( filePath ));
			break;
		case 9:
		case 10:
			$return = isPowerpointFile( filePath );
			break;
		}
		return $return;
	}

	
	public static boolean isPowerpointFile( String filePath ){
		return filePath.toLowerCase().contains(".ppt") || filePath.toLowerCase().contains(".pptx");
	}

	
	public static boolean isPlaylistFile( String filePath ){
		return filePath.toLowerCase().contains(".wpl");
	}

	
	/**
	 * Extensions match anywhere in the name, case-insensitively, so "a.MP3.txt" counts as music.
	 */
	public static boolean isMusicFile( String filePath ){
		return filePath.toLowerCase().contains(".mp3") || 
			   filePath.toLowerCase().contains(".wav") || 
			   filePath.toLowerCase().contains(".wma");
	}


	public static boolean isVideoFile( String filePath ){
		return filePath.toLowerCase().contains(".avi") || 
				filePath.toLowerCase().contains(".mpg") || 
				filePath.toLowerCase().contains(".mpeg") || 
				filePath.toLowerCase().contains(".mov") || 
				filePath.toLowerCase().contains(".wmv") || 
				filePath.toLowerCase().contains(".asf");
	}

	
	public static int getIconResourceId( String text ){
		// "..." is checked first, so the back row never gets a file icon. Anything unmatched is
		// shown as a folder.
		if ( text.equals("...") )
			return R.drawable.my_icon_arrow_left;
		else if ( isPlaylistFile(text) ) 
			return R.drawable.my_icon_playlist;
		else if ( isPowerpointFile(text) ) 
			return R.drawable.my_icon_projector;
		else if ( isMusicFile(text) ) 
			return R.drawable.my_icon_music;
		else if ( isVideoFile(text) ) 
			return R.drawable.my_icon_movie;
		else 
			return R.drawable.my_icon_folder;
	}
	
	
	/**
	 * Function performGotoPreviousFolderAction.<br>
	 * Goes to the immediate parent folder of the current position
	 */
	void performGotoPreviousFolderAction(){
	    // Remove current folder and show it data
	    mHandler.post( new Runnable() { 
	    	// This is posted, so it runs after sendMessage below has already sent the up query. It
	    	// requires the current level to have a parent entry in mFolderHierarchy, which is
	    	// redisplayed from the cache.
	    	public void run() 
	    	{
	    		mFilesArray.clear();
			    mFolderHierarchy.remove(mFolderHierarchy.size()-1);
			    for ( String s: mFolderHierarchy.get(mFolderHierarchy.size()-1) ){
			    	try {
						String [] showStr = s.split( "\\\\" );
						mFilesArray.add(showStr[showStr.length-1]);
					} catch (Exception e) {
		    			mFilesArray.add(s);
					}
			    }
			    listFiles.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFilesArray));
	    	} 
	    });
	    String queryFolderData = "";
	    switch( mBlueServerAppType ){
			case 7:
			case 8:
				queryFolderData = "S*E****";
				break;
			case 9:
			case 10:
				queryFolderData = "A*9****";
				break;
		}
		sendMessage(queryFolderData);
	}
	
	
	// receives notifications from TabHost functionality; no tab needs special handling
	public void onTabChanged(String tabTag) {
		if ( tabTag.equals(TAB_BROWSE) ){
		}
		else if ( tabTag.equals(TAB_RECENT) ){
		}
		else if ( tabTag.equals(TAB_FAVS) ){
		}
	}
	

	// receives the query result(s) from server
	class GetFolderData extends Thread{

		/**
		 * These two values set the polling interval and the total wait used in the timeout check
		 * below.
		 */
		private final int REFRESH_TIME 	= 200; 	// time to refresh and analyse received data
		private final int WAIT_TIMEOUT 	= 6000;	// maximum time do iterate, waiting for data

		private boolean mmIsRoot = false;  // flag to signal it is a query for the roots
		private int mmDeadlockBreaker;

		public GetFolderData( boolean isRootFolder ){
			super();
			mmIsRoot = isRootFolder;
			mmDeadlockBreaker = 0;
		}

		public void run() {
	    	try {

	    		// Each pass sleeps REFRESH_TIME before polling. The post-increment compares the
	    		// old count with 6000/200 = 30, so 31 passes sleep before the 32nd breaks out. The
	    		// thread gives up after about 6.2 s.
	    		while( true ){

	    			// check for deadlock
	    			if ( mmDeadlockBreaker++ > WAIT_TIMEOUT/REFRESH_TIME )
	    				break; // we did not receive anything in our lifetime...

	    			Thread.sleep( (long)(REFRESH_TIME));
	    			// Only the first reply seen is used. Its flag is cleared before posting, and the
	    			// thread returns right after, so the reply to a quick next tap is not cleared too;
	    			// the buffer is read later, on the UI thread.
	    			if ( BluetoothHandler.mNewStringReceived ) {  // checks in BluetoothService class
	    				BluetoothHandler.mNewStringReceived = false;
	    				mHandler.post( new Runnable() { 
	    					public void run() 
	    					{
    							// Entries in the reply are separated by '*'. Each entry is kept
    							// whole in mFolderHierarchy, and index i of this level must stay
    							// the same row i of mFilesArray. The star toggle and the file
    							// click both look up the full path by that shared index.
    							String[] folderList = BluetoothHandler.getStringBuffer().split("\\*");
    							// check root flag to delete folder hierarchy
    							if ( mmIsRoot )
    								mFolderHierarchy.clear();
			    				// store set of files in new folder
    							mFolderHierarchy.add(folderList);
    							// Clear and update folder contents array adapter
			    				mFilesArray.clear();
								for ( String s: folderList ){
									try {
										// The display name is the text after the last backslash:
										// "C:\Music\a.mp3" shows "a.mp3". A string made only of
										// backslashes splits into an empty array, so the index
										// throws and the raw string is shown.
										String [] showStr = s.split( "\\\\" );
										mFilesArray.add(showStr[showStr.length-1]);
									} catch (Exception e) {
						    			mFilesArray.add(s);
									}
								}
								// Update adapter
								listFiles.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFilesArray));
	    					} // run
	    				});
	    				return;
	    			} // if-condition
	    		} // while( true )
	    	} catch (InterruptedException e) { } // try {} catch
	    	// The wait timed out or was cut short: the flag is cleared, so a late reply is not taken
	    	// by the next receiver.
	    	BluetoothHandler.mNewStringReceived = false;
	    } // run
	} // class GetFolderData extends Thread

	
	class ListItemAdapter extends ArrayAdapter<String> implements View.OnClickListener{
		
		List<String> mmData = null;
		
		public ListItemAdapter(Context context, List<String> mFilesArray) {
			super(context, 0, mFilesArray);
			// The adapter keeps the same list it was given. Callers clear or refill that list and
			// then set a new adapter to redraw.
			mmData = mFilesArray;
		}

		
		@Override
		public View getView( int rowIdx, View convertView, ViewGroup parent ){
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.list_item_view, parent, false);
			
			// tweak the text box
			TextView text = (TextView)row.findViewById(R.id.list_item_text);
			text.setText(mmData.get(rowIdx));
			
			// tweak the icon
			ImageView icon = (ImageView)row.findViewById(R.id.list_item_icon);
			icon.setAlpha(127);
			icon.setImageResource( getIconResourceId(mmData.get(rowIdx)) );

			// tweak the fave star
			ToggleButton fave = (ToggleButton)row.findViewById(R.id.list_item_fave);
			// Stars are shown only for music files in the browse list, never in the recent or
			// favorites lists.
			if( isMusicFile(mmData.get(rowIdx)) && 
					parent.getId() == R.id.listFiles){
				fave.setVisibility(View.VISIBLE);
				// The star is checked when the row's full path, at the same index of the current
				// level, is among the favorites.
				fave.setChecked( mFavsFilesList.contains(mFolderHierarchy.get(mFolderHierarchy.size()-1)[rowIdx]) );
				fave.setTag(rowIdx);
				fave.setOnClickListener(this);
			}
			else {
				fave.setVisibility(View.GONE);
			}
			
			return row;
		}


		public void onClick(View v) {

			// This flag makes every later result intent carry EXTRA_FAVES_LIST_CHANGED.
			mFaveListSizeChanged = true;
			
			// get the item button/item clicked and corresponding file path
			ToggleButton tb = (ToggleButton) v;
			// The tag is the row index set in getView, which points both into the current folder
			// level and into mFilesArray.
			int idx = Integer.parseInt(tb.getTag().toString());
			String fileFullPath = mFolderHierarchy.get(mFolderHierarchy.size()-1)[idx];
			String fileName = mFilesArray.get(idx);
			
			// decide action: add or remove
			if ( tb.isChecked() ){
				// Empty paths and paths already in the list are not added. The first entry
				// carries no leading separator, so the string grows as "a", then "a;b".
				if (!mFavsFilesList.contains(fileFullPath) && (fileFullPath.equals("") == false) ){
					if ( mFavsPaths.equals("") || mFavsPaths.equals(";") )
						mFavsPaths = fileFullPath;
					else
						mFavsPaths = mFavsPaths+";"+fileFullPath;
					mFavsFilesList.add(fileFullPath);
					mFavsArray.add(fileName);
					listFavs.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFavsArray));
				}
			}
			else if ( tb.isChecked() == false ){
				// remove
				removeFave( fileFullPath );
				mFavsFilesList.remove(fileFullPath);
				mFavsArray.remove(fileName);
				listFavs.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFavsArray));
			}

		}
	} // class ListItemAdapter extends ArrayAdapter<String>
	

	/**
	 * Class ListItemClickHandler.<br>
	 * To handle several events of clickable items in the ListView
	 * (applies to the arrays that are used in the corresponding ListView).
	 */
	class ListItemClickHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int idx, long id) {
			if( parent.getId() == R.id.listRecent ){
				
				// get the track path
				String path = mRecentFilesList.get(idx);
				// send new data to Player Activity via intent
				Intent recentFileIntent = new Intent();
				recentFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
				recentFileIntent.putExtra(EXTRA_STOP_FAVES_REQUIRED, true);
				if ( mFaveListSizeChanged ) { recentFileIntent.putExtra(EXTRA_FAVES_LIST_CHANGED, true); }
				setResult(RESULT_OK, recentFileIntent);
				finish();
			} 
			else if( parent.getId() == R.id.listFavs ){
				// get the track path
				String path = mFavsFilesList.get(idx);
				// send new data to Player Activity via intent
				Intent faveFileIntent = new Intent();
				faveFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
				faveFileIntent.putExtra(EXTRA_STOP_FAVES_REQUIRED, true);
				if ( mFaveListSizeChanged ) { faveFileIntent.putExtra(EXTRA_FAVES_LIST_CHANGED, true); }
				setResult(RESULT_OK, faveFileIntent);
				finish();
			} 
			else if ( parent.getId() == R.id.listFiles) {
				
				String text = ((TextView)v.findViewById(R.id.list_item_text)).getText().toString();
		    	// Only row 0 labelled "..." goes up. Any other row is either opened, when its
		    	// extension fits the app type, or sent to the server as a folder selection.
		    	if ( idx == 0 && text.equals("...")){
		    		performGotoPreviousFolderAction();
				} else{
					if ( isFileExtensionAdequate( text, mBlueServerAppType )){
						// adequate to play/open file, send to its destination
						
						mRecentArray.add(text);
				
						// The path is read from the current level at the same index as the clicked
						// row.
						String fileFullPath = mFolderHierarchy.get(mFolderHierarchy.size()-1)[idx];
						
						// The newest path goes to the front and any later copy of it is dropped.
						// Above the size limit (default 10), the oldest entry at the end is
						// removed.
						mRecentFilesList.add(0, fileFullPath);
						for ( int i=1; i<mRecentFilesList.size(); i++)
							if ( mRecentFilesList.get(i).equals(fileFullPath) )
								mRecentFilesList.remove(i);
						// limit size to max allowed
						if ( mRecentFilesList.size() > prefs.getInt("FILES_RECENT_MAX_STORAGE", 10) )
							mRecentFilesList.remove(mRecentFilesList.size()-1);
						// reconvert back to a line, separated by semicolons
						String newPaths = "";
						for ( String filePath: mRecentFilesList ){
							newPaths += filePath + SEPARATOR_RECENT_FILES;
						}
						// The list holds at least the new path here, so there is always a trailing
						// ';' to strip. For example, "x;y;" becomes "x;y".
						newPaths = newPaths.substring(0, newPaths.length()-1);
						
						// save to persistent memory
						SharedPreferences.Editor prefEditor = prefs.edit();
						prefEditor.putString("FILES_RECENT_PATH_LAST_SELECTED", fileFullPath);
						prefEditor.putString("FILES_RECENT_LIST", newPaths);
				        prefEditor.commit();
				        
						// send new data to Player Activity via intent
						Intent newFileIntent = new Intent();
						newFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", fileFullPath);
						newFileIntent.putExtra(EXTRA_STOP_FAVES_REQUIRED, true);
						if ( mFaveListSizeChanged ) { newFileIntent.putExtra(EXTRA_FAVES_LIST_CHANGED, true); }
						setResult(RESULT_OK, newFileIntent);
						finish();
												
					} else {
						// not suitable file format or possibly not a file, 
						// the Player should handle it, check background thread
						String sel = String.valueOf(idx);
						// fill with 0's
						if ( sel.length() == 1 )
							sel = "000"+sel;
						else if ( sel.length() == 2 )
							sel = "00"+sel;
						else if ( sel.length() == 3 )
							sel = "0"+sel;

						// sel is idx padded to four digits: 5 becomes "0005" and 42 becomes
						// "0042". Values of four or more digits are sent unchanged.
						String queryFolderData = "";
						switch( mBlueServerAppType ){
							case 7:
							case 8:
								queryFolderData = "S*D"+sel;
								break;
							case 9:
							case 10:
								queryFolderData = "A*8"+sel;
								break;
						}
						sendMessage(queryFolderData);

						// config string receiver
						BluetoothHandler.setReportEndOfString(true);
						
						// start the return receiver/analyser
						new GetFolderData(false).start();
					}
				}
			} // if ( parent.getId() == R.id.listFiles)
		} // onItemClick(AdapterView<?> parent, View v, int idx, long id) {

		
		public boolean onItemLongClick(AdapterView<?> parent, View child,
				int childPosition, long rowId) {
			boolean $return = true;

			mLongClickRowId = -1;
			// For an ArrayAdapter the row id equals the position, and the dialogs use it as an
			// index into the tab's lists. It is reset to -1 first so a long click on another tab
			// leaves no stale row.
			if( tabHost.getCurrentTab() == INDEX_TAB_FAVS ){
				// signal which row id was clicked
				mLongClickRowId = (int)rowId;
				// create and show menu for item
				showDialog( DIALOG_ID_FAVE_ITEM_OPTIONS );
			} 
			else if( tabHost.getCurrentTab() == INDEX_TAB_RECENT ){
				// signal which row id was clicked
				mLongClickRowId = (int)rowId;
				// create and show menu for item
				showDialog( DIALOG_ID_RECENT_ITEM_OPTIONS );
			} 
			else $return = false;
			
			return $return;
        } // onItemLongClick
		
	} // public class ListItemClickHandler implements 

}
