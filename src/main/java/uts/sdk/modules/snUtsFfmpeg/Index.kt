/*
 * Wraps FFmpegKit and FFprobeKit for a UTS plugin: commands run asynchronously, and results,
 * statistics, start and log events return through UTSJSONObject callbacks. getPath turns paths
 * from the JS side into absolute file paths. Helpers detect a MediaCodec encoder failure in
 * session logs and rewrite a command to use libx264 and yuv420p. startFFmpegSession passes the
 * command and an attempted flag to FFmpegCallback. The ByJs functions adapt UTSCallback objects to
 * Kotlin lambdas and delegate to the plain functions.
 */
package uts.sdk.modules.snUtsFfmpeg

import android.os.Environment

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeKit

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.replace
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase

import java.io.File

/**
 * Resolves a path to an absolute file path; relative paths are placed next to the app's external "Pictures" directory.
 */
fun getPath(path: String): String {
    var resolvedPath = path;
    if (resolvedPath.startsWith("file://")) {
        return resolvedPath.substring(7)
    }
    // Paths under /storage or /data count as absolute and are returned unchanged, without creating
    // any directories.
    if (resolvedPath.startsWith("/storage") || resolvedPath.startsWith("/data")) {
        return resolvedPath
    } else {
        resolvedPath = UTSAndroid.convert2AbsFullPath(resolvedPath);
        val externalFilesDir =
            UTSAndroid.appContext!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The file is built from the caller's original path under the parent of the Pictures
        // directory, so "out/a.mp4" lands in that parent's "out" folder.
        val targetFile = File(externalFilesDir!!.parentFile, path);
        // Parent folders are created so FFmpeg can write an output file there.
        if (!targetFile.parentFile.exists()) {
            targetFile.parentFile.mkdirs();
        }
        resolvedPath = targetFile.absolutePath;
        return resolvedPath;
    }
}

fun isCommandWhitespace(char: String): Boolean {
    return char == " " || char == "\t" || char == "\r" || char == "\n";
}

/**
 * Returns the start index of the last argument in the command (the opening quote for quoted arguments), or -1.
 */
fun findLastArgumentStart(command: String): Number {
    var index = command.length - 1;
    // Trailing whitespace is skipped first, so a command ending in spaces or a newline still finds
    // its final argument.
    while (index >= 0 && isCommandWhitespace(command.substring(index, index + 1))) {
        index = index - 1;
    }
    if (index < 0) {
        return -1;
    }
    val current = command.substring(index, index + 1);
    // For a quoted final argument, the scan goes back to the matching quote of the same kind and
    // returns its index; e.g. `a "b c"` gives 2. An unmatched quote gives -1.
    if (current == "\"" || current == "'") {
        var cursor = index - 1;
        while (cursor >= 0) {
            if (command.substring(cursor, cursor + 1) == current) {
                return cursor;
            }
            cursor = cursor - 1;
        }
        return -1;
    }
    // Unquoted: walk back to the previous whitespace; e.g. "-i in.mp4 out.mp4" yields 10, the
    // start of "out.mp4".
    while (index >= 0 && !isCommandWhitespace(command.substring(index, index + 1))) {
        index = index - 1;
    }
    return index + 1;
}

/**
 * Inserts options before the last argument, which is taken as the output path; e.g. "-i in.mp4
 * out.mp4" with "-pix_fmt yuv420p" becomes "-i in.mp4 -pix_fmt yuv420p out.mp4". It returns ""
 * when no last argument is found, such as for a blank command or an unmatched quote.
 */
fun injectBeforeOutput(command: String, options: String): String {
    val outputStart = findLastArgumentStart(command);
    if (outputStart < 0) {
        return ""
    }
    return command.substring(0, outputStart) + options + " " + command.substring(outputStart);
}

/**
 * These are plain substring checks; the trailing space or colon matches both the bare option and
 * stream-specific forms such as "-c:v:0".
 */
fun hasExplicitVideoCodec(command: String): Boolean {
    return command.indexOf("-c:v ") >= 0 ||
        command.indexOf("-c:v:") >= 0 ||
        command.indexOf("-codec:v ") >= 0 ||
        command.indexOf("-codec:v:") >= 0 ||
        command.indexOf("-vcodec ") >= 0;
}

