// Stand-in for media3's SmoothStreaming source (androidx.media3.exoplayer.smoothstreaming): a source
// of SmoothStreaming type that reads its manifest through the given data source; it finds no tracks.
package androidx.media3.exoplayer.smoothstreaming

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSourceFactory

class DefaultSsChunkSource {
    class Factory(dataSourceFactory: DataSource.Factory)
}

class SsMediaSource {
    class Factory(chunkSourceFactory: DefaultSsChunkSource.Factory, manifestDataSourceFactory: DataSource.Factory) :
        MediaSourceFactory(C.CONTENT_TYPE_SS, manifestDataSourceFactory)
}
