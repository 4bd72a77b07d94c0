/*
 * Tests the camera job toPhotoByJs on Robolectric. Each test builds a fresh UniActivity, registers
 * StandInCamera for it and starts a capture. The capture is then answered with a generated JPEG, a
 * cancel or nothing, and the test checks the one CameraResult that the callback collected in
 * results. Pictures are measured by decoding only their bounds, and the clamped options that the
 * job saved are read back through savedMaxSize and savedQuality.
 */
package uts.sdk.modules.jsyCompressCamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompressCameraTest {
    private lateinit var activity: UniActivity
    private val results = mutableListOf<CameraResult>()
    private val callback = UTSCallback { results.add(it[0] as CameraResult) }

    @Before
    fun setUp() {
        // FileProvider keeps the first test's folders, and each test has new ones.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
        activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
    }

    private fun photo(orientation: Int): File {
        val file = File(activity.cacheDir, "photo.jpg")
        // Writes a 2400x1800 JPEG at quality 90, then adds an Exif orientation tag; each call
        // rewrites the same file.
        file.outputStream().use { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    private fun takePhoto(maxSize: Number?, quality: Number?, answer: File?): CameraResult {
        StandInCamera.install(activity)
        // When both are null, no options object is passed at all, so the job's defaults are used.
        val options = if (maxSize == null && quality == null) null else CameraOptionsJSONObject().also { it.maxSize = maxSize; it.quality = quality }
        toPhotoByJs(callback, options)
        StandInCamera.answer(activity, answer)
        // single() fails on no result or on two results, so callers clear results between
        // captures.
        return results.single()
    }

    private fun size(result: CameraResult): Pair<Int, Int> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(result.data.removePrefix("file://"), bounds)
        return bounds.outWidth to bounds.outHeight
    }

    @Test
    fun photoComesBackSampledTurnedAndCompressed() {
        val result = takePhoto(1000, 70, photo(ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(0, result.code)
        assertEquals("success", result.msg)
        // 2400x1800 halves twice to fit 1000, then turns a quarter.
        assertEquals(450 to 600, size(result))
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), File(result.data.removePrefix("file://")).readBytes().take(2).map { it.toInt() and 0xFF })
        assertTrue(result.data.startsWith("file://" + activity.getExternalFilesDir("Pictures")))
        // No temporary capture file stays in the external cache.
        assertEquals(listOf<String>(), activity.externalCacheDir!!.list()!!.filter { it.startsWith("jsy_cam_capture_") })
    }

    @Test
    fun defaultsAndClampedOptions() {
        assertEquals(1200 to 900, size(takePhoto(null, null, photo(ExifInterface.ORIENTATION_NORMAL))))
        // With the defaults, 2400x1800 halves once, to 1200x900, to fit 1920.
        assertEquals(listOf(1920, 80), listOf(savedMaxSize, savedQuality))
        results.clear()
        // A maxSize of 100 is raised to 320 and a quality of 0 to 1; 2400 halves three times, to
        // 300, which fits 320.
        assertEquals(300 to 225, size(takePhoto(100, 0, photo(ExifInterface.ORIENTATION_NORMAL))))
        assertEquals(listOf(320, 1), listOf(savedMaxSize, savedQuality))
        results.clear()
        // A maxSize of 4000 is kept, and a quality of 200 is lowered to 100.
        assertEquals(0, takePhoto(4000, 200, photo(ExifInterface.ORIENTATION_NORMAL)).code)
        assertEquals(listOf(4000, 100), listOf(savedMaxSize, savedQuality))
    }

    @Test
    fun cancelledCaptureGivesMinus3() {
        assertEquals(-3, takePhoto(null, null, null).code)
    }

    @Test
    fun noCameraAppGivesMinus3AndLeavesNoPendingCallback() {
        // No camera is registered, so nothing can take the capture intent.
        toPhotoByJs(callback)
        assertEquals(-3, results.single().code)
        assertNull(savedCallback)
    }

    @Test
    fun noActivityGivesMinus1() {
        // With no uni activity, the job cannot start a capture and answers -1.
        UTSAndroid.uniActivity = null
        toPhotoByJs(callback)
        assertEquals(-1, results.single().code)
    }

    @Test
    fun missingCaptureGivesMinus4() {
        StandInCamera.install(activity)
        toPhotoByJs(callback)
        // A camera app that answers OK without writing the photo.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // RESULT_OK with no photo written gives -4, unlike a cancel's -3.
        assertEquals(-4, results.single().code)
    }
}
