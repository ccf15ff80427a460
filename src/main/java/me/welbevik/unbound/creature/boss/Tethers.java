/*
 * Keeps one tether per targeted player, each a ground anchor with a length, a tick countdown and a
 * visible beam. warn telegraphs the chosen victims, and cast picks victims (the boss's target
 * first) and replaces any tether they already have. tick has to run every server tick: it calls
 * watch first so the fresh list of swinging players is ready before cut reads it for each line,
 * then pulls, hurts and checks every line. A line ends through snap when its victim is gone or
 * exempt, its countdown runs out, the boss dies, or a new swing passes near it; release drops
 * every line at once.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tethers bind targeted players to a ground anchor placed beside them. A tether pulls players who stray
 * beyond its length back toward the anchor and hurts them periodically; it snaps when it expires, or
 * when a player's swing passes close to the line.
 */
public final class Tethers {

    /**
     * Horizontal distance from the victim to the anchor, measured along a direction pointing away
     * from the boss.
     */
    private static final double SPREAD = 4.0;
    /** Distance that severs the tether - swings passing this close to the line cut it. */
    private static final double CUT = 0.9;
    /**
     * Farthest distance along a swinging player's view at which a sample of the line can still
     * count toward a cut.
     */
    private static final double ARM = 5.0;
    private final BossCreature boss;

    /**
     * One active tether: left counts down ticks to expiry, pulse counts up to the next damage
     * tick, and beam is spawned in tick and respawned if it was removed.
     */
    private static final class Line {
        final UUID victim;
        final Vec3 anchor;
        final double length;
        final BossAttack attack;
        int left;
        int pulse;
        @Nullable BossBeam beam;

        Line(UUID victim, Vec3 anchor, double length, BossAttack attack) {
            this.victim = victim;
            this.anchor = anchor;
            this.length = length;
            this.attack = attack;
            // Floors the lifetime at 40 ticks, so a zero or short attack duration still gives a
            // two-second tether.
            this.left = Math.max(40, attack.duration());
        }
    }

    private final List<Line> lines = new ArrayList<>();
    /**
     * Last swing seen per player, so watch can report a swing only on the tick it first appears;
     * weak keys let departed players drop out of the map.
     */
    private final Map<Player, LivingEntity.SwingDescription> seen = new WeakHashMap<>();

    public Tethers(BossCreature boss) {
        this.boss = boss;
    }

    /** Marks each upcoming victim with strands around their feet. */
    public void warn(ServerLevel level, BossAttack attack, int time) {
        // Strands are drawn only on every fourth tick of the windup.
        if (time % 4 != 0) {
            return;
        }
        int phaseColor = this.boss.phaseColor();
        for (ServerPlayer player : this.victims(level, attack)) {
            Sprays.burst(
                level,
                new BossParticle(BossParticle.Kind.STRAND, phaseColor, 1.0F),
                player.getX(),
                player.getY() + 0.2,
                player.getZ(),
                3,
                1.2,
                0.1,
                1.2,
                0.02
            );
        }
    }

    /**
     * Puts the boss's current target first if it qualifies, then fills from the level's player
     * list up to attack.count(); a count of zero or less still allows one victim.
     */
    private List<ServerPlayer> victims(ServerLevel level, BossAttack attack) {
        List<ServerPlayer> list = new ArrayList<>();
        if (this.boss.getTarget() instanceof ServerPlayer player && this.valid(player, attack)) {
            list.add(player);
        }

        for (ServerPlayer player : level.players()) {
            if (list.size() >= Math.max(1, attack.count())) {
                break;
            }
            // The contains check keeps the target from being added a second time.
            if (!list.contains(player) && this.valid(player, attack)) {
                list.add(player);
            }
        }

        return list;
    }

    private boolean valid(ServerPlayer player, BossAttack attack) {
        // Range is compared squared, and a player exactly at range is excluded.
        return player.isAlive()
            && !player.isSpectator()
            && !player.isCreative()
            && player.distanceToSqr(this.boss) < attack.range() * attack.range();
    }

