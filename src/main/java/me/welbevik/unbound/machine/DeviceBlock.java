/*
 * A single block class serves every machine, set up by a kind and a mark fixed at construction.
 * Its state holds a horizontal facing and a WORKING flag. Clicks with a held item try, in order,
 * the tuner, a meter and the fluid port, then fall back to empty-hand use, which opens the kind's
 * panel menu on the server. The block entity comes from the kind's factory. The server ticker
 * drives DeviceBlockEntity.serverTick, which keeps WORKING in sync, and that flag in turn decides
 * whether some kinds get a client ticker.
 */
package me.welbevik.unbound.machine;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.item.MeterItem;
import me.welbevik.unbound.liquid.Buckets;
import me.welbevik.unbound.machine.energy.Wires;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** One block class with a kind + mark — same handling for every machine. */
public class DeviceBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** True while the machine is doing its work (drives the GeckoLib animation). */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    private final Kind kind;
    private final Mark mark;

    public DeviceBlock(Kind kind, Mark mark, Properties properties) {
        super(properties);
        this.kind = kind;
        this.mark = mark;
        // Machines start facing north and idle; getStateForPlacement then replaces the facing when
        // a player places the block.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(WORKING, false));
    }

    public Kind kind() {
        return kind;
    }

    public Mark mark() {
        return mark;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WORKING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the player's direction makes the front face the player: a player looking
        // north places a machine facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult result) {
        // the tuner binds this device to others
        if (stack.is(ModItems.TUNER.get())) return Wires.click(level, pos, player, stack);
        // a meter reads its energy / pressure without opening the panel
        if (stack.getItem() instanceof MeterItem meter) {
            var read = meter.pressure() ? Meters.pressure(level, pos, player) : Meters.energy(level, pos, player);
            // PASS means the meter got no reading here, so the click falls through to the bucket
            // check instead of being used up.
            if (read != InteractionResult.PASS) return read;
        }
        // a bucket goes through the device's fluid port
        var port = Buckets.port(level, pos, player, hand, stack);
        // A null port result means the held stack is not a bucket the device's fluid port handles.
        if (port != null) return port;
        // This makes the game try useWithoutItem next, so any other held item still opens the
        // panel.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server, and only with a DeviceBlockEntity present, opens the menu; both sides
        // still return SUCCESS.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof DeviceBlockEntity device) {
            var panel = device.host(server);
            // The menu type is looked up per kind, and host lets a device supply the panel host
            // for this player.
            PanelMenu.open(server, panel, ModMenus.device(kind).get());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The factory picks the entity subclass; DeviceBlockEntity's constructor reads kind and
        // mark back from this block.
        return kind.factory().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client ticker depends on the WORKING value in the state passed here, which
        // serverTick changes through setBlock.
        if (level.isClientSide()) {
            // only a few machines need a client tick, and only while working
            boolean particles = (kind == Kind.COAL_GENERATOR && mark != Mark.CREATIVE)
                || kind == Kind.ASSEMBLER;
            // A creative coal generator never gets a client tick, and an assembler gets one only
            // while WORKING is true.
            return particles && state.getValue(WORKING)
                ? (lvl, pos, blockState, blockEntity) -> {
                    if (blockEntity instanceof DeviceBlockEntity device) ModCommon.client().deviceTick(device);
                }
                : null;
        }
        // Every kind gets a server ticker; whether it acts or stays dormant is decided inside
        // serverTick.
        return (lvl, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof DeviceBlockEntity device) device.serverTick();
        };
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction via) {
        // signal() is floor(15 × energy / capacity), so 500 of 1000 gives 7; any other block
        // entity gives 0.
        return level.getBlockEntity(pos) instanceof DeviceBlockEntity device ? device.signal() : 0;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline comes from the kind alone and does not turn with FACING.
        return kind.outline();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // drawn by the GeckoLib renderer
        return RenderShape.INVISIBLE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation of the current facing and then applied through
        // rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
