/*
 * Runs the ffmpeg jobs end to end, with FFmpegKit starting the ffmpeg and ffprobe programs in the
 * background. Each callback pushes its payloads into its own Payloads queue from the session
 * thread, and the test reads them with next(). Most tests first render a short testsrc clip into a
 * fresh temp folder. They then run, retry, cancel, list or probe it and check the payloads' keys
 * and numbers.
 */
package uts.sdk.modules.snUtsFfmpeg

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FfmpegJobsTest {
    class Payloads {
        val queue = LinkedBlockingQueue<UTSJSONObject>()
        val callback = UTSCallback { queue.add(it[0] as UTSJSONObject) }
        /**
         * Waits up to 60 seconds, so a job that never reports fails the test instead of hanging
         * it.
         */
        fun next(): UTSJSONObject = queue.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("no payload")
    }

    private val done = Payloads()
    private val stats = Payloads()
    private val starts = Payloads()
    private val logs = Payloads()
    /**
     * JUnit builds a new instance for each test, so each test writes into its own folder.
     */
    private val dir = Files.createTempDirectory("ffmpeg").toFile()

    @Before
    fun setUp() {
        // getRealPathByJs resolves relative paths under this application's folders, as the last
        // test checks.
        UTSAndroid.appContext = RuntimeEnvironment.getApplication()
    }

    private fun ffmpeg(command: String): UTSJSONObject {
        executeFFmpegByJs(command, done.callback, stats.callback, starts.callback, logs.callback)
        return done.next()
    }

    /**
     * 1 second at 10 fps gives ten frames of 160x120, as the first test expects.
     */
    private fun clip(name: String): String {
        assertEquals(0, ffmpeg("-y -f lavfi -i testsrc=duration=1:size=160x120:rate=10 $dir/$name")["returnCode"])
        return "$dir/$name"
    }

    @Test
    fun executeFFmpegReportsStartLogsStatisticsAndCompletion() {
        // The single quotes keep the blank inside one argument and are dropped before ffmpeg sees
        // it.
        val command = "-y -f lavfi -i testsrc=duration=1:size=160x120:rate=10 '$dir/a clip.mp4'"
        val result = ffmpeg(command)
        // State 3 comes for failed commands too: it says that the session ended, and returnCode
        // says how.
        assertEquals(listOf(0, 3, command), listOf(result["returnCode"], result["state"], result["command"]))
        assertEquals(result["sessiondId"], starts.next()["sessionId"])
        // Level 32 is info: its place in the level list, 5, times 8, minus 8.
        assertTrue(logs.queue.any { it["message"] == "Output #0, mp4, to '$dir/a clip.mp4':" && it["level"] == 32 })
        val last = stats.queue.last()
        assertEquals(10, last["videoFrameNumber"])
        assertTrue(last["size"] as Long > 1024 && last["time"] as Double > 0)
        assertTrue(File("$dir/a clip.mp4").length() > 0)
        // Ended sessions stay in the list.
        assertTrue(getSessionsByJs().any { (it as UTSJSONObject)["sessiondId"] == result["sessiondId"] })
    }

    @Test
    fun failingCommandIsReportedOnce() {
        val result = ffmpeg("-i $dir/missing.mp4 $dir/out.mp4")
        assertEquals(listOf(1, 3), listOf(result["returnCode"], result["state"]))
        assertEquals(1, starts.queue.size)
        // Level 16 is error: place 3 times 8, minus 8.
        assertTrue(logs.queue.any { it["level"] == 16 && (it["message"] as String).contains("No such file") })
    }

    @Test
    fun mediaCodecEncoderFailureIsRetriedOnceWithLibx264() {
        val input = clip("mediacodec.mp4")
        // The clip's own run left a start payload.
        starts.queue.clear()
        // Logs that name mediacodec and an encoder that fails to open: retried, with yuv420p it opens.
        val retried = ffmpeg("-i $input -vf format=yuv444p -profile:v baseline $dir/out.mp4")
        assertEquals(0, retried["returnCode"])
        assertEquals("-y -i $input -vf format=yuv444p -profile:v baseline -c:v libx264 -preset veryfast -pix_fmt yuv420p $dir/out.mp4", retried["command"])
        // There is one start for the first run and one for the retry.
        assertEquals(2, starts.queue.size)
        // A retry that fails as well is reported, and not retried again.
        val failed = ffmpeg("-i $input -profile:v baseline -pix_fmt yuv444p $dir/out2.mp4")
        assertEquals(1, failed["returnCode"])
        assertTrue((failed["command"] as String).startsWith("-y "))
        // The two earlier starts, plus this run and its single retry.
        assertEquals(4, starts.queue.size)
    }

    @Test
    fun runningSessionsAreListedAndCancelled() {
        // -re reads the input at its own rate, so this runs for about 30 seconds, long enough to
        // list and cancel.
        val long = "-y -re -f lavfi -i testsrc=duration=30:size=160x120:rate=10 $dir/long.mp4"
        executeFFmpegByJs(long, done.callback, stats.callback, starts.callback, logs.callback)
        val sessionId = starts.next()["sessionId"]
        stats.next()
        val running = getSessionsByJs().map { it as UTSJSONObject }.single { it["sessiondId"] == sessionId }
        // While the session runs, its state is 1 and the return code's value is null.
        assertEquals(listOf(1, null), listOf(running["state"], running["returnCode"]))
        calcelByJs(sessionId as Long)
        // A cancel ends ffmpeg with 255, which is not retried.
        assertEquals(listOf(255, 3), done.next().let { listOf(it["returnCode"], it["state"]) })
        // Cleared so that next() waits for the second run's own statistics.
        stats.queue.clear()
        executeFFmpegByJs(long, done.callback, stats.callback, starts.callback, logs.callback)
        stats.next()
        cancelAllByJs()
        assertEquals(255, done.next()["returnCode"])
        // next() took the first run's start, so only the second run's start remains: the 255 was
        // not retried.
        assertEquals(1, starts.queue.size)
    }

    @Test
    fun executeFFprobeGivesItsOutput() {
        val input = clip("probe.mp4")
        executeFFprobeByJs("-v error -show_entries stream=width,height -of csv=p=0 $input", done.callback)
        val result = done.next()
        assertEquals(0, result["returnCode"])
        // The output is the printed lines, each ended by a newline.
        assertEquals("160,120\n", result["output"])
    }

    @Test
    fun mediaInformationHasFormatAndStreamsOrNothing() {
        val input = clip("info.mp4")
        getMediaInformationByJs("file://$input", done.callback, logs.callback, 5000)
        val properties = done.next()["properties"] as JSONObject
        assertEquals(160, properties.getJSONArray("streams").getJSONObject(0).getInt("width"))
        assertTrue(properties.getJSONObject("format").getString("format_name").contains("mp4"))

        // No timeout is given here, so the job's default applies.
        getMediaInformationByJs("$dir/missing.mp4", done.callback, logs.callback)
        val missing = done.next()
        assertEquals(1, missing["returnCode"])
        assertNull(missing["properties"])

        // Nothing ever writes to a fifo, so the probe waits until the timeout stops it.
        ProcessBuilder("mkfifo", "$dir/fifo").start().waitFor()
        // A 500 ms timeout stops it quickly.
        getMediaInformationByJs("$dir/fifo", done.callback, logs.callback, 500)
        val stopped = done.next()
        assertTrue(stopped["returnCode"] != 0 && stopped["properties"] == null)
    }

    @Test
    fun getRealPathResolvesEachKindOfPath() {
        assertEquals("$dir/x.mp4", getRealPathByJs("file://$dir/x.mp4"))
        assertEquals("/storage/emulated/0/x.mp4", getRealPathByJs("/storage/emulated/0/x.mp4"))
        val pictures = RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures")!!
        val relative = getRealPathByJs("videos/x.mp4")
        // A relative path lands under the parent of the external Pictures folder, and its folder
        // is made.
        assertEquals(File(pictures.parentFile, "videos/x.mp4").path, relative)
        assertTrue(File(relative).parentFile!!.isDirectory)
    }
}
