package me.welbevik.unbound.event.hook.inner;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Metal snow event: frost covers bare ground around players, spreads across patches and melts back
 * to the original blocks near the end of the event.
 */
public final class MetalSnow {

    /**
     * Key passed to Events.find to look up this event's active instance for a level.
     */
    public static final String ID = "metal_snow";

    /**
     * Radius passed to Ground.untouched on all three axes before a block may turn to frost.
     */
    private static final int CLEAR = 2;
    /**
     * Cap on tracked frost per player in the level; with 3 players, cover and spread stop above
     * 4500 marks.
     */
    private static final int LIMIT = 1500;
    /**
     * Ticks before the event end when growth stops and melting starts; 900 ticks is 45 seconds at
     * 20 ticks per second.
     */
    private static final int MELT = 900;
    // Bare ground blocks of this mod that frost may cover
    private static final Set<String> BARE = Set.of(
            "venus_rock", "venus_basalt", "tessera_rock", "sulfur_crust");
    /**
     * Stardust drops allowed per event for each active player.
     */
    private static final int DUST_PER_PLAYER = 12;
    /**
     * Per level: {event start, drops used}. Weak keys let an unloaded level be collected.
     */
    private static final Map<ServerLevel, long[]> DUST = new WeakHashMap<>();

    private MetalSnow() {}

