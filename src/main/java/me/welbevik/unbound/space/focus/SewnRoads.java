package me.welbevik.unbound.space.focus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.block.focus.FocusRoad;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.SewnChoosePayload;
import me.welbevik.unbound.network.SewnPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sewn roads: a course chosen at a focus dock console that sends the player's ship from
 * Sgr A* on to another cosmos.
 * <p>
 * The course is laid per player; when the ship has settled at Sgr A* and can pay the
 * fuel and supply, it crosses and the chosen cosmos is remembered for the ship until it lands.
 */
public final class SewnRoads {
    /** The progress key that opens sewn roads. */
    public static final String KEY = "roads/sewn";

    /** Progress key that also opens sewn roads. */
    public static final String EPILOGUE = "boss/starless";

    /** Granted to every player aboard a ship that crosses. */
    public static final String CROSSED = "roads/crossed";

    /** Supply items each crossing costs. */
    public static final int SUPPLY = 16;

    /** Fuel each crossing burns. */
    public static final float FUEL = 2000.0F;

    /** How close, in blocks, to a shard's gaze point blocks a crossing. */
    private static final double CLEAR = 48.0;

    /** Ticks a ship must have existed before a course can take it. */
    private static final int SETTLE = 160;

    /** How far from a console ships count as standing in front of it. */
    private static final double SHIP_REACH = 96.0;

    /** How far a button will reach. */
    private static final double CONSOLE_REACH = 8.0;

    /** Last tick each player was told their crossing cannot happen. */
    private static final Map<ServerPlayer, Long> WARNED = new WeakHashMap<>();

    /** Ship → cosmos it crossed toward, forgotten when it lands. */
    private static final Map<UUID, String> SHIPS = new HashMap<>();

    private SewnRoads() {
    }

    /** Whether {@code player} has unlocked sewn roads. */
    public static boolean open(final @Nullable Player player) {
        // A missing player, such as a ship with no pilot, never has sewn roads open.
        if (player == null) {
            return false;
        }
        // Server players are read from their own progress; any other player is answered from the
        // local client's progress, whichever player was passed.
        final Progress progress = player instanceof ServerPlayer sp
                ? ProgressManager.of(sp) : ModCommon.client().progress();
        return progress.has(KEY) || progress.has(EPILOGUE);
    }

    /** The ship road that belongs to the shard {@code road}. */
    public static String shipRoad(final String road) {
        // Shard roads map to ship roads: "dark" gives "rift", "fire" gives "vent", and every other
        // string, unknown ones included, gives "space".
        return switch (road) {
            case "dark" -> "rift";
            case "fire" -> "vent";
            default -> "space";
        };
    }

    /** The name a console gives to the cosmos {@code road} leads to — the button's caption. */
    public static Component cosmos(final String road) {
        return Focus.text("sewn.cosmos." + road);
    }

