package unnamed

import androidx.media3.common.util.UnstableApi

/** The notification refresh ([kind] 0, the only task the controller runs): updates it every second. */
@UnstableApi
class ControllerTask(private val controller: NovaPlayerController, private val kind: Int) : Runnable {
    override fun run() {
        controller.notificationManager?.invalidate()
        controller.notificationHandler?.postDelayed(this, 1_000L)
    }
}
