/*
 * Stores bookmarks, recently viewed articles, per-board read history and per-board order and
 * visibility settings in one SQLite database reached through AppDatabaseHelper. A single lazily
 * created instance shares one database handle, reference-counted by openDatabase and release.
 * Every method that touches the database opens it inside its try block and releases it in its
 * finally block, so the count stays balanced and the handle closes when the last user finishes.
 * update_date values come from toFileTime, and cleanHistory and getRecent prune rows by comparing
 * against them. Errors are caught and printed; reads then return what they collected or a fallback
 * value.
 */
package app.board;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdarix.lib.App;
import com.galdarix.lib.model.Bookmark;
import com.galdarix.lib.model.BoardInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    /**
     * Maximum number of rows getRecent returns, and the point at which it trims older rows from
     * recent_table.
     */
    final int recentLimit = 250;
    /**
     * Creates the instance on first use from the application context, so no caller's context is
     * kept; synchronized so concurrent first calls build only one instance.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            Context context = App.getInstance().getApplicationContext();
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    private static DatabaseManager instance = null;
    private static AppDatabaseHelper helper = null;

    /**
     * Number of callers currently holding the database from openDatabase without a matching
     * release.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    /**
     * Adds a fixed millisecond offset, then multiplies by 10000, giving units of 100 nanoseconds;
     * getTime() 0 becomes 11644473600000 * 10000 = 116444736000000000. All update_date columns
     * hold values in this scale, so comparisons only work between values made by this method.
     */
    public static long toFileTime(Date date) {
        return (date.getTime() + 11644473600000L) * 10000;
    }

    private DatabaseManager(Context context) {
        helper = new AppDatabaseHelper(context);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes history rows whose update_date is more than 360 hours (15 days) before now, measured
     * with toFileTime.
     */
    public void cleanHistory() {

        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR, -360);
            Date dateTo = c.getTime();
            String where = "update_date < ?";
            String[] whereArgs = new String[] {"" + toFileTime(dateTo) };

            if (db.delete("history_table", where, whereArgs) != 1) {
                Log.e("EXDatabaseManager", "[EXDatabaseManager::cleanHistory] delete failed...");
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

    }


    /**
     * Decrements the open count and closes the handle when it reaches zero. The field keeps the
     * closed handle, and the next openDatabase call that brings the count back to 1 replaces it.
     */
    public synchronized void release() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Removes the bookmark matching both uid and board name; a missing row is only logged.
     */
    public void deleteBookmark(long uid, String name) {

        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            String where = "uid=? and name=?";
            String[] whereArgs = new String[] {"" + uid,  name };

            if (db.delete("bookmark_table", where, whereArgs) != 1) {
                Log.d("EXDatabaseManager", "[EXDatabaseManager::deleteBookmark] delete failed...");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Same match rule as deleteBookmark, applied to the recent list.
     */
    public void deleteRecent(long uid, String name) {

        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            String where = "uid=? and name=?";
            String[] whereArgs = new String[] {"" + uid, name };

            if (db.delete("recent_table", where, whereArgs) != 1) {
                Log.d("EXDatabaseManager", "[EXDatabaseManager::deleteRecent] delete failed...");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Returns all bookmarks, newest update_date first. A null content column becomes "". On any
     * exception the rows read so far are returned, which can be an empty list.
     */
    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = openDatabase();

            String sql = "SELECT * FROM bookmark_table ORDER BY update_date desc";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            int uid_col_index = cursor.getColumnIndex("uid");
            int name_col_index = cursor.getColumnIndex("name");
            int page_col_index = cursor.getColumnIndex("href");
            int title_col_index = cursor.getColumnIndex("title");
            int date_col_index = cursor.getColumnIndex("date");
            int content_col_index = cursor.getColumnIndex("content");

            Bookmark info = null;
            while (!cursor.isAfterLast()) {
                info = new Bookmark();
                info.uid = cursor.getLong(uid_col_index);
                info.name = cursor.getString(name_col_index);
                info.href = cursor.getString(page_col_index);
                info.title = cursor.getString(title_col_index);
                info.createDate = cursor.getString(date_col_index);
                info.content2 = cursor.getString(content_col_index);
                if (info.content2 == null) {
                    info.content2 = "";
                }

                bookmarks.add(info);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            release();
        }

        return bookmarks;
    }



    /**
     * Fills info's order and visible from the settings row keyed by info.apis.order. With no row
     * the server order is kept and the board is visible. With a row, a nonzero visible column
     * means visible, and the stored idx becomes the order; after saveBoardInfo(3, 0, 0), a board
     * with apis.order 3 loads with order 0 and visible false.
     */
    public void loadBoardInfo(BoardInfo info) {

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {
            db = openDatabase();

            String sql = "SELECT * FROM boardinfo_table WHERE idx_svr=?";
            String[] valueSet = new String[] {"" + info.apis.order};
            cursor = db.rawQuery(sql, valueSet);

            if (cursor.getCount() == 0) {
                info.order = info.apis.order;
                info.visible = true;
            } else {
                cursor.moveToFirst();
                info.visible = cursor.getInt(cursor.getColumnIndex("visible")) == 0 ? false : true;
                info.order = cursor.getInt(cursor.getColumnIndex("idx"));
            }

        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            closeCursor(cursor);

            release();
        }
    }

    public AppDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Returns at most recentLimit recent entries, newest first, including updateDate.
     */
    public List<Bookmark> getRecent() {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = openDatabase();

            String sql = "SELECT * FROM recent_table ORDER BY update_date desc limit " + recentLimit;
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            int uid_col_index = cursor.getColumnIndex("uid");
            int name_col_index = cursor.getColumnIndex("name");
            int page_col_index = cursor.getColumnIndex("href");
            int title_col_index = cursor.getColumnIndex("title");
            int date_col_index = cursor.getColumnIndex("date");
            int content_col_index = cursor.getColumnIndex("content");
            int update_col_index = cursor.getColumnIndex("update_date");

            Bookmark info = null;
            while (!cursor.isAfterLast()) {
                info = new Bookmark();
                info.uid = cursor.getLong(uid_col_index);
                info.name = cursor.getString(name_col_index);
                info.href = cursor.getString(page_col_index);
                info.title = cursor.getString(title_col_index);
                info.createDate = cursor.getString(date_col_index);
                info.updateDate = cursor.getLong(update_col_index);
                info.content2 = cursor.getString(content_col_index);
                if (info.content2 == null) {
                    info.content2 = "";
                }

                bookmarks.add(info);
                cursor.moveToNext();
            }

            // When the limit is reached, the 250th row's update_date is the cutoff and every
            // strictly older row is deleted, so the table keeps only the newest 250 plus any rows
            // that share the cutoff time.
            if (bookmarks.size() >= recentLimit) {
                    // 불필요한 데이터는 여기서 삭제.
                long lastEarliest = bookmarks.get(recentLimit - 1).updateDate;

                String where = "update_date < ?";
                String[] whereArgs = new String[] {"" + lastEarliest};

                if (db.delete("recent_table", where, whereArgs) != 1) {
                    Log.e("EXDatabaseManager", "[EXDatabaseManager::cleanHistory] delete failed...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            release();
        }

        return bookmarks;
    }

    /**
     * Inserts a bookmark stamped with the current time unless one with the same uid and name
     * exists; an existing bookmark is left unchanged, including its update_date.
     */
    public void insertBookmark(Bookmark info) {

        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            db = openDatabase();

            String sql = "SELECT count(*) FROM bookmark_table WHERE uid=? and name=?";
            String[] valueSet = new String[] {"" + info.uid, info.name};
            cursor = db.rawQuery(sql, valueSet);
            cursor.moveToFirst();

            if (cursor.getInt(0) >= 1) {
                Log.d("EXDatabaseManager", "[EXDatabaseManager::insertBookmark] already exist bookmark...");
            } else {
                ContentValues values = info.getContentValues();
                values.put("update_date", toFileTime(Calendar.getInstance().getTime()));
                if (db.insert("bookmark_table", null, values) == -1) {
                    Log.d("EXDatabaseManager", "[EXDatabaseManager::insertBookmark] insert query error...");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            closeCursor(cursor);

            release();
        }
    }

    /**
     * Upserts a history row keyed by uid and type, setting update_date to now, which also delays
     * cleanHistory from removing an article that is read again.
     */
    public void insertHistory(long uid, int type) {
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            db = openDatabase();

            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("type", type);
            values.put("update_date", toFileTime(new Date()));

            String sql = "SELECT count(*) FROM history_table WHERE uid=? and type=?";
            String[] valueSet = new String[] {"" + uid, "" + type};
            cursor = db.rawQuery(sql, valueSet);
            cursor.moveToFirst();

            if (cursor.getInt(0) >= 1) {
                if (db.update("history_table", values, "uid=? and type=?", valueSet) != 1) {
                    Log.d("EXDatabaseManager", "[EXDatabaseManager::insertHistory] update failed...");
                }
            } else {
                if (db.insert("history_table", null, values) == -1) {
                    Log.d("EXDatabaseManager", "[EXDatabaseManager::insertHistory] insert query error...");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            closeCursor(cursor);
            release();
        }
    }


    /**
     * First tries to refresh update_date on an existing uid and name row; only when that update
     * does not change exactly one row is the full bookmark inserted with the same timestamp.
     */
    public void insertRecent(Bookmark info) {

        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            Calendar calendar = Calendar.getInstance();

            ContentValues values = new ContentValues();
            values.put("update_date", toFileTime(calendar.getTime()));

            if (db.update("recent_table", values, "uid=? and name=?", new String[] {"" + info.uid, info.name}) != 1) {
                ContentValues values2 = info.getContentValues();
                values2.put("update_date", toFileTime(calendar.getTime()));
                db.insert("recent_table", null, values2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }


    /**
     * True when a bookmark with this uid and name exists; a SQLException also yields true.
     */
    public boolean isBookmarked(long uid, String name) {

        SQLiteDatabase db = null;

        Cursor cursor = null;
        boolean bookmarked = false;

        try {
            db = openDatabase();

            String sql = "SELECT * FROM bookmark_table WHERE uid=? and name=?";
            String[] valueSet = new String[] {"" + uid, name};
            cursor = db.rawQuery(sql, valueSet);
            if (cursor.getCount() != 0) {
                bookmarked = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            bookmarked = true;
        } finally {
            closeCursor(cursor);
            release();
        }

        return bookmarked;
    }

    /**
     * True when a history row with this uid and type exists; a SQLException also yields true,
     * which BoardFragment shows with the read-row background.
     */
    public boolean isInHistory(long uid, int type) {

        SQLiteDatabase db = null;

        Cursor cursor = null;
        boolean history = false;

        try {
            db = openDatabase();

            String sql = "SELECT * FROM history_table WHERE uid=? and type=?";
            String[] valueSet = new String[] {"" + uid, "" + type};
            cursor = db.rawQuery(sql, valueSet);

            if (cursor.getCount() != 0) {
                history = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            history = true;

        } finally {
            closeCursor(cursor);
            release();
        }

        return history;
    }



    /**
     * The first caller, which raises the count to 1, obtains the writable handle; later callers
     * share it. If no handle is held at this point, the count is forced to 1 and a handle is
     * obtained, so callers never receive null from this step.
     */
    public synchronized SQLiteDatabase openDatabase() {

        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }

        if (database == null) {
            // 열린 DB가 없으면 카운트를 1로 맞추고 다시 연다.
            openCount.set(1);
            database = helper.getWritableDatabase();
        }
        return database;
    }



    /**
     * Upserts the order and visibility settings keyed by the server order order_svr, which
     * loadBoardInfo later reads; visible is stored as given, and any nonzero value is read back as
     * visible.
     */
    public void saveBoardInfo(int order_svr, int order, int visible) {

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {
            db = openDatabase();

            ContentValues values = new ContentValues();

            values.put("idx_svr", order_svr);
            values.put("idx", order);
            values.put("visible", visible);

            String sql = "SELECT count(*) FROM boardinfo_table WHERE idx_svr=?";
            String[] valueSet = new String[] {"" + order_svr};
            cursor = db.rawQuery(sql, valueSet);
            cursor.moveToFirst();

            if (cursor.getInt(0) >= 1) {
                if (db.update("boardinfo_table", values, "idx_svr=?", valueSet) != 1) {
                    Log.d("EXDatabaseManager", "[EXDatabaseManager::setVislble] update failed...");
                }
            } else {
                if (db.insert("boardinfo_table", null, values) == -1) {
                    Log.d("EXDatabaseManager", "[EXDatabaseManager::setVislble] insert query error...");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            closeCursor(cursor);

            release();
        }
    }
}
