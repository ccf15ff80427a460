package me.welbevik.unbound.event.hook.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * «Кратерные огни»: рядом с игроком под поверхностью вырезается небольшой грот в оболочке.
 * Пока оболочка цела, над жерлом тлеют пар и искры; после пролома грот шипит, а затем
 * хлопает холодом — толчок, заморозка, замедление и немного лута.
 */
public final class CraterLights {
	/** id события. */
	public static final String ID = "crater_lights";

	/** Сколько невскрытых гротов разом допускаем рядом с игроком. */
	private static final int AT_ONCE = 3;
	/** Всего гротов на одного игрока за событие. */
	private static final int PER_EVENT = 6;
	/** Сколько тиков грот шипит после пролома перед хлопком. */
	private static final int HISS = 20;
	/** Радиус хлопка. */
	private static final float BURST = 3.5F;

	/**
	 * Packed 0xRRGGBB colours handed to Ground.fx: glow and embers before the breach, frost during
	 * the hiss and burst.
	 */
	private static final int GLOW = 0xFF6A3A;
	private static final int EMBER = 0xFFB070;
	private static final int FROST = 0xE8F4FF;

	/** Один грот: жерло над ним, центр полости и поставленные блоки оболочки. */
	private static final class Light {
		/**
		 * Shell holds only the positions carve actually filled. Blocks it left in place are never
		 * checked for a breach.
		 */
		final BlockPos mouth;
		final BlockPos center;
		final List<BlockPos> shell;
		/** Тик пролома оболочки; -1, пока она цела. */
		long breached = -1;

		Light(BlockPos mouth, BlockPos center, List<BlockPos> shell) {
			this.mouth = mouth;
			this.center = center;
			this.shell = shell;
		}
	}

	/**
	 * Per-level state for one run of the event. lit counts grottos carved per player; start
	 * identifies the run.
	 */
	private static final class State {
		final List<Light> lights = new ArrayList<>();
		final Map<UUID, Integer> lit = new HashMap<>();
		long start = Long.MIN_VALUE;
	}

	/**
	 * Weak keys let a level's state go away with the level.
	 */
	private static final Map<net.minecraft.server.level.ServerLevel, State> STATES
			= new WeakHashMap<>();

	private CraterLights() {
	}

	static void tick(net.minecraft.server.level.ServerLevel level, float severity,
			List<ServerPlayer> players) {
		Events.Active event = Events.find(level, ID);
		if (event == null) {
			return;
		}

		State state = STATES.computeIfAbsent(level, l -> new State());
		// A new run drops the old grottos without bursting them and resets per-player counts. The
		// MIN_VALUE start forces this on the first tick.
		if (state.start != event.start()) {
			state.start = event.start();
			state.lights.clear();
			state.lit.clear();
		}

		long now = level.getGameTime();
		RandomSource random = level.getRandom();

		for (ServerPlayer player : players) {
			int used = state.lit.getOrDefault(player.getUUID(), 0);
			// Roll per player per tick: at severity 1 this passes 30% of the time, and at about
			// 3.34 and above it always passes.
			if (used >= PER_EVENT || random.nextFloat() > 0.3F * severity) {
				continue;
			}
			// Only intact grottos within 64 blocks of the mouth count, so breached ones free a
			// slot straight away.
			if (near(state, player) >= AT_ONCE) {
				continue;
			}
			Light light = carve(level, player, random);
			if (light != null) {
				state.lights.add(light);
				// Only a successful carve uses up the PER_EVENT allowance.
				state.lit.put(player.getUUID(), used + 1);
			}
		}

		for (Iterator<Light> it = state.lights.iterator(); it.hasNext();) {
			Light light = it.next();
			// While the mouth is unloaded nothing runs. Game time still advances, so a grotto
			// breached more than HISS ticks earlier bursts on its first loaded tick.
			if (!level.isLoaded(light.mouth)) {
				continue;
			}

			if (light.breached < 0) {
				glow(level, light, severity, now, random);
				if (breached(level, light)) {
					light.breached = now;
					Ground.sound(level, Vec3.atCenterOf(light.center),
							ModSounds.of("act.event.crater.breach"), 1.2F, 1.6F);
				}
				// The breach tick only marks the grotto; hissing starts next tick.
				continue;
			}

			// Hiss for HISS ticks, then burst once and drop the grotto from the list.
			if (now - light.breached < HISS) {
				hiss(level, light, random);
			} else {
				burst(level, light, random);
				it.remove();
			}
		}
	}

