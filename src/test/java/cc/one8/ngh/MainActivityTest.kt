/*
 * Robolectric tests drive MainActivity through its WebView. launch builds an activity with an
 * optional url extra. Extension helpers read the WebView's shadow (last loaded URL, last evaluated
 * script, the "onejs" interface) or call its WebViewClient directly to simulate a finished page or
 * a load error. Each test then checks which of the welcome, web and error views is visible, what
 * script ran, and what was started or broadcast. Some tests launch several activities, because
 * preferences, broadcasts and MainActivity.userid carry across launches within one test.
 */
package cc.one8.ngh

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page every launch without a url extra loads; link is an in-app address below it.
     */
    private val app = "https://www.webapp.example/app/run/473/app/"
    private val link = "https://www.webapp.example/app/run/473/app/news/7"

    private fun launch(url: String? = null): MainActivity {
        val intent = Intent()
        if (url != null) intent.putExtra("url", url)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private val MainActivity.web get() = findViewById<WebView>(R.id.web)
    /**
     * Null until the activity evaluates some script, so asserting null shows that no script ran.
     */
    private val MainActivity.js get() = shadowOf(web).lastEvaluatedJavascript
    private val MainActivity.onejs get() = shadowOf(web).getJavascriptInterface("onejs") as MyJavascriptInterface
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Calls the client's callback directly, because the Robolectric WebView loads no page; the URL
     * passed is always the start page.
     */
    private fun MainActivity.finished() = shadowOf(web).webViewClient.onPageFinished(web, app)

    /**
     * Builds a WebResourceRequest from a dynamic proxy: getUrl returns the given URL and every
     * other method answers false.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else false } as WebResourceRequest

    /**
     * Codes are WebViewClient error codes: the tests treat -2 (host lookup) and -8 (timeout) as
     * offline and -6 (connect) as not.
     */
    private fun MainActivity.failed(code: Int) = shadowOf(web).webViewClient.onReceivedError(web, request(app), object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "offline"
    })

    @Test
    fun launchShowsWelcomeThenWebAndStartsService() {
        val a = launch()
        assertEquals(R.mipmap.android_default_img, a.image(R.id.welcome))
        assertTrue(a.shown(R.id.welcome))
        assertFalse(a.shown(R.id.web))
        // Only the plain launch clears the cache; the link launch below asserts that it does not.
        assertTrue(shadowOf(a.web).wasClearCacheCalled())
        assertEquals(app, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, a.web.settings.cacheMode)
        assertEquals(MyService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        a.findViewById<View>(R.id.welcome).performClick()
        assertFalse(a.shown(R.id.welcome))
        assertTrue(a.shown(R.id.web))
    }

    @Test
    fun linkScreenLoadsItsUrlWithoutWelcome() {
        val a = launch(link)
        assertEquals(link, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.shown(R.id.web))
        assertFalse(a.shown(R.id.welcome))
        assertFalse(shadowOf(a.web).wasClearCacheCalled())
    }

    @Test
    fun pageFinishedAsksPrivacyUntilAgreed() {
        val a = launch()
        a.finished()
        assertFalse(a.shown(R.id.welcome))
        assertTrue(a.shown(R.id.web))
        val js = a.js
        // The prompt text is escaped for a single-quoted JavaScript string: apostrophes become \'
        // and no raw newline survives, as the next assertion checks.
        assertTrue(js, js.startsWith("javascript:\$o.privacy('Privacy Policy','This app shows the web app\\'s pages"))
        assertTrue(js, js.endsWith("or disagree to leave.','Agree','Disagree')") && !js.contains("\n"))
        // agree() writes the "ys" preference that the next launch reads, so b evaluates no script
        // at all.
        a.onejs.agree()
        val b = launch()
        b.finished()
        assertNull(b.js)
    }

    @Test
    fun linkTapOpensScreenOnlyOnLoadedPage() {
        val a = launch()
        // Returns true both times, so the WebView never follows the link itself; before the page
        // reports progress 100, no screen opens.
        assertTrue(shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, request(link)))
        assertNull(shadowOf(a).nextStartedActivity)
        // the WebView here runs no page: its provider reports the progress
        val provider = ReflectionHelpers.getField<Any>(a.web, "mProvider")
        val type = Class.forName("android.webkit.WebViewProvider")
        // The real provider is kept so that every other call still reaches it; only getProgress is
        // answered, with 100.
        ReflectionHelpers.setField(a.web, "mProvider", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            if (m.name == "getProgress") 100 else m.invoke(provider, *(args ?: arrayOf()))
        })
        assertTrue(shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, request(link)))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The new screen is another MainActivity that carries the link as its url extra, which is
        // the linkScreen case.
        assertEquals(link, next.getStringExtra("url"))
    }

    @Test
    fun offlineShowsErrorUntilTapped() {
        val a = launch()
        a.failed(-2)
        assertEquals(R.mipmap.network, a.image(R.id.error))
        assertTrue(a.shown(R.id.error))
        assertFalse(a.shown(R.id.web) || a.shown(R.id.welcome))
        // A finish after an error leaves the error view up and runs no privacy script.
        a.finished()
        assertFalse(a.shown(R.id.web) || a.shown(R.id.welcome))
        assertNull(a.js)
        a.findViewById<View>(R.id.error).performClick()
        assertFalse(a.shown(R.id.error))
        assertTrue(a.shown(R.id.web))
        // Tapping the error view reloads exactly once and brings the WebView back.
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test
    fun onlyNoHostAndTimeoutCountAsOffline() {
        val a = launch()
        a.failed(-8)
        assertTrue(a.shown(R.id.error))
        val b = launch()
        // -6 is not treated as offline: the welcome view stays up and no error shows.
        b.failed(-6)
        assertFalse(b.shown(R.id.error))
        assertTrue(b.shown(R.id.welcome))
    }

    @Test
    fun fileChooserHandsPickedImagesToPage() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        val picks = mutableListOf<List<Uri>?>()
        // Each call opens the chooser with a fresh callback, checks the started intent and feeds
        // back the given result; the callback records what the page receives.
        fun pick(resultCode: Int, data: Intent?) {
            assertTrue(chrome.onShowFileChooser(a.web, ValueCallback { picks.add(it?.toList()) }, params))
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(10000, started.requestCode)
            // The started intent is a chooser that wraps a GET_CONTENT intent for the accepted
            // type under EXTRA_INTENT.
            val chooser = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            assertEquals("image/*", chooser.type)
            shadowOf(a).receiveResult(started.intent, resultCode, data)
        }
        pick(Activity.RESULT_OK, Intent().setData(one))
        // Multiple picks arrive as ClipData, and every item reaches the page in order.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        pick(Activity.RESULT_CANCELED, null)
        // Traced: data one gives [one]; clip one,two gives [one, two]; the cancel still calls
        // back, with null.
        assertEquals(listOf(listOf(one), listOf(one, two), null), picks)

        var old: Uri? = null
        // The older openFileChooser form takes a single-Uri callback and receives only the data
        // URI.
        chrome.openFileChooser(ValueCallback { old = it }, "image/*", "")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(two))
        assertEquals(two, old)
    }

    @Test
    fun downloadIsEnqueuedAndCompletionTold() {
        val a = launch()
        a.onejs.download("https://www.webapp.example/files/report.pdf")
        val manager = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://www.webapp.example/files/report.pdf", request.uri.toString())
        assertTrue(request.destination.toString(), request.destination.toString().endsWith("/Download/report.pdf"))
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Idling the main looper delivers the completion broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:\$o.tips('下载完成')", a.js)
    }

    @Test
    fun setRelaysToEveryScreenAndClearCacheClears() {
        val a = launch(link)
        val b = launch(link)
        a.onejs.set("note", "it's\nhere")
        shadowOf(Looper.getMainLooper()).idle()
        for (s in listOf(a, b)) assertEquals("javascript:\$o.set('note','it\\'s\\nhere')", s.js)
        // clearCache is handled natively: each screen clears its WebView cache and evaluates no
        // $o.set, so b's last script is still the note.
        a.onejs.set("clearCache", "")
        shadowOf(Looper.getMainLooper()).idle()
        for (s in listOf(a, b)) assertTrue(shadowOf(s.web).wasClearCacheCalled())
        assertEquals("javascript:\$o.set('note','it\\'s\\nhere')", b.js)
        // a closed screen no longer hears it
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", link)).setup()
        // Once destroyed, c no longer receives the relay, so the later set reaches only b.
        c.destroy()
        b.onejs.set("note", "later")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:\$o.set('note','later')", b.js)
        assertNull(shadowOf(c.get().web).lastEvaluatedJavascript)
    }

    @Test
    fun badgeBroadcastsCountForLauncher() {
        val a = launch()
        a.onejs.setBadge(3)
        // single fails unless exactly one badge broadcast went out.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(3, sent.getIntExtra("badge_count", 0))
        assertEquals("cc.one8.ngh", sent.getStringExtra("badge_count_package_name"))
        assertEquals(MainActivity::class.java.name, sent.getStringExtra("badge_count_class_name"))
    }

    @Test
    fun signInIsReadBackAtNextLaunch() {
        launch().onejs.login("u42")
        // Clears the in-memory id, so the next launch must restore "u42" from the saved loginData
        // preference.
        MainActivity.userid = ""
        assertEquals("u42", launch().onejs.getUserid())
    }
}
