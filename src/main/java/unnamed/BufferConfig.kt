package unnamed

/** The player's buffer durations and decoder choice; each defaults to the player's own default. */
class BufferConfig(
    var minBufferMs: Int = 50_000,
    var maxBufferMs: Int = 50_000,
    var bufferForPlaybackMs: Int = 2_500,
    var bufferForPlaybackAfterRebufferMs: Int = 5_000,
    var preferSoftwareDecoder: Boolean = false
)
