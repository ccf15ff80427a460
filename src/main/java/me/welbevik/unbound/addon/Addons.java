/*
 * Runs every addon the platform reports, once per run, giving each a new context bound to its
 * namespace. That context is stored as the current one only while its register call runs. API
 * entry points pass their context to open, which rejects any context other than the current one. A
 * failure inside register is rethrown as IllegalStateException naming the namespace, and this ends
 * the loop before any later addons register.
 */
package me.welbevik.unbound.addon;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.api.UnboundAddon;
import me.welbevik.unbound.platform.Services;

/** All registrations in {@link UnboundAddon#register} happen here, once per run. */
public final class Addons {
    public record Found(String namespace, UnboundAddon entry) {}

    /**
     * Written inside the synchronized load and read without the lock, so both fields are volatile.
     */
    private static volatile boolean loaded;
    private static volatile AddonContext current;

    private Addons() {}

    public static synchronized void load() {
        if (loaded) return;
        // Set before the loop, so a load that throws partway still counts as done, and a second
        // call returns without retrying.
        loaded = true;

        List<Found> found = Services.PLATFORM.addons();
        for (Found addon : found) {
            Context context = new Context(addon.namespace());
            current = context;
            try {
                addon.entry().register(context);
            } catch (RuntimeException | LinkageError problem) {
                throw new IllegalStateException(
                        "Addon " + addon.namespace() + " failed to register with "
                                + ModCommon.LOGGER.getName(), problem);
            } finally {
                // Cleared in finally, so a context an addon keeps and uses after register returns
                // no longer matches and open rejects it.
                current = null;
            }
        }
        if (!found.isEmpty()) {
            ModCommon.LOGGER.info("Addons: {}", found.stream().map(Found::namespace).toList());
        }
    }

    /** Guarding gate: registration through the API is only alive inside {@link
     *  UnboundAddon#register}, and only with its own context. */
    public static AddonContext open(AddonContext context) {
        // Reference comparison, so a different context object with the same namespace is still
        // refused.
        if (context == null || context != current) {
            throw new IllegalStateException("Registration through the API is only possible inside"
                    + " UnboundAddon.register with its own context");
        }
        return context;
    }

    private record Context(String namespace) implements AddonContext {
    }
}
