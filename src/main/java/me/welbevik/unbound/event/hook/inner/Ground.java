package me.welbevik.unbound.event.hook.inner;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.meteor.ImpactSite;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Общие помощники эффектов событий: чтение поверхности, проверка, какие блоки вообще
 * разрешено трогать, разброс лута, частицы и звуки.
 */
final class Ground {
	/** Стандартный запас вокруг центра для {@link #untouched}. */
	static final int MARGIN = 3;

	private static final int SETTLEMENT = 24;

	/** Дальность, в пределах которой {@link #fly} шлёт частицы игрокам. */
	private static final double SIGHT = 160.0;

	private Ground() {
	}

	/**
	 * An unregistered id gives AIR, never null.
	 */
	static Block block(String id) {
		return BuiltInRegistries.BLOCK.getOptional(ModCommon.id(id)).orElse(Blocks.AIR);
	}

	/**
	 * An id with a colon is parsed as a full identifier; otherwise the mod's namespace is used.
	 * Unregistered gives null, which pop ignores.
	 */
	static @Nullable Item item(String id) {
		return BuiltInRegistries.ITEM.getOptional(
				id.contains(":") ? Identifier.parse(id) : ModCommon.id(id)).orElse(null);
	}

	/**
	 * Wild blocks are those in the WILD tag with no fluid (waterlogged ones included), no block
	 * entity, and not a crop.
	 */
	static boolean wild(BlockState state) {
		return state.is(ImpactSite.WILD)
				&& state.getFluidState().isEmpty()
				&& !state.hasBlockEntity()
				&& !(state.getBlock() instanceof CropBlock);
	}

	/** Y верхнего блока столбца, блокирующего движение (листва не в счёт). */
	static int ground(ServerLevel level, int x, int z) {
		// The heightmap gives the first free Y above the column. Minus one is the top block
		// itself.
		return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
	}

	/**
	 * Можно ли трогать пятно: не у края мира по высоте, тикающее, вне структур, без точек
	 * интереса в радиусе {@link #SETTLEMENT}, с загруженными чанками и только из воздуха,
	 * бедрока и «диких» блоков.
	 *
	 * <p>{@code pad} — запас по горизонтали вокруг {@code center}, {@code below} и
	 * {@code above} — сколько блоков вниз и вверх проверяем.
	 */
	static boolean untouched(ServerLevel level, BlockPos center, int pad, int below, int above) {
		// Край мира по высоте не трогаем.
		if (center.getY() - below <= level.getMinY() + 2
				|| center.getY() + above >= level.getMaxY() - 2) {
			return false;
		}

		if (!level.isPositionEntityTicking(center)) {
			return false;
		}

		if (!level.structureManager().getAllStructuresAt(center).isEmpty()) {
			return false;
		}

		// Рядом с жильём и рабочими местами не трогаем.
		if (level.getPoiManager().getCountInRange(h -> true, center, SETTLEMENT,
				PoiManager.Occupancy.ANY) > 0) {
			return false;
		}

		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int dx = -pad; dx <= pad; dx++) {
			for (int dz = -pad; dz <= pad; dz++) {
				// Each column must pass Loaded.chunkAt before its blocks are read.
				if (!Loaded.chunkAt(level, center.getX() + dx, center.getZ() + dz)) {
					return false;
				}

				for (int dy = -below; dy <= above; dy++) {
					at.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
					BlockState state = level.getBlockState(at);
					// Air and bedrock are allowed even though they are not wild.
					if (state.isAir() || state.is(Blocks.BEDROCK)) {
						continue;
					}
					if (!wild(state)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** Есть ли в коробке хоть одно живое существо. */
	static boolean occupied(ServerLevel level, AABB box) {
		return !level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)
				.isEmpty();
	}

	/** Хоть один нормальный (не зритель) игрок в пределах {@code range} от точки по горизонтали. */
	static boolean nearPlayer(ServerLevel level, double x, double z, double range) {
		for (ServerPlayer player : level.players()) {
			double dx = player.getX() - x;
			double dz = player.getZ() - z;
			if (!player.isSpectator() && dx * dx + dz * dz < range * range) {
				return true;
			}
		}
		return false;
	}

	/** Убрать блок; с {@code particles} — с эффектом разрушения. */
	static void crumble(ServerLevel level, BlockPos pos, boolean particles) {
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) {
			return;
		}
		if (particles) {
			level.levelEvent(2014, pos, Block.getId(state));
		}
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}

	/** Заменить «дикий» блок на {@code block}, если он ещё не такой; true — если заменили. */
	static boolean replace(ServerLevel level, BlockPos pos, Block block) {
		BlockState state = level.getBlockState(pos);
		// An AIR target is refused, so a missing block from block() never clears anything.
		if (block == Blocks.AIR || !wild(state) || state.is(block)) {
			return false;
		}
		level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
		return true;
	}

	/** Бросить стопку предметов: вверх на {@code lift}, в стороны до {@code spread}. */
	static void pop(ServerLevel level, double x, double y, double z,
			@Nullable Item item, int count, double lift, double spread) {
		// A null item or a non-positive count is a no-op.
		if (item == null || count <= 0) {
			return;
		}
		RandomSource r = level.getRandom();
		ItemEntity entity = new ItemEntity(level, x, y, z, new ItemStack(item, count),
				(r.nextDouble() - 0.5) * spread, lift, (r.nextDouble() - 0.5) * spread);
		entity.setDefaultPickUpDelay();
		level.addFreshEntity(entity);
	}

	/** Частицы всем игрокам уровня, с дальней прорисовкой. */
	static void emit(ServerLevel level, BossParticle fx, double x, double y, double z,
			int count, double dx, double dy, double dz, double speed) {
		// Sent to every player in the level with no distance filter of its own. The true flag asks
		// for long-range display.
		for (ServerPlayer player : level.players()) {
			level.sendParticles(player, fx, true, false, x, y, z, count, dx, dy, dz, speed);
		}
	}

	/** Одиночная частица с заданной скоростью — игрокам в пределах {@link #SIGHT}. */
	static void fly(ServerLevel level, BossParticle fx, double x, double y, double z,
			double dx, double dy, double dz) {
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(x, y, z) < SIGHT * SIGHT) {
				// With count 0, dx/dy/dz act as the particle's velocity, scaled by speed 1.0.
				level.sendParticles(player, fx, true, false, x, y, z, 0, dx, dy, dz, 1.0);
			}
		}
	}

