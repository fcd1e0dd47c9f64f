package unnamed

import androidx.media3.common.util.UnstableApi

/** The periodic stall check: runs checkStall every [INTERVAL_MS] while the controller's load is loaded. */
@UnstableApi
class StallCheckRunnable(private val controller: NovaPlayerController) : Runnable {
    override fun run() {
        controller.checkStall()
        if (controller.stallCheckRunnable === this) controller.mainHandler.postDelayed(this, INTERVAL_MS)
    }

    companion object {
        const val INTERVAL_MS = 500L
    }
}
