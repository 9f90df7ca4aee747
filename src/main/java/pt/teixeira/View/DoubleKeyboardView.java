package pt.teixeira.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension class of the KeyboardView.
 */
public class DoubleKeyboardView extends KeyboardView {
	/* Keys Index */
	/** Keycode of SHIFT Key **/
	public static final int KEY_CODE_SHIFT = Keyboard.KEYCODE_SHIFT;
	/** Keycode of DELETE Key **/
	public static final int KEY_CODE_DELETE = Keyboard.KEYCODE_DELETE;
	
	/** Keycode of ENTER Key **/
	public static final int KEY_CODE_ENTER = -4;
	
	/** Keycode of DONE Key **/
	public static final int KEY_CODE_DONE = -3;
	
	/** Keycode of GO key **/
	public static final int KEY_CODE_GO = -2;
	
	/** Keycode of TAB key **/
	public static final int KEY_CODE_TAB = -7;
	
	/** Keycode of SKIP Key **/
	public static final int KEY_CODE_NEXT = -6;
	
	/** Keycode of SHOW MENU Key **/
	public static final int KEY_CODE_SHOW_MENU = -10;

	public static final int KEY_COLOR_BLACK = 0;
	public static final int KEY_COLOR_WHITE = 1;
	public static final int KEY_COLOR_PINK = 2;
	public static final int KEY_COLOR_BROWN = 3;
	public static final int KEY_COLOR_GREY = 4;
	public static final int KEY_COLOR_BLUE = 5;
	public static final int KEY_COLOR_GREEN = 6;
	public static final int KEY_COLOR_ORANGE = 7;
	public static final int KEY_ANDROID_DEFAULT = 8;	
	
	/** Keycode to Show PAD Keyboard **/
	public static final int KEY_CODE_PAD = -20;
	
	/** Keycode to Show the Number PAD **/
	public static final int KEY_CODE_NUM_PAD = -21;
	
	/** Keycode of MOUSE PAD **/
	public static final int KEY_CODE_MOUSE_PAD = -22;
	
	public static final int TYPE_LATIN_QWERTY = 0;
	
	public static final int TYPE_LATIN_QWERTZ = 1;
	
	public static final int TYPE_LATIN_AZERTY = 2;
	
	public static final int TYPE_CYRILLIC = 3;
	
	public static final int TYPE_GREEK = 4;
	
	public static final int TYPE_KOREAN = 5;
	
	public static final int TYPE_LATIN_QUERTY_PT = 6;

	public static final int TYPE_LATIN_QUERTY_ES = 7;
	
	Paint mPaintText = null;

	int mColorPaintText = 0;

	Paint mPaintLock = null;

	int mColorPaintLock = 0;
	
	BlinkButtonThread mBlinkThread = null;
	
	Handler mHandler = null;
	
	boolean mLastShiftState = false;

	boolean mLastLockState = false;
	
	boolean mIsCustomKey = false;

	boolean mIsEditorTypeNumber = false;

	/** Digit keys now showing their shifted symbol, the only keys that shift off turns back. */
	List<Keyboard.Key> mSwappedKeys = new ArrayList<Keyboard.Key>();

	/** Shows Debug Messages **/
	static final boolean DEBUG = false;

	/** List of special characters that must be shown in the Keyboard PAD */
	static final String SHIFT_CHARS = "!@#$%/&*()";

	public DoubleKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		/* custom attributes */
		getAttrsSettings(context, attrs);
		initPaintTools(context, attrs);

