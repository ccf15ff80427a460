/*
 * Runs a boss attack as a list of expanding hexagonal blades. warn draws the telegraph during
 * windup, and cast queues one blade, or two for the "both" pattern with the upper one delayed and
 * turned 30 degrees. tick must then run every server tick. On a blade's first active tick, launch
 * probes the terrain to fix the tick at which each strip of each sector is blocked, then spawns
 * plates keyframed up to that tick. Later ticks read the same stop table to decide hits, shatter
 * bursts and trail particles.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A hexagonal ring of crystal plates that grows and spins outward from the boss's floor at a low height, a high one, or both, hurting every foe it crosses. Each sector is made of four strips; a strip that meets terrain shatters there and stops.
 */
public final class Halo {
	private static final double LOW = 0.32, HIGH = 1.72, THICK = 0.2;
	private static final float WIDTH = 0.42f;
	/**
	 * Ticks between plate keyframes; warn also uses it as the mote count per side, and probe
	 * divides the final radius by it when sizing samples.
	 */
	private static final int STEP = 4;
	private static final double START = 1.2, REACH = 64.0;
	/**
	 * Multiplying a hexagon's circumradius by this gives its apothem, the distance from centre to
	 * side midpoint.
	 */
	private static final double COS30 = Math.cos(Math.PI / 6);
	private static final int SEGMENTS = 4;
	private static final int PROBE_TICKS = 2;
	private static final double PROBE_SPACING = 0.35;
	/**
	 * Stop tick for a strip that never meets terrain; it exceeds any age, so the strip counts as
	 * intact throughout.
	 */
	private static final int WHOLE = Integer.MAX_VALUE;

	private static final class Blade {
		final BossAttack attack;
		final Vec3 center;
		final double height, turn;
		final int color;
		final List<BossFx> plates = new ArrayList<>();
		final Set<UUID> struck = new HashSet<>();
		/**
		 * Per sector and strip: the age at which the strip is blocked (0 if it starts inside a
		 * block), plus the hit point and block, recorded only for blocks met mid-sweep.
		 */
		final int[][] stop = new int[6][SEGMENTS];
		final Vec3[][] impact = new Vec3[6][SEGMENTS];
		final BlockState[][] stone = new BlockState[6][SEGMENTS];
		/**
		 * age starts at -1 so the first tick after wait reaches zero runs at age 0 and launches.
		 */
		int age = -1, wait;

		Blade(BossAttack attack, Vec3 center, double height, double turn, int color, int wait) {
			this.attack = attack;
			this.center = center;
			this.height = height;
			this.turn = turn;
			this.color = color;
			this.wait = wait;
		}

		int travel() {
			return Math.max(10, attack.duration());
		}

		/**
		 * Circumradius grows linearly from START to the range (at least 2.2), then holds; range 8
		 * over 20 ticks gives 1.2 + 6.8 × 0.5 = 4.6 at tick 10.
		 */
		double radius(double tick) {
			return START + (Math.max(2.2, attack.range()) - START) * Math.min(1.0, tick / travel());
		}

		double angle(double tick) {
			return turn + Math.toRadians(attack.speed() * tick);
		}
	}

	private final BossCreature boss;
	private final List<Blade> blades = new ArrayList<>();

	public Halo(BossCreature boss) {
		this.boss = boss;
	}

