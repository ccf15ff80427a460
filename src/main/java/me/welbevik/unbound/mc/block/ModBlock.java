package me.welbevik.unbound.mc.block;

import com.mojang.serialization.Codec;

import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import me.welbevik.unbound.mc.data.ModBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

@SuppressWarnings("deprecation")
public class ModBlock extends Block {

    public ModBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected InteractionResult useWithItem(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result
    ) {
        // Default result is CONSUME_PARTIAL, which itemResult turns into
        // PASS_TO_DEFAULT_BLOCK_INTERACTION, so the empty-hand use still runs.
        return TRY_WITH_EMPTY_HAND;
    }

    /**
     * Always false here.
     */
    public static boolean placing(CollisionContext context) {
        return false;
    }

    public static VoxelShape offset(
            VoxelShape shape,
            BlockState state,
            BlockGetter level,
            BlockPos pos
    ) {
        // Moves the shape by the state's own position offset, so it lines up with a block drawn
        // off-centre.
        var offset = state.getOffset(level, pos);
        return shape.move(offset.x, offset.y, offset.z);
    }

    /**
     * CONSUME_PARTIAL carries this meaning: interactionResult and itemResult map it to and from
     * PASS_TO_DEFAULT_BLOCK_INTERACTION, so it cannot also be used in its plain sense.
     */
    public static final InteractionResult TRY_WITH_EMPTY_HAND = InteractionResult.CONSUME_PARTIAL;

    /**
     * Bit 256 of the setBlock flags; when set, onRemove skips preRemoveSideEffects.
     */
    public static final int UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256;

    /**
     * Means no setBlock flags are recorded on this thread; onRemove then runs both removal side
     * effects.
     */
    private static final int NO_FLAGS = -1;

    // Flags of the setBlock call currently running on this thread
    private static final ThreadLocal<int[]> SET_BLOCK_FLAGS =
            ThreadLocal.withInitial(() -> new int[] { NO_FLAGS });

    /**
     * Returns the previous flags so the caller can restore them with exitSetBlock; calls must be
     * paired so nested setBlock calls on one thread stay correct. The one-element array is mutated
     * in place, not replaced.
     */
    public static int enterSetBlock(int flags) {
        var flagsRef = SET_BLOCK_FLAGS.get();
        var currentFlags = flagsRef[0];
        flagsRef[0] = flags;
        return currentFlags;
    }

    /**
     * Pass the value enterSetBlock returned, so an outer setBlock gets its own flags back.
     */
    public static void exitSetBlock(int flags) {
        SET_BLOCK_FLAGS.get()[0] = flags;
    }

    /**
     * Centred column in 0 to 16 pixel units; a diameter of 4 gives x and z from 6 to 10.
     */
    public static VoxelShape column(double diameter, double fromY, double toY) {
        double v = diameter / 2;
        return box(
                8 - v,
                fromY,
                8 - v,
                8 + v,
                toY,
                8 + v
        );
    }

    /**
     * Stores the enum constant name; an unknown name makes valueOf throw IllegalArgumentException
     * instead of returning a decode error.
     */
    public static final Codec<Rotation> LEGACY_ROTATION = Codec.STRING
            .xmap(Rotation::valueOf, Rotation::name);

    public static final Codec<Mirror> LEGACY_MIRROR = Codec.STRING
            .xmap(Mirror::valueOf, Mirror::name);

    /**
     * Cube centred in the block; a side of 8 spans 4 to 12 on every axis.
     */
    public static VoxelShape cube(double sideLength) {
        double v = sideLength / 2;
        return box(
                8 - v,
                8 - v,
                8 - v,
                8 + v,
                8 + v,
                8 + v
        );
    }

    /**
     * Square cross-section centred on x and y, running along z from fromZ to toZ.
     */
    public static VoxelShape boxZ(double sideLength, double fromZ, double toZ) {
        double v = sideLength / 2;
        return box(
                8 - v,
                8 - v,
                fromZ,
                8 + v,
                8 + v,
                toZ
        );
    }

