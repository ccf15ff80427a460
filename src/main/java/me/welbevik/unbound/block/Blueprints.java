/*
 * Builds one Blueprint per multiblock the first time all() is called, caches the map, and answers
 * lookups by heart block, item, id or guide stage. Telescope and rocket tiers with no structure
 * are skipped. Telescope, rocket, radio and emitter layouts are built once and returned for any
 * facing, with a turn mode taken from their quarter-turn symmetry. Shipyard and gate layouts are
 * rebuilt for each facing as HEART blueprints, and Blueprint caches each facing.
 */
package me.welbevik.unbound.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModRadio;
import me.welbevik.unbound.registry.ModYard;
import me.welbevik.unbound.rocket.RocketStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/// Every multiblock the mod builds, as data, keyed by its heart block.
@SuppressWarnings("Convert2MethodRef")
public final class Blueprints {
	private Blueprints() {
	}

	/**
	 * Stays null until the first call to all() builds the map.
	 */
	private static @Nullable Map<Block, Blueprint> all;

	public static synchronized Map<Block, Blueprint> all() {
		// Synchronized, so callers that race on the first call still build the map only once.
		return all == null ? all = build() : all;
	}

	public static @Nullable Blueprint of(Block heart) {
		return all().get(heart);
	}

	public static @Nullable Blueprint of(Item item) {
		// An item that does not place a block has no blueprint.
		return item instanceof BlockItem bi ? of(bi.getBlock()) : null;
	}

	public static @Nullable Blueprint byId(String id) {
		// Scans in insertion order. The ids differ by construction (tier enum names, then fixed
		// names), so at most one matches.
		for (Blueprint blueprint : all().values()) {
			if (blueprint.id().equals(id)) {
				return blueprint;
			}
		}

		return null;
	}

	/// The blueprint for a guide stage: its own item first, then its see-also items.
	public static @Nullable Blueprint forStage(String stageId) {
		final me.welbevik.unbound.progress.GuideNode node = me.welbevik.unbound.progress.Guide.node(stageId);
		if (node == null) {
			return null;
		}
		// The stage's own item wins, even when a see-also item also has a blueprint.
		if (node.item() != null) {
			final Blueprint built = of(node.item().get());
			if (built != null) {
				return built;
			}
		}
		for (Item item : me.welbevik.unbound.progress.Guide.seeAlso(stageId)) {
			final Blueprint seam = of(item);
			if (seam != null) {
				return seam;
			}
		}

		return null;
	}

