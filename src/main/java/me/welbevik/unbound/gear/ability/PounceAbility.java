package me.welbevik.unbound.gear.ability;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Leap to the aimed foe or along the gaze and land with a crown of spikes.
 */
public final class PounceAbility implements Ability {

    // Per-player game tick until which a follow-up pounce counts as the second one.
    private static final Map<UUID, Long> AGAIN = new ConcurrentHashMap<>();

    @Override
    public boolean cast(Cast cast) {
        var params = cast.params();
        var level = cast.level();
        var player = cast.player();
        if (player.isPassenger() || player.getAbilities().flying || player.isFallFlying()) return false;
        // The window is taken out whether or not it has expired. Each window therefore serves one
        // follow-up, and a stale entry is cleared. The bound is inclusive.
        Long until = AGAIN.remove(player.getUUID());
        boolean chained = until != null && until >= level.getGameTime();
        var from = player.position();
        // Range is floored at 2 blocks.
        var to = landing(cast, Math.max(2.0, params.number("range", 12.0)));
        // Too short a hop falls back to two blocks forward.
        var still = new Vec3(to.x - from.x, 0, to.z - from.z);
        // Also keeps the normalize below away from a zero-length vector.
        if (still.length() < 1.5) {
            still = cast.facing().scale(2.0);
            to = from.add(still);
        }
        double planar = still.length();
        // Height change is clamped to between 6 down and 5 up.
        double drop = Math.max(-6.0, Math.min(5.0, to.y - from.y));
        // Peak height above take-off: grows with distance and with any climb.
        double apex = params.number("apex", 1.4) + planar * params.number("arc", 0.15) + Math.max(0.0, drop);
        var leap = new Leap(cast, still.normalize(), planar, drop, apex, chained);
        leap.hop();
        // One step per tick up to LIMIT. Steps after landing return at once.
        for (int t = 1; t <= Leap.LIMIT; t++) {
            int tick = t;
            GearTasks.later(level, t, () -> leap.step(tick));
        }
        int color = cast.color(0xFF8C1A);
        GearFx.burst(level, from.add(0, 0.15, 0), "ring", color, 1.1f, 1, 0, 0);
        GearFx.burst(level, from.add(0, 0.3, 0), "dust", color, 1.0f, 4, 0.5, 0.04);
        GearFx.crumbs(level, from, 24, 0.6);
        GearFx.sound(level, from, "minecraft:entity.ravager.step", 1.0f, 1.3f);
        GearFx.sound(level, from, ModSounds.of("act.gear.pounce"), 1.0f, 0.7f);
        GearFx.sound(level, from, params.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    /**
     * Where the leap carries you: beside an aimed foe, otherwise along the gaze.
     */
    private static Vec3 landing(Cast cast, double range) {
        var player = cast.player();
        var mark = cast.aimed(range);
        if (mark != null) {
            var away = new Vec3(player.getX() - mark.getX(), 0, player.getZ() - mark.getZ());
            // Lands on the foe's side facing the player, half its width plus 0.6 out. When player
            // and foe share a column, it lands on the foe's own spot.
            var spot = mark.position().add(away.lengthSqr() < 1.0e-4
                    ? Vec3.ZERO : away.normalize().scale(mark.getBbWidth() * 0.5 + 0.6));
            var found = cast.ground(spot.x, spot.y + 0.5, spot.z, 2, 6);
            return found != null ? found : spot;
        }
        var eye = player.getEyePosition();
        var gaze = player.getLookAngle();
        // Looking steeply up: land at full range along the facing instead of tracing the gaze.
        if (gaze.y > 0.25) {
            var spot = player.position().add(cast.facing().scale(range));
            var found = cast.ground(spot.x, spot.y + 2.0, spot.z, 3, 12);
            return found != null ? found : spot;
        }
        var hit = cast.level().clip(new ClipContext(eye, eye.add(gaze.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Stop just short of a hit block; a miss lands at full range.
        var spot = hit.getType() == HitResult.Type.MISS
                ? eye.add(gaze.scale(range))
                : hit.getLocation().subtract(gaze.scale(0.4));
        var found = cast.ground(spot.x, spot.y + 0.5, spot.z, 2, 12);
        // With no ground found, the take-off height is kept.
        return found != null ? found : new Vec3(spot.x, player.getY(), spot.z);
    }

    /**
     * A scheduled leap: a small hop, a computed push on tick PUSH, then landing on ground or timeout.
     */
    private static final class Leap {
        /** Tick on which the main push is applied. */
        private static final int PUSH = 2;
        private static final int LIMIT = 160;
        // The air drag living entities get in LivingEntity.travel.
        private static final double DRAG = 0.91;
        private static final double DRAG_UP = 0.98;

        private final Cast cast;
        private final Vec3 direction;
        private final double distance;
        /** Landing height relative to take-off; negative is a drop. */
        private final double rise;
        /** Peak height above take-off. */
        private final double apex;
        private final boolean second;
        private final double gravity;
        private double hop;
        private int flight = LIMIT;
        private boolean landed;

        private Leap(Cast cast, Vec3 direction, double distance, double rise, double apex, boolean second) {
            this.cast = cast;
            this.direction = direction;
            this.distance = distance;
            this.rise = rise;
            this.apex = apex;
            this.second = second;
            // The player's own gravity, with a floor.
            this.gravity = Math.max(0.004, cast.player().getGravity());
        }

        /** The initial small hop. */
        private void hop() {
            var player = cast.player();
            // Capped at vanilla's jump speed, enough to rise about 0.6 blocks.
            hop = Math.min(0.42, Math.sqrt(2.0 * gravity * 0.6));
            player.setDeltaMovement(0, hop, 0);
            player.syncVelocity = true;
            player.needsSync = true;
            player.resetFallDistance();
        }

        private void step(int tick) {
            var player = cast.player();
            if (landed) return;
            // Ends the leap without landing effects if the player died, changed level or mounted
            // something.
            if (!player.isAlive() || player.level() != cast.level() || player.isPassenger()) {
                this.landed = true;
                return;
            }
            player.resetFallDistance();
            if (tick == PUSH) {
                push();
                return;
            }
            // Ground contact before tick 5 is ignored, so the take-off hop does not count as a
            // landing. Otherwise the leap times out 40 ticks after the expected flight, and never
            // later than LIMIT.
            if (tick > 4 && (player.onGround() || player.isInWater())
                    || tick >= Math.min(LIMIT, PUSH + flight + 40)) {
                land();
                return;
            }
            if (tick % 2 == 0) {
                GearFx.burst(cast.level(), player.position().add(0, 0.2, 0),
                        cast.particle("grit"), cast.color(0xFF8C1A), 0.9f, 1, 0.2, 0.0);
            }
        }

        /**
         * Solves the vertical speed that reaches the apex, estimates the flight time, and sets a
         * horizontal speed that covers the distance under air drag.
         */
        private void push() {
            var player = cast.player();
            // Height gained by the hop before the push.
            double lift = 0;
            double climb = hop;
            // Replays the hop's ticks before the push. With a hop of 0.31 and gravity 0.08, the
            // lift is 0.31 + 0.225 ≈ 0.54.
            for (int k = 0; k < PUSH; k++) {
                lift += climb;
                climb = (climb - gravity) * DRAG_UP;
            }
            // Binary search for the vertical speed whose peak reaches the apex.
            double lo = 0;
            double hi = 4.0;
            // Thirty halvings of the range 0–4 leave an error of about 4e-9. An apex out of reach
            // settles near 4.
            for (int k = 0; k < 30; k++) {
                double mid = (lo + hi) / 2;
                if (peak(lift, mid) < apex) lo = mid; else hi = mid;
            }
            double up = (lo + hi) / 2;
            // Ticks until the body falls back to the landing height.
            double height = lift;
            double vel = up;
            int n = 0;
            // Keeps falling past take-off while the landing is lower, because a negative rise is a
            // drop. The loop is bounded by LIMIT.
            while (n < LIMIT && (vel > 0 || height > rise)) {
                height += vel;
                vel = (vel - gravity) * DRAG_UP;
                n++;
            }
            flight = Math.max(1, n);
            // Over n ticks, speed v with drag d covers v(1−dⁿ)/(1−d), solved here for v. For 12
            // blocks over 20 ticks: 12·0.09 / (1−0.91²⁰) ≈ 1.27.
            double speed = distance * (1.0 - DRAG) / (1.0 - Math.pow(DRAG, flight));
            // Adds back one tick of gravity and drag, so the speed left after the first movement
            // tick is exactly speed and up.
            player.setDeltaMovement(direction.x * speed / DRAG, up / DRAG_UP + gravity, direction.z * speed / DRAG);
            player.syncVelocity = true;
            player.needsSync = true;
            GearFx.burst(cast.level(), player.position().add(0, 0.3, 0),
                    "dust", cast.color(0xFF8C1A), 1.0f, 3, 0.4, 0.03);
        }

        /** The highest the body gets from the given height and upward speed. */
        private double peak(double height, double velocity) {
            double top = height;
            int n = 0;
            while (n < LIMIT && velocity > 0) {
                height += velocity;
                velocity = (velocity - gravity) * DRAG_UP;
                top = Math.max(top, height);
                n++;
            }
            return top;
        }

        private void land() {
            this.landed = true;
            var player = cast.player();
            var level = cast.level();
            var params = cast.params();
            player.resetFallDistance();
            // The hop's momentum is spent on the point, not carried past it.
            player.setDeltaMovement(player.getDeltaMovement().multiply(0.2, 0, 0.2));
            player.syncVelocity = true;
            var foot = cast.ground(player.getX(), player.getY() + 0.5, player.getZ(), 1, 3);
            var at = foot != null ? foot : player.position();
            int kin = cast.color(0xFF8C1A);
            String grit = cast.particle("grit");
            double radius = Math.max(1.0, params.number("radius", 3.0));
            crown(at, radius);
            GearFx.burst(level, at.add(0, 0.15, 0), "ring", kin, (float) (radius * 0.6), 1, 0, 0);
            GearFx.burst(level, at.add(0, 0.5, 0), grit, kin, 1.2f, 30, radius * 0.3, 0.2);
            GearFx.burst(level, at.add(0, 0.6, 0), "dust", kin, 1.2f, 6, radius * 0.35, 0.05);
            GearFx.crumbs(level, at, 50, radius * 0.4);
            GearFx.sound(level, at, ModSounds.of("act.gear.pounce.land"), 1.3f, 0.7f);
            GearFx.sound(level, at, "minecraft:entity.ravager.attack", 1.0f, 0.8f);

            float damage = params.decimal("damage", 6.0f);
            var blast = new AABB(at, at).inflate(radius + 0.5, 2.5, radius + 0.5);
            for (var living : Strike.foes(level, player, blast)) {
                double planar = Math.hypot(living.getX() - at.x, living.getZ() - at.z);
                if (planar > radius + living.getBbWidth() * 0.5) continue;
                if (Math.abs(living.getY() - at.y) > 2.5) continue;
                // The crest of the impact hits hardest; the rim still dents.
                cast.hurt(living, damage * (float) (1.0 - 0.35 * Math.min(1.0, planar / radius)));
                Strike.knock(living, at, params.number("push", 0.6), params.number("lift", 0.55));
                cast.burn(living);
                cast.afflict(living);
                GearFx.burst(level, living.position().add(0, living.getBbHeight() * 0.5, 0),
                        grit, kin, 1.0f, 6, 0.25, 0.1);
            }

            // A first pounce opens a window for a follow-up.
            int again = params.whole("again", 0);
            // A pounce that was itself a follow-up opens no window, so at most two pounces chain.
            if (again > 0 && !second) Again.offer(cast, AGAIN, again);
        }

        /** Ring of spikes around the landing point. */
        private void crown(Vec3 at, double radius) {
            var level = cast.level();
            var params = cast.params();
            int count = Math.max(0, params.whole("spikes", 7));
            var material = GearFx.block(params.text("block", "minecraft:raw_iron_block"));
            float girth = params.decimal("width", 0.55f);
            float reach = params.decimal("tall", 1.5f);
            int stand = Math.max(8, params.whole("stand", 24));
            // The ring widens with the radius. A radius of 3 places spikes 1.8 blocks out.
            double ring = 0.9 + radius * 0.3;
            double turn = level.getRandom().nextDouble() * Math.PI * 2;
            // Even spikes rise at once, odd ones a tick later.
            for (int index = 0; index < count; index++) {
                // Evenly spaced, with the whole ring given a random starting turn.
                double bearing = turn + Math.PI * 2 * index / count;
                var spot = cast.ground(at.x + Math.cos(bearing) * ring, at.y,
                        at.z + Math.sin(bearing) * ring, 1, 2);
                if (spot == null) continue;
                float facing = (float) Math.toDegrees(bearing) - 90f;
                float tall = reach * (0.75f + level.getRandom().nextFloat() * 0.5f);
                GearTasks.later(level, index % 2, () -> spike(level, spot, material, girth, tall, facing, stand));
            }
        }

        /** One spike display: grows from a stub, holds, then shrinks to a tip. */
        private static void spike(ServerLevel level, Vec3 base, BlockState material,
                                  float girth, float tall, float yaw, int stand) {
            // Random outward lean.
            float lean = 22 + level.getRandom().nextFloat() * 12;
            var root = BossFx.shape(girth * 0.6f, 0.02f, girth * 0.6f, yaw, lean, 45);
            var body = BossFx.shape(girth, tall, girth, yaw, lean, 45);
            var tip = BossFx.shape(girth * 0.4f, 0.02f, girth * 0.4f, yaw, lean, 45);
            BossFx.spawn(level, base.add(0, -0.05, 0), material, root, stand + 12)
                    .then(2, body, 2)
                    .then(stand + 2, tip, 8);
        }
    }
}
