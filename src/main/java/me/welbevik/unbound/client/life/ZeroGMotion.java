package me.welbevik.unbound.client.life;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.item.ArtifactItem;
import me.welbevik.unbound.life.ZeroG;
import me.welbevik.unbound.network.StarGearActionPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.belt.DriftRock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side zero-g movement for the local player. All state is static, so it describes a single
 * player, and it is reset only where tick() finds no player.
 */
public final class ZeroGMotion {

    private ZeroGMotion() {}

    // MMU: cruising speed, sprinting speed, and the most the thrust can change velocity per tick.
    private static final double MMU_SPEED = 0.32;
    private static final double MMU_SPRINT = 0.50;
    private static final double MMU_ACCEL = 0.045;

    private static boolean gliding;
    private static boolean wasJump;
    /** Ticks before the sail may deploy again. */
    private static int folded;

    public static boolean gliding() {
        return gliding;
    }

    /** Closes the sail and keeps it from redeploying for at least the given number of ticks. */
    public static void fold(int ticks) {
        folded = Math.max(folded, ticks);
        setGliding(false);
    }

    /** Entity id of the ship the player is tethered to, or -1 for none. */
    private static int shipId = -1;

    /** Sets the ship the player is tethered to (-1 for none). */
    public static void tether(int shipId) {
        ZeroGMotion.shipId = shipId;
    }

    /**
     * Runs once per client tick. The counters and the jump edge update before any early return, so
     * they stay current while riding, spectating or flying.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Writes the field directly rather than through setGliding, so no packet is sent while
        // there is no player.
        if (p == null) { gliding = false; shipId = -1; return; }
        if (folded > 0) folded--;
        if (detach > 0) detach--;

        boolean jump = p.input.keyPresses.jump();
        boolean edge = jump && !wasJump;
        wasJump = jump;

        // No custom movement while riding, spectating or flying.
        if (p.isPassenger() || p.isSpectator() || p.getAbilities().flying) { setGliding(false); return; }
        boolean weightless = ZeroG.weightless(p);
        boolean mmu = weightless && ZeroG.mmu(p);

        // Magboots: stand on a hull under your feet and move with it; a fresh jump lets go for a moment.
        if (weightless && ZeroG.magBoots(p)) {
            // Detach is decremented at the start of each tick, so carry is skipped for this tick
            // and the next eleven.
            if (edge) detach = 12;                    // a beat to step off into a mid-air drift
            if (detach == 0 && carry(p)) {
                setGliding(false);
                tetherPull(p);
                return;
            }
        }
        // On the ground without jump held, the MMU falls through to glide, which closes the sail
        // because the player is on the ground.
        if (mmu && (!p.onGround() || jump)) { thrust(mc, p); setGliding(false); }
        else { glide(p, jump, weightless); }
        tetherPull(p);
    }

    /** Radius searched for hulls to stand on. */
    private static final double SEEK = 24;
    private static final double TAUT = 32;     // the tether only pulls beyond this distance
    private static final double PULL = 0.02;   // pull gained per block past TAUT

    /** Hull we stood on last tick (-1 if none) and our horizontal offset from it. */
    private static int riding = -1;
    private static double offsetX;
    private static double offsetZ;
    /** Where the last carry placed us. */
    private static @Nullable Vec3 placed;

