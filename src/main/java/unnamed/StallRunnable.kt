package unnamed

import androidx.media3.common.util.UnstableApi

/** A one-shot stall check, posted when the player starts buffering so the stall clock starts then. */
@UnstableApi
class StallRunnable(private val controller: NovaPlayerController) : Runnable {
    override fun run() {
        if (controller.stallRunnable === this) controller.stallRunnable = null
        controller.checkStall()
    }
}
