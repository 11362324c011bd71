/*
 * Keeps a persistent queue of POST requests as a JSON array in outbox.json through AtomicFile,
 * with each entry tagged by its owner's user id. add appends an entry, and flush sends the current
 * user's entries in order, removing each after it succeeds. Both are synchronized on the class, so
 * their read-modify-write cycles never interleave.
 */
package ru.selvilor.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Outbox {
    private static AtomicFile file(Context context){return new AtomicFile(new File(context.getFilesDir(),"outbox.json"));}
    private static JSONArray read(Context context)throws Exception{
        AtomicFile file=file(context);
        // A missing file reads as an empty queue; any other read or parse error propagates.
        try{return new JSONArray(new String(file.readFully(),"UTF-8"));}catch(FileNotFoundException first){return new JSONArray();}
    }
    private static void write(Context context,JSONArray value)throws Exception{
        AtomicFile file=file(context); FileOutputStream out=file.startWrite();
        // failWrite discards the partial write, so the previous file stays intact.
        try{out.write(value.toString().getBytes("UTF-8")); file.finishWrite(out);}catch(Exception e){file.failWrite(out);throw e;}
    }
    public static synchronized void add(Context context,String path,JSONObject body)throws Exception {
        String owner=Api.prefs(context).getString("user_id","");
        // Entries need an owner, so nothing can be queued before the user id is known.
        if(owner.isEmpty()) throw new IOException("Профиль ещё не синхронизирован");
        JSONArray out=read(context);
        out.put(Api.obj("path",path,"body",body,"owner_id",owner));
        write(context,out);
    }
    public static synchronized void flush(Context context) throws Exception {
        JSONArray out=read(context);
        String currentOwner=Api.prefs(context).getString("user_id",""),session=Api.prefs(context).getString("token","");
        for(int i=0;i<out.length();i++){
            JSONObject job=out.getJSONObject(i); if(job.optBoolean("failed")) continue;
            String owner=job.optString("owner_id");
            // Older entries are keyed by session token; rebind them to the current user id.
            if(owner.isEmpty()&&job.has("owner")){
                // An old-style entry is rebound only if its token matches the current session, and
                // it is saved at once.
                if(!job.optString("owner").equals(session)||currentOwner.isEmpty()) continue;
                job.put("owner_id",currentOwner);job.remove("owner");write(context,out);owner=currentOwner;
            }
            // Entries belonging to other users stay queued untouched.
            if(currentOwner.isEmpty()||!owner.equals(currentOwner))continue;
            // After a success the entry is removed and saved, and i-- keeps the entry that shifted
            // into index i from being skipped.
            try{Api.call(context,"POST",job.getString("path"),job.getJSONObject("body"));out.remove(i);write(context,out);i--;}
            catch(Api.ApiException e){if(e.code==403||e.code==409||e.code==404){
                    Api.prefs(context).edit().putString("outbox_error","Сообщение не доставлено: "+e.getMessage()).apply();
                    job.put("failed",true);write(context,out);} else throw e;}
        }
    }
}
