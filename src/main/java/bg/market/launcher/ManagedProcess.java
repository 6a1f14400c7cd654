package bg.market.launcher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** One java process, started by the launcher or adopted after a takeover. The child's output is redirected to its own
 *  log file - it does not touch the launcher console. */
final class ManagedProcess {

    private final ServiceSpec spec;
    private final ProcessHandle handle;
    private final boolean adopted;
    /** The file holding the host's control record, or null when the process is not controlled. */
    private final Path controlFile;
    private final String controlToken;

    private ManagedProcess(ServiceSpec spec, ProcessHandle handle, boolean adopted, Path controlFile, String controlToken) {
        this.spec = spec;
        this.handle = handle;
        this.adopted = adopted;
        this.controlFile = controlFile;
        this.controlToken = controlToken;
    }

    static ManagedProcess start(ServiceSpec spec, Path workingDirectory, Path logDir) throws IOException {
        return start(spec, workingDirectory, logDir, List.of());
    }

    static ManagedProcess start(ServiceSpec spec, Path workingDirectory, Path logDir, List<String> programArgs)
            throws IOException {
        Path logFile = logDir.resolve(spec.name() + ".log");
        // Keep the service's log from growing without bound.
        LogRotation.rotateIfLarge(logFile);
        List<String> command = command(spec, programArgs);
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workingDirectory.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));
        // Every service writes its timing into one shared directory.
        builder.environment().put("MARKET_TIMING_DIR", timingDir(logDir).toString());
        builder.environment().putAll(spec.env());
        ProcessHandle started = builder.start().toHandle();
        // Priority and the memory reserve are applied after the start, so the child runs briefly
        // with default settings.
        ProcessPriority.aboveNormal(started.pid());
        // Only the services process gets a memory reserve.
        if ("services".equals(spec.name())) MemoryReserve.services(started.pid());
        // Processes started here have no control file. Only withControl adds one.
        return new ManagedProcess(spec, started, false, null, null);
    }

    /** The directory every service writes its timing to. Absolute, so it does not depend on a service's working
     *  directory. */
    static Path timingDir(Path logDir) {
        return logDir.toAbsolutePath().resolve("timing");
    }

    /** The full command. Package-level so the argument list can be built without starting a process. */
    static List<String> command(ServiceSpec spec, List<String> programArgs) {
        List<String> command = new ArrayList<>();
        command.add(javaExecutable().toString());
        command.addAll(spec.jvmArgs());
        command.add("-jar");
        command.add(spec.jar().toAbsolutePath().toString());
        command.addAll(programArgs);
        return command;
    }

    /** A process the dead launcher left running, taken over without starting anything. */
    static ManagedProcess adopt(ServiceSpec spec, ProcessHandle handle, Path controlFile, String controlToken) {
        return new ManagedProcess(spec, handle, true, controlFile, controlToken);
    }

    /** The same process, controllable through {@code controlFile} with {@code controlToken}. */
    ManagedProcess withControl(Path controlFile, String controlToken) {
        // This returns a new instance on the same handle and leaves this one unchanged. Callers
        // must keep the returned object.
        return new ManagedProcess(spec, handle, adopted, controlFile, controlToken);
    }

    static Path javaExecutable() {
        // The child uses the launcher's own runtime, through the Windows executable name.
        return Path.of(System.getProperty("java.home"), "bin", "java.exe");
    }

    ServiceSpec spec() { return spec; }
    long pid() { return handle.pid(); }
    boolean adopted() { return adopted; }
    boolean isAlive() { return handle.isAlive(); }

    /** The control record, or empty. It must name this very pid and carry this process's token. */
    Optional<HostRecord> control() {
        if (controlFile == null) return Optional.empty(); // no control file: nothing to speak to
        // Both pid and token must match, so a leftover record from an earlier host gives empty.
        return HostRecord.read(controlFile)
                .filter(record -> record.pid() == handle.pid() && record.token().equals(controlToken));
    }

    /** Stops in order: the host's own shutdown first, given {@code launcher.hostStopSeconds} (90); then a plain
     *  destroy, and force when that did not end it within ten seconds. */
    void stop() {
        if (!handle.isAlive()) return;
        Optional<HostRecord> control = control();
        // If there is no record, or the stop request fails, the process goes straight to destroy.
        // The worst case with defaults is 90 + 10 + 10 seconds.
        if (control.isPresent() && control.get().requestStop(5000)) {
            int seconds = Integer.getInteger("launcher.hostStopSeconds", 90);
            if (waitForExit(seconds)) return;
            Launcher.log(spec.name() + " did not stop in order within " + seconds + "s - ending it.");
        }
        handle.destroy();
        if (!waitForExit(10)) {
            handle.destroyForcibly();
            waitForExit(10);
        }
    }

    private boolean waitForExit(int seconds) {
        try {
            handle.onExit().get(seconds, java.util.concurrent.TimeUnit.SECONDS);
            return true;
        } catch (java.util.concurrent.TimeoutException e) {
            // isAlive is checked again in case the process exited right at the deadline.
            return !handle.isAlive();
        } catch (java.util.concurrent.ExecutionException e) {
            return !handle.isAlive();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return !handle.isAlive();
        }
    }
}
