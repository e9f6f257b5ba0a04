/*
 * Stand-in for the settings server and the video server (neither can be had): serves the files of
 * one folder over HTTP on this machine's loopback address at a free port. "Range: bytes=N-" gets
 * 206 with the rest of the file, or 416 from the end on; a file it does not have gets 404. Bodies
 * go out in 4 KB pieces 20 ms apart, like a slow link, so that a download can be paused halfway.
 * Each request is kept in [requests] and handed to [onRequest]. Like some real servers, it can
 * ignore Range (200 with the whole file) and send bodies chunked, with no length.
 */
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StandInServer(private val root: File, private val onRequest: (String) -> Unit = {}) : Closeable {
    /** "GET /path?query", with " Range: ..." when one was sent. */
    val requests = CopyOnWriteArrayList<String>()
    @Volatile var honoursRange = true
    @Volatile var sendsLength = true

    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                serve(exchange)
            } catch (e: IOException) {
                // the client went away (a paused download cancels its call)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val asked = exchange.requestHeaders.getFirst("Range")
        val request = "${exchange.requestMethod} ${exchange.requestURI}" + (asked?.let { " Range: $it" } ?: "")
        val range = asked?.takeIf { honoursRange }
        requests += request
        onRequest(request)
        val file = File(root, exchange.requestURI.path)
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val length = file.length()
        val start = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLong() } ?: 0L
        if (range != null && start >= length) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (range != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $start-${length - 1}/$length")
        }
        val bodyLength = length - start
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (bodyLength == 0L) -1 else if (sendsLength) bodyLength else 0)
        file.inputStream().use { input ->
            input.skip(start)
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                exchange.responseBody.flush()
                Thread.sleep(20)
            }
        }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}
