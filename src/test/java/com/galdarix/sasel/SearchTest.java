/*
 * Robolectric tests of the search screen opened for one board. setUp resets the shared app state
 * through TestApp, opens SearchActivity with the board description it reads from the "apis" extra,
 * and keeps a reference to its search field. submit types a query and fires the keyboard's search
 * action. The test then runs the main looper until results or the empty view appear, and checks
 * how the clear button and back presses close the screen.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.lib.search.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.board.BoardFragment.ItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    SearchActivity search;
    EditText field;

    @Before
    public void setUp() throws Exception {
        // reset must come before open, because it nulls the ApiClient and DatabaseManager
        // singletons and clears the Settings flags that the new activity reads.
        TestApp.reset();
        search = open();
        field = search.findViewById(R.id.toolbar_search_edit_text);
    }

    /** Search within the board 경제 사설, as its search button opens it. */
    static SearchActivity open() {
        // The extra is a JSON object holding the board's name, action and order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("apis", "{\"name\":\"경제 사설\",\"action\":\"economy\",\"order\":1}");
        // setup() runs create, start and resume, so every view can be found on return.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    void submit(String query) {
        field.setText(query);
        // The soft keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchListsMatchesShowsEmptyViewClearsAndGoesBack() throws Exception {
        RecyclerView results = search.findViewById(R.id.items_list);
        View empty = search.findViewById(R.id.empty_state_view);
        // An empty query must not show the progress bar.
        submit("");
        assertEquals(View.GONE, search.findViewById(R.id.loading_progress_bar).getVisibility());

        submit("반도체 수출");
        // Results arrive asynchronously, so waitFor idles the main looper in 20 ms steps for up to
        // ten seconds.
        TestApp.waitFor(() -> results.getAdapter().getItemCount() == 1);
        // The single match has to be the item with uid 2002 from the data the test server loads.
        assertEquals(2002, ((ItemAdapter) results.getAdapter()).getItem(0).uid);
        assertEquals(View.GONE, empty.getVisibility());

        submit("없는 기사");
        TestApp.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());

        // With text in the field, clear only empties it. The second test shows that the same click
        // on an empty field finishes the activity.
        search.findViewById(R.id.toolbar_search_clear).performClick();
        assertEquals("", field.getText().toString());
        // The keyboard is open again: back only hides it and puts the last query back.
        search.onBackPressed();
        assertFalse(search.isFinishing());
        assertEquals("없는 기사", field.getText().toString());
        // With the keyboard already hidden, the second back press finishes the screen.
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void clearWithEmptyFieldCloses() {
        search.findViewById(R.id.toolbar_search_clear).performClick();
        assertTrue(search.isFinishing());
    }
}
