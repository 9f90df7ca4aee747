/*
 * Drives BlueKeyboardActivity under Robolectric against a paired PcServer stub. Each test taps the
 * drawn on-screen keyboard, the mouse pad, the arrows, the function buttons or the menu, then
 * checks the frames the PC received and what its desktop recorded. Every test builds the activity
 * first, mostly through start, which seeds the default shared preferences before setup. The After
 * hook tears down whatever activity is still alive. press and keyAt both go through drawn, and tap
 * and drag are built from touch. Outcomes that arrive later are polled with PcServer.waitFor
 * instead of being asserted at once.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.BlueServerActivity.Screens.dialogTitle;
import static pt.teixeira.BlueServerActivity.Screens.preferences;
import static pt.teixeira.BlueServerActivity.Screens.sounds;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.View.DoubleKeyboardView;
import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a fresh instance for each test, so each test gets its own paired PC. start
	 * stores its MAC as the last device.
	 */
	private final PcServer mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
	/**
	 * Stays null until a test builds the activity, which is why exit checks for null.
	 */
	private ActivityController<BlueKeyboardActivity> mKeyboard;

	@After
	public void exit() {
		// Some tests destroy the activity themselves, so the isDestroyed check keeps the lifecycle
		// from being driven a second time.
		if (mKeyboard != null && !mKeyboard.get().isDestroyed()) mKeyboard.pause().stop().destroy();
	}

	/**
	 * With linked true, CAT_CONNECT_PREF_ON is stored as true along with the PC's MAC. Without it,
	 * keys ask to connect, as withoutALinkAKeyOffersToConnectFromTheDeviceList shows.
	 */
	private BlueKeyboardActivity start(boolean linked) {
		// commit writes synchronously, so the values are in place before setup runs the activity's
		// creation.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", linked).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false).commit();
		Intent intent = new Intent(mApp, BlueKeyboardActivity.class).putExtra("EXTRA_APP_NAME", 5);
		mKeyboard = Robolectric.buildActivity(BlueKeyboardActivity.class, intent).setup();
		// linked, and the version check done: Q0, S, the version and T each answered
		if (linked) assertTrue(mPc.frames().toString(), PcServer.waitFor(() -> Collections.frequency(mPc.frames(), "R******") == 4, 10000));
		return mKeyboard.get();
	}

	private DoubleKeyboardView keyboard() {
		// Looked up on every call, because picking a new key colour puts a new keyboard view in
		// the container.
		return (DoubleKeyboardView)((ViewGroup)mKeyboard.get().findViewById(R.id.containerKeyboard)).getChildAt(0);
	}

	/** The keyboard as the phone's screen shows it: digit keys show their symbols while shifted. */
	private DoubleKeyboardView drawn() {
		// The wait result is ignored; if the view never gets a width, Bitmap.createBitmap rejects
		// the zero size and the test fails there.
		PcServer.waitFor(() -> keyboard().getWidth() > 0, 1000);
		DoubleKeyboardView view = keyboard();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view;
	}

	/** The label of a key, by row and column. */
	private String keyAt(int row, int column) {
		// Keys are read in list order, and each new y value counts as a new row, decrementing row.
		// For keyAt(1,5), the first row brings row to 0 and the second brings it to -1. column is
		// decremented only while row is -1, so the sixth key of that row is returned. Later rows
		// push row below -1, and an index past the row's end gives null.
		int y = -1;
		for (Keyboard.Key key : drawn().getKeyboard().getKeys()) {
			if (key.y != y) { y = key.y; row--; }
			if (row == -1 && column-- == 0) return String.valueOf(key.label);
		}
		return null;
	}

	/** Taps the key showing the label. */
	private void press(String label) {
		// Taps the centre of the first key whose label matches. A null label compares as the text
		// "null".
		DoubleKeyboardView view = drawn();
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (label.equals(String.valueOf(key.label))) {
				tap(view, key.x + key.width / 2, key.y + key.height / 2);
				return;
			}
		}
		fail("no key " + label);
	}

	private static void touch(View view, int action, float x, float y) {
		// The down time and the event time are the same instant, and meta state is 0.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A single MOVE event, so the whole displacement reaches the view in one step.
	 */
	private static void drag(View view, float x, float y, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/**
	 * Compares the desktop's whole typed text since launch, not just the last key, and polls for
	 * up to 2 s.
	 */
	private boolean typed(String text) {
		return PcServer.waitFor(() -> text.equals(mPc.mDesktop.typedText()), 2000);
	}

	/**
	 * The menu item opens a list dialog, and item is an index into that list.
	 */
	private void choose(int menuItem, int item) {
		shadowOf(mKeyboard.get()).clickMenuItem(menuItem);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void typeLettersDigitsAndSymbolsWithShiftAndCapsLock() {
		start(true);
		// Frames already sent by the link and the version check are skipped, so framesSince(sent)
		// holds only keystrokes.
		int sent = mPc.frames().size();
		// the first letter after launch is shifted, like Shift pressed once
		press("a");
		press("SHIFT");
		press("b");
		press("c");
		// shifted, the digit keys show their symbols
		press("SHIFT");
		assertEquals("@", keyAt(0, 1));
		press("@");
		// After one shifted key the shift is released, so the digit shows again.
		assertEquals("2", keyAt(0, 1));
		// Shift twice is caps lock; a punctuation key sends its second character
		press("SHIFT");
		press("SHIFT");
		press("d");
		press("e");
		press(",");
		press("!");
		press("SHIFT");
		press("f");
		press("SPACE");
		press("4");
		assertTrue(typed("ABc@DE;!f 4"));
		// Eleven characters give eleven frames, and the SHIFT presses add none. Traced: a shifted
		// gives 0041, caps lock turns d and e into 0044 and 0045 and the comma key into 003b, and
		// f after Shift again is 0066.
		assertEquals(Arrays.asList("K!0041*", "K!0042*", "K!0063*", "K!0040*", "K!0044*", "K!0045*", "K!003b*", "K!0021*", "K!0066*", "K!0020*", "K!0034*"), mPc.framesSince(sent));
	}

	@Test
	public void theLayoutsOwnSymbolKeysKeepTheirSymbols() {
		start(true);
		// a layout with a slash key and a two-character key that starts with a symbol
		for (Keyboard.Key key : keyboard().getKeyboard().getKeys()) {
			// Edits the live keyboard's keys in place; press draws again before it looks for a
			// label.
			if (".".equals(String.valueOf(key.label))) { key.label = "/"; key.codes = new int[] {'/'}; }
			if (",".equals(String.valueOf(key.label))) { key.label = "()"; key.codes = new int[] {'('}; }
		}
		press("/");
		// A key whose label is already a symbol sends its own code, not a shifted one: 002f for
		// the slash and 0028 for the opening parenthesis.
		assertTrue(mPc.waitForFrame("K!002f*", 1000));
		press("()");
		assertTrue(mPc.waitForFrame("K!0028*", 1000));
	}

	@Test
	public void theShiftBlinkEndsWithItsKeyboardView() throws Exception {
		start(false);
		press("SHIFT");
		// Reflection reads the private thread that the SHIFT press started.
		Field blink = DoubleKeyboardView.class.getDeclaredField("mBlinkThread");
		blink.setAccessible(true);
		Thread thread = (Thread)blink.get(drawn());
		assertTrue(thread.isAlive());
		// a new key colour puts a new keyboard view in its place
		choose(R.id.menu_key_color, 6);
		// The timed join lets a thread that never ends fail the next assert instead of hanging the
		// test.
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void eachKeySoundIsReleasedOnceItHasPlayed() {
		List<ShadowMediaPlayer> sounds = sounds();
		start(true);
		press("a");
		press("b");
		// Two presses must leave at least two key_down_sound players in the END state.
		assertTrue(PcServer.waitFor(() -> sounds.stream().filter(s -> s.getSourceResId() == R.raw.key_down_sound)
			.filter(s -> s.getState() == ShadowMediaPlayer.State.END).count() >= 2, 1000));
	}

	@Test
	public void deleteEnterAndTab() {
		start(true);
		press("x");
		press("y");
		// DEL removes the y, so only the shifted X remains, followed by a tab and a newline.
		press("DEL");
		press("TAB");
		press("ENTER");
		assertTrue(typed("X\t\n"));
		// size() - 3 selects just the last three frames, which leaves out the K! frames for x and
		// y.
		assertEquals(Arrays.asList("K?B****", "K?T****", "K?E****"), mPc.framesSince(mPc.frames().size() - 3));
	}

	@Test
	public void theKeysFollowTheLayoutAndColourChosenFromTheMenu() {
		BlueKeyboardActivity keyboard = start(true);
		choose(R.id.menu_keyboard_type, 1);
		// QWERTZ swaps y and z
		assertEquals("z", keyAt(1, 5));
		assertEquals("y", keyAt(3, 1));
		press("y");
		press("z");
		// The capital Y comes from the first letter after launch being shifted.
		assertTrue(mPc.mDesktop.typedText(), typed("Yz"));
		// Items 3 and 5 pick layouts by index whose keys include й and ㄱ, sent as 0439 and 3131.
		choose(R.id.menu_keyboard_type, 3);
		press("й");
		assertTrue(mPc.waitForFrame("K!0439*", 1000));
		choose(R.id.menu_keyboard_type, 5);
		press("ㄱ");
		assertTrue(mPc.waitForFrame("K!3131*", 1000));
		assertTrue(typed("Yzйㄱ"));

		choose(R.id.menu_key_color, 6);
		int green = mApp.getResources().getColor(R.color.keyboard_green_background);
		assertEquals(green, ((ColorDrawable)keyboard.findViewById(R.id.containerKeyboard).getBackground()).getColor());
		assertEquals(green, ((ColorDrawable)keyboard.findViewById(R.id.windowsControlsLayout).getBackground()).getColor());
		// the new keys keep the Korean layout
		assertEquals("ㄱ", keyAt(1, 3));
		press("ㅂ");
		assertTrue(typed("Yzйㄱㅂ"));
	}

	@Test
	public void theLayoutColourAndModeChosenSurviveAPause() {
		BlueKeyboardActivity keyboard = start(false);
		choose(R.id.menu_keyboard_type, 1);
		shadowOf(keyboard).clickMenuItem(R.id.menu_web_mode);
		// Preferences open over the keyboard, then the user comes back
		shadowOf(keyboard).clickMenuItem(R.id.menu_user_preferences);
		// A full stop and restart, as on coming back from Preferences; the layout and mode chosen
		// before it must still hold.
		mKeyboard.pause().stop().restart().start().resume();

		// The colour change builds a new keyboard view after the pause, and it must still be
		// QWERTZ.
		choose(R.id.menu_key_color, 6);
		assertEquals("z", keyAt(1, 5));
		// back to read mode with one switch
		shadowOf(keyboard).clickMenuItem(R.id.menu_web_mode);
		assertEquals(View.VISIBLE, keyboard.findViewById(R.id.arrowsPadLayout).getVisibility());
		assertEquals(View.GONE, keyboard.findViewById(R.id.functionBackBrowser).getVisibility());
	}

	@Test
	public void theMiniPadMovesClicksAndItsButtons() {
		BlueKeyboardActivity keyboard = start(true);
		View pad = keyboard.findViewById(R.id.padLayout);
		assertEquals(View.GONE, pad.getVisibility());
		press("PAD");
		assertEquals(View.VISIBLE, pad.getVisibility());

		// 30 px left and 7 px down, doubled by the fast pad
		View touchPad = keyboard.findViewById(R.id.mousePad);
		// The finger moves 30 left and 7 down, which the frame carries as 60 and 14 with the signs
		// shown. The stub's pointer then sits at 900,554.
		drag(touchPad, 100, 100, 70, 107);
		assertTrue(mPc.waitForFrame("P+60-14", 1000));
		assertTrue(Arrays.equals(new int[] {900, 554}, mPc.mDesktop.pointer()));
		// A tap on the pad is a left click at the pointer.
		tap(touchPad, 50, 50);
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().equals(Arrays.asList("L@900,554")), 1500));

		View left = keyboard.findViewById(R.id.mouseBtnLeft);
		// A DOWN alone holds the left button until the UP.
		touch(left, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(PcServer.waitFor(() -> "L".equals(mPc.mDesktop.buttonsHeld()), 1000));
		touch(left, MotionEvent.ACTION_UP, 10, 10);
		tap(keyboard.findViewById(R.id.mouseBtnRight), 10, 10);
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.clicks().size() == 3, 1000));
		// The three clicks are the pad tap, the left press and release, and the right tap.
		assertEquals(Arrays.asList("L@900,554", "L@900,554", "R@900,554"), mPc.mDesktop.clicks());

		// holding the left button would lock it: a Pro function
		touch(left, MotionEvent.ACTION_DOWN, 10, 10);
		// The dialog must appear while the button is still held, within 1.5 s.
		assertTrue(PcServer.waitFor(() -> "LOCK FUNCTION".equals(dialogTitle()), 1500));
		touch(left, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.buttonsHeld().isEmpty(), 1000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Back hides the pad
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(PcServer.waitFor(() -> pad.getVisibility() == View.GONE, 1000));
		assertEquals(null, dialogTitle());
	}

	@Test
	public void aMoveOfExactlyOneHundredIsCappedAtTwoDigits() {
		BlueKeyboardActivity keyboard = start(true);
		press("PAD");
		// The finger moves 50 left and 25 down, doubled to 100 and 50. 100 does not fit two
		// digits, so the frame carries 99.
		drag(keyboard.findViewById(R.id.mousePad), 100, 100, 50, 125);
		assertTrue(mPc.waitForFrame("P+99-50", 1000));
	}

	@Test
	public void readModeArrowsAndSurfModeScrollBar() {
		BlueKeyboardActivity keyboard = start(true);
		press("PAD");
		assertEquals(View.GONE, keyboard.findViewById(R.id.scrollBarLayout).getVisibility());
		int sent = mPc.frames().size();
		// Each arrow is held for only 100 ms, so each sends one frame and none repeats.
		for (int arrow : new int[] {R.id.arrowUp, R.id.arrowLeft, R.id.arrowRight, R.id.arrowDown}) {
			View view = keyboard.findViewById(arrow);
			touch(view, MotionEvent.ACTION_DOWN, 5, 5);
			// The condition is never true, so waitFor simply sleeps for its timeout.
			PcServer.waitFor(() -> false, 100);
			touch(view, MotionEvent.ACTION_UP, 5, 5);
		}
		assertTrue(mPc.frames().toString(), PcServer.waitFor(() -> mPc.frames().size() == sent + 4, 1000));
		assertEquals(Arrays.asList("K?U****", "K?L****", "K?R****", "K?D****"), mPc.framesSince(sent));
		// held for a second, an arrow repeats
		View down = keyboard.findViewById(R.id.arrowDown);
		touch(down, MotionEvent.ACTION_DOWN, 5, 5);
		// Held for 1.5 s, the down arrow adds at least three repeats to the one K?D from the taps.
		PcServer.waitFor(() -> false, 1500);
		touch(down, MotionEvent.ACTION_UP, 5, 5);
		// the repeats posted before the lift are through
		PcServer.waitFor(() -> false, 300);
		assertTrue(Collections.frequency(mPc.frames(), "K?D****") >= 4);
		// only the held arrow repeats, not the ones tapped before it
		assertTrue(mPc.framesSince(sent + 4).toString(), mPc.framesSince(sent + 4).stream().allMatch("K?D****"::equals));

		shadowOf(keyboard).clickMenuItem(R.id.menu_web_mode);
		assertEquals(View.GONE, keyboard.findViewById(R.id.arrowsPadLayout).getVisibility());
		View scrollBar = keyboard.findViewById(R.id.scrollBarLayout);
		assertEquals(View.VISIBLE, scrollBar.getVisibility());
		// a drag up, then a drag down: each step goes the way the finger goes
		int before = mPc.frames().size();
		// The first drag goes up from 150 to 100 and gives F+00+05; the second goes down and gives
		// F+00-05. The MOVE at the starting point sends nothing.
		touch(scrollBar, MotionEvent.ACTION_DOWN, 20, 150);
		touch(scrollBar, MotionEvent.ACTION_MOVE, 20, 150);
		touch(scrollBar, MotionEvent.ACTION_MOVE, 20, 100);
		touch(scrollBar, MotionEvent.ACTION_UP, 20, 100);
		touch(scrollBar, MotionEvent.ACTION_DOWN, 20, 100);
		touch(scrollBar, MotionEvent.ACTION_MOVE, 20, 150);
		touch(scrollBar, MotionEvent.ACTION_UP, 20, 150);
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() >= before + 2, 1000));
		// No third frame arrives within 300 ms, so each drag gives exactly one step.
		assertFalse(mPc.framesSince(before).toString(), PcServer.waitFor(() -> mPc.frames().size() > before + 2, 300));
		assertEquals(Arrays.asList("F+00+05", "F+00-05"), mPc.framesSince(before));
	}

	@Test
	public void aCancelledTouchOnAnArrowEndsItsRepeat() {
		BlueKeyboardActivity keyboard = start(true);
		press("PAD");
		int sent = mPc.frames().size();
		View right = keyboard.findViewById(R.id.arrowRight);
		// The DOWN sends K?R at once. After the CANCEL, 1.5 s pass with no repeat, and the next
		// frame is the K?U from the up-arrow tap.
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		// the system takes the touch back, as when a call comes in
		touch(right, MotionEvent.ACTION_CANCEL, 5, 5);
		PcServer.waitFor(() -> false, 1500);
		tap(keyboard.findViewById(R.id.arrowUp), 5, 5);
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() >= sent + 2, 1000));
		assertEquals(Arrays.asList("K?R****", "K?U****"), mPc.framesSince(sent));
	}

	@Test
	public void functionButtonsAndThePcVolume() {
		BlueKeyboardActivity keyboard = start(true);
		int sent = mPc.frames().size();
		// These seven buttons are shown in read mode; web mode shows the four browser buttons
		// instead and hides the launchers.
		for (int id : new int[] {R.id.functionLaunchBrowser, R.id.functionLaunchMail, R.id.functionLaunchFacebook, R.id.functionLaunchTwitter,
				R.id.functionZoomIn, R.id.functionPageDown, R.id.functionPageUp}) {
			assertEquals(View.VISIBLE, keyboard.findViewById(id).getVisibility());
			keyboard.findViewById(id).performClick();
		}
		shadowOf(keyboard).clickMenuItem(R.id.menu_web_mode);
		for (int id : new int[] {R.id.functionBackBrowser, R.id.functionForwardBrowser, R.id.functionRefreshBrowser, R.id.functionFavoritesBrowser}) {
			assertEquals(View.VISIBLE, keyboard.findViewById(id).getVisibility());
			keyboard.findViewById(id).performClick();
		}
		assertEquals(View.GONE, keyboard.findViewById(R.id.functionLaunchMail).getVisibility());
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.keys().size() == 10, 1000));
		// Eleven clicks produce ten desktop keys. The zoom-in click shows up as a zoom level of 1
		// rather than as a key.
		assertEquals(Arrays.asList("0", "1", "7", "8", "G", "P", "9", "V", "W", "Z"), mPc.mDesktop.keys());
		assertEquals(1, mPc.mDesktop.zoom());
		keyboard.findViewById(R.id.functionZoomOut).performClick();
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.zoom() == 0, 1000));

		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// One press up gives 60 and two presses down give 40, so each press moves the PC volume by
		// 10.
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.volume() == 60, 1000));
		assertEquals("PC volume up", ShadowToast.getTextOfLatestToast());
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.volume() == 40, 1000));
		assertEquals("PC volume down", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liteNagComesSoonerEachTime() {
		start(false);
		// Destroying the activity stores the first wait, 120000 ms.
		mKeyboard.pause().stop().destroy();
		// the first nag waits two minutes
		assertEquals(120000, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("ANNOYANCE_REPEAT_TIME", 0));

		// after eight nags the wait is down to 40 s
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong("ANNOYANCE_REPEAT_TIME", 40000).commit();
		start(false);
		// Starting at 40000 ms, no dialog may show for 38 s, then the Lite dialog must appear
		// within the next 4 s. After it, the stored wait is 10 s shorter.
		assertFalse(dialogTitle(), PcServer.waitFor(() -> dialogTitle() != null, 38000));
		assertTrue(PcServer.waitFor(() -> "BLUE KEYBOARD LITE".equals(dialogTitle()), 4000));
		assertEquals(30000, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("ANNOYANCE_REPEAT_TIME", 0));
	}

	@Test
	public void preferencesWithTheKeyboardLiteId() {
		BlueKeyboardActivity keyboard = start(true);
		// The 5 matches the EXTRA_APP_NAME that start passes. The keyboard is stopped as if
		// Preferences covered it.
		UserPreferencesActivity prefs = preferences(mKeyboard, 5);
		mKeyboard.stop();
		assertTrue(((CheckBoxPreference)prefs.findPreference("CAT_ENHANCED_PREF_SOUND")).isChecked());
		CheckBoxPreference fastPad = (CheckBoxPreference)prefs.findPreference("CAT_ENHANCED_PREF_PAD_SENSIVITY");
		assertTrue(fastPad.isChecked());
		fastPad.setChecked(false);

		// back on the keyboard the pad moves the pointer as far as the finger
		mKeyboard.restart().start().resume();
		press("PAD");
		drag(keyboard.findViewById(R.id.mousePad), 100, 100, 70, 107);
		// With the fast pad unchecked, the same drag as in theMiniPadMovesClicksAndItsButtons
		// gives 30 and 7 instead of 60 and 14, zero-padded to two digits.
		assertTrue(mPc.waitForFrame("P+30-07", 1000));
	}

	@Test
	public void withoutALinkAKeyOffersToConnectFromTheDeviceList() {
		start(false);
		press("a");
		assertEquals("CONNECTION", dialogTitle());
		// The negative button is the one that opens the device list for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(PcServer.waitFor(() -> shadowOf(mKeyboard.get()).peekNextStartedActivityForResult() != null, 1000));
		Intent pick = shadowOf(mKeyboard.get()).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

		// Builds the picker from the very intent the keyboard sent, picks the first paired device,
		// and hands its result back.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		shadowOf(mKeyboard.get()).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// B+04***, Q0, then the version check S, version, T, each answered with R******
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 6, 8000));
		assertEquals(Arrays.asList("B+04***", "R******", "V******", "R******", "R******", "R******"), mPc.frames());
		// The toast text is matched exactly as the app shows it.
		assertEquals("succefully connected to MY-PC", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutBluetoothHardwareTheScreenSaysSoAndCloses() {
		// Without Bluetooth support the activity is built directly instead of through start, so no
		// preferences are seeded.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		mKeyboard = Robolectric.buildActivity(BlueKeyboardActivity.class, new Intent(mApp, BlueKeyboardActivity.class).putExtra("EXTRA_APP_NAME", 5)).setup();
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth Hardware Missing!", shadowOf(missing).getMessage().toString());
		missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(mKeyboard.get()::isFinishing, 1000));
		// Destroyed here, so exit skips it.
		mKeyboard.pause().stop().destroy();
	}

	@Test
	public void aLinkLostWithoutAWordLeavesTheNextConnectingCancellable() {
		BlueKeyboardActivity keyboard = start(true);
		// The PC drops the link without sending a frame; the keyboard reports it in a toast.
		mPc.goAway();
		assertTrue(PcServer.waitFor(() -> "connection with MY-PC stopped".equals(ShadowToast.getTextOfLatestToast()), 2000));
		// the PC is back; the user picks it, then cancels while it is connecting
		PcServer pc = new PcServer("MY-PC", mPc.mMac).pair();
		shadowOf(keyboard).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(keyboard).getNextStartedActivityForResult().intent;
		// Feeds back the device list result directly with the new stub's MAC.
		shadowOf(keyboard).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, pc.mMac));
		assertTrue(pc.waitForFrame("B+04***", 2000));
		// The latest dialog is the one showing while it connects; cancelling it must drop the new
		// link.
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(PcServer.waitFor(() -> !pc.isLinked(), 1000));
	}

	@Test
	public void anOldServerVersionShowsTheUpdateDialog() {
		// Set before start, so the version check receives 50 and the update dialog must follow
		// within 8 s.
		mPc.mVersion = 50;
		start(true);
		assertTrue(PcServer.waitFor(() -> "BLUE SERVER UPDATES".equals(dialogTitle()), 8000));
	}

	@Test
	public void thePcEndingTheLinkAndExit() {
		BlueKeyboardActivity keyboard = start(true);
		assertEquals("B+04***", mPc.frames().get(0));
		// The PC ends the link itself, and afterwards a key press asks to connect again.
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "Server Connection Terminated!".equals(ShadowToast.getTextOfLatestToast()), 2000));
		int sent = mPc.frames().size();
		press("a");
		assertEquals("CONNECTION", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// linked again by the Connect menu, then Back and Yes
		shadowOf(keyboard).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(keyboard).getNextStartedActivityForResult().intent;
		shadowOf(keyboard).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mPc.mMac));
		// linked and the version checked again: B+04***, V****** and four R******
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == sent + 6, 8000));
		assertEquals("B+04***", mPc.frames().get(sent));
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure you want to exit?", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(keyboard::isFinishing, 1000));
		mKeyboard.pause().stop().destroy();
		// After Yes and destroy, the PC must receive B-04***, the counterpart of the B+04*** frame
		// sent when the link opened.
		assertTrue(mPc.waitForFrame("B-04***", 1000));
	}
}
