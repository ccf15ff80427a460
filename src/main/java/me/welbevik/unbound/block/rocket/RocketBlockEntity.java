package me.welbevik.unbound.block.rocket;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.AnimationTimeline;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.life.Air;
import me.welbevik.unbound.life.AirZones;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Outfit;
import me.welbevik.unbound.rocket.RocketGauges;
import me.welbevik.unbound.rocket.RocketModule;
import me.welbevik.unbound.rocket.RocketPanel;
import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.RocketView;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The rocket's block entity: the {@link RocketView} contract, fuel and charge stocks, the mount
 * slots, the cargo hold, the console panel and the GeckoLib animation controllers.
 */
public final class RocketBlockEntity extends BlockEntity implements GeoBlockEntity, RocketView, PanelHost, WorldlyContainer {

    /** Slot layout: canisters in and out, batteries in and out, modules, cargo. */
    public static final int CANISTER_IN = 0;
    public static final int CANISTER_OUT = 1;
    public static final int BATTERY_IN = 2;
    public static final int BATTERY_OUT = 3;
    public static final int MOUNTS = 4;
    public static final int CARGO = 10;
    public static final int SLOTS = 19;

    /** Ticks between intake transfers. */
    private static final int INTAKE = 6;

    /** Ticks of open sunlight per charge unit from a solar array. */
    private static final int SOLAR = 600;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    /** The build-in, played once when the rig becomes assembled. */
    private static final RawAnimation ASSEMBLE = RawAnimation.begin().thenPlay("assemble");

    /** Milliseconds to wait for the build-in to start before giving up on it. */
    private static final long ASSEMBLY_NEWS = 4_000;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    /** Client-side: when the rig was seen turning assembled; {@code -1} when no build-in is owed. */
    private long assembledAt = -1;

    private int fuel;
    private int charge;

    /** mB poured but not yet making up a whole fuel unit. */
    private int dribble;

    private boolean sunlit;
    private int sunlight;

    /** Client-side: the encoded outfit last synced from the server. */
    private int outfit;

    /** Millibuckets per fuel unit. */
    public static final int UNIT = 1000;

    /** Radius of the life support air sphere. */
    public static final double CAMP = 8.0;

    /** How close a point must be to a mount to count as aiming at it. */
    private static final double MOUNT_REACH = 0.9;

    private @Nullable Reach reached;

    public RocketBlockEntity(BlockPos pos, BlockState state) {
        // The tier comes from the block, defaulting to LUNAR when the block is not a RocketBlock.
        // The same fallback picks the block entity type.
        super(ModBlockEntities.rocket(tierOf(state)).get(), pos, state);
    }

    @Override
    public RocketTier tier() {
        return tierOf(getBlockState());
    }

    private static RocketTier tierOf(BlockState state) {
        return state.getBlock() instanceof RocketBlock rocket ? rocket.tier() : RocketTier.LUNAR;
    }

    public boolean assembled() {
        return getBlockState().getValue(RocketBlock.ASSEMBLED);
    }

    @Override
    public boolean whole() {
        return assembled();
    }

    public int fuel() {
        return fuel;
    }

    public int charge() {
        return charge;
    }

    public int tank() {
        return outfit().tank(tier());
    }

    public int cells() {
        return outfit().cells(tier());
    }

    public boolean fuelFull() {
        return fuel >= tank();
    }

    public boolean chargeFull() {
        return charge >= cells();
    }

    /** Setters clamped to the current capacity. */
    public void setFuel(int mb) {
        fuel = Mth.clamp(mb, 0, tank());
        changed();
    }

    public void setCharge(int units) {
        charge = Mth.clamp(units, 0, cells());
        changed();
    }

