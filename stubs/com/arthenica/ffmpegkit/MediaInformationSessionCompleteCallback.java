// FFmpegKit stand-in, on Debian's ffmpeg: gets a media information session at its end.
package com.arthenica.ffmpegkit;

public interface MediaInformationSessionCompleteCallback {
    void apply(MediaInformationSession session);
}
