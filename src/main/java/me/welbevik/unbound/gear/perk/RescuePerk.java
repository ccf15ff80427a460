package me.welbevik.unbound.gear.perk;

import com.google.common.collect.MapMaker;

import java.util.Map;

import me.welbevik.unbound.gear.Gear;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * While worn, remembers the last sturdy ground the wearer stood on. If the wearer falls more than
 * {@code below} blocks (default 6) under the level floor, they are returned to that ground in the
 * same dimension, their fall is reset, and the perk rests for {@code cooldown} ticks.
 *
 * <p>Spectators and mounted wearers are ignored.
 */
public final class RescuePerk implements Perk {

    /** Where "the ground you stand on" is: dimension + the block's position. */
    private record Ground(String world, BlockPos pos) {
    }

    // weak keys: players that are gone drop out on their own
    private static final Map<ServerPlayer, Ground> LAST = new MapMaker().weakKeys().makeMap();

    @Override
    public void tick(Perk.Worn worn) {
        var player = worn.player();
        if (!(player.level() instanceof ServerLevel world) || player.isSpectator()) {
            return;
        }
        var params = worn.params();
        String dimension = world.dimension().identifier().toString();
        // Ground is sampled every 10 ticks, only when standing, not riding and not in liquid. Only
        // a sturdy top face is recorded, stored as the block the feet occupy.
        if (!player.isPassenger() && player.tickCount % 10 == 0 && player.onGround()
                && !player.isInLiquid()) {
            var below = player.blockPosition().below();
            if (world.getBlockState(below).isFaceSturdy(world, below, Direction.UP)) {
                LAST.put(player, new Ground(dimension, below.above()));
            }
        }
        // the void check: below the level floor
        if (player.isPassenger() || player.getY() > world.getMinY() - params.number("below", 6D)
                || !worn.ready()) {
            return;
        }
        var point = LAST.get(player);
        // A remembered ground from another dimension is never used, so the rescue never moves the
        // wearer across dimensions.
        if (point == null || !point.world().equals(dimension)) {
            return;   // no remembered ground in this dimension
        }
        // Rests at least 200 ticks, and 6000 by default, before the move.
        worn.rest(Math.max(200, params.whole("cooldown", 6_000)));
        var from = player.position();
        var to = Vec3.atBottomCenterOf(point.pos());
        // Velocity is cleared so the fall's momentum does not carry past the landing. The extra
        // 0.05 sets the wearer just above the block top.
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(to.x, to.y + 0.05D, to.z);
        Gear.resetFall(player);
        player.resetFallDistance();
        // the rescue cue runs from the point the wearer fell from to where they are put back
        int color = params.color("color", 0x2FD8C4);
        TimeWells.cue(world, to, StarGearCuePayload.rescue(player.getId(), from, to, color));
        GearFx.burst(world, to.add(0D, 1D, 0D), "strand", color, 1.2F, 16, 0.5D, 0.08D);
        GearFx.burst(world, to.add(0D, 0.1D, 0D), "ring", color, 2F, 1, 0D, 0D);
        GearFx.sound(world, to, ModSounds.of("act.gear.rescue"), 0.8F, 0.6F);
        // a vanilla layer under the theme sound
        GearFx.sound(world, to, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1F, 0.8F);
    }
}
