/*
 * Drives the touch-pad screen, BluePadActivity, in Robolectric against the stub PC, which records
 * every frame and keeps a model desktop. start writes the link preferences and builds the activity
 * with app number 3; when linked, it waits for the connected status text. Gestures are built as
 * MotionEvents. finger turns a list of points into a down, moves and a lift spaced in time. touch
 * sends instant events at one spot, and twoFingers makes two-pointer events for pinches. Tests
 * check the frames the PC got, its desktop, and the activity's views, preferences, toasts and
 * dialogs, and exit destroys the activity unless a test already did.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.BlueServerActivity.Screens.assertClickSoundsReleased;
import static pt.teixeira.BlueServerActivity.Screens.dialogTitle;
import static pt.teixeira.BlueServerActivity.Screens.preferences;
import static pt.teixeira.BlueServerActivity.Screens.sounds;
import static pt.teixeira.BlueServerActivity.Screens.status;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.View.MouseMidButton;
import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
public class PadJobsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final PcServer mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
	/**
	 * Reassigned by each start, and exit destroys only the latest, so a test that starts twice
	 * destroys the first itself.
	 */
	private ActivityController<BluePadActivity> mPad;

	@After
	public void exit() {
		// Skipped when the test already destroyed the activity or never built one.
		if (mPad != null && !mPad.get().isDestroyed()) mPad.pause().stop().destroy();
	}

	private BluePadActivity start(boolean linked) {
		// The same link keys as the mouse screen, with the pad's own INFO key.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", linked).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_PAD", false).commit();
		Intent intent = new Intent(mApp, BluePadActivity.class).putExtra("EXTRA_APP_NAME", 3);
		mPad = Robolectric.buildActivity(BluePadActivity.class, intent).setup();
		// A linked pad is ready once the status says it connected, since the pad link sends no
		// version check frames.
		if (linked) assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(mPad.get())), 5000));
		return mPad.get();
	}

	/** One finger: each point is x, y, the first a press, the last a lift, ms apart. */
	private static void finger(View view, long ms, float... xy) {
		// Event times count from now on the shadow clock, so gestures built one after another keep
		// moving forward.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first point is DOWN, the last is UP and each one between is a MOVE. A single
			// point sends only DOWN, since i starts at 0, the last pair.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// i / 2 is the point's index, so point k is at down + k × ms. For example, finger(v,
			// 50, 100, 100, 92, 120, 92, 120) sends DOWN at t, MOVE at t + 50 and UP at t + 100.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i / 2 * ms, action, xy[i], xy[i + 1], 0));
		}
	}

	private static void touch(View view, int... actions) {
		// Instant events at (10, 10) with down and event times 0.
		for (int action : actions) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** Two fingers whose spans across and down are w and h. */
	private static MotionEvent twoFingers(int action, float w, float h) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// The second pointer gets id 1; the first keeps the default id 0.
		props[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 20; at[0].y = 20;
		// The first finger stays at (20, 20), and the second sits w across and h down from it.
		at[1].x = 20 + w; at[1].y = 20 + h;
		long now = SystemClock.uptimeMillis();
		// Pointer count 2, meta and button state 0, x and y precision 1, and device, edge flags,
		// source and flags 0.
		return MotionEvent.obtain(now, now, action, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void draggingMovesThePointerAndTheVolumeKeysSetTheSensitivity() {
		// Sensitivity adjustment must be on for the volume keys to change the value.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_PAD_SENSIVITY", true).commit();
		BluePadActivity pad = start(true);
		View padArea = pad.findViewById(R.id.padLayout);
		int[] at = mPc.mDesktop.pointer();
		// the finger goes 8 px left and 20 px down: at 0.8 that is 10 and 25
		finger(padArea, 50, 100, 100, 92, 120, 92, 120);
		// P+10-25 moves x by -10 and y by +25, so the frame's signs are the reverse of the
		// pointer's motion.
		assertTrue(mPc.waitForFrame("P+10-25", 1000));
		assertArrayEquals(new int[] {at[0] - 10, at[1] + 25}, mPc.mDesktop.pointer());

		// Volume Up takes the value from 0.8 to 0.4; the same stroke then sends P+20-50, which is
		// 8 / 0.4 and 20 / 0.4.
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("Pad Sensivity Increased!", ShadowToast.getTextOfLatestToast());
		finger(padArea, 50, 100, 100, 92, 120, 92, 120);
		assertTrue(mPc.waitForFrame("P+20-50", 1000));
		mPad.pause().stop().destroy();
		// After the pad is destroyed, PAD_SENSIVITY_VALUE holds 0.4.
		assertEquals(0.4f, PreferenceManager.getDefaultSharedPreferences(mApp).getFloat("PAD_SENSIVITY_VALUE", 0), 0.001f);

		// with the preference off the keys only say so
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_PAD_SENSIVITY", false)
			.putFloat("PAD_SENSIVITY_VALUE", 0.8f).commit();
		// The second start replaces mPad; the first pad was destroyed above.
		pad = start(false);
		// With adjustment off, Volume Down only shows the not-activated toast.
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("Pad Sensivity Adjustment not activated!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMoveOfAHundredIsCappedToTwoDigits() {
		BluePadActivity pad = start(true);
		int n = mPc.frames().size();
		// 80 px at 0.8 is exactly 100
		finger(pad.findViewById(R.id.padLayout), 50, 200, 100, 120, 100, 120, 100);
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() > n, 1000));
		// The x step of 100 does not fit in two digits and goes as 99; no vertical motion gives
		// -00.
		assertEquals(Arrays.asList("P+99-00"), mPc.framesSince(n));
	}

	@Test
	public void tapClicksAndDoubleTapDoubleClicks() {
		BluePadActivity pad = start(true);
		View padArea = pad.findViewById(R.id.padLayout);
		int n = mPc.frames().size();
		// A tap with both points at (50, 50), 50 ms apart, sends one left press and release.
		finger(padArea, 50, 50, 50, 50, 50);
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == n + 2, 2000));
		assertEquals(Arrays.asList("C-L****", "C+L****"), mPc.framesSince(n));

		finger(padArea, 50, 50, 50, 50, 50);
		// Runs the main looper 100 ms forward, so the second tap, timed from the shadow clock,
		// comes 100 ms later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The second tap is 2 px to the right of the first.
		finger(padArea, 50, 52, 50, 52, 50);
		// Three desktop clicks: the single tap plus the two of the double tap.
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 3, 1000));
		// No more than four frames follow within 800 ms, so the double tap sends two plain left
		// clicks and nothing else.
		assertFalse(PcServer.waitFor(() -> mPc.frames().size() > n + 6, 800));
		assertEquals(Arrays.asList("C-L****", "C+L****", "C-L****", "C+L****"), mPc.framesSince(n + 2));
	}

	@Test
	public void pinchAndTheZoomButtonsZoom() {
		BluePadActivity pad = start(true);
		View padArea = pad.findViewById(R.id.padLayout);
		// a quick pinch: the first finger down, the second, a spread and a pinch, both lifted
		touch(padArea, MotionEvent.ACTION_DOWN);
		// ACTION_POINTER_DOWN with index 1 shifted in: the second finger lands, spanning 200 by
		// 100.
		padArea.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 100));
		// Spreading to 260 by 140 zooms in, then pinching to 150 by 100 zooms out.
		padArea.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 260, 140));
		padArea.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 150, 100));
		padArea.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 100));
		touch(padArea, MotionEvent.ACTION_UP);
		// The spread sends Z+05*** and the pinch Z-07***, so the desktop ends at zoom -2.
		assertTrue(mPc.waitForFrame("Z+05***", 1000));
		assertTrue(mPc.waitForFrame("Z-07***", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.zoom() == -2, 1000));
		// it does not click
		assertFalse(PcServer.waitFor(() -> mPc.received("C-L****"), 800));

		ViewGroup buttons = (ViewGroup)pad.findViewById(R.id.zoomControls);
		// Child 1 of the zoom controls zooms in and child 0 zooms out, one step each, so the zoom
		// returns to -2.
		buttons.getChildAt(1).performClick();
		assertTrue(mPc.waitForFrame("Z+01***", 1000));
		buttons.getChildAt(0).performClick();
		assertTrue(mPc.waitForFrame("Z-01***", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.zoom() == -2, 1000));
	}

	@Test
	public void buttonsLocksWheelAndMiddleClick() {
		// With lock buttons on, both locks show.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_LOCK_BUTTONS", true).commit();
		BluePadActivity pad = start(true);
		int n = mPc.frames().size();
		touch(pad.findViewById(R.id.l_Button), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		touch(pad.findViewById(R.id.r_Button), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 2, 1000));
		// Each button tap sends its press and then its release.
		assertEquals(Arrays.asList("C-L****", "C+L****", "C-R****", "C+R****"), mPc.framesSince(n));

		View rightLock = pad.findViewById(R.id.r_lockButton);
		assertEquals(View.VISIBLE, rightLock.getVisibility());
		// The right lock holds R and disables the right button.
		rightLock.performClick();
		assertTrue(PcServer.waitFor(() -> "R".equals(mPc.mDesktop.buttonsHeld()), 1000));
		assertFalse(pad.findViewById(R.id.r_Button).isEnabled());
		pad.findViewById(R.id.l_lockButton).performClick();
		// Held buttons are listed in the order they were locked: RL.
		assertTrue(PcServer.waitFor(() -> "RL".equals(mPc.mDesktop.buttonsHeld()), 1000));
		rightLock.performClick();
		// Clicking both locks again ends both holds; the desktop logs these releases as clicks 3
		// and 4.
		pad.findViewById(R.id.l_lockButton).performClick();
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.buttonsHeld().isEmpty(), 1000));

		// the finger goes down 40 px on the wheel, then holds it
		View wheel = pad.findViewById(R.id.midMouseButton);
		// A 40 px downward stroke, 20 ms per point, scrolls -5, the opposite of the mouse's upward
		// +5.
		finger(wheel, 20, 20, 60, 20, 100, 20, 100);
		assertTrue(mPc.waitForFrame("F+00-05", 1000));
		assertEquals(-5, mPc.mDesktop.scroll());
		// Eight points 10 ms apart: DOWN at y 100, six moves between 101 and 100, and UP. The hold
		// gives the middle click, the fifth on the desktop.
		finger(wheel, 10, 20, 100, 20, 101, 20, 100, 20, 101, 20, 100, 20, 101, 20, 100, 20, 100);
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 5, 1000));
		assertTrue(mPc.received("C-M****"));
	}

	@Test
	public void typeTextThenBackShowsTheKeyboardIcon() {
		BluePadActivity pad = start(true);
		pt.teixeira.View.EditText keyboard = (pt.teixeira.View.EditText)pad.findViewById(R.id.showKeyboard);
		// Opening the keyboard hides the status label switcher.
		keyboard.performClick();
		assertEquals(View.GONE, pad.findViewById(R.id.statusLabelTextSwicther).getVisibility());
		int n = mPc.frames().size();
		InputConnection ime = keyboard.onCreateInputConnection(new EditorInfo());
		ime.commitText("o", 1);
		ime.commitText("k", 1);
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == n + 3, 1000));
		// o and k go as 006f and 006b, and the delete as K?B****, so the desktop keeps o.
		assertEquals(Arrays.asList("K!006f*", "K!006b*", "K?B****"), mPc.framesSince(n));
		assertEquals("o", mPc.mDesktop.typedText());

		keyboard.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(PcServer.waitFor(() -> pad.findViewById(R.id.statusLabelTextSwicther).getVisibility() == View.VISIBLE, 1000));
		// After Back the keyboard view has the bitmap_keyboard background.
		assertEquals(R.drawable.bitmap_keyboard, shadowOf(keyboard.getBackground()).getCreatedFromResId());
	}

	@Test
	public void connectFromTheDeviceListThenExit() {
		BluePadActivity pad = start(false);
		shadowOf(pad).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(pad).peekNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		shadowOf(pad).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// no clear-to-send and no version check
		assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(pad)), 5000));
		// The only frame is the link announce B+02***.
		assertEquals(Arrays.asList("B+02***"), mPc.frames());

		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(pad::isFinishing, 1000));
		mPad.pause().stop().destroy();
		// Destroying the finished pad sends B-02***.
		assertTrue(mPc.waitForFrame("B-02***", 1000));
	}

	@Test
	public void thePcEndingTheLinkStopsIt() {
		BluePadActivity pad = start(true);
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "server offline. please start service.".equals(status(pad)), 2000));
		assertTrue(PcServer.waitFor(() -> !mPc.isLinked(), 2000));
		// The pad sent nothing beyond B+02*** before the PC ended the link.
		assertEquals(Arrays.asList("B+02***"), mPc.frames());
	}

	@Test
	public void liteNagsEveryThirtySecondsAndShowsNoAd() {
		BluePadActivity pad = start(true);
		ViewFlipper ads = (ViewFlipper)pad.findViewById(R.id.adsFlipper);
		// Within 5 s the flipper is on child 2, the dummy view, and hidden.
		assertTrue(PcServer.waitFor(() -> ads.getDisplayedChild() == 2, 5000));
		assertEquals(R.id.dummyView, ads.getCurrentView().getId());
		assertEquals(View.GONE, ads.getVisibility());

		// No nag in 20 s, then one within 10 s more, so it lands 20 to 30 s after the flipper
		// check.
		assertFalse(PcServer.waitFor(() -> "BLUE PAD LITE".equals(dialogTitle()), 20000));
		assertTrue(PcServer.waitFor(() -> "BLUE PAD LITE".equals(dialogTitle()), 10000));
	}

	@Test
	public void preferencesSetThePadColour() {
		BluePadActivity pad = start(false);
		// Opened with the pad's app number 3; the colour list defaults to black.
		UserPreferencesActivity prefs = preferences(mPad, 3);
		ListPreference colour = (ListPreference)prefs.findPreference("CAT_ENHANCED_PREF_COLOR");
		assertEquals("black", colour.getValue());
		// Index 1 is red, which the pad area gets as its background when the pad resumes.
		colour.setValueIndex(1);
		mPad.resume();
		assertEquals(pad.getResources().getColor(R.color.color_red), ((ColorDrawable)pad.findViewById(R.id.padLayout).getBackground()).getColor());
	}

	@Test
	public void withNoBluetoothTheDialogClosesTheScreen() {
		// With no Bluetooth the pad finishes within 7 s without any button being pressed.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		mPad = Robolectric.buildActivity(BluePadActivity.class, new Intent(mApp, BluePadActivity.class).putExtra("EXTRA_APP_NAME", 3)).setup();
		assertTrue(PcServer.waitFor(mPad.get()::isFinishing, 7000));
	}

	@Test
	public void theWheelHandleIsDrawnInTheMiddle() {
		MouseMidButton wheel = (MouseMidButton)start(false).findViewById(R.id.midMouseButton);
		// The wheel is left mid-stroke, 40 px up from its press, when it is drawn.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 20, 60, 0));
		float[] middle = {-1};
		// A Canvas whose drawBitmap keeps the centre of the last bitmap drawn; middle stays -1 if
		// none is drawn.
		wheel.onDraw(new Canvas() {
			@Override public void drawBitmap(Bitmap b, float left, float top, Paint p) { middle[0] = left + b.getWidth() / 2f; }
		});
		// The handle's centre is within 1 px of the wheel's centre.
		assertEquals(wheel.getWidth() / 2, middle[0], 1f);
	}

	@Test
	public void eachClickSoundIsReleasedOnceItHasPlayed() {
		List<ShadowMediaPlayer> sounds = sounds();
		// Sound on before the pad starts, so its left button plays clicks.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_SOUND", true).commit();
		assertClickSoundsReleased(start(false).findViewById(R.id.l_Button), sounds);
	}
}
