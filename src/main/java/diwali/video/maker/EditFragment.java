/*
 * Shows one image adjustment in a panel: a seek bar, a value label and a title, plus a horizontal
 * list for two of the modes, all set up in onCreateView from the fragment arguments. Dragging only
 * updates the label. When the drag is released, the raw bar position and the edit type go out as a
 * broadcast, so whatever receives it applies the change. The exit button broadcasts the starting
 * values back when they differ, and both exit and ok pop the fragment off the back stack.
 * Arguments must be set before the view is created, because onCreateView reads them before binding
 * views, and setupEditMode uses the bound views.
 */
package diwali.video.maker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EditFragment extends Fragment implements View.OnClickListener {


    /**
     * The framework recreates fragments through a no-argument constructor, so every input arrives
     * through getArguments() rather than constructor parameters.
     */
    public EditFragment() {
        // Required empty public constructor
    }

    /**
     * Which adjustment is being edited; the listener and setupEditMode handle modes 1 to 10, and
     * only modes 7 and 8 also carry a path and a list position.
     */
    private int editType;
    private TextView progressView, nameView;
    private SeekBar seekBar;
    private RecyclerView scratchList;
    private ImageView exitButton, okButton;
    private Intent processIntent, scratchIntent, overlayIntent;
    /**
     * Filled only for modes 7 and 8; the exit button sends currentPath back only when it no longer
     * equals initialPath. Both start empty for every other mode.
     */
    private String initialPath = "", currentPath = "";
    /**
     * List position for modes 7 and 8, scrolled to when the panel opens and sent with the path on
     * exit; stays -1 until read from the arguments.
     */
    private int scratchPosition = -1;
    /**
     * Raw seek bar position, not the value the label shows; the label formulas shift it per mode,
     * so 70 in mode 1 reads 20%.
     */
    private int progress = 0;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            // Only user drags change progress and the label. The setProgress calls that
            // setupEditMode posts arrive with fromUser false, so the label keeps the text
            // setupEditMode wrote.
            if (fromUser) {
                progress = value;
                switch (editType) {
                    case 1:
                        // Modes 1, 2, 3 and 5 use a 0–100 bar centred on 50, so position 0 reads
                        // -50% and 100 reads 50%.
                        progressView.setText((progress - 50) + "%");
                        break;
                    case 2:
                        progressView.setText((progress - 50) + "%");
                        break;
                    case 3:
                        progressView.setText((progress - 50) + "%");
                        break;
                    case 4:
                        // Saturation runs 0–200 centred on 100: position 130 reads 30%.
                        progressView.setText((progress - 100) + "%");
                        break;
                    case 5:
                        progressView.setText((progress - 50) + "%");
                        break;
                    case 6:
                        progressView.setText((progress) + "%");
                        break;
                    case 9:
                        // Temperature maps 0–80 onto 2000K–10000K in 100K steps: position 30 gives
                        // 30*100+2000 = 5000K.
                        progressView.setText((progress * 100 + 2000) + "K");
                        break;
                    case 10:
                        progressView.setText((progress) + "%");
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sent once per drag, on release, and it carries the raw position rather than the
            // shifted label value.
            processIntent.putExtra("send_process", progress);
            processIntent.putExtra("type_edit", editType);
            getActivity().sendBroadcast(processIntent);
        }
    };
    /**
     * Position at open, kept so the exit button can send it back and undo a drag.
     */
    private int initialProgress = 0;

    @SuppressLint("SetTextI18n")
    private void setupEditMode() {
        switch (editType) {
            case 1:
                seekBar.setMax(100);
                progressView.setText((progress - 50) + "%");
                // The position is applied in a posted Runnable, which runs later on the UI thread,
                // after onCreateView has returned the view.
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);
                    }
                });

                nameView.setText(R.string.exposure);
                break;
            case 2:
                seekBar.setMax(100);
                progressView.setText((progress - 50) + "%");
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);

                    }
                });
                nameView.setText(R.string.brightness);
                break;
            case 3:
                seekBar.setMax(100);
                progressView.setText((progress - 50) + "%");
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);

                    }
                });
                nameView.setText(R.string.contrast);
                break;
            case 4:
                seekBar.setMax(200);
                progressView.setText((progress - 100) + "%");
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);

                    }
                });
                nameView.setText(R.string.saturation);
                break;
            case 5:
                seekBar.setMax(100);
                progressView.setText((progress - 50) + "%");
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);

                    }
                });
                nameView.setText(R.string.sharpen);
                break;
            case 6:
                seekBar.setMax(100);
                progressView.setText((progress + "%"));
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        // Moving to 50 first means the second call is a real change whenever the
                        // target is anything other than the middle.
                        seekBar.setProgress(50);
                        seekBar.setProgress(progress);
                    }
                });
                nameView.setText(R.string.vignette);
                break;
            case 7:
                // Scratch and overlay show a horizontal list in place of the numeric label; the
                // bar still runs 0–100.
                progressView.setVisibility(View.GONE);
                scratchList.setVisibility(View.VISIBLE);
                scratchList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
                // The scroll is posted, so it runs after the layout manager is set and the list
                // has been returned to the fragment.
                scratchList.post(new Runnable() {
                    @Override
                    public void run() {
                        scratchList.scrollToPosition(scratchPosition);

                    }
                });
                seekBar.setMax(100);
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);
                    }
                });
                nameView.setText(R.string.scratch);
                break;
            case 8:
                progressView.setVisibility(View.GONE);
                scratchList.setVisibility(View.VISIBLE);
                scratchList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
                scratchList.post(new Runnable() {
                    @Override
                    public void run() {
                        scratchList.scrollToPosition(scratchPosition);
                    }
                });

                seekBar.setMax(100);
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);
                    }
                });
                nameView.setText(R.string.overlay);
                break;
            case 9:
                // Eighty steps of 100K above a 2000K floor, matching the label formula.
                seekBar.setMax(80);
                progressView.setText(((progress * 100 + 2000)) + "K");
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);
                    }
                });
                nameView.setText(R.string.temperature);
                break;
            case 10:
                seekBar.setMax(100);
                progressView.setText((progress + "%"));
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(50);
                        seekBar.setProgress(progress);
                    }
                });
                nameView.setText(R.string.highlight);
                break;
        }
    }

    /**
     * Finds the views in the inflated layout, wires both buttons to onClick and creates the three
     * intents that every later send reuses. It must run before setupEditMode and before any
     * listener callback, since both use these fields.
     */
    private void bindViews(View view) {
        progressView = view.findViewById(R.id.tvProgress);
        scratchList = view.findViewById(R.id.rcvScratch);
        seekBar = view.findViewById(R.id.seekBar);
        exitButton = view.findViewById(R.id.imgExit);
        nameView = view.findViewById(R.id.tvNameEdit);
        okButton = view.findViewById(R.id.imgOk);
        exitButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Broadcast receivers match these action strings exactly, so editing one changes which
        // receivers get the update.
        processIntent = new Intent("broardcast_send_process");
        scratchIntent = new Intent("broadcast_send_scratch");
        overlayIntent = new Intent("broadcast_send_overlay");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        // type_edit chooses the mode and process gives the starting raw position. Bundle.getInt
        // returns 0 when a key is absent, and 0 matches no mode.
        editType = getArguments().getInt("type_edit");
        progress = getArguments().getInt("process");
        initialProgress = progress;
        // Only the scratch and overlay modes read a path and a list position from the arguments.
        if (editType == 7 || editType == 8) {
            initialPath = getArguments().getString("scratch_path");
            currentPath = initialPath;
            scratchPosition = getArguments().getInt("scratch_position");
        }

        bindViews(view);
        // The listener is attached before setupEditMode, so the posted setProgress calls reach it,
        // but with fromUser false.
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        setupEditMode();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // Exit undoes the edit: it broadcasts initialProgress only if a drag changed progress. For
        // modes 7 and 8 it also resends the path and position when currentPath differs from the
        // starting path.
        if (view == exitButton) {
            if (progress != initialProgress) {
                processIntent.putExtra("send_process", initialProgress);
                processIntent.putExtra("type_edit", editType);
                getActivity().sendBroadcast(processIntent);
            }
            if (editType == 7 && !currentPath.equals(initialPath)) {
                scratchIntent.putExtra("scratch_path", currentPath);
                scratchIntent.putExtra("scratch_position", scratchPosition);
                getActivity().sendBroadcast(scratchIntent);
            }
            if (editType == 8 && !currentPath.equals(initialPath)) {
                overlayIntent.putExtra("overlay_path", currentPath);
                overlayIntent.putExtra("overlay_position", scratchPosition);
                getActivity().sendBroadcast(overlayIntent);
            }

        } else if (view != okButton) {
            // Clicks from any other view are ignored and leave the fragment in place.
            return;
        }
        // Both exit and ok end here; ok simply leaves whatever value was broadcast last.
        getFragmentManager().popBackStack();
    }
}
