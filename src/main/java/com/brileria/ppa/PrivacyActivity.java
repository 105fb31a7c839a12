package com.brileria.ppa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.brileria.ppa.activity.MainActivity;

import java.util.ArrayList;

/**
 * Privacy consent screen shown before MainActivity. The stored "isFirstTime" flag decides whether
 * it appears; "v" == 1 in the intent forces it to appear.
 */
public class PrivacyActivity extends AppCompatActivity {

    /**
     * Every activity that must close on refusal adds itself here (Help does too), and takes
     * itself out when destroyed. The disagree button finishes each entry.
     */
    public static ArrayList<Activity> Activitys = new ArrayList<>();
    private SharedPreferences sharedPref;
    private boolean isFirstTime=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activitys.add(this);
        // getPreferences is a file private to this activity class, so only this class reads
        // "isFirstTime".
        sharedPref=this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPref.edit();
        // Defaults to true so the very first launch shows the consent screen.
        isFirstTime=sharedPref.getBoolean("isFirstTime",true);
        int v=getIntent().getIntExtra("v",0);
        // v == 1 reopens the screen after consent was given. Disagree is then hidden and agree
        // reads as "go back".
        if (v==1) isFirstTime=true;
        if (isFirstTime){
            setContentView(R.layout.activity_privacy);
            Button disagree=(Button)this.findViewById(R.id.disagree);
            Button agree=(Button)this.findViewById(R.id.agree);
            if (v==1) {
                disagree.setVisibility(View.INVISIBLE);
                agree.setText(this.getString(R.string.goBack));
            }
            // Leaves the flag true so the consent screen appears again on the next launch, then
            // closes all tracked activities and ends the process.
            disagree.setOnClickListener(v1 -> {
                isFirstTime=true;
                editor.putBoolean("isFirstTime",true);
                editor.apply();
                finish();
                this.onDestroy();
                for (Activity activity: Activitys){
                    activity.finish();
                }
                java.lang.System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
                this.finishAffinity();
                java.lang.System.exit(0);
            });
            agree.setOnClickListener(v12 -> {
                isFirstTime=false;
                editor.putBoolean("isFirstTime",false);
                editor.apply();
                startToRun();
            });
        }else {
           startToRun();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Activitys.remove(this);
    }

    /**
     * Stores false so later launches skip straight to MainActivity. It is also reached from the
     * else branch, rewriting false each launch. This screen then finishes, so it is not left
     * behind MainActivity.
     */
    private void startToRun(){
        SharedPreferences.Editor editor1=sharedPref.edit();
        isFirstTime=false;
        editor1.putBoolean("isFirstTime",false);
        editor1.apply();
        Intent intent = new Intent();
        intent.setClass(PrivacyActivity.this , MainActivity.class);
        startActivity(intent);
        finish();
    }
}
