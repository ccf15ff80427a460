package me.welbevik.unbound.client.space.cockpit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.IceMoonSky;
import me.welbevik.unbound.client.space.ScanMarks;
import me.welbevik.unbound.client.space.ShipFlight;
import me.welbevik.unbound.client.space.ShipJumpClient;
import me.welbevik.unbound.client.space.ShipTargets;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.anomaly.AnomalyFlight;
import me.welbevik.unbound.client.space.stellar.StarJump;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.belt.BeltFlight;
import me.welbevik.unbound.space.realm.RealmTravel;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipStats;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// Resolves the live state of one cockpit: which panel, what flows on it, and how the glass should look.
public final class CockpitView {
    /// The lamp names, in lamp index order.
    public static final String[] LAMPS = {"heat", "jet", "tide", "map", "fuel", "hull", "autopilot", "hold", "boost"};
    /**
     * These must match the order of LAMPS.
     */
    public static final int HEAT = 0, JET = 1, TIDE = 2, MAP = 3, FUEL = 4, HULL = 5, AUTOPILOT = 6, HOLD = 7, BOOST = 8;

    /// The most blips the scope keeps.
    public static final int BLIPS = 14;
    /// The most scan finds the scope keeps.
    public static final int MARKS = 20;

    /// Live values for one cockpit panel, refilled by {@link #frame}.
    public static final class Frame {
        public @Nullable CockpitModel model;
        public final Quaternionf orientation = new Quaternionf();
        public float pivot, eyeUp, eyeForward;
        /// Packed light at the cockpit.
        public int light;
        /// The graphics level: 0 low, 1 medium, 2 high.
        public int level;
        /// Clock for lamp blinks, in seconds, wrapping hourly.
        public float time;
        /// Speed as a fraction of the boost line, the cruise mark on the same scale, and the readout in blocks per second.
        public float speed, cruise;
        public int speedNumber;
        /// Eased fuel and hull fractions.
        public float fuel, hull;
        /// Lamp levels, indexed like {@link CockpitView#LAMPS}.
        public final float[] lamps = new float[LAMPS.length];
        public boolean jumping;
        /// The scope: a horizon off space, blips in space.
        public boolean horizon;
        public float pitch, roll;
        public int blips;
        public final float[] blipX = new float[BLIPS], blipY = new float[BLIPS];
        public final int[] blipColor = new int[BLIPS];
        public final boolean[] blipRing = new boolean[BLIPS];
        /// The scan pulse from {@link ScanMarks#pulse}.
        public float scan = -1;
        /// Glass states: frost, rain, ink, crack count and impact flash.
        public float frost, wet, ink;
        public int cracks;
        public float impact;
        /// Sparks behind the panel: wrecked, low hull, impacts and glitches.
        public float sparks;
        /// Panel sway in degrees, sprung on the ship-frame acceleration.
        public float swayX, swayZ;

        /// The sun direction in the cockpit frame.
        public final Vector3f sun = new Vector3f(0, 1, 0);
        public float jump, sunPower, heat, tunnel, boost;
        public int heatColor = 0xFF8A30;
        public int roadColor = 0x6CE4FF;
        public int engineColor = 0x6CE4FF;
        /// Panel glow colors for the cockpit family.
        public int glow = 0x6CECF8, glowSecond = 0xFFD060;
        /// Hull alarm pulse and darkness level.
        public float alarm, night;

        /// Scan finds counted per class.
        public final int[] tally = new int[4];
        /// Scan finds on the scope, at most {@link CockpitView#MARKS}: positions and colors.
        public int marks;
        public final float[] markX = new float[MARKS], markY = new float[MARKS];
        public final int[] markColor = new int[MARKS];
        /// Scan charge, 0 cooling to 1 loaded.
        public float scanReady;

        /// Cargo hold fill, 0..1, eased.
        public float hold;
        /// Target lock, eased toward 1 while a body is targeted or a gun is locked.
        public float lock;
        /// Gun heat from the cockpit signals.
        public float gunHeat;
        /// Shield level from the cockpit signals.
        public float shield = -1;
        /// Driver reading from the cockpit signals.
        public int driver;
        /// Missile rack reading from the cockpit signals.
        public int rack;
        /// Pack count from the cockpit signals.
        public int packs = -1;
        /// Hardpoints fitted, at most 2.
        public int hardpoints;
        /// Modules fitted past the first seven slots.
        public int armed;
        /// The shutter, 0 open to 1 closed.
        public float shutter;

        /// Fuel gauge color by fuel type.
        public int fuelColor = 0x9ADCF0;
        /// Throttle position mapped to 0..1.
        public float thrust;
        /// Whether the ship is in space.
        public boolean space;
        /// Analyzer seed from the targeted body's id, 0 with none, and its color.
        public int spectrum;
        public int spectrumColor = 0xFFFFFF;

        /// The stick, tilted the way the view turns.
        public float stickRoll, stickPitch;
        /// Throttle lever angle, -18 to 26.
        public float throttle;
    }

    /// The one frame every {@link #frame} call fills and returns.
    private static final Frame FRAME = new Frame();

    /// The previous {@link #frame} call, zero until one runs.
    private static long lastFrame;
    /// The ship read through last.
    private static @Nullable ShipEntity lastShip;

