package me.welbevik.unbound.block.gate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.rocket.World;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * One requirement a traveller must meet at a gate.
 *
 * <p>Each kind names one fact the world already keeps — a boss killed, an event
 * weathered, a mob felled, an advancement earned, progress discovered — and
 * reads it back as text plus whether it holds right now.
 */
public sealed interface GateCondition {

    /** What one condition says of a traveller: its text line, and whether it is met. */
    record Status(Component text, boolean met) {}

    /** The progress key for having beaten the boss {@code type}. */
    static String bossKey(String type) {
        // Changing this prefix makes has() look up different keys than before.
        return "boss/" + type;
    }

    /** The progress key for having survived {@code event}. */
    public static String survivedKey(String event) {
        return "survived/" + event;
    }

    private static Component line(String key, Object... args) {
        return Component.translatable("gate.unbound.condition." + key, args);
    }

    // --- Requirements --------------------------------------------------------

    /** Beat the boss of the world. */
    record Boss() implements GateCondition {
        public Status status(ServerPlayer player, World world) {
            String boss = GateRules.boss(world);
            // A world with no boss yields a condition that is never met.
            if (boss == null) return new Status(line("no_boss"), false);
            Component name = Component.translatable("entity.unbound." + boss);
            return new Status(line("boss", name), ProgressManager.of(player).has(bossKey(boss)));
        }
    }

    /** Survive the named event once. */
    record Survive(String event) implements GateCondition {
        public Status status(ServerPlayer player, World world) {
            Component name = Component.translatable("event.unbound." + event + ".name");
            return new Status(line("event", name), ProgressManager.of(player).has(survivedKey(event)));
        }
    }

    /** Kill {@code count} of {@code entity}, as counted by the player's stats. */
    record Kills(Identifier entity, int count) implements GateCondition {
        public Status status(ServerPlayer player, World world) {
            // An unknown entity id shows the raw id and is never met, even when count is 0.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entity).orElse(null);
            int got = type == null ? 0 : player.getStats().getValue(Stats.ENTITY_KILLED.get(type));
            Component name = type == null ? Component.literal(entity.toString()) : type.getDescription();
            // The shown tally is capped at count, so 12 kills against 10 shows 10/10.
            return new Status(line("kills", name, Math.min(got, count), count), type != null && got >= count);
        }
    }

    /** Earn the advancement {@code id}, shown with its own condition line {@code text}. */
    record Advancement(Identifier id, String text) implements GateCondition {
        public Status status(ServerPlayer player, World world) {
            AdvancementHolder holder = player.level().getServer().getAdvancements().get(id);
            // An advancement id the server does not know counts as unmet.
            boolean met = holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
            // text is a translation key suffix, not literal text.
            return new Status(line(text), met);
        }
    }

    /** Hold progress for every one of {@code keys}, as one bundled requirement. */
    record Discover(List<String> keys, String text) implements GateCondition {
        public Status status(ServerPlayer player, World world) {
            var progress = ProgressManager.of(player);
            // An empty key list is met at once, 0 of 0. Duplicate keys count twice on both sides
            // of the comparison.
            int met = (int) keys.stream().filter(progress::has).count();
            return new Status(line(text, met, keys.size()), met == keys.size());
        }
    }
    Status status(ServerPlayer player, World world);

    // --- Authoring -----------------------------------------------------------

    /** Read one condition from JSON, or null for an unknown type. */
    static @Nullable GateCondition fromJson(JsonObject json) {
        // Only an unknown type yields null. A missing "type" or other required field throws,
        // because Gson returns null for absent members.
        return switch (json.get("type").getAsString()) {
            case "boss" -> new Boss();
            case "event" -> new Survive(json.get("event").getAsString());
            case "kills" -> new Kills(Identifier.parse(json.get("entity").getAsString()), json.get("count").getAsInt());
            case "advancement" -> new Advancement(Identifier.parse(json.get("advancement").getAsString()),
                    json.get("text").getAsString());
            case "discover" -> {
                List<String> keys = new ArrayList<>();
                for (JsonElement key : json.getAsJsonArray("keys")) keys.add(key.getAsString());
                // The copy is immutable, so the record's list cannot change after parsing.
                yield new Discover(List.copyOf(keys), json.get("text").getAsString());
            }
            default -> null;
        };
    }
}
