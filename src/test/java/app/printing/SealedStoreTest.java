/*
 * Checks that a session stored by one SealedStore is read back by a new instance through
 * getSessionInfo(), and that neither its token nor its account id appears in the raw sealed_store
 * preferences. It also checks that removing the AndroidKeyStore provider makes the constructor
 * throw IllegalStateException.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.security.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SealedStoreTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test needs the provider, because the second test removes it again.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void sessionSurvivesANewStoreAndIsSealedAtRest() throws Exception {
        String token = "iqu_" + "7f".repeat(32);
        String account = "0123456789abcdef0123456789abcdef";
        SealedStore store = new SealedStore(context);
        store.storeAccount(new JSONObject().put("user", new JSONObject().put("id", account)).put("token", token)
                .put("installation", new JSONObject().put("id", "fedcba9876543210fedcba9876543210")));
        store.put2("printer_id", "p1");
        // Storing null removes the secret, so the getSecret call below falls back to its default
        // "gone".
        store.put2("printer_id", null);

        // A fresh instance reads only what the first one persisted, so the session below comes
        // from storage and not from memory.
        SealedStore again = new SealedStore(context);
        JSONObject session = again.getSessionInfo();
        assertEquals(ServerConfig.origin(), session.getString("origin"));
        assertEquals(token, session.getString("token"));
        assertEquals(account, session.getString("account_id"));
        assertEquals("gone", again.getSecret("printer_id", "gone"));
        // The whole raw preference map, written out as text, must contain neither the token nor
        // the account id.
        String raw = context.getSharedPreferences("sealed_store", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw.contains(token));
        assertFalse(raw.contains(account));
    }

    @Test
    public void aMissingKeyStoreStopsTheStore() {
        Security.removeProvider("AndroidKeyStore");
        assertThrows(IllegalStateException.class, () -> new SealedStore(context));
    }
}
