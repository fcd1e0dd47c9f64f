/*
 * Keeps one SimpleCache per process over the "media" cache subfolder, never evicting, and builds
 * it on the first getInstance call.
 */
package unnamed

import android.content.Context
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** The app's one media cache, in its cache folder. */
class CacheManager private constructor(context: Context) {
    val cache = SimpleCache(File(context.cacheDir, "media"), NoOpCacheEvictor())

    companion object {
        @Volatile
        private var instance: CacheManager? = null

        @JvmStatic
        fun getInstance(context: Context): CacheManager = instance ?: synchronized(this) {
            // Checked again under the lock, so two racing first calls still build only one cache.
            instance ?: CacheManager(context.applicationContext).also { instance = it }
        }
    }
}
