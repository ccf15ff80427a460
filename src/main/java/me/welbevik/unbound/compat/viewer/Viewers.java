package me.welbevik.unbound.compat.viewer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.block.machine.Feedstock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.air.BioreactorBlockEntity;
import me.welbevik.unbound.machine.fuel.LiquefierBlockEntity;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModRecipes;
import me.welbevik.unbound.registry.ModUses;
import me.welbevik.unbound.registry.ModYard;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.far.FarBlueprints;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.research.ResearchViewer;
import me.welbevik.unbound.space.station.order.Gifts;
import me.welbevik.unbound.space.station.own.OwnWorks;
import me.welbevik.unbound.space.stellar.MagnetarInfo;
import me.welbevik.unbound.space.stellar.TabbyInfo;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The recipe viewer's content, as data. Every shelf in {@link ModRecipes#SHELVES}
 * gets its page on its own; the machine, shipyard, station and altar pages are
 * built here by hand, along with the per-item info lines.
 */
public final class Viewers {

	/** Vanilla recipe categories, mapped onto Unbound's station blocks. */
	public enum Vanilla {CRAFTING, SMELTING, FUEL}

	/** One entry of the "uses / sources" view. */
	public record Info(ItemStack stack, List<Component> lines) {}

	private static String key(String path) {
		return "viewer.unbound." + path;
	}

	private Viewers() {
	}

	/** Translated viewer text. */
	public static MutableComponent text(String id, Object... args) {
		return Component.translatable(key(id), args);
	}

	/** One track's device item at every mark. */
	public static List<ItemStack> marks(Kind kind) {
		// One stack per mark, in the order `kind.marks()` gives. Pages use the first as their
		// icon.
		return kind.marks().stream()
			.map(mark -> new ItemStack(ModBlocks.device(kind, mark).get()))
			.toList();
	}

	/** Ticks as seconds with one decimal, dropping a trailing ".0". */
	private static String seconds(int ticks) {
		// Example: 400 ticks gives "20.0", shown as "20", and 30 ticks gives "1.5". "%.1f" leaves
		// one '.' followed by a single digit, so the replace can only strip a trailing ".0".
		return String.format(Locale.ROOT, "%.1f", ticks / 20f).replace(".0", "");
	}

	public static Component time(int ticks) {
		return text("time", seconds(ticks));
	}

	/** Every page, in book order. Empty pages are dropped. */
	public static List<Page> pages() {
		var pages = new ArrayList<Page>();
		for (var shelf : ModRecipes.SHELVES) {
			var catalysts = shelf.stations().get().stream().filter(s -> !s.isEmpty()).toList();
			var entries = shelf.entries().get();
			// A shelf with no entries gets no page at all.
			if (entries.isEmpty()) continue;
			// The icon is the first non-empty station. Without one it is the first output of the
			// first entry, or a book when that entry has no outputs.
			var icon = !catalysts.isEmpty() ? catalysts.getFirst()
				: entries.getFirst().outputs().isEmpty() ? new ItemStack(Items.BOOK)
				: entries.getFirst().outputs().getFirst().stacks().getFirst();
			pages.add(new Page(shelf.id(), text("page." + shelf.id()), icon, catalysts, entries));
		}
		// A recipe type filed on no shelf would show in no viewer: name it in the log.
		BuiltInRegistries.RECIPE_TYPE.keySet().stream()
			.filter(type -> type.getNamespace().equals("unbound"))
			.filter(type -> ModRecipes.SHELVES.stream()
				.noneMatch(shelf -> shelf.id().equals(type.getPath())))
			.forEach(type -> ModCommon.LOGGER.warn(
				"Recipe type {} has no shelf in ModRecipes.SHELVES: recipe viewers will not show it", type));
		pages.add(pump());
		pages.add(liquefier(Kind.PEARL_LIQUEFIER));
		pages.add(liquefier(Kind.CRYO_STILL));
		pages.add(refinery());
		pages.add(bioreactor());
		pages.add(shipyard());
		pages.add(trophies());
		pages.add(shipClasses());
		pages.add(gates());
		pages.add(emitter());
		pages.add(stationRefinery());
		pages.add(stationStill());
		pages.add(stationWorkshop());
		pages.add(ResearchViewer.page());
		pages.add(altars());
		// This drops any hand-built page that ended up with no entries. Shelves with no entries
		// were already skipped above.
		pages.removeIf(page -> page.entries().isEmpty());
		return pages;
	}

