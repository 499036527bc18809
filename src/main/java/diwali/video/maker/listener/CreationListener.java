package diwali.video.maker.listener;

/**
 * Told by ImageCreatorService when every frame of the selected images has been written. Called
 * on the service's worker thread.
 */
public interface CreationListener {
    void onComplete();
}
