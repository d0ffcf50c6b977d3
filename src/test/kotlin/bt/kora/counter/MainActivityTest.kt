/*
 * Robolectric tests that start MainActivity with a launch intent and check its WebView through
 * Robolectric shadows. They cover the WebView settings and first URL, which deep links are
 * accepted, state restore on recreate, and how the WebViewClient routes links and marks the page
 * when it finishes loading. They also cover the "KoraAndroid" JavaScript bridge's ping and raw TCP
 * print, the WebChromeClient's permission, file chooser and video poster handling, and back
 * navigation. Each test builds a fresh activity through start(), then reads the clients and the
 * bridge back from the shadow of the WebView found by R.id.webview.
 */
package bt.kora.counter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val pos = "https://counter.example/pos"
  private val cart = "$pos/cart"

  /**
   * A null data argument gives an ACTION_MAIN intent with no URI, which the tests expect to load
   * pos; setup() drives the activity through create, start and resume before returning the
   * controller.
   */
  private fun start(data: String? = null) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN, data?.let(Uri::parse))).setup()

  private fun web(activity: Activity): WebView = activity.findViewById(R.id.webview)

  /**
   * Only the URL varies between calls, so shouldOverrideUrlLoading decides on the URL alone: every
   * request is a main-frame GET with a gesture and no redirect.
   */
  private fun request(url: String) =
    object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }

  /**
   * The cast throws if the object registered under "KoraAndroid" is not a KoraPrintBridge.
   */
  private fun bridge() = shadowOf(web(start().get())).getJavascriptInterface("KoraAndroid") as KoraPrintBridge

  @Test
  fun launchSetsUpWebViewAndLoadsPos() {
    val web = web(start().get())
    with(web.settings) {
      assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled && useWideViewPort && !supportZoom())
      assertEquals(100, textZoom)
      // The suffix is appended to the default agent string, so this assertion must change with the
      // app's version string.
      assertTrue(userAgentString.endsWith(" KoraAndroid/0.1.34"))
    }
    assertEquals(pos, shadowOf(web).lastLoadedUrl)
  }

  @Test
  fun deepLinkOpensOnlyAppHostsOverHttp() {
    val link = "http://shop.counter.example/x"
    assertEquals(link, shadowOf(web(start(link).get())).lastLoadedUrl)
    // Both are refused and fall back to pos: the first host only ends with the app host's text,
    // and the second uses a non-http scheme; the shop subdomain above is accepted even over plain
    // http.
    for (other in listOf("https://counter.example.evil/pos", "ftp://counter.example/pos")) {
      assertEquals(pos, shadowOf(web(start(other).get())).lastLoadedUrl)
    }
  }

  @Test
  fun recreateRestoresStateInsteadOfReloading() {
    val controller = start()
    shadowOf(web(controller.get())).pushEntryToHistory(cart)
    // If the activity reloaded pos on create instead of restoring the saved WebView state, url
    // would be pos rather than cart.
    controller.recreate()
    assertEquals(cart, web(controller.get()).url)
  }

  @Test
  fun linksToOtherHostsOpenAnotherApp() {
    val activity = start().get()
    val client = shadowOf(web(activity)).webViewClient
    // False lets the WebView load the page itself; only the foreign host returns true and is
    // handed out as ACTION_VIEW.
    assertFalse(client.shouldOverrideUrlLoading(web(activity), request(cart)))
    assertFalse(client.shouldOverrideUrlLoading(web(activity), request("about:blank")))
    assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://maps.example/x")))
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("https://maps.example/x", started.dataString)
  }

  @Test
  fun printLinksGoToRawBtOrToastWhenMissing() {
    val activity = start().get()
    val client = shadowOf(web(activity)).webViewClient
    val link = "intent:#Intent;scheme=rawbt;package=rawbt.app;S.x=1;end"
    assertTrue(client.shouldOverrideUrlLoading(web(activity), request(link)))
    // Intent does not override equals, so the expected and started intents are compared through
    // their URI strings.
    assertEquals(Intent.parseUri(link, Intent.URI_INTENT_SCHEME).toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
    // From here on, startActivity throws when no activity resolves the intent, which drives the
    // rawbt: link into the toast path.
    shadowOf(activity.application).checkActivities(true)
    assertTrue(client.shouldOverrideUrlLoading(web(activity), request("rawbt:base64,AAA=")))
    assertEquals("Install RawBT for Bluetooth printers — or use LAN Epson (built-in TCP).", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun pageFinishedMarksAndroid() {
    val web = web(start().get())
    shadowOf(web).webViewClient.onPageFinished(web, pos)
    val script = shadowOf(web).lastEvaluatedJavascript
    assertTrue(script.contains("window.__KORA_ANDROID__=true;window.KoraAndroid=window.KoraAndroid||{};"))
  }

  @Test
  fun bridgeAnswersPing() {
    assertEquals("kora-android", bridge().ping())
  }

  @Test
  fun printRawSendsSlipToPrinter() {
    val slip = byteArrayOf(0x1b, 0x40, 0x4b, 0x0a)
    // Port 0 binds any free loopback port. The connection waits in the backlog of 1 until accept,
    // and readBytes returns only after printRaw closes its socket. The padded host also checks
    // that printRaw trims it.
    ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
      assertEquals("""{"ok":true}""", bridge().printRaw(" 127.0.0.1 ", printer.localPort, Base64.encodeToString(slip, 0)))
      printer.accept().use { assertArrayEquals(slip, it.getInputStream().readBytes()) }
    }
  }

  @Test
  fun printRawRefusesBadInput() {
    val bridge = bridge()
    val slip = "AQ=="
    // The socket is closed again at once, so connecting to this port is expected to be refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    fun error(host: String, port: Int, data: String = slip) =
      JSONObject(bridge.printRaw(host, port, data)).run {
        assertFalse(getBoolean("ok"))
        getString("error")
      }
    assertEquals("Printer IP missing", error(" ", 9100))
    assertEquals("Printer port invalid", error("10.0.0.5", 65536))
    assertTrue(error("10.0.0.256", 9100).startsWith("Printer IP must be IPv4"))
    assertTrue(error("172.32.0.5", 9100).startsWith("Printer IP must be on the shop LAN"))
    assertEquals("Bad slip data", error("172.16.0.5", 9100, "A"))
    assertEquals("No slip bytes", error("192.168.0.5", 9100, ""))
    assertTrue(error("127.0.0.1", closedPort).startsWith("Connect 127.0.0.1:$closedPort"))
  }

  @Test
  fun cameraAndMicrophoneRequestsAreGranted() {
    val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
    var granted: Array<String>? = null
    shadowOf(web(start().get())).webChromeClient.onPermissionRequest(
      object : PermissionRequest() {
        override fun getOrigin() = Uri.parse(pos)
        override fun getResources() = asked
        // Grant records exactly what was granted, and the test needs it to equal the requested
        // pair.
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() {}
      },
    )
    assertArrayEquals(asked, granted)
  }

  @Test
  fun fileInputPicksAndReturnsFile() {
    val activity = start().get()
    val chrome = shadowOf(web(activity)).webChromeClient
    val results = mutableListOf<List<Uri>?>()
    val callback = ValueCallback<Array<Uri>> { results += it?.toList() }
    assertTrue(chrome.onShowFileChooser(web(activity), callback, null))
    // A second chooser opened while the first is pending first answers the earlier callback with
    // null, which is why results starts with null.
    assertTrue(chrome.onShowFileChooser(web(activity), callback, null))
    val started = shadowOf(activity).nextStartedActivityForResult
    // The activity must check this same request code when the result comes back.
    assertEquals(1001, started.requestCode)
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
    assertEquals("*/*", started.intent.type)
    assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE))
    val file = Uri.parse("content://files/slip.png")
    // The result goes through onActivityResult and FileChooserParams.parseResult to the pending
    // callback as a one-item array.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
    assertEquals(listOf(null, listOf(file)), results)
    shadowOf(activity.application).checkActivities(true)
    // Once GET_CONTENT resolves to nothing, the call must return false so the WebView cancels the
    // chooser itself.
    assertFalse(chrome.onShowFileChooser(web(activity), callback, null))
  }

  @Test
  fun videoPosterIsOnePixel() {
    val poster = shadowOf(web(start().get())).webChromeClient.defaultVideoPoster!!
    assertEquals(1 to 1, poster.width to poster.height)
  }

  @Test
  fun backGoesBackThenCloses() {
    val activity = start().get()
    // With two history entries canGoBack is true, so the first back press calls goBack; after that
    // nothing is left, and the second press finishes the activity.
    listOf(pos, cart).forEach(shadowOf(web(activity))::pushEntryToHistory)
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(web(activity)).goBackInvocations)
    assertFalse(activity.isFinishing)
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
