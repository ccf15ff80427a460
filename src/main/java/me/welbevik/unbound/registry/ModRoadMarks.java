/*
 * Registers the Knot and the Hallmark as RoadMarkBlock instances that differ in kind, map colour,
 * sound and collision, then gives each a block item. The fields stay null until registerBlocks
 * runs.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.script.RoadMarkBlock;
import me.welbevik.unbound.script.marks.RoadMarks;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Road marks: the Knot (wool) and the Hallmark (metal), both indestructible
 * and immovable.
 */
public final class ModRoadMarks {

	private ModRoadMarks() {}

	private static final int SECTION = 3;

	public static Supplier<RoadMarkBlock> KNOT;
	public static Supplier<RoadMarkBlock> HALLMARK;

	static void registerBlocks() {
		// Strength -1 and no loot table make it unmineable and dropless. noCollision lets entities
		// walk through it, whereas the Hallmark stays solid.
		KNOT = ModBlocks.BLOCKS.register(
				"ringwright_knot",
				key -> new RoadMarkBlock(RoadMarks.Kind.KNOT,
						BlockBehaviour.Properties.of()
								.mapColor(MapColor.SAND)
								.strength(-1.0f, 3600000.0f)
								.sound(SoundType.WOOL)
								.pushReaction(PushReaction.IMMOVEABLE)
								.noLootTable()
								.noCollision()
								.noOcclusion()
								.setId(key))
		);
		HALLMARK = ModBlocks.BLOCKS.register(
				"ringwright_hallmark",
				key -> new RoadMarkBlock(RoadMarks.Kind.HALLMARK,
						BlockBehaviour.Properties.of()
								.mapColor(MapColor.METAL)
								.strength(-1.0f, 3600000.0f)
								.sound(SoundType.NETHERITE_BLOCK)
								.pushReaction(PushReaction.IMMOVEABLE)
								.noLootTable()
								.setId(key))
		);
		// Both items go into section 3 of the worlds tab, registered after both blocks, knot
		// first.
		ModItems.registerBlockItem("ringwright_knot", KNOT, ModTab.WORLDS, SECTION);
		ModItems.registerBlockItem("ringwright_hallmark", HALLMARK, ModTab.WORLDS, SECTION);
	}
}
