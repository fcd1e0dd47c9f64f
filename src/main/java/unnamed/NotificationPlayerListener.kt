package unnamed

import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

/** Updates the media notification as soon as the player starts or stops playing. */
@UnstableApi
class NotificationPlayerListener(private val controller: NovaPlayerController) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        controller.notificationManager?.invalidate()
    }
}
