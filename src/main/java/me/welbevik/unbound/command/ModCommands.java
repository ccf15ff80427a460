/*
 * Builds the gamemaster-only /unbound command tree and holds the handlers its branches call.
 * Brigadier parses and range-checks arguments before any handler runs, so handlers receive only
 * in-range values. Boss subcommands share nearestBoss to pick their target; player-bound commands
 * use getPlayerOrException, so a non-player source fails with Brigadier's own error. Each
 * handler's return value is the command result: 1 or a count on success, 0 when nothing happened.
 */
package me.welbevik.unbound.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.Guard;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.gear.GearCommand;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.meteor.MeteorShowers;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.Raiders;
import me.welbevik.unbound.space.rescue.RescueRule;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.weather.WeatherCommand;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The {@code /unbound ...} command tree, limited to gamemasters. */
public final class ModCommands {

    private ModCommands() {
    }

    /**
     * Registers the whole tree under one root literal; call once per dispatcher, since a second
     * call would merge the same nodes again.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Despite the uneven indentation, every branch below is a direct child of this root, so
        // the permission check here gates all of them. The event id argument is a quotable string,
        // which is why suggestions pass through escapeIfRequired: ids with spaces or symbols are
        // offered quoted.
        dispatcher.register(Commands.literal("unbound")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))

                // Rescue rule subcommands
                .then(RescueRule.command())

                // /unbound progress reset | complete, /unbound progress grant <key>
                .then(Commands.literal("progress")
                        .then(Commands.literal("reset").executes(c -> progress(c.getSource(), false)))
                        .then(Commands.literal("complete").executes(c -> progress(c.getSource(), true)))
                        .then(Commands.literal("grant")
                                .then(Commands.argument("key", StringArgumentType.greedyString())
                                        .executes(c -> grant(c.getSource(),
                                                StringArgumentType.getString(c, "key"))))))

                // /unbound meteor [stone]
                .then(Commands.literal("meteor")
                        .executes(c -> meteor(c.getSource()))
                        .then(Commands.literal("stone")
                                .executes(c -> meteorStone(c.getSource()))))

                // ActCommand subcommands
                .then(ActCommand.node())

                // /unbound raid [1-6] [warn]: launch raiders or warn of them
                .then(Commands.literal("raid")
                        .executes(c -> raid(c.getSource(), 2, false))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6))
                                .executes(c -> raid(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "count"), false))
                                .then(Commands.literal("warn")
                                        .executes(c -> raid(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "count"), true)))))

                        // /unbound event list | <id> | <id> stop
                        .then(Commands.literal("event")
                                .then(Commands.literal("list")
                                        .executes(c -> events(c.getSource())))
                                .then(Commands.argument("id", StringArgumentType.string())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Events.all().stream().map(WorldEvent::id).map(StringArgumentType::escapeIfRequired), b))
                                        .executes(c -> event(c.getSource(),
                                                StringArgumentType.getString(c, "id"), true))
                                        .then(Commands.literal("stop")
                                                .executes(c -> event(c.getSource(),
                                                        StringArgumentType.getString(c, "id"), false)))))

                        // Weather subcommands
                        .then(WeatherCommand.node())

                        // Gear subcommands
                        .then(GearCommand.node())

                        // /unbound rocket land [player]
                        .then(RocketCommand.node())

                        // /unbound structure restore <id> [radius] [force]
                        .then(RestoreCommand.node())

                        // /unbound climate <exposure>
                        .then(Commands.literal("climate")
                                .then(Commands.argument("exposure", FloatArgumentType.floatArg(-1, 1))
                                        .executes(c -> climate(c.getSource(),
                                                FloatArgumentType.getFloat(c, "exposure")))))

                        // /unbound acid <acidity>
                        .then(Commands.literal("acid")
                                .then(Commands.argument("acidity", FloatArgumentType.floatArg(0, 1))
                                        .executes(c -> acid(c.getSource(),
                                                FloatArgumentType.getFloat(c, "acidity")))))

                        // /unbound boss phase | attack | wake | sleep: act on the nearest boss
                        .then(Commands.literal("boss")
                                .then(Commands.literal("phase")
                                        .then(Commands.argument("phase",
                                                IntegerArgumentType.integer(1, 9))
                                                .executes(c -> bossPhase(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "phase")))))
                                .then(Commands.literal("attack")
                                        .then(Commands.argument("attack", StringArgumentType.word())
                                                .executes(c -> bossAttack(c.getSource(),
                                                        StringArgumentType.getString(c, "attack")))))
                                .then(Commands.literal("wake")
                                        .executes(c -> guard(c.getSource(), true)))
                                .then(Commands.literal("sleep")
                                        .executes(c -> guard(c.getSource(), false)))));
    }

    /**
     * Wakes or puts to sleep the {@link Guard} of the nearest boss.
     */
    private static int guard(CommandSourceStack source, boolean wake) {
        // Both "no boss nearby" and "boss without a guard" end in the same failure message.
        BossCreature boss = nearestBoss(source);
        Guard guard = boss == null ? null : boss.guard();
        if (guard == null) {
            source.sendFailure(Component.translatable("commands.unbound.boss.guard"));
            return 0;
        }
        if (wake) {
            // Wake passes the sender as the waking entity when it is a living entity; console or
            // command-block sources pass null.
            guard.wake(source.getLevel(), source.getEntity() instanceof LivingEntity living ? living : null);
        } else {
            guard.sleep(source.getLevel());
        }
        // The true flag broadcasts the feedback to other operators, as in the other success
        // messages here.
        source.sendSuccess(() -> Component.translatable("commands.unbound.boss."
                + (wake ? "wake" : "sleep")), true);
        return 1;
    }

