// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob: a mob that stays angry at one target for a while.
package net.minecraft.world.entity;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

public interface NeutralMob {
    long getPersistentAngerEndTime();

    void setPersistentAngerEndTime(long endTime);

    @Nullable EntityReference<LivingEntity> getPersistentAngerTarget();

    void setPersistentAngerTarget(@Nullable EntityReference<LivingEntity> target);

    void startPersistentAngerTimer();

    Level level();

    default void setTimeToRemainAngry(long ticks) {
        setPersistentAngerEndTime(level().getGameTime() + ticks);
    }

    default boolean isAngry() {
        return getPersistentAngerEndTime() > level().getGameTime();
    }

    default boolean isAngryAt(LivingEntity entity, ServerLevel level) {
        EntityReference<LivingEntity> target = getPersistentAngerTarget();
        // The level is ignored here; vanilla also requires that the mob can attack the entity and
        // honours universal anger against all players.
        return isAngry() && target != null && target.matches(entity);
    }

    default void stopBeingAngry() {
        setPersistentAngerTarget(null);
        setPersistentAngerEndTime(0L);
    }

    default void addPersistentAngerSaveData(ValueOutput output) {
        output.putLong("anger_end_time", getPersistentAngerEndTime());
        EntityReference<LivingEntity> target = getPersistentAngerTarget();
        if (target != null) {
            output.store("angry_at", UUIDUtil.CODEC, target.getUUID());
        }
    }

    default void readPersistentAngerSaveData(Level level, ValueInput input) {
        setPersistentAngerEndTime(input.getLongOr("anger_end_time", 0L));
        setPersistentAngerTarget(input.read("angry_at", UUIDUtil.CODEC).<EntityReference<LivingEntity>>map(EntityReference::of).orElse(null));
    }
}
