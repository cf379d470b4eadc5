/*
 * Drives SecurityRegistry with a plugin whose class is defined from a signed release JAR, so the
 * integrity check finds that JAR through the class's code source. After access is granted, the JAR
 * is deleted and the entitlement revoked. A second refreshAll then rereads the entitlement, while
 * the stored integrity result stays VALID.
 */
package app.h2stream.bridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityRegistryTest {
    /**
     * Used both as the resource the compiled class is read from and as its entry name inside the
     * release JAR.
     */
    private static final String PLUGIN_CLASS = "app/h2stream/bridge/PremiumTestPlugin.class";

    @TempDir
    Path directory;

    /** Defines the premium plugin class from a release JAR's bytes, with that JAR as its code source. */
    private static final class ReleaseClassLoader extends ClassLoader {
        /**
         * With the test loader as parent, JavaPlugin resolves to the test's own class, so the cast
         * after define succeeds.
         */
        ReleaseClassLoader() {
            super(SecurityRegistryTest.class.getClassLoader());
        }

        Class<?> define(byte[] bytes, Path jar) throws MalformedURLException {
            CodeSource source = new CodeSource(jar.toUri().toURL(), (Certificate[]) null);
            // A null name makes defineClass take the class name from the bytes. The protection
            // domain ties the class to the JAR's URL.
            return defineClass(null, bytes, 0, bytes.length, new ProtectionDomain(source, null));
        }
    }

    @Test
    void grantsAccessWhenBothChecksPassAndRereadsOnlyTheEntitlement() throws Exception {
        byte[] classBytes;
        try (InputStream input = SecurityRegistryTest.class.getClassLoader().getResourceAsStream(PLUGIN_CLASS)) {
            classBytes = input.readAllBytes();
        }
        Path jar = Signing.writeJar(directory.resolve("plugins/premium.jar"),
                Signing.signedRelease(Signing.KEYS, Signing.KEY_ID, "1.0.0", Map.of(PLUGIN_CLASS, classBytes)));
        JavaPlugin plugin = (JavaPlugin) new ReleaseClassLoader().define(classBytes, jar)
                .getDeclaredConstructor().newInstance();
        // Version 1.0.0 matches the signed manifest. The server, data folder and logger are not
        // needed here.
        plugin.init(null, new PluginDescriptionFile("Premium", "1.0.0"), null, null);

        Path entitlements = Files.createDirectories(directory.resolve("entitlements"));
        Path entitlementFile = entitlements.resolve("premium-test.json");
        long now = System.currentTimeMillis() / 1000;
        // The token was issued a minute ago, is valid for an hour and has grace for two hours.
        Files.writeString(entitlementFile, "{\"token\":\""
                + Signing.token(Signing.payload("premium-test", Signing.SERVER, now - 60, now + 3600, now + 7200)) + "\"}");
        SecurityRegistry registry = new SecurityRegistry(
                new EntitlementTokenStore(entitlements, new EntitlementTokenVerifier(Signing.ring()), Signing.SERVER),
                new ReleaseIntegrityVerifier(Signing.ring()),
                Logger.getLogger("test"));

        registry.register(plugin, "premium-test");
        // The results are in place when refreshAll returns, so no polling is needed.
        registry.refreshAll();
        assertTrue(registry.hasAccess("premium-test"));
        assertEquals("Signed release integrity is valid. Signed entitlement is valid.",
                registry.snapshot("premium-test").detail());

        Files.delete(jar);
        Files.writeString(entitlementFile, "{\"status\":\"revoked\"}");
        registry.refreshAll();
        assertEquals(IntegrityStatus.VALID, registry.snapshot("premium-test").integrity());
        assertEquals(EntitlementStatus.REVOKED, registry.snapshot("premium-test").entitlement());
        assertFalse(registry.hasAccess("premium-test"));
    }
}
