/*
 * Represents a saved article tied to a board name and offers a dialog that toggles its saved
 * state. checkBookmark asks DatabaseManager whether the article is already saved for that board.
 * It then shows a confirm dialog that either deletes the entry or inserts it, built through
 * Article.ToBookmark. getContentValues maps the fields to database column values.
 */
package com.galdarix.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.board.DatabaseManager;
import com.google.gson.Gson;

public class Bookmark {
    public long uid;
    public String name;
    public String href;
    public String title;
    public String createDate;
    public long updateDate;
    public String content2;

    /**
     * Column names differ from field names: createDate goes to "date" and content2 to "content",
     * and updateDate is not written.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("name", name);
        values.put("href", href);
        values.put("title", title);
        values.put("date", createDate);
        // Replaces a null content2 with an empty string on the object itself, so the content
        // column never receives null.
        if (content2 == null) {
            content2 = "";
        }
        values.put("content", content2);
        return values;
    }

    /**
     * Nothing changes until the positive button is pressed; cancelling or dismissing the dialog
     * leaves the database as it was.
     */
    public static void checkBookmark(Context context, Article article, String boardName) {
        if (DatabaseManager.getInstance().isBookmarked(article.uid, boardName)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder
                    .setMessage("스크랩에서 삭제 하시겠습니까?")
                    .setCancelable(true)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            DatabaseManager.getInstance().deleteBookmark(article.uid, boardName);
                            Toast.makeText(context, "스크랩에서 삭제되었습니다.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("취소", null);

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            // The message view only exists once the dialog is shown, so centering has to come
            // after show().
            TextView messageView = alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage("스크랩에 등록 하시겠습니까?")
                    .setCancelable(true)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Bookmark bookmark = article.ToBookmark();
                            // ToBookmark leaves name unset; the board name, together with uid, is
                            // what isBookmarked and deleteBookmark match on.
                            bookmark.name = boardName;
                            DatabaseManager.getInstance().insertBookmark(bookmark);
                            Toast.makeText(context, "스크랩에 등록되었습니다.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("취소", null);

            AlertDialog alert = builder.create();
            alert.show();
            TextView messageView = alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        }
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
