/*
 * Turns a base ship form, a class id and a list of module ids into the effective ShipForm, and
 * caches the result under a string key. Modules of each kind mostly keep the best value, while
 * hold modules add up and jump cost keeps the lowest; the class then multiplies the shell's
 * figures. burdened lowers speeds, hold and jump cost on an already built form according to cargo.
 * The fuel helpers scale fixed base rates by the boostCost and jumpCost stored in the form's
 * extras.
 */
package me.welbevik.unbound.space.ship;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipForm;

/**
 * What a given hull actually does once shell, class and modules have had their say.
 *
 * <p>Stats are built once per combination and cached.
 */
public final class ShipStats {
    /** Fuel drawn per tick of boost, before the form's boost cost. */
    public static final float BOOST_PER_TICK = 0.41666666F;
    /** Fuel per block of a jump, before the form's jump cost. */
    public static final float JUMP_PER_BLOCK = 0.05f;
    /** Base fuel cost of lifting off. */
    public static final float TAKEOFF = 250f;
    /** Largest hold any ship can have. */
    public static final int MOST_HOLD = 99;

    /**
     * Entries are never evicted.
     */
    private static final Map<String, ShipForm> CACHE = new ConcurrentHashMap<>();

    private ShipStats() {
    }

    public static ShipForm of(ShipForm shell, int shipClass, List<String> modules) {
        // Empty ids are dropped and the rest sorted, so module order does not matter: shell "a",
        // class 2 and modules ["b", "", "a"] give the key "a|2|a,b".
        String key = shell.id() + '|' + shipClass + '|'
                + String.join(",", modules.stream().filter(m -> !m.isEmpty()).sorted().toList());
        // ConcurrentHashMap runs the computation at most once per key, even with concurrent
        // callers.
        return CACHE.computeIfAbsent(key, k -> compute(shell, shipClass, modules));
    }

    private static ShipForm compute(ShipForm shell, int shipClassId, List<String> moduleIds) {
        ShipCatalog.ShipClass shipClass = ShipCatalog.shipClass(shipClassId);
        // Multipliers start at 1 and only rise through Math.max, whereas jumpCost starts at 1 and
        // only falls through Math.min.
        float speed = 1f;
        float turn = 1f;
        float strafe = 1f;
        float accel = 1f;
        float hull = 1f;
        float tank = 1f;
        float scanner = 1f;
        float jump = 1f;
        float jumpCost = 1f;
        int hold = 0;
        int beamRange = 0;
        int beamPower = 0;
        float beamRate = 0f;
        float processor = 0f;
        float waveJump = 1f;
        for (String id : moduleIds) {
            ShipCatalog.Module module = ShipCatalog.module(id);
            // Ids the catalog does not know are skipped.
            if (module == null) {
                continue;
            }
            switch (module.kind()) {
                case "engine" -> speed = Math.max(speed, module.value("speed", 1f));
                case "thrusters" -> {
                    turn = Math.max(turn, module.value("turn", 1f));
                    strafe = Math.max(strafe, module.value("strafe", 1f));
                    accel = Math.max(accel, module.value("accel", 1f));
                }
                case "armor" -> hull = Math.max(hull, module.value("hull", 1f));
                // Hold modules stack: two modules of 4 slots each add 8 slots.
                case "hold" -> hold += Math.round(module.value("hold", 0f));
                case "scanner" -> scanner = Math.max(scanner, module.value("scanner", 1f));
                case "tank" -> tank = Math.max(tank, module.value("tank", 1f));
                case "jump" -> {
                    jump = Math.max(jump, module.value("jump", 1f));
                    jumpCost = Math.min(jumpCost, module.value("jump_cost", 1f));
                }
                case "beam" -> {
                    // Only the beam with the highest power counts, and its range and rate come
                    // with it; a later beam of equal power does not replace it, and a zero-power
                    // beam is never chosen.
                    if (module.value("power", 0f) > beamPower) {
                        beamRange = Math.round(module.value("range", 24f));
                        beamPower = Math.round(module.value("power", 1f));
                        beamRate = module.value("rate", 1f);
                    }
                }
                case "processor" -> processor = Math.max(processor, module.value("rate", 1f));
                case "wave_rider" -> waveJump = Math.max(waveJump, module.value("jump", 1f));
                default -> {
                }
            }
        }
        // The first matching flag wins: sail costs 0, thrifty 2/3, hungry 4/3 and anything else 1.
        // Thrifty also lowers jump cost after the modules, so a module value of 0.75 becomes 0.5.
        float boostCost = shell.has("sail") ? 0f
                : shell.has("thrifty") ? 0.6666667F : shell.has("hungry") ? 1.3333334F : 1f;
        if (shell.has("thrifty")) {
            jumpCost *= 0.6666667F;
        }
        float cruise = shipClass.speed() * speed;
        float agility = shipClass.turn() * turn;
        // Space speeds are uncapped; in atmosphere, top speeds are capped at the larger of the
        // shell's own value and the catalog limit, so a shell already faster than the limit keeps
        // its base speed.
        ShipForm.Flight space = scale(shell.space(), cruise, agility, strafe, accel,
                Float.MAX_VALUE, Float.MAX_VALUE);
        ShipForm.Flight atmosphere = scale(shell.atmosphere(), cruise, agility, strafe, accel,
                Math.max(shell.atmosphere().cruise(), ShipCatalog.ATMOSPHERE_CRUISE),
                Math.max(shell.atmosphere().boost(), ShipCatalog.ATMOSPHERE_BOOST));
        ShipForm.Extras extras = shell.extras();
        return new ShipForm(shell.id(), shell.road(), shell.role(), shell.item(),
                shell.width(), shell.height(), shell.seatUp(), shell.seatForward(), shell.camera(),
                shell.seats(), atmosphere, space,
                Math.round(shell.hull() * shipClass.hull() * hull),
                Math.round(shell.tank() * tank),
                Math.min(MOST_HOLD, Math.round(shell.hold() * shipClass.hold()) + hold),
                Math.round(shell.jump() * shipClass.jump() * jump * waveJump),
                Math.round(shell.scanner() * shipClass.scanner() * scanner * (shell.has("xray") ? 3f : 1f)),
                shell.slots() + shipClass.slots(), shell.engine(), shell.nozzles(),
                new ShipForm.Extras(extras.weapons(), extras.fuel(), extras.lights(),
                        extras.beam(), extras.abilities(), extras.build(), extras.accent(),
                        extras.nodes(), shipClassId, jumpCost, boostCost,
                        beamRange, beamPower, beamRate, processor));
    }

