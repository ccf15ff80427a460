package me.welbevik.unbound.natives.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * What a completed quest pays out, read from a quest's {@code rewards} in {@code natives.json}.
 */
public sealed interface QuestReward {

    /** An item given to the player. */
    record Give(Identifier item, int count) implements QuestReward {
    }

    /** Experience given to the player. */
    record Xp(int amount) implements QuestReward {
    }

    /** A progress key the player learns. */
    record Learn(String key) implements QuestReward {
    }

    /** A price discount in percent; a null {@code job} applies to every job. */
    record Discount(int percent, @Nullable String job) implements QuestReward {
    }

    /** A personal trade offer a merchant of {@code job} makes available. */
    record Goods(String job, Offer offer) implements QuestReward {
    }

    /** One trade offer: {@code wants} (and optionally {@code extra}) for {@code gives}. */
    record Offer(Identifier wants, int wantsCount, @Nullable Identifier extra, int extraCount,
            Identifier gives, int givesCount, int uses, int xp, float multiplier) {

        /**
         * Every field except extra is required; a missing one throws.
         */
        static Offer fromJson(JsonObject json) {
            JsonObject wants = json.getAsJsonObject("wants");
            JsonObject gives = json.getAsJsonObject("gives");
            // extra may be absent or JSON null; either way there is no extra item, and its count
            // is 0.
            @Nullable JsonElement extra = json.get("extra");
            JsonObject extraObject = extra == null || extra.isJsonNull() ? null : extra.getAsJsonObject();
            return new Offer(
                    Identifier.parse(wants.get("id").getAsString()),
                    wants.get("count").getAsInt(),
                    extraObject == null ? null : Identifier.parse(extraObject.get("id").getAsString()),
                    extraObject == null ? 0 : extraObject.get("count").getAsInt(),
                    Identifier.parse(gives.get("id").getAsString()),
                    gives.get("count").getAsInt(),
                    json.get("uses").getAsInt(),
                    json.get("xp").getAsInt(),
                    json.get("multiplier").getAsFloat());
        }
    }

    /** Reads one reward out of {@code natives.json}. Unknown types throw. */
    static QuestReward fromJson(JsonObject json) {
        // JSON type names differ from the record names; for example "item" builds a Give.
        return switch (json.get("type").getAsString()) {
            case "item" -> new Give(Identifier.parse(json.get("item").getAsString()),
                    json.get("count").getAsInt());
            case "xp" -> new Xp(json.get("amount").getAsInt());
            case "learn" -> new Learn(json.get("key").getAsString());
            // A missing or null job gives a discount for every job.
            case "discount" -> new Discount(json.get("percent").getAsInt(), QuestGoal.string(json, "job"));
            case "goods" -> new Goods(json.get("job").getAsString(), Offer.fromJson(json.getAsJsonObject("offer")));
            default -> throw new IllegalArgumentException("unknown quest reward " + json.get("type"));
        };
    }
}
