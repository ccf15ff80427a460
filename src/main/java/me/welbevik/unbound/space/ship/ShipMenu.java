package me.welbevik.unbound.space.ship;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.item.ShipItem;
import me.welbevik.unbound.menu.RuledSlot;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.rescue.Salvages;
import me.welbevik.unbound.space.stellar.StarDrive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The ship menu: module and weapon slots, the hold, and the fuel and repair slots.
 *  Opened either for a ship entity, or for the hold of a recorded ship alone. */
public final class ShipMenu extends AbstractContainerMenu {

    public static final int MODULES = 0,              // 0..8
                             HOLD = 9;                 // 9..107
    public static final int FUEL_SLOT = 108,
                             REPAIR_SLOT = 109,
                             PLAYER = 110;
    // The values travel as a ContainerData, two shorts a value.
    public static final int FORM = 0, CLASS = 1, FUEL = 2, TANK = 3, HULL = 4, HULL_MAX = 5, WRECKED = 6,
                             SLOTS = 7, WEAPONS = 8, HOLD_OPEN = 9, ENTITY = 10, MODE = 11;
    private static final int VALUES = 12;

    private final Container modules;
    private final Container hold;
    private final SimpleContainer service = new SimpleContainer(2); // the fuel slot and the repair slot
    private final ContainerData data;

    private final @Nullable ShipEntity ship;
    /** Where a hold without a ship was opened; walking away from it closes the menu. */
    private @Nullable BlockPos anchor;
    private int serviceDelay;

    /** The ship whose hold this menu shows. */
    private @Nullable UUID shipId;

    public ShipMenu(MenuType<?> type, int containerId, Inventory inventory) {
        // This constructor builds the client side of the menu. The containers must be sized 9 and
        // 99 so that the slot indices match the server's, and the values are filled in only by the
        // sync.
        this(type, containerId, inventory, new SimpleContainer(9), new SimpleContainer(99),
            new SimpleContainerData(VALUES * 2), null);
    }

    private ShipMenu(MenuType<?> type, int containerId, Inventory inventory, Container modules, Container hold,
                     ContainerData data, @Nullable ShipEntity ship) {
        super(type, containerId);
        this.modules = modules;
        this.hold = hold;
        this.data = data;
        this.ship = ship;
        // The slots must be added in this order, because the index constants and quickMoveStack
        // depend on it. Modules take 0..8, the hold 9..107, fuel 108, repair 109, and the player
        // inventory starts at 110.
        for (int i = 0; i < 9; i++) addSlot(new ModuleSlot(i));
        for (int i = 0; i < 99; i++) addSlot(new HoldSlot(i));
        addSlot(new ServiceSlot(0));
        addSlot(new ServiceSlot(1));
        addStandardInventorySlots(inventory, 0, 0);
        addDataSlots(data);
    }

