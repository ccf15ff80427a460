package me.welbevik.unbound.platform;

import java.util.List;

import me.welbevik.unbound.addon.Addons;

/** The loader in hand: its name and which mods it knows. */
public interface Platform {
    String name();

    /**
     * Whether the loader has a mod with this id.
     */
    boolean isModLoaded(String modId);

    /** True in a development workspace. */
    boolean isDevelopmentEnvironment();

    /** The addons the loader knows, each with the namespace of the mod that ships it. */
    List<Addons.Found> addons();
}