    /**
     * Accept poured fuel. Less than a whole fuel unit is kept and made up on the next pour,
     * so the rate at which a tank fills depends only on the volume poured.
     *
     * @return the millibuckets taken
     */
    public int pour(int mb) {
        if (!assembled() || mb <= 0) {
            return 0;
        }
        // The room left is counted in millibuckets with the held fraction subtracted, so a tank
        // never takes more than fills it. Example: tank 4, fuel 3, dribble 200, pour 1500 takes
        // 800; dribble reaches 1000, fuel becomes 4 and dribble 0.
        int taken = Math.min(mb, (tank() - fuel) * UNIT - dribble);
        if (taken <= 0) {
            return 0;
        }
        dribble += taken;
        if (dribble >= UNIT) {
            fuel = Math.min(tank(), fuel + dribble / UNIT);
            dribble %= UNIT;
        }
        changed();
        return taken;
    }

    /** Everything in the tank, in millibuckets — whole units and fraction. */
    public int poured() {
        return fuel * UNIT + dribble;
    }

    /** Restore the tank from a millibucket total. */
    public void setPoured(int mb) {
        // Example: 2500 gives fuel 2 and dribble 500. A negative total leaves both at 0.
        fuel = Math.clamp(mb / UNIT, 0, tank());
        dribble = Math.max(0, mb % UNIT);
        changed();
    }

    @Override
    public Outfit outfit() {
        // The client has no module items; it uses the outfit the server synced.
        if (level != null && level.isClientSide()) {
            return Outfit.decode(outfit);
        }
        // Always six entries. Mounts past the tier's count, or every mount while unassembled, are
        // null.
        var mounted = new ArrayList<RocketModule>(6);
        for (int mount = 0; mount < 6; mount++) {
            mounted.add(assembled() && mount < tier().mounts()
                ? RocketModule.of(items.get(MOUNTS + mount))
                : null);
        }
        return new Outfit(mounted);
    }

