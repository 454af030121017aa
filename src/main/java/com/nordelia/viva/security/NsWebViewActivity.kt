/*
 * Shows the insurance portal in a WebView and picks the page from the intent's "type" extra:
 * recharge, onBoarding or claim. Each page is built into a portal URL that carries the homix uid,
 * plus the AlarmState token for recharge and claim. Type "ihd" only wires up the back button and
 * loads nothing, and any other type finishes the activity. A WebViewClient keeps navigation inside
 * the portal, sends PDFs and mailto links to other apps, and closes the screen when the portal
 * signals a close or ok action. For claims, the page's file chooser opens a system image picker,
 * and its result comes back through onActivityResult to the stored callback.
 */
package com.nordelia.viva.security

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.enel.mobile.nexo.R
import com.nordelia.viva.MainActivity
import com.nordelia.viva.security.repository.OnBoardingBody

class NsWebViewActivity : FragmentActivity() {
    /**
     * The pending answer for the page's file chooser. It is set when the chooser opens and cleared
     * after the picker result is delivered.
     */
    private var multiFileCallback: ValueCallback<Array<Uri>>? = null
    private var singleFileCallback: ValueCallback<Uri>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance)

        // Read before any WebView setup, because the ihd case returns early without touching the
        // WebView.
        val type = intent.getStringExtra("type")

        if (type == "ihd") {
            findViewById<ImageButton>(R.id.btnBack)?.setOnClickListener(::onBackClicked)
            return
        }

        // If the layout has no wvInsurance view, the activity stays open with nothing loaded.
        val webView = findViewById<WebView>(R.id.wvInsurance) ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.builtInZoomControls = false
        webView.settings.domStorageEnabled = true
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // Remote debugging follows the app's debuggable flag, so it is on only in debuggable
        // builds.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                if (url == null)
                    return

                // The portal signals it is done by starting a portal URL that contains
                // nsr_action:close or nsr_action:ok anywhere. For example, a portal URL ending in
                // #nsr_action:ok marks the alarm state as loading, subscribes MainActivity to
                // alarm commands and closes this screen.
                if (url.startsWith("https://insurance-portal.example/app/") && (url.contains("nsr_action:close") || url.contains(
                        "nsr_action:ok"
                    ))
                ) {
                    AlarmState.getOrCreate().setLoading(true)
                    AlarmState.getOrCreate()
                        .subscribeAlarmCommands(MainActivity.getInstance())
                    finish()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A missing request or URL falls back to the default handling.
                if (request == null)
                    return super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)

                val currentUrl = request.url ?: return super.shouldOverrideUrlLoading(view, request)
                val urlStr = currentUrl.toString()

                // Any URL that contains .pdf anywhere, query included, opens in an outside viewer;
                // returning true keeps the WebView from loading it.
                if (urlStr.contains(".pdf")) {
                    startActivity(Intent(Intent.ACTION_VIEW, currentUrl))
                    return true
                }
                // A mailto link becomes an ACTION_SEND chooser. Everything after the mailto:
                // prefix, including any query, is passed as the single recipient.
                if (urlStr.startsWith("mailto:")) {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/html"
                    sendIntent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(urlStr.replace("mailto:", ""))
                    )
                    val selector = Intent.createChooser(
                        sendIntent, getString(R.string.einsurance_send_email)
                    )
                    startActivity(selector)
                    return true
                }
                // pages outside the insurance portal are not loaded
                return !urlStr.startsWith("https://insurance-portal.example/app/") || super.shouldOverrideUrlLoading(
                    view,
                    request
                )
            }
        }

        // Each page loader catches its own failures, shows a toast and finishes.
        when (type) {
            "recharge" -> {
                loadRechargePage()
            }
            "onBoarding" -> {
                loadOnBoardingPage(intent)
            }
            "claim" -> {
                // The chooser client is installed only for claims, so other pages get no file
                // picker.
                webView.webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // The callback is stored before the picker starts so that onActivityResult
                        // can find it; returning true tells the WebView that the app will answer
                        // it.
                        setFileCallback(this@NsWebViewActivity, filePathCallback)
                        openFileChooser(this@NsWebViewActivity)
                        return true
                    }
                }
                loadClaimPage()
            }
            else -> finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores request codes other than the picker's 10000 and results that arrive when no
        // chooser is waiting.
        if (requestCode != 10000 || singleFileCallback == null && multiFileCallback == null)
            return

        // A cancelled pick or an empty result becomes null.
        val result: Uri? = if (data == null || resultCode != RESULT_OK) null else data.data

        // When a multi-file callback is pending, handleFileResult answers it and also reads clip
        // data for multiple picks.
        if (multiFileCallback == null) {
            singleFileCallback?.onReceiveValue(result)
            singleFileCallback = null
        } else {
            handleFileResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any page still loading once the activity is destroyed.
        findViewById<WebView>(R.id.wvInsurance)?.stopLoading()
    }

    private fun openFileChooser(activity: NsWebViewActivity) {
        activity.launchFilePicker()
    }

    private fun setFileCallback(
        activity: NsWebViewActivity,
        filePathCallback: ValueCallback<Array<Uri>>
    ) {
        activity.multiFileCallback = filePathCallback
    }

    /**
     * Offers only images. Request code 10000 ties this launch to the checks in onActivityResult
     * and handleFileResult.
     */
    private fun launchFilePicker() {
        val filePickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        filePickerIntent.type = "image/*"
        startActivityForResult(
            Intent.createChooser(filePickerIntent, "Image Chooser"),
            10000
        )
    }

    @TargetApi(21)
    private fun handleFileResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10000 && multiFileCallback != null) {
            val results: Array<Uri>?
            if (resultCode == RESULT_OK && data != null) {
                val dataString = data.dataString
                // A multi-pick arrives as clip data, so three chosen images give a three-element
                // array. If both dataString and clip data are null, the result is null.
                val dataClipboard = data.clipData?.let { clipData ->
                    Array<Uri>(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
                }
                // a single picked file wins over the clip data
                results = if (dataString != null) arrayOf(Uri.parse(dataString)) else dataClipboard
            } else {
                results = null
            }

            // A cancelled pick is answered with null too (WebView needs every chooser answered),
            // then cleared, so the next chooser starts fresh.
            multiFileCallback?.onReceiveValue(results)
            multiFileCallback = null
        }
    }

    private fun loadClaimPage() {

        val claimIntent = intent ?: return

        try {
            // A missing activationUid throws at !!, which lands in the catch below; a missing
            // video extra just adds no video_url parameters.
            val activationUid = claimIntent.getStringExtra("activationUid")!!
            val videoUrls = intent.getStringArrayExtra("video")
            val url = buildClaimUrl(activationUid, videoUrls)
            findViewById<WebView>(R.id.wvInsurance)?.apply {
                resumeTimers()
                loadUrl(url)
            }
        } catch (ex: Exception) {
            Toast.makeText(this, getString(R.string.general_error_message), Toast.LENGTH_LONG)
                .show()
            finish()
        }
    }

    private fun loadOnBoardingPage(intent: Intent?) {

        val onBoardingIntent = intent ?: return

        try {

            // email, lastname, firstname and homixUid are required, and any of them missing throws
            // and closes the screen; address, city and zipCode may be null.
            val onBoardingBody = OnBoardingBody(
                onBoardingIntent.getStringExtra("email")!!,
                onBoardingIntent.getStringExtra("lastname")!!,
                onBoardingIntent.getStringExtra("firstname")!!,
                onBoardingIntent.getStringExtra("homixUid")!!,
                onBoardingIntent.getStringExtra("address"),
                onBoardingIntent.getStringExtra("city"),
                onBoardingIntent.getStringExtra("zipCode")
            )

            val url = buildOnBoardingUrl(onBoardingBody)

            findViewById<WebView>(R.id.wvInsurance)?.apply {
                // resumeTimers restarts JavaScript timers, which apply to every WebView in the
                // process, before the page loads.
                resumeTimers()
                loadUrl(url)
            }
        } catch (ex: Exception) {
            Toast.makeText(this, getString(R.string.general_error_message), Toast.LENGTH_LONG)
                .show()
            finish()
        }
    }

    private fun loadRechargePage() {
        try {
            // Failures while building the URL, including those from AlarmState, are handled by the
            // same toast-and-finish path.
            val url = buildRechargeUrl()
            findViewById<WebView>(R.id.wvInsurance)?.apply {
                resumeTimers()
                loadUrl(url)
            }
        } catch (ex: Exception) {
            Toast.makeText(this, getString(R.string.general_error_message), Toast.LENGTH_LONG)
                .show()
            finish()
        }
    }

    private fun buildOnBoardingUrl(onBoardingBody: OnBoardingBody): String {
        // The whole body goes into the cu parameter as encodeBase64 output, and homixUid is also
        // sent on its own.
        val url = String.format(
            "onboarding.html?homixUid=%s&cu=%s",
            onBoardingBody.homixUid,
            onBoardingBody.encodeBase64()
        )

        return "https://insurance-portal.example/app/$url"
    }

    private fun buildClaimUrl(activationUid: String, videoUrl: Array<String?>?): String {
        // activationUid is URL-encoded, while homixUid and the encoded token go in as AlarmState
        // returns them.
        var url = String.format(
            "claim.html?homixUid=%s&activationUid=%s&ns_token=%s",
            AlarmState.getOrCreate().getHomixUid(),
            activationUid.encodeUrlParam(),
            AlarmState.getOrCreate().getEncodedToken()
        )

        // Null entries are skipped and each other entry adds its own encoded parameter, so two
        // videos give claim.html?...&video_url=a&video_url=b.
        videoUrl?.forEach { vUrl ->
            when (vUrl) {
                null -> {
                }

                else -> {
                    url += String.format("&video_url=%s", vUrl.encodeUrlParam())
                }
            }
        }

        return "https://insurance-portal.example/app/$url"
    }

    private fun buildRechargeUrl(): String {
        // The recharge page gets only the homix uid and the encoded token.
        val url = String.format(
            "charge.html?homixUid=%s&ns_token=%s",
            AlarmState.getOrCreate().getHomixUid(),
            AlarmState.getOrCreate().getEncodedToken()
        )
        return "https://insurance-portal.example/app/$url"
    }

    /**
     * Target for the ihd back button; the View argument is ignored.
     */
    fun onBackClicked(v: View?) {
        onBackPressed()
    }

    companion object
}
