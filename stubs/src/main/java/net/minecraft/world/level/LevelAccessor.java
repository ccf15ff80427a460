// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: a level's blocks, entities, ticks and events.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public interface LevelAccessor extends LevelReader, LevelWriter, ScheduledTickAccess {
    RandomSource getRandom();

    MinecraftServer getServer();

    long getGameTime();

    void levelEvent(Entity source, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    /** Sounds are not played in the stand-in. */
    default void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    /** Game events reach no listeners in the stand-in. */
    default void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
    }
}
