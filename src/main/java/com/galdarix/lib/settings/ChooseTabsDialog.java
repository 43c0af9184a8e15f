/*
 * Shows a titled AlertDialog listing tab choices, with each row built by the inner BaseAdapter
 * from a TabItem array. Tapping a row hands the row position to the caller's click listener. That
 * position indexes the same array, so the caller must keep the array to resolve the choice.
 */
package com.galdarix.lib.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.galdarix.sasel.R;

import util.DrawableUtils;

/**
 * 탭 선택을 위한 다이얼로그.
 */
public final class ChooseTabsDialog {
    private final AlertDialog dialog;

    /**
     * The dialog is built once here, and show() only displays it; the listener's `which` argument
     * is the tapped row's index into `items`.
     */
    ChooseTabsDialog(@NonNull Context context, @NonNull TabItem[] items, @NonNull DialogInterface.OnClickListener listener) {
        this.dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.tab_choose))
                .setAdapter(new TabListAdapter(context, items), listener)
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * `order` identifies the board, and an `icon` of 0 means no icon of its own.
     */
    final static class TabItem {
        final int order;
        final String name;
        @DrawableRes
        final int icon;

        TabItem(int order, String name, @DrawableRes int icon) {
            this.order = order;
            this.name = name;
            this.icon = icon;
        }
    }

    private final static class TabListAdapter extends BaseAdapter {
        @DrawableRes
        private final int defaultIcon;
        private final LayoutInflater inflater;
        private final ChooseTabsDialog.TabItem[] items;

        @Override
        public ChooseTabsDialog.TabItem getItem(int position) {
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the item's `order` rather than its position, so two items with the same
            // order share an id.
            return getItem(position).order;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is; only the icon and name are rebound below.
            if (view == null) {
                view = this.inflater.inflate(R.layout.list_choose_tabs_dialog, viewGroup, false);
            }
            ChooseTabsDialog.TabItem tabItem = getItem(position);
            AppCompatImageView iconView = view.findViewById(R.id.tabIcon);
            TextView nameView = view.findViewById(R.id.tabName);
            // 존재하지 않는 아이콘인 경우 기본값 사용
            iconView.setImageResource(tabItem.icon > 0 ? tabItem.icon : defaultIcon);
            nameView.setText(tabItem.name);
            return view;
        }

        private TabListAdapter(Context context, ChooseTabsDialog.TabItem[] items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            // The fallback icon is resolved once from the theme's `ic_menu` attribute and used for
            // every item whose icon is not positive.
            this.defaultIcon = DrawableUtils.getThemeResourceId(context, R.attr.ic_menu);
        }
    }
}
