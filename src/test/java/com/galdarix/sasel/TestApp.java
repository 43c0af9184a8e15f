package com.galdarix.sasel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import app.board.AppState;
import app.board.DatabaseManager;
import app.board.Settings;
import app.main.ApiClient;
import stubs.server.ContentServer;

/**
 * Test support: the content server stand-in on a free port of 127.0.0.1, a fresh app state for
 * each test, and the app's start followed from the launcher to the main screen.
 */
public final class TestApp {
    static ContentServer server;

    /** Call first in each test's setUp. */
    public static ContentServer reset() throws Exception {
        if (server == null) {
            server = ContentServer.start(0, Paths.get("stubs/content-data.json"));
            System.setProperty("sasel.server", server.baseUrl());
            System.setProperty("sasel.drive", server.baseUrl());
        }
        ApiClient old = (ApiClient) setStatic(ApiClient.class, "instance", null);
        if (old != null) {
            old.getRequestQueue().stop();
        }
        setStatic(DatabaseManager.class, "instance", null);
        Settings.showBannerAd = Settings.showCaulyAd = Settings.review = false;
        Settings.swipeBack = Settings.startPageFixed = Settings.hideUnneeded = false;
        AppState.currentActivity = null;
        return server;
    }

    public static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the list loads already asked for finish and deliver their results. */
    public static void settleLoaders() throws Exception {
        Field field = util.AsyncListLoader.class.getDeclaredField("executor");
        field.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) field.get(null)).execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent an activity started next, waiting for it. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the launcher as Android would and follows it to the main screen. */
    public static ActivityController<ViewPagerTabListViewActivity> startApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash);
        return Robolectric.buildActivity(ViewPagerTabListViewActivity.class, main).setup();
    }
}