    /**
     * Covers ground around players and spreads frost while the event runs, melts it back near the end,
     * and drops stardust where frost was broken.
     */
    static void tick(ServerLevel level, float chance, List<ServerPlayer> active) {
        Events.Active ev = Events.find(level, ID);
        if (ev == null) return;
        Marks marks = Marks.of(level);
        long time = level.getGameTime();
        RandomSource r = level.getRandom();
        Block frost = Ground.block("metal_frost");

        // Growth phase: each active player gets 6 cover attempts per run (every 10 ticks), then
        // frost spreads once.
        if (ev.end() - time > MELT) {
            for (ServerPlayer p : active)
                for (int i = 0; i < 6; i++) cover(level, marks, p, frost, chance, r);
            spread(level, marks, frost, chance, r);
        } else {
            // The divisor is the remaining ticks / 10, the runs left, kept at least 1 so the last
            // ticks never divide by zero. With 600 marks and 300 ticks left that is 600 / 30 = 20
            // melts this run.
            int burst = Math.max(1, marks.frost.size() / Math.max(1, (int) ((ev.end() - time) / 10)));
            melt(level, marks, frost, burst, r);
        }
        // Once a second. The event start lets the dust cap reset for each new event.
        if (time % 20L == 0L) chipped(level, marks, frost, r, ev.start(), active.size());

        // Poison lasts 60 ticks and is renewed every 40, so it never lapses while a player stays
        // exposed.
        if (time % 40L == 0L) for (ServerPlayer p : active)   // venomous air in open space
            if (!p.isCreative() && Pelting.exposed(level, p) && !Ground.helmet(p))
                p.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0, false, false, true));
    }

    /** Outside the event, leftover frost on Venus melts back gradually. */
    static void idle(ServerLevel level) {
        // Runs every 10 ticks, and only in a dimension whose path is "venus".
        if (level.getGameTime() % 10 != 0
                || !level.dimension().identifier().getPath().equals("venus")) return;
        // While the event runs, tick does the melting.
        if (Events.find(level, ID) != null) return;
        Marks marks = Marks.of(level);
        if (marks.frost.isEmpty()) return;
        // At least 8 marks per pass, or 1/60 of them; 1200 marks gives 20.
        melt(level, marks, Ground.block("metal_frost"),
                Math.max(8, marks.frost.size() / 60), level.getRandom());
    }

    private static void cover(ServerLevel level, Marks marks, ServerPlayer p, Block frost, float chance, RandomSource r) {
        if (r.nextFloat() > chance) return;
        // The cap counts every player in the level, and never drops below LIMIT.
        if (marks.frost.size() > LIMIT * Math.max(1, level.players().size())) return;
        // Picks a column up to 26 blocks from the player on each axis.
        int x = Mth.floor(p.getX() + (r.nextDouble() * 2 - 1) * 26);
        int z = Mth.floor(p.getZ() + (r.nextDouble() * 2 - 1) * 26);
        // New frost only starts where the patch field is at least 0.15, and never loads a chunk.
        if (patch(x, z) < 0.15F || !Loaded.chunkAt(level, x, z)) return;
        BlockPos pos = new BlockPos(x, Ground.ground(level, x, z), z);
        if (!place(level, marks, pos, frost)) return;
        if (r.nextInt(4) == 0)
            Ground.fly(level, Ground.fx(BossParticle.Kind.SPARK, 0xe8ecff, .8f),
                    x + .5, pos.getY() + 1.05, z + .5, 0, .02, 0);
    }

    /** Grows existing frost sideways onto neighbouring ground of similar height, within the patch field. */
    private static void spread(ServerLevel level, Marks marks, Block frost, float chance, RandomSource r) {
        if (marks.frost.isEmpty()) return;
        if (marks.frost.size() > LIMIT * Math.max(1, level.players().size())) return;

        // Snapshot of the keys: marks added by place in this pass cannot be picked as sources
        // until the next run.
        List<Long> keys = new ArrayList<>(marks.frost.keySet());
        // Up to 8 steps; the first failed chance roll ends the loop.
        for (int i = 0; i < 8 && r.nextFloat() < chance; i++) {
            BlockPos from = BlockPos.of(keys.get(r.nextInt(keys.size())));
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(r);
            int x = from.getX() + d.getStepX();
            int z = from.getZ() + d.getStepZ();
            // The lower threshold of -0.2 lets frost creep past the edges where cover seeds it.
            if (!Loaded.chunkAt(level, x, z) || patch(x, z) < -0.2F) continue;
            BlockPos pos = new BlockPos(x, Ground.ground(level, x, z), z);
            // A height step of at most 1 keeps frost on a continuous surface.
            if (Math.abs(pos.getY() - from.getY()) <= 1) place(level, marks, pos, frost);
        }
    }

    /** Converts a whitelisted bare block of this mod into frost and remembers the original. */
    private static boolean place(ServerLevel level, Marks marks, BlockPos pos, Block frost) {
        BlockState state = level.getBlockState(pos);
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Accepts only blocks in this mod's namespace that are listed in BARE, so frost never
        // overwrites itself.
        if (!id.getNamespace().equals(ModCommon.id("x").getNamespace())
                || !BARE.contains(id.getPath())) return false;
        if (!Ground.wild(state) || !Ground.untouched(level, pos, CLEAR, CLEAR, CLEAR)) return false;
        // UPDATE_CLIENTS alone sends the change to clients without notifying neighbours.
        level.setBlock(pos, frost.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The original id, keyed by packed position, is what melt puts back.
        marks.frost.put(pos.asLong(), id.toString());
        marks.setDirty();
        return true;
    }

    /** Smooth noise field of large patches. */
    private static float patch(int x, int z) {
        // A sum of three sines, bounded by ±1.15. The same column always gives the same value, so
        // patches stay put between ticks.
        return .5f * Mth.sin(x * .19f + z * .07f)
                + .35f * Mth.sin(-x * .05f + z * .23f + 1.7f)
                + .3f * Mth.sin(x * .13f - z * .17f + 4.1f);
    }

    /** Restores the original block under up to the given number of random marks and drops those marks. */
    private static void melt(ServerLevel level, Marks marks, Block frost, int amount, RandomSource r) {
        if (marks.frost.isEmpty()) return;
        List<Long> keys = new ArrayList<>(marks.frost.keySet());
        for (int i = 0; i < amount && !keys.isEmpty(); i++) {
            // Removing each picked key from the copy means no mark is picked twice in one call.
            long key = keys.remove(r.nextInt(keys.size()));
            BlockPos pos = BlockPos.of(key);
            // An unloaded position keeps its mark but still uses up one of the amount.
            if (!level.isLoaded(pos)) continue;
            // The mark is dropped before the frost check, so frost that is already gone is
            // forgotten too.
            String originalId = marks.frost.remove(key);
            if (!level.getBlockState(pos).is(frost)) continue;   // player built over it: their block stays
            // If the id is no longer in the registry, the frost stays in place while its mark is
            // still dropped.
            Block original = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(originalId)).orElse(null);
            if (original != null) level.setBlock(pos, original.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (r.nextInt(6) == 0)
                Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, 0xd8e8e8, .7f),
                        pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5, 0, .04, 0);
        }
        marks.setDirty();
    }

    /** Forgets frost that is gone; broken frost sometimes drops stardust, capped per event. */
    private static void chipped(ServerLevel level, Marks marks, Block frost, RandomSource r, long start, int players) {
        // Long.MIN_VALUE as the start forces a reset on the first call.
        long[] state = DUST.computeIfAbsent(level, l -> new long[]{Long.MIN_VALUE, 0L}); // [start, used]
        if (state[0] != start) { state[0] = start; state[1] = 0L; }
        boolean changed = false;
        Iterator<Map.Entry<Long, String>> it = marks.frost.entrySet().iterator();
        while (it.hasNext()) {
            BlockPos pos = BlockPos.of(it.next().getKey());
            // An unloaded position keeps its mark and is checked again later.
            if (!level.isLoaded(pos)) continue;
            BlockState blockState = level.getBlockState(pos);
            if (blockState.is(frost)) continue;          // still frost
            // Any block other than frost means the frost was broken or replaced; the mark goes
            // without any restore.
            it.remove();
            changed = true;
            // Only frost that became air can drop stardust, at a 10% chance. The cap is 12 per
            // active player, so 3 players allow 36 per event.
            if (blockState.isAir() && r.nextFloat() < .1f
                    && state[1] < DUST_PER_PLAYER * (long) Math.max(1, players)) {
                state[1]++;
                Ground.pop(level, pos.getX() + .5, pos.getY() + .3, pos.getZ() + .5,
                        Ground.item("stardust"), 1, 0.25, 0.1);
            }
        }
        if (changed) marks.setDirty();
    }

    /**
     * Saved per-level map from a packed block position to the original block id under its frost.
     */
    public static final class Marks extends SavedData {
        private record Entry(long pos, String block) {
            static final com.mojang.serialization.Codec<Entry> CODEC =
                    RecordCodecBuilder.create(i -> i.group(
                            com.mojang.serialization.Codec.LONG.fieldOf("pos").forGetter(Entry::pos),
                            com.mojang.serialization.Codec.STRING.fieldOf("block").forGetter(Entry::block))
                            .apply(i, Entry::new));
        }

        /**
         * Saved as a list of pos/block entries.
         */
        private static final com.mojang.serialization.Codec<Marks> CODEC =
                Entry.CODEC.listOf().fieldOf("frost").codec()
                        .xmap(Marks::new, Marks::entries);

        private static final net.minecraft.world.level.saveddata.SavedDataType<Marks> TYPE =
                new net.minecraft.world.level.saveddata.SavedDataType<>(
                        ModCommon.id("metal_frost"), Marks::new, CODEC,
                        net.minecraft.util.datafix.DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

        private final Map<Long, String> frost = new HashMap<>();

        private Marks() {}

        private Marks(List<Entry> entries) {
            for (Entry e : entries) frost.put(e.pos(), e.block());
        }

        private List<Entry> entries() {
            List<Entry> out = new ArrayList<>();
            frost.forEach((pos, block) -> out.add(new Entry(pos, block)));
            return out;
        }

        static Marks of(ServerLevel level) {
            // Loads this level's marks, or creates an empty set on first use.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }
}