    /**
     * Keeps the player standing on a hull under their feet, following its motion. Prefers the hull
     * ridden last tick, otherwise searches nearby. Returns false when there is none.
     */
    private static boolean carry(LocalPlayer p) {
        AABB feet = p.getBoundingBox();
        Entity held = riding < 0 ? null : p.level().getEntity(riding);
        Entity ride = null;
        // Drift rocks are never kept from last tick; the search below finds them again every tick.
        if (held != null && ZeroG.hull(held) && !(held instanceof DriftRock) && placed != null) {
            // Stay on the hull we were riding while we are still over it.
            Vec3 q = p.position().subtract(placed);
            Vec3 off = new Vec3(offsetX + q.x, 0, offsetZ + q.z);
            AABB b = held.getBoundingBox();
            // Half-size plus the same 0.4 margin that under() allows.
            double hx = b.getXsize() / 2 + 0.4, hz = b.getZsize() / 2 + 0.4;
            // Rising more than 0.7 above the last deck top lets go of the held hull.
            if (Math.abs(off.x) <= hx && Math.abs(off.z) <= hz && feet.minY <= placed.y + 0.7) {
                ride = held; offsetX = off.x; offsetZ = off.z;
            }
        }
        if (ride == null) {
            for (Entity e : p.level().getEntities(p, feet.inflate(SEEK), ZeroG::hull)) {
                Vec3 eMoved = e.position().subtract(e.xo, e.yo, e.zo);
                // The box at the hull's previous position is tested too, so a hull that moved out
                // from under the feet this tick is still caught.
                if (under(feet, e.getBoundingBox().move(-eMoved.x, -eMoved.y, -eMoved.z))
                        || under(feet, e.getBoundingBox())) {
                    ride = e;
                    // Offsets from non-rock hulls are taken from their previous position; for
                    // rocks the offset is not used when placing the player.
                    Vec3 ref = e instanceof DriftRock ? e.position() : e.position().subtract(eMoved);
                    offsetX = p.getX() - ref.x; offsetZ = p.getZ() - ref.z; break;
                }
            }
        }
        if (ride == null) { riding = -1; placed = null; return false; }
        riding = ride.getId();
        // On drift rocks keep our own horizontal position; on other hulls follow the hull.
        double top = ride.getBoundingBox().maxY;
        p.setPos(ride instanceof DriftRock ? p.getX() : ride.getX() + offsetX, top,
                ride instanceof DriftRock ? p.getZ() : ride.getZ() + offsetZ);
        placed = p.position();
        Vec3 v = p.getDeltaMovement();
        // Damp horizontal drift once standing on the deck.
        p.setDeltaMovement(v.x * 0.6, 0, v.z * 0.6);
        p.setOnGround(true);
        p.resetFallDistance();
        return true;
    }

    private static boolean under(AABB feet, AABB box) {
        // The feet must overlap the box horizontally within a 0.4 margin and sit from 0.4 below to
        // 0.7 above its top.
        return feet.maxX > box.minX - 0.4 && feet.minX < box.maxX + 0.4
                && feet.maxZ > box.minZ - 0.4 && feet.minZ < box.maxZ + 0.4
                && feet.minY >= box.maxY - 0.4 && feet.minY <= box.maxY + 0.7;
    }

    /** Ticks the magboots stay released after a jump. */
    private static int detach;
    /** Thrust tick counter pacing the jet puffs and sounds. */
    private static int puff;

    /** Reels the player back toward the tethered ship once farther than TAUT. */
    private static void tetherPull(LocalPlayer p) {
        if (shipId < 0) return;
        Entity ship = p.level().getEntity(shipId);
        if (ship == null) return;
        Vec3 target = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 dv = target.subtract(p.position());
        double dist = dv.length();
        if (dist <= TAUT || dist < 1e-3) return;

        Vec3 dir = dv.scale(1 / dist);
        Vec3 vel = p.getDeltaMovement();
        // Pull grows 0.02 per block past TAUT and reaches its 0.12 cap at 38 blocks; at 36 blocks
        // it is 0.08.
        double pull = Math.min(0.12, (dist - TAUT) * PULL);
        // Cancel most of the speed moving away from the ship, then add the pull; total speed is capped.
        Vec3 v = vel;
        // Positive when moving away from the ship; 70% of that outward speed is removed.
        double closing = -v.dot(dir);
        if (closing > 0) v = v.add(dir.scale(closing * 0.7));
        v = v.add(dir.scale(pull));
        double sp = v.length();
        // Total speed is capped at 0.9 blocks per tick.
        if (sp > 0.9) v = v.scale(0.9 / sp);
        p.setDeltaMovement(v);
        p.resetFallDistance();
    }

    /**
     * Jetpack flight: WASD moves along the look direction and its side, jump climbs and sneak
     * descends. Velocity eases toward the target speed by at most MMU_ACCEL per tick; with no keys
     * held the target is rest.
     */
    private static void thrust(Minecraft mc, LocalPlayer p) {
        var keys = p.input.keyPresses;
        Vec3 look = p.getLookAngle();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 side = look.cross(up);
        // Looking straight up or down leaves no horizon: strafe then falls back to +X.
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        else side = side.normalize();

        // No thrust input while a screen is open.
        Vec3 dir = Vec3.ZERO;
        if (mc.gui.screen() == null) {
            dir = look.scale((keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0))
                    .add(side.scale((keys.right() ? 1 : 0) - (keys.left() ? 1 : 0)))
                    .add(up.scale((keys.jump() ? 1 : 0) - (keys.shift() ? 1 : 0)));
        }
        double top = keys.sprint() ? MMU_SPRINT : MMU_SPEED;
        // Normalizing first keeps combined keys, such as a diagonal, at the same top speed.
        Vec3 target = dir.lengthSqr() < 1e-4 ? Vec3.ZERO : dir.normalize().scale(top);

        Vec3 v = p.getDeltaMovement();
        Vec3 dv = target.subtract(v);
        double dvLen = dv.length();
        // From rest, reaching MMU_SPEED takes 8 ticks (0.32 / 0.045 ≈ 7.1) and MMU_SPRINT takes
        // 12.
        if (dvLen > MMU_ACCEL) dv = dv.scale(MMU_ACCEL / dvLen);
        // A slight upward bias on top of the thrust.
        p.setDeltaMovement(v.add(dv).add(0, 0.008, 0));
        p.resetFallDistance();
        // Jets fire only while the velocity is changing, not when cruising at the target speed.
        if (dv.lengthSqr() > 1e-5) jets(p, dv);
    }

