package bg.market.launcher.agent;

import bg.market.launcher.agent.update.UpdateReasons;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

/**
 * Изпитване на цяла нова версия през няколко рестарта: следи я след всеки старт, връща я, ако не
 * тръгне здрава, и помни провалите.
 *
 * <p>Състоянието е в {@code whole-switch.txt} в директорията на версиите; провалите се пазят във
 * {@code failed-<версия>.txt}, а върнатите stub-ове — в {@code stub-reverted-<версия>.txt}.
 */
final class WholeTrial {

    /** Файлът със състоянието на изпитването. */
    static final String FILE = "whole-switch.txt";

    /** Колко старта без здраве се търпят, преди версията да се върне. */
    static final int MAX_TRIALS = 2;

    /** Колко дълго версията трябва да работи здраво, за да се приеме. */
    static final Duration WATCH = Duration.ofMinutes(10);

    /** След толкова време без здраве версията се връща. */
    static final Duration GIVE_UP = Duration.ofMinutes(30);

    /**
     * NONE leaves things as they are, COMMIT accepts the version, and ROLL_BACK asks the caller to
     * go back.
     */
    enum Action { NONE, COMMIT, ROLL_BACK }

    private final Path root;

    WholeTrial(Path versionsRoot) {
        this.root = versionsRoot;
    }

    /** Дали версията се е проваляла или stub-ът ѝ е върнат. */
    static boolean failed(Path versionsRoot, String version) {
        // Either marker counts, so a version whose stub was reverted is treated like one that
        // failed.
        return Files.exists(versionsRoot.resolve("failed-" + version + ".txt"))
                || Files.exists(versionsRoot.resolve("stub-reverted-" + version + ".txt"));
    }

    /** Записва превключването от {@code from} към {@code to}, по желание с копие отпреди миграциите. */
    void switched(String from, String to, Path copyFile, Instant copyAt) throws IOException {
        Properties p = new Properties();
        p.setProperty("state", "SWITCHED");
        p.setProperty("from", from == null ? "" : from);
        p.setProperty("to", to);
        p.setProperty("trials", "0");
        p.setProperty("at", Instant.now().toString());
        if (copyFile != null && copyAt != null) {
            p.setProperty("copy", copyFile.toString());
            p.setProperty("copyAt", copyAt.toString());
        }
        write(p);
    }

    /** Превключване без копие. */
    void switched(String from, String to) throws IOException { switched(from, to, null, null); }

    /** Решава какво да се прави при старт на {@code version}. */
    Action onStart(String version) throws IOException {
        Properties p = read();
        String state = p.getProperty("state", "");
        // A missing file gives state "", which is not open. COMMITTED, ROLLED_BACK and ABANDONED
        // are not open either, so they never act again.
        if (!open(state) || version == null) {
            return Action.NONE;
        }
        String to = p.getProperty("to");
        String from = p.getProperty("from", "");
        if (state.equals("GIVING_UP") && version.equals(to)) {
            // връщането е решено преди рестарта
            return Action.ROLL_BACK;
        }
        if (version.equals(to) && state.equals("HOLDING")) {
            // задържаната версия остава без ново броене
            return Action.NONE;
        }
        // ROLLING_BACK is excluded so that starting the new version again during a return does not
        // count as another trial.
        if (version.equals(to) && !state.equals("ROLLING_BACK")) {
            // The counter starts at "0" from switched. With MAX_TRIALS 2, starts one and two give
            // NONE and start three (3 > 2) gives up. A non-numeric value throws
            // NumberFormatException.
            int trials = Integer.parseInt(p.getProperty("trials", "0")) + 1;
            p.setProperty("trials", String.valueOf(trials));
            p.setProperty("state", "TRIAL");
            write(p);
            // When there is no previous version, giveUp returns NONE without writing, so the state
            // stays TRIAL and later starts keep counting.
            return trials > MAX_TRIALS ? giveUp(p, UpdateReasons.startedWithoutHealth(trials)) : Action.NONE;
        }
        // A start of the old version means the pointer went back to it, whether by this agent or
        // from outside.
        if (version.equals(from)) {
            // The new version counts as never started only when it is still SWITCHED, has zero
            // trials and has no stub-reverted marker.
            boolean neverStarted =
                    state.equals("SWITCHED") && "0".equals(p.getProperty("trials", "0"))
                            && !Files.exists(root.resolve("stub-reverted-" + to + ".txt"));
            if (neverStarted) {
                // новата версия изобщо не е стартирала, затова не се смята за провалена
                p.setProperty("state", "ABANDONED");
                write(p);
                return Action.NONE;
            }
            // During ROLLING_BACK the reason saved by giveUp is used. Otherwise the start file
            // went back on its own.
            markFailed(to, state.equals("ROLLING_BACK") ? UpdateReasons.bg(p.getProperty("why", "версията е върната назад"))
                    : UpdateReasons.startFileWentBack(from));
            p.setProperty("state", "ROLLED_BACK");
            write(p);
        }
        return Action.NONE;
    }

