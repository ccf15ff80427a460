// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacket: a chunk's light for the marked sections.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public record ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged)
        implements Packet<ClientGamePacketListener> {
}
