/*
 * Sends raw slip bytes from page JavaScript to a network printer over plain TCP. The
 * JavaScript-facing entry hands the job to a single background thread and waits a bounded time for
 * it. The worker checks host, port and payload, writes the decoded bytes to a socket and closes
 * it. Every outcome, success or failure, returns as a JSON string with an "ok" flag, plus "error"
 * text on failure.
 */
package bt.kora.counter

import android.util.Base64
import android.webkit.JavascriptInterface
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Native LAN print from Android WebView.
 * Called from POS JS via KoraAndroid.printRaw(host, port, bytesBase64).
 */
class KoraPrintBridge {
  /**
   * One thread means print jobs run one after another, so a second call waits until the first
   * socket is closed.
   */
  private val pool = Executors.newSingleThreadExecutor()

  @JavascriptInterface
  fun ping(): String = "kora-android"

  @JavascriptInterface
  fun printRaw(host: String, port: Int, base64Data: String): String {
    return try {
      // get blocks the calling bridge thread for at most 12 seconds, which covers the 4 second
      // connect plus the write; a timeout throws and is reported through jsonError.
      pool.submit(Callable { printRawBlocking(host.trim(), port, base64Data) }).get(12, TimeUnit.SECONDS)
    } catch (e: Exception) {
      jsonError(e.message ?: "LAN print failed")
    }
  }

  private fun printRawBlocking(host: String, port: Int, base64Data: String): String {
    if (host.isEmpty()) return jsonError("Printer IP missing")
    if (port !in 1..65535) return jsonError("Printer port invalid")
    val parts = host.split(".")
    if (parts.size != 4 || !parts.all { it.toIntOrNull() in 0..255 }) {
      return jsonError("Printer IP must be IPv4 (e.g. 192.168.0.3)")
    }
    val first = parts[0].toInt()
    val second = parts[1].toInt()
    // Only private-range or loopback addresses are accepted.
    val ok =
      (first == 10) ||
        (first == 172 && second in 16..31) ||
        (first == 192 && second == 168) ||
        first == 127
    if (!ok) return jsonError("Printer IP must be on the shop LAN (10/172/192.168)")
    val bytes = try {
      Base64.decode(base64Data, Base64.DEFAULT)
    } catch (_: Exception) {
      return jsonError("Bad slip data")
    }
    if (bytes.isEmpty()) return jsonError("No slip bytes")
    var socket: Socket? = null
    return try {
      socket = Socket()
      // The connect attempt gives up after 4000 ms and goes to the catch branch below.
      socket.connect(InetSocketAddress(host, port), 4000)
      socket.soTimeout = 8000
      val out = socket.getOutputStream()
      out.write(bytes)
      out.flush()
      JSONObject().put("ok", true).toString()
    } catch (e: Exception) {
      jsonError("Connect $host:$port — ${e.message ?: "failed"}")
    } finally {
      // Closing in finally releases the socket on every path, and a failure while closing leaves
      // the returned result unchanged.
      try {
        socket?.close()
      } catch (_: Exception) {}
    }
  }

  fun shutdown() = pool.shutdown()

  private fun jsonError(msg: String): String =
    JSONObject().put("ok", false).put("error", msg).toString()
}
