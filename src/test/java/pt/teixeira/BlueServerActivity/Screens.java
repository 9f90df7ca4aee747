package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import pt.teixeira.R;
import stubs.PcServer;

/** What the screen tests read off a screen: its dialogs, its status line, its preferences, its sounds and the PC's file browser. */
final class Screens {
	private Screens() { }

	/** The phone plays any sound it is given, for 100 ms; the list gets each player made from now on. */
	static List<ShadowMediaPlayer> sounds() {
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		return sounds;
	}

	/** Two clicks, each given time to play its sound: the screen's first, unused player and one per click are all released. */
	static void assertClickSoundsReleased(View button, List<ShadowMediaPlayer> sounds) {
		for (int i = 0; i < 2; i++) {
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			PcServer.waitFor(() -> false, 300);
		}
		assertEquals(3, sounds.size());
		for (ShadowMediaPlayer sound : sounds) assertEquals(ShadowMediaPlayer.State.END, sound.getState());
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : String.valueOf(((TextView)dialog.findViewById(android.R.id.message)).getText());
	}

	/** Robolectric's ViewAnimator shadow keeps its own child index, so every text lands in the second child. */
	static String status(Activity a) {
		return ((TextView)((TextSwitcher)a.findViewById(R.id.statusLabelTextSwicther)).getChildAt(1)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** Menu Preferences: the screen asks for them with its id, and they open once it has paused. */
	static UserPreferencesActivity preferences(ActivityController<? extends Activity> screen, int id) {
		shadowOf(screen.get()).clickMenuItem(R.id.menu_user_preferences);
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(UserPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("EXTRA_APP_NAME", 0));
		screen.pause();
		return Robolectric.buildActivity(UserPreferencesActivity.class, intent).setup().get();
	}

	/** Menu Open: the browser, asked for with the screen's id, lists the PC's roots. */
	static ActivityController<FileBrowserActivity> browse(Activity screen, int id) {
		shadowOf(screen).clickMenuItem(R.id.menu_get_files);
		assertNotNull(status(screen), shadowOf(screen).peekNextStartedActivityForResult());
		Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertEquals(id, intent.getIntExtra("EXTRA_APP_NAME", 0));
		ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
		assertTrue(rows(browser.get(), R.id.listFiles).toString(), PcServer.waitFor(() -> rows(browser.get(), R.id.listFiles).equals(Arrays.asList("C:")), 7000));
		return browser;
	}

	static List<String> rows(FileBrowserActivity browser, int list) {
		ListView l = (ListView)browser.findViewById(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) rows.add((String)l.getAdapter().getItem(i));
		return rows;
	}

	static View row(FileBrowserActivity browser, int list, String name) {
		ListView l = (ListView)browser.findViewById(list);
		int i = rows(browser, list).indexOf(name);
		assertTrue(name, i >= 0);
		return l.getAdapter().getView(i, null, l);
	}

	/** Taps a row; in the browse list a folder's listing comes back from the PC. */
	static void tap(FileBrowserActivity browser, int list, String name, String... listing) {
		ListView l = (ListView)browser.findViewById(list);
		int i = rows(browser, list).indexOf(name);
		l.performItemClick(row(browser, list, name), i, i);
		if (listing.length > 0) assertTrue(rows(browser, list).toString(), PcServer.waitFor(() -> rows(browser, list).equals(Arrays.asList(listing)), 7000));
	}

	/** The browser closes and the screen gets its pick. */
	static void close(Activity screen, ActivityController<FileBrowserActivity> browser) {
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		browser.pause();
		ShadowActivity result = shadowOf((Activity)browser.get());
		shadowOf(screen).receiveResult(request, result.getResultCode(), result.getResultIntent());
		browser.stop().destroy();
	}
}
