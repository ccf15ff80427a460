/*
 * Keeps one saved record per ship UUID in the overworld's data storage, holding owner, form,
 * class, modules, dimension, position, last-seen game time and a 99-slot item list that outlives
 * the entity. Living ship entities write into their record through update, which runs on a
 * staggered timer and again when the ship unloads into its chunk. Item access goes through hold,
 * which gives out one cached SimpleContainer per record; each setChanged on it copies all slots
 * back into the record and marks the data dirty. A killed ship loses its record and drops the
 * hold's contents, while forget and calm also clear the pending call and recall maps, which are
 * kept in memory only.
 */
package me.welbevik.unbound.space.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One record per hull, with its hold. The entry stays when the body unloads, so the hull
 * remains known while its chunk is not loaded.
 */
@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
public final class ShipRecords extends SavedData {
    /** How often a ticking body rewrites its record. */
    private static final int REFRESH = 100;

    /**
     * Mutable per-ship record: describe rewrites its fields in place, and items is the persisted
     * copy of the hold that the codec writes.
     */
    public static final class Entry {
        private final UUID ship;
        private @Nullable UUID owner;
        private String ownerName;
        private String form;
        private int shipClass;
        private List<String> modules;
        private ResourceKey<Level> dimension;
        private Vec3 pos;
        private long seen;
        /**
         * Fixed at 99 slots, the same count as ShipStats.MOST_HOLD that HoldContainer is sized to;
         * HoldContainer copies index for index between the two lists, so both sizes must stay
         * equal.
         */
        private final net.minecraft.core.NonNullList<ItemStack> items =
                net.minecraft.core.NonNullList.withSize(99, ItemStack.EMPTY);
        /**
         * Built lazily by hold and cached, so every caller shares one instance; it is not saved,
         * and holds compares against it by identity.
         */
        private @Nullable HoldContainer container;

        private Entry(UUID ship, Optional<UUID> owner, String ownerName, String form, int shipClass,
              List<String> modules, ResourceKey<Level> dimension, Vec3 pos, long seen,
              List<ItemStackWithSlot> items) {
            this.ship = ship;
            this.owner = owner.orElse(null);
            this.ownerName = ownerName;
            this.form = form;
            this.shipClass = shipClass;
            this.modules = List.copyOf(modules);
            this.dimension = dimension;
            this.pos = pos;
            this.seen = seen;
            // Saved slots outside 0 to 98 are skipped instead of throwing, and slots not listed
            // stay EMPTY.
            for (ItemStackWithSlot entry : items) {
                if (entry.isValidInContainer(this.items.size())) {
                    this.items.set(entry.slot(), entry.stack());
                }
            }
        }

        /**
         * Only ship, form, dimension and pos are required; a missing owner decodes to null,
         * owner_name to an empty string, class to 0, modules and hold to empty lists, and seen to
         * 0.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("ship").forGetter(e -> e.ship),
                UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(e -> Optional.ofNullable(e.owner)),
                Codec.STRING.optionalFieldOf("owner_name", "").forGetter(e -> e.ownerName),
                Codec.STRING.fieldOf("form").forGetter(e -> e.form),
                Codec.INT.optionalFieldOf("class", 0).forGetter(e -> e.shipClass),
                Codec.STRING.listOf().optionalFieldOf("modules", List.of()).forGetter(e -> e.modules),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(e -> e.dimension),
                Vec3.CODEC.fieldOf("pos").forGetter(e -> e.pos),
                Codec.LONG.optionalFieldOf("seen", 0L).forGetter(e -> e.seen),
                ItemStackWithSlot.CODEC.listOf().optionalFieldOf("hold", List.of()).forGetter(Entry::stacks)
        ).apply(i, Entry::new));

        /**
         * Sparse form of the hold for saving: only non-empty slots, each tagged with its index, so
         * a hold with a single stack in slot 5 yields one element with slot 5.
         */
        private List<ItemStackWithSlot> stacks() {
            List<ItemStackWithSlot> out = new java.util.ArrayList<>();
            for (int slot = 0; slot < items.size(); slot++) {
                if (!items.get(slot).isEmpty()) {
                    out.add(new ItemStackWithSlot(slot, items.get(slot)));
                }
            }
            return out;
        }

        public UUID ship() {
            return ship;
        }

        public @Nullable UUID owner() {
            return owner;
        }

        public String ownerName() {
            return ownerName;
        }

        public String form() {
            return form;
        }

        public int shipClass() {
            return shipClass;
        }

        public List<String> modules() {
            return modules;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public Vec3 pos() {
            return pos;
        }

        public long seen() {
            return seen;
        }
    }

