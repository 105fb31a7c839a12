/*
 * Shows the privacy policy in a WebView, loading a bundled HTML file picked by the device
 * language. When the first-run extra is set, the accept and decline buttons stay visible and there
 * is no up arrow. Otherwise the consent layout is hidden, and the up arrow closes the screen
 * through onOptionsItemSelected. onDestroy takes the WebView out of the layout and destroys it.
 */
package com.brileria.ppa.activity;

import ui.BackCallback;
import ui.PolicyWebClient;

import adapter.ConsentClickListener;

import callback.ButtonListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brileria.ppa.R;
import com.brileria.ppa.utils.SettingsHelper;

import java.util.Locale;

public class PrivacyActivity extends AppCompatActivity {

    public ProgressBar loadingBar;
    public boolean isFirstRun = false;
    public WebView policyView;

    @Override
    public final void onCreate (
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        // Back presses go to BackCallback rather than the default behaviour, so they can act
        // differently on first run.
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(this));
        setContentView(R.layout.activity_privacy_policy);

        SettingsHelper settingsHelper = new SettingsHelper(this);
        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        policyView = findViewById(R.id.policy_webview);
        loadingBar = findViewById(R.id.loading_bar);
        LinearLayout layout = findViewById(R.id.consent_layout);
        Button acceptButton = findViewById(R.id.accept_button);
        Button declineButton = findViewById(R.id.decline_button);

        // If the extra is missing, this is false and the screen opens in plain viewer mode.
        isFirstRun = intent.getBooleanExtra("is_first_run", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.privacy_policy);
            if (!isFirstRun) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        if (!isFirstRun) {
            layout.setVisibility(View.GONE);
        }

        String language = Locale.getDefault().getLanguage();
        // Only an exact language code of "zh" picks the Chinese file, and this covers zh_CN and
        // zh_TW. Any other language gets the English file.
        String htmlFile = "zh".equals(language) ? "file:///android_asset/privacy_policy_zh.html" : "file:///android_asset/privacy_policy_en.html";

        policyView.loadUrl(htmlFile);

        acceptButton.setOnClickListener(new ConsentClickListener(this, settingsHelper));

        declineButton.setOnClickListener(new ButtonListener(this));

        // JavaScript is turned on only after loadUrl has been called. PolicyWebClient is also set
        // after loading has started.
        policyView.getSettings().setJavaScriptEnabled(true);

        policyView.setWebViewClient(new PolicyWebClient(this));
    }

    @Override
    public final void onDestroy () {
        // The view is detached from its parent before destroy(). Setting the field to null makes
        // any later call skip this block.
        if (policyView != null) {
            ((ViewGroup) policyView.getParent()).removeView(policyView);
            policyView.destroy();
            policyView = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected (
            MenuItem menuItem
    ) {
        // android.R.id.home is the up arrow. It is only enabled when this is not a first run.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
