package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.BlueServerActivity.Screens.dialogTitle;
import static pt.teixeira.BlueServerActivity.Screens.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import pt.teixeira.R;
import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
public class BabyMonitorJobsTest {
	private static final String NUMBER = "+351912345678";
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final PcServer mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
	private ActivityController<BlueBabyMonitorActivity> mMonitor;
	private volatile int mSample = 0;

	@Before
	public void setUp() {
		// The microphone hears 16-bit samples of mSample
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte)mSample;
					data[i + 1] = (byte)(mSample >> 8);
				}
				return size;
			}
		});
		// Mum is in the contacts
		shadowOf(mApp.getContentResolver()).setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(NUMBER)), new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return "Mum"; }
			public void close() { }
		});
		shadowOf(mApp).grantPermissions(Manifest.permission.MODIFY_PHONE_STATE, Manifest.permission.BROADCAST_SMS);
	}

	@After
	public void exit() {
		if (mMonitor != null && !mMonitor.get().isDestroyed()) mMonitor.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
	}

	private BlueBabyMonitorActivity start(boolean linked) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
			.putBoolean("CAT_CONNECT_PREF_ON", linked).putString("SET_LAST_DEVICE_MAC", mPc.mMac)
			.putBoolean("INFO_BLUE_SERVER_VERSION_KEYBOARD", false).commit();
		Intent intent = new Intent(mApp, BlueBabyMonitorActivity.class).putExtra("EXTRA_APP_NAME", 13);
		mMonitor = Robolectric.buildActivity(BlueBabyMonitorActivity.class, intent).setup();
		if (linked) assertTrue(PcServer.waitFor(() -> "succefully connected to MY-PC".equals(ShadowToast.getTextOfLatestToast()), 5000));
		return mMonitor.get();
	}

	/** The phone's broadcast that a call is ringing. */
	private static Intent ringing() {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
			.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
	}

	private static int backgroundOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startAndStopMonitoring() {
		BlueBabyMonitorActivity monitor = start(true);
		Button startButton = (Button)monitor.findViewById(R.id.startMonitor);
		startButton.performClick();
		assertTrue(mPc.waitForFrame("WD*****", 1000));
		assertTrue(mPc.isMonitoring());
		assertEquals("STOP", startButton.getText().toString());
		// the microphone animates
		assertTrue(PcServer.waitFor(() -> backgroundOf(startButton) == R.drawable.my_icon_baby_monitor_mic_1, 2500));

		startButton.performClick();
		assertTrue(mPc.waitForFrame("WE*****", 1000));
		assertFalse(mPc.isMonitoring());
		assertEquals("START", startButton.getText().toString());
		assertEquals(R.drawable.selector_baby_monitor_start_button, backgroundOf(startButton));
	}

	@Test
	public void startWhileNotLinkedShowsTheNotConnectedDialog() {
		BlueBabyMonitorActivity monitor = start(false);
		monitor.findViewById(R.id.startMonitor).performClick();
		assertEquals("CONNECTION", dialogTitle());
		assertEquals("START", ((Button)monitor.findViewById(R.id.startMonitor)).getText().toString());
	}

	@Test
	public void theBabyCriesAboveTheTriggerLevelOnly() {
		BlueBabyMonitorActivity monitor = start(true);
		Spinner level = (Spinner)monitor.findViewById(R.id.functionSetTriggerLevel);
		assertEquals(3, level.getCount());
		mSample = 4096; // a level of about 2600
		level.setSelection(2);
		PcServer.waitFor(() -> backgroundOf(level) == R.drawable.my_icon_baby_monitor_trigger_high, 1000);
		monitor.findViewById(R.id.startMonitor).performClick();
		assertFalse(PcServer.waitFor(() -> mPc.cries() > 0, 1500));

		level.setSelection(1);
		assertTrue(PcServer.waitFor(() -> mPc.cries() > 0, 1500));
		mSample = 512; // about 320: above low, below normal
		PcServer.waitFor(() -> false, 300);
		int cries = mPc.cries();
		assertFalse(PcServer.waitFor(() -> mPc.cries() > cries, 1000));
		level.setSelection(0);
		assertTrue(PcServer.waitFor(() -> mPc.cries() > cries, 1500));
	}

	@Test
	public void firstCryCallsAndTextsTheChosenNumber() {
		BlueBabyMonitorActivity monitor = start(true);
		// switching the call on asks for a number
		monitor.findViewById(R.id.functionCallSettings).performClick();
		assertEquals("Input new phone number", dialogTitle());
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(input).getView()).setText(NUMBER);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PcServer.waitFor(() -> !input.isShowing(), 1000);
		assertEquals(NUMBER, PreferenceManager.getDefaultSharedPreferences(mApp).getString("BABY_MONITOR_NUMBER_TO_NOTIFY", ""));
		// switching the SMS on confirms it, with the contact's name
		monitor.findViewById(R.id.functionSmsSettings).performClick();
		assertEquals("Mum\n" + NUMBER, dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PcServer.waitFor(() -> dialogTitle() == null, 1000);

		mSample = 4096;
		monitor.findViewById(R.id.startMonitor).performClick();
		assertTrue(PcServer.waitFor(() -> mPc.cries() > 3, 3000));
		Intent call = shadowOf(monitor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + NUMBER, call.getDataString());
		assertEquals(null, shadowOf(monitor).getNextStartedActivity());
		assertEquals("WARNING: BABY IS CRYING", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void anIncomingCallIsShownOnThePc() {
		start(true);
		mApp.sendBroadcast(ringing().putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
		assertTrue(mPc.waitForFrame("WC*****", 1000));
		assertTrue(PcServer.waitFor(() -> !mPc.shownMessages().isEmpty(), 6000));
		assertEquals(Arrays.asList("INCOMING CALL: " + NUMBER + " | Mum | null"), mPc.shownMessages());
	}

	@Test
	public void aLinkEndedWhileACallIsForwardedShowsTheNotConnectedDialog() {
		start(true);
		mApp.sendBroadcast(ringing().putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
		assertTrue(mPc.waitForFrame("WC*****", 1000));
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "CONNECTION".equals(dialogTitle()), 6000));
	}

	@Test
	public void anIncomingSmsIsShownOnThePc() {
		start(true);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {smsPdu(NUMBER, "Baby ok?")});
		mApp.sendBroadcast(sms);
		assertTrue(mPc.waitForFrame("WM*****", 1000));
		assertTrue(PcServer.waitFor(() -> !mPc.shownMessages().isEmpty(), 8000));
		assertEquals(Arrays.asList("INCOMING SMS: " + NUMBER + " | Mum | Baby ok?"), mPc.shownMessages());
	}

	@Test
	public void callsAreCountedAndOpenTheCallLog() {
		BlueBabyMonitorActivity monitor = start(false);
		mApp.sendBroadcast(ringing());
		Button badge = (Button)monitor.findViewById(R.id.showNumberOfCalls);
		assertTrue(PcServer.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));
		assertEquals("1", badge.getText().toString());

		monitor.findViewById(R.id.functionViewIncomingCalls).performClick();
		assertEquals(android.provider.CallLog.Calls.CONTENT_TYPE, shadowOf(monitor).getNextStartedActivity().getType());
		monitor.findViewById(R.id.functionViewIncomingCalls).performClick();
		assertEquals("No incoming calls", ShadowToast.getTextOfLatestToast());
		monitor.findViewById(R.id.functionViewIncomingMessages).performClick();
		assertEquals("No incoming messages", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liteMonitoringStopsAfterTwoMinutes() {
		BlueBabyMonitorActivity monitor = start(true);
		monitor.findViewById(R.id.startMonitor).performClick();
		assertFalse(mPc.waitForFrame("WT*****", 110000));
		assertTrue(mPc.waitForFrame("WT*****", 15000));
		assertTrue(PcServer.waitFor(() -> "START".equals(((Button)monitor.findViewById(R.id.startMonitor)).getText().toString()), 1000));
	}

	@Test
	public void choosingThePcInPreferencesStoresItForAutoConnect() {
		start(false);
		// Auto connect is ticked and no PC is chosen yet: the list can be used
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_CONNECT_PREF_ON", true).remove("SET_LAST_DEVICE_MAC").commit();
		UserPreferencesActivity prefs = preferences(mMonitor, 13);
		mMonitor.stop().destroy();
		ListPreference pcs = (ListPreference)prefs.findPreference("CAT_CONNECT_PREF_DEV");
		assertTrue(pcs.isEnabled());
		assertEquals("No PC chosen", prefs.findPreference("CAT_CONNECT_PREF_CHOICE").getTitle().toString());
		assertEquals("MY-PC\n" + mPc.mMac, pcs.getEntries()[0].toString());
		if (pcs.getOnPreferenceChangeListener().onPreferenceChange(pcs, mPc.mMac)) pcs.setValue(mPc.mMac);
		assertEquals("MY-PC", prefs.findPreference("CAT_CONNECT_PREF_CHOICE").getTitle().toString());
		assertEquals(mPc.mMac, PreferenceManager.getDefaultSharedPreferences(mApp).getString("SET_LAST_DEVICE_MAC", null));

		mMonitor = Robolectric.buildActivity(BlueBabyMonitorActivity.class, prefs.getIntent().setClass(mApp, BlueBabyMonitorActivity.class)).setup();
		assertTrue(mPc.waitForFrame("B+09***", 3000));
	}

	@Test
	public void aSavedPcSinceUnpairedLeavesThePairedPcsUsable() {
		start(false);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("CAT_CONNECT_PREF_ON", true).putString("SET_LAST_DEVICE_MAC", "66:77:88:99:AA:BB").commit();
		UserPreferencesActivity prefs = preferences(mMonitor, 13);
		mMonitor.stop().destroy();
		assertTrue(prefs.findPreference("CAT_CONNECT_PREF_DEV").isEnabled());
		assertTrue(prefs.findPreference("CAT_CONNECT_PREF_CHOICE").isEnabled());
	}

	@Test
	public void thePcEndingTheLinkAndExit() {
		BlueBabyMonitorActivity monitor = start(true);
		AudioManager audio = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		mPc.endLink();
		assertTrue(PcServer.waitFor(() -> "Server Connection Terminated!".equals(ShadowToast.getTextOfLatestToast()), 2000));
		assertTrue(PcServer.waitFor(() -> backgroundOf(monitor.findViewById(R.id.functionBlueserverSettings)) == R.drawable.selector_baby_monitor_server_button_offline, 2000));

		// linked again, then Back and Yes
		monitor.findViewById(R.id.functionBlueserverSettings).performClick();
		Intent pick = shadowOf(monitor).getNextStartedActivityForResult().intent;
		shadowOf(monitor).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra(pt.teixeira.Bluetooth.DeviceListActivity.EXTRA_DEVICE_ADDRESS, mPc.mMac));
		assertTrue(PcServer.waitFor(() -> mPc.isLinked() && mPc.frames().lastIndexOf("B+09***") > 0, 3000));
		monitor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure you want to exit?", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PcServer.waitFor(monitor::isFinishing, 1000));
		mMonitor.pause().stop().destroy();
		assertTrue(mPc.waitForFrame("B-09***", 1000));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	/** An SMS-DELIVER PDU from an international number, in the GSM 7-bit alphabet. */
	private static byte[] smsPdu(String from, String text) {
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		byte[] head = {0x00, 0x04, (byte)(from.length() - 1), (byte)0x91};
		byte[] pdu = new byte[head.length + digits.length() / 2 + 10 + (text.length() * 7 + 7) / 8];
		System.arraycopy(head, 0, pdu, 0, head.length);
		int p = head.length;
		for (int i = 0; i < digits.length(); i += 2)
			pdu[p++] = (byte)(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		p += 2; // protocol and coding: plain 7-bit
		byte[] time = {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00};
		System.arraycopy(time, 0, pdu, p, 7);
		p += 7;
		pdu[p++] = (byte)text.length();
		for (int i = 0; i < text.length(); i++) {
			int bit = i * 7, septet = text.charAt(i);
			pdu[p + bit / 8] |= (byte)(septet << (bit % 8));
			if (bit % 8 > 1) pdu[p + bit / 8 + 1] |= (byte)(septet >> (8 - bit % 8));
		}
		return pdu;
	}
}
