/*
 * Tests NsWebViewActivity, the insurance portal screen. It covers which portal page and query the
 * screen loads for each type extra and alarm state, and how its WebView client finishes on the
 * portal's nsr_action markers. It also covers which links leave the WebView, how the file chooser
 * answers, and that missing extras end the screen with a toast. portal builds the activity from
 * extras, and request gives shouldOverrideUrlLoading a main-frame GET for a URL.
 */
package com.nordelia.viva.security

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.enel.mobile.nexo.R
import com.nordelia.viva.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val PORTAL = "https://insurance-portal.example/app/"

private fun portal(extras: Intent.() -> Unit) = Robolectric.buildActivity(NsWebViewActivity::class.java,
    Intent(TestSupport.app(), NsWebViewActivity::class.java).apply(extras)).setup().get()

private fun NsWebViewActivity.web() = shadowOf(findViewById<WebView>(R.id.wvInsurance))

private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class NsWebViewActivityTest {
    @Test
    fun insuranceCards_openPortalPages_portalCloseOrOkResubscribesAndCloses() {
        var main = session("buy@t.test", "partial", user = user("buy@t.test", "HB"))
        assertTrue(main.drawerTexts().containsAll(listOf("Home insurance", "Activate")))
        main.tap(R.id.actionButton)
        var page = TestSupport.followStarted<NsWebViewActivity>(main)
        val url = page.web().lastLoadedUrl
        // The cu value is compared separately because it is Base64; the part up to cu= fixes the
        // page and the uid.
        assertEquals(PORTAL + "onboarding.html?homixUid=HB&cu=", url.substringBefore("cu=") + "cu=")
        // cu decodes to the user's JSON with five fields; insuranceEnabled is left out.
        assertEquals("""{"email":"buy@t.test","lastname":"Lovel","firstname":"Ada","homixUid":"HB","city":"Rome"}""",
            String(Base64.decode(url.substringAfter("cu="), 0)))
        // A page start whose URL carries ?nsr_action:close finishes the screen.
        page.web().webViewClient.onPageStarted(null, PORTAL + "?nsr_action:close", null)
        assertTrue(page.isFinishing)

        // A zero balance turns the cards into the recharge offer.
        TestSupport.stub.insurance.putWallet("charge@t.test", "HC", "T/C", 0)
        main = session("charge@t.test", "partial", user = user("charge@t.test", "HC"))
        assertTrue(main.drawerTexts().containsAll(listOf("Insurance balance used up", "Recharge")))
        main.tap(R.id.actionButton)
        page = TestSupport.followStarted(main)
        assertEquals(PORTAL + "charge.html?homixUid=HC&ns_token=T%2FC", page.web().lastLoadedUrl)
        // The claim page takes uid and token from the AlarmState left by the last session. The
        // null video is skipped, each other video gets its own video_url, and all values are
        // URL-encoded.
        val claim = portal { putExtra("type", "claim").putExtra("activationUid", "A/1").putExtra("video", arrayOf("v1?t=1&s=2", null, "v2")) }
        assertEquals(PORTAL + "claim.html?homixUid=HC&activationUid=A%2F1&ns_token=T%2FC&video_url=v1%3Ft%3D1%26s%3D2&video_url=v2",
            claim.web().lastLoadedUrl)
        val client = page.web().webViewClient
        client.onPageStarted(null, PORTAL + "charge.html", null)
        // An ok marker on another host is ignored. Only the portal's own ok finishes the page and
        // starts a new sync, which shows as loading and a fresh status question.
        client.onPageStarted(null, "https://other.example/app/?nsr_action:ok", null)
        assertFalse(page.isFinishing)
        client.onPageStarted(null, PORTAL + "done?nsr_action:ok", null)
        assertTrue(page.isFinishing)
        assertTrue(AlarmState.getOrCreate().isLoading())
        assertEquals("('main.getAlarmStatus')", main.answer("\"partial\""))
    }

    @Test
    fun portalRules_links_claimChooser_missingExtras_ihd() {
        TestSupport.pointAtStub()
        val claim = portal { putExtra("type", "claim").putExtra("activationUid", "A1") }
        val client = claim.web().webViewClient
        // A PDF link goes to an outside viewer. A mailto link goes through a chooser whose wrapped
        // intent holds the address in EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://x.example/terms.pdf")))
        assertEquals("https://x.example/terms.pdf", shadowOf(claim).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(null, request("mailto:help@x.example")))
        val mail = shadowOf(claim).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("help@x.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // Another host is kept out of the WebView, while portal pages load in it.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://other.example/")))
        assertFalse(client.shouldOverrideUrlLoading(null, request(PORTAL + "claim2.html")))

        val answers = ArrayList<List<Uri>?>()
        // An OK pick with data gives a one-item list and a cancel gives null; in both cases the
        // chooser uses request code 10000.
        for (pick in listOf(Intent().setData(Uri.parse("content://a/1")), null)) {
            assertTrue(claim.web().webChromeClient.onShowFileChooser(null, { answers.add(it?.toList()) }, null))
            val chooser = shadowOf(claim).nextStartedActivityForResult
            assertEquals(10000, chooser.requestCode)
            shadowOf(claim).receiveResult(chooser.intent, if (pick == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, pick)
        }
        assertEquals(listOf(listOf(Uri.parse("content://a/1")), null), answers)

        // Opened with only a type extra, onBoarding and claim finish at once and show the error
        // toast.
        for (type in listOf("onBoarding", "claim")) {
            assertTrue(portal { putExtra("type", type) }.isFinishing)
            assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        }
        // The ihd type has a back button that finishes the screen.
        val ihd = portal { putExtra("type", "ihd") }
        ihd.findViewById<android.view.View>(R.id.btnBack).performClick()
        assertTrue(ihd.isFinishing)
    }
}
