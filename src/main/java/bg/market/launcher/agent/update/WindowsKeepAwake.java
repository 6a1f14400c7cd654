package bg.market.launcher.agent.update;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Locale;

/**
 * Keeps the computer awake during the update itself (Windows).
 *
 * If the PC goes to sleep while the update runs, the update ends in an error.
 * Therefore the process asks the system for an "execution state": the Windows computer stays
 * awake ({@code ES_SYSTEM_REQUIRED}) and the display is still allowed to turn itself off
 * on its own ({@code ES_DISPLAY_REQUIRED} is not set — we only do not allow going to sleep).
 *
 * The call is thread-bound: it is sent from the thread that performs the update
 * (via JNA), and on release it is reset only from the same thread.
 * On non-Windows systems it does nothing (it returns an empty release).
 */
public final class WindowsKeepAwake implements UpdateApplier.KeepAwake {

    /** Keep the state until the next call (we do not depend on one refresh). */
    static final int ES_CONTINUOUS = 0x80000000;

    /** The system must not go to sleep while the execution state is set. */
    static final int ES_SYSTEM_REQUIRED = 0x00000001;

    /** kernel32!SetThreadExecutionState via JNA. */
    interface Kernel32 extends Library {
        int SetThreadExecutionState(int flags);
    }

    @Override
    public UpdateApplier.Held hold() {
        // A missing os.name reads as empty and takes the no-op path.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return () -> {
            };
        }
        // Throwable is caught because a missing native library surfaces as an Error, not an
        // Exception.
        try {
            Kernel32 kernel = Native.load("kernel32", Kernel32.class);
            // The flags combine to 0x80000001. A return of 0 means the call failed, so there is
            // nothing to release.
            if (kernel.SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED) == 0) {
                return () -> {
                };
            }
            // The execution state belongs to this thread, so only this thread can clear it. A
            // release from any other thread does nothing.
            Thread holder = Thread.currentThread();
            return () -> {
                if (Thread.currentThread() == holder) {
                    // ES_CONTINUOUS alone clears the requirement — the standard idle state.
                    kernel.SetThreadExecutionState(ES_CONTINUOUS);
                }
            };
        } catch (Throwable unavailable) {
            System.out.println("[update] the PC cannot be kept awake during the update: " + unavailable);
            return () -> {
            };
        }
    }
}
