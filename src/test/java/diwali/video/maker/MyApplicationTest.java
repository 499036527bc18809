package diwali.video.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.theme.Theme;

/** The project state the screens and services share, and the gallery cache. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    private GalleryItem photo(String path) {
        GalleryItem item = new GalleryItem();
        item.path = path;
        return item;
    }

    @Test
    public void transitionThemesFillEachGapAndKeepTheChosenOnes() {
        for (int i = 0; i < 3; i++) {
            app.addSelectedImage(photo("/" + i + ".jpg"));
        }
        app.initTransitionThemes();
        assertEquals(Arrays.asList(Theme.Shine, Theme.Shine, Theme.Shine), app.transitionThemes);

        // A theme chosen for gap 1 survives a later fill for a fourth photo ...
        app.transitionThemes.set(1, Theme.wind_mill);
        app.addSelectedImage(photo("/3.jpg"));
        app.initTransitionThemes();
        assertEquals(Arrays.asList(Theme.Shine, Theme.wind_mill, Theme.Shine, Theme.Shine), app.transitionThemes);

        // ... and a reset after the photos changed gives every gap the default again.
        app.resetTransitionThemes();
        assertEquals(Arrays.asList(Theme.Shine, Theme.Shine, Theme.Shine, Theme.Shine), app.transitionThemes);
    }

    /** Adds a photo row to the media store, in album (its folder); returns the photo's path. */
    public static String insertPhoto(Context app, String album, String name, long dateAdded) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        ContentValues date = new ContentValues();
        date.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        app.getContentResolver().update(uri, date, null, null);
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }

    private static ArrayList<String> paths(ArrayList<GalleryItem> items) {
        ArrayList<String> paths = new ArrayList<>();
        for (GalleryItem item : items) {
            paths.add(item.path);
        }
        return paths;
    }

    @Test
    public void galleryGroupsMediaStorePhotosByAlbumNewestFirst() {
        String a = insertPhoto(app, "DCIM", "a.jpg", 100);
        String d = insertPhoto(app, "Pictures", "d.jpg", 200);
        String c = insertPhoto(app, "DCIM", "c.jpg", 300);
        String camera = String.valueOf("DCIM".hashCode());
        String pictures = String.valueOf("Pictures".hashCode());

        app.loadAlbums(app);

        // "0" holds every photo and comes first; then one entry per album
        assertEquals(Arrays.asList("0", camera, pictures), new ArrayList<>(app.getAlbumMap().keySet()));
        assertEquals(Arrays.asList(c, d, a), paths(app.getImagesByFolder("0")));
        assertEquals(Arrays.asList(c, a), paths(app.getImagesByFolder(camera)));
        assertEquals(Arrays.asList(d), paths(app.getImagesByFolder(pictures)));
        assertEquals("Pictures", app.getImagesByFolder(pictures).get(0).folderName);

        // A new project clears the album list, so the cache is read again from MediaStore.
        app.getAlbumList().clear();
        assertNull(app.getAlbumMap());
    }
}
