// Stand-in for media3's player engine (androidx.media3.exoplayer); no decoder or renderer is
// rebuilt. prepare() reads the source through its data source (retrying as its load error policy
// says), fetches a DRM key when the source has a DRM manager, and reports the tracks the read gave.
// Then the player is READY and, while it plays, its position runs on SystemClock up to what was
// loaded; there a live stream is BUFFERING and a finished one ENDED.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.io.IOException

class DefaultLoadControl private constructor() {
    class Builder {
        /**
         * These settings are ignored here, while media3's builder keeps and checks them.
         */
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) = this
        fun setPrioritizeTimeOverSizeThresholds(prioritize: Boolean) = this
        fun build() = DefaultLoadControl()
    }
}

class DefaultRenderersFactory(context: Context) {
    fun setEnableDecoderFallback(enabled: Boolean) = this
    fun setExtensionRendererMode(mode: Int) = this
    fun setVideoRendererEarlySchedulingThresholdUs(thresholdUs: Long) = this

    companion object {
        const val EXTENSION_RENDERER_MODE_ON = 1
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}

class ExoPlayer private constructor(private val trackSelector: DefaultTrackSelector) : Player {
    class Builder(private val context: Context, renderersFactory: DefaultRenderersFactory) {
        private var trackSelector: DefaultTrackSelector? = null
        fun setTrackSelector(trackSelector: DefaultTrackSelector) = apply { this.trackSelector = trackSelector }
        /**
         * This stub builder drops the load control, media source factory, noisy-audio handling and
         * frame rate strategy; media3's builder applies each.
         */
        fun setLoadControl(loadControl: DefaultLoadControl) = this
        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory) = this
        fun setHandleAudioBecomingNoisy(handle: Boolean) = this
        fun setVideoChangeFrameRateStrategy(strategy: Int) = this
        fun build() = ExoPlayer(trackSelector ?: DefaultTrackSelector(context))
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.Listener>()
    private val atEnd = Runnable {
        if (isPlaying && currentPosition >= loadedMs) setState(if (live) Player.STATE_BUFFERING else Player.STATE_ENDED)
    }
    private var source: BaseMediaSource? = null
    private var textureView: TextureView? = null
    private var positionMs = 0L
    private var positionAt = 0L
    private var loadedMs = 0L
    private var live = false

    override var playbackState = Player.STATE_IDLE
        private set
    override var playWhenReady = false
        private set
    var volume = 1f
    val audioFormat get() = trackSelector.selectedFormat(C.TRACK_TYPE_AUDIO)
    val videoFormat get() = trackSelector.selectedFormat(C.TRACK_TYPE_VIDEO)
    override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    override val currentPosition
        get() = if (isPlaying) minOf(positionMs + SystemClock.elapsedRealtime() - positionAt, loadedMs) else positionMs
    override val bufferedPosition get() = loadedMs
    /**
     * Before prepare this gives 0, where media3 gives C.TIME_UNSET for an unknown duration.
     */
    override val duration get() = loadedMs

    override fun addListener(listener: Player.Listener) { listeners.add(listener) }
    override fun removeListener(listener: Player.Listener) { listeners.remove(listener) }
    override fun play() = update { playWhenReady = true }
    override fun pause() = update { playWhenReady = false }

    override fun seekTo(positionMs: Long) {
        update { this.positionMs = positionMs.coerceIn(0L, loadedMs) }
        if (playbackState != Player.STATE_IDLE && positionMs < loadedMs) setState(Player.STATE_READY)
    }

    /**
     * Does nothing here, unlike media3, which applies the attributes and, when asked, handles
     * audio focus.
     */
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {}
    fun setVideoTextureView(view: TextureView?) { textureView = view }
    fun clearVideoTextureView(view: TextureView?) { if (view === textureView) textureView = null }

    fun setMediaSource(mediaSource: BaseMediaSource, startPositionMs: Long) =
        update { source = mediaSource; positionMs = startPositionMs }

    /**
     * Loads on the calling thread and reports before returning, unlike media3, which prepares on
     * its playback thread and reports later on the application looper.
     */
    fun prepare() {
        val source = source ?: return
        setState(Player.STATE_BUFFERING)
        val content = try {
            read(source).also { source.drmSessionManagerProvider?.get(source.mediaItem)?.acquireKey() }
        } catch (e: Exception) {
            setState(Player.STATE_IDLE)
            val error = PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            listeners.toList().forEach { it.onPlayerError(error) }
            return
        }
        loadedMs = content.durationMs
        live = content.live
        val groups = listOfNotNull(content.video.takeIf { it.isNotEmpty() }?.let { TrackGroup(C.TRACK_TYPE_VIDEO, *it.toTypedArray()) }) +
            content.audio.map { TrackGroup(C.TRACK_TYPE_AUDIO, it) }
        trackSelector.setTracks(groups)
        val tracks = Tracks(groups)
        listeners.toList().forEach { it.onTracksChanged(tracks) }
        setState(Player.STATE_READY)
    }

    fun stop() = setState(Player.STATE_IDLE)

    fun release() {
        handler.removeCallbacks(atEnd)
        listeners.clear()
    }

    private fun read(source: BaseMediaSource): BaseMediaSource.Content {
        val uri = source.mediaItem.uri ?: throw IOException("No URI to read")
        val dataSource = (source.dataSourceFactory ?: throw IOException("No data source for $uri")).createDataSource()
        val retries = source.loadErrorHandlingPolicy?.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST) ?: 0
        var attempt = 0
        while (true) {
            try {
                return source.parse(dataSource.read(uri, source.mediaItem.customCacheKey))
            } catch (e: IOException) {
                if (attempt++ >= retries) throw e
            }
        }
    }

    private fun setState(state: Int) {
        if (state != playbackState) update {
            playbackState = state
            listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        }
    }

    /** Applies [change] from the current position, tells listeners when playing starts or stops, and
     * schedules the check for the end of what is loaded. */
    private fun update(change: () -> Unit) {
        positionMs = currentPosition
        positionAt = SystemClock.elapsedRealtime()
        val wasPlaying = isPlaying
        change()
        if (wasPlaying != isPlaying) listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
        handler.removeCallbacks(atEnd)
        if (isPlaying) handler.postDelayed(atEnd, loadedMs - positionMs)
    }
}
