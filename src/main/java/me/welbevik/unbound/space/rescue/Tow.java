package me.welbevik.unbound.space.rescue;

import com.google.common.collect.MapMaker;

import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.RescueCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The tow: a rescue ship drags a salvaged body behind it on a rope. The tie itself lives in
/// [RescueData]; both hulls also carry a matching rescue tag in their kit ("T" + the towed
/// entity's id on the carrier, "t" + the carrier's id on a towed ship) so each side knows its
/// partner without a lookup. The carrier pulls the tow toward a point trailing behind it each
/// tick, and the tie ends on a set-down, a snap or a release.
final class Tow {
    /// Allowances over the tow's own reach: nearer than [#SLACK] the tow is eased back out,
    /// farther than [#TAUT] it is pulled back in, and farther than [#SNAP] it is brought straight
    /// back behind the carrier.
    static final double SLACK = 12.0;
    /**
     * With a reach of 3, the tow is kept between 15 and 19 from the hold.
     */
    static final double TAUT = 16.0;
    static final double SNAP = 72.0;

    private Tow() {}

    /// Tie `towed` to `carrier`: record the tie, mark both hulls, match the tow's velocity to the
    /// carrier's, cue the rope and sounds, and tell the pilot and the tow's crew.
    static void tie(ServerLevel level, ShipEntity carrier, Salvage towed, @Nullable ServerPlayer player) {
        var server = level.getServer();
        var cast = towed.salvageEntity();
        // The tie is recorded before the hulls are marked, since the tags only mirror the tie.
        RescueData.of(server).tie(carrier.getUUID(), cast.getUUID());
        mark(carrier, cast);
        towed.salvageTowed(true);
        // Starting the tow at the carrier's velocity keeps the first pull from yanking it.
        cast.setDeltaMovement(carrier.getDeltaMovement());
        // Cue 4 draws the rope being tied; untie sends 6 for a snap and 5 for a set-down.
        Rescue.cue(level, new RescueCuePayload(4, Rescue.hold(carrier),
            cast.getBoundingBox().getCenter(), towed.salvageColour(), towed.salvageReach(), carrier.getId(), cast.getId()));
        level.playSound(null, cast.getX(), cast.getY(), cast.getZ(), ModSounds.of("act.rescue.tow"), SoundSource.NEUTRAL, 1F, 0.6F);
        level.playSound(null, carrier.getX(), carrier.getY(), carrier.getZ(), ModSounds.layer(SoundEvents.BEACON_ACTIVATE), SoundSource.NEUTRAL, 0.7F, 1.2F);
        var name = towed.salvageName();
        if (player != null) {
            Notice.send(player, Notice.Kind.DONE, Rescue.message("tied", name));
            ProgressManager.grant(player, "rescue/towed");
        }
        for (var crew : towed.salvageCrew(server)) Notice.send(crew, Notice.Kind.CHANNEL,
            Rescue.message("tied_crew", player == null ? Component.literal("?") : player.getDisplayName()));
        ModCommon.LOGGER.debug("Rescue: {} {} takes {} {} in tow",
            carrier.base().id(), carrier.getUUID(), cast.getType().toShortString(), cast.getUUID());
    }

    /// Paint both hulls with their pairing — the carrier gets "T" and the towed entity's id, a
    /// towed ship gets "t" and the carrier's id, so each knows both the other and which side of
    /// the rope it's on without a lookup into [RescueData] first.
    private static void mark(ShipEntity carrier, Entity cast) {
        carrier.kit().setRescue("T" + cast.getId());
        carrier.syncKit(false);
        if (cast instanceof ShipEntity towed) {
            towed.kit().setRescue("t" + carrier.getId());
            towed.syncKit(false);
        }
    }

    /// How many ticks a carrier keeps waiting for a tow that can't be found anywhere on the server
    /// before it gives up on it — ten seconds. [#MISSING] is keyed weakly so a carrier that goes
    /// away is forgotten along with it.
    private static final long MISSING_LIMIT = 200L;
    /**
     * Guava's weak keys compare by identity, so a carrier entry only matches that very entity.
     */
    private static final Map<ShipEntity, Long> MISSING = new MapMaker().weakKeys().makeMap();