    /**
     * Searches a 128-block cube centred on the source position (64 blocks each way), skipping
     * illusions and dead bosses, and picks the smallest squared distance; returns null when none
     * match.
     */
    private static @Nullable BossCreature nearestBoss(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return source.getLevel().getEntitiesOfClass(BossCreature.class,
                        new AABB(origin, origin).inflate(64.0), boss -> !boss.illusion() && boss.isAlive())
                .stream().min(Comparator.comparingDouble(boss -> boss.distanceToSqr(origin)))
                .orElse(null);
    }

    private static int bossPhase(CommandSourceStack source, int phase) {
        BossCreature boss = nearestBoss(source);
        if (boss == null) {
            source.sendFailure(Component.translatable("commands.unbound.boss.none"));
            return 0;
        }
        // The argument is 1-based for players (range 1 to 9) while forcePhase takes a 0-based
        // index, so "/unbound boss phase 1" calls forcePhase(0).
        boss.forcePhase(phase - 1);
        source.sendSuccess(() -> Component.translatable("commands.unbound.boss.phase", phase), true);
        return 1;
    }

    private static int bossAttack(CommandSourceStack source, String attack) {
        BossCreature boss = nearestBoss(source);
        if (boss == null) {
            source.sendFailure(Component.translatable("commands.unbound.boss.none"));
            return 0;
        }
        // The sender is the target if it is a living entity; otherwise, for example from the
        // console, the nearest player within 64 blocks of the boss is used.
        LivingEntity target = source.getEntity() instanceof LivingEntity living
                ? living : source.getLevel().getNearestPlayer(boss, 64.0);
        // A missing target and an attack name the boss rejects give the same "unknown" failure, so
        // the message does not tell which case occurred.
        if (target == null || !boss.forceAttack(attack, target)) {
            source.sendFailure(Component.translatable("commands.unbound.boss.unknown", attack));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.unbound.boss.attack", attack), true);
        return 1;
    }

    /**
     * Feedback is sent as success whether or not a meteor fell; only the result value (1 or 0)
     * tells a command block or /execute that nothing dropped.
     */
    private static int meteor(CommandSourceStack source) throws CommandSyntaxException {
        boolean dropped = MeteorShowers.fall(source.getLevel(), source.getPlayerOrException());
        source.sendSuccess(() -> Component.translatable(
                "commands.unbound.meteor." + (dropped ? "falling" : "nowhere")), true);
        return dropped ? 1 : 0;
    }

    private static int meteorStone(CommandSourceStack source) throws CommandSyntaxException {
        boolean dropped = MeteorShowers.stone(source.getLevel(), source.getPlayerOrException());
        source.sendSuccess(() -> Component.translatable(
                "commands.unbound.meteor." + (dropped ? "falling" : "nowhere")), true);
        return dropped ? 1 : 0;
    }

    /**
     * Without a count the tree calls this with size 2; explicit counts are limited to 1 to 6 by
     * the argument type.
     */
    private static int raid(CommandSourceStack source, int size, boolean warn)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The player must be riding a ShipEntity as its pilot, in space and not landed; a
        // passenger or a docked ship fails here.
        if (!(player.getVehicle() instanceof ShipEntity ship)
                || ship.pilot() != player || !ship.inSpace() || ship.landed()) {
            source.sendFailure(Component.translatable("commands.unbound.raid.no_ship"));
            return 0;
        }
        // Creative and spectator pilots cannot start raids.
        if (player.isCreative() || player.isSpectator()) {
            source.sendFailure(Component.translatable("commands.unbound.raid.creative"));
            return 0;
        }
        // No raids within range of a station.
        if (Stations.near(source.getLevel().dimension(), ship.position(), 400.0) != null) {
            source.sendFailure(Component.translatable("commands.unbound.raid.station"));
            return 0;
        }
        // The warn form only announces raiders and returns the requested size, even though nothing
        // is launched.
        if (warn) {
            Raiders.warn(player, source.getLevel(), size);
            source.sendSuccess(() -> Component.translatable("commands.unbound.raid.warned", size), true);
            return size;
        } else {
            int launched = Raiders.launch(source.getLevel(), ship, player, size, false);
            // A launch count of zero or less is reported with 6 as the message argument, the same
            // number as the highest count the argument allows.
            if (launched <= 0) {
                source.sendFailure(Component.translatable("commands.unbound.raid.full", 6));
                return 0;
            }
            source.sendSuccess(() -> Component.translatable("commands.unbound.raid.launched", launched), true);
            return launched;
        }
    }

