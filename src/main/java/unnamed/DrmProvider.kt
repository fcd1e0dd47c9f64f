package unnamed

import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import java.util.UUID

/** The ExoMediaDrm provider for Widevine ([kind] 10, the only kind the controller asks for): the device's MediaDrm. */
class DrmProvider(private val kind: Int) : ExoMediaDrm.Provider {
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm = FrameworkMediaDrm.newInstance(uuid)
}
