// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: an entity's new position and rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundTeleportEntityPacket(int id, Vec3 position, float yRot, float xRot, boolean onGround)
        implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.getId(), entity.position(), entity.getYRot(), entity.getXRot(), entity.onGround());
    }
}
