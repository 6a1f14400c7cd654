package bg.market.launcher;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/**
 * Keeps part of the processes the launcher runs resident in memory by setting a hard
 * minimum working set ({@code SetProcessWorkingSetSizeEx} with
 * {@code QUOTA_LIMITS_HARDWS_MIN_ENABLE}) on the services and on the till client's JVM.
 *
 * <p>Whatever is asked is scaled down so that it never takes more than a fixed cut of the
 * machine's physical memory (see {@link #amounts}).
 *
 * <p>Best effort throughout: no-op off Windows, and when the process is not there or
 * Windows refuses, the launcher carries on without the reservation.
 */
final class MemoryReserve {

    /**
     * What is asked for the services and for the till client's JVM, unless
     * {@code launcher.reserve.servicesMb} and {@code launcher.reserve.tillMb} say otherwise.
     * Both are scaled down together by {@link #amounts}.
     */
    static final long SERVICES_MB = 2350L;
    static final long TILL_MB = 375L;

    /** What must never be handed to the reservations. */
    static final long KEEP_FOR_WINDOWS_MB = 3072L;

    private MemoryReserve() {
    }

    record Amounts(long servicesMb, long tillMb) {
    }

    private static final long MB = 1024L * 1024;

    /**
     * The asked amounts of resident memory, scaled down in proportion so that together they
     * take no more than half of the machine and leave {@link #KEEP_FOR_WINDOWS_MB} free.
     * Nothing is reserved when nothing is asked or nothing fits.
     */
    static Amounts amounts(long totalPhysicalMb, long askedServicesMb, long askedTillMb) {
        // A negative ask counts as zero, here and in both results below.
        long asked = Math.max(0L, askedServicesMb) + Math.max(0L, askedTillMb);
        // The pool is the smaller of "all but 3072 MB" and half the machine. On 8192 MB that is
        // min(5120, 4096) = 4096. On 4096 MB it is min(1024, 2048) = 1024.
        long available = Math.min(totalPhysicalMb - KEEP_FOR_WINDOWS_MB, totalPhysicalMb / 2);
        // A total of 0 (no extended bean) or any machine up to 3072 MB gives a pool of 0 or less,
        // so nothing is reserved.
        if (asked == 0L || available <= 0L) {
            return new Amounts(0L, 0L);
        }
        // When the default 2350 + 375 = 2725 MB fits, as on 8192 MB, the asks are returned
        // unchanged.
        if (asked <= available) {
            return new Amounts(Math.max(0L, askedServicesMb), Math.max(0L, askedTillMb));
        }
        // Scaled in proportion and rounded down, so the sum never exceeds the pool. On 4096 MB:
        // 2350 * 1024 / 2725 = 883 and 375 * 1024 / 2725 = 140, which is 1023 of 1024.
        return new Amounts(Math.max(0L, askedServicesMb) * available / asked,
                Math.max(0L, askedTillMb) * available / asked);
    }

    /**
     * The amounts for this machine's physical memory. Without the extended operating system
     * bean the total counts as 0, and nothing is reserved.
     */
    static Amounts forThisMachine() {
        long totalMb = 0L;
        // Only the com.sun.management bean reports total memory. Any other bean leaves the total
        // at 0.
        OperatingSystemMXBean operatingSystem = ManagementFactory.getOperatingSystemMXBean()
                instanceof OperatingSystemMXBean extended ? extended : null;
        if (operatingSystem != null) {
            // Bytes to whole MB, rounded down.
            totalMb = operatingSystem.getTotalMemorySize() / MB;
        }
        // The properties are read on every call. A value that is not a number falls back to the
        // default.
        return amounts(totalMb,
                Long.getLong("launcher.reserve.servicesMb", SERVICES_MB),
                Long.getLong("launcher.reserve.tillMb", TILL_MB));
    }

    /** Pins the minimum working set of the services for this machine's RAM on Windows. */
    static boolean services(long pid) {
        // The amount is worked out again for each process, from the machine and the properties as
        // they are now.
        return applyLogged(pid, forThisMachine().servicesMb(), "the services");
    }

    /** Pins the minimum working set of the till client's JVM for this machine's RAM on Windows. */
    static boolean till(long pid) {
        return applyLogged(pid, forThisMachine().tillMb(), "the till");
    }

