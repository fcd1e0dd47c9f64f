/*
 * Gives each test class a fresh plug-in attached to stub Flutter classes, plus a local HTTP server
 * whose responses come from served. Its helpers send method calls, collect answers and events, and
 * run the players' load executors and Robolectric's main looper. The usual order is create(),
 * which listens on the new player's event channel, then serve() for a body, then load() or call().
 * Their settle() lets the background load, and what it posted to the main thread, finish before
 * assertions.
 */
package unnamed

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Does the Flutter engine's part for the tests: attaches the plug-in, calls it, listens, serves media over HTTP. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginTest {
    val app = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val views = PlatformViewRegistry()
    /**
     * Attaching at construction registers the plug-in's handlers on the stub messenger before any
     * test body runs.
     */
    val plugin = NovaPlayerPlugin().apply { onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger, views)) }
    val events = ArrayList<Any?>()
    /**
     * Tests write this map while the HTTP server reads it on its own thread, hence a concurrent
     * map.
     */
    val served = ConcurrentHashMap<String, ByteArray>()
    /** Each request the server got: method and path, then its headers. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, List<String>>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}" to exchange.requestHeaders.toMap())
            val body = served[exchange.requestURI.path]
            // A length of -1 tells the JDK server there is no body, so a path absent from served
            // gets a bodiless 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /** A result that adds each answer to [answers]: the value, "error <code>" or "notImplemented". */
    fun resultInto(answers: MutableList<Any?>) = object : MethodChannel.Result {
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add("error $errorCode") }
        override fun notImplemented() { answers.add("notImplemented") }
    }

    fun send(method: String, vararg args: Pair<String, Any?>): List<Any?> {
        val answers = ArrayList<Any?>()
        // Fails with a null-pointer error if the plug-in has not registered the nova_player
        // channel.
        messenger.methodHandlers["nova_player"]!!.onMethodCall(MethodCall(method, mapOf(*args)), resultInto(answers))
        return answers
    }

    /** Calls [method], lets the loads finish and returns the one answer. */
    fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        val answers = send(method, *args)
        settle()
        // A method that answers twice, or has not answered by the end of settle(), fails here.
        assertEquals(1, answers.size)
        return answers[0]
    }

    fun listen(textureId: Long) = messenger.streamHandlers["nova_player/events$textureId"]!!.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("$errorCode: $errorMessage") }
        override fun endOfStream() {}
    })

    fun create(listen: Boolean = true): Long =
        ((call("create") as Map<*, *>)["textureId"] as Long).also { if (listen) listen(it) }

    fun controller(textureId: Long) = plugin.players[textureId]!!

    fun load(textureId: Long, url: String, vararg args: Pair<String, Any?>) =
        call("setDataSource", "textureId" to textureId, "url" to url, *args)

    /** Waits for the players' load threads and runs what they posted to the main looper. */
    fun settle() = repeat(3) {
        // Waiting on an empty task holds until that executor reaches it; runCatching skips
        // executors already shut down by dispose. Three rounds cover main-thread work that queues
        // further loads.
        plugin.players.values.forEach { runCatching { it.executor.submit {}.get() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main looper's clock run [ms] in steps of 100 ms. */
    fun advance(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        settle()
    }

    /**
     * Error strings and other non-map events are skipped.
     */
    fun named(name: String) = events.filter { (it as? Map<*, *>)?.get("event") == name }.map { it as Map<*, *> }

    fun serve(path: String, text: String): String {
        served[path] = text.toByteArray()
        return base + path
    }

    /**
     * Holds one 2-second segment for every two seconds, rounding down, so playlist(5) holds two
     * segments, 4 s. With ended false the end tag is left out, as in a live playlist.
     */
    fun playlist(seconds: Int, ended: Boolean = true, head: String = "") =
        "#EXTM3U\n$head" + "#EXTINF:2.0,\nseg.ts\n".repeat(seconds / 2) + if (ended) "#EXT-X-ENDLIST\n" else ""
}