    /// Drops the remembered ship when it belongs to a different level.
    public static void forgetWorld(final Object level) {
        // Compared by identity, so only a different level object drops the ship.
        if (CockpitView.lastShip != null && CockpitView.lastShip.level() != level) {
            CockpitView.lastShip = null;
        }
    }

    /// Eased fuel and hull fractions; `-1` until the first frame so they start at the real value.
    private static float fuel = -1, hull = -1;

    private static float speed;

    /// The stick angles, easing toward the view's turn.
    private static float stickPitch, stickRoll;
    /// The throttle lever, eased between its three levels.
    private static float throttle;

    /// Eased glass and darkness levels.
    private static float frost, wet, ink, night;
    /// The strength of the newest collision, decaying over time.
    private static float impact;
    private static int seenImpacts = -1;
    /// The sway springs: angles in degrees and their rates.
    private static float swayX, swayZ, swaySpeedX, swaySpeedZ;

    /// The eased hold fill, seeded on the first frame.
    private static float hold = -1;

    /// The eased lock signal.
    private static float lock;

    /// The eased shutter, 0 open to 1 closed.
    private static float shutter = 1;

    /// The aimed body this tick; null off space.
    private static SpaceMap.@Nullable Body aimed;

    /// This tick's scan finds; empty off space.
    private static List<ScanMark> found = List.of();

    /// Modules fitted this tick past the first seven slots.
    private static int armed;

    /// Forced values over the real readings, by key.
    private static final Map<String, Float> FORCED = new HashMap<>();

    private static Vec3 lastVelocity = Vec3.ZERO;
    private static final Vector3f acceleration = new Vector3f(), head = new Vector3f();
    private static long lastHead;

    private static boolean enabled = true;

    private CockpitView() {
    }

    public static void enabled(final boolean on) {
        CockpitView.enabled = on;
    }

    public static boolean enabled() {
        return CockpitView.enabled;
    }

    /// Forces one key to a value, or `clear` them all, or drops one back to the real reading.
    public static void force(final String key, final @Nullable Float value) {
        // The key `clear` is reserved, and any value passed with it is ignored.
        if (key.equals("clear")) CockpitView.FORCED.clear();
        else if (value == null) CockpitView.FORCED.remove(key);
        else CockpitView.FORCED.put(key, value);
    }

    private static float forced(final String key, final float value) {
        final var f = CockpitView.FORCED.get(key);
        return f == null ? value : f;
    }

    /// The current frame's values as one line of text.
    public static String describe() {
        final var f = FRAME;
        return String.format(Locale.ROOT, "form=%s level=%d speed=%.2f(%d) cruise=%.2f fuel=%.2f hull=%.2f jump=%.2f horizon=%s blips=%d scan=%.2f sun=%.2f heat=%.2f tunnel=%.2f boost=%.2f alarm=%.2f night=%.2f frost=%.2f wet=%.2f cracks=%d sparks=%.2f lamps=%s head=(%.2f %.2f %.2f) panel=%s", f.model == null ? "-" : f.model.form, f.level, f.speed, f.speedNumber, f.cruise, f.fuel, f.hull, f.jump, f.horizon, f.blips, f.scan, f.sunPower, f.heat, f.tunnel, f.boost, f.alarm, f.night, f.frost, f.wet, f.cracks, f.sparks, Arrays.toString(f.lamps), CockpitView.head.x, CockpitView.head.y, CockpitView.head.z, CockpitView.panelInView())
             + String.format(Locale.ROOT, " role: marks=%d tally=%s ready=%.2f hold=%.2f lock=%.2f armed=%d/%d shutter=%.2f", f.marks, Arrays.toString(f.tally), f.scanReady, f.hold, f.lock, f.armed, f.hardpoints, f.shutter);
    }

    /// Whether the local player looks toward the panel of the last frame's cockpit.
    public static boolean panelInView() {
        final var minecraft = Minecraft.getInstance();
        final var f = FRAME;
        if (f.model == null || minecraft.player == null) return false;
        final var look = minecraft.player.getViewVector(1);
        // The look vector is turned into the cockpit frame. A dot above 0.74 means within about
        // 42° of the panel direction.
        return new Quaternionf(f.orientation).conjugate().transform(new Vector3f((float) look.x, (float) look.y, (float) look.z)).dot(new Vector3f(f.model.panel).normalize()) > 0.74f;
    }

    /// The panel a ship's cockpit renders through, or null.
    /// Null when disabled, outside first person, or when the local player doesn't ride this ship.
    public static @Nullable CockpitModel active(final ShipEntity ship) {
        final var minecraft = Minecraft.getInstance();
        return CockpitView.enabled && minecraft.player != null && minecraft.player.getVehicle() == ship && minecraft.options.getCameraType().isFirstPerson() ? CockpitModel.of(CockpitView.cockpitForm(ship.base())) : null;
    }

    /// The cockpit form for each ship form id.
    private static final Map<String, String> COCKPITS = new ConcurrentHashMap<>();

    private static String cockpitForm(final ShipForm form) {
        // Cached per form id on first lookup, so the mapping holds for the rest of the run.
        return CockpitView.COCKPITS.computeIfAbsent(form.id(), id -> {
            if (ShipCatalog.trophy(id) == null) return id;
            // A trophy form uses the cockpit of a non-trophy form with the same road and role.
            for (final var f : ShipCatalog.FORMS)
                if (f.road().equals(form.road()) && f.role().equals(form.role()) && ShipCatalog.trophy(f.id()) == null) return f.id();
            return id;
        });
    }

