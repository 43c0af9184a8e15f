/*
 * Launch screen that tints and shows a spinner while two requests run in parallel. The info
 * response is passed as the info extra to the tab list activity, which then replaces the splash.
 * The config response copies the review and ad flags into the static Settings that DetailWebView
 * reads.
 */
package com.galdarix.sasel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.galdarix.lib.MyFirebaseMessagingService;
import com.galdarix.lib.model.AppConfig;
import com.google.gson.Gson;

import util.DrawableUtils;

import app.board.DatabaseManager;
import app.board.Settings;

import app.main.ApiClient;

/**
 * Starts two requests at once. The info response opens the main screen, and the config response
 * only updates Settings.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DrawableUtils.applySplashTheme(this);
        super.onCreate(savedInstanceState);
        MyFirebaseMessagingService.openLink(this, getIntent());
        setContentView(R.layout.activity_splash);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Tints the spinner with the theme's progress color.
        progressBar.getIndeterminateDrawable().setColorFilter(DrawableUtils.getAttrColor(this, R.attr.progress_color), PorterDuff.Mode.MULTIPLY);
        // Info errors are only logged, so the splash stays up when that request fails.
        ApiClient.getInstance().fetchInfo(response -> openMainActivity(response), error -> logVolleyError(error));
        ApiClient.getInstance().fetchApi(SplashActivity::parseSettings, error -> ignoreVolleyError(error));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted on the main thread to run 10 ms after creation, off the onCreate path.
                DatabaseManager.getInstance().cleanHistory();
            }
        }, 10);
    }

    private static void ignoreVolleyError(VolleyError error) {
    }

    private void openMainActivity(String responseContent) {
        // The user may have left the splash with back before the answer came.
        if (isFinishing()) return;
        Intent intent = new Intent(SplashActivity.this, ViewPagerTabListViewActivity.class);
        intent.putExtra("info", responseContent);
        startActivity(intent);
        finish();
    }

    private static void logVolleyError(VolleyError error) {
        Log.d("test", error.toString());
    }

    /**
     * A response that fails to parse leaves the current Settings values unchanged.
     */
    private static void parseSettings(String responseContent) {
        try {
            Gson gson = new Gson();
            AppConfig config = gson.fromJson(responseContent, AppConfig.class);
            // Settings.review turns off show-only mode in DetailWebView; the two ad flags decide
            // which banners it creates.
            Settings.review = config.review;
            Settings.showCaulyAd = config.showCauly;
            Settings.showBannerAd = config.showAdmob;
        } catch (Exception e) {

        }
    }
}
