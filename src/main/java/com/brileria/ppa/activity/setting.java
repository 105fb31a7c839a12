/*
 * Settings screen for the programs kept in MainActivity. It edits entry crt of
 * MainActivity.listExp, writes every program to exp.txt, and exports the point.txt and track.txt
 * recorders as KML files. onCreate reads the current index, finds the views, fills ten time and
 * go-to spinners, sets them from the chosen entry, and starts a thread that ticks a clock through
 * mHandler. Spinner and button callbacks write straight into the shared MainActivity lists, so the
 * in-memory entry changes before anything is saved. btnSave and program switching both pass
 * through checkInput first.
 */
package com.brileria.ppa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brileria.ppa.PrivacyActivity;
import com.brileria.ppa.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class setting extends AppCompatActivity {
    /**
     * Labels for the hour spinners, "00" to "24". Each label's index equals its number, so a
     * spinner position can be stored as the value itself.
     */
    private final List<String> listH = new ArrayList<>();
    /**
     * Labels "00" to "60" for the minute spinners, built the same way so that position equals
     * value.
     */
    private final List<String> listM = new ArrayList<>();
    private final List<String> listS = new ArrayList<>();
    /**
     * Go-to choices: a "none" entry at position 0, then the program names. Position k therefore
     * refers to program index k-1.
     */
    private final List<String> listGoTo = new ArrayList<>();
    /**
     * Loop count for program crt, kept here so the increase and decrease buttons can step it. It
     * is copied into listExp after every change.
     */
    private int mLoops;
    /**
     * Index into MainActivity.listExp and MainActivity.listPrograms of the program being edited.
     * The program spinner changes it.
     */
    private int crt;
    private EditText editLoops;
    private TextView editName;

    private Context mContextSet;
    private ImageButton ibtModify;
    private ImageButton ibtOK;
    private Spinner expProgram;
    private Spinner spDlH;
    private Spinner spDlM;
    private Spinner spDlS;
    private Spinner spSpH;
    private Spinner spSpM;
    private Spinner spSpS;
    private Spinner spExH;
    private Spinner spExM;
    private Spinner spExS;
    private Spinner spGoTo;

    private TextView digiClock;

    private CheckBox resetPoint;
    private CheckBox resetTrack;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the UI thread. TimeThread uses it to reach digiClock, because it
     * cannot touch views itself.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1, which TimeThread sends, refreshes the clock. Any other message is
            // ignored.
            if (msg.what == 1) {
                CharSequence now = DateFormat.format("HH:mm:ss", System.currentTimeMillis());
                digiClock.setText(now);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Registers the screen in PrivacyActivity.Activitys; onDestroy removes it again.
        PrivacyActivity.Activitys.add(this);
        mContextSet = this;
        // Reads the program index once at start-up. Later switches change only crt, since this
        // class never writes currentPro.
        crt = MainActivity.currentPro;
        mLoops = MainActivity.listExp.get(crt).getLoops();

        // initView must come first, because it assigns editLoops, which the next line fills.
        initView();
        editLoops.setText(String.valueOf(mLoops));
        // initSpinners finds and fills the spinners that setSpinnersDefault then positions, so
        // these two calls must stay in this order.
        initSpinners();
        setSpinnersDefault();
        new TimeThread().start();
        verifyStoragePermissions(this);
    }

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together under request code 1, but only the write permission
     * is checked.
     */
    private static final String[] PERMISSIONS_STORAGE
            = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Checks if the app has permission to write to device storage
     *
     * @param activity the activity that asks for the permission
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Prompts only when write access is missing. The answer arrives later through the
            // activity's permission callback, not here.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the views this class keeps in fields and gives the eight buttons one shared touch
     * listener. It also sets the rule that commits a typed loop count.
     */
    private void initView() {
        ButtonListener_set mButtonListener = new ButtonListener_set();
        ImageButton ibtCloseSettings = findViewById(R.id.ibtCloseSettings);
        Button btnSave = findViewById(R.id.btnSave);
        Button savePoint = findViewById(R.id.savePoint);
        Button saveTrack = findViewById(R.id.saveTrack);

        ibtModify = findViewById(R.id.ibtModify);
        editName = findViewById(R.id.editName);
        expProgram = findViewById(R.id.spExpProgram);
        editLoops = findViewById(R.id.editLoops);

        ibtOK = findViewById(R.id.ibtOK);
        digiClock = findViewById(R.id.timeDisplay);
        resetPoint = findViewById(R.id.resetPoint);
        resetTrack = findViewById(R.id.resetTrack);

        ibtCloseSettings.setOnTouchListener(mButtonListener);
        btnSave.setOnTouchListener(mButtonListener);
        ibtModify.setOnTouchListener(mButtonListener);
        ibtOK.setOnTouchListener(mButtonListener);
        savePoint.setOnTouchListener(mButtonListener);
        saveTrack.setOnTouchListener(mButtonListener);
        findViewById(R.id.ibtIncrease).setOnTouchListener(mButtonListener);
        findViewById(R.id.ibtDecrease).setOnTouchListener(mButtonListener);

        editLoops.setOnEditorActionListener((v, actionId, event) -> {
            String numS;

            // && binds tighter than ||, so this accepts either the IME search action or an Enter
            // key-down event. A null event only passes through the search action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // the user is done typing.
                // hide the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        editLoops.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // requireNonNull turns a missing input service into a NullPointerException instead
                // of a silent skip.
                Objects.requireNonNull(inputManager).hideSoftInputFromWindow(editLoops.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                numS = editLoops.getText().toString().trim();
                // Empty input counts as 1. Any other value is parsed and capped at 10000, so 25000
                // becomes 10000, and the capped text is what gets stored. The field takes digits
                // only, so a number it cannot parse is past the int range and over the cap too.
                if (numS.isEmpty() || numS.equals("1")) {
                    mLoops = 1;
                    editLoops.setText("1");
                } else {
                    try {
                        mLoops = Integer.parseInt(numS);
                    } catch (NumberFormatException e) {
                        mLoops = 10000;
                    }
                    if (mLoops > 10000) mLoops = 10000;
                    editLoops.setText(String.valueOf(mLoops));
                }
                // clear focus
                editLoops.clearFocus();
                // The normalised text, not mLoops, goes to setLoops, so listExp receives the same
                // string the field shows.
                MainActivity.listExp.get(crt).setLoops(editLoops.getText().toString());
                // consume and discard
                return true;
            }
            // Other editor actions return false and are left to the default handling.
            return false;
        });
    }

    /**
     * The step grows with the count. For example, 5 becomes 6, 50 becomes 55, 200 becomes 210 and
     * 600 becomes 650. Each test reads mLoops after the tests above it have run.
     */
    private void loopsIncrease(){
        if (mLoops < 20) mLoops += 1;
        if (20 <= mLoops && mLoops < 100) mLoops += 5;
        if (100 <= mLoops && mLoops < 500) mLoops += 10;
        if (500 <= mLoops) mLoops += 50;
        editLoops.setText(String.valueOf(mLoops));
        // Copies the new count into listExp at once, so a later checkInput sees it.
        MainActivity.listExp.get(crt).setLoops(String.valueOf(mLoops));
    }

    /**
     * Mirrors the increase steps with shifted bounds. For example, 30 becomes 25, 25 becomes 24,
     * 200 becomes 190 and 600 becomes 550. A value of 0 or below is set to 0 and stays there.
     */
    private void loopsDecrease(){
        if (mLoops < 1) mLoops = 0;
        if (0 < mLoops && mLoops <= 25) mLoops -= 1;
        if (25 < mLoops && mLoops <= 110) mLoops -= 5;
        if (110 < mLoops && mLoops < 550) mLoops -= 10;
        if (550 <= mLoops) mLoops -= 50;
        editLoops.setText(String.valueOf(mLoops));
        MainActivity.listExp.get(crt).setLoops(String.valueOf(mLoops));
    }

    /**
     * Builds the label lists, then gives each spinner an adapter and a listener. Each listener
     * stores the selected position as a string into entry crt, so a selection takes effect before
     * any save.
     */
    private void initSpinners() {
        // 时分秒
        for (int i = 0; i < 10; i++) listH.add("0" + i);
        // 0 to 9 were padded above; 10 to 24 are added plainly, giving 25 hour labels.
        for (int i = 10; i < 25; i++) listH.add(String.valueOf(i));
        for (int i = 0; i < 10; i++) {
            listM.add("0" + i);
            listS.add("0" + i);
        }
        // Adds 10 to 60, giving 61 labels in both listM and listS.
        for (int i = 10; i < 61; i++) {
            listM.add(String.valueOf(i));
            listS.add(String.valueOf(i));
        }
        listGoTo.add(getString(R.string.noneGoTo));
        // Takes a snapshot of the names when the screen opens. A rename done with ibtOK does not
        // reach this list.
        listGoTo.addAll(MainActivity.listPrograms);

        Spinner spPrograms = findViewById(R.id.spExpProgram);
        // This adapter wraps MainActivity.listPrograms itself, so its position matches the index
        // used in listExp.
        ArrayAdapter<String> adapterPrograms = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, MainActivity.listPrograms);
        spPrograms.setAdapter(adapterPrograms);
        // Opens on the current program, so the first selection event does not switch crt.
        spPrograms.setSelection(crt);
        spPrograms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A switch is allowed only if the program being left passes checkInput. Otherwise
                // the toast appears and the spinner snaps back to crt.
                if (position != crt){
                    if(!checkInput()){
                        Toast.makeText(mContextSet, getString(R.string.settingSaveErr), Toast.LENGTH_LONG).show();
                        spPrograms.setSelection(crt);
                    } else{
                        // The visible loop text is stored for the old program before crt moves, so
                        // an uncommitted edit in the field is not lost.
                        MainActivity.listExp.get(crt).setLoops(editLoops.getText().toString());
                        crt = position;
                        mLoops = MainActivity.listExp.get(crt).getLoops();
                        editLoops.setText(String.valueOf(mLoops));
                    }
                }
                // Runs after a switch, after a refused switch and when nothing changed. In each
                // case the ten spinners show entry crt. It relies on spDlH and the other spinners,
                // which this method assigns further down.
                setSpinnersDefault();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDlH = findViewById(R.id.spDelayH);
        ArrayAdapter<String> adapterDeH = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listH);
        spDlH.setAdapter(adapterDeH);
        spDlH.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position, which equals the hour by the way listH is built. For
                // example, position 7, labelled "07", stores "7".
                MainActivity.listExp.get(crt).setDlH(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDlM = findViewById(R.id.spDelayM);
        ArrayAdapter<String> adapterDeM = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listM);
        spDlM.setAdapter(adapterDeM);
        spDlM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setDlM(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDlS = findViewById(R.id.spDelayS);
        ArrayAdapter<String> adapterDeS = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listS);
        spDlS.setAdapter(adapterDeS);
        spDlS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setDlS(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spSpH = findViewById(R.id.spSpaceH);
        ArrayAdapter<String> adapterSpH = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listH);
        spSpH.setAdapter(adapterSpH);
        spSpH.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setSpH(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spSpM = findViewById(R.id.spSpaceM);
        ArrayAdapter<String> adapterSpM = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listM);
        spSpM.setAdapter(adapterSpM);
        spSpM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setSpM(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spSpS = findViewById(R.id.spSpaceS);
        ArrayAdapter<String> adapterSpS = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listS);
        spSpS.setAdapter(adapterSpS);
        spSpS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setSpS(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spExH = findViewById(R.id.spExpTimeH);
        ArrayAdapter<String> adapterExH = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listH);
        spExH.setAdapter(adapterExH);
        spExH.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setExH(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spExM = findViewById(R.id.spExpTimeM);
        ArrayAdapter<String> adapterExM = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listM);
        spExM.setAdapter(adapterExM);
        spExM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setExM(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spExS = findViewById(R.id.spExpTimeS);
        ArrayAdapter<String> adapterExS = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listS);
        spExS.setAdapter(adapterExS);
        spExS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.listExp.get(crt).setExS(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spGoTo = findViewById(R.id.spGoTo);
        ArrayAdapter<String> adapterGoTo = new ArrayAdapter<>(setting.this, android.R.layout.simple_spinner_item, listGoTo);
        spGoTo.setAdapter(adapterGoTo);
        spGoTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position in listGoTo, so 0 is the "none" entry and 3 names
                // listPrograms index 2.
                MainActivity.listExp.get(crt).setGoToId(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Selects the stored values of entry crt in the ten spinners. The selections fire their
     * listeners, which write the same values back into the entry.
     */
    private void setSpinnersDefault(){
        spDlH.setSelection(MainActivity.listExp.get(crt).getDlH(),true);
        spDlM.setSelection(MainActivity.listExp.get(crt).getDlM(),true);
        spDlS.setSelection(MainActivity.listExp.get(crt).getDlS(),true);
        spSpH.setSelection(MainActivity.listExp.get(crt).getSpH(),true);
        spSpM.setSelection(MainActivity.listExp.get(crt).getSpM(),true);
        spSpS.setSelection(MainActivity.listExp.get(crt).getSpS(),true);
        spExH.setSelection(MainActivity.listExp.get(crt).getExH(),true);
        spExM.setSelection(MainActivity.listExp.get(crt).getExM(),true);
        spExS.setSelection(MainActivity.listExp.get(crt).getExS(),true);
        spGoTo.setSelection(MainActivity.listExp.get(crt).getGoToId(),true);
    }

    /**
     * Accepts any program with at most one loop. Otherwise the Ex total must be strictly below the
     * Sp total, each weighted 3600, 60 and 1. For example, ExM 1 and ExS 30 give 90, which passes
     * against SpM 2, worth 120. Equal totals fail.
     */
    private boolean checkInput(){
        // Reads the stored loop count, not the field, so a typed but uncommitted value is not what
        // gets checked.
        if (MainActivity.listExp.get(crt).getLoops() <= 1)
            return true;
        return MainActivity.listExp.get(crt).getExH() * 3600 + MainActivity.listExp.get(crt).getExM() * 60 + MainActivity.listExp.get(crt).getExS()
                < MainActivity.listExp.get(crt).getSpH() * 3600 + MainActivity.listExp.get(crt).getSpM() * 60 + MainActivity.listExp.get(crt).getSpS();
    }

    // 保存实验
    private void saveExp() {
        FileOutputStream outStream;
        OutputStreamWriter writer;
        try {
            // The loop count in the field is stored first so the file matches what is shown; a
            // refused count leaves exp.txt as it was.
            MainActivity.listExp.get(crt).setLoops(editLoops.getText().toString());
            // MODE_PRIVATE replaces any earlier exp.txt in app-private storage.
            outStream = openFileOutput("exp.txt", Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
            // Line one holds the program names joined by commas, with no comma after the last
            // name.
            for (int i = 0; i < MainActivity.listPrograms.size() - 1; i++) {
                writer.write(MainActivity.listPrograms.get(i));
                writer.write(",");
            }
            writer.write(MainActivity.listPrograms.get(MainActivity.listPrograms.size() - 1));

            writer.write("\r\n");
            // One CRLF-ended line of twelve comma-separated fields per program: the id, the loops,
            // then the Dl, Sp and Ex hour, minute and second values, then the go-to position. The
            // last entry follows below without a line break.
            for (int i = 0; i < MainActivity.listExp.size() - 1; i++) {
                writer.write(MainActivity.listExp.get(i).getId() + "," + MainActivity.listExp.get(i).getLoops() + "," + MainActivity.listExp.get(i).getDlH()
                        + "," + MainActivity.listExp.get(i).getDlM() + "," + MainActivity.listExp.get(i).getDlS()
                        + "," + MainActivity.listExp.get(i).getSpH() + "," + MainActivity.listExp.get(i).getSpM() + "," + MainActivity.listExp.get(i).getSpS()
                        + "," + MainActivity.listExp.get(i).getExH() + "," + MainActivity.listExp.get(i).getExM() + "," + MainActivity.listExp.get(i).getExS() + ","
                        + MainActivity.listExp.get(i).getGoToId() + "\r\n");
            }
            // Indexing with size - 1 needs listPrograms and listExp to be non-empty. An empty list
            // throws here and lands in the toast in the catch block.
            int i = MainActivity.listExp.size() - 1;
            writer.write(MainActivity.listExp.get(i).getId() + "," + MainActivity.listExp.get(i).getLoops() + "," + MainActivity.listExp.get(i).getDlH()
                    + "," + MainActivity.listExp.get(i).getDlM() + "," + MainActivity.listExp.get(i).getDlS()
                    + "," + MainActivity.listExp.get(i).getSpH() + "," + MainActivity.listExp.get(i).getSpM() + "," + MainActivity.listExp.get(i).getSpS()
                    + "," + MainActivity.listExp.get(i).getExH() + "," + MainActivity.listExp.get(i).getExM() + "," + MainActivity.listExp.get(i).getExS() + ","
                    + MainActivity.listExp.get(i).getGoToId());
            writer.close();
            outStream.close();
            // Set only after both streams have closed without an exception.
            MainActivity.paraSaved = true;
            Toast.makeText(mContextSet, getString(R.string.successWrite), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContextSet, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void savePoint() {
        // Timestamps to the second, so the file name carries 14 digits after "PraziP". Two exports
        // in the same second produce the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        File fOut = new File(myFolder(), "PraziP" + str + ".kml");
        // copyFile returns 0 when the recorder holds too little data, 1 on success, 2 when a file
        // is not found and 3 on another I/O error.
        int testFile = copyFile("point.txt", fOut);
        switch (testFile){
            case 0 : {
                Toast.makeText(mContextSet, getString(R.string.noPointRecorder), Toast.LENGTH_SHORT).show();
                break;
            }
            case 1 : {
                Toast.makeText(mContextSet, getString(R.string.pointfilesaved), Toast.LENGTH_SHORT).show();
                // The recorder is emptied only after a successful copy, and only when the checkbox
                // is ticked.
                if (resetPoint.isChecked()) {
                    if (resetRecorder("point.txt"))
                        Toast.makeText(mContextSet, getString(R.string.pointreseted), Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(mContextSet, getString(R.string.failureToDelete), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // For codes 2 and 3, copyFile has already shown the exception text. This adds the
            // generic failure message.
            case 2 :
            case 3 : Toast.makeText(mContextSet, getString(R.string.failureToWrite), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Works like savePoint for track.txt, with the prefix "PraziT". It also toasts the raw
     * timestamp before copying.
     */
    private void saveTrack() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        File fOut = new File(myFolder(), "PraziT" + str + ".kml");
        Toast.makeText(mContextSet, str, Toast.LENGTH_SHORT).show();
        int testFile = copyFile("track.txt", fOut);
        switch (testFile){
            case 0: {
                Toast.makeText(mContextSet, getString(R.string.noTrackRecorder), Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                Toast.makeText(mContextSet, getString(R.string.trackfilesaved), Toast.LENGTH_SHORT).show();
                if(resetTrack.isChecked()) {
                    if (resetRecorder("track.txt"))
                        Toast.makeText(mContextSet, getString(R.string.trackreseted), Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(mContextSet, getString(R.string.failureToDelete), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 2 :
            case 3 : Toast.makeText(mContextSet, getString(R.string.failureToWrite), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Wraps the recorder's lines in a KML header and footer and writes the result to fOut as
     * UTF-8. readLine drops the line breaks, so the lines are joined without separators.
     */
    private int copyFile(String fIn, File fOut){
        FileInputStream inStream;
        FileOutputStream outStream;
        InputStreamReader reader;
        BufferedReader bufReader;
        OutputStreamWriter writer;
        String line;
        try {
            inStream = openFileInput(fIn);
            // available() below 10 bytes counts as an empty recorder. No output file is created in
            // that case.
            if(inStream.available() < 10) {
                inStream.close();
                return 0;
            }
            reader = new InputStreamReader(inStream, StandardCharsets.UTF_8);
            bufReader = new BufferedReader(reader);
            // FileOutputStream creates or truncates fOut. If it cannot be opened, the error also
            // lands in the FileNotFoundException branch and returns 2.
            outStream = new FileOutputStream(fOut);
            writer = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
            writer.write("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");

            while ((line = bufReader.readLine()) != null) {
                writer.write(line);
            }
            writer.write("</Document></kml>");
            reader.close();
            inStream.close();
            writer.close();
            outStream.close();
            return 1;
        }
        catch (FileNotFoundException fileNotFoundException) {
            Toast.makeText(this, fileNotFoundException.toString(), Toast.LENGTH_SHORT).show();
            return 2;
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            return 3;
        }
    }

    /**
     * Reset recorder, including point & track.
     */
    private boolean resetRecorder(String fName) {
        FileOutputStream outSteam;
        try {
            // Opening in MODE_PRIVATE truncates the file. Writing zero bytes then leaves it empty
            // rather than deleted.
            outSteam = openFileOutput(fName, Context.MODE_PRIVATE);
            byte[] buf = "".getBytes();
            outSteam.write(buf);
            outSteam.close();
            // The success toast depends on the exact name. Any other file name is emptied without
            // a message.
            if (fName.equals("point.txt")) {
                Toast.makeText(this, getResources().getString(R.string.resetpoint), Toast.LENGTH_SHORT).show();
            }
            if (fName.equals("track.txt")) {
                Toast.makeText(this, getResources().getString(R.string.resettrack), Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException fileNotFoundException) {
            Toast.makeText(this, getResources().getString(R.string.failureToWrite), Toast.LENGTH_SHORT).show();
            return false;
        } catch (IOException ioException) {
            Toast.makeText(this, getResources().getString(R.string.noRight), Toast.LENGTH_SHORT).show();
            return false;
        }
        // true tells savePoint and saveTrack to show their own confirmation as well, so a reset
        // shows two toasts.
        return true;
    }

    private File myFolder() {
        // mkdir creates just this one folder under the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), "001-ppa");
        if (!file.exists()) {
            // When the folder cannot be made, exports go straight to the storage root instead.
            if (!file.mkdir())
                return Environment.getExternalStorageDirectory();
        }
        return file;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. TimeThread also stops, since its loop checks
        // isDestroyed.
        PrivacyActivity.Activitys.remove(this);
    }

    private void CloseSettings() {
        setting.this.finish();
    }

    // 数字时钟
    class TimeThread extends Thread {
        /**
         * Sends message 1 to mHandler about once a second, so the clock shows HH:mm:ss with
         * one-second resolution, until the screen is destroyed.
         */
        @Override
        public void run() {
            do {
                try {
                    // Sleeps before sending, so the clock stays blank for about the first second.
                    // An interrupt is printed, and the loop goes on.
                    Thread.sleep(1000);
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!isDestroyed());
        }
    }

    /**
     * Each action runs on ACTION_DOWN only. onTouch returns false, so the views still receive the
     * rest of the gesture.
     */
    class ButtonListener_set implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.ibtCloseSettings://close the settings screen
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        CloseSettings();
                    }
                    break;
                case R.id.ibtModify:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Hides the program spinner and shows editName, filled with the current
                        // program name, together with the OK button.
                        ibtModify.setVisibility(View.INVISIBLE);
                        editName.setText(MainActivity.listPrograms.get(crt));
                        expProgram.setVisibility(View.INVISIBLE);
                        editName.setVisibility(View.VISIBLE);
                        ibtOK.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ibtOK:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Writes the edited text into listPrograms at crt. The name reaches
                        // exp.txt only on the next save.
                        MainActivity.listPrograms.set(crt,String.valueOf(editName.getText()));
                        editName.setVisibility(View.INVISIBLE);
                        expProgram.setVisibility(View.VISIBLE);
                        ibtOK.setVisibility(View.INVISIBLE);
                        ibtModify.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ibtIncrease: {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        loopsIncrease();
                    }
                    break;
                }
                case R.id.ibtDecrease: {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        loopsDecrease();
                    }
                    break;
                }
                case R.id.btnSave: {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Saving needs the same check as switching programs. A failure shows
                        // settingSaveErr, and exp.txt is not touched.
                        if (checkInput())
                            saveExp();
                        else
                            Toast.makeText(mContextSet, getString(R.string.settingSaveErr), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.savePoint: {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        savePoint();
                    }
                    break;
                }
                case R.id.saveTrack: {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        saveTrack();
                    }
                    break;
                }
            }
            return false;
        }
    }

}
