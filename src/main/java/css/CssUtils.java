package css;

import android.content.Context;

import util.DrawableUtils;

/**
 * The style sheet of a post rendered in content-only mode, in the light or dark theme's colours.
 */
public class CssUtils {
    public static String getCss(Context context) {
        boolean dark = DrawableUtils.isDarkTheme(context);
        String background = dark ? "#212121" : "#ffffff";
        String text = dark ? "#e0e0e0" : "#212121";
        String link = dark ? "#8ab4f8" : "#1a0dab";
        return "body{background:" + background + ";color:" + text + ";margin:0;padding:12px;"
                + "font-size:1.05em;line-height:1.7;word-break:keep-all;}"
                + "p{margin:0 0 1em 0;}"
                + "a{color:" + link + ";word-break:break-all;}"
                + "img,video,embed{display:block;max-width:100%;height:auto;margin:10px auto;}";
    }
}
