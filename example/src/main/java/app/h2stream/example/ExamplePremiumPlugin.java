/*
 * Registers with the bridge under example-premium when enabled. Every second, off the main thread,
 * it rebuilds a one-line status from the bridge and logs it only when it differs from the last
 * one.
 */
package app.h2stream.example;

import app.h2stream.bridge.api.BridgeSecurityApi;

import org.bukkit.plugin.java.JavaPlugin;

/** A premium plugin that registers with H2StreamBridge and logs its status when it changes. */
public final class ExamplePremiumPlugin extends JavaPlugin {
    private static final String PLUGIN_ID = "example-premium";

    /**
     * Starts empty, so the first poll always logs.
     */
    private String lastStatus = "";

    @Override
    public void onEnable() {
        BridgeSecurityApi.registerPlugin(this, PLUGIN_ID);
        // 20 ticks of 50 ms: the first run comes after one second, then one run every second.
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::logStatusChange, 20L, 20L);
    }

    private void logStatusChange() {
        String status = "access " + BridgeSecurityApi.hasAccess(PLUGIN_ID)
                + ", integrity " + BridgeSecurityApi.getIntegrityStatus(PLUGIN_ID)
                + ", entitlement " + BridgeSecurityApi.getEntitlementStatus(PLUGIN_ID)
                + ": " + BridgeSecurityApi.getStatusDetail(PLUGIN_ID);
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            getLogger().info("Premium status: " + status);
        }
    }
}
