// Stand-in for media3's data sources (androidx.media3.datasource): each reads a whole resource,
// from a file or over HTTP with its factory's request headers.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    /** Reads the whole resource at [uri]; a cache keeps it under [key], else under the URI. */
    fun read(uri: Uri, key: String?): ByteArray
}

class DefaultHttpDataSource(private val headers: Map<String, String>) : DataSource {
    class Factory : DataSource.Factory {
        private var headers = emptyMap<String, String>()
        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { headers = properties }
        override fun createDataSource() = DefaultHttpDataSource(headers)
    }

    override fun read(uri: Uri, key: String?) = request(uri.toString(), null)

    fun post(url: String, body: ByteArray) = request(url, body)

    /** GETs [url], or POSTs [body] to it; a status outside 2xx is an IOException. */
    private fun request(url: String, body: ByteArray?): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers.forEach(connection::setRequestProperty)
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}

/** Reads files itself and hands every other URI to its upstream. */
class DefaultDataSource(private val upstream: DataSource) : DataSource {
    class Factory(
        context: Context,
        private val upstream: DataSource.Factory = DefaultHttpDataSource.Factory()
    ) : DataSource.Factory {
        override fun createDataSource() = DefaultDataSource(upstream.createDataSource())
    }

    override fun read(uri: Uri, key: String?) =
        if (uri.scheme == null || uri.scheme == "file") File(uri.path!!).readBytes() else upstream.read(uri, key)
}
