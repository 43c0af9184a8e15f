/*
 * Robolectric tests for push notifications, launch links, the review broadcast, the update check
 * and ad banners. find() walks a view tree depth first and text() uses it to locate a TextView by
 * exact text; DetailTest reuses text(). tapOfPush() feeds a message to the messaging service and
 * returns the intent saved in the posted notification's content intent. The ad test turns ads on
 * in the test server's config by reflection and turns them off again in a finally block, so other
 * tests still run without ads.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fsn.cauly.CaulyAdView;
import com.galdarix.lib.MyFirebaseMessagingService;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import app.board.BoardFragment;
import app.board.Settings;

@RunWith(RobolectricTestRunner.class)
public class PushAdsTest {
    static final String LINK = "https://news.example/economy/2001";

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        SettingsTest.prefs().edit().putString("theme", "light").apply();
    }

    /**
     * Checks a view before its children and returns the first match in that order, or null if none
     * matches.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // The ViewGroup check in the loop condition makes leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static Intent tapOfPush(MyFirebaseMessagingService service, String link) {
        Bundle bundle = new Bundle();
        // Keys under gcm.n. are where RemoteMessage reads its notification part from.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "새 사설이 올라왔습니다");
        if (link != null) {
            bundle.putString("link", link);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // The service posts under notification id 8766; that notification is read back.
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(8766);
        assertEquals("새 사설이 올라왔습니다", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void pushNotificationViewsItsLinkOrElseOpensTheSplash() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Intent tap = tapOfPush(service, LINK);
        // Action and data are compared as one string so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + LINK, tap.getAction() + " " + tap.getDataString());
        tap = tapOfPush(service, null);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void launchWithALinkViewsItAndWithoutOnlyOpensTheMainScreen() throws Exception {
        SplashActivity linked = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("link", LINK)).setup().get();
        // The link is viewed at once; the main screen follows when the board list arrives.
        TestApp.waitFor(() -> shadowOf(linked).peekNextStartedActivity().getComponent() != null);
        // The main screen is asserted first, then the view of the link.
        assertEquals(ViewPagerTabListViewActivity.class.getName(), shadowOf(linked).getNextStartedActivity().getComponent().getClassName());
        Intent view = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + LINK, view.getAction() + " " + view.getDataString());

        SplashActivity plain = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a link only the main screen starts.
        assertEquals(ViewPagerTabListViewActivity.class.getName(), TestApp.nextStarted(plain).getComponent().getClassName());
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void reviewBroadcastOpensOptionDialogWhoseButtonsCountAndRate() throws Exception {
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        // A local broadcast without the review extra opens no dialog.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("local"));
        TestApp.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());

        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("local").putExtra("review", "1"));
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(dialog, "글자 크기 키우기").performClick();
        text(dialog, "글자 크기 키우기").performClick();
        // Two taps on the enlarge button raise the font level to 2.
        assertEquals(2, Settings.getFontSizeLevel(main));
        text(dialog, "리뷰 작성하기").performClick();
        // The review button sets the level to -1 and opens the store page of this package.
        assertEquals(-1, Settings.getFontSizeLevel(main));
        assertEquals("market://details?id=com.galdarix.sasel", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateCheckEndsQuietlyAndNoAdsWhenConfigSaysNone() throws Exception {
        ViewPagerTabListViewActivity main = TestApp.startApp().get();
        // The update service is not found here: the check reports that in the log and stops.
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("onError(-9)")));
        TestApp.waitFor(() -> true);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The default config shows no ads: the banner container is gone and the title bar has no
        // Cauly view.
        assertEquals(View.GONE, main.findViewById(R.id.ad_view_container).getVisibility());
        assertNull(find(main.findViewById(R.id.titleBarLayout), v -> v instanceof CaulyAdView));
    }

    static void assertBanners(View root) {
        ViewGroup container = root.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof AdView);
        int[] at = new int[2];
        container.getLocationInWindow(at);
        // The banner has height and ends within the root view's bounds.
        assertTrue(container.getHeight() > 0 && at[1] + container.getHeight() <= root.getHeight());
        assertNotNull(find(root.findViewById(R.id.titleBarLayout), v -> v instanceof CaulyAdView));
    }

    @Test
    public void adsConfigShowsBannersOnMainAndDetailAndAppOpenAdOnReturn() throws Exception {
        // The server's config field is not public; it is read by reflection so the flags can be
        // set.
        Field field = TestApp.server.getClass().getDeclaredField("config");
        field.setAccessible(true);
        JsonObject config = (JsonObject) field.get(TestApp.server);
        config.addProperty("showAdmob", true);
        config.addProperty("showCauly", true);
        try {
            // Starting is given a condition on both banner flags in Settings.
            ActivityController<ViewPagerTabListViewActivity> controller = SettingsTest.start(null, () -> Settings.showBannerAd && Settings.showCaulyAd);
            ViewPagerTabListViewActivity main = controller.get();
            TestApp.waitFor(() -> true);
            assertBanners(main.getWindow().getDecorView());
            // No app-open ad appears on the first start.
            assertNull(ShadowDialog.getLatestDialog());

            controller.pause().stop();
            // Stopping and returning shows the app-open ad dialog, recognised by its ad label.
            controller.restart().resume();
            TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog appOpen = ShadowDialog.getLatestDialog();
            assertTrue(appOpen.isShowing());
            assertNotNull(text(appOpen.getWindow().getDecorView(), "광고"));

            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
            // A one-element array lets the lambda hand back the list it finds.
            RecyclerView[] rows = new RecyclerView[1];
            TestApp.waitFor(() -> {
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (f instanceof BoardFragment && f.getView() != null) {
                        rows[0] = f.getView().findViewById(R.id.scroll);
                    }
                }
                return rows[0] != null && rows[0].getChildCount() > 0;
            });
            // Tapping a board row opens a detail screen, which shows the banners too.
            rows[0].getChildAt(0).performClick();
            DetailWebView detail = Robolectric.buildActivity(DetailWebView.class, TestApp.nextStarted(main)).setup().get();
            TestApp.waitFor(() -> true);
            assertBanners(detail.getWindow().getDecorView());
        } finally {
            // Turning both flags off again keeps ads out of later tests.
            config.addProperty("showAdmob", false);
            config.addProperty("showCauly", false);
        }
    }
}
