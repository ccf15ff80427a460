package me.welbevik.unbound.space.station.order;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.StationBoardPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.station.Station;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Station gifts, read from `station_gifts.json`: each people may give one item, in its own colour,
/// once a player's standing with their station reaches level 4. A given gift is recorded in the
/// player's progress under `gift/<people>`, and some gifts act while the player pilots a ship.
public final class Gifts {
	/// The progress prefix a given gift is kept under, e.g. `gift/venusian`.
	public static final String KEY = "gift/";

	/**
	 * Prefix of the translation keys built here, e.g. `station.unbound.gift.named`.
	 */
	private static final String TEXT = "station.unbound.";

	/// One gift: the people giving it, the item, its colour as RGB, and the `own` flag from the file.
	public record Gift(String people, Identifier item, int colour, boolean own) {
	}

	// Gifts keyed by people, in file order; a file that cannot be read leaves this empty.
	private static final Map<String, Gift> GIFTS = new LinkedHashMap<>();

	static {
		String path = "assets/unbound/station_gifts.json";
		// A missing resource leaves GIFTS empty without a warning; only read or parse failures are
		// logged.
		try (InputStream in = Gifts.class.getClassLoader().getResourceAsStream(path)) {
			if (in != null) {
				JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("gifts").entrySet()) {
					JsonObject g = e.getValue().getAsJsonObject();
					// The colour's first character is dropped and the rest read as hex, e.g.
					// "#FF8800" gives 0xFF8800. A bad value throws, so the gifts read before it
					// stay loaded.
					GIFTS.put(e.getKey(), new Gift(e.getKey(), Identifier.parse(g.get("item").getAsString()),
						Integer.parseInt(g.get("colour").getAsString().substring(1), 16),
						g.has("own") && g.get("own").getAsBoolean()));
				}
			}
		} catch (IOException | RuntimeException e) {
			ModCommon.LOGGER.warn("station_gifts.json could not be read", e);
		}
	}

	private Gifts() {
	}

	/// Whether `player` has been given the gift of `people`.
	public static boolean has(ServerPlayer player, String people) {
		return ProgressManager.of(player).has(KEY + people);
	}

	/// The gift a `people` give, if there is one.
	public static @Nullable Gift of(String people) {
		return GIFTS.get(people);
	}

	/// Every gift, keyed by people.
	public static Map<String, Gift> all() {
		// This is the map itself, so a caller that changes it changes every lookup here.
		return GIFTS;
	}

	/// The board card offering the gift of `people`, or null when there is no such gift, the standing
	/// `level` is below 4, or the player already has it.
	static StationBoardPayload.@Nullable Card card(ServerPlayer player, String people, int level) {
		Gift gift = GIFTS.get(people);
		if (gift == null || level < 4 || has(player, people)) {
			return null;
		}
		Item thing = BuiltInRegistries.ITEM.getValue(gift.item());
		Component brief = Component.translatable("station.unbound.order.gift.goal",
			Component.translatable("native.unbound." + people + ".people"), thing.getName(new ItemStack(thing)));
		return new StationBoardPayload.Card("gift", "", 3, brief,
			Component.translatable(thing.getDescriptionId() + ".hint"), -1, 0, gift.item(), 1, 0, 0);
	}

	/// Hands the gift of the station's people to `player` at the board: the item into their
	/// inventory, the moment played at the board, nearby players told, and a notice to the player.
	///
	/// `ProgressManager.grant` decides whether the gift is new, so a player receives it only once.
	static void present(ServerLevel level, ServerPlayer player, Station station, BlockPos board) {
		OrderCatalog.Space space = OrderCatalog.space(station);
		String people = space == null ? null : space.stations().get(station.id());
		Gift gift = people == null ? null : GIFTS.get(people);
		// Only given from standing level 4 upwards.
		if (gift == null || StationOrders.level(player, station) < 4
			|| !ProgressManager.grant(player, KEY + people)) {
			return;
		}
		Item thing = BuiltInRegistries.ITEM.getValue(gift.item());
		ItemStack stack = new ItemStack(thing);
		// The name is read before the stack goes to the inventory, which may use the stack up.
		Component name = stack.getHoverName();
		// Into the inventory, or dropped when it is full.
		player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
		Vec3 at = Vec3.atBottomCenterOf(board);
		// The moment, in the gift's colour.
		Moments.play(level, KEY + people, at, gift.colour(), player.getYRot(), null, player, 0);
		// Players within 128 blocks are told too.
		Component names = Component.translatable("native.unbound." + people + ".people");
		Component told = Component.translatable(TEXT + "gift.named", player.getDisplayName(), names)
			.withStyle(ChatFormatting.GOLD);
		for (ServerPlayer p : level.players()) {
			// Squared distance, 128 * 128 = 16384, so no square root is needed. The giver is
			// within range too.
			if (p.distanceToSqr(at) < 128 * 128) {
				p.sendSystemMessage(told);
			}
		}
		Notice.send(player, Notice.Kind.DONE,
			Component.translatable(TEXT + "gift.note", name).withStyle(ChatFormatting.GOLD));
		player.giveExperiencePoints(120);
		ModCommon.LOGGER.debug("Great gift: {} is sworn of {} at {} ({})", player.getGameProfile().name(),
			people, station.id(), gift.item());
	}

	/// Applies a pilot's gifts to their ship once a second: the `marks` the ship paints, a slow hull
	/// mend and food.
	public static void aboard(ServerLevel level, ShipEntity ship, ServerPlayer pilot) {
		long now = level.getGameTime();
		// Each ship acts once every 20 ticks, offset by its entity id so ships spread over
		// different ticks.
		if ((now + ship.getId()) % 20 != 0) {
			return;
		}
		Progress gifts = ProgressManager.of(pilot);
		int bits = 0;
		// Race ribbon: 2 when the pilot holds a race record, otherwise 1.
		if (gifts.has("race/ribbon")) {
			// Bit layout: bits 0–1 are the ribbon (1 or 2), bit 2 is Venusian, and bits 3 and up
			// are the banner code. For example, record holder + Venusian + banner 3 = 2 | 4 | 24 =
			// 30.
			bits |= RaceRecords.of(level.getServer()).holds(pilot.getGameProfile().name()) ? 2 : 1;
		}
		if (gifts.has(KEY + "venusian")) {
			bits |= 4;
		}
		// The banner code sits above the three flag bits.
		bits |= banner(pilot, gifts) << 3;
		ship.marks(bits);
		// A slow mend, never past the form's hull and never on a wreck.
		if (gifts.has(KEY + "gilded") && !ship.kit().wrecked() && ship.hull() < ship.form().hull()) {
			// 0.1 per second is one hull point every ten seconds.
			ship.setHull(ship.hull() + 0.1f);
		}
		// Food for the first second of every ten.
		if (gifts.has(KEY + "myconid") && now % 200 < 20 && pilot.getFoodData().needsFood()) {
			pilot.getFoodData().eat(1, 0.3f);
		}
	}

	// Banner code per gift item, built on first use: the n-th gift in file order has code n.
	private static @Nullable Map<Item, Integer> banners;

	/// The code of the first gift item in `player`'s inventory whose gift they have been given —
	/// 0 for none, n for the n-th gift, up to 15.
	private static int banner(ServerPlayer player, Progress gifts) {
		Map<Item, Integer> code = banners;
		// Built once from GIFTS on the first call; later changes to GIFTS are not seen here.
		if (code == null) {
			code = new HashMap<>();
			int n = 0;
			for (Gift g : GIFTS.values()) {
				// If two gifts share an item, the later one's code wins.
				code.put(BuiltInRegistries.ITEM.getValue(g.item()), ++n);
			}
			banners = code;
		}
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack held = inventory.getItem(slot);
			// Empty slots are skipped, so an unknown gift item resolving to air never matches.
			Integer b = held.isEmpty() ? null : code.get(held.getItem());
			// Codes above 15 don't fit the four bits above the flags and are ignored. Holding the
			// item counts only once its gift has been given.
			if (b != null && b <= 15 && gifts.has(KEY + people(b))) {
				return b;
			}
		}
		return 0;
	}

	/// The people of the gift with banner code `code` (n-th in file order), or "" when there is none.
	private static String people(int code) {
		int n = 0;
		for (Gift g : GIFTS.values()) {
			if (++n == code) {
				return g.people();
			}
		}
		return "";
	}

	/// The colour of the gift with banner code `banner`, or white when there is none.
	public static int colour(int banner) {
		int n = 0;
		for (Gift g : GIFTS.values()) {
			if (++n == banner) {
				return g.colour();
			}
		}
		return 0xFFFFFF;
	}

	/// Adds a catalogue info line to each gift item, naming its people, their station and the trust
	/// it takes, plus a line for the racer ribbon.
	public static void infos(Map<Item, List<Component>> add) {
		for (Gift g : GIFTS.values()) {
			Item item = BuiltInRegistries.ITEM.getValue(g.item());
			if (item == Items.AIR) {
				continue;
			}
			// The station whose people give this gift.
			String sells = "";
			// The last matching station across all three spaces wins. With no match, `sells` stays
			// empty.
			for (String spaceId : List.of("solar_system", "interrift", "depths")) {
				OrderCatalog.Space space = OrderCatalog.space(spaceId);
				if (space != null) {
					for (Map.Entry<String, String> st : space.stations().entrySet()) {
						if (st.getValue().equals(g.people())) {
							sells = st.getKey();
						}
					}
				}
			}
			add.computeIfAbsent(item, x -> new ArrayList<>()).add(Component.translatable(TEXT + "gift.info",
				Component.translatable("native.unbound." + g.people() + ".people"),
				Component.translatable(TEXT + sells + ".name"), OrderCatalog.TRUST[OrderCatalog.TRUST.length - 1]));
		}
		Item ribbonItem = BuiltInRegistries.ITEM.getValue(ModCommon.id("racer_ribbon"));
		if (ribbonItem != Items.AIR) {
			add.computeIfAbsent(ribbonItem, x -> new ArrayList<>())
				.add(Component.translatable(TEXT + "race.info"));
		}
	}

	/// Whether `player` lifts for free: they have the Venusian gift.
	public static boolean freeLift(@Nullable ServerPlayer player) {
		return player != null && has(player, "venusian");
	}

	/// The Mourner's gift: once a day, sets the pilot's ship hull to 1 with a sound and a notice.
	/// Returns whether it fired.
	public static boolean tear(ServerLevel level, ShipEntity ship) {
		// No gift, or a pilot that is not a server player, means nothing fires.
		if (!(ship.pilot() instanceof ServerPlayer pilot) || !has(pilot, "mourner")) {
			return false;
		}
		long day = StationOrders.day(level);
		OrderLog log = StationOrders.log(pilot);
		// The key is `gift/tear/<day>` in the pilot's ledger, so it fires at most once per day.
		OrderLog.Taken stunt = new OrderLog.Taken("gift", "tear", day, level.getGameTime(), 0, false);
		if (log.done(stunt.key())) {
			return false;
		}
		log.finish(stunt, day);
		ship.setHull(1);
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
			ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME),
			SoundSource.NEUTRAL, 1.6f, 0.6f);
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
			ModSounds.of("act.gift.tear"), SoundSource.NEUTRAL, 0.5f, 1.4f);
		Notice.send(pilot, Notice.Kind.WARN,
			Component.translatable(TEXT + "gift.tear").withStyle(ChatFormatting.LIGHT_PURPLE));
		return true;
	}
}
