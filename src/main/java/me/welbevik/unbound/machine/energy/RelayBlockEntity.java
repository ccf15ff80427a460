/*
 * Block entity shared by plain relays, through relays, Resonators and optic blocks, which it tells
 * apart on each call by testing the block of its current state. On the server it joins its network
 * each tick, reports zero supply and demand, and ignores give and take, so it only forwards
 * energy. Beam count and range come from the optic kind when there is one, while grade and
 * animation come from the Resonator focus. terminal picks where beams attach, and removing a
 * Resonator whose focus is above zero drops that focus item.
 */
package me.welbevik.unbound.machine.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The Relay pylon. */
public final class RelayBlockEntity extends NodeBlockEntity implements GeoBlockEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");
    /**
     * One looping animation per focus, indexed by ResonatorBlock.FOCUS, whose range of 0 to 3
     * matches the array length of 4.
     */
    private static final RawAnimation[] FOCI = new RawAnimation[4];
    static {
        for (int i = 0; i < FOCI.length; i++) {
            FOCI[i] = RawAnimation.begin().thenLoop("focus_" + i);
        }
    }

    /** Offset of a through relay's beam ends from the block centre, along its facing. */
    private static final double CAP = 11.0 / 16.0;

    /** The crystal's middle, relative to the block corner. */
    public static final Vec3 CRYSTAL = new Vec3(0.5, 12.5 / 16.0, 0.5);
    /** The Relay's top, for wires from anything below it. */
    private static final Vec3 POLE_CAP = new Vec3(0.5, 1.0, 0.5);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RelayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RELAY.get(), pos, state);
    }

    public void serverTick() {
        // Joins only when the level is a ServerLevel; a client or null level skips the tick.
        if (level instanceof ServerLevel server) {
            join(server);
        }
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.RELAY;
    }

    // Relays carry; they neither give nor take.

    @Override
    public int canGive() {
        return 0;
    }

    @Override
    public int canTake() {
        return 0;
    }

    @Override
    public void give(int amount) {}

    @Override
    public void take(int amount) {}

    /** A Resonator's grade is its focus plus one; plain relays have none. */
    @Override
    public int grade() {
        // Focus 0 to 3 gives grade 1 to 4, so even a quartz Resonator outranks a plain relay's 0.
        return getBlockState().getBlock() instanceof ResonatorBlock
            ? getBlockState().getValue(ResonatorBlock.FOCUS) + 1 : 0;
    }

    public int focus() {
        return getBlockState().getBlock() instanceof ResonatorBlock
            ? getBlockState().getValue(ResonatorBlock.FOCUS) : 0;
    }

    /**
     * Package-private so that ResonatorBlock can trigger retune after swapping the focus in the
     * block state.
     */
    void retuned() {
        retune();
    }

    private OpticBlock.@Nullable Kind optic() {
        return getBlockState().getBlock() instanceof OpticBlock opt ? opt.kind() : null;
    }

    @Override
    public int maxBeams() {
        OpticBlock.Kind kind = optic();
        // Optic blocks take their beam count from their kind; every other relay keeps the
        // inherited limit.
        return kind == null ? super.maxBeams() : kind.beams();
    }

    @Override
    public double ownRange() {
        OpticBlock.Kind kind = optic();
        // Only optic blocks have a range of their own; all others report 0.
        return kind == null ? 0 : kind.reach();
    }

    @Override
    public Vec3 terminal(Vec3 toward) {
        OpticBlock.Kind kind = optic();
        if (kind != null) {
            return kind.centre();
        }
        if (getBlockState().getBlock() instanceof ResonatorBlock) {
            return CRYSTAL;
        }
        if (getBlockState().getBlock() instanceof RelayBlock relay && relay.through()) {
            Direction f = getBlockState().getValue(RelayBlock.FACING);
            // The sign of the dot product of toward with the facing picks which end of a through
            // relay the beam leaves from, and a perpendicular direction (dot 0) picks the front.
            // With facing NORTH (step z -1) and toward (0, 0, -5), the dot is 5, so sign is 11/16
            // and the end is (0.5, 0.5, -0.1875); toward (0, 0, 5) gives z 1.1875.
            double sign = toward.x * f.getStepX() + toward.y * f.getStepY() + toward.z * f.getStepZ() >= 0
                ? CAP : -CAP;
            return new Vec3(0.5 + f.getStepX() * sign, 0.5 + f.getStepY() * sign, 0.5 + f.getStepZ() * sign);
        }
        // Plain relays that are not through relays take every beam at the top centre.
        return POLE_CAP;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) {
            return;
        }
        // Focus 0 drops nothing; higher foci drop the item that focusItem maps them to, just above
        // the block centre.
        if (state.getBlock() instanceof ResonatorBlock && state.getValue(ResonatorBlock.FOCUS) > 0) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                new ItemStack(ResonatorBlock.focusItem(state.getValue(ResonatorBlock.FOCUS))));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controllers are chosen once, from the block at registration: Resonators get a focus loop
        // plus a spin, optics get a spin alone, and other relays get an idle loop.
        if (getBlockState().getBlock() instanceof ResonatorBlock) {
            controllers.add(new AnimationController("focus", 0, test ->
                Motion.start(test, FOCI[((RelayBlockEntity) test.animatable()).focus()])));
            controllers.add(new AnimationController("spin", 0, test -> Motion.start(test, SPIN)));
        } else if (optic() != null) {
            controllers.add(new AnimationController("spin", 0, test -> Motion.start(test, SPIN)));
        } else {
            controllers.add(new AnimationController("main", 0, test -> Motion.start(test, IDLE)));
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
