/*
 * Runs as a foreground service that keeps the device reachable while signed in. It holds a
 * server-sent event stream open, polls server state, sends a pending SOS alarm with retries,
 * shares location while an alarm is active, and flushes chat and outbox queues. onStartCommand
 * first handles one-shot actions (silence, call end, radio decline, siren tests). Otherwise it
 * reads the token and alarm from preferences, enters the foreground, configures location, and on
 * the first such start creates the periodic workers, the realtime thread and the network watch.
 * Most shared state lives in preferences from Api.prefs, where other screens read it back; the
 * worker threads coordinate through AtomicBoolean coalescing flags and stopRealtime, which
 * onDestroy sets before tearing everything down.
 */
package ru.selvilor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so every requestLocationUpdates and removeUpdates call passes
 * this, and fixes arrive on the main looper passed in requestProvider.
 */
public class WatchService extends Service implements LocationListener {
    private static final boolean DEV_SILENT_SOS=false;
    /**
     * The same id is used when channels() creates the SOS channel and when note() builds alarm
     * notifications; the two must stay equal or alarm notifications post to a channel that was
     * never created.
     */
    private static final String SOS_ALARM_CHANNEL="alarm_v4";

    private LocationManager lm;
    private PowerManager.WakeLock wake;
    private long wakeUntil;
    /**
     * Newest fix by getTime. It is written from main-looper location callbacks and read from the
     * SOS and tick worker threads, hence volatile.
     */
    private volatile Location point;
    /**
     * True only while preferences hold a non-empty alarm id, or false after a denied location
     * foreground start. It gates location subscription and picks the watch notification's channel
     * and icon.
     */
    private boolean sharing;
    /**
     * Chooses the throttle in postLocation: 1 second between posts when hot, 120 seconds
     * otherwise.
     */
    private boolean locationHot;
    private boolean locationPermitted;
    /**
     * Wall-clock time of the last accepted location post; deliverSos resets it to 0 so the first
     * fix after delivery bypasses the throttle.
     */
    private long lastLocationPost;
    /**
     * elapsedRealtime when the stream last opened; kickRealtime ignores non-forced kicks for 5
     * seconds after this.
     */
    private long lastRealtimeOpen;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set true in onCreate and false in onDestroy, so running() reports whether an instance
     * currently exists.
     */
    private static volatile boolean running;
    public static boolean running(){return running;}
    private AlarmAudio audio;
    /**
     * Main-looper handler for siren test timing and setLocationHot; onDestroy clears everything
     * posted to it.
     */
    private final Handler audioHandler=new Handler(Looper.getMainLooper());
    /**
     * Chat sync and outbox flushing each get their own single thread, so a slow chat sync never
     * delays outbox delivery or the tick worker. Both are created with the instance and shut down
     * only in onDestroy.
     */
    private final ScheduledExecutorService chatWorker=Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService outboxWorker=Executors.newSingleThreadScheduledExecutor();
    /**
     * Monitor the realtime thread waits on between reconnect attempts; notifyAll on it cuts the
     * backoff short.
     */
    private final Object realtimeSignal=new Object();
    /**
     * Stays null until the first full start. Action branches in onStartCommand test it to decide
     * whether a service started only for that action should stop or stay sticky.
     */
    private ScheduledExecutorService worker;
    private Thread realtimeThread;
    /**
     * Set true in onDestroy and reset false by startRealtime; every loop and requeue in this class
     * checks it before continuing.
     */
    private volatile boolean stopRealtime;
    /**
     * Published so other threads can disconnect the stream, which unblocks the reader's readLine.
     */
    private volatile HttpURLConnection realtimeConnection;
    private final Set<String>known=new HashSet<>();
    /**
     * Radio room ids that have already produced an invitation notification, so repeated polls do
     * not re-post it.
     */
    private final Set<String>knownRadioRooms=new HashSet<>();
    private final Set<String>acceptingRadioRooms=new HashSet<>();
    /**
     * Wall-clock end of a running siren test; cleared by silence() and by the test's own cleanup.
     */
    private long testingUntil;
    private Runnable pendingTest;
    private Runnable pendingTestEnd;

