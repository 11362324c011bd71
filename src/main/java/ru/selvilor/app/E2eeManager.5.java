package ru.selvilor.app;

import android.content.Context;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SignalProtocolAddress;

/**
 * Coordinates the end-to-end device state. LOCK serialises root recovery, so a single recovery
 * flow touches the store at a time.
 */
final class E2eeManager {
    static final Object LOCK = new Object();

    static final class IdentityChangedException extends Exception {
        final String userId; final int signalDeviceId; final String oldFingerprint; final String newFingerprint;
        IdentityChangedException(String u, int d, String old, String next) {
            super("\u041a\u043b\u044e\u0447 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438 \u0441\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
            userId=u; signalDeviceId=d; oldFingerprint=old; newFingerprint=next;
        }
    }

    /**
     * Runs own-root recovery in phases. "review" and "confirm" talk to the server first, and
     * "confirm" also signs and stores an intent. "resume" and a finished "confirm" then verify the
     * stored intent and complete it. Any other phase is rejected.
     */
    static JSONObject ownRootRecovery(Context c, String phase, JSONObject adminPairing) throws Exception {
        synchronized (LOCK) {
        E2eeStore st=E2eeStore.open(c); String user=st.owner(); String base=Api.base(c); String token=Api.prefs(c).getString("token","");
        // Captures the server base and token at entry. Every check throws once the store is no
        // longer current, the server or token has changed, or a controller handoff or pairing
        // approval is pending. It is re-run after each network call and store write, so a profile
        // switched mid-flow aborts instead of writing into the wrong one.
        DeviceRosterClient.Active active=()-> {
            if(!E2eeStore.current(c,st) || !base.equals(Api.base(c)) || !token.equals(Api.prefs(c).getString("token","")))
                throw new SecurityException("\u0417\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0437\u0430\u043a\u0440\u044b\u0442");
            if(st.groupState("controller-handoff").length()>0 || st.groupState("pairing-approval").length()>0)
                throw new SecurityException("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u0443\u044e \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");
        };
        active.check();
        JSONObject intent=st.groupState("root-recovery-intent"), snapshot=Api.obj(
            "server",base,"user",user,"device",localRosterDevice(st),"origin",st.groupState("device-setup"),
            "record",st.groupState("device-roster:"+user),"retired",st.retiredRoots(user),"now",System.currentTimeMillis());
        if ("review".equals(phase) || "confirm".equals(phase)) {
            if ("confirm".equals(phase) && adminPairing==null) throw new SecurityException("\u041d\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f");
            // A stored intent blocks a new review or confirm unless it is signed, its expires_at
            // is not later than now, no roster record exists, and, for confirm, the pairing
            // carries an identical previous_intent.
            if(intent.length()>0 && (!"signed".equals(intent.optString("phase")) ||
                intent.getJSONObject("context").getLong("expires_at")>System.currentTimeMillis() || snapshot.getJSONObject("record").length()>0 ||
                ("confirm".equals(phase) && (!adminPairing.has("previous_intent") || !intent.toString()
                    .equals(adminPairing.getJSONObject("previous_intent").toString())))))
                throw new SecurityException("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u043e\u0440\u043d\u044f");
            JSONObject server=Api.call(c,"GET","/e2ee/device-roster/recovery-context?device_id="+
                URLEncoder.encode(st.deviceId(),"UTF-8"),null); active.check();
            // Refreshed after the network round trip so checks run against the time after the
            // request.
            snapshot.put("now",System.currentTimeMillis());
            if ("review".equals(phase)) {
                JSONObject review=OwnRootRecovery.review(snapshot,server);
                if(intent.length()>0) review.put("previous_intent",new JSONObject(intent.toString()));
                return review;
            }
            // Copy of the stored intent taken before it is overwritten, handed to the store with
            // the new intent.
            JSONObject previous=new JSONObject(intent.toString());
            JSONObject context=OwnRootRecovery.require(snapshot,server,adminPairing); JSONObject recoveryContext=context.getJSONObject("context"); active.check();
            byte[] document=DeviceRoster.canonical(recoveryContext.getJSONObject("document")).getBytes(StandardCharsets.UTF_8);
            byte[] statement=OwnRootRecovery.canonical(recoveryContext).getBytes(StandardCharsets.UTF_8);
            // Signs the canonical device document and the canonical recovery statement separately.
            // The finally block wipes the buffers even when signing or storing fails.
            byte[] proof=null, signature=null; try {
                proof=st.getIdentityKeyPair().getPrivateKey().calculateSignature(document);
                signature=st.getIdentityKeyPair().getPrivateKey().calculateSignature(statement);
                intent=Api.obj("version",1,"phase","signed","context",recoveryContext,"retired",
                    context.getJSONArray("retired"),"proof",b64(proof),"signature",b64(signature));
                st.replaceRootRecoveryIntent(previous,snapshot.getJSONObject("record"),intent);
            } finally {
                // Wipe signed material and signatures from memory.
                Arrays.fill(document,(byte)0); Arrays.fill(statement,(byte)0);
                if(proof!=null) Arrays.fill(proof,(byte)0);
                if(signature!=null) Arrays.fill(signature,(byte)0); }
            active.check();
        }
        else if (!"resume".equals(phase)) throw new SecurityException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u043e\u0440\u043d\u044f");
        Object version=intent.opt("version"); JSONObject context=intent.optJSONObject("context"); JSONObject origin=st.groupState("device-setup");
        JSONObject current=localRosterDevice(st);
        // The version is compared as a double, so both 1 and 1.0 from JSON are accepted. The
        // origin must be in the recovery phase, and the context must name this server and user.
        if(!(version instanceof Number) || ((Number)version).doubleValue()!=1 || !Arrays.asList("signed","acknowledged").contains(intent.optString("phase")) ||
            !"recovery".equals(origin.optString("phase")) || context==null ||
            !base.equals(context.optString("server")) || !user.equals(context.optString("user_id")))
            throw new SecurityException("\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0433\u043e \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u044d\u0442\u043e\u0433\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044f");
        // The stored context must still describe this device's id, identity key and Signal device
        // id.
        for(String key:new String[]{"device_id","identity_key"}) if(!current.get(key).equals(context.getJSONObject("device").get(key)))
            throw new SecurityException("\u041a\u043b\u044e\u0447 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
        if(st.signalDeviceId()!=context.getJSONObject("device").getInt("signal_device_id"))
            throw new SecurityException("Signal ID \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
        JSONObject verified=OwnRootRecovery.verify(context,intent.getString("proof"),intent.getString("signature"),
            context.getLong("issued_at")); PeerRootReset.rejectRetired(verified.getJSONObject("state"),
            intent.getJSONArray("retired"),verified.getJSONObject("anchor"));
        // Only a signed intent is posted. An acknowledged one skips straight to roster
        // maintenance, so resuming after acknowledgement does not resend.
        if("signed".equals(intent.getString("phase"))) {
            JSONObject oldRoster=st.groupState("device-roster:"+user); if(oldRoster.length()>0)
                throw new SecurityException("\u0421\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0441\u043e\u0441\u0442\u0430\u0432 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f");
            String marker=intent.toString();
            JSONObject response;
            try { response=Api.call(c,"POST","/e2ee/device-roster/recover",Api.obj("context",context,
                    "proof",intent.getString("proof"),"signature",intent.getString("signature"))); }
            catch(Exception first){
                active.check();
                JSONObject previous=st.groupState("root-recovery-previous-intent");
                if(previous.length()>0){
                    JSONObject recovered=Api.call(c,"GET","/e2ee/device-roster/recovery-context?device_id="+
                        URLEncoder.encode(st.deviceId(),"UTF-8"),null);
                    active.check(); JSONObject completed=recovered.optJSONObject("completed");
                    if(completed!=null && previous.getJSONObject("context").getString("reset_id").equals(completed.optString("reset_id"))) {
                        st.replaceRootRecoveryIntent(intent,oldRoster,previous);
                        // The recursive call already holds LOCK. Java monitors are reentrant, so
                        // it cannot deadlock itself.
                        return ownRootRecovery(c,"resume",null);
                    }
                }
                throw first;
            }
            active.check(); Object sequence=response.opt("sequence");
            // Rejects the response if the stored intent changed during the request, or if the
            // server's sequence and hash differ from the verified state.
            if(!marker.equals(st.groupState("root-recovery-intent").toString()) ||
                !response.optBoolean("ok") || !(sequence instanceof Number) ||
                ((Number)sequence).doubleValue()!=verified.getJSONObject("state").getLong("sequence") ||
                !verified.getJSONObject("state").getString("hash").equals(response.optString("hash")))
                throw new SecurityException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u043d\u043e\u0432\u044b\u0439 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u043d\u044b\u0439 \u043a\u043e\u0440\u0435\u043d\u044c");
            st.acknowledgeRootRecovery(base,intent,oldRoster); active.check();
        }
        maintainOwnRosterReady(c,st,false); active.check();
        st.finishRootRecovery(base,st.groupState("root-recovery-intent"),st.groupState("device-setup"),
            st.groupState("device-roster:"+user),System.currentTimeMillis());
        return Api.obj("ok",true,"state",st.groupState("device-roster:"+user).getJSONObject("state"));
        }
    }

    private static JSONObject rosterState(E2eeStore st,String user) throws Exception {
        JSONObject value=st.groupState("device-roster:"+user).optJSONObject("state");
        if(value==null) throw new SecurityException("\u041d\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0441\u0442\u0430\u0432\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432");
        st.checkRosterRoots(user, value); return value;
    }

    static SignalProtocolAddress localAddress(E2eeStore s) {
        return new SignalProtocolAddress(s.owner(), s.signalDeviceId());
    }

    static void verifyAudience(Context c, E2eeStore st, JSONArray devices) throws Exception {
        Set<String> checked=new HashSet<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i); String peer=device.getString("user_id");
            if(rosterRequired(st)){
                // The target list is fetched only once per peer, even when the peer has several
                // devices.
                if(checked.add(peer)) targets(c,peer);
                DeviceRoster.requireMembers(rosterState(st,peer), new JSONArray().put(device),
                    System.currentTimeMillis());
            }
            verifyIdentity(st, peer, device);
        }
    }

