/*
 * Draws client-side particles and sounds for the gas giant events that Events.active reports for
 * the player's level, once per call to tick. tick resets the shared static state when the level
 * instance changes, sweeps expired one-shot keys, and sends each event with positive strength to
 * its handler by event id. Handlers ask GasGiantsSites for sites around the player, place effects
 * on GasGiantsHooks.surface heights, and spawn GasGiantsParticle builders. One-shot sounds and
 * bursts go through once, whose keys live in DONE until a sweep drops them. The spoke and scooter
 * handlers also change the local player's motion, and the frost handler reads nearby block states.
 */
package me.welbevik.unbound.client.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsHooks;
import me.welbevik.unbound.event.hook.GasGiantsSites;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side particles and sounds for the gas giant events active in the player's level.
 *
 * All state is reset when the level instance changes, including the static charge and the
 * collected-grain set.
 */
public final class GasGiantsEffects {
    /** One-shot gate: a key fires once until its expiry tick passes. */
    private static final Map<String, Long> DONE = new HashMap<>();
    /** Spoke grains collected in this level. */
    private static final Set<Long> COLLECTED = new HashSet<>();
    /** Eased scooter altitude per scooter id so terrain changes never jolt the drawing. */
    private static final Map<Long, Double> SCOOTER_Y = new HashMap<>();
    /**
     * Level that DONE, COLLECTED, SCOOTER_Y and charge belong to, compared by identity in tick so
     * that a new level instance starts with empty state.
     */
    private static @Nullable ClientLevel last;
    /** Static charge (0..120) built up inside the spoke band. */
    private static int charge;

    /**
     * Holds only static members and is not meant to be instantiated.
     */
    private GasGiantsEffects() {
    }

    /**
     * Runs one frame of effects for the given level; when the local player is absent or in another
     * level, nothing happens and no state is touched.
     */
    public static void tick(ClientLevel level) {
        var player = Minecraft.getInstance().player;
        if (player == null || player.level() != level) return;

        List<Events.Active> active = Events.active(level);
        // The reset below sits after this return, so state from an old level stays in place until
        // a level with at least one active event is ticked.
        if (active.isEmpty()) return;
        if (level != last) {
            DONE.clear();
            COLLECTED.clear();
            SCOOTER_Y.clear();
            charge = 0;
            last = level;
        }
        long now = level.getGameTime();
        // every 200 ticks drop expired gate keys so the map doesn't grow without bound
        if (now % 200L == 0L) DONE.values().removeIf(expires -> expires < now);

        // The level's random source is shared by all handlers in this tick, so their draws
        // interleave.
        var rng = level.getRandom();
        for (var a : active) {
            float s = a.strength(now);
            // Strength is only forwarded to the ring rain, spoke and aurora handlers; the others
            // only use it to decide whether to run and work from the event's own timing.
            if (s <= 0f) continue;
            // An id with no matching case falls through with no effect.
            switch (a.event().id()) {
                case "great_white_spot" -> towers(level, player, a, now, rng);
                case "ring_rain" -> ringRain(level, player, s, rng);
                case "diamond_bergs" -> bergs(level, player, a, now, rng);
                case "jovian_sprites" -> sprites(level, player, a, now, rng);
                case "ring_spokes" -> spokes(level, player, a, now, s, rng);
                case "methane_frost" -> frost(level, player, a, now, rng);
                case "comet_impact" -> comet(level, player, a, now, rng);
                case "uranian_aurora" -> aurora(level, player, a, now, s, rng);
                case "scooter" -> scooter(level, player, a, now, rng);
            }
        }
    }

    /* ───────────────────── Ring Rain ───────────────────── */

    /**
     * Falling ring ice in a box around the player; drops are only spawned in open air above
     * the surface.
     */
    private static void ringRain(ClientLevel level, LocalPlayer player, float strength, RandomSource rng) {
        // Drop count scales with strength, rounded up: strength 0.5 gives 7 drops, 1.0 gives 14,
        // and any small positive strength still gives 1.
        int n = Mth.ceil(14f * strength);
        for (int i = 0; i < n; i++) {
            // Columns are picked uniformly in a 32 by 32 square centred on the player.
            double sx = player.getX() + (rng.nextDouble() * 2 - 1) * 16;
            double sz = player.getZ() + (rng.nextDouble() * 2 - 1) * 16;
            int surf = GasGiantsHooks.surface(level, Mth.floor(sx), Mth.floor(sz));
            // The lower bound is the surface or 5 blocks below the eyes, whichever is higher; the
            // upper bound is 18 above the eyes. With eyes at 70 and surface at 60 a drop starts
            // between 65 and 88.
            double lo = Math.max(surf, player.getEyeY() - 5);
            double sy = lo + rng.nextDouble() * ((player.getEyeY() + 18) - lo);
            // When the surface is above the upper bound the range turns negative, so the height
            // can land under the surface and is skipped here, as is any point inside a non-air
            // block.
            if (sy < surf || !level.getBlockState(BlockPos.containing(sx, sy, sz)).isAir()) continue;
            // Downward speed is 0.32 to 0.40, and the sideways motion is a fixed share of it, so
            // every drop slants the same way.
            double fall = 0.32 + rng.nextDouble() * 0.08;
            var drop = new GasGiantsParticle(level, sx, sy, sz, "ring_ice", 3)
                    .life(50 + rng.nextInt(14)).size(0.24f + rng.nextFloat() * 0.1f)
                    .flicker(0.35f).glow().nearFade().outdoors()
                    .motion(fall * 0.22, -fall, fall * 0.08)
                    .drag(1f).fade(3, 6);
            drop.spawn();
        }
    }

    /* ───────────────────── Great White Spot ───────────────────── */

