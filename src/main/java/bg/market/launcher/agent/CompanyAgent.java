/*
 * Keeps the firm's contact details on disk and delivers them to the vendor's server. save checks
 * and trims five fields, writes them to company.json through a temporary .part file and an atomic
 * move, then queues sendPending on one daemon thread. sendPending hashes the stored text with
 * SHA-256 and posts it only when the hash differs from the one in company.acked; it writes that
 * file only after the server accepts the post. The lock object files guards both files, while the
 * network call runs outside it. Log lines are printed only when the outcome changes.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Данните на фирмата: пазят се локално и се изпращат към сървъра на доставчика.
 */
public final class CompanyAgent {

    /** Най-много знаци в едно поле. */
    public static final int MAX_CHARS = 200;

    /**
     * Fixed set and order of keys; an absent or null field is stored as "", so the saved JSON
     * always has all five keys.
     */
    private static final String[] FIELDS = {"firm", "eik", "mol", "phone", "email"};

    private final VendorClient client;
    private final Path file;
    private final Path acked;
    private final Object files = new Object();
    /**
     * One worker thread means queued sends run one at a time, in order. As a daemon it does not
     * keep the JVM alive at exit.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        var thread = new Thread(r, "agent-company");
        thread.setDaemon(true);
        return thread;
    });
    /** Какво писахме за последно - за да не пишем ред при всеки опит, а при смяна. */
    private volatile String lastOutcome;

    public CompanyAgent(VendorClient client, Path agentDir) {
        this.client = client;
        this.file = agentDir.resolve("company.json");
        this.acked = agentDir.resolve("company.acked");

    }

    /**
     * Проверява и записва данните атомарно, после ги изпраща във фонов поток.
     */
    public JsonNode save(JsonNode body) throws IOException {
        ObjectNode firm = Json.MAPPER.createObjectNode();
        for (var field : FIELDS) {
            var value = body == null ? null : body.get(field);
            // Example: "  Acme  " becomes "Acme"; a missing key or JSON null becomes "".
            var text = value == null || value.isNull() ? "" : value.asText("").trim();
            // The limit is checked on the trimmed text in UTF-16 chars. Throwing here happens
            // before any write, so the stored file stays as it was.
            if (text.length() > MAX_CHARS) {
                throw new IllegalArgumentException("Полето " + field + " е над " + MAX_CHARS + " знака.");
            }
            firm.put(field, text);
        }
        // The shared lock stops two saves from racing on the same .part file, and stops
        // sendPending from reading between them.
        synchronized (files) {
            Files.createDirectories(file.getParent());
            var part = file.resolveSibling(file.getFileName() + ".part");
            Files.writeString(part, Json.MAPPER.writeValueAsString(firm), StandardCharsets.UTF_8);
            // With ATOMIC_MOVE a reader sees either the old or the new content, never half of it.
            Files.move(part, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        // Sending is queued after the write, so save returns without waiting on the network.
        sender.execute(this::sendPending);
        return firm;
    }

    /** Праща само ако записаното се различава от последно потвърденото от сървъра. */
    public void sendPending() {
        String text;
        String hash;
        // text and hash are taken together under the lock, so the hash later written to acked
        // matches exactly the text that was posted.
        synchronized (files) {
            if (!Files.isRegularFile(file)) return;
            try {
                text = Files.readString(file, StandardCharsets.UTF_8);
                hash = sha256(text);
                // The stored hash is trimmed before comparing. A match means the server already
                // holds this exact text, so nothing is sent.
                if (Files.isRegularFile(acked)
                        && hash.equals(Files.readString(acked, StandardCharsets.UTF_8).trim())) return;
            } catch (IOException | RuntimeException ex) {
                // A read failure only skips this round; the next save queues another attempt.
                return;
            }
        }
        try {
            // The post runs outside the lock so a slow server does not block save.
            client.postAnonymous("/v1/installation/contact", Json.MAPPER.readTree(text));
            synchronized (files) {
                // Written only after the post returns without an exception. If this write fails,
                // the next attempt sends the same text again.
                Files.writeString(acked, hash, StandardCharsets.UTF_8);
            }
            note("the firm was taken by the vendor's server");
        } catch (VendorClient.VendorException e) {
            note(refusal(e.status(), e.getMessage()));
        } catch (IOException | RuntimeException e) {
            note("the firm could not be sent: " + e.getClass().getSimpleName());
        }
    }

    private void note(String outcome) {
        // Example: repeated "no connection" results print one line until a different outcome
        // arrives.
        if (!outcome.equals(lastOutcome)) {
            lastOutcome = outcome;
            System.out.println("[agent] company: " + outcome);
        }
    }

    /** Текст за реда в лога според отговора на сървъра. */
    static String refusal(int status, String message) {
        return switch (status) {
            case 403 -> "refused by the vendor's server (403 - the installation's secret is not the one bound to this id)";
            case 400 -> "refused by the vendor's server (400 - the data was not accepted)";
            case 429 -> "refused by the vendor's server (429 - too often, or too many new tills from this address)";
            // For status 0 the exception message is cleaned and shortened before it goes into the
            // log line.
            case 0 -> "not sent, no connection to the vendor's server"
                    + (message == null ? "" : " (" + cut(LogSanitizer.clean(message)) + ")");
            default -> "refused by the vendor's server (" + status + ")";
        };
	}
    private static String cut(String text) {
        // Example: a 250-char text becomes its first 200 chars followed by " …".
        return text.length() > 200 ? text.substring(0, 200) + " …" : text;
    }

    /**
     * Returns 64 lowercase hex digits, the form stored in company.acked.
     */
    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
