package app.printing;

/**
 * The one setting for the app's server. The code's placeholder hosts all stand for this origin;
 * a run points it elsewhere (e.g. http://127.0.0.1:PORT) with the system property
 * print.server.origin, and the relay with print.server.relay (by default derived from the origin
 * when the origin is set, else the code's relay URL).
 */
public final class ServerConfig {
    public static final String DEFAULT_ORIGIN = "https://print.example";
    public static final String DEFAULT_RELAY_URL = "wss://relay.example/v1/relay";

    private ServerConfig() {
    }

    public static String origin() {
        return System.getProperty("print.server.origin", DEFAULT_ORIGIN);
    }

    public static String relayUrl() {
        String origin = System.getProperty("print.server.origin");
        return System.getProperty("print.server.relay", origin == null ? DEFAULT_RELAY_URL
                : origin.replaceFirst("^http", "ws") + "/v1/relay");
    }
}
