/*
 * Installs a group sender key that a group member sent inside a pairwise Signal message. Both
 * entry points call receive0, which differs only in the scoped flag. receive0 first checks the row
 * against the verified sender identity, the group record and the current realm, and decodes the
 * ciphertext. Then, inside one store.atomic call, it decrypts the message, validates the inner
 * JSON packet, processes the sender-key distribution and saves the packet as group state under
 * "key:" plus the row id. If that state already exists, a repeat delivery only re-checks it and
 * returns.
 */
package ru.selvilor.app;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

final class GroupSenderKeyReceiver {
    /**
     * Every validation failure throws this same exception, so a caller cannot tell which check
     * failed.
     */
    private static SecurityException contextUnconfirmed() {
        return new SecurityException("Контекст Sender Keys не подтверждён");
    }
    /**
     * Scans the raw text before org.json parses it, tracking whether the scan is inside a string
     * and whether a backslash escape is pending. Outside strings, braces change the depth, which
     * may not exceed two, and any square bracket is rejected. For example, {"a":{"b":{}}} reaches
     * depth 3 and throws, while a "[" inside a string value passes.
     */
    private static JSONObject packet(String value) throws Exception {
        int depth=0; boolean inString=false, escaped=false;
        for(int i=0;i<value.length();i++){
            char ch=value.charAt(i);
            if(inString){ if(escaped) escaped=false; else if(ch=='\\') escaped=true; else if(ch=='"') inString=false; }
            else if(ch=='"') inString=true;
            else if(ch=='{'){ depth++; if(depth>2) throw contextUnconfirmed(); }
            else if(ch=='}'){ depth--; if(depth<0) throw contextUnconfirmed(); }
            else if(ch=='['||ch==']') throw contextUnconfirmed();
        }
        // Rejects unbalanced braces, an unterminated string or a dangling escape at the end.
        if(depth!=0||inString||escaped) throw contextUnconfirmed();
        return new JSONObject(value);
    }
    /**
     * Requires the field to be an actual JSON string no longer than limit characters. A number,
     * null or missing field throws instead of being converted.
     */
    private static String text(JSONObject value, String name, int limit) throws Exception {
        Object raw=value.opt(name);
        if(!(raw instanceof String result)||result.length()>limit) throw contextUnconfirmed();
        return result;
    }

    /**
     * Decrypts with the pairwise session store and saves an 8-key state.
     */
    static void receive(Context context, E2eeStore store, JSONObject row, JSONObject group,
            IdentityKey senderIdentity, DeviceRosterClient.Active active) throws Exception {
        receive0(context, store, row, group, senderIdentity, active, false);
    }

    /**
     * Decrypts with a per-group GroupSignalSession and saves a 9-key state that carries
     * pairwise_scope=1.
     */
    static void receiveScoped(Context context, E2eeStore store, JSONObject row, JSONObject group,
            IdentityKey senderIdentity, DeviceRosterClient.Active active) throws Exception {
        receive0(context, store, row, group, senderIdentity, active, true);
    }