    /// The panel of the ship the local player rides, or null.
    public static @Nullable CockpitModel current() {
        final var minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getVehicle() instanceof final ShipEntity ship ? CockpitView.active(ship) : null;
    }

    /// Whether a local panel is up, the quality above low, and the panel in view.
    public static boolean panelLive() {
        return CockpitView.current() != null && !Quality.low() && CockpitView.panelInView();
    }

    /// Whether a local panel is up at all.
    public static boolean covering() {
        return CockpitView.current() != null;
    }

    /// Per-tick reads: aimed body, scan finds, fitted modules, and the ship-frame acceleration.
    public static void tick(final ShipEntity ship) {
        final var sensing = ship.inSpace();
        CockpitView.aimed = sensing ? ShipTargets.aimed() : null;
        CockpitView.found = sensing ? ScanMarks.found() : List.of();
        var guns = 0;
        final var layout = ship.kit().moduleIds();
        // Slots past the first seven count as armed.
        for (var i = 7; i < layout.size(); i++) if (!layout.get(i).isEmpty()) guns++;
        CockpitView.armed = guns;

        final var velocity = ship.getDeltaMovement();
        // A new ship only seeds the last velocity and returns. Its first velocity is not read as a
        // jump in acceleration.
        if (ship != CockpitView.lastShip) {
            CockpitView.lastShip = ship;
            CockpitView.lastVelocity = velocity;
            CockpitView.acceleration.zero();
            CockpitView.head.zero();
            return;
        }
        // The velocity change, scaled and turned into the ship frame.
        final var impulse = velocity.subtract(CockpitView.lastVelocity);
        CockpitView.lastVelocity = velocity;
        // The per-tick velocity change times 400. For example, a change of 0.05 gives 20. The
        // spike cutoff below, 900, matches a change of 2.25 blocks per tick.
        final var gees = new Vector3f((float) impulse.x, (float) impulse.y, (float) impulse.z).mul(400f);
        ship.fxOrientation(1, new Quaternionf()).conjugate().transform(gees);
        // Drop spikes and any acceleration while landed.
        if (gees.lengthSquared() > 900f * 900f || ship.landed()) gees.zero();
        // Half-way blending each tick smooths the acceleration over a few ticks.
        CockpitView.acceleration.lerp(gees, 0.5f);
    }

    /// The pilot's eye offset: leaning with the acceleration, shaking under boost, heat and tunnel, moved to the seat when one is taken.
    public static Vector3f head(final ShipEntity ship, final CockpitModel model, final int seats) {
        final var now = Util.getMillis();
        // The first call, with `lastHead` at 0, gives a huge gap that clamps to 0.1.
        final var dt = Mth.clamp((now - CockpitView.lastHead) / 1000f, 0f, 0.1f);
        CockpitView.lastHead = now;
        final var effect = CockpitView.effects();
        // tanh keeps the lean bounded under hard acceleration.
        final var sag = -(float) Math.tanh(CockpitView.acceleration.z / 40f) * 3;
        final var lean = -(float) Math.tanh(CockpitView.acceleration.x / 30f) * 2.5f;
        final var arch = -(float) Math.tanh(CockpitView.acceleration.y / 30f) * 1.6f;
        final var blend = 1 - (float) Math.exp(-7f * dt);
        CockpitView.head.lerp(new Vector3f(lean, arch, sag).mul(effect), blend);
        // Shake from boost, heat and tunnel.
        final var buffet = (0.22f * FlightFx.force("boost") + 0.5f * FlightFx.force("heat") + 0.35f * FlightFx.force("tunnel")) * effect;
        final var seconds = now / 1000f;
        final var fx = buffet * (Mth.sin(seconds * 61) + 0.6f * Mth.sin(seconds * 97 + 1.3f));
        final var fy = buffet * (Mth.sin(seconds * 73 + 0.7f) + 0.6f * Mth.sin(seconds * 113));
        final var eye = new Vector3f((CockpitView.head.x + fx), (CockpitView.head.y + fy), CockpitView.head.z).mul(model.cell);
        // A forced `seat` wins, else the seat count decides.
        final var seated = CockpitView.FORCED.get("seat");
        if (seated != null ? seated > 0.5f : seats > 0) if (model.seat != null) eye.add(model.seat);
        return eye;
    }

    /// The screen effect scale option, 1 without options.
    private static float effects() {
        final var minecraft = Minecraft.getInstance();
        return minecraft.options == null ? 1 : minecraft.options.screenEffectScale().get().floatValue();
    }

