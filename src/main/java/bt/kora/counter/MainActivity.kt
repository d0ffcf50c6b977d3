/*
 * Hosts the point-of-sale web app in a WebView and connects it to the device. onCreate configures
 * the view and exposes the print bridge to page script as KoraAndroid. It also installs clients
 * that keep app links inside, pass print intents and foreign links to other apps, and answer
 * file-picker and permission requests. A pending file-chooser callback is held in a field between
 * onShowFileChooser and onActivityResult. WebView state is saved and restored when the activity is
 * recreated, and the bridge's thread is shut down on destroy.
 */
package bt.kora.counter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

  companion object {
    private const val POS_URL = "https://counter.example/pos"
    /**
     * Request code that onActivityResult uses to recognise a file-chooser result.
     */
    private const val FILE_CHOOSER = 1001
  }

  private lateinit var webView: WebView
  private val printBridge = KoraPrintBridge()
  /**
   * The page's pending chooser callback, or null when no chooser is open.
   */
  private var fileCallback: ValueCallback<Array<Uri>>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    webView = findViewById(R.id.webview)
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      mediaPlaybackRequiresUserGesture = false
      mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      cacheMode = WebSettings.LOAD_DEFAULT
      setSupportZoom(false)
      builtInZoomControls = false
      displayZoomControls = false
      textZoom = 100
      useWideViewPort = true
      loadWithOverviewMode = true
      // The appended token lets the web app tell from the user agent that it runs inside this
      // shell.
      userAgentString = userAgentString + " KoraAndroid/" + BuildConfig.VERSION_NAME
    }
    // The bridge's @JavascriptInterface methods become callable from page script as
    // window.KoraAndroid.
    webView.addJavascriptInterface(printBridge, "KoraAndroid")
    webView.setWebViewClient(
      object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          val uri = request.url ?: return false
          val scheme = (uri.scheme ?: "").lowercase()
          // intent: and rawbt: URLs never load in the WebView, because openExternalPrintIntent
          // always returns true.
          if (scheme == "intent" || scheme == "rawbt") {
            return openExternalPrintIntent(uri.toString())
          }
          // tel: and mailto: have no host, so they get "", which is never an app host, and go to
          // an external VIEW intent; other hostless URIs return false and load in the WebView.
          val host = uri.host ?: if (scheme == "tel" || scheme == "mailto") "" else return false
          if (isAppHost(host)) {
            return false
          }
          try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
          } catch (_: Exception) {}
          // Returns true even when no app handled the link, so the WebView stays on the current
          // page.
          return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
          super.onPageFinished(view, url)
          // Runs after every page load, setting a flag and keeping any existing window.KoraAndroid
          // object.
          view?.evaluateJavascript(
            "(function(){try{window.__KORA_ANDROID__=true;window.KoraAndroid=window.KoraAndroid||{};}catch(e){}})();",
            null,
          )
        }
      },
    )
    webView.setWebChromeClient(
      object : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest?) {
          // Grants exactly the resources the page asked for, without prompting the user.
          request?.grant(request.resources)
        }

        override fun onShowFileChooser(
          webView: WebView?,
          filePathCallback: ValueCallback<Array<Uri>>?,
          fileChooserParams: FileChooserParams?,
        ): Boolean {
          // An earlier pending callback is answered with null before it is replaced.
          fileCallback?.onReceiveValue(null)
          fileCallback = filePathCallback
          // createIntent builds the picker from the page's accept settings; without params the
          // fallback accepts any openable file.
          val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
          }
          try {
            startActivityForResult(intent, FILE_CHOOSER)
          } catch (_: Exception) {
            // When no picker can start, the callback is dropped and false tells the WebView that
            // no chooser was shown.
            fileCallback = null
            return false
          }
          return true
        }

        override fun getDefaultVideoPoster() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
      },
    )

    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Back walks the WebView history first and closes the activity only when there is none.
          if (webView.canGoBack()) {
            webView.goBack()
          } else {
            finish()
          }
        }
      },
    )

    val startUri = intent?.data
    // A launch link is used only if it is http or https on an app host; any other link falls back
    // to POS_URL.
    val startUrl = if (startUri != null && isAppUri(startUri)) startUri.toString() else POS_URL
    // On recreation the saved history and page are restored instead of loading the start URL
    // again.
    if (savedInstanceState == null) {
      webView.loadUrl(startUrl)
    } else {
      webView.restoreState(savedInstanceState)
    }
  }

  private fun isAppHost(host: String): Boolean {
    val h = host.lowercase()
    // Matches the app domain, any of its subdomains, or the local machine, ignoring case.
    return h == "counter.example" || h.endsWith(".counter.example") || h == "localhost" || h == "127.0.0.1"
  }

  private fun isAppUri(uri: Uri): Boolean {
    val scheme = (uri.scheme ?: "").lowercase()
    if (scheme != "http" && scheme != "https") return false
    val host = uri.host ?: return false
    return isAppHost(host)
  }

  // RawBT / intent: — open their app for Bluetooth ESC/POS.
  private fun openExternalPrintIntent(uri: String): Boolean {
    try {
      // URI_INTENT_SCHEME parses intent: syntax into an Intent; a missing target app shows the
      // toast, other errors are ignored.
      startActivity(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME))
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(
        this,
        "Install RawBT for Bluetooth printers — or use LAN Epson (built-in TCP).",
        Toast.LENGTH_LONG,
      ).show()
    } catch (_: Exception) {}
    return true
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    webView.saveState(outState)
  }

  override fun onDestroy() {
    // Shuts down the print thread before the activity goes away.
    printBridge.shutdown()
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != FILE_CHOOSER) return
    // parseResult gives the chosen Uris, or null on cancel, and clearing the field lets the next
    // chooser start fresh.
    val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
    fileCallback?.onReceiveValue(result)
    fileCallback = null
  }
}
