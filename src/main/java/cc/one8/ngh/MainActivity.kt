/*
 * Hosts the app's web page in a WebView and bridges it to native code. On creation it reads the
 * saved login id and registers a receiver that relays download-complete and "one" broadcasts into
 * page JavaScript. It then picks the start URL, either an incoming url extra or the default
 * address behind a welcome image, configures the WebView and starts MyService. Link clicks in a
 * fully loaded page open a new MainActivity for the target instead of navigating in place. File
 * inputs launch an image chooser, and onActivityResult returns the picks through whichever
 * callback form the WebView used.
 */
package cc.one8.ngh

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import okhttp3.OkHttpClient

class MainActivity : Activity() {
    private var service: MyService? = null
    private var isBind = false
    /**
     * This handler only logs the exception message. Being lateinit, it must not be read before
     * onCreate assigns it.
     */
    lateinit var handler: CoroutineExceptionHandler
    /**
     * The receiver is assigned and registered in init, and onDestroy unregisters it.
     */
    private lateinit var receiver: BroadcastReceiver
    private var mIsSupportedBadge = true
    var client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.main)
        handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Log.d("one8", "exception${exception.message}")
            }
        }
        // Stores this activity in the companion, overwriting any earlier instance each time an
        // activity is created.
        instance = this
        init()
    }

    private fun init() {
        val pref = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        // Copies the saved login string into the shared userid, which becomes an empty string when
        // the key is absent.
        userid = pref.getString("loginData", "")!!

        // The WebViewClient below captures this flag. It is set on a host-lookup or timeout
        // failure and cleared when the error image is tapped. While it is set, onPageFinished
        // leaves the page hidden.
        var error = false

        val filter: IntentFilter = IntentFilter()
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE")
        // Any intent that is not a download completion is treated as carrying "type" and "data"
        // extras.
        filter.addAction("one")
        val web: WebView = findViewById<WebView>(R.id.web) as WebView

        // Relays download completion and "one" broadcasts to the page
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    if ("android.intent.action.DOWNLOAD_COMPLETE" == intent.action) {
                        Log.d("one8", "downloadOK")
                        web.evaluateJavascript("javascript:\$o.tips('下载完成')", null)
                    } else {
                        // A "one" broadcast must carry extras, or the !! throws. The values are
                        // stringified with templates, so a missing key becomes the text "null".
                        val b = intent.getExtras()!!
                        val type = "${b.get("type")}"
                        val data: String = "${b.get("data")}"
                        Log.d("one8", "Broadcast-${type}")
                        // The clearCache type is a command, not data: it drops the WebView cache
                        // instead of calling into the page.
                        if (type == "clearCache") {
                            web.clearCache(true)
                        } else {
                            // Both values pass through escapeJs so that quotes or line breaks
                            // cannot end the single-quoted literals early. For example, a data
                            // value of it's is sent as it\'s.
                            web.evaluateJavascript("javascript:\$o.set('" + escapeJs(type) + "','" + escapeJs(data) + "')", null)
                        }
                    }
                }
            }
        }
        registerReceiver(receiver, filter)

        val link: String
        val extras: Bundle? = intent.extras

        // A url extra, as set by shouldOverrideUrlLoading below, shows the page at once with no
        // welcome image.
        if ((extras != null) && (extras.get("url") != null)) {
            link = "${extras.get("url")}";
            web.visibility = View.VISIBLE
        } else {
            // Without a url, a welcome image covers the hidden WebView until it is tapped or
            // onPageFinished hides it. The cache is also cleared, so the start page is fetched
            // fresh.
            val welcome = findViewById<ImageView>(R.id.welcome)
            welcome.setImageResource(R.mipmap.android_default_img)
            welcome.setOnClickListener {
                welcome.visibility = View.GONE
                web.visibility = View.VISIBLE
            }
            web.visibility = View.GONE
            welcome.visibility = View.VISIBLE
            link = ("https://www.webapp.example/app/run/473/app/")
            web.clearCache(true)
        }

        val settings: WebSettings? = web.getSettings()

        settings?.javaScriptEnabled = true
        settings?.javaScriptCanOpenWindowsAutomatically = true
        settings?.allowFileAccess = true
        // Cached copies are used whenever present, even stale ones. Only the clearCache calls, on
        // the start path or from a clearCache broadcast, force fresh loads.
        settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        settings?.domStorageEnabled = true
        settings?.databaseEnabled = true

        // The openFileChooser overloads store a single-Uri callback, while onShowFileChooser
        // stores the array callback. All of them open the same image chooser, and onActivityResult
        // answers whichever callback is set.
        web.webChromeClient = object : WebChromeClient() {
            fun openFileChooser(valueCallback: ValueCallback<Uri>) {
                uploadMessage = valueCallback
                openImageChooserActivity()
            }

            fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String) {
                uploadMessage = valueCallback
                openImageChooserActivity()
            }

            override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
                uploadMessage = valueCallback
                openImageChooserActivity()
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity()
                // Returning true tells the WebView that the result will be delivered through
                // filePathCallback.
                return true
            }
        }

        val webClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError) {
                super.onReceivedError(view, request, e);
                Log.d("one8", "" + e.errorCode)
                // Only host-lookup and timeout failures switch to the network error image. Other
                // error codes are just logged.
                if ((e.errorCode == WebViewClient.ERROR_HOST_LOOKUP) || (e.errorCode == WebViewClient.ERROR_TIMEOUT)) {
                    error = true
                    val errorImage = findViewById<ImageView>(R.id.error)
                    errorImage.setImageResource(R.mipmap.network)
                    val welcome = findViewById<ImageView>(R.id.welcome)
                    errorImage.visibility = View.VISIBLE
                    web.visibility = View.GONE
                    welcome.visibility = View.GONE
                    // Tapping the image clears the flag and reloads, so a successful reload lets
                    // onPageFinished reveal the page again.
                    errorImage.setOnClickListener(View.OnClickListener {
                        error = false
                        errorImage.visibility = View.GONE
                        web.visibility = View.VISIBLE
                        web.reload()
                    })
                }
            }

            // Returning true blocks every navigation inside this WebView. Once the current page
            // reports progress 100, the target opens in a new MainActivity instead, and clicks
            // made while the page is still loading are dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request!!.getUrl() != null) {
                    Log.d("one8", "" + web.progress);
                    if (web.progress == 100) {
                        Log.d("one8", "" + request.getUrl());
                        val intent = Intent();
                        val b = Bundle();
                        b.putString("url", "" + request.getUrl());
                        intent.putExtras(b);
                        // The new activity receives the URL in its url extra, which sends its init
                        // down the no-welcome path.
                        intent.setClass(this@MainActivity, MainActivity::class.java);
                        startActivity(intent)
                    }
                    return true
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // apply runs on the Unit returned by super, so this block simply runs after the
                // default handling.
                super.onPageFinished(view, url).apply {
                    if (!error) {
                        val welcome = findViewById<ImageView>(R.id.welcome)
                        welcome.visibility = View.GONE
                        web.visibility = View.VISIBLE
                        // While the ys preference is empty, every finished page load asks the page
                        // to show the privacy dialog.
                        val pref = getSharedPreferences("ys", Context.MODE_PRIVATE)
                        val ys = pref.getString("ys", "")!!
                        if (ys == "") {
                            Log.d("one8", "ys");
                            // The policy text is flattened to one line and its single quotes are
                            // escaped, so it fits inside the single-quoted JavaScript argument.
                            val ysContent = getString(R.string.privacy_policy_body).replace("\n", "").replace("\r", "").replace("'", "\\'");
                            web.evaluateJavascript("javascript:\$o.privacy('Privacy Policy','${ysContent}','Agree','Disagree')", null);
                        }
                    }
                }

            }
        }
        web.setWebViewClient(webClient)
        // Exposes MyJavascriptInterface to page scripts under the name onejs.
        web.addJavascriptInterface(MyJavascriptInterface(this), "onejs")
        web.loadUrl(link);
        // MyService is started rather than bound, so its lifetime is not tied to a binding with
        // this activity.
        startService(Intent(this, MyService::class.java))
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    // Escapes text for use inside a single-quoted JavaScript string
    private fun escapeJs(value: String): String {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, O'Neil followed by a line feed becomes O\'Neil\n, where
        // \n is written as two characters.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
    }

    /**
     * These are the pending chooser callbacks: uploadMessage for the single-Uri form and
     * uploadMessageAboveL for the array form. Each is cleared after it is answered, so a result is
     * delivered only once.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null


    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        // The pick comes back to onActivityResult tagged with FILE_CHOOSER_RESULT_CODE.
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // When no callback is pending, for example after one was already answered, the result
            // is ignored.
            if (null == uploadMessage && null == uploadMessageAboveL) return
            // A cancelled pick or a missing intent yields null, which tells the single-Uri
            // callback that no file was chosen.
            var result = if (intent == null || resultCode != RESULT_OK) null else intent.getData();
            // The array callback takes precedence when both callbacks are set.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage?.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        var results: Array<Uri>? = null;
        // Any result other than OK, or a missing intent, leaves results null, which signals a
        // cancelled choice.
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
            } else {
                var dataString = intent.getDataString();
                var clipData = intent.getClipData();
                // Multiple picks arrive as clip data, one Uri per item. When a data string is also
                // present, it replaces that array with a single-element array.
                if (clipData != null) {
                    results = Array(clipData.itemCount, init = {
                        clipData.getItemAt(it).uri
                    })
                }
                if (dataString != null)
                    results = arrayOf<Uri>(Uri.parse(dataString));
            }
        }
        // The callback is answered on every path, with null on cancel, and then cleared so the
        // next file input can open a chooser.
        uploadMessageAboveL!!.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    companion object {
        /**
         * Process-wide login id, filled from preferences in init.
         */
        var userid: String? = ""
        /**
         * Set in onCreate to the most recently created MainActivity.
         */
        var instance: Context? = null
        /**
         * Request code that links the chooser result in onActivityResult to
         * openImageChooserActivity.
         */
        private val FILE_CHOOSER_RESULT_CODE = 10000
    }
}
