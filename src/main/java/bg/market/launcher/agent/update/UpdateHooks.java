package bg.market.launcher.agent.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.util.function.Consumer;

/**
 * Test hooks of the update path: the schedule clock, the clock jump file,
 * the free-space override and a pause at a journal step. Each is read from
 * a system property.
 */
public final class UpdateHooks{

    /** {@code agent.clock}: an ISO date-time offsetting the schedule clock. */
    public static final String CLOCK = "agent.clock";
    /**
     * {@code agent.clockJumpFile}: a file with a number of minutes added to a
     * dated clock, re-read at most once a second.
     */
    public static final String CLOCK_JUMP = "agent.clockJumpFile";
    /**
     * {@code agent.update.pauseAt}: a journal state name; the update pauses
     * there until the process is stopped.
     */
    public static final String PAUSE_AT = "agent.update.pauseAt";
    /**
     * {@code agent.update.freeMb}: free megabytes the disk guard sees instead
     * of the real figure.
     */
    public static final String FREE_MB = "agent.update.freeMb";

    /** The shop's time zone for the schedule clock. */
    public static final ZoneId SHOP_ZONE = ZoneId.of("Europe/Sofia");

    private UpdateHooks(){}

    /**
     * The disk figure seen through {@code agent.update.freeMb}, read when
     * called. Without it the real figure passes through untouched.
     */
    public static DiskGuard.FreeSpace freeSpace(DiskGuard.FreeSpace real){
        var raw = System.getProperty(FREE_MB);
        if(raw == null || raw.isBlank())return real;
        try{
            // Worked example: "512" becomes 512 × 1,048,576 = 536,870,912 bytes.
            long bytes = Long.parseLong(raw.strip()) * DiskGuard.MB;
            System.err.println("[update] " + FREE_MB + "=" + raw + " - the disk guard sees " + raw + " MB free");
            // The returned figure ignores the volume, so every volume reports the same free space.
            return volume -> bytes;
        }catch(NumberFormatException malformed){
            return real; // malformed: the real figure
        }
    }

    /**
     * The schedule clock: the real clock in the shop zone, shifted by
     * {@code agent.clock} and, with it, moved forward by the minutes in
     * {@code agent.clockJumpFile}. A malformed {@code agent.clock} warns on
     * stderr and the real clock is used.
     */
    public static Clock clock(){
        return clock(System.getProperty(CLOCK), System.getProperty(CLOCK_JUMP), Clock.system(SHOP_ZONE));
    }

    static Clock clock(String spec, String jumpFile, Clock base){
        var dated = clock(spec, base);
        // Identity with base means agent.clock was absent or malformed, so the jump file counts
        // only alongside a valid agent.clock.
        return dated == base || jumpFile == null || jumpFile.isBlank() ? dated
                : new Jumping(dated, Path.of(jumpFile.strip()), System::nanoTime);
    }

    /**
     * A clock moved forward by the minutes written in a file, re-read at
     * most once a second. A missing or malformed file means no jump.
     */
    static final class Jumping extends Clock{
        private final Clock base;
        private final Path file;
        private final java.util.function.LongSupplier nanos;
        // Volatile: instant() may be called from several threads.
        private volatile Duration jump = Duration.ZERO;
        private volatile long readAt;
        private volatile boolean read;

        Jumping(Clock base, Path file, java.util.function.LongSupplier nanos){
            this.base = base;
            this.file = file;
            this.nanos = nanos;
        }

        @Override public ZoneId getZone(){ return base.getZone(); }
        @Override public Clock withZone(ZoneId zone){ return new Jumping(base.withZone(zone), file, nanos); }
        @Override public java.time.Instant instant(){
            long now = nanos.getAsLong();
            // nanoTime is used so wall-clock changes do not affect the one-second reread; read
            // forces a reread on the first call. Two threads may both reread at once, and each
            // gets the file's current value.
            if(!read || now - readAt >= 1_000_000_000L){
                jump = minutesIn(file);
                readAt = now;
                read = true;
            }
            return base.instant().plus(jump);
        }

        private static Duration minutesIn(Path file){
            try{
                // A file holding "90" moves the clock 90 minutes forward; a negative number moves
                // it back.
                return Duration.ofMinutes(Long.parseLong(Files.readString(file, java.nio.charset.StandardCharsets.UTF_8).strip()));
            }catch(IOException | RuntimeException missingOrGarbage){
                return Duration.ZERO;
            }
        }
    }

    static Clock clock(String spec, Clock base){
        if(spec == null || spec.isBlank())return base;
        java.time.Instant at;
        try{
            at = java.time.OffsetDateTime.parse(spec.strip()).toInstant();
        }catch(java.time.format.DateTimeParseException offsetless){
            try{
                // A value without an offset is taken in the base clock's zone, which is SHOP_ZONE
                // when it comes from clock().
                at = java.time.LocalDateTime.parse(spec.strip()).atZone(base.getZone()).toInstant();
            }catch(java.time.format.DateTimeParseException malformed){
                System.err.println("[update] " + CLOCK + "=" + spec + " is not a date-time - the real clock is used");
                return base;
            }
        }
        // The offset is fixed once, so the clock starts at the given time and then runs at real
        // speed.
        return Clock.offset(base, Duration.between(base.instant(), at));
    }

    /** The pause hook: pauses when the journal reaches the named state. */
    public static Consumer<UpdateJournal.State> pauseHook(){
        return step -> pauseIfAsked(step, System.getProperty(PAUSE_AT));
    }

    /** Whether the named step is the hook's subject; a null hook never is. */
    static boolean asked(UpdateJournal.State step, String property){
        // The match ignores case and surrounding spaces; a null property never matches.
        return property != null && property.strip().toUpperCase(java.util.Locale.ROOT).equals(step.name());
    }

    /** Sleeps until the process is stopped. */
    private static void pauseIfAsked(UpdateJournal.State step, String property){
        if(!asked(step, property))return;
        System.err.println("[update] paused at " + step + " (" + PAUSE_AT + ") - waiting to be stopped");
        try{
            // Blocks the thread that reported the step. An interrupt ends the pause and restores
            // the interrupt flag.
            Thread.sleep(Long.MAX_VALUE);
        }catch(InterruptedException interrupted){
            Thread.currentThread().interrupt();
        }
    }

}