    /** Whether {@code ship} is off the space road, in the solar system, and its pilot has sewn roads open. */
    public static boolean thread(final ShipEntity ship) {
        // All three must hold; a ship on the space road never threads, wherever it is.
        return !"space".equals(ship.form().road())
                && SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension()) && open(ship.pilot());
    }

    /**
     * Whether {@code ship}'s pilot has sewn roads open and its drive for its own road
     * is at tier 3 or above.
     */
    public static boolean master(final ShipEntity ship) {
        if (!open(ship.pilot())) {
            return false;
        }
        final List<String> modules = ship.kit().moduleIds();
        final String road = ship.form().road();
        final FarRoad far = FarRoads.ofShips(road);
        // A road with a far-road entry is judged by that drive's tier; without one, only a "space"
        // ship can qualify, by its star drive.
        return far != null ? far.tier(modules) >= 3
                : "space".equals(road) && StarDrive.tier(modules) >= 3;
    }

    /** Which cosmos {@code ship} is sewn toward, or {@code null}. */
    public static @Nullable String course(final ShipEntity ship) {
        // An empty map answers null without looking the ship up.
        return SHIPS.isEmpty() ? null : SHIPS.get(ship.getUUID());
    }

    /** Forgets {@code ship}'s course the moment it lands. */
    public static void landed(final ShipEntity ship) {
        if (!SHIPS.isEmpty()) {
            SHIPS.remove(ship.getUUID());
        }
    }

    /** The cosmos {@code player}'s next departure crosses to, or {@code null} not to cross. */
    public static @Nullable String chosen(final ServerPlayer player) {
        return SewnCourses.get(player);
    }

    /** Opens the console to {@code player}, sending everything it shows in one payload. */
    public static void press(final ServerLevel level, final BlockPos pos, final ServerPlayer player) {
        Services.NETWORK.sendToPlayer(player, window(level, pos, player));
        level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT),
                SoundSource.BLOCKS, 1.2F, 1.1F);
    }

    /** What the window shows, read from the nearest ship the player may pilot. */
    private static SewnPayload window(
            final ServerLevel level, final BlockPos pos, final ServerPlayer player
    ) {
        // Only ships the player may pilot count, found in a box reaching 96 blocks each way from
        // the console; the nearest to the console's centre wins, and the first found keeps a tie.
        final Vec3 here = Vec3.atCenterOf(pos);
        @Nullable ShipEntity nearest = null;
        for (final ShipEntity ship : level.getEntitiesOfClass(
                ShipEntity.class, new AABB(pos).inflate(SHIP_REACH),
                ship -> ShipUpkeep.mayPilot(ship, player)
        )) {
            if (nearest == null || ship.distanceToSqr(here) < nearest.distanceToSqr(here)) {
                nearest = ship;
            }
        }
        // One count per shard road, but the payload carries only the first three, so Focus.ROADS
        // must hold at least three.
        final int[] held = new int[Focus.ROADS.size()];
        for (int i = 0; i < held.length; i++) {
            final String shipRoad = shipRoad(Focus.ROADS.get(i));
            final ShipCatalog.Road road = ShipCatalog.road(shipRoad);
            // A road with no catalog entry shows 0 supply held.
            held[i] = road == null ? 0 : ShipyardWork.count(
                    player.getInventory(), ShipyardWork.matcher(road.supply(), shipRoad));
        }
        final String course = SewnCourses.get(player);
        // An empty string stands for no course or no ship; fuel is rounded to a whole number.
        return new SewnPayload(pos, course == null ? "" : course,
                nearest == null ? "" : nearest.form().id(),
                nearest == null ? 0 : Math.round(nearest.kit().fuel()),
                held[0], held[1], held[2]);
    }

    /**
     * Handles a button press on the console: an empty road clears the course, a known
     * road lays it. There is no confirmation.
     */
    public static void choose(final SewnChoosePayload payload, final ServerPlayer player) {
        final BlockPos pos = payload.console();
        final ServerLevel level = player.level();
        // Reach is compared squared: within 8 blocks of the console's centre, that is 64. A
        // refused press gets no reply and no refreshed window.
        if (!level.isLoaded(pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > CONSOLE_REACH * CONSOLE_REACH
                || (!open(player) && !player.isCreative())) {
            return;
        }
        final BlockState state = level.getBlockState(pos);
        // Creative players skip both the sewn-roads unlock and this dock's own key, but the block
        // must still be an open focus dock.
        if (!(state.getBlock() instanceof FocusDockBlock)
                || !state.getValue(FocusDockBlock.OPEN)
                || !(player.isCreative() || ProgressManager.of(player)
                .has(Focus.dockKey(state.getValue(FocusDockBlock.ROAD).id())))) {
            return;
        }
        final String road = payload.road();
        final Vec3 at = Vec3.atCenterOf(pos);
        if (road.isEmpty()) {
            // Notice and sound play only when a course was actually cleared; the window is
            // refreshed either way.
            if (SewnCourses.clear(player)) {
                Notice.send(player, Notice.Kind.HINT, Focus.text("sewn.off"));
                level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE),
                        SoundSource.BLOCKS, 1.0F, 0.9F);
            }
        } else if (Focus.ROADS.contains(road)) {
            choose(player, road);
            final int color = Focus.color(road);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, color, 2.4F),
                    at.x, at.y + 0.6, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.0F),
                    at.x, at.y + 0.8, at.z, 14, 0.5, 0.6, 0.5, 0.04);
            // Pitch rises with the road's index: 0.7, 0.9, 1.1 for the first three.
            level.playSound(null, pos, ModSounds.of("act.sewn.road"), SoundSource.BLOCKS,
                    1.6F, 0.7F + 0.2F * Focus.ROADS.indexOf(road));
        } else {
            // An unknown road changes nothing and sends no window.
            return;
        }
        // The window is resent so the client shows the course just laid or cleared.
        Services.NETWORK.sendToPlayer(player, window(level, pos, player));
    }

    /** Points {@code player}'s next departure at {@code road}'s cosmos. */
    public static void choose(final ServerPlayer player, final String road) {
        // No console or progress checks happen here; the callers have to make them.
        SewnCourses.set(player, road);
        // A newly laid course may be warned about again straight away.
        WARNED.remove(player);
        final Component line = Focus.text("sewn.laid", cosmos(road));
        Notice.send(player, Notice.Kind.PROGRESS, line);
        player.sendSystemMessage(line.copy().withColor(Focus.color(road)));
        player.sendSystemMessage(Focus.text("sewn.how"));
    }

    /**
     * Crosses {@code ship} to the player's chosen cosmos from Sgr A*. A ship on the
     * course's own road crosses free, an all-roads ship pays fuel only, any other pays
     * fuel and supply; what is missing turns the crossing back.
     *
     * @return {@code true} when the crossing happened
     */
    public static boolean depart(
            final ServerLevel level, final ServerPlayer player, final ShipEntity ship
    ) {
        final String road = SewnCourses.get(player);
        // These refusals send no warning and keep the course laid, so a later call can still cross
        // once the ship has aged 160 ticks and sits at Sgr A*.
        if (road == null || ship.tickCount < SETTLE
                || StarPlaces.at(level, ship.position()) != StarPlaces.SGR_A) {
            return false;
        }
        // A player who has lost the unlock loses the course too.
        if (!open(player) && !player.isCreative()) {
            SewnCourses.clear(player);
            return false;
        }
        // Every shard needs a gaze point, and the ship must be clear of all of them.
        final Vec3 at = ship.position();
        for (final String shard : Focus.ROADS) {
            final Vec3 gaze = Focus.gaze(shard);
            // Within 48 blocks of any gaze point, the ship does not cross.
            if (gaze == null || at.distanceTo(gaze) < CLEAR) {
                return false;
            }
        }
        if (Rescue.towed(ship)) {
            return false;
        }
        final ShipForm form = ship.form();
        final boolean card = form.has("all_roads");
        // An all-roads ship never counts as on its own road, so it pays fuel even on a matching
        // road.
        final boolean laid = !card && form.road().equals(shipRoad(road));
        final ShipCatalog.Road supply = ShipCatalog.road(shipRoad(road));
        // Players with infinite materials and ships on their own road pay nothing.
        if (!player.hasInfiniteMaterials() && !laid) {
            final ShipKit kit = ship.kit();
            // All-roads ships pay no supply, only fuel.
            final Predicate<ItemStack> own = supply == null || card ? null
                    : ShipyardWork.matcher(supply.supply(), shipRoad(road));
            final int inHand = own == null ? SUPPLY : ShipyardWork.count(player.getInventory(), own);
            // The 0.001 margin lets a tank that float rounding left just under 2000, say
            // 1999.9995, still pay.
            if (kit.fuel() + 0.001F < FUEL || inHand < SUPPLY) {
                final long now = level.getGameTime();
                final Long last = WARNED.get(player);
                // Warn at most once every 100 ticks.
                if (last == null || now - last >= 100L) {
                    WARNED.put(player, now);
                    // Missing fuel is reported first; the supply line is reached only when a
                    // matcher exists, so supply is not null there.
                    final MutableComponent warning = kit.fuel() + 0.001F < FUEL
                            ? Focus.text("sewn.no_fuel", cosmos(road),
                            Buckets.of(FUEL), Buckets.of(kit.fuel()))
                            : Focus.text("sewn.no_supply", cosmos(road), SUPPLY,
                            ShipyardWork.name(supply.supply(), shipRoad(road)), inHand);
                    Notice.send(player, Notice.Kind.DENY, warning);
                }
                return false;
            }
            // Fuel is checked and taken before the items.
            kit.setFuel(kit.fuel() - FUEL);
            ship.syncKit(true);
            if (own != null) {
                // With simulate false this removes the items; at least 16 were counted, so exactly
                // 16 are taken.
                ContainerHelper.clearOrCountMatchingItems(player.getInventory(), own, SUPPLY, false);
            }
        }
        // The choice is spent as it is taken.
        SewnCourses.clear(player);
        WARNED.remove(player);
        // The course is filled in before the crossing, so course() already names the cosmos while
        // the crossing runs. It lives only in this in-memory map until landed() drops it.
        SHIPS.put(ship.getUUID(), road);
        ModCommon.LOGGER.debug("{} takes the sewn road to the {} cosmos ({}, {})",
                player.getScoreboardName(), road, form.id(),
                laid ? "own road, free" : card ? "fuel only" : "fuel and supply");
        Notice.send(player, Notice.Kind.PROGRESS, Focus.text("sewn.depart", cosmos(road)));
        // Every seated player is granted CROSSED, not only the one who laid the course; other
        // passengers are skipped.
        for (final Entity seat : ship.getPassengers()) {
            if (seat instanceof ServerPlayer sp) {
                ProgressManager.grant(sp, CROSSED);
            }
        }
        StarDrive.cross(level, ship, null);
        return true;
    }
}