	/** The vanilla pages and the stations that carry them. */
	public static Map<Vanilla, List<ItemStack>> stations() {
		var out = new LinkedHashMap<Vanilla, List<ItemStack>>();
		// The LinkedHashMap keeps this order: smelting, fuel, crafting.
		out.put(Vanilla.SMELTING, marks(Kind.ELECTRIC_FURNACE));
		out.put(Vanilla.FUEL, marks(Kind.COAL_GENERATOR));
		out.put(Vanilla.CRAFTING, marks(Kind.ASSEMBLER));
		return out;
	}

	/** A block's item, or its fluid's bucket when it has no item. */
	private static ItemStack shown(Block block) {
		var stack = new ItemStack(block.asItem());
		// A fluid block has no item, so its fluid's bucket is shown instead.
		return stack.isEmpty() ? new ItemStack(block.defaultBlockState().getFluidState().getType().getBucket())
			: stack;
	}

	/** Each pump source with what it yields and what it leaves behind. */
	private static Page pump() {
		var entries = new ArrayList<Entry>();
		for (var pump : ModUses.PUMP) {
			// The pump time is 400 ticks, which is 20 s. The entry is dropped if the builder came
			// out empty.
			var builder = Entry.of().input(List.of(shown(ModUses.block(pump.source()))), text("pump.source"))
				.output(new ItemStack(ModUses.item(pump.output()), pump.count()))
				.output(shown(ModUses.block(pump.left())), text("pump.left"))
				.time(400).line(text("pump.note"));
			if (!builder.empty())
				entries.add(builder.build());
		}
		return new Page("melt_pump", text("page.melt_pump"), marks(Kind.MELT_PUMP).getFirst(),
			marks(Kind.MELT_PUMP), entries);
	}

	/** Every item (air aside) the function gives a positive amount, paired with that amount. */
	private static Map<Item, Integer> accepted(
		Function<ItemStack, Integer> accepts) {
		var out = new LinkedHashMap<Item, Integer>();
		// Walks the whole item registry and probes each item as a one-item stack. The
		// LinkedHashMap keeps registry order.
		BuiltInRegistries.ITEM.forEach(item -> {
			if (item == Items.AIR) return;
			int amount = accepts.apply(new ItemStack(item));
			if (amount > 0) out.put(item, amount);
		});
		return out;
	}

	private static Page liquefier(Kind kind) {
		var entries = new ArrayList<Entry>();
		// The binders are read from the machine itself, so nothing is listed here by hand.
		var compounds = accepted(stack -> LiquefierBlockEntity.binderIn(kind, stack));
		var compoundStacks = compounds.keySet().stream().map(ItemStack::new).toList();
		var product = new ItemStack(ModUses.item(kind == Kind.CRYO_STILL ? "coolant_bucket" : "liquid_pearl_bucket"));
		accepted(stack -> LiquefierBlockEntity.feedIn(kind, stack)).forEach((item, units) -> {
			var entry = Entry.of().input(new ItemStack(item));
			// One slot offering the whole binder set.
			if (!compoundStacks.isEmpty()) entry.input(compoundStacks, text("binder.note"));
			// Time is units / 5 ticks, so 250 units takes 50 ticks.
			entry.output(product, text("units", units)).time(units / 5).line(text("units", units));
			if (!compounds.isEmpty())
				entry.line(text("binder", compounds.values().iterator().next()));
			entries.add(entry.build());
		});
		// Filling an empty canister from the tank.
		var canister = LiquefierBlockEntity.fuel(kind).canister();
		// No fill entry when this fuel has no canister item.
		if (canister != null)
			entries.add(Entry.of()
				.input(List.of(new ItemStack(ModItems.EMPTY_CANISTER.get())), text("canister"))
				.output(new ItemStack(canister), text("fill", 1000))
				.line(text("fill", 1000))
				.build());
		return new Page(kind.id(), text("page." + kind.id()), marks(kind).getFirst(), marks(kind), entries);
	}

