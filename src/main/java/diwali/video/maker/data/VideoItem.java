package diwali.video.maker.data;

/**
 * One saved video of the app's folder, as listed from MediaStore. duration is in milliseconds.
 */
public class VideoItem {
    public long duration;
    public String path;
    public String title;
    public long dateTaken;
}
