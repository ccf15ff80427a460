/*
 * Loads every native species from the bundled natives.json when the class is first used, then
 * merges outfit data from creatures.json into species that already exist, and exposes the result
 * read-only. A broken species entry is logged and skipped alone. A missing resource just leaves
 * fewer species, and a failed outfits file only leaves outfits out. Species whose JSON has
 * "steady": true are also recorded in STEADY.
 */
package me.welbevik.unbound.natives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import me.welbevik.unbound.ModCommon;

import org.jspecify.annotations.Nullable;

/** The native species, read from the bundled JSON. */
public final class NativeRoster {

  private static final Map<String, NativeSpecies> BY_ID;
  /**
   * Filled only during static initialization and read through steady().
   */
  private static final Set<String> STEADY = new HashSet<>();

  static {
    // A TreeMap keeps ids sorted, so all() iterates in id order.
    Map<String, NativeSpecies> map = new TreeMap<>();
    String path = "assets/unbound/natives.json";
    try (InputStream in = NativeRoster.class.getClassLoader().getResourceAsStream(path)) {
      if (in != null) {
        JsonObject root = JsonParser
            .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
            .getAsJsonObject();
        for (JsonElement element : root.getAsJsonArray("species")) {
          // The per-entry try lets one bad species be logged and skipped while the rest still
          // load.
          try {
            NativeSpecies species = NativeSpecies.fromJson(element.getAsJsonObject());
            // A repeated id replaces the earlier species in the map.
            map.put(species.id(), species);
            JsonElement steady = element.getAsJsonObject().get("steady");
            if (steady != null && steady.getAsBoolean())
              STEADY.add(species.id());
          } catch (RuntimeException ex) {
            ModCommon.LOGGER.error("Cannot read native species {}",
                element.isJsonObject() ? element.getAsJsonObject().get("id") : element, ex);
          }
        }
      }
    } catch (Exception ex) {
      ModCommon.LOGGER.error("Cannot read the native species", ex);
    }
    // outfits are optional; a broken file only leaves them out
    String outfitsPath = "assets/unbound/creatures.json";
    try (InputStream in = NativeRoster.class.getClassLoader().getResourceAsStream(outfitsPath)) {
      if (in != null) {
        JsonObject root = JsonParser
            .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
            .getAsJsonObject();
        // A single try wraps this whole loop, so one malformed creature entry stops the merge for
        // all entries after it.
        for (JsonElement element : root.getAsJsonArray("creatures")) {
          JsonObject json = element.getAsJsonObject();
          // computeIfPresent ignores creature ids with no loaded species, so outfits never add new
          // species.
          map.computeIfPresent(json.get("id").getAsString(),
              (id, species) -> species.withOutfits(json));
        }
      }
    } catch (Exception ex) {
      ModCommon.LOGGER.error("Cannot read the outfits of the native species", ex);
    }
    BY_ID = Collections.unmodifiableMap(map);
  }

  private NativeRoster() {}

  /** The species by id, or null if unknown. */
  public static @Nullable NativeSpecies of(String id) {
    return BY_ID.get(id);
  }

  public static boolean has(String id) {
    return BY_ID.containsKey(id);
  }

  public static boolean steady(String id) {
    return STEADY.contains(id);
  }

  public static Map<String, NativeSpecies> all() {
    return BY_ID;
  }

  /** Qualifies a bare item id with the mod namespace. */
  static String item(String id) {
    // "stone" becomes "unbound:stone", while "minecraft:stone" is returned unchanged.
    return id.contains(":") ? id : "unbound:" + id;
  }
}
