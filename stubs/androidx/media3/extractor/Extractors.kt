// Stand-in for media3's extractor settings (androidx.media3.extractor): the player stand-in demuxes
// nothing, so the settings are taken and not used.
package androidx.media3.extractor

class DefaultExtractorsFactory {
    fun setConstantBitrateSeekingEnabled(enabled: Boolean) = this
    fun setConstantBitrateSeekingAlwaysEnabled(enabled: Boolean) = this
    fun setTsExtractorFlags(flags: Int) = this
    fun setTsExtractorTimestampSearchBytes(bytes: Int) = this
}