	/** Feedstock into filled canisters: the smallest feed that fills at least one
	 *  canister, and 200 ticks per canister. */
	private static Page refinery() {
		var entries = new ArrayList<Entry>();
		var station = new ItemStack(ModBlocks.REFINERY.get());
		BuiltInRegistries.ITEM.forEach(item -> {
			var stock = item == Items.AIR ? null : Feedstock.of(new ItemStack(item));
			var out = stock == null ? null : stock.fuel().canister();
			if (stock == null || out == null) return;
			int per = Feedstock.perCanister(stock.fuel());
			// Rounds up so one feed fills at least one canister, then counts the canisters that
			// feed fills. With per = 1000 and units = 300, feed = (1000 + 299) / 300 = 4 and cans
			// = 1200 / 1000 = 1. With units = 2500, feed = 1 and cans = 2. Each canister takes 200
			// ticks.
			int feed = Math.max(1, (per + stock.units() - 1) / stock.units());
			int cans = Math.max(1, feed * stock.units() / per);
			entries.add(Entry.of().input(new ItemStack(item, feed))
				.input(List.of(new ItemStack(ModItems.EMPTY_CANISTER.get(), cans)), text("canister"))
				.output(new ItemStack(out, cans))
				.time(200 * cans).line(text("seconds", seconds(200 * cans)))
				.build());
		});
		return new Page("refinery", text("page.refinery"), station, List.of(station), entries);
	}

	/** Each accepted item and the oxygen it makes; the need for light is said in a line. */
	private static Page bioreactor() {
		var entries = new ArrayList<Entry>();
		// The Mk1 oxygen tank stands for the oxygen produced.
		var station = new ItemStack(ModBlocks.device(Kind.OXYGEN_TANK, Mark.MK1).get());
		accepted(BioreactorBlockEntity::oxygenIn).forEach((seed, fills) ->
			entries.add(Entry.of().input(new ItemStack(seed))
				.output(station, text("oxygen", fills))
				.line(text("oxygen", fills)).line(text("light"))
				.build()));
		return new Page("bioreactor", text("page.bioreactor"), marks(Kind.BIOREACTOR).getFirst(),
			marks(Kind.BIOREACTOR), entries);
	}

	/** Building each hull in the shipyard, from the ship catalogue's own costs. */
	private static Page shipyard() {
		var entries = new ArrayList<Entry>();
		for (var form : ShipCatalog.FORMS) {
			var hull = ShipyardWork.item(form.item());
			// Trophy hulls are listed on the trophy page instead.
			if (ShipCatalog.trophy(form.id()) != null) continue; // trophy hulls have their own page
			var battery = Entry.of();
			for (var cost : form.extras().nodes()) {
				// "#hearts" stands for any heart of the form's road.
				if (cost.item().equals("#hearts")) {
					var road = ShipCatalog.road(form.road());
					// An unknown road leaves an empty heart slot, which still counts as an input.
					battery.input(road == null ? List.of() : road.hearts().stream()
						.map(heart -> new ItemStack(ShipyardWork.item(heart), cost.count())).toList(),
						text("shipyard.heart"));
					continue;
				}
				battery.input(new ItemStack(ShipyardWork.item(cost.item()), cost.count()));
			}
			// No entry when the hull item is unknown or the form has no costs.
			if (hull != Items.AIR && !battery.empty()) {
				entries.add(battery
					.output(new ItemStack(hull))
					.time(form.extras().build() * 20).line(text("shipyard.build", form.extras().build()))
					.build());
			}
		}
		var console = new ItemStack(ModYard.CONSOLE.get());
		return new Page("shipyard", text("page.shipyard"), console,
			List.of(console, new ItemStack(ModYard.SLIP.get()), new ItemStack(ModYard.CRANE.get())), entries);
	}

