/*
 * Runs one network check each time it is started or bound. setPrefs copies the settings from the
 * intent extras into fields. schedule then does the work on a new thread: it sets the connection
 * type, checks the control host and compares the result with the last logged state. After that it
 * pings all hosts or one, raises notifications and mail, broadcasts the summary and updates the
 * widget. stopSelf is called just after the thread starts, without waiting for it. setColor writes
 * ledColor, which buildUpdate and sendNotif both read; pref2Color turns that colour index into an
 * ARGB value.
 */
package net.cyvotix.networkhostmonitor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.Random;

@SuppressWarnings("OverlyComplexBooleanExpression")
public class PingService extends Service {

    DBTools db;
    NetTools netTools;
    SharedPreferences sp;
    long interval = 5;
    NotificationManager nm;
    /**
     * The led values are colour indexes for pref2Color, where 1 to 7 pick a colour and 0 means
     * none. ledColor holds the index that setColor last chose, or Color.GRAY.
     */
    private int 	prefnet, notifif, logtime, ledLC, ledRC, ledERR, ledOK, ledColor, hostid, notifGrp;
    private int pingwait;
    
    private String 	notifsnd, sndLC, sndRC, sndOK, ctrlhost;
    private boolean neterrors, recheck, vibroERR, ctrlping, rootcmd;
    private boolean sendMail;
    private String smtpLogin, smtpPass, smtpSrv, smtpTo;
    private int smtpPort;
    private boolean forceLogs, powersave, perciction;

    String[] addr;
    /**
     * Holds the start time of a run in milliseconds, and after the run its length.
     */
    private long timedelta = 0;
    /**
     * True for a run that was asked for directly. Such a run sends no notification and logs
     * nothing for lost connections, and it broadcasts isrunned as false.
     */
    private boolean direct = false;

    /**
     * The database and NetTools are made once for each service instance and are reused by every
     * later start and bind.
     */
    public void onCreate()
    {
        super.onCreate();

        Log.d("myLogs", "PingService onCreate");
        
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        db = new DBTools(this);
        netTools = new NetTools(db, this);

    }
    
    /**
     * Binding also applies the settings from the bind intent. The returned Binder offers no
     * interface of its own.
     */
    public IBinder onBind(Intent intent)
    {
        Log.d("myLogs", "PingService onBind, "+intent.getIntExtra("logtime", logtime));
        setPrefs(intent);
        return new Binder();
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        setPrefs(intent);
        Log.d("myLogs", "PingService onRebind, " + intent.getIntExtra("logtime", logtime));
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d("myLogs", "PingService onUnbind");
        // Returning true makes the system call onRebind on later binds, and onRebind applies the
        // new intent's settings as well.
        return true;
    }

    /**
     * A null intent, such as a sticky restart brings, leaves the earlier values in place. A
     * missing numeric or boolean extra falls back to Main's static value, a missing string extra
     * becomes null, and missing hostid and rundirect become 0 and false.
     */
    private void setPrefs(Intent intent)
    {
        if (intent != null) {
            interval = intent.getIntExtra("runInt", Main.runInt);
            prefnet = intent.getIntExtra("prefnet", Main.prefnet);
            notifif = intent.getIntExtra("notifif", Main.notifif);
            logtime = intent.getIntExtra("logtime", Main.logtime);
            notifsnd = intent.getStringExtra("notif");
            sndLC = intent.getStringExtra("sndLC");
            sndRC = intent.getStringExtra("sndRC");
            sndOK = intent.getStringExtra("sndOK");
            ledLC = intent.getIntExtra("ledLC", Main.ledLC);
            ledRC = intent.getIntExtra("ledRC", Main.ledRC);
            ledERR = intent.getIntExtra("ledERR", Main.ledERR);
            ledOK = intent.getIntExtra("ledOK", Main.ledOK);
            ctrlhost = intent.getStringExtra("controlhost");
            neterrors = intent.getBooleanExtra("neterrors", Main.neterrors);
            recheck = intent.getBooleanExtra("recheck", Main.recheck);
            ctrlping = intent.getBooleanExtra("controlping", Main.controlping);
            direct = intent.getBooleanExtra("rundirect", false);
            pingwait = intent.getIntExtra("pingwait", Main.pingwait);
            rootcmd = intent.getBooleanExtra("rootcmd", Main.rootcmd);
            hostid = intent.getIntExtra("hostid", 0);
            vibroERR = intent.getBooleanExtra("vibERR", Main.vibroERR);
            notifGrp = intent.getIntExtra("notifgrp", Main.notifGrp);
            sendMail = intent.getBooleanExtra("sendMail", Main.sendMail);
            smtpLogin = intent.getStringExtra("smtpLogin");
            smtpPass = intent.getStringExtra("smtpPass");
            smtpPort = intent.getIntExtra("smtpPort", Main.smtpPort);
            smtpSrv = intent.getStringExtra("smtpSrv");
            smtpTo = intent.getStringExtra("smtpTo");
            forceLogs = intent.getBooleanExtra("forceLogs", Main.forceLogs);
            powersave = intent.getBooleanExtra("powersave", Main.powersave);
            perciction = intent.getBooleanExtra("perciction", Main.perciction);
            Log.d("myLogs", "SetPrefs OK. perciction = "+perciction);
        }
    }

