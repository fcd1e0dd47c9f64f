/*
 * Maps playback states to events on the controller's sink. Buffering restarts a one-shot stall
 * check. READY sends "initialized" the first time and closes an open buffering span, and ENDED
 * sends "completed". Track changes recheck audio and frame rate, and player errors go out as a
 * "VideoError".
 */
package unnamed

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi

/** Turns the player's callbacks into the controller's events. */
@UnstableApi
class PlayerListener(private val controller: NovaPlayerController) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        val sink = controller.eventSink
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                controller.sendBufferingUpdate(false)
                // Cancelling the pending check first keeps at most one StallRunnable queued.
                controller.stallRunnable?.let { controller.mainHandler.removeCallbacks(it) }
                controller.stallRunnable = StallRunnable(controller).also { controller.mainHandler.post(it) }
            }
            Player.STATE_READY -> {
                // startupTimeMs is 0 until the first READY after an explicit load.
                if (controller.startupTimeMs == 0L) {
                    controller.startupTimeMs = SystemClock.elapsedRealtime()
                    val player = controller.player
                    // A missing video format reports 0 for width and height.
                    sink.success(mapOf(
                        "event" to "initialized",
                        "duration" to player.duration,
                        "width" to (player.videoFormat?.width ?: 0),
                        "height" to (player.videoFormat?.height ?: 0)
                    ))
                }
                // Sent only when bufferingEmitted was set; the flag is cleared, so the event goes
                // out once.
                if (controller.bufferingEmitted) {
                    controller.bufferingEmitted = false
                    sink.success(mapOf("event" to "bufferingEnd"))
                }
                controller.sendBufferingUpdate(false)
            }
            // STATE_IDLE sends nothing.
            Player.STATE_ENDED -> sink.success(mapOf("event" to "completed"))
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        controller.ensurePlayableAudio("tracksChanged")
        // Audio-only tracks skip the frame rate step.
        if (controller.player.videoFormat != null) controller.applyFrameRate()
    }

    override fun onPlayerError(error: PlaybackException) {
        controller.eventSink.error("VideoError", "Video player had error $error", "")
    }
}
