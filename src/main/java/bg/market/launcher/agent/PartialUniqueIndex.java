package bg.market.launcher.agent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognition of plain nullable columns a statement adds, and of partial unique indexes
 * made over such a column of the same table.
 */
final class PartialUniqueIndex {

    /** A constraint or a check is not a column. */
    private static final Pattern ADD_CONSTRAINT =
            Pattern.compile("^ADD (CONSTRAINT|CHECK|UNIQUE|PRIMARY KEY|FOREIGN KEY|EXCLUDE)\\b.*");
    /**
     * What, after the name of the column, makes clear that there is a constraint or default
     * carried by it.
     */
    private static final Pattern NOT_PLAIN =
            Pattern.compile(".*\\b(NOT NULL|DEFAULT|GENERATED|SERIAL|BIGSERIAL|SMALLSERIAL"
                    + "|IDENTITY|REFERENCES|UNIQUE|CHECK|PRIMARY KEY)\\b.*");
    /**
     * A unique index on one column of a table, partial on that same column being not null.
     * Groups: the table, the indexed column, the column in the condition.
     */
    private static final Pattern PARTIAL_UNIQUE = Pattern.compile(
            "^CREATE UNIQUE INDEX (?:IF NOT EXISTS )?\"?[A-Z_][A-Z0-9_$]*\"? ON (?:ONLY )?"
                    + "(?:\\S+\\.)?\"?([A-Z_][A-Z0-9_$]*)\"?\\s*(?:USING BTREE\\s*)?"
                    + "\\(\\s*\"?([A-Z_][A-Z0-9_$]*)\"?\\s*\\)"
                    + "\\s*WHERE\\s*\\(?\\s*\"?([A-Z_][A-Z0-9_$]*)\"? IS NOT NULL\\s*\\)?\\s*;?\\s*$");

    private PartialUniqueIndex() {}

    /**
     * The name of the column that the action adds, if it is a plain one: a type without
     * constraints or defaults. Otherwise {@code null}.
     */
    static String addedNullableColumn(String action) {
        // Whitespace is collapsed to single spaces. The patterns are case-sensitive, so only
        // upper-case text is recognized.
        String a = action.replaceAll("\\s+", " ").trim();
        // Example: "ADD CONSTRAINT ..." and "ADD PRIMARY KEY ..." give null.
        if (!a.startsWith("ADD ") || ADD_CONSTRAINT.matcher(a).matches()) return null;
        String column = a.replaceFirst("^ADD (COLUMN )?", "");
        // Example: "ADD COLUMN NOTE TEXT DEFAULT ''" and "ADD IF NOT EXISTS NOTE TEXT" give null;
        // "ADD COLUMN NOTE TEXT" goes on.
        if (column.startsWith("IF NOT EXISTS ") || NOT_PLAIN.matcher(column).matches()) return null;
        int space = column.indexOf(' ');
        // Quotes are dropped: "\"NOTE\" TEXT" gives NOTE.
        String name = (space < 0 ? column : column.substring(0, space)).replace("\"", "");
        return name.matches("[A-Z_][A-Z0-9_$]*") ? name : null;
    }

    /** Is this statement a partial unique index over a column that was made in the same table. */
    static boolean onOwnColumn(String upper, String table, List<String[]> made) {
        Matcher m = PARTIAL_UNIQUE.matcher(upper.trim());
        // Example: "CREATE UNIQUE INDEX UX ON PUBLIC.ORDERS (CODE) WHERE CODE IS NOT NULL" gives
        // ORDERS and CODE twice. The schema prefix is not captured, and the indexed and
        // conditioned columns must be the same.
        if (!m.matches() || !m.group(1).equals(table) || !m.group(2).equals(m.group(3))) return false;
        for (String[] object : made) {
            // Only three-element {"COLUMN", table, column} entries count; other entries are
            // ignored.
            if (object.length == 3 && object[0].equals("COLUMN")
                    && object[1].equals(table) && object[2].equals(m.group(2)))
                return true;
        }
        return false;
    }
}