    private static void receive0(Context context, E2eeStore store, JSONObject row, JSONObject group,
            IdentityKey senderIdentity, DeviceRosterClient.Active active, boolean scoped) throws Exception {
        JSONObject copy=new JSONObject();
        JSONObject groupCopy=new JSONObject(group.toString());
        // Copies only the named fields, each of which must be a string. ciphertext may be up to
        // 131072 characters and the rest up to 128, and any other row fields are dropped.
        for(String name:new String[]{"id","sender_user_id","sender_device_id","sender_identity_key","grant_kind","grant_sender_user_id","grant_sender_device_id","ciphertext_type","ciphertext"}) copy.put(name,text(row,name,name.equals("ciphertext")?131072:128));
        copy.put("sender_signal_device_id", GroupAuthority.integer(row.opt("sender_signal_device_id")));
        copy.put("grant_sender_signal_device_id", GroupAuthority.integer(row.opt("grant_sender_signal_device_id")));
        String realm=ProfileScope.realm(context);
        final String capturedRealm=realm;
        // The token and realm read here are compared again inside activeContext, so a sign-out or
        // profile switch during processing aborts it.
        String authenticatedToken=Api.prefs(context).getString("token","");
        String id=copy.getString("id"), senderUserId=copy.getString("sender_user_id"), senderDeviceId=copy.getString("sender_device_id"), senderIdentityKey=copy.getString("sender_identity_key"), type=copy.getString("ciphertext_type");
        long senderSignalDeviceId=GroupAuthority.integer(copy.opt("sender_signal_device_id"));
        // The grant must name the same sender user, device and signal device as the row.
        if(senderIdentity==null||!Base64.getEncoder().encodeToString(senderIdentity.serialize()).equals(senderIdentityKey)
                ||!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")||!senderUserId.matches("[a-zA-Z0-9._:-]{1,128}")||!senderDeviceId.matches("[a-zA-Z0-9._:-]{1,128}")||senderSignalDeviceId<1||senderSignalDeviceId>127
                ||!"sender".equals(copy.optString("grant_kind")) || !senderUserId.equals(copy.optString("grant_sender_user_id"))
                || !senderDeviceId.equals(copy.optString("grant_sender_device_id")) || senderSignalDeviceId != GroupAuthority.integer(copy.opt("grant_sender_signal_device_id"))
                ||!Arrays.asList("prekey","signal").contains(type)
                ||!(realm+"/api/v1").equals(groupCopy.optString("realm"))) throw contextUnconfirmed();
        // The group must be "open", list at most 500 members and include the sender's user_id.
        // Only the user id is matched, not the device.
        JSONArray members=groupCopy.getJSONArray("members"); if(members.length()>500||!"open".equals(groupCopy.optString("status"))) throw contextUnconfirmed(); boolean member=false; for(int i=0;i<members.length();i++) if(senderUserId.equals(members.getJSONObject(i).optString("user_id"))) member=true; if(!member) throw contextUnconfirmed();
        String encodedCiphertext=copy.getString("ciphertext");
        if(encodedCiphertext.length()>131072) throw contextUnconfirmed();
        byte[] ciphertext=Base64.getDecoder().decode(encodedCiphertext);
        // Re-encoding and comparing accepts only canonical base64, so a non-canonical spelling of
        // the same bytes is rejected. Characters outside the alphabet make decode itself throw
        // IllegalArgumentException.
        if(!Base64.getEncoder().encodeToString(ciphertext).equals(encodedCiphertext)) throw contextUnconfirmed();
        // Bind decryption to one store/token/realm snapshot.
        DeviceRosterClient.Active activeContext=()->{
            active.check();
            // Each call re-runs the caller's check and confirms that the store, token and realm
            // are still the ones captured above. It runs once before atomic, is passed into atomic
            // and GroupSignalSession.open, and runs again just before the block returns.
            if(!E2eeStore.current(context,store)||!authenticatedToken.equals(Api.prefs(context).getString("token","")) || !capturedRealm.equals(ProfileScope.realm(context))) throw new SecurityException("Профиль ключей изменился");
        };
        activeContext.check();
        try {
            store.atomic(activeContext, () -> {
                JSONObject appliedState=store.groupState("key:"+id);
                // Existing state means this key id was already applied, so the code compares that
                // state with the row and group and returns without decrypting the ciphertext
                // again.
                if(appliedState.length()>0){
                    // A key saved by the scoped path has 9 entries and one saved by the other path
                    // has 8. A redelivery through the other path therefore fails here.
                    if(appliedState.length()!=(scoped?9:8)
                            || (scoped ? appliedState.optInt("pairwise_scope") != 1 : appliedState.has("pairwise_scope"))
                            || appliedState.optInt("v")!=2
                            || !"sender".equals(appliedState.optString("scope")) || !(capturedRealm+"/api/v1").equals(appliedState.optString("realm"))
                            || !(appliedState.opt("distribution") instanceof String)
                            || appliedState.getString("distribution").length()>8192
                            || !groupCopy.getString("hash").equals(appliedState.optString("authority_hash"))
                            || !id.equals(appliedState.optString("key_id"))
                            || !groupCopy.getString("group_id").equals(appliedState.optString("thread_id")) || !appliedState.getJSONObject("author").getString("user_id").equals(senderUserId) || !appliedState.getJSONObject("author").getString("device_id").equals(senderDeviceId) || appliedState.getJSONObject("author").getInt("signal_device_id") != senderSignalDeviceId || !appliedState.getJSONObject("author").getString("identity_key").equals(senderIdentityKey)) throw contextUnconfirmed();
                    return null;
                }
                // The int cast is lossless because senderSignalDeviceId was limited to 1..127
                // above.
                SignalProtocolAddress senderAddress=new SignalProtocolAddress(senderUserId,(int)senderSignalDeviceId);
                SignalProtocolAddress ownerAddress=new SignalProtocolAddress(store.owner(),store.signalDeviceId());
                // Scoped rows use a per-group session store; others use the pairwise protocol store.
                GroupSignalSession session = scoped ? GroupSignalSession.open(context,store,groupCopy.getString("group_id"),Api.obj("user_id",senderUserId,"device_id",senderDeviceId,"signal_device_id",senderSignalDeviceId,"identity_key",senderIdentityKey),activeContext) : null;
                // In the scoped case, session serves as the session and identity store while store
                // supplies the pre-key stores.
                SessionCipher cipher=scoped?new SessionCipher(session,store,store,store,session,senderAddress):new SessionCipher(store,senderAddress);
                byte[] plain;
                // A prekey message must carry the same identity key as the verified sender before
                // it is decrypted. In the scoped case, a plain signal message needs an existing
                // session for the sender.
                if(type.equals("prekey")){PreKeySignalMessage message=new PreKeySignalMessage(ciphertext); if(!senderIdentity.equals(message.getIdentityKey())) throw contextUnconfirmed(); plain=cipher.decrypt(message);}
                else{if(scoped && !session.containsSession(senderAddress))throw contextUnconfirmed();plain=cipher.decrypt(new SignalMessage(ciphertext));}
                JSONObject packet;
                try{
                    // The plaintext is capped at 65536 bytes. The REPORT decoder throws on
                    // malformed UTF-8, and finally zeroes the plaintext whether or not parsing
                    // succeeds.
                    if(plain.length>65536)throw contextUnconfirmed();
                    // Reject invalid UTF-8, arrays and nesting deeper than two objects before parsing.
                    packet=packet(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString());
                }finally{Arrays.fill(plain,(byte)0);}
                Set<String> fields=new HashSet<>(Arrays.asList("v","scope","realm","thread_id","key_id","authority_hash","author","distribution"));
                // The size check plus the key scan require exactly these eight keys, with none
                // missing and none extra.
                if(packet.length()!=fields.size()) throw contextUnconfirmed();
                Iterator<String> keys=packet.keys();
                while(keys.hasNext())if(!fields.contains(keys.next()))throw contextUnconfirmed();
                JSONObject author=packet.getJSONObject("author");
                // Every packet field must match its outer counterpart: the group id, hash and
                // realm, the row id, and an author with exactly four keys. v must be 2 and
                // distribution may be at most 8192 characters.
                if(GroupAuthority.integer(packet.opt("v"))!=2||!"sender".equals(packet.optString("scope"))||!(capturedRealm+"/api/v1").equals(packet.optString("realm"))
                        ||!groupCopy.getString("group_id").equals(packet.optString("thread_id"))
                        ||!id.equals(packet.optString("key_id"))
                        ||!groupCopy.getString("hash").equals(packet.optString("authority_hash"))
                        ||author.length()!=4||!senderUserId.equals(author.optString("user_id"))
                        ||!senderDeviceId.equals(author.optString("device_id"))
                        ||senderSignalDeviceId!=GroupAuthority.integer(author.opt("signal_device_id"))
                        ||!senderIdentityKey.equals(author.optString("identity_key"))
                        || !(packet.opt("distribution") instanceof String) || packet.getString("distribution").length() > 8192) throw contextUnconfirmed();
                byte[] distribution=Base64.getDecoder().decode(packet.getString("distribution"));
                // The distribution id inside the message must equal the row id. That id already
                // matched the lowercase UUID pattern that UUID.toString produces. process then
                // stores the sender key for senderAddress, and the decoded bytes are zeroed
                // afterwards.
                try{SenderKeyDistributionMessage message=new SenderKeyDistributionMessage(distribution);if(!id.equals(message.getDistributionId().toString()))throw contextUnconfirmed();new GroupSessionBuilder(store).process(senderAddress,message);}finally{Arrays.fill(distribution,(byte)0);}
                // The marker is added after processing so the saved scoped state has the 9 keys
                // that the check above expects.
                if(scoped)packet.put("pairwise_scope",1);
                store.saveGroupState("key:"+id,packet);
                // A profile change during processing throws here, inside the atomic block.
                activeContext.check();
                return null;
            });
        } finally {
            // The decoded ciphertext is zeroed whether decryption succeeded or threw.
            Arrays.fill(ciphertext,(byte)0);
        }
    }
}
