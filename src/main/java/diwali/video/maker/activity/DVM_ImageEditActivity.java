package diwali.video.maker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.adapter.ImageListAdapter;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.service.ImageCreatorService;
import diwali.video.maker.util.ViewUtils;

/**
 * Arranges (long press and drag) and removes the project's photos in place. The first change stops
 * frame generation; the preview starts it again on RESULT_OK, which this screen returns whenever
 * something changed, with MyApplication.isBreak left raised for it.
 */
public class DVM_ImageEditActivity extends AppCompatActivity {
    private RecyclerView imageList;
    private ImageListAdapter imageListAdapter;
    private boolean isChanged = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, newBase.getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("language", "en")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvm_activity_image_edit);
        imageList = findViewById(R.id.rvSelectedImages);
        imageListAdapter = new ImageListAdapter(this);
        imageList.setLayoutManager(new GridLayoutManager(this, 4));
        imageList.setAdapter(imageListAdapter);
        // The adapter's remove button changes the list itself, then refreshes it all.
        imageListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                stopGeneration();
            }
        });
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                stopGeneration();
                // moveItem swaps two photos, so the photo goes one place at a time and the photos
                // between shift along, as the grid shows it.
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                for (; from < to; from++) {
                    imageListAdapter.moveItem(from, from + 1);
                }
                for (; from > to; from--) {
                    imageListAdapter.moveItem(from, from - 1);
                }
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(imageList);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.iv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
    }

    /**
     * Runs before the first move (and just after the first removal): ImageCreatorService reads the
     * live photo list, so it stops before the list changes under it.
     */
    private void stopGeneration() {
        if (!isChanged) {
            isChanged = true;
            MyApplication.isBreak = true;
            stopService(new Intent(getApplicationContext(), ImageCreatorService.class));
        }
    }

    /** Once the photos changed, only the preview's RESULT_OK path starts generation again. */
    private void finishEditing() {
        setResult(isChanged ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishEditing();
    }
}
