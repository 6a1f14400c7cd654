package bg.market.launcher.agent;

import java.net.http.HttpClient;

// SKELETON: filled by issue 5.
final class PhoneUnlock {

    record Result(int status, String code, String message) {
    }

    PhoneUnlock(HttpClient http, String gateway) {
    }

    Result check(byte[] deviceKey, String requestNonce, byte[] body, People.Person person) {
        return new Result(501, "TODO", "TODO");
    }
}
