// Stand-in for media3's utilities (androidx.media3.common.util): only the members this plug-in calls.
package androidx.media3.common.util

import android.net.Uri
import androidx.media3.common.C
import java.util.UUID

annotation class UnstableApi

object Util {
    /** The kind of stream at [uri], from its scheme or the end of its path. */
    @JvmStatic
    fun inferContentType(uri: Uri): Int {
        if (uri.scheme.equals("rtsp", ignoreCase = true)) return C.CONTENT_TYPE_RTSP
        val path = uri.path?.lowercase() ?: return C.CONTENT_TYPE_OTHER
        return when {
            path.endsWith(".mpd") -> C.CONTENT_TYPE_DASH
            path.endsWith(".m3u8") -> C.CONTENT_TYPE_HLS
            path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith("/manifest") -> C.CONTENT_TYPE_SS
            else -> C.CONTENT_TYPE_OTHER
        }
    }

    /** The UUID of a DRM scheme named by [drmScheme] ("widevine", "clearkey" or a UUID), else null. */
    @JvmStatic
    fun getDrmUuid(drmScheme: String): UUID? = when (drmScheme.lowercase()) {
        "widevine" -> C.WIDEVINE_UUID
        "clearkey" -> C.CLEARKEY_UUID
        else -> runCatching { UUID.fromString(drmScheme) }.getOrNull()
    }
}
