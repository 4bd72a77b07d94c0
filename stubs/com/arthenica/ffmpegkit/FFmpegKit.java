// FFmpegKit stand-in, on Debian's ffmpeg: starts ffmpeg sessions, cancels sessions and lists them all.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {
    /** Starts ffmpeg on the command and returns its session at once; throws when ffmpeg can't be started. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) throws IOException {
        FFmpegSession session = new FFmpegSession(command, completeCallback, logCallback, statisticsCallback);
        session.start("ffmpeg", AbstractSession.split(command), 0);
        return session;
    }

    /** Stops every running session; ffmpeg then ends with 255. */
    public static void cancel() {
        for (AbstractSession session : AbstractSession.SESSIONS) session.cancel();
    }

    public static void cancel(long sessionId) {
        for (AbstractSession session : AbstractSession.SESSIONS) {
            if (session.getSessionId() == sessionId) session.cancel();
        }
    }

    /** Every session of this process, running ones too, oldest first. */
    public static List<AbstractSession> listSessions() { return new ArrayList<>(AbstractSession.SESSIONS); }
}
