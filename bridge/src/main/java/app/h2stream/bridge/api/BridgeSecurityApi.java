/*
 * Static entry points for premium plugins. Each call looks up the enabled bridge again and
 * forwards to it, and the status getters read fields of a SecuritySnapshot.
 */
package app.h2stream.bridge.api;

import app.h2stream.bridge.H2StreamBridgePlugin;
import app.h2stream.bridge.security.SecuritySnapshot;

import org.bukkit.plugin.Plugin;

/** Public API surface used by premium plugins. */
public final class BridgeSecurityApi {
    private BridgeSecurityApi() {
    }

    /**
     * Throws IllegalStateException from instance() when the bridge is absent or disabled.
     */
    public static void registerPlugin(Plugin plugin, String pluginId) {
        H2StreamBridgePlugin.instance().registerPremiumPlugin(plugin, pluginId);
    }

    public static boolean hasAccess(String pluginId) {
        return H2StreamBridgePlugin.instance().hasPremiumAccess(pluginId);
    }

    /**
     * Returns the enum constant's name, such as VALID.
     */
    public static String getEntitlementStatus(String pluginId) {
        return snapshot(pluginId).entitlement().name();
    }

    public static String getIntegrityStatus(String pluginId) {
        return snapshot(pluginId).integrity().name();
    }

    public static String getStatusDetail(String pluginId) {
        return snapshot(pluginId).detail();
    }

    public static long getUpdatedAtEpochMillis(String pluginId) {
        return snapshot(pluginId).updatedAtEpochMillis();
    }

    /**
     * Each getter fetches its own snapshot, so two getters may reflect different refreshes.
     */
    private static SecuritySnapshot snapshot(String pluginId) {
        return H2StreamBridgePlugin.instance().securitySnapshot(pluginId);
    }
}
