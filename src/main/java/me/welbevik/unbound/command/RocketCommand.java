/*
 * Provides `rocket land`, which chooses a rocket, lands it through `Flight.land` and reports the
 * result. If the subject is riding a rocket, that one is used; otherwise `nearest` searches every
 * loaded level for a rocket `flying` accepts. The names of player passengers are collected before
 * the landing call. The world name comes from `Worlds` when the dimension is known there, and from
 * the raw dimension id otherwise.
 */
package me.welbevik.unbound.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.rocket.Flight;
import me.welbevik.unbound.rocket.FlightPath;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code rocket land [player]} lands the rocket the source (or the named player) rides;
 * failing that, the nearest flying rocket, preferring those in the subject's world. The
 * response names the world, the rocket's base and the players who were riding it.
 */
public final class RocketCommand {
    /**
     * Prefix for this command's translation keys.
     */
    private static final String KEY = "commands.unbound.rocket.";

    private RocketCommand() {}

    /**
     * Without an argument the subject is the source's entity, which is null when the command comes
     * from a non-entity source such as the console.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("rocket")
                .then(Commands.literal("land")
                        .executes(c -> land(c, c.getSource().getEntity()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> land(c, EntityArgument.getPlayer(c, "player")))));
    }

    private static int land(CommandContext<CommandSourceStack> c, @Nullable Entity subject)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        // Without a subject, nothing can be ridden, so the search skips straight to the nearest
        // rocket.
        RocketEntity rocket = subject == null ? null : Flight.rocketOf(subject);
        // Fallback: the nearest flying rocket.
        if (rocket == null) rocket = nearest(source, subject == null ? source.getPosition() : subject.position(),
                subject == null ? source.getLevel() : subject.level());
        if (rocket == null) {
            source.sendFailure(Component.translatable(KEY + "none"));
            return 0;
        }

        // Collected before `Flight.land` is called, so the report names whoever was riding when
        // the command ran.
        List<String> pilots = new ArrayList<>();
        for (Entity passenger : rocket.getPassengers()) {
            if (passenger instanceof ServerPlayer player) pilots.add(player.getScoreboardName());
        }

        // A null result means the landing did not happen and nothing is reported as landed.
        RocketEntity landed = Flight.land(rocket);
        if (landed == null) {
            source.sendFailure(Component.translatable(KEY + "failed"));
            return 0;
        }

        World world = Worlds.of(landed.level().dimension());
        // Dimensions unknown to `Worlds` are shown by their identifier rather than a translated
        // title.
        Component where = world == null
                ? Component.literal(landed.level().dimension().identifier().toString())
                : Component.translatable(world.titleKey());
        BlockPos base = landed.base();
        Component riders = pilots.isEmpty() ? Component.translatable(KEY + "nobody")
                : Component.literal(String.join(", ", pilots));
        // Broadcast to operators as well as the source.
        source.sendSuccess(() -> Component.translatable(KEY + "landed",
                where, base.getX(), base.getY(), base.getZ(), riders), true);
        return 1;
    }

    /**
     * The flying rocket closest in horizontal distance; rockets in other worlds rank after
     * every rocket in the given one.
     */
    private static @Nullable RocketEntity nearest(CommandSourceStack source, Vec3 from, Level world) {
        RocketEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (RocketEntity rocket : level.getEntities(ModEntities.ROCKET.get(), RocketCommand::flying)) {
                // Squared horizontal distance, which is enough for comparing. Rockets in other
                // levels get MAX_VALUE / 2, so any rocket in the subject's level ranks ahead of
                // them. All other-level rockets tie, and the first one found in `getAllLevels`
                // order wins.
                double distance = level == world
                        ? Math.pow(rocket.getX() - from.x, 2) + Math.pow(rocket.getZ() - from.z, 2)
                        : Double.MAX_VALUE / 2;
                // The first rocket found is always taken; after that, only a strictly closer
                // rocket replaces it.
                if (best == null || distance < bestDistance) {
                    best = rocket;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** A rocket that is alive and in ascent, departure or arrival. */
    private static boolean flying(RocketEntity rocket) {
        // Only the ascent, departing and arriving phases count as flying; a dead rocket is
        // excluded in any phase.
        FlightPath.Phase phase = rocket.phase();
        return rocket.isAlive() && (phase == FlightPath.Phase.ASCENT
                || phase == FlightPath.Phase.DEPARTING || phase == FlightPath.Phase.ARRIVING);
    }
}
