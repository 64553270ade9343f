/*
 * Keeps a consent state for Firebase Analytics in a private SharedPreferences file, and reports
 * one first-connection event only while that consent is active, acting only in the app's main
 * process. initialize runs once per process: it seeds baseline flags, marks installs that were
 * updated after first install as having already seen their first events, and then registers the
 * delivery listener. setConsent stores the user's choice and advances a consent generation
 * counter. updateConsent starts Firebase only when needed and pushes the consent map.
 * recordFirstConnection claims the one-time flag and queues a deferred event tagged with the
 * generation. Preference read-modify-write happens under TRACK_LOCK, and follow-up work goes to
 * one background thread.
 */
package app.printing;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.scan.QueueCleanupTask;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import measurement.MeasurementTask;

/** Consent-gated Firebase Analytics measurement of the first printer connection. */
public abstract class AdsConsent {
    /**
     * Preference key set once the first LAN or Windows connection has been handled, or set up
     * front for installs that existed before the baseline.
     */
    static final String TRACK_FIRST_CONNECTION = "first_connection_seen";
    private static final String TRACK_BASELINE = "baseline";
    private static final String TRACK_CONNECTION_BASELINE = "connection_baseline";
    /**
     * Name of the private preferences file that holds every consent, baseline and operation key
     * used here.
     */
    private static final String TRACK_STORE = "qri_ads_measurement_v1";
    /**
     * Stored with each recorded choice, so the store shows which notice text the choice answered.
     */
    private static final String TRACK_NOTICE_VERSION = "20261104-ip1";
    /**
     * Guards the read-then-commit sequences on the preferences file and the default FirebaseApp
     * setup, so concurrent callers cannot interleave them.
     */
    public static final Object TRACK_LOCK = new Object();
    /**
     * A single worker thread runs queued tasks one at a time, in the order they were submitted.
     */
    public static final ExecutorService BACKGROUND_EXECUTOR =
        Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    // Names FirstHandoffStore uses for the two above.
    public static final Object lock = TRACK_LOCK;
    public static final ExecutorService backgroundExecutor = BACKGROUND_EXECUTOR;
    /**
     * Becoming non-null marks that initialize has run. It is set before the baseline work, so an
     * initialize that fails is not retried in this process.
     */
    public static volatile Context appContext;
    /**
     * Last consent state pushed to Firebase; null until the first push, which lets updateConsent
     * skip pushes that would change nothing.
     */
    public static volatile Boolean consentGranted;
    public static volatile FirebaseAnalytics analytics;
    /**
     * Once latched, isConsentEnabled reports false; only a later successful setConsent clears it.
     */
    public static volatile boolean initializationFailed;

