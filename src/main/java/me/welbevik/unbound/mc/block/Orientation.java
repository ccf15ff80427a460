package me.welbevik.unbound.mc.block;

// Stand-in type with no instances; references to it are always null.
public final class Orientation {
    /**
     * The private constructor leaves no way to create one, so any Orientation reference can only
     * be null.
     */
    private Orientation() {
    }
}