	/** Trophy hulls: refit the wreck, or scrap it. */
	private static Page trophies() {
		var entries = new ArrayList<Entry>();
		for (var form : ShipCatalog.FORMS) {
			var trophy = ShipCatalog.trophy(form.id());
			var hull = ShipyardWork.item(form.item());
			if (trophy == null || hull == Items.AIR) continue;
			var wreck = text("trophy.hull", Component.translatable("raider.unbound.class." + trophy.cls()));
			var fit = Entry.of().input(List.of(new ItemStack(hull)), wreck);
			for (var cost : form.extras().nodes())
				fit.input(new ItemStack(ShipyardWork.item(cost.item()), cost.count()));
			entries.add(fit.output(new ItemStack(hull))
				.time(form.extras().build() * 20).line(text("trophy.refit", form.extras().build()))
				.line(text("trophy.how")).build());
			var scrap = Entry.of().input(List.of(new ItemStack(hull)), wreck);
			for (var cost : trophy.scrap()) scrap.output(new ItemStack(ShipyardWork.item(cost.item()), cost.count()));
			entries.add(scrap.line(text("trophy.scrap")).build());
		}
		var console = new ItemStack(ModYard.CONSOLE.get());
		// The tally leads the page when it exists; otherwise the console does.
		var lead = new ItemStack(ShipyardWork.item("drifter_tally"));
		return new Page("trophy", text("page.trophy"), lead.isEmpty() ? console : lead,
			List.of(console, new ItemStack(ModYard.SLIP.get()), new ItemStack(ModYard.CRANE.get())), entries);
	}

	/** Upgrading a road's hulls through each ship class past the first. */
	private static Page shipClasses() {
		var entries = new ArrayList<Entry>();
		for (var road : ShipCatalog.ROADS.values()) {
			var hulls = ShipCatalog.FORMS.stream().filter(form -> form.road().equals(road.id()))
				.map(form -> new ItemStack(ShipyardWork.item(form.item())))
				.filter(stack -> !stack.isEmpty()).toList();
			// Class 0 is skipped because it is the class a hull starts in. The loop also stops at
			// once for a road with no hull items.
			for (int shipClass = 1; shipClass < ShipCatalog.CLASSES.size() && !hulls.isEmpty(); shipClass++) {
				var name = Component.translatable("gui.unbound.ship.class",
					ShipCatalog.shipClass(shipClass).letter());
				// All of the road's hulls share one input slot. The first hull stands for the
				// output.
				var climb = Entry.of().input(hulls, null);
				for (var cost : road.upgrades().getOrDefault(ShipCatalog.shipClass(shipClass).id(), List.of())) {
					if (cost.item().equals("#hearts")) {
						climb.input(road.hearts().stream()
							.map(heart -> new ItemStack(ShipyardWork.item(heart), cost.count())).toList(),
							text("shipyard.heart"));
						continue;
					}
					climb.input(new ItemStack(ShipyardWork.item(cost.item()), cost.count()));
				}
				// The class name labels both the output and the entry's line.
				entries.add(climb.output(hulls.getFirst(), name).line(name).build());
			}
		}
		var console = new ItemStack(ModYard.CONSOLE.get());
		return new Page("ship_class", text("page.ship_class"), console,
			List.of(console, new ItemStack(ModYard.SLIP.get()), new ItemStack(ModYard.CRANE.get())), entries);
	}

