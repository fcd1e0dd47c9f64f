// Stand-in for media3's load error policy (androidx.media3.exoplayer.upstream): how often the player
// stand-in retries a failed read before it reports an error.
package androidx.media3.exoplayer.upstream

interface LoadErrorHandlingPolicy {
    fun getMinimumLoadableRetryCount(dataType: Int): Int
}
