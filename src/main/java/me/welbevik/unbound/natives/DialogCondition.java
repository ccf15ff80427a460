/*
 * Builds the tests that decide whether a dialogue line or option applies, parsing each from a JSON
 * object keyed by "type". fromJson maps each type string to a record and recurses for "not", "all"
 * and "any"; an absent or JSON-null element gives null, which Dialog reads as always holding. At
 * run time every test gets a Context pairing the listening player with the speaking creature.
 * Context supplies the player's progress marks, keys built from the speaker's species, and quest
 * ids qualified by species, so conditions read all state through it.
 */
package me.welbevik.unbound.natives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.block.gate.GateNetwork;
import me.welbevik.unbound.natives.quest.QuestHolder;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * A test a dialogue line or option can wait on, read from JSON.
 */
public sealed interface DialogCondition {
    record Context(ServerPlayer player, NativeCreature speaker) {
        Progress progress() {
            return ProgressManager.of(player);
        }

        String key(String suffix) {
            return NativeTalk.key(speaker.species(), suffix);
        }

        /**
         * Prefix a bare quest id with the speaker's species id. An id that already contains a
         * slash is kept as it is.
         */
        String quest(String id) {
            // For example, "fisher" becomes the speaker's species id plus "/fisher", while
            // "coast/fisher" is returned unchanged.
            return id.contains("/") ? id : speaker.species().id() + "/" + id;
        }
    }

    boolean test(Context context);

    /** Holds until the player has a {@code met} mark for this speaker. */
    record First() implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // The mark is looked up under a key built from the speaker's species and "met", so
            // this negation stops holding as soon as that mark exists.
            return !context.progress().has(context.key("met"));
        }
    }

    record Stage(String id) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // The id is checked as a raw progress mark with no prefix or species key, so the JSON
            // must give the whole mark.
            return context.progress().has(id);
        }
    }

    /** The player has a boss or elite mark for {@code id}. */
    record Boss(String id) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // Either prefix satisfies it: id "warden" passes on "boss/warden" or on
            // "elite/warden".
            return context.progress().has("boss/" + id) || context.progress().has("elite/" + id);
        }
    }

    /**
     * The player has a gate mark for the world, or the gate network has a gate in its dimension.
     */
    record Gate(String world) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // The player's own mark decides at once, before any world lookup or scan of the gate
            // network.
            if (context.progress().has("gate/" + world)) {
                return true;
            }
            // An unknown world id resolves to null, and then only the mark above can make this
            // hold.
            World resolved = Worlds.byId(world);
            // Scans every gate the server's network lists and compares dimensions only, so a gate
            // anyone placed in that world counts.
            return resolved != null && GateNetwork.of(context.player().level().getServer()).all().stream()
                    .anyMatch(entry -> entry.dimension().equals(resolved.dimension()));
        }
    }

    /**
     * The player has a world or visit mark for the world, or is in its dimension now.
     */
    record Visited(String world) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            World resolved = Worlds.byId(world);
            // Because && binds tighter than ||, the dimension check runs only when the id
            // resolves; either mark alone is enough even for an unknown world id.
            return context.progress().has("world/" + world) || context.progress().has("visit/" + world)
                    || resolved != null && context.player().level().dimension().equals(resolved.dimension());
        }
    }

    /** The player has learned {@code key} from this speaker. */
    record Learned(String key) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            return context.progress().has(context.key("learned/" + key));
        }
    }

    /** The player has received the gift {@code key} from this speaker. */
    record Gifted(String key) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            return context.progress().has(context.key("gift/" + key));
        }
    }

    /** Tests both hands, not the inventory. */
    record Holding(Identifier item) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // An item id missing from the registry yields false instead of throwing.
            return BuiltInRegistries.ITEM.getOptional(item)
                    .map(it -> context.player().getMainHandItem().is(it) || context.player().getOffhandItem().is(it))
                    .orElse(false);
        }
    }

    record Job(List<String> ids) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // An exact string match against the speaker's job; an empty id list never holds.
            return ids.contains(context.speaker().job());
        }
    }

    record Night() implements DialogCondition {
        @Override
        public boolean test(Context context) {
            return context.speaker().night();
        }
    }

    /** Holds when the speaker has any offers. */
    record Trades() implements DialogCondition {
        @Override
        public boolean test(Context context) {
            return !context.speaker().getOffers().isEmpty();
        }
    }

    /** Holds once the player has the quest's completion mark. */
    record QuestDone(String id) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            return context.progress().has("quest/" + context.quest(id));
        }
    }

    /** Holds while the player has taken the quest. */
    record OnQuest(String id) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // Casts the player to QuestHolder, so the server player must implement it; the quest
            // id is qualified by species first.
            return ((QuestHolder) context.player()).unbound$quests().taken(context.quest(id));
        }
    }

    record Not(DialogCondition of) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            return !of.test(context);
        }
    }

    record All(List<DialogCondition> of) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // allMatch short-circuits on the first failure and holds for an empty list.
            return of.stream().allMatch(it -> it.test(context));
        }
    }

    record Any(List<DialogCondition> of) implements DialogCondition {
        @Override
        public boolean test(Context context) {
            // anyMatch stops at the first success and fails for an empty list.
            return of.stream().anyMatch(it -> it.test(context));
        }
    }

    @Nullable
    static DialogCondition fromJson(@Nullable JsonElement json) {
        // JsonObject.get returns null for a missing key, so an omitted "when" lands here and means
        // no condition.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        JsonObject condition = json.getAsJsonObject();
        return switch (condition.get("type").getAsString()) {
            case "first" -> new First();
            case "stage" -> new Stage(condition.get("id").getAsString());
            case "boss" -> new Boss(condition.get("id").getAsString());
            case "gate" -> new Gate(condition.get("world").getAsString());
            case "visited" -> new Visited(condition.get("world").getAsString());
            case "learned" -> new Learned(condition.get("key").getAsString());
            case "gifted" -> new Gifted(condition.get("key").getAsString());
            // The item name goes through NativeRoster.item before parsing, the same as a gift
            // action's item.
            case "holding" -> new Holding(Identifier.parse(NativeRoster.item(condition.get("item").getAsString())));
            case "job" -> new Job(strings(condition, "ids"));
            case "night" -> new Night();
            case "trades" -> new Trades();
            case "quest" -> new QuestDone(condition.get("id").getAsString());
            case "on_quest" -> new OnQuest(condition.get("id").getAsString());
            // "not" takes one nested condition object under "of", parsed by this same method.
            case "not" -> new Not(fromJson(condition.get("of")));
            case "all" -> new All(list(condition));
            case "any" -> new Any(list(condition));
            // An unknown type throws, and nothing here catches it, so one bad condition aborts
            // Dialog.fromJson for the whole conversation.
            default -> throw new IllegalArgumentException("unknown dialogue condition " + condition.get("type"));
        };
    }

    /**
     * Reads the "of" array for "all" and "any", parsing each element recursively into an
     * unmodifiable list.
     */
    private static List<DialogCondition> list(JsonObject json) {
        List<DialogCondition> result = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("of")) {
            result.add(fromJson(element));
        }
        return List.copyOf(result);
    }

    /**
     * Reads an array of plain strings under the given key, such as the job ids, into an
     * unmodifiable list.
     */
    private static List<String> strings(JsonObject json, String key) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray(key)) {
            result.add(element.getAsString());
        }
        return List.copyOf(result);
    }
}
