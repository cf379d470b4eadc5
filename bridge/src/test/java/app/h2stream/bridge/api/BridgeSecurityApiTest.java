/*
 * Tests the bridge's static API with live plugins. start builds a temporary server folder and
 * links the bridge's compiled classes into its plugins folder. It adds one class folder per
 * requested premium plugin, then enables everything through StandInServer and returns the plugins
 * in enable order. Each premium plugin.yml depends on H2StreamBridge, so the bridge comes first
 * and the premium plugins follow in sorted folder order. stopServer disables the server the test
 * started last, and that also closes the API.
 */
package app.h2stream.bridge.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.h2stream.bridge.H2StreamBridgePlugin;
import app.h2stream.bridge.PremiumTestPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Enables the bridge from its compiled classes, and premium test plugins, through the stand-in server. */
class BridgeSecurityApiTest {
    @TempDir
    Path serverFolder;

    private StandInServer server;

    private List<JavaPlugin> start(String... premiumPlugins) throws Exception {
        Path plugins = Files.createDirectories(serverFolder.resolve("plugins"));
        // The folder the bridge classes were loaded from. Linking it into plugins lets
        // StandInServer read its plugin.yml like any other plugin folder.
        Path classes = Path.of(H2StreamBridgePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createSymbolicLink(plugins.resolve("bridge-classes"), classes);
        for (String name : premiumPlugins) {
            Path folder = Files.createDirectories(plugins.resolve(name));
            // Each premium folder holds only a plugin.yml. Its main class comes from the test
            // classpath, through the parent of the server's loader.
            Files.writeString(folder.resolve("plugin.yml"), "name: " + name + "\nversion: 1.0.0\nmain: "
                    + PremiumTestPlugin.class.getName() + "\ndepend: [H2StreamBridge]\n");
        }
        server = new StandInServer(serverFolder);
        return server.enablePlugins();
    }

    @AfterEach
    void stopServer() {
        server.disablePlugins();
    }

    @Test
    void enableKeepsOneServerIdentityAndDisableClosesTheApi() throws Exception {
        start();
        Path identity = serverFolder.resolve("plugins/H2Stream/server.json");
        String created = Files.readString(identity);
        assertTrue(Files.isDirectory(serverFolder.resolve("plugins/H2Stream/entitlements")));
        // Nothing is registered under premium-test yet, so while the bridge is enabled this
        // returns false rather than throwing.
        assertFalse(BridgeSecurityApi.hasAccess("premium-test"));

        server.disablePlugins();
        assertThrows(IllegalStateException.class, () -> BridgeSecurityApi.hasAccess("premium-test"));

        // A second server on the same folder must reuse the stored identity and not write a new
        // one.
        server = new StandInServer(serverFolder);
        server.enablePlugins();
        assertEquals(created, Files.readString(identity));
    }

    @Test
    void registerRejectsBadCallsThenRefreshesTheRegisteredPlugin() throws Exception {
        List<JavaPlugin> plugins = start("PremiumA", "PremiumB");
        JavaPlugin premium = plugins.get(1);
        // These are rejected: the bridge itself, null, and an instance the server never
        // initialised or enabled.
        for (Plugin rejected : new Plugin[] {plugins.get(0), null, new PremiumTestPlugin()}) {
            assertThrows(IllegalArgumentException.class, () -> BridgeSecurityApi.registerPlugin(rejected, "premium-test"));
        }
        for (String badId : new String[] {"a", "Bad", null}) {
            assertThrows(IllegalArgumentException.class, () -> BridgeSecurityApi.registerPlugin(premium, badId));
        }
        // Registering the same plugin under the same id twice is accepted. A different plugin
        // claiming that id afterwards is refused.
        BridgeSecurityApi.registerPlugin(premium, "premium-test");
        BridgeSecurityApi.registerPlugin(premium, "premium-test");
        assertThrows(IllegalStateException.class, () -> BridgeSecurityApi.registerPlugin(plugins.get(2), "premium-test"));

        assertEquals("NOT_ACTIVATED", BridgeSecurityApi.getEntitlementStatus("not-registered"));
        assertEquals("MISSING_MANIFEST", BridgeSecurityApi.getIntegrityStatus("not-registered"));
        assertEquals("Security verification is pending.", BridgeSecurityApi.getStatusDetail("not-registered"));
        // Verification finishes in the background. The loop polls every 20 ms for up to ten
        // seconds, until integrity leaves its pending MISSING_MANIFEST.
        long deadline = System.currentTimeMillis() + 10_000;
        while (BridgeSecurityApi.getIntegrityStatus("premium-test").equals("MISSING_MANIFEST")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // A plugin loaded from a class folder, not from a signed release, ends at
        // UNSUPPORTED_BUILD. Its entitlement then reads TAMPERED, although no entitlement file was
        // written.
        assertEquals("UNSUPPORTED_BUILD", BridgeSecurityApi.getIntegrityStatus("premium-test"));
        assertEquals("TAMPERED", BridgeSecurityApi.getEntitlementStatus("premium-test"));
        assertFalse(BridgeSecurityApi.hasAccess("premium-test"));
        assertTrue(BridgeSecurityApi.getUpdatedAtEpochMillis("premium-test") > 0);
    }
}
