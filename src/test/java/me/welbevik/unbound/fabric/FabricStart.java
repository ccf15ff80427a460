package me.welbevik.unbound.fabric;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.example.Start;

import net.minecraft.core.registries.BuiltInRegistries;

/// Fabric Loader's part, once per JVM (Fabric's registries and payload types take each entry once): the test addon
/// mods are known with their entry points, then the start's Fabric part reads the mod's fabric.mod.json and runs the
/// "main" entry points, then the "client" ones.
/// Every test that needs the started mod calls {@link #start()} (the benches do), whichever runs first.
public final class FabricStart {
    public static boolean prefilled;
    private static boolean started;

    private FabricStart() {}

    public static synchronized void start() {
        if (started) return;
        started = true;
        // Something filled the registries before this start; Fabric takes each entry once, so no start here.
        prefilled = BuiltInRegistries.ITEM.containsKey(ModCommon.id("star_journal"));
        if (prefilled) return;
        TestAddons.addEntrypoints();
        try {
            Start.fabric(FabricStart.class.getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
