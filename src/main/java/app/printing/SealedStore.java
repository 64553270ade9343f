/*
 * Keeps every setting in one JSON object held in memory and mirrors it as one sealed Base64 blob
 * under "state" in the prefs file. The field loaded records the blob last decrypted or written.
 * load decrypts again only when the file holds a different blob, for example one written by
 * another instance. Each read and write runs under the static LOCK and calls load first. A write
 * copies the state, changes the copy, seals it with a fresh IV and commits it, and only then
 * replaces state. The many other accessors all lead to getSecret, putSecret or getSessionInfo.
 */
package app.printing;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.KeyMaterial;
import ro.solvador.print.L10n;

/**
 * The app's encrypted preferences. All values live in one JSON state that is stored sealed with
 * AES-256-GCM under a key in the Android Keystore, so the prefs file holds no value in plain text.
 * The session is {origin, token, account_id}.
 */
public final class SealedStore {
    /**
     * Static, so every instance in the process takes turns. load and save also take it when called
     * from inside getSecret or putSecret, which works because Java monitors are reentrant.
     */
    public static final Object LOCK = new Object();
    public static final String KEY_ALIAS = "ro.solvador.print.sealed-store.v1";
    /**
     * Bound into every GCM tag, so a blob decrypts only when this same AAD is given again.
     */
    static final byte[] AAD = "qri/sealed-store/1".getBytes(StandardCharsets.UTF_8);

    public final SharedPreferences prefs;
    public final SecretKey key;
    public JSONObject state = new JSONObject();
    /**
     * A fresh install has no "state" entry and reads "", which matches this start value. load then
     * returns at once and state stays the empty object.
     */
    private String loaded = "";

