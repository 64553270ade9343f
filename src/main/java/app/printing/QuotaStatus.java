package app.printing;

/** The free plan's monthly page quota as the plan screen shows it; known is false when it can't be trusted. */
public final class QuotaStatus {
    public final boolean known;
    public final int remaining;
    public final int monthlyLimit;
    /** The part of the monthly pages still free, 0 when the quota is not known. */
    public final float fraction;

    public QuotaStatus(boolean known, int remaining, int limit) {
        this.known = known;
        this.remaining = remaining;
        this.monthlyLimit = limit;
        this.fraction = known && limit > 0 ? remaining / (float) limit : 0f;
    }
}
