/*
 * Declares the Rift end's blocks as static final suppliers, each built by handing a name, a block
 * constructor and a property builder to ModBlocks.register. Because these are static final
 * initialisers, the register calls run once, in textual order, when the class is initialised.
 * Glass-like blocks switch off occlusion, mob spawning, redstone conduction, suffocation and view
 * blocking. The record and the breath use strength -1 with a bedrock-level blast resistance and no
 * loot table, so they cannot be mined and drop nothing.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.block.rift.FirstBreathBlock;
import me.welbevik.unbound.block.rift.SunderedRecordBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Blocks of the Rift's end: shard glass and its lamp and frame, the sundered
 * core and record, the firstshell set, the first breath
 * ({@link FirstBreathBlock}), and messenger nacre.
 */
public final class ModRiftEnd {

	private ModRiftEnd() {}

	/**
	 * Hardness 1.2, blast resistance 6.0. The four false predicates stop mobs spawning on it, stop
	 * it carrying redstone power, and stop it suffocating or blocking the view of an entity inside
	 * it, which suits its non-occluding render. It gives off a constant light of 5 in every state.
	 */
	public static final Supplier<Block> SHARD_GLASS = ModBlocks.register(
			"shard_glass",
			TranslucentBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_CYAN)
					.strength(1.2f, 6.0f)
					.sound(SoundType.GLASS)
					.noOcclusion()
					.requiresCorrectToolForDrops()
					.lightLevel(state -> 5)
					.isValidSpawn((state, level, pos, type) -> false)
					.isRedstoneConductor((state, level, pos) -> false)
					.isSuffocating((state, level, pos) -> false)
					.isViewBlocking((state, level, pos, predicate) -> false)
	);

	/**
	 * Built as a MagmaBlock, so it takes on that vanilla block's behaviour, such as hurting
	 * entities standing on it. Emissive rendering draws it at full brightness whatever the
	 * surrounding light.
	 */
	public static final Supplier<Block> SUNDERED_CORE = ModBlocks.register(
			"sundered_core",
			MagmaBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.FIRE)
					.strength(3.0f, 9.0f)
					.sound(SoundType.BASALT)
					.requiresCorrectToolForDrops()
					.lightLevel(state -> 14)
					.emissiveRendering(state -> true)
					.isValidSpawn((state, level, pos, type) -> false)
	);

	/**
	 * The Sundered Record. Indestructible and immovable; drops nothing.
	 */
	public static final Supplier<Block> SUNDERED_RECORD = ModBlocks.register(
			"sundered_record",
			SunderedRecordBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_GRAY)
					.strength(-1.0f, 3600000.0f)
					.sound(SoundType.DEEPSLATE_TILES)
					.pushReaction(PushReaction.IMMOVEABLE)
					.lightLevel(state -> 6)
					.noLootTable()
	);

	/**
	 * Same hardness, resistance and sound as shard glass, but a plain opaque Block with full light
	 * 15 that keeps the default spawn, redstone and suffocation behaviour.
	 */
	public static final Supplier<Block> SHARD_GLASS_LAMP = ModBlocks.register(
			"shard_glass_lamp",
			Block::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_CYAN)
					.strength(1.2f, 6.0f)
					.sound(SoundType.GLASS)
					.requiresCorrectToolForDrops()
					.lightLevel(state -> 15)
	);

	/**
	 * Same see-through settings as shard glass, but slightly harder at 1.5 and gives off no light.
	 */
	public static final Supplier<Block> SHARD_FRAME = ModBlocks.register(
			"shard_frame",
			TranslucentBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PURPLE)
					.strength(1.5f, 6.0f)
					.sound(SoundType.GLASS)
					.noOcclusion()
					.requiresCorrectToolForDrops()
					.isValidSpawn((state, level, pos, type) -> false)
					.isRedstoneConductor((state, level, pos) -> false)
					.isSuffocating((state, level, pos) -> false)
					.isViewBlocking((state, level, pos, predicate) -> false)
	);

	/**
	 * The three firstshell blocks share hardness 3.0 and blast resistance 1200, so explosions
	 * barely touch them. Only the plating differs, with a netherite sound and light 3.
	 */
	public static final Supplier<Block> FIRSTSHELL = ModBlocks.register(
			"firstshell",
			Block::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PURPLE)
					.strength(3.0f, 1200.0f)
					.sound(SoundType.BONE_BLOCK)
					.requiresCorrectToolForDrops()
	);

	public static final Supplier<Block> FIRSTSHELL_TILES = ModBlocks.register(
			"firstshell_tiles",
			Block::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PURPLE)
					.strength(3.0f, 1200.0f)
					.sound(SoundType.BONE_BLOCK)
					.requiresCorrectToolForDrops()
	);

	public static final Supplier<Block> FIRSTSHELL_PLATING = ModBlocks.register(
			"firstshell_plating",
			Block::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PURPLE)
					.strength(3.0f, 1200.0f)
					.sound(SoundType.NETHERITE_BLOCK)
					.requiresCorrectToolForDrops()
					.lightLevel(state -> 3)
	);

	/**
	 * The First Breath. Indestructible and immovable, without collision,
	 * replaceable, and drops nothing.
	 */
	public static final Supplier<Block> FIRST_BREATH = ModBlocks.register(
			"first_breath",
			FirstBreathBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_MAGENTA)
					.strength(-1.0f, 3600000.0f)
					.sound(SoundType.WOOL)
					.noCollision()
					.noOcclusion()
					.replaceable()
					.pushReaction(PushReaction.IMMOVEABLE)
					.lightLevel(state -> 9)
					.noLootTable()
					.isValidSpawn((state, level, pos, type) -> false)
					.isRedstoneConductor((state, level, pos) -> false)
					.isSuffocating((state, level, pos) -> false)
					.isViewBlocking((state, level, pos, predicate) -> false)
	);

	/**
	 * Messenger nacre and its polished form. Plain construction blocks.
	 */
	public static final Supplier<Block> MESSENGER_NACRE = ModBlocks.register(
			"messenger_nacre",
			Block::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.TERRACOTTA_WHITE)
					.strength(2.0f, 6.0f)
					.sound(SoundType.CALCITE)
					.requiresCorrectToolForDrops()
					.lightLevel(state -> 4)
	);

	/**
	 * Identical to messenger nacre apart from light 6 instead of 4.
	 */
	public static final Supplier<Block> POLISHED_MESSENGER_NACRE = ModBlocks.register(
			"polished_messenger_nacre",
			Block::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.TERRACOTTA_WHITE)
					.strength(2.0f, 6.0f)
					.sound(SoundType.CALCITE)
					.requiresCorrectToolForDrops()
					.lightLevel(state -> 6)
	);

	/**
	 * An empty body is enough. Invoking a static method initialises the class, which runs every
	 * field initialiser above and so performs each register call. Later calls do nothing more.
	 */
	static void registerBlocks() {}
}
