package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.welbevik.unbound.mc.entity.ModEntity;
import me.welbevik.unbound.mc.entity.Removable;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a removal hook and lets mod entities decide collisions against them. With require = 1, a
 * target that is not found fails at load.
 */
@Mixin(Entity.class)
public abstract class EntityBaseMixin {

    /**
     * The lifecycle hook: {@link Removable#onRemoval} runs after the entity has been
     * marked removed.
     */
    @Inject(method = "setRemoved", at = @At("TAIL"), require = 1)
    private void unbound$onRemoval(Entity.RemovalReason reason, CallbackInfo info) {
        // Only entities that implement Removable are told, and the reason is passed on as given.
        if ((Object)this instanceof Removable r) r.onRemoval(reason);
    }

    /**
     * In {@code canCollideWith}, a mod entity decides itself whether this entity can collide
     * with it; other entities keep the vanilla {@code canBeCollidedWith} answer.
     */
    @WrapOperation(method = "canCollideWith",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;canBeCollidedWith()Z"),
        require = 1)
    private boolean unbound$collideWith(Entity entity, Operation<Boolean> original) {
        // The argument is the other entity and this is the entity asking, so the mod entity is
        // handed the asker.
        return entity instanceof ModEntity m
            ? m.canBeCollidedWith((Entity)(Object)this) : original.call(entity);
    }
}
