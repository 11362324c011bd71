/*
 * Keeps background delivery going with a ten-minute wake-up alarm that targets this same receiver,
 * so each time it fires it arms the next one. On every broadcast it re-arms that alarm and the
 * release-notification schedule. After an app update it also runs the package-replaced steps. It
 * then reconciles background delivery and starts WatchService in the foreground when delivery is
 * required and the service is not running. If Android refuses that start, the error text goes into
 * prefs and a high-importance notification sends the user to settings.
 */
package ru.selvilor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ResumeReceiver extends BroadcastReceiver {
    private static final String WATCHDOG = "ru.mayak.WATCHDOG";
    /**
     * Request code 801 with FLAG_UPDATE_CURRENT means repeated calls replace the one pending alarm
     * instead of adding more. 600000 ms is ten minutes of elapsed time, and setAndAllowWhileIdle
     * lets the alarm fire while the device is idle. Any exception is swallowed.
     */
    public static void schedule(Context c){
        try{AlarmManager am=c.getSystemService(AlarmManager.class);PendingIntent pi=PendingIntent.getBroadcast(c,801,new Intent(c,ResumeReceiver.class).setAction(WATCHDOG),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+600000,pi);}catch(Exception ignored){}
    }
    private boolean shouldRun(Context c){
        return BackgroundDelivery.required(c);
    }
    /**
     * The channel is created on every call. The fixed notification id 80 makes each new notice
     * replace the previous one, and tapping it opens SettingsActivity and dismisses it.
     */
    private void fallback(Context c,String text){
        try{NotificationManager nm=c.getSystemService(NotificationManager.class);nm.createNotificationChannel(new NotificationChannel("resume","Надёжность Маяка", NotificationManager.IMPORTANCE_HIGH));PendingIntent p=PendingIntent.getActivity(c,80,new Intent(c,SettingsActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);nm.notify(80,new Notification.Builder(c,"resume").setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("Маяку нужен фоновый запуск").setContentText(text).setContentIntent(p).setAutoCancel(true).build());}catch(Exception ignored){}
    }
    @Override public void onReceive(Context c, Intent i){
        // Rescheduling comes first, so the alarm chain continues even if a later step throws.
        schedule(c);ReleaseNotifications.schedule(c);
        if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())){PushBootstrap.forceSync(c);UpdateReceiver.reopen(c);}
        BackgroundDelivery.reconcile(c);
        // watchdog_start is written only after startForegroundService returns. A thrown exception
        // stores its message, or a fixed text when the message is null, and shows the fallback
        // notice.
        if(shouldRun(c)&&!WatchService.running()){try{c.startForegroundService(new Intent(c,WatchService.class).setAction("WATCHDOG_START"));Api.prefs(c).edit().putLong("watchdog_start",System.currentTimeMillis()).apply();}catch(Exception e){Api.prefs(c).edit().putString("watchdog_error",e.getMessage()==null?"Android заблокировал фоновый запуск":e.getMessage()).apply();fallback(c,"Откройте настройки Маяка и разрешите автозапуск и работу в фоне.");}}
    }
}
