/*
 * Describes an update plan, meaning which of the core, services and desktop parts change and the
 * ordered steps to run, and maps each step to the part it touches.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;

import java.util.List;

public final class ApplyPlanner {

    public enum Strategy { S4, S1, POINTER_ONLY, S3 }

    public record Plan(boolean core, boolean services, boolean desktop,
                       List<Strategy> order) {

        /**
         * List.copyOf keeps the order immutable, and a null list or entry throws.
         */
        public Plan { order = List.copyOf(order); }

        public Strategy next() {
            return order.isEmpty() ? null : order.get(0);
        }
    }

    private ApplyPlanner() {}

    public static AppLayout.Part part(Strategy strategy) {
        return switch (strategy) {
            case S4 -> AppLayout.Part.CORE;
            case S1, POINTER_ONLY -> AppLayout.Part.SERVICES;
            case S3 -> AppLayout.Part.DESKTOP;
        };
    }
}
