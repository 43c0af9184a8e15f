package app.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdarix.lib.App;

/**
 * App options. The static flags hold what the server config and the drawer set for this run; the
 * stored options live in the default SharedPreferences.
 */
public class Settings {
    /** Scales of the font size dialog's entries (R.array.font_list), by index. */
    static final float[] FONT_SCALES = {0.85f, 1.0f, 1.15f, 1.3f};

    public static boolean showBannerAd;
    public static boolean showCaulyAd;
    public static boolean review;
    public static boolean swipeBack;
    public static boolean startPageFixed;
    public static boolean hideUnneeded = prefs(App.getInstance()).getBoolean("hideUnneeded", false);

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean readSwipeBack(Context context) {
        return prefs(context).getBoolean("swipeBack", false);
    }

    public static void setSwipeBack(Context context, boolean value) {
        swipeBack = value;
        prefs(context).edit().putBoolean("swipeBack", value).apply();
    }

    public static boolean readStartPageFixed(Context context) {
        return prefs(context).getBoolean("startPageFixed", false);
    }

    public static void setStartPageFixed(Context context, boolean value) {
        startPageFixed = value;
        prefs(context).edit().putBoolean("startPageFixed", value).apply();
    }

    public static void setHideUnneeded(Context context, boolean value) {
        hideUnneeded = value;
        prefs(context).edit().putBoolean("hideUnneeded", value).apply();
    }

    /** The "사설 내용만 보기" option. */
    public static boolean isShowOnly(Context context) {
        return prefs(context).getBoolean("showOnly", false);
    }

    public static void setShowOnly(Context context, boolean value) {
        prefs(context).edit().putBoolean("showOnly", value).apply();
    }

    public static int getFontSizeIndex(Context context) {
        return prefs(context).getInt("fontSize", 1);
    }

    public static void setFontSizeIndex(Context context, int index) {
        prefs(context).edit().putInt("fontSize", index).apply();
    }

    public static float getFontScale(Context context) {
        return FONT_SCALES[getFontSizeIndex(context)];
    }

    /** The count that the review dialog's buttons change. */
    public static int getFontSizeLevel(Context context) {
        return prefs(context).getInt("fontSizeLevel", 0);
    }

    public static void setFontSizeLevel(Context context, int level) {
        prefs(context).edit().putInt("fontSizeLevel", level).apply();
    }

    /** Keeps the board list (a JSON list of Board) that the main screen got from the server. */
    public static void saveBoardList(Context context, String boards) {
        prefs(context).edit().putString("boardList", boards).apply();
    }

    static String getBoardList(Context context) {
        return prefs(context).getString("boardList", null);
    }

    public static void saveLastPage(Context context, int page) {
        prefs(context).edit().putInt("lastPage", page).apply();
    }

    /** The tab to open when the start page is fixed: the last page saved, else the scrap tab. */
    public static int getStartPageIndex(Context context) {
        return prefs(context).getInt("lastPage", 1);
    }
}
