/*
 * Client-side guidance for the three kinds of land on the deep road. There are three entry points.
 * draw adds HUD hints through ShipHints, tick spawns particles and plays a sound, and pull bends
 * the ship's velocity. Each one checks the DeepLand subtype and hands off to a private routine for
 * a buried world, an iron ocean or a core quarry. Progress keys read from ClientProgress decide
 * which guidance stage is shown. Static fields carry state from one call to the next: the last sea
 * reading with its ship for the ocean kick, and the last open state of the quarry shaft for its
 * transition sound.
 */
package me.welbevik.unbound.client.space.far;

import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.BuriedWorld;
import me.welbevik.unbound.space.far.deep.CoreQuarry;
import me.welbevik.unbound.space.far.deep.DeepField;
import me.welbevik.unbound.space.far.deep.DeepLand;
import me.welbevik.unbound.space.far.deep.IronOcean;
import me.welbevik.unbound.space.focus.Focus;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class DeepLandsClient {

    private DeepLandsClient() {
    }

    /**
     * Prefixes the key with "place." and resolves it through the deep road's own text lookup,
     * passing the format arguments through.
     */
    private static Component text(String key, Object... args) {
        return FarRoads.DEEP.text("place." + key, args);
    }

    /**
     * Reduces the horizontal offset to one of four arrows relative to where the ship faces.
     * forward is the dot product with the look vector and side is the cross product, both in x and
     * z only. For example, looking along +x at a target offset (0, 0, 5) gives forward 0 and side
     * 5, so the result is "→". Ties go to the side branch, so a zero offset returns "←".
     */
    static String bearing(ShipEntity you, Vec3 at) {
        Vec3 delta = at.subtract(you.position());
        Vec3 look = you.getLookAngle();
        double forward = delta.x * look.x + delta.z * look.z;
        double side = delta.z * look.x - delta.x * look.z;
        return Math.abs(forward) > Math.abs(side)
                ? forward > 0 ? "↑" : "↓"
                : side > 0 ? "→" : "←";
    }

    // Guidance hints for the land the ship is in
    public static void draw(ClientLevel level, ShipEntity you, DeepLand land, Vec3 origin, boolean warned) {
        // Only these three land types produce hints; any other DeepLand adds nothing.
        if (land instanceof BuriedWorld world) {
            buried(you, world, origin, warned);
        } else if (land instanceof IronOcean ocean) {
            ocean(you, ocean, origin, warned);
        } else if (land instanceof CoreQuarry quarry) {
            quarry(level, you, quarry, origin, warned);
        }
    }

    // Particles and sound cues for the land the ship is in.
    public static void tick(ClientLevel level, DeepLand land, Vec3 origin) {
        // Buried-world effects run only on even game ticks. On odd ticks the chain moves on to the
        // other type checks instead.
        if (land instanceof BuriedWorld world && level.getGameTime() % 2 == 0) {
            buriedFx(level, world, origin);
        } else if (land instanceof IronOcean ocean) {
            oceanFx(level, ocean, origin);
        } else if (land instanceof CoreQuarry quarry) {
            quarryFx(level, quarry, origin);
        }
    }

    /**
     * Leaves velocity untouched outside a deep-road place or while the ship is jumping, so jumps
     * are never steered by land effects.
     */
    public static Vec3 pull(ShipEntity you, Vec3 velocity, double force) {
        FarPlace place = FarPlaces.at(you.level(), you.position());
        if (place == null || place.road() != FarRoads.DEEP || you.jumping()) {
            return velocity;
        }
        DeepLand land = DeepField.of(place).land();
        if (land instanceof BuriedWorld world) {
            // Only the first plume within 23 horizontal blocks lifts the ship, and the early
            // return skips every later check. The lift falls off linearly: at 11.5 blocks, falloff
            // is 0.5 and the added upward speed is force * 0.9.
            for (Vec3 vent : world.plumes()) {
                double horizontal = Math.hypot(you.getX() - vent.x, you.getZ() - vent.z);
                if (horizontal < 23.0) {
                    double falloff = 1.0 - horizontal / 23.0;
                    return velocity.add(0, force * 1.8 * falloff, 0);
                }
            }
        }
        if (land instanceof IronOcean ocean) {
            return oceanPull(you, ocean, velocity, force);
        }
        if (land instanceof CoreQuarry quarry) {
            return quarryPull(you, quarry, velocity, force);
        }
        return velocity;
    }

    /**
     * Opaque ARGB hint colours. Several hints pass them through Ui.alpha with a fraction below
     * one.
     */
    private static final int LILAC = 0xFFD0A8FF;
    private static final int AMBER = 0xFFFFC060;
    private static final int DANGER = 0xFFFF8060;
    private static final int COLD = 0xFFB8D8F0;
    private static final int FIELD = 0xFF9CFFE0;

    /**
     * Hazard hints use low priority values (6–8) and guidance hints use 30–36.
     */
    private static void buried(ShipEntity you, BuriedWorld world, Vec3 origin, boolean warned) {
        // Plume distance is measured from the ship's side, not its centre, so it can go negative;
        // the displayed value is clamped at zero.
        double rim = you.getBbWidth() / 2.0;
        for (Vec3 vent : world.plumes()) {
            double distance = Math.hypot(origin.x - vent.x, origin.z - vent.z) - rim;
            // Reports only the first vent in list order that is under 45 blocks. Under 15 it
            // switches to the hot text, drawn in DANGER once warned and AMBER otherwise.
            if (distance < 45.0) {
                boolean hot = distance < 15;
                ShipHints.add(8, text(hot ? "buried.hint.plume_hot" : "buried.hint.plume", Math.max(0, (int) Math.round(distance))),
                        hot ? (warned ? DANGER : AMBER) : Ui.alpha(AMBER, 0.85f));
                break;
            }
        }
        Progress progress = ClientProgress.get();
        Vec3[] sites = world.sites();
        // Core progress keys are 1-based: site index 0 maps to "core1". The first unfinished site
        // is the only one reported, and the return keeps the hollow hint hidden until every core
        // is done.
        for (int i = 0; i < sites.length; i++) {
            if (progress.has("underdeep/buried_world/core" + (i + 1))) {
                continue;
            }
            int distance = (int) Math.round(sites[i].distanceTo(origin));
            // Within 36 blocks the hint names the beam key binding instead of giving a distance
            // and bearing.
            if (distance < 36) {
                ShipHints.add(30, text("buried.hint.core_near", i + 1, sites.length, ModKeys.name(ModKeys.SHIP_BEAM)), LILAC);
            } else {
                ShipHints.add(30, text("buried.hint.core", i + 1, sites.length, distance, bearing(you, sites[i])), Ui.alpha(LILAC, 0.9f));
            }
            return;
        }
        // This horizontal distance is taken to the point x = center.x, z = 0; the centre's z is
        // not used.
        double horizontal = Math.hypot(origin.x - world.place().center().x, origin.z);
        if (!progress.has("underdeep/buried_world/hollow")) {
            // The hollow hint counts down to a 250-block radius. At horizontal 400 it shows 150,
            // and it shows 0 once inside.
            ShipHints.add(32, text("buried.hint.hollow", (int) Math.round(Math.max(0.0, horizontal - 250.0)),
                    bearing(you, world.hollow())), COLD);
        } else if (horizontal < 250.0) {
            ShipHints.add(34, text("buried.hint.cold"), Ui.alpha(COLD, 0.8f));
        }
    }

    private static void buriedFx(ClientLevel level, BuriedWorld world, Vec3 origin) {
        RandomSource random = level.getRandom();
        Progress progress = ClientProgress.get();

        // Markers are drawn only for the first unfinished site in array order that is within 320
        // blocks, and the break stops after it.
        Vec3[] sites = world.sites();
        for (int i = 0; i < sites.length; i++) {
            double distance = sites[i].distanceTo(origin);
            if (distance > 320 || progress.has("underdeep/buried_world/core" + (i + 1))) {
                continue;
            }
            // Mote size grows with distance so far markers stay visible. At 60 blocks the scale is
            // 6, clamped to between 3 and 12.
            float scale = (float) Mth.clamp(distance / 10.0, 3, 12);
            // Every 8 ticks a ring rises through six steps at heights 9, 16, … 44 above the site,
            // then cycles back.
            if (level.getGameTime() % 8 == 0) {
                double step = (level.getGameTime() / 8) % 6;
                level.addParticle(new BossParticle(BossParticle.Kind.RING, 0xFFD070, (float) Mth.clamp(distance / 12.0, 3, 10)),
                        sites[i].x, sites[i].y + 9 + step * 7, sites[i].z, 0, 0, 0);
            }
            // Eight upward motes form a thin column per call, with the first one drawn in the
            // paler colour.
            for (int j = 0; j < 8; j++) {
                double height = 4 + random.nextDouble() * 44;
                level.addParticle(new BossParticle(BossParticle.Kind.MOTE, j == 0 ? 0xFFF4C0 : 0xFFD070, scale),
                        sites[i].x + (random.nextDouble() - 0.5) * 0.8,
                        sites[i].y + height,
                        sites[i].z + (random.nextDouble() - 0.5) * 0.8, 0, 0.12, 0);
            }
            if (level.getGameTime() % 30 == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.RING, 0xE0B0FF, (float) Mth.clamp(distance / 8.0, 5, 16)),
                        sites[i].x, sites[i].y + 4.5, sites[i].z, 0, 0, 0);
            }
            break;
        }

        // Ember columns appear at the first plume within 200 blocks. The base count is 10 within
        // 80 blocks and 5 beyond, scaled by Quality.particles.
        for (Vec3 vent : world.plumes()) {
            double distance = Math.hypot(origin.x - vent.x, origin.z - vent.z);
            if (distance > 200) {
                continue;
            }
            int n = Quality.particles(distance < 80 ? 10 : 5);
            for (int i = 0; i < n; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double radial = random.nextDouble() * 11.0;
                // Particles start from 40 below the ship, but never below y = -100, and spread
                // over 90 blocks of height.
                double height = Math.max(-100, origin.y - 40) + random.nextDouble() * 90;
                level.addParticle(new BossParticle(random.nextInt(4) == 0 ? BossParticle.Kind.GLEAM : BossParticle.Kind.EMBER,
                        random.nextBoolean() ? 0xFFC070 : 0xFFF0D0, 1.4f + random.nextFloat() * 1.2f),
                        vent.x + Math.cos(angle) * radial, height, vent.z + Math.sin(angle) * radial,
                        0, 0.5 + random.nextDouble() * 0.5, 0);
            }
            break;
        }

        // Frost and ash drift down around the ship inside 280 blocks of the same point used by the
        // hollow hint.
        if (Math.hypot(origin.x - world.place().center().x, origin.z) < 280.0) {
            int n = Quality.particles(4);
            for (int i = 0; i < n; i++) {
                level.addParticle(new BossParticle(random.nextInt(5) == 0 ? BossParticle.Kind.FROST : BossParticle.Kind.ASH, 0xC8D0E0, 1.6f),
                        origin.x + (random.nextDouble() - 0.5) * 36,
                        origin.y + (random.nextDouble() - 0.3) * 20,
                        origin.z + (random.nextDouble() - 0.5) * 36, 0, -0.01, 0);
            }
        }
    }

    /**
     * seenSea holds the last "sea" reading and seaShip the ship it belongs to. Together they
     * detect a change in sea contact between calls.
     */
    private static float seenSea;
    private static ShipEntity seaShip;

    private static final int STEEL = 0xFFD8E4F4;
    private static final int WINDOW = 0xFF8CE8FF;

    private static Vec3 oceanPull(ShipEntity you, IronOcean ocean, Vec3 velocity, double force) {
        float surface = FarClient.place("sea");
        // On a new ship, the current reading becomes the baseline, so that first call never
        // triggers the kick.
        if (you != seaShip) {
            seaShip = you;
            seenSea = surface;
        }
        // A change in sea contact damps horizontal speed and kicks the ship upward
        if (surface != seenSea) {
            seenSea = surface;
            // The vertical speed is set to 1.1, not added to, so any downward speed is discarded.
            velocity = new Vec3(velocity.x * 0.5, 1.1, velocity.z * 0.5);
        }

        // Snow weight rises with the square of the snow reading, capped at 1. At snow 0.5 the
        // extra downward speed is force * 0.1375.
        float snow = Math.min(1f, FarClient.place("snow"));
        if (snow > 0.05f) {
            velocity = velocity.add(0, -force * 0.55 * snow * snow, 0);
        }

        IronOcean.Column column = ocean.nearest(you.getX(), you.getZ());
        double dx = you.getX() - column.base().x;
        double dz = you.getZ() - column.base().z;
        double distance = Math.hypot(dx, dz);
        // Pull applies within 110 blocks. The 0.5 lower bound keeps the division by distance away
        // from zero.
        if (distance < 110.0 && distance > 0.5) {
            double strength = 1.0 - distance / 110.0;
            // Strength is quadratic in nearness. At 55 blocks, strength is 0.5 and push is force *
            // 0.75.
            double push = force * 3.0 * strength * strength;
            double lift = distance < column.radius() ? force * 2.2 : 0.0;
            // (-dz, dx)/distance is the tangent around the column, giving the swirl. The -(dx,
            // dz)/distance term at 0.55 of the push draws the ship inward. Extra lift applies only
            // inside the column's radius.
            velocity = velocity.add(-dz / distance * push - dx / distance * push * 0.55,
                    lift, dx / distance * push - dz / distance * push * 0.55);
        }
        return velocity;
    }

    private static void ocean(ShipEntity you, IronOcean ocean, Vec3 origin, boolean warned) {
        // Height above y = -120. The hint appears under 22 blocks and turns to the warning colour
        // under 9.
        double depth = you.getY() - (-120.0);
        if (depth < 22) {
            ShipHints.add(6, text("ocean.hint.sea", Math.max(0, (int) Math.round(depth))),
                    depth < 9 ? (warned ? DANGER : AMBER) : Ui.alpha(AMBER, 0.9f));
        }
        float snow = FarClient.place("snow");
        // Heavy snow (0.8 and above) is shown as a hazard, with the percentage capped at 100.
        // Moderate snow (0.2 and above) is shown as a guidance line.
        if (snow >= 0.8f) {
            ShipHints.add(7, text("ocean.hint.snow_heavy", Math.round(Math.min(1f, snow) * 100)), warned ? DANGER : AMBER);
        } else if (snow >= 0.2f) {
            ShipHints.add(31, text("ocean.hint.snow", Math.round(snow * 100)), Ui.alpha(AMBER, 0.9f));
        }

        IronOcean.Column column = ocean.nearest(origin.x, origin.z);
        double toColum = Math.hypot(origin.x - column.base().x, origin.z - column.base().z);
        float turns = FarClient.place("coil");
        float lap = FarClient.place2("coil");
        // Branch order matters. Being close to the column wins first, then a negative lap within
        // 120 blocks, then the 30–120 winding band, then approach within 280 blocks. The far
        // "find" hint shows only until coil progress is recorded.
        if (toColum < column.radius() + 10) {
            ShipHints.add(8, text("ocean.hint.column_hot", (int) Math.round(toColum)), warned ? DANGER : AMBER);
        } else if (lap < 0 && toColum <= 120.0) {
            ShipHints.add(30, text("ocean.hint.wound"), Ui.alpha(FIELD, 0.85f));
        } else if (toColum >= 30.0 && toColum <= 120.0) {
            // Locale.ROOT keeps the decimal point fixed regardless of the player's locale. The 3
            // is passed as the target turn count.
            ShipHints.add(30, text("ocean.hint.winding", String.format(Locale.ROOT, "%.1f", turns), 3), FIELD);
        } else if (toColum < 280.0) {
            ShipHints.add(30, text("ocean.hint.wind", (int) Math.round(toColum), bearing(you, column.base()), 3), Ui.alpha(FIELD, 0.9f));
        } else if (!ClientProgress.get().has("underdeep/iron_ocean/coil")) {
            ShipHints.add(33, text("ocean.hint.find", (int) Math.round(toColum), bearing(you, column.base())), Ui.alpha(FIELD, 0.8f));
        }
    }

    private static void oceanFx(ClientLevel level, IronOcean ocean, Vec3 origin) {
        RandomSource random = level.getRandom();

        // Falling frost and gleam fill a ring 6–40 blocks around the ship.
        int n = Quality.particles(3);
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radial = 6 + random.nextDouble() * 34;
            level.addParticle(new BossParticle(random.nextInt(3) == 0 ? BossParticle.Kind.GLEAM : BossParticle.Kind.FROST,
                    random.nextBoolean() ? 0xFFF0D8 : 0xFFD8A0, 1.2f + random.nextFloat()),
                    origin.x + Math.cos(angle) * radial,
                    origin.y + 4 + random.nextDouble() * 22,
                    origin.z + Math.sin(angle) * radial, 0, -0.12 - random.nextDouble() * 0.08, 0);
        }

        IronOcean.Column column = ocean.nearest(origin.x, origin.z);
        double toColum = Math.hypot(origin.x - column.base().x, origin.z - column.base().z);
        if (toColum < 240.0) {
            long time = level.getGameTime();
            // The swirl around the nearest column is denser within 110 blocks. Each particle's
            // angle advances 0.05 radians per tick, and its velocity is tangent to the circle, so
            // the cloud appears to rotate.
            int cloud = Quality.particles(toColum < 110.0 ? 9 : 4);
            for (int i = 0; i < cloud; i++) {
                double height = random.nextDouble();
                double yaw = time * 0.05 + random.nextDouble() * Math.PI * 2;
                double swirl = column.radius() * (0.75 + 0.3 * random.nextDouble());
                level.addParticle(new BossParticle(random.nextInt(3) == 0 ? BossParticle.Kind.MOLTEN_GLINT : BossParticle.Kind.EMBER,
                        random.nextBoolean() ? 0xFFE0A0 : 0xFFB060, 2f + random.nextFloat() * 2f),
                        column.base().x + Math.cos(yaw) * swirl,
                        Math.max(-120.0, origin.y - 50) + height * 110,
                        column.base().z + Math.sin(yaw) * swirl,
                        -Math.sin(yaw) * 0.5, 0.35, Math.cos(yaw) * 0.5);
            }
            // Quality.particle decides per call whether a molten drop spawns, just above the sea
            // floor ring outside the column.
            if (Quality.particle(random)) {
                double angle = random.nextDouble() * Math.PI * 2;
                double radial = column.radius() * (1 + random.nextDouble() * 0.8);
                level.addParticle(new BossParticle(BossParticle.Kind.MOLTEN_DROP, 0xFFD080, 2.2f),
                        column.base().x + Math.cos(angle) * radial, -118.8,
                        column.base().z + Math.sin(angle) * radial,
                        Math.cos(angle) * 0.15, 0.4 + random.nextDouble() * 0.3, Math.sin(angle) * 0.15);
            }
        }

        float turns = FarClient.place("coil");
        float lap = FarClient.place2("coil");
        // The coil trail is drawn only with positive turns and lap, on even ticks.
        if (turns > 0 && lap > 0 && level.getGameTime() % 2 == 0) {
            // Lap is treated as a 1-based index into the column list. Out-of-range values draw
            // nothing.
            int index = Math.round(lap) - 1;
            if (index >= 0 && index < ocean.columns().size()) {
                IronOcean.Column arm = ocean.columns().get(index);
                double distance = Math.hypot(origin.x - arm.base().x, origin.z - arm.base().z);
                double toward = Math.atan2(origin.z - arm.base().z, origin.x - arm.base().x);
                for (int i = 0; i < 10; i++) {
                    // The arc trails behind the ship's angle around the arm and covers min(1,
                    // turns / 3) of a full circle. At 1.5 turns it spans half a circle, and it
                    // closes at 3 turns.
                    double sweep = toward - random.nextDouble() * Math.min(1.0, turns / 3f) * Math.PI * 2;
                    level.addParticle(new BossParticle(BossParticle.Kind.MOTE, i % 3 == 0 ? 0xE0D0FF : 0x9CFFE0,
                            (float) Mth.clamp(distance / 14.0, 3, 8)),
                            arm.base().x + Math.cos(sweep) * distance,
                            origin.y - 3 + random.nextDouble() * 2,
                            arm.base().z + Math.sin(sweep) * distance, 0, 0.02, 0);
                }
            }
        }
    }

    /**
     * Last shaft state seen by quarryFx: 1 for open, 0 for shut, and -1 before the first call, so
     * no sound plays on entry.
     */
    private static int quarryOpen = -1;

    /**
     * Rounds ticks up to whole seconds with a floor of 1. For example, 21 ticks gives 2, and 0
     * gives 1.
     */
    private static int seconds(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    private static Vec3 quarryPull(ShipEntity you, CoreQuarry quarry, Vec3 velocity, double force) {

        // x is measured from the shaft, but z is measured from z = 0.
        double dx = you.getX() - quarry.shaft().x;
        double dz = you.getZ();
        double distance = Math.hypot(dx, dz);
        // Shear pushes along x only, scaled by the quarry's shear at this distance and game time.
        velocity = velocity.add(force * CoreQuarry.shear(distance, you.level().getGameTime()), 0, 0);
        // Past 580 blocks, the outward radial part of the velocity is cancelled, ramping up to
        // full at 640. At 610 the amount is 0.5, so half the outward speed is removed, while
        // inward motion is never touched.
        if (distance > 580.0) {
            double amount = Math.min(1.0, (distance - 580.0) / 60.0);
            double outward = (velocity.x * dx + velocity.z * dz) / distance;
            if (outward > 0) {
                velocity = velocity.add(-dx / distance * outward * amount, 0, -dz / distance * outward * amount);
            }
        }
        return velocity;
    }

    private static void quarry(ClientLevel level, ShipEntity you, CoreQuarry quarry, Vec3 origin, boolean warned) {
        long time = level.getGameTime();
        Vec3 shaft = quarry.shaft();
        double from = Math.hypot(origin.x - shaft.x, origin.z - shaft.z);
        boolean open = CoreQuarry.open(time);
        // Inside means within 18 blocks of the shaft axis and below y = 12.
        boolean inside = from < 18.0 && you.getY() < 12.0;
        Progress progress = ClientProgress.get();

        if (inside) {
            if (open) {
                int closing = CoreQuarry.openLeft(time);
                // The closing countdown turns to the warning colour under 8 seconds (160 ticks).
                ShipHints.add(6, text("quarry.hint.shaft_in", seconds(closing)), closing < 8 * 20 ? (warned ? DANGER : AMBER) : WINDOW);
            } else {
                ShipHints.add(6, text("quarry.hint.shaft_shut"), warned ? DANGER : AMBER);
            }
        } else {
            double shear = CoreQuarry.shear(from, time);
            if (Math.abs(shear) > 0.2) {
                ShipHints.add(8, text("quarry.hint.shear"), from < 40 ? (warned ? DANGER : AMBER) : Ui.alpha(AMBER, 0.9f));
            }
        }
        // The edge warning starts at 560 blocks, 20 before pull begins holding the ship back.
        if (from > 560.0) {
            ShipHints.add(7, text("quarry.hint.edge"), warned ? DANGER : AMBER);
        }

        // 0.866 is cos 30°, so along means facing within about 30 degrees of the z axis.
        boolean along = Math.abs(you.getLookAngle().z) >= 0.866;
        // Until the iron key is set, only iron guidance and the passed note are shown, and the
        // return hides all shaft hints.
        if (!progress.has("underdeep/core_quarry/iron")) {
            ShipHints.add(30, text(along ? "quarry.hint.iron_along" : "quarry.hint.iron", ModKeys.name(ModKeys.SHIP_BEAM)),
                    along ? STEEL : Ui.alpha(STEEL, 0.9f));
            if (!inside && !open && progress.has("underdeep/core_quarry/shaft") && progress.has(Focus.dockKey("fire"))) {
                ShipHints.add(34, text("quarry.hint.passed"), Ui.alpha(WINDOW, 0.8f));
            }
            return;
        }
        if (inside) {
            return;
        }
        int distance = (int) Math.round(from);
        String way = bearing(you, new Vec3(shaft.x, you.getY(), shaft.z));
        // Shaft guidance shows the remaining open time while open. Before the shaft key is set it
        // shows the wait until the next opening. After that it shows passed or sealed, depending
        // on the fire dock key.
        if (open) {
            ShipHints.add(31, text("quarry.hint.shaft_open", seconds(CoreQuarry.openLeft(time)), distance, way),
                    warned ? WINDOW : Ui.alpha(WINDOW, 0.85f));
        } else if (!progress.has("underdeep/core_quarry/shaft")) {
            ShipHints.add(31, text("quarry.hint.shaft_wait", distance, way, seconds(CoreQuarry.untilOpen(time))),
                    Ui.alpha(WINDOW, 0.9f));
        } else {
            ShipHints.add(34, text(progress.has(Focus.dockKey("fire")) ? "quarry.hint.passed" : "quarry.hint.sealed"),
                    Ui.alpha(WINDOW, 0.8f));
        }
        if (along) {
            ShipHints.add(36, text("quarry.hint.axis"), Ui.alpha(STEEL, 0.8f));
        }
    }

    private static void quarryFx(ClientLevel level, CoreQuarry quarry, Vec3 origin) {
        RandomSource random = level.getRandom();
        long time = level.getGameTime();
        Vec3 shaft = quarry.shaft();
        double from = Math.hypot(origin.x - shaft.x, origin.z - shaft.z);
        boolean open = CoreQuarry.open(time);

        if (from < 220.0) {
            boolean inside = from < 19.0;
            // The particle count steps down with distance: 16 inside 19 blocks, 8 within 60, and 4
            // otherwise, all scaled by Quality.particles.
            int n = Quality.particles(inside ? 16 : (from < 60 ? 8 : 4));
            for (int i = 0; i < n; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Inside the shaft, the radius spans 3 to 14.25; outside it spans 0 to 12.
                double radial = inside ? 3.0 + random.nextDouble() * 0.75 * 15.0
                        : random.nextDouble() * 15.0 * 0.8;
                double height = Math.max(-140.0, origin.y - 60) + random.nextDouble() * 130.0;
                // Pale colours mark an open shaft and warm colours a shut one.
                int colour = open ? (random.nextBoolean() ? 0xD8F4FF : 0xFFF4D0) : (random.nextBoolean() ? 0xFFE0A0 : 0xFFC870);
                level.addParticle(new BossParticle(random.nextInt(4) == 0 ? BossParticle.Kind.GLEAM : BossParticle.Kind.MOTE,
                        colour, 1.6f + random.nextFloat() * 1.4f),
                        shaft.x + Math.cos(angle) * radial, height, shaft.z + Math.sin(angle) * radial,
                        0, 0.5 + random.nextDouble() * 0.5, 0);
            }

            // Every 40 ticks, two rings mark the shaft bottom, but only once the fire dock key is
            // held.
            if (time % 40 == 0 && ClientProgress.get().has(Focus.dockKey("fire"))) {
                level.addParticle(new BossParticle(BossParticle.Kind.RING, 0xFFE8B0, 9.0f),
                        shaft.x, -138.5, shaft.z, 0, 0, 0);
                level.addParticle(new BossParticle(BossParticle.Kind.RING, 0x70D8FF, 14.0f),
                        shaft.x, -136.5, shaft.z, 0, 0, 0);
            }

            // Every 30 ticks, a ring at the shaft mouth shows the state: larger and pale when
            // open, warm when shut.
            if (time % 30 == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.RING, open ? 0x8CE8FF : 0xFF9050,
                        open ? 17.0f : 15.0f),
                        shaft.x, 16.5, shaft.z, 0, 0, 0);
            }
        }

        double drift = CoreQuarry.drift(time);
        // Sparks drift along x at the quarry's drift speed only when the drift is above 0.3 in
        // magnitude.
        if (Math.abs(drift) > 0.3) {
            int n = Quality.particles(3);
            for (int i = 0; i < n; i++) {
                level.addParticle(new BossParticle(BossParticle.Kind.SPARK, random.nextBoolean() ? 0xD8E4FF : 0xFFE8C0, 1.2f),
                        origin.x + (random.nextDouble() - 0.5) * 44,
                        origin.y + (random.nextDouble() - 0.3) * 18,
                        origin.z + (random.nextDouble() - 0.5) * 44, drift * 0.9, 0, 0);
            }
        }

        int now = open ? 1 : 0;
        // The sound plays only on an open or shut transition within 320 blocks.
        if (quarryOpen >= 0 && quarryOpen != now && from < 320) {
            level.playLocalSound(origin.x, origin.y, origin.z,
                    open ? ModSounds.layer(SoundEvents.BEACON_ACTIVATE) : ModSounds.layer(SoundEvents.BEACON_DEACTIVATE),
                    SoundSource.AMBIENT, 1.6f, open ? 0.6f : 0.45f, false);
        }
        // Updated on every call, even when far away, so a transition missed out of range is not
        // replayed later.
        quarryOpen = now;
    }
}
