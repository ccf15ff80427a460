package me.welbevik.unbound.client.space.aboard;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.ShipShutter;
import me.welbevik.unbound.network.DeckCuePayload;
import me.welbevik.unbound.network.DeckStatusPayload;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.autopilot.Voyage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * CLIENT: the flying deck's state as streamed by the server. Keeps the latest {@link DeckStatusPayload} and the
 * last two feed beats, interpolates the pose between beats, follows the decoded voyage while it runs, and answers
 * where the viewed world, the camera and the ship's orientation are.
 */
public final class DeckView {
    private static @Nullable DeckStatusPayload status;
    /** Interpolation pair: the last synced pose and the one before it, with the game tick it arrived. */
    private static @Nullable DeckStatusPayload feed, feedBefore;
    private static long feedTick;
    /** The decoded voyage, cached against its encoded line. */
    private static @Nullable String voyageLine;
    private static @Nullable Voyage voyage;
    /** Bed beats, client local time (millis): fall-asleep start and wake moment; -1 = none. */
    private static long asleepAt = -1, wokeAt = -1;

    private DeckView() {
    }

    /**
     * Takes a status update from the server. Feed beats only shift the interpolation pair for the ship already in
     * view; a full status replaces the state and drops the pair on a new ship, an active voyage or a landing.
     */
    public static void receive(DeckStatusPayload payload) {
        if (payload.feed()) {
            // A feed for no or another ship is stale: ignore it.
            if (status != null && status.ship().equals(payload.ship())) {
                feedBefore = feed;
                feed = payload;
                // The arrival tick anchors the lerp in position and orientation; it is 0 when no
                // level is loaded.
                feedTick = level() == null ? 0L : level().getGameTime();
            }
            return;
        }
        boolean newShip = status == null || !status.ship().equals(payload.ship());
        status = payload;
        // A new ship must not lerp from the old ship's last beat.
        if (newShip) {
            feed = null;
            feedBefore = null;
        }
        // Decodes only when the line changes. The first call always decodes, since voyageLine
        // starts null.
        if (!payload.voyage().equals(voyageLine)) {
            voyageLine = payload.voyage();
            voyage = Voyage.decode(payload.voyage());
        }
        // No feed interpolation during a voyage or once landed.
        if (!payload.voyage().isEmpty() || payload.landed()) {
            feed = null;
            feedBefore = null;
        }
    }

    public static void cue(DeckCuePayload payload) {
        // Cue codes 0 to 3; any other value is ignored.
        switch (payload.cue()) {
            case 0 -> ShipShutter.begin(
                    net.minecraft.network.chat.Component.translatable(payload.caption()),
                    net.minecraft.network.chat.Component.translatable(payload.route()));
            case 1 -> ShipShutter.release();
            // Bed fade: 2 starts falling asleep, 3 marks waking.
            case 2 -> {
                asleepAt = Util.getMillis();
                wokeAt = -1;
            }
            case 3 -> {
                // A wake cue with no sleep started is ignored.
                if (asleepAt >= 0) wokeAt = Util.getMillis();
            }
            default -> {
            }
        }
    }

    /** Per client tick: clears the state off deck, spawns deck dust and flight effects, ends the sleep fade. */
    public static void tick() {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        // Only the status is cleared here; feed beats and the sleep fade stay until the next
        // status or an aboard exit.
        if (minecraft.player == null || minecraft.level == null) {
            status = null;
            return;
        }
        // Not riding a ship: the shutter ticks on its own.
        if (!(minecraft.player.getVehicle() instanceof me.welbevik.unbound.space.ShipEntity)) {
            ShipShutter.tickAlone();
        }
        // Left the aboard world: drop everything.
        if (!Aboard.is(minecraft.level) && status != null) {
            status = null;
            feed = null;
            feedBefore = null;
            asleepAt = wokeAt = -1;
        }
        // Dust and flight effects only aboard and while the game runs.
        if (status != null && Aboard.is(minecraft.level) && !minecraft.isPaused()) {
            DeckSky.tick(minecraft.level, status);
            // Flight effects are off once landed.
            if (!(feed != null ? feed : status).landed()) {
                FlightFx.deck(DeckView.jump(0f), DeckView.speed(0f));
            }
        }
        // The reset comes 2.5 s after waking, after sleep() has already faded to 0 at 2 s.
        if (wokeAt >= 0 && Util.getMillis() - wokeAt > 2500) asleepAt = wokeAt = -1;
    }

