/*
 * Inflates a touch-panel layout and turns its touches into listener callbacks. Drags on the pad
 * area become move deltas, and taps become single or double clicks. Vertical drags on the scroll
 * strip become tick counts with a direction, and presses on four arrow images become arrow clicks.
 * A single onTouch receives touches from every child view and dispatches by view id, either to one
 * of two gesture detectors or to the arrow logic. Holding an arrow starts a background thread
 * that, after one second, posts a repeat click to the UI thread every 100 ms until release; the
 * thread and onTouch share a down flag guarded by a lock.
 */
package pt.teixeira.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MousePad extends LinearLayout implements View.OnTouchListener {
	private static final String TAG_PAD = "MOUSE_PAD";
	private static final boolean D = false;
	/**
	 * Result of onMouseButtonClick for a view that matches neither mouse button; no callback is
	 * made for it.
	 */
	private static final int BUTTON_NONE = -1;
	public static final int BUTTON_MOUSE_LEFT = 0;
	public static final int BUTTON_MOUSE_RIGHT = 1;
	public static final int BUTTON_ARROW_UP = 10;
	public static final int BUTTON_ARROW_LEFT = 11;
	public static final int BUTTON_ARROW_RIGHT = 12;
	public static final int BUTTON_ARROW_DOWN = 13;
	public static float PAD_SPEED_LOW = 1.5f;
	public static float PAD_SPEED_DEFAULT = 1.0f;
	public static float PAD_SPEED_HIGH = 0.5f;

	Button mButtonLeft = null;
	Button mButtonRight = null;
	LinearLayout mButtonsArea = null;
	LinearLayout mMousePad = null;

	LinearLayout mScrollBar = null;
	LinearLayout mScrollBarLayout = null;
	GestureDetector mPadMoveDetector = null;
	GestureDetector mScrollBarDetector = null;

	ImageView mArrowUp = null;
	ImageView mArrowLeft = null;
	ImageView mArrowRight = null;
	ImageView mArrowDown = null;
	LinearLayout mArrowsArea = null;
	LinearLayout mArrowsAreaLayout = null;

	OnPadActionListener mPadActionListener = null;
	OnPadButtonClickListener mButtonClickListener = null;
	OnScrollBarActionListener mScrollBarActionListener = null;

	Context mContext = null;
	Handler mHandler = null;
	Bitmap mHandlerBmp = null;

	/**
	 * Set by the first arrow press and cleared by any arrow release. While it is true, other arrow
	 * presses start no callback and no thread, and the repeat loop keeps running.
	 */
	boolean mIsArrowButtonDown = false;
	// the arrow's repeat thread started last
	Thread mArrowRepeat = null;
	Point mLastTouchPoint = null;

	/**
	 * Lock shared by the UI-thread release and the repeat thread's check after each sleep.
	 */
	Object mSync = new Object();

	/**
	 * The layout is inflated into this view before init, because init looks the children up by id
	 * and would get nulls otherwise.
	 */
	public MousePad(Context context) {
		super(context);
		mContext = context;
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(
				android.content.Context.LAYOUT_INFLATER_SERVICE);
		l.inflate(R.layout.mouse_pad_view, this, true);
		init();
	}

	public MousePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(
				android.content.Context.LAYOUT_INFLATER_SERVICE);
		l.inflate(R.layout.mouse_pad_view, this, true);
		init();
	}

	/**
	 * Frees the scroll handle bitmap when this object is collected; any failure here is ignored.
	 */
	public void finalize() {
		try {
			mHandlerBmp.recycle();
		} catch (Exception e) {
		}
	}

	void init() {
		mButtonLeft = (Button) findViewById(R.id.leftButton);
		mButtonRight = (Button) findViewById(R.id.rightButton);
		mMousePad = (LinearLayout) findViewById(R.id.mousePad);
		mScrollBarLayout = (LinearLayout) findViewById(R.id.scrollBarLayout);
		mScrollBar = (LinearLayout) findViewById(R.id.scrollBar);
		mButtonsArea = (LinearLayout) findViewById(R.id.buttonsLayout);
		mArrowsAreaLayout = (LinearLayout) findViewById(R.id.arrowsPadLayout);
		mArrowsArea = (LinearLayout) findViewById(R.id.arrowsPad);

		mArrowUp = (ImageView) findViewById(R.id.arrowUp);
		mArrowLeft = (ImageView) findViewById(R.id.arrowLeft);
		mArrowRight = (ImageView) findViewById(R.id.arrowRight);
		mArrowDown = (ImageView) findViewById(R.id.arrowDown);

		mScrollBarLayout.setVisibility(View.VISIBLE);
		mArrowsAreaLayout.setVisibility(View.GONE);
		mButtonsArea.setVisibility(View.GONE);

		// The pad detector reports drags to PadMoveGestureHandler and taps to PadClickHandler.
		mPadMoveDetector = new GestureDetector(new PadMoveGestureHandler());
		mPadMoveDetector.setOnDoubleTapListener(new PadClickHandler());
		mScrollBarDetector = new GestureDetector(new ScrollBarGestureHandler());
		// A finger resting on the bar before it drags must not turn into a long press, which
		// would stop the drag's scrolling.
		mScrollBarDetector.setIsLongpressEnabled(false);

		mScrollBarLayout.setOnTouchListener(this);
		mMousePad.setOnTouchListener(this);
		mArrowUp.setOnTouchListener(this);
		mArrowLeft.setOnTouchListener(this);
		mArrowRight.setOnTouchListener(this);
		mArrowDown.setOnTouchListener(this);
		mArrowsArea.setOnTouchListener(this);

		// The Handler belongs to the constructing thread, the UI thread for a view, so clicks
		// posted by the repeat thread run there.
		mHandler = new Handler();
		mHandlerBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.scrollbar_handle);
	}

	/**
	 * onPadMove gets the detector's scroll distance truncated to int, and onPadClick gets 1 or 2.
	 */
	public interface OnPadActionListener {
		public void onPadMove(int distanceX, int distanceY);

		public void onPadClick(int type); // 1 single tap; 2 double tap
	}

	public interface OnPadButtonClickListener {
		public void onMousePadButtonClick(int mButtonId);

		public void onArrowButtonClick(int arrowButtonId);
	}

	/**
	 * positionScrolled is a tick count from 0 to 99, and isSpeedMoveUp is true when the detector's
	 * distanceY is positive, that is, when the finger moved up.
	 */
	public interface OnScrollBarActionListener {
		public void onScrollBarChange(int positionScrolled,
				boolean isSpeedMoveUp);
	}

	public void setOnPadActionListener(OnPadActionListener padActionListener) {
		mPadActionListener = padActionListener;
	}

	public void setOnPadButtonClickListener(
			OnPadButtonClickListener mousePadButtonClickListener) {
		mButtonClickListener = mousePadButtonClickListener;
	}

	public void setOnScrollBarActionListener(
			OnScrollBarActionListener scrollBarActionListener) {
		mScrollBarActionListener = scrollBarActionListener;
	}

	/**
	 * Maps the clicked view's id to a mouse button constant and reports it; any other view is
	 * ignored.
	 */
	public void onMouseButtonClick(View v) {
		int btnId = BUTTON_NONE;

		if (v.getId() == R.id.leftButton) {
			btnId = BUTTON_MOUSE_LEFT;
		} else if (v.getId() == R.id.rightButton) {
			btnId = BUTTON_MOUSE_RIGHT;
		}
		if (mButtonClickListener != null && btnId != BUTTON_NONE)
			mButtonClickListener.onMousePadButtonClick(btnId);
	}

	/**
	 * Takes a View visibility constant; if setting it throws, the row is shown instead.
	 */
	public void setMouseButtonsVisibility(int visibility) {
		try {
			mButtonsArea.setVisibility(visibility);
		} catch (Exception e) {
			mButtonsArea.setVisibility(View.VISIBLE);
		}
	}

	public void setScrollBarVisibility(int visibility) {
		try {
			mScrollBarLayout.setVisibility(visibility);
		} catch (Exception e) {
			mScrollBarLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the other two setters, a failure here hides the arrow pad.
	 */
	public void setArrowButtonsVisibility(int visibility) {
		try {
			mArrowsAreaLayout.setVisibility(visibility);
		} catch (Exception e) {
			mArrowsAreaLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.arrowUp) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_u_orange);
				// A second arrow pressed while one is held only changes its image. Its release
				// still clears the shared flag, which ends the first arrow's repeat as well.
				if (mButtonClickListener != null && mIsArrowButtonDown == false) {
					mIsArrowButtonDown = true;
					LongPressChecker thread = new LongPressChecker(
							BUTTON_ARROW_UP);
					thread.start();
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_UP);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A release or a cancelled touch clears it under the same lock the repeat thread
				// checks after each sleep, so no further click is posted once this runs.
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_u_white);
			}
		} else if (v.getId() == R.id.arrowLeft) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_l_orange);
				if (mButtonClickListener != null && mIsArrowButtonDown == false) {
					mIsArrowButtonDown = true;
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_LEFT);
					LongPressChecker thread = new LongPressChecker(
							BUTTON_ARROW_LEFT);
					thread.start();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_l_white);
			}
		} else if (v.getId() == R.id.arrowRight) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_r_orange);
				if (mButtonClickListener != null && mIsArrowButtonDown == false) {
					mIsArrowButtonDown = true;
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_RIGHT);
					LongPressChecker thread = new LongPressChecker(
							BUTTON_ARROW_RIGHT);
					thread.start();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_r_white);
			}
		} else if (v.getId() == R.id.arrowDown) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_d_orange);
				if (mButtonClickListener != null && mIsArrowButtonDown == false) {
					mIsArrowButtonDown = true;
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_DOWN);
					LongPressChecker thread = new LongPressChecker(
							BUTTON_ARROW_DOWN);
					thread.start();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
				((ImageView) v).setImageResource(R.drawable.my_icon_arrow_d_white);
			}
		} else if (v.getId() == R.id.arrowsPad) {
			// touches on the arrows pad background are only consumed
		} else if (v.getId() == R.id.scrollBarLayout) {
			// All events but UP reach the scroll detector, DOWN so that a drag is measured from
			// where it starts. DOWN and UP also toggle the half-transparent highlight.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mScrollBarDetector.onTouchEvent(event);
				mScrollBarLayout.setBackgroundColor(Color.argb(127, 255, 140, 0));
				break;
			case MotionEvent.ACTION_UP:
				mLastTouchPoint = null;
				mScrollBarLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
				break;
			default:
				mScrollBarDetector.onTouchEvent(event);
				break;
			}
		} else if (v.getId() == R.id.mousePad) {
			// The pad detector gets every event of the gesture, which it needs in order to time
			// single and double taps.
			mPadMoveDetector.onTouchEvent(event);
		}
		// Returning true for every view consumes each DOWN, which is what keeps the rest of the
		// gesture coming to this listener.
		return true;
	}

	/**
	 * Distances are measured since the previous scroll event and are positive when the finger
	 * moves left or up. The int cast drops fractions, so a 0.8 px step reports 0.
	 */
	class PadMoveGestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (mPadActionListener != null)
				mPadActionListener.onPadMove((int) distanceX, (int) distanceY);
			return true;
		}

	}

	/**
	 * onSingleTapConfirmed fires only after the double-tap timeout passes with no second tap, so a
	 * double tap reports one onPadClick(2) and no 1.
	 */
	class PadClickHandler implements GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (mPadActionListener != null)
				mPadActionListener.onPadClick(2); // 2 for double tap
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			// Returning false leaves the individual events inside a double tap unhandled.
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (mPadActionListener != null)
				mPadActionListener.onPadClick(1); // 1 for single tap
			return false;
		}

	}

	class ScrollBarGestureHandler extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Caps one step at 99 ticks, so the listener gets 0 to 99.
		 */
		private static final int MAX_TICKS_ALLOWED = 99;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			int scrollY = (int) distanceY;
			boolean isAdvanceMove = false;
			if (scrollY > 0)
				isAdvanceMove = true;
			try {
				// One tick per 10 px of the truncated distance. For example, 37.9 becomes 37 and
				// gives 3 ticks upward, while -250 gives 25 ticks down; steps under 10 px still
				// report 0 ticks.
				int ticks = Math.abs(scrollY) / 10;
				if (ticks > MAX_TICKS_ALLOWED)
					ticks = MAX_TICKS_ALLOWED;
				if (mScrollBarActionListener != null)
					mScrollBarActionListener.onScrollBarChange(ticks,
							isAdvanceMove);

			} catch (Exception e) {
			}
			return true;
		}

	}

	// Repeats the arrow click every 100 ms after the button has been held for a second
	class LongPressChecker extends Thread {
		/**
		 * Arrow constant that this thread repeats.
		 */
		private int mmId = BUTTON_NONE;

		/**
		 * Runs on the UI thread inside onTouch, so mArrowRepeat is only swapped there.
		 */
		public LongPressChecker(int id) {
			mmId = id;
			// A new arrow press ends the earlier arrow's repeat, so only the held arrow repeats.
			if (mArrowRepeat != null)
				mArrowRepeat.interrupt();
			mArrowRepeat = this;
		}

		@Override
		public void run() {
			try {
				// The flag was set by the press, so a release before this thread runs stops it.
				Thread.sleep(1000);
				// This unlocked read only controls the loop; the locked check after each sleep
				// decides whether a click is posted. A hold of 1.5 s posts repeats at about 1.1,
				// 1.2, 1.3, 1.4 and 1.5 s.
				while (mIsArrowButtonDown) {
					Thread.sleep(100);
					synchronized (mSync) {
						if (mIsArrowButtonDown == false)
							return;
					}
					// The click is posted so that the listener runs on the UI thread rather than
					// on this one.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mButtonClickListener.onArrowButtonClick(mmId);
						}
					});

				}
			} catch (InterruptedException e) {
			}
		}

	}
}
