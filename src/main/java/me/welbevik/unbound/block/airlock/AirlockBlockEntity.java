package me.welbevik.unbound.block.airlock;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Block entity of the airlock's heart cell: animates the door between
 * {@code closed} and {@code open} with an 8-tick transition, and closes it
 * again a while after it was opened.
 */
public final class AirlockBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPEN = RawAnimation.begin().thenLoop("open");
    private static final int SLIDE = 8;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Game time the door auto-closes at, or {@code -1} when no close is pending. */
    private long closeAt = -1;

    public AirlockBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AIRLOCK.get(), pos, state);
    }

    /** Whether the door currently stands open; drives the slide animation. */
    public boolean open() {
        // Returns false rather than throwing when this entity's block state has no OPEN property.
        return getBlockState().hasProperty(AirlockBlock.OPEN) && getBlockState().getValue(AirlockBlock.OPEN);
    }

    /**
     * Called by the block when the door is toggled. Arms the auto-close timer
     * on open and clears it on close.
     */
    void opened(boolean open) {
        // For example, opened at game time 1000 means it closes at 1060. Without a level no timer
        // is armed.
        closeAt = open && level != null ? level.getGameTime() + AirlockBlock.STAYS_OPEN : -1;
        setChanged();
    }

    /** Server-side ticker that reads {@link #closeAt} and closes the door once it is reached. */
    void tick() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (closeAt >= 0 && serverLevel.getGameTime() >= closeAt) {
            // Cleared before toggling so that if toggle does nothing (the door is already closed
            // or the heart was replaced), the close does not fire again on every later tick.
            closeAt = -1;
            AirlockBlock.toggle(serverLevel, worldPosition, false);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An absolute game time is stored, so a pending close survives unloading. If that time
        // passed meanwhile, the door closes on its first server tick after loading.
        output.putLong("close_at", closeAt);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key means no close is pending.
        closeAt = input.getLongOr("close_at", -1);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The looping animation is picked from the block state, so it follows toggles made from
        // any cell. SLIDE is both the controller's transition length and the value handed to
        // Motion.play.
        registrar.add(new AnimationController<>("slide", SLIDE, test -> Motion.play(test,
                ((AirlockBlockEntity) test.animatable()).open() ? OPEN : CLOSED, SLIDE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
