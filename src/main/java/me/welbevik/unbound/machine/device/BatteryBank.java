package me.welbevik.unbound.machine.device;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Joining batteries into a bank and splitting one back.
 *
 * <p>Scale is physical: a bank is a full cube of batteries, one size per form, and only when every
 * one is there. Splitting shares the bank's charge evenly among its blocks.
 */
public final class BatteryBank {
    private BatteryBank() {
    }

    /** Every position of a cube this size, the corner first. */
    public static List<BlockPos> cube(BlockPos corner, int size) {
        // Filled x fastest, then z, then y, so index 0 is always the corner. cube(ZERO, size)
        // doubles as the list of offsets.
        List<BlockPos> out = new ArrayList<>(size * size * size);
        for (int y = 0; y < size; y++) {
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    out.add(corner.offset(x, y, z));
                }
            }
        }
        return out;
    }

    /** After a placement: grow into the biggest bank the surroundings allow, if any. */
    public static boolean merge(ServerLevel level, BlockPos placed) {
        Block block = level.getBlockState(placed).getBlock();
        // HUGE is tried before BIG so the biggest possible bank forms; merging stops at the first
        // cube that fits.
        for (BatteryBlock.Form form : List.of(BatteryBlock.Form.HUGE, BatteryBlock.Form.BIG)) {
            int size = form.size();
            // Subtracting every offset gives every corner whose cube contains the placed block;
            // size 2 yields 8 candidates.
            for (BlockPos offset : cube(BlockPos.ZERO, size)) {
                BlockPos corner = placed.subtract(offset);
                if (fits(level, corner, size, block)) {
                    grow(level, corner, form);
                    return true;
                }
            }
        }
        return false;
    }

    /** Smaller banks lying wholly inside the cube may be absorbed; anything else in the way blocks it. */
    private static boolean fits(ServerLevel level, BlockPos corner, int size, Block block) {
        for (BlockPos at : cube(corner, size)) {
            // Every position must be this same battery block with a battery entity, or the cube
            // doesn't fit.
            if (!level.getBlockState(at).is(block)
                    || !(level.getBlockEntity(at) instanceof BatteryBlockEntity entity)) {
                return false;
            }
            if (entity.form() == BatteryBlock.Form.SINGLE) {
                continue;
            }
            // A member of another bank is allowed only if that bank is strictly smaller, at least
            // size 2, and lies wholly inside this cube, from its heart to its far corner.
            // Same-size, larger or straddling banks block it. A heart with no battery entity gives
            // size 0 and also blocks.
            BlockPos heart = entity.heart();
            int otherSize = level.getBlockEntity(heart) instanceof BatteryBlockEntity big
                    ? big.form().size() : 0;
            if (otherSize < 2 || otherSize >= size || !inside(heart, corner, size)
                    || !inside(heart.offset(otherSize - 1, otherSize - 1, otherSize - 1), corner, size)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inside(BlockPos at, BlockPos corner, int size) {
        return at.getX() >= corner.getX() && at.getX() < corner.getX() + size
                && at.getY() >= corner.getY() && at.getY() < corner.getY() + size
                && at.getZ() >= corner.getZ() && at.getZ() < corner.getZ() + size;
    }

    private static void grow(ServerLevel level, BlockPos corner, BatteryBlock.Form form) {
        List<BlockPos> positions = cube(corner, form.size());
        // Split every bank being swallowed first, so the small ones are gone before the new shape
        // touches them.
        for (BlockPos at : positions) {
            // Swallowed banks are split first so their charge is spread back over singles before
            // it is summed.
            if (level.getBlockEntity(at) instanceof BatteryBlockEntity entity && entity.form().bank()) {
                split(level, at, null);
            }
        }
        if (!(level.getBlockEntity(corner) instanceof BatteryBlockEntity core)) {
            return;
        }
        long total = 0;
        for (BlockPos at : positions) {
            if (level.getBlockEntity(at) instanceof BatteryBlockEntity entity) {
                total += entity.energy();
                if (entity != core) {
                    // mergeInto runs before the block becomes a PART.
                    entity.mergeInto(level, core, positions);
                    level.setBlock(at, state(entity, BatteryBlock.Form.PART), Block.UPDATE_ALL);
                }
            }
        }
        level.setBlock(corner, state(core, form), Block.UPDATE_ALL);
        // The core receives the whole sum only after its state has become the bank's heart.
        core.fill(total);

        // Half the edge length, measured from the corner, is the cube's centre; size 2 gives 1.0.
        double mid = form.size() / 2.0;
        level.playSound(null, corner.offset(1, 1, 1), ModSounds.of("act.battery.join"),
                SoundSource.BLOCKS, 0.9F, 1.3F);
        level.sendParticles(new BossParticle(BossParticle.Kind.BOLT, 9429247, 1f),
                corner.getX() + mid, corner.getY() + mid, corner.getZ() + mid,
                8 * form.size(), mid * 0.7, mid * 0.7, mid * 0.7, 0.02);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 14219007, 1f),
                corner.getX() + mid, corner.getY() + mid, corner.getZ() + mid,
                10 * form.size(), mid * 0.7, mid * 0.7, mid * 0.7, 0.08);
    }

    /** A bank only counts if every block of its cube still answers to this heart. */
    static boolean whole(ServerLevel level, BlockPos heart, BatteryBlock.Form form) {
        for (BlockPos at : cube(heart, form.size())) {
            // The heart is skipped; every other block must be a PART pointing at this heart.
            if (at.equals(heart)) {
                continue;
            }
            if (!(level.getBlockEntity(at) instanceof BatteryBlockEntity other)
                    || (other.form() != BatteryBlock.Form.PART || !other.heart().equals(heart))) {
                return false;
            }
        }
        return true;
    }

    /** The block state of a battery in the given form, facing north and not working. */
    private static BlockState state(BatteryBlockEntity entity, BatteryBlock.Form form) {
        return entity.getBlockState()
                .setValue(BatteryBlock.FORM, form)
                .setValue(DeviceBlock.FACING, Direction.NORTH)
                .setValue(DeviceBlock.WORKING, false);
    }

    /** Every block of the bank becomes one battery again; {@code except}, if given, is left out. */
    public static void split(ServerLevel level, BlockPos anchor, @Nullable BlockPos except) {
        if (!(level.getBlockEntity(anchor) instanceof BatteryBlockEntity entity) || !entity.form().bank()) {
            return;
        }
        List<BlockPos> positions = cube(anchor, entity.form().size());
        // This is integer division, so the remainder isn't handed out. For example, 1001 energy
        // over 8 blocks gives each 125.
        long share = entity.energy() / positions.size();
        for (BlockPos at : positions) {
            // except keeps its state and gets no share; a null except matches nothing.
            if (at.equals(except)) {
                continue;
            }
            if (level.getBlockEntity(at) instanceof BatteryBlockEntity part) {
                // Each part is released from the bank before its state changes back to SINGLE and
                // it is refilled.
                part.release();
                level.setBlock(at, state(part, BatteryBlock.Form.SINGLE), Block.UPDATE_ALL);
                part.fill(share);
            }
        }
        level.playSound(null, anchor, ModSounds.of("act.battery.split"),
                SoundSource.BLOCKS, 0.9F, 1.3F);
    }
}
