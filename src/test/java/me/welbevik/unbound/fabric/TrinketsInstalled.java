package me.welbevik.unbound.fabric;

import me.welbevik.unbound.fabric.platform.FabricArtifacts;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/// Trinkets installed beside the mod for the Fabric tests. Fabric Loader knows every mod before any mod class loads,
/// and the mod asks once, so the test run names it before the first test.
public final class TrinketsInstalled implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        if ("fabric".equals(System.getProperty("unbound.side"))) FabricLoader.getInstance().addMod(FabricArtifacts.MOD);
    }
}
