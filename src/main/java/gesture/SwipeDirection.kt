/*
 * Maps an angle in degrees, with 0 to the right, to a swipe direction, and gives NOT_DETECTED
 * outside 0 to 360.
 */
package gesture

enum class SwipeDirection {
    NOT_DETECTED,
    UP,
    DOWN,
    LEFT,
    RIGHT;

    companion object {
        fun fromDegrees(degrees: Double): SwipeDirection {
            return when {
                // Shared boundaries go to the first matching branch, so 45 gives RIGHT and 135
                // gives UP.
                degrees >= 0 && degrees <= 45 -> RIGHT
                degrees >= 45 && degrees <= 135 -> UP
                degrees >= 135 && degrees <= 225 -> LEFT
                degrees >= 225 && degrees <= 315 -> DOWN
                degrees >= 315 && degrees <= 360 -> RIGHT
                else -> NOT_DETECTED
            }
        }
    }
}
