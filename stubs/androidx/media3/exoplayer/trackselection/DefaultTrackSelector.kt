// Stand-in for media3's track selector (androidx.media3.exoplayer.trackselection): it maps the
// tracks a read gave to a video and an audio renderer and keeps overrides and disabled types. The
// selected format of a type is its overridden track, else its first track; the preferences are
// taken and not used. New parameters reach the selected formats on the main looper's next turn,
// as a real player applies them later on its playback thread.
package androidx.media3.exoplayer.trackselection

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.source.TrackGroupArray

class DefaultTrackSelector(context: Context) {
    class Parameters internal constructor(
        internal val overrides: Map<TrackGroup, TrackSelectionOverride>,
        internal val disabledTrackTypes: Set<Int>
    ) {
        fun buildUpon() = Builder(this)

        class Builder internal constructor(parameters: Parameters) {
            private val overrides = HashMap(parameters.overrides)
            private val disabledTrackTypes = HashSet(parameters.disabledTrackTypes)

            fun setPreferredVideoMimeTypes(vararg mimeTypes: String) = this
            fun setPreferredAudioMimeTypes(vararg mimeTypes: String) = this
            fun setAllowVideoMixedMimeTypeAdaptiveness(allow: Boolean) = this
            fun setAllowMultipleAdaptiveSelections(allow: Boolean) = this
            fun setAllowInvalidateSelectionsOnRendererCapabilitiesChange(allow: Boolean) = this
            fun setIgnoredTextSelectionFlags(flags: Int) = this
            fun setPreferredTextLanguage(language: String?) = this
            fun setTrackTypeDisabled(trackType: Int, disabled: Boolean) =
                apply { if (disabled) disabledTrackTypes.add(trackType) else disabledTrackTypes.remove(trackType) }
            fun clearOverridesOfType(trackType: Int) = apply { overrides.keys.removeAll { it.type == trackType } }
            fun addOverride(override: TrackSelectionOverride) = apply { overrides[override.mediaTrackGroup] = override }
            fun build() = Parameters(HashMap(overrides), HashSet(disabledTrackTypes))
        }
    }

    class MappedTrackInfo internal constructor(private val trackGroups: List<TrackGroupArray>) {
        val rendererCount get() = trackGroups.size
        fun getRendererType(rendererIndex: Int) = RENDERER_TYPES[rendererIndex]
        fun getTrackGroups(rendererIndex: Int) = trackGroups[rendererIndex]
    }

    private var groups = emptyList<TrackGroup>()
    var parameters = Parameters(emptyMap(), emptySet())
        private set
    var currentMappedTrackInfo: MappedTrackInfo? = null
        private set

    fun buildUponParameters() = parameters.buildUpon()

    private var applied = parameters
    private val handler = Handler(Looper.getMainLooper())

    fun setParameters(builder: Parameters.Builder) {
        parameters = builder.build()
        handler.post { applied = parameters }
    }

    /** Takes the tracks the player read; the player stand-in calls it. */
    internal fun setTracks(groups: List<TrackGroup>) {
        this.groups = groups
        currentMappedTrackInfo = MappedTrackInfo(RENDERER_TYPES.map { type ->
            TrackGroupArray(*groups.filter { it.type == type }.toTypedArray())
        })
    }

    internal fun selectedFormat(trackType: Int): Format? {
        if (trackType in applied.disabledTrackTypes) return null
        val ofType = groups.filter { it.type == trackType }
        ofType.firstNotNullOfOrNull { applied.overrides[it] }?.let { return it.mediaTrackGroup.getFormat(it.trackIndex) }
        return ofType.firstOrNull()?.getFormat(0)
    }

    private companion object {
        val RENDERER_TYPES = listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
    }
}
