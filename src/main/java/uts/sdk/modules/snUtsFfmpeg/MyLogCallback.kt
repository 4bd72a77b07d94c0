/*
 * Hands each line that a session logs to the script callback, as an object with the session id,
 * the numeric level and the message.
 */
package uts.sdk.modules.snUtsFfmpeg

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

// #ifdef ANDROID
open class MyLogCallback(cb: (obj: UTSJSONObject) -> Unit): LogCallback {
    var callback: (obj: UTSJSONObject) -> Unit

    init{
        callback = cb
    }

    /**
     * Runs for each line that the session logs.
     */
    override fun apply(log: Log) {
        callback(_uO(
            "sessionId" to log.getSessionId(),
            "level" to log.getLevel(),
            "message" to log.getMessage()));
    }
}
// #endif
