package me.welbevik.unbound.creature;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.timeline.Timeline;

import org.jspecify.annotations.Nullable;

/**
 * Gates natural spawn categories in our dimensions. Categories anything else can spawn in
 * stay open; a category only our creatures inhabit opens only while one of its kinds is
 * below its limit around a player (census radius 128). The census is redone every
 * {@link #RECHECK} ticks, or at once for a persistent roll.
 */
public final class SpawnGate {
    /**
     * Ticks between censuses; filter calls in between reuse the last result unless a persistent
     * category is asked for.
     */
    private static final int RECHECK = 10;

    /** One dimension's standing. */
    private static final class Gate {
        private final boolean ours;
        /** Our spawnable creatures, by the spawn category they appear in. */
        private final Map<MobCategory, List<CreatureKind>> kinds = new EnumMap<>(MobCategory.class);
        /** Categories something other than our creatures can spawn in; always open. */
        private final Set<MobCategory> foreign = EnumSet.noneOf(MobCategory.class);
        /** Categories open for at least one player since the last census. */
        private final Set<MobCategory> open = EnumSet.noneOf(MobCategory.class);
        /** Per player: the categories our surroundings leave room for. */
        private final Int2IntOpenHashMap rooms = new Int2IntOpenHashMap();
        private int foreignMask;
        /**
         * Long.MIN_VALUE marks a gate that has never taken a census, so the first filter call
         * always counts.
         */
        private long checked = Long.MIN_VALUE;

        private Gate(boolean ours) {
            this.ours = ours;
            // -1 means the player has no census entry, and room() treats that as room for every
            // category.
            rooms.defaultReturnValue(-1);
        }
    }

    /**
     * Weak keys let an unloaded level's gate go with it.
     */
    private static final Map<ServerLevel, Gate> GATES = new WeakHashMap<>();

    private SpawnGate() {
    }

    /** The categories that may spawn at all: the ones anyone is still missing. */
    public static List<MobCategory> filter(ServerLevel level, List<MobCategory> wanted) {
        if (wanted.isEmpty()) {
            return wanted;
        }
        Gate gate = GATES.computeIfAbsent(level, SpawnGate::build);
        if (!gate.ours) {
            return wanted;
        }
        long now = level.getGameTime();
        // A fresh census is taken on first use, once RECHECK ticks have passed, when game time has
        // moved backwards, or for a persistent roll.
        if (gate.checked == Long.MIN_VALUE || now - gate.checked >= RECHECK || now < gate.checked
                || persistent(wanted)) {
            gate.checked = now;
            recheck(level, gate);
        }
        // The caller's list is copied only once a category is dropped. For example, with [A, B, C]
        // and B closed, the copy starts as [A] at B, and C is appended to give [A, C].
        List<MobCategory> allowed = null;
        for (int i = 0; i < wanted.size(); i++) {
            MobCategory category = wanted.get(i);
            if (gate.open.contains(category)) {
                if (allowed != null) {
                    allowed.add(category);
                }
            } else if (allowed == null) {
                allowed = new ArrayList<>(wanted.subList(0, i));
            }
        }
        return allowed == null ? wanted : allowed;
    }

    /**
     * Whether the category has room around this player. Players without a census entry,
     * and every player outside our dimensions, always have room.
     */
    public static boolean room(ServerLevel level, @Nullable Player player, MobCategory category) {
        // This uses get rather than computeIfAbsent, so before filter has built a gate for the
        // level, every player has room.
        Gate gate = GATES.get(level);
        if (gate == null || !gate.ours || player == null) {
            return true;
        }
        int roomMask = gate.rooms.get(player.getId());
        // Bit n of the mask stands for the category with ordinal n.
        return roomMask == -1 || (roomMask & (1 << category.ordinal())) != 0;
    }

    /** Whether any of the categories is persistent, which forces a fresh census. */
    private static boolean persistent(List<MobCategory> wanted) {
        for (MobCategory category : wanted) {
            if (category.isPersistent()) {
                return true;
            }
        }
        return false;
    }

    private static Gate build(ServerLevel level) {
        // Only dimensions in the "unbound" namespace are gated; every other gate stays empty and
        // open.
        Gate gate = new Gate(level.dimension().identifier().getNamespace().equals("unbound"));
        if (!gate.ours) {
            return gate;
        }
        // A timeline touching natural spawns could add anything, so every category is foreign.
        for (Holder<Timeline> timeline : level.dimensionType().timelines()) {
            if (timeline.value().attributes().contains(EnvironmentAttributes.NATURAL_MOB_SPAWNS)) {
                gate.foreign.addAll(EnumSet.allOf(MobCategory.class));
            }
        }
        // The dimension's spawn settings, with each biome's modifier applied on top.
        MobSpawnSettings dimensionSettings = level.dimensionType().attributes()
                .applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY);
        for (Holder<Biome> biome : level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes()) {
            MobSpawnSettings settings = biome.value().getAttributes()
                    .applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, dimensionSettings);
            for (MobCategory category : MobCategory.values()) {
                for (Weighted<MobSpawnSettings.SpawnerData> entry : settings.getMobsToSpawn(category).unwrap()) {
                    CreatureKind kind = ModEntities.kindIfAny(entry.value().type());
                    // Any entry that is not one of our kinds, or is one of ours without a spawn
                    // rule, makes the whole category foreign. Only kinds with a spawn rule get
                    // here, because recheck reads spawn().limit().
                    if (kind != null && kind.spawn() != null) {
                        List<CreatureKind> kinds = gate.kinds.computeIfAbsent(category, c -> new ArrayList<>());
                        // Many biomes list the same kind, so it is kept once.
                        if (!kinds.contains(kind)) {
                            kinds.add(kind);
                        }
                    } else {
                        gate.foreign.add(category);
                    }
                }
            }
        }
        // Categories a structure overrides spawns for are foreign too.
        for (Holder<StructureSet> set : level.getChunkSource().getGeneratorState().possibleStructureSets()) {
            for (StructureSet.StructureSelectionEntry selection : set.value().structures()) {
                gate.foreign.addAll(selection.structure().value().spawnOverrides().keySet());
            }
        }
        // Precomputed once, so each census starts every player's mask from it.
        for (MobCategory category : gate.foreign) {
            gate.foreignMask |= 1 << category.ordinal();
        }
        return gate;
    }

    private static void recheck(ServerLevel level, Gate gate) {
        // open is rebuilt as the union over all players. With no players present, only the foreign
        // categories stay open.
        gate.open.clear();
        gate.open.addAll(gate.foreign);
        gate.rooms.clear();
        for (ServerPlayer player : level.players()) {
            // Spectators get no entry, so room() gives them room in every category.
            if (player.isSpectator()) {
                continue;
            }
            // Foreign categories always have room; ours are added as the census allows.
            int mask = gate.foreignMask;
            for (var entry : gate.kinds.entrySet()) {
                int bit = 1 << entry.getKey().ordinal();
                // A foreign category is already open; counting its kinds would change nothing.
                if ((mask & bit) != 0) {
                    continue;
                }
                for (CreatureKind kind : entry.getValue()) {
                    // Strictly below the limit: a kind already at its limit around this player
                    // does not open the category.
                    if (CreatureCensus.around(level, kind, player.getX(), player.getZ(), 128.0) < kind.spawn().limit()) {
                        // One kind below its limit around this player opens the category.
                        mask |= bit;
                        gate.open.add(entry.getKey());
                        break;
                    }
                }
            }
            // Keyed by entity id; the map is cleared each census, so a player who has left loses
            // their entry at the next one.
            gate.rooms.put(player.getId(), mask);
        }
    }
}
