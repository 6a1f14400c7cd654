package bg.market.launcher;

/**
 * Failure while preparing the environment the launcher starts.
 */
public final class EnvironmentStartException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The cause stays attached for the stack trace.
     */
    public EnvironmentStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
