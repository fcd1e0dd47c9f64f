// Stand-in for media3's media notification (androidx.media3.ui): while it has a player it posts one
// notification with the adapter's title, text, content intent and large icon, ongoing and with a
// running clock while the player plays; without a player it cancels it. It shows no actions.
package androidx.media3.ui

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.media3.common.Player

class PlayerNotificationManager private constructor(
    private val context: Context,
    private val notificationId: Int,
    private val channelId: String,
    private val adapter: MediaDescriptionAdapter
) {
    interface MediaDescriptionAdapter {
        fun getCurrentContentTitle(player: Player): CharSequence
        fun createCurrentContentIntent(player: Player): PendingIntent?
        fun getCurrentContentText(player: Player): CharSequence?
        fun getCurrentLargeIcon(player: Player, callback: BitmapCallback): Bitmap?
    }

    fun interface BitmapCallback {
        fun onBitmap(bitmap: Bitmap)
    }

    class Builder(private val context: Context, private val notificationId: Int, private val channelId: String) {
        private var adapter: MediaDescriptionAdapter? = null
        fun setMediaDescriptionAdapter(adapter: MediaDescriptionAdapter) = apply { this.adapter = adapter }
        /**
         * Throws without an adapter; media3 falls back to a default one.
         */
        fun build() = PlayerNotificationManager(context, notificationId, channelId, adapter!!)
    }

    private val notifications = context.getSystemService(NotificationManager::class.java)
    private var player: Player? = null

    /**
     * No player listener is added, so the notification updates only here and on invalidate; media3
     * listens and reposts on player changes.
     */
    fun setPlayer(player: Player?) {
        this.player = player
        if (player == null) notifications.cancel(notificationId) else invalidate()
    }

    /**
     * Empty here; in media3 these show or hide the next, previous and stop buttons.
     */
    fun setUseNextAction(use: Boolean) {}
    fun setUsePreviousAction(use: Boolean) {}
    fun setUseStopAction(use: Boolean) {}

    fun invalidate() {
        val player = player ?: return
        post(player, adapter.getCurrentLargeIcon(player) { post(player, it) })
    }

    private fun post(player: Player, largeIcon: Bitmap?) {
        if (player !== this.player) return
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(adapter.getCurrentContentTitle(player))
            .setContentText(adapter.getCurrentContentText(player))
            .setContentIntent(adapter.createCurrentContentIntent(player))
            .setLargeIcon(largeIcon)
            .setOngoing(player.isPlaying)
            .setShowWhen(player.isPlaying)
            .setUsesChronometer(player.isPlaying)
            .setWhen(System.currentTimeMillis() - player.currentPosition)
            .build()
        notifications.notify(notificationId, notification)
    }
}
