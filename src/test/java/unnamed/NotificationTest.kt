/*
 * Drives setupNotification through the plug-in and reads the results from Robolectric's
 * notification manager. It checks the media notification's channel, texts, intent, artwork and
 * ongoing flag, plus the foreground service's start intent and notification. It also checks that
 * both go away on removeNotification or dispose. Artwork loads on a real thread, so the tests poll
 * for it.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uz.shs.better_player_plus.BetterPlayerForegroundService
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class NotificationTest : PluginTest() {
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * The media notification is looked up by its fixed id; the lookup gives null once it is
     * cancelled.
     */
    private val media get() = shadowOf(notifications).getNotification(20772077)

    /**
     * Up to 30 rounds of sleeping 100 ms while artwork is missing. Each round settles posted
     * main-thread work, so the bitmap's callback can run.
     */
    private fun waitForArtworkThread(controller: NovaPlayerController) = repeat(30) {
        if (controller.artwork == null) Thread.sleep(100)
        settle()
    }

    @Test
    fun setupShowsTheMediaNotificationAndStartsTheForegroundService() {
        val id = create()
        load(id, serve("/n.m3u8", playlist(10)))
        // An 8x8 PNG for the artwork download.
        served["/art.png"] = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        call("setupNotification", "textureId" to id, "title" to "Title", "subtitle" to "Sub", "imageUrl" to "$base/art.png", "activityName" to "app.MainActivity")

        // setupNotification starts the foreground service. The test builds and runs the service by
        // hand, because Robolectric only records the start.
        val started = shadowOf(app).nextStartedService
        assertEquals(BetterPlayerForegroundService::class.java.name, started.component!!.className)
        assertEquals("app.MainActivity", started.getStringExtra("activityName"))
        val service = Robolectric.buildService(BetterPlayerForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Title", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE))

        // No channel name is given, so the default channel id is created and used.
        assertNotNull(notifications.getNotificationChannel("BETTER_PLAYER_NOTIFICATION"))
        assertEquals("BETTER_PLAYER_NOTIFICATION", media.channelId)
        assertEquals("Title", media.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Sub", media.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("app.MainActivity", shadowOf(media.contentIntent).savedIntent.component!!.className)
        val controller = controller(id)
        waitForArtworkThread(controller)
        assertNotNull(controller.artwork)
        assertNotNull(media.getLargeIcon())

        // The ongoing flag follows playing, not merely being loaded.
        val ongoing = { media.flags and Notification.FLAG_ONGOING_EVENT != 0 }
        assertFalse(ongoing())
        call("play", "textureId" to id)
        assertTrue(ongoing())
        advance(2000)
        controller.player.seekTo(0L) // playing on: only the refresh task shows the new position
        advance(1000)
        // While playing, the notification's when is now minus position. After seeking to 0 and a
        // second of play, that is now minus 1000 ms, within 500 ms.
        assertEquals((System.currentTimeMillis() - 1000).toDouble(), media.`when`.toDouble(), 500.0)
        call("pause", "textureId" to id)
        assertFalse(ongoing())
        call("removeNotification", "textureId" to id)
        // removeNotification cancels the notification and clears the artwork.
        assertNull(media)
        assertNull(controller.artwork)
        call("play", "textureId" to id)
        // Playing after removal brings no notification back.
        advance(2000)
        assertNull(media)
    }

    @Test
    fun aGivenChannelIsUsedAndAFailingImageLeavesNoIcon() {
        val id = create()
        // missing.png isn't served, so the download fails.
        call("setupNotification", "textureId" to id, "title" to "T", "imageUrl" to "$base/missing.png",
            "notificationChannelName" to "mine", "activityName" to "app.MainActivity")
        waitForArtworkThread(controller(id))
        assertEquals("mine", media.channelId)
        assertNull(controller(id).artwork)
        assertNull(media.getLargeIcon())
        call("dispose", "textureId" to id)
        assertNull(media)
    }

    @Test
    fun belowApi26WithoutAChannelNameTheDefaultIdIsUsed() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is restored in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            call("setupNotification", "textureId" to create(), "title" to "T", "activityName" to "app.MainActivity")
            assertEquals("BETTER_PLAYER_NOTIFICATION", media.channelId)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
