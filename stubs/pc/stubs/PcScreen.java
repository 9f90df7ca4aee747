package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN part of the PC server program: the PC's screen and its captures. It draws the screen
 * of the simulated desktop (a window with the typed text, the pointer) with android.graphics, so
 * it needs Robolectric's native graphics. "G0" captures the whole screen; "G1" starts an area
 * selection that the pointer and the left button mark out: a press and a release give the corners,
 * a press, a move and a release drag the area, two clicks in place accept it, a right click
 * releases it. A capture goes out as Q5, one PNG, Q7 and QQ, each after the app's clear-to-send;
 * an empty area cannot be captured and answers QR.
 */
public class PcScreen {
	private final PcDesktop mDesktop;
	private boolean mShowPointer = true;
	private boolean mSelecting = false;
	private Rect mArea = null;
	private int[] mPress = null;
	private int mClicks = 0;
	private final List<Rect> mCaptures = new ArrayList<Rect>();

	PcScreen(PcDesktop desktop) {
		mDesktop = desktop;
	}

	/** Follows a frame the desktop has applied; returns what the PC sends back, if anything. */
	synchronized List<byte[]> handle(String frame) {
		switch (frame.charAt(0)) {
		case 'G':
			// G, full screen 0 or area 1, pointer shown + or hidden -
			mShowPointer = frame.charAt(2) == '+';
			if (frame.charAt(1) == '0') return capture(new Rect(0, 0, PcDesktop.WIDTH, PcDesktop.HEIGHT));
			mSelecting = true;
			mArea = null;
			mPress = null;
			break;
		case 'P':
			// a move between two clicks makes them no double click
			mClicks = 0;
			break;
		case 'C':
			if (!mSelecting) break;
			if (frame.charAt(2) == 'R') {
				mSelecting = false;
				mArea = null;
			} else if (frame.charAt(2) == 'L') {
				int[] at = mDesktop.pointer();
				if (frame.charAt(1) == '-') {
					mPress = at;
				} else if (mPress != null) {
					if (mArea == null) {
						mArea = new Rect(Math.min(mPress[0], at[0]), Math.min(mPress[1], at[1]), Math.max(mPress[0], at[0]), Math.max(mPress[1], at[1]));
						mClicks = 0;
					} else if (!Arrays.equals(mPress, at)) {
						mArea.offset(at[0] - mPress[0], at[1] - mPress[1]);
						mClicks = 0;
					} else if (++mClicks == 2) {
						mSelecting = false;
						return capture(mArea);
					}
					mPress = null;
				}
			}
			break;
		}
		return Collections.emptyList();
	}

	private List<byte[]> capture(Rect area) {
		if (area.isEmpty()) return Arrays.asList(PcServer.query('R'));
		mCaptures.add(new Rect(area));
		Bitmap screen = draw();
		Bitmap shot = Bitmap.createBitmap(screen, area.left, area.top, area.width(), area.height());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		return Arrays.asList(PcServer.query('5'), png.toByteArray(), PcServer.query('7'), PcServer.query('Q'));
	}

	/** The PC's screen now: a desktop, a window showing the typed text, and the pointer if shown. */
	public synchronized Bitmap draw() {
		Bitmap screen = Bitmap.createBitmap(PcDesktop.WIDTH, PcDesktop.HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.rgb(0, 90, 160));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(200, 150, 1400, 800, paint);
		paint.setColor(Color.rgb(55, 71, 79));
		canvas.drawRect(200, 150, 1400, 200, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		canvas.drawText(mDesktop.typedText(), 230, 260, paint);
		if (mShowPointer) {
			int[] at = mDesktop.pointer();
			Path arrow = new Path();
			arrow.moveTo(at[0], at[1]);
			arrow.lineTo(at[0], at[1] + 30);
			arrow.lineTo(at[0] + 20, at[1] + 22);
			arrow.close();
			paint.setColor(Color.RED);
			canvas.drawPath(arrow, paint);
		}
		return screen;
	}

	/** Whether an area selection is open. */
	public synchronized boolean isSelecting() { return mSelecting; }
	/** The areas captured, the whole screen for G0. */
	public synchronized List<Rect> captures() { return new ArrayList<Rect>(mCaptures); }
}