	/** A world's display name, by its id. */
	public static Component world(String world) {
		// End and Nether use viewer keys, the four space regions use space keys, and every other
		// id falls to gear keys.
		return switch (world) {
			case "end", "nether" -> text("world." + world);
			case "solar_system", "interrift", "depths", "interstellar" -> Component.translatable("space.unbound." + world);
			default -> Component.translatable("gear.unbound.world." + world);
		};
	}

	/** What waking each world's gate costs, and the toll it then asks. */
	private static Page gates() {
		var entries = new ArrayList<Entry>();
		var station = new ItemStack(ModBlocks.GATE_CORE.get());
		for (var world : Worlds.ALL) {
			// Worlds without a gate rule are skipped.
			if (GateRules.rule(world) == null) continue;
			var entry = Entry.of();
			for (var item : GateRules.awakening(world)) entry.input(List.of(item), text("gate.note"));
			// A gate with nothing to wake it gets no entry, so its toll is never read.
			if (entry.empty()) continue;
			var toll = GateRules.toll(world);
			entries.add(entry
				.output(station, text("toll", toll.getHoverName(), toll.getCount()))
				.line(text("world", world(world.id())))
				.build());
		}
		return new Page("gate", text("page.gate"), station, List.of(station), entries);
	}

	/**
	 * The Ringwoodite Still on the station: hydrous items into coolant. The
	 * catalysts are the still and the desk.
	 */
	private static Page stationStill() {
		var entries = new ArrayList<Entry>();
		var desk = new ItemStack(ModOrbital.DESK.get());
		var still = new ItemStack(ModOrbital.KIT_ITEMS.get("ringwoodite_still").get());
		// Every item tagged hydrous is a feed, two at a time.
		var feeds = new ArrayList<ItemStack>();
		BuiltInRegistries.ITEM.forEach(item -> {
			// Each hydrous item goes in as a stack of two, and all of them share one input slot.
			if (item == Items.AIR || !new ItemStack(item).is(OwnWorks.HYDROUS)) return;
			feeds.add(new ItemStack(item, 2));
		});
		var crystal = BuiltInRegistries.ITEM.getOptional(ModCommon.id("coolant_bucket"))
			.orElse(Items.AIR);
		if (!feeds.isEmpty() && crystal != Items.AIR) {
			// The 0.5 and the 800 ticks (40 s) are fixed here, not read from the still.
			var eta = text("station.still", String.format(Locale.ROOT, "%.1f", 0.5F));
			entries.add(Entry.of()
				.input(feeds, null)
				.output(new ItemStack(crystal), eta)
				.time(800)
				.line(text("station.still.short", String.format(Locale.ROOT, "%.1f", 0.5F)))
				.build());
		}
		return new Page("station_still", text("page.station_still"), still, List.of(still, desk), entries);
	}

	/** The station refinery, read off {@link OwnWorks#fuelOf}. */
	private static Page stationRefinery() {
		var entries = new ArrayList<Entry>();
		var desk = new ItemStack(ModOrbital.DESK.get());
		var still = new ItemStack(ModOrbital.KIT_ITEMS.get("refinery").get());
		BuiltInRegistries.ITEM.forEach(item -> {
			var fuel = item == Items.AIR ? 0 : OwnWorks.fuelOf(new ItemStack(item));
			if (fuel <= 0) return;
			// Fuel is shown in thousands with two decimals, so 250 shows "0.25" and takes 50
			// ticks. Any fuel below 5 gives a time of 0.
			var eta = text("station.fuel", String.format(Locale.ROOT, "%.2f", fuel / 1000f));
			entries.add(Entry.of()
				.input(new ItemStack(item)).output(still, eta)
				.time(fuel / 5).line(eta)
				.build());
		});
		return new Page("station_refinery", text("page.station_refinery"), still, List.of(still, desk), entries);
	}

