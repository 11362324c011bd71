/*
 * Keeps a stored outbound queue of encrypted control events and runs the matching inbound loop,
 * all through a Port that supplies storage, clock, peer checks, encryption, HTTP calls and
 * decryption. Outbound entries are keyed by operation, recipient user and recipient device, and
 * move from intent to ready to sent. Every write re-reads the stored queue, revalidates it in full
 * and compares its canonical form before handing it to Port.replace, so a concurrent change makes
 * the write fail. Inbound events are read page by page after a sequence cursor, checked as a whole
 * page, delivered to the caller's Receiver one by one, then acknowledged.
 */
package ru.selvilor.app;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless: all state lives behind Port, and every method takes the port it works on.
 */
final class SignalControlDelivery {
    /**
     * Fifteen minutes in milliseconds (900000): enqueue rejects an expiry more than this past now,
     * and readQueue rejects entries whose expires_at minus created_at exceeds it.
     */
    static final long TTL=15*60*1000;
    static final String CONTEXT="control:event:v1";
    /**
     * Callers of these methods invoke active() before and after most steps. read() returning an
     * empty object means no queue is stored yet, and replace receives the snapshot the caller read
     * together with the new queue.
     */
    interface Port {JSONObject scope()throws Exception;JSONObject read()throws Exception;void replace(JSONObject expected,JSONObject next)throws Exception;void active()throws Exception;long now();void verifyPeer(JSONObject peer)throws Exception;JSONObject encrypt(JSONObject peer,byte[]body,long expires)throws Exception;JSONObject request(String method,String path,JSONObject body)throws Exception;void deliver(JSONObject owner,BodyReceiver receiver)throws Exception;}
    /**
     * Callback handed to Port.deliver, which calls it with the decrypted body bytes and a key
     * object; receive copies that object before passing it on.
     */
    interface BodyReceiver {void persist(byte[]body,JSONObject receivedKey)throws Exception;}
    /**
     * Application handler: gets a validated event, a sender descriptor built from the server
     * record and its envelope, and a copy of the received key.
     */
    interface Receiver {void persist(JSONObject event,JSONObject sender,JSONObject receivedKey)throws Exception;}
    /**
     * Deep copy through a serialize-and-parse round trip, so later edits to the copy never reach
     * the source object.
     */
    private static JSONObject copy(JSONObject value)throws Exception{return new JSONObject(value.toString());}
    /**
     * All validation failures in this class surface as SecurityException.
     */
    private static SecurityException bad(String text){return new SecurityException(text);}
    /**
     * Accepts only lowercase version-4 UUIDs whose variant digit is 8, 9, a or b, the form
     * UUID.randomUUID().toString() produces.
     */
    private static boolean uuid(String value){return value.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");}
    /**
     * Accepts any Number whose double value is finite, whole and in [min, max]: 2.0 passes as 2,
     * 2.5 fails. Passing the same bound twice pins a single allowed value, as with the protocol
     * version checks.
     */
    private static boolean integer(Object value,long min,long max){if(!(value instanceof Number))return false;double v=((Number)value).doubleValue();return Double.isFinite(v)&&v==Math.rint(v)&&v>=min&&v<=max;}
    /**
     * Returns a sorted snapshot, so iteration order is deterministic and callers can remove keys
     * from the object while walking this list.
     */
    private static List<String>sortedKeys(JSONObject value){List<String>keys=new ArrayList<String>();Iterator<String>it=value.keys();while(it.hasNext()){keys.add(it.next());}Collections.sort(keys);return keys;}
    /**
     * Order-independent serialization used for equality and hashing: object keys sorted, arrays
     * kept in order, and each key or scalar encoded by WireJson.encode inside a one-element array
     * whose brackets are then cut off. For example {"b":1,"a":[true]} and {"a":[true],"b":1} give
     * the same text. Depth past 32 and any number that is not a whole value within ±(2^53−1)
     * throw.
     */
    private static String canonicalForm(Object value,int depth)throws Exception{if(depth>32)throw bad("Слишком сложное служебное событие");if(value instanceof JSONObject){JSONObject object=(JSONObject)value;StringJoiner join=new StringJoiner(",","{","}");for(String key:sortedKeys(object))join.add(canonicalForm(key,depth+1)+":"+canonicalForm(object.get(key),depth+1));return join.toString();}if(value instanceof JSONArray){JSONArray array=(JSONArray)value;StringJoiner join=new StringJoiner(",","[","]");for(int i=0;i<array.length();i++)join.add(canonicalForm(array.get(i),depth+1));return join.toString();}if(value instanceof Number&&!integer(value,-9007199254740991L,9007199254740991L))throw bad("Неверное число служебного события");String text=WireJson.encode(new JSONArray().put(value));return text.substring(1,text.length()-1);}
    /**
     * Key order never matters here; the comparison throws if either side holds a fractional number
     * or nests too deep.
     */
    private static boolean sameContent(JSONObject left,JSONObject right)throws Exception{return canonicalForm(left,0).equals(canonicalForm(right,0));}
    /**
     * UTF-8 length of the serialized object, measured against the 64 KiB event cap, the 4 MiB
     * queue cap and the 140000-byte envelope cap.
     */
    private static int byteSize(JSONObject value){return value.toString().getBytes(StandardCharsets.UTF_8).length;}
    /**
     * The value must be a non-empty String of at most max UTF-16 chars with no control character
     * from 0x00 to 0x1f; a missing or non-string field fails as well.
     */
    private static void requireText(JSONObject object,String field,int max)throws Exception{Object value=object.opt(field);if(!(value instanceof String)||((String)value).isEmpty()||((String)value).length()>max||((String)value).matches("(?s).*[\\x00-\\x1f].*"))throw bad("Неверное поле служебного устройства");}
    /**
     * Builds a new object holding exactly nine peer fields and drops the rest; input.get throws if
     * any field is absent. Seven text fields are capped at 1024 chars, the protocol version must
     * be exactly 2 and the Signal device id 1 to 127. readQueue compares each stored peer against
     * this result, so stored peers cannot carry extra fields.
     */
    private static JSONObject sanitizePeer(JSONObject input)throws Exception{JSONObject out=new JSONObject();for(String field:new String[]{"user_id","device_id","e2ee_device_id","signal_device_id","identity_key","enc_public_key","sign_public_key","secure_protocol_version","e2ee_proof"})out.put(field,input.get(field));for(String field:new String[]{"user_id","device_id","e2ee_device_id","identity_key","enc_public_key","sign_public_key","e2ee_proof"})requireText(out,field,1024);if(!integer(out.opt("secure_protocol_version"),2,2)||!integer(out.opt("signal_device_id"),1,127))throw bad("Не подтверждено устройство получателя");return out;}
    /**
     * Copies the whole profile, extra fields included, after checking that realm is at most 512
     * chars and the other ids at most 128. readQueue compares the stored scope with this copy,
     * tying a queue to one profile.
     */
    private static JSONObject scopeOf(Port port)throws Exception{JSONObject out=copy(port.scope());for(String field:new String[]{"realm","user","secure_device_id","e2ee_device_id","identity_key"})requireText(out,field,field.equals("realm")?512:128);if(!integer(out.opt("signal_device_id"),1,127))throw bad("Неверный профиль служебного канала");return out;}
    /**
     * Exactly four keys: version 1, a UUID operation_id, one of three kinds and an object payload,
     * with at most 65536 serialized bytes. Starting canonicalForm at depth 16 allows only 16 more
     * nesting levels below the top and rejects fractional numbers. Returns a copy.
     */
    static JSONObject event(JSONObject input)throws Exception{if(input.length()!=4||!integer(input.opt("version"),1,1)||!uuid(input.optString("operation_id"))||!Arrays.asList("group-invitation","group-consent","group-history-ready").contains(input.optString("kind"))||input.optJSONObject("payload")==null||byteSize(input)>65536)throw bad("Неверное служебное событие");for(String key:sortedKeys(input))if(!Arrays.asList("version","operation_id","kind","payload").contains(key))throw bad("Лишнее поле события");canonicalForm(input,16);return copy(input);}
    // Scans bracket nesting outside of string literals before the text reaches the JSON parser.
    static JSONObject parseEvent(byte[]body)throws Exception{if(body.length>65536)throw bad("Слишком большое служебное событие");String text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();boolean quoted=false,escaped=false;int depth=0;for(int i=0;i<text.length();i++){char c=text.charAt(i);if(quoted){if(escaped)escaped=false;else if(c=='\\')escaped=true;else if(c=='"')quoted=false;continue;}if(c=='"')quoted=true;else if(c=='{'||c=='['){if(++depth>20)throw bad("Слишком сложное служебное событие");}else if(c=='}'||c==']'){if(--depth<0)throw bad("Повреждено служебное событие");}}return event(new JSONObject(text));}
    /**
     * Returns a copy with every outgoing entry whose expires_at is at or before now removed; an
     * entry expiring exactly at now is dropped, and a non-integer expires_at throws.
     */
    static JSONObject purge(JSONObject input,long now)throws Exception{JSONObject out=copy(input);JSONObject outgoing=out.optJSONObject("outgoing");if(outgoing!=null)for(String key:sortedKeys(outgoing)){JSONObject item=outgoing.getJSONObject(key);if(!integer(item.opt("expires_at"),1,9007199254740991L))throw bad("Повреждён срок события");if(item.getLong("expires_at")<=now)outgoing.remove(key);}return out;}
    /**
     * SHA-256 of the canonical UTF-8 form as 64 lowercase hex chars; masking with 255 keeps
     * negative bytes from sign-extending, so byte -1 prints as ff.
     */
    private static String hashOf(JSONObject event)throws Exception{byte[]digest=MessageDigest.getInstance("SHA-256").digest(canonicalForm(event,0).getBytes(StandardCharsets.UTF_8));StringBuilder out=new StringBuilder();for(byte b:digest)out.append(String.format(Locale.ROOT,"%02x",b&255));return out.toString();}
    /**
     * The same operation sent to two devices yields two entries; readQueue recomputes this key
     * from each stored entry and requires it to match.
     */
    private static String queueKey(JSONObject event,JSONObject peer)throws Exception{return WireJson.encode(new JSONArray().put(event.getString("operation_id")).put(peer.getString("user_id")).put(peer.getString("device_id")));}
    /**
     * An empty store yields a fresh in-memory queue that is not written. Otherwise the version,
     * scope and every entry are rechecked: sanitized peer, stage, a lifetime of at most TTL, hash
     * format, matching key and a recipient other than the own user. Intent entries need a valid
     * matching event and no request. Ready entries need a request bound to the nonce, own device,
     * recipient and expiry, plus a version-2 envelope. Sent entries keep neither. At most 64
     * unsent entries, 256 in total and 4 MiB overall.
     */
    private static JSONObject readQueue(Port port)throws Exception{port.active();JSONObject scope=scopeOf(port);JSONObject data=port.read();if(data.length()==0)return new JSONObject().put("version",1).put("scope",scope).put("outgoing",new JSONObject());if(!integer(data.opt("version"),1,1)||!sameContent(data.getJSONObject("scope"),scope)||data.optJSONObject("outgoing")==null)throw bad("Очередь другого защищённого профиля");JSONObject out=copy(data);JSONObject outgoing=out.getJSONObject("outgoing");int pending=0;for(String key:sortedKeys(outgoing)){JSONObject item=outgoing.getJSONObject(key);JSONObject peer=sanitizePeer(item.getJSONObject("peer"));String stage=item.getString("stage");if(!uuid(item.optString("operation_id"))||!uuid(item.optString("nonce"))||!Arrays.asList("intent","ready","sent").contains(stage)||!integer(item.opt("created_at"),1,9007199254740991L)||!integer(item.opt("expires_at"),1,9007199254740991L)||item.getLong("expires_at")<=item.getLong("created_at")||item.getLong("expires_at")-item.getLong("created_at")>TTL||!item.optString("event_hash").matches("[a-f0-9]{64}")||!sameContent(peer,item.getJSONObject("peer"))||!queueKey(item,peer).equals(key)||peer.getString("user_id").equals(scope.getString("user")))throw bad("Повреждена служебная очередь");if(stage.equals("intent")&&(!sameContent(event(item.getJSONObject("event")),item.getJSONObject("event"))||!item.getString("operation_id").equals(item.getJSONObject("event").getString("operation_id"))||item.has("request")))throw bad("Повреждено ожидающее событие");if(stage.equals("ready")){JSONObject request=item.getJSONObject("request");JSONObject envelope=request.getJSONObject("envelope");if(item.has("event")||!item.getString("nonce").equals(request.optString("id"))||!scope.getString("secure_device_id").equals(request.optString("sender_device_id"))||!peer.getString("user_id").equals(request.optString("recipient_user_id"))||!peer.getString("device_id").equals(request.optString("recipient_device_id"))||!integer(request.opt("expires_at"),item.getLong("expires_at"),item.getLong("expires_at"))||!integer(envelope.opt("v"),2,2)||!integer(envelope.opt("secure_protocol_version"),2,2))throw bad("Повреждено подготовленное событие");}if(stage.equals("sent")&&(item.has("event")||item.has("request")))throw bad("Не очищено принятое событие");if(!stage.equals("sent"))pending++;}if(pending>64||outgoing.length()>256||byteSize(out)>4*1024*1024)throw bad("Служебная очередь переполнена");return out;}
    /**
     * Compare-and-swap: throws if the freshly validated store differs from what the caller read,
     * so two writers cannot both apply changes based on the same snapshot.
     */
    private static void replaceQueue(Port port,JSONObject expected,JSONObject next)throws Exception{port.active();if(!sameContent(readQueue(port),expected))throw bad("Служебная очередь изменилась");port.replace(expected,copy(next));port.active();}
    /**
     * Drops expired entries, sent markers included, and writes only when something was removed;
     * otherwise returns the queue read unchanged.
     */
    static JSONObject clean(Port port)throws Exception{JSONObject data=readQueue(port);JSONObject next=copy(data);JSONObject outgoing=next.getJSONObject("outgoing");boolean changed=false;for(String key:sortedKeys(outgoing)){if(outgoing.getJSONObject(key).getLong("expires_at")<=port.now()){outgoing.remove(key);changed=true;}}if(changed){replaceQueue(port,data,next);return next;}return data;}
    /**
     * Rejects sending to the own user and any expiry outside (now, now+TTL]: with now=1000, 901000
     * passes and 901001 fails. The peer is verified before the queue is touched. A repeat with the
     * same key returns the stored stage and nonce only if hash, expiry and peer (e2ee_proof aside)
     * all match, and otherwise throws. A new entry gets a random nonce as its id, and the size
     * limits are rechecked before writing.
     */
    static JSONObject enqueue(Port port,JSONObject rawPeer,JSONObject rawEvent,long expires)throws Exception{port.active();JSONObject event=event(rawEvent);JSONObject peer=sanitizePeer(rawPeer);JSONObject scope=scopeOf(port);long now=port.now();if(peer.getString("user_id").equals(scope.getString("user"))||expires<=now||expires-now>TTL)throw bad("Неверный получатель или срок события");port.verifyPeer(peer);port.active();String hash=hashOf(event);JSONObject data=clean(port);JSONObject outgoing=data.getJSONObject("outgoing");String key=queueKey(event,peer);JSONObject existing=outgoing.optJSONObject(key);if(existing!=null){JSONObject oldPeer=copy(existing.getJSONObject("peer"));JSONObject newPeer=copy(peer);oldPeer.remove("e2ee_proof");newPeer.remove("e2ee_proof");if(!existing.getString("event_hash").equals(hash)||existing.getLong("expires_at")!=expires||!sameContent(oldPeer,newPeer))throw bad("Идентификатор другого события");return new JSONObject().put("stage",existing.getString("stage")).put("id",existing.getString("nonce"));}JSONObject next=copy(data);JSONObject item=new JSONObject().put("operation_id",event.getString("operation_id")).put("nonce",UUID.randomUUID().toString()).put("event_hash",hash).put("created_at",now).put("expires_at",expires).put("stage","intent").put("peer",peer).put("event",event);next.getJSONObject("outgoing").put(key,item);int pending=0;for(String current:sortedKeys(next.getJSONObject("outgoing")))if(!next.getJSONObject("outgoing").getJSONObject(current).getString("stage").equals("sent"))pending++;if(pending>64||next.getJSONObject("outgoing").length()>256||byteSize(next)>4*1024*1024)throw bad("Служебная очередь переполнена");replaceQueue(port,data,next);return new JSONObject().put("stage","intent").put("id",item.getString("nonce"));}
    // Intent entries are encrypted into a ready request first, then posted and marked as sent.
    static JSONObject flush(Port port,int limit)throws Exception{if(limit<1||limit>32)throw bad("Неверный предел отправки");JSONObject data=clean(port);int sent=0,failed=0;int attempted=0;for(String key:sortedKeys(data.getJSONObject("outgoing"))){JSONObject item=data.getJSONObject("outgoing").getJSONObject(key);if(item.getString("stage").equals("sent")||attempted>=limit)continue;attempted++;try{port.active();port.verifyPeer(copy(item.getJSONObject("peer")));port.active();if(item.getLong("expires_at")<=port.now())continue;if(item.getString("stage").equals("intent")){byte[]body=item.getJSONObject("event").toString().getBytes(StandardCharsets.UTF_8);JSONObject envelope;try{envelope=port.encrypt(copy(item.getJSONObject("peer")),body,item.getLong("expires_at"));}finally{java.util.Arrays.fill(body,(byte)0);}port.active();JSONObject current=readQueue(port);if(!sameContent(current.getJSONObject("outgoing").getJSONObject(key),item))throw bad("Отправление изменилось");data=copy(current);JSONObject entry=data.getJSONObject("outgoing").getJSONObject(key);JSONObject peer=entry.getJSONObject("peer");entry.put("request",new JSONObject().put("id",entry.getString("nonce")).put("sender_device_id",scopeOf(port).getString("secure_device_id")).put("recipient_user_id",peer.getString("user_id")).put("recipient_device_id",peer.getString("device_id")).put("expires_at",entry.getLong("expires_at")).put("envelope",envelope)).put("stage","ready");entry.remove("event");replaceQueue(port,current,data);item=data.getJSONObject("outgoing").getJSONObject(key);}port.verifyPeer(copy(item.getJSONObject("peer")));port.active();if(item.getLong("expires_at")<=port.now())continue;JSONObject response=port.request("POST","/e2ee/control-events",copy(item.getJSONObject("request")));port.active();if(!Boolean.TRUE.equals(response.opt("ok"))||!integer(response.opt("sequence"),1,9007199254740991L))throw bad("Нет подтверждения приёма сервером");JSONObject current=readQueue(port);if(!sameContent(current.getJSONObject("outgoing").getJSONObject(key),item))throw bad("Отправление изменилось");data=copy(current);JSONObject entry=data.getJSONObject("outgoing").getJSONObject(key);entry.put("stage","sent");entry.remove("request");replaceQueue(port,current,data);sent++;}catch(Exception ignored){port.active();failed++;data=readQueue(port);}}int remaining=0;data=clean(port);for(String key:sortedKeys(data.getJSONObject("outgoing")))if(!data.getJSONObject("outgoing").getJSONObject(key).getString("stage").equals("sent"))remaining++;return new JSONObject().put("sent",sent).put("failed",failed).put("remaining",remaining);}
    /**
     * Reads at most 4 pages of 16 events, so up to 64 per call, starting after sequence 0. A whole
     * page is validated before any delivery: sequences must rise strictly, entries must be
     * unexpired, from another user and carry an envelope of at most 140000 bytes. next_after must
     * equal the last sequence, and has_more requires a full page; page-level faults throw out of
     * the method. For example, events 5 to 20 with has_more set lead to a second request with
     * after=20. Per-event delivery or ack failures are counted and skipped, and the cursor has
     * already moved past them.
     */
    static JSONObject receive(Port port,Receiver receiver)throws Exception{if(receiver==null)throw bad("Нужен обработчик служебных событий");int accepted=0,failed=0;long after=0;for(int page=0;page<4;page++){port.active();JSONObject response=port.request("GET","/e2ee/control-events?device_id="+URLEncoder.encode(scopeOf(port).getString("secure_device_id"),"UTF-8")+"&after="+after+"&limit=16",null);port.active();JSONArray events=response.getJSONArray("events");if(events.length()>16||!(response.opt("has_more") instanceof Boolean)||!integer(response.opt("next_after"),0,9007199254740991L))throw bad("Неверная страница служебной очереди");for(int i=0;i<events.length();i++){JSONObject event=events.getJSONObject(i);if(!integer(event.opt("sequence"),after+1,9007199254740991L)||!uuid(event.optString("nonce"))||!event.optString("cipher_hash").matches("[a-f0-9]{64}")||!integer(event.opt("expires_at"),port.now()+1,9007199254740991L)||scopeOf(port).getString("user").equals(event.optString("sender_user_id"))||event.optJSONObject("envelope")==null||byteSize(event.getJSONObject("envelope"))>140000)throw bad("Повреждена запись служебной очереди");requireText(event,"sender_user_id",128);requireText(event,"sender_device_id",128);after=event.getLong("sequence");}if(response.getLong("next_after")!=after||(response.getBoolean("has_more")&&events.length()!=16))throw bad("Неверный курсор служебной очереди");for(int i=0;i<events.length();i++){JSONObject event=events.getJSONObject(i);try{port.deliver(copy(event),new BodyReceiver(){public void persist(byte[]body,JSONObject key)throws Exception{port.active();JSONObject value=parseEvent(body);JSONObject envelope=event.getJSONObject("envelope");receiver.persist(value,new JSONObject().put("user_id",event.getString("sender_user_id")).put("device_id",event.getString("sender_device_id")).put("e2ee_device_id",envelope.getString("e2ee_device_id")).put("signal_device_id",envelope.getInt("signal_device_id")).put("identity_key",envelope.getString("identity_key")),copy(key));port.active();}});port.active();JSONObject ack=port.request("POST","/e2ee/control-events/ack",new JSONObject().put("device_id",scopeOf(port).getString("secure_device_id")).put("sequence",event.getLong("sequence")).put("cipher_hash",event.getString("cipher_hash")));port.active();if(!Boolean.TRUE.equals(ack.opt("ok")))throw bad("Нет подтверждения очистки очереди");accepted++;}catch(Exception ignored){port.active();failed++;}}if(!response.getBoolean("has_more"))break;}return new JSONObject().put("accepted",accepted).put("failed",failed);}
}
