package me.welbevik.unbound.gear;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

/**
 * Every weapon, armor set, artifact and crafting part, read once from the bundled
 * {@code assets/unbound/gear.json}. Without the file the catalog is empty and the mod runs with no
 * gear.
 */
public final class GearCatalog {

    /** The crafting parts, in file order. */
    public static final List<Node> NODES;
    public static final List<Weapon> WEAPONS;
    public static final List<ArmorSet> ARMOR;
    public static final List<Artifact> ARTIFACTS;
    /** Weapon id to how its model sits in the gear screen. */
    private static final Map<String, View> VIEWS;

    /** A crafting part: a plain item with a lore line. */
    public record Node(String id) {
    }

    /** An attribute modifier the gear gives; a flaw is one that hurts its wearer. */
    public record Bonus(String attribute, double amount, String operation, boolean flaw) {
    }

    /** A perk kind from {@link me.welbevik.unbound.gear.perk.Perks} with its params. */
    public record Perk(String kind, Params params) {
    }

    /** The ability a weapon casts: on use, or on hit with a chance. */
    public record Trigger(String kind, boolean onUse, float chance) {
    }

    /** One mastery level: the xp it takes and what the ability casts with. */
    public record Level(int xp, int cooldown, Params params) {
    }

    /** Model placement in the gear screen, in model pixels. */
    public record View(float x, float y, float z, float size) {
    }

    public record Weapon(String id, String world, double damage, double speed, int durability,
            int enchantability, String rarity, String repair, float disableBlocking,
            List<Bonus> bonuses, Trigger ability, List<Level> levels,
            @Nullable String idle, @Nullable String readyBone) {

        /** The highest mastery level; levels count from 1. */
        public int maxLevel() {
            return levels.size();
        }

        /** A mastery level, clamped to those the weapon has. */
        public Level level(int level) {
            return levels.get(Math.clamp(level, 1, levels.size()) - 1);
        }
    }

    public record Piece(String id, EquipmentSlot slot, int defense, float toughness, float knockback,
            List<Bonus> bonuses) {
    }

    /** A set bonus, reached by wearing count pieces of the set. */
    public record Tier(int count, List<Perk> perks, List<Bonus> bonuses) {
    }

    public record ArmorSet(String id, String world, int durability, int enchantability, String rarity,
            String repair, String sound, @Nullable String idle, Map<EquipmentSlot, Piece> pieces,
            List<Tier> tiers) {
    }

    /** Worn in an artifact slot of the platform's slot mod; slot names that slot. */
    public record Artifact(String id, String world, String slot, String rarity, List<Perk> perks,
            List<Bonus> bonuses) {
    }