	/** Stardust upgrades an item to its next tier. */
	private static Page stationWorkshop() {
		var entries = new ArrayList<Entry>();
		var desk = new ItemStack(ModOrbital.DESK.get());
		var smith = new ItemStack(ModOrbital.KIT_ITEMS.get("workshop").get());
		BuiltInRegistries.ITEM.forEach(item -> {
			var stack = new ItemStack(item);
			// Air is excluded before nextTier is asked. Items with no next tier get no entry.
			var into = item == Items.AIR ? null : OwnWorks.nextTier(stack);
			if (into == null) return;
			entries.add(Entry.of()
				.input(stack)
				.input(List.of(new ItemStack(ModItems.STARDUST.get(), OwnWorks.upgradePrice(stack))), text("station.dust"))
				.output(new ItemStack(into)).line(text("station.tier"))
				.build());
		});
		return new Page("station_workshop", text("page.station_workshop"), smith, List.of(smith, desk), entries);
	}

	/** The emitter's cost for each world, from {@link EmitterRules}. */
	private static Page emitter() {
		var entries = new ArrayList<Entry>();
		var heart = new ItemStack(ModOrbital.HEART.get());
		for (var world : Worlds.ALL) {
			var entry = Entry.of();
			for (var cost : EmitterRules.cost(world.id()))
				entry.input(List.of(new ItemStack(cost.item(), cost.count())), text("emitter.note"));
			if (entry.empty()) continue;
			entries.add(entry
				.output(heart, text("world", world(world.id())))
				.line(text("world", world(world.id())))
				.build());
		}
		return new Page("emitter", text("page.emitter"), heart, List.of(heart), entries);
	}

	/** An Unbound entity's translated name. */
	private static Component creature(String entity) {
		return Component.translatable("entity.unbound." + entity);
	}

	/** What each boss altar takes, and the world's heart it gives (the altar
	 *  itself when the world has none). */
	private static Page altars() {
		var entries = new ArrayList<Entry>();
		var slab = new ItemStack(ModBlocks.BOSS_ALTAR.get());
		for (var altar : data().getAsJsonArray("altars")) {
			var call = altar.getAsJsonObject();
			var world = Worlds.byId(call.get("world").getAsString());
			var cast = new ItemStack(ModUses.item(call.get("offering").getAsString()), call.get("count").getAsInt());
			var heart = world == null ? null : GateRules.heart(world);
			// An altar whose offering stack is empty is skipped, for example one with a count of
			// 0. An unknown world still gets an entry, with the altar itself as output.
			if (cast.isEmpty()) continue;
			entries.add(Entry.of()
				.input(List.of(cast), text("altar.note"))
				.output(heart == null ? slab : new ItemStack(heart),
					text("altar.master", creature(call.get("boss").getAsString())))
				.line(text("altar.master", creature(call.get("boss").getAsString())))
				.line(text("world", world(call.get("world").getAsString())))
				.build());
		}
		return new Page("altar", text("page.altar"), slab, List.of(slab), entries);
	}

	private static @Nullable JsonObject data;

