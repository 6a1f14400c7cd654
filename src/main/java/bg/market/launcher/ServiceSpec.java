package bg.market.launcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One service managed by the launcher: its name, jar, port, startup timeout, extra JVM arguments
 * and environment variables. The argument list and environment are stored as immutable copies.
 */
public record ServiceSpec(String name, Path jar, int port, int startupTimeoutSeconds,
                          List<String> jvmArgs, Map<String, String> env) {

    public ServiceSpec {
        // The copies reject null lists, maps, elements, keys and values, and callers cannot change
        // them. Map.copyOf does not keep insertion order, so env order is not preserved.
        jvmArgs = List.copyOf(jvmArgs);
        env = Map.copyOf(env);
    }

    public ServiceSpec(String name, Path jar, int port, int startupTimeoutSeconds) {
        this(name, jar, port, startupTimeoutSeconds, List.of(), Map.of());
    }

    /** Returns the same service, running out of another jar. */
    public ServiceSpec withJar(Path newJar) {
        return new ServiceSpec(name, newJar, port, startupTimeoutSeconds, jvmArgs, env);
    }

    /** Returns a copy with one more JVM argument. */
    public ServiceSpec withJvmArg(String arg) {
        // The stored list is immutable, so it is copied into a mutable one here; the constructor
        // copies it again.
        List<String> extended = new java.util.ArrayList<>(jvmArgs);
        extended.add(arg);
        return new ServiceSpec(name, jar, port, startupTimeoutSeconds, extended, env);
    }

    /** Returns a copy with one more environment variable. */
    public ServiceSpec withEnv(String key, String value) {
        java.util.Map<String, String> extended = new java.util.LinkedHashMap<>(env);
        // An existing key has its value replaced, not added twice.
        extended.put(key, value);
        return new ServiceSpec(name, jar, port, startupTimeoutSeconds, jvmArgs, extended);
    }

    /** The actuator health endpoint of the service on localhost. */
    String healthUrl() {
        // Plain HTTP to localhost on the spec's port; a port of 0 or below still yields a URL.
        return "http://localhost:" + port + "/actuator/health";
    }
}
