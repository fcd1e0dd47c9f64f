/*
 * Checks the plug-in's platform view and surface handling. The view factory's TextureView is what
 * the controller holds until the view is disposed. A variant's frame rate reaches
 * Surface.setFrameRate only on a TV or Fire TV, and only when plausible. Picture-in-picture
 * changes become events, and dispose and engine detach release players. FrameRateShadow records
 * the requested rates; its list is static, so each test clears it first.
 */
package unnamed

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurface

/** Records the frame rates asked of surfaces, which the host's Surface does not keep. */
@Implements(Surface::class)
class FrameRateShadow : ShadowSurface() {
    /**
     * Robolectric runs this in place of Surface.setFrameRate; only the rate is kept.
     */
    @Implementation
    protected fun setFrameRate(frameRate: Float, compatibility: Int) {
        rates.add(frameRate)
    }

    companion object {
        val rates = ArrayList<Float>()
    }
}

@Config(shadows = [FrameRateShadow::class])
class ViewTest : PluginTest() {
    @Before
    fun clearRates() = FrameRateShadow.rates.clear()

    /**
     * The texture id in the creation arguments ties the view to its player.
     */
    private fun view(textureId: Long) = views.factories["nova_player/view"]!!.create(app, 0, mapOf("textureId" to textureId))

    /** Loads a stream whose variant has [frameRate], on a player with a texture. */
    private fun loadWithFrameRate(frameRate: String) {
        val id = create()
        (view(id).getView() as TextureView).setSurfaceTexture(SurfaceTexture(0))
        // The FRAME-RATE attribute on the variant line is the rate the plug-in may pass to the
        // surface.
        load(id, serve("/tv.m3u8", playlist(4, head = "#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1920x1080,FRAME-RATE=$frameRate\n")))
    }

    @Test
    fun theVideoViewIsATextureViewTheControllerKeeps() {
        val id = create()
        val platformView = view(id)
        val controller = controller(id)
        assertSame(platformView.getView(), controller.textureView)
        // Detaching a view the controller does not hold leaves its own view in place.
        controller.detachTextureView(TextureView(app))
        assertSame(platformView.getView(), controller.textureView)
        platformView.dispose()
        assertNull(controller.textureView)
    }

    @Test
    fun onATvTheSurfaceTakesAPlausibleFrameRate() {
        RuntimeEnvironment.setQualifiers("+television")
        loadWithFrameRate("50.000")
        loadWithFrameRate("0")
        loadWithFrameRate("240")
        // Of 50.000, 0 and 240, only 50 is taken; the other two are rejected.
        assertEquals(listOf(50f), FrameRateShadow.rates)
    }

    @Test
    fun onAFireTvTheSurfaceTakesTheFrameRateAndOnAPhoneNot() {
        loadWithFrameRate("25")
        assertTrue(FrameRateShadow.rates.isEmpty())
        // Without a TV qualifier, this feature alone is enough for the rate to be set.
        shadowOf(app.packageManager).setSystemFeature("amazon.hardware.fire_tv", true)
        loadWithFrameRate("25")
        assertEquals(listOf(25f), FrameRateShadow.rates)
    }

    @Test
    fun pictureInPictureChangesAreEvents() {
        create()
        plugin.onPictureInPictureModeChanged(true)
        plugin.onPictureInPictureModeChanged(false)
        assertEquals(listOf("pipStart", "pipStop"), events.map { (it as Map<*, *>)["event"] })
    }

    @Test
    fun disposeReleasesThePlayerOnceAndDetachingDisposesEvery() {
        val id = create()
        load(id, serve("/d.m3u8", playlist(4)))
        val controller = controller(id)
        call("dispose", "textureId" to id)
        assertTrue(controller.isDisposed)
        assertNull(messenger.streamHandlers["nova_player/events$id"])
        assertTrue(controller.executor.isShutdown)
        // A second dispose must not throw.
        controller.dispose()
        assertEquals("error unknownTextureId", call("setDataSource", "textureId" to id, "url" to "$base/d.m3u8"))
        val answers = ArrayList<Any?>()
        controller.startLoad(app, null, "$base/d.m3u8", null, resultInto(answers), null, false, 0, 0, 0, null, null, null, null, false)
        // A load on a disposed controller answers error disposed and never reaches the server: the
        // one request is the first load's.
        assertEquals(listOf("error disposed"), answers)
        assertEquals(1, requests.size)

        val others = listOf(create(), create()).map { controller(it) }
        plugin.onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding(app, messenger, views))
        // Detaching the engine disposes every player still open.
        assertTrue(others.all { it.isDisposed })
    }
}