    /**
     * Saves the entries as a list under "ships"; loading keys them by ship UUID again, so if a
     * UUID appears twice the later entry wins.
     */
    private static final Codec<ShipRecords> CODEC = Entry.CODEC.listOf().fieldOf("ships").codec()
            .xmap(ShipRecords::new, records -> new java.util.ArrayList<>(records.entries.values()));

    /**
     * When nothing is stored yet, the no-argument constructor supplies an empty table.
     */
    private static final SavedDataType<ShipRecords> TYPE = new SavedDataType<>(
            ModCommon.id("ships"),
            ShipRecords::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Insertion order decides the order in which in, ownedBy and saving return entries.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /** Open calls and recalls; kept in memory only, not saved. */
    final Map<UUID, ShipCall.Pending> calls = new HashMap<>();
    final Map<UUID, ShipCall.Recall> recalls = new HashMap<>();

    private ShipRecords() {
    }

    private ShipRecords(List<Entry> loaded) {
        for (Entry entry : loaded) {
            entries.put(entry.ship, entry);
        }
    }

    /**
     * Always taken from the overworld, so one table serves ships in every dimension.
     */
    public static ShipRecords of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable Entry get(UUID ship) {
        return entries.get(ship);
    }

    /**
     * Uses the stored dimension, which is only as current as the last update or describe.
     */
    public List<Entry> in(ResourceKey<Level> dimension) {
        return entries.values().stream().filter(e -> dimension.equals(e.dimension)).toList();
    }

    public List<Entry> ownedBy(UUID player) {
        // Entries with a null owner never match, because player.equals(null) is false.
        return entries.values().stream().filter(e -> player.equals(e.owner)).toList();
    }

    /** The hull's hold; creates a blank record if none exists yet. */
    public static Container hold(MinecraftServer server, UUID ship) {
        ShipRecords records = of(server);
        Entry entry = records.entries.get(ship);
        // A placeholder with an empty form at overworld zero lets the hold be used before any body
        // has described it; the empty form later tells hold(ShipEntity) to fill it in.
        if (entry == null) {
            entry = new Entry(ship, Optional.empty(), "", "", 0, List.of(),
                    Level.OVERWORLD, Vec3.ZERO, 0, List.of());
            records.entries.put(ship, entry);
            records.setDirty();
        }
        // The container is cached on the entry, so edits made through any caller's reference land
        // in the same items.
        if (entry.container == null) {
            entry.container = new HoldContainer(records, entry);
        }
        return entry.container;
    }

    /** Does this container belong to this hull, or is it a stale one? */
    public static boolean holds(MinecraftServer server, UUID ship, Container container) {
        Entry entry = of(server).entries.get(ship);
        // A container taken before the record was forgotten and recreated no longer matches, since
        // the new entry gets a new container.
        return entry != null && entry.container == container;
    }

    /** The ship's hold, filling in a blank record from the living body. */
    public static Container hold(ShipEntity ship) {
        ServerLevel level = (ServerLevel) ship.level();
        Container hold = hold(level.getServer(), ship.getUUID());
        ShipRecords records = of(level.getServer());
        Entry entry = records.entries.get(ship.getUUID());
        // An empty form marks the placeholder made above; records that are already described are
        // left to update.
        if (entry != null && entry.form.isEmpty()) {
            describe(entry, ship, level);
            records.setDirty();
        }
        return hold;
    }

    /** Copies the body's owner, form, class, modules and position into the record. */
    private static void describe(Entry entry, ShipEntity ship, ServerLevel level) {
        // Sets no dirty flag itself; each caller calls setDirty afterwards.
        ShipKit kit = ship.kit();
        entry.owner = kit.owner();
        entry.ownerName = kit.ownerName();
        entry.form = ship.base().id();
        entry.shipClass = kit.shipClass();
        entry.modules = kit.moduleIds();
        entry.dimension = level.dimension();
        entry.pos = ship.position();
        entry.seen = level.getGameTime();
    }

    /**
     * Puts a stack into the hull's hold: merge into matching stacks first, then fill empty
     * slots. Only the slots the form opens are used, not the {@value ShipStats#MOST_HOLD}
     * underneath.
     *
     * <p>Returns what did not fit.
     */
    public static ItemStack store(ShipEntity ship, ItemStack stack) {
        Container hold = hold(ship);
        // Never scans beyond the slots the form opens: with 12 open slots in the 99-slot
        // container, only slots 0 to 11 are used.
        int open = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
        ItemStack rest = stack.copy();
        // Pass 0 tops up matching stacks and pass 1 fills empty slots, so merging is always tried
        // first; both loops stop once nothing is left.
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int slot = 0; slot < open && !rest.isEmpty(); slot++) {
                ItemStack existing = hold.getItem(slot);
                if (pass == 0 && !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, rest)) {
                    // Example: existing 60 with max 64 and rest 10 gives room 4, leaving existing
                    // at 64 and rest at 6.
                    int room = Math.min(rest.getCount(), existing.getMaxStackSize() - existing.getCount());
                    if (room > 0) {
                        existing.grow(room);
                        rest.shrink(room);
                    }
                } else if (pass == 1 && existing.isEmpty()) {
                    // At most one max-size stack per empty slot: 100 items with max 64 put 64 into
                    // the first empty slot and 36 into the next.
                    hold.setItem(slot, rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
                }
            }
        }
        // Only when something moved; on the HoldContainer this copies the slots into the record
        // and dirties the data.
        if (rest.getCount() != stack.getCount()) {
            hold.setChanged();
        }
        // The leftover comes from a copy, so the caller's stack is left unchanged.
        return rest;
    }

