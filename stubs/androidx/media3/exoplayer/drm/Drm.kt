// Stand-in for media3's DRM classes (androidx.media3.exoplayer.drm). The device's MediaDrm is not
// rebuilt: FrameworkMediaDrm only keeps the key response it is given. A prepared manager fetches
// the key once through its callback when the player stand-in prepares a source that uses it.
package androidx.media3.exoplayer.drm

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import java.util.UUID

interface ExoMediaDrm {
    fun interface Provider {
        fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm
    }

    fun provideKeyResponse(response: ByteArray)
    fun release()
}

class FrameworkMediaDrm private constructor(val uuid: UUID) : ExoMediaDrm {
    var keyResponse: ByteArray? = null
        private set

    override fun provideKeyResponse(response: ByteArray) { keyResponse = response }
    override fun release() { keyResponse = null }

    companion object {
        @JvmStatic
        fun newInstance(uuid: UUID) = FrameworkMediaDrm(uuid)

        @JvmField
        val DEFAULT_PROVIDER = ExoMediaDrm.Provider { newInstance(it) }
    }
}

interface MediaDrmCallback {
    fun executeKeyRequest(uuid: UUID, request: ByteArray): ByteArray
}

/** POSTs key requests to [licenseServerUrl] with the key request properties as headers. */
class HttpMediaDrmCallback(
    private val licenseServerUrl: String,
    private val dataSourceFactory: DefaultHttpDataSource.Factory
) : MediaDrmCallback {
    private val properties = HashMap<String, String>()

    fun setKeyRequestProperty(name: String, value: String) { properties[name] = value }

    override fun executeKeyRequest(uuid: UUID, request: ByteArray) =
        dataSourceFactory.setDefaultRequestProperties(properties).createDataSource().post(licenseServerUrl, request)
}

/** Answers every key request with [keyResponse]. */
class LocalMediaDrmCallback(private val keyResponse: ByteArray) : MediaDrmCallback {
    override fun executeKeyRequest(uuid: UUID, request: ByteArray) = keyResponse
}

class DefaultDrmSessionManager private constructor(
    val uuid: UUID,
    private val provider: ExoMediaDrm.Provider,
    private val callback: MediaDrmCallback
) {
    class Builder {
        private var uuid = C.WIDEVINE_UUID
        private var provider = FrameworkMediaDrm.DEFAULT_PROVIDER
        fun setUuidAndExoMediaDrmProvider(uuid: UUID, provider: ExoMediaDrm.Provider) =
            apply { this.uuid = uuid; this.provider = provider }
        fun setMultiSession(multiSession: Boolean) = this
        fun build(callback: MediaDrmCallback) = DefaultDrmSessionManager(uuid, provider, callback)
    }

    private var references = 0
    private var drm: ExoMediaDrm? = null

    fun prepare() {
        if (references++ == 0) drm = provider.acquireExoMediaDrm(uuid)
    }

    fun release() {
        if (references > 0 && --references == 0) {
            drm?.release()
            drm = null
        }
    }

    /** Fetches the key through the callback; the player stand-in calls it when it prepares a source. */
    fun acquireKey() {
        val drm = drm ?: throw IllegalStateException("DRM session manager not prepared")
        drm.provideKeyResponse(callback.executeKeyRequest(uuid, ByteArray(0)))
    }
}

fun interface DrmSessionManagerProvider {
    fun get(mediaItem: MediaItem): DefaultDrmSessionManager
}
