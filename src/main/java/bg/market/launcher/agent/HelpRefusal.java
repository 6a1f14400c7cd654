/*
 * An unchecked exception that carries the HTTP status to answer with. A null message is stored as
 * an empty string.
 */
package bg.market.launcher.agent;

/** A help request refused with an HTTP status and a message for the person. */
public final class HelpRefusal extends RuntimeException {

    private final int status;

    public HelpRefusal(int status, String message) {
        super(message == null ? "" : message);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
