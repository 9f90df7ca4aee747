package pt.teixeira.BlueServerActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites are kept as one ';'-separated string under the preference key FILES_FAVS_LIST. The
 * static fields track play-all position, and Index -1 means there is no current track.
 */
public class FaveFilesHandler {

	// Debugging
	private static final boolean D = false;

	private static String mFavesList = "";
	
	private static List<String> mFavesPaths = new ArrayList<String>();
	
	public static int Index= -1;
	public static boolean IsPlayingAll = false;
	public static boolean IsStoppedByUser = false;

	public static void addTrackToList(String fullFilePath, Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// The list is reloaded from preferences on every call, so the static copy follows the
		// stored value.
		mFavesList = prefs.getString("FILES_FAVS_LIST", "");
		
		// Present means a whole entry, between separators, not part of a longer path
		if ((";" + mFavesList + ";").contains(";" + fullFilePath + ";") || fullFilePath.equals("")) {
			return;
		}
		
		// A lone ";" counts as empty, so the first entry gets no leading separator: "" becomes
		// "/a.mp3", then "/a.mp3;/b.mp3".
		if (mFavesList.equals("") || mFavesList.equals(";")) {
			mFavesList = fullFilePath;
		} else {
			mFavesList += ";" + fullFilePath;
		}
		
		prefsEditor.putString("FILES_FAVS_LIST", mFavesList);
		prefsEditor.commit();
	}

	public static void removeTrackFromList(String fullFilePath, Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		mFavesList = prefs.getString("FILES_FAVS_LIST", "");
		
		// The separator removed with an entry depends on its position. A sole entry clears
		// everything, the first entry takes its trailing ';', and any other entry takes its
		// leading ';'. For example, "/a;/b" minus "/b" gives "/a". Entries match whole, so "/a"
		// leaves "/a.mp3;/ab" as it is.
		if ((";" + mFavesList + ";").contains(";" + fullFilePath + ";")) {
			if (mFavesList.length() == fullFilePath.length()) {
				// remove whole
				mFavesList = "";
			} else if (mFavesList.startsWith(fullFilePath + ";")) {
				// Remove first entry
				mFavesList = mFavesList.substring(fullFilePath.length() + 1);	
			} else {
				mFavesList = (mFavesList + ";").replace(";" + fullFilePath + ";", ";").replaceAll(";$", "");	
			}
			
			prefsEditor.putString("FILES_FAVS_LIST", mFavesList);
			prefsEditor.commit();
		}
	}
	
	public static String startPlayingAll(Context context) {
		mFavesPaths.clear();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mFavesList = prefs.getString("FILES_FAVS_LIST", "");
		
		if (!mFavesList.equals("")) {
			// split drops trailing empty strings, so a trailing ';' adds no empty path.
			String[] mSplit = mFavesList.split(";");
			for (String file: mSplit) {
				mFavesPaths.add(file);
			}
			Index = 0;
			IsPlayingAll = true;
			return mFavesPaths.get(Index);
		} else {
			Index = -1;
			IsPlayingAll = false;
			return "";
		}	
	}
	
	/*
	 * Very simple method to update the internal list of files to play.
	 * And put the new index to the one of the currently playing index.
	 * Cleared like this every time there is a change in the favorites selection.
	 * App will continue to play the same song but on the new list :D 
	 * In case the current track is no longer in the list => first one is returned
	 */
	public static String refreshFavesList(Context context) {
		
		// An Index of -1 or past the end throws here. The exception leaves currentPlaying empty,
		// so it matches no entry.
		String currentPlaying = "";
		try {
			currentPlaying = mFavesPaths.get(Index);
		} catch (Exception err) {}

		mFavesPaths.clear();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mFavesList = prefs.getString("FILES_FAVS_LIST", "");
		
		// Clear list, if there are things to play repopulate
		if (!mFavesList.equals("")) {
			String[] mSplit = mFavesList.split(";");
			for (String file: mSplit) {
				mFavesPaths.add(file);
			}
			Index = -1;

			// Run current list array to see if the current track is still there
			for (int j=0; j<mFavesPaths.size(); j++) {
				if (mFavesPaths.get(j).equals(currentPlaying)) {
					// if so return it to be played again.
					Index = j;
					return mFavesPaths.get(j);
				}
			}
			// If no current found, the list will advance to the first it has
			if (mFavesPaths.size() > 0){
				return mFavesPaths.get(0);
			}
		} else {
			// Else if empty just clear all
			IsPlayingAll = false;
			Index = -1;
		}	
		return "";
	}

	/**
	 * Returns null once after the user stopped playback, clearing that flag. Returns "" outside
	 * play-all mode. Otherwise it wraps from the last track back to index 0.
	 */
	public static String playNextTrack() {
		if (IsPlayingAll) {
			// refuse to advance when playback was stopped by the user
			if (IsStoppedByUser) {
				IsStoppedByUser = false;
				return null;
			}
			
			Index++;
			if (Index >= mFavesPaths.size()) {
				Index = 0;
			}
			
			return mFavesPaths.get(Index);
				
		} else {
			return "";
		}
	}
	
	public static String playPreviousTrack() {
		if (IsPlayingAll) {
			// Stepping back from index 0 wraps to the last track.
			Index--;
			if (Index < 0) {
				Index = mFavesPaths.size()-1;
			}
			return mFavesPaths.get(Index);
		} else {
			return "";
		}
	}

	public static void stopPlayingAll() {
		mFavesPaths.clear();
		IsPlayingAll = false;
		Index = -1;
	}
	
	public static int getItemsCount() {
		if (mFavesPaths == null) {
			return 0;
		}
		return mFavesPaths.size();
	}
}