    /** Всяка минута: приема версията след {@link #WATCH} здраво време или я връща след {@link #GIVE_UP} без здраве. */
    Action onMinute(String version, Duration uptime, boolean healthy) throws IOException {
        Properties p = read();
        String st = p.getProperty("state", "");
        // Only the version on trial in TRIAL or HOLDING is watched, so every other state or
        // version gets NONE.
        if ((!st.equals("TRIAL") && !st.equals("HOLDING")) || version == null || !version.equals(p.getProperty("to"))) {
            return Action.NONE;
        }
        // A held version can still be committed once it has run healthy for WATCH (10 minutes).
        if (healthy && uptime.compareTo(WATCH) >= 0) {
            p.setProperty("state", "COMMITTED");
            p.setProperty("committedAt", Instant.now().toString());
            write(p);
            return Action.COMMIT;
        }
        // The time-based give-up applies only in TRIAL, so a HOLDING version is never returned for
        // staying unhealthy. Healthy but under WATCH, or unhealthy but under GIVE_UP, gives NONE.
        if (!healthy && uptime.compareTo(GIVE_UP) >= 0 && st.equals("TRIAL")) {
            return giveUp(p, UpdateReasons.neverHealthy(uptime.toMinutes()));
        }
        return Action.NONE;
    }

    void rollingBack() throws IOException {
        rollingBack(null);
    }

    /** Отбелязва новата версия като провалена, с дадения ред или със записаната причина, и започва връщането. */
    void rollingBack(String line) throws IOException {
        Properties p = read();
        // An explicit line takes the place of the recorded reason in the failure file.
        markFailed(p.getProperty("to"),
                line != null ? line : UpdateReasons.bg(p.getProperty("why", "версията е върната назад")));
        p.setProperty("state", "ROLLING_BACK");
        write(p);
    }

    /** Задържа версията въпреки неуспеха, с причината. */
    void hold(String line) throws IOException {
        Properties p = read();
        p.setProperty("state", "HOLDING");
        p.setProperty("held", line == null ? "" : line);
        write(p);
    }

    /** Причината за задържане, ако още не е докладвана; иначе null. */
    String heldUnreported() throws IOException {
        Properties p = read();
        // A held reason is returned once. After heldReported writes heldReportedAt, this returns
        // null.
        return "HOLDING".equals(p.getProperty("state")) && !p.containsKey("heldReportedAt")
                ? p.getProperty("held", "") : null;
    }

    /** Отбелязва, че задържането е докладвано. */
    void heldReported() throws IOException {
        Properties p = read();
        p.setProperty("heldReportedAt", Instant.now().toString());
        write(p);
    }

    /** Причината за връщането. */
    String reason() throws IOException { return UpdateReasons.bg(read().getProperty("why", "версията е върната назад")); }

    /** Версията, към която се връща; null, ако няма предишна. */
    String backTo() throws IOException {
        String from = read().getProperty("from", "");
        return from.isEmpty() ? null : from;
    }

    /** Копието отпреди миграциите или null. */
    Path copy() throws IOException {
        String p = read().getProperty("copy", "");
        return p.isEmpty() ? null : Path.of(p);
    }

