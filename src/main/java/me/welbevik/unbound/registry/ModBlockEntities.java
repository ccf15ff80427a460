/*
 * Registers every block entity type and binds each to the blocks it may attach to, all inside one
 * static initializer that runs when the class is first used. Telescopes, rockets and devices get
 * one type per enum constant, kept in enum maps that the telescope, rocket and device lookups
 * read; the rest are single fields. Each type's block set is resolved by calling the block
 * suppliers inside the registration factory, not when register is called. Midway, the static block
 * hands off to other registries' registerEntities methods before adding the deck console and gate
 * types.
 */
package me.welbevik.unbound.registry;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import me.welbevik.unbound.block.aboard.DeckConsoleBlockEntity;
import me.welbevik.unbound.block.airlock.AirlockBlockEntity;
import me.welbevik.unbound.block.dressing.DressingTableBlockEntity;
import me.welbevik.unbound.block.dungeon.AmbushBlockEntity;
import me.welbevik.unbound.block.dungeon.PuzzleBlockEntity;
import me.welbevik.unbound.block.dungeon.TrapBlockEntity;
import me.welbevik.unbound.block.dungeon.TreasuryBlockEntity;
import me.welbevik.unbound.block.gate.GateBlockEntity;
import me.welbevik.unbound.block.machine.ChargingStationBlockEntity;
import me.welbevik.unbound.block.machine.RefineryBlockEntity;
import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.block.rocket.RocketPartBlockEntity;
import me.welbevik.unbound.block.telescope.TelescopeBlockEntity;
import me.welbevik.unbound.block.telescope.TelescopePartBlockEntity;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.energy.EntangledBlockEntity;
import me.welbevik.unbound.machine.energy.RelayBlockEntity;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * All block entity types in one place.
 */
public final class ModBlockEntities {

    private ModBlockEntities() {}

    /**
     * Declared before the maps and the static block, so it is initialized before any register call
     * uses it.
     */
    public static final Registrar<BlockEntityType<?>> BLOCK_ENTITIES =
            new Registrar<>(Registries.BLOCK_ENTITY_TYPE);

    /**
     * Filled in the static block with one entry per telescope tier, keyed by enum constant.
     */
    private static final Map<TelescopeTier, Supplier<BlockEntityType<TelescopeBlockEntity>>> TELESCOPES =
            new EnumMap<>(TelescopeTier.class);

    /**
     * Assigned in the static block and filled there with one entry per rocket tier.
     */
    private static final Map<RocketTier, Supplier<BlockEntityType<RocketBlockEntity>>> ROCKETS;

    public static final Supplier<BlockEntityType<RefineryBlockEntity>> REFINERY;
    public static final Supplier<BlockEntityType<ChargingStationBlockEntity>> CHARGING_STATION;
    public static final Supplier<BlockEntityType<DressingTableBlockEntity>> DRESSING_TABLE;
    public static final Supplier<BlockEntityType<RocketPartBlockEntity>> ROCKET_PART;
    public static final Supplier<BlockEntityType<TelescopePartBlockEntity>> TELESCOPE_PART;

    private static final Map<Kind, Supplier<BlockEntityType<DeviceBlockEntity>>> DEVICES;

    public static final Supplier<BlockEntityType<AirlockBlockEntity>> AIRLOCK;
    public static final Supplier<BlockEntityType<RelayBlockEntity>> RELAY;

    public static final Supplier<BlockEntityType<EntangledBlockEntity>> ENTANGLED;

    public static final Supplier<BlockEntityType<PuzzleBlockEntity>> PUZZLE;
    public static final Supplier<BlockEntityType<TreasuryBlockEntity>> TREASURY;
    public static final Supplier<BlockEntityType<TrapBlockEntity>> TRAP;
    public static final Supplier<BlockEntityType<AmbushBlockEntity>> AMBUSH;

    public static final Supplier<BlockEntityType<DeckConsoleBlockEntity>> DECK_CONSOLE;

    public static final Supplier<BlockEntityType<GateBlockEntity>> GATE;

    /**
     * Returns the supplier registered for that kind; because the static block covers every Kind
     * constant, any non-null kind has an entry once initialization finishes.
     */
    public static Supplier<BlockEntityType<DeviceBlockEntity>> device(Kind kind) { return DEVICES.get(kind); }

    public static Supplier<BlockEntityType<TelescopeBlockEntity>> telescope(TelescopeTier tier) {
        return TELESCOPES.get(tier);
    }

    public static Supplier<BlockEntityType<RocketBlockEntity>> rocket(RocketTier tier) {
        return ROCKETS.get(tier);
    }

