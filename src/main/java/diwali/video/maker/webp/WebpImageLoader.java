package diwali.video.maker.webp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point for loading the transition previews (.webp files). Glide decodes static WebP with
 * the platform decoder, so this hands out Glide's RequestManager for the context.
 */
public final class WebpImageLoader {

    private WebpImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