    /**
     * Storm towers near the player: dust puffs while a tower grows (sparser once it is full
     * height), and charge sparks plus a charge sound in the 50 ticks before each strike.
     */
    private static void towers(ClientLevel level, LocalPlayer player, Events.Active a, long gt, RandomSource rng) {
        // Towers come from GasGiantsSites for the player's x/z; one that has not started yet or
        // whose chunk is not loaded is skipped.
        for (var t : GasGiantsSites.towers(a, player.getX(), player.getZ(), 100)) {
            if (gt < t.start() || !Loaded.chunkAt(level, t.x(), t.z())) continue;
            double cx = t.x() + 0.5;
            double cz = t.z() + 0.5;
            int surf = GasGiantsHooks.surface(level, t.x(), t.z());
            int h = t.grown(gt);
            // Dust spreads up to 2.6 blocks past the tower's radius.
            float reach = t.radius() + 2.6f;
            // growth dust: dense while growing, occasional once full height
            int bursts = h < t.height() ? 3 : (rng.nextFloat() < 0.7f ? 1 : 0);
            // The h > 2 bound keeps a tower that has just started from making dust until it has
            // grown past 2.
            for (int i = 0; i < bursts && h > 2; i++) {
                float ang = rng.nextFloat() * Mth.TWO_PI;
                double dist = rng.nextDouble() * reach;
                new GasGiantsParticle(level, cx + Mth.cos(ang) * dist, surf + rng.nextDouble() * 1.5,
                        cz + Mth.sin(ang) * dist, "storm_puff", 3).life(50 + rng.nextInt(30))
                        .size(1f, 2.3f).motion(Mth.cos(ang) * 0.012, 0.018, Mth.sin(ang) * 0.012)
                        .drag(0.99f).alpha(0.95f).fade(6, 20).spawn();
            }
            // strike telegraph in the final 50 ticks before the next strike
            if (h >= 3 && gt < a.end() - 300) {
                long cd = t.strikeAfter(gt);
                // pre is the number of ticks until the next strike time given by strikeAfter;
                // sparks show only while it is between 0 and 50.
                long pre = cd - gt;
                if (pre >= 0 && pre <= 50) {
                    for (int i = 0; i < 3; i++) {
                        double hy = surf + 0.5 + rng.nextDouble() * 2;
                        new GasGiantsParticle(level, cx + rng.nextGaussian() * 1.2, hy,
                                cz + rng.nextGaussian() * 1.2, "charge_spark", 3)
                                .life(4).size(0.18f).glow().fade(0, 2).spawn();
                    }
                    // The key includes the strike tick, so each strike of a tower gets its own
                    // charge sound, and the key expires 40 ticks after that strike.
                    if (once("strike/" + t.id() + "/" + cd, cd + 40)) {
                        play(level, cx, surf + 1, cz, ModSounds.of("act.giants.tower.charge"), 2f, 1.4f);
                    }
                }
            }
        }
    }

    /* ───────────────────── Jovian Sprites ───────────────────── */

    /**
     * Sprites near the player: a jellyfish flash high above the site, then an elf ring
     * spreading over the ground with sparks along its edge and a sound when it passes the
     * player.
     */
    private static void sprites(ClientLevel level, LocalPlayer player, Events.Active a, long gt, RandomSource rng) {
        double px = player.getX();
        double pz = player.getZ();
        // The time window passed is gt - 72 to gt, since 30 + ceil(40.0) + 2 is 72.
        for (var sp : GasGiantsSites.sprites(a, px, pz, 110,
                gt - 30 - (long) Math.ceil(40.0) - 2, gt)) {
            if (!Loaded.chunkAt(level, sp.x(), sp.z())) continue;
            double cx = sp.x() + 0.5;
            double cz = sp.z() + 0.5;
            int surf = GasGiantsHooks.surface(level, sp.x(), sp.z());
            // The flash runs once per sprite id, with its key held until 40 ticks after the
            // sprite's fades time.
            if (once("sprite/" + sp.id(), sp.fades() + 40)) flash(level, sp, cx, surf, cz, rng);
            float r = sp.radius(gt);
            // A negative radius skips the ring, its sparks and both ring sounds for this tick.
            if (r < 0) continue;
            // Uses a different key prefix from the flash, so the ring sound plays once on its own
            // even after the flash has fired.
            if (once("elf/" + sp.id(), sp.fades() + 40)) {
                play(level, cx, surf + 1, cz, ModSounds.of("act.giants.elf"), 1.4f, 1.7f);
            }
            // Ring alpha falls as the ring widens: at radius 10 it is 0.95 × 0.75, about 0.71, and
            // at radius 20 it is 0.475.
            ringOnClouds(level, cx, cz, r, "elf_dash", 0, 0.4f, 0.95f * (1f - 0.5f * r / 20f), 0.75f, 0, 1, 0);
            for (int i = 0; i < 12; i++) {
                float ang = rng.nextFloat() * Mth.TWO_PI;
                double sx = cx + Mth.cos(ang) * r;
                double sz = cz + Mth.sin(ang) * r;
                // Each spark sits 0.3 above the surface under its own point on the ring, not the
                // surface at the centre.
                new GasGiantsParticle(level, sx, GasGiantsHooks.surface(level, Mth.floor(sx), Mth.floor(sz)) + 0.3, sz,
                        "elf_spark", 3).life(6).size(0.09f).motion(0, 0.04, 0).glow().fade(0, 3).spawn();
            }
            // Fires when the player's horizontal distance to the centre is within 2 blocks of the
            // radius; with radius 10 and the player 11.5 blocks away the gap is 1.5, so it plays
            // once.
            if (Math.abs(Math.hypot(px - cx, pz - cz) - r) < 2 && once("elf/near/" + sp.id(), sp.fades() + 40)) {
                play(level, px, player.getY(), pz, ModSounds.of("act.giants.elf.pass"), 0.7f, 1.6f);
            }
        }
    }

    /**
     * Draws one large upright sprite flash and two smaller ones 6 blocks out at random bearings,
     * then plays the sprite sound at the flash height.
     */
    private static void flash(ClientLevel level, GasGiantsSites.Sprite sp, double cx, int surf, double cz, RandomSource rng) {
        // The flash sits at least 20 above the ground, with an extra offset of 8 times a value
        // taken from GasGiantsSites.unit for this sprite id.
        double fy = surf + 20.0 + GasGiantsSites.unit(sp.id(), 5) * 8;
        new GasGiantsParticle(level, cx, fy, cz, "sprite_jelly", 3).frames(-1)
                .facing(GasGiantsParticle.Facing.UPRIGHT).life(16).size(7.5f, 8f).alpha(0.95f).fade(1, 5).glow().spawn();
        for (int j = 0; j < 2; j++) {
            float ang = rng.nextFloat() * Mth.TWO_PI;
            new GasGiantsParticle(level, cx + Mth.cos(ang) * 6, fy + rng.nextGaussian() * 2,
                    cz + Mth.sin(ang) * 6, "sprite_jelly", 3).frames(-1).facing(GasGiantsParticle.Facing.UPRIGHT)
                    .life(12 + rng.nextInt(6)).size(3.5f, 4.2f).alpha(0.85f).fade(2, 5).glow().spawn();
        }
        play(level, cx, fy, cz, ModSounds.of("act.giants.sprite"), 3f, 0.5f);
    }

