/*
 * Drives MigrationLint.lint, which compares a before and an after snapshot of migrations and Java
 * sources for a release version and returns findings, the refused subset and a rollback floor. The
 * first test builds both snapshots from two commits of a real git repository in a temp folder, so
 * it needs git on the path. The other tests build snapshots straight from maps of path to text.
 * Together they show which changes to released migrations, stored enum constants and REST
 * endpoints are refused.
 */
package bg.market.launcher.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationLintTest {

    /**
     * Repository-relative paths; findings name files by these paths, or by an api: key for
     * endpoints.
     */
    private static final String DIR = "shop/src/main/resources/db/migration/";
    private static final String ORDER = "shop/src/main/java/bg/shop/Order.java";
    private static final String API = "shop/src/main/java/bg/shop/OrderController.java";

    @TempDir
    Path repo;

    @Test
    void twoRevisionsOfARepository() throws Exception {
        // Written and committed before any other file, so V1 is already part of HEAD~1.
        write(DIR + "V1__orders.sql", "CREATE TABLE orders (id bigint PRIMARY KEY, note text);\n");
        // The repository is created in the temp folder itself, after the first file is in place.
        git("init", "-q");
        commit("v1");
        // A data-only UPDATE in a new migration; it ends up as the only refused file.
        write(DIR + "V2__fill.sql", "UPDATE orders SET note = 'x';\n");
        // The marker line makes this DROP a CONTRACT finding instead of a refusal and sets the
        // rollback floor to 1.5.0.
        write(DIR + "V3__drop.sql", "-- market:contract since=1.5.0\nALTER TABLE orders DROP COLUMN note;\n");
        // An added column and a partial unique index are additive, so V4 must produce no finding
        // at all.
        write(DIR + "V4__code.sql", "ALTER TABLE orders ADD COLUMN code text;\n"
                + "CREATE UNIQUE INDEX orders_code ON orders (code) WHERE code IS NOT NULL;\n");
        commit("v2");

        // The markers file is never created in this repository, so the marker comes only from the
        // migration's own first line.
        MigrationLint.Result result = MigrationLint.lint("2.0.0",
                MigrationLint.atRevision(repo, "HEAD~1"), MigrationLint.atRevision(repo, "HEAD"),
                MigrationLint.readMarkers(repo.resolve("tools/migration-markers.txt")));

        assertEquals(List.of(DIR + "V2__fill.sql"), result.refused().stream().map(MigrationLint.Finding::file).toList());
        assertTrue(result.findings().stream().anyMatch(f -> f.file().equals(DIR + "V3__drop.sql")
                && f.verdict() == MigrationLint.Verdict.CONTRACT), result.findings().toString());
        assertEquals("1.5.0", result.rollbackFloor());
        assertTrue(result.findings().stream().noneMatch(f -> f.file().equals(DIR + "V4__code.sql")),
                result.findings().toString());
    }

    @Test
    void releasedMigrationsStayAsTheShopsAppliedThem() {
        // Before: V1, V2 and V5 released. After: V1's text changed, V2 gone, V5 unchanged, and a
        // new V3 numbered below the released V5.
        var before = snapshot(Map.of(DIR + "V1__a.sql", "CREATE TABLE a (id int);", DIR + "V2__b.sql", "CREATE TABLE b (id int);",
                DIR + "V5__c.sql", "CREATE TABLE c (id int);"), Map.of());
        var after = snapshot(Map.of(DIR + "V1__a.sql", "CREATE TABLE a (id bigint);", DIR + "V5__c.sql", "CREATE TABLE c (id int);",
                DIR + "V3__d.sql", "CREATE TABLE d (id int);"), Map.of());
        var rules = MigrationLint.lint("2.0.0", before, after, Map.of()).refused().stream()
                .map(f -> f.file() + " " + f.rule()).toList();
        assertTrue(rules.contains(DIR + "V1__a.sql released migration changed"), rules.toString());
        assertTrue(rules.contains(DIR + "V2__b.sql released migration removed"), rules.toString());
        // Only that V3 is refused is checked, not by which rule.
        assertTrue(rules.stream().anyMatch(r -> r.startsWith(DIR + "V3__d.sql")), rules.toString());
    }

    @Test
    void aNewStoredConstantWrittenInTheSameReleaseIsRefused() {
        // The enum is stored by name through @Enumerated(EnumType.STRING).
        String before = "package bg.shop;\nclass Order {\n  @Enumerated(EnumType.STRING) Status status;\n"
                + "  enum Status { NEW, PAID }\n  void pay() { status = Status.PAID; }\n}\n";
        // The same release both adds SENT and assigns it in a new method, which is the case the
        // lint refuses.
        String after = before.replace("NEW, PAID }", "NEW, PAID, SENT }").replace("void pay()", "void send() { status = Status.SENT; }\n  void pay()");
        var refused = MigrationLint.lint("2.0.0", snapshot(Map.of(), Map.of(ORDER, before)),
                snapshot(Map.of(), Map.of(ORDER, after)), Map.of()).refused();
        assertEquals(List.of("new constant written in the release that adds it"),
                refused.stream().map(MigrationLint.Finding::rule).toList());
    }

    @Test
    void aRemovedEndpointIsRefused() {
        // The class-level /orders combines with GET /{id} and a bare POST to give two endpoints.
        String before = "package bg.shop;\n@RestController\n@RequestMapping(\"/orders\")\nclass OrderController {\n"
                + "  @GetMapping(\"/{id}\") Object one(@PathVariable long id) { return null; }\n"
                + "  @PostMapping Object add(@RequestBody Object o) { return null; }\n}\n";
        // Dropping add() removes POST /orders while GET /orders/{id} stays.
        String after = before.replace("  @PostMapping Object add(@RequestBody Object o) { return null; }\n", "");
        var refused = MigrationLint.lint("2.0.0", snapshot(Map.of(), Map.of(API, before)),
                snapshot(Map.of(), Map.of(API, after)), Map.of()).refused();
        assertEquals(1, refused.size(), refused.toString());
        // Endpoint findings carry a file value of the form api:METHOD:path.
        assertTrue(refused.get(0).file().startsWith("api:POST:/orders"), refused.toString());
    }

    private static MigrationLint.Snapshot snapshot(Map<String, String> migrations, Map<String, String> sources) {
        return new MigrationLint.Snapshot(migrations, sources);
    }

    private void write(String path, String text) throws IOException {
        Path file = repo.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private void commit(String message) throws Exception {
        git("add", "-A");
        // The identity is given per command, so commits work where no global git user is set.
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", message);
    }

    private void git(String... args) throws Exception {
        var command = new java.util.ArrayList<>(List.of("git", "-C", repo.toString()));
        command.addAll(List.of(args));
        // Git's output goes to the test console, and any nonzero exit fails the test at once.
        Process p = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, p.waitFor());
    }
}