    static {
        List<Node> nodes = new ArrayList<>();
        List<Weapon> weapons = new ArrayList<>();
        List<ArmorSet> armor = new ArrayList<>();
        List<Artifact> artifacts = new ArrayList<>();
        Map<String, View> views = new HashMap<>();
        String path = "assets/unbound/gear.json";
        try (InputStream in = GearCatalog.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                ModCommon.LOGGER.warn("No {}: the gear catalog is empty", path);
            } else {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : array(root, "parts")) {
                    nodes.add(new Node(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString()));
                }
                for (JsonElement e : array(root, "weapons")) {
                    JsonObject o = e.getAsJsonObject();
                    weapons.add(weapon(o));
                    if (o.has("view")) {
                        JsonObject v = o.getAsJsonObject("view");
                        views.put(o.get("id").getAsString(), new View(v.get("x").getAsFloat(),
                                v.get("y").getAsFloat(), v.get("z").getAsFloat(), v.get("size").getAsFloat()));
                    }
                }
                for (JsonElement e : array(root, "armor")) {
                    armor.add(set(e.getAsJsonObject()));
                }
                for (JsonElement e : array(root, "artifacts")) {
                    JsonObject o = e.getAsJsonObject();
                    artifacts.add(new Artifact(o.get("id").getAsString(), text(o, "world", ""),
                            o.get("slot").getAsString(), text(o, "rarity", "common"),
                            perks(o), bonuses(o)));
                }
            }
        } catch (Exception e) {
            // As with the creature roster, a broken catalog is logged and keeps what was read.
            ModCommon.LOGGER.error("Cannot read the gear catalog", e);
        }
        NODES = Collections.unmodifiableList(nodes);
        WEAPONS = Collections.unmodifiableList(weapons);
        ARMOR = Collections.unmodifiableList(armor);
        ARTIFACTS = Collections.unmodifiableList(artifacts);
        VIEWS = Collections.unmodifiableMap(views);
    }

    private GearCatalog() {
    }

    /** How a weapon's model sits in the gear screen, or null to use the screen's default. */
    public static @Nullable View view(String weapon) {
        return VIEWS.get(weapon);
    }

    private static Weapon weapon(JsonObject o) {
        JsonObject a = o.getAsJsonObject("ability");
        List<Level> levels = new ArrayList<>();
        for (JsonElement e : array(o, "levels")) {
            JsonObject l = e.getAsJsonObject();
            levels.add(new Level(l.get("xp").getAsInt(), l.get("cooldown").getAsInt(),
                    l.has("params") ? Params.of(l.getAsJsonObject("params")) : Params.EMPTY));
        }
        if (levels.isEmpty()) {
            throw new IllegalArgumentException("weapon " + o.get("id").getAsString() + " has no levels");
        }
        return new Weapon(
                o.get("id").getAsString(),
                text(o, "world", ""),
                o.get("damage").getAsDouble(),
                o.get("speed").getAsDouble(),
                o.get("durability").getAsInt(),
                o.has("enchantability") ? o.get("enchantability").getAsInt() : 0,
                text(o, "rarity", "common"),
                o.get("repair").getAsString(),
                o.has("disable_blocking") ? o.get("disable_blocking").getAsFloat() : 0F,
                bonuses(o),
                // An ability without "use" procs on hit, always unless a chance is given.
                new Trigger(a.get("kind").getAsString(), a.has("use") && a.get("use").getAsBoolean(),
                        a.has("chance") ? a.get("chance").getAsFloat() : 1F),
                List.copyOf(levels),
                text(o, "idle", null),
                text(o, "ready_bone", null));
    }

    private static ArmorSet set(JsonObject o) {
        Map<EquipmentSlot, Piece> pieces = new EnumMap<>(EquipmentSlot.class);
        JsonObject p = o.getAsJsonObject("pieces");
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            EquipmentSlot slot = EquipmentSlot.valueOf(e.getKey().toUpperCase(Locale.ROOT));
            JsonObject piece = e.getValue().getAsJsonObject();
            pieces.put(slot, new Piece(piece.get("id").getAsString(), slot,
                    piece.has("defense") ? piece.get("defense").getAsInt() : 0,
                    piece.has("toughness") ? piece.get("toughness").getAsFloat() : 0F,
                    piece.has("knockback") ? piece.get("knockback").getAsFloat() : 0F,
                    bonuses(piece)));
        }
        List<Tier> tiers = new ArrayList<>();
        for (JsonElement e : array(o, "tiers")) {
            JsonObject t = e.getAsJsonObject();
            tiers.add(new Tier(t.get("count").getAsInt(), perks(t), bonuses(t)));
        }
        return new ArmorSet(
                o.get("id").getAsString(),
                text(o, "world", ""),
                o.get("durability").getAsInt(),
                o.has("enchantability") ? o.get("enchantability").getAsInt() : 0,
                text(o, "rarity", "common"),
                o.get("repair").getAsString(),
                text(o, "sound", "minecraft:item.armor.equip_iron"),
                text(o, "idle", null),
                Collections.unmodifiableMap(pieces),
                List.copyOf(tiers));
    }

    /** Each perk is an object with its kind and, beside it, its params. */
    private static List<Perk> perks(JsonObject o) {
        List<Perk> perks = new ArrayList<>();
        for (JsonElement e : array(o, "perks")) {
            JsonObject params = e.getAsJsonObject().deepCopy();
            String kind = params.remove("kind").getAsString();
            perks.add(new Perk(kind, Params.of(params)));
        }
        return List.copyOf(perks);
    }

    private static List<Bonus> bonuses(JsonObject o) {
        List<Bonus> bonuses = new ArrayList<>();
        for (JsonElement e : array(o, "bonuses")) {
            JsonObject b = e.getAsJsonObject();
            bonuses.add(new Bonus(b.get("attribute").getAsString(), b.get("amount").getAsDouble(),
                    text(b, "operation", "add_value"), b.has("flaw") && b.get("flaw").getAsBoolean()));
        }
        return List.copyOf(bonuses);
    }

    private static Iterable<JsonElement> array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : List.of();
    }

    private static @Nullable String text(JsonObject o, String key, @Nullable String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }
}
