package bg.market.launcher.agent;

import bg.market.boot.Signatures;
import bg.market.boot.SignedManifest;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Классификация отличий между манифестами релиза и проверки того, затрагивает ли пакет
 * серверные файлы или запущенное ядро лаунчера.
 */
public final class ReleaseDiff {

    private ReleaseDiff() {
    }

    /**
     * Серверные файлы: всё под {@code services/} и {@code config-repo/}, а также {@code service-host.jar}.
     */
    static boolean isServicesFile(String path) {
        return path.startsWith("services/") || path.startsWith("config-repo/") || path.equals("service-host.jar");
    }

    /** Класс отличия пути, см. {@link ReleaseDiff#kindOf}. */
    public enum Kind {
        /** {@code services/**}, {@code config-repo/**} и {@code service-host.jar}. */
        SERVICES,
        /** {@code launcher-core.jar} и {@code launcher.jar}. */
        CORE,
        /** {@code desktop-app.jar}. */
        DESKTOP,
        /** {@code runtime/**}. */
        RUNTIME,
        /** {@code pgsql/**}. */
        PGSQL,
        /** {@code bin/**}, {@code drivers/**} и {@code .exe}/{@code .dll} в корне. */
        HELPERS,
        /** {@code start.properties}. */
        STUB_PROTOCOL,
        /** Всё прочее. */
        OTHER
    }

    /**
     * Класс отличия пути либо {@code null} для {@code version.txt} и {@code notes.txt}.
     */
    static Kind kindOf(String path) {
        // Backslashes are normalized so that `a\b` and `a/b` fall into the same class.
        final String p = path.replace('\\', '/');
        if (p.equals("version.txt") || p.equals("notes.txt")) {
            return null; // описание обновления, по нему диф не считают
        }
        if (isServicesFile(p)) {
            return Kind.SERVICES;
        }
        if (p.equals("launcher-core.jar") || p.equals("launcher.jar")) {
            return Kind.CORE;
        }
        if (p.equals("desktop-app.jar")) {
            return Kind.DESKTOP;
        }
        if (p.startsWith("runtime/")) {
            return Kind.RUNTIME;
        }
        if (p.startsWith("pgsql/")) {
            return Kind.PGSQL;
        }
        // The `&&` binds tighter than `||`, so the `.exe`/`.dll` test applies only to root files
        // with no `/`. A path like `lib/x.dll` falls through to OTHER.
        if (p.startsWith("bin/") || p.startsWith("drivers/")
                || !p.contains("/") && (p.endsWith(".exe") || p.endsWith(".dll"))) {
            return Kind.HELPERS;
        }
        return p.equals("start.properties") ? Kind.STUB_PROTOCOL : Kind.OTHER;
    }

    /**
     * Классы путей, записи которых в двух манифестах различаются. Пустое множество — отличий нет.
     */
    static EnumSet<Kind> kinds(Map<String, SignedManifest.Entry> running, Map<String, SignedManifest.Entry> next) {
        final EnumSet<Kind> found = EnumSet.noneOf(Kind.class);
        // This is the sorted union of both key sets, so removed and added paths are both checked.
        final TreeSet<String> paths = new TreeSet<>(running.keySet());
        paths.addAll(next.keySet());
        for (var path : paths) {
            final Kind kind = kindOf(path);
            // A path present in only one manifest compares an entry with `null` and counts as a
            // difference.
            if (kind != null && !Objects.equals(running.get(path), next.get(path))) {
                found.add(kind);
            }
        }
        return found;
    }

    /** Требуют полной остановки: изменения runtime или PostgreSQL. */
    static boolean fullStop(Set<Kind> kinds) {
        return kinds.contains(Kind.RUNTIME) || kinds.contains(Kind.PGSQL);
    }

