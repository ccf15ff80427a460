/*
 * Horizontal, styled deck furniture tied to one Boarding fixture: a right-click on the server
 * hands the player, fixture and position to Boarding.use, and fixtures whose display() is true
 * also get a DeckConsoleBlockEntity. Outlines for the four horizontal facings are built once in
 * the constructor from north-facing boxes rotated by DeckShapeBlock.box, and getShape only looks
 * them up. Rotating and mirroring change FACING alone and leave STYLE as it was.
 */
package me.welbevik.unbound.block.aboard;

import java.util.EnumMap;
import java.util.Map;

import me.welbevik.unbound.mc.block.ModHorizontalBlock;
import me.welbevik.unbound.space.aboard.Boarding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class DeckFixtureBlock extends ModHorizontalBlock implements GameMasterBlock, EntityBlock {
    public static final EnumProperty<DeckStyle> STYLE = DeckStyle.PROPERTY;

    private final Boarding.Fixture fixture;
    /**
     * Filled for each horizontal direction in the constructor; a FACING value outside those four
     * would make getShape return null.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public DeckFixtureBlock(Boarding.Fixture fixture, BlockBehaviour.Properties properties) {
        super(properties);
        this.fixture = fixture;
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(STYLE, DeckStyle.STATION));
        // Precomputed so getShape does no box building; e.g. the north-facing HELM back panel at x
        // 2–14, z 11–14 becomes x 2–5, z 2–14 when facing east.
        for (Direction direction : Direction.Plane.HORIZONTAL) shapes.put(direction, shape(fixture, direction));
    }

    public Boarding.Fixture fixture() {
        return fixture;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, STYLE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        // Only a server-side player triggers the boarding logic; the client still returns SUCCESS,
        // so the click counts as handled on both sides.
        if (player instanceof ServerPlayer serverPlayer) Boarding.use(serverPlayer, fixture, pos);
        return InteractionResult.SUCCESS;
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
        // Mirroring becomes the rotation that maps the current facing onto its mirror image, and
        // is then applied through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Null means fixtures without a display get no block entity at all.
        return fixture.display() ? new DeckConsoleBlockEntity(pos, state) : null;
    }

    private static VoxelShape shape(Boarding.Fixture fixture, Direction direction) {
        // Boxes are in sixteenths of a block for a north-facing fixture; any fixture other than
        // HELM, CHART or BUNK fills the whole cube.
        return switch (fixture) {
            case HELM -> Shapes.or(DeckShapeBlock.box(direction, 2.0, 0.0, 2.0, 14.0, 8.0, 14.0), DeckShapeBlock.box(direction, 2.0, 8.0, 11.0, 14.0, 16.0, 14.0));
            case CHART -> Shapes.or(DeckShapeBlock.box(direction, 4.0, 0.0, 4.0, 12.0, 12.0, 12.0), DeckShapeBlock.box(direction, 0.0, 12.0, 0.0, 16.0, 15.0, 16.0));
            case BUNK -> DeckShapeBlock.box(direction, 0.0, 0.0, 0.0, 16.0, 9.0, 16.0);
            default -> Shapes.block();
        };
    }
}
