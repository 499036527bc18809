package diwali.video.maker.model;

/**
 * One photo of the device gallery: its file path, the name of its album (bucket) and its size
 * in whole MiB.
 */
public class GalleryItem {
    public String path;
    public String folderName;
    public long sizeMb;

    public void setPath(String path) {
        this.path = path;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
