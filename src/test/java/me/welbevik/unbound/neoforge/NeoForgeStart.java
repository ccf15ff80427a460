package me.welbevik.unbound.neoforge;

import me.welbevik.unbound.example.Start;

/// NeoForge's part, once per JVM (the registries take each entry once): the start's NeoForge part constructs the mod's
/// @Mod classes on a mod bus and posts the loader's events, common then client.
/// The benches call {@link #start()} in the run of the tests under a neoforge package.
public final class NeoForgeStart {
    private static boolean started;

    private NeoForgeStart() {}

    public static synchronized void start() {
        if (started) return;
        started = true;
        ClassLoader loader = NeoForgeStart.class.getClassLoader();
        try {
            Start.neoforge(loader, Start.modPath(loader), Start.resources("neoforge"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
