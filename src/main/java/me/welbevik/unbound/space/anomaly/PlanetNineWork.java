/*
 * Runs the server side of a ship's trip around the anomaly, whose fixed geometry and flare
 * schedule come from PlanetNine. tick makes its checks in a set order: dive, grace period, jets,
 * far-out reset, horizon crossing, slingshot tracking, surf, strain, well, tidal loss, disk plasma
 * and spark catching. Per-trip state lives in the Anomalies.Pass it is handed. Each deed goes
 * through step, which pays Stardust and sends a cue; codex and scan handle visiting and noticing
 * by distance, and penrose is a separate player action. Caught sparks sit in one static map shared
 * by every ship, so each spark is caught once across the server, and forget is what prunes it.
 */
package me.welbevik.unbound.space.anomaly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.util.Num;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Server-side behaviour of Planet Nine. */
public final class PlanetNineWork {

    private static final Anomaly SELF = Anomaly.PLANET_NINE;

    /** Distance within which the anomaly is noticed. */
    static final double NOTICE = 20_000.0;

    /**
     * Disk Plasma items one pass may yield; the count lives in Pass.plasma and resets only once
     * the ship is over 2700 blocks out.
     */
    static final int PLASMA_LIMIT = 12;
    /**
     * Most blocks one Penrose throw removes, summed across all stacks it draws from.
     */
    private static final int PENROSE_STACK = 64;
    /**
     * Fuel per thrown block and, below, hull per block; a full 64-block throw gives 576 fuel
     * (capped at the tank) and 9.6 hull.
     */
    private static final double PENROSE_FUEL = 9.0;
    private static final double PENROSE_HULL = 0.15;

    /**
     * Maps a spark id to the tick it was caught. Because it is static, a spark caught by one ship
     * is gone for every other ship.
     */
    private static final Map<Long, Long> CAUGHT = new HashMap<>();

    private PlanetNineWork() {
    }

    // ----- arriving -----

