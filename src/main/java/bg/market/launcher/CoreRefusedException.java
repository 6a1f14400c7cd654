package bg.market.launcher;

/**
 * Thrown when the core refuses to run; the message carries its reason.
 */
public final class CoreRefusedException extends RuntimeException {

    /**
     * This exception is unchecked, so it passes up through callers without being declared.
     */
    public CoreRefusedException(String reason) {
        super(reason);
    }
}
