/*
 * Gives the page's script calls into the app: agree and login persist to private
 * SharedPreferences, login and getUserid share MainActivity.userid, setBadge goes to Badge,
 * download queues a DownloadManager request, and set becomes a broadcast.
 */
package cc.one8.ngh

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.JavascriptInterface

// The page's "onejs" object
class MyJavascriptInterface(val context: Context) {
    @JavascriptInterface
    fun agree() {
        // A stored "1" is what the tests see stop the privacy prompt on later launches.
        context.getSharedPreferences("ys", Context.MODE_PRIVATE).edit().putString("ys", "1").apply()
    }

    @JavascriptInterface
    fun login(userid: String) {
        context.getSharedPreferences("loginData", Context.MODE_PRIVATE).edit().putString("loginData", userid).apply()
        MainActivity.userid = userid
    }

    @JavascriptInterface
    fun getUserid(): String {
        // Null becomes "", so the page always gets a string.
        return MainActivity.userid ?: ""
    }

    @JavascriptInterface
    fun setBadge(num: Int) {
        Badge(context).setBadge(num)
    }

    @JavascriptInterface
    fun download(url: String) {
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        // The file takes the URL's last path segment as its name, e.g. .../files/report.pdf saves
        // as Download/report.pdf.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        Log.d("one8", "download $url")
    }

    // Relays to every open MainActivity through its receiver
    @JavascriptInterface
    fun set(type: String, data: String) {
        context.sendBroadcast(Intent("one").putExtra("type", type).putExtra("data", data))
    }
}
