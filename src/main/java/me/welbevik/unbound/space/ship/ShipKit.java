/*
 * Holds one ship kit's state and keeps three views of it in step: a saved form through save and
 * load, a client text through sync and read, and a derived ship form through form(). Most setters
 * and the module container's change hook raise a shared dirty flag, which takeDirty reports and
 * clears so a caller can decide when to resend sync(). Fuel is saved but not part of the sync
 * text, so setFuel leaves the flag alone. Many package-level fields hold runtime state that
 * neither save nor sync writes.
 */
package me.welbevik.unbound.space.ship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.rescue.Rescue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The state of one ship kit: its class, fuel and owner, the module rack,
 * cargo, an in-progress drydock (assembly/dismantle window) and the beam
 * state. Synced to clients as "|"-delimited text.
 */
public final class ShipKit {

    public static final int GENERAL = 7;
    public static final int WEAPONS = 2;
    /** Number of module slots. */
    public static final int MODULES = 9;

    /** The ship class and copies of the module stacks at one moment. */
    public record Snapshot(int shipClass, List<ItemStack> modules) {}

    /** Copies the current class and module stacks. */
    public Snapshot snapshot() {
        // Each stack is copied, and List.copyOf makes the list unmodifiable, so later edits to the
        // container do not reach a snapshot already taken.
        List<ItemStack> items = new ArrayList<>(MODULES);
        for (int i = 0; i < MODULES; i++) items.add(modules.getItem(i).copy());
        return new Snapshot(shipClass, List.copyOf(items));
    }

    private int shipClass;
    /**
     * The anonymous subclass runs refreshModules on each setChanged, so moduleIds follows the
     * container's contents and every module edit marks the kit dirty.
     */
    private final SimpleContainer modules = new SimpleContainer(MODULES) {
        @Override public void setChanged() { super.setChanged(); refreshModules(); }
    };
    /**
     * Starts as nine empty strings; refreshModules or read replace it with a new immutable list
     * rather than editing it.
     */
    private List<String> moduleIds = Collections.nCopies(MODULES, "");
    /**
     * Fuel is absent from sync(); sentFuel is the separate record of what the client last got.
     */
    private float fuel;
    private boolean wrecked;
    private @Nullable UUID owner;
    private String ownerName = "";
    private long assemblyStart;
    private int assemblyTicks;
    private boolean dismantling;
    /** Who started the dismantle and its yard; saved only while a window runs. */
    @Nullable UUID dismantler;
    @Nullable BlockPos dismantleYard;
    boolean charged;

    int hitPause;
    long rammedAt = Long.MIN_VALUE;
    final float[] speeds = new float[10];
    Vec3 heading = Vec3.ZERO;
    float ramClaimed;
    float ramKnown;
    int ramCuts;
    long coverAt = Long.MIN_VALUE / 2;
    float coverLast;
    float processing;
    /** The fuel last sent to the client; -1 when none has been sent. */
    float sentFuel = -1f;
    /** The queued flight, if any. */
    ShipCall.@Nullable Flight call;

    private boolean beaming;
    @Nullable BlockPos beamTarget;
    float beamProgress;
    boolean holdFullTold;
    private int holdFill;
    private int combat;
    private int cargoShips;
    private int cargoSlots;
    /**
     * An empty string means no rescue; form() treats a value starting with "T" as a carried
     * rescue.
     */
    private String rescue = "";
    /** The live rescue capture; not saved. */
    public Rescue.@Nullable Capture capture;
    /** Memo for form(): the burdened form, keyed on the unburdened form's
     *  identity plus the cargo it was applied for. */
    private @Nullable ShipForm burdenFrom;
    /**
     * With burdenFrom still null, the first form() call that needs burdening always computes.
     */
    private int burdenKey = -1;
    private @Nullable ShipForm burdenTo;
    /**
     * True from the start, so the first takeDirty on a new kit reports a change.
     */
    private boolean dirty = true;

    public int shipClass() {
        return shipClass;
    }