    /** Opens the full menu for a ship entity. */
    public static void open(ServerPlayer player, ShipEntity ship) {
        Component title = Component.translatable("item.unbound." + ship.base().item());
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> {
            ShipMenu menu = new ShipMenu(ModMenus.SHIP.get(), id, inventory,
                ship.kit().modules(), ShipRecords.hold(ship), new Halves(ship), ship);
            menu.shipId = ship.getUUID();
            // This stays the all-zero id on the client, where serve never runs.
            menu.ownerOfWindow = opener.getUUID();
            return menu;
        }, title));
        player.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(),
            ModSounds.of("act.ship.hatch"), SoundSource.NEUTRAL, 0.6f, 1.4f);
        // The menu is shown only if openMenu actually replaced the player's open menu.
        if (player.containerMenu instanceof ShipMenu menu) Rescue.showHold(player, menu, ship.getUUID());
    }

    /** Opens only the hold of a recorded ship, with no modules to change. */
    public static void openHold(ServerPlayer player, UUID id, @Nullable BlockPos anchor) {
        ShipRecords.Entry entry = ShipRecords.of(player.level().getServer()).get(id);
        ShipForm stats = entry == null ? null : ShipCatalog.form(entry.form());
        Component title = stats == null ? Component.translatable("gui.unbound.ship.hold_title")
            : Component.translatable("gui.unbound.ship.hold_of",
                Component.translatable("item.unbound." + stats.item()));
        Container hold = ShipRecords.hold(player.level().getServer(), id);
        player.openMenu(new SimpleMenuProvider((windowId, inventory, opener) -> {
            ShipMenu menu = new ShipMenu(ModMenus.SHIP.get(), windowId, inventory,
                new SimpleContainer(9), hold,
                new RecordHalves(entry, Salvages.cargoSlots(player.level().getServer(), id)), null);
            menu.anchor = anchor;
            menu.shipId = id;
            menu.ownerOfWindow = opener.getUUID();
            return menu;
        }, title));
        if (player.containerMenu instanceof ShipMenu menu) Rescue.showHold(player, menu, id);
    }

    /** Whether this menu shows only the hold. */
    public boolean holdOnly() {
        return value(MODE) == 1;
    }

    /** A value read back — the ContainerData ships them as two shorts. */
    public int value(int what) {
        if (what < 0 || what >= VALUES) return 0;
        // Each value arrives as two sign-extended shorts, so the low half is masked to 16 bits and
        // the high half keeps its sign. For -1 both halves read -1, giving 0xffff | 0xffff0000 =
        // -1. For 70000 the halves read 4464 and 1, giving 4464 + 65536.
        return (data.get(what * 2) & 0xffff) | (data.get(what * 2 + 1) << 16);
    }

    /** The base form, read from the synced values. */
    public @Nullable ShipForm base() {
        int index = value(FORM);
        return index >= 0 && index < ShipCatalog.FORMS.size() ? ShipCatalog.FORMS.get(index) : null;
    }

    /** The form with the modules now in the slots applied. */
    public @Nullable ShipForm form() {
        ShipForm base = base();
        if (base == null) return null;
        List<String> fitted = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            ItemStack stack = modules.getItem(i);
            fitted.add(stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        }
        return ShipStats.of(base, value(CLASS), fitted);
    }

    public @Nullable ShipEntity ship() {
        return ship;
    }

    /** The ship behind this menu, if any. */
    public @Nullable UUID shipId() {
        return shipId;
    }

    @Override
    public boolean stillValid(Player player) {
        // The hold must still be the one recorded for this ship.
        if (shipId != null && !player.level().isClientSide()
                && !ShipRecords.holds(player.level().getServer(), shipId, hold))
            return false;
        if (anchor != null) {
            // Close the hold once the player walks away from where it was opened.
            return player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5) < 64;
        }
        if (ship == null) return true;
        return ship.isAlive()
            && ShipUpkeep.mayPilot(ship, player)
            && (player.getVehicle() == ship || player.distanceToSqr(ship) < 100);
    }

    @Override
    public void broadcastChanges() {
        if (ship != null && ship.level() instanceof ServerLevel level) serve(level);
        super.broadcastChanges();
    }

    // Feeds the fuel and repair slots into the ship, with a short pause after each step.
    private void serve(ServerLevel level) {
        // broadcastChanges calls this repeatedly while the window is open. After each fuel or
        // repair step, the next 4 calls do nothing.
        if (serviceDelay > 0) { serviceDelay--; return; }
        // Only the player who opened the window is served.
        Player owner = level.getPlayerByUUID(ownerOfWindow);
        if (owner == null) return;
        // One fuel item a step, as long as it fits in the tank.
        ItemStack fuelStack = service.getItem(0);
        if (!fuelStack.isEmpty() && ShipUpkeep.fuelIn(ship, fuelStack) > 0) {
            ShipKit kit = ship.kit();
            float cap = ship.form().tank() * 1000f;
            int gives = ShipUpkeep.fuelIn(ship, fuelStack);
            // Fuel counts in thousandths of the tank, so a tank of 2 holds 2000. An item that
            // would overflow the tank is left in the slot untouched. The 0.001 absorbs float error
            // when the tank is filled exactly.
            if (kit.fuel() + gives <= cap + 0.001f) {
                kit.setFuel(kit.fuel() + gives);
                // The emptied item is taken before shrink, because shrinking the last item leaves
                // an empty stack. When the last item is used, the emptied item replaces it in the
                // slot. Otherwise it goes to the owner's inventory, or drops at them when that is
                // full.
                ItemStack emptied = ShipUpkeep.emptied(fuelStack);
                fuelStack.shrink(1);
                if (fuelStack.isEmpty()) service.setItem(0, emptied);
                else if (!owner.getInventory().add(emptied)) owner.spawnAtLocation(level, emptied);
                ship.syncKit(true);
                level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                    ModSounds.of("act.ship.refuel"), SoundSource.NEUTRAL, 0.6f, 1.3f);
                serviceDelay = 4;
            }
        }
        // The repair slot.
        ItemStack part = service.getItem(1);
        if (!part.isEmpty() && ShipUpkeep.repairs(ship, part)) {
            ShipUpkeep.repair(ship, owner, part);
            // The service container is marked changed so the slot is sent again after the repair.
            service.setChanged();
            serviceDelay = 4;
        }
    }

    /** The player who opened this window. */
    private UUID ownerOfWindow = new UUID(0, 0);

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The fuel and repair slots exist only in a ship's menu, so their items go back to the
        // player on closing. A hold-only menu refuses them, so it has nothing to return.
        if (ship != null) clearContainer(player, service);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack backup = stack.copy();
        if (index < PLAYER) {
            // Menu items go to the player inventory, filled from the end.
            if (!moveItemStackTo(stack, PLAYER, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Player items try the module slots, then fuel, then repair, then the hold. Every
            // range ends before its upper bound.
            if (!moveItemStackTo(stack, MODULES, HOLD, false)
             && !moveItemStackTo(stack, FUEL_SLOT, REPAIR_SLOT, false)
             && !moveItemStackTo(stack, REPAIR_SLOT, PLAYER, false)
             && !moveItemStackTo(stack, HOLD, FUEL_SLOT, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return backup;
    }

    @Override
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        return RuledSlot.move(slots, stack, start, end, reverse);
    }

    /** @return the letter of the first class that opens the given module slot, or "—" when
     *  no class opens it */
    public Component nextClass(int module) {
        ShipForm base = base();
        if (base == null) return Component.literal("?");
        for (int letter = 0; letter < ShipCatalog.CLASSES.size(); letter++)
            if (base.slots() + ShipCatalog.CLASSES.get(letter).slots() > module)
                return Component.literal(ShipCatalog.CLASSES.get(letter).letter());
        return Component.literal("—");
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        return player instanceof ServerPlayer sp && Rescue.menuButton(this, sp, button);
    }

    private static final String SLOT = "gui.unbound.slot.ship.";

    /** The forms on a road, trophies left out. */
    private static Component roadForms(String road) {
        MutableComponent text = Component.empty();
        boolean first = true;
        for (ShipForm form : ShipCatalog.FORMS) {
            if (!form.road().equals(road) || ShipCatalog.trophy(form.id()) != null) continue;
            if (!first) text.append(", ");
            text.append(Component.translatable("ship.unbound.form." + form.id()));
            first = false;
        }
        return text;
    }

    /** The module slots open on this ship. */
    public int openSlots() {
        // Only slots 0..6 are module slots, because 7 and 8 are hardpoints.
        return Math.min(7, value(SLOTS));
    }

    /** The hold slots open on this ship. */
    public int openHold() {
        // The value is capped to the 99 hold slots that exist.
        return Math.min(99, value(HOLD_OPEN));
    }

    /** A module slot; the last two are weapon hardpoints. Holds one item. */
    public final class ModuleSlot extends Slot implements RuledSlot {

        private final int index;

        private ModuleSlot(int index) {
            super(modules, index, 0, 0);
            this.index = index;
        }

        public boolean weapon() {
            return index >= 7;
        }

        public boolean isActive() {
            // Hardpoint 7 opens with one weapon and hardpoint 8 with two. Slots 0..6 open up to
            // openSlots().
            return weapon() ? index - 7 < value(WEAPONS) : index < openSlots();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return refusal(stack) == null;
        }

        @Override
        public @Nullable Component refusal(ItemStack stack) {
            if (!isActive()) {
                if (weapon()) return Component.translatable(SLOT + "no_hardpoint");
                Component next = nextClass(index);
                // nextClass returns the literal "—" when no class opens the slot.
                return "—".equals(next.getString())
                    ? Component.translatable(SLOT + "closed_never")
                    : Component.translatable(SLOT + "closed", next);
            }
            String lang = "gui.unbound.ship.refuse.";
            ShipCatalog.Module module = ShipCatalog.module(ShipUpkeep.id(stack));
            if (module == null) return Component.translatable(lang + "not_module");
            // A star drive fits only where the road and class allow it.
            ShipForm base = base();
            if (module.kind().equals("star_drive")
            && (base == null || !StarDrive.fits(base.road(), value(CLASS))))
                return Component.translatable(lang + "drive",
                    stack.getHoverName(),
                    ShipCatalog.CLASSES.get(Math.min(2, ShipCatalog.CLASSES.size() - 1)).letter());
            // A weapon fits only ships of its road.
            boolean weapon = ShipGuns.weapon(module);
            if (weapon && base != null && !ShipGuns.fits(module, base.road())) {
                String road = ShipGuns.road(module.kind());
                return Component.translatable(lang + "road",
                    stack.getHoverName(),
                    Component.translatable(lang + "road." + road),
                    roadForms(road));
            }
            // A hardpoint takes weapons only, and it skips the stacking check.
            if (weapon()) return weapon ? null : Component.translatable(lang + "weapon_slot");
            // A ship with hardpoints takes its weapons there, not in module slots.
            if (weapon && value(WEAPONS) > 0) return Component.translatable(lang + "armed");
            // Modules that don't stack may be fitted only once.
            if (module.stacks()) return null;
            for (int i = 0; i < 7; i++) {
                // The slot's own item is skipped, so a module already in place doesn't refuse
                // itself.
                ShipCatalog.Module other = i == index ? null : ShipCatalog.module(ShipUpkeep.id(modules.getItem(i)));
                if (other != null && other.kind().equals(module.kind()))
                    return Component.translatable(lang + "twice", modules.getItem(i).getHoverName());
            }
            return null;
        }

        @Override
        public boolean mayPickup(Player player) {
            // A hold module can't be taken out while the hold slots it adds still have items.
            ShipCatalog.Module module = ShipCatalog.module(ShipUpkeep.id(getItem()));
            if (module == null || !module.kind().equals("hold")) return true;
            // A hold module's extra slots are the last ones in the open range. With 30 open and a
            // module adding 10, slots 20..29 must be empty before it can come out. Math.max keeps
            // the start from going below 0.
            for (int i = Math.max(0, openHold() - Math.round(module.value("hold", 0f))); i < openHold(); i++)
                if (!hold.getItem(i).isEmpty()) return false;
            return true;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /** A hold slot: usable only when open, and never for ship items. */
    public final class HoldSlot extends Slot implements RuledSlot {

        private final int index;

        private HoldSlot(int index) {
            super(hold, index, 0, 0);
            this.index = index;
        }

        public int index() {
            return index;
        }

        public boolean isActive() {
            return index < openHold();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return refusal(stack) == null;
        }

        @Override
        public @Nullable Component refusal(ItemStack stack) {
            if (!isActive()) return Component.translatable(SLOT + "hold_closed");
            return stack.getItem() instanceof ShipItem ? Component.translatable(SLOT + "hold_ship") : null;
        }
    }

    /** A service slot — the fuel slot or the repair slot. Refused when only the hold is open. */
    public final class ServiceSlot extends Slot implements RuledSlot {

        private final int index;

        private ServiceSlot(int index) {
            super(service, index, 0, 0);
            this.index = index;
        }

        public boolean fuel() {
            return index == 0;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return refusal(stack) == null;
        }

        @Override
        public @Nullable Component refusal(ItemStack stack) {
            ShipForm base = base();
            if (holdOnly() || base == null) return Component.translatable(SLOT + "service_away");
            if (fuel()) {
                return ShipUpkeep.fuelIn(base, stack) > 0 ? null
                    : Component.translatable(SLOT + "not_fuel", stack.getHoverName(), fuelName(base));
            }
            // Intact it takes repair metal; wrecked, only the section that raises it.
            if (value(WRECKED) > 0) {
                return ShipUpkeep.raises(stack) ? null
                    : Component.translatable(SLOT + "wreck", itemName(ShipUpkeep.section()));
            }
            if (ShipUpkeep.repairPoints(base, stack) <= 0) {
                Component spec = base.has("all_roads") ? allRoadMetals() : metals(base.road());
                return Component.translatable(SLOT + "not_metal", stack.getHoverName(), spec);
            }
            return value(HULL) < value(HULL_MAX) ? null
                : Component.translatable(SLOT + "hull_whole");
        }
    }

    /** The fuel this form takes. */
    private static Component fuelName(ShipForm base) {
        return Component.translatable("ship.unbound.fuel." + base.extras().fuel());
    }

    /** An item's display name from its id; ids without a namespace are the mod's. */
    private static Component itemName(String item) {
        // An id without a namespace is resolved in the mod's namespace.
        Identifier id = item.indexOf(':') >= 0 ? Identifier.parse(item) : ModCommon.id(item);
        return new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName();
    }

    /** Up to two repair metals of every road. */
    private static Component allRoadMetals() {
        MutableComponent text = Component.empty();
        int count = 0;
        for (ShipCatalog.Road r : ShipCatalog.ROADS.values()) {
            int taken = 0;
            for (String item : r.repair().keySet()) {
                if (taken == 2) break;
                if (count++ > 0) text.append(", ");
                text.append(itemName(item));
                taken++;
            }
        }
        // The ellipsis is always added, since each road shows at most two metals.
        return text.append("…");
    }

    private static Component metals(String road) {
        ShipCatalog.Road r = ShipCatalog.road(road);
        MutableComponent text = Component.empty();
        if (r == null) return text;
        int count = 0;
        for (String item : r.repair().keySet()) {
            // At most four metals are shown, and the ellipsis appears only when there is a fifth.
            if (count == 4) { text.append("…"); break; }
            if (count++ > 0) text.append(", ");
            text.append(itemName(item));
        }
        return text;
    }

    /** Values for a hold opened from the ship records, less the cargo slots still taken. */
    private record RecordHalves(ShipRecords.@Nullable Entry entry, int cargo) implements ContainerData {

        @Override
        public int get(int index) {
            int data = number(index / 2);
            // Even indices carry the low 16 bits of a value and odd indices carry the high 16
            // bits. The cast keeps each half within a short, so the whole int survives the sync.
            // For the entity id 70000, index 20 gives 4464 and index 21 gives 1.
            return (short) (index % 2 == 0 ? data : data >> 16);
        }

        private int number(int half) {
            ShipForm base = entry == null ? null : ShipCatalog.form(entry.form());
            ShipForm form = base == null ? null : ShipStats.of(base, entry.shipClass(), entry.modules());
            return switch (half) {
                // An unknown form syncs as -1, so base() returns null and the service slots refuse
                // everything.
                case FORM -> base == null ? -1 : ShipCatalog.FORMS.indexOf(base);
                case CLASS -> entry == null ? 0 : entry.shipClass();
                // The open hold is reduced by the cargo slots still taken, and never goes below 0.
                // Without a readable form, all 99 slots are open.
                case HOLD_OPEN -> form == null ? 99 : Math.max(0, ShipKit.openHold(form) - cargo);
                // MODE 1 marks the menu as hold only, which makes the service slots refuse.
                case MODE -> 1;
                case ENTITY -> -1;
                default -> 0;
            };
        }

        /**
         * These values are computed on every read, so writes are dropped.
         */
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return VALUES * 2; }
    }

    /** Values read live from the ship behind the menu. */
    private record Halves(ShipEntity ship) implements ContainerData {

        @Override
        public int get(int index) {
            int data = number(index / 2);
            // This is the same split as the record-ship values, and value() depends on it. An
            // entity id or a fuel amount can be larger than a short.
            return (short) (index % 2 == 0 ? data : data >> 16);
        }

        private int number(int half) {
            ShipForm form = ship.form();
            return switch (half) {
                case FORM -> ShipCatalog.FORMS.indexOf(ship.base());
                case CLASS -> ship.kit().shipClass();
                case FUEL -> Math.round(ship.kit().fuel());
                case TANK -> form.tank() * 1000;
                // The hull travels in tenths, so 12.34 syncs as 123, and HULL_MAX uses the same
                // scale.
                case HULL -> Math.round(ship.hull() * 10);
                case HULL_MAX -> form.hull() * 10;
                case WRECKED -> ship.kit().wrecked() ? 1 : 0;
                case SLOTS -> ShipKit.openSlots(form);
                case WEAPONS -> form.weapons();
                case HOLD_OPEN -> ShipKit.openHold(form);
                case ENTITY -> ship.getId();
                default -> 0;
            };
        }

        @Override public void set(int index, int value) {}
        @Override public int getCount() { return VALUES * 2; }
    }
}
