package me.welbevik.unbound.block.telescope;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.AnimationTimeline;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Util;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The telescope core's state: which eye sites are filled, who is observing through it,
 * and its animations.
 */
public final class TelescopeBlockEntity extends BlockEntity implements GeoBlockEntity {

    // ---- animation -------------------------------------------------------------- //

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Deploy plays once, then observe loops until the pose changes.
     */
    private static final RawAnimation OBSERVE = RawAnimation.begin()
            .thenPlay("deploy").thenLoop("observe");
    private static final RawAnimation ASSEMBLE = RawAnimation.begin().thenPlay("assemble");
    /** Continuous rotation, played on its own controller for tiers that spin. */
    public static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");

    /** Transition ticks when switching between poses. */
    private static final int BLEND = 6;

    /** Time limit, in milliseconds, for the assembly clip while it is not yet playing. */
    private static final long ASSEMBLY_NEWS = 4000L;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** When the block was seen turning assembled, in client wall-clock milliseconds, or -1. */
    private long assembledAt = -1L;

    /** Bitmask of filled eye sites. */
    private int eyes;

    /** The observing player's entity id, or {@code -1} when nobody is observing. */
    private int observer = -1;

    public final TelescopeAim aim = new TelescopeAim();

    public TelescopeBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is picked per tier from the state's block, so each tier needs its
        // own registered type.
        super(ModBlockEntities.telescope(tierOf(state)).get(), pos, state);
    }

    public TelescopeTier tier() {
        return tierOf(getBlockState());
    }

    private static TelescopeTier tierOf(BlockState state) {
        // A state whose block is not a TelescopeBlock falls back to REFRACTOR.
        return state.getBlock() instanceof TelescopeBlock b ? b.tier() : TelescopeTier.REFRACTOR;
    }

    /** Whether this tier gets the extra spinning controller. */
    public static boolean spins(TelescopeTier tier) {
        return tier == TelescopeTier.GRAVISCOPE
                || tier == TelescopeTier.RIFTSCOPE
                || tier == TelescopeTier.MAGMASCOPE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Assembly is checked first, then the observing pose; the pose blends over BLEND ticks.
        registrar.add(new AnimationController<TelescopeBlockEntity>("main", BLEND, test -> {
            TelescopeBlockEntity tube = test.animatable();

            // Assembly owns the controller until its clip has finished.
            if (tube.assembling(test)) return Motion.start(test, ASSEMBLE);

            // States without OBSERVING count as not observing and play IDLE.
            boolean pointedAtTheSky = tube.getBlockState().hasProperty(TelescopeBlock.OBSERVING)
                    && tube.getBlockState().getValue(TelescopeBlock.OBSERVING);

            return Motion.play(test, pointedAtTheSky ? OBSERVE : IDLE, BLEND);
        }));

        // Rotation runs on a separate controller so it layers over the main pose.
        if (spins(tier())) {
            // Zero transition ticks, so the spin starts at once and never blends.
            registrar.add(new AnimationController<>("motion", 0, test -> Motion.start(test, SPIN)));
        }
    }

    /** Bitmask of filled eye sites. */
    public int eyes() {
        return eyes;
    }

    /** The observing player's entity id, or {@code -1}. */
    public int observer() {
        return observer;
    }

    /** Set who is observing and, on the server, sync it to clients. Only a change syncs. */
    public void observedBy(int id) {
        // Repeating the same id returns early, so no extra block update is sent.
        if (observer == id) return;
        observer = id;
        // Flag 2 only sends the change to clients; the client copy gets the id through the update
        // tag.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public int eyeCount() {
        return Integer.bitCount(eyes);
    }

    public boolean hasEye(int site) {
        // Bit n of the mask is site n; for example, sites 0 and 2 filled give 0b101.
        return (eyes & (1 << site)) != 0;
    }

    /** Whether enough sites are filled for this tier's charge requirement. */
    public boolean awake() {
        return eyeCount() >= tier().charges();
    }

    /** Fill the next open site with lava. Returns whether one was filled. */
    public boolean pourLava() {
        // Lava fills sites in order from 0, so the filled count is the next site index. Mask 0b011
        // has count 2, so pouring sets bit 2 and gives 0b111.
        int next = eyeCount();
        if (next >= tier().lava()) return false;
        eyes |= 1 << next;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        return true;
    }

    /** Seat an ender eye. Returns whether one was seated. */
    public boolean insertEye(int site) {
        // A site outside 0 to tier().eyes() minus 1, or one already filled, leaves the mask
        // unchanged.
        if (site < 0 || site >= tier().eyes() || hasEye(site)) return false;
        eyes |= 1 << site;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        return true;
    }

    /** Drop the seated ender eyes, for tiers that take eyes, and clear all sites. */
    public void dropEyes() {
        // Tiers with no eye sites drop nothing, but the mask is cleared either way. One stack of
        // eyeCount() eyes drops at the block centre.
        if (level != null && eyes != 0 && tier().eyes() > 0) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5, new ItemStack(Items.ENDER_EYE, eyeCount()));
        }
        eyes = 0;
        setChanged();
    }

    // ---- persistence & sync ----------------------------------------------------- //

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // An empty mask is not written, and loading reads a missing key back as 0.
        if (eyes > 0) out.putInt("eyes", eyes);
        // observer is not saved; it only travels in the update tag.
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        eyes = in.getIntOr("eyes", 0);
        // Saved data has no observer, so a loaded world starts at -1. The client gets the value
        // when the update tag is loaded through here.
        observer = in.getIntOr("observer", -1);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Both fields are always sent so the client can rebuild its animation state and eye sites.
        tag.putInt("eyes", eyes);
        tag.putInt("observer", observer);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag().
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setBlockState(BlockState state) {
        // Read before super replaces the state, so the old and new values can be compared.
        boolean wasAssembled = assembled();
        super.setBlockState(state);
        // Client-side only: a change from unassembled to assembled starts the assembly clip.
        if (level != null && level.isClientSide()) {
            // Any other state change on the client clears the stamp, which ends the assembly hold
            // on the main controller.
            assembledAt = !wasAssembled && assembled() ? Util.getMillis() : -1L;
        }
    }

    /**
     * Is the assembly animation still running?
     *
     * <p>Once the clip is playing it runs until its timeline ends; before that, it gives up
     * after {@link #ASSEMBLY_NEWS} milliseconds.
     */
    private boolean assembling(AnimationTest<TelescopeBlockEntity> test) {
        // With no stamp, assembly never holds the controller.
        if (assembledAt < 0) return false;
        // For example, with a stamp of 10000 and the clip not yet current, the hold gives up once
        // the clock passes 14000.
        boolean finished = test.isCurrentAnimation(ASSEMBLE)
                ? ended(test.controller())
                : Util.getMillis() - assembledAt > ASSEMBLY_NEWS;
        if (finished) {
            // Clearing the stamp means later ticks skip assembly until the next
            // unassembled-to-assembled change.
            assembledAt = -1;
            return false;
        }
        return true;
    }

    private static boolean ended(AnimationController<TelescopeBlockEntity> controller) {
        AnimationTimeline timeline = controller.getTimeline();
        // A controller with no timeline or current point counts as not ended, so assembly keeps
        // holding.
        return timeline != null && controller.getCurrentAnimationPoint() != null
                && controller.getCurrentTimelineTime() >= timeline.lastAnimationEndTime();
    }

    /** Whether the telescope is assembled; blocks without the property count as assembled. */
    public boolean assembled() {
        BlockState state = getBlockState();
        // States without ASSEMBLED count as assembled, so they never start the assembly clip.
        return !state.hasProperty(TelescopeBlock.ASSEMBLED) || state.getValue(TelescopeBlock.ASSEMBLED);
    }

    // ---- assembly --------------------------------------------------------------- //

    /** Removing an assembled core restores its scaffolding. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // `state` is the core's state being removed. Only an assembled core calls disassemble,
        // with no part position to skip.
        if (level != null && state.getBlock() instanceof TelescopeBlock telescope
                && state.getValue(TelescopeBlock.ASSEMBLED)) {
            telescope.disassemble(level, pos, null);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
