/*
 * Declares every menu type of the mod. One panel menu is registered for each rocket tier and each
 * machine kind, plus three fixed machine panels, a ship menu and a storage menu. Rocket and device
 * menus are kept in enum maps for lookup by tier or kind. All panel menus are also collected in
 * ALL in registration order. Each factory finds its own menu type through a reference that is
 * filled right after registration.
 */
package me.welbevik.unbound.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import me.welbevik.unbound.block.dressing.DressingPanel;
import me.welbevik.unbound.block.machine.MachinePanels;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.menu.StorageMenu;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.rocket.RocketPanel;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.space.ship.ShipMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;

/**
 * Все меню мода: панельные {@link PanelMenu} — по одному на тир ракеты {@link RocketTier}, на вид машины {@link Kind}
 * и на отдельные машины, а также меню корабля и хранилища.
 */
public final class ModMenus {
    public static final Registrar<MenuType<?>> MENUS = new Registrar<>(Registries.MENU);

    /**
     * Only register adds to ALL, so the ship and storage menu types are never in it.
     */
    private static final List<Supplier<MenuType<PanelMenu>>> ALL = new ArrayList<>();
    private static final Map<RocketTier, Supplier<MenuType<PanelMenu>>> ROCKETS = new EnumMap<>(RocketTier.class);
    private static final Map<Kind, Supplier<MenuType<PanelMenu>>> DEVICES = new EnumMap<>(Kind.class);

    public static final Supplier<MenuType<PanelMenu>> REFINERY;
    public static final Supplier<MenuType<PanelMenu>> CHARGING_STATION;
    public static final Supplier<MenuType<PanelMenu>> DRESSING_TABLE;

    public static final Supplier<MenuType<ShipMenu>> SHIP;

    public static final Supplier<MenuType<StorageMenu>> STORAGE;

    static {
        // Every enum value gets an entry, so rocket and device lookups find a supplier for any
        // tier or kind. The menu name is the value's id, so two values with the same id would
        // clash in MENUS.
        for (RocketTier t : RocketTier.values()) {
            ROCKETS.put(t, register(t.id(), () -> RocketPanel.of(t)));
        }
        for (Kind k : Kind.values()) {
            DEVICES.put(k, register(k.id(), () -> DevicePanels.of(k)));
        }
        REFINERY = register("refinery", () -> MachinePanels.REFINERY);
        CHARGING_STATION = register("charging_station", () -> MachinePanels.CHARGING_STATION);
        DRESSING_TABLE = register("dressing_table", () -> DressingPanel.PANEL);
        SHIP = ship("ship");
        STORAGE = storage("storage");
    }

    private ModMenus() {}

    public static Supplier<MenuType<PanelMenu>> device(Kind kind) {
        return DEVICES.get(kind);
    }

    public static Supplier<MenuType<PanelMenu>> rocket(RocketTier tier) {
        return ROCKETS.get(tier);
    }

    /** Все панельные типы меню в порядке регистрации. */
    public static List<Supplier<MenuType<PanelMenu>>> all() {
        // This is the live backing list, not a copy.
        return ALL;
    }

    static Supplier<MenuType<PanelMenu>> register(String name, Supplier<Panel> panel) {
        // Фабрика меню берёт свой же тип из ссылки, заполняемой сразу после регистрации.
        AtomicReference<Supplier<MenuType<PanelMenu>>> ref = new AtomicReference<>();
        // The panel is fetched through panel.get() each time a menu is created, not at
        // registration, so RocketPanel.of or DevicePanels.of is called only once a menu opens.
        ref.set(MENUS.register(name, k -> Services.MENUS.create(
                (id, inv) -> new PanelMenu(ref.get().get(), id, inv, panel.get()))));
        // Because the method is package-private, other registry classes calling it also land in
        // ALL and are returned by all().
        ALL.add(ref.get());
        return ref.get();
    }

    private static Supplier<MenuType<StorageMenu>> storage(String name) {
        // Works like register, but it builds a StorageMenu without a panel and does not add the
        // type to ALL; ship below follows the same pattern for ShipMenu.
        AtomicReference<Supplier<MenuType<StorageMenu>>> ref = new AtomicReference<>();
        ref.set(MENUS.register(name, k -> Services.MENUS.create(
                (id, inv) -> new StorageMenu(ref.get().get(), id, inv))));
        return ref.get();
    }

    private static Supplier<MenuType<ShipMenu>> ship(String name) {
        AtomicReference<Supplier<MenuType<ShipMenu>>> ref = new AtomicReference<>();
        ref.set(MENUS.register(name, k -> Services.MENUS.create(
                (id, inv) -> new ShipMenu(ref.get().get(), id, inv))));
        return ref.get();
    }
}
