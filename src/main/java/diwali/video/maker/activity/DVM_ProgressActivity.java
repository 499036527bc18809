package diwali.video.maker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import diwali.video.maker.EditCallback;
import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.util.ViewUtils;

/**
 * Shows the progress of CreateVideoService, which reports through the EditCallback registered
 * here, and opens the player with the finished video. Opened by the preview and by the ongoing
 * notification, neither with extras.
 */
public class DVM_ProgressActivity extends AppCompatActivity implements EditCallback {
    private MyApplication app;
    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, newBase.getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("language", "en")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvm_activity_progress);
        progressBar = findViewById(R.id.pb_video_progress);
        progressText = findViewById(R.id.tv_progress);
        // No value arrives while the service waits for the frames, so the bar runs without an end
        // until the first one.
        progressBar.setIndeterminate(true);
        app = MyApplication.getInstance();
        app.setEditCallback(this);
    }

    /**
     * The service's values are not a clean 0 to 100 and 100 can come before the file exists, so a
     * value only moves the bar; onTextChanged alone means done.
     */
    @Override
    public void onValueChanged(final float value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int percentage = (int) Math.max(0, Math.min(100, value));
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percentage);
                progressText.setText(percentage + "%");
            }
        });
    }

    /**
     * Called with the finished video's path: the player opens it, as the completion notification
     * does. Each video made raises "ratenumber", which the player reads for the rate dialog.
     */
    @Override
    public void onTextChanged(String path) {
        SharedPreferences prefs = getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        prefs.edit().putInt("ratenumber", prefs.getInt("ratenumber", 0) + 1).commit();
        Intent intent = new Intent(this, DVM_VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_TEXT, path);
        startActivity(intent);
        finish();
    }

    /**
     * The selection screen below still holds the project the service is exporting, so Back leaves
     * the app as Home does; the ongoing notification opens this screen again.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // The notification can start a new instance that registers before this one is destroyed.
        if (app.getEditCallback() == this) {
            app.setEditCallback(null);
        }
        super.onDestroy();
    }
}
