/*
 * Drives the plug-in's stall handling with the shadow clock. Once past a grace period, a player
 * stuck buffering or at a frozen position raises bufferingStart and then a softReload, which
 * fetches the manifest again. Reloads keep a cooldown and stop after eight attempts with an error.
 * Two tests call softReload and checkStall directly to probe these limits.
 */
package unnamed

import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class StallTest : PluginTest() {
    @Test
    fun aStalledLiveStreamShowsTheSpinnerThenReloadsAndPlaysOn() {
        val id = create()
        val url = serve("/live.m3u8", playlist(4, ended = false))
        load(id, url, "isLive" to true, "useCache" to true, "headers" to mapOf("Authorization" to "a"))
        call("play", "textureId" to id)
        val player = controller(id).player
        // The 4-second playlist plays out, and because it is live the stub then buffers instead of
        // ending.
        advance(4000)
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        advance(7800) // 11.8 s from the first READY: still inside the live grace period
        assertTrue(named("bufferingStart").isEmpty())
        advance(2000) // the stall clock starts at 12 s; the spinner comes 1.2 s later
        assertEquals(1, named("bufferingStart").size)
        // The event just before the spinner is a bufferingUpdate whose first range still ends at
        // the 4000 ms first loaded.
        assertEquals(listOf(0L, 4000L), (events[events.indexOf(named("bufferingStart")[0]) - 1] as Map<*, *>)["values"].let { (it as List<*>)[0] })
        assertTrue(named("softReload").isEmpty())

        served["/live.m3u8"] = playlist(12, ended = false).toByteArray()
        // By now 4000 + 7800 + 2000 + 4300 = 18100 ms have passed since READY. The stall clock,
        // started at 12 s, has run 6000 ms, as the reason names, and the reload takes the
        // 12-second playlist.
        advance(4300)
        assertEquals(1, named("bufferingStart").size)
        assertEquals(listOf(mapOf("event" to "softReload", "reason" to "prolonged_buffering_6000ms", "attempt" to 1)), named("softReload"))
        val reloads = requests.filter { it.first == "GET /live.m3u8" }
        assertEquals(2, reloads.size) // the reload bypassed the cache
        assertEquals(listOf("a"), reloads[1].second["Authorization"])
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals(1, named("bufferingEnd").size)
        val position = player.currentPosition
        advance(2000)
        assertEquals(position + 2000, player.currentPosition)
    }

    @Test
    fun softReloadsKeepTheirCooldownAndGiveUpAfterEight() {
        val id = create()
        load(id, serve("/live.m3u8", playlist(4, ended = false)), "isLive" to true)
        val controller = controller(id)
        advance(12_000)
        controller.softReload("test")
        // A second call right after the first falls inside the cooldown and is dropped.
        controller.softReload("test")
        assertEquals(1, named("softReload").size)
        // With calls 10 s apart, each passes the cooldown, taking attempts 2 to 8.
        repeat(7) {
            advance(10_000)
            controller.softReload("test")
        }
        assertEquals(8, named("softReload").last()["attempt"])
        advance(10_000)
        // The ninth call gives up: it raises no softReload event, only one error.
        controller.softReload("test")
        settle()
        assertEquals(8, named("softReload").size)
        assertEquals(listOf("VideoError: Live stream stalled after 8 soft reloads (test)"), events.filterIsInstance<String>())
        // One initial load plus eight reloads.
        assertEquals(9, requests.size)
    }

    @Test
    fun aFrozenPositionCountsOnlyWithLittleBufferedAhead() {
        val id = create()
        advance(10_000)
        load(id, serve("/vod.m3u8", playlist(8)))
        call("play", "textureId" to id)
        val controller = controller(id)
        // Seeking back on every tick holds the position, as a stuck decoder would; the looper stays idle.
        fun holdAt(positionMs: Long, ms: Long) = repeat((ms / 500).toInt()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            controller.player.seekTo(positionMs)
            controller.checkStall()
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000))
        // At 2000 of the 8000 ms loaded, 6 s is buffered ahead, so 7 s frozen raises nothing.
        holdAt(2000, 7000) // 6 s buffered ahead
        assertTrue(named("bufferingStart").isEmpty() && named("softReload").isEmpty())
        holdAt(7000, 2000) // 1 s buffered ahead
        assertEquals(1, named("bufferingStart").size)
        holdAt(7000, 4500)
        // After holding at 7000 for 2000 + 4500 ms, the reload's reason names 6000 ms.
        assertEquals("frozen_position_6000ms", named("softReload").single()["reason"])
    }

    @Test
    fun aVodStreamHasAFiveSecondGracePeriod() {
        val id = create()
        advance(10_000) // past the reload cooldown, which counts from a clock that starts near 0 here
        load(id, serve("/vod.m3u8", playlist(4)))
        val controller = controller(id)
        advance(4900)
        // At 4900 ms after loading, the call falls inside the five-second grace period and is
        // dropped; at 5100 ms it is past it.
        controller.softReload("early")
        advance(200)
        controller.softReload("late")
        assertEquals(listOf("late"), named("softReload").map { it["reason"] })
    }
}
