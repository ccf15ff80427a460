/*
 * Loads the bundled creatures.json from the classpath once, when the class is first initialized.
 * It builds three things: a list of kinds in file order, an id lookup, and a map of part glow
 * flags. Any failure while reading is logged instead of thrown. The collections then hold whatever
 * was read before the failure, and are empty if nothing was.
 */
package me.welbevik.unbound.creature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.welbevik.unbound.ModCommon;

/**
 * Every creature kind, read once from the bundled
 * {@code assets/unbound/creatures.json}.
 */
public final class CreatureRoster {

    public static final List<CreatureKind> ALL;

    /** Part id to whether it glows, from the same file. */
    public static final Map<String, Boolean> PARTS;

    /**
     * A duplicate id keeps only the later kind here, while ALL keeps both.
     */
    private static final Map<String, CreatureKind> BY_ID = new TreeMap<>();

    static {
        List<CreatureKind> all = new ArrayList<>();
        Map<String, Boolean> parts = new TreeMap<>();
        String path = "assets/unbound/creatures.json";
        // try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = CreatureRoster.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("no " + path);
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("creatures")) {
                CreatureKind kind = CreatureKind.fromJson(e.getAsJsonObject());
                all.add(kind);
                BY_ID.put(kind.id(), kind);
            }
            for (JsonElement e : root.getAsJsonArray("parts")) {
                JsonObject part = e.getAsJsonObject();
                parts.put(part.get("id").getAsString(), part.get("glow").getAsBoolean());
            }
        } catch (Exception e) {
            // A broken roster is logged rather than thrown.
            ModCommon.LOGGER.error("Cannot read the creature roster", e);
        }
        // These assignments sit after the try, so both final fields are set even when reading
        // failed.
        ALL = Collections.unmodifiableList(all);
        PARTS = Collections.unmodifiableMap(parts);
    }

    private CreatureRoster() {
    }

    public static CreatureKind of(String id) {
        CreatureKind kind = BY_ID.get(id);
        if (kind == null) {
            // An unknown id throws rather than returning null, so callers need not null-check.
            throw new IllegalArgumentException("unknown creature " + id);
        }
        return kind;
    }
}
