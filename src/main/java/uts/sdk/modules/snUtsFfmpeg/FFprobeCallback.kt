/*
 * Turns each finished ffprobe session into a script-side object and hands it to the callback given
 * at construction. The object holds the return code, command, id, state ordinal, fail trace, times
 * in milliseconds and the printed output.
 */
package uts.sdk.modules.snUtsFfmpeg

import com.arthenica.ffmpegkit.FFprobeSession
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

// #ifdef ANDROID
open class FFprobeCallback(cb: (obj: UTSJSONObject) -> Unit): FFprobeSessionCompleteCallback {
    var callback: (obj: UTSJSONObject) -> Unit

    init{
        callback = cb
    }

    /**
     * Runs when the session finishes; the probe's output comes with the session's keys.
     */
    override fun apply(sess: FFprobeSession) {
        // The session id is under the key "sessiondId", which the tests also read.
        callback(_uO(
            "returnCode" to sess.getReturnCode().getValue(),
            "command" to sess.getCommand(),
            "sessiondId" to sess.getSessionId(),
            "state" to sess.getState().ordinal,
            "failStackTrace" to sess.getFailStackTrace(),
            "duration" to sess.getDuration(),
            "createTime" to sess.getCreateTime().getTime(),
            "endTime" to sess.getEndTime().getTime(),
            "output" to sess.getOutput()));
    }
}
// #endif
