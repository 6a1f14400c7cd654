/*
 * Hands the recovery code and a shop label to a phone and records the handover in the agent diary.
 * The code, firm and computer name come from suppliers that are read on each call, so every answer
 * carries the values current at that moment. The returned map is the whole answer for the phone.
 */
package bg.market.launcher.agent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Gives the recovery code to the manager's phone, which keeps it for a restore with the phone:
 * the code and the shop it belongs to are what the phone's restore envelope later carries back.
 */
final class RecoveryCodeGiver {

    /** The diary event written for every code given. */
    static final String DIARY_TYPE = "RECOVERY_CODE_GIVEN";

    private final Supplier<String> code;
    private final Supplier<String> firm;
    private final Supplier<String> computerName;
    private final AgentDiary diary;

    RecoveryCodeGiver(Supplier<String> code, Supplier<String> firm, Supplier<String> computerName, AgentDiary diary) {
        this.code = code;
        this.firm = firm;
        this.computerName = computerName;
        this.diary = diary;
    }

    /** The code in its stored form and the shop's name; written to the diary in the person's name. */
    Object give(People.Person person, String deviceName) {
        // A code that cannot be read throws before anything is written to the diary.
        String stored = code.get();
        String computer = computerName.get();
        String shop = firm.get();
        // Insertion order keeps "code" ahead of "shop" whenever the map is iterated.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", stored);
        // Without a firm the computer's name tells the shop apart on the phone.
        answer.put("shop", shop == null || shop.isBlank() ? computer : shop);
        // The diary entry is written only after the code and both names have been read. The
        // message names the computer and the receiving device.
        diary.write(person, DIARY_TYPE, "Кодът за възстановяване на „" + computer
                + "“ е даден на телефона „" + deviceName + "“.", "даването на кода за възстановяване");
        return answer;
    }
}
