/*
 * Static helpers for Android apps: network and sensor checks, screen orientation, soft keyboard,
 * music volume, URL reachability and window fullscreen flags. Most checks come in pairs that take
 * either an Activity or a Context; each pair does the same work and gets the system service from
 * whichever object is passed. None keeps any state between calls.
 */
package pt.teixeira;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.net.URL;
import java.util.List;

public class Util {

	public static boolean checkInternetConnection(Activity main) {
		ConnectivityManager conMgr = (ConnectivityManager) main
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// This is true only when an active network exists and reports itself both available and
		// connected; each of the three calls queries the manager again.
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean isProximitySensorAvailable(Activity mainActivity) {
		SensorManager mSensorManager = (SensorManager) mainActivity
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = mSensorManager
				.getSensorList(Sensor.TYPE_PROXIMITY);
		// Any sensor of this type counts; an empty list means the device has none.
		return (sensorList.size() != 0);
	}
	public static boolean isProximitySensorAvailable(Context mainActivity) {
		SensorManager mSensorManager = (SensorManager) mainActivity
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = mSensorManager
				.getSensorList(Sensor.TYPE_PROXIMITY);
		return (sensorList.size() != 0);
	}

	public static boolean isOrientationSensorAvailable(Activity mainActivity) {
		SensorManager mSensorManager = (SensorManager) mainActivity
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = mSensorManager
				.getSensorList(Sensor.TYPE_ORIENTATION);
		return (sensorList.size() != 0);
	}

	public static boolean isOrientationSensorAvailable(Context mainActivity) {
		SensorManager mSensorManager = (SensorManager) mainActivity
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = mSensorManager
				.getSensorList(Sensor.TYPE_ORIENTATION);
		return (sensorList.size() != 0);
	}

	public static int getScreenOrientation(Activity main) {
		int orientation = 0;
		Display getOrient = main.getWindowManager().getDefaultDisplay();

		/*
		 * Screen orientation Either square, portrait or landscape
		 */
		if (getOrient.getWidth() == getOrient.getHeight()) {
			// Equal sides give square; otherwise the shorter side decides. For example, 480x800
			// gives portrait and 800x480 gives landscape, so the answer follows the current
			// rotation.
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	public static int getScreenOrientation(Context main) {
		int orientation = 0;
		// The Context overload reaches the display through the window service instead of the
		// activity's own window manager.
		Display getOrient = ((WindowManager) main.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		/*
		 * Screen orientation Either square, portrait or landscape
		 */
		if (getOrient.getWidth() == getOrient.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	public static void showSoftKeyboard(EditText pText, Activity container) {
		InputMethodManager mgr = (InputMethodManager) container
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(pText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static float adjustSoundStreamLevel(float vol, Context container) {
		AudioManager am = (AudioManager) container.getSystemService(Context.AUDIO_SERVICE);
		int volume_level;
		// vol is a fraction of the maximum, and the cast truncates. For example, vol 0.5 with a
		// maximum of 15 gives 7.5, which becomes 7. Values above 1 are clamped to the maximum by
		// the next check; values below zero are not clamped here.
		volume_level = (int) (vol * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		if (volume_level > am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
			volume_level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level,
				AudioManager.FLAG_VIBRATE);

		// Returns the level actually set as a fraction, so 7/15 gives about 0.467 rather than the
		// 0.5 asked for.
		float volFactor = (float) volume_level
				/ (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return volFactor;
	}

	public static boolean urlExists(String url) {
		boolean toReturn = false;
		try {
			// Any exception, a malformed URL or a failed open, leaves the result false. Opening
			// the stream makes a real connection, so the calling thread waits until it succeeds or
			// fails.
			URL thisUrl = new URL(url);
			// The stream is closed at once, so its connection is not left open
			thisUrl.openStream().close();
			// If no exception was thrown, the URL is valid
			toReturn = true;
		} catch (Exception e) {
		}
		return toReturn;
	}
	/**
	 * Simple function to change activity=>theme fullscreen status
	 * 
	 * @param isFullscreen whether the window should be fullscreen
	 * @param mContext     activity whose window is changed
	 */
	public static void updateFullscreenStatus(boolean isFullscreen, Activity mContext) 
	{
	    // Each branch sets one flag and clears its opposite, so the window never carries both
	    // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN after this call.
	    if (isFullscreen) 
	    {
	    	mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    	mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    }
	    else 
	    {
	    	mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
	    	mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    }
	}
}
