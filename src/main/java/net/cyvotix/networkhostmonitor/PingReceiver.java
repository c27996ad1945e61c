/*
 * Receives the scheduled broadcast and passes its extras to PingService to run one check. It then
 * reloads the stored settings into Main's static fields. If Main.runningNow is set and perciction
 * is on, it rearms the next alarm with a new broadcast back to this receiver. If runningNow is
 * off, it saves runningNow as false and arms nothing, which ends the chain. The service is started
 * before the settings are reloaded, so that check uses the values carried in the intent.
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

public class PingReceiver extends BroadcastReceiver {
/**
 * The context and intent of the current broadcast, kept so that runPingService and reShedule can
 * reach them without parameters.
 */
Intent itn;
    Context ctx;
    public PingReceiver() {
        Log.d("myLogs", "PingReciever constructed");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        itn = intent;
        
        runPingService();

        // Main.sp is assigned before readPreferences runs, and the runningNow and perciction
        // checks below read the values that call loads.
        Main.sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        Main.readPreferences("PingReceiver");

        Log.d("myLogs", "PingReciever prefRead, perciction: " + Main.perciction + ", runningnow: " + Main.runningNow);

        if (Main.runningNow)
        {
            if (Main.perciction) {
                reShedule();
            }
        }
        else
        {
            // When monitoring is not running, the flag is written back as false and no alarm is
            // armed, so no further broadcasts come from here.
            Main.saveRunningNow(false, "PingReceiver.onReceive");
        }
    }

    private void reShedule()
    {
        // rundirect false marks this as a scheduled run, and hostid 0 makes PingService ping every
        // host. FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent that
        // has the same action.
        Intent intent = Main.fillIntent(new Intent(ctx.getApplicationContext(), PingReceiver.class));
        intent.setAction("NHMpinger");
        intent.putExtra("rundirect", false);
        intent.putExtra("hostid", 0);
        PendingIntent pintent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        DBTools db = ((NHMApp)ctx.getApplicationContext()).db;
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

             SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String treportedTime = sdf.format(db.getLastTime().getTime());
                String treal = sdf.format(new Date().getTime());
                String msg = "Start alarm (PING_RECEIVER), last time is "+treportedTime+" now is "+treal;
                Log.d("myLogs", msg);
            Main.SaveDebugLog(msg);

        // Main.setRepeatedS arms the alarm, using the database, the pending intent and the alarm
        // manager.
        Main.setRepeatedS(db, pintent, am, false);
    }

    private void runPingService()
    {
        Log.d("myLogs", "Call startService from Receiver");
        Intent intent = new Intent(ctx, PingService.class);
        // Every extra of the received intent is copied, so PingService.setPrefs reads the values
        // that were put into the alarm intent.
        intent.putExtras(itn);
        ctx.startService(intent);

    }
}
