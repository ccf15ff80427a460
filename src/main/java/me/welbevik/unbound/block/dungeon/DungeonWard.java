package me.welbevik.unbound.block.dungeon;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.worldgen.DeepDungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * Keeps players from breaking blocks inside unbeaten deep dungeons and still-sealed warded ruins
 * by giving them heavy mining fatigue, and tells them once when it starts and when it ends.
 */
public final class DungeonWard {

    /** Ticks between ward checks for each player. */
    private static final int EVERY = 20;
    /** How long each fatigue refresh lasts. */
    private static final int HOLD = 60;

    /** Amplifier 4 is mining fatigue V. */
    private static final int AMPLIFIER = 4;

    /** The structure each player was last warded by, so the notice is sent once per structure. */
    private static final Map<ServerPlayer, Long> TOLD = new WeakHashMap<>();

    private DungeonWard() {}

    /** The deep dungeon whose bounds contain this position, or null. */
    public static @Nullable StructureStart dungeonAt(ServerLevel level, BlockPos pos) {
        // A block's section x and z equal its chunk x and z; the bounds check then keeps only a
        // dungeon that contains the block.
        for (StructureStart start : level.structureManager().startsForStructure(
                SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()),
                s -> s instanceof DeepDungeon)) {
            if (start.isValid() && start.getBoundingBox().isInside(pos)) return start;
        }
        return null;
    }

    private static final TagKey<Structure> RUINS =
            TagKey.create(Registries.STRUCTURE, ModCommon.id("warded"));

    /** The warded ruin with a piece at this position, or null. */
    public static @Nullable StructureStart ruinAt(ServerLevel level, BlockPos pos) {
        var at = level.structureManager().getStructureWithPieceAt(pos, RUINS);
        // An invalid start means no warded piece here.
        return at.isValid() ? at : null;
    }

    /** Whether any loaded chunk over the box holds a sealed puzzle block inside the box. */
    public static boolean sealed(ServerLevel level, BoundingBox box) {
        // >> 4 turns block into chunk coordinates; both ends inclusive, so partly covered chunks
        // are scanned.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                // getChunkNow loads nothing; a seal in an unloaded chunk is not seen, so the ruin
                // reads as unsealed.
                var chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (var be : chunk.getBlockEntities().values()) {
                    // A seal counts only while its block is still a SealedBlock with a puzzle
                    // entity.
                    if (be instanceof PuzzleBlockEntity
                            && be.getBlockState().getBlock() instanceof SealedBlock
                            && box.isInside(be.getBlockPos())) return true;
                }
            }
        }
        return false;
    }

    /** The chunk a structure starts at: the key DeepVictories marks, and the ward compares. */
    public static long key(StructureStart start) {
        // Must match the key given to DeepVictories.win, or beaten never finds it.
        return start.getChunkPos().pack();
    }

    /** Whether this position is inside a deep dungeon that is not yet beaten. */
    public static boolean guarded(ServerLevel level, BlockPos pos) {
        var start = dungeonAt(level, pos);
        return start != null && !DeepVictories.of(level).beaten(key(start));
    }

    /**
     * Staggered by id: each player is checked once every 20 ticks, on a tick set by tickCount +
     * id.
     */
    public static void tick(ServerPlayer player) {
        // Staggered across players: they do not all refresh on the same tick.
        if ((player.tickCount + player.getId()) % EVERY != 0
                || player.isSpectator() || !player.isAlive()) return;

        ServerLevel level = player.level();
        var start = dungeonAt(level, player.blockPosition());
        // Outside any deep dungeon, warded ruins are checked instead.
        if (start == null) { ruin(player, level); return; }
        long key = key(start);
        // A beaten dungeon is left alone; fatigue already given runs out within HOLD, and TOLD
        // keeps the key until the player leaves.
        if (DeepVictories.of(level).beaten(key)) return;

        ward(player, level, key, "warded");
    }

    private static void ruin(ServerPlayer player, ServerLevel level) {
        var start = ruinAt(level, player.blockPosition());
        // Leaving clears the record, so entering again sends the notice again.
        if (start == null) { TOLD.remove(player); return; }
        long key = key(start);
        if (sealed(level, start.getBoundingBox())) {
            ward(player, level, key, "warded_seals");
            return;
        }
        // Seals gone: release the player once if this ruin was warding them.
        Long told = TOLD.remove(player);
        // told is unboxed, so values are compared, not Long identity.
        if (told != null && told == key) release(player, level, "released_seals");
    }

    /**
     * HOLD 60 outlasts EVERY 20, so refreshes overlap and the fatigue never lapses while warded;
     * the flags make it ambient, with no particles and its icon shown.
     */
    private static void ward(ServerPlayer player, ServerLevel level, long key, String line) {
        // Refreshed every check; lasts longer than the interval between checks.
        player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE,
                HOLD, AMPLIFIER, true, false, true));

        // put returns the previous key; notice and sound only play when the warding structure
        // changes.
        Long told = TOLD.put(player, key);
        if (told == null || told != key) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("block.unbound.dungeon." + line));
            level.playSound(null, player.blockPosition(), ModSounds.of("act.dungeon.ward"),
                    SoundSource.HOSTILE, 0.35f, 1.4f);
        }
    }

    private static void release(ServerPlayer player, ServerLevel level, String line) {
        // Only removes fatigue that looks like the ward's own.
        var mine = player.getEffect(MobEffects.MINING_FATIGUE);
        // Fatigue at another amplifier, or longer than one refresh, is taken as from elsewhere and
        // kept.
        if (mine != null && mine.getAmplifier() == AMPLIFIER && mine.getDuration() <= HOLD) {
            player.removeEffect(MobEffects.MINING_FATIGUE);
        }
        Notice.send(player, Notice.Kind.DONE, Component.translatable("block.unbound.dungeon." + line));
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 1.4f),
                player.getX(), player.getY() + 0.1, player.getZ(), 1, 0, 0, 0, 0);
    }

    /** Releases every player standing inside the structure. */
    public static void lift(ServerLevel level, StructureStart start) {
        // Only players whose block lies in the box; TOLD is left as is.
        for (ServerPlayer player : level.players()) {
            if (!start.getBoundingBox().isInside(player.blockPosition())) continue;
            release(player, level, "released");
        }
    }
}