    /// One carrier's towing step: clear its tag if it has no tie; look for a tow that isn't in this
    /// level and bring it over, or give up on it after [#MISSING_LIMIT]; untie on a lost tow or a
    /// wrecked carrier; set the tow down once the carrier has landed; otherwise pull the tow toward
    /// a point trailing behind the carrier, keeping it between [#SLACK] and [#TAUT] past its reach.
    static void tick(ServerLevel level, ShipEntity carrier) {
        var server = level.getServer();
        var pair = RescueData.of(server).towOf(carrier.getUUID());
        if (pair == null) {
            // A carrier with no tie has its tag cleared on every tick it is stepped.
            carrier.kit().setRescue("");
            carrier.syncKit(false);
            return;
        }
        var cast = level.getEntity(pair.towed());
        if (cast == null) { // the tow isn't in this level — look for it anywhere on the server
            var found = Rescue.find(server, pair.towed());
            if (found != null) bring(level, carrier, found); // bring() re-marks both hulls
            else {
                var now = level.getGameTime();
                // putIfAbsent keeps the tick the tow first went missing, so the wait is counted
                // from the first miss rather than restarted each tick. Example: first missed at
                // game time 1000, the rope is given up at 1200 or later.
                var seen = MISSING.putIfAbsent(carrier, now);
                if (seen != null && now - seen >= MISSING_LIMIT) {
                    MISSING.remove(carrier);
                    untie(level, carrier, null, Rescue.message("rope_lost"), true);
                }
            }
            return;
        }
        // Clearing the entry means a tow that drops out again later gets a fresh full wait instead
        // of inheriting an old start time.
        if (!MISSING.isEmpty()) MISSING.remove(carrier); // the tow is here again
        var salvage = Salvages.of(cast);
        if (salvage == null) { untie(level, carrier, null, Rescue.message("rope_lost"), true); return; }
        if (carrier.kit().wrecked()) { untie(level, carrier, cast, Rescue.message("rope_snapped"), true); return; }
        // The tag holds the tow's runtime entity id, which differs once the tow is re-created or
        // moved between levels, so a mismatch repaints both hulls.
        if (!carrier.kit().rescue().equals("T" + cast.getId())) mark(carrier, cast);
        // a piloted towed ship follows its carrier's jump, unless the target is a star or a far place
        if (carrier.jumping() && cast instanceof ShipEntity towed && !towed.jumping() && towed.pilot() != null) {
            var to = carrier.jumpTarget();
            if (to != null && !StarPlaces.isTarget(to) && !FarPlaces.isTarget(to)) towed.startJump(to);
        }
        var hold = Rescue.hold(carrier);
        var tipPos = cast.getBoundingBox().getCenter();
        // keeps the entity's position relative to its box centre when it is moved
        var offset = cast.position().subtract(tipPos);
        var ropeEnd = tipPos.subtract(hold);
        var reach = salvage.salvageReach();
        // With the limits as set, a tow of reach 3 is hauled straight back once its centre is more
        // than 75 from the hold.
        if (ropeEnd.length() - reach > SNAP) { bring(level, carrier, cast); return; } // too far off: haul back in
        // A squared speed under 0.01 means the carrier moves less than 0.1 per tick.
        if (carrier.landed() && carrier.getDeltaMovement().lengthSqr() < 0.01) { // at rest on a body: lay it down
            setDown(level, carrier, cast, salvage);
            return;
        }
        var sail = ropeEnd.lengthSqr() < 1E-4 ? Vec3.directionFromRotation(0, carrier.getYRot()).scale(-1) : ropeEnd.normalize();
        // The tow coasts on its own velocity, damped by 4% per tick in space and 10% elsewhere,
        // before the rope limits act on it.
        var dragged = tipPos.add(cast.getDeltaMovement().scale(SpaceMap.isSpace(level) ? 0.96D : 0.9D));
        var length = dragged.subtract(hold).length() - reach;
        // Past TAUT the tow moves 60% of the way to TAUT beyond its reach, and inside SLACK 35% of
        // the way out to SLACK. Example: reach 3, a rope of 22 is pulled toward 19, and a rope of
        // 10 is eased toward 15.
        if (length > TAUT) dragged = dragged.lerp(hold.add(dragged.subtract(hold).normalize().scale(TAUT + reach)), 0.6D);
        else if (length < SLACK) dragged = dragged.lerp(hold.add(dragged.subtract(hold).normalize().scale(SLACK + reach)), 0.35D);
        // drift toward a point trailing behind the carrier, a little below the hold
        var anchor = hold.add((carrier.getDeltaMovement().lengthSqr() > 1E-3
            ? carrier.getDeltaMovement().normalize().scale(-1) : Vec3.directionFromRotation(0, carrier.getYRot()).scale(-1))
            .scale(14.0 + reach)).add(0, -5D, 0);
        // Only 4% of the gap to the trailing point is closed per tick, so the tow swings in behind
        // the carrier gradually instead of jumping there.
        var tipTarget = dragged.lerp(anchor, 0.04D);
        if (!SpaceMap.isSpace(level)) tipTarget = new Vec3(tipTarget.x, Math.max(tipTarget.y, hold.y - 6.0), tipTarget.z); // outside space the tow never hangs more than 6 below the hold
        var motion = tipTarget.subtract(tipPos);
        // face the tow along the rope, toward the hold
        float[] rotation = Orbit.rotation(hold.subtract(tipTarget).normalize());
        // The offset turns the box-centre target back into an entity position, so the tow's box
        // centre lands on the target.
        salvage.salvageHaul(tipTarget.add(offset), rotation[0], motion);
    }