    private static boolean applyLogged(long pid, long mb, String what) {
        // Checked before apply so that nothing is logged when nothing is asked or off Windows.
        if (mb <= 0 || !windows()) {
            return false;
        }
        boolean set = apply(pid, mb);
        Launcher.log(set
                ? "Windows keeps " + mb + " MB of " + what + " resident (process " + pid + ")"
                : "Could not reserve " + mb + " MB for " + what + " (process " + pid + ", Windows error "
                        + Native.getLastError() + ") - it runs as before");
        return set;
    }

    /**
     * Sets {@code megabytes} as the hard minimum working set of the process, with a maximum
     * of the minimum plus 256 MB that is not enforced, and reports whether Windows accepted
     * it. Best effort: reports {@code false} when it could not.
     */
    static boolean apply(long pid, long megabytes) {
        if (megabytes <= 0 || !windows()) {
            return false;
        }
        try {
            Kernel32 kernel32 = Native.load("kernel32", Kernel32.class);
            // PROCESS_SET_QUOTA is what SetProcessWorkingSetSizeEx needs. Windows process ids are
            // 32-bit, so the cast to int is what OpenProcess takes.
            Pointer process = kernel32.OpenProcess(PROCESS_SET_QUOTA | PROCESS_QUERY_LIMITED_INFORMATION,
                    false, (int) pid);
            // Null when the process has gone or access was refused.
            if (process == null) {
                return false;
            }
            try {
                // MB to bytes. For 883 MB the minimum is 925,892,608 bytes and the maximum is 883
                // + 256 = 1139 MB. Because of QUOTA_LIMITS_HARDWS_MAX_DISABLE, only the minimum is
                // held to.
                return kernel32.SetProcessWorkingSetSizeEx(process,
                        megabytes * MB, (megabytes + 256) * MB,
                        QUOTA_LIMITS_HARDWS_MIN_ENABLE | QUOTA_LIMITS_HARDWS_MAX_DISABLE);
            } finally {
                // The handle is closed whether or not Windows accepted the limits.
                kernel32.CloseHandle(process);
            }
        } catch (Throwable t) {
            Launcher.log("Could not set the memory floor of process " + pid + ": " + t);
            return false;
        }
    }

    /**
     * The limits currently set on the process's working set, or {@code null} when this
     * machine is not Windows or the limits cannot be read.
     */
    static Floor read(long pid) {
        if (!windows()) {
            return null;
        }
        try {
            Kernel32 kernel32 = Native.load("kernel32", Kernel32.class);
            // Reading needs only the limited query right, not PROCESS_SET_QUOTA.
            Pointer process = kernel32.OpenProcess(PROCESS_QUERY_LIMITED_INFORMATION, false, (int) pid);
            if (process == null) {
                return null;
            }
            try {
                LongByReference minimum = new LongByReference();
                LongByReference maximum = new LongByReference();
                IntByReference flags = new IntByReference();
                return kernel32.GetProcessWorkingSetSizeEx(process, minimum, maximum, flags)
                        ? new Floor(minimum.getValue(), maximum.getValue(), flags.getValue())
                        : null;
            } finally {
                kernel32.CloseHandle(process);
            }
        } catch (Throwable t) {
            // Unlike apply, a failed read is not logged.
            return null;
        }
    }

    record Floor(long minBytes, long maxBytes, int flags) {
        /** Whether Windows holds to the minimum ({@code QUOTA_LIMITS_HARDWS_MIN_ENABLE} is set). */
        boolean hardMinimum() {
            return (flags & QUOTA_LIMITS_HARDWS_MIN_ENABLE) != 0;
        }
    }

    private static boolean windows() {
        // A missing os.name counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Windows access rights and working-set flags, passed to kernel32 as they are.
     */
    static final int PROCESS_SET_QUOTA = 0x0100;
    static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x1000;
    static final int QUOTA_LIMITS_HARDWS_MIN_ENABLE = 0x1;
    static final int QUOTA_LIMITS_HARDWS_MAX_DISABLE = 0x8;

    /**
     * JNA binds each method to the kernel32 export of the same name, so the names must stay
     * exactly as they are.
     */
    interface Kernel32 extends Library {
        Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);

        boolean SetProcessWorkingSetSizeEx(Pointer process, long minimumBytes, long maximumBytes, int flags);

        boolean GetProcessWorkingSetSizeEx(Pointer process, LongByReference minimum, LongByReference maximum, IntByReference flags);

        boolean CloseHandle(Pointer handle);
    }
}
