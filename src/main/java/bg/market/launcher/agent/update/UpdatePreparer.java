package bg.market.launcher.agent.update;

import bg.market.launcher.agent.OverlayCheck;
import bg.market.launcher.agent.TrustedKeys;
import bg.market.launcher.agent.UpdateAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Supplier;

/**
 * Puts a new version into its own folder {@code overlayRoot/version/}, beside
 * the running one, after checking the signature of its manifest, the package
 * against the manifest and the unpacked files against the signed file list.
 * A version already prepared and intact is not unpacked again.
 */
public final class UpdatePreparer {

    /**
     * Prepares the host for a version. A failure here is reported as a layout
     * problem, not a refusal.
     */
    @FunctionalInterface
    public interface HostPrepare {
        /**
         * Prepare the host for the provided version
         *
         * @param version version
         * @throws Exception on failure
         */
        void prepare(String version) throws Exception;
    }

    /**
     * A version refused because it is not signed by a trusted key or does not
     * match what was signed.
     */
    public static final class Refused extends IOException {
        /**
         * Initialize new instance
         *
         * @param message message
         */
        public Refused(String message) {
            super(message);
        }
    }

    /**
     * Result of a successful prepare
     *
     * @param version version
     * @param dir directory where placed
     * @param alreadyPrepared was already prepared
     * @param layoutProblem the host's problem with the version, if any
     */
    public record Result(String version, Path dir, boolean alreadyPrepared, String layoutProblem) { }

    private final Path overlayRoot;
    private final Supplier<List<String>> keys;
    private final HostPrepare host;

    /**
     * Creates new instance
     *
     * @param overlayRoot folder holding the version folders
     * @param host        host preparation step
     */
    public UpdatePreparer(Path overlayRoot, HostPrepare host) {
        this(overlayRoot, TrustedKeys::release, host);
    }

    /**
     * Same, with its own source of trusted keys.
     *
     * @param overlayRoot folder holding the version folders
     * @param keys        trusted keys
     * @param host        host preparation step
     */
    public UpdatePreparer(Path overlayRoot, Supplier<List<String>> keys, HostPrepare host) {
        this.overlayRoot = overlayRoot;
        this.keys = keys;
        this.host = host;
    }

    /**
     * Folder of a version
     *
     * @param version version
     * @return path
     */
    public Path dir(String version) {
        return overlayRoot.resolve(version);
    }

    /**
     * Where the files of a version come from.
     */
    public interface Source {

        /**
         * Checks the source against the signed manifest.
         *
         * @param version version
         * @param manifest manifest instance
         */
        void check(String version, ReleaseManifest manifest) throws IOException;

        /**
         * Fills the given folder with the version's files.
         *
         * @param into folder
         */
        void fill(Path into) throws IOException;

        /**
         * A downloaded zip, checked by the SHA-256 in the manifest.
         *
         * @param zip zip file
         * @return source instance
         */
        static Source zip(Path zip) {
            // The zip is checked against its manifest hash before unpacking. A manifest without a
            // hash fails here too. The hex is compared without regard to case.
            return new Source() {
                @Override
                public void check(String version, ReleaseManifest manifest) throws IOException {
                    if (manifest.sha256() == null || !UpdateAgent.sha256(zip).equalsIgnoreCase(manifest.sha256())) {
                        throw new IOException("Пакетът на версия " + version
                                + " е променен след свалянето - сваля се отново.");
                    }
                }

                @Override
                public void fill(Path into) throws IOException {
                    UpdateAgent.unzip(zip, into);
                }
            };
        }
    }

    /**
     * Prepares a version from a downloaded zip ({@link #prepare(String, Source, String, String)}).
     */
    public Result prepare(String version, Path zip, String manifestText, String signature) throws IOException {
        return prepare(version, Source.zip(zip), manifestText, signature);
    }

