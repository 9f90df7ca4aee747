package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * STAND-IN for the PC server program, which commands a real PC and is not rebuilt here. It is
 * paired with the phone as a bonded device, sits on the far end of Robolectric's shared RFCOMM
 * socket, records every STX…ETX frame the app sends and keeps a simulated PC state those frames
 * change. It answers as the protocol fixes: "Q0" after "B+xx***", the version exchange after
 * "V******", and each further item only after the app's clear-to-send "R******". Everything it
 * writes goes out from its own thread, the one the app's socket sees as the writer.
 */
public class PcServer {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte STX = 2, ETX = 3, FS = 34;

	public final String mName;
	public final String mMac;
	// Version of the server program, as the version exchange reports it
	public int mVersion = 60;

	private final List<String> mFrames = Collections.synchronizedList(new ArrayList<String>());
	private final Queue<Runnable> mTasks = new ConcurrentLinkedQueue<Runnable>();
	// Items that go out one per clear-to-send, and whether the last one is still unanswered
	private final Queue<byte[]> mPending = new LinkedList<byte[]>();
	private volatile boolean mAwaitingCts = false;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;
	private OutputStream mOut = null;
	private volatile boolean mGone = false;
	private volatile boolean mPoweredOff = false;
	private volatile boolean mLinked = false;
	// The PC of the running test: one left over from an earlier test stops listening
	private static volatile PcServer sCurrent = null;

	// The simulated PC
	public final PcDesktop mDesktop = new PcDesktop();
	public final PcScreen mScreen = new PcScreen(mDesktop);
	PcFolder mFolder = null;
	public final PcMediaPlayer mPlayer = new PcMediaPlayer(this);
	public final PcPresentation mShow = new PcPresentation(this);
	private volatile String mDeviceType = null;
	private volatile boolean mMonitoring = false;
	private volatile int mCries = 0;
	private volatile String mAlert = null;
	private final String[] mInfo = new String[3];
	private StringBuilder mInfoPart = null;
	private final List<String> mShownMessages = Collections.synchronizedList(new ArrayList<String>());

	public PcServer(String name, String mac) {
		mName = name;
		mMac = mac;
	}

	/** Serves a real folder as the PC's drive C:. */
	public PcServer serve(File folder) {
		mFolder = new PcFolder(folder);
		return this;
	}

