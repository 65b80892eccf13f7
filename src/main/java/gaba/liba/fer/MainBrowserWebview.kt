/*
 * Shows a fixed start page in one WebView behind a splash image and sets up how that page behaves.
 * onCreate starts the load, applies the WebView settings, then installs a chrome client and a web
 * client. A file-chooser request stores the page's callback in mUploadMessage and launches a
 * picker, and onActivityResult answers that callback and clears it. New-window requests and http
 * links are loaded into the same WebView, while other URL schemes are passed to other apps through
 * intents. The lifecycle overrides pause and resume the WebView, and Back moves through its
 * history before leaving.
 */
package gaba.liba.fer

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainBrowserWebview : AppCompatActivity() {
    /**
     * Request code that onActivityResult compares against to pick out file-chooser results from
     * any other activity results.
     */
    private val FILE_CHOOSER_RESULTCODE: Int = 1
    /**
     * Pending upload callback from the page, set in onShowFileChooser and cleared after a failed
     * launch or after onActivityResult answers it, so a later result cannot reach a callback that
     * was already answered.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null

    @SuppressLint("WrongViewCast")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview3)
        findViewById<WebView>(R.id.webview).loadUrl("https://landing.example/start")
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true

        findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(true)
        // Mixed-content modes exist only from Lollipop on; compatibility mode lets some insecure
        // subresources load on https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<WebView>(R.id.webview).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true

        findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webview).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webview).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webview).settings.blockNetworkImage = false
        findViewById<WebView>(R.id.webview).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webview).settings.setAllowFileAccess(false)
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) findViewById<WebView>(R.id.webview).settings
            .setAllowUniversalAccessFromFileURLs(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) findViewById<WebView>(R.id.webview).settings.safeBrowsingEnabled =
            true
        // With this off, media can autoplay without a tap on versions that have the setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) findViewById<WebView>(R.id.webview)
            .getSettings()
            .setMediaPlaybackRequiresUserGesture(false)
        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            // Every console message is logged at error level whatever its own level, tagged with
            // its source and line.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.e(
                    "JSERROR",
                    consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
                )
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stored before the picker launches, because the chosen files only come back later
                // in onActivityResult.
                mUploadMessage = filePathCallback
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // createIntent builds the picker intent from the page's file-input
                        // parameters, and the !! throws if the WebView passes no parameters.
                        startActivityForResult(fileChooserParams!!.createIntent(), FILE_CHOOSER_RESULTCODE)
                    } catch (ex: ActivityNotFoundException) {
                        mUploadMessage = null
                        Toast.makeText(this@MainBrowserWebview, "Cannot open file chooser", Toast.LENGTH_LONG)
                            .show()
                        // Returning false tells the WebView no chooser was shown; the stored
                        // callback was already cleared, so nothing answers it later.
                        return false
                    }
                }
                return true
            }

            override fun onCreateWindow(
                view: WebView?,
                dialog: Boolean,
                userGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The tapped link's URL from the hit test is loaded into this same WebView instead
                // of opening a new window; with no tapped link nothing is loaded.
                val result = view!!.hitTestResult
                if (result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // A linked image's extra is the image's address; the link's URL comes from here.
                    view.requestFocusNodeHref(Handler(mainLooper) { msg ->
                        msg.data.getString("url")?.let { view.loadUrl(it) }
                        // Returning true marks the focus-node message as handled.
                        true
                    }.obtainMessage())
                    // False tells the WebView no new window was made, so resultMsg is never used;
                    // the link loads in this view instead.
                    return false
                }
                val data = result.extra ?: return false
                view.loadUrl(data)
                return false
            }
        }
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Runs for each finished page, so every navigation schedules another reveal; after the
            // first one the same visibility values are simply set again.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Reveal the page and hide the splash image after a delay
                Handler().postDelayed(
                    {
                        // The Handler has no explicit looper, so it posts to the thread running
                        // this callback, and the views change 4800 ms after the page finishes.
                        findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
                    },
                    4800
                )
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The "http" prefix matches both http and https, which stay in this WebView.
                // Anything else, such as "mailto:a@b", goes to an ACTION_VIEW intent. The !!
                // throws on a null URL.
                if (url!!.startsWith("http")) {
                    Log.e("LOG_TAG", "shouldOverrideUrlLoading URL1: $url ")

                    view?.loadUrl(url)
                } else {
                    val i = Intent(Intent.ACTION_VIEW)
                    // NEW_TASK starts the receiving app in its own task rather than on top of this
                    // activity.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    i.data = Uri.parse(url)
                    try {
                        startActivity(i)
                    } catch (ex: ActivityNotFoundException) {
                    }
                }
                // Always true, because the URL was already handled by loadUrl or by the intent, or
                // dropped when no app opens its scheme.
                return true
            }
        }
    }

    override fun onBackPressed() {
        // The page's own history is used first; only when it cannot go back does Back fall through
        // to the default and close the activity.
        if (findViewById<WebView>(R.id.webview) != null && findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webview).onPause()
        // pauseTimers stops JavaScript timers for all WebViews in the process, not just this one,
        // so onResume must call resumeTimers to restart them.
        findViewById<WebView>(R.id.webview).pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webview).onResume()
        findViewById<WebView>(R.id.webview).resumeTimers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULTCODE) {
            // The picked file goes back to the page; a cancel gives it null.
            val uri = if (resultCode == RESULT_OK) data?.data else null
            // Only the intent's single data URI is wrapped; for example, a picked content URI
            // becomes a one-element array, and no pick gives null.
            mUploadMessage?.onReceiveValue(uri?.let { arrayOf(it) })
            // Cleared so a later activity result with the same request code cannot call the same
            // callback again.
            mUploadMessage = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
