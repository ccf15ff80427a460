package me.welbevik.unbound.space.far.weave;

import com.google.common.collect.MapMaker;

import java.util.Map;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hazards of the Weave's places, run every 10 ticks: the Sargasso's snaring silk and the
 * Scarfield's gusting scars, plus the hand-off to the other places' own ticks.
 */
public final class WeaveHazards {
    /**
     * value is the grip, from 0 to SNARE_MAX; sent is the last value pushed to the client; told
     * and sounded are the game times of the last warning and sound; wrapped marks that the snared
     * progress was granted for this snaring.
     */
    private static final class Snare { float value, sent; long told; boolean wrapped; long sounded; }

    /**
     * Weak keys let a discarded ship drop its snare. Snares live only in memory and are lost when
     * the server stops.
     */
    private static final Map<ShipEntity, Snare> SNARES = new MapMaker().weakKeys().makeMap();

    /** Per-player record of the cycle in which each scar last harmed them. */
    private static final class Ears { final long[] harmed = new long[32]; long told; }

    private static final Map<ServerPlayer, Ears> EARS = new MapMaker().weakKeys().makeMap();

    private WeaveHazards() {}

    /** A translated line under the Weave's place keys. */
    public static Component text(String key, Object... args) { return FarRoads.WEAVE.text("place." + key, args); }

    /** The most a snare can grow to. */
    public static final float SNARE_MAX = 0.7F;

    public static final String EYE = "underweave/sargasso/eye";
    public static final String HEARD = "underweave/scarfield/heard";
    public static final String EMPTY = "underweave/scarfield/empty";

    /** Radius in which an open scar's gust harms a piloted ship, and the range a scar can be heard from. */
    private static final double GUST_HARM = 46.0, LISTEN = 170.0;
    /** Half-angle of the listening cone. */
    private static final double LISTEN_ANGLE = Math.toRadians(20.0);