    /**
     * Refills and returns the one shared frame, so each call overwrites what the last caller got.
     * All the easing state is static, so the view follows one cockpit at a time.
     */
    public static Frame frame(final ShipEntity ship, final CockpitModel model, final float partialTick, final int light) {
        final var f = CockpitView.FRAME;
        final var now = Util.getMillis();
        // Wall-clock since the last read; the first frame or a gap over 2s counts as a full second.
        final var dt = CockpitView.lastFrame != 0 && now - CockpitView.lastFrame <= 2000 ? Mth.clamp((now - CockpitView.lastFrame) / 1000f, 0f, 0.1f) : 1f;
        CockpitView.lastFrame = now;
        final var form = ship.form();
        f.model = model;
        ship.fxOrientation(partialTick, f.orientation);
        f.pivot = ship.fxPivot();
        // The catalog's eye position if it has one, else from the form's seat.
        final var seen = ShipCatalog.eye(ship.base().id());
        // Without a catalog entry the eye sits 0.95 above the seat.
        f.eyeUp = seen != null ? (float) seen[0] : form.seatUp() + 0.95f;
        f.eyeForward = seen != null ? (float) seen[1] : form.seatForward();
        f.light = light;
        f.level = Quality.low() ? 0 : Quality.high() ? 2 : 1;
        // Wraps hourly so float seconds keep their precision.
        f.time = now % 3_600_000 / 1000f;
        f.glow = model.family.equals("rift") ? 0x7CF8D0 : model.family.equals("vent") ? 0xFFD060 : 0x6CECF8;
        f.glowSecond = model.family.equals("rift") ? 0xC88CFF : model.family.equals("vent") ? 0xFF9440 : 0xFFD060;
        f.roadColor = model.family.equals("rift") ? 0xB070FF : model.family.equals("vent") ? 0xFF8030 : 0x6CE4FF;
        // The mask keeps only the RGB bits.
        f.engineColor = form.engine() & 0xffffff;

        // Speed relative to this ship's boost line, capped at 1.08.
        final var flight = form.flight(ship.inSpace());
        final var raw = ship.getDeltaMovement().length() * 20;
        // At 60 frames per second dt is about 0.0167, so the blend is about 0.14 per frame.
        final var blend = 1 - (float) Math.exp(-9f * dt);
        // Velocity is in blocks per tick, so ×20 gives blocks per second. The boost is floored at
        // 1 to avoid a divide by zero. For example, 0.5 blocks per tick is 10 b/s, which is 0.5 of
        // a boost line of 20.
        speed = Mth.lerp(blend, speed, (float) Mth.clamp(raw / Math.max(1f, flight.boost()), 0, 1.08));
        f.speed = speed;
        // Cruise is on the same scale as speed but is not clamped.
        f.cruise = flight.cruise() / Math.max(1f, flight.boost());
        f.speedNumber = (int) Math.round(raw);

        // Fuel and hull as fractions; both denominators are floored at 1.
        final var fuelTarget = Mth.clamp(ship.fuel() / Math.max(1f, form.tank() * 1000f), 0f, 1f);
        final var hullTarget = Mth.clamp(ship.hull() / Math.max(1f, form.hull()), 0f, 1f);
        final var ease = 1 - (float) Math.exp(-5f * dt);
        // A negative value means not yet seeded. The first frame takes the target outright instead
        // of easing up from zero.
        CockpitView.fuel = CockpitView.fuel < 0 ? fuelTarget : Mth.lerp(ease, CockpitView.fuel, fuelTarget);
        CockpitView.hull = CockpitView.hull < 0 ? hullTarget : Mth.lerp(ease, CockpitView.hull, hullTarget);
        f.fuel = CockpitView.fuel;
        f.hull = CockpitView.hull;
        final var shipFlight = ShipFlight.current();
        final var flash = 0.5f + 0.5f * Mth.sin(f.time * 12);
        final var glint = 0.6f + 0.4f * Mth.sin(f.time * 5);
        // Low fuel: not enough left for a takeoff plus ten seconds of boost; sail ships never run dry.
        final var dry = !form.has("sail") && ship.fuel() < ShipStats.takeoffCost(form, 1) + ShipStats.boostPerTick(form) * 200;
        final var heat = Math.max(shipFlight == null ? 0f : shipFlight.reentry, FlightFx.force("heat"));
        f.lamps[CockpitView.HEAT] = heat > 0.6f ? flash : heat > 0.12f ? glint : 0;
        // Gun heat also lights the heat lamp.
        final var gunHeat = CockpitSignals.gunHeat();
        if (gunHeat > 0.7f) f.lamps[CockpitView.HEAT] = Math.max(f.lamps[CockpitView.HEAT], gunHeat > 1f ? flash : glint);
        final var jet = CockpitSignals.jet();
        f.lamps[CockpitView.JET] = jet > 0.75f ? flash : jet > 0 ? glint : 0;
        // The anomaly pull reaches 1 at a length of 2.
        final var tide = Math.max(CockpitSignals.tide(), (float) Math.min(1.0, AnomalyFlight.fall().length() / 2.0));
        f.lamps[CockpitView.TIDE] = tide > 0.6f ? flash : tide > 0.08f ? glint : 0;
        f.lamps[CockpitView.MAP] = CockpitView.waitsForMap(ship) ? glint : 0;
        f.lamps[CockpitView.FUEL] = dry ? (fuelTarget < 0.05f ? flash : glint) : 0;
        f.lamps[CockpitView.HULL] = ship.kit().wrecked() ? 1f : hullTarget < 0.25f ? flash : hullTarget < 0.4f ? glint : 0;
        // The autopilot lamp pulses while a voyage runs; the hold lamp lights once it has arrived.
        final var route = ship.inSpace() ? Autopilot.voyage(ship) : null;
        // Game time plus the partial tick lets arrival switch between ticks.
        final var landed = route != null && route.arrived(ship.level().getGameTime() + partialTick);
        f.lamps[CockpitView.AUTOPILOT] = route == null || landed ? 0 : 0.75f + 0.25f * Mth.sin(f.time * 4);
        f.lamps[CockpitView.HOLD] = landed ? 1f : 0;
        f.lamps[CockpitView.BOOST] = ship.engine() == 2 ? 1f : 0;
        final var engage = ship.jumpProgress(partialTick);
        f.jumping = ship.jumpTarget() != null;
        // While jumping this shows the engage progress, otherwise the charge.
        f.jump = f.jumping ? engage : ShipJumpClient.charge();
        // Order matters here. `scope` colors blips with `glow` and `glowSecond`, which are set
        // above. `light` reads `f.time` and `f.light`. `glass` runs later, once the throttle is
        // eased, and takes the local `heat` from the lamp step.
        CockpitView.scope(ship, f, partialTick);
        CockpitView.role(ship, f, form, dt);
        CockpitView.light(ship, f, shipFlight, dt, hullTarget);

        // The stick follows where the pilot looks relative to the ship's heading.
        var conductStrafe = 0f;
        var conductThrust = 0f;
        final var helm = ship.getFirstPassenger();
        if (helm != null && !ship.landed()) {
            // The yaw difference is wrapped to ±180 first. 35° of look gives the full 14° of roll;
            // for example, 17.5° gives 7°.
            conductStrafe = Mth.clamp(Mth.wrapDegrees(helm.getViewYRot(partialTick) - ship.getYRot(partialTick)) / 35, -1, 1) * 14f;
            conductThrust = Mth.clamp((helm.getViewXRot(partialTick) - ship.getXRot(partialTick)) / 30, -1, 1) * 10f;
        }
        CockpitView.stickRoll = Mth.lerp(blend, CockpitView.stickRoll, conductStrafe);
        CockpitView.stickPitch = Mth.lerp(blend, CockpitView.stickPitch, conductThrust);
        // Engine 2 sets the lever to 26, engine 1 to 6, and anything else to -18.
        CockpitView.throttle = Mth.lerp(ease, CockpitView.throttle, ship.engine() == 2 ? 26f : ship.engine() == 1 ? 6f : -18f);
        f.stickRoll = CockpitView.stickRoll;
        f.stickPitch = CockpitView.stickPitch;
        f.throttle = CockpitView.throttle;
        // Maps the lever range -18..26 onto 0..1. For example, the middle level of 6 gives 24 /
        // 44, about 0.55.
        f.thrust = Mth.clamp((CockpitView.throttle + 18f) / 44f, 0f, 1f);
        CockpitView.glass(ship, f, shipFlight, dt, hullTarget, heat);
        // Sway targets from the forward and sideways acceleration.
        final var targetPitch = -Mth.clamp(CockpitView.acceleration.z / 140, -1, 1) * 28;
        final var targetRoll = Mth.clamp(CockpitView.acceleration.x / 110, -1, 1) * 28;
        // A damped spring toward the targets, stepped at most 0.1 s at a time.
        final var step = Math.min(dt, 0.1f);
        CockpitView.swaySpeedX += (targetPitch - CockpitView.swayX) * 55 * step - CockpitView.swaySpeedX * 3.2f * step;
        CockpitView.swaySpeedZ += (targetRoll - CockpitView.swayZ) * 55 * step - CockpitView.swaySpeedZ * 3.2f * step;
        CockpitView.swayX = Mth.clamp(CockpitView.swayX + CockpitView.swaySpeedX * step, -50, 50);
        CockpitView.swayZ = Mth.clamp(CockpitView.swayZ + CockpitView.swaySpeedZ * step, -50, 50);
        f.swayX = CockpitView.swayX;
        f.swayZ = CockpitView.swayZ;
        // Forced values go on after every real reading is computed, so they replace it for this
        // frame only. The eased statics keep following the real values underneath.
        if (!CockpitView.FORCED.isEmpty()) {
            f.frost = CockpitView.forced("frost", f.frost);
            f.wet = CockpitView.forced("wet", f.wet);
            f.ink = CockpitView.forced("ink", f.ink);
            f.cracks = Math.round(CockpitView.forced("cracks", f.cracks));
            f.sparks = CockpitView.forced("sparks", f.sparks);
            f.alarm = CockpitView.forced("alarm", f.alarm);
            f.night = CockpitView.forced("night", f.night);
            f.heat = CockpitView.forced("heat", f.heat);
            f.tunnel = CockpitView.forced("tunnel", f.tunnel);
            f.boost = CockpitView.forced("boost", f.boost);
            f.sunPower = CockpitView.forced("sun", f.sunPower);
            f.fuel = CockpitView.forced("fuel", f.fuel);
            f.hull = CockpitView.forced("hull", f.hull);
            f.speed = CockpitView.forced("speed", f.speed);
            f.jump = CockpitView.forced("jump", f.jump);
            f.scan = CockpitView.forced("scan", f.scan);
            f.hold = CockpitView.forced("hold", f.hold);
            f.thrust = CockpitView.forced("thrust", f.thrust);
            f.armed = Math.round(CockpitView.forced("armed", f.armed));
            if (CockpitView.FORCED.containsKey("spectrum")) {
                // The `| 1` keeps the seed odd and never 0, because 0 means no targeted body. For
                // example, a forced 2 gives 15838 | 1 = 15839.
                f.spectrum = Math.round(CockpitView.FORCED.get("spectrum")) * 7919 | 1;
                f.spectrumColor = 0xFFC890;
            }
            f.lock = CockpitView.forced("lock", f.lock);
            f.shutter = CockpitView.forced("shutter", f.shutter);
            f.scanReady = CockpitView.forced("ready", f.scanReady);
            // `finds` lays that many fake marks on a spiral and fills the tally to match.
            final var fakeFinds = CockpitView.FORCED.get("finds");
            if (fakeFinds != null) {
                final var n = Math.min(MARKS, Math.round(fakeFinds));
                f.marks = n;
                for (var i = 0; i < n; i++) {
                    // The golden angle in radians spreads successive marks around the spiral.
                    final var angle = i * 2.39996f;
                    // (i × 7) % 10 steps through 0, 7, 4, 1, 8, 5, 2, 9, 6, 3, so radii run from
                    // 0.25 to 0.88. For example, i = 1 gives 0.74.
                    final var ring = 0.25f + 0.7f * (i * 7 % 10) / 10f;
                    f.markX[i] = Mth.cos(angle) * ring;
                    f.markY[i] = Mth.sin(angle) * ring;
                    f.markColor[i] = CockpitView.FIND_COLORS[i % 4];
                }
                // Each class gets n / 4, the first n % 4 classes get one more, and the last two
                // lose one, floored at 0. For example, n = 10 gives 3, 3, 1, 1.
                for (var q = 0; q < 4; q++) f.tally[q] = Math.max(0, n / 4 + (q < n % 4 ? 1 : 0) - q / 2);
            }
            final var forcedLamps = CockpitView.FORCED.get("lamps");
            if (forcedLamps != null) Arrays.fill(f.lamps, forcedLamps);
        }
        // This runs after the overrides, so it sees the frame as it will be returned, forced
        // values included.
        StarJump.cockpit(f);
        return f;
    }

