package me.welbevik.unbound.fabric;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TestAddons;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;

/// Fabric Loader's part, once per JVM (Fabric's registries and payload types take each entry once): the mod and
/// the addon mods are known with their entry points, then the "main" entry point runs, then the "client" one.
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
        FabricLoader.getInstance().addMod("unbound");
        TestAddons.addEntrypoints();
        new ModFabric().onInitialize();
        new ModFabricClient().onInitializeClient();
    }
}