    /* ───────────────────── Spoke Storm ───────────────────── */

    /** Spoke band: lighter gravity, drifting dust and haze, collectible grains and static charge. */
    private static void spokes(ClientLevel level, LocalPlayer player, Events.Active a, long gt, float s, RandomSource rng) {
        // Band weight at the player's position, multiplied by the event strength; the same value
        // drives the gravity push and the charge below.
        float band = GasGiantsSites.inBand(a, player.getX(), player.getZ(), gt) * s;

        // partial counter-gravity while airborne inside the band
        if (band > 0 && !player.onGround() && !player.getAbilities().flying && !player.isInWater()) {
            // Adds 0.7 × gravity × band upward each tick; at band 0.5 this offsets 35% of the
            // player's gravity, and flying, swimming or standing players get none.
            player.addDeltaMovement(new Vec3(0, player.getGravity() * 0.7 * band, 0));
        }

        // dust and haze where the band is strong enough
        for (int i = 0; i < 26; i++) {
            // Dust samples a 52 by 52 square around the player and keeps only points whose own
            // band weight is at least 0.5.
            double rx = player.getX() + (rng.nextDouble() * 2 - 1) * 26;
            double rz = player.getZ() + (rng.nextDouble() * 2 - 1) * 26;
            if (GasGiantsSites.inBand(a, rx, rz, gt) < 0.5f) continue;
            int surf = GasGiantsHooks.surface(level, Mth.floor(rx), Mth.floor(rz));
            new GasGiantsParticle(level, rx, surf + rng.nextDouble() * 12, rz, "spoke_dust", 3)
                    .life(60 + rng.nextInt(30)).size(0.07f + rng.nextFloat() * 0.06f)
                    .motion(rng.nextGaussian() * 0.004, 0.008, rng.nextGaussian() * 0.004)
                    .drag(1f).alpha(0.9f).fade(10, 12).flicker(0.35f).glow().spawn();
        }
        for (int i = 0; i < 8; i++) {
            // Haze samples a wider 80 by 80 square and needs a band weight of 0.7 at the point.
            double rx = player.getX() + (rng.nextDouble() * 2 - 1) * 40;
            double rz = player.getZ() + (rng.nextDouble() * 2 - 1) * 40;
            if (GasGiantsSites.inBand(a, rx, rz, gt) < 0.7f) continue;
            int surf = GasGiantsHooks.surface(level, Mth.floor(rx), Mth.floor(rz));
            new GasGiantsParticle(level, rx, surf + 0.6 + rng.nextDouble() * 3.5, rz, "spoke_haze", 3)
                    .life(90).size(1.8f, 2.6f).motion(0, 0.01, 0).drag(1f).alpha(0.85f).fade(15, 25).spawn();
        }

        // The centre of the player's bounding box is used both for grain pickup distance and as
        // the origin of static sparks.
        Vec3 c = player.getBoundingBox().getCenter();

        // grains near the player; coming within 1.6 blocks collects one
        for (var g : GasGiantsSites.grains(a, player.getX(), player.getZ(), 26, gt)) {
            // Collected ids stay in COLLECTED until the level changes, so a collected grain is not
            // drawn again in this level.
            if (COLLECTED.contains(g.id())) continue;
            // Grain height is the surface under it plus its own lift, so a grain follows the
            // terrain below it.
            double gy = GasGiantsHooks.surface(level, Mth.floor(g.x()), Mth.floor(g.z())) + g.lift();
            // Compared squared against 2.56, so the collect radius is 1.6 blocks in three
            // dimensions.
            if (c.distanceToSqr(g.x(), gy, g.z()) <= 1.6 * 1.6) {
                COLLECTED.add(g.id());
                // collected: a small burst where it was
                for (int j = 0; j < 7; j++) {
                    new GasGiantsParticle(level, g.x(), gy, g.z(), "spoke_grain", 4).frames(2)
                            .life(10).size(0.08f).motion(rng.nextGaussian() * 0.08, rng.nextGaussian() * 0.08,
                                    rng.nextGaussian() * 0.08).drag(0.85f).glow().spawn();
                }
            } else {
                // uncollected: animated grain with a soft halo
                new GasGiantsParticle(level, g.x(), gy, g.z(), "spoke_grain", 4).pick((int) (gt / 3 + g.id()))
                        .life(2).size(0.24f).alpha(0.75f).fade(0, 0).glow().spawn();
                // Second, larger and fainter particle with fixed frame 3 drawn over the grain as a
                // halo; both have a life of 2 and are redrawn each tick.
                new GasGiantsParticle(level, g.x(), gy, g.z(), "spoke_grain", 4).pick(3).life(2)
                        .size(0.55f).alpha(0.30f).fade(0, 0).glow().spawn();
            }
        }

        // static charge builds inside the band and discharges at 120
        charge = band > 0.5f ? charge + 1 : Math.max(0, charge - 3);
        // On reaching 120 the charge resets to 0 and releases a burst of 12 larger sparks at the
        // body centre.
        if (charge >= 120) {
            charge = 0;
            for (int i = 0; i < 12; i++) {
                new GasGiantsParticle(level, c.x + rng.nextGaussian() * 0.5, c.y + rng.nextGaussian() * 0.7,
                        c.z + rng.nextGaussian() * 0.5, "static_spark", 3).life(5).size(0.2f).glow().spawn();
            }
        } else if (rng.nextFloat() < charge / 120f) {
            new GasGiantsParticle(level, c.x + rng.nextGaussian() * 0.4, c.y + rng.nextGaussian() * 0.6,
                    c.z + rng.nextGaussian() * 0.4, "static_spark", 3).life(3).size(0.12f).glow().spawn();
        }
    }

    /* ───────────────────── Methane Frost Bloom ───────────────────── */

