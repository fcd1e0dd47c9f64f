// Stand-in for media3's MPEG-TS constants (androidx.media3.extractor.ts).
package androidx.media3.extractor.ts

object DefaultTsPayloadReaderFactory {
    const val FLAG_ALLOW_NON_IDR_KEYFRAMES = 1
    const val FLAG_DETECT_ACCESS_UNITS = 1 shl 3
    const val FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS = 1 shl 6
}

object TsExtractor {
    const val TS_PACKET_SIZE = 188
}
