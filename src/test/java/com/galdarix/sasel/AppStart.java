package com.galdarix.sasel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (README): `mvn -q test -Dtest=AppStart`. Runs the content server stand-in
 * with stubs/content-data.json, starts the launcher, follows it to the main screen, prints the tabs
 * and the first board's rows, and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestApp.reset();
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        // The first start asks for a theme over the open drawer: the user picks the first one and
        // closes the drawer.
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        themes.performItemClick(null, 0, 0);
        main.onBackPressed();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer slides on as frames are drawn.
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        TestApp.waitFor(() -> {
            root.draw(new Canvas(bitmap));
            return !drawer.isDrawerVisible(Gravity.LEFT);
        });
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        RecyclerView[] list = new RecyclerView[1];
        TestApp.waitFor(() -> {
            View page = main.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof app.board.BoardFragment && f.getView() != null && f.getUserVisibleHint())
                    .map(f -> f.getView()).findFirst().orElse(null);
            list[0] = page == null ? null : page.findViewById(R.id.scroll);
            return list[0] != null && list[0].getAdapter().getItemCount() > 0;
        });
        RecyclerView.Adapter<?> adapter = list[0].getAdapter();
        System.out.println(tabs.getTabAt(2).getText() + ": " + adapter.getItemCount() + " rows");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            app.board.BoardFragment.ItemAdapter rows = (app.board.BoardFragment.ItemAdapter) adapter;
            System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title + "  " + rows.getItem(i).createDate);
        }
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }
}