    /**
     * Frost blooms near the player: growth glints, a rime crust and drifting wisps while they
     * grow, rising wisps once the thaw begins, and frost creeping up around the player when
     * standing next to methane ice.
     */
    private static void frost(ClientLevel level, LocalPlayer player, Events.Active a, long gt, RandomSource rng) {
        // The thaw phase covers the last 320 ticks of the event and changes every bloom at once.
        boolean thaw = gt >= a.end() - 320;
        for (var g : GasGiantsSites.blooms(a, player.getX(), player.getZ(), 72)) {
            float r = g.radius(gt);
            // Blooms under 0.5 radius or in unloaded chunks get no particles at all, including
            // rime and wisps.
            if (r < 0.5f || !Loaded.chunkAt(level, g.x(), g.z())) continue;
            // Thawing blooms emit 4 rising wisps per tick, growing ones 2 glints.
            for (int i = 0; i < (thaw ? 4 : 2); i++) {
                float ang = rng.nextFloat() * Mth.TWO_PI;
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area instead of bunching them at the centre.
                double dist = Math.sqrt(rng.nextDouble()) * r;
                double wx = g.x() + 0.5 + Mth.cos(ang) * dist;
                double wz = g.z() + 0.5 + Mth.sin(ang) * dist;
                int surf = GasGiantsHooks.surface(level, Mth.floor(wx), Mth.floor(wz));
                if (thaw) {
                    new GasGiantsParticle(level, wx, surf + 0.2, wz, "frost_wisp", 3).life(60).size(1f, 1.8f)
                            .motion(0, 0.03, 0).drag(1f).alpha(0.75f).fade(10, 20).spawn();
                } else {
                    // growth glints
                    new GasGiantsParticle(level, wx, surf + 0.1 + rng.nextDouble() * 0.8, wz, "frost_glint", 4)
                            .frames(3).life(12).size(0.11f).glow().fade(1, 3).spawn();
                }
            }
            // rime crust on the ground, scaled with the bloom's area, for blooms within 56 blocks
            if (!thaw && Math.abs(g.x() - player.getX()) < 56 && Math.abs(g.z() - player.getZ()) < 56) {
                // Rime count follows the bloom's area: radius 6 gives ceil(36π/60) = 2 per tick,
                // radius 10 gives ceil(314.2/60) = 6.
                int want = Mth.ceil(r * r * Mth.PI / 60f);
                for (int i = 0; i < want; i++) {
                    float ang = rng.nextFloat() * Mth.TWO_PI;
                    double dist = Math.sqrt(rng.nextDouble()) * r;
                    double wx = g.x() + 0.5 + Mth.cos(ang) * dist;
                    double wz = g.z() + 0.5 + Mth.sin(ang) * dist;
                    new GasGiantsParticle(level, wx, GasGiantsHooks.surface(level, Mth.floor(wx), Mth.floor(wz)) + 0.03, wz,
                            "frost_rime", 3).facing(GasGiantsParticle.Facing.FLAT).life(40).size(0.9f).alpha(1f).fade(10, 10).spawn();
                }
            }
            if (!thaw && rng.nextFloat() < 0.5f) {
                // drifting cold from the field
                float ang = rng.nextFloat() * Mth.TWO_PI;
                // No square root here, so drifting wisps lean toward the bloom centre.
                double dist = rng.nextDouble() * r;
                double wx = g.x() + 0.5 + Mth.cos(ang) * dist;
                double wz = g.z() + 0.5 + Mth.sin(ang) * dist;
                // Wisps start 0.4 above the surface at their own column and drift only sideways.
                new GasGiantsParticle(level, wx, GasGiantsHooks.surface(level, Mth.floor(wx), Mth.floor(wz)) + 0.4, wz,
                        "frost_wisp", 3).life(70).size(1.3f, 1.6f).motion(rng.nextGaussian() * 0.005, 0, rng.nextGaussian() * 0.005)
                        .drag(1f).alpha(0.6f).fade(15, 25).spawn();
            }
        }
        // frost creeping up around the player's feet next to methane ice
        if (nearFrost(level, player)) {
            for (int i = 0; i < 2; i++) {
                float ang = rng.nextFloat() * Mth.TWO_PI;
                new GasGiantsParticle(level, player.getX() + Mth.cos(ang) * 0.4, player.getY() + rng.nextDouble() * 0.3,
                        player.getZ() + Mth.sin(ang) * 0.4, "frost_creep", 2).life(14).size(0.07f)
                        .motion(0, 0.035, 0).drag(1f).spawn();
            }
        }
    }

    /**
     * Returns true when any of the 27 block positions in the 3×3×3 cube around the player's block
     * position holds methane ice or methane clathrate ore.
     */
    private static boolean nearFrost(ClientLevel level, LocalPlayer player) {
        // Looked up on each call; an id that is not in the block registry yields null and is
        // skipped in the test below.
        var ice = block("methane_ice");
        var ore = block("methane_clathrate_ore");
        var p = player.blockPosition();
        for (var pos : BlockPos.betweenClosed(p.offset(-1, -1, -1), p.offset(1, 1, 1))) {
            var st = level.getBlockState(pos);
            if ((ice != null && st.is(ice)) || (ore != null && st.is(ore))) return true;
        }
        return false;
    }

    /* ───────────────────── Magnetosphere Aurora ───────────────────── */