		// The handler is bound to the thread that builds the view; the blink thread posts its
		// redraws through it.
		mHandler = new Handler();
	}

	public DoubleKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		/* custom attributes */
		getAttrsSettings(context, attrs);

		initPaintTools(context, attrs);

		mHandler = new Handler();
	}

	
	
	@Override
	public void onDraw(Canvas canvas) {
		// Labels and codes of these keys are changed in place and persist across draws, so every
		// swap below needs its inverse in the other shift branch.
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		
		// The Korean swap runs before super.onDraw so the frame already shows the labels for the
		// current shift state.
		updateKoreanKeys(keys, isShifted());
		super.onDraw(canvas);
		
		for (Keyboard.Key key : keys) {
			
			/* define LOCK key state */
			if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
				if (mIsCustomKey && isShifted()) {
					/* shift on */
					if (mLastLockState) {
						// The dot sits at a third of the key width and a quarter of its height,
						// with radius a tenth of the height; a 90x60 key at (0,0) gives centre
						// (30,15) and radius 6. The lock paint keeps a fixed alpha, while the text
						// paint blinks.
						canvas.drawCircle(key.x + key.width / 3, key.y + key.height / 4, key.height / 10, mPaintLock);
					} else {
						canvas.drawCircle(key.x + key.width / 3, key.y + key.height / 4, key.height / 10, mPaintText);
					}
				} else if (!mIsCustomKey) {
					if (mLastLockState) {
						// Non-custom keys show the lock through the framework's own "on" state
						// instead of a drawn dot.
						key.on = true;
					} else {
						key.on = false;
					}
				}
			}

			/* number editors keep their key labels unchanged */
			if (mIsEditorTypeNumber) {
				

				continue;
			}
			
			/* remark keys */
			CharSequence cs = key.label;
			/* remark keys */
			if (!isShifted()) {
				/* shift key is not pressed */

				if (cs == null) {
					// Keys without a label are left alone.
					continue;
				}

				/* check whether key is a special character */
				if (keyHasShiftOffChar(cs)) {
					/* draw the special character */
					canvas.drawText(getShiftOnChar(cs), key.x + key.width / 3, key.y + key.height / 3, mPaintText);
				} else {

					/* key does not have a special character */
					if (keyHasShiftOnChar(cs) && mSwappedKeys.remove(key)) {
						/*
						 * the key has a label as special character we need to
						 * unmask
						 */
						key.label = getShiftOffChar(cs);
						// The code follows the label so the restored key types its digit again,
						// e.g. '@' becomes '2' with code 50. A symbol key of the layout itself,
						// never swapped, keeps its symbol.
						key.codes = new int[] { key.label.charAt(0) };
					}
				}

			} else {
				/* Shift is pressed */

				/* swap digit keys to their special characters */
				if (cs != null) {
					// Digit keys take their shifted symbol as both label and code, e.g. '2'
					// becomes '@' with code 64.
					if (keyHasShiftOffChar(cs)) {
						key.label = getShiftOnChar(cs);
						key.codes = new int[] { key.label.charAt(0) };
						mSwappedKeys.add(key);
					}

				}
			}
		}

		/* blink the PAD keyboard */
		if (isShifted() != mLastShiftState) {
			// Blinking restarts only on a shift change; starting it on every draw would spawn a
			// thread per frame.
			setBlinkState(isShifted());
			invalidateAllKeys();
		}
		// Stored after the comparison so the next draw can detect the next change.
		mLastShiftState = isShifted();
	}

	void getAttrsSettings(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DoubleKeyboardView);

		// Index 0 is the first attribute of the styleable; it is false when not set.
		mIsCustomKey = ta.getBoolean(0, false);
		ta.recycle();
	}

	void initPaintTools(Context context, AttributeSet attrs) {
		/* Paint for Text and Lock color. */
		/* User can customize key color */
		int[] attrsArray = new int[] { android.R.attr.keyTextColor };
		TypedArray androidTaArray = context.obtainStyledAttributes(attrs, attrsArray);
		// This is a semi-transparent green when the attributes give no keyTextColor.
		mColorPaintText = androidTaArray.getColor(0, Color.argb(200, 0, 200, 0));
		androidTaArray.recycle();
		mColorPaintLock = mColorPaintText;

		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		// The size is in raw pixels, not scaled by density.
		mPaintText.setTextSize(13);
		mPaintText.setColor(mColorPaintText);

		mPaintLock = new Paint();
		mPaintLock.setAntiAlias(true);
		mPaintLock.setColor(mColorPaintLock);
		// The alpha is set after setColor, since setColor also replaces the alpha.
		mPaintLock.setAlpha(240);
	}

	/**
	 * Checks whether the key label is a single digit
	 * 
	 * @param keyLabel
	 *            Label of the key
	 * @return TRUE if has shift-off character or FALSE otherwise.
	 */
	boolean keyHasShiftOffChar(CharSequence keyLabel) {
		boolean result = false;
		try {
			// An empty or null label throws inside the try and yields false, so only a
			// single-character label can qualify.
			if (keyLabel.length() <= 1) {
				/* Handle key as a simple number */
				result = Character.isDigit(keyLabel.charAt(0));
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Checks whether the key label starts with a shifted special character
	 * 
	 * @param keyLabel
	 *            Label of the key
	 * @return TRUE if the label is a shift-on character or FALSE otherwise
	 */
	boolean keyHasShiftOnChar(CharSequence keyLabel) {
		boolean result = false;
		try {
			// Only the first character is checked, so a longer label starting with one of
			// SHIFT_CHARS also counts; empty or null gives false.
			if (SHIFT_CHARS.contains(String.valueOf(keyLabel.charAt(0)))) {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Gets the shift-on character of a key
	 * 
	 * @param keyLabel
	 *            Label of caller key.
	 * @return the character mask.
	 */
	String getShiftOnChar(CharSequence keyLabel) {
		String result;
		// This mapping must stay the exact inverse of getShiftOffChar, and each symbol must appear
		// in SHIFT_CHARS, or swapped keys never return to digits.
		if (keyLabel.length() > 1) {
			/*
			 * is possible that this label earns for two characters maybe is
			 * special character
			 */
			result = "";
		} else {
			/* return the character mask */
			switch (keyLabel.charAt(0)) {

			case '0':
				result = ")";
				break;
			case '1':
				result = "!";
				break;
			case '2':
				result = "@";
				break;
			case '3':
				result = "#";
				break;
			case '4':
				result = "$";
				break;
			case '5':
				result = "%";
				break;
			case '6':
				result = "/";
				break;
			case '7':
				result = "&";
				break;
			case '8':
				result = "*";
				break;
			case '9':
				result = "(";
				break;

			default:
				result = "";
				break;
			}
		}

		return result;
	}

	/**
	 * Gets the shift-off character of a key. When shift is pressed the
	 * character changes to a mask.
	 * 
	 * @param keyLabel
	 *            The original character of the key
	 * @return the original character of the key
	 */
	String getShiftOffChar(CharSequence keyLabel) {
		// This is the inverse of getShiftOnChar; labels outside that table give "".
		String result;
		if (keyLabel.length() > 1) {
			/* May be another character if is a character with special label */
			result = "";
		} else {
			/*
			 * may return numbers if is pressed some key contains a mask
			 * character
			 */
			switch (keyLabel.charAt(0)) {
			case ')':
				result = "0";
				break;
			case '!':
				result = "1";
				break;
			case '@':
				result = "2";
				break;
			case '#':
				result = "3";
				break;
			case '$':
				result = "4";
				break;
			case '%':
				result = "5";
				break;
			case '/':
				result = "6";
				break;
			case '&':
				result = "7";
				break;
			case '*':
				result = "8";
				break;
			case '(':
				result = "9";
				break;

			default:
				result = "";
				break;
			}
		}

		return result;
	}

	/**
	 * Updates the key of Korean QWERTY keyboard.
	 * 
	 * @param keys
	 *            List of keys of the keyboard
	 * @param shift
	 *            If shift is pressed
	 */
	void updateKoreanKeys(List<Keyboard.Key> keys, boolean shift) {
		// Each base code maps to its shifted code, and the else branch maps it back, e.g. 12593
		// becomes 12594 with label "ㄲ" and returns to "ㄱ". Codes not listed are untouched.
		if (shift) {
			for (Keyboard.Key key : keys) {
				switch (key.codes[0]) {
				case 12593:
					key.codes = new int[] { 12594 };
					key.label = "ㄲ";
					break;
				case 12599:
					key.codes = new int[] { 12600 };
					key.label = "ㄸ";
					break;
				case 12610:
					key.codes = new int[] { 12611 };
					key.label = "ㅃ";
					break;
				case 12613:
					key.codes = new int[] { 12614 };
					key.label = "ㅆ";
					break;
				case 12616:
					key.codes = new int[] { 12617 };
					key.label = "ㅉ";
					break;
				case 12624:
					key.codes = new int[] { 12626 };
					key.label = "ㅒ";
					break;
				case 12628:
					key.codes = new int[] { 12630 };
					key.label = "ㅖ";
					break;
				}
			}
		} else {
			for (Keyboard.Key key : keys) {
				switch (key.codes[0]) {
				case 12594:
					key.codes = new int[] { 12593 };
					key.label = "ㄱ";
					break;
				case 12600:
					key.codes = new int[] { 12599 };
					key.label = "ㄷ";
					break;
				case 12611:
					key.codes = new int[] { 12610 };
					key.label = "ㅂ";
					break;
				case 12614:
					key.codes = new int[] { 12613 };
					key.label = "ㅅ";
					break;
				case 12617:
					key.codes = new int[] { 12616 };
					key.label = "ㅈ";
					break;
				case 12626:
					key.codes = new int[] { 12624 };
					key.label = "ㅐ";
					break;
				case 12630:
					key.codes = new int[] { 12628 };
					key.label = "ㅔ";
					break;
				}
			}
		}
	}

	/**
	 * Starts or stops blinking of the shift-on characters.
	 * 
	 * @param enable
	 *            whether blinking is enabled or not.
	 */
	public void setBlinkState(Boolean enable) {
		// The previous thread is interrupted first so only one thread toggles the alpha; when
		// there is none yet, the exception is swallowed.
		if (enable) {
			try {
				/* stops previous thread */
				mBlinkThread.interrupt();
			} catch (Exception e) {
				/* ignored */
			}

			/*
			 * starts the blink button thread. This make the shift button to
			 * blink
			 */
			mBlinkThread = new BlinkButtonThread();
			mBlinkThread.start();
		} else {
			// The interrupt breaks the sleep, and the thread's catch restores the alpha.
			try {
				/* stops auto-blink of button */
				mBlinkThread.interrupt();
			} catch (Exception e) {
				/* ignored */
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The blink thread ends with the view; a view attached again while shifted blinks anew
		// on its next draw.
		setBlinkState(false);
		mLastShiftState = false;
	}

	/**
	 * Defines whether the shift lock is active.
	 */
	public void setLockState(boolean enable) {
		mLastLockState = enable;
	}

	/**
	 * Defines the editor state to Input Number type
	 * 
	 * @param enable
	 *            the input number status
	 */
	public void setEditorTypeToNumber(boolean enable) {
		mIsEditorTypeNumber = enable;
	}

	/**
	 * Method that defines if the keyboard is customized or normal
	 * 
	 * @param isCustomized
	 *            Defines if the keyboard is a custom keyboard
	 */
	public void setCustomKeyKeyboard(boolean isCustomized) {
		mIsCustomKey = isCustomized;
	}

	/**
	 * Thread that blinks the shift-on characters
	 */
	class BlinkButtonThread extends Thread {

		@Override
		public void run() {

			try {
				/* execute until is interrupted */
				while (true) {
					/* sleep */
					Thread.sleep(200);

					// The alpha alternates between 0 and 230 on the shared text paint, so the
					// shift dot and the symbol hints blink together.
					mPaintText.setAlpha((mPaintText.getAlpha() != 0) ? 0 : 230);

					// invalidate is posted to the handler's thread instead of being called from
					// this worker thread.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							
							invalidate();
						}
					});

				}
			} catch (Exception e) {
				/* set button normal mode */
				mPaintText.setAlpha(230);
				
				// Interruption ends the loop here; the text is left visible at alpha 230 and
				// redrawn once.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						invalidate();
					}
				});
			}

		}
	}

}
