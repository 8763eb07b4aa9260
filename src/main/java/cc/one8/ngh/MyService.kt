/*
 * onBind returns null, so clients can only start this service, never bind to it.
 */
package cc.one8.ngh

import android.app.Service
import android.content.Intent
import android.os.IBinder

// Started by MainActivity.init(); it has no work of its own yet
class MyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
