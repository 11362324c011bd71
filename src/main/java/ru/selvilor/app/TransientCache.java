package ru.selvilor.app;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Normalises the "transient-v2" record to {seq, packets, ledgers} and drops packets whose expires
 * and ledgers whose until is not after now; kept ledgers lose an expired current_packet.
 */
final class TransientCache {
    private TransientCache() {}

    /** Works on a copy, so an unchanged record prints exactly as it came in. */
    static JSONObject clean(JSONObject record, long now) throws Exception {
        JSONObject source = record == null ? new JSONObject() : new JSONObject(record.toString());
        JSONObject packets = source.optJSONObject("packets"), ledgers = source.optJSONObject("ledgers");
        if (packets == null) packets = new JSONObject();
        if (ledgers == null) ledgers = new JSONObject();
        for (String key : keys(packets)) {
            JSONObject item = packets.optJSONObject(key);
            if (item == null || item.optLong("expires") <= now) packets.remove(key);
        }
        for (String key : keys(ledgers)) {
            JSONObject ledger = ledgers.optJSONObject(key);
            if (ledger == null || ledger.optLong("until") <= now) ledgers.remove(key);
            else ledgers.put(key, TransientPacket.purge(ledger, now));
        }
        return new JSONObject().put("seq", Math.max(0L, source.optLong("seq"))).put("packets", packets).put("ledgers", ledgers);
    }

    private static ArrayList<String> keys(JSONObject value) {
        ArrayList<String> out = new ArrayList<>();
        for (Iterator<String> it = value.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
