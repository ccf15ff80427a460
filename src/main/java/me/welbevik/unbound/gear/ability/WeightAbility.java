/*
 * Marks a target spot, and optionally more spots around it, as crushing columns. cast finds the
 * aim spot, places count-1 extra spots on a ring, then creates a Grief for each spot and queues
 * its tick once for every delay from 0 to warn+hold. A Grief first shows warning marks, then
 * presses foes in its column on every call. The final call also crushes them, using the airborne
 * set that press fills and crush reads.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Marks one or more spots on the ground. After a warning phase, foes inside each column are pressed
// down and slowed every tick; when the duration ends they are crushed, harder for those that were
// seen airborne inside the column.
public final class WeightAbility implements Ability {
	@Override
	public boolean cast(Cast cast) {
		Params p = cast.params();
		ServerLevel level = cast.level();
		Vec3 aim = aim(cast, p.number("reach", 20.0));
		// With no ground or entity to aim at, the cast fails.
		if (aim == null) return false;
		int count = Math.max(1, p.whole("count", 1));
		double ring = p.number("ring", 4.0);
		List<Vec3> griefs = new ArrayList<>();
		griefs.add(aim);
		double turn = level.getRandom().nextDouble() * Math.PI * 2;
		for (int i = 1; i < count; i++) {
			// Extra spots are spread evenly from a random start angle; count 4 gives three spots
			// 120° apart. The division by count-1 is only reached when count ≥ 2.
			double ang = turn + 2 * Math.PI * (i - 1) / (count - 1);
			Vec3 r = cast.ground(aim.x + Math.cos(ang) * ring, aim.y + 0.5, aim.z + Math.sin(ang) * ring, 2, 4);
			if (r != null) griefs.add(r); // spots without ground are skipped
		}
		int warn = Math.max(4, p.whole("warn", 12));
		int hold = Math.max(10, p.whole("duration", 60));
		for (Vec3 ground : griefs) {
			Grief g = new Grief(cast, ground);
			// Each Grief gets warn+hold+1 calls; tick is copied into a final local so each lambda
			// keeps its own value.
			for (int t = 0; t <= warn + hold; t++) { int tick = t; GearTasks.later(level, t, () -> g.tick(tick, warn, hold)); }
		}
		GearFx.sound(level, cast.player().position(), ModSounds.of("act.gear.weight"), 1.2f, 0.6f);
		GearFx.sound(level, aim, "minecraft:entity.warden.sonic_charge", 0.7f, 1.4f);
		GearFx.sound(level, aim, p.text("sound", ""), 1f, 1.0f);
		return true;
	}

	// The ground under the target if there is one, otherwise the ground at the block being looked at.
	private static Vec3 aim(Cast cast, double reach) {
		LivingEntity live = cast.target() != null ? cast.target() : cast.aimed(reach);
		if (live != null) {
			// Searches down as far as the column height plus 2, so a target high in the air can
			// still be marked below.
			Vec3 feet = cast.ground(live.getX(), live.getY() + 0.5, live.getZ(), 1,
				(int) Math.ceil(cast.params().number("height", 10.0)) + 2);
			return feet != null ? feet : live.position();
		}
		ServerPlayer me = cast.player();
		Vec3 from = me.getEyePosition();
		BlockHitResult hit = cast.level().clip(new ClipContext(from, from.add(me.getLookAngle().scale(reach)),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, me));
		if (hit.getType() == HitResult.Type.MISS) return null;
		// Backs off 0.2 along the look so the ground search starts outside the block face that was
		// hit.
		Vec3 in = hit.getLocation().subtract(me.getLookAngle().scale(0.2));
		return cast.ground(in.x, in.y + 0.5, in.z, 1, 6);
	}

	private static final class Grief {
		private final Cast cast;
		private final Vec3 at;
		private final Set<UUID> aloft = new HashSet<>(); // foes seen airborne inside the column

		private Grief(Cast cast, Vec3 at) { this.cast = cast; this.at = at; }

		private void tick(int t, int warn, int hold) {
			ServerLevel level = cast.level();
			ServerPlayer me = cast.player();
			Params p = cast.params();
			int color = cast.color(0xB088F0);
			String silk = cast.particle("tear");
			double radius = p.number("radius", 2.6);
			// During the warning only, every second call draws the marks; no foe is touched yet.
			if (t < warn) {
				if (t % 2 == 0) {
					GearFx.ring(level, at, radius, "mote", color, 1.0f, Math.max(12, (int) (radius * 9)));
					// warning marks on the ground before the field becomes active
					GearFx.burst(level, at.add(0, 0.06, 0), "rune", color, 1.0f, 1, radius * 0.35, 0.0);
				}
				return;
			}
			if (t % 3 == 0) {
				// a spinning ring of particles overhead, plus a cluster above the centre
				int pillars = Math.max(8, (int) (radius * 5));
				double spin = t * 0.21;
				for (int i = 0; i < pillars; i++) {
					double a = spin + 2 * Math.PI * i / pillars;
					level.sendParticles(GearFx.particle(silk, color, 1.0f),
						at.x + Math.cos(a) * radius, at.y + 3.2 + level.getRandom().nextDouble(), at.z + Math.sin(a) * radius,
						1, 0.0, 0.0, 0.0, 0.0);
				}
				level.sendParticles(GearFx.particle(silk, color, 0.9f),
					at.x, at.y + 3.6, at.z, 3, radius * 0.45, 0.3, radius * 0.45, 0.0);
				GearFx.ring(level, at, radius, "mote", color, 0.9f, Math.max(12, (int) (radius * 7)));
			}
			if (t == warn) { // warning over: the field becomes active
				GearFx.burst(level, at.add(0, 0.15, 0), "ring", color, (float) radius * 0.8f, 1, 0.0, 0.0);
				GearFx.sound(level, at, ModSounds.layer(SoundEvents.BELL_RESONATE), 1f, 0.5f);
			}
			// If the caster is dead or on another level, the visuals go on but nobody is pressed
			// or crushed.
			if (!me.isAlive() || me.level() != level) return;
			// The last scheduled call both presses and crushes.
			boolean slam = t == warn + hold;
			for (LivingEntity e : inside(radius)) {
				press(e, t);
				if (slam) crush(e);
			}
			if (slam) {
				GearFx.burst(level, at.add(0, 0.5, 0), "sliver", color, 1.2f, 24, radius * 0.4, 0.15);
				GearFx.burst(level, at.add(0, 0.15, 0), "ring", color, (float) radius, 1, 0.0, 0.0);
				// impact dust spreading over the ground
				GearFx.burst(level, at.add(0, 0.1, 0), "splash", color, 1.2f, 8, radius * 0.4, 0.0);
				GearFx.crumbs(level, at, 30, radius * 0.45);
				GearFx.sound(level, at, ModSounds.of("act.gear.weight.drop"), 1.2f, 0.6f);
				GearFx.sound(level, at, ModSounds.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY), 1.0f, 0.6f);
			}
		}

		private List<LivingEntity> inside(double radius) {
			double height = cast.params().number("height", 10.0);
			AABB column = new AABB(at.x - radius, at.y - 1, at.z - radius, at.x + radius, at.y + height, at.z + radius);
			return Strike.foes(cast.level(), cast.player(), column).stream()
				.filter(e -> Math.hypot(e.getX() - at.x, e.getZ() - at.z) <= radius + e.getBbWidth() * 0.4).toList();
		}

		// Pushes the foe down and dampens horizontal motion; airborne foes are pulled down harder.
		private void press(LivingEntity e, int t) {
			Params p = cast.params();
			double rise = p.number("pull", 0.35);
			Vec3 move = e.getDeltaMovement();
			// Airborne means off the ground and more than 0.6 above the spot; one such sighting
			// marks the foe for the heavier crush.
			boolean flying = !e.onGround() && e.getY() > at.y + 0.6;
			if (flying) aloft.add(e.getUUID());
			double drop = flying ? rise : rise * 0.3;
			// With pull 0.35, an airborne foe gets 0.35 extra downward speed per call and a
			// grounded one 0.105. Upward motion is cancelled and horizontal motion is cut to 60%.
			e.setDeltaMovement(move.x * 0.6, Math.min(move.y, 0) - drop, move.z * 0.6);
			// Keeps the forced descent from adding to fall distance.
			e.resetFallDistance();
			// Flags the changed velocity for syncing to clients, which players need in order to
			// feel the push.
			if (e instanceof Player pl) pl.syncVelocity = true;
			e.needsSync = true;
			if (t % 10 == 0) {
				// Slowness lasts 15 ticks but is renewed every 10, so it stays on while the foe
				// remains inside.
				e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, p.whole("slow_level", 2)), cast.player());
				cast.afflict(e);
			}
			if (flying && t % 2 == 0)
				GearFx.burst(cast.level(), e.position().add(0, e.getBbHeight() + 0.2, 0), cast.particle("tear"),
					cast.color(0xB088F0), 1.0f, 2, e.getBbWidth() * 0.4, 0.0);
		}

		private void crush(LivingEntity e) {
			Params p = cast.params();
			float damage = p.decimal("damage", 6.0f);
			// Damage 6 with flyer 1.5 gives 9 to any foe seen airborne during this Grief's
			// lifetime.
			float fell = aloft.contains(e.getUUID()) ? p.decimal("flyer", 1.5f) : 1.0f;
			cast.hurt(e, damage * fell);
			GearFx.burst(cast.level(), e.position().add(0, e.getBbHeight() * 0.5, 0), "sliver",
				cast.color(0xB088F0), 1.1f, 8, 0.3, 0.08);
		}
	}
}
