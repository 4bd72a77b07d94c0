/*
 * Passes each progress report of an ffmpeg session to the script callback, as an object with the
 * session id, frame number, fps, quality, output size, time, bitrate and speed.
 */
package uts.sdk.modules.snUtsFfmpeg

import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.StatisticsCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

// #ifdef ANDROID
open class MyStatisticsCallback(cb: (obj: UTSJSONObject) -> Unit): StatisticsCallback {
    var callback: (obj: UTSJSONObject) -> Unit

    init{
        callback = cb
    }

    /**
     * Runs for each progress report of the session.
     */
    override fun apply(stat: Statistics) {
        // Values pass on as the library gives them, with no rounding or change of unit.
        callback(_uO(
            "sessionId" to stat.getSessionId(),
            "videoFrameNumber" to stat.getVideoFrameNumber(),
            "videoFps" to stat.getVideoFps(),
            "videoQuality" to stat.getVideoQuality(),
            "size" to stat.getSize(),
            "time" to stat.getTime(),
            "bitrate" to stat.getBitrate(),
            "speed" to stat.getSpeed()));
    }
}
// #endif