    /**
     * Aurora columns near the player: a stacked beam per column, rising motes and ground
     * rings. In the 40 ticks before a field flip the beams flicker and a warning hum plays;
     * on the flip each column fires a pulse ring and flash.
     */
    private static void aurora(ClientLevel level, LocalPlayer player, Events.Active a, long gt, float s, RandomSource rng) {
        // cycle comes from GasGiantsSites and the flip is taken to fall 600 ticks after it; until
        // counts the ticks left to that flip.
        long cycle = GasGiantsSites.cycle(a, gt);
        long until = cycle + 600 - gt;
        // The warning window is the 40 ticks before the flip, 1 to 40 inclusive; until == 0 marks
        // the flip tick itself.
        boolean flipping = until > 0 && until <= 40;
        for (var c : GasGiantsSites.columns(a, cycle, player.getX(), player.getZ(), 110)) {
            if (!Loaded.chunkAt(level, c.x(), c.z())) continue;
            double cx = c.x() + 0.5;
            double cz = c.z() + 0.5;
            int surf = GasGiantsHooks.surface(level, c.x(), c.z());
            // Pulse ring and flash fire on the exact flip tick, once per column id, with the key
            // expiring 40 ticks later.
            if (until == 0 && once("flip/" + c.id(), gt + 40)) {
                new GasGiantsParticle(level, cx, surf + 0.1, cz, "pulse_ring", 1)
                        .facing(GasGiantsParticle.Facing.FLAT).life(12).size(0.5f, 8f).alpha(0.95f).fade(0, 6).glow().spawn();
                new GasGiantsParticle(level, cx, surf + 1.5, cz, "comet_flash", 1).tint(0x90FFE8).life(6).size(3.5f, 4.5f).fade(0, 5).glow().spawn();
            }
            // Column visibility scaled by event strength; both feed the beam alpha, mote chance
            // and ring alpha.
            float shown = c.shown(gt) * s;
            // During the warning window brightness toggles every 2 ticks: at gt 100, 100/2 is 50,
            // even, so full; at gt 102 it is 51, odd, so 0.2.
            if (flipping) shown *= (gt / 2 % 2 == 0) ? 1f : 0.2f;
            // Columns at or below 0.02 visibility draw nothing, including motes and the ground
            // ring.
            if (shown <= 0.02f) continue;
            // the beam: 13 stacked segments 2 blocks apart, fading toward the top
            int shaftSlots = 13;
            // Frame index changes every 8 ticks, and all segments of a beam share it.
            int shaftWave = (int) (gt / 8);
            for (int i = 0; i < shaftSlots; i++) {
                // Segment alpha runs from 0.9 × shown at the bottom to about 0.35 × shown at the
                // top segment, where i is 12 of 13.
                new GasGiantsParticle(level, cx, surf + 1.0 + i * 2.0, cz, "aurora_beam", 2)
                        .pick(shaftWave).facing(GasGiantsParticle.Facing.UPRIGHT).life(2).size(1f)
                        .alpha(shown * (0.3f + 0.6f * (1f - i / (float) shaftSlots))).fade(0, 0).glow().spawn();
            }
            // Mote chance equals visibility, so a fully shown column emits one mote each tick.
            if (rng.nextFloat() < shown) {
                new GasGiantsParticle(level, cx + rng.nextGaussian() * 0.6,
                        surf + rng.nextDouble() * 3, cz + rng.nextGaussian() * 0.6, "aurora_mote", 3)
                        .life(50).size(0.08f).motion(0, 0.09, 0).drag(1f).glow().fade(4, 10).spawn();
            }
            // A ground ring every third tick, with alpha half the column's visibility.
            if (gt % 3 == 0) {
                // ground ring at the column's base
                new GasGiantsParticle(level, cx, surf + 0.05, cz, "pulse_ring", 1)
                        .facing(GasGiantsParticle.Facing.FLAT).life(4).size(1.8133334f).alpha(0.5f * shown).fade(0, 0).glow().spawn();
            }
        }
        // a warning hum ahead of the flip, a sharper tone when it lands
        if (flipping && once("hum/" + cycle, cycle + 900)) {
            play(level, player.getX(), player.getEyeY() + 3, player.getZ(), ModSounds.of("act.giants.field.warn"), 1.2f, 0.6f);
        }
        // Same per-cycle rule as the hum, fired only on the flip tick.
        if (until == 0 && once("flipsound/" + cycle, cycle + 900)) {
            play(level, player.getX(), player.getEyeY() + 3, player.getZ(), ModSounds.of("act.giants.field.flip"), 1.6f, 0.6f);
        }
    }

    /* ───────────────────── Diamond Bergs ───────────────────── */

    /**
     * Bergs near the player: cracks, glints and vapor in the 120 ticks before one emerges,
     * a burst of shards when it does, then occasional glints and vapor while the event runs.
     */
    private static void bergs(ClientLevel level, LocalPlayer player, Events.Active a, long gt, RandomSource rng) {
        // Each berg is checked in order against three time windows around its emerge tick; the
        // first match wins and the rest are skipped by continue.
        for (var b : GasGiantsSites.bergs(a, player.getX(), player.getZ(), 140)) {
            if (!Loaded.chunkAt(level, b.x(), b.z())) continue;
            double cx = b.x() + 0.5;
            double cz = b.z() + 0.5;
            // Positive until means the berg has not emerged yet; zero or negative means ticks
            // since emergence.
            long until = b.emerge() - gt;
            float r = b.radius();
            if (until > 0 && until <= 120) {
                // Progress runs from 0 at 120 ticks before emergence to about 1 just before it; at
                // until 60 it is 0.5.
                float progress = 1f - until / 120f;
                // cracks spreading over the ground, denser as emergence nears
                for (int i = 0; i < 2 + Math.round(4f * progress); i++) {
                    float ang = rng.nextFloat() * Mth.TWO_PI;
                    // Cracks cover a disc one block wider than the berg's radius, spread evenly by
                    // area.
                    double dist = Math.sqrt(rng.nextDouble()) * (r + 1.0);
                    double wx = cx + Mth.cos(ang) * dist;
                    double wz = cz + Mth.sin(ang) * dist;
                    new GasGiantsParticle(level, wx, GasGiantsHooks.surface(level, Mth.floor(wx), Mth.floor(wz)) + 0.04, wz,
                            "berg_crack", 3).facing(GasGiantsParticle.Facing.FLAT).life(18)
                            .size(1.3f + rng.nextFloat() * 0.8f).alpha(1f).fade(3, 6).glow().spawn();
                }
                // Glint chance climbs from 50% to near 100% as progress goes up.
                if (rng.nextFloat() < 0.5f + 0.5f * progress) {
                    new GasGiantsParticle(level, cx + rng.nextGaussian() * r * 0.4,
                            GasGiantsHooks.surface(level, b.x(), b.z()) + rng.nextDouble() * 2,
                            cz + rng.nextGaussian() * r * 0.4, "frost_glint", 4).frames(3).life(24).size(0.16f)
                            .motion(0, 0.08, 0).drag(1f).glow().fade(2, 8).spawn();
                }
                if (rng.nextFloat() < 0.6f) {
                    new GasGiantsParticle(level, cx + rng.nextGaussian() * r * 0.5,
                            GasGiantsHooks.surface(level, b.x(), b.z()) + 0.3,
                            cz + rng.nextGaussian() * r * 0.5, "berg_vapor", 3).life(40).size(1f, 1.6f)
                            .motion(0, 0.02, 0).drag(1f).alpha(0.55f).fade(8, 14).spawn();
                }
                // Warning sound plays once per berg; its key lasts until 200 ticks after
                // emergence, past the burst phase.
                if (once("berg/warn/" + b.id(), b.emerge() + 200)) {
                    play(level, cx, GasGiantsHooks.surface(level, b.x(), b.z()), cz,
                            ModSounds.of("act.giants.berg.warn"), 3f, 0.5f);
                }
                // Glass cracks on until 120, 105 and so on down to 15, eight times in the warning
                // window.
                if (until % 15 == 0) {
                    play(level, cx, GasGiantsHooks.surface(level, b.x(), b.z()), cz,
                            ModSounds.layer(SoundEvents.GLASS_BREAK), 1f, 0.5f + rng.nextFloat() * 0.2f);
                }
                continue;
            }
            // The emergence burst lasts 50 ticks, until 0 through -49.
            if (until <= 0 && until > -50) {
                // emergence: shards thrown up and a vapor cloud
                int surf = GasGiantsHooks.surface(level, b.x(), b.z());
                for (int i = 0; i < 6; i++) {
                    new GasGiantsParticle(level, cx + rng.nextGaussian() * r * 0.6, surf + 0.5,
                            cz + rng.nextGaussian() * r * 0.6, "ice_shard", 3).life(30).size(0.12f)
                            .motion(rng.nextGaussian() * 0.2, 0.3 + rng.nextDouble() * 0.3, rng.nextGaussian() * 0.2)
                            .lift(-0.03f).drag(0.98f).spawn();
                }
                for (int i = 0; i < 3; i++) {
                    new GasGiantsParticle(level, cx + rng.nextGaussian() * r * 0.7,
                            surf - 1.0 + rng.nextDouble() * 2, cz + rng.nextGaussian() * r * 0.7,
                            "berg_vapor", 3).life(50).size(1.6f, 2.6f).motion(0, 0.03, 0).drag(1f).alpha(0.7f)
                            .fade(4, 20).spawn();
                }
                // Both burst sounds share one key, so they play together once per berg.
                if (once("berg/burst/" + b.id(), b.emerge() + 200)) {
                    play(level, cx, surf, cz, ModSounds.of("act.giants.berg.burst"), 3f, 0.6f);
                    play(level, cx, surf, cz, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 3f, 0.5f);
                }
                continue;
            }
            // A standing berg shows glints and vapor until 300 ticks before the event ends, then
            // nothing.
            if (until <= 0 && gt < a.end() - 300) {
                // standing berg: occasional glints and vapor sinking from its flanks
                int surf = GasGiantsHooks.surface(level, b.x(), b.z());
                if (rng.nextFloat() < 0.5f) {
                    new GasGiantsParticle(level, cx + rng.nextGaussian() * r * 0.6, surf + rng.nextDouble(),
                            cz + rng.nextGaussian() * r * 0.6, "frost_glint", 4).frames(3).life(12).size(0.12f)
                            .glow().fade(1, 3).spawn();
                }
                if (rng.nextFloat() < 0.25f) {
                    // Vapor starts half the berg's height below the surface and sinks.
                    new GasGiantsParticle(level, cx + rng.nextGaussian() * r * 0.5, surf - b.height() * 0.5,
                            cz + rng.nextGaussian() * r * 0.5, "berg_vapor", 3).life(60).size(1.2f, 2f)
                            .motion(0, -0.02, 0).drag(1f).alpha(0.45f).fade(10, 20).spawn();
                }
            }
        }
    }