	static BossParticle fx(BossParticle.Kind kind, int color, float scale) {
		return new BossParticle(kind, color, scale);
	}

	/** Звук окружения в точке. */
	static void sound(ServerLevel level, double x, double y, double z,
			SoundEvent sound, float volume, float pitch) {
		// A null player sends the sound to everyone in range, in the AMBIENT category.
		level.playSound(null, x, y, z, sound, SoundSource.AMBIENT, volume, pitch);
	}

	static void sound(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
		sound(level, pos.x, pos.y, pos.z, sound, volume, pitch);
	}

	/**
	 * Надето ли что-то на голову: предмет в слоте шлема или подходящий слой костюма
	 * (см. {@link SuitLayer}).
	 */
	static boolean helmet(LivingEntity entity) {
		return !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
				|| SuitLayer.fits(EquipmentSlot.HEAD, SuitLayer.get(entity, EquipmentSlot.HEAD));
	}

	/** Добавить к скорости сущности и отправить её клиенту. */
	static void shove(Entity entity, double x, double y, double z) {
		entity.setDeltaMovement(entity.getDeltaMovement().add(x, y, z));
		// Flags the entity so the new velocity is sent to clients.
		entity.needsSync = true;
	}

	/**
	 * Подбросить: половина прежней горизонтальной скорости плюс своя, вертикаль не ниже
	 * {@code vy}; падение сбрасывается.
	 */
	static void launch(Entity entity, double sideways, double vy, double depth) {
		Vec3 v = entity.getDeltaMovement();
		// v (0.4, -0.2, 0) with sideways 0.1 and vy 0.5 becomes (0.3, 0.5, v.z·0.5 + depth).
		entity.setDeltaMovement(v.x * 0.5 + sideways, Math.max(v.y, vy), v.z * 0.5 + depth);
		entity.needsSync = true;
		entity.resetFallDistance();
	}

	/**
	 * Заморозить живое существо через счётчик замерзания. Потолок —
	 * {@code getTicksRequiredToFreeze() + 60}; невосприимчивых ({@code canFreeze}) не трогаем.
	 */
	static void freeze(LivingEntity entity, int ticks) {
		if (!entity.canFreeze()) {
			return;
		}
		// With 140 required the cap is 200. A count of 150 plus 160 gives 200. A count already
		// above the cap is kept and never lowered.
		int max = entity.getTicksRequiredToFreeze() + 60;
		entity.setTicksFrozen(Math.max(entity.getTicksFrozen(), Math.min(max, entity.getTicksFrozen() + ticks)));
	}

	/** Живые игроки уровня, кроме зрителей. */
	static List<ServerPlayer> players(ServerLevel level) {
		// Returns an unmodifiable list.
		return level.players().stream().filter(p -> !p.isSpectator() && p.isAlive()).toList();
	}

	/** Случайная точка в кольце от {@code near} до {@code far} вокруг игрока, на его высоте. */
	static Vec3 around(ServerPlayer player, RandomSource r, float near, float far) {
		float angle = r.nextFloat() * Mth.TWO_PI;
		// Distance is uniform along the radius, so points fall more densely per area near the
		// inner edge. With 14..40 a roll of 0.5 gives 27 blocks.
		float distance = Mth.lerp(r.nextFloat(), near, far);
		return new Vec3(player.getX() + Mth.cos(angle) * distance,
				player.getY(),
				player.getZ() + Mth.sin(angle) * distance);
	}

	/** Перемешивание 64-битного числа (splitmix64). */
	static long mix(long seed) {
		// Long multiplication wraps on overflow, which the mixing relies on. The same seed always
		// gives the same result.
		seed += 0x9E3779B97F4A7C15L;
		seed = (seed ^ (seed >>> 30)) * 0xBF58476D1CE4E5B9L;
		seed = (seed ^ (seed >>> 27)) * 0x94D049BB133111EBL;
		return seed ^ (seed >>> 31);
	}
}
