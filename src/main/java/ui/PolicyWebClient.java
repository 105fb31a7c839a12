/*
 * Waits for the policy page to finish loading, then hides the activity's loading bar.
 */
package ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brileria.ppa.activity.PrivacyActivity;

/**
 * Hides the privacy page's loading bar once the policy has loaded.
 */
public class PolicyWebClient extends WebViewClient {
    private final PrivacyActivity activity;

    public PolicyWebClient(PrivacyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs on the UI thread each time a page finishes loading; a repeat call leaves the bar
        // hidden.
        activity.loadingBar.setVisibility(View.GONE);
    }
}
