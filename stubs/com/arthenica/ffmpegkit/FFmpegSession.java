// FFmpegKit stand-in, on Debian's ffmpeg: one run of ffmpeg, which also hands on its progress.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    private final FFmpegSessionCompleteCallback completeCallback;
    private final StatisticsCallback statisticsCallback;

    FFmpegSession(String command, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
                  StatisticsCallback statisticsCallback) {
        super(command, logCallback);
        this.completeCallback = completeCallback;
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    void onLine(String line) {
        super.onLine(line);
        // Statistics are parsed from printed lines here; FFmpegKit gets them from its native code.
        Statistics statistics = Statistics.parse(getSessionId(), line);
        if (statistics != null && statisticsCallback != null) statisticsCallback.apply(statistics);
    }

    @Override
    void complete() {
        if (completeCallback != null) completeCallback.apply(this);
    }
}