    /// Bring `cast` back to a point behind the carrier, teleporting it over first if it is in
    /// another level, and mark both hulls again.
    private static void bring(ServerLevel level, ShipEntity carrier, Entity cast) {
        var salvage = Salvages.of(cast);
        // A tow with no salvage view is placed as if its reach were 3.
        var reach = salvage == null ? 3D : salvage.salvageReach();
        var ropeEnd = (carrier.getDeltaMovement().lengthSqr() > 1E-3
            ? carrier.getDeltaMovement().normalize().scale(-1) : Vec3.directionFromRotation(0, carrier.getYRot()).scale(-1))
            .scale(14.0 + reach);
        // Lowering by half the height puts the tow's box centre, not its feet, on the trailing
        // point.
        var to = Rescue.hold(carrier).add(ropeEnd).subtract(0, cast.getBbHeight() * 0.5D, 0);
        float yaw = carrier.getYRot();
        var arrived = cast;
        if (cast.level() != level) {
            // The teleport hands back a different entity in the target level; only that one is
            // marked below, since its id is the one the tag must carry.
            arrived = cast.teleport(new TeleportTransition(level, to, carrier.getDeltaMovement(),
                yaw, 0F, TeleportTransition.DO_NOTHING));
            if (arrived == null) {
                untie(level, carrier, cast, Rescue.message("rope_lost"), true); // the teleport failed
                return; // never mark a hull that isn't really here
            }
        } else if (salvage != null) salvage.salvageHaul(to, yaw, carrier.getDeltaMovement());
        mark(carrier, arrived);
        ModCommon.LOGGER.debug("Rescue: tow {} follows {} to {} {}", arrived.getUUID(), carrier.getUUID(),
            level.dimension().identifier(), to);
    }

    /// Lay `cast` down beside the carrier at rest on a body and untie it. If there's nowhere to
    /// put it, it keeps holding and the pilot is reminded every 100 ticks.
    private static void setDown(ServerLevel level, ShipEntity carrier, Entity cast, Salvage salvage) {
        var size = new float[] { cast.getBbWidth(), cast.getBbHeight() };
        var pos = Salvages.beside(level, carrier.position(), carrier.getYRot(),
            carrier.form().width(), size[0], size[1], true);
        if (pos == null) {
            // With no room, setDown is retried every tick while the carrier rests, so the reminder
            // is limited to one per 100 ticks.
            if (carrier.tickCount % 100 == 0 && carrier.pilot() instanceof ServerPlayer pilot)
                Notice.send(pilot, Notice.Kind.DENY, Rescue.message("set_down_no_room"));
            return;
        }
        salvage.salvageHaul(pos, carrier.getYRot(), Vec3.ZERO);
        untie(level, carrier, cast, Rescue.message("set_down", salvage.salvageName()), false);
    }

    /// The player's word to let go: on the carrier only its pilot may cut the rope; on a towed
    /// ship whoever rides it can.
    static void release(ServerPlayer player) {
        if (!(player.getVehicle() instanceof ShipEntity ship) || !(ship.level() instanceof ServerLevel level)) return;
        var data = RescueData.of(level.getServer());
        var pair = data.towOf(ship.getUUID());
        if (pair != null) {
            // Only the carrier's pilot can release from the carrier; anyone else riding it gets no
            // response.
            if (ship.pilot() != player) return;
            untie(level, ship, level.getEntity(pair.towed()), Rescue.message("released", player.getDisplayName()), true);
            return;
        }
        var carrier = data.towing(ship.getUUID());
        if (carrier == null) return;
        if (Rescue.find(level.getServer(), carrier.carrier()) instanceof ShipEntity other
            && other.level() instanceof ServerLevel otherLevel)
            untie(otherLevel, other, ship, Rescue.message("released", player.getDisplayName()), true);
        else { // the carrier can't be found — drop the tie and clear this end
            // The tie is keyed by the carrier's id, so it can be dropped even though that carrier
            // isn't loaded.
            data.untie(carrier.carrier());
            ship.kit().setRescue("");
            ship.syncKit(false);
        }
    }

