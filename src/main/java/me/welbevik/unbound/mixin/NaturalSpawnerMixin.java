package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import me.welbevik.unbound.creature.SpawnGate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.NaturalSpawner;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Gates natural spawning in the mod's worlds through {@link SpawnGate}. */
@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {

    /** The categories the host picked for a chunk, less those none of our creatures are missing. */
    @ModifyVariable(method = "spawnForChunk", at = @At("HEAD"), argsOnly = true)
    private static List<MobCategory> unbound$filter(List<MobCategory> categories,
                                                    @Local(argsOnly = true) ServerLevel level) {
        return SpawnGate.filter(level, categories);
    }

    /** A category without room around the nearest player finds no player to spawn near. */
    @ModifyExpressionValue(method = "spawnCategoryForPosition", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getNearestPlayer(DDDDZ)Lnet/minecraft/world/entity/player/Player;"))
    private static @Nullable Player unbound$room(@Nullable Player player, @Local(argsOnly = true) ServerLevel level,
                                                 @Local(argsOnly = true) MobCategory category) {
        return SpawnGate.room(level, player, category) ? player : null;
    }
}
