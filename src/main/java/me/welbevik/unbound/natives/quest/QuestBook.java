package me.welbevik.unbound.natives.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.welbevik.unbound.ModCommon;

import org.jspecify.annotations.Nullable;

/**
 * The quests the natives can give, one list per species, loaded once from {@code natives.json}.
 *
 * <p>The same file carries each species' {@code marks}, so those are read here too
 * (see {@code headTop}).
 */
public final class QuestBook {

    /** Every species' quests, in file order. */
    private static final Map<String, List<Quest>> BY_SPECIES;
    /** The quest behind a key, across every species. */
    private static final Map<String, Quest> BY_KEY;
    /** The marks per species, keyed by job. */
    private static final Map<String, Map<String, Float>> MARKS;

    static {
        // Species are kept sorted by id, and each species' quests stay in file order. byKey keeps
        // file order; a later quest with the same key replaces the value but keeps the first one's
        // position.
        Map<String, List<Quest>> bySpecies = new TreeMap<>();
        Map<String, Quest> byKey = new LinkedHashMap<>();
        Map<String, Map<String, Float>> marks = new HashMap<>();

        String path = "assets/unbound/natives.json";
        // A missing resource leaves every map empty instead of failing class initialisation.
        try (InputStream in = QuestBook.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement speciesElement : root.getAsJsonArray("species")) {
                    JsonObject json = speciesElement.getAsJsonObject();
                    String species = json.get("id").getAsString();

                    // The marks section is optional.
                    if (json.has("marks") && json.get("marks").isJsonObject()) {
                        Map<String, Float> marktable = new HashMap<>();
                        // A non-numeric mark throws here, outside the per-quest catch, so reading
                        // stops at this species.
                        json.getAsJsonObject("marks").entrySet().forEach(e -> marktable.put(e.getKey(), e.getValue().getAsFloat()));
                        marks.put(species, Map.copyOf(marktable));
                    }

                    // A species with marks but no quests gets marks and no BY_SPECIES entry.
                    if (!json.has("quests"))
                        continue;

                    List<Quest> quests = new ArrayList<>();
                    for (JsonElement questElement : json.getAsJsonArray("quests")) {
                        try {
                            Quest quest = Quest.fromJson(species, questElement.getAsJsonObject());
                            quests.add(quest);
                            byKey.put(quest.key(), quest);
                        } catch (RuntimeException e) { // one bad quest must not take the whole list with it
                            ModCommon.LOGGER.error("Cannot read quest {} of {}", questElement.isJsonObject() ? questElement.getAsJsonObject().get("id") : questElement, species, e);
                        }
                    }
                    // A species whose quests all failed is left out, so of() gives it the empty
                    // list.
                    if (!quests.isEmpty())
                        bySpecies.put(species, List.copyOf(quests));
                }
            }
        } catch (Exception e) {
            // Whatever was read before the failure is kept, because the fields below are assigned
            // either way.
            ModCommon.LOGGER.error("Cannot read the quests of the natives", e);
        }

        // Read-only views over maps nothing else holds.
        BY_SPECIES = Collections.unmodifiableMap(bySpecies);
        BY_KEY = Collections.unmodifiableMap(byKey);
        MARKS = Map.copyOf(marks);
    }

    /** Utility class - no instances. */
    private QuestBook() {
    }

    /** Every quest {@code species} knows. */
    public static List<Quest> of(String species) {
        // An unknown species gives an empty list, never null.
        return BY_SPECIES.getOrDefault(species, List.of());
    }

    /** The quest behind {@code key}, or {@code null} if no such quest exists. */
    public static @Nullable Quest get(String key) {
        return BY_KEY.get(key);
    }

    /** Every quest there is. */
    public static Map<String, Quest> all() {
        return BY_KEY;
    }

    /**
     * The mark value of {@code species} for {@code job} from {@code natives.json}, or NaN if there
     * is none or {@code job} is {@code null}.
     */
    public static float headTop(String species, @Nullable String job) {
        Map<String, Float> marks = MARKS.get(species);
        // NaN means "no value". Callers must test it with Float.isNaN, because NaN never equals
        // itself.
        Float height = marks == null || job == null ? null : marks.get(job);
        return height == null ? Float.NaN : height;
    }

    /** The translation key of the quest list line for {@code species}. */
    public static String listLine(String species) {
        return "native.unbound." + species + ".quest_list";
    }

}
