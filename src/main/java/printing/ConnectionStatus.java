package printing;

/** The computer connection line of the send screen: title, detail, whether it is ready, and whether it warns. */
public final class ConnectionStatus {
    public final String title;
    public final String detail;
    public final boolean ready;
    public final boolean warning;

    public ConnectionStatus(String title, String detail, boolean ready, boolean warning) {
        this.title = title;
        this.detail = detail;
        this.ready = ready;
        this.warning = warning;
    }
}
