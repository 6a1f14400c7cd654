package bg.market.launcher.agent;

import bg.market.launcher.agent.update.UpdateApplier;

import java.util.Optional;

/**
 * Как лаунчерът управлява услугите на машината.
 */
public interface StackControl {

    /** Дали лаунчерът управлява услугите. */
    boolean managesServices();

    /**
     * Спира услугите, изпълнява {@code action} и ги пуска отново.
     */
    void restartAround(WhileStopped action) throws Exception;

    /** Подготовка за версията; по подразбиране нищо. */
    default void prepare(String version) {
    }

    /** Може ли да предаде работещите услуги на новата си версия. По подразбиране не може. */
    default boolean canHandOver() {
        // Callers should check this before calling handOverToNewCore, because the default
        // implementation of that method throws.
        return false;
    }

    /**
     * Предава работещите услуги на новата версия.
     *
     * @throws IllegalStateException по подразбиране, защото предаването не се поддържа
     */
    default void handOverToNewCore() {
        throw new IllegalStateException(
                "Лаунчерът не може да предаде работещите услуги на новата си версия.");
    }

    /** Приложителят на обновления, ако има такъв. */
    default Optional<UpdateApplier> updateApplier() {
        return Optional.empty();
    }

    /** Работата, която тече докато услугите са спрени. */
    @FunctionalInterface
    interface WhileStopped {
        void run() throws Exception;
    }

    /** Без управление на услуги - рестартът винаги се отказва. */
    StackControl NONE = new StackControl() {
        @Override public boolean managesServices() { return false; }

        // The action never runs here. The refusal is an exception, so callers see a failure rather
        // than a silent skip.
        @Override public void restartAround(WhileStopped action) {
            throw new IllegalStateException("Лаунчерът не управлява услугите на тази машина - " +
                    "спри касата и пусни лаунчера.");
        }
    };
}
