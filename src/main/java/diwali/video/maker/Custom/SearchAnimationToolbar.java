/*
 * Builds a two-layer app bar in code: a Toolbar, and a white row holding a back button and a
 * single-line field, stacked over it in the same FrameLayout and hidden until openSearch fades it
 * in. The searchOpen flag guards opening and closing, so repeated calls do nothing. Every event
 * goes to the one registered listener, which may be null. Closing empties the field, and the text
 * watcher reports that empty query before onSearchClosed. A caller hands its activity to
 * setSupportActionBar so the inner Toolbar becomes the action bar, and forwards Back to
 * onBackPressed.
 */
package diwali.video.maker.Custom;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * An app bar holding a Toolbar and a search field that fades in over it. Typing reports the
 * query, the keyboard's search action submits it, and closing (its back arrow or onBackPressed)
 * clears the query so the full list comes back.
 */
public class SearchAnimationToolbar extends FrameLayout {

    /**
     * onSearchQueryChanged fires on every edit, including the clear done on close; onSearchSubmit
     * fires only from the keyboard's search action.
     */
    public interface OnSearchQueryChangedListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchQueryChanged(String query);

        void onSearchSubmit(String query);
    }

    /**
     * Length of both the fade-in and the fade-out, in milliseconds.
     */
    private static final long FADE_DURATION_MS = 200;

    private Toolbar toolbar;
    private LinearLayout searchBar;
    private EditText searchText;
    private boolean searchOpen;
    private OnSearchQueryChangedListener listener;

    public SearchAnimationToolbar(Context context) {
        this(context, null);
    }

    public SearchAnimationToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchAnimationToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        toolbar = new Toolbar(context);
        // The toolbar is added first, so the search row added after it draws on top and covers it
        // while visible.
        addView(toolbar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        searchBar = new LinearLayout(context);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackgroundColor(Color.WHITE);
        // GONE keeps the row out of layout and touch handling until openSearch shows it.
        searchBar.setVisibility(GONE);
        addView(searchBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        backButton.setBackground(null);
        // 16 dp converted to pixels; at a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        backButton.setPadding(padding, 0, padding, 0);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        searchBar.addView(backButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setHint(androidx.appcompat.R.string.abc_search_hint);
        searchText.setTextColor(Color.BLACK);
        searchText.setHintTextColor(Color.GRAY);
        searchText.setBackground(null);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // The whole current text is reported, not just the changed span, so the
                    // listener always receives the full query.
                    listener.onSearchQueryChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false and keeps its usual handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    if (listener != null) {
                        listener.onSearchSubmit(v.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 gives the field all the width left after the back button.
        searchBar.addView(searchText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    public void setSupportActionBar(AppCompatActivity activity) {
        activity.setSupportActionBar(toolbar);
    }

    public void setTitleTextColor(int color) {
        toolbar.setTitleTextColor(color);
    }

    public void setOnSearchQueryChangedListener(OnSearchQueryChangedListener listener) {
        this.listener = listener;
    }

    public void openSearch() {
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        // Stops a fade-out that may still be running, so the fade-in always starts from alpha 0.
        searchBar.animate().cancel();
        searchBar.setAlpha(0.0f);
        searchBar.setVisibility(VISIBLE);
        searchBar.animate().alpha(1.0f).setDuration(FADE_DURATION_MS).start();
        // Focus goes to the field before the keyboard is requested, so typing lands in the search
        // text.
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    /**
     * Closes an open search and returns true (back consumed); returns false when none is open.
     */
    public boolean onBackPressed() {
        // Only an open search consumes Back; otherwise the caller continues with its own back
        // handling.
        if (searchOpen) {
            closeSearch();
            return true;
        }
        return false;
    }

    private void closeSearch() {
        if (!searchOpen) {
            return;
        }
        // The flag drops first, so a second close call during the fade returns at once.
        searchOpen = false;
        // clearing reports the empty query, which restores the full list
        searchText.setText("");
        hideKeyboard();
        // The row stays visible while it fades and leaves layout only when the animation ends.
        searchBar.animate().alpha(0.0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                searchBar.setVisibility(GONE);
            }
        }).start();
        if (listener != null) {
            listener.onSearchClosed();
        }
    }

    /**
     * Hides the soft keyboard through the field's window token; this runs both on submit and on
     * close.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }
}
