package app.board;

import android.content.Context;

import com.galdarix.lib.model.Board;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TabRepository {
    /** The board list kept by Settings.saveBoardList, in server order. Empty when none is kept. */
    public static List<Board> loadBoards(Context context) {
        List<Board> boards = new Gson().fromJson(Settings.getBoardList(context), new TypeToken<List<Board>>() {
        }.getType());
        return boards == null ? new ArrayList<>() : boards;
    }
}
