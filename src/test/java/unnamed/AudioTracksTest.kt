/*
 * Checks audio track listing, switching and the silent-track fallback against an HLS master
 * playlist with one audio group. It also pins isSilentAudio's rules on hand-built formats.
 */
package unnamed

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioTracksTest : PluginTest() {
    /**
     * Passing rate = null drops SAMPLE-RATE, which gives an AAC rendition that the controller
     * counts as silent.
     */
    private fun rendition(name: String?, language: String?, rate: String? = "48000") = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\"" +
        (name?.let { ",NAME=\"$it\"" } ?: "") + (language?.let { ",LANGUAGE=\"$it\"" } ?: "") +
        ",CHANNELS=\"2\"" + (rate?.let { ",SAMPLE-RATE=$it" } ?: "") + "\n"

    private fun loadRenditions(vararg renditions: String): Long {
        val id = create()
        // Every rendition joins group "aud", which the one video variant references.
        val head = renditions.joinToString("") + "#EXT-X-STREAM-INF:BANDWIDTH=900000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\n"
        load(id, serve("/audio.m3u8", playlist(4, head = head)))
        return id
    }

    private fun selectedLabel(id: Long) = controller(id).player.audioFormat?.label

    @Test
    fun listsAndSwitchesAudioTracks() {
        // Labels fall back from NAME to LANGUAGE to "Audio" plus the 1-based position, as the
        // expected list shows.
        val id = loadRenditions(rendition("English", "en"), rendition(null, "de"), rendition(null, null))
        assertEquals(
            listOf(
                mapOf("id" to 0, "groupIndex" to 0, "trackIndex" to 0, "rendererIndex" to 1, "label" to "English", "language" to "en", "selected" to true),
                mapOf("id" to 1, "groupIndex" to 1, "trackIndex" to 0, "rendererIndex" to 1, "label" to "de", "language" to "de", "selected" to false),
                mapOf("id" to 2, "groupIndex" to 2, "trackIndex" to 0, "rendererIndex" to 1, "label" to "Audio 3", "language" to "", "selected" to false)
            ),
            call("getAudioTracks", "textureId" to id)
        )
        // Switching by index 1 selects the German rendition.
        call("setAudioTrack", "textureId" to id, "index" to 1, "name" to "de")
        assertEquals("de", controller(id).player.audioFormat?.language)
        assertEquals(listOf(false, true, false), (call("getAudioTracks", "textureId" to id) as List<*>).map { (it as Map<*, *>)["selected"] })
        // An index past the end of the list leaves the current choice alone.
        call("setAudioTrack", "textureId" to id, "index" to 9, "name" to "none")
        assertEquals("de", controller(id).player.audioFormat?.language)
        // Index -1 drops the override, so the default first track returns.
        call("setAudioTrack", "textureId" to id, "index" to -1, "name" to "")
        assertEquals("English", selectedLabel(id))
    }

    @Test
    fun aSilentDefaultIsReplacedByTheFirstAudibleTrack() {
        // The first two lack a sample rate, so the third is chosen.
        val id = loadRenditions(rendition("Silent", "en", rate = null), rendition("Also silent", "fr", rate = null), rendition("Audible", "de"))
        assertEquals("Audible", selectedLabel(id))
    }

    @Test
    fun whenNoTrackIsAudibleTheOverrideIsCleared() {
        // When every rendition is silent, the player keeps its own default.
        val id = loadRenditions(rendition("One", "en", rate = null), rendition("Two", "fr", rate = null))
        assertEquals("One", selectedLabel(id)) // not "Two", the last one tried
    }

    @Test
    fun isSilentAudio() {
        // Silent: no format, no MIME type, zero channels, or AAC with only a channel count.
        // Audible: AAC with a sample rate or bitrate, or AC3 with nothing else known.
        assertTrue(NovaPlayerController.isSilentAudio(null))
        assertTrue(NovaPlayerController.isSilentAudio(Format(channelCount = 2, sampleRate = 48000)))
        assertTrue(NovaPlayerController.isSilentAudio(Format(sampleMimeType = MimeTypes.AUDIO_AC3, channelCount = 0)))
        assertTrue(NovaPlayerController.isSilentAudio(Format(sampleMimeType = MimeTypes.AUDIO_AAC, channelCount = 2)))
        assertFalse(NovaPlayerController.isSilentAudio(Format(sampleMimeType = MimeTypes.AUDIO_AAC, sampleRate = 44100)))
        assertFalse(NovaPlayerController.isSilentAudio(Format(sampleMimeType = MimeTypes.AUDIO_AAC, bitrate = 128000)))
        assertFalse(NovaPlayerController.isSilentAudio(Format(sampleMimeType = MimeTypes.AUDIO_AC3)))
    }
}
