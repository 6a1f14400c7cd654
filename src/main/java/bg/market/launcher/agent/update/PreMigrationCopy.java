package bg.market.launcher.agent.update;

import java.time.Instant;

/**
 * Решава дали преди обновление да се прави копие на базите и дали това копие може да се възстанови
 * автоматично.
 */
public final class PreMigrationCopy {

    private PreMigrationCopy() {
    }

    /** Какво да стане с копието преди обновлението. */
    public enum Copy {
        /** Копие трябва да се направи. */
        MAKE,
        /** Нищо не е записано след последния архив — ново копие не се прави. */
        SKIP_BACKUP_IS_CURRENT,
        /** Пакетът няма да мигрира базите — копие не е нужно. */
        NOT_NEEDED
    }

    /** Решава дали да се направи, или пропусне копието. */
    public static Copy decide(ReleaseManifest release,
                              String running,
                              Instant lastBackup,
                              Writes writes) {
        // A null manifest never gives NOT_NEEDED. The decision then rests on the backup check
        // alone.
        if (release != null && !release.mayMigrate(running)) {
            return Copy.NOT_NEEDED;
        }
        // Последният архив е достатъчен само ако със сигурност нищо не е записано след него.
        return lastBackup != null && writes.noneAfter(lastBackup)
                ? Copy.SKIP_BACKUP_IS_CURRENT
                : Copy.MAKE;
    }

    /**
     * Решава дали копието отпреди обновлението може да се възстанови автоматично: не може, ако няма копие,
     * ако записите не са известни или ако след копието има продажба, фискален бон, локална промяна или
     * възстановяване от архив.
     */
    public static Restore mayRestore(Instant copyAt, Writes writes) {
        if (copyAt == null) {
            return new Restore(false, "няма копие отпреди обновлението");
        }
        // This check must come before the moment checks. unknown() carries only nulls, and nulls
        // would pass every test below.
        if (!writes.known()) {
            return new Restore(false, "не може да се провери дали нещо е записано след копието");
        }
        // A write exactly at copyAt does not block; only strictly later moments do. A null moment
        // counts as no write.
        if (writes.lastCompletedSale() != null && writes.lastCompletedSale().isAfter(copyAt)) {
            return new Restore(false, "след копието има приключена продажба");
        }
        if (writes.lastFiscalReceipt() != null && writes.lastFiscalReceipt().isAfter(copyAt)) {
            return new Restore(false, "след копието има фискален бон");
        }
        if (writes.lastLocalChange() != null && writes.lastLocalChange().isAfter(copyAt)) {
            return new Restore(false, "след копието има локална промяна");
        }
        // Възстановяване от архив след копието също прави копието неподходящо.
        if (writes.lastRestore() != null && writes.lastRestore().isAfter(copyAt)) {
            return new Restore(false, "след копието базите са възстановени от архив");
        }
        return new Restore(true, "нищо не е записано след копието");
    }

    /**
     * Моментите на последните записи в базите.
     *
     * @param known             {@code false}, когато моментите не са могли да се прочетат.
     * @param lastCompletedSale последната приключена продажба или {@code null}.
     * @param lastFiscalReceipt последният фискален бон или {@code null}.
     * @param lastLocalChange   последният ред в {@code change_log} или {@code null}.
     * @param lastRestore       последното възстановяване от архив или {@code null}.
     */
    public record Writes(boolean known, Instant lastCompletedSale, Instant lastFiscalReceipt,
                         Instant lastLocalChange, Instant lastRestore) {

        /**
         * This four-argument form leaves lastRestore null.
         */
        public Writes(boolean known, Instant lastCompletedSale, Instant lastFiscalReceipt, Instant lastLocalChange) {
            this(known, lastCompletedSale, lastFiscalReceipt, lastLocalChange, null);
        }

        /** Записите не са известни. */
        public static Writes unknown() {
            // known is false, so noneAfter is false and mayRestore refuses whatever the moments
            // are.
            return new Writes(false, null, null, null);
        }

        /** Известни записи без момент на възстановяване. */
        public static Writes of(Instant lastCompletedSale, Instant lastFiscalReceipt, Instant lastLocalChange) {
            return new Writes(true, lastCompletedSale, lastFiscalReceipt, lastLocalChange);
        }

        /** Същите записи с даден момент на възстановяване. */
        public Writes withRestore(Instant restoredAt) {
            // known is kept as it is, so adding a restore moment to unknown writes still leaves
            // them unknown.
            return new Writes(known, lastCompletedSale, lastFiscalReceipt, lastLocalChange, restoredAt);
        }

        /** Дали със сигурност нищо не е записано след {@code moment}; при неизвестни записи — {@code false}. */
        boolean noneAfter(Instant moment) {
            // Null moments count as no write. Known writes that are all null therefore give true
            // for any non-null moment.
            return known && moment != null
                    && atOrBefore(lastCompletedSale, moment) && atOrBefore(lastFiscalReceipt, moment)
                    && atOrBefore(lastLocalChange, moment) && atOrBefore(lastRestore, moment);
        }

        private static boolean atOrBefore(Instant write, Instant moment) {
            return write == null || !write.isAfter(moment);
        }
    }

    /** Дали автоматичното възстановяване е позволено и защо. */
    public record Restore(boolean allowed, String reason) {
    }
}
