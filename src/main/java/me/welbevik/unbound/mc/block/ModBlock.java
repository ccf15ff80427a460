/*
 * Serves as a base block class with static helpers and forwarding overrides. The shape helpers
 * build boxes in 0 to 16 pixel units centred on 8. rotateHorizontal and rotateAll use turn to
 * change one north-facing shape into a map keyed by direction. Item use always enters the final
 * useItemOn, which forwards to the overridable useWithItem. blockEntityType builds a
 * BlockEntityType reflectively around a plain BiFunction.
 */
package me.welbevik.unbound.mc.block;

import com.mojang.serialization.Codec;

import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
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

    /**
     * Override point for using an item on this block. The final useItemOn forwards here with the
     * same arguments and returns the result unchanged.
     */
    protected InteractionResult useWithItem(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result
    ) {
        // Default result is TRY_WITH_EMPTY_HAND, so the empty-hand use still runs.
        return TRY_WITH_EMPTY_HAND;
    }

    public static boolean placing(CollisionContext context) {
        return false;
    }

    /**
     * Moves the shape by the x, y and z offset that the state reports for pos.
     */
    public static VoxelShape offset(
            VoxelShape shape,
            BlockState state,
            BlockGetter level,
            BlockPos pos
    ) {
        var offset = state.getOffset(pos);
        return shape.move(offset.x, offset.y, offset.z);
    }

    /**
     * Holds the same value as InteractionResult.TRY_WITH_EMPTY_HAND as a static of this class.
     */
    public static final InteractionResult TRY_WITH_EMPTY_HAND = InteractionResult.TRY_WITH_EMPTY_HAND;

    /**
     * Builds a vertical column centred on 8 in x and z, with y running from fromY to toY. For
     * example, a diameter of 4 gives x and z from 6 to 10.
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
     * Encodes the enum constant's name as a plain string. Decoding a string that is not an exact
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static final Codec<Rotation> LEGACY_ROTATION = Codec.STRING
            .xmap(Rotation::valueOf, Rotation::name);

    /**
     * Uses the same name-based scheme for Mirror, and fails the same way on unknown names.
     */
    public static final Codec<Mirror> LEGACY_MIRROR = Codec.STRING
            .xmap(Mirror::valueOf, Mirror::name);

    /**
     * Builds a cube centred on 8 on every axis. For example, a side of 6 gives 5 to 11 in x, y and
     * z.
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
     * Builds a bar with a square section centred on 8 in x and y, running along z. For example,
     * side 4 with fromZ 0 and toZ 16 gives a 6 to 10 bar through the whole block.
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
     * Maps each of the four horizontal directions to the shape turned to face it. The north entry
     * is the input shape itself.
     */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape shape) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            map.put(direction, turn(shape, direction));
        }
        return map;
    }

    /**
     * Works like rotateHorizontal, but over all six directions, so up and down are included.
     */
    public static Map<Direction, VoxelShape> rotateAll(VoxelShape shape) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            map.put(direction, turn(shape, direction));
        }

        return map;
    }

    /**
     * Treats the input as facing north and returns it untouched for NORTH, while other directions
     * rebuild it box by box. forAllBoxes reports coordinates on a 0 to 1 scale, so the formulas
     * subtract from 1. Take a slab along the north edge, with x from 0 to 1 and z from 0 to 0.25.
     * EAST gives x 0.75 to 1, SOUTH gives z 0.75 to 1, WEST gives x 0 to 0.25, UP gives y 0.75 to
     * 1 and DOWN gives y 0 to 0.25.
     */
    private static VoxelShape turn(VoxelShape shape, Direction direction) {
        if (direction == Direction.NORTH) {
            return shape;
        }
        // A one-element array lets the lambda replace the running union, since a captured local
        // variable could not be reassigned.
        VoxelShape[] rotatedShape = new VoxelShape[]{ Shapes.empty() };
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape turned = switch (direction) {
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
            // Unions each turned box into the result. Because the result starts as the empty
            // shape, an input with no boxes gives an empty shape.
            rotatedShape[0] = Shapes.or(rotatedShape[0], turned);
        });
        // optimize stores the union of many boxes as a simpler form of the same shape.
        return rotatedShape[0].optimize();
    }

    /**
     * This is an unchecked cast, so generic type arguments are not checked at run time.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntityType<?>> T castType(Object type) {
        return (T) type;
    }

    /**
     * Builds a BlockEntityType without naming its supplier interface. It takes the first public
     * constructor, reads that constructor's first parameter type and implements it with a dynamic
     * proxy. The constructor is then called with the proxy, the block set and null. Any reflective
     * failure, including an exception thrown inside the constructor, is rethrown as
     * IllegalStateException with the cause kept.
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
                        // Object methods are answered on the proxy itself. hashCode and equals use
                        // identity, and any other Object method, such as toString, returns a fixed
                        // label.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == args[0];
                                default -> "BlockEntitySupplier";
                            };
                        }
                        // Every other interface method is treated as the create call, with
                        // position and state as its first two arguments. It returns whatever the
                        // BiFunction builds.
                        return supplier.apply((BlockPos) args[0], (BlockState) args[1]);
                    }
            );
            return castType(constructor.newInstance(mcSupplier, blocks, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("block entity type", e);
        }
    }

    /**
     * Final so subclasses override useWithItem instead.
     */
    @Override
    protected final InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result
    ) {
        return useWithItem(stack, state, level, pos, player, hand, result);
    }

    /**
     * Forwards to Block unchanged, which gives subclasses this parameter list to override.
     */
    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess accessor,
            BlockPos currentPos,
            Direction direction,
            BlockPos neighborPos,
            BlockState neighborState,
            RandomSource random
    ) {
        return super.updateShape(
                state,
                level,
                accessor,
                currentPos,
                direction,
                neighborPos,
                neighborState,
                random
        );
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return super.propagatesSkylightDown(state);
    }

    @Override
    protected ItemStack getCloneItemStack(
            LevelReader reader,
            BlockPos pos,
            BlockState state,
            boolean includeData
    ) {
        return super.getCloneItemStack(reader, pos, state, includeData);
    }

    /**
     * The body is empty, so nothing runs after removal and Block's version is never called.
     */
    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
    }

    @Override
    protected void entityInside(
            BlockState state,
            Level level,
            BlockPos pos,
            Entity entity,
            InsideBlockEffectApplier blockEnterEffectApplier,
            boolean intersects
    ) {
        super.entityInside(state, level, pos, entity, blockEnterEffectApplier, intersects);
    }

    @Override
    protected int getAnalogOutputSignal(
            BlockState state,
            Level level,
            BlockPos pos,
            Direction direction
    ) {
        return super.getAnalogOutputSignal(state, level, pos, direction);
    }

    @Override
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
            double fallDistance
    ) {
        super.fallOn(level, state, pos, entity, fallDistance);
    }
}
