/*
 * Connects the mod's fluid machinery to the Fabric transfer API in both directions. register()
 * first attaches display attributes to oxygen and to both forms of each liquid, then registers
 * side-independent storage lookups: Port wraps a FluidPort and Tank wraps a rocket's fuel.
 * storage() wraps a foreign storage facing a pipe in Neighbour, a Flow the pipe network can draw
 * from and fill. The mod counts fluid in integer units and Fabric in droplets, so every crossing
 * goes through droplets() and units(), and Port and Tank snapshot their amount before each change
 * so an aborted transaction rolls it back.
 */
package me.welbevik.unbound.fabric.fluid;

import java.util.Optional;

import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Flow;
import me.welbevik.unbound.machine.fluid.FluidPort;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.rocket.RocketTier;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributeHandler;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Fabric transfer API glue: fluid attributes for the mod's fluids, fluid storages
 * for ports and rockets, and access to foreign storages from pipes.
 */
public final class FabricFluids {
    private FabricFluids() {}

    public static void register() {
        describe();
        for (Kind kind : Kind.values()) {
            // Only piped or fuelled kinds get a lookup, and the refinery is added below. The side
            // is ignored, so every face exposes the same storage, and port() yields null, meaning
            // no storage, for an entity that is not a FluidPort.
            if (!kind.piped() && !kind.fuelled()) continue;
            FluidStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> port(entity), ModBlockEntities.device(kind).get());
        }
        FluidStorage.SIDED.registerForBlockEntity(
            (entity, direction) -> port(entity), ModBlockEntities.REFINERY.get());

