/*
 * Robolectric tests for recording a playing channel into the media store and for how recordings
 * then show up in and leave the recordings row (id 9). MediaStoreDouble is registered under the
 * MediaStore authority before the app launches, so the app's inserts, queries and deletes reach
 * it. It keeps its entries in memory and backs each one with a real file under external storage.
 * Each test starts a recording, waits until the recording's data lands in the external cache, and
 * stops it. It then checks the row and the files on disk. The static sWriteGate is shared between
 * a test and the provider, and lets a test hold a copy back while it starts another recording.
 */
package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;

import androidx.leanback.widget.Row;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Recording a channel from the record key and buttons, with the storage permission asked through
 * App, into the media store; the recordings row then holds it, and its long-press menu deletes it.
 */
@Config(qualifiers = "land")
public class RecordingTest extends AppTestBase {

    /**
     * The media store as the app uses it: insert gives an entry whose file lies under the entry's
     * relative path, writes go to that file, query lists the entries of a collection, delete drops
     * an entry and its file. Selection and sort order are not applied.
     */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Entries kept in insert order: an entry's id is its index plus one. Deleted entries stay
         * in the list with their DATA removed, so later ids keep pointing at the right row.
         */
        private final List<ContentValues> mRows = new ArrayList<>();
        /** While set, a write into an entry waits until it opens, so a test can act meanwhile. */
        static volatile CountDownLatch sWriteGate;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy, so the puts below do not change the caller's values.
            ContentValues row = new ContentValues(values);
            // The file is external storage plus the relative path plus the display name. For
            // example, relative path "A/B" and name "c.mp4" give <external>/A/B/c.mp4.
            File file = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            // The id is taken before the add, so the first entry gets 1. That matches
            // withAppendedId(uri, mRows.size()) after the add, which query, delete and the stream
            // supplier all rely on.
            row.put(MediaStore.MediaColumns._ID, mRows.size() + 1);
            // Stored so query lists an entry only under the collection URI it was inserted into.
            row.put("collection", uri.toString());
            mRows.add(row);
            Uri entry = ContentUris.withAppendedId(uri, mRows.size());
            // Writes go through a stream the resolver hands out: closing a ParcelFileDescriptor's
            // stream needs java.io opened to Robolectric, which this JVM does not do.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(entry, () -> {
                // The gate is read once per open. Clearing the field later does not free an open
                // that is already waiting; only countDown on the latch it read does that.
                CountDownLatch gate = sWriteGate;
                try {
                    if (gate != null) gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The relative-path folders may not exist yet on a fresh external storage.
                file.getParentFile().mkdirs();
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
            return entry;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are the projection, so query needs a non-null projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : mRows) {
                // Entries without DATA were deleted and are hidden. Entries of another collection
                // are skipped too.
                if (row.getAsString(MediaStore.MediaColumns.DATA) != null && uri.toString().equals(row.getAsString("collection"))) {
                    Object[] values = new Object[projection.length];
                    // A projected column that the entry lacks comes back as null.
                    for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The id maps back to index id-1. An id never handed out by insert throws
            // IndexOutOfBoundsException.
            ContentValues row = mRows.get((int) ContentUris.parseId(uri) - 1);
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
            // DATA is dropped rather than the row, which keeps the ids aligned and hides the entry
            // from query.
            row.remove(MediaStore.MediaColumns.DATA);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Depth-first search for the first view with id textTitle whose text equals the title. It
     * returns that text view, not the card, so the caller climbs to a long-clickable parent.
     */
    private static View findCard(View view, String title) {
        if (view.getId() == R.id.textTitle && ((TextView) view).getText().toString().equals(title)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCard(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The provider must exist under MediaStore.AUTHORITY before launch, so that every media store
     * call the app makes lands in MediaStoreDouble.
     */
    private static App launchWithMediaStore() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreDouble.class).create(info);
        return launch(true).get();
    }

    private static void waitForRecordingData(App app) {
        File cache = app.getExternalCacheDir();
        // Done once the external cache holds exactly one file and that file has data.
        waitFor(() -> cache.listFiles().length == 1 && cache.listFiles()[0].length() > 0, 20000);
    }

    @Test
    public void recordingIsSavedListedAndDeleted() {
        App app = launchWithMediaStore();
        PlayerFragment player = play("1", 0);

        // The record key opens a confirmation dialog. Its positive button leads to the storage
        // permission request.
        app.onKeyDown(KeyEvent.KEYCODE_MEDIA_RECORD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_RECORD));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).getLastRequestedPermission() != null, 1000);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // The first permission asked for is WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant goes into the shadow application before the result is delivered, so a
        // permission check made after the result also passes.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(player::isRecordingInProgress, 2000);

        // The Transformer writes the stream into a file in the external cache.
        waitForRecordingData(app);
        // The stop button is only checked after the expand button has opened the extra controls.
        View controls = player.getView().findViewById(R.id.playerView);
        controls.findViewById(R.id.expand_button).performClick();
        View stop = controls.findViewById(R.id.stop_recording);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        waitFor(() -> !player.isRecordingInProgress(), 2000);
        // Back returns to the main rows, where the recording should be listed.
        app.onBackPressed();

        // Waits until the recordings row holds exactly one item.
        waitFor(() -> MainFragment.getInstance().getRowItems(9, true).size() == 1, 10000);
        BaseModel recording = MainFragment.getInstance().getRowItems(9, true).get(0);
        File file = new File(recording.getUrl());
        assertTrue(file.getPath().contains("/Movies/OneTV/Persian_One_") && file.length() > 0);
        // The temp file in the cache goes once it is copied.
        waitFor(() -> app.getExternalCacheDir().listFiles().length == 0, 5000);

        // Selecting row 9 makes its cards laid out, so findCard can reach them in the view tree.
        MainFragment main = MainFragment.getInstance();
        for (int i = 0; i < main.getAdapter().size(); i++) {
            if (((Row) main.getAdapter().get(i)).getId() == 9) main.setSelectedPosition(i, false);
        }
        waitFor(() -> findCard(app.getWindow().getDecorView(), recording.getTitle()) != null, 5000);
        View card = findCard(app.getWindow().getDecorView(), recording.getTitle());
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        // Item 1 of the long-press menu, confirmed by the positive button, deletes the recording.
        // MediaStoreDouble.delete then removes the file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MainFragment.getInstance().getRowItems(9, true).isEmpty(), 5000);
        assertFalse(file.exists());
    }

