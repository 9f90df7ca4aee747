/*
 * Runs as one Robolectric test: pairs a simulated PC, opens the splash screen or the screen named
 * by the screen property, clicks the first paired device in the device list, lets the app run for
 * six seconds, then prints received frames, visible texts, shown dialogs and the last toast, and
 * saves the decor view as a PNG under target.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.blueapps.BlueBabyMonitorLite.SplashScreen;

/**
 * STAND-IN for the phone's home screen: starts the app under Robolectric as a phone would, with
 * Bluetooth on and the PC stand-in paired. SplashScreen opens the baby monitor; -Dscreen=NAME
 * starts another screen of the suite instead, with its Lite id. The user then picks the PC from
 * the Connect menu. It prints the frames the PC received and the texts on the screen, and saves a
 * PNG of the screen in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	private static final String[][] SCREENS = {
		{"mouse", "BlueMouseActivity", "1"}, {"pad", "BluePadActivity", "3"},
		{"keyboard", "BlueKeyboardActivity", "5"}, {"player", "BluePlayerActivity", "7"},
		{"present", "BluePresentActivity", "9"}, {"screenshot", "BlueScreenshotActivity", "11"},
	};

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "baby");
		PcServer pc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();

		Intent intent = null;
		if (screen.equals("baby")) {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			System.out.println("== splash screen ==");
			printTexts(splash.getWindow().getDecorView());
			ShadowActivity shadow = shadowOf(splash);
			PcServer.waitFor(() -> shadow.peekNextStartedActivity() != null, 5000);
			intent = shadow.getNextStartedActivity();
		} else {
			for (String[] s : SCREENS) {
				if (!s[0].equals(screen)) continue;
				intent = new Intent().setClassName("pt.teixeira.blueapps.BlueBabyMonitorLite", "pt.teixeira.BlueServerActivity." + s[1]);
				intent.putExtra("EXTRA_APP_NAME", Integer.parseInt(s[2]));
			}
		}
		if (intent == null) throw new IllegalArgumentException("no screen " + screen);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

		// The user picks the PC from the Connect menu
		shadowOf(activity).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// The condition never holds, so this always runs the main looper for the full six seconds.
		PcServer.waitFor(() -> false, 6000);

		System.out.println("== frames the PC received ==");
		for (String frame : pc.frames()) System.out.println(frame);
		System.out.println("== " + cls.getSimpleName() + " ==");
		printTexts(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			System.out.println("[dialog]");
			if (dialog instanceof android.app.AlertDialog) {
				ShadowAlertDialog d = shadowOf((android.app.AlertDialog)dialog);
				System.out.println("  " + d.getTitle() + " " + d.getMessage());
			}
			printTexts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null) System.out.println("[last toast] " + ShadowToast.getTextOfLatestToast());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved in " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
		}
	}
}
