/*
 * Drives the help, shop and privacy-link screens under Robolectric. Each screen change is followed
 * by reading the intent the current activity just started and building the next activity from that
 * same intent. Each test first runs LocationTest.setUp, which grants location permissions and sets
 * the running task list; that list changes which shop link a click yields.
 */
package com.brileria.ppa;

import static com.brileria.ppa.BluetoothTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brileria.ppa.activity.Help;
import com.brileria.ppa.activity.MainActivity;
import com.brileria.ppa.activity.Prazi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Builds the target from the intent that was actually started, so its extras and data reach
     * it; fails if nothing or a different class was started.
     */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Returns the data URI of whatever the click started, so shop links can be compared by prefix.
     */
    static String shopOpenedBy(Activity shop, int id) {
        shop.findViewById(id).performClick();
        return shadowOf(shop).getNextStartedActivity().getDataString();
    }

    @Test
    public void helpAnimatesShowsTheVersionOpensTheShopAndCloses() {
        new LocationTest().setUp();
        MainActivity main = new Camera("Prazi-01").start(false);
        main.findViewById(R.id.ibtHelp).performClick();
        ActivityController<Help> shown = opened(main, Help.class);
        Help help = shown.get();
        int[] ids = {R.id.iV_bleAdd, R.id.iV_flower, R.id.iV_longExp, R.id.gpsDemo};
        // Expected frame count of each animation, in the same order as ids.
        int[] frames = {2, 6, 9, 9};
        for (int i = 0; i < ids.length; i++) {
            AnimationDrawable animation = (AnimationDrawable) ((ImageView) help.findViewById(ids[i])).getDrawable();
            assertEquals(frames[i], animation.getNumberOfFrames());
            assertTrue(animation.isRunning());
        }
        assertEquals("1.0", text(help, R.id.version));
        assertTrue(shopOpenedBy(help, R.id.goToPrazi).startsWith("https://shop.m.taobao.com/"));
        // With the shop app's package among the running tasks, the same button switches from the
        // web address to the app's own scheme.
        LocationTest.tasks("com.brileria.ppa", "com.taobao.taobao");
        assertTrue(shopOpenedBy(help, R.id.goToPrazi).startsWith("taobao://shop.m.taobao.com/"));
        help.findViewById(R.id.ibtCloseHelp).performClick();
        assertTrue(help.isFinishing());
        // Driving the lifecycle through destroy is what must remove the activity from
        // PrivacyActivity.Activitys.
        shown.pause().stop().destroy();
        assertFalse(PrivacyActivity.Activitys.contains(help));
    }

    @Test
    public void praziGivesUpOrGoesToBuy() {
        new LocationTest().setUp();
        Prazi prazi = Robolectric.setupActivity(Prazi.class);
        assertTrue(shopOpenedBy(prazi, R.id.goToBuy).startsWith("https://shop.m.taobao.com/"));
        LocationTest.tasks("com.taobao.taobao");
        assertTrue(shopOpenedBy(prazi, R.id.goToBuy).startsWith("taobao://"));
        prazi.findViewById(R.id.giveOff).performClick();
        assertTrue(prazi.isFinishing());
    }

    @Test
    public void privacyLinkReopensTheConsentToGoBack() {
        new LocationTest().setUp();
        Camera camera = new Camera("Prazi-01");
        MainActivity main = camera.start(false);
        main.findViewById(R.id.privacy_policies).performClick();
        assertTrue(main.isFinishing());
        // MainActivity is torn down before the consent screen opens, as a real finish would do.
        camera.controller.pause().stop().destroy();
        PrivacyActivity consent = opened(main, PrivacyActivity.class).get();
        // Reopened from the link, the consent screen hides disagree and relabels agree as goBack,
        // so it can only lead back.
        assertEquals(View.INVISIBLE, consent.findViewById(R.id.disagree).getVisibility());
        assertEquals(consent.getString(R.string.goBack), ((Button) consent.findViewById(R.id.agree)).getText().toString());
        consent.findViewById(R.id.agree).performClick();
        opened(consent, MainActivity.class);
    }
}
