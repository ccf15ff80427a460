package me.welbevik.unbound.gear.ability;

import java.util.Optional;

import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.mixin.EntityAccessor;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Twin — a charged bow shot mirrored across a plane through the aimed point. While the real
 * arrow flies toward that plane, a twin arrow emerges at its reflection, flying the mirrored
 * course. When the real arrow and the twin both hit the same foe within a few ticks, a chord
 * strikes it for extra damage and may slow it.
 */
public final class TwinAbility implements Ability, Charged {

    /** Draw time in ticks for a full charge, at least 4. */
    @Override
    public int draw(Params params) {
        // A full charge takes 22 ticks by default, and any configured value below 4 is raised to
        // 4.
        return Math.max(4, params.whole("draw", 22));
    }

    /** Ready in creative or with ammunition at hand. */
    @Override
    public boolean ready(Player player, ItemStack weapon) {
        // Creative players can fire without ammunition; everyone else needs a stack from
        // Abilities.ammo.
        return player.hasInfiniteMaterials() || !Abilities.ammo(player).isEmpty();
    }

    /** Longest a pair stays live, in ticks. */
    private static final int LONGEST = 120;

    /** Drives one shot and its twin, tick by tick. */
    private static final class Pair {

        /** Cast context: level, wielder, params and tints. */
        private final Ability.Cast cast;

        /** Source — the real arrow shot by the bow. */
        private final AbstractArrow arrow;

        /** Pivot point of the mirror plane. */
        private final Vec3 mirror;

        /** Unit normal of the mirror plane. */
        private final Vec3 normal;

        /** Damage share every hit is scaled by. */
        private final double share;

        /** Tints of the source (gold) and the twin (pale). */
        private final int gold;
        private final int pale;

        /** The mirrored arrow; null until it emerges. */
        private @Nullable AbstractArrow twin;

        /** Set once the twin is finished with, whether or not it ever emerged. */
        private boolean twinDone;

        /** Foe the twin hit and the tick it did, for pairing with the source's hit. */
        private @Nullable LivingEntity twinHit;
        private int twinHitAge;

        /** Foe the twin hit, whose damage is dealt on the following tick. */
        private @Nullable LivingEntity owed;

        /** Twin's last tick position, for its own motion check. */
        private Vec3 twinLast = Vec3.ZERO;

        /** Source's last known position and speed. */
        private Vec3 last;
        private double speed;

        /** Ticks since the shot. */
        private int age;

        /** Tick the source was removed (-1 before). */
        private int struck = -1;

        /** Living entity nearest the point where the source ended. */
        private @Nullable LivingEntity victim;

        private Pair(Ability.Cast cast, AbstractArrow arrow, Vec3 mirror, Vec3 normal,
                     double share, int gold, int pale) {
            this.cast = cast;
            this.arrow = arrow;
            this.mirror = mirror;
            this.normal = normal;
            this.share = share;
            this.gold = gold;
            this.pale = pale;
            this.last = arrow.position();
            this.speed = arrow.getDeltaMovement().length();
        }

        private Vec3 reflect(Vec3 point) {
            // Moves the point through the plane to the same distance on the far side. For example,
            // with the pivot at the origin and the normal (1,0,0), the point (3,0,0) maps to
            // (-3,0,0). The normal must be unit length for this to hold.
            return point.subtract(normal.scale(2.0 * point.subtract(mirror).dot(normal)));
        }

