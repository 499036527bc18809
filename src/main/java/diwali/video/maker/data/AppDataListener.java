package diwali.video.maker.data;

import java.io.Serializable;

/**
 * One music track: a MediaStore song, an in-app song or the theme music copied by the preview.
 * duration is in milliseconds. Serializable, as it travels in an Intent extra.
 */
public class AppDataListener implements Serializable {
    public long id;
    public String title;
    public String path;
    public long duration;
    public String displayName;
    public String name;

    /** The label set by the app, else the MediaStore display name. */
    public String getName() {
        return name != null ? name : displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }
}
