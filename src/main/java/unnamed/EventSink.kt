package unnamed

import io.flutter.plugin.common.EventChannel

/** The controller's event sink: forwards to Flutter's sink once Dart listens, and holds what comes before. */
class EventSink {
    private var delegate: EventChannel.EventSink? = null
    private val pending = ArrayList<(EventChannel.EventSink) -> Unit>()

    fun setDelegate(delegate: EventChannel.EventSink?) {
        this.delegate = delegate
        if (delegate != null) {
            pending.forEach { it(delegate) }
            pending.clear()
        }
    }

    fun success(event: Any?) = send { it.success(event) }

    fun error(code: String, message: String?, details: Any?) = send { it.error(code, message, details) }

    private fun send(event: (EventChannel.EventSink) -> Unit) {
        delegate?.let(event) ?: pending.add(event)
    }
}
