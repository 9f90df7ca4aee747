package pt.teixeira.blueapps.BlueBabyMonitorLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import pt.teixeira.BlueServerActivity.BlueBabyMonitorActivity;
import pt.teixeira.Util;

public class SplashScreen extends Activity{

	// The pending launch, cancelled when the splash pauses
	private Thread mLauncher = null;

	@Override
	public void onCreate (Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.splash_screen);
		
		// Defaults to full screen when unset.
		boolean isFullScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);

		if (isFullScreen)
			Util.updateFullscreenStatus(true, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// don't respond to keyback when the splash screen is running
		return true; 
	}
	
	@Override
	public void onResume (){
		super.onResume();
		
		// Every resume starts a new delayed launch, and a pause cancels it; sleeping here keeps the
		// splash up two seconds without blocking the UI thread.
		mLauncher = new Thread(new Runnable(){
			@Override
			public void run() {
				/* Threads have unhandled excepltions. Make sure we don't
				 * die by catching this exception. 
				 */
				try{
					// An interrupt comes from onPause and cancels the launch.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				
				// next, launch main application activity
				Intent nextTask = new Intent (getApplicationContext(), BlueBabyMonitorActivity.class);
				nextTask.putExtra("EXTRA_APP_NAME", 13);
				SplashScreen.this.startActivity(nextTask);
				SplashScreen.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				
				
				// Finishing keeps the splash off the back stack.
				finish();
			}
		});
		mLauncher.start();
	}

	@Override
	public void onPause (){
		super.onPause();
		mLauncher.interrupt();
	}
}