    public static void initialize(Context context) {
        // Other processes of the app never touch the store or the listener.
        if (!isMainProcess(context)) return;
        Context safeContext = context.getApplicationContext();
        synchronized (TRACK_LOCK) {
            // A second call, including the ones made by setConsent and recordFirstConnection,
            // returns here without repeating the baseline work.
            if (appContext != null) return;
            appContext = safeContext;
            try {
                SharedPreferences store = getConsentPrefs(safeContext);
                boolean fileDownloadBaselineCaptured =
                    store.getBoolean(TRACK_BASELINE, false);
                boolean connectionReceiverBaselineCaptured =
                    store.getBoolean(TRACK_CONNECTION_BASELINE, false);
                // The baseline runs only while one of the two flags is missing, so it happens at
                // most once per store after a successful commit.
                if (!fileDownloadBaselineCaptured
                    || !connectionReceiverBaselineCaptured) {
                    // Installs that existed before the baseline are marked as already
                    // seen, so only a fresh install reports its first events.
                    boolean existingInstall;
                    try {
                        PackageInfo packageInfo = safeContext.getPackageManager()
                            .getPackageInfo(safeContext.getPackageName(), 0);
                        long firstInstall = packageInfo.firstInstallTime;
                        long lastUpdate = packageInfo.lastUpdateTime;
                        // A fresh install has equal positive timestamps, e.g. first 1000 and last
                        // 1000 gives false. An update, e.g. last 2000, or a zero timestamp counts
                        // as an existing install.
                        existingInstall = !(firstInstall > 0 && lastUpdate > 0
                            && lastUpdate == firstInstall);
                    } catch (Exception packageException) {
                        // If the package info cannot be read, the install is treated as existing,
                        // so no first events are reported for it.
                        existingInstall = true;
                    }
                    SharedPreferences.Editor update = store.edit()
                        .putBoolean(TRACK_BASELINE, true)
                        .putBoolean(TRACK_CONNECTION_BASELINE, true);
                    // Only a flag whose baseline was still missing gets pre-marked, so a partly
                    // captured baseline never overwrites an earlier first-event record.
                    if (existingInstall && !fileDownloadBaselineCaptured) update.putBoolean(
                        "first_handoff_seen", true);
                    if (existingInstall && !connectionReceiverBaselineCaptured) {
                        update.putBoolean(TRACK_FIRST_CONNECTION, true);
                    }
                    // commit writes synchronously, so the flags are on disk before the listener is
                    // registered. A failed write latches initializationFailed, which disables
                    // consent.
                    if (!update.commit()) {
                        initializationFailed = true;
                        return;
                    }
                }
                // The listener is installed only after the baseline exists, so it never sees a
                // store without baseline flags.
                registerDeliveryListener(safeContext);
            } catch (RuntimeException ignored) {
                initializationFailed = true;
                return;
            }
        }
        // Runs outside the lock, so queueing the task never blocks other callers. A rejected
        // submission is silently dropped.
        if (isConsentEnabled(safeContext)) {
            MeasurementTask updateConsent = new MeasurementTask(safeContext, 3);
            try {
                BACKGROUND_EXECUTOR.execute(new QueueCleanupTask(3, updateConsent));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void registerDeliveryListener(Context safeContext) {
        JobStore.deliveryListener =
            new FirstHandoffStore(safeContext, 1);
    }

    /**
     * True only in the main process, and only when the google_app_id string resource exists and is
     * not blank after trimming. A missing resource (id 0) or any lookup failure gives false.
     */
    public static boolean hasGoogleAppId(Context context) {
        if (!isMainProcess(context)) return false;
        try {
            int id = context.getResources().getIdentifier(
                "google_app_id", "string", context.getPackageName());
            return id != 0 && !context.getString(id).trim().isEmpty();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isConsentEnabled(Context context) {
        // Consent counts as enabled only when no initialization failure is latched, an app id
        // exists, and the store holds a recorded choice, the enabled flag and the baseline flag.
        if (initializationFailed || !hasGoogleAppId(context)) return false;
        try {
            SharedPreferences store = getConsentPrefs(context);
            return store.getBoolean("choice", false)
                && store.getBoolean("enabled", false)
                && store.getBoolean(TRACK_BASELINE, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The question needs an app id, not the absence of a choice: the settings row reopens it to
     * change or withdraw consent, and the prompts shown unasked check for a stored choice themselves.
     */
    public static boolean canShowPrompt(Context context) {
        return hasGoogleAppId(context);
    }

    /**
     * Gives the stored generation only while consent is enabled, and 0 otherwise, so a caller
     * comparing generations treats withdrawn consent like none at all.
     */
    public static long getConsentGeneration(Context context) {
        synchronized (TRACK_LOCK) {
            try {
                return isConsentEnabled(context)
                    ? getConsentPrefs(context).getLong("consent_generation", 0)
                    : 0L;
            } catch (RuntimeException ignored) {
                return 0L;
            }
        }
    }

    public static void setConsent(Context context, boolean enabled) {
        if (!isMainProcess(context)) return;
        // Runs initialize first, so the baseline exists before any choice is stored.
        initialize(context);
        Context safeContext = context.getApplicationContext();
        synchronized (TRACK_LOCK) {
            try {
                SharedPreferences store = getConsentPrefs(safeContext);
                // Asking to enable without an app id stores the choice as disabled.
                boolean effective = enabled && hasGoogleAppId(safeContext);
                long generation = store.getLong("consent_generation", 0L);
                // A change is either a flip of the stored enabled flag or a grant while no
                // positive generation exists yet. For example, a first grant with generation 0
                // counts as changed and moves the generation to 1.
                boolean changed = effective != store.getBoolean("enabled", false)
                    || (effective && generation <= 0L);
                // The choice marker, notice version and timestamp are rewritten on every call,
                // even when nothing changed.
                SharedPreferences.Editor update = store.edit()
                    .putBoolean("choice", true)
                    .putString("notice_version", TRACK_NOTICE_VERSION)
                    .putLong("choice_at_epoch_millis", System.currentTimeMillis());
                boolean counterOverflowed = false;
                if (changed) {
                    // The counter steps by one, e.g. 5 becomes 6. A negative value, or
                    // Long.MAX_VALUE, yields 0 instead of wrapping.
                    long next = generation >= 0L
                        && generation < Long.MAX_VALUE
                        ? generation + 1
                        : 0L;
                    // When the counter cannot advance, consent is forced off, the old generation
                    // is kept, and initializationFailed is latched through counterOverflowed.
                    if (next == 0L) {
                        effective = false;
                        counterOverflowed = true;
                    } else update.putLong("consent_generation", next);
                    // Any change drops every stored operation_ key in the same commit, so no
                    // operation record outlives the consent state it was made under.
                    removeOperationKeys(store, update);
                }
                initializationFailed = !update.putBoolean("enabled", effective).commit()
                    || counterOverflowed;
            } catch (RuntimeException ignored) {
                initializationFailed = true;
            }
        }
        // The follow-up task is queued after the lock is released, whether or not the commit
        // succeeded.
        MeasurementTask update = new MeasurementTask(safeContext, 4);
        try {
            BACKGROUND_EXECUTOR.execute(new QueueCleanupTask(3, update));
        } catch (RuntimeException ignored) {
        }
    }

    public static void updateConsent(Context context) {
        boolean enabled = isConsentEnabled(context);
        FirebaseAnalytics activeAnalytics = analytics;
        if (activeAnalytics == null) {
            // Without consent, Firebase is never started here. A running instance is still updated
            // below, so a withdrawal reaches it.
            if (!enabled) return;
            FirebaseApp app;
            synchronized (TRACK_LOCK) {
                // Under the lock, an existing default app is reused, otherwise one is built from
                // the bundled resources, so two callers cannot both initialize it.
                if (!FirebaseApp.getApps(context).isEmpty()) {
                    app = FirebaseApp.getInstance();
                } else {
                    FirebaseOptions options = FirebaseOptions.fromResource(context);
                    if (options == null) {
                        Log.w("FirebaseApp",
                            "Default FirebaseApp failed to initialize because no default options were found. This usually means that com.google.gms:google-services was not applied to your gradle project.");
                        app = null;
                    } else {
                        app = FirebaseApp.initializeApp(context, options);
                    }
                }
            }
            if (app == null) return;
            activeAnalytics = FirebaseAnalytics.getInstance(context);
            analytics = activeAnalytics;
        }
        // Re-read after the possibly slow setup, so the state pushed is the current one.
        boolean granted = isConsentEnabled(context);
        if (consentGranted != null && consentGranted == granted) return;
        // Collection is switched off while the consent state is applied and
        // switched back on only while consent still holds.
        activeAnalytics.setAnalyticsCollectionEnabled(false);
        activeAnalytics.setConsent(consentMap(granted));
        // Checked again, so consent withdrawn while the map was being applied never turns
        // collection back on.
        if (granted && isConsentEnabled(context)) {
            activeAnalytics.setAnalyticsCollectionEnabled(true);
        }
        consentGranted = granted;
    }

    /**
     * Removals go into the caller's editor and take effect only when the caller commits it. The
     * key set comes from a snapshot taken through getAll.
     */
    public static void removeOperationKeys(
        SharedPreferences store,
        SharedPreferences.Editor update) {
        for (String key : store.getAll().keySet()) {
            if (key.startsWith("operation_")) {
                update.remove(key);
            }
        }
    }

    /**
     * The main process is the one whose name equals the package name. Android P and later read the
     * name directly. Older versions look up this pid among the running processes, and no match
     * yields false.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) return false;
        try {
            String process;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                process = Application.getProcessName();
            } else {
                process = null;
                ActivityManager activityManager = context.getSystemService(ActivityManager.class);
                List<ActivityManager.RunningAppProcessInfo> processes =
                    activityManager == null ? null : activityManager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo item : processes) {
                        if (item.pid == android.os.Process.myPid()) {
                            process = item.processName;
                            break;
                        }
                    }
                }
            }
            return context.getPackageName().equals(process);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void recordFirstConnection(Context context, String type) {
        // Any other connection type is ignored before any process or store work.
        if (!"lan".equals(type)
            && !"windows".equals(type)) return;
        if (!isMainProcess(context)) return;
        initialize(context);
        Context safeContext = context.getApplicationContext();
        long generation;
        boolean emit = false;
        synchronized (TRACK_LOCK) {
            try {
                SharedPreferences store = getConsentPrefs(safeContext);
                generation = store.getLong("consent_generation", 0L);
                // Active consent needs a positive generation as well as the enabled checks, so a
                // grant that overflowed the counter cannot emit.
                boolean activeConsent = generation > 0L
                    && isConsentEnabled(safeContext);
                boolean consentAppReady = hasGoogleAppId(safeContext);
                boolean actualAttempt = "lan".equals(type)
                    || "windows".equals(type);
                // The flag is set on the first connection whether or not consent is active. For
                // example, with consent off, the flag becomes true, the claim is stored as false,
                // no event is sent, and later connections emit nothing either.
                if (actualAttempt && !store.getBoolean(TRACK_FIRST_CONNECTION, false)) {
                    boolean claim = activeConsent && consentAppReady;
                    // An event is emitted only when the commit succeeded and the claim was true,
                    // so a failed write never produces an event.
                    emit = store.edit()
                        .putBoolean(TRACK_FIRST_CONNECTION, true)
                        .putBoolean("first_connection_claimed", claim)
                        .commit()
                        && claim;
                }
            } catch (RuntimeException ignored) {
                return;
            }
        }
        if (!emit) return;
        Bundle params = new Bundle();
        params.putString("connection_type", type);
        // The task carries the generation read under the lock, together with the event name and
        // connection type.
        DeferredEventTask log = new DeferredEventTask(
            generation,
            safeContext,
            "qri_first_connection",
            params);
        try {
            BACKGROUND_EXECUTOR.execute(new QueueCleanupTask(3, log));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Accepts only lowercase-hex UUID-shaped ids; anything else, including uppercase, gives null.
     * The result is operation_ followed by the 64 hex digits of the id's SHA-256 digest.
     */
    public static String operationKeyFor(String jobId) {
        if (jobId == null || !jobId.matches(
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                jobId.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("operation_");
            for (byte value : hash) {
                // The unsigned shift and mask give correct digits for negative bytes. Byte 0xAB
                // becomes int 0xFFFFFFAB; shifting by 4 and masking with 15 gives 10, written as
                // a, and the low nibble gives b.
                key.append(Character.forDigit((value >>> 4) & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
            }
            return key.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static SharedPreferences getConsentPrefs(Context context) {
        return context.getSharedPreferences(TRACK_STORE, Context.MODE_PRIVATE);
    }

    private static Map<ConsentType, ConsentStatus> consentMap(boolean enabled) {
        Map<ConsentType, ConsentStatus> mappedConsent =
            new EnumMap<>(ConsentType.class);
        // Every consent type starts out denied, so any type not granted below stays denied.
        for (ConsentType type : ConsentType.values())
            mappedConsent.put(type, ConsentStatus.DENIED);
        if (enabled) {
            mappedConsent.put(
                ConsentType.ANALYTICS_STORAGE,
                ConsentStatus.GRANTED);
            mappedConsent.put(
                ConsentType.AD_STORAGE,
                ConsentStatus.GRANTED);
            mappedConsent.put(
                ConsentType.AD_USER_DATA,
                ConsentStatus.GRANTED);
        }
        return mappedConsent;
    }
}