    /// Sever the tie: clear both tags, cue the rope parting, tell the pilot and the tow's crew and
    /// play the sound. `snap` picks the snapped cue and sound over the set-down ones.
    static void untie(ServerLevel level, ShipEntity carrier, @Nullable Entity towed, Component message, boolean snap) {
        var server = level.getServer();
        var data = RescueData.of(server);
        data.untie(carrier.getUUID());
        carrier.kit().setRescue("");
        carrier.syncKit(false);
        var cast = Salvages.of(towed);
        if (towed instanceof ShipEntity hull) {
            hull.kit().setRescue("");
            hull.syncKit(false);
        }
        if (cast != null) {
            cast.salvageTowed(false);
            Rescue.cue(level, new RescueCuePayload(snap ? 6 : 5,
                Rescue.hold(carrier), towed.getBoundingBox().getCenter(), cast.salvageColour(), cast.salvageReach(),
                carrier.getId(), towed.getId()));
            for (var crew : cast.salvageCrew(server)) Notice.send(crew, Notice.Kind.WARN, message);
        }
        if (carrier.pilot() instanceof ServerPlayer pilot) Notice.send(pilot, Notice.Kind.WARN, message);
        level.playSound(null, carrier.getX(), carrier.getY(), carrier.getZ(),
            snap ? ModSounds.of("act.rescue.tow.snap") : ModSounds.of("act.rescue.tow.off"),
            SoundSource.NEUTRAL, 1F, snap ? 0.7F : 1.2F);
        ModCommon.LOGGER.debug("Rescue: tow of {} by {} is off ({})",
            towed == null ? "?" : towed.getUUID(), carrier.getUUID(), snap ? "snapped" : "set down");
    }

    /// A hull removed for good takes its ties with it: as a carrier its tow is released, as a tow
    /// its carrier's tag is cleared.
    static void removed(ServerLevel level, ShipEntity entity) {
        var server = level.getServer();
        var data = RescueData.of(server);
        // One hull can be both a carrier and a tow, so both sides of its ties are checked.
        if (data.towOf(entity.getUUID()) != null) {
            // The tow must be looked up before the untie below, since this second towOf call reads
            // the tie that untie removes.
            var cast = Rescue.find(server, data.towOf(entity.getUUID()).towed());
            data.untie(entity.getUUID());
            if (cast instanceof ShipEntity hull) {
                hull.kit().setRescue("");
                hull.syncKit(false);
            }
            var salvage = Salvages.of(cast);
            if (salvage != null) salvage.salvageTowed(false);
        }
        // Here the hull was the tow; only its carrier's tag and the tie are cleared.
        var towing = data.towing(entity.getUUID());
        if (towing != null) {
            data.untie(towing.carrier());
            if (Rescue.find(server, towing.carrier()) instanceof ShipEntity carrier) {
                carrier.kit().setRescue("");
                carrier.syncKit(false);
            }
        }
    }

    /// Make a hull's rescue tag agree with [RescueData] — the tag can go stale, the tie can be
    /// trusted. A carrier's tow is also marked as towed again.
    static void reconcile(ServerLevel level, ShipEntity entity, RescueData data) {
        var tag = entity.kit().rescue();
        var carrier = data.towOf(entity.getUUID());
        if (carrier != null) {
            // towing — point at the tow's current id, or -1 if it isn't in this level
            var cast = level.getEntity(carrier.towed());
            var expect = "T" + (cast == null ? -1 : cast.getId());
            // The tag of a towing hull is reset to the expected "T" form unless it begins with
            // "C".
            if (!tag.equals(expect) && !tag.startsWith("C"))
                entity.kit().setRescue(expect); // a "C" tag is left untouched
            if (cast != null) {
                var salvage = Salvages.of(cast);
                if (salvage != null) salvage.salvageTowed(true);
            }
            return;
        }
        // A "T" tag without a tie would point at a tow that no longer exists.
        if (tag.startsWith("T")) entity.kit().setRescue(""); // towing, but the tie is gone — drop the stale id
        var towing = data.towing(entity.getUUID());
        if (towing != null) {
            // towed — point at the carrier's current id, or -1 if it isn't in this level
            var pilot = level.getEntity(towing.carrier());
            var expect = "t" + (pilot == null ? -1 : pilot.getId());
            // -1 stands for a carrier that isn't in this level.
            if (!tag.equals(expect)) entity.kit().setRescue(expect);
        } else if (tag.startsWith("t")) entity.kit().setRescue("");
    }
}
