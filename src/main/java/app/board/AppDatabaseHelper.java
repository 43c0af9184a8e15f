/*
 * Creates and migrates the app's SQLite database of history, bookmark, board-info and recent
 * tables, and copies the raw database file out for backup or over it for restore. SQLiteOpenHelper
 * calls onCreate on a fresh install and onUpgrade when the stored version is below 3. onUpgrade
 * may fall back to onCreate, which drops and rebuilds every table. Backup and restore find the
 * live file through getDatabasePath with the same name the constructor passes, so that name must
 * stay in step across all three places.
 */
package app.board;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.View;

import com.galdarix.lib.App;
import com.galdarix.sasel.ViewPagerTabListViewActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    public AppDatabaseHelper(Context context) {
        // Version 3 is the newVersion that onUpgrade checks for. Raising it without adding a
        // matching branch sends upgrades into the onCreate fallback.
        super(context, "exsasel.db", null, 3);
    }

    public void backupDatabase(String backFileName, View v){
        String currentDBPath = App.getInstance().getApplicationContext().getDatabasePath("exsasel.db").toString();

        FileInputStream fis;
        FileOutputStream fos;

        try {
            File f_db = new File(currentDBPath);
            fis = new FileInputStream(f_db);
            fos = new FileOutputStream(backFileName);
            byte[] buf = new byte[1024];
            int i = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of file; for example, a
            // 2500-byte file is written as 1024, 1024 and 452 bytes.
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
            fos.flush();
            fos.close();
            fis.close();
            // Reached only after the whole copy. Any exception while opening, reading or writing
            // skips to the failure snackbar instead.
            Snackbar.make(v,"백업 파일 경로 : " + backFileName,Snackbar.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
            Snackbar.make(v,"백업에 실패 했습니다.",Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    public void restoreDatabase(String restoreFileName,View v,ViewPagerTabListViewActivity activity){

        String currentDBPath = App.getInstance().getApplicationContext().getDatabasePath("exsasel.db").toString();

        FileInputStream fis;
        FileOutputStream fos;

        try {

            // Runs the opposite way to backupDatabase: the chosen file is read and the live
            // database path is overwritten.
            File f_db = new File(restoreFileName);
            fis = new FileInputStream(f_db);
            fos = new FileOutputStream(currentDBPath);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
            fos.flush();
            fos.close();
            fis.close();
            Snackbar.make(v,"복원 완료",Snackbar.LENGTH_LONG).show();
            // Runs only after a completed copy. A failed restore shows the failure snackbar and
            // does not call restartApp.
            activity.restartApp();
        }
        catch(Exception e)
        {
            Snackbar.make(v,"복원 실패",Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // sql keeps the statement last assigned, so the catch block logs the one that failed.
        // Statements after it are not run.
        String sql = "";
        try {
            // Each table is dropped before it is created, so reaching onCreate through onUpgrade's
            // fallback discards any existing rows.
            sql = "DROP TABLE IF EXISTS history_table;";
            db.execSQL(sql);

            sql  = "CREATE TABLE `history_table` ( ";
            sql += "	`uid` BIGINT(64) NOT NULL,";
            sql += "	`type` INT NOT NULL, ";
            sql += "	`update_date` BIGINT(20) NOT NULL";
            sql += ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS bookmark_table;";
            db.execSQL(sql);

            sql  = "CREATE TABLE `bookmark_table` ( ";
            sql += "	`uid` BIGINT(64) NOT NULL, ";
            sql += "	`name` VARCHAR(64) NOT NULL, ";
            sql += "	`href` VARCHAR(512) NOT NULL, ";
            sql += "	`title` VARCHAR(512) NOT NULL, ";
            sql += "	`content` VARCHAR(512), ";
            sql += "	`date` VARCHAR(64) NOT NULL, ";
            sql += "	`update_date` BIGINT(20) NOT NULL";
            sql += ");";
            db.execSQL(sql);

            // 게시판 관리 Table
            sql = "DROP TABLE IF EXISTS boardinfo_table;";
            db.execSQL(sql);

            sql  = "CREATE TABLE `boardinfo_table` ( ";
            sql += "	`idx_svr` INT NOT NULL, ";
            sql += "	`idx` INT NOT NULL, ";
            sql += "	`visible` INT NOT NULL";
            sql += ");";
            db.execSQL(sql);

            sql  = "DROP TABLE IF EXISTS recent_table;";
            db.execSQL(sql);

            sql  = "CREATE TABLE `recent_table` ( ";
            sql += "	`uid` BIGINT(64) NOT NULL, ";
            sql += "	`name` VARCHAR(64) NOT NULL, ";
            sql += "	`href` VARCHAR(512) NOT NULL, ";
            sql += "	`title` VARCHAR(512) NOT NULL, ";
            sql += "	`content` VARCHAR(512), ";
            sql += "	`date` VARCHAR(64) NOT NULL, ";
            sql += "	`update_date` BIGINT(20) NOT NULL";
            sql += ");";
            db.execSQL(sql);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            Log.e("EXSQLHelper", "Failed Query:"+sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Exact 1-to-2 step: only recent_table is new, and it is created with the content column
        // already in place.
        if (oldVersion == 1 && newVersion == 2)
        {
            String sql = "";

            try
            {
                sql  = "CREATE TABLE `recent_table` ( ";
                sql += "	`uid` BIGINT(64) NOT NULL, ";
                sql += "	`name` VARCHAR(64) NOT NULL, ";
                sql += "	`href` VARCHAR(512) NOT NULL, ";
                sql += "	`title` VARCHAR(512) NOT NULL, ";
                sql += "	`content` VARCHAR(512), ";
                sql += "	`date` VARCHAR(64) NOT NULL, ";
                sql += "	`update_date` BIGINT(20) NOT NULL";
                sql += ");";

                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if (newVersion == 3)
        {
            // Version 1 has no recent_table yet; the one version 2 made may already hold content.
            if (oldVersion == 1) onUpgrade(db, 1, 2);
            String sql = "";

            try {
                // Each ALTER has its own try, so an SQLException from one, such as the column
                // already existing, still lets the other run.
                sql = "ALTER TABLE bookmark_table ADD COLUMN content VARCHAR(512);";
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                sql = "ALTER TABLE recent_table ADD COLUMN content VARCHAR(512);";
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Reached for any version pair not matched above, for example 2 to 4 if the version
            // were raised. It drops and rebuilds every table, losing stored rows.
            onCreate(db);
        }

    }

}