    /* ───────────────────── Comet Impact ───────────────────── */

    /**
     * Impacts near the player: the incoming comet until it hits, then a one-time explosion
     * followed by a smoke and fire plume and a long smolder.
     */
    private static void comet(ClientLevel level, LocalPlayer player, Events.Active a, long gt, RandomSource rng) {
        double px = player.getX();
        double pz = player.getZ();
        // The time arguments reach 600 ticks back and 120 ahead, which match the 600-tick plume in
        // plume and the 120-tick approach scale in incoming.
        for (var imp : GasGiantsSites.impacts(a, px, pz, 160, gt - 600, gt + 120)) {
            if (!Loaded.chunkAt(level, imp.x(), imp.z())) continue;
            double cx = imp.x() + 0.5;
            double cz = imp.z() + 0.5;
            int surf = GasGiantsHooks.surface(level, imp.x(), imp.z());
            long hit = imp.hit();

            // Before the hit only the approach is drawn; the explosion and plume start on the hit
            // tick.
            if (gt < hit) {
                incoming(level, imp, cx, surf, cz, hit - gt, Math.hypot(cx - px, cz - pz), rng);
                continue;
            }
            // The explosion runs once per impact id; its key is kept until 700 ticks after the
            // hit, past the 600-tick plume.
            if (once("comet/" + imp.id(), hit + 700)) explode(level, cx, surf, cz, rng);
            plume(level, cx, surf, cz, gt - hit, rng);
        }
    }

    /**
     * Draws the approaching comet and its ground markers; ticksLeft is ticks until the hit and
     * dist is the player's horizontal distance to the impact point.
     */
    private static void incoming(ClientLevel level, GasGiantsSites.Impact imp, double cx, int surf, double cz, long ticksLeft, double dist, RandomSource rng) {
        // Progress grows as the hit nears: 120 ticks left gives 0, 30 left gives 0.75.
        float progress = 1f - ticksLeft / 120f;
        float r = 7f;
        // ground rings marking the impact zone, brightening as the comet approaches
        if (dist < 110) {
            // Outer ring of 16 dashes, each drawn for 62% of its length; its phase shifts by half
            // a dash as progress reaches 1, so the dashes move along the ring.
            ringOnClouds(level, cx, cz, r, "comet_dash", 0, 0.32f, 0.55f + 0.4f * progress, 0.7f, 16, 0.620f, progress * 0.5f);
            // inner ring tightening toward the center as the strike lands
            ringOnClouds(level, cx, cz, Math.max(0.6f, r * (1f - progress)), "comet_dash", 1, 0.26f, 0.95f, 0.7f, 0, 1, 0);
        }
        // head descends from high up at a seeded bearing, faster as it nears the ground
        float ang = GasGiantsSites.unit(imp.id(), 6) * Mth.TWO_PI;
        // Head distance eases in with power 1.7: 153 blocks at progress 0, about 49 at progress
        // 0.5, and 3 at the hit.
        double far = 3 + 150 * Math.pow(1.0 - progress, 1.7);
        // Horizontal offset is 0.45 of the height above the surface, so the head moves down a
        // fixed slant line toward the centre.
        double hx = cx + Mth.cos(ang) * far * 0.45;
        double hz = cz + Mth.sin(ang) * far * 0.45;
        double hy = surf + far;
        new GasGiantsParticle(level, hx, hy, hz, "comet_head", 1).life(2).size(1.2f + progress)
                .fade(0, 0).glow().spawn();
        // fire trail from the head
        for (int i = 0; i < 2; i++) {
            new GasGiantsParticle(level, hx + rng.nextGaussian() * 0.4, hy + rng.nextGaussian() * 0.4,
                    hz + rng.nextGaussian() * 0.4, "comet_fire", 4).frames(-1)
                    .life(18 + rng.nextInt(12)).size(0.7f, 1.7f).drag(0.9f).lift(0.002f).glow().fade(1, 8).spawn();
        }
        // sooty trail
        new GasGiantsParticle(level, hx + rng.nextGaussian() * 0.3, hy + rng.nextGaussian() * 0.3,
                hz + rng.nextGaussian() * 0.3, "comet_soot", 3).life(70 + rng.nextInt(20)).size(0.7f, 1.9f)
                .drag(0.97f).lift(0.001f).alpha(0.8f).fade(4, 30).spawn();
        // falling embers along the trail
        if (rng.nextFloat() < 0.6f) {
            GasGiantsParticle.weather(level, hx, hy, hz, "ember", 4).frames(2)
                    .life(24).size(0.07f).motion(rng.nextGaussian() * 0.06, -0.04, rng.nextGaussian() * 0.06)
                    .lift(-0.008f).drag(0.98f).glow().spawn();
        }
        // approach sounds, once per impact each
        if (dist < 140 && once("comet/warn/" + imp.id(), imp.hit() + 100)) {
            play(level, hx, hy, hz, ModSounds.of("act.giants.comet.incoming"), 4f, 0.5f);
        }
        // The roar is held back until the last 50 ticks of the approach.
        if (ticksLeft <= 50 && dist < 140 && once("comet/roar/" + imp.id(), imp.hit() + 100)) {
            play(level, hx, hy, hz, ModSounds.of("act.giants.comet.roar"), 3f, 0.45f);
        }
    }