    /**
     * Spectators and ships mid-jump are skipped, so no place hazard runs on them during a jump.
     */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            FarPlace place = FarPlaces.at(level, player.position());
            if (place == null) continue;
            ShipEntity ship = player.getVehicle() instanceof ShipEntity s ? s : null;
            if (ship != null && ship.jumping()) continue;
            if (place == WeavePlaces.SARGASSO) sargasso(level, player, ship, place, now);
            else if (place == WeavePlaces.SCARFIELD) scarfield(level, player, ship, place, now);
            else if (place == WeavePlaces.SHEER) Sheer.tick(level, player, ship, place, now);
            else if (place == WeavePlaces.SAMPLER) Sampler.tick(level, player, ship, place, now);
            else if (place == WeavePlaces.FIRST_THREAD) FirstThread.tick(level, player, ship, place, now);
        }
    }

    private static void sargasso(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship,
            FarPlace place, long now) {
        Vec3 pos = player.position();
        Vec3 mouth = place.center();
        double toMouth = Math.hypot(pos.x - mouth.x, pos.z - mouth.z);
        // The eye is granted once per player, on coming within 240 blocks horizontally of the
        // centre, whether or not they pilot a ship.
        if (toMouth < WeaveField.EYE && !ProgressManager.of(player).has(EYE)) {
            ProgressManager.grant(player, EYE);
            Notice.send(player, Notice.Kind.DONE, text("eye"));
            level.playSound(null, pos.x, pos.y, pos.z, ModSounds.of("act.weave.eye"), SoundSource.AMBIENT, 2.0F, 0.5F);
            level.playSound(null, pos.x, pos.y, pos.z, ModSounds.layer(SoundEvents.BEACON_AMBIENT), SoundSource.AMBIENT, 1.4F, 0.6F);
        }
        // Only the pilot's tick drives the snare, so a crewed ship is not gripped once per rider.
        if (ship == null || ship.pilot() != player) return;
        WeaveField field = WeaveField.of(place);
        Snare snare = SNARES.computeIfAbsent(ship, k -> new Snare());
        // Outside the eye, touching the silk grips the ship; beaming or firing tears it loose.
        boolean wrapped = toMouth >= WeaveField.EYE && touches(level, field, ship);
        boolean breaking = ship.kit().beaming() || ShipGuns.state(ship) == 1;
        Vec3 hull = ship.position().add(0, ship.getBbHeight() * 0.5, 0);

        // Creative pilots are never gripped. Breaking free wins over silk contact. Growth is 0.24
        // per run, so 0 goes to 0.24, then 0.48, then 0.7 (capped) in three runs. The sound
        // repeats at most every 4 ticks.
        if (wrapped && !breaking && !player.isCreative()) {
            if (snare.value < SNARE_MAX) {
                snare.value = Math.min(SNARE_MAX, snare.value + 0.24F);
                if (now - snare.sounded >= 4) { snare.sounded = now;
                    level.playSound(null, hull.x, hull.y, hull.z, ModSounds.of("act.weave.snare"), SoundSource.PLAYERS, 2.0F, 0.5F); }
                level.sendParticles(new BossParticle(BossParticle.Kind.SILK, 0xC8A0FF, 1.4F),
                        hull.x, hull.y, hull.z, 14, ship.getBbWidth() * 0.5, ship.getBbHeight() * 0.5,
                        ship.getBbWidth() * 0.5, 0.05);
            }
            // Granted once per snaring; the flag clears only when the ship is both clear of the
            // silk and fully free.
            if (!snare.wrapped) {
                snare.wrapped = true;
                ProgressManager.grant(player, "underweave/sargasso/snared");
            }
        }
        // Tearing strips 0.14 per run, so a full 0.7 snare breaks in five runs. Once clear of
        // the silk, the snare slips only 0.012 per run, about 59 runs from full. The final tear
        // always sounds, despite the 4-tick limit.
        if (breaking && snare.value > 0.0F) {
            snare.value = Math.max(0.0F, snare.value - 0.14F);
            if (now - snare.sounded >= 4 || snare.value <= 0.0F) { snare.sounded = now;
                level.playSound(null, hull.x, hull.y, hull.z, ModSounds.of("act.weave.snare.tear"), SoundSource.PLAYERS, 1.6F, 0.7F + level.getRandom().nextFloat() * 0.3F); }
            level.sendParticles(new BossParticle(BossParticle.Kind.SILK, 0xF0C060, 1.2F),
                    hull.x, hull.y, hull.z, 10, ship.getBbWidth() * 0.6, ship.getBbHeight() * 0.6,
                    ship.getBbWidth() * 0.6, 0.25);
            // This only fires on the run the value reaches zero, because the branch needs a value
            // above zero on entry.
            if (snare.value <= 0.0F) Notice.send(player, Notice.Kind.DONE, text("snare_free"));
        } else if (!wrapped && snare.value > 0.0F) {
            // Slowly slips loose once clear of the silk.
            snare.value = Math.max(0.0F, snare.value - 0.012F);
        }
        // Resetting only at zero keeps the snared grant to one per snaring.
        if (!wrapped && snare.value <= 0.0F) snare.wrapped = false;

        // Warnings show a percentage, e.g. 0.7 becomes 70, and repeat at most every 80 ticks while
        // above 0.3.
        if (snare.value > 0.3F && now - snare.told > 80) {
            snare.told = now;
            Notice.send(player, Notice.Kind.WARN, text("snare", Math.round(snare.value * 100)));
        }
        // The client is sent changes of at least 0.03 only, so slipping at 0.012 per run sends
        // about every third run. A final zero is always sent so the client clears.
        if (Math.abs(snare.value - snare.sent) >= 0.03F || (snare.value == 0.0F && snare.sent != 0.0F)) {
            snare.sent = snare.value;
            Services.NETWORK.sendToPlayer(player, new FarCuePayload(5, "snare", snare.value, 0.0F));
        }
    }

    /** True when the hull's slightly inflated box overlaps a Sargasso silk block. */
    static boolean touches(ServerLevel level, WeaveField field, ShipEntity ship) {
        // The 0.6 inflation counts near misses as contact.
        AABB box = ship.getBoundingBox().inflate(0.6);
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX), y1 = Mth.floor(box.maxY), z1 = Mth.floor(box.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // A single unloaded column switches the whole test to density sampling, even if
            // earlier columns were read.
            if (!level.hasChunk(x >> 4, z >> 4)) return densityTouches(field, ship); // unloaded chunk: sample the field
            for (int y = y0; y <= y1; y++) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.is(ModWeave.SARGASSO_TANGLE.get()) || state.is(ModWeave.SARGASSO_SNARL.get())
                        || state.is(ModWeave.SARGASSO_FLOSS.get()) || state.is(ModWeave.SARGASSO_SKEIN.get())) return true;
            }
        }
        return false;
    }

    /** Unloaded-chunk fallback: samples the field's density at the hull's centre and six points around it. */
    private static boolean densityTouches(WeaveField field, ShipEntity ship) {
        // This is the same 0.6 inflation as the block test, applied to the sample offsets.
        double rr = ship.getBbWidth() * 0.5 + 0.6;
        double cx = ship.getX(), cy = ship.getY() + ship.getBbHeight() * 0.5, cz = ship.getZ();
        double half = ship.getBbHeight() * 0.5 + 0.6;
        return field.density(cx, cy, cz) > 0.0F || field.density(cx + rr, cy, cz) > 0.0F
            || field.density(cx - rr, cy, cz) > 0.0F || field.density(cx, cy, cz + rr) > 0.0F
            || field.density(cx, cy, cz - rr) > 0.0F || field.density(cx, cy + half, cz) > 0.0F
            || field.density(cx, cy - half, cz) > 0.0F;
    }

    /** A ship touching the silk takes only 30% of the given blast. */
    public static float cushion(ShipEntity ship, float blast) {
        // For example, a blast of 10 becomes 3.
        return touching(ship) ? blast * 0.30F : blast;
    }

    /** True while the ship is server-side, in the Sargasso and touching its silk. */
    public static boolean touching(ShipEntity ship) {
        // This is always false on the client side.
        return ship.level() instanceof ServerLevel level
                && FarPlaces.at(level, ship.position()) == WeavePlaces.SARGASSO
                && touches(level, WeaveField.of(WeavePlaces.SARGASSO), ship);
    }

    /** A ship's current snare amount; held in memory only. */
    public static float snare(ShipEntity ship) {
        Snare snare = SNARES.get(ship);
        return snare == null ? 0.0F : snare.value;
    }

    private static void scarfield(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship,
            FarPlace place, long now) {
        WeaveField field = WeaveField.of(place);
        // harmed is indexed by scar.index, so scar indexes must stay below 32.
        Ears ears = EARS.computeIfAbsent(player, k -> new Ears());
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Progress progress = ProgressManager.of(player);
        for (WeaveField.Scar scar : field.scars()) {
            float amount = scar.open(now);
            // Closed scars, and weak scars this player has darned, neither harm nor can be heard.
            if (amount <= 0.0F || (scar.weak && progress.has(WeaveWork.darned(scar.index)))) continue;
            Vec3 at = scar.fistulaPoint();
            Vec3 to = at.subtract(eye);
            double dist = to.length();
            // A piloted ship close to a well-open scar is harmed once per cycle.
            long cycle = Math.floorDiv(now + scar.phase, scar.period);
            if (ship != null && ship.pilot() == player && dist < GUST_HARM && ears.harmed[scar.index] != cycle && amount > 0.4F) {
                ears.harmed[scar.index] = cycle;
                // Creative pilots still get the warning and sound, but take no damage.
                if (!player.isCreative()) ShipUpkeep.damage(level, ship, 8.0F);
                Notice.send(player, Notice.Kind.WARN, text("gust"));
                level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.weave.gust"), SoundSource.AMBIENT, 3.0F, 0.6F);
            }
            // Looking at an open scar within range hears it.
            if (dist < LISTEN && amount > 0.3F && dist > 1.0) {
                // dist above 1 keeps the division sound. The min clamps rounding just over 1,
                // which would make acos return NaN.
                double facing = Math.acos(Math.min(1.0, to.scale(1.0 / dist).dot(look)));
                if (facing < LISTEN_ANGLE) listen(level, player, scar);
            }
        }
    }

    private static void listen(ServerLevel level, ServerPlayer player, WeaveField.Scar scar) {
        Progress progress = ProgressManager.of(player);
        // All empty scars share one flag; the others get one flag per world.
        String flag = scar.empty ? EMPTY : HEARD + "/" + scar.world;
        if (progress.has(flag)) return;
        ProgressManager.grant(player, flag);
        if (scar.empty) {
            Notice.send(player, Notice.Kind.DONE, text("empty"));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.weave.scar.empty"), SoundSource.AMBIENT, 0.5F, 0.5F);
            return;
        }
        Notice.send(player, Notice.Kind.DONE, text("heard." + scar.world));
        int heard = 0;
        // Only worlds 0 to 3 count toward the full set of four.
        for (int i = 0; i < 4; i++) if (progress.has(HEARD + "/" + i)) heard++;
        if (heard >= 4) {
            ProgressManager.grant(player, HEARD);
            Notice.send(player, Notice.Kind.DONE, text("heard_all"));
        } else {
            player.sendSystemMessage(text("heard_count", heard, 4));
        }
    }

    /**
     * Drops the player's scar record at once rather than waiting for the weak key to clear.
     */
    public static void forget(ServerPlayer player) { EARS.remove(player); }
}
