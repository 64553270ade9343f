/*
 * Localizes UI text for the app. The Application subclass records the app context and drops the
 * cached localized Resources whenever the configuration changes. Static helpers resolve the UI
 * language and translate text through that cache. The language comes from the platform per-app
 * locale when a LocaleManager exists on API 33+, otherwise from a private preference, then from
 * the system locale list, and finally "en". setLanguage persists a choice and clears the cache so
 * the next lookup rebuilds it for the new language.
 */
package ro.solvador.print;

import app.printing.AdsConsent;
import app.printing.TransferNotifier;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** UI localization with per-app locale where supported, plus explicit in-app switching. */
public final class L10n extends Application {
    /**
     * Preference file and key for the chosen language; setLanguage writes them on every API level,
     * but currentLanguage reads them only when no LocaleManager path applies.
     */
    private static final String PREFS = "qri_language";
    private static final String KEY = "language";
    /**
     * The empty code means follow the system; index i here pairs with index i in languageNames.
     */
    public static final String[] languageCodes = {
            "", "ro", "en", "fr", "it", "es", "pt", "hu", "bg", "cs", "de", "pl", "da", "sv", "ru"
    };
    public static final String[] languageNames = {
            "", "Română", "English", "Français", "Italiano", "Español",
            "Português", "Magyar", "Български", "Čeština", "Deutsch", "Polski",
            "Dansk", "Svenska", "Русский"
    };
    /**
     * Maps source text to its resolved string resource id, with 0 meaning no matching resource;
     * resource ids don't vary by locale, so entries stay valid after a language change.
     */
    public static final ConcurrentHashMap<String, Integer> stringIdCache = new ConcurrentHashMap<>();

    /**
     * Set in onCreate; until then t and plural return their fallbacks instead of touching
     * resources.
     */
    public static volatile Context appContext;
    /**
     * Built lazily by localizedResources and reset to null by onCreate, onConfigurationChanged and
     * setLanguage.
     */
    public static volatile Resources localizedResources;

    @Override public final void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        localizedResources = null;
        AdsConsent.initialize(this);
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new configuration can change the effective language, so the next lookup must rebuild
        // the localized Resources.
        localizedResources = null;
        Context queueContext = TransferNotifier.appContext;
        // Skipped when TransferNotifier has not recorded a context yet.
        if (queueContext != null) TransferNotifier.startWorker(queueContext);
    }

    /**
     * Translates source text through a string resource named "qri_" plus the first
     * six bytes of the text's SHA-256 digest in hex; falls back to the text itself.
     */
    public static String t(String s) {
        Context base = appContext;
        // Null text comes back as null; before onCreate the text comes back untranslated.
        if (base == null || s == null) return s;
        Resources res = localizedResources(base);
        Integer cached = stringIdCache.get(s);
        if (cached == null) {
            try {
                // The key is "qri_" plus 12 lowercase hex digits; each nibble is formatted
                // separately, so a byte 0x0A becomes "0a" rather than "a".
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(s.getBytes(StandardCharsets.UTF_8));
                StringBuilder key = new StringBuilder("qri_");
                for (int i = 0; i < 6; i++) {
                    key.append(Character.forDigit((digest[i] >>> 4) & 0x0F, 16));
                    key.append(Character.forDigit(digest[i] & 0x0F, 16));
                }
                // The id is looked up on the base resources since ids are shared across locales; a
                // miss returns 0, which is cached too so the text is not hashed again.
                cached = base.getResources().getIdentifier(
                        key.toString(), "string", base.getPackageName());
                stringIdCache.put(s, cached);
            } catch (Exception e) {
                // On failure nothing is cached, so the next call tries again.
                return s;
            }
        }
        return cached != 0 ? res.getString(cached) : s;
    }

    public static String translate(String s) { return t(s); }
    public static String tr(String s) { return t(s); }
    public static String f(String s) { return t(s); }
    public static String format(String s) { return t(s); }
    public static String getPlural(String singular, int quantityResId, int n) { return plural(singular, quantityResId, n); }

    public static String plural(String singular, int quantityResId, int n) {
        Context base = appContext;
        // Without a context the count is prefixed directly, e.g. n=3 and "x" give "3x".
        if (base == null) return n + singular;
        // n is passed twice: once to choose the plural form, once as the format argument.
        return localizedResources(base).getQuantityString(quantityResId, n, n);
    }

    public static String currentLanguage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                LocaleList locales = manager.getApplicationLocales();
                // Only the first app locale counts; if it is unsupported the result is "" (follow
                // the system) and the stored preference is not consulted.
                String language = locales.isEmpty() ? "" : locales.get(0).getLanguage();
                if (Arrays.asList(languageCodes).contains(language)) return language;
                return "";
            }
        }
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "");
        return Arrays.asList(languageCodes).contains(stored) ? stored : "";
    }

    public static String getSavedLanguage(Context context) { return currentLanguage(context); }
    public static String resolveLanguage(Context context) { return effectiveLanguage(context); }
    public static String languageTag(Context context) { return effectiveLanguage(context); }

    public static String effectiveLanguage(Context context) {
        String explicit = currentLanguage(context);
        // For example, a system list of [nl, de] yields "de" because nl is not a supported code;
        // with no supported entry the result is "en".
        if (!explicit.isEmpty()) return explicit;
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) {
            String language = locales.get(i).getLanguage();
            if (!language.isEmpty() && Arrays.asList(languageCodes).contains(language))
                return language;
        }
        return "en";
    }

    public static void setLanguage(Context context, String language) {
        // The empty code is accepted and means return to the system language.
        if (!Arrays.asList(languageCodes).contains(language))
            throw new IllegalArgumentException("Unsupported UI language");
        // commit writes synchronously, so a failed save throws before the cache or the platform
        // locale is touched.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, language).commit()) {
            throw new IllegalStateException("Could not save UI language");
        }
        localizedResources = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null)
                manager.setApplicationLocales(LocaleList.forLanguageTags(language));
        }
    }

    public static void setUiLanguage(Context context, String language) { setLanguage(context, language); }

    public static Resources localizedResources(Context context) {
        // Double-checked locking: the volatile read serves the fast path, and the lock makes
        // concurrent first callers share one instance.
        Resources current = localizedResources;
        if (current != null) return current;
        synchronized (L10n.class) {
            Resources created = localizedResources;
            if (created == null) {
                // The context is used only to build the instance; later callers receive the same
                // Resources whatever context they pass.
                created = createLocalizedContext(context).getResources();
                localizedResources = created;
            }
            return created;
        }
    }

    public static Context createLocalizedContext(Context context) {
        // The configuration is copied so the caller's context keeps its own.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(effectiveLanguage(context)));
        return context.createConfigurationContext(config);
    }
}
