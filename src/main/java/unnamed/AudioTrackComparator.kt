package unnamed

/** Orders audio track maps by their "id": ascending for [direction] 1, descending for -1. */
class AudioTrackComparator(private val direction: Int) : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>) =
        direction * (a["id"] as Number).toInt().compareTo((b["id"] as Number).toInt())
}
