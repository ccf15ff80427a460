/*
 * Registers the script blocks, two items and three block entity types, keeping each supplier in a
 * static field that is null until its register method has run. Every block is built on ringStone,
 * so all are unmineable, immovable and dropless, and several derive their light level from state
 * properties. Every block item and item here goes into section 3 of the worlds tab.
 * registerEntities reads the glyph stone, cache and niche suppliers, so registerBlocks has to run
 * first.
 */
package me.welbevik.unbound.registry;

import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.block.script.ArkBellBlock;
import me.welbevik.unbound.block.script.GlyphStoneBlock;
import me.welbevik.unbound.block.script.GlyphStoneBlockEntity;
import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.block.script.NicheBlockEntity;
import me.welbevik.unbound.block.script.ScriptCacheBlock;
import me.welbevik.unbound.block.script.ScriptCacheBlockEntity;
import me.welbevik.unbound.block.script.ScriptSealBlock;
import me.welbevik.unbound.block.script.VeinBlock;
import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.item.TabletItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Script blocks and items: the glyph stone, the script seal, the script
 * cache, the Ringwright's niche, vein and ark bell, plus the Ringwright's
 * tablet and the lens blueprint.
 */
public final class ModScript {

	private ModScript() {}

	private static final int SECTION = 3;

	/**
	 * Fresh builder per call, so per-block additions such as light functions stay separate; black
	 * on maps.
	 */
	private static BlockBehaviour.Properties ringStone() {
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.COLOR_BLACK)
				.strength(-1.0f, 3600000.0f)
				.sound(SoundType.DEEPSLATE_TILES)
				.pushReaction(PushReaction.IMMOVEABLE)
				.noLootTable();
	}

	public static Supplier<GlyphStoneBlock> GLYPH_STONE;
	public static Supplier<ScriptSealBlock> SEAL;
	public static Supplier<ScriptCacheBlock> CACHE;
	public static Supplier<BlockEntityType<GlyphStoneBlockEntity>> GLYPH_ENTITY;
	public static Supplier<BlockEntityType<ScriptCacheBlockEntity>> CACHE_ENTITY;

	public static Supplier<NicheBlock> NICHE;
	public static Supplier<BlockEntityType<NicheBlockEntity>> NICHE_ENTITY;
	public static Supplier<TabletItem> TABLET;
	public static Supplier<Item> LENS_BLUEPRINT;
	public static Supplier<VeinBlock> VEIN;
	public static Supplier<ArkBellBlock> ARK_BELL;

	static void registerBlocks() {
		GLYPH_STONE = ModBlocks.BLOCKS.register(
				"glyph_stone",
				key -> new GlyphStoneBlock(ringStone().setId(key)));
		ModItems.registerBlockItem("glyph_stone", GLYPH_STONE, ModTab.WORLDS, SECTION);

		// Light 12 while LIT is true, 0 otherwise; getValue needs LIT to be part of the block's
		// state definition.
		SEAL = ModBlocks.BLOCKS.register(
				"script_seal",
				key -> new ScriptSealBlock(ringStone()
						.lightLevel(state -> state.getValue(ScriptSealBlock.LIT) ? 12 : 0)
						.setId(key)));
		ModItems.registerBlockItem("script_seal", SEAL, ModTab.WORLDS, SECTION);

		// Never fully dark: 13 when lit, 4 when not.
		CACHE = ModBlocks.BLOCKS.register(
				"script_cache",
				key -> new ScriptCacheBlock(ringStone()
						.lightLevel(state -> state.getValue(ScriptCacheBlock.LIT) ? 13 : 4)
						.setId(key)));
		ModItems.registerBlockItem("script_cache", CACHE, ModTab.WORLDS, SECTION);

		// unlit while sealed, brighter when lit
		NICHE = ModBlocks.BLOCKS.register(
				"ringwright_niche",
				key -> new NicheBlock(ringStone()
						.noOcclusion()
						.lightLevel(state ->
								state.getValue(NicheBlock.SEALED) ? 0
										: (state.getValue(NicheBlock.LIT) ? 14 : 6))
						.setId(key)));
		ModItems.registerBlockItem("ringwright_niche", NICHE, ModTab.WORLDS, SECTION);

		// Single-stack, rare and fire resistant; it is the only entry in this file added to the
		// tab together with an extra argument, TabletItem::all.
		TABLET = ModItems.ITEMS.register(
				"ringwright_tablet",
				key -> new TabletItem(new Item.Properties()
						.setId(key)
						.stacksTo(1)
						.rarity(Rarity.RARE)
						.fireResistant()));
		ModTab.WORLDS.add(SECTION, TABLET, TabletItem::all);

		// Stacks to 16, unlike the single-stack tablet.
		LENS_BLUEPRINT = ModItems.ITEMS.register(
				"ringwright_lens_blueprint",
				key -> new DescribedItem(new Item.Properties()
						.setId(key)
						.stacksTo(16)
						.rarity(Rarity.RARE)));
		ModTab.WORLDS.add(SECTION, LENS_BLUEPRINT);

		// Constant light 5; unlike the seal, cache, niche and bell, it reads no state property.
		VEIN = ModBlocks.BLOCKS.register(
				"ringwright_vein",
				key -> new VeinBlock(ringStone().lightLevel(state -> 5).setId(key)));
		ModItems.registerBlockItem("ringwright_vein", VEIN, ModTab.WORLDS, SECTION);

		// 14 when LIT is true, 4 otherwise.
		ARK_BELL = ModBlocks.BLOCKS.register(
				"ark_bell",
				key -> new ArkBellBlock(ringStone()
						.noOcclusion()
						.lightLevel(state -> state.getValue(ArkBellBlock.LIT) ? 14 : 4)
						.setId(key)));
		ModItems.registerBlockItem("ark_bell", ARK_BELL, ModTab.WORLDS, SECTION);
	}

	static void registerEntities() {
		// Each type names exactly one valid block, fetched through its supplier when the factory
		// runs. The seal, vein and ark bell get no block entity here, and the ids reuse block
		// names in the separate block entity registry.
		GLYPH_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register(
				"glyph_stone",
				key -> new BlockEntityType<>(GlyphStoneBlockEntity::new,
						Set.of(GLYPH_STONE.get())));

		CACHE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register(
				"script_cache",
				key -> new BlockEntityType<>(ScriptCacheBlockEntity::new,
						Set.of(CACHE.get())));

		NICHE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register(
				"ringwright_niche",
				key -> new BlockEntityType<>(NicheBlockEntity::new,
						Set.of(NICHE.get())));
	}
}
