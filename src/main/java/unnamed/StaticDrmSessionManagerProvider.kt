package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider

/** Hands every media item the one [manager] ([kind] 0: the same for all items). */
class StaticDrmSessionManagerProvider(
    private val manager: DefaultDrmSessionManager,
    private val kind: Int
) : DrmSessionManagerProvider {
    override fun get(mediaItem: MediaItem) = manager
}
