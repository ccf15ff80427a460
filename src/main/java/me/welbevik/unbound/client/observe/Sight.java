package me.welbevik.unbound.client.observe;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Line-of-sight checks from the observer's eye along a view direction.
 */
final class Sight {
    /**
     * Reach in blocks for the block test and the entity test.
     */
    private static final double BLOCKS = 160.0;
    private static final double MOBS = 64.0;

    private Sight() {}

    /**
     * Whether a block within BLOCKS, or, when detail is set, a visible entity within MOBS, lies
     * along the view direction.
     */
    static boolean blocked(ClientLevel level, LocalPlayer self, Vec3 eye, Vector3f view, boolean detail) {
        Vec3 far = eye.add(view.x * BLOCKS, view.y * BLOCKS, view.z * BLOCKS);
        // Tests visual block shapes only, ignoring fluids; any hit counts as blocked.
        if (level.clip(new ClipContext(eye, far, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, self)).getType() != HitResult.Type.MISS) {
            return true;
        }
        if (!detail) {
            return false;
        }
        Vec3 mobEnd = eye.add(view.x * MOBS, view.y * MOBS, view.z * MOBS);
        // Only non-spectator, visible entities within the inflated box and MOBS² squared distance
        // count.
        return ProjectileUtil.getEntityHitResult(self, eye, mobEnd, new AABB(eye, mobEnd).inflate(1.0),
            entity -> !entity.isSpectator() && !entity.isInvisible(), MOBS * MOBS) != null;
    }
}
