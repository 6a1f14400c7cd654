package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;

/**
 * Правилото дали и как може да се върне предишната версия спрямо нейния rollbackFloor.
 */
public final class GoBackRule {

    public enum Way {
        /** Версията не е под floor-а — обикновено връщане. */
        BACK,
        /** Версията е под floor-а, но копието отпреди може да се върне с нея. */
        BACK_WITH_COPY,
        /** Версията е под floor-а и копието не може да се върне. */
        HOLD,
    }

    public record Verdict(Way way, String reason) {}

    private GoBackRule() {}

    /** Празен floor или версия, не по-ниска от него. */
    public static boolean floorOk(String before, String floor) {
        // A blank floor allows any version, and a version equal to the floor passes. A null
        // version never passes a non-blank floor.
        return floor == null || floor.isBlank()
                || (before != null && AppLayout.compare(before, floor) >= 0);
    }

    public static Verdict decide(String before, String floor, PreMigrationCopy.Restore restore) {
        if (floorOk(before, floor)) {
            return new Verdict(Way.BACK, null);
        }
        // A copy that exists but is not allowed leads to HOLD with the copy's own reason.
        if (restore != null && restore.allowed()) {
            return new Verdict(Way.BACK_WITH_COPY,
                    "версия " + before + " е под rollbackFloor " + floor
                            + " - връща се и копието отпреди");
        }
        return new Verdict(Way.HOLD, "версия " + before + " е под rollbackFloor " + floor
                + ", а копието не може да се върне ("
                + (restore == null ? "няма копие отпреди обновлението" : restore.reason()) + ")");
    }
}
