/*
 * Robolectric tests for DetailWebView, the article screen. open() builds it from the JSON extras a
 * board row sends, with content2 as the post id and the board api as an optional extra. In
 * content-only mode the post is rendered into the local web view and the page web view is hidden;
 * otherwise the article's href loads in the page web view. waitForPost() reads back what was
 * loaded into the local view, undoing its encoding. Other tests drive the menu, the image context
 * menu, touch handling through onTouch and dispatchTouchEvent, and back navigation.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.board.DatabaseManager;
import app.board.Settings;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * The article href in open()'s JSON; it is the URL expected whenever the screen shows the
     * original page.
     */
    static final String HREF = "https://news.example/economy/2001";
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /** Opens the detail with the extras a board row gives: an economy article, post id content2. */
    DetailWebView open(String content2, boolean withBoard) {
        // JSON with single quotes; content2 is the post id, and an empty one means the article has
        // no post.
        Intent intent = new Intent(app, DetailWebView.class).putExtra("WEB_CONTENT", "{uid:2001,href:'" + HREF
                + "',title:'기준금리 동결, 가계부채 해법은',createDate:'2026-12-05',content2:'" + content2 + "'}");
        if (withBoard) {
            // Without the api extra the screen acts as it does for a row whose board is not
            // listed.
            intent.putExtra("api", "{name:'경제 사설',action:'economy',order:1}");
        }
        // setup() runs create, start and resume, so the page or post load has begun on return.
        return Robolectric.buildActivity(DetailWebView.class, intent).setup().get();
    }

    static WebView page(Activity a) {
        return a.findViewById(R.id.webView);
    }

    static WebView local(Activity a) {
        return a.findViewById(R.id.local);
    }

    /** The post page as the web view reads it: base64, or else a data URL's text up to a '#'. */
    static String waitForPost(Activity a) throws InterruptedException {
        TestApp.waitFor(() -> shadowOf(local(a)).getLastLoadData() != null);
        ShadowWebView.LoadData d = shadowOf(local(a)).getLastLoadData();
        // Base64 data is decoded as UTF-8; otherwise the data URL text before the first '#' is
        // percent-decoded, e.g. "a%20b#x" gives "a b".
        return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, 0), StandardCharsets.UTF_8) : Uri.decode(d.data.split("#")[0]);
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    static void swipe(DetailWebView d, float fromY, float toY) {
        // Calls the activity's touch listener directly with the page web view as source, skipping
        // dispatch.
        d.onTouch(page(d), touch(MotionEvent.ACTION_DOWN, 100, fromY));
        d.onTouch(page(d), touch(MotionEvent.ACTION_UP, 100, toY));
    }

    @Test
    public void tappedRowShowsOriginalPageTitledWithArticle() throws Exception {
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        String title = "R&D 예산 \"선택과 집중\" 필요하다";
        View decor = main.getWindow().getDecorView();
        TestApp.waitFor(() -> PushAdsTest.text(decor, title) != null);
        View row = PushAdsTest.text(decor, title);
        // Climbs from the title TextView to the row itself, the RecyclerView's direct child, so
        // the click reaches the row's listener.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();

        // The detail is built from the intent the row click started.
        DetailWebView detail = Robolectric.buildActivity(DetailWebView.class, TestApp.nextStarted(main)).setup().get();
        // Title and URL belong to the tapped row, uid 2005, not to open()'s article.
        assertEquals("https://news.example/economy/2005", shadowOf(page(detail)).getLastLoadedUrl());
        assertEquals(title, detail.getSupportActionBar().getTitle().toString());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, page(detail).getSettings().getMixedContentMode());
        // With activity checks on, an intent no installed activity handles is not resolved, so a
        // true return shows the client consumed the market link without loading it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page(detail)).getWebViewClient().shouldOverrideUrlLoading(page(detail), "market://details?id=none"));
    }

    @Test
    public void contentOnlyModeRendersThePostsBlocks() throws Exception {
        Settings.setShowOnly(app, true);
        DetailWebView detail = open("90001", true);
        // Content-only mode hides the original page view.
        assertEquals(View.GONE, page(detail).getVisibility());
        String html = waitForPost(detail);
        // Post text arrives HTML-escaped: <, >, & and quotes become entities.
        assertTrue(html, html.contains("<p>한국은행이 기준금리를 &lt;3.0%&gt;로 동결했다. 가계부채 &amp; 물가 사이의 &quot;줄타기&quot;가 이어진다.</p>"));
        assertTrue(html, html.contains("<p>가계부채 관리는 금리만으로 풀 수 없다.</p>"));
        assertTrue(html, html.contains(" src=\"https://img.news.example/economy/90001.jpg\"/>"));
        // The source link keeps its query, with & escaped as &amp;.
        assertTrue(html, html.contains("<a class=\"url\" href=\"https://news.example/economy/2001?ref=app&amp;view=full\">"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, local(detail).getSettings().getMixedContentMode());
        // A link that no installed app takes leaves the post as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(local(detail)).getWebViewClient().shouldOverrideUrlLoading(local(detail), "nothing://here"));

        // Post 90002 holds media blocks: video, embedded player and chart image.
        html = waitForPost(open("90002", true));
        assertTrue(html, html.contains("<source src='https://video.news.example/economy/90002.mp4'></video>"));
        assertTrue(html, html.contains(" src=\"https://player.news.example/embed/90002\" frameborder=\"0\" allowfullscreen></iframe>"));
        assertTrue(html, html.contains("padding-top:25px;' src='https://media.news.example/chart/90002.svg'>"));
        // URLs in the post are turned into media or links, never left as bare paragraph text.
        assertFalse(html, html.contains("<p>https://"));
        assertTrue(html, html.endsWith("</body></html>"));
    }

    @Test
    public void postMissingOnServerFallsBackToOriginalPage() throws Exception {
        Settings.setShowOnly(app, true);
        DetailWebView detail = open("99999", true);
        // The server has no post 99999, so the screen falls back to the href and hides the local
        // view.
        TestApp.waitFor(() -> HREF.equals(shadowOf(page(detail)).getLastLoadedUrl()));
        assertEquals(View.GONE, local(detail).getVisibility());
    }

    @Test
    public void contentOnlyModeNeedsAllFourConditions() throws Exception {
        Settings.setShowOnly(app, true);
        // Each open below breaks one condition: review flag set, empty post id, no board api,
        // option off; every case loads the original page.
        Settings.review = true;
        assertEquals(HREF, shadowOf(page(open("90001", true))).getLastLoadedUrl());
        Settings.review = false;
        assertEquals(HREF, shadowOf(page(open("", true))).getLastLoadedUrl());
        assertEquals(HREF, shadowOf(page(open("90001", false))).getLastLoadedUrl());
        Settings.setShowOnly(app, false);
        assertEquals(HREF, shadowOf(page(open("90001", true))).getLastLoadedUrl());
    }

    @Test
    public void modeButtonFlipsTheOptionOnlyForArticlesWithAPost() throws Exception {
        // An article without a post refuses the toggle with a toast and leaves the option off.
        open("", true).findViewById(R.id.mode_change).performClick();
        assertEquals("해당 기사는 지원하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isShowOnly(app));

        DetailWebView detail = open("90001", true);
        // On an article with a post the button flips the option and reloads in the new mode each
        // time.
        detail.findViewById(R.id.mode_change).performClick();
        assertTrue(Settings.isShowOnly(app));
        assertTrue(waitForPost(detail).contains("<p>가계부채 관리는"));
        detail.findViewById(R.id.mode_change).performClick();
        assertFalse(Settings.isShowOnly(app));
        assertEquals(HREF, shadowOf(page(detail)).getLastLoadedUrl());
    }

    @Test
    public void menuSharesBookmarksAndOpensInBrowser() throws Exception {
        DetailWebView detail = open("90001", true);
        detail.optionsMenu.performIdentifierAction(R.id.item_share, 0);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a newline, then the href.
        assertEquals("기준금리 동결, 가계부채 해법은\n" + HREF, send.getStringExtra(Intent.EXTRA_TEXT));

        // The bookmark item toggles: the first pass adds the scrap, the second removes it.
        for (boolean scrapped : new boolean[] {true, false}) {
            detail.optionsMenu.performIdentifierAction(R.id.item_bookmark, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(scrapped, DatabaseManager.getInstance().isBookmarked(2001, "경제 사설"));
        }

        detail.findViewById(R.id.open_browser).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HREF, view.getDataString());

        // A scrap or recent row whose board is no longer listed opens without board info.
        DetailWebView unlisted = open("90001", false);
        unlisted.optionsMenu.performIdentifierAction(R.id.item_bookmark, 0);
        // Without board info the bookmark action leaves the screen open.
        assertFalse(unlisted.isFinishing());
    }

    @Test
    public void imageContextMenuSavesAfterPermissionOrViews() throws Exception {
        DetailWebView detail = open("", true);
        String image = "https://img.news.example/economy/90001.jpg";
        // The context menu reads the image URL from this tag on the web view.
        page(detail).setTag(R.id.ivtag, image);
        assertTrue(page(detail).showContextMenu());
        // Item 0 saves the image, which first asks for a permission with request code 200.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        assertEquals(200, shadowOf(detail).getLastRequestedPermission().requestCode);
        // A denial shows a toast and enqueues no download.
        detail.onRequestPermissionsResult(200, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        detail.onRequestPermissionsResult(200, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // A grant enqueues a download of the tagged image; pendingDownload holds its request id.
        assertEquals(image, shadowOf(shadowOf(downloads).getRequest(shadowOf(detail.pendingDownload).getId())).getUri().toString());

        assertTrue(page(detail).showContextMenu());
        // Item 1 views the image in another app.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(image, view.getDataString());
    }

    @Test
    public void verticalSwipesCollapseAndExpandTheAppBar() throws Exception {
        DetailWebView detail = open("", true);
        AppBarLayout bar = (AppBarLayout) detail.toolbar.getParent();
        // A 30-pixel upward swipe leaves the app bar expanded.
        swipe(detail, 300, 270);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, bar.getTop());
        // A 100-pixel upward swipe collapses the bar fully, its top at minus the scroll range.
        swipe(detail, 300, 200);
        TestApp.waitFor(() -> bar.getTotalScrollRange() > 0 && bar.getTop() == -bar.getTotalScrollRange());
        // A downward swipe expands it again.
        swipe(detail, 200, 300);
        TestApp.waitFor(() -> bar.getTop() == 0);
    }

    @Test
    public void swipeFromLeftEdgeClosesOnlyWithSwipeBackOn() throws Exception {
        for (boolean on : new boolean[] {false, true}) {
            Settings.swipeBack = on;
            DetailWebView detail = open("", true);
            float width = detail.getWindow().getDecorView().getWidth();
            // Starts 2 pixels from the left edge and ends at 80% of the width.
            detail.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 300));
            detail.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, width * 0.8f, 300));
            assertEquals(on, detail.isFinishing());
        }
    }

    @Test
    public void backGoesBackInTheWebViewThenCloses() throws Exception {
        DetailWebView detail = open("", true);
        WebView web = page(detail);
        shadowOf(web).pushEntryToHistory(HREF);
        String link = "https://news.example/economy/2002";
        // A link tapped in the page loads inside the same web view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(link);
        // With history to go back through, back moves the web view back one entry; only the next
        // press closes.
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }
}
