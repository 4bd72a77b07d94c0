// FFmpegKit stand-in, on Debian's ffmpeg: what ffprobe tells of a file: "format" and "streams".
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class MediaInformation {
    private final JSONObject properties;

    MediaInformation(JSONObject properties) { this.properties = properties; }

    public JSONObject getAllProperties() { return properties; }
}
