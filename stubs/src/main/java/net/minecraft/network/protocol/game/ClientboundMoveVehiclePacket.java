// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket: a vehicle's position for its driver.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundMoveVehiclePacket(Vec3 position, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public ClientboundMoveVehiclePacket(Entity entity) {
        this(entity.position(), entity.getYRot(), entity.getXRot());
    }
}
