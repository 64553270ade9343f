package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Measurement consent: stored, and handed to analytics only where the app has a google_app_id. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /** The app as a build with a Firebase app id would be (the shipped app has none). */
    static Context withAppId(Context base) {
        Resources real = base.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override public int getIdentifier(String name, String type, String pkg) {
                return "google_app_id".equals(name) ? 0x7f0dffff : real.getIdentifier(name, type, pkg);
            }

            @Override public String getString(int id) {
                return id == 0x7f0dffff ? "1:123:android:abc" : real.getString(id);
            }
        };
        return new ContextWrapper(base) {
            @Override public Resources getResources() { return resources; }
            @Override public Context getApplicationContext() { return this; }
        };
    }

    static void settle() throws Exception {
        AdsConsent.BACKGROUND_EXECUTOR.submit(() -> { }).get();
    }

    @Test
    public void choiceIsStoredAndReachesAnalyticsOnlyWithAnAppId() throws Exception {
        // A fresh process: measurement state is static.
        AdsConsent.appContext = null;
        AdsConsent.analytics = null;
        AdsConsent.consentGranted = null;
        AdsConsent.initializationFailed = false;
        Context shipped = RuntimeEnvironment.getApplication();
        // The shipped app has no google_app_id: no consent row, and a "yes" keeps measurement off.
        assertFalse(AdsConsent.hasGoogleAppId(shipped));
        assertFalse(AdsConsent.canShowPrompt(shipped));
        AdsConsent.setConsent(shipped, true);
        settle();
        assertTrue(AdsConsent.getConsentPrefs(shipped).getBoolean("choice", false));
        assertFalse(AdsConsent.isConsentEnabled(shipped));
        assertEquals(null, AdsConsent.analytics);

        Context app = withAppId(shipped);
        AdsConsent.setConsent(app, true);
        settle();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals(Boolean.TRUE, analytics.collectionEnabled);
        assertEquals(ConsentStatus.GRANTED, analytics.consent.get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.DENIED, analytics.consent.get(ConsentType.AD_PERSONALIZATION));
        AdsConsent.setConsent(app, false);
        settle();
        assertEquals(Boolean.FALSE, analytics.collectionEnabled);
        assertEquals(ConsentStatus.DENIED, analytics.consent.get(ConsentType.ANALYTICS_STORAGE));
        assertFalse(AdsConsent.canShowPrompt(app));
    }
}
