package bg.market.launcher.agent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Скрива тайни и данни от записите на журнала.
 */
public final class LogSanitizer {

    private static final String HIDDEN = "[скрито]";

    /**
     * A JWT header segment begins with "eyJ". The third part may be empty, as in an unsigned
     * token.
     */
    private static final Pattern JWT = Pattern.compile(
            "eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]*");

    private static final Pattern BEARER = Pattern.compile(
            "(?i)\\b(bearer|device)\\s+[A-Za-z0-9._~+/=-]{8,}");

    /**
     * Group 2 keeps the separator, including a JSON key's closing quote, so only the value is
     * replaced. A value is a whole quoted string or runs to whitespace, ',', ';', '&' or ')'.
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)\\b(password|passwd|pwd|secret|token|api[_-]?key|authorization|recovery[_-]?code)"
                    + "\\b(\"?\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s,;&)]+)");

    private static final Pattern LICENSE = Pattern.compile("lic_[A-Za-z0-9]{12,}");

    private static final Pattern FAILING_ROW = Pattern.compile("(?i)\\bfailing row contains");

    /** Краят на данните след "failing row contains". */
    private static final Pattern ROW_END = Pattern.compile(
            "(?i)\\)\\.(?=\\]|\\s*\\z|\\s+call getnextexception)");

    /** Началото на съобщение за грешка в пакетен запис. */
    private static final Pattern BATCH_ENTRY = Pattern.compile("(?i)\\bbatch entry \\d+ ");

    /** Краят на същото съобщение. */
    private static final Pattern ABORTED = Pattern.compile("(?i) was aborted");

    /** Начало на нов запис в журнала. */
    private static final Pattern NEW_RECORD = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}|\\[[\\w.-]+\\] |\\s+at [\\w$./]+\\(|Caused by: ");

    private LogSanitizer() {
    }

    /** Обезличава пълен многоредов текст. */
    public static String clean(String text) {
        return new Lines().text(text);
    }

    /** Скрива токени, пароли и лицензни ключове. */
    private static String secrets(String text) {
        // JWT runs first, so "token=eyJ…" becomes "token=[jwt]" and SECRET then hides that as
        // well.
        String s = JWT.matcher(text).replaceAll("[jwt]");
        s = BEARER.matcher(s).replaceAll("$1 " + HIDDEN);
        s = SECRET.matcher(s).replaceAll("$1$2" + HIDDEN);
        return LICENSE.matcher(s).replaceAll("lic_…");
    }

    /**
     * Обезличава журнала ред по ред и помни дали скритите данни продължават на следващия ред.
     */
    public static final class Lines {

        /** Скритите данни след "failing row contains" продължават на следващия ред. */
        private boolean inRow;

        /** Скритото съобщение за пакетен запис продължава на следващия ред. */
        private boolean inStatement;

        public String line(String line) {
            if (line == null || line.isEmpty()) {
                return line;
            }
            return oneLine(secrets(line));
        }

        /** Обезличава пълен текст и запазва оригиналните му краища на ред. */
        public String text(String text) {
            if (text == null || text.isEmpty()) {
                return text;
            }
            // Secrets are hidden in the whole text before splitting, so a quoted value spanning
            // lines is caught here but not by line().
            String s = secrets(text);
            StringBuilder out = new StringBuilder(s.length());
            int from = 0;
            int nl;
            while ((nl = s.indexOf('\n', from)) >= 0) {
                out.append(oneLine(s.substring(from, nl))).append('\n');
                from = nl + 1;
            }
            return out.append(oneLine(s.substring(from))).toString();
        }

        private String oneLine(String line) {
            // A trailing '\r' is cut before matching so ROW_END's \z sees the line end. It is put
            // back so an untouched line stays identical.
            boolean cr = line.endsWith("\r");
            String cleaned = rows(cr ? line.substring(0, line.length() - 1) : line);
            return cr ? cleaned + '\r' : cleaned;
        }

        private String rows(String s) {
            if (s.isEmpty()) {
                return s;
            }
            // Нов запис прекратява скриването.
            if ((inRow || inStatement) && NEW_RECORD.matcher(s).lookingAt()) {
                // Without this, a row or batch message that never closes would hide the rest of
                // the log.
                inRow = false;
                inStatement = false;
            }
            // The whole line is hidden, even text after the closing ")." on it.
            if (inRow) {
                inRow = !ROW_END.matcher(s).find();
                return HIDDEN;
            }
            StringBuilder out = new StringBuilder(s.length());
            int from = 0;
            if (inStatement) {
                Matcher end = ABORTED.matcher(s);
                if (!end.find()) {
                    return HIDDEN;
                }
                inStatement = false;
                out.append(HIDDEN);
                // Text up to " was aborted" is hidden. The rest is kept and scanned again.
                from = end.start();
            }
            Matcher row = FAILING_ROW.matcher(s);
            Matcher batch = BATCH_ENTRY.matcher(s);
            while (true) {
                boolean isRow = row.find(from);
                boolean isBatch = batch.find(from);
                if (!isRow && !isBatch) {
                    return out.append(s, from, s.length()).toString();
                }
                // The earlier match wins. After "failing row contains", the rest of the line is
                // hidden and nothing more is scanned.
                if (isRow && (!isBatch || row.start() < batch.start())) {
                    inRow = !ROW_END.matcher(s).find(row.end());
                    return out.append(s, from, row.end()).append(' ').append(HIDDEN).toString();
                }
                out.append(s, from, batch.end()).append(HIDDEN);
                Matcher end = ABORTED.matcher(s);
                if (!end.find(batch.end())) {
                    // Краят на съобщението не е на този ред.
                    inStatement = true;
                    return out.toString();
                }
                from = end.start();
            }
        }
    }
}