        /** One flight frame for the source and the twin. */
        private void tick() {
            ServerLevel world = cast.level();
            ServerPlayer player = cast.player();
            Params params = cast.params();
            // The age is raised before the check, so a pair runs at most LONGEST ticks. It also
            // ends at once if the wielder dies or changes level.
            if (++age > LONGEST || !player.isAlive() || player.level() != world) {
                dissolve();
                return;
            }
            // damage for a twin hit on the previous tick
            LivingEntity owed = this.owed;
            if (owed != null) {
                this.owed = null;
                land(world, player, owed);
            }
            Vec3 pos = arrow.position();
            // On its first tick the source counts as moving even if it has not moved yet. After
            // that, moving means going more than 0.01 blocks in a tick, the square root of 0.0001.
            boolean moving = !arrow.isRemoved()
                    && (age < 2 || pos.distanceToSqr(last) > 0.0001);
            if (moving) {
                speed = arrow.getDeltaMovement().length();
                open(world, pos);
                part(world, arrow);
                // Sparks are drawn only beyond 4 blocks from the eyes, since 16 is the square of
                // that distance.
                if (pos.distanceToSqr(player.getEyePosition()) > 16) {
                    GearFx.burst(world, pos, "spark", gold, 0.7F, 1, 0.02, 0.0);
                }
            } else if (struck < 0 && arrow.isRemoved()) {
                // the source just ended: blame whatever stands nearest
                struck = age;
                victim = near(world, player, pos);
                // The twin has already hit this foe, no more than 6 ticks earlier, so the two hits
                // pair into a chord.
                if (victim != null && victim == twinHit && age - twinHitAge <= 6) {
                    chord(world, player, victim);
                }
            }
            last = pos;
            // Once the twin is done, the pair keeps ticking only while the source still flies. If
            // neither the source nor the twin is active, it stops rescheduling.
            if (twinDone) {
                if (moving) {
                    GearTasks.later(world, 1, this::tick);
                }
                return;
            }
            if (this.twin == null) {
                // The source can only end here on the tick it was removed, so struck equals age
                // when pointBlank runs. That makes land always chord.
                if (!moving) {
                    // the source ended before the twin emerged
                    twinDone = true;
                    if (this.victim != null) {
                        pointBlank(world, player, this.victim);
                    }
                    return;
                }
                // This is the signed distance from the source ahead to the plane. With the default
                // span of 14, the twin emerges when the plane lies between 0.3 and 14 blocks ahead
                // and a 0.6 block cube at the reflected point is free. A source 10 blocks short of
                // the plane puts its twin 10 blocks past it.
                double depth = mirror.subtract(pos).dot(normal);
                if (depth <= params.number("span", 14.0)
                        && depth > 0.3
                        && world.noCollision(new AABB(pos = reflect(pos),
                        pos).inflate(0.3))
                ) {
                    emerge(world, player, pos);
                }
                GearTasks.later(world, 1, this::tick);
                return;
            }
            AbstractArrow twin = this.twin;
            Vec3 twinPos = twin.position();
            boolean twinMoving = !twin.isRemoved()
                    && twinPos.distanceToSqr(this.twinLast) > 0.0001;
            this.twinLast = twinPos;
            // The twin is checked for hits only while it moves. This keeps a discarded or stalled
            // twin from hitting.
            LivingEntity hit = twinMoving ? ahead(world, player, twin) : null;
            if (hit != null) {
                twinHit = hit;
                twinHitAge = age;
                // The twin is discarded now, but its damage waits one tick in owed. twinDone keeps
                // this block from running again.
                this.owed = hit;
                twinDone = true;
                Vec3 spot = hit.position().add(0.0, hit.getBbHeight() * 0.55, 0.0)
                        .add(normal.scale(hit.getBbWidth() * 0.5));
                GearFx.burst(world, spot, "spark", pale, 1.0F, 10, 0.2, 0.14);
                GearFx.burst(world, spot, "glint", pale, 0.8F, 4, 0.2, 0.05);
                GearFx.sound(world, spot, ModSounds.layer(SoundEvents.ARROW_HIT), 1.0F, 1.5F);
                twin.discard();
                GearTasks.later(world, 1, this::tick);
                return;
            }
            // the twin stops once it is well past the plane or near the wielder
            if (!twinMoving || (twinPos.subtract(mirror).dot(normal) < -3.0
                    || twinPos.distanceToSqr(player.getEyePosition()) < 5.0)) {
                dissolve();
                twinDone = true;
                if (moving) {
                    GearTasks.later(world, 1, this::tick);
                }
                return;
            }
            GearFx.burst(world, twinPos, "mote", pale, 0.9F, 1, 0.02, 0.0);
            // Glints show every third tick, while motes show every tick.
            if (age % 3 == 0) {
                GearFx.burst(world, twinPos, "glint", pale, 0.7F, 1, 0.05, 0.0);
            }
            GearTasks.later(world, 1, this::tick);
        }

        /** Whether the mirror ring has been shown. */
        private boolean shown;

