// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: an entity's motion in 1/8000 blocks per tick.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundSetEntityMotionPacket(int id, int xa, int ya, int za) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this(id, (int) (Mth.clamp(motion.x, -3.9, 3.9) * 8000.0), (int) (Mth.clamp(motion.y, -3.9, 3.9) * 8000.0),
                (int) (Mth.clamp(motion.z, -3.9, 3.9) * 8000.0));
    }
}
