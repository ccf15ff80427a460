// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids the mod names.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Empty());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla(false, 5, "water"));
    public static final FlowingFluid WATER = register("water", new Vanilla(true, 5, "water"));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla(false, 30, "lava"));
    public static final FlowingFluid LAVA = register("lava", new Vanilla(true, 30, "lava"));

    private static <F extends Fluid> F register(String name, F fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }

    private static final class Empty extends Fluid {
        @Override
        public Item getBucket() {
            return null;
        }

        @Override
        protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid other, Direction direction) {
            return true;
        }

        @Override
        protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            return Vec3.ZERO;
        }

        @Override
        public int getTickDelay(LevelReader level) {
            return 0;
        }

        @Override
        protected boolean isEmpty() {
            return true;
        }

        @Override
        protected float getExplosionResistance() {
            return 0.0F;
        }

        @Override
        public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
            return 0.0F;
        }

        @Override
        public float getOwnHeight(FluidState state) {
            return 0.0F;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        public int getAmount(FluidState state) {
            return 0;
        }

        @Override
        public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) {
            return Shapes.empty();
        }
    }

    /** Water or lava, in its source or flowing form. */
    private static final class Vanilla extends FlowingFluid {
        private final boolean source;
        private final int tickDelay;
        private final String name;

        Vanilla(boolean source, int tickDelay, String name) {
            this.source = source;
            this.tickDelay = tickDelay;
            this.name = name;
            if (!source) {
                registerDefaultState(getStateDefinition().any().setValue(LEVEL, 7));
            }
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }

        private boolean isWater() {
            return name.equals("water");
        }

        @Override
        public Fluid getFlowing() {
            return isWater() ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public Fluid getSource() {
            return isWater() ? WATER : LAVA;
        }

        @Override
        public boolean isSame(Fluid other) {
            return other == getSource() || other == getFlowing();
        }

        @Override
        protected boolean canConvertToSource(ServerLevel level) {
            return isWater();
        }

        /**
         * This is empty here. In the game, water drops the replaced block's items and lava plays a
         * fizz effect.
         */
        @Override
        protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {
        }

        @Override
        protected int getSlopeFindDistance(LevelReader level) {
            return isWater() ? 4 : 2;
        }

        @Override
        protected int getDropOff(LevelReader level) {
            return isWater() ? 1 : 2;
        }

        /**
         * This returns null for every fluid here. The game returns the matching bucket item, and
         * air for the empty fluid.
         */
        @Override
        public Item getBucket() {
            return null;
        }

        /**
         * Lava follows the water rule here. In the game, only water can replace lava, and only
         * lava at least four ninths of a block high.
         */
        @Override
        protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid other, Direction direction) {
            return direction == Direction.DOWN && !isSame(other);
        }

        /**
         * This is fixed and ignores the level. In the game, lava ticks every 10 ticks in
         * ultra-warm dimensions and also flows farther there.
         */
        @Override
        public int getTickDelay(LevelReader level) {
            return tickDelay;
        }

        @Override
        protected float getExplosionResistance() {
            return 100.0F;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return (isWater() ? Blocks.WATER : Blocks.LAVA).defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
        }

        @Override
        public boolean isSource(FluidState state) {
            return source;
        }

        @Override
        public int getAmount(FluidState state) {
            return source ? 8 : state.getValue(LEVEL);
        }

        @Override
        public String toString() {
            return (source ? "" : "flowing_") + name;
        }
    }
}
