package diwali.video.maker.listener;

/**
 * Outcome of a native or banner ad load (NativeAdHelper, CropActivity's banner loaders).
 */
public interface AdCallback {
    /** loaded is true when an ad was loaded and placed in the container. */
    void onResult(boolean loaded);
}
