package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.SolarStorm;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Attuned to the sky itself. Under open sky in a thundering rain, it may draw the lightning: a
 * bolt lands at a random point within {@code radius}. In the solar system, while a solar storm's
 * front passes over the player and they are neither in a shelter nor at a dock, it drifts them
 * away from the Sun. Shape: {@code {perk magnetic radius:2.5 period:600 chance:0.35 drift:0.06}}.
 */
public final class MagneticPerk implements Perk {
    @Override
    public void tick(Worn worn) {
        ServerPlayer player = worn.player();
        // Runs every 5th player tick; the drift below is scaled by 5 to match.
        if (player.tickCount % 5 != 0 || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        Params params = worn.params();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        // 20 is a multiple of 5, so this check runs once a second within the gate above.
        if (player.tickCount % 20 == 0 && level.isThundering() && level.isRainingAt(eye)
                && level.canSeeSky(eye) && worn.ready()) {
            // The period is at least 100 ticks and is spent before the roll, so a failed roll
            // still waits out the full period.
            worn.rest(Math.max(100, params.whole("period", 600)));
            if (level.getRandom().nextFloat() < params.decimal("chance", 0.35f)) {
                strike(level, player, params.number("radius", 2.5));
            }
        }
        if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) && !player.isPassenger()) {
            // null means no solar storm is active in this level.
            Long ignition = SolarStorm.start(level);
            if (ignition != null) {
                Vec3 sun = SpaceMap.SUN.center();
                double front = SolarStorm.front(level.getGameTime(), ignition);
                double distance = player.position().distanceTo(sun);
                // Only a shell 900 blocks thick just behind the front pushes: with the front at
                // 5000 from the Sun's center, players between 4100 and 5000 drift.
                if (front >= 0 && distance <= front && distance >= front - 900.0
                        && SolarStorm.shelter(player.position()) == null
                        && SolarStorm.dock(level.dimension(), player.position()) == null) {
                    // Pushed outward, away from the Sun.
                    Vec3 away = player.position().subtract(sun).normalize();
                    // drift is per tick; with drift 0.06, 0.3 is added once every 5 ticks.
                    pull(player, away.scale(params.number("drift", 0.06) * 5.0));
                    // 60 is a multiple of 5, so the warning fires every 3 seconds while pushed.
                    if (player.tickCount % 60 == 0) {
                        Notice.send(player, Notice.Kind.WARN,
                                Component.translatable("message.unbound.magnetic.storm")
                                        .withStyle(ChatFormatting.GOLD));
                        GearFx.burst(level, player.position().add(0, 1.0, 0), "spark",
                                0xFFB060, 0.9f, 6, 0.5, 0.1);
                    }
                }
            }
        }
    }

    private static void strike(ServerLevel level, ServerPlayer player, double radius) {
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        // Distance is uniform in [0, radius), so strikes fall more densely near the player than
        // per-area uniform.
        double distance = level.getRandom().nextDouble() * radius;
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        // Lands the bolt on the top motion-blocking surface of that column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        // create may return null; no bolt, no notice.
        if (bolt == null) {
            return;
        }
        // Centers the bolt in the block.
        bolt.snapTo(x + 0.5, y, z + 0.5);
        level.addFreshEntity(bolt);
        Notice.send(player, Notice.Kind.WARN, Component.translatable("message.unbound.magnetic.lightning")
                .withStyle(ChatFormatting.YELLOW));
        GearFx.sound(level, player.position(), ModSounds.of("act.perk.magnetic"), 1.0f, 0.6f);
    }

    /** Whether the player wears a magnetic perk at all. */
    public static boolean worn(ServerPlayer player) {
        return !Gear.perks(player, MagneticPerk.class).isEmpty();
    }

    /** Adds a velocity and marks it for syncing to the client. */
    public static void pull(ServerPlayer player, Vec3 delta) {
        player.setDeltaMovement(player.getDeltaMovement().add(delta));
        // Both flags are set so the client receives the added velocity.
        player.syncVelocity = true;
        player.needsSync = true;
    }
}
