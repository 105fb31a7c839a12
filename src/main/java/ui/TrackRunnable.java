/*
 * Runs on the track manager's executor. Task 3 stores the names of the selected tracks in the
 * preferences. Task 4 lists the .gpx files newest first and hands them to the UI thread, which
 * replaces the list, merges back the stored selection and refreshes the views.
 */
package ui;

import android.view.View;

import com.brileria.ppa.activity.TrackManagerActivity;
import com.brileria.ppa.service.GpsService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Work for the track manager's executor: 3 stores the selected track names, 4 loads the tracks.
 */
public class TrackRunnable implements Runnable {
    private static final String SELECTED = "selected_tracks";
    private final TrackManagerActivity activity;
    private final int task;

    public TrackRunnable(TrackManagerActivity activity, int task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        if (task == 3) {
            Set<String> names = new HashSet<>();
            // Reads through getSelection, so only names that have a file in the list are stored.
            for (File track : activity.trackAdapter.getSelection()) names.add(track.getName());
            activity.settingsHelper.preferences.edit().putStringSet(SELECTED, names).apply();
        } else if (task == 4) {
            File[] files = GpsService.tracksFolder().listFiles((dir, name) -> name.endsWith(".gpx"));
            // listFiles returns null when the folder is missing or unreadable, and that becomes an
            // empty list.
            List<File> found = new ArrayList<>(files == null ? Collections.emptyList() : Arrays.asList(files));
            // Compares b with a, so the newest file comes first.
            found.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            Set<String> kept = activity.settingsHelper.preferences.getStringSet(SELECTED, Collections.emptySet());
            // The list and the views are changed only on the UI thread.
            activity.runOnUiThread(() -> {
                activity.tracks.clear();
                activity.tracks.addAll(found);
                // Adds to the current selection instead of replacing it.
                activity.trackAdapter.selected.addAll(kept);
                activity.trackAdapter.notifyDataSetChanged();
                activity.emptyView.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
                activity.updateButtonStates();
            });
        }
    }
}
