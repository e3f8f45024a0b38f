/*
 * Base for health checks, where start() wraps a subclass's check() with listener notifications and
 * skips the check when there is no transport or the internet is unreachable.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import java.io.IOException

abstract class HealthCheck<T>(
  protected val context: Context,
  protected val networkTransport: WixiNetworkTransport,
  protected val listener: HealthCheckListener
) {
  @Throws(IOException::class, InterruptedException::class)
  protected abstract fun check()
  protected abstract fun postData(data: T)
  abstract val description: String

  /**
   * onComplete is raised from finally, so it follows every onStart, including skipped and failed
   * runs; exceptions from check() are logged and not rethrown.
   */
  fun start() {
    listener.onStart(this)

    try {
      if (!networkTransport.hasTransport() || !networkTransport.isInternetReachable()) {
        return
      }

      check()
    } catch (e: Exception) {
        log("Failed to perform health check and post data => ${e.message}")
      SdkLogs.i(description, "encountered exception", e)
    } finally {
      listener.onComplete(this)
    }
  }

  protected fun publishUpdate(data: String) {
    listener.onUpdate(this, data)
  }

  protected fun log(message: String) {
    SdkLogs.i(description, message)
  }
}
