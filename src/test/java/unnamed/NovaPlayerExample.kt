package unnamed

import org.junit.Test

/** The example: plays MEDIA_URL (format from MEDIA_FORMAT, if set) as the Flutter engine would, and prints what comes back. */
class NovaPlayerExample : PluginTest() {
    @Test
    fun play() {
        val url = System.getenv("MEDIA_URL") ?: error("Set MEDIA_URL to the media to play")
        val id = create()
        println("setDataSource: " + load(id, url, "format" to System.getenv("MEDIA_FORMAT")))
        call("play", "textureId" to id)
        advance(5000)
        events.forEach { println("event: $it") }
        println("getAudioTracks: " + call("getAudioTracks", "textureId" to id))
    }
}
