/*
 * Supplies the media notification's fixed title, subtitle and tap intent, and its artwork. The
 * first artwork request starts a one-off download thread. The bitmap comes back through the main
 * handler into controller.artwork and the notification callback.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerNotificationManager
import java.net.URL

/** What the media notification shows; the artwork is loaded once, off the main thread, into controller.artwork. */
@UnstableApi
class NotificationDescriptionAdapter(
    private val title: String,
    private val context: Context,
    private val activityName: String,
    private val subtitle: String?,
    private val imageUrl: String?,
    private val controller: NovaPlayerController
) : PlayerNotificationManager.MediaDescriptionAdapter {
    /**
     * Set before the download starts and never reset, so this adapter does not retry a failed
     * fetch.
     */
    private var artworkRequested = false

    override fun getCurrentContentTitle(player: Player): CharSequence = title

    override fun getCurrentContentText(player: Player): CharSequence? = subtitle

    /**
     * Request code 0 with FLAG_IMMUTABLE; SINGLE_TOP reuses an activity instance already on top.
     */
    override fun createCurrentContentIntent(player: Player): PendingIntent? = PendingIntent.getActivity(
        context, 0,
        Intent().setClassName(context.packageName, activityName).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE
    )

    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        // Later refreshes reuse the stored bitmap.
        controller.artwork?.let { return it }
        if (imageUrl != null && !artworkRequested) {
            artworkRequested = true
            Thread {
                try {
                    val bitmap = URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    // A stream that doesn't decode yields null and leaves no artwork.
                    if (bitmap != null) controller.mainHandler.post {
                        controller.artwork = bitmap
                        callback.onBitmap(bitmap)
                    }
                } catch (e: Exception) {
                    Log.w("NovaMedia3", "Artwork failed: $e")
                }
            }.start()
        }
        // No icon until the callback delivers the bitmap.
        return null
    }
}
