/*
 * Bridges the mod's liquids, oxygen and machines to the NeoForge fluid transfer API, in both
 * directions. When the fluid-type registry fires, it builds one type per liquid plus oxygen and
 * stores them in static state; type() and inMolten read that state afterwards. At capability
 * registration, machines and the refinery expose Port handlers, rockets expose fill-only Tank
 * handlers and buckets expose the stock bucket handler. Ports and Tanks journal one held amount,
 * so an aborted transaction restores it. In the other direction, storage() wraps another mod's
 * handler as a Flow, skipping the mod's own port and rocket block entities.
 */
package me.welbevik.unbound.neoforge.fluid;

import java.util.EnumMap;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Flow;
import me.welbevik.unbound.machine.fluid.FluidPort;
import me.welbevik.unbound.platform.ForeignFluids;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.rocket.RocketTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.BucketResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * The NeoForge {@link ForeignFluids}, over the transfer API: fluid types for the
 * mod's liquids and oxygen, fluid capabilities for its machines, rockets and buckets,
 * and other mods' fluid handlers seen as a {@link Flow}.
 */
public final class NeoForgeFluids implements ForeignFluids {

    /** One fluid type per {@link Liquid}. */
    private static final Map<Liquid, FluidType> TYPES = new EnumMap<>(Liquid.class);

    /** The oxygen fluid type, the air a pipe carries; set once types are registered. */
    private static @Nullable FluidType oxygen;

    /** Registers the oxygen fluid type and one fluid type per liquid. */
    public static void registerTypes(RegisterEvent event) {
        // The lambda runs only when the fluid-type registry is built; until then oxygen is null
        // and TYPES is empty, which is what makes type() throw when called too early.
        event.register(NeoForgeRegistries.Keys.FLUID_TYPES, helper -> {
            // Oxygen's density sign follows whether it counts as a gas: negative for a rising gas,
            // otherwise the water-like 1000.
            oxygen = new FluidType(FluidType.Properties.create()
                    .descriptionId(ModFluids.nameKey(Pipes.Fluid.OXYGEN))
                    .density(ModFluids.gas(Pipes.Fluid.OXYGEN) ? -1000 : 1000)
                    .viscosity(200)
                    .temperature(300)
                    .canSwim(false)
                    .canDrown(true)
                    .canExtinguish(false)
                    .canPushEntity(false)
                    .supportsBoating(false));
            helper.register(ModCommon.id("oxygen"), oxygen);

            for (Liquid liquid : Liquid.values()) {
                // Hot is tested before helium, with the same order as in properties(), so a
                // liquid's class and its property profile always match. Molten is what inMolten
                // later looks for.
                FluidType type = liquid.hot() ? new Molten(properties(liquid))
                        : liquid == Liquid.HELIUM ? new Airlike(properties(liquid))
                        : new FluidType(properties(liquid));
                // Keyed by the enum, so type() and inMolten see exactly the liquids registered
                // here.
                TYPES.put(liquid, type);
                helper.register(ModCommon.id(liquid.id()), type);
            }
        });
    }

