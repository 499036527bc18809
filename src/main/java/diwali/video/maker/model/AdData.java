package diwali.video.maker.model;

/**
 * One entry of the "ad_data" JSON array (read with Gson): the ad ids of one placement and how it
 * shows ("0" none, "1" Google, "2" Facebook, "3" Google then Facebook, "4" Facebook then Google).
 */
public class AdData {
    private String placementName;
    private String googleId;
    private String facebookId;
    private String show = "";

    public String getPlacementName() {
        return placementName;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getShow() {
        return show;
    }
}
