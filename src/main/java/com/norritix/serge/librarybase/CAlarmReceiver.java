/*
 * Handles the alarm broadcast by reading the saved mode, starting LightService for modes 1 and 2
 * or HeavyService for mode 3 when it is not already running, then re-arming the alarm. With
 * DEBUG_MODE above 0, CGlobal debug counters are incremented along the way. A saved mode of 0 or
 * any other value starts nothing and does not re-arm, which ends the alarm chain.
 */
package com.norritix.serge.librarybase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class CAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences lprefs = PreferenceManager.getDefaultSharedPreferences(context);

		if ( lprefs.getInt("DEBUG_MODE",0 ) > 0 )
		{
            CGlobal.IncrementDebugValueTime(context, CGlobal.asDebugValue[0]);
		}
		// Mode 2 leaves this at 0, so the extra sent to LightService is 1 only for mode 1.
		int startMode = 0;
		switch ( lprefs.getInt("RUNNING_ALARM",0) )
		{
		 case 1:
			startMode = 1;
			// falls through
		 case 2:
			if ( lprefs.getInt("DEBUG_MODE",0 ) > 0 )
			{
                CGlobal.IncrementDebugValueTime(context, CGlobal.asDebugValue[1]);
			}
			// A service that is already running is not started again, but the alarm is still
			// re-armed.
			if ( CGlobal.isServiceRunning_(context, LightService.class) == false )
			{
				Intent mIntent = new Intent(context, LightService.class);
				mIntent.putExtra("MAIN_SERVICE_START_MODE", startMode);

				if ( lprefs.getInt("DEBUG_MODE",0 ) > 0 )
				{
                    CGlobal.IncrementDebugValueTime(context, CGlobal.asDebugValue[2]);
				}
				context.startService(mIntent);
			}				        	
			RestartAlarm(context);
			break;

		 case 3:
			if ( CGlobal.isServiceRunning_(context, HeavyService.class) == false )
			{
				if ( lprefs.getInt("DEBUG_MODE",0 ) > 0 )
				{
                    CGlobal.IncrementDebugValueTime(context, CGlobal.asDebugValue[2]);
				}
				context.startService(new Intent(context, HeavyService.class).setAction(HeavyService.ACTION_START_SERVICE_BACKGROUND));
			}
			RestartAlarm(context);
			break;
		}
	}	

	// Exact alarms are one-shot, so they are rescheduled on every receive
	void RestartAlarm(Context context)
	{
	    if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
	    {
	    	int ALARM_MANAGER_REQUEST_CODE = context.getResources().getIdentifier("ALARM_MANAGER_REQUEST_CODE", "integer", context.getPackageName());
	    	// Request code, class and flags match CAlarmManager, so its stop can cancel the alarm
	    	// set here.
	    	PendingIntent pendIntentAlarm = PendingIntent.getBroadcast(context, ALARM_MANAGER_REQUEST_CODE,  new Intent(context, CAlarmReceiver.class),0);
	        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Written by CAlarmManager.start; 0 when never set, and then no new alarm is
	        // scheduled.
	        int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("ALARM_TIME", 0);
	        if ( interval > 0 )
	        {
				if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
				{
				  // From Android 6.0
				  mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendIntentAlarm);
					
				} else {
					mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendIntentAlarm);
				}
	        }
	    }		
	}
}
