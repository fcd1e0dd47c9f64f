/*
 * Splits a load across two threads. run builds the HTTP, default and optional cache factories off
 * the main thread, then posts apply to the controller's main handler. apply works only on the
 * controller's shared state: it releases the old DRM session, reconfigures DRM, builds and
 * prepares the source, marks the controller loaded and starts a fresh stall check.
 */
package unnamed

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.source.ClippingMediaSource
import io.flutter.plugin.common.MethodChannel

/**
 * One load, run on the controller's executor: builds the data source factory, then on the main
 * thread, if [generation] is still the controller's, sets up DRM and the media source and prepares
 * the player. [result] is answered once either way.
 */
@UnstableApi
class LoadTask(
    private val url: String?,
    private val controller: NovaPlayerController,
    private val cacheKey: String?,
    private val extraHeaders: Map<String, String>?,
    private val drmLicenseUrl: String?,
    private val headers: Map<String, String>?,
    private val isLive: Boolean,
    private val isSoftReload: Boolean,
    private val useCache: Boolean,
    private val startMs: Long,
    private val durationMs: Long,
    private val format: String?,
    private val drmScheme: String?,
    private val liveOffsetMs: Long,
    private val generation: Int,
    private val result: MethodChannel.Result
) : Runnable {

    override fun run() {
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers.orEmpty() + extraHeaders.orEmpty())
        val upstream = DefaultDataSource.Factory(controller.appContext, http)
        val dataSourceFactory: DataSource.Factory = if (useCache) {
            CacheDataSource.Factory().setCache(controller.cacheManager.cache).setUpstreamDataSourceFactory(upstream)
        } else {
            upstream
        }
        controller.mainHandler.post { apply(dataSourceFactory) }
    }

    private fun apply(dataSourceFactory: DataSource.Factory) {
        // A newer load has begun; this one still answers, so the Dart call completes.
        if (generation != controller.generation.get()) {
            result.success(null)
            return
        }
        // Released before configureDrm replaces the manager that this session prepared.
        controller.drmSession?.release()
        val scheme = drmScheme?.lowercase()
        controller.configureDrm(
            headers,
            drmLicenseUrl.takeIf { scheme == "widevine" },
            drmLicenseUrl.takeIf { scheme == "clearkey" }
        )
        controller.drmSession = controller.drmSessionManager?.let { MediaDrmSession(it) }
        val source = controller.createMediaSource(
            url?.let { Uri.parse(it) }, dataSourceFactory, format, cacheKey, controller.appContext, isLive
        )
        val player = controller.player
        player.setMediaSource(
            if (durationMs > 0) ClippingMediaSource(source, 0L, durationMs * 1000) else source,
            startMs
        )
        player.prepare()
        controller.loaded = true
        // Replacing stallCheckRunnable makes any earlier check stop reposting itself.
        controller.stallCheckRunnable = StallCheckRunnable(controller).also {
            controller.mainHandler.postDelayed(it, StallCheckRunnable.INTERVAL_MS)
        }
        result.success(null)
    }
}
