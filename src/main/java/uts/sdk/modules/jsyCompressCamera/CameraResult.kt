package uts.sdk.modules.jsyCompressCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Every outcome reaches the callback as one of these, including failures.
 */
open class CameraResult (
  // code: 0 成功；-1 activity 为空；-3 相机不可用/未找到应用/用户取消；-4 处理失败。
  @JsonNotNull
  open var code: Number,
  // data: 成功时为 "file://<absolutePath>"，其它情况为空串。
  @JsonNotNull
  open var data: String,
  // msg: 描述该结果的文案。
  @JsonNotNull
  open var msg: String
) : UTSObject() {
}