    private static void jets(LocalPlayer p, Vec3 dv) {
        // A fume puff every other thrusting tick, a hiss every sixth.
        if (++puff % 2 == 0) {
            // Nozzle behind the player's back, following body yaw.
            float a = p.yBodyRot * Mth.DEG_TO_RAD;
            Vec3 nozzle = new Vec3(Mth.sin(a) * 0.35, 1.15, -Mth.cos(a) * 0.35);
            Vec3 at = p.position().add(nozzle);
            if (Quality.particle()) {
                // dv is never near zero here because jets() is only called above a length threshold,
                // so normalize has a direction to work with.
                Vec3 back = dv.normalize().scale(-0.25);
                // Cool blue-white plume blown opposite to the thrust.
                p.level().addParticle(GearFx.particle("fume", 0xE8F4FF, 0.35f),
                        at.x, at.y, at.z, back.x, back.y, back.z);
            }
            if (puff % 6 == 0)
                p.level().playLocalSound(at.x, at.y, at.z, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH),
                        SoundSource.PLAYERS, 0.06f, 2f, false);
        }
    }

    private static void setGliding(boolean on) {
        // Only the edge is network traffic — this is called every tick.
        if (gliding == on) return;
        gliding = on;
        Services.NETWORK.sendToServer(new StarGearActionPayload(1, on ? 1 : 0));
    }

    private static @Nullable Params sail(LocalPlayer p) {
        // The first worn artifact with a "glide" perk supplies the parameters; null when none has
        // one.
        for (var worn : Services.ARTIFACTS.worn(p))
            if (worn.getItem() instanceof ArtifactItem a)
                for (GearCatalog.Perk perk : a.spec().perks())
                    if (perk.kind().equals("glide")) return perk.params();
        return null;
    }

    private static void glide(LocalPlayer p, boolean jump, boolean weightless) {
        Params g = sail(p);
        // The sail stays open only while jump is held.
        if (g == null || folded > 0 || !jump
                || p.onGround() || p.isInWater() || p.isFallFlying()) {
            setGliding(false); return;
        }
        // Outside zero-g the sail only opens once the player has fallen far enough.
        if (!gliding && !weightless && p.fallDistance < g.number("fall", 2.0)) return;
        setGliding(true);

        Vec3 look = p.getLookAngle();
        Vec3 v = p.getDeltaMovement();
        double speed = g.number("speed", 0.45);
        double accel = g.number("accel", 0.035);

        // Weightless: steer toward where you look, like the MMU.
        if (weightless) {
            Vec3 dv = look.scale(speed).subtract(v);
            double len = dv.length();
            if (len > accel) dv = dv.scale(accel / len);
            p.setDeltaMovement(v.add(dv).add(0, 0.008, 0));
            p.resetFallDistance();
            return;
        }

        // Otherwise push along the horizontal facing up to the sail's speed, and limit the descent
        // rate, allowing a faster drop when looking down.
        Vec3 flat = new Vec3(look.x, 0, look.z);
        Vec3 dir = flat.lengthSqr() < 1e-4 ? Vec3.ZERO : flat.normalize();             // facing, horizontal
        double along = v.x * dir.x + v.z * dir.z;
        // Push is never negative and stops once speed along the facing reaches the sail's speed.
        double push = Math.min(accel, Math.max(0, speed - along));
        double sink = -Math.abs(g.number("sink", 0.08));   // a glide only descends; never let data sign fling you up

        double down = Math.max(0, -look.y);
        // With the default sink of 0.08, level flight descends at most 0.08 per tick and looking
        // straight down 0.24; the push also doubles when looking straight down.
        double dropTo = sink * (1 + down * 2);
        p.setDeltaMovement(
                v.x * 0.98 + dir.x * push * (1 + down),
                Math.max(v.y, dropTo),                     // fall no faster than dropTo
                v.z * 0.98 + dir.z * push * (1 + down));
        // No fall damage builds up while the sail is open.
        p.resetFallDistance();
    }

}
