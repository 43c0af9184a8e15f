/*
 * Hosts the app's main screen: a tabbed ViewPager of board and bookmark lists, a navigation drawer
 * of settings and backup actions, banner ads and an in-app update check. onCreate reads a JSON
 * list of boards from the launching intent, builds TabPagerAdapter from it, then wires the tabs,
 * the drawer menu and the back-press timer. The static theme and font dialogs reach the running
 * screen through AppState.currentActivity. They set a "changeTheme" preference flag, and the
 * drawer-closed listener turns that flag into a restart, so a new look only takes effect once the
 * drawer closes. A "changeCommunity" flag checked in onResume triggers the same restart.
 */
package com.galdarix.sasel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.galdarix.lib.App;
import com.galdarix.lib.MyFirebaseMessagingService;
import com.galdarix.lib.model.Board;
import com.galdarix.lib.model.BoardInfo;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.auth.SignInHelper;
import app.board.AppState;
import app.board.BoardFragment;
import app.board.BookmarkListFragment;
import app.board.DatabaseManager;
import app.board.Settings;
import app.dialog.OptionDialog;
import app.main.BackupRestoreHelper;
import app.main.DriveBackup;
import app.main.Navigator;
import app.main.StoragePermissions;
import util.DrawableUtils;
import app.util.RecommendFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Single activity that owns the pager, the drawer and the ad views; the dialogs and menu handlers
 * below all act on the fields set up in onCreate.
 */
public class ViewPagerTabListViewActivity extends AppCompatActivity {
    /**
     * True for two seconds after the first back press; onBackPressed finishes the activity only
     * while it is set, and the handler message 0 clears it.
     */
    private boolean backPressedOnce = false;
    private ViewPager viewPager;
    private  DrawerLayout drawerLayout;
    private TabPagerAdapter pagerAdapter;
    private com.google.android.gms.ads.AdView adView;
    /**
     * Created in onCreate; its only job is to receive the delayed message 0 that resets
     * backPressedOnce.
     */
    private Handler handler;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private CoordinatorLayout coordinatorLayout;
    private CaulyAdView caulyAdView;
    private FrameLayout adViewContainer;
    /**
     * Drive backup helper bound to the coordinator layout; used by both cloud menu items and by
     * the sign-in result in onActivityResult.
     */
    private DriveBackup backupHelper;
    private AppUpdateManager appUpdateManager;

    /**
     * Chosen mode for the next Drive session: the cloud backup item sets it true, cloud restore
     * sets it false, and onActivityResult passes the last value on after sign-in succeeds.
     */
    private boolean useCloud = true;
    /**
     * Registered for the "local" action in onCreate; a broadcast whose extras carry a non-empty
     * "review" string opens the option dialog, while any other broadcast is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("review"))) {
                showReviewDialog();
            }
        }
    };

    /**
     * Turns the board list into pages: two fixed bookmark tabs first, then the visible boards in
     * their saved order, then a recommendation tab that is always last.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        String apiInfo;
        /**
         * Cache of created fragments by position, so getItem hands back the same fragment instead
         * of building a new one for a page it has already made.
         */
        private HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
        /**
         * Sorted tab entries; an entry's position here is the page position used by getItem and
         * getPageTitle.
         */
        private List<BoardInfo> tabItems;

