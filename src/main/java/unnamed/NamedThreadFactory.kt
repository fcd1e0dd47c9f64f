package unnamed

import java.util.concurrent.ThreadFactory

/** Names the controller's load thread, so it can be told apart in logs and traces. */
class NamedThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, "NovaPlayerLoad").apply { isDaemon = true }
}
