/*
 * Two weather effects driven by intensity, each scanning the players around them and drawing every
 * roll from the level's random source. `earthshine` sweeps a box around each player and may
 * advance Earthshine lilies by one growth stage where nothing blocks the sky above them. `crackle`
 * rolls once per player, then tries up to four random ground spots until one is wild cinnabar
 * rock. At that spot it plays a crack, a sound and sparks, and sometimes drops raw cinnabar.
 * Neither keeps state between calls.
 */
package me.welbevik.unbound.event.hook.inner;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Planet-specific weather effects applied around the players of a level.
 */
final class PlanetWeather {
    /**
     * Rock the cinnabar crackle can arc off; only wild blocks, never built ones.
     */
    private static final Set<String> CINNABAR_ROCK = Set.of("mercury_rock", "mercury_regolith", "scorched_crust");

    private PlanetWeather() {
    }

    /**
     * LUNAR — The Earthshine: nearby Earthshine lilies under open sky may grow a stage.
     */
    static void earthshine(ServerLevel level, float intensity, List<ServerPlayer> around) {
        // If the lookup gives anything other than a crop block, the whole effect does nothing.
        Block block = Ground.block("earthshine_lily");
        if (!(block instanceof CropBlock crop)) {
            return;
        }
        RandomSource r = level.getRandom();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (ServerPlayer player : around) {
            BlockPos origin = player.blockPosition();
            // The box is 41 by 41 columns and 13 layers, or 21,853 block reads per player; where
            // players' boxes overlap, a lily is rolled once per player in the same call.
            for (int dx = -20; dx <= 20; dx++) {
                for (int dz = -20; dz <= 20; dz++) {
                    for (int dy = -6; dy <= 6; dy++) {
                        pos.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                        BlockState state = level.getBlockState(pos);
                        // The chance is 0.25 × intensity, so at intensity 2 a lily passes half the
                        // time, and at 4 or more it always passes. The sky test passes only while
                        // the motion-blocking height is at most y + 1, so no motion-blocking block
                        // sits above the lily's own cell.
                        if (!state.is(block) || crop.isMaxAge(state)
                                || r.nextFloat() > 0.25F * intensity
                                || level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY() + 1) {
                            continue;
                        }
                        // Age + 1 cannot overshoot, because max-age lilies were skipped above;
                        // `UPDATE_CLIENTS` sends the change to clients without a neighbour update.
                        level.setBlock(pos, crop.getStateForAge(crop.getAge(state) + 1), Block.UPDATE_CLIENTS);
                        Ground.emit(level, Ground.fx(BossParticle.Kind.MOTE, 0xA8D4FF, 0.9F),
                                pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 4, 0.25, 0.25, 0.25, 0.02);
                    }
                }
            }
        }
    }

    /**
     * MERCURY — Cinnabar Crackle: wild outcrops near exposed players crack and spark,
     * sometimes shedding raw cinnabar.
     */
    static void crackle(ServerLevel level, float intensity, List<ServerPlayer> around) {
        RandomSource r = level.getRandom();
        for (ServerPlayer player : around) {
            // This gate is rolled once per player with chance 0.5 × intensity, so at intensity 2
            // or more no player is skipped.
            if (r.nextFloat() > 0.5F * intensity) {
                continue;
            }
            for (int attempt = 0; attempt < 4; attempt++) {
                float angle = r.nextFloat() * Mth.TWO_PI;
                // Distance is uniform in radius between 3 and 14 blocks, so spots close to the
                // player come up more often per area than distant ones.
                float distance = Mth.lerp(r.nextFloat(), 3F, 14F);
                int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
                int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);
                BlockPos pos = new BlockPos(x, Ground.ground(level, x, z), z);
                BlockState state = level.getBlockState(pos);
                String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
                // Only the registry path is matched against the set, so a block with one of those
                // paths from any namespace qualifies; the spot must also be within 8 blocks of the
                // player's height.
                if (!CINNABAR_ROCK.contains(id) || !Ground.wild(state)
                        || Math.abs(pos.getY() - player.getY()) > 8 || !Pelting.exposed(level, player)) {
                    continue;
                }
                // The block's state id goes along as the event data, so clients know which block
                // the event concerns.
                level.levelEvent(2014, pos, Block.getId(state));
                // Pitch varies randomly between 0.6 and 0.9.
                Ground.sound(level, x + 0.5, pos.getY() + 1, z + 0.5,
                        ModSounds.of("act.weather.crackle"), 1F, 0.6F + r.nextFloat() * 0.3F);
                Ground.emit(level, Ground.fx(BossParticle.Kind.SPARK, 0xFF7A5A, 0.8F),
                        x + 0.5, pos.getY() + 1.05, z + 0.5, 3, 0.2, 0.05, 0.2, 0.08);
                // There is a 35% chance of one raw cinnabar per successful crack; the break then
                // ends this player's attempts.
                if (r.nextFloat() < 0.35F) {
                    Ground.pop(level, x + 0.5, pos.getY() + 1.1, z + 0.5,
                            Ground.item("raw_cinnabar"), 1, 0.3, 0.15);
                }
                break;
            }
        }
    }
}
