/*
 * Drives the screens for choosing audio through Robolectric: a song list fed from an in-memory
 * audio table registered under the media authority, a rerun of an interrupted scan, a refused
 * permission, the file browser and the recorder. Each test grants what it needs and opens screens
 * by clicking the home fragment's buttons. It waits with waitFor for lists that load off the main
 * thread, then checks the inputAudioPath argument handed to PreWorkFragment. Before a file is
 * opened it gets a duration through addMedia, so duration lookups on it have an answer.
 */
package com.eltano.audiodankifier;

import static com.eltano.audiodankifier.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.FileExplorerFragment;
import app.fragments.PreWorkFragment;
import app.fragments.RecorderFragment;
import app.fragments.SelectorFragment;
import app.fragments.SongPickerFragment;
import app.media.StorageUtils;

import com.eltano.audiodankifier.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChoosingAudioTest {

    /** The device's MediaStore audio table. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The database is made in onCreate, one per provider built.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null opens an in-memory database, so each built provider starts with an
            // empty audio table.
            db = SQLiteDatabase.create(null);
            // _data holds the file path; the song test expects that path to arrive as
            // inputAudioPath.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!"media".equals(uri.getPathSegments().get(uri.getPathSegments().size() - 1))) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("audio", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the table URI with the new row id appended, for example .../media/1 for the
            // first song inserted.
            return Uri.withAppendedPath(uri, Long.toString(db.insert("audio", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates report zero rows changed and leave the table as it is.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The artist is derived from the title, so Apple gets "Artist Apple", which the list test
     * checks. The URI ends in media, which points the insert at the audio table.
     */
    private static void addSong(MediaStoreProvider store, String title, int duration, String path) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", "Artist " + title);
        values.put("duration", duration);
        values.put("_data", path);
        store.insert(Uri.parse("content://media/external/audio/media"), values);
    }

    private static List<View> rows(RecyclerView list) {
        // A RecyclerView creates row views only during layout, so it is measured and laid out in a
        // 480 by 2000 box first; rows below that height would not be returned.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        // Children are the rows laid out now, in screen order, and each call lays the list out
        // again, so it picks up newly loaded data.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.text));
        }
        return names;
    }

    /**
     * Finds a row by its text; a missing name makes indexOf return -1 and get throw, so callers
     * wait for the name first.
     */
    private static View row(RecyclerView list, String name) {
        return rows(list).get(names(list).indexOf(name));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Grants through the application shadow, so permission checks pass without any request.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void songListSortsByTitleAndOpensTheTappedSong() throws Exception {
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        addSong(store, "zebra", 3_601_001, "/music/zebra.mp3");
        addSong(store, "Apple", 59_500, "/music/apple.mp3");
        addSong(store, "mango", 61_000, "/music/mango.mp3");
        // Only storage is granted; opening the song list is expected to need nothing more.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();

        click(shown(activity).getView().findViewById(R.id.openAudioButton));
        SongPickerFragment picker = (SongPickerFragment) shown(activity);
        RecyclerView list = (RecyclerView) picker.getView();
        // The list loads off the main thread, and waitFor keeps idling the looper until three rows
        // arrive or five seconds pass.
        waitFor(() -> list.getAdapter().getItemCount() == 3, 5000);

        // Rows are expected in title order (Apple, mango, zebra), not in insertion order.
        List<View> rows = rows(list);
        assertEquals("Apple", text(rows.get(0), R.id.title));
        assertEquals("Artist Apple", text(rows.get(0), R.id.artist));
        // The expected strings count any part of a second as a whole one: 59,500 ms gives
        // 00:01:00, 61,000 ms gives 00:01:01 and 3,601,001 ms gives 01:00:02.
        assertEquals("00:01:00", text(rows.get(0), R.id.duration));
        assertEquals("mango", text(rows.get(1), R.id.title));
        assertEquals("00:01:01", text(rows.get(1), R.id.duration));
        assertEquals("01:00:02", text(rows.get(2), R.id.duration));

        // The chosen file gets a duration before the tap, so the next screen's lookup on it has an
        // answer.
        addMedia("/music/mango.mp3", 61_000);
        click(rows.get(1));
        // The tapped row's _data path must arrive as the inputAudioPath argument.
        assertEquals("/music/mango.mp3", shown(activity).getArguments().getString("inputAudioPath"));
        assertTrue(shown(activity) instanceof PreWorkFragment);
    }

    @Test
    public void aSongScanCutShortByLeavingRunsAgainOnReturn() {
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        addSong(store, "Apple", 59_500, "/music/apple.mp3");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        List<Runnable> background = new ArrayList<>();
        // From here on, background tasks are only collected, not run, so the scan started by the
        // click is still pending when the screen leaves.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        click(shown(controller.get()).getView().findViewById(R.id.openAudioButton));
        // The screen leaves and returns through pause, stop, start and resume before the first
        // scan has run.
        controller.pause().stop();
        controller.start().resume();
        // Runs the collected tasks in order, including any added while others run, then idles so
        // their results reach the list.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        idle();
        // Exactly one row is expected: the returned screen must show the song, with no duplicate
        // from a second scan.
        assertEquals(1, ((RecyclerView) shown(controller.get()).getView()).getAdapter().getItemCount());
    }

    @Test
    public void deniedPermissionShowsTheToastAndKeepsButtonsDisabled() {
        // Nothing is granted, so tapping record makes a real permission request.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        View open = shown(activity).getView().findViewById(R.id.openAudioButton);
        View record = shown(activity).getView().findViewById(R.id.recordAudioButton);

        click(record);
        // Robolectric records the request instead of showing a dialog, and its code and
        // permissions are fed back below as the user's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
        // Storage is granted and recording denied; one denial among the answers is expected to
        // count as a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();

        assertEquals(activity.getString(R.string.permissions_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof SelectorFragment);
        // Both buttons are expected to be disabled after a refusal, not only the one tapped.
        assertFalse(open.isEnabled());
        assertFalse(record.isEnabled());

        // Buttons come back when the screen resumes.
        controller.pause().resume();
        assertTrue(open.isEnabled());
    }

    @Test
    public void fileBrowserListsFoldersAndAudioAndNavigates() throws Exception {
        // Files go under the external storage folder, where the browser is expected to start,
        // since its first listing must show Music.
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "Music");
        music.mkdirs();
        // The expected listing keeps a.mp3 and b.wav. It drops the text file, the dot-hidden file,
        // the upper-case .MP3 file and the file with no extension.
        for (String name : new String[]{"a.mp3", "b.wav", "c.txt", ".hidden.mp3", "d.MP3", "e"}) {
            new File(music, name).createNewFile();
        }
        // The sub folder must be listed even though it has no audio extension.
        new File(music, "sub").mkdir();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider is registered so the song picker, opened on the way, has a table to query.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The file browser item is hidden on the home screen and must show once the song picker is
        // up.
        assertFalse(toolbar.getMenu().findItem(R.id.action_file_explorer).isVisible());

        click(shown(activity).getView().findViewById(R.id.openAudioButton));
        MenuItem files = toolbar.getMenu().findItem(R.id.action_file_explorer);
        assertTrue(files.isVisible());
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_file_explorer, 0));
        idle();

        RecyclerView list = (RecyclerView) ((FileExplorerFragment) shown(activity)).getView();
        // Listing runs off the main thread, so each navigation is followed by a wait for a name
        // from the new folder.
        waitFor(() -> names(list).contains("Music"), 5000);
        click(row(list, "Music"));
        waitFor(() -> names(list).contains("a.mp3"), 5000);
        List<String> names = names(list);
        // The parent entry comes first; the rest are compared as a set, so their order is not
        // fixed here, while a size of 4 rules out extra or repeated names.
        assertEquals("..", names.get(0));
        assertEquals(Set.of("..", "a.mp3", "b.wav", "sub"), new HashSet<>(names));
        assertEquals(4, names.size());

        // ".." goes to the parent, a folder opens it, a file opens PreWorkFragment with its path
        click(row(list, ".."));
        waitFor(() -> names(list).contains("Music"), 5000);
        click(row(list, "Music"));
        waitFor(() -> names(list).contains("a.mp3"), 5000);
        // a.mp3 is an empty file, so it is given a one-second duration before it is opened.
        addMedia(new File(music, "a.mp3").getPath(), 1000);
        click(row(list, "a.mp3"));
        assertEquals(new File(music, "a.mp3").getPath(), shown(activity).getArguments().getString("inputAudioPath"));

        // back and up return screen by screen, the arrow only while there is one
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof FileExplorerFragment);
        // Two ups are needed: the first leaves the browser for the song picker, and the second
        // leaves the picker for home.
        activity.onSupportNavigateUp();
        activity.onSupportNavigateUp();
        idle();
        assertTrue(shown(activity) instanceof SelectorFragment);
        // Home has no navigation icon, since there is no screen to go up to.
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void recorderRecordsToTheStorageFolderAndOpensPreWork() {
        // Nothing is granted first, so the record tap requests storage and recording together, and
        // both answers below grant them.
        MainActivity activity = start();
        click(shown(activity).getView().findViewById(R.id.recordAudioButton));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        RecorderFragment recorder = (RecorderFragment) shown(activity);
        android.widget.ImageButton button = recorder.getView().findViewById(R.id.recordButton);
        // The recorder screen must show an action bar with an up arrow.
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        click(button);
        // While recording, the button shows the stop icon and stays enabled, so the same button
        // ends the recording.
        assertEquals(R.drawable.ic_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(button.isEnabled());

        // The recording is expected at audio.m4a in the storage directory, which is the cache
        // folder. It gets a duration before stopping so the next screen can read it.
        String path = StorageUtils.getStorageDirectory(activity) + "/audio.m4a";
        addMedia(path, 1000);
        click(button);
        assertTrue(shown(activity) instanceof PreWorkFragment);
        assertEquals(path, shown(activity).getArguments().getString("inputAudioPath"));
    }
}
