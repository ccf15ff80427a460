package me.welbevik.unbound.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/// The server-side truth a [PanelMenu] reads from — a [Container] for the items, plus a [Panel]
/// and an int accessor for the synced values.
public interface PanelHost extends Container {

    /// The panel definition.
    Panel panel();

    /// Read the tracked integer at `index` (0-based within the panel's `values()` count).
    int value(int index);

    /// Per-viewer form of [#value(int)]. The default returns the shared value.
    default int value(int index, @Nullable Player player) {
        // The default ignores `player`, so every viewer gets the same number. [PanelMenu] passes
        // its own player through here, so overriding lets each viewer see a different value.
        return value(index);
    }

    /// The pill `id` was pressed by `player`. Default is a no-op for panels that don't press.
    default void pressed(ServerPlayer player, int id) { }

    /// Sound key played when the panel opens, or null for none.
    default @Nullable String opening() { return "act.console.open"; }

    /// Display name on the `MenuProvider`.
    Component title();
}
