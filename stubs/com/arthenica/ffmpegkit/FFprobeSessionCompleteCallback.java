// FFmpegKit stand-in, on Debian's ffmpeg: gets an ffprobe session at its end.
package com.arthenica.ffmpegkit;

public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession session);
}
