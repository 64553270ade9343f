package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Measurement consent: stored, and handed to analytics through the app's google_app_id. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    static void settle() throws Exception {
        AdsConsent.BACKGROUND_EXECUTOR.submit(() -> { }).get();
    }

    @Test
    public void choiceIsStoredAndReachesAnalytics() throws Exception {
        // A fresh process: measurement state is static.
        AdsConsent.appContext = null;
        AdsConsent.analytics = null;
        AdsConsent.consentGranted = null;
        AdsConsent.initializationFailed = false;
        Context app = RuntimeEnvironment.getApplication();
        // The app ships a google_app_id: the consent row shows and the question can be asked.
        assertTrue(AdsConsent.hasGoogleAppId(app));
        assertTrue(AdsConsent.canShowPrompt(app));
        AdsConsent.setConsent(app, true);
        settle();
        assertTrue(AdsConsent.getConsentPrefs(app).getBoolean("choice", false));
        assertTrue(AdsConsent.isConsentEnabled(app));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals(Boolean.TRUE, analytics.collectionEnabled);
        assertEquals(ConsentStatus.GRANTED, analytics.consent.get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.DENIED, analytics.consent.get(ConsentType.AD_PERSONALIZATION));
        AdsConsent.setConsent(app, false);
        settle();
        assertEquals(Boolean.FALSE, analytics.collectionEnabled);
        assertEquals(ConsentStatus.DENIED, analytics.consent.get(ConsentType.ANALYTICS_STORAGE));
        // The settings row can still reopen the question to change the choice.
        assertTrue(AdsConsent.canShowPrompt(app));
    }
}
