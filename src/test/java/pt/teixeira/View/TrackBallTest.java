/*
 * Checks TrackBall under Robolectric by measuring and laying it out at 400 x 300 and dispatching
 * synthetic touch events. The listener receives the finger's offset from the centre, with y
 * measured upward. mTouchPoint, where the dot sits, is read directly to see it follow the finger
 * and return to the centre on release.
 */
package pt.teixeira.View;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackBallTest {
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void theDotFollowsTheFingerAndSpringsBackToTheCentre() {
		TrackBall ball = new TrackBall(RuntimeEnvironment.getApplication());
		// 400 x 300: the centre is at 200, 150 and the circle's radius is 135
		ball.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		ball.layout(0, 0, 400, 300);
		List<String> moves = new ArrayList<String>();
		ball.setOnTrackballMoveListener((x, y) -> moves.add(x + "," + y));

		touch(ball, MotionEvent.ACTION_DOWN, 200, 150);
		touch(ball, MotionEvent.ACTION_MOVE, 230.5f, 110.2f);
		// 230.5, 110.2 lies 30.5 right of and 39.8 above the centre at 200, 150, reported as
		// 30,39, while mTouchPoint keeps the fraction.
		assertEquals(230.5f, ball.mTouchPoint.x, 0f);
		touch(ball, MotionEvent.ACTION_MOVE, 180, 160);
		touch(ball, MotionEvent.ACTION_UP, 180, 160);

		// x to the right, y upward, truncated toward zero
		assertEquals(Arrays.asList("30,39", "-20,-10"), new ArrayList<String>(new LinkedHashSet<String>(moves)));
		// The set above drops repeated reports of one position; the release moves the dot back to
		// the centre but reports no 0,0, so the last report is still the last move.
		assertEquals("-20,-10", moves.get(moves.size() - 1));
		assertEquals(200f, ball.mTouchPoint.x, 0f);
		assertEquals(150f, ball.mTouchPoint.y, 0f);
	}

	@Test
	public void theDotStartsAtTheCentreAndEachMoveInsideTheCircleIsReportedOnce() {
		TrackBall ball = new TrackBall(RuntimeEnvironment.getApplication());
		ball.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		ball.layout(0, 0, 400, 300);
		assertEquals(new PointF(200, 150), ball.mTouchPoint);
		List<String> moves = new ArrayList<String>();
		ball.setOnTrackballMoveListener((x, y) -> moves.add(x + "," + y));
		touch(ball, MotionEvent.ACTION_DOWN, 200, 150);
		touch(ball, MotionEvent.ACTION_MOVE, 230, 110);
		// 190 from the centre, outside the circle
		touch(ball, MotionEvent.ACTION_MOVE, 390, 150);
		// At 50 from the centre, 230,110 is inside and reported exactly once as 30,40, while the
		// move at 390,150, beyond the radius of 135, adds nothing.
		assertEquals(Arrays.asList("30,40"), moves);
	}
}