	/** Жерла всех гротов уровня — для линии прогноза. */
	static List<Vec3> spots(net.minecraft.server.level.ServerLevel level, boolean hot) {
		State state = STATES.get(level);
		List<Vec3> out = new ArrayList<>();
		if (state != null) {
			for (Light light : state.lights) {
				// Вскрывшиеся тоже, пока не хлопнули.
				out.add(Vec3.atBottomCenterOf(light.mouth));
			}
		}
		return out;
	}

	private static int near(State state, ServerPlayer player) {
		int count = 0;
		for (Light light : state.lights) {
			// A squared distance under 4096 means within 64 blocks of the mouth's centre.
			if (light.breached < 0 && light.mouth.distToCenterSqr(player.position()) < 64 * 64) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Вырезаем грот: полость из трёх блоков вдоль случайной оси и одного над центром,
	 * обложенная оболочкой. Центр — на три блока ниже поверхности, в кольце 14–40 блоков
	 * от игрока; берём первое из шести мест, где всё можно трогать.
	 */
	private static @Nullable Light carve(ServerLevel level, ServerPlayer player, RandomSource r) {
		Block mantle = Ground.block("impact_glass");
		Block stardust = Ground.block("moonstone");
		Block shards = Ground.block("selenite_ore");

		// Six sites at most; null means no site passed, and the caller counts nothing.
		for (int attempt = 0; attempt < 6; attempt++) {
			Vec3 pos = Ground.around(player, r, 14.0F, 40.0F);
			int x = Mth.floor(pos.x);
			int z = Mth.floor(pos.z);

			int surface = Ground.ground(level, x, z);
			// Три блока под поверхностью.
			BlockPos center = new BlockPos(x, surface - 3, z);

			// With pad 3, 3 below and 4 above, this checks 7×7 columns from surface-6 to
			// surface+1. That covers the hollow, the whole shell and the surface block.
			if (!Ground.untouched(level, center, Ground.MARGIN, Ground.MARGIN, 4)) {
				continue;
			}

			BlockState mouth = level.getBlockState(new BlockPos(x, surface, z));
			if (!Ground.wild(mouth)) {
				continue;
			}

			// Грот вытянут вдоль случайной оси.
			boolean alongX = r.nextBoolean();
			// Hollow: three cells in a line plus one above the middle, from surface-3 to
			// surface-2.
			List<BlockPos> hollow = new ArrayList<>();
			for (int i = -1; i <= 1; i++) {
				hollow.add(alongX ? center.east(i) : center.south(i));
			}
			hollow.add(center.above());

			// Оболочка — все соседи полости, которые сами в неё не входят.
			List<BlockPos> shell = new ArrayList<>();
			for (BlockPos base : hollow) {
				for (BlockPos p : new BlockPos[] { base.above(), base.below(), base.north(),
						base.south(), base.east(), base.west() }) {
					// The four hollow cells give 16 distinct shell positions. The top one sits at
					// surface-1, so the surface block stays as a lid.
					if (!hollow.contains(p) && !shell.contains(p)) {
						shell.add(p);
					}
				}
			}

			for (BlockPos p : hollow) {
				Ground.crumble(level, p, false);
			}

			List<BlockPos> real = new ArrayList<>();
			for (BlockPos p : shell) {
				BlockState s = level.getBlockState(p);
				// Non-air blocks that are not wild stay as they are and are left out of the shell.
				if (!s.isAir() && !Ground.wild(s)) {
					continue;
				}
				// 22% moonstone, 10% selenite_ore, 68% impact_glass.
				float roll = r.nextFloat();
				level.setBlock(p,
						(roll < 0.22F ? stardust : roll < 0.32F ? shards : mantle)
								.defaultBlockState(), Block.UPDATE_ALL);
				real.add(p);
			}

			// The mouth is the cell just above the surface block.
			return new Light(new BlockPos(x, surface + 1, z), center, real);
		}
		return null;
	}

	/** Пока оболочка цела: пар и искры над жерлом, пульсирующие со временем. */
	private static void glow(ServerLevel level, Light light, float severity, long now,
			RandomSource r) {
		double x = light.mouth.getX() + 0.5;
		double y = light.mouth.getY();
		double z = light.mouth.getZ() + 0.5;

		// pulse runs 0.3..1.0 with a period of about 145 ticks. The mouth's hash, which may be
		// negative, shifts each grotto's phase.
		float pulse = 0.65F + 0.35F * Mth.sin((now + light.mouth.hashCode() % 97) / 23.0F);
		// At severity 1: pulse 1.0 gives 2 puffs and pulse 0.3 gives 1. There is never less than
		// 1.
		int puffs = Math.max(1, Math.round(2.0F * pulse * severity));

		for (int i = 0; i < puffs; i++) {
			Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, GLOW, 1.3F + pulse * 0.6F),
					x + (r.nextDouble() - 0.5) * 1.6, y + r.nextDouble() * 0.4,
					z + (r.nextDouble() - 0.5) * 1.6,
					0.0, 0.05 + r.nextDouble() * 0.05, 0.0);
		}

		// Искра над жерлом.
		Ground.fly(level, Ground.fx(BossParticle.Kind.MOTE, EMBER, 1.4F),
				x + (r.nextDouble() - 0.5) * 2.0, y + r.nextDouble() * 3.0,
				z + (r.nextDouble() - 0.5) * 2.0, 0.0, 0.04, 0.0);

		// Столб пара переменной высоты.
		double jet = 1.5 + r.nextDouble() * r.nextDouble() * 9.0;
		Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, GLOW, 2.0F + (float) jet * 0.08F),
				x + (r.nextDouble() - 0.5) * 0.6, y + jet,
				z + (r.nextDouble() - 0.5) * 0.6,
				0.0, 0.03, 0.0);
	}

	/** Вскрыт ли грот: достаточно одного воздушного блока в оболочке. */
	private static boolean breached(ServerLevel level, Light light) {
		for (BlockPos p : light.shell) {
			// Any shell cell turned to air counts. A cell replaced by another solid block does
			// not.
			if (level.getBlockState(p).isAir()) {
				return true;
			}
		}
		return false;
	}

	/** Шипение после пролома: иней над центром и изредка звук. */
	private static void hiss(ServerLevel level, Light light, RandomSource r) {
		Vec3 at = Vec3.atCenterOf(light.center);
		Ground.emit(level, Ground.fx(BossParticle.Kind.FROST, FROST, 1.0F),
				at.x, at.y + 1.0, at.z, 3, 0.6, 0.6, 0.6, 0.08);
		if (r.nextInt(4) == 0) {
			Ground.sound(level, at, ModSounds.of("act.event.crater.hiss"), 0.8F, 1.8F);
		}
	}

	/**
	 * Сам хлопок: иней и пар, толчок, заморозка и замедление живых в радиусе {@link #BURST},
	 * немного лута.
	 */
	private static void burst(ServerLevel level, Light light, RandomSource r) {
		Vec3 at = Vec3.atCenterOf(light.center);

		Ground.emit(level, Ground.fx(BossParticle.Kind.RING, FROST, 2.4F),
				at.x, light.mouth.getY() + 0.2, at.z, 1, 0.0, 0.0, 0.0, 0.0);
		Ground.emit(level, Ground.fx(BossParticle.Kind.FROST, FROST, 1.4F),
				at.x, at.y + 1.5, at.z, 36, 1.2, 1.6, 1.2, 0.25);
		Ground.emit(level, Ground.fx(BossParticle.Kind.FUME, FROST, 2.0F),
				at.x, at.y + 2.0, at.z, 10, 1.0, 1.2, 1.0, 0.06);
		Ground.sound(level, at, ModSounds.of("act.event.crater.burst"), 2.0F, 0.5F);
		Ground.sound(level, at, ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE), 1.2F, 0.7F);

		// The box is a cube; the distance check below trims it to a sphere.
		AABB range = new AABB(at, at).inflate(BURST);
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, range,
				LivingEntity::isAlive)) {
			// Толчок слабеет с расстоянием; холод и замедление — всем в радиусе.
			double dist = Math.max(0.5, entity.position().distanceTo(at));
			if (dist > BURST) {
				continue;
			}
			// Strength 0.7·(1 - d/4.5): about 0.62 at d 0.5 and 0.16 at d 3.5. An entity exactly
			// at the centre gets no horizontal push.
			Vec3 push = entity.position().subtract(at).normalize().scale(0.7 * (1.0 - dist / (BURST + 1)));
			Ground.shove(entity, push.x, 0.35, push.z);
			Ground.freeze(entity, 160);
			// Slowness II for 80 ticks, no particles, icon shown.
			entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, false, true));
		}

		// Что было под оболочкой: 1–3 звёздной пыли и иногда осколок селенита.
		int fall = 1 + r.nextInt(3);
		for (int i = 0; i < fall; i++) {
			Ground.pop(level, at.x, light.mouth.getY() - 0.5, at.z,
					Ground.item("stardust"), 1, 0.55, 0.35);
		}
		if (r.nextFloat() < 0.3F) {
			Ground.pop(level, at.x, light.mouth.getY() - 0.5, at.z,
					Ground.item("selenite_shard"), 1, 0.5, 0.35);
		}
	}
}
