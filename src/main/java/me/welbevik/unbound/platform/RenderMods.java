package me.welbevik.unbound.platform;

/** The render mods a backend can see. */
public interface RenderMods {
    /**
     * True when the backend sees sodium.
     */
    boolean sodium();

    /** True when a shader pack is running. */
    boolean shaders();
}