    /** A cargo bay is mounted, or the hold still has something in it. */
    private boolean cargoOpen() {
        for (int mount = 0; mount < tier().mounts(); mount++) {
            if (RocketModule.of(items.get(MOUNTS + mount)) == RocketModule.CARGO_BAY) {
                return true;
            }
        }
        // A hold that still has items stays open after its bay is removed, so the contents can
        // still be reached.
        for (int slot = CARGO; slot < SLOTS; slot++) {
            if (!items.get(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The live item list, handed over by reference. */
    public NonNullList<ItemStack> contents() {
        return items;
    }

    /** Put saved contents back, slot by slot. */
    public void restore(List<ItemStack> loaded) {
        for (int slot = 0; slot < Math.min(SLOTS, loaded.size()); slot++) {
            items.set(slot, loaded.get(slot));
        }
        changed();
    }

    /** Any slot holds something. */
    public boolean loaded() {
        return items.stream().anyMatch(stack -> !stack.isEmpty());
    }

    /** Blocks still missing from an unassembled rig; zero once assembled. */
    public int missing() {
        return level != null && !assembled()
            ? RocketStructure.of(tier()).missing(level, worldPosition).size()
            : 0;
    }

    /**
     * Runs every tick but does nothing until the rig is assembled, so an unassembled rig never
     * takes from its slots or charges from the sun.
     */
    public void serverTick() {
        if (level == null || !assembled()) {
            return;
        }

        // Intake transfers happen every sixth game tick, at most one canister and one battery each
        // time.
        if ((level.getGameTime() % INTAKE) == 0) {
            if (!fuelFull() && tier().fuel().canned()
                && take(CANISTER_IN, CANISTER_OUT, ModItems.EMPTY_CANISTER.get())) {
                setFuel(fuel + 1);
                level.playSound(null, worldPosition, ModSounds.of("act.rocket.refuel"),
                    SoundSource.BLOCKS, 0.6f, 0.8f + 0.4f * fuel / tank());
            }
            if (!chargeFull() && take(BATTERY_IN, BATTERY_OUT, tier().spent())) {
                setCharge(charge + 1);
                level.playSound(null, worldPosition, tier().route() == Route.SPACE
                        ? ModSounds.of("act.rocket.recharge")
                        : ModSounds.of("act.rocket.recharge.chain"),
                    SoundSource.BLOCKS, 0.4f, 1.4f);
            }

            // Keep the stocks within capacity when the outfit shrinks.
            if (fuel > tank() || charge > cells()) {
                fuel = Math.min(fuel, tank());
                charge = Math.min(charge, cells());
                changed();
            }
        }

        // Life support holds an air sphere around the rocket while it has charge.
        if (level instanceof ServerLevel server
            && charge > 0 && outfit().has(RocketModule.LIFE_SUPPORT) && Air.airless(level)) {
            AirZones.of(server).hold(server, worldPosition, new AirZones.Sphere(Vec3.atCenterOf(worldPosition), CAMP));
        }

        // Solar arrays charge slowly while in open daylight.
        boolean sweep = outfit().has(RocketModule.SOLAR_ARRAY) && !chargeFull()
            && level.isBrightOutside() && level.canSeeSky(worldPosition.above(2));
        if (sweep && ++sunlight >= SOLAR) {
            sunlight = 0;
            setCharge(charge + 1);
        }
        // Only a change in the sunlit flag marks the entity as changed.
        if (sweep != sunlit) {
            sunlit = sweep;
            setChanged();
        }
    }

    // --- Mount points --------------------------------------------------------------------------

    /**
     * Where module {@code i} hangs, in world space, with the model offset turned to the block's
     * facing.
     */
    public Vec3 mountPoint(int i) {
        BlockPos base = worldPosition.below(RocketStructure.of(tier()).cabin());
        Vec3 model = tier().mountOffset(i);

        // Offsets are given for NORTH; rotate them about Y for the other facings.
        double x = model.x;
        double z = model.z;
        // Example: a NORTH offset of (1, y, 2) becomes (-1, y, -2) for SOUTH, (2, y, -1) for WEST
        // and (-2, y, 1) for EAST.
        Vec3 turned = switch (getBlockState().getValue(RocketBlock.FACING)) {
            case SOUTH -> new Vec3(-x, model.y, -z);
            case WEST -> new Vec3(z, model.y, -x);
            case EAST -> new Vec3(-z, model.y, x);
            default -> model;
        };

        // Centred on the base block in X and Z. Y is taken from the block's bottom face.
        return new Vec3(base.getX() + 0.5 + turned.x, base.getY() + turned.y, base.getZ() + 0.5 + turned.z);
    }

    /** The nearest mount within reach of the point, or {@code -1}. */
    public int mountAt(Vec3 eye) {
        int best = -1;
        double range = MOUNT_REACH * MOUNT_REACH;
        for (int mount = 0; mount < tier().mounts(); mount++) {
            double distance = mountPoint(mount).distanceToSqr(eye);
            // The strict comparison shrinks the range as closer mounts are found. On a tie the
            // lower mount index wins.
            if (distance < range) {
                range = distance;
                best = mount;
            }
        }
        return best;
    }

    public boolean mount(int mount, ItemStack stack) {
        // The mount index is not range-checked. An occupied mount or an item that is not a module
        // is refused.
        if (!items.get(MOUNTS + mount).isEmpty() || RocketModule.of(stack) == null) {
            return false;
        }
        // Only one item is stored. The caller's stack is not shrunk here.
        items.set(MOUNTS + mount, stack.copyWithCount(1));
        changed();
        return true;
    }

    public ItemStack unmount(int mount) {
        ItemStack module = items.get(MOUNTS + mount);
        if (!module.isEmpty()) {
            items.set(MOUNTS + mount, ItemStack.EMPTY);
            changed();
        }
        return module;
    }

    /**
     * Use up one item in {@code from}, leaving one {@code becoming} in {@code into}; with no
     * {@code becoming} the item is simply consumed.
     */
    private boolean take(int from, int into, @Nullable Item becoming) {
        ItemStack source = items.get(from);
        ItemStack target = items.get(into);
        if (source.isEmpty()) {
            return false;
        }
        // With no becoming item, the into slot is never looked at.
        if (becoming == null) {
            source.shrink(1);
            return true;
        }
        // Refused when the output holds a different item or is already at its stack limit, so
        // nothing is consumed.
        if (!target.isEmpty() && (!target.is(becoming) || target.getCount() >= target.getMaxStackSize())) {
            return false;
        }
        source.shrink(1);
        if (target.isEmpty()) {
            items.set(into, new ItemStack(becoming));
        } else {
            target.grow(1);
        }
        return true;
    }

    // --- RocketView ----------------------------------------------------------------------------

    @Override
    public RocketView.@Nullable Tether tether() {
        if (level == null || !assembled() || !tier().route().tethered()) {
            return null;
        }
        @Nullable World world = Worlds.of(level.dimension());
        if (world == null || world.hub()) {
            return null;
        }
        int base = RocketStructure.of(tier()).height();
        // The tether runs from the structure height to 400 blocks above it.
        return new RocketView.Tether(base, base + 400.0);
    }

    /** Has both fuel and charge. */
    private boolean supplied() {
        return fuel > 0 && charge > 0;
    }

    // --- Panel ---------------------------------------------------------------------------------

    /** Whether any destination can be reached now, and otherwise the smallest cost that would open one. */
    private record Reach(boolean ready, int need) {}

    /** Cached per game tick and player. */
    private long reachedAt = -1;
    private @Nullable UUID reachedFor;

    private Reach reach(@Nullable Player player) {
        @Nullable World world = level == null ? null : Worlds.of(level.dimension());
        if (world == null || !(player instanceof ServerPlayer profile)) {
            return new Reach(supplied(), 0);
        }
        long now = level.getGameTime();
        // Cached per game tick and per player, because the panel asks for state and need in the
        // same tick. A null player or an unknown world skips the cache entirely.
        if (reached != null && reachedAt == now && profile.getUUID().equals(reachedFor)) {
            return reached;
        }

        Progress progress = ProgressManager.of(profile);
        RocketTier warrant = tier();
        Outfit rig = outfit();
        boolean ready = false;
        int nearest = Integer.MAX_VALUE;

        for (World destination : Worlds.along(warrant.route())) {
            // The current world is never a destination, and a tethered route never counts its hub.
            if (destination == world || (warrant.route().tethered() && destination.hub())) {
                continue;
            }
            Worlds.Refusal refusal = Worlds.refusal(world, destination, warrant, rig, fuel, charge, progress);
            if (refusal == null) {
                ready = true;
                // The first reachable destination settles it, so need is left at 0.
                break;
            }
            // Only fuel or charge refusals contribute to need. When no such refusal is seen,
            // nearest stays at MAX_VALUE and need is 0.
            if (refusal == Worlds.Refusal.NO_FUEL || refusal == Worlds.Refusal.NO_CHARGE) {
                nearest = Math.min(nearest, rig.cost(world, destination));
            }
        }

        reachedAt = now;
        reachedFor = profile.getUUID();
        return reached = new Reach(ready, ready || nearest == Integer.MAX_VALUE ? 0 : nearest);
    }

    /** The console state code shown for the given player. */
    private int state(@Nullable Player player) {
        if (!assembled()) {
            return 0;
        }

        Reach reach = reach(player);
        if (reach.ready()) {
            return 2;
        }

        if (homeward()) {
            return 3;
        }

        if (reach.need() > 0) {
            // A known shortfall gives 6 when there is charge and 1 when there is none. With enough
            // fuel for the cheapest destination it gives 4.
            return fuel < reach.need() ? (charge > 0 ? 6 : 1)
                : 4;
        }

        // Reached when there is no player, no known world, or every refusal was for some other
        // reason.
        return supplied() ? 2 : fuel > 0 ? 4 : charge > 0 ? 5 : 1;
    }

    /** A tethered rig away from its hub, on the way back. */
    private boolean homeward() {
        World world = level == null ? null : Worlds.of(level.dimension());
        return tier().route().tethered() && world != null && !world.hub();
    }

    @Override
    public Panel panel() {
        return RocketPanel.of(tier());
    }

    @Override
    public int value(int slot) {
        return switch (slot) {
            case 0 -> fuel;
            case 1 -> tank();
            case 2 -> charge;
            case 3 -> cells();
            case 4 -> tier().mounts();
            case 5 -> cargoOpen() ? 1 : 0;
            // Without a player, state uses the uncached fallback in which ready means having both
            // fuel and charge.
            case 6 -> state(null);
            case 7 -> missing();
            case 8 -> assembled() && (supplied() || homeward()) ? 1 : 0;
            case 9 -> sunlit ? 1 : 0;
            default -> 0;
        };
    }

    /** The state and need values depend on the player; everything else does not. */
    @Override
    public int value(int slot, @Nullable Player player) {
        if (slot == 6) {
            return state(player);
        }
        // Slot 11 has a value only when asked for with a player. value(slot) alone gives 0 for it.
        if (slot == 11) {
            return reach(player).need();
        }
        return value(slot);
    }

    @Override
    public void pressed(ServerPlayer player, int button) {
        // Button 0 launches: close the console and hand over to boarding.
        if (button != 0 || !(level instanceof ServerLevel server)) {
            return;
        }
        player.closeContainer();
        RocketBoarding.board(server, worldPosition, this, player);
    }

    @Override
    public Component title() {
        return Component.translatable("block.unbound." + tier().id() + ".whole");
    }

    @Override
    public String opening() {
        return "act.rocket.console";
    }

    // --- Persistence / sync --------------------------------------------------------------------

    private void changed() {
        setChanged();
        // Only the server pushes an update, which carries the getUpdateTag contents to clients.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("fuel", fuel);
        output.putInt("charge", charge);
        output.putInt("dribble", dribble);
        output.putInt("sunlight", sunlight);
        // The encoded outfit is saved so that a client loading this data can decode it without the
        // module items.
        output.putInt("outfit", outfit().encode());
        ContainerHelper.saveAllItems(output, items, true);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        fuel = input.getIntOr("fuel", 0);
        charge = input.getIntOr("charge", 0);
        dribble = input.getIntOr("dribble", 0);
        sunlight = input.getIntOr("sunlight", 0);
        outfit = input.getIntOr("outfit", 0);
        // Slots missing from the saved data stay empty instead of keeping older stacks.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only fuel, charge and the outfit. Item stacks and the fractional dribble are
        // not sent.
        CompoundTag tag = new CompoundTag();
        tag.putInt("fuel", fuel);
        tag.putInt("charge", charge);
        tag.putInt("outfit", outfit().encode());
        return tag;
    }

    // --- Container -----------------------------------------------------------------------------

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return !loaded();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) {
            changed();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is stored first and then trimmed in place, so the trimmed stack is what the
        // slot holds.
        stack.limitSize(getMaxStackSize(stack));
        changed();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return panel().accepts(slot, stack);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Automation reaches the output slots from below and the input slots from elsewhere.
        return side == Direction.DOWN
            ? new int[]{CANISTER_OUT, BATTERY_OUT}
            : new int[]{CANISTER_IN, BATTERY_IN};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Only the input slots can be fed, and only with what they accept.
        return slot == CANISTER_IN ? canPlaceItem(slot, stack) : slot == BATTERY_IN && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Extraction is allowed only from the two output slots, from any side.
        return slot == CANISTER_OUT || slot == BATTERY_OUT;
    }

    // --- Animation -----------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The build-in plays once after assembly, otherwise the idle loop.
        controllers.add(new AnimationController<RocketBlockEntity>("main", 6, test -> test.animatable().assembling(test)
            ? Motion.start(test, ASSEMBLE)
            : Motion.play(test, IDLE, 6)));

        // Fuel gauge follows the tank level.
        controllers.add(new AnimationController<RocketBlockEntity>("fuel", 8, test -> {
            if (!test.animatable().assembled()) {
                return PlayState.STOP;
            }
            return Motion.play(test,
                RocketGauges.fuel(test.animatable().fuel, test.animatable().tank()), 8);
        }));

        // One controller per mount, showing the module fitted there.
        for (int mount = 0; mount < tier().mounts(); mount++) {
            final int index = mount;
            controllers.add(new AnimationController<RocketBlockEntity>("mount" + index, 0,
                test -> test.animatable().assembled()
                    ? Motion.start(test, RocketGauges.mount(index, test.animatable().outfit().at(index)))
                    : PlayState.STOP));
        }

        // Cabin lights follow the charge; no blend when coming from the dark cabin.
        controllers.add(new AnimationController<RocketBlockEntity>("power", 8, test -> test.animatable().assembled()
            ? Motion.play(test, RocketGauges.power(test.animatable().charge > 0),
                test.isCurrentAnimation(RocketGauges.CABIN_OFF) ? 0 : 8)
            : Motion.start(test, RocketGauges.CABIN_OFF)));

        controllers.add(new AnimationController<RocketBlockEntity>("engine", 0,
            test -> test.animatable().assembled() ? Motion.start(test, RocketGauges.ENGINE_OFF) : PlayState.STOP));

        // Only the deep space tier has the ring, which turns while charged.
        if (tier() == RocketTier.DEEP_SPACE) {
            controllers.add(new AnimationController<RocketBlockEntity>("ring", 30,
                test -> test.animatable().assembled()
                    ? Motion.play(test, RocketGauges.ring(test.animatable().charge > 0), 30)
                    : PlayState.STOP));
        }
    }

    /**
     * On the client, remembers the moment the rig turns assembled so the build-in can play; a rig
     * that was already assembled owes none.
     */
    @Override
    public void setBlockState(BlockState state) {
        // Read before super replaces the state, since assembled() reads the current block state.
        boolean whole = assembled();
        super.setBlockState(state);
        if (level != null && level.isClientSide()) {
            // Any later state change on the client clears a pending build-in unless it is the
            // unassembled-to-assembled transition itself.
            assembledAt = !whole && assembled() ? Util.getMillis() : -1;
        }
    }

    /**
     * Whether the build-in is still owed: it ends once the assemble animation has run to the end of
     * its timeline, or if it has not started within {@link #ASSEMBLY_NEWS} milliseconds.
     */
    private boolean assembling(AnimationTest<RocketBlockEntity> test) {
        if (assembledAt < 0) {
            return false;
        }
        boolean rising = test.isCurrentAnimation(ASSEMBLE);
        AnimationTimeline timeline = test.controller().getTimeline();
        boolean risen = timeline != null
            && test.controller().getCurrentAnimationPoint() != null
            && test.controller().getCurrentTimelineTime() >= timeline.lastAnimationEndTime();
        // Once playing, the build-in ends when its timeline passes its last end time. If it never
        // starts, it is abandoned after 4000 ms.
        if (rising ? risen : Util.getMillis() - assembledAt > ASSEMBLY_NEWS) {
            assembledAt = -1;
            return false;
        }
        return true;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) {
            return;
        }
        // Contents are dropped before the rig is taken apart.
        Containers.dropContents(level, pos, this);

        // An assembled rig is taken apart along with its block.
        if (state.getBlock() instanceof RocketBlock rocket && state.getValue(RocketBlock.ASSEMBLED)) {
            rocket.disassemble(level, pos, null);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