        public TabPagerAdapter(FragmentManager fm, List<Board> apiList, String apis) {
            super(fm);
            this.apiInfo = apis;
            tabItems = new ArrayList<>();

            // The two fixed entries get negative orders so the sort below keeps them in front of
            // boards that have ordinary order values.
            BoardInfo recentInfo = new BoardInfo();
            recentInfo.apis = new Board();
            recentInfo.apis.name = "최근";
            recentInfo.order = -10;
            tabItems.add(recentInfo);

            BoardInfo scrapInfo = new BoardInfo();
            scrapInfo.apis = new Board();
            scrapInfo.apis.name = "스크랩";
            scrapInfo.order = -5;
            tabItems.add(scrapInfo);

            for (Board api : apiList) {
                BoardInfo newInfo = new BoardInfo();
                newInfo.apis = api;
                // Fills the entry's order and visibility from the database; boards that load as
                // not visible get no tab at all.
                DatabaseManager.getInstance().loadBoardInfo(newInfo);
                if (newInfo.visible)
                    tabItems.add(newInfo);
            }
            // getItem treats positions 0 and 1 as the two bookmark tabs, so this holds only while
            // every loaded board order sorts after -5. A board whose order is exactly -5 still
            // lands after the scrap entry, because Collections.sort is stable and the scrap entry
            // was added first.
            Collections.sort(tabItems, (e1, e2) -> e1.order - e2.order);

            // Appended after the sort rather than ordered by its value, so it stays last whatever
            // orders the boards carry.
            BoardInfo recommendInfo = new BoardInfo();
            recommendInfo.apis = new Board();
            recommendInfo.apis.name = "추천 어플";
            recommendInfo.order = 10000;
            tabItems.add(recommendInfo);
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Page kinds are chosen by position. For example, with three visible boards the size
            // is 6: positions 0 and 1 are bookmark lists, 2 to 4 are boards and 5 is the
            // recommendation page.
            Fragment myFragment = mPageReferenceMap.get(position);
            if (myFragment == null) {
                if (position == 0) {
                    myFragment = new BookmarkListFragment();
                    Bundle bundle = new Bundle();
                    // Position 0 (recent) passes type 1 and position 1 (scrap) passes type 0; both
                    // also receive the raw board-list JSON.
                    bundle.putInt("type", 1);
                    bundle.putString("apis", apiInfo);
                    myFragment.setArguments(bundle);
                } else  if (position == 1) {
                    myFragment = new BookmarkListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    bundle.putString("apis", apiInfo);
                    myFragment.setArguments(bundle);
                } else if (tabItems.size() - 1 == position) {
                    myFragment = new RecommendFragment();
                } else {
                    myFragment = new BoardFragment();
                    Bundle bundle = new Bundle();
                    if (tabItems.get(position) != null)
                        bundle.putString("api", tabItems.get(position).apis.toJsonString());
                    myFragment.setArguments(bundle);
                }

                // Stored before returning, so later calls for this position reuse the same
                // fragment.
                mPageReferenceMap.put(position, myFragment);
            }

            return myFragment;
        }

