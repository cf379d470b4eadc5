/*
 * Holds per-plugin security state and recomputes it on demand. A registered plugin starts with a
 * pending snapshot that denies access. refreshAll runs the release integrity check once per
 * registration and caches it, queries the entitlement token store on each pass only when integrity
 * is VALID, and swaps in a new snapshot. snapshot and hasAccess read the latest snapshot through
 * an atomic reference without waiting for a refresh.
 */
package app.h2stream.bridge.security;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class SecurityRegistry {
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final EntitlementTokenStore tokenStore;
    private final ReleaseIntegrityVerifier integrityVerifier;
    private final Logger logger;
    private final AtomicBoolean refreshing = new AtomicBoolean();

    public SecurityRegistry(
            EntitlementTokenStore tokenStore,
            ReleaseIntegrityVerifier integrityVerifier,
            Logger logger
    ) {
        this.tokenStore = Objects.requireNonNull(tokenStore, "tokenStore");
        this.integrityVerifier = Objects.requireNonNull(integrityVerifier, "integrityVerifier");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * compute makes the check and the insert atomic for one ID. The same plugin instance
     * registering again keeps its state, while a different instance under a taken ID throws
     * IllegalStateException and leaves the mapping unchanged.
     */
    public void register(Plugin plugin, String pluginId) {
        Objects.requireNonNull(plugin, "plugin");
        validatePluginId(pluginId);
        registrations.compute(pluginId, (ignored, existing) -> {
            if (existing != null && existing.plugin != plugin) {
                throw new IllegalStateException("H2Stream plugin ID is already registered: " + pluginId);
            }
            if (existing != null) {
                return existing;
            }
            logger.info("[H2Stream] " + plugin.getName() + " registered as " + pluginId + ".");
            return new Registration(plugin, SecuritySnapshot.pending());
        });
    }

    /**
     * An unknown ID gets a new pending snapshot rather than null, so callers always see a denying
     * default.
     */
    public SecuritySnapshot snapshot(String pluginId) {
        Registration registration = registrations.get(pluginId);
        return registration == null ? SecuritySnapshot.pending() : registration.snapshot.get();
    }

    public boolean hasAccess(String pluginId) {
        Registration registration = registrations.get(pluginId);
        return registration != null && registration.snapshot.get().hasAccess();
    }

    /**
     * A call made while another pass runs returns at once without waiting. The finally block
     * clears the flag whatever the pass throws.
     */
    public void refreshAll() {
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        try {
            for (Map.Entry<String, Registration> entry : registrations.entrySet()) {
                refresh(entry.getKey(), entry.getValue());
            }
        } finally {
            refreshing.set(false);
        }
    }

    private void refresh(String pluginId, Registration registration) {
        try {
            // Integrity is verified once per registration and reused afterwards, so a JAR changed
            // on disk later is not rechecked by this registration.
            IntegrityResult integrity = registration.integrity;
            if (integrity == null) {
                integrity = integrityVerifier.verify(registration.plugin, pluginId);
                registration.integrity = integrity;
            }

            // Any integrity status other than VALID skips the token store and forces TAMPERED.
            VerificationResult entitlement = integrity.status() == IntegrityStatus.VALID
                    ? tokenStore.verify(pluginId)
                    : VerificationResult.of(
                            EntitlementStatus.TAMPERED,
                            "Premium gameplay is disabled because integrity verification failed."
                    );

            SecuritySnapshot next = new SecuritySnapshot(
                    entitlement.status(),
                    integrity.status(),
                    entitlement.status() == EntitlementStatus.TAMPERED
                            ? entitlement.detail()
                            : combine(integrity.detail(), entitlement.detail()),
                    System.currentTimeMillis()
            );
            SecuritySnapshot previous = registration.snapshot.getAndSet(next);
            // Logs only when either status changes, so repeated refreshes with the same outcome
            // stay quiet.
            if (previous.entitlement() != next.entitlement() || previous.integrity() != next.integrity()) {
                logger.info("[H2Stream] " + pluginId + " Integrity: " + next.integrity()
                        + ", Entitlement: " + next.entitlement() + ".");
                if (next.integrity() != IntegrityStatus.VALID) {
                    logger.warning("[H2Stream] " + registration.plugin.getName()
                            + " integrity verification failed. Premium gameplay has been disabled.");
                }
            }
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "[H2Stream] Security refresh failed for " + pluginId + ".", exception);
            // A runtime failure replaces the snapshot with one that denies access, since
            // UNSUPPORTED_BUILD is not VALID.
            registration.snapshot.set(new SecuritySnapshot(
                    EntitlementStatus.NOT_ACTIVATED,
                    IntegrityStatus.UNSUPPORTED_BUILD,
                    "Security verification failed closed.",
                    System.currentTimeMillis()
            ));
        }
    }

    /**
     * Joins with one space and drops a null or blank side. Example: "A." and "B." give "A. B.",
     * and "" and "B." give "B.".
     */
    private static String combine(String integrityDetail, String entitlementDetail) {
        if (integrityDetail == null || integrityDetail.isBlank()) {
            return entitlementDetail;
        }
        return entitlementDetail == null || entitlementDetail.isBlank()
                ? integrityDetail
                : integrityDetail + " " + entitlementDetail;
    }

    /**
     * IDs are 2 to 64 lowercase letters, digits or hyphens, not starting with a hyphen.
     * "my-plugin" passes, while "a" and "-x" fail.
     */
    private static void validatePluginId(String pluginId) {
        if (pluginId == null || !pluginId.matches("[a-z0-9][a-z0-9-]{1,63}")) {
            throw new IllegalArgumentException("Invalid H2Stream plugin ID");
        }
    }

    private static final class Registration {
        private final Plugin plugin;
        private final AtomicReference<SecuritySnapshot> snapshot;
        /**
         * Null until the first refresh, and set once there.
         */
        private volatile IntegrityResult integrity;

        private Registration(Plugin plugin, SecuritySnapshot initial) {
            this.plugin = plugin;
            this.snapshot = new AtomicReference<>(initial);
        }
    }
}
