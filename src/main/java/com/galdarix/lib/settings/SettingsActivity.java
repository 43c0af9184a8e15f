/*
 * Lets the user choose and reorder which boards appear as tabs. onCreate loads every board into
 * availableTabs and builds selectedTabs from stored per-board info. The RecyclerView adapter and
 * the ItemTouchHelper callback then edit selectedTabs in place: a drag swaps entries and a swipe
 * removes one. The add button prepends an unselected board through ChooseTabsDialog, and the menu
 * item reloads the defaults. onPause writes each board's position and visibility through
 * DatabaseManager and stores the communityChanged flag in the default SharedPreferences; boards
 * are matched by their `order` field throughout.
 */
package com.galdarix.lib.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.lib.App;
import com.galdarix.lib.model.Board;
import com.galdarix.lib.model.BoardInfo;
import com.galdarix.sasel.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.board.DatabaseManager;
import app.board.TabRepository;
import util.DrawableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * This holds the full board list from TabRepository, while selectedTabs holds the boards
     * shown, in display order, and its indexes are the adapter positions.
     */
    private List<Board> availableTabs;
    private List<Board> selectedTabs;
    private TabsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Becomes true after a drag, swipe or restore, and is written to preferences under
     * "changeCommunity" in onPause.
     */
    private boolean communityChanged = false;

    /**
     * Builds dialog items only for boards not already selected, in availableTabs order. Each item
     * gets icon 0, so the dialog falls back to its theme icon.
     */
    private ChooseTabsDialog.TabItem[] getAvailableTabItems(Context context) {
        List<ChooseTabsDialog.TabItem> ret = new ArrayList<>();
        for (Board tabApi : availableTabs) {
            if (!isTabSelected(tabApi.order)) {
                ret.add(new ChooseTabsDialog.TabItem(tabApi.order, tabApi.name, 0));
            }
        }
        return ret.toArray(new ChooseTabsDialog.TabItem[0]);
    }

    private ItemTouchHelper.SimpleCallback createDragCallback() {
        // Dragging is allowed up and down, and swiping toward start or end removes a row.
        return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public int interpolateOutOfBoundsScroll(
                    RecyclerView recyclerView,
                    int viewSize,
                    int viewSizeOutOfBounds,
                    int totalSize,
                    long msSinceStartScroll
            ) {
                // Sets a minimum auto-scroll step of 12 while a row is dragged past the list edge,
                // with the direction taken from the sign of viewSizeOutOfBounds. For example, a
                // base step of 3 with overflow +40 gives max(12,3)*1 = 12, and a base step of -30
                // with overflow -40 gives max(12,30)*-1 = -30. An overflow of 0 gives 0.
                return Math.max(
                        12,
                        Math.abs(super.interpolateOutOfBoundsScroll(
                                recyclerView,
                                viewSize,
                                viewSizeOutOfBounds,
                                totalSize,
                                msSinceStartScroll
                        ))
                ) * (int) Math.signum(viewSizeOutOfBounds);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // Moves are refused between rows of different view types, and also while the
                // adapter is not yet set.
                if (source.getItemViewType() != target.getItemViewType() || adapter == null) {
                    return false;
                }
                communityChanged = true;
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                adapter.moveItem(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                // The holder's current adapter position is used rather than the callback's
                // `position` argument, which holds the swipe direction.
                int i = viewHolder.getAdapterPosition();
                selectedTabs.remove(i);
                adapter.notifyItemRemoved(i);
                communityChanged = true;
                // Swiping away the last tab puts the first available board back, so at least one
                // tab stays selected. This relies on availableTabs being non-empty.
                if (selectedTabs.isEmpty()) {
                    selectedTabs.add(availableTabs.get(0));
                    adapter.notifyItemInserted(0);
                }
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off, so a drag starts only from a touch on a row's handle
                // (see handleTouch).
                return false;
            }
        };
    }

    private void setupAddButton() {
        FloatingActionButton button = findViewById(R.id.addTabsButton);
        button.setOnClickListener(v -> showAddTabDialog(v));
    }

    // 추가 다이얼로그에서 아이템 선택시 호출
    private void onTabChosen(ChooseTabsDialog.TabItem[] items, DialogInterface dialog, int which) {
        // `which` is the row index into the items array that was shown. The item's order is
        // resolved back to its Board, and an unmatched order adds nothing.
        Board tab = findAvailableTab(items[which].order);
        if (tab != null) {
            prependTab(tab);
        }
    }

    // + 버튼 클릭시 다이얼로그 보이기
    private void showAddTabDialog(View unused) {
        ChooseTabsDialog.TabItem[] availableTabItems = getAvailableTabItems(this);
        // When every board is already selected, a toast is shown instead of an empty dialog.
        if (availableTabItems.length == 0) {
            Toast.makeText(this, "추가 가능한 커뮤니티가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            onTabChosen(availableTabItems, dialog, which);
        };
        new ChooseTabsDialog(
                this,
                availableTabItems,
                onClickListener
        ).show();
    }

    // 초기화 버튼 클릭시 기본 탭 복원
    private void restoreDefaultTabs(DialogInterface dialog, int which) {
        // Replaces the selection with every board from TabRepository, ignoring stored visibility.
        // The adapter reads the selectedTabs field on each call, so reassigning it and then
        // notifying a full change redraws the list.
        selectedTabs = TabRepository.loadBoards(App.getInstance().getApplicationContext());
        communityChanged = true;
        adapter.notifyDataSetChanged();
    }

    // 확인 및 취소 버튼이 추가된 초기화 확인 다이얼로그 보이기
    private void showRestoreDefaultsDialog() {
        new AlertDialog.Builder(this, DrawableUtils.getDialogTheme(this))
                .setTitle(R.string.restore_defaults)
                .setMessage(R.string.restore_defaults_confirmation)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    restoreDefaultTabs(dialog, which);
                })
                .show();
    }

    // 각 탭의 순서와 선택 여부 저장
    private void saveTabOrder() {
        // Nothing is saved if the selection was never loaded.
        if (selectedTabs == null) {
            return;
        }
        // Every board is saved, not just the selected ones. A selected board gets activated 1 and
        // its list index, and an unselected one gets 0 and the value 20 from getSelectedPosition.
        for (Board tabApi : availableTabs) {
            int activated = isTabSelected(tabApi.order) ? 1 : 0;
            int selectedIndex = getSelectedPosition(tabApi.order);
            DatabaseManager.getInstance().saveBoardInfo(tabApi.order, selectedIndex, activated);
        }
    }

    /**
     * Sorts ascending by BoardInfo.order, using subtraction.
     */
    private static int compareByOrder(BoardInfo board1, BoardInfo board2) {
        return board1.order - board2.order;
    }

    // 저장된 정보로 선택된 탭 목록 갱신
    private void loadSelectedTabs() {
        // Each default board is wrapped in a BoardInfo that DatabaseManager fills with its stored
        // state. Only visible boards are kept, and they are then sorted by their stored order
        // before being unwrapped into selectedTabs.
        List<Board> defaultTabs = TabRepository.loadBoards(App.getInstance().getApplicationContext());
        List<BoardInfo> boardList = new ArrayList<>();
        for (Board defaultTab : defaultTabs) {
            BoardInfo board = new BoardInfo();
            board.apis = defaultTab;
            DatabaseManager.getInstance().loadBoardInfo(board);
            if (board.visible) {
                boardList.add(board);
            }
        }
        Collections.sort(boardList, SettingsActivity::compareByOrder);
        selectedTabs = new ArrayList<>();
        for (BoardInfo board : boardList) {
            selectedTabs.add(board.apis);
        }
    }

    /**
     * The new tab goes to the top, and the list scrolls there so the inserted row is visible.
     */
    private void prependTab(Board tabApi) {
        selectedTabs.add(0, tabApi);
        adapter.notifyItemInserted(0);
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * This is a linear search by order and returns null when no board matches.
     */
    Board findAvailableTab(int tabOrder) {
        for (Board tabApi : availableTabs) {
            if (tabApi.order == tabOrder) {
                return tabApi;
            }
        }
        return null;
    }

    int getSelectedPosition(int tabOrder) {
        int i = 0;
        for (Board tabApi : selectedTabs) {
            if (tabApi.order == tabOrder) {
                return i;
            }
            i++;
        }
        // Returns 20 when the board is not in selectedTabs; saveTabOrder stores this value as the
        // position of unselected boards.
        return 20;
    }

    boolean isTabSelected(int tabOrder) {
        for (Board tabApi : selectedTabs) {
            if (tabApi.order == tabOrder) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(DrawableUtils.getActivityTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_choose_tabs);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Both lists are filled before the adapter is created, because getItemCount reads
        // selectedTabs.
        availableTabs = TabRepository.loadBoards(App.getInstance().getApplicationContext());
        loadSelectedTabs();
        setupAddButton();

        recyclerView = findViewById(R.id.selectedTabs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The touch helper is created first because the adapter needs it to start drags from row
        // handles. The callback reads the adapter field only when events arrive.
        ItemTouchHelper touchHelper = new ItemTouchHelper(createDragCallback());
        touchHelper.attachToRecyclerView(recyclerView);

        adapter = new TabsAdapter(this, touchHelper);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem item;

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // actionbar 백키 구현을 위한 부분
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        // 기본값 복원 버튼
        item = menu.add(Menu.NONE, 123456, Menu.NONE, R.string.restore_defaults);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(AppCompatResources.getDrawable(this, DrawableUtils.getThemeResourceId(this, R.attr.ic_restore_defaults)));
        return super.onCreateOptionsMenu(menu);
    }

    // 상위 메뉴 아이템 선택 이벤트
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button closes the screen and then still falls through to super.
            finish();
        } else if (item.getItemId() == 123456) {
            showRestoreDefaultsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means leaving the screen by any route persists the current order
        // and flag.
        saveTabOrder();

        PreferenceManager.getDefaultSharedPreferences(
                App.getInstance().getApplicationContext()
        ).edit()
                .putBoolean("changeCommunity", communityChanged)
                .apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawableUtils.trackScreen(this, "커뮤니티 설정");
    }

    private class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabViewHolder> {
        private final ItemTouchHelper touchHelper;
        private final LayoutInflater inflater;

        TabsAdapter(Context context, ItemTouchHelper touchHelper) {
            this.touchHelper = touchHelper;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(@NonNull final TabViewHolder holder, final int position) {
            // The holder passes itself along so its handle's touch listener can start a drag on
            // that exact holder.
            holder.bind(position, holder);
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_choose_tabs, parent, false);
            return new TabViewHolder(view);
        }

        public void moveItem(int from, int to) {
            // Swaps the two entries in the backing list, then tells the RecyclerView the row
            // moved.
            Collections.swap(selectedTabs, from, to);
            notifyItemMoved(from, to);
        }

        @Override
        public int getItemCount() {
            return selectedTabs.size();
        }

        class TabViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final AppCompatImageView iconView;
            private final ImageView handleView;

            TabViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.tabName);
                iconView = view.findViewById(R.id.tabIcon);
                handleView = view.findViewById(R.id.handle);
            }

            private View.OnTouchListener createTouchListener(RecyclerView.ViewHolder viewHolder) {
                return (v, event) -> handleTouch(viewHolder, v, event);
            }

            private boolean handleTouch(RecyclerView.ViewHolder viewHolder, View unused, MotionEvent event) {
                // A drag starts on the first touch-down on the handle, only when more than one row
                // exists; returning true consumes the event.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchHelper != null && getItemCount() > 1) {
                    touchHelper.startDrag(viewHolder);
                    return true;
                } else {
                    return false;
                }
            }

            void bind(int position, TabViewHolder viewHolder) {
                // The touch listener is set again on every bind because holders are recycled
                // across positions; only the name is bound from the Board.
                handleView.setOnTouchListener(createTouchListener(viewHolder));
                Board board = selectedTabs.get(position);
                nameView.setText(board.name);
            }
        }
    }
}
