package bg.market.launcher.agent;

import java.util.Map;

/**
 * Lets a manager allow or stop help from the phone through {@link HelpService}; from a phone,
 * help may only be viewing.
 */
final class HelpAllowAgent {
    private final HelpService service;

    HelpAllowAgent(HelpService service) {
        this.service = service;
    }

    /**
     * A null, blank or "view" mode is accepted; any other mode is refused with 403 before the
     * service is called.
     */
    Map<String, Object> allow(People.Person manager, int hours, String mode) {
        if (mode != null && !mode.isBlank() && !"view".equals(mode)) {
            throw new HelpRefusal(403, "От телефона помощта е само гледане.");
        }
        return service.allowFromPhone(manager.userId(), manager.fullName(), hours);
    }

    Map<String, Object> stop(People.Person manager) {
        return service.stopFromPhone(manager.userId(), manager.fullName());
    }

    Map<String, Object> state() {
        return service.state();
    }
}
