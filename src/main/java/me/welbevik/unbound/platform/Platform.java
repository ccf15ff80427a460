package me.welbevik.unbound.platform;

/** The loader in hand: its name and which mods it knows. */
public interface Platform {
    String name();

    /**
     * Whether the loader has a mod with this id.
     */
    boolean isModLoaded(String modId);

    /** True in a development workspace. */
    boolean isDevelopmentEnvironment();
}
