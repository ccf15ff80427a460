package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModDungeonSets;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Dungeon particle effects in the accent colour of the current world, sent only to players
 * within sight range.
 */
public final class DungeonFx {

    /** The accent used when the dimension has no world or no dungeon set. */
    private static final int FALLBACK = 0x5CE0E8;

    /** How far an effect carries. */
    private static final double SIGHT = 48;

    private DungeonFx() {}

    /** The accent colour of the dungeon set for this dimension's world, or the fallback. */
    public static int accent(Level level) {
        var world = Worlds.of(level.dimension());
        // Falls back when the dimension has no world, or its world has no dungeon set.
        return world == null ? FALLBACK : ModDungeonSets.of(world.id()).map(ModDungeonSets::accent).orElse(FALLBACK);
    }

    /** The accent blended most of the way toward a dark blue-grey. */
    public static int ash(Level level) {
        return Rgb.lerp(accent(level), 0x1A1C26, 0.72F);
    }

    /** A particle in this level's accent colour. */
    public static BossParticle particle(Level level, BossParticle.Kind kind, float size) {
        return new BossParticle(kind, accent(level), size);
    }

    /** Sends particles at a point to every player close enough to see them. */
    public static void emit(ServerLevel level, BossParticle particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        for (var player : level.players()) {
            // Squared compare: 48 * 48 = 2304, so only players within 48 blocks of the point.
            if (player.distanceToSqr(x, y, z) > SIGHT * SIGHT) continue;
            // Sent to each player in turn, so SIGHT alone decides who receives it.
            level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** One particle moving along the given direction. */
    public static void fling(ServerLevel level, BossParticle particle, double x, double y, double z,
            double dx, double dy, double dz) {
        // A count of 0 makes dx, dy, dz the particle's motion, scaled by speed, rather than a
        // spread.
        emit(level, particle, x, y, z, 0, dx, dy, dz, 1);
    }

    /**
     * A ring of motes around a block, starting at a random angle, drifting slightly outward and
     * vertically by the given speed.
     */
    public static void outline(ServerLevel level, BlockPos pos, double y, double radius, int count,
            float size, double speed) {
        var mote = particle(level, BossParticle.Kind.MOTE, size);
        // Random start angle, so repeated outlines do not line up.
        double spin = level.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            double a = spin + Math.PI * 2 * i / count;
            // The 0.01 horizontal motion along the radius is the outward drift; speed is the
            // vertical motion.
            fling(level, mote, pos.getX() + 0.5 + Math.cos(a) * radius, pos.getY() + y,
                    pos.getZ() + 0.5 + Math.sin(a) * radius, Math.cos(a) * 0.01, speed, Math.sin(a) * 0.01);
        }
    }

    /** A small burst of sparks and motes from a block's centre. */
    public static void crumble(ServerLevel level, BlockPos pos) {
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        emit(level, particle(level, BossParticle.Kind.SPARK, 1.1f), cx, cy, cz, 5, 0.32, 0.32, 0.32, 0.06);
        emit(level, particle(level, BossParticle.Kind.MOTE, 0.9f), cx, cy, cz, 3, 0.3, 0.3, 0.3, 0.02);
    }
}
