package unnamed

import io.flutter.plugin.common.EventChannel

/** Hands Flutter's sink to the controller's [EventSink] while Dart listens. */
class EventStreamHandler(private val controller: NovaPlayerController) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) = controller.eventSink.setDelegate(events)

    override fun onCancel(arguments: Any?) = controller.eventSink.setDelegate(null)
}
