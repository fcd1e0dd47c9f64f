package unnamed

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/** The live streams' load error policy: a failed load is retried at least [minimumRetryCount] times. */
class LoadErrorPolicy(private val minimumRetryCount: Int) : LoadErrorHandlingPolicy {
    override fun getMinimumLoadableRetryCount(dataType: Int) = minimumRetryCount
}