    /**
     * Visits or notices the anomaly by distance, and grants the all-steps reward once every
     * step is done.
     */
    static void codex(ServerLevel level, ServerPlayer player) {
        // Measured from the player rather than the ship, so it applies to anyone standing this
        // close.
        double near = player.position().distanceTo(PlanetNine.CENTER);
        if (near < PlanetNine.VISIT) {
            Anomalies.visit(player, SELF);
            Progress progress = ProgressManager.of(player);
            // The all-steps reward is gated on grant returning true, so repeat calls after
            // completion pay nothing more.
            if (steps(progress) >= STEPS) {
                if (ProgressManager.grant(player, SELF.deedKey("steps"))) {
                    Anomalies.give(player, ModItems.STARDUST.get(), ALL_REWARD);
                    Vec3 at = player.position();
                    // Unlike a single deed's cue, this one carries 1.0 and a deed index of -1,
                    // with the step count set to the full total.
                    Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.STEP,
                            SELF.id(), at.x, at.y, at.z, STEPS, 1.0f, -1, STEPS, ItemStack.EMPTY));
                }
            }
        } else if (near < NOTICE) {
            // Between VISIT (1500) and NOTICE (20,000) blocks the anomaly is only noticed, not
            // visited.
            Anomalies.notice(player, SELF);
        }
    }

    // ----- field marks -----

    /** Three stages plus one per deed. */
    public static final int STEPS = 3 + SELF.deeds().size();
    private static final int STEP_REWARD = 2;
    private static final int ALL_REWARD = 16;

    /** Derived from the stage and the deed ledger. */
    public static int steps(Progress progress) {
        // The stage supplies the base count; each deed key found in the ledger adds one, so the
        // result can reach STEPS.
        int n = SELF.stage(progress);
        for (String step : SELF.deeds()) {
            if (progress.has(SELF.deedKey(step))) n++;
        }
        return n;
    }

    /** Grants a deed once, with its Stardust and a cue. */
    static void step(ServerPlayer player, String rest) {
        // Returns early when Anomalies.deed reports false, so the Stardust and cue below only
        // follow a true result.
        if (!Anomalies.deed(player, SELF, rest)) return;
        Anomalies.give(player, ModItems.STARDUST.get(), STEP_REWARD);
        Vec3 at = player.position();
        // The cue carries the deed's position in the deed list and the player's step count after
        // this grant.
        Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.STEP,
                SELF.id(), at.x, at.y, at.z, STEPS, 0.0f,
                SELF.deeds().indexOf(rest), steps(ProgressManager.of(player)), ItemStack.EMPTY));
    }

    // ----- flags -----

    /** Bit 2: the ship carries a Hawking Spark; bit 1: the open hold holds blocks. */
    static int flags(ShipEntity ship, ServerPlayer player) {
        // A spark gives 2 and a block adds 1, so the result is 0 to 3; for example, spark plus
        // blocks gives 3.
        int flags = HoleDive.hasSpark(ship, player) ? 2 : 0;
        Container hold = ShipRecords.hold(ship);
        // Only the open part of the hold counts, and it never goes past the container's real size.
        int accessible = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
        for (int i = 0; i < accessible; i++) {
            // Stops at the first block found, since one block is enough to set the bit.
            if (hold.getItem(i).getItem() instanceof BlockItem) return flags | 1;
        }
        return flags;
    }

    // ----- crossing in -----

    static final ResourceKey<DamageType> EVENT_HORIZON = ResourceKey.create(Registries.DAMAGE_TYPE,
            ModCommon.id("event_horizon"));

    /** Crossing the horizon without a Hawking Spark destroys the ship and kills its riders. */
    static void swallow(ServerLevel level, ShipEntity ship, ServerPlayer player, Vec3 at) {
        ModCommon.LOGGER.debug("Ship {} of {} crossed the event horizon of Planet Nine",
                ship.base().id(), player.getName().getString());
        Anomalies.cue(level, AnomalyCuePayload.of(AnomalyCuePayload.Kind.SWALLOWED,
                SELF.id(), at.x, at.y, at.z, 1.0f), 800.0);
        // Dealing one more than the current hull is enough to destroy the ship.
        ShipUpkeep.damage(level, ship, ship.hull() + 1.0f);
        DamageSource source = new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(EVENT_HORIZON));
        // Walks a copy, so changes to the passenger list while riders are hurt cannot disturb the
        // loop. Creative and spectator riders are skipped.
        for (Entity passenger : List.copyOf(ship.getPassengers())) {
            if (passenger instanceof ServerPlayer rider && !rider.isCreative() && !rider.isSpectator()) {
                // The rider's hole clock state is dropped before the killing blow.
                HoleClock.forget(rider);
                rider.hurtServer(level, source, Float.MAX_VALUE);
            }
        }
    }

    // ----- inside the band -----

    static void tick(ServerLevel level, ShipEntity ship, ServerPlayer player,
                     Anomalies.Pass pass, long time) {
        // Distances are taken from the middle of the ship's box, not its feet.
        Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double centre = at.distanceTo(PlanetNine.CENTER);

        // While a dive is running it takes over the tick, and nothing below runs.
        if (HoleDive.tick(level, ship, player, pass, time)) return;
        if (time < pass.safeUntil) return;

        // Jets act out to 6400 blocks, well beyond the 1300-block band the rest of this method
        // handles.
        if (centre < 6400.0) HoleJet.tick(level, ship, player, pass, at, time);

        // Past 1300 blocks any slingshot in progress is dropped unscored, even if the ship jumped
        // straight from inside the 600-block shell.
        if (centre > 1300.0) {
            pass.assist = false;
            if (pass.inWell) {
                pass.inWell = false;
                HoleClock.back(player, at);
            }
            // Far enough out, the plasma allowance resets.
            if (centre > 2700.0) pass.plasma = 0;
            return;
        }

        // Inside the 10-block horizon a Hawking Spark starts a dive, even for creative players.
        // Without one, creative players pass through untouched and spectators skip both.
        if (centre < PlanetNine.HORIZON && !player.isSpectator()) {
            if (HoleDive.hasSpark(ship, player)) {
                HoleDive.begin(level, ship, player, at, time);
                return;
            } else if (!player.isCreative()) {
                swallow(level, ship, player, at);
                return;
            }
        }

        // Runs only within 1300 blocks, so a clean slingshot exit is detected between 600 and 1300
        // blocks.
        assist(level, ship, player, pass, centre, time);

        HoleSurf.tick(level, ship, player, pass, at, centre, time);

        // Strain is applied every 20 ticks. At 73 blocks, strain is (120−73)/(120−26) = 0.5, so
        // damage is 0.6 + 3.4·0.25 = 1.45 before the research multiplier.
        if (centre < PlanetNine.CRACK && time - pass.strainAt >= 20) {
            pass.strainAt = time;
            double s = PlanetNine.strain(at);
            ShipUpkeep.damage(level, ship, (float) (0.6 + 3.4 * s * s)
                    * ResearchModules.strain(ship));
            if (centre < PlanetNine.WELL) {
                // inWell is only ever set here, on a strain tick, so entering the well can lag by
                // up to 20 ticks.
                pass.inWell = true;
                HoleClock.second(player, at);
            }
        }
        // wellStepped keeps the well deed to one attempt per pass.
        if (centre < PlanetNine.WELL && !pass.wellStepped) {
            pass.wellStepped = true;
            step(player, "well");
        }

        // Tidal loss fires at most every 40 ticks inside 30 blocks.
        if (centre < PlanetNine.SPAGHETTI && time - pass.spaghettiAt >= 40) {
            pass.spaghettiAt = time;
            spaghetti(level, ship, at);
        }

        // The disk is within 7 blocks of the plane and 30 to 110 blocks out from the axis; the
        // ship must also move faster than 1.2 blocks per tick.
        if (PlanetNine.inDisk(at) && ship.getDeltaMovement().length() > 1.2
                && time - pass.plasmaAt >= 40) {
            pass.plasmaAt = time;
            plasma(level, ship, player, pass, at);
        }

        // Leaving the well returns the clock.
        if (pass.inWell && centre > PlanetNine.WELL + 60.0) {
            // The exit threshold of 130 blocks sits 60 past the 70-block entry, so hovering near
            // the edge doesn't toggle the clock back and forth.
            pass.inWell = false;
            HoleClock.back(player, at);
        }

        sparks(level, ship, player, at, time);
    }

    /** The gravity slingshot: tracked through the assist shell, rewarded on a clean exit. */
    private static void assist(ServerLevel level, ShipEntity ship, ServerPlayer player,
                               Anomalies.Pass pass, double centre, long time) {
        Vec3 velocity = ship.getDeltaMovement();
        double speed = velocity.length();
        if (speed > 40.0) {
            // Warp speeds clear the assist instead of scoring it.
            pass.assist = false;
            return;
        }
        // A run starts once the ship is inside 600 blocks and moving over 0.5 blocks per tick; the
        // entry direction is stored as a unit vector.
        if (!pass.assist) {
            if (centre < PlanetNine.ASSIST && speed > 0.5) {
                pass.assist = true;
                pass.entry = velocity.scale(1.0 / speed);
                pass.nearest = centre;
                pass.speedAtNearest = speed;
                pass.assistStart = time;
            }
            return;
        }
        // Keeps the closest approach and the speed at that moment, both of which decide the reward
        // on exit.
        if (centre < pass.nearest) {
            pass.nearest = centre;
            pass.speedAtNearest = speed;
        }
        if (centre > PlanetNine.ASSIST) { // clean exit from the soft shell
            pass.assist = false;
            if (pass.entry == null || speed < 0.5) return;
            Vec3 exit = velocity.scale(1.0 / speed);
            // The turn is the angle between the entry and exit directions; the clamp keeps acos in
            // its domain despite rounding. Entry (1,0,0) and exit (0,0,1) give a 90° turn.
            double bend = Math.toDegrees(Math.acos(
                    Mth.clamp(pass.entry.dot(exit), -1.0, 1.0)));
            double boost = ship.form().space().boostPerTick();
            boolean deepEnough = pass.nearest >= 40.0 && pass.nearest <= 260.0;
            boolean fastEnough = pass.speedAtNearest >= boost * 0.55;
            ModCommon.LOGGER.debug("Ship {} left the slingshot zone: turn {}°, nearest {}, speed there {} of boost {}",
                    ship.form().id(), Math.round(bend), Math.round(pass.nearest),
                    String.format(Locale.ROOT, "%.2f", pass.speedAtNearest),
                    String.format(Locale.ROOT, "%.2f", boost));
            // Needs a turn of at least 50°, a closest pass of 40 to 260 blocks, speed there of at
            // least 0.55 of boost, and no more than 1200 ticks in the shell. With a boost of 2.0,
            // that speed must be 1.1 or more.
            if (bend >= 50.0 && deepEnough && fastEnough && time - pass.assistStart <= 1200) {
                ShipKit kit = ship.kit();
                float jump = ShipStats.jumpCost(ship.form(), ship.form().jump());
                // The reward refills one jump's fuel cost, capped at the tank's capacity of tank ×
                // 1000.
                kit.setFuel(Math.min(ship.form().tank() * 1000.0f, kit.fuel() + jump));
                ship.syncKit(true);
                step(player, "slingshot");
                // The cue carries the exit direction at 80% of boost speed.
                Vec3 hand = exit.scale(boost * 0.8);
                Vec3 here = ship.position();
                Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.SLINGSHOT,
                        SELF.id(), here.x, here.y, here.z, (float) hand.x, (float) hand.y,
                        (float) hand.z, (float) bend, ItemStack.EMPTY), 256.0);
            } else if (bend >= 50.0 && deepEnough && !fastEnough) {
                // The slow warning only appears when turn and depth would have passed; any other
                // failure stays silent.
                Notice.send(player, Notice.Kind.DENY, Anomalies.message("slingshot_slow"));
            }
        }
    }

    /** Tidal loss: up to eight items of one random stack leave the hold toward the centre. */
    private static void spaghetti(ServerLevel level, ShipEntity ship, Vec3 at) {
        Container hold = ShipRecords.hold(ship);
        int accessible = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
        Item key = ModAnomalies.HAWKING_SPARK.get();
        // Hawking Sparks are never lost this way.
        int candidates = 0;
        for (int i = 0; i < accessible; i++) {
            if (!hold.getItem(i).isEmpty() && !hold.getItem(i).is(key)) candidates++;
        }
        if (candidates == 0) return;
        // Each eligible stack has an equal chance. With three candidates and pick 1, the loop
        // skips the first eligible stack and takes from the second.
        int pick = level.getRandom().nextInt(candidates);
        for (int i = 0; i < accessible; i++) {
            ItemStack held = hold.getItem(i);
            if (held.isEmpty() || held.is(key)) continue;
            if (pick-- > 0) continue;
            // split removes the items from the held stack in place, and setChanged marks the hold
            // as altered.
            ItemStack lost = held.split(Math.min(8, held.getCount()));
            hold.setChanged();
            // The lost items count toward the feed.
            HoleFeed.add(level, lost.getCount());
            Vec3 toward = PlanetNine.CENTER.subtract(at).normalize();
            Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.SPAGHETTI,
                    SELF.id(), at.x, at.y, at.z, (float) toward.x, (float) toward.y,
                    (float) toward.z, lost.getCount(), lost), 256.0);
            return;
        }
    }

    /** Shear heat damages the ship; the first PLASMA_LIMIT hits also yield Disk Plasma. */
    private static void plasma(ServerLevel level, ShipEntity ship, ServerPlayer player,
                               Anomalies.Pass pass, Vec3 at) {
        // The heat damage applies on every hit, including after the Plasma allowance is used up.
        ShipUpkeep.damage(level, ship, 1.5f);
        if (pass.plasma >= PLASMA_LIMIT) return;
        pass.plasma++;
        ItemStack plasma = new ItemStack(ModAnomalies.DISK_PLASMA.get());
        // What the hold cannot store is given to the player directly.
        plasma = ShipRecords.store(ship, plasma);
        if (!plasma.isEmpty()) Anomalies.give(player, plasma.getItem(), plasma.getCount());
        step(player, "plasma");
        Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.PLASMA,
                SELF.id(), at.x, at.y, at.z, pass.plasma));
    }

    /**
     * Catches live sparks on the path this tick's movement swept, whether or not a Hawking Spark
     * is already carried.
     */
    private static void sparks(ServerLevel level, ShipEntity ship, ServerPlayer player,
                               Vec3 at, long time) {
        // Sparks are only looked for within 480 blocks of the centre.
        if (at.distanceTo(PlanetNine.CENTER) > 480.0) return;
        // Reach is widened by half the ship's width. Reach is checked against Num.segment over the
        // span from one tick back to the current position.
        double reach = 6.0 + ship.getBbWidth() * 0.5;
        Vec3 previous = at.subtract(ship.getDeltaMovement());
        // At time 1000, the loop starts at flare floor((1000−360)/200) = 3. Flare 3 began between
        // 600 and 660, so its age is 340 or more and it is skipped. Flare 4 began between 800 and
        // 860 and is live.
        for (long flare = PlanetNine.firstLiveFlare(time); flare <= PlanetNine.lastFlare(time); flare++) {
            double age = time - PlanetNine.flareStart(flare);
            if (age < 0 || age >= PlanetNine.SPARK_LIFE) continue;
            for (int spark = 0; spark < PlanetNine.sparkCount(flare); spark++) {
                // Ids are flare × 8 + index. A flare has 3 to 5 sparks, so ids never collide.
                long id = PlanetNine.sparkId(flare, spark);
                if (CAUGHT.containsKey(id)) continue;
                Vec3 point = PlanetNine.spark(flare, spark, age);
                if (Num.segment(previous, at, point) < reach) {
                    CAUGHT.put(id, time);
                    ItemStack reward = new ItemStack(ModAnomalies.HAWKING_SPARK.get());
                    reward = ShipRecords.store(ship, reward);
                    if (!reward.isEmpty()) Anomalies.give(player, reward.getItem(), reward.getCount());
                    step(player, "spark");
                    Anomalies.cue(level, AnomalyCuePayload.of(AnomalyCuePayload.Kind.SPARK,
                            SELF.id(), point.x, point.y, point.z, id), 512.0);
                }
            }
        }
    }

    /** Stops the set growing without bound; forgotten sparks are long past their life. */
    static void forget(ServerLevel level, long time) {
        // Entries older than 1200 ticks are dropped. A spark is only catchable in the 300 ticks
        // after its own flare, so a dropped id cannot be caught again.
        CAUGHT.values().removeIf(caughtAt -> time - caughtAt > PlanetNine.SPARK_LIFE * 4);
        HoleDive.forget(level);
    }

    // ----- Penrose -----

    /** Throws up to PENROSE_STACK blocks from the hold in the ergosphere for fuel and hull. */
    static void penrose(ServerLevel level, ShipEntity ship, ServerPlayer player, Anomalies.Pass pass) {
        long time = level.getGameTime();
        Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        // The ergosphere test takes distance from the centre, between 24 and 42 blocks.
        if (!PlanetNine.inErgosphere(at)) {
            Notice.send(player, Notice.Kind.DENY, Anomalies.message("penrose_far"));
            return;
        }
        // A throw inside the cooldown fails silently, unlike the far and empty cases.
        if (time - pass.penroseAt < 40) return; // cooldown between throws
        Container hold = ShipRecords.hold(ship);
        int accessible = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
        int spent = 0;
        ItemStack shown = ItemStack.EMPTY;
        // Everything removed is remembered and handed to the feed at the end.
        List<ItemStack> spent_stacks = new ArrayList<>();
        // Takes blocks in slot order until 64 are spent. With stacks of 40 and 30, it takes 40,
        // then 24.
        for (int i = 0; i < accessible && spent < PENROSE_STACK; i++) {
            ItemStack stack = hold.getItem(i);
            if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem)) continue;
            int take = Math.min(PENROSE_STACK - spent, stack.getCount());
            // The copies are made before shrink, because a stack shrunk to zero is empty and would
            // copy as empty.
            if (shown.isEmpty()) shown = stack.copyWithCount(1);
            spent_stacks.add(stack.copyWithCount(take));
            stack.shrink(take);
            spent += take;
        }
        // The cooldown is only set after a successful throw, so an empty hold doesn't start one.
        if (spent == 0) {
            Notice.send(player, Notice.Kind.DENY, Anomalies.message("penrose_empty"));
            return;
        }
        hold.setChanged();
        pass.penroseAt = time;
        ShipKit kit = ship.kit();
        kit.setFuel(Math.min(ship.form().tank() * 1000.0f, kit.fuel() + (float) (spent * PENROSE_FUEL)));
        ship.syncKit(true);
        // Hull grows by 0.15 per block thrown.
        ship.setHull(ship.hull() + (float) (spent * PENROSE_HULL));
        step(player, "penrose");
        Vec3 toward = PlanetNine.CENTER.subtract(at).normalize();
        Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.PENROSE,
                SELF.id(), at.x, at.y, at.z, (float) toward.x, (float) toward.y, (float) toward.z,
                spent, shown), 256.0);
        // Whatever the feed gives back goes to the player.
        List<ItemStack> kept = HoleFeed.eat(level, spent_stacks);
        int coins = 0;
        for (ItemStack stack : kept) {
            coins += stack.getCount();
            Anomalies.give(player, stack.getItem(), stack.getCount());
        }
        // The cue splits the count into the first returned stack and the rest, and shows the first
        // stack's item.
        int first = kept.isEmpty() ? 0 : kept.getFirst().getCount();
        Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.FEED,
                SELF.id(), at.x, at.y, at.z, first, coins - first, 0.0f, HoleFeed.share(level),
                kept.isEmpty() ? ItemStack.EMPTY : kept.getFirst().copyWithCount(1)), 1200.0);
    }

    // ----- discovery -----

    /** Reports the hole to scans within NOTICE; close scans also record the sector. */
    static void scan(ServerLevel level, ServerPlayer player, Vec3 position,
                     Consumer<ScanMark> marks) {
        double d = position.distanceTo(PlanetNine.CENTER);
        // Scans farther than 20,000 blocks do nothing, not even add a mark.
        if (d > NOTICE) return;
        Anomalies.notice(player, SELF);
        // Only scans from within 1500 blocks record the sector, taken relative to the disk axis.
        if (d < PlanetNine.VISIT) {
            Anomalies.record(player, SELF, Anomalies.sector(PlanetNine.CENTER, position, PlanetNine.AXIS));
        }
        marks.accept(new ScanMark(ScanMark.Kind.OTHER, PlanetNine.CENTER.x, PlanetNine.CENTER.y,
                PlanetNine.CENTER.z, SELF.text("name"), SELF.text("scan"), 600));
    }
}
