/*
 * Turns data-pack JSON into villager offers. bind registers a profession with a title, a level
 * count and a function from level to trade-set id. updateTrades passes the set for the villager's
 * current level to add. add reads the set, which is a list of trade ids with # tags expanded plus
 * an amount, keeps a random subset of that size, and parses each trade's costs, given item and
 * item modifiers into a MerchantOffer. Parsed sets and trades are cached per resource manager,
 * misses included. Both maps use weak keys, so an entry can go once nothing else holds its key.
 */
package me.welbevik.unbound.mc.trade;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mc.item.Stacks;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.jspecify.annotations.Nullable;

/** Builds villager offers from data-driven trade sets and trade files. */
public final class Trades {
	private static final Map<VillagerProfession, Profession> PROFESSIONS = new MapMaker().weakKeys().makeMap();
	private static final Map<ResourceManager, Data> DATA = new MapMaker().weakKeys().makeMap();

	private Trades() {
	}

	static void bind(VillagerProfession profession, String title, int levels, IntFunction<ResourceLocation> sets) {
		PROFESSIONS.put(profession, new Profession(title, levels, sets));
	}

	public static @Nullable String title(VillagerProfession profession) {
		Profession data = PROFESSIONS.get(profession);
		return data == null ? null : data.title();
	}

	/**
	 * Returns true for any profession bound here, even on the client or at an out-of-range level
	 * where nothing is added. It returns false only for professions that were not bound.
	 */
	public static boolean updateTrades(Villager villager) {
		VillagerData data = villager.getVillagerData();
		Profession profession = PROFESSIONS.get(data.getProfession());
		if (profession == null) return false;

		// Valid levels run from 1 to levels inclusive. Any other level adds nothing.
		if (villager.level() instanceof ServerLevel serverLevel
				&& data.getLevel() >= 1 && data.getLevel() <= profession.levels()) {
			ResourceLocation id = profession.sets().apply(data.getLevel());
			add(serverLevel, villager, villager.getOffers(), id);
		}

		return true;
	}

