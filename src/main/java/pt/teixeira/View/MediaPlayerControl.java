package pt.teixeira.View;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compound view of the media player remote: a WheelController with the player state in its
 * middle, over the current and total track time. A click on the wheel's button toggles play (3)
 * and pause (2), a long press stops (1), and turning the wheel changes the track time. The
 * current time blinks while paused.
 */
public class MediaPlayerControl extends LinearLayout implements WheelController.WheelButtonClickListener,
		WheelController.WheelScrollListener {
	private static final String TAG = "MEDIA_PLAYER_CONTROL";
	private static final boolean D = false;

	// Seconds of track time per degree of wheel turn (0: smooth, 1: fast)
	private static final int[] SCROLL_SECONDS_PER_DEGREE = {1, 5};
	private static final String[] STATE_NAMES = {"", "STOP", "PAUSE", "PLAY"};

	WheelController mWheel = null;
	TextView mState = null;
	TextView mChrono = null;
	TextView mTotalTime = null;

	Handler mHandler = null;
	Vibrator mVibrator = null;
	OnStateChangedListener mListener = null;
	PauseNotifyBlinkThread mBlinkThread = null;

	// 1 stop, 2 pause, 3 play; read by the activity's demo thread too
	volatile int mPlayerState = 1;
	int mScrollSpeed = 0;
	boolean mVibrate = true;
	int mChronoColor = Color.WHITE;

	public MediaPlayerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(
				android.content.Context.LAYOUT_INFLATER_SERVICE);
		l.inflate(R.layout.media_player_view, this, true);
		init();
	}

	void init() {
		mWheel = (WheelController) findViewById(R.id.wheelControl);
		mState = (TextView) findViewById(R.id.stateInfoArea);
		mChrono = (TextView) findViewById(R.id.chrono);
		mTotalTime = (TextView) findViewById(R.id.totalTime);
		mChronoColor = mChrono.getCurrentTextColor();

		mWheel.setOnPushButtonClickListener(this);
		mWheel.setOnWheelScrollListener(this);

		// Bound to the constructing (UI) thread, so the blink thread's colour changes run there
		mHandler = new Handler();
		mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		resetCurrentTime();
	}

	/**
	 * Ends the pause blinking. Any exception is swallowed.
	 */
	public void finalize() {
		try {
			mBlinkThread.interrupt();
		} catch (Exception e) {
		}
		mBlinkThread = null;
	}

	public interface OnStateChangedListener {
		/** The user changed the state: 1 stop, 2 pause, 3 play. */
		void onStateChanged(int newState);
		/** The user turned the wheel: seconds to move the track time, negative backwards. */
		void onTimeChanged(int value);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the state without telling the listener, so states reported by the PC are not sent
	 * back. Values other than 1, 2 and 3 are kept and shown as no state.
	 */
	public void setState(int state) {
		mPlayerState = state;
		mState.setText(state >= 1 && state <= 3 ? STATE_NAMES[state] : "");
		if (state == 2) {
			if (mBlinkThread == null) {
				mBlinkThread = new PauseNotifyBlinkThread(this);
				mBlinkThread.start();
			}
		} else {
			finalize();
		}
	}

	public int getState() {
		return mPlayerState;
	}

	public void resetCurrentTime() {
		setCurrentTimeText(0);
	}

	public void setTotalTimeText(String text) {
		mTotalTime.setText(text);
	}

	/** Shows a time in seconds as mm:ss. */
	public void setCurrentTimeText(int time) {
		mChrono.setText(String.format("%02d:%02d", time / 60, time % 60));
	}

	/** Puts the wheel's handle at the angle in degrees, clockwise from 3 o'clock. */
	public void setWheelPosition(int position) {
		mWheel.setWheelAnglePosition(position);
	}

	public void setVibrationState(boolean enabled) {
		mVibrate = enabled;
	}

	/** 0 smooth, 1 fast. */
	public void setScrollSpeed(int speed) {
		mScrollSpeed = speed;
	}

	void changeState(int newState) {
		if (D) Log.d(TAG, "state " + mPlayerState + " -> " + newState);
		setState(newState);
		if (mVibrate) mVibrator.vibrate(50);
		if (mListener != null) mListener.onStateChanged(newState);
	}

	public void onWheelButtonClicked() {
		changeState(mPlayerState == 3 ? 2 : 3);
	}

	public void onWheelButtonLongClicked() {
		changeState(1);
	}

	public void onWheelScrolled(boolean clockWise, int distance) {
		int seconds = distance * SCROLL_SECONDS_PER_DEGREE[mScrollSpeed == 1 ? 1 : 0];
		if (mListener != null) mListener.onTimeChanged(clockWise ? seconds : -seconds);
	}

	public void onWheelAnglePositionChanged(int position) {
	}

	/**
	 * Blinks the current time while paused: the colour changes every half second and is set on
	 * the UI thread by PauseNotifyColorRunnable. An interrupt ends it with the normal colour.
	 */
	class PauseNotifyBlinkThread extends Thread {
		final MediaPlayerControl mp;
		volatile int textColor;

		PauseNotifyBlinkThread(MediaPlayerControl control) {
			mp = control;
			textColor = control.mChronoColor;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(500);
					textColor = (textColor == mp.mChronoColor) ? Color.TRANSPARENT : mp.mChronoColor;
					mp.mHandler.post(new PauseNotifyColorRunnable(this));
				}
			} catch (InterruptedException e) {
				textColor = mp.mChronoColor;
				mp.mHandler.post(new PauseNotifyColorRunnable(this));
			}
		}
	}
}
