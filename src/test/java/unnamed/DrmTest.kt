/*
 * Loads one HLS playlist under Widevine, under ClearKey and with no DRM. It checks the license
 * request, the session manager's scheme, session replacement on reload, cleanup on dispose, and
 * how a refused license is reported.
 */
package unnamed

import androidx.media3.common.C
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DrmTest : PluginTest() {
    @Test
    fun widevineAsksTheLicenseServerWithTheHeadersAndPlays() {
        val id = create()
        val url = serve("/drm.m3u8", playlist(4))
        served["/license"] = "key".toByteArray()
        load(id, url, "drmScheme" to "widevine", "drmLicenseUrl" to "$base/license", "headers" to mapOf("X-Token" to "t"))
        // The license POST carries the call's headers.
        val license = requests.single { it.first == "POST /license" }
        assertEquals(listOf("t"), license.second["X-token"])
        val controller = controller(id)
        assertEquals(C.WIDEVINE_UUID, controller.drmSessionManager!!.uuid)
        call("play", "textureId" to id)
        advance(1000)
        assertEquals(1000L, controller.player.currentPosition)

        val session = controller.drmSession!!
        // For ClearKey the drmLicenseUrl field carries the key set itself.
        load(id, url, "drmScheme" to "clearkey", "drmLicenseUrl" to """{"keys":[{"kty":"oct","k":"a2V5","kid":"a2lk"}]}""")
        assertEquals(C.CLEARKEY_UUID, controller.drmSessionManager!!.uuid)
        // The reload built a new session instead of keeping the Widevine one.
        assertNotSame(session, controller.drmSession)
        assertEquals(Player.STATE_READY, controller.player.playbackState)
        call("dispose", "textureId" to id)
        // Dispose leaves no session behind.
        assertNull(controller.drmSession)
    }

    @Test
    fun noSchemeUsesNoDrmAndARefusedLicenseIsAVideoError() {
        val id = create()
        val url = serve("/drm.m3u8", playlist(4))
        // A license URL without a drmScheme configures no DRM and still plays.
        load(id, url, "drmLicenseUrl" to "$base/license")
        assertNull(controller(id).drmSessionManager)
        assertNull(controller(id).drmSession)
        assertEquals(1, named("initialized").size)
        load(id, url, "drmScheme" to "widevine", "drmLicenseUrl" to "$base/license")
        // Nothing serves /license here, so the 404 arrives as the only String event.
        val error = events.filterIsInstance<String>().single()
        assertTrue(error, error.startsWith("VideoError: ") && error.endsWith("HTTP 404 from $base/license"))
    }
}
