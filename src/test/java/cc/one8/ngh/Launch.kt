/*
 * Run on demand, it builds the activity through create, start and resume, then reports the
 * visibility of the welcome, web and error views and the WebView's last loaded URL. It asserts
 * nothing and only prints.
 */
package cc.one8.ngh

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: launches MainActivity on Robolectric (with -Durl=... as a link's screen) and prints what it shows
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val intent = Intent()
        // Without the property no url extra is set, and the activity opens its start page.
        System.getProperty("url")?.let { intent.putExtra("url", it) }
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        for ((name, id) in listOf("welcome" to R.id.welcome, "web" to R.id.web, "error" to R.id.error)) {
            println("$name: " + if (a.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "gone")
        }
        println("loaded: " + shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }
}
