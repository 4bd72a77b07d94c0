/*
 * Holds the same maxSize and quality fields in JSON-object form; toPhotoByJs copies them into a
 * CameraOptions.
 */
package uts.sdk.modules.jsyCompressCamera

import io.dcloud.uts.UTSJSONObject

open class CameraOptionsJSONObject : UTSJSONObject() {
  // maxSize: 输出图片最长边的最大像素值（默认 1920）。
  open var maxSize: Number? = null

  // quality: JPEG 压缩质量，1~100（默认 80）。
  open var quality: Number? = null
}