    /**
     * Only the four horizontal keys are filled; NORTH maps to the input shape itself.
     */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape shape) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            map.put(direction, turn(shape, direction));
        }
        return map;
    }

    public static Map<Direction, VoxelShape> rotateAll(VoxelShape shape) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            map.put(direction, turn(shape, direction));
        }

        return map;
    }

    /**
     * The input shape is taken as facing north, in 0 to 1 block units. For EAST, a box x 0.25-0.5,
     * z 0-0.25 becomes x 0.75-1, z 0.25-0.5. UP turns the north face upward and DOWN turns it
     * downward.
     */
    private static VoxelShape turn(VoxelShape shape, Direction direction) {
        if (direction == Direction.NORTH) {
            return shape;
        }
        // Array holder so the lambda can replace the accumulated union.
        VoxelShape[] rotatedShape = new VoxelShape[]{ Shapes.empty() };
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape shape1 = switch (direction) {
                case EAST -> Shapes.box(
                        1 - maxZ,
                        minY,
                        minX,
                        1 - minZ,
                        maxY,
                        maxX
                );
                case SOUTH -> Shapes.box(
                        1 - maxX,
                        minY,
                        1 - maxZ,
                        1 - minX,
                        maxY,
                        1 - minZ
                );
                case WEST -> Shapes.box(
                        minZ,
                        minY,
                        1 - maxX,
                        maxZ,
                        maxY,
                        1 - minX
                );
                case UP -> Shapes.box(
                        minX,
                        1 - maxZ,
                        minY,
                        maxX,
                        1 - minZ,
                        maxY
                );
                case DOWN -> Shapes.box(
                        minX,
                        minZ,
                        1 - maxY,
                        maxX,
                        maxZ,
                        1 - minY
                );
                default -> Shapes.box(
                        minX,
                        minY,
                        minZ,
                        maxX,
                        maxY,
                        maxZ
                );
            };
            rotatedShape[0] = Shapes.or(rotatedShape[0], shape1);
        });
        // Each box is rotated separately and unioned; optimize merges the pieces.
        return rotatedShape[0].optimize();
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntityType<?>> T castType(Object type) {
        return (T) type;
    }

    /**
     * Requires the first public constructor to take the supplier interface first, the block set
     * second and a third argument that accepts null. getConstructors has no defined order, so this
     * holds only while there is a single public constructor.
     */
    public static <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BiFunction<BlockPos, BlockState, ? extends T> supplier,
            Set<Block> blocks
    ) {
        try {
            var constructor = BlockEntityType.class.getConstructors()[0];
            var supplierClass = constructor.getParameterTypes()[0];
            // The supplier interface type is looked up at runtime and implemented by a proxy
            Object mcSupplier = Proxy.newProxyInstance(
                    supplierClass.getClassLoader(),
                    new Class[]{supplierClass},
                    (proxy, method, args) -> {
                        // Object methods are answered by the proxy itself: hashing and equality by
                        // identity, and any other call, such as toString, returns a fixed label.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == args[0];
                                default -> "BlockEntitySupplier";
                            };
                        }
                        // Any other interface method is treated as the create call, with pos and
                        // state as its first two arguments.
                        return supplier.apply((BlockPos) args[0], (BlockState) args[1]);
                    }
            );
            return castType(constructor.newInstance(mcSupplier, blocks, null));
        } catch (ReflectiveOperationException e) {
            // Reflective failures are rethrown unchecked, so a wrong constructor shape fails at
            // registration.
            throw new IllegalStateException("block entity type", e);
        }
    }

    /**
     * Final so subclasses override useWithItem instead; the result is converted back here.
     */
    protected final ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result
    ) {
        return itemResult(useWithItem(stack, state, level, pos, player, hand, result));
    }

    /**
     * CONSUME and CONSUME_PARTIAL both become CONSUME. PASS_TO_DEFAULT_BLOCK_INTERACTION becomes
     * CONSUME_PARTIAL, so itemResult restores it.
     */
    public static InteractionResult interactionResult(ItemInteractionResult result) {
        return switch (result) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            case CONSUME_PARTIAL -> InteractionResult.CONSUME;
            case PASS_TO_DEFAULT_BLOCK_INTERACTION -> TRY_WITH_EMPTY_HAND;
            case SKIP_DEFAULT_BLOCK_INTERACTION -> InteractionResult.PASS;
            case FAIL -> InteractionResult.FAIL;
        };
    }

    /**
     * SUCCESS_NO_ITEM_USED folds into SUCCESS, so this does not round-trip through
     * interactionResult.
     */
    public static ItemInteractionResult itemResult(InteractionResult result) {
        return switch (result) {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            case FAIL -> ItemInteractionResult.FAIL;
            case PASS -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // Subclasses override the longer overload; the same level is passed as both reader and
        // accessor, and random comes from the level.
        return updateShape(
                state,
                level,
                level,
                pos,
                direction,
                neighborPos,
                neighborState,
                level.getRandom()
        );
    }

    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            LevelAccessor accessor,
            BlockPos currentPos,
            Direction direction,
            BlockPos neighborPos,
            BlockState neighborState,
            RandomSource random
    ) {
        // The reader and random arguments are dropped here.
        return super.updateShape(
                state,
                direction,
                neighborState,
                accessor,
                currentPos,
                neighborPos
        );
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The answer comes only from the state-only overload.
        return propagatesSkylightDown(state);
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        // Asks super with an empty getter at the origin, so the result cannot depend on the
        // surrounding world.
        return super.propagatesSkylightDown(state, EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    @Override
    public ItemStack getCloneItemStack(
            LevelReader reader,
            BlockPos pos,
            BlockState state
    ) {
        // includeData is always false on this path.
        return getCloneItemStack(reader, pos, state, false);
    }

    protected ItemStack getCloneItemStack(
            LevelReader reader,
            BlockPos pos,
            BlockState state,
            boolean includeData
    ) {
        return super.getCloneItemStack(reader, pos, state);
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean movedByPiston
    ) {
        // Replacement by the same block, and any non-server level, get only the plain removal.
        if (state.is(newState.getBlock()) || !(level instanceof ServerLevel serverLevel)) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }

        // Flags of the enclosing setBlock on this thread, or NO_FLAGS if none were recorded.
        int flags = SET_BLOCK_FLAGS.get()[0];
        if ((flags == NO_FLAGS
                || (flags & UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0)
                && level.getBlockEntity(pos) instanceof ModBlockEntity blockEntity) {
            // Runs before super.onRemove, while the block entity at pos can still be looked up.
            blockEntity.preRemoveSideEffects(pos, state);
        }

        super.onRemove(state, level, pos, newState, movedByPiston);

        // Neighbours are affected only when UPDATE_NEIGHBORS is set, on a piston move, or when no
        // flags were recorded.
        if (flags == NO_FLAGS
                || ((flags & Block.UPDATE_NEIGHBORS) != 0 || movedByPiston)) {
            affectNeighborsAfterRemoval(state, serverLevel, pos, movedByPiston);
        }
    }

    /**
     * No-op hook, called after removal on the server only.
     */
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Effects run immediately on the entity, and intersects is always true on this path.
        entityInside(state, level, pos, entity, InsideBlockEffectApplier.of(entity), true);
    }

    protected void entityInside(
            BlockState state,
            Level level,
            BlockPos pos,
            Entity entity,
            InsideBlockEffectApplier blockEnterEffectApplier,
            boolean intersects
    ) {
        super.entityInside(state, level, pos, entity);
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // NORTH is passed when no direction is known.
        return getAnalogOutputSignal(state, level, pos, Direction.NORTH);
    }

    protected int getAnalogOutputSignal(
            BlockState state,
            Level level,
            BlockPos pos,
            Direction direction
    ) {
        return super.getAnalogOutputSignal(state, level, pos);
    }

    @Override
    public void playerDestroy(
            Level level,
            Player player,
            BlockPos pos,
            BlockState state,
            BlockEntity blockEntity,
            ItemStack stack
    ) {
        // Only a server level with a server player reaches the typed overload; any other pair goes
        // straight to super, bypassing overrides of it.
        if (level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer serverPlayer) {
            playerDestroy(serverLevel, serverPlayer, pos, state, blockEntity, stack);
        } else {
            super.playerDestroy(level, player, pos, state, blockEntity, stack);
        }
    }

    public void playerDestroy(
            ServerLevel level,
            ServerPlayer player,
            BlockPos pos,
            BlockState state,
            BlockEntity blockEntity,
            ItemStack stack
    ) {
        super.playerDestroy(level, player, pos, state, blockEntity, stack);
    }

    @Override
    public void fallOn(
            Level level,
            BlockState state,
            BlockPos pos,
            Entity entity,
            float fallDistance
    ) {
        // Widened to double for the overload; that overload narrows it back to float for super.
        fallOn(level, state, pos, entity, (double) fallDistance);
    }

    public void fallOn(
            Level level,
            BlockState state,
            BlockPos pos,
            Entity entity,
            double fallDistance
    ) {
        super.fallOn(level, state, pos, entity, (float) fallDistance);
    }
}
