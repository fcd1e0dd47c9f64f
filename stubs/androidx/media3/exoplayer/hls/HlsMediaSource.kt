// Stand-in for media3's HLS source (androidx.media3.exoplayer.hls). It reads one playlist: its
// #EXT-X-STREAM-INF lines are the video tracks, its #EXT-X-MEDIA:TYPE=AUDIO lines the audio tracks
// (codecs from the variant's CODECS), its #EXTINF durations add up to what is loaded, and a
// playlist without #EXT-X-ENDLIST is live.
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaSourceFactory

class HlsMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) :
        MediaSourceFactory(C.CONTENT_TYPE_HLS, dataSourceFactory, ::parsePlaylist)
}

private val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")

private fun attributes(line: String) =
    ATTRIBUTE.findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].trim('"') }

/**
 * Only AAC, AC-3 and E-AC-3 codec strings give a MIME type here; media3 also maps others, such as
 * Opus.
 */
private fun audioMimeType(codecs: String?) = codecs?.split(',')?.map { it.trim() }?.firstNotNullOfOrNull {
    when {
        it.startsWith("mp4a") -> MimeTypes.AUDIO_AAC
        it == "ac-3" -> MimeTypes.AUDIO_AC3
        it == "ec-3" -> MimeTypes.AUDIO_E_AC3
        else -> null
    }
}

private fun parsePlaylist(data: ByteArray): BaseMediaSource.Content {
    val lines = String(data, Charsets.UTF_8).lines().map { it.trim() }
    val variants = lines.filter { it.startsWith("#EXT-X-STREAM-INF:") }.map(::attributes)
    val video = variants.mapIndexed { index, variant ->
        val resolution = variant["RESOLUTION"]?.split('x')
        Format(
            id = "video:$index",
            width = resolution?.getOrNull(0)?.toIntOrNull() ?: Format.NO_VALUE,
            height = resolution?.getOrNull(1)?.toIntOrNull() ?: Format.NO_VALUE,
            frameRate = variant["FRAME-RATE"]?.toFloatOrNull() ?: Format.NO_VALUE.toFloat(),
            bitrate = variant["BANDWIDTH"]?.toIntOrNull() ?: Format.NO_VALUE
        )
    }
    val audio = lines.filter { it.startsWith("#EXT-X-MEDIA:") }.map(::attributes).filter { it["TYPE"] == "AUDIO" }.mapIndexed { index, it ->
        val variant = variants.firstOrNull { variant -> variant["AUDIO"] == it["GROUP-ID"] } ?: variants.firstOrNull()
        Format(
            id = "${it["GROUP-ID"]}:$index",
            label = it["NAME"],
            language = it["LANGUAGE"],
            sampleMimeType = audioMimeType(variant?.get("CODECS")),
            channelCount = it["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: Format.NO_VALUE,
            sampleRate = it["SAMPLE-RATE"]?.toIntOrNull() ?: Format.NO_VALUE
        )
    }
    // A multivariant playlist has no #EXTINF lines, so its duration here is 0; media3 instead
    // loads each media playlist.
    val durationMs = lines.filter { it.startsWith("#EXTINF:") }
        .sumOf { (it.substring(8).substringBefore(',').toDouble() * 1000).toLong() }
    return BaseMediaSource.Content(video, audio, durationMs, lines.none { it.startsWith("#EXT-X-ENDLIST") })
}
