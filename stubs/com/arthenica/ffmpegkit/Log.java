// FFmpegKit stand-in, on Debian's ffmpeg: one line that a session's program printed, with its level.
package com.arthenica.ffmpegkit;

public class Log {
    private final long sessionId;
    private final int level;
    private final String message;

    public Log(long sessionId, int level, String message) {
        this.sessionId = sessionId;
        this.level = level;
        this.message = message;
    }

    public long getSessionId() { return sessionId; }

    public int getLevel() { return level; }

    public String getMessage() { return message; }
}
