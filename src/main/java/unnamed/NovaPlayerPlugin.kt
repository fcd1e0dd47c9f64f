/*
 * Routes the "nova_player" method channel to one controller per textureId. create builds a
 * BufferConfig from the call's arguments, opens a per-player event channel and stores the new
 * controller. Every other method looks the controller up by textureId and forwards the call to it.
 * The view factory attaches a TextureView to the controller named in its creation arguments, so a
 * player must be created before its view. Detaching from the engine disposes every controller.
 */
package unnamed

import android.content.Context
import android.view.TextureView
import androidx.media3.common.util.UnstableApi
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** The plug-in class the Flutter engine calls: it creates the players and hands each call to its player. */
@UnstableApi
class NovaPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var binding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * Keyed by the textureId that create hands out; an entry is removed only on dispose or engine
     * detach.
     */
    internal val players = HashMap<Long, NovaPlayerController>()
    /**
     * Only increases, so this plug-in instance never reuses an id.
     */
    private var nextTextureId = 0L

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        MethodChannel(binding.binaryMessenger, "nova_player").setMethodCallHandler(this)
        binding.platformViewRegistry.registerViewFactory("nova_player/view", ViewFactory())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        players.values.forEach { it.dispose() }
        players.clear()
        MethodChannel(binding.binaryMessenger, "nova_player").setMethodCallHandler(null)
        this.binding = null
    }

    /** The host activity's call when it enters or leaves picture-in-picture. */
    fun onPictureInPictureModeChanged(inPip: Boolean) {
        players.values.forEach { it.onPictureInPictureStatusChanged(inPip) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Calls that arrive before attach or after detach fail instead of touching a null binding.
        val binding = binding ?: return result.error("detached", "Plug-in is not attached", null)
        val context = binding.applicationContext
        if (call.method == "create") {
            // The first player gets 0, the next gets 1.
            val textureId = nextTextureId++
            val config = BufferConfig().apply {
                // Only arguments that are present override the BufferConfig defaults; toInt
                // truncates a Double.
                call.argument<Number>("minBufferMs")?.let { minBufferMs = it.toInt() }
                call.argument<Number>("maxBufferMs")?.let { maxBufferMs = it.toInt() }
                call.argument<Number>("bufferForPlaybackMs")?.let { bufferForPlaybackMs = it.toInt() }
                call.argument<Number>("bufferForPlaybackAfterRebufferMs")?.let { bufferForPlaybackAfterRebufferMs = it.toInt() }
                call.argument<Boolean>("preferSoftwareDecoder")?.let { preferSoftwareDecoder = it }
            }
            // textureId 3 listens on "nova_player/events3".
            val events = EventChannel(binding.binaryMessenger, "nova_player/events$textureId")
            // result is handed to the controller and is not answered here.
            players[textureId] = NovaPlayerController(context, events, textureId, config, result)
            return
        }
        // A missing textureId gives null, which matches no entry, so the call fails with
        // unknownTextureId.
        val textureId = call.argument<Number>("textureId")?.toLong()
        val player = players[textureId] ?: return result.error("unknownTextureId", "No player for textureId $textureId", null)
        when (call.method) {
            "setDataSource" -> {
                val url = call.argument<String>("url")
                // url is passed twice, and absent booleans count as false.
                player.startLoad(
                    context, url, url, call.argument("format"), result, call.argument("headers"),
                    call.argument<Boolean>("useCache") == true, call.long("startMs"), call.long("durationMs"),
                    call.long("liveOffsetMs"), call.argument("cacheKey"), call.argument("extraHeaders"),
                    call.argument("drmScheme"), call.argument("drmLicenseUrl"), call.argument<Boolean>("isLive") == true
                )
                // startLoad owns result.
                return
            }
            "play" -> player.player.play()
            "pause" -> player.player.pause()
            "getAudioTracks" -> return result.success(player.getAudioTracks())
            "setAudioTrack" -> player.setAudioTrack(call.argument<Number>("index")?.toInt() ?: -1, call.argument("name") ?: "")
            "setupNotification" -> player.setupNotification(
                context, call.argument("title") ?: "", call.argument("subtitle"), call.argument("imageUrl"),
                call.argument("notificationChannelName"), call.argument("activityName") ?: ""
            )
            "removeNotification" -> player.removeNotification()
            "dispose" -> {
                player.dispose()
                players.remove(textureId)
            }
            else -> return result.notImplemented()
        }
        // Every branch that didn't return answers null here.
        result.success(null)
    }

    /**
     * An absent number reads as 0.
     */
    private fun MethodCall.long(key: String) = argument<Number>(key)?.toLong() ?: 0L

    /** The video view: a TextureView that the player of the textureId in its arguments renders to. */
    private inner class ViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
            // An unknown or missing textureId leaves the view attached to no player.
            val controller = players[((args as Map<*, *>?)?.get("textureId") as Number?)?.toLong()]
            val view = TextureView(context)
            controller?.textureView = view
            controller?.player?.setVideoTextureView(view)
            return object : PlatformView {
                override fun getView() = view
                // Lets the controller drop this view when Flutter disposes it.
                override fun dispose() { controller?.detachTextureView(view) }
            }
        }
    }
}
