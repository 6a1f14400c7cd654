package bg.market.launcher.agent;

import bg.market.launcher.agent.update.GoBackRule;
import bg.market.launcher.agent.update.PreMigrationCopy;
import bg.market.launcher.agent.update.UpdateApplier;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.function.BiConsumer;

/** Трите изхода от изпитването на цяла версия: оставане без връщане, връщане с копието отпреди
 *  миграциите и връщане без него. Записът се държи от {@link WholeTrial}. */
final class WholeGoBack {

    /** Как завършва връщането: спиране на всичко, насочване към версия и изход. */
    interface Ending {
        void stopEverything();
        void pointAt(String version) throws IOException;
        void exit(int code);
    }

    private WholeGoBack() {}

    /** Връща начина, по който е завършено: задържане, връщане с копието или връщане без него. */
    static GoBackRule.Way roll(
            WholeTrial trial,
            String running,
            String floor,
            UpdateApplier.Copies copies,
            UpdateApplier.Services services,
            BiConsumer<String, String> report,
            Ending ending) throws IOException {

        String back = trial.backTo();
        Path copy = trial.copy();
        Instant copyAt = trial.copyAt();
        // The first decision is taken before anything is stopped, so a HOLD here leaves services
        // running and the process alive.
        GoBackRule.Verdict verdict =
                GoBackRule.decide(back, floor, restoreOf(copy, copyAt, copies));

        if (verdict.way() == GoBackRule.Way.HOLD) {
            hold(trial, running, verdict.reason(), report);
            return GoBackRule.Way.HOLD;
        }
        boolean withCopy = false;
        PreMigrationCopy.Restore restore = restoreOf(copy, copyAt, copies);
        if (restore.allowed()) {
            if (services != null && services.managesServices()) {
                services.pauseSupervision(true);
                services.stop();   // службите се спират преди връщането на копието
            }
            // След спирането на службите проверката се прави отново.
            restore = restoreOf(copy, copyAt, copies);
            // The restore check is repeated with the write count read after the services stop,
            // because they may have written since the first check. The verdict follows that newer
            // count.
            verdict = GoBackRule.decide(back, floor, restore);
            if (verdict.way() == GoBackRule.Way.HOLD) {
                hold(trial, running, verdict.reason(), report);
                // Supervision is already paused and services are stopped, so a HOLD at this point
                // ends the process with code 70 instead of carrying on.
                restart(ending);
                return GoBackRule.Way.HOLD;
            }
            if (restore.allowed()) {
                try {
                    copies.restore(copy);
                    withCopy = true;
                } catch (Exception e) {
                    String why = "копието не можа да се върне: "
                            + (e.getMessage() == null ? e.toString() : e.getMessage());
                    // The failure aborts the return only when the verdict requires the copy. For
                    // BACK the code still goes back.
                    if (verdict.way() == GoBackRule.Way.BACK_WITH_COPY) {
                        // Копие отпреди миграцията, което не е върнато, не позволява старият код да
                        // тръгне отгоре на по-нова база.
                        hold(trial, running, why, report);
                        restart(ending);
                        return GoBackRule.Way.HOLD;
                    }
                    // Когато копието не е задължително, връщането продължава и неуспехът само се докладва.
                    report.accept("UPDATE_RESTORE_FAILED",
                            "Цяла версия " + running + ": " + why + " - кодът се връща без него.");
                }
            }
        }
        String line = "версия " + running + " не тръгна здрава (" + trial.reason() + ")"
                + " - обратно към " + back + (withCopy ? " с копието отпреди миграциите" : "");
        System.out.println("[update] UPDATE_ROLLED_BACK " + line);
        trial.rollingBack(line);
        ending.stopEverything();   // ДО указателя — иначе новият тръгва
        ending.pointAt(back);
        System.out.println("[update] Връщането е завършено: от версия " + running + " към " + back
                + " - " + trial.reason() + (withCopy ? " (с копието отпреди миграциите)" : ""));
        // Every path that goes back ends with exit code 70. The return value matters only to an
        // Ending whose exit returns.
        ending.exit(FullStopSwitch.EXIT_SWITCH);
        return withCopy ? GoBackRule.Way.BACK_WITH_COPY : GoBackRule.Way.BACK;
    }

    /** Може ли копието отпреди обновлението да се върне; без копие — не. */
    private static PreMigrationCopy.Restore restoreOf(Path copy, Instant copyAt, UpdateApplier.Copies copies) {
        // A missing path, a missing timestamp or no Copies each mean no restore.
        if (copy == null || copyAt == null || copies == null) {
            return new PreMigrationCopy.Restore(false, "няма копие отпреди обновлението");
        }
        return PreMigrationCopy.mayRestore(copyAt, copies.writes());
    }

    private static void hold(WholeTrial trial, String running, String reason,
            BiConsumer<String, String> report) throws IOException {
        String line = "версия " + running + " не тръгна здрава, но остава: " + reason;
        System.out.println("[update] UPDATE_HELD " + line);
        trial.hold(line);
    }

    private static void restart(Ending ending) {
        ending.stopEverything();
        ending.exit(FullStopSwitch.EXIT_SWITCH);
    }
}
