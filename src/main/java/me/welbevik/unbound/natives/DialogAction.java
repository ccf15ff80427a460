package me.welbevik.unbound.natives;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * What choosing a dialogue option does.
 */
public sealed interface DialogAction {
    /** Talk on to {@code node}. */
    record Goto(String node) implements DialogAction {
    }

    /** Open the offers. */
    record Trade() implements DialogAction {
    }

    /** Say nothing more. */
    record End() implements DialogAction {
    }

    /** A gift of {@code count} of {@code item}, identified by {@code key}. */
    record Gift(Identifier item, int count, String key) implements DialogAction {
    }

    /** Something learned, identified by {@code key}. */
    record Learn(String key) implements DialogAction {
    }

    /**
     * Whether this action leaves the current node.
     */
    default boolean moves() {
        // Gift and Learn return false, so they can come before a Goto, Trade or End in one
        // option's list.
        return this instanceof Goto || this instanceof Trade || this instanceof End;
    }

    static List<DialogAction> listFromJson(JsonArray array) {
        List<DialogAction> actions = new ArrayList<>();
        for (JsonElement element : array) {
            actions.add(fromJson(element.getAsJsonObject()));
        }
        // Unmodifiable, so parsed action lists cannot change after load.
        return List.copyOf(actions);
    }

    static DialogAction fromJson(JsonObject json) {
        // "type" is required. An unknown type throws, failing the whole dialogue load.
        return switch (json.get("type").getAsString()) {
            case "goto" -> new Goto(json.get("node").getAsString());
            case "trade" -> new Trade();
            case "end" -> new End();
            case "gift" -> new Gift(
                    Identifier.parse(NativeRoster.item(json.get("item").getAsString())),
                    json.get("count").getAsInt(),
                    json.get("key").getAsString()
            );
            case "learn" -> new Learn(json.get("key").getAsString());
            default -> throw new IllegalArgumentException("unknown dialogue action " + json.get("type"));
        };
    }
}
