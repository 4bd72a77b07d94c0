/*
 * Handles the end of an FFmpeg session. If the session failed in a qualifying way, it starts one
 * more session with a software-encoder command. Otherwise it passes the session's details to the
 * caller's callback. The command and the four callbacks are kept in fields so that a retry can
 * reuse them. The fallback flag is passed as true on the retry, which prevents a second retry.
 */
package uts.sdk.modules.snUtsFfmpeg

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uO

// #ifdef ANDROID
open class FFmpegCallback(cmd: String, cb: (obj: UTSJSONObject) -> Unit, statCb: (obj: UTSJSONObject) -> Unit, startCb: (obj: UTSJSONObject) -> Unit, logCb: (obj: UTSJSONObject) -> Unit, fallbackAttempted: Boolean): FFmpegSessionCompleteCallback {
    var command: String
    var callback: (obj: UTSJSONObject) -> Unit
    var statisticsCallback: (obj: UTSJSONObject) -> Unit
    var startCallback: (obj: UTSJSONObject) -> Unit
    var logCallback: (obj: UTSJSONObject) -> Unit
    var softwareFallbackAttempted: Boolean

    init{
        command = cmd
        callback = cb
        statisticsCallback = statCb
        startCallback = startCb
        logCallback = logCb
        softwareFallbackAttempted = fallbackAttempted
    }

    override fun apply(sess: FFmpegSession) {
        val retValue = sess.getReturnCode().getValue()
        // On a hardware encoder failure, retry once with a software encoder
        if (!softwareFallbackAttempted && retValue != 0 && retValue != 255 && isMediaCodecEncoderFailure(sess)) {
            val fallbackCommand = buildSoftwareFallbackCommand(command)
            // An empty fallback command falls through to the normal callback below.
            if (fallbackCommand.length > 0) {
                console.warn("[sn-uts-ffmpeg] MediaCodec encoder failed; retrying with libx264")
                startFFmpegSession(
                    fallbackCommand,
                    callback,
                    statisticsCallback,
                    startCallback,
                    logCallback,
                    true
                )
                // Returning here means the callback is not invoked for this failed session.
                return;
            }
        }
        // Callers receive the session id under the key sessiondId, and the state as the enum's
        // ordinal number.
        callback(_uO(
            "returnCode" to retValue,
            "command" to sess.getCommand(),
            "sessiondId" to sess.getSessionId(),
            "state" to sess.getState().ordinal,
            "failStackTrace" to sess.getFailStackTrace(),
            "duration" to sess.getDuration(),
            "createTime" to sess.getCreateTime().getTime(),
            "endTime" to sess.getEndTime().getTime()));
    }
}
// #endif
