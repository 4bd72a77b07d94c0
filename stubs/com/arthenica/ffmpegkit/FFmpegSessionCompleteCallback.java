// FFmpegKit stand-in, on Debian's ffmpeg: gets an ffmpeg session at its end.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
