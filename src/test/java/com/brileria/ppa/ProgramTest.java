/*
 * Robolectric tests for MainActivity's exposure field and its timed exposure programs, run against
 * an exp.txt written into the app's private files. connectedWith writes that file before it calls
 * BluetoothTest.connected. The program tests read the first program's loop count right after
 * connecting, so the file has to be in place first. main picks the newest activity in
 * PrivacyActivity.Activitys. Shots are counted as AT+PIO30 entries in camera.writes, and the tests
 * wait by calling Camera.idle with a number of milliseconds.
 */
package com.brileria.ppa;

import static com.brileria.ppa.BluetoothTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.brileria.ppa.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    /** 0: 3 loops, delay 2 s, space 3 s, exposure 1 s, then program 2; 1: one manual shot;
     *  2: 2 loops, no delay, space 1 s = exposure 1 s; 3: 2 loops, no delay, space 3 s, exposure 1 s. */
    static final String EXP = "A,B,C,D\r\n1,3,0,0,2,0,0,3,0,0,1,2\r\n2,1,0,0,0,0,0,0,0,0,0,0\r\n"
            + "3,2,0,0,0,0,0,1,0,0,1,0\r\n4,2,0,0,0,0,0,3,0,0,1,0";

    static Camera connectedWith(String exp) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("exp.txt", Context.MODE_PRIVATE)) {
            out.write(exp.getBytes(StandardCharsets.UTF_8));
        }
        return BluetoothTest.connected(false);
    }

    static MainActivity main() {
        // Relies on the last entry in PrivacyActivity.Activitys being the MainActivity just
        // started; the cast throws ClassCastException otherwise.
        return (MainActivity) PrivacyActivity.Activitys.get(PrivacyActivity.Activitys.size() - 1);
    }

    static int shots(Camera camera) {
        // Each AT+PIO30 in the write log counts as one shot; the other AT+PIO codes are checked by
        // their position in the log instead.
        return Collections.frequency(camera.writes, "AT+PIO30");
    }

    static void pick(Spinner spinner, int position) {
        // The selection is set without animation, then Camera.idle(0) runs so the selection
        // listener has filled the fields before the caller reads them.
        spinner.setSelection(position, false);
        Camera.idle(0);
    }

    static void enter(EditText field, String value) {
        field.setText(value);
        // IME_ACTION_SEARCH fires the field's editor action listener, as the keyboard's action key
        // would; the value is parsed only then.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void exposureEntryAppliesTheNdFactorFractionsAndSteps() {
        MainActivity main = new Camera("Prazi-01").start(false);
        EditText field = main.findViewById(R.id.longExpTime);
        Spinner nd = main.findViewById(R.id.spNDFilter);
        // ND position 3 gives a factor of 8 (30 entered shows 240) and position 4 a factor of 16
        // (480 from the same 30). Position 0 brings back 30, so the field is recomputed from the
        // entered time, not from the one shown.
        pick(nd, 3);
        enter(field, "30");
        assertEquals("240", field.getText().toString());
        pick(nd, 4);
        assertEquals("480", field.getText().toString());
        pick(nd, 0);
        assertEquals("30", field.getText().toString());
        // At ND position 8, 1/250 shows as whole seconds, 1. With no ND it stays 1/250 and the
        // tooShort toast appears.
        pick(nd, 8);
        enter(field, "1/250");
        assertEquals("1", field.getText().toString());
        pick(nd, 0);
        enter(field, "1/250");
        assertEquals("1/250", field.getText().toString());
        assertEquals(main.getString(R.string.tooShort), ShadowToast.getTextOfLatestToast());
        // Both an empty entry and a bare "1/" fall back to 0.
        enter(field, "");
        assertEquals("0", field.getText().toString());
        // Without the editor action, deleting the first character of 1/250 leaves the field empty
        // rather than "/250".
        field.setText("1/250");
        field.getText().delete(0, 1);
        assertEquals("", field.getText().toString());
        enter(field, "1/");
        assertEquals("0", field.getText().toString());

        // From 0 the increase button gives 1, and twelve more presses step up to 3600.
        main.findViewById(R.id.ibtIncrease).performClick();
        assertEquals("1", field.getText().toString());
        for (int i = 0; i < 12; i++) main.findViewById(R.id.ibtIncrease).performClick();
        assertEquals("3600", field.getText().toString());
        // The decrease button takes 1 down to 0.
        enter(field, "1");
        main.findViewById(R.id.ibtDecrease).performClick();
        assertEquals("0", field.getText().toString());
    }

    @Test
    public void delayedProgramFiresOneExposureALoopThenItsGoTo() throws IOException {
        Camera camera = connectedWith(EXP);
        MainActivity main = main();
        assertEquals("3", text(main, R.id.loops));
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        // Nothing fires during program 0's 2 s delay.
        Camera.idle(900);
        assertEquals(0, shots(camera));
        // By 4.1 s after the touch, two AT+PIO30 writes are logged and the loop counter has
        // dropped from 3 to 2.
        Camera.idle(3200);
        assertEquals(2, shots(camera));
        assertEquals("2", text(main, R.id.loops));
        Camera.idle(3400);
        // the third exposure stays open until it closes; then program 2's single manual shot
        assertEquals(3, shots(camera));
        assertEquals("AT+PIO21", camera.writes.get(camera.writes.size() - 1));
        Camera.idle(10000);
        assertEquals(4, shots(camera));
    }

    @Test
    public void delayedShotChainsAndAProgramPickedAfterTheRunIsTheOneRun() throws IOException {
        // E: one manual shot after a 2 s delay, then program 2
        Camera camera = connectedWith(EXP.replace("D\r\n", "D,E\r\n") + "\r\n5,1,0,0,2,0,0,0,0,0,0,2");
        MainActivity main = main();
        Spinner programs = main.findViewById(R.id.mProgram);
        // Position 4 is the added program E. Its shot and the shot of program 2, its go-to, make
        // two by 1.5 s.
        pick(programs, 4);
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        Camera.idle(1500);
        assertEquals(2, shots(camera));
        // Picking program 3 after the chain has ended is accepted and shows its 2 loops. The next
        // touch runs program 3, adding two shots for a total of 4.
        pick(programs, 3);
        assertEquals("2", text(main, R.id.loops));
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        Camera.idle(5000);
        assertEquals(4, shots(camera));
    }

    @Test
    public void programWithoutDelayFiresEachLoopAndRefusesAChangeWhileRunning() throws IOException {
        Camera camera = connectedWith(EXP);
        MainActivity main = main();
        pick((Spinner) main.findViewById(R.id.mProgram), 3);
        assertEquals("2", text(main, R.id.loops));
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        // A change while a run is going gives the delayExpRunning toast, and only program 3's 2
        // loops fire.
        pick((Spinner) main.findViewById(R.id.mProgram), 0);
        assertEquals(main.getString(R.string.delayExpRunning), ShadowToast.getTextOfLatestToast());
        Camera.idle(10000);
        assertEquals(2, shots(camera));
    }

    @Test
    public void leavingTheAppEndsARunAndATimedExposure() throws IOException {
        Camera camera = connectedWith(EXP);
        MainActivity main = main();
        LocationTest.tasks("com.brileria.ppa");
        pick((Spinner) main.findViewById(R.id.mProgram), 3);
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        Camera.idle(500);
        // Pausing and stopping the activity during the run leaves AT+PIO20 as the last write, the
        // same write a cancel leaves in the last test.
        camera.controller.pause().stop();
        Camera.idle(300);
        assertEquals("AT+PIO20", camera.writes.get(camera.writes.size() - 1));
        camera.controller.restart().resume();
        // Program 3 has no delay, so the touch fires at once: one shot from before the stop plus
        // this one gives 2.
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        assertEquals(2, shots(camera));
        main.findViewById(R.id.cancelTimer).performClick();

        // Two increase steps set a timed exposure. The shutter is pressed for 100 ms and released,
        // and the exposure is still running when the activity stops.
        main.findViewById(R.id.ibtIncrease).performClick();
        main.findViewById(R.id.ibtIncrease).performClick();
        BluetoothTest.touch(main.findViewById(R.id.shutterButton), MotionEvent.ACTION_DOWN);
        Camera.idle(100);
        BluetoothTest.touch(main.findViewById(R.id.shutterButton), MotionEvent.ACTION_UP);
        Camera.idle(400);
        camera.writes.clear();
        // The log is cleared first, so the AT+PIO31 found after the stop must come from the stop
        // itself.
        camera.controller.pause().stop();
        Camera.idle(300);
        assertTrue(camera.writes.contains("AT+PIO31"));
        camera.controller.restart().resume();
        // After resuming, a new shutter press makes AT+PIO30 the newest write again.
        BluetoothTest.touch(main.findViewById(R.id.shutterButton), MotionEvent.ACTION_DOWN);
        assertEquals("AT+PIO30", camera.writes.get(camera.writes.size() - 1));
    }

    @Test
    public void spaceNotLongerThanExposureIsRefusedAndCancelStopsTheRun() throws IOException {
        Camera camera = connectedWith(EXP);
        MainActivity main = main();
        // Program 2's 1 s space equals its 1 s exposure, so the touch is refused with a toast and
        // nothing fires.
        pick((Spinner) main.findViewById(R.id.mProgram), 2);
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        assertEquals(main.getString(R.string.spTimeShortThanExptime), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shots(camera));

        pick((Spinner) main.findViewById(R.id.mProgram), 3);
        BluetoothTest.touch(main.findViewById(R.id.ibtTimer), MotionEvent.ACTION_DOWN);
        Camera.idle(500);
        // A cancel at 0.5 s leaves only the first shot and AT+PIO20 as the last write. The loop
        // counter still shows 2.
        main.findViewById(R.id.cancelTimer).performClick();
        Camera.idle(10000);
        assertEquals(1, shots(camera));
        assertEquals("AT+PIO20", camera.writes.get(camera.writes.size() - 1));
        assertEquals("2", text(main, R.id.loops));
    }
}
