/*
 * Robolectric tests for PrivacyActivity in its two modes. Opened with the is_first_run extra, it
 * shows the policy page in the locale's language with consent buttons, which either store consent
 * or close. Opened without it, it is a plain page with an up arrow. Each test builds a fresh
 * activity through open and then reads the shadow WebView's last URL, the result code and whether
 * the activity is finishing.
 */
package com.brileria.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.brileria.ppa.activity.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    /**
     * The extra is put only when firstRun is true, so the false case tests a missing extra rather
     * than a false value. setup() drives the activity through create, start and resume before it
     * is returned.
     */
    static PrivacyActivity open(boolean firstRun) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class);
        if (firstRun) intent.putExtra("is_first_run", true);
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    @Test
    public void firstRunShowsThePolicyAndAcceptStoresTheConsent() {
        PrivacyActivity page = open(true);
        // The asset name carries the language code; compare the zh case below.
        assertEquals("file:///android_asset/privacy_policy_en.html", shadowOf(page.policyView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.consent_layout).getVisibility());
        // Expects no view with R.id.agree in this layout; findViewById gives null for an id that
        // is absent from the view tree.
        assertNull(page.findViewById(R.id.agree));
        assertEquals(View.VISIBLE, page.loadingBar.getVisibility());
        // The loading bar hides only when the WebViewClient reports the page finished.
        // Robolectric's shadow WebView loads nothing, so that callback is called by hand here.
        shadowOf(page.policyView).getWebViewClient().onPageFinished(page.policyView, "file:///android_asset/privacy_policy_en.html");
        assertEquals(View.GONE, page.loadingBar.getVisibility());
        page.findViewById(R.id.accept_button).performClick();
        // Accept must write privacy_consent to the default SharedPreferences and set RESULT_OK
        // before the page finishes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("privacy_consent", false));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void chineseLocaleLoadsTheChinesePolicy() {
        // Locale.setDefault is JVM-wide, so the old locale is restored in finally; otherwise it
        // would leak into later tests in the same process.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            assertEquals("file:///android_asset/privacy_policy_zh.html", shadowOf(open(true).policyView).getLastLoadedUrl());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void onAFirstRunDeclineAndBackCloseTheApp() {
        PrivacyActivity page = open(true);
        page.findViewById(R.id.decline_button).performClick();
        assertTrue(page.isFinishing());
        page = open(true);
        // On a first run, back goes through the OnBackPressedDispatcher and must finish with
        // RESULT_CANCELED, so the caller can tell a refusal from the RESULT_OK of accept.
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void laterTheUpArrowOrBackClosesThePage() {
        PrivacyActivity page = open(false);
        assertEquals(View.GONE, page.findViewById(R.id.consent_layout).getVisibility());
        assertEquals(page.getString(R.string.privacy_policy), page.getSupportActionBar().getTitle().toString());
        // The up arrow shows only when DISPLAY_HOME_AS_UP is set among the action bar's display
        // option bits.
        assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the menu item id that the up arrow sends.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
        page = open(false);
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
    }
}
