/*
 * Receives the file picker's result and copies the chosen document into GpsService's tracks
 * folder, then queues task 4 to reload the track list. Any failure shows a short error toast
 * instead.
 */
package callback;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brileria.ppa.R;
import com.brileria.ppa.activity.TrackManagerActivity;
import com.brileria.ppa.service.GpsService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ui.TrackRunnable;

/**
 * The file picker's result: the picked document is copied into the tracks folder under its display
 * name, and the list reloads.
 */
public class ResultCallback implements ActivityResultCallback<ActivityResult> {
    private final TrackManagerActivity activity;

    public ResultCallback(TrackManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled pick, or one without a URI, leaves everything unchanged.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null)
            return;
        Uri uri = result.getData().getData();
        File folder = GpsService.tracksFolder();
        // Creates the folder if it is missing, because copying into a missing folder would fail.
        folder.mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // A file of the same name already in the folder is overwritten.
            Files.copy(in, new File(folder, displayName(uri)).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The reload runs only after the copy has succeeded.
            activity.executor.execute(new TrackRunnable(activity, 4));
        } catch (IOException | RuntimeException e) {
            Toast.makeText(activity, activity.getString(R.string.err_import_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the content resolver for the document's display name; when the cursor is null or empty,
     * it falls back to the URI's last path segment.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }
}
