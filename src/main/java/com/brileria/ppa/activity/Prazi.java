/*
 * Shows the purchase prompt, with both buttons routed through one inner listener: giving up
 * finishes the screen, and going to buy opens the shop. The shop opens in the store app through
 * its own link scheme when that app's package tops one of up to 20 running tasks, and otherwise as
 * an https page; the steps match Help's shop link.
 */
package com.brileria.ppa.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.brileria.ppa.R;

import java.util.List;

public class Prazi extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_prazi);
        Button giveOff=findViewById(R.id.giveOff);
        Button goToBuy=findViewById(R.id.goToBuy);
        Prazi.OnPraziClickListener onPraziClickListener=new Prazi.OnPraziClickListener();
        giveOff.setOnClickListener(onPraziClickListener);
        goToBuy.setOnClickListener(onPraziClickListener);
    }

    private void giveOff(){
        this.finish();
    }

    private void goToBuy(){
        // A failed launch of the scheme link is printed and leads to nothing else, not to the web
        // page.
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
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(20);
        // The first task is checked before the loop, and the loop then checks every task's top
        // activity, the first one included.
        if (runningTaskInfos.get(0).topActivity.getPackageName().equals("com.taobao.taobao"))
            return true;
        //判断taobao是不是某个任务栈的顶层
        for(ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos)
            if (runningTaskInfo.topActivity.getPackageName().equals("com.taobao.taobao"))
                return true;
        return false;
    }

    private void goToUrl(){
        Uri uri = Uri.parse("https://shop.m.taobao.com/shop/shop_index.htm?shop_id=10000000");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    class OnPraziClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Each branch tests one id, so a click on either button runs only its own action.
            if (v.getId()==R.id.giveOff)
                giveOff();
            if (v.getId()==R.id.goToBuy)
                goToBuy();
        }
    }
}