    /**
     * One handler serves both start and stop; the flag picks EventSchedule.force or stop, and both
     * report false for an id they do not know.
     */
    private static int event(CommandSourceStack source, String id, boolean start) {
        boolean found = start
                ? EventSchedule.force(source.getLevel(), id)
                : EventSchedule.stop(source.getLevel(), id);
        if (!found) {
            source.sendFailure(Component.translatable("commands.unbound.event.unknown", id));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.unbound.event." + (start ? "started" : "stopped"), id), true);
        return 1;
    }

    /**
     * Each description line goes only to the caller (no broadcast), and the result is 1 even when
     * the schedule returns no lines.
     */
    private static int events(CommandSourceStack source) {
        for (Component line : EventSchedule.describe(source.getLevel())) {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * Exposure arrives already limited to -1..1 by the argument type; this only forwards it to
     * Climate.set for the executing player.
     */
    private static int climate(CommandSourceStack source, float exposure)
            throws CommandSyntaxException {
        Climate.set(source.getPlayerOrException(), exposure);
        source.sendSuccess(
                () -> Component.translatable("commands.unbound.climate", exposure), true);
        return 1;
    }

    /**
     * Acidity is limited to 0..1 by the argument type before it reaches Climate.setAcid.
     */
    private static int acid(CommandSourceStack source, float acidity)
            throws CommandSyntaxException {
        Climate.setAcid(source.getPlayerOrException(), acidity);
        source.sendSuccess(
                () -> Component.translatable("commands.unbound.acid", acidity), true);
        return 1;
    }

    /**
     * The key comes from a greedy argument, so it may contain spaces; only the leading and
     * trailing ones are trimmed. A newly granted key echoes "+ key" and returns 1; one the player
     * already held echoes "= key" and returns 0.
     */
    private static int grant(CommandSourceStack source, String key) throws CommandSyntaxException {
        boolean fresh = ProgressManager.grant(source.getPlayerOrException(), key.trim());
        source.sendSuccess(() -> Component.literal((fresh ? "+ " : "= ") + key.trim()), true);
        return fresh ? 1 : 0;
    }

    /**
     * The full flag chooses between completing everything (true, from "complete") and clearing
     * progress (false, from "reset"); the message key is picked the same way.
     */
    private static int progress(CommandSourceStack source, boolean full) throws CommandSyntaxException {
        ProgressManager.rewrite(source.getPlayerOrException(), full);
        source.sendSuccess(() -> Component.translatable("commands.unbound.progress."
                + (full ? "complete" : "reset")), true);
        return 1;
    }
}
