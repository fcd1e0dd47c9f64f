/*
 * Checks for the Fire TV feature and masks URLs for logs.
 */
package unnamed

import android.content.Context

object UrlUtils {
    /**
     * Userinfo before @ becomes ***; everything from the first ? or # onward becomes ?***.
     */
    private val CREDENTIALS = Regex("//[^/?#@]*@")
    private val QUERY = Regex("[?#].*")

    @JvmStatic
    fun isFireTv(context: Context) = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    /** [url] fit for logs: credentials and query hidden. */
    @JvmStatic
    fun redact(url: String?) = url?.replace(CREDENTIALS, "//***@")?.replace(QUERY, "?***")
}