    /**
     * One-time blast at the impact point: a central flash, 18 fire puffs and 26 embers thrown
     * outward at random bearings, and two sounds.
     */
    private static void explode(ClientLevel level, double cx, int surf, double cz, RandomSource rng) {
        // Every burst particle starts from this point 1.5 above the surface.
        double fy = surf + 1.5;
        // central flash
        new GasGiantsParticle(level, cx, fy + 0.5, cz, "comet_flash", 1).life(8).size(5.5f, 6.5f).fade(0, 6).glow().spawn();
        for (int i = 0; i < 18; i++) {
            float ang = rng.nextFloat() * Mth.TWO_PI;
            // Outward speed of each fire puff is 0.12 to 0.34 on x/z.
            double s = 0.12 + rng.nextDouble() * 0.22;
            new GasGiantsParticle(level, cx, fy, cz, "comet_fire", 4).frames(-1)
                    .life(20 + rng.nextInt(16)).size(1f, 2.6f)
                    .motion(Mth.cos(ang) * s, 0.04 + rng.nextDouble() * 0.2, Mth.sin(ang) * s)
                    .drag(0.88f).lift(0.003f).glow().fade(0, 10).spawn();
        }
        for (int i = 0; i < 26; i++) {
            float ang = rng.nextFloat() * Mth.TWO_PI;
            double s = 0.15 + rng.nextDouble() * 0.3;
            GasGiantsParticle.weather(level, cx, fy, cz, "ember", 4).frames(2).life(26 + rng.nextInt(14))
                    .size(0.08f).motion(Mth.cos(ang) * s, 0.2 + rng.nextDouble() * 0.3, Mth.sin(ang) * s)
                    .lift(-0.025f).drag(0.97f).glow().spawn();
        }
        // Both blast sounds come from the same point; play gives them distance delay.
        play(level, cx, fy, cz, ModSounds.of("act.giants.comet.impact"), 5f, 0.6f);
        // layered with the vanilla far blast
        play(level, cx, fy, cz, ModSounds.layer(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR), 4f, 0.55f);
    }

    /**
     * Draws the aftermath, where dt is ticks since the hit: a shock ring for 13 ticks, a smoke
     * column with early fire up to 220, and smolder up to 600.
     */
    private static void plume(ClientLevel level, double cx, int surf, double cz, long dt, RandomSource rng) {
        // shock ring spreading over the ground right after the hit
        if (dt < 13) {
            // Shock ring radius grows 0.95 per tick while its alpha fades to zero: at dt 12 the
            // radius is 12.4 and alpha about 0.07.
            ringOnClouds(level, cx, cz, 1f + dt * 0.95f, "shock_dash", 0, 0.5f, 0.9f * (1f - dt / 13f), 0.8f, 0, 1, 0);
        }
        if (dt < 220) {
            // rising smoke column, growing taller over time
            int n = dt < 60 ? 3 : 1;
            // The column reaches 46 blocks at about dt 66 and stays capped there.
            double rise = Math.min(46.0, dt * 0.7);
            for (int i = 0; i < n; i++) {
                double sr = rng.nextDouble() * rise;
                // Spread widens with height: a puff 40 blocks up scatters with 4.6 deviation.
                double spread = 1 + sr * 0.09;
                new GasGiantsParticle(level, cx + rng.nextGaussian() * spread, surf + 1 + sr,
                        cz + rng.nextGaussian() * spread, "comet_soot", 3)
                        .life(60 + rng.nextInt(30)).size(1.2f, 2.8f)
                        .motion(rng.nextGaussian() * 0.015, 0.05, rng.nextGaussian() * 0.015)
                        .drag(0.98f).alpha(0.92f).fade(6, 20).spawn();
            }
            // fire rising through the column early on
            if (dt < 80) {
                // Fire climbs 0.55 per tick, reaching about 45 blocks above the surface at dt 79.
                new GasGiantsParticle(level, cx + rng.nextGaussian() * 0.8, surf + 2 + dt * 0.55,
                        cz + rng.nextGaussian() * 0.8, "comet_fire", 4).frames(-1)
                        .life(20).size(1.4f, 2.2f).drag(0.92f).lift(0.004f).glow().fade(0, 8).spawn();
            }
        } else if (dt < 600 && rng.nextFloat() < 0.3f) {
            // crater floor smolder, long after the show
            new GasGiantsParticle(level, cx + rng.nextGaussian() * 3, surf + 0.4 + rng.nextDouble(),
                    cz + rng.nextGaussian() * 3, "comet_soot", 3).life(120).size(2.2f, 3f)
                    .motion(rng.nextGaussian() * 0.004, 0.004, rng.nextGaussian() * 0.004)
                    .drag(1f).alpha(0.55f).fade(20, 40).spawn();
        }
    }

    /* ───────────────────── Giant-Scooter Stampede ───────────────────── */

