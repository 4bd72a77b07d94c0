// The host's part, to try the jobs by hand (see README): with Robolectric as the Android host it starts the
// uni activity and the stand-in camera, calls each job that a -D input names and prints what script receives.
package uts.sdk.modules

import android.graphics.BitmapFactory
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.jsyCompressCamera.CameraOptionsJSONObject
import uts.sdk.modules.jsyCompressCamera.CameraResult
import uts.sdk.modules.jsyCompressCamera.StandInCamera
import uts.sdk.modules.jsyCompressCamera.toPhotoByJs
import uts.sdk.modules.snUtsFfmpeg.*
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * Each job's final callback adds its name here from the session's thread; take() then holds the
 * test until that job has ended.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val finished = LinkedBlockingQueue<Any>()
    /**
     * Opened once by the first non-log payload; later countDown calls leave it at zero.
     */
    private val running = CountDownLatch(1)

    /**
     * Reads a -D system property; an empty value counts as not given.
     */
    private fun input(name: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    /**
     * JSONObject.wrap turns maps and lists into JSON, so a payload prints as "job: {...}".
     */
    private fun print(job: String, payload: Any?) = println("$job: " + JSONObject.wrap(payload))

    private fun printer(job: String, last: Boolean = false) = UTSCallback {
        print(job, it[0])
        // The first statistics (or the end) show ffmpeg past its start, where a cancel gives 255; a log line may come earlier.
        if (job != "log") running.countDown()
        if (last) finished.add(job)
    }

    @Test
    fun run() {
        // The capture is started from this activity, and StandInCamera is registered on its
        // package manager.
        val activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
        // Either input starts a capture; without photo, the capture is answered with a cancel.
        if (input("maxSize") != null || input("photo") != null) {
            StandInCamera.install(activity)
            val options = CameraOptionsJSONObject().also { it.maxSize = input("maxSize")?.toInt(); it.quality = input("quality")?.toInt() }
            toPhotoByJs(UTSCallback {
                val result = it[0] as CameraResult
                print("toPhoto", mapOf("code" to result.code, "data" to result.data, "msg" to result.msg))
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(result.data.removePrefix("file://"), bounds)
                if (result.code == 0) println("picture: ${bounds.outWidth}x${bounds.outHeight}")
            }, options)
            // This must follow toPhotoByJs, since it answers the capture that the activity started
            // last.
            StandInCamera.answer(activity, input("photo")?.let(::File))
        }
        input("path")?.let { print("getRealPath", getRealPathByJs(it)) }
        input("ffmpeg")?.let { command ->
            var sessionId: Any? = null
            // The callbacks come in this order: completion (the last one), statistics, start, and
            // log; the start callback keeps the session id so that a single session can be
            // cancelled.
            executeFFmpegByJs(command, printer("complete", true), printer("statistics"),
                UTSCallback { print("start", it[0]); sessionId = (it[0] as Map<*, *>)["sessionId"] }, printer("log"))
            running.await()
            print("sessions while running", getSessionsByJs())
            // Any other value, or none, lets ffmpeg run to its end.
            when (input("cancel")) {
                "one" -> calcelByJs(sessionId as Long)
                "all" -> cancelAllByJs()
            }
            finished.take()
            print("sessions after", getSessionsByJs())
        }
        input("ffprobe")?.let {
            executeFFprobeByJs(it, printer("ffprobe", true))
            finished.take()
        }
        input("media")?.let {
            // The timeout is in milliseconds, 5000 when not given.
            getMediaInformationByJs(it, printer("mediaInformation", true), printer("log"), input("timeout")?.toInt() ?: 5000)
            finished.take()
        }
    }
}
