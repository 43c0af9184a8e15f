package ui;

/**
 * Sets an activity up for the swipe-back gesture, before its content view is set.
 */
public class ActivitySetup {
    static final int EDGE_DP = 24;

    public static void apply(BaseActivity activity) {
        activity.edgeWidth = EDGE_DP * activity.getResources().getDisplayMetrics().density;
    }
}