    private static net.minecraft.client.multiplayer.@Nullable ClientLevel level() {
        return net.minecraft.client.Minecraft.getInstance().level;
    }

    /** Whether the deck view applies to [level]: a status is held and the level is an aboard world. */
    public static boolean active(net.minecraft.client.multiplayer.@Nullable ClientLevel level) {
        return level != null && status != null && Aboard.is(level);
    }

    public static boolean active() {
        return active(level());
    }

    public static @Nullable DeckStatusPayload status() {
        return status;
    }

    public static @Nullable Voyage voyage() {
        return voyage;
    }

    /** The dim in view. */
    public static @Nullable ResourceKey<net.minecraft.world.level.Level> world() {
        if (status == null) return null;
        // The latest feed beat's world wins over the status. An unparsable id gives null.
        var id = net.minecraft.resources.Identifier.tryParse((feed != null ? feed : status).world());
        return id == null ? null : ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id);
    }

    /** The world in view if it is a space world, else null. */
    public static @Nullable ResourceKey<net.minecraft.world.level.Level> space() {
        var d = world();
        return d == null || !SpaceMap.isSpace(d) ? null : d;
    }

    private static double time(float partial) {
        var level = level();
        return level == null ? 0.0 : level.getGameTime() + partial;
    }

    /** The deck position: the voyage formula while it runs, interpolated between feed beats, else the status. */
    public static Vec3 position(float partialTicks) {
        if (status == null) return Vec3.ZERO;
        // The voyage drives the pose only while its space is the world in view.
        if (voyage != null && voyage.space.equals(world())) return voyage.position(time(partialTicks));
        if (feed != null) {
            if (feedBefore == null) return feed.at(); // first beat aboard
            // Lerp from the previous beat to the latest over one tick after it arrived.
            var level = level();
            // dt is the ticks since the beat arrived plus partial, held within 0..1. If the beat
            // arrived this tick and partial is 0.4, the deck is 40% of the way there. Once a tick
            // has passed, it sits on the latest beat.
            float dt = level == null ? 1f : Mth.clamp(level.getGameTime() - feedTick + partialTicks, 0f, 1f);
            return feedBefore.at().lerp(feed.at(), dt);
        }
        return status.at();
    }

    /** The camera eye: the deck position, eased toward the arrival point across a jump. */
    public static Vec3 eye(float partialTicks) {
        Vec3 hearth = position(partialTicks);
        DeckStatusPayload s = feed != null ? feed : status;
        if (s == null || s.jump() <= 0f) return hearth;
        // Jump progress is pushed ahead within the tick at 1/80 per tick and capped at 1.
        float p = Mth.clamp(s.jump() + partialTicks / 80f, 0f, 1f);
        float smooth = p * p * (3f - 2f * p);
        // This is a smoothstep, blended 35% toward a second smoothstep of itself. For p = 0.25:
        // smooth 0.156, double 0.066, eased about 0.125.
        float eased = Mth.lerp(0.35f, smooth, smooth * smooth * (3f - 2f * smooth));
        // Offset by the arrival point relative to the synced position.
        return hearth.add(s.arrival().subtract(s.at()).scale(eased));
    }

    public static float jump(float partialTicks) {
        DeckStatusPayload s = feed != null ? feed : status;
        // Same progress as eye(); a zero or negative synced jump means no jump.
        return s == null || s.jump() <= 0f ? 0f : Mth.clamp(s.jump() + partialTicks / 80f, 0f, 1f);
    }

    public static float speed(float partialTicks) {
        if (voyage != null && voyage.space.equals(world())) return (float) (voyage.speed(time(partialTicks)) * 20);
        DeckStatusPayload s = feed != null ? feed : status;
        return s == null ? 0f : s.speed();
    }

    /** Unit direction the deck is moving in: the voyage's course while it runs, else the last feed step. */
    public static Vec3 heading(float partialTicks) {
        if (voyage != null && voyage.space.equals(world())) {
            // A near-zero voyage speed counts as no heading.
            return voyage.speed(time(partialTicks)) > 0.0001 ? voyage.course : Vec3.ZERO;
        }
        if (feed != null && feedBefore != null) {
            Vec3 step = feed.at().subtract(feedBefore.at());
            // A step under 0.001 blocks counts as standing still, which avoids normalizing a
            // near-zero vector.
            return step.lengthSqr() > 1.0e-6 ? step.normalize() : Vec3.ZERO;
        }
        return Vec3.ZERO;
    }

    /**
     * Ship orientation from yaw, pitch and roll: the voyage's while it runs, else the synced pose, blended
     * between feed beats.
     */
    public static Quaternionf orientation(float partialTicks) {
        float yaw, pitch, roll;
        if (voyage != null && voyage.space.equals(world())) {
            double t = time(partialTicks);
            yaw = voyage.yaw(t);
            pitch = voyage.pitch(t);
            roll = 0f;
        } else {
            DeckStatusPayload s = feed != null ? feed : status;
            if (s == null) return new Quaternionf();
            yaw = s.yaw();
            pitch = s.pitch();
            roll = s.roll();
            // Blend the pose between feed beats so the facing doesn't snap at each one.
            if (feed != null && feedBefore != null) {
                var level = level();
                float dt = level == null ? 1f : Mth.clamp(level.getGameTime() - feedTick + partialTicks, 0f, 1f);
                // wrapDegrees takes the short way round. From 170 to -170 the difference -340
                // wraps to 20, so yaw passes through 180 instead of sweeping back through 0.
                yaw = feedBefore.yaw() + Mth.wrapDegrees(feed.yaw() - feedBefore.yaw()) * dt;
                pitch = Mth.lerp(dt, feedBefore.pitch(), feed.pitch());
                roll = Mth.lerp(dt, feedBefore.roll(), feed.roll());
            }
        }
        // Yaw is applied first, then pitch, then roll, all converted from degrees; yaw and roll
        // are negated.
        return new Quaternionf().rotationY(-yaw * (float) (Math.PI / 180))
                .rotateX(pitch * (float) (Math.PI / 180))
                .rotateZ(-roll * (float) (Math.PI / 180));
    }

    /** Rotates a ship-local vector into space: X and Z mirrored, then the ship orientation applied. */
    public static org.joml.Vector3f toSpace(org.joml.Vector3f v, float partialTicks) {
        // Mirroring X and Z is a 180° turn about the vertical.
        return orientation(partialTicks).transform(new org.joml.Vector3f(-v.x, v.y, -v.z));
    }

    /** Sky rotation: the inverse ship orientation, turned 180° about the vertical. */
    public static Matrix4f skyRotation(float partialTicks) {
        // For a unit quaternion the conjugate is the inverse.
        Quaternionf u = orientation(partialTicks).conjugate();
        return new Matrix4f().rotationY((float) Math.PI).rotate(u);
    }

    /** Bed sleep envelope: 0→1 over 1.8s after falling asleep, back to 0 over 2s after waking (0 = none). */
    public static float sleep() {
        if (asleepAt < 0) return 0f;
        long now = Util.getMillis();
        // While waking, the envelope starts from 1 whatever it had reached; 1 s after waking it is
        // 0.5.
        if (wokeAt >= 0) return 1f - Mth.clamp((now - wokeAt) / 2000f, 0f, 1f);
        return Mth.clamp((now - asleepAt) / 1800f, 0f, 1f);
    }

    /** Debug line summarising the deck state. */
    public static String describe() {
        if (status == null) return "no deck";
        Vec3 p = position(0f);
        // Locale.ROOT keeps the decimal point a dot in every locale.
        return String.format(java.util.Locale.ROOT,
                "ship=%s form=%s-%s world=%s at=%.0f %.0f %.0f speed=%.1f voyage=%s jump=%.2f modules=%s",
                status.ship(), status.form(), status.klass(), status.world(), p.x, p.y, p.z, speed(0f),
                voyage == null ? "-" : voyage.target + " " + Math.round(voyage.remaining(time(0f))), jump(0f),
                status.modules());
    }

    static void log(String event) {
        ModCommon.LOGGER.debug("Deck view: {}", event);
    }
}
