/*
 * Draws a fixed black ring and a small red dot at the touch position, and turns finger moves into
 * offsets from the ring's center. onMeasure, or failing that the first onDraw, computes the center
 * and radius from the measured size. onTouchEvent moves the dot and reports offsets to the
 * registered listener only while the finger is inside the radius. On release or cancel it puts the
 * dot back at the center, and every touch change calls invalidate so onDraw repaints the dot at
 * mTouchPoint.
 */
package pt.teixeira.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a circle with a red dot that follows the finger and springs back to the center on release.
 * Touch offsets inside the circle go to a TrackballMoveListener.
 */
public class TrackBall extends View
	{ 

	private final static String TAG_TOUCH = "WHEEL_TOUCH";
	private final static String TAG_MEASURE = "WHEEL_MEASURE";
	private final static String TAG_DRAW = "WHEEL_ONDRAW";
	private final static String TAG_GENERAL = "WHEEL_GENERAL";
	
	
		
	/**
	 * Degrees per radian, 180 divided by pi; getAngle multiplies acos results by it.
	 */
	private final static double RAD_TO_DEGREE_FACTOR = 57.29577951308232;
	/**
	 * Gates the debug logging; the plain Log calls in init and the geometry helpers run
	 * regardless.
	 */
	private final static boolean D = true;
	private Paint	mPointerPaint = null;
	private Paint	mCirclePaint = null;
	
	private Bitmap	mPointerBmp = null;
	
	boolean mIsMoving= false;
	
	/**
	 * Radius of the drawn ring and the limit for reported offsets; 0 means the geometry has not
	 * been computed yet, which onDraw checks.
	 */
	float mMaxRadius = 0f;
	
	PointF	mCenterPoint = null;
	PointF	mTouchPoint = new PointF( 0, 0);
	/**
	 * Last touch as an offset from the center, e.g. center (100,100) and touch (130,60) give
	 * (30,40).
	 */
	PointF	mTrackballPoint = new PointF( 0, 0);
	int		mMoveCounter = 0;

	TrackballMoveListener mTrackballMove = null;
	
	int	mLastMeasuredHeight = 0;
	int mLastMeasuredWidth = 0;
	
	public TrackBall( Context c)
		{
		super( c);
		init();
		}
	
	public TrackBall( Context c, AttributeSet attrs)
		{
		super( c, attrs);
		initCustomAttributes( c, attrs);
		init();
		} 
	
	public TrackBall( Context c, AttributeSet attrs, int defStyle)
		{
		super( c, attrs, defStyle);
		initCustomAttributes( c, attrs);
		init();
		}
	
	
	/**
	 * Compares the raw measure-spec ints rather than the resulting sizes; the stored values start
	 * at 0, so a first pass with nonzero specs recomputes.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec)
		{
		Log.d( TAG_MEASURE, ">> ON MEASURE EXECUTED");
				
		super.onMeasure( widthMeasureSpec, heightMeasureSpec);

		// recompute geometry only when the measure specs change
		if( mLastMeasuredHeight != heightMeasureSpec || mLastMeasuredWidth != widthMeasureSpec )
			{
			if( D) { Log.d( TAG_MEASURE, "adjust radius and dimension values: \n LAST H=" + mLastMeasuredHeight + " W=" + mLastMeasuredWidth + "\n NEW H=" + heightMeasureSpec + " W=" + widthMeasureSpec); }
			mCenterPoint = getCenterPoint();
			mMaxRadius = getMaxAllowedRadius();
			// the dot starts at the new center, a copy as at touch up
			mTouchPoint = new PointF( mCenterPoint.x, mCenterPoint.y);
			}
		
		
		mLastMeasuredHeight = heightMeasureSpec;
		mLastMeasuredWidth = widthMeasureSpec;
		}
	
	@Override
	public void onDraw( Canvas canvas)
		{
		if( D) { Log.d( TAG_GENERAL, ">> ONDRAW started"); }
		// Fallback for when no measure pass has set the geometry; the red dot then starts at the
		// center.
		if( mCenterPoint == null || mMaxRadius == 0f )
			{
			mCenterPoint = getCenterPoint();
			mMaxRadius = getMaxAllowedRadius();
			mTouchPoint = mCenterPoint;
			if( D) { Log.e(TAG_DRAW, "adjust radius and dimension values"); }
			}

		// Dot of radius 10 at the finger, drawn before the ring so the ring's stroke paints over
		// it where they overlap.
		canvas.drawCircle( mTouchPoint.x, mTouchPoint.y, 10, mPointerPaint);
		
		canvas.drawCircle( mCenterPoint.x, mCenterPoint.y, mMaxRadius, mCirclePaint);
		
		if( D) { Log.e(TAG_GENERAL, ">> ONDRAW ended"); }
		}
	
	
	@Override
    public boolean onTouchEvent( MotionEvent event)
    	{
		boolean	bProcessed = true;
		
		switch( event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if( D) { Log.e( TAG_TOUCH, "touch down"); }
				mIsMoving = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if( D) { Log.e( TAG_TOUCH, "touch up"); }
				mIsMoving = false;
				
				mTouchPoint = new PointF( mCenterPoint.x, mCenterPoint.y);
				invalidate();
				
				break;
			case MotionEvent.ACTION_MOVE:
	        	if( D) { Log.e( TAG_TOUCH, "move"); }
				mTouchPoint = new PointF( event.getX(), event.getY());

				if( D) { Log.e( TAG_TOUCH, "move 1 : touchPoint = " + String.valueOf( mTouchPoint.x) + "," + String.valueOf( mTouchPoint.y)); }

				// position relative to the center, with the y axis pointing up
				mTrackballPoint = new PointF( event.getX() - mCenterPoint.x, -1 * ( event.getY() - mCenterPoint.y));
				if( D) { Log.e( TAG_TOUCH, "move 2 : trackPoint = " + String.valueOf( mTrackballPoint.x) + "," + String.valueOf( mTrackballPoint.y));}
	        			
				double radiusTouched = Math.sqrt( Math.pow( mTrackballPoint.x, 2) + Math.pow( mTrackballPoint.y, 2));
				if( D) { Log.e( TAG_TOUCH, "move 3 : radius = " + String.valueOf( radiusTouched)); }
				
	        	// Offsets at or beyond the radius are not reported, but the dot still follows the
	        	// finger outside the ring; with a radius of 90 the (30,40) offset has length 50
	        	// and is passed on as ints.
	        	if( radiusTouched < mMaxRadius )
	        		{
	    			if( mTrackballMove != null )
	    				{
	    				mTrackballMove.onTrackBallMove( (int)( mTrackballPoint.x), (int)( mTrackballPoint.y));
	    				}
	        		}
	        	else
	        		{
	        		if( D) { Log.e( TAG_TOUCH, String.valueOf( getAngle( mTouchPoint))); }
	        		}
	        	
	        	invalidate();
				
				break;
			default:
				// Other actions go to View's default handling and its result is returned.
				bProcessed = super.onTouchEvent( event);
				break;
				
			}
		
		return bProcessed;
    	}
	
	/**
	 * The attribute constructors call this after initCustomAttributes, so the paints are set up
	 * last.
	 */
	void init()
		{
		Log.e( TAG_GENERAL, "methos init executed"); 
		mPointerPaint = new Paint();
		mPointerPaint.setColor( Color.RED);
		
		mCirclePaint = new Paint();
		mCirclePaint.setColor( Color.BLACK);
		mCirclePaint.setStrokeWidth( 5);
		mCirclePaint.setStyle( Style.STROKE);

		
		Log.e( TAG_GENERAL, "methos init ended");
		}

	void initCustomAttributes( Context c, AttributeSet attrs)
		{
		}
	
	/**
	 * Radius is 90% of half the smaller measured side, e.g. 200 by 300 gives 200 * 0.9 / 2 = 90;
	 * it is 0 before the view is measured.
	 */
	private float getMaxAllowedRadius()
		{
		Log.e( TAG_GENERAL, "method getWheelradius started");
		float	maxDim;
		
		int	w = getMeasuredWidth();
		int	h = getMeasuredHeight();
				
		maxDim = ( w < h ? w : h);
		
		Log.e( TAG_GENERAL, "method getWheelradius ended");
		return maxDim * 0.9f / 2f;
		}
	
	/**
	 * Integer division floors odd sizes, e.g. width 201 gives x = 100.
	 */
	private PointF getCenterPoint()
		{
		Log.e( TAG_GENERAL, "method getWheelCenterpoint started");
		int	w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		Log.e( TAG_GENERAL, "method getWheelCenterpoint ended");
		return new PointF( w / 2, h / 2);
		}

	/**
	 * Angle in degrees, 0 to 180, between the point's vector and the positive x axis, from acos of
	 * x over its length; the sign of y is not used, so points mirrored across the x axis get the
	 * same angle.
	 */
	private float getAngle( PointF point)
		{
		double	radiusTouched = Math.sqrt( Math.pow( point.x, 2) + Math.pow( point.y, 2));
		float	angle = 0f;
		
		angle = (float) ( Math.acos( point.x / radiusTouched) * RAD_TO_DEGREE_FACTOR);

		Log.e(TAG_GENERAL, "ANGLE = " + angle + " >> (x,h) = (" + point.x + "," + radiusTouched + ")");
		return angle;
		}
	
	
	
	/**
	 * Receives integer offsets from the center, y positive upward, on each move inside the ring.
	 */
	public interface TrackballMoveListener
		{
		public void onTrackBallMove( int x, int y);
		}
	public void setOnTrackballMoveListener( TrackballMoveListener listener)
		{
		Log.e( TAG_GENERAL, "set listener for wheel change");
		mTrackballMove = listener;
		}

	}