    /** The letter of this kit's ship class. */
    public String classLetter() {
        return ShipCatalog.shipClass(shipClass).letter();
    }

    public List<String> moduleIds() {
        return moduleIds;
    }

    public float fuel() {
        return fuel;
    }

    public boolean wrecked() {
        return wrecked;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public boolean beaming() {
        return beaming;
    }

    public int holdFill() {
        return holdFill;
    }

    public void setHoldFill(int slots) {
        // Returning early on an equal value keeps takeDirty from reporting changes that did not
        // happen; the other guarded setters follow the same pattern.
        if (holdFill == slots) return;
        holdFill = slots;
        dirty = true;
    }

    public int combat() {
        return combat;
    }

    public void setCombat(int mounts) {
        if (combat == mounts) return;
        combat = mounts;
        dirty = true;
    }

    public int cargoShips() {
        return cargoShips;
    }

    public int cargoSlots() {
        return cargoSlots;
    }

    public void setCargo(int ships, int slots) {
        if (cargoShips == ships && cargoSlots == slots) return;
        cargoShips = ships;
        cargoSlots = slots;
        dirty = true;
    }

    public String rescue() {
        return rescue;
    }

    public void setRescue(String id) {
        if (rescue.equals(id)) return;
        rescue = id;
        dirty = true;
    }

    public void setBeaming(boolean value) {
        if (beaming == value) return;
        beaming = value;
        dirty = true;
    }

    public String ownerName() {
        return ownerName;
    }

    /** The design with this kit's class and modules applied, then burdened by
     *  cargo or a rescue tagged "T". The burdened result is memoized. */
    public ShipForm form(ShipForm design) {
        // The class and module step runs on every call; only the burden step below is memoized.
        ShipForm built = ShipStats.of(design, shipClass, moduleIds);
        boolean carrying = rescue.startsWith("T");
        // An empty cargo and no carried rescue skip burdening entirely and leave the memo
        // untouched.
        if (cargoShips == 0 && !carrying) return built;
        // Packs the burden inputs into one int, for example 2 ships, 5 slots and carrying gives
        // 2*4096 + 10 + 1 = 8203. Keys stay distinct while cargoSlots is below 2048.
        int key = cargoShips * 4096 + cargoSlots * 2 + (carrying ? 1 : 0);
        // The built form is compared by identity, so an equal but freshly made form from
        // ShipStats.of still triggers a recompute.
        if (built != burdenFrom || key != burdenKey) {
            burdenTo = ShipStats.burdened(built, cargoShips, cargoSlots, carrying);
            burdenFrom = built;
            burdenKey = key;
        }
        return burdenTo;
    }

    public boolean assembling(long now) {
        // The window covers ticks from assemblyStart up to but not including assemblyStart +
        // assemblyTicks.
        return assemblyTicks > 0 && now < assemblyStart + assemblyTicks;
    }

    public boolean dismantling() {
        return dismantling;
    }

    /** Drydock progress 0..1 at the given time (1 when idle). Dismantling
     *  runs the progress backwards. */
    public float assembly(long now, float partialTick) {
        if (assemblyTicks <= 0) return 1f;
        // Example: start 100, 40 ticks, now 120, partialTick 0.5 gives 20.5 / 40 = 0.5125, or
        // 0.4875 while dismantling. Values outside the window are clamped to 0 or 1.
        float progress = (now - assemblyStart + partialTick) / assemblyTicks;
        progress = Math.min(1f, Math.max(0f, progress));
        return dismantling ? 1f - progress : progress;
    }

    public long assemblyStart() {
        return assemblyStart;
    }

    public int assemblyTicks() {
        return assemblyTicks;
    }

    public SimpleContainer modules() {
        return modules;
    }

    public void setShipClass(int ship) {
        // Clamps to a valid index into ShipCatalog.CLASSES, so -3 becomes 0.
        shipClass = Math.max(0, Math.min(ShipCatalog.CLASSES.size() - 1, ship));
        dirty = true;
    }

    public void setFuel(float value) {
        fuel = Math.max(0f, value);
    }

    public void setWrecked(boolean value) {
        wrecked = value;
        dirty = true;
    }

    public void setOwner(@Nullable UUID uuid, String name) {
        owner = uuid;
        // A null name is stored as an empty string, so sync and save always get a string.
        ownerName = name == null ? "" : name;
        dirty = true;
    }

    /** Begin a drydock build window. */
    public void startAssembly(long startTick, int totalTicks) {
        assemblyStart = startTick;
        assemblyTicks = totalTicks;
        dirty = true;
    }

    /** Close the build or dismantle window. */
    public void finishAssembly() {
        // assemblyStart is kept, but zero ticks make assembling false and assembly() return 1.
        assemblyTicks = 0;
        dismantling = false;
        dirty = true;
    }

    /** Begin a dismantle window; its progress runs backwards. */
    public void startDismantle(long startTick, int totalTicks) {
        assemblyStart = startTick;
        assemblyTicks = totalTicks;
        dismantling = true;
        dirty = true;
    }

    private void refreshModules() {
        List<String> ids = new ArrayList<>(MODULES);
        for (int i = 0; i < MODULES; i++) {
            ItemStack stack = modules.getItem(i);
            // Only the item's registry path is kept, without its namespace; an empty slot gives an
            // empty string.
            ids.add(stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        }
        moduleIds = List.copyOf(ids);
        dirty = true;
    }

    /** Whether a synced value changed since the last call; clears the flag. */
    public boolean takeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /** The client sync text: "class|moduleIds,..|wrecked|owner|name|start|ticks|beaming|dismantling|holdFill|combat|cargoShips,cargoSlots|rescue". */
    public String sync() {
        // Field order must match the indices read() uses. Bars are stripped from the name and the
        // rescue id, and a null owner is written as an empty field, so no field can shift its
        // neighbours.
        return shipClass + "|" + String.join(",", moduleIds) + "|"
                + (wrecked ? 1 : 0) + "|" + (owner == null ? "" : owner) + "|"
                + ownerName.replace("|", "") + "|" + assemblyStart + "|" + assemblyTicks
                + "|" + (beaming ? 1 : 0) + "|" + (dismantling ? 1 : 0)
                + "|" + holdFill + "|" + combat
                + "|" + cargoShips + "," + cargoSlots
                + "|" + rescue.replace("|", "");
    }

    /** Parse a synced text into this kit. */
    public void read(String text) {
        // A limit of -1 keeps trailing empty fields such as a blank rescue. Text with fewer than
        // seven fields is ignored, and the kit stays unchanged.
        String[] parts = text.split("\\|", -1);
        if (parts.length < 7) return;
        shipClass = Integer.parseInt(parts[0]);
        String[] ids = parts[1].split(",", -1);
        List<String> list = new ArrayList<>(MODULES);
        // Pads or truncates the id list to exactly MODULES entries whatever count arrived.
        for (int i = 0; i < MODULES; i++) list.add(i < ids.length ? ids[i] : "");
        moduleIds = List.copyOf(list);
        wrecked = parts[2].equals("1");
        owner = parts[3].isEmpty() ? null : UUID.fromString(parts[3]);
        ownerName = parts[4];
        assemblyStart = Long.parseLong(parts[5]);
        assemblyTicks = Integer.parseInt(parts[6]);
        // Fields from index 7 on are optional and fall back to false, 0 or empty when absent.
        beaming = parts.length > 7 && parts[7].equals("1");
        dismantling = parts.length > 8 && parts[8].equals("1");
        holdFill = parts.length > 9 && !parts[9].isEmpty() ? Integer.parseInt(parts[9]) : 0;
        combat = parts.length > 10 && !parts[10].isEmpty() ? Integer.parseInt(parts[10]) : 0;
        // The cargo field needs exactly two comma parts; any other count sets both values to 0.
        String[] cargo = parts.length > 11 ? parts[11].split(",") : new String[0];
        cargoShips = cargo.length == 2 ? Integer.parseInt(cargo[0]) : 0;
        cargoSlots = cargo.length == 2 ? Integer.parseInt(cargo[1]) : 0;
        rescue = parts.length > 12 ? parts[12] : "";
    }

    public void save(ValueOutput output) {
        ValueOutput kit = output.child("kit");
        kit.putInt("class", shipClass);
        kit.putFloat("fuel", fuel);
        kit.putBoolean("wrecked", wrecked);
        kit.putBoolean("charged", charged);
        // Cargo is written only when there are ships; load then reads 0 for both, so slots without
        // ships are not kept.
        if (cargoShips > 0) {
            kit.putInt("cargo_ships", cargoShips);
            kit.putInt("cargo_slots", cargoSlots);
        }
        if (owner != null) {
            kit.putString("owner", owner.toString());
            kit.putString("owner_name", ownerName);
        }
        // Window data, including the dismantler and the yard, is written only while a build or
        // dismantle window is open.
        if (assemblyTicks > 0) {
            kit.putLong("assembly_start", assemblyStart);
            kit.putInt("assembly_ticks", assemblyTicks);
            kit.putBoolean("dismantling", dismantling);
            if (dismantler != null) kit.putString("dismantler", dismantler.toString());
            if (dismantleYard != null) kit.putLong("dismantle_yard", dismantleYard.asLong());
        }
        ContainerHelper.saveAllItems(kit.child("modules"), modules.getItems());
    }

    public void load(ValueInput input) {
        ValueInput kit = input.childOrEmpty("kit");
        shipClass = kit.getIntOr("class", 0);
        fuel = kit.getFloatOr("fuel", 0f);
        wrecked = kit.getBooleanOr("wrecked", false);
        charged = kit.getBooleanOr("charged", false);
        cargoShips = kit.getIntOr("cargo_ships", 0);
        cargoSlots = kit.getIntOr("cargo_slots", 0);
        String ownerId = kit.getStringOr("owner", "");
        owner = ownerId.isEmpty() ? null : UUID.fromString(ownerId);
        ownerName = kit.getStringOr("owner_name", "");
        assemblyStart = kit.getLongOr("assembly_start", 0L);
        assemblyTicks = kit.getIntOr("assembly_ticks", 0);
        // The dismantle flag is restored only when an open window was saved.
        dismantling = assemblyTicks > 0 && kit.getBooleanOr("dismantling", false);
        String dismantlerId = kit.getStringOr("dismantler", "");
        dismantler = dismantlerId.isEmpty() ? null : UUID.fromString(dismantlerId);
        // Long.MIN_VALUE marks a missing yard, so BlockPos.of is called only on a stored value.
        long yard = kit.getLongOr("dismantle_yard", Long.MIN_VALUE);
        dismantleYard = yard == Long.MIN_VALUE ? null : BlockPos.of(yard);
        // Clearing first means slots absent from the saved list end up empty instead of keeping
        // old stacks; loadAllItems fills the items list directly, so refreshModules is called
        // after it to rebuild the ids.
        modules.clearContent();
        ContainerHelper.loadAllItems(kit.childOrEmpty("modules"), modules.getItems());
        refreshModules();
        // Resetting to -1 marks the fuel as never sent, so the loaded value is treated as new.
        sentFuel = -1;
    }

    /** The form's hold, capped at 99. */
    public static int openHold(ShipForm stats) {
        return Math.min(99, stats.hold());
    }

    /** The form's slots, capped at 7. */
    public static int openSlots(ShipForm stats) {
        return Math.min(7, stats.slots());
    }

    /** The sync text of a blank kit. */
    public static String empty() {
        // A fresh kit syncs as "0|,,,,,,,,|0|||0|0|0|0|0|0|0,0|", with nine empty module ids and
        // an empty owner, name and rescue.
        return new ShipKit().sync();
    }
}
