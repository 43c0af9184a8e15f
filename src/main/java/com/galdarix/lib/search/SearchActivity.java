/*
 * Runs a search screen for one board. The board's JSON arrives in the "apis" intent extra, and the
 * user types a query and submits it from the keyboard. ApiClient fetches matching articles, which
 * fill a RecyclerView through BoardFragment's adapter. A submitted query goes to search, which
 * shows the progress bar and hides the keyboard; onSearchResult or onSearchFailed later hides the
 * bar and toggles the empty-state view. The loading flag and keyboardVisible, kept current by the
 * show/hide methods, decide what back does, and the focus saved in onPause decides the keyboard in
 * onResume.
 */
package com.galdarix.lib.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.board.BoardFragment;
import app.main.ApiClient;

import com.galdarix.lib.model.Article;
import com.galdarix.lib.model.Board;
import com.galdarix.sasel.R;

import com.android.volley.VolleyError;

import util.DrawableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

public class SearchActivity extends AppCompatActivity {

    private View searchContainer;
    private EditText searchEditText;

    private View clearButton;
    View emptyStateView;
    View loadingProgressBar;
    /**
     * Set in onPause from the field's focus, then read and cleared in onResume.
     */
    boolean wasFocused = false;
    /**
     * Tracks only what showKeyboard and hideKeyboard last did, not the actual input method state.
     */
    boolean keyboardVisible = false;
    Board apiInfo;
    /**
     * The same list instance the adapter was given, so results are updated in place and then
     * notified.
     */
    List<Article> results = new ArrayList<>();
    String query;
    /**
     * The last submitted query, put back in the field when back hides the keyboard.
     */
    String previousQuery;
    BoardFragment.ItemAdapter adapter;
    protected AtomicBoolean loading = new AtomicBoolean();

    private void onSearchFailed(VolleyError error) {
        emptyStateView.setVisibility(View.VISIBLE);

        hideKeyboard();

        hideLoading();
    }

    private void search(String query) {
        // An empty query starts no request and leaves the loading state untouched.
        if (query.isEmpty()) {
            return;
        }
        showLoading();

        previousQuery = query;
        this.query = query;
        // Asynchronous: the response arrives later in onSearchResult or onSearchFailed, which end
        // the loading state started above.
        ApiClient.getInstance().search(
                apiInfo.action,
                query,
                this::onSearchResult,
                this::onSearchFailed);

        hideKeyboard();
    }

    private void showKeyboard() {
        if (searchEditText == null) {
            return;
        }
        // The keyboard is requested only when the field actually took focus.
        boolean result = searchEditText.requestFocus();
        if (result) {
            InputMethodManager imm = ContextCompat.getSystemService(this, InputMethodManager.class);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            keyboardVisible = true;
        }
    }

    private void updateSearchBar() {
        searchEditText.setText(query);

        // In onCreate query is still null, so the bar slides in from 100 px to the right while
        // fading in over 200 ms; with text present it simply appears.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(searchEditText.getText())) {

            searchContainer.setTranslationX(100);
            searchContainer.setAlpha(0f);
            searchContainer.setVisibility(View.VISIBLE);
            searchContainer.animate()
                    .translationX(0)
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            searchContainer.setTranslationX(0);
            searchContainer.setAlpha(1f);
            searchContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideKeyboard() {
        if (searchEditText == null) {
            return;
        }
        InputMethodManager imm = ContextCompat.getSystemService(this, InputMethodManager.class);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.clearFocus();
        keyboardVisible = false;
    }


    /**
     * With an empty field the clear button closes the screen; otherwise it clears the text and
     * brings the keyboard back.
     */
    private void onClearClicked(View view) {
        if (TextUtils.isEmpty(searchEditText.getText())) {
            finish();
        } else {
            searchEditText.setText("");
            showKeyboard();
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false for the previous action also lets the default handling run, while search
        // and Enter consume the event.
        if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            hideKeyboard();
        } else if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            String query = searchEditText.getText().toString();
            search(query);
            return true;
        }
        return false;
    }

    private void onSearchResult(String response) {
        Gson converter = new Gson();
        List<Article> list = converter.fromJson(response, new TypeToken<List<Article>>() {
        }.getType());

        // An empty list shows the empty-state view but still clears the earlier results below.
        if (list.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
        } else {

            emptyStateView.setVisibility(View.GONE);
        }
        results.clear();
        results.addAll(list);
        adapter.notifyDataSetChanged();

        hideLoading();

    }

    public void showLoading() {
        loading.set(true);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called from both result callbacks, so the flag drops whether the request succeeds or fails.
     */
    public void hideLoading() {
        loading.set(false);
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen while loading or when the keyboard is hidden. Otherwise it only
        // hides the keyboard and puts the last submitted query back in the field; this.query itself
        // stays unchanged.
        if (loading.get() || !keyboardVisible) {
            finish();
            return;
        }
        hideKeyboard();
        searchEditText.setText(previousQuery);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DrawableUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Starts out not loading, so until a search begins, back depends only on keyboardVisible.
        loading.set(false);

        emptyStateView = findViewById(R.id.empty_state_view);

        searchContainer = findViewById(R.id.toolbar_search_container);
        searchEditText = searchContainer.findViewById(R.id.toolbar_search_edit_text);
        clearButton = searchContainer.findViewById(R.id.toolbar_search_clear);

        loadingProgressBar = findViewById(R.id.loading_progress_bar);
        loadingProgressBar.setVisibility(View.GONE);
        // Missing extras give the parser an empty string; the parsed board's action is used by
        // every search.
        apiInfo = Board.FromJsonString(getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("apis"));
        adapter = new BoardFragment.ItemAdapter(this, results, apiInfo);
        RecyclerView rv = findViewById(R.id.items_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        setSupportActionBar(findViewById(R.id.toolbar));

        updateSearchBar();

        clearButton.setOnClickListener(this::onClearClicked);

        searchEditText.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == 123456) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Focus is recorded before hideKeyboard clears it.
        wasFocused = searchEditText.hasFocus();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until a search has run, or if the field had focus when the screen paused, the keyboard
        // comes back.
        if (TextUtils.isEmpty(query) || wasFocused) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
        wasFocused = false;
    }
}
