package unnamed

import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import java.util.UUID

/** The ExoMediaDrm provider for Widevine: the device's MediaDrm. */
class DrmProvider : ExoMediaDrm.Provider {
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm = FrameworkMediaDrm.newInstance(uuid)
}