    /**
     * Also runs at the start of every siren test, so a new test cancels an earlier delayed one
     * instead of overlapping it.
     */
    private void silence(){
        SosDelivery.silence();
        if(pendingTest!=null)audioHandler.removeCallbacks(pendingTest);
        testingUntil=0;
        if(audio!=null)audio.stop();
    }
    private void ackRemote(String id){
        // A plain local silence carries no alarm id, so there is nothing to acknowledge.
        if(id==null||id.isEmpty())return;
        // Runs on its own thread because onStartCommand is on the main thread, where Android
        // rejects network calls; a failed ack is dropped without retry.
        new Thread(()->{
            try{Api.call(this,"POST","/alarms/"+id+"/ack",Api.obj());}catch(Exception ignored){}
        }).start();
    }
    private void siren(int seconds){
        // Passes false as the second argument, while the siren test path passes true.
        if(audio!=null)audio.start(seconds,false);
    }
    /**
     * Static so it can be called without a running service. Android keeps importance, sound and
     * vibration of an existing channel id fixed once created, so changing those settings needs a
     * new id like the suffixed ones here.
     */
    public static void channels(Context c){
        NotificationManager n=c.getSystemService(NotificationManager.class);
        BackgroundNotifications.channels(c);
        n.createNotificationChannel(new NotificationChannel("watch","Дежурство и связь",NotificationManager.IMPORTANCE_LOW));
        NotificationChannel alarm=new NotificationChannel(SOS_ALARM_CHANNEL,
                "Тревога SOS · максимальный приоритет",NotificationManager.IMPORTANCE_HIGH);
        alarm.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        alarm.enableVibration(true);
        // Delays in milliseconds, starting with the wait: 0 before, then 500 on, 250 off, 500 on,
        // 250 off, 1000 on.
        alarm.setVibrationPattern(new long[]{0,500,250,500,250,1000});
        alarm.setSound(android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI,
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ALARM).build());
        // Bypassing Do Not Disturb is requested only when the app already holds notification
        // policy access at the moment the channel is created.
        if(n.isNotificationPolicyAccessGranted())alarm.setBypassDnd(true);
        n.createNotificationChannel(alarm);
        NotificationChannel call=new NotificationChannel("call_v4",
                "Входящие звонки · Маяк",NotificationManager.IMPORTANCE_HIGH);
        call.enableVibration(false);
        call.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        call.setDescription("Входящий звонок Маяка. Звук и вибрация управляются приложением до ответа или отбоя.");
        // No channel sound or vibration: ringing for calls is driven by the app itself until
        // answer or hang-up.
        call.setSound(null,null);
        n.createNotificationChannel(call);
        NotificationChannel radio=new NotificationChannel("radio_invite_v1",
                "Входящий общий эфир",NotificationManager.IMPORTANCE_HIGH);
        radio.enableVibration(true);
        radio.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        radio.setSound(android.provider.Settings.System.DEFAULT_RINGTONE_URI,
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        n.createNotificationChannel(radio);
        NotificationChannel messages=new NotificationChannel("messages_v1",
                "Сообщения",NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        messages.setDescription("Новые защищённые сообщения Маяка");
        n.createNotificationChannel(messages);
        MessageTone.channels(c);
    }

    /**
     * Does nothing while the screen is interactive. One non-reference-counted lock is reused and
     * released before reacquiring, so a call restarts the timeout instead of stacking holds, unless
     * a hold that ends later is already in place.
     * The minimum is 1000 ms, so pulseWake(500) holds for 1000 ms. Any exception is swallowed so a
     * wake failure never stops the delivery that called it.
     */
    private void pulseWake(long millis){
        try{
            PowerManager pm=getSystemService(PowerManager.class);
            if(pm!=null&&pm.isInteractive())return;
            if(wake==null){
                wake=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Mayak:EventDelivery");
                wake.setReferenceCounted(false);
            }
            long until=SystemClock.elapsedRealtime()+Math.max(1000L,millis);
            if(wake.isHeld()&&until<=wakeUntil)return;
            if(wake.isHeld())wake.release();
            wake.acquire(Math.max(1000L,millis));
            wakeUntil=until;
        }catch(Exception ignored){}
    }

    /**
     * Switches the service to contact-only mode after an alarm ends: location sharing stops, the
     * stored mode becomes "off", and the foreground notification is re-posted. Because sharing is
     * now false, note() picks the background channel and the call icon.
     */
    private void contactOnly(){
        sharing=false;locationHot=false;point=null;
        Api.prefs(this).edit().putString("location_mode","off").apply();
        try{if(lm!=null)lm.removeUpdates(this);}catch(Exception ignored){}
        try{
            // The typed startForeground overload exists from API 29; contact-only mode always uses
            // the data-sync type because no location is being collected.
            if(Build.VERSION.SDK_INT>=29)startForeground(1,note("Маяк работает",
                    "Связь включена · входящие звонки",
                    "watch"),ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(1,note("Маяк работает",
                    "Связь включена · входящие звонки","watch"));
        }catch(Exception ignored){}
    }

    @Override
    public void onCreate(){
        super.onCreate();
        running=true;
        SettingsActivity.defaults(this);channels(this);
        ResumeReceiver.schedule(this);audio=new AlarmAudio(this);PushBootstrap.sync(this);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // Returns sticky only when the full service is already running, so a service started just
        // to silence will not be recreated by the system.
        if(intent!=null&&"SILENCE".equals(intent.getAction())){
            silence();
            ackRemote(intent.getStringExtra("alarm"));
            return worker==null?START_NOT_STICKY:START_STICKY;
        }
        if(intent!=null&&("DECLINE_CALL".equals(intent.getAction())
                ||"END_CALL".equals(intent.getAction()))){
            CallCoordinator.get(this).end(intent.getStringExtra("call"),
                    "DECLINE_CALL".equals(intent.getAction())?"declined":"ended");
            // A service started only to end a call stops itself right away; a fully running one
            // keeps going.
            if(worker==null)stopSelf();
            return worker==null?START_NOT_STICKY:START_STICKY;
        }
        if(intent!=null&&"DECLINE_RADIO_ROOM".equals(intent.getAction())){
            String room=intent.getStringExtra("room");
            // The network call runs off the main thread. The cancelled id room.hashCode()^0x735100
            // equals the 0x735100^id.hashCode() used when incoming() posted the invitation, since
            // XOR is commutative.
            if(room!=null&&!room.isEmpty())new Thread(()->{
                try{Api.call(this,"POST","/radio-rooms/"+room+"/decline",Api.obj());}
                catch(Exception ignored){}
                getSystemService(NotificationManager.class).cancel(room.hashCode()^0x735100);
            }).start();
            return START_STICKY;
        }
        // Siren test timelines. Locked: wake 18 s, siren starts after 10 s and plays 5 s, cleanup
        // at 16 s. Plain: wake 8 s, siren starts at once for 5 s, cleanup at 6 s.
        if(intent!=null&&("TEST_SOUND".equals(intent.getAction())||"TEST_LOCKED".equals(intent.getAction()))){
            boolean locked="TEST_LOCKED".equals(intent.getAction());
            Notification test=note("Проверка сирены",
                    locked?"Сигнал через 10 секунд. Можно заблокировать экран."
                            :"Проверяем звук 5 секунд",
                    "watch");
            if(Build.VERSION.SDK_INT>=29)startForeground(1,test,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(1,test);
            pulseWake(locked?18000:8000);
            // Clears any earlier pending test before pendingTest is replaced, so only the newest
            // test's delayed siren can fire.
            silence();
            testingUntil=System.currentTimeMillis()+(locked?16000:6000);
            pendingTest=()->audio.start(5,true);
            audioHandler.postDelayed(pendingTest,locked?10000:0);
            if(pendingTestEnd!=null)audioHandler.removeCallbacks(pendingTestEnd);
            pendingTestEnd=()->{
                testingUntil=0;
                // Stops only when no full service is running, so a test never ends an active duty
                // session.
                if(worker==null)stopSelf();
            };
            audioHandler.postDelayed(pendingTestEnd,locked?16000:6000);
            return START_NOT_STICKY;
        }
        // Without a token there is nothing to connect to, so the service stops and asks not to be
        // restarted.
        if(Api.prefs(this).getString("token","").isEmpty()){stopSelf();return START_NOT_STICKY;}
        if(!BackgroundDelivery.required(this)){
            stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();return START_NOT_STICKY;
        }
        // Either coarse or fine permission counts; configureLocation still subscribes to GPS only
        // with fine permission.
        boolean hasLocationPermission=checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
        String alarmId=Api.prefs(this).getString("alarm","");
        boolean duty=Api.prefs(this).getBoolean("duty",false);
        // Sharing follows only the presence of an alarm id, whatever the duty flag says.
        sharing=!alarmId.isEmpty();
        // Drops previous subscriptions before reconfiguring, so repeated start commands never
        // register this listener twice.
        try{if(lm!=null)lm.removeUpdates(this);}catch(Exception ignored){}
        if(!sharing)point=null;
        // The location foreground type is used only with permission and an active alarm; every
        // other case uses data sync.
        int foregroundType=hasLocationPermission&&sharing
                ?ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                :ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        String body=alarmId.isEmpty()
                ?"Связь включена · входящие звонки"
                :"Тревога активна · отправка и подтверждение";
        if(Build.VERSION.SDK_INT>=29){
            try{
                startForeground(1,note("Маяк работает",body,"watch"),foregroundType);
            }catch(SecurityException denied){
                sharing=false;
                startForeground(1,note("Маяк работает",
                        "Приём вызовов включён. Откройте приложение для GPS.","watch"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        }else startForeground(1,note("Маяк работает",body,"watch"));
        lm=(LocationManager)getSystemService(LOCATION_SERVICE);
        locationPermitted=hasLocationPermission;
        configureLocation(hasLocationPermission,sharing);
        // Runs on every full start command, not only the first, so each start also triggers a call
        // sync.
        CallCoordinator.get(this).start();CallCoordinator.get(this).requestSync();
        // One-time setup guarded by worker being null, so repeated start commands never duplicate
        // schedules, threads or network callbacks.
        if(worker==null){
            worker=Executors.newSingleThreadScheduledExecutor();
            // Polls state every 900 seconds starting at once; realtime events, reconnects and SOS
            // delivery request extra ticks in between.
            worker.scheduleWithFixedDelay(this::queueTick,0,900,TimeUnit.SECONDS);
            startRealtime();
            startNetworkWatch();
            // Every 5 seconds: while the realtime flag is false, call sync is requested each
            // round, and chat sync runs when the last one is older than 30 s with realtime or 5 s
            // without. Example: realtime on and last sync 12 s ago, skipped; realtime off, sync
            // runs.
            chatWorker.scheduleWithFixedDelay(()->{
                long lastSync=Api.prefs(this).getLong("last_chat_sync",0);
                if(!Api.prefs(this).getBoolean("realtime",false))
                    CallCoordinator.get(this).requestSync();
                if(System.currentTimeMillis()-lastSync>=(Api.prefs(this)
                        .getBoolean("realtime",false)?30000:5000))queueChatSync();
            },0,5,TimeUnit.SECONDS);
            // Flushes pending outgoing messages every 10 seconds, in addition to network and
            // realtime triggers.
            outboxWorker.scheduleWithFixedDelay(this::queueOutbox,
                    0,10,TimeUnit.SECONDS);
        }
        // No-op unless an alarm id is set and not yet marked delivered.
        scheduleSos(0);
        queueTick();
        // Re-sends the newest known fix, still subject to the postLocation throttle.
        if(point!=null)postLocation(point);
        return START_STICKY;
    }

    /**
     * Pending or running SOS delivery, guarded by this object's monitor; null when none is
     * scheduled.
     */
    private ScheduledFuture<?> sosFuture;
    private final ScheduledExecutorService sosWorker=Executors.newSingleThreadScheduledExecutor();
    /**
     * Coalescing pair for ticks: tickQueued means a tick task is queued or running, tickAgain
     * means another pass was requested.
     */
    private final AtomicBoolean tickQueued=new AtomicBoolean();
    private final AtomicBoolean tickAgain=new AtomicBoolean();
    /**
     * Consecutive failed SOS sends, fed to UrgentRetry.delay for the next wait and reset to 0 only
     * on success.
     */
    private int sosFailures;
    private final AtomicBoolean chatQueued=new AtomicBoolean();
    private final AtomicBoolean chatAgain=new AtomicBoolean();
    private final AtomicBoolean outboxQueued=new AtomicBoolean();
    private final AtomicBoolean outboxAgain=new AtomicBoolean();
    /**
     * Keeps at most one delivery pending. It skips when stopping, when there is no alarm, when the
     * alarm is already delivered, or when a future has not finished yet.
     */
    private synchronized void scheduleSos(long delay){
        if(stopRealtime||sosWorker.isShutdown())return;
        String alarmId=Api.prefs(this).getString("alarm","");
        if(alarmId.isEmpty()||Api.prefs(this).getBoolean("delivered",false))return;
        if(sosFuture!=null&&!sosFuture.isDone())return;
        sosFuture=sosWorker.schedule(this::deliverSos,delay,TimeUnit.MILLISECONDS);
    }

    /**
     * Re-reads preferences because the alarm may have changed or been delivered between scheduling
     * and running.
     */
    private void deliverSos(){
        String alarmId=Api.prefs(this).getString("alarm","");
        if(alarmId.isEmpty()||Api.prefs(this).getBoolean("delivered",false))return;
        boolean retry=false;
        try{
            pulseWake(10000);
            Api.call(this,"POST","/alarms",Api.obj("id",alarmId));
            // Marks delivery only if the same alarm is still current after the call, so a newer
            // alarm raised meanwhile is not wrongly flagged delivered.
            if(alarmId.equals(Api.prefs(this).getString("alarm",""))){
                // commit writes synchronously, so the delivered flag is stored before the widget
                // refresh and the tick read it.
                Api.prefs(this).edit().putBoolean("delivered",true)
                        .remove("sos_delivery_error").commit();
                sosFailures=0;
                SosWidget.refresh(this);
                queueTick();
                // Zeroing lastLocationPost makes this first post after delivery bypass the
                // throttle, since postLocation sends only once delivered is true.
                if(point!=null){lastLocationPost=0;postLocation(point);}
            }
        }catch(Exception error){
            retry=true;
            Api.prefs(this).edit().putString("sos_delivery_error",
                    "Нет подтверждения сервера · повторяем отправку").apply();
        }finally{
            // The running future is not yet done, so without clearing it here the scheduleSos call
            // below would see it as pending and never schedule the retry.
            synchronized(this){sosFuture=null;}
            if(retry&&!stopRealtime){
                sosFailures++;
                scheduleSos(UrgentRetry.delay(sosFailures));
            }
        }
    }
    /**
     * Always removes old subscriptions first. When there is no manager, no sharing or no
     * permission, it stops there, and only missing permission records an error. Otherwise it seeds
     * point with the newest last-known fix, subscribes, stores mode "active" or "eco" from hot,
     * and posts the seed fix.
     */
    private void configureLocation(boolean permitted,boolean hot){
        locationPermitted=permitted;locationHot=hot;
        try{if(lm!=null)lm.removeUpdates(this);}catch(Exception ignored){}
        if(lm==null||!sharing||!permitted){
            if(!sharing)point=null;
            if(!permitted)Api.prefs(this).edit().putString("location_error",
                    "Нет разрешения Android на геопозицию").apply();
            return;
        }
        try{
            // isLocationEnabled exists from API 28; on older devices the check is skipped and
            // providers are tried directly.
            if(Build.VERSION.SDK_INT>=28&&!lm.isLocationEnabled()){
                Api.prefs(this).edit().putString("location_error",
                        "Местоположение телефона выключено").apply();
                return;
            }
        }catch(Exception ignored){}
        for(String provider:new String[]{LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER,LocationManager.PASSIVE_PROVIDER}){
            try{
                Location last=lm.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp across the three providers, never replacing a
                // newer point with an older cached one.
                if(last!=null&&(point==null||last.getTime()>point.getTime()))point=last;
            }catch(Exception ignored){}
        }
        StringBuilder failed=new StringBuilder();
        // Network and GPS report every second with no distance filter; passive listens at 15 s and
        // 10 m. GPS is tried only with fine permission.
        boolean subscribed=requestProvider(LocationManager.NETWORK_PROVIDER,1000,0,failed);
        if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                ==PackageManager.PERMISSION_GRANTED)subscribed|=requestProvider(
                LocationManager.GPS_PROVIDER,1000,0,failed);
        subscribed|=requestProvider(LocationManager.PASSIVE_PROVIDER,15000,10,failed);
        // The error is empty when any provider subscribed. Otherwise the joined failures are
        // stored, or a generic message when every provider was just disabled, since disabled
        // providers add no text.
        Api.prefs(this).edit().putString("location_mode",hot?"active":"eco")
                .putString("location_error",subscribed?"":failed.length()==0
                        ?"Не удалось запустить провайдер геопозиции":failed.toString()).apply();
        if(point!=null){rememberLocation(point);postLocation(point);}
    }

    /**
     * A disabled provider returns false without adding text. A thrown error appends "provider:
     * message", falling back to the exception class name, joined to earlier entries with " · ".
     * Example: a network failure "denied" then a GPS failure "busy" gives "network: denied · gps:
     * busy".
     */
    private boolean requestProvider(String provider,long time,float distance,StringBuilder failed){
        try{
            if(lm==null||!lm.isProviderEnabled(provider))return false;
            lm.requestLocationUpdates(provider,time,distance,this,Looper.getMainLooper());
            return true;
        }catch(Exception e){
            if(failed.length()>0)failed.append(" · ");
            failed.append(provider).append(": ")
                    .append(e.getMessage()==null?e.getClass().getSimpleName():e.getMessage());
            return false;
        }
    }

    /**
     * Stores fix time, accuracy (0 when the fix has none) and provider name (empty when null) for
     * the status screens.
     */
    private void rememberLocation(Location location){
        if(location==null)return;
        Api.prefs(this).edit()
                .putLong("location_fix_at",location.getTime())
                .putFloat("location_accuracy",location.hasAccuracy()?location.getAccuracy():0)
                .putString("location_provider",location.getProvider()==null?
                        "":location.getProvider()).apply();
    }

    /**
     * Posts to the main looper so resubscription runs on the same thread that receives location
     * callbacks, keeping the current permission flag.
     */
    private void setLocationHot(boolean hot){
        audioHandler.post(()->configureLocation(locationPermitted,hot));
    }

    /**
     * Registers only once, since connectivity becomes non-null on the first call. Gaining a
     * network flushes queues and kicks the stream softly; losing it forces a reconnect.
     */
    private void startNetworkWatch(){
        if(connectivity!=null)return;
        connectivity=getSystemService(ConnectivityManager.class);
        if(connectivity==null)return;
        networkCallback=new ConnectivityManager.NetworkCallback(){
            @Override public void onAvailable(Network network){
                queueOutbox();queueChatSync();kickRealtime(false);
            }
            @Override public void onLost(Network network){kickRealtime(true);}
        };
        try{connectivity.registerDefaultNetworkCallback(networkCallback);}
        catch(Exception ignored){}
    }

    /**
     * Disconnecting the active connection makes the reader's blocking readLine fail, ending that
     * iteration, and notifyAll ends any backoff wait. Soft kicks within 5 s of an open are
     * ignored: opened at 100000 ms, a network-available kick at 103000 is dropped, while a
     * lost-network kick at 103000 still disconnects.
     */
    private void kickRealtime(boolean connectionLost){
        if(stopRealtime)return;
        long elapsed=SystemClock.elapsedRealtime();
        if(!connectionLost&&elapsed-lastRealtimeOpen<5000)return;
        HttpURLConnection active=realtimeConnection;
        if(active!=null)try{active.disconnect();}catch(Exception ignored){}
        synchronized(realtimeSignal){realtimeSignal.notifyAll();}
        // Restarts the thread only if it has exited; a live thread reconnects by itself after the
        // disconnect.
        synchronized(realtimeSignal){
            if(!stopRealtime&&(realtimeThread==null||!realtimeThread.isAlive()))startRealtime();
        }
    }

    /**
     * Coalesces requests: tickAgain is set before the compare-and-set, so requests arriving while
     * a tick runs cause exactly one more pass, not one per request. Example: three calls during a
     * running tick lead to a single extra tick.
     */
    private void queueTick(){
        ScheduledExecutorService current=worker;
        if(current==null||current.isShutdown())return;
        tickAgain.set(true);
        if(tickQueued.compareAndSet(false,true)){
            try{
                worker.execute(()->{
                    try{
                        do{
                            tickAgain.set(false);
                            tick();
                        }while(tickAgain.get()&&!stopRealtime);
                    }finally{
                        tickQueued.set(false);
                        // Covers the race where a request set tickAgain after the loop's last
                        // check but still saw tickQueued true and so did not queue a task itself.
                        if(tickAgain.get()&&!stopRealtime)queueTick();
                    }
                });
            }catch(RejectedExecutionException ignored){tickQueued.set(false);}
        }
    }

    /**
     * Same coalescing scheme as queueTick, with its own flags and executor.
     */
    private void queueOutbox(){
        if(stopRealtime||outboxWorker.isShutdown())return;
        outboxAgain.set(true);
        if(outboxQueued.compareAndSet(false,true))try{outboxWorker.execute(()->{
            try{
                do{
                    outboxAgain.set(false);
                    Exception error=null;
                    // All three flushes are attempted even if an earlier one throws; when several
                    // fail, the last error overwrites the others in the stored message.
                    try{E2eeManager.flushPending(this);}
                    catch(Exception e){error=e;}
                    try{SecureTransport.flushChatOutbox(this);}
                    catch(Exception e){error=e;}
                    try{SignalControlClient.flush(this);}
                    catch(Exception e){error=e;}
                    // String.valueOf turns a null message into the text "null" rather than
                    // failing.
                    if(error==null)Api.prefs(this).edit().remove("chat_outbox_error").apply();
                    else Api.prefs(this).edit().putString("chat_outbox_error",
                            String.valueOf(error.getMessage())).apply();
                }while(outboxAgain.get()&&!stopRealtime);
            }finally{
                outboxQueued.set(false);
                if(outboxAgain.get()&&!stopRealtime)queueOutbox();
            }
        });}catch(RejectedExecutionException ignored){outboxQueued.set(false);}
    }

    /**
     * One pass per task: chatAgain is cleared at the start, so any request made during the pass
     * causes a requeue in finally.
     */
    private void queueChatSync(){
        if(chatWorker.isShutdown())return;
        chatAgain.set(true);
        if(chatQueued.compareAndSet(false,true))try{
            chatWorker.execute(()->{
                chatAgain.set(false);
                try{
                    // Location sync and key setup failures are recorded separately and do not stop
                    // the rest of the pass.
                    try{LocationEvents.sync(this);}
                    catch(Exception locationFailed){
                        Api.prefs(this).edit().putString("location_sync_error",
                                locationFailed.getClass().getSimpleName()).apply();
                    }
                    try{
                        SecureTransport.ensureReady(this);
                        Api.prefs(this).edit().remove("chat_keys_error").apply();
                    }catch(Exception keyFailed){
                        Api.prefs(this).edit().putString("chat_keys_error",
                                keyFailed.getClass().getSimpleName()).apply();
                    }
                    // If either of these throws, last_chat_sync is not updated, so the 5-second
                    // chat schedule keeps retrying on its age check.
                    SignalControlClient.sync(this);
                    ChatNotifications.sync(this);
                    Api.prefs(this).edit().putLong("last_chat_sync",
                            System.currentTimeMillis()).remove("chat_sync_error").apply();
                }catch(Exception e){
                    Api.prefs(this).edit().putString("chat_sync_error",
                            e.getMessage()==null?"Синхронизация сообщений":e.getMessage()).apply();
                }finally{
                    chatQueued.set(false);
                    if(chatAgain.get()&&!stopRealtime)queueChatSync();
                }
            });
        }catch(RejectedExecutionException ignored){chatQueued.set(false);}
    }

    /**
     * Ignores events until the full service has started. release, presence and chat_activity only
     * signal or broadcast, and setPackage keeps the broadcasts inside this app.
     */
    private void handleRealtime(String kind){
        if(worker==null||kind==null)return;
        if("release".equals(kind)){
            ReleaseNotifications.signal(this);
            return;
        }
        if("presence".equals(kind)){
            sendBroadcast(new Intent("ru.selvilor.app.PRESENCE_CHANGED")
                    .setPackage(getPackageName()));
            return;
        }
        if("chat_activity".equals(kind)){
            sendBroadcast(new Intent("ru.selvilor.app.CHAT_ACTIVITY_CHANGED")
                    .setPackage(getPackageName()));
            return;
        }
        // These kinds go to IncomingDelivery first; sync additionally flushes the outbox, and
        // call, chat, link_location and sync go on to their own branches below.
        if(kind.equals("call")||kind.equals("chat")||kind.equals("link_location")
                ||kind.equals("e2ee_control")||kind.equals("sync")){
            IncomingDelivery.receive(this,kind);
            if(kind.equals("sync"))queueOutbox();
            if(kind.equals("e2ee_control"))return;
        }
        if("call".equals(kind)){
            CommsLog.event(this,"call.event.received");
            pulseWake(5000);
            CallCoordinator.get(this).requestSync();
            return;
        }
        // Outgoing messages may have been waiting on the peer, so the outbox is flushed.
        if("chat_ready".equals(kind)){
            queueOutbox();
            return;
        }
        if("chat".equals(kind)){
            pulseWake(3000);
            sendBroadcast(new Intent("ru.selvilor.app.CHAT_CHANGED")
                    .setPackage(getPackageName()));
            queueChatSync();
            return;
        }
        if("link_location".equals(kind)){
            pulseWake(2500);
            queueChatSync();
            queueTick();
            sendBroadcast(new Intent("ru.selvilor.app.LINK_LOCATION_CHANGED")
                    .setPackage(getPackageName()));
            return;
        }
        // Alarm events hold the CPU 8 s and others 5 s, then request a state poll, which also
        // posts radio invitations in incoming().
        if("alarm".equals(kind)||"radio".equals(kind)
                ||"sync".equals(kind)){
            pulseWake("alarm".equals(kind)?8000:5000);
            if("sync".equals(kind))CallCoordinator.get(this).requestSync();
            queueTick();
        }
    }

    /**
     * Only one realtime thread runs at a time. On a failure it waits with doubling backoff 1000,
     * 2000, 4000, 8000, then 15000 ms capped, and resets to 1000 after a successful open. A stream
     * that ends cleanly reopens immediately without waiting.
     */
    private void startRealtime(){
        if(realtimeThread!=null&&realtimeThread.isAlive())return;
        stopRealtime=false;
        realtimeThread=new Thread(()->{
            long delay=1000;
            boolean first=true;
            while(!stopRealtime){
                HttpURLConnection connection=null;
                try{
                    connection=Api.openRealtime(this);
                    realtimeConnection=connection;
                    lastRealtimeOpen=SystemClock.elapsedRealtime();
                    IncomingDelivery.receive(this,"reconnect");
                    sendBroadcast(new Intent("ru.selvilor.app.PRESENCE_CHANGED")
                            .setPackage(getPackageName()));
                    // After a reconnect, events may have been missed while offline, so call state
                    // and a full tick are requested; the first connection skips this because
                    // onStartCommand already queued them.
                    if(!first){
                        CallCoordinator.get(this).requestSync();
                        queueTick();
                    }
                    first=false;
                    scheduleSos(0);queueOutbox();queueChatSync();
                    Api.prefs(this).edit().putBoolean("realtime",true)
                            .putLong("realtime_connected_at",System.currentTimeMillis())
                            .remove("realtime_error").apply();
                    delay=1000;
                    try(BufferedReader reader=new BufferedReader(new InputStreamReader(
                            connection.getInputStream(),"UTF-8"))){
                        // Parses server-sent events: an "event: " line sets the kind, and a "data:
                        // " line's JSON kind overrides it before dispatch. Example: "event: alarm"
                        // then "data: {}" dispatches alarm; "event: ping" then "data:
                        // {\"kind\":\"chat\"}" dispatches chat. Data that is not JSON keeps the
                        // event name.
                        String eventKind="";
                        String line;
                        while(!stopRealtime&&(line=reader.readLine())!=null){
                            if(line.startsWith("event: "))eventKind=line.substring(7).trim();
                            else if(line.startsWith("data: ")){
                                try{
                                    String dataKind=new JSONObject(line.substring(6))
                                            .optString("kind","");
                                    if(!dataKind.isEmpty())eventKind=dataKind;
                                }catch(Exception ignored){}
                                if(!eventKind.isEmpty())handleRealtime(eventKind);
                                // Reset after each data line so one event name never carries over
                                // to the next.
                                eventKind="";
                            }
                        }
                    }
                }catch(Exception unavailable){
                    Api.prefs(this).edit().putBoolean("realtime",false)
                            .putString("realtime_error",unavailable.getMessage()==null?
                                    "Переподключение":unavailable.getMessage()).apply();
                    // The wait ends early on notifyAll from kickRealtime or onDestroy; an
                    // interrupt ends the thread only when stopping.
                    if(!stopRealtime)synchronized(realtimeSignal){
                        try{realtimeSignal.wait(delay);}
                        catch(InterruptedException ignored){
                            if(stopRealtime)return;
                        }
                    }
                    delay=Math.min(15000,delay*2);
                }finally{
                    // Clears the shared field only if it still refers to this connection, so it
                    // never erases a newer one.
                    if(realtimeConnection==connection)realtimeConnection=null;
                    if(connection!=null)try{connection.disconnect();}
                    catch(Exception ignored){}
                }
            }
        },"Mayak-Realtime");
        // Daemon so a blocked read never keeps the process's JVM alive on its own.
        realtimeThread.setDaemon(true);
        realtimeThread.start();
    }

    /**
     * Sends a heartbeat, then polls state. With an alarm active it also re-schedules delivery and
     * checks whether the server marked this alarm closed; if so it clears the alarm, resets
     * delivered, and drops to contact-only mode.
     */
    private void tick(){
        try{
            DeviceHeartbeat.send(this);
            String alarmId=Api.prefs(this).getString("alarm","");
            if(!alarmId.isEmpty()){
                scheduleSos(0);
                JSONObject state=Api.call(this,"GET","/state",null);
                incoming(state);
                JSONArray all=state.getJSONArray("alarms");
                for(int i=0;i<all.length();i++)if(all.getJSONObject(i).optString("id").equals(alarmId)&&
                        all.getJSONObject(i).optString("status").equals("closed")){
                    Api.prefs(this).edit().remove("alarm").putBoolean("delivered",false).commit();SosWidget.refresh(this);contactOnly();BackgroundDelivery.reconcile(this);break;}
            }else incoming(Api.call(this,"GET","/state",null));
            queueChatSync();
            Api.prefs(this).edit().putLong("last_sync",System.currentTimeMillis()).remove("sync_error").apply();
        }catch(Exception e){
            Api.prefs(this).edit().putString("sync_error",e.getMessage()==null?"Нет соединения":e.getMessage()).apply();
            // A 409 while an alarm is stored clears the alarm locally the same way a closed status
            // does.
            if(e instanceof Api.ApiException&&((Api.ApiException)e).code==409&&
                    !Api.prefs(this).getString("alarm","").isEmpty()){
                Api.prefs(this).edit().remove("alarm").putBoolean("delivered",false).commit();
                SosWidget.refresh(this);
                contactOnly();
                BackgroundDelivery.reconcile(this);
            }
            // 401 turns duty off and stops the service.
            if(e instanceof Api.ApiException&&((Api.ApiException)e).code==401){
                Api.prefs(this).edit().putBoolean("duty",false).apply();stopSelf();
            }
        }
    }

    /**
     * Throttles by wall clock: when hot, a fix 600 ms after the last post is skipped. Runs on the
     * tick worker, so posts queue behind a running tick. It sends only for a delivered alarm;
     * otherwise it just clears the location error and keeps the previous sent time.
     */
    private void postLocation(Location l){
        if(l==null||worker==null)return;
        long now=System.currentTimeMillis();
        long interval=locationHot?1000L:120_000L;
        if(now-lastLocationPost<interval)return;
        lastLocationPost=now;
        worker.execute(()->{
            try{
                SecureTransport.ensureReady(this);
                String alarmId=Api.prefs(this).getString("alarm","");
                boolean sent=false;
                if(!alarmId.isEmpty()&&Api.prefs(this).getBoolean("delivered",false)){
                    SecureTransport.rememberLocationSample(this,"alarm:"+alarmId+":location",l);
                    SecureTransport.sendAlarmLocation(this,alarmId,l.getLatitude(),
                            l.getLongitude(),l.getAccuracy(),l.getTime());
                    sent=true;
                }
                Api.prefs(this).edit()
                        .putLong("location_sent_at",sent?System.currentTimeMillis()
                                :Api.prefs(this).getLong("location_sent_at",0))
                        .remove("location_error").apply();
            }catch(Exception error){
                Api.prefs(this).edit().putString("location_error",error.getMessage()==null
                        ?"E2EE геопозиция недоступна":error.getMessage()).apply();
            }
        });
    }

    /**
     * Channel choice: "alarm" uses the SOS channel, "watch" uses active_location_v1 while sharing
     * and the background channel otherwise, and any other kind is used directly as the channel id.
     */
    private Notification note(String a,String b,String kind){
        return note(a,b,kind,"");
    }
    private Notification note(String a,String b,String kind,String alarmId){
        PendingIntent pi=PendingIntent.getActivity(this,0,
                        new Intent(this,MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder=new Notification.Builder(this,
                        kind.equals("alarm")?SOS_ALARM_CHANNEL
                                :kind.equals("watch")?sharing?"active_location_v1"
                                :BackgroundNotifications.channel(this):kind)
                .setSmallIcon(kind.equals("watch")?(sharing
                                ?android.R.drawable.ic_menu_mylocation
                                :android.R.drawable.sym_action_call)
                        :android.R.drawable.ic_dialog_alert)
                .setContentTitle(a).setContentText(b).setContentIntent(pi)
                .setAutoCancel(kind.equals("alarm")).setOngoing(kind.equals("watch"))
                .setOnlyAlertOnce(kind.equals("watch"))
                .setVisibility(kind.equals("watch")
                        ?Notification.VISIBILITY_SECRET:Notification.VISIBILITY_PRIVATE);
        // Recomputes the same channel as the builder above for the public version; both
        // expressions must stay identical.
        String channel=kind.equals("alarm")?SOS_ALARM_CHANNEL
                :kind.equals("watch")?sharing?"active_location_v1"
                :BackgroundNotifications.channel(this):kind;
        builder.setPublicVersion(NotificationPrivacy.publicVersion(this,channel,
                android.R.drawable.ic_dialog_alert,kind.equals("alarm")
                        ?"Новый вызов SOS":"Служебное уведомление"));
        // A watch notification without sharing is pushed to minimum priority with no timestamp,
        // keeping the always-on notice unobtrusive.
        if(kind.equals("watch")&&!sharing){
            builder.setPriority(Notification.PRIORITY_MIN).setShowWhen(false).setWhen(0);
        }
        if(kind.equals("alarm"))builder.setPriority(Notification.PRIORITY_MAX);
        if(kind.equals("alarm")){
            Intent silence=new Intent(this,WatchService.class).setAction("SILENCE");
            // The request code comes from the alarm id's hash, or 8 with no id, so each alarm gets
            // its own silence PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            if(alarmId!=null&&!alarmId.isEmpty())silence.putExtra("alarm",alarmId);
            builder.setCategory(Notification.CATEGORY_ALARM)
                .addAction(new Notification.Action.Builder(null,"Выключить сирену",
                        PendingIntent.getService(this,
                                alarmId==null||alarmId.isEmpty()?8:alarmId.hashCode(),
                                silence,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return builder.build();
    }
    private Notification radioNote(String roomId,String roomName,String creator){
        Intent activity=new Intent(this,RadioActivity.class)
                .putExtra("room",roomId)
                .putExtra("incoming_room",true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The per-room request code keeps one room's PendingIntent from replacing another's; it
        // differs from the 0x735100-based notification id used in incoming().
        PendingIntent open=PendingIntent.getActivity(this,roomId.hashCode()^0x7351,
                activity,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this,"radio_invite_v1")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Служебный эфир подключается")
                .setContentText(roomName+" · "+creator+" · звук включится автоматически")
                .setContentIntent(open).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(NotificationPrivacy.publicVersion(this,
                        "radio_invite_v1",android.R.drawable.ic_btn_speak_now,
                        "Входящий защищённый эфир"))
                .setPriority(Notification.PRIORITY_HIGH)
                .addAction(new Notification.Action.Builder(null,"Открыть PTT",open).build())
                .build();
    }
    /**
     * Hands the state to SosDelivery for new alarms first.
     * Returns when the response has no user. It collects non-ended rooms where this user is
     * invited or accepted, posts a notification the first time a room is seen as invited, and
     * cancels notifications for tracked rooms no longer listed. Example: poll 1 has A invited, so
     * notify A; poll 2 has A accepted, nothing new; poll 3 lacks A, so A's notification is
     * cancelled and A is forgotten.
     */
    private void incoming(JSONObject state){
        if(state==null)return;
        try{SosDelivery.consume(this,state);}catch(Exception ignored){}
        JSONObject currentUser=state.optJSONObject("user");
        JSONArray calls=state.optJSONArray("calls");
        if(currentUser==null){
            return;
        }
        String userId=currentUser.optString("id");
        JSONArray rooms=state.optJSONArray("radio_rooms");
        Set<String>current=new HashSet<>();
        for(int i=0;rooms!=null&&i<rooms.length();i++){
            JSONObject room=rooms.optJSONObject(i);
            if(room==null||"ended".equals(room.optString("status")))continue;
            String id=room.optString("id");
            String membership=room.optString("member_status");
            if(!"invited".equals(membership)&&!"accepted".equals(membership))continue;
            current.add(id);
            if("invited".equals(membership)&&knownRadioRooms.add(id)){
                getSystemService(NotificationManager.class).notify(
                        0x735100^id.hashCode(),radioNote(id,
                                room.optString("name","Общий эфир"),
                                room.optString("creator_name","Диспетчер")));
                // The invitation tells that the sound comes on by itself: accept and listen now.
                if(acceptingRadioRooms.add(id))acceptRadioRoom(id);
            }
        }
        Set<String>gone=new HashSet<>(knownRadioRooms);
        gone.removeAll(current);
        for(String id:gone){
            getSystemService(NotificationManager.class).cancel(0x735100^id.hashCode());
        }
        // Forgets rooms no longer listed, so a room that later reappears as invited notifies
        // again.
        knownRadioRooms.retainAll(current);
        String activeRoom=Api.prefs(this).getString("radio_listen_room","");
    }

    /**
     * Accepts on the server, starts the overlay service listening to the room, then records it.
     * Any failure stores the message instead, and the room always leaves acceptingRadioRooms.
     */
    private void acceptRadioRoom(String roomId){
        try{
            Api.call(this,"POST","/radio-rooms/"+roomId+"/accept",Api.obj());
            startForegroundService(RadioOverlayService.command(this,
                    "ru.mayak.RADIO_LISTEN","room:"+roomId));
            Api.prefs(this).edit().putString("radio_listen_room",roomId)
                    .remove("radio_listen_error").apply();
        }catch(Exception error){
            Api.prefs(this).edit().putString("radio_listen_error",
                    error.getMessage()).apply();
        }finally{
            acceptingRadioRooms.remove(roomId);
        }
    }

    /**
     * Accuracy is widened to double for the JSON object; the time stays in milliseconds.
     */
    public static JSONObject coords(Location l){
        return Api.obj("lat",l.getLatitude(),"lon",l.getLongitude(),
                "accuracy",(double)l.getAccuracy(),"location_at",l.getTime());
    }
    /**
     * Every fix updates the stored metadata, but only a strictly newer one replaces point and is
     * posted.
     */
    @Override public void onLocationChanged(Location l){
        if(l==null)return;
        rememberLocation(l);
        if(point==null||l.getTime()>point.getTime()){
            point=l;
            postLocation(l);
        }
    }
    @Override public void onStatusChanged(String p,int s,Bundle b){}
    @Override public void onProviderEnabled(String p){}
    @Override public void onProviderDisabled(String p){}
    /**
     * Android calls this when a time-limited foreground service type runs out of its allowance;
     * the service must stop promptly, so it records a message for the UI and stops.
     */
    @Override
    public void onTimeout(int startId,int fgsType){
        Api.prefs(this).edit().putString("link_background_error",
                "Android ограничил время фоновой службы. Проверьте push в настройках."
        ).apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent){
        // The resume is scheduled only when background delivery is still needed.
        if(BackgroundDelivery.required(this)){
            ResumeReceiver.schedule(this);
            Api.prefs(this).edit().putLong("link_task_removed_at",
                    System.currentTimeMillis()).apply();
        }
        super.onTaskRemoved(rootIntent);
    }
    @Override public void onDestroy(){
        // Executors shut down first so later queue requests are rejected. stopRealtime is set
        // before the disconnect, so the reader loop exits instead of reconnecting, and notifyAll
        // plus interrupt wake a thread waiting in backoff.
        sosWorker.shutdownNow();
        chatWorker.shutdownNow();
        outboxWorker.shutdownNow();
        running=false;synchronized(realtimeSignal){stopRealtime=true;}
        HttpURLConnection current=realtimeConnection;
        if(current!=null)try{current.disconnect();}catch(Exception ignored){}
        synchronized(realtimeSignal){realtimeSignal.notifyAll();}
        if(connectivity!=null&&networkCallback!=null)try{
            connectivity.unregisterNetworkCallback(networkCallback);
        }catch(Exception ignored){}
        if(realtimeThread!=null)realtimeThread.interrupt();
        CallCoordinator.get(this).stop();
        if(wake!=null&&wake.isHeld())wake.release();
        audioHandler.removeCallbacksAndMessages(null);
        if(audio!=null)audio.stop();
        if(worker!=null)worker.shutdownNow();
        if(lm!=null)lm.removeUpdates(this);super.onDestroy();
        // Runs after super.onDestroy, once running is already false.
        ForegroundEvents.reconcile(this);
    }
    @Override public IBinder onBind(Intent i){return null;}
}
