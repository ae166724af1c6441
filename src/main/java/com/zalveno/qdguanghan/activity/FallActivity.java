/*
 * Launches another installed app by package name, then closes itself. onCreate reads the "pkgName"
 * extra and, after a 500 ms timer, posts message 1 to the handler. Message 1 starts the package's
 * launch intent in a new task and schedules message 2 another 500 ms later, which finishes this
 * page. Each timer cancels itself after firing once.
 */
package com.zalveno.qdguanghan.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalveno.bylapps.R;

import java.util.Timer;
import java.util.TimerTask;

public class FallActivity extends com.zalveno.qdguanghan.activity.BaseActivity {
	public static String pageName = "FallActivity";
	private String pkgName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent in = getIntent();
		pkgName = in.getStringExtra("pkgName");
		in.getStringExtra("activityName");


        // handler 延迟发消息
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
                timer.cancel();
            }
        }, 500);		
	}

    /**
     * The default constructor binds this handler to the thread that creates the activity. Timer
     * tasks run on their own thread and only post messages here.
     */
    private final Handler handler = new Handler(){    
        @Override    
        public void handleMessage(Message msg) {    
            switch (msg.what) {    
            case 1:    
            	launchPackage();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

    				@Override
    				public void run() {
    					handler.sendEmptyMessage(2);
    					timer.cancel();
    				}    	        	
    	        }, 500);
                break;    
            case 2:    
                finish();
                break; 
            }    
            
        }    
        
    };

    /**
     * A package with no launch intent is skipped silently, and a start failure shows
     * activity_not_found. In both cases message 2 still finishes the page 500 ms later.
     */
    private void launchPackage(){
		PackageManager packageManager = getPackageManager();
		try {
			Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}    	
    }


	@Override
	protected String getPageName() {
		return pageName;
	}
	
	
}
