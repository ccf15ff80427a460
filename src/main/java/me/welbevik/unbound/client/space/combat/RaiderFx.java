/*
 * Turns combat cues from the server into client-side effects: flashes, particles, sounds,
 * on-screen notices, loot marks and the raid-active window. receive dispatches on the cue kind and
 * decodes values packed into cue.value(). Any kind it does not handle goes to ArkFx. Four pieces
 * of static state link the parts. WINDUPS holds raider charge-ups, which windup and aimedAt read
 * back. MARKS holds loot marks, exposed through marks(). PODS holds launched pods, which the
 * static block registers feed to draw on each Stage frame. raidUntil is the game-time deadline
 * that raid() tests.
 */
package me.welbevik.unbound.client.space.combat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.CombatCuePayload;
import me.welbevik.unbound.network.RaiderLegPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.RaiderKind;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.WeaponSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RaiderFx {

    private RaiderFx() {}

    /**
     * Every path reads the current client level and game time first and does nothing without a
     * level. The time t is the clock for all windup, mark, pod and raid-window entries stored
     * here.
     */
    public static void receive(CombatCuePayload cue) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long t = level.getGameTime();
        Vec3 at = new Vec3(cue.x(), cue.y(), cue.z());

        switch (cue.kind()) {
            case RAIDER_BURST -> {
                // Once more than 32 windups are held, entries that started over 200 ticks ago are
                // pruned before the new one is added. A later burst from the same raider replaces
                // its entry.
                if (WINDUPS.size() > 32) WINDUPS.values().removeIf(w -> t - w.start > 200);
                // Windup length is the value shifted right by 8, floored at 1 so that windup()
                // never divides by zero. For example, value 0x1400 gives 20 ticks.
                WINDUPS.put(cue.source(),
                        new Windup(cue.target(), t, Math.max(1, cue.value() >> 8)));
                // Most raid cues extend raidUntil with Math.max, so a short cue cannot cut a
                // longer window. RAID_OVER and LAIR_SACKED set it outright to t + 160, which can
                // end it sooner.
                raidUntil = Math.max(raidUntil, t + 200);
                if (level.getEntity(cue.source()) instanceof RaiderEntity raider) {
                    Vec3 gun = raider.at(t);
                    level.playLocalSound(gun.x, gun.y, gun.z,
                            ModSounds.of("act.raider.charge"), SoundSource.HOSTILE,
                            1.6F, 1.7F, false);
                }
            }
            case RAIDER_SHOT -> {
                Windup w = WINDUPS.get(cue.source());
                // The shot index counts the shots fired since the raider's current windup began.
                // It is 0 when no windup is held.
                int index = w == null ? 0 : w.fired++;
                fire(level, cue.source(), cue.target(), cue.value() != 0, index, t);
            }
            // The low 24 bits carry the wreck colour and bit 24 is the boss flag. For example,
            // 0x01FF3300 means colour 0xFF3300 with a boss mark.
            case RAIDER_DOWN -> down(level, at, cue.value() & 0xFFFFFF,
                    (cue.value() >> 24 & 1) != 0, t);
            case RAIDER_GONE -> {
                GunFx.flash(at, 0xFFFFFF, 3.0F, t, 8);
                GunFx.flash(at, cue.value() & 0xFFFFFF, 5.0F, t, 16);
                level.playLocalSound(at.x, at.y, at.z,
                        ModSounds.of("ship.raider.warp"), SoundSource.HOSTILE, 3.0F, 0.60F, false);
            }
            case RAID_WARN -> {
                // The high bits are a count shown in the notice and also scaled by 20 ticks per
                // second. The low byte goes to the second line. For example, value 0x0A03 keeps
                // the raid window open to at least t + 400 and shows 10 and 3.
                raidUntil = Math.max(raidUntil, t + (cue.value() >> 8) * 20L + 200);
                CometClient.post(
                        Component.translatable("space.unbound.combat.raid_warn",
                                cue.value() >> 8),
                        Component.translatable("space.unbound.combat.raid_warn_line",
                                cue.value() & 0xFF), Ui.RED, 7000L);
                sound(level, ModSounds.of("ship.alarm"), 1.0F, 0.5F);
                sound(level, ModSounds.of("ship.alarm.bell"), 0.7F, 1.6F);
            }
            case RAID_ON -> {
                raidUntil = Math.max(raidUntil, t + 600);
                // Bit 8 picks the drone or ambush wording, and the low byte is the number shown in
                // the headline.
                boolean drones = (cue.value() >> 8 & 1) != 0;
                CometClient.post(
                        Component.translatable("space.unbound.combat.raid_on",
                                cue.value() & 0xFF),
                        Component.translatable("space.unbound.combat."
                                + (drones ? "raid_on_line" : "ambush_line")),
                        Ui.RED, 5500L);
                // The trophy hint appears at most once per class load. It is skipped when the
                // local progress already has combat/disabled.
                if (!hinted && !ClientProgress.get().has("combat/disabled")) {
                    hinted = true;
                    CometClient.post(
                            Component.translatable("space.unbound.combat.trophy_hint"),
                            Component.translatable("space.unbound.combat.trophy_hint_line"),
                            0xFFFFD27A, 8000L);
                }
                sound(level, ModSounds.of("ship.alarm"), 1.0F, 0.6F);
                sound(level, ModSounds.of("ship.alarm.low"), 0.6F, 1.2F);
            }
            case RAID_OVER -> {
                // The low byte is the raided count and the next byte is the killed count. A raided
                // count above zero selects the won wording and gold colour, otherwise the left
                // wording and green.
                raidUntil = t + 160;
                int value = cue.value();
                int raided = value & 0xFF;
                int killed = value >> 8 & 0xFF;
                CometClient.post(
                        Component.translatable("space.unbound.combat."
                                + (raided > 0 ? "raid_won" : "raid_left")),
                        Component.translatable("space.unbound.combat.raid_over_line",
                                raided, killed),
                        raided > 0 ? 0xFFFFD27A : 0xFF8CF0B8, 5000L);
                sound(level, ModSounds.of("ship.comm"), 0.9F, 1.2F);
            }
            case SPOILS -> {
                // Spoils remove every mark within 10 blocks (squared distance 100) of the cue
                // position.
                MARKS.removeIf(mark -> mark.at().distanceToSqr(at) < 100);
                CometClient.post(
                        Component.translatable("space.unbound.combat.spoils"),
                        Component.translatable("space.unbound.combat.spoils_line",
                                cue.value()), 0xFFFFD27A, 4500L);
                sound(level, ModSounds.of("ship.comm"), 0.9F, 1.6F);
            }
            case LAIR -> {
                raidUntil = Math.max(raidUntil, t + 600);
                CometClient.post(
                        Component.translatable("space.unbound.combat.lair"),
                        Component.translatable("space.unbound.combat.lair_line",
                                cue.value()), Ui.RED, 7000L);
                sound(level, ModSounds.of("ship.alarm.bell"), 0.8F, 0.7F);
            }
            case LAIR_SACKED -> {
                raidUntil = t + 160;
                CometClient.post(
                        Component.translatable("space.unbound.combat.lair_sacked"),
                        Component.translatable("space.unbound.combat.lair_sacked_line"),
                        0xFFFFD27A, 8000L);
                sound(level, ModSounds.of("ship.comm"), 1.0F, 0.8F);
                // Expired marks are pruned first. The sacked-lair mark then lasts 14000 ticks, is
                // added only when the value is non-zero and fewer than 8 marks remain, and is not
                // merged with nearby marks as mark() would do.
                MARKS.removeIf(mark -> mark.until() < t);
                if (cue.value() != 0 && MARKS.size() < 8) {
                    MARKS.add(new Mark(at, t + 14000,
                            "spoils_mark", 0));
                }
            }
            case DRIVER -> {
                // Driver, torpedo, lance and flak visuals are drawn only for ships whose pilot is
                // not the local player.
                if (level.getEntity(cue.source()) instanceof ShipEntity ship
                        && ship.pilot() != Minecraft.getInstance().player) {
                    GunFx.rail(ship, at, cue.value() & 0xFFFFFF, t);
                }
            }
            case TORPEDO -> {
                if (level.getEntity(cue.source()) instanceof ShipEntity ship
                        && ship.pilot() != Minecraft.getInstance().player
                        && level.getEntity(cue.target()) != null) {
                    GunFx.torpedoes(ship, level.getEntity(cue.target()),
                            cue.value() & 0xFF, cue.value() >> 8, t);
                }
            }
            case SHIELD_HIT, SHIELD_DOWN -> {
                if (level.getEntity(cue.source()) instanceof ShipEntity ship) {
                    // A shield break draws a larger orange-red ring (2.2 times the ship width,
                    // 14.0) than a plain hit (blue, 1.5 times, 8.0). Only the breaking ship's own
                    // pilot gets the notice.
                    boolean broke = cue.kind() == CombatCuePayload.Kind.SHIELD_DOWN;
                    GunFx.ring(ship, broke ? 0xFF7A5C : 0x7AD4FF,
                            ship.getBbWidth() * (broke ? 2.2F : 1.5F), t, broke ? 14.0 : 8.0);
                    if (broke && ship.pilot() == Minecraft.getInstance().player) {
                        CometClient.post(
                                Component.translatable("space.unbound.combat.shield_down"),
                                Component.translatable("space.unbound.combat.shield_down_line"),
                                Ui.RED, 4000L);
                    }
                }
            }
            case RAIDER_POD -> {
                // Dropping the raider's windup here stops windup() and aimedAt() from reporting a
                // charge once the pod has launched.
                raidUntil = Math.max(raidUntil, t + 100);
                WINDUPS.remove(cue.source());
                Entity raiderEntity = level.getEntity(cue.source());
                Vec3 gun = raiderEntity instanceof RaiderEntity raider
                        ? raider.at(t)
                        : null;
                if (gun != null) {
                    Vec3 way = new Vec3(cue.x(), cue.y(), cue.z());
                    // The pod starts two steps of its direction vector ahead of the gun. At most 6
                    // pods are in flight, and further launches still flash and sound but add no
                    // pod.
                    if (PODS.size() < 6) {
                        PODS.add(new Pod(gun.add(way.scale(2.0)),
                                way, t, cue.value() & 0xFFFFFF));
                    }
                    GunFx.flash(gun, 0xFFFFFF, 3.0F, t, 6);
                    GunFx.flash(gun, cue.value() & 0xFFFFFF, 5.0F, t, 12);
                    // Sparks alternate white and the cue colour, spraying along half the pod
                    // direction with Gaussian spread. Their count comes from Quality.cues.
                    for (int i = 0; i < Quality.cues(10); i++) {
                        level.addParticle(new BossParticle(BossParticle.Kind.SPARK,
                                        i % 2 == 0 ? 0xFFFFFF : cue.value() & 0xFFFFFF, 1.10F),
                                gun.x, gun.y, gun.z,
                                way.x * 0.5 + RANDOM.nextGaussian() * 0.25,
                                way.y * 0.5 + RANDOM.nextGaussian() * 0.25,
                                way.z * 0.5 + RANDOM.nextGaussian() * 0.25);
                    }
                    level.playLocalSound(gun.x, gun.y, gun.z,
                            ModSounds.of("act.raider.pod"), SoundSource.HOSTILE,
                            3.0F, 0.70F, false);
                    // A non-zero target asks for a spoils mark at the launch point, lasting 3600
                    // ticks.
                    if (cue.target() != 0) {
                        mark(gun, t + 3600,
                                "spoils_mark", 0);
                    }
                }
                // This notice and sound are posted even when the raider entity is not loaded on
                // this client.
                CometClient.post(
                        Component.translatable("space.unbound.combat.disabled"),
                        Component.translatable("space.unbound.combat.disabled_line"),
                        0xFFFFD27A, 6500L);
                sound(level, ModSounds.of("ship.comm"), 0.9F, 1.4F);
            }
            case LANCE -> {
                if (level.getEntity(cue.source()) instanceof ShipEntity ship
                        && ship.pilot() != Minecraft.getInstance().player) {
                    WeaponFx.lance(ship, at, cue.value() & 0xFFFFFF,
                            t, (cue.value() >> 24 & 1) != 0);
                }
            }
            case FLAK -> {
                if (level.getEntity(cue.source()) instanceof ShipEntity ship
                        && ship.pilot() != Minecraft.getInstance().player) {
                    WeaponFx.flak(ship, at, t);
                }
            }
            case FLARES -> {
                if (level.getEntity(cue.source()) instanceof ShipEntity ship) {
                    boolean mine = ship.pilot() == Minecraft.getInstance().player;
                    if (!mine) {
                        WeaponFx.flares(ship, t);
                    } else if (cue.value() > 0) {
                        CometClient.post(
                                Component.translatable("space.unbound.combat.decoyed"),
                                Component.translatable("space.unbound.combat.decoyed_line"),
                                0xFFFFD27A, 4500L);
                    }
                }
            }
            case FOE_TORPEDO -> {
                raidUntil = Math.max(raidUntil, t + 200);
                WeaponFx.foe(cue.value(), cue.source(), cue.target(), at, t);
                net.minecraft.client.Minecraft minecraft = Minecraft.getInstance();
                // The warning is shown only when the local player sits in and pilots the targeted
                // ship. It names the swap-offhand key when flares remain, otherwise it shows the
                // dodge line.
                if (minecraft.player != null
                        && minecraft.player.getVehicle() instanceof ShipEntity ship
                        && ship.getId() == cue.target()
                        && ship.pilot() == minecraft.player) {
                    boolean canFlare = ShipArsenal.flares(ship) > 0;
                    CometClient.post(
                            Component.translatable("space.unbound.combat.torpedo_mark"),
                            canFlare
                                    ? Component.translatable("space.unbound.combat.flares_hint",
                                    ModKeys.name(
                                            minecraft.options.keySwapOffhand))
                                    : Component.translatable("space.unbound.combat.torpedo_dodge"),
                            Ui.RED, 3500L);
                    WeaponSounds.local(level, ship.position(), SoundSource.HOSTILE,
                            WeaponSounds.TORPEDO_WARN, 1.2F, 1.0F);
                }
            }
            case FOE_TORPEDO_DECOY -> WeaponFx.lured(cue.source(), at);
            case FOE_TORPEDO_END -> {
                WeaponFx.foeEnd(cue.source(), cue.target(), at, t);
                net.minecraft.client.Minecraft minecraft = Minecraft.getInstance();
                // The hit notice needs a target of 0 and a local player piloting a ship within 20
                // blocks (squared distance 400) of the end point.
                if (cue.target() == 0 && minecraft.player != null
                        && minecraft.player.getVehicle() instanceof ShipEntity ship
                        && ship.pilot() == minecraft.player
                        && ship.position().distanceToSqr(at) < 400.0) {
                    CometClient.post(
                            Component.translatable("space.unbound.combat.torpedo_hit"),
                            Component.translatable("space.unbound.combat.torpedo_hit_line"),
                            Ui.RED, 4000L);
                }
            }
            default -> ArkFx.receive(cue, level, t, at);
        }
    }

    /**
     * Plays a non-positional alert at the local player's own position on the NEUTRAL source.
     * Nothing plays when there is no player.
     */
    private static void sound(ClientLevel level, SoundEvent event,
                              float volume, float pitch) {
        Entity player = Minecraft.getInstance().player;
        if (player != null) {
            level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                    event, SoundSource.NEUTRAL, volume, pitch, false);
        }
    }

    /**
     * A raider kill gives a white core flash, a colour flash, a gold flash jittered about 2 blocks
     * sideways, a ring, and spark and scale bursts scaled by the quality settings.
     */
    private static void down(ClientLevel level, Vec3 at, int colour,
                             boolean boss, long t) {
        GunFx.flash(at, 0xFFFFFF, 6.0F, t, 9);
        GunFx.flash(at, colour, 10.0F, t, 24);
        GunFx.flash(at.add(RANDOM.nextGaussian() * 2.0,
                RANDOM.nextGaussian(), RANDOM.nextGaussian() * 2.0),
                0xFFD27A, 5.0F, t, 16);
        level.addParticle(new BossParticle(BossParticle.Kind.RING, colour, 4.0F),
                at.x, at.y, at.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < Quality.cues(18); i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.SPARK,
                            i % 3 == 0 ? colour : 0xFFE8B0,
                            1.2F + RANDOM.nextFloat()), at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.6,
                    RANDOM.nextGaussian() * 0.5,
                    RANDOM.nextGaussian() * 0.6);
        }
        for (int i = 0; i < Quality.particles(8); i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.SCALE,
                            0xFF9A3A, 1.0F + RANDOM.nextFloat() * 0.6F), at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.35,
                    RANDOM.nextGaussian() * 0.3,
                    RANDOM.nextGaussian() * 0.35);
        }
        // Only boss kills leave a spoils mark. Unlike mark(), this does not replace marks nearby.
        if (boss) {
            // Expired marks are pruned before the cap of 8 is checked.
            MARKS.removeIf(mark -> mark.until() < t);
            if (MARKS.size() < 8) {
                MARKS.add(new Mark(at, t + 3600,
                        "spoils_mark", 0));
            }
        }
    }

    /**
     * Returns charge progress from 0 to 1 for a raider's current windup and writes the windup's
     * target id into targetOut[0]. When it returns 0 for a missing, not-yet-started or finished
     * windup, targetOut is left untouched.
     */
    public static float windup(int raiderId, double time, int[] targetOut) {
        Windup w = WINDUPS.get(raiderId);
        if (w == null) return 0.0F;
        double lived = time - w.start;
        // The windup stays visible for 14 ticks after reaching full charge. For example, with
        // start 100 and 20 ticks, time 110 gives 0.5, time 130 gives 1.0, and time 135 gives 0.
        if (lived < 0 || lived > w.ticks + 14) return 0.0F;
        targetOut[0] = w.target;
        return (float) Math.min(1.0, lived / w.ticks);
    }

    /**
     * Returns the whole ticks left until the soonest windup aimed at targetId completes, or -1 if
     * none is.
     */
    public static int aimedAt(int targetId, double time) {
        int soonest = -1;
        for (Windup w : WINDUPS.values()) {
            double left = w.start + w.ticks - time;
            // Windups up to 2 ticks past completion still count and report 0. The left <= ticks
            // test skips windups whose start lies after time.
            if (w.target == targetId && left > -2 && left <= w.ticks
                    && (soonest < 0 || left < soonest)) {
                // The clamped, truncated value is compared with later candidates. For example,
                // windups with 5.5 and 3.2 ticks left return 3.
                soonest = (int) Math.max(0, left);
            }
        }
        return soonest;
    }

    /**
     * Resolves both entities and gives up if either is missing or the raider has no kind. It aims
     * at the middle of the target's box.
     */
    private static void fire(ClientLevel level, int raiderId,
                             int shipId, boolean heavy,
                             int index, double time) {
        Entity ship = level.getEntity(shipId);
        Entity raiderEntity = level.getEntity(raiderId);
        if (!(raiderEntity instanceof RaiderEntity raider) || ship == null) return;
        RaiderKind kind = raider.kind();
        if (kind == null) return;

        Vec3 target = ship.position().add(0,
                ship.getBbHeight() * 0.5, 0);
        // A lure point from WeaveRigsClient replaces the aim point and forces the shot to be drawn
        // as a hit.
        Vec3 lure = me.welbevik.unbound.client.space.combat.WeaveRigsClient
                .lured(ship);
        if (lure != null) {
            target = lure;
            heavy = true;
        }
        // The muzzle is the gun offset nearest the aim point. spot turns it into a world position
        // at this time.
        Vec3 muzzle = gun(raider, kind, target, time);
        Vec3 gun = raider.spot(muzzle, time);

        Vec3 to;
        // A hit lands at a random point within a quarter of the ship's width and height from its
        // centre.
        if (heavy) {
            to = target.add(
                    (RANDOM.nextDouble() - 0.5) * ship.getBbWidth() * 0.5,
                    (RANDOM.nextDouble() - 0.5) * ship.getBbHeight() * 0.5,
                    (RANDOM.nextDouble() - 0.5) * ship.getBbWidth() * 0.5);
        } else {
            Vec3 away = target.subtract(gun);
            // The length is floored at 1, so for a target closer than 1 block forward stays
            // shorter than a unit vector.
            Vec3 forward = away.scale(1.0 / Math.max(1.0, away.length()));
            // Crossing forward with a random Gaussian vector gives a sideways axis. A near-zero
            // result falls back to straight up before normalising.
            Vec3 axis = forward.cross(new Vec3(RANDOM.nextGaussian(),
                    RANDOM.nextGaussian(), RANDOM.nextGaussian()));
            if (axis.lengthSqr() < 1.0E-4) axis = new Vec3(0, 1, 0);
            axis = axis.normalize();
            // A miss passes 4 to 9 blocks to the side and ends 36 blocks beyond the target.
            double wide = 4.0 + RANDOM.nextDouble() * 5.0;
            to = target.add(axis.scale(wide)).add(forward.scale(36.0));
        }
        // The muzzle supplier follows the moving raider while it lives and returns null once it
        // dies. The ship is passed as the struck entity only for hits.
        GunFx.shot(t -> raider.isAlive() ? raider.spot(muzzle, (double) level.getGameTime() + t) : null,
                gun, to, heavy ? ship : null,
                kind.damage(), kind.colour(), time
        );
        // Pitch varies by up to 0.07 around 0.95. The ring layer plays at half that pitch.
        float pitch = 0.95F + (RANDOM.nextFloat() - 0.5F) * 0.14F;
        level.playLocalSound(gun.x, gun.y, gun.z,
                me.welbevik.unbound.registry.ModSounds.of("ship.gun.shot"),
                SoundSource.HOSTILE, 2.2F, pitch, false);
        level.playLocalSound(gun.x, gun.y, gun.z,
                me.welbevik.unbound.registry.ModSounds.of("ship.gun.ring"),
                SoundSource.HOSTILE, 1.6F, pitch * 0.5F, false);
    }

    /**
     * One raider's charge-up: the target entity id, the game time it began, its length in ticks,
     * and a mutable count of shots fired since it began.
     */
    private static final class Windup {
        final int target;
        final double start;
        final int ticks;
        int fired;

        Windup(final int target, final double start, final int ticks) {
            this.target = target;
            this.start = start;
            this.ticks = ticks;
        }
    }

    /**
     * Picks the kind's gun offset whose world spot at this time is nearest the target by squared
     * distance. If the kind lists no guns, it falls back to the centre of the kind's size box.
     */
    public static Vec3 gun(RaiderEntity raider, RaiderKind kind,
                            Vec3 target, double time) {
        Vec3 best = new Vec3(kind.sizeX() * 0.5,
                kind.sizeY() * 0.5, 0);
        double shortest = Double.MAX_VALUE;
        for (Vec3 offset : kind.guns()) {
            double distance = raider.spot(offset, time).distanceToSqr(target);
            if (distance < shortest) {
                shortest = distance;
                best = offset;
            }
        }
        return best;
    }

    /**
     * A map mark with its position, the game tick it expires after, a translation key suffix and
     * an int.
     */
    public record Mark(Vec3 at, long until, String label, int colour) {}

    /** The loot and course marks held now, expired ones included until the next prune; read-only. */
    public static List<Mark> marks() {
        return Collections.unmodifiableList(MARKS);
    }

    /**
     * Runs on every Stage frame once registered. It advances pods by the frame time and drops them
     * when too old, or when the frame time is more than 5 ticks before their launch.
     */
    private static void feed(Stage.Frame frame) {
        if (PODS.isEmpty()) return;
        // Walking backwards keeps index-based removal from skipping the next pod.
        for (int i = PODS.size() - 1; i >= 0; i--) {
            Pod pod = PODS.get(i);
            double age = frame.time - pod.born();
            if (age > POD_LIFE || age < -5) {
                PODS.remove(i);
                if (age > POD_LIFE) {
                    // A pod that outlives POD_LIFE bursts at the end of its path. At age 70 this
                    // is 70 * 0.5 + 0.02 * 4900 = 133 times its direction vector from the start.
                    Vec3 end = pod.from().add(pod.way().scale(POD_LIFE * 0.5 + 0.02 * POD_LIFE * POD_LIFE));
                    GunFx.flash(end, 0xFFFFFF, 2.4F, frame.time, 7);
                    GunFx.flash(end, pod.colour(), 4.0F, frame.time, 12);
                }
                continue;
            }
            // The pod starts at 0.5 direction lengths per tick and accelerates by 0.04 per tick
            // squared.
            double travel = age * 0.5 + 0.02 * age * age;
            Vec3 at = pod.from().add(pod.way().scale(travel));
            // Brightness ramps up over the first 4 ticks and fades over the last 14. For example,
            // age 2 gives 0.5, and age 63 gives 7/14 = 0.5.
            float keep = (float) Math.min(1.0, Math.min(age / 4.0, (POD_LIFE - age) / 14.0));
            frame.star(new Stage.Star(at, 0xFFFFFF, 1.8F, keep));
            frame.star(new Stage.Star(at, pod.colour(), 3.6F, keep * 0.8F));
            // The trail runs back from the pod along its direction for the shorter of the distance
            // travelled and 6 + 0.3 * age.
            frame.ray(new Stage.Ray(at.subtract(pod.way().scale(Math.min(travel, 6.0 + age * 0.3))),
                    at, pod.colour(), 0.08F, 0.7F, keep * 0.9F));
        }
    }

    /**
     * Holds whether the one-time trophy hint has been shown since the class loaded.
     */
    private static boolean hinted;
    /**
     * At most 8 marks are added by the paths here. Expired entries stay until one of those paths
     * prunes them.
     */
    private static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Keyed by raider entity id, with one windup per raider.
     */
    private static final Map<Integer, Windup> WINDUPS = new HashMap<>();
    /**
     * Pods in flight, capped at 6 when added and drained by feed.
     */
    private static final List<Pod> PODS = new ArrayList<>();
    /**
     * Pod lifetime in ticks of the same game clock used for their launch times.
     */
    private static final double POD_LIFE = 70.0;

    /**
     * Adds a mark after pruning. The claimedBy value is stored in the record's last field.
     */
    static void mark(final Vec3 at, final long until,
                     final String kind, final int claimedBy) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, now is Long.MIN_VALUE, so nothing counts as expired.
        final long now = level == null ? Long.MIN_VALUE : level.getGameTime();
        // Because && binds tighter than ||, a mark goes when it has expired, lies within 10 blocks
        // of the new one, or has the same label while claimedBy is non-zero.
        MARKS.removeIf(m -> m.until < now || m.at.distanceToSqr(at) < 100.0 || m.label.equals(kind) && claimedBy != 0);
        if (MARKS.size() < 8) MARKS.add(new Mark(at, until, kind, claimedBy));
    }

    /**
     * True while the game time is before raidUntil, which starts at 0 and so reports no raid until
     * a cue sets it.
     */
    static boolean raid() {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        return level != null && level.getGameTime() < raidUntil;
    }

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * The game tick before which raid() reports an active raid.
     */
    private static long raidUntil;

    /**
     * Forwards a leg update to the raider entity when it is loaded on this client, and ignores it
     * otherwise.
     */
    public static void leg(RaiderLegPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(payload.entity()) instanceof RaiderEntity raider) {
            raider.applyLeg(payload);
        }
    }

    static {
        // Runs once when the class first loads, for example on the first receive call, so pods are
        // fed to every Stage frame from then on.
        Stage.source(RaiderFx::feed);
    }

    /**
     * A launched pod: its start point, a per-tick direction vector, its launch tick and its
     * colour.
     */
    private record Pod(Vec3 from, Vec3 way, double born, int colour) {}
}
