package bg.market.launcher.agent;

import java.util.Map;
import java.util.function.Supplier;

// SKELETON: filled by issue 3.
final class RecoveryCodeGiver {

    RecoveryCodeGiver(Supplier<String> code, Supplier<String> firm, Supplier<String> computerName, AgentDiary diary) {
    }

    Object give(People.Person person, String deviceName) {
        throw new UnsupportedOperationException("TODO");
    }
}
