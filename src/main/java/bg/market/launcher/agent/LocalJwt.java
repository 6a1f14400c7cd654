package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local JWT handling: minting tokens and verifying them with the shared
 * secret. The verify pins the HS algorithm family from the header, checks the
 * signature and, when present, exp.
 */
public final class LocalJwt {

    /** who is signed in: the display name, the role and the subject the token says */
    public record Caller(String fullName, String role, String userId) {
        /**
         * The subject is empty.
         */
        public Caller(String fullName, String role) {
            this(fullName, role, "");
        }
    }

    private static final Base64.Encoder URL = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();

    private final byte[] secret;

    public LocalJwt(String secret) {
        // The UTF-8 bytes are the HMAC key, so signer and verifier must hold the same string.
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The JWT secret: $JWT_SECRET if set, otherwise jwt.secret from
     * user-service.yml in the given config directory, with a ${VAR:default}
     * placeholder resolved from the environment of this process, then its
     * default.
     */
    public static String secretFrom(Path configRepo) throws IOException {
        return secretFrom(configRepo, System.getenv());
    }

    /** see {@link #secretFrom(Path)} - the environment enters as a parameter */
    static String secretFrom(Path configRepo, Map<String, String> env) throws IOException {
        // The environment wins over the yml. A blank value counts as unset.
        String given = env.get("JWT_SECRET");
        if (given != null && !given.isBlank()) {
            return given.trim();
        }
        List<String> lines = Files.readAllLines(
                configRepo.resolve("user-service.yml"), StandardCharsets.UTF_8);
        boolean inJwt = false;
        for (String line : lines) {
            // Only a top-level "jwt:" with nothing after the colon opens the block.
            if (line.matches("^jwt:\\s*$")) {
                inJwt = true;
                continue;
            }
            // The first indented, non-empty secret inside the jwt block wins.
            if (inJwt && line.matches("^\\s+secret:\\s*.+$")) {
                return resolvePlaceholder(
                        line.substring(line.indexOf(':') + 1).trim(), env);
            }
            // Any unindented line other than a comment closes the block.
            if (!line.isBlank() && !line.startsWith(" ") && !line.startsWith("#")) {
                inJwt = false;
            }
        }
        throw new IOException("jwt.secret не е намерен в "
                + configRepo.resolve("user-service.yml"));
    }

    /** ${VAR} or ${VAR:default} resolved like the yml does; non-placeholders verbatim */
    static String resolvePlaceholder(String value, Map<String, String> env) throws IOException {
        // One pair of matching quotes is removed. A lone quote character stays as it is.
        String unquoted = value.length() > 1
                && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))
                ? value.substring(1, value.length() - 1) : value;
        Matcher m = Pattern
                .compile("^\\$\\{([A-Za-z0-9_.]+)(?::(.*))?}$")
                .matcher(unquoted);
        if (!m.matches()) {
            // Anything that is not wholly one placeholder is returned as it is.
            return unquoted;
        }
        String fromEnv = env.get(m.group(1));
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }
        if (m.group(2) != null && !m.group(2).isBlank()) {
            return m.group(2).trim();
        }
        // A placeholder with no value and no default fails rather than giving an empty key.
        throw new IOException("jwt.secret чака " + m.group(1) + ", а тя не е зададена");
    }

    /** a two-minute ADMIN token carrying the given display name */
    public String mint(String fullName) {
        return mint(fullName, "ADMIN");
    }

    private String mint(String fullName, String role) {
        Map<String, Object> header = Map.of("alg", "HS256", "typ", "JWT");
        long now = Instant.now().getEpochSecond();
        Map<String, Object> payload = new LinkedHashMap<>();
        // Every token from this method carries the same fixed subject and username.
        payload.put("sub", "00000000-0000-0000-0000-0000000000fe");
        payload.put("username", "remote-phone");
        payload.put("fullName", fullName);
        payload.put("role", role);
        payload.put("iat", now);
        // 120 seconds gives the two minutes.
        payload.put("exp", now + 120);
        try {
            String signingInput = URL.encodeToString(Json.MAPPER.writeValueAsBytes(header))
                    + "." + URL.encodeToString(Json.MAPPER.writeValueAsBytes(payload));
            return signingInput + "." + URL.encodeToString(hmac("HmacSHA256", signingInput));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A token for a person, valid for the given number of seconds and signed
     * with this secret.
     */
    public String mintPerson(String userId, String username, String fullName,
                             String role, String operatorCode, long seconds) {
        // No channel claim.
        return mintPerson(userId, username, fullName, role, operatorCode, seconds, false);
    }

    /**
     * @param managerPhone the token is minted for a manager's phone and carries
     *        the {@link #CHANNEL_MANAGER_PHONE} channel claim
     */
    public String mintPerson(String userId, String username, String fullName,
                             String role, String operatorCode, long seconds,
                             boolean managerPhone) {
        long now = Instant.now().getEpochSecond();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("sub", userId);
        payload.put("username", username);
        payload.put("fullName", fullName);
        payload.put("role", role);
        // The claim is left out, not written as null.
        if (operatorCode != null) {
            payload.put("operatorCode", operatorCode);
        }
        // A channel claim rather than a role, so the role stays as it is.
        if (managerPhone) {
            payload.put("channel", CHANNEL_MANAGER_PHONE);
        }
        payload.put("iat", now);
        // exp is iat plus the given seconds, unchecked.
        payload.put("exp", now + seconds);
        return signed(payload);
    }

    /** the channel claim put into tokens minted for a manager's phone */
    public static final String CHANNEL_MANAGER_PHONE = "manager-phone";

    private String signed(Map<String, Object> payload) {
        Map<String, Object> header = Map.of("alg", "HS256", "typ", "JWT");
        try {
            String signingInput = URL.encodeToString(Json.MAPPER.writeValueAsBytes(header))
                    + "." + URL.encodeToString(Json.MAPPER.writeValueAsBytes(payload));
            // Same layout as mint: header, payload and HS256 signature, all Base64url without
            // padding.
            return signingInput + "." + URL.encodeToString(hmac("HmacSHA256", signingInput));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** verified caller, or empty - never trust a malformed or expired token */
    public Optional<Caller> verify(String bearer) {
        if (bearer == null) {
            return Optional.empty();
        }
        // The prefix is case-sensitive: exactly "Bearer " and its 7 characters are stripped.
        String token = bearer.startsWith("Bearer ") ? bearer.substring(7).trim() : bearer.trim();
        // split drops trailing empty parts, so "a.b." yields two parts and is refused.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return Optional.empty();
        }
        try {
            JsonNode header = Json.MAPPER.readTree(URL_DECODER.decode(parts[0]));
            // A missing alg reads as "" and is refused.
            String algorithmName = switch (header.path("alg").asText()) {
                case "HS256" -> "HmacSHA256";
                case "HS384" -> "HmacSHA384";
                case "HS512" -> "HmacSHA512";
                // "none", RS* with an HMAC secret: all refused
                default -> null;
            };
            if (algorithmName == null) {
                return Optional.empty();
            }
            // The HMAC covers the received header and payload text as it is, not a re-encoding.
            byte[] expected = hmac(algorithmName, parts[0] + "." + parts[1]);
            // Compared in constant time. Malformed Base64 throws IllegalArgumentException, which
            // is caught below.
            if (!MessageDigest.isEqual(expected, URL_DECODER.decode(parts[2]))) {
                return Optional.empty();
            }
            JsonNode payload = Json.MAPPER.readTree(URL_DECODER.decode(parts[1]));
            // A token without exp passes this check. exp equal to the current second is still
            // accepted. A non-numeric exp reads as 0 and is refused.
            if (payload.has("exp")
                    && payload.path("exp").asLong() < Instant.now().getEpochSecond()) {
                return Optional.empty();
            }
            // Missing claims become empty strings.
            return Optional.of(new Caller(
                    payload.path("fullName").asText(""),
                    payload.path("role").asText(""),
                    payload.path("sub").asText("")));
        } catch (IOException | IllegalArgumentException e) {
            // Jackson's read errors included
            return Optional.empty();
        }
    }

    private byte[] hmac(String algorithm, String input) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, algorithm));
            // The signing input is Base64url text, so ASCII covers every character of it.
            return mac.doFinal(input.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