    /**
     * Builds the shared part (name, light, temperature, viscosity, bucket sounds) and then picks
     * one of three profiles. Viscosity is 200 times the source fluid's tick delay: a delay of 5
     * gives 1000 and a delay of 30 gives 6000.
     */
    private static FluidType.Properties properties(Liquid liquid) {
        FluidType.Properties base = FluidType.Properties.create()
                .descriptionId(liquid.nameKey())
                .lightLevel(liquid.light())
                .temperature(switch (liquid) {
                    case MOLTEN_GOLD -> 1340;
                    case HELIUM -> 4;
                    case COOLANT -> 90;
                    // Every other liquid uses 300, the same temperature as the oxygen type.
                    default -> 300;
                })
                .viscosity(200 * ModFluids.source(liquid).getTickDelay(null))
                .sound(SoundActions.BUCKET_FILL, liquid.fillSound())
                .sound(SoundActions.BUCKET_EMPTY, liquid.emptySound());
        return liquid.hot()
                ? base.density(3000)                       // heavier than water, so it sinks
                        .motionScale(0.0023333333333333335D)
                        .canSwim(false)
                        .canDrown(false)
                        .canExtinguish(false)
                        .supportsBoating(false)
                        .canHydrate(false)
                        .fallDistanceModifier(0.5f)
                        .pathType(PathType.LAVA)
                        .adjacentPathType(null)
                : liquid == Liquid.HELIUM
                ? base.density(-1000)                      // negative density: a rising gas
                        .canSwim(false)
                        .canDrown(false)
                        .canExtinguish(false)
                        .supportsBoating(false)
                        .canHydrate(false)
                        .canPushEntity(false)
                        .fallDistanceModifier(1f)
                        .pathType(null)
                        .adjacentPathType(null)
                : base.density(1000)                       // as dense as water
                        .isWaterLike(true)
                        .canSwim(true)
                        .canDrown(true)
                        .canExtinguish(true)
                        .supportsBoating(true)
                        .canHydrate(true)
                        .fallDistanceModifier(0f)
                        .motionScale(0.014D)
                        .pathType(PathType.WATER)
                        .adjacentPathType(PathType.WATER_BORDER);
    }

    /** Whether the entity is in any of the molten liquids. */
    public static boolean inMolten(EntityFluidInteraction interaction) {
        // Skips scanning the types when the entity touches no fluid at all.
        if (!interaction.isInAnyFluid()) {
            return false;
        }
        // Only Molten instances count. With TYPES empty, the loop never runs and the answer is
        // false.
        for (FluidType type : TYPES.values()) {
            if (type instanceof Molten && interaction.isInFluid(type)) {
                return true;
            }
        }
        return false;
    }

    /** The fluid type of a liquid, or oxygen's for none; throws if not registered yet. */
    public static FluidType type(@Nullable Liquid liquid) {
        // A null liquid selects oxygen. Both the oxygen field and a missing map entry are null
        // before registerTypes has run, which leads to the exception.
        FluidType type = liquid == null ? oxygen : TYPES.get(liquid);
        if (type == null) {
            throw new IllegalStateException("fluid type of " + liquid + " is not registered yet");
        }
        return type;
    }

    /** The fluid type of the hot liquids; items drifting in it are slowed. */
    public static final class Molten extends FluidType {
        private Molten(Properties properties) {
            super(properties);
        }

        @Override
        public void setItemMovement(ItemEntity entity) {
            entity.setFluidMovement(0.95f);
        }
    }

    /** The fluid type of helium; items in it keep falling under gravity as in air. */
    public static final class Airlike extends FluidType {
        private Airlike(Properties properties) {
            super(properties);
        }

        @Override
        public void setItemMovement(ItemEntity entity) {
            // Adds one step of the item's own gravity to its downward velocity on each call, so
            // the item sinks through helium.
            entity.setDeltaMovement(entity.getDeltaMovement().add(0, -entity.getGravity(), 0));
        }
    }

    /** A one-slot handler over a single fluid resource, journaled by its held amount. */
    private abstract static class Single extends SnapshotJournal<Integer> implements ResourceHandler<FluidResource> {
        /** The one resource the handler carries, or takes. */
        abstract FluidResource resource();

        /**
         * Every handler of this kind has exactly one slot, index 0.
         */
        @Override
        public int size() {
            return 1;
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            // A resource is valid only in slot 0 and only if it equals the carried resource
            // exactly.
            return index == 0 && resource.equals(resource());
        }

        @Override
        public long getCapacityAsLong(int index, FluidResource resource) {
            // An empty query resource is accepted so callers can ask the raw capacity of slot 0.
            // Any other index or fluid gets 0.
            return index == 0 && (resource.isEmpty() || resource.equals(resource())) ? capacity() : 0;
        }

        /** The tank's capacity. */
        abstract long capacity();
    }

    /**
     * A machine's fluid port. Inserting and extracting go through its air flow, and
     * only in the directions its role allows.
     */
    private static final class Port extends Single {
        private final FluidPort port;

        private Port(FluidPort port) {
            this.port = port;
        }

