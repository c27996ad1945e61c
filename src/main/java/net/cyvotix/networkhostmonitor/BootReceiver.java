/*
 * Restores the periodic ping alarm when a broadcast arrives. onReceive loads the shared
 * preferences into Main's static fields. If both autorun and runningNow are set, reShedule builds
 * a PendingIntent for PingReceiver and passes it, with the AlarmManager and DBTools, to
 * Main.setRepeatedS; otherwise the running flag is saved as false. The helper methods read the ctx
 * field, so they only work after onReceive has stored it.
 */
package net.cyvotix.networkhostmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {
	
	/**
	 * Hold the arguments of the latest onReceive call; reShedule and runPingReceiver build their
	 * intents and look up services through ctx.
	 */
	Context ctx;
	Intent itn;
	
	public BootReceiver() {
		Main.SaveDebugLog("BootReciever constructed");
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        this.ctx=context;
        this.itn = intent;
        Main.SaveDebugLog("BootReciever onReceive");
        
        
        // Main.sp is set from the application context first because Main.readPreferences is called
        // right after it.
        Main.sp=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());					        
        
        Main.readPreferences("BootReceiver");
        Main.SaveDebugLog("BootReciever prefRead");
        // Rescheduling needs both flags; in any other case runningNow is saved as false.
        if(Main.autorun && Main.runningNow) {
        	reShedule();
        	
        	
        } else {
        	Main.saveRunningNow(false,"BootReceiver.onReceive");
        }
        
       
        
        
    }
    
    private void reShedule() {
    	
    	
    	Main.SaveDebugLog("reShedule called in BootReceiver...");
	    Intent intent = Main.fillIntent(new Intent(ctx, PingReceiver.class));
        intent.setAction("NHMpinger");        
        intent.putExtra("rundirect", false);
        intent.putExtra("hostid", 0);
        // With request code 0 and FLAG_CANCEL_CURRENT, any matching pending broadcast is cancelled
        // and replaced, so the alarm gets a fresh intent instead of a duplicate.
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        DBTools db = ((NHMApp)ctx.getApplicationContext()).db;        
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);


        // getLastTime falls back to the current time when the hostid 0 row is missing or
        // unparsable, so lTime is never null here.
        Date lTime = db.getLastTime();  // время последнего запуска
	    	
	    Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        
    	
    	Main.SaveDebugLog("Start alarm (BOOT_RECEIVER), last time is "+ sdf.format(lTime.getTime())+ " now is " + sdf.format(now.getTime()));    
    
		Main.setRepeatedS(db,pIntent,alarmManager,true);
    }
    
    protected void runPingReceiver() {
    	Log.d("myLogs", "runPingReceiver...");
    	Intent pIntent = new Intent(ctx, PingReceiver.class);
        pIntent.setAction("NHMpinger");
        
        
        pIntent = Main.fillIntent(pIntent);

		pIntent.putExtra("rundirect", false);
        Log.d("myLogs", "Intent complete");
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, pIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        DBTools db = ((NHMApp)ctx.getApplicationContext()).db;        

        Log.d("myLogs", "App.DB ok, fetch from DB");
        Date lTime = db.getLastTime();  // время последнего запуска
        
        Date now = new Date();
        Log.d("myLogs", "Start alarm (on BOOT), last time is "+lTime.getTime()+ " now is " + now.getTime());    

      
         AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // The first trigger comes one interval after the last run, then the alarm repeats. For
        // example, runInt 5 and a last run at 12:00:00 give a first alarm at 12:05:00, then every
        // 300000 ms. Powersave selects RTC, which does not wake the device. The 60000L literal
        // keeps the arithmetic in long.
        alarmManager.setRepeating(Main.powersave?AlarmManager.RTC:AlarmManager.RTC_WAKEUP, lTime.getTime()+Main.runInt*60000L, Main.runInt*60000L,pi);
        
        Log.d("myLogs", "Alarm set, save run...");
        Main.saveRunningNow(true,"BootReceiver.runPingReceiver");
    }    
}
