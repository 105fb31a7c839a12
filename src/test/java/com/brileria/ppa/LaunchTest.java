/*
 * Checks the first-launch consent screen. Agreeing opens MainActivity and is remembered, so later
 * launches forward straight through. Disagreeing ends the process and leaves the question open for
 * next time; ExitTrap turns that exit into a catchable exception.
 */
package com.brileria.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brileria.ppa.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Runs even when a test fails, so the exit trap never leaks into the next test.
     */
    @After
    public void tearDown() {
        ExitTrap.remove();
    }

    @Test
    public void agreeStartsMainActivityAndIsRemembered() {
        PrivacyActivity consent = Robolectric.setupActivity(PrivacyActivity.class);
        // accept_button is absent from this layout; only agree is clicked.
        assertNull(consent.findViewById(R.id.accept_button));
        consent.findViewById(R.id.agree).performClick();
        Intent started = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(consent.isFinishing());

        // Built from the started intent, so MainActivity sees exactly what the consent screen
        // passed it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // program0 of the resources: 100 loops, delay 5 s, space 10 s, exposure 2 s
        assertEquals("100", ((TextView) main.findViewById(R.id.loops)).getText().toString());
        assertEquals("5", ((TextView) main.findViewById(R.id.tmDelay)).getText().toString());
        assertEquals("10", ((TextView) main.findViewById(R.id.tmSpace)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.tmExp)).getText().toString());

        PrivacyActivity again = Robolectric.setupActivity(PrivacyActivity.class);
        // A null agree view means the consent layout was never shown on this second launch; the
        // screen finishes and forwards at once.
        assertNull(again.findViewById(R.id.agree));
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeEndsTheAppAndAsksAgain() {
        ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class).setup();
        PrivacyActivity consent = controller.get();
        // Installed only around the click, so setup and assertions run with a normal exit.
        ExitTrap.install();
        try {
            consent.findViewById(R.id.disagree).performClick();
        } catch (ExitTrap.Exit expected) {
            // System.exit(0) was reached
        }
        ExitTrap.remove();
        assertTrue(consent.isFinishing());
        // getBoolean defaults to false here, so true proves the flag was written, which keeps the
        // question for the next launch.
        assertTrue(consent.getPreferences(Context.MODE_PRIVATE).getBoolean("isFirstTime", false));
        assertEquals(null, shadowOf(consent).getNextStartedActivity());

        PrivacyActivity next = Robolectric.setupActivity(PrivacyActivity.class);
        // The next launch shows the consent screen again with both choices.
        assertTrue(next.findViewById(R.id.disagree).isShown());
    }
}
