/*
 * Robolectric tests of backing up and restoring the app's database from the navigation drawer,
 * both locally through the Download folder and to the cloud through the test content server and a
 * document picker. Each test starts from TestApp.reset and a fresh main screen, runs menu items by
 * id, and fills the name dialog with name. It then checks the written files, the server's drive
 * files, or the restart into SplashActivity. Restores overwrite the live database file, so the
 * checks compare raw bytes.
 */
package com.galdarix.sasel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.galdarix.lib.model.Bookmark;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import app.board.DatabaseManager;
import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The scrap title written by both database builders, so the restored list row can be matched
     * by its text.
     */
    static final String TITLE = "기준금리 동결, 가계부채 해법은";
    /**
     * The document the picker returns; serveDocument registers a provider for its authority.
     */
    static final Uri DOC = Uri.parse("content://docs.example/document/saved.db");
    ContentServer server;
    ViewPagerTabListViewActivity main;
    /**
     * The live database file: backups must equal its bytes, and restores overwrite it.
     */
    File db;
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void setUp() throws Exception {
        server = TestApp.reset();
        // Starts each test with no account held, so cloud backup first opens the sign-in screen
        // unless the test calls signIn.
        TestApp.setStatic(GoogleSignIn.class, "signedInAccount", null);
        // Grants storage access up front so that reading and writing the Download folder is not
        // held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = TestApp.startApp().get();
        db = main.getDatabasePath("exsasel.db");
    }

    /**
     * Runs a drawer item as if it were tapped; as the tests use them, 100 is local backup, 101
     * local restore, 110 cloud backup and 111 cloud restore.
     */
    void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
    }

    /** Types a name in the latest name dialog and confirms it. */
    static void name(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper before the caller checks files or
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForText(Activity a, String text) throws InterruptedException {
        // Polls until PushAdsTest.text finds the text under the window's decor view.
        TestApp.waitFor(() -> PushAdsTest.text(a.getWindow().getDecorView(), text) != null);
    }

    /** The database's bytes with one scrap in it; the scrap is then removed from the live database. */
    byte[] databaseWithScrap() throws Exception {
        DatabaseManager.getInstance().insertBookmark(new Gson().fromJson("{uid:2001,name:'경제 사설',"
                + "href:'https://news.example/economy/2001',title:'" + TITLE + "',createDate:'2026-12-05'}", Bookmark.class));
        // Read before the delete, so these bytes hold the scrap while the live database does not;
        // seeing the scrap after a restore proves the file was replaced.
        byte[] bytes = Files.readAllBytes(db.toPath());
        // The uid and board name match the insert above, so the scrap is removed again.
        DatabaseManager.getInstance().deleteBookmark(2001, "경제 사설");
        return bytes;
    }

    /** A database as version 1 (no recent table) or 2 (with the recent table it added) left it, with one scrap. */
    byte[] olderDatabase(int version) throws Exception {
        File file = new File(main.getCacheDir(), "v" + version + ".db");
        // The old schema is built by hand with raw SQL, so restoring the file exercises the app's
        // handling of a database at that version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE history_table (uid BIGINT(64) NOT NULL, type INT NOT NULL, update_date BIGINT(20) NOT NULL)");
        old.execSQL("CREATE TABLE bookmark_table (uid BIGINT(64) NOT NULL, name VARCHAR(64) NOT NULL, href VARCHAR(512) NOT NULL, "
                + "title VARCHAR(512) NOT NULL, date VARCHAR(64) NOT NULL, update_date BIGINT(20) NOT NULL)");
        old.execSQL("CREATE TABLE boardinfo_table (idx_svr INT NOT NULL, idx INT NOT NULL, visible INT NOT NULL)");
        if (version == 2) {
            old.execSQL("CREATE TABLE recent_table (uid BIGINT(64) NOT NULL, name VARCHAR(64) NOT NULL, href VARCHAR(512) NOT NULL, "
                    + "title VARCHAR(512) NOT NULL, content VARCHAR(512), date VARCHAR(64) NOT NULL, update_date BIGINT(20) NOT NULL)");
        }
        old.execSQL("INSERT INTO bookmark_table VALUES (2001, '경제 사설', 'https://news.example/economy/2001', ?, '2026-12-05', 1)", new Object[] {TITLE});
        // The stored user version tells the app which schema it is opening; the tests pass only 1
        // and 2.
        old.setVersion(version);
        old.close();
        return Files.readAllBytes(file.toPath());
    }

    /** Restores the only backup in the Download folder and follows the restart to the main screen. */
    Activity restoreAndRestart(String name) throws Exception {
        drawer(101);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Exactly one entry is expected, so other files, such as notes.txt in the restore test,
        // must be left out of the list.
        assertEquals(1, shadowOf(list).getAdapter().getCount());
        assertEquals(name, shadowOf(list).getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);

        // A restore starts SplashActivity and finishes the old main screen.
        Intent launch = TestApp.nextStarted(main);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // main is replaced so that later drawer calls and the returned activity refer to the
        // restarted screen, which is opened from the intent the splash screen started.
        return main = Robolectric.buildActivity(ViewPagerTabListViewActivity.class, TestApp.nextStarted(splash)).setup().get();
    }

    void signIn() {
        // Hands a sign-in result straight to GoogleSignIn, so an account is held without opening
        // the sign-in screen.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", "user@example.com"));
    }

    /** Serves the picked document: its rows (a display name, or none) and its bytes (null: it can't be opened). */
    void serveDocument(boolean named, byte[] bytes) {
        // The cursor has one column, the display name; when named is false it has no rows, so the
        // document reports no name.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        if (named) {
            cursor.addRow(new Object[] {"saved.db"});
        }
        // Every query to DOC's authority returns that cursor, and the other operations do nothing.
        ShadowContentResolver.registerProviderInternal(DOC.getAuthority(), new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return cursor; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // With no stream registered, the document cannot be opened; this is the unopenable case.
        if (bytes != null) {
            shadowOf(main.getContentResolver()).registerInputStream(DOC, new ByteArrayInputStream(bytes));
        }
    }

    /** Picks the document in the picker that cloud restore opened. */
    void pickDocument() {
        drawer(111);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 marks the picker, while sign-in uses 0.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Takes the same intent off the started-activity queue as well, so later checks of the
        // next started activity see only what the restore starts.
        shadowOf(main).getNextStartedActivity();
        // Sends the chosen document back as a successful result, which starts the restore.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOC));
    }

    @Test
    public void localBackupWritesTheDatabaseUnderTheGivenName() throws Exception {
        drawer(100);
        // The backup lands in the Download folder as the given name plus .db, byte for byte the
        // same as the live database.
        name("mine");
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(new File(downloads, "mine.db").toPath()));

        drawer(100);
        // An empty name shows the name prompt and writes no file, which is checked through the
        // bare .db name.
        name("");
        waitForText(main, "백업 파일 이름을 입력하세요.");
        assertFalse(new File(downloads, ".db").exists());
    }

    @Test
    public void localRestoreCopiesTheChosenFileAndRestartsWithItsScraps() throws Exception {
        // saved.db holds a scrap that the live database lacks, and notes.txt checks that other
        // files are not offered.
        Files.write(new File(downloads, "saved.db").toPath(), databaseWithScrap());
        Files.write(new File(downloads, "notes.txt").toPath(), new byte[] {1});
        waitForText(restoreAndRestart("saved.db"), "[경제 사설] " + TITLE);
    }

    @Test
    public void localRestoreOfAnOlderVersionsBackupUpgradesIt() throws Exception {
        // Each pass overwrites old.db and restores into the screen restarted by the previous pass,
        // so versions 1 and 2 each get their own restore.
        for (int version = 1; version <= 2; version++) {
            Files.write(new File(downloads, "old.db").toPath(), olderDatabase(version));
            waitForText(restoreAndRestart("old.db"), "[경제 사설] " + TITLE);
        }
    }

    @Test
    public void cloudBackupSignsInThenUploadsTheDatabase() throws Exception {
        int before = server.driveFiles().size();
        drawer(110);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // With no account held, the backup item first asks for sign-in with request code 0.
        assertEquals(0, signIn.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // A successful sign-in result leads straight on to the name dialog.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("email", "user@example.com"));

        name("cloud");
        waitForText(main, "백업 성공");
        // Exactly one new drive file is expected, found at index before because the list held that
        // many entries at the start.
        assertEquals(before + 1, server.driveFiles().size());
        ContentServer.DriveFile file = server.driveFiles().get(before);
        assertEquals("cloud.db", file.name);
        // The type is MimeTypes' application prefix with db as the subtype.
        assertEquals("application/db", file.mimeType);
        assertArrayEquals(Files.readAllBytes(db.toPath()), file.bytes);
    }

    @Test
    public void cloudBackupWithoutNameOrServerUploadsNothing() throws Exception {
        int before = server.driveFiles().size();
        // Signing in first makes the backup item go straight to the name dialog.
        signIn();
        drawer(110);
        name("");
        waitForText(main, "백업 파일 이름을 입력하세요.");

        int closedPort;
        // Binds port 0 to get a free port and then closes it, so nothing listens there and the
        // upload cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The drive address is swapped only while the menu item runs and is put back in finally;
        // because failure is still expected, the test relies on the address being read when the
        // item runs, not when the name is confirmed.
        System.setProperty("sasel.drive", "http://127.0.0.1:" + closedPort + "/");
        try {
            drawer(110);
        } finally {
            System.setProperty("sasel.drive", server.baseUrl());
        }
        name("cloud");
        // A failed upload shows the failure text and adds no drive file.
        waitForText(main, "백업 실패");
        assertEquals(before, server.driveFiles().size());
    }

    @Test
    public void cloudRestoreCopiesThePickedDocumentAndRestarts() throws Exception {
        byte[] saved = databaseWithScrap();
        signIn();
        serveDocument(true, saved);
        pickDocument();

        Intent launch = TestApp.nextStarted(main);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // The live database now holds exactly the picked document's bytes.
        assertArrayEquals(saved, Files.readAllBytes(db.toPath()));
    }

    @Test
    public void cloudRestoreOfAnEmptyOrUnopenableDocumentCopiesNothing() throws Exception {
        byte[] saved = databaseWithScrap();
        byte[] current = Files.readAllBytes(db.toPath());
        signIn();
        // true serves a name but no stream, and false serves the bytes but no name row; neither
        // case may change anything.
        for (boolean named : new boolean[] {true, false}) {
            serveDocument(named, named ? null : saved);
            pickDocument();

            Dialog progress = ShadowDialog.getLatestDialog();
            // Waits until the restore's progress dialog has closed, so the checks run after the
            // restore has stopped.
            TestApp.waitFor(() -> !progress.isShowing());
            // No restart, a main screen that is not finishing and unchanged bytes together show
            // that nothing was copied.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertFalse(main.isFinishing());
            assertArrayEquals(current, Files.readAllBytes(db.toPath()));
        }
    }
}
