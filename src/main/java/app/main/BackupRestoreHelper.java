/*
 * Shows dialogs to back up the app database to the public Downloads folder and to restore it from
 * there, with DatabaseManager's helper doing the file work. Backup asks for a name and passes
 * prefix + name + ".db" to backupDatabase; restore lists the ".db" files in Downloads and passes
 * the chosen file's path to restoreDatabase. Both first call checkStoragePermissions, which may
 * only start a permission request, and report outcomes as Snackbars on the given view.
 */
package app.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import app.board.DatabaseManager;
import com.galdarix.sasel.ViewPagerTabListViewActivity;
import com.galdarix.sasel.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupRestoreHelper {

    /**
     * The activity hosts the dialogs and is handed to restoreDatabase; view anchors every
     * Snackbar.
     */
    private ViewPagerTabListViewActivity activity;
    private View view;

    public BackupRestoreHelper(ViewPagerTabListViewActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void showBackupNameDialog(String prefix) {
        StoragePermissions.checkStoragePermissions(activity);
        // Downloads is created if missing; if mkdirs fails, a Snackbar replaces the name dialog.
        final File dbBackup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        boolean created = true;
        if (!dbBackup.exists()) {
            created = dbBackup.mkdirs();
        }
        if (created) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("백업 파일 이름을 설정 하세요.\nDownload 폴더에 저장됩니다.");
            // 텍스트입력을 받기 위한 Dialog의 창이름설정
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // The name field starts filled with the app name, so a plain tap on save backs up
            // under that name.
            input.setText(activity.getString(R.string.app_name));
            builder.setView(input);
            builder.setPositiveButton("저장",
                    (dialog, which) -> backupWithName(input, prefix, dialog, which));
            builder.setNegativeButton("취소",
                    (dialog, which) -> cancelDialog(dialog, which));
            builder.show();
        }
        else {
            Snackbar.make(view, "폴더를 만들 수 없습니다. 잠시후 다시 시도 해주세요.", Snackbar.LENGTH_LONG).show();
        }
    }

    private void backupWithName(EditText input, String prefix, DialogInterface dialog, int which) {
        String fileName = input.getText().toString();
        // An empty name only shows a Snackbar; the dialog still closes because AlertDialog buttons
        // dismiss it.
        if (!TextUtils.isEmpty(fileName)) {
            // The prefix is prepended verbatim, so it must carry any folder and separator itself;
            // e.g. prefix "/x/" and name "notes" give "/x/notes.db".
            String backupDBPath = prefix + fileName + ".db";
            DatabaseManager.getInstance().getHelper().backupDatabase(backupDBPath, view);
        } else {
            Snackbar.make(view, "백업 파일 이름을 입력하세요.", Snackbar.LENGTH_LONG).show();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public void showRestoreDialog() {
        StoragePermissions.checkStoragePermissions(activity);
        File backupDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        if (backupDirectory.exists()) {
            List<File> files = new ArrayList<File>();
            //파일이나 디렉토리 찾기
            File[] listed = backupDirectory.listFiles();
            if (listed != null) {
                for(File file : listed){
                    String name = file.getName();
                    // The suffix test is case-sensitive, so a file named "backup.DB" is not
                    // offered.
                    if(name.endsWith(".db")){
                        files.add(file);
                    }
                }
            }
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
            for (File f : files) {
                arrayAdapter.add(f.getName());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("복원");
            builder.setNegativeButton(
                    "취소",
                    (dialog, which) -> dismissDialog(dialog, which));
            // which is the tapped row's position, and the adapter was filled in the same order as
            // files, so files.get(which) is the file whose name was tapped.
            builder.setAdapter(arrayAdapter, (dialog, which) -> restoreFromFile(files, dialog, which));
            builder.show();
        }
        else {
            Snackbar.make(view, "Backup folder not present.\nDo a backup before a restore!", Snackbar.LENGTH_LONG).show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void restoreFromFile(List<File> files, DialogInterface dialog, int which) {
        try {
            // Any exception thrown by restoreDatabase is caught below and reported as a failure
            // Snackbar.
            DatabaseManager.getInstance().getHelper().restoreDatabase(files.get(which).getPath(), view, activity);
        } catch (Exception e) {
            Snackbar.make(view, "복원 실패. 다시 시도해주세요.", Snackbar.LENGTH_LONG).show();
        }
    }
}
