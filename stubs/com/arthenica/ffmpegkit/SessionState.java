// FFmpegKit stand-in, on Debian's ffmpeg: where a session stands.
package com.arthenica.ffmpegkit;

public enum SessionState { CREATED, RUNNING, FAILED, COMPLETED }
