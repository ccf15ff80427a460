/*
 * Gives Mod Menu a factory that builds the settings screen, passing Mod Menu's current screen as
 * its parent.
 */
package me.welbevik.unbound.fabric.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.welbevik.unbound.client.gui.SettingsScreen;

/** Registers the settings screen with Mod Menu. */
public final class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
