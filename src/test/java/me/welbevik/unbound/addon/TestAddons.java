/*
 * Registers two addon entry points with the Fabric loader; when the mod starts, each addon's
 * register callback calls the public API with a mix of valid and deliberately invalid specs. Every
 * call goes through step, which files its return value in RESULTS or its RuntimeException in
 * FAILURES under a name, and the API tests read those entries through result or the maps directly.
 * addEntrypoints has to run before load, so the loader already holds the entry points when the mod
 * initialises. The static maps and lists, and the auroraAllowed flag, are state shared with the
 * tests, which read them and flip the flag.
 */
package me.welbevik.unbound.addon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.api.UnboundAddon;
import me.welbevik.unbound.api.gate.GateRequirement;
import me.welbevik.unbound.api.gate.Gates;
import me.welbevik.unbound.api.journal.Journal;
import me.welbevik.unbound.api.journal.JournalChapter;
import me.welbevik.unbound.api.journal.JournalGoal;
import me.welbevik.unbound.api.journal.JournalNode;
import me.welbevik.unbound.api.life.Environment;
import me.welbevik.unbound.api.life.LocalClimate;
import me.welbevik.unbound.api.sky.BodyKind;
import me.welbevik.unbound.api.sky.SightKind;
import me.welbevik.unbound.api.sky.Sky;
import me.welbevik.unbound.api.sky.StarColor;
import me.welbevik.unbound.api.sky.Telescope;
import me.welbevik.unbound.api.travel.Craft;
import me.welbevik.unbound.api.travel.DestinationSpec;
import me.welbevik.unbound.api.travel.Travel;
import me.welbevik.unbound.api.worldevent.CustomEffect;
import me.welbevik.unbound.api.worldevent.Effects;
import me.welbevik.unbound.api.worldevent.Running;
import me.welbevik.unbound.api.worldevent.WeatherSpec;
import me.welbevik.unbound.api.worldevent.WorldEventSpec;
import me.welbevik.unbound.api.worldevent.WorldEvents;
import me.welbevik.unbound.api.worldevent.WorldWeather;
import me.welbevik.unbound.fabric.FabricStart;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Two addons as mods ship them to Fabric (an "unbound" entry point each), registering through the API what the
/// addon API tests (J15-J22) then look for in the mod's tables. Loaded once per JVM, as the loader does.
public final class TestAddons {
    public static final String A = "testaddon";
    public static final String B = "otheraddon";
    /**
     * Dimension keys in addon A's namespace: GLOW_WORLD carries the aurora event and glow_rain
     * weather, RINGWORLD carries the tribute gate condition and shares its path with the
     * "ringworld" destination, and COLD_WORLD carries the climate rule.
     */
    public static final ResourceKey<Level> GLOW_WORLD = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(A, "glow"));
    public static final ResourceKey<Level> RINGWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(A, "ringworld"));
    public static final ResourceKey<Level> COLD_WORLD = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(A, "cold"));
    /**
     * Centre of the overworld gravity place, which is registered with radius 10 and factor 0.25.
     */
    public static final Vec3 LIGHT_SPOT = new Vec3(100, 64, 100);

    /// What each addon's register was given and what its registrations returned or threw, by name.
    public static final Map<String, AddonContext> CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Besides one entry per step name, this map gets a "chapter" entry written directly inside the
     * journal step.
     */
    public static final Map<String, Object> RESULTS = new ConcurrentHashMap<>();
    public static final Map<String, RuntimeException> FAILURES = new ConcurrentHashMap<>();
    /**
     * Plain ArrayList that the aurora's custom effect appends to, as "start <id>" or "tick <id>".
     */
    public static final List<String> EFFECT_CALLS = new ArrayList<>();
    /// Where the addon's observatory hook claims the console (and only there), and who used it.
    public static final BlockPos DESK = new BlockPos(5, 70, 5);
    public static final List<String> OBSERVATORY_USES = new ArrayList<>();
    /** What the aurora's condition (WorldEventSpec.when) answers. */
    public static boolean auroraAllowed = true;

    /**
     * Read and set only inside the synchronized addEntrypoints, so the two entry points are added
     * once per JVM however many test classes call it.
     */
    private static boolean added;

    private TestAddons() {}

    /// The two addon mods and their entry points, known to the loader before any mod initialises.
    public static synchronized void addEntrypoints() {
        if (added) return;
        added = true;
        // The cast gives the method reference UnboundAddon as its target type; both addons use the
        // same "unbound" entry point key.
        FabricLoader.getInstance().addEntrypoint(A, "unbound", (UnboundAddon) TestAddons::registerA);
        FabricLoader.getInstance().addEntrypoint(B, "unbound", (UnboundAddon) TestAddons::registerB);
    }

    /// The mod started through Fabric's entry points; ModCommon.init loads the addons as its last step.
    public static synchronized void load() {
        FabricStart.start();
    }

    /**
     * A recorded failure takes precedence: it is rethrown as an AssertionError with the original
     * exception as its cause, so a test that asks for a step that threw fails and shows why. A
     * name that never ran returns null.
     */
    public static Object result(String name) {
        RuntimeException failure = FAILURES.get(name);
        if (failure != null) throw new AssertionError("registration " + name + " failed", failure);
        return RESULTS.get(name);
    }

    /**
     * Only RuntimeException is caught, so each step fails on its own and the later steps still
     * run. ConcurrentHashMap rejects null values, so a registration that returns null makes the
     * put throw a NullPointerException, and that exception is stored in FAILURES.
     */
    private static void step(String name, java.util.function.Supplier<Object> registration) {
        try {
            RESULTS.put(name, registration.get());
        } catch (RuntimeException failure) {
            FAILURES.put(name, failure);
        }
    }

    private static void registerA(AddonContext context) {
        // Stored first so that registerB can fetch this context.
        CONTEXTS.put(A, context);
        step("journal", () -> {
            JournalChapter chapter = Journal.addChapter(context, "stars", () -> Items.AMETHYST_BLOCK);
            RESULTS.put("chapter", chapter);
            // The node is parented to the built-in "journal" node, and its goal is the key
            // testaddon:seen.
            return Journal.addNode(context, "first_step", JournalNode.create().chapter(chapter)
                    .parents("journal").goal(JournalGoal.key(A + ":seen")));
        });
        step("gate", () -> {
            // The condition holds only for a player whose scoreboard name is "Worthy".
            Gates.addCondition(context, RINGWORLD, "tribute", GateRequirement.of(
                    Component.literal("Bring the tribute"), (player, world) -> player.getScoreboardName().equals("Worthy")));
            // Returns true because addCondition gives nothing to store, and RESULTS cannot hold
            // null.
            return true;
        });
        step("travel", () -> Travel.addDestination(context, new DestinationSpec("ringworld")
                .craft(Craft.INTERPLANETARY_ROCKET).fuel(9).gravity(0.5f).body(2.0, 40f)));
        step("travel_ship_only", () -> Travel.addDestination(context, new DestinationSpec("port").shipOnly().body(0.5, 70f)));
        // The path has a space and capitals; TravelApiTest expects an IllegalArgumentException
        // here.
        step("travel_bad_path", () -> Travel.addDestination(context, new DestinationSpec("Ring World")));
        // Ship-only without a body; expected to be refused.
        step("travel_ship_only_without_body", () -> Travel.addDestination(context, new DestinationSpec("drift").shipOnly()));
        step("travel_rift_moon", () -> Travel.addDestination(context, new DestinationSpec("riftmoon")
                .craft(Craft.RIFT_SHUTTLE).moonOf(Identifier.fromNamespaceAndPath(A, "ringworld"))));
        // when reads auroraAllowed on each check, so a test can hold the event back by clearing
        // the flag.
        step("worldevent", () -> WorldEvents.register(context, WorldEventSpec.of(context.id("aurora"), GLOW_WORLD)
                .lasting(1200).when(level -> auroraAllowed).effects(Effects.custom(20, new CustomEffect() {
                    @Override
                    public void tick(ServerLevel level, Running running, List<ServerPlayer> audience) {
                        EFFECT_CALLS.add("tick " + running.id());
                    }

                    @Override
                    public void start(ServerLevel level, Running running) {
                        EFFECT_CALLS.add("start " + running.id());
                    }
                }))));
        step("weather", () -> WorldWeather.register(context, WeatherSpec.of(context.id("glow_rain"), GLOW_WORLD)));
        step("worldevent_foreign_id", () -> WorldEvents.register(context,
                WorldEventSpec.of(Identifier.fromNamespaceAndPath("unbound", "aurora"), GLOW_WORLD)));
        step("gravity", () -> {
            Environment.addGravityPlace(context, Level.OVERWORLD, LIGHT_SPOT, 10, 0.25f);
            return true;
        });
        step("gravity_zero_radius", () -> {
            // Same place with radius 0; EnvironmentApiTest expects an IllegalArgumentException.
            Environment.addGravityPlace(context, Level.OVERWORLD, LIGHT_SPOT, 0, 0.25f);
            return true;
        });
        step("sky", () -> {
            Identifier lyre = Sky.addConstellation(context, "lyre", Telescope.REFRACTOR, 40, 30, 0, StarColor.TEAL,
                    List.of(new Sky.Star("vega", 0, 0, 3, StarColor.WHITE), new Sky.Star("sheliak", 10, 20, 1, StarColor.BLUE)),
                    new int[] {0, 1}, List.of(), List.of(A + ":lyre_charted"));
            Sky.addBody(context, "harp_moon", BodyKind.MOON, Telescope.REFRACTOR, lyre, "vega", 2, 2, 1, 1, null, 0xFFFFFF, List.of(), List.of());
            Sky.addSight(context, "ring_nebula", SightKind.NEBULA, Telescope.REFLECTOR, lyre, "sheliak", 1, 1, 2, 0xFF80FF, null);
            // At DESK, List.add returns true, so the hook claims the use and records the player.
            // Anywhere else the && short-circuits: nothing is recorded and the hook answers false.
            Sky.addObservatoryHook(context, (player, level, pos) -> pos.equals(DESK) && OBSERVATORY_USES.add(player.getScoreboardName()));
            return lyre;
        });
        step("climate", () -> {
            // Lowers the incoming heat by 0.5 for anyone in COLD_WORLD.
            Environment.addClimateRule(context, COLD_WORLD, (player, heat) -> new LocalClimate(heat - 0.5f, 1f));
            return true;
        });
    }

    private static void registerB(AddonContext context) {
        CONTEXTS.put(B, context);
        // Another addon's context, used while this one registers, is refused.
        step("foreign_context", () -> Journal.addNode(CONTEXTS.get(A), "sneak", JournalNode.create()));
    }
}
