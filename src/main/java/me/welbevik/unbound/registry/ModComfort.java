/*
 * Registers the lift, drone, route card and backpack content across several registries. The ROUTE
 * component, both entity types, the four drone sounds and one backpack menu per crafted Mark
 * register during class initialization. Blocks, items and the lift call block entity register only
 * when registerBlocks, registerItems and registerEntities run, and those methods assign the public
 * supplier fields. registerEntities reads LIFT_CALL inside its factory, so registerBlocks has to
 * have run by the time that factory is called. Backpack items and menus are both keyed by Mark and
 * named backpack_ plus the mark id, which gives each crafted mark a matching item and menu.
 */
package me.welbevik.unbound.registry;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.item.RouteCardItem;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.drone.DroneEntity;
import me.welbevik.unbound.machine.drone.Route;
import me.welbevik.unbound.machine.lift.LiftCabin;
import me.welbevik.unbound.machine.lift.LiftCallBlock;
import me.welbevik.unbound.machine.lift.LiftCallBlockEntity;
import me.welbevik.unbound.machine.lift.LiftFloorBlock;
import me.welbevik.unbound.machine.lift.LiftRailBlock;
import me.welbevik.unbound.menu.BackpackMenu;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.pack.BackpackItem;
import me.welbevik.unbound.pack.Packs;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Comfort content: lifts, drones, route cards and backpacks.
 */
public final class ModComfort {

    private ModComfort() {
    }

    /* ----------------------------------------------------------- components */

    public static final Supplier<DataComponentType<Route>> ROUTE = ModComponents.COMPONENTS.register("route",
            key -> DataComponentType.<Route>builder()
                    .persistent(Route.CODEC).networkSynchronized(Route.STREAM_CODEC).build());

    /* --------------------------------------------------------------- entity */

    public static final Supplier<EntityType<LiftCabin>> LIFT_CABIN = ModEntities.ENTITIES.register("lift_cabin",
            key -> EntityType.Builder.of(LiftCabin::new, MobCategory.MISC)
                    .sized(3.0F, 0.125F).clientTrackingRange(8).updateInterval(20)
                    .noSave().fireImmune().build(key));

    /**
     * Both entity types use noSave, so these entities are not written out with the world.
     * updateInterval 20 spaces position updates to clients one second apart, and 0.7 by 0.45 is
     * the drone's width and height.
     */
    public static final Supplier<EntityType<DroneEntity>> DRONE = ModEntities.ENTITIES.register("drone",
            key -> EntityType.Builder.of(DroneEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.45F).clientTrackingRange(6).updateInterval(20)
                    .noSave().fireImmune().build(key));

    /* --------------------------------------------------------------- sounds */

    public static final Supplier<SoundEvent> DRONE_LIFT = sound("comfort.drone.lift");
    public static final Supplier<SoundEvent> DRONE_GRAB = sound("comfort.drone.grab");
    public static final Supplier<SoundEvent> DRONE_DOCK = sound("comfort.drone.dock");
    public static final Supplier<SoundEvent> DRONE_HUM  = sound("comfort.drone.hum");

    /**
     * Registers a sound event under name and builds it with ModCommon.id(name) as its location.
     * The key handed to the factory goes unused, so the event id comes from the name string alone;
     * variable-range events have a hearing distance that scales with playback volume.
     */
    private static Supplier<SoundEvent> sound(String name) {
        // For example, DRONE_HUM registers under comfort.drone.hum and its event location is
        // ModCommon.id("comfort.drone.hum").
        return ModSounds.SOUNDS.register(name, key -> SoundEvent.createVariableRangeEvent(ModCommon.id(name)));
    }

    /* --------------------------------------------------------------- blocks */

    public static Supplier<LiftRailBlock> LIFT_RAIL;
    public static Supplier<LiftCallBlock> LIFT_CALL;
    public static Supplier<LiftFloorBlock> LIFT_FLOOR;
    /**
     * Assigned in registerEntities, not registerBlocks, and null until that method runs.
     */
    public static Supplier<BlockEntityType<LiftCallBlockEntity>> LIFT_CALL_ENTITY;

    /**
     * Assigns each lift block supplier. For rail and call, it registers a BASE tab block item
     * right after the block; LIFT_FLOOR gets no item here.
     */
    static void registerBlocks() {
        LIFT_RAIL = ModBlocks.BLOCKS.register("lift_rail",
                key -> new LiftRailBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                        .strength(2.0F, 6.0F).sound(SoundType.COPPER)
                        .requiresCorrectToolForDrops().noOcclusion().setId(key)));
        ModItems.registerBlockItem("lift_rail", LIFT_RAIL, ModTab.BASE, 2);

