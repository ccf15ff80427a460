/*
 * Supplies the shared flowing-fluid engine for every Liquid. Each Liquid gets a Source and a
 * Flowing instance, and both forward flow numbers, entity contact, display ticks, random ticks,
 * drips and pickup sound to the Liquid they hold. ModFluids resolves the liquid's source, flowing,
 * bucket and block, so the two instances can find each other. Hot liquids differ in how they
 * destroy displaced blocks and which fluids may replace them. Downward spreading first lets
 * Spills.quenchBelow handle the meeting.
 */
package me.welbevik.unbound.liquid;

import java.util.Optional;

import me.welbevik.unbound.registry.ModFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public abstract class LiquidFluid extends FlowingFluid {

    private final Liquid liquid;

    protected LiquidFluid(final Liquid liquid) {
        this.liquid = liquid;
    }

    public Liquid liquid() {
        return liquid;
    }

    @Override
    public Fluid getFlowing() {
        return ModFluids.flowing(liquid);
    }

    @Override
    public Fluid getSource() {
        return ModFluids.source(liquid);
    }

    @Override
    public Item getBucket() {
        return ModFluids.bucket(liquid);
    }

    @Override
    public boolean isSame(final Fluid other) {
        // Compares identity with the registered pair from ModFluids, so the source and flowing
        // forms of one liquid count as the same fluid.
        return other == getSource() || other == getFlowing();
    }

    @Override
    protected boolean canConvertToSource(final ServerLevel level) {
        // Neighbouring sources never create a new source block, unlike vanilla water.
        return false;
    }

    @Override
    protected void beforeDestroyingBlock(final LevelAccessor level, final BlockPos pos, final BlockState state) {
        // Hot liquids play the lava fizz event instead of dropping the displaced block's items.
        // Others drop them, passing the block entity when the state has one.
        if (liquid.hot()) {
            level.levelEvent(LevelEvent.LAVA_FIZZ, pos, 0);
        } else {
            Block.dropResources(state, level, pos, state.hasBlockEntity() ? level.getBlockEntity(pos) : null);
        }
    }

    @Override
    protected int getSlopeFindDistance(final LevelReader level) {
        return liquid.slope();
    }

    @Override
    protected int getDropOff(final LevelReader level) {
        return liquid.dropOff();
    }

    @Override
    public int getTickDelay(final LevelReader level) {
        return liquid.tickDelay();
    }

    @Override
    protected boolean canBeReplacedWith(final FluidState state, final BlockGetter level, final BlockPos pos,
                                        final Fluid other, final Direction direction) {
        // In the hot case, only a water-tagged fluid may replace it, and only where its height is
        // at least 4/9. Without the same fluid above, height is amount over 9, so amount 4 passes
        // (0.444) and amount 3 fails (0.333).
        final boolean waterlike = other.defaultFluidState().is(FluidTags.WATER);
        if (liquid.hot()) {
            return state.getHeight(level, pos) >= 0.44444445f && waterlike;
        }
        // In the non-hot case, replacement comes only from above and only by a different fluid.
        // Water may not replace it if this liquid is itself water-tagged.
        return direction == Direction.DOWN && !this.isSame(other)
                && (!waterlike || !this.defaultFluidState().is(FluidTags.WATER));
    }

    @Override
    protected void spreadTo(final LevelAccessor level, final BlockPos pos, final BlockState state,
                            final Direction direction, final FluidState fluidState) {
        // When spreading down, Spills.quenchBelow may handle the meeting with what lies below. A
        // true result skips the normal spread.
        if (direction == Direction.DOWN && Spills.quenchBelow(level, pos, liquid)) {
            return;
        }
        super.spreadTo(level, pos, state, direction, fluidState);
    }

    @Override
    protected float getExplosionResistance() {
        // The same resistance vanilla water and lava use.
        return 100.0f;
    }

    @Override
    protected BlockState createLegacyBlock(final FluidState fluidState) {
        // The block's level comes from getLegacyLevel, so source, flowing and falling states map
        // onto the LiquidBlock LEVEL values.
        return ModFluids.block(liquid).defaultBlockState()
                .setValue(LiquidBlock.LEVEL, getLegacyLevel(fluidState));
    }

    @Override
    protected void entityInside(final Level level, final BlockPos pos, final Entity entity,
                                final InsideBlockEffectApplier applier) {
        liquid.inside(level, pos, entity, applier);
    }

    @Override
    protected void animateTick(final Level level, final BlockPos pos, final FluidState state,
                               final RandomSource random) {
        liquid.animate(level, pos, state, random);
    }

    @Override
    protected boolean isRandomlyTicking() {
        return liquid.randomTicks();
    }

    @Override
    protected void randomTick(final ServerLevel level, final BlockPos pos, final FluidState state,
                              final RandomSource random) {
        liquid.randomTick(level, pos, random);
    }

    @Override
    protected @Nullable ParticleOptions getDripParticle() {
        return liquid.drip();
    }

    @Override
    public Optional<SoundEvent> getPickupSound() {
        // Wraps fillSound, so MOLTEN_GOLD is picked up with the lava fill sound.
        return Optional.of(liquid.fillSound());
    }

    public static final class Source extends LiquidFluid {
        public Source(final Liquid liquid) {
            super(liquid);
        }

        @Override
        public int getAmount(final FluidState state) {
            // A source is always full, at amount 8.
            return 8;
        }

        @Override
        public boolean isSource(final FluidState state) {
            return true;
        }
    }

    public static final class Flowing extends LiquidFluid {
        public Flowing(final Liquid liquid) {
            super(liquid);
        }

        @Override
        protected void createFluidStateDefinition(final StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            // Only the flowing variant carries the LEVEL property, and its amount is read from it.
            builder.add(LEVEL);
        }

        @Override
        public int getAmount(final FluidState state) {
            return state.getValue(LEVEL);
        }

        @Override
        public boolean isSource(final FluidState state) {
            return false;
        }
    }
}
