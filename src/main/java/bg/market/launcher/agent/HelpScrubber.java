package bg.market.launcher.agent;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Разкаскването: скрива имена, лични данни, суми и тайни в текста, преди да излезе през линията
 * за помощ.
 */
public final class HelpScrubber {

    /** Етикет на име — стойността се скрива. */
    private static final Pattern NAME_LABEL = Pattern.compile(
            "");
    private static final Pattern IBAN = Pattern.compile(
            "");
    private static final Pattern VAT = Pattern.compile(
            "");
    private static final Pattern EMAIL = Pattern.compile(
            "");
    private static final Pattern BEARER = Pattern.compile("(?i)bearer\\s+\\S+");
    /** Лицензният ключ. */
    private static final Pattern LICENCE_KEY = Pattern.compile(
            "");
    /** Тайните двойки secret/password/token/… = стойност. */
    private static final Pattern SECRET_PAIR = Pattern.compile(
            "(?i)(secret|password|passwd|token|licensekey|licencekey|apikey|api_key|jwt)([\\s]*[=:][\\s]*)(\\S+)");
    private static final Pattern AMOUNT = Pattern.compile(
            "");
    /** Лични номера и телефони — стават ***. */
    private static final Pattern ID_OR_PHONE = Pattern.compile(
            "");
    /** Префиксът на редовете с отказани продажби. */
    public static final String REFUSED_SALE = "ОТКАЗ-АПАРАТ:";

    private HelpScrubber() {
    }

    public static String scrub(String text, List<String> names) {
        if (text == null) return "";
        String out = text;
        if (names != null) {
            for (String name : names) {
                // Имената под два знака не се скриват.
                if (name != null && name.strip().length() >= 2) out = out.replace(name, "***");
            }
        }
        out = NAME_LABEL.matcher(out).replaceAll("$1$2***");
        out = IBAN.matcher(out).replaceAll("BG**IBAN**");
        out = VAT.matcher(out).replaceAll("");
        out = EMAIL.matcher(out).replaceAll("***@***");
        out = BEARER.matcher(out).replaceAll("Bearer ***");
        out = LICENCE_KEY.matcher(out).replaceAll("");
        out = SECRET_PAIR.matcher(out).replaceAll("$1$2***");
        out = AMOUNT.matcher(out).replaceAll("");
        out = ID_OR_PHONE.matcher(out).replaceAll("***");
        return out;
    }

    /** Ценовото поле в реда на отказа. */
    private static final Pattern PRICE_FIELD = Pattern.compile(
            "");
    private static final String PRICE_HOLD = "";

    /** Разкаскване с пазена цена — само за редовете с {@link #REFUSED_SALE}: останалите
     *  минават през обикновеното. */
    public static String scrubKeepingPrice(String text, List<String> names) {
        if (text == null || !text.startsWith(REFUSED_SALE)) return scrub(text, names);
        java.util.regex.Matcher price = PRICE_FIELD.matcher(text);
        if (!price.find()) return scrub(text, names);
        String kept = price.group(1) + "=" + price.group(2);
        // Ценовото поле се изважда преди разкаскването и се връща дословно след него.
        String held = text.substring(0, price.start()) + PRICE_HOLD
                + text.substring(price.end());
        return scrub(held, names).replace(PRICE_HOLD, kept);
    }

    /** Имената, потребителските имена и кодовете на операторите от списъка. */
    public static List<String> namesOf(List<People.Person> people) {
        return people.stream()
                .flatMap(p -> java.util.stream.Stream.of(p.fullName(), p.username(), p.operatorCode()))
                .filter(s -> s != null && !s.isBlank())
                .distinct().toList();
    }

    /** Скрива серийния номер освен първите и последните два знака. */
    public static String serial(String value) {
        if (value == null) return null;
        String v = value.strip();
        if (v.length() <= 4) return v.isEmpty() ? v : "**";
        return v.substring(0, 2) + "***" + v.substring(v.length() - 2);
    }
}
