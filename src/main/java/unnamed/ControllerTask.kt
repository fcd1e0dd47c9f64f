package unnamed

import androidx.media3.common.util.UnstableApi

/** The notification refresh: updates it every second. */
@UnstableApi
class ControllerTask(private val controller: NovaPlayerController) : Runnable {
    override fun run() {
        controller.notificationManager?.invalidate()
        controller.notificationHandler?.postDelayed(this, 1_000L)
    }
}
