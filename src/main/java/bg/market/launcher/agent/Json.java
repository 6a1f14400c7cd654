/*
 * Holds one shared Jackson ObjectMapper, set up so java.time values such as Instant serialize as
 * ISO-8601 text instead of numeric timestamps.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/** The one JSON mapper of the agent. Instants are written as ISO-8601 text. */
public final class Json {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private Json() {
    }
}
