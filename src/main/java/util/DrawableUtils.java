package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.galdarix.sasel.R;

/**
 * The app's light and dark themes, chosen in the theme dialog, and lookups of their attributes.
 */
public class DrawableUtils {
    static final String DARK = "dark";

    public static boolean isDarkTheme(Context context) {
        String theme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.theme_key), context.getString(R.string.default_theme_value));
        return DARK.equals(theme);
    }

    public static int getActivityTheme(Context context) {
        return isDarkTheme(context) ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    public static int getDialogTheme(Context context) {
        return isDarkTheme(context) ? R.style.AppTheme_Dark_Dialog : R.style.AppTheme_Light_Dialog;
    }

    /** Call before super.onCreate, so the views are inflated with the theme. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getActivityTheme(activity));
    }

    public static void applySplashTheme(Activity activity) {
        activity.setTheme(isDarkTheme(activity) ? R.style.AppTheme_Dark_Splash : R.style.AppTheme_Light_Splash);
    }

    public static Drawable getDrawableFromAttr(int attr, Context context) {
        return ContextCompat.getDrawable(context, getThemeResourceId(context, attr));
    }

    @ColorInt
    public static int getAttrColor(Context context, int attr) {
        return ContextCompat.getColor(context, getThemeResourceId(context, attr));
    }

    /** The resource that the theme's attribute points at. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** Writes the screen's name to the log. */
    public static void trackScreen(Activity activity, String screenName) {
        Log.i("Screen", screenName + " (" + activity.getClass().getSimpleName() + ")");
    }
}
