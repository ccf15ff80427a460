package me.welbevik.unbound.space.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.mixin.EntityAccessor;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.stellar.Magnetar;

import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Ship cannons: hitscan shots from the nose along the pilot's view. Firing
 * burns fuel and builds heat; overheating jams the guns for a while. Also
 * holds the shared ray, fuse and blast helpers the other weapons use.
 */
public final class ShipGuns {
	public static final String KIND = "cannon";

	public static final float RATE = 0.3f;
	public static final int FIRE = 60;
	public static final int COOL = 40;

	public static final int JAM = 40;
	public static final float SHOT_COST = 0.30f;

	/** The three states the combat byte's low two bits show on the cockpit. */
	public static final int IDLE = 0, FIRING = 1, JAMMED = 2;

	private static final double ASSIST = 0.021;
	private static final double ASSIST_MIN = 0.25;
	private static final double ASSIST_MAX = 1.6;

	private static final float ROCK_TOUGH = 4.0f;
	private static final float ROCK_YIELD = 0.30f;

	public static final String FIRED = "combat/fired";
	public static final String KILL = "combat/kill/";
	public static final String ROCK = "combat/rock";

	private static final ResourceKey<DamageType> PULSE = ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("ship_pulse"));

	/** What one kit's guns bite with — cached until the rack changes. */
	public record Mount(float[] damage, float range, int[] hard) {
		public int count() {
			return damage.length;
		}
	}

	private static final Mount NONE = new Mount(new float[0], 0.0f, new int[0]);

	/** Where a shot ended up. Exactly one of {@code entity} / {@code block}
	 *  (or neither = open space). */
	public record Impact(Vec3 point, double distance, @Nullable Entity entity, VoxelBody.@Nullable Hit cell, boolean block) {
		public boolean hit() {
			return entity != null || block;
		}
	}

	private static final class Gun {
		boolean wanted;
		float heat;
		int jam;
		float charge;
		int shots;
		boolean dry;
		/** The rack this mount was read from. */
		List<String> modules = List.of();
		Mount mount = NONE;
	}

	private static final Map<ShipEntity, Gun> GUNS = new WeakHashMap<>();
	/** Per-hull count of calm scans since the hunters left, so the hunter
	 *  count lingers for a few scans before it turns off. */
	private static final Map<ShipEntity, int[]> CALM = new WeakHashMap<>();

	/** Running {@code [progress, cell index]} per rock — damage adds up on
	 *  one cell, moving to another cell halves it, and a break resets it. */
	private static final Map<Entity, float[]> ROCKS = new WeakHashMap<>();
	private static final Map<ShipEntity, Gun> SEEN = new WeakHashMap<>();

	private ShipGuns() {
	}

	public static boolean weapon(ShipCatalog.@Nullable Module module) {
		return module != null && (module.kind().equals(KIND) || module.kind().equals("driver")
				|| module.kind().equals("torpedo") || module.kind().equals("lance") || module.kind().equals("flak"));
	}

	/** The socket road a module kind needs: lance and weave kinds take
	 *  "rift", flak takes "vent". Empty = any socket. */
	public static String road(String kind) {
		return kind.equals("lance") || WeaveRigs.kind(kind) ? "rift" : kind.equals("flak") ? "vent" : "";
	}

	/** A module only fits a socket on its road; a module without a road,
	 *  or a missing module, fits any socket. */
	public static boolean fits(ShipCatalog.@Nullable Module module, String socket) {
		String track = module == null ? "" : road(module.kind());
		return track.isEmpty() || track.equals(socket);
	}

	/** What one ship's rack shoots — folded from the kit once and cached
	 *  until the kit hands out a different module list. */
	public static Mount mount(ShipEntity ship) {
		List<String> rack = ship.kit().moduleIds();
		synchronized (SEEN) {
			Gun gun = SEEN.get(ship);
			if (gun == null) {
				gun = new Gun();
				SEEN.put(ship, gun);
			}
			// This compares list identity, not contents, so the cache only refreshes when the kit
			// hands out a new list instance. A list changed in place keeps the old mount.
			if (gun.modules != rack) {
				gun.modules = rack;
				gun.mount = mount(rack);
			}
			return gun.mount;
		}
	}

	private static Mount mount(List<String> rack) {
		int count = 0;
		float range = 0.0f;
		// Sized for nine cannons. A rack holding more than nine cannon modules would run past
		// these arrays.
		float[] bite = new float[9];
		int[] hard = new int[9];
		for (int slot = 0; slot < rack.size(); slot++) {
			String id = rack.get(slot);
			ShipCatalog.Module module = id.isEmpty() ? null : ShipCatalog.module(id);
			if (module == null || !module.kind().equals(KIND)) {
				// Only "cannon" modules count here; the other weapon kinds are left to other code,
				// so this list of kinds is wider than what this class fires.
				continue;
			}
			// Slots 7 and up map onto the ship's authored gun points, for example slot 8 to gun
			// point 1. Lower slots get -1 and fire from the beam emitter.
			hard[count] = slot >= 7 ? slot - 7 : -1;
			bite[count++] = module.value("damage", 3.0f);
			// Range is the longest of all cannons, and damage is kept per cannon. The defaults are
			// 3 damage and 96 blocks.
			range = Math.max(range, module.value("range", 96.0f));
		}
		return count == 0 ? NONE : new Mount(Arrays.copyOf(bite, count), range, Arrays.copyOf(hard, count));
	}

	public static int state(ShipEntity ship) {
		return ship.kit().combat() & 3;
	}

	/** Where a shot begins: the ship's interpolated position raised by its
	 *  effect pivot. */
	public static Vec3 aimFrom(ShipEntity ship, float alpha) {
		return ship.getPosition(alpha).add(0.0, ship.fxPivot(), 0.0);
	}

	/**
	 * One gun socket in world space: the ship definition's gun point at
	 * {@code slot} when it has one, otherwise the beam emitter pushed a
	 * little forward, turned by the ship's effect orientation.
	 */
	public static Vec3 hardpoint(ShipEntity ship, int slot, float alpha) {
		float pivot = ship.fxPivot();
		List<Vec3> points = ShipCatalog.guns(ship.base().id());
		Vector3f source;
		if (slot >= 0 && slot < points.size()) {
			Vec3 gun = points.get(slot);
			// Model pixels become blocks by dividing by 16, with y taken relative to the pivot so
			// the rotation turns about it and z flipped. For example (8, 24, 32) with pivot 1.0
			// gives (0.5, 0.5, -2.0).
			source = new Vector3f((float) gun.x / 16.0f, (float) gun.y / 16.0f - pivot,
					(float) -gun.z / 16.0f);
		} else {
			// No authored gun point: fire from the beam emitter, slightly ahead.
			Vec3 beam = ship.form().extras().beam();
			source = new Vector3f((float) beam.x / 16.0f, (float) beam.y / 16.0f - pivot,
					(float) (-beam.z + 6.0) / 16.0f);
		}
		ship.fxOrientation(alpha, new Quaternionf()).transform(source);
		return ship.getPosition(alpha).add(source.x, source.y + pivot, source.z);
	}

	/** Muzzle for cannon {@code shot} of {@code mounts}: its hardpoint if it
	 *  has one, otherwise the beam emitter, with alternate shots spread left
	 *  and right when there is more than one gun. */
	public static Vec3 barrel(ShipEntity ship, int shot, int mounts, float alpha) {
		float pivot = ship.fxPivot();
		Mount mount = mount(ship);
		// A shot index past the mount's cannons has no hardpoint.
		int slot = shot < mount.hard().length ? mount.hard()[shot] : -1;
		List<Vec3> rack = ShipCatalog.guns(ship.base().id());
		Vector3f offset;
		if (slot >= 0 && slot < rack.size()) {
			Vec3 gun = rack.get(slot);
			offset = new Vector3f((float) gun.x / 16.0f, (float) gun.y / 16.0f - pivot,
					(float) -gun.z / 16.0f);
		} else {
			// Only spread the barrels sideways when the ship has more than one gun.
			Vec3 beam = ship.form().extras().beam();
			float half = ship.form().width() * 16.0f;
			// Even shots go to +x and odd shots to -x, by at least 9 pixels. For example width 3
			// gives 48 * 0.36 = 17.28 pixels, about 1.08 blocks.
			float side = mounts < 2 ? 0.0f : (shot % 2 == 0 ? 1.0f : -1.0f) * Math.max(9.0f, half * 0.36f);
			offset = new Vector3f((float) (beam.x + side) / 16.0f, (float) beam.y / 16.0f - pivot,
					(float) (-beam.z + 6.0) / 16.0f);
		}
		ship.fxOrientation(alpha, new Quaternionf()).transform(offset);
		return ship.getPosition(alpha).add(offset.x, offset.y + pivot, offset.z);
	}

	/**
	 * Trace one shot and return the nearest thing it hits.
	 *
	 * <p>The block clip runs first and the entity sweep is capped to it. Each
	 * entity box is inflated a little with distance, so a near miss still
	 * counts as a hit.
	 */
	public static Impact trace(Level level, ShipEntity ship, Vec3 origin, Vec3 dir, double range, double time) {
		// The ray never reaches into unloaded chunks. Dir is taken as unit length, so every
		// distance here is in blocks.
		double fence = loaded(level, origin, dir, range);
		Vec3 end = origin.add(dir.scale(fence));
		double distance = fence;
		Entity hit = null;
		VoxelBody.Hit cell = null;
		boolean wall = false;
		// The block clip is skipped when the whole segment lies below the minimum build height or
		// at or above the maximum, since no blocks exist there.
		if (!(origin.y < level.getMinY() && end.y < level.getMinY()) && !(origin.y >= level.getMaxY() && end.y >= level.getMaxY())) {
			BlockHitResult block = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship));
			if (block.getType() == HitResult.Type.BLOCK) {
				distance = block.getLocation().distanceTo(origin);
				wall = true;
			}
		}
		// The sweep is capped at the wall distance and padded by 2.6 so that boxes beside the ray
		// are still collected.
		AABB sweep = new AABB(origin, origin.add(dir.scale(distance))).inflate(2.6);
		for (Entity entity : BigBodies.add(level, level.getEntities(ship, sweep, other -> target(ship, other)), sweep)) {
			if (entity instanceof VoxelBody body) {
				// Voxel bodies are tested at the rewound time, not their current pose.
				VoxelBody.Hit struck = body.trace(origin, dir, distance, time);
				if (struck != null && struck.distance() < distance) {
					distance = struck.distance();
					hit = entity;
					cell = struck;
					// The body is nearer than the wall, so the impact no longer counts as a block
					// hit.
					wall = false;
				}
			} else {
				AABB box = entity.getBoundingBox();
				// The grace grows with range and is clamped. Closer than about 11.9 blocks it is
				// 0.25, at 40 blocks it is 0.84, and past about 76 blocks it is 1.6.
				double grace = Mth.clamp(box.getCenter().distanceTo(origin) * ASSIST, ASSIST_MIN, ASSIST_MAX);
				Optional<Vec3> clip = box.inflate(grace).clip(origin, end);
				if (clip.isPresent()) {
					double at = clip.get().distanceTo(origin);
					if (at < distance) {
						distance = at;
						hit = entity;
						cell = null;
						wall = false;
					}
				}
			}
		}
		return new Impact(origin.add(dir.scale(distance)), distance, hit, cell, wall);
	}

	private static final int PIERCE = 6;

	/**
	 * Every body the shot passes through, nearest first and at most
	 * {@link #PIERCE} of them, followed by the end of the ray (no entity;
	 * {@code block} set when a wall stopped it).
	 */
	public static List<Impact> pierce(Level level, ShipEntity ship, Vec3 origin, Vec3 dir, double range, double time) {
		double fence = loaded(level, origin, dir, range);
		// Unlike trace, this clips blocks even when the ray lies wholly outside the build height.
		BlockHitResult block = level.clip(new ClipContext(origin, origin.add(dir.scale(fence)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship));
		boolean wall = block.getType() == HitResult.Type.BLOCK;
		if (wall) {
			fence = block.getLocation().distanceTo(origin);
		}
		Vec3 end = origin.add(dir.scale(fence));
		List<Impact> found = new ArrayList<>();
		AABB sweep = new AABB(origin, end).inflate(2.6);
		for (Entity entity : BigBodies.add(level, level.getEntities(ship, sweep, other -> target(ship, other)), sweep)) {
			if (entity instanceof VoxelBody body) {
				VoxelBody.Hit struck = body.trace(origin, dir, fence, time);
				if (struck != null) {
					found.add(new Impact(struck.point(), struck.distance(), entity, struck, false));
				}
				continue;
			}
			AABB box = entity.getBoundingBox();
			double grace = Mth.clamp(box.getCenter().distanceTo(origin) * ASSIST, ASSIST_MIN, ASSIST_MAX);
			Optional<Vec3> clip = box.inflate(grace).clip(origin, end);
			if (clip.isPresent()) {
				found.add(new Impact(clip.get(), clip.get().distanceTo(origin), entity, null, false));
			}
		}
		found.sort(Comparator.comparingDouble(Impact::distance));
		// Only the nearest PIERCE bodies are kept, after the sort.
		while (found.size() > PIERCE) {
			found.removeLast();
		}
		// The ray's end is always appended last, so the list is never empty and holds at most
		// PIERCE + 1 entries.
		found.add(new Impact(end, fence, null, null, wall));
		return found;
	}

	/**
	 * Where a shell bursts along the ray: at a wall, or where the ray first
	 * comes within a body's reach plus the radius, but never closer than 1.5
	 * blocks. Returns the burst point.
	 */
	public static Vec3 fuse(Level level, ShipEntity ship, Vec3 origin, Vec3 dir, double range, double radius, double time) {
		double fence = loaded(level, origin, dir, range);
		if (!(origin.y < level.getMinY() && origin.y + dir.y * fence < level.getMinY()) && !(origin.y >= level.getMaxY() && origin.y + dir.y * fence >= level.getMaxY())) {
			BlockHitResult block = level.clip(new ClipContext(origin, origin.add(dir.scale(fence)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship));
			if (block.getType() == HitResult.Type.BLOCK) {
				fence = block.getLocation().distanceTo(origin);
			}
		}
		Vec3 end = origin.add(dir.scale(fence));
		// The entity scan reaches past the burst radius so large bodies whose
		// centre lies outside it are still found.
		double fuse = fence;
		AABB sweep = new AABB(origin, end).inflate(radius + 4.0);
		for (Entity entity : BigBodies.add(level, level.getEntities(ship, sweep, other -> target(ship, other)), sweep)) {
			Vec3 core;
			double reach;
			if (entity instanceof VoxelBody body) {
				// Voxel bodies use their middle at the given time and a reduced reach.
				core = body.middle(time);
				reach = body.reach() * 0.55;
			} else {
				core = entity.getBoundingBox().getCenter();
				reach = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.5;
			}
			// This is the body centre's distance along the ray.
			double at = core.subtract(origin).dot(dir);
			// Bodies behind the muzzle, or beyond the wall by more than their reach, cannot set
			// the fuse.
			if (at < 0.0 || at > fence + reach) {
				continue;
			}
			double wide = origin.add(dir.scale(at)).distanceTo(core);
			if (wide > reach + radius) {
				continue;
			}
			// When the ray passes inside the body's reach, the shell bursts where the ray enters
			// that sphere. For example at = 20, reach = 5 and wide = 3 give 20 - 4 = 16. Otherwise
			// it bursts at the closest approach.
			fuse = Math.min(fuse, Math.max(1.5, wide < reach ? at - Math.sqrt(reach * reach - wide * wide) : at));
		}
		return origin.add(dir.scale(fuse));
	}

	/**
	 * Detonate a warhead: every target within the radius of the burst takes
	 * the full damage as a blast hit. Returns how many targets were struck.
	 */
	public static int blast(ServerLevel level, ShipEntity ship, ServerPlayer pilot, Vec3 burst, double radius, float dent, double time) {
		// The extra 8 blocks catch large bodies whose centre lies outside the radius.
		AABB sweep = new AABB(burst, burst).inflate(radius + 8.0);
		int caught = 0;
		for (Entity entity : BigBodies.add(level, level.getEntities(ship, sweep, other -> target(ship, other)), sweep)) {
			double at;
			Vec3 contact;
			if (entity instanceof RaiderEntity raider) {
				// Raiders are hit where a ray from the burst towards their
				// middle meets the hull.
				Vec3 to = raider.middle(time);
				double reach = to.distanceTo(burst);
				// This is a coarse pre-check on distance to the raider's middle minus its reach.
				if (reach - raider.reach() > radius) {
					continue;
				}
				// Dividing by the distance turns the offset into a unit direction. A burst within
				// 0.001 of the middle skips the trace, which avoids dividing by zero.
				VoxelBody.Hit voxel = reach < 1.0e-3 ? null : raider.trace(burst, to.subtract(burst).scale(1.0 / reach), reach + 1.0, time);
				// When no hull is hit, a burst inside half the reach counts as contact and
				// anything else gets MAX_VALUE, which the radius check then drops.
				at = voxel == null ? reach < raider.reach() * 0.5 ? 0.0 : Double.MAX_VALUE : voxel.distance();
				contact = voxel == null ? to : voxel.point();
			} else if (entity instanceof VoxelBody) {
				// Other voxel bodies take no blast damage.
				continue;
			} else {
				AABB box = entity.getBoundingBox();
				// This is the nearest point of the box to the burst, so a burst inside the box
				// gives distance 0.
				contact = new Vec3(Mth.clamp(burst.x, box.minX, box.maxX), Mth.clamp(burst.y, box.minY, box.maxY),
						Mth.clamp(burst.z, box.minZ, box.maxZ));
				at = contact.distanceTo(burst);
			}
			if (at > radius) {
				continue;
			}
			// Damage does not fall off with distance. Every target caught takes the full dent with
			// airbrake set.
			strike(level, ship, pilot, new Impact(contact, at, entity, null, false), dent, true, false);
			caught++;
		}
		return caught;
	}

	/** Whether an entity can be shot: alive, not a spectator, not riding
	 *  this ship, not a dropped item, and living, voxel or pickable. */
	private static boolean target(ShipEntity ship, Entity entity) {
		// The root-vehicle test excludes the pilot and anyone else riding this ship.
		return entity.isAlive() && !entity.isSpectator() && entity.getRootVehicle() != ship && !(entity instanceof ItemEntity)
				&& (entity instanceof LivingEntity || entity instanceof VoxelBody || entity.isPickable());
	}

	/** How far along the ray the chunks are loaded, sampled every
	 *  {@code SAMPLE} blocks; the shot stops one step short of the first
	 *  unloaded chunk. */
	private static final int SAMPLE = 12;

	private static double loaded(Level level, Vec3 origin, Vec3 dir, double range) {
		double step = 0.0;
		// The bound runs one sample past range so the final point, clamped to range, is also
		// checked. For example range 30 samples 0, 12, 24 and 30.
		while (step < range + SAMPLE) {
			double at = Math.min(step, range);
			int cx = SectionPos.blockToSectionCoord(origin.x + dir.x * at);
			int cz = SectionPos.blockToSectionCoord(origin.z + dir.z * at);
			if (level.getChunkSource().getChunkNow(cx, cz) == null) {
				// If the chunk at 24 is unloaded this returns 12. An unloaded chunk at the muzzle
				// gives 0.
				return Math.max(0.0, at - SAMPLE);
			}
			step += SAMPLE;
		}
		return range;
	}

	public static void receive(ServerPlayer player, boolean now) {
		if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) {
			return;
		}
		// A jamming magnetar field turns a pull of the trigger into a release.
		if (now && Magnetar.jams(player, ship, "weapons")) now = false;
		// The arsenal sees every trigger change, even on ships without cannons.
		ShipArsenal.trigger(ship, now);
		Gun gun = GUNS.get(ship);
		if (gun == null) {
			// A release, or a press on a ship with no cannons, never creates gun state.
			if (!now || mount(ship).count() == 0) {
				return;
			}
			gun = new Gun();
			GUNS.put(ship, gun);
		}
		gun.wanted = now;
	}

	public static void tick(ServerLevel level, ShipEntity ship, @Nullable Player pilot) {
		ShipKit kit = ship.kit();

		// The arsenal ticks on its own, whether or not the guns are in use.
		ShipArsenal.tick(level, ship, pilot);

		// Bits 2-5 of the combat byte hold the hunter count: rescanned once a
		// second while piloted, held for a few calm scans after the hunters
		// leave, and cleared when the seat is empty.
		if (pilot != null && ship.tickCount % 20 == 7 || pilot == null && (kit.combat() & 0x3f) != 0) {
			int hunters = pilot == null ? 0 : Combat.hunters(level, ship);
			int quota = kit.combat() >> 2 & 15;
			if (hunters == 0 && quota > 0 && pilot != null) {
				// Up to four calm scans keep the last count. The fifth scan drops it to 0 and
				// forgets the counter.
				if (++CALM.computeIfAbsent(ship, key -> new int[1])[0] <= 4) {
					hunters = quota;
				} else {
					CALM.remove(ship);
				}
			} else if (!CALM.isEmpty()) {
				CALM.remove(ship);
			}
			// The count is capped at 15 to fit the four bits.
			kit.setCombat(kit.combat() & ~(15 << 2) | Math.min(15, hunters) << 2);
		}

		// The combat state bits are left as they are. The tick that removed the gun state already
		// wrote IDLE.
		Gun gun = GUNS.get(ship);
		if (gun == null) {
			return;
		}
		if (pilot == null) {
			gun.wanted = false;
		}
		Mount mount = mount(ship);

		boolean firing = gun.wanted && pilot instanceof ServerPlayer && mount.count() > 0 && ShipUpkeep.flies(ship) && !ship.landed() && !ship.jumping();
		int state = IDLE;
		if (gun.jam > 0) {
			gun.jam--;
			// A jam lasts JAM ticks and cools 0.025 per tick, so 40 ticks take heat from 1.0 back
			// to 0.
			gun.heat = Math.max(0.0f, gun.heat - 0.025f);
			state = gun.jam > 0 ? JAMMED : IDLE;
		} else if (firing) {
			float drain = SHOT_COST * ship.form().extras().boostCost();
			// Each cannon adds 0.3 charge per tick, so one cannon fires 3 shots in 10 ticks. Heat,
			// unlike charge, does not depend on the cannon count, and jams after FIRE ticks of
			// firing.
			gun.charge += SHOT_COST * mount.count();
			gun.heat += 1.0f / FIRE;
			state = FIRING;
			Impact resolved = null;
			while (gun.charge >= 1.0f) {
				gun.charge -= 1.0f;
				// Without fuel for one shot the guns stop and the trigger is dropped. A drain of 0
				// costs nothing.
				if (drain > 0.0f && kit.fuel() < drain) {
					gun.dry = true;
					gun.wanted = false;
					state = IDLE;
					break;
				}
				kit.setFuel(kit.fuel() - drain);
				// One trace per tick is shared by every shot fired that tick.
				if (resolved == null) {
					// Trace along the pilot's view, rewound by one tick plus
					// the pilot's latency, at most 6 ticks.
					Vec3 nose = aimFrom(ship, 1.0f);
					// Latency is in milliseconds and 50 ms is one tick. For example 150 ms rewinds
					// 4 ticks, and 300 ms is capped at 6.
					double then = level.getGameTime() - Math.min(6.0, 1.0 + ((ServerPlayer) pilot).connection.latency() / 50.0);
					resolved = trace(level, ship, nose, pilot.getViewVector(1.0f), mount.range(), then);
				}
				// Damage cycles through the cannons in turn by shot count.
				strike(level, ship, (ServerPlayer) pilot, resolved, mount.damage()[gun.shots % mount.count()]);
				if (gun.shots++ == 0) {
					ProgressManager.grant((ServerPlayer) pilot, FIRED);
				}
			}
			if (gun.heat >= 1.0f) {
				gun.heat = 1.0f;
				gun.jam = JAM;
				state = JAMMED;
				level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.ship.gun.jam"), SoundSource.NEUTRAL, 0.7f, 1.5f);
			}
		} else {
			gun.heat = Math.max(0.0f, gun.heat - 0.025f);
			// Leftover charge is kept but capped below one shot, so shots cannot be banked.
			gun.charge = Math.min(gun.charge, 0.99f);
			if (!gun.wanted) {
				gun.dry = false;
				if (gun.heat <= 0.0f) {
					// Gun state is dropped only once the trigger is up and heat is zero. That
					// resets shots and makes heat() read 0.
					GUNS.remove(ship);
				}
			}
		}
		kit.setCombat(kit.combat() & ~3 | state);
	}

	/** Resolve one impact — the direct shot OR a blast-radius rider. */
	static void strike(ServerLevel level, ShipEntity ship, ServerPlayer pilot, Impact hit, float damage) {
		strike(level, ship, pilot, hit, damage, false);
	}

	/** @param airbrake set for blast hits; handed on to a raider's brain. */
	static void strike(ServerLevel level, ShipEntity ship, ServerPlayer pilot, Impact hit, float damage, boolean airbrake) {
		strike(level, ship, pilot, hit, damage, airbrake, false);
	}

	/** @param muffled handed on to a raider's brain alongside {@code airbrake}. */
	static void strike(ServerLevel level, ShipEntity ship, ServerPlayer pilot, Impact hit, float damage, boolean airbrake, boolean muffled) {
		Entity target = hit.entity();
		if (target == null || !target.isAlive()) {
			return;
		}
		if (target instanceof ShipTarget built) {
			built.shipHit(level, ship, pilot, damage, hit.point());
			return;
		}

		if (target instanceof DriftRock rock && hit.cell() != null) {
			chip(level, rock, hit.cell(), pilot, damage);
			return;
		}
		if (target instanceof RaiderEntity raider) {
			raider.brain().shot(level, pilot, ship, damage, hit.point(), airbrake, muffled);
			return;
		}
		if (target instanceof VoxelBody || target instanceof ShipEntity) {
			return;
		}

		// Bosses ignore ship guns.
		if (target instanceof BossCreature || target instanceof WitherBoss
				|| target instanceof EnderDragon || target instanceof EnderDragonPart)
			return;

		Holder<DamageType> pulse = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PULSE);
		DamageSource source = new DamageSource(pulse, ship, pilot);
		if (target instanceof LivingEntity living) {
			// Clear the hurt cooldown so every shot lands.
			((EntityAccessor) living).unbound$setInvulnerableTime(0);
			// The kill is credited only when this hit landed and left the target dead.
			if (living.hurtServer(level, source, damage) && !living.isAlive()) {
				ProgressManager.grant(pilot, KILL + BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()).getPath());
				// A burst in the ship's engine colour where it died.
				Vec3 p = living.position().add(0.0, living.getBbHeight() * 0.5, 0.0);
				// The mask keeps the RGB of the engine colour and drops the top byte.
				int hull = ship.form().engine() & 0xffffff;
				level.sendParticles(new BossParticle(BossParticle.Kind.RING, hull, 2.2f), p.x, p.y, p.z, 1, 0, 0, 0, 0);
				level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.1f), p.x, p.y, p.z, 14, 0.3, 0.3, 0.3, 0.35);
				level.playSound(null, p.x, p.y, p.z, ModSounds.of("act.ship.gun.hit"), SoundSource.NEUTRAL, 1.6f, 0.75f);
			}
		} else {
			target.hurtServer(level, source, damage);
		}
	}

	// ---- rocks --------------------------------------------------------------

	private static void chip(ServerLevel level, DriftRock rock, VoxelBody.Hit at, ServerPlayer pilot, float damage) {
		float[] read = ROCKS.computeIfAbsent(rock, key -> new float[2]);
		// Moving to a different cell halves the progress built up so far.
		int cell = (at.y() * rock.sizeZ() + at.z()) * rock.sizeX() + at.x();
		if ((int) read[1] != cell) {
			read[1] = cell;
			read[0] *= 0.5f;
		}
		read[0] += damage;
		float need = rock.stuff(at.x(), at.y(), at.z()).getBlock().defaultDestroyTime();
		// A break needs max(4, hardness * 4) damage. For example hardness 3 needs 12, and any
		// hardness below 1 needs 4.
		if (read[0] < Math.max(ROCK_TOUGH, need * ROCK_TOUGH)) {
			return;
		}
		read[0] = 0.0f;
		// There is a 30% chance of the big break.
		boolean big = level.getRandom().nextFloat() < ROCK_YIELD;
		rock.blast(level, at.x(), at.y(), at.z(), pilot, big);
		ProgressManager.grant(pilot, ROCK);
	}

	public static float heat(ShipEntity ship) {
		Gun gun = GUNS.get(ship);
		return gun == null ? 0.0f : gun.heat;
	}

	/** Shots this ship has put away since its guns last came quiet. */
	public static int shots(ShipEntity ship) {
		Gun gun = GUNS.get(ship);
		return gun == null ? 0 : gun.shots;
	}
}
