package me.welbevik.unbound.block.loom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModLoom;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Rifts spun by an entity as seam blocks in RIFT mode: placing them,
 * the stun when one is sewn shut, and finding or clearing the rifts
 * an owner still has standing.
 */
public final class LoomRifts {

    /** Share of the entity's max health dealt when one of its rifts is sewn. */
    public static final float SHARE = 0.06F;

    /** Stun length in ticks. */
    public static final int STUN = 50;

    /** Chunk radius searched for an owner's rifts. */
    private static final int REACH_CHUNKS = 4;

    /** Stun expiry per entity, so the AI can ask without scanning.
     * Weak, so a dead one leaves no trace behind. */
    private static final Map<LivingEntity, Long> STUNNED = new WeakHashMap<>();

    /**
     * Static helpers only; never instantiated.
     */
    private LoomRifts() {}

    /**
     * Places one spun rift at {@code pos}, facing {@code facing}, owned by
     * {@code caster} and lasting {@code holdTicks} ticks.
     *
     * @return false if the place was taken, so the caller tries another
     */
    public static boolean spin(ServerLevel level, LivingEntity caster, BlockPos pos,
                               Direction facing, int holdTicks) {
        // Only air is replaced, so a rift never overwrites an existing block.
        if (!level.getBlockState(pos).isAir()) return false;
        level.setBlock(pos, ModLoom.SEAM.get().defaultBlockState()
                .setValue(SeamBlock.MODE, SeamBlock.Mode.RIFT)
                .setValue(SeamBlock.FACING, facing), 3);

        // If no seam block entity ends up here, the rift is left without owner or expiry.
        if (level.getBlockEntity(pos) instanceof SeamBlockEntity rift) {
            // Expiry is absolute game time: holdTicks 100 at game time 5000 expires at 5100.
            rift.spun(caster.getUUID(), level.getGameTime() + holdTicks);
        }

        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 11563263, 2.4F),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.STRAND, 11563263, 1.3F),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 12, 0.5, 1.2, 0.5, 0.05);
        level.playSound(null, pos, ModSounds.of("act.loom.rift.spin"),
                SoundSource.HOSTILE, 1.4F, 0.6F);
        return true;
    }

    /**
     * Hurts {@code caster} by {@link #SHARE} of its max health, credited to
     * {@code stranded} when present, and stuns it for {@link #STUN} ticks.
     */
    static void sewn(ServerLevel level, LivingEntity caster, BlockPos pos,
                     @Nullable ServerPlayer stranded) {
        // Example: max health 300 gives 18 damage per sewn rift.
        float cost = caster.getMaxHealth() * SHARE;
        caster.hurtServer(level, stranded != null
                ? level.damageSources().playerAttack(stranded)
                : level.damageSources().magic(), cost);
        // A second sewing replaces the expiry, restarting the stun rather than adding to it.
        STUNNED.put(caster, level.getGameTime() + STUN);

        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.STRAND, 9240536, 1.6F),
                caster.getX(), caster.getY() + caster.getBbHeight() * 0.6, caster.getZ(),
                30, caster.getBbWidth() * 0.5, caster.getBbHeight() * 0.3,
                caster.getBbWidth() * 0.5, 0.08);
        level.playSound(null, caster.blockPosition(), ModSounds.of("act.loom.rift.stun"),
                SoundSource.HOSTILE, 1.6F, 0.5F);
    }

    /** Whether the entity is still stunned. */
    public static boolean stunned(LivingEntity entity) {
        Long until = STUNNED.get(entity);
        // Strictly later: a stun set at time t with STUN 50 holds through t + 49. Entries are not
        // removed on expiry; they stay until the entity is collected.
        return until != null && until > entity.level().getGameTime();
    }

    /** The unsolved rifts of one owner in loaded chunks around {@code fight}. */
    public static List<SeamBlockEntity> of(ServerLevel level, UUID owner, BlockPos fight) {
        List<SeamBlockEntity> found = new ArrayList<>();
        // Shift by 4 turns block coordinates into chunk coordinates, flooring negatives (block -1
        // is chunk -1).
        int chunkX = fight.getX() >> 4;
        int chunkZ = fight.getZ() >> 4;
        // Searches 9 by 9 chunks centred on the fight's chunk.
        for (int dx = -REACH_CHUNKS; dx <= REACH_CHUNKS; dx++) {
            for (int dz = -REACH_CHUNKS; dz <= REACH_CHUNKS; dz++) {
                // getChunkNow returns null for chunks that are not loaded, so this search never
                // loads one.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX + dx, chunkZ + dz);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity instanceof SeamBlockEntity rift
                            && owner.equals(rift.owner()) && !rift.solved()) {
                        found.add(rift);
                    }
                }
            }
        }
        return found;
    }

    /** Removes every unsolved rift of one owner around {@code fight}. */
    public static void clear(ServerLevel level, UUID owner, BlockPos fight) {
        // Iterates a collected list, so setting blocks to air does not alter the chunk's
        // block-entity map mid-iteration.
        for (SeamBlockEntity rift : of(level, owner, fight)) {
            BlockPos at = rift.getBlockPos();
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.FUME, 1707566, 1.0F),
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 6, 0.4, 0.8, 0.4, 0.02);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
