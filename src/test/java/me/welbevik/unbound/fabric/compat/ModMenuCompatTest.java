/*
 * Checks that the class named first under the "modmenu" entry points of the bundled
 * fabric.mod.json builds a SettingsScreen from Mod Menu's parent screen, and that clicking that
 * screen's Done spot brings the same parent back. The manifest is read from the test class path,
 * and the entry is created by reflection.
 */
package me.welbevik.unbound.fabric.compat;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import me.welbevik.unbound.client.gui.SettingsScreen;
import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModMenuCompatTest {

    /** J50 ModMenu: the "modmenu" entry point of fabric.mod.json opens the settings screen, whose Done returns to Mod Menu's screen. */
    @Test
    void j50_modMenuEntryOpensSettingsAndDoneReturns(@TempDir Path game) throws Exception {
        Minecraft mc = new Minecraft(game.toFile());
        mc.window = new Window(1920, 1080, 3);
        JsonObject mod;
        try (var in = getClass().getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // A missing "entrypoints" object or "modmenu" array fails here with a NullPointerException
        // rather than an assertion; only the first entry is tried.
        String entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("modmenu").get(0).getAsString();
        // The entry class needs a public no-argument constructor, and a class that does not
        // implement ModMenuApi fails the cast.
        ModMenuApi api = (ModMenuApi) Class.forName(entry).getConstructor().newInstance();

        Screen modMenu = new Screen(Component.literal("Mods")) {
        };
        SettingsScreen settings = assertInstanceOf(SettingsScreen.class, api.getModConfigScreenFactory().create(modMenu));
        mc.gui.setScreen(settings);
        int[] done = settings.spotOf("done");
        assertNotNull(done);
        float scale = Ui.scale();
        // Spot coordinates times Ui.scale() give window pixels, and the 0.5 aims inside the spot:
        // spot (10, 20) at scale 2 clicks (21, 41).
        assertTrue(settings.mouseClicked(new MouseButtonEvent((done[0] + 0.5) * scale, (done[1] + 0.5) * scale, 0, 0), false));
        // Done must hand back the very parent passed to the factory, hence assertSame and not an
        // equality check.
        assertSame(modMenu, mc.gui.screen());
    }
}
