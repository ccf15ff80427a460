/*
 * Adjusts several Entity behaviours for vehicles and space. Returned gravity is scaled per entity.
 * Rocket passengers become invulnerable. Ships and their riders are exempt from below-world death
 * in space, and their fire immunity is widened. For players, hull collision shapes from HullShapes
 * are added to the ones vanilla collects. Each hook only adds to vanilla's result.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.List;

import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.combat.HullShapes;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityMixin {

    @Shadow
    public abstract Level level();

    @Shadow
    public abstract Vec3 position();

    @Shadow
    public abstract @Nullable Entity getVehicle();

    /**
     * Since the ternary short-circuits, Gravity.factor is not called for a zero gravity;
     * otherwise, e.g., 0.08 with a factor of 0.5 becomes 0.04.
     */
    @ModifyReturnValue(method = "getGravity", at = @At("RETURN"))
    private double scaleGravityByDimension(double gravity) {
        // Gravity is scaled per entity; weightless stays weightless.
        return gravity == 0.0 ? 0.0 : gravity * Gravity.factor((Entity) (Object) this);
    }

    /**
     * The result is combined with OR, so this hook can grant invulnerability but never remove it.
     */
    @ModifyReturnValue(method = "isInvulnerable", at = @At("RETURN"))
    private boolean unbound$shieldPassenger(boolean invulnerable) {
        // Rocket passengers cannot be hurt.
        return invulnerable || getVehicle() instanceof RocketEntity;
    }

    /**
     * Cancelling at the head skips the whole below-world check for that tick.
     */
    @Inject(method = "checkBelowWorld", at = @At("HEAD"), cancellable = true)
    private void unbound$spaceHasNoBottom(CallbackInfo info) {
        Entity self = (Entity) (Object) this;
        // In space, ships and their riders are never killed for falling below the world;
        // everything else still is.
        if ((self instanceof ShipEntity || getVehicle() instanceof ShipEntity)
                && SpaceMap.isSpace(level())) {
            info.cancel();
        }
    }

    /**
     * The list that collide gets from getEntityCollisions is replaced before collide uses it;
     * movement is collide's own argument.
     */
    @ModifyExpressionValue(method = "collide",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;"
                    + "getEntityCollisions(Lnet/minecraft/world/entity/Entity;"
                    + "Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"))
    private List<VoxelShape> unbound$hullCells(List<VoxelShape> vanilla, Vec3 movement) {
        Entity self = (Entity) (Object) this;
        // Only players get hull shapes; for any other entity the vanilla list is returned
        // unchanged.
        if (!(self instanceof Player)) return vanilla;
        // The search box is stretched along the move and then upward by the step height. For
        // example, a box spanning y 64 to 65.8 with a move of -0.1 and a step of 0.6 spans y 63.9
        // to 66.4.
        return HullShapes.add(self, vanilla, self.getBoundingBox()
                .expandTowards(movement)
                .expandTowards(0.0, self.maxUpStep(), 0.0));
    }

    /**
     * Like the invulnerability hook, this uses OR, so entities that are already fire immune stay
     * that way.
     */
    @ModifyReturnValue(method = "fireImmune", at = @At("RETURN"))
    private boolean unbound$fireproofPassenger(boolean fireImmune) {
        // Ships, and whoever rides a ship or a rocket, do not burn.
        return fireImmune
                || getVehicle() instanceof RocketEntity
                || getVehicle() instanceof ShipEntity
                || (Object) this instanceof ShipEntity;
    }
}
