// FFmpegKit stand-in, on Debian's ffmpeg: one run of ffprobe, which keeps what it printed.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
    private final FFprobeSessionCompleteCallback completeCallback;

    FFprobeSession(String command, FFprobeSessionCompleteCallback completeCallback) {
        super(command, null);
        this.completeCallback = completeCallback;
    }

    public String getOutput() { return getAllLogsAsString(); }

    @Override
    void complete() {
        if (completeCallback != null) completeCallback.apply(this);
    }
}
