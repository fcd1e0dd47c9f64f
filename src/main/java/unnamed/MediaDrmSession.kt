package unnamed

import androidx.media3.exoplayer.drm.DefaultDrmSessionManager

/** The current load's hold on the DRM session manager that configureDrm built, until released. */
class MediaDrmSession(private val manager: DefaultDrmSessionManager) {
    init {
        manager.prepare()
    }

    fun release() = manager.release()
}
