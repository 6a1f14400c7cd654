package bg.market.launcher.agent.update;

import bg.market.launcher.agent.PgTools;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Чете {@link PreMigrationCopy.Writes}: моментите на последната приключена продажба, последния фискален
 * бон ({@code market_sales_db}) и последния ред в {@code change_log} на всяка от базите, която го има.
 */
public final class PgWrites {

    /** Базата с продажбите. */
    static final String SALES_DB = "market_sales_db";

    /** Моментът на последната приключена продажба, в секунди от epoch. */
    static final String LAST_SALE = "SELECT extract(epoch FROM max(completed_at)) FROM sales"
            + " WHERE completed_at IS NOT NULL";

    /**
     * Моментът на последния фискален бон — {@code max(greatest(completed_at, last_activity_at))} върху
     * продажбите с номер на фискален бон, в секунди от epoch.
     */
    static final String LAST_RECEIPT = "SELECT extract(epoch FROM max(greatest(completed_at, last_activity_at)))"
            + " FROM sales WHERE fiscal_receipt_number IS NOT NULL AND fiscal_receipt_number <> ''";

    /** Дали базата изобщо има таблица {@code change_log}. */
    static final String HAS_CHANGE_LOG = "SELECT to_regclass('public.change_log') IS NOT NULL";

    private final Query query;
    private final List<String> databases;
    private final Supplier<String> nodeId;

    public PgWrites(PgTools pg, Supplier<String> nodeId) {
        this(pg::query, PgTools.DATABASES, nodeId);
    }

    public PgWrites(Query query, List<String> databases, Supplier<String> nodeId) {
        this.query = query;
        this.databases = databases;
        this.nodeId = nodeId;
    }

    /**
     * Моментите на последните записи. При всеки неуспех да се прочетат връща
     * {@link PreMigrationCopy.Writes#unknown()}.
     */
    public PreMigrationCopy.Writes read() {
        try {
            Instant sale = epoch(query.run(SALES_DB, LAST_SALE));
            Instant receipt = epoch(query.run(SALES_DB, LAST_RECEIPT));
            // A null supplier is treated the same as a missing node id.
            String node = safeNode(nodeId == null ? null : nodeId.get());
            Instant change = null;
            for (String db : databases) {
                // Only "t" counts as having the table, in any case and with surrounding whitespace
                // ignored. Any other answer skips this database.
                if (!"t".equalsIgnoreCase(query.run(db, HAS_CHANGE_LOG).strip())) {
                    continue;
                }
                // With no usable node id the filter is dropped, so rows from every node count.
                Instant here = epoch(query.run(db, "SELECT extract(epoch FROM max(changed_at)) FROM change_log"
                        + (node == null ? "" : " WHERE node_id = '" + node + "'")));
                // Keeps the latest moment across databases. A database whose change_log is empty
                // gives a null max and leaves the value unchanged.
                if (here != null && (change == null || here.isAfter(change))) {
                    change = here;
                }
            }
            return PreMigrationCopy.Writes.of(sale, receipt, change);
        } catch (IOException | RuntimeException stayCoarse) {
            return PreMigrationCopy.Writes.unknown();
        }
    }

    /**
     * Първият ред на отговора като секунди от epoch (с дробна част) към {@link Instant}. {@code null}
     * при празен отговор.
     */
    static Instant epoch(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Only the first line is parsed. For example, "1700000000.25" gives 1700000000 s and
        // 250000000 ns.
        BigDecimal seconds = new BigDecimal(text.strip().lines().findFirst().orElse("").strip());
        return Instant.ofEpochSecond(seconds.longValue(),
                seconds.remainder(BigDecimal.ONE).movePointRight(9).longValue());
    }

    /**
     * nodeId се вгражда в SQL-а, затова се приема само от безопасни знаци (до 64). Иначе {@code null},
     * и тогава {@code change_log} се чете без филтър по възел.
     */
    static String safeNode(String id) {
        return id != null && id.matches("[A-Za-z0-9._:-]{1,64}") ? id : null;
    }

    /**
     * nodeId на местния възел — свойството {@code nodeId} от {@code node.properties} в дадената папка.
     * {@code null}, когато файлът или стойността липсват или файлът не се чете.
     */
    public static String nodeIdIn(Path replicationHome) {
        Path file = replicationHome.resolve("node.properties");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties values = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
        } catch (IOException stayCoarse) {
            return null;
        }
        String id = values.getProperty("nodeId");
        return id == null || id.isBlank() ? null : id.strip();
    }

    /** Изпълнява една SQL заявка срещу дадена база и връща текстовия ѝ отговор. */
    @FunctionalInterface
    public interface Query {
        String run(String database, String sql) throws IOException;
    }
}