        /** Shows a ring of motes on the mirror once the source comes within range of it. */
        private void open(ServerLevel world, Vec3 pos) {
            // The ring shows only once, the first time the source is within span + 4 blocks of the
            // plane, which is 18 by default. A source already past the plane also qualifies.
            if (shown || mirror.subtract(pos).dot(normal) > cast.params().number("span", 14.0) + 4) {
                return;
            }
            shown = true;
            // This is a horizontal vector across the normal, found by turning its x and z by 90
            // degrees. It sets the ring's sideways axis, while the up axis is world y.
            Vec3 right = new Vec3(-normal.z, 0.0, normal.x);
            // 22 motes sit on a circle of radius 1.6, switching between pale and white.
            for (int i = 0; i < 22; i++) {
                double angle = Math.PI * 2.0 * i / 22.0;
                GearFx.burst(world, mirror.add(right.scale(Math.cos(angle) * 1.6))
                                .add(0.0, Math.sin(angle) * 1.6, 0.0),
                        "mote", i % 2 == 0 ? pale : 0xFFFFFF, 1.1F, 1, 0.0, 0.0);
            }
            GearFx.burst(world, mirror, "glint", pale, 1.0F, 8, 0.7, 0.03);
            GearFx.burst(world, mirror, "spark", 0xFFFFFF, 1.6F, 1, 0.0, 0.0);
            GearFx.sound(world, mirror, ModSounds.of("act.gear.twin"), 0.9F, 1.7F);
        }

        /**
         * Spawns the twin at the reflected position: an intangible arrow that cannot be
         * picked up, flying the source's velocity mirrored about the plane.
         */
        private void emerge(ServerLevel world, ServerPlayer player, Vec3 pos) {
            ItemStack supply = new ItemStack(Items.ARROW);
            // The twin's stack is intangible and pickup is disallowed, so the twin never returns
            // an arrow.
            supply.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
            AbstractArrow shaft = ((ArrowItem) Items.ARROW)
                    .createArrow(world, supply, player, null);
            shaft.setPos(pos.x, pos.y, pos.z);
            Vec3 heading = arrow.getDeltaMovement();
            // The velocity is reflected like a point with the pivot at zero. Only the part along
            // the normal flips sign. With zero inaccuracy the twin flies exactly that course at
            // the source's speed.
            Vec3 reflected = heading.subtract(normal.scale(2.0 * heading.dot(normal)));
            shaft.shoot(reflected.x, reflected.y, reflected.z,
                    (float) reflected.length(), 0.0F);
            shaft.setBaseDamage(2.0 * share);
            shaft.pickup = AbstractArrow.Pickup.DISALLOWED;
            world.addFreshEntity(shaft);
            twin = shaft;
            // twinLast starts one block off the spawn point, so the twin's first motion check
            // passes.
            twinLast = pos.add(0.0, 1.0, 0.0);
            GearFx.burst(world, pos, "spark", pale, 1.1F, 12, 0.25, 0.12);
            GearFx.burst(world, pos, "glint", pale, 1.0F, 5, 0.25, 0.04);
            GearFx.burst(world, pos, "spark", 0xFFFFFF, 1.5F, 1, 0.0, 0.0);
            GearFx.sound(world, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8F, 1.9F);
        }

        /** Clears the hurt cooldown of foes the arrow is about to pass through. */
        private void part(ServerLevel world, AbstractArrow shaft) {
            Vec3 from = shaft.position();
            Vec3 to = from.add(shaft.getDeltaMovement());
            for (LivingEntity foe : Strike.foes(world, cast.player(),
                    new AABB(from, to).inflate(1.0))) {
                if (foe.getBoundingBox().inflate(0.4).clip(from, to).isPresent()) {
                    EntityAccessor dmg = (EntityAccessor) foe;
                    dmg.unbound$setInvulnerableTime(0);
                    foe.damageCooldownTime = 0;
                }
            }
        }

        /** Foe the arrow is inside, or else the nearest one its next step crosses. */
        private static @Nullable LivingEntity ahead(ServerLevel world, ServerPlayer player,
                                                    AbstractArrow shaft) {
            Vec3 from = shaft.position();
            Vec3 to = from.add(shaft.getDeltaMovement());
            LivingEntity best = null;
            double gap = Double.MAX_VALUE;
            for (LivingEntity foe : Strike.foes(world, player,
                    new AABB(from, to).inflate(1.0))) {
                Optional<Vec3> edge = foe.getBoundingBox().inflate(0.3).clip(from, to);
                // Being inside a foe's plain box wins at once. Otherwise the foe whose box,
                // widened by 0.3, is entered nearest along this tick's step wins.
                if (foe.getBoundingBox().contains(from)) {
                    return foe;
                }
                if (edge.isPresent() && edge.get().distanceToSqr(from) < gap) {
                    best = foe;
                    gap = edge.get().distanceToSqr(from);
                }
            }
            return best;
        }

