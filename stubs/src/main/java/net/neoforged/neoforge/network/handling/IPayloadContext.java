// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: where a received payload came from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