    /**
     * Отличаются ли серверные файлы пакета в {@code bundle} от активного слота {@code current/}. Пути без
     * записи в манифесте сверяются с установленными файлами. Если манифест активного слота не читается,
     * считается, что отличаются.
     */
    static boolean servicesChange(AppLayout layout, Path bundle, List<String> keys) throws IOException {
        final var want = servicesFiles(SignedManifest.read(bundle, keys));
        final Map<String, SignedManifest.Entry> now;
        try {
            // With no active slot, `now` is empty and every path on that side falls back to the
            // installed file.
            now = layout.current().isPresent()
                    ? servicesFiles(SignedManifest.read(layout.current().get(), keys)) : Map.of();
        } catch (IOException unsure) {
            // An unreadable bundle manifest is not caught here. That `IOException` from the read above
            // propagates to the caller.
            return true; // состояние активного слота неизвестно — считаем, что изменения есть
        }
        final var disk = new Installed(layout.appRoot());
        // The union covers installed files, the active manifest and the bundle manifest. A path
        // absent from both manifests falls back to disk on both sides and compares equal. A path
        // listed on only one side is compared against the installed file.
        final var names = new TreeSet<>(disk.paths());
        names.addAll(now.keySet());
        names.addAll(want.keySet());
        for (var name : names) {
            // Sizes are compared for every path before any hashing, so one size mismatch returns
            // without reading file contents. Missing files count as -1.
            if (size(name, now, disk) != size(name, want, disk)) {
                return true; // сначала по размеру, без хэширования
            }
        }
        // затем по sha-256
        for (var name : names) {
            final var a = sha(name, now, disk);
            final var b = sha(name, want, disk);
            // A `null` hash means the file is missing. Two missing files are equal, and missing
            // against present is a change.
            if (a == null ? b != null : !a.equals(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Отличается ли {@code launcher-core.jar} пакета от запущенного {@code runningCore}.
     */
    static boolean coreChanges(Path bundle, Path runningCore, List<String> keys) throws IOException {
        final var bundleCore = SignedManifest.read(bundle, keys).files().get("launcher-core.jar");
        // If the bundle carries no core or no running core is given, this reports no change.
        if (bundleCore == null || runningCore == null) {
            return false; // нечего сравнивать
        }
        // A running core that is not a regular file counts as changed. Sizes are compared first so
        // hashing is skipped on a mismatch.
        if (!Files.isRegularFile(runningCore) || Files.size(runningCore) != bundleCore.size()) {
            return true;
        }
        return !bundleCore.sha256().equals(Signatures.sha256(runningCore));
    }

    /** Только серверные записи манифеста, в порядке путей. */
    private static Map<String, SignedManifest.Entry> servicesFiles(SignedManifest manifest) {
        // `TreeMap` keeps the entries ordered by path.
        final Map<String, SignedManifest.Entry> result = new TreeMap<>();
        manifest.files().forEach((path, entry) -> {
            if (isServicesFile(path)) {
                result.put(path, entry);
            }
        });
        return result;
    }

    /** Размер из манифеста, а без записи — установленного файла ({@code -1}, если его нет). */
    private static long size(String path, Map<String, SignedManifest.Entry> signed, Installed disk)
            throws IOException {
        final var known = signed.get(path);
        return known != null ? known.size() : disk.size(path);
    }

    /** sha из манифеста, а без записи — установленного файла ({@code null}, если его нет). */
    private static String sha(String path, Map<String, SignedManifest.Entry> signed, Installed disk)
            throws IOException {
        final var known = signed.get(path);
        return known != null ? known.sha256() : disk.sha(path);
    }

    /**
     * Установленные серверные файлы в {@code appRoot}: {@code services/**}, {@code config-repo/*.yml} и
     * {@code service-host.jar}. sha считается лениво и кэшируется.
     */
    private static final class Installed {

        private final Path appRoot;
        private final Map<String, String> sha = new HashMap<>();

        Installed(Path appRoot) {
            this.appRoot = appRoot;
        }

        TreeSet<String> paths() throws IOException {
            final var paths = new TreeSet<String>();
            listRecursive(paths, "services");
            // Only `*.yml` directly in `config-repo/` are listed from disk. Deeper `config-repo/`
            // files enter the comparison only through manifest entries.
            list(paths, "config-repo", "*.yml"); // только верхний уровень config-repo/
            if (Files.isRegularFile(appRoot.resolve("service-host.jar"))) {
                paths.add("service-host.jar");
            }
            return paths;
        }

        long size(String path) throws IOException {
            final Path file = appRoot.resolve(path);
            return Files.isRegularFile(file) ? Files.size(file) : -1L;
        }

        String sha(String path) throws IOException {
            final Path file = appRoot.resolve(path);
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // Only present files get a hash. Since `now` and `want` may both fall back to disk for
            // one path, the cache avoids hashing it twice.
            String value = sha.get(path);
            if (value == null) {
                sha.put(path, value = Signatures.sha256(file));
            }
            return value;
        }

        private void list(TreeSet<String> paths, String dir, String glob) throws IOException {
            final Path path = appRoot.resolve(dir);
            if (!Files.isDirectory(path)) {
                return;
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(path, glob)) {
                for (var file : files) {
                    paths.add(dir + "/" + file.getFileName());
                }
            }
        }

        private void listRecursive(TreeSet<String> paths, String dir) throws IOException {
            final Path path = appRoot.resolve(dir);
            if (!Files.isDirectory(path)) {
                return;
            }
            try (var stream = Files.walk(path)) {
                stream.filter(Files::isRegularFile).forEach(file ->
                        paths.add(dir + "/" + path.relativize(file).toString().replace('\\', '/')));
            }
        }
    }
}
