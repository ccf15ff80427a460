/*
 * A mirror tile for horizontal rays: reflect() turns a horizontal travel direction 90° based on
 * the slash flag, and returns null for vertical travel. Right-clicking replaces the block with the
 * other registered mirror, and quarter-turn rotation and any mirroring do the same swap.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**                Mirror
 *   A slanted slab: it reflects a ray 90° along its orientation.
 *   /  (slash)  east↔north, west↔south
 *   \  (back)  east↔south, west↔north
 *   Right-click swaps it to the other orientation.
 */
public class MirrorBlock extends Block {

    /** true = /, false = \. */
    private final boolean slash;

    public MirrorBlock(boolean slash, BlockBehaviour.Properties properties) {
        super(properties);
        this.slash = slash;
    }

    /** The reflected direction, or null for vertical travel. */
    public @Nullable Direction reflect(Direction travel) {
        // For example, a ray travelling EAST leaves NORTH from a slash mirror and SOUTH from the
        // other.
        return switch (travel) {
            case EAST  -> slash ? Direction.NORTH : Direction.SOUTH;
            case WEST  -> slash ? Direction.SOUTH : Direction.NORTH;
            case SOUTH -> slash ? Direction.WEST  : Direction.EAST;
            case NORTH -> slash ? Direction.EAST  : Direction.WEST;
            // UP and DOWN give null, so callers must handle a missing reflection.
            default -> null;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            // The whole block is swapped for the other variant, since the slant is a constructor
            // flag and not a state property.
            level.setBlock(pos, turned(), Block.UPDATE_ALL);
            level.playSound(null, pos, ModSounds.of("act.dungeon.mirror"), SoundSource.BLOCKS, 1f, 1.2f);
        }
        return InteractionResult.SUCCESS;
    }

    private BlockState turned() {
        // The slash variant turns into MIRROR_A and the other into MIRROR_B.
        return slash ? ModBlocks.MIRROR_A.get().defaultBlockState()
                     : ModBlocks.MIRROR_B.get().defaultBlockState();
    }

    // Quarter turns and mirroring swap the slant.
    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // A 180° turn leaves the slant unchanged; only 90° turns swap it.
        return (rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90) ? turned() : state;
    }
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Every mirror other than NONE swaps the slant.
        return mirror == Mirror.NONE ? state : turned();
    }
}
