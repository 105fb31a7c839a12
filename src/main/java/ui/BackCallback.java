/*
 * Intercepts back on the privacy page while enabled. On a first run it leaves the app; otherwise
 * it just closes the page.
 */
package ui;

import androidx.activity.OnBackPressedCallback;

import com.brileria.ppa.activity.PrivacyActivity;

/**
 * Back on the privacy page: on a first run it declines, as the decline button does; otherwise it
 * closes the page.
 */
public class BackCallback extends OnBackPressedCallback {
    private final PrivacyActivity activity;

    public BackCallback(PrivacyActivity activity) {
        // Passing true enables the callback from the start, so the default back handling never
        // runs while it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.isFirstRun) activity.finishAffinity();
        else activity.finish();
    }
}
