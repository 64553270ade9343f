/*
 * Immutable record of a transfer ticket's creation time, set once by the constructor.
 */
package app.printing;

public final class TransferTicket {
        public final long createdAt;
        public TransferTicket(String relay, String session, String peer, String job, String token, long createdAt) {
            this.createdAt = createdAt;
        }
    }
