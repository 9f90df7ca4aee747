/*
 * Robolectric tests that drive the screenshot screen against a stub PC that is paired and holds a
 * drawable screen and a desktop with a pointer. Each test calls start(), which seeds the default
 * preferences and, when linked, waits for the handshake. Helpers simulate clicks and pad gestures
 * with raw MotionEvents. The checks poll the stub's recorded frames, pointer, held buttons and
 * captures with PcServer.waitFor, which also serves as a plain pause when given a condition that
 * never holds. mSounds records every media player made after setUp, so the camera sound can be
 * checked.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.BlueServerActivity.Screens.dialogTitle;
import static pt.teixeira.BlueServerActivity.Screens.preferences;
import static pt.teixeira.BlueServerActivity.Screens.sounds;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import stubs.PcServer;

/**
 * Native graphics mode gives Bitmaps real pixels, so the getPixel comparisons between the shown
 * capture and the stub's drawn screen test actual colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotJobsTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh stub PC and
	 * preferences written into this application.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final PcServer mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
	/**
	 * Filled by the create listener that sounds() registers in setUp; the list only grows for the
	 * rest of the test.
	 */
	private List<ShadowMediaPlayer> mSounds;
	/**
	 * Stays null until start() runs; exit() relies on that to skip teardown.
	 */
	private ActivityController<BlueScreenshotActivity> mShot;

	@Before
	public void setUp() {
		// the phone plays any sound it is given
		mSounds = sounds();
	}

	@After
	public void exit() {
		// Some tests finish and destroy the screen themselves, so teardown runs only for a screen
		// that is still alive.
		if (mShot != null && !mShot.get().isDestroyed()) mShot.pause().stop().destroy();
	}

	/**
	 * commit() writes synchronously before the activity is built, so the screen reads the linked
	 * flag and the last device's MAC during its own create.
	 */
	private BlueScreenshotActivity start(boolean linked) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", linked).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false).commit();
		// 11 is the id the screen passes on as its own; the preferences test asserts that the same
		// value comes back.
		Intent intent = new Intent(mApp, BlueScreenshotActivity.class).putExtra("EXTRA_APP_NAME", 11);
		// setup() takes the screen through create, start and resume, so it is visible and linking
		// before start() returns.
		mShot = Robolectric.buildActivity(BlueScreenshotActivity.class, intent).setup();
		// linked, and the version check done: Q0, S, the version and T each answered
		if (linked) assertTrue(mPc.frames().toString(), PcServer.waitFor(() -> Collections.frequency(mPc.frames(), "R******") == 4, 10000));
		return mShot.get();
	}

	private View view(int id) {
		return mShot.get().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	/**
	 * Returns false after 2 s instead of failing, so callers wrap it in assertTrue.
	 */
	private boolean shows(int panel) {
		return PcServer.waitFor(() -> view(panel).getVisibility() == View.VISIBLE, 2000);
	}

	/**
	 * The match is exact on the whole message board text, including its spelling, polled for up to
	 * 3 s.
	 */
	private boolean message(String text) {
		return PcServer.waitFor(() -> text.equals(((TextView)view(R.id.messageBoard)).getText().toString()), 3000);
	}

	/** The capture on the phone's screen, once it shows. */
	private Bitmap shownCapture() {
		ImageView screenshot = (ImageView)view(R.id.screenshotView);
		// The cast below assumes the screen sets a BitmapDrawable; any other drawable would throw
		// ClassCastException.
		assertTrue(PcServer.waitFor(() -> screenshot.getDrawable() != null, 5000));
		return ((BitmapDrawable)screenshot.getDrawable()).getBitmap();
	}

	private static void touch(View view, int action, long time, float x, float y) {
		// Down time and event time are both set to the given time, and the meta state is always 0.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/**
	 * The pad sees one move, 50 ms after the down, and the up 50 ms later. The distance is the
	 * difference of the two points: drag(100,100,80,120) moves -20,+20.
	 */
	private void drag(float x, float y, float toX, float toY) {
		View pad = view(R.id.mousePad);
		long now = SystemClock.uptimeMillis();
		touch(pad, MotionEvent.ACTION_DOWN, now, x, y);
		touch(pad, MotionEvent.ACTION_MOVE, now + 50, toX, toY);
		touch(pad, MotionEvent.ACTION_UP, now + 100, toX, toY);
		// the up ends the gesture before the next one
		PcServer.waitFor(() -> false, 400);
	}

	/**
	 * There is no pause afterwards; callers poll for the click they expect.
	 */
	private void tap() {
		View pad = view(R.id.mousePad);
		long now = SystemClock.uptimeMillis();
		touch(pad, MotionEvent.ACTION_DOWN, now, 100, 100);
		touch(pad, MotionEvent.ACTION_UP, now + 50, 100, 100);
	}

	/**
	 * The second down comes 150 ms after the first, which keeps both taps within one gesture. The
	 * 400 ms pause afterwards lets the double tap resolve before the next event.
	 */
	private void doubleTap() {
		View pad = view(R.id.mousePad);
		long now = SystemClock.uptimeMillis();
		touch(pad, MotionEvent.ACTION_DOWN, now, 100, 100);
		touch(pad, MotionEvent.ACTION_UP, now + 50, 100, 100);
		touch(pad, MotionEvent.ACTION_DOWN, now + 150, 100, 100);
		touch(pad, MotionEvent.ACTION_UP, now + 200, 100, 100);
		PcServer.waitFor(() -> false, 400);
	}

	private boolean cameraSoundPlayed() {
		for (ShadowMediaPlayer sound : mSounds) {
			// A camera player that is still INITIALIZED was only created; leaving that state shows
			// it was put to use.
			if (sound.getSourceResId() == R.raw.camera_shot && sound.getState() != ShadowMediaPlayer.State.INITIALIZED) return true;
		}
		return false;
	}

	/** Print Screen, then next. */
	private void captureTheScreen() {
		click(R.id.functionPrintScreen);
		assertTrue(shows(R.id.areaCaptureButtonsPanel));
		click(R.id.nextAreaCaptureAction);
	}

	@Test
	public void fullScreenCaptureShowsWithItsReflection() {
		start(true);
		// Taken after the handshake, so framesSince below holds only this capture's frames.
		int sent = mPc.frames().size();
		captureTheScreen();
		assertTrue(cameraSoundPlayed());
		assertEquals("Screen Capture", String.valueOf(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle()));
		// 1920 wide and 1624 high: the 1080 screen rows, a gap of 4, then 540 reflected rows.
		Bitmap shown = shownCapture();
		// the whole screen with the pointer, the gap of 4 and the reflection of its lower half
		assertEquals(1920, shown.getWidth());
		assertEquals(1080 + 4 + 540, shown.getHeight());
		Bitmap screen = mPc.mScreen.draw();
		assertEquals(screen.getPixel(300, 400), shown.getPixel(300, 400));
		// Red near the centre pointer position 960,540 is the drawn pointer; the preferences test
		// shows this pixel is no longer red once the pointer is hidden.
		assertEquals(Color.RED, shown.getPixel(962, 560));
		// Row 1084 is the first reflection row and mirrors screen row 1079, at about half its
		// alpha, within a tolerance of 2.
		assertEquals(Color.alpha(screen.getPixel(300, 1079)) / 2, Color.alpha(shown.getPixel(300, 1084)), 2);
		// The last row, 1623, has faded to fully transparent.
		assertEquals(0, Color.alpha(shown.getPixel(300, 1084 + 539)), 2);

		// Q5, the image, Q7 and QQ, each answered
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == sent + 5, 2000));
		// G0+ starts a full capture; with the pointer hidden the screen sends G0- instead.
		assertEquals(Arrays.asList("G0+****", "R******", "R******", "R******", "R******"), mPc.framesSince(sent));
		assertEquals(Arrays.asList(new Rect(0, 0, 1920, 1080)), mPc.mScreen.captures());
		assertTrue(shows(R.id.optionsButtonsPanel));
		// The "Screen Capture" dialog stays open during the transfer and is closed once the
		// options panel shows.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void areaCaptureBetweenTheCornersDoubleTapped() {
		start(true);
		click(R.id.functionAreaShot);
		assertTrue(shows(R.id.areaCaptureButtonsPanel));
		click(R.id.nextAreaCaptureAction);
		// Area shot sends G1+ where Print Screen sends G0+.
		assertTrue(mPc.waitForFrame("G1+****", 1000));
		assertTrue(PcServer.waitFor(mPc.mScreen::isSelecting, 1000));
		assertEquals(View.GONE, view(R.id.scrollBarLayout).getVisibility());

		// the pointer is at 960,540: a double tap starts the selection there
		doubleTap();
		assertTrue(PcServer.waitFor(() -> "L".equals(mPc.mDesktop.buttonsHeld()), 1000));
		// A finger move of -30,-20 moves the pointer by twice that, -60,-40. The second corner is
		// therefore 900,500, across from the first at 960,540.
		drag(300, 300, 270, 280);
		assertTrue(mPc.waitForFrame("P+60+40", 1000));
		doubleTap();
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.buttonsHeld().isEmpty(), 1000));
		int sent = mPc.frames().size();
		click(R.id.nextAreaCaptureAction);
		assertTrue(cameraSoundPlayed());

		Bitmap shown = shownCapture();
		// The capture is 60 by 40, plus the gap of 4 and a reflection of half the height, 20.
		assertEquals(60, shown.getWidth());
		assertEquals(40 + 4 + 20, shown.getHeight());
		Bitmap screen = mPc.mScreen.draw();
		// The capture's origin is 900,500, so its pixel 30,20 matches screen pixel 930,520.
		assertEquals(screen.getPixel(900 + 30, 500 + 20), shown.getPixel(30, 20));
		assertEquals(Arrays.asList(new Rect(900, 500, 960, 540)), mPc.mScreen.captures());
		// Only the first four frames sent after Next are checked.
		assertEquals(Arrays.asList("C-L****", "C+L****", "C-L****", "C+L****"), mPc.framesSince(sent).subList(0, 4));
		assertTrue(message("Area Capture completed!"));
	}

	@Test
	public void thePhoneIsTheMouseWhilePreparingACapture() {
		start(true);
		click(R.id.functionPrintScreen);
		assertEquals(View.VISIBLE, view(R.id.padLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.arrowsPadLayout).getVisibility());
		// A finger move of -20,+20 moves the pointer twice as far, from 960,540 to 920,580.
		drag(100, 100, 80, 120);
		assertTrue(mPc.waitForFrame("P+40-40", 1000));
		assertTrue(Arrays.equals(new int[] {920, 580}, mPc.mDesktop.pointer()));
		tap();
		// One tap gives one click, and a double tap adds two more, all at the unmoved pointer.
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 1, 1500));
		doubleTap();
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 3, 1500));
		assertEquals(Collections.nCopies(3, "L@920,580"), mPc.mDesktop.clicks());

		View scrollBar = view(R.id.scrollBarLayout);
		long now = SystemClock.uptimeMillis();
		// All four events share one time. A 50-pixel upward drag on the scroll bar must end with
		// F+00+05 as the latest frame.
		touch(scrollBar, MotionEvent.ACTION_DOWN, now, 20, 300);
		touch(scrollBar, MotionEvent.ACTION_MOVE, now, 20, 300);
		touch(scrollBar, MotionEvent.ACTION_MOVE, now, 20, 250);
		touch(scrollBar, MotionEvent.ACTION_UP, now, 20, 250);
		assertTrue(PcServer.waitFor(() -> mPc.frames().get(mPc.frames().size() - 1).equals("F+00+05"), 1000));
	}

	@Test
	public void backCancelsACaptureAndReleasesTheSelection() {
		BlueScreenshotActivity shot = start(true);
		click(R.id.functionPrintScreen);
		int sent = mPc.frames().size();
		// Back during Print Screen preparation cancels it without sending a single frame.
		shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(message("Screen Capture Canceled!"));
		assertEquals(View.GONE, view(R.id.padLayout).getVisibility());
		assertTrue(shows(R.id.mainButtonsPanel));
		assertEquals(sent, mPc.frames().size());

		click(R.id.functionAreaShot);
		assertTrue(shows(R.id.areaCaptureButtonsPanel));
		click(R.id.nextAreaCaptureAction);
		doubleTap();
		assertTrue(PcServer.waitFor(() -> "L".equals(mPc.mDesktop.buttonsHeld()), 1000));
		int selecting = mPc.frames().size();
		shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(message("Area Capture Selection Canceled!"));
		// Back during a selection sends exactly these five frames. Afterwards the stub no longer
		// selects and holds no button.
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == selecting + 5, 2000));
		assertEquals(Arrays.asList("C+L****", "C-R****", "C+R****", "C-R****", "C+R****"), mPc.framesSince(selecting));
		assertFalse(mPc.mScreen.isSelecting());
		assertEquals("", mPc.mDesktop.buttonsHeld());
		assertTrue(shows(R.id.mainButtonsPanel));
	}

	@Test
	public void backShowsTheMainPanelAlone() {
		BlueScreenshotActivity shot = start(true);
		click(R.id.functionAreaShot);
		assertTrue(shows(R.id.areaCaptureButtonsPanel));
		// Back before Next, so no capture has started.
		shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shows(R.id.mainButtonsPanel));
		assertEquals(View.GONE, view(R.id.areaCaptureButtonsPanel).getVisibility());
	}

	@Test
	public void anAreaThePcCannotCaptureShowsTheWarning() {
		start(true);
		click(R.id.functionAreaShot);
		assertTrue(shows(R.id.areaCaptureButtonsPanel));
		click(R.id.nextAreaCaptureAction);
		// both corners at the same point
		doubleTap();
		doubleTap();
		click(R.id.nextAreaCaptureAction);
		assertTrue(message("Warning: Failed to capture!"));
		assertTrue(shows(R.id.mainButtonsPanel));
		assertEquals(View.GONE, view(R.id.padLayout).getVisibility());
		// Nothing was captured, so no image is shown.
		assertEquals(null, ((ImageView)view(R.id.screenshotView)).getDrawable());
		assertTrue(mPc.mScreen.captures().isEmpty());
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void liteSavingViewingAndSendingArePro() {
		start(true);
		click(R.id.functionViewFiles);
		assertEquals("BLUE SCREENSHOT LITE", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This only waits for the dialog to close; the result is ignored.
		PcServer.waitFor(() -> dialogTitle() == null, 1000);

		captureTheScreen();
		shownCapture();
		assertTrue(shows(R.id.optionsButtonsPanel));
		click(R.id.optionSaveOrDeleteFile);
		assertEquals("BLUE SCREENSHOT LITE", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PcServer.waitFor(() -> dialogTitle() == null, 1000);
		click(R.id.optionMailFile);
		assertEquals("BLUE SCREENSHOT LITE", dialogTitle());
		// Lite saves nothing to a screenshots folder and starts no mail activity.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "screenshots").exists());
		assertEquals(null, shadowOf(mShot.get()).getNextStartedActivity());
	}

	@Test
	public void connectFromTheDeviceList() {
		// Unlinked, so start() does not wait and no frames have been sent yet.
		BlueScreenshotActivity shot = start(false);
		click(R.id.functionPrintScreen);
		assertEquals("CONNECTION", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		shadowOf(shot).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(shot).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		// The first paired row is the stub PC that pair() registered.
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		// The device list's result is handed back by hand, because Robolectric does not return it
		// to the screen.
		shadowOf(shot).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// B+08***, Q0, then the version check S, version, T, each answered with R******
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 6, 8000));
		// The list is the whole frame history, since the unlinked start sent none.
		assertEquals(Arrays.asList("B+08***", "R******", "V******", "R******", "R******", "R******"), mPc.frames());
		assertTrue(message("succefully connected to MY-PC"));
	}

	@Test
	public void anOldServerVersionShowsTheUpdateDialog() {
		// Set before start(), so the version the stub reports during the handshake is 50.
		mPc.mVersion = 50;
		start(true);
		assertTrue(PcServer.waitFor(() -> "BLUE SERVER UPDATES".equals(dialogTitle()), 8000));
	}

	@Test
	public void thePcEndingTheLinkAndExit() {
		BlueScreenshotActivity shot = start(true);
		// The link opens with B+08***, and the exit below must send B-08***.
		assertEquals("B+08***", mPc.frames().get(0));
		mPc.endLink();
		assertTrue(message("Server Connection Terminated!"));
		click(R.id.functionPrintScreen);
		assertEquals("CONNECTION", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// linked again, then Back and Yes
		shadowOf(shot).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(shot).getNextStartedActivityForResult().intent;
		// The device pick is answered directly with the stub's MAC, without opening the device
		// list.
		shadowOf(shot).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mPc.mMac));
		// linked and the version checked again
		assertTrue(PcServer.waitFor(() -> Collections.frequency(mPc.frames(), "R******") == 8, 8000));
		shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure you want to exit?", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(shot::isFinishing, 1000));
		// The lifecycle is completed here, so exit() skips this screen.
		mShot.pause().stop().destroy();
		assertTrue(mPc.waitForFrame("B-08***", 1000));
	}

	@Test
	public void preferencesWithTheScreenshotLiteIdHideThePointer() {
		start(true);
		// preferences() opens them and pauses the screen. Stopping it next makes restart() a valid
		// lifecycle step.
		UserPreferencesActivity prefs = preferences(mShot, 11);
		mShot.stop();
		assertFalse(((CheckBoxPreference)prefs.findPreference("CAT_ENHANCED_PREF_FULL_SCREEN")).isChecked());
		CheckBoxPreference pointer = (CheckBoxPreference)prefs.findPreference("CAT_ENHANCED_SCREENSHOT_SHOW_POINTER");
		assertTrue(pointer.isChecked());
		pointer.setChecked(false);

		// Bringing the screen back lets it read the changed pointer setting before capturing.
		mShot.restart().start().resume();
		captureTheScreen();
		assertTrue(mPc.waitForFrame("G0-****", 1000));
		Bitmap shown = shownCapture();
		// With the pointer hidden, the pixel equals the stub's drawn screen rather than the red
		// pointer.
		assertNotEquals(Color.RED, shown.getPixel(962, 560));
		assertEquals(mPc.mScreen.draw().getPixel(962, 560), shown.getPixel(962, 560));
	}
}
