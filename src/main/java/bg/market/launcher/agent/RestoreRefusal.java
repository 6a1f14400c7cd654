/*
 * Checked exception that carries an HTTP status and a code for the till beside its message, so a
 * caller has all three to report a refused restore step.
 */
package bg.market.launcher.agent;

/** A restore step refused with an HTTP status, a code for the till and a message. */
public final class RestoreRefusal extends Exception {

    private final int status;
    private final String code;

    public RestoreRefusal(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int status() {
        return status;
    }

    public String code() {
        return code;
    }
}