    static {
        for (var tier : TelescopeTier.values()) {
            // Registry names come from ModBlocks.telescopeName, and each type accepts only the
            // single block ModBlocks holds for the same tier.
            TELESCOPES.put(tier, BLOCK_ENTITIES.register(ModBlocks.telescopeName(tier),
                    id -> new BlockEntityType<>(TelescopeBlockEntity::new,
                            Set.of(ModBlocks.telescope(tier).get()))));
        }
        // The rocket map is created here rather than at its declaration, and its types are named
        // by the tier's own id.
        ROCKETS = new EnumMap<>(RocketTier.class);
        for (var tier : RocketTier.values()) {
            ROCKETS.put(tier, BLOCK_ENTITIES.register(tier.id(),
                    id -> new BlockEntityType<>(RocketBlockEntity::new,
                            Set.of(ModBlocks.rocket(tier).get()))));
        }
        REFINERY = BLOCK_ENTITIES.register("refinery", id ->
                new BlockEntityType<>(RefineryBlockEntity::new, Set.of(ModBlocks.REFINERY.get())));
        CHARGING_STATION = BLOCK_ENTITIES.register("charging_station", id ->
                new BlockEntityType<>(ChargingStationBlockEntity::new, Set.of(ModBlocks.CHARGING_STATION.get())));
        DRESSING_TABLE = BLOCK_ENTITIES.register("dressing_table", id ->
                new BlockEntityType<>(DressingTableBlockEntity::new, Set.of(ModBlocks.DRESSING_TABLE.get())));
        ROCKET_PART = BLOCK_ENTITIES.register("rocket_part", id ->
                new BlockEntityType<>(RocketPartBlockEntity::new, Set.of(ModBlocks.ROCKET_PART.get())));
        TELESCOPE_PART = BLOCK_ENTITIES.register("telescope_part", id ->
                new BlockEntityType<>(TelescopePartBlockEntity::new, Set.of(ModBlocks.TELESCOPE_PART.get())));
        DEVICES = new EnumMap<>(Kind.class);
        for (var kind : Kind.values()) {
            // Each device type is named by the kind id and creates entities through that kind's
            // factory. Its valid blocks are every block listed for the kind, with duplicates
            // merged by the set collector and an empty list giving an empty set.
            DEVICES.put(kind, BLOCK_ENTITIES.register(kind.id(),
                    id -> new BlockEntityType<>((pos, state) -> kind.factory().create(pos, state),
                            ModBlocks.devices(kind).stream().map(Supplier::get).collect(Collectors.toUnmodifiableSet()))));
        }
        AIRLOCK = BLOCK_ENTITIES.register("airlock", id ->
                new BlockEntityType<>(AirlockBlockEntity::new, Set.of(ModBlocks.AIRLOCK_DOOR.get())));
        // One relay type serves five different blocks; Set.of throws if two of the suppliers
        // return the same block, so they must stay distinct.
        RELAY = BLOCK_ENTITIES.register("wire_relay", id -> new BlockEntityType<>(RelayBlockEntity::new,
                Set.of(ModBlocks.WIRE_POLE.get(), ModBlocks.RESONATOR.get(),
                        ModBlocks.WIRE_BUSHING.get(), ModBlocks.BEAM_MIRROR.get(),
                        ModBlocks.BEAM_PRISM.get())));
        ENTANGLED = BLOCK_ENTITIES.register("entangled_resonator", id ->
                new BlockEntityType<>(EntangledBlockEntity::new,
                        Set.of(ModBlocks.ENTANGLED_RESONATOR.get())));
        // Unlike the fixed sets, puzzle blocks come from a list that is turned into an
        // unmodifiable set, so the list may grow without changing this registration.
        PUZZLE = BLOCK_ENTITIES.register("puzzle", id -> new BlockEntityType<>(PuzzleBlockEntity::new,
                ModBlocks.puzzleBlocks().stream().map(Supplier::get)
                        .collect(Collectors.toUnmodifiableSet())));
        TREASURY = BLOCK_ENTITIES.register("dungeon_treasury", id ->
                new BlockEntityType<>(TreasuryBlockEntity::new,
                        Set.of(ModBlocks.DUNGEON_TREASURY.get())));
        TRAP = BLOCK_ENTITIES.register("dungeon_trap", id -> new BlockEntityType<>(TrapBlockEntity::new,
                Set.of(ModBlocks.GAS_VENT.get(), ModBlocks.BEAM_TRAP.get())));
        AMBUSH = BLOCK_ENTITIES.register("dungeon_ambush", id ->
                new BlockEntityType<>(AmbushBlockEntity::new,
                        Set.of(ModBlocks.AMBUSH_CORE.get())));
        // These calls run inside this initializer, after every type above is registered and before
        // the deck console and gate, in the order shown.
        ModYard.registerEntities();
        ModStations.registerEntities();
        ModOrbital.registerEntities();
        ModRadio.registerEntities();
        ModKuiper.registerEntities();
        ModLoom.registerEntities();
        ModEpilogue.registerEntities();
        ModScript.registerEntities();
        ModRingwrightKit.registerEntities();
        ModComfort.registerEntities();
        ModCrucible.registerEntities();
        // The deck console's valid block set is taken directly from ModDecks.consoles() rather
        // than built here.
        DECK_CONSOLE = BLOCK_ENTITIES.register("deck_console", id ->
                new BlockEntityType<>(DeckConsoleBlockEntity::new, ModDecks.consoles()));
        GATE = BLOCK_ENTITIES.register("gate", id ->
                new BlockEntityType<>(GateBlockEntity::new,
                        Set.of(ModBlocks.GATE_CORE.get())));
    }
}
