/*
 * Shows the track files from a list that TrackManagerActivity shares and fills. The selection is
 * kept as a set of file names, not positions, so it survives the list being reloaded or reordered.
 * Each tap toggles one name, redraws that row, refreshes the activity's buttons and queues task 3
 * on the activity's executor to store the selection.
 */
package adapter;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brileria.ppa.R;
import com.brileria.ppa.activity.TrackManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ui.TrackRunnable;

/**
 * The recorded tracks: a row shows the file's name and date; tapping a row selects or unselects it.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {
    private final TrackManagerActivity activity;
    private final List<File> tracks;
    /** Names of the selected tracks. */
    public final Set<String> selected = new HashSet<>();

    /**
     * The list is held, not copied, so the activity's later clear and addAll show up after
     * notifyDataSetChanged.
     */
    public TrackAdapter(TrackManagerActivity activity, ArrayList<File> tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    /**
     * Walks tracks in order and keeps those whose name is selected, so the result follows list
     * order and a name with no matching file is left out.
     */
    public List<File> getSelection() {
        List<File> selection = new ArrayList<>();
        for (File track : tracks)
            if (selected.contains(track.getName())) selection.add(track);
        return selection;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        File track = tracks.get(position);
        holder.name.setText(track.getName());
        holder.date.setText(DateFormat.format("yyyy-MM-dd HH:mm", track.lastModified()));
        // The activated state marks a selected row; it is set on every bind because holders are
        // reused for other rows.
        holder.itemView.setActivated(selected.contains(track.getName()));
        holder.itemView.setOnClickListener(v -> {
            // Set.remove returns false when the name was absent, so one call either unselects the
            // row or, failing that, selects it.
            if (!selected.remove(track.getName())) selected.add(track.getName());
            // Uses the holder's current position, which can differ from the position it was bound
            // at once the list changes.
            notifyItemChanged(holder.getAdapterPosition());
            activity.updateButtonStates();
            activity.executor.execute(new TrackRunnable(activity, 3));
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name, date;

        Holder(View row) {
            super(row);
            name = row.findViewById(R.id.track_name);
            date = row.findViewById(R.id.track_date);
        }
    }
}
