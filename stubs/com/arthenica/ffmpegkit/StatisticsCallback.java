// FFmpegKit stand-in, on Debian's ffmpeg: gets each progress line of ffmpeg.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