    private static IdentityKey identityFrom(JSONObject d) throws Exception {
        return new IdentityKey(un64(d.getString("identity_key")));
    }

    private static void verifyIdentity(E2eeStore st, String peer, JSONObject d) throws Exception {
        int id=d.getInt("signal_device_id"); SignalProtocolAddress a=new SignalProtocolAddress(peer,id);
        IdentityKey current=identityFrom(d),saved=st.getIdentity(a);
        // This device's own entry is accepted without any trust checks.
        if(peer.equals(st.owner()) && id==st.signalDeviceId() && current.equals(st.getIdentityKeyPair().getPublicKey()) && st.deviceId().equals(d.optString("device_id"))) return;
        // With rosters required, identities come from the roster and the saved-key checks below
        // are skipped.
        if(rosterRequired(st)) {
            st.adoptRosterIdentity(peer,d);
            return;
        }
        if(saved!=null&&!saved.equals(current))
            throw new IdentityChangedException(peer,id,saved.getFingerprint(),current.getFingerprint());
        // An unknown device id for a peer who already has saved identities is reported as an
        // identity change. A prompt takes the place of the old fingerprint.
        if(saved==null&&st.hasPeerIdentity(peer))
            throw new IdentityChangedException(peer,id,
                "\u041d\u043e\u0432\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u2014 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043d\u043e\u0432\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u00bb",current.getFingerprint());
        // A saved key that matches is still refused if it was never verified.
        if(saved!=null&&!st.isVerifiedPeer(peer,id,current))
            throw new SecurityException("\u041a\u043b\u044e\u0447 \u0441\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u043c\u0443. "+
                "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430.");
    }

