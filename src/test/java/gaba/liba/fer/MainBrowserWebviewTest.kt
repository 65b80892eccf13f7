/*
 * Robolectric tests that drive MainBrowserWebview through its lifecycle and check the WebView it
 * builds. They cover startup settings and the splash, the delayed reveal, link routing, new-window
 * and file-chooser handling, console logging, back navigation, pause and resume, and rotation.
 * JUnit makes a new instance for each test, so every test gets a freshly set-up activity from the
 * controller field. The tests reach the activity's WebViewClient and WebChromeClient through the
 * WebView shadow and call their callbacks directly. They then read back loaded URLs, started
 * intents, toasts and logs from Robolectric shadows.
 */
package gaba.liba.fer

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainBrowserWebviewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs create, start, resume and visible, so each test body sees an on-screen activity
     * launched with the app's own launcher intent.
     */
    private val controller = Robolectric.buildActivity(
        MainBrowserWebview::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()
    /**
     * These are getters, not stored values, so every access re-reads the current activity and
     * looks the views up again.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    private val splash get() = activity.findViewById<View>(R.id.imageView)

    @Test
    fun launchShowsSplashOverHiddenWebViewLoadingStartPage() {
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        // The start page must already be requested while the WebView is still hidden behind the
        // splash.
        assertEquals("https://landing.example/start", shadowOf(webView).lastLoadedUrl)
        val s = webView.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.supportZoom() && s.useWideViewPort)
        assertTrue(s.loadWithOverviewMode && !s.builtInZoomControls && !s.allowFileAccess)
        assertFalse(s.mediaPlaybackRequiresUserGesture)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, s.mixedContentMode)
    }

    @Test
    fun pageFinishedRevealsWebViewAfterDelay() {
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://landing.example/start")
        // Idling 4799 ms and then 1 ms pins the reveal to exactly 4800 ms after onPageFinished.
        // One millisecond short, the splash is still up; at 4800 the WebView shows and the splash
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4799))
        assertEquals(View.VISIBLE, splash.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun webLinksStayAndOtherSchemesGoToAnotherApp() {
        val client = shadowOf(webView).webViewClient
        // Returning true means the client took the URL itself; for http it loads it into the same
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://landing.example/a"))
        assertEquals("http://landing.example/a", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@landing.example"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(Uri.parse("mailto:a@landing.example"), sent.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The mailto link goes out as an intent and leaves the page unchanged.
        assertEquals("http://landing.example/a", shadowOf(webView).lastLoadedUrl)
        // With checkActivities(true), startActivity throws when nothing resolves the intent. The
        // unknown scheme must still return true, so that failure is caught inside the client.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler:x"))
    }

    @Test
    fun newWindowLoadsTappedLinkInSameWebView() {
        shadowOf(webView).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://landing.example/new")
        )
        // For a plain anchor hit, the tapped URL is loaded in this WebView and false is returned,
        // so no second window is created.
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null))
        assertEquals("https://landing.example/new", shadowOf(webView).lastLoadedUrl)
        val image = WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE to "https://landing.example/i.png"
        for ((type, extra) in listOf(image, WebView.HitTestResult.UNKNOWN_TYPE to null)) {
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
            assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, false, null))
        }
        assertEquals("https://landing.example/new", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun fileChooserHandsPickedUriOrNullToPage() {
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chrome = shadowOf(webView).webChromeClient
        val uri = Uri.parse("content://files/1")
        // Two rounds: RESULT_OK with a data URI must deliver an array holding that URI, and
        // RESULT_CANCELED with no intent must deliver null.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(uri), Activity.RESULT_CANCELED to null)) {
            assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picked.add(it) }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            // The chooser is started with request code 1, which the result handling is expected to
            // match.
            assertEquals(1, started.requestCode)
            shadowOf(activity).receiveResult(started.intent, code, data)
        }
        assertEquals(listOf(uri), picked[0]!!.toList())
        assertNull(picked[1])

        // Now the chooser launch fails, so onShowFileChooser returns false and shows a toast
        // instead.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, ValueCallback { picked.add(it) }, params))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun consoleMessageIsLoggedAsError() {
        shadowOf(webView).webChromeClient.onConsoleMessage(
            ConsoleMessage("boom", "https://landing.example/app.js", 12, ConsoleMessage.MessageLevel.LOG)
        )
        // Even a LOG-level message is written at ERROR under the JSERROR tag, formatted as
        // "message -- From line N of source".
        val log = ShadowLog.getLogsForTag("JSERROR").single()
        assertEquals(Log.ERROR, log.type)
        assertEquals("boom -- From line 12 of https://landing.example/app.js", log.msg)
    }

    @Test
    fun backWalksHistoryBeforeLeaving() {
        shadowOf(webView).pushEntryToHistory("https://landing.example/start")
        shadowOf(webView).pushEntryToHistory("https://landing.example/next")
        // With two history entries, back calls goBack instead of finishing; the second press finds
        // nothing left and finishes.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseAndResumeReachWebView() {
        // Each lifecycle step must be forwarded to the WebView's own onPause and onResume.
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
    }

    @Test
    fun rotationKeepsActivity() {
        val before = activity
        // Swapping width and height and setting landscape imitates a rotation. The same instance
        // survives only if the activity handles this change itself rather than being recreated.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = activity.resources.configuration.screenHeightDp
            screenHeightDp = activity.resources.configuration.screenWidthDp
        })
        assertSame(before, controller.get())
    }
}
