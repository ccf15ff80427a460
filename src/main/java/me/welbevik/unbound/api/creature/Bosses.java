package me.welbevik.unbound.api.creature;

import me.welbevik.unbound.creature.boss.BossCreature;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Чтение боссов: настоящий ли это босс и какого он ранга. Иллюзии боссами не считаются.
 */
public final class Bosses {
    /** Ранг босса. */
    public enum Rank {
        /** Босс без {@code guard()}. */
        MASTER,
        /** Босс с {@code guard()}. */
        GUARD
    }

    private Bosses() {}

    /** Это настоящий босс, а не иллюзия? */
    public static boolean isBoss(Entity target) {
        // Illusions are BossCreature instances too, so the type check alone would count them.
        return target instanceof BossCreature boss && !boss.illusion();
    }

    /** Ранг босса, или {@code null}, если это не настоящий босс. */
    public static @Nullable Rank rank(Entity target) {
        if (!isBoss(target)) return null;
        // A null guard() gives MASTER. Any guard makes the boss a GUARD.
        return ((BossCreature) target).guard() == null ? Rank.MASTER : Rank.GUARD;
    }
}
