/*
 * The offerwall's screen, opened by OfferwallManagerImpl.show with the placement and the no-ads
 * flag as extras. Its web view (layout sk_offerwall) loads the offerwall page, the progress shows
 * until the page is loaded, and the back button closes the screen. The page is served by the host
 * of the offerwall's rewards, https://offer.example/offerwall, and learns from its query whom it
 * shows: the rewards request's appKey, idfa and idfv, and the extras' placement and no_ads. When
 * the screen goes, the manager may show the offerwall again.
 */
package pellevan.saykit.feature.offerwall

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.HttpUrl
import pellevan.saykit.R
import pellevan.saykit.internal.ServiceLocator

class OfferwallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sk_offerwall)
        val progress = findViewById<View>(R.id.sk_progress)!!
        val webView = findViewById<WebView>(R.id.sk_web_view)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
            }
        }
        findViewById<View>(R.id.sk_back_button)!!.setOnClickListener { finish() }
        webView.loadUrl(pageUrl().toString())
    }

    private fun pageUrl(): HttpUrl {
        val url = HttpUrl.Builder().scheme("https").host("offer.example").addPathSegment("offerwall")
            .addQueryParameter("appKey", ServiceLocator.appKey.value)
            .addQueryParameter("idfa", ServiceLocator.advertisingId.value)
            .addQueryParameter("idfv", ServiceLocator.deviceId.value)
            .addQueryParameter("placement", intent.getStringExtra("placement"))
            .addQueryParameter("no_ads", intent.getBooleanExtra("no_ads", false).toString())
            .build()
        return ServiceLocator.interceptorHolder.redirect(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            ServiceLocator.offerwallManager.onClosed()
        }
    }
}
