/*
 * Robolectric tests for TrackManagerActivity, the list of GPX files in GpsService.tracksFolder
 * with delete, share, export and import. Files are written with fixed modification times so the
 * newest-first order can be checked. settle waits for the activity's executor and main looper and
 * then lays out the RecyclerView, so view holders exist before select clicks them. Tests call
 * settle after any step that may reload the list.
 */
package com.brileria.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brileria.ppa.activity.TrackManagerActivity;
import com.brileria.ppa.service.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * Set by open, or directly by a test, and read by the helpers.
     */
    ActivityController<TrackManagerActivity> controller;
    TrackManagerActivity manager;

    /**
     * Each file's content is its own name wrapped in gpx tags, so a copy can be checked byte for
     * byte.
     */
    static File track(String name, long modified) throws IOException {
        File file = new File(GpsService.tracksFolder(), name);
        // mkdirs because the tracks folder may not exist yet in a fresh test file system.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<gpx>" + name + "</gpx>").getBytes());
        file.setLastModified(modified);
        return file;
    }

    void open() throws Exception {
        // as on a phone, the public folders lie in the external storage that FileProvider's root names
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // old.gpx gets the earlier time, so a newest-first list puts new.gpx at position 0 and
        // old.gpx at 1.
        track("old.gpx", 1_000_000_000_000L);
        track("new.gpx", 1_500_000_000_000L);
        controller = Robolectric.buildActivity(TrackManagerActivity.class).setup();
        manager = controller.get();
        settle();
    }

    void settle() throws Exception {
        Camera.idle(0); // pending broadcasts first: a receiver may hand the executor a reload
        // get blocks until this empty task has run. If the executor runs one task at a time in
        // submission order, any reload queued before it has then finished, and the idle that
        // follows delivers what that reload posted back.
        manager.executor.submit(() -> { }).get();
        Camera.idle(0);
        // In a test the list has no window, so it is measured and laid out by hand. Without this,
        // findViewHolderForAdapterPosition gives null.
        manager.trackList.measure(1000, 1000);
        manager.trackList.layout(0, 0, 1000, 1000);
    }

    void select(int position) {
        // A click toggles the row in the selection. In the delete test, clicking row 1 a second
        // time unselects old.gpx, so only new.gpx is deleted.
        manager.trackList.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    ArrayList<String> listed() {
        ArrayList<String> names = new ArrayList<>();
        // manager.tracks is expected to hold File objects; the cast throws on anything else.
        for (Object track : manager.tracks) names.add(((File) track).getName());
        return names;
    }

    @Test
    public void listsTracksNewestFirstAndKeepsTheSelection() throws Exception {
        controller = Robolectric.buildActivity(TrackManagerActivity.class).setup();
        manager = controller.get();
        settle();
        // With no files, the empty view shows and the buttons are disabled at 0.4 alpha. A
        // selection later enables them at full alpha.
        assertEquals(View.VISIBLE, manager.emptyView.getVisibility());
        assertFalse(manager.deleteButton.isEnabled());
        assertEquals(0.4f, manager.shareButton.getAlpha(), 0);

        open();
        assertEquals(Arrays.asList("new.gpx", "old.gpx"), listed());
        assertEquals(View.GONE, manager.emptyView.getVisibility());
        select(1);
        assertTrue(manager.exportButton.isEnabled());
        assertEquals(1f, manager.deleteButton.getAlpha(), 0);
        // Pausing and resuming reloads the list but keeps old.gpx selected.
        controller.pause();
        settle();
        controller.resume();
        settle();
        assertEquals("old.gpx", manager.trackAdapter.getSelection().get(0).getName());
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndTheReloadSelectsNoneAgain() throws Exception {
        open();
        select(0);
        select(1);
        controller.pause();
        settle();
        controller.resume();
        settle();
        // After the reload both rows are still selected. Clicking row 1 drops old.gpx, so the
        // delete removes only new.gpx and then clears the selection.
        select(1);
        manager.deleteButton.performClick();
        settle();
        assertEquals(Arrays.asList("old.gpx"), listed());
        assertFalse(new File(GpsService.tracksFolder(), "new.gpx").exists());
        assertTrue(manager.trackAdapter.getSelection().isEmpty());
        assertFalse(manager.deleteButton.isEnabled());
    }

    @Test
    public void shareSendsOneContentUriAFile() throws Exception {
        open();
        select(0);
        select(1);
        manager.shareButton.performClick();
        // Two selected files go out as one ACTION_SEND_MULTIPLE wrapped in a chooser. Each file is
        // a content URI of the app's fileprovider under the tracks path.
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().startsWith("content://com.brileria.ppa.fileprovider/tracks/"));
    }

    @Test
    public void exportCopiesIntoDownloads() throws Exception {
        open();
        select(1);
        manager.exportButton.performClick();
        // The copy keeps its name and content in the public Downloads folder, and the toast
        // carries the count, 1.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.gpx");
        assertEquals("<gpx>old.gpx</gpx>", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(manager.getString(R.string.tracks_exported, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importCopiesThePickedDocumentOrSaysItFailed() throws Exception {
        open();
        // A temporary file's URI is handed back as the ACTION_OPEN_DOCUMENT result. It is then
        // copied into the tracks folder under its own name and shows in the list.
        File picked = File.createTempFile("picked", ".gpx");
        shadowOf(manager).clickMenuItem(R.id.action_import);
        Intent request = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(manager).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        assertTrue(listed().contains(picked.getName()));
        assertTrue(new File(GpsService.tracksFolder(), picked.getName()).exists());

        shadowOf(manager).clickMenuItem(R.id.action_import);
        request = shadowOf(manager).getNextStartedActivityForResult().intent;
        // A URI to a path that does not exist ends in the err_import_failed toast, which is
        // already shown before any settle.
        shadowOf(manager).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such.gpx"))));
        assertEquals(manager.getString(R.string.err_import_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedRecordingAppearsAndTheUpArrowCloses() throws Exception {
        open();
        // A file written after the list loaded shows first once TRACKING_STATE_UPDATE is broadcast
        // locally, since its time is the newest.
        track("saved.gpx", 1_700_000_000_000L);
        LocalBroadcastManager.getInstance(manager).sendBroadcast(new Intent(GpsService.TRACKING_STATE_UPDATE));
        settle();
        assertEquals("saved.gpx", listed().get(0));
        shadowOf(manager).clickMenuItem(android.R.id.home);
        assertTrue(manager.isFinishing());
    }
}
