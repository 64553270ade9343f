/*
 * Stores, for each print job token, the time the first job was queued. On the first delivery in
 * the main process it decides, once, whether that delivery counts as the first handoff, and when
 * it does it queues an event named qri_first_print_handoff in the background. Both paths use one
 * preferences file under AdsConsent.lock, and the first_handoff_seen flag written by the claim
 * stops all later recording and claiming. Separately, it creates an EC signing key in the Android
 * keystore once and refuses to recreate it after a marker shows the key existed.
 */
package app.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

import app.scan.QueueCleanupTask;
import ro.solvador.print.L10n;

public final class FirstHandoffStore {
    /**
     * Static, so every instance serializes keystore creation through the same monitor.
     */
    public static final Object lock = new Object();

    public final Context context;

    /**
     * Mode 1 keeps the given context, and any other mode stores its application context.
     */
    public FirstHandoffStore(Context context, int mode) {
        switch (mode) {
            case 1:
                this.context = context;
                return;
            default:
                this.context = context.getApplicationContext();
                return;
        }
    }

    public void claimFirstHandoff(String cancellationToken) {
        // Calls from other processes return before touching preferences.
        if (!AdsConsent.isMainProcess(context)) {
            return;
        }
        AdsConsent.initialize(context);
        final Context appContext = context.getApplicationContext();
        boolean claimedHandoff = false;
        long consentGeneration = 0;
        synchronized (AdsConsent.lock) {
            // Any RuntimeException inside the lock is swallowed and leaves claimedHandoff false,
            // so no event is posted.
            try {
                final SharedPreferences preferences = AdsConsent.getConsentPrefs(appContext);
                final String operationKey = AdsConsent.operationKeyFor(cancellationToken);
                // When no operation key can be derived from the token, the recorded time falls
                // back to 0.
                final long recordedAt = operationKey == null ? 0
                        : preferences.getLong(operationKey, 0);
                consentGeneration = preferences.getLong("consent_generation", 0);
                final boolean consentEnabled = AdsConsent.isConsentEnabled(appContext);
                final boolean googleAppId = AdsConsent.hasGoogleAppId(appContext);
                // Eligible only with consent enabled and when Checks.isSameJob accepts the
                // recorded time against the stored consent generation.
                boolean eligible = consentEnabled && Checks.isSameJob(recordedAt, consentGeneration);
                try {
                    // Only the first delivery writes here. In one commit it stores seen=true,
                    // stores whether the claim was ready, and has AdsConsent.removeOperationKeys
                    // clear the markers.
                    if (!preferences.getBoolean("first_handoff_seen", false)) {
                        final boolean ready = eligible && googleAppId;
                        final SharedPreferences.Editor editor = preferences.edit()
                                .putBoolean("first_handoff_seen", true)
                                .putBoolean("first_handoff_claimed", ready);
                        AdsConsent.removeOperationKeys(preferences, editor);
                        // claimedHandoff needs both a successful commit and a ready claim.
                        claimedHandoff = editor.commit() && ready;
                    }
                } catch (RuntimeException ignored) {
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (claimedHandoff) {
            // The event carries the consent generation read under the lock and runs on the
            // background executor, wrapped as QueueCleanupTask kind 3. A rejected submission is
            // ignored.
            DeferredEventTask event = new DeferredEventTask(
                    consentGeneration,
                    appContext,
                    "qri_first_print_handoff",
                    null);
            try {
                AdsConsent.backgroundExecutor.execute(new QueueCleanupTask(3, event));
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void recordFirstOperation(String cancellationToken, long createdAt) {
        final Context appContext = context;
        final String operationKey = AdsConsent.operationKeyFor(cancellationToken);
        // A token with no operation key, or a creation time that is zero or negative, is not
        // recorded.
        if (operationKey == null || createdAt <= 0) {
            return;
        }
        synchronized (AdsConsent.lock) {
            try {
                final SharedPreferences preferences = AdsConsent.getConsentPrefs(appContext);
                // Nothing is written once the first handoff was seen, when this token already has
                // a marker, without consent, or when Checks.isSameJob rejects the creation time
                // against the consent generation.
                if (preferences.getBoolean("first_handoff_seen", false)
                        || preferences.contains(operationKey)
                        || !AdsConsent.isConsentEnabled(appContext)
                        || !Checks.isSameJob(createdAt,
                        preferences.getLong("consent_generation", 0))) {
                    return;
                }
                SharedPreferences.Editor editor = preferences.edit();
                int operationMarkers = 0;
                for (String name : preferences.getAll().keySet()) {
                    if (name.startsWith("operation_")) {
                        operationMarkers++;
                    }
                }
                // Keeps at most 256 operation markers.
                for (String name : preferences.getAll().keySet()) {
                    // With 300 markers this loop removes 45 to reach 255, and the new marker then
                    // makes 256. Which markers go follows the key set's iteration order, not their
                    // stored times.
                    if (operationMarkers < 256
                            || !name.startsWith("operation_")) {
                        continue;
                    }
                    editor.remove(name);
                    operationMarkers--;
                }
                // The pruning and the new marker land in a single commit.
                editor.putLong(operationKey, createdAt).commit();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // The private queue's delivery-listener names (JobStore.deliveryListener).
    public void onQueued(String operation, long consentGeneration) { recordFirstOperation(operation, consentGeneration); }
    public void onDelivered(String operation) { claimFirstHandoff(operation); }

    public KeyStore getOrCreatePrivateKey()
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {
        // The lock covers the check-then-generate sequence, so concurrent calls in this process do
        // not both generate a key.
        synchronized (lock) {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) must run before an AndroidKeyStore instance can be queried.
            keyStore.load(null);
            final SharedPreferences marker = context.getSharedPreferences(
                    "private_sender_key_marker", Context.MODE_PRIVATE);
            if (!keyStore.containsAlias("ro.solvador.print.private-sender.v1")) {
                // A missing alias after the marker was set means the key was lost. The method then
                // throws, with a message saying the phone's private key is no longer available and
                // will not be replaced, instead of generating a new key.
                if (marker.getBoolean("established", false)) {
                    throw new IOException(L10n.translate(
                            "Cheia privată a telefonului nu mai este disponibilă. Nu o înlocuim automat."));
                }
                final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // A P-256 EC key that can only sign, with SHA-256 digests.
                generator.initialize(new KeyGenParameterSpec.Builder(
                        "ro.solvador.print.private-sender.v1",
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                generator.generateKeyPair();
            }
            // The marker is written on every successful call, including when the key already
            // existed. A failed commit throws.
            if (!marker.edit().putBoolean("established", true).commit()) {
                throw new IOException(L10n.translate("Cheia telefonului nu a putut fi înregistrată local."));
            }
            return keyStore;
        }
    }

}