    /// Whether the chunk the ship will reach in 30 ticks isn't loaded yet; in space only inside a belt layer or realm field.
    private static boolean waitsForMap(final ShipEntity ship) {
        final var motion = ship.getDeltaMovement();
        // A squared length of 0.04 is a speed of 0.2 blocks per tick.
        if (ship.landed() || motion.lengthSqr() < 0.04) return false;
        if (ship.inSpace() && !BeltFlight.inLayer(ship) && !RealmTravel.inField(ship)) return false;
        // The position 30 ticks ahead at the current velocity. The `>> 4` below turns it into
        // chunk coordinates.
        final var ahead = BlockPos.containing(ship.position().add(motion.scale(30)));
        return !ship.level().getChunkSource().hasChunk(ahead.getX() >> 4, ahead.getZ() >> 4);
    }

    /// The scope: a horizon off space; in space, blips for the aimed and jump target bodies first, then stars, then other bodies, then jumpable finds.
    private static void scope(final ShipEntity ship, final Frame f, final float partialTick) {
        f.horizon = !ship.inSpace();
        f.pitch = ship.getXRot(partialTick);
        f.roll = ship.roll(partialTick);
        f.scan = ScanMarks.pulse();
        f.blips = 0;
        if (f.horizon) return;
        final var eye = SpaceEye.position();
        final var inverse = new Quaternionf(f.orientation).conjugate();
        final var target = ShipTargets.aimed();
        final var jumpTo = ship.jumpTarget();
        final var d = new Vector3f();
        final var local = SpaceMap.bodies(ship.level().dimension());
        for (var tier = 0; tier < 3; tier++)
            for (final var body : local) {
                final var pinned = body == target || body == jumpTo;
                // There are three passes over the same list, so pinned bodies take blips first,
                // then stars, then the rest. `blip` stops adding once BLIPS are used, so this
                // order decides which bodies drop off a full scope.
                if ((pinned ? 0 : body.star() ? 1 : 2) != tier) continue;
                final var color = pinned ? f.glowSecond : body.star() ? 0xFFE890 : f.glow;
                CockpitView.blip(f, inverse, d.set(((float) (body.center().x - eye.x)), ((float) (body.center().y - eye.y)), ((float) (body.center().z - eye.z))), color, pinned);
            }
        for (final var find : ScanMarks.jumpable()) CockpitView.blip(f, inverse, d.set(((float) (find.x() - eye.x)), ((float) (find.y() - eye.y)), ((float) (find.z() - eye.z))), 0xE8ECFF, false);
    }

