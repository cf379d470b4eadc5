/*
 * Enables a Bukkit plugin that loads or creates a server identifier, loads two bundled public-key
 * sets, and builds a SecurityRegistry from an entitlement store and a release verifier. An
 * asynchronous timer refreshes that registry. Other plugins reach the bridge through the static
 * instance to register themselves and to read snapshots or access flags. onDisable clears that
 * instance, so later calls throw.
 */
package app.h2stream.bridge;

import app.h2stream.bridge.security.EntitlementTokenStore;
import app.h2stream.bridge.security.EntitlementTokenVerifier;
import app.h2stream.bridge.security.PublicKeyRing;
import app.h2stream.bridge.security.ReleaseIntegrityVerifier;
import app.h2stream.bridge.security.SecurityRegistry;
import app.h2stream.bridge.security.SecuritySnapshot;
import app.h2stream.bridge.security.ServerIdentity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class H2StreamBridgePlugin extends JavaPlugin {

    /**
     * Refresh interval in server ticks, about five seconds at the nominal 20 ticks per second.
     */
    private static final long REFRESH_PERIOD_TICKS = 100L;

    private static volatile H2StreamBridgePlugin instance;

    private SecurityRegistry securityRegistry;
    private BukkitTask refreshTask;
    /**
     * Stays "invalid" when identity loading fails, and the entitlement store is then built with
     * that value.
     */
    private String serverId = "invalid";

    @Override
    public void onEnable() {
        instance = this;
        // Puts the H2Stream directory next to this plugin's data folder, inside the same parent
        // directory.
        Path h2Directory = getDataFolder().toPath().toAbsolutePath().normalize().getParent().resolve("H2Stream");
        Path entitlementDirectory = h2Directory.resolve("entitlements");
        try {
            Files.createDirectories(entitlementDirectory);
            serverId = new ServerIdentity(h2Directory.resolve("server.json")).loadOrCreate();
            getLogger().info("[H2Stream] Server ID loaded: " + serverId + '.');
        } catch (Exception e) {
            getLogger().severe("[H2Stream] Server identity is unavailable: " + e.getMessage());
        }

        // loadKeys never throws, because a failed load yields an empty ring. Every entitlement
        // token then fails as having an unknown signing key.
        PublicKeyRing entitlementKeys =
                loadKeys("META-INF/h2stream/entitlement-public-keys.properties", "entitlement");
        PublicKeyRing releaseKeys =
                loadKeys("META-INF/h2stream/release-public-keys.properties", "release");
        securityRegistry = new SecurityRegistry(
                new EntitlementTokenStore(entitlementDirectory, new EntitlementTokenVerifier(entitlementKeys), serverId),
                new ReleaseIntegrityVerifier(releaseKeys),
                getLogger());
        // The first refresh runs one tick after enabling and then repeats every
        // REFRESH_PERIOD_TICKS, off the main server thread.
        refreshTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, securityRegistry::refreshAll, 1L, REFRESH_PERIOD_TICKS);
        getLogger().info("[H2Stream] Security Bridge v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Cancels the timer and drops the registry. Clearing instance makes later API calls fail
        // inside instance() instead of reaching this disabled plugin.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        securityRegistry = null;
        instance = null;
    }

    /**
     * Reads the volatile field once, so the null check, the enabled check and the return all use
     * the same object.
     */
    public static H2StreamBridgePlugin instance() {
        H2StreamBridgePlugin current = instance;
        if (current == null || !current.isEnabled()) {
            throw new IllegalStateException("H2StreamBridge is not enabled");
        }
        return current;
    }

    public void registerPremiumPlugin(Plugin plugin, String pluginId) {
        if (plugin == this || plugin == null || !plugin.isEnabled()) {
            throw new IllegalArgumentException("A currently enabled premium plugin is required");
        }
        securityRegistry.register(plugin, pluginId);
        // Schedules an immediate asynchronous refresh, so a newly registered plugin need not wait
        // for the next timer run.
        getServer().getScheduler().runTaskAsynchronously(this, securityRegistry::refreshAll);
    }

    public SecuritySnapshot securitySnapshot(String pluginId) {
        return securityRegistry.snapshot(pluginId);
    }

    public boolean hasPremiumAccess(String pluginId) {
        return securityRegistry.hasAccess(pluginId);
    }

    /**
     * An empty ring is logged as an error but still returned, and any load failure is logged and
     * replaced by an empty ring.
     */
    private PublicKeyRing loadKeys(String resource, String purpose) {
        try {
            PublicKeyRing ring = PublicKeyRing.load(getClass().getClassLoader(), resource);
            if (ring.isEmpty()) {
                getLogger().severe("[H2Stream] No " + purpose + " public keys are configured; verification will fail closed.");
            }
            return ring;
        } catch (Exception e) {
            getLogger().severe("[H2Stream] Cannot load " + purpose + " public keys: " + e.getMessage());
            return new PublicKeyRing(Map.of());
        }
    }
}
