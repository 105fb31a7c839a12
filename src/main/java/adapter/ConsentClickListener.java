/*
 * Handles the accept button of the privacy page. It marks consent in the default preferences,
 * reports RESULT_OK to whoever started the page, and closes the page.
 */
package adapter;

import android.app.Activity;
import android.view.View;

import com.brileria.ppa.activity.PrivacyActivity;
import com.brileria.ppa.utils.SettingsHelper;

/**
 * Accept on the privacy page: stores the consent, answers RESULT_OK and closes the page.
 */
public class ConsentClickListener implements View.OnClickListener {
    /**
     * Preference key that holds the consent flag; anything that reads the flag must use the same
     * key.
     */
    public static final String CONSENT = "privacy_consent";
    private final PrivacyActivity activity;
    private final SettingsHelper settingsHelper;

    public ConsentClickListener(PrivacyActivity activity, SettingsHelper settingsHelper) {
        this.activity = activity;
        this.settingsHelper = settingsHelper;
    }

    @Override
    public void onClick(View v) {
        // apply() writes in the background, so the page can finish at once; the flag reads true
        // from then on.
        settingsHelper.preferences.edit().putBoolean(CONSENT, true).apply();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