    /// Turns a world direction into the cockpit frame and stores it as the next blip: direction off the nose, distance by the angle from ahead.
    private static void blip(final Frame f, final Quaternionf inverse, final Vector3f toward, final int color, final boolean target) {
        if (f.blips >= BLIPS || toward.lengthSquared() < 1e-6f) return;
        inverse.transform(toward.normalize());
        // The angle from the nose, which is +z in the cockpit frame after the inverse turn.
        // Dividing by PI maps it to a radius: 0 dead ahead, 0.5 at 90°, 1 dead behind.
        final var fromAhead = ((float) Math.acos(Mth.clamp(toward.z, -1, 1)));
        final var off = (float) Math.sqrt(toward.x * toward.x + toward.y * toward.y);
        // With no sideways part the direction can't be formed, so both dead ahead and dead behind
        // land at the centre.
        final var bearing = off < 1e-5f ? 0 : fromAhead / Mth.PI;
        final var i = f.blips++;
        // x is negated when placed on the scope. The unit sideways direction is scaled by the
        // bearing, so every blip lies inside the unit disc.
        f.blipX[i] = bearing * (off < 1e-5f ? 0 : -toward.x / off);
        f.blipY[i] = bearing * (off < 1e-5f ? 0 : toward.y / off);
        f.blipColor[i] = color;
        f.blipRing[i] = target;
    }

