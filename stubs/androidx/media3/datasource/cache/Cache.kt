// Stand-in for media3's cache (androidx.media3.datasource.cache): keeps each resource read through
// it as a file named by its cache key, and serves it from there again.
package androidx.media3.datasource.cache

import android.net.Uri
import androidx.media3.datasource.DataSource
import java.io.File

interface CacheEvictor

/** Evicts nothing: the cache keeps all it is given. */
class NoOpCacheEvictor : CacheEvictor

class SimpleCache(private val cacheDir: File, evictor: CacheEvictor) {
    internal fun file(key: String) = File(cacheDir, Uri.encode(key))
}

class CacheDataSource(private val cache: SimpleCache, private val upstream: DataSource) : DataSource {
    class Factory : DataSource.Factory {
        private var cache: SimpleCache? = null
        private var upstream: DataSource.Factory? = null
        fun setCache(cache: SimpleCache) = apply { this.cache = cache }
        fun setUpstreamDataSourceFactory(factory: DataSource.Factory?) = apply { upstream = factory }
        override fun createDataSource() = CacheDataSource(cache!!, upstream!!.createDataSource())
    }

    override fun read(uri: Uri, key: String?): ByteArray {
        val file = cache.file(key ?: uri.toString())
        if (file.exists()) return file.readBytes()
        return upstream.read(uri, key).also {
            file.parentFile?.mkdirs()
            file.writeBytes(it)
        }
    }
}