        // Fixed light 5, and PushReaction.IMMOVEABLE keeps pistons from moving it.
        LIFT_CALL = ModBlocks.BLOCKS.register("lift_call",
                key -> new LiftCallBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                        .strength(2.0F, 6.0F).sound(SoundType.COPPER)
                        .requiresCorrectToolForDrops().noOcclusion().lightLevel(state -> 5)
                        .pushReaction(PushReaction.IMMOVEABLE).setId(key)));
        ModItems.registerBlockItem("lift_call", LIFT_CALL, ModTab.BASE, 2);

        // Unbreakable (hardness -1, resistance 3600000), drops nothing, and can't be moved by
        // pistons. It allows no mob spawns, doesn't conduct redstone, doesn't suffocate and
        // doesn't block view. randomTicks makes the game deliver random ticks to LiftFloorBlock.
        LIFT_FLOOR = ModBlocks.BLOCKS.register("lift_floor",
                key -> new LiftFloorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.NONE)
                        .strength(-1.0F, 3600000.0F).noLootTable().noOcclusion()
                        .randomTicks().pushReaction(PushReaction.IMMOVEABLE)
                        .isValidSpawn((state, level, pos, type) -> false)
                        .isRedstoneConductor((state, level, pos) -> false)
                        .isSuffocating((state, level, pos) -> false)
                        .isViewBlocking((state, level, pos, shape) -> false).setId(key)));
    }

    /* ---------------------------------------------------------------- items */

    public static Supplier<Item> ROUTE_CARD;

    /** One backpack item per crafted mark. */
    private static final Map<Mark, Supplier<Item>> BACKPACKS
            = new EnumMap<>(Mark.class);

    /** One backpack menu type per crafted mark. */
    private static final Map<Mark, Supplier<MenuType<PanelMenu>>> PACK_MENUS
            = new EnumMap<>(Mark.class);
    static {
        // Runs during class initialization, earlier than the matching backpack items in
        // registerItems, and uses the same backpack_ plus mark id names.
        for (Mark m : Mark.CRAFTED) {
            PACK_MENUS.put(m, menu("backpack_" + m.id(), m));
        }
    }

    /**
     * Returns null until registerItems has stored the backpack, and for any mark outside
     * Mark.CRAFTED.
     */
    public static Supplier<Item> backpack(Mark mark) { return BACKPACKS.get(mark); }
    /**
     * Filled at class initialization, so only a mark outside Mark.CRAFTED gives null.
     */
    public static Supplier<MenuType<PanelMenu>> backpackMenu(Mark mark) {
        return PACK_MENUS.get(mark);
    }
    /**
     * A live view of the EnumMap's values, iterated in Mark ordinal order.
     */
    public static Iterable<Supplier<MenuType<PanelMenu>>> backpackMenus() { return PACK_MENUS.values(); }

    /**
     * PACK_MAGNET and PACK_FEEDER are null until registerItems assigns them.
     */
    public static Supplier<Item> PACK_MAGNET;
    public static Supplier<Item> PACK_FEEDER;

    /** The menu factory reads its own registered type back through the reference. */
    private static Supplier<MenuType<PanelMenu>> menu(String name, Mark mark) {
        // A plain local can't work here: the inner lambda must capture the supplier that register
        // hasn't returned yet, and captured locals must be effectively final, so a holder is
        // filled afterwards.
        AtomicReference<Supplier<MenuType<PanelMenu>>> self
                = new AtomicReference<>();
        // The (id, inv) factory runs when a menu is created, after set has stored the supplier. It
        // then passes the menu type and Packs.panel for this mark to BackpackMenu.
        self.set(ModMenus.MENUS.register(name,
                key -> Services.MENUS.create(
                        (id, inv) -> new BackpackMenu(self.get().get(), id, inv,
                                Packs.panel(mark)))));
        // Returns the same supplier that the factory reads back through self.
        return self.get();
    }

    /**
     * Registers the route card, then one backpack per crafted mark, then the magnet and the
     * feeder, adding each one to BASE as it goes.
     */
    static void registerItems() {
        ROUTE_CARD = ModItems.ITEMS.register("route_card",
                key -> new RouteCardItem(new Item.Properties().setId(key).stacksTo(16)));
        ModTab.BASE.add(2, ROUTE_CARD);

        for (Mark m : Mark.CRAFTED) {
            // Rarity follows the mark's enum ordinal, not its position in CRAFTED: 0 gives COMMON,
            // 1 gives UNCOMMON, 2 and above give RARE. A mark with ordinal 3 is therefore RARE.
            // Backpacks stack to 1.
            Supplier<Item> it = ModItems.ITEMS.register("backpack_" + m.id(),
                    key -> new BackpackItem(m,
                            new Item.Properties().setId(key).stacksTo(1)
                                    .rarity(m.ordinal() >= 2 ? Rarity.RARE
                                            : m.ordinal() == 1 ? Rarity.UNCOMMON : Rarity.COMMON)));
            // Stored so backpack(mark) can find it; the factory above captures m, which is a fresh
            // variable on each pass of the loop.
            BACKPACKS.put(m, it);
            // Backpacks are added to BASE in Mark.CRAFTED order.
            ModTab.BASE.add(4, it);
        }

        PACK_MAGNET = ModItems.ITEMS.register("pack_magnet",
                key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
        PACK_FEEDER = ModItems.ITEMS.register("pack_feeder",
                key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
        // Added after the loop, so both come after every backpack in BASE.
        ModTab.BASE.add(4, PACK_MAGNET);
        ModTab.BASE.add(4, PACK_FEEDER);
    }

    /* ------------------------------------------------------- block entities */

    static void registerEntities() {
        // LIFT_CALL.get() is evaluated when this factory runs, so registerBlocks must have
        // assigned LIFT_CALL by then; the type accepts only the lift call block.
        LIFT_CALL_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("lift_call",
                key -> new BlockEntityType<>(LiftCallBlockEntity::new, Set.of(LIFT_CALL.get())));
    }
}
