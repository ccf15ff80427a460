// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources: the data-pack resources the server (re)loads and the listeners that read them.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public class ReloadableServerResources {
    /** The host's own listeners; the stand-in has none, mods append theirs. */
    public List<PreparableReloadListener> listeners() {
        return List.of();
    }
}
