package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.blueapps.BlueBabyMonitorLite.SplashScreen;
import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
public class BabyMonitorConnectionTest {
	private final PcServer mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
	private ActivityController<BlueBabyMonitorActivity> mMonitor;

	private BlueBabyMonitorActivity start(boolean autoConnect) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", autoConnect).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlueBabyMonitorActivity.class).putExtra("EXTRA_APP_NAME", 13);
		mMonitor = Robolectric.buildActivity(BlueBabyMonitorActivity.class, intent).setup();
		return mMonitor.get();
	}

	private static boolean updateDialogShown() {
		return ShadowAlertDialog.getLatestAlertDialog() != null
			&& "BLUE SERVER UPDATES".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@After
	public void exit() {
		if (mMonitor != null) mMonitor.pause().stop().destroy();
	}

	@Test
	public void splashOpensTheLiteMonitorAfterTwoSeconds() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);
		PcServer.waitFor(() -> false, 1500);
		assertEquals(null, shadow.peekNextStartedActivity());

		assertTrue(PcServer.waitFor(() -> shadow.peekNextStartedActivity() != null, 2000));
		Intent next = shadow.getNextStartedActivity();
		assertEquals(BlueBabyMonitorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(13, next.getIntExtra("EXTRA_APP_NAME", 0));
		assertTrue(PcServer.waitFor(splash::isFinishing, 1000));
	}

	@Test
	public void aSplashPausedAndResumedOpensTheMonitorOnce() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		ShadowActivity shadow = shadowOf(splash.get());
		splash.pause().resume();
		assertTrue(PcServer.waitFor(() -> shadow.peekNextStartedActivity() != null, 3000));
		shadow.getNextStartedActivity();
		assertFalse(PcServer.waitFor(() -> shadow.peekNextStartedActivity() != null, 1000));
	}

	@Test
	public void aPhoneWithoutBluetoothShowsTheCloseDialog() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BlueBabyMonitorActivity monitor = start(false);
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth Hardware Missing!", shadowOf(close).getMessage().toString());
		close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(monitor::isFinishing, 1000));
	}

	@Test
	public void pickThePcFromTheConnectMenu() {
		BlueBabyMonitorActivity monitor = start(false);
		shadowOf(monitor).clickMenuItem(R.id.menu_scan_devices);
		Intent pick = shadowOf(monitor).peekNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView)list.findViewById(R.id.paired_devices);
		assertEquals("MY-PC", ((TextView)paired.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(mPc.mMac, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		shadowOf(monitor).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());

		// B+09***, Q0, then the version check S, version, T, each answered with R******
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 6, 8000));
		assertEquals(Arrays.asList("B+09***", "R******", "V******", "R******", "R******", "R******"), mPc.frames());
		assertEquals("succefully connected to MY-PC", ShadowToast.getTextOfLatestToast());
		assertFalse(PcServer.waitFor(BabyMonitorConnectionTest::updateDialogShown, 5500));
	}

	@Test
	public void anOldServerVersionShowsTheUpdateDialog() {
		mPc.mVersion = 50;
		start(true);
		assertTrue(PcServer.waitFor(BabyMonitorConnectionTest::updateDialogShown, 15000));
	}

	@Test
	public void aVersionExchangeThatMissesItsVersionStillEnds() {
		start(true);
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 6, 8000));
		mPc.sendInParts(new byte[] {2, 'Q', 'S', 3});
		assertTrue(PcServer.waitFor(() -> mPc.frames().size() == 7, 2000));
		// no version frame: the end comes next, and later commands still count
		mPc.sendInParts(new byte[] {2, 'Q', 'T', 3});
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "Server Connection Terminated!".equals(ShadowToast.getTextOfLatestToast()), 3000));
	}

	@Test
	public void autoConnectLinksByItself() {
		start(true);
		assertTrue(mPc.waitForFrame("B+09***", 3000));
	}

	@Test
	public void noPcAtThatAddressIsToldAsUnableToConnect() {
		mPc.powerOff();
		start(true);
		assertTrue(PcServer.waitFor(() -> "unable to connect to MY-PC".equals(ShadowToast.getTextOfLatestToast()), 3000));
	}

	@Test
	public void thePcGoingAwayIsToldAsConnectionStopped() {
		BlueBabyMonitorActivity monitor = start(true);
		assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(ShadowToast.getTextOfLatestToast()), 5000));
		mPc.goAway();
		assertTrue(PcServer.waitFor(() -> "connection with MY-PC stopped".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("START", ((TextView)monitor.findViewById(R.id.startMonitor)).getText().toString());
	}
}
