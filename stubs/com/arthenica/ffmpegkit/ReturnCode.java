// FFmpegKit stand-in, on Debian's ffmpeg: a program's exit code; 255 when it was cancelled.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final Integer value;

    public ReturnCode(Integer value) { this.value = value; }

    public Integer getValue() { return value; }
}
