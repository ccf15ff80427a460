package me.welbevik.unbound.event.hook;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Per-level record of blocks placed by vent events. Each entry is removed, or put back to what it replaced, once
 *  its deadline passes, and the record is saved with the level so deadlines survive a restart. */
public final class VentsFormations extends SavedData {

    /**
     * One ledger entry. pos is a packed BlockPos, block and restore are registry ids, and an empty
     * restore means the melt leaves air. until is a game-time tick.
     */
    public record Entry(long pos, String block, String restore, long until, String event, int group, boolean linger) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("pos").forGetter(Entry::pos),
                Codec.STRING.fieldOf("block").forGetter(Entry::block),
                // Optional fields fall back to defaults so entries saved without them still load.
                Codec.STRING.optionalFieldOf("restore", "").forGetter(Entry::restore),
                Codec.LONG.fieldOf("until").forGetter(Entry::until),
                Codec.STRING.fieldOf("event").forGetter(Entry::event),
                Codec.INT.optionalFieldOf("group", 0).forGetter(Entry::group),
                Codec.BOOL.optionalFieldOf("linger", false).forGetter(Entry::linger)
        ).apply(i, Entry::new));

        /**
         * Copy with only the deadline changed; the ledger stores it back in place of the old
         * entry.
         */
        Entry until(long tick) {
            return new Entry(pos, block, restore, tick, event, group, linger);
        }
    }

    /** Called for a formation block: while its deadline is near, and again when it melts. */
    @FunctionalInterface
    public interface Touch {
        void at(ServerLevel level, Entry entry, BlockPos pos);
    }

    private static final Codec<VentsFormations> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().fieldOf("placed").forGetter(v -> v.placed)
    ).apply(i, VentsFormations::new));

    private static final SavedDataType<VentsFormations> TYPE = new SavedDataType<>(
            ModCommon.id("vents_formations"), VentsFormations::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /** Most entries melted in one tick; the rest wait for the next one. */
    private static final int MELT_PER_TICK = 48;

    /** Ticks before a deadline during which the warning callback fires. */
    public static final int WARNING = 60;

    /** Spread, in ticks, of the deadlines pulled in when an event ends, so its groups don't melt all at once. */
    private static final int STAGGER = 200;

    private final List<Entry> placed = new ArrayList<>();
    // Earliest known deadline; Long.MAX_VALUE when nothing is scheduled.
    private long due = Long.MAX_VALUE;

    private VentsFormations() {
    }

    /**
     * Used when loading. due is rebuilt from the loaded deadlines because it is not part of the
     * saved form.
     */
    private VentsFormations(List<Entry> placed) {
        this.placed.addAll(placed);
        this.due = placed.stream().mapToLong(Entry::until).min().orElse(Long.MAX_VALUE);
    }

    /** Creates the ledger on first use. */
    public static VentsFormations of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The ledger, only if one has been created. */
    public static @Nullable VentsFormations existing(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    /** Places a block into loaded air and records it. */
    public boolean place(ServerLevel level, BlockPos pos, BlockState state, long until, String event, int group) {
        return place(level, pos, state, until, event, group, false);
    }

    /** The same, with whether the entry is left alone when its event stops. */
    public boolean place(ServerLevel level, BlockPos pos, BlockState state, long until, String event, int group, boolean linger) {
        // Only air in a loaded chunk is taken, so placing never overwrites a block and never loads
        // a chunk.
        if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) return false;
        // A block with collision is not placed inside an entity.
        if (!state.getCollisionShape(level, pos).isEmpty() && occupied(level, pos)) return false;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        add(new Entry(pos.asLong(), key(state.getBlock()), "", until, event, group, linger));
        return true;
    }

    /** Swaps an exact existing state for another and records the original, so the melt puts it back. */
    public boolean replace(ServerLevel level, BlockPos pos, BlockState expected, BlockState state, long until, String event, int group) {
        // BlockStates are shared instances, so identity means the exact state, properties
        // included. Only the block id is kept as restore, so the melt puts back that block's
        // default state.
        if (!level.isLoaded(pos) || level.getBlockState(pos) != expected) return false;
        if (occupied(level, pos)) return false;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        add(new Entry(pos.asLong(), key(state.getBlock()), key(expected.getBlock()), until, event, group, false));
        return true;
    }

    /** Whether a living entity is standing on top of the block. */
    private static boolean standing(ServerLevel level, BlockPos pos) {
        // The box is the space above the block, widened by 0.3 on x and z, so an entity
        // overhanging the edge still counts.
        return !level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos.above()).inflate(0.3, 0.0, 0.3),
                entity -> entity.isAlive() && !entity.isSpectator()).isEmpty();
    }

    /** Whether any live, non-spectator entity overlaps the block's space. */
    private static boolean occupied(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(Entity.class, new AABB(pos).inflate(0.05),
                entity -> entity.isAlive() && !entity.isSpectator()).isEmpty();
    }

    private void add(Entry entry) {
        placed.add(entry);
        // due only moves earlier here; the melt is what moves it later.
        due = Math.min(due, entry.until());
        setDirty();
    }

    /** Makes one group of an event match {@code holes}: entries whose block is gone are dropped, blocks no longer
     * wanted are cleared, changed blocks are swapped, and new positions are placed, all due at {@code until}. */
    public void reshape(ServerLevel level, String event, int group, Map<BlockPos, BlockState> holes, long until) {
        Map<BlockPos, BlockState> keep = new HashMap<>(holes);
        // Walks backwards so removing an entry does not shift the entries still to be visited.
        for (int i = placed.size() - 1; i >= 0; i--) {
            Entry entry = placed.get(i);
            if (entry.group() != group || !entry.event().equals(event)) continue;
            BlockPos pos = BlockPos.of(entry.pos());
            BlockState state = level.getBlockState(pos);
            boolean wanted = state.is(block(entry.block()));
            // Every matched position leaves keep, including dropped ones, so the second loop never
            // re-places a position this group already held.
            BlockState keeping = keep.remove(pos);
            if (!wanted) {
                placed.remove(i);
            } else if (keeping == null) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                placed.remove(i);
            } else if (!keeping.is(state.getBlock())) {
                level.setBlock(pos, keeping, Block.UPDATE_ALL);
                placed.set(i, new Entry(entry.pos(), key(keeping.getBlock()), entry.restore(), until, event, group, entry.linger()));
                due = Math.min(due, until);
            }
            // The same block already standing is left as it is, with its deadline.
        }
        for (Map.Entry<BlockPos, BlockState> surviving : keep.entrySet()) {
            // place refuses positions that are not air or are occupied, so some wanted positions
            // may stay empty.
            place(level, surviving.getKey(), surviving.getValue(), until, event, group);
        }
        setDirty();
    }

    /** Moves the deadline of every entry in one group of an event. */
    public void reschedule(String event, int group, long until) {
        boolean moved = false;
        for (int i = 0; i < placed.size(); i++) {
            Entry entry = placed.get(i);
            // Entries already at this deadline are skipped, so an unchanged group does not mark
            // the data dirty.
            if (entry.group() != group || !entry.event().equals(event) || entry.until() == until) continue;
            placed.set(i, entry.until(until));
            moved = true;
        }
        if (!moved) return;
        due = Math.min(due, until);
        setDirty();
    }

    /** The earliest deadline of each group of an event. */
    public Map<Integer, Long> groups(String event) {
        Map<Integer, Long> result = new HashMap<>();
        for (Entry entry : placed) {
            if (entry.event().equals(event)) result.merge(entry.group(), entry.until(), Math::min);
        }
        return result;
    }

    /** The earliest deadline of one group, or {@link Long#MAX_VALUE} if it has no entries. */
    public long until(String event, int group) {
        long until = Long.MAX_VALUE;
        for (Entry entry : placed) {
            if (entry.group() == group && entry.event().equals(event)) until = Math.min(until, entry.until());
        }
        return until;
    }

    /** Positions recorded for an event. */
    public List<BlockPos> positions(String event) {
        List<BlockPos> result = new ArrayList<>();
        for (Entry entry : placed) {
            if (entry.event().equals(event)) result.add(BlockPos.of(entry.pos()));
        }
        return result;
    }

    /** Positions recorded for one group of an event. */
    public List<BlockPos> blocks(String event, int group) {
        List<BlockPos> result = new ArrayList<>();
        for (Entry entry : placed) {
            if (entry.group() == group && entry.event().equals(event)) result.add(BlockPos.of(entry.pos()));
        }
        return result;
    }

    /** Number of entries of an event, or of all entries when {@code event} is empty. */
    public int count(String event) {
        int n = 0;
        for (Entry entry : placed) {
            if (event.isEmpty() || entry.event().equals(event)) n++;
        }
        return n;
    }

    /** Checks for ended events once a second, fires the {@linkplain #WARNING} callback every five ticks and melts
     * what is due. */
    public static void tick(ServerLevel level, Touch warn, Touch melt) {
        VentsFormations formations = level.getDataStorage().get(TYPE);
        if (formations == null || formations.placed.isEmpty()) return;
        long now = level.getGameTime();
        // Every 20 ticks, once a second.
        if (now % 20L == 0L) formations.expireStopped(level, now);
        if (now % 5L == 0L) {
            for (Entry entry : formations.placed) {
                // Fires for deadlines in (now, now + 60]. Checked every 5 ticks, an entry is
                // warned about 12 times before it melts.
                if (entry.until() > now && entry.until() - now <= WARNING) {
                    BlockPos pos = BlockPos.of(entry.pos());
                    if (level.isLoaded(pos)) warn.at(level, entry, pos);
                }
            }
        }
        if (now >= formations.due) formations.melt(level, now, melt);
    }

    /** Pulls far-off deadlines of events that are no longer running in to one {@link #WARNING} out, staggered by
     * group. Lingering entries are left alone. */
    private void expireStopped(ServerLevel level, long now) {
        Set<String> stopped = new HashSet<>();
        Set<String> running = new HashSet<>();
        for (Entry entry : placed) {
            String event = entry.event();
            // Only deadlines more than WARNING + STAGGER (260 ticks) away are pulled in, so a
            // deadline is never pushed later.
            if (entry.linger() || entry.until() <= now + WARNING + STAGGER) continue;
            if (stopped.contains(event) || running.contains(event)) continue;
            // Each event name is looked up once per pass; the two sets remember the answer.
            if (Events.find(level, event) != null) running.add(event);
            else stopped.add(event);
        }
        if (stopped.isEmpty()) return;
        ModCommon.LOGGER.debug("Formations of {} melt in {}: the event is over", stopped, level.dimension().identifier());
        for (int i = 0; i < placed.size(); i++) {
            Entry entry = placed.get(i);
            if (!entry.linger() && stopped.contains(entry.event()) && entry.until() > now + WARNING + STAGGER) {
                // floorMod keeps beat within 0..199 even when the product overflows. For example,
                // group 0 gives beat 0, so it melts at now + 60.
                long beat = Math.floorMod((long) entry.group() * 0x9E3779B1L, STAGGER);
                placed.set(i, entry.until(now + WARNING + beat));
            }
        }
        // now + WARNING is the earliest of the new deadlines, because beat is never negative.
        due = Math.min(due, now + WARNING);
        setDirty();
    }

    /** Melts up to {@link #MELT_PER_TICK} due entries, last added first, and works out when to look again. */
    private void melt(ServerLevel level, long now, Touch melt) {
        int melted = 0;
        long next = Long.MAX_VALUE;
        boolean leftUnloaded = false;
        // Walks backwards so removal is safe and the newest entries melt first. The cap stops the
        // walk early, leaving some entries unvisited.
        for (int i = placed.size() - 1; i >= 0 && melted < MELT_PER_TICK; i--) {
            Entry entry = placed.get(i);
            if (entry.until() > now) {
                next = Math.min(next, entry.until());
                continue;
            }
            BlockPos pos = BlockPos.of(entry.pos());
            // Unloaded entries wait until their chunk is loaded again.
            if (!level.isLoaded(pos)) {
                leftUnloaded = true;
                continue;
            }
            // A block being restored waits another second while someone stands on it.
            if (!entry.restore().isEmpty() && standing(level, pos)) {
                // Only entries with something to restore wait, and only when a living entity
                // stands on them.
                placed.set(i, entry.until(now + 20L));
                next = Math.min(next, now + 20L);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            Block placedBlock = block(entry.block());
            // An id that no longer resolves counts as air.
            Block restoreBlock = entry.restore().isEmpty() ? Blocks.AIR : block(entry.restore());

            if (state.is(placedBlock)) {
                // Contents are cleared so removing the block drops nothing.
                if (level.getBlockEntity(pos) instanceof Container container) container.clearContent();
                level.setBlock(pos, restoreBlock.defaultBlockState(), Block.UPDATE_ALL);
                melt.at(level, entry, pos);
            } else if (state.isAir() && restoreBlock != Blocks.AIR) {
                // The placed block was already removed: still put back what it replaced.
                level.setBlock(pos, restoreBlock.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Any other block now standing here is left untouched.
            placed.remove(i);
            melted++;
        }

        if (melted > 0) setDirty();
        if (melted >= MELT_PER_TICK) {
            // The walk may have stopped before reaching due entries, and next does not cover them,
            // so look again on the next tick.
            due = now + 1L;
        } else if (leftUnloaded) {
            // Unloaded due entries are retried at least every 20 ticks.
            due = Math.min(next, now + 20L);
        } else {
            due = next;
        }
        // An empty ledger never triggers a melt until something is added.
        if (placed.isEmpty()) due = Long.MAX_VALUE;
    }

    private static Block block(String id) {
        // Unknown ids resolve to air.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).orElse(Blocks.AIR);
    }

    /**
     * Registry id in namespace:path form, the form block reads back.
     */
    private static String key(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }
}
