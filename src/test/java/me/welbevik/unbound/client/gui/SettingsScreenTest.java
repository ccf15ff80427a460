/*
 * Checks the mod's client settings from three sides: clicking a quality card on SettingsScreen,
 * the mod row added to the game's video settings, and ModSettings.load reading the config file
 * back. Each test builds its own Minecraft on a temporary directory. Config is expected under that
 * directory's config folder, where the file is written and read.
 */
package me.welbevik.unbound.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;

import me.welbevik.unbound.client.ModSettings;
import me.welbevik.unbound.client.Quality;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsScreenTest {

    /** J49: clicking a quality card on the settings screen sets the level and writes it to config/unbound-client.json. */
    @Test
    void j49_clickingACardChoosesAndSavesTheLevel(@TempDir Path game) throws Exception {
        Minecraft mc = new Minecraft(game.toFile());
        mc.window = new Window(1920, 1080, 3);
        SettingsScreen screen = new SettingsScreen(null);
        // The target is always the opposite of the current level (HIGH gives LOW, anything else
        // gives HIGH), so the click must make a visible change.
        Quality.Level target = Quality.level() == Quality.Level.HIGH ? Quality.Level.LOW : Quality.Level.HIGH;
        int[] spot = screen.spotOf(target.key());
        assertNotNull(spot);
        float scale = Ui.scale();
        // spotOf returns gui cells; adding 0.5 aims at the middle of the cell, and Ui.scale turns
        // that into window pixels.
        assertTrue(screen.mouseClicked(new MouseButtonEvent((spot[0] + 0.5) * scale, (spot[1] + 0.5) * scale, 0, 0), false));

        assertEquals(target, Quality.level());
        assertTrue(ModSettings.chosen());
        JsonObject saved = JsonParser.parseString(
                Files.readString(game.resolve("config").resolve("unbound-client.json"))).getAsJsonObject();
        assertEquals(target.key(), saved.get("graphics").getAsString());
        assertTrue(saved.get("graphics_chosen").getAsBoolean());
        // An unknown control key has no spot and gives null.
        assertNull(screen.spotOf("no_such_control"));
    }

    /** J49: the game's video settings carry the mod's row, whose second button opens the mod's settings screen. */
    @Test
    void j49_videoSettingsCarryTheModsRow(@TempDir Path game) {
        Minecraft mc = new Minecraft(game.toFile());
        mc.window = new Window(1920, 1080, 3);
        mc.gui.setScreen(new VideoSettingsScreen(null, mc, mc.options));
        // The mod's options list is taken as the screen's first child, and its first row carries
        // the header.
        OptionsList list = (OptionsList) mc.gui.screen().children().getFirst();
        assertEquals("Unbound", list.rows().getFirst().header().getString());
        ((Button) list.rows().get(1).widgets().get(1)).onPress();
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
    }

    /** Reading the settings back: a stored level wins, an unknown spelling falls back to the default. */
    @Test
    void loadReadsTheLevelAndFallsBackOnAnUnknownOne(@TempDir Path game) throws Exception {
        new Minecraft(game.toFile());
        Path file = game.resolve("config").resolve("unbound-client.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"graphics\":\"LOW\",\"graphics_chosen\":true}");
        ModSettings.load();
        assertEquals(Quality.Level.LOW, Quality.level());
        assertTrue(ModSettings.chosen());
        // An unknown level name and a missing graphics_chosen must reset both the level and the
        // chosen flag, not keep the values loaded before.
        Files.writeString(file, "{\"graphics\":\"ultra\"}");
        ModSettings.load();
        assertEquals(Quality.DEFAULT, Quality.level());
        assertEquals(false, ModSettings.chosen());
    }
}
