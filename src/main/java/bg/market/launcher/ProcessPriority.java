package bg.market.launcher;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Locale;

/**
 * Raises a process to ABOVE_NORMAL_PRIORITY_CLASS on Windows by opening its process handle and
 * calling Kernel32 SetPriorityClass. Does nothing on other systems or when
 * {@code launcher.raisePriority=false}. Any failure is logged and reported as {@code false}, never thrown.
 */
final class ProcessPriority {

    /** Windows access right required by SetPriorityClass. */
    static final int PROCESS_SET_INFORMATION = 0x0200;

    /** Windows priority class value for ABOVE_NORMAL_PRIORITY_CLASS. */
    static final int ABOVE_NORMAL_PRIORITY_CLASS = 0x00008000;

    // Just the kernel32 calls needed, bound through JNA.
    interface Kernel32 extends Library {
        Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);
        boolean SetPriorityClass(Pointer processHandle, int priorityClass);
        boolean CloseHandle(Pointer handle);
    }

    private ProcessPriority() {}

    /**
     * Windows-only, best-effort. Returns true only if the priority was actually raised.
     */
    static boolean aboveNormal(long pid) {
        // Checked before anything touches JNA, so on other systems the native library is never
        // loaded.
        if (!System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows")) return false;
        // Unset means on. Any value other than "true", in any letter case, turns raising off.
        if (!Boolean.parseBoolean(System.getProperty("launcher.raisePriority", "true"))) return false;
        try {
            // Loading inside the try means a missing JNA or kernel32 ends in the catch and returns
            // false, not in an error escaping.
            Kernel32 k = Native.load("kernel32", Kernel32.class);
            Pointer handle = k.OpenProcess(PROCESS_SET_INFORMATION, false, (int) pid);
            // Null means the process is gone or access was refused; there is no handle to close.
            if (handle == null) return false;
            try {
                return k.SetPriorityClass(handle, ABOVE_NORMAL_PRIORITY_CLASS);
            } finally {
                // Runs whether SetPriorityClass succeeded, failed or threw, so the handle is
                // released on every path.
                k.CloseHandle(handle);
            }
        } catch (Throwable t) {
            // JNA missing or not loadable, access denied, etc.
            Launcher.log("Could not raise the priority of process " + pid + ": " + t);
            return false;
        }
    }
}