    public void cast(ServerLevel level, BossAttack attack) {
        for (ServerPlayer player : this.victims(level, attack)) {
            // Recasting on a player replaces their existing tether rather than stacking a second
            // one.
            this.lines.removeIf(old -> old.victim.equals(player.getUUID()));
            Vec3 anchorPoint = this.anchor(level, player);
            // Tether length is floored at 2.5 blocks.
            Line line = new Line(player.getUUID(), anchorPoint, Math.max(2.5, attack.radius()), attack);
            this.lines.add(line);
            int phaseColor = this.boss.phaseColor();
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, phaseColor, 2.0F), anchorPoint.x, anchorPoint.y + 0.1, anchorPoint.z, 1, 0.0, 0.0, 0.0, 0.0);
            Sprays.burst(
                level,
                new BossParticle(BossParticle.Kind.STRAND, phaseColor, 1.4F),
                anchorPoint.x,
                anchorPoint.y + 0.4,
                anchorPoint.z,
                10,
                0.3,
                0.6,
                0.3,
                0.05
            );
            level.playSound(null, anchorPoint.x, anchorPoint.y, anchorPoint.z, ModSounds.of("act.boss.tether"), this.boss.getSoundSource(), 1.6F, 0.5F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.layer(SoundEvents.WOOL_PLACE), this.boss.getSoundSource(), 1.4F, 0.6F);
        }
    }

    private Vec3 anchor(ServerLevel level, ServerPlayer player) {
        // Horizontal direction from boss to player, with the vertical part zeroed.
        Vec3 offset = player.position().subtract(this.boss.position()).multiply(1.0, 0.0, 1.0);
        // A player standing on the boss's column gives a near-zero offset, which cannot be
        // normalized, so +x is used instead.
        if (offset.lengthSqr() < 1.0E-4) {
            offset = new Vec3(1.0, 0.0, 0.0);
        }

        // Random yaw of up to 0.8 radians either side, so the anchor lands SPREAD blocks past the
        // player within about a 92° fan facing away from the boss.
        double angle = (this.boss.getRandom().nextDouble() - 0.5) * 1.6;
        Vec3 rotated = offset.normalize().yRot((float)angle);
        Vec3 far = player.position().add(rotated.scale(SPREAD));
        // Casts from 2 blocks above to 8 below the far point to find ground; on a miss the anchor
        // keeps the player's height, and on a hit it sits 0.05 above the surface.
        HitResult result = level.clip(
            new ClipContext(far.add(0.0, 2.0, 0.0), far.add(0.0, -8.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        );
        return result.getType() == HitResult.Type.MISS ? new Vec3(far.x, player.getY(), far.z) : result.getLocation().add(0.0, 0.05, 0.0);
    }

    public void tick(ServerLevel level) {
        if (this.lines.isEmpty()) {
            return;
        }

        this.watch(level);
        int phaseColor = this.boss.phaseColor();
        Iterator<Line> iterator = this.lines.iterator();

        while (iterator.hasNext()) {
            Line line = iterator.next();
            // Short-circuiting means the countdown only drops while the victim is valid; with left
            // at 40, the fortieth call reaches zero and the line snaps quietly (broken is false).
            if (!(level.getEntity(line.victim) instanceof ServerPlayer player)
                || !player.isAlive()
                || player.isCreative()
                || player.isSpectator()
                || --line.left <= 0
                || !this.boss.isAlive()) {
                this.snap(level, line, false);
                iterator.remove();
                continue;
            }

            // Beam end at 45% of the victim's height, the same point snap uses for its effects.
            Vec3 head = player.position().add(0.0, player.getBbHeight() * 0.45, 0.0);
            if (line.beam == null || line.beam.isRemoved()) {
                line.beam = BossBeam.spawn(level, line.anchor, "gaze", phaseColor, 0.55F);
            }
            line.beam.aim(line.anchor, null, head, 0);

            Vec3 pull = line.anchor.subtract(player.position());
            double length = pull.length();
            // Pull only applies beyond the tether length, and its strength is 0.35 per block of
            // overshoot, capped at 0.5: for length 2.5, a distance of 3 gives 0.175 and a distance
            // of 4 gives 0.5.
            if (length > line.length) {
                double pullStrength = Math.min(0.5, (length - line.length) * 0.35);
                Vec3 pulled = player.getDeltaMovement().add(pull.normalize().scale(pullStrength));
                // The vertical speed is limited to -0.2 while pulled, and syncVelocity makes the
                // changed motion reach the client.
                player.setDeltaMovement(pulled.x, Math.max(pulled.y, -0.2), pulled.z);
                player.syncVelocity = true;
            }

            // Every 20 ticks the victim takes ATTACK_DAMAGE times attack.damage() (at least 0.5)
            // and 30 ticks of slowness, which outlasts the gap to the next pulse.
            line.pulse++;
            if (line.pulse >= 20) {
                line.pulse = 0;
                double damage = this.boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * line.attack.damage();
                player.hurtServer(level, this.boss.damageSources().indirectMagic(this.boss, this.boss), (float)Math.max(0.5, damage));
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false, true), this.boss);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.STRAND, phaseColor, 0.9F), head.x, head.y, head.z, 4, 0.3, 0.3, 0.3, 0.03);
            }

            // The cut check runs after the pulse, so a damage tick still lands on the tick the
            // line is cut.
            if (this.cut(level, line, head)) {
                this.snap(level, line, true);
                iterator.remove();
            }
        }
    }

    /** Cached swing detection - who swung this tick. Refreshed each tick. */
    private final List<Player> swung = new ArrayList<>();

    /** One pass over the online players: detect new swings near the boss. */
    private void watch(ServerLevel level) {
        // Cleared on each call, so only swings that started since the last tick count.
        this.swung.clear();
        for (ServerPlayer player : level.players()) {
            LivingEntity.SwingDescription now = player.getCurrentSwing();
            // put returns the previous swing; a player counts only when a non-null swing differs
            // from the one stored last time and they are within 64 blocks of the boss.
            LivingEntity.SwingDescription before = this.seen.put(player, now);
            if (now != null && now != before && player.distanceToSqr(this.boss) < 64 * 64) {
                this.swung.add(player);
            }
        }
    }

    /** Did anyone's swing pass near the line? Looks along their view, not the attack range. */
    private boolean cut(ServerLevel level, Line line, Vec3 head) {
        // For each new swinger, samples 13 points evenly from anchor to head and measures each
        // point's perpendicular distance from the swinger's view ray. For example, a point 3
        // blocks ahead and 0.5 off the ray lies under CUT and cuts the line.
        for (Player hunter : this.swung) {
            Vec3 eyes = hunter.getEyePosition();
            Vec3 look = hunter.getViewVector(1.0F);
            Vec3 span = head.subtract(line.anchor);

            // best stays at MAX_VALUE when no sample falls between 0.2 and ARM ahead of the eyes,
            // and that can never cut.
            double best = Double.MAX_VALUE;
            for (int i = 0; i <= 12; i++) {
                Vec3 point = line.anchor.add(span.scale(i / 12.0));
                Vec3 away = point.subtract(eyes);
                double depth = away.dot(look);
                if (depth < 0.2 || depth > ARM) {
                    continue;
                }

                best = Math.min(best, away.subtract(look.scale(depth)).length());
            }

            if (best < CUT) {
                return true;
            }
        }

        return false;
    }

    /**
     * The beam always fades; only a cut line (broken) draws strand bursts at seven points along it
     * and plays the snap sounds.
     */
    private void snap(ServerLevel level, Line line, boolean broken) {
        if (line.beam != null && !line.beam.isRemoved()) {
            line.beam.fade();
        }

        if (broken && level.getEntity(line.victim) instanceof LivingEntity entity) {
            Vec3 end = entity.position().add(0.0, entity.getBbHeight() * 0.45, 0.0);
            int phaseColor = this.boss.phaseColor();
            for (int i = 1; i < 8; i++) {
                Vec3 point = line.anchor.lerp(end, i / 8.0);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.STRAND, phaseColor, 1.1F), point.x, point.y, point.z, 2, 0.15, 0.15, 0.15, 0.06);
            }

            level.playSound(null, end.x, end.y, end.z, ModSounds.of("act.boss.tether.snap"), this.boss.getSoundSource(), 1.6F, 0.6F);
            level.playSound(null, end.x, end.y, end.z, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), this.boss.getSoundSource(), 1.0F, Mth.nextFloat(this.boss.getRandom(), 0.8F, 1.1F));
        }
    }

    /**
     * True if any active tether binds this UUID.
     */
    public boolean holds(UUID uuid) {
        return this.lines.stream().anyMatch(line -> line.victim.equals(uuid));
    }

    /**
     * Fades every beam and clears all lines without snap effects.
     */
    public void release() {
        for (Line line : this.lines) {
            if (line.beam != null && !line.beam.isRemoved()) {
                line.beam.fade();
            }
        }

        this.lines.clear();
    }
}
