/*
 * Loads a native ad from the Google or Facebook ad SDK into a caller's LinearLayout, and reports
 * success or failure through AdCallback.onResult. A type code chooses the network and whether the
 * other network is tried on failure. sizeAd (100, 200 or 300) chooses the layout to inflate, and
 * Facebook at 100 uses its banner format. The load methods inflate views, start an asynchronous
 * request and return. The SDK listeners then fill the chosen view and put it into layoutAds, or
 * hand off to the other network with fallBack false, so at most two requests run. The static
 * initializer calls MyApplication.initialize() when the class is first used.
 */
package diwali.video.maker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import diwali.video.maker.listener.AdCallback;

public class NativeAdHelper {
    static {
        MyApplication.initialize();
    }

    /**
     * Type 0 shows nothing and reports false, 1 uses Google only, 2 Facebook only, 3 Google then
     * Facebook on failure, and 4 Facebook then Google. A type outside 0–4 starts no request and
     * does not call the callback.
     */
    public static void loadNativeAd(final Activity context, final LinearLayout layoutAds, final int sizeAd, String googleId, String facebookId, final int type, final AdCallback callback) {

        switch (type) {
            case 0:
                callback.onResult(false);
                break;
            case 1:
                Log.d("Admob_Custom", "google native");
                loadGoogleNativeAd(context, layoutAds, sizeAd, googleId, facebookId, false, callback);
                break;
            case 2:
                Log.d("Admob_Custom", "fb native");
                // Size 100 has only a banner-format Facebook layout, so it goes to loadFbBannerAd;
                // other sizes use the native layouts.
                if (sizeAd == 100) {
                    loadFbBannerAd(context, layoutAds, sizeAd, facebookId, googleId, false, callback);
                } else {
                    loadFbNativeAd(context, layoutAds, sizeAd, facebookId, googleId, false, callback);
                }
                break;
            case 3:
                loadGoogleNativeAd(context, layoutAds, sizeAd, googleId, facebookId, true, callback);
                break;
            case 4:
                if (sizeAd == 100) {
                    loadFbBannerAd(context, layoutAds, sizeAd, facebookId, googleId, true, callback);
                } else {
                    loadFbNativeAd(context, layoutAds, sizeAd, facebookId, googleId, true, callback);
                }
                break;

        }

    }

