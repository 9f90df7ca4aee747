/*
 * Drives the media player screen, BluePlayerActivity, and its file browser in Robolectric against
 * a stub PC that serves a temporary folder as its drive and runs a model media player. setUp
 * builds the drive: C:\Music with two mp3 files sized for set lengths and a playlist of both, plus
 * a film and a text file at the root. start sets the link preferences and builds the player with
 * app number 7; when linked, it waits for the connection and the version exchange. Helpers browse
 * the PC's folders, open files, press and turn the wheel and pick options from long-press menus.
 * Tests check the PC's frames and player, the labels, and the Recent and Favorites preferences.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.BlueServerActivity.Screens.close;
import static pt.teixeira.BlueServerActivity.Screens.dialogMessage;
import static pt.teixeira.BlueServerActivity.Screens.dialogTitle;
import static pt.teixeira.BlueServerActivity.Screens.preferences;
import static pt.teixeira.BlueServerActivity.Screens.row;
import static pt.teixeira.BlueServerActivity.Screens.rows;
import static pt.teixeira.BlueServerActivity.Screens.status;
import static pt.teixeira.BlueServerActivity.Screens.tap;
import static pt.teixeira.BlueServerActivity.Screens.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.View.MediaPlayerControl;
import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so each test starts from
	 * the same drive.
	 */
	@Rule public TemporaryFolder mDisk = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built in setUp after the drive exists, since serve is handed its root.
	 */
	private PcServer mPc;
	private ActivityController<BluePlayerActivity> mPlayer;

	@Before
	public void setUp() throws IOException {
		// The PC's drive: C:\Music with two songs and a playlist of both, a film and a text file
		File music = mDisk.newFolder("Music");
		// 200 s and 90 s at 16000 bytes a second, which the player shows as 03:20 and 01:30.
		song(new File(music, "one.mp3"), 200);
		song(new File(music, "two.mp3"), 90);
		// A playlist naming one.mp3 then two.mp3 by relative path; the PC plays them in that
		// order.
		Files.write(new File(music, "mix.wpl").toPath(), "<smil><body><seq><media src=\"one.mp3\"/><media src=\"two.mp3\"/></seq></body></smil>".getBytes());
		song(mDisk.newFile("film.avi"), 600);
		mDisk.newFile("notes.txt");
		// serve makes the folder the PC's drive, and pair lists the stub among the paired devices.
		mPc = new PcServer("MY-PC", "00:11:22:33:44:55").serve(mDisk.getRoot()).pair();
	}

	@After
	public void exit() {
		// the PC's reports and what the player's threads posted are through first
		PcServer.waitFor(mPc::isIdle, 3000);
		// this test's PC leaves before the next test's pairs
		mPc.goAway();
		PcServer.waitFor(() -> !mPc.isLinked(), 1000);
		if (mPlayer != null && !mPlayer.get().isDestroyed()) mPlayer.pause().stop().destroy();
		// the destroyed player's threads see it within a second
		PcServer.waitFor(() -> false, 1100);
		// FaveFilesHandler keeps its play-all state in static members, which outlive this test's
		// activity, so it is stopped here as well.
		FaveFilesHandler.stopPlayingAll();
	}

	/** An mp3 of that many seconds at 128 kbit/s. */
	private static void song(File f, int seconds) throws IOException {
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			// 128 kbit/s is 16000 bytes a second, so 200 s gives 3,200,000 bytes.
			out.setLength(seconds * 16000L);
		}
	}

	private BluePlayerActivity start(boolean autoConnect) {
		// The same link keys as the other screens, plus the player's INFO and WHATS_NEW flags.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", autoConnect).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_MPLAYER", false).putBoolean("WHATS_NEW_MEDIA_PLAYER_2_0", true).commit();
		Intent intent = new Intent(mApp, BluePlayerActivity.class).putExtra("EXTRA_APP_NAME", 7);
		mPlayer = Robolectric.buildActivity(BluePlayerActivity.class, intent).setup();
		BluePlayerActivity player = mPlayer.get();
		if (autoConnect) {
			assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(player)), 6000));
			// the version exchange is over
			assertTrue(PcServer.waitFor(() -> mPc.received("V******") && mPc.isIdle(), 3000));
		}
		return player;
	}

	private static MediaPlayerControl wheel(Activity a) {
		// The control whose getState the tests read; state 1 goes with STOP.
		return (MediaPlayerControl)a.findViewById(R.id.player);
	}

	/** Menu Open Media: the browser lists the PC's roots. */
	private ActivityController<FileBrowserActivity> browse(BluePlayerActivity player) {
		// once the PC's reports are through
		assertTrue(PcServer.waitFor(mPc::isIdle, 3000));
		// The browser is opened with the player's app number 7.
		return Screens.browse(player, 7);
	}

	/** A long press on a row of the Recent (1) or Favorites (2) tab, then that option. */
	private static void option(FileBrowserActivity browser, int tab, int list, String name, String option) {
		// Tab 1 is Recent and tab 2 is Favorites.
		browser.getTabHost().setCurrentTab(tab);
		ListView l = (ListView)browser.findViewById(list);
		// The row's position in the list; the long-click listener is called directly, with it as
		// both position and id.
		int i = rows(browser, list).indexOf(name);
		l.getOnItemLongClickListener().onItemLongClick(l, row(browser, list, name), i, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		// Options are found by their text, so tests name them as shown.
		shadowOf(dialog).clickOnItem(items.indexOf(option));
	}

	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full Back press: down then up.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The browser, gone into C:\Music. */
	private ActivityController<FileBrowserActivity> browseMusic(BluePlayerActivity player) {
		ActivityController<FileBrowserActivity> browser = browse(player);
		// Enters C: and then Music from the roots.
		tap(browser.get(), R.id.listFiles, "C:", "...", "Music", "film.avi");
		tap(browser.get(), R.id.listFiles, "Music", "...", "mix.wpl", "one.mp3", "two.mp3");
		return browser;
	}

	/** Browses to C:\Music and opens a file there; the PC plays it. */
	private void open(BluePlayerActivity player, String name) {
		ActivityController<FileBrowserActivity> browser = browseMusic(player);
		// Picks the file, closes the browser back to the player, and waits for the opened message
		// and an idle PC.
		tap(browser.get(), R.id.listFiles, name);
		close(player, browser);
		assertTrue(PcServer.waitFor(() -> "Windows Media Player was successfully opened!".equals(dialogMessage()) && mPc.isIdle(), 6000));
	}

	private static void touch(View v, int action, double x, double y) {
		long now = SystemClock.uptimeMillis();
		// Down and event times are both now on the shadow clock; doubles are narrowed to the float
		// coordinates MotionEvent takes.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float)x, (float)y, 0));
	}

	/** A tap on the wheel's button, or a press held for that long. */
	private static void press(Activity a, long ms) {
		View wheel = a.findViewById(R.id.wheelControl);
		// The wheel's centre, where its button is.
		touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2, wheel.getHeight() / 2);
		// The wait between down and up: 0 gives a tap, 2300 a long press.
		PcServer.waitFor(() -> false, ms);
		touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() / 2, wheel.getHeight() / 2);
	}

	/** A finger turns the wheel's ring clockwise through these angles, in degrees from 3 o'clock. */
	private static void turn(Activity a, int... angles) {
		View wheel = a.findViewById(R.id.wheelControl);
		// The finger runs on a circle whose radius is 0.9 × half the shorter side × 0.75; for a
		// 400 px wheel that is 400 × 0.9 / 2 × 0.75 = 135 px.
		double r = Math.min(wheel.getWidth(), wheel.getHeight()) * 0.9 / 2 * 0.75;
		for (int angle : angles) {
			// half a degree on, clear of rounding to the degree below
			double t = Math.toRadians(angle + 0.5), x = wheel.getWidth() / 2 + r * Math.cos(t), y = wheel.getHeight() / 2 + r * Math.sin(t);
			// Screen y grows downward, so rising angles from 3 o'clock run clockwise. The first
			// angle presses down, the rest move, and the lift is sent at (0, 0).
			touch(wheel, angle == angles[0] ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
		}
		touch(wheel, MotionEvent.ACTION_UP, 0, 0);
	}

	private int count(String frame) {
		// The number of frames the PC got that equal this one exactly.
		return (int)mPc.frames().stream().filter(frame::equals).count();
	}

	@Test
	public void openAMediaFileFromTheBrowser() {
		BluePlayerActivity player = start(true);
		ActivityController<FileBrowserActivity> browser = browse(player);
		FileBrowserActivity files = browser.get();
		tap(files, R.id.listFiles, "C:", "...", "Music", "film.avi");
		// Entering C: sends S*D0000, Music sends S*D0001, and going up with ... sends S*E****.
		assertTrue(mPc.received("S*D0000"));
		tap(files, R.id.listFiles, "Music", "...", "mix.wpl", "one.mp3", "two.mp3");
		assertTrue(mPc.received("S*D0001"));
		tap(files, R.id.listFiles, "...", "...", "Music", "film.avi");
		assertTrue(mPc.waitForFrame("S*E****", 1000));
		tap(files, R.id.listFiles, "Music", "...", "mix.wpl", "one.mp3", "two.mp3");
		// The star on the two.mp3 row makes it a favourite before it is opened.
		row(files, R.id.listFiles, "two.mp3").findViewById(R.id.list_item_fave).performClick();
		tap(files, R.id.listFiles, "two.mp3");
		close(player, browser);

		// Opening sends S*F**** followed by the file's full path on the PC.
		assertTrue(mPc.waitForFrame("S*F****C:\\Music\\two.mp3", 2000));
		assertTrue(PcServer.waitFor(() -> "Windows Media Player was successfully opened!".equals(dialogMessage()), 3000));
		// The track label pads the number and name with spaces; the total 01:30 comes from the 90
		// s file size.
		assertTrue(PcServer.waitFor(() -> "   1 |  two.mp3   ".equals(text(player, R.id.trackNameLabel)), 3000));
		assertEquals("two.mp3", mPc.mPlayer.track());
		assertEquals("01:30", text(player, R.id.totalTime));

		// the file is gone from the PC: opened from the end of Recent, the PC answers QI and it
		// leaves Recent and Favorites
		open(player, "one.mp3");
		// one.mp3 was opened last, so Recent lists it first and two.mp3 at the end; two.mp3's file
		// is now deleted.
		new File(mDisk.getRoot(), "Music/two.mp3").delete();
		browser = browse(player);
		assertEquals(Arrays.asList("one.mp3", "two.mp3"), rows(browser.get(), R.id.listRecent));
		tap(browser.get(), R.id.listRecent, "two.mp3");
		close(player, browser);
		// The PC cannot find two.mp3. The phone drops it from Recent, which keeps only one.mp3,
		// and from Favorites, which is now empty, and the label shows media not available.
		assertTrue(PcServer.waitFor(() -> "File No longer exists!\nLocation has been moved!".equals(dialogMessage()), 4000));
		assertEquals("C:\\Music\\one.mp3", PreferenceManager.getDefaultSharedPreferences(mApp).getString("FILES_RECENT_LIST", null));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(mApp).getString("FILES_FAVS_LIST", null));
		assertEquals(mApp.getString(R.string.media_not_available), text(player, R.id.trackNameLabel));
	}

	@Test
	public void recentFilesListTheLastPickFirst() {
		BluePlayerActivity player = start(true);
		// Each open puts its file at the head of Recent.
		open(player, "one.mp3");
		open(player, "two.mp3");
		ActivityController<FileBrowserActivity> browser = browse(player);
		assertEquals(Arrays.asList("two.mp3", "one.mp3"), rows(browser.get(), R.id.listRecent));
		browser.get().getTabHost().setCurrentTab(1);
		tap(browser.get(), R.id.listRecent, "one.mp3");
		close(player, browser);
		// Tapping one.mp3 in Recent sends its open frame a second time, and the PC plays it.
		assertTrue(PcServer.waitFor(() -> count("S*F****C:\\Music\\one.mp3") == 2 && "one.mp3".equals(mPc.mPlayer.track()), 3000));

		browser = browse(player);
		// Remove Selected takes out the long-pressed row; Remove All empties the list and stores
		// an empty string.
		option(browser.get(), 1, R.id.listRecent, "two.mp3", "Remove Selected");
		assertEquals(Arrays.asList("one.mp3"), rows(browser.get(), R.id.listRecent));
		option(browser.get(), 1, R.id.listRecent, "one.mp3", "Remove All");
		assertEquals(Arrays.asList(), rows(browser.get(), R.id.listRecent));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(mApp).getString("FILES_RECENT_LIST", null));
	}

	@Test
	public void aRecentFileRemovedStaysRemovedAndTheFavoritesKeepIt() {
		BluePlayerActivity player = start(true);
		ActivityController<FileBrowserActivity> browser = browseMusic(player);
		// one.mp3 is a favourite and, once opened, is in Recent.
		row(browser.get(), R.id.listFiles, "one.mp3").findViewById(R.id.list_item_fave).performClick();
		tap(browser.get(), R.id.listFiles, "one.mp3");
		close(player, browser);

		browser = browse(player);
		option(browser.get(), 1, R.id.listRecent, "one.mp3", "Remove Selected");
		assertEquals(Arrays.asList(), rows(browser.get(), R.id.listRecent));
		// Back leaves the browser; on the next browse Recent stays empty while Favorites still
		// lists one.mp3.
		back(browser.get());
		close(player, browser);

		browser = browse(player);
		assertEquals(Arrays.asList(), rows(browser.get(), R.id.listRecent));
		assertEquals(Arrays.asList("one.mp3"), rows(browser.get(), R.id.listFavs));
	}

	@Test
	public void favoritesPlayInTurn() {
		BluePlayerActivity player = start(true);
		ActivityController<FileBrowserActivity> browser = browseMusic(player);
		// the star is on music rows only
		assertEquals(View.GONE, row(browser.get(), R.id.listFiles, "mix.wpl").findViewById(R.id.list_item_fave).getVisibility());
		row(browser.get(), R.id.listFiles, "one.mp3").findViewById(R.id.list_item_fave).performClick();
		row(browser.get(), R.id.listFiles, "two.mp3").findViewById(R.id.list_item_fave).performClick();
		// Favorites keep the order in which they were starred.
		assertEquals(Arrays.asList("one.mp3", "two.mp3"), rows(browser.get(), R.id.listFavs));
		// in the same visit
		option(browser.get(), 2, R.id.listFavs, "two.mp3", "Play All Faves");
		close(player, browser);
		assertTrue(PcServer.waitFor(() -> "one.mp3".equals(mPc.mPlayer.track()) && "   1 |  one.mp3   ".equals(text(player, R.id.trackNameLabel)), 4000));
		// Next and Previous step through the favourites, and the label numbers follow.
		player.findViewById(R.id.nextBtn).performClick();
		assertTrue(PcServer.waitFor(() -> "two.mp3".equals(mPc.mPlayer.track()) && "   2 |  two.mp3   ".equals(text(player, R.id.trackNameLabel)), 4000));
		player.findViewById(R.id.previousBtn).performClick();
		assertTrue(PcServer.waitFor(() -> "   1 |  one.mp3   ".equals(text(player, R.id.trackNameLabel)), 4000));
		// the PC's player comes to the end of the track: the next favorite plays
		mPc.mPlayer.endTrack();
		// The PC moves on to two.mp3 and plays it (state 3), yet the phone never sent S*3****, the
		// frame Next sends.
		assertTrue(PcServer.waitFor(() -> "two.mp3".equals(mPc.mPlayer.track()) && mPc.mPlayer.state() == 3, 4000));
		assertFalse(mPc.received("S*3****"));

		browser = browse(player);
		option(browser.get(), 2, R.id.listFavs, "two.mp3", "Remove Selected");
		assertEquals(Arrays.asList("one.mp3"), rows(browser.get(), R.id.listFavs));
		option(browser.get(), 2, R.id.listFavs, "one.mp3", "Remove All");
		assertEquals(Arrays.asList(), rows(browser.get(), R.id.listFavs));
		back(browser.get());
		close(player, browser);
		// After the browser closes, the favourites preference is an empty string.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(mApp).getString("FILES_FAVS_LIST", null));
	}

	@Test
	public void nextRightAfterTheUserStoppedTheFavoritesPlaysNothing() {
		BluePlayerActivity player = start(true);
		// A one-file favourites list for startPlayingAll to read.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("FILES_FAVS_LIST", "C:\\Music\\one.mp3").commit();
		FaveFilesHandler.startPlayingAll(mApp);
		// the user's stop, before the PC reports it
		FaveFilesHandler.IsStoppedByUser = true;
		// Next with the stop flag set clears the flag and opens nothing.
		player.findViewById(R.id.nextBtn).performClick();
		assertFalse(FaveFilesHandler.IsStoppedByUser);
		assertFalse(mPc.received("S*F****C:\\Music\\one.mp3"));
	}

	@Test
	public void aBrowserWithNoLinkHasNoTabsAndBackLeavesIt() {
		// with the player gone (its link is null), then with a player not linked
		for (boolean linkless : new boolean[] {false, true}) {
			// In the second pass a player exists but is not linked.
			if (linkless) start(false);
			FileBrowserActivity files = Robolectric.buildActivity(FileBrowserActivity.class, new Intent(mApp, FileBrowserActivity.class).putExtra("EXTRA_APP_NAME", 7)).setup().get();
			// Runs the main looper 200 ms forward before Back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			back(files);
			// In both passes Back finishes the browser.
			assertTrue(files.isFinishing());
		}
	}

	@Test
	public void viewPathShowsTheFolder() {
		ActivityController<FileBrowserActivity> browser = browse(start(true));
		// the roots, one drive: no sample path to show
		shadowOf((Activity)browser.get()).clickMenuItem(R.id.menu_view_path);
		// At the roots the toast is empty.
		assertEquals("", ShadowToast.getTextOfLatestToast());
		tap(browser.get(), R.id.listFiles, "C:", "...", "Music", "film.avi");
		shadowOf((Activity)browser.get()).clickMenuItem(R.id.menu_view_path);
		// After entering C:, the path shown is C:\.
		assertEquals("C:\\", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWheelButtonsAndKeysCommandThePcPlayer() {
		BluePlayerActivity player = start(true);
		open(player, "one.mp3");
		TextView chrono = (TextView)player.findViewById(R.id.chrono);
		int color = chrono.getCurrentTextColor();
		// A tap on the wheel's button while playing sends S*7****; the PC pauses (state 2), shown
		// as PAUSE.
		press(player, 0);
		assertTrue(mPc.waitForFrame("S*7****", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mPlayer.state() == 2, 2000));
		assertEquals("PAUSE", text(player, R.id.stateInfoArea));
		// the time blinks while paused
		assertTrue(PcServer.waitFor(() -> chrono.getCurrentTextColor() != color, 1500));
		// A second tap sends S*6****; the PC plays again (state 3) and the time returns to its
		// normal colour.
		press(player, 0);
		assertTrue(mPc.waitForFrame("S*6****", 1000));
		assertTrue(PcServer.waitFor(() -> mPc.mPlayer.state() == 3 && chrono.getCurrentTextColor() == color, 2000));
		// Held for 2300 ms, the press sends S*5**** and stops playback.
		press(player, 2300);
		assertTrue(mPc.waitForFrame("S*5****", 1000));
		assertEquals("STOP", text(player, R.id.stateInfoArea));

		// Nine points 10° apart, clockwise from 3 o'clock, send three S+90010 frames, which take
		// the PC's time to 30 s.
		turn(player, 10, 20, 30, 40, 50, 60, 70, 80, 90);
		assertTrue(PcServer.waitFor(() -> count("S+90010") == 3, 1000));
		assertTrue(PcServer.waitFor(() -> "00:30".equals(text(player, R.id.chrono)), 3000));
		assertEquals(30, mPc.mPlayer.time());

		// Next, Previous, two Volume Ups, one Volume Down and mute twice, compared in order below
		// with the R****** answers left out.
		player.findViewById(R.id.nextBtn).performClick();
		player.findViewById(R.id.previousBtn).performClick();
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		player.findViewById(R.id.muteBtn).performClick();
		assertTrue(PcServer.waitFor(() -> mPc.mPlayer.muted(), 1000));
		player.findViewById(R.id.muteBtn).performClick();
		assertTrue(mPc.waitForFrame("S-0****", 1000));
		List<String> frames = mPc.frames();
		// S*3**** is Next, S*4**** Previous, S*2**** each Volume Up, S*1**** Volume Down, then
		// S+0**** and S-0**** for mute and unmute.
		assertEquals(Arrays.asList("S*3****", "S*4****", "S*2****", "S*2****", "S*1****", "S+0****", "S-0****"),
			frames.subList(frames.indexOf("S*3****"), frames.size()).stream().filter(f -> !f.equals("R******")).collect(java.util.stream.Collectors.toList()));
		// The PC's volume ends at 60, unmuted.
		assertEquals(60, mPc.mPlayer.volume());
		assertFalse(mPc.mPlayer.muted());
	}

	@Test
	public void theTrackTimeAndStateFollowThePc() {
		BluePlayerActivity player = start(true);
		// The playlist opens on its first item, one.mp3, which is 200 s long.
		open(player, "mix.wpl");
		assertEquals("one.mp3", mPc.mPlayer.track());
		assertEquals("   1 |  one.mp3   ", text(player, R.id.trackNameLabel));
		assertEquals("03:20", text(player, R.id.totalTime));
		assertEquals("PLAY", text(player, R.id.stateInfoArea));
		// The PC jumps to 42 s and the chrono follows.
		mPc.mPlayer.play(42);
		assertTrue(PcServer.waitFor(() -> "00:42".equals(text(player, R.id.chrono)), 3000));
		player.findViewById(R.id.nextBtn).performClick();
		assertTrue(PcServer.waitFor(() -> "   2 |  two.mp3   ".equals(text(player, R.id.trackNameLabel)), 3000));
		assertEquals("01:30", text(player, R.id.totalTime));
		// At the end of the last playlist item the PC stops, and the wheel's state turns to 1.
		mPc.mPlayer.endTrack();
		assertTrue(PcServer.waitFor(() -> wheel(player).getState() == 1, 3000));
		assertEquals("STOP", text(player, R.id.stateInfoArea));
	}

	@Test
	public void playAnItemOfThePcPlaylist() {
		BluePlayerActivity player = start(true);
		open(player, "one.mp3");
		// A RoboMenu filled by the activity's own menu callbacks, so the item's state can be read.
		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		player.onPrepareOptionsMenu(menu);
		// With a single file open the item is disabled; with the playlist open it is enabled and
		// titled Show Playlist.
		assertFalse(menu.findItem(R.id.menu_start_present).isEnabled());
		open(player, "mix.wpl");
		player.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_start_present).isEnabled());
		assertEquals("Show Playlist", menu.findItem(R.id.menu_start_present).getTitle().toString());

		shadowOf(player).clickMenuItem(R.id.menu_start_present);
		// Choosing it sends S*I****, and once the PC answers, the player starts a screen for a
		// result with the numbered items.
		assertTrue(mPc.waitForFrame("S*I****", 1000));
		assertTrue(PcServer.waitFor(() -> shadowOf(player).peekNextStartedActivityForResult() != null, 7000));
		Intent request = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList("1 | one.mp3", "2 | two.mp3"), request.getStringArrayListExtra("EXTRA_PLAYLIST_DATA"));
		ActivityController<PlaylistDisplayActivity> playlist = Robolectric.buildActivity(PlaylistDisplayActivity.class, request).setup();
		ListView items = (ListView)playlist.get().findViewById(R.id.playlistData);
		// The second item's view is clicked, and the list's result is handed back to the player.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		shadowOf(player).receiveResult(request, shadowOf(playlist.get()).getResultCode(), shadowOf(playlist.get()).getResultIntent());
		// The player then sends S*80001, and the PC plays two.mp3.
		assertTrue(mPc.waitForFrame("S*80001", 1000));
		assertTrue(PcServer.waitFor(() -> "   2 |  two.mp3   ".equals(text(player, R.id.trackNameLabel)), 3000));
		assertEquals("two.mp3", mPc.mPlayer.track());
	}

	@Test
	public void autoStartAndVideoFullScreenGoToThePcOnLinkAndOnResume() {
		// Both preferences are off before linking.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_ENHANCED_PREF_PLAYER_AUTO_START", false).putBoolean("CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", false).commit();
		start(true);
		// On linking, the PC's player ends up with neither auto start nor full screen.
		assertTrue(mPc.waitForFrame("S-G****", 4000));
		assertFalse(mPc.mPlayer.autoStart());
		assertFalse(mPc.mPlayer.fullScreen());
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", true).commit();
		// After full screen is turned on, a pause and resume sends the settings again, and the
		// PC's player goes full screen.
		mPlayer.pause().resume();
		assertTrue(mPc.waitForFrame("S+G****", 4000));
		assertTrue(mPc.frames().indexOf("S-H****") < mPc.frames().indexOf("S+G****"));
		assertFalse(mPc.mPlayer.autoStart());
		assertTrue(mPc.mPlayer.fullScreen());
	}

	@Test
	public void aNotificationWhileAwayAndExitStopsThePcPlayer() {
		BluePlayerActivity player = start(true);
		NotificationManager notifications = (NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing the player posts one notification.
		mPlayer.pause();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		mPlayer.resume();
		open(player, "one.mp3");

		back(player);
		// Back asks for confirmation, and the positive button finishes the player.
		assertEquals("Sure you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(player::isFinishing, 1000));
		mPlayer.pause().stop().destroy();
		// After destroy, the PC got S*5****, which stopped its player, before B-05***, and the
		// notification is gone.
		assertTrue(mPc.waitForFrame("B-05***", 1000));
		List<String> frames = mPc.frames();
		assertTrue(frames.lastIndexOf("S*5****") < frames.indexOf("B-05***"));
		assertEquals(1, mPc.mPlayer.state());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void thePcEndingTheLinkResetsThePlayer() {
		BluePlayerActivity player = start(true);
		open(player, "one.mp3");
		mPc.endLink();
		// Ending the link resets the player: a toast, the offline status, no media, STOP and a
		// total of 00:00.
		assertTrue(PcServer.waitFor(() -> "Server Connection Terminated!".equals(ShadowToast.getTextOfLatestToast()), 2000));
		assertEquals("server offline. please start service.", status(player));
		assertEquals(mApp.getString(R.string.media_not_available), text(player, R.id.trackNameLabel));
		assertEquals("STOP", text(player, R.id.stateInfoArea));
		assertEquals("00:00", text(player, R.id.totalTime));

		// the user links again (a link left waiting for its permission is stopped 15 s after
		// connecting, through the handler the next start of the screen uses)
		shadowOf(player).clickMenuItem(R.id.menu_scan_devices);
		// The pick is handed back with the PC's MAC, and the player links again.
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mPc.mMac));
		assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(player)), 6000));
	}

	@Test
	public void anOlderPcServerIsAskedToUpdate() {
		// Version 50 brings the update dialog within 7 s.
		mPc.mVersion = 50;
		start(true);
		assertTrue(PcServer.waitFor(() -> "BLUE SERVER UPDATES".equals(dialogTitle()), 7000));
	}

	@Test
	public void liteStopsThePcAfterTwentySecondsOfPlay() {
		BluePlayerActivity player = start(true);
		open(player, "one.mp3");
		// No stop within 15 s of opening, then the LITE dialog within 8 s more, with S*5**** sent
		// and both players stopped.
		assertFalse(PcServer.waitFor(() -> mPc.received("S*5****"), 15000));
		assertTrue(PcServer.waitFor(() -> "BLUE MEDIA PLAYER LITE".equals(dialogTitle()), 8000));
		assertTrue(mPc.received("S*5****"));
		assertTrue(PcServer.waitFor(() -> mPc.mPlayer.state() == 1 && wheel(player).getState() == 1, 2000));
		// no ad is found: the placeholder stays hidden
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// After 15 s more on the main looper, the flipper still shows child 2 and stays hidden.
		ViewFlipper ads = (ViewFlipper)player.findViewById(R.id.adsFlipper);
		assertEquals(2, ads.getDisplayedChild());
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void preferencesOpenWithThePlayerLiteId() {
		start(false);
		// Opened with the player's app number 7.
		UserPreferencesActivity prefs = preferences(mPlayer, 7);
		for (String key : new String[] {"CAT_ENHANCED_PREF_PLAYER_AUTO_START", "CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", "CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL", "CAT_ENHANCED_PREF_VIBRATE"})
			assertTrue(key, prefs.findPreference(key) instanceof CheckBoxPreference);
		mPlayer.resume();
	}

	@Test
	public void theWheelWantsALinkAndAMediaFile() {
		BluePlayerActivity player = start(false);
		// Unlinked, a tap on the wheel opens the CONNECTION dialog, and the wheel stays at state
		// 1.
		press(player, 0);
		assertEquals("CONNECTION", dialogTitle());
		assertEquals(1, wheel(player).getState());

		// Connect Now: the user picks the PC from the device list
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button, Connect Now, starts the device list for a result.
		assertTrue(PcServer.waitFor(() -> shadowOf(player).peekNextStartedActivityForResult() != null, 1000));
		Intent pick = shadowOf(player).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		// The row view comes from the adapter, and the first paired device is this test's PC.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		shadowOf(player).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(status(player)), 6000));
		// The player's first frame is B+05***.
		assertEquals("B+05***", mPc.frames().get(0));

		// Linked but with no file, a tap opens the MEDIA PLAYER dialog and the no-media status.
		press(player, 0);
		assertEquals("MEDIA PLAYER", dialogTitle());
		assertEquals("No media file available!", status(player));
		assertEquals(1, wheel(player).getState());
		// That dialog's negative button starts the file browser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(PcServer.waitFor(() -> shadowOf(player).peekNextStartedActivityForResult() != null, 1000));
		assertEquals(FileBrowserActivity.class.getName(), shadowOf(player).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
