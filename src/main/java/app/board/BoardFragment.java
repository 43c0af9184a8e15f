/*
 * Shows one board's articles in a paged RecyclerView with pull-to-refresh, a scroll-to-top button
 * and a search button. onCreateView wires the list and its listeners, then loadBoard parses the
 * board from the "api" argument and requests page 1. loadPage sends either a numbered request or
 * one keyed by the last item's tick, and the fragment, as its own Volley listener, receives the
 * result in onResponse or onErrorResponse. The adapter holds the same items list the fragment
 * mutates, so each change is followed by a notify call. Row taps open the detail screen and record
 * history and recent entries through DatabaseManager, whose history lookups also pick each row's
 * background.
 */
package app.board;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdarix.lib.model.Article;
import com.galdarix.lib.model.Board;
import com.galdarix.lib.model.Bookmark;
import com.galdarix.sasel.DetailWebView;
import com.galdarix.sasel.R;
import com.galdarix.sasel.ViewPagerTabListViewActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import app.main.Navigator;
import app.main.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.ui.DividerDecoration;
import util.DrawableUtils;
import app.ui.PagingScrollListener;
import app.ui.ScrollVisibilityListener;

public class BoardFragment extends Fragment implements Response.Listener<String>, Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener {
    private PagingScrollListener scrollListener;

    ItemAdapter adapter;
    View rootView;
    SwipeRefreshLayout swipeRefresh;
    List<Article> items = new ArrayList<>();
    /**
     * Last page number passed to loadPage. A value of 1 makes onResponse replace the list instead
     * of appending, and onErrorResponse lowers it by one.
     */
    int page = 0;

    private FloatingActionButton gotoTopButton;
    private FloatingActionButton gotoSearchButton;
    Board board;

    private static void scrollToTop(RecyclerView list, View v) {
        list.smoothScrollToPosition(0);
    }

    /**
     * Binds articles to rows and handles row taps. The items list is the fragment's own list, not
     * a copy, so the fragment must notify this adapter after changing it.
     */
    public static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        /**
         * order is the board order captured when the holder is created; bind uses it as the
         * history type key, matching the board.order value the click handler stores.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            public final View rowView;
            public Article item;
            public final int order;

            public final TextView titleView;
            public final TextView dateView;
            public final TextView rankView;
            public final RelativeLayout background;

            public ItemViewHolder(View view, int order) {
                super(view);
                this.order = order;
                rowView = view;
                background = view.findViewById(R.id.item_bg);
                titleView = view.findViewById(R.id.tvTitle);
                dateView = view.findViewById(R.id.tvDate);
                rankView = view.findViewById(R.id.tvRanking);
            }

            /**
             * Chooses the background from read history: a row whose uid is in history under this
             * order gets selector_drawable, any other row gets checked_selector_drawable.
             */
            public void bind(Article item, int position) {
                this.item = item;
                if (DatabaseManager.getInstance().isInHistory(item.uid, order)) {
                    background.setBackground(DrawableUtils.getDrawableFromAttr(R.attr.selector_drawable, background.getContext()));
                } else {
                    background.setBackground(DrawableUtils.getDrawableFromAttr(R.attr.checked_selector_drawable, background.getContext()));
                }
                titleView.setText(item.title);
                dateView.setText(item.createDate);
                // Rank is 1-based, so position 0 shows "1" and position 49 shows "50".
                rankView.setText("" + (position + 1));
            }

