package me.welbevik.unbound.client.space;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.rescue.RescueClient;
import me.welbevik.unbound.network.ShipBeamPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipBeam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/* The ship beam on the client: the pilot reports whether the beam key is held,
 * and every beaming ship gets its sounds and cutting particles here. */
public final class ShipBeamClient {
    /** What we last told the server — one packet per change. */
    private static boolean sent;

    /** Game time at which each ship's current beam started — used by {@link #fired}. */
    private static final Map<ShipEntity, Long> STARTED = new WeakHashMap<>();

    private ShipBeamClient() {
    }

    /**
     * Runs for every ship. Only the local pilot's own ship reports the key; any beaming ship gets
     * effects.
     */
    static void tick(ShipEntity ship) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer pilot = minecraft.player;

        if (pilot != null && pilot.getVehicle() == ship && ship.pilot() == pilot) {
            // Wanting the beam: key held, no screen open, the ship has a beam, and rescue is not using it.
            boolean wanting = ModKeys.SHIP_BEAM.isDown()
                    && minecraft.gui.screen() == null
                    && ship.form().extras().beamRange() > 0
                    && !RescueClient.claims(ship);

            // sent is one flag shared by all ships. A packet goes out only when wanting flips, not
            // every tick.
            if (wanting != sent) {
                sent = wanting;
                Services.NETWORK.sendToServer(new ShipBeamPayload(wanting));
            }
        }

        // Ships that are not beaming forget their start time and get no effects.
        if (!ship.kit().beaming()) {
            // Forgetting the start means the next beam counts fired from 0 again. Weak keys also
            // let unloaded ships drop out.
            STARTED.remove(ship);
            return;
        }
        long now = ship.level().getGameTime();
        // putIfAbsent keeps the first beaming tick as the start.
        STARTED.putIfAbsent(ship, now);

        Player reader = ship.pilot();
        // The trace needs a pilot, so a beaming ship without one gets no effects.
        if (reader == null) return;
        RandomSource random = ship.level().getRandom();

        // The muzzle hums every 12 ticks, whether or not anything is being cut.
        Vec3 muzzle = ShipBeam.origin(ship, 1.0f);
        // The hum plays every 12 ticks while beaming, before the hit test, so it sounds even with
        // no hit.
        if (now % 12 == 0) {
            ship.level().playLocalSound(muzzle.x, muzzle.y, muzzle.z, ModSounds.of("act.ship.beam"),
                    SoundSource.NEUTRAL, 0.6f, 1.9f, false);
        }

        BlockHitResult impact = ShipBeam.trace(ship, reader, 1.0f);
        if (impact == null) return;
        Vec3 point = impact.getLocation();

        // A grind at the hit point every 8 ticks.
        if (now % 8 == 0) {
            ship.level().playLocalSound(point.x, point.y, point.z, ModSounds.of("act.ship.beam.cut"),
                    SoundSource.NEUTRAL, 0.35f, 1.7f, false);
        }

        BlockState state = ship.level().getBlockState(impact.getBlockPos());
        // Air has no block state to break into particles.
        if (state.isAir()) return;

        /* Block particles drift from the hit point towards the muzzle. */
        Vec3 drift = muzzle.subtract(point).normalize().scale(0.12d);
        for (int i = 0; i < Quality.particles(2); i++) {
            ship.level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    point.x, point.y, point.z,
                    drift.x + (random.nextDouble() - 0.5d) * 0.2d,
                    drift.y + random.nextDouble() * 0.15d,
                    drift.z + (random.nextDouble() - 0.5d) * 0.2d);
        }
    }

    /** Ticks (plus partial tick) since this ship's beam started; 0 if it is not beaming. */
    public static float fired(ShipEntity ship, float partial) {
        Long since = STARTED.get(ship);
        // A beam started at tick 100, read at tick 105 with partial 0.5, gives 5.5.
        return since == null ? 0f : (ship.level().getGameTime() - since) + partial;
    }
}
