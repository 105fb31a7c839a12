/*
 * Lists track files in a RecyclerView through a TrackAdapter that shares the tracks list with this
 * activity. The delete, share and export buttons are enabled only while the adapter has a
 * selection. The import menu item opens the system document picker, and the result goes to
 * ResultCallback. On a single background thread, TrackRunnable task 4 runs on each resume and task
 * 3 on each pause, while TrackingReceiver hears tracking-state broadcasts only while the activity
 * is resumed.
 */
package com.brileria.ppa.activity;

import callback.ResultCallback;

import ui.TrackClickListener;
import ui.TrackRunnable;
import ui.TrackingReceiver;

import adapter.TrackAdapter;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brileria.ppa.R;
import com.brileria.ppa.service.GpsService;
import com.brileria.ppa.utils.SettingsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackManagerActivity extends AppCompatActivity {

    /**
     * The adapter gets this same list instance, so changes made to it here appear in the list once
     * the adapter is notified.
     */
    public final ArrayList<File> tracks = new ArrayList<>();
    /**
     * With a single thread, queued TrackRunnable tasks run one at a time in the order they were
     * submitted. A pause task can therefore never overlap the next resume task.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ActivityResultLauncher<Intent> filePicker;
    public RecyclerView trackList;
    public TextView emptyText;
    public View emptyView;
    public ImageButton deleteButton;
    public ImageButton shareButton;
    public ImageButton exportButton;
    public TrackAdapter trackAdapter;
    public TrackingReceiver receiver;
    public SettingsHelper settingsHelper;

    @Override
    public final void onCreate (
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_manager);
        settingsHelper = new SettingsHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.manage_tracks);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation icon is tinted black and set back as the up indicator. This only
            // happens if the toolbar has an icon at this point.
            Drawable backIcon = toolbar.getNavigationIcon();
            if (backIcon != null) {
                backIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(backIcon);
            }
        }

        trackList = findViewById(R.id.track_list);
        emptyText = findViewById(R.id.empty_text);
        emptyView = findViewById(R.id.layout_empty);
        deleteButton = findViewById(R.id.map_delete_button);
        shareButton = findViewById(R.id.map_share_button);
        exportButton = findViewById(R.id.map_copy_button);

        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackAdapter = new TrackAdapter(this, tracks);
        trackList.setAdapter(trackAdapter);

        // Turning off change animations stops the cross-fade flicker when a row is rebound, for
        // example when its selection changes.
        if (trackList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) trackList.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Sets the starting enabled state and dimming from the adapter's current selection.
        updateButtonStates();
        // The integer picks which action the shared TrackClickListener runs: 0 delete, 1 share, 2
        // export.
        deleteButton.setOnClickListener(new TrackClickListener(this, 0));
        shareButton.setOnClickListener(new TrackClickListener(this, 1));
        exportButton.setOnClickListener(new TrackClickListener(this, 2));
        receiver = new TrackingReceiver(2, this);

        // Registered in onCreate because result launchers must be registered before the activity
        // is started. Picked documents are handled by ResultCallback.
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this));
    }

    @Override
    public final boolean onCreateOptionsMenu (
            Menu menu
    ) {
        getMenuInflater().inflate(R.menu.menu_track_manager, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected (
            MenuItem item
    ) {
        if (item.getItemId() == R.id.action_import) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // EXTRA_INITIAL_URI needs API 26 or later. On older versions the picker opens at its
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (GpsService.tracksFolder().exists()) {
                    // Builds an external-storage document ID on primary storage that points at the
                    // Tracks folder under the Documents directory. It is only used as the picker's
                    // starting folder when that folder exists.
                    Uri openUri = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:" + Environment.DIRECTORY_DOCUMENTS + "/PraziSnap/Tracks"
                    );
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, openUri);
                }
            }
            // If launching the picker fails, for example because no app can handle the intent, the
            // user sees a short toast instead of a crash.
            try {
                filePicker.launch(intent);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.err_import_failed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause () {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (settingsHelper != null) {
            executor.execute(new TrackRunnable(this, 3));
        }
    }

    @Override
    public final void onResume () {
        super.onResume();
        // Listens only for tracking-state changes, unlike the map screen, which also takes
        // location and stats broadcasts.
        IntentFilter filter = new IntentFilter(GpsService.TRACKING_STATE_UPDATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        Intent intent = new Intent(this, GpsService.class);
        intent.setAction(GpsService.ACTION_STATUS);
        startService(intent);
        // Task 4 is queued on every resume, behind any task 3 from a pause that has not finished
        // yet.
        executor.execute(new TrackRunnable(this, 4));
    }

    @Override
    public final void onDestroy () {
        super.onDestroy();
        // Tasks already queued, such as onPause's task 3, still run before the thread ends.
        executor.shutdown();
    }

    @Override
    public final boolean onSupportNavigateUp () {
        finish();
        return true;
    }

    public final void updateButtonStates () {
        boolean hasSelection = !trackAdapter.getSelection().isEmpty();
        deleteButton.setEnabled(hasSelection);
        shareButton.setEnabled(hasSelection);
        exportButton.setEnabled(hasSelection);
        // Disabled buttons are dimmed to 40% opacity so they look inactive as well as ignoring
        // taps.
        float buttonAlpha = hasSelection ? 1.0f : 0.4f;
        deleteButton.setAlpha(buttonAlpha);
        shareButton.setAlpha(buttonAlpha);
        exportButton.setAlpha(buttonAlpha);
    }

}
