/*
 * Forwards each start and pause call to at most one listener, after VideoView has handled the
 * call, so the listener sees the playback state that call produced.
 */
package diwali.video.maker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that reports every start and pause to its PlayPauseListener.
 */
public class MyVideoView extends VideoView {

    public interface PlayPauseListener {
        void onVideoPause();

        void onVideoPlay();
    }

    /**
     * Null means no callbacks; each call to setOnPlayPauseListener replaces the listener before
     * it.
     */
    private PlayPauseListener playPauseListener;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPlayPauseListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    @Override
    public void start() {
        // super runs first, so the listener is told only once playback has been asked to start.
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onVideoPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onVideoPause();
        }
    }
}