    @Test
    public void recordingEndedByClosingThePlayerShowsInTheRow() {
        // No newer data comes, whose reload would list the recording anyway.
        sServer.setHostDown("tv.stub.test", true);
        // The try/finally brings both hosts back even if the test fails, so later tests see them
        // up.
        sServer.setHostDown("backup.stub.test", true);
        try {
            App app = launchWithMediaStore();
            // Granted up front, so the start button records without a permission request.
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            View controls = play("1", 0).getView().findViewById(R.id.playerView);
            controls.findViewById(R.id.expand_button).performClick();
            controls.findViewById(R.id.start_recording).performClick();
            waitForRecordingData(app);

            // A new recording starts while the last one is still being copied, a second later so
            // that its names differ.
            MediaStoreDouble.sWriteGate = new CountDownLatch(1);
            // With the gate closed, copying the stopped recording blocks when it opens its media
            // store stream, so its cache file stays.
            controls.findViewById(R.id.stop_recording).performClick();
            long stopped = System.currentTimeMillis();
            // Waits until more than 1100 have passed on the millisecond clock since the stop.
            waitFor(() -> System.currentTimeMillis() - stopped > 1100, 2000);
            controls.findViewById(R.id.start_recording).performClick();
            File cache = app.getExternalCacheDir();
            // Two non-empty cache files: the held first recording and the new one.
            waitFor(() -> cache.listFiles().length == 2 && cache.listFiles()[0].length() > 0 && cache.listFiles()[1].length() > 0, 20000);
            // Releases the held copy, then clears the field so later inserts are not held.
            MediaStoreDouble.sWriteGate.countDown();
            MediaStoreDouble.sWriteGate = null;

            app.onBackPressed();
            // Both recordings must be listed and non-empty after leaving the player.
            waitFor(() -> MainFragment.getInstance().getRowItems(9, true).size() == 2, 10000);
            for (BaseModel recording : MainFragment.getInstance().getRowItems(9, true)) {
                assertTrue(new File(recording.getUrl()).length() > 0);
            }
        } finally {
            sServer.setHostDown("tv.stub.test", false);
            sServer.setHostDown("backup.stub.test", false);
        }
    }
}
