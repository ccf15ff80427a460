/*
 * Reads craters and iris density functions from JSON through their codecs, compiles them with
 * fixed-seed random sources, and samples them across grids of x and z. The tests check that each
 * cell gets one bowl of the expected depth, that the value does not depend on y, and that
 * overlapping shapes stay inside each function's declared range. The codec's cross-field checks
 * are tested too. A separate test restores the moon monolith structure by command and checks that
 * the wow compass finds it afterwards.
 */
package me.welbevik.unbound.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.gear.WowCompass;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CratersFunctionTest {

    /**
     * getOrThrow makes any codec error fail the test at once instead of returning an empty result.
     */
    private static CratersFunction decode(String json) {
        return CratersFunction.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    /**
     * The compile context returns seed 7 for every id and seed 8 for end islands, so every run
     * samples the same crater layout.
     */
    private static DensitySampler sampler(DensityFunction craters) {
        return craters.compileSampler(new DensityFunction.CompileContext() {
            @Override
            public RandomSource createRandom(Identifier id) {
                return RandomSource.create(7L);
            }

            @Override
            public RandomSource createEndIslandRandom() {
                return RandomSource.create(8L);
            }
        });
    }

    /** J46: a craters function read as worldgen data sinks one bowl per cell, deepest (radius * depth) at its centre. */
    @Test
    void j46_cratersSinkOneBowlPerCell() {
        // Both radii are 4 and depth is 1, so the deepest possible value is -(4 * 1) = -4.
        CratersFunction craters = decode(
                "{\"cell_size\":16,\"min_radius\":4,\"max_radius\":4,\"frequency\":1,\"depth\":1}");
        DensitySampler sampler = sampler(craters);
        SamplerContext context = new SamplerContext();
        // The loops sample cells 0, 1 and 2 along x, with z covering 0 to 15, which is one full
        // cell row.
        for (int cell = 0; cell < 3; cell++) {
            float deepest = 0;
            for (int x = cell * 16; x < cell * 16 + 16; x++) {
                for (int z = 0; z < 16; z++) {
                    float value = sampler.sampleValue(context, x, 0, z);
                    // Samples the same column at y=0 and y=90 and requires the two values to
                    // match.
                    assertEquals(value, sampler.sampleValue(context, x, 90, z), "the value ignores y");
                    assertTrue(value <= 0 && value >= craters.range().min(), "no rim, so only bowls: " + value);
                    // deepest starts at 0 and keeps the lowest value seen in the cell, which is
                    // compared to about -3.87 below.
                    deepest = Math.min(deepest, value);
                }
            }
            // a block centre lies within 0.71 blocks of the crater's centre: shape 1 - (0.71/4)^2
            assertTrue(deepest <= -4 * (1 - 0.0316f) && deepest >= -4, "deepest " + deepest);
        }
        // With frequency 0 no crater is placed, so the sampled value is exactly 0.
        DensitySampler none = sampler(decode(
                "{\"cell_size\":16,\"min_radius\":4,\"max_radius\":4,\"frequency\":0,\"depth\":1}"));
        assertEquals(0f, none.sampleValue(context, 5, 0, 5));
    }

    /** J46: where neighbouring craters' bowls and rims add up, and where an iris with a small depth and amplitude dips to -9 or rises 15, the declared ranges still hold the sum. */
    @Test
    void j46_overlapsStayInTheDeclaredRange() {
        // A radius of 7 in a 16-block cell with a rim of 1 lets bowls and rims from neighbouring
        // cells overlap and add together.
        CratersFunction craters = decode(
                "{\"cell_size\":16,\"min_radius\":7,\"max_radius\":7,\"frequency\":1,\"depth\":1,\"rim\":1}");
        IrisFunction iris = IrisFunction.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"pupil\":40,\"iris\":240,\"fibres\":12,\"amplitude\":4,\"depth\":4}")).getOrThrow();
        // Both functions go through the same check, each against its own range().min() and
        // range().max().
        for (DensityFunction function : List.of(craters, iris)) {
            DensitySampler sampler = sampler(function);
            // 300 blocks along x cross more than 18 cells of 16, so overlaps from many
            // neighbouring cells are covered.
            for (int x = 0; x < 300; x++) {
                for (int z = 0; z < 64; z++) {
                    float value = sampler.sampleValue(new SamplerContext(), x, 0, z);
                    assertTrue(value >= function.range().min() && value <= function.range().max(), x + " " + z + ": " + value);
                }
            }
        }
    }

    /** J46: the moon's monolith (data pack structure, set and biome), once placed, is the niche the wow compass points to. */
    @Test
    void j46_compassFindsThePlacedMonolith() {
        CommandHost host = new CommandHost();
        ServerLevel moon = host.server.getLevel(Worlds.MOON.dimension());
        ServerPlayer surveyor = new ServerPlayer(host.server, moon, "Surveyor");
        // Permission level 4 lets the surveyor's command source run the structure command.
        surveyor.setPermissionLevel(4);
        // Before the monolith is placed, no niche lies within 40 of the origin.
        assertNull(WowCompass.nearest(moon, Vec3.ZERO, 40));
        // A result of 1 means the structure restore command succeeded.
        assertEquals(1, host.run(surveyor.createCommandSourceStack(), "structure restore unbound:moon_monolith").result());
        assertEquals("message.unbound.wow_compass.niche", WowCompass.nearest(moon, Vec3.ZERO, 40).name());
    }

    /** The codec's cross-field rules: a crater must fit its cell's reach and radii must be ordered. */
    @Test
    void codecRefusesCratersThatSpillOrInvert() {
        var parse = CratersFunction.CODEC.codec();
        // A maximum radius of 8 is refused in a 16-block cell.
        assertTrue(parse.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"cell_size\":16,\"min_radius\":4,\"max_radius\":8,\"frequency\":1,\"depth\":1}")).isError());
        // min_radius 5 above max_radius 4 is refused.
        assertTrue(parse.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"cell_size\":16,\"min_radius\":5,\"max_radius\":4,\"frequency\":1,\"depth\":1}")).isError());
        // Radii from 2 to 7 fit in a 16-block cell and are accepted.
        assertTrue(parse.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"cell_size\":16,\"min_radius\":2,\"max_radius\":7,\"frequency\":1,\"depth\":1}")).isSuccess());
    }
}