    /// Sun direction and strength, darkness, heat, tunnel, boost and the hull alarm.
    private static void light(final ShipEntity ship, final Frame f, final @Nullable ShipFlight flight, final float dt, final float hull) {
        final var inverse = new Quaternionf(f.orientation).conjugate();
        final var skyLight = LightCoordsUtil.sky(f.light) / 15f;
        final var hearth = LightCoordsUtil.block(f.light) / 15f;
        f.sunPower = 0;
        final float ambient;
        if (ship.inSpace()) {
            final var dir = flight == null ? null : flight.sunDirection();
            if (dir != null) {
                inverse.transform(f.sun.set((float) dir.x, (float) dir.y, (float) dir.z));
                f.sunPower = 1;
            }
            ambient = dir != null ? 0.8f : 0.35f;
        } else if (ship.level().dimensionType().hasSkyLight()) {
            // The sun's angle from the day clock.
            final var angle = (ship.level().getOverworldClockTime() % 24000L / 24000.0 - 0.25) * Math.PI * 2;
            final var height = (float) Math.cos(angle);
            inverse.transform(f.sun.set((float) -Math.sin(angle), height, 0.15f).normalize());
            // Rain dims the sun.
            final var clear = 1 - ship.level().getRainLevel(1) * 0.7f;
            // The sun is full once height reaches about 0.22. For example, height 0.2 gives 0.95,
            // times sky light, times how clear the sky is.
            f.sunPower = Mth.clamp(height * 3 + 0.35f, 0, 1) * skyLight * clear;
            ambient = Mth.clamp(height * 2.5f + 0.6f, 0.12f, 1) * skyLight;
        } else ambient = 0.25f;
        // Darkness is 1 minus the brighter of ambient and block light, so a lamp nearby lifts it
        // too.
        final var target = 1 - Mth.clamp(Math.max(ambient, hearth), 0, 1);
        CockpitView.night = Mth.lerp(1 - (float) Math.exp(-2 * dt), CockpitView.night, target);
        f.night = CockpitView.night;
        // The maw's heat takes over when it is stronger.
        f.heat = FlightFx.force("heat");
        f.heatColor = FlightFx.heatColor();
        // The maw signal is scaled by 1.5 and capped at 1.
        final var mawHeat = Math.min(1, CockpitSignals.maw() * 1.5f);
        if (mawHeat > f.heat) {
            f.heat = mawHeat;
            f.heatColor = CockpitSignals.mawColor();
        }
        f.tunnel = Math.max(FlightFx.force("tunnel"), FlightFx.force("charge") * 0.5f);
        f.boost = FlightFx.force("boost");
        // A wreck holds a steady 0.45. Below 25% hull the alarm pulses between 0.35 and 1, about
        // once a second, since 6.3 is close to 2π.
        f.alarm = ship.kit().wrecked() ? 0.45f : hull < 0.25f ? 0.35f + 0.65f * (float) Math.pow(0.5f + 0.5f * Mth.sin(f.time * 6.3f), 2) : 0;
    }

    /// Eases the glass states: frost, rain, ink, cracks, impacts and sparks.
    private static void glass(final ShipEntity ship, final Frame f, final @Nullable ShipFlight flight, final float dt, final float hull, final float heat) {
        final var surfaceChill = Mth.clamp(-Climate.heat(ship.level()), 0, 1);
        // Maps `toSpace` from 0.45 to 0.85 onto 0 to 1.
        final var cold = flight != null && !flight.space ? Mth.clamp((flight.toSpace - 0.45f) / 0.4f, 0, 1) : 0f;
        // Frost from cold and climbing toward space, melted by heat; an ice moon plume adds its own. It gathers slower than it clears.
        final var target = Math.max(Mth.clamp(Math.max(surfaceChill * (ship.inSpace() ? 0.2f : 0.7f), cold * 0.6f) - heat * 1.5f, 0, 1), IceMoonSky.plume());
        // Frost gathers at rate 0.25 and clears at 0.8.
        CockpitView.frost = Mth.lerp(1 - (float) Math.exp(-(target > CockpitView.frost ? 0.25f : 0.8f) * dt), CockpitView.frost, target);
        f.frost = CockpitView.frost;
        // Rain under open sky, and a wet band around y 196 in the overworld.
        var rain = 0f;
        if (!ship.inSpace() && ship.level().dimensionType().hasSkyLight()) {
            rain = ship.level().getRainLevel(1) * (LightCoordsUtil.sky(f.light) > 8 ? 1 : 0);
            // The band covers y 186 to 206.
            if (ship.level().dimension() == Level.OVERWORLD && Math.abs(ship.getY() - 196) < 10) rain = Math.max(rain, 0.8f);
        }
        CockpitView.wet = Mth.lerp(1 - (float) Math.exp(-1.2f * dt), CockpitView.wet, rain);
        f.wet = CockpitView.wet;
        final var fog = CockpitSignals.ink();
        // Ink rises at rate 1.1 and clears at 2.2.
        CockpitView.ink = Mth.lerp(1 - (float) Math.exp(-(fog > CockpitView.ink ? 1.1f : 2.2f) * dt), CockpitView.ink, fog);
        f.ink = CockpitView.ink;
        f.cracks = ship.kit().wrecked() ? 3 : hull < 0.2f ? 3 : hull < 0.4f ? 2 : hull < 0.6f ? 1 : 0;
        // A new impact raises the flash; the first seen count only seeds the counter.
        if (flight != null && flight.impacts != CockpitView.seenImpacts) {
            if (CockpitView.seenImpacts >= 0) CockpitView.impact = Math.max(CockpitView.impact, flight.impact);
            CockpitView.seenImpacts = flight.impacts;
        }
        // Decays at 1.5 per second, so a full flash of 1 is gone in about 0.67 s.
        CockpitView.impact = Math.max(0, CockpitView.impact - dt * 1.5f);
        f.impact = CockpitView.impact;
        // Below 40% hull the sparks ramp from 0 to 1 as hull falls. For example, hull 0.1 gives
        // 0.75.
        f.sparks = ship.kit().wrecked() ? 0.5f : hull < 0.4f ? (0.4f - hull) / 0.4f : CockpitView.impact;
        f.sparks = Math.max(f.sparks, CockpitSignals.glitch() * 0.8f);
    }

