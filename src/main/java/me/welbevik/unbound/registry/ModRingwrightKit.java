/*
 * Registers the Ringwright kit's blocks, one block entity type and the lens item, storing each
 * returned supplier in a mutable static field that stays null until its register method has run.
 * registerBlocks must run before registerEntities, because the mark entity type reads SIGN and
 * PATH when it is built. Only the lamp and tiles get block items here, in the decor tab; the lens
 * goes into the worlds tab.
 */
package me.welbevik.unbound.registry;

import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.script.HiddenPathBlock;
import me.welbevik.unbound.block.script.HiddenSignBlock;
import me.welbevik.unbound.block.script.LensMarkBlockEntity;
import me.welbevik.unbound.block.script.RingwrightLampBlock;
import me.welbevik.unbound.item.RingwrightLensItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Ringwright's kit: the hidden sign, the hidden path, the lamp, the
 * tiles, and the Ringwright's Lens.
 */
public final class ModRingwrightKit {

	private ModRingwrightKit() {}

	private static final int SECTION = 3;
	private static final int DECOR_SECTION = 90;

	/**
	 * Returns a fresh builder on each call, so each block chains its own settings without
	 * affecting the others. Strength -1 with resistance 3600000 makes the stone unmineable and
	 * blast-proof.
	 */
	private static BlockBehaviour.Properties ringStone() {
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.NONE)
				.strength(-1.0f, 3600000.0f)
				.sound(SoundType.DEEPSLATE_TILES)
				.pushReaction(PushReaction.IMMOVEABLE)
				.noLootTable();
	}

	/**
	 * The hidden sign. Carries a {@link LensMarkBlockEntity}.
	 */
	public static Supplier<HiddenSignBlock> SIGN;
	/**
	 * The hidden path. Carries a {@link LensMarkBlockEntity}.
	 */
	public static Supplier<HiddenPathBlock> PATH;

	public static Supplier<BlockEntityType<LensMarkBlockEntity>> MARK_ENTITY;

	public static Supplier<RingwrightLampBlock> LAMP;
	public static Supplier<Block> TILES;
	public static Supplier<Item> LENS;

	static void registerBlocks() {
		// no collision or occlusion, and replaceable
		SIGN = ModBlocks.BLOCKS.register(
				"ringwright_sign",
				key -> new HiddenSignBlock(ringStone()
						.noCollision()
						.noOcclusion()
						.replaceable()
						.setId(key))
		);

		// Unlike the sign, it keeps collision so it can be stood on, but it neither occludes,
		// blocks view nor suffocates.
		PATH = ModBlocks.BLOCKS.register(
				"ringwright_path",
				key -> new HiddenPathBlock(ringStone()
						.noOcclusion()
						.isViewBlocking((s, l, p, predicate) -> false)
						.isSuffocating((s, l, p) -> false)
						.setId(key))
		);

		LAMP = ModBlocks.BLOCKS.register(
				"ringwright_lamp",
				key -> new RingwrightLampBlock(BlockBehaviour.Properties.of()
						.mapColor(MapColor.COLOR_CYAN)
						.strength(1.5f, 6.0f)
						.requiresCorrectToolForDrops()
						.sound(SoundType.DEEPSLATE_TILES)
						.lightLevel(state -> 14)
						.noOcclusion()
						.setId(key))
		);
		ModItems.registerBlockItem("ringwright_lamp", LAMP, ModTab.DECOR, DECOR_SECTION);

		TILES = ModBlocks.BLOCKS.register(
				"ringwright_tiles",
				key -> new Block(BlockBehaviour.Properties.of()
						.mapColor(MapColor.COLOR_BLACK)
						.strength(2.5f, 6.0f)
						.requiresCorrectToolForDrops()
						.sound(SoundType.DEEPSLATE_TILES)
						.lightLevel(state -> 6)
						.setId(key))
		);
		ModItems.registerBlockItem("ringwright_tiles", TILES, ModTab.DECOR, DECOR_SECTION);

		// lens(key) is evaluated inside the factory, so the ring spark lookup happens when the
		// factory runs rather than at this line.
		LENS = ModItems.ITEMS.registerLate("ringwright_lens", key -> new RingwrightLensItem(lens(key)));
		ModTab.WORLDS.add(SECTION, LENS);
	}

	/** Lens properties; repairable with ring spark when that item is registered. */
	private static Item.Properties lens(ResourceKey<Item> key) {
		var props = new Item.Properties()
				.setId(key)
				.durability(1200)
				.rarity(Rarity.RARE)
				.fireResistant();
		// A missing id yields Items.AIR from the defaulted item registry. So the lens gets ring
		// spark as its repair item only if that item already exists at this point.
		return BuiltInRegistries.ITEM.getValue(ModCommon.id("ring_spark")) == Items.AIR
				? props
				: props.repairable(BuiltInRegistries.ITEM.getValue(ModCommon.id("ring_spark")));
	}

	static void registerEntities() {
		// The type lists exactly the sign and path as valid blocks. The lambda reads SIGN and PATH
		// when it runs, so both must already be assigned by registerBlocks.
		MARK_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register(
				"ringwright_mark",
				key -> new BlockEntityType<>(LensMarkBlockEntity::new, Set.of(SIGN.get(), PATH.get()))
		);
	}
}
