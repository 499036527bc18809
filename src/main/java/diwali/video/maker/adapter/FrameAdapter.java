/*
 * Offers a grid of decorative frames for the video preview and saves the chosen one to
 * MediaUtils.frameFile. Frame and thumbnail images are addressed by row index under a folder built
 * from a stored prefix, "diwaliVideoMaker/" and an orientation sub-folder. The selected frame is
 * held in MyApplication, and the check boxes follow it; selectedPosition here only tracks which
 * row to redraw. A tap shows the frame in DVM_PreviewActivity at once and starts a
 * FrameDownloadTask that fetches, crops and writes it. If that leaves no file while the frame is
 * still selected, the selection falls back to row 0.
 */
package diwali.video.maker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.DVM_PreviewActivity;
import diwali.video.maker.util.BitmapUtils;
import diwali.video.maker.util2.MediaUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {
    DVM_PreviewActivity activity;
    private LayoutInflater inflater;
    private com.bumptech.glide.RequestManager glide;
    String framesDir;
    String thumbDir;
    int selectedPosition = 0;
    /**
     * Number of rows. initDirectories keeps 30 for landscape and "potrait" and raises it to 36 for
     * square.
     */
    int frameCount = 30;
    private MyApplication app;

    /**
     * selectedPosition starts from the application's stored frame, so the first redraw after a tap
     * clears the correct row.
     */
    public FrameAdapter(DVM_PreviewActivity activity) {
        this.activity = activity;

        this.app = MyApplication.getInstance();
        this.selectedPosition = app.getSelectedFrame();
        this.inflater = LayoutInflater.from(activity);
        this.glide = com.bumptech.glide.Glide.with((Activity) activity);
        // Example: a stored prefix P gives P + "diwaliVideoMaker/"; initDirectories then appends
        // the orientation folder.
        framesDir = activity.getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("frames_and_transition", "") + "diwaliVideoMaker/";

        initDirectories();
    }

    /**
     * Example: square gives framesDir P + "diwaliVideoMaker/square/", thumbDir that path +
     * "thum/", and 36 rows. A null orientation uses the landscape folder with 30 rows. Any other
     * value adds no folder and keeps 30 rows.
     */
    private void initDirectories() {
        if (MyApplication.orientation != null) {
            switch (MyApplication.orientation) {
                case "landscape":
                    this.framesDir = this.framesDir + "landscape/";
                    this.frameCount = 30;
                    break;
                case "potrait":
                    this.framesDir = this.framesDir + "portrait/";
                    this.frameCount = 30;
                    break;
                case "square":
                    this.framesDir = this.framesDir + "square/";
                    this.frameCount = 36;
                    break;
            }
        } else {
            this.framesDir = framesDir + "landscape/";
        }
        this.thumbDir = framesDir + "thum/";
    }

    /**
     * The placeholder drawable matches the orientation; for any orientation other than the three
     * listed, nothing is loaded into the view.
     */
    private void loadThumbnail(ImageView thumb, String thumbPath) {
        switch (MyApplication.orientation) {
            case "landscape":
                try {
                    this.glide.asBitmap().load(thumbPath).centerCrop().placeholder(R.drawable.thumb_land).into(thumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "potrait":
                try {
                    this.glide.asBitmap().load(thumbPath).centerCrop().placeholder(R.drawable.thumb_potrait).into(thumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "square":
                try {
                    this.glide.asBitmap().load(thumbPath).centerCrop().placeholder(R.drawable.thumb_square).into(thumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onViewRecycled(@NonNull FrameViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, final int position) {

        // Row n uses "image" + n + ".png" in both folders. For example, row 4 in landscape loads
        // .../landscape/thum/image4.png as the background and .../landscape/image4.png as the
        // frame.
        final String thumbPath = thumbDir + "image" + position + ".png";
        loadThumbnail(holder.background, thumbPath);

        final String framePath = framesDir + "image" + position + ".png";
        switch (MyApplication.orientation) {
            case "landscape":
                try {
                    this.glide.asBitmap().load(framePath).centerCrop().into(holder.thumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "potrait":
                try {
                    this.glide.asBitmap().load(framePath).centerCrop().into(holder.thumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "square":
                try {
                    this.glide.asBitmap().load(framePath).centerCrop().into(holder.thumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // The check box follows the application's selected frame rather than selectedPosition, so
        // it is correct again after the download task resets the frame to 0 and rebinds.
        holder.selectBox.setChecked(position == this.app.getSelectedFrame());

        holder.clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current frame does nothing. Row 0 clears the preview, the selection
                // and the frame file, and downloads nothing.
                if (position != app.getSelectedFrame()) {
                    // Order matters here. The preview switches first and the selection is stored.
                    // The old and new rows are redrawn while selectedPosition still holds the old
                    // row, and only then does selectedPosition move. The previous frame file is
                    // deleted before a new one is written.
                    activity.playbackSuspended = true;
                    activity.loadPreviewImage(position == 0 ? null : framePath);
                    app.setSelectedFrame(position);
                    notifyItemChanged(selectedPosition);
                    notifyItemChanged(position);
                    selectedPosition = position;
                    MediaUtils.deleteRecursively(MediaUtils.frameFile);

                    if (position != 0) {
                        // Dedicated pool for the frame task
                        ThreadFactory tf = new ThreadFactory() {
                            private final AtomicInteger counter = new AtomicInteger(1);

                            public Thread newThread(Runnable r) {
                                return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
                            }
                        };
                        // Each tap builds its own pool of 10 threads with a 128-slot queue;
                        // allowCoreThreadTimeOut lets idle threads end after 30 seconds.
                        ThreadPoolExecutor exec = new ThreadPoolExecutor(10, 10, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(128), tf);
                        exec.allowCoreThreadTimeOut(true);

                        // executeOnExecutor exists from Honeycomb on; older systems fall back to
                        // execute().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new FrameAdapter.FrameDownloadTask(framePath).executeOnExecutor(exec);
                        } else {
                            new FrameAdapter.FrameDownloadTask(framePath).execute();
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.frameCount;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FrameViewHolder(inflater.inflate(R.layout.dvm_movie_frame_item, viewGroup, false));
    }

    class FrameDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        String url;

        public FrameDownloadTask(String url) {
            this.url = url;
        }

        /**
         * The path is opened as a URL, so it needs a scheme such as file: or http:. A plain path
         * fails with MalformedURLException, which is only logged and leaves no frame file for
         * onPostExecute to find.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            if (this.isCancelled()) {
                return null;
            }
            try {
                URL url = new URL(this.url);
                Bitmap bitmap;
                try (InputStream in = url.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // The decoded image is center-cropped to MyApplication.videoWidth by videoHeight
                // and saved as PNG; the quality of 100 has no effect because PNG is lossless.
                if ((bitmap = BitmapUtils.centerCrop(bitmap, MyApplication.videoWidth, MyApplication.videoHeight)) != null) {
                    try (FileOutputStream out = new FileOutputStream(MediaUtils.frameFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    }
                    bitmap.recycle();
                }
                System.gc();
            } catch (OutOfMemoryError e) {
                activity.loadPreviewImage(null);
                app.setSelectedFrame(0);
                System.out.println("error image+" + e);
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (MalformedURLException me) {
                me.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            // The result is always null; onPostExecute checks the frame file instead.
            return null;
        }

        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A frame that could not be read or written leaves no frame file, so while it is
            // still the selected one it is dropped, as after an OutOfMemoryError.
            if (!MediaUtils.frameFile.exists() && url.equals(framesDir + "image" + app.getSelectedFrame() + ".png")) {
                activity.loadPreviewImage(null);
                app.setSelectedFrame(0);
                // A full rebind refreshes every check box, since each one reads the reset
                // selection.
                notifyDataSetChanged();
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {
        CheckBox selectBox;
        private ImageView thumb, background;
        private View clickable;

        public FrameViewHolder(View view) {
            super(view);
            selectBox = (CheckBox) view.findViewById(R.id.cbSelect);
            thumb = (ImageView) view.findViewById(R.id.ivThumb);
            background = (ImageView) view.findViewById(R.id.iv_background);
            clickable = view.findViewById(R.id.clickableView);
        }
    }
}
