package me.welbevik.unbound.natives.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A condition a quest is completed by, read from a quest's {@code goals} in {@code natives.json}.
 */
public sealed interface QuestGoal {

    /** How many the quest asks for. */
    int needed();

    /** An optional label for this goal. */
    @Nullable String label();

    /** Bring an item. */
    record Bring(Identifier item, int count, @Nullable String label) implements QuestGoal {
        @Override
        public int needed() {
            return count;
        }
    }

    /** Have an item. */
    record Have(Identifier item, int count, @Nullable String label) implements QuestGoal {
        @Override
        public int needed() {
            return count;
        }
    }

    /** Kill {@code count} of any of the listed creatures. */
    record Slay(List<Identifier> creatures, int count, @Nullable String label) implements QuestGoal {
        @Override
        public int needed() {
            return count;
        }
    }

    /** A progress key the player must have reached. */
    record Fact(String kind, String key, @Nullable String name, @Nullable String label) implements QuestGoal {
        @Override
        public int needed() {
            // A fact is either reached or not, so it always needs exactly one.
            return 1;
        }

        /**
         * Does the progress key {@code id} count for this fact?
         *
         * <p>A key ending in {@code *} matches by prefix, one ending in {@code /} matches every key
         * below it, any other key only itself. A {@code world} fact on a {@code world/…} key also
         * counts the matching {@code visit/…} key.
         */
        public boolean matches(String id) {
            // e.g. the key "world/x" also accepts "visit/x". The comparison is literal, so a
            // trailing * or / on the key is not expanded for visit keys.
            if (kind.equals("world") && key.startsWith("world/") && id.equals("visit/" + key.substring("world/".length())))
                return true;
            // e.g. "a/b*" matches "a/b", "a/bc" and "a/b/c"; a lone "*" matches every key.
            if (key.endsWith("*"))
                return id.startsWith(key.substring(0, key.length() - 1));
            // e.g. "a/" matches "a/b" and "a/b/c" but not "a".
            if (key.endsWith("/"))
                return id.startsWith(key);
            return id.equals(key);
        }
    }

    /** Deliver an item to a native of the given species and, optionally, job. */
    record Deliver(Identifier item, int count, String species, @Nullable String job, boolean give, String handover, String thanks, @Nullable String label) implements QuestGoal {
        @Override
        public int needed() {
            return count;
        }

        /** Is {@code species}/{@code job} the one this asks of? A null job means any of them will do. */
        public boolean to(String species, String job) {
            // A null job argument matches only a goal without a job.
            return this.species.equals(species) && (this.job == null || this.job.equals(job));
        }
    }

    /** Reads one goal out of {@code natives.json}. Unknown types throw. */
    static QuestGoal fromJson(JsonObject json) {
        // Read before the switch, so a goal of any type can carry a label.
        @Nullable String label = string(json, "label");
        // A missing type throws, and QuestBook then skips the whole quest.
        return switch (json.get("type").getAsString()) {
            case "bring" -> new Bring(Identifier.parse(json.get("item").getAsString()),
                    json.get("count").getAsInt(), label);
            case "have" -> new Have(Identifier.parse(json.get("item").getAsString()),
                    json.get("count").getAsInt(), label);
            case "slay" -> {
                List<Identifier> creatures = new ArrayList<>();
                for (JsonElement creature : json.getAsJsonArray("creatures"))
                    creatures.add(Identifier.parse(creature.getAsString()));
                yield new Slay(List.copyOf(creatures), json.get("count").getAsInt(), label);
            }
            // In JSON this goal type is called "key", not "fact".
            case "key" -> new Fact(json.get("kind").getAsString(), json.get("key").getAsString(), string(json, "name"), label);
            case "deliver" -> new Deliver(Identifier.parse(json.get("item").getAsString()), json.get("count").getAsInt(),
                    json.get("species").getAsString(), string(json, "job"), json.get("give").getAsBoolean(),
                    json.get("handover").getAsString(), json.get("thanks").getAsString(), label);
            default -> throw new IllegalArgumentException("unknown quest goal " + json.get("type"));
        };
    }

    /**
     * An absent key and an explicit JSON null both give null.
     */
    static @Nullable String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
