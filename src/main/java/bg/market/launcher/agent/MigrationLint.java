package bg.market.launcher.agent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Checks the migrations, stored enum constants and HTTP endpoints a release changes
 * against the previous release: whether the update can run while the shops keep
 * working, which changes have to be marked, and how far back the release can still
 * be rolled.
 */
public final class MigrationLint {

    private MigrationLint() {
    }

    /** What a finding means for the release. */
    public enum Verdict {
        /** The release cannot go out as it is. */
        REFUSED,
        /** A marked contract change: the update runs only in dead time. */
        CONTRACT,
        /** A marked data migration: it is switched only in dead time. */
        DATA,
        /** The release is never rolled back below a version. */
        ROLLBACK_FLOOR,
        /** For information only. */
        NOTE
    }

    /** One finding about one file or symbol. */
    public record Finding(String file, Verdict verdict, String rule, String detail) {

        @Override
        public String toString() {
            // %-14s pads the verdict to the length of ROLLBACK_FLOOR, so columns line up. A null
            // or blank detail adds nothing.
            return String.format("%-14s %s - %s%s", verdict, file, rule,
                    detail == null || detail.isBlank() ? "" : ": " + detail);
        }
    }

    /**
     * The verdict on one release.
     *
     * @param version           the released version
     * @param findings          what the checks found
     * @param zeroDowntime      false when the update needs dead time
     * @param rollbackFloor     the oldest version the release may be rolled back to,
     *                          or {@code null} for any
     * @param migrationsChecked the number of migrations the release adds
     * @param migrations        the versions the release adds, per module and in
     *                          version order
     */
    public record Result(
            String version,
            List<Finding> findings,
            boolean zeroDowntime,
            String rollbackFloor,
            int migrationsChecked,
            Map<String, List<String>> migrations) {

        /** A missing map counts as empty. */
        public Result {
            // A null map becomes an empty one; a given map is kept as it is, not copied.
            migrations = migrations == null ? Map.of() : migrations;
        }

        public Result(String version, List<Finding> findings, boolean zeroDowntime,
                      String rollbackFloor, int migrationsChecked) {
            this(version, findings, zeroDowntime, rollbackFloor, migrationsChecked, Map.of());
        }

        /** Whether no finding refuses the release. */
        public boolean passed() {
            // Only REFUSED fails; CONTRACT, DATA, floor and note findings still pass.
            return findings.stream().noneMatch(f -> f.verdict() == Verdict.REFUSED);
        }

        /** The findings that stop the release. */
        public List<Finding> refused() {
            return findings.stream().filter(f -> f.verdict() == Verdict.REFUSED).toList();
        }
    }

    // ---------------------------------------------------------------- inputs

    /**
     * The migrations and Java sources of one state of the repository.
     *
     * @param migrations path -> content
     * @param sources    path -> content of the Java sources the lint cross-checks
     */
    public record Snapshot(Map<String, String> migrations, Map<String, String> sources) {
        public Snapshot {
            // Map.copyOf makes both maps unmodifiable and throws NullPointerException on a null
            // map, key or value.
            migrations = Map.copyOf(migrations);
            sources = Map.copyOf(sources);
        }
    }

    /**
     * What the operator marked for one file or symbol - in a migration's own comment
     * lines or in {@code tools/migration-markers.txt}.
     *
     * @param contract   accepted as a contract change
     * @param data       accepted as a data migration
     * @param since      the version below which the release is never rolled back
     *                   ({@code null} = the release itself)
     * @param firstWrite an enum constant written for the first time from {@code since}
     * @param notWritten the check took a read of the constant for a write
     */
    public record Marker(boolean contract, boolean data, String since,
                         boolean firstWrite, boolean notWritten) {

        /**
         * Marks read from a migration's own lines carry neither first-write nor not-written.
         */
        public Marker(boolean contract, boolean data, String since) {
            this(contract, data, since, false, false);
        }
    }

    /** A Flyway migration: module, location kind, file name and version. */
    static final Pattern MIGRATION_PATH = Pattern.compile(
            "^([^/]+)/src/main/(?:resources/db/(migration|replication)"
            + "|java/db/(migration))"
            + "/(?:.*/)?(V([0-9]+(?:[._][0-9]+)*)__[^/]+\\.(sql|java))$");
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * since= must start with a digit; market:contract since=2.7.0 gives 2.7.0.
     */
    private static final Pattern CONTRACT_MARK = Pattern.compile(
            "market:contract(?:\\s+since=([0-9][0-9A-Za-z.\\-]*))?");
    private static final Pattern DATA_MARK = Pattern.compile("market:data-migration");
    private static final Pattern FIRST_WRITE_MARK = Pattern.compile("market:first-write");
    private static final Pattern NOT_WRITTEN_MARK = Pattern.compile("market:not-written");

    // ----------------------------------------------------------- the decision

    /**
     * Decides the release.
     *
     * @param version the released version - the default {@code since} of a marker
     * @param before  the state of the previous release
     * @param after   the state the release is built from
     * @param markers the operator's marks, by path or symbol key, as
     *                {@link #readMarkers} reads them
     */
    public static Result lint(String version, Snapshot before, Snapshot after,
                              Map<String, Marker> markers) {
        var findings = new ArrayList<Finding>();
        var zeroDowntime = true;
        var floor = (String) null;

        // A released migration must stay exactly as the shops applied it.
        for (var old : new TreeMap<>(before.migrations()).entrySet()) {
            var path = old.getKey();
            var now = after.migrations().get(path);
            if (now == null) {
                findings.add(new Finding(path, Verdict.REFUSED, "released migration removed",
                        "every shop that applied it would refuse to start (Flyway:"
                                + " applied migration not resolved locally)"));
            } else if (!normalize(now).equals(normalize(old.getValue()))) {
                // Line endings and a BOM do not count as a change.
                findings.add(new Finding(path, Verdict.REFUSED, "released migration changed",
                        "its checksum no longer matches what the shops applied"
                                + " - add a new migration instead"));
            }
        }

        // Two files with one version in one location.
        findings.addAll(duplicateVersions(after.migrations(), before.migrations().keySet()));

        // An added version below the highest released one of its location.
        var added = new TreeMap<String, String>();
        after.migrations().forEach((path, text) -> {
            if (!before.migrations().containsKey(path)) {
                added.put(path, text);
            }
        });
        findings.addAll(outOfOrder(added.keySet(), before.migrations().keySet()));

        // Tables the added migrations create that no released migration made.
        var released = releasedTables(before.migrations());
        var addedBy = new LinkedHashMap<String, Set<String>>();
        for (var path : added.keySet()) {
            if (path.endsWith(".sql")) {
                var own = new LinkedHashSet<>(createdTables(added.get(path)));
                // A name made by a released migration of this location, or of any replication
                // location, is not new even if this script creates it again. Names are upper case
                // without schema or quotes: public."Orders" gives ORDERS.
                own.removeAll(releasedIn(released, location(path)));
                addedBy.computeIfAbsent(location(path), k -> new LinkedHashSet<>())
                        .addAll(own);
            }
        }

        // This pass runs only once addedBy is complete, so a file may alter or index a table that
        // another migration of this release creates in its location. Such a table still counts as
        // new and empty.
        for (var entry : added.entrySet()) {
            var path = entry.getKey();
            var text = entry.getValue();
            var here = markerIn(text);
            // Entries of the markers file are looked up by the migration's path with forward
            // slashes, the form readMarkers stores.
            var there = markers.getOrDefault(path, new Marker(false, false, null));
            var contractMarked = here.contract() || there.contract();
            var dataMarked = here.data() || there.data();
            // A since= in the file's own comments wins over the markers file. The contract and
            // data flags are the OR of both sources.
            var since = here.since() != null ? here.since() : there.since();

            var contract = new ArrayList<String>();
            var data = new ArrayList<String>();
            // Refused whether marked or not.
            var never = new ArrayList<String>();
            // A Java migration is always a data migration, so it passes only with
            // market:data-migration, whatever it does.
            if (path.endsWith(".java")) {
                // A Java migration cannot be checked statement by statement.
                data.add("a Java migration");
            } else {
                // Only the new tables of this file's own location are passed. A table created in
                // another module does not excuse a change here.
                classify(text, addedBy.getOrDefault(location(path), Set.of()),
                        contract, data, never);
            }
            for (var reason : never) {
                findings.add(new Finding(path, Verdict.REFUSED,
                        "never in an automatic release", reason));
            }

            if (!contract.isEmpty()) {
                if (contractMarked) {
                    findings.add(new Finding(path, Verdict.CONTRACT, "contract change (marked)",
                            String.join("; ", contract)));
                    zeroDowntime = false;
                    // The floor only rises. max keeps the later of the current floor and this
                    // mark's since, or of the release version when no since is given.
                    floor = max(floor, since == null ? version : since);
                } else {
                    findings.add(new Finding(path, Verdict.REFUSED, "not expand-only",
                            String.join("; ", contract) + " - the previous version cannot run"
                                    + " on it. If it must be, mark it market:contract since="
                                    + version + ": " + HOW_TO_MARK));
                }
            }
            if (!data.isEmpty()) {
                if (dataMarked) {
                    findings.add(new Finding(path, Verdict.DATA, "data migration (marked)",
                            String.join("; ", data)));
                    zeroDowntime = false;
                } else {
                    findings.add(new Finding(path, Verdict.REFUSED,
                            "data migration without its marker",
                            String.join("; ", data) + " - mark it market:data-migration"
                                    + " (it is then switched only in dead time): "
                                    + HOW_TO_MARK));
                }
            }
            // A marked migration that turned out additive is still treated as marked.
            if (contract.isEmpty() && data.isEmpty() && never.isEmpty()
                    && (contractMarked || dataMarked)) {
                // A mark still costs dead time, and a contract mark still raises the floor, even
                // when no statement needed it.
                zeroDowntime = false;
                if (contractMarked) {
                    floor = max(floor, since == null ? version : since);
                }
                findings.add(new Finding(path, Verdict.NOTE, "marked although additive",
                        "kept as marked"));
            }
        }

        // ------------------------------------------------------------- stored values
        // Stored enums and where the code writes their constants, on each side.
        var enumsBefore = storedEnumInfo(before.sources());
        var enumsAfter = storedEnumInfo(after.sources());
        // Uses are collected on both sides, so a constant written for the first time can be told
        // from one the previous release already wrote.
        var writesBefore = Writes.of(before.sources(), enumsBefore.values());
        var writesAfter = Writes.of(after.sources(), enumsAfter.values());
        for (var entry : new TreeMap<>(enumsAfter).entrySet()) {
            var now = entry.getValue();
            var then = enumsBefore.get(entry.getKey());
            // An enum missing from the previous side is not compared: new, newly stored, or keyed
            // differently because its file was renamed.
            if (then == null) {
                // Nothing stored before to compare with.
                continue;
            }
            var grown = new LinkedHashSet<>(now.constants());
            grown.removeAll(then.constants());
            var removed = new LinkedHashSet<>(then.constants());
            removed.removeAll(now.constants());

            var newWithoutValue = new ArrayList<String>();
            for (var value : grown) {
                // Marker keys join the stored enum's key and the constant, e.g.
                // enum:shop:OrderStatus.PAID. An enum Status nested in Order.java gives
                // enum:shop:Order.Status.PAID.
                var marked = markers.get("enum:" + entry.getKey() + "." + value);
                // A not-written mark turns a found use into no write. The constant then takes the
                // two-phase path and only pins the floor to this version.
                var written = writesAfter.writes(now, value) && (marked == null || !marked.notWritten());
                if (!written) {
                    // Readable from this release, written only from a later one.
                    newWithoutValue.add(value);
                } else if (marked != null && marked.contract()) {
                    findings.add(new Finding("enum " + entry.getKey(), Verdict.CONTRACT,
                            "new constant written at once (marked)",
                            value + " - written in the release that adds it: only in dead"
                                    + " time, never rolled back below it"));
                    zeroDowntime = false;
                    floor = max(floor, marked.since() == null ? version : marked.since());
                } else {
                    findings.add(new Finding("enum " + entry.getKey(), Verdict.REFUSED,
                            "new constant written in the release that adds it",
                            value + " is written here (" + writesAfter.where(now, value)
                                    + ") - an older till, and a peer of the same shop"
                                    + " until it updates, cannot even load a row"
                                    + " with it. Two phases: add it in this release"
                                    + " without writing it, write it from the next"
                                    + " one. If it must be at once, mark it in"
                                    + " tools/migration-markers.txt: enum:"
                                    + entry.getKey() + "." + value
                                    + " market:contract since=" + version
                                    + " (or market:not-written when the check took"
                                    + " a read for a write)"));
                }
            }

            // Any number of new unwritten constants pins the floor to this release once.
            if (!newWithoutValue.isEmpty()) {
                findings.add(new Finding("enum " + entry.getKey(), Verdict.ROLLBACK_FLOOR,
                        "new constant in " + now.kind(),
                        String.join(", ", newWithoutValue)
                                + " - readable from this release, written only from a"
                                + " later one (two phases); this release is never rolled"
                                + " back below " + version
                                + ", so the code that reads it stays"));
                floor = max(floor, version);
            }
            // A known constant that the previous release never wrote.
            for (var value : now.constants()) {
                // Only constants present on both sides are checked here. Added ones were handled
                // above, and removed ones follow below.
                if (grown.contains(value) || !then.constants().contains(value)) {
                    continue;
                }
                var marked = markers.get("enum:" + entry.getKey() + "." + value);
                if (marked != null && marked.notWritten()) {
                    // marked as only read
                } else if (writesAfter.writes(now, value) && !writesBefore.writes(then, value)) {
                    // The previous release knew the constant but never used it outside comparisons
                    // and case labels, so rows with it start here.
                    findings.add(new Finding("enum " + entry.getKey(), Verdict.ROLLBACK_FLOOR,
                            "constant written for the first time",
                            value + " (" + writesAfter.where(now, value)
                                    + ") - rows with it appear from this release, so"
                                    + " it is never rolled back below " + version));
                    floor = max(floor, version);
                }
            }
            if (!removed.isEmpty()) {
                // Rows holding a removed constant can no longer be read.
                var override = markers.get("enum:" + entry.getKey());
                // The removal mark is keyed by the enum alone, e.g. enum:shop:OrderStatus, and
                // covers every constant removed from it.
                if (override != null && override.contract()) {
                    findings.add(new Finding("enum " + entry.getKey(), Verdict.CONTRACT,
                            "constant removed (marked)", String.join(", ", removed)));
                    zeroDowntime = false;
                    floor = max(floor, override.since() == null ? version : override.since());
                } else {
                    findings.add(new Finding("enum " + entry.getKey(), Verdict.REFUSED,
                            "constant removed from an @Enumerated enum",
                            String.join(", ", removed) + " - rows that still hold it can"
                                    + " no longer be read"));
                }
            }
        }

        // Constants the operator marked as written for the first time.
        for (var marker : new TreeMap<>(markers).entrySet()) {
            // A first-write mark applies whether or not the enum was found in the sources. Without
            // since= it pins the floor to this release.
            if (marker.getKey().startsWith("enum:") && marker.getValue().firstWrite()) {
                var since = marker.getValue().since() == null ? version : marker.getValue().since();
                findings.add(new Finding(marker.getKey().replaceFirst("^enum:", "enum "),
                        Verdict.ROLLBACK_FLOOR, "first written (marked)",
                        "never rolled back below " + since));
                floor = max(floor, since);
            }
        }

        // ------------------------------------------------------------- api contract
        for (var f : apiFindings(before.sources(), after.sources())) {
            // API marks use the finding's key, e.g. api:POST:/orders/{}. Only a contract mark
            // changes the verdict; any other mark leaves the refusal.
            var override = markers.get(f.file());
            if (override != null && override.contract()) {
                findings.add(new Finding(f.file(), Verdict.CONTRACT, f.rule() + " (marked)", f.detail()));
                zeroDowntime = false;
                floor = max(floor, override.since() == null ? version : override.since());
            } else {
                findings.add(f);
            }
        }

        // migrationsChecked counts every added file, Java migrations included.
        return new Result(version, List.copyOf(findings), zeroDowntime, floor,
                added.size(), migrationsByModule(added.keySet()));
    }