    /**
     * Prepares a version at the lowest thread priority, then lets the host
     * prepare for it.
     */
    public Result prepare(String version, Source source, String manifestText, String signature) throws IOException {
        // The lower priority lasts only for this call. It is put back in the finally block, even
        // when the version is refused.
        Thread self = Thread.currentThread();
        int priority = self.getPriority();
        self.setPriority(Thread.MIN_PRIORITY);
        try {
            Path target = unpackAndCheck(version, source, manifestText, signature);
            // Null from unpackAndCheck means the folder was already there and intact. The folder
            // path is still reported.
            boolean already = target == null;
            Path dir = dir(version);
            // A host failure does not refuse the version; it is reported with the result.
            String layoutProblem = null;
            // The host step runs even for a version that was already prepared.
            try {
                host.prepare(version);
            } catch (Exception e) {
                // Some exceptions carry no message; their toString() is used instead.
                layoutProblem = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            return new Result(version, dir, already, layoutProblem);
        } finally {
            self.setPriority(priority);
        }
    }

    /**
     * Checks and unpacks a version into its folder. Returns the folder, or null
     * if the version was already there and intact.
     */
    private Path unpackAndCheck(String version, Source source,
            String manifestText, String signature) throws IOException {
        // The signature is checked before the manifest is even parsed, and a null signature is
        // refused. Refused marks a version as rejected. A plain IOException means it may be tried
        // again later.
        if (signature == null || !TrustedKeys.verify(keys.get(), manifestText, signature)) {
            throw new Refused("Версия " + version + " не е подписана от доставчика - не се подготвя.");
        }
        ReleaseManifest manifest = ReleaseManifest.parse(manifestText);
        // A manifest signed for one version is never accepted under another name.
        if (!version.equals(manifest.version())) {
            throw new Refused("Подписаният manifest е за версия " + manifest.version()
                    + ", не за " + version + ".");
        }
        // The source is checked before the version folder is touched. A hash mismatch is a plain
        // IOException, so the package is downloaded again.
        source.check(version, manifest);
        Path target = dir(version);
        // An existing folder gets the same check as a new one. If it cannot be read now, it is
        // left as it is.
        if (Files.isDirectory(target)) {
            OverlayCheck.Finding there = OverlayCheck.check(target, version, keys.get());
            if (there.ok()) {
                // Already prepared and intact.
                OverlayCheck.markChecked(overlayRoot, target);
                return null;
            }
            if (there.unreadable()) {
                throw new IOException("Версия " + version + " не може да се провери сега (" + there.problem()
                        + ") - по-късно.");
            }
            // Otherwise the folder is replaced below.
        }
        // The files are unpacked into a sibling folder, so the version folder is only ever
        // replaced by a tree that has passed the check. Leftovers from an earlier stopped run are
        // deleted first.
        Path temp = overlayRoot.resolve(version + ".preparing");
        Cleanup.deleteTree(temp);
        Files.createDirectories(temp);
        source.fill(temp);
        // The signed manifest and its signature go in beside the files.
        Files.writeString(temp.resolve("manifest.json"), manifestText, StandardCharsets.UTF_8);
        // The signature is stored stripped of surrounding whitespace, in ASCII.
        Files.writeString(temp.resolve("manifest.sig"), signature.strip(),
                StandardCharsets.US_ASCII);
        OverlayCheck.Finding finding = OverlayCheck.check(temp, version, keys.get());
        if (!finding.ok()) {
            // The temporary folder goes on any failed check. A check that cannot be read now is an
            // IOException to retry; a mismatch is a refusal.
            Cleanup.deleteTree(temp);
            if (finding.unreadable()) {
                throw new IOException("Версия " + version + " не може да се провери сега (" + finding.problem()
                        + ") - по-късно.");
            }
            throw new Refused("Версия " + version + " не съвпада с подписания си списък на файловете: "
                    + finding.problem());
        }
        // A stop between this delete and the move leaves no version folder, so the next prepare
        // unpacks again. The move stays within overlayRoot.
        Cleanup.deleteTree(target);
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        OverlayCheck.markChecked(overlayRoot, target);
        return target;
    }

    /** Checks a prepared version folder again. */
    public OverlayCheck.Finding reverify(String version) {
        // The check is run against the keys supplied at this moment.
        return OverlayCheck.check(dir(version), version, keys.get());
    }
}