    public SealedStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("sealed_store", Context.MODE_PRIVATE);
        try {
            // A failure here, whether getting the key or the first load, becomes an
            // IllegalStateException. So a constructed store always holds a loaded state.
            key = KeyMaterial.aesKey(KEY_ALIAS);
            load();
        } catch (Exception e) {
            throw new IllegalStateException(
                    L10n.translate("Stocarea securizată a telefonului nu este disponibilă."), e);
        }
    }

    /** Reads the sealed state again when another instance has written it since. */
    public void load() throws IOException, JSONException {
        synchronized (LOCK) {
            String sealed = prefs.getString("state", "");
            if (sealed.equals(loaded)) {
                return;
            }
            try {
                byte[] data = Base64.getDecoder().decode(sealed);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Blob layout: 12 bytes of IV, then the ciphertext with its 128-bit tag. For
                // example, a 100-byte blob gives a 12-byte IV and 88 bytes that decrypt to 72
                // bytes of JSON.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
                cipher.updateAAD(AAD);
                byte[] plain = cipher.doFinal(data, 12, data.length - 12);
                state = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                // Set only after decryption and parsing succeed, so a failed read keeps the old
                // state and is tried again on the next load.
                loaded = sealed;
            } catch (JSONException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(L10n.translate("Datele securizate nu pot fi citite."), e);
            }
        }
    }

    public void save(JSONObject next) throws IOException {
        synchronized (LOCK) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher makes a fresh one. getIV reads it back and it is
                // stored ahead of the ciphertext, where load expects exactly 12 bytes.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipher.updateAAD(AAD);
                byte[] iv = cipher.getIV();
                byte[] sealed = cipher.doFinal(next.toString().getBytes(StandardCharsets.UTF_8));
                byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
                System.arraycopy(sealed, 0, data, iv.length, sealed.length);
                String text = Base64.getEncoder().encodeToString(data);
                // commit writes synchronously and reports failure. Throwing here, before state
                // changes, keeps memory and file in step.
                if (!prefs.edit().putString("state", text).commit()) {
                    throw new IOException(L10n.translate("Datele securizate nu au putut fi salvate."));
                }
                // Parsed from text so state is a private copy that later changes to next cannot
                // reach.
                state = new JSONObject(next.toString());
                // The next load then sees its own write and skips decrypting.
                loaded = text;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(L10n.translate("Datele securizate nu au putut fi salvate."), e);
            }
        }
    }

    public String getSecret(String name, String fallback) {
        synchronized (LOCK) {
            try {
                load();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            // A missing name gives fallback. A stored name always holds a string, because
            // putSecret removes the name instead of storing null.
            return state.has(name) ? state.optString(name) : fallback;
        }
    }

    /** Stores value under name; null removes it. */
    public void putSecret(String name, String value) {
        synchronized (LOCK) {
            try {
                load();
                // Changes go into a copy, so state stays as it was if save throws.
                JSONObject next = new JSONObject(state.toString());
                if (value == null) {
                    next.remove(name);
                } else {
                    next.put(name, value);
                }
                save(next);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Same as putSecret; so are put, putString and putValue, and getString is the same as
     * getSecret.
     */
    public void put2(String name, String value) {
        putSecret(name, value);
    }

    public void put(String name, String value) {
        putSecret(name, value);
    }

    public String getString(String name, String fallback) {
        return getSecret(name, fallback);
    }

    public void putString(String name, String value) {
        putSecret(name, value);
    }

    /** {origin, token, account_id}; the origin is the configured server until an account is stored. */
    public JSONObject getSessionInfo() {
        synchronized (LOCK) {
            try {
                // getSecret has just reloaded state under the same lock, so the token and
                // account_id lookups below read current values without a second load.
                JSONObject session = new JSONObject().put("origin", getSecret("origin", ServerConfig.origin()));
                for (String name : new String[] {"token", "account_id"}) {
                    // A missing token or account_id is left out of the result instead of being set
                    // to "".
                    if (state.has(name)) {
                        session.put(name, state.getString(name));
                    }
                }
                return session;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * This and the following getters each return a newly built object from getSessionInfo. A
     * caller can change it without touching state.
     */
    public JSONObject connection() {
        return getSessionInfo();
    }

    public JSONObject identity() {
        return getSessionInfo();
    }

    public JSONObject accountInfo() {
        return getSessionInfo();
    }

    public JSONObject diagnosticSnapshot() {
        return getSessionInfo();
    }

    public JSONObject snapshot() {
        return getSessionInfo();
    }

    public JSONObject getIdentity() {
        return getSessionInfo();
    }

    public JSONObject readState() {
        return getSessionInfo();
    }

    public JSONObject getPrinterHelper() {
        return getSessionInfo();
    }

    public JSONObject scope() {
        return getSessionInfo();
    }

    public void putValue(String name, String value) {
        putSecret(name, value);
    }

    /** Keeps the account of a bootstrap, login or pairing answer: user id, token, installation id and e-mail. */
    public void storeAccount(JSONObject response) throws IOException, JSONException {
        synchronized (LOCK) {
            load();
            // Throws JSONException, with nothing saved, when user, user.id or token is missing. An
            // origin already stored is kept; otherwise the configured origin is stored explicitly.
            JSONObject next = new JSONObject(state.toString())
                    .put("origin", state.optString("origin", ServerConfig.origin()))
                    .put("account_id", response.getJSONObject("user").getString("id"))
                    .put("token", response.getString("token"));
            JSONObject installation = response.optJSONObject("installation");
            String installationId = installation != null ? installation.optString("id")
                    : response.optString("installation_id");
            // An empty installation id leaves any stored one in place. For example,
            // {"user":{"id":"u1"},"token":"t","installation_id":"i9"} stores u1, t and i9.
            if (!installationId.isEmpty()) {
                next.put("installation_id", installationId);
            }
            String email = response.getJSONObject("user").optString("email");
            // Likewise, an answer without an e-mail keeps the e-mail stored earlier.
            if (!email.isEmpty()) {
                next.put("email", email);
            }
            save(next);
        }
    }

    public void saveLogin(JSONObject response) throws IOException, JSONException {
        storeAccount(response);
    }
}
