/*
 * Shows the strings passed in the launching intent as a list and returns the tapped row's position
 * to the caller. onCreate reads the list and applies the fullscreen preference. onResume attaches
 * an adapter that draws every entry with a faded music icon and no favourite toggle. A tap puts
 * the position under EXTRA_PLAYLIST_INDEX, sets RESULT_OK and finishes, so the caller reads the
 * choice in its activity-result callback.
 */
package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import pt.teixeira.R;
import pt.teixeira.Util;

public class PlaylistDisplayActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = "Playlist Activity";
	private static final boolean D = false;

	public static final String EXTRA_PLAYLIST_DATA = "EXTRA_PLAYLIST_DATA";
	public static final String EXTRA_PLAYLIST_INDEX = "EXTRA_PLAYLIST_INDEX";
	
	private ListView mPlaylistView = null;	
	ArrayList<String> mPlaylistArray = new ArrayList<String>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // show default layout
        setContentView(R.layout.player_playlist);
    	// Replaces the empty list made at the field with the caller's list, so the rows shown are
    	// these strings in this order.
    	mPlaylistArray = getIntent().getStringArrayListExtra(EXTRA_PLAYLIST_DATA);

    	mPlaylistView = (ListView)findViewById(R.id.playlistData);

    	// User Preferences
    	boolean setFullscreen;
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Fullscreen is on when the preference has never been saved; when it is false nothing is
		// called, so the window keeps its default flags.
		setFullscreen = settings.getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
		if (setFullscreen) {
			Util.updateFullscreenStatus(true, this);
		}
    }

	@Override
	public void onResume() {
		super.onResume();

		// A fresh adapter is built on every resume, so the rows match mPlaylistArray as it is at
		// that moment.
		mPlaylistView.setAdapter(new ListItemAdapter(this, mPlaylistArray));
		mPlaylistView.setOnItemClickListener(this);
	}
	
	class ListItemAdapter extends ArrayAdapter<String> {
		// local list reference 
		List<String> mmData = null;
		
		public ListItemAdapter(Context context, List<String> mFilesArray) 
		{
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// ArrayAdapter's default view.
			super(context, 0, mFilesArray);
			
			// save the list
			mmData = mFilesArray;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// convertView is ignored, so a new row is inflated for every position drawn.
			LayoutInflater inflater = getLayoutInflater();
			
			// create UI list item
			View mView = inflater.inflate(R.layout.list_item_view, parent, false);

			// put full text
			TextView label = (TextView) mView.findViewById(R.id.list_item_text);
			label.setText(mmData.get(position));
	
			ImageView icon = (ImageView) mView.findViewById(R.id.list_item_icon);
			// 0x7f is 127 of a possible 255, about half opacity.
			icon.setAlpha(0x7f);// half transparency for faded look
			icon.setImageResource(R.drawable.my_icon_music);

			// hide the favourite toggle, not needed in this action
			ToggleButton fave = (ToggleButton)mView.findViewById(R.id.list_item_fave);
			fave.setVisibility(View.GONE);
			
			return mView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent data = new Intent();
		// The position is also the index into mPlaylistArray, because the adapter shows the list
		// in its own order.
		data.putExtra(EXTRA_PLAYLIST_INDEX, position);
		setResult(Activity.RESULT_OK, data);

		finish();
	}
}