    /** Кога е направено копието или null. */
    Instant copyAt() throws IOException {
        String at = read().getProperty("copyAt", "");
        return at.isEmpty() ? null : Instant.parse(at);
    }

    /** Новата версия или null. */
    String to() throws IOException { String t = read().getProperty("to", ""); return t.isEmpty() ? null : t; }

    /** Провалените версии, които още не са докладвани, с причината за всяка. */
    static Map<String, String> unreported(Path versionsRoot) throws IOException {
        Map<String, String> left = new TreeMap<>();
        if (!Files.isDirectory(versionsRoot)) {
            return left;
        }
        try (Stream<Path> files = Files.list(versionsRoot)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                if (!name.startsWith("failed-") || !name.endsWith(".txt")) {
                    continue;
                }
                // The version is the text between the prefix and the suffix, so "failed-1.4.2.txt"
                // gives "1.4.2".
                String version = name.substring("failed-".length(), name.length() - ".txt".length());
                // A matching ".reported" marker means the vendor has already accepted this
                // failure.
                if (!Files.exists(versionsRoot.resolve("failed-" + version + ".reported"))) {
                    left.put(version, Files.readString(f, StandardCharsets.UTF_8).strip());
                }
            }
        }
        return left;
    }

    /**
     * Докладва задържането и недокладваните провали, без този на текущата версия.
     *
     * @param send праща {@code (вид, ред)} и връща дали е прието
     * @return колко доклада са приети
     */
    int tellVendor(String version, BiPredicate<String, String> send) throws IOException {
        int told = 0;
        String held = heldUnreported();
        if (held != null && send.test("UPDATE_HELD", held)) {
            heldReported();
            told++;
        }
        for (Map.Entry<String, String> given : unreported(root).entrySet()) {
            // The failure of the version now running is not reported as abandoned.
            if (given.getKey().equals(version)) {
                continue;
            }
            String line = "версия " + given.getKey() + " е изоставена на тази каса, работи "
                    + version + ": " + given.getValue();
            // Only an accepted report is marked. A rejected one stays unreported and is sent again
            // on the next call.
            if (send.test("UPDATE_ROLLED_BACK", line)) {
                reported(root, given.getKey());
                told++;
            }
        }
        return told;
    }

    /** Отбелязва провала на версията като докладван. */
    static void reported(Path versionsRoot, String version) throws IOException {
        bg.market.launcher.agent.AppLayout.writeAtomically(
                versionsRoot.resolve("failed-" + version + ".reported"), Instant.now() + "\n");
    }

    /** Текущото състояние. */
    String state() throws IOException { return read().getProperty("state", ""); }

    /** Решава връщане с причината; без предишна версия няма към какво да се върне. */
    private Action giveUp(Properties p, String why) throws IOException {
        // Without a previous version nothing is written and the state stays as it was.
        if (p.getProperty("from", "").isEmpty()) {
            return Action.NONE;
        }
        p.setProperty("state", "GIVING_UP");
        p.setProperty("why", why);
        write(p);
        return Action.ROLL_BACK;
    }

    /** Записва версията като провалена. */
    private void markFailed(String version, String why) throws IOException {
        bg.market.launcher.agent.AppLayout.writeAtomically(
                root.resolve("failed-" + version + ".txt"), Instant.now() + " " + why + "\n");
    }

    private static boolean open(String state) {
        return state.equals("SWITCHED") || state.equals("TRIAL")
                || state.equals("ROLLING_BACK") || state.equals("GIVING_UP") || state.equals("HOLDING");
    }

    private Properties read() throws IOException {
        Properties p = new Properties();
        // A missing file gives empty properties, which callers read as no trial.
        Path file = root.resolve(FILE);
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(in);
            }
        }
        return p;
    }

    private void write(Properties p) throws IOException {
        StringWriter text = new StringWriter();
        // The comment line is only a header in the file, and read ignores it.
        p.store(text, "a whole version on trial (WholeTrial)");
        Files.createDirectories(root);
        bg.market.launcher.agent.AppLayout.writeAtomically(root.resolve(FILE), text.toString());
    }
}
