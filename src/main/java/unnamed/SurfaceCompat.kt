package unnamed

import android.os.Build
import android.view.Surface

object SurfaceCompat {
    /** Asks the display to match [rate], the content's frame rate (API 30+). */
    @JvmStatic
    fun setFrameRate(surface: Surface, rate: Float) {
        if (Build.VERSION.SDK_INT >= 30) {
            surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
        }
    }
}
