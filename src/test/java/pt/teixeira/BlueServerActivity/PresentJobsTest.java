/*
 * Robolectric tests that drive BluePresentActivity against a PcServer peer, which serves a
 * temporary folder as the PC's drive and records every frame it receives. setUp builds that drive
 * and pairs the PC. Each test then links the screen with start, and often opens q3.pptx with load
 * and runs the show with startShow. Tests assert both on the screen's views and on the frames the
 * PC got, so frame order and counts matter. The tests share mPc, mPresent, the default shared
 * preferences and the static mIsFirstTimeRun flag. exit lets the PC finish and unlink before the
 * activity is torn down, so each test starts with a fresh link.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.BlueServerActivity.Screens.browse;
import static pt.teixeira.BlueServerActivity.Screens.close;
import static pt.teixeira.BlueServerActivity.Screens.dialogMessage;
import static pt.teixeira.BlueServerActivity.Screens.preferences;
import static pt.teixeira.BlueServerActivity.Screens.rows;
import static pt.teixeira.BlueServerActivity.Screens.status;
import static pt.teixeira.BlueServerActivity.Screens.tap;
import static pt.teixeira.BlueServerActivity.Screens.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import stubs.PcServer;

/**
 * Native graphics give decoded bitmaps their real sizes, which the thumbnail width check in
 * openAPresentationFromTheBrowser relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresentJobsTest {
	/**
	 * These must equal the volume-key ListPreference's entry values, as
	 * preferencesWithThePresentLiteIdSetTheVolumeKeys asserts. Index 0 makes the keys step slides;
	 * index 1 makes them switch between the slide and its notes.
	 */
	private static final String[] VOLUME_KEYS = {"Change slides", "Switch slide and notes view"};
	/**
	 * A new folder for each test; its root is what the PC serves as drive C:.
	 */
	@Rule public TemporaryFolder mDisk = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private PcServer mPc;
	/**
	 * Kept so that tests can pause, resume or rotate the screen, and so that exit can destroy it
	 * if a test has not already done so.
	 */
	private ActivityController<BluePresentActivity> mPresent;

	@Before
	public void setUp() throws IOException {
		// The PC's drive: C:\Talks with a presentation of seven slides, an old binary one and a text
		File talks = mDisk.newFolder("Talks");
		// Each row is title, body, notes, comment. Odd slides (1, 3, 5, 7) get notes and only
		// slide 2 gets a comment, so notesAndCommentsOfTheCurrentSlide finds empty notes on slide
		// 2. The notes hold the XML entity "&amp;", which the screen shows as "&" ("Say 1 &
		// smile").
		List<String[]> slides = new ArrayList<String[]>();
		for (int n = 1; n <= 7; n++)
			slides.add(new String[] {"Q3 part " + n, "Point " + n, n % 2 == 1 ? "Say " + n + " &amp; smile" : null, n == 2 ? "Check the figures" : null});
		pptx(new File(talks, "q3.pptx"), slides);
		// Only this file's presence in the Talks listing matters; it is never opened.
		Files.write(new File(talks, "old.ppt").toPath(), new byte[] {(byte)0xD0, (byte)0xCF, 0x11, (byte)0xE0});
		mDisk.newFile("todo.txt");
		// Pairing puts the PC in the device list's paired rows, and start(false) picks row 0.
		mPc = new PcServer("MY-PC", "00:11:22:33:44:55").serve(mDisk.getRoot()).pair();
		// not the first run: the first-run defaults and server note are no job here
		BluePresentActivity.mIsFirstTimeRun = false;
	}

	@After
	public void exit() {
		// The PC must be idle before it leaves, so no reply is cut off mid-frame.
		PcServer.waitFor(mPc::isIdle, 3000);
		// this test's PC leaves before the next test's pairs
		mPc.goAway();
		PcServer.waitFor(() -> !mPc.isLinked(), 1000);
		// Some tests already destroy the screen themselves, so it is only torn down if it is still
		// alive.
		if (mPresent != null && !mPresent.get().isDestroyed()) mPresent.pause().stop().destroy();
	}

	/** A .pptx as the stand-in reads it: per slide its title, text, notes and comment (null: none). */
	private static void pptx(File f, List<String[]> slides) throws IOException {
		// Writes only the slide, notes, comment and relationship parts; nothing else goes into the
		// archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			for (int n = 1; n <= slides.size(); n++) {
				String[] s = slides.get(n - 1);
				String rels = "";
				// Each slide has a title and a body placeholder carrying s[0] and s[1].
				put(zip, "ppt/slides/slide" + n + ".xml", "<p:sld><p:cSld><p:spTree>" + shape("title", s[0]) + shape("body", s[1]) + "</p:spTree></p:cSld></p:sld>");
				if (s[2] != null) {
					// The notes part is linked from the slide's relationships under rId2, and is
					// written only when notes exist.
					rels += "<Relationship Id=\"rId2\" Target=\"../notesSlides/notesSlide" + n + ".xml\"/>";
					put(zip, "ppt/notesSlides/notesSlide" + n + ".xml", "<p:notes><p:cSld><p:spTree>" + shape("sldImg", "") + shape("body", s[2]) + "</p:spTree></p:cSld></p:notes>");
				}
				if (s[3] != null) {
					rels += "<Relationship Id=\"rId3\" Target=\"../comments/comment" + n + ".xml\"/>";
					put(zip, "ppt/comments/comment" + n + ".xml", "<p:cmLst><p:cm authorId=\"0\"><p:text>" + s[3] + "</p:text></p:cm></p:cmLst>");
				}
				// Written for every slide, even with no relationships, so each slide has a rels
				// entry (possibly "<Relationships></Relationships>").
				put(zip, "ppt/slides/_rels/slide" + n + ".xml.rels", "<Relationships>" + rels + "</Relationships>");
			}
		}
	}

	private static String shape(String type, String text) {
		// The text goes in without escaping, so an entity such as "&amp;" reaches the reader as
		// written.
		return "<p:sp><p:nvSpPr><p:nvPr><p:ph type=\"" + type + "\"/></p:nvPr></p:nvSpPr><p:txBody><a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></p:txBody></p:sp>";
	}

	private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(xml.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/**
	 * Starts the screen, linked to the PC: by auto-connect, or as the user picks it from the
	 * device list.
	 */
	private BluePresentActivity start(boolean autoConnect) {
		// commit writes synchronously, so the auto-connect flag and the last device's MAC are in
		// place before the activity's onCreate reads them.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", autoConnect).putString("SET_LAST_DEVICE_MAC", mPc.mMac).commit();
		// The same id 9 is passed to browse and preferences elsewhere in these tests.
		Intent intent = new Intent(mApp, BluePresentActivity.class).putExtra("EXTRA_APP_NAME", 9);
		mPresent = Robolectric.buildActivity(BluePresentActivity.class, intent).setup();
		BluePresentActivity present = mPresent.get();
		if (!autoConnect) {
			// The scan menu starts DeviceListActivity for a result. That activity is built from
			// the started intent, its first paired row is clicked, and its result code and intent
			// are handed back to the screen.
			shadowOf(present).clickMenuItem(R.id.menu_scan_devices);
			Intent pick = shadowOf(present).getNextStartedActivityForResult().intent;
			DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
			ListView paired = (ListView)list.findViewById(R.id.paired_devices);
			paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
			shadowOf(present).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		}
		// Linked means three things at once: the status line names the PC, the PC has received
		// "A*Z****", and it is idle. Up to 6 s are allowed.
		assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(present)) && mPc.received("A*Z****") && mPc.isIdle(), 6000));
		return present;
	}

	/** The loading dialog closes; then its thread resets the link's receive buffers. */
	private static boolean loadingEnded() {
		// Relies on the loading dialog being the most recent dialog shown.
		return !ShadowDialog.getLatestDialog().isShowing();
	}

	/** Opens C:\Talks\q3.pptx from the browser; the slides, notes and comments come in. */
	private void load(BluePresentActivity present) {
		// Drive C:, then Talks, then q3.pptx; the screen receives the browser's result when close
		// runs.
		ActivityController<FileBrowserActivity> browser = browse(present, 9);
		tap(browser.get(), R.id.listFiles, "C:", "...", "Talks");
		tap(browser.get(), R.id.listFiles, "Talks", "...", "old.ppt", "q3.pptx");
		tap(browser.get(), R.id.listFiles, "q3.pptx");
		close(present, browser);
		// Loading all seven slides can take long, hence the 20 s limit.
		assertTrue(PcServer.waitFor(() -> "All Data has been loaded!".equals(dialogMessage()) && mPc.isIdle(), 20000));
		assertTrue(PcServer.waitFor(PresentJobsTest::loadingEnded, 5000));
		// its thread is through too: until it turns string reading off, the PC's slide reports
		// would be read as a string
		PcServer.waitFor(() -> false, 500);
	}

	private static Gallery gallery(Activity a) {
		return (Gallery)a.findViewById(R.id.slidesList);
	}

	private static void tapThumbnail(Activity a, int slide) {
		Gallery g = gallery(a);
		// Gallery positions are zero-based: slide 3 is position 2, and tapping it makes the PC
		// receive "A*60003".
		g.performItemClick(g.getAdapter().getView(slide - 1, null, g), slide - 1, slide - 1);
	}

	private static void touch(View v, long time, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** A finger moves over the view from one point to another in a few steps, then lifts. */
	private static void swipe(View v, float x1, float y1, float x2, float y2) {
		// For swipe(v, 300, 100, 60, 100) the moves land at x = 180 (t+20) and x = 60 (t+40), and
		// the finger lifts at t+50.
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 2; i++) touch(v, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 2, y1 + (y2 - y1) * i / 2);
		touch(v, t + 50, MotionEvent.ACTION_UP, x2, y2);
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		// Two 30 ms taps at one point, 100 ms apart, which falls within a double-tap window.
		touch(v, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, t + 30, MotionEvent.ACTION_UP, 100, 100);
		touch(v, t + 100, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, t + 130, MotionEvent.ACTION_UP, 100, 100);
	}

	private static void key(Activity a, int code) {
		// Both down and up are sent, as a real key press would send them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private void startShow(BluePresentActivity present) {
		shadowOf(present).clickMenuItem(R.id.menu_start_present);
		// The show counts as started once the PC has received "A*2****" and reports its show as
		// running.
		assertTrue(mPc.waitForFrame("A*2****", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mShow.isShowing(), 1000));
	}

	@Test
	public void openAPresentationFromTheBrowser() {
		BluePresentActivity present = start(false);
		ActivityController<FileBrowserActivity> browser = browse(present, 9);
		FileBrowserActivity files = browser.get();
		// Merely opening the browser has the PC receive "A*7****"; entering Talks then sends
		// "A*80000".
		assertTrue(mPc.received("A*7****"));
		tap(files, R.id.listFiles, "C:", "...", "Talks");
		assertTrue(mPc.received("A*80000"));
		tap(files, R.id.listFiles, "Talks", "...", "old.ppt", "q3.pptx");
		// Going up a level and back into Talks makes the PC receive "A*9****".
		tap(files, R.id.listFiles, "...", "...", "Talks");
		assertTrue(mPc.waitForFrame("A*9****", 1000));
		tap(files, R.id.listFiles, "Talks", "...", "old.ppt", "q3.pptx");
		tap(files, R.id.listFiles, "q3.pptx");
		close(present, browser);

		assertTrue(PcServer.waitFor(() -> "All Data has been loaded!".equals(dialogMessage()), 20000));
		List<String> frames = mPc.frames();
		int path = frames.indexOf("A*F****C:\\Talks\\q3.pptx");
		// The path frame must come between "A*L****" and "A*A****".
		assertEquals(Arrays.asList("A*L****", "A*F****C:\\Talks\\q3.pptx", "A*A****"), frames.subList(path - 1, path + 2));
		// One "A*B****" per slide: seven slides give seven.
		assertEquals(7, frames.stream().filter("A*B****"::equals).count());
		assertEquals(7, gallery(present).getCount());
		assertEquals("7", text(present, R.id.labelTotalSlides));
		// each thumbnail is the PC's picture of its slide
		Drawable thumbnail = ((ImageView)gallery(present).getAdapter().getView(6, null, gallery(present))).getDrawable();
		assertEquals(320, ((BitmapDrawable)thumbnail).getBitmap().getWidth());
		assertTrue(PcServer.waitFor(() -> "Data succefully loaded".equals(status(present)) && loadingEnded(), 5000));

		// the file is gone from the PC: opened from Recent, the PC answers QI and it leaves Recent
		new File(mDisk.getRoot(), "Talks/q3.pptx").delete();
		browser = browse(present, 9);
		assertEquals(Arrays.asList("q3.pptx"), rows(browser.get(), R.id.listRecent));
		tap(browser.get(), R.id.listRecent, "q3.pptx");
		close(present, browser);
		assertTrue(PcServer.waitFor(() -> "File No longer exists!\nLocation has been moved!".equals(dialogMessage()), 6000));
		// Removing the entry leaves the key present with an empty string, not absent.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(mApp).getString("FILES_RECENT_LIST", null));
		assertTrue(PcServer.waitFor(PresentJobsTest::loadingEnded, 7000));
	}

	@Test
	public void startAndStopTheShow() {
		// Auto-connect, so no device pick is needed.
		BluePresentActivity present = start(true);
		load(present);
		startShow(present);
		// Lite asks for the demo show again before it starts
		List<String> frames = mPc.frames();
		assertEquals("A*Z****", frames.get(frames.indexOf("A*2****") - 1));
		assertEquals("Presentation started!", ShadowToast.getTextOfLatestToast());
		TextView chrono = (TextView)present.findViewById(R.id.chronometer);
		// The chronometer must have ticked past "00:00" within 2.5 s of the start.
		assertTrue(PcServer.waitFor(() -> !"00:00".equals(chrono.getText().toString()), 2500));

		// A double tap during a running show asks to stop it; confirming sends "A*5****" and
		// resets the chronometer.
		doubleTap(present.findViewById(R.id.selectedSlideView));
		assertEquals("\nStop the presentation?\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(mPc.waitForFrame("A*5****", 1000));
		assertFalse(mPc.mShow.isShowing());
		assertEquals("00:00", chrono.getText().toString());

		// a double tap offers to start it again
		doubleTap(present.findViewById(R.id.selectedSlideView));
		assertEquals("\nWould you like to start to run the selected presentation now?\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(() -> mPc.mShow.isShowing(), 2000));
	}

	@Test
	public void goToASlide() {
		BluePresentActivity present = start(false);
		load(present);
		startShow(present);
		tapThumbnail(present, 3);
		assertTrue(mPc.waitForFrame("A*60003", 1000));
		assertEquals("3", text(present, R.id.labelCurrentSlide));
		assertTrue(PcServer.waitFor(() -> mPc.mShow.slide() == 3, 1000));
		// a swipe right to left goes on, left to right back
		View slide = present.findViewById(R.id.selectedSlideView);
		// Starting from slide 3, this swipe sends slide 4. The swipe back sends slide 3 again,
		// which is why two "A*60003" frames are counted.
		swipe(slide, 300, 100, 60, 100);
		assertTrue(mPc.waitForFrame("A*60004", 1000));
		swipe(slide, 60, 100, 300, 100);
		assertTrue(PcServer.waitFor(() -> mPc.frames().stream().filter("A*60003"::equals).count() == 2, 1000));
		// the volume keys change slides when set so
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("SET_VOLUME_KEY_FUNCTION", VOLUME_KEYS[0]).commit();
		// Each press steps one slide: 3 to 4, then 4 to 5. Only the frame for 5 is awaited.
		key(present, KeyEvent.KEYCODE_VOLUME_UP);
		key(present, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(mPc.waitForFrame("A*60005", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mShow.slide() == 5, 1000));
		assertEquals("5", text(present, R.id.labelCurrentSlide));

		// the animation arrows, when on, step the show on the PC
		assertEquals(View.GONE, present.findViewById(R.id.actionLayout).getVisibility());
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW", true).commit();
		// The arrows preference is read on resume, so the screen is paused and resumed after the
		// change.
		mPresent.pause().resume();
		assertEquals(View.VISIBLE, present.findViewById(R.id.actionLayout).getVisibility());
		present.findViewById(R.id.nextActionArrow).performClick();
		assertTrue(mPc.waitForFrame("A*3****", 1000));
		// The label moves to 6 only once the PC reports the step; the arrow itself sends just
		// "A*3****".
		assertTrue(PcServer.waitFor(() -> "6".equals(text(present, R.id.labelCurrentSlide)), 3000));
		present.findViewById(R.id.previousActionArrow).performClick();
		assertTrue(mPc.waitForFrame("A*4****", 1000));
		assertTrue(PcServer.waitFor(() -> "5".equals(text(present, R.id.labelCurrentSlide)), 3000));
	}

	@Test
	public void followASlideChangeMadeOnThePc() {
		BluePresentActivity present = start(false);
		load(present);
		startShow(present);
		mPc.mShow.nextOnPc();
		assertTrue(PcServer.waitFor(() -> "2".equals(text(present, R.id.labelCurrentSlide)), 3000));
		// The screen follows the PC's own step without sending slide 2 back as a request.
		assertTrue(mPc.received(">>SLIDE CHANGE RX>>34"));
		assertFalse(mPc.received("A*60002"));
		// The main view shows the very drawable of slide 2's thumbnail (position 1).
		assertEquals(((ImageView)gallery(present).getAdapter().getView(1, null, gallery(present))).getDrawable(), ((ImageView)present.findViewById(R.id.selectedSlideView)).getDrawable());
	}

	@Test
	public void notesAndCommentsOfTheCurrentSlide() {
		BluePresentActivity present = start(false);
		load(present);
		tapThumbnail(present, 1);
		present.findViewById(R.id.showNotesSelectBar).performClick();
		assertEquals(View.VISIBLE, present.findViewById(R.id.notesLayout).getVisibility());
		assertEquals(View.GONE, present.findViewById(R.id.selectedSlideView).getVisibility());
		// In notes mode the title reads "Slide Text"; the comments toggle turns it to "User
		// Annotations".
		assertEquals("Slide Text", text(present, R.id.notesTitleLabel));
		assertEquals("Say 1 & smile", text(present, R.id.notesAreaTextView));
		tapThumbnail(present, 2);
		assertEquals("", text(present, R.id.notesAreaTextView));
		present.findViewById(R.id.notesCommentsToggleBtn).performClick();
		assertEquals("User Annotations", text(present, R.id.notesTitleLabel));
		assertEquals("Check the figures", text(present, R.id.notesAreaTextView));
		// back to the slide
		present.findViewById(R.id.showSlideSelectBar).performClick();
		assertEquals(View.VISIBLE, present.findViewById(R.id.selectedSlideView).getVisibility());
		assertEquals(View.GONE, present.findViewById(R.id.notesLayout).getVisibility());
	}

	@Test
	public void pointerAndInkDuringTheShow() {
		BluePresentActivity present = start(false);
		load(present);
		startShow(present);
		tapThumbnail(present, 2);
		present.findViewById(R.id.showNotesSelectBar).performClick();
		// the pad instead of the text
		present.findViewById(R.id.textPadToggleBtn).performClick();
		// The pad replaces the notes text, and touches on notesLayout then go to the PC.
		assertEquals(View.GONE, present.findViewById(R.id.notesAreaScrollView).getVisibility());
		View pad = present.findViewById(R.id.notesLayout);
		present.findViewById(R.id.drawScrollToggleBtn).performClick();
		// The first toggle turns drawing on, which sends "A-D****"; the second toggle sends
		// "A+D****" and returns to pointer moves.
		assertTrue(mPc.waitForFrame("A-D****", 1000));
		swipe(pad, 200, 60, 140, 40);
		assertTrue(PcServer.waitFor(() -> mPc.mShow.ink() > 0, 1000));
		// Ink frames carry two two-digit offsets, each with a sign.
		assertTrue(mPc.frames().stream().anyMatch(f -> f.matches("D\\+\\d\\d\\+\\d\\d")));
		present.findViewById(R.id.clearInkBtn).performClick();
		// Clearing ink re-sends the current slide, giving a second "A*60002", and the PC's ink
		// count drops to 0.
		assertTrue(PcServer.waitFor(() -> mPc.frames().stream().filter("A*60002"::equals).count() == 2, 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mShow.ink() == 0, 1000));

		present.findViewById(R.id.drawScrollToggleBtn).performClick();
		assertTrue(mPc.waitForFrame("A+D****", 1000));
		int[] pointer = mPc.mDesktop.pointer();
		swipe(pad, 100, 60, 160, 60);
		assertTrue(PcServer.waitFor(() -> mPc.mDesktop.pointer()[0] > pointer[0], 1000));
		// The swipe keeps y at 60, so the vertical part of each pointer frame is 00.
		assertTrue(mPc.frames().stream().anyMatch(f -> f.matches("P-\\d\\d-00")));
		assertFalse(mPc.mShow.penOn());
	}

	@Test
	public void aMoveOfOneHundredGoesOutAsNinetyNine() {
		BluePresentActivity present = start(false);
		load(present);
		startShow(present);
		present.findViewById(R.id.showNotesSelectBar).performClick();
		present.findViewById(R.id.textPadToggleBtn).performClick();
		// 100 to the left, and 50 up, which is doubled
		View pad = present.findViewById(R.id.notesLayout);
		// x goes from 300 to 200 and y from 100 to 50; with the y move doubled, both come to 100.
		// That is more than two digits, and the expected frame holds 99 on each axis.
		long t = SystemClock.uptimeMillis();
		touch(pad, t, MotionEvent.ACTION_DOWN, 300, 100);
		touch(pad, t + 20, MotionEvent.ACTION_MOVE, 200, 50);
		touch(pad, t + 40, MotionEvent.ACTION_UP, 200, 50);
		assertTrue(mPc.waitForFrame("P+99+99", 1000));
	}

	@Test
	public void rotatedTheLandscapeLayoutShowsTheSameSlideAndNotes() {
		BluePresentActivity present = start(false);
		load(present);
		tapThumbnail(present, 3);
		Drawable slide = ((ImageView)present.findViewById(R.id.selectedSlideView)).getDrawable();
		assertNotNull(slide);
		// Adding the land qualifier and sending the configuration change re-creates the layout in
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		mPresent.configurationChange(mApp.getResources().getConfiguration());
		// The landscape layout has no thumbnail gallery, yet the slide drawable and notes text
		// carry over from slide 3.
		assertNull(present.findViewById(R.id.slidesList));
		assertEquals(slide, ((ImageView)present.findViewById(R.id.selectedSlideView)).getDrawable());
		assertEquals("Say 3 & smile", text(present, R.id.notesAreaTextView));
		present.findViewById(R.id.showNotesSelectBar).performClick();
		assertEquals(View.VISIBLE, present.findViewById(R.id.notesLayout).getVisibility());
	}

	@Test
	public void autoConnectThePcEndingTheLinkAndExit() {
		BluePresentActivity present = start(true);
		// Connecting is the first thing the PC sees: "B+06***".
		assertEquals("B+06***", mPc.frames().get(0));

		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "Connection Terminated!".equals(ShadowToast.getTextOfLatestToast()), 2000));
		// After the PC ends the link, the screen shows a toast and an offline status.
		assertEquals("server offline. please start service.", status(present));

		// linked again, then Exit
		shadowOf(present).clickMenuItem(R.id.menu_scan_devices);
		// Here the device pick is skipped: the scan request is answered directly with the PC's
		// address.
		shadowOf(present).receiveResult(shadowOf(present).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mPc.mMac));
		// (the link is made before Exit: a link still waiting for its permission is stopped 15 s
		// after connecting)
		assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(present)) && mPc.frames().lastIndexOf("A*Z****") > mPc.frames().lastIndexOf("B+06***"), 4000));
		shadowOf(present).clickMenuItem(R.id.menu_exit);
		assertTrue(present.isFinishing());
		mPresent.pause().stop().destroy();
		// Destroying the exiting screen makes the PC receive "B-06***".
		assertTrue(mPc.waitForFrame("B-06***", 1000));
	}

	@Test
	public void liteShowsTheDemoNoteAndThePcShowsSixSlides() {
		BluePresentActivity present = start(false);
		assertTrue(text(present, R.id.notificationText).endsWith("\n(demo version : 6 slides only!)"));
		// no ad is found: the placeholder stays hidden
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		ViewFlipper ads = (ViewFlipper)present.findViewById(R.id.adsFlipper);
		assertEquals(2, ads.getDisplayedChild());
		assertEquals(View.GONE, ads.getVisibility());

		load(present);
		startShow(present);
		assertTrue(mPc.mShow.demo());
		tapThumbnail(present, 6);
		assertTrue(PcServer.waitFor(() -> mPc.mShow.slide() == 6, 1000));
		tapThumbnail(present, 7);
		assertTrue(mPc.waitForFrame("A*60007", 1000));
		// The request for slide 7 goes out, but the PC's demo show stays on slide 6; the 500 ms
		// wait returns false.
		assertFalse(PcServer.waitFor(() -> mPc.mShow.slide() == 7, 500));
	}

	@Test
	public void preferencesWithThePresentLiteIdSetTheVolumeKeys() {
		BluePresentActivity present = start(false);
		UserPreferencesActivity prefs = preferences(mPresent, 9);
		ListPreference keys = (ListPreference)prefs.findPreference("CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH");
		assertEquals(Arrays.asList(VOLUME_KEYS), Arrays.asList(keys.getEntryValues()));
		// The listener is called directly with index 1's value. It stores the choice under
		// SET_VOLUME_KEY_FUNCTION, not under the preference's own key.
		keys.getOnPreferenceChangeListener().onPreferenceChange(keys, VOLUME_KEYS[1]);
		assertEquals(VOLUME_KEYS[1], PreferenceManager.getDefaultSharedPreferences(mApp).getString("SET_VOLUME_KEY_FUNCTION", null));
		// The screen rereads the volume-key choice on resume.
		mPresent.resume();

		// the volume keys now switch between the slide and its notes
		key(present, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(View.VISIBLE, present.findViewById(R.id.notesLayout).getVisibility());
		key(present, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(View.GONE, present.findViewById(R.id.notesLayout).getVisibility());
	}

	@Test
	public void startedInLandscapeItLoadsAndShowsTheSlides() {
		// Set before start, so the screen is created in landscape from the outset.
		RuntimeEnvironment.setQualifiers("+land");
		BluePresentActivity present = start(false);
		load(present);
		startShow(present);
		assertNotNull(((ImageView)present.findViewById(R.id.selectedSlideView)).getDrawable());
	}

	@Test
	public void aScreenLeftSoonAfterThePcEndedTheLinkLeavesTheNextOnesLinkUp() {
		start(true);
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "Connection Terminated!".equals(ShadowToast.getTextOfLatestToast()), 2000));
		// The first screen is destroyed right after the PC ended its link; the second screen then
		// links to the same PC.
		mPresent.pause().stop().destroy();
		start(true);
		// past the first screen's 15 s wait for the permission
		assertFalse(PcServer.waitFor(() -> !mPc.isLinked(), 15000));
	}

	@Test
	public void aNewProcessKeepsTheVolumeKeysTheUserChose() {
		// A first run with a stored volume-key choice: the first-run defaults must leave that
		// choice as it was.
		BluePresentActivity.mIsFirstTimeRun = true;
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("SET_VOLUME_KEY_FUNCTION", VOLUME_KEYS[0]).commit();
		start(false);
		assertEquals(VOLUME_KEYS[0], PreferenceManager.getDefaultSharedPreferences(mApp).getString("SET_VOLUME_KEY_FUNCTION", null));
	}
}