	/**
	 * Telegraphs the cast every third tick with a particle hexagon at each blade height that grows as the windup runs out, plus corner runes and a sound every sixth tick.
	 */
	public void warn(ServerLevel level, BossAttack a, int tick) {
		if (tick % 3 != 0) {
			return;
		}
		Vec3 at = ground(level, boss);
		final int color = color();
		// t runs 0 to 1 over the windup, so the outline's apothem grows from 1.6 to 2.4 while
		// spinning 2 degrees per boss tick.
		double t = tick / (double) Math.max(1, a.windup()), r = 1.6 + t * 0.8, spin = Math.toRadians(boss.tickCount * 2.0);
		for (double rise : "both".equals(a.pattern()) ? new double[] { LOW, HIGH } : new double[] { high(a) ? HIGH : LOW }) {
			BossParticle chord = new BossParticle(BossParticle.Kind.MOTE, color, (float) (1.0 + t * 0.7));
			for (int sector = 0; sector < 6; sector++) {
				for (int s = 0; s < STEP; s++) {
					Vec3 p = edge(at, r, spin, sector, s / (double) STEP, rise);
					send(level, chord, p.x, p.y, p.z, 1, 0, 0, 0, 0);
				}
			}
		}
		if (tick % 6 == 0) {
			BossParticle centre = new BossParticle(BossParticle.Kind.RUNE, color, 1.4f);
			for (int p = 0; p < 6; p++) {
				// The extra sixth of a turn and the circumradius scaling put each rune on a corner
				// of the drawn hexagon.
				double a2 = spin + p * Math.PI / 3 + Math.PI / 6, pr = r / COS30;
				send(level, centre, at.x + Math.cos(a2) * pr, at.y + 0.05, at.z + Math.sin(a2) * pr, 1, 0, 0, 0, 0);
			}
			boss.playSound(ModSounds.of("act.boss.halo.warn"), 1.2f, high(a) ? 1.5f : 0.6f);
		}
	}

	public void cast(ServerLevel level, BossAttack a, @Nullable LivingEntity target) {
		Vec3 at = ground(level, boss);
		int color = color();
		// One sector's span is enough, since the hexagon repeats every 60 degrees.
		double turn = boss.getRandom().nextDouble() * Math.PI / 3;
		if ("both".equals(a.pattern())) {
			blades.add(new Blade(a, at, LOW, turn, color, 0));
			// The extra 30 degrees lines the upper blade's corners up with the lower blade's side
			// midpoints.
			blades.add(new Blade(a, at, HIGH, turn + Math.PI / 6, color, Math.max(8, a.delay())));
		} else {
			blades.add(new Blade(a, at, high(a) ? HIGH : LOW, turn, color, 0));
		}
	}

	public void tick(ServerLevel level) {
		if (blades.isEmpty()) {
			return;
		}
		// A blade runs sweep, shatter and trail through age travel() and is ended and removed on
		// the next tick.
		blades.removeIf(blade -> {
			if (blade.wait > 0) {
				blade.wait--;
				return false;
			}
			blade.age++;
			if (blade.age == 0) {
				launch(level, blade);
			}
			if (blade.age > blade.travel()) {
				end(blade);
				return true;
			}
			sweep(level, blade);
			shatter(level, blade);
			if (blade.age % PROBE_TICKS == 0) {
				trail(level, blade);
			}
			return false;
		});
	}

	/**
	 * Ends every blade, letting its plates expire.
	 */
	public void release() {
		for (Blade blade : blades) {
			end(blade);
		}
		blades.clear();
	}

	private static boolean high(BossAttack a) {
		return "high".equals(a.pattern());
	}

	private int color() {
		BossKind kind = boss.kind().boss();
		// Falls back to a fixed colour when the creature kind has no boss entry.
		return kind == null ? 0xBFF6FF : kind.phase(boss.phase()).color();
	}

