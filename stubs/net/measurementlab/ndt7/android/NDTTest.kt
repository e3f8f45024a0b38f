// Stand-in for net.measurementlab.ndt7.android.NDTTest (m-lab ndt7 Android client, not served): an ndt7 speed
// test over OkHttp WebSockets. It asks the locate service for a server (system property ndt7.locate.url,
// default M-Lab's), then downloads for as long as the server sends and uploads for ten seconds, reporting
// the bytes moved over the time taken, and the server's own measurements.
package net.measurementlab.ndt7.android

import com.google.gson.Gson
import com.google.gson.JsonParser

import net.measurementlab.ndt7.android.models.AppInfo
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.Measurement

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

abstract class NDTTest(httpClient: OkHttpClient? = null) {

    enum class TestType(val path: String) {
        UPLOAD("/ndt/v7/upload"), DOWNLOAD("/ndt/v7/download"), DOWNLOAD_AND_UPLOAD("")
    }

    private val client = httpClient ?: OkHttpClient.Builder().readTimeout(15, TimeUnit.SECONDS).build()
    private val gson = Gson()

    open fun onMeasurementDownloadProgress(measurement: Measurement) {}
    open fun onMeasurementUploadProgress(measurement: Measurement) {}
    open fun onDownloadProgress(clientResponse: ClientResponse) {}
    open fun onUploadProgress(clientResponse: ClientResponse) {}
    open fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: TestType) {}

    /** Runs the test on the calling thread; download first when both are asked for. */
    fun startTest(testType: TestType) {
        val urls = try {
            locate()
        } catch (e: Exception) {
            if (testType != TestType.UPLOAD) onFinished(null, e, TestType.DOWNLOAD)
            if (testType != TestType.DOWNLOAD) onFinished(null, e, TestType.UPLOAD)
            return
        }
        if (testType != TestType.UPLOAD) run(urls, TestType.DOWNLOAD)
        if (testType != TestType.DOWNLOAD) run(urls, TestType.UPLOAD)
    }

    private fun locate(): Map<String, String> {
        val url = System.getProperty("ndt7.locate.url", "https://locate.measurementlab.net/v2/nearest/ndt/ndt7")!!
        val body = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        val result = JsonParser.parseString(body).asJsonObject.getAsJsonArray("results")[0].asJsonObject
        return result.getAsJsonObject("urls").entrySet().associate { it.key to it.value.asString }
    }

    private fun run(urls: Map<String, String>, type: TestType) {
        val url = urls.entries.sortedByDescending { it.key.startsWith("wss") }
            .firstOrNull { it.key.endsWith(type.path) }?.value
        if (url == null) {
            onFinished(null, IllegalStateException("no server for ${type.path}"), type)
            return
        }
        val test = type.name.lowercase()
        val start = System.nanoTime()
        var bytes = 0.0
        var lastReport = start
        var error: Throwable? = null
        val done = CountDownLatch(1)
        fun response() = ClientResponse(AppInfo((System.nanoTime() - start) / 1000, bytes), test = test)
        fun report(force: Boolean = false) {
            val now = System.nanoTime()
            if (force || now - lastReport > REPORT_NANOS) {
                lastReport = now
                if (type == TestType.DOWNLOAD) onDownloadProgress(response()) else onUploadProgress(response())
            }
        }

        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", PROTOCOL).build()
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (type == TestType.DOWNLOAD) bytes += text.length
                val m = gson.fromJson(text, Measurement::class.java)
                if (type == TestType.DOWNLOAD) onMeasurementDownloadProgress(m) else onMeasurementUploadProgress(m)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                received(bytes.size)
            }

            private fun received(n: Int) {
                bytes += n
                report()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                done.countDown()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                error = t
                done.countDown()
            }
        })

        try {
            if (type == TestType.UPLOAD) upload(socket, start) { sent -> bytes = sent; report() }
            done.await(MAX_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            socket.cancel()
            onFinished(response(), e, type)
            throw e
        }
        socket.cancel()
        report(true)
        onFinished(response(), error, type)
    }

    /** Sends random messages for ten seconds, growing them as the link keeps up; sent gets the bytes gone out. */
    private fun upload(socket: WebSocket, start: Long, sent: (Double) -> Unit) {
        var message = Random.nextBytes(MIN_MESSAGE).toByteString()
        var queued = 0.0
        while (System.nanoTime() - start < UPLOAD_NANOS) {
            if (socket.queueSize() < MAX_QUEUED) {
                if (!socket.send(message)) break
                queued += message.size
                if (message.size < MAX_MESSAGE && queued >= 16.0 * message.size) {
                    message = Random.nextBytes(message.size * 2).toByteString()
                }
            } else {
                Thread.sleep(1)
            }
            sent(queued - socket.queueSize())
        }
        socket.close(1000, null)
    }

    companion object {
        private const val PROTOCOL = "net.measurementlab.ndt.v7"
        private const val MIN_MESSAGE = 1 shl 13
        private const val MAX_MESSAGE = 1 shl 20
        private const val MAX_QUEUED = 4L shl 20
        private val REPORT_NANOS = TimeUnit.MILLISECONDS.toNanos(250)
        private val UPLOAD_NANOS = TimeUnit.SECONDS.toNanos(10)
        private const val MAX_SECONDS = 15L
    }
}
