/*
 * Handles the decline button of the privacy page by finishing this activity and every activity
 * below it in the same task.
 */
package callback;

import android.view.View;

import com.brileria.ppa.activity.PrivacyActivity;

/**
 * Decline on the privacy page: closes the app's task.
 */
public class ButtonListener implements View.OnClickListener {
    private final PrivacyActivity activity;

    public ButtonListener(PrivacyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finishAffinity();
    }
}
