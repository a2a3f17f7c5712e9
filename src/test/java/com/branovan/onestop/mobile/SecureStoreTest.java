/*
 * Robolectric tests for SecureStore, which must give a value back through a fresh instance without
 * leaving it readable in the "secure" preferences file, and for ServerPolicy.normalize, which
 * turns typed input into one bare https origin.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    @org.junit.Before public void keystore() { TestKeyStore.install(); }

    @Test public void valuePutSurvivesNewStoreAndIsNotKeptInPlainText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new SecureStore(context).put("cookie", "session=abc");
        assertEquals("session=abc", new SecureStore(context).get("cookie"));
        // A key that was never put reads as an empty string, not null.
        assertEquals("", new SecureStore(context).get("server"));
        // Reads the preferences file directly to show the stored form is not the plain value.
        String raw = context.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("cookie", "");
        assertEquals(false, raw.contains("session=abc"));
    }

    @Test public void normalizeGivesOneBareHttpsOrigin() throws Exception {
        // The scheme is added and surrounding spaces and the trailing slash are dropped.
        assertEquals("https://home.example:8443", ServerPolicy.normalize(" home.example:8443/ "));
        // Normalizing an already normal origin leaves it unchanged.
        assertEquals("https://home.example", ServerPolicy.normalize(ServerPolicy.normalize("https://home.example")));
        // Plain http, a path, user info and a query are each refused with an exception.
        for (String refused : new String[]{"http://home.example", "https://home.example/app", "https://user@home.example", "https://home.example?x=1"})
            assertThrows(refused, Exception.class, () -> ServerPolicy.normalize(refused));
    }
}
