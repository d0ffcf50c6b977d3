// Stand-in for the WebView provider (Chromium, part of Android's host, which Robolectric lacks):
// a Robolectric shadow of WebChromeClient.FileChooserParams for parseResult alone, registered in
// src/test/resources/robolectric.properties.
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[] {data.getData()};
  }
}