    private static ShipForm.Flight scale(ShipForm.Flight flight, float speed, float turn,
            float strafe, float accel, float maxCruise, float maxBoost) {
        // Acceleration is scaled by both accel and turn and capped at 0.5, while lift and strafe
        // both use the strafe factor.
        return new ShipForm.Flight(
                Math.min(flight.cruise() * speed, maxCruise),
                Math.min(flight.boost() * speed, maxBoost),
                Math.min(0.5f, flight.accel() * accel * turn),
                flight.turn() * turn,
                flight.lift() * strafe,
                flight.strafe() * strafe);
    }

    /**
     * A hull loaded with cargo: top speeds drop with each used slot (down to 40%), jumps cost
     * more and the hold shrinks. A hauler feels half the load; with the flag set, the jump cost
     * doubles and boost falls to cruise.
     */
    public static ShipForm burdened(ShipForm shell, int slotsUsed, int holdSlots, boolean hungry) {
        // A hauler counts each slot as half. With 3 slots and no hauler, capped is 1 − 0.45 = 0.55
        // and jumpFactor is 2.5, or 5 with the flag; 4 slots hit the 0.4 floor, while a hauler
        // with 4 slots gets 0.7.
        float load = shell.role().equals("hauler") ? 0.5f : 1f;
        float capped = Math.max(0.4f, 1f - 0.15f * slotsUsed * load);
        float jumpFactor = (1f + 0.5f * slotsUsed * load) * (hungry ? 2f : 1f);
        ShipForm.Extras extras = shell.extras();
        return new ShipForm(shell.id(), shell.road(), shell.role(), shell.item(),
                shell.width(), shell.height(), shell.seatUp(), shell.seatForward(), shell.camera(),
                shell.seats(), drag(shell.atmosphere(), capped, hungry), drag(shell.space(), capped, hungry),
                shell.hull(), shell.tank(),
                Math.max(0, shell.hold() - holdSlots), shell.jump(), shell.scanner(), shell.slots(),
                shell.engine(), shell.nozzles(), new ShipForm.Extras(
                extras.weapons(), extras.fuel(), extras.lights(), extras.beam(), extras.abilities(),
                extras.build(), extras.accent(), extras.nodes(), extras.shipClass(),
                extras.jumpCost() * jumpFactor, extras.boostCost(), extras.beamRange(),
                extras.beamPower(), extras.beamRate(), extras.processor()));
    }

    /** Both top speeds scaled down; with the flag set, boost falls to cruise. */
    private static ShipForm.Flight drag(ShipForm.Flight flight, float capped, boolean hungry) {
        float cruise = flight.cruise() * capped;
        float boost = hungry ? cruise : flight.boost() * capped;
        return new ShipForm.Flight(cruise, boost, flight.accel(), flight.turn(),
                flight.lift(), flight.strafe());
    }

    /** Fuel drawn per tick of {@code boost}. */
    public static float boostPerTick(ShipForm shell) {
        // For example, a thrifty shell draws 0.41666666 × 2/3 ≈ 0.278 per tick and a sail draws
        // nothing.
        return BOOST_PER_TICK * shell.extras().boostCost();
    }

    /** What a jump of this length costs. */
    public static float jumpCost(ShipForm shell, double blocks) {
        // For example, 1000 blocks at a jump cost of 1 take 1000 × 0.05 = 50 fuel.
        return (float) (blocks * JUMP_PER_BLOCK * shell.extras().jumpCost());
    }

    /** What lifting off costs at this speed. */
    public static float takeoffCost(ShipForm shell, float speed) {
        // Speed is floored at 0.1, so a standing takeoff still costs 25 × boostCost, and a sail
        // takes off for free.
        return TAKEOFF * Math.max(0.1f, speed) * shell.extras().boostCost();
    }
}