    /** Cancels any pending call or recall for the ship. */
    public static void calm(MinecraftServer server, UUID ship) {
        // No setDirty, because calls and recalls are not saved.
        ShipRecords records = of(server);
        records.calls.remove(ship);
        records.recalls.remove(ship);
    }

    /**
     * Refreshes the record every {@link #REFRESH} ticks, or at once when forced; unowned ships
     * still being assembled are skipped.
     */
    public static void update(ShipEntity ship, boolean force) {
        if (!(ship.level() instanceof ServerLevel level)) {
            return;
        }
        // Ships that are still being assembled and have no owner get no record.
        if (ship.kit().assemblyTicks() > 0 && ship.kit().owner() == null) {
            return;
        }
        // Adding the entity id staggers refreshes across ships: with id 7, the refresh runs when
        // tickCount is 93, 193, 293 and so on.
        if (!force && (ship.tickCount + ship.getId()) % REFRESH != 0) {
            return;
        }
        ShipRecords records = of(level.getServer());
        Entry entry = records.entries.get(ship.getUUID());
        ShipKit kit = ship.kit();
        // A new record starts with an empty hold; describe then writes the same current values
        // again.
        if (entry == null) {
            entry = new Entry(ship.getUUID(), Optional.ofNullable(kit.owner()), kit.ownerName(),
                    ship.base().id(), kit.shipClass(), kit.moduleIds(), level.dimension(),
                    ship.position(), level.getGameTime(), List.of());
            records.entries.put(ship.getUUID(), entry);
        }
        describe(entry, ship, level);
        records.setDirty();
    }

    public static void forget(MinecraftServer server, UUID ship) {
        ShipRecords records = of(server);
        // Only a record that actually existed marks the data dirty; the in-memory calls and
        // recalls are cleared either way.
        if (records.entries.remove(ship) != null) {
            records.setDirty();
        }
        records.calls.remove(ship);
        records.recalls.remove(ship);
    }

    public static void removed(ShipEntity ship, Entity.RemovalReason reason) {
        // Unloading forces a refresh so the record keeps the ship's last position and dimension.
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK && ship.level() instanceof ServerLevel) {
            update(ship, true);
            return;
        }
        // Every other reason except KILLED, or any client-side removal, leaves the record
        // untouched.
        if (reason != Entity.RemovalReason.KILLED || !(ship.level() instanceof ServerLevel level)) {
            return;
        }
        // Killed: drop the hold's contents and forget the record.
        ShipRecords records = of(level.getServer());
        Entry entry = records.entries.remove(ship.getUUID());
        if (entry != null) {
            // Drops from the record's persisted items, half a block above the ship's position.
            for (ItemStack stack : entry.items) {
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, ship.getX(), ship.getY() + 0.5, ship.getZ(), stack);
                }
            }
            records.setDirty();
        }
        // Reached for every server-side kill, even when no record existed.
        ModCommon.LOGGER.debug("Ship {} {} is gone for good", ship.base().id(), ship.getUUID());
    }

    /**
     * Slot replacements made in this container reach the record's items only through setChanged,
     * which copies every slot.
     */
    private static final class HoldContainer extends SimpleContainer {
        private final ShipRecords records;
        private final net.minecraft.core.NonNullList<ItemStack> entryItems;

        private HoldContainer(ShipRecords records, Entry entry) {
            // Sized by MOST_HOLD and seeded from the entry's items.
            super(ShipStats.MOST_HOLD);
            this.records = records;
            this.entryItems = entry.items;
            for (int index = 0; index < entry.items.size(); index++) {
                getItems().set(index, entry.items.get(index));
            }
        }

        @Override
        public void setChanged() {
            super.setChanged();
            for (int index = 0; index < getContainerSize(); index++) {
                entryItems.set(index, getItem(index));
            }
            records.setDirty();
        }
    }
}
