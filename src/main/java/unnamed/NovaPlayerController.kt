/*
 * Wraps a Media3 ExoPlayer behind Flutter method and event channels, with stall recovery on top.
 * The constructor builds the track selector, extractors, load control and renderers, attaches a
 * listener, and then answers the creating call with the texture id. Loads go through startLoad
 * into loadSource, which copies every load parameter into fields, bumps the shared generation
 * counter and queues a LoadTask on a single-thread executor. checkStall compares the player's
 * state, position and buffered position against timers; past its thresholds it shows a spinner and
 * calls softReload, which runs loadSource again from the stored fields. dispose tears everything
 * down, and after it loadSource answers with an error.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.accessibility.CaptioningManager

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.ui.PlayerNotificationManager

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.text.Charsets

import uz.shs.better_player_plus.BetterPlayerForegroundService

/**
 * All setup happens in the constructor, which ends by answering result with a map holding
 * textureId, so the caller hears back only once the player and its listener exist.
 */
@UnstableApi
class NovaPlayerController(
    context: Context,
    val eventChannel: EventChannel,
    val textureId: Long,
    config: BufferConfig?,
    result: MethodChannel.Result
) {

    /**
     * Start of the startup grace window, in elapsedRealtime milliseconds. Zero means no window.
     * While it is set, checkStall and softReload do nothing for the first 12 s of a live stream or
     * the first 5 s of VOD. startLoad resets it to 0.
     */
    var startupTimeMs: Long = 0L
    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Load tasks run one at a time, off the main thread, in the order they were submitted. dispose
     * calls shutdownNow on this executor.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory())
    /**
     * loadSource and dispose each increment it, and loadSource passes the new value to LoadTask as
     * gen. A holder of an older value can therefore tell that a newer load or a dispose has
     * happened since.
     */
    val generation = AtomicInteger(0)
    /**
     * Set back to 0 only by loadSource when resetReloadCounter is true, which startLoad passes. It
     * keeps its value across soft reloads.
     */
    val reloadCounter = AtomicInteger(0)
    val eventSink = EventSink()
    val trackSelector: DefaultTrackSelector
    val player: ExoPlayer
    var playerListener: PlayerListener? = null
    val extractorsFactory: DefaultExtractorsFactory
    val window = Timeline.Window()

    val loadErrorPolicy = LoadErrorPolicy(8)

    var stallCheckRunnable: StallCheckRunnable? = null
    var stallRunnable: StallRunnable? = null
    /**
     * Cleared by loadSource at the start of every load. checkStall returns at once while it is
     * false.
     */
    var loaded = false

    var textureView: TextureView? = null
    var currentUrl: String? = null

    // Notification
    var notificationManager: PlayerNotificationManager? = null
    var notificationHandler: Handler? = null
    var notificationRunnable: ControllerTask? = null
    var notificationListener: NotificationPlayerListener? = null
    var artwork: Bitmap? = null

    val pendingEvents = HashMap<String, Any?>()
    val cacheManager: CacheManager = CacheManager.getInstance(appContext)

    // DRM
    var drmSession: MediaDrmSession? = null
    var drmSessionManager: DefaultDrmSessionManager? = null

    var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * The buffered position in the last bufferingUpdate event. sendBufferingUpdate skips a
     * non-forced update whose position has not changed.
     */
    var lastBufferedPosition: Long = 0L

    // Load params used for both initial load and soft-reload
    var url: String? = null
    var format: String? = null
    var sourceHeaders: Map<String, String>? = null
    var useCache = false
    var startMs: Long = 0
    var durationMs: Long = 0
    var liveOffsetMs: Long = 0
    var cacheKey: String? = null
    var extraHeaders: Map<String, String>? = null
    var drmScheme: String? = null
    var drmLicenseUrl: String? = null
    /**
     * Besides the source settings, it picks the grace-window length (12 s vs 5 s). It also decides
     * whether createMediaSource attaches loadErrorPolicy, and whether checkStall may restart the
     * buffering clock when the buffer grows.
     */
    var isLive = false

    var loadStartedAt: Long = 0L
    /**
     * Set once by dispose and never cleared. loadSource, softReload and emitStallSpinner check it
     * before doing anything.
     */
    var isDisposed = false
    var stallDetectionEnabled = true

    @Volatile
    var frameRate: Float = 0f
    var retryCount = 0
    var lastUpdateTime: Long = 0L

    // Stall detection state
    var stallStartedAt: Long = 0L
    /**
     * -1 means no sample has been taken yet. The first READY-and-playing pass of checkStall only
     * records the position and the time.
     */
    var lastPosition: Long = -1L
    /**
     * elapsedRealtime of the last change seen in the playback position. The time since then is the
     * frozen duration that checkStall measures.
     */
    var frozenSince: Long = 0L
    /**
     * Milliseconds buffered ahead when the current BUFFERING stall began. It is -1 while there is
     * no stall.
     */
    var bufferedAheadAtStall: Long = -1L
    /**
     * Makes emitStallSpinner send bufferingStart only once per stall. It is re-armed when the
     * position moves, when a VOD buffer grows, or on a full (non-soft) load.
     */
    var bufferingEmitted = false

    // State used by the soft-reload path
    var lastSoftReloadAt: Long = 0L
    /**
     * Counts soft reloads since the last startLoad. Once it reaches SOFT_RELOAD_MAX_ATTEMPTS (8),
     * softReload reports an error instead of reloading.
     */
    var softReloadAttempts = 0
    val pendingReloads = ArrayDeque<MethodChannel.Result>()
    var reloadPending = false

    init {
        // Each mime list is in order of preference, so among otherwise equal tracks the earliest
        // codec listed wins. Adaptive video selection may mix codecs and may pick several adaptive
        // selections. Selections are redone when renderer capabilities change.
        trackSelector = DefaultTrackSelector(appContext).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredVideoMimeTypes(
                        MimeTypes.VIDEO_H263,
                        MimeTypes.VIDEO_H264,
                        MimeTypes.VIDEO_H265,
                        MimeTypes.VIDEO_VP8,
                        MimeTypes.VIDEO_VP9,
                        MimeTypes.VIDEO_AV1,
                        MimeTypes.VIDEO_MATROSKA,
                        MimeTypes.VIDEO_MP4,
                        MimeTypes.VIDEO_WEBM,
                        MimeTypes.VIDEO_MPEG,
                        "video/x-flv",
                        "video/x-msvideo",
                        MimeTypes.VIDEO_UNKNOWN,
                    )
                    .setPreferredAudioMimeTypes(
                        MimeTypes.AUDIO_AC3,
                        MimeTypes.AUDIO_E_AC3,
                        MimeTypes.AUDIO_MPEG,
                        MimeTypes.AUDIO_DTS,
                        MimeTypes.AUDIO_DTS_HD,
                        MimeTypes.AUDIO_TRUEHD,
                        MimeTypes.AUDIO_AAC,
                        MimeTypes.AUDIO_FLAC,
                        MimeTypes.AUDIO_OPUS,
                        MimeTypes.AUDIO_VORBIS,
                        MimeTypes.AUDIO_ALAC,
                        MimeTypes.AUDIO_WAV,
                    )
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowMultipleAdaptiveSelections(true)
                    .setAllowInvalidateSelectionsOnRendererCapabilitiesChange(true)
            )
        }

        // Respect device captioning preferences (accessibility).
        (appContext.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager)
            ?.let { cm ->
                if (!cm.isEnabled) {
                    // With system captions turned off, a text track is no longer picked just
                    // because its stream flags it as the default.
                    trackSelector.setParameters(
                        trackSelector.buildUponParameters()
                            .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    )
                }
                // isO3Language throws when the locale has no three-letter code. The catch then
                // falls back to the two-letter language code.
                cm.locale?.let { loc ->
                    trackSelector.setParameters(trackSelector.buildUponParameters().apply {
                        try { setPreferredTextLanguage(loc.isO3Language) }
                        catch (_: Exception) { setPreferredTextLanguage(loc.language) }
                    })
                }
            }
        // Constant-bitrate seeking makes files without a seek index seekable, even when the
        // content length is unknown. The TS flags accept keyframes that are not IDR frames, detect
        // access units and read HDMV DTS audio. The timestamp search covers 188 × 3,000 = 564,000
        // bytes.
        extractorsFactory = DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true)
            .setConstantBitrateSeekingAlwaysEnabled(true)
            .setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        or DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
            )
            .setTsExtractorTimestampSearchBytes(TsExtractor.TS_PACKET_SIZE * 3_000)

        // A null config falls back to BufferConfig's defaults for all four buffer durations and
        // for the decoder preference.
        val bufferConfig = config ?: BufferConfig()
        val minBufferMs = bufferConfig.minBufferMs
        val maxBufferMs = bufferConfig.maxBufferMs
        val bufferForPlaybackMs = bufferConfig.bufferForPlaybackMs
        val bufferForPlaybackAfterRebufferMs = bufferConfig.bufferForPlaybackAfterRebufferMs
        stallDetectionEnabled = true
        // Prioritising time over size lets the duration thresholds decide when loading stops, even
        // if the byte target has been reached.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val preferSoftwareDecoder = bufferConfig.preferSoftwareDecoder
        val isFireTv = UrlUtils.isFireTv(appContext)
        // The mask keeps only the UI-mode type bits, so night-mode bits do not affect the
        // television check.
        val isTv = (appContext.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

        // PREFER tries extension (software) decoders before the platform ones. ON keeps platform
        // decoders first and uses extensions as a fallback. Decoder fallback is turned on only
        // when hardware decoding is preferred, so a decoder that fails to initialise is replaced
        // by the next one.
        val decoderPref = if (preferSoftwareDecoder) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                          else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON

        val renderersFactory = DefaultRenderersFactory(appContext).apply {
            setEnableDecoderFallback(!preferSoftwareDecoder)
            setExtensionRendererMode(decoderPref)
            // 50,000 µs (50 ms) when isFireTv or the television mode is detected, and 200,000 µs
            // (200 ms) everywhere else.
            setVideoRendererEarlySchedulingThresholdUs(
                if (isFireTv || isTv) 50_000L else 200_000L
            )
        }
        // This factory and mediaSourceFactory serve media items set on the player directly.
        // createMediaSource builds its own factories from the DataSource.Factory it is given.
        val dataSourceFactory = DefaultDataSource.Factory(appContext)
        val mediaSourceFactory = DefaultMediaSourceFactory(
            dataSourceFactory,
            extractorsFactory
        )
        // Unplugging headphones pauses playback except on television devices. On those, the
        // display refresh rate may change to match the content, but only when the switch is
        // seamless.
        player = ExoPlayer.Builder(appContext, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setHandleAudioBecomingNoisy(!isTv)
            .setVideoChangeFrameRateStrategy(
                if (isFireTv || isTv) C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            )
            .build()

        // Passing true makes the player request audio focus and react to focus changes for media
        // usage.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )

        Log.i(
            TAG,
            "Player created loadControl=[$minBufferMs,$maxBufferMs,$bufferForPlaybackMs," +
                    "$bufferForPlaybackAfterRebufferMs] decoder=${if (preferSoftwareDecoder) "software" else "hardware"} fireTv=$isFireTv"
        )

        // Gives Flutter subscribers of eventChannel a handler built on this controller. dispose
        // sets the handler back to null.
        eventChannel.setStreamHandler(EventStreamHandler(this))

        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )

        // Kept in a field so that dispose can remove exactly this listener before it stops the
        // player.
        val listener = PlayerListener(this)
        playerListener = listener
        player.addListener(listener)
        // Only the texture id goes back to the caller. Everything else about the player reaches
        // Flutter through eventChannel.
        val reply = HashMap<String, Any>()
        reply["textureId"] = textureId
        result.success(reply)
    }

    /** Applies the content frame rate to the output surface on TV devices (API 30+). */
    fun applyFrameRate() {
        // Surface.setFrameRate needs API 30, and the content rate is applied only on devices
        // recognised as Fire TV or in television UI mode.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!UrlUtils.isFireTv(appContext) &&
                (appContext.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) !=
                Configuration.UI_MODE_TYPE_TELEVISION
            ) {
                return
            }
            var texture: SurfaceTexture? = null
            try {
                // Reading surfaceTexture can fail while the view is being torn down. The failure
                // is swallowed, which leaves texture null and skips the whole step.
                texture = textureView?.surfaceTexture
            } catch (_: Exception) {
            }
            if (texture != null) {
                var rate = 0f
                try {
                    val videoFormat = player.videoFormat
                    if (videoFormat != null) {
                        rate = videoFormat.frameRate
                    }
                } catch (_: Exception) {
                }
                // An unknown frame rate is Format.NO_VALUE (-1), so it is skipped along with 0.
                // Values above 120 are skipped too. A 23.976 fps stream passes.
                if (rate in 1.0f..120.0f) {
                    try {
                        // A temporary Surface wraps the view's SurfaceTexture only to carry the
                        // frame-rate hint. It is released straight after, and the texture itself
                        // is left alone.
                        val surface = Surface(texture)
                        if (surface.isValid) {
                            SurfaceCompat.setFrameRate(surface, rate)
                        }
                        surface.release()
                    } catch (e: Exception) {
                        Log.w(TAG, "setFrameRate failed: $e")
                    }
                }
            }
        }
    }

    /**
     * Picks the source type, then builds the source with the matching factory. An explicit
     * formatHint wins, compared case-insensitively. A hint of null, as well as "other" or any
     * unknown hint, falls through to inference from the URI, e.g. a path ending in ".m3u8" gives
     * HLS. A null uri always gives a progressive source.
     */
    fun createMediaSource(
        uri: Uri?,
        dataSourceFactory: DataSource.Factory,
        formatHint: String?,
        cacheKey: String?,
        context: Context,
        isLive: Boolean
    ): BaseMediaSource {
        val type = if (formatHint.equals("ss", ignoreCase = true)) {
            C.CONTENT_TYPE_SS
        } else if (formatHint.equals("dash", ignoreCase = true)) {
            C.CONTENT_TYPE_DASH
        } else if (formatHint.equals("hls", ignoreCase = true)) {
            C.CONTENT_TYPE_HLS
        } else if (formatHint.equals("other", ignoreCase = true) || uri == null) {
            C.CONTENT_TYPE_OTHER
        } else {
            Util.inferContentType(uri)
        }
        val builder = MediaItem.Builder().setUri(uri)
        // A custom cache key lets cached data be found under that key whatever the URL is.
        if (!cacheKey.isNullOrEmpty()) {
            builder.setCustomCacheKey(cacheKey)
        }
        val mediaItem = builder.build()
        // The provider wraps whatever drmSessionManager holds right now, so configureDrm has to
        // run before this method for DRM to apply.
        val drmProvider = drmSessionManager?.let { StaticDrmSessionManagerProvider(it) }
        // Only live streams use the custom load error policy.
        val errorPolicy = if (isLive) loadErrorPolicy else null
        Log.i(TAG, "MediaSource type=$type live=$isLive url=${UrlUtils.redact(uri?.toString())}")
        // RTSP gets neither DRM nor the error policy, and ignores dataSourceFactory. Any other
        // inferred type falls to the else branch, a progressive source with default extractors and
        // no DRM or error policy.
        return when (type) {
            C.CONTENT_TYPE_DASH -> {
                // The manifest loader is a DefaultDataSource wrapping the given factory. Its
                // network URIs go through that factory, while local and content URIs are served
                // directly.
                val factory = DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(dataSourceFactory),
                    DefaultDataSource.Factory(context, dataSourceFactory)
                )
                if (drmProvider != null) factory.setDrmSessionManagerProvider(drmProvider)
                if (errorPolicy != null) factory.setLoadErrorHandlingPolicy(errorPolicy)
                factory.createMediaSource(mediaItem)
            }
            C.CONTENT_TYPE_SS -> {
                val factory = SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(dataSourceFactory),
                    DefaultDataSource.Factory(context, dataSourceFactory)
                )
                if (drmProvider != null) factory.setDrmSessionManagerProvider(drmProvider)
                if (errorPolicy != null) factory.setLoadErrorHandlingPolicy(errorPolicy)
                factory.createMediaSource(mediaItem)
            }
            C.CONTENT_TYPE_HLS -> {
                val factory = HlsMediaSource.Factory(dataSourceFactory)
                if (drmProvider != null) factory.setDrmSessionManagerProvider(drmProvider)
                if (errorPolicy != null) factory.setLoadErrorHandlingPolicy(errorPolicy)
                factory.createMediaSource(mediaItem)
            }
            C.CONTENT_TYPE_RTSP -> RtspMediaSource.Factory().createMediaSource(mediaItem)
            C.CONTENT_TYPE_OTHER -> {
                // Only this branch uses the shared extractorsFactory, so the constant-bitrate and
                // TS settings apply to progressive sources alone.
                val factory = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                if (drmProvider != null) factory.setDrmSessionManagerProvider(drmProvider)
                if (errorPolicy != null) factory.setLoadErrorHandlingPolicy(errorPolicy)
                factory.createMediaSource(mediaItem)
            }
            else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
    }

    fun cancelStallCheck() {
        // The pending check is removed from mainHandler before the field is cleared, so a later
        // post cannot leave an orphaned runnable running.
        stallCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        stallCheckRunnable = null
    }

    fun clearAudioTrackOverride() {
        try {
            // Re-enables audio and drops every audio override, so the selector goes back to
            // choosing by the preferred mime types and language.
            val builder = trackSelector.parameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            trackSelector.setParameters(builder)
        } catch (e: Exception) {
            Log.e(TAG, "clearAudioTrackOverride failed$e")
        }
    }

    /** Builds a Widevine session manager for a license URL, or a ClearKey one for a local key. */
    fun configureDrm(keyRequestHeaders: Map<String, String>?, licenseUrl: String?, clearKey: String?) {
        // Cleared first, so that empty inputs, or a missing DRM UUID, leave no session manager
        // from an earlier call. A license URL wins when both a license URL and a clear key are
        // given.
        drmSessionManager = null
        if (!licenseUrl.isNullOrEmpty()) {
            // Each key-request header is attached to every license request this callback makes.
            val callback = HttpMediaDrmCallback(licenseUrl, DefaultHttpDataSource.Factory())
            keyRequestHeaders?.forEach { (key, value) ->
                callback.setKeyRequestProperty(key, value)
            }
            val drmUuid = Util.getDrmUuid("widevine")
            if (drmUuid != null) {
                // A single session is used for all tracks, since multi-session is off.
                drmSessionManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(drmUuid, DrmProvider())
                    .setMultiSession(false)
                    .build(callback)
            }
        } else if (!clearKey.isNullOrEmpty()) {
            // The clearKey string is encoded as UTF-8 and handed to LocalMediaDrmCallback. That
            // callback returns those bytes as the key response instead of asking a license server.
            drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(clearKey.toByteArray(Charsets.UTF_8)))
        }
    }

    /**
     * Two controllers are equal when they hold the same textureId and the same player. hashCode
     * combines the same two fields, so the pair stays consistent in hash-based collections.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other != null && javaClass == other.javaClass) {
            other as NovaPlayerController
            if (textureId == other.textureId && player == other.player) {
                return true
            }
        }
        return false
    }

    fun detachTextureView(view: TextureView?) {
        if (view != null) {
            val current = textureView
            // Acts only when the view is the one attached, or when none is recorded. A stale view
            // cannot detach the player from a newer one.
            if (current === view || current == null) {
                try {
                    player.clearVideoTextureView(view)
                } catch (_: Exception) {
                }
                // The field is cleared only when it held this exact view. After detaching with no
                // view recorded, it stays null.
                if (textureView === view) {
                    textureView = null
                }
            }
        }
    }

    /**
     * Repeated calls return at once. The generation bump comes first, so any queued or running
     * load can see that it is outdated before the rest is torn down.
     */
    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        generation.incrementAndGet()
        cancelStallCheck()
        stallRunnable?.let { mainHandler.removeCallbacks(it) }
        stallRunnable = null
        stallStartedAt = 0L
        lastPosition = -1L
        frozenSince = 0L
        bufferingEmitted = false
        // Drops every pending post on mainHandler, including runnables not tracked in fields, so
        // nothing runs against the player after release.
        mainHandler.removeCallbacksAndMessages(null)
        drmSession?.release()
        drmSession = null
        removeNotification()
        try {
            loudnessEnhancer?.release()
        } catch (_: Exception) {
        }
        loudnessEnhancer = null
        // The listener is removed before stop, so stopping does not send state changes to Flutter.
        // The stream handler is cleared after that.
        playerListener?.let { player.removeListener(it) }
        playerListener = null
        try {
            player.stop()
        } catch (_: Exception) {
        }
        eventChannel.setStreamHandler(null)
        textureView?.let { detachTextureView(it) }
        textureView = null
        // The player is released before the executor is shut down. shutdownNow interrupts a
        // LoadTask that is still running and drops any that are queued.
        player.release()
        executor.shutdownNow()
    }

    fun removeNotification() {
        // Every step checks for null, so this works when no notification was ever set up.
        // setupNotification calls it first, so repeated setups do not stack listeners or handlers.
        notificationListener?.let { player.removeListener(it) }
        notificationListener = null
        notificationHandler?.removeCallbacksAndMessages(null)
        notificationHandler = null
        notificationRunnable = null
        notificationManager?.setPlayer(null)
        notificationManager = null
        artwork = null
    }

    override fun hashCode(): Int = textureId.hashCode() * 31 + player.hashCode()

    /**
     * Sends a forced bufferingUpdate, then bufferingStart, at most once until bufferingEmitted is
     * reset. Failures in sending are logged and do not propagate.
     */
    fun emitStallSpinner() {
        if (!bufferingEmitted && !isDisposed) {
            bufferingEmitted = true
            try {
                sendBufferingUpdate(true)
                eventSink.success(mapOf("event" to "bufferingStart"))
            } catch (e: Exception) {
                Log.e(TAG, "emitStallSpinner failed: $e")
            }
        }
    }

    /** Tries the demuxed audio tracks one by one until one has a usable audio format. */
    fun ensurePlayableAudio(reason: String) {
        try {
            // Volume is forced to full before anything else, so a muted player is not mistaken for
            // silent audio.
            player.volume = 1.0f
            var current: Format? = null
            try {
                current = player.audioFormat
            } catch (_: Exception) {
            }
            val tracks = getAudioTracks()
            // Returns when the current format is not silent and either is not AAC or has no
            // alternative (one track or none). With E-AC3 and three tracks it returns. With
            // "audio/mp4a-latm" and three tracks, recovery runs even though the format looks fine.
            if (!isSilentAudio(current)) {
                val mime = current?.sampleMimeType ?: ""
                if (!mime.contains("mp4a", ignoreCase = true) &&
                    !mime.equals("audio/mp4a-latm", ignoreCase = true) || tracks.size <= 1
                ) {
                    return
                }
            }
            Log.w(TAG, "Silent/stub audio — recovering ($reason) current=${current?.sampleMimeType} tracks=${tracks.size}")
            clearAudioTrackOverride()
            if (tracks.isNotEmpty()) {
                // Tracks are tried in the order AudioTrackComparator(1) gives. The first whose
                // format is not silent stays selected.
                for (track in tracks.sortedWith(AudioTrackComparator(1))) {
                    // Entries without a numeric id are skipped. setAudioTrack then resolves the id
                    // and label through its own matching passes.
                    val id = track["id"] as? Number ?: continue
                    val index = id.toInt()
                    val label = (track["label"] as? String)?.takeIf { !it.isBlank() }
                        ?: (track["language"] as? String)?.takeIf { !it.isBlank() }
                        ?: "Audio"
                    setAudioTrack(index, label)
                    var after: Format? = null
                    try {
                        // The player applies the override later, so the track's own format is judged.
                        after = trackSelector.currentMappedTrackInfo?.getTrackGroups(track["rendererIndex"] as Int)
                            ?.get(track["groupIndex"] as Int)?.getFormat(track["trackIndex"] as Int)
                    } catch (_: Exception) {
                    }
                    if (!isSilentAudio(after)) {
                        Log.i(TAG, "Audio recovered ($reason) id=$index mime=${after?.sampleMimeType} label=$label")
                        return
                    }
                }
                // When every track looks silent, the override is cleared again, leaving the
                // default selection rather than the last track tried.
                clearAudioTrackOverride()
                Log.w(TAG, "Audio still missing after trying ${tracks.size} tracks ($reason)")
                return
            }
            Log.w(TAG, "No demux audio tracks to try ($reason)")
        } catch (e: Exception) {
            Log.e(TAG, "ensurePlayableAudio failed: $e")
        }
    }

    /**
     * Runs two detectors: one for prolonged BUFFERING and one for a position frozen while READY
     * and playing. Each shows the spinner after 1.2 s and calls softReload after 6 s.
     */
    fun checkStall() {
        if (!stallDetectionEnabled || !loaded) return
        val now = SystemClock.elapsedRealtime()
        // During the grace window nothing is measured or reset, so stalls at startup are not
        // counted.
        if (startupTimeMs > 0 && now - startupTimeMs < if (isLive) 12_000L else 5_000L) return
        val state = player.playbackState
        val position = player.currentPosition
        val buffered = player.bufferedPosition
        // Clamped at 0, because the buffered position can be briefly behind the playback position.
        val bufferedAheadMs = (buffered - position).coerceAtLeast(0L)

        if (state == Player.STATE_BUFFERING) {
            // The first BUFFERING sample only starts the clock and records how far the buffer
            // reached.
            if (stallStartedAt == 0L) {
                stallStartedAt = now
                bufferedAheadAtStall = bufferedAheadMs
                Log.w(TAG, "Stall: bufferingStart pos=$position buffered=$buffered aheadMs=$bufferedAheadMs live=$isLive url=${UrlUtils.redact(url)}")
            } else {
                // A VOD buffer that keeps growing is still making progress: restart the clock.
                if (!isLive && bufferedAheadAtStall >= 0 && bufferedAheadMs > bufferedAheadAtStall + 64_000L) {
                    // E.g. 2,000 ms were ahead when the stall began, and 70,000 ms are ahead now.
                    // That exceeds 66,000, so the baseline moves to 70,000, the clock restarts,
                    // and the spinner may be sent again.
                    bufferedAheadAtStall = bufferedAheadMs
                    stallStartedAt = now
                    bufferingEmitted = false
                }
                val stallDuration = now - stallStartedAt
                // E.g. after 6,500 ms in BUFFERING, both checks pass: the spinner is sent if not
                // already, and softReload runs with the reason "prolonged_buffering_6500ms".
                if (stallDuration >= STALL_SPINNER_THRESHOLD_MS) {
                    emitStallSpinner()
                }
                if (stallDuration >= STALL_FORCE_RELOAD_THRESHOLD_MS) {
                    val reason = "prolonged_buffering_${stallDuration}ms"
                    Log.w(
                        TAG,
                        "Stall: prolonged BUFFERING ${stallDuration}ms pos=$position aheadMs=$bufferedAheadMs → softReload (recreate MediaSource)"
                    )
                    softReload(reason)
                    // Returning skips the frozen-position check for this pass, since a reload has
                    // just been requested.
                    return
                }
            }
        } else {
            // Any state other than BUFFERING ends the buffering stall and clears its baseline.
            stallStartedAt = 0L
            bufferedAheadAtStall = -1L
        }

        if (state == Player.STATE_READY && player.playWhenReady) {
            // The first sample of a playing session is only recorded, so it cannot be judged
            // frozen.
            if (lastPosition < 0) {
                lastPosition = position
                frozenSince = now
                return
            }
            if (position == lastPosition) {
                val frozenDuration = now - frozenSince
                // A frozen position counts only while less than 1,500 ms are buffered ahead. A
                // stopped clock with a healthy buffer shows no spinner and triggers no reload.
                if (frozenDuration >= STALL_SPINNER_THRESHOLD_MS && bufferedAheadMs < 1_500L) {
                    emitStallSpinner()
                }
                if (frozenDuration >= STALL_FORCE_RELOAD_THRESHOLD_MS && bufferedAheadMs < 1_500L) {
                    Log.w(TAG, "Stall: frozen position ${frozenDuration}ms pos=$position aheadMs=$bufferedAheadMs → softReload")
                    softReload("frozen_position_${frozenDuration}ms")
                    return
                }
            } else {
                // Any movement restarts the frozen clock and re-arms the spinner for the next
                // stall.
                lastPosition = position
                frozenSince = now
                bufferingEmitted = false
            }
        } else if (state != Player.STATE_BUFFERING) {
            // Paused, idle and ended states keep the sample fresh, so time spent in them is never
            // counted as frozen once playback resumes. BUFFERING leaves the sample as it was.
            lastPosition = position
            frozenSince = now
        }
    }

    /**
     * Flattens every audio track of every audio renderer into maps, with ids numbered 0, 1, 2 …
     * across all of them. Each map carries the renderer, group and track indexes that
     * setAudioTrackOverride needs. On an error, the tracks gathered so far are returned.
     */
    fun getAudioTracks(): ArrayList<Map<String, Any>> {
        val tracks = ArrayList<Map<String, Any>>()
        try {
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val current: Format? = try {
                    player.audioFormat
                } catch (_: Exception) {
                    null
                }
                val rendererCount = mappedTrackInfo.rendererCount
                var id = 0
                for (rendererIndex in 0 until rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        for (groupIndex in 0 until trackGroups.length) {
                            val group = trackGroups.get(groupIndex)
                            for (trackIndex in 0 until group.length) {
                                val format = group.getFormat(trackIndex)
                                val language = format.language?.trim() ?: ""
                                val label = format.label?.trim() ?: ""
                                // The label comes first, then the language, then "Audio N" with a
                                // 1-based N. Two tracks without label or language become "Audio 1"
                                // and "Audio 2".
                                val displayLabel = when {
                                    label.isNotEmpty() -> label
                                    language.isNotEmpty() -> language
                                    else -> "Audio ${id + 1}"
                                }
                                // A track counts as selected when it is the same Format object,
                                // has the same non-null id, or matches on language, bitrate and
                                // channel count. More than one track can therefore be marked
                                // selected.
                                val selected = if (current != null) {
                                    current === format ||
                                        (current.id != null && current.id == format.id) ||
                                        (current.language != null && current.language == format.language &&
                                            current.bitrate == format.bitrate &&
                                            current.channelCount == format.channelCount)
                                } else {
                                    false
                                }
                                tracks.add(
                                    mapOf(
                                        "id" to id,
                                        "groupIndex" to groupIndex,
                                        "trackIndex" to trackIndex,
                                        "rendererIndex" to rendererIndex,
                                        "label" to displayLabel,
                                        "language" to language,
                                        "selected" to selected
                                    )
                                )
                                id++
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getAudioTracks failed$e")
        }
        return tracks
    }

    fun onPictureInPictureStatusChanged(inPip: Boolean) {
        // Only the event name changes between entering and leaving picture-in-picture.
        val event = mapOf("event" to if (inPip) "pipStart" else "pipStop")
        eventSink.success(event)
    }

    /**
     * Reports a single buffered range from 0 to the buffered position, e.g. values [[0, 15000]].
     * Without force, nothing is sent while the position is the same as last time.
     */
    fun sendBufferingUpdate(force: Boolean) {
        val bufferedPosition = player.bufferedPosition
        if (!force && bufferedPosition == lastBufferedPosition) {
            return
        }
        val event = HashMap<String, Any>()
        event["event"] = "bufferingUpdate"
        event["values"] = listOf(listOf(0L, bufferedPosition))
        eventSink.success(event)
        lastBufferedPosition = bufferedPosition
    }

    fun setAudioTrackOverride(rendererIndex: Int, groupIndex: Int, trackIndex: Int) {
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            // A group index out of range is ignored with no override set. The track index is
            // clamped into the group, so 5 in a two-track group becomes 1, and -1 becomes 0.
            if (groupIndex >= 0 && groupIndex < trackGroups.length) {
                val group = trackGroups.get(groupIndex)
                val track = trackIndex.coerceIn(0, group.length - 1)
                // Replaces any existing audio override rather than adding to it, and re-enables
                // the audio track type.
                val builder = trackSelector.parameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .addOverride(TrackSelectionOverride(group, track))
                trackSelector.setParameters(builder)
            }
        }
    }

    /**
     * A negative index clears the override. Otherwise each audio renderer is searched in up to
     * three passes, and the first pass that matches sets the override and returns.
     */
    fun setAudioTrack(index: Int, name: String) {
        try {
            if (index < 0) {
                clearAudioTrackOverride()
                return
            }
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val rendererCount = mappedTrackInfo.rendererCount
                for (rendererIndex in 0 until rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        // Records whether any track lacks a label and whether any has the format
                        // id "1/15". Both flags steer only the last fallback pass.
                        var hasUnlabeledTrack = false
                        var hasSpecialTrackId = false
                        for (groupIndex in 0 until trackGroups.length) {
                            val group = trackGroups.get(groupIndex)
                            for (trackIndex in 0 until group.length) {
                                val format = group.getFormat(trackIndex)
                                if (format.label == null) {
                                    hasUnlabeledTrack = true
                                }
                                val id = format.id
                                if (id != null && id == "1/15") {
                                    hasSpecialTrackId = true
                                }
                            }
                        }
                        // Match by label or language first.
                        for (groupIndex in 0 until trackGroups.length) {
                            val group = trackGroups.get(groupIndex)
                            for (trackIndex in 0 until group.length) {
                                val format = group.getFormat(trackIndex)
                                val label = format.label
                                val language = format.language
                                val matches = name.isNotEmpty() && (name == label || name == language ||
                                    name.equals(label, ignoreCase = true) || name.equals(language, ignoreCase = true))
                                // A name match is accepted when index equals the group index. In a
                                // renderer with a single group, it is also accepted when index
                                // equals the track index.
                                if (matches && index == groupIndex) {
                                    setAudioTrackOverride(rendererIndex, groupIndex, trackIndex)
                                    return
                                }
                                if (matches && index == trackIndex && trackGroups.length == 1) {
                                    setAudioTrackOverride(rendererIndex, groupIndex, trackIndex)
                                    return
                                }
                            }
                        }
                        // Then by flat position across all groups of this renderer.
                        var flatIndex = 0
                        for (groupIndex in 0 until trackGroups.length) {
                            val group = trackGroups.get(groupIndex)
                            for (trackIndex in 0 until group.length) {
                                if (flatIndex == index) {
                                    setAudioTrackOverride(rendererIndex, groupIndex, trackIndex)
                                    return
                                }
                                flatIndex++
                            }
                        }
                        for (groupIndex in 0 until trackGroups.length) {
                            val group = trackGroups.get(groupIndex)
                            for (trackIndex in 0 until group.length) {
                                val label = group.getFormat(trackIndex).label
                                if (name == label && index == groupIndex) {
                                    setAudioTrackOverride(rendererIndex, groupIndex, trackIndex)
                                    return
                                }
                                // With unlabeled tracks and no "1/15" id, the first track of the
                                // group at position index is chosen, whatever the name.
                                if (!hasSpecialTrackId && hasUnlabeledTrack && index == groupIndex) {
                                    setAudioTrackOverride(rendererIndex, groupIndex, 0)
                                    return
                                }
                                if (hasSpecialTrackId && name == label) {
                                    setAudioTrackOverride(rendererIndex, groupIndex, trackIndex)
                                    return
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "setAudioTrack failed$e")
        }
    }

    /** Resets reload and startup state, then loads a new source. */
    fun startLoad(
        context: Context,
        currentUrl: String?,
        url: String?,
        format: String?,
        result: MethodChannel.Result,
        headers: Map<String, String>?,
        useCache: Boolean,
        startMs: Long,
        durationMs: Long,
        liveOffsetMs: Long,
        cacheKey: String?,
        extraHeaders: Map<String, String>?,
        drmScheme: String?,
        drmLicenseUrl: String?,
        isLive: Boolean
    ) {
        // Clearing the attempt count and the last reload time gives a new source all eight
        // attempts, with no cooldown pending.
        softReloadAttempts = 0
        lastSoftReloadAt = 0L
        startupTimeMs = 0L
        frameRate = 0f
        retryCount = 0
        lastUpdateTime = 0L
        loadSource(
            currentUrl, url, format, result, headers, useCache, startMs, durationMs, liveOffsetMs,
            cacheKey, extraHeaders, drmScheme, drmLicenseUrl, isLive,
            resetReloadCounter = true, isSoftReload = false
        )
    }

    /** Stores the load parameters and hands the load to the executor. Called by startLoad and softReload. */
    fun loadSource(
        currentUrl: String?,
        url: String?,
        format: String?,
        result: MethodChannel.Result,
        headers: Map<String, String>?,
        useCache: Boolean,
        startMs: Long,
        durationMs: Long,
        liveOffsetMs: Long,
        cacheKey: String?,
        extraHeaders: Map<String, String>?,
        drmScheme: String?,
        drmLicenseUrl: String?,
        isLive: Boolean,
        resetReloadCounter: Boolean,
        isSoftReload: Boolean
    ) {
        // After dispose, the caller gets a "disposed" error instead of a load.
        if (isDisposed) { result.error("disposed", "Player released", null); return }
        this.currentUrl = currentUrl
        loaded = false
        // A stall check scheduled for the previous source must not fire against the new one.
        cancelStallCheck()

        // A full load clears all stall tracking, including the spinner flag. The soft branch keeps
        // frozenSince and bufferingEmitted, so the spinner already shown is not sent again.
        if (!isSoftReload) {
            stallRunnable?.let { mainHandler.removeCallbacks(it) }
            stallRunnable = null
            stallStartedAt = 0L
            lastPosition = -1L
            frozenSince = 0L
            bufferingEmitted = false
        } else {
            // A soft reload keeps the frozen-position clock and the spinner state.
            stallStartedAt = 0L
            lastPosition = -1L
        }
        // Soft reloads pass false, so the counter carries across them.
        if (resetReloadCounter) reloadCounter.set(0)

        // These fields are what softReload reuses to rebuild the same source later.
        this.url = url
        this.format = format
        this.sourceHeaders = headers
        this.useCache = useCache
        this.startMs = startMs
        this.durationMs = durationMs
        this.liveOffsetMs = liveOffsetMs
        this.cacheKey = cacheKey
        this.extraHeaders = extraHeaders
        this.drmScheme = drmScheme
        this.drmLicenseUrl = drmLicenseUrl
        this.isLive = isLive
        // Each load gets a fresh generation. Any earlier task now carries an older value.
        val gen = generation.incrementAndGet()
        loadStartedAt = SystemClock.elapsedRealtime()

        Log.i(TAG, "Media loading gen=$gen live=$isLive softReload=$isSoftReload cache=$useCache format=$format url=${UrlUtils.redact(url)}")

        // The parameters go to LoadTask as arguments, so a later loadSource that reassigns the
        // fields does not change what an already queued task loads.
        executor.execute(
            LoadTask(
                url, this, cacheKey, extraHeaders, drmLicenseUrl, headers, isLive, isSoftReload,
                useCache, startMs, durationMs, format, drmScheme, liveOffsetMs, gen, result
            )
        )
    }

    fun setupNotification(
        context: Context,
        title: String,
        subtitle: String?,
        imageUrl: String?,
        notificationChannelName: String?,
        activityName: String
    ) {
        // Any existing notification, handler and listener are removed first, so this can be called
        // again to replace the notification.
        removeNotification()
        try {
            val intent = Intent(context, BetterPlayerForegroundService::class.java)
            intent.putExtra("title", title)
            intent.putExtra("activityName", activityName)
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26, a background start of a service has to go through
                // startForegroundService. A failure to start is logged and does not stop the
                // notification setup.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.e("BPForegroundService", "Failed to start foreground service", e)
        }
        val adapter = NotificationDescriptionAdapter(title, context, activityName, subtitle, imageUrl, this)
        val channelId: String?
        if (notificationChannelName == null && Build.VERSION.SDK_INT >= 26) {
            // Without a channel name on API 26+, a default low-importance channel is created.
            // Below 26, channels do not exist, so the id is only passed on.
            channelId = "BETTER_PLAYER_NOTIFICATION"
            val channel = NotificationChannel(
                "BETTER_PLAYER_NOTIFICATION",
                "BETTER_PLAYER_NOTIFICATION",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "BETTER_PLAYER_NOTIFICATION"
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        } else {
            channelId = notificationChannelName ?: "BETTER_PLAYER_NOTIFICATION"
        }
        // channelId is assigned a non-null value on both branches above, so the non-null assertion
        // holds.
        val manager = PlayerNotificationManager.Builder(context, 20772077, channelId!!)
            .setMediaDescriptionAdapter(adapter)
            .build()
        notificationManager = manager
        // The notification manager is given a ForwardingPlayer around the player rather than the
        // player itself.
        manager.setPlayer(ForwardingPlayer(player))
        manager.setUseNextAction(false)
        manager.setUsePreviousAction(false)
        manager.setUseStopAction(false)
        val handler = Handler(Looper.getMainLooper())
        notificationHandler = handler
        val runnable = ControllerTask(this)
        notificationRunnable = runnable
        // The ControllerTask is posted with no delay on a main-thread handler of its own, which
        // removeNotification clears.
        handler.postDelayed(runnable, 0L)
        val listener = NotificationPlayerListener(this)
        notificationListener = listener
        player.addListener(listener)
        // Setting up the notification also moves playback back to position 0.
        player.seekTo(0L)
    }

    /**
     * Recreates the media source for the current URL without cache. Skipped during the startup
     * grace period and the cooldown; gives up with an error after the maximum number of attempts.
     */
    fun softReload(reason: String) {
        if (isDisposed) return
        // The URL is read once. With no URL there is nothing to reload, and nothing is counted.
        val url = this.url
        if (url.isNullOrEmpty()) return
        val now = SystemClock.elapsedRealtime()
        if (startupTimeMs > 0 && now - startupTimeMs < if (isLive) 12_000L else 5_000L) {
            Log.w(TAG, "SoftReload skipped startup grace reason=$reason")
            return
        }
        // E.g. after a reload at 100,000 ms, requests are skipped until 110,000 ms, and skipped
        // requests are not counted as attempts.
        if (now - lastSoftReloadAt < SOFT_RELOAD_COOLDOWN_MS) {
            Log.w(TAG, "SoftReload skipped cooldown reason=$reason")
            return
        }
        // Once the limit is reached, every further call sends a VideoError again. The counter
        // stops rising, and the player is left as it is.
        if (softReloadAttempts >= SOFT_RELOAD_MAX_ATTEMPTS) {
            Log.e(TAG, "SoftReload exhausted ($SOFT_RELOAD_MAX_ATTEMPTS) reason=$reason")
            eventSink.error(
                "VideoError",
                "Live stream stalled after $SOFT_RELOAD_MAX_ATTEMPTS soft reloads ($reason)",
                ""
            )
            return
        }
        softReloadAttempts++
        lastSoftReloadAt = now
        stallStartedAt = 0L
        lastPosition = -1L
        // Drops queued reload results and flags a reload as in progress before the new load
        // starts.
        pendingReloads.clear()
        reloadPending = true
        // The spinner goes out before the reload, unless one is already showing for this stall.
        emitStallSpinner()
        Log.w(TAG, "SoftReload #$softReloadAttempts/$SOFT_RELOAD_MAX_ATTEMPTS reason=$reason url=${UrlUtils.redact(url)} — same effect as channel zap")
        // Flutter is told the reason and the attempt number, e.g. attempt 3 for the third reload
        // since startLoad.
        eventSink.success(mapOf("event" to "softReload", "reason" to reason, "attempt" to softReloadAttempts))

        // Loads the same URL, format, headers, DRM settings and live offset with cache off, start
        // and duration set to 0, and the reload counter kept. ReloadResult receives the outcome in
        // place of a Flutter caller.
        loadSource(
            currentUrl, this.url, format, ReloadResult(reason), sourceHeaders,
            false /*cache*/, 0L, 0L, liveOffsetMs,
            cacheKey, extraHeaders, drmScheme, drmLicenseUrl,
            isLive, false /*resetCounter*/, true /*soft*/
        )
    }

    companion object {
        private const val TAG = "NovaMedia3"
        /**
         * A stall shows the spinner after 1.2 s and forces a soft reload after 6 s. Reloads are at
         * least 10 s apart and limited to 8 per startLoad.
         */
        private const val STALL_SPINNER_THRESHOLD_MS = 1_200L
        private const val STALL_FORCE_RELOAD_THRESHOLD_MS = 6_000L
        private const val SOFT_RELOAD_COOLDOWN_MS = 10_000L
        private const val SOFT_RELOAD_MAX_ATTEMPTS = 8

        /**
         * True when the format is missing, has no mime type or channels, or is an AAC track
         * without a valid sample rate or bitrate.
         */
        @JvmStatic
        fun isSilentAudio(format: Format?): Boolean {
            // E.g. null gives true. "audio/ac3" with six channels gives false. Any format with
            // zero channels gives true.
            if (format != null) {
                val mime = format.sampleMimeType?.trim() ?: ""
                if (mime.isNotEmpty()) {
                    val channelCount = format.channelCount
                    if (channelCount == Format.NO_VALUE || channelCount > 0) {
                        val sampleRate = format.sampleRate
                        val bitrate = format.bitrate
                        // Formats that are not AAC pass here. An AAC format passes only with a
                        // positive sample rate or bitrate, so "audio/mp4a-latm" with both unknown
                        // counts as silent.
                        if (!mime.contains("mp4a", ignoreCase = true) &&
                            !mime.equals("audio/mp4a-latm", ignoreCase = true) ||
                            sampleRate != Format.NO_VALUE && sampleRate > 0 ||
                            bitrate != Format.NO_VALUE && bitrate > 0
                        ) {
                            return false
                        }
                    }
                }
            }
            return true
        }
    }
}
