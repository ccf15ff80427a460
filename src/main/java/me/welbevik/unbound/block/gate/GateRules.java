package me.welbevik.unbound.block.gate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.gate.GateRequirement;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.rocket.World;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What it costs to open a gate to a world and what a player has to have done first, read from {@code gates.json} and
 * {@code gate_rules.json}.
 */
public final class GateRules {
    /** How much of a route's currency a crossing costs. */
    public static final int TOLL = 4;

    /** One world's rule: manifest colour, currency supply, extra materials and conditions. */
    public record Rule(int colour, int supply, List<ItemStack> materials, List<GateCondition> conditions) {
    }

    /** One line on the manifest, either a condition or an item with how many the player has. */
    public record Need(Component text, boolean met, ItemStack item, int have) {
    }

    /** A rule an addon set: items are kept as ids, since other mods' items may not be registered yet. */
    private record AddonRule(Identifier id, int rank, int supply, Map<Identifier, Integer> items) {
    }

    /** The heart item id of a world, by world. */
    private static final Map<String, String> HEARTS = new LinkedHashMap<>();

    /** The boss id overriding the roster, by world. */
    private static final Map<String, String> BOSSES = new LinkedHashMap<>();

    /** The rules, as written, by world. */
    private static final Map<String, JsonObject> RULES = new LinkedHashMap<>();
    /**
     * Null until the first call to rules(), which builds it from RULES.
     */
    private static @Nullable Map<String, Rule> rules;

    /** Rules set by addons, by dimension id, then by rule id. */
    private static final Map<Identifier, Map<Identifier, AddonRule>> ADDON_RULES = new LinkedHashMap<>();

    /** Conditions added by addons, by dimension id, then by condition id. */
    private static final Map<Identifier, Map<Identifier, GateRequirement>> ADDON_CONDITIONS = new LinkedHashMap<>();

    static {
        // A missing or unreadable file leaves the maps empty. Every world then falls back to the
        // defaults further down.
        final var gates = read("gates.json");
        if (gates != null) {
            copy(gates.getAsJsonObject("hearts"), HEARTS);
            copy(gates.getAsJsonObject("bosses"), BOSSES);
        }
        final var rules = read("gate_rules.json");
        if (rules != null) {
            for (final var world : rules.getAsJsonObject("worlds").entrySet()) {
                RULES.put(world.getKey(), world.getValue().getAsJsonObject());
            }
        }
    }

    private GateRules() {
    }

    private static @Nullable JsonObject read(final String file) {
        final var path = "assets/unbound/" + file;
        // A missing resource gives null without logging. A read or parse failure is logged and
        // also gives null, so class loading goes on.
        try (final var stream = GateRules.class.getClassLoader().getResourceAsStream(path)) {
            return stream == null ? null : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final Exception e) {
            ModCommon.LOGGER.error("Cannot read the gate rules {}", file, e);
            return null;
        }
    }

