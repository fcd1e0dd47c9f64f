/*
 * A started-only service. On each start command it ensures a low-importance channel and promotes
 * itself to the foreground with a play-icon notification titled from the intent.
 */
package uz.shs.better_player_plus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Keeps playback in the foreground, with a notification from its "title" and "activityName" extras. */
class BetterPlayerForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating an existing channel again does no harm, so each start can do it; the channel's
        // name is its id.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(intent?.getStringExtra("title"))
        // Without an activityName the notification has no tap action.
        intent?.getStringExtra("activityName")?.let {
            builder.setContentIntent(PendingIntent.getActivity(
                this, 0, Intent().setClassName(packageName, it), PendingIntent.FLAG_IMMUTABLE
            ))
        }
        // From API 29 the media playback type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, builder.build())
        }
        // The system does not restart the service if it kills it.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "nova_player_playback"
        const val NOTIFICATION_ID = 20772078
    }
}
