/*
 * Drives the plug-in's method channel through PluginTest's fake engine. It covers creating
 * players, loading HLS from the local server, playing and pausing on Robolectric's clock, choosing
 * a source type, caching and clipping, and how errors and overlapping loads are answered. Each
 * test loads through setDataSource and lets the load thread and main looper run. It then checks
 * the player's state and the events its EventSink recorded.
 */
package unnamed

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : PluginTest() {
    @Test
    fun createAnswersTextureIdWithItsStreamHandler() {
        assertEquals(mapOf("textureId" to 0L), call("create"))
        assertTrue(messenger.streamHandlers["nova_player/events0"] is EventStreamHandler)
        // A method the plug-in does not handle is answered notImplemented; an id with no player,
        // such as 7, gives the error code unknownTextureId.
        assertEquals("notImplemented", call("seek", "textureId" to 0L))
        assertEquals("error unknownTextureId", call("play", "textureId" to 7L))
    }

    @Test
    fun loadsPlaysAndPausesHlsWithItsEvents() {
        val id = create()
        // Three 2-second segments make the 6000 ms duration; the variant line gives the 640x360
        // that the initialized event reports.
        val url = serve("/vod.m3u8", playlist(6, head = "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"))
        load(id, url, "headers" to mapOf("Authorization" to "a"), "extraHeaders" to mapOf("X-Extra" to "e"), "startMs" to 1000)
        val headers = requests.single { it.first == "GET /vod.m3u8" }.second
        assertEquals(listOf("a"), headers["Authorization"])
        // The JDK server stores header names with only the first letter capitalized, so X-Extra is
        // looked up as X-extra.
        assertEquals(listOf("e"), headers["X-extra"])
        val player = controller(id).player
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals(1000L, player.currentPosition)

        call("play", "textureId" to id)
        advance(2000)
        // The stub player's position runs with the clock while playing, 1000 + 2000 = 3000, and it
        // stays put while paused.
        assertEquals(3000L, player.currentPosition)
        call("pause", "textureId" to id)
        advance(1000)
        assertEquals(3000L, player.currentPosition)

        call("play", "textureId" to id)
        // From 3000, another 3000 ms reaches the 6000 ms loaded, where a finished playlist ends.
        advance(3000)
        assertEquals(Player.STATE_ENDED, player.playbackState)
        assertEquals(listOf(mapOf("event" to "initialized", "duration" to 6000L, "width" to 640, "height" to 360)), named("initialized"))
        // The one buffered range, given as a [start, end] pair, spans the whole 6000 ms.
        assertEquals(listOf(listOf(0L, 6000L)), named("bufferingUpdate").single()["values"])
        assertEquals(1, named("completed").size)
    }

    @Test
    fun sourceTypeComesFromTheHintElseTheUrl() {
        val controller = controller(create())
        fun type(url: String, hint: String? = null) = controller.createMediaSource(
            Uri.parse(url), DefaultHttpDataSource.Factory(), hint, null, app, false
        ).type
        assertEquals(C.CONTENT_TYPE_HLS, type("http://h/a.m3u8"))
        assertEquals(C.CONTENT_TYPE_DASH, type("http://h/a.mpd"))
        assertEquals(C.CONTENT_TYPE_SS, type("http://h/a.ism"))
        assertEquals(C.CONTENT_TYPE_SS, type("http://h/a.ism/Manifest"))
        assertEquals(C.CONTENT_TYPE_RTSP, type("rtsp://h/a"))
        assertEquals(C.CONTENT_TYPE_OTHER, type("http://h/a.mp4"))
        assertEquals(C.CONTENT_TYPE_HLS, type("http://h/a.mp4", "hls"))
        assertEquals(C.CONTENT_TYPE_DASH, type("http://h/a.m3u8", "dash"))
        assertEquals(C.CONTENT_TYPE_SS, type("http://h/a.m3u8", "ss"))
        assertEquals(C.CONTENT_TYPE_OTHER, type("http://h/a.m3u8", "other"))
    }

    @Test
    fun durationClipsAndTheCacheServesUnderItsKeyAfterTheServerHasGone() {
        val id = create()
        val url = serve("/cached.m3u8", playlist(8))
        load(id, url, "useCache" to true, "cacheKey" to "item-1", "durationMs" to 3000)
        assertEquals(3000L, named("initialized").single()["duration"])
        // With no bodies left, the server answers 404 to every path, so the next load can only
        // succeed from the cache.
        served.clear()
        load(id, "$base/moved.m3u8", "useCache" to true, "cacheKey" to "item-1")
        // The same key under another URL gives the cached 8-second playlist, now unclipped.
        assertEquals(8000L, named("initialized")[1]["duration"])
        assertEquals(Player.STATE_READY, controller(id).player.playbackState)
        load(id, url)
        val error = events.filterIsInstance<String>().single()
        // listen() records EventSink errors as code, colon, message; the message ends with the
        // data source's HTTP text.
        assertTrue(error, error.startsWith("VideoError: ") && error.endsWith("HTTP 404 from $url"))
    }

    @Test
    fun eventsBeforeDartListensArriveWhenItDoes() {
        val id = create(listen = false)
        load(id, "$base/missing.m3u8")
        assertTrue(events.isEmpty())
        listen(id)
        assertEquals(1, events.filterIsInstance<String>().filter { it.startsWith("VideoError: ") }.size)
    }

    @Test
    fun aStaleLoadAnswersAndAppliesNothing() {
        val id = create()
        // send() does not settle, so both loads are pending at once; both are answered null, yet
        // only the second is fetched and applied.
        val first = send("setDataSource", "textureId" to id, "url" to serve("/first.m3u8", playlist(2)))
        val second = send("setDataSource", "textureId" to id, "url" to serve("/second.m3u8", playlist(4)))
        settle()
        assertEquals(listOf(null), first)
        assertEquals(listOf(null), second)
        assertEquals(listOf("GET /second.m3u8"), requests.map { it.first })
        assertEquals(4000L, named("initialized").single()["duration"])
    }
}
