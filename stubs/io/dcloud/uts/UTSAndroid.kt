// Stand-in for the app host's UTSAndroid (io.dcloud.uts, no registry serves it): the members these modules
// call, and the host's own part: the uni activity, the app context, and activity results for the listeners.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroid {
    @JvmField var appContext: Context? = null
    @JvmField var uniActivity: Activity? = null
    internal val activityResultListeners = CopyOnWriteArrayList<(Int, Int, Intent?) -> Unit>()

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }

    /** An app-relative path is taken from the app's files folder. */
    fun convert2AbsFullPath(path: String): String =
        if (path.startsWith("/")) path else File(appContext!!.filesDir, path).path
}

/** The host's activity: on create it hands UTSAndroid itself and the app context, then every result it gets. */
open class UniActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
        UTSAndroid.appContext = applicationContext
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResultListeners.forEach { it(requestCode, resultCode, data) }
    }
}
