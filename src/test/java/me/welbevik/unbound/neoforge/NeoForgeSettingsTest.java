package me.welbevik.unbound.neoforge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import me.welbevik.unbound.client.gui.SettingsScreen;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class NeoForgeSettingsTest {

    /** J49 on NeoForge: the mod list finds the mod's container and makes the settings screen its extension point gives. */
    @Test
    void j49_modListMakesTheSettingsScreenFromTheModsContainer() {
        NeoForgeStart.start();
        ModContainer container = ModList.get().getModContainerById("unbound").orElseThrow();
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(SettingsScreen.class, factory.createScreen(container, null));
    }
}