/**
 * Builds a libx264 / yuv420p variant of the command, or returns "" if it cannot be rewritten.
 */
fun buildSoftwareFallbackCommand(command: String): String {
    var fallback = "";
    // Every occurrence of the hardware encoder name is swapped for the software encoder, and the
    // rest of the command is kept.
    if (command.indexOf("h264_mediacodec") >= 0) {
        fallback = command.replace("h264_mediacodec", "libx264 -preset veryfast");
    } else {
        // A command that already names a different video codec is not rewritten, so the caller
        // gets "" instead of a second codec option.
        if (hasExplicitVideoCodec(command)) {
            return ""
        }
        fallback = injectBeforeOutput(command, "-c:v libx264 -preset veryfast");
        if (fallback.length == 0) {
            return ""
        }
    }
    // nv12 in a filter or in -pix_fmt becomes yuv420p; if no -pix_fmt remains, one is inserted
    // before the output.
    fallback = fallback.replace("format=nv12", "format=yuv420p");
    fallback = fallback.replace("-pix_fmt nv12", "-pix_fmt yuv420p");
    if (fallback.indexOf("-pix_fmt ") < 0) {
        fallback = injectBeforeOutput(fallback, "-pix_fmt yuv420p");
        if (fallback.length == 0) {
            return ""
        }
    }
    // -y lets FFmpeg overwrite an existing output file without asking.
    return "-y " + fallback;
}

fun isMediaCodecEncoderFailure(sess: FFmpegSession): Boolean {
    // Logs are lowercased so matches ignore case. The checks scan the whole log, so the MediaCodec
    // mention and the error text need not be on the same line.
    val logs = sess.getAllLogsAsString().toLowerCase();
    val hasMediaCodec = logs.indexOf("h264_mediacodec") >= 0 || logs.indexOf("mediacodec") >= 0;
    val hasColorFormatError = (logs.indexOf("color format") >= 0 &&
        (logs.indexOf("not supported") >= 0 || logs.indexOf("unsupported") >= 0));
    val hasEncoderOpenError = (logs.indexOf("could not open encoder") >= 0 ||
        logs.indexOf("error while opening encoder") >= 0 ||
        logs.indexOf("error initializing output stream") >= 0 ||
        logs.indexOf("setupvideoencoder failed") >= 0);
    // True only when MediaCodec appears and the log also shows either an unsupported color format
    // or an encoder open or initialisation error.
    return hasMediaCodec && (hasColorFormatError || hasEncoderOpenError);
}

fun startFFmpegSession(cmd: String, cb: (res: UTSJSONObject) -> Unit, statCb: (res: UTSJSONObject) -> Unit, startCb: (res: UTSJSONObject) -> Unit, logCb: (res: UTSJSONObject) -> Unit, softwareFallbackAttempted: Boolean) {
    try {
        // executeAsync returns at once; the command and the fallback flag go into FFmpegCallback
        // alongside the log and statistics callbacks.
        val sess = FFmpegKit.executeAsync(cmd, FFmpegCallback(cmd, cb, statCb, startCb, logCb, softwareFallbackAttempted), MyLogCallback(logCb), MyStatisticsCallback(statCb));
        startCb(_uO("sessionId" to sess.sessionId));
    }
    catch (e: Throwable) {
        console.error("FFmpegKit native start failed: " + e + "; cause: " + e.cause);
        cb(_uO("returnCode" to -1, "state" to 2, "error" to ("" + e), "cause" to ("" + e.cause)));
    }
}

/**
 * 执行FFmpeg指令
 * @param cmd 命令
 * @param cb 回调
 * @param statCb 回调
 * @param startCb 回调
 * @param logCb 回调
 */
fun executeFFmpeg(cmd: String,cb: (res:UTSJSONObject) -> Unit, statCb: (res:UTSJSONObject) -> Unit, startCb: (res:UTSJSONObject) -> Unit, logCb: (res:UTSJSONObject) -> Unit){
    // This entry point always starts with the fallback flag set to false.
    startFFmpegSession(cmd, cb, statCb, startCb, logCb, false);
}

/**
 * 执行FFprobe指令
 * @param cmd 命令
 * @param cb 回调
 */
fun executeFFprobe(cmd: String,cb: (res:UTSJSONObject) -> Unit){
	FFprobeKit.executeAsync(cmd, FFprobeCallback(cb));
}

