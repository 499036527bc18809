// Stand-in for FFmpegCommand (com.github.AnJoiner:FFmpegCommand, not served): the callback of one
// ffmpeg run.
package com.coder.ffmpeg.call;

public interface IFFmpegCallBack {
    void onStart();

    void onProgress(int progress);

    void onCancel();

    void onComplete();

    void onError(Throwable t);
}
