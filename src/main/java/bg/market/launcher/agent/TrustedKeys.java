package bg.market.launcher.agent;

import bg.market.boot.ReleaseKeys;
import bg.market.boot.Signatures;

import java.nio.file.Path;
import java.util.List;

/// Ключи, которым лаунчер верит.
///
/// Вшитые публичные ключи лицензий, релизов и пакетов поддержки. Тестовые
/// ключи из `appRoot`, заданного через `useSandboxKeysFrom`, добавляются
/// к ним через [ReleaseKeys]. Проверка подписи делегируется [Signatures].
public final class TrustedKeys {

    /// Ключи, которыми подписаны лицензии.
    public static final List<String> LICENSE =
            List.of("MCowBQYDK2VwAyEAdbcWQQ+LdpxEv7uY5YmCSmLU4KQ41sCKa7wAl1HX9LU=");

    /// Ключи релиза, вшитые при сборке.
    public static final List<String> RELEASE = ReleaseKeys.compiled();

    public static final String SANDBOX_MARKER = "SANDBOX";

    /// Имена файлов тестовых ключей в `appRoot`.
    public static final String RELEASE_TEST_KEY = "test-release-key.pub";
    public static final String LICENSE_TEST_KEY = "test-license-key.pub";

    /**
     * Null until useSandboxKeysFrom is called. Until then release(), license() and support() pass
     * null as the root to ReleaseKeys.withTestKey.
     */
    private static volatile Path appRoot;

    private TrustedKeys() {
    }

    /// Сказать лаунчеру, где лежит он сам, без этого `test-*.pub` не увидит.
    public static void useSandboxKeysFrom(Path installedIn) {
        // A later call replaces the root for every caller in the process, because the field is
        // static.
        appRoot = installedIn;
    }

    /**
     * Recomputed on each call from the current appRoot; nothing here caches the result.
     */
    public static List<String> release() {
        return withTestKey(RELEASE, appRoot, RELEASE_TEST_KEY);
    }

    public static List<String> license() {
        return withTestKey(LICENSE, appRoot, LICENSE_TEST_KEY);
    }

    // ------------------------------------------------------------------
    // Пакеты поддержки
    // ------------------------------------------------------------------

    public static final List<String> SUPPORT =
            List.of("MCowBQYDK2VwAyEAUj7BPQ9Wl36wq+Ct+Ul6ZQFzXAhso3HEZg9lrdT1Eic=");

    /// Имя файла тестового ключа пакетов поддержки в `appRoot`.
    public static final String SUPPORT_TEST_KEY = "test-support-key.pub";

    /// Ключи, которым лаунчер верит, импортируя пакет поддержки.
    public static List<String> support() {
        return withTestKey(SUPPORT, appRoot, SUPPORT_TEST_KEY);
    }

    static List<String> withTestKey(List<String> compiled, Path root, String testKeyFile) {
        return ReleaseKeys.withTestKey(compiled, root, testKeyFile);
    }

    /// Проверяет подпись документа любым из ключей.
    public static boolean verify(List<String> keys, String document, String signatureBase64) {
        // True if any key in the list verifies the signature. Pass the result of release(),
        // license() or support() to include the test keys.
        return Signatures.verify(keys, document, signatureBase64);
    }
}