	/** Turns Bluetooth on, pairs the PC with the phone and waits for the app to connect. */
	public PcServer pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		mDevice = adapter.getRemoteDevice(mMac);
		shadowOf(mDevice).setName(mName);
		shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
		HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(mDevice);
		shadowOf(adapter).setBondedDevices(bonded);
		synchronized (PcServer.class) {
			sCurrent = this;
			ShadowBluetoothDevice.reset();
			listen();
		}
		return this;
	}

	private void listen() {
		try {
			mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Thread t = new Thread(this::serve, "PC server " + mName);
		t.setDaemon(true);
		t.start();
	}

	/** The PC is not there: connecting to it fails. */
	public void powerOff() {
		mPoweredOff = true;
		ShadowBluetoothSocket socket = shadowOf(mSocket);
		socket.setConnectException(new IOException("no PC at " + mMac));
		try {
			mSocket.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The PC tells the app it ends the link ("Q2"). */
	public void endLink() {
		mTasks.add(() -> write(query('2')));
	}

	/** The PC goes away without a word: the link drops. */
	public void goAway() {
		mGone = true;
	}

	/** Sends raw bytes in parts, a moment apart, as a slow link splits them over several reads. */
	public void sendInParts(byte[]... parts) {
		mTasks.add(() -> {
			for (byte[] part : parts) {
				write(part);
				sleep(100);
			}
		});
	}

	private void serve() {
		while (!mSocket.isConnected()) {
			if (mPoweredOff || sCurrent != this) return;
			sleep(5);
		}
		ShadowBluetoothSocket shadow = shadowOf(mSocket);
		InputStream in = shadow.getOutputStreamSink();
		mOut = shadow.getInputStreamFeeder();
		mPending.clear();
		mAwaitingCts = false;
		mLinked = true;
		ByteArrayOutputStream frame = null;
		try {
			// what the app wrote just before it closed is still read
			while (!mGone && (mSocket.isConnected() || available(in) > 0)) {
				Runnable task = mTasks.poll();
				if (task != null) {
					task.run();
				} else if (available(in) > 0) {
					int b = in.read();
					if (b == STX) {
						frame = new ByteArrayOutputStream();
					} else if (b == ETX && frame != null) {
						handle(new String(frame.toByteArray()));
						frame = null;
					} else if (frame != null) {
						frame.write(b);
					}
				} else {
					sleep(5);
				}
			}
			mOut.close();
		} catch (IOException e) {
			// the app's end closed
		}
		mLinked = false;
		if (mGone) return;
		// Ready for the next link: Robolectric gives one socket per link
		synchronized (PcServer.class) {
			if (sCurrent != this) return;
			ShadowBluetoothDevice.reset();
			listen();
		}
	}

	// A writer thread that ended makes a pipe throw until the next write: that is no data yet
	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			return 0;
		}
	}

	private void handle(String frame) {
		mFrames.add(frame);
		switch (frame.charAt(0)) {
		case 'B':
			mDeviceType = frame.substring(2, 4);
			if (frame.charAt(1) == '+') write(query('0'));
			break;
		case 'V':
			// The media player reads [v, 34], the other screens [2, v, 34, 3]
			byte[] version = "05".equals(mDeviceType) ? new byte[] {(byte)mVersion, FS} : new byte[] {STX, (byte)mVersion, FS, ETX};
			report(query('S'), version, query('T'));
			break;
		case 'R':
			writeNext();
			break;
		case 'S':
			mPlayer.handle(frame);
			break;
		case 'A': case 'D':
			mShow.handle(frame);
			break;
		case 'W':
			babyMonitor(frame);
			break;
		case 'M': case 'P': case 'C': case 'F': case 'Z': case 'K':
			mDesktop.handle(frame);
			// the screen follows the pointer and the buttons too
		case 'G':
			report(mScreen.handle(frame).toArray(new byte[0][]));
			break;
		}
	}

	/** The baby monitor's alerts, and the call and SMS texts it spells out in parts. */
	private void babyMonitor(String frame) {
		switch (frame.charAt(1)) {
		case 'D': mMonitoring = true; break;
		case 'E':
		case 'T': mMonitoring = false; break;
		case 'B': mCries++; break;
		case 'C': mAlert = "INCOMING CALL"; mInfo[0] = mInfo[1] = mInfo[2] = null; break;
		case 'M': mAlert = "INCOMING SMS"; mInfo[0] = mInfo[1] = mInfo[2] = null; break;
		case '>': mInfoPart = new StringBuilder(); break;
		case '+': if (mInfoPart != null) mInfoPart.append(frame.substring(2)); break;
		case '<':
			// only the last part is padded
			mInfo[frame.charAt(2) - '0'] = mInfoPart.toString().replaceAll(" +$", "");
			mInfoPart = null;
			break;
		case 'S': mShownMessages.add(mAlert + ": " + mInfo[0] + " | " + mInfo[1] + " | " + mInfo[2]); break;
		}
	}

	static byte[] query(char value) {
		return new byte[] {STX, 'Q', (byte)value, ETX};
	}

	/** A string block, ended by NULL. */
	static byte[] string(String s) {
		byte[] bytes = s.getBytes();
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	/** Writes the items one per clear-to-send, the first now unless one is still unanswered. */
	void report(byte[]... items) {
		mPending.addAll(Arrays.asList(items));
		if (!mAwaitingCts) writeNext();
	}

	private void writeNext() {
		byte[] item = mPending.poll();
		mAwaitingCts = item != null;
		if (item != null) write(item);
	}

	/**
	 * A string the app reads without answering, such as a folder listing. The PC takes a moment to
	 * gather it; the app turns its string reading on just after it asks.
	 */
	void writeString(String s) {
		sleep(50);
		write(string(s));
	}

	/** Runs on the PC's thread, which writes to the app. */
	void post(Runnable task) {
		mTasks.add(task);
	}

	private void write(byte[] bytes) {
		try {
			mOut.write(bytes);
			mOut.flush();
		} catch (IOException e) {
			// the link is gone
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public List<String> frames() {
		synchronized (mFrames) {
			return new ArrayList<String>(mFrames);
		}
	}

	/** The frames received from index n on. */
	public List<String> framesSince(int n) {
		List<String> frames = frames();
		return frames.subList(n, frames.size());
	}

	public boolean received(String frame) {
		return frames().contains(frame);
	}

	public boolean isLinked() { return mLinked; }
	/** No reply is waiting for the app's clear-to-send. */
	public boolean isIdle() { return !mAwaitingCts; }
	public boolean isMonitoring() { return mMonitoring; }
	public int cries() { return mCries; }
	public List<String> shownMessages() { return new ArrayList<String>(mShownMessages); }

	/**
	 * Runs the phone's main looper, its clock in step with real time, until the condition holds or
	 * the time is up; the app's threads post to that looper.
	 */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long last = System.currentTimeMillis(), end = last + ms;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			sleep(10);
		}
	}

	public boolean waitForFrame(String frame, long ms) {
		return waitFor(() -> received(frame), ms);
	}
}
