/*
 * Robolectric tests for the setting activity, which edits the programs stored in exp.txt. They
 * cover the loop field's limits, saving, the refusal of a program whose exposure is not shorter
 * than its space, and the clock thread the activity runs. openSettings opens the page the way
 * MainActivity's settings button does, from the intent that click started. expFile reads exp.txt
 * back line by line so the tests can compare what was saved.
 */
package com.brileria.ppa;

import static com.brileria.ppa.BluetoothTest.text;
import static com.brileria.ppa.BluetoothTest.touch;
import static com.brileria.ppa.ProgramTest.enter;
import static com.brileria.ppa.ProgramTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brileria.ppa.activity.MainActivity;
import com.brileria.ppa.activity.setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    static ActivityController<setting> openSettings(MainActivity main) {
        main.findViewById(R.id.ibtSettings).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so each click opens one settings page.
        return Robolectric.buildActivity(setting.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static List<String> expFile() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().openFileInput("exp.txt"), StandardCharsets.UTF_8))) {
            return in.lines().collect(Collectors.toList());
        }
    }

    @Test
    public void editedProgramIsSavedAndShownBackInMainActivity() throws IOException, InterruptedException {
        ActivityController<MainActivity> controller = ProgramTest.connectedWith(ProgramTest.EXP).controller;
        pick((Spinner) controller.get().findViewById(R.id.mProgram), 1);
        controller.pause();
        // Threads alive before settings opens are recorded, so the one it starts can be found as
        // the new thread whose class name ends in $TimeThread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<setting> settings = openSettings(controller.get());
        setting set = settings.get();
        Thread clock = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getName().endsWith("$TimeThread")).findFirst().get();
        EditText loops = set.findViewById(R.id.editLoops);
        Camera.idle(0);
        // it opens on the program picked in MainActivity
        assertEquals("1", loops.getText().toString());
        pick((Spinner) set.findViewById(R.id.spExpProgram), 3);
        assertEquals("2", loops.getText().toString());
        touch(set.findViewById(R.id.ibtModify), MotionEvent.ACTION_DOWN);
        ((TextView) set.findViewById(R.id.editName)).setText("Night");
        touch(set.findViewById(R.id.ibtOK), MotionEvent.ACTION_DOWN);
        // Increase and decrease step the loop count by one: 2 to 3 and back to 2.
        touch(set.findViewById(R.id.ibtIncrease), MotionEvent.ACTION_DOWN);
        assertEquals("3", loops.getText().toString());
        touch(set.findViewById(R.id.ibtDecrease), MotionEvent.ACTION_DOWN);
        assertEquals("2", loops.getText().toString());
        // Entries over the maximum are clamped to 10000, including 99999999999, which is beyond
        // int range. An empty entry becomes 1.
        enter(loops, "25000");
        assertEquals("10000", loops.getText().toString());
        enter(loops, "99999999999");
        assertEquals("10000", loops.getText().toString());
        enter(loops, "");
        assertEquals("1", loops.getText().toString());
        enter(loops, "5");
        // Loops 5 and spinner positions 4, 2 and 1 are saved as 5 in the second field and 4, 2 and
        // 1 in the delay, exposure and go-to fields of row 4. The new name replaces D in the
        // header, and the file keeps its five lines.
        pick((Spinner) set.findViewById(R.id.spDelayS), 4);
        pick((Spinner) set.findViewById(R.id.spExpTimeS), 2);
        pick((Spinner) set.findViewById(R.id.spGoTo), 1);
        touch(set.findViewById(R.id.btnSave), MotionEvent.ACTION_DOWN);
        assertEquals(set.getString(R.string.successWrite), ShadowToast.getTextOfLatestToast());
        List<String> file = expFile();
        assertEquals("A,B,C,Night", file.get(0));
        assertEquals("4,5,0,0,4,0,0,3,0,0,2,1", file.get(4));
        assertEquals(5, file.size());
        // More than a second passes before the display is checked, so the clock has ticked at
        // least once; it must show two digits each for hours, minutes and seconds.
        Thread.sleep(1100);
        Camera.idle(0);
        assertTrue(text(set, R.id.timeDisplay).matches("\\d\\d:\\d\\d:\\d\\d"));

        // Finishing and destroying the page must end its clock thread within the 2 s join.
        set.finish();
        settings.pause().stop().destroy();
        clock.join(2000);
        assertFalse(clock.isAlive());
        // Back in MainActivity, program 3 shows the saved loops, delay and exposure.
        controller.resume();
        pick((Spinner) controller.get().findViewById(R.id.mProgram), 3);
        assertEquals("5", text(controller.get(), R.id.loops));
        assertEquals("4", text(controller.get(), R.id.tmDelay));
        assertEquals("2", text(controller.get(), R.id.tmExp));
    }

    @Test
    public void anEmptyLoopsFieldOnSaveLeavesExpTxtAndMainActivityOpens() throws IOException {
        ProgramTest.connectedWith(ProgramTest.EXP);
        setting set = openSettings(ProgramTest.main()).get();
        List<String> before = expFile();
        ((EditText) set.findViewById(R.id.editLoops)).setText("");
        // With the loop field empty, saving writes nothing: exp.txt stays line for line as it was,
        // and a fresh MainActivity still reads 3 loops.
        touch(set.findViewById(R.id.btnSave), MotionEvent.ACTION_DOWN);
        assertEquals(before, expFile());
        assertEquals("3", text(new Camera("Prazi-01").start(false), R.id.loops));
    }

    @Test
    public void exposureNotShorterThanSpaceIsNeitherSavedNorLeft() throws IOException {
        ProgramTest.connectedWith(ProgramTest.EXP);
        setting set = openSettings(ProgramTest.main()).get();
        // Exposure position 3 gives 3, equal to program 0's space of 3, so saving is refused and
        // row 1 is unchanged.
        pick((Spinner) set.findViewById(R.id.spExpTimeS), 3);
        touch(set.findViewById(R.id.btnSave), MotionEvent.ACTION_DOWN);
        assertEquals(set.getString(R.string.settingSaveErr), ShadowToast.getTextOfLatestToast());
        assertEquals("1,3,0,0,2,0,0,3,0,0,1,2", expFile().get(1));
        ShadowToast.reset();
        Spinner programs = set.findViewById(R.id.spExpProgram);
        // Leaving the invalid program is refused too: the error toast shows and the spinner goes
        // back to position 0.
        pick(programs, 1);
        assertEquals(set.getString(R.string.settingSaveErr), ShadowToast.getTextOfLatestToast());
        Camera.idle(0);
        assertEquals(0, programs.getSelectedItemPosition());
        // one loop always passes
        enter((EditText) set.findViewById(R.id.editLoops), "1");
        // With one loop the same exposure saves, since a single loop has no space to compare
        // against.
        touch(set.findViewById(R.id.btnSave), MotionEvent.ACTION_DOWN);
        assertEquals(set.getString(R.string.successWrite), ShadowToast.getTextOfLatestToast());
    }
}