	/**
	 * Spawns one display plate per strip, keyframed every STEP ticks along its sweep until the tick at which the probe found it blocked.
	 */
	private void launch(ServerLevel level, Blade blade) {
		String id = blade.attack.block(boss.phase());
		// A missing or unknown block id falls back to packed ice.
		BlockState block = id == null ? Blocks.PACKED_ICE.defaultBlockState()
				: BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).map(Block::defaultBlockState).orElse(Blocks.PACKED_ICE.defaultBlockState());
		Vec3 origin = blade.center.add(0, blade.height, 0);
		// Probing comes first because the stop ticks decide which plates exist and where their
		// keyframes end.
		probe(level, blade);
		for (int sector = 0; sector < 6; sector++) {
			for (int s = 0; s < SEGMENTS; s++) {
				int stop = blade.stop[sector][s];
				if (stop <= 0) {
					continue;
				}
				// A never-blocked strip is keyframed to travel() and kept four ticks past it; a
				// blocked one lasts two ticks past its stop.
				int end = Math.min(stop, blade.travel());
				BossFx fx = BossFx.spawn(level, origin, block, plate(blade, sector, s, 0), stop == WHOLE ? blade.travel() + 4 : end + 2);
				int first = 0;
				// Keyframes run STEP ticks apart, each from its start tick (at least 1) for the
				// gap to the next; end 10 gives poses at 4, 8, then a 2-tick leg to 10.
				for (int t = first + STEP; t < end; t += STEP) {
					fx.then(Math.max(1, first), plate(blade, sector, s, t), STEP);
					first = t;
				}
				fx.then(Math.max(1, first), plate(blade, sector, s, end), Math.max(1, end - first));
				blade.plates.add(fx);
			}
		}
		send(level, new BossParticle(BossParticle.Kind.RING, blade.color, 2.2f), origin.x, origin.y, origin.z, 1, 0, 0, 0, 0);
		Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, blade.color, 1.4f), origin.x, origin.y, origin.z, 24, 0.8, 0.1, 0.8, 0.25);
		level.playSound(null, origin.x, origin.y, origin.z, ModSounds.of("act.boss.halo"), boss.getSoundSource(), 1.6f, blade.height > 1 ? 1.2f : 0.6f);
		level.playSound(null, origin.x, origin.y, origin.z, ModSounds.layer(SoundEvents.TRIDENT_RIPTIDE_1), boss.getSoundSource(), 1.2f, blade.height > 1 ? 1.4f : 0.8f);
	}

	/**
	 * Transformation of one strip at the given tick, relative to the blade's origin.
	 */
	private static Transformation plate(Blade blade, int sector, int s, double tick) {
		// For a regular hexagon the circumradius r equals the side length; spoke points from the
		// centre to this sector's side midpoint.
		double r = blade.radius(tick), mid = r * COS30, spoke = blade.angle(tick) + sector * Math.PI / 3;
		// Bounds are measured along the side from its midpoint, so strip s covers s/4 to (s+1)/4
		// of it, end strips reaching past the corner; with r = 4, strip 0 spans -2.126 to -1.
		double lo = (s / (double) SEGMENTS - 0.5) * r - (s == 0 ? WIDTH * 0.3 : 0);
		double hi = ((s + 1) / (double) SEGMENTS - 0.5) * r + (s == SEGMENTS - 1 ? WIDTH * 0.3 : 0);
		float depth = (float) Math.max(0.02, hi - lo);
		double streamwise = (lo + hi) / 2;
		// This lays the plate's length along the side and its width along the spoke.
		Quaternionf left = new Quaternionf().rotateY((float) (Math.PI / 2 - spoke));
		// Scaling starts at a box corner, so shifting by minus half of each rotated extent centres
		// the box on place.
		Vector3f offset = new Vector3f(-depth / 2, (float) (-THICK / 2), -WIDTH / 2).rotate(left);
		// The apothem along the spoke plus the offset along the tangent (-sin, cos); y is 0
		// because the origin already sits at blade height.
		Vector3f place = new Vector3f(
				(float) (Math.cos(spoke) * mid - Math.sin(spoke) * streamwise),
				0,
				(float) (Math.sin(spoke) * mid + Math.cos(spoke) * streamwise));
		return new Transformation(place.add(offset), left, new Vector3f(depth, (float) THICK, WIDTH), null);
	}

	private static Vec3 point(Blade blade, int sector, double across, double tick) {
		double r = blade.radius(tick), spoke = blade.angle(tick) + sector * Math.PI / 3, mid = r * COS30, streamwise = (across - 0.5) * r;
		return new Vec3(blade.center.x + Math.cos(spoke) * mid - Math.sin(spoke) * streamwise, blade.center.y + blade.height, blade.center.z + Math.sin(spoke) * mid + Math.cos(spoke) * streamwise);
	}

	/**
	 * Finds for each strip the tick at which it first meets a block: 0 if it starts inside one, WHOLE if it never does.
	 */
	private void probe(ServerLevel level, Blade blade) {
		int last = blade.travel();
		// Aims for PROBE_SPACING between samples at the final radius; radius 8 gives ceil(8 / 4 /
		// 0.35) = 6.
		int samples = Math.max(2, (int) Math.ceil(blade.radius(last) / STEP / PROBE_SPACING));
		for (int sector = 0; sector < 6; sector++) {
			for (int s = 0; s < SEGMENTS; s++) {
				blade.stop[sector][s] = WHOLE;
				for (int i = 0; i <= samples && blade.stop[sector][s] == WHOLE; i++) {
					Vec3 point = point(blade, sector, (s + i / (double) samples) / SEGMENTS, 0);
					BlockPos at = BlockPos.containing(point);
					if (level.getBlockState(at).getCollisionShape(level, at).toAabbs().stream().anyMatch(box -> box.move(at).contains(point))) {
						blade.stop[sector][s] = 0;
						break;
					}
				}
				// Casts a straight ray per sample over each PROBE_TICKS window, the last clipped
				// to travel(); travel 11 ends with the window 10 to 11.
				for (int tip = PROBE_TICKS; tip < last + PROBE_TICKS && blade.stop[sector][s] == WHOLE; tip += PROBE_TICKS) {
					int end = Math.min(tip, last), begin = Math.max(0, tip - PROBE_TICKS);
					for (int i = 0; i <= samples; i++) {
						double across = (s + i / (double) samples) / SEGMENTS;
						Vec3 from = point(blade, sector, across, begin), to = point(blade, sector, across, end);
						BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
						if (hit.getType() != HitResult.Type.BLOCK) {
							continue;
						}
						// The hit fraction maps back to a tick in the window (30% into 4 to 6
						// gives 5); stop stays at least 1 so it never reads as starting inside a
						// block.
						double f = from.distanceTo(hit.getLocation()) / Math.max(1.0E-4, from.distanceTo(to));
						blade.stop[sector][s] = Math.max(1, begin + (int) Math.round(f * (end - begin)));
						blade.impact[sector][s] = hit.getLocation();
						blade.stone[sector][s] = level.getBlockState(hit.getBlockPos());
						break;
					}
				}
			}
		}
	}

	/**
	 * Whether the strip facing the given offset from the centre is still intact at the blade's current age.
	 */
	private static boolean whole(Blade blade, double alongX, double alongZ, double distance) {
		double blockSector = Math.PI / 3, sector = Math.atan2(alongZ, alongX) - blade.angle(blade.age);
		int s = Math.floorMod((int) Math.round(sector / blockSector), 6);
		// Distance times the angle left from that spoke gives the offset along the side, shifted
		// to 0 to 1 and clamped to a strip; radius 4, distance 3.5 at 10 degrees gives 0.652,
		// strip 2.
		int across = Math.max(0,
				Math.min(SEGMENTS - 1,
				(int) Math.floor((0.5 + distance * Math.sin(sector - Math.round(sector / blockSector) * blockSector) / Math.max(0.1, blade.radius(blade.age))) * SEGMENTS)));
		return blade.stop[s][across] > blade.age;
	}

	private void shatter(ServerLevel level, Blade blade) {
		boolean sparked = false;
		for (int sector = 0; sector < 6; sector++) {
			for (int s = 0; s < SEGMENTS; s++) {
				// Only strips blocked mid-sweep have an impact point, so ones starting inside
				// terrain never burst.
				if (blade.stop[sector][s] != blade.age || blade.impact[sector][s] == null) {
					continue;
				}
				Vec3 p = blade.impact[sector][s];
				BlockState stone = blade.stone[sector][s];
				if (stone != null && !stone.isAir()) {
					send(level, new BlockParticleOption(ParticleTypes.BLOCK, stone), p.x, p.y, p.z, 6, 0.15, 0.1, 0.15, 0.12);
				}
				Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, blade.color, 1.4f), p.x, p.y, p.z, 6, 0.2, 0.1, 0.2, 0.14);
				Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, blade.color, 1.2f), p.x, p.y, p.z, 3, 0.1, 0.1, 0.1, 0.08);
				// At most one shatter sound per blade per tick.
				if (!sparked) {
					sparked = true;
					level.playSound(null, p.x, p.y, p.z, ModSounds.of("act.boss.halo.shatter"), boss.getSoundSource(), 1.1f, 0.8f + boss.getRandom().nextFloat() * 0.3f);
				}
			}
		}
	}

	private static Vec3 edge(Vec3 center, double r, double turn, int sector, double across, double rise) {
		// r is the apothem and R the circumradius; the point interpolates straight between the
		// side's corners, 30 degrees either side of the spoke.
		double start = turn + sector * Math.PI / 3 - Math.PI / 6, end = start + Math.PI / 3, R = r / COS30;
		double x = Math.cos(start) * R + (Math.cos(end) - Math.cos(start)) * R * across;
		double z = Math.sin(start) * R + (Math.sin(end) - Math.sin(start)) * R * across;
		return new Vec3(center.x + x, center.y + rise, center.z + z);
	}

	/**
	 * Hits, once per blade, each foe at the blade's height that lies between the previous and the current edge distance where its strip is still intact.
	 */
	private void sweep(ServerLevel level, Blade blade) {
		// The band swept this tick runs from the previous tick's apothem to the current one.
		double inner = blade.radius(blade.age - 1) * COS30, outer = blade.radius(blade.age) * COS30, turn = blade.angle(blade.age);
		double bottom = blade.center.y + blade.height - THICK / 2, top = blade.center.y + blade.height + THICK / 2, reach = blade.radius(blade.age) + 2.0;
		AABB box = new AABB(blade.center.x - reach, bottom - 3, blade.center.z - reach, blade.center.x + reach, top + 3, blade.center.z + reach);
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, this::foe)) {
			// Skips foes this blade already hit and those not overlapping the plate slab by more
			// than 0.01.
			if (blade.struck.contains(entity.getUUID()) || entity.getBoundingBox().maxY <= bottom + 1.0E-2 || entity.getBoundingBox().minY >= top - 1.0E-2) {
				continue;
			}
			double dx = entity.getX() - blade.center.x, dz = entity.getZ() - blade.center.z, distance = Math.hypot(dx, dz);
			double theta = Math.atan2(dz, dx) - turn, sectorSize = Math.PI / 3;
			// along projects the offset onto the nearest sector's spoke; it must fall in the swept
			// band padded by the attack radius and half the foe's width.
			double along = distance * Math.cos(theta - Math.floor((theta + sectorSize / 2) / sectorSize) * sectorSize);
			double pad = blade.attack.radius() + entity.getBbWidth() * 0.5;
			if (along < inner - pad || along > outer + pad || !whole(blade, dx, dz, distance)) {
				continue;
			}
			blade.struck.add(entity.getUUID());
			hit(level, blade, entity, dx, dz, distance);
		}
	}

	private void hit(ServerLevel level, Blade blade, LivingEntity entity, double alongX, double alongZ, double distance) {
		double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * blade.attack.damage();
		Ability tag = blade.attack.effect();
		// The extra effect applies only when the hurt call reports success.
		if (entity.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage) && tag != null) {
			boss.strike(entity, EnumSet.of(tag));
		}
		// Pushes 0.55 horizontally away from the centre plus 0.25 up; a foe at the centre gets
		// only the lift.
		double kick = distance < 1.0E-3 ? 0 : 0.55 / distance;
		entity.setDeltaMovement(entity.getDeltaMovement().add(alongX * kick, 0.25, alongZ * kick));
		entity.needsSync = true;
		if (entity instanceof ServerPlayer player) {
			player.syncVelocity = true;
		}
		Ledge.hold(entity);
		Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, blade.color, 1.5f), entity.getX(), blade.center.y + blade.height, entity.getZ(), 10, 0.3, 0.15, 0.3, 0.12);
		Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, blade.color, 1.4f), entity.getX(), blade.center.y + blade.height, entity.getZ(), 5, 0.2, 0.1, 0.2, 0.08);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), ModSounds.of("act.boss.halo.hit"), boss.getSoundSource(), 0.9f, 1.3f);
	}

	/**
	 * Particles along the outer edge of every strip that is still intact.
	 */
	private void trail(ServerLevel level, Blade blade) {
		double r = blade.radius(blade.age), turn = blade.angle(blade.age);
		BossParticle tip = new BossParticle(BossParticle.Kind.WAVE, blade.color, 1.2f);
		// About one sample per 1.4 blocks, at least two; r = 5.6 gives 4, one per strip.
		int positions = Math.max(2, (int) Math.round(r / 1.4));
		for (int sector = 0; sector < 6; sector++) {
			for (int p = 0; p < positions; p++) {
				double across = (p + 0.5) / positions;
				if (blade.stop[sector][Math.min(SEGMENTS - 1, (int) (across * SEGMENTS))] <= blade.age) {
					continue;
				}
				Vec3 pos = edge(blade.center, r * COS30, turn, sector, across, blade.height);
				Sprays.burst(level, tip, pos.x, pos.y + 0.12, pos.z, 1, 0, 0, 0, 0);
			}
			if (blade.stop[sector][0] > blade.age) {
				Vec3 pos = edge(blade.center, r * COS30, turn, sector, 0, blade.height);
				Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, blade.color, 1.1f), pos.x, pos.y + 0.1, pos.z, 1, 0.05, 0.05, 0.05, 0.02);
			}
		}
	}

	private static void end(Blade blade) {
		for (BossFx fx : blade.plates) {
			if (!fx.isRemoved()) {
				// Each plate still present is left with one tick of life.
				fx.lifeLeft(1);
			}
		}
	}

	private boolean foe(LivingEntity entity) {
		// Spares the boss, dead or spectating entities, creative players, and hostile Creatures
		// whose kind shares the boss kind's world().
		return entity != boss && entity.isAlive() && !entity.isSpectator() && !(entity instanceof ServerPlayer player && player.isCreative())
				&& !(entity instanceof Creature creature && creature.kind().world().equals(boss.kind().world()) && creature.kind().hostile());
	}

	/**
	 * The floor under the boss, lowered to its target's floor when a living target in the same level within reach stands lower.
	 */
	static Vec3 ground(ServerLevel level, BossCreature boss) {
		Vec3 here = floor(level, boss.position());
		LivingEntity target = boss.getTarget();
		if (target != null && target.isAlive() && target.level() == level && target.distanceToSqr(boss) < REACH * REACH) {
			Vec3 below = floor(level, target.position());
			if (below.y < here.y) {
				return new Vec3(here.x, below.y, here.z);
			}
		}
		return here;
	}

	private static Vec3 floor(ServerLevel level, Vec3 from) {
		// Scans down at most 12 blocks for an empty cell above a colliding one and returns that
		// collider's top; feet at y 64.0 on a full block give 64.0, and no match returns the
		// input.
		BlockPos.MutableBlockPos at = BlockPos.containing(from.x, from.y + 0.5, from.z).mutable();
		for (int i = 0; i < 12; i++) {
			BlockPos under = at.below();
			BlockState stone = level.getBlockState(under);
			if (!stone.getCollisionShape(level, under).isEmpty() && level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
				return new Vec3(from.x, under.getY() + stone.getCollisionShape(level, under).max(Direction.Axis.Y), from.z);
			}
			at.move(0, -1, 0);
		}
		return from;
	}

	private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		for (ServerPlayer player : level.players()) {
			// Sends to each player within 64 blocks individually.
			if (player.distanceToSqr(x, y, z) <= 64 * 64) {
				level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
			}
		}
	}
}