	private static Map<Block, Blueprint> build() {
		final Map<Block, Blueprint> out = new LinkedHashMap<>();

		//telescope
		for (me.welbevik.unbound.sky.TelescopeTier tier : me.welbevik.unbound.sky.TelescopeTier.values()) {
			final me.welbevik.unbound.block.telescope.TelescopeStructure structure = me.welbevik.unbound.block.telescope.TelescopeStructure.of(tier);
			if (structure == null) {
				continue;
			}

			final List<Blueprint.Piece> pieces = new ArrayList<>();
			for (me.welbevik.unbound.block.telescope.TelescopeStructure.Piece p : structure.pieces()) {
				pieces.add(new Blueprint.Piece(p.offset(), p.block().get()));
			}

			// The layout ignores facing and always returns the same list.
			add(out, new Blueprint(
					"telescope/" + tier.name().toLowerCase(Locale.ROOT),
					ModBlocks.telescope(tier).get(),
					turn(pieces),
					facing -> pieces,
					Set.of(ModBlocks.TELESCOPE_PART.get()),
					null
			));
		}

		//rocket
		for (me.welbevik.unbound.rocket.RocketTier tier : me.welbevik.unbound.rocket.RocketTier.values()) {
			final RocketStructure structure = RocketStructure.of(tier);
			if (structure == null) {
				continue;
			}

			final List<Blueprint.Piece> pieces = new ArrayList<>();
			for (RocketStructure.Piece p : structure.pieces()) {
				final Block b = p.block().get();
				// Only rocket pieces carry a pad flag; every other source here uses false.
				pieces.add(new Blueprint.Piece(p.offset(), b, b.defaultBlockState(), p.pad()));
			}

			add(out, new Blueprint(
					"rocket/" + tier.name().toLowerCase(Locale.ROOT),
					ModBlocks.rocket(tier).get(),
					turn(pieces),
					facing -> pieces,
					Set.of(ModBlocks.ROCKET_PART.get()),
					"scheme.pad." + tier.route().id()
			));
		}

		//receiver
		final List<Blueprint.Piece> radioPieces = new ArrayList<>();
		// Built around BlockPos.ZERO, so the positions are already offsets from the heart.
		for (me.welbevik.unbound.block.radio.RadioStructure.Piece p : me.welbevik.unbound.block.radio.RadioStructure.pieces(BlockPos.ZERO)) {
			radioPieces.add(new Blueprint.Piece(p.pos(), p.mast() ? ModRadio.MAST.get() : ModRadio.DISH.get()));
		}

		add(out, new Blueprint(
				"radio",
				ModRadio.RECEIVER.get(),
				turn(radioPieces),
				facing -> radioPieces,
				Set.of(ModRadio.PART.get()),
				null
		));

		//emitter
		final List<Blueprint.Piece> emitPieces = new ArrayList<>();
		for (me.welbevik.unbound.space.emitter.EmitterStructure.Piece p : me.welbevik.unbound.space.emitter.EmitterStructure.pieces(BlockPos.ZERO)) {
			if (p.pylon()) {
				final int y = p.pos().getY();
				// Pylon part comes from height. For example, y 0 or 1 gives BASE, y 2 gives SHAFT,
				// and y 3 or above gives TIP.
				final me.welbevik.unbound.space.emitter.OrbitalPylonBlock.Part part = y <= 1
						? me.welbevik.unbound.space.emitter.OrbitalPylonBlock.Part.BASE
						: y >= 3
								? me.welbevik.unbound.space.emitter.OrbitalPylonBlock.Part.TIP
								: me.welbevik.unbound.space.emitter.OrbitalPylonBlock.Part.SHAFT;
				final Block block = ModOrbital.PYLON.get();
				emitPieces.add(new Blueprint.Piece(p.pos(), block, block.defaultBlockState().setValue(me.welbevik.unbound.space.emitter.OrbitalPylonBlock.PART, part), false));
			} else {
				emitPieces.add(new Blueprint.Piece(p.pos(), ModOrbital.PLATE.get()));
			}
		}

		// An empty parts set means fits only accepts the exact block each piece names.
		add(out, new Blueprint(
				"emitter",
				ModOrbital.HEART.get(),
				turn(emitPieces),
				facing -> emitPieces,
				Set.of(),
				null
		));

		//shipyard
		add(out, new Blueprint(
				"shipyard",
				ModYard.CONSOLE.get(),
				Blueprint.Turn.HEART,
				facing -> {
					// A fresh list for each facing, since p.at turns each offset by the facing.
					final List<Blueprint.Piece> pieces = new ArrayList<>();
					for (me.welbevik.unbound.space.yard.ShipyardStructure.Piece p : me.welbevik.unbound.space.yard.ShipyardStructure.pieces()) {
						pieces.add(new Blueprint.Piece(p.at(BlockPos.ZERO, facing), p.block().get()));
					}
					return pieces;
				},
				Set.of(ModYard.PART.get()),
				null
		));

		//gate: the frame ring, generated per facing
		add(out, new Blueprint(
				"gate",
				ModBlocks.GATE_CORE.get(),
				Blueprint.Turn.HEART,
				facing -> {
					final List<Blueprint.Piece> pieces = new ArrayList<>();
					for (BlockPos pos : me.welbevik.unbound.block.gate.GateStructure.frames(BlockPos.ZERO, facing)) {
						pieces.add(new Blueprint.Piece(pos, ModBlocks.GATE_FRAME.get()));
					}

					return pieces;
				},
				Set.of(),
				null
		));

		return out;
	}

	private static void add(Map<Block, Blueprint> out, Blueprint blueprint) {
		// A later blueprint with the same heart replaces the earlier one, and the LinkedHashMap
		// keeps its first position.
		out.put(blueprint.heart(), blueprint);
	}

	/// Symmetric layouts need no turning; the rest keep their world offsets.
	private static Blueprint.Turn turn(List<Blueprint.Piece> pieces) {
		// Example: one piece at (1,0,0) turns to (0,0,1), the sets differ, so the result is WORLD.
		return Blueprint.symmetric(pieces) ? Blueprint.Turn.NONE : Blueprint.Turn.WORLD;
	}

	/// One-line summary of a blueprint: size, layer count and turn mode.
	public static String describe(Blueprint blueprint) {
		// span holds low ≤ 0 and high ≥ 0, because the heart counts as height 0. Pieces from -1 to
		// 3 give 5 layers.
		int[] span = blueprint.heights();

		// Only HEART blueprints also report their piece count when facing north.
		return blueprint.id() + ": " + blueprint.size() + " blocks, layers " + (span[1] - span[0] + 1) + ", turn " + blueprint.turn() + (blueprint.turn() == Blueprint.Turn.HEART ? ", north " + blueprint
				.pieces(Direction.NORTH).size() : "");
	}
}