    /** The versions of the added migrations, per module, distinct and in version order. */
    static Map<String, List<String>> migrationsByModule(Set<String> added) {
        var byModule = new TreeMap<String, List<String>>();
        for (var path : added) {
            // Group 1 is the module, group 5 the version as written.
            var m = MIGRATION_PATH.matcher(path);
            if (m.matches()) {
                byModule.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                        .add(normalizeVersion(m.group(5)));
            }
        }
        var out = new LinkedHashMap<String, List<String>>();
        // distinct drops a version present in two locations of one module. The output is
        // V-prefixed, e.g. [V2.6.9, V2.6.10].
        byModule.forEach((module, versions) -> out.put(module,
                versions.stream().distinct().sorted(MigrationLint::compareVersions)
                        .map(v -> "V" + v).toList()));
        return out;
    }

    // ------------------------------------------------------ migration contents

    /**
     * Sorts the statements of a script into contract changes, data changes and those
     * never allowed in an automatic release.
     */
    static void classify(String sql, Set<String> newTables,
                         List<String> contract, List<String> data, List<String> never) {
        // The public entry starts with nothing made yet and at nesting depth 0.
        classify(sql, newTables, contract, data, never, new ArrayList<>(), 0);
    }

    /** {@code made} collects what the script creates, so a later DROP of it counts as cleanup. */
    private static void classify(String sql, Set<String> newTables,
                                 List<String> contract, List<String> data,
                                 List<String> never, List<String[]> made, int depth) {
        for (var statement : Script.parse(sql).statements()) {
            classifyStatement(statement, newTables, contract, data, never, made, depth);
        }
    }

    /** Decides one statement by its opening words. */
    private static void classifyStatement(Script.Statement statement, Set<String> newTables,
                                          List<String> contract, List<String> data,
                                          List<String> never, List<String[]> made, int depth) {
        // Whitespace is collapsed, so every pattern below can match single spaces. Literals are
        // already placeholders, so upper-casing touches no data.
        var code = statement.code().trim().replaceAll("\\s+", " ");
        var upper = code.toUpperCase(Locale.ROOT);
        // head serves only the messages: the first 60 characters.
        var head = upper.length() > 60 ? upper.substring(0, 60) + "..." : upper;
        if (upper.isEmpty()) {
            return;
        }
        // Refused even when marked. PostgreSQL does not run CREATE INDEX CONCURRENTLY inside a
        // transaction block.
        if (upper.matches("^CREATE (UNIQUE )?INDEX CONCURRENTLY\\b.*")) {
            never.add("CREATE INDEX CONCURRENTLY (" + head + ")");
            return;
        }
        // The previous version may still write rows that a new unique index rejects. A unique
        // index therefore counts as a contract change unless its table is new.
        if (upper.startsWith("CREATE UNIQUE INDEX")) {
            var on = indexTable(upper);
            // A unique index on a column the script itself created is allowed.
            if (on != null && !newTables.contains(on)
                    && PartialUniqueIndex.onOwnColumn(upper, on, made)) {
                return;
            }
            // When the ON table cannot be read, the index is taken to be on an existing table.
            if (on == null || !newTables.contains(on)) {
                contract.add("a new UNIQUE index on "
                        + (on == null ? "an existing table" : on.toLowerCase(Locale.ROOT)));
            }
            return;
        }
        // Recorded before any return below, so a later DROP in the same script, even inside a DO
        // block or an EXECUTE, can match it.
        var created = createdObject(upper);
        if (created != null) {
            made.add(created);
        }
        // Checked before the ALTER TABLE branch, which would otherwise judge a change to a pg_temp
        // table.
        if (upper.matches("^ALTER (TABLE|INDEX|VIEW|SEQUENCE|TYPE|MATERIALIZED VIEW|FUNCTION|PROCEDURE|DOMAIN) (?:IF EXISTS )?(?:ONLY )?\"?PG_TEMP(?:_[0-9]+)?\"?\\..*")) {
            // A temporary object belongs to the session that created it.
            return;
        }
        if (upper.startsWith("ALTER TABLE")) {
            // alterTable drops schema and quotes, matching the form of the names in newTables.
            var on = alterTable(upper);
            // A table this release creates holds no rows yet.
            if (on != null && newTables.contains(on)) {
                return;
            }
            var target = on == null ? "?" : on.toLowerCase(Locale.ROOT);
            var headerLength = alterTableHeaderLength(upper);
            // Actions split at top-level commas, and each one is judged, not only the first. ALTER
            // TABLE T ADD COLUMN A NUMERIC(10,2), DROP COLUMN B gives two actions.
            for (var action : splitTopLevel(upper.substring(headerLength), ',')) {
                var reason = alterAction(action.trim());
                if (reason != null) {
                    contract.add(reason + " on " + target);
                }
                // An added column is remembered for the statements that follow.
                var column = PartialUniqueIndex.addedNullableColumn(action.trim());
                // Needs a known table. The added column lets a later unique index on it in this
                // script pass.
                if (on != null && column != null) {
                    made.add(new String[]{"COLUMN", on, column});
                }
            }
            return;
        }
        if (upper.startsWith("DROP ")) {
            // Dropping only what the script itself created is cleanup.
            if (!dropsOnlyOwnObjects(upper, made)) {
                // The whole DROP counts as one contract change, even when only one of its names is
                // foreign.
                contract.add(head);
            }
            return;
        }
        // ALTER TABLE renames are judged by alterAction above; this covers the renames of other
        // objects.
        if (upper.matches("^ALTER (INDEX|VIEW|SEQUENCE|TYPE|MATERIALIZED VIEW|FUNCTION|SCHEMA) .*\\bRENAME\\b.*")) {
            contract.add("RENAME (" + head + ")");
            return;
        }
        // Any of these openings counts as a data migration, a plain SELECT or WITH included.
        if (upper.matches("^(UPDATE|DELETE|TRUNCATE|MERGE|COPY|WITH|DO|SELECT|CALL)\\b.*")) {
            data.add(upper.split(" ", 2)[0] + " (" + head + ")");
            // The statements inside a DO block are checked as well.
            if (upper.matches("^DO\\b.*")) {
                // Only dollar-quoted bodies are followed. Their contract and never findings reach
                // this file's lists, while their data statements do not count again.
                for (var block : statement.bodies()) {
                    classifyBlock(block, newTables, contract, never, made, depth + 1);
                }
            }
            return;
        }
        // An INSERT of rows with fixed UUIDs is seed data; any other is a data migration.
        if (upper.startsWith("INSERT") && !insertsFixedUuids(statement)) {
            // An INSERT ... SELECT has no VALUES and lands here. Statements matched nowhere above,
            // such as CREATE TABLE, COMMENT or GRANT, add no finding.
            data.add("an INSERT without fixed UUIDs (" + head + ")");
        }
    }

    /**
     * Checks the statements inside a DO block. SQL built at run time cannot be read
     * and counts as a contract change.
     */
    private static void classifyBlock(String body, Set<String> newTables,
                                      List<String> contract, List<String> never,
                                      List<String[]> made, int depth) {
        // Bounds the recursion through nested DO blocks and EXECUTE literals. Past four levels the
        // block counts as a contract change.
        if (depth > 4) {
            contract.add("DO blocks nested too deep to check");
            return;
        }
        // The DO itself is already a data migration; data statements inside it are collected apart.
        var counted = new ArrayList<String>();
        for (var inner : Script.parse(body).statements()) {
            var code = inner.code().trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
            // PL/pgSQL around a statement is skipped. In BEGIN ALTER TABLE T DROP COLUMN C the
            // match starts at ALTER TABLE. END IF and assignments hold no keyword and are passed
            // over.
            var start = BLOCK_STATEMENT.matcher(code);
            if (!start.find()) {
                continue;
            }
            var from = code.substring(start.start());
            if (start.group(1).equals("EXECUTE")) {
                // A string literal or dollar-quoted body executed is checked like a script.
                var literal = false;
                // Only placeholders after the EXECUTE keyword are followed. Each one indexes the
                // inner statement's own literals.
                var placed = Script.PLACEHOLDER.matcher(from);
                while (placed.find()) {
                    classify(inner.literals().get(Integer.parseInt(placed.group(1))),
                            newTables, contract, counted, never, made, depth + 1);
                    literal = true;
                }
                // Every dollar-quoted body of the inner statement is checked like a script, one
                // level deeper.
                for (var quoted : inner.bodies()) {
                    classify(quoted, newTables, contract, counted, never, made, depth + 1);
                    literal = true;
                }
                if (!literal) {
                    contract.add("SQL built at run time inside a DO block, which cannot"
                            + " be checked (" + (from.length() > 60 ? from.substring(0, 60) + "..." : from) + ")");
                }
            } else {
                // The inner statement keeps its literals and bodies, so its placeholders still
                // resolve.
                classifyStatement(new Script.Statement(from, inner.literals(),
                        inner.bodies()), newTables, contract, counted, never, made, depth);
            }
        }
    }

    // The objects a CREATE makes, so that a later DROP in the same script can be
    // recognized as cleanup.
    private static final Pattern CREATED_OBJECT = Pattern.compile(
            "^CREATE (?:(?:GLOBAL |LOCAL )?(?:TEMP|TEMPORARY) |UNLOGGED |RECURSIVE"
                    + " |CONSTRAINT )*(TABLE|FUNCTION|PROCEDURE|AGGREGATE|MATERIALIZED VIEW"
                    + "|VIEW|SEQUENCE|UNIQUE INDEX|INDEX|TYPE|DOMAIN|TRIGGER|SCHEMA)"
                    + " (?!IF NOT EXISTS\\b)(\"?[A-Z_][A-Z0-9_$]*\"?"
                    + "(?:\\.\"?[A-Z_][A-Z0-9_$]*\"?)?).*");

    private static final Pattern DROPPED_OBJECTS = Pattern.compile(
            "^DROP (TABLE|FUNCTION|PROCEDURE|ROUTINE|AGGREGATE|MATERIALIZED VIEW"
                    + "|VIEW|SEQUENCE|INDEX(?: CONCURRENTLY)?|TYPE|DOMAIN|TRIGGER"
                    + "|SCHEMA) (?:IF EXISTS )?(.*?)(?: (CASCADE|RESTRICT))?\\s*$");

