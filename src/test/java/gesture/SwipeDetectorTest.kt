/*
 * Robolectric tests that feed a SwipeDetector hand-built MotionEvents and collect each direction
 * its callback reports, one detector per gesture.
 */
package gesture

import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwipeDetectorTest {

    private fun gesture(vararg points: Pair<Int, Pair<Float, Float>>): List<SwipeDirection> {
        val seen = mutableListOf<SwipeDirection>()
        val detector = SwipeDetector(RuntimeEnvironment.getApplication()) { seen += it }
        val t = SystemClock.uptimeMillis()
        for ((action, xy) in points) {
            // Every event uses the same time t for both its down time and its event time.
            detector.onTouchEvent(MotionEvent.obtain(t, t, action, xy.first, xy.second, 0))
        }
        return seen
    }

    @Test
    fun swipeReportsItsDirectionOncePerGesture() {
        // The first move is 200 px across and 10 px down, so RIGHT is reported. The later diagonal
        // move must not add a second report.
        val right = gesture(MotionEvent.ACTION_DOWN to (100f to 100f), MotionEvent.ACTION_MOVE to (300f to 110f),
            MotionEvent.ACTION_MOVE to (400f to 400f), MotionEvent.ACTION_UP to (400f to 400f))
        assertEquals(listOf(SwipeDirection.RIGHT), right)
        // The move goes 250 px up and 10 px across, so UP is reported.
        val up = gesture(MotionEvent.ACTION_DOWN to (100f to 300f), MotionEvent.ACTION_MOVE to (110f to 50f),
            MotionEvent.ACTION_UP to (110f to 50f))
        assertEquals(listOf(SwipeDirection.UP), up)
    }

    @Test
    fun tapWithinTouchSlopIsNotDetected() {
        // A 1 px move stays within touch slop. The callback still fires once, with NOT_DETECTED.
        val tap = gesture(MotionEvent.ACTION_DOWN to (100f to 100f), MotionEvent.ACTION_MOVE to (101f to 101f),
            MotionEvent.ACTION_UP to (101f to 101f))
        assertEquals(listOf(SwipeDirection.NOT_DETECTED), tap)
    }
}
