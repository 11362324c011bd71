/*
 * Manages message sounds through nine tone ids paired by index with display names, one
 * high-importance notification channel per id, and per-chat overrides taken from a contact's tone
 * or a stored group tone. Notifications are posted on a derived "messages_attention_v1_" channel
 * that copies the chosen channel's importance and vibration. When the chosen channel has a sound,
 * the derived channel gets a bundled silent resource instead, and playbackUri hands back the real
 * sound. Both selected and channels first run a one-time preference migration. A main-thread
 * Handler and static Ringtone fields time out previews started from the chooser dialog.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

final class MessageTone {
    /**
     * IDS and NAMES must stay aligned by index. An id is also the channel suffix "messages_v2_"+id
     * and, for bundled tones, the raw resource "message_"+id, so renaming an id orphans its
     * channel and stored "message_tone" values, which then fall back to index 0.
     */
    static final String[] IDS = {"pulse8","beacon","clear","soft","double","system","silent","mayak","bell"};
    static final String[] NAMES = {"Энергичный · 8 секунд","Маяк · светлый перезвон","Прежний заметный сигнал","Короткий мягкий сигнал","Два коротких сигнала","Системный звук уведомлений","Без звука","Маяк · мягкое созвучие","Светлый колокольчик"};
    /**
     * Bound to the main looper, so stop callbacks run on the UI thread; stop() clears every
     * pending callback on this shared handler.
     */
    private static final Handler handler=new Handler(Looper.getMainLooper());
    private static Ringtone preview;
    private static Ringtone compatSignal;

    static void afterNotification(Context context){afterNotification(context,"","");}
    static void afterNotification(Context context,String title){afterNotification(context,title,"");}
    /**
     * All three overloads end here, with empty strings standing in for a missing title or sender
     * id.
     */
    static void afterNotification(Context context,String title,String senderId){
        MessageAttention.received(context,title,senderId);
    }
    private static void playCompatSound(Context context,Uri uri){
        try{
            if(compatSignal!=null) compatSignal.stop();
            Ringtone ring=RingtoneManager.getRingtone(context,uri); if(ring==null) return; compatSignal=ring;
            ring.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); ring.play();
            CommsLog.event(context,"notification.sound.compat");
            // The delayed stop clears compatSignal only if no newer ring has replaced it; pulse8
            // gets 8250 ms so its eight-second tone can finish, while every other tone gets 1800
            // ms.
            handler.postDelayed(()->{ ring.stop(); if(compatSignal==ring) compatSignal=null; },"pulse8".equals(IDS[selected(context)])?8250:1800);
        }catch(RuntimeException e){ CommsLog.event(context,"notification.sound.failed"); }
    }
    // One-time switch to pulse8 for users on the old default, unless its channel was changed in system settings.
    private static synchronized void migrateDefault(Context context){
        // The flag is written on the first run whatever the outcome, so the switch is attempted
        // only once.
        SharedPreferences prefs=Api.prefs(context); if(prefs.getBoolean("message_pulse8_v1",false)) return;
        // A stored "clear" or "beacon" counts as legacy, and so does no stored value, since the
        // default read here is "clear".
        String old=Api.prefs(context).getString("message_tone","clear"); boolean legacy=old.equals("clear")||old.equals("beacon");
        NotificationChannel current=context.getSystemService(NotificationManager.class).getNotificationChannel("messages_v2_clear");
        // The old channel counts as untouched if it does not exist yet, or still has high
        // importance, the bundled message_clear sound and vibration on; any other state keeps the
        // user's tone.
        boolean untouched=current==null||current.getImportance()==NotificationManager.IMPORTANCE_HIGH&&current.getSound()!=null
                &&current.getSound().equals(Uri.parse("android.resource://"+context.getPackageName()+"/raw/message_clear"))&&current.shouldVibrate();
        SharedPreferences.Editor editor=Api.prefs(context).edit().putBoolean("message_pulse8_v1",true);
        if(legacy&&untouched) editor.putString("message_tone","pulse8");
        editor.apply();
    }
    /**
     * Returns the stored tone's index in IDS; a missing value reads as "pulse8", and an unknown id
     * also returns 0, which is pulse8.
     */
    static int selected(Context context){
        migrateDefault(context);
        String id=Api.prefs(context).getString("message_tone","pulse8"); for(int i=0;i<IDS.length;i++) if(IDS[i].equals(id)) return i; return 0;
    }
    static String channel(Context context,String chatId){
        // Direct chats are found through a "direct_peer_<own user id>_<chatId>" key; a non-empty
        // peer id selects the contact's tone, otherwise the group tone is used.
        String userId=Api.prefs(context).getString("direct_peer_"+Api.prefs(context).getString("user_id","")+"_"+chatId,"");
        String id=!userId.isEmpty()
                ?ContactPreferences.messageTone(context,userId)
                :Api.prefs(context).getString("group_tone_"+chatId,"default");
        // "default" and any unknown id are not in IDS, so they fall back to the global channel;
        // for example, group tone "soft" gives "messages_v2_soft", while "default" gives
        // "messages_v2_"+IDS[selected].
        for(String value:IDS) if(value.equals(id)) return "messages_v2_"+id;
        return channel(context);
    }
    static void chooseGroup(Activity activity,String chatId,boolean muted,Runnable refresh){
        // The group menu offers a subset of tones plus "default"; ids and names are parallel
        // arrays.
        String[] ids={"default","clear","soft","double","system","silent"};
        String[] names={"Как для всех сообщений","Прежний заметный сигнал","Короткий мягкий сигнал","Два коротких сигнала","Системный звук","Без звука"};
        new AlertDialog.Builder(activity).setTitle("Звук этой группы").setItems(names,(item,index)->{
            String id=ids[index];
            // The request runs off the UI thread, and the local preference is saved only after the
            // POST succeeds; refresh or the error toast is posted back to the UI thread.
            new Thread(()->{ try{ Api.call(activity,"POST","/chat-groups/"+chatId+"/settings",Api.obj("muted",muted,"notification_tone",id));
                Api.prefs(activity).edit().putString("group_tone_"+chatId,id).apply(); activity.runOnUiThread(refresh);}catch(Exception e){activity.runOnUiThread(()->Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show());} }).start();
        }).setNegativeButton("Отмена",null).show();
    }
    static Notification.Builder notification(Context context,String chatId){
        // While a call is active, notifications go to the "watch" channel instead of the chat's
        // delivery channel.
        Notification.Builder builder=new Notification.Builder(context,CallCoordinator.get(context).busy()?"watch":deliveryChannel(context,chatId));
        // Request code 0 with FLAG_UPDATE_CURRENT gives every message notification the same
        // dismiss PendingIntent.
        PendingIntent seen=PendingIntent.getBroadcast(context,0,new Intent(context,MessageDismissReceiver.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // When system alerts are suppressed, only the group summary may alert, so individual
        // message notifications post without sound or vibration.
        builder.setGroup("mayak_messages").setGroupAlertBehavior(systemAlertsSuppressed(context,chatId)?Notification.GROUP_ALERT_SUMMARY:Notification.GROUP_ALERT_ALL).setDeleteIntent(seen);
        return builder;
    }
    /**
     * A bundled silent resource that marks a delivery channel's sound as app-managed; the code
     * compares channel sounds against it.
     */
    static Uri managedSilence(Context context){
        return Uri.parse("android.resource://"+context.getPackageName()+"/raw/message_attention_silence");
    }
    static boolean foregroundQuiet(Context context){
        // True only when the app is visible, the screen is interactive and the keyguard is
        // unlocked.
        return MayakApplication.visible()&&context.getSystemService(PowerManager.class).isInteractive()&&!context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }
    static String deliveryChannel(Context context,String chatId){
        // For example, "messages_v2_soft" maps to "messages_attention_v1_soft".
        String preferred=channel(context,chatId), id=preferred.replace("messages_v2_","messages_attention_v1_");
        // An existing delivery channel is returned as it stands and never rebuilt from its source,
        // so the user's later edits to it persist.
        NotificationManager manager=context.getSystemService(NotificationManager.class); if(manager.getNotificationChannel(id)!=null) return id;
        // If the source channel is missing, all channels are created and the lookup is retried
        // once.
        NotificationChannel source=manager.getNotificationChannel(preferred); if(source==null){ channels(context); source=manager.getNotificationChannel(preferred);}
        // If the source is still missing, the id is returned without creating the channel.
        if(source==null) return id;
        NotificationChannel channel=new NotificationChannel(id,source.getName(),source.getImportance());
        // A silent source stays silent, while a sounding source gets the silent marker, so the
        // system plays nothing and playbackUri supplies the real tone.
        channel.setSound(source.getSound()==null?null:managedSilence(context),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        if(source.getVibrationPattern()!=null) channel.setVibrationPattern(source.getVibrationPattern());
        channel.enableVibration(source.shouldVibrate()); channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setDescription("Мелодия выбирается в Маяк Связь. В открытом приложении только баннер и вибрация; звук можно остановить открытием сообщения.");
        manager.createNotificationChannel(channel); return id;
    }
    /**
     * True in any of three cases: the app is foreground-quiet, the chat's display channel is below
     * default importance, or the delivery channel holds a real sound rather than the managed
     * silence.
     */
    static boolean systemAlertsSuppressed(Context context,String chatId){
        if(foregroundQuiet(context)) return true;
        NotificationChannel channel=context.getSystemService(NotificationManager.class).getNotificationChannel(channel(context,chatId));
        if(channel!=null&&channel.getImportance()<NotificationManager.IMPORTANCE_DEFAULT) return true;
        NotificationChannel delivery=context.getSystemService(NotificationManager.class).getNotificationChannel(deliveryChannel(context,chatId));
        return delivery!=null&&delivery.getSound()!=null&&!managedSilence(context).equals(delivery.getSound());
    }
    /**
     * Returns the sound the app should play itself, or null when either channel is missing or
     * silent, or when the display channel is below default importance.
     */
    static Uri playbackUri(Context context,String chatId){
        NotificationChannel delivery=context.getSystemService(NotificationManager.class).getNotificationChannel(deliveryChannel(context,chatId));
        NotificationChannel display=context.getSystemService(NotificationManager.class).getNotificationChannel(channel(context,chatId));
        if(delivery==null||delivery.getSound()==null||display==null||display.getSound()==null||display.getImportance()<NotificationManager.IMPORTANCE_DEFAULT) return null;
        // If delivery still holds the marker, the display channel's sound is used; if the user set
        // a sound on the delivery channel, that sound wins.
        return managedSilence(context).equals(delivery.getSound())?display.getSound():delivery.getSound();
    }
    static String channel(Context c){return "messages_v2_"+IDS[selected(c)];}
    static Uri uri(Context c,int i){
        // "silent" gives no sound, "system" gives the device's default notification sound, and
        // every other id gives a bundled raw resource.
        String id=IDS[i]; if("silent".equals(id)) return null;
        if("system".equals(id)) return Settings.System.DEFAULT_NOTIFICATION_URI;
        return Uri.parse("android.resource://"+c.getPackageName()+"/raw/message_"+id);
    }
    /**
     * Re-creating a channel that already exists does not reset a sound or vibration the user
     * changed, because the platform only updates fields such as the name.
     */
    static void channels(Context context){
        migrateDefault(context);
        NotificationManager m=context.getSystemService(NotificationManager.class);
        for(int i=0;i<IDS.length;i++){
            NotificationChannel c=new NotificationChannel("messages_v2_"+IDS[i],"Сообщения · "+NAMES[i],NotificationManager.IMPORTANCE_HIGH);
            c.setSound(uri(context,i),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // "clear" buzzes twice for 220 ms each; every other tone gives one 80 ms buzz.
            c.enableVibration(true); c.setVibrationPattern("clear".equals(IDS[i])?new long[]{0,220,120,220}:new long[]{0,80});
            c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); m.createNotificationChannel(c);
        }
    }
    static void stop(){ handler.removeCallbacksAndMessages(null); if(preview!=null){preview.stop(); preview=null;} }
    static void play(Context c,int i){
        // Stopping first keeps at most one preview playing.
        stop(); Uri u=uri(c,i); if(u==null) return;
        preview=RingtoneManager.getRingtone(c,u); if(preview==null) return;
        preview.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); preview.play();
        // Previews use the same lengths as posted sounds: 8250 ms for pulse8 and 1800 ms for the
        // rest.
        handler.postDelayed(MessageTone::stop,"pulse8".equals(IDS[i])?8250:1800);
    }
    static void choose(Activity activity,Runnable apply){
        // A one-element array, so the click lambda can update the current choice.
        final int[] choice={selected(activity)};
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Звук новых сообщений")
            .setSingleChoiceItems(NAMES,choice[0],(d,i)->{choice[0]=i;play(activity,i);})
            .setPositiveButton("Сохранить",(d,i)->{ Api.prefs(activity).edit().putString("message_tone",IDS[choice[0]]).apply(); channels(activity); apply.run(); })
            .setNegativeButton("Отмена",null).create();
        // Any dismissal, whether save, cancel or back, stops a preview that is still playing.
        dialog.setOnDismissListener(d->stop()); dialog.show();
    }
}
