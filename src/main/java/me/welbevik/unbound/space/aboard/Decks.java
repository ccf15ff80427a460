package me.welbevik.unbound.space.aboard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModDecks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Every ship's deck on this server: which ship it belongs to, its zone, form and layout.
 * Persisted in the overworld's data storage.
 */
public final class Decks extends SavedData {

	/**
	 * One ship's deck. {@link #zone}, {@link #form} and {@link #entry} (relative to the
	 * zone origin) locate its structure in {@link Aboard#DIMENSION}. {@link #helm}/{@link #hatch}
	 * are that structure's block positions relative to the origin. {@link #where}, {@link #at},
	 * {@link #yaw} and {@link #gone} are where the ship was last reported. {@link #origin()} and
	 * {@link #entryPoint()} are derived, never stored.
	 */
	public record Deck(
			UUID ship,
			int zone,
			String form,
			Vec3i size,
			Vec3 entry,
			float facing,
			BlockPos helm,
			BlockPos hatch,
			ResourceKey<Level> where,
			Vec3 at,
			float yaw,
			boolean gone
	) {
		/**
		 * Only "yaw" and "gone" have defaults (0 and false), so saved decks that lack them still
		 * load. Every other field is required, and a deck missing one fails to decode.
		 */
		static final Codec<Deck> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUIDUtil.CODEC.fieldOf("ship").forGetter(Deck::ship),
				Codec.INT.fieldOf("zone").forGetter(Deck::zone),
				Codec.STRING.fieldOf("form").forGetter(Deck::form),
				Vec3i.CODEC.fieldOf("size").forGetter(Deck::size),
				Vec3.CODEC.fieldOf("entry").forGetter(Deck::entry),
				Codec.FLOAT.fieldOf("facing").forGetter(Deck::facing),
				BlockPos.CODEC.fieldOf("helm").forGetter(Deck::helm),
				BlockPos.CODEC.fieldOf("hatch").forGetter(Deck::hatch),
				ResourceKey.codec(Registries.DIMENSION).fieldOf("where").forGetter(Deck::where),
				Vec3.CODEC.fieldOf("at").forGetter(Deck::at),
				Codec.FLOAT.optionalFieldOf("yaw", 0.0F).forGetter(Deck::yaw),
				Codec.BOOL.optionalFieldOf("gone", false).forGetter(Deck::gone)
		).apply(instance, Deck::new));

		/** The corner the deck was built at in {@link Aboard#DIMENSION}. */
		public BlockPos origin() {
			// The origin comes from the zone number alone, so a deck's place in the dimension is
			// fixed once its zone is allocated.
			return Aboard.origin(zone);
		}

		/** Where someone steps in, in {@link Aboard#DIMENSION} coordinates. */
		public Vec3 entryPoint() {
			BlockPos origin = origin();
			return new Vec3(origin.getX() + this.entry.x, origin.getY() + this.entry.y, origin.getZ() + this.entry.z);
		}

		/** The helm's position in {@link Aboard#DIMENSION}. */
		public BlockPos helmPos() {
			return origin().offset(this.helm);
		}

		/** The deck's footprint grown by a one-block margin. */
		public AABB box() {
			BlockPos origin = origin();
			// The box is grown by one block on every side. For example, origin (0, 64, 0) and size
			// 9×5×11 give the box from (-1, 63, -1) to (10, 70, 12).
			return new AABB(
					origin.getX() - 1, origin.getY() - 1, origin.getZ() - 1,
					origin.getX() + this.size.getX() + 1, origin.getY() + this.size.getY() + 1, origin.getZ() + this.size.getZ() + 1
			);
		}

		/** This deck with the ship's new dimension, position and heading, no longer gone. */
		Deck located(ResourceKey<Level> dimension, Vec3 position, float yaw) {
			return new Deck(this.ship, this.zone, this.form, this.size, this.entry, this.facing, this.helm, this.hatch, dimension, position, yaw, false);
		}

		/** This deck marked gone, keeping {@code at}/{@code yaw} as they were. */
		Deck lost() {
			return new Deck(this.ship, this.zone, this.form, this.size, this.entry, this.facing, this.helm, this.hatch, this.where, this.at, this.yaw, true);
		}
	}

	/**
	 * Decks are saved as one list in byShip order. byZone is not saved; it is rebuilt from that
	 * list on load.
	 */
	private static final Codec<Decks> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Deck.CODEC.listOf().fieldOf("decks").forGetter(decks -> new ArrayList<>(decks.byShip.values())),
			Codec.INT.optionalFieldOf("next", 0).forGetter(decks -> decks.next)
	).apply(instance, Decks::new));

	private static final SavedDataType<Decks> TYPE = new SavedDataType<>(
			ModCommon.id("ship_decks"),
			Decks::new,
			CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE
	);

	private final Map<UUID, Deck> byShip = new LinkedHashMap<>();
	/**
	 * This must hold exactly the decks in byShip, keyed by zone. Every change goes through put or
	 * remove so the two maps stay in step.
	 */
	private final Map<Integer, Deck> byZone = new HashMap<>();

	/** Where {@link #build} allocates next; only ever grows. */
	private int next;

	private Decks() {
	}

	private Decks(List<Deck> decks, int next) {
		for (Deck deck : decks) {
			this.byShip.put(deck.ship(), deck);
			this.byZone.put(deck.zone(), deck);
			// Raising next past every loaded zone means a stored "next" that is too low, or
			// missing and read as 0, never hands out a zone in use. For example, zones 0 and 4
			// with next 2 load as next 5.
			this.next = Math.max(this.next, deck.zone() + 1);
		}
		this.next = Math.max(this.next, next);
	}

	/** The server's deck registry, loaded/created in the overworld's data storage. */
	public static Decks of(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** The deck built for a ship, or null if none was built. */
	public @Nullable Deck of(UUID ship) {
		return this.byShip.get(ship);
	}

	/** The deck whose zone contains a point, or null. */
	public @Nullable Deck at(Vec3 point) {
		int zone = Aboard.zoneOf(point);
		// A negative zone means the point lies in no zone.
		return zone < 0 ? null : this.byZone.get(zone);
	}

	public List<Deck> all() {
		// The caller gets a snapshot and cannot change the registry through it.
		return List.copyOf(this.byShip.values());
	}

	/**
	 * Records a ship's reported dimension, position and heading. Only marks a change when it
	 * changed dimension, moved more than a block, turned more than five degrees or was gone.
	 */
	public void locate(UUID ship, ResourceKey<Level> dimension, Vec3 point, float yaw) {
		Deck deck = this.byShip.get(ship);
		if (deck == null) {
			return;
		}

		// The distance is squared, so 1.0 means one block. wrapDegrees makes 359° against 1° count
		// as 2°, not 358°. Small reports do not mark the data dirty.
		if (!deck.where().equals(dimension) || deck.at().distanceToSqr(point) > 1.0 || deck.gone() || Math.abs(Mth.wrapDegrees(deck.yaw() - yaw)) > 5.0F) {
			this.put(deck.located(dimension, point, yaw));
		}
	}

	/** Marks a ship's deck as gone; the deck and its zone are kept. */
	public void lose(UUID ship) {
		Deck deck = this.byShip.get(ship);
		// A deck that is already gone is left alone, so repeated losses do not mark the data
		// dirty.
		if (deck != null && !deck.gone()) {
			this.put(deck.lost());
		}
	}

	/** Forgets a ship's deck and frees its zone. */
	public @Nullable Deck remove(UUID ship) {
		Deck deck = this.byShip.remove(ship);
		if (deck != null) {
			// next is not lowered here, so the freed zone is not handed out again unless it is at
			// or above next.
			this.byZone.remove(deck.zone());
			this.setDirty();
		}
		return deck;
	}

	private void put(Deck deck) {
		this.byShip.put(deck.ship(), deck);
		this.byZone.put(deck.zone(), deck);
		this.setDirty();
	}

	/** The origin the next deck will be built at, without allocating it. */
	public BlockPos upcoming() {
		// This walks the same sequence as build without advancing next, so it matches build's
		// choice if no deck is added in between.
		int zone = this.next;
		while (this.byZone.containsKey(zone)) {
			zone++;
		}
		return Aboard.origin(zone);
	}

	/**
	 * The ship's deck, building it on first entry: places the form's template at the next free
	 * zone in {@link Aboard#DIMENSION} and locates its helm and hatch. A ship that already has a
	 * deck gets that one back, relocated if it changed dimension or was gone. Null when the
	 * dimension or template is missing.
	 */
	public @Nullable Deck build(MinecraftServer server, UUID ship, String form, ResourceKey<Level> at, Vec3 point) {
		Deck existing = this.byShip.get(ship);
		if (existing != null) {
			if (!existing.where().equals(at) || existing.gone()) {
				// Only the dimension, position and gone flag change; the stored yaw is kept. When
				// the ship is still in the same dimension and not gone, point is ignored.
				this.put(existing.located(at, point, existing.yaw()));
			}
			return this.byShip.get(ship);
		}

		ServerLevel level = server.getLevel(Aboard.DIMENSION);
		if (level == null) {
			ModCommon.LOGGER.error("No ship decks dimension {}", Aboard.DIMENSION.identifier());
			return null;
		}

		StructureTemplate template = template(server, form);
		if (template == null) {
			ModCommon.LOGGER.error("No deck template for ship form {}", form);
			return null;
		}

		int zone = this.next++;
		while (this.byZone.containsKey(zone)) {
			zone = this.next++;
		}

		BlockPos origin = Aboard.origin(zone);
		StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(false);
		// Origin is both the position and the pivot. marker uses the same settings, so the marker
		// positions match the blocks as placed.
		template.placeInWorld(level, origin, origin, settings, level.getRandom(), Block.UPDATE_CLIENTS);

		BlockPos helm = marker(template, origin, settings, ModDecks.HELM.get());
		BlockPos hatch = marker(template, origin, settings, ModDecks.HATCH.get());
		Vec3i size = template.getSize();
		// Fallback positions when the template lacks its markers.
		if (helm == null) {
			// For example, a template 9 wide and 11 deep gives helm (4, 1, 1) and hatch (4, 1,
			// 10).
			helm = new BlockPos(size.getX() / 2, 1, 1);
		}
		if (hatch == null) {
			hatch = new BlockPos(size.getX() / 2, 1, size.getZ() - 1);
		}
		// Just in front of the helm.
		Vec3 entry = new Vec3(helm.getX() + 0.5, helm.getY(), helm.getZ() + 1.5);

		Deck deck = new Deck(ship, zone, form, size, entry, 180.0F, helm, hatch, at, point, 0.0F, false);
		this.put(deck);

		ModCommon.LOGGER.debug("Ship deck {} for ship {} ({}) built at {} (template {})", zone, ship, form, origin, size);
		return deck;
	}

	/** The template for the ship's form, else the scout deck; null when neither exists. */
	private static @Nullable StructureTemplate template(MinecraftServer server, String form) {
		// The ship's own form is tried first, then "scout".
		for (String name : List.of(form, "scout")) {
			Optional<StructureTemplate> template = server.getStructureTemplateManager().get(ModCommon.id("aboard/" + name));
			if (template.isPresent()) {
				return template.get();
			}
		}
		return null;
	}

	/** The position of a marker block in a freshly placed template, relative to its origin,
	 * or null when the template lacks one. */
	private static @Nullable BlockPos marker(StructureTemplate template, BlockPos origin, StructurePlaceSettings settings, Block block) {
		List<StructureTemplate.StructureBlockInfo> found = template.filterBlocks(origin, settings, block);
		// When the template holds several marker blocks, only the first found is used.
		return found.isEmpty() ? null : found.getFirst().pos().subtract(origin);
	}
}
