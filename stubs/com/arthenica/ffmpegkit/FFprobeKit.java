// FFmpegKit stand-in, on Debian's ffmpeg: starts ffprobe sessions.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFprobeKit {
    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback) throws IOException {
        FFprobeSession session = new FFprobeSession(command, completeCallback);
        session.start("ffprobe", AbstractSession.split(command), 0);
        return session;
    }

    /** Probes the file at path; the probe is stopped when it runs past timeout milliseconds. */
    public static MediaInformationSession getMediaInformationAsync(String path, MediaInformationSessionCompleteCallback completeCallback,
                                                                   LogCallback logCallback, int timeout) throws IOException {
        MediaInformationSession session = new MediaInformationSession(path, completeCallback, logCallback);
        session.start("ffprobe", new ArrayList<>(List.of("-v", "error", "-print_format", "json", "-show_format", "-show_streams", path)), timeout);
        return session;
    }
}
