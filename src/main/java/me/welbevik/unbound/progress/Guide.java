/*
 * Builds, once at class load, the fixed tree of guide progress nodes; each node has an id, a
 * chapter, prerequisite ids, a tracked flag, a label, an icon supplier and a Goal. The static
 * block calls small helpers in a set order, and every helper ends in add, which appends to NODES
 * under whatever chapter the shared current field holds at that moment. Addons later append
 * chapters through Chapter.addon and nodes through addAddon. After the last node, linkSeeAlso
 * fills a separate table of related items per node id, which seeAlso resolves on demand. Icons and
 * item lists are mostly wrapped in memo, so registry lookups wait until first read.
 */
package me.welbevik.unbound.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.item.GearArmorItem;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.item.LiquidBucketItem;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.pack.BackpackItem;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComfort;
import me.welbevik.unbound.registry.ModCrucible;
import me.welbevik.unbound.registry.ModDecor;
import me.welbevik.unbound.registry.ModDeep;
import me.welbevik.unbound.registry.ModDeepLands;
import me.welbevik.unbound.registry.ModDepthsEnd;
import me.welbevik.unbound.registry.ModFlora;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModLoom;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModOres;
import me.welbevik.unbound.registry.ModRadio;
import me.welbevik.unbound.registry.ModRealmSpace;
import me.welbevik.unbound.registry.ModRiftEnd;
import me.welbevik.unbound.registry.ModRoadMarks;
import me.welbevik.unbound.registry.ModScript;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.registry.ModStations;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.registry.ModYard;
import me.welbevik.unbound.rocket.RocketModule;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.script.marks.RoadMarks;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.far.weave.Sheer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;


/**
 * Holds only static state behind a private constructor. Its static block runs on first use of any
 * member and ends by calling GuideAddons.ready(), after NODES and SEE_ALSO hold every built-in
 * entry.
 */
public final class Guide {

    /**
     * Chapter that add stamps on each new node. The static block reassigns it between groups and
     * sometimes returns to an earlier chapter, such as FIRST_LIGHT for the meteorite or
     * INTERSTELLAR after two FAR_ROADS nodes. A node's chapter therefore depends on where its call
     * sits, not on its id. Reading Chapter.FIRST_LIGHT here initialises Chapter if nothing has
     * done so yet.
     */
    private static Chapter current = Chapter.FIRST_LIGHT;

    /**
     * Id of the journal node, added first and given no prerequisites. The optics chain, several
     * BASE devices, hydroponics, village_crafts and script_signs list it as their prerequisite.
     */
    public static final String JOURNAL = "journal";

    /**
     * Id of the node after the refractor. It has no icon, so node() gives it Goal.GRANTED. The
     * moon body, ursa_major, meteorite, refinery and world_weather hang from it.
     */
    public static final String FIRST_LIGHT = "first_light";

    /**
     * Prefix of the boss nodes that master adds, and of the hand-built pluto one. boss and
     * masterWorld strip it to find the world, so an id such as master/x is looked up as
     * Worlds.byId("x").
     */
    public static final String MASTER = "master/";


    /**
     * One item per ModFlora food, looked up by the food's id. The list is built on the first get
     * and reused after that. It is the set the alien_food goal accepts.
     */
    private static final Supplier<List<Item>> FOODS =
            memo(() -> ModFlora.FOODS.stream().map(f -> ModFlora.item(f.id())).toList());

    /**
     * Every decor block's item: the predicate is always true, so decor() passes all of
     * ModDecor.ALL through. The observatory goal accepts any of them.
     */
    private static final Supplier<List<Item>> DECOR =
            memo(() -> decor(decor -> true));

    /**
     * Flattens each ore into its block item, then its raw and its product item when those ids are
     * non-null. An ore with a raw form but no product adds two items, and one with both adds
     * three. Holding any of them meets world_ores.
     */
    private static final Supplier<List<Item>> ORES =
            memo(() -> ModOres.ALL.stream().flatMap(o -> {
                        List<Item> it = new ArrayList<>();
                        it.add(ModOres.block(o.id()).asItem());
                        if (o.raw() != null) it.add(ModOres.item(o.raw()));
                        if (o.product() != null) it.add(ModOres.item(o.product()));
                        return it.stream();
                    }).toList());

    /**
     * Same flattening as ORES, but only for ores whose world() is one of the three listed strings.
     * It backs the belt_ore goal.
     */
    private static final Supplier<List<Item>> SPACE_ORES =
            memo(() -> ModOres.ALL.stream()
                    .filter(o -> Set.of("solar_system", "interrift", "depths")
                            .contains(o.world())).flatMap(o -> {
                        List<Item> it = new ArrayList<>();
                        it.add(ModOres.block(o.id()).asItem());
                        if (o.raw() != null) it.add(ModOres.item(o.raw()));
                        if (o.product() != null) it.add(ModOres.item(o.product()));
                        return it.stream();
                    }).toList());

    /**
     * Every node in insertion order: the static block's nodes first, then addon nodes. node(id)
     * scans it from the front and returns the first match, so a repeated id hides the later entry.
     * Chapter.nodes() filters it by chapter identity.
     */
    public static final List<GuideNode> NODES = new ArrayList<>();

    /**
     * Maps a node id to related item suppliers, appended by also in call order. A row may hold the
     * same item twice, or suppliers that resolve to air. seeAlso drops both when it resolves the
     * row.
     */
    private static final Map<String, List<Supplier<? extends ItemLike>>> SEE_ALSO =
            new HashMap<>();


