/*
 * Maps hook names to code. The hook groups are asked in a fixed order and the first one that
 * claims the name handles it. Names no group claims fall to two built-in hooks, then to weather
 * hooks, and are finally logged as unknown. The built-in fulgurite hook turns a single matching
 * surface block near each player into fulgurite and strikes it with a harmless bolt.
 */
package me.welbevik.unbound.event;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.hook.GasGiantsHooks;
import me.welbevik.unbound.event.hook.InnerPlanetsHooks;
import me.welbevik.unbound.event.hook.OuterMoonsHooks;
import me.welbevik.unbound.event.hook.RiftsHooks;
import me.welbevik.unbound.event.hook.VentsHooks;
import me.welbevik.unbound.event.hook.ceres.CeresHooks;
import me.welbevik.unbound.event.hook.ice.IceMoons;
import me.welbevik.unbound.meteor.MeteorShowers;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.WeatherHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Maps event hook names to the code behind them.
 */
public final class EventHooks {
    private EventHooks() {}

    /** Runs the named hook for all non-spectator players; unknown names are logged. */
    public static void run(ServerLevel level, String hook, float strength) {
        List<ServerPlayer> players = level.players().stream().filter(player -> !player.isSpectator()).toList();
        // With no non-spectator players nothing runs and nothing is logged, even for an unknown
        // name.
        if (players.isEmpty()) return;

        // The order matters: if two groups claim the same name, only the earlier one runs.
        if (GasGiantsHooks.run(level, hook, strength, players)) return;
        if (InnerPlanetsHooks.run(level, hook, strength, players)) return;
        if (RiftsHooks.run(level, hook, strength, players)) return;
        if (VentsHooks.run(level, hook, strength, players)) return;
        if (OuterMoonsHooks.run(level, hook, strength, players)) return;
        if (CeresHooks.run(level, hook, strength, players)) return;
        if (IceMoons.run(level, hook, strength, players)) return;

        switch (hook) {
            case "meteor_shower" -> MeteorShowers.shower(level, players, strength);
            case "fulgurite" -> players.forEach(player -> fulgurite(level, player));
            default -> {
                if (!WeatherHooks.run(level, hook, strength, players)) {
                    ModCommon.LOGGER.warn("Unknown event hook {}", hook);
                }
            }
        }
    }

    /** Turns searing glass or breath crust near the player into fulgurite, with a visual-only bolt. */
    private static void fulgurite(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.getRandom();
        Block glass = block("searing_glass");
        Block crust = block("breath_crust");
        // Only a missing fulgurite block stops the hook; the two source blocks are looked up but
        // not checked for null.
        Block fulgurite = block("fulgurite");
        if (fulgurite == null) return;

        // Six tries at 10 to 40 blocks out. The first surface block that matches is converted and
        // the method returns, so each player gets at most one conversion per call.
        for (int attempt = 0; attempt < 6; attempt++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            float distance = Mth.lerp(random.nextFloat(), 10f, 40f);
            int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);
            if (!Loaded.chunkAt(level, x, z)) continue;

            // WORLD_SURFACE height is one above the topmost non-air block, so subtracting one hits
            // that block itself.
            BlockPos struck = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
            BlockState ground = level.getBlockState(struck);
            if (!ground.is(glass) && !ground.is(crust)) continue;

            level.setBlock(struck, fulgurite.defaultBlockState(), Block.UPDATE_ALL);
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
            if (bolt != null) {
                bolt.snapTo(Vec3.atBottomCenterOf(struck.above()));
                // A visual-only bolt neither sets fire nor deals damage, so only the block change
                // has an effect.
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            return;
        }
    }

    /**
     * Looks the id up in the mod's namespace and returns null when no such block is registered.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getOptional(ModCommon.id(id)).orElse(null);
    }
}