    /**
     * Only logs whether this start is a redelivery or a retry.
     */
    void readFlags(int flags)
    {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) Log.d("myLogs", "START_FLAG_REDELIVERY");
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) Log.d("myLogs", "START_FLAG_RETRY");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        readFlags(flags);

        setPrefs(intent);

        String msg = "Start service: interval="+interval +", prefnet="+prefnet+", notifsnd="+notifsnd+", neterrors="+neterrors+", notifif="+notifif;


        Log.d("myLogs", msg);
        Main.SaveDebugLog(msg);
        schedule();

        // The base Service returns START_STICKY on current platforms, so after the process is
        // killed the service may restart with a null intent, which setPrefs skips.
        return super.onStartCommand(intent, flags, startId);
    }

    void schedule()
    {

        new Thread(new Runnable() {

            @Override
            public void run() {

                Boolean         conuplink, answerok;
                int             statusType, conlost;
                String		msg = "", msglog = "";

                // All settings are copied into netTools on every run, so a change made by a later
                // start or bind takes effect at the next run.
                Log.d("myLogs", "Shedule run called... interval = "+interval+", prefnet = "+ prefnet + ", host = " + ctrlhost);
                // Settings are copied into netTools on every run because setPrefs may have changed
                // them since the last start.
                netTools.logsStoredDays = logtime;
                netTools.recheck = recheck;
                netTools.ctrlping = ctrlping;
                netTools.pingwait = pingwait;
                netTools.rootcmd = rootcmd;
                netTools.forceLogs = forceLogs;
                // statusType is 1 for an ordinary result, 2 when there is no connection and 3 when
                // the connection has come back. buildUpdate uses it to pick the widget colour.
                statusType = 1;
                conlost = 0;


                timedelta = System.currentTimeMillis();

                conuplink = netTools.SetConnectionType(prefnet);
                answerok = netTools.checkInternet(ctrlhost);

                // The branches below read ch == 0 as "no connection at the last logged check" and
                // ch > 0 as "connected then".
                int ch = netTools.LogCheckDT();

                // with a control host set, the network counts as up only if it answered
                if (conuplink && !TextUtils.isEmpty(ctrlhost))
                {
                    conuplink = answerok;
                }

                if (!conuplink) {
                    msglog = getString(R.string.notifnoconn) +" ";
                }
                // Three cases: ch = 0 and the network is up gives the "connection regained" text.
                // ch = 3 and the network is down gives the "connection lost" text and sets conlost
                // = 1. ch = 0 and the network is down keeps only the "no connection" text.
                if ((ch == 0) && (conuplink)) {
                    msglog = getString(R.string.notifgetconn) + " ";
                }
                if ((ch > 0) && (!conuplink))
                {
                    msglog = getString(R.string.notiflostconn) +" ";
                    conlost = 1;
                }

                if (conuplink) {
                    // A hostid of 0 pings every host; any other value pings only that one.
                    if (hostid == 0)
                        netTools.PingAll(direct);
                    else
                        netTools.PingOne(hostid, direct);

                    msg = netTools.GetResultsSummary();
                    // notifif 1 always notifies, and notifif 2 notifies only when some host has
                    // errors. A status change notifies in every mode. A direct run never notifies.
                    if ((notifif == 1 || (notifif == 2 && netTools.hasErrors) || netTools.statusChanged ) && !direct) {
                        sendNotif(getString(R.string.notiftitle), msg, 1);
                    }

                    // When the connection has come back, a second notification of type 3 follows,
                    // unless notifif is 4 and no status changed. With notifGrp 1 or 2 it gets the
                    // same id as the type 1 notice and replaces it; with notifGrp 0 both are
                    // shown.
                    if ((ch == 0) && (conuplink)) {
                        msg = msglog + netTools.GetResultsSummary();
                        if (!direct && !(notifif == 4 && !netTools.statusChanged)) {
                            statusType = 3;
                            sendNotif(getString(R.string.notiftitle), msg, 3);
                        }
                    }

                }
                else
                {
                    msg = msglog + getString(R.string.notifcantcheck);
                    if (!direct) {
                        // Without a connection, a notice goes out when notifif is 1, or when the
                        // connection was just lost and notifif is not 4.
                        if ((notifif == 1) || ((conlost == 1) && (notifif != 4))) {
                            sendNotif(getString(R.string.notiftitle), msg, 2);
                        }
                        Log.d("myLogs", "LogAllNoCon called");
                        if (neterrors) {
                            netTools.LogAllNoConn();
                        }
                    }
                    statusType = 2;
                }

                timedelta = System.currentTimeMillis() - timedelta;

                Log.d("myLogs", "Shedule run done... timedelta = "+timedelta);

                // Listeners receive the shown text as infomessage and isrunned, which is false for
                // a direct run.
                Intent intent = new Intent("net.cyvotix.networkhostmonitor:pingservice");
                intent.putExtra("infomessage", msg);
                intent.putExtra("isrunned", !direct);

                Log.d("myLogs", "sendBroadcast from PingService");
                sendBroadcast(intent);

                // The widget is updated from this worker thread, after the broadcast.
                buildUpdate(msg, statusType);
            }
        }).start();

        // This runs right after start() and does not wait for the thread, so the run finishes
        // after the service has been asked to stop.
        this.stopSelf();
    }

    /**
     * Shows the text and the current date and time in the default locale. The background is set
     * only for a real colour index: Color.GRAY is 0xFF888888, a negative int, so ledColor > 0
     * fails and the existing background stays.
     */
    private void buildUpdate(String txt, int type) {
        RemoteViews updateViews = new RemoteViews(this
                .getPackageName(), R.layout.widget);
        updateViews.setTextViewText(R.id.tv, txt);

        Date currentDate = new Date();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String dateText = dateFormat.format(currentDate);

        updateViews.setTextViewText(R.id.tvDT, dateText);
        
        setColor(type);
        Log.d("myLogs", "setBackgroundColor"+ledColor+" "+pref2Color(ledColor, true));

        if (ledColor > 0)
        {
            updateViews.setInt(R.id.tv, "setBackgroundColor", pref2Color(ledColor, true));
            updateViews.setInt(R.id.tvDT, "setBackgroundColor", pref2Color(ledColor, true));
        }

        ComponentName thisWidget = new ComponentName(this,
                InfoWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(thisWidget, updateViews);
    }
    
    /**
     * Type 1 uses ledERR when there are errors and ledOK otherwise. Type 3 uses ledERR or ledRC,
     * and type 2 uses ledLC. An index of 0 or any other type leaves Color.GRAY.
     */
    private void setColor(int type) {
        ledColor = Color.GRAY;

        switch (type) {
            case 1:
                if (netTools.hasErrors) {
                    if (ledERR > 0) ledColor = ledERR;
                } else {
                    if (ledOK > 0) ledColor = ledOK;
                }
            break;
            case 2:
                if (ledLC > 0) ledColor = ledLC;
            break;
            case 3:
                if (netTools.hasErrors) {
                    if (ledERR > 0) ledColor = ledERR;
                } else {
                    if (ledRC > 0) ledColor = ledRC;
                }
            break;
        }
    }
    
    /**
     * Tapping the notice opens Main with every result. The icon, sound and vibration depend on the
     * type and on whether there are errors. The id follows notifGrp: 0 gives a random id each
     * time, so notices pile up. 2 gives one id per outcome: 1976 errors, 1977 OK, 1978 no
     * connection. Any other value reuses 1975. With mail turned on and errors found, the message
     * is also mailed.
     */
    private void sendNotif(String title, String txt, int type) {
        
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("info", netTools.GetAllResults());
        Log.d("myLogs", "sendNotif: intent created; interval = "+interval);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notice share one PendingIntent, so
        // tapping an older notice also opens the latest results.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif;

        // From Android 8 a notification shows only in a channel.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, createChannel()) : new Notification.Builder(this);
        
        int small_icon = (netTools.hasErrors ? R.drawable.ic_stat_name1 : R.drawable.ic_stat_name2);

        // Type 2, no connection, always uses its own icon. setSound(null) stays only when no sound
        // is chosen for this case below.
        b.setSmallIcon((type == 2 ? R.drawable.ic_stat_name3 : small_icon))
                .setTicker(getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(txt)
                .setAutoCancel(true)
                .setSound(null)
                .setContentIntent(pintent);

        if (netTools.hasErrors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Notification.InboxStyle ibs = new Notification.InboxStyle();
            ibs.setBigContentTitle(getString(R.string.app_name)+" - "+getString(R.string.errors_list));
            String [] arrb = netTools.GetErrorsList(false);
            if (netTools.errorsCount < 2) ibs.addLine("");
            // A null list or a null entry throws inside the loop. The catch then adds a line that
            // points to the app, after any lines already added.
            try {
                for (int i = 0; i < arrb.length; i++) {
                    if (!arrb[i].isEmpty())
                        ibs.addLine(arrb[i]);
                }

            } catch (Exception e) {
                ibs.addLine(getString(R.string.open_app));
            } 
            b.setStyle(ibs);
        }

        ledColor = Color.GRAY;
        setColor(type);

        int nID = 1975;
        if (notifGrp == 0) {
            Random r = new Random();
            nID = r.nextInt();
        }

        switch (type) {
            case 1:
                if (netTools.hasErrors) {
                    if (!TextUtils.isEmpty(notifsnd)) b.setSound(Uri.parse(notifsnd));
                    if (vibroERR) b.setVibrate(new long[] {1000L, 1000L, 1000L});
                    if (notifGrp ==2) nID = 1976;
                } else {
                    if (!TextUtils.isEmpty(sndOK)) b.setSound(Uri.parse(sndOK));
                    if (notifGrp ==2) nID = 1977;
                }
            break;
            case 2:
                if (!TextUtils.isEmpty(sndLC)) b.setSound(Uri.parse(sndLC));
                if (notifGrp ==2) nID = 1978;
            break;
            case 3:
                if (netTools.hasErrors) {
                    if (!TextUtils.isEmpty(notifsnd)) b.setSound(Uri.parse(notifsnd));
                    if (vibroERR) b.setVibrate(new long[] {1000L, 1000L, 1000L});
                    if (notifGrp ==2) nID = 1976;
                } else {
                    if (!TextUtils.isEmpty(sndRC)) b.setSound(Uri.parse(sndRC));
                    if (notifGrp ==2) nID = 1977;
                }
            break;
        }

        // Lights use the opaque colour, on for 500 ms and off for 1000 ms. GRAY is negative, so it
        // turns lights off.
        if (ledColor > 0)
        {
            b.setLights(pref2Color(ledColor, false), 500, 1000);
        }
        // When ledColor is still GRAY, pref2Color falls to its default and returns 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) b.setColor(pref2Color(ledColor, false));

        // Before Jelly Bean, getNotification is used and no priority is set. From Jelly Bean on,
        // error notices get maximum priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notif = b.getNotification();
            nm.notify(nID, notif);
        }
        else
        {
            if (netTools.hasErrors) b.setPriority(Notification.PRIORITY_MAX);
            notif = b.build();
            nm.notify(nID, notif);
        }


        // Mail goes out only for errors and only when a server and a nonzero port are set. It is
        // sent on the calling worker thread, with smtpLogin as the sender. A failure is only
        // logged.
        if (sendMail && netTools.hasErrors)
        {
            Log.d("myLogs", "MailSender begin!!!");
            if (!TextUtils.isEmpty(smtpSrv) && (smtpPort != 0))
            {
                    final MailSender u = new MailSender(smtpSrv, smtpPort, smtpLogin, smtpPass);
                try {
                    u.sendMail(smtpLogin, smtpTo, title, txt+"\n"+netTools.GetAllResults());
                } catch (Exception e) {
                    Log.d("myLogs", "There was a big problem sending the email. ((((");
                }
            }
        }


    }

    /**
     * Registers the same channel id every time it is called; Android accepts an existing id again
     * and keeps the user's settings for it. If the manager is null it calls stopSelf but still
     * returns the id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "host monitor notifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        String channelId = "host monitor channel";

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);

        channel.enableLights(true);

        if(mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        } else {
            stopSelf();
        }

        return channelId;
    }

    public void onDestroy()
    {
        super.onDestroy();
        interval = 0;
        Log.d("myLogs", "PingService onDestroy");
    }

    /**
     * The alpha is 0x66 for the widget background and 0xFF for lights and the accent colour, and
     * the index adds the RGB part. For example, pref 2 with alpha gives 0x66000000 + 0x00CF00 =
     * 0x6600CF00. Index 0, GRAY or any unknown index returns 0.
     */
    public static int pref2Color(int pref, boolean withalpha)
    {

        int color;
        if (withalpha)
            color = 0x66000000;
        else
            color = 0xFF000000;

        switch (pref)
        {
            case 1: color += 0xEF0000; break;
            case 2: color += 0x00CF00; break;
            case 3: color += 0x0000EF; break;
            case 4: color += 0xDFDF00; break;
            case 5: color += 0xDF00DF; break;
            case 6: color += 0x00DFDF; break;
            case 7: color += 0xFFFFFF; break;
            default: color = 0; break;
        }
        return color;
    }

}
