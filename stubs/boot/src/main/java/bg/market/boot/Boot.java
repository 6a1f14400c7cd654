package bg.market.boot;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * STAND-IN for the boot shim of an installed copy, {@code launcher.jar} (the real one is not in this
 * repository). It does only the shim's part that the launcher core's code calls for:
 * <ul>
 *   <li>chooses the core: {@code <agent dir>/app/<core.txt>/launcher-core.jar} when core.txt names a
 *       folder that holds one, else the installed {@code launcher-core.jar} beside this jar;</li>
 *   <li>starts it with the JVM's own {@code java.exe}, the options and program arguments it was given,
 *       plus {@code -Dlauncher.supervised=true}, {@code -Dlauncher.core.jar=<chosen jar>} and, for a core
 *       from {@code agent/app/<v>/}, {@code -Dlauncher.core.version=<v>} and
 *       {@code -Dlauncher.core.overlay=true}; its output is passed on;</li>
 *   <li>when the core ends with 75 (the hand-over) starts the chosen core again, re-reading core.txt;
 *       any other exit code is its own. Stopped itself, it stops the running core and waits for it.</li>
 * </ul>
 */
public final class Boot {

    /** Launcher.EXIT_HANDOVER: the services and postgres are left running for the next core. */
    private static final int EXIT_HANDOVER = 75;

    private static volatile Process core;
    private static volatile boolean stopping;

    private Boot() {
    }

    public static void main(String[] args) throws Exception {
        Path installed = Path.of(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("launcher-core.jar");
        // The data folder as the packaged core finds it (Launcher.dataRoot, DataRoots.pick): the old
        // name whenever it exists, else the new one.
        Path programData = Path.of(System.getenv().getOrDefault("ProgramData", "C:/ProgramData"));
        Path dataRoot = Files.exists(programData.resolve("MarketManagementSystem"))
                ? programData.resolve("MarketManagementSystem") : programData.resolve("CTRL36");
        // Agent.agentDir and AppLayout.pointed of the installed core, which this jar's Class-Path names.
        Path agentDir = (Path) Class.forName("bg.market.launcher.agent.Agent")
                .getMethod("agentDir", Path.class).invoke(null, dataRoot);
        Object layout = Class.forName("bg.market.launcher.agent.AppLayout")
                .getConstructor(Path.class, Path.class, boolean.class)
                .newInstance(installed.getParent(), agentDir.resolve("app"), true);
        Method pointed = layout.getClass().getMethod("pointed", String.class);
        Path java = Path.of(System.getProperty("java.home"), "bin", "java.exe");
        List<String> options = ManagementFactory.getRuntimeMXBean().getInputArguments();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopping = true;
            Process running = core;
            if (running != null) {
                running.destroy();
                running.onExit().join();
            }
        }, "boot-stop"));

        while (!stopping) {
            String version = ((Optional<?>) pointed.invoke(layout, "core.txt")).map(String::valueOf).orElse(null);
            Path update = version == null ? null : agentDir.resolve("app").resolve(version).resolve("launcher-core.jar");
            boolean overlay = update != null && Files.isRegularFile(update);
            Path chosen = overlay ? update : installed;

            List<String> command = new ArrayList<>(List.of(java.toString()));
            command.addAll(options);
            command.add("-Dlauncher.supervised=true");
            command.add("-Dlauncher.core.jar=" + chosen);
            if (overlay) {
                command.add("-Dlauncher.core.version=" + version);
                command.add("-Dlauncher.core.overlay=true");
            }
            command.add("-jar");
            command.add(chosen.toString());
            command.addAll(List.of(args));
            core = new ProcessBuilder(command).inheritIO().start();
            int exit = core.waitFor();
            if (exit != EXIT_HANDOVER) {
                System.exit(exit);
            }
        }
    }
}
