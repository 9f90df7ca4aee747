/*
 * Draws a toggle button itself: a rounded background, filled with a vertical gradient when
 * enabled; a thin indicator bar near the bottom, coloured by check state; and the on or off text
 * centred across. The setters store colours and size in fields and update the Paint objects that
 * onDraw reads. During construction they skip redraw requests until the initial setup has
 * finished. onMeasure takes the full offered size, or 200 by 100 when the parent sets no limit.
 */
package pt.teixeira.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class MyToggleButton extends ToggleButton {
	public final static int INDICATOR_SIZE_SMALL = 0;
	public final static int INDICATOR_SIZE_MID = 1;
	public final static int INDICATOR_SIZE_BIG = 2;
	private final int DEFAULT_TEXT_COLOR = Color.WHITE;
	private final int DEFAULT_INDICATOR_COLOR = Color.GREEN;
	private final int DEFAULT_BACKGROUND_COLOR = Color.DKGRAY;

	private int BackgroundColor;
	private int IndicatorColor;
	private int IndicatorSize;

	private Paint buttonOnBrush;
	private Paint buttonOffBrush;
	private Paint backgroundBrush;
	private Paint textBrush;
	private LinearGradient shaderLinearVertical;
	/**
	 * Gradient stops are edge, body, body, edge at 0, 15%, 85% and 100%, so the top and bottom
	 * bands fade to the transparent_75 colour and the middle is the background colour.
	 */
	int[] gradientColors = new int[4];
	float[] gradientPositions = new float[] { 0f, 0.15f, 0.85f, 1f };

	/**
	 * Keeps the setters called from initPaintTools from invalidating before setup completes.
	 */
	private boolean initSequenceFinished = false;

	public MyToggleButton(Context context) {
		super(context);
		initPaintTools();
	}

	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaintTools();

	}

	public MyToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaintTools();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int midX = getMeasuredWidth() / 2;
		int midY = getMeasuredHeight() / 2;
		// The shader is cleared first so that the base fill is the flat background colour; a
		// disabled button shows only that.
		backgroundBrush.setShader(null);
		RectF r = new RectF(2, 0, getMeasuredWidth() - 2, getMeasuredHeight());

		canvas.drawRoundRect(r, 5, 5, backgroundBrush);
		if (this.isEnabled()) {
			// A new gradient is built on each draw so that it spans the current height.
			shaderLinearVertical = new LinearGradient(midX, 0, midX,
					getMeasuredHeight(), gradientColors, gradientPositions,
					Shader.TileMode.CLAMP);
			backgroundBrush.setShader(shaderLinearVertical);
			canvas.drawRoundRect(r, 5, 5, backgroundBrush);
		}

		float indicatorSize = 0.01f;
		switch (IndicatorSize) {
		case INDICATOR_SIZE_SMALL:
			indicatorSize = getMeasuredHeight() * 0.05f;
			break;
		case INDICATOR_SIZE_MID:
			indicatorSize = getMeasuredHeight() * 0.1f;
			break;
		case INDICATOR_SIZE_BIG:
			indicatorSize = getMeasuredHeight() * 0.15f;
			break;
		}
		// The bar ends at 83% of the height. For a height of 100 with the mid size, it runs from y
		// 73 to 83 and is inset 10% of the width on each side.
		float indicatorEndPointY = getMeasuredHeight() * 0.83f;
		float indicatorStartPointY = indicatorEndPointY - indicatorSize;
		float indicatorMargin = getMeasuredWidth() * 0.10f;
		RectF r1 = new RectF(indicatorMargin, indicatorStartPointY,
				getMeasuredWidth() - indicatorMargin, indicatorEndPointY);
		String textDisplay = "";
		boolean checked = this.isChecked();
		try {
			if (checked && this.isEnabled()) {
				canvas.drawRoundRect(r1, 2, 2, buttonOnBrush);
				// A styled text is drawn as its plain characters. A null one throws here and is
				// caught, so the bar is drawn but the text stays empty.
				textDisplay = this.getTextOn().toString();
			} else {
				canvas.drawRoundRect(r1, 2, 2, buttonOffBrush);
				textDisplay = this.getTextOff().toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Text size and colour are copied from the button on each draw, so changes made through
		// the usual text setters show. midY is the baseline, so the glyphs sit just above the
		// vertical middle.
		textBrush.setTextSize(this.getTextSize());
		textBrush.setColor(this.getTextColors().getDefaultColor());
		canvas.drawText(textDisplay,
				midX - textBrush.measureText(textDisplay) / 2, midY, textBrush);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST and EXACTLY both return the offered size, so under wrap_content the button takes
		// all the space available.
		int measuredHeight = getMaxAllowedDimension(heightMeasureSpec, 100);
		int measuredWidth = getMaxAllowedDimension(widthMeasureSpec, 200);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private void initPaintTools() {
		initSequenceFinished = false;

		BackgroundColor = DEFAULT_BACKGROUND_COLOR;
		IndicatorColor = DEFAULT_INDICATOR_COLOR;
		IndicatorSize = INDICATOR_SIZE_MID;

		buttonOnBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
		buttonOffBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
		textBrush = new Paint(Paint.ANTI_ALIAS_FLAG);

		setTextColor(DEFAULT_TEXT_COLOR);
		setIndicatorColor(IndicatorColor);
		setBackgroundColor(BackgroundColor);
		initSequenceFinished = true;
	}

	private int getMaxAllowedDimension(int requestedDimension,
			int defaultValue) {
		int specMode = MeasureSpec.getMode(requestedDimension);
		int specSize = MeasureSpec.getSize(requestedDimension);
		int result = defaultValue;
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			result = defaultValue;
			break;
		case MeasureSpec.AT_MOST:
			result = specSize;
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
		}
		return result;
	}

	/**
	 * Sets the body gradient stops, the edge stops and the flat brush together. Because super is
	 * not called, the view's own background drawable is left alone.
	 */
	public void setBackgroundColor(int color) {
		BackgroundColor = color;
		gradientColors[2] = gradientColors[1] = color;
		gradientColors[0] = gradientColors[3] = this.getResources().getColor(
				R.color.transparent_75);
		backgroundBrush.setColor(color);

		if (initSequenceFinished)
			invalidate();
	}

	public int getBackgroundColor() {
		return BackgroundColor;
	}

	/**
	 * The off-state bar stays black whatever colour is given.
	 */
	public void setIndicatorColor(int color) {
		IndicatorColor = color;
		this.buttonOnBrush.setColor(color);
		buttonOffBrush.setColor(Color.BLACK);

		if (initSequenceFinished)
			invalidate();
	}

	public int getIndicatorColor() {
		return IndicatorColor;
	}

	/**
	 * Values outside 0 to 2 are ignored. No redraw is requested, so the new size appears at the
	 * next draw.
	 */
	public void setIndicatorSize(int size) {
		if (size >= INDICATOR_SIZE_SMALL && size <= INDICATOR_SIZE_BIG)
			IndicatorSize = size;
	}

	public int getIndicatorSize() {
		return IndicatorSize;
	}
}
