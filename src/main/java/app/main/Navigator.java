/*
 * Opens the search and settings screens; startSearch hands SearchActivity the board, serialized by
 * toJsonString, as the "apis" extra.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import com.galdarix.lib.model.Board;
import com.galdarix.lib.search.SearchActivity;
import com.galdarix.lib.settings.SettingsActivity;

public class Navigator {
    public static void startSearch(Context context, Board board) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("apis", board.toJsonString());
        context.startActivity(intent);
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }
}