    private static void copy(final @Nullable JsonObject section, final Map<String, String> into) {
        if (section != null) {
            for (final var entry : section.entrySet()) {
                into.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls build the map only once.
     */
    private static synchronized Map<String, Rule> rules() {
        if (rules == null) {
            final var built = new LinkedHashMap<String, Rule>();
            RULES.forEach((id, entry) -> {
                final var materials = new ArrayList<ItemStack>();
                for (final var material : entry.getAsJsonArray("materials")) {
                    final var object = material.getAsJsonObject();
                    // An unknown item id becomes an AIR stack, which is empty, rather than an
                    // error.
                    materials.add(new ItemStack(item(Identifier.parse(object.get("item").getAsString())), object.get("count").getAsInt()));
                }
                final var conditions = new ArrayList<GateCondition>();
                for (final var condition : entry.getAsJsonArray("conditions")) {
                    final var parsed = GateCondition.fromJson(condition.getAsJsonObject());
                    // Unknown conditions are dropped. A world whose conditions all fail to parse
                    // ends up with none, and its gate then counts as always met.
                    if (parsed == null) {
                        ModCommon.LOGGER.warn("Gate rules of {} name an unknown condition {}", id, condition);
                    } else {
                        conditions.add(parsed);
                    }
                }
                // "#rrggbb", forced opaque.
                final var colour = 0xff000000 | Integer.parseInt(entry.get("colour").getAsString().substring(1), 16);
                // Example: "#5ce0e8" parses to 0x5ce0e8 and becomes 0xff5ce0e8. The stacks inside
                // the rule are shared, so callers must copy them.
                built.put(id, new Rule(colour, entry.get("supply").getAsInt(), List.copyOf(materials), List.copyOf(conditions)));
            });
            // Built once and never rebuilt.
            rules = Collections.unmodifiableMap(built);
        }
        return rules;
    }

    /** A world's rule, or {@code null} if it has none. */
    public static @Nullable Rule rule(final World world) {
        final var own = rules().get(world.id());
        return own != null ? own : addonRule(world);
    }

    /** Whether the world has a rule of the mod's own, from {@code gate_rules.json}. */
    public static boolean hasOwnRule(final World world) {
        return rules().containsKey(world.id());
    }

    /**
     * Sets an addon's rule for the gates of a dimension. One id holds one rule, so setting it again replaces it;
     * among the rules of several addons the highest rank applies.
     */
    public static void setRule(final Identifier world, final Identifier id, final int rank, final int supply,
            final Map<Identifier, Integer> items) {
        ADDON_RULES.computeIfAbsent(world, key -> new LinkedHashMap<>()).put(id, new AddonRule(id, rank, supply, items));
    }

    /** Adds an addon's condition to the gates of a dimension; a second condition under the same id replaces the first. */
    public static void addCondition(final Identifier world, final Identifier id, final GateRequirement requirement) {
        ADDON_CONDITIONS.computeIfAbsent(world, key -> new LinkedHashMap<>()).put(id, requirement);
    }

    private static @Nullable Rule addonRule(final World world) {
        final var set = ADDON_RULES.get(world.dimension().identifier());
        if (set == null || set.isEmpty()) {
            return null;
        }
        // max keeps the first of equal ranks, so on a tie the rule set first applies.
        final var chosen = set.values().stream().max(Comparator.comparingInt(AddonRule::rank)).orElseThrow();
        final var materials = new ArrayList<ItemStack>();
        chosen.items().forEach((item, count) -> materials.add(new ItemStack(item(item), count)));
        // An addon gives no colour, so its gates take the default one. Its conditions are the added ones,
        // which conditions() appends to every rule.
        return new Rule(colour(null), chosen.supply(), List.copyOf(materials), List.of());
    }

    /** Its manifest colour, or the default one. */
    public static int colour(final @Nullable World world) {
        final var rule = world == null ? null : rule(world);
        // The fallback is the same colour that "#5ce0e8" would give.
        return rule == null ? 0xff5ce0e8 : rule.colour();
    }

    /** The currency of a route. */
    public static Item currency(final Route route) {
        // The switch covers every route, so a new Route value will not compile until it is added
        // here.
        return switch (route) {
        case Route.SPACE -> item(ModCommon.id("stardust"));
        case Route.RIFT -> item(ModCommon.id("void_shard"));
        case Route.VENT -> item(ModCommon.id("deep_ember"));
        };
    }

    /** The boss a world's gate waits on: the override, or failing that a boss of that world from the roster. */
    public static @Nullable String boss(final World world) {
        final var override = BOSSES.get(world.id());
        if (override != null) {
            return override;
        }
        // If the roster has several bosses for the world, the last one wins.
        String found = null;
        for (final var kind : CreatureRoster.ALL) {
            if (kind.boss() != null && kind.world().equals(world.id())) {
                found = kind.id();
            }
        }
        return found;
    }

    /** The heart item of a world, or {@code null} if it has none or no boss. */
    public static @Nullable Item heart(final World world) {
        final var id = HEARTS.get(world.id());
        // A heart needs both an entry in gates.json and a boss for the world.
        return id == null ? null : boss(world) == null ? null : item(ModCommon.id(id));
    }

    /** What is taken to open the gate. */
    public static List<ItemStack> awakening(final World world) {
        final var rule = rule(world);
        final var out = new ArrayList<ItemStack>();
        // The heart is only asked for when there is no rule or the rule has a boss condition.
        final var heart = rule == null || rule.conditions().stream().anyMatch(GateCondition.Boss.class::isInstance) ? heart(world) : null;
        if (heart != null) {
            out.add(new ItemStack(heart));
        }
        // Without a rule the supply defaults to 64.
        out.add(new ItemStack(currency(world.tier().route()), rule == null ? 64 : rule.supply()));
        if (rule != null) {
            // Copied so callers can change counts without altering the shared rule.
            out.addAll(rule.materials().stream().map(ItemStack::copy).toList());
        }
        return out;
    }

    /** The state of each condition of this world's gate for the player. */
    public static List<GateCondition.Status> conditions(final ServerPlayer player, final World world) {
        final var defined = rule(world);
        // Without a rule a single boss condition applies. A rule with an empty list has no
        // conditions and is always met.
        final var standing = defined == null ? List.of((GateCondition) new GateCondition.Boss()) : defined.conditions();
        final var out = new ArrayList<GateCondition.Status>();
        standing.forEach(it -> out.add(it.status(player, world)));
        // Addons' conditions come after the rule's own, for any world, with or without a rule.
        for (final var requirement : ADDON_CONDITIONS.getOrDefault(world.dimension().identifier(), Map.of()).values()) {
            final var status = requirement.status(player, world.dimension());
            out.add(new GateCondition.Status(status.text(), status.met()));
        }
        return out;
    }

    /** Whether the player has infinite materials or meets every condition. */
    public static boolean worthy(final ServerPlayer player, final World world) {
        // Infinite materials skip every condition.
        return player.hasInfiniteMaterials()
                || conditions(player, world).stream().allMatch(GateCondition.Status::met);
    }

    /** The whole manifest: every {@linkplain #conditions(ServerPlayer, World) condition} then every {@linkplain #awakening(World) item}. */
    public static List<Need> needs(final ServerPlayer player, final World world) {
        final var out = new ArrayList<Need>();
        for (final var condition : conditions(player, world)) {
            out.add(new Need(condition.text(), condition.met(), ItemStack.EMPTY, 0));
        }
        for (final var item : awakening(world)) {
            final var have = count(player, item.getItem());
            // `have` counts the whole inventory, and infinite materials always count as met.
            out.add(new Need(item.getHoverName(), have >= item.getCount() || player.hasInfiniteMaterials(), item, have));
        }
        return out;
    }

    /** How many of an item the player is carrying. */
    public static int count(final ServerPlayer player, final Item item) {
        var total = 0;
        // Counts every container slot of the inventory and adds up all matching stacks.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final var stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Whether the planet parade event is active in the overworld. */
    public static boolean free(final Level level) {
        // On a client-side level there is no server, so the result is false.
        final var overworld = level.getServer() == null ? null : level.getServer().getLevel(Level.OVERWORLD);
        return overworld != null && Events.isActive(overworld, "planet_parade");
    }

    /** The toll for crossing to a world. */
    public static ItemStack toll(final World world) {
        // Example: TOLL is 4, so a crossing costs four of the route's currency.
        return new ItemStack(currency(world.tier().route()), TOLL);
    }

    private static Item item(final Identifier id) {
        // Unknown ids fall back to AIR with a warning instead of failing.
        final var found = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (found == Items.AIR) {
            ModCommon.LOGGER.warn("Gate rules name an unknown item {}", id);
        }
        return found;
    }
}