        for (RocketTier tier : RocketTier.values()) {
            // A fresh Tank is built on each query; the fuel itself lives in the rocket entity, so
            // every wrapper sees the same amount.
            FluidStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> new Tank(entity), ModBlockEntities.rocket(tier).get());
        }
    }

    /** Registers names, colours, sounds and other attributes of the mod's fluids. */
    private static void describe() {
        // Oxygen is not a Liquid, so it gets its own handler with only a name and the
        // lighter-than-air flag; other attributes keep the handler's defaults.
        FluidVariantAttributes.register(ModFluids.of(Pipes.Fluid.OXYGEN), new FluidVariantAttributeHandler() {
            @Override public Component getName(FluidVariant variant) {
                return Component.translatable(ModFluids.nameKey(Pipes.Fluid.OXYGEN));
            }

            @Override public boolean isLighterThanAir(FluidVariant variant) {
                return ModFluids.gas(Pipes.Fluid.OXYGEN);
            }
        });

        for (Liquid liquid : Liquid.values()) {
            // One handler per liquid serves both its source and flowing fluid, so the two forms
            // report identical names, colours, sounds, temperatures and viscosity.
            FluidVariantAttributeHandler describe = new FluidVariantAttributeHandler() {
                @Override public Component getName(FluidVariant variant) {
                    return Component.translatable(liquid.nameKey());
                }

                @Override public int getAssociatedColor(FluidVariant variant) {
                    return liquid.color();
                }

                @Override public Optional<SoundEvent> getFillSound(FluidVariant variant) {
                    return Optional.of(liquid.fillSound());
                }

                @Override public Optional<SoundEvent> getEmptySound(FluidVariant variant) {
                    return Optional.of(liquid.emptySound());
                }

                @Override public int getTemperature(FluidVariant variant) {
                    // In kelvin.
                    return switch (liquid) {
                        case MOLTEN_GOLD -> 1340;
                        case HELIUM -> 4;
                        case COOLANT -> 90;
                        default -> 300;
                    };
                }

                // A tick delay of 5 gives 1000 and a delay of 30 gives 6000.
                @Override public int getViscosity(FluidVariant variant, @Nullable Level level) {
                    // Scaled off the source's tick delay.
                    return 200 * ModFluids.source(liquid).getTickDelay(level);
                }
            };
            FluidVariantAttributes.register(ModFluids.source(liquid), describe);
            FluidVariantAttributes.register(ModFluids.flowing(liquid), describe);
        }
    }

    private static @Nullable Storage<FluidVariant> port(BlockEntity entity) {
        // All state stays in the FluidPort, so two Port wrappers for one port see the same held
        // amount.
        return entity instanceof FluidPort port ? new Port(port) : null;
    }

    /**
     * The foreign fluid storage on the far side of a pipe, or null if there is none.
     * The mod's own ports and rockets are not looked through.
     */
    public static @Nullable Flow storage(ServerLevel level, BlockPos pos, Direction exit, Pipes.Fluid fluid) {
        Storage<FluidVariant> storage = foreign(level, pos, exit);
        // The Neighbour is fixed to one fluid type, so the pipe moves only that fluid through it
        // even if the storage holds others.
        return storage == null ? null : new Neighbour(storage, FluidVariant.of(ModFluids.of(fluid)));
    }

    /** Whether there is a foreign fluid storage on the far end. */
    public static boolean tank(Level level, BlockPos pos, Direction exit) {
        return foreign(level, pos, exit) != null;
    }

    private static @Nullable Storage<FluidVariant> foreign(Level level, BlockPos pos, Direction exit) {
        BlockEntity neighbour = level.getBlockEntity(pos);
        // The mod's ports and rockets are in FluidStorage.SIDED too, so they are filtered out
        // before the lookup; for them both storage() and tank() report nothing. exit is the side
        // queried on the neighbour.
        if (neighbour instanceof FluidPort || neighbour instanceof RocketBlockEntity) return null;
        return FluidStorage.SIDED.find(level, pos, exit);
    }

    // --- droplet maths ----------------------------------------------------------

    private static long droplets(int units) {
        return units * ModFluids.DROPLETS;
    }

    private static int units(long droplets) {
        // Division drops the remainder, so a droplet count worth 2.5 units becomes 2, and the
        // clamp keeps very large Fabric amounts within an int.
        return (int) Math.min(Integer.MAX_VALUE, droplets / ModFluids.DROPLETS);
    }

    // --- storages ---------------------------------------------------------------

    /** A fluid port seen as a single-slot Fabric storage. */
    private static final class Port extends SnapshotParticipant<Integer> implements SingleSlotStorage<FluidVariant> {
        private final FluidPort port;

        private Port(FluidPort port) {
            this.port = port;
        }

        private FluidVariant variant() {
            return FluidVariant.of(ModFluids.of(port.fluid()));
        }

        @Override
        public boolean supportsInsertion() {
            // Allowed directions follow the role of the port's air node: SINK takes, SOURCE gives
            // and STORE does both.
            return port.air().role() == EnergyNode.Role.SINK || port.air().role() == EnergyNode.Role.STORE;
        }

        @Override
        public long insert(FluidVariant variant, long amount, TransactionContext transaction) {
            if (!supportsInsertion() || !variant.equals(variant()) || amount <= 0) return 0;
            // Requested droplets round down to whole units and are capped by canTake; a request
            // worth less than one unit moves 0. The return is moved converted back, so it can be
            // below amount.
            int moved = Math.min(units(amount), port.air().canTake());
            if (moved <= 0) return 0;
            // Snapshotting before give lets readSnapshot restore the held amount if the
            // transaction aborts.
            updateSnapshots(transaction);
            port.air().give(moved);
            return droplets(moved);
        }

        @Override
        public boolean supportsExtraction() {
            return port.air().role() == EnergyNode.Role.SOURCE || port.air().role() == EnergyNode.Role.STORE;
        }

        @Override
        public long extract(FluidVariant variant, long amount, TransactionContext transaction) {
            if (!supportsExtraction() || !variant.equals(variant()) || amount <= 0) return 0;
            // Mirrors insert, bounded by canGive; a request for a fraction of a unit gets 0.
            int moved = Math.min(units(amount), port.air().canGive());
            if (moved <= 0) return 0;
            updateSnapshots(transaction);
            port.air().take(moved);
            return droplets(moved);
        }

        @Override
        public boolean isResourceBlank() {
            // Blank means nothing is held; getResource still names the port's fluid then.
            return port.held() <= 0;
        }

        @Override
        public FluidVariant getResource() {
            return variant();
        }

        @Override
        public long getAmount() {
            return droplets(port.held());
        }

        @Override
        public long getCapacity() {
            return droplets(port.tank());
        }

        @Override
        protected Integer createSnapshot() {
            return port.held();
        }

        @Override
        protected void readSnapshot(Integer stored) {
            // Rollback writes the saved count back through setHeld, undoing changes made in the
            // aborted transaction.
            port.setHeld(stored);
        }
    }

    /** A rocket's fuel tank: takes only the tier's fuel and cannot be drained. */
    private static final class Tank extends SnapshotParticipant<Integer> implements SingleSlotStorage<FluidVariant> {
        /** Most units accepted per insert, a tenth of a bucket. */
        private static final int RATE = 100;

        private final RocketBlockEntity rocket;

        private Tank(RocketBlockEntity rocket) {
            this.rocket = rocket;
        }

        private FluidVariant variant() {
            // The accepted fluid follows the rocket's tier: its fuel maps to a pipe fluid and then
            // to the registered fluid.
            return FluidVariant.of(ModFluids.of(Pipes.Fluid.of(rocket.tier().fuel())));
        }

        /**
         * An unassembled rocket refuses all fuel.
         */
        @Override public boolean supportsInsertion() { return rocket.assembled(); }

        @Override
        public long insert(FluidVariant variant, long amount, TransactionContext transaction) {
            if (!rocket.assembled() || !variant.equals(variant()) || amount <= 0) return 0;
            // Each insert is capped at RATE units whatever the request, so a request worth 250
            // units offers 100 to pour, and how much of that fits is left to pour, whose return is
            // what gets reported.
            int moved = Math.min(units(amount), RATE);
            if (moved <= 0) return 0;
            updateSnapshots(transaction);
            // The snapshot precedes pour so an abort restores poured through setPoured.
            return droplets(rocket.pour(moved));
        }

        /**
         * Draining is refused, so fuel can only go into a rocket through this storage.
         */
        @Override public boolean supportsExtraction() { return false; }

        @Override
        public long extract(FluidVariant variant, long amount, TransactionContext transaction) {
            return 0;
        }

        @Override public boolean isResourceBlank() { return rocket.poured() <= 0; }

        @Override public FluidVariant getResource() { return variant(); }

        @Override public long getAmount() { return droplets(rocket.poured()); }

        /**
         * tank() is multiplied by BUCKET before conversion because poured() is counted in units
         * while tank() counts buckets.
         */
        @Override public long getCapacity() { return droplets(rocket.tank() * ModFluids.BUCKET); }

        @Override
        protected Integer createSnapshot() {
            return rocket.poured();
        }

        @Override
        protected void readSnapshot(Integer stored) {
            rocket.setPoured(stored);
        }
    }

    /** A foreign fluid storage next to a pipe, seen as a flow of one fluid. */
    private static final class Neighbour implements Flow {
        /** Most units offered or accepted per call, a tenth of a bucket. */
        private static final int RATE = 100;

        /**
         * The target storage and the single fluid moved through it, both fixed at construction.
         */
        private final Storage<FluidVariant> storage;
        private final FluidVariant variant;

        private Neighbour(Storage<FluidVariant> storage, FluidVariant variant) {
            this.storage = storage;
            this.variant = variant;
        }

        /**
         * Reporting STORE lets the network both draw from and fill it; canGive and canTake then
         * bound each move.
         */
        @Override public EnergyNode.Role role() { return EnergyNode.Role.STORE; }

        @Override
        public int canGive() {
            if (!storage.supportsExtraction()) return 0;
            // Simulates pulling at most RATE units' worth of this fluid without an outer
            // transaction, so the storage is left unchanged, and reports whole units.
            return units(StorageUtil.simulateExtract(storage, variant, droplets(RATE), null));
        }

        @Override
        public int canTake() {
            if (!storage.supportsInsertion()) return 0;
            // The same probe in the insert direction; a storage that would take only part of a
            // unit reports 0.
            return units(StorageUtil.simulateInsert(storage, variant, droplets(RATE), null));
        }

        @Override
        public void give(int amount) {
            // Each call opens and commits its own outer transaction, so give and take must not run
            // while another transaction is open on this thread.
            try (Transaction transaction = Transaction.openOuter()) {
                storage.insert(variant, droplets(amount), transaction);
                transaction.commit();
            }
        }

        @Override
        public void take(int amount) {
            try (Transaction transaction = Transaction.openOuter()) {
                // Mirrors give, moving amount units' worth of the fixed fluid out and committing
                // at once.
                storage.extract(variant, droplets(amount), transaction);
                transaction.commit();
            }
        }
    }
}