	/** The hand-written viewer data (item sources and altars), read once;
	 *  empty sections when the file is missing or unreadable. */
	private static JsonObject data() {
		// The empty sections are set first. A missing file or a failed parse then leaves them in
		// place, and `data` is only replaced after a full parse. Since `data` is no longer null, a
		// failed read is not retried.
		if (data == null) {
			data = new JsonObject();
			data.add("sources", new JsonObject());
			data.add("altars", new JsonArray());
			String path = "assets/unbound/viewer.json";
			try (var stream = Viewers.class.getClassLoader().getResourceAsStream(path)) {
				if (stream != null)
					data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (Exception error) {
				ModCommon.LOGGER.error("Cannot read {}", path, error);
			}
		}
		return data;
	}

	/** One line saying where an item comes from, for one kind of source;
	 *  null when the list names nothing. */
	private static @Nullable Component source(String item, String kind, JsonArray sites) {
		var seen = new ArrayList<Component>();
		boolean more = false;
		for (var site : sites) {
			if (site.isJsonNull()) {
				// A null can sit anywhere in the list; it only turns on the "more" wording.
				more = true; // a null entry marks that the list goes on
				continue;
			}

			if (site.isJsonArray()) {
				// A paired site is [world, who]. "who" is a block for "mine", a creature for the
				// other kinds, and an empty string for "trade" means a villager.
				var where = site.getAsJsonArray().get(0).getAsString();
				var whom = site.getAsJsonArray().get(1).getAsString();
				// A mined block named like the item itself says nothing new, so only the world is shown.
				var name = switch (kind) {
					case "mine" -> whom.equals(item) ? null : ModUses.block(whom).getName();
					case "trade" -> whom.isEmpty() ? text("source.villager") : creature(whom);
					default -> creature(whom);
				};
				var line = name == null ? world(where) : text("source.in", name, world(where));
				// Lines are de-duplicated by Component equality, so two blocks named alike in one
				// world show once. Plain world names below are not de-duplicated.
				if (seen.stream().noneMatch(line::equals)) seen.add(line);
				continue;
			}

			var name = site.getAsString();
			// "refractor" is accepted as a short name for the refractor telescope block.
			seen.add(kind.equals("scope")
				? ModUses.block(name.equals("refractor") ? "refractor_telescope" : name).getName()
				: world(name));
		}

		// The caller skips null, so a kind whose list holds only nulls adds no line.
		if (seen.isEmpty()) return null;
		var joined = Component.empty();
		for (int i = 0; i < seen.size(); i++) {
			if (i > 0) joined.append(", ");
			joined.append(seen.get(i));
		}
		// Example: sites [a, b, null] give "source.<kind>" around "source.more" around "a, b".
		return text("source." + kind, more ? text("source.more", joined) : joined);
	}

	/** Every item's info lines: spectrum results, the hand-written sources,
	 *  and the lines other features add. */
	public static List<Info> infos() {
		var lines = new LinkedHashMap<Item, List<Component>>();
		// Spectrum results, with the item that shows the band.
		for (var interaction : Spectra.recipes()) {
			var band = Spectra.source(interaction.source());
			var result = BuiltInRegistries.ITEM.getValue(interaction.result());
			// Skipped when the band is unknown, the band has no items, or the result id names no
			// item.
			if (band == null || band.items().isEmpty() || result == Items.AIR) continue;
			// The band's first item is the one named as showing it.
			var emitter = new ItemStack(BuiltInRegistries.ITEM.getValue(band.items().getFirst()));
			lines.computeIfAbsent(result, item -> new ArrayList<>())
				.add(Component.translatable("spectrum.unbound.ui.jei", emitter.getHoverName()));
		}

		for (var thing : data().getAsJsonObject("sources").entrySet()) {
			var item = ModUses.item(thing.getKey());
			if (item == Items.AIR) continue;

			// This can leave an item with an empty list, which is dropped at the end.
			var seen = lines.computeIfAbsent(item, found -> new ArrayList<>());
			for (var kind : thing.getValue().getAsJsonObject().entrySet()) {
				var origin = source(thing.getKey(), kind.getKey(), kind.getValue().getAsJsonArray());
				if (origin != null) seen.add(origin);
			}
		}

		// These append to the same map. Call order sets the order of lines within an item, and
		// first insertion sets the order of items.
		RadioWork.infos(lines);
		Gifts.infos(lines);
		ResearchViewer.infos(lines);
		Rescue.infos(lines);
		TabbyInfo.infos(lines);
		MagnetarInfo.infos(lines);
		FarBlueprints.infos(lines);

		var out = new ArrayList<Info>();
		lines.forEach((item, found) -> {
			// Items whose lists stayed empty get no info. The copy is unmodifiable.
			if (!found.isEmpty()) out.add(new Info(new ItemStack(item), List.copyOf(found)));
		});
		return out;
	}
}
