package app.printing;

/** The subscription terms (primary) and privacy (secondary) links of the Premium dialog. */
public final class LinkSet {
    public final String primaryUrl;
    public final String secondaryUrl;

    public LinkSet(String primaryUrl, String secondaryUrl) {
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
    }
}
