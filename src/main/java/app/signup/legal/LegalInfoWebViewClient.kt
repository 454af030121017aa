package app.signup.legal

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** Adds the stylesheet at cssUrl to each page the fragment's WebView loads. */
class LegalInfoWebViewClient(
    private val cssUrl: String,
    private val webView: WebView,
    private val fragment: Fragment
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // A page can finish after the fragment has left the screen
        if (fragment.isAdded) webView.evaluateJavascript(
            "var l=document.createElement('link');l.rel='stylesheet';l.href='$cssUrl';document.head.appendChild(l);",
            null
        )
    }
}
