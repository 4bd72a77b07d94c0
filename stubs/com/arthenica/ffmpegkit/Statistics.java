// FFmpegKit stand-in, on Debian's ffmpeg: one progress line of ffmpeg ("frame=  20 fps=0.0 q=-1.0 size=  11kB time=00:00:01.70 bitrate=  54.9kbits/s speed=32.8x").
package com.arthenica.ffmpegkit;

import java.util.*;
import java.util.regex.*;

public class Statistics {
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\s*(\\S+)");
    private static final Pattern NUMBER = Pattern.compile("-?[\\d.]+");

    private final long sessionId;
    private final Map<String, String> fields;

    private Statistics(long sessionId, Map<String, String> fields) {
        this.sessionId = sessionId;
        this.fields = fields;
    }

    /** The line's statistics, or null when it is no progress line. */
    static Statistics parse(long sessionId, String line) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(line);
        while (m.find()) fields.put(m.group(1), m.group(2));
        return fields.containsKey("time") && fields.containsKey("speed") ? new Statistics(sessionId, fields) : null;
    }

    /** The number that a field starts with; 0 when it has none ("N/A"). */
    private double number(String field) {
        String value = fields.getOrDefault(field, "");
        Matcher m = NUMBER.matcher(value);
        return m.lookingAt() ? Double.parseDouble(m.group()) : 0;
    }

    public long getSessionId() { return sessionId; }

    public int getVideoFrameNumber() { return (int) number("frame"); }

    public float getVideoFps() { return (float) number("fps"); }

    public float getVideoQuality() { return (float) number("q"); }

    /** Bytes; the last line gives "Lsize" in kB. */
    public long getSize() { return (long) (1024 * (fields.containsKey("size") ? number("size") : number("Lsize"))); }

    /** Milliseconds, from hh:mm:ss.xx. */
    public double getTime() {
        double seconds = 0;
        for (String part : fields.get("time").split(":")) seconds = seconds * 60 + Double.parseDouble(part);
        return seconds * 1000;
    }

    public double getBitrate() { return number("bitrate"); }

    public double getSpeed() { return number("speed"); }
}