        @Override
        FluidResource resource() {
            // Recomputed on every call from the port's current fluid, with nothing cached.
            return FluidResource.of(ModFluids.of(port.fluid()));
        }

        @Override
        long capacity() {
            return port.tank();
        }

        private boolean takes() {
            // STORE appears in both takes() and gives(), so a store port accepts and yields fluid.
            return port.air().role() == EnergyNode.Role.SINK || port.air().role() == EnergyNode.Role.STORE;
        }

        private boolean gives() {
            return port.air().role() == EnergyNode.Role.SOURCE || port.air().role() == EnergyNode.Role.STORE;
        }

        @Override
        public FluidResource getResource(int index) {
            // A held amount of zero or less reports EMPTY; getAmountAsLong likewise clamps
            // negatives to 0.
            return port.held() <= 0 ? FluidResource.EMPTY : resource();
        }

        @Override
        public long getAmountAsLong(int index) {
            return Math.max(0, port.held());
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext tx) {
            if (index != 0 || !takes() || !resource.equals(resource()) || amount <= 0) {
                return 0;
            }
            // Capped by what the air flow can take now: an offer of 500 against canTake 120
            // inserts 120.
            int taken = Math.min(amount, port.air().canTake());
            if (taken <= 0) {
                return 0;
            }
            // The snapshot is recorded before mutating, so an aborted transaction restores the
            // held amount. An early return of 0 journals nothing.
            updateSnapshots(tx);
            // Fluid entering the machine is handed to its air flow; extract mirrors this with
            // take().
            port.air().give(taken);
            return taken;
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext tx) {
            if (index != 0 || !gives() || !resource.equals(resource()) || amount <= 0) {
                return 0;
            }
            int given = Math.min(amount, port.air().canGive());
            if (given <= 0) {
                return 0;
            }
            updateSnapshots(tx);
            port.air().take(given);
            return given;
        }

        @Override
        protected Integer createSnapshot() {
            // The journal records only port.held(); on abort, setHeld puts that number back.
            return port.held();
        }

        @Override
        protected void revertToSnapshot(Integer snapshot) {
            port.setHeld(snapshot);
        }
    }

    /**
     * A rocket's fuel tank, fill only: once assembled it takes its tier's fuel, at
     * most {@link #RATE} per insert, and never gives any back.
     */
    private static final class Tank extends Single {
        private static final int RATE = 100;

        private final RocketBlockEntity rocket;

        private Tank(RocketBlockEntity rocket) {
            this.rocket = rocket;
        }

        @Override
        FluidResource resource() {
            // The accepted fuel follows the rocket's tier, so each tier fills with its own fluid.
            return FluidResource.of(ModFluids.of(Pipes.Fluid.of(rocket.tier().fuel())));
        }

        @Override
        long capacity() {
            // Widened to long before multiplying: a tank of 8 gives 8000.
            return rocket.tank() * 1000L;
        }

        @Override
        public FluidResource getResource(int index) {
            return rocket.poured() <= 0 ? FluidResource.EMPTY : resource();
        }

        @Override
        public long getAmountAsLong(int index) {
            return Math.max(0, rocket.poured());
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext tx) {
            // Rockets that are not assembled refuse every insert.
            if (index != 0 || !rocket.assembled() || !resource.equals(resource()) || amount <= 0) {
                return 0;
            }
            // An offer of 1000 moves at most 100 per call.
            int taken = Math.min(amount, RATE);
            // Snapshots even when pour may end up taking less, or nothing.
            updateSnapshots(tx);
            // The reported inserted amount is whatever pour returns, not the capped request.
            return rocket.pour(taken);
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext tx) {
            // Always 0: fuel never leaves a rocket through this handler.
            return 0;
        }

        @Override
        protected Integer createSnapshot() {
            // The journaled value is rocket.poured(), restored through setPoured on abort.
            return rocket.poured();
        }

        @Override
        protected void revertToSnapshot(Integer snapshot) {
            rocket.setPoured(snapshot);
        }
    }

