/*
 * One listener per map button, chosen by index. The first four buttons send an action to
 * GpsService through MapActivity, and the rest act on the map screen itself.
 */
package ui;

import android.view.View;

import com.brileria.ppa.activity.MapActivity;
import com.brileria.ppa.service.GpsService;

import model.TrackingState;

/**
 * The map's buttons: 0 start, 1 pause or resume, 2 stop, 3 save, 4 recenter, 5 back.
 */
public class ViewClickListener implements View.OnClickListener {
    private final MapActivity map;
    private final int button;

    public ViewClickListener(MapActivity map, int button) {
        this.map = map;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        switch (button) {
            case 0:
                map.sendServiceAction(GpsService.ACTION_START);
                break;
            case 1:
                // A single button toggles: it resumes when paused and pauses in any other state.
                map.sendServiceAction(map.state == TrackingState.PAUSED ? GpsService.ACTION_RESUME : GpsService.ACTION_PAUSE);
                break;
            case 2:
                map.sendServiceAction(GpsService.ACTION_STOP);
                break;
            case 3:
                map.sendServiceAction(GpsService.ACTION_SAVE);
                break;
            case 4:
                // Following is turned back on before recentring, so later locations keep the map
                // centred.
                map.followLocation = true;
                map.recenterMap(map.lastLocation);
                break;
            case 5:
                map.finish();
                break;
        }
    }
}
