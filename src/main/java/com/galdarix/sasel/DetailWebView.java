/*
 * Shows one article, received as JSON extras, in one of two WebViews: one opens the article's href
 * as a plain page, the other loads its content2 through the board's action and falls back to the
 * href when that load fails. loadContent picks between them from the saved show-only setting, and
 * the mode button flips that setting and reloads. Both WebViews share one touch listener that
 * collapses or expands the app bar on vertical swipes and briefly shows the two floating buttons.
 * getActiveWebView returns the shown controller's view, so lifecycle forwarding, back navigation
 * and the image context menu act on the visible page.
 */
package com.galdarix.sasel;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galdarix.lib.model.Board;
import com.galdarix.lib.model.Bookmark;
import com.galdarix.lib.model.Article;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.board.ContentListener;
import app.board.PostWebController;
import app.board.Settings;
import app.board.SimpleWebController;

import ui.ActivitySetup;
import ui.BaseActivity;
import util.DrawableUtils;

public class DetailWebView extends BaseActivity implements Response.Listener<String>, Response.ErrorListener, View.OnTouchListener {
    private float touchDownX;
    /**
     * Y position at ACTION_DOWN, compared with the ACTION_UP position in onTouch to tell a
     * vertical swipe from a tap.
     */
    private float touchDownY;
    /**
     * Main-looper handler created in onCreate, used for the delayed button hide and handed to the
     * post controller.
     */
    Handler handler;
    /**
     * Parsed from the WEB_CONTENT extra; its title, href and content2 feed the title bar, sharing,
     * the fallback URL and show-only mode.
     */
    Article detailContent;
    /**
     * Board parsed from the api extra; the code treats it as possibly null, and then skips
     * show-only mode and bookmarking.
     */
    Board apiInfo;

    boolean pageLoaded;
    /**
     * Opens detailContent.href directly and is the target of every fallback.
     */
    SimpleWebController primaryWebHelper;
    /**
     * Loads the article body from apiInfo.action and content2; its failure listener switches the
     * screen to primaryWebHelper.
     */
    PostWebController localWebHelper;

    Toolbar toolbar;
    FloatingActionButton openBrowserButton;
    FloatingActionButton modeChangeButton;
    private AdView adView;
    private CaulyAdView caulyAdView;