            @Override
            public String toString() {
                return super.toString() + " '" + titleView.getText();
            }

        }

        private List<Article> items;
        private Context context;
        Board board;

        public ItemAdapter(Context _context, List<Article> _items, Board _board) {
            this.context = _context;
            this.items = _items;
            board = _board;
        }

        public Article getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            try {
                holder.bind(this.items.get(position), position);
                // The listener captures the bound position and reads the article again at click
                // time, so the result depends on the list contents at the moment of the tap.
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An article with an empty href opens nothing and records neither history
                        // nor a recent entry.
                        if ("".equals(items.get(position).href)) {
                            return;
                        }
                        // The detail screen receives the article as JSON under "WEB_CONTENT" and
                        // the board as JSON under "api".
                        Intent intent = new Intent(context, DetailWebView.class);
                        intent.putExtra("WEB_CONTENT", getItem(position).toJsonString());
                        intent.putExtra("api", board.toJsonString());
                        context.startActivity(intent);

                        // History is stored under the same uid and board order that bind checks,
                        // so the row's background changes the next time it is rebound, as onResume
                        // forces.
                        DatabaseManager.getInstance().insertHistory(getItem(position).uid, board.order);
                        // The recent entry carries the board name, which DatabaseManager uses with
                        // uid to find an existing row.
                        Bookmark book = getItem(position).ToBookmark();
                        book.name = board.name;
                        DatabaseManager.getInstance().insertRecent(book);

                    }
                });
                holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so no click event follows it.
                        Bookmark.checkBookmark(context, getItem(position), board.name);
                        return true;
                    }
                });

            } catch (Exception ex) {
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_listitem, parent, false);
            return new ItemViewHolder(view, board.order);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    /*
     * 탭 이벤트로 액션 요청하는 부분.
     */
    private void openSearch(View view) {
        Navigator.startSearch(this.getContext(), board);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoading();
        rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        // Rolls the page counter back so it names the last page that actually loaded; at 0 it
        // stays 0.
        if (page > 0) page--;
        Log.e("ViewFragment", "onErrorResponse");
    }

    void hideLoading() {
        swipeRefresh.setRefreshing(false);
        scrollListener.setLoading(false);
    }

    /**
     * Parses the response body as a JSON array of articles. On page 1 it first clears the old
     * items, hides the initial progress bar and resets the paging listener; every page is then
     * appended.
     */
    @Override
    public void onResponse(String json) {
        Gson parser = new Gson();
        List<Article> newItems = parser.fromJson(json, new TypeToken<List<Article>>() {
        }.getType());

        if (page == 1) {
            items.clear();
            rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            scrollListener.reset();
        }
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
        hideLoading();
    }

    /**
     * Reads the board from the "api" entry of the bundle. When the parsed board has the same name
     * as the current one, the list and adapter are kept as they are; otherwise the list is
     * cleared, a new adapter bound to the new board is installed and page 1 is requested.
     */
    public void loadBoard(Bundle data) {

        // 이미 설정하있는 경우에는 해당 탭의 리스트를 초기화 하지 않고 유지하는 처리

        String boardName = (board != null) ? board.name : "";
        board = Board.FromJsonString(data.getString("api"));
        if (boardName.equals(board.name)) return;

        // 리스트 초기화
        items.clear();
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        adapter = new ItemAdapter(this.getContext(), items, board);
        RecyclerView list = rootView.findViewById(R.id.scroll);
        list.setAdapter(adapter);

        loadPage(1);
    }


    /**
     * Page 1, or any page while fewer than pageSize items are held, is fetched by number. Later
     * pages are fetched by the tick of the last item, and only when the list holds exactly (page -
     * 1) full pages: with 50 items and page 2, 50 == 1 * 50, so item 49's tick is sent; with 70
     * items and page 3, 70 != 100, so nothing is sent.
     */
    void loadPage(int _page) {
        if (_page == 1 || items.size() < (pageSize)) {
            ApiClient.getInstance().fetchSaselContent(board.action, _page, this, this);
        } else {
             if (items.size() == (_page - 1) * (pageSize)) {
                 int idx = items.size() - 1;
                 ApiClient.getInstance().fetchSaselContent(board.action, items.get(idx).tick, this, this);
             }
        }
        // The page is recorded even when no request was sent.
        page = _page;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_listview, container, false);

        RecyclerView list = rootView.findViewById(R.id.scroll);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        list.setLayoutManager(layoutManager);
        // The paging listener drives loadPage with the page number it computes from the scroll
        // position; hideLoading clears its loading flag after each response or error.
        scrollListener = new PagingScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int pageNo) {
                loadPage(pageNo);
            }
        };

        list.addItemDecoration(new DividerDecoration(getContext()));
        // loadBoard runs before swipeRefresh is assigned; it only starts a request, and
        // hideLoading, which uses swipeRefresh, runs from the response callbacks.
        loadBoard(getArguments());
        // setup pull to refresh
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        // top 버튼 설정
        gotoTopButton = rootView.findViewById(R.id.goto_top_btn);
        gotoTopButton.setOnClickListener(v -> scrollToTop(list, v));
        // Both buttons start hidden and are later shown or hidden together by the
        // ScrollVisibilityListener below.
        gotoTopButton.hide();

        // search 버튼 설정
        gotoSearchButton = rootView.findViewById(R.id.goto_search_btn);
        gotoSearchButton.setOnClickListener(v -> openSearch(v));
        gotoSearchButton.hide();
        list.addOnScrollListener(scrollListener);

        list.addOnScrollListener(new ScrollVisibilityListener(layoutManager) {
            @Override
            public void onShow() {
                gotoSearchButton.show();
                gotoTopButton.show();
            }

            @Override
            public void onHide() {
                gotoSearchButton.hide();
                gotoTopButton.hide();
            }
        });

        return rootView;
    }

    /**
     * Number of articles per full page; loadPage compares the list size against multiples of it.
     */
    static final int pageSize = 50;

    @Override
    public void onRefresh() {
        // Pull-to-refresh requests page 1, so the response replaces the list.
        loadPage(1);
    }


    @Override
    public void onResume() {  // onAttach -> onCreate -> onCreateView -> onResume
        super.onResume();

        // Rebinding every row makes bind query history again, so articles opened from this list
        // show their new background on return.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible in a ViewPagerTabListViewActivity, the app bar is
        // expanded; other hosts are left unchanged.
        if (isVisibleToUser) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof ViewPagerTabListViewActivity) {
                ((ViewPagerTabListViewActivity) activity).expandAppBar();
            }
        }
    }
}
