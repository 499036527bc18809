// Stand-in for FFmpegCommand (com.github.AnJoiner:FFmpegCommand, not served): instead of the
// bundled native ffmpeg it runs the ffmpeg program on the PATH (Debian's ffmpeg package). The
// command's first element names the program ("ffmpeg "); the rest are its arguments. The run is
// on a background thread; the callback hears onStart, onProgress (0 to 100, from the times ffmpeg
// prints against the -t value or the input's duration), then onComplete or onError, all on the
// main looper.
package com.coder.ffmpeg.jni;

import android.os.Handler;
import android.os.Looper;

import com.coder.ffmpeg.call.IFFmpegCallBack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegCommand {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    private FFmpegCommand() {
    }

    public static void runAsync(final String[] cmd, final IFFmpegCallBack callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            main.post(callBack::onStart);
            try {
                int exitCode = execute(cmd, progress -> main.post(() -> callBack.onProgress(progress)));
                if (exitCode == 0) {
                    main.post(callBack::onComplete);
                } else {
                    IOException error = new IOException("ffmpeg exited with code " + exitCode);
                    main.post(() -> callBack.onError(error));
                }
            } catch (Exception e) {
                main.post(() -> callBack.onError(e));
            }
        }, "FFmpegCommand").start();
    }

    private interface ProgressListener {
        void onProgress(int progress);
    }

    // Runs ffmpeg and reads its console output, whose progress lines end with a carriage return.
    private static int execute(String[] cmd, ProgressListener listener) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(cmd[0].trim());
        double totalSeconds = 0;
        for (int i = 1; i < cmd.length; i++) {
            command.add(cmd[i]);
            if ("-t".equals(cmd[i - 1])) {
                totalSeconds = Double.parseDouble(cmd[i]);
            }
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        int lastProgress = -1;
        StringBuilder line = new StringBuilder();
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher duration = DURATION.matcher(line);
                if (totalSeconds <= 0 && duration.find()) {
                    totalSeconds = seconds(duration);
                }
                Matcher time = TIME.matcher(line);
                if (totalSeconds > 0 && time.find()) {
                    int progress = (int) Math.min(100, seconds(time) * 100 / totalSeconds);
                    if (progress > lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
                line.setLength(0);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode == 0 && lastProgress < 100) {
            listener.onProgress(100);
        }
        return exitCode;
    }

    private static double seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3));
    }
}
