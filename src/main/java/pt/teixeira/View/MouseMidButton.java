package pt.teixeira.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MouseMidButton extends View implements View.OnTouchListener {
	/** debugging flag and tag **/
	private final boolean debug = false;
	private final String TAG = ">>MOUSE WHEEL VIEW<<";

	/**
	 * Number of pixels the touch in the TOUCH base
	 * should drift before no longer considered vertical.
	 */
	private int mDriftOffset = 30;
	
	static final int SENSIVITY_LOW = 0;
	static final int SENSIVITY_MID = 1;
	static final int SENSIVITY_HIGH = 2;
	
	/**
	 * The default LOW matches the initial drift of 30.
	 */
	private int mSensivity = SENSIVITY_LOW;
	
	/* wheel components states */
	/** No UI component on Screen **/
	public static final int HANDLE_TYPE_NONE = 0;
	
	/** Simple line sketch **/
	public static final int HANDLE_TYPE_SIMPLE = 1;
	
	/** Bitmap for the wheel **/
	public static final int HANDLE_TYPE_COMPLEX = 2;
	
	/** What type of handle should the user see on the screen **/
	private int mHandleType = HANDLE_TYPE_COMPLEX;

	
	/* Listeners */
	/** Listener to scroll events **/
	private MouseWheelScrollListener mMouseScrollListener = null;

	/** Listener to Click **/
	private MouseClickListener mMouseClickListener = null;
	
	/** Gesture detector for mouse wheel **/
	private GestureDetector mVerticalScrollDetector = null;

	/* Handle components */
	/** Pencil to paint the handler **/
	private Paint mTouchPointBrush = null;

	/** Last point touched on the Screen **/
	private Point mLastTouchPoint = null;

	private boolean mIsButtonDown = false;
	
	private int mMouseDownCounter = 0;
	
	public MouseMidButton(Context context) {
		super(context);

		init();
	}

	public MouseMidButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public MouseMidButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	Bitmap mHandlerBmp = null;
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/* draw movable points line */
		if (mLastTouchPoint != null) {
			
			if (mHandleType == HANDLE_TYPE_COMPLEX) {
				// The bitmap is centred horizontally, its bottom edge at the last touch y.
				canvas.drawBitmap(mHandlerBmp, getMeasuredWidth() / 2 - mHandlerBmp.getWidth() / 2, 
						mLastTouchPoint.y - mHandlerBmp.getHeight(),
						null);
				
			} else if (mHandleType == HANDLE_TYPE_SIMPLE) {
				// This is a 40 px line centred horizontally at the touch height.
				canvas.drawLine(getMeasuredWidth() / 2 - 20, mLastTouchPoint.y, getMeasuredWidth() / 2 + 20,
						mLastTouchPoint.y, mTouchPointBrush);
			}
		}
	}

	/**
	 * Initializes the View.
	 */
	private void init() {
		
		mMouseScrollListener = null;

		mMouseClickListener = null;

		setOnTouchListener(this);

		// create gesture detector to detect scroll events

		mVerticalScrollDetector = new GestureDetector(new VerticalScrollObserver());

		// initializes paint objects
		mTouchPointBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTouchPointBrush.setColor(Color.DKGRAY);
		mTouchPointBrush.setStrokeWidth(2);
		
		/* load scroller button picture */
		mHandlerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.scrollbar_handle);

	}

	/**
	 * A callback to NOTIFY user input on scroll event.
	 * 
	 */
	public interface MouseWheelScrollListener {

		/**
		 * Notify a change on scroll wheel.
		 * 
		 * @param quantity
		 *            Number of wheel ticks
		 * @param isScrollUp
		 *            Up or down
		 */
		void onMouseWheelScroll(int quantity, boolean isScrollUp);

	}
	
	public interface MouseClickListener {
		void OnMouseClick(boolean press);
		
	}

	/**
	 * Assigns a Scroll event.
	 * 
	 * @param newListener
	 *            Scroll event caller Callback.
	 */
	public void setOnMouseWheelScrollListener(MouseWheelScrollListener newListener) {
		mMouseScrollListener = newListener;
	}

	/**
	 * Assigns a Click event
	 * 
	 * @param newListener
	 */
	public void setOnMouseClickListener(MouseClickListener newListener) {
		mMouseClickListener = newListener;
	}
	
	/**
	 * Define the type of handle should the user see
	 * 
	 * @param type
	 *            HANDLE_TYPE_COMPLEX, HANDLE_TYPE_SIMPLE or HANDLE_TYPE_NONE.
	 *            The type defines which graphics will be fetched on screen
	 */
	public void setHandleType(int type) {
		// Values outside NONE..COMPLEX are ignored and the previous type is kept.
		if (type >= HANDLE_TYPE_NONE && type <= HANDLE_TYPE_COMPLEX) {
			mHandleType = type;
		}
	}
	
	/**
	 * Retrieves the defined handler.
	 * @return handle type.
	 */
	public int getHandlerType() {
		return mHandleType;
	}
	
	/**
	 * Defines sensivity of sroll (FAST or Slow)
	 * 
	 * @param sensivity
	 * 			SENSIVITY_LOW, SENSIVITY_MID or SENSIVITY_HIGH
	 */
	public void setSensivity(int sensivity) {
		mSensivity = sensivity;
		// A smaller drift makes the vertical check stricter; an unknown value is stored but leaves
		// the drift unchanged.
		switch (sensivity) {
		case SENSIVITY_LOW:
			mDriftOffset = 30;
			break;
		case SENSIVITY_MID:
			mDriftOffset = 15;
			break;
		case SENSIVITY_HIGH:
			mDriftOffset = 5;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Gets the current input sensivity
	 * @return sensivity value
	 */
	public int getSensivity() {
		return mSensivity;
	}
	
	/**
	 * Obtains scroll events to handle it.
	 * 
	 * @see VerticalScrollObserver#onScroll(MotionEvent e1, MotionEvent e2,
	 *      float distanceX, float distanceY)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;

		/* handle if is a long click */
		if (mIsButtonDown) {
			// This counts touch events, not time: the press is reported on the sixth event after
			// ACTION_DOWN unless a scroll intervenes.
			mMouseDownCounter++;
			if (mMouseDownCounter > 5) {
				/* notify button pressed */
				if (mMouseClickListener != null) {
					mMouseClickListener.OnMouseClick(true);
				}

				
				// The reset means the press is reported only once per hold.
				mIsButtonDown = false;
				mMouseDownCounter = 0;
			}
		}
		
		/* handle vertical scroll on screen */
		if (mVerticalScrollDetector.onTouchEvent(event)) {
			/* vertical scroll captured */
			mIsButtonDown = false;
			// A scroll cancels a pending long press and reports a release.
			mMouseDownCounter = 0;
			if (mMouseClickListener != null) {
				mMouseClickListener.OnMouseClick(false);
			}
		} else {
			/* handle single touch */
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				/* A simple touch */
				mIsButtonDown = true;
				break;
			case MotionEvent.ACTION_UP:
				/* touch ended */

				/* invalidate view */
				mLastTouchPoint = null;
				invalidate();
				
				mIsButtonDown = false;
				mMouseDownCounter = 0;
				// The release is reported on every ACTION_UP, even when no press was sent.
				if (mMouseClickListener != null) {
					mMouseClickListener.OnMouseClick(false);
				}
				break;

			default:
				// Returning false leaves other actions unconsumed by this listener.
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Private Class to capture Scroll events. Points to the MouseWheelScrollListener.
	 * 
	 */
	private class VerticalScrollObserver extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Maximum number of ticks allowed to be used in on scroll event. Ticks
		 * above this value are clamped to it.
		 */
		private static final int MAX_TICKS_ALLOWED = 99;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean isUpMove = false;

			// The drift is measured from the gesture start e1, not the previous event; more than
			// mDriftOffset px sideways is not a wheel scroll.
			try {
				/* handle horizontal distance to check vertical scroll */
				if (Math.abs(e1.getX() - e2.getX()) > mDriftOffset) {
					return false;
				}

				/* handle the direction of the movement */
				int distanceInt = (int) distanceY;

				// distanceY is the previous y minus the current y, so a positive value means the
				// finger moved up.
				isUpMove = (distanceInt > 0);
				// Each tick is 10 px: distanceY 37.8 truncates to 37, giving 3 ticks. A move under
				// 10 px still notifies with 0 ticks.
				int ticks = Math.abs(distanceInt) / 10;

				/* if more than MAX_TICKS_ALLOWED, clamp */
				if (ticks > MAX_TICKS_ALLOWED) {
					ticks = MAX_TICKS_ALLOWED;
				}

				/* warns callback to handle scroll */
				if (mMouseScrollListener != null) {

					mMouseScrollListener.onMouseWheelScroll(ticks, isUpMove);

				}
				// This is stored so onDraw draws the handle under the finger.
				mLastTouchPoint = new Point((int) e2.getX(), (int) e2.getY());
				invalidate();

			} catch (Exception e) {
				/* error handling event: ignored */
			}

			// true is returned even after a swallowed exception, so onTouch treats the event as a
			// scroll.
			return true;
		}
	}
}
