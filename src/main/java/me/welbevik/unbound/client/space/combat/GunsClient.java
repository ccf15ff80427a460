package me.welbevik.unbound.client.space.combat;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.SpaceZoom;
import me.welbevik.unbound.client.space.cockpit.CockpitSignals;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.ShipFirePayload;
import me.welbevik.unbound.network.ShipSalvoPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.Combat;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.comet.VoxelBody;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of ship combat: gun fire, heavy weapons, flares, hunter alerts and hit effects.
 */
public final class GunsClient {

    private GunsClient() {
    }

    /** Per-ship gun state, kept while a ship's guns are active or cooling down. */
    private static final Map<ShipEntity, Fire> FIRES = new WeakHashMap<>();

    /** One ship's gun state. */
    static final class Fire {
        /** Barrel heat, from 0 to 1. */
        float heat;
        /** Accumulated fractional shots; each whole unit fires one bolt. */
        float charge;
        /** Shots fired; also picks the next barrel. */
        int shots;
        /** Gun state from the previous tick, to catch the start of an overheat. */
        int state;
        /** Ticks since the last shot. */
        int sinceShot = 100;
        /** Ticks since the last shot hit something. */
        int sinceHit = 100;
    }

    /** Last trigger state sent to the server; only changes are sent. */
    private static boolean sent;
    /**
     * Id of the ship the last trigger state was sent for, or -1 when none.
     */
    private static int sentShip = -1;

    /** Result of the pilot's aim trace, refreshed each tick. */
    private static double aimDistance = 96.0;
    /**
     * -1 when the trace met no entity.
     */
    private static int aimEntity = -1;
    private static boolean aimSolid;

    /** Fires the guns without the attack key. */
    public static boolean forced;
    /** Fires one salvo without the use key; cleared after the tick that reads it. */
    public static boolean salvoForced;
    /** Client-side cooldowns of the heavy weapons, in ticks. */
    private static int salvoWait;
    private static int driverWait;
    private static int lanceWait;
    private static int flakWait;

    /** A flare request waiting for the next tick. */
    private static boolean flaresWanted;
    /** Requests flares without the key press. */
    public static boolean flaresForced;
    /** Flares fired so far. */
    private static int flared;

    /** The ship the local player pilots, if it carries any weapon. */
    public static @Nullable ShipEntity armed() {
        LocalPlayer me = Minecraft.getInstance().player;
        // Only the pilot counts. A ship qualifies through mounted guns or a heavy weapon that uses
        // the gun trigger.
        if (me != null && me.getVehicle() instanceof ShipEntity ship && ship.pilot() == me
                && (ShipGuns.mount(ship).count() > 0 || ShipArsenal.arms(ship).trigger())) {
            return ship;
        }
        return null;
    }

    /** Whether the piloted ship can fire right now. */
    public static boolean trigger() {
        ShipEntity ship = armed();
        return ship != null && !ship.landed() && ShipUpkeep.flies(ship);
    }

