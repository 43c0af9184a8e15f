/*
 * Shows either saved bookmarks or recently viewed posts in a RecyclerView, chosen by the integer
 * "type" argument, and opens an item on tap or deletes it on long press. The fragment and its
 * adapter share one bookmarks list: the background loader refills it in place and notifies the
 * adapter, while the adapter's delete dialog removes entries from it and from DatabaseManager. A
 * JSON "apis" argument is parsed into Board objects so a tapped item can be matched to its board
 * by name. The list reloads when the view is created, on resume, and whenever the fragment becomes
 * visible after its view exists.
 */
package app.board;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.lib.model.Board;
import com.galdarix.lib.model.Bookmark;
import com.galdarix.sasel.DetailWebView;
import com.galdarix.sasel.R;
import com.galdarix.sasel.ViewPagerTabListViewActivity;

import util.AsyncListLoader;
import app.ui.DividerDecoration;
import util.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class BookmarkListFragment extends Fragment {

    BookmarkAdapter adapter;
    View rootView;
    List<Board> apiList;

    /**
     * 0 selects bookmarks; any other value selects recent items, both here and in the adapter's
     * delete dialog.
     */
    int type = 0;
    /**
     * Handed to the adapter by reference, so it must be changed in place rather than reassigned.
     */
    List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    AsyncListLoader<Integer, List<Bookmark>> loader = new AsyncListLoader<Integer, List<Bookmark>>() {
        @Override
        protected List<Bookmark> loadInBackground(Integer param) {
            // param is ignored; only the type field decides which table is read.
            return type == 0? DatabaseManager.getInstance().getBookmarks() : DatabaseManager.getInstance().getRecent();
        }

        @Override
        protected void onLoaded(List<Bookmark> results) {
            // Clearing and refilling keeps the adapter's reference valid. Assigning a new list
            // would leave the adapter showing stale rows.
            bookmarks.clear();
            bookmarks.addAll(results);

            // INVISIBLE rather than GONE keeps the description's space in the layout.
            if (bookmarks.size() == 0) {
                rootView.findViewById(R.id.tvBookmarkDesc).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.tvBookmarkDesc).setVisibility(View.INVISIBLE);
            }

            adapter.notifyDataSetChanged();
            rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreLoad() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_listview_bookmark, container, false);
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = rootView.findViewById(R.id.scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        // Arguments are required: the bundle must be set and carry "type" and "apis", because
        // getInt is called on it directly.
        Bundle args = getArguments();
        type = args.getInt("type");
        String json = args.getString("apis");
        // If "apis" is absent, Gson returns null, and the adapter then skips the board lookup.
        apiList = new Gson().fromJson(json, new TypeToken<List<Board>>(){}.getType());

        recyclerView.setAdapter(adapter = new BookmarkAdapter(getContext(), bookmarks, type,apiList));
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        loader.load(0);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, for example when returning from the detail
        // screen it started.
        loader.load(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // adapter is null until onCreateView has run, so a visibility hint that arrives earlier
        // triggers no load. When the fragment is visible, the host's app bar is also expanded if
        // the host is a ViewPagerTabListViewActivity.
        if (isVisibleToUser && adapter != null) {
            loader.load(0);
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof ViewPagerTabListViewActivity) {
                ((ViewPagerTabListViewActivity) activity).expandAppBar();
            }
        }
    }

    /**
     * Binds Bookmark rows, opens an item on tap and deletes it on long press. items is the
     * fragment's shared list, and type and apiList come from the fragment's arguments.
     */
    public static class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {

        private Context context;
        private List<Bookmark> items;
        private int type;
        List<Board> apiList;

        public static class BookmarkViewHolder extends RecyclerView.ViewHolder {

            public Bookmark bookmark;

            public final View container;
            public final RelativeLayout itemBg;
            public final TextView titleView;
            public final TextView dateView;

            public BookmarkViewHolder(View v) {
                super(v);

                container = v;
                itemBg = v.findViewById(R.id.item_bg);
                titleView = v.findViewById(R.id.tvTitle);
                dateView = v.findViewById(R.id.tvDate);
            }

            public void bind(Bookmark b) {
                bookmark = b;
                // The background comes from a theme attribute, so it follows the current theme.
                itemBg.setBackground(DrawableUtils.getDrawableFromAttr(R.attr.checked_selector_drawable,itemBg.getContext()));
                // For example, name "news" and title "Hello" display as "[news] Hello".
                titleView.setText("[" + b.name + "] " + b.title);
                dateView.setText(b.createDate);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + titleView.getText();
            }
        }

        public BookmarkAdapter(Context context, List<Bookmark> items, int type,List<Board> apiList) {
            this.context = context;
            this.items = items;
            this.type = type;
            this.apiList = apiList;
        }

        @Override
        public BookmarkAdapter.BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookmarkViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bookmarkitem, parent, false));
        }

        @Override
        public void onBindViewHolder(final BookmarkViewHolder holder, int position) {
            final Bookmark bookmark = items.get(position);
            holder.bind(bookmark);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty href means there is nothing to open, so the tap is ignored. A null
                    // href passes this check.
                    if ("".equals(bookmark.href)) {
                        return;
                    }
                    Intent intent = new Intent(BookmarkAdapter.this.context, DetailWebView.class);
                    intent.putExtra("WEB_CONTENT", bookmark.toJsonString());

                    if(apiList!=null) {
                        // Attaches the first board whose name equals the bookmark's name. With no
                        // match, or with no apiList, the detail screen gets only WEB_CONTENT.
                        for(Board api:apiList) {
                            if(api.name.equals(bookmark.name)) {
                                intent.putExtra("api", api.toJsonString());
                                break;
                            }
                        }
                    }
                    BookmarkAdapter.this.context.startActivity(intent);
                }
            });

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    // Both branches build the same confirm dialog but delete from bookmarks or
                    // from recent items according to type.
                    if (type == 0) {
                        alertDialog.setMessage("스크랩에서 삭제 하시겠습니까?")
                                .setCancelable(true)
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        DatabaseManager.getInstance().deleteBookmark(bookmark.uid, bookmark.name);
                                        Toast.makeText(context, "스크랩에서 삭제되었습니다.", Toast.LENGTH_SHORT).show();
                                        // The position is looked up again at confirm time because
                                        // earlier removals may have shifted it since this row was
                                        // bound.
                                        int position = items.indexOf(bookmark);
                                        items.remove(position);
                                        notifyItemRemoved(position);
                                    }
                                })
                                .setNegativeButton("취소",null);

                    } else {
                        alertDialog.setMessage("최근 목록에서 삭제 하시겠습니까?")
                                .setCancelable(true)
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        DatabaseManager.getInstance().deleteRecent(bookmark.uid, bookmark.name);
                                        Toast.makeText(context, "최근 목록에서 삭제되었습니다.", Toast.LENGTH_SHORT).show();
                                        int position = items.indexOf(bookmark);
                                        items.remove(position);
                                        notifyItemRemoved(position);
                                    }
                                })
                                .setNegativeButton("취소",null);
                    }

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    // The message view exists only after show(), so centring it has to come after
                    // that call.
                    TextView textView = alert.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }

            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
