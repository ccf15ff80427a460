/*
 * Holds the client's view of twin flights. receive() stores each server event by ship id and plays
 * launch sparks, while offset() and strength() turn the stored start tick and duration into a
 * displacement off the hull for the renderers, spawning glints at most once per game tick.
 * twinKey(), run once per tick, posts the first-use hint and the ready cue and sends a salvo
 * request when the drop key was clicked or forced is set. An entry is pruned 40 ticks after its
 * flight ends, either in receive() or when offset() finds it expired.
 */
package me.welbevik.unbound.client.space.combat;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.ShipSalvoPayload;
import me.welbevik.unbound.network.WeaveRigPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.WeaveRigs;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The client half of the weave rig's twin: tracks the twin flights the server announces
 * ({@link WeaveRigPayload}), supplies their offset off the hull to the renderers through
 * {@link #offset}, draws their glints, and sends the salvo when the key is pressed.
 */
public final class WeaveRigsClient {

    private static final String KEY = "ship.unbound.rig.";

    private static final int PALE = 0xFF8FE8F0;
    /**
     * A shared random source for cosmetic particles only, separate from the level's random.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** ship id -> the twin currently flying, not yet cleaned up. */
    private static final Map<Integer, Twin> TWINS = new HashMap<>();
    /** Game time when the twin is ready again, for the ready cue. */
    private static long readyAt;
    /** Whether the key hint has been shown. */
    private static boolean hinted;
    /** Fires a salvo on the next key tick. */
    public static boolean forced;

    private WeaveRigsClient() {
    }

    // ——— The salvo ———

    public static void receive(WeaveRigPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Prunes flights that ended over 40 ticks ago before storing; a new event for the same
        // ship replaces its old twin.
        TWINS.values().removeIf(t -> level.getGameTime() > t.from + t.ticks + 40L);
        TWINS.put(payload.ship(), new Twin(payload.from(), payload.ticks(), payload.side()));
        LocalPlayer player = minecraft.player;
        // The ready time and the announcement apply only when the local player is piloting the
        // announced ship; ticks/20 shows the flight length in seconds.
        if (player != null && player.getVehicle() instanceof ShipEntity ship
                && ship.getId() == payload.ship() && ship.pilot() == player) {
            readyAt = payload.from() + payload.rest();
            CometClient.post(Component.translatable(KEY + "twin_on"),
                    Component.translatable(KEY + "twin_on_line", payload.ticks() / 20),
                    PALE, 3500L);
        }
        if (level.getEntity(payload.ship()) instanceof ShipEntity ship) {
            Vec3 muzzle = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
            // The twin's offset at age 14, normalized, gives the direction the launch sparks are
            // thrown; only its x and z are used.
            Vec3 out = WeaveRigs.offset(ship, ship.getYRot(), 14f, payload.side()).normalize();
            int sparks = Quality.cues(26);
            for (int i = 0; i < sparks; i++) {
                double speed = 0.15 + RANDOM.nextDouble() * 0.5;
                level.addParticle(new BossParticle(BossParticle.Kind.SPARK,
                                0xD8FBFF, 1.6F + RANDOM.nextFloat() * 1.6F),
                        muzzle.x, muzzle.y, muzzle.z,
                        out.x * speed + RANDOM.nextGaussian() * 0.08,
                        RANDOM.nextGaussian() * 0.08,
                        out.z * speed + RANDOM.nextGaussian() * 0.08);
            }
            level.addParticle(new BossParticle(BossParticle.Kind.RING,
                            0x8FE8F0, 2.2F),
                    muzzle.x, muzzle.y, muzzle.z, 0, 0, 0);
        }
    }

    // ——— The key ———

    /** The twin salvo key while piloting a rigged ship in flight, one tick. */
    public static void twinKey() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // The key does nothing unless the player pilots a flying, airborne ship whose rig has the
        // twin.
        if (player == null || !(player.getVehicle() instanceof ShipEntity ship)
                || ship.pilot() != player || !WeaveRigs.rig(ship).twin()
                || ship.landed() || !ShipUpkeep.flies(ship)) {
            return;
        }
        long now = ship.level().getGameTime();
        // The hint appears once until remind() clears the flag.
        if (!hinted) {
            hinted = true;
            CometClient.post(Component.translatable(KEY + "twin_hint",
                            ModKeys.name(minecraft.options.keyDrop)),
                    Component.translatable(KEY + "twin_hint_line"), PALE, 6000L);
        }
        // The ready cue fires once per flight, on the first key tick at or after the ready time.
        if (readyAt != 0L && now >= readyAt) {
            readyAt = 0L;
            CometClient.post(Component.translatable(KEY + "twin_ready",
                            ModKeys.name(minecraft.options.keyDrop)),
                    null, PALE, 2500L);
        }
        boolean fire = forced;
        forced = false;
        // Drains every buffered click so that one tick sends at most one salvo request.
        while (minecraft.options.keyDrop.consumeClick()) {
            fire = true;
        }
        if (fire) {
            Services.NETWORK.sendToServer(new ShipSalvoPayload(-3));
        }
    }

    /** Lets the key hint show again. */
    public static void remind() {
        hinted = false;
    }

    // ——— What the renderers ask ———

    /** The twin's current offset off the hull, or null while it stays home. */
    public static @Nullable Vec3 offset(ShipEntity ship, float partial) {
        Twin twin = TWINS.get(ship.getId());
        if (twin == null) {
            return null;
        }
        long now = ship.level().getGameTime();
        float age = now - twin.from + partial;
        // Returns null before the start and after the end, and drops the entry once it is 40 ticks
        // past the end.
        if (age < 0f || age > twin.ticks) {
            if (age > twin.ticks + 40f) {
                TWINS.remove(ship.getId());
            }
            return null;
        }
        Vec3 offset = WeaveRigs.offset(ship, ship.getYRot(partial), age, twin.side);
        // Renderers may call this every frame; the drawn tick limits glints to once per game tick
        // and skips them while the game is paused.
        if (now > twin.drawn && !Minecraft.getInstance().isPaused()) {
            twin.drawn = now;
            glints(ship, twin, offset, age);
        }
        return offset;
    }

    /** How much the offset bridges to home as the twin returns, 1 = fully out. */
    public static float strength(ShipEntity ship, float partial) {
        Twin twin = TWINS.get(ship.getId());
        if (twin == null) {
            return 0f;
        }
        float age = ship.level().getGameTime() - twin.from + partial;
        // Stays at 1 until 12 ticks before the end, then falls linearly to 0, e.g. 6 ticks left
        // gives 0.5.
        return Math.max(0f, Math.min(1f, (twin.ticks - age) / 12f));
    }

    /** The twin's world position, or null without a twin out. */
    public static @Nullable Vec3 lured(Entity baron) {
        if (!(baron instanceof ShipEntity ship)) {
            return null;
        }
        // Partial 1 places it at the current tick's end; the call can also spawn glints or prune
        // the entry.
        Vec3 offset = offset(ship, 1f);
        return offset == null ? null : ship.position().add(0, ship.getBbHeight() * 0.5, 0).add(offset);
    }

    private static void glints(ShipEntity ship, Twin twin, Vec3 offset, float age) {
        if (!(ship.level() instanceof ClientLevel level)) {
            return;
        }
        Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0).add(offset);
        double spread = ship.form().width() * 0.5;
        double height = ship.form().height() * 0.4;
        // The last 1.5 ticks count as settled and burst 34 quality-scaled cues plus a ring and a
        // white spark. Before that it spawns 8 per tick for the first 14 ticks, then 4.
        boolean settled = age >= twin.ticks - 1.5f;
        int n = settled ? Quality.cues(34) : Quality.particles(age < 14f ? 8 : 4);
        for (int i = 0; i < n; i++) {
            double x = at.x + (RANDOM.nextDouble() - 0.5) * 2.0 * spread;
            double y = at.y + (RANDOM.nextDouble() - 0.5) * 2.0 * height;
            double z = at.z + (RANDOM.nextDouble() - 0.5) * 2.0 * spread;
            double spin = settled ? 0.25 : 0.02;
            level.addParticle(new BossParticle(i % 4 == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.MOTE,
                            i % 2 == 0 ? 0xD8FBFF : 0x8FE8F0, 1.8F + RANDOM.nextFloat() * 1.6F),
                    x, y, z, RANDOM.nextGaussian() * spin, RANDOM.nextGaussian() * spin, RANDOM.nextGaussian() * spin);
        }
        if (settled) {
            level.addParticle(new BossParticle(BossParticle.Kind.RING, 0x8FE8F0, 3f),
                    at.x, at.y, at.z, 0, 0, 0);
            level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 5f),
                    at.x, at.y, at.z, 0, 0, 0);
        }
    }

    // ——— State ———

    /** One twin flight as the client renders it, built from the server's one event. */
    private static final class Twin {
        final long from;
        final int ticks;
        final int side;
        long drawn;

        Twin(long from, int ticks, int side) {
            this.from = from;
            this.ticks = ticks;
            this.side = side;
            // Starting one tick before from lets the first tick of the flight draw glints.
            this.drawn = from - 1;
        }
    }
}
