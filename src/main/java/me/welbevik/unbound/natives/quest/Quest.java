package me.welbevik.unbound.natives.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.natives.DialogCondition;

import org.jspecify.annotations.Nullable;

/**
 * A quest one species can give - read from {@code natives.json}. Its {@link #goals} are what the
 * player sets out to do, its {@link #rewards} what it pays out, and {@link #requires} is the
 * optional condition attached to it. {@link #text} holds the quest giver's lines.
 *
 * <p>A {@link #repeat} of {@code 0} means the quest is not repeatable.
 */
public record Quest(String species, String id, String giver, boolean individual, int repeat, @Nullable DialogCondition requires,
        List<QuestGoal> goals, List<QuestReward> rewards, Texts text) {

    /** The progress-key prefix of a finished quest. */
    public static final String DONE = "quest/";

    /** The lines a giver speaks for this quest. */
    public record Texts(String title, String brief, String offer, String waiting, String ready, String done) {
    }

    /** The key of this quest together with its species - {@code species/id}. */
    public String key() {
        // Two species can use the same quest id; the species prefix keeps their keys apart in
        // QuestBook, e.g. species "a" with id "b" gives "a/b".
        return species + "/" + id;
    }

    /** The {@code quest/…} key of a finished one. */
    public String doneKey() {
        // e.g. the key "a/b" becomes "quest/a/b".
        return DONE + key();
    }

    /** Does a native of this {@code job} offer this quest - or is it given by anyone at all? */
    public boolean givenBy(String job) {
        // A giver of "*" matches every job; any other value must equal the job id exactly.
        return "*".equals(giver) || giver.equals(job);
    }

    /** Can it be taken more than once? */
    public boolean repeatable() {
        // Negative values also count as not repeatable.
        return repeat > 0;
    }

    /**
     * Every field except requires must be present, or this throws and QuestBook skips only this
     * quest. Goals and rewards end up in immutable lists.
     */
    static Quest fromJson(String species, JsonObject json) {
        List<QuestGoal> goals = new ArrayList<>();
        for (JsonElement goal : json.getAsJsonArray("goals"))
            goals.add(QuestGoal.fromJson(goal.getAsJsonObject()));
        List<QuestReward> rewards = new ArrayList<>();
        for (JsonElement reward : json.getAsJsonArray("rewards"))
            rewards.add(QuestReward.fromJson(reward.getAsJsonObject()));

        JsonObject text = json.getAsJsonObject("text");
        return new Quest(
                species,
                json.get("id").getAsString(),
                json.get("giver").getAsString(),
                json.get("individual").getAsBoolean(),
                json.get("repeat").getAsInt(),
                DialogCondition.fromJson(json.get("requires")),
                List.copyOf(goals),
                List.copyOf(rewards),
                new Texts(
                        text.get("title").getAsString(),
                        text.get("brief").getAsString(),
                        text.get("offer").getAsString(),
                        text.get("waiting").getAsString(),
                        text.get("ready").getAsString(),
                        text.get("done").getAsString()));
    }
}