        /** Living entity other than the wielder nearest the point, within 3 blocks. */
        private static @Nullable LivingEntity near(ServerLevel world, ServerPlayer player, Vec3 pos) {
            // Candidates are any living entity but the wielder. Distance is measured to the box,
            // up to 3 blocks. land and pointBlank check Strike.foe afterwards.
            LivingEntity best = null;
            double gap = 3.0 * 3.0;
            for (LivingEntity foe : world.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(3.0),
                    body -> body != player)) {
                double d = foe.getBoundingBox().distanceToSqr(pos);
                if (d < gap) {
                    best = foe;
                    gap = d;
                }
            }
            return best;
        }

        /** Deals the twin's hit, and chords if the source struck the same foe shortly before. */
        private void land(ServerLevel world, ServerPlayer player, LivingEntity target) {
            if (!target.isAlive() || !Strike.foe(player, target)) {
                return;
            }
            // The damage uses the source's last flying speed, at least 1. For example, speed 3
            // with share 0.7 gives ceil(4.2) = 5.
            cast.hurt(target, (float) Math.ceil(Math.max(1.0, this.speed) * 2.0 * share));
            // This covers the source striking first. The opposite order is handled in tick when
            // the source is removed.
            if (victim == target && struck >= 0
                    && twinHitAge - struck <= 6) {
                chord(world, player, target);
            }
        }

        /** The source ended on a foe before the twin emerged: the twin's hit lands at once. */
        private void pointBlank(ServerLevel world, ServerPlayer player, LivingEntity target) {
            if (!target.isAlive() || !Strike.foe(player, target)) {
                return;
            }
            Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            // The effects are placed 0.6 blocks further out along the normal than for a flying
            // twin hit.
            Vec3 spot = impact.add(normal.scale(target.getBbWidth() * 0.5 + 0.6));
            GearFx.burst(world, spot, "spark", pale, 1.0F, 10, 0.2, 0.14);
            GearFx.burst(world, spot, "glint", pale, 0.8F, 4, 0.2, 0.05);
            GearFx.burst(world, spot, "spark", 0xFFFFFF, 1.5F, 1, 0.0, 0.0);
            GearFx.sound(world, impact, ModSounds.layer(SoundEvents.ARROW_HIT), 0.9F, 1.5F);
            twinHit = target;
            twinHitAge = age;
            land(world, player, target);
        }

        /** Whether the chord has fired; it fires once per pair. */
        private boolean chorded;

