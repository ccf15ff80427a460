// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileDeflection: how a projectile bounces off what it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity) -> {
    };
    ProjectileDeflection REVERSE = (projectile, entity) ->
            projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));

    void deflect(Projectile projectile, @Nullable Entity entity);
}
