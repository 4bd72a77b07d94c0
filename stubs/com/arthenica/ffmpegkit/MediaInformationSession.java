// FFmpegKit stand-in, on Debian's ffmpeg: an ffprobe run that reads a file's format and streams as JSON.
package com.arthenica.ffmpegkit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInformationSession extends AbstractSession {
    private final MediaInformationSessionCompleteCallback completeCallback;
    private volatile MediaInformation mediaInformation;

    MediaInformationSession(String path, MediaInformationSessionCompleteCallback completeCallback, LogCallback logCallback) {
        super(path, logCallback);
        this.completeCallback = completeCallback;
    }

    /** Null when the probe failed or was stopped. */
    public MediaInformation getMediaInformation() { return mediaInformation; }

    @Override
    void complete() {
        String output = getAllLogsAsString();
        if (Integer.valueOf(0).equals(getReturnCode().getValue()) && output.contains("{")) {
            try {
                mediaInformation = new MediaInformation(new JSONObject(output.substring(output.indexOf('{'))));
            } catch (JSONException e) {
                // no media information
            }
        }
        if (completeCallback != null) completeCallback.apply(this);
    }
}