    private boolean darkMode = true;

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        invokeWebViewMethod("onPause");
    }


    // Forwards a lifecycle call to the visible WebView by reflection
    private void invokeWebViewMethod(final String methodName) {
        Class<WebView> c = WebView.class;
        if (getActiveWebView() != null) {
            try {
                // getMethod finds only public no-argument methods; any lookup or invocation
                // failure is swallowed, so the call is just skipped.
                Method m = c.getMethod(methodName);
                m.invoke(getActiveWebView());
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

            }
        }
    }

    /**
     * Derives the adaptive banner width in dp from the container width, or the screen width before
     * the container is laid out. For example, a 1080 px container at density 2.75 gives 1080 /
     * 2.75 = 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adViewContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAdmob() {
        createAdmobBanner();
    }


    /**
     * Built in onCreateContextMenu for the long-pressed image; startDownload enqueues it either at
     * once or after the storage permission is granted.
     */
    DownloadManager.Request pendingDownload;

    /**
     * These ids tie the two context menu entries to the branches in the shared click listener.
     */
    int saveImageMenuId = 1;
    int viewImageMenuId = 2;
    Boolean falseFlag = false;

    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    /**
     * Hands the article href to whichever app can view it; wired to the open-browser button.
     */
    private void openInBrowser(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse(detailContent.href));
        startActivity(intent);
    }

    /**
     * Without content2 only a toast appears. Otherwise the persisted show-only flag is flipped
     * before loadContent runs, so loadContent sees the new value and picks the other controller.
     */
    private void toggleMode(View view) {
        if (TextUtils.isEmpty(detailContent.content2)) {
            Toast.makeText(this, "해당 기사는 지원하지 않습니다.", Toast.LENGTH_SHORT).show();
        } else {
            boolean showOnly = !Settings.isShowOnly(this);

            Settings.setShowOnly(this, showOnly);
            loadContent();

            if (showOnly) {
                Toast.makeText(this, "사설 내용만 보기모드로 변경 되었습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "일반 모드로 변경 되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs 1500 ms after each touch-up and hides only if no later touch-up reset lastTouchTime.
     * For taps at 0 and 1000 ms, the check at 1500 sees 500 ms and keeps the buttons; the check at
     * 2500 sees 1500 > 1450 and hides them.
     */
    private void hideButtonsIfIdle() {
        if (System.currentTimeMillis() - lastTouchTime > 1450) {
            openBrowserButton.hide();
            modeChangeButton.hide();
        }
    }

    /**
     * Time in milliseconds of the latest ACTION_UP, set in onTouch.
     */
    long lastTouchTime;

    /**
     * Replaces whatever the container holds with a fresh banner sized by getAdSize, and keeps it
     * in adView for the lifecycle calls.
     */
    private void createAdmobBanner() {
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_detail));
        adViewContainer.removeAllViews();
        adViewContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // Applies the user's chosen font scale to the activity resources
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        float newFontScale = Settings.getFontScale(this);

        // The configuration is rewritten only when the saved scale differs, and the change is made
        // in place on the Resources object that is returned.
        if (resources != null && resources.getConfiguration().fontScale != newFontScale) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = newFontScale;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, metrics);
        }
        return resources;
    }

    /**
     * Builds a fixed-height banner with default banner ads off and pins it to the bottom of the
     * title bar layout; its listener callbacks do nothing.
     */
    private void createCaulyBanner() {
        CaulyAdInfo caulyAdInfo = new CaulyAdInfoBuilder("CAULY_APP_CODE")
                .effect("None")
                .enableDefaultBannerAd(false)
                .bannerHeight("Fixed")
                .build();

        caulyAdView = new CaulyAdView(this);
        caulyAdView.setAdInfo(caulyAdInfo);
        caulyAdView.setAdViewListener(new CaulyAdViewListener() {
            @Override
            public void onReceiveAd(CaulyAdView caulyAdView, boolean isSuccess) {
            }

            @Override
            public void onFailedToReceiveAd(CaulyAdView caulyAdView, int errorCode, String errorMsg) {
            }

            @Override
            public void onShowLandingScreen(CaulyAdView caulyAdView) {
            }

            @Override
            public void onCloseLandingScreen(CaulyAdView caulyAdView) {
            }
        });

        RelativeLayout layout = findViewById(R.id.titleBarLayout);
        RelativeLayout.LayoutParams adViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(caulyAdView, adViewParam);

    }

    @Override
    public void onBackPressed() {
        if (getActiveWebView().canGoBack()) {
            getActiveWebView().goBack();
        } else if (getActiveWebView().canGoBack()) {
            getActiveWebView().goBack();
        } else {
            finish();
        }
    }

    private FrameLayout adViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        DrawableUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        ActivitySetup.apply(this);
        setContentView(R.layout.activity_webview);
        adViewContainer = findViewById(R.id.ad_view_container);

        if (Settings.showBannerAd) {
            // Posting defers the banner until the container has been laid out, so getAdSize can
            // read a real width.
            adViewContainer.post(this::loadAdmob);
        } else {
            adViewContainer.setVisibility(View.GONE);
        }

        if (Settings.showCaulyAd) {
            createCaulyBanner();
        }
        setThemeEnabled(Settings.swipeBack);

        CookieManager.getInstance().setAcceptCookie(true);

        darkMode = DrawableUtils.isDarkTheme(this);

        {
            detailContent = Article.FromJsonString(getIntent().getExtras().getString("WEB_CONTENT"));
            apiInfo = Board.FromJsonString(getIntent().getExtras().getString("api"));
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (DrawableUtils.isDarkTheme(this)) {
                actionBar.setTitle(detailContent.title);
                toolbar.setTitleTextColor(Color.WHITE);
                // Looks up the framework's action bar title view by name and makes it white as
                // well; getIdentifier returns 0 when no such id exists.
                int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
                if (titleId > 0) {
                    TextView titleTextView = findViewById(titleId);
                    if (titleTextView != null) {
                        titleTextView.setTextColor(Color.WHITE);
                    }
                }

            } else {
                actionBar.setTitle(detailContent.title);
            }

            actionBar.setHomeAsUpIndicator(DrawableUtils.getDrawableFromAttr(R.attr.ic_arrow_left, this));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dsb_progress_color), PorterDuff.Mode.MULTIPLY);

        handler = new Handler(Looper.getMainLooper());


        // Both controllers share one progress bar; the primary controller ignores load failures.
        primaryWebHelper = new SimpleWebController(findViewById(R.id.webView), progressBar, new ContentListener() {
            @Override
            public void onLoadFailed() {

            }
        });

        localWebHelper = new PostWebController(findViewById(R.id.local), progressBar, new ContentListener() {
            @Override
            public void onLoadFailed() {
                // When the local controller gets no post, the view switches back to the original
                // URL.
                loadFallbackContent();
            }
        }, apiInfo, detailContent, handler);

        modeChangeButton = findViewById(R.id.mode_change);
        openBrowserButton = findViewById(R.id.open_browser);


        openBrowserButton.setOnClickListener(this::openInBrowser);
        modeChangeButton.setOnClickListener(this::toggleMode);
        // The buttons start hidden and appear only after a touch.
        modeChangeButton.hide();
        openBrowserButton.hide();

        // Both WebViews get the same touch listener and context menu, so swipes and image saving
        // work in either mode.
        primaryWebHelper.getWebView().setOnTouchListener(this);
        registerForContextMenu(primaryWebHelper.getWebView());

        localWebHelper.getWebView().setOnTouchListener(this);
        registerForContextMenu(localWebHelper.getWebView());

        loadContent();
    }


    /**
     * Uses the post controller only when review is off, show-only is on, content2 is non-empty and
     * board info exists; otherwise it falls back to the href. The hide/show calls keep the chosen
     * controller as the shown one, which getActiveWebView relies on.
     */
    void loadContent() {
        if (!Settings.review && Settings.isShowOnly(this) && !TextUtils.isEmpty(detailContent.content2) && apiInfo != null) {
            primaryWebHelper.hide();
            localWebHelper.show();
            localWebHelper.loadPost(apiInfo.action, detailContent.content2);
        } else {
            loadFallbackContent();
        }
    }

    /**
     * Reached from loadContent and from the post controller's failure listener, so a failed body
     * load ends on the plain page.
     */
    void loadFallbackContent() {
        localWebHelper.hide();
        primaryWebHelper.show();
        primaryWebHelper.openUrl(detailContent.href);
    }

    /**
     * Acts only when the toolbar's direct parent is an AppBarLayout, and animates the change; any
     * exception is only logged.
     */
    public void collapseAppBar() {
        try {
            if (toolbar.getParent() instanceof AppBarLayout) {
                ((AppBarLayout) toolbar.getParent()).setExpanded(false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void expandAppBar() {
        try {
            if (toolbar.getParent() instanceof AppBarLayout) {
                ((AppBarLayout) toolbar.getParent()).setExpanded(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

        // An image URL stored as a tag on the view wins. Otherwise the WebView's hit-test extra
        // supplies the long-pressed target, and when neither exists no menu is built.
        String imageSource = (String) view.getTag(R.id.ivtag);

        if (imageSource == null) {
            imageSource = getActiveWebView().getHitTestResult().getExtra();
        }

        if (imageSource == null) {
            return;
        }
        pendingDownload = new DownloadManager.Request(Uri.parse(imageSource));
        pendingDownload.allowScanningByMediaScanner();
        pendingDownload.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is the last path segment, so a URL ending in /img/photo.jpg is saved as
        // photo.jpg in Downloads.
        String[] sources = imageSource.split("/");
        pendingDownload.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sources[sources.length - 1]);
        final String url = imageSource;

        MenuItem.OnMenuItemClickListener menuClick = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == saveImageMenuId) {
                    // From API 23 on, the permission is requested and the download starts in
                    // onRequestPermissionsResult; older versions enqueue at once.
                    if (needsRuntimePermission()) {
                        String[] permissionCheck = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(permissionCheck, 200);
                        } else {
                            startDownload();
                        }
                    } else {
                        startDownload();
                    }
                } else if (item.getItemId() == viewImageMenuId) {

                    // Opens the image URL in whatever app handles it.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    DetailWebView.this.startActivity(viewIntent);
                }

                return true;
            }
        };

        contextMenu.setHeaderTitle(imageSource);
        contextMenu.add(0, this.saveImageMenuId, 0, "이미지 저장").setOnMenuItemClickListener(menuClick);
        contextMenu.add(0, this.viewImageMenuId, 0, "이미지 보기").setOnMenuItemClickListener(menuClick);
    }


    /**
     * True from API 23, where storage permission must be requested at runtime.
     */
    private boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    void startDownload() {
        // Does nothing when no context menu has built a request yet.
        if (pendingDownload != null) {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(pendingDownload);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Code 200 matches the request made from the context menu. The download runs only when the
        // first result is granted, and a failing enqueue shows a toast.
        if (code == 200) {
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                try {
                    startDownload();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "다운로드에 실패 했습니다.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "PERMISSION_DENIED", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_share) {
            // Shares the title and href as plain text through a chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, detailContent.title + "\n" + detailContent.href);

            Intent shareIntent = Intent.createChooser(sendIntent, "공유");
            startActivity(shareIntent);
        } else if (item.getItemId() == R.id.item_bookmark) {
            // Without board info (a scrap or recent row whose board is no longer listed) there is
            // no board name to scrap under.
            if (apiInfo != null)
                Bookmark.checkBookmark(this, detailContent, apiInfo.name);
        } else {
            // Any other item, including the home-as-up arrow, closes the activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.bar_menu, menu);
        optionsMenu = menu;
        return true;
    }

    // Vertical swipes collapse or expand the app bar; any tap briefly shows the buttons
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float currentY = event.getY();

                // Positive when the finger moved up. For example, a touch down at 500 and up at
                // 420 gives 80, past the 40 px threshold, so the bar collapses.
                float deltaY = touchDownY - currentY;
                if (Math.abs(deltaY) > 40) {
                    if (deltaY > 0) {
                        collapseAppBar();
                    } else {
                        expandAppBar();
                    }
                }
                lastTouchTime = System.currentTimeMillis();
                openBrowserButton.show();
                modeChangeButton.show();
                // Each touch-up schedules its own check; hideButtonsIfIdle ignores checks that a
                // newer touch has overtaken.
                handler.postDelayed(() -> hideButtonsIfIdle(), 1500);
                break;
            }
        }
        // Returning false leaves the event to the WebView, so scrolling and clicks still work.
        return false;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        localWebHelper.close();
        super.onDestroy();
    }

    @Override
    public void onResponse(String response) {
        // Volley callback; a success response only marks pageLoaded.
        pageLoaded = true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("DetailWebView", "onErrorResponse");
    }

    WebView getActiveWebView() {
        // The primary view when its controller is shown, otherwise the post controller's view.
        if (primaryWebHelper.isShown()) {
            return primaryWebHelper.getWebView();
        }
        return localWebHelper.getWebView();
    }


}
