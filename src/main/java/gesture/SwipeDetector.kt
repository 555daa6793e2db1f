/*
 * Turns one touch gesture into a single direction callback. ACTION_DOWN records the start point,
 * and the first ACTION_MOVE that goes farther than the system touch slop reports the direction
 * from the start to that point. ACTION_UP or ACTION_CANCEL reports NOT_DETECTED when no such move
 * happened. The moved flag limits each gesture to one report and is cleared only on up or cancel,
 * so a gesture must end with one of those before the next ACTION_DOWN.
 */
package gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.sqrt

class SwipeDetector(context: Context, private val onDirectionDetected: (SwipeDirection) -> Unit) {

    private var startX = 0f
    private var startY = 0f
    private var moved = false
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Worked example: a swipe straight up on screen has dx 0 and dy 100, so atan2 gives 90
     * degrees. Adding 180 twice and taking modulo 360 gives back 90, which fromDegrees reads as
     * UP. A swipe straight right gives 0.
     */
    private fun computeAngle(startX: Float, startY: Float, endX: Float, endY: Float): Double {
        // With this inverting the Y axis to comply with a cartesian system
        val dx = (endX - startX).toDouble()
        val dy = (startY - endY).toDouble()

        val inRads = Math.atan2(dy, dx) + Math.PI // range (0 to 2PI)

        // Results are now in degrees
        val angle = inRads * 180 / Math.PI

        // Right is 0-45, then continues back around to 360
        return (angle + 180) % 360
    }

    private fun detectDirection(startX: Float, startY: Float, endX: Float, endY: Float): SwipeDirection {
        // Results are now in degrees
        val angle: Double = computeAngle(startX, startY, endX, endY)
        return SwipeDirection.fromDegrees(angle)
    }

    private fun distanceMoved(event: MotionEvent): Float {
        // Only pointer 0 is measured, against the start point from ACTION_DOWN.
        val dx = event.getX(0) - startX;
        val dy = event.getY(0) - startY;

        return sqrt((dx*dx + dy*dy).toDouble()).toFloat()
    }


    fun onTouchEvent(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (moved.not() && distanceMoved(event) > touchSlop) {
                    moved = true

                    onDirectionDetected(
                        detectDirection(startX, startY, event.x, event.y)
                    )
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, -> {
                if (moved.not()) {
                    onDirectionDetected(SwipeDirection.NOT_DETECTED)
                }
                startX = 0.0f;
                startY = 0.0f;
                moved = false;
            }
        }
    }
}
