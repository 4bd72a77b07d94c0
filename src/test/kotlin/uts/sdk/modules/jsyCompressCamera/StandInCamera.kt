// Stand-in for the device's camera app (a device is not rebuilt here), for the tests and the example:
// registered for ACTION_IMAGE_CAPTURE, it writes a given JPEG to the EXTRA_OUTPUT uri and answers RESULT_OK,
// or answers RESULT_CANCELED when it is given none.
package uts.sdk.modules.jsyCompressCamera

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.io.File

object StandInCamera {
    fun install(activity: Activity) {
        val camera = ComponentName(activity.packageName, "StandInCamera")
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        val filter = IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(activity.packageManager).addIntentFilterForActivity(camera, filter)
    }

    /** Answers the capture that the activity started last. */
    fun answer(activity: Activity, photo: File?) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        if (photo == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
            return
        }
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(photo.readBytes()) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
    }
}
