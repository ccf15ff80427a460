package me.welbevik.unbound.space.research;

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

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.anomaly.Anomaly;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * The catalogue of research projects, read once from the resource
 * {@code assets/unbound/research.json}.
 */
public final class ResearchCatalog {

	/** Game ticks per minute. */
	public static final long MINUTE = 60L * 20L;

	/** Prefix of the progress keys of projects. */
	public static final String KEY = "research/";

	/**
	 * An anomaly need sums anomaly.collected. Any other kind counts each progress key present
	 * once.
	 */
	public record Need(String kind, List<String> ids, int count) {

		/** The amount collected towards this need, capped at {@code count}. */
		public int have(Progress progress) {
			int seen = 0;
			if (kind.equals("anomaly")) {
				for (String id : ids) {
					Anomaly anomaly = Anomaly.byId(id);
					if (anomaly != null) seen += anomaly.collected(progress);
				}
			} else {
				for (String id : ids) if (progress.has(id)) seen++;
			}
			// The cap keeps surplus from counting beyond the need.
			return Math.min(seen, count);
		}

		/** True for an anomaly need none of whose anomalies exist. */
		public boolean absent() {
			// Only anomaly needs can be absent. An anomaly need with no ids counts as absent.
			if (!kind.equals("anomaly")) return false;
			for (String id : ids) if (Anomaly.byId(id) != null) return false;
			return true;
		}
	}

	public record Cost(String id, int count) {

		/** The cost item, or {@code null} when it is not registered. */
		public @Nullable Item item() {
			return ResearchCatalog.item(id);
		}
	}

	public record Project(String id, String road, int minutes, int colour, String result,
			List<String> recipes, List<Need> data, List<Cost> items) {

		/** Research duration in ticks. */
		public long ticks() {
			// The cast comes before the multiply so large minute values do not overflow int. 5
			// minutes gives 6000 ticks.
			return (long) minutes * MINUTE;
		}

		/** Progress key of the project. */
		public String key() {
			return KEY + id;
		}

		/** The result item, or {@code null} when there is none or it is not registered. */
		public @Nullable Item resultItem() {
			return result.isEmpty() ? null : item(result);
		}

		/** True when the result item, a needed anomaly or a cost item is missing. */
		public boolean absent() {
			// A project with an empty result also counts as absent here.
			if (resultItem() == null) return true;
			for (Need need : data) if (need.absent()) return true;
			for (Cost cost : items) if (cost.item() == null) return true;
			return false;
		}

		/** Translation key of this project with the given suffix. */
		public String text(String suffix) {
			// For id "x", text("name") gives "research.unbound.x.name".
			return "research.unbound." + id + "." + suffix;
		}
	}

	/**
	 * This stays null until the first load. The other fields start empty so lookups never see
	 * null.
	 */
	private static @Nullable List<Project> all;
	private static Map<String, Project> byId = Map.of();
	private static Map<String, String> gates = Map.of();
	private static List<String> roads = List.of();

	private ResearchCatalog() {}

	/** The registered item for the id, or {@code null} when the id is empty or unknown. */
	public static @Nullable Item item(String id) {
		if (id.isEmpty()) return null;
		// An id without a namespace parses into the minecraft namespace.
		return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElse(null);
	}

	/** All projects in catalogue order, loaded on first use. */
	public static synchronized List<Project> all() {
		if (all == null) load();
		return all;
	}

	/** The project with the given id, or {@code null}. */
	public static @Nullable Project get(String id) {
		all();
		return byId.get(id);
	}

	/** The research roads in catalogue order. */
	public static List<String> roads() {
		all();
		return roads;
	}

	/**
	 * The project that unlocks this recipe, or {@code null}. Recipes outside the mod's
	 * namespace are never gated.
	 */
	public static @Nullable Project gate(Identifier recipe) {
		// The namespace is checked before the catalogue loads, so vanilla recipes never trigger a
		// load.
		if (!recipe.getNamespace().equals("unbound")) return null;
		all();
		String id = gates.get(recipe.getPath());
		return id == null ? null : byId.get(id);
	}

	private static void load() {
		List<Project> loaded = new ArrayList<>();
		Map<String, Project> index = new LinkedHashMap<>();
		Map<String, String> recipeIndex = new HashMap<>();
		List<String> roadList = new ArrayList<>();

		String path = "assets/unbound/research.json";
		try (InputStream stream = ResearchCatalog.class.getClassLoader().getResourceAsStream(path)) {
			// A missing resource gives an empty catalogue without logging.
			if (stream != null) {
				JsonObject root = JsonParser.parseReader(new InputStreamReader(stream,
						StandardCharsets.UTF_8)).getAsJsonObject();

				for (JsonElement element : root.getAsJsonArray("roads")) {
					roadList.add(element.getAsString());
				}

				for (JsonElement element : root.getAsJsonArray("projects")) {
					JsonObject object = element.getAsJsonObject();

					List<Need> needs = new ArrayList<>();
					for (JsonElement need : object.getAsJsonArray("data")) {
						JsonObject n = need.getAsJsonObject();
						List<String> source = new ArrayList<>();
						for (JsonElement s : n.getAsJsonArray("ids")) source.add(s.getAsString());
						needs.add(new Need(n.get("kind").getAsString(), List.copyOf(source), n.get("count").getAsInt()));
					}

					List<Cost> costs = new ArrayList<>();
					for (JsonElement cost : object.getAsJsonArray("items")) {
						JsonObject c = cost.getAsJsonObject();
						costs.add(new Cost(c.get("item").getAsString(), c.get("count").getAsInt()));
					}

					List<String> recipes = new ArrayList<>();
					for (JsonElement recipe : object.getAsJsonArray("recipes"))
						recipes.add(recipe.getAsString());

					String colour = object.get("colour").getAsString();
					Project project = new Project(
							object.get("id").getAsString(),
							object.get("road").getAsString(),
							object.get("minutes").getAsInt(),
							Integer.parseInt(colour.substring(1), 16),
							object.get("result").getAsString(),
							List.copyOf(recipes),
							List.copyOf(needs),
							List.copyOf(costs));

					loaded.add(project);
					// A duplicate id stays in the list twice, but lookups find only the later one.
					index.put(project.id(), project);
					// A recipe named by two projects is gated by the later one.
					for (String recipe : recipes) recipeIndex.put(recipe, project.id());
				}
			}
		} catch (Exception e) {
			// A broken catalogue leaves the lists empty instead of failing.
			ModCommon.LOGGER.error("Could not read {}", path, e);
		}

		// These are assigned after the catch, so projects parsed before a failure are kept. all is
		// never null afterwards, so a failed load is not retried.
		all = Collections.unmodifiableList(loaded);
		byId = Collections.unmodifiableMap(index);
		gates = Map.copyOf(recipeIndex);
		roads = List.copyOf(roadList);
	}
}
