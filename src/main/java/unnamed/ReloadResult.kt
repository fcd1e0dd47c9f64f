package unnamed

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/** The answer to a soft reload's load, which no Flutter call waits for: it logs how the reload ended. */
class ReloadResult(private val reason: String) : MethodChannel.Result {
    override fun success(result: Any?) {
        Log.i(TAG, "SoftReload loaded reason=$reason")
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Log.w(TAG, "SoftReload failed reason=$reason: $errorCode $errorMessage")
    }

    override fun notImplemented() {
        Log.w(TAG, "SoftReload not implemented reason=$reason")
    }

    private companion object {
        const val TAG = "NovaMedia3"
    }
}
