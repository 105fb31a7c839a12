/*
 * Runs the main screen of a remote shutter that drives a Bluetooth device through
 * BluetoothController by writing short AT+PIO command strings. Touches, spinners and a text field
 * choose among three ways to shoot: a held or fixed-time bulb exposure, a program run of delay,
 * loops, space and exposure counted by CountDownTimers, and named programs read from exp.txt that
 * can chain by goTo id. A location client feeds fixes, converted to WGS-84, into NMEA sentences
 * sent to the device and into placemark records appended to point.txt and track.txt. MsgReceiver
 * brings scan results, link changes and device messages back from the Bluetooth side. Preferences
 * keep the bound address and the toggles across launches, and onCreate must bind the views first
 * because every later init step writes to them.
 */
package com.brileria.ppa.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.brileria.ppa.PrivacyActivity;
import com.brileria.ppa.R;
import com.brileria.ppa.adapter.DeviceAdapter;
import com.brileria.ppa.entity.EntityDevice;
import com.brileria.ppa.service.BLEService;
import com.brileria.ppa.utils.BluetoothController;
import com.brileria.ppa.utils.expProgram;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registers this activity in the shared list that exit() walks to finish every open
        // screen; onDestroy removes it again.
        PrivacyActivity.Activitys.add(this);

        super.onCreate(savedInstanceState);
        // getPreferences gives a file private to this activity; it must be set before initData,
        // initSettings and the click handlers read the bound address or the toggles.
        sharedPref = MainActivity.this.getPreferences(Context.MODE_PRIVATE);

        setContentView(R.layout.activity_main);

        mContext = getApplicationContext();
        // The init steps run in a fixed order: initExpProgram fills the program spinner bound
        // here, initData must load the saved address before connectToCamera reads it, and
        // registerReceiver must come before connectToCamera so the scan results it triggers are
        // caught.
        initView();
        initExpProgram();
        initSound();
        addListener();
        initSettings();
        initData();
        initService();
        registerReceiver();
        connectToCamera();
        checkVersion();
    }

    private void ShowFullPrivacy(){
        // finish() takes this screen off the back stack before PrivacyActivity opens with the
        // extra v set to 1.
        finish();

        Intent intent = new Intent();
        intent.setClass(this, PrivacyActivity.class);
        intent.putExtra("v",1);
        this.startActivity(intent);
    }

    /**
     * Tears down what this screen owns, saves the toggles, finishes every activity in the shared
     * list and ends the process with System.exit(0). The back key and the acknowledge button after
     * a binding change both end here, so a new binding is picked up by the next onCreate.
     */
    private void exit() {

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (mSdp != null) {
            mSdp.release();
        }

        destroyLocation();

        BluetoothController.getInstance().disConnect();
        saveSettings();

        for (Activity activity : PrivacyActivity.Activitys) {
            activity.finish();
        }
        System.exit(0);
    }
    /**
     * Reads the installed version name and code into fields; a lookup failure leaves them
     * unchanged and only prints the stack trace.
     */
    private void checkVersion() {

        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds one SoundPool of up to four streams and loads each clip; the ids go into static
     * fields, and most play calls here skip a clip whose id is 0.
     */
    private void initSound() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        soundPool = new SoundPool.Builder();
        soundPool.setAudioAttributes(audioAttributes);
        soundPool.setMaxStreams(4);
        mSdp = soundPool.build();
        sdFocus = mSdp.load(MainActivity.this, R.raw.s_focus, 1);
        sdShutterOp = mSdp.load(MainActivity.this, R.raw.shutter_open, 1);
        sdShutterCl = mSdp.load(MainActivity.this, R.raw.shutter_close, 1);

        sdWorn = mSdp.load(MainActivity.this,R.raw.s_rong,1);
        sdOnOff = mSdp.load(MainActivity.this,R.raw.s_onoff,1);
        sdDee = mSdp.load(MainActivity.this,R.raw.s_deee,1);
        sdBee = mSdp.load(MainActivity.this,R.raw.s_bee,1);
        sdAlarm = mSdp.load(mContext, R.raw.s_alarm, 1);
    }

    private void initView() {

        // mC00 is the resource text that showCc puts in the connection view here, again when a new
        // scan starts and when discovery finishes.
        mC00 = getResources().getString(R.string.c00);

        // listPrograms is static, so these defaults are added only while it is still empty;
        // initExpProgram then replaces it with the names from the program data, a list that is not
        // empty on a later create.
        if (listPrograms.isEmpty()) {
            listPrograms.add("延时");
            listPrograms.add("星轨");
            listPrograms.add("鲜花");
            listPrograms.add("自定义1");
            listPrograms.add("自定义2");
            listPrograms.add("自定义3");
            listPrograms.add("自定义4");
            listPrograms.add("自定义5");
            listPrograms.add("自定义6");
            listPrograms.add("自定义7");
        }
        // Twenty loop choices: 1 to 10, then ten larger steps from 15 up to 5000.
        if (listLoops.isEmpty()) {
            for (int i = 1; i <= 10; i++) {
                String s = String.valueOf(i);
                listLoops.add(s);
            }
            listLoops.add("15");
            listLoops.add("20");
            listLoops.add("30");
            listLoops.add("50");
            listLoops.add("100");
            listLoops.add("200");
            listLoops.add("500");
            listLoops.add("1000");
            listLoops.add("2000");
            listLoops.add("5000");
        }

        // The position in this list is the crtND index used by the switch cases in NDFilter and in
        // the Enter handler, and by ndFactor, so the order must stay in step with them.
        if (listND.isEmpty()) {
            listND.add("ND0(No)");
            listND.add("ND2(0.3)");
            listND.add("ND4(0.6)");
            listND.add("ND8(0.9)");
            listND.add("ND16(1.2)");
            listND.add("ND32(1.5)");
            listND.add("ND64(1.8)");
            listND.add("ND128(2.1)");
            listND.add("ND256(2.4)");
            listND.add("ND500(2.7)");
            listND.add("ND1000(3.0)");
            listND.add("ND2000(3.3)");
            listND.add("ND3200(4.5)");
            listND.add("ND1000K(6.0)");

        }


        ImageButton btnHelp = (ImageButton) findViewById(R.id.ibtHelp);
        ImageButton btnSettings = (ImageButton) findViewById(R.id.ibtSettings);
        iKnow = (Button) findViewById(R.id.bt_iKnow);
        plzReboot = (TextView) findViewById(R.id.plz_Reboot);
        swGPS = (Switch) findViewById(R.id.swGPS);
        connection = (TextView) findViewById(R.id.connection);

        swPoint = (Switch) findViewById(R.id.swPoint);
        swTrack = (Switch) findViewById(R.id.swTrack);
        ibtFocus = (ImageButton) findViewById(R.id.focusButton);
        ibtShutter = (ImageButton) findViewById(R.id.shutterButton);
        ibtBinding = (ImageButton) findViewById(R.id.camera);
        ibtTimer = (ImageButton) findViewById(R.id.ibtTimer);
        ImageButton btnCancelTimer = (ImageButton) findViewById(R.id.cancelTimer);
        ibtSound = (ImageButton) findViewById(R.id.ibtSound);
        ImageButton btnMobile = (ImageButton) findViewById(R.id.mobile);
        gpsLight = (ImageButton) findViewById(R.id.gpsLight);
        gpsRecView = (TextView) findViewById(R.id.gpsRecDis);
        gpsTagView = (TextView) findViewById(R.id.gpsTagDis);
        TextView privacyPolicies = findViewById(R.id.privacy_policies);

        ImageButton btnNight = (ImageButton) findViewById(R.id.ibt_night);
        ibtGPSText = (ImageButton) findViewById(R.id.ibt_GPSText);
        mLayout = (ConstraintLayout) findViewById(R.id.ll_parent);
        ImageButton btnIncrease = (ImageButton) findViewById(R.id.ibtIncrease);
        ImageButton btnDecrease = (ImageButton) findViewById(R.id.ibtDecrease);
        Spinner NDSpinner = (Spinner) findViewById(R.id.spNDFilter);
        listView = (ListView) findViewById(R.id.list_devices);
        connectedDevice = (TextView) findViewById(R.id.connectedDevice);
        crtProgram = (Spinner) findViewById(R.id.mProgram);
        showLoops = (TextView) findViewById(R.id.loops);
        showDlTime = (TextView) findViewById(R.id.tmDelay);
        showSpTime = (TextView) findViewById(R.id.tmSpace);
        showExTime = (TextView) findViewById(R.id.tmExp);
        txtExpTime = (TextView) findViewById(R.id.txtExpTime);
        txtExpTime.setTextColor(mContext.getResources().getColor(R.color.Green));
        txtExpTime.setTextSize(12);

        longExpTime = (EditText) findViewById(R.id.longExpTime);
        // The field starts with mLongExp, 0 on a fresh create, in grey; grey marks hold mode and
        // black a fixed number of seconds.
        longExpTime.setText(String.valueOf(mLongExp));
        longExpTime.setTextColor(mContext.getResources().getColor(R.color.Grey));
        showCc(mC00);
        // Restricts fractions to the form 1/N: text with a slash is cleared unless it starts with
        // 1 and its only slash sits at index 1. So 1/250 stays, while /5, 2/5, 12/5 and 1/2/ are
        // cleared. Clearing from inside onTextChanged runs the watcher again on empty text, which
        // has no slash and is left alone.
        longExpTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing while focused turns the text grey until Enter confirms a value; the flag
                // comes from the focus listener below.
                if (editTextOnFocus) {
                    longExpTime.setTextColor(mContext.getResources().getColor(R.color.Grey));
                }
                if (s.toString().contains("/")) {
                    if (s.length() == 1) {
                        longExpTime.setText("");
                    }
                    if (s.length() > 1) {
                        if (s.charAt(0) != '1') {
                            longExpTime.setText("");
                        }
                    }
                    if (s.length() > 2) {
                        if (s.toString().substring(2).contains("/")) {
                            longExpTime.setText("");
                        }
                        if (s.toString().indexOf("/") > 1) {
                            longExpTime.setText("");
                        }
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Confirms the value on the IME search action or an Enter key-down. Empty or 0 selects
        // hold mode and returns false, leaving the key unconsumed and focus in the field; a 1/N
        // fraction or a whole number sets mLongExp in seconds with the ND factor applied, then
        // clears focus and returns true.
        longExpTime.setOnEditorActionListener((v, actionId, event) -> {

            if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) { // 修改回车键功能
                // 先隐藏键盘
                ((InputMethodManager) Objects.requireNonNull(longExpTime.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(
                        longExpTime.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                String tm = longExpTime.getText().toString().trim();
                if (tm.isEmpty() || tm.equals("0")) {
                    mLongExp = 0;
                    longExpTime.setText("0");
                    longExpTime.setTextColor(mContext.getResources().getColor(R.color.Grey));
                    freeLongEsp = true;
                    return false;
                } else {

                    if (tm.contains("/")) {
                        // substring(2) relies on the watcher having kept the "1/" prefix; "1/"
                        // alone counts as 1/0, hold mode.
                        float tm2 = tm.length() > 2 ? Float.parseFloat(tm.substring(2)) : 0;
                        if (tm2 == 0) {
                            mLongExp = 0;
                            longExpTime.setText("0");
                            longExpTime.setTextColor(mContext.getResources().getColor(R.color.Grey));
                            freeLongEsp = true;
                        } else {
                            // The fraction's seconds are multiplied by the factor for crtND, the
                            // same factors NDFilter and ndFactor use. Example: 1/250 with ND1000
                            // (index 10) gives 0.004 × 1024 = 4.096, rounded below to 4 seconds;
                            // with ND8 (index 3) it gives 0.032.
                            float ff = (float) 1 / tm2;
                            switch (crtND) {
                                case 0:
                                    fffLongExp = ff;
                                    break;
                                case 1:
                                    fffLongExp = ff * 2;
                                    break;
                                case 2:
                                    fffLongExp = ff * 4;
                                    break;
                                case 3:
                                    fffLongExp = ff * 8;
                                    break;
                                case 4:
                                    fffLongExp = ff * 16;
                                    break;
                                case 5:
                                    fffLongExp = ff * 32;
                                    break;
                                case 6:
                                    fffLongExp = ff * 64;
                                    break;
                                case 7:
                                    fffLongExp = ff * 128;
                                    break;
                                case 8:
                                    fffLongExp = ff * 256;
                                    break;
                                case 9:
                                    fffLongExp = ff * 512;
                                    break;
                                case 10:
                                    fffLongExp = ff * 1024;
                                    break;
                                case 11:
                                    fffLongExp = ff * 2048;
                                    break;
                                case 12:
                                    fffLongExp = ff * 32000;
                                    break;
                                case 13:
                                    fffLongExp = ff * 1000000;
                                    break;
                            }

                            // A result under one second cannot be held as whole seconds, so the
                            // field shows its reciprocal instead: 0.032 becomes 1/31, as 1/0.032 =
                            // 31.25 rounds to 31. A toast warns and hold mode stays on with
                            // mLongExp 0.
                            if (fffLongExp < 1) {
                                mLongExp = 0;
                                longExpTime.setTextColor(mContext.getResources().getColor(R.color.Grey));
                                longExpTime.setText("1/" + Math.round((float) 1 / fffLongExp));
                                Toast.makeText(mContext, getResources().getString(R.string.tooShort), Toast.LENGTH_LONG).show();
                                freeLongEsp = true;
                            } else {
                                mLongExp = Math.round(fffLongExp);
                                longExpTime.setText(String.valueOf(mLongExp));
                                longExpTime.setTextColor(mContext.getResources().getColor(R.color.Black));
                                freeLongEsp = false;
                            }
                        }
                    } else {
                        // A whole number is the exposure without a filter; NDFilter multiplies it
                        // by the chosen factor and writes the result back, so 30 with ND8 becomes
                        // 240.
                        mLongExp = Integer.parseInt(tm);
                        NDFilter();
                        longExpTime.setTextColor(mContext.getResources().getColor(R.color.Black));
                        freeLongEsp = false;
                    }
                    longExpTime.clearFocus();
                }

                return true;
            }

            return false;
        });
        longExpTime.setOnFocusChangeListener((v, hasFocus) -> editTextOnFocus = hasFocus);
        // One click listener serves the plain tap targets; the shutter, focus, timer, mobile and
        // acknowledge buttons use the touch listener because most of them act separately on press
        // and on release.
        OnClickListener listener = new OnClickListener();
        btnHelp.setOnClickListener(listener);
        btnSettings.setOnClickListener(listener);

        ibtBinding.setOnClickListener(listener);

        btnCancelTimer.setOnClickListener(listener);

        ibtSound.setOnClickListener(listener);
        btnNight.setOnClickListener(listener);
        ibtGPSText.setOnClickListener(listener);

        swGPS.setOnClickListener(listener);
        swPoint.setOnClickListener(listener);
        swTrack.setOnClickListener(listener);

        btnIncrease.setOnClickListener(listener);
        btnDecrease.setOnClickListener(listener);
        privacyPolicies.setOnClickListener(listener);

        ButtonListener buttonListener = new ButtonListener();
        ibtTimer.setOnTouchListener(buttonListener);
        ibtFocus.setOnTouchListener(buttonListener);
        ibtShutter.setOnTouchListener(buttonListener);
        btnMobile.setOnTouchListener(buttonListener);
        iKnow.setOnTouchListener(buttonListener);


        ArrayAdapter<String> storageAdapter = new ArrayAdapter<>(
                mContext,
                android.R.layout.simple_spinner_item, listPrograms
        );
        crtProgram.setAdapter(storageAdapter);

        // Choosing a program loads its times through refreshTimer. While onGoing is set the choice
        // is ignored altogether; while a run is active it is reverted with a toast.
        crtProgram.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (!onGoing) {
                    if (!timerOn) {
                        currentPro = position;
                        refreshTimer(currentPro);
                    } else {
                        Toast.makeText(mContext, getString(R.string.delayExpRunning), Toast.LENGTH_SHORT).show();
                        crtProgram.setSelection(currentPro, true);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<String> NDAdapter = new ArrayAdapter<>(MainActivity.this,
                R.layout.spinner_layout, listND);
        NDSpinner.setAdapter(NDAdapter);
        NDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // mLongExp holds the factor of the filter chosen before: it is taken out first,
                // so the factors of successive filters do not compound.
                mLongExp = Math.round(mLongExp / ndFactor(crtND));
                // Example: 80 seconds under ND8 (index 3) moved to ND4 (index 2) becomes 80 / 8 =
                // 10, then 10 × 4 = 40.
                crtND = position;
                NDFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * Multiplies mLongExp in place by the factor for crtND and shows the result, so each value
     * must pass through it only once: callers either give it a fresh unfiltered number or first
     * divide the old factor out. Index 0 leaves the value as it is.
     */
    private void NDFilter() {
        switch (crtND) {
            case 0:
                break;
            case 1:
                mLongExp = mLongExp * 2;
                break;
            case 2:
                mLongExp = mLongExp * 4;
                break;
            case 3:
                mLongExp = mLongExp * 8;
                break;
            case 4:
                mLongExp = mLongExp * 16;
                break;
            case 5:
                mLongExp = mLongExp * 32;
                break;
            case 6:
                mLongExp = mLongExp * 64;
                break;
            case 7:
                mLongExp = mLongExp * 128;
                break;
            case 8:
                mLongExp = mLongExp * 256;
                break;
            case 9:
                mLongExp = mLongExp * 512;
                break;
            case 10:
                mLongExp = mLongExp * 1024;
                break;
            case 11:
                mLongExp = mLongExp * 2048;
                break;
            case 12:
                mLongExp = mLongExp * 32000;
                break;
            case 13:
                mLongExp = mLongExp * 1000000;
                break;

        }
        longExpTime.setText(String.valueOf(mLongExp));
    }

    /**
     * The factor NDFilter applies for an index: 2 to the power of the index up to 11, then 32000
     * and 1000000.
     */
    private float ndFactor(int nd) {
        // Example: index 3 gives 1 << 3 = 8, index 11 gives 2048 and index 12 gives 32000.
        return nd < 12 ? 1 << nd : nd == 12 ? 32000 : 1000000;
    }

    private void showCc(String cc) {
        ((TextView) findViewById(R.id.connection)).setText(cc);
    }

    /**
     * Asks for fine and coarse location separately, each only while it is not yet granted and each
     * with its own request code; below API 23 nothing is asked.
     */
    private void checkPms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) { // 没有权限，申请权限。
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) { // 没有权限，申请权限。
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_COARSE_LOCATION);
            }
        }
    }

    /**
     * Attaches the device list to its adapter and loads the bound address. The empty default, or
     * anything shorter than 17 characters (the length of a colon-separated six-byte Bluetooth
     * address), leaves the screen asking the user to bind a camera.
     */
    private void initData() {
        adapter = new DeviceAdapter(this, list);
        listView.setAdapter(adapter);
        myDeviceAdd = sharedPref.getString(DeviceAdd, "");
        if (myDeviceAdd.length() < 17) {
            connectedDevice.setText(getResources().getString(R.string.plzBindCamera));
        }
    }

    private void initExpProgram() {

        if (!readProgram()) {
            strExp.clear();
            strExp.add(getString(R.string.expPrograms));
            strExp.add(getString(R.string.program0));
            strExp.add(getString(R.string.program1));
            strExp.add(getString(R.string.program2));
            strExp.add(getString(R.string.program3));
            strExp.add(getString(R.string.program4));
            strExp.add(getString(R.string.program5));
            strExp.add(getString(R.string.program6));
            strExp.add(getString(R.string.program7));
            strExp.add(getString(R.string.program8));

        }

        listPrograms = Arrays.asList(strExp.get(0).split(","));
        ArrayAdapter<String> storageAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, listPrograms);
        crtProgram.setAdapter(storageAdapter);
        // currentPro goes back to 0 on every load, including the reload onResume does after
        // paraSaved.
        currentPro = 0;
        listExp.clear();
        for (int i = 1; i < strExp.size(); i++) {
            String[] rp = strExp.get(i).split(",");
            // Field order: id, loops, delay hours, minutes, seconds, space hours, minutes,
            // seconds, exposure hours, minutes, seconds. Example: 1,3,0,0,5,0,0,10,0,0,2 is three
            // loops after a 5 s delay, started 10 s apart, each a 2 s exposure.
            if (rp.length == 11) {
                expProgram ep = new expProgram();
                ep.setId(rp[0]);
                ep.setLoops(rp[1]);
                ep.setDlH(rp[2]);
                ep.setDlM(rp[3]);
                ep.setDlS(rp[4]);
                ep.setSpH(rp[5]);
                ep.setSpM(rp[6]);
                ep.setSpS(rp[7]);
                ep.setExH(rp[8]);
                ep.setExM(rp[9]);
                ep.setExS(rp[10]);
                ep.setGoToId("0");
                listExp.add(ep);
            }
            if (rp.length == 12) {
                expProgram ep = new expProgram();
                ep.setId(rp[0]);
                ep.setLoops(rp[1]);
                ep.setDlH(rp[2]);
                ep.setDlM(rp[3]);
                ep.setDlS(rp[4]);
                ep.setSpH(rp[5]);
                ep.setSpM(rp[6]);
                ep.setSpS(rp[7]);
                ep.setExH(rp[8]);
                ep.setExM(rp[9]);
                ep.setExS(rp[10]);
                ep.setGoToId(rp[11]);
                listExp.add(ep);
            }
        }
        refreshTimer(currentPro);
    }

    /**
     * Replaces strExp with the lines of exp.txt from app-private storage, read as UTF-8. Any
     * IOException, including a missing file, returns false and initExpProgram falls back to the
     * defaults; strExp is cleared only once the file has opened.
     */
    private boolean readProgram() {
        try {
            FileInputStream fis = this.openFileInput("exp.txt");
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            strExp.clear();
            String mLine;
            while ((mLine = br.readLine()) != null) {
                strExp.add(mLine);
            }
            isr.close();
            fis.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads program pro into the shared fields, turning each hours, minutes, seconds triple into
     * seconds (0 h 1 m 30 s gives 90), resets the display and rebuilds the delay and space timers.
     * A CountDownTimer fixes its length when constructed, so both must be rebuilt after mDlTime or
     * mSpTime changes.
     */
    private void refreshTimer(int pro) {
        expProgram = listExp.get(pro);
        mLoops = expProgram.getLoops();
        mDlTime = expProgram.getDlH() * 3600 + expProgram.getDlM() * 60 + expProgram.getDlS();
        mSpTime = expProgram.getSpH() * 3600 + expProgram.getSpM() * 60 + expProgram.getSpS();
        mExpTime = expProgram.getExH() * 3600 + expProgram.getExM() * 60 + expProgram.getExS();
        setShowTimeToSetting();
        showTime();
        initDlTimer();
        initSpTimVer();
    }

    /**
     * Shows the configured values; used while idle and when a run ends or is cancelled.
     */
    private void setShowTimeToSetting() {
        showLp = mLoops;
        showDl = mDlTime;
        showSp = mSpTime;
        showEx = mExpTime;
    }

    /**
     * Start-of-run display: loops, space and exposure count up from 0 while the delay counts down
     * from its full value.
     */
    private void showTimeStart() {
        showLp = 0;
        showDl = mDlTime;
        showSp = 0;
        showEx = 0;
    }

    private void showTime() {
        showLoops.setText(String.valueOf(showLp));
        showDlTime.setText(String.valueOf(showDl));
        showSpTime.setText(String.valueOf(showSp));
        showExTime.setText(String.valueOf(showEx));
    }

    /**
     * Reconnects to the bound address. With a 17-character address it clears and hides the device
     * list and starts a scan, and the receiver connects once the bound device turns up. Cancelling
     * the scan timer keeps a reconnect from blinking the scan text or opening the not-found
     * screen. A null address only shows a toast; an empty one does nothing.
     */
    private void connectToCamera() {
        if (myDeviceAdd == null) {
            Toast.makeText(mContext, getString(R.string.cameraNoFound), Toast.LENGTH_SHORT).show();
        } else {
            if (myDeviceAdd.length() == 17) {
                connectedDevice.setText(getResources().getString(R.string.connecting));

                list.clear();
                listView.setVisibility(View.INVISIBLE);

                new GetDataTask().execute();
                if (scanTimer != null) {
                    scanTimer.cancel();
                }
            }
        }
    }

    /**
     * Registers MsgReceiver for the actions the Bluetooth side broadcasts; exit and onDestroy
     * unregister it.
     */
    private void registerReceiver() {
        receiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.update.device.list");
        intentFilter.addAction("action.connected.one.device");
        intentFilter.addAction("action.receive.message");
        intentFilter.addAction("action.stop.connect");
        intentFilter.addAction("action.stop.scan");
        intentFilter.addAction("action.discovery.finished");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Closes a running bulb exposure: clears longExpOn, sends the stop sequence, restores the
     * button images, plays the close sound and resets the elapsed count and its colour. It runs on
     * a second shutter press, when the bulb timer finishes and from onStop.
     */
    private void endLongExp() {

        longExpOn = false;
        shutterAction(STOP_EXP);
        ibtShutter.setBackground(getResources().getDrawable(R.drawable.ic_button72));
        ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera3));
        if (sound && (sdShutterCl != 0)) {
            mSdp.play(sdShutterCl, 1, 1, 0, 0, 1);
        }
        shutterAction(STOP_EXP);
        mTxtExpTime = 0;
        txtExpTime.setTextColor(mContext.getResources().getColor(R.color.Green));
    }

    /**
     * Starts a program run unless one is active. With a delay, delayTimer runs and its finish
     * starts the loops or one shot. Without a delay, several loops start at once but need a space
     * longer than the exposure, because the space timer runs from the start of one exposure to the
     * start of the next. Example: 3 loops with a 10 s space and a 12 s exposure are refused with a
     * toast and the settings restored.
     */
    private void timingExp() {
        crtProgram.setSelection(currentPro, true);
        if (!timerOn) {
            onGoing = false;
            showTimeStart();
            showTime();
            // timerOn blocks the shutter button, program changes and a second start until the run
            // ends or is cancelled.
            timerOn = true;
            showEx = 0;
            if (mDlTime > 0) {
                initDlTimer();
                delayTimer.start();
            } else {
                if (mLoops > 1) {
                    if (mSpTime > mExpTime) {
                        doLoop();
                    } else {
                        Toast.makeText(mContext, getString(R.string.spTimeShortThanExptime), Toast.LENGTH_SHORT).show();
                        refreshTimer(currentPro);
                        timerOn = false;
                    }
                } else {
                    doExp(1);
                }

            }
        }
    }

    /**
     * Doubles the bulb time, starting at 1 second from hold mode and capped at 3600: 1, 2, 4 …
     * 2048, then 4096 is cut to 3600.
     */
    private void longExpUp() {
        if (mLongExp == 0) {
            mLongExp = 1;
            freeLongEsp = false;
        } else {
            mLongExp = mLongExp * 2;
        }
        if (mLongExp > 3600) mLongExp = 3600;
        longExpTime.setText(String.valueOf(mLongExp));

    }


    /**
     * Halves with integer division, so 3 becomes 1 and 1 becomes 0; reaching 0 switches to hold
     * mode and greys the field.
     */
    private void longExpDown() {
        if (mLongExp != 0) mLongExp = mLongExp / 2;
        if (mLongExp < 1) {
            mLongExp = 0;
            longExpTime.setTextColor(mContext.getResources().getColor(R.color.Grey));
            freeLongEsp = true;
        }

        longExpTime.setText(String.valueOf(mLongExp));
    }

    /**
     * Starts a fresh search. A true result from initBLE is taken as no Bluetooth support, and
     * Bluetooth must be switched on. The in-memory address is dropped, the list shown, and the
     * 8-second scan timer and the scan itself started; results arrive through the receiver.
     */
    private void scanCamera() {
        if (BluetoothController.getInstance().initBLE()) {
            Toast.makeText(mContext, getResources().getString(R.string.noBle), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!BluetoothController.getInstance().isBleOpen()) {
            Toast.makeText(mContext, getResources().getString(R.string.plzEnableBle), Toast.LENGTH_SHORT).show();
            return;
        }

        list.clear();
        listView.setVisibility(View.VISIBLE);
        myDeviceAdd = null;
        connectedDevice.setText(getString(R.string.cameraScan));
        showCc(mC00);

        initScanTimer();
        scanTimer.start();
        adapter.notifyDataSetChanged();
        new GetDataTask().execute();
    }

    /**
     * Starts the Bluetooth scan off the main thread if Bluetooth is on; being static it holds no
     * reference to the activity, and its result is always null.
     */
    static class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {

            if (BluetoothController.getInstance().isBleOpen()) {
                BluetoothController.getInstance().startScanBLE();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Tapping a found device binds it: its address, and whether its name contains the keyword
     * checked here, go to preferences, the scan timer stops and the reboot prompt appears. That
     * prompt's button exits the app, so the next onCreate connects to the new address.
     */
    private void addListener() {

        listView.setOnItemClickListener((parent, view, position, id) -> {
            myDevice = list.get(position);
            myDeviceAdd = myDevice.getAddress();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(DeviceAdd, myDeviceAdd);
            editor.putBoolean("Mushroom", myDevice.getName().contains("Mushroom"));
            editor.apply();
            listView.setVisibility(View.INVISIBLE);
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            plzReboot.setVisibility(View.VISIBLE);
            iKnow.setVisibility(View.VISIBLE);
        });
    }

    /**
     * An 8-second timer that blinks the scan text each second by alternating it with empty text.
     * If it ends with no matching device reported, it shows the bind prompt and opens the Prazi
     * activity.
     */
    private void initScanTimer() {
        scanTimer = new CountDownTimer(8 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (showScan) {
                    connectedDevice.setText(getString(R.string.cameraScan));
                    showScan = false;
                } else {
                    connectedDevice.setText("");
                    showScan = true;
                }
            }

            @Override
            public void onFinish() {
                if (noPraziFound) {
                    connectedDevice.setText(getString(R.string.plzBindCamera));
                    ShowNoPraziFound();
                    scanTimer.cancel();
                }
            }
        };
    }

    private void ShowNoPraziFound() {

        Intent intent = new Intent();
        intent.setClass(this, Prazi.class);

        this.startActivity(intent);

    }

    /**
     * Counts the start delay down on screen with a beep per tick. It runs one second shorter than
     * mDlTime, so 5 seconds give 4000 ms. Its finish starts the loops, or for a single loop
     * reloads the program and takes one shot that may chain to the goTo program.
     */
    private void initDlTimer() {
        if (delayTimer != null) delayTimer.cancel();
        delayTimer = new CountDownTimer(mDlTime * 1000 - 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showDl--;
                showDlTime.setText(String.valueOf(showDl));
                if (sound) {
                    if (sdDee != 0) {
                        mSdp.play(sdDee, 1, 1, 0, 0, 1);
                    }
                }
            }

            @Override
            public void onFinish() {
                showDlTime.setText("0");
                showEx = 0;
                if (mLoops > 1) {
                    doLoop();
                } else {
                    // Reloading restores the configured display before the single shot.
                    refreshTimer(currentPro);
                    doExp(1);

                }

            }
        };
    }

    /**
     * Times the space between loop starts, counting showSp up to mSpTime with a beep per tick; its
     * finish calls doLoop, which fires the next exposure and restarts this timer while loops
     * remain.
     */
    private void initSpTimVer() {
        if (spaceTimer != null) spaceTimer.cancel();
        spaceTimer = new CountDownTimer(mSpTime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (showSp < mSpTime) {
                    showSp++;
                    showSpTime.setText(String.valueOf(showSp));
                }
                if (sound) {
                    if (sdDee != 0) {
                        mSdp.play(sdDee, 1, 1, 0, 0, 1);
                    }
                }
            }

            @Override
            public void onFinish() {
                doLoop();

            }
        };
    }

    /**
     * Holds the shutter open for mExpTime seconds, plus 20 ms of timer length, while counting
     * seconds on screen. Inside a loop its ticks are silent, since the space timer beeps on the
     * same seconds. On finish it sends the stop sequence; after the last loop or a single shot it
     * restores the display and chains to the goTo program.
     */
    private void initExTimer() {
        expTimer = new CountDownTimer(mExpTime * 1000 + 20, 1000) {

            // The count belongs to each timer instance, so every exposure starts from 0.
            int exTM = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                if (exTM < mExpTime) {
                    exTM++;
                    showExTime.setText(String.valueOf(exTM));
                } else {
                    showExTime.setText(String.valueOf(0));
                }
                if (!inLoop) {
                    if (sound) {
                        if (sdDee != 0) {
                            mSdp.play(sdDee, 1, 1, 0, 0, 1);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {

                shutterAction(STOP_EXP);
                ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera3));


                if (sound) {
                    if (sdShutterCl != 0) {
                        mSdp.play(sdShutterCl, 1, 1, 0, 0, 1);
                    }
                }
                showExTime.setText(String.valueOf(0));

                if ((mLoops < 2) | (showLp >= mLoops)) {
                    refreshTimer(currentPro);
                    inLoop = false;
                    goToNextPro();
                }

            }
        };

    }

    /**
     * Counts a bulb exposure from the shutter button for tm2Limit ms. Each tick shows the count
     * and then raises it, so the first shows 0. With a fixed time the first tick sets longExpOn
     * and turns the button red, so releasing no longer closes the shutter and a second press ends
     * it early; in hold mode longExpOn stays false and the release closes it. The finish ends the
     * exposure and clears timerOn.
     */
    private void initTimer2() {
        if (expTimer2 != null) expTimer2.cancel();
        expTimer2 = new CountDownTimer(tm2Limit, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txtExpTime.setText(String.valueOf(mTxtExpTime));
                mTxtExpTime = mTxtExpTime + 1;
                if (mLongExp > 0) {
                    longExpOn = true;
                    ibtShutter.setBackground(getResources().getDrawable(R.drawable.ic_buttonred));
                    txtExpTime.setTextColor(mContext.getResources().getColor(R.color.Red));
                } else {
                    longExpOn = false;
                    txtExpTime.setTextColor(mContext.getResources().getColor(R.color.Green));
                }
            }

            @Override
            public void onFinish() {
                txtExpTime.setText(String.valueOf(mTxtExpTime));
                endLongExp();

                timerOn = false;
            }
        };
    }

    /**
     * Fires one loop: opens the shutter through doExp(0), which does not chain by itself, then
     * counts the loop. While loops remain it starts the space timer, whose finish calls back here;
     * that timer starts only when mSpTime is above 0.
     */
    private void doLoop() {
        showSp = 0;
        showEx = 0;

        doExp(0);
        showLp++;

        showLoops.setText(String.valueOf(showLp));
        if (showLp < mLoops) {
            inLoop = true;
            if (mSpTime > 0) {
                initSpTimVer();
                spaceTimer.start();
            }
        } else {
            inLoop = false;
            // A timed exposure chains from expTimer's onFinish when it closes.
            if (mExpTime == 0) goToNextPro();

        }
    }

    /**
     * goTo ids are 1-based positions and 0 stops, e.g. goTo 3 selects currentPro 2. onGoing is set
     * only when a goTo program starts, so the program spinner ignores selections until timingExp
     * resets it.
     */
    private void goToNextPro() {
        timerOn = false;
        int gotoID = listExp.get(currentPro).getGoToId();
        if (gotoID > 0) {
            onGoing = true;
            currentPro = gotoID - 1;
            refreshTimer(currentPro);
            timingExp();
        }
    }

    /**
     * Takes one exposure. With an exposure time it sends the start sequence and runs expTimer,
     * whose finish closes the shutter. Without one it sends the short MANU_EXP pulse, flashes the
     * camera image for 150 ms and, if go is 1, chains to the goTo program at once. doLoop passes 0
     * because chaining after the last loop is decided there or in expTimer.
     */
    private void doExp(int go) {
        if (sound) {
            if (sdShutterOp != 0) {
                mSdp.play(sdShutterOp, 1, 1, 0, 0, 1);
            }
        }
        if (mExpTime > 0) {
            ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera));

            shutterAction(START_EXP);
            showEx = 0;
            initExTimer();
            expTimer.start();
        } else {
            shutterAction(MANU_EXP);
            ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera));
            new Handler().postDelayed(() -> ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera3)), 150);
            if (go == 1) {
                goToNextPro();
            }

        }


    }

    /**
     * Records a tagged point while the point switch is on, starting location first when needed. It
     * writes whatever the listener last stored, so a point taken before the first fix carries the
     * values from before it.
     */
    private void doAppendPoint() {
        if (swPoint.isChecked()) {
            if (!mGPSOn) {
                GPSon();
            }
            appendPoint("point.txt");
            tags = tags + 1;
            gpsTagView.setText(String.valueOf(tags));
            String pointInfo = "纬度：" + GPSlat + "\n经度：" + GPSlon + "\n" + mAddress;
            if (tip_Tag) {
                Toast.makeText(mContext, pointInfo, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes one KML Placemark: the description joins the local time and the address, the
     * timestamp repeats that time, and the coordinates go longitude, latitude, altitude in KML
     * order.
     */
    private void appendPoint(String fName) {
        String text = "<Placemark>\n<description>" + crtDnT + mAddress + "</description>\n<TimeStamp><when>" + crtDnT + "</when></TimeStamp>\n<Point><coordinates>" + GPSlon + "," + GPSlat + "," + GPSalt + "</coordinates></Point>\n</Placemark>";
        if (!fileAppend(fName, text)) {
            Toast.makeText(MainActivity.this, getString(R.string.failureToWrite), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Appends to a file in app-private storage, writing CRLF before each record so every record
     * starts its own line; a new file therefore begins with an empty line. Returns false and shows
     * a toast on any IOException.
     */
    private boolean fileAppend(String fileName, String string) {
        try {
            FileOutputStream fos = openFileOutput(fileName, Context.MODE_APPEND);
            OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            writer.write("\r\n");
            writer.write(string);
            writer.close();
            fos.close();
            return true;
        } catch (IOException e) {
            Toast.makeText(MainActivity.this, getString(R.string.failureToWrite), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Turns an action code into timed writes of four command strings. SHUTTER_DOWN, SHUTTER_UP,
     * FOCUS_DN and FOCUS_UP each send one; the other cases build sequences of them with Handler
     * delays in milliseconds. shutterDown marks a shot this app triggered, so the device's trigger
     * message does not log the same point again. A code matching no case sends nothing.
     */
    private void shutterAction(int action) {
        BluetoothController bleController = BluetoothController.getInstance();
        switch (action) {
            // Stop: AT+PIO20, then AT+PIO31 at 10 ms if that first write succeeded, AT+PIO31 again
            // at 30 ms, AT+PIO20 again at 50 ms, and shutterDown cleared at 250 ms.
            case STOP_EXP:
                if (bleController.write("AT+PIO20".getBytes())) {
                    new Handler().postDelayed(() -> bleController.write("AT+PIO31".getBytes()), 10);
                }

                new Handler().postDelayed(() -> bleController.write("AT+PIO31".getBytes()), 30);

                new Handler().postDelayed(() -> bleController.write("AT+PIO20".getBytes()), 50);

                new Handler().postDelayed(() -> shutterDown = false, 250);

                break;
            // Start: logs a point first and sets shutterDown, then sends AT+PIO30 and, only if
            // that write succeeds, AT+PIO21 10 ms later; both stay in effect until STOP_EXP.
            case START_EXP:
                doAppendPoint();
                shutterDown = true;
                if (bleController.write("AT+PIO30".getBytes())) {
                    new Handler().postDelayed(() -> bleController.write("AT+PIO21".getBytes()), 10);
                }
                break;
            case SHUTTER_DOWN:
                bleController.write("AT+PIO30".getBytes());
                break;
            case SHUTTER_UP:
                bleController.write("AT+PIO31".getBytes());
                break;
            case FOCUS_DN:
                bleController.write("AT+PIO21".getBytes());
                break;
            case FOCUS_UP:
                bleController.write("AT+PIO20".getBytes());
                break;
            // A complete short shot: AT+PIO30, then AT+PIO21 at 10 ms, AT+PIO20 at 40 ms, AT+PIO31
            // at 60 ms and AT+PIO31 again at 260 ms, clearing shutterDown with the last write.
            // Nothing after the first write is sent if it fails.
            case MANU_EXP:
                doAppendPoint();
                shutterDown = true;
                if (bleController.write("AT+PIO30".getBytes())) {
                    new Handler().postDelayed(() -> bleController.write("AT+PIO21".getBytes()), 10);
                    new Handler().postDelayed(() -> bleController.write("AT+PIO20".getBytes()), 40);
                    new Handler().postDelayed(() -> bleController.write("AT+PIO31".getBytes()), 60);
                    new Handler().postDelayed(() -> {
                        bleController.write("AT+PIO31".getBytes());
                        shutterDown = false;
                    }, 260);
                }
                break;
        }
    }

    /**
     * Handles broadcasts from the Bluetooth side on the main thread, updating the device list, the
     * link text and indicator, and the sounds; inList is reset for each scan report.
     */
    public class MsgReceiver extends BroadcastReceiver {

        private boolean inList = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.update.device.list".equalsIgnoreCase(intent.getAction())) {
                String name = intent.getStringExtra("name");
                String add = intent.getStringExtra("address");
                if (name.startsWith("Prazi")) {
                    // Each report starts unlisted; any Prazi report means one was found.
                    inList = false;
                    noPraziFound = false;
                    // The walk stops at the bound device: if it is already listed, the scan stops
                    // and that device is connected, so connecting happens on a report that comes
                    // after it was first added. A reported address found before any break is not
                    // added again; otherwise the report is appended and the list refreshed.
                    for (EntityDevice device : list) {
                        if ((myDeviceAdd != null) && (myDeviceAdd.length() == 17)
                                && device.getAddress().equals(myDeviceAdd)) {

                            BluetoothController.getInstance().stopScanBLE();
                            BluetoothController.getInstance().connect(device);
                            break;
                        }
                        if (device.getAddress().equals(add)) {
                            inList = true;
                            break;
                        }
                    }
                    if (!inList) {
                        EntityDevice device = new EntityDevice();
                        device.setName(name);
                        device.setAddress(add);
                        list.add(device);
                        adapter.notifyDataSetChanged();
                    }

                }

            } else if ("action.stop.connect".equalsIgnoreCase(intent.getAction())) {
                // A lost link shows the lost text and is counted: the first three losses are
                // silent, and from the fourth on the alarm plays with loop 2, three plays in all.
                // lostCount returns to 0 on each new connection.
                connected = false;
                if ((myDeviceAdd != null)) {
                    if (myDeviceAdd.length() == 17) {
                        connectedDevice.setText(getResources().getString(R.string.BleLost));
                        connection.setVisibility(View.INVISIBLE);
                        if (lostCount < 3) {
                            lostCount++;
                        } else {
                            mSdp.play(sdAlarm, 1,1,0,2,1);
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("action.discovery.finished")) {
                // Discovery ending shows the not-found text and the idle link text.
                connectedDevice.setText(getResources().getString(R.string.cameraNoFound));
                showCc(mC00);
            } else if (intent.getAction().equalsIgnoreCase("action.receive.message")) {

                // A message of 61 from the device plays the open sound and logs a point, unless
                // shutterDown shows this app sent the trigger and START_EXP or MANU_EXP already
                // logged it.
                if (Objects.equals(intent.getStringExtra("message"), "61")) {
                    if (sound) {
                        if (sdShutterOp != 0) {
                            mSdp.play(sdShutterOp, 1,1,0,0,1);
                        }

                    }
                    if (!shutterDown) doAppendPoint();
                }
            } else if (intent.getAction().equalsIgnoreCase("action.connected.one.device")) {
                // A connection shows the bound address, makes the link indicator visible, resets
                // the loss count and beeps.
                connectedDevice.setText(myDeviceAdd);
                connection.setVisibility(View.VISIBLE);
                lostCount = 0;
                if (sound) {
                    mSdp.play(sdBee, 1,1,0,0,1);
                }
                connected = true;
            }
        }
    }

    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibt_night:
                    if (night) {
                        night = false;
                        mLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                    } else {
                        night = true;
                        mLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    break;
                // longExpDown already greys the field at 0, so it turns black only while a timed
                // value remains.
                case R.id.ibtDecrease:
                    longExpDown();
                    if (mLongExp > 0) {
                        longExpTime.setTextColor(mContext.getResources().getColor(R.color.Black));
                    }
                    break;
                case R.id.ibtIncrease:
                    longExpUp();
                    longExpTime.setTextColor(mContext.getResources().getColor(R.color.Black));
                    break;

                case R.id.ibt_GPSText:
                    tip_Tag = !tip_Tag;
                    if (tip_Tag) {
                        ibtGPSText.setBackground(getResources().getDrawable(R.drawable.ic_gpstext));
                    } else {
                        ibtGPSText.setBackground(getResources().getDrawable(R.drawable.ic_gpsnotext));
                    }
                    break;
                // Cancels the delay, space and exposure timers, restores the configured display,
                // frees timerOn and sends the stop sequence so a held shutter closes. The bulb
                // timer expTimer2 is left alone here.
                case R.id.cancelTimer:
                    if ((delayTimer != null)) delayTimer.cancel();
                    if ((spaceTimer != null)) spaceTimer.cancel();
                    if ((expTimer != null)) expTimer.cancel();
                    setShowTimeToSetting();
                    showTime();
                    timerOn = false;
                    ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera3));

                    shutterAction(STOP_EXP);
                    break;

                // While the mobile button is held down, a tap here forgets the binding in
                // preferences and in memory and shows the exit prompt. Otherwise it scans when no
                // full address is bound, reports an existing connection, or reconnects to the
                // bound address.
                case R.id.camera:
                    if (mobileDown) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(DeviceAdd, "");
                        editor.apply();
                        myDeviceAdd = "";
                        connection.setVisibility(View.INVISIBLE);
                        connectedDevice.setText(getResources().getString(R.string.addDeleted));
                        plzReboot.setText(getString(R.string.disConnected));
                        plzReboot.setVisibility(View.VISIBLE);
                        iKnow.setVisibility(View.VISIBLE);
                    } else {
                        if (myDeviceAdd == null) {
                            scanCamera();
                        } else {
                            if (myDeviceAdd.length() < 17) {
                                scanCamera();
                            } else {
                                if (connected) {
                                    Toast.makeText(mContext, getString(R.string.alreadyBinded) + myDeviceAdd + getString(R.string.dontScan), Toast.LENGTH_LONG).show();
                                } else {
                                    connectToCamera();
                                }
                            }
                        }
                    }

                    break;
                case R.id.privacy_policies:
                    ShowFullPrivacy();
                    break;
                case R.id.ibtHelp:
                    openHelp();
                    break;
                case R.id.ibtSettings:
                    openSettings();
                    break;
                case R.id.ibtSound:
                    if (sound) {
                        sound = false;
                        ibtSound.setBackground(getResources().getDrawable(R.drawable.ic_mute));
                    } else {
                        sound = true;
                        ibtSound.setBackground(getResources().getDrawable(R.drawable.ic_sound));
                    }
                    break;
                // The GPS, point and track switches share one location client: turning any on
                // starts it if it is not running, and turning one off stops it only when the other
                // two are off as well.
                case R.id.swGPS:
                    if (swGPS.isChecked()) {
                        if (!mGPSOn) {
                            GPSon();
                        }
                    } else {
                        if (!swTrack.isChecked() & !swPoint.isChecked()) {
                            stopLocation();
                        }
                    }
                    break;
                case R.id.swPoint:
                    if (swPoint.isChecked()) {
                        if (!mGPSOn) {
                            GPSon();
                        }
                    } else {
                        if (!swGPS.isChecked() & !swTrack.isChecked()) {
                            stopLocation();
                        }
                    }
                    break;
                case R.id.swTrack:
                    if (swTrack.isChecked()) {
                        if (!mGPSOn) {
                            GPSon();
                        }
                    } else {
                        if (!swGPS.isChecked() & !swPoint.isChecked()) {
                            stopLocation();
                        }
                    }
                    break;


            }
        }
    }

    /**
     * Handles press and release separately by view id. Returning false leaves each event
     * unconsumed, so the views keep their normal touch handling.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                // Press sends AT+PIO30 with the focus sound and release sends AT+PIO31, with the
                // matching button images.
                case R.id.focusButton:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ibtFocus.setBackground(getResources().getDrawable(R.drawable.ic_focusing2));
                        shutterAction(SHUTTER_DOWN);
                        if (sound) {
                            if (sdFocus != 0) {
                                mSdp.play(sdFocus, 1, 1, 0, 0, 1);
                            }
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ibtFocus.setBackground(getResources().getDrawable(R.drawable.ic_focusing));
                        shutterAction(SHUTTER_UP);
                    }
                    break;
                case R.id.shutterButton:
                    // A press during a fixed-time bulb exposure ends it early. Otherwise, outside
                    // a program run, it opens the shutter and starts the bulb timer, limited to
                    // 20,000,000 ms in hold mode or to mLongExp seconds less 10 ms, so 4 s give
                    // 3990 ms.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (longExpOn) {

                            endLongExp();
                            expTimer2.cancel();


                        } else {
                            if (!timerOn) {

                                if (freeLongEsp) {
                                    tm2Limit = 20000000;
                                } else {
                                    tm2Limit = mLongExp * 1000L - 10;
                                }
                                initTimer2();

                                expTimer2.start();
                                ibtShutter.setBackground(getResources().getDrawable(R.drawable.ic_shutter_d));
                                ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera));

                                shutterAction(START_EXP);
                                if (sound) {
                                    if (sdShutterOp != 0) {
                                        mSdp.play(sdShutterOp, 1, 1, 0, 0, 1);
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, getString(R.string.delayExpRunning), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                    // Release closes the shutter only in hold mode outside a run: once the first
                    // tick of a fixed-time exposure has set longExpOn the release is ignored, and
                    // during a run the run keeps control of the shutter.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!longExpOn & !timerOn) {
                            ibtShutter.setBackground(getResources().getDrawable(R.drawable.ic_button72));
                            ibtBinding.setBackground(getResources().getDrawable(R.drawable.ic_camera3));

                            shutterAction(STOP_EXP);
                            if (sound) {
                                if (sdShutterCl != 0) {
                                    mSdp.play(sdShutterCl, 1, 1, 0, 0, 1);
                                }
                            }
                            expTimer2.cancel();
                            mTxtExpTime = 0;

                        }

                    }
                    break;
                // Press starts the program run unless a bulb exposure is open; release restores
                // the button image.
                case R.id.ibtTimer:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (!longExpOn) {
                            timingExp();
                        } else {
                            Toast.makeText(mContext, getString(R.string.bulbOpenning), Toast.LENGTH_SHORT).show();
                        }


                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!longExpOn) {
                            ibtTimer.setBackground(getResources().getDrawable(R.drawable.ic_timer));
                        }
                    }

                    break;
                // mobileDown is true only while this button is held; the camera button reads it to
                // choose between forgetting and binding.
                case R.id.mobile:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mobileDown = true;
                        connectedDevice.setText(getResources().getString(R.string.plzReBindCamera));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mobileDown = false;
                        if (connected) {
                            connectedDevice.setText(myDeviceAdd);
                        } else {
                            if (myDeviceAdd != null) {
                                connection.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
                // Any touch event on the acknowledge button exits the app.
                case R.id.bt_iKnow:

                    exit();
                    break;
            }

            return false;
        }

    }

    /**
     * Starts BLEService and sets up Bluetooth; a true result from initBLE is shown as a failure
     * toast, the same reading scanCamera uses.
     */
    private void initService() {
        Intent intent = new Intent(mContext, BLEService.class);
        startService(intent);
        if (BluetoothController.getInstance().initBLE()) {
            Toast.makeText(mContext, getResources().getString(R.string.initBLEfailure), Toast.LENGTH_SHORT).show();
        }
    }

    private void openHelp() {
        Intent intent = new Intent();
        intent.setClass(this, Help.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, setting.class);
        startActivity(intent);
    }

    /**
     * checkPms asks for both location permissions. The client is built once and reused until
     * destroyLocation; callers check mGPSOn first. On API 23 and later, location starts only once
     * coarse permission is already granted; otherwise mGPSOn stays false and the next switch tap
     * tries again.
     */
    private void GPSon() {
        checkPms();
        if (locationClient == null) initLocation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，申请权限。

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

            } else {

                startLocation();

            }

        }
    }

    /**
     * Creates the location client with the default options and the listener below. It lives until
     * destroyLocation, and startLocation replaces the options before starting.
     */
    private void initLocation() {

        //初始化client
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位参数
        locationOption = getDefaultOption();

        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);

    }

    /**
     * Handles each fix: converts it to WGS-84 and stores position, address and times for later
     * records, then sends NMEA sentences if the GPS switch is on and the link is up, and appends a
     * track record if the track switch is on. A fix with a non-zero error code is ignored.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // ready makes this branch run only on the first callback that finds the link
            // connected.
            if (connected & !ready) {
                shutterAction(4);
                ready = true;
            }


            if (amapLocation != null) {

                if (amapLocation.getErrorCode() == 0) {
                    //定位成功回调信息，设置相关消息

                    double mLat = amapLocation.getLatitude();
                    double mLon = amapLocation.getLongitude();

                    LocateInfo mLoc = gcj02_To_Wgs84(mLat, mLon);
                    GPSlat = mLoc.getLatitude();
                    GPSlon = mLoc.getLongitude();
                    GPSalt = amapLocation.getAltitude();//获取海拔


                    mAddress = amapLocation.getCountry() + "." + amapLocation.getProvince() + "." + amapLocation.getCity() + "." + amapLocation.getDistrict() + "." + amapLocation.getAddress();

                    long curTimeStamp = System.currentTimeMillis();
                    Date curDate = new Date(curTimeStamp);
                    // crtDate and crtTime are in UTC for the NMEA fields; crtDnT is local time for
                    // the placemark records.
                    crtDate = getDate(curDate);
                    crtTime = getTime(curDate);
                    crtDnT = getDateTime(curDate);


                    if (swGPS.isChecked() && connected) sendGPSMSG(amapLocation);
                    if (swTrack.isChecked()) {
                        appendPoint("track.txt");
                        gpsRec = gpsRec + 1;
                        gpsRecView.setText(String.valueOf(gpsRec));
                    }

                }
            }
        }
    };

    /**
     * Builds RMC, GGA and HDG NMEA sentences from the last stored fix, appends to each the XOR
     * checksum of its text between $ and *, and sends all three as one string with a CRLF after
     * each sentence. The GPS indicator flashes for 200 ms per send.
     */
    private void sendGPSMSG(AMapLocation location) {

        StringBuilder GPRMC = new StringBuilder();
        StringBuilder GPGGA = new StringBuilder();
        StringBuilder HCHDG = new StringBuilder();
        String mLat = "", mLon = "";
        // Latitude goes as ddmm.mmmmm and longitude as dddmm.mmmmm; a negative value is sent as
        // its magnitude with a leading minus, while the hemisphere fields stay N and E.
        if (GPSlat >= 0) {
            mLat = D2DDm(GPSlat);
        } else {
            mLat = "-" + D2DDm(GPSlat * -1);
        }
        if (GPSlon >= 0) {
            mLon = D2DDDm(GPSlon);
        } else {
            mLon = "-" + D2DDDm(GPSlon * -1);

        }

        // RMC fields: UTC time, status A, position, speed 0.066, empty course, the ddMMyy date,
        // two empty magnetic variation fields and mode A.
        GPRMC.append("GPRMC,")
                .append(crtTime)
                .append(",A,")
                .append(mLat)
                .append(",")
                .append("N,")
                .append(mLon)
                .append(",")
                .append("E,")
                .append("0.066,")
                .append(",")
                .append(crtDate)
                .append(",")
                .append(",")
                .append(",")
                .append("A");
        /**
         * 3 GPGGA - Global Positioning System Fix Data
         * eg2. $GPGGA,160622.993,3723.2475,N,12158.3416,W,1,10,1.23,35.6,M,-20.6,M,,*79
         * <p>
         * 160622.993   = UTC time of this position report, hhmmss.sss format (16:06:22 UTC)
         * 3723.2475,N  = LATITUDE, 37 deg 23.2475 min North.
         * 12158.3416,W = LONGTITUDE, 121deg 58.3416 min West.
         * 1            = GPS Quality Indicator,
         * 0 - fix not available,
         * 1 - GPS fix,
         * 2 - Differential GPS fix
         * 10           = Number of satellites in use
         * 1.23         = Horizontal dilution of precision
         * 35.6,M       = Antenna altitude above geoid level (mean sea level) 35.6M in this example
         * -20.6,M      = Geoidal separation: difference between WGS-84 earth ellipsoid and mean sea level. -20.6M in this example
         * (empty)      = age of differential corrections (blank when DGPS is not used)
         * *79          = Checksum data, always begins with *
         */
        GPGGA.append("GPGGA,")
                .append(crtTime)
                .append(",")
                .append(mLat)
                .append(",")
                .append("N,")
                .append(mLon)
                .append(",")
                .append("E,")
                .append("1,");
        // The satellite count is padded to two digits with a floor of 5: 3 gives 05, 7 gives 07,
        // 12 gives 12.
        if (location.getSatellites() < 10) {
            GPGGA.append("0");
        }
        if (location.getSatellites() > 5) {
            GPGGA.append(location.getSatellites());

        } else {
            GPGGA.append("5");
        }

        // Fixed HDOP 1.48, then the altitude from the fix in metres, and empty geoid separation
        // and correction fields.
        GPGGA.append(",")
                .append("1.48,")
                .append(location.getAltitude())
                .append(",")
                .append("M,")
                .append(",")
                .append("M,")
                .append(",");
        /**
         * $HCHDG,39,,,7,1,W*5A
         * 39	    磁北标题 = 39°
         * 7	    0–30度转换的变化。
         * 1	    0–30度偏离错误。
         * W	    指南针偏离方向（东/西）
         */
        HCHDG.append("HCHDG,")
                .append(compassDegree)
                .append(",,,7,1,");
        // compassDegree is a constant 0.0, so the heading reads 0.0 and the direction letter is E.
        if (compassDegree > 0) {
            HCHDG.append("W");
        } else {
            HCHDG.append("E");
        }
        // Each checksum covers the body without the $ and is upper-cased for the * field.
        String bcc_gprmc = getBCC(GPRMC.toString()).toUpperCase();
        String bcc_gpgga = getBCC(GPGGA.toString()).toUpperCase();
        String bcc_hchdg = getBCC(HCHDG.toString()).toUpperCase();

        GPRMC.append("*").append(bcc_gprmc).append("\r\n");
        GPGGA.append("*").append(bcc_gpgga).append("\r\n");
        HCHDG.append("*").append(bcc_hchdg).append("\r\n");
        String bodyString = "$" + GPRMC.toString() + "$" + GPGGA.toString() + "$" + HCHDG.toString();
        BluetoothController.getInstance().sendGPS(bodyString);


        gpsLight.setVisibility(View.VISIBLE);

        new Handler().postDelayed(() -> {
            gpsLight.setVisibility(View.INVISIBLE);
        }, 200);

    }

    /**
     * Degrees to ddmm.mmmmm: whole degrees padded to two digits, then minutes padded to eight
     * characters with five decimals. Example: 5.25 gives 05 and 15.00000, so 0515.00000. The
     * caller strips the sign first.
     */
    private String D2DDm(double d_data) {
        String s_data = null;
        int Lat_Add = (int) d_data;//34.55444545--34
        double first = d_data - Lat_Add;//0.55444545
        double second = first * 60;//33.2667270
        String sec = String.format("%08.5f", second);
        String add = String.format("%02d", Lat_Add);
        s_data = add + sec;

        return s_data;
    }

    /**
     * Same as D2DDm with three degree digits for longitude: 121.5 gives 121 and 30.00000, so
     * 12130.00000.
     */
    private String D2DDDm(double d_data) {
        String s_data = null;
        int Lat_Add = (int) d_data;//34.55444545--34
        double first = d_data - Lat_Add;//0.55444545
        double second = first * 60;//33.2667270
        String sec = String.format("%08.5f", second);
        String add = String.format("%03d", Lat_Add);
        s_data = add + sec;

        return s_data;
    }

    /**
     * NMEA checksum: the XOR of all bytes, as two hex digits. "AB" gives 0x41 ^ 0x42 = 0x03,
     * returned as "03".
     */
    private String getBCC(String txt) {
        byte[] bytes;
        bytes = txt.getBytes();
        byte checknum = 0;
        for (byte aByte : bytes) {
            checknum = (byte) (checknum ^ aByte);
        }
        return String.format("%02x", checknum);
    }

    /**
     * Result holder for the coordinate conversion; isChina records whether the point fell inside
     * the rectangle outOfChina checks.
     */
    private static class LocateInfo {
        private double longitude;
        private double Latitude;
        private boolean isChina;

        LocateInfo() {
        }

        double getLongitude() {
            return longitude;
        }

        void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        double getLatitude() {
            return Latitude;
        }

        void setLatitude(double latitude) {
            Latitude = latitude;
        }

        boolean isChina() {
            return isChina;
        }

        void setChina(boolean china) {
            isChina = china;
        }
    }

    /**
     * Format "HHmmss.00" in UTC, as NMEA wants it, e.g. 14:05:09 UTC gives "140509.00".
     */
    private String getTime(Date d1) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("HHmmss" + ".00");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(d1);
    }

    /**
     * Day, month and two-digit year in UTC, the layout of the RMC date field.
     */
    private String getDate(Date d1) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(d1);
    }

    /**
     * Local time with a numeric zone offset such as +0800, used in both the description and the
     * timestamp of a placemark.
     */
    private String getDateTime(Date d1) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return format.format(d1);
    }

    /**
     * Options for the first setLocationOption in initLocation: high accuracy, a 2 s interval,
     * address lookup, Wi-Fi scan and cache on. startLocation overrides some of them through
     * resetOption before updates begin.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(2000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置是否使用传感器
        mOption.setWifiScan(true); //设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //设置是否使用缓存定位
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);//设置逆地理信息的语言
        return mOption;
    }

    /**
     * Changes the shared option object in place to GPS first, sensors on and a 1 s interval. It
     * needs locationOption from initLocation; after destroyLocation only GPSon builds it again.
     */
    private void resetOption() {
        // 设置是否需要显示地址信息
        locationOption.setNeedAddress(true);
        // 设置是否优先返回GPS定位结果
        locationOption.setGpsFirst(true);
        // 设置是否开户定位缓存机制
        locationOption.setLocationCacheEnable(true);
        // 设置是否使用传感器
        locationOption.setSensorEnable(true);
        // 设置定位间隔 单位毫秒
        try {
            locationOption.setInterval(1000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 设置网络请求超时时间 单位毫秒
        try {
            locationOption.setHttpTimeOut(30000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the reset options, starts updates and sets mGPSOn, which every caller of GPSon
     * checks so location is not started twice.
     */
    private void startLocation() {
        // 设置定位参数
        resetOption();
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
        mGPSOn = true;
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // 停止定位
        locationClient.stopLocation();
        // Clearing mGPSOn lets the next switch tap or point record start location again; the
        // client itself is kept for reuse.
        mGPSOn = false;
    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        // Releases the client and drops both references, so a later GPSon builds new ones.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * Restores the sound, tip and night toggles with their images, and the three location
     * switches; any switch saved as on starts location. Runs at create and on every resume.
     */
    private void initSettings() {

        sound = sharedPref.getBoolean("sound", true);
        if (sound) {
            ibtSound.setBackground(getResources().getDrawable(R.drawable.ic_sound));
        } else {
            ibtSound.setBackground(getResources().getDrawable(R.drawable.ic_mute));
        }

        tip_Tag = sharedPref.getBoolean("tip_Tag", true);
        if (tip_Tag) {
            ibtGPSText.setBackground(getResources().getDrawable(R.drawable.ic_gpstext));
        } else {
            ibtGPSText.setBackground(getResources().getDrawable(R.drawable.ic_gpsnotext));
        }

        night = sharedPref.getBoolean("night", false);

        if (!night) {
            mLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        } else {
            mLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        boolean boolean_swGPS = sharedPref.getBoolean("swGPS", false);
        if (boolean_swGPS) {
            checkPms();
            swGPS.setChecked(true);
            if (!mGPSOn) {
                GPSon();
            }
        } else {
            swGPS.setChecked(false);
        }

        boolean boolean_swPoint = sharedPref.getBoolean("swPoint", false);
        if (boolean_swPoint) {
            checkPms();
            swPoint.setChecked(true);
            if (!mGPSOn) {
                GPSon();
            }
        } else {
            swPoint.setChecked(false);
        }

        boolean boolean_swTrack = sharedPref.getBoolean("swTrack", false);
        if (boolean_swTrack) {
            checkPms();
            swTrack.setChecked(true);
            if (!mGPSOn) {
                GPSon();
            }
        } else {
            swTrack.setChecked(false);
        }
    }

    // GCJ-02 坐标转换为 WGS-84
    private LocateInfo gcj02_To_Wgs84(double lat, double lon) {

        // Inverts the shift in one step by reflection: wgs ≈ 2 × gcj − transform(gcj), which
        // assumes the shift changes little across its own size. Outside the rectangle transform
        // returns its input, so the result equals the input.
        LocateInfo gps = transform(lat, lon);
        LocateInfo ret = new LocateInfo();
        double lngt = lon * 2 - gps.getLongitude();
        double latt = lat * 2 - gps.getLatitude();
        ret.setChina(gps.isChina());
        ret.setLatitude(latt);
        ret.setLongitude(lngt);
        return ret;
    }

    /**
     * Latitude shift in metres for x and y, the degree offsets from longitude 105 and latitude 35:
     * a low-order polynomial plus sine terms; transform turns it into degrees.
     */
    private double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private final double pi = 3.1415926535897932384626;
    // π

    private double transformLon(double x, double y) {
        // Longitude shift in metres for the same offsets, built the same way with its own
        // coefficients.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Forward shift of a point. The metre offsets become degrees by dividing by the meridian
     * radius a(1−ee)/(1−ee·sin²φ)^1.5 for latitude and the parallel radius a/√(1−ee·sin²φ)·cos φ
     * for longitude, each times π/180; a and ee serve as the semi-major axis and first
     * eccentricity squared in those formulas.
     */
    private LocateInfo transform(double lat, double lon) {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        LocateInfo ret = new LocateInfo();

        if (outOfChina(lat, lon)) {
            ret.setChina(false);
            ret.setLatitude(lat);
            ret.setLongitude(lon);
            return ret;
        }

        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        ret.setChina(true);
        ret.setLatitude(lat + dLat);
        ret.setLongitude(lon + dLon);
        return ret;
    }

    /**
     * A rectangle in degrees; points outside it get no shift. Latitude 0.5, for example, is
     * outside whatever the longitude.
     */
    private boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    // 1: 前台, 2: 后台, 3: 未运行
    private int isAppAlive() {
        // Looks at up to 20 running tasks: returns 1 when the first task's top activity comes from
        // this package, 2 when another listed task's does, and 3 otherwise. onStop turns on
        // background location only for 2.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // 最多取20个任务
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(20);

        if (runningTasks.get(0).topActivity.getPackageName().equals("com.brileria.ppa")) {
            //处于栈顶,说明处于前台
            return 1;
        } else {

            for (ActivityManager.RunningTaskInfo info : runningTasks) {
                if (info.topActivity.getPackageName().equals("com.brileria.ppa")) {
                    return 2;
                }
            }

            return 3;
        }

    }

    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private NotificationManager notificationManager = null;
    boolean isCreateChannel = false;

    /**
     * Builds the notification shown while location runs in the background. On API 26 and later it
     * first creates, once per activity instance, a channel whose id is the package name; older
     * versions build without a channel.
     */
    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            //Android 26开启后台定位适配
            if (null == notificationManager) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = this.getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle(getAppName(this))
                .setContentText("正在后台运行")
                .setWhen(System.currentTimeMillis());

        notification = builder.build();
        return notification;
    }

    /**
     * Returns the text of the application's label resource, or an empty string when the lookup
     * throws, such as when labelRes is 0.
     */
    public static String getAppName(Context context) {

        String appName = "";

        try {

            int labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;

            appName = context.getResources().getString(labelRes);

        } catch (Throwable e) {

            e.printStackTrace();

        }

        return appName;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the task behind others and then exits the whole app; returning true consumes
        // the key, so onBackPressed is not reached from it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // paraSaved is a static flag; when set, the program list is reloaded on return and the
        // flag cleared.
        if (paraSaved) {
            initExpProgram();
            paraSaved = false;
        }
        if (locationClient != null) {
            // Returning to the foreground turns off the background location that onStop may have
            // enabled.
            locationClient.disableBackgroundLocation(true);
        }
        // Re-reads the toggles and switches from preferences on every resume; onPause saves them
        // first.
        initSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps preferences current for initSettings on resume and for the
        // next launch.
        saveSettings();
    }

    @Override
    protected void onDestroy() {
        // Releases what this instance holds: its place in the shared list, the receiver, the four
        // run timers, the sound pool, the location client and the Bluetooth link.
        super.onDestroy();
        PrivacyActivity.Activitys.remove(this);
        unregisterReceiver(receiver);
        if ((delayTimer != null)) delayTimer.cancel();
        if ((spaceTimer != null)) spaceTimer.cancel();
        if ((expTimer != null)) expTimer.cancel();
        if ((expTimer2 != null)) expTimer2.cancel();
        mSdp.release();
        destroyLocation();

        BluetoothController.getInstance().disConnect();

    }

    /**
     * Stores the toggles initSettings reads back; the bound address is written separately when a
     * device is chosen or forgotten.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("sound", sound);
        editor.putBoolean("night", night);
        editor.putBoolean("swGPS", swGPS.isChecked());
        editor.putBoolean("swPoint", swPoint.isChecked());
        editor.putBoolean("swTrack", swTrack.isChecked());
        editor.putBoolean("tip_Tag", tip_Tag);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground cancels every running timer, which stops any timed run or
        // exposure countdown. The run ends as the cancel button ends it, and a timed exposure as
        // a second shutter press does, so the shutter closes and both are free on return.
        if ((delayTimer != null)) delayTimer.cancel();
        if ((spaceTimer != null)) spaceTimer.cancel();
        if ((expTimer != null)) expTimer.cancel();
        if ((expTimer2 != null)) expTimer2.cancel();
        if (timerOn) findViewById(R.id.cancelTimer).performClick();
        if (longExpOn) endLongExp();
        // Background location with notification id 2001 starts only when isAppAlive finds this app
        // in a task that is not first.
        if (isAppAlive() == 2) {
            //配置后台定位
            if (locationClient != null) {
                locationClient.enableBackgroundLocation(2001, buildNotification());
            }
        }

    }

    /**
     * Request codes for checkPms; GPSon uses code 1 for its own coarse request.
     */
    public static final int REQUEST_CODE_COARSE_LOCATION = 126;
    public static final int REQUEST_CODE_FINE_LOCATION = 125;

    // shutterAction 的指令
    private static final int START_EXP = 0;
    private static final int STOP_EXP = 1;
    private static final int MANU_EXP = 3;
    /**
     * FOCUS_UP, FOCUS_DN, SHUTTER_DOWN and SHUTTER_UP equal the last two digits of the AT+PIO
     * command each one sends.
     */
    private static final int FOCUS_UP = 20;
    private static final int FOCUS_DN = 21;
    private static final int SHUTTER_DOWN = 30;
    private static final int SHUTTER_UP = 31;

    /**
     * Devices seen in the current scan, shown through adapter; cleared at each new scan or
     * reconnect.
     */
    private final ArrayList<EntityDevice> list = new ArrayList<>();
    private DeviceAdapter adapter;
    private ListView listView;
    private EntityDevice myDevice;
    private TextView connectedDevice;

    private TextView showLoops;
    private TextView showDlTime;
    private TextView showSpTime;
    private TextView showExTime;
    private TextView txtExpTime;
    private EditText longExpTime;
    private Spinner crtProgram;

    private SharedPreferences sharedPref;
    /**
     * Each timer is rebuilt before use; the delay, space, exposure and bulb timers are cancelled
     * in onStop and onDestroy.
     */
    private CountDownTimer scanTimer;
    private CountDownTimer delayTimer;
    private CountDownTimer spaceTimer;
    private CountDownTimer expTimer;
    private CountDownTimer expTimer2;
    /**
     * SoundPool ids from initSound, static like mSdp itself, so they outlive this instance.
     */
    public static int sdFocus;
    public static int sdShutterOp;
    public static int sdShutterCl;

    public static int sdWorn;
    public static int sdOnOff;
    public static int sdDee;
    public static int sdBee;

    public static int sdAlarm;
    /**
     * currentPro indexes listExp and the program spinner; these are static, so they outlive an
     * instance.
     */
    public static int currentPro;
    public static ArrayList<expProgram> listExp = new ArrayList<>();
    public static expProgram expProgram = new expProgram();
    public static List<String> listPrograms = new ArrayList<>();
    public static List<String> listLoops = new ArrayList<>();
    public static SoundPool mSdp;
    public static SoundPool.Builder soundPool;
    /**
     * sound gates every clip played here except the alarm.
     */
    public static boolean paraSaved = false;
    public static boolean sound = true;
    private String mC00;
    private final String DeviceAdd = "DeviceAdd";
    private Context mContext;
    private String mAddress;
    private String crtDate, crtTime, crtDnT;
    /**
     * mTxtExpTime counts bulb seconds on screen; tm2Limit is the bulb timer length in ms.
     */
    private int mTxtExpTime = 0;
    private long tm2Limit = 20000000;

    /**
     * mLongExp is the bulb time in whole seconds with the ND factor included, 0 meaning hold mode;
     * the next four are program times in seconds or loop counts, and the show fields hold what the
     * counters display.
     */
    private int mLongExp = 0;
    private int mDlTime;
    private int mSpTime;
    private int mExpTime;
    private int mLoops;
    private int showLp;
    private int showSp;
    private int showEx;
    private int showDl;
    /**
     * timerOn is true from timingExp until a run ends or is cancelled.
     */
    private boolean timerOn = false;
    private boolean night = false;

    /**
     * longExpOn is true while a fixed-time bulb exposure runs, freeLongEsp true selects hold mode,
     * shutterDown marks a shot this app triggered, and inLoop silences exposure ticks between
     * loops.
     */
    private boolean longExpOn = false;
    private boolean freeLongEsp = true;
    private boolean editTextOnFocus = false;
    private boolean mGPSOn = false;
    private boolean mobileDown = false;
    private boolean inLoop = false;
    private boolean shutterDown = false;
    private boolean noPraziFound = true;
    private ConstraintLayout mLayout;
    private Button iKnow;
    private ImageButton ibtFocus, ibtShutter, ibtBinding, ibtTimer, ibtSound, gpsLight, ibtGPSText;
    /**
     * The bound address: null while a scan started by scanCamera runs, empty when none is saved,
     * 17 characters when bound.
     */
    private String myDeviceAdd;
    public int versionCode;
    public static String versionName;

    private Switch swGPS, swPoint, swTrack;
    private TextView gpsRecView, gpsTagView, plzReboot, connection;

    /**
     * crtND indexes listND and the factor tables; fffLongExp holds the last fraction result in
     * seconds.
     */
    private int crtND;
    private float fffLongExp = 0;
    private double GPSlat, GPSlon, GPSalt;
    private final float compassDegree = 0.0F;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * On-screen counts of track records and tagged points, and the run of link losses before the
     * alarm plays.
     */
    private int gpsRec = 0, tags = 0, lostCount = 0;
    private boolean connected = false, ready = false;
    private final List<String> listND = new ArrayList<>();
    private final List<String> strExp = new ArrayList<>();
    private boolean showScan = false, onGoing = false, tip_Tag = false;


    public MsgReceiver receiver;
}
