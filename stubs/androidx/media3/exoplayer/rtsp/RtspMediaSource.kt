// Stand-in for media3's RTSP source (androidx.media3.exoplayer.rtsp): a source of RTSP type with no
// data source, so preparing it fails as a player error (no RTSP client is stood in).
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.C
import androidx.media3.exoplayer.source.MediaSourceFactory

class RtspMediaSource {
    class Factory : MediaSourceFactory(C.CONTENT_TYPE_RTSP, null)
}
