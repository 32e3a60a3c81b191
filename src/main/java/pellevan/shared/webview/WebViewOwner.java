/*
 * Gives any WebView holder a teardown that detaches the bridge, stops loading, then destroys.
 */
package pellevan.shared.webview;

import android.webkit.WebView;

public interface WebViewOwner {
  WebView getWebView();

  /**
   * Each step calls getWebView anew, so it should return one view.
   */
  default void destroy() {
    getWebView().removeJavascriptInterface("Android");
    getWebView().stopLoading();
    getWebView().destroy();
  }
}
