package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list nears its end and no page is loading.
 */
public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {
    static final int visibleThreshold = 5;
    private final LinearLayoutManager layoutManager;
    private int currentPage = 1;
    private boolean loading;

    public PagingScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** Starts the count again after a fresh first page. */
    public void reset() {
        currentPage = 1;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0 || loading) {
            return;
        }
        if (layoutManager.findLastVisibleItemPosition() + visibleThreshold >= layoutManager.getItemCount()) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage);
        }
    }
}
