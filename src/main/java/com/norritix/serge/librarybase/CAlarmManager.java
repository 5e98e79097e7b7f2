/*
 * Schedules wakeups that broadcast to CAlarmReceiver through AlarmManager, with the interval
 * chosen by a start mode (1, 2 or 3). The mode goes into the default preferences as
 * "RUNNING_ALARM" and the interval in ms as "ALARM_TIME"; CAlarmReceiver reads both to start a
 * service and re-arm the alarm. start picks mode 3 when any detector key exists, otherwise mode 2.
 * stop falls back to mode 1 in one case, otherwise clears the mode and cancels the alarm, and
 * startConditional replays the saved mode.
 */
package com.norritix.serge.librarybase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class CAlarmManager
{
    private static final String TAG = "ALARM_MANAGER_STARTSTOP";
	
    // Restarts the manager with the saved start mode, if one is set.
    public static void startConditional(Context context)
    {
		SharedPreferences lprefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Zero means no mode is saved, either never set or cleared by stop, and then nothing is
    	// scheduled.
    	int once_start = lprefs.getInt("RUNNING_ALARM",0);
		if ( once_start > 0 )
	    	start(context, once_start);
    }
    
    // To always start manager
    public static void start(Context context)
    {
		SharedPreferences lprefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the presence of a key is tested, not its stored value, so a detector key holding
		// false still selects mode 3.
		if ( lprefs.contains("JAMMER_DETECTOR") || 
			 lprefs.contains("JAMMER_US_DETECTOR_BLUETOOTH") || 
			 lprefs.contains("ULTRASOUND_DETECTOR") ) 
		{
		     start(context, 3);
		    
		} else {
			{
			    start(context, 2);
			} 	
		}
    }
    
    public static void stop(Context context)
    {
		SharedPreferences lprefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no detector key and READY_REMOTE true, stop does not cancel; it switches to the
		// hourly mode 1 instead.
		if ( !lprefs.contains("JAMMER_DETECTOR") && 
			 !lprefs.contains("JAMMER_US_DETECTOR_BLUETOOTH") && 
			 !lprefs.contains("ULTRASOUND_DETECTOR") &&
			 lprefs.getBoolean("READY_REMOTE",false) ) 
		{
			 start(context, 1);
		}
		else 
		{
			Log.i(TAG, "stop: ");

			// Erase alarm start condition
			if ( lprefs.getInt("RUNNING_ALARM",0) > 0 )
			{
				SharedPreferences.Editor preferencesEditor = lprefs.edit();
				preferencesEditor.putInt("RUNNING_ALARM", 0);
				preferencesEditor.commit();
			}

			// Stops any running instance of alarm manager
			int ALARM_MANAGER_REQUEST_CODE = context.getResources().getIdentifier("ALARM_MANAGER_REQUEST_CODE", "integer", context.getPackageName());
			// This must use the same request code, receiver class and flags as start, so the
			// PendingIntent matches and cancel removes the scheduled alarm.
			PendingIntent pendIntentAlarm = PendingIntent.getBroadcast(context, ALARM_MANAGER_REQUEST_CODE,  new Intent(context, CAlarmReceiver.class),0);
			AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if ( mAlarmManager != null )
			{
				mAlarmManager.cancel(pendIntentAlarm);
			}
		}    	
    }
    
    // start the alarm manager with the startMode: see! MAIN_SERVICE_START_MODE!
    private static void start(Context context, int startMode)
	{
		SharedPreferences lprefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = lprefs.edit();

		// The mode is saved before the interval is known, so an unknown mode is still stored even
		// though nothing gets scheduled.
		if ( startMode != lprefs.getInt("RUNNING_ALARM",0) )
		{
			preferencesEditor.putInt("RUNNING_ALARM", startMode);
			preferencesEditor.commit();
		}

	    // Stays 0 for any mode other than 1 to 3, and the check below then skips scheduling.
	    int interval = 0;
	    Log.i(TAG, "start: " + startMode);
	    switch ( startMode )
	    {
	      case 1:
	        interval = 3600000; // 60 min in ms
	        break;
	        
	      case 2:
		      // Tracker keys take priority over AUTO_PERIOD, so the auto period is used only when
		      // neither tracker key exists.
		      if ( lprefs.contains("SENSOR_CLOUD_TRACKER") || lprefs.contains("SENSOR_EMAIL_TRACKER") )
		      {
			      interval = lprefs.getInt("TRACKING_PERIOD_SEC", 30 * 60);
		      } else {
				  if ( lprefs.getBoolean("AUTO_PERIOD", false) == true )
				  {
					  interval = lprefs.getInt("AUTO_TRACKING_PERIOD_SEC", 5 * 60);
				  } else {
					  interval = lprefs.getInt("TRACKING_PERIOD_SEC", 30 * 60);
				  }
		      }	

			  Log.i(TAG, "t: " + interval);

			  // For example, the default 30 * 60 = 1800 s becomes 1,800,000 ms.
			  interval *= 1000; // sec to ms
	        break;
	        
	      case 3:
	    	  interval = 30 * 60 * 1000; // 30 min in ms
	        break;
	    }
	     
	    if ( interval > 0 )
	    {
			// Stored so CAlarmReceiver can re-arm the one-shot alarm with the same interval.
			preferencesEditor.putInt("ALARM_TIME", interval);
			preferencesEditor.commit();
		    
		    int ALARM_MANAGER_REQUEST_CODE = context.getResources().getIdentifier("ALARM_MANAGER_REQUEST_CODE", "integer", context.getPackageName());
		    PendingIntent pendIntentAlarm = PendingIntent.getBroadcast(context, ALARM_MANAGER_REQUEST_CODE,  new Intent(context, CAlarmReceiver.class),0);
		    AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// On KitKat and later the alarm fires once and CAlarmReceiver re-arms it; only the
			// older path below uses a self-repeating alarm.
			if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
			{
					  // From Android 6.0
					  mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendIntentAlarm);
						
			} else {
							// before Android 6.0
						    if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )  
						    {
						    	mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendIntentAlarm);
						    } else
						    {
						    	mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendIntentAlarm);
						    } 
			}
	    }
	}  
}
