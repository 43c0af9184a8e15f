package app.board;

import com.galdarix.sasel.ViewPagerTabListViewActivity;

/**
 * Holds the main screen that is showing, so the static dialogs can reach it.
 */
public class AppState {
    private static final AppState instance = new AppState();
    public static ViewPagerTabListViewActivity currentActivity;

    public static AppState getInstance() {
        return instance;
    }

    public void register(ViewPagerTabListViewActivity activity) {
        currentActivity = activity;
    }
}
