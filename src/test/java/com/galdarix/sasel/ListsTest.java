/*
 * Robolectric tests for the recent tab (pager position 0) and the scrap tab (position 1), both
 * BookmarkListFragment instances. Data is seeded through DatabaseManager or raw SQL before the app
 * starts; tab() then starts the app, shows the tab and waits through its reloads until the
 * expected rows are laid out. The tests check each list's order, limit, opening a row into the
 * detail screen and deleting by long press with the shared confirm() helper.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galdarix.lib.model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.board.BookmarkListFragment;
import app.board.BookmarkListFragment.BookmarkAdapter.BookmarkViewHolder;
import app.board.DatabaseManager;

/** The recent (position 0) and scrap (position 1) tabs. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    ViewPagerTabListViewActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", "light").commit();
    }

    /** Starts the app, shows the tab and waits until it lists count rows. */
    RecyclerView tab(int position, int count) throws Exception {
        main = TestApp.startApp().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The type argument is 1 - position: position 0 picks type 1 and position 1 picks type
            // 0.
            if (f instanceof BookmarkListFragment && f.getArguments().getInt("type") == 1 - position) {
                RecyclerView list = f.getView().findViewById(R.id.scroll);
                // Waits for the expected count and a bound, laid-out first row.
                TestApp.waitFor(() -> list.getAdapter().getItemCount() == count && row(list) != null && !list.isLayoutRequested());
                // The tab reloads its list when it is created, resumed and shown.
                TestApp.settleLoaders();
                // The reloads may rebind the list, so the first row is awaited again before use.
                TestApp.waitFor(() -> row(list) != null && !list.isLayoutRequested());
                return list;
            }
        }
        throw new AssertionError();
    }

    static BookmarkViewHolder row(RecyclerView list) {
        return (BookmarkViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void scrapTabListsOpensAndDeletesScraps() throws Exception {
        String[][] scraps = {{"2002", "경제 사설", "반도체 수출 회복의 조건"}, {"3001", "정치 사설", "예산안 처리, 법정 시한 지켜야"}};
        for (String[] s : scraps) {
            Bookmark b = new Bookmark();
            b.uid = Long.parseLong(s[0]);
            b.name = s[1];
            b.title = s[2];
            b.href = "https://news.example/" + s[0];
            b.createDate = "2026-07-01";
            DatabaseManager.getInstance().insertBookmark(b);
        }
        RecyclerView list = tab(1, 2);
        BookmarkViewHolder first = row(list);
        // A scrap row shows its board name in brackets, then the title.
        assertEquals("[" + first.bookmark.name + "] " + first.bookmark.title, first.titleView.getText().toString());

        first.container.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailWebView.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("WEB_CONTENT").contains("\"uid\":" + first.bookmark.uid));
        // The detail gets the scrap's own board name in its api extra.
        assertTrue(detail.getStringExtra("api").contains("\"name\":\"" + first.bookmark.name + "\""));

        first.container.performLongClick();
        BoardTest.confirm("스크랩에서 삭제 하시겠습니까?");
        // The confirmed delete drops the row from the list and from the table.
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(DatabaseManager.getInstance().isBookmarked(first.bookmark.uid, first.bookmark.name));
        assertEquals(1, DatabaseManager.getInstance().getBookmarks().size());
    }

    @Test
    public void recentTabListsNewestFirstAtMost250AndDeletes() throws Exception {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // 251 rows with update_date 1001 to 1251, so uid 251 is the newest.
        for (int i = 1; i <= 251; i++) {
            db.execSQL("INSERT INTO recent_table (uid, name, href, title, date, update_date) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {i, "경제 사설", "https://news.example/economy/" + i, "기사 " + i, "2026-07-01", 1000 + i});
        }
        // Releases the database so the app can open it when it starts.
        DatabaseManager.getInstance().release();

        RecyclerView list = tab(0, 250);
        // Newest first: uid 251 heads the 250 listed rows.
        assertEquals(251, row(list).bookmark.uid);
        // The oldest row past the limit is gone from the table, not only from the list.
        assertEquals(250, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "recent_table"));
        DatabaseManager.getInstance().release();
        // Deleting the top row leaves 249, and uid 250 becomes the most recent.
        row(list).container.performLongClick();
        BoardTest.confirm("최근 목록에서 삭제 하시겠습니까?");
        assertEquals(249, list.getAdapter().getItemCount());
        assertEquals(250, DatabaseManager.getInstance().getRecent().get(0).uid);
    }
}
