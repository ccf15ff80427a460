/*
 * Replays a server-sent batch of particle items on the client. Ring items are expanded by the
 * payload's own expand helper into events for the listener's particle handler. Dot items go to
 * that handler whole, unless they carry a positive clear radius and a player exists; then burst
 * splits them into single particles so that none spawn right at the player's eye. Nothing plays
 * unless both a connection and a loaded level exist.
 */
package me.welbevik.unbound.client;

import me.welbevik.unbound.network.ParticleBatchPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Plays {@link ParticleBatchPayload}s through the client packet listener's particle handler. */
public final class ServerParticles {
    private ServerParticles() {}

    public static void play(ParticleBatchPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener listener = mc.getConnection();
        if (listener == null || mc.level == null) return;
        for (var item : payload.items()) {
            switch (item) {
                case ParticleBatchPayload.Ring ring -> ParticleBatchPayload.expand(ring, listener::handleParticleEvent);
                case ParticleBatchPayload.Dot dot -> {
                    // A clear radius of zero or less, or no local player, falls back to the plain
                    // packet.
                    if (dot.clear() > 0f && mc.player != null) {
                        burst(listener, dot.packet(), dot.clear(), mc.player.getEyePosition(), mc.level.getRandom());
                    } else {
                        listener.handleParticleEvent(dot.packet());
                    }
                }
            }
        }
    }

    /** When the eye is near the spread, spawns the particles one by one and skips those within {@code clear} of the eye. */
    private static void burst(ClientPacketListener listener, ClientboundLevelParticlesPacket packet, float clear, Vec3 eye, RandomSource random) {
        // Per-axis box test against three times the spread plus the clear radius. Nearly all
        // Gaussian samples land within three spreads, so outside this box the packet can go
        // through whole. Example: xDist 0.5 and clear 1 means the eye must be within 2.5 blocks
        // along x.
        boolean inside = Math.abs(eye.x - packet.x()) < Math.abs(packet.xDist()) * 3.0 + clear
                && Math.abs(eye.y - packet.y()) < Math.abs(packet.yDist()) * 3.0 + clear
                && Math.abs(eye.z - packet.z()) < Math.abs(packet.zDist()) * 3.0 + clear;
        // With a count of zero or less, the loop below would spawn nothing, so the packet is
        // passed through unchanged instead.
        if (!inside || packet.count() <= 0) {
            listener.handleParticleEvent(packet);
            return;
        }
        for (int i = 0; i < packet.count(); i++) {
            // Each particle redraws its own Gaussian offset per axis, reproducing the packet's
            // spread by hand.
            double x = packet.x() + random.nextGaussian() * packet.xDist();
            double y = packet.y() + random.nextGaussian() * packet.yDist();
            double z = packet.z() + random.nextGaussian() * packet.zDist();
            // Compared squared to avoid a square root.
            if (eye.distanceToSqr(x, y, z) < clear * clear) continue;
            // Rebuilt with zero spread and a count of one so the handler spawns exactly at the
            // sampled point, while speeds, flags and randomization type carry over.
            listener.handleParticleEvent(new ClientboundLevelParticlesPacket(packet.particle(), packet.overrideLimiter(), packet.alwaysShow(),
                    x, y, z, 0f, 0f, 0f, packet.xMaxSpeed(), packet.yMaxSpeed(), packet.zMaxSpeed(), 1, packet.randomizationType()));
        }
    }
}