	public static void add(ServerLevel level, Entity entity, MerchantOffers offers, ResourceLocation setId) {
		ResourceManager resources = level.getServer().getResourceManager();
		// A different resource manager gets its own empty cache, so files are read again from it.
		Data data = DATA.computeIfAbsent(resources, ignored -> new Data());
		TradeSet set = data.set(resources, setId);
		if (set == null) {
			ModCommon.LOGGER.debug("No trade set {}", setId);
			return;
		}

		RandomSource random = entity.getRandom();
		List<ResourceLocation> candidates = set.trades();
		// amount is capped at the candidate count. For example, with 5 candidates and amount 3,
		// the indices 0 to 4 lose two at random and the three left stay in ascending order.
		int wanted = Math.min(set.amount(), candidates.size());
		List<Integer> picks = new ArrayList<>();
		for (int i = 0; i < candidates.size(); i++) picks.add(i);
		// Drop random candidates until only the wanted amount is left
		while (picks.size() > wanted) picks.remove(random.nextInt(picks.size()));

		RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, level.registryAccess());
		// A trade that is missing or fails to parse is skipped, so fewer than wanted offers can be
		// added.
		for (Integer pick : picks) {
			JsonObject json = data.trade(resources, candidates.get(pick));
			MerchantOffer offer = json == null ? null : offer(level, entity, json, ops);
			if (offer != null) offers.add(offer);
		}
	}

	private record Profession(String title, int levels, IntFunction<ResourceLocation> sets) {
	}

	private record TradeSet(List<ResourceLocation> trades, int amount) {
	}

	private static final class Data {
		/**
		 * Optional.empty is stored for missing or unreadable files, so each id is read at most
		 * once per resource manager.
		 */
		private final Map<ResourceLocation, Optional<TradeSet>> sets = new ConcurrentHashMap<>();
		private final Map<ResourceLocation, Optional<JsonObject>> trades = new ConcurrentHashMap<>();

		@Nullable TradeSet set(ResourceManager resources, ResourceLocation location) {
			return sets.computeIfAbsent(location, ignored -> read(resources, "trade_set", location).map(json -> {
				// The LinkedHashSet drops duplicates produced by overlapping tags while keeping
				// the order in which ids first appear.
				List<ResourceLocation> candidates = new ArrayList<>(entries(resources, json.get("trades"), new LinkedHashSet<>()));
				// amount defaults to the whole candidate list.
				return new TradeSet(candidates, intValue(json.get("amount"), candidates.size()));
			})).orElse(null);
		}

		@Nullable JsonObject trade(ResourceManager resources, ResourceLocation location) {
			return trades.computeIfAbsent(location, ignored -> read(resources, "villager_trade", location)).orElse(null);
		}

		/**
		 * Accepts a plain id, a #tag read from tags/villager_trade and expanded through its
		 * values, an object with an id, or an array of any of these. Other shapes add nothing.
		 */
		private static Set<ResourceLocation> entries(ResourceManager resources, @Nullable JsonElement element, Set<ResourceLocation> out) {
			if (element == null) return out;
			if (element.isJsonArray()) {
				for (JsonElement entry : element.getAsJsonArray()) entries(resources, entry, out);
			} else if (element.isJsonObject() && element.getAsJsonObject().has("id")) {
				entries(resources, element.getAsJsonObject().get("id"), out);
			} else if (element.isJsonPrimitive()) {
				String value = element.getAsString();
				if (value.startsWith("#")) {
					read(resources, "tags/villager_trade", ResourceLocation.parse(value.substring(1)))
							.ifPresent(tag -> entries(resources, tag.get("values"), out));
				} else {
					out.add(ResourceLocation.parse(value));
				}
			}

			return out;
		}

		private static Optional<JsonObject> read(ResourceManager resources, String root, ResourceLocation location) {
			// For example, ns:smith/1 under the root trade_set becomes ns:trade_set/smith/1.json.
			ResourceLocation path = location.withPath(value -> root + "/" + value + ".json");
			Optional<Resource> resource = resources.getResource(path);
			if (resource.isEmpty()) return Optional.empty();
			try (Reader reader = resource.get().openAsReader()) {
				JsonElement json = JsonParser.parseReader(reader);
				return json.isJsonObject() ? Optional.of(json.getAsJsonObject()) : Optional.empty();
			} catch (Exception exception) {
				ModCommon.LOGGER.warn("Cannot read {}: {}", path, exception.toString());
				return Optional.empty();
			}
		}
	}

	/**
	 * Any RuntimeException, such as a missing gives or wants field or a codec error from
	 * getOrThrow, gives null and a debug log instead of failing the whole set.
	 */
	private static @Nullable MerchantOffer offer(ServerLevel level, Entity entity, JsonObject json, DynamicOps<JsonElement> ops) {
		try {
			ItemStack result = ItemStack.CODEC.parse(ops, json.get("gives")).getOrThrow();
			List<JsonObject> functions = new ArrayList<>();
			JsonElement functionValue = json.get("given_item_modifier");
			if (functionValue != null) {
				// A single modifier object is wrapped so that both forms go through the same loop.
				JsonArray array = functionValue.isJsonArray() ? functionValue.getAsJsonArray() : single(functionValue);
				for (JsonElement function : array) functions.add(function.getAsJsonObject());
			}

			if (!functions.isEmpty()) {
				result = modify(level, entity, result, functions, ops);
				// A modifier chain that empties the stack, through discard or a failed map check,
				// drops the trade.
				if (result.isEmpty()) return null;
			}

			ItemCost price = cost(json.get("wants"), ops);
			Optional<ItemCost> additional = json.has("additional_wants") ? Optional.of(cost(json.get("additional_wants"), ops)) : Optional.empty();
			// cost clamps the count down to 0 when it is not positive, and such an offer is
			// rejected here.
			if (price.count() < 1 || additional.isPresent() && additional.get().count() < 1) return null;

			// Defaults are 4 max uses, 1 xp and no discount. Max uses is at least 1, and xp and
			// discount are never negative.
			return new MerchantOffer(price, additional, result,
					Math.max(intValue(json.get("max_uses"), 4), 1),
					Math.max(intValue(json.get("xp"), 1), 0),
					Math.max(floatValue(json.get("reputation_discount"), 0F), 0F));
		} catch (RuntimeException exception) {
			ModCommon.LOGGER.debug("Bad trade {}: {}", json, exception.toString());
			return null;
		}
	}

	private static JsonArray single(JsonElement value) {
		JsonArray array = new JsonArray();
		array.add(value);
		return array;
	}

	private static ItemCost cost(JsonElement element, DynamicOps<JsonElement> ops) {
		// Copied because the JSON is cached and remove would otherwise change it for later reads.
		JsonObject json = element.getAsJsonObject().deepCopy();
		// count is removed before the codec parse and applied afterwards, clamped to 0 through the
		// item's max stack size. For example, 80 of an item that stacks to 64 becomes 64.
		int count = intValue(json.remove("count"), 1);
		ItemCost parsed = ItemCost.CODEC.parse(ops, json).getOrThrow();
		return new ItemCost(parsed.item(), Mth.clamp(count, 0, parsed.item().value().getDefaultMaxStackSize()), parsed.components());
	}

	private static ItemStack modify(ServerLevel level, Entity entity, ItemStack stack, List<JsonObject> functions, DynamicOps<JsonElement> ops) {
		// Uses chest loot parameters with the merchant's position and the merchant itself, so
		// modifiers that need an origin can run.
		LootContext context = new LootContext.Builder(new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, entity.position())
				.withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
				.create(LootContextParamSets.CHEST))
				.create(Optional.empty());
		boolean filtered = false;
		ItemStack value = stack;
		for (JsonObject source : functions) {
			// Copied because remove and addProperty would otherwise change the cached trade JSON.
			JsonObject function = source.deepCopy();
			// The id may sit under type or under function. type is removed and written back as
			// function, the key the loot function codec dispatches on.
			JsonElement type = function.has("type") ? function.remove("type") : function.get("function");
			String id = type == null ? "" : type.getAsString();
			if (id.equals("minecraft:filtered")) {
				// filtered entries are never applied. One that mentions map_id only makes the
				// final stack go through the Stacks.hasMap check.
				filtered |= function.toString().contains("minecraft:map_id");
				continue;
			}

			if (id.equals("minecraft:discard")) return ItemStack.EMPTY;
			// The vanilla exploration map function leaves anything but a blank map unchanged, so a
			// filled map is first swapped for blank maps of the same count.
			if (id.equals("minecraft:exploration_map") && value.is(Items.FILLED_MAP)) value = new ItemStack(Items.MAP, value.getCount());
			function.addProperty("function", id);
			value = LootItemFunctions.ROOT_CODEC.parse(ops, function).getOrThrow().apply(value, context);
		}

		return filtered && !Stacks.hasMap(value) ? ItemStack.EMPTY : value;
	}

	/**
	 * Object forms give value if present, else min, else fallback. For example, {min: 2, max: 5}
	 * gives 2.
	 */
	private static int intValue(@Nullable JsonElement element, int fallback) {
		if (element == null) return fallback;
		if (element.isJsonPrimitive()) return element.getAsInt();

		JsonObject value = element.getAsJsonObject();
		if (value.has("value")) return value.get("value").getAsInt();
		return value.has("min") ? value.get("min").getAsInt() : fallback;
	}

	/**
	 * Unlike intValue, only value is read here, so an object without it gives the fallback.
	 */
	private static float floatValue(@Nullable JsonElement element, float fallback) {
		if (element == null) return fallback;
		return element.isJsonPrimitive() ? element.getAsFloat()
				: element.getAsJsonObject().has("value") ? element.getAsJsonObject().get("value").getAsFloat() : fallback;
	}

	/**
	 * Builds an offer from code-given items, where a null buyB means there is no second cost.
	 */
	public static MerchantOffer offer(
			Item buyA,
			int countA,
			@Nullable Item buyB,
			int countB,
			ItemStack result,
			int currentUses,
			int maxUses,
			int experience,
			float priceMultiplier
	) {
		Optional<ItemCost> buyBItem = buyB == null ? Optional.empty() : Optional.of(new ItemCost(buyB, countB));
		return new MerchantOffer(new ItemCost(buyA, countA), buyBItem, result, currentUses, maxUses, experience, priceMultiplier);
	}

	public static MerchantOffer copy(MerchantOffer offer) {
		return offer.copy();
	}
}
