// Stand-in for media3's common classes (androidx.media3.common), which no reachable registry
// serves: only the members this plug-in calls, plus what the player stand-in needs to report.
package androidx.media3.common

import android.net.Uri
import java.util.UUID

object C {
    const val CONTENT_TYPE_DASH = 0
    const val CONTENT_TYPE_SS = 1
    const val CONTENT_TYPE_HLS = 2
    const val CONTENT_TYPE_RTSP = 3
    const val CONTENT_TYPE_OTHER = 4
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val DATA_TYPE_MANIFEST = 4
    const val SELECTION_FLAG_DEFAULT = 1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF = Int.MIN_VALUE
    const val VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS = 0
    @JvmField val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    @JvmField val CLEARKEY_UUID: UUID = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e")
}

object MimeTypes {
    const val VIDEO_H263 = "video/3gpp"
    const val VIDEO_H264 = "video/avc"
    const val VIDEO_H265 = "video/hevc"
    const val VIDEO_VP8 = "video/x-vnd.on2.vp8"
    const val VIDEO_VP9 = "video/x-vnd.on2.vp9"
    const val VIDEO_AV1 = "video/av01"
    const val VIDEO_MATROSKA = "video/x-matroska"
    const val VIDEO_MP4 = "video/mp4"
    const val VIDEO_WEBM = "video/webm"
    const val VIDEO_MPEG = "video/mpeg"
    const val VIDEO_UNKNOWN = "video/x-unknown"
    const val AUDIO_AC3 = "audio/ac3"
    const val AUDIO_E_AC3 = "audio/eac3"
    const val AUDIO_MPEG = "audio/mpeg"
    const val AUDIO_DTS = "audio/vnd.dts"
    const val AUDIO_DTS_HD = "audio/vnd.dts.hd"
    const val AUDIO_TRUEHD = "audio/true-hd"
    const val AUDIO_AAC = "audio/mp4a-latm"
    const val AUDIO_FLAC = "audio/flac"
    const val AUDIO_OPUS = "audio/opus"
    const val AUDIO_VORBIS = "audio/vorbis"
    const val AUDIO_ALAC = "audio/alac"
    const val AUDIO_WAV = "audio/wav"
}

class Format(
    @JvmField val id: String? = null,
    @JvmField val label: String? = null,
    @JvmField val language: String? = null,
    @JvmField val sampleMimeType: String? = null,
    @JvmField val channelCount: Int = NO_VALUE,
    @JvmField val sampleRate: Int = NO_VALUE,
    @JvmField val bitrate: Int = NO_VALUE,
    @JvmField val width: Int = NO_VALUE,
    @JvmField val height: Int = NO_VALUE,
    @JvmField val frameRate: Float = NO_VALUE.toFloat()
) {
    companion object {
        const val NO_VALUE = -1
    }
}

/**
 * This stub takes the track type as an argument; media3's TrackGroup has no such constructor and
 * derives the type from its formats' MIME types.
 */
class TrackGroup(@JvmField val type: Int, private vararg val formats: Format) {
    @JvmField val length = formats.size
    fun getFormat(index: Int) = formats[index]
}

class TrackSelectionOverride(@JvmField val mediaTrackGroup: TrackGroup, @JvmField val trackIndex: Int)

/**
 * Here Tracks holds TrackGroups directly; in media3 it holds Tracks.Group entries, each wrapping a
 * TrackGroup with support and selection flags.
 */
class Tracks(val groups: List<TrackGroup>)

class MediaItem private constructor(val uri: Uri?, val customCacheKey: String?) {
    class Builder {
        private var uri: Uri? = null
        private var customCacheKey: String? = null
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setCustomCacheKey(key: String?) = apply { customCacheKey = key }
        fun build() = MediaItem(uri, customCacheKey)
    }
}

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        /**
         * Usage starts at 0 in this stub, while media3's builder starts it at C.USAGE_MEDIA.
         */
        private var usage = 0
        private var contentType = 0
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun build() = AudioAttributes(usage, contentType)
    }
}

abstract class Timeline {
    class Window
}

class PlaybackException(message: String?, cause: Throwable?, @JvmField val errorCode: Int) :
    Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
    }
}

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    val playbackState: Int
    val playWhenReady: Boolean
    val isPlaying: Boolean
    val currentPosition: Long
    val bufferedPosition: Long
    val duration: Long
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

open class ForwardingPlayer(player: Player) : Player by player
