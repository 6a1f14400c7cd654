package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The edition this installation runs, and how long it may keep running. Built
 * from a module-service verdict.
 *
 * <p>{@code paidUntil} is the last covered day: the licence date capped at
 * {@link #CONTACT_GRACE_DAYS} days past the day of {@code trustUntil}.
 * {@code expiredOn} is the last day the licence was valid, once that day is
 * over. While a paid edition is expired or has lost contact, it keeps running
 * until {@code paidUntil}, and {@code daysLeft} counts the whole calendar days
 * up to and including that day.
 */
public record LicenceEdition(
        boolean paid,
        LocalDate paidUntil,            // the last day the modules run — that day included
        String reason,                  // null while fine; EXPIRED or NO_CONTACT while counting down
        int daysLeft,                   // 0 while fine, days up to and including paidUntil while counting down
        LocalDate expiredOn,            // last licence-valid day; null while the licence holds
        LocalDate lastContact,          // day of the last check; null = never
        String words                    // message text for the user; null while fine
) {

    /** Possible {@link #reason}s. */
    public static final String EXPIRED = "EXPIRED";
    public static final String NO_CONTACT = "NO_CONTACT";

    public static final int CONTACT_GRACE_DAYS = 14;

    /** the day edges are decided on, independent of the machine's zone. */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** The free edition: nothing paid, nothing to say. */
    public static LicenceEdition free() {
        return new LicenceEdition(false, null, null, 0, null, null, null);
    }

    static LicenceEdition of(JsonNode doc, Instant checkedAt, Instant now) {
        // Day edges are taken in Sofia time, whatever the machine zone.
        LocalDate today = now.atZone(SOFIA).toLocalDate();
        LocalDate validUntil = date(doc, "validUntil");

        // A server that sends an edition says itself whether it is paid and until
        // when; otherwise the legacy "active" flag and validUntil decide.
        boolean saidByServer = doc.has("edition");
        // With an edition field, "active" is ignored. Without one, a paidUntil field is ignored
        // and validUntil stands in.
        boolean paidByServer = saidByServer
                ? "paid".equals(doc.path("edition").asText())
                : doc.path("active").asBoolean(false);
        LocalDate licencePaidUntil = saidByServer ? date(doc, "paidUntil") : validUntil;

        // Contact grace: paid use continues CONTACT_GRACE_DAYS days past the day of
        // trustUntil. Contact counts as lost once the instant trustUntil is reached.
        Instant trustUntil = Instant.parse(doc.path("trustUntil").asText());
        // Example: trustUntil on day D keeps paid use through day D+14.
        LocalDate contactPaidUntil = trustUntil.atZone(SOFIA).toLocalDate()
                .plusDays(CONTACT_GRACE_DAYS);
        // Whichever ends first: the licence's paid date or the contact grace.
        LocalDate paidUntil = licencePaidUntil != null && licencePaidUntil.isBefore(contactPaidUntil)
                ? licencePaidUntil
                : contactPaidUntil;

        // Set only from the day after validUntil.
        LocalDate expiredOn = validUntil != null && today.isAfter(validUntil) ? validUntil : null;
        LocalDate lastContact = checkedAt == null ? null : checkedAt.atZone(SOFIA).toLocalDate();

        // After paidUntil the result is the free edition, but expiredOn and lastContact are still
        // reported.
        if (paidByServer && !today.isAfter(paidUntil)) {
            // Contact is lost at the instant trustUntil, not at the start of its day.
            boolean noContact = !now.isBefore(trustUntil);
            // An expiry is reported unless the lost contact ends paid use sooner.
            String reason = null;
            // Under lost contact, EXPIRED still wins when the licence date is what caps paidUntil,
            // ties included.
            if (expiredOn != null && (!noContact || paidUntil.equals(licencePaidUntil))) {
                reason = EXPIRED;
            } else if (noContact) {
                reason = NO_CONTACT;
            }
            if (reason == null) {
                return new LicenceEdition(true, paidUntil, null, 0, null, lastContact, null);
            }
            // Both ends count: today equal to paidUntil gives 1.
            int daysLeft = (int) ChronoUnit.DAYS.between(today, paidUntil) + 1;
            String left = "Платените модули работят още " + daysLeft
                    + (daysLeft == 1 ? " ден" : " дни") + " (до " + DAY.format(paidUntil)
                    + " включително), после касата минава в безплатното издание";
            String words = EXPIRED.equals(reason)
                    ? "Лицензът изтече на " + DAY.format(expiredOn) + ". " + left
                      + " - продажбите и данните остават. Поднови лиценза при доставчика на софтуера."
                    : "Касата не е виждала сървъра на доставчика от "
                      + (lastContact == null ? "дълго време" : DAY.format(lastContact))
                      + ". " + left
                      + ", докато връзката се върне - продажбите и данните остават. Провери интернета на касата.";
            return new LicenceEdition(true, paidUntil, reason, daysLeft, expiredOn, lastContact, words);
        }
        return new LicenceEdition(false, null, null, 0, expiredOn, lastContact, null);
    }

    /** The map form of this edition, dates as ISO strings. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("paid", paid);
        out.put("paidUntil", paidUntil == null ? null : paidUntil.toString());
        out.put("reason", reason);
        // Null rather than 0 while nothing is counting down.
        out.put("daysLeft", reason == null ? null : daysLeft);
        out.put("expiredOn", expiredOn == null ? null : expiredOn.toString());
        out.put("lastContact", lastContact == null ? null : lastContact.toString());
        out.put("words", words);
        return out;
    }

    private static LocalDate date(JsonNode doc, String field) {
        JsonNode value = doc.path(field);
        // Blank or non-text gives null. Text that is not an ISO date throws
        // DateTimeParseException.
        return value.isTextual() && !value.asText().isBlank()
                ? LocalDate.parse(value.asText()) : null;
    }
}
