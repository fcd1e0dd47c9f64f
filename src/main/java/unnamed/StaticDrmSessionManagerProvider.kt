/*
 * Lets a media source factory take one prebuilt DRM session manager, whatever media item it asks
 * about.
 */
package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider

/** Hands every media item the one [manager]. */
class StaticDrmSessionManagerProvider(private val manager: DefaultDrmSessionManager) : DrmSessionManagerProvider {
    override fun get(mediaItem: MediaItem) = manager
}
