package me.welbevik.unbound.api;

/**
 * Публичный API Unbound для аддонов.
 */
public final class UnboundApi {
    public static final String VERSION = "1.1.0";

    private UnboundApi() {}

    /** Идентификатор мода. */
    public static String modId() {
        // The mod's own namespace. Addons get theirs through AddonContext.
        return "unbound";
    }
}
