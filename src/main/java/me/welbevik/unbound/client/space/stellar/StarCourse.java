package me.welbevik.unbound.client.space.stellar;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.NoticeHud;
import me.welbevik.unbound.client.space.ShipJumpClient;
import me.welbevik.unbound.client.space.StellarSky;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Player-chosen interstellar course and its client-side tick.
 */
public final class StarCourse {
    private static final int CHARGE_TICKS = 30;
    private static final int CHARGE_TICKS_DEEP = 60;

    /** Chosen system {@link StarPlace#id()}, or {@code null} if none. */
    private static @Nullable String selected;
    private static boolean openRequested;
    /**
     * Half of Long.MIN_VALUE keeps now - tickedAt from overflowing, so the first tick sees a huge
     * gap and treats pending clicks as stale.
     */
    private static long tickedAt = Long.MIN_VALUE / 2;
    private static float lastCharge;
    /**
     * Entity id of the ship already given the sewn-thread course, or -1 for none; it resets only
     * on leaving the solar system.
     */
    private static int seamShip = -1;

    private StarCourse() { }

    public static void select(@Nullable String id) {
        selected = id;
    }

    /** Chosen system id, if any. */
    public static @Nullable String selected() {
        return selected;
    }

    /** System currently entered, if any. */
    public static @Nullable StarPlace here(ShipEntity ship) {
        return StarPlaces.at(ship.level(), ship.position());
    }

    /** In a level star-jumps can use. */
    public static boolean inReach(Level level) {
        return SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) || StarPlaces.is(level);
    }

    /** The chosen system, or {@code null} if none is chosen or the choice is Sol. */
    public static @Nullable StarPlace destination(ShipEntity ship) {
        return selected != null && !selected.equals("sol") ? StarPlaces.byId(selected) : null;
    }

    /**
     * Whether a deep jump is currently on. Also true inside a system with no selection at all.
     */
    public static boolean hasCourse(ShipEntity ship) {
        if (!inReach(ship.level()) || StarDrive.tier(ship) <= 0) {
            return false;
        }
        StarPlace here = here(ship);
        if (StarPlaces.is(ship.level())) {
            // Inside a system a course exists with no choice or "sol" (heading out), or with a
            // different known system.
            return here != null && (selected == null
                    || selected.equals("sol")
                    || StarPlaces.byId(selected) != null && StarPlaces.byId(selected) != here);
        }
        return selected != null && StarPlaces.byId(selected) != null;
    }

    /**
     * The stellar jump target of the ship the player rides, or {@code null} if there is none.
     */
    public static SpaceMap.@Nullable Body target() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof ShipEntity ship) || !hasCourse(ship)) {
            return null;
        }
        StarPlace here = here(ship);
        StarPlace what = destination(ship);
        // A destination equal to the current system counts as none; with neither, there is no
        // target.
        if (here == what) {
            what = null;
        }
        return here == null && what == null ? null : StarPlaces.target(here, what);
    }

    public static int chargeTicks(SpaceMap.@Nullable Body target) {
        return StarPlaces.isTarget(target) ? CHARGE_TICKS_DEEP : CHARGE_TICKS;
    }

    public static boolean known(StarPlace place) {
        var mc = Minecraft.getInstance();
        return ClientProgress.get().has(place.record())
                || mc.player != null && mc.player.hasInfiniteMaterials();
    }

    public static void requestMap() {
        openRequested = true;
    }

    public static void tick(ShipEntity ship) {
        var mc = Minecraft.getInstance();
        // A request counts for one tick only.
        boolean openMap = openRequested;
        openRequested = false;
        // Map key clicks only count if the previous tick was recent; stale clicks are drained.
        long now = ship.level().getGameTime();
        // A gap over 5 ticks means this tick was not running, so clicks queued meanwhile are
        // drained without opening the map.
        boolean freshPress = now - tickedAt <= 5;
        tickedAt = now;
        while (ModKeys.MAP.consumeClick()) {
            openMap |= freshPress;
        }
        if (openMap && mc.gui.screen() == null && ship.inSpace() && ship.pilot() == mc.player && inReach(ship.level())) {
            mc.gui.setScreen(new InterstellarScreen(null));
        }

        // A ship without a star drive on a sewn thread in the solar system gets a course once.
        if (ship.pilot() == mc.player && SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension())
                && ship.inSpace() && StarDrive.tier(ship.kit().moduleIds()) == 0 && SewnRoads.thread(ship)
                && seamShip != ship.getId()) {
            seamShip = ship.getId();
            // An existing choice is kept, but the ship still counts as served, so the hint never
            // shows for it later.
            if (selected == null) {
                selected = StarPlaces.SGR_A.id();
                NoticeHud.show(Notice.Kind.HINT, Focus.text("sewn.mark", ModKeys.name(ModKeys.SHIP_JUMP)),
                        -1f, false);
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7f, 0.6f);
            }
        } else if (!SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension())) {
            seamShip = -1;
        }

        // Got here → selection served its purpose.
        StarPlace here = here(ship);
        if (here != null && selected != null && selected.equals(here.id())) {
            selected = null;
        }
        // The stellar charge plays a rising tone, and a chime once full.
        if (StarPlaces.isTarget(ShipJumpClient.charging()) && !ship.jumping()) {
            float charge = ShipJumpClient.charge();
            // Every 4th tick; both values rise linearly, e.g. at charge 0.5 they are 1.2 and 0.45.
            if (charge > 0f && charge < 1f && ship.tickCount % 4 == 0) {
                Ui.play(ModSounds.of("act.stellar.charge"), 0.5f + charge * 1.4f, 0.2f + charge * 0.5f);
            }
            // Chimes only on the tick charge first reaches 1; lastCharge drops to 0 otherwise, so
            // a new charge chimes again.
            if (charge >= 1f && lastCharge < 1f) {
                Ui.play(ModSounds.of("act.stellar.charged"), 0.6f, 0.9f);
            }
            lastCharge = charge;
        } else {
            lastCharge = 0f;
        }
        // Request the destination's sky during the jump, and clear the course near its end.
        SpaceMap.Body dest = ship.jumpTarget();
        if (StarPlaces.isTarget(dest)) {
            StarPlace place = StarPlaces.destination(dest);
            if (place != null) {
                StellarSky.request(place);
            }
            // Past 90% progress the course is spent, so it does not carry over after arrival.
            if (ship.jumpProgress(0f) > 0.9f) {
                selected = null;
            }
        }

        StarJump.tick(ship);
    }

    /** Stellar targets always count; others defer to {@link ShipJump#worth}. */
    public static boolean worth(ShipEntity ship, SpaceMap.Body target) {
        return StarPlaces.isTarget(target) || ShipJump.worth(ship.position(), target);
    }
}
