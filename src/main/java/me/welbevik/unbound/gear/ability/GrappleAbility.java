package me.welbevik.unbound.gear.ability;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.BigBodies;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Grapple — claws thrown at a block, a hull, or a foe; a light foe is yanked in, otherwise the
 * player is reeled to the grip and, on reaching a body, clings to it for a while.
 */
public final class GrappleAbility implements Ability {
    /**
     * The three claw colours; head() and the boarding burst draw one particle burst per entry.
     */
    private static final int[] CLAWS = {0xFF5A40, 0x8CFF50, 0xFFD23C};
    private static final int IRON = 0xB8B4C4;
    private static final int BRASS = 0xE8C070;
    private static final float ROPE = 0.5F;
    /** One live grapple per player: this serial, or not at all. */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();
    private static int serials;

    private record Grip(@Nullable Entity body, Vec3 offset, Vec3 point, @Nullable LivingEntity foe) {
        /** Where the grip is in the world right now: hulls carry it, blocks hold, foes move. */
        Vec3 at(ServerLevel level) {
            // A foe grip aims at 55% of the foe's height and follows it every tick. A hull grip is
            // its stored offset from the body's current middle, and falls back to the fixed point
            // once the body is gone.
            if (foe != null) return foe.position().add(0.0, foe.getBbHeight() * 0.55, 0.0);
            if (body != null && body.isAlive()) return middle(body, level.getGameTime()).add(offset);
            return point;
        }
    }

    @Override
    public boolean cast(Ability.Cast cast) {
        var params = cast.params();
        var level = cast.level();
        var player = cast.player();

        // NONE — you can't swing a hook while riding something
        if (player.isPassenger()) return false;

        // Range is never below 4 blocks, whatever the parameter says.
        double range = Math.max(4.0, params.number("range", 24.0));
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // GRIP — the nearest point along the look: a block, a VoxelBody hull, or a living thing
        Grip grip = null;
        double best = Double.MAX_VALUE;

        var hit = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            best = hit.getLocation().distanceTo(eye);
            grip = new Grip(null, Vec3.ZERO, hit.getLocation(), null);
        }

        // and we are willing to swing at the comet itself, or a ship's hull
        double gameTime = level.getGameTime();
        var nearby = new AABB(eye, eye.add(look.scale(range))).inflate(8.0);
        // Only living voxel bodies and ships are candidates, and never one sharing the player's
        // root vehicle, so the player can't hook what they ride.
        for (Entity entity : BigBodies.add(level, level.getEntities(player, nearby, e -> e.isAlive()
                && (e instanceof VoxelBody || e instanceof ShipEntity)
                && e.getRootVehicle() != player.getRootVehicle()), nearby)) {
            // Voxel bodies are traced against their voxels. Other hulls only against their
            // bounding box, so the grip can sit on empty box space.
            Vec3 fine = entity instanceof VoxelBody body
                    ? Optional.ofNullable(body.trace(eye, look, range, gameTime))
                    .map(VoxelBody.Hit::point).orElse(null)
                    : entity.getBoundingBox().clip(eye, eye.add(look.scale(range))).orElse(null);
            if (fine != null && fine.distanceTo(eye) < best) {
                best = fine.distanceTo(eye);
                // The offset is taken from the body's middle at cast time, which lets Grip.at
                // carry the grip as the body moves or turns.
                grip = new Grip(entity, fine.subtract(middle(entity, gameTime)), fine, null);
            }
        }

        LivingEntity foe = cast.aimed(range);
        if (foe != null) {
            double dist = foe.position().add(0.0, foe.getBbHeight() * 0.55, 0.0).distanceTo(eye);
            // A foe wins even up to 1 block behind the nearest surface. With a wall at 10 and a
            // foe at 10.8, the foe is hooked.
            if (dist <= best + 1.0) {
                best = dist;
                grip = new Grip(null, Vec3.ZERO, foe.position(), foe);
            }
        }

        if (grip == null) return false; // NONE — nothing to latch onto

