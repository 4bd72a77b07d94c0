/*
 * Takes a photo with the system camera, then downsamples it, rotates it by its EXIF orientation
 * and re-encodes it as JPEG, reporting a CameraResult through a callback. toPhoto clamps the
 * options into module-level state. launchCamera stores the capture file and the callback, then
 * starts the camera. The activity-result listener calls handleResult, which takes the callback and
 * runs processImage. Only one request is tracked at a time, so starting another replaces the saved
 * callback and settings.
 */
package uts.sdk.modules.jsyCompressCamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import java.io.File
import java.io.FileOutputStream

val REQUEST_CODE: Int = 38183 // 内部使用的 activity-result request code。

val MAX_SIZE: Int = 1920 // JPEG 最长边上限（px），默认值。

val JPEG_QUALITY: Int = 80 // JPEG 压缩质量（1-100），默认值。

var captureFile : File? = null // 系统相机拍照时写入照片的目标文件。

var savedCallback : ((CameraResult) -> Unit)? = null // 单次拍照请求的结果回调。

var listenerRegistered: Boolean = false // UTSAndroid.onAppActivityResult 是否已注册。

var savedMaxSize: Int = MAX_SIZE // 本次拍照请求所用的最大像素值。

var savedQuality: Int = JPEG_QUALITY // 本次拍照请求所用的压缩质量。

fun toPhoto(
  callback: (CameraResult) -> Unit,
  options: CameraOptions? = null
) {
  var maxSize : Int = MAX_SIZE
  var quality : Int = JPEG_QUALITY
  if (options != null) {
    if (options.maxSize != null) {
      maxSize = options.maxSize!!.toInt()
    }
    if (options.quality != null) {
      quality = options.quality!!.toInt()
    }
  }

  // Sizes below 320 are raised to 320, so maxSize 100 becomes 320; quality is then clamped into
  // 1..100.
  if (maxSize < 320) {
    maxSize = 320
  }

  if (quality < 1) {
    quality = 1
  } else if (quality > 100) {
    quality = 100
  }

  // These are kept globally because processImage reads them later on the activity-result path.
  savedMaxSize = maxSize
  savedQuality = quality

  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback(CameraResult(-1, "", "activity is null"))
    return
  }

  launchCamera(activity, callback)
}

fun launchCamera(activity: Activity, callback: (CameraResult) -> Unit) {
  try {
    val file = File(activity.externalCacheDir, "jsy_cam_capture_" + System.currentTimeMillis() + ".jpg")
    captureFile = file

    // getUriForFile throws when no provider with this authority covers the file, and the catch
    // below turns that into code -3.
    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)

    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    if (intent.resolveActivity(activity.packageManager) == null) {
      callback(CameraResult(-3, "", "未找到可用的相机应用"))
      return
    }

    // The callback is saved only after a camera app is known to exist, so the early -3 return
    // leaves nothing pending.
    savedCallback = callback

    // The listener is registered once and never removed; it filters by REQUEST_CODE.
    if (!listenerRegistered) {
      UTSAndroid.onAppActivityResult { requestCode, resultCode, _ ->
        if (requestCode == REQUEST_CODE) {
          handleResult(resultCode)
        }
      }
      listenerRegistered = true
    }

    activity.startActivityForResult(intent, REQUEST_CODE)
  } catch (e: Throwable) {
    callback(CameraResult(-3, "", "启动相机失败"))
  }
}

fun handleResult(resultCode: Int) {
  // Clearing the callback before any work means each request is answered at most once, even if the
  // result is delivered twice.
  val cb = savedCallback
  savedCallback = null

  if (cb == null) {
    return // 重复的回调——无需操作。
  }

  if (resultCode != Activity.RESULT_OK) {
    cb(CameraResult(-3, "", "已取消或拍摄失败"))
    cleanup()
    return
  }

  val file = captureFile
  if (file == null || !file.exists()) {
    cb(CameraResult(-4, "", "未获取到照片文件"))
    cleanup()
    return
  }

  try {
    val result = processImage(file)
    cb(CameraResult(0, result, "success"))
  } catch (e: Throwable) {
    cb(CameraResult(-4, "", "图片处理失败"))
  }

  // cleanup only drops the reference; the capture file itself is deleted by processImage when it
  // gets that far.
  cleanup()
}

fun processImage(src: File): String {
  val path = src.getAbsolutePath()

  // 读取 JPEG 的 EXIF 方向，以便将结果重新写出去时能保持朝向正确。
  var orientation = ExifInterface.ORIENTATION_NORMAL
  try {
    orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
  } catch (e: Throwable) {}

  // 依据 savedMaxSize 推算合适的 inSampleSize。
  // inSampleSize 取 2 的幂，逐步加倍，直到解码后的宽高均不超过 savedMaxSize。
  val bounds = BitmapFactory.Options()
  bounds.inJustDecodeBounds = true
  BitmapFactory.decodeFile(path, bounds)

  val rawW = bounds.outWidth
  val rawH = bounds.outHeight
  var sampleSize = 1
  // Integer division halves the size until both sides fit: for a 4000x3000 photo with maxSize
  // 1920, sampleSize goes 1 → 2 (2000 is still too big) → 4, which decodes to 1000x750.
  while (rawW / sampleSize > savedMaxSize || rawH / sampleSize > savedMaxSize) {
    sampleSize *= 2
  }

  val opts = BitmapFactory.Options()
  opts.inSampleSize = sampleSize

  var bitmap = BitmapFactory.decodeFile(path, opts)
  if (bitmap == null) {
    throw UTSError("decode failed")
  }

  // 对位图应用 EXIF 方向旋转。
  val degrees = when (orientation) {
    ExifInterface.ORIENTATION_ROTATE_90 -> 90
    ExifInterface.ORIENTATION_ROTATE_180 -> 180
    ExifInterface.ORIENTATION_ROTATE_270 -> 270
    else -> 0
  }
  if (degrees != 0) {
    val matrix = Matrix()
    matrix.postRotate(degrees.toFloat())
    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    // createBitmap can return the same instance, and recycling it then would destroy the result.
    if (rotated !== bitmap) {
      bitmap.recycle()
    }
    bitmap = rotated
  }

  // 写入应用的照片目录，不可用时退回到外部缓存目录。
  val app = UTSAndroid.getAppContext()!!
  val picDir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: app.externalCacheDir
  val out = File(picDir, "jsy_cam_" + System.currentTimeMillis() + ".jpg")

  val fos = FileOutputStream(out)
  try {
    bitmap.compress(Bitmap.CompressFormat.JPEG, savedQuality, fos)
    fos.flush()
  } finally {
    // The bitmap is recycled even if compress throws, and that exception reaches handleResult as
    // code -4.
    fos.close()
    bitmap.recycle()
  }

  // 删除原始拍摄文件。
  try { src.delete() } catch (e: Throwable) {}

  return "file://" + out.getAbsolutePath()
}

fun cleanup() {
  captureFile = null
}

// 供 JS 端调用：将 UTSCallback 包装为回调，并转换选项后调用 toPhoto。
fun toPhotoByJs(callback: UTSCallback, options: CameraOptionsJSONObject? = null) {
  // The wrapper is cached on fnJS, so repeated calls with the same UTSCallback reuse one function.
  if (callback.fnJS == null) {
    callback.fnJS = { res: CameraResult -> callback.invoke(res) }
  }
  val cb = callback.fnJS as (CameraResult) -> Unit
  var opts: CameraOptions? = null
  if (options != null) {
    opts = CameraOptions(maxSize = options.maxSize, quality = options.quality)
  }
  toPhoto(cb, opts)
}
