// FFmpegKit stand-in, on Debian's ffmpeg: a session runs one program in the background and hands on each line that it prints.
package com.arthenica.ffmpegkit;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

public abstract class AbstractSession {
    static final List<AbstractSession> SESSIONS = new CopyOnWriteArrayList<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    // The "level" flag marks each line with its level; ffmpeg's numbers go up by 8 from quiet's -8.
    private static final List<String> LEVELS =
        Arrays.asList("quiet", "panic", "fatal", "error", "warning", "info", "verbose", "debug", "trace");
    private static final Pattern LEVEL = Pattern.compile("\\[(" + String.join("|", LEVELS) + ")\\] ");

    private final long sessionId = NEXT_ID.getAndIncrement();
    private final String command;
    private final LogCallback logCallback;
    private final Date createTime = new Date();
    private final StringBuffer logs = new StringBuffer();
    private volatile Process process;
    private volatile Date endTime;
    private volatile Integer returnCode;
    private volatile SessionState state = SessionState.CREATED;
    private volatile String failStackTrace;

    AbstractSession(String command, LogCallback logCallback) {
        this.command = command;
        this.logCallback = logCallback;
        SESSIONS.add(this);
    }

    /** Splits a command into arguments at blanks; single or double quotes group and are dropped. */
    static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote == 0 && Character.isWhitespace(c)) {
                if (arg != null) args.add(arg.toString());
                arg = null;
                continue;
            }
            if (arg == null) arg = new StringBuilder();
            if (c == quote) quote = 0;
            else if (quote == 0 && (c == '"' || c == '\'')) quote = c;
            else arg.append(c);
        }
        if (arg != null) args.add(arg.toString());
        return args;
    }

    /**
     * Starts the program on the arguments now, or throws; a timeout over 0 stops it after that many
     * milliseconds. The log level that the arguments give, info when none, gets the "level" flag.
     */
    void start(String program, List<String> args, int timeout) throws IOException {
        List<String> argv = new ArrayList<>(List.of(program));
        int level = Math.max(args.indexOf("-v"), args.indexOf("-loglevel")) + 1;
        if (level > 0 && level < args.size()) args.set(level, "level+" + args.get(level));
        else argv.addAll(List.of("-loglevel", "level+info"));
        argv.addAll(args);
        Process p = process = new ProcessBuilder(argv).redirectErrorStream(true).start();
        p.getOutputStream().close();
        state = SessionState.RUNNING;
        if (timeout > 0) CompletableFuture.delayedExecutor(timeout, TimeUnit.MILLISECONDS).execute(p.toHandle()::destroy);
        new Thread(() -> {
            // ffmpeg ends its progress lines with \r.
            Scanner in = new Scanner(p.getInputStream(), StandardCharsets.UTF_8).useDelimiter("[\r\n]");
            while (in.hasNext()) {
                String line = in.next();
                if (!line.isEmpty()) onLine(line);
            }
            if (in.ioException() != null) failStackTrace = in.ioException().toString();
            returnCode = p.onExit().join().exitValue();
            endTime = new Date();
            state = failStackTrace == null ? SessionState.COMPLETED : SessionState.FAILED;
            complete();
        }).start();
    }

    void onLine(String line) {
        int level = 32;
        Matcher m = LEVEL.matcher(line);
        if (m.find()) {
            level = LEVELS.indexOf(m.group(1)) * 8 - 8;
            line = line.substring(0, m.start()) + line.substring(m.end());
        }
        logs.append(line).append('\n');
        if (logCallback != null) logCallback.apply(new Log(sessionId, level, line));
    }

    abstract void complete();

    void cancel() {
        Process p = process;
        if (p != null) p.toHandle().destroy();
    }

    public long getSessionId() { return sessionId; }

    public String getCommand() { return command; }

    public Date getCreateTime() { return createTime; }

    /** The create time while the session runs. */
    public Date getEndTime() { return endTime != null ? endTime : createTime; }

    public long getDuration() { return getEndTime().getTime() - createTime.getTime(); }

    /** Its value is null while the session runs. */
    public ReturnCode getReturnCode() { return new ReturnCode(returnCode); }

    public SessionState getState() { return state; }

    public String getFailStackTrace() { return failStackTrace; }

    public String getAllLogsAsString() { return logs.toString(); }
}
