/*
 * Returns the platform's default WebView user agent string for a context.
 */
package app.board;

import android.content.Context;
import android.webkit.WebSettings;

public class WebUtils {
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