    /**
     * When fallBack is true, a failure retries Facebook once with the flag cleared, so that
     * failure ends in onResult(false) instead of coming back here. All three layouts are inflated
     * up front, even though only the one for sizeAd is shown.
     */
    public static void loadGoogleNativeAd(final Activity context, final LinearLayout layoutAds, final int sizeAd, final String googleId, final String facebookId, final boolean fallBack, final AdCallback callback) {


        // Inflated with a null parent, so each view can later be added to layoutAds, which then
        // gives it its own default layout parameters.
        @SuppressLint("InflateParams")
        final UnifiedNativeAdView appInstall100View = (UnifiedNativeAdView) context.getLayoutInflater().inflate(R.layout.admob_custom_ad_app_install_100dp, null);
        @SuppressLint("InflateParams")
        final UnifiedNativeAdView appInstall200View = (UnifiedNativeAdView) context.getLayoutInflater().inflate(R.layout.admob_half_app_install_200dp, null);
        @SuppressLint("InflateParams")
        final UnifiedNativeAdView appInstall300View = (UnifiedNativeAdView) context.getLayoutInflater().inflate(R.layout.admob_layout_300dp_new, null);


        AdLoader.Builder builder = new AdLoader.Builder(context, googleId);
        // Success callback: takes the view pre-inflated for sizeAd, fills it, and replaces
        // whatever layoutAds held before.
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                Log.e("Admob_Custom", "onUnifiedNativeAdLoaded: loadGooglenative+++");
                System.out.println("done request++");
                UnifiedNativeAdView appInstallExpressView = null;
                switch (sizeAd) {
                    case 100:
                        appInstallExpressView = appInstall100View;
                        break;
                    case 200:
                        appInstallExpressView = appInstall200View;
                        break;
                    case 300:
                        appInstallExpressView = appInstall300View;
                        break;
                }

                // Sizes other than 100, 200 and 300 leave the view null, so the loaded ad is not
                // shown and onResult is not called.
                if (appInstallExpressView != null) {
                    populateGoogleAdView(unifiedNativeAd, appInstallExpressView);
                    layoutAds.removeAllViews();
                    layoutAds.addView(appInstallExpressView);
                    callback.onResult(true);
                }

            }
        });
        // The failure handoff follows the same size-100 banner rule that loadNativeAd uses for
        // Facebook.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Admob_Custom", "onAdFailedToLoad: loadGooglenative++" + errorCode);
                if (fallBack) {
                    if (sizeAd == 100) {
                        loadFbBannerAd(context, layoutAds, sizeAd, facebookId, googleId, false, callback);
                    } else {
                        loadFbNativeAd(context, layoutAds, sizeAd, facebookId, googleId, false, callback);
                    }
                } else
                    callback.onResult(false);

            }
        }).withNativeAdOptions(
                new NativeAdOptions.Builder().build()
        ).build();

        // The request is asynchronous; this returns at once, and the result arrives through the
        // listeners above.
        adLoader.loadAd(new AdRequest.Builder().build());


    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    public static void populateGoogleAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Read first, because it decides below between showing the media view and showing the
        // static image.
        VideoController vc = nativeAd.getVideoController();

        // Registers asset views by id so the SDK can track interaction with them; an id missing
        // from the layout registers null.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        AppCompatTextView appHeadline = (AppCompatTextView) adView.getHeadlineView();
        adView.setBodyView(adView.getBodyView());
        ImageView img = adView.findViewById(R.id.imggoogle);
        TextView txtadbody = adView.findViewById(R.id.txtadbody);

        // Layouts differ, so the body text, and later the store image, are set only when the
        // layout contains them.
        if (txtadbody != null) {
            txtadbody.setText(nativeAd.getBody());
        }
        // Everything after this, including setNativeAd, runs only for layouts that have a headline
        // view.
        if (appHeadline != null) {
            appHeadline.setText(nativeAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            // An ad without an icon makes getIcon() return null, and the resulting exception hides
            // the icon view instead of failing the bind.
            try {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            } catch (Exception e) {
                ((ImageView) adView.getIconView()).setVisibility(View.GONE);

            }

            // Show the video view when the ad has video content, otherwise the image view.
            com.google.android.gms.ads.formats.MediaView mediaView = adView.findViewById(R.id.appinstall_media);
            ImageView imageView = adView.findViewById(R.id.appinstall_image);

            // Video ads get the media view. Otherwise the first image, when the list is non-empty,
            // fills the image view and the media view is hidden.
            if (mediaView != null && imageView != null) {
                if (vc.hasVideoContent()) {
                    adView.setMediaView(mediaView);
                    mediaView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                } else {
                    adView.setImageView(imageView);
                    mediaView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    if (nativeAd.getImages().size() != 0)
                        imageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());

                }
            }

            Log.d("AD123", "" + nativeAd.getBody());

            // The store text and the image beside it are shown or hidden together, and only when
            // that image exists in the layout.
            TextView t = (TextView) adView.getStoreView();
            if (img != null) {
                if (nativeAd.getStore() == null) {
                    t.setVisibility(View.GONE);
                    img.setVisibility(View.GONE);

                } else {
                    t.setVisibility(View.VISIBLE);
                    img.setVisibility(View.VISIBLE);
                    t.setText(nativeAd.getStore());
                }
            }

            RatingBar ratingBar = ((RatingBar) adView.getStarRatingView());
            // A missing rating hides the bar instead of showing zero stars.
            if (nativeAd.getStarRating() == null) {
                ratingBar.setVisibility(View.GONE);
            } else {
                ratingBar.setRating(nativeAd.getStarRating().floatValue());
                ratingBar.setVisibility(View.VISIBLE);
            }

            // Called last, after every asset view is registered and filled.
            adView.setNativeAd(nativeAd);
        }
    }

    /**
     * Fills text views found by id inside layoutAds, then registers the call-to-action, media and
     * icon views with the ad. A view missing from the layout leaves a null, and the setText call
     * on it throws.
     */
    public static void bindFbNativeAd(Context context, NativeAd fbAd, LinearLayout layoutAds) {
        ImageView nativeAdIcon = (ImageView) layoutAds.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) layoutAds.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) layoutAds.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) layoutAds.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) layoutAds.findViewById(R.id.native_ad_body);
        TextView nativeAdCallToAction = (TextView) layoutAds.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(fbAd.getAdvertiserName());
        nativeAdSocialContext.setText(fbAd.getAdSocialContext());
        nativeAdBody.setText(fbAd.getAdBodyText());
        nativeAdCallToAction.setText(fbAd.getAdCallToAction());
        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(nativeAdCallToAction);

        // The first argument is the view the ad makes interactive; the media and icon views that
        // follow are where the SDK renders those assets.
        fbAd.registerViewForInteraction(
                nativeAdCallToAction, nativeAdMedia, nativeAdIcon);
    }

    /**
     * Detaches the ad from any views it was registered with earlier, appends adView to layoutAds,
     * and places a new options view in the ad-choices slot. It then fills the text and registers
     * the button and icon. layoutAds is not cleared here, unlike the native path.
     */
    public static void bindFbBannerAd(Context context, NativeBannerAd fbAd, LinearLayout layoutAds, NativeAdLayout adView) {
        fbAd.unregisterView();
        layoutAds.addView(adView);
        // Cleared before the options view is added at index 0, so repeated binds keep a single
        // options view there.
        RelativeLayout adChoicesContainer =
                (RelativeLayout) adView.findViewById(R.id.ad_choices_container);
        final AdOptionsView adOptionsView = new AdOptionsView(context, fbAd, adView);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Set the Text.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        ImageView nativeAdIcon = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(fbAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the row does not reflow when
        // there is no call to action.
        nativeAdCallToAction.setVisibility(
                fbAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(fbAd.getAdvertiserName());
        nativeAdSocialContext.setText(fbAd.getAdSocialContext());
        sponsoredLabel.setText(fbAd.getSponsoredTranslation());


        // Register the CTA button and the icon to listen for clicks.
        fbAd.registerViewForInteraction(
                nativeAdCallToAction, nativeAdIcon);
    }

    // Method used by activity
    public static void loadNativeAdByType(final Activity context, final LinearLayout layoutAds, final int sizeAd, String googleId, String facebookId, final int type, final AdCallback callback) {

        // Dispatches on type and size exactly as loadNativeAd does, with the same callback
        // outcomes for each type.
        switch (type) {
            case 0:
                callback.onResult(false);
                break;
            case 1:
                Log.d("Admob_Custom", "google native");
                loadGoogleNativeAd(context, layoutAds, sizeAd, googleId, facebookId, false, callback);
                break;
            case 2:
                Log.d("Admob_Custom", "fb native");
                if (sizeAd == 100) {
                    loadFbBannerAd(context, layoutAds, sizeAd, facebookId, googleId, false, callback);
                } else {
                    loadFbNativeAd(context, layoutAds, sizeAd, facebookId, googleId, false, callback);
                }
                break;
            case 3:
                loadGoogleNativeAd(context, layoutAds, sizeAd, googleId, facebookId, true, callback);
                break;
            case 4:
                if (sizeAd == 100) {
                    loadFbBannerAd(context, layoutAds, sizeAd, facebookId, googleId, true, callback);
                } else {
                    loadFbNativeAd(context, layoutAds, sizeAd, facebookId, googleId, true, callback);
                }
                break;

        }

    }

    /**
     * Only sizes 200 and 300 have layouts here. Any other size leaves the layout null, binding
     * throws, and the caller gets onResult(false). On error with fallBack set, Google is tried
     * once with the flag cleared.
     */
    public static void loadFbNativeAd(final Activity context, final LinearLayout layoutAds, final int sizeAd, final String facebookId, final String googleId, final boolean fallBack, final AdCallback callback) {

        // Both sizes are inflated before the request, because the listener picks one only after
        // the ad has loaded.
        @SuppressLint("InflateParams")
        final LinearLayout halfView = (LinearLayout) context.getLayoutInflater().inflate(R.layout.fb_half_layout_200dp, null);
        @SuppressLint("InflateParams")
        final LinearLayout view300 = (LinearLayout) context.getLayoutInflater().inflate(R.layout.fb_ad_layout_300dp_new, null);
        final NativeAd nativeAd =
                new NativeAd(context, facebookId);

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("Admob_Custom", "onError: loadfbAd++" + adError.getErrorCode());
                if (fallBack)
                    loadGoogleNativeAd(context, layoutAds, sizeAd, googleId, facebookId, false, callback);
                else
                    callback.onResult(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.e("Admob_Custom", "onAdLoaded: loadfbAd++");
                // Any exception while choosing or binding the layout reports false instead of
                // propagating out of the SDK callback.
                LinearLayout linearLayout = null;
                try {
                    switch (sizeAd) {
                        case 200:
                            linearLayout = halfView;
                            break;
                        case 300:
                            linearLayout = view300;
                            break;
                    }


                    bindFbNativeAd(context, nativeAd, linearLayout);
                    layoutAds.removeAllViews();
                    layoutAds.addView(linearLayout);
                    callback.onResult(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false);

                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };
        // The listener travels inside the load config; loadAd starts the request and returns at
        // once.
        NativeAdBase.NativeLoadAdConfig loadAdConfig = nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build();
        nativeAd.loadAd(loadAdConfig);
    }


    /**
     * Loads a Facebook native banner into the 100dp banner layout. On success bindFbBannerAd adds
     * it to layoutAds; on error, fallBack hands over to Google with the flag cleared, and
     * otherwise onResult(false) is reported.
     */
    public static void loadFbBannerAd(final Activity context, final LinearLayout layoutAds, final int sizeAd, final String facebookId, final String googleId, final boolean fallBack, final AdCallback callback) {
        @SuppressLint("InflateParams")
        final NativeAdLayout adView = (NativeAdLayout) context.getLayoutInflater().inflate(R.layout.facebook_custom_advanced_layout_100dp_banner, null);

        // The listener captures this exact object and compares it against the ad it receives in
        // onAdLoaded.
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, facebookId);
        nativeBannerAd.loadAd();
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("Admob_Custom", "loadfbBanner onError: " + adError.getErrorCode());
                if (fallBack) {
                    loadGoogleNativeAd(context, layoutAds, sizeAd, googleId, facebookId, false, callback);
                } else
                    callback.onResult(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.e("Admob_Custom", "onAdLoaded: loadfbBanner++");
                // Load events for any other ad object are ignored, because the inflated adView
                // belongs to this request alone.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                bindFbBannerAd(context, nativeBannerAd, layoutAds, adView);
                callback.onResult(true);

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };
        // The request that carries the listener; its result arrives later through onAdLoaded or
        // onError.
        NativeAdBase.NativeLoadAdConfig loadAdConfig = nativeBannerAd.buildLoadAdConfig().withAdListener(nativeAdListener).build();
        nativeBannerAd.loadAd(loadAdConfig);
    }
}
