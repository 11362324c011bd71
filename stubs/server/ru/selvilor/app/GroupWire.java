package ru.selvilor.app;

import org.json.JSONObject;

/** Lets the replacement server (another package) compute the group hashes with the app's own code. */
public final class GroupWire {
    private GroupWire() {}

    /** The hash of a signed group authority document: SHA-256 of its canonical text. */
    public static String authorityHash(JSONObject document) throws Exception {
        return GroupHistoryProof.digest(GroupAuthority.canonical(document));
    }

    /** The hash of one uploaded history page under its manifest document. */
    public static String pageHash(JSONObject page, JSONObject document) throws Exception {
        return GroupHistoryCodec.pageHash(page, document);
    }
}
