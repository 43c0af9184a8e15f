/*
 * Robolectric tests for the board tabs of the main pager: paging and refresh of a board's article
 * list, opening a row into the detail screen, scrapping by long press, the uniqueness rule for
 * bookmarks and the double-back exit. setUp starts the app with a theme already chosen and hooks
 * the shared request queue, so every finished request URL lands in urls. tab() switches the pager,
 * waits for that board's first page and then clears urls, so asked() sees only requests made after
 * the tab was ready. confirm() answers the latest alert dialog and drains the main looper so the
 * click's effects can be asserted.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galdarix.lib.model.Bookmark;
import com.galdarix.lib.search.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.board.BoardFragment;
import app.board.BoardFragment.ItemAdapter;
import app.board.DatabaseManager;
import app.board.Settings;
import app.main.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * Kept so tests can drive the activity lifecycle, as the read-mark test does with pause and
     * resume.
     */
    ActivityController<ViewPagerTabListViewActivity> controller;
    ViewPagerTabListViewActivity main;
    /**
     * Appended from the request listener; asked() iterates a toArray snapshot rather than the live
     * list.
     */
    final List<String> urls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Prefix of every board-article request; asked() keeps URLs starting with base + action + "/".
     */
    String base;

    @Before
    public void setUp() throws Exception {
        base = TestApp.reset().baseUrl() + "contents/sasel/";
        // Not the first launch: no theme dialog over the main screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", "light").commit();
        controller = TestApp.startApp();
        main = controller.get();
        // Records each request the shared queue finishes, for asked() to filter by board.
        ApiClient.getInstance().getRequestQueue().addRequestFinishedListener(r -> urls.add(r.getUrl()));
    }

    /** The board tab at pager position, shown, with its first page loaded. */
    BoardFragment tab(int position, String action) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The action is matched with its quotes, so "economy" only matches the JSON value
            // "economy" and not a longer action containing it.
            if (f instanceof BoardFragment && f.getArguments().getString("api").contains("\"" + action + "\"")) {
                // Waits for laid-out children as well as adapter items, since row() needs bound
                // view holders.
                TestApp.waitFor(() -> list(f).getAdapter().getItemCount() > 0 && list(f).getChildCount() > 0);
                // Drops the first-page request so asked() reports only what the test itself
                // triggers.
                urls.clear();
                return (BoardFragment) f;
            }
        }
        // No board fragment carries this action; the failure names it.
        throw new AssertionError(action);
    }

    /** The requests for a board's articles finished since the tab was shown. */
    List<String> asked(String action) {
        List<String> mine = new ArrayList<>();
        for (String url : urls.toArray(new String[0])) {
            if (url.startsWith(base + action + "/")) mine.add(url);
        }
        return mine;
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.scroll);
    }

    static ItemAdapter.ItemViewHolder row(RecyclerView list, int position) {
        return (ItemAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static void confirm(String message) {
        // Expects the latest dialog to be an androidx AlertDialog with a standard message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted before the caller checks the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boardTabLoadsNextPageByTickRefreshesAndHasTopAndSearchButtons() throws Exception {
        BoardFragment board = tab(2, "economy");
        RecyclerView list = list(board);
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        // The first page holds 50 articles, newest first, uid 2005 at the top.
        assertEquals(50, adapter.getItemCount());
        assertEquals(2005, adapter.getItem(0).uid);
        // The last row's tick is the cursor the next-page request is keyed by.
        long lastTick = adapter.getItem(49).tick;

        // Scrolling far past the end asks for the next page, which adds 20 rows (50 to 70).
        list.scrollBy(0, 100000);
        TestApp.waitFor(() -> adapter.getItemCount() == 70);
        list.scrollBy(0, 100000); // the second page was short: no third page is asked for
        // Refresh drops the loaded pages and fetches page 1 again, so the count returns to 50.
        board.onRefresh();
        TestApp.waitFor(() -> adapter.getItemCount() == 50);
        // Exactly two requests: the tick-keyed second page, then page 1 from the refresh.
        assertEquals(List.of(base + "economy/" + lastTick, base + "economy/1"), asked("economy"));

        list.scrollBy(0, 2000);
        // The small upward scroll after scrolling down is what reveals the go-to-top button.
        list.scrollBy(0, -10);
        View top = board.getView().findViewById(R.id.goto_top_btn);
        TestApp.waitFor(() -> top.getVisibility() == View.VISIBLE);
        top.performClick();
        TestApp.waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0);

        board.getView().findViewById(R.id.goto_search_btn).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen receives the boards' api JSON, including this board's name.
        assertTrue(search.getStringExtra("apis").contains("\"name\":\"경제 사설\""));
    }

    @Test
    public void tappingRowOpensDetailRecordsHistoryAndRecentAndMarksRowRead() throws Exception {
        RecyclerView list = list(tab(2, "economy"));
        ItemAdapter.ItemViewHolder first = row(list, 0);
        first.rowView.performClick();

        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailWebView.class.getName(), detail.getComponent().getClassName());
        // The detail gets the row's item and the board's api as JSON extras.
        assertTrue(detail.getStringExtra("WEB_CONTENT").contains("\"uid\":" + first.item.uid));
        assertTrue(detail.getStringExtra("api").contains("\"action\":\"economy\""));
        assertTrue(DatabaseManager.getInstance().isInHistory(first.item.uid, 1));
        Bookmark recent = DatabaseManager.getInstance().getRecent().get(0);
        assertEquals(first.item.uid, recent.uid);
        assertEquals("경제 사설", recent.name);

        // Pausing and resuming makes the list rebind, so the read state shows on the rows.
        controller.pause().resume();
        TestApp.waitFor(() -> row(list, 0) != null && !list.isLayoutRequested());
        // Light-theme drawables, because setUp saved the light theme; only the tapped row is read.
        assertEquals(R.drawable.row_read_light, shadowOf(row(list, 0).background.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.row_unread_light, shadowOf(row(list, 1).background.getBackground()).getCreatedFromResId());
    }

    @Test
    public void longPressAddsScrapAndAgainRemovesIt() throws Exception {
        ItemAdapter.ItemViewHolder first = row(list(tab(2, "economy")), 0);
        first.rowView.performLongClick();
        confirm("스크랩에 등록 하시겠습니까?");
        assertTrue(DatabaseManager.getInstance().isBookmarked(first.item.uid, "경제 사설"));

        first.rowView.performLongClick();
        confirm("스크랩에서 삭제 하시겠습니까?");
        assertFalse(DatabaseManager.getInstance().isBookmarked(first.item.uid, "경제 사설"));
    }

    @Test
    public void shortListAsksLaterPagesByNumber() throws Exception {
        BoardFragment politics = tab(3, "politics");
        // loadPage is not public; calling it with 2 makes the board ask for a page by its number
        // instead of by tick.
        Method loadPage = BoardFragment.class.getDeclaredMethod("loadPage", int.class);
        loadPage.setAccessible(true);
        loadPage.invoke(politics, 2);
        TestApp.waitFor(() -> !asked("politics").isEmpty());
        assertEquals(List.of(base + "politics/2"), asked("politics"));
        // The politics board lists 4 articles, fewer than a full page.
        assertEquals(4, list(politics).getAdapter().getItemCount());
    }

    @Test
    public void bookmarkIsUniquePerUidAndBoard() {
        // The same uid is saved twice under one board and once under another.
        for (String name : new String[] {"경제 사설", "경제 사설", "정치 사설"}) {
            Bookmark b = new Bookmark();
            b.uid = 7;
            b.name = name;
            b.href = b.title = b.createDate = "x";
            DatabaseManager.getInstance().insertBookmark(b);
        }
        // The repeated uid and board pair adds no row, while the other board keeps its own,
        // leaving 2.
        assertEquals(2, DatabaseManager.getInstance().getBookmarks().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndSavesPage() {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        // The first back press only warns.
        main.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Idling past 2 seconds lets the window lapse, so the next press counts as a first press
        // again.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the window finishes the activity and stores the current pager
        // position as the start page.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(3, Settings.getStartPageIndex(main));
    }
}