    /**
     * Another mod's fluid handler seen as a {@link Flow}: what it can give or take is
     * probed up to {@link #RATE} in an uncommitted transaction, moves are committed.
     */
    private record Neighbour(ResourceHandler<FluidResource> handler, FluidResource resource) implements Flow {
        private static final int RATE = 100;

        @Override
        public EnergyNode.Role role() {
            // Reported as STORE so the foreign handler may be both filled and drained.
            return EnergyNode.Role.STORE;
        }

        @Override
        public int canGive() {
            // The root transaction closes without commit, so the extract is only a probe of up to
            // 100.
            try (Transaction tx = Transaction.openRoot()) {
                return handler.extract(resource, RATE, tx);
            }
        }

        @Override
        public int canTake() {
            try (Transaction tx = Transaction.openRoot()) {
                // Same probe for inserting, also rolled back on close.
                return handler.insert(resource, RATE, tx);
            }
        }

        @Override
        public void give(int amount) {
            // Committed, so this moves fluid for real. The handler's return is dropped, so a short
            // insert goes unreported; canTake is the check.
            try (Transaction tx = Transaction.openRoot()) {
                handler.insert(resource, amount, tx);
                tx.commit();
            }
        }

        @Override
        public void take(int amount) {
            try (Transaction tx = Transaction.openRoot()) {
                // Committed extract; any shortfall is likewise not reported to the caller.
                handler.extract(resource, amount, tx);
                tx.commit();
            }
        }
    }

    /** Registers the fluid capabilities of the devices, the refinery, the rockets and the liquids' buckets. */
    public static void register(RegisterCapabilitiesEvent event) {
        for (Kind kind : Kind.values()) {
            // Only kinds that are piped or fuelled get a fluid capability. The provider ignores
            // direction, so every side exposes the same handler.
            if (kind.piped() || kind.fuelled()) {
                event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.device(kind).get(),
                        (entity, direction) -> port(entity));
            }
        }
        // Shares port(), which yields no capability when the block entity is not a FluidPort.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.REFINERY.get(),
                (entity, direction) -> port(entity));
        for (RocketTier tier : RocketTier.values()) {
            // Each query builds a fresh Tank over that rocket; its state lives in the block
            // entity.
            event.registerBlockEntity(Capabilities.Fluid.BLOCK, ModBlockEntities.rocket(tier).get(),
                    (entity, direction) -> new Tank(entity));
        }
        for (Liquid liquid : Liquid.values()) {
            // Every liquid's bucket uses NeoForge's bucket handler over the item access.
            event.registerItem(Capabilities.Fluid.ITEM,
                    (stack, access) -> new BucketResourceHandler(access),
                    ModFluids.bucket(liquid));
        }
    }

    private static @Nullable ResourceHandler<FluidResource> port(BlockEntity entity) {
        // Null here means the block entity offers no fluid capability.
        return entity instanceof FluidPort port ? new Port(port) : null;
    }

    @Override
    public @Nullable Flow storage(ServerLevel server, BlockPos pos, Direction side, Pipes.Fluid fluid) {
        // With no foreign handler, the answer is null.
        ResourceHandler<FluidResource> handler = foreign(server, pos, side);
        // The Flow is fixed to the pipe's fluid and moves only that resource.
        return handler == null ? null : new Neighbour(handler, FluidResource.of(ModFluids.of(fluid)));
    }

    @Override
    public boolean tank(Level level, BlockPos pos, Direction side) {
        // True whenever a foreign handler exists on that side, whatever fluid it holds.
        return foreign(level, pos, side) != null;
    }

    /** A machine of OURS is never "foreign", whatever it happens to expose. */
    private static @Nullable ResourceHandler<FluidResource> foreign(Level level, BlockPos pos, Direction side) {
        // The mod's own blocks are excluded first; otherwise the Port and Tank capabilities
        // registered above would be found and wrapped as a Neighbour.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof FluidPort || blockEntity instanceof RocketBlockEntity) {
            return null;
        }
        // The side is passed on, so a neighbour that exposes fluid only on some faces is found
        // only there.
        return level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
    }
}