    /// Colors per find class, in tally order.
    public static final int[] FIND_COLORS = {0x9FE0E8, 0xFFD060, 0xB8E070, 0xE8ECFF};

    /// Role readouts: fuel color, scan finds, hold, lock, weapons, analyzer and shutter.
    private static void role(final ShipEntity ship, final Frame f, final ShipForm form, final float dt) {
        f.fuelColor = switch (form.extras().fuel()) {
            case "pearl" -> 0xB884FF;
            case "coolant" -> 0x48E0F0;
            default -> 0x9ADCF0;
        };
        f.marks = 0;
        Arrays.fill(f.tally, 0);
        f.scanReady = 1 - ScanMarks.cooldown();
        if (ship.inSpace()) {
            // Every find counts in the tally; the first MARKS are placed like blips.
            final var eye = SpaceEye.position();
            final var inverse = new Quaternionf(f.orientation).conjugate();
            final var d = new Vector3f();
            for (final var find : CockpitView.found) {
                final var quadrant = switch (find.kind()) {
                    case CACHE -> 1;
                    case ORE -> 2;
                    case STATION -> 3;
                    default -> 0;
                };
                f.tally[quadrant]++;
                // The tally is counted before this check, so finds past MARKS still count there
                // even though they get no mark.
                if (f.marks >= MARKS) continue;
                d.set(((float) (find.x() - eye.x)), ((float) (find.y() - eye.y)), ((float) (find.z() - eye.z)));
                if (d.lengthSquared() < 1e-6f) continue;
                inverse.transform(d.normalize());
                final var fromAhead = ((float) Math.acos(Mth.clamp(d.z, -1, 1)));
                final var off = (float) Math.sqrt(d.x * d.x + d.y * d.y);
                // Unlike `blip`, the bearing is kept here. It gets multiplied away when there is
                // no sideways part anyway.
                final var bearing = fromAhead / Mth.PI;
                final var slot = f.marks++;
                f.markX[slot] = off < 1e-5f ? 0 : -d.x / off * bearing;
                f.markY[slot] = off < 1e-5f ? 0 : d.y / off * bearing;
                f.markColor[slot] = CockpitView.FIND_COLORS[quadrant];
            }
        }
        final var ease = 1 - (float) Math.exp(-4 * dt);
        // For example, a fill of 45 reads 0.45.
        final var holdT = ship.kit().holdFill() / 100f;
        CockpitView.hold = CockpitView.hold < 0 ? holdT : Mth.lerp(ease, CockpitView.hold, holdT);
        f.hold = CockpitView.hold;
        // The lock follows the aimed body, else the jump target, in space only; a gun lock lights it too.
        f.space = ship.inSpace();
        final var jump = !f.space ? null : CockpitView.aimed != null ? CockpitView.aimed : ship.jumpTarget();
        CockpitView.lock = Mth.lerp(1 - (float) Math.exp(-8 * dt), CockpitView.lock, jump != null ? 1f : CockpitSignals.gunLock() > 0.5f ? 1f : 0f);
        f.lock = CockpitView.lock;
        f.gunHeat = CockpitSignals.gunHeat();
        f.shield = CockpitSignals.shield();
        f.driver = CockpitSignals.driver();
        f.rack = CockpitSignals.rack();
        f.packs = CockpitSignals.packs();
        // The `| 1` keeps the seed non-zero for any hash, even 0, so 0 stays reserved for no body.
        f.spectrum = jump == null ? 0 : jump.id().hashCode() | 1;
        f.spectrumColor = jump == null ? 0xFFFFFF : jump.glint();
        // At most two hardpoints show, whatever the form lists.
        f.hardpoints = Math.min(2, form.extras().weapons());
        f.armed = CockpitView.armed;
        // The shutter closes while landed with the engine off.
        CockpitView.shutter = Mth.lerp(1 - (float) Math.exp(-2.5f * dt), CockpitView.shutter, ship.landed() && ship.engine() == 0 ? 1f : 0f);
        f.shutter = CockpitView.shutter;
    }
}