    /** Whether the salvo key can act right now. */
    public static boolean salvoKey() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && me.getVehicle() instanceof ShipEntity ship && ship.pilot() == me
                && ShipArsenal.arms(ship).torpedo() != null && !ship.landed()
                && ShipUpkeep.flies(ship);
    }

    /** Number of salvoes sent. */
    static int salvos() {
        return salvos;
    }

    /** Salvoes fired so far. */
    private static int salvos;

    /** Fires a torpedo salvo at the locked target, or warns when there are no packs or no lock. */
    private static void salvo(ShipEntity ship) {
        String warn = !ShipArsenal.packs(ship) ? "no_packs"
                : CombatTargets.target() < 0 ? "no_lock" : null;
        if (warn != null) {
            CometClient.post(Component.translatable("space.unbound.combat." + warn),
                    Component.translatable("space.unbound.combat." + warn + "_line"),
                    -34256, 3500L);
            return;
        }
        // The warnings come first. A salvo that is merely not ready, or still in its client
        // cooldown, is skipped without a warning.
        if (!ShipArsenal.torpedoReady(ship) || salvoWait > 0) return;
        Services.NETWORK.sendToServer(new ShipSalvoPayload(CombatTargets.target()));
        salvos++;
        ShipArsenal.Heavy torpedo = ShipArsenal.arms(ship).torpedo();
        Entity target = ship.level().getEntity(CombatTargets.target());
        if (torpedo != null && target != null) {
            double range = target.position().distanceTo(ship.position());
            // Flight time grows with the distance to the target.
            int lock = Mth.clamp((int) Math.ceil(range / 4.0), 14, 60);
            GunFx.torpedoes(ship, target, torpedo.salvo(), lock, ship.level().getGameTime());
            salvoWait = torpedo.reload();
            ship.level().playLocalSound(ship.getX(), ship.getY(), ship.getZ(),
                    ModSounds.of("act.ship.salvo"), SoundSource.NEUTRAL, 1.2F, 0.7F, false);
        }
    }

    /** Whether the salvo key was held last tick, so a salvo fires only on the press. */
    private static boolean used;

    /**
     * Runs once per client tick for each ship. Pilot input is handled only when the local player
     * flies this ship; gun state, heat and effects follow the server's reported state for any
     * ship.
     */
    public static void tick(ShipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        ShipGuns.Mount mount = ShipGuns.mount(ship);
        boolean piloting = me != null && me.getVehicle() == ship && ship.pilot() == me;
        // Storm effects run for every rider, but only pilots reach the weapon handling below.
        if (me != null && me.getVehicle() == ship) StormFx.tick(ship); // for every rider, not only the pilot

        if (piloting) {
            alert(ship);

            ShipArsenal.Arms arms = ShipArsenal.arms(ship);
            // These cooldowns count down only on ticks where the local player pilots a ship.
            if (salvoWait > 0) salvoWait--;
            if (driverWait > 0) driverWait--;
            // The salvo uses its own key, separate from the gun trigger.
            boolean keyed = arms.torpedo() != null && (mc.options.keyUse.isDown() && !SpaceZoom.holding() || salvoForced)
                    && mc.gui.screen() == null && !ship.landed() && ShipUpkeep.flies(ship)
                    && !ship.jumping();
            // Compared with last tick's key state, so holding the key fires one salvo, not one per
            // tick.
            if (keyed && !used) salvo(ship); // on the press, not while held
            used = keyed;
            // A forced salvo lasts a single tick.
            salvoForced = false;
            boolean held = (mount.count() > 0 || arms.trigger()) && (mc.options.keyAttack.isDown() && !SpaceZoom.holding() || forced)
                    && mc.gui.screen() == null && !ship.landed() && ShipUpkeep.flies(ship)
                    && !ship.jumping();
            if (lanceWait > 0) lanceWait--;
            if (flakWait > 0) flakWait--;
            // Lance and flak fire only on their road and with enough fuel left.
            if (held && arms.lance() != null && lanceWait <= 0
                    && ShipGuns.road("lance").equals(ship.form().road())
                    && ship.fuel() >= 1.2F * ship.form().extras().boostCost()) {
                lanceWait = arms.lance().reload();
                ShipGuns.Impact hit = ShipGuns.trace(ship.level(), ship, ShipGuns.aimFrom(ship, 1), me.getViewVector(1), arms.lance().range(),
                        ship.level().getGameTime() + 1);
                WeaponFx.lance(ship, hit.point(), colour(ship), ship.level().getGameTime(), hit.entity() != null);
                if (hit.entity() instanceof RaiderEntity raider && raider.shield() > 0) WeaponFx.bubble(raider, ship.level().getGameTime(), true);
            }
            if (held && arms.flak() != null && flakWait <= 0
                    && ShipGuns.road("flak").equals(ship.form().road())
                    && ship.fuel() >= 1.0F * ship.form().extras().boostCost()) {
                flakWait = arms.flak().reload();
                var burst = ShipGuns.fuse(ship.level(), ship, ShipGuns.aimFrom(ship, 1),
                        me.getViewVector(1), arms.flak().range(), arms.flak().radius(), ship.level().getGameTime() + 1);
                WeaponFx.flak(ship, burst, ship.level().getGameTime());
            }
            if (flaresWanted) {
                flaresWanted = false;
                flares(ship, arms);
            }
            WeaponFx.warn(ship, ship.level().getGameTime());
            // The driver needs twice the boost cost in fuel and does not fire while the guns are
            // overheated. The lance needs 1.2 times the boost cost and the flak 1.0 times.
            if (held && arms.driver() != null && driverWait <= 0 && ShipGuns.state(ship) != 2
                    && ship.fuel() >= 2.0F * ship.form().extras().boostCost()) {
                driverWait = arms.driver().reload();
                // Only the last impact of the piercing trace ends the rail. getLast throws if the
                // list is empty.
                ShipGuns.Impact shot = ShipGuns.pierce(ship.level(), ship, ShipGuns.aimFrom(ship, 1), me.getViewVector(1), arms.driver().range(), ship.level().getGameTime() + 1).getLast();
                GunFx.rail(ship, shot.point(), colour(ship), ship.level().getGameTime());
            }
            // Sends the trigger state only when it changes. It also re-sends while held when the
            // pilot is now on a different ship, so the new ship learns it is firing even though
            // the flag itself did not change.
            if (held != sent || (sentShip != ship.getId() && held)) {
                sent = held;
                sentShip = ship.getId();
                Services.NETWORK.sendToServer(new ShipFirePayload(held));
                // Warn once when there is too little fuel to fire the guns.
                float floor = 0.3F * ship.form().extras().boostCost();
                // The check runs only when the sent state changes, so the warning shows once per
                // press. A zero boost cost never warns.
                if (held && mount.count() > 0 && floor > 0 && ship.fuel() < floor) {
                    CometClient.post(Component.translatable("space.unbound.combat.dry"),
                            Component.translatable("space.unbound.combat.dry_line"), -34256, 3500L);
                }
            }
        } else if (sentShip == ship.getId()) {
            sent = false;
            sentShip = -1;
        }

        // Gun state as reported by the server.
        int state = ShipGuns.state(ship);
        Fire gun = FIRES.get(ship);
        if (gun == null) {
            // Ships that are idle and not piloted locally get no entry. Entries exist only while
            // firing, overheated, cooling, or piloted.
            if (state == 0 && !piloting) return;
            gun = new Fire();
            FIRES.put(ship, gun);
        }
        gun.sinceShot++;
        gun.sinceHit++;
        Player pilot = ship.pilot();
        if (state == 2) {
            // Venting and the reset to full heat happen only on the first tick of an overheat, not
            // on every tick of it.
            if (gun.state != 2) {
                gun.heat = 1;
                vent(ship);
            }
            // Cools by 0.025 per tick, so full heat drains in 40 ticks.
            gun.heat = Math.max(0, gun.heat - 0.025F);
        } else if (state == 1 && mount.count() > 0 && pilot != null) {
            // Heat rises by 1/60 per firing tick, so full heat takes 60 ticks of continuous fire.
            gun.heat = Math.min(1, gun.heat + 0.016666668F);
            // Each barrel adds 0.3 charge per tick. For example, 4 barrels add 1.2 per tick, which
            // fires 6 bolts every 5 ticks, with the remainder carried over.
            gun.charge += 0.3F * mount.count();
            // One bolt per whole charge; the aim is traced once per tick.
            ShipGuns.Impact aim = null;
            while (gun.charge >= 1) {
                gun.charge -= 1;
                // The trace runs lazily and at most once per tick; every bolt fired in this tick
                // shares the same impact.
                if (aim == null) {
                    aim = ShipGuns.trace(ship.level(), ship, ShipGuns.aimFrom(ship, 1), pilot.getViewVector(1), mount.range(), ship.level().getGameTime() + 1);
                }
                shot(ship, gun, mount, aim);
            }
        } else {
            // At rest: cool down, and drop the entry once cold and idle.
            gun.heat = Math.max(0, gun.heat - 0.025F);
            gun.charge = Math.min(gun.charge, 0.99F);
            // The entry is dropped only when cold, not piloted locally, and more than 40 ticks
            // past the last shot. A later shot re-creates it from a fresh Fire.
            if (gun.heat <= 0 && !piloting && gun.sinceShot > 40) {
                FIRES.remove(ship);
            }
        }
        // Stored after the branches, so the next tick can tell whether an overheat has just begun.
        gun.state = state;

        // The pilot's aim trace, for the aim line and the target lock.
        double ceiling = sight(ship, mount);
        // A ceiling of 0 means no weapon has any range, so no trace is made.
        if (piloting && ceiling > 0 && pilot != null) {
            ShipGuns.Impact aim = ShipGuns.trace(ship.level(), ship, ShipGuns.aimFrom(ship, 1), pilot.getViewVector(1), ceiling,
                    ship.level().getGameTime() + 1);
            aimDistance = aim.distance();
            // Stored as an id rather than the entity, with -1 for none.
            aimEntity = aim.entity() == null ? -1 : aim.entity().getId();
            aimSolid = aim.hit();
            CombatTargets.tick(ship, me, ceiling, aim.entity());
            // Overheated guns read above full heat.
            CockpitSignals.guns(state == 2 ? 1.5F : gun.heat, CombatTargets.lock());
        } else if (piloting) {
            // No weapon with any range: clear the aim and the lock.
            aimEntity = -1;
            aimSolid = false;
            CombatTargets.tick(ship, me, 0, null);
        }
    }

    /** The longest range of the ship's weapons. */
    public static double reach(ShipEntity ship) {
        return sight(ship, ShipGuns.mount(ship));
    }

    /** The longest range among the mounted guns and the heavy weapons. */
    static double sight(ShipEntity ship, ShipGuns.Mount mount) {
        ShipArsenal.Arms add = ShipArsenal.arms(ship);
        double big = Math.max(add.lance() == null ? 0 : add.lance().range(), add.flak() == null ? 0 : add.flak().range());
        return Math.max(Math.max(mount.count() > 0 ? mount.range() : 0, big),
                Math.max(add.driver() == null ? 0 : add.driver().range(), add.torpedo() == null ? 0 : add.torpedo().range()));
    }

    /** The flare key (swap-hands), read while piloting a flying ship that carries flares. */
    public static void flaresKey() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null || !(me.getVehicle() instanceof ShipEntity ship) || ship.pilot() != me
                || ShipArsenal.arms(ship).flares() <= 0 || ship.landed() || !ShipUpkeep.flies(ship)) {
            flaresForced = false;
            return;
        }
        while (mc.options.keySwapOffhand.consumeClick()) flaresWanted = true;
        if (flaresForced) {
            flaresForced = false;
            flaresWanted = true;
        }
    }

    /** Sends a flare launch to the server, or warns when none are left. */
    private static void flares(ShipEntity ship, ShipArsenal.Arms add) {
        // Checks the flares left aboard; the key only checks that the ship carries flares at all.
        if (ShipArsenal.flares(ship) <= 0) {
            CometClient.post(Component.translatable("space.unbound.combat.flares_empty"),
                    Component.translatable("space.unbound.combat.flares_empty_line"), -34256, 3000L);
            return;
        }
        // Target id -2 marks a flare launch on the salvo payload. Real salvoes always send a
        // target of 0 or more.
        Services.NETWORK.sendToServer(new ShipSalvoPayload(-2));
        WeaponFx.flares(ship, ship.level().getGameTime());
        flared++;
    }

    /** Flares fired so far. */
    static int flared() {
        return flared;
    }

    /** Hunter count from the last tick. */
    private static int hunted;
    /** Ticks left before the hunter warning is posted. */
    private static int pending;
    private static final String KEY = "space.unbound.combat.";

    /** Sounds an alarm when hunters appear, names them once known, and reports when the sky is clear. */
    private static void alert(ShipEntity ship) {
        int gathered = Combat.hunters(ship);
        // During a raid the count is still recorded, so the raid ending does not trigger a hunter
        // or clear alert.
        if (RaiderFx.raid()) { // a raid has its own alerts
            pending = 0;
            hunted = gathered;
            return;
        }
        // The alarm sounds only when hunters first appear, going from none to some.
        if (gathered > 0 && hunted == 0) {
            pending = 30;
            ship.level().playLocalSound(ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("ship.alarm"), SoundSource.NEUTRAL, 0.9F, 0.6F, false);
            ship.level().playLocalSound(ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("ship.alarm.low"), SoundSource.NEUTRAL, 0.5F, 1.4F, false);
        }
        if (pending > 0 && gathered > 0) {
            Entity target = CombatTargets.hunter() < 0 ? null : ship.level().getEntity(CombatTargets.hunter());
            boolean chasing = target instanceof Creature;
            // Post at once when the hunter is a known creature, otherwise when the wait runs out.
            if (chasing || --pending == 0) {
                pending = 0;
                Creature boss = chasing ? (Creature) target : null;
                String warn = boss == null ? "swarm_line"
                        : boss.kind().has(Ability.THIEF) ? "thief_line"
                        : boss.kind().has(Ability.DRAIN) ? "drain_line"
                        : boss.kind().has(Ability.LURE) ? "lure_line" : "swarm_line";
                CometClient.post(boss == null
                                ? Component.translatable("space.unbound.combat.hunters")
                                : Component.translatable("space.unbound.combat.hunters_of",
                                        Component.literal(boss.getType().getDescription().getString().toUpperCase(java.util.Locale.ROOT)), gathered),
                        Component.translatable("space.unbound.combat." + warn), Ui.RED, 5000L);
            }
        } else if (gathered == 0) {
            pending = 0;
        }
        // The all-clear is posted only when the count drops from some to none.
        if (gathered == 0 && hunted > 0) {
            CometClient.post(Component.translatable("space.unbound.combat.clear"),
                    Component.translatable("space.unbound.combat.clear_line"), -7540552, 3500L);
        }
        hunted = gathered;
    }

    /** Fires one bolt from the next barrel and plays its sounds and hit effects. */
    private static void shot(ShipEntity ship, Fire gun, ShipGuns.Mount mount, ShipGuns.Impact aim) {
        Level level = ship.level();
        // Barrels fire in turn.
        int barrel = gun.shots % mount.count();
        float bolt = mount.damage()[barrel];
        gun.shots++;
        gun.sinceShot = 0;
        int colour = colour(ship);
        GunFx.bolt(ship, barrel, mount.count(), aim.point(), aim.entity(), aim.hit(), aim.block(), bolt, colour);

        Vec3 mouth = ShipGuns.barrel(ship, barrel, mount.count(), 1);
        RandomSource rng = level.getRandom();
        // Pitch rises with damage, with a little jitter per shot.
        float pitch = 1.55F + bolt * 0.05F + (rng.nextFloat() - 0.5F) * 0.12F;
        level.playLocalSound(mouth.x, mouth.y, mouth.z, ModSounds.of("ship.gun.shot"), SoundSource.NEUTRAL, 0.55F, pitch, false);
        level.playLocalSound(mouth.x, mouth.y, mouth.z, ModSounds.of("ship.gun.ring"), SoundSource.NEUTRAL, 0.5F, pitch * 0.62F, false);

        if (!aim.hit()) return;
        gun.sinceHit = 0;
        Vec3 struck = aim.point();
        Vec3 back = ShipGuns.aimFrom(ship, 1).subtract(struck).normalize();

        int hue = colour;
        // Effects shrink when the impact is close to the camera.
        float near = (float) Mth.clamp(struck.distanceTo(Minecraft.getInstance().gameRenderer.mainCamera().position()) / 9.0, 0.22, 1);
        Entity actual = aim.entity();
        // At least one spark, whatever the quality setting and distance.
        int sparks = Math.max(1, Math.round(Quality.cues(4) * near));
        for (int i = 0; i < sparks; i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.SPARK,
                    i % 2 == 0 ? 0xFFFFFF : hue, (0.8F + rng.nextFloat() * 0.5F) * near), struck.x, struck.y, struck.z,
                    back.x * 0.25 + (rng.nextDouble() - 0.5) * 0.5, back.y * 0.25 + (rng.nextDouble() - 0.5) * 0.5,
                    back.z * 0.25 + (rng.nextDouble() - 0.5) * 0.5);
        }

        // A shielded raider flashes its shield where the bolt struck.
        if (actual instanceof RaiderEntity warded && warded.shield() > 0) WeaponFx.bubble(warded, level.getGameTime(), false);
        BlockState seen = null;
        // Raiders are voxel bodies but throw no debris; they fall through to the later branches.
        if (aim.block() || (actual instanceof VoxelBody && !(actual instanceof RaiderEntity))) {
            // Blocks and voxel bodies throw debris.
            BlockPos hit = BlockPos.containing(struck.subtract(back.scale(0.05)));
            // A voxel body hit that is not a block throws grit and makes the hit sound, but no
            // block particles.
            seen = aim.block() ? level.getBlockState(hit) : null;
            if (seen != null && !seen.isAir()) {
                for (int i = 0; i < Quality.particles(3); i++) {
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, seen), struck.x, struck.y, struck.z,
                            back.x * 0.2 + (rng.nextDouble() - 0.5) * 0.3, back.y * 0.2 + rng.nextDouble() * 0.2,
                            back.z * 0.2 + (rng.nextDouble() - 0.5) * 0.3);
                }
            }
            for (int i = 0; i < Math.max(1, Math.round(Quality.particles(4) * near)); i++) {
                level.addParticle(new BossParticle(BossParticle.Kind.GRIT, 0xB9C0C8,
                        (0.8F + rng.nextFloat() * 0.5F) * near), struck.x, struck.y, struck.z,
                        back.x * 0.22 + (rng.nextDouble() - 0.5) * 0.45, back.y * 0.22 + (rng.nextDouble() - 0.5) * 0.45,
                        back.z * 0.22 + (rng.nextDouble() - 0.5) * 0.45);
            }
            level.playLocalSound(struck.x, struck.y, struck.z, ModSounds.of("ship.gun.hit"), SoundSource.NEUTRAL, 0.9F, 1.4F, false);
        } else if (actual instanceof LivingEntity) {
            // A creature with a drift trail bleeds in the trail colour with alpha stripped.
            // Everything else uses the default colour.
            int blood = actual instanceof Creature creature && creature.kind().drift() != null
                    && creature.kind().drift().trail() != null ? creature.kind().drift().trail().color() & 0xFFFFFF : 0xC8E070;
            for (int i = 0; i < Math.max(1, Math.round(Quality.particles(5) * near)); i++) {
                level.addParticle(new BossParticle(BossParticle.Kind.DROP, i % 3 == 0 ? 0xFFFFFF : blood,
                        (0.9F + rng.nextFloat() * 0.6F) * near), struck.x, struck.y, struck.z,
                        back.x * 0.3 + (rng.nextDouble() - 0.5) * 0.4, back.y * 0.3 + (rng.nextDouble() - 0.2) * 0.4,
                        back.z * 0.3 + (rng.nextDouble() - 0.5) * 0.4);
            }
        } else if (actual != null) {
            for (int i = 0; i < Math.max(1, Math.round(Quality.particles(4) * near)); i++) {
                level.addParticle(new BossParticle(BossParticle.Kind.SCALE, 0xFF9A3A,
                        (0.8F + rng.nextFloat() * 0.4F) * near), struck.x, struck.y, struck.z,
                        back.x * 0.2 + (rng.nextDouble() - 0.5) * 0.4, back.y * 0.2 + (rng.nextDouble() - 0.5) * 0.4,
                        back.z * 0.2 + (rng.nextDouble() - 0.5) * 0.4);
            }
            level.playLocalSound(struck.x, struck.y, struck.z, ModSounds.of("ship.gun.clank"), SoundSource.NEUTRAL, 0.5F, 1.8F, false);
        }
    }

    /** Steam from every barrel when the guns overheat. */
    private static void vent(ShipEntity ship) {
        ShipGuns.Mount mount = ShipGuns.mount(ship);
        RandomSource rng = ship.level().getRandom();
        for (int i = 0; i < mount.count(); i++) {
            Vec3 mouth = ShipGuns.barrel(ship, i, mount.count(), 1);
            int steam = Quality.cues(6);
            for (int j = 0; j < steam; j++) {
                ship.level().addParticle(new BossParticle(BossParticle.Kind.STEAM, 0xFFD0B0, 1 + rng.nextFloat() * 0.6F),
                        mouth.x, mouth.y, mouth.z, (rng.nextDouble() - 0.5) * 0.12,
                        0.04 + rng.nextDouble() * 0.08, (rng.nextDouble() - 0.5) * 0.12);
            }
        }
        GunFx.vent(ship);
    }

    /** The ship's engine colour, used for its shots. */
    static int colour(ShipEntity ship) {
        // Drops the alpha byte, leaving an RGB value.
        return ship.form().engine() & 0xFFFFFF;
    }

    /** Receives a tracked ship's gun heat and whether its guns are overheated. */
    @FunctionalInterface
    interface Heat {
        void accept(ShipEntity stock, float heat, boolean jammed);
    }

    /** Passes every tracked ship's gun state to the consumer. */
    static void fires(Heat each) {
        // The consumer must not add or remove tracked ships while this loop runs. Entries may also
        // vanish once their ship is no longer referenced.
        if (FIRES.isEmpty()) return;
        for (Map.Entry<ShipEntity, Fire> e : FIRES.entrySet()) {
            each.accept(e.getKey(), e.getValue().heat, e.getValue().state == 2);
        }
    }

    /** The ship's gun state, if tracked. */
    static @Nullable Fire fire(ShipEntity ship) {
        return FIRES.get(ship);
    }

    public static float heat(ShipEntity ship) {
        Fire gun = FIRES.get(ship);
        return gun == null ? 0 : gun.heat;
    }

    public static int shots(ShipEntity ship) {
        Fire gun = FIRES.get(ship);
        return gun == null ? 0 : gun.shots;
    }

    /** Distance reached by the pilot's aim trace. */
    static double aimDistance() {
        return aimDistance;
    }

    /** Id of the entity the aim trace met, or -1. */
    static int aimEntity() {
        return aimEntity;
    }

    /** Whether the aim trace hit something. */
    static boolean aimSolid() {
        return aimSolid;
    }
}