        /** Beams from both sides onto the foe, then the optional chord damage and slowness. */
        private void chord(ServerLevel world, ServerPlayer player, LivingEntity target) {
            // A chord fires at most once per pair, even if both pairing paths match.
            if (chorded) {
                return;
            }
            chorded = true;
            Params params = cast.params();
            Vec3 spot = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            Vec3 reach = normal.scale(1.6);
            BossBeam.strike(world, spot.subtract(reach), spot, "plain", gold, 0.2F, 7, 16);
            BossBeam.strike(world, spot.add(reach), spot, "plain", pale, 0.2F, 7, 16);
            GearFx.burst(world, spot, "spark", gold, 0.9F, 8, 0.3, 0.14);
            GearFx.burst(world, spot, "spark", pale, 0.9F, 8, 0.3, 0.14);
            GearFx.sound(world, spot, ModSounds.layer(SoundEvents.NOTE_BLOCK_HARP), 1.0F, 1.0F);
            // The three harp pitches sound root, major third and fifth.
            GearFx.sound(world, spot, ModSounds.layer(SoundEvents.NOTE_BLOCK_HARP), 1.0F, 1.26F);
            GearFx.sound(world, spot, ModSounds.layer(SoundEvents.NOTE_BLOCK_HARP), 1.0F, 1.5F);
            // The beams and sound always play. Damage and slowness follow only with a positive
            // chord value on a living foe.
            float outflow = params.decimal("chord", 0.0F);
            if (outflow <= 0 || !target.isAlive() || !Strike.foe(player, target)) {
                return;
            }
            cast.hurt(target, outflow);
            int stun = params.whole("stun", 0);
            if (stun > 0) {
                // Slowness is applied at amplifier 3, which is level IV, for stun ticks.
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, stun, 3, false, false, true), player);
            }
            GearFx.burst(world, spot, "ring", gold, 1.6F, 1, 0.0, 0.0);
            GearFx.burst(world, spot, "spark", 0xFFF6D8, 1.0F, 10, 0.3, 0.12);
            GearFx.sound(world, spot, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_BREAK), 0.9F, 0.8F);
        }

        /** Removes a live twin with a puff of particles. */
        private void dissolve() {
            // This only discards the twin. Callers set twinDone themselves.
            AbstractArrow shaft = this.twin;
            if (shaft != null && !shaft.isRemoved()) {
                GearFx.burst(cast.level(), shaft.position(), "spark", pale, 0.8F, 6, 0.15, 0.06);
                GearFx.burst(cast.level(), shaft.position(), "glint", pale, 0.8F, 3, 0.15, 0.03);
                shaft.discard();
            }
        }
    }

    /** The release shot: fires the arrow and sets the mirror plane through the aimed point. */
    @Override
    public boolean cast(Ability.Cast cast) {
        ServerPlayer player = cast.player();
        ServerLevel world = cast.level();
        Params params = cast.params();
        // charge is capped at 1. A tap under 0.15 returns before any ammunition is spent.
        float charge = (float) Math.min(1.0, params.number("drawn", 1.0));

        // a mere tap fires nothing
        if (charge < 0.15F) {
            return false;
        }

        ItemStack quiver = Abilities.ammo(player);
        ItemStack supply;
        // Creative players without ammunition fire a fresh intangible arrow.
        if (quiver.isEmpty()) {
            if (!player.hasInfiniteMaterials()) {
                return false;
            }
            supply = new ItemStack(Items.ARROW);
            supply.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
        } else if (player.hasInfiniteMaterials()) {
            // creative: copy the ammunition without spending it
            supply = quiver.copyWithCount(1);
            supply.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
        } else {
            // split(1) takes one arrow from the player's stack.
            supply = quiver.split(1);
        }
        // Ammunition that is not an ArrowItem is still spent, but it is fired through the plain
        // arrow item.
        AbstractArrow source = (supply.getItem() instanceof ArrowItem shaft
                ? shaft : (ArrowItem) Items.ARROW).createArrow(world, supply, player, cast.weapon());
        // This is a bow-style power curve. Half charge gives (0.25 + 1) / 3 ≈ 0.42, and full
        // charge gives 1. The launch speed is speed (default 3) times this value, with 0.6
        // inaccuracy.
        float release = (charge * charge + charge * 2.0F) / 3.0F;
        // share is never below 0.1. It scales both arrows' base damage, 2 × 0.7 = 1.4 by default,
        // and the twin's hit.
        double share = Math.max(0.1, params.number("share", 0.7));
        source.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F,
                (float) (params.number("speed", 3.0) * release), 0.6F);
        source.setBaseDamage(2.0 * share);
        if (charge >= 1.0F) {
            source.setCritArrow(true);
        }
        world.addFreshEntity(source);

        // pivot: the aimed foe's middle, or else the block looked at
        double reach = Math.max(4.0, params.number("reach", 48.0));
        Vec3 hero = player.getEyePosition();
        Vec3 bearing = player.getLookAngle();
        LivingEntity target = cast.aimed(reach);
        Vec3 pivot = target != null ? target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                : world.clip(new ClipContext(hero, hero.add(bearing.scale(Math.min(reach, 32.0))),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
        Vec3 normal = cast.facing();
        int gold = cast.color(0xFFD86A);
        int pale = params.color("color2", 0x8FE8F0);

        world.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.of("act.gear.twin.shot"), SoundSource.PLAYERS,
                1.0F, 0.9F + release * 0.3F);
        world.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.NOTE_BLOCK_HARP), SoundSource.PLAYERS, 0.9F, 1.0F);
        world.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.NOTE_BLOCK_HARP), SoundSource.PLAYERS, 0.7F, 1.5F);
        GearFx.sound(world, player.position(), params.text("sound", ""), 1.0F, 1.0F);

        // beams onto the pivot from both sides, skipped when the pivot is too close
        Vec3 origin = hero.add(bearing.scale(2.2)).subtract(0.0, 0.3, 0.0);
        // This is how far the pivot lies ahead of the beam origin along the normal. The origin
        // sits 2.2 blocks ahead of the eyes and 0.3 blocks down. The second beam starts at most
        // span blocks past the pivot.
        double span = pivot.subtract(origin).dot(normal);
        if (span > 2.5) {
            BossBeam.strike(world, origin, pivot, "plain",
                    gold, 0.16F, 10, 18);
            BossBeam.strike(world, pivot.add(normal.scale(Math.min(span, params.number("span", 14.0))
                    )), pivot, "plain", pale, 0.16F, 10, 16);
        }
        Pair pair = new Pair(cast, source, pivot, normal, share, gold, pale);
        // The first frame runs one tick after the shot.
        GearTasks.later(world, 1, () -> pair.tick());
        return true;
    }

}
