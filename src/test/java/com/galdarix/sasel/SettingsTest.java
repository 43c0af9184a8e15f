/*
 * Robolectric tests of the settings reached from the main screen's drawer: the theme and font size
 * dialogs, the drawer checkboxes, outside links and the tab settings screen. Each test starts from
 * TestApp.reset with the theme stored as "light" and reaches the main screen by following the
 * launcher's started intent. It acts through dialogs, menu items or the list's touch helper
 * callback. It then checks the stored preferences, the boardinfo_table rows or a freshly started
 * main screen. The helpers do by hand the activity switching and drawer animation that Android
 * would run on a device.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galdarix.lib.settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.board.DatabaseManager;
import app.board.Settings;
import util.DrawableUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // The first test removes this value to reach the first-launch path; every other test
        // starts with a theme already stored.
        prefs().edit().putString("theme", "light").apply();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher from the intent, once ready, and follows it to the main screen as Android would. */
    static ActivityController<ViewPagerTabListViewActivity> start(Intent launch, BooleanSupplier ready) throws Exception {
        // ready is polled after splash setup so that its work finishes before the intent it
        // started is read.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        TestApp.waitFor(ready);
        Intent intent = TestApp.nextStarted(splash.get());
        ActivityController<ViewPagerTabListViewActivity> main = Robolectric.buildActivity(ViewPagerTabListViewActivity.class, intent);
        // The splash pauses before main is set up and is stopped and destroyed after it, which is
        // the order Android uses when one activity replaces another.
        splash.pause();
        main.setup();
        splash.stop().destroy();
        return main;
    }

    /** Runs the main looper and the drawer's scrolling (which drawing would run on a device). */
    static void frames(Activity activity, BooleanSupplier done) throws Exception {
        View drawer = activity.findViewById(R.id.drawer_layout);
        TestApp.waitFor(() -> {
            // computeScroll advances the drawer's slide. Without a drawing pass nothing else calls
            // it, so isDrawerOpen would never become true.
            drawer.computeScroll();
            return done.getAsBoolean();
        });
    }

    /** The activity started next, drawing frames until it comes. */
    static Intent started(Activity activity) throws Exception {
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes that intent from Robolectric's queue, so each intent is returned only once.
        Intent[] next = new Intent[1];
        frames(activity, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static void pick(int item) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking with a null view, and with position and id both equal to the index, selects the
        // list entry as a tap would. waitFor(() -> true) then idles the looper once so that work
        // posted by the dialog runs.
        dialog.getListView().performItemClick(null, item, item);
        TestApp.waitFor(() -> true);
    }

    /** Opens the drawer as the user does (home button), then picks the drawer item. */
    static void drawerItem(ViewPagerTabListViewActivity main, int id) throws Exception {
        // Clicking the home menu item opens the drawer the same way the toolbar's home button
        // does.
        shadowOf(main).clickMenuItem(android.R.id.home);
        frames(main, () -> ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
        TestApp.waitFor(() -> true);
    }

    @Test
    public void firstLaunchThemeDialogStoresDarkAndRestartsOnceWhenDrawerCloses() throws Exception {
        // With no stored theme, the main screen opens with its drawer open and shows the theme
        // dialog.
        prefs().edit().remove("theme").apply();
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));

        // Entry 1 stores "dark", as the next assert checks.
        pick(1);

        assertEquals("dark", prefs().getString("theme", null));
        // The theme choice restarts the app through the splash activity and finishes the current
        // main screen.
        Intent launch = started(main);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ViewPagerTabListViewActivity dark = start(launch, () -> true).get();
        // colorPrimary resolving to dark_primary proves that the restarted screen uses the dark
        // theme.
        assertEquals(dark.getColor(R.color.dark_primary), DrawableUtils.getAttrColor(dark, R.attr.colorPrimary));
        DrawerLayout drawer = dark.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        frames(dark, () -> drawer.isDrawerOpen(Gravity.LEFT));
        drawer.closeDrawer(Gravity.LEFT);
        // After the restart, the drawer is opened and then waited on until it is fully hidden.
        // Only then is it checked that closing it starts no further activity, so the theme change
        // restarts the app just once.
        frames(dark, () -> !drawer.isDrawerVisible(Gravity.LEFT));
        TestApp.waitFor(() -> true);
        assertNull(shadowOf(dark).getNextStartedActivity());
    }

    @Test
    public void fontSizeDialogRestartsWithTheChosenScale() throws Exception {
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        // Before any change, the font scale is the default 1.0.
        assertEquals(1.0f, main.getResources().getConfiguration().fontScale, 0);

        drawerItem(main, 20);
        // Entry 3 stores font size index 3. The restarted screen applies Settings.getFontScale for
        // that index, which gives 1.3.
        pick(3);

        assertEquals(3, Settings.getFontSizeIndex(main));
        ViewPagerTabListViewActivity restarted = start(started(main), () -> true).get();
        assertEquals(Settings.getFontScale(restarted), restarted.getResources().getConfiguration().fontScale, 0);
        assertEquals(1.3f, restarted.getResources().getConfiguration().fontScale, 0);
    }

    static CheckBox box(ViewPagerTabListViewActivity main, int id) {
        // Each checkbox sits in the action view of its drawer menu item.
        return ((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(id).getActionView().findViewById(R.id.checkbox);
    }

    @Test
    public void drawerCheckboxesAreKeptAndFixedStartPageOpensTheLastTab() throws Exception {
        ActivityController<ViewPagerTabListViewActivity> controller = TestApp.startApp();
        ViewPagerTabListViewActivity main = controller.get();
        // The start page box is shown checked while the start page is not fixed.
        assertTrue(box(main, 7).isChecked());
        // Each box is clicked once. Box 7 starts checked and ends unchecked, which sets
        // startPageFixed; the other three end checked, as the reopened screen confirms.
        for (int id : new int[] {10, 6, 7, 8}) {
            box(main, id).performClick();
        }
        assertTrue(Settings.startPageFixed);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A new activity built with the same intent must restore the checkboxes from stored state
        // and, with the start page fixed, reopen at tab 3.
        ViewPagerTabListViewActivity again = Robolectric.buildActivity(ViewPagerTabListViewActivity.class, main.getIntent()).setup().get();
        for (int id : new int[] {10, 6, 7, 8}) {
            assertEquals(id != 7, box(again, id).isChecked());
        }
        assertEquals(3, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void drawerLinksOpenContactAndStorePages() throws Exception {
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        // Drawer item 4 starts a view of the guestbook address. Item 9 starts ACTION_VIEW on the
        // market details page for the app's package.
        drawerItem(main, 4);
        assertEquals("http://guestbook.example/guestbook/", shadowOf(main).getNextStartedActivity().getDataString());
        drawerItem(main, 9);
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.galdarix.sasel", review.getAction() + " " + review.getDataString());
    }

    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // mCallback is a private field of ItemTouchHelper. Reading it lets the tests call onMove
        // and onSwiped directly instead of faking drag gestures. The helper is expected to be the
        // list's first item decoration.
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
    }

    static List<String> rows(RecyclerView list) {
        // OR-ing EXACTLY with a size builds the same spec as makeMeasureSpec. The 1000 by 2000
        // layout creates a view holder for every row; without it, findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.EXACTLY | 1000, View.MeasureSpec.EXACTLY | 2000);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tabName)).getText().toString());
        }
        return names;
    }

    @Test
    public void tabSettingsEditsAreSavedAndTheMainScreenRestartsWithThem() throws Exception {
        ActivityController<ViewPagerTabListViewActivity> controller = TestApp.startApp();
        ViewPagerTabListViewActivity main = controller.get();
        drawerItem(main, 5);
        // Drawer item 5 starts the settings screen. Main is paused, as it would be while settings
        // is in front.
        Intent open = shadowOf(main).getNextStartedActivity();
        controller.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        RecyclerView list = settings.get().findViewById(R.id.selectedTabs);
        assertEquals(List.of("경제 사설", "정치 사설", "국제 칼럼"), rows(list));

        settings.get().findViewById(R.id.addTabsButton).performClick();
        // While all three boards are selected, the add button only shows a toast.
        assertEquals("추가 가능한 커뮤니티가 없습니다.", ShadowToast.getTextOfLatestToast());

        ItemTouchHelper.Callback callback = touchCallback(list);
        // Trace of the edits: [경제, 정치, 국제] becomes [정치, 경제, 국제] after the move, then [정치, 경제]
        // after the swipe at position 2.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        assertEquals(List.of("정치 사설", "경제 사설"), rows(list));
        settings.get().findViewById(R.id.addTabsButton).performClick();
        // The add dialog now offers the removed board, and picking entry 0 puts it first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("국제 칼럼", "정치 사설", "경제 사설"), rows(list));
        // Pausing the settings screen stores the new order.
        settings.pause();

        // Resuming main makes it start a new main screen. Its tab bar holds two fixed tabs, then
        // the three boards at 2 to 4, then one more, for six in all.
        controller.resume();
        TabLayout tabs = start(TestApp.nextStarted(main), () -> true).get().findViewById(R.id.tabs);
        assertEquals("국제 칼럼", tabs.getTabAt(2).getText());
        assertEquals("정치 사설", tabs.getTabAt(3).getText());
        assertEquals("경제 사설", tabs.getTabAt(4).getText());
        assertEquals(6, tabs.getTabCount());
    }

    static String boardRows() {
        // Each row is formatted as "idx_svr:idx:visible" and rows are separated by spaces, ordered
        // by idx_svr. release balances openDatabase.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT idx_svr, idx, visible FROM boardinfo_table ORDER BY idx_svr", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(2)).append(' ');
        }
        c.close();
        DatabaseManager.getInstance().release();
        return rows.toString().trim();
    }

    @Test
    public void swipingAllLeavesOneUnselectedAreStoredAt20AndDefaultsComeBack() throws Exception {
        TestApp.startApp();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        RecyclerView list = settings.get().findViewById(R.id.selectedTabs);
        ItemTouchHelper.Callback callback = touchCallback(list);
        // rows(list) lays the list out before each swipe, so that a holder exists at position 0.
        for (int i = 0; i < 3; i++) {
            rows(list);
            callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        }
        // Three swipes still leave one board in the list.
        assertEquals(List.of("경제 사설"), rows(list));
        settings.pause();
        // Board 1 stays visible at idx 0, while boards 2 and 3 are stored with idx 20 and visible
        // set to 0.
        assertEquals("1:0:1 2:20:0 3:20:0", boardRows());
        assertTrue(prefs().getBoolean("changeCommunity", false));

        settings.resume();
        // Menu item 123456 opens a confirmation dialog, and its positive button restores the
        // default boards.
        shadowOf(settings.get()).clickMenuItem(123456);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> true);
        assertEquals(List.of("경제 사설", "정치 사설", "국제 칼럼"), rows(list));
        settings.pause();
        // After the reset, all three boards are visible at idx 0, 1 and 2.
        assertEquals("1:0:1 2:1:1 3:2:1", boardRows());
    }
}
