/*
 * Drives BluetoothHandler under Robolectric against a paired PcServer and checks the messages it
 * posts to a main-looper Handler. Before each test a PC named MY-PC is paired, the link connects
 * to its address, and setup waits until getState() reads 3. After each test the link is stopped
 * and the static report flags and buffers are reset, because they outlive any one instance. Tests
 * poll the copied messages with PcServer.waitFor and match them by what: 1 carries a state in
 * arg1, 4 the device name, 2 a frame's bytes, 7 a whole string and 6 a whole image.
 */
package pt.teixeira.Bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothHandlerTest {
	private final List<Message> mMessages = new ArrayList<Message>();
	private PcServer mPc;
	private BluetoothHandler mLink;

	@Before
	public void connect() {
		mPc = new PcServer("MY-PC", "00:11:22:33:44:55").pair();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Copied because the Looper recycles the message once handleMessage returns, which
				// would otherwise clear the fields the tests read later.
				mMessages.add(Message.obtain(msg));
			}
		};
		mLink = new BluetoothHandler(RuntimeEnvironment.getApplication(), handler);
		mLink.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mPc.mMac));
		assertTrue(PcServer.waitFor(() -> mLink.getState() == 3, 3000));
	}

	@After
	public void reset() {
		mLink.stop();
		BluetoothHandler.setReportEndOfString(false);
		BluetoothHandler.setReportEndOfImage(false);
		BluetoothHandler.clearBufferCollections();
	}

	private Message waitForMessage(int what) {
		// The wait's outcome is ignored: a message that never arrives within 3000 ms yields null,
		// and the caller's assertion then fails.
		PcServer.waitFor(() -> mMessages.stream().anyMatch(m -> m.what == what), 3000);
		return mMessages.stream().filter(m -> m.what == what).findFirst().orElse(null);
	}

	@Test
	public void connectReportsConnectingThenNameThenConnected() {
		PcServer.waitFor(() -> mMessages.size() >= 3, 1000);
		List<String> order = new ArrayList<String>();
		for (Message m : mMessages) order.add(m.what + ":" + (m.what == 4 ? m.getData().getString("device_name") : m.arg1));
		assertEquals(Arrays.asList("1:2", "4:MY-PC", "1:3"), order);
	}

	@Test
	public void stringSplitOverReadsArrivesWhole() {
		BluetoothHandler.setReportEndOfString(true);
		// The string spans two reads and ends at the zero byte in the third read, which is left
		// out of the result; the frame after that byte, in the same read, must still be parsed.
		mPc.sendInParts("2~35~2".getBytes(), "40~Track".getBytes(), new byte[] {0, 2, 'Q', 'N', 3});

		assertEquals("2~35~240~Track", waitForMessage(7).obj);
		assertEquals("2~35~240~Track", BluetoothHandler.getStringBuffer());
		assertTrue(BluetoothHandler.mNewStringReceived);
		// the frame after the block still comes as a command
		assertArrayEquals(new byte[] {2, 'Q', 'N', 3}, (byte[])waitForMessage(2).obj);
	}

	@Test
	public void pngSplitOverReadsArrivesWholeAndFramesAfterItStayCommands() {
		Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] bytes = png.toByteArray();
		// Copying past the end pads with four zero bytes, which are overwritten here with a frame,
		// so the PNG's last five bytes and a command share one read.
		byte[] tail = Arrays.copyOfRange(bytes, bytes.length - 5, bytes.length + 4);
		tail[5] = 2; tail[6] = 'Q'; tail[7] = '7'; tail[8] = 3;

		BluetoothHandler.setReportEndOfImage(true);
		mPc.sendInParts(Arrays.copyOfRange(bytes, 0, 10), Arrays.copyOfRange(bytes, 10, bytes.length - 5), tail);

		byte[] image = (byte[])waitForMessage(6).obj;
		assertArrayEquals(bytes, image);
		assertEquals(6, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		assertArrayEquals(new byte[] {2, 'Q', '7', 3}, (byte[])waitForMessage(2).obj);
	}

	@Test
	public void framesInOneReadComeOneByOne() {
		mPc.sendInParts(new byte[] {2, 'Q', 'S', 3, 2, 60, 34, 3, 2, 'Q', 'T', 3});
		PcServer.waitFor(() -> mMessages.stream().filter(m -> m.what == 2).count() == 3, 3000);
		List<String> reads = new ArrayList<String>();
		for (Message m : mMessages) if (m.what == 2) reads.add(Arrays.toString((byte[])m.obj) + m.arg1);
		// Each frame comes as its own message with arg1 holding 4, its byte count; 81, 83 and 84
		// are the codes of 'Q', 'S' and 'T'.
		assertEquals(Arrays.asList("[2, 81, 83, 3]4", "[2, 60, 34, 3]4", "[2, 81, 84, 3]4"), reads);
	}

	@Test
	public void stopLeavesStateNoneWithoutReportingALoss() {
		mLink.stop();
		// Polls a condition that never holds, so this only waits 500 ms for any late message.
		PcServer.waitFor(() -> false, 500);
		assertEquals(0, mLink.getState());
		assertTrue(mMessages.stream().noneMatch(m -> m.what == 5));
	}
}
