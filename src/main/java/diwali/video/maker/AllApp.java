package diwali.video.maker;

/**
 * One "more apps" entry of the server's getapps answer (read with Gson). Icon, banner and native
 * image are file names under the content base's image/icon/, image/banner1/ and image/native/.
 */
public class AllApp {
    private String appId;
    private String appName;
    private String description;
    private String icon;
    private String bannerImage1;
    private String nativeImage;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getBannerImage1() {
        return bannerImage1;
    }

    public String getNativeImage() {
        return nativeImage;
    }
}
