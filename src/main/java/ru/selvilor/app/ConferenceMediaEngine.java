/*
 * Abstracts a conference's audio transport: connect, supply a key, toggle the microphone, close,
 * with progress reported through Events callbacks.
 */
package ru.selvilor.app;

public interface ConferenceMediaEngine {
    interface Events {
        void state(String value);
        void speakers(String json);
        void connected();
        void failed(String message);
    }
    void connect(String signalWss, String token, String callId, String deviceId, Events events);
    void key(String base64Key);
    void microphone(boolean enabled);
    void close();
}
