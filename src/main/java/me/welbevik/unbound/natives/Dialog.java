package me.welbevik.unbound.natives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A conversation: named nodes of lines and options, read from JSON.
 */
public record Dialog(Map<String, Node> nodes) {

    public static final String GREETING = "greeting";

    /** One thing said, spoken only when {@code when} is absent or holds. */
    public record Line(@Nullable DialogCondition when, String text) {
    }

    /**
     * One reply the player may choose, offered when {@code when} is absent or holds, running
     * {@code actions} when chosen.
     */
    public record Option(String text, @Nullable DialogCondition when, List<DialogAction> actions) {
    }

    /**
     * @param lines    tried in order: the first whose {@code when} is null or passes is spoken,
     *                 so the last should have none.
     * @param options  the replies offered at this node.
     * @param then     actions read from {@code "then"}, empty when absent.
     */
    public record Node(String id, List<Line> lines, List<Option> options, List<DialogAction> then) {
        /** The line spoken here, for this player. */
        public Line line(DialogCondition.Context context) {
            for (Line line : lines) {
                // Order matters: the first line whose condition holds wins.
                if (line.when() == null || line.when().test(context)) {
                    return line;
                }
            }
            /* Falls back to the last line when none matches. */
            return lines.getLast();
        }
    }

    @Nullable
    public Node node(String id) {
        // Null for an id that is not a node.
        return this.nodes.get(id);
    }

    static Dialog fromJson(JsonObject json) {
        Map<String, Node> nodes = new LinkedHashMap<>();
        // Each top-level key is a node id, also stored as the node's id.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonObject node = entry.getValue().getAsJsonObject();

            List<Line> lines = new ArrayList<>();
            // "lines" and "options" must be present, or reading fails with an exception. Only
            // "then" is optional.
            for (JsonElement element : node.getAsJsonArray("lines")) {
                JsonObject line = element.getAsJsonObject();
                // An absent or null "when" gives a null condition, meaning the line always
                // qualifies.
                lines.add(new Line(DialogCondition.fromJson(line.get("when")), line.get("text").getAsString()));
            }

            List<Option> options = new ArrayList<>();
            for (JsonElement element : node.getAsJsonArray("options")) {
                JsonObject option = element.getAsJsonObject();
                options.add(new Option(
                        option.get("text").getAsString(),
                        DialogCondition.fromJson(option.get("when")),
                        DialogAction.listFromJson(option.getAsJsonArray("do"))
                ));
            }

            List<DialogAction> then = node.has("then") ? DialogAction.listFromJson(node.getAsJsonArray("then")) : List.of();
            nodes.put(entry.getKey(), new Node(entry.getKey(), List.copyOf(lines), List.copyOf(options), then));
        }
        // The result is unmodifiable and looked up by id. Map.copyOf does not keep file order.
        return new Dialog(Map.copyOf(nodes));
    }
}
