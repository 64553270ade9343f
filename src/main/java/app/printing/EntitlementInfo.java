/*
 * Builds a checked view of an installation's plan and monthly page usage from a JSON response. The
 * constructor rejects the whole object by throwing when a required key is missing or a value is
 * outside its allowed set. Only a premium plan whose source is "play" fills the expiry and renewal
 * fields; they are left null for every other plan. The counters go through readCounter, so each
 * one is a whole number from 0 to Integer.MAX_VALUE.
 */
package app.printing;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;

public final class EntitlementInfo {
	public final JSONObject raw;
	public final Instant expiresAt;
	public final int limit;
	public final Boolean autoRenewing;
	public final String installationId;
	public final String month;
	public final String plan;
	public final String source;
	public final String resetAt;
	public final String timezone;
	public final int usedPages;
	public final int reservedPages;
	public final int remainingPages;

	public EntitlementInfo(final JSONObject value) throws JSONException {
		// Round-tripping through a string gives an independent parsed copy, so later changes to
		// the caller's object do not reach raw.
		this.raw = new JSONObject(value.toString());
		final JSONObject installation = this.raw.getJSONObject("installation");
		final JSONObject entitlement = this.raw.getJSONObject("entitlement");
		final JSONObject usage = this.raw.getJSONObject("usage");
		this.installationId = installation.getString("id");
		this.plan = entitlement.getString("plan");
		this.source = entitlement.getString("source");
		// The id must be 1 to 128 characters long, and plan and source must each be one of the
		// listed literals. Any other value fails here with IllegalArgumentException rather than
		// JSONException.
		if (
				this.installationId.isEmpty() ||
						this.installationId.length() > 128 ||
						(!this.plan.equals("free") && !this.plan.equals("premium")) ||
						(
								!this.source.equals("free") &&
								!this.source.equals("admin_grant") &&
								!this.source.equals("play")
						)
		) {
			throw new IllegalArgumentException(L10n.translate("Plan invalid."));
		}
		// The value is discarded; the call only requires the key to exist and hold a boolean, or a
		// JSONException is thrown.
		entitlement.getBoolean("billing_available");
		this.month = usage.getString("month");
		this.timezone = usage.getString("timezone");
		this.resetAt = usage.getString("reset_at");
		if (!this.month.matches("[0-9]{4}-[0-9]{2}") || !this.timezone.equals("Europe/Bucharest")) {
			throw new IllegalArgumentException(L10n.translate("Perioadă invalidă."));
		}
		// The result is discarded; a reset time that is not an ISO-8601 instant throws
		// DateTimeParseException and stops construction.
		Instant.parse(this.resetAt);
		this.limit = readCounter("limit", usage);
		this.usedPages = readCounter("used_pages", usage);
		this.reservedPages = readCounter("reserved_pages", usage);
		this.remainingPages = readCounter("remaining_pages", usage);
		// For expiry and renewal, bad values do not fail construction: an unparseable expires_at
		// or a non-boolean auto_renewing becomes null.
		if (isPremium() && "play".equals(this.source)) {
			final Object expiresAt = entitlement.opt("expires_at");
			final Object autoRenewing = entitlement.opt("auto_renewing");
			Instant parsedExpiresAt = null;
			if (expiresAt instanceof String) {
				try {
					parsedExpiresAt = Instant.parse((String) expiresAt);
				} catch (DateTimeParseException error) {
					parsedExpiresAt = null;
				}
			}
			this.expiresAt = parsedExpiresAt;
			this.autoRenewing = autoRenewing instanceof Boolean ? (Boolean) autoRenewing : null;
		} else {
			this.expiresAt = null;
			this.autoRenewing = null;
		}
	}

	public final boolean isPremium() {
		return "premium".equals(this.plan);
	}

	/** Other name callers use for isPremium(). */
	public final boolean isActive() {
		return isPremium();
	}

	/**
	 * Whether this server-validated entitlement lets quota holds go: only a premium plan does, so
	 * a free plan never releases them.
	 */
	public final boolean isVerified() {
		return isPremium();
	}

	/**
	 * Accepts any JSON number that is finite, non-negative, at most Integer.MAX_VALUE and whole.
	 * For example, 12.0 gives 12, while 12.5, -1 or the string "12" throw
	 * IllegalArgumentException. A missing key throws JSONException from get.
	 */
	public static int readCounter(final String key, final JSONObject value) throws JSONException {
		final Object counter = value.get(key);
		if (!(counter instanceof Number)) {
			throw new IllegalArgumentException(L10n.translate("Contor invalid."));
		}
		final double numericCounter = ((Number) counter).doubleValue();
		if (!Double.isFinite(numericCounter) || numericCounter < 0 || numericCounter > Integer.MAX_VALUE || numericCounter != Math.rint(numericCounter)) {
			throw new IllegalArgumentException(L10n.translate("Contor invalid."));
		}
		return (int) numericCounter;
	}
}
