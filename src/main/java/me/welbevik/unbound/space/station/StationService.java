/*
 * Runs the server side of space stations: a periodic pass that welcomes arriving players, attends
 * their station orders and steers autopiloted ships onto a landing pad, plus the dock console and
 * the station vault. The dock path starts at a console open (dock) or a dock action (act). It goes
 * through docked, which picks the nearest ship on the pads that the player may pilot, to service
 * or upgrade, which take payment through take and play serviceFx. Every dock path ends in send,
 * which rebuilds the panel with window so the player always sees current state. The vault opens
 * once per player per station, gated by a progress key.
 */
package me.welbevik.unbound.space.station;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.station.StationDockBlock;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.StationDockActionPayload;
import me.welbevik.unbound.network.StationDockPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyage;
import me.welbevik.unbound.space.rift.PocketIsland;
import me.welbevik.unbound.space.rift.RiftEnd;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.order.OrderLog;
import me.welbevik.unbound.space.station.order.StationOrders;
import me.welbevik.unbound.space.station.own.OwnWorks;
import me.welbevik.unbound.space.yard.ShipyardWork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class StationService {
    /** price per 1000 units of fuel. */
    private static final float FUEL_PRICE = 3f;

    /** price per hull point restored. */
    private static final float HULL_PRICE = 0.20f;

    /** surcharge for hauling off a wreck. */
    private static final int WRECK_PRICE = 16;

    /** supplies a captain earns just for coming in. */
    private static final int VISIT_REWARD = 12;

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private StationService() {}

    /**
     * Prefixes every translation key for this class, so key("welcome") yields
     * "station.unbound.welcome".
     */
    private static String key(String s) {
        return "station.unbound." + s;
    }

    /**
     * Pocket island work runs on every call; the rest runs only when game time modulo 20 is 7,
     * e.g. at 47 but not at 48, so it runs once every 20 ticks.
     */
    public static void tick(ServerLevel level) {
        PocketIsland.work(level);
        if (level.getGameTime() % 20L != 7L) return;
        berth(level);
        StationOrders.tick(level);
        RiftEnd.tick(level);
        // Berthing, orders and rift ends still run in a dimension with no stations; only the
        // per-player scan below is skipped.
        if (Stations.in(level.dimension()).isEmpty()) return;
        for (ServerPlayer player : level.players()) {
            // Only a station within 40 blocks of the player counts, and welcome runs only when
            // grant returns true for that station's visit key.
            Station station = Stations.near(level.dimension(), player.getX(), player.getY(), player.getZ(), 40.0);
            if (station != null && ProgressManager.grant(player, Stations.visitKey(station))) welcome(level, player, station);

            // let the station attend to the player's orders, at most once every 100 ticks.
            if (station != null && !station.own() && !station.job().isEmpty()) {
                OrderLog log = StationOrders.log(player);
                // attended holds the game time of the last attendance: stamped at 1000, a pass at
                // 1080 skips, while one at 1100 goes ahead since 100 >= 100.
                if (level.getGameTime() - log.attended >= 100L) {
                    // The stamp is written before attend runs, so the next attempt waits the full
                    // 100 ticks whatever attend does.
                    log.attended = level.getGameTime();
                    StationOrders.attend(player, station);
                }
            }
        }
    }

    // berthing
    /** closing speed on the pad, in blocks a tick. */
    private static final double BERTH_SPEED = 0.35;

    /** how far above the deck we cruise to the pad before we let the ship down. */
    private static final double HOVER = 4.0;

    /** Steers a piloted ship that has arrived at a station by autopilot onto its first pad, or beside it when
     * another ship sits there. Skips the player's own stations and stations without pads. */
    private static void berth(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // Only ships whose pilot is this very player are steered; passengers and unpiloted
            // ships are passed over.
            if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) continue;
            Voyage voyage = Autopilot.voyage(ship);
            long now = level.getGameTime();
            // A voyage counts only if it has a target mark and reports arrival at the current game
            // time.
            if (voyage == null || voyage.target.isEmpty() || !voyage.arrived(now)) continue;

            // The voyage's target mark is resolved back to a station in this dimension.
            Station station = Stations.byMark(level.dimension(), voyage.target);
            StationLayout layout = station == null ? null : station.layout();
            // A null station gives a null layout, so this one test covers both before
            // station.own() is read.
            if (layout == null || layout.pads().isEmpty() || station.own()) continue;
            // only once the ship is within 3 blocks of the approach point.
            if (ship.position().distanceToSqr(Stations.approach(station)) > 3.0 * 3.0) continue;
            // The first pad is always used, even when the layout lists several.
            StationLayout.Pad pad = layout.pads().getFirst();
            Vec3 deck = station.toWorld(pad.center());
            // The aim point is HOVER blocks above the pad center: a deck at y 100 gives a target
            // at y 104.
            Vec3 land = deck.add(0, HOVER, 0);

            // another ship already sits on the pad: look ahead, then to either side, for a clear spot.
            if (!level.getEntitiesOfClass(ShipEntity.class,
                    new AABB(deck.x - pad.radius(), deck.y - 1, deck.z - pad.radius(),
                             deck.x + pad.radius(), deck.y + 8, deck.z + pad.radius()),
                    other -> other != ship).isEmpty()) {
                // land is cleared so it stays null when none of the three alternative spots
                // passes.
                land = null;
                // facing is the station's local -Z turned into world space; side turns it a
                // quarter-turn in the horizontal plane, so facing (0,0,-1) gives side (1,0,0).
                Vec3 facing = station.toWorldDirection(new Vec3(0, 0, -1));
                Vec3 side = new Vec3(-facing.z, 0, facing.x);
                // Spots lie pad radius plus 6 blocks from the pad center, e.g. 11 blocks for
                // radius 5, tried ahead first, then each side; the first that passes wins.
                double offset = pad.radius() + 6.0;
                for (Vec3 option : new Vec3[]{facing.scale(offset), side.scale(offset), side.scale(-offset)}) {
                    Vec3 spot = deck.add(option);
                    // needs a loaded, solid block below and air above.
                    BlockPos under = BlockPos.containing(spot.x, spot.y - 1, spot.z);
                    // isLoaded is tested first, so block states are read only in loaded chunks.
                    // The block below must not be air, and the block at the spot's own height must
                    // be air.
                    if (!level.isLoaded(under) || level.getBlockState(under).isAir()
                            || !level.getBlockState(under.above()).isAir()) continue;
                    // An 8-block cube centered 2 blocks above the spot must hold no other ship.
                    AABB patch = AABB.ofSize(spot.add(0, 2, 0), 8, 8, 8);
                    if (!level.getEntitiesOfClass(ShipEntity.class, patch, other -> other != ship).isEmpty()) continue;
                    land = spot.add(0, HOVER, 0);  // hover above the spot
                    break;
                }
                // With no free spot the arrived voyage is left alone, and the search repeats on
                // the next pass 20 ticks later.
                if (land == null) continue;
            }

            Vec3 toward = land.subtract(ship.position());
            double remaining = toward.length();
            // Within 2 blocks of the hover point no new voyage is issued, so a ship already there
            // is not nudged again.
            if (remaining < 2.0) continue;   // already on it
            // Dividing by remaining gives a unit heading; remaining is at least 2 here, so there
            // is no division by zero.
            Vec3 heading = toward.scale(1.0 / remaining);
            float[] pose = Orbit.rotation(heading);
            // The new voyage starts at the ship's current position and rotation, covers the
            // remaining distance at BERTH_SPEED, and ends in the pose Orbit.rotation gives for the
            // heading. It keeps voyage.target, so byMark on the next pass still finds this
            // station.
            Autopilot.set(ship, new Voyage(level.dimension(), ship.position(), heading,
                    0, BERTH_SPEED, remaining,
                    now, ship.getYRot(), ship.getXRot(), pose[0], pose[1],
                    voyage.target, 0, null));
        }
    }

    // welcome
    private static void welcome(ServerLevel level, ServerPlayer player, Station station) {
        // stations without a job give no welcome.
        if (station.job().isEmpty()) return;
        // neither do the player's own stations.
        if (station.own()) return;
        // The welcome names the station; the supply gift and two sounds follow.
        Notice.send(player, Notice.Kind.CHANNEL, Component.translatable(
                key("welcome"), station.name()
        ));
        // a gift of the station's supply item.
        player.getInventory().placeItemBackInInventory(
                new ItemStack(StationOrders.supply(station), VISIT_REWARD),
                Prediction.SERVER_ONLY
        );
        // Two sounds are layered at the player's position, a station cue and a low amethyst chime.
        level.playSound(null, player.blockPosition(), ModSounds.of("act.station.welcome"),
                SoundSource.PLAYERS, 0.8f, 1.4f);
        level.playSound(null, player.blockPosition(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME),
                SoundSource.PLAYERS, 1f, 0.7f);
    }

    // the dock
    /** The ship on the station's pads closest to the dock that the player may pilot, or null. */
    public static @Nullable ShipEntity docked(ServerLevel level, Station station, ServerPlayer player, BlockPos pos) {
        // A station without a layout has no pads, so no ship can be docked.
        StationLayout layout = station.layout();
        if (layout == null) return null;

        ShipEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (StationLayout.Pad pad : layout.pads()) {
            Vec3 deck = station.toWorld(pad.center());
            // The search box reaches 3 blocks past each pad's radius, from 2 below the deck to 10
            // above.
            double reach = pad.radius() + 3.0;
            AABB patch = new AABB(deck.x - reach, deck.y - 2, deck.z - reach,
                                  deck.x + reach, deck.y + 10, deck.z + reach);
            for (ShipEntity ship : level.getEntitiesOfClass(ShipEntity.class, patch)) {
                // Squared distance is taken to the console, not to the pad, so with several pads
                // the ship nearest the console wins.
                double distance = ship.distanceToSqr(Vec3.atCenterOf(pos));
                // A ship is a candidate only if the player may pilot it, it is not jumping, and
                // its kit is not assembling at the current game time.
                if (distance < bestDistance && ShipUpkeep.mayPilot(ship, player) && !ship.jumping()
                        && !ship.kit().assembling(level.getGameTime())) {
                    best = ship;
                    bestDistance = distance;
                }
            }
        }
        // Null when no ship on any pad passes the filters.
        return best;
    }

    /** Opens the dock panel. */
    public static void dock(ServerPlayer player, BlockPos pos) {
        // OwnWorks.attend may return null, which becomes an empty report.
        Component report = OwnWorks.attend(player, pos);
        // always send the panel, with an empty report if there is none.
        send(player, pos, report == null ? Component.empty() : report);
    }

    /** Services or upgrades the ship docked here. */
    public static void act(ServerPlayer player, StationDockActionPayload payload) {
        BlockPos pos = payload.console();
        // The console position from the payload is checked before use: the level must be a server
        // level, the position loaded and holding a StationDockBlock, and the player within 12
        // blocks, compared as 144 squared.
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(pos)
                || !(level.getBlockState(pos).getBlock() instanceof StationDockBlock)
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > 12*12) return;

        // The station is looked up within 8 blocks of the console, the same radius window uses, so
        // the panel and the action see the same station.
        Station station = Stations.near(level.dimension(), Vec3.atCenterOf(pos), 8.0);
        if (station == null) return;
        ShipEntity ship = docked(level, station, player, pos);
        // With no ship the player gets a deny sound and a no-ship report instead of a charge.
        if (ship == null) {
            send(player, pos, Component.translatable(key("dock.no_ship")));
            level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7f, 0.6f);
            return;
        }

        // action 1 upgrades, anything else services.
        send(player, pos, payload.action() == 1
                ? upgrade(level, player, station, ship, pos)
                : service(level, player, station, ship, pos));
    }

    /** What a full service costs for this ship, without discount. */
    private static int price(ShipEntity ship) {
        // The undiscounted price is what upgrade uses to tell whether the ship still needs
        // service.
        return price(ship, 0);
    }

    private static int price(ShipEntity ship, int discount) {
        ShipForm form = ship.form();
        // Missing fuel in units: a tank of 2 holds 2000, so fuel 1400 leaves 600 missing.
        float low = Math.max(0f, form.tank() * 1000f - ship.fuel());
        float hull = Math.max(0f, form.hull() - ship.hull());
        boolean wreck = ship.kit().wrecked();
        // nothing worth servicing costs nothing.
        if (low <= 50f && hull <= 0.5f && !wreck) return 0;
        // a light tank makes the fuel dearer.
        if (form.has("light_tank")) low *= 1.5f;
        // Missing fuel 600 on a light tank becomes 900, giving 900 / 1000 * 3 = 2.7; 20 missing
        // hull adds 4.0, so 6.7 without a wreck. A 10 percent discount gives 6.7 * 90 / 100 =
        // 6.03, which rounds to 6. At most 50 fuel units and half a hull point are let pass at no
        // charge when the ship is not wrecked.
        float total = low / 1000f * FUEL_PRICE + hull * HULL_PRICE + (wreck ? WRECK_PRICE : 0);
        // the discount is a percentage, applied before rounding; the price never drops below one.
        return Math.max(1, Math.round(total * (100 - discount) / 100f));
    }

    /** Fills the tank, mends the hull, and clears a wreck, paid in the station's supply item. */
    private static Component service(ServerLevel level, ServerPlayer player, Station station,
                                     ShipEntity ship, BlockPos pos) {
        // The discount comes from the player's standing in station orders; it feeds the same price
        // the panel shows.
        int discount = StationOrders.dockDiscount(player, station);
        int paid = price(ship, discount);
        // A price of 0 means nothing needs doing, so nothing is charged and the ship is reported
        // sound.
        if (paid <= 0) return Component.translatable(key("dock.sound"));

        Item supply = StationOrders.supply(station);
        Predicate<ItemStack> carried = stack -> stack.is(supply);
        // Creative players skip payment entirely, but the ship is still restored.
        if (!player.getAbilities().instabuild) {
            // Holdings are counted across the whole inventory before anything is taken, so a
            // shortfall removes nothing.
            int held = ShipyardWork.count(player.getInventory(), carried);
            if (held < paid) {
                level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7f, 0.6f);
                // The report names the shortfall: a price of 6 with 4 held asks for 2 more.
                return Component.translatable(key("dock.need"), paid - held, supply.getName(new ItemStack(supply)));
            }
            take(player.getInventory(), carried, paid);
        }

        ShipForm form = ship.form();
        // A service always restores everything at once: the wreck flag is cleared, the tank is
        // filled to its capacity times 1000, and the hull is set to the form's maximum.
        ship.kit().setWrecked(false);
        ship.kit().setFuel(form.tank() * 1000f);
        ship.setHull(form.hull());
        // The kit is synced and the records updated only after all three changes, so both see the
        // finished state.
        ship.syncKit(true);
        ShipRecords.update(ship, true);
        // false selects the lighter service effects, not the class-rise version.
        serviceFx(level, station, ship, pos, false);
        return Component.translatable(key("dock.served"));
    }

    /** Raises the ship by one class, paid in the class's upgrade materials. */
    private static Component upgrade(ServerLevel level, ServerPlayer player, Station station,
                                     ShipEntity ship, BlockPos pos) {
        // the ship must be fully serviced first.
        if (price(ship) > 0) return Component.translatable(key("dock.service_first"));
        // Classes are indices into ShipCatalog.CLASSES, so the next class is the current index
        // plus one.
        int next = ship.kit().shipClass() + 1;
        // A ship already in the last class cannot rise further, and the player is told it is
        // ready.
        if (next >= ShipCatalog.CLASSES.size()) return Component.translatable(key("dock.ready"));
        // the top class needs trust level 3 in this station's space.
        if (next == ShipCatalog.CLASSES.size() - 1 && !player.getAbilities().instabuild
                && StationOrders.best(player, station.space()) < 3) {
            // A non-creative player below trust level 3 gets a deny sound and a report naming the
            // trust needed.
            level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7f, 0.6f);
            return Component.translatable(key("dock.trust_s"), Component.translatable(key("trust.3")));
        }
        String road = ship.base().road();
        // The bill depends on the ship's base and the target class; road picks which items match
        // each cost line.
        List<ShipForm.Cost> bill = ShipyardWork.upgradeCost(ship.base(), next);

        if (!player.getAbilities().instabuild) {
            // Every line is checked before any is taken, so missing any one material takes
            // nothing.
            for (ShipForm.Cost cost : bill) {
                int held = ShipyardWork.count(player.getInventory(), ShipyardWork.matcher(cost.item(), road));
                if (held < cost.count()) {
                    level.playSound(null, pos, ModSounds.of("act.station.deny"), SoundSource.BLOCKS, 0.7f, 0.6f);
                    return Component.translatable(key("dock.need"), cost.count() - held,
                            ShipyardWork.name(cost.item(), road));
                }
            }
            // Reached only when every line is covered, so each take removes the full count.
            for (ShipForm.Cost cost : bill) {
                take(player.getInventory(), ShipyardWork.matcher(cost.item(), road), cost.count());
            }
        }

        ship.kit().setShipClass(next);
        // Read after setShipClass, so the hull is set from the form the ship reports for its new
        // class.
        ship.setHull(ship.form().hull());
        ship.syncKit(true);
        ShipRecords.update(ship, true);
        // The upgrade progress key is granted only on a completed rise, never on a refusal.
        ProgressManager.grant(player, "station/upgraded");
        serviceFx(level, station, ship, pos, true);
        // The report carries the letter of the class just reached.
        return Component.translatable(key("dock.upgraded"), ShipCatalog.shipClass(next).letter());
    }

    private static void send(ServerPlayer player, BlockPos pos, Component report) {
        StationDockPayload payload = window(player, pos, report);
        // A null payload, when no station is near, means nothing is sent and the client panel
        // keeps its old state.
        if (payload != null) Services.NETWORK.sendToPlayer(player, payload);
    }

    /** Builds the dock panel's state without sending it; null if no station is near. */
    public static @Nullable StationDockPayload window(ServerPlayer player, BlockPos pos, Component report) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        Station station = Stations.near(level.dimension(), Vec3.atCenterOf(pos), 8.0);
        if (station == null) return null;
        ShipEntity ship = docked(level, station, player, pos);
        boolean creative = player.getAbilities().instabuild;
        // what this station's supply is, and how much of it you carry.
        Item supply = StationOrders.supply(station);
        int carried = ShipyardWork.count(player.getInventory(), stack -> stack.is(supply));
        // Without a docked ship the panel still shows the station, the supply carried and the
        // report, with zeroed ship stats and no bill.
        if (ship == null) return new StationDockPayload(pos, station.name(), station.accent(), false,
                Component.empty(), "", 0f, 0f, 0f, 0f, false, 0, carried,
                "", List.of(), creative, report, supply.getName(new ItemStack(supply)));

        ShipForm form = ship.form();
        int next = ship.kit().shipClass() + 1;
        String road = ship.base().road();

        List<StationDockPayload.Cost> bill = new ArrayList<>();
        String letter = "";
        // A bill is listed only when a higher class exists; each line carries the item name, the
        // count needed and how many the player carries.
        if (next < ShipCatalog.CLASSES.size()) {
            letter = ShipCatalog.shipClass(next).letter();
            for (ShipForm.Cost cost : ShipyardWork.upgradeCost(ship.base(), next)) {
                bill.add(new StationDockPayload.Cost(ShipyardWork.name(cost.item(), road), cost.count(),
                        ShipyardWork.count(player.getInventory(), ShipyardWork.matcher(cost.item(), road))));
            }
        }
        // The price shown uses the player's discount, the same figure service will charge.
        return new StationDockPayload(pos, station.name(), station.accent(), true,
                Component.translatable("ship.unbound.form." + ship.base().id()),
                ShipCatalog.shipClass(ship.kit().shipClass()).letter(),
                ship.fuel(), form.tank() * 1000f, ship.hull(), form.hull(), ship.kit().wrecked(),
                price(ship, StationOrders.dockDiscount(player, station)), carried, letter, bill, creative, report,
                supply.getName(new ItemStack(supply)));
    }

    /**
     * Removes up to count matching items in slot order; if fewer are held it removes what there
     * is, so callers count first.
     */
    private static void take(Inventory inventory, Predicate<ItemStack> match, int count) {
        int left = count;
        for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !match.test(stack)) continue;
            int cut = Math.min(left, stack.getCount());
            stack.shrink(cut);
            left -= cut;
        }
        // The inventory is marked changed once after the whole loop.
        inventory.setChanged();
    }

    /** Particles and sounds for a service at the dock, stronger for a class rise. */
    private static void serviceFx(ServerLevel level, Station station, ShipEntity ship, BlockPos pos, boolean rise) {
        int tint = station.accent();
        // Effects center on the middle of the ship's bounding box.
        Vec3 center = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        // Sparks spread around the ship's width: width 2 gives a reach of 2.4.
        double reach = ship.getBbWidth() * 0.7 + 1.0;

        // A class rise gets a larger ring and white sparks; a service uses the station's accent
        // throughout.
        BossParticle ring = new BossParticle(BossParticle.Kind.RING, tint, rise ? 3.2f : 2.4f);
        BossParticle spark = new BossParticle(BossParticle.Kind.SPARK, rise ? 0xFFFFFF : tint, 1.3f);
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, tint, 1f);

        // rings below and above the ship, sparks around it.
        DungeonFx.emit(level, ring, center.x, ship.getY() + 0.2, center.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, ring, center.x, center.y + ship.getBbHeight(), center.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, spark, center.x, center.y, center.z, rise ? 40 : 24,
                reach, ship.getBbHeight() * 0.5, reach, 0.06);

        // a trail of motes from the console to the ship.
        Vec3 foot = Vec3.atCenterOf(pos).add(0, 0.6, 0);
        Vec3 traverse = center.subtract(foot);
        // Two motes per block of distance, capped at 40: 7.3 blocks gives 14 motes.
        int steps = Math.min(40, (int) (traverse.length() * 2));
        RandomSource random = level.getRandom();
        for (int i = 1; i <= steps; i++) {
            // Dividing by steps + 1 keeps every mote strictly between the console and the ship,
            // never at either end.
            Vec3 at = foot.add(traverse.scale((double) i / (steps + 1)));
            // The sine term bobs the trail up and down by at most 0.15 blocks.
            DungeonFx.fling(level, mote, at.x, at.y + Math.sin(i * 0.5) * 0.15, at.z,
                    (random.nextDouble() - 0.5) * 0.01, 0.02, (random.nextDouble() - 0.5) * 0.01);
        }

        // A class rise raises the pitch and swaps the middle layer; the amethyst layer is the same
        // for both.
        level.playSound(null, ship.blockPosition(), ModSounds.of("act.station.service"),
                SoundSource.BLOCKS, 1f, rise ? 1.3f : 0.9f);
        level.playSound(null, ship.blockPosition(), rise
                        ? ModSounds.layer(SoundEvents.TRIAL_SPAWNER_OPEN_SHUTTER)
                        : ModSounds.layer(SoundEvents.BUCKET_FILL_LAVA),
                SoundSource.BLOCKS, 0.9f, rise ? 0.8f : 1.4f);
        level.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                SoundSource.BLOCKS, 1f, 0.6f);
    }

    /** The item that opens this station's vault. */
    public static Item keyItem(Station station) {
        // The station's key item id is resolved through the shipyard item lookup.
        return ShipyardWork.item(station.keyItem());
    }

    /**
     * Opens the station's vault, once per player, for the station's key item held in either hand, and drops
     * the loot of the station's own chest table from the clicked face.
     */
    public static void vault(ServerPlayer player, BlockPos pos, Direction face) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Station station = Stations.near(level.dimension(), Vec3.atCenterOf(pos), 8.0);
        if (station == null) return;
        // already opened by this player.
        if (ProgressManager.of(player).has(Stations.vaultKey(station))) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable(
                    key("vault.opened")
            ));
            level.playSound(null, pos, ModSounds.of("act.station.vault.locked"), SoundSource.BLOCKS, 0.8f, 0.8f);
            return;
        }
        Item key = keyItem(station);
        // The main hand is preferred; otherwise the offhand is taken and tested below.
        ItemStack held = player.getMainHandItem().is(key) ? player.getMainHandItem() : player.getOffhandItem();
        if (!held.is(key)) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable(
                    key("vault.need_key"), key.getName(new ItemStack(key)),
                    Component.translatable("native.unbound." + station.people() + ".job." + station.job())
            ));
            level.playSound(null, pos, ModSounds.of("act.station.vault.locked"), SoundSource.BLOCKS, 0.8f, 1f);
            return;
        }
        // Creative players keep their key.
        if (!player.getAbilities().instabuild) held.shrink(1);

        // Both keys are granted before the loot drops, which marks the vault as opened for this
        // player.
        ProgressManager.grant(player, Stations.vaultKey(station));
        ProgressManager.grant(player, "station/vault");

        // the station's own chest loot table, by id.
        ResourceKey<LootTable> chest = ResourceKey.create(Registries.LOOT_TABLE,
                ModCommon.id("chests/station/" + station.id()));
        // Each station has its own table, looked up by the id "chests/station/" plus the station
        // id.
        LootTable cache = level.getServer().reloadableRegistries().getLootTable(chest);
        LootParams cut = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        // Horizontal faces drop loot out of the clicked side; clicking the top or bottom drops it
        // upward.
        Direction rolledOut = face.getAxis().isHorizontal() ? face : Direction.UP;
        for (ItemStack found : cache.getRandomItems(cut)) {
            Block.popResourceFromFace(level, pos, rolledOut, found);
        }

        int tint = station.accent();
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        RandomSource random = level.getRandom();
        BossParticle spark = new BossParticle(BossParticle.Kind.SPARK, tint, 1.4f);
        BossParticle ring = new BossParticle(BossParticle.Kind.RING, tint, 2.2f);
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, 0xFFFFFF, 1f);
        // rings above and below the vault.
        DungeonFx.emit(level, ring, x, y + 0.6, z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, ring, x, y - 0.4, z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, spark, x, y, z, 30, 0.6, 0.6, 0.6, 0.14);
        // 24 motes are set in a ring of radius 0.7, 15 degrees apart, each flung outward and
        // upward with a random lift between 0.10 and 0.22.
        for (int i = 0; i < 24; i++) {
            double a = i / 24.0 * Math.PI * 2;
            DungeonFx.fling(level, mote, x + Math.cos(a) * 0.7, y - 0.3, z + Math.sin(a) * 0.7,
                    Math.cos(a) * 0.04, 0.10 + random.nextDouble() * 0.12, Math.sin(a) * 0.04);
        }
        level.playSound(null, pos, ModSounds.of("act.station.vault"), SoundSource.BLOCKS, 1f, 0.8f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), SoundSource.BLOCKS, 1f, 0.6f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.PLAYER_LEVELUP), SoundSource.PLAYERS, 0.6f, 1.3f);
        Notice.send(player, Notice.Kind.DONE, Component.translatable(
                key("vault.open"), station.name()
        ));
    }
}
