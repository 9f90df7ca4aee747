package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN part of the PC server program: the simulated PC desktop that the mouse, pad, keyboard
 * and screen-capture frames command. It keeps the pointer (clamped to the screen), the buttons
 * held, the wheel, the zoom, the text typed into the focused window, the special keys pressed and
 * the volume.
 */
public class PcDesktop {
	public static final int WIDTH = 1920, HEIGHT = 1080;

	private int mX = WIDTH / 2, mY = HEIGHT / 2;
	private final StringBuilder mButtons = new StringBuilder();
	private final List<String> mClicks = new ArrayList<String>();
	private int mScroll = 0;
	private int mZoom = 0;
	private int mVolume = 50;
	private final StringBuilder mText = new StringBuilder();
	private final List<String> mKeys = new ArrayList<String>();

	/** Applies one frame: M/P moves, C buttons, F wheel, Z zoom, K keys. */
	synchronized void handle(String frame) {
		char command = frame.charAt(0);
		switch (command) {
		case 'M':
		case 'P':
			// sX XX sY YY; a pad sends previous minus current, so "+" means the finger went left or up
			int way = command == 'P' ? -1 : 1;
			mX = Math.max(0, Math.min(WIDTH - 1, mX + way * Integer.parseInt(frame.substring(1, 4).replace("+", ""))));
			mY = Math.max(0, Math.min(HEIGHT - 1, mY + way * Integer.parseInt(frame.substring(4, 7).replace("+", ""))));
			break;
		case 'C':
			// "-" presses the button, "+" lets it go; a press and a release is a click
			String button = frame.substring(2, 3);
			if (frame.charAt(1) == '-') {
				if (mButtons.indexOf(button) < 0) mButtons.append(button);
			} else {
				int i = mButtons.indexOf(button);
				if (i >= 0) {
					mButtons.deleteCharAt(i);
					mClicks.add(button + "@" + mX + "," + mY);
				}
			}
			break;
		case 'F':
			mScroll += Integer.parseInt(frame.substring(4, 7).replace("+", ""));
			break;
		case 'Z':
			mZoom += (frame.charAt(1) == '+' ? 1 : -1) * Integer.parseInt(frame.substring(2, 4));
			break;
		case 'K':
			if (frame.charAt(1) == '!') {
				mText.append((char)Integer.parseInt(frame.substring(2, 6), 16));
			} else {
				special(frame.charAt(2));
			}
			break;
		}
	}

	private void special(char key) {
		switch (key) {
		case 'B': if (mText.length() > 0) mText.deleteCharAt(mText.length() - 1); break;
		case 'E': mText.append('\n'); break;
		case 'T': mText.append('\t'); break;
		case '5': mVolume = Math.max(0, mVolume - 10); break;
		case '6': mVolume = Math.min(100, mVolume + 10); break;
		default: mKeys.add(String.valueOf(key));
		}
	}

	public synchronized int[] pointer() { return new int[] {mX, mY}; }
	/** The buttons held down, as their letters L, R, M. */
	public synchronized String buttonsHeld() { return mButtons.toString(); }
	/** Each release of a held button, as "L@x,y". */
	public synchronized List<String> clicks() { return new ArrayList<String>(mClicks); }
	public synchronized int scroll() { return mScroll; }
	public synchronized int zoom() { return mZoom; }
	public synchronized int volume() { return mVolume; }
	public synchronized String typedText() { return mText.toString(); }
	/** Special keys other than backspace, enter, tab and volume, by their letter. */
	public synchronized List<String> keys() { return Collections.unmodifiableList(new ArrayList<String>(mKeys)); }
}
