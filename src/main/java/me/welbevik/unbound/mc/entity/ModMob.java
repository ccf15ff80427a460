package me.welbevik.unbound.mc.entity;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Base for the mod's mobs. It holds the anger state that {@link ModNeutral}'s defaults read and
 * write, so a neutral mob only has to extend this and implement that.
 */
public abstract class ModMob extends PathfinderMob {
    /** Ticks of anger left; 0 when calm. */
    private int angerTicks;
    /** Who the mob is angry with, by id, so the grudge survives the target leaving and coming back. */
    private @Nullable UUID angerTargetId;

    protected ModMob(final EntityType<? extends PathfinderMob> type, final Level level) {
        super(type, level);
    }

    public int angerTicks() {
        return angerTicks;
    }

    public void setAngerTicks(final int ticks) {
        this.angerTicks = ticks;
    }

    public @Nullable UUID angerTargetId() {
        return angerTargetId;
    }

    public void setAngerTargetId(final @Nullable UUID target) {
        this.angerTargetId = target;
    }
}