/**
 * 获取音视频信息
 * @param path 路径
 * @param cb 回调
 * @param logCb 回调
 * @param timeout 超时
 */
fun getMediaInformation(path: String,cb:(res:UTSJSONObject) -> Unit, logCb:(res:UTSJSONObject) -> Unit,timeout: Number = 5000){
	// Relative paths are resolved by getPath; the timeout is in milliseconds and narrowed to Int.
	FFprobeKit.getMediaInformationAsync(getPath(path), MyMediaInfoCallback(cb),MyLogCallback(logCb),timeout.toInt());
}

/**
 * 取消所有任务
 */
fun cancelAll(){
	FFmpegKit.cancel();
}

/**
 * 取消指定任务
 */
fun calcel(sessionId: Number){
	FFmpegKit.cancel(sessionId.toLong());
}

/**
 * 获取所有任务
 */
fun getSessions():UTSArray<Any> {
	val array = UTSArray<Any>();
	// Each listed session is flattened into a plain object, with state sent as its enum ordinal
	// and times as epoch milliseconds from Date.time.
	var sessions = FFmpegKit.listSessions();
	console.log("size",(sessions.size))
	for (i in sessions.indices) {
		val session = sessions[i];
		array.push(_uO("returnCode" to session.returnCode.value, "command" to session.command,
			"sessiondId" to session.sessionId, "state" to session.state.ordinal, "failStackTrace" to session.failStackTrace,
			"duration" to session.duration, "createTime" to session.createTime.time, "endTime" to session.endTime.time));
	}
	return array;
}
/**
 * 获取实际磁盘路径
 */
fun getRealPath(path: String):String {
	val realPath = getPath(path);
	val targetFile = File(realPath);
	if (!targetFile.parentFile.exists()) {
		targetFile.parentFile.mkdirs();
	}
	return realPath;
}

/**
 * define global method binding
 */
fun executeFFmpegByJs(cmd: String,cb: UTSCallback, statCb: UTSCallback, startCb: UTSCallback, logCb: UTSCallback){
	// Each UTSCallback is wrapped once in a Kotlin lambda stored in its fnJS, so later calls reuse
	// the same function object.
	executeFFmpeg(cmd,(cb.fnJS ?: run { cb.fnJS = { res: UTSJSONObject -> cb(res) }; cb.fnJS }) as (res: UTSJSONObject) -> Unit, (statCb.fnJS ?: run { statCb.fnJS = { res: UTSJSONObject -> statCb(res) }; statCb.fnJS }) as (res: UTSJSONObject) -> Unit, 
		(startCb.fnJS ?: run { startCb.fnJS = { res: UTSJSONObject -> startCb(res) }; startCb.fnJS }) as (res: UTSJSONObject) -> Unit, (logCb.fnJS ?: run { logCb.fnJS = { res: UTSJSONObject -> logCb(res) }; logCb.fnJS }) as (res: UTSJSONObject) -> Unit);
}

/**
 * define global method binding
 */
fun executeFFprobeByJs(cmd: String,cb: UTSCallback){
	executeFFprobe(cmd,(cb.fnJS ?: run { cb.fnJS = { res: UTSJSONObject -> cb(res) }; cb.fnJS }) as (res: UTSJSONObject) -> Unit);
}

/**
 * define global method binding
 */
fun getMediaInformationByJs(path: String,cb: UTSCallback,logCb: UTSCallback, timeout: Number = 5000){
	getMediaInformation(path,(cb.fnJS ?: run { cb.fnJS = { res: UTSJSONObject -> cb(res) }; cb.fnJS }) as (res: UTSJSONObject) -> Unit,(logCb.fnJS ?: run { logCb.fnJS = { res: UTSJSONObject -> logCb(res) }; logCb.fnJS }) as (res: UTSJSONObject) -> Unit,timeout);
}

/**
 * define global method binding
 */
fun cancelAllByJs(){
	cancelAll();
}

/**
 * define global method binding
 */
fun calcelByJs(sessionId: Number){
	calcel(sessionId);
}

/**
 * define global method binding
 */
fun getSessionsByJs():UTSArray<Any> {
	return getSessions();
}

/**
 * define global method binding
 */
fun getRealPathByJs(path: String):String {
	return getRealPath(path);
}
