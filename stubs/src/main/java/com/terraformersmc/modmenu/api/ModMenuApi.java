// Stand-in for Mod Menu's com.terraformersmc.modmenu.api.ModMenuApi: a mod's entry point handing Mod Menu its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
