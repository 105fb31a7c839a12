/*
 * One listener per track manager button, chosen by the index given at construction. Every action
 * works on trackAdapter.getSelection(), so no file is touched when nothing is selected.
 */
package ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brileria.ppa.R;
import com.brileria.ppa.activity.TrackManagerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * The track manager's buttons: 0 delete, 1 share, 2 export to Downloads, each on the selected tracks.
 */
public class TrackClickListener implements View.OnClickListener {
    private final TrackManagerActivity activity;
    private final int button;

    public TrackClickListener(TrackManagerActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Delete removes each selected file and clears the selection. It then queues task 3 to
        // store the now-empty selection and task 4 to reload the list.
        if (button == 0) {
            for (File track : activity.trackAdapter.getSelection()) track.delete();
            // Clearing first keeps the names of deleted files out of the stored selection and out
            // of the names the reload merges back.
            activity.trackAdapter.selected.clear();
            activity.executor.execute(new TrackRunnable(activity, 3));
            activity.executor.execute(new TrackRunnable(activity, 4));
        } else if (button == 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File track : activity.trackAdapter.getSelection())
                uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", track));
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/gpx+xml")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.manage_tracks)));
        } else if (button == 2) {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            // Counts only files copied without error; for example, three selected files with one
            // failure give 2 in the toast.
            int copied = 0;
            for (File track : activity.trackAdapter.getSelection()) {
                try {
                    // A file of the same name already in Downloads is overwritten.
                    Files.copy(track.toPath(), new File(downloads, track.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    copied++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Toast.makeText(activity, activity.getString(R.string.tracks_exported, copied), Toast.LENGTH_SHORT).show();
        }
    }
}