        /**
         * Left empty, so pages scrolled far off are never removed and the fragments in
         * mPageReferenceMap stay attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The fallback title is used only if the entry at this position is null.
            String title = "notitle";
            if (tabItems.get(position) != null)
                title = tabItems.get(position).apis.name;
            return title;
        }
    }


    /**
     * Opens a single-choice list of themes with the stored one preselected. If the stored value is
     * in no slot, slot 0 is preselected.
     */
    public static void showThemeDialog(Context context) {
        final String theme = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.theme_key), context.getString(R.string.default_theme_value));
        String[] themes = context.getResources().getStringArray(R.array.theme_description_list);
        final String[] themeValues = context.getResources().getStringArray(R.array.theme_values_list);
        int selected = 0;
        for (int i = 0; i < themeValues.length; i++) {
            if (themeValues[i].equals(theme)) {
                selected = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.theme_title));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    // The choice is saved even when unchanged; only a different value raises the
                    // restart flag.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.theme_key), themeValues[item]).apply();
                    if (!theme.equals(themeValues[item])) {
                        // Written before the drawer is closed, and apply() updates the in-memory
                        // preferences at once, so onDrawerClosed already sees true and restarts.
                        // If the drawer is not open, the restart waits until the drawer is next
                        // closed.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("changeTheme", true).apply();

                        ViewPagerTabListViewActivity activity = AppState.currentActivity;
                        if (activity != null)
                            activity.closeDrawerIfOpen();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        };

        builder.setSingleChoiceItems(themes, selected, listener);
        AlertDialog dialog = builder.create();//AlertDialog 객첼르 생성하고
        dialog.show();//다아얼로그를 출력ㄹㄴ;
    }

    /**
     * Same pattern as the theme dialog, for the font size index kept by Settings.
     */
    public static void showFontSizeDialog(Context context) {
        String[] fontSizes = context.getResources().getStringArray(R.array.font_list);
        final int fontSizeIndex = Settings.getFontSizeIndex(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("폰트 크기 설정");
        DialogInterface.OnClickListener listener = (dialog, item) -> onFontSizeChosen(fontSizeIndex, context, dialog, item);
        builder.setSingleChoiceItems(fontSizes, fontSizeIndex, listener);
        AlertDialog dialog = builder.create();
        dialog.show();//다아얼로그를 출력ㄹㄴ;
    }

    /**
     * Picking the index already in use only dismisses the dialog; a new index is saved and raises
     * the same "changeTheme" flag that the drawer-closed listener uses to restart.
     */
    private static void onFontSizeChosen(int fontSize, Context context, DialogInterface dialog, int item) {
        if (fontSize != item) {
            try {
                Settings.setFontSizeIndex(context, item);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("changeTheme", true).apply();
                ViewPagerTabListViewActivity activity = AppState.currentActivity;

                if (activity != null)
                    activity.closeDrawerIfOpen();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog.dismiss();
    }

    public void closeDrawerIfOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT))
            drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Asks the Play update service for update info asynchronously; only the success callback is
     * handled, so a failed query has no effect.
     */
    void initAppUpdateManager() {
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onAppUpdateInfo);
    }

    /**
     * Relaunches this app's own launch activity with CLEAR_TOP and finishes this one, which
     * rebuilds the screens under the newly saved theme, font or board settings.
     */
    public void restartApp() {
        Intent newIntent = App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
        finish();
    }

    /**
     * Shown by the local broadcast receiver. Its font button raises the stored font size level by
     * one step per click.
     */
    void showReviewDialog() {
        OptionDialog dialog = new OptionDialog(this);
        dialog.setOnFontClick(this::onFontIncreaseClicked);
        dialog.setOnRateClick(this::onRateAppClicked);
        dialog.show();
    }

    private void onFontIncreaseClicked(View fontButton) {
        int level = Settings.getFontSizeLevel(this);
        Settings.setFontSizeLevel(this, level + 1);
    }

    private void onRateAppClicked(View view) {
        // The rate button stores -1 as the font size level before opening the store page for this
        // package.
        Settings.setFontSizeLevel(this, -1);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.galdarix.sasel"));
        startActivity(intent);
    }

    /**
     * Expands with animation only when the toolbar's direct parent is an AppBarLayout; any other
     * parent leaves the bar as it is.
     */
    public void expandAppBar() {
        try {
            ViewParent toolbarContainer = toolbar.getParent();
            if (toolbarContainer instanceof AppBarLayout) {
                AppBarLayout appBarLayout = (AppBarLayout) toolbarContainer;
                appBarLayout.setExpanded(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces the font scale from Settings onto every Resources object this activity hands out. The
     * configuration is rewritten only when the scale differs, so repeated calls do no work once
     * they agree.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        float fontScale = Settings.getFontScale(this);
        if (resources != null && resources.getConfiguration().fontScale != fontScale) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = fontScale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        // Container width in pixels; the ad size API wants device-independent pixels, hence the
        // division by density below.
        float adWidthPixels = adViewContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Example: a 1080 px wide container at density 2.75 gives 1080 / 2.75 = 392.7, truncated
        // to a 392 dp ad width.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Posted to the container in onCreate so it runs after layout, when getAdSize can read a real
     * container width.
     */
    private void loadBannerAdDeferred() {
        loadBannerAd();
    }

    private void onAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // The immediate, blocking update flow starts only when an update exists and that type is
        // allowed; otherwise nothing happens.
        boolean isUpdateAvailable = (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);
        boolean isImmediateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);

        if (isUpdateAvailable && isImmediateAllowed) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 11);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        boolean resultOk = resultCode == Activity.RESULT_OK;
        // Request 0 returns from sign-in, request 1 from picking a backup file.
        if (requestCode == 0) {
            SignInHelper.instance.handleResult(result);
            if (resultOk)
                backupHelper.startDriveSession(useCloud);
        } else if (requestCode == 1 && resultOk) {
            if (result != null) {
                Uri uri = result.getData();
                if (uri != null) {
                    backupHelper.openBackupFile(uri);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first press shows a toast and arms a
        // two-second window; a second press inside that window saves the current page index and
        // finishes.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (!backPressedOnce) {
            Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            // Message 0 is the one the handler created in onCreate treats as the reset of
            // backPressedOnce.
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Settings.saveLastPage(this, viewPager.getCurrentItem());
            this.finish();
        }
    }

    private void onRestoreClicked(MenuItem menuItem) {
        // Each local and cloud action runs only if the storage permission check passes; otherwise
        // the drawer stays open and nothing else happens.
        if (StoragePermissions.checkStoragePermissions(this)) {
            this.drawerLayout.closeDrawers();
            BackupRestoreHelper helper = new BackupRestoreHelper(this, coordinatorLayout);
            helper.showRestoreDialog();
        }
    }

    private void onBackupClicked(MenuItem menuItem) {
        if (StoragePermissions.checkStoragePermissions(this)) {
            this.drawerLayout.closeDrawers();
            // Local backups go to the public Downloads folder; the trailing separator lets the
            // helper add a file name directly.
            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
            BackupRestoreHelper helper = new BackupRestoreHelper(this, coordinatorLayout);
            helper.showBackupNameDialog(folderPath);
        }
    }

    private void onCloudBackupClicked(MenuItem menuItem) {
        if (StoragePermissions.checkStoragePermissions(this)) {
            this.drawerLayout.closeDrawers();
            // Set before the session starts so that, if sign-in is needed, onActivityResult
            // resumes with the same mode.
            this.useCloud = true;
            backupHelper.startDriveSession(useCloud);
        }
    }

    private void onCloudRestoreClicked(MenuItem menuItem) {
        if (StoragePermissions.checkStoragePermissions(this)) {
            this.drawerLayout.closeDrawers();
            this.useCloud = false;
            backupHelper.startDriveSession(useCloud);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so the static dialogs can find this activity through
        // AppState.currentActivity.
        AppState.currentActivity = this;
        // Theme is applied before super.onCreate and setContentView so the inflated views use it.
        DrawableUtils.applyTheme(this);

        MyFirebaseMessagingService.openLink(this, getIntent());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        // Registered on the application context; onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).registerReceiver(receiver, new IntentFilter("local"));

        initAppUpdateManager();

        adViewContainer = findViewById(R.id.ad_view_container);
        if (Settings.showBannerAd) {
            adViewContainer.post(this::loadBannerAdDeferred);
        }   else {
            adViewContainer.setVisibility(View.GONE);
        }

        if (Settings.showCaulyAd) {
            setupCaulyAd();
        }

        Settings.swipeBack = Settings.readSwipeBack(this);
        Settings.startPageFixed = Settings.readStartPageFixed(this);

        toolbar = findViewById(R.id.toolbar);

        coordinatorLayout = findViewById(R.id.main_content);

        setSupportActionBar(toolbar);
        backupHelper = new DriveBackup(this, coordinatorLayout);
        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(DrawableUtils.getDrawableFromAttr(R.attr.ic_home_menu, this));
        ab.setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewpager);
        Bundle bundle = getIntent().getExtras();
        String apis = "";
        if (bundle != null) {
            // JSON list of boards from the launcher; it is saved through Settings and also passed
            // whole to the bookmark tabs.
            apis = bundle.getString("info");
        }

        Gson gson = new Gson();
        List<Board> apiList = gson.fromJson(apis, new TypeToken<List<Board>>() {
        }.getType());
        Settings.saveBoardList(this, apis);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), apiList, apis);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(6);
        viewPager.setPageMarginDrawable(DrawableUtils.getDrawableFromAttr(R.attr.separator_color, this));

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setHorizontalScrollBarEnabled(true);
        tabs.setupWithViewPager(viewPager);


        // Clears the back-press flag when the message 0 sent from onBackPressed arrives two
        // seconds later.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0)
                    backPressedOnce = false;
            }
        };
        AppState.getInstance().register(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        // With no fixed start page the pager opens on position 1, the scrap tab under the ordering
        // kept by TabPagerAdapter.
        pagerAdapter.notifyDataSetChanged();
        if (Settings.startPageFixed)
            viewPager.setCurrentItem(Settings.getStartPageIndex(this));
        else
            viewPager.setCurrentItem(1);
        try {
            if (DrawableUtils.isDarkTheme(this)) {
                tabs.setSelectedTabIndicatorColor(Color.parseColor("#0069bc"));
                tabs.setTabTextColors(Color.parseColor("#ffffff"), Color.parseColor("#ffb6cce2"));
            }
            String themeKey = getString(R.string.theme_key);

            // "none" marks a theme never chosen; on that first run the drawer opens and the theme
            // dialog is shown.
            final String theme = PreferenceManager.getDefaultSharedPreferences(this).getString(themeKey, "none");

            if (theme.equals("none")) {
                drawerLayout.openDrawer(Gravity.LEFT);
                showThemeDialog(this);
                Toast.makeText(this, "테마는 언제든지 설정에서 수정 할 수 있습니다.", Toast.LENGTH_LONG).show();
            }


            // Inside the same try as the theme code, so an exception thrown earlier in this block
            // leaves the drawer menu unbuilt.
            setupNavigationMenu(apiList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every drawer item in code. handleNavigationItem dispatches first on the group ID and
     * then on the item ID, so IDs only need to be unique within a group.
     */
    private void setupNavigationMenu(List<Board> apiList) throws Exception {
        Toolbar toolbar = findViewById(R.id.toolbar);

        navigationView = findViewById(R.id.navigation);
        navigationView.getMenu().add(R.id.menu_services_group, MENU_THEME, 1, "테마").setIcon(R.drawable.ic_brightness_icon_white_24dp);
        navigationView.getMenu().add(R.id.menu_services_group, MENU_FONT_SIZE, 2, "폰트 크기").setIcon(R.drawable.ic_text_size_white_24dp);

        navigationView.getMenu().add(R.id.menu_services_group, 4, 3, "문의하기").setIcon(R.drawable.ic_announcement_white_24dp);
        navigationView.getMenu().add(R.id.menu_services_group, 9, 4, "리뷰 작성하러 가기").setIcon(R.drawable.ic_thumbup_white_24dp);

        navigationView.getMenu().add(R.id.menu_tabs_group, 5, 5, "사설 설정").setIcon(R.drawable.ic_settings_white_24dp);

        navigationView.getMenu().add(R.id.menu_services_group, 100, 6, "백업").setIcon(R.drawable.ic_local_upload_white_24dp);
        navigationView.getMenu().add(R.id.menu_services_group, 101, 7, "복원").setIcon(R.drawable.ic_local_down_white_24dp);
        navigationView.getMenu().add(R.id.menu_services_group, 110, 8, "클라우드 백업").setIcon(R.drawable.ic_cloud_upload_white_24dp);
        navigationView.getMenu().add(R.id.menu_services_group, 111, 9, "클라우드 복원").setIcon(R.drawable.ic_cloud_download_icon_white_24dp);

        // Checkbox rows carry their own click listeners that write to Settings directly;
        // handleNavigationItem ignores their group.
        CheckBox showOnlyCheck = navigationView.getMenu().add(R.id.menu_options_about_group, 10, 10, "사설 내용만 보기").setActionView(R.layout.action_layout_checkbox).getActionView().findViewById(R.id.checkbox);
        showOnlyCheck.setChecked(Settings.isShowOnly(this));
        showOnlyCheck.setOnClickListener(v -> onShowOnlyChanged(showOnlyCheck, v));

        CheckBox swipeBackCheck = navigationView.getMenu().add(R.id.menu_options_about_group, 6, 11, "Swipe Back").setActionView(R.layout.action_layout_checkbox).getActionView().findViewById(R.id.checkbox);
        swipeBackCheck.setChecked(Settings.swipeBack);
        swipeBackCheck.setOnClickListener(v -> onSwipeBackChanged(swipeBackCheck, v));

        CheckBox startPageCheck = navigationView.getMenu().add(R.id.menu_options_about_group, 7, 12, "시작 페이지 고정").setActionView(R.layout.action_layout_checkbox).getActionView().findViewById(R.id.checkbox);
        // Inverted on purpose: the box is checked when the start page is not fixed, and
        // onStartPageFixChanged stores the opposite of the box state.
        startPageCheck.setChecked(!Settings.startPageFixed);
        startPageCheck.setOnClickListener(v -> onStartPageFixChanged(startPageCheck, v));

        CheckBox hideUnneededCheck = navigationView.getMenu().add(R.id.menu_options_about_group, 8, 13, "불필요한 정보 숨기기").setActionView(R.layout.action_layout_checkbox).getActionView().findViewById(R.id.checkbox);
        hideUnneededCheck.setChecked(Settings.hideUnneeded);
        hideUnneededCheck.setOnClickListener(v -> onHideUnneededChanged(hideUnneededCheck, v));

        drawerLayout.addDrawerListener(
                new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Consumes the flag set by the theme or font dialogs: it is cleared first
                        // so the restarted activity does not restart again, and then the app is
                        // restarted.
                        if (PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext()).getBoolean("changeTheme", false)) {
                            PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext()).edit().putBoolean("changeTheme", false).apply();
                            restartApp();
                        }
                    }
                });

        navigationView.setNavigationItemSelectedListener(this::handleNavigationItem);
    }

    private void onStartPageFixChanged(CheckBox checkBox, View view) {
        Settings.setStartPageFixed(this, !checkBox.isChecked());
    }

    private void onSwipeBackChanged(CheckBox checkBox, View view) {
        Settings.setSwipeBack(this, checkBox.isChecked());
    }

    private void onHideUnneededChanged(CheckBox checkBox, View view) {
        Settings.setHideUnneeded(this, checkBox.isChecked());
    }

    private void onShowOnlyChanged(CheckBox checkBox, View view) {
        Settings.setShowOnly(this, checkBox.isChecked());
    }

    /**
     * Returns true for the three known groups, which marks the item as handled; any other group
     * returns false.
     */
    private boolean handleNavigationItem(MenuItem item) {
        int id = item.getGroupId();

        switch (id) {
            case R.id.menu_options_about_group:
                break;
            case R.id.menu_services_group:
                if (item.getItemId() == MENU_THEME) {
                    showThemeDialog(this);
                } else if (item.getItemId() == MENU_FONT_SIZE) {
                    showFontSizeDialog(this);
                } else if (item.getItemId() == 4) {
                    Intent guestbook = new Intent(Intent.ACTION_VIEW);
                    guestbook.setData(Uri.parse("http://guestbook.example/guestbook/"));
                    startActivity(guestbook);
                } else if (item.getItemId() == 9) {
                    Intent webLink = new Intent(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setData(Uri.parse("market://details?id=" + App.getInstance().getApplicationContext().getPackageName()));

                    startActivity(webLink);
                } else if (item.getItemId() == 100) {
                    onBackupClicked(item);
                } else if (item.getItemId() == 101) {
                    onRestoreClicked(item);
                } else if (item.getItemId() == 110) {
                    onCloudBackupClicked(item);
                } else if (item.getItemId() == 111) {
                    onCloudRestoreClicked(item);
                }
                break;
            // The single item in the tabs group opens the settings screen.
            case R.id.menu_tabs_group:
                Navigator.openSettings(this);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The field is nulled after unregistering, so a later pass through here skips the
        // unregister call.
        if (receiver != null)
            LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        receiver = null;

        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Every options item, including the home-as-up button set in onCreate, opens the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        drawerLayout.openDrawer(Gravity.LEFT);

        return true;
    }

    @Override
    public void onPause() {

        // The AdMob view exists only if a banner was loaded, so the pause, resume and destroy
        // calls all check for null.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Another screen sets "changeCommunity"; it is cleared before restarting so the new
        // activity does not loop.
        if (PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext()).getBoolean("changeCommunity", false)) {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext()).edit().putBoolean("changeCommunity", false).apply();
            restartApp();
        }
    }

    /**
     * Builds a fresh AdMob view each call and clears the container first, so the container holds
     * only one ad view.
     */
    private void loadBannerAd() {
        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdUnitId(getString(R.string.admob_main));
        adViewContainer.removeAllViews();
        adViewContainer.addView(adView);

        // Computed after the view is added, from the container width that loadBannerAdDeferred
        // waited for.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    /**
     * Builds the Cauly banner with effects and the default fallback banner turned off; its
     * listener callbacks are all no-ops.
     */
    private void setupCaulyAd() {
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder("YOUR_CAULY_APP_CODE").
                effect("None").
                enableDefaultBannerAd(false).
                bannerHeight("Fixed").
                build();

        caulyAdView = new CaulyAdView(this);

        caulyAdView.setAdInfo(adInfo);

        caulyAdView.setAdViewListener(new CaulyAdViewListener() {

            @Override
            public void onReceiveAd(CaulyAdView adView, boolean isChargableAd) {
            }

            @Override
            public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg) {
            }

            @Override
            public void onShowLandingScreen(CaulyAdView adView) {
            }

            @Override
            public void onCloseLandingScreen(CaulyAdView adView) {
            }


        });

        RelativeLayout layout = findViewById(R.id.titleBarLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom of the title bar layout at its natural size.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        layout.addView(caulyAdView, params);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Item IDs in the services group; they must differ from 4, 9, 100, 101, 110 and 111, which
     * handleNavigationItem compares in that same group.
     */
    private static final int MENU_THEME = 3;
    private static final int MENU_FONT_SIZE = 20;

}
