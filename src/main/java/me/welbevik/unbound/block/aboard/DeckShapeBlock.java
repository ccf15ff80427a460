/*
 * Facing, styled decorative blocks that differ only in their outline: each Kind picks one or two
 * north-facing boxes, which box rotates to every horizontal facing while the block is built.
 * getShape looks the resulting per-direction shapes up by FACING, and rotate and mirror only turn
 * FACING. The box helper is package-visible, so DeckFixtureBlock builds its shapes the same way.
 */
package me.welbevik.unbound.block.aboard;

import java.util.EnumMap;
import java.util.Map;

import me.welbevik.unbound.mc.block.ModHorizontalBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DeckShapeBlock extends ModHorizontalBlock implements GameMasterBlock {
    public static final EnumProperty<DeckStyle> STYLE = DeckStyle.PROPERTY;

    /**
     * Chooses the outline in the constructor; the kind is not kept afterwards.
     */
    public enum Kind {RIB, CONDUIT, SEAT}

    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public DeckShapeBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(STYLE, DeckStyle.STATION));
        // The switch needs no default because it covers every Kind, so adding a constant without a
        // case stops compilation.
        for (Direction direction : Direction.Plane.HORIZONTAL) shapes.put(direction, switch (kind) {
            case RIB -> box(direction, 5.0, 0.0, 0.0, 11.0, 16.0, 4.0);
            case CONDUIT -> Shapes.or(box(direction, 0.0, 4.0, 0.0, 16.0, 8.0, 3.0), box(direction, 0.0, 9.0, 0.0, 16.0, 14.0, 4.0));
            case SEAT -> Shapes.or(box(direction, 1.0, 0.0, 0.0, 15.0, 7.0, 9.0), box(direction, 1.0, 7.0, 0.0, 15.0, 16.0, 3.0));
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, STYLE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // Rotates a box given for a north-facing block to the given horizontal direction.
    static VoxelShape box(Direction direction, double x1, double y1, double z1, double x2, double y2, double z2) {
        return switch (direction) {
            // Turning 180 degrees mirrors both x and z around the block centre and swaps min and
            // max so each box stays ordered; e.g. RIB (5,0,0)-(11,16,4) becomes
            // (5,0,12)-(11,16,16).
            case SOUTH -> Block.box(16.0 - x2, y1, 16.0 - z2, 16.0 - x1, y2, 16.0 - z1);
            // North's z becomes x measured from the east edge, and north's x becomes z; RIB turns
            // into (12,0,5)-(16,16,11).
            case EAST -> Block.box(16.0 - z2, y1, x1, 16.0 - z1, y2, x2);
            // North's z becomes x from the west edge and x is flipped into z; RIB turns into
            // (0,0,5)-(4,16,11).
            case WEST -> Block.box(z1, y1, 16.0 - x2, z2, y2, 16.0 - x1);
            // NORTH, and UP or DOWN if ever passed, keep the box unchanged.
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }
}
