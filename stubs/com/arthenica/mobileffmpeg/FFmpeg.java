// Stand-in for mobile-ffmpeg's FFmpeg (its Android native build cannot load here): runs Debian's
// ffmpeg program (system property ffmpeg.binary, default "ffmpeg") with the command's arguments.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static volatile Process process;
    private static volatile boolean cancelled;

    /**
     * Runs ffmpeg with command split as a shell would, hands each line of its output (split on \r
     * and \n) to Config's log callback and returns ffmpeg's exit code, or
     * Config.RETURN_CODE_CANCEL when cancel() stopped it.
     */
    public static int execute(String command) {
        List<String> args = new ArrayList<>();
        args.add(System.getProperty("ffmpeg.binary", "ffmpeg"));
        args.add("-nostdin");
        args.addAll(splitArguments(command));
        cancelled = false;
        Process p = null;
        try {
            p = new ProcessBuilder(args)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .start();
            process = p;
            readLines(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            int rc = p.waitFor();
            return cancelled ? Config.RETURN_CODE_CANCEL : rc;
        } catch (IOException e) {
            if (cancelled) return Config.RETURN_CODE_CANCEL;
            log("ffmpeg could not run: " + e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        } finally {
            process = null;
            if (p != null && p.isAlive()) p.destroy();
        }
    }

    /** Stops the running ffmpeg, if any; its execute then returns Config.RETURN_CODE_CANCEL. */
    public static void cancel() {
        Process p = process;
        if (p != null) {
            cancelled = true;
            p.destroy();
        }
    }

    /**
     * Splits like a POSIX shell: blanks separate words, single and double quotes group and are
     * removed, a backslash escapes the next character outside quotes and $ ` " \ inside double
     * quotes.
     */
    static List<String> splitArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            boolean hasNext = i + 1 < command.length();
            if (quote == '\'') {
                if (c == '\'') quote = 0;
                else word.append(c);
            } else if (quote == '"') {
                if (c == '"') quote = 0;
                else if (c == '\\' && hasNext && "$`\"\\".indexOf(command.charAt(i + 1)) >= 0) word.append(command.charAt(++i));
                else word.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inWord = true;
            } else if (c == '\\' && hasNext) {
                word.append(command.charAt(++i));
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) args.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) args.add(word.toString());
        return args;
    }

    // ffmpeg ends progress lines with \r and other lines with \n.
    private static void readLines(Reader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            for (int i = 0; i < n; i++) {
                char c = buf[i];
                if (c == '\r' || c == '\n') {
                    log(line.toString());
                    line.setLength(0);
                } else {
                    line.append(c);
                }
            }
        }
        log(line.toString());
    }

    // An exception thrown by the callback is printed and does not stop ffmpeg.
    private static void log(String text) {
        LogCallback callback = Config.logCallback;
        if (callback == null || text.isEmpty()) return;
        try {
            callback.apply(new LogMessage(text));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
