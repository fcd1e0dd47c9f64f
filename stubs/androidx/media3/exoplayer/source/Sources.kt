// Stand-in for media3's media sources (androidx.media3.exoplayer.source): a source remembers its
// type, media item, data source factory, DRM provider and load error policy, and how to read what
// its data source gives. The player stand-in does the reading.
package androidx.media3.exoplayer.source

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory

open class BaseMediaSource internal constructor(
    val type: Int,
    val mediaItem: MediaItem,
    val dataSourceFactory: DataSource.Factory?,
    val drmSessionManagerProvider: DrmSessionManagerProvider?,
    val loadErrorHandlingPolicy: LoadErrorHandlingPolicy?,
    internal val parse: (ByteArray) -> Content
) {
    /** What a read gave: video and audio tracks, how long the media is, and whether more may come. */
    class Content(val video: List<Format>, val audio: List<Format>, val durationMs: Long, val live: Boolean)
}

/** Clips [mediaSource] to the span between its two positions. */
class ClippingMediaSource(mediaSource: BaseMediaSource, startPositionUs: Long, endPositionUs: Long) : BaseMediaSource(
    mediaSource.type, mediaSource.mediaItem, mediaSource.dataSourceFactory,
    mediaSource.drmSessionManagerProvider, mediaSource.loadErrorHandlingPolicy,
    { data ->
        val content = mediaSource.parse(data)
        val endMs = endPositionUs / 1000
        BaseMediaSource.Content(
            content.video, content.audio,
            (minOf(content.durationMs, endMs) - startPositionUs / 1000).coerceAtLeast(0L),
            content.live && content.durationMs < endMs
        )
    }
)

open class MediaSourceFactory internal constructor(
    private val type: Int,
    private val dataSourceFactory: DataSource.Factory?,
    private val parse: (ByteArray) -> BaseMediaSource.Content = { BaseMediaSource.Content(emptyList(), emptyList(), 0L, false) }
) {
    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null

    fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { drmSessionManagerProvider = provider }
    fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply { loadErrorHandlingPolicy = policy }
    fun createMediaSource(mediaItem: MediaItem) = BaseMediaSource(
        type, mediaItem, dataSourceFactory, drmSessionManagerProvider, loadErrorHandlingPolicy, parse
    )
}

class ProgressiveMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory, extractorsFactory: DefaultExtractorsFactory = DefaultExtractorsFactory()) :
        MediaSourceFactory(C.CONTENT_TYPE_OTHER, dataSourceFactory)
}

class DefaultMediaSourceFactory(dataSourceFactory: DataSource.Factory, extractorsFactory: DefaultExtractorsFactory) :
    MediaSourceFactory(C.CONTENT_TYPE_OTHER, dataSourceFactory)

class TrackGroupArray(private vararg val groups: TrackGroup) {
    @JvmField val length = groups.size
    fun get(index: Int) = groups[index]
}