        int serial = ++serials;
        ACTIVE.put(player.getUUID(), serial);
        // Flight ticks are ceil(distance / speed), with speed floored at 1. At distance 10 and
        // speed 4 that is ceil(2.5) = 3 ticks, and never fewer than 1.
        int flight = Math.max(1, (int) Math.ceil(best / Math.max(1.0, params.number("speed", 4.0))));

        // FIRE — one beam from the hand, kept for the whole flight, the line, and the cling
        Grip hook = grip;
        var rig = BossBeam.spawn(level, hand(player), "plain", BRASS, ROPE);
        // THROW → LATCH — tick by tick, claws travel out along the chain and bite when they land
        for (int i = 1; i <= flight; i++) {
            double frac = i / (double) flight;
            // Frame i runs after i-1 ticks with frac = i/flight, so the claws reach the grip
            // exactly on the last frame. bite follows one tick later.
            GearTasks.later(level, i - 1, () -> {
                if (!live(player, serial)) { rig.fade(); return; }
                Vec3 anchor = hand(player);
                Vec3 to = hook.at(level);
                Vec3 claw = anchor.add(to.subtract(anchor).scale(frac));
                // sag grows with the paid-out length and eases as the claws near the grip
                double sag = Gravity.factor(player) * claw.distanceTo(anchor) * 0.12 * (1.0 - frac);
                rig.aim(anchor, anchor.lerp(claw, 0.5).add(0.0, -sag, 0.0), claw, 16);
                head(level, claw, 1);
            });
        }
        // LATCH → REEL
        GearTasks.later(level, flight, () -> bite(cast, hook, serial, rig));
        GearFx.sound(level, player.position(), ModSounds.of("act.gear.grapple"), 1.0F, 0.7F);
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.CHAIN_PLACE), 0.8F, 1.3F);
        GearFx.sound(level, player.position(), params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /** LATCH — the claws are in; a light foe is yanked in, anything else reels the player. */
    private static void bite(Ability.Cast cast, Grip grip, int serial, BossBeam rig) {
        var player = cast.player();
        var level = cast.level();
        if (!live(player, serial)) { rig.fade(); return; }
        var params = cast.params();
        Vec3 at = grip.at(level);
        head(level, at, 6);
        GearFx.sound(level, at, ModSounds.of("act.gear.grapple.bite"), 0.6F, 1.6F);
        GearFx.sound(level, at, ModSounds.layer(SoundEvents.CHAIN_PLACE), 1.0F, 0.8F);

        LivingEntity foe = grip.foe();
        if (foe != null) {
            // The foe died or changed level during the flight, so this grapple ends without
            // damage.
            if (!foe.isAlive() || foe.level() != level) { ACTIVE.remove(player.getUUID(), serial); rig.fade(); return; }
            cast.hurt(foe, params.decimal("damage", 5.0F));
            cast.afflict(foe);
            GearFx.burst(level, at, cast.particle("spark"), cast.color(0xFFD23C), 1.2F, 10, 0.3, 0.12);
            // A heavy foe falls through to the reel, and since the grip keeps the foe, the player
            // is pulled toward it.
            if (!Abilities.heavy(foe, params.number("heavy", 0.6))) {
                Vec3 toward = player.position().subtract(foe.position());
                double len = toward.length();
                if (len > 1.0E-3) {
                    // Yank strength is min(yank, 0.2 × distance): 1.0 at 5 blocks, capped at 1.5
                    // beyond 7.5. The lift is at least 0.3 so the foe leaves the ground.
                    Vec3 yank = toward.scale(Math.min(params.number("yank", 1.5), len * 0.2) / len);
                    foe.setDeltaMovement(yank.x, Math.max(0.3, yank.y + 0.3), yank.z);
                    foe.syncVelocity = true;
                    foe.needsSync = true;
                }
                // the line stays fixed to the hand while they're hauled in
                for (int i = 1; i <= 5; i++) GearTasks.later(level, i, () -> {
                    if (live(player, serial) && foe.isAlive()) rig.aim(hand(player), null,
                            foe.position().add(0.0, foe.getBbHeight() * 0.55, 0.0), 18);
                });
                // The grapple ends after the five haul frames; a foe yank never reels or clings.
                GearTasks.later(level, 6, () -> { ACTIVE.remove(player.getUUID(), serial); rig.fade(); });
                return;
            }
        } else if (grip.body() == null) {
            // a block throws up a few chips where the claws bit
            var stone = level.getBlockState(BlockPos.containing(at.subtract(player.getLookAngle().scale(-0.1))));
            if (!stone.isAir())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stone), at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.1);
        }
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.FISHING_BOBBER_RETRIEVE), 1.0F, 0.6F);
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.PISTON_CONTRACT), 0.4F, 1.4F);
        reel(cast, grip, serial, 0, null, rig);
    }

    /** REEL — pulled toward the grip, carried along when it moves, up to the reel tick limit. */
    private static void reel(Ability.Cast cast, Grip grip, int serial, int ticks, @Nullable Vec3 was, BossBeam rig) {
        var player = cast.player();
        var level = cast.level();
        if (!live(player, serial) || player.level() != level
                || (grip.body() != null && !grip.body().isAlive())
                || (grip.foe() != null && !grip.foe().isAlive())) {
            ACTIVE.remove(player.getUUID(), serial);
            rig.fade();
            return;
        }
        var params = cast.params();
        Vec3 at = grip.at(level);                         // the grip carries a hull along with it
        Vec3 drift = was == null ? Vec3.ZERO : at.subtract(was);
        // A jump of more than 8 blocks in one tick (64 = 8²) is not added to the player's motion.
        if (drift.lengthSqr() > 64.0) drift = Vec3.ZERO;  // a teleport isn't a slide
        Vec3 toward = at.subtract(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
        double dist = toward.length();
        // This is reset every tick, so the pull and the landing never cause fall damage.
        player.resetFallDistance();

        // ARRIVE — close enough to the grip, or out of reel ticks
        if (dist < 1.8 || ticks >= Math.max(5, params.whole("reel", 40))) {
            arrive(cast, grip, serial, dist < 1.8, rig);
            return;
        }
        // pull speed grows with distance, capped by the pull parameter
        double speed = Math.min(params.number("pull", 1.1), 0.25 + dist * 0.3);
        player.setDeltaMovement(toward.scale(speed / dist).add(drift));
        player.syncVelocity = true;
        player.needsSync = true;
        rig.aim(hand(player), null, at, 16);
        if (ticks % 4 == 0) chain(level, hand(player), at);
        if (ticks % 10 == 9) GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.CHAIN_PLACE), 0.5F, 1.5F);
        // This tick's grip position becomes the next tick's "was", from which the drift is
        // measured.
        GearTasks.later(level, 1, () -> reel(cast, grip, serial, ticks + 1, at, rig));
    }

    /** ARRIVE — land soft; strike nearby foes when boarding is set, then CLING if a body was reached. */
    private static void arrive(Ability.Cast cast, Grip grip, int serial, boolean boarded, BossBeam rig) {
        var player = cast.player();
        var level = cast.level();
        var params = cast.params();
        player.resetFallDistance();
        // BOARDING — on reaching the grip, foes within the boarding radius are struck and knocked away
        double boarding = params.number("boarding", 0.0);
        if (boarded && boarding > 0.0) {
            Vec3 waist = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
            float harm = params.decimal("boarding_damage", 6.0F);
            for (LivingEntity foe : Strike.foes(level, player, player.getBoundingBox().inflate(boarding))) {
                // The box query is square, so this trims it to a true radius.
                if (foe.distanceTo(player) > boarding) continue;
                cast.hurt(foe, harm);
                Strike.knock(foe, player.position(), 0.6, 0.35);
            }
            GearFx.ring(level, player.position().add(0.0, 0.2, 0.0), boarding,
                    cast.particle("spark"), cast.color(0xFFD23C), 1.2F, 20);
            for (int claw : CLAWS) GearFx.burst(level, waist, "spark", claw, 1.1F, 6, 0.4, 0.2);
            GearFx.sound(level, waist, ModSounds.of("act.gear.grapple.arrive"), 0.9F, 0.9F);
            GearFx.sound(level, waist, ModSounds.layer(SoundEvents.CHAIN_PLACE), 1.2F, 0.6F);
        }
        // Only a hull reached in time is clung to. Blocks, timeouts and a cling of 0 or less end
        // the grapple here.
        int cling = params.whole("cling", 60);
        if (boarded && cling > 0 && grip.body() != null)
            cling(cast, grip, serial, cling, null, rig);
        else {
            ACTIVE.remove(player.getUUID(), serial);
            rig.fade();
        }
    }

    /** CLING — ride along with the body, drawn gently back toward the grip; sneaking lets go. */
    private static void cling(Ability.Cast cast, Grip grip, int serial, int ticks, @Nullable Vec3 was, BossBeam rig) {
        var player = cast.player();
        var level = cast.level();
        Entity body = grip.body();
        // ticks counts down from the cling parameter. Sneaking, death, a level change or the body
        // dying each let go.
        if (ticks <= 0 || body == null || !body.isAlive() || !live(player, serial)
                || player.isShiftKeyDown() || player.level() != level) {
            ACTIVE.remove(player.getUUID(), serial);
            rig.fade();
            if (body != null && player.isAlive())
                GearFx.burst(level, grip.at(level), "spark", IRON, 0.9F, 4, 0.2, 0.08);
            return;
        }
        Vec3 at = grip.at(level);
        Vec3 drift = was == null ? Vec3.ZERO : at.subtract(was);
        if (drift.lengthSqr() > 64.0) drift = Vec3.ZERO;
        // walking near the grip is fine, wandering more than 8 blocks off lets go
        Vec3 toward = at.subtract(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
        if (toward.length() > 8.0) {
            ACTIVE.remove(player.getUUID(), serial);
            rig.fade();
            return;
        }
        // Within 1.5 blocks of the grip there is no pull, so the player can stand still. Farther
        // out, a fifth of the offset is added each tick on top of the body's drift.
        player.setDeltaMovement(drift.add(toward.length() > 1.5 ? toward.scale(0.2) : Vec3.ZERO));
        player.syncVelocity = true;
        player.needsSync = true;
        player.resetFallDistance();
        rig.aim(hand(player), null, at, 16);
        if (ticks % 8 == 0) chain(level, hand(player), at);
        GearTasks.later(level, 1, () -> cling(cast, grip, serial, ticks - 1, at, rig));
    }

    private static boolean live(ServerPlayer player, int serial) {
        Integer active = ACTIVE.get(player.getUUID());
        // This is a value comparison: active is unboxed against the int serial after the null
        // check.
        return player.isAlive() && !player.isRemoved() && active != null && active == serial;
    }

    /** The hand, a little below the aim — where the claws leave from and the chain follows. */
    private static Vec3 hand(ServerPlayer player) {
        return player.getEyePosition().add(player.getLookAngle().scale(0.6)).add(0.0, -0.35, 0.0);
    }

    /** An entity's middle; a voxel body reports it for the given game time, others use their box center. */
    private static Vec3 middle(Entity entity, double gameTime) {
        return entity instanceof VoxelBody body ? body.middle(gameTime) : entity.getBoundingBox().getCenter();
    }

    /** A chain of particles between two points, starting a little way off the first. */
    private static void chain(ServerLevel level, Vec3 from, Vec3 to) {
        double len = to.distanceTo(from);
        // The chain starts 1.4 blocks out from the hand and is skipped when the span is 1.6 blocks
        // or less.
        if (len > 1.6)
            GearFx.line(level, from.add(to.subtract(from).scale(1.4 / len)), to, "spark", IRON, 0.9F, 2.0);
    }

    /**
     * A larger spin means more particles per claw colour, wider spread and faster speed: 1 while
     * flying, 6 on the bite.
     */
    private static void head(ServerLevel level, Vec3 at, int spin) {
        for (int claw : CLAWS)
            GearFx.burst(level, at, "spark", claw, 1.0F + spin * 0.05F, spin, 0.12 + spin * 0.02, 0.02 + spin * 0.01);
    }
}
