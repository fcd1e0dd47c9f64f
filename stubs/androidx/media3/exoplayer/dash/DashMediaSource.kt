// Stand-in for media3's DASH source (androidx.media3.exoplayer.dash): a source of DASH type that
// reads its manifest through the given data source; it finds no tracks in it.
package androidx.media3.exoplayer.dash

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSourceFactory

class DefaultDashChunkSource {
    class Factory(dataSourceFactory: DataSource.Factory)
}

class DashMediaSource {
    class Factory(chunkSourceFactory: DefaultDashChunkSource.Factory, manifestDataSourceFactory: DataSource.Factory) :
        MediaSourceFactory(C.CONTENT_TYPE_DASH, manifestDataSourceFactory)
}
