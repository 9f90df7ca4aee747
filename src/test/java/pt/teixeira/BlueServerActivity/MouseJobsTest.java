/*
 * Drives the tilt-mouse screen, BlueMouseActivity, in Robolectric against a stub PC, PcServer,
 * which records each frame the phone sends and keeps a model desktop with a pointer, clicks, held
 * buttons, scroll, zoom and typed text. Each test writes the link preferences and builds the
 * activity through start; for a linked run, start waits until six frames have reached the PC.
 * Phone input is faked in four ways: orientation readings through the shadow SensorManager, touch
 * events on the views, key events on the activity, and text through the keyboard view's
 * InputConnection. Results are read back from the stub's frames and desktop, or from toasts,
 * dialogs and view state. exit tears down the controller kept in mMouse unless the test already
 * destroyed it.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.View.MouseMidButton;
import stubs.PcServer;

/**
 * JUnit builds a new instance for each test, so every test gets its own stub PC, paired before any
 * activity exists.
 */
@RunWith(RobolectricTestRunner.class)
public class MouseJobsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Its MAC is what start stores as the last device, and it is the first paired row the device
	 * list shows.
	 */
	private final PcServer mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
	/**
	 * A shadow-made orientation sensor; setUp registers it and tilt sends readings from it.
	 */
	private final Sensor mOrientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	/**
	 * Set by start and by the no-Bluetooth test; exit reads it.
	 */
	private ActivityController<BlueMouseActivity> mMouse;

	@Before
	public void setUp() {
		// Registered before any activity is built, so the activity's lookup of the orientation
		// sensor finds this instance and its listener gets tilt's events.
		shadowOf((SensorManager)mApp.getSystemService(Context.SENSOR_SERVICE)).addSensor(mOrientation);
	}

	@After
	public void exit() {
		// A null controller means the test never built an activity; the isDestroyed check skips
		// teardown when the test already destroyed the activity itself, as the exit test does.
		if (mMouse != null && !mMouse.get().isDestroyed()) mMouse.pause().stop().destroy();
	}

	private BlueMouseActivity start(boolean linked) {
		// commit writes synchronously. CAT_CONNECT_PREF_ON decides whether the activity links on
		// start, and SET_LAST_DEVICE_MAC points it at this test's PC.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", linked).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_MOUSE", false).commit();
		// The mouse screen is started with EXTRA_APP_NAME 1, the same number the preferences test
		// passes to Screens.preferences.
		Intent intent = new Intent(mApp, BlueMouseActivity.class).putExtra("EXTRA_APP_NAME", 1);
		// setup takes the activity through create, start and resume, so it is visible and, when
		// linked, already connecting.
		mMouse = Robolectric.buildActivity(BlueMouseActivity.class, intent).setup();
		// linked once the version check is asked for
		if (linked) assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 6, 6000));
		return mMouse.get();
	}

	/** Holds the phone at these angles, a moment after the last reading. */
	private void tilt(float pitch, float roll) {
		// The condition never holds, so this only lets 60 ms pass before the reading is sent.
		PcServer.waitFor(() -> false, 60);
		SensorManager sm = (SensorManager)mApp.getSystemService(Context.SENSOR_SERVICE);
		// An orientation reading holds azimuth, pitch and roll in degrees; azimuth stays 0, and
		// the event goes to every registered listener.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mOrientation, new float[] {0, pitch, roll}).build());
	}

	private static void touch(View view, int... actions) {
		// Each event is at (10, 10) with down and event times 0, so DOWN then UP is an instant tap
		// inside the view.
		for (int action : actions) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	@Test
	public void tiltingMovesThePointerAndTheVolumeKeysPauseIt() {
		BlueMouseActivity mouse = start(true);
		// The pointer before any tilt; each later position is checked against it.
		int[] at = mPc.mDesktop.pointer();
		tilt(-48, 30);
		// Pitch -48 and roll 30 give M-06-16, and the desktop moves x by -6 and y by -16.
		assertTrue(mPc.waitForFrame("M-06-16", 1000));
		assertArrayEquals(new int[] {at[0] - 6, at[1] - 16}, mPc.mDesktop.pointer());
		// under 12 degrees the pointer stays put
		tilt(8, -11);
		// A frame is still sent, with both steps zero, and the pointer keeps its place.
		assertTrue(mPc.waitForFrame("M+00+00", 1000));
		assertArrayEquals(new int[] {at[0] - 6, at[1] - 16}, mPc.mDesktop.pointer());

		// Volume Down pauses the sensor, and a toast says so.
		mouse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("WARNING:\nMouse Sensor disabled!", ShadowToast.getTextOfLatestToast());
		int n = mPc.frames().size();
		tilt(36, 0);
		// waitFor returns false because no new frame arrives within 300 ms, so the tilt while
		// paused sent nothing.
		assertFalse(PcServer.waitFor(() -> mPc.frames().size() > n, 300));
		// Volume Up turns the sensor back on; pitch 36 with no roll then sends M+00+09.
		mouse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("Mouse Movement Enabled", ShadowToast.getTextOfLatestToast());
		tilt(36, 0);
		assertTrue(mPc.waitForFrame("M+00+09", 1000));
	}

	@Test
	public void clickAndDragWithTheButtonsAndTheLock() {
		BlueMouseActivity mouse = start(true);
		// One tap on each button; the stub logs both clicks at the pointer, which has not moved.
		touch(mouse.findViewById(R.id.l_Button), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		touch(mouse.findViewById(R.id.r_Button), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		int[] at = mPc.mDesktop.pointer();
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 2, 1000));
		assertEquals(Arrays.asList("L@" + at[0] + "," + at[1], "R@" + at[0] + "," + at[1]), mPc.mDesktop.clicks());
		// C- marks a press and C+ a release in the click frames.
		assertTrue(mPc.received("C-L****") && mPc.received("C+R****"));

		// the lock holds the left button while the phone tilts
		View lock = mouse.findViewById(R.id.l_lockButton);
		// The first click on the lock presses the left button and keeps it held.
		lock.performClick();
		assertTrue(PcServer.waitFor(() -> "L".equals(mPc.mDesktop.buttonsHeld()), 1000));
		// While locked, the left button is disabled, so touching it cannot end the hold.
		assertFalse(mouse.findViewById(R.id.l_Button).isEnabled());
		tilt(0, -30);
		// Roll -30 with no pitch moves x by +6 while L is still held, which is a drag.
		assertTrue(mPc.waitForFrame("M+06-00", 1000));
		// The second click releases the hold; the stub logs the click where the button came up, 6
		// to the right of the start, as the third entry.
		lock.performClick();
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.buttonsHeld().isEmpty(), 1000));
		assertEquals("L@" + (at[0] + 6) + "," + at[1], mPc.mDesktop.clicks().get(2));
		assertTrue(mouse.findViewById(R.id.l_Button).isEnabled());
	}

	@Test
	public void theWheelScrollsAndAHoldIsAMiddleClick() {
		BlueMouseActivity mouse = start(true);
		View wheel = mouse.findViewById(R.id.midMouseButton);
		// The frame count before the wheel is touched, so only the wheel's frames are compared.
		int n0 = mPc.frames().size();
		// the finger goes up 40 px; the scroll and the lift each report a release
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 20, 60, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 20, 60, 0));
		assertTrue(PcServer.waitFor(() -> mPc.framesSince(n0).equals(Arrays.asList("F+00+05", "C+M****", "C+M****")), 1000));
		assertEquals(5, mPc.mDesktop.scroll());

		// held for six touch events
		int n = mPc.frames().size();
		// A new press at y 100, then six moves 10 ms apart to y 101, 100, 101, 100, 101, 100 by i
		// % 2, so the finger stays within 1 px.
		wheel.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 20, 100, 0));
		for (int i = 1; i <= 6; i++) wheel.dispatchTouchEvent(MotionEvent.obtain(100, 100 + i * 10, MotionEvent.ACTION_MOVE, 20, 100 + i % 2, 0));
		// A still hold presses the middle button (C-M****), and the desktop shows M held.
		assertTrue(PcServer.waitFor(() -> "M".equals(mPc.mDesktop.buttonsHeld()), 1000));
		wheel.dispatchTouchEvent(MotionEvent.obtain(100, 200, MotionEvent.ACTION_UP, 20, 100, 0));
		// The lift sends C+M****; the hold sends only these two frames and nothing for scrolling.
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == n + 2, 1000));
		assertEquals(Arrays.asList("C-M****", "C+M****"), mPc.framesSince(n));
		assertEquals("", mPc.mDesktop.buttonsHeld());
	}

	@Test
	public void zoomButtons() {
		BlueMouseActivity mouse = start(true);
		// Each zoom-in click sends one Z+01*** step.
		mouse.findViewById(R.id.zoomInButton).performClick();
		mouse.findViewById(R.id.zoomInButton).performClick();
		assertTrue(mPc.waitForFrame("Z+01***", 1000));
		PcServer.waitFor(() -> mPc.mDesktop.zoom() == 2, 1000);
		// One zoom-out sends Z-01*** and takes the zoom back to 1.
		mouse.findViewById(R.id.zoomOutButton).performClick();
		assertTrue(mPc.waitForFrame("Z-01***", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.zoom() == 1, 1000));
	}

	@Test
	public void typeTextThenBackReturnsToMouseMode() {
		BlueMouseActivity mouse = start(true);
		pt.teixeira.View.EditText keyboard = (pt.teixeira.View.EditText)mouse.findViewById(R.id.showKeyboard);
		// Clicking the keyboard view starts typing and hides the status label switcher.
		keyboard.performClick();
		assertEquals(View.GONE, mouse.findViewById(R.id.statusLabelTextSwicther).getVisibility());
		// the mouse buttons are off while typing
		int n = mPc.frames().size();
		// These taps happen while typing; the four frames checked below are all key frames, which
		// shows the buttons sent nothing.
		touch(mouse.findViewById(R.id.l_Button), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);

		// The InputConnection a soft keyboard would use; commitText feeds it text as if typed.
		InputConnection ime = keyboard.onCreateInputConnection(new EditorInfo());
		ime.commitText("h", 1);
		ime.commitText("é", 1);
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		ime.commitText("i", 1);
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == n + 4, 1000));
		// Each character goes as K! and its code in four hex digits (h is 0068, é is 00e9, i is
		// 0069), and the delete key goes as K?B****. The desktop applies the backspace to é and is
		// left with hi, while the keyboard view keeps no text.
		assertEquals(Arrays.asList("K!0068*", "K!00e9*", "K?B****", "K!0069*"), mPc.framesSince(n));
		assertEquals("hi", mPc.mDesktop.typedText());
		assertEquals("", keyboard.getText().toString());

		// Back closes the soft keyboard: the view sees it before the keyboard does
		keyboard.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(PcServer.waitFor(() -> mouse.findViewById(R.id.statusLabelTextSwicther).getVisibility() == View.VISIBLE, 1000));
		// Leaving typing puts the mouse_original background back on the main layout.
		assertEquals(R.drawable.mouse_original, shadowOf(mouse.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());
		// A press alone now sends C-L****, so the buttons work again.
		touch(mouse.findViewById(R.id.l_Button), MotionEvent.ACTION_DOWN);
		assertTrue(mPc.waitForFrame("C-L****", 1000));
	}

	@Test
	public void connectFromTheDeviceListThenExit() {
		// Not linked, so the link is made by hand through the scan menu.
		BlueMouseActivity mouse = start(false);
		shadowOf(mouse).clickMenuItem(R.id.menu_scan_devices);
		// The intent the activity started for a result; building a real DeviceListActivity from it
		// makes the result come from a row click.
		Intent pick = shadowOf(mouse).peekNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		// The list's result code and intent are handed back to the mouse as its activity result.
		shadowOf(mouse).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// B+01***, Q0, then the version check S, version, T, each answered with R******
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 6, 8000));
		assertEquals(Arrays.asList("B+01***", "R******", "V******", "R******", "R******", "R******"), mPc.frames());
		assertEquals("succefully connected to MY-PC", status(mouse));
		// No dialog title, so the stub's default version raises no update prompt.
		assertEquals(null, dialogTitle());

		// Back asks for confirmation, and the positive button finishes the activity.
		mouse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(mouse::isFinishing, 1000));
		// Once the controller destroys the finished activity, the PC gets B-01***, the counterpart
		// of B+01***.
		mMouse.pause().stop().destroy();
		assertTrue(mPc.waitForFrame("B-01***", 1000));
	}

	@Test
	public void anOldServerVersionShowsTheUpdateDialog() {
		// The stub reports version 50, and the mouse shows BLUE SERVER UPDATES within 7 s of
		// starting.
		mPc.mVersion = 50;
		start(true);
		assertTrue(PcServer.waitFor(() -> "BLUE SERVER UPDATES".equals(dialogTitle()), 7000));
	}

	@Test
	public void thePcEndingTheLinkStopsIt() {
		BlueMouseActivity mouse = start(true);
		// The stub ends the link from its side; the status falls back to the offline text and the
		// stub no longer counts itself linked.
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "server offline. please start service.".equals(status(mouse)), 2000));
		assertTrue(PcServer.waitFor(() -> !mPc.isLinked(), 2000));
		// tilting now sends nothing
		int n = mPc.frames().size();
		// The tilt that moved the pointer in the first test now brings no frame within 300 ms.
		tilt(-48, 30);
		assertFalse(PcServer.waitFor(() -> mPc.frames().size() > n, 300));
	}

	@Test
	public void liteNagsEveryFiftySecondsAndShowsNoAd() {
		BlueMouseActivity mouse = start(true);
		ViewFlipper ads = (ViewFlipper)mouse.findViewById(R.id.adsFlipper);
		// Within 7 s the ad flipper reaches child 2, the dummy view, and the flipper is hidden.
		assertTrue(PcServer.waitFor(() -> ads.getDisplayedChild() == 2, 7000));
		assertEquals(R.id.dummyView, ads.getCurrentView().getId());
		assertEquals(View.GONE, ads.getVisibility());

		// No LITE nag in the next 40 s, then one within 12 s more, so the first nag lands 40 to 52
		// s after the flipper check.
		assertFalse(PcServer.waitFor(() -> "BLUE MOUSE LITE".equals(dialogTitle()), 40000));
		assertTrue(PcServer.waitFor(() -> "BLUE MOUSE LITE".equals(dialogTitle()), 12000));
	}

	@Test
	public void preferencesForTheMouse() {
		BlueMouseActivity mouse = start(false);
		// With default preferences the lock button shows.
		assertEquals(View.VISIBLE, mouse.findViewById(R.id.l_lockButton).getVisibility());
		// Opened with the controller and the mouse's app number 1; the screen has checkboxes for
		// sound, vibration, full screen and tips.
		UserPreferencesActivity prefs = preferences(mMouse, 1);
		for (String key : new String[] {"CAT_ENHANCED_PREF_SOUND", "CAT_ENHANCED_PREF_VIBRATE", "CAT_ENHANCED_PREF_FULL_SCREEN", "CAT_SUPPORT_PREF_TIPS"})
			assertTrue(key, prefs.findPreference(key) instanceof CheckBoxPreference);
		((CheckBoxPreference)prefs.findPreference("CAT_ENHANCED_PREF_LOCK_BUTTONS")).setChecked(false);
		// The unchecked lock preference takes effect when the mouse resumes, which hides the lock
		// button.
		mMouse.resume();
		assertEquals(View.GONE, mouse.findViewById(R.id.l_lockButton).getVisibility());
	}

	@Test
	public void withNoBluetoothTheDialogClosesTheScreen() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Built directly rather than through start, so no link preferences are written.
		mMouse = Robolectric.buildActivity(BlueMouseActivity.class, new Intent(mApp, BlueMouseActivity.class).putExtra("EXTRA_APP_NAME", 1)).setup();
		// The dialog's positive button closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(mMouse.get()::isFinishing, 1000));
	}

	@Test
	public void aWheelWithNoClickListenerTakesATouch() {
		// A bare wheel with no click listener must take a tap without throwing; there is no other
		// check.
		touch(new MouseMidButton(mApp), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	@Test
	public void eachClickSoundIsReleasedOnceItHasPlayed() {
		// The shadow players are fetched before the activity starts, and sound is turned on in the
		// preferences before the left button is tested.
		List<ShadowMediaPlayer> sounds = sounds();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_SOUND", true).commit();
		assertClickSoundsReleased(start(false).findViewById(R.id.l_Button), sounds);
	}

	@Test
	public void aNewLinkAfterALostOneWaitsForThePcAgain() {
		BlueMouseActivity mouse = start(true);
		// goAway leads to a different status from endLink: the connection with MY-PC is reported
		// stopped.
		mPc.goAway();
		assertTrue(PcServer.waitFor(() -> "connection with MY-PC stopped".equals(status(mouse)), 2000));
		// A new stub with the same name and MAC takes the old one's place, paired anew.
		PcServer pc = new PcServer("MY-PC", mPc.mMac).pair();
		shadowOf(mouse).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(mouse).peekNextStartedActivityForResult().intent;
		// The pick is handed back directly, with the new stub's MAC in EXTRA_DEVICE_ADDRESS,
		// without building the list.
		shadowOf(mouse).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, pc.mMac));
		// The new PC gets the link announce B+01***.
		assertTrue(pc.waitForFrame("B+01***", 2000));
		// no movement before the PC's permission
		tilt(-48, 30);
		// No frame starting with M reaches the new PC within 300 ms of the tilt.
		assertFalse(PcServer.waitFor(() -> pc.frames().stream().anyMatch(f -> f.startsWith("M")), 300));
	}
}