    /** Scooter clouds near the player, outside the event's ramp-in and ramp-out; heights from GasGiantsHooks.scooterHeight. */
    private static void scooter(ClientLevel level, LocalPlayer player, Events.Active a, long gt, RandomSource rng) {
        // Nothing is drawn during the event's ramp at either end, and SCOOTER_Y keeps its last
        // values while the ramp lasts.
        if (gt < a.start() + a.event().ramp() || gt > a.end() - a.event().ramp()) return;
        // Time since event start feeds the path functions of each scooter.
        float t = gt - a.start();
        for (var h : GasGiantsSites.scooters(a, player.getX(), player.getZ(), 160)) {
            double x = h.x(t);
            double z = h.z(t);
            if (!Loaded.chunkAt(level, Mth.floor(x), Mth.floor(z))) continue;
            // A NaN height from scooterHeight skips this scooter for the tick and leaves its eased
            // height unchanged.
            double wy = GasGiantsHooks.scooterHeight(level, h);
            if (Double.isNaN(wy)) continue;
            // The first sighting stores the raw height; later ticks move 15% toward the new
            // height, so a jump from 70 to 80 yields 71.5, then 72.775.
            double y = SCOOTER_Y.merge(h.id(), wy, (old, in) -> old + (in - old) * 0.15);
            double hx = h.headingX(t);
            double hz = h.headingZ(t);
            // puffs drifting back against the heading
            for (int i = 0; i < 5; i++) {
                new GasGiantsParticle(level, x + rng.nextGaussian() * 1.8, y + rng.nextGaussian() * 0.9,
                        z + rng.nextGaussian() * 1.8, "scooter_puff", 3).life(26 + rng.nextInt(18))
                        .size(1.4f, 2.6f).motion(-hx * 0.05 + rng.nextGaussian() * 0.015, rng.nextGaussian() * 0.008,
                                -hz * 0.05 + rng.nextGaussian() * 0.015).drag(0.95f).alpha(0.9f).fade(3, 12).spawn();
            }
            for (int i = 0; i < 2; i++) {
                new GasGiantsParticle(level, x + rng.nextGaussian() * 1.6, y + rng.nextGaussian() * 0.8,
                        z + rng.nextGaussian() * 1.6, "scooter_glint", 3).life(10).size(0.1f).glow().fade(1, 4).spawn();
            }
            // An extra trailing puff placed 3 heading units behind the scooter.
            new GasGiantsParticle(level, x - hx * 3 + rng.nextGaussian(), y + rng.nextGaussian() * 0.4,
                    z - hz * 3 + rng.nextGaussian(), "scooter_puff", 3).life(30).size(0.6f, 1f)
                    .motion(-hx * 0.02, 0, -hz * 0.02).drag(0.97f).alpha(0.5f).fade(3, 15).spawn();

            // push a nearby, non-flying player along the heading, stronger closer in
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The push applies within 7 blocks horizontally and 4 vertically of the eased height,
            // and skips flying players.
            if (dist < 7 && Math.abs(player.getY() - y) < 4 && !player.getAbilities().flying) {
                // Push falls off linearly with distance: 0.07 at the centre, 0.035 at 3.5 blocks,
                // and 0 at 7.
                float push = (float) (0.07 * (1 - dist / 7));
                player.addDeltaMovement(new Vec3(hx * push, 0.01, hz * push));
            }
            // The key includes t / 300, so each scooter can sound once per 300-tick window: t 650
            // falls in window 2.
            if (dist < 26 && once("scooter/" + h.id() + "/" + (long) (t / 300f), gt + 400)) {
                play(level, x, y, z, ModSounds.of("act.giants.scooter"), 0.9f, 1.4f);
            }
        }
    }

    /* ───────────────────── cloud-ring primitive ───────────────────── */

    /**
     * A ring of flat particles laid on the surface around a center. {@code dash > 0} splits the
     * ring into that many dashes, each drawn for the {@code duty} fraction of its length and
     * offset by {@code phase}. Nothing is drawn when {@code alpha} is at most 0.02.
     */
    private static void ringOnClouds(ClientLevel level, double cx, double cz, float r, String kind,
                                     int poses, float size, float alpha, float spacing, int dash, float duty, float phase) {
        // The alpha test comes first, so a fully faded ring skips all surface lookups.
        if (alpha <= 0.02f) return;
        // Arc count keeps the spacing between particles along the ring, with at least 12; radius 7
        // at spacing 0.7 gives ceil(62.8) = 63 particles.
        int arcs = Math.max(12, Mth.ceil(Mth.TWO_PI * r / spacing));
        for (int i = 0; i < arcs; i++) {
            float t = i / (float) arcs;
            // A particle is skipped when its position within its dash passes the duty share; with
            // 16 dashes, duty 0.62 and phase 0, a point at t 0.03 sits at 0.48 and is drawn, while
            // one at t 0.05 sits at 0.8 and is skipped.
            if (dash > 0 && (t * dash + phase) % 1f > duty) continue;
            float ang = t * Mth.TWO_PI;
            double gx = cx + Mth.cos(ang) * r;
            double gz = cz + Mth.sin(ang) * r;
            // Each particle takes the surface height under its own point, so the ring follows the
            // terrain.
            int surf = GasGiantsHooks.surface(level, Mth.floor(gx), Mth.floor(gz));
            // The count argument is poses + 1 so that the picked index poses lies within it.
            new GasGiantsParticle(level, gx, surf + 0.06, gz, kind, poses + 1).pick(poses)
                    .facing(GasGiantsParticle.Facing.FLAT).life(2).size(size).alpha(alpha).fade(0, 0).glow().spawn();
        }
    }


    /* ───────────────────── helpers ───────────────────── */

    private static boolean once(String key, long expireAt) {
        // putIfAbsent returns null only when the key was absent, so the first caller gets true and
        // records the expiry; later callers get false until a sweep in tick removes the key or the
        // level changes.
        return DONE.putIfAbsent(key, expireAt) == null;
    }

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
        // Sounds go to the weather category, and the final true asks the client to delay each
        // sound by its distance from the listener.
        level.playLocalSound(x, y, z, sound, SoundSource.WEATHER, volume, pitch, true);
    }

    private static @Nullable Block block(String path) {
        // Returns null when the id is not in the block registry, which nearFrost checks before
        // testing a block state.
        return BuiltInRegistries.BLOCK
                .getOptional(ModCommon.id(path)).orElse(null);
    }

}
