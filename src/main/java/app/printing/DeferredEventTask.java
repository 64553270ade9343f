package app.printing;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

/** Posts one deferred analytics or transfer-status callback. */
public final class DeferredEventTask implements Runnable {
	/** The two mutually exclusive task variants. */
	public final int kind;
	/** Context or owning discovery instance. */
	public final Object target;
	/** Event name or transfer callback. */
	public final Object callback;
	/** Event parameters or transfer result. */
	public final Object params;
	/** Consent generation for an analytics event, or discovery generation. */
	public final long time;

    /** Builds an analytics event that is logged only while consent is unchanged. */
	public DeferredEventTask(
			final long time,
			final Context context,
			final String eventName,
			final Bundle params) {
		this.kind = 0;
		this.time = time;
		this.target = context;
		this.callback = eventName;
		this.params = params;
	}

    /** Builds a transfer callback that runs only while the discovery is current. */
	public DeferredEventTask(
			final LanDiscovery discovery,
			final long generation,
			final TransferCallback callback,
			final JSONObject result) {
		this.kind = 1;
		this.target = discovery;
		this.time = generation;
		this.callback = callback;
		this.params = result;
	}

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
            // The event is dropped if consent changed after the task was created.
            if (!Checks.isSameJob(time, AdsConsent.getConsentGeneration((Context) target))) return;
            AdsConsent.updateConsent((Context) target);
            FirebaseAnalytics analytics = AdsConsent.analytics;
            // Checked again because updateConsent may itself change the consent generation.
            if (analytics != null && Checks.isSameJob(time, AdsConsent.getConsentGeneration((Context) target))) {
                analytics.logEvent((String) callback, (Bundle) params);
            }
                break;
            }
            default: {
            LanDiscovery discovery = (LanDiscovery) target;
            // The generation is read under the discovery's lock, but the callback runs outside it.
            // A discovery that became stale in between still gets this one result.
            synchronized (discovery) {
                if (!discovery.isCurrent(time)) return;
            }
            ((TransferCallback) callback).onResult((JSONObject) params);
                break;
            }
        }
    }
}