    /**
     * Kind, schema and name of what a {@code CREATE} makes, or {@code null} for
     * {@code CREATE OR REPLACE}, {@code IF NOT EXISTS} and unnamed indexes.
     */
    static String[] createdObject(String upper) {
        // CREATE OR REPLACE may replace an object that existed before the script, so it is not the
        // script's own. The pattern excludes IF NOT EXISTS the same way.
        if (upper.startsWith("CREATE OR REPLACE")) {
            return null;
        }
        var m = CREATED_OBJECT.matcher(upper);
        if (!m.matches()) {
            return null;
        }
        // UNIQUE INDEX is recorded as INDEX, the kind DROP INDEX names.
        var kind = m.group(1).equals("UNIQUE INDEX") ? "INDEX" : m.group(1);
        var name = qualifiedName(m.group(2));
        // "CREATE INDEX ON x" has no name of its own.
        if (kind.equals("INDEX") && name[0].isEmpty() && name[1].equals("ON")) {
            // Here the name group captured the word ON.
            return null;
        }
        return new String[]{kind, name[0], name[1]};
    }

    /**
     * Whether a {@code DROP} removes only temporary objects or, without CASCADE,
     * objects the script created itself.
     */
    static boolean dropsOnlyOwnObjects(String upper, List<String[]> made) {
        // A DROP of a kind outside the pattern, e.g. DROP EXTENSION or DROP OWNED, does not count
        // as own.
        var m = DROPPED_OBJECTS.matcher(upper);
        if (!m.matches()) {
            return false;
        }
        // DROP INDEX CONCURRENTLY is looked up as INDEX.
        var kind = m.group(1).startsWith("INDEX") ? "INDEX" : m.group(1);
        var cascade = "CASCADE".equals(m.group(3));
        var list = m.group(2);
        if (kind.equals("TRIGGER")) {
            // Only the names before " ON table" are triggers.
            var on = list.indexOf(" ON ");
            // A DROP TRIGGER without ON table is not read and counts as foreign.
            if (on < 0) {
                return false;
            }
            list = list.substring(0, on);
        }
        var names = splitTopLevel(list, ',');
        if (names.isEmpty()) {
            return false;
        }
        for (var raw : names) {
            var bare = raw.trim();
            // A signature is cut off, so F(INT, TEXT) is looked up as F. splitTopLevel kept the
            // comma inside it.
            var paren = bare.indexOf('(');
            if (paren >= 0) {
                bare = bare.substring(0, paren).trim();
            }
            // A name still holding a space was not read and counts as foreign.
            if (bare.isEmpty() || bare.contains(" ")) {
                return false;
            }
            var name = qualifiedName(bare);
            // The session's temporary schema.
            if (name[0].matches("PG_TEMP(?:_[0-9]+)?")) {
                continue;
            }
            // CASCADE could reach objects the script did not create.
            if (!cascade && madeHere(kind, name, made)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Whether {@code made} holds an object of this kind and name; ROUTINE matches
     * functions and procedures, and an unqualified name matches any schema.
     */
    private static boolean madeHere(String kind, String[] name, List<String[]> made) {
        for (var object : made) {
            var sameKind = object[0].equals(kind)
                    || (kind.equals("ROUTINE")
                    && (object[0].equals("FUNCTION") || object[0].equals("PROCEDURE")));
            // An empty schema on either side matches any schema, so CREATE TABLE S.T and DROP
            // TABLE T match.
            var sameSchema = object[1].isEmpty() || name[0].isEmpty()
                    || object[1].equals(name[0]);
            if (sameKind && sameSchema && object[2].equals(name[1])) {
                return true;
            }
        }
        return false;
    }

    /** Schema and name, the schema empty when unqualified. */
    private static String[] qualifiedName(String text) {
        // Quotes are dropped and the first dot splits: "S"."T" gives S and T, and T alone gives an
        // empty schema and T.
        var t = text.replace("\"", "").trim();
        var dot = t.indexOf('.');
        return dot < 0 ? new String[]{"", t}
                : new String[]{t.substring(0, dot), t.substring(dot + 1)};
    }

    /**
     * The contract change an {@code ALTER TABLE} action makes, or {@code null}.
     *
     * <p>Additive: {@code ADD COLUMN} unless it is {@code NOT NULL} without a default
     * or carries a constraint, and {@code DROP NOT NULL}.
     */
    static String alterAction(String s) {
        var a = s.replaceAll("\\s+", " ").trim();
        if (a.isEmpty()) {
            return null;
        }
        // RENAME anywhere in the action wins, whatever else it says.
        if (a.matches(".*\\bRENAME\\b.*")) {
            return "RENAME";
        }
        // The optional COLUMN lets both ALTER X TYPE and ALTER COLUMN X SET DATA TYPE match.
        if (a.matches("^ALTER (COLUMN )?\\S+ (SET DATA )?TYPE\\b.*")) {
            return "a column's type changed";
        }
        if (a.matches("^ALTER (COLUMN )?\\S+ SET NOT NULL\\b.*")) {
            return "SET NOT NULL";
        }
        if (a.matches("^ALTER (COLUMN )?\\S+ DROP DEFAULT\\b.*")) {
            return "DROP DEFAULT (an older till's rows arrive without the column)";
        }
        // DROP NOT NULL only relaxes the column, so the previous version keeps working.
        if (a.matches("^ALTER (COLUMN )?\\S+ DROP NOT NULL\\b.*")) {
            return null;
        }
        // Any other DROP action, a column or a constraint, is a contract change, reported by its
        // first 50 characters.
        if (a.startsWith("DROP ")) {
            return a.length() > 50 ? a.substring(0, 50) + "..." : a;
        }
        // Checked before the column branch, so a named constraint is reported as a constraint.
        if (a.matches("^ADD (CONSTRAINT|CHECK|UNIQUE|PRIMARY KEY|FOREIGN KEY|EXCLUDE)\\b.*")) {
            return "a new constraint (" + (a.length() > 50 ? a.substring(0, 50) + "..." : a) + ")";
        }
        if (a.startsWith("ADD ")) {
            // ADD COLUMN IF NOT EXISTS PRICE NUMERIC NOT NULL leaves the spec PRICE NUMERIC NOT
            // NULL, reported as ADD COLUMN price NOT NULL without a DEFAULT.
            var spec = a.replaceFirst("^ADD (COLUMN )?(IF NOT EXISTS )?", "");
            if (spec.matches(".*\\b(REFERENCES|UNIQUE|CHECK|PRIMARY KEY)\\b.*")) {
                return "a new column with a constraint (" + firstWord(spec) + ")";
            }
            var notNull = spec.matches(".*\\bNOT NULL\\b.*");
            var hasDefault = spec.matches(".*\\b(DEFAULT|GENERATED|SERIAL|BIGSERIAL|SMALLSERIAL|IDENTITY)\\b.*");
            // The previous version inserts rows without the new column, and NOT NULL without a
            // default rejects them. On a table with rows PostgreSQL also rejects the ALTER itself.
            if (notNull && !hasDefault) {
                return "ADD COLUMN " + firstWord(spec).toLowerCase(Locale.ROOT) + " NOT NULL without a DEFAULT";
            }
        }
        // Everything else counts as additive, e.g. SET DEFAULT or a nullable column or one with a
        // default.
        return null;
    }

    private static String firstWord(String s) {
        var i = s.indexOf(' ');
        return i < 0 ? s : s.substring(0, i);
    }

    /** Whether every row of an {@code INSERT ... VALUES} carries a UUID literal. */
    static boolean insertsFixedUuids(Script.Statement it) {
        // Works on the code, where literals are placeholders, so parentheses or commas inside
        // strings cannot split a row.
        var code = it.code();
        var upper = code.toUpperCase(Locale.ROOT);
        var values = indexOfWord(upper, "VALUES");
        if (values < 0) {
            return false;
        }
        var rest = code.substring(values + "VALUES".length());
        // The clauses after the rows are not part of them.
        var conflict = indexOfWord(rest.toUpperCase(Locale.ROOT), "ON CONFLICT");
        // ON CONFLICT (ID) and a RETURNING list would otherwise be taken for rows.
        if (conflict >= 0) {
            rest = rest.substring(0, conflict);
        }
        var returning = indexOfWord(rest.toUpperCase(Locale.ROOT), "RETURNING");
        if (returning >= 0) {
            rest = rest.substring(0, returning);
        }
        var rows = new ArrayList<String>();
        var depth = 0;
        var start = -1;
        // Each top-level parenthesis group is a row, so VALUES ('#0#','#1#'), ('#2#','#3#') gives
        // two.
        for (var i = 0; i < rest.length(); i++) {
            var c = rest.charAt(i);
            if (c == '(') {
                if (depth == 0) {
                    start = i;
                }
                depth++;
            } else if (c == ')' && --depth == 0 && start >= 0) {
                rows.add(rest.substring(start, i + 1));
            }
        }
        if (rows.isEmpty()) {
            return false;
        }
        // One UUID literal per row is enough. A row with none, or no row at all, makes the INSERT
        // a data migration.
        for (var row : rows) {
            var fixed = false;
            var placed = Script.PLACEHOLDER.matcher(row);
            while (placed.find()) {
                if (UUID.matcher(it.literals()
                        .get(Integer.parseInt(placed.group(1))).trim()).matches()) {
                    fixed = true;
                    break;
                }
            }
            if (!fixed) {
                return false;
            }
        }
        return true;
    }

    /** The first match of a word in an upper case text, or {@code -1}. */
    private static int indexOfWord(String upper, String word) {
        // A space in the word matches any whitespace: ON CONFLICT becomes \QON\E\s+\QCONFLICT\E.
        var m = Pattern.compile(
                "\\b" + Pattern.quote(word).replace(" ", "\\E\\s+\\Q") + "\\b").matcher(upper);
        return m.find() ? m.start() : -1;
    }

    // The words that start a statement inside a DO block.
    private static final Pattern BLOCK_STATEMENT = Pattern.compile(
            "\\b(ALTER TABLE|ALTER (?:INDEX|VIEW|SEQUENCE|TYPE|MATERIALIZED VIEW"
                    + "|FUNCTION|SCHEMA)"
                    + "|DROP|CREATE|INSERT|UPDATE|DELETE|TRUNCATE|MERGE|COPY|EXECUTE"
                    + "|COMMENT|GRANT|REVOKE)\\b");

    /** The tables a script's statements create. */
    static Set<String> createdTables(String sql) {
        var out = new LinkedHashSet<String>();
        // Only statements opening with CREATE TABLE count, unlike releasedTables, which searches
        // whole texts. The name comes out upper case without schema or quotes.
        var create = Pattern.compile("^CREATE (?:UNLOGGED |TEMP |TEMPORARY )?TABLE (?:IF NOT EXISTS )?(?:\\S+\\.)?\"?([A-Z_][A-Z0-9_$]*)\"?.*");
        for (var statement : Script.parse(sql).statements()) {
            var upper = statement.code().trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
            var table = create.matcher(upper);
            if (table.matches()) {
                out.add(table.group(1));
            }
        }
        return out;
    }

    /** A table a text creates, or renames another one to, anywhere in it. */
    private static final Pattern ANY_CREATED_TABLE =
            Pattern.compile("\\bCREATE (?:UNLOGGED |TEMP |TEMPORARY )?TABLE (?:IF NOT EXISTS )?"
                    + "(?:\\S+\\.)?\"?([A-Z_][A-Z0-9_$]*)\"?");
    /**
     * A rename target counts as made, because after ALTER TABLE A RENAME TO B the table B exists.
     */
    private static final Pattern ANY_RENAMED_TABLE =
            Pattern.compile("\\bALTER TABLE (?:IF EXISTS )?(?:ONLY )?\\S+ RENAME TO"
                    + " (?:\\S+\\.)?\"?([A-Z_][A-Z0-9_$]*)\"?");

    private static final String REPLICATION_LOCATION = "/db/replication";

    /** The tables the released migrations create or rename to, per location. */
    static Map<String, Set<String>> releasedTables(Map<String, String> migrations) {
        var tables = new LinkedHashMap<String, Set<String>>();
        for (var migration : new TreeMap<>(migrations).entrySet()) {
            var java = migration.getKey().endsWith(".java");
            if (!java && !migration.getKey().endsWith(".sql")) {
                continue;
            }
            // SQL and Java migrations of one module share a location, so their tables land in one
            // set.
            var into = tables.computeIfAbsent(location(migration.getKey()),
                    k -> new LinkedHashSet<>());
            // Java migrations are searched as raw text: "CREATE TABLE " + "orders (" becomes
            // "CREATE TABLE orders (" and is found.
            if (java) {
                // Concatenated string literals are joined first.
                addMadeTables(migration.getValue().replaceAll("\"\\s*\\+\\s*\"", ""), into);
                continue;
            }
            // Statement code, dollar-quoted bodies and literals are all searched.
            for (var statement : Script.parse(migration.getValue()).statements()) {
                // A CREATE TABLE inside a DO body or an EXECUTE literal counts too.
                var texts = new ArrayList<String>();
                texts.add(statement.code());
                texts.addAll(statement.bodies());
                texts.addAll(statement.literals());
                for (var text : texts) {
                    addMadeTables(text, into);
                }
            }
        }
        return tables;
    }

    /** The table names one text creates or renames to. */
    private static void addMadeTables(String text, Set<String> into) {
        var upper = text.replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        for (var pattern : List.of(ANY_CREATED_TABLE, ANY_RENAMED_TABLE)) {
            var m = pattern.matcher(upper);
            while (m.find()) {
                into.add(m.group(1));
            }
        }
    }

    /** The released tables of a location, plus those of every replication location. */
    static Set<String> releasedIn(Map<String, Set<String>> released, String location) {
        var tables = new LinkedHashSet<>(released.getOrDefault(location, Set.of()));
        // A replication location sees only its own tables. Every other location also counts all
        // replication tables as released.
        if (!location.endsWith(REPLICATION_LOCATION)) {
            released.forEach((other, made) -> {
                if (other.endsWith(REPLICATION_LOCATION)) {
                    tables.addAll(made);
                }
            });
        }
        return tables;
    }

    /** The table an {@code ALTER TABLE} names, or {@code null}. */
    private static String alterTable(String upper) {
        var table = Pattern.compile("^ALTER TABLE (?:IF EXISTS )?(?:ONLY )?(?:\\S+\\.)?"
                + "\"?([A-Z_][A-Z0-9_$]*)\"?.*").matcher(upper);
        return table.matches() ? table.group(1) : null;
    }

    /** Where the actions of an {@code ALTER TABLE} begin. */
    private static int alterTableHeaderLength(String upper) {
        var m = Pattern.compile("^ALTER TABLE (?:IF EXISTS )?(?:ONLY )?\\S+\\s*").matcher(upper);
        // Without a readable header, the whole statement is taken as header and no action is
        // judged.
        return m.find() ? m.end() : upper.length();
    }

    /** The table named after {@code ON}. */
    private static String indexTable(String upper) {
        // The first ON names the table: CREATE UNIQUE INDEX UX ON S.T (A) gives T.
        var m = Pattern.compile("\\bON (?:ONLY )?(?:\\S+\\.)?\"?([A-Z_][A-Z0-9_$]*)\"?").matcher(upper);
        return m.find() ? m.group(1) : null;
    }

    /** Splits at top-level occurrences of a separator, outside parentheses. */
    static List<String> splitTopLevel(String text, char separator) {
        // Tracks parentheses only, not quotes, because callers pass SQL whose literals are
        // placeholders. An empty text gives one empty part.
        var parts = new ArrayList<String>();
        var depth = 0;
        var current = new StringBuilder();
        for (var c : text.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == separator && depth == 0) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    /**
     * A SQL script split into statements, comments dropped, string literals replaced
     * by numbered placeholders and dollar-quoted bodies taken out.
     */
    record Script(List<Statement> statements) {

        /**
         * One statement and what was taken out of it.
         *
         * @param code     the code, literals as {@code '#n#'}, bodies as {@code $body$}
         * @param literals the string literals, in order
         * @param bodies   the {@code $tag$...$tag$} interiors, in order
         */
        record Statement(String code, List<String> literals, List<String> bodies) {
        }

        /** Where a literal stood in the code. */
        static final Pattern PLACEHOLDER = Pattern.compile("'#(\\d+)#'");

        /** Splits a script at its top-level semicolons. */
        static Script parse(String sql) {
            var statements = new ArrayList<Statement>();
            var literals = new ArrayList<String>();
            var bodies = new ArrayList<String>();
            var code = new StringBuilder();
            // null parses as an empty script with no statements.
            var input = sql == null ? "" : sql;

            var i = 0;
            while (i < input.length()) {
                var c = input.charAt(i);
                var next = i + 1 < input.length() ? input.charAt(i + 1) : '\0';

                // comment up to the newline - the newline itself stays
                if (c == '-' && next == '-') {
                    // The newline stays and a space stands in for the comment, so the words on
                    // both sides stay apart.
                    var end = input.indexOf('\n', i);
                    i = end < 0 ? input.length() : end;
                    code.append(' ');
                    continue;
                }
                if (c == '/' && next == '*') {
                    var end = input.indexOf("*/", i + 2);
                    i = end < 0 ? input.length() : end + 2;
                    code.append(' ');
                    continue;
                }
                // string literal; a doubled quote stands for one quote
                if (c == '\'') {
                    // An unterminated literal takes the rest of the script.
                    var value = new StringBuilder();
                    i++;
                    while (i < input.length()) {
                        var d = input.charAt(i);
                        if (d != '\'') {
                            value.append(d);
                            i++;
                        } else if (i + 1 < input.length() && input.charAt(i + 1) == '\'') {
                            value.append('\'');
                            i += 2;
                        } else {
                            i++;
                            break;
                        }
                    }
                    // Numbering restarts at 0 for each statement, because the list is cleared at
                    // every ';'. '#n#' therefore indexes that statement's own literals.
                    code.append("'#").append(literals.size()).append("#'");
                    literals.add(value.toString());
                    continue;
                }
                // dollar-quoted body
                if (c == '$') {
                    // Matches $$ or $tag$ here. A parameter such as $1 has no closing $ and stays
                    // code.
                    var tag = Pattern.compile("\\$[A-Za-z_0-9]*\\$")
                            .matcher(input).region(i, input.length());
                    if (tag.lookingAt()) {
                        var delim = tag.group();
                        // The body ends at the next identical tag, or without one at the end of
                        // the script.
                        var end = input.indexOf(delim, i + delim.length());
                        var after = end < 0 ? input.length() : end + delim.length();
                        var body = input.substring(i + delim.length(),
                                end < 0 ? input.length() : end);
                        bodies.add(body);
                        // The $body$ mark keeps the shape of a statement such as DO $$...$$.
                        code.append(" $body$ ");
                        i = after;
                        continue;
                    }
                    code.append(c);
                    i++;
                    continue;
                }
                // end of a statement
                if (c == ';') {
                    // Semicolons in comments, literals and bodies were consumed above, so only
                    // top-level ones split. An empty statement such as ;; is kept with blank code.
                    statements.add(
                            new Statement(code.toString(), List.copyOf(literals), List.copyOf(bodies)));
                    code.setLength(0);
                    literals.clear();
                    bodies.clear();
                    i++;
                    continue;
                }
                code.append(c);
                i++;
            }

            // A last statement without ';' is kept; one holding only whitespace or comments is
            // dropped.
            if (!code.toString().isBlank()) {
                statements.add(new Statement(code.toString(), List.copyOf(literals), List.copyOf(bodies)));
            }
            return new Script(statements);
        }
    }

    // ----------------------------------------------------------------- markers

    /** The markers in a migration's own comment lines. */
    static Marker markerIn(String content) {
        var contract = false;
        var data = false;
        String since = null;
        for (var line : content.split("\\R")) {
            var t = line.trim();
            // Marks count only on comment lines, so a marker word in a statement or literal is
            // ignored. A line starting with * covers block-comment continuation lines.
            if (!(t.startsWith("--") || t.startsWith("//") || t.startsWith("*") || t.startsWith("/*"))) {
                continue;
            }
            var c = CONTRACT_MARK.matcher(t);
            if (c.find()) {
                contract = true;
                // The last since= on a contract line wins, and a contract mark without since=
                // keeps an earlier one.
                since = c.group(1) != null ? c.group(1) : since;
            }
            if (DATA_MARK.matcher(t).find()) {
                data = true;
            }
        }
        return new Marker(contract, data, since);
    }

    /**
     * The markers of a file of {@code key markers...} lines, the key a migration path
     * or an {@code enum:} / {@code api:} symbol; lines starting with {@code #} are
     * comments. A missing file gives no markers.
     *
     * @throws IOException when the file cannot be read
     */
    public static Map<String, Marker> readMarkers(Path file) throws IOException {
        var markers = new LinkedHashMap<String, Marker>();
        // A null path or a missing file gives no markers rather than an error.
        if (file == null || !Files.isRegularFile(file)) {
            return markers;
        }
        for (var line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            var t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            var parts = t.split("\\s+", 2);
            // A key with no markers after it is skipped.
            if (parts.length < 2) {
                continue;
            }
            var c = CONTRACT_MARK.matcher(parts[1]);
            var contract = c.find();
            var data = DATA_MARK.matcher(parts[1]).find();
            var firstWrite = FIRST_WRITE_MARK.matcher(parts[1]).find();
            var notWritten = NOT_WRITTEN_MARK.matcher(parts[1]).find();
            var since = Pattern.compile("\\bsince=([0-9][0-9A-Za-z.\\-]*)").matcher(parts[1]);
            // Paths are looked up with forward slashes.
            var key = parts[0].startsWith("api:") || parts[0].startsWith("enum:")
                    ? parts[0] : parts[0].replace('\\', '/');
            // c.group(1) is read only after find() succeeded. A since= taken by the contract mark
            // wins, otherwise any since= on the line, e.g. enum:shop:OrderStatus.PAID
            // market:first-write since=2.7.0. A later line with the same key replaces an earlier
            // one.
            markers.put(key, new Marker(contract, data,
                    contract && c.group(1) != null ? c.group(1) : since.find() ? since.group(1) : null,
                    firstWrite, notWritten));
        }
        return markers;
    }

    /** Where markers go, for the messages. */
    static final String HOW_TO_MARK =
            "a migration already on main or applied on any database gets a line in tools/migration-markers.txt"
                    + " (editing the file would change its Flyway checksum and the service would no longer start);"
                    + " only a migration never applied anywhere may carry the marker in its own first lines";

    // --------------------------------------------------------- versions and order

    /**
     * Migrations sharing a version within one location; the released one, else the
     * first by path, keeps the number.
     */
    static List<Finding> duplicateVersions(Map<String, String> migrations, Set<String> released) {
        var byVersion = new TreeMap<String, List<String>>();
        for (var path : migrations.keySet()) {
            var m = MIGRATION_PATH.matcher(path);
            if (m.matches()) {
                byVersion.computeIfAbsent(location(path) + "@" + normalizeVersion(m.group(5)),
                        k -> new ArrayList<>()).add(path);
            }
        }
        var findings = new ArrayList<Finding>();
        byVersion.forEach((key, paths) -> {
            if (paths.size() < 2) {
                return;
            }
            // Sorted so the kept file does not depend on map order.
            paths.sort(String::compareTo);
            // The released file keeps the number even when an added one sorts first. Every other
            // file of the group is refused.
            var kept = paths.stream().filter(released::contains).findFirst().orElse(paths.get(0));
            for (var p : paths) {
                if (!p.equals(kept)) {
                    findings.add(new Finding(p, Verdict.REFUSED, "duplicate migration version",
                            "V" + key.substring(key.indexOf('@') + 1) + " is also " + kept
                                    + " - take the folder's highest number + 1"));
                }
            }
        });
        return findings;
    }

    /** Added migrations whose version is below the highest released one of their location. */
    static List<Finding> outOfOrder(Set<String> added, Set<String> released) {
        var highest = new LinkedHashMap<String, String>();
        var highestPath = new LinkedHashMap<String, String>();
        for (var path : new TreeSet<>(released)) {
            var m = MIGRATION_PATH.matcher(path);
            if (!m.matches()) {
                continue;
            }
            var version = normalizeVersion(m.group(5));
            var location = location(path);
            // On equal versions the first path by order stays; equal versions are left to
            // duplicateVersions.
            if (!highest.containsKey(location) || compareVersions(version, highest.get(location)) > 0) {
                highest.put(location, version);
                highestPath.put(location, path);
            }
        }
        var findings = new ArrayList<Finding>();
        for (var path : new TreeSet<>(added)) {
            var m = MIGRATION_PATH.matcher(path);
            if (!m.matches()) {
                continue;
            }
            var version = normalizeVersion(m.group(5));
            var max = highest.get(location(path));
            // An equal version is not below. A location with nothing released accepts any version.
            if (max != null && compareVersions(version, max) < 0) {
                var top = highestPath.get(location(path));
                findings.add(new Finding(path, Verdict.REFUSED, "out of order",
                        "V" + version + " is below the released V" + max + " ("
                                + top.substring(top.lastIndexOf('/') + 1)
                                + ") - Flyway refuses to start on every shop that applied V" + max
                                + " (outOfOrder is off), and the update is rolled back there;"
                                + " take the folder's highest number + 1"));
            }
        }
        return findings;
    }

    /** Dotted-numeric comparison - {@code 2.6.10} is after {@code 2.6.9}. */
    static int compareVersions(String a, String b) {
        var pa = a.split("\\.");
        var pb = b.split("\\.");
        for (var i = 0; i < Math.max(pa.length, pb.length); i++) {
            // BigInteger keeps a long part from overflowing. A missing or empty part counts as 0,
            // so 2.6 equals 2.6.0. Parts must be digits, as normalizeVersion yields them from file
            // names.
            var x = i < pa.length && !pa[i].isEmpty() ? new BigInteger(pa[i]) : BigInteger.ZERO;
            var y = i < pb.length && !pb[i].isEmpty() ? new BigInteger(pb[i]) : BigInteger.ZERO;
            var c = x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The module and migration location a file belongs to - versions compare per location. */
    static String location(String path) {
        // shop/src/main/resources/db/migration/V2_6_012__x.sql and
        // shop/src/main/java/db/migration/V3__y.java both belong to shop/db/migration. Replication
        // files belong to shop/db/replication.
        var m = MIGRATION_PATH.matcher(path);
        if (!m.matches()) {
            // A path outside the migration layout is its own location.
            return path;
        }
        var kind = m.group(2) != null ? m.group(2) : m.group(3);
        return m.group(1) + "/db/" + kind;
    }

    /** {@code V2_6_012} and {@code V2.6.12} describe the same version. */
    static String normalizeVersion(String version) {
        var out = new StringBuilder();
        for (var part : version.split("[._]")) {
            if (out.length() > 0) {
                out.append('.');
            }
            // Leading zeros are cut but one digit stays: 2_6_012 gives 2.6.12, and 000 gives 0.
            out.append(part.replaceFirst("^0+(?=\\d)", ""));
        }
        return out.toString();
    }

    /** The text without a leading BOM and with {@code \n} line endings. */
    private static String normalize(String text) {
        var t = text.startsWith("\uFEFF") ? text.substring(1) : text;
        // \r\n is replaced first, then a lone \r, so a \r\n pair becomes one \n, not two.
        return t.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** The later of two versions; {@code null} counts as none. */
    static String max(String a, String b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Release versions go through AppLayout.compare, because since= values may hold letters
        // and '-', on which compareVersions would throw.
        return AppLayout.compare(a, b) >= 0 ? a : b;
    }

    // ----------------------------------------------------------- stored enums

    /**
     * One enum the application stores.
     *
     * @param key       {@code module:File}, or {@code module:File.Name} for an enum
     *                  not named like its file
     * @param pkg       the file's package, empty without one
     * @param outer     the file's name
     * @param name      the enum's simple name
     * @param constants its constants
     * @param kind      how it is stored, for the messages
     */
    record StoredEnum(
            String key, String module, String path, String pkg, String outer,
            String name, Set<String> constants, String kind) {
    }

    /** The enums stored by {@code @Enumerated} fields or read from JSON, per module and file. */
    static Map<String, StoredEnum> storedEnumInfo(Map<String, String> sources) {
        // First pass: per module, the enum names stored by @Enumerated fields, and the source
        // texts for the JSON scan.
        var byName = new java.util.LinkedHashMap<String, Set<String>>();
        var texts = new java.util.LinkedHashMap<String, java.util.List<String>>();
        for (var source : sources.entrySet()) {
            var module = module(source.getKey());
            byName.computeIfAbsent(module, k -> new java.util.LinkedHashSet<>())
                    .addAll(enumeratedTypes(source.getValue()));
            texts.computeIfAbsent(module, k -> new ArrayList<>()).add(source.getValue());
        }
        var inJson = new java.util.LinkedHashMap<String, Set<String>>();
        // jsonStoredTypes sees all texts of the module at once, because a read call and the types
        // it names may be in different files.
        texts.forEach((module, list) -> inJson.put(module, jsonStoredTypes(list)));
        var result = new java.util.LinkedHashMap<String, StoredEnum>();
        for (var source : new TreeMap<>(sources).entrySet()) {
            var module = module(source.getKey());
            var names = byName.getOrDefault(module, Set.of());
            var plain = inJson.getOrDefault(module, Set.of());
            if (names.isEmpty() && plain.isEmpty()) {
                continue;
            }
            // Keyed by file: two files of one module may declare enums of one name.
            var fileName = source.getKey().substring(source.getKey().lastIndexOf('/') + 1)
                    .replaceFirst("\\.java$", "");
            for (var declared : enumsDeclared(source.getValue()).entrySet()) {
                var name = declared.getKey();
                // Simple names match only within a module: a stored Status in one module does not
                // make another module's Status stored.
                if (!names.contains(name) && !plain.contains(name)) {
                    continue;
                }
                // OrderStatus.java declaring OrderStatus gives shop:OrderStatus, and Order.java
                // with a nested Status gives shop:Order.Status. Two files with one name in
                // different packages of a module share a key.
                var key = module + ":" + (name.equals(fileName) ? fileName : fileName + "." + name);
                // Declarations under one key are merged.
                var previous = result.get(key);
                var merged = new java.util.LinkedHashSet<>(
                        previous == null ? Set.<String>of() : previous.constants());
                merged.addAll(declared.getValue());
                // Constants merge under the key, while path, package and kind come from the last
                // file.
                result.put(key, new StoredEnum(key, module, source.getKey(),
                        packageOf(source.getValue()), fileName, name, merged,
                        names.contains(name) ? "an @Enumerated enum" : "an enum stored in JSON"));
            }
        }
        return result;
    }

    /** The package a file declares. */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private static String packageOf(String source) {
        // Comments are stripped first, so a commented-out package line is not taken.
        var m = PACKAGE.matcher(stripJavaComments(source));
        return m.find() ? m.group(1) : "";
    }

    // ---------------------------------------------------------- types stored in JSON

    // Jackson calls that read a value, and the ways their target type is given.
    private static final Pattern READ_CALL = Pattern.compile(
            "\\b(?:readValue|convertValue|treeToValue)\\s*\\(");
    /**
     * Group 1 is the constant's name, so TYPE = new TypeReference<List<Order>>() maps TYPE to
     * List<Order>.
     */
    private static final Pattern TYPE_REFERENCE_CONSTANT = Pattern.compile(
            "\\b(\\w+)\\s*=\\s*new\\s+TypeReference\\s*<");
    /**
     * Order.class, a.b.Order.class and Order[].class all give Order.
     */
    private static final Pattern CLASS_LITERAL = Pattern.compile(
            "^([\\w.]+)(?:\\[\\])?\\s*\\.\\s*class$");
    /**
     * Any capitalized word counts, so List and Map are collected too. Only declared enums are
     * matched later.
     */
    private static final Pattern TYPE_NAME = Pattern.compile("\\b([A-Z][A-Za-z0-9_$]*)\\b");

    /**
     * The types a module reads from JSON - the target types of read calls whose
     * source names json or a payload - with the types of their fields, a few levels deep.
     */
    static Set<String> jsonStoredTypes(java.util.List<String> texts) {
        var roots = new java.util.LinkedHashSet<String>();
        for (var text : texts) {
            // Files without a read call are skipped before the costlier comment stripping.
            if (!READ_CALL.matcher(text).find()) {
                continue;
            }
            var scanned = stripCommentsKeepStrings(text);
            var generics = new java.util.LinkedHashMap<String, String>();
            var c = TYPE_REFERENCE_CONSTANT.matcher(scanned);
            while (c.find()) {
                // c.end() - 1 is the '<' that opens the type arguments.
                var open = c.end() - 1;
                generics.put(c.group(1),
                        scanned.substring(open + 1, matching(scanned, open, '<', '>')));
            }
            var r = READ_CALL.matcher(scanned);
            while (r.find()) {
                var open = r.end() - 1;
                var args = splitArgs(scanned.substring(open + 1, matching(scanned, open, '(', ')')));
                // A call with one argument names no target type here.
                if (args.size() < 2) {
                    continue;
                }
                // The first argument decides by its text: readValue(row.getPayload(), Order.class)
                // counts, readValue(file, Order.class) does not.
                var input = args.get(0).toLowerCase(Locale.ROOT);
                if (!input.contains("json") && !input.contains("payload")) {
                    continue;
                }
                var carrier = args.get(1).trim();
                var literal = CLASS_LITERAL.matcher(carrier);
                if (literal.matches()) {
                    roots.add(literal.group(1).substring(literal.group(1).lastIndexOf('.') + 1));
                } else if (carrier.startsWith("new TypeReference")) {
                    typeNames(carrier.substring("new TypeReference".length()), roots);
                } else if (generics.containsKey(carrier)) {
                    // A TypeReference held in a constant of this file is resolved through
                    // generics.
                    typeNames(generics.get(carrier), roots);
                }
            }
        }
        var done = new java.util.LinkedHashSet<String>();
        if (roots.isEmpty()) {
            return done;
        }
        // A type may be declared in any file of the module.
        var scans = new HashMap<String, String>();
        var frontier = new java.util.ArrayList<>(roots);
        // Roots are depth 0, followed by up to three levels of field types below them.
        for (var depth = 0; depth <= 3 && !frontier.isEmpty(); depth++) {
            var next = new java.util.ArrayList<String>();
            for (var type : frontier) {
                // A type already expanded is skipped, which also ends cycles.
                if (!done.add(type)) {
                    continue;
                }
                var fields = new java.util.LinkedHashSet<String>();
                for (var text : texts) {
                    if (text.contains(type)) {
                        // Each text is stripped at most once across all types; the cache is keyed
                        // by the text itself.
                        var code = scans.computeIfAbsent(text, MigrationLint::stripCommentsKeepStrings);
                        var carried = declaredFields(code, type);
                        if (carried != null) {
                            // Annotation names are blanked so they are not taken for field types.
                            typeNames(carried.replaceAll("@[\\w.]+", " "), fields);
                        }
                    }
                }
                next.addAll(fields);
            }
            frontier = next;
        }
        return done;
    }

    private static void typeNames(String text, Set<String> into) {
        var m = TYPE_NAME.matcher(text);
        while (m.find()) {
            into.add(m.group(1));
        }
    }

    /**
     * The field declarations of a type: a record's components, or a class's field
     * statements joined by {@code ";\n"}; {@code null} when not declared here.
     */
    static String declaredFields(String code, String type) {
        // Finds the first class or record of that name; an interface or enum is not looked into.
        var m = Pattern.compile(
                "\\b(record|class)\\s+" + Pattern.quote(type) + "\\b").matcher(code);
        if (!m.find()) {
            return null;
        }
        var brace = code.indexOf('{', m.end());
        if (m.group(1).equals("record")) {
            var paren = code.indexOf('(', m.end());
            // A brace before the parenthesis belongs to the body, not the header.
            return paren < 0 || brace >= 0 && brace < paren
                    ? null : code.substring(paren + 1, matching(code, paren, '(', ')'));
        }
        return brace < 0 ? null
                : String.join(";\n", classFields(code.substring(brace + 1, matching(code, brace, '{', '}'))));
    }

    /** The top-level field declarations of a class body. */
    private static java.util.List<String> classFields(String body) {
        var segments = new java.util.ArrayList<String>();
        var current = new StringBuilder();
        var depth = 0;
        for (var i = 0; i < body.length(); i++) {
            var c = body.charAt(i);
            // A string is skipped whole, so a ';' or brace inside it cannot split a field. At top
            // level the string stays in the field's text.
            if (c == '"') {
                var end = skipString(body, i);
                if (depth == 0) {
                    current.append(body, i, end);
                }
                i = end - 1;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                // Closing a top-level block (a method body, nested type or initializer) ends the
                // segment holding its header. That header is dropped below for its '(' or type
                // keyword.
                if (depth == 0) {
                    segments.add(current.toString());
                    current.setLength(0);
                }
            } else if (depth <= 0) {
                if (c == ';') {
                    segments.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
        }
        var fields = new java.util.ArrayList<String>();
        for (var segment : segments) {
            var plain = removeAnnotations(segment);
            // Only the part before '=' is tested, so a call in an initializer does not make a
            // field look like a method.
            var initializer = plain.indexOf('=');
            var header = initializer < 0 ? plain : plain.substring(0, initializer);
            // Methods and nested types are no fields.
            if (header.isBlank() || header.contains("(")
                    || header.matches("(?s).*\\b(class|interface|enum|record|import|package)\\b.*")) {
                continue;
            }
            fields.add(segment.trim());
        }
        return fields;
    }

    /**
     * Where the code writes enum constants: every use as {@code Enum.CONSTANT}, or
     * through a static import, that is not only a comparison or a case label.
     */
    static final class Writes {

        /**
         * Group 1 is the type and group 2 the member or *, e.g. import static a.b.Status.PAID;
         * gives a.b.Status and PAID.
         */
        private static final Pattern STATIC_IMPORT = Pattern.compile(
                "\\bimport\\s+static\\s+([\\w.]+)\\.(\\w+|\\*)\\s*;");

        private record Use(String path, String code, String qualifier) {
        }

        /**
         * Keyed by EnumName.CONSTANT. Each use keeps the whole stripped source of its file for the
         * visibility test.
         */
        private final Map<String, java.util.List<Use>> uses = new LinkedHashMap<>();

        /** The uses of the given enums' constants in the sources. */
        static Writes of(Map<String, String> sources, Collection<StoredEnum> enums) {
            var writes = new Writes();
            var names = new TreeSet<String>();
            enums.forEach(e -> names.add(e.name()));
            if (names.isEmpty()) {
                return writes;
            }
            var alternatives = String.join("|", names.stream().map(Pattern::quote).toList());
            // Group 1 is an optional capitalized qualifier, group 2 the enum's simple name and
            // group 3 the member, so Order.Status.PAID gives Order, Status, PAID. Calls such as
            // Status.valueOf are collected too, but lookups ask only for declared constants.
            var qualified = Pattern.compile("(?:\\b([A-Z][\\w$]*)\\s*\\.\\s*)?\\b(" + alternatives
                    + ")\\s*\\.\\s*([A-Za-z_$][\\w$]*)\\b");
            for (var source : sources.entrySet()) {
                var text = source.getValue();
                if (!source.getKey().endsWith(".java") || names.stream().noneMatch(text::contains)) {
                    continue;
                }
                // Strings are emptied first, so a constant's name inside a literal is not a use.
                var code = stripJavaComments(text);
                var m = qualified.matcher(code);
                while (m.find()) {
                    // An import line declares and does not use, so it is never a write.
                    if (code.startsWith("import", lineStart(code, m.start()))) {
                        continue;
                    }
                    // Every other use counts as a write: an assignment, a return, an argument to
                    // any method. The not-written marker exists for a use that is really a read.
                    if (readOnly(code, m.start(), m.end())) {
                        continue;
                    }
                    writes.uses.computeIfAbsent(m.group(2) + "." + m.group(3),
                            k -> new ArrayList<>()).add(new Use(source.getKey(), code, m.group(1)));
                }
                // A constant without its type, reachable through a static import.
                var imported = STATIC_IMPORT.matcher(code);
                while (imported.find()) {
                    var importedType = imported.group(1);
                    var owner = importedType.substring(importedType.lastIndexOf('.') + 1);
                    // owner is the imported type's simple name, so import static
                    // a.b.Order.Status.*; gives Status.
                    if (!names.contains(owner)) {
                        continue;
                    }
                    for (var e : enums) {
                        if (!e.name().equals(owner)) {
                            continue;
                        }
                        for (var value : e.constants()) {
                            if (!imported.group(2).equals("*") && !imported.group(2).equals(value)) {
                                continue;
                            }
                            // The lookbehind rejects a name that follows a dot or is part of a
                            // longer identifier, so other.PAID is not taken for the imported PAID.
                            var bare = Pattern.compile(
                                    "(?<![\\w$.])" + Pattern.quote(value) + "\\b").matcher(code);
                            while (bare.find()) {
                                if (!code.startsWith("import", lineStart(code, bare.start()))
                                        && !readOnly(code, bare.start(), bare.end())) {
                                    writes.uses.computeIfAbsent(owner + "." + value,
                                            k -> new ArrayList<>()).add(new Use(source.getKey(), code, null));
                                }
                            }
                        }
                    }
                }
            }
            return writes;
        }

        /** Whether the constant is written anywhere. */
        boolean writes(StoredEnum e, String value) {
            return where(e, value) != null;
        }

        /** The file name of a use that refers to this enum's constant, or {@code null}. */
        String where(StoredEnum e, String value) {
            for (var use : uses.getOrDefault(e.name() + "." + value, List.of())) {
                // A qualifier that is neither the enum's file name nor its own name belongs to
                // another type of that simple name and is skipped. An unqualified use is kept.
                if (use.qualifier() != null && !use.qualifier().equals(e.outer())
                        && !use.qualifier().equals(e.name())) {
                    continue;
                }
                // The first visible use decides, and its file name is what the messages show.
                if (visible(e, use)) {
                    return use.path().substring(use.path().lastIndexOf('/') + 1);
                }
            }
            return null;
        }

        /** Whether the file of a use can see the enum: same module, same package or an import. */
        private static boolean visible(StoredEnum e, Use use) {
            // Inside the same module no import is needed. Across modules the enum is visible
            // through the same package, an import of its file's type or package, or a static
            // import. Without a package it is never visible across modules.
            if (module(use.path()).equals(e.module())) {
                return true;
            }
            var code = use.code();
            return !e.pkg().isEmpty() && (code.contains("package " + e.pkg() + ";")
                    || code.contains("import " + e.pkg() + "." + e.outer() + ";")
                    || code.contains("import " + e.pkg() + "." + e.outer() + ".")
                    || code.contains("import " + e.pkg() + ".*;")
                    || code.contains("import static " + e.pkg() + "." + e.outer() + "."));
        }

        /** Where the text of the line holding {@code at} starts, after its indentation. */
        private static int lineStart(String code, int at) {
            // Starts after the previous newline and its indentation, so the import test holds only
            // when import opens the line.
            var nl = code.lastIndexOf('\n', at);
            var start = nl + 1;
            while (start < at && Character.isWhitespace(code.charAt(start))) {
                start++;
            }
            return start;
        }
    }

    /** Whether a use only compares the constant ({@code ==}, {@code !=}, equals) or is a case label. */
    static boolean readOnly(String code, int start, int end) {
        // Looks at most 300 characters back and 30 forward. A comparison or a case keyword outside
        // that window does not make the use a read.
        var before = code.substring(Math.max(0, start - 300), start).stripTrailing();
        var after = code.substring(end, Math.min(code.length(), end + 30)).stripLeading();
        if (before.endsWith("==") || before.endsWith("!=") || after.startsWith("==")
                || after.startsWith("!=")) {
            return true;
        }
        // equals counts in either position, including a two-argument call such as
        // Objects.equals(status, Status.PAID), where the text before the use ends in
        // "equals(status,".
        if (after.startsWith(".equals(") || before.endsWith("equals(")
                || before.matches("(?s).*\\bequals\\s*\\([^;(){}]*,$")) {
            return true;
        }
        // The statement the use stands in starts after the last ';', '{', '}', '->' or single ':'.
        var arrow = before.lastIndexOf("->");
        // arrow + 1 points at the '>' of "->", so the statement text starts right after the arrow.
        // In case NEW -> Status.PAID nothing is left before the use, so it counts as a write.
        var cut = Math.max(Math.max(before.lastIndexOf(';'), before.lastIndexOf('{')),
                Math.max(before.lastIndexOf('}'), arrow < 0 ? -1 : arrow + 1));
        // A single colon ends a label or the else part of ?:, while "::" of a method reference is
        // passed over. In a ? b : Status.PAID the text before the use is empty, so it counts as a
        // write.
        for (var i = before.length() - 1; i > cut; i--) {
            if (before.charAt(i) == ':'
                    && (i == 0 || before.charAt(i - 1) != ':')
                    && (i + 1 >= before.length() || before.charAt(i + 1) != ':')) {
                cut = i;
                break;
            }
        }
        // Only a use that is itself the label is a read. In case Status.PAID: the text left is
        // "case", and in case A, Status.PAID -> it is "case A,".
        var at = before.substring(cut + 1).trim();
        return at.equals("case") || at.startsWith("case ");
    }

    // ------------------------------------------------------------- api contract

    /**
     * One HTTP endpoint and what a request to it must carry.
     *
     * @param module         the module the controller is in
     * @param file           the controller's file name, for messages
     * @param bodyType       the simple type of the {@code @RequestBody}, or {@code null}
     * @param requiredInputs the required parameters and headers
     */
    record Endpoint(String module, String file, String method, String path,
                    String bodyType, boolean bodyRequired, Set<String> requiredInputs) {

        /**
         * Path variables are already {} here, so /orders/{id} and /orders/{orderId} share the key
         * api:GET:/orders/{}.
         */
        String key() {
            return "api:" + method + ":" + path;
        }
    }

    private static final Pattern MAPPING = Pattern.compile(
            "@(Get|Post|Put|Delete|Patch|Request)Mapping\\b");
    private static final Pattern STRING_LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Set<String> MODIFIERS = Set.of("public", "protected", "private", "static", "final",
            "abstract", "synchronized", "default", "native");

    /** Endpoints that are gone, and inputs an existing endpoint newly requires. */
    static List<Finding> apiFindings(Map<String, String> before, Map<String, String> after) {
        var old = endpoints(before);
        // No endpoints before means nothing to break, and the after side is not scanned.
        if (old.isEmpty()) {
            return List.of();
        }
        var now = endpoints(after);
        var oldCode = new Declarations(before);
        var newCode = new Declarations(after);
        var findings = new ArrayList<Finding>();
        for (var entry : new TreeMap<>(old).entrySet()) {
            // Several controllers may map one key. The first one of the previous release is
            // compared with the same module's current one.
            var prior = entry.getValue().get(0);
            var currents = now.get(entry.getKey());
            if (currents == null) {
                // A mapping for any method on the same path still serves it.
                if (now.containsKey("api:ANY:" + prior.path())) {
                    continue;
                }
                findings.add(new Finding(entry.getKey(), Verdict.REFUSED, "API path removed",
                        prior.method() + " " + prior.path() + " (" + prior.module()
                                + ", " + prior.file() + ") is gone - an older till, or a service of the"
                                + " previous version, still calls it until it is updated. Keep it one"
                                + " more release; to drop it on purpose: " + entry.getKey()
                                + " market:contract in tools/migration-markers.txt"));
                continue;
            }
            // The endpoint of the same module, else the first.
            var current = currents.stream()
                    .filter(e -> e.module().equals(prior.module()))
                    .findFirst().orElse(currents.get(0));
            var reasons = new ArrayList<String>();
            if (current.bodyRequired() && !prior.bodyRequired()) {
                reasons.add("a request body");
            }
            // Only fields newly required are reported; a field required on both sides is not.
            if (current.bodyType() != null) {
                var nowRequired = newCode.requiredFields(current.module(), current.bodyType());
                // A body that had no type before counts as having no required fields.
                var beforeRequired = prior.bodyType() == null ? Set.<String>of()
                        : oldCode.requiredFields(prior.module(), prior.bodyType());
                for (var field : nowRequired) {
                    if (!beforeRequired.contains(field)) {
                        reasons.add("field " + field + " of " + current.bodyType());
                    }
                }
            }
            // Inputs compare as text, e.g. parameter page or header X-Shop, so a renamed input is
            // a new one.
            for (var input : current.requiredInputs()) {
                if (!prior.requiredInputs().contains(input)) {
                    reasons.add(input);
                }
            }
            if (!reasons.isEmpty()) {
                findings.add(new Finding(entry.getKey(), Verdict.REFUSED, "newly required in a request",
                        String.join(", ", reasons) + " (" + current.module()
                                + ", " + current.file() + ") - an older till does not send it. Make it"
                                + " optional (a default) for one release; to require it on purpose: "
                                + entry.getKey() + " market:contract in tools/migration-markers.txt"));
            }
        }
        return findings;
    }

    /** The endpoints of all controllers, by key. */
    static Map<String, List<Endpoint>> endpoints(Map<String, String> sources) {
        var out = new LinkedHashMap<String, List<Endpoint>>();
        for (var source : new TreeMap<>(sources).entrySet()) {
            var code = source.getValue();
            // Only files mentioning a controller annotation are scanned.
            if (!source.getKey().endsWith(".java")
                    || !(code.contains("@RestController") || code.contains("@Controller"))) {
                continue;
            }
            for (var endpoint : endpointsOf(source.getKey(), code)) {
                out.computeIfAbsent(endpoint.key(), k -> new ArrayList<>()).add(endpoint);
            }
        }
        return out;
    }

    /** The endpoints of one source file; a type-level {@code @RequestMapping} gives the path prefixes. */
    static List<Endpoint> endpointsOf(String path, String text) {
        // Comments are stripped but strings kept, because mapping paths are string literals.
        var code = stripCommentsKeepStrings(text);
        var module = module(path);
        var fileName = path.substring(path.lastIndexOf('/') + 1);
        // Without a type-level mapping, methods get one empty prefix.
        var basePaths = List.of("");
        var out = new ArrayList<Endpoint>();
        var m = MAPPING.matcher(code);
        while (m.find()) {
            var argumentsStart = skipWhitespace(code, m.end());
            var arguments = "";
            var resumeAt = argumentsStart;
            if (argumentsStart < code.length() && code.charAt(argumentsStart) == '(') {
                var close = matching(code, argumentsStart, '(', ')');
                arguments = code.substring(argumentsStart + 1, close);
                resumeAt = close + 1;
            }
            var subject = skipAnnotationsAndModifiers(code, resumeAt);
            var rest = code.substring(subject, Math.min(code.length(), subject + 20));
            if (rest.matches("(?s)^(class|interface|record|enum)\\b.*")) {
                // Only a type-level @RequestMapping sets the prefixes, and they apply to every
                // method mapping after it in the file.
                if (m.group(1).equals("Request")) {
                    basePaths = mappedPaths(arguments);
                }
                continue;
            }
            // A method: its parameter list opens before any body or semicolon.
            var open = code.indexOf('(', subject);
            var body = code.indexOf('{', subject);
            var semicolon = code.indexOf(';', subject);
            // A mapping whose '(' comes after a '{' or ';' is not on a method and is passed over.
            if (open < 0 || body >= 0 && body < open || semicolon >= 0 && semicolon < open) {
                continue;
            }
            var close = matching(code, open, '(', ')');
            var mapping = m.group(1);
            var methods = mapping.equals("Request") ? requestMethods(arguments)
                    : List.of(mapping.toUpperCase(Locale.ROOT));
            var parameters = parameters(code.substring(open + 1, close));
            // Every prefix, own path and method combine: prefixes /a and /b with @PostMapping("x")
            // give POST:/a/x and POST:/b/x.
            for (var base : basePaths) {
                for (var own : mappedPaths(arguments)) {
                    for (var method : methods) {
                        out.add(new Endpoint(module, fileName, method,
                                joinPath(base, own), parameters.bodyType(),
                                parameters.bodyRequired(), parameters.required()));
                    }
                }
            }
            // Scanning resumes after the parameter list, past the annotations inside it.
            m.region(Math.min(code.length(), close + 1), code.length());
        }
        return out;
    }

    /** What a method's parameters demand of a request. */
    record Parameters(String bodyType, boolean bodyRequired, Set<String> required) {
    }

    /**
     * The body type and the required {@code @RequestParam} / {@code @RequestHeader}
     * inputs of a parameter list; {@code required = false}, a default value,
     * {@code Optional} and map-like types make an input optional.
     */
    static Parameters parameters(String text) {
        String bodyType = null;
        var bodyRequired = false;
        var required = new TreeSet<String>();
        for (var parameter : splitArgs(text)) {
            var p = parameter.trim();
            if (p.isEmpty()) {
                continue;
            }
            // parameterType gives the element type for List, Set, Collection and Optional, so a
            // List<OrderDto> body is checked as OrderDto.
            var type = parameterType(p);
            if (p.matches("(?s).*@RequestBody\\b.*")) {
                bodyType = type;
                // A body is required unless required = false is given, as in Spring's default.
                bodyRequired = !annotationArgs(p, "RequestBody").matches(
                        "(?s).*\\brequired\\s*=\\s*false\\b.*");
            }
            for (var kind : new String[][]{{"RequestParam", "parameter"}, {"RequestHeader", "header"}}) {
                if (p.matches("(?s).*@" + kind[0] + "\\b.*")) {
                    var args = annotationArgs(p, kind[0]);
                    // Map, MultiValueMap and HttpHeaders take whatever is sent, so they require no
                    // particular input.
                    var isOptional = args.matches("(?s).*\\brequired\\s*=\\s*false\\b.*")
                            || args.matches("(?s).*\\bdefaultValue\\s*=.*")
                            || p.matches("(?s).*\\bOptional\\s*<.*") || type.equals("Map")
                            || type.equals("MultiValueMap") || type.equals("HttpHeaders");
                    if (!isOptional) {
                        // The name from value or name, else the parameter's own name.
                        var name = (String) null;
                        // The last value or name literal wins. @RequestHeader("X-Shop") gives
                        // X-Shop through the positional value.
                        for (var given : annotationValues(args).entrySet()) {
                            if (given.getKey().equals("value") || given.getKey().equals("name")) {
                                var named = STRING_LITERAL.matcher(given.getValue());
                                name = named.find() ? named.group(1) : name;
                            }
                        }
                        // Without a name the parameter's own name is used: @RequestParam int size
                        // gives parameter size.
                        if (name == null || name.isEmpty()) {
                            var words = removeAnnotations(p).trim().split("\\s+");
                            name = words[words.length - 1];
                        }
                        required.add(kind[1] + " " + name);
                    }
                }
            }
        }
        return new Parameters(bodyType, bodyRequired, required);
    }

    /** The simple type of a parameter; a List, Set, Collection or Optional gives its element type. */
    private static String parameterType(String parameter) {
        var adjusted = removeAnnotations(parameter).replaceAll("\\bfinal\\b", " ").trim();
        // The last space separates type and name, so "Map<String, String> m" gives Map<String,
        // String>.
        var space = adjusted.lastIndexOf(' ');
        var type = space < 0 ? adjusted : adjusted.substring(0, space).trim();
        var nested = Pattern.compile(
                "^(?:[\\w.]+\\.)?(?:List|Set|Collection|Optional)\\s*<\\s*([\\w.]+)").matcher(type);
        if (nested.find()) {
            type = nested.group(1);
        }
        // Type arguments, arrays and varargs are dropped and the package cut: com.x.Order[] gives
        // Order.
        type = type.replaceAll("<.*$", "").replace("[]", "").replace("...", "").trim();
        return type.substring(type.lastIndexOf('.') + 1);
    }

    /** The record and class declarations of a tree, for the required fields of request bodies. */
    static final class Declarations {

        private static final Pattern DECLARATION = Pattern.compile("\\b(?:record|class)\\s+([A-Z][\\w$]*)");
        // Types whose fields are not looked into.
        private static final Set<String> PLAIN = Set.of("String", "Object", "JsonNode", "ObjectNode",
                "Map", "Resource", "byte", "MultipartFile", "InputStream", "Integer", "Long", "Boolean",
                "BigDecimal");

        private final Map<String, String> sources;
        private final Map<String, List<String>> declaredIn = new LinkedHashMap<>();
        private final Map<String, String> code = new LinkedHashMap<>();
        private final Map<String, Set<String>> required = new LinkedHashMap<>();

        Declarations(Map<String, String> sources) {
            this.sources = sources;
            for (var source : new TreeMap<>(sources).entrySet()) {
                if (!source.getKey().endsWith(".java")) {
                    continue;
                }
                // The index comes from raw text. Where a name stood only in a comment,
                // declaredFields on stripped code returns null and the next file is tried.
                var m = DECLARATION.matcher(source.getValue());
                while (m.find()) {
                    declaredIn.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(source.getKey());
                }
            }
        }

        /**
         * The fields of a body type every request must carry: {@code @NotNull},
         * {@code @NotBlank}, {@code @NotEmpty} or {@code @JsonProperty(required = true)}.
         * A declaration in the same module is preferred.
         */
        Set<String> requiredFields(String module, String type) {
            // Plain types, and names not starting upper case such as int, have no fields to check.
            if (PLAIN.contains(type) || type.isEmpty() || !Character.isUpperCase(type.charAt(0))) {
                return Set.of();
            }
            // Cached per module and type; each side of the comparison has its own Declarations.
            return required.computeIfAbsent(module + ":" + type, key -> {
                var files = new ArrayList<>(declaredIn.getOrDefault(type, List.of()));
                // Same-module files come first. The sort is stable, so path order holds within
                // each group.
                files.sort(Comparator.comparing(f -> module(f).equals(module) ? 0 : 1));
                for (var file : files) {
                    var scanned = code.computeIfAbsent(file,
                            k -> stripCommentsKeepStrings(sources.get(k)));
                    var fields = MigrationLint.declaredFields(scanned, type);
                    if (fields != null) {
                        return MigrationLint.requiredOf(fields);
                    }
                }
                return Set.of();
            });
        }
    }

    /** The names of the required fields among declarations from {@link #declaredFields}. */
    private static Set<String> requiredOf(String fields) {
        var required = new TreeSet<String>();
        // Class fields arrive joined by ";\n", record components comma-separated. A class with one
        // field has no separator and goes through splitArgs, which keeps it whole.
        for (var field : fields.contains(";\n")
                ? List.of(fields.split(";\n")) : splitArgs(fields)) {
            // Annotations may be qualified, e.g. @jakarta.validation.constraints.NotNull.
            // JsonProperty counts only when required = true comes before its first ')'.
            var requires = field.matches(
                    "(?s).*@(?:[\\w.]+\\.)?(NotNull|NotBlank|NotEmpty)\\b.*")
                    || field.matches("(?s).*@(?:[\\w.]+\\.)?JsonProperty\\s*\\([^)]*"
                    + "\\brequired\\s*=\\s*true.*");
            if (!requires) {
                continue;
            }
            var plain = removeAnnotations(field);
            var initializer = plain.indexOf('=');
            var header = initializer < 0 ? plain : plain.substring(0, initializer);
            var words = header.trim().split("\\s+");
            // The name is the last word before any initializer: @NotNull Long shopId gives shopId.
            required.add(words[words.length - 1]);
        }
        return required;
    }

    /** The paths of a mapping annotation's arguments; none gives one empty path. */
    static List<String> mappedPaths(String text) {
        var out = new ArrayList<String>();
        for (var given : annotationValues(text).entrySet()) {
            // value and path are both read, one path per literal, so {"/a", "/b"} gives two.
            if (given.getKey().equals("value") || given.getKey().equals("path")) {
                var literal = STRING_LITERAL.matcher(given.getValue());
                var any = false;
                while (literal.find()) {
                    out.add(literal.group(1));
                    any = true;
                }
                // A constant instead of a literal is kept as written.
                if (!any && !given.getValue().isBlank()) {
                    // @GetMapping(ROOT) gives the path ROOT, not the constant's value.
                    out.add(given.getValue().trim());
                }
            }
        }
        // No path means the prefix alone: a @GetMapping without a path in a class mapped /orders
        // gives /orders.
        return out.isEmpty() ? List.of("") : out;
    }

    private static List<String> requestMethods(String text) {
        var out = new ArrayList<String>();
        var m = Pattern.compile("RequestMethod\\s*\\.\\s*(\\w+)").matcher(text);
        while (m.find()) {
            out.add(m.group(1));
        }
        // Without RequestMethod the key reads api:ANY:/path.
        return out.isEmpty() ? List.of("ANY") : out;
    }

    /** Annotation arguments by name; positional ones count as {@code value}. */
    private static Map<String, String> annotationValues(String text) {
        var values = new LinkedHashMap<String, String>();
        for (var part : splitArgs(text)) {
            var p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            // (?!=) keeps a comparison such as a == b from reading as a named argument. Repeated
            // names merge with commas.
            var name = Pattern.compile("^(\\w+)\\s*=(?!=)\\s*(.*)$", Pattern.DOTALL)
                    .matcher(p);
            if (name.matches()) {
                values.merge(name.group(1), name.group(2), (a, b) -> a + "," + b);
            } else {
                values.merge("value", p, (a, b) -> a + "," + b);
            }
        }
        return values;
    }

    /** The arguments of the named annotation in a parameter, empty without any. */
    private static String annotationArgs(String text, String name) {
        var at = Pattern.compile("@(?:[\\w.]+\\.)?" + name + "\\b").matcher(text);
        if (!at.find()) {
            return "";
        }
        var index = skipWhitespace(text, at.end());
        if (index >= text.length() || text.charAt(index) != '(') {
            return "";
        }
        return text.substring(index + 1, matching(text, index, '(', ')'));
    }

    /** Joins prefix and path without double or trailing slashes; path variables become {@code {}}. */
    static String joinPath(String base, String own) {
        // joinPath("/api/", "orders/{id}/") gives /api/orders/{}; two empty parts give /.
        var joined = ("/" + base + "/" + own).replaceAll("/+", "/");
        joined = joined.replaceAll("\\{[^}/]*}", "{}");
        return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined;
    }

    private static int skipWhitespace(String text, int index) {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /** Skips annotations and modifiers up to the declaration they belong to. */
    private static int skipAnnotationsAndModifiers(String text, int index) {
        while (true) {
            var after = skipWhitespace(text, index);
            if (after < text.length() && text.charAt(after) == '@') {
                var annotation = Pattern.compile("@[\\w.]+").matcher(text)
                        .region(after, text.length());
                if (!annotation.lookingAt()) {
                    return after;
                }
                after = skipWhitespace(text, annotation.end());
                if (after < text.length() && text.charAt(after) == '(') {
                    after = matching(text, after, '(', ')') + 1;
                }
                index = after;
                continue;
            }

            var modifier = Pattern.compile("[a-z]+\\b")
                    .matcher(text).region(after, text.length());
            // Stops at the first word that is not a modifier, such as the return type or class.
            if (!modifier.lookingAt() || !MODIFIERS.contains(modifier.group())) {
                return after;
            }
            index = modifier.end();
        }
    }

    /** The text with each annotation replaced by a space; string literals are kept. */
    private static String removeAnnotations(String text) {
        var out = new StringBuilder();
        var index = 0;
        while (index < text.length()) {
            var c = text.charAt(index);
            if (c == '"') {
                var end = skipString(text, index);
                out.append(text, index, end);
                index = end;
                continue;
            }
            if (c != '@') {
                out.append(c);
                index++;
                continue;
            }
            var name = Pattern.compile("@[\\w.]+").matcher(text).region(index, text.length());
            if (!name.lookingAt()) {
                out.append(c);
                index++;
                continue;
            }
            index = skipWhitespace(text, name.end());
            if (index < text.length() && text.charAt(index) == '(') {
                index = matching(text, index, '(', ')') + 1;
            }
            // Each annotation and its arguments become one space, so the words on both sides stay
            // apart.
            out.append(' ');
        }
        return out.toString();
    }

    /** Splits at top-level commas, outside strings, brackets and type arguments. */
    static List<String> splitArgs(String text) {
        var parts = new ArrayList<String>();
        var current = new StringBuilder();
        var depth = 0;
        var index = 0;
        while (index < text.length()) {
            var c = text.charAt(index);
            if (c == '"' || c == '\'') {
                var end = c == '"' ? skipString(text, index) : skipChar(text, index);
                current.append(text, index, end);
                index = end;
                continue;
            }
            // '<' opens a level like type arguments. '>' closes one only while a level is open and
            // it is not the '>' of ->. Unlike splitTopLevel, an empty text gives no parts and a
            // blank last part is dropped.
            if (c == '(' || c == '{' || c == '[' || c == '<') {
                depth++;
            } else if (c == ')' || c == '}' || c == ']'
                    || c == '>' && depth > 0 && (index == 0 || text.charAt(index - 1) != '-')) {
                depth--;
            }
            if (c == ',' && depth == 0) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
            index++;
        }
        if (!current.toString().isBlank()) {
            parts.add(current.toString());
        }
        return parts;
    }

    /**
     * The index of the bracket closing the one at {@code open}, skipping string and
     * character literals, or the text's length when it is not closed.
     */
    static int matching(String code, int open, char opener, char closer) {
        // depth starts at 0, and the character at open raises it to 1. For '<' character literals
        // are not skipped.
        var depth = 0;
        for (var i = open; i < code.length(); i++) {
            var c = code.charAt(i);
            if (c == '"') {
                i = skipString(code, i) - 1;
            } else if (c == '\'' && opener != '<') {
                i = skipChar(code, i) - 1;
            } else if (c == opener) {
                depth++;
            } else if (c == closer && --depth == 0) {
                return i;
            }
        }
        // Callers then take the rest of the text as the contents.
        return code.length();
    }

    /** The index after a string literal or text block starting at {@code start}. */
    private static int skipString(String code, int start) {
        if (code.startsWith("\"\"\"", start)) {
            var end = code.indexOf("\"\"\"", start + 3);
            return end < 0 ? code.length() : end + 3;
        }
        var index = start + 1;
        // A plain string ends at a newline at the latest, so an unterminated one cannot swallow
        // the rest of the file.
        while (index < code.length() && code.charAt(index) != '"' && code.charAt(index) != '\n') {
            if (code.charAt(index) == '\\') {
                index++;
            }
            index++;
        }
        return Math.min(code.length(), index + 1);
    }

    /** The index after a character literal starting at {@code start}. */
    private static int skipChar(String code, int start) {
        var index = start + 1;
        while (index < code.length() && code.charAt(index) != '\'' && code.charAt(index) != '\n') {
            if (code.charAt(index) == '\\') {
                index++;
            }
            index++;
        }
        return Math.min(code.length(), index + 1);
    }

    /** Java source without comments, its literals kept. */
    static String stripCommentsKeepStrings(String text) {
        var out = new StringBuilder(text.length());
        var i = 0;
        while (i < text.length()) {
            var c = text.charAt(i);
            var next = i + 1 < text.length() ? text.charAt(i + 1) : '\0';
            if (c == '/' && next == '/') {
                var end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
            } else if (c == '/' && next == '*') {
                var end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                out.append(' ');
            } else if (c == '"') {
                var end = skipString(text, i);
                out.append(text, i, end);
                i = end;
            } else if (c == '\'') {
                var end = skipChar(text, i);
                out.append(text, i, end);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The first segment of a relative path. */
    private static String module(String file) {
        var slash = file.indexOf('/');
        return slash < 0 ? file : file.substring(0, slash);
    }

    /**
     * The simple types of the fields annotated {@code @Enumerated}; for a generic
     * type, its last type argument.
     */
    static Set<String> enumeratedTypes(String text) {
        var types = new LinkedHashSet<String>();
        var code = stripJavaComments(text);
        // The optional group takes @Enumerated's own arguments, e.g. (EnumType.STRING), so the
        // declaration starts after them.
        var m = Pattern.compile("@Enumerated\\b(\\s*\\([^)]*\\))?").matcher(code);
        while (m.find()) {
            // The declaration ends at the next ';' or '{'.
            var end = code.length();
            // Ending at '{' too lets an annotated getter count: public Status getStatus() { gives
            // Status.
            for (var stop : new char[]{';', '{'}) {
                var at = code.indexOf(stop, m.end());
                if (at >= 0 && at < end) {
                    end = at;
                }
            }
            var declaration = code.substring(m.end(), end).replaceAll("@[\\w.]+(\\s*\\([^)]*\\))?", " ");
            var initializer = declaration.indexOf('=');
            if (initializer >= 0) {
                declaration = declaration.substring(0, initializer);
            }
            declaration = declaration.replaceAll("\\b(private|protected|public|final|static|transient|volatile)\\b", " ").trim();
            String type;
            var generic = declaration.indexOf('<');
            // For a collection or map the last type argument is taken: Map<String, Status> gives
            // Status.
            if (generic >= 0 && declaration.lastIndexOf('>') > generic) {
                var wrapped = declaration.substring(generic + 1, declaration.lastIndexOf('>'));
                var slot = wrapped.split(",");
                type = slot[slot.length - 1].trim();
            } else {
                var tokens = declaration.split("\\s+");
                // With fewer than two words there is no type and name, so nothing is recorded.
                if (tokens.length < 2) {
                    continue;
                }
                // The word before the field name.
                type = tokens[tokens.length - 2];
            }
            // The package is cut and other signs dropped: a.b.Status[] gives Status.
            type = type.substring(type.lastIndexOf('.') + 1)
                    .replaceAll("[^A-Za-z0-9_$]", "");
            if (!type.isEmpty()) {
                types.add(type);
            }
        }
        return types;
    }

    /** The enums a source declares, each with its constants. */
    static Map<String, Set<String>> enumsDeclared(String text) {
        var result = new LinkedHashMap<String, Set<String>>();
        var code = stripJavaComments(text);
        // Matches enum Status implements Labeled { as well, and nested enums of the file.
        var m = Pattern.compile("\\benum\\s+([A-Za-z_$][A-Za-z0-9_$]*)[^{;]*\\{").matcher(code);
        while (m.find()) {
            var i = m.end();
            var depth = 0;
            var body = new StringBuilder();
            // The constants end at the first top-level ';' or '}'.
            while (i < code.length()) {
                var c = code.charAt(i);
                // Arguments and bodies raise the depth, so enum Status { NEW, PAID(2) { ... },
                // CLOSED; } gives NEW, PAID, CLOSED.
                if ((c == ';' || c == '}') && depth == 0) {
                    break;
                }
                if (c == '(' || c == '{') {
                    depth++;
                } else if (c == ')' || c == '}') {
                    depth--;
                }
                body.append(c);
                i++;
            }
            var constants = new LinkedHashSet<String>();
            // An enum without constants gives one empty entry and so no constant.
            for (var entry : splitTopLevelBraces(body.toString())) {
                var t = entry.replaceAll("@[\\w.]+(\\s*\\([^)]*\\))?", " ").trim();
                var starting = IDENT.matcher(t);
                if (starting.lookingAt() && !t.isEmpty()) {
                    constants.add(starting.group(1));
                }
            }
            // A second enum of one name in the file replaces the first.
            result.put(m.group(1), constants);
        }
        return result;
    }

    private static final Pattern IDENT = Pattern.compile("\"?([A-Za-z_][A-Za-z0-9_$]*)\"?");

    /** Splits at commas outside parentheses and braces. */
    private static java.util.List<String> splitTopLevelBraces(String text) {
        var parts = new java.util.ArrayList<String>();
        var depth = 0;
        var current = new StringBuilder();
        for (var c : text.toCharArray()) {
            if (c == '(' || c == '{') {
                depth++;
            } else if (c == ')' || c == '}') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    /** Java source without comments, its string and character literals emptied. */
    private static String stripJavaComments(String text) {
        var out = new StringBuilder();
        var i = 0;
        while (i < text.length()) {
            var c = text.charAt(i);
            var next = i + 1 < text.length() ? text.charAt(i + 1) : '\0';
            if (c == '/' && next == '/') {
                var end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
            } else if (c == '/' && next == '*') {
                var end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                out.append(' ');
            } else if (c == '"') {
                if (text.startsWith("\"\"\"", i)) {
                    var end = text.indexOf("\"\"\"", i + 3);
                    i = end < 0 ? text.length() : end + 3;
                } else {
                    i++;
                    while (i < text.length() && text.charAt(i) != '"' && text.charAt(i) != '\n') {
                        if (text.charAt(i) == '\\') {
                            i++;
                        }
                        i++;
                    }
                    i++;
                }
                // Literals become "" and ' ', so names and keywords inside them are not matched
                // while the code keeps its shape.
                out.append("\"\"");
            } else if (c == '\'') {
                var end = i + 1;
                while (end < text.length() && text.charAt(end) != '\'' && text.charAt(end) != '\n') {
                    if (text.charAt(end) == '\\') {
                        end++;
                    }
                    end++;
                }
                i = end + 1;
                out.append("' '");
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Migrations, and main Java sources outside the Java migrations. */
    static boolean relevant(String path) {
        // Other Java files under a db/migration folder, such as helpers of Java migrations, are
        // not sources.
        return MIGRATION_PATH.matcher(path).matches()
                || (path.endsWith(".java")
                && path.matches("^[^/]+/src/main/java/.+")
                && !path.contains("/db/migration/"));
    }

    /**
     * The relevant files of the working tree; hidden, {@code node_modules} and
     * {@code target} directories are skipped.
     */
    public static Snapshot workingTree(Path root) throws IOException {
        var migrations = new TreeMap<String, String>();
        var sources = new TreeMap<String, String>();
        // Modules are the top-level directories, and only their src/main trees are read.
        try (Stream<Path> level1 = Files.list(root)) {
            var dirs = level1.filter(Files::isDirectory).toList();
            for (var dir : dirs) {
                var name = dir.getFileName().toString();
                if (name.startsWith(".") || name.equals("node_modules") || name.equals("target")) {
                    continue;
                }
                var main = dir.resolve("src").resolve("main");
                if (!Files.isDirectory(main)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(main)) {
                    for (var file : files.filter(Files::isRegularFile).toList()) {
                        // Relative paths use '/' on every platform, matching MIGRATION_PATH and
                        // the marker keys.
                        var relative = root.relativize(file).toString().replace('\\', '/');
                        // The migration test comes first, and relevant excludes db/migration, so a
                        // Java migration lands only in migrations.
                        if (MIGRATION_PATH.matcher(relative).matches()) {
                            migrations.put(relative, Files.readString(file, StandardCharsets.UTF_8));
                        } else if (relevant(relative)) {
                            var content = Files.readString(file, StandardCharsets.UTF_8);
                            if (mattersForEnums(content)) {
                                sources.put(relative, content);
                            }
                        }
                    }
                }
            }
        }
        return new Snapshot(migrations, sources);
    }

    /** The relevant files at a git revision, read with {@code ls-tree} and {@code cat-file --batch}. */
    public static Snapshot atRevision(Path repo, String revision) throws IOException {
        // --full-tree lists paths from the repository root, wherever -C points.
        var listing = new String(git(repo, null, "ls-tree", "-r", "--full-tree", revision),
                StandardCharsets.UTF_8);
        var blobs = new LinkedHashMap<String, String>();
        for (var line : listing.split("\n")) {
            var tab = line.indexOf('\t');
            if (tab < 0) {
                continue;
            }
            var meta = line.substring(0, tab).split(" ");
            var path = line.substring(tab + 1);
            // Each line reads "<mode> <type> <id>\t<path>". Only blobs are kept, so submodule
            // entries of type commit drop out. Relevance is tested on the path before any content
            // is fetched.
            if (meta.length == 3 && "blob".equals(meta[1]) && relevant(path)) {
                blobs.put(path, meta[2]);
            }
        }
        var ids = new StringBuilder();
        blobs.values().forEach(id -> ids.append(id).append('\n'));
        // One cat-file process answers every id, in the order asked. Ids are hexadecimal, hence
        // ASCII.
        var answer = git(repo, ids.toString().getBytes(StandardCharsets.US_ASCII), "cat-file", "--batch");
        // Each object: "<id> <type> <size>\n", the content, then "\n".
        var contents = new LinkedHashMap<String, String>();
        var i = 0;
        while (i < answer.length) {
            var eol = indexOf(answer, (byte) '\n', i);
            if (eol < 0) {
                break;
            }
            var header = new String(answer, i, eol - i, StandardCharsets.US_ASCII).split(" ");
            // For an unknown id git answers "<id> missing", two words, which ends here with an
            // IOException.
            if (header.length < 3) {
                throw new IOException("git cat-file: unexpected answer " + String.join(" ", header));
            }
            // size counts bytes, so each content is cut from the raw answer before it is decoded.
            // Decoding the whole answer first would shift every offset after a multi-byte
            // character.
            var size = Integer.parseInt(header[2]);
            contents.put(header[0], new String(answer, eol + 1, size, StandardCharsets.UTF_8));
            // Skips the header line, size bytes of content and the newline git writes after each
            // object.
            i = eol + 1 + size + 1;
        }
        var migrations = new TreeMap<String, String>();
        var sources = new TreeMap<String, String>();
        blobs.forEach((blobPath, id) -> {
            // One content per id serves every path whose blob has that id.
            var content = contents.getOrDefault(id, "");
            if (MIGRATION_PATH.matcher(blobPath).matches()) {
                migrations.put(blobPath, content);
            } else if (mattersForEnums(content)) {
                sources.put(blobPath, content);
            }
        });
        return new Snapshot(migrations, sources);
    }

    /** Every relevant source is kept. */
    private static boolean mattersForEnums(String text) {
        return true;
    }

    private static int indexOf(byte[] bytes, byte value, int from) {
        for (var i = from; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Runs git in the repository and returns its standard output. */
    static byte[] git(Path repo, byte[] input, String... args) throws IOException {
        var command = new ArrayList<String>();
        command.add("git");
        command.add("-C");
        command.add(repo.toAbsolutePath().toString());
        command.addAll(List.of(args));
        // stderr is discarded, so a full error pipe cannot stall git.
        var process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Input is fed on its own thread while the output is read, so neither pipe blocks.
        Thread feeder = null;
        if (input != null) {
            feeder = new Thread(() -> {
                try (var stdin = process.getOutputStream()) {
                    stdin.write(input);
                } catch (IOException ignored) {
                    // the exit value reports the failure
                }
            }, "git-input");
            feeder.start();
        } else {
            // Closing stdin at once tells git there is no input.
            process.getOutputStream().close();
        }
        var out = new ByteArrayOutputStream();
        // Output is read to its end before waiting, and the five-minute limit then bounds the
        // exit.
        try (var stdout = new BufferedInputStream(process.getInputStream())) {
            stdout.transferTo(out);
        }
        try {
            if (!process.waitFor(5, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException("git " + String.join(" ", args) + " did not finish");
            }
            if (feeder != null) {
                // Joined after exit, so the input thread has finished before the result is used.
                feeder.join();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        if (process.exitValue() != 0) {
            throw new IOException("git " + String.join(" ", args) + " failed (exit " + process.exitValue()
                    + ") - is " + (args.length > 0 ? args[args.length - 1] : "") + " a revision of " + repo + "?");
        }
        return out.toByteArray();
    }
}
