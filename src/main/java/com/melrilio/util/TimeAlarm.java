/*
 * Receives the alarm broadcasts scheduled by PlatformUtil.pushMessage and turns them into
 * status-bar notifications that open TrHeroMain, but only when the game's process is not in the
 * foreground.
 */
package com.melrilio.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.altevex.tricksterM.R;
import com.altevex.tricksterM.TrHeroMain;

import java.util.List;

public class TimeAlarm extends BroadcastReceiver{
	
	NotificationManager nm;
	/**
	 * Static counter that gives each notification a new id, so none replaces another. It lives
	 * only as long as the process and starts again at 0 after a restart.
	 */
	static int sNextNotificationId = 0;

	@Override
	public void onReceive(Context context, Intent intent) {		
		//process check
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lstRPI = am.getRunningAppProcesses();
		boolean boForeground = false;
		
		// The app counts as foreground only if a process with foreground importance has exactly
		// this package name; other foreground processes are skipped.
		for (ActivityManager.RunningAppProcessInfo rpi : lstRPI) {
		        if (rpi.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
		            continue;
		        }

		        Log.i("Foreground App", rpi.processName);
		        if(rpi.processName.equals(context.getPackageName())) {
		            boForeground = true;
		            break;
		        }
		}
		
		// no notification while the game is in the foreground
		if(boForeground)
			return;
				
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle extras = intent.getExtras();
		CharSequence from = extras.getString("Title");
		CharSequence message = extras.getString("Msg");
		
		// Tapping the notification starts TrHeroMain. Request code 0 with FLAG_UPDATE_CURRENT
		// reuses one PendingIntent for every notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TrHeroMain.class),  
                PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notif = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		notif.setLatestEventInfo(context, from, message, contentIntent);
        
		nm.notify(sNextNotificationId++, notif);
    }
}
