/*
 * Draws a shaded ring with a small handle and a central push button, and turns touches into
 * scroll, angle and click callbacks. A touch inside half the outer radius presses the button, and
 * a helper thread turns a press held long enough into a long press. ACTION_UP reports a click if
 * the press is still pending, and syncLongClick makes the two outcomes exclusive. Moves on the
 * ring update mTouchAngle, which onDraw uses to rotate the handle and which later moves compare
 * with mTouchAngleOld to report scroll direction and distance.
 */
package pt.teixeira.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WheelController extends View
	{ 

	private final static String TAG_TOUCH = "WHEEL_TOUCH";
	private final static String TAG_MEASURE = "WHEEL_MEASURE";
	private final static String TAG_DRAW = "WHEEL_ONDRAW";
	private final static String TAG_GENERAL = "WHEEL_GENERAL";
	
	private final static double RAD_TO_DEGREE_FACTOR = 57.29577951308232;
	private final static boolean D = false;
	/**
	 * With 0.5 the ring covers the outer half of the radius and the button the inner half.
	 */
	private final static float WHEEL_WIDTH_FACTOR = 0.5f;
	private final static float MARGIN_3D = 0.1f; 
	private Paint	mWheelPaint = null;
	private Paint	mHandlePaint = null;
	private Paint	mButtonPressedPaint = null;
	
	boolean mIsWheelTouch = false;
	/**
	 * Set by a press inside the button; cleared by ACTION_UP, by moving onto the ring, or by the
	 * long-press thread, whose loop stops once it is false.
	 */
	boolean mIsButtonPressed = false;
	/**
	 * Set by the long-press thread and consumed by the next touch event.
	 */
	boolean	mIsButtonLongPress = false;
	
	int 	mWheelColorTouched = Color.DKGRAY;
	int 	mWheelColorNormal = Color.DKGRAY;
	
	int 	mButtonColorPressed = Color.DKGRAY;
	int 	mButtonColorNormal = Color.WHITE;
	
	float	mWheelOutterRadius = 0f;
	float	mWheelWidth = 0f;
	
	PointF	mWheelCenterPoint = null;
	PointF	mHandleCenterPoint = null;
	
	/**
	 * Handle angle in degrees from getHandleAngle, increasing clockwise on screen with 0 at the
	 * right and 90 straight down.
	 */
	float	mTouchAngle = 0f;
	float	mTouchAngleOld = 0f;
	/**
	 * Counts angle changes in one gesture so the first four are not reported; reset on ACTION_UP.
	 */
	int		mMoveCounter = 0;
	
	/**
	 * Colors pair by index with mWheelGradientPositions, so both arrays must keep the same length.
	 * Indices 5 and 6 paint the ring and switch between touched and normal colors. They are filled
	 * when the field is created and again once the custom attributes are read.
	 */
	int[]	mWheelGradientColors = { Color.DKGRAY, Color.LTGRAY, Color.BLACK, Color.BLACK, Color.WHITE, mWheelColorNormal, mWheelColorNormal, Color.WHITE, Color.BLACK};
	
	/**
	 * Fractions of the outer radius for each color; 0.6 and 0.9 bound the band that changes color
	 * on touch.
	 */
	float[]	mWheelGradientPositions = { 0f, 0.4f, 0.45f, 0.49f, 0.5f, 0.6f, 0.9f, 0.95f, 1f};
	Shader	mWheelShader = null;
	
	int[]	mHandleGradientColors = { Color.WHITE, mWheelColorNormal};
	float[]	mHandleGradientPositions = { 0f, 1f};
	Shader	mHandleShader = null;
	
	
	
	WheelScrollListener	mWheelScrolled = null;
	WheelButtonClickListener mWheelClicked = null;
	ThreadLongPressCheck mLongClickCheck = null;
	
	int	mLastMeasuredHeight = 0;
	int mLastMeasuredWidth = 0;
	
	/**
	 * Lock shared by ACTION_UP and the long-press thread so a press ends as either a click or a
	 * long press.
	 */
	Object	syncLongClick = new Object();
	public WheelController( Context c)
		{
		super( c);
		init();
		}
	
	public WheelController( Context c, AttributeSet attrs)
		{
		super( c, attrs);
		initCustomAttributes( c, attrs);
		init();
		} 
	
	public WheelController( Context c, AttributeSet attrs, int defStyle)
		{
		super( c, attrs, defStyle);
		initCustomAttributes( c, attrs);
		init();
		}
	
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec)
		{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec);

		// recompute geometry only when the measure specs change
		if( mLastMeasuredHeight != heightMeasureSpec || mLastMeasuredWidth != widthMeasureSpec )
			{
			mWheelCenterPoint = getWheelCenterPoint();
			mWheelOutterRadius = getWheelRadius();
			mWheelWidth = mWheelOutterRadius * WHEEL_WIDTH_FACTOR;
			}
		
		
        
		mLastMeasuredHeight = heightMeasureSpec;
		mLastMeasuredWidth = widthMeasureSpec;
		}
	
	@Override
	public void onDraw( Canvas canvas)
		{
		if( mWheelCenterPoint == null || mWheelOutterRadius == 0f ) 
			{
			mWheelCenterPoint = getWheelCenterPoint();
			mWheelOutterRadius = getWheelRadius();
			mWheelWidth = mWheelOutterRadius * WHEEL_WIDTH_FACTOR;
			}

		
		
		// Shaders are rebuilt on every draw because touches replace entries of the color arrays
		// between draws.
		mWheelShader = new RadialGradient( mWheelCenterPoint.x, mWheelCenterPoint.y, mWheelOutterRadius, mWheelGradientColors, mWheelGradientPositions, Shader.TileMode.CLAMP);
		mWheelPaint.setShader( mWheelShader);
		
		
	    canvas.drawCircle( mWheelCenterPoint.x, mWheelCenterPoint.y, mWheelOutterRadius, mWheelPaint);
	    
		float	offsetHandleY = 0f;

		
		
		// The handle sits midway across the ring straight below the center, the 90 degree
		// position, so the rotation below turns it by mTouchAngle minus 90.
		offsetHandleY = mWheelCenterPoint.y + mWheelOutterRadius - mWheelWidth / 2f;
		// The handle's gradient, centred on the unrotated handle, turns with it below.
		mHandleShader = new RadialGradient( mWheelCenterPoint.x, offsetHandleY, 5, mHandleGradientColors, mHandleGradientPositions, Shader.TileMode.CLAMP);
		mHandlePaint.setShader( mHandleShader);
	    
		// draw the handle rotated to the current wheel angle
		canvas.save();
		canvas.rotate( mTouchAngle-90, mWheelCenterPoint.x, mWheelCenterPoint.y);
	    canvas.drawCircle( mWheelCenterPoint.x, mWheelCenterPoint.y + mWheelOutterRadius - mWheelWidth / 2f, 5, mHandlePaint);

	    
	    canvas.restore();
	    
	    
		
		// The pressed button is an outline 5 px inside half the radius plus a fill 10 px inside,
		// from the paint's 5 px stroke width.
		if( mIsButtonPressed )
			{
			mButtonPressedPaint.setStyle( Style.STROKE);
			canvas.drawCircle( mWheelCenterPoint.x, mWheelCenterPoint.y, mWheelOutterRadius / 2f - mButtonPressedPaint.getStrokeWidth(), mButtonPressedPaint);
			mButtonPressedPaint.setStyle( Style.FILL);
			canvas.drawCircle( mWheelCenterPoint.x, mWheelCenterPoint.y, mWheelOutterRadius / 2f - mButtonPressedPaint.getStrokeWidth() * 2f, mButtonPressedPaint);
			}
		}

	@Override
    public boolean onTouchEvent( MotionEvent event)
    	{
		boolean	bProcessed = true;

		// A long press marked by the thread is delivered on the next touch event, which then skips
		// the switch below.
		if( mIsButtonLongPress )
			{
			if( mWheelClicked != null )
				mWheelClicked.onWheelButtonLongClicked();
			
			mIsButtonLongPress = false;
			}
		else
		switch( event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// Only a press inside the button starts a check; another down while still pressed
				// does nothing.
				if( isWheelClicked( event.getX(), event.getY()) && !mIsButtonPressed )
					{
					mIsButtonPressed = true;
					invalidate();
					// Any earlier checker thread is interrupted; on the first press the field is
					// null and the resulting exception is caught.
					try
						{
						mLongClickCheck.interrupt();
						}
					catch( Exception e)
						{}
					
					mLongClickCheck = new ThreadLongPressCheck();
					mLongClickCheck.start();
					}
				break;
			case MotionEvent.ACTION_MOVE:
				
	        	if( mWheelScrolled != null)
	        		{
		        	// mTouchAngle here still holds the angle from the previous move, because
		        	// isWheelTouch below updates it; angles compare as whole degrees.
		        	if( (int)( mTouchAngleOld) != (int)( mTouchAngle ))
		        		{
		        		// skip the first few moves before reporting scrolling
		        		if( mMoveCounter++ > 3 )
		        			{
			        		mWheelScrolled.onWheelScrolled( getScrollDirection( mTouchAngle, mTouchAngleOld), getScrollDistance( (int)( mTouchAngle), (int)( mTouchAngleOld)));
			        		}
		        		
		        		mTouchAngleOld = mTouchAngle;
		        		
		        		}
	        		}
	        	
	        	// Moving onto the ring highlights it and cancels the button press, which also ends
	        	// the long-press thread's loop.
	        	if( isWheelTouch( event.getX(), event.getY()))
	        		{
	        		mWheelGradientColors[5] = mWheelGradientColors[6] = mWheelColorTouched;
	        		mHandleGradientColors[1] = mWheelColorTouched;
	        		
					mIsButtonPressed = false;
					invalidate();
	        		}
	        	
				break;
			case MotionEvent.ACTION_UP:
				mWheelGradientColors[5] = mWheelGradientColors[6] = mWheelColorNormal;
				mHandleGradientColors[1] = mWheelColorNormal;
				mIsWheelTouch = false;
				mMoveCounter = 0;
				
				// Checking under the lock keeps a press the thread already made a long press from
				// also being reported as a click.
				synchronized( syncLongClick)
					{
					if( mIsButtonPressed )
						{
						mIsButtonPressed = false;
						
						if( mWheelClicked != null )
							mWheelClicked.onWheelButtonClicked();
						}
					}
				
				
				invalidate();
				
				break;
			default:
				bProcessed = super.onTouchEvent( event);
				break;
				
			}
		
		return bProcessed;
    	}
	
	void init()
		{
		mWheelPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		mWheelPaint.setStyle( Style.FILL);
		
		mHandlePaint = new Paint( Paint.ANTI_ALIAS_FLAG);
		mHandlePaint.setStyle( Style.FILL);
		
		mButtonPressedPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
			
		mButtonPressedPaint.setColor( mButtonColorPressed);
		mButtonPressedPaint.setStrokeWidth( 5f);
		mButtonPressedPaint.setStyle( Style.FILL);
		mIsButtonPressed = false;
		mIsWheelTouch = false;
		}

	/**
	 * Runs before init, so init applies mButtonColorPressed to the paint; indices 0 to 3 give the
	 * pressed button, normal button, touched wheel and normal wheel colors, each with a default.
	 */
	void initCustomAttributes( Context c, AttributeSet attrs)
		{
		TypedArray	a = c.obtainStyledAttributes( attrs, R.styleable.WheelController);
		
		mButtonColorPressed = a.getColor( 0, getResources().getColor( R.color.orange));
		mButtonColorNormal = a.getColor( 1, Color.argb( 100, 255, 128, 0));
		mWheelColorTouched = a.getColor( 2, Color.argb( 180, 255, 128, 0));
		mWheelColorNormal = a.getColor( 3, Color.DKGRAY);
		// the gradients were filled with the default normal color when the fields were created
		mWheelGradientColors[5] = mWheelGradientColors[6] = mWheelColorNormal;
		mHandleGradientColors[1] = mWheelColorNormal;
		a.recycle();
		}
	
	/**
	 * E.g. a 200 by 300 view gives a radius of 90, a ring width of 45 and a button radius of 45.
	 */
	private float getWheelRadius()
		{
		float	maxDim;
		
		int	w = getMeasuredWidth();
		int	h = getMeasuredHeight();
				
		maxDim = ( w < h ? w : h);
		
		return maxDim * 0.9f/ 2f;
		}
	
	private PointF getWheelCenterPoint()
		{
		int	w = getMeasuredWidth();
		int	h = getMeasuredHeight();
		
		return new PointF( w / 2, h / 2);
		}

	// true when the touch falls inside the center button
	private boolean isWheelClicked( float _X, float _Y)
		{
		// The button is everything closer than half the outer radius, e.g. under 45 px for a
		// radius of 90.
		PointF  p = new PointF( _X - mWheelCenterPoint.x, -1 * ( _Y - mWheelCenterPoint.y));
		
		
		double	radiusTouched = Math.sqrt( Math.pow( p.x, 2) + Math.pow( p.y, 2));
		
		
		return radiusTouched < mWheelOutterRadius / 2f;
		}
	
	// true when the touch falls on the wheel ring; updates the wheel angle
	private boolean isWheelTouch( float _X, float _Y)
		{
		
		PointF  p = new PointF( _X - mWheelCenterPoint.x, -1 * ( _Y - mWheelCenterPoint.y));
		double	radiusTouched = Math.sqrt( Math.pow( p.x, 2) + Math.pow( p.y, 2));
		// The test below accepts distances strictly between the outer radius minus the width and
		// the outer radius, 45 to 90 for a radius of 90.
		double	radiusExact = mWheelOutterRadius - mWheelWidth / 2f;
		
		if( radiusTouched < radiusExact + mWheelWidth / 2f && radiusTouched > radiusExact - mWheelWidth / 2f)
			{
			mIsWheelTouch = true;
			mTouchAngle = getHandleAngle( p);
			if( mWheelScrolled != null )
				mWheelScrolled.onWheelAnglePositionChanged( (int)( mTouchAngle));
			return true;
			}
		else
			return false;

		}

	/**
	 * Below the center acos is used directly, at or above it is subtracted from 360: straight down
	 * (0,-r) gives 90, left gives 180, straight up gives 270 and right on the axis gives 360.
	 */
	private float getHandleAngle( PointF point)
		{
		double	radiusTouched = Math.sqrt( Math.pow( point.x, 2) + Math.pow( point.y, 2));
		
		return ( point.y < 0 ? (float) (Math.acos( point.x  / radiusTouched) * RAD_TO_DEGREE_FACTOR) : (360 - (float) (Math.acos( point.x  / radiusTouched) * RAD_TO_DEGREE_FACTOR)));
		}
	
	
	// handles the wrap-around at 0/360 degrees
	private boolean getScrollDirection( float anglePosVal, float angleOldVal)
		{
		// Increasing angle means clockwise; a jump of 180 or more counts as crossing 0/360, so 350
		// to 10 (change -340) is clockwise and 10 to 350 (change 340) is not.
		int	changeVal = (int)Math.ceil( anglePosVal - angleOldVal);

	
		boolean	direction = anglePosVal > angleOldVal;
		
		if( angleOldVal >= 180 && changeVal <= -180)
			direction = true;
		else
			if( anglePosVal >= 180 && changeVal >= 180)
				direction = false;
		
		return direction;
		}
	
	private int getScrollDistance( int anglePosVal, int angleOldVal)
		{
		// Same wrap rule: 350 to 10 gives -340 + 360 = 20, and 10 to 350 gives 360 - 340 = 20.
		int	changeVal = (int)Math.ceil( anglePosVal - angleOldVal);

		int	distance = Math.abs( changeVal);
		
		if( angleOldVal >= 180 && changeVal <= -180)
			distance = changeVal + 360;
		else
			if( anglePosVal >= 180 && changeVal >= 180)
				distance = 360 - changeVal;
		
		return distance;
		}
	
	
	public interface WheelButtonClickListener
		{
		void onWheelButtonClicked();
		void onWheelButtonLongClicked();
		}
	public void setOnPushButtonClickListener( WheelButtonClickListener listener)
		{
		mWheelClicked = listener;
		}
	
	
	
	public interface WheelScrollListener
		{
		public void onWheelScrolled( boolean clockWise, int distance);
		public void onWheelAnglePositionChanged( int position);
		}
	public void setOnWheelScrollListener( WheelScrollListener listener)
		{
		mWheelScrolled = listener;
		}

	
	
	/**
	 * Updates the paint at once, unlike the wheel color setters below.
	 */
	public void setButtonPressedColor( int color)
		{
		mButtonColorPressed = color;
		mButtonPressedPaint.setColor( color);
		}
	
	/**
	 * Reaches the gradients on the next move onto the ring.
	 */
	public void setWheelScrollingColor( int color)
		{
		mWheelColorTouched = color;
		}
		
	
	/**
	 * Reaches the gradients on the next ACTION_UP.
	 */
	public void setWheelColor( int color)
		{
		mWheelColorNormal = color;
		}
		
	
	/**
	 * Moves the handle without firing listeners.
	 */
	public void setWheelAnglePosition( float val)
		{
		mTouchAngle = val;
		invalidate();
		}
	
	public float getWheelAnglePosition()
		{
		return mTouchAngle;
		}
		
	public float getWheelWidth()
		{
		return mWheelWidth;
		}
	
	
	
	// marks a long press once the button stays pressed long enough
	class ThreadLongPressCheck extends Thread
		{
		/**
		 * (1000^2 / 100^2) / 5 = 20 checks of 100 ms, so a press held about two seconds becomes a
		 * long press.
		 */
		final int LONG_PRESS_TIME = ((int) ( Math.pow( 1000, 2) / Math.pow( 100, 2))) / 5;
		final int REFRESH_TIME = 100;
		
		int	counter = 0;
		
		
		@Override
		public void run()
			{
			while(mIsButtonPressed)
				{
				try
					{
					Thread.sleep( REFRESH_TIME);
					counter++;

					// Rechecks after sleeping, since ACTION_UP or a move onto the ring may have
					// cleared the press meanwhile.
					if( mIsButtonPressed )
						{
						if( counter < LONG_PRESS_TIME )
							continue;
						else
							{
							synchronized( syncLongClick)
								{
								// ACTION_UP may have taken the press as a click since the check above
								mIsButtonLongPress = mIsButtonPressed;
								mIsButtonPressed = false;
								}
							
							
							}
						}
						
					}
				catch( InterruptedException e)
					{
					// An interrupt from a newer press ends this thread.
					break;
					}
				}
			}
		}
	
	}