    static String keyCode(String peer,int id,String key)throws Exception{
        byte[] hash=MessageDigest.getInstance("SHA-256").digest(("mayak-contact-key-v1\n"+peer+"\n"+id+"\n"+key).getBytes(StandardCharsets.UTF_8));
        // Uppercase hex of a SHA-256 digest is always 64 characters. Locale.ROOT keeps the digits
        // ASCII on every device locale.
        StringBuilder out=new StringBuilder(); for(byte b:hash)out.append(String.format(Locale.ROOT,"%02X",b&0xff)); return out.toString();
    }

    static JSONArray peerDevices(Context c,String peer)throws Exception{
        // When the server sends no devices array, the loop is skipped and null is returned.
        ensureReady(c); JSONArray devices=Api.call(c,"GET","/e2ee/targets?user_id="+URLEncoder.encode(peer,"UTF-8"),null).optJSONArray("devices");
        E2eeStore st=E2eeStore.open(c); for(int i=0;devices!=null&&i<devices.length();i++){ JSONObject d=devices.getJSONObject(i);
            IdentityKey k=identityFrom(d); int id=d.getInt("signal_device_id");
            // key_verified reflects manual verification only. key_auto_trusted also covers
            // automatic trust.
            d.put("key_verified",st.isManuallyVerifiedPeer(peer,id,k)); d.put("key_auto_trusted",st.isVerifiedPeer(peer,id,k));
        } return devices;
    }

}
