/*
 * Runs the per-tick gameplay effects of one active event or weather entry. Each effect kind fires
 * on its own tick interval once the entry's strength passes that kind's threshold. Swarm spawns
 * entities on a ring around non-spectator players, limited both near each player and in total; the
 * total counts only entities carrying a tag that swarm adds. Fall drops items from above players,
 * hooks go to Transitions and then EventHooks, and Pelt and Wind hand off to weather code.
 * missing() resolves the same ids as swarm and fall so that ids with no registry entry can be
 * reported.
 */
package me.welbevik.unbound.event;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.weather.WeatherHooks;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public final class EventEffects {
    /**
     * The spawn ring radius in blocks: distance is lerped between NEAREST and FARTHEST, so a
     * random 0.5 gives 20 blocks.
     */
    private static final float NEAREST = 12f;
    private static final float FARTHEST = 28f;
    /**
     * Added to each side of the player's bounding box when counting nearby entities of the swarm
     * type.
     */
    private static final double CROWD = 48d;
    /**
     * Only entities tagged here count toward the global swarm total, but the per-player near count
     * includes any living entity of that type.
     */
    private static final String SWARM = "unbound.swarm";

    private EventEffects() {}

    /**
     * Strength is computed once per call; each effect then fires only when time is a multiple of
     * its interval, so with every() 40 it fires at time 120 and not at 130.
     */
    public static void tick(ServerLevel level, Events.Active active, long time) {
        float strength = active.strength(time);
        for (WorldEvent.Effect effect : active.event().effects()) {
            switch (effect) {
                case WorldEvent.Swarm swarm -> {
                    if (strength > 0.3f && time % swarm.every() == 0) swarm(level, swarm);
                }
                case WorldEvent.Fall fall -> {
                    if (strength > 0.3f && time % fall.every() == 0) fall(level, fall);
                }
                case WorldEvent.Hook hook -> {
                    // An addon's custom effect (a namespaced name) ticks through Transitions; other names are hooks.
                    if (strength > 0f && time % hook.every() == 0
                            && !Transitions.tick(level, hook.name(), active, strength)) EventHooks.run(level, hook.name(), strength);
                }
                // Pelting runs once every 20 ticks while strength is above 0.2.
                case WorldEvent.Pelt pelt -> {
                    if (strength > 0.2f && time % 20 == 0) Pelting.tick(level, pelt, strength);
                }
                // Dousing needs the effect's douses flag, strength above 0.5, and runs every 10
                // ticks.
                case WorldEvent.Wind wind -> {
                    if (wind.douses() && strength > 0.5f && time % 10 == 0)
                        WeatherHooks.douse(level, level.players().stream().filter(p -> !p.isSpectator()).toList());
                }
                // Scale, tint, recolor and flag effects are applied through EventLayers instead,
                // so they do nothing here.
                default -> {
                }
            }
        }
    }

    /**
     * Returns quietly if the entity id doesn't resolve. Limits: with cap 5 and two players, no
     * more than 10 tagged entities in total, and a player with 5 living entities of the type
     * within range gets none.
     */
    private static void swarm(ServerLevel level, WorldEvent.Swarm swarm) {
        EntityType<?> type = entity(swarm.entity());
        if (type == null) return;

        RandomSource random = level.getRandom();
        List<ServerPlayer> players = level.players().stream().filter(p -> !p.isSpectator()).toList();
        // Counted once and incremented on each spawn, so later players in the loop see earlier
        // spawns.
        int total = level.getEntities(type, e -> e.isAlive() && e.entityTags().contains(SWARM)).size();
        for (ServerPlayer player : players) {
            int near = level.getEntities(type, player.getBoundingBox().inflate(CROWD), Entity::isAlive).size();
            for (int i = 0; i < swarm.count(); i++) {
                // A failed spawn still uses up one of the count tries.
                if (near >= swarm.cap() || total >= swarm.cap() * players.size()) break;
                if (spawn(level, type, player, swarm.air(), random)) {
                    near++;
                    total++;
                }
            }
        }
    }

    /**
     * Tries up to six random ring positions and skips any that are unloaded, at a bad height or
     * colliding. A null from create returns false at once instead of retrying.
     */
    private static boolean spawn(ServerLevel level, EntityType<?> type, ServerPlayer player, boolean air, RandomSource random) {
        for (int attempt = 0; attempt < 6; attempt++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            float distance = Mth.lerp(random.nextFloat(), NEAREST, FARTHEST);
            int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);
            if (!Loaded.chunkAt(level, x, z)) continue;

            // Air spawns go 4 to 13 blocks above the world surface, since nextInt(10) gives 0 to
            // 9; ground spawns use the top motion-blocking non-leaf height.
            int y = air
                    ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 4 + random.nextInt(10)
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Rejects heights within one block above the world floor or within two blocks of the
            // ceiling.
            if (y <= level.getMinY() + 1 || y >= level.getMaxY() - 2) continue;

            Entity entity = type.create(level, EntitySpawnReason.EVENT);
            if (entity == null) return false;
            entity.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0f);
            // The collision check needs the entity already positioned; a colliding entity is never
            // added, and the next attempt creates a fresh one.
            if (!level.noCollision(entity)) continue;

            // Mobs get the local difficulty at the spawn block and no prior spawn group data.
            if (entity instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(new BlockPos(x, y, z)), EntitySpawnReason.EVENT, null);
            }
            entity.addTag(SWARM);
            level.addFreshEntity(entity);
            return true;
        }
        return false;
    }

    /**
     * Each of count items picks its own point 4 to 24 blocks from the player. An unloaded point
     * drops that one item, and the rest are still tried.
     */
    private static void fall(ServerLevel level, WorldEvent.Fall fall) {
        Item item = item(fall.item());
        if (item == null) return;

        RandomSource random = level.getRandom();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            for (int i = 0; i < fall.count(); i++) {
                float angle = random.nextFloat() * Mth.TWO_PI;
                float distance = Mth.lerp(random.nextFloat(), 4f, 24f);
                int x = Mth.floor(player.getX() + Mth.cos(angle) * distance);
                int z = Mth.floor(player.getZ() + Mth.sin(angle) * distance);
                if (!Loaded.chunkAt(level, x, z)) continue;

                // Items start 24 blocks above the surface, clamped to two below the world ceiling,
                // with a downward speed of 0.3.
                int y = Math.min(level.getMaxY() - 2, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 24);
                ItemEntity dropped = new ItemEntity(level, x + 0.5, y, z + 0.5, new ItemStack(item), 0.0, -0.3, 0.0);
                dropped.setDefaultPickUpDelay();
                level.addFreshEntity(dropped);
            }
        }
    }

    /**
     * Ids containing a colon are parsed as full identifiers, and others are placed in the mod's
     * namespace. An unregistered id gives null.
     */
    private static @Nullable EntityType<?> entity(String id) {
        Identifier resolved = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        return BuiltInRegistries.ENTITY_TYPE.getOptional(resolved).orElse(null);
    }

    private static @Nullable Item item(String id) {
        Identifier resolved = id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
        return BuiltInRegistries.ITEM.getOptional(resolved).orElse(null);
    }

    /** Swarm and fall ids that do not resolve. */
    public static List<String> missing() {
        // Each unresolved id is reported as "phenomenon id: missing id", covering both events and
        // weathers.
        List<String> out = new ArrayList<>();
        List<Phenomenon> all = new ArrayList<>(Events.all());
        all.addAll(Weathers.all());
        for (Phenomenon phenomenon : all) {
            for (WorldEvent.Effect effect : phenomenon.effects()) {
                if (effect instanceof WorldEvent.Swarm swarm && entity(swarm.entity()) == null) {
                    out.add(phenomenon.id() + ": " + swarm.entity());
                } else if (effect instanceof WorldEvent.Fall fall && item(fall.item()) == null) {
                    out.add(phenomenon.id() + ": " + fall.item());
                }
            }
        }
        return out;
    }
}
