package me.welbevik.unbound.space.ship;

import java.util.Locale;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.LiquidBucketItem;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.DriftRocks;
import me.welbevik.unbound.space.combat.Combat;
import me.welbevik.unbound.space.combat.Raiders;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.combat.WeaveRigs;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.far.weave.Sampler;
import me.welbevik.unbound.space.far.weave.WeaveHazards;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.station.order.Gifts;
import me.welbevik.unbound.space.station.order.RingRace;
import me.welbevik.unbound.util.Buckets;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.util.Since;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ship's upkeep: fuel, take-off and boost costs, hull damage and wrecking, repairs, refuelling
 * and the clicks on the hull.
 * <p>
 * API ({@link #serverTick} once per server tick, then input and collision):
 * <ul>
 *   <li>{@link #fuelIn} / {@link #emptied}: what fuels a ship, and what its container leaves empty.</li>
 *   <li>{@link #damage} / {@link #gnaw}: the hull-health loop; a hull at zero is wrecked.</li>
 *   <li>{@link #input}: Combat's input rule plus upkeep — without boost fuel, sprint is stripped.</li>
 *   <li>{@link #payJump}: the weave-jump fuel toll.</li>
 *   <li>{@link #interact}: what a click on the hull does — fuel, repair, or the ship menu. Returns null for a seat-up.</li>
 * </ul>
 */
public final class ShipUpkeep {
    // recent speeds kept per ship (one per tick)
    static final int SWIFT = 10;
    // impacts at or below this do no hull damage
    private static final double SAFE = 0.5;
    // ticks between two ram reports to drift rocks and raiders
    private static final long RAM_PAUSE = 4;
    // added to the measured speed when judging a claimed impact
    private static final double SLACK = 0.6;
    // hull damage per unit of impact above SAFE
    private static final float HIT = 26;
    // ticks per processed item at a processor rate of 1
    private static final int PROCESS = 80;
    /** lava_mend: regenerated hull per tick while the hull is in lava. */
    private static final float LAVA_MEND = 0.1f;
    public static final double LIMP = 0.4;

    private ShipUpkeep() {
    }

    /** Whether the ship may boost right now. */
    public static boolean canBoost(ShipEntity ship) {
        ShipForm form = ship.form();
        if (Rescue.noBoost(ship)) return false;
        // With no boost cost, boost is always allowed unless Rescue forbids it. Otherwise the tank
        // must hold one tick's base cost.
        return form.extras().boostCost() <= 0 || ship.fuel() >= ShipStats.boostPerTick(form);
    }

    /** Whether the ship may lift: not wrecked, not being assembled, and able to pay the take-off cost. */
    public static boolean canLift(ShipEntity ship) {
        if (ship.kit().wrecked()) return false; // a wrecked hull does not fly
        if (ship.kit().assembling(ship.level().getGameTime())) return false;
        if (!ship.landed()) return true; // already airborne: the charge is paid
        ShipForm form = ship.form();
        return ship.freeLift()
            || ship.fuel() + 0.001f >= ShipStats.takeoffCost(form, Gravity.factor(ship.level()));
    }

    /** Combat's input rule, then boost and lift limits. */
    public static Input input(ShipEntity ship, Input incoming) {
        Input after = Combat.input(ship, incoming);
        boolean boost = after.sprint() && canBoost(ship);
        boolean lift = canLift(ship);
        // When nothing is stripped, the same Input object is returned.
        if (boost == after.sprint() && lift) return after;
        // without lift, forward and jump are dropped; without boost fuel, sprint is dropped
        return new Input(after.forward() && lift, after.backward(), after.left(), after.right(),
            after.jump() && lift, after.shift(), boost);
    }

    /** Whether the drive obeys input at all: not while wrecked or being assembled. */
    public static boolean flies(ShipEntity ship) {
        return !ship.kit().wrecked() && !ship.kit().assembling(ship.level().getGameTime());
    }

    /** A wreck floating in space outside a jump. */
    public static boolean limps(ShipEntity ship) {
        return ship.kit().wrecked() && ship.inSpace() && !ship.jumping();
    }

    /** Input for a limping ship: everything but boost. */
    public static Input limpInput(Input in) {
        // Boost is always off for a limping ship.
        return new Input(in.forward(), in.backward(), in.left(), in.right(), in.jump(), in.shift(), false);
    }

    /** Share of occupied open hold slots, in percent (0-100). */
    private static int holdFill(ShipEntity ship, ShipForm form) {
        Container hold = ShipRecords.hold(ship);
        // Only slots that are both open and present in the container are counted.
        int open = Math.min(hold.getContainerSize(), ShipKit.openHold(form));
        if (open <= 0) return 0;
        int held = 0;
        for (int i = 0; i < open; i++) if (!hold.getItem(i).isEmpty()) held++;
        // For example, 3 of 8 slots held gives 37.5, which rounds to 38.
        return Math.round(100f * held / open);
    }

    /** One server tick of upkeep. */
    public static void serverTick(ServerLevel level, ShipEntity ship, @Nullable Player driver) {
        ShipKit kit = ship.kit();
        ShipForm form = ship.form();
        ShipCall.fly(level, ship);
        if (driver instanceof ServerPlayer pilot) RingRace.tick(level, ship, pilot);
        ShipBeam.tick(level, ship, driver);
        Rescue.tick(level, ship, driver);
        ShipGuns.tick(level, ship, driver);
        WeaveRigs.tick(level, ship, driver);
        // Hold fill is refreshed every 20 ticks, and only while the ship has a driver.
        if (driver != null && ship.tickCount % 20 == 0) kit.setHoldFill(holdFill(ship, form));
        if (driver == null) DriftRocks.fend(level, ship);
        // Tank size is in buckets of 1000 units, so a 4-bucket tank holds 4000.
        float cap = form.tank() * 1000f;
        // This records the fuel before any change this tick, for the sync test below.
        float was = kit.fuel();
        // assembly or dismantling has just finished
        if (kit.assemblyTicks() > 0 && !kit.assembling(level.getGameTime())) {
            if (kit.dismantling()) {
                ShipYardWork.dismantled(level, ship);
                // Returning here also skips the fuel sync and the record update at the end.
                return; // the ship is gone
            }
            ShipYardWork.finished(level, ship);
        }
        // the take-off charge is paid once, on the first tick a driven ship is high enough
        if (ship.landed() || driver == null && ship.onGround()) {
            kit.charged = false;
        } else if (!kit.charged && driver != null && altitude(ship) > 1.5) {
            kit.charged = true;
            if (!Gifts.freeLift(driver instanceof ServerPlayer gp ? gp : null))
                kit.setFuel(kit.fuel() - ShipStats.takeoffCost(form, Gravity.factor(level)));
        }
        // boost burns fuel every tick outside a jump
        if (ship.engine() == 2 && !ship.jumping()) {
            kit.setFuel(kit.fuel() - ShipStats.boostPerTick(form) * ResearchModules.boost(ship));
        }
        // the processor turns hold items into fuel
        if (form.extras().processor() > 0 && kit.fuel() < cap) {
            process(ship, kit, form);
        }
        if (form.has("lava_mend") && ship.hull() < form.hull() && inLava(ship)) {
            ship.setHull(ship.hull() + LAVA_MEND);
            if (level.getGameTime() % 10 == 0) level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 13150463, 1.2f), ship.getX(), ship.getY() + form.height() * 0.6, ship.getZ(), 3, form.width() * 0.4, 0.3, form.width() * 0.4, 0.02);
        }
        // The cap is applied after every addition this tick, so a processed item's yield can never
        // leave the tank overfull.
        if (kit.fuel() > cap) kit.setFuel(cap);
        if (ship.hull() > form.hull()) ship.setHull(form.hull());

        // ---- hull health: wreck at zero ----
        if (!kit.wrecked() && ship.hull() <= 0 && kit.assemblyTicks() == 0) wreck(level, ship);
        if (kit.wrecked() && level.getGameTime() % 6 == 0) {
            level.sendParticles(new BossParticle(BossParticle.Kind.FUME, 3814456, 1.6f), ship.getX(), ship.getY() + form.height(), ship.getZ(), 1, form.width() * 0.25, 0.1, form.width() * 0.25, 0.01);
            if (level.getRandom().nextInt(3) == 0) level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 16756816, 0.8f), ship.getX(), ship.getY() + form.height() * 0.5, ship.getZ(), 2, form.width() * 0.4, 0.2, form.width() * 0.4, 0.08);
        }
        if (kit.hitPause > 0) kit.hitPause--;

        // sync fuel on a change of a whole unit, or on reaching empty or full
        boolean force = Math.abs(kit.fuel() - kit.sentFuel) >= 1f
            || kit.fuel() != was && (kit.fuel() == 0 || kit.fuel() == cap);
        // sentFuel moves only on a forced sync, so small changes add up until they reach a whole
        // unit.
        if (force) kit.sentFuel = kit.fuel();
        ShipRecords.update(ship, ship.syncKit(force));
    }

    private static double altitude(ShipEntity ship) {
        // An unloaded chunk counts as infinitely high, and its floor is never looked up.
        if (!Loaded.chunkAt(ship.level(), ship.blockPosition())) return Double.MAX_VALUE;
        return ship.getY() - SpaceMap.floor(ship.level(), ship.position()).y();
    }

    /** In lava, or above a lava block in a loaded chunk. */
    private static boolean inLava(ShipEntity ship) {
        BlockPos below = ship.blockPosition().below();
        return ship.isInLava()
            || Loaded.chunkAt(ship.level(), below) && ship.level().getFluidState(below).is(FluidTags.LAVA);
    }

    private static void process(ShipEntity ship, ShipKit kit, ShipForm form) {
        // the light tank takes items of every road, at two thirds of their yield
        boolean light = form.has("light_tank");
        ShipCatalog.Road road = ShipCatalog.road(form.road());
        if (!light && (road == null || road.processor().isEmpty())) return;
        Container hold = ShipRecords.hold(ship);
        // front to back: the first item that can be processed sets the tick
        for (int i = 0; i < ShipKit.openHold(form); i++) {
            ItemStack stack = hold.getItem(i);
            if (stack.isEmpty()) continue;
            Integer yield = light ? lightYield(id(stack)) : road.processor().get(id(stack));
            if (yield == null) continue;
            // Progress builds only on ticks when a processable item sits in the hold, and the
            // leftover fraction carries over. At rate 1 an item takes 80 ticks; at rate 2 it takes
            // 40.
            kit.processing += form.extras().processor() / (float) PROCESS;
            if (kit.processing >= 1f) {
                kit.processing -= 1f;
                stack.shrink(1);
                hold.setChanged();
                kit.setFuel(kit.fuel() + yield);
                if (ship.level() instanceof ServerLevel sl) sl.sendParticles(new BossParticle(BossParticle.Kind.STEAM, 13625599, 0.8f), ship.getX(), ship.getY() + form.height(), ship.getZ(), 2, 0.3, 0.1, 0.3, 0.01);
            }
            // Only the first processable slot is looked at each tick, even on ticks when nothing
            // is used up.
            break;
        }
    }

    /** Hull damage, after the sampler shield and the arsenal's absorption. */
    public static void damage(ServerLevel level, ShipEntity ship, float amount) {
        // Any nonzero assemblyTicks blocks damage, even after assembly has finished but before it
        // is cleared.
        if (amount <= 0 || ship.kit().wrecked() || ship.kit().assemblyTicks() > 0) return;
        // Rigs hear of the hit before the shield check, so they hear even of shielded hits. A
        // shielded gnaw does not reach them.
        WeaveRigs.struck(ship);
        if (Sampler.shielded(ship)) return;
        amount = ShipArsenal.absorb(level, ship, amount);
        if (amount <= 0) return;
        ship.setHull(ship.hull() - amount);
        // Volume is 0.3 + amount / 40, capped at 1, so 28 damage or more plays at full volume.
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.ship.hull.hit"), SoundSource.NEUTRAL, Math.min(1f, 0.3f + amount / 40f), 0.7f + level.getRandom().nextFloat() * 0.2f);
        // The cast applies before the division, so 10.9 damage gives 6 + 10 / 4 = 8 particles.
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 16762992, 1f), ship.getX(), ship.getY() + ship.form().height() * 0.5, ship.getZ(), 6 + (int) amount / 4, ship.form().width() * 0.4, 0.3, ship.form().width() * 0.4, 0.15);
        if (ship.hull() <= 0) wreck(level, ship);
    }

    /** Quiet hull loss: no absorption, no sound or particles; a sampler shield still blocks it. */
    public static void gnaw(ServerLevel level, ShipEntity ship, float bite) {
        if (bite <= 0 || ship.kit().wrecked() || ship.kit().assemblyTicks() > 0) return;
        // The shield is checked before WeaveRigs.struck, the reverse of the order in damage.
        if (Sampler.shielded(ship)) return;
        WeaveRigs.struck(ship);
        ship.setHull(ship.hull() - bite);
        if (ship.hull() <= 0) wreck(level, ship);
    }

    /** The highest of the recently recorded speeds. */
    public static double swift(ShipEntity ship) {
        float peak = 0;
        for (float v : ship.kit().speeds) peak = Math.max(peak, v);
        return peak;
    }

    /** The last heading scaled to the recent peak speed. */
    public static Vec3 way(ShipEntity ship) {
        double v = swift(ship);
        // The heading is not updated at rest, so a near-zero peak returns zero rather than a stale
        // direction.
        return v < 0.001 ? Vec3.ZERO : ship.kit().heading.scale(v);
    }

    /** Whether the body pushes at the position or at any of up to 24 steps along the motion. */
    public static boolean met(VoxelBody voxels, Vec3 at, Vec3 motion, double reach, long time) {
        if (voxels.push(at, reach, time) != null) return true;
        double len = motion.length();
        if (len < 0.001) return false;
        // Steps are ceil(length) clamped to 1..24. For example, length 2.3 gives 3 samples at t =
        // 1/3, 2/3 and 1; the start point was already tested above.
        int steps = Math.max(1, Math.min(24, (int) Math.ceil(len)));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            // The time passed along is fractional, so each sample is tested where the body is at
            // that point within the tick.
            if (voxels.push(at.add(motion.scale(t)), reach, time + t) != null) return true;
        }
        return false;
    }

    /** Caps a claimed ram strength by what the ship's recorded speed allows, counting cuts. */
    public static float fair(ShipEntity ship, float claimed, double reach) {
        ShipKit kit = ship.kit();
        // Granted strength is (peak speed + reach + SLACK) / 2, capped at 1, and a negative reach
        // counts as 0. For example, peak 0.8 and reach 0.2 give 1.6 / 2 = 0.8.
        float granted = (float) Math.min(1.0, (swift(ship) + Math.max(0, reach) + SLACK) / 2.0);
        kit.ramClaimed = claimed;
        kit.ramKnown = Math.min(claimed, granted);
        // The 1e-4 margin keeps float rounding from counting as a cut.
        if (claimed > granted + 1e-4f) kit.ramCuts++;
        return kit.ramKnown;
    }

    /** Records this tick's speed and, when moving, the heading. */
    public static void sped(ShipEntity ship, Vec3 motion) {
        double speed = motion.length();
        // This is a ring of SWIFT slots, one per tick. floorMod keeps the index within 0..SWIFT-1.
        ship.kit().speeds[Math.floorMod(ship.tickCount, SWIFT)] = (float) speed;
        // The heading is a unit vector and keeps the last direction of travel while the ship
        // stands still.
        if (speed > 0.001) ship.kit().heading = motion.scale(1.0 / speed);
    }

    public static String ramState(ShipEntity ship) {
        ShipKit kit = ship.kit();
        return String.format(Locale.ROOT, "claimed=%.2f known=%.2f cuts=%d swift=%.2f hull=%.1f", kit.ramClaimed, kit.ramKnown, kit.ramCuts, swift(ship), ship.hull());
    }

    /**
     * A hull impact reported by the pilot. The cushioned claim counts at most as fast as the ship
     * actually went (plus {@link #SLACK}); only the part above {@link #SAFE} does damage.
     */
    public static void hit(ServerPlayer player, float claim) {
        // NaN and infinite claims are ignored.
        if (!Float.isFinite(claim)) return;
        // Only the pilot of the ship being ridden can report a hit.
        if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) return;
        if (!(ship.level() instanceof ServerLevel level)) return;
        ShipKit kit = ship.kit();
        long now = level.getGameTime();
        // drift rocks and raiders hear of a ram at most once per RAM_PAUSE
        if (Since.passed(now, kit.rammedAt, RAM_PAUSE)) {
            kit.rammedAt = now;
            DriftRocks.struck(player, claim);
            Raiders.rammed(player, claim);
        }
        if (kit.hitPause > 0) return; // the pause only paces damage
        // The claim is cushioned, clamped to 0..1 and doubled, then capped by the current speed
        // plus SLACK. For example, claim 0.9 at speed 0.3 gives min(1.8, 0.9) = 0.9, and (0.9 -
        // 0.5) * 26 = 10.4 hull damage.
        double impact = Math.min(Math.max(0f, Math.min(1f, WeaveHazards.cushion(ship, claim))) * 2.0,
            ship.getDeltaMovement().length() + SLACK);
        if (impact <= SAFE) return;
        // After a damaging hit, further hit damage waits 10 ticks.
        kit.hitPause = 10;
        damage(level, ship, (float) ((impact - SAFE) * HIT));
    }

    private static void wreck(ServerLevel level, ShipEntity ship) {
        // Gifts.tear can stop the wreck. Unless it changes the hull, a hull at or below zero makes
        // serverTick ask again every tick.
        if (Gifts.tear(level, ship)) return;
        ship.kit().setWrecked(true);
        // This sets the hull to exactly zero, dropping any negative overshoot.
        ship.setHull(0);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.ship.wrecked"), SoundSource.NEUTRAL, 0.8f, 0.6f);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 16747068, 2.0f), ship.getX(), ship.getY() + 0.5, ship.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.FUME, 2761768, 2.4f), ship.getX(), ship.getY() + ship.form().height(), ship.getZ(), 12, ship.form().width() * 0.4, 0.4, ship.form().width() * 0.4, 0.05);
        ModCommon.LOGGER.debug("Ship {} is wrecked at {}", ship.base().id(), ship.position());
        if (ship.pilot() instanceof ServerPlayer player)
            Notice.send(player, Notice.Kind.WARN, message("wrecked"));
    }

    /**
     * Pays a weave jump's fuel toll, which scales with the jump's distance. Returns whether it was
     * paid; the pilot is told when the fuel is short.
     */
    public static boolean payJump(ShipEntity ship, Vec3 from, Vec3 to) {
        ShipKit kit = ship.kit();
        float base = ShipStats.jumpCost(ship.form(), from.distanceTo(to))
            * RadioWork.jumpFactor(ship.pilot() instanceof ServerPlayer pilot ? pilot : null)
            * ResearchModules.travel(ship);
        // The 0.001 margin stops rounding from refusing a tank that holds exactly the toll.
        if (kit.fuel() + 0.001f < base) {
            if (ship.pilot() instanceof ServerPlayer player) Notice.send(player, Notice.Kind.DENY, message("no_jump_fuel", Buckets.of(base)));
            return false;
        }
        kit.setFuel(kit.fuel() - base);
        // The sync is forced so the client sees the toll at once.
        ship.syncKit(true);
        return true;
    }

    // ---- The hull's side of a click: fuel the tank, repair, or the menu. ----

    /**
     * A click on the hull: beacon binding, fuel, repair, or the ship menu. Null = not handled here,
     * go on to the seat-up.
     */
    public static @Nullable InteractionResult interact(ShipEntity ship, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ShipKit kit = ship.kit();
        // While assembling, every click is used up here, before the beacon, fuel or repair checks,
        // on both client and server.
        if (kit.assembling(ship.level().getGameTime())) {
            // show assembly or dismantling progress
            if (!ship.level().isClientSide()) {
                // f runs from 0 to 1. Dismantling counts down, so f = 0.25 shows 75%.
                float f = kit.assembly(ship.level().getGameTime(), 0f);
                Notice.progress(player, kit.dismantling()
                    ? message("dismantling", Math.round((1f - f) * 100f))
                    : message("assembling", Math.round(f * 100f)), kit.dismantling() ? 1f - f : f);
            }
            return InteractionResult.SUCCESS;
        }
        if (held.getItem() instanceof ShipBeaconItem) return ShipBeaconItem.bind(held, ship, player);
        // Fuel is checked before repair, so an item that is both fuels the tank. Both sides run
        // the checks so they agree on the result, but only the server changes state.
        if (fuelIn(ship, held) > 0) {
            if (!ship.level().isClientSide()) refuel(ship, player, hand, held);
            return InteractionResult.SUCCESS;
        } else if (repairs(ship, held)) {
            if (!ship.level().isClientSide()) repair(ship, player, held);
            return InteractionResult.SUCCESS;
        } else if (player.isSecondaryUseActive() && !player.isPassenger()) {
            // sneak-click opens the ship menu, for those allowed to pilot
            if (!mayPilot(ship, player)) {
                if (!ship.level().isClientSide()) Notice.send(player, Notice.Kind.DENY, notYours(ship));
                return InteractionResult.FAIL;
            }
            if (player instanceof ServerPlayer sp) ShipMenu.open(sp, ship);
            return InteractionResult.SUCCESS;
        }
        // The hint does not end the click; it still goes on to the owner gate and the seat-up.
        if (kit.wrecked() && !player.isPassenger() && !ship.level().isClientSide())
            Notice.send(player, Notice.Kind.HINT, message("wreck_hint"));
        // the owner gate before the seat-up
        if (!player.isPassenger() && ship.pilot() == null && !mayPilot(ship, player)) {
            if (!ship.level().isClientSide())
                Notice.send(player, Notice.Kind.DENY, notYours(ship));
            return InteractionResult.FAIL;
        }
        return null;
    }

    /** Sound factor for an entity: quieter when riding a ship with the "hush" feature. */
    public static double hush(LivingEntity entity) {
        // getRootVehicle lets a rider on something that is itself riding the ship count too.
        return entity.getRootVehicle() instanceof ShipEntity ship && ship.form().has("hush") ? 0.125 : 1.0;
    }

    /** The message for a player who may not use someone else's ship. */
    public static Component notYours(ShipEntity ship) {
        return message(ship.form().seats() > 1 ? "not_yours_seat" : "not_yours", ship.kit().ownerName());
    }

    /** May this player pilot? An unowned ship is anyone's; otherwise the owner or a creative player. */
    public static boolean mayPilot(ShipEntity ship, Player player) {
        // A null owner marks an unowned ship; a creative (instabuild) player may always pilot.
        return ship.kit().owner() == null || ship.kit().owner().equals(player.getUUID()) || player.getAbilities().instabuild;
    }

    public static int fuelIn(ShipEntity ship, ItemStack stack) {
        return fuelIn(ship.form(), stack);
    }

    /** Units a fuel item pours, zero when it isn't fuel for this ship. */
    public static int fuelIn(ShipForm form, ItemStack stack) {
        // the light tank takes any of the LIGHT fuels, at a fixed amount per item
        if (!form.has("light_tank")) return fuelIn(form.fuel(), stack);
        // Each of the LIGHT fuels pours the same fixed 666 units, so three items give 1998.
        for (Fuel f : LIGHT) if (fuelIn(f, stack) > 0) return LIGHT_BUCKET;
        return 0;
    }

    private static final Fuel[] LIGHT = {Fuel.HELIUM, Fuel.PEARL, Fuel.COOLANT};
    public static final int LIGHT_BUCKET = 666;

    /** A bucket of the fuel's liquid or the fuel's canister pours 1000 units. */
    public static int fuelIn(Fuel fuel, ItemStack stack) {
        if (stack.getItem() instanceof LiquidBucketItem bucket) {
            Liquid liquid = Liquid.of(Pipes.Fluid.of(fuel));
            return liquid != null && bucket.liquid() == liquid ? 1000 : 0;
        }
        Item can = fuel.canister();
        return can != null && stack.is(can) ? 1000 : 0;
    }

    public static ItemStack emptied(ItemStack fuel) {
        // Every item that is not a liquid bucket gets an empty canister back.
        return fuel.getItem() instanceof LiquidBucketItem ? new ItemStack(Items.BUCKET) : new ItemStack(ModItems.EMPTY_CANISTER.get());
    }

    /** Pours one fuel item into the tank, hands back its empty container, syncs and reports. */
    private static void refuel(ShipEntity ship, Player player, InteractionHand hand, ItemStack held) {
        ShipKit kit = ship.kit();
        float cap = ship.form().tank() * 1000f;
        int units = fuelIn(ship, held);
        // A whole item is refused if it does not fit; nothing is poured in part. For example, with
        // a cap of 4000 and 3500 in the tank, a 1000-unit item is refused.
        if (kit.fuel() + units > cap + 0.001f) {
            Notice.send(player, Notice.Kind.DENY, message("tank_full"));
            return;
        }
        kit.setFuel(kit.fuel() + units);
        // Creative players keep the item and get no empty container.
        if (!player.getAbilities().instabuild) {
            ItemStack empty = emptied(held);
            held.shrink(1);
            // A last item is swapped in hand for its empty container. Otherwise the empty goes to
            // the inventory, and it is dropped when the inventory is full.
            if (held.isEmpty()) player.setItemInHand(hand, empty);
            else if (!player.getInventory().add(empty)) player.spawnAtLocation((ServerLevel) ship.level(), empty);
        }
        ship.syncKit(true);
        ServerLevel level = (ServerLevel) ship.level();
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.ship.refuel"), SoundSource.NEUTRAL, 0.8f, 1.3f);
        level.sendParticles(new BossParticle(BossParticle.Kind.DROP, ship.form().engine(), 1f), ship.getX(), ship.getY() + ship.form().height(), ship.getZ(), 8, 0.4, 0.2, 0.4, 0.05);
        // The fill shown is units / 1000 / tank, so 2000 units in a 4-bucket tank shows 0.5.
        Notice.progress(player, message("refuelled", Buckets.number(kit.fuel()), ship.form().tank()), kit.fuel() / 1000f / ship.form().tank());
    }

    /** Whether the item repairs this ship: a wreck needs a frame section, a damaged hull repair material. */
    public static boolean repairs(ShipEntity ship, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // A wreck takes only the section item; repair material does nothing to it.
        if (ship.kit().wrecked()) return raises(stack);
        return repairPoints(ship, stack) > 0 && ship.hull() < ship.form().hull();
    }

    public static boolean raises(ItemStack stack) {
        return !stack.isEmpty() && id(stack).equals(section());
    }

    /** The item that restores a wreck: the first catalogue node, or the ship frame. */
    public static String section() {
        // With an empty catalogue the section falls back to "ship_frame".
        return ShipCatalog.NODES.isEmpty() ? "ship_frame" : ShipCatalog.NODES.getFirst();
    }

    public static int repairPoints(ShipEntity ship, ItemStack stack) {
        return repairPoints(ship.form(), stack);
    }

    /** Hull points one item restores; with "all_roads" the best of every road. */
    public static int repairPoints(ShipForm form, ItemStack stack) {
        if (!form.has("all_roads")) return repairPoints(form.road(), stack);
        int best = 0;
        // The result is 0 when no road repairs with the item.
        for (String road : ShipCatalog.ROADS.keySet()) best = Math.max(best, repairPoints(road, stack));
        return best;
    }

    /** The light tank's yield: two thirds of the first road's processor yield for the item. */
    private static @Nullable Integer lightYield(String item) {
        for (ShipCatalog.Road road : ShipCatalog.ROADS.values()) {
            Integer yield = road.processor().get(item);
            // Integer division truncates, so 100 gives 66 and 1 gives 0. The first road in ROADS
            // order that lists the item wins.
            if (yield != null) return yield * 2 / 3;
        }
        return null;
    }

    public static int repairPoints(String roadName, ItemStack stack) {
        ShipCatalog.Road road = ShipCatalog.road(roadName);
        Integer points = road != null && !stack.isEmpty() ? road.repair().get(id(stack)) : null;
        return points == null ? 0 : points;
    }

    /** Restores a wreck or patches the hull with one item, then syncs and cues. */
    public static void repair(ShipEntity ship, Player player, ItemStack held) {
        ShipKit kit = ship.kit();
        ShipForm form = ship.form();
        ServerLevel level = (ServerLevel) ship.level();
        if (kit.wrecked()) {
            kit.setWrecked(false);
            // The restore raises the hull to WRECK_REPAIR of the maximum, but never lowers it.
            ship.setHull(Math.max(ship.hull(), form.hull() * ShipCatalog.WRECK_REPAIR));
            Notice.send(player, Notice.Kind.DONE, message("restored"));
        } else {
            // This can go above the maximum; serverTick clamps it on the next tick.
            ship.setHull(ship.hull() + repairPoints(ship, held));
            Notice.progress(player, message("repaired", Math.round(ship.hull()), form.hull()), ship.hull() / form.hull());
        }
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) held.shrink(1);
        ship.syncKit(false);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.ship.repair"), SoundSource.NEUTRAL, 0.9f, 1.1f);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 16769184, 0.9f), ship.getX(), ship.getY() + form.height() * 0.6, ship.getZ(), 12, form.width() * 0.35, 0.3, form.width() * 0.35, 0.12);
    }

    static String id(ItemStack stack) {
        // our own items go by path alone; other mods' keep their namespace
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id.getNamespace().equals("unbound") ? id.getPath() : id.toString();
    }

    public static Component message(String key, Object... args) {
        return Component.translatable("ship.unbound.msg." + key, args);
    }
}
