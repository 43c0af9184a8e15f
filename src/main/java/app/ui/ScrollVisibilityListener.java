package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * onShow when the list scrolls up, onHide when it scrolls down, each once per change.
 */
public abstract class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
    private boolean shown;

    /** Only the scroll direction is read, so the layout manager is not kept. */
    public ScrollVisibilityListener(LinearLayoutManager layoutManager) {
    }

    public abstract void onShow();

    public abstract void onHide();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy < 0 && !shown) {
            shown = true;
            onShow();
        } else if (dy > 0 && shown) {
            shown = false;
            onHide();
        }
    }
}
