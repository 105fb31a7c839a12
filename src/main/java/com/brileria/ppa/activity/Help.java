/*
 * Builds the help screen: initView starts four looping frame animations, shows
 * MainActivity.versionName, and hands the close button and the shop text to one shared listener.
 * The shop text opens the store app through its own link scheme when that app's package tops one
 * of the running tasks, and otherwise opens the same shop page over https.
 */
package com.brileria.ppa.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileria.ppa.PrivacyActivity;
import com.brileria.ppa.R;

import java.util.List;
import java.util.Objects;

/**
 * Help screen with looping frame animations and a shop link. It registers in
 * PrivacyActivity.Activitys so refusing privacy consent also closes it, until it is destroyed.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_help);
        // Added after the layout is set, so a disagree press in PrivacyActivity can finish this
        // screen too, and onDestroy takes it out again.
        PrivacyActivity.Activitys.add(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrivacyActivity.Activitys.remove(this);
    }

    private void initView(){
        ImageView flower= findViewById(R.id.iV_flower);
        ImageView bleAdd=findViewById(R.id.iV_bleAdd);
        ImageView longExp=findViewById(R.id.iV_longExp);
        ImageView demo=findViewById(R.id.gpsDemo);
        // Frame names are built by appending 1 to exp, so this call uses macadd01 and macadd02 at
        // 3000 ms each, a 6 s loop; flower cycles six frames in 2.4 s.
        animation(bleAdd,"macadd0",2,3000);
        animation(flower,"iv_flower0",6,400);
        animation(longExp,"longex0",9,3500);
        animation(demo,"gps0",9,1200);
        ((TextView)findViewById(R.id.version)).setText(MainActivity.versionName);
        ImageButton closeBtn=findViewById(R.id.ibtCloseHelp);
        TextView textView=findViewById(R.id.goToPrazi);
        OnHelpClickListener onHelpClickListener=new OnHelpClickListener();
        closeBtn.setOnClickListener(onHelpClickListener);
        textView.setOnClickListener(onHelpClickListener);
    }

    // frames are drawables named str + 1 .. str + exp
    private void animation(ImageView iv,String str,int exp,int timeInterval){
        AnimationDrawable animationDrawable=new AnimationDrawable();
        for (int i=1;i<=exp;i++) {
            // getIdentifier returns 0 when no drawable carries the name, and getDrawable then
            // throws, so every frame from 1 to exp must exist.
            int identifier=getResources().getIdentifier(str+i, "drawable", getPackageName());
            animationDrawable.addFrame(getResources().getDrawable(identifier),timeInterval);
        }
        animationDrawable.setOneShot(false);
        iv.setImageDrawable(animationDrawable);
        animationDrawable.start();
    }

    private void CloseHelp(){
        this.finish();
    }

    private void goToPrazi(){
        // The scheme link is tried only when the store app is found running; if launching it
        // fails, the exception is printed and no web page opens.
        if (isTaobaoOn()){
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=10000000");
                intent.setData(content_url);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else
            goToUrl();
    }

    private boolean isTaobaoOn(){
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads up to 20 tasks and compares the package of each task's top activity with the store
        // app's package.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = Objects.requireNonNull(activityManager).getRunningTasks(20);
        if (runningTaskInfos.get(0).topActivity.getPackageName().equals("com.taobao.taobao"))
            return true;
        //判断taobao是不是某个任务栈的顶层
        for(ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos)
            if (runningTaskInfo.topActivity.getPackageName().equals("com.taobao.taobao"))
                return true;
        return false;
    }

    private void goToUrl(){
        // Same shop page as the scheme link, opened over https in whatever app handles the view
        // action.
        Uri uri = Uri.parse("https://shop.m.taobao.com/shop/shop_index.htm?shop_id=10000000");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    class OnHelpClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The two checks are not chained with else, but a view has one id, so a click runs at
            // most one action.
            if (v.getId()==R.id.ibtCloseHelp)
                CloseHelp();
            if (v.getId()==R.id.goToPrazi)
                goToPrazi();
        }
    }
}
