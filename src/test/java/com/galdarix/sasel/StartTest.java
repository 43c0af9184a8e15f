/*
 * A Robolectric test of app start. It inserts two history rows, one sixteen days old and one
 * current, then follows the launcher to the main screen and checks the tab titles, the selected
 * tab and which history rows remain.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.board.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void launcherOpensMainScreenWithTabsAndCleansOldHistory() throws Exception {
        Calendar old = Calendar.getInstance();
        // The sixteen-day-old row is removed during start-up while the current row survives, as
        // the last two asserts show.
        old.add(Calendar.DAY_OF_MONTH, -16);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The first two values are the ones later passed to isInHistory. The time is stored in the
        // form DatabaseManager.toFileTime produces.
        db.execSQL("INSERT INTO history_table VALUES (?, ?, ?)", new Object[] {1, 1, DatabaseManager.toFileTime(old.getTime())});
        db.execSQL("INSERT INTO history_table VALUES (?, ?, ?)", new Object[] {2, 1, DatabaseManager.toFileTime(new Date())});
        // release balances openDatabase, so the app opens the database itself when it starts.
        DatabaseManager.getInstance().release();

        ViewPagerTabListViewActivity main = TestApp.startApp().get();

        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // The three boards come between two leading tabs and one trailing tab.
        assertEquals(List.of("최근", "스크랩", "경제 사설", "정치 사설", "국제 칼럼", "추천 어플"), titles);
        // The main screen opens on index 1, the second tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(DatabaseManager.getInstance().isInHistory(1, 1));
        assertTrue(DatabaseManager.getInstance().isInHistory(2, 1));
    }
}
