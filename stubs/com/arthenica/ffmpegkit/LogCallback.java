// FFmpegKit stand-in, on Debian's ffmpeg: gets each line printed.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
