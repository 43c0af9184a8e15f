/*
 * Backs up the app's "exsasel.db" database to Google Drive and restores it from a file the user
 * picks, using Google Sign-In for the account. startDriveSession must run first: without a
 * signed-in account it only launches sign-in, otherwise it builds driveService and then either
 * asks for a backup name or opens the system document picker. The picked Uri is expected back
 * through openBackupFile, which does nothing while driveService is null. Uploads and copies run as
 * Tasks on one background executor, and the shared progressDialog is shown before each and
 * dismissed in its success or failure callback.
 */
package app.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import board.MimeTypes;
import com.galdarix.sasel.R;
import com.galdarix.sasel.ViewPagerTabListViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackup {

    /**
     * One thread runs queued uploads and restores one after another, so two of them never touch
     * the database file at the same time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the last dialog shown; showProgress replaces it, so dismissProgress closes only
     * the newest one.
     */
    ProgressDialog progressDialog;
    private ViewPagerTabListViewActivity activity;
    private View view;
    /**
     * Null until startDriveSession finds a signed-in account; openBackupFile checks it before
     * restoring.
     */
    private Drive driveService;

    public DriveBackup(ViewPagerTabListViewActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * Build a Google SignIn client.
     */
    private GoogleSignInClient getSignInClient() {
        // The drive.file scope limits Drive access to files this app created or the user opened
        // with it; the ID token request uses the default_web_client_id string.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(R.string.default_web_client_id))
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    public void startDriveSession(boolean backup) {
        GoogleSignInAccount account =
                GoogleSignIn.getLastSignedInAccount(activity);
        // Only the sign-in screen is launched here, so backup or restore needs another call once
        // an account exists.
        if (account == null) {
            requestSignIn();
        }
        else {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            // The credential uses the same drive.file scope as sign-in and acts for the signed-in
            // account.
            credential.setSelectedAccount(account.getAccount());

            // The "sasel.drive" system property points the client at another Drive server.
            driveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("Drive API Migration")
                            .setRootUrl(System.getProperty("sasel.drive", Drive.DEFAULT_ROOT_URL))
                            .build();
            if (backup) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("백업 파일 이름을 설정 하세요.");
                // 텍스트입력을 받기 위한 Dialog의 창이름설정
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(activity.getString(R.string.app_name));
                builder.setView(input);
                builder.setPositiveButton("업로드",
                        (dialog, which) -> submitBackupName(input, dialog, which));
                builder.setNegativeButton("취소",
                        (dialog, which) -> cancelBackupDialog(dialog, which));
                builder.show();
            }
            else {
                openFilePicker();
            }
        }
    }

    private void submitBackupName(EditText input, DialogInterface dialog, int which) {
        String filename = input.getText().toString();
        if(!TextUtils.isEmpty(filename)) {
            showProgress("업로드중..");
            // ".db" is appended, so "backup" is uploaded as "backup.db"; the listeners run on the
            // main thread, where the Snackbar and dialog calls belong.
            createUploadTask(filename + ".db")
                    .addOnSuccessListener(result -> onBackupSuccess(result))
                    .addOnFailureListener(exception -> onBackupFailure(exception));
        }
        else {
            Snackbar.make(view, "백업 파일 이름을 입력하세요.", Snackbar.LENGTH_LONG).show();
        }
    }

    private void onBackupSuccess(Void result) {
        Snackbar.make(view, "백업 성공", Snackbar.LENGTH_LONG).show();
        dismissProgress();
    }

    private void onBackupFailure(Exception exception) {
        exception.printStackTrace();
        Snackbar.make(view, "백업 실패", Snackbar.LENGTH_LONG).show();
        dismissProgress();
    }

    private static void cancelBackupDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Creates a new file via the Drive REST API.
     */
    private Task<Void> createUploadTask(String fileName) {
        // An exception thrown by uploadToDrive fails the task and reaches onBackupFailure.
        return Tasks.call(executor, () -> uploadToDrive(fileName));
    }

    private Void uploadToDrive(String fileName) throws Exception {
        // The live database file is uploaded as it is on disk.
        String backupDBPath = activity.getDatabasePath("exsasel.db").toString();
        File filePath = new File(backupDBPath);
        // Parent "root" places the file in the Drive root, and its MIME type is the same string
        // openFilePicker filters on, so backups show up in the picker.
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File()
                        .setParents(Collections.singletonList("root"))
                        .setMimeType(MimeTypes.getTypePrefix() + "/db")
                        .setName(fileName);
        FileContent mediaContent = new FileContent(MimeTypes.getTypePrefix() + "/db", filePath);
        com.google.api.services.drive.model.File googleFile =
                driveService.files().create(metadata, mediaContent).execute();
        // A null result becomes an IOException so the task fails instead of reporting success.
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        // Tasks.call needs a Callable<Void>, so the method ends by returning null.
        return null;
    }

    void showProgress(String message) {
        progressDialog = new ProgressDialog(activity);
        // The title carries the passed message while the body text stays fixed; not cancelable, so
        // the dialog stays until dismissProgress.
        progressDialog.setMessage("잠시만 기다려 주세요...");
        progressDialog.setTitle(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void requestSignIn() {
        GoogleSignInClient client = getSignInClient();
        // Request code 0 marks the sign-in result, and openFilePicker uses 1 for the picked file.
        activity.startActivityForResult(client.getSignInIntent(), 0);
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MimeTypes.getTypePrefix() + "/db");
        activity.startActivityForResult(intent, 1);
    }

    public void openBackupFile(Uri uri) {
        // Without a session the call is ignored silently and no progress dialog is shown.
        if (driveService != null) {
            Log.d("Google Drive Activity", "Opening " + uri.getPath());

            restoreTask(activity.getContentResolver(), uri)
                    .addOnSuccessListener(result -> onRestoreSuccess(result))
                    .addOnFailureListener(exception -> onRestoreFailure(exception));
        }
    }

    private void onRestoreSuccess(Void result) {
        Snackbar.make(view, "복원 완료", Snackbar.LENGTH_LONG).show();

        dismissProgress();
        // The app restarts after the database file has been replaced.
        activity.restartApp();
    }

    private void onRestoreFailure(Exception exception) {
        Log.e("Google Drive Activity", "Unable to open file from picker.", exception);
        Snackbar.make(view, "복원 실패", Snackbar.LENGTH_LONG).show();
        dismissProgress();
    }

    public Task<Void> restoreTask(ContentResolver resolver, Uri uri) {
        // showProgress runs on the calling thread before the copy is queued, so this must be
        // called from the main thread.
        showProgress("복원중..");
        return Tasks.call(executor, () -> copyUriToDatabase(resolver, uri));
    }

    private Void copyUriToDatabase(ContentResolver resolver, Uri uri) throws Exception {
        // The query checks that the Uri resolves to a row; a null or empty cursor throws before
        // the database file is opened for writing.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.getString(columnIndex);
            } else {
                throw new IOException("Empty cursor returned for file.");
            }
        }
        String restoreDBPath = activity.getDatabasePath("exsasel.db").toString();
        // The source is opened first, so the live database is only overwritten once it can be read.
        InputStream input = resolver.openInputStream(uri);
        if (input == null) throw new IOException("No stream for " + uri);
        // FileOutputStream truncates the existing database file before the copy starts.
        OutputStream output = new FileOutputStream(restoreDBPath);
        int read = 0;
        byte[] bytes = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1; e.g. a 2500-byte file takes writes of
        // 1024, 1024 and 452 bytes.
        while ((read = input.read(bytes)) > 0) {
            output.write(bytes, 0, read);
        }
        output.flush();
        output.close();
        input.close();
        return null;
    }
}
