/*
 * Checks that Api.prefs stores the token encrypted. The raw "selvilor" preferences hold no plain
 * "token" key, only a non-empty "token__enc_v1" value that does not contain the secret, while
 * reading through Api.prefs returns the original. The Before hook installs the test
 * AndroidKeyStoreProvider so the keystore key can be made.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.selvilor.host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    @Test public void tokenIsSealedWithTheKeystoreKey() {
        Context c = RuntimeEnvironment.getApplication();
        Api.prefs(c).edit().putString("token", "secret-token-1").putString("server", "https://messenger.example/link").commit();
        SharedPreferences raw = c.getSharedPreferences("selvilor", Context.MODE_PRIVATE);
        assertFalse(raw.contains("token"));
        assertTrue(raw.getString("token__enc_v1", "").length() > 0);
        assertFalse(raw.getString("token__enc_v1", "").contains("secret-token-1"));
        assertEquals("secret-token-1", Api.prefs(c).getString("token", ""));
    }
}
