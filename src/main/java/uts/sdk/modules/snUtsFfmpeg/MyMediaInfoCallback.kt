package uts.sdk.modules.snUtsFfmpeg

import com.arthenica.ffmpegkit.MediaInformationSession
import com.arthenica.ffmpegkit.MediaInformationSessionCompleteCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

// #ifdef ANDROID
open class MyMediaInfoCallback(cb: (obj: UTSJSONObject) -> Unit): MediaInformationSessionCompleteCallback {
    var callback: (obj: UTSJSONObject) -> Unit

    init{
        callback = cb
    }

    /**
     * Runs when the probe finishes. properties (format and streams) is null when the probe failed.
     */
    override fun apply(sess: MediaInformationSession) {
        callback(_uO(
            "returnCode" to sess.getReturnCode().getValue(),
            "state" to sess.getState().ordinal,
            "failStackTrace" to sess.getFailStackTrace(),
            "properties" to sess.getMediaInformation()?.getAllProperties()));
    }
}
// #endif