    static {
        // Prerequisites are plain id strings and nothing here checks them. A node may therefore
        // name one that is added further down, as focus_dock_dark does with spindle_keel_3. A call
        // that passes only an icon gets a goal of holding that icon, or GRANTED when the icon is
        // null.
        node(JOURNAL,      false, "journal", ModItems.STAR_JOURNAL);
        node("optics",     false, "lens", ModItems.POLISHED_LENS, JOURNAL);
        node("refractor",  false, "refractor", ModItems.REFRACTOR_TELESCOPE, "optics");
        node(FIRST_LIGHT, false, "eye", null, "refractor");
        // body() looks the key up in SkyMap, uses the body's progressId as the node id and throws
        // for an unknown key. Later prerequisite strings such as "body/mars" must equal the
        // progressId SkyMap gives.
        body("moon", FIRST_LIGHT);

        // Untracked, unlike the two that follow. The prerequisite "constellation/ursa_major" on
        // the next lines must match the progressId SkyMap returns for this key.
        constellation("ursa_major",  false,  FIRST_LIGHT);
        constellation("scorpius",  true,  "constellation/ursa_major");
        constellation("orion",  true,  "constellation/ursa_major");
        body("mars",  "constellation/scorpius");
        // Switched only after the Mars body, so Mars stays in FIRST_LIGHT. The reflector node and
        // everything up to the next assignment land in REFLECTOR.
        current = Chapter.REFLECTOR;
        node("reflector",  false, "reflector", ModItems.REFLECTOR_TELESCOPE,
                "body/mars", "constellation/orion");
        constellation("taurus",  true,  "reflector");
        constellation("gemini",  true,  "reflector");
        constellation("leo",  true,  "reflector");
        body("venus",   "constellation/taurus");
        body("mercury",  "constellation/gemini");
        body("jupiter",    "constellation/leo");
        current = Chapter.ASTROGRAPH;
        // Needs all three inner bodies, so the astrograph opens only after Venus, Mercury and
        // Jupiter are each recorded.
        node("astrograph",  false, "astrograph", ModItems.ASTROGRAPH,
                "body/venus", "body/mercury", "body/jupiter");
        constellation("sagittarius",  true,  "astrograph");
        constellation("aquarius",  true,  "astrograph");
        constellation("pisces",  true,  "astrograph");
        body("saturn",   "constellation/sagittarius");
        body("uranus",  "constellation/aquarius");
        body("neptune",  "constellation/pisces");
        current = Chapter.GRAVISCOPE;
        node("graviscope",  false, "graviscope", ModItems.GRAVISCOPE,
                "body/saturn", "body/uranus", "body/neptune");
        constellation("cygnus",  true,  "graviscope");
        body("cygnus_x1",   "constellation/cygnus");
        // Hangs straight off graviscope with no constellation step, unlike cygnus_x1 on the line
        // above.
        body("sagittarius_a",   "graviscope");

        current = Chapter.VENTS;
        // The magmascope branch needs only astrograph, so the VENTS chain does not depend on any
        // GRAVISCOPE node.
        node("magmascope",  false, "magmascope", ModItems.MAGMASCOPE, "astrograph");
        vent("forge",  "magmascope");
        vent("ash",    "magmascope");
        vent("mycelium", "magmascope");
        vent("lament", "magmascope");
        // The lambda defers ModItems.rocket until the icon is first read. With no explicit goal,
        // node() makes holding the bell rocket the goal.
        node("diving_bell",  true, "bell", () -> ModItems.rocket(RocketTier.BELL).get(), "vent/forge");
        // landing() adds the world's landing node with no icon, hence GRANTED. Through master(),
        // it then adds a master/<id> node when GateRules names a boss for the world.
        landing(Worlds.FORGE, "diving_bell");
        // next(Worlds.FORGE) gives the Forge master node when Forge has a gate boss and its
        // landing node otherwise, so these modules follow the boss whenever there is one.
        node("module_heat_belt",  true, "", () -> RocketModule.HEAT_BELT.item(), next(Worlds.FORGE));
        node("module_slag_jacket",  true, "", () -> RocketModule.SLAG_JACKET.item(), next(Worlds.FORGE));
        // The Ash landing needs both the heat belt module and the ash vent, so listing several
        // prerequisites here requires each of them.
        landing(Worlds.ASH, "module_heat_belt", "vent/ash");
        landing(Worlds.MYCELIUM, "module_slag_jacket", "vent/mycelium");
        // Mixes next(Worlds.ASH) with the literal "world/mycelium". That literal must equal
        // Worlds.MYCELIUM.landingId(), or the prerequisite points at nothing.
        node("module_damper",  true, "", () -> RocketModule.DAMPER.item(), next(Worlds.ASH), "world/mycelium");
        landing(Worlds.LAMENT, "module_damper", "vent/lament");

        current = Chapter.RIFTS;
        node("riftscope",  false, "riftscope", ModItems.RIFTSCOPE, "graviscope");
        // rift() works like body(): SkyMap lookup, progressId as the node id, and an exception for
        // an unknown key. The label is "rift_" plus the key.
        rift("facet", "riftscope");
        rift("hive", "riftscope");
        rift("breath", "riftscope");
        rift("eye", "riftscope");

        node("rift_shuttle",  true, "shuttle", () -> ModItems.rocket(RocketTier.SHUTTLE).get(), "rift/facet");
        landing(Worlds.FACET, "rift_shuttle");
        node("module_glass_armour",  true, "", () -> RocketModule.GLASS_ARMOUR.item(), next(Worlds.FACET));
        node("module_mirror_boards",  true, "", () -> RocketModule.MIRROR_BOARDS.item(), next(Worlds.FACET));
        landing(Worlds.BREATH, "module_glass_armour", "rift/breath");
        landing(Worlds.HIVE, "module_mirror_boards", "rift/hive");
        // Takes the Breath landing by literal id and Hive through next, so a Hive boss, when there
        // is one, gates the eyelid.
        node("module_eyelid",  true, "", () -> RocketModule.EYELID.item(), "world/breath", next(Worlds.HIVE));
        landing(Worlds.EYE, "module_eyelid", "rift/eye");

        // Dropping back to FIRST_LIGHT places the meteorite in that chapter although it is
        // declared after the rift chapters. ROCKETS is set on the next call.
        current = Chapter.FIRST_LIGHT;
        node("meteorite",   true, "meteorite", () -> ModBlocks.METEORITE.get().asItem(),
                FIRST_LIGHT);

        current = Chapter.ROCKETS;
        node("refinery",   false, "fuel", () -> ModBlocks.REFINERY.get().asItem(), FIRST_LIGHT);
        // Uses the goal overload, so the goal is either holding a charged battery or holding the
        // station, instead of the icon-only goal node() would build.
        node("charging_station",   true, "", () -> ModBlocks.CHARGING_STATION.get().asItem(),
                Goal.alone(Goal.either(
                        Goal.holding(ModItems.CHARGED_BATTERY),
                        Goal.holding(() -> ModBlocks.CHARGING_STATION.get().asItem()))),
                "refinery");
        node("lunar_rocket",   true, "rocket_lunar", () -> ModItems.rocket(RocketTier.LUNAR).get(), "refinery");
        // Matches any stack that RocketModule.of recognises and whose module fits the LUNAR tier.
        // The null check rejects stacks that are no rocket module. The other lunar modules are
        // listed in the see-also row by linkSeeAlso.
        node("rocket_modules",   true, "", () -> RocketModule.LANDING_GEAR.item(),
                Goal.alone(new Goal.Holding(stack -> {
                    RocketModule module = RocketModule.of(stack);
                    return module != null && module.fits(RocketTier.LUNAR);
                })),
                "lunar_rocket");
        landing(Worlds.MOON, "lunar_rocket");

        // Hangs off the Moon's master node if the Moon has a gate boss, else off its landing, so
        // the next rocket tier waits for that boss.
        node("interplanetary_rocket",  true, "rocket_interplanetary", () -> ModItems.rocket(RocketTier.INTERPLANETARY).get(), next(Worlds.MOON));
        landing(Worlds.MARS, "interplanetary_rocket");
        // Venus lands from the Mars landing id rather than from a new rocket. The literal
        // "world/mars" must equal Worlds.MARS.landingId().
        landing(Worlds.VENUS, "world/mars");

        // Needs next for both Venus and Mars, so both worlds' bosses, where present, come before
        // the heavy rocket.
        node("heavy_rocket",   true, "rocket_heavy", () -> ModItems.rocket(RocketTier.HEAVY).get(),
                next(Worlds.VENUS), next(Worlds.MARS));
        landing(Worlds.MERCURY, "heavy_rocket");
        landing(Worlds.JUPITER, "world/mercury");

        node("deep_space_rocket",   true, "rocket_deep_space", () -> ModItems.rocket(RocketTier.DEEP_SPACE).get(),
                next(Worlds.JUPITER), next(Worlds.MERCURY));
        landing(Worlds.SATURN, "deep_space_rocket");
        landing(Worlds.URANUS, "world/saturn");
        landing(Worlds.NEPTUNE, "world/uranus");

        current = Chapter.FRONTIER;
        // Kept as a local so that the Frontier roots here, and alien_food and world_ores further
        // down, all share the Moon landing as their prerequisite.
        String moonLanding = Worlds.MOON.landingId();
        // No icon, but the goal overload is used, so this is not GRANTED; it needs the known
        // entries that Goal.known("native/") describes.
        node("natives",   false, "natives", null, Goal.known("native/"), moonLanding);
        node("native_quests",  true, "quests", null, Goal.known("quest/"), "natives");
        // new Goal.Known takes the whole list from abroad(), one structure pattern per non-hub
        // world plus villages, in Worlds.ALL order.
        node("ruins",   true, "ruins", null, new Goal.Known(abroad()), moonLanding);
        node("dungeons",   true, "dungeons", null, Goal.known("dungeon/"), "ruins");
        // The icon is a memoised registry lookup, so the item is fetched on first read and then
        // reused.
        node("guardians",  true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("sphinx_mask"))), Goal.known("elite/"), "ruins");
        node("gates", true, "gates", null, Goal.known("gate/"), next(Worlds.MOON));

        current = Chapter.SPACE;
        node("shipyard",   false, "", () -> ModYard.CONSOLE.get().asItem(),
                Goal.alone(Goal.holding(() -> ModYard.CONSOLE.get().asItem())), "gates");
        node("starship",  true, "", () -> ModShips.item("swift"), Goal.known("ship/"), "shipyard");
        // spaceItem wraps a memoised registry lookup of a mod id, so the item is not looked up
        // while this block runs.
        node("first_flight",  true, "", spaceItem("helium3_bucket"), Goal.known("space/"), "starship");
        node("space_landing",  true, "moon", null, Goal.known("descent/"), "first_flight");
        node("ship_deck",    true, "", spaceItem("ship_core"), Goal.known("deck/"), "space_landing");
        node("stations",    true, "", () -> ModStations.DOCK.get().asItem(), Goal.known("structure/station_*"), "first_flight");
        node("ship_jump",   true, "", spaceItem("ship_module_jump_1"), Goal.known("jump/"), "first_flight");
        // holdingAny receives the SPACE_ORES supplier itself, so the ore list is built only when
        // the goal is first checked.
        node("belt_ore",   true, "", spaceItem("raw_tetrataenite"), Goal.holdingAny(SPACE_ORES), "first_flight");

        node("ship_modules",   true, "", () -> ModShips.part("ship_module_engine_1"),
                Goal.alone(new Goal.Holding(stack -> ModShips.isModule(stack))), "starship");
        node("orbital_quests",   true, "quests", null,
            Goal.known("quest/lunarian/orbit_*","quest/martian/orbit_*",
             "quest/venusian/orbit_*","quest/jovian/orbit_*",
             "quest/saturnian/orbit_*","quest/neptunian/orbit_*",
             "quest/facetkin/road_*","quest/comb_keeper/road_*",
             "quest/lashkin/road_*","quest/gilded/road_*",
             "quest/myconid/road_*","quest/mourner/road_*",
             "quest/glassbreather/road_*","quest/giantkin/road_*"), "stations");
        node("ship_class",   true, "", spaceItem("tetrataenite_ingot"), Goal.known("ship_class/"), "belt_ore");
        node("wrecks",   true, "", spaceItem("ship_frame"), Goal.known("wreck/"), "belt_ore");
        // KEYS.get("stillwatch") runs inside the lambda, so the map is consulted on first read of
        // the icon rather than now.
        node("station_treasury",   true, "",
                () -> ModStations.KEYS.get("stillwatch").get(), Goal.known("station/vault"), "orbital_quests");
        node("comet_chase",   true, "", spaceItem("comet_ice"), Goal.known("comet/reached", "comet/ice"), "belt_ore");
        node("anomalies",   true, "black_hole", null, Goal.known("anomaly/"), "ship_jump");
        node("black_hole",   true, "", spaceItem("hawking_spark"), Goal.known("anomaly/planet_nine/visited"), "anomalies");

        node("radio_telescope",   true, "", () -> ModRadio.RECEIVER.get().asItem(), Goal.known("radio/built"), "anomalies");
        node("radio_signals",   true, "", () -> ModRadio.PRINTOUT.get(),
                Goal.known("anomaly/wow_signal","anomaly/fast_radio_burst",
                        "anomaly/pulsar","anomaly/quasar"), "radio_telescope");
        node("pulsar_navigator",   true, "", () -> ModRadio.NAVIGATOR.get(), Goal.known("radio/navigator"), "radio_signals");

        node("space_fauna",   true, "", memo(() ->
                    BuiltInRegistries.ITEM.getValue(ModCommon.id("sail_foil"))), Goal.known("fauna/dust_ray","fauna/sail_moth","fauna/ice_jelly","fauna/rockgnawer"), "first_flight");
        node("ship_weapons",   true, "", () -> ModShips.part("ship_module_cannon_1"), Goal.known("combat/fired"), "ship_modules");
        node("space_swarm",   true, "", memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("rockgnawer_tooth"))), Goal.known("combat/kill/rockgnawer","combat/shaken"), "ship_weapons");
        node("belt_devourer",   true, "", memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("millstone_heart"))),
                Goal.known("boss/belt_devourer"), "space_swarm");
        node("space_raiders",   true, "", () -> ModShips.part("drifter_tally"), Goal.known("combat/raider"), "ship_weapons");
        node("free_haven",   true, "", () -> ModShips.part("torpedo_salvo"), Goal.known("combat/haven"), "space_raiders");
        node("trophy_ship",   true, "", () -> ModShips.part("drifter_tally"), Goal.known("combat/disabled"), "space_raiders");
        node("ship_transfer",   true, "", () -> ModShips.BEACON.get(), Goal.known("rescue/transfer","rescue/hauled"), "first_flight");
        // Uses the first ShipCatalog node id as the part and falls back to ship_frame when the
        // catalog is empty, so getFirst is never called on an empty list.
        node("ship_salvage",   true, "", () -> ModShips.part(ShipCatalog.NODES.isEmpty() ? "ship_frame" : ShipCatalog.NODES.getFirst()), Goal.known("rescue/salvaged"), "first_flight");
        node("ship_tow",   true, "", () -> ModShips.item("bumblebee"), Goal.known("rescue/towed"), "ship_salvage");

         node("outcasts_ark",   true, "", () -> ModShips.part("ark_core"), Goal.known("combat/ark"), "free_haven");

        // Icon and goal build two separate memo wrappers around the same lookup, and each caches
        // its own result.
        node("boarding_hook",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("boarding_hook"))),
                Goal.holding(memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("boarding_hook")))), "outcasts_ark");
        node("millstone",   true, "", spaceItem("millstone"), Goal.holding(spaceItem("millstone")), "belt_devourer");

        node("ship_arsenal",   true, "", () -> ModShips.part("ship_module_driver_1"), Goal.known("combat/driver","combat/torpedo"), "space_raiders");
        node("road_weapons",   true, "", () -> ModShips.part("ship_module_flares_1"), Goal.known("combat/lance","combat/flak","combat/decoyed"), "space_raiders");

        node("small/ceres",   true, "", spaceItem("natron"), Goal.known("world/ceres"), "space_landing");
        node("small/europa",   true, "", spaceItem("hydrogen_cell"), Goal.known("world/europa"), "space_landing");
        node("small/io",   true, "", spaceItem("peleite"), Goal.known("world/io"), "small/europa");
        node("small/titan",   true, "", spaceItem("benzene_cocrystal"), Goal.known("world/titan"), "space_landing");
        node("small/radiation_screen",   true, "", spaceItem("suit_screen"), Goal.holding(spaceItem("suit_screen")), "small/europa");
        node("small/titan_wings",   true, "", spaceItem("titan_wings"), Goal.holding(spaceItem("titan_wings")), "small/titan");
        node("small/enceladus",   true, "", spaceItem("phosphate_salt"), Goal.known("world/enceladus"), "space_landing");
        node("small/miranda",   true, "", spaceItem("chevronite"), Goal.known("world/miranda"), "space_landing");
        node("verona_leap",   true, "", spaceItem("verona_drift"), Goal.known("feat/verona_leap"), "small/miranda");
        node("small/triton",   true, "", spaceItem("captive_ice"), Goal.known("world/triton"), "space_landing");
        node("small/whale",   true, "", spaceItem("whale_lumen"), Goal.known("met/underice_whale"), "small/europa");
        node("small/phobos",   true, "", spaceItem("carbonaceous_chondrite"), Goal.known("planetoid/phobos"), "first_flight");
        node("small/deimos",   true, "", spaceItem("asteroid_regolith"), Goal.known("planetoid/deimos"), "small/phobos");

        node("small/pluto",   true, "", spaceItem("heart_ice"), Goal.known("world/pluto"), "space_landing");
        node("small/charon",   true, "", spaceItem("charon_ice"), Goal.known("world/charon"), "small/pluto");
        node("small/arrokoth",   true, "", spaceItem("primordial_matter"), Goal.known("planetoid/arrokoth"), "small/pluto");
        node("small/wanderer",   true, "", spaceItem("relict_ice"), Goal.known("world/wanderer"), "small/pluto", "anomalies");
        node("wanderer_orphans",   true, "", spaceItem("orphan_record"), Goal.known("anomaly/wanderer/orphans"), "small/wanderer");

        node("edge_ring",   true, "", spaceItem("edge_keystone"), Goal.known("structure/pluto_edge_ring"), "small/pluto");
        node("edge_awake",   true, "", spaceItem("edge_core"), Goal.known("edge/awake"), "edge_ring");
        // Built by hand rather than through landing and master, yet it carries the master/ prefix,
        // so boss() and masterWorld() treat "pluto" as a world id. The either goal is met by the
        // gatekeeper flag or by holding the threshold key. The list source returns an empty list
        // when the lookup gives AIR, so air is never offered as an item to hold.
        node(MASTER + "pluto",   true, "", spaceItem("threshold_key"),
                Goal.either(
                        Goal.known("boss/gatekeeper"),
                        Goal.holdingAny(() -> {
                            Item key = BuiltInRegistries.ITEM.getValue(ModCommon.id("threshold_key"));
                            return key == Items.AIR ? List.of() : List.of(key);
                        })),
                "edge_awake");

        node("threshold_staff",  true, "", spaceItem("threshold_staff"), Goal.holding(spaceItem("threshold_staff")), MASTER + "pluto");

        current = Chapter.INTERSTELLAR;
        // Met either by holding the first star drive module or by the jump flag. It needs both
        // ship_class and the pluto master node.
        node("star_drive",   true, "", spaceItem("ship_module_star_drive_1"),
                Goal.either(
                        Goal.alone(Goal.holding(spaceItem("ship_module_star_drive_1"))),
                        Goal.known("stardrive/jump")),
                "ship_class", MASTER + "pluto");
        node("star_records",   true, "", () -> ModItems.IMAGING_PLATE.get(), Goal.known("nav/"), "star_drive");

        node("stars/pleiades",   true, "", spaceItem("merope_dust"), Goal.known("interstellar/pleiades"), "star_records");
        node("stars/sister",   true, "", spaceItem("sisters_casket"), Goal.known("interstellar/pleiades/casket"), "stars/pleiades");

        node("stars/orion",   true, "", spaceItem("proplyd_glow"), Goal.known("interstellar/orion"), "star_records");
        node("stars/seed",   true, "", spaceItem("star_seed"), Goal.known("interstellar/orion/seed"), "stars/orion");
        node("coronagraph",   true, "", spaceItem("coronagraph"),
                Goal.alone(Goal.holding(spaceItem("coronagraph"))), "star_records");
        node("tabby_dips",   true, "", spaceItem("coronagraph"), Goal.known("anomaly/tabby/curve"), "coronagraph");
        node("stars/tabby",   true, "", spaceItem("swarm_node"), Goal.known("interstellar/tabby"), "tabby_dips");
        node("stars/swarm_panel",   true, "", spaceItem("swarm_panel"),
                Goal.alone(Goal.holding(spaceItem("swarm_panel"))), "stars/tabby");
        node("stars/archive",   true, "", spaceItem("archive_lamp"), Goal.known("haunt/swarm_archive"), "stars/tabby");

        node("hydrogen_maser",   true, "", spaceItem("hydrogen_maser"),
                Goal.alone(Goal.holding(spaceItem("hydrogen_maser"))), "radio_telescope", "stars/archive");
        node("night_record",   true, "", spaceItem("night_record"), Goal.known("interferometer/night/"), "hydrogen_maser");

        node("focus_found",   true, "", spaceItem("shadow_image"), Goal.known("focus/found"), "night_record");
        node("stars/sgr_a",   true, "", spaceItem("focus_lens"), Goal.known("interstellar/sgr_a"), "focus_found");

        node("focus_wing_star",   true, "", spaceItem("focus_vault"), Goal.known("focus/wing/star"), "stars/sgr_a");

        // Only the two focus docks and their wings go into FAR_ROADS here. current swings back to
        // INTERSTELLAR for focus_heart, which needs all three wings.
        current = Chapter.FAR_ROADS;
        // spindle_keel_3 is added much further down. Prerequisites are only ids, so the forward
        // reference is allowed.
        node("focus_dock_dark",   true, "", spaceItem("ship_module_spindle_keel_3"),
                Goal.known("focus/dock/dark"), "spindle_keel_3");
        node("focus_dock_fire",   true, "", spaceItem("ship_module_crucible_jacket_3"),
                Goal.known("focus/dock/fire"), "crucible_jacket_3");
        node("focus_wing_dark",   true, "", spaceItem("void_leak"), Goal.known("focus/wing/dark"), "focus_dock_dark");
        node("focus_wing_fire",   true, "", spaceItem("ringing_anvil"), Goal.known("focus/wing/fire"), "focus_dock_fire");

        current = Chapter.INTERSTELLAR;
        node("focus_heart",   true, "", spaceItem("focus_heart"), Goal.known("focus/heart"),
                "focus_wing_star", "focus_wing_dark", "focus_wing_fire");
        // One memo shared by icon and goal, so the registry is asked once for both.
        Supplier<Item> swallowedStar = memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("swallowed_star")));
        node("starless",   true, "", swallowedStar,
                Goal.either(
                        Goal.known("boss/starless"),
                        Goal.holding(swallowedStar)),
                "focus_heart");
        Supplier<Item> starInPalm = memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("star_in_palm")));
        node("star_in_palm",   true, "", starInPalm, Goal.holding(starInPalm), "starless");
        // tablet_last is added near the end of the block, in RINGWRIGHTS; the wayfarer still names
        // it as a prerequisite.
        node("wayfarer",   true, "", () -> ModShips.item("wayfarer"), Goal.known("ship/wayfarer"),
                "tablet_last", "starless");
        node("sewn_roads",   true, "", spaceItem("focus_dock"), Goal.known("roads/crossed"), "starless");
        node("light_whole",   true, "", spaceItem("whole_light"), Goal.known("epilogue/light"), "starless");
        node("prism_gate",   true, "", spaceItem("prism_threshold"), Goal.known("epilogue/overlook"), "light_whole");
        node("overlook",   true, "", spaceItem("light_basin"), Goal.known("epilogue/keepsake"), "prism_gate");
        node("blind_spots",   true, "", spaceItem("returned_light"), Goal.known("blind/cleared"), "starless");

        node("stars/helix",   true, "", spaceItem("dwarf_crystal"), Goal.known("interstellar/helix"), "star_records");
        node("stars/dwarf_crystal",   true, "", spaceItem("white_dwarf_crystal"),
                Goal.either(
                        Goal.holding(spaceItem("white_dwarf_crystal")),
                        Goal.known("interstellar/helix/crystal")),
                "stars/helix");
        // Holding either the tier-2 or the tier-3 drive counts, so a player who skips ahead with a
        // tier-3 module still meets this goal.
        node("star_drive_2",   true, "", spaceItem("ship_module_star_drive_2"),
                Goal.either(
                        Goal.holdingAny(() -> List.of(
                                spaceItem("ship_module_star_drive_2").get(),
                                spaceItem("ship_module_star_drive_3").get())),
                        Goal.known("interstellar/crab", "interstellar/cygnus", "interstellar/magnetar")),
                "pulsar_navigator", "stars/seed");
        // stars/crab, its prerequisite, is added on a later line and itself needs star_drive_2.
        node("star_drive_3",   true, "", spaceItem("ship_module_star_drive_3"),
                Goal.either(
                        Goal.holding(spaceItem("ship_module_star_drive_3")),
                        Goal.known("interstellar/magnetar")),
                "stars/crab");
        node("stars/crab",   true, "", spaceItem("crab_filament"), Goal.known("interstellar/crab"),
                "star_records", "star_drive_2");
        node("stars/pulsar",   true, "", spaceItem("neutron_dust"), Goal.known("interstellar/crab/pulsar"), "stars/crab");
        node("stars/crab_survey",   true, "", spaceItem("neutron_knot"), Goal.known("interstellar/crab/survey"), "stars/crab");
        node("stars/cygnus",   true, "", spaceItem("plasma_clump"), Goal.known("interstellar/cygnus"),
                "star_records", "star_drive_2", "body/cygnus_x1");
        node("stars/time_well",   true, "", spaceItem("station_kit_chrono_cell"),
                Goal.known("interstellar/cygnus/banked"), "stars/cygnus");

        // A one-node detour: magnetar_series sits among INTERSTELLAR nodes but is stamped SPACE,
        // and INTERSTELLAR is restored right after.
        current = Chapter.SPACE;
        node("magnetar_series",   true, "", () -> ModRadio.PRINTOUT.get(), Goal.known("nav/magnetar"), "radio_signals");

        current = Chapter.INTERSTELLAR;
        node("stars/magnetar",   true, "", spaceItem("shell_glass"), Goal.known("interstellar/magnetar"),
                "magnetar_series", "star_drive_3");
        node("stars/starquake",   true, "", spaceItem("shell_slag"), Goal.known("interstellar/magnetar/quake"),
                "stars/magnetar");
        node("stars/magnetar_scale",   true, "", spaceItem("magnetar_scale"),
                Goal.either(
                        Goal.holding(spaceItem("magnetar_scale")),
                        Goal.known("research/magnetic_shield")),
                "stars/magnetar");
        // station_research is added later, in the SPACE station branch; the shield needs it as
        // well as the magnetar scale.
        node("magnetic_shield",   true, "", spaceItem("ship_module_magnetic_shield_1"),
                Goal.known("research/magnetic_shield"), "stars/magnetar_scale", "station_research");

        current = Chapter.ROAD_ENDS;
        node("interrift",   true, "", () -> ModShips.item("moth"), Goal.known("space/interrift"), "starship");
        node("depths",   true, "", () -> ModShips.item("salamander"), Goal.known("space/depths"), "starship");

        node("rift_fauna",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("weaver_bobbin"))),
                Goal.known("fauna/chorus_drifter","fauna/void_eel","fauna/runaway_drone","fauna/skein_weaver"), "interrift");
        node("depths_fauna",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("fire_pearl"))),
                Goal.known("fauna/magma_ray","fauna/fire_bubble","fauna/obsidian_mite","fauna/cache_angler"), "depths");

        node("magma_anomalies",   true, "", () -> ModDepthsEnd.SEISMOGRAM.get(), Goal.known("anomaly/fifth_echo","anomaly/heartbeat","anomaly/wandering_heat","anomaly/cold_spot"), "depths");
        node("great_geode",   true, "",
                () -> ModDepthsEnd.ROSE_CRYSTAL.get().asItem(), Goal.known("geode/great"), "depths");
        node("geode_song",   true, "", () -> ModDepthsEnd.GREAT_FIRE_ROSE.get(), Goal.known("geode/heart"), "great_geode");
        node("small/low_sun",   true, "", () -> ModDepthsEnd.SUNCOAL.get(), Goal.known("world/low_sun"), "magma_anomalies");

        node("cold_geode",   true, "", () -> ModDepthsEnd.SHADOW_CLOT.get(), Goal.known("geode/cold"), "magma_anomalies");
        node("the_rising",   true, "", () -> ModDepthsEnd.EMBER_NEST.get().asItem(), Goal.known("anomaly/wandering_heat/rising"), "magma_anomalies");

        node("crucible_threshold",   true, "", () -> ModDepthsEnd.THRESHOLD_PLAQUE.get().asItem(), Goal.known("threshold/crucible"), "magma_anomalies");
        node("crucible_awake",   true, "", () -> ModCrucible.ANVIL.get().asItem(), Goal.known("crucible/awake"), "crucible_threshold");

        node("crucible",  true, "", () -> ModCrucible.TEMPERED_RING.get(), Goal.known("structure/depths_crucible"), "crucible_awake");
        node("last_giant",   true, "", memo(() ->
                BuiltInRegistries.ITEM.getValue(ModCommon.id("last_ember"))),
                Goal.either(
                        Goal.known("boss/last_giant"),
                        Goal.holding(memo(() ->
                                BuiltInRegistries.ITEM.getValue(ModCommon.id("last_ember")))))
                , "crucible");
        node("crucible_jacket",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_1"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_1"))))
                , "last_giant");
        node("giant_hammer",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("giant_hammer"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("giant_hammer"))))
                , "last_giant");

        // rift_end/threshold is added later, in the ROAD_ENDS station block, and is named here
        // ahead of its definition.
        node("loom_awake",   true, "", () -> ModLoom.HEDDLE.get().asItem(), Goal.known("loom/awake"), "rift_end/threshold");
        node("loom",   true, "", () -> ModLoom.WEAVE.get().asItem(), Goal.known("structure/interrift_loom"), "loom_awake");

        node("spinner",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("spindle"))),
                Goal.either(
                        Goal.known("boss/spinner"),
                        Goal.holding(memo(() ->
                                BuiltInRegistries.ITEM.getValue(ModCommon.id("spindle")))))
                , "loom");
        node("spindle_keel",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_1"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_1"))))
                , "spinner");
        node("warp_thread",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("warp_thread"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("warp_thread"))))
                , "spinner");

        // From here through the weave sampler branch, every node lands in FAR_ROADS until SPACE is
        // set again for the station orders.
        current = Chapter.FAR_ROADS;
        node("weave_pattern",    true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("weaver_bobbin"))),
                Goal.known("nav/sargasso"), "spindle_keel");
        node("weave_sargasso",    true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_1"))),
                Goal.known("underweave/sargasso"), "weave_pattern");

        node("deep_section",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ringwoodite"))),
                Goal.known("nav/ringwoodite_sea"), "crucible_jacket");
        node("deep_ringwoodite_sea",    true, "", memo(() ->
                BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_1"))),
                Goal.known("underdeep/ringwoodite_sea"), "deep_section");
        node("sea_water",   true, "", () -> ModDeep.HYDROUS_RINGWOODITE.get().asItem(),
                Goal.holding(() -> ModDeep.HYDROUS_RINGWOODITE.get().asItem()), "deep_ringwoodite_sea");
        node("sea_vein",   true, "", () -> ModDeep.RINGWOODITE_VEIN.get().asItem(),
                Goal.known("underdeep/ringwoodite_sea/vein"), "sea_water");
        node("mephisto_worm",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("mephisto_cuticle"))),
                Goal.known("fauna/mephisto_worm"), "deep_ringwoodite_sea");
        node("inclusion_diamond",   true, "", ModDeep.INCLUSION_DIAMOND,
                Goal.holding(ModDeep.INCLUSION_DIAMOND), "deep_ringwoodite_sea");
        node("pressure_capsule",   true, "", ModDeep.PRESSURE_CAPSULE,
                Goal.holding(ModDeep.PRESSURE_CAPSULE), "inclusion_diamond");

        node("deep_bridgmanite_halls",   true, "", ModDeep.BRIDGMANITE,
                Goal.known("underdeep/bridgmanite_halls"), "deep_ringwoodite_sea");
        node("halls_cut",   true, "", () -> ModDeep.BRIDGMANITE_SEAM.get().asItem(),
                Goal.known("underdeep/bridgmanite_halls/cut"), "deep_bridgmanite_halls");
        node("halls_carried",   true, "", ModDeep.BRIDGMANITE,
                Goal.known("underdeep/bridgmanite_halls/carried"), "halls_cut");

        node("crucible_jacket_2",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_2"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_2"))))
                , "sea_water");
        node("crucible_jacket_3",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_3"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_crucible_jacket_3"))))
                , "crucible_jacket_2", "focus_found");

        node("deep_buried_world",   true, "",
                () -> ModDeepLands.BURIED_ROCK.get().asItem(),
                Goal.known("underdeep/buried_world"), "crucible_jacket_2");
        node("buried_core",   true, "", ModDeepLands.BURIED_CORE,
                Goal.holding(ModDeepLands.BURIED_CORE), "deep_buried_world");
        node("buried_hollow",   true, "", () -> ModDeepLands.HOLLOW_ASH.get().asItem(),
                Goal.known("underdeep/buried_world/hollow"), "deep_buried_world");
        node("buried_carried",   true, "", ModDeepLands.BURIED_CORE,
                Goal.known("underdeep/buried_world/carried"), "buried_core");

        node("deep_iron_ocean",   true, "",
                () -> ModDeepLands.IRON_CRUST.get().asItem(),
                Goal.known("underdeep/iron_ocean"), "crucible_jacket_2");
        node("ocean_snow",   true, "", ModDeepLands.IRON_SNOW,
                Goal.holding(ModDeepLands.IRON_SNOW), "deep_iron_ocean");
        node("ocean_coil",   true, "", ModDeepLands.CHARGED_COIL,
                Goal.holding(ModDeepLands.CHARGED_COIL), "deep_iron_ocean");

        node("deep_core_quarry",   true, "",
                () -> ModDeepLands.CORE_IRON_CRYSTAL.get().asItem(),
                Goal.known("underdeep/core_quarry"), "crucible_jacket_3");
        node("quarry_iron",   true, "", ModDeepLands.CORE_IRON,
                Goal.holding(ModDeepLands.CORE_IRON), "deep_core_quarry");

        // thread_chord, the prerequisite here, is added near the end of this chapter's block.
        node("far_string_bow",   true, "", spaceItem("string_bow"),
                Goal.holding(spaceItem("string_bow")), "thread_chord");
        node("far_needle",   true, "", spaceItem("ringwright_needle"),
                Goal.holding(spaceItem("ringwright_needle")), "weave_sampler");
        node("far_darning_rig",   true, "", spaceItem("ship_module_darning_rig_1"),
                Goal.holding(spaceItem("ship_module_darning_rig_1")), "weave_scarfield");
        node("far_twin_image",   true, "", spaceItem("ship_module_twin_image_1"),
                Goal.holding(spaceItem("ship_module_twin_image_1")), "thread_chord");
        node("far_plume_rod",   true, "", spaceItem("plume_rod"),
                Goal.holding(spaceItem("plume_rod")), "deep_buried_world");
        node("far_pendant",   true, "", spaceItem("anisotropic_pendant"),
                Goal.holding(spaceItem("anisotropic_pendant")), "quarry_iron");
        node("far_still",   true, "", spaceItem("station_kit_ringwoodite_still"),
                Goal.known("own_station/still"), "deep_ringwoodite_sea");
        node("far_geodynamo",    true, "", spaceItem("station_kit_geodynamo"),
                Goal.holding(spaceItem("station_kit_geodynamo")), "ocean_coil");

        node("quarry_shaft",   true, "", () -> ModDeepLands.CRUCIBLE_SEAL.get().asItem(),
                Goal.known("underdeep/core_quarry/shaft"), "deep_core_quarry");
        node("sargasso_yarn",   true, "", ModWeave.SARGASSO_YARN,
                Goal.holding(ModWeave.SARGASSO_YARN), "weave_sargasso");
        node("sargasso_spawn",    true, "", () -> ModWeave.SARGASSO_FLOSS.get().asItem(),
                Goal.known("underweave/sargasso/spawn"), "weave_sargasso");
        node("glass_larva",   true, "", ModWeave.GLASS_LARVA_JAR,
                Goal.holding(ModWeave.GLASS_LARVA_JAR), "sargasso_spawn");

        node("weave_scarfield",    true, "", () -> ModWeave.SCAR_KNOT.get().asItem(),
                Goal.known("underweave/scarfield"), "weave_sargasso");
        node("scar_darn",   true, "", ModWeave.SCAR_THREAD,
                Goal.known("underweave/scarfield/darn"), "weave_scarfield");
        node("scar_heard",    true, "", () -> ModWeave.SCAR_FRAY.get().asItem(),
                Goal.known("underweave/scarfield/heard"), "weave_scarfield");
        node("scar_empty",    true, "", () -> ModWeave.SCAR_TISSUE.get().asItem(),
                Goal.known("underweave/scarfield/empty"), "scar_heard");

        node("spindle_keel_2",   true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_2"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_2"))))
                , "sargasso_yarn");
        node("spindle_keel_3",    true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_3"))),
                Goal.holding(memo(() ->
                        BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_module_spindle_keel_3"))))
                , "spindle_keel_2", "focus_found");
        node("weave_sheer",    true, "", ModWeave.SHEER_GAUZE,
                Goal.known("underweave/sheer"), "spindle_keel_2");
        // Unlike the icons, this id list is computed while the static block runs: one tapestry id
        // per Sheer window, in WINDOWS order.
        node("sheer_tapestry",    true, "", () -> ModWeave.SHEER_HEM.get().asItem(),
                Goal.known(Sheer.WINDOWS.stream().map(w -> Sheer.tapestry(w.world()))
                        .toArray(String[]::new)),
                "weave_sheer");
        node("sheer_all",    true, "", () -> ModWeave.SHEER_FRAY.get().asItem(),
                Goal.known("underweave/sheer/all"), "sheer_tapestry");

        node("weave_sampler",    true, "", () -> ModWeave.SAMPLER_HOOP.get().asItem(),
                Goal.known("underweave/sampler"), "spindle_keel_2");
        node("sampler_swatches",    true, "", ModWeave.SWATCH,
                Goal.known("underweave/sampler/swatches"), "weave_sampler");
        node("sampler_woven",    true, "", ModWeave.PATTERN_CARD,
                Goal.known("underweave/sampler/woven"), "weave_sampler");
        node("weave_first_thread",    true, "", () -> ModWeave.STRING_CORE.get().asItem(),
                Goal.known("underweave/first_thread"), "spindle_keel_3");
        node("thread_chord",    true, "", ModWeave.STRING_SINEW,
                Goal.known("underweave/first_thread/chord"), "weave_first_thread");

        // Back to SPACE for station orders and trust. ROAD_ENDS follows for rift and vent
        // stations, then SPACE again for the orbital station.
        current = Chapter.SPACE;
        node("station_orders",   true, "", () -> ModStations.BOARD.get().asItem(), Goal.known("order/done"), "stations");
        node("station_trust",  true, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("station_parcel"))),
                Goal.known("trust/lunarian/1","trust/martian/1",
                 "trust/venusian/1","trust/jovian/1",
                 "trust/saturnian/1","trust/neptunian/1",
                 "trust/facetkin/1","trust/comb_keeper/1",
                 "trust/lashkin/1","trust/glassbreather/1",
                 "trust/gilded/1","trust/myconid/1",
                 "trust/mourner/1","trust/giantkin/1"), "station_orders");

        node("ring_race",   true, "", spaceItem("ship_module_thrusters_1"),
                Goal.known("race/finished"), "station_orders");
        node("bounty",   true, "", spaceItem("rockgnawer_tooth"),
                Goal.known("order/hunt"), "station_orders");
        node("trust_kin",   true, "", spaceItem("crew_contract"), Goal.known("trust/kin"), "station_trust");
        node("trust_sworn",   true, "", spaceItem("comet_core"), Goal.known("trust/sworn"), "trust_kin");
        current = Chapter.ROAD_ENDS;
        // The key map lookup runs when the icon is first read. The four structure ids name the
        // rift stations this goal checks.
        node("rift_stations",    true, "", () -> ModStations.KEYS.get("vigil_eye").get(),
                Goal.known(
                        "structure/station_seam_prism",
                        "structure/station_drifting_comb",
                        "structure/station_vigil_eye",
                        "structure/station_long_breath"), "interrift");
        node("rift_end/shards",   true, "",
                () -> ModRiftEnd.SHARD_GLASS.get().asItem(), Goal.known("planetoid/shards"), "interrift");
        node("rift_end/records",  true, "",
                () -> ModRiftEnd.SUNDERED_RECORD.get().asItem(), Goal.known("record/sundered/all"), "rift_end/shards");

        node("rift_end/knot",  true, "",
                () -> ModRealmSpace.VOID_THREAD.get().asItem(), Goal.known("anomaly/knot/studied"), "interrift");
        node("rift_end/threshold",   true, "", () -> Items.CRYING_OBSIDIAN, Goal.known("anomaly/knot/threshold"), "rift_end/knot");
        node("rift_end/nest",  true, "", () -> ModRiftEnd.FIRSTSHELL.get().asItem(), Goal.known("planetoid/nest"), "interrift");
        node("rift_end/plating",  true, "",
                () -> ModRiftEnd.FIRSTSHELL_PLATING.get().asItem(),
                Goal.holding(() -> ModRiftEnd.FIRSTSHELL_PLATING.get().asItem()), "rift_end/nest");
        node("rift_end/enderhome",  true, "",
                () -> ModRiftEnd.MESSENGER_NACRE.get().asItem(), Goal.known("planetoid/enderhome"), "interrift");
        node("rift_end/tide",   true, "",
                () -> ModRealmSpace.VOID_CRYSTAL.get().asItem(), Goal.known("anomaly/void_tide/shelter"), "interrift");
        node("vent_stations",    true, "",
                () -> ModStations.KEYS.get("giants_palm").get(),
                Goal.known(
                        "structure/station_hanging_anvil",
                        "structure/station_wander_cap",
                        "structure/station_last_tear",
                        "structure/station_giants_palm"), "depths");
        current = Chapter.SPACE;
        node("orbital_emitter",    true, "", () -> ModOrbital.HEART.get().asItem(),
                Goal.alone(Goal.holding(() -> ModOrbital.HEART.get().asItem())), "stations");
        node("own_station",   true, "", () -> ModOrbital.SEED.get(),
                Goal.known("own_station/built"), "orbital_emitter");
        node("station_research",    true, "", () -> ModOrbital.KIT_ITEMS.get("observatory").get(),
                Goal.known("own_station/research"), "own_station");
        node("station_tiers",    true, "", () -> ModOrbital.KIT_ITEMS.get("tier").get(),
                Goal.known("own_station/tier_1"), "own_station");
        node("station_crew",   true, "", () -> ModOrbital.GOODS.get("crew_contract").get(),
                Goal.known("own_station/crew"), "station_tiers");
        node("station_routes",   true, "", () -> ModOrbital.GOODS.get("cargo_drone").get(),
                Goal.known("own_station/route_paid"), "station_tiers");
        // Holding any one of the three zero-g suit modules counts. The node draws the MMU, and
        // linkSeeAlso lists the other two.
        node("zero_g_suit",   true, "", () -> ModItems.suitModule(SuitModule.MMU).get(),
                Goal.holdingAny(() -> List.of(
                        ModItems.suitModule(SuitModule.MMU).get(),
                        ModItems.suitModule(SuitModule.MAG_BOOTS).get(),
                        ModItems.suitModule(SuitModule.TETHER).get())), "first_flight");
        node("zero_g_forge",   true, "", () -> ModOrbital.KIT_ITEMS.get("forge").get(),
                Goal.known("own_station/forged"), "station_tiers");
         // Passes the method itself as the supplier, so starGear rebuilds its list each time the
         // goal asks for it.
         node("star_gear",     true, "", spaceItem("widmanstatten_blade"),
                Goal.holdingAny(Guide::starGear), "zero_g_forge");
        // A single INTERSTELLAR node in the middle of the SPACE gear group; SPACE is restored
        // before road_armor.
        current = Chapter.INTERSTELLAR;
        node("star_gear_deep",     true, "", spaceItem("horizon_spear"),
                Goal.holdingAny(Guide::starGearDeep), "star_gear", "stars/crab");

         current = Chapter.SPACE;
         node("road_armor",     true, "", spaceItem("crucible_plate_chestplate"),
                Goal.holdingAny(Guide::roadArmor), "star_gear");

         node("lightbearer",    true, "", spaceItem("lightbearer"),
                Goal.holding(spaceItem("lightbearer")), "star_gear");

        current = Chapter.FRONTIER;
        // foodIcon is not memoised, so the preferred-food lookup runs on every icon read.
        node("alien_food",    true, "", Guide::foodIcon,
                Goal.holdingAny(FOODS), moonLanding);
        node("world_ores",   true, "", () -> ModOres.item("titanium_ingot"),
                Goal.holdingAny(ORES), moonLanding);
        // Any stack that Gear::is accepts counts, with no single item required.
        node("world_gear",   true, "",  Guide::gearIcon, new Goal.Holding(Gear::is), "world_ores");
        // Needs a gear weapon whose mastery level is at least 2. A level-1 weapon, or any
        // non-weapon stack, fails.
        node("weapon_mastery",   true, "mastery",  null,
                new Goal.Holding(stack -> stack.getItem() instanceof GearWeaponItem
                        && Weapons.mastery(stack).level() >= 2), "world_gear");
        node("world_armour",   true, "", Guide::armourIcon,
                new Goal.Holding(stack -> stack.getItem() instanceof GearArmorItem), "world_gear");
        node("world_artifacts",    true, "", Guide::artifactIcon,
                new Goal.Holding(stack -> stack.getItem() instanceof ArtifactItem), "world_gear");
        // Each call adds a node named after the weapon item, met by holding it and placed after
        // the world's master node or, for a world without a gate boss, after its landing.
        heartWeapon("colossus_scepter",   Worlds.MOON);

        heartWeapon("twilight_blade",   Worlds.MERCURY);
        heartWeapon("caustic_whip",    Worlds.VENUS);
        heartWeapon("leviathan_wing",   Worlds.JUPITER);
        heartWeapon("hexagon_pernach",    Worlds.SATURN);
        heartWeapon("gatherer_flail",   Worlds.URANUS);
        heartWeapon("gale_tail",   Worlds.NEPTUNE);

        heartWeapon("mother_fan",   Worlds.HIVE);

        heartWeapon("tyrant_claw",   Worlds.MARS);
        heartWeapon("master_hammer",  Worlds.FORGE);
        heartWeapon("giant_spine",    Worlds.ASH);
        heartWeapon("fruiting_staff",  Worlds.MYCELIUM);
        heartWeapon("sorrow_rod",  Worlds.LAMENT);
        heartWeapon("vigil_dagger",   Worlds.EYE);

        heartWeapon("first_cut_staff",    Worlds.FACET);
        heartWeapon("wyrm_horn",  Worlds.BREATH);

        // From here BASE holds the machine nodes. device() adds an untracked node whose icon and
        // goal are the MK1 block item of the given kind.
        current = Chapter.BASE;
        device("coal_generator", Kind.COAL_GENERATOR, JOURNAL);
        node("resonance",   false, "", ModItems.TUNER, Goal.known("beam/linked"), "coal_generator");
        device("inductor", Kind.INDUCTOR, "resonance");
        // Also needs the Neptune landing, so entanglement sits late although it is a BASE node.
        node("entanglement",   false, "", () -> ModBlocks.ENTANGLED_RESONATOR.get().asItem(),
                Goal.known("beam/entangled"), "resonance", "world/neptune");
        device("battery", Kind.BATTERY, "coal_generator");
        device("electric_furnace", Kind.ELECTRIC_FURNACE, "battery");
        device("crusher",   Kind.CRUSHER, "electric_furnace");
        device("spectral_lab", Kind.SPECTRAL_LAB, "resonance");
        node("spectrum",  false, "", () -> ModBlocks.device(Kind.SPECTRAL_LAB, Mark.MK1).get().asItem(),
                Goal.known("spectrum/ref/"), "spectral_lab");
        node("spectrograph",  false, "", ModItems.SPECTROGRAPH,
                Goal.alone(Goal.holding(ModItems.SPECTROGRAPH)), "spectrum");
        node("helium",     false, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("helium_canister"))),
                Goal.known("spectrum/ref/he"), "spectrograph");
        node("life_signs",     false, "", () -> Items.OAK_SAPLING,
                Goal.known("spectrum/mark/life"), "spectrograph");
        node("ore_scanner",   false, "", ModItems.ORE_SCANNER,
                Goal.alone(Goal.holding(ModItems.ORE_SCANNER)), "spectrum");
        // Knowing any one of the three sample ids counts, because each is its own Goal.known
        // inside Goal.either.
        node("unknown_sample",    false, "", ModItems.UNKNOWN_MINERAL,
                Goal.either(Goal.known(
                        "spectrum/known/unknown_mineral"),
                        Goal.known("spectrum/known/strange_alloy"),
                        Goal.known("spectrum/known/alien_dust")), "spectrum");

        // Builds one Goal.known per listed suffix, each prefixed spectrum/known/, and hands the
        // array to Goal.either. The stream runs now, during the static block.
        node("weak_spot",   false, "",
                memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id("acid_gland"))),
                Goal.either(Stream.of("gland","selenite_core","hematite_plate","cryo_essence","storm_gland","marrow","wax","weeping_glass","gilding","spores")
                        .map(h -> Goal.known("spectrum/known/" + h)).toArray(Goal[]::new)), "spectrum");
        node("handbook_complete",   false, "", ModItems.STARDUST,
                Goal.known("spectrum/complete"), "spectrograph");

        // device() passes every extra prerequisite through, so the melt pump also needs the forge
        // vent.
        device("melt_pump",  Kind.MELT_PUMP, "crusher", "vent/forge");
        device("solar_panel", Kind.SOLAR_PANEL, "battery");
        device("bioreactor",  Kind.BIOREACTOR, "coal_generator");
        device("oxygen_tank",  Kind.OXYGEN_TANK, "bioreactor");
        device("oxygen_vent",  Kind.OXYGEN_VENT, "oxygen_tank");
        device("oxygen_dome",  Kind.OXYGEN_DOME, "oxygen_vent", "world/moon");
        node("spacesuit",    false, "", ModItems.SUIT_CHESTPLATE, "oxygen_tank");
        node("dressing_table",  false, "", () -> ModBlocks.DRESSING_TABLE.get().asItem(),
                "oxygen_tank");
        node("hydroponics", false, "", () -> ModBlocks.HYDROPONICS.get().asItem(),
                JOURNAL);
        device("suit_station", Kind.SUIT_STATION, "spacesuit");

        device("fuel_depot", Kind.FUEL_DEPOT, "refinery");
        device("launch_gantry", Kind.LAUNCH_GANTRY, "fuel_depot");
        device("charging_gantry", Kind.CHARGING_GANTRY, "launch_gantry", "lunar_rocket");
        device("acid_scrubber", Kind.ACID_SCRUBBER, "oxygen_dome", "world/venus");
        device("pearl_liquefier", Kind.PEARL_LIQUEFIER, "launch_gantry", "rift/facet");
        device("cryo_still", Kind.CRYO_STILL, "launch_gantry", "vent/forge");
        device("mail_station", Kind.MAIL_STATION, "electric_furnace");
        node("storage_terminal",  false, "", () -> ModBlocks.device(Kind.STORAGE_TERMINAL, Mark.MK1).get().asItem(),
                Goal.alone(Goal.holding(() -> ModBlocks.device(Kind.STORAGE_TERMINAL, Mark.MK1).get().asItem())),
                "mail_station");
        node("assembler",  false, "", () -> ModBlocks.device(Kind.ASSEMBLER, Mark.MK1).get().asItem(),
                Goal.alone(Goal.holding(() -> ModBlocks.device(Kind.ASSEMBLER, Mark.MK1).get().asItem())),
                "storage_terminal");
        device("converter", Kind.CONVERTER, "battery");
        node("liquids",  false, "", () -> ModFluids.bucket(Liquid.ROCKET_FUEL),
                new Goal.Holding(stack -> stack.getItem() instanceof LiquidBucketItem), "refinery");
        node("airlock",  false, "", () -> ModBlocks.AIRLOCK_DOOR.get().asItem(),
                Goal.alone(Goal.holding(() -> ModBlocks.AIRLOCK_DOOR.get().asItem())), "oxygen_vent");
        // Goal.Holding(Guide::upgrade) accepts machine cores, upgrade items or above-MK1 device
        // blocks. The node draws the MK2 core.
        node("machine_upgrades",  false, "", ModItems.MACHINE_CORE_MK2,
                Goal.alone(new Goal.Holding(Guide::upgrade)), "coal_generator");
        // Worlds.MOON.landingId() gives the same id as the moonLanding local used in the Frontier
        // nodes.
        device("gravity_generator", Kind.GRAVITY_GENERATOR, "machine_upgrades", Worlds.MOON.landingId());
        node("instruments",   false, "", ModItems.MULTIMETER,
                Goal.alone(new Goal.Holding(stack ->
                        stack.is(ModItems.MULTIMETER.get()) || stack.is(ModItems.MANOMETER.get()))), "machine_upgrades");
        node("lift",    false, "", () -> ModBlocks.device(Kind.LIFT, Mark.MK1).get().asItem(),
                Goal.alone(Goal.holding(() -> ModBlocks.device(Kind.LIFT, Mark.MK1).get().asItem())), "instruments");
        // Met by holding the MK1 jump pad or by the jump_pad/made flag. It also needs the Moon
        // landing by its literal id.
        node("jump_pad",    false, "", () -> ModBlocks.device(Kind.JUMP_PAD, Mark.MK1).get().asItem(),
                Goal.alone(Goal.either(
                        Goal.holding(() -> ModBlocks.device(Kind.JUMP_PAD, Mark.MK1).get().asItem()),
                        Goal.known("jump_pad/made"))), "lift", "world/moon");
        node("drone_nest",  false, "", () -> ModBlocks.device(Kind.DRONE_NEST, Mark.MK1).get().asItem(),
                Goal.alone(Goal.holding(() -> ModBlocks.device(Kind.DRONE_NEST, Mark.MK1).get().asItem())), "assembler");
        // Any stack SuitModule.of recognises counts. COOLER is only the icon, and linkSeeAlso
        // lists every other module.
        node("suit_modules",   false, "",
                () -> ModItems.suitModule(SuitModule.COOLER).get(),
                Goal.alone(new Goal.Holding(stack -> SuitModule.of(stack) != null)), "suit_station");
        node("backpack",   false, "", () -> ModComfort.backpack(Mark.MK1).get(),
                Goal.alone(new Goal.Holding(stack -> stack.getItem() instanceof BackpackItem)),
                "suit_modules");

        // FIRST_LIGHT again for events, weather, the observatory and village crafts, all declared
        // among the late nodes.
        current = Chapter.FIRST_LIGHT;
        node("world_events",    true, "events", null,
                Goal.known("survived/"), "body/moon");
        node("world_weather",    true, "weather", null,
                Goal.known("weather/"), FIRST_LIGHT);


        // decorIcon prefers one decor block and falls back to the first, while the goal accepts
        // any item from DECOR.
        node("observatory",     true, "",  Guide::decorIcon,
                Goal.holdingAny(DECOR), "constellation/ursa_major");

        node("village_crafts",   false, "village", null, Goal.known("trade/"), JOURNAL);

         // The last chapter switch in the block: every node from here to linkSeeAlso lands in
         // RINGWRIGHTS, several of them needing nodes from other chapters.
         current = Chapter.RINGWRIGHTS;
         node("script_signs",   false, "script", null, Goal.known("script/seen"), JOURNAL);
         node("script_first",    true, "", () -> ModScript.GLYPH_STONE.get().asItem(), Goal.known("script/read/"), "script_signs");
         node("script_cache",   true, "", () -> ModScript.CACHE.get().asItem(), Goal.known("script/cache"), "script_first");
         node("script_court",    true, "natives", null,
                 Goal.known("script/read/moon_court"),
                 "script_first", Worlds.MOON.landingId());

         node("script_gates",   true, "gates", null,
                 Goal.known("script/gates"), "script_first");
         node("script_scholar",   true, "script", null,
                 Goal.known("script/scholar"), "script_gates");

         // Needs both script_first and first_flight, tying the script line to the first space
         // flight.
         node("mystery_slab",   true, "slab", null,
                 Goal.known("trial/gaze"), "script_first", "first_flight");
         node("tablet_gaze",    true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/gaze"), "mystery_slab");
         node("tablet_mirrors",    true, "", () -> ModScript.LENS_BLUEPRINT.get(),
                 Goal.known("ringwright/mirrors"), "tablet_gaze", "small/ceres");
         node("tablet_ark",   true, "", () -> ModScript.NICHE.get().asItem(),
                 Goal.known("ringwright/ark"), "tablet_mirrors", "small/europa");

         node("wow_signal",   true, "wow", null,
                 Goal.known("wow/heard", "anomaly/wow_signal"), "tablet_gaze");
         node("watch_rings",   true, "", spaceItem("ring_spark"),
                 Goal.holding(spaceItem("ring_spark")), "script_signs", Worlds.MOON.landingId());
         node("ringwright_lens",   true, "", spaceItem("ringwright_lens"),
                 Goal.holding(spaceItem("ringwright_lens")), "tablet_mirrors", "watch_rings");
         node("tablet_heat",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/heat"), "tablet_ark");
         node("tablet_beacons",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/beacons"), "tablet_heat");
         node("tablet_voice",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/voice"), "tablet_beacons");
         node("tablet_seam",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/seam"), "tablet_voice");
         node("tablet_anchor",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/anchor"), "tablet_seam");
         node("tablet_threshold",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/threshold"), "tablet_anchor");
         node("tablet_wardens",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/wardens"), "tablet_threshold", "rift_end/nest");
         node("tablet_messengers",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/messengers"), "tablet_wardens", "rift_end/enderhome");
         node("tablet_hunger",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/hunger"), "tablet_messengers", "stars/archive");
         node("tablet_warp",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/warp"), "tablet_messengers", "spinner");
         node("tablet_hearth",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/hearth"), "tablet_messengers", "small/low_sun");
         node("tablet_rings",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/rings"), "tablet_hearth", "last_giant");
         // Needs light_whole from INTERSTELLAR. The wayfarer in turn names this node, so the two
         // chapters depend on each other.
         node("tablet_last",   true, "", () -> ModScript.TABLET.get(),
                 Goal.known("ringwright/last"), "tablet_rings", "light_whole");

         node("road_knots",   true, "", () -> ModRoadMarks.KNOT.get().asItem(),
                 Goal.known("knot/"), "ringwright_lens", "weave_sargasso");
         // RoadMarks.Kind.KNOT.all() is called now, and its result becomes this goal's list of
         // ids.
         node("road_knots_all",   true, "", () -> ModRoadMarks.KNOT.get().asItem(),
                 Goal.known(RoadMarks.Kind.KNOT.all()), "road_knots");
         node("road_hallmarks",   true, "", () -> ModRoadMarks.HALLMARK.get().asItem(),
                 Goal.known("hallmark/"), "ringwright_lens", "deep_ringwoodite_sea");
         node("road_hallmarks_all",   true, "", () -> ModRoadMarks.HALLMARK.get().asItem(),
                 Goal.known(RoadMarks.Kind.HALLMARK.all()), "road_hallmarks");

         node("wow_bearing",   true, "bearing", null,
                 Goal.known("wow/fix"), "tablet_ark", "wow_signal");

        // Runs after every built-in node is added. also() keys rows by plain strings, so a
        // see-also row does not need its node to exist.
        linkSeeAlso();
        GuideAddons.ready();
    }



    /**
     * A chapter of the guide: the mod's own in their fixed order, then those addons add at run
     * time, in the order they were added. A class rather than an enum so that addons can add
     * chapters; it keeps the enum's values(), valueOf(), name() and ordinal().
     */
    public static final class Chapter {
        /** Every chapter in ordinal order. Declared before the constants, which add themselves. */
        private static final List<Chapter> ALL = new ArrayList<>();

        /**
         * Construction order fixes ordinals: FIRST_LIGHT is 0 and RINGWRIGHTS, the fourteenth, is
         * 13, so the first addon chapter gets 14. Each icon is a lambda, so its item is fetched
         * only when item() is called.
         */
        public static final Chapter FIRST_LIGHT = new Chapter("FIRST_LIGHT", "first_light", () -> ModItems.REFRACTOR_TELESCOPE.get(), false);
        public static final Chapter REFLECTOR = new Chapter("REFLECTOR", "reflector", () -> ModItems.REFLECTOR_TELESCOPE.get(), false);
        public static final Chapter ASTROGRAPH = new Chapter("ASTROGRAPH", "astrograph", () -> ModItems.ASTROGRAPH.get(), false);
        public static final Chapter GRAVISCOPE = new Chapter("GRAVISCOPE", "graviscope", () -> ModItems.GRAVISCOPE.get(), false);
        public static final Chapter VENTS = new Chapter("VENTS", "vents", () -> ModItems.MAGMASCOPE.get(), false);
        public static final Chapter RIFTS = new Chapter("RIFTS", "rifts", () -> ModItems.RIFTSCOPE.get(), false);
        public static final Chapter ROCKETS = new Chapter("ROCKETS", "rockets", () -> ModItems.rocket(RocketTier.LUNAR).get(), false);
        public static final Chapter FRONTIER = new Chapter("FRONTIER", "frontier", () -> ModBlocks.GATE_CORE.get().asItem(), false);
        public static final Chapter SPACE = new Chapter("SPACE", "space", () -> ModShips.item("swift"), false);
        public static final Chapter INTERSTELLAR = new Chapter("INTERSTELLAR", "interstellar", () -> BuiltInRegistries.ITEM.getValue(
                ModCommon.id("ship_module_star_drive_1")), false);
        public static final Chapter ROAD_ENDS = new Chapter("ROAD_ENDS", "road_ends", () -> ModShips.item("moth"), false);
        public static final Chapter FAR_ROADS = new Chapter("FAR_ROADS", "far_roads", () -> BuiltInRegistries.ITEM.getValue(
                ModCommon.id("ship_module_spindle_keel_1")), false);
        public static final Chapter BASE = new Chapter("BASE", "base", () -> ModBlocks.device(Kind.COAL_GENERATOR, Mark.MK1).get().asItem(), false);
        public static final Chapter RINGWRIGHTS = new Chapter("RINGWRIGHTS", "ringwrights", () -> ModScript.GLYPH_STONE.get().asItem(), false);

        /**
         * Enum-style constant name, upper case. For an addon chapter it is the full id in upper
         * case.
         */
        private final String name;
        /**
         * Lower-case key for built-in chapters, or namespace:id for addon chapters.
         */
        private final String id;
        private final Supplier<? extends Item> item;
        private final boolean addon;
        /**
         * Index in ALL, taken from its size just before this chapter is appended.
         */
        private final int ordinal;

        /**
         * Private, so the constants and addon() are the only callers. Both append through here,
         * which keeps ordinal equal to the chapter's index in ALL.
         */
        private Chapter(String name, String id, Supplier<? extends Item> item, boolean addon) {
            this.name = name;
            this.id = id;
            this.item = item;
            this.addon = addon;
            this.ordinal = ALL.size();
            ALL.add(this);
        }

        /**
         * Adds an addon's chapter after every chapter so far. Its id is {@code namespace:id} and
         * its name that id in upper case; throws for an id already taken.
         */
        public static synchronized Chapter addon(String namespace, String id, Supplier<? extends Item> item) {
            // For namespace "mymod" and id "deep" the id is "mymod:deep" and the name
            // "MYMOD:DEEP". Every full id contains a colon, so it cannot equal a built-in id, none
            // of which has one.
            String full = namespace + ":" + id;
            if (ALL.stream().anyMatch(chapter -> chapter.id.equals(full))) {
                throw new IllegalArgumentException("Guide chapter " + full + " already exists");
            }
            // Locale.ROOT keeps the upper-casing independent of the default locale.
            return new Chapter(full.toUpperCase(Locale.ROOT), full, item, true);
        }

        /** Every chapter, the mod's own first; a new array on each call, as an enum's is. */
        public static Chapter[] values() {
            // Copies ALL into a fresh array, so callers may change the array without touching the
            // chapter list.
            return ALL.toArray(new Chapter[0]);
        }

        /** The chapter with this name, as {@link #name()} gives it. */
        public static Chapter valueOf(String name) {
            // Linear scan by exact name. A wrong case or an unknown name throws rather than
            // returning null.
            for (Chapter chapter : ALL) if (chapter.name.equals(name)) return chapter;
            throw new IllegalArgumentException("No guide chapter " + name);
        }

        public String name() { return this.name; }
        public int ordinal() { return this.ordinal; }
        /** Whether an addon added this chapter. */
        public boolean addon() { return this.addon; }
        public String id() { return this.id; }
        /**
         * Calls the icon supplier on every call; nothing is cached here.
         */
        public Item item() { return this.item.get(); }
        /**
         * Filters NODES by identity, so the list follows insertion order, built-in before addon
         * nodes. A new list is made on each call.
         */
        public List<GuideNode> nodes() {
            return NODES.stream().filter(node -> node.chapter() == this).toList();
        }

        @Override
        public String toString() { return this.name; }
    }

    /**
     * Collects the listed ids that are registered, in list order, and skips missing ones through
     * getOptional. Passed as a supplier, it is rebuilt on each call.
     */
    private static List<Item> starGear() {
        List<Item> gear = new ArrayList<>();
        for (String id : List.of("widmanstatten_blade", "comet_bow", "pulsar_rod", "wow_compass", "set_star_seed",
                "visitor_sail", "meteoric_plate_helmet", "meteoric_plate_chestplate", "meteoric_plate_leggings",
                "meteoric_plate_boots")) {
            BuiltInRegistries.ITEM.getOptional(ModCommon.id(id)).ifPresent(gear::add);
        }
        return gear;
    }

    /**
     * Same pattern as starGear for the deep-space set of four ids.
     */
    private static List<Item> starGearDeep() {
        List<Item> gear = new ArrayList<>();
        for (String id : List.of("horizon_spear", "neutron_maul", "neutron_ring", "cygnus_chronopendant")) {
            BuiltInRegistries.ITEM.getOptional(ModCommon.id(id)).ifPresent(gear::add);
        }
        return gear;
    }

    /**
     * Two families times four pieces gives up to eight ids, such as crucible_plate_helmet, each
     * added only if registered.
     */
    private static List<Item> roadArmor() {
        List<Item> gear = new ArrayList<>();
        for (String family : List.of("warp_shroud", "crucible_plate")) {
            for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
                BuiltInRegistries.ITEM.getOptional(ModCommon.id(family + "_" + piece)).ifPresent(gear::add);
            }
        }
        return gear;
    }

    /**
     * A memoised registry lookup by mod id. The lookup runs on first get, and every call makes a
     * separate memo.
     */
    private static Supplier<Item> spaceItem(String id) {
        return memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id(id)));
    }

    /**
     * Untracked node for the MK1 variant of a machine kind. With an icon and no goal, node() makes
     * holding that MK1 item the goal.
     */
    private static void device(String id, Kind kind, String... prereqs) {
        node(id, false, "", () -> ModBlocks.device(kind, Mark.MK1).get().asItem(), prereqs);
    }

    /**
     * Fills SEE_ALSO. Rows for one id accumulate across calls, so the loops and suitFor below add
     * to rows that earlier lines already began.
     */
    private static void linkSeeAlso() {
        also("coal_generator",
                ModItems.TUNER, ModBlocks.WIRE_POLE, ModBlocks.WIRE_BUSHING);
        also("resonance",
                ModBlocks.WIRE_POLE, ModBlocks.RESONATOR, ModBlocks.WIRE_BUSHING,
                ModBlocks.BEAM_MIRROR, ModBlocks.BEAM_PRISM);
        also("refinery", ModItems.EMPTY_CANISTER);
        also("shipyard", ModYard.SLIP, ModYard.CRANE);
        // Each spaceItem call makes its own memo, separate from the ones used for nodes with the
        // same ids.
        also("starship", spaceItem("ship_frame"), spaceItem("ship_drive"),
                spaceItem("ship_cockpit"), spaceItem("ship_core"), ModShips.BEACON);
        also("wayfarer",
                () -> ModYard.CONSOLE.get().asItem(),
                spaceItem("threshold_key"), spaceItem("spindle"),
                spaceItem("last_ember"), spaceItem("swallowed_star"));
        also("belt_ore",
                () -> ModShips.part("ship_module_beam_1"),
                () -> ModShips.part("ship_module_scanner_1"));
        also("radio_signals", ModRadio.REFERENCE);
        also("radio_telescope", ModRadio.DISH, ModRadio.MAST, ModRadio.BLUEPRINT);
        also("orbital_emitter", ModOrbital.PLATE, ModOrbital.PYLON, ModOrbital.SEED);
        // These KIT_ITEMS map lookups run now; only the items behind the returned suppliers wait
        // until seeAlso resolves them.
        also("own_station",
                ModOrbital.KIT_ITEMS.get("dock"), ModOrbital.KIT_ITEMS.get("hangar"),
                ModOrbital.KIT_ITEMS.get("cabin"), ModOrbital.KIT_ITEMS.get("storage"),
                ModOrbital.KIT_ITEMS.get("greenhouse"), ModOrbital.KIT_ITEMS.get("observatory"),
                ModOrbital.KIT_ITEMS.get("refinery"));
        also("station_tiers",
                ModOrbital.KIT_ITEMS.get("shipyard"), ModOrbital.KIT_ITEMS.get("workshop"),
                ModOrbital.KIT_ITEMS.get("tier"),
                ModOrbital.GOODS.get("osmiridium_plate"), ModOrbital.GOODS.get("pallasite_lens"));
        also("station_crew",
                ModOrbital.KIT_ITEMS.get("crew"));
        also("station_routes",
                ModOrbital.KIT_ITEMS.get("drone_bay"), ModOrbital.KIT_ITEMS.get("light_catcher"),
                ModOrbital.GOODS.get("light_catcher"));
        also("oxygen_tank", ModBlocks.OXYGEN_PIPE);
        also("mail_station", ModBlocks.MAIL_TUBE, ModItems.MAIL_CAPSULE);
        also("storage_terminal", ModBlocks.device(Kind.STORAGE_CELL, Mark.MK1));
        also("assembler", ModItems.RECIPE_CARD);
        also("instruments", ModItems.MANOMETER);
        also("lift",
                () -> ModComfort.LIFT_RAIL.get(), () -> ModComfort.LIFT_CALL.get());
        also("drone_nest", () -> ModComfort.ROUTE_CARD.get());
        also("backpack", () -> ModComfort.PACK_MAGNET.get(), () -> ModComfort.PACK_FEEDER.get());
        also("fuel_depot", ModBlocks.FUEL_PIPE);
         also("spacesuit",
                 ModItems.SUIT_HELMET, ModItems.SUIT_LEGGINGS, ModItems.SUIT_BOOTS);
         // COOLER is skipped because it is the suit_modules node's own icon.
         for (SuitModule module : SuitModule.values()) {
             if (module != SuitModule.COOLER) also("suit_modules", ModItems.suitModule(module));
         }
         // Lists every module that fits the LUNAR tier except LANDING_GEAR, which the
         // rocket_modules node already shows as its icon.
         for (RocketModule module : RocketModule.values()) {
             if (module != RocketModule.LANDING_GEAR && module.fits(RocketTier.LUNAR)) {
                 also("rocket_modules", module::item);
             }
         }
          also("rift_shuttle", ModItems.RIFT_THREAD);
          also("diving_bell", ModItems.EMBER_CHAIN);
          also("world/forge", ModItems.EMBER_CHAIN);
          // The method reference reads RETURN_STAGE now but calls item() only when seeAlso
          // resolves the row.
          also("world/moon", RocketModule.RETURN_STAGE::item);
          // Adds the cooler module to each listed landing's row. A world can appear in several
          // suitFor calls and collect several modules.
          suitFor(SuitModule.COOLER, "world/moon", "world/venus", "world/mercury", "world/forge");
          suitFor(SuitModule.HEATER, "world/moon", "world/mars", "world/mercury", "world/jupiter", "world/saturn", "world/uranus",
                  "world/neptune", "world/ash", "small/ceres", "small/europa", "small/io", "small/titan", "small/enceladus",
                  "small/miranda", "small/triton", "small/pluto", "small/charon", "small/wanderer");
          suitFor(SuitModule.COATING, "world/venus", "world/breath");
          suitFor(SuitModule.ANTIGRAV, "world/jupiter");
          suitFor(SuitModule.SCREEN, "small/io");
         also("zero_g_suit", ModItems.suitModule(SuitModule.MAG_BOOTS),
                 ModItems.suitModule(SuitModule.TETHER));
         also("black_hole", spaceItem("horizon_spear"));
         also("stars/dwarf_crystal", spaceItem("ship_module_heat_shield_1"),
                 spaceItem("ship_module_beam_1"));
          // MK2 is the node's icon, so the row carries MK3, MK4 and then every Upgrade item.
          also("machine_upgrades", ModItems.MACHINE_CORE_MK3, ModItems.MACHINE_CORE_MK4);
          for (Upgrade upgrade : Upgrade.values()) {
              also("machine_upgrades", ModItems.upgrade(upgrade));
          }
          also("gates", ModBlocks.GATE_FRAME, ModBlocks.GATE_CORE);
          also("village_crafts", ModBlocks.DRAFTING_TABLE);
          also("natives", RocketModule.SURFACE_SCANNER::item);
          also("crusher", ModItems.OPTICAL_GLASS);

          also("melt_pump", spaceItem("sorrow_quartz"));
          also("acid_scrubber", ModItems.suitModule(SuitModule.COATING));
          also("observatory", spaceItem("astral_lamp"));
         // suitFor only keys rows by string, so it works for non-world node ids such as cold_geode
         // and crucible.
         suitFor(SuitModule.HEATER, "cold_geode");
         suitFor(SuitModule.COOLER, "crucible");

    }

    /**
     * Adds the same module supplier to each listed node id's row, in argument order.
     */
    private static void suitFor(SuitModule module, String... worlds) {
        for (String world : worlds) also(world, ModItems.suitModule(module));
    }

    @SafeVarargs
    private static void also(String id, Supplier<? extends ItemLike>... items) {
        List<Supplier<? extends ItemLike>> row = SEE_ALSO.computeIfAbsent(id, key -> new ArrayList<>());
        for (Supplier<? extends ItemLike> item : items) row.add(item);
    }

    /**
     * Resolves each supplier now through asItem and drops air and repeats, keeping the first
     * occurrence. A row resolving to [A, air, A, B] gives [A, B]. An id with no row gets an empty
     * immutable list; otherwise the caller gets a fresh ArrayList.
     */
    public static List<Item> seeAlso(String id) {
        List<Supplier<? extends ItemLike>> row = SEE_ALSO.get(id);
        if (row == null) return List.of();
        List<Item> out = new ArrayList<>();
        for (Supplier<? extends ItemLike> item : row) {
            Item resolved = item.get().asItem();
            if (resolved != Items.AIR && !out.contains(resolved)) out.add(resolved);
        }
        return out;
    }

    /**
     * An unknown id falls back to FIRST_LIGHT instead of null. For a repeated id the first
     * matching node decides.
     */
    public static Chapter chapterOf(String id) {
        GuideNode node = node(id);
        return node == null ? Chapter.FIRST_LIGHT : node.chapter();
    }

    /**
     * Adds a node from an addon, drawn with its item rather than a label icon. Without a chapter
     * it joins its first parent's, and with no parents either, FIRST_LIGHT.
     */
    public static void addAddon(String id, @Nullable Chapter chapter, List<String> parents, boolean hidden,
                                @Nullable Supplier<? extends Item> item, Goal goal) {
        // Only the first parent is consulted, and the chapter is fixed now. If that parent is not
        // yet in NODES, chapterOf falls back and the node lands in FIRST_LIGHT. Addon nodes never
        // read current.
        Chapter in = chapter != null ? chapter : parents.isEmpty() ? Chapter.FIRST_LIGHT : chapterOf(parents.getFirst());
        // List.copyOf makes an immutable copy of the parents and throws on a null entry.
        NODES.add(new GuideNode(id, GuideNode.Tab.PATH, in, List.copyOf(parents), hidden, "", item, goal));
    }

    /**
     * The label is "landing_" plus the world id. With no icon the node is GRANTED, and master()
     * may then add a boss node under it.
     */
    private static void landing(World world, String... prereqs) {
        node(world.landingId(), true, "landing_" + world.id(), null, prereqs);
        master(world);
    }

    /**
     * Skips worlds without a gate boss. The heart memo turns a null heart into AIR, which is
     * non-null, so memo caches it and GateRules.heart is not asked again. The goal is met by the
     * boss/<name> flag or by holding that heart, and the node takes the current chapter.
     */
    private static void master(World world) {
        String boss = GateRules.boss(world);
        if (boss == null) return;
        Supplier<Item> heart = memo(() -> {
            Item item = GateRules.heart(world);
            return item == null ? Items.AIR : item;
        });
        add(MASTER + world.id(), true, "",
                heart, Goal.either(Goal.known("boss/" + boss), Goal.holding(heart)),
                world.landingId());
    }

    /**
     * The node id is the item id itself. Icon and goal share one memo, so the registry is asked
     * once.
     */
    private static void heartWeapon(String item, World world) {
        Supplier<Item> weapon = memo(() -> BuiltInRegistries.ITEM.getValue(ModCommon.id(item)));
        node(item, true, "", weapon, Goal.holding(weapon), next(world));
    }

    /**
     * Tests GateRules.boss exactly as master() does, so this names the master node precisely when
     * master() added one.
     */
    private static String next(World world) {
        return GateRules.boss(world) == null ? world.landingId() : MASTER + world.id();
    }

    // Structure patterns of every non-hub world, plus villages.
    private static List<String> abroad() {
        List<String> ids = new ArrayList<>();
        for (World world : Worlds.ALL) {
            if (!world.hub()) ids.add("structure/" + world.id() + "_*");
        }
        ids.add("structure/village_*");
        return List.copyOf(ids);
    }

    /**
     * Returns null for ids without the prefix, or when Worlds.byId finds no world. For master/x it
     * returns the gate boss of world x, which can itself be null.
     */
    public static @Nullable String boss(String id) {
        World world = id.startsWith(MASTER) ? Worlds.byId(id.substring(MASTER.length())) : null;
        return world == null ? null : GateRules.boss(world);
    }

    /**
     * The same prefix parse as boss(), without asking GateRules, so it returns the world even if
     * no boss is registered for it.
     */
    public static @Nullable World masterWorld(String id) {
        return id.startsWith(MASTER) ? Worlds.byId(id.substring(MASTER.length())) : null;
    }

    /**
     * Maps each decor entry that passes the predicate to its block's item, in ModDecor.ALL order.
     */
    private static List<Item> decor(Predicate<ModDecor> include) {
        return ModDecor.ALL.stream()
                .filter(include)
                .map(decor -> ModDecor.block(decor.id()).asItem())
                .toList();
    }

    /**
     * The three machine cores match first, then every Upgrade item is tried in declaration order.
     */
    private static boolean upgrade(ItemStack stack) {
        if (stack.is(ModItems.MACHINE_CORE_MK2.get())
                || stack.is(ModItems.MACHINE_CORE_MK3.get())
                || stack.is(ModItems.MACHINE_CORE_MK4.get())) return true;
        for (Upgrade entry : Upgrade.values()) {
            if (stack.is(entry.item())) return true;
        }
        // Any device block item also counts, unless its mark is MK1 or CREATIVE.
        return stack.getItem() instanceof BlockItem block
                && block.getBlock() instanceof DeviceBlock device
                && device.mark() != Mark.MK1 && device.mark() != Mark.CREATIVE;
    }

    /**
     * Prefers tranquility_stew, then the first food in FOODS, then vanilla bread when there are no
     * foods at all.
     */
    private static Item foodIcon() {
        return ModFlora.FOODS.stream()
                .filter(food -> food.id().equals("tranquility_stew"))
                .findFirst()
                .or(() -> ModFlora.FOODS.stream().findFirst())
                .map(food -> ModFlora.item(food.id()))
                .orElse(Items.BREAD);
    }

    /**
     * Prefers astral_tiles, then the first decor entry, then polished deepslate when ModDecor.ALL
     * is empty.
     */
    private static Item decorIcon() {
        return ModDecor.ALL.stream()
                .filter(decor -> decor.id().equals("astral_tiles"))
                .findFirst()
                .or(() -> ModDecor.ALL.stream().findFirst())
                .map(decor -> ModDecor.block(decor.id()).asItem())
                .orElse(Items.POLISHED_DEEPSLATE);
    }

    /**
     * Uses crater_hammer if registered, otherwise the first catalog weapon, and an iron sword when
     * the catalog has no weapons.
     */
    private static Item gearIcon() {
        return gearItem("crater_hammer", () -> GearCatalog.WEAPONS.isEmpty()
                ? Items.IRON_SWORD
                : BuiltInRegistries.ITEM.getValue(ModCommon.id(GearCatalog.WEAPONS.getFirst().id())));
    }

    /**
     * The fallback takes the chest piece of the first armour set. chest is null both when there is
     * no set and when that set has no chest piece, and both cases give an iron chestplate.
     */
    private static Item armourIcon() {
        return gearItem("crater_carapace_chestplate", () -> {
            GearCatalog.Piece chest = GearCatalog.ARMOR.isEmpty()
                    ? null : GearCatalog.ARMOR.getFirst().pieces().get(EquipmentSlot.CHEST);
            return chest == null
                    ? Items.IRON_CHESTPLATE
                    : BuiltInRegistries.ITEM.getValue(ModCommon.id(chest.id()));
        });
    }

    /**
     * Uses selenite_pendant if registered, otherwise the first catalog artifact, and a gold nugget
     * when there are none.
     */
    private static Item artifactIcon() {
        return gearItem("selenite_pendant", () -> GearCatalog.ARTIFACTS.isEmpty()
                ? Items.GOLD_NUGGET
                : BuiltInRegistries.ITEM.getValue(ModCommon.id(GearCatalog.ARTIFACTS.getFirst().id())));
    }

    /**
     * Checks containsKey before getValue, so a missing id leads to the fallback instead of a
     * registry default. The fallback supplier runs only in that case.
     */
    private static Item gearItem(String id, Supplier<Item> fallback) {
        Identifier key = ModCommon.id(id);
        return BuiltInRegistries.ITEM.containsKey(key)
                ? BuiltInRegistries.ITEM.getValue(key)
                : fallback.get();
    }

    // Resolves the source on first use and caches the result once it is non-null.
    private static <T> Supplier<T> memo(Supplier<T> source) {
        // Each wrapper locks on itself. A null result is not stored, so the source runs again on
        // the next get, while a non-null result is returned from then on. Two wrappers around the
        // same source cache separately.
        return new Supplier<>() {
            private @Nullable T value;

            @Override
            public synchronized T get() {
                if (this.value == null) this.value = source.get();
                return this.value;
            }
        };
    }

    private Guide() {}

    /**
     * Linear scan of NODES. It returns the first node with this id, or null when none matches.
     */
    public static @Nullable GuideNode node(String id) {
        return NODES.stream().filter(node -> node.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Picks the goal from the icon: GRANTED when there is none, otherwise holding the icon item.
     * device() nodes therefore require holding their MK1 block item.
     */
    private static void node(String id, boolean tracked, String label,
                             @Nullable Supplier<? extends Item> icon, String... prereqs) {
        add(id, tracked, label, icon, icon == null ? Goal.GRANTED : Goal.holding(icon), prereqs);
    }

    /**
     * Passes the goal through unchanged, so a node can carry a goal other than holding its icon,
     * even with a null icon.
     */
    private static void node(String id, boolean tracked, String label,
                             @Nullable Supplier<? extends Item> icon, Goal goal, String... prereqs) {
        add(id, tracked, label, icon, goal, prereqs);
    }

    private static void add(String id, boolean tracked, String label,
                            @Nullable Supplier<? extends Item> icon, Goal goal, String... prereqs) {
        // Stamps the node with current and copies the prereqs with List.of, which throws on a null
        // id. Every node added this way goes in Tab.PATH.
        NODES.add(new GuideNode(
                id, GuideNode.Tab.PATH, current, List.of(prereqs), tracked, label, icon, goal));
    }

    /**
     * An unknown key throws while the static block runs, so Guide fails to initialise and the
     * error surfaces at first use.
     */
    private static void constellation(String key, boolean tracked, String... prereqs) {
        Constellation constellation = SkyMap.constellation(key);
        if (constellation == null) {
            throw new IllegalStateException("Unknown constellation " + key);
        }
        node(constellation.progressId(), tracked, "constellation", null, prereqs);
    }

    private static void rift(String key, String... prereqs) {
        Rift rift = SkyMap.rift(key);
        if (rift == null) {
            throw new IllegalStateException("Unknown rift " + key);
        }
        // Rift nodes are always tracked, and the label is "rift_" plus the key.
        node(rift.progressId(), true, "rift_" + key, null, prereqs);
    }

    private static void vent(String key, String... prereqs) {
        Vent vent = SkyMap.vent(key);
        if (vent == null) {
            throw new IllegalStateException("Unknown vent " + key);
        }
        // Same checks as rift(); the label is "vent_" plus the key.
        node(vent.progressId(), true, "vent_" + key, null, prereqs);
    }

    private static void body(String id, String... prereqs) {
        SkyBody body = SkyMap.body(id);
        if (body == null) {
            throw new IllegalStateException("Unknown sky body " + id);
        }
        // A black-hole body is labelled black_hole, and any other body is labelled with its own
        // id.
        String label = body.kind() == SkyBody.Kind.BLACK_HOLE
                ? "black_hole" : id;
        node(body.progressId(), true, label, null, prereqs);
    }

}
