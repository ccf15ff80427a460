/*
 * Builds the Brigadier command tree rooted at the literal "act", where each leaf calls one static
 * handler in this class. Most handlers take the running player, find what the action is aimed at
 * (their ship, a nearby block found by a cube scan, or their own station), and call the same
 * game-side entry the player's own action would reach, often with a payload built on the spot. The
 * handler then reads the resulting state back and reports one line through say or sendSuccess. The
 * command's result is 1 or 0, so scripts can tell whether the reported state shows the action took
 * effect. Helpers in the second half are shared: nearest, free and occupied for finding blocks and
 * standing spots, press and menu for simulated clicks and open windows, ownStation for the station
 * commands, and place for coordinates.
 */
package me.welbevik.unbound.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.block.station.StationBoardBlock;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.network.FarActionPayload;
import me.welbevik.unbound.rocket.Flight;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarGesture;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code act ...} -- drives mechanics by command instead of by hand. Most branches pass a
 * synthetic payload to the same handler the player's own action reaches.
 */
public final class ActCommand {
    /**
     * There are only static handlers here, and the private constructor stops any instance from
     * being made.
     */
    private ActCommand() {
    }

    /**
     * Several leaves pass small integer codes instead of separate methods. tow uses 1 capture, 2
     * stop, 3 release and 0 state. order uses 0 take, 1 hand and 2 drop. emitter uses 0 deposit, 1
     * launch and -1 state only. blind uses -1 for a report with no gaze. rocks uses -1 for no
     * placing and a boolean for large. near defaults to a radius of 24 when none is given.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The jump body and far target are greedy strings, so they take the rest of the line and
        // may contain spaces. Block names, kinds, sockets and spots are single words, so they stop
        // at the first space.
        return Commands.literal("act")
                .then(Commands.literal("jump")
                        .then(Commands.argument("body", StringArgumentType.greedyString())
                                .executes(ActCommand::jump)))
                .then(Commands.literal("far")
                        .then(Commands.literal("auto")
                                .then(Commands.argument("target", StringArgumentType.greedyString())
                                        .executes(ctx -> far(ctx, FarActionPayload.AUTO))))
                        .then(Commands.literal("back")
                                .then(Commands.argument("target", StringArgumentType.greedyString())
                                        .executes(ctx -> far(ctx, FarActionPayload.BACK)))))
                .then(Commands.literal("near")
                        .then(Commands.argument("block", StringArgumentType.word())
                                .executes(ctx -> near(ctx, 24))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> near(ctx, IntegerArgumentType.getInteger(ctx, "radius"))))))
                .then(Commands.literal("hover")
                        .executes(ActCommand::hover))
                .then(Commands.literal("inventory")
                        .executes(ActCommand::inventory))
                .then(Commands.literal("sewn")
                        .then(Commands.argument("road", StringArgumentType.word())
                                .executes(ActCommand::sewn)))
                .then(Commands.literal("tow")
                        .then(Commands.literal("capture")
                                .executes(ctx -> tow(ctx, 1)))
                        .then(Commands.literal("stop")
                                .executes(ctx -> tow(ctx, 2)))
                        .then(Commands.literal("release")
                                .executes(ctx -> tow(ctx, 3)))
                        .then(Commands.literal("state")
                                .executes(ctx -> tow(ctx, 0))))
                .then(Commands.literal("yes")
                        .executes(ctx -> answer(ctx, true)))
                .then(Commands.literal("no")
                        .executes(ctx -> answer(ctx, false)))
                .then(Commands.literal("order")
                        .then(Commands.literal("take")
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .executes(ctx -> order(ctx, 0))))
                        .then(Commands.literal("hand")
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .executes(ctx -> order(ctx, 1))))
                        .then(Commands.literal("drop")
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .executes(ctx -> order(ctx, 2)))))
                .then(Commands.literal("read")
                        .executes(ActCommand::read))
                .then(Commands.literal("twin")
                        .executes(ActCommand::twin))
                .then(Commands.literal("draw")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 200))
                                .executes(ActCommand::draw)))
                .then(Commands.literal("blind")
                        .executes(ctx -> blindSpots(ctx, -1))
                        .then(Commands.literal("gaze")
                                .then(Commands.argument("node", IntegerArgumentType.integer(0, 5))
                                        .executes(ctx -> blindSpots(ctx, IntegerArgumentType.getInteger(ctx, "node"))))))
                .then(Commands.literal("beam")
                        .then(Commands.literal("on").executes(ctx -> beam(ctx, true)))
                        .then(Commands.literal("off").executes(ctx -> beam(ctx, false))))
                .then(Commands.literal("hit")
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100000))
                                .executes(ActCommand::hit)))
                .then(Commands.literal("ram")
                        .executes(ActCommand::ram))
                .then(Commands.literal("rocks")
                        .executes(ctx -> rocks(ctx, -1, true))
                        .then(Commands.literal("put")
                                .then(Commands.argument("ahead", IntegerArgumentType.integer(1, 400))
                                        .executes(ctx -> rocks(ctx, IntegerArgumentType.getInteger(ctx, "ahead"), true))
                                        .then(Commands.literal("small")
                                                .executes(ctx -> rocks(ctx, IntegerArgumentType.getInteger(ctx, "ahead"), false))))))
                .then(Commands.literal("seam")
                        .executes(ActCommand::seam))
                .then(Commands.literal("pack")
                        .executes(ctx -> pack(ctx, 1))
                        .then(Commands.argument("times", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> pack(ctx, IntegerArgumentType.getInteger(ctx, "times")))))
                .then(Commands.literal("drive")
                        .executes(ActCommand::drive))
                .then(Commands.literal("emitter")
                        .then(Commands.literal("deposit")
                                .executes(ctx -> emitter(ctx, 0)))
                        .then(Commands.literal("launch")
                                .executes(ctx -> emitter(ctx, 1)))
                        .then(Commands.literal("state")
                                .executes(ctx -> emitter(ctx, -1))))
                .then(Commands.literal("station")
                        .executes(ActCommand::station)
                        .then(Commands.literal("spot")
                                .then(Commands.argument("spot", StringArgumentType.word())
                                        .executes(ActCommand::stationSpot)))
                        .then(Commands.literal("kit")
                                .then(Commands.argument("socket", StringArgumentType.word())
                                        .executes(ActCommand::stationKit)))
                        .then(Commands.literal("desk")
                                .then(Commands.argument("work", StringArgumentType.word())
                                        .executes(ActCommand::stationDesk)))
                        .then(Commands.literal("stow")
                                .executes(ActCommand::stationStow))
                        .then(Commands.literal("crew")
                                .executes(ActCommand::stationCrew)))
                .then(Commands.literal("lair").executes(ActCommand::lair))
                .then(Commands.literal("marks").executes(ActCommand::marks))
                .then(Commands.literal("flight")
                        .then(Commands.argument("destination", StringArgumentType.word())
                                .executes(ActCommand::flightNear))
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .then(Commands.argument("destination", StringArgumentType.word())
                                                        .executes(ActCommand::flight))))));
    }

    /**
     * The payload comes from a trimmed name. Success is judged afterwards by jumping, from the
     * ship state once ShipJump.request has returned, not from anything the request itself reports.
     */
    private static int jump(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var target = StringArgumentType.getString(context, "body").trim();
        ShipJump.request(player, target);
        return jumping(context, player, "jump");
    }

    /**
     * The action is one of the FarActionPayload constants wired in node. FarGesture.handle gets
     * the same payload shape the client gesture produces, with 0 in its third field.
     */
    private static int far(CommandContext<CommandSourceStack> context, int action) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var target = StringArgumentType.getString(context, "target").trim();
        FarGesture.handle(new FarActionPayload(action, target, 0), player);
        return jumping(context, player, "far");
    }

    /**
     * This is shared by jump and far. The report says "jumping" only when the player rides a
     * ShipEntity whose jumping() is true right now. A player riding nothing, or riding another
     * entity, gets "refused" and result 0.
     */
    private static int jumping(CommandContext<CommandSourceStack> context, ServerPlayer player, String what) {
        var ship = player.getVehicle() instanceof ShipEntity ship2 && ship2.jumping();
        // The true flag on sendSuccess also lets the line go to other operators' chat, the same as
        // every other report in this class.
        context.getSource().sendSuccess(() -> Component.literal(what + ": "
                + (ship ? "jumping" : "refused")), true);
        return ship ? 1 : 0;
    }

    /** {@code flight <x> <y> <z> <destination>}: launches from the cabin at the given block;
     * without coordinates the nearest cabin within 16 blocks is used. */
    private static int flight(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The three integer arguments become the cabin block exactly as typed. Nothing here checks
        // that a cabin stands there; Flight.launch gets the position as given.
        return flight(context, new BlockPos(IntegerArgumentType.getInteger(context, "x"),
                IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z")));
    }

    private static int flightNear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        // The search is centred on the player's block position with the same 16 the message names.
        // A null result ends the command before launch is tried.
        var cabin = Flight.nearestCabin(player.level(), player.blockPosition(), 16);
        if (cabin == null) {
            context.getSource().sendSuccess(() -> Component.literal("flight: no cabin within 16 blocks"), true);
            return 0;
        }
        return flight(context, cabin);
    }

    /**
     * Success is read back afterwards. If Flight.launch seated the player in a RocketEntity the
     * report says "aboard" and returns 1, and in any other case it returns "refused" and 0.
     */
    private static int flight(CommandContext<CommandSourceStack> context, BlockPos cabin) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var destination = StringArgumentType.getString(context, "destination");
        Flight.launch(player, cabin, destination);
        var riding = player.getVehicle() instanceof me.welbevik.unbound.entity.RocketEntity;
        context.getSource().sendSuccess(() -> Component.literal("flight: "
                + (riding ? "aboard" : "refused")), true);
        return riding ? 1 : 0;
    }

    /**
     * This is the single exit for most handlers. It sends the line and turns the ok flag into
     * Brigadier's 1 or 0 result.
     */
    private static int say(CommandContext<CommandSourceStack> context, String line, boolean ok) {
        context.getSource().sendSuccess(() -> Component.literal(line), true);
        return ok ? 1 : 0;
    }

    /**
     * The nearest loaded block matching {@code predicate} within {@code range} blocks of the
     * player horizontally and at most 24 blocks vertically.
     */
    private static @Nullable BlockPos nearest(ServerPlayer player, int range, java.util.function.Predicate<BlockState> predicate) {
        // The scan is a box around the player's feet block, not a sphere. Distance is measured
        // from the feet as squared block distance.
        var level = player.level();
        var feet = player.blockPosition();
        // vertical reach is capped at 24 blocks
        int drop = Math.min(range, 24);

        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        // The box is (2·range+1)² blocks wide and (2·drop+1) tall. Range 8 gives 17³ = 4,913
        // positions, the default 24 gives 49³ = 117,649, and range 64 gives 129·49·129 = 815,409,
        // all tested on the server thread.
        for (var pos : BlockPos.betweenClosed(feet.offset(-range, -drop, -range), feet.offset(range, drop, range))) {
            // Unloaded positions are skipped, so the scan only reads chunks already in memory and
            // never counts an unloaded area as a match.
            if (!level.isLoaded(pos)) {
                continue;
            }
            double d = pos.distSqr(feet);
            // Only a strictly smaller distance replaces the best. Of two matches at equal
            // distance, the one that comes first in betweenClosed's iteration order wins.
            if (predicate.test(level.getBlockState(pos)) && d < distance) {
                // betweenClosed hands out one mutable position that it reuses, so the match is
                // copied with immutable before the loop moves it on.
                nearest = pos.immutable();
                distance = d;
            }
        }
        return nearest;
    }

    /**
     * Finds the nearest block named {@code <block>} and stands the player beside it: one to three
     * blocks out on a horizontal side, from two below to one above its level, with head room and
     * no other player on the spot. The player is turned to look at the block, and the block's
     * state and the standing place are reported.
     */
    private static int near(CommandContext<CommandSourceStack> context, int radius) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var level = player.level();
        var name = StringArgumentType.getString(context, "block");
        // The word goes through ModCommon.id to make the registry key, so a name that id cannot
        // resolve falls back to air and is refused just below.
        Block block = BuiltInRegistries.BLOCK.getValue(me.welbevik.unbound.ModCommon.id(name));
        if (block == Blocks.AIR) {
            // the registry falls back to air for an id it does not know
            return say(context, "near: unknown block " + name, false);
        }

        // The radius argument is 1 to 64 and defaults to 24. Vertical reach is still capped at 24
        // inside nearest.
        BlockPos target = nearest(player, radius, state -> state.is(block));
        if (target == null) {
            return say(context, "near: no " + name + " within " + radius, false);
        }

        // grounded: free spot with solid footing; below: free spot over empty space;
        // pillar: a free spot another player occupies, used to search beside it
        BlockPos grounded = null;
        BlockPos below = null;
        BlockPos pillar = null;
        // face only has meaning once pillar is set, which also overwrites it. The NORTH default is
        // never used on its own.
        Direction face = Direction.NORTH;
        // ring is the order in which the sides of the target are tried. It has four horizontal
        // directions, none repeated.
        List<Direction> ring = new ArrayList<>();
        // the block's own facing is tried first
        var state = level.getBlockState(target);
        // When the block has a horizontal facing, that side goes first, so a facing block such as
        // a furnace is approached from its front when that side has room.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis().isHorizontal()) {
            ring.add(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }
        // The other sides follow in Direction.Plane.HORIZONTAL order. The contains check keeps the
        // facing side from appearing twice.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!ring.contains(side)) {
                ring.add(side);
            }
        }
        // The label lets a grounded spot end all three nested loops at once. Nearer rings (out 1
        // before 2 before 3) are therefore tried first.
        search:
        for (int out = 1; out <= 3; out++) {
            for (Direction dir : ring) {
                // Heights are tried one below, level, two below and one above the target. A spot
                // one block down, where the target sits at about chest height, is preferred.
                for (int dy : new int[] { -1, 0, -2, 1 }) {
                    // For example, with a target at 0 64 0 facing east, the first candidate is out
                    // 1, east, dy -1, which is feet at 1 63 0 with the head at 1 64 0.
                    BlockPos feet = target.relative(dir, out).above(dy);
                    // Both the feet block and the head block must have no collision shape, or the
                    // player would be placed inside a solid block.
                    if (free(level, feet) && free(level, feet.above())) {
                        // A spot with another non-spectator player's feet in it is not used
                        // directly. At most one such spot is kept, as a pillar to search beside.
                        if (occupied(level, feet, player)) {
                            // An occupied spot becomes the pillar only if it is the first one, and
                            // only if no airborne spot has been found yet or it has footing under
                            // it.
                            if (pillar == null && (below == null || !free(level, feet.below()))) {
                                pillar = feet;
                                face = dir;
                            }
                        } else if (free(level, feet.below())) {
                            // Spots over empty space are only a fallback. The first one found is
                            // kept, and later ones do not replace it.
                            below = below == null ? feet : below;
                        } else {
                            // The first free, unoccupied spot with a solid block under the feet is
                            // taken at once, and all searching stops.
                            grounded = feet;
                            break search;
                        }
                    }
                }
            }
        }

        // an occupied spot: try the places to either side of it
        if (pillar != null) {
            // beside and besideLow mirror grounded and below, but only for the two spots next to
            // the pillar.
            BlockPos beside = null;
            BlockPos besideLow = null;
            for (int dx : new int[] { 1, -1 }) {
                // clockwise of the pillar's side gives the direction along the target's face. dx 1
                // and -1 step one block to each side of the occupied spot at the same height.
                var feet = pillar.relative(face.getClockWise(), dx);
                if (free(level, feet) && free(level, feet.above()) && !occupied(level, feet, player)) {
                    if (free(level, feet.below())) {
                        besideLow = besideLow == null ? feet : besideLow;
                    } else {
                        beside = feet;
                        break;
                    }
                }
            }
            // A grounded spot beside the pillar wins even over a grounded spot found by the main
            // search. A low spot beside it replaces below only when nothing grounded exists.
            if (beside != null) {
                grounded = beside;
            } else if (grounded == null && besideLow != null) {
                below = besideLow;
            }
        }
        // grounded is preferred. below is used only when no spot with footing was found anywhere,
        // and the report then marks it "(no footing)".
        var feet = grounded != null ? grounded : below;
        if (feet == null) {
            return say(context, "near: " + name + " at " + target.toShortString()
                    + ", no room beside it", false);
        }

        // The eye point is the centre of the chosen block, raised by the player's eye height. It
        // is the point the player will see from after the teleport, so the aim is right at
        // arrival.
        var eye = new Vec3(feet.getX() + 0.5, feet.getY() + player.getEyeHeight(), feet.getZ() + 0.5);
        var aim = Vec3.atCenterOf(target).subtract(eye);
        // Orbit.rotation turns the vector from eye to block centre into two angles. Index 0 and 1
        // are passed in teleportTo's yaw and pitch slots.
        float[] look = me.welbevik.unbound.space.Orbit.rotation(aim);
        // The x and z get 0.5 added so the player lands in the middle of the block, not on its
        // corner. The empty set makes all coordinates absolute.
        player.teleportTo(level, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5,
                java.util.Set.of(), look[0], look[1], false);
        // no footing: a player who may fly is set flying so they stay where they were put
        if (grounded == null && player.getAbilities().mayfly && !player.getAbilities().flying) {
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }

        // BlockState.toString has the form Block{namespace:path}[props]. Cutting after the closing
        // brace keeps only the property list, for example "[facing=east,lit=false]", or nothing
        // for a block without properties.
        var shown = level.getBlockState(target).toString();
        return say(context, "near: " + name + shown.substring(shown.indexOf('}') + 1)
                + " at " + target.toShortString()
                + ", standing at " + feet.toShortString()
                + (grounded == null ? " (no footing)" : ""), true);
    }

    /**
     * Only feet positions are compared, so a player whose head is in the block, or who stands
     * across a block edge, is not counted. Spectators and the runner are ignored.
     */
    private static boolean occupied(net.minecraft.server.level.ServerLevel level, BlockPos pos, ServerPlayer except) {
        for (var player : level.players()) {
            if (player != except && !player.isSpectator() && player.blockPosition().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the inventory screen of the runner's vehicle through the entity's own
     * {@link HasCustomInventoryScreen#openCustomInventoryScreen}, if it has one, and reports the
     * vehicle and the class of the open menu.
     */
    private static int inventory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The open is only attempted when the vehicle supports a custom inventory screen. The
        // report then reads back whatever menu the player has open, whether that open worked or
        // not.
        var player = context.getSource().getPlayerOrException();
        var vehicle = player.getVehicle();
        if (vehicle instanceof HasCustomInventoryScreen screen) {
            screen.openCustomInventoryScreen(player);
        }
        // A vehicle of any kind counts as success, even one with no inventory screen. A player on
        // foot is reported as "-" with result 0.
        return say(context, "inventory: vehicle "
                + (vehicle == null ? "-" : BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).getPath())
                + ", menu " + menu(player), vehicle != null);
    }

    /**
     * Sets the runner flying and stops their motion, so they hold where they are. Only for
     * players who may fly.
     */
    private static int hover(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Flying is refused unless the abilities already allow it, so the command never grants
        // flight. onUpdateAbilities sends the changed flag to the client.
        var player = context.getSource().getPlayerOrException();
        if (!player.getAbilities().mayfly) {
            return say(context, "hover: cannot fly in this game mode", false);
        }
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // The motion is zeroed along with the flying switch, so any speed the player had does not
        // carry them away from the spot.
        player.setDeltaMovement(Vec3.ZERO);
        player.needsSync = true;
        return say(context, "hover: flying at " + player.blockPosition().toShortString(), true);
    }

    /**
     * Free means an empty collision shape, not air. Blocks such as fluids or plants without a
     * collision box also count as room to stand or breathe in.
     */
    private static boolean free(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** "state" speaks the held course, "off" clears it; anything else names the road to sew. */
    private static int sewn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The road word is a single token. "state" and "off" are read as keywords before the word
        // is treated as a road name.
        var player = context.getSource().getPlayerOrException();
        var word = StringArgumentType.getString(context, "road");

        if (word.equals("state")) {
            var held = SewnRoads.chosen(player);
            return say(context, "sewn: course " + (held == null ? "none" : held), held != null);
        }

        // goes through the payload the nearest dock console sends
        var console = nearest(player, 8, state -> state.getBlock() instanceof FocusDockBlock);
        if (console == null) {
            return say(context, "sewn: no dock console within 8 blocks", false);
        }
        // "off" is sent as an empty road name in the same payload a dock console sends. The
        // console position found above is what the payload carries.
        SewnRoads.choose(new me.welbevik.unbound.network.SewnChoosePayload(console, word.equals("off") ? "" : word),
                player);

        // The course is read back after choose, so the report shows what SewnRoads kept, not what
        // was asked for. Result 1 means a course is held.
        var held = SewnRoads.chosen(player);
        return say(context, "sewn: course " + (held == null ? "none" : held), held != null);
    }

    /** Tow actions of the runner's ship; capture targets the closest other ship within 48 blocks. */
    private static int tow(CommandContext<CommandSourceStack> context, int action) throws CommandSyntaxException {
        // Each tow action needs the runner to ride a ShipEntity. That ship is also the one whose
        // tow state is reported at the end.
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity ship)) {
            return say(context, "tow: not in a ship", false);
        }
        // only capture needs a target; state sends nothing and only reports
        int rider = 0;
        // Only capture needs a target. For stop and release, rider stays 0 in the payload.
        if (action == 1) {
            ShipEntity nearest = null;
            // The search box is the ship's bounding box grown by 48 on every side, so "within 48
            // blocks" is per axis. The ship itself is filtered out, and the closest remaining ship
            // by squared distance is chosen.
            for (var other : player.level().getEntitiesOfClass(ShipEntity.class,
                    ship.getBoundingBox().inflate(48.0), s -> s != ship)) {
                if (nearest == null || other.distanceToSqr(ship) < nearest.distanceToSqr(ship)) {
                    nearest = other;
                }
            }
            if (nearest == null) {
                return say(context, "tow: no other ship within 48 blocks", false);
            }
            // The payload carries the target by entity id, not by reference.
            rider = nearest.getId();
        }
        // State (0) sends no payload and only reports. The three other actions go through
        // Rescue.receive as a client action would.
        if (action != 0) {
            me.welbevik.unbound.space.rescue.Rescue.receive(player,
                    new me.welbevik.unbound.network.RescueActionPayload(action, rider, 0, ""));
        }
        // The line is built after the payload is handled, so it shows the state that results.
        // Result 1 is returned once the payload is sent, whatever the tow outcome.
        return say(context, towLine(ship), true);
    }

    /** Answers a pending tow question with yes or no. */
    private static int answer(CommandContext<CommandSourceStack> context, boolean yes)
            throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        // answerPending reports whether a question was waiting. That flag drives both the message
        // and the 1 or 0 result.
        var held = me.welbevik.unbound.space.rescue.Rescue.answerPending(player, yes);
        return say(context, held ? "tow: answered " + (yes ? "yes" : "no") : "tow: nothing is asked", held);
    }

    /**
     * This puts the two Rescue flags and the ship kit's rescue state into one line used by every
     * tow report.
     */
    private static String towLine(ShipEntity ship) {
        return "tow: towing=" + me.welbevik.unbound.space.rescue.Rescue.towing(ship)
                + " towed=" + me.welbevik.unbound.space.rescue.Rescue.towed(ship)
                + " state=" + ship.kit().rescue();
    }

    /** take/hand/drop act on the station board the runner stands at (≤8 blocks), by kind name,
     * through the board's own action payload. */
    private static int order(CommandContext<CommandSourceStack> context, int action) throws CommandSyntaxException {
        // The board block and the station are looked up separately. A board with no registered
        // station within 8 blocks of its centre gets the same "no station board" reply.
        var player = context.getSource().getPlayerOrException();
        var board = nearest(player, 8, state -> state.getBlock() instanceof StationBoardBlock);
        if (board == null) {
            return say(context, "order: no station board within 8 blocks", false);
        }
        // The station is searched from the board's centre, not the player's, in the player's
        // dimension.
        var station = Stations.near(player.level().dimension(), Vec3.atCenterOf(board), 8);
        if (station == null) {
            return say(context, "order: no station board within 8 blocks", false);
        }
        var kind = StringArgumentType.getString(context, "kind");
        // The kind word is passed to the board's payload as typed. The empty second string and the
        // action code fill the other fields the board would send.
        StationOrders.act(player, new me.welbevik.unbound.network.StationBoardActionPayload(board, kind, "", action));
        // The order is read back by station id and kind. A null means the player holds no taken
        // order of that kind here. Trust points are counted for the station's people.
        var held = StationOrders.taken(player, station.id(), kind);
        return say(context, "order: " + kind + " at " + station.id()
                        + (held == null ? " not taken" : " taken needs " + held.count() + " " + held.item())
                        + " trust " + StationOrders.points(player, station.people()),
                true);
    }

    /** Reads the knot cord or hallmark the runner stands at (≤6 blocks): each glyph of its
     * phrase is guessed with its true concept, then the phrase's read state is reported. */
    private static int read(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var mark = nearest(player, 6, state -> state.getBlock() instanceof me.welbevik.unbound.block.script.RoadMarkBlock);
        // A missing mark, a mark with no phrase, or a phrase Script does not know all end in the
        // same "no knot cord" reply.
        var phrase = mark == null ? null
                : me.welbevik.unbound.script.marks.RoadMarks.phraseAt(player.level().getBlockState(mark));
        var spoken = phrase == null ? null : me.welbevik.unbound.script.Script.phrase(phrase);
        if (spoken == null) {
            return say(context, "read: no knot cord or hallmark within 6 blocks", false);
        }
        // Glyphs that Script.glyph does not resolve are skipped, so a phrase with an unknown glyph
        // may still read as not read afterwards.
        for (var glyph : spoken.glyphs()) {
            var found = me.welbevik.unbound.script.Script.glyph(glyph);
            if (found != null) {
                me.welbevik.unbound.script.Scribe.guess(player,
                        new me.welbevik.unbound.network.GlyphGuessPayload(java.util.Optional.of(mark), glyph, found.concept()));
            }
        }
        // The read state is taken after all guesses, from the player's Scribe record. The result
        // is 1 only when the phrase counts as read.
        var read = me.welbevik.unbound.script.Scribe.of(player).isRead(phrase);
        return say(context, "read: " + phrase + (read ? " read" : " not read"), read);
    }

    private static int beam(CommandContext<CommandSourceStack> context, boolean on) throws CommandSyntaxException {
        // The beam switch is sent for the runner whether they pilot or ride as a passenger. The
        // report says which one, so a refused passenger shows up.
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity ship)) {
            return say(context, "beam: not in a ship", false);
        }
        me.welbevik.unbound.space.ship.ShipBeam.receive(player, on);
        // Lit or dark comes from the ship kit after receive, and the result is 1 only while the
        // beam is lit.
        return say(context, "beam: " + (ship.kit().beaming() ? "lit" : "dark")
                + (ship.pilot() == player ? " (pilot)" : " (passenger)"), ship.kit().beaming());
    }

    /** Lands one hit of the given percent on the runner's own ship, then reports as {@code ram}. */
    private static int hit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity)) {
            return say(context, "ram: not in a ship", false);
        }
        // The percent is divided by 100 as a float, so 250 becomes a hit of 2.5 and the top of the
        // range, 100000, becomes 1000.0.
        me.welbevik.unbound.space.ship.ShipUpkeep.hit(player, IntegerArgumentType.getInteger(context, "percent") / 100f);
        return ram(context);
    }

    /**
     * This reports without changing anything. hit also ends here, so both share the same ram line.
     */
    private static int ram(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity ship)) {
            return say(context, "ram: not in a ship", false);
        }
        me.welbevik.unbound.space.combat.RaiderEntity nearest = null;
        // Raiders are searched within the ship's box grown by 96 on each axis. Only living ones
        // count, and the closest by squared distance is shown with its hull to one decimal.
        for (var r : player.level().getEntitiesOfClass(me.welbevik.unbound.space.combat.RaiderEntity.class,
                ship.getBoundingBox().inflate(96.0), net.minecraft.world.entity.Entity::isAlive)) {
            if (nearest == null || r.distanceToSqr(ship) < nearest.distanceToSqr(ship)) {
                nearest = r;
            }
        }
        return say(context, "ram: " + me.welbevik.unbound.space.ship.ShipUpkeep.ramState(ship)
                + " raider=" + (nearest == null ? "none" : String.format(java.util.Locale.ROOT, "%.1f", nearest.hull())), true);
    }

    /**
     * With {@code ahead} above zero, puts a drift rock that many blocks ahead of the ship, then
     * reads the field where the ship sits along with its speed and hull.
     */
    private static int rocks(CommandContext<CommandSourceStack> context, int ahead, boolean large)
            throws CommandSyntaxException {
        // ahead is -1 for the plain report. The put leaves pass 1 to 400, and large is false only
        // for "small".
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity ship)) {
            return say(context, "rocks: not in a ship", false);
        }
        var level = player.level();

        if (ahead > 0) {
            // The point starts at the middle of the ship's height and goes ahead along its yaw,
            // with pitch 0 so it stays level. Yaw 0 and ahead 10 give a point 10 blocks toward +z.
            var spot = ship.position().add(0, ship.getBbHeight() * 0.5, 0)
                    .add(net.minecraft.world.phys.Vec3.directionFromRotation(0, ship.getYRot()).scale(ahead));
            // The rock is placed 2 blocks below that point for a large rock and 1 for a small one.
            me.welbevik.unbound.space.belt.DriftRocks.place(level, spot.subtract(0, large ? 2 : 1, 0), large);
        }

        // The field state is read at the ship's mid-height, the same start point used for placing.
        // Speed from ShipUpkeep.swift and the hull follow to two and one decimals.
        return say(context, "rocks: " + me.welbevik.unbound.space.belt.DriftRocks.state(level, ship.position().add(0, ship.getBbHeight() * 0.5, 0))
                + String.format(java.util.Locale.ROOT, " swift=%.2f hull=%.1f", me.welbevik.unbound.space.ship.ShipUpkeep.swift(ship), ship.hull()), true);
    }

    /**
     * Names the next seam day's pocket, how long until it opens or how long the open one has
     * left, its site, and whether a block stands under the site in the interrift.
     */
    private static int seam(CommandContext<CommandSourceStack> context) {
        // The clock is the overworld's game time, so the seam days are the same whichever level
        // the runner is in.
        var server = context.getSource().getServer();
        long clock = server.overworld().getGameTime();
        long day = me.welbevik.unbound.space.rift.RiftAnomalies.day(clock);

        // Starting from today, the day count goes up until RiftAnomalies.seamDay accepts one. If
        // today is a seam day, due equals day and that pocket is open now.
        long due = day;
        while (!me.welbevik.unbound.space.rift.RiftAnomalies.seamDay(due)) {
            due++;
        }
        int slot = me.welbevik.unbound.space.rift.RiftAnomalies.pocketOf(due);
        var site = me.welbevik.unbound.space.rift.RiftSites.POCKETS[slot];
        // Days are 24000 ticks. For a seam day two days ahead with clock mod 24000 at 2000, wait
        // is 2·24000 − 2000 = 46000 ticks, and an open pocket today gives 0.
        long wait = (due == day ? 0 : (due - day) * 24000L - Math.floorMod(clock, 24000L));

        // "?" stays when no level has the path "interrift" or the block below the site is not
        // loaded there. Otherwise it is true when a non-air block stands one below the site.
        String stands = "?";
        for (var world : server.getAllLevels()) {
            var id = world.dimension().identifier().getPath();
            // The site's coordinates are doubles, and containing floors them. The block checked is
            // the one just under the site's height.
            var feet = BlockPos.containing(site.x, site.y - 1, site.z);
            if (id.equals("interrift") && world.isLoaded(feet)) {
                stands = String.valueOf(!world.getBlockState(feet).isAir());
            }
        }

        // left counts ticks to the end of today only when a pocket is open now. For clock mod
        // 24000 at 18000 that is 6000, and it is 0 on other days.
        return say(context, "seam: day=" + day + " pocket=" + (due == day ? String.valueOf(me
                        .welbevik.unbound.space.rift.RiftAnomalies.pocketOf(day)) : "none")
                + " next=" + slot + " in=" + wait + " left=" + (due == day
                        ? 24000L - Math.floorMod(clock, 24000L) : 0L)
                + " site=" + place(site) + " stands=" + stands, true);
    }

    /**
     * Tries to open a pack {@code times} times and reports how many opened and whether the
     * backpack window is open.
     */
    private static int pack(CommandContext<CommandSourceStack> context, int times)
            throws CommandSyntaxException {
        // Packs.open is called times times. Each true return counts as one opened, and the loop
        // goes on after a false.
        var player = context.getSource().getPlayerOrException();
        int opened = 0;
        for (int i = 0; i < times; i++) {
            if (me.welbevik.unbound.pack.Packs.open(player)) {
                opened++;
            }
        }
        // The window check looks at the menu open after the last attempt, so an earlier window
        // that was replaced is not seen.
        var infinite = player.containerMenu instanceof me.welbevik.unbound.menu.BackpackMenu;
        return say(context, "pack: opened " + opened + " of " + times
                + (infinite ? ", window open" : ", no window"), opened > 0);
    }

    /** Reads both drives of the runner's ship: how long each still cools, or ready. */
    private static int drive(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // A ship is needed because both cooling readings are per ship. The command returns 1
        // whenever it can read them.
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity ship)) {
            return say(context, "drive: not in a ship", false);
        }
        // A value above 0 is reported as still cooling, and 0 or below as ready. The raw numbers
        // are printed as returned.
        int star = me.welbevik.unbound.space.stellar.StarDrive.cooling(player.level().getServer(), ship);
        int far = me.welbevik.unbound.space.far.FarDrive.cooling(player.level().getServer(), ship);
        return say(context, "drive: star=" + star + (star > 0 ? " (cooling)" : " (ready)")
                + " far=" + far + (far > 0 ? " (cooling)" : " (ready)"), true);
    }

    /** Triggers the twin action for the runner's ship and reports the rigs' state. */
    private static int twin(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The ship check comes first, and WeaveRigs.twin gets the player, not the ship.
        var player = context.getSource().getPlayerOrException();
        if (!(player.getVehicle() instanceof ShipEntity ship)) {
            return say(context, "twin: not in a ship", false);
        }
        me.welbevik.unbound.space.combat.WeaveRigs.twin(player);
        // The result follows WeaveRigs.lures for the ship after the twin call, not whether the
        // call did anything.
        return say(context, "twin: " + me.welbevik.unbound.space.combat.WeaveRigs.state(ship),
                me.welbevik.unbound.space.combat.WeaveRigs.lures(ship));
    }

    /** Releases the main-hand item as if it had been used for the given ticks, and reports
     * whether it went on cooldown. */
    private static int draw(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The stack is the live main-hand stack, so releaseUsing acts on the item the player
        // really holds.
        var player = context.getSource().getPlayerOrException();
        var stack = player.getMainHandItem();
        int ticks = IntegerArgumentType.getInteger(context, "ticks");
        // releaseUsing takes the ticks still left. Passing use duration minus ticks makes an item
        // with duration D read it as held for ticks ticks: D − (D − 20) = 20.
        stack.releaseUsing(player.level(), player, stack.getUseDuration(player) - ticks);
        // Whether the release did anything is judged only by the stack's item being on cooldown.
        // An item that acts without a cooldown reports "nothing".
        var loosed = player.getCooldowns().isOnCooldown(stack);
        return say(context, "draw: " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()
                + (loosed ? " loosed" : " nothing"), loosed);
    }

    /**
     * Reports the next blind spot of the runner's current realm: its timing, its centre and its
     * five nodes. {@code gaze <node>} turns the runner to look at that node, or at the centre
     * for 5, measured from the ship's centre when piloting.
     */
    private static int blindSpots(CommandContext<CommandSourceStack> context, int gaze) throws CommandSyntaxException {
        // gaze is -1 for the plain report, and 0 to 5 from the gaze leaf.
        var player = context.getSource().getPlayerOrException();
        var level = player.level();
        // Realm.of gives null for a dimension that is not one of the blind-spot realms, and the
        // command stops there with result 0.
        var realm = me.welbevik.unbound.space.anomaly.BlindSpots.Realm.of(level.dimension());
        if (realm == null) {
            return say(context, "blind: not a cosmos", false);
        }
        long now = me.welbevik.unbound.space.anomaly.BlindSpots.time(level);
        // The spot is whichever one BlindSpots.next gives for the realm's own time, which may be
        // active now or still ahead.
        var spot = me.welbevik.unbound.space.anomaly.BlindSpots.next(realm, now);

        if (gaze >= 0) {
            // Indices 0 to 4 are nodes, and 5 picks the centre. The argument's 0 to 5 range keeps
            // node() from being given anything else.
            var node = gaze >= 5 ? spot.centre() : spot.node(gaze);
            // A pilot is measured from the ship's box centre, since that is where the ship's view
            // is. Anyone else is measured from their own eyes.
            var eye = player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player
                    ? ship.getBoundingBox().getCenter() : player.getEyePosition();
            var aim = me.welbevik.unbound.space.Orbit.rotation(node.subtract(eye));
            // The rotation is set absolutely, with both relative flags false. The distance in the
            // report is from the same eye point, rounded to whole blocks.
            player.forceSetRotation(aim[0], false, aim[1], false);
            return say(context, "blind: gaze node " + gaze + " distance "
                    + Math.round(eye.distanceTo(node)) + " | "
                    + me.welbevik.unbound.space.anomaly.BlindSpots.report(level), true);
        }

        // An active spot shows the ticks left until its end, and any other shows the ticks until
        // its start. Both are differences from the same now.
        var line = new StringBuilder("blind: ").append(realm.id()).append(" #").append(spot.index())
                .append(spot.active(now) ? " active left " + (spot.end() - now)
                        : " starts in " + (spot.start() - now))
                .append(" centre ").append(place(spot.centre()));
        // All five nodes are listed by index, in the order gaze takes them.
        for (int i = 0; i < 5; i++) {
            line.append(" node").append(i).append(' ').append(place(spot.node(i)));
        }
        return say(context, line.append(" | ")
                .append(me.welbevik.unbound.space.anomaly.BlindSpots.report(level)).toString(), spot.active(now));
    }

    /**
     * Each axis is rounded to a whole number in the root locale, so 12.6 prints as 13 and the
     * decimal separator never depends on the server's language.
     */
    private static String place(net.minecraft.world.phys.Vec3 pos) {
        return String.format(java.util.Locale.ROOT, "%.0f %.0f %.0f", pos.x, pos.y, pos.z);
    }

    /**
     * Reads the nearest orbital heart (≤8 blocks): its stage, owner, how much of the cost is
     * given, its station and how many structure blocks are missing. With a channel (0 deposit,
     * 1 launch) it first sends the heart's own action payload.
     */
    private static int emitter(CommandContext<CommandSourceStack> context, int channel) throws CommandSyntaxException {
        // channel is -1 for state, so nothing is sent, and 0 or 1 for the heart's deposit or
        // launch payload.
        var player = context.getSource().getPlayerOrException();
        var level = player.level();
        var heart = nearest(player, 8, state -> state.getBlock() instanceof me.welbevik.unbound.space.emitter.OrbitalHeartBlock);
        // Both the heart block and its block entity must be there. A heart block whose block
        // entity has another type is treated as absent.
        if (heart == null || !(level.getBlockEntity(heart) instanceof me.welbevik.unbound.space.emitter.OrbitalHeartBlockEntity be)) {
            return say(context, "emitter: no heart within 8 blocks", false);
        }
        // The payload is sent before anything is read, so the report shows the heart after the
        // deposit or launch.
        if (channel >= 0) {
            me.welbevik.unbound.space.emitter.EmitterWork.act(player,
                    new me.welbevik.unbound.network.EmitterActionPayload(heart, channel));
        }

        var body = me.welbevik.unbound.space.SpaceMap.bodyOf(level.dimension());
        // A dimension with no SpaceMap body has no cost list, so given reads 0/0.
        var rules = body == null ? List.<me.welbevik.unbound.space.emitter.EmitterRules.Cost>of()
                : me.welbevik.unbound.space.emitter.EmitterRules.cost(body.id());
        int held = 0;
        int needed = 0;
        // Each cost counts at most its own amount, so over-giving one item cannot cover another.
        // Costs of 10 A and 5 B with 15 A and 2 B given show 12/15.
        for (var cost : rules) {
            held += Math.min(cost.count(), be.given(cost.item()));
            needed += cost.count();
        }
        // Only the size of the missing structure list is reported, not which blocks are missing.
        var missing = me.welbevik.unbound.space.emitter.EmitterStructure.missing(level, heart);
        return say(context, "emitter: heart " + heart.toShortString() + " stage=" + be.stage().getSerializedName()
                + " owner=" + (be.ownerName().isEmpty() ? "-" : be.ownerName())
                + " given=" + held + "/" + needed
                + " station=" + (be.station().isEmpty() ? "-" : be.station())
                + " missing=" + missing.size(), true);
    }

    /** The own station within 64 blocks of the runner, else the first built one they own. */
    private static @Nullable Station ownStation(ServerPlayer player) {
        // An own station within 64 blocks wins. Otherwise the first built station owned by the
        // runner is used, in the registry's order.
        var nearby = me.welbevik.unbound.space.station.own.OwnStations.at(player.level().dimension(),
                player.position(), 64.0);
        // The nearby record is matched by owner UUID, so a nearer station owned by someone else
        // falls through to the registry scan. The record is mapped to a Station by its id.
        if (nearby != null && nearby.owner().equals(player.getUUID())) {
            return Stations.byId(nearby.id());
        }
        for (var station : me.welbevik.unbound.space.station.own.OwnStations.of(player.level().getServer()).all()) {
            if (station.owner().equals(player.getUUID()) && station.built()) {
                return Stations.byId(station.id());
            }
        }
        return null;
    }

    /**
     * The runner's own station in one line: owner, level, modules per socket, what is pending,
     * building, emitter, crew, the values of each work it has and the lift state.
     */
    private static int station(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var registry = me.welbevik.unbound.space.station.own.OwnStations.of(player.level().getServer());
        var station = ownStation(player);
        // own is the registry record behind the Station. It can be null when ownStation found
        // nothing or Stations.byId gave a station the registry no longer holds.
        var own = station == null ? null : registry.get(station.id());
        // The lift state is built first so that every reply, including the "none" ones, ends with
        // it.
        var lift = " lift=" + me.welbevik.unbound.space.station.own.OwnLift.state(player);
        if (own == null) {
            // With no usable station, the first registry entry the runner owns is reported with
            // its built and pending fields and result 0. This covers a claim that is not built
            // yet.
            for (var claimed : registry.all()) {
                if (claimed.owner().equals(player.getUUID())) {
                    return say(context, "station: " + claimed.id() + " owner=" + claimed.ownerName()
                            + " built=" + claimed.built() + " pending=" + claimed.pending() + lift, false);
                }
            }
            return say(context, "station: none" + lift, false);
        }
        // Work values are asked for at the current game time of the runner's level.
        var now = player.level().getGameTime();
        var knobs = new StringBuilder();
        // Only works the station has are listed. Each value array is printed with its spaces
        // removed, for example [3,0,1].
        for (var knob : me.welbevik.unbound.space.station.own.OwnWorks.Work.values()) {
            if (own.has(knob.id())) {
                knobs.append(' ').append(knob.id()).append('=')
                        .append(java.util.Arrays.toString(
                                me.welbevik.unbound.space.station.own.OwnWorks.values(registry, own, knob, now)).replace(" ", ""));
            }
        }
        // Spaces are stripped from every map and list, and the modules are copied into a TreeMap
        // so sockets come out sorted by name. The line stays a stable set of space-separated
        // key=value tokens.
        return say(context, "station: " + own.id() + " owner=" + own.ownerName()
                        + " built=" + own.built() + " level=" + own.level()
                        + " modules=" + new TreeMap<>(own.modules()).toString().replace(" ", "")
                        + " pending=" + own.pending().toString().replace(" ", "")
                        + " building=" + me.welbevik.unbound.space.station.own.OwnBuilder.building(own.id())
                        + " emitter=" + own.emitter().map(pos -> pos.pos().toShortString().replace(" ", "")).orElse("none")
                        + " crew=" + me.welbevik.unbound.space.station.own.OwnCrew.of(registry, own.id()).toString().replace(" ", "")
                        + " works:" + knobs + lift, true);
    }

    /** Teleports the runner, not flying, to a named spot of their own station's layout. */
    private static int stationSpot(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The station's own space level is looked up from its dimension key, so the teleport may
        // cross levels.
        var player = context.getSource().getPlayerOrException();
        var station = ownStation(player);
        var layout = station == null ? null : station.layout();
        var level = station == null ? null : player.level().getServer().getLevel(station.space());
        var spot = StringArgumentType.getString(context, "spot");
        // A missing station, a layout, a loaded level or the spot name all give the same reply, so
        // the reply does not say which check failed.
        if (layout == null || level == null || !layout.spots().containsKey(spot)) {
            return say(context, "station: no own station or no spot " + spot, false);
        }
        // The layout spot is passed through station.toWorld to get a world position. The teleport
        // keeps the player's yaw and sets pitch to 0.
        var at = station.toWorld(layout.spot(spot));
        // Flying is switched off before the teleport, so the player arrives standing, not hovering
        // at the spot.
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        player.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), player.getYRot(), 0, true);
        return say(context, "station: " + station.id() + " spot " + spot + " at " + place(at), true);
    }

    /**
     * Stands four blocks in front of a mount socket of the own station and uses the main-hand
     * stack on the block just in front of the mount, one up, then reports the station's level
     * and what the socket holds.
     */
    private static int stationKit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var station = ownStation(player);
        var socket = StringArgumentType.getString(context, "socket");
        // The socket word is looked up in OwnLayouts. An unknown socket gives a null mount and the
        // same reply as having no station.
        var mount = me.welbevik.unbound.space.station.own.OwnLayouts.mount(socket);
        var level = station == null ? null : player.level().getServer().getLevel(station.space());
        if (station == null || mount == null || level == null) {
            return say(context, "station: no own station or no socket " + socket, false);
        }
        var facingVec = mount.outward();
        // The clicked block is one step against the mount's outward direction and one up, on x and
        // z only. A mount block at 10 5 0 with outward 1 0 0 gives 9 6 0 before toWorldBlock.
        var opening = station.toWorldBlock(mount.block().getX() - facingVec.getX(),
                mount.block().getY() + 1, mount.block().getZ() - facingVec.getZ());
        // The standing point is four steps back on the same line, centred in its block: 6.5 5 0.5
        // for the same mount, then passed through toWorld.
        var standing = station.toWorld(
                mount.block().getX() - facingVec.getX() * 4 + 0.5,
                mount.block().getY(), mount.block().getZ() - facingVec.getZ() * 4 + 0.5);
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        // The player's yaw is kept as it is and pitch is set to 0. Only the position is chosen,
        // and press aims the click at the block by itself.
        player.teleportTo(level, standing.x, standing.y, standing.z, java.util.Set.of(), player.getYRot(), 0, true);
        // press uses whatever the player holds in the main hand, so the kit item must be in hand
        // before the command runs.
        var line = press(player, level, opening);
        var registry = me.welbevik.unbound.space.station.own.OwnStations.of(level.getServer());
        // The registry record is read again after the click, so level and socket show the result.
        // A station that is gone reads as level -1 with the socket free.
        var after = registry.get(station.id());
        return say(context, "station: kit on " + socket + ": " + line + "; level="
                + (after == null ? -1 : after.level()) + " socket="
                + (after == null || !after.modules().containsKey(socket) ? "free" : after.modules().get(socket)), true);
    }

    /**
     * Uses the main-hand stack on a station module's desk, teleporting to the module's spot
     * first when the runner is in another level or more than six blocks away, and reports the
     * menu that opened.
     */
    private static int stationDesk(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The work word names a module. Its desk is the layout spot with "_desk" added, for
        // example "lab" and "lab_desk".
        var player = context.getSource().getPlayerOrException();
        var station = ownStation(player);
        var layout = station == null ? null : station.layout();
        var level = station == null ? null : player.level().getServer().getLevel(station.space());
        var spot = StringArgumentType.getString(context, "work");
        if (layout == null || level == null || !layout.spots().containsKey(spot + "_desk")) {
            return say(context, "station: no own station or no module " + spot, false);
        }
        // The desk spot's world position is floored to the block that is clicked. The plain spot
        // is where the player stands.
        var block = BlockPos.containing(station.toWorld(layout.spot(spot + "_desk")));
        var at = station.toWorld(layout.spot(spot));
        // A teleport happens only when the player is in another level or more than 6 blocks from
        // the spot; 36 is 6 squared, since distanceToSqr is used.
        if (player.level() != level || player.distanceToSqr(at) > 36) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            player.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), player.getYRot(), 0, true);
        }
        return say(context, "station: desk " + spot + ": " + press(player, level, block)
                + ", menu " + menu(player), true);
    }

    /** Uses the main-hand stack on the block's top face at its centre, as a click delivers it,
     * and reports the result and what is left in hand. */
    private static String press(ServerPlayer player, net.minecraft.server.level.ServerLevel level, BlockPos block) {
        // The held stack is taken before the click. The hand is read again afterwards to report
        // what is left.
        var held = player.getMainHandItem();
        // The hit is on the block's top face at its centre, with the inside flag false, so it is
        // handled like a normal click from above.
        var clicked = new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(block),
                net.minecraft.core.Direction.UP, block, false);
        // The click goes through the player's server game mode, so the same checks and item rules
        // apply as for a real use.
        var outcome = player.gameMode.useItemOn(player, level, held,
                net.minecraft.world.InteractionHand.MAIN_HAND, clicked);
        // The report names the block that stands there after the click, the outcome's class name
        // and the main hand afterwards, for example "2 iron_ingot" or "empty".
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(block).getBlock()).getPath()
                + " at " + block.toShortString() + " -> " + outcome.getClass().getSimpleName()
                + ", hand " + (player.getMainHandItem().isEmpty() ? "empty"
                : player.getMainHandItem().getCount() + " "
                + BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).getPath());
    }

    /** The class name of the player's open menu, skipping anonymous subclasses. */
    private static String menu(ServerPlayer player) {
        // Anonymous menu classes have an empty simple name, so the loop walks up to the first
        // named superclass.
        Class<?> menu = player.containerMenu.getClass();
        while (menu.isAnonymousClass() && menu.getSuperclass() != null) {
            menu = menu.getSuperclass();
        }
        return menu.getSimpleName();
    }

    /** Shift-moves every stack of the player's inventory into the open chest window, then
     * reports how many stacks moved and how many hold slots are filled. */
    private static int stationStow(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Only a vanilla ChestMenu counts as a hold window, and any other open menu is named in
        // the refusal.
        var player = context.getSource().getPlayerOrException();
        if (!(player.containerMenu instanceof net.minecraft.world.inventory.ChestMenu menu)) {
            return say(context, "station: stow: no hold window is open (" + menu(player) + ")", false);
        }
        int moved = 0;
        // In a ChestMenu the first rows·9 slots belong to the container and the rest to the
        // player. Three rows put the player's slots at 27 and above, and only those are
        // shift-moved.
        for (int i = menu.getRowCount() * 9; i < menu.slots.size(); i++) {
            if (menu.getSlot(i).hasItem()) {
                // moved counts each occupied player slot that gets a quick move, whether or not
                // the whole stack fits into the hold.
                menu.quickMoveStack(player, i);
                moved++;
            }
        }
        // The changes are sent to the client after all moves, so the open window shows the new
        // contents.
        menu.broadcastChanges();
        int kept = 0;
        // kept counts filled container slots, not items, so a full stack and a single item each
        // count as 1.
        for (int i = 0; i < menu.getRowCount() * 9; i++) {
            kept += menu.getSlot(i).hasItem() ? 1 : 0;
        }
        return say(context, "station: stow: moved " + moved + " stacks, hold keeps " + kept, moved > 0);
    }

    /**
     * Interacts with the nearest native (≤16 blocks) with the main hand, then reports the result
     * and the own station's crew.
     */
    private static int stationCrew(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        NativeCreature creature = null;
        // The closest native is picked by squared distance inside the player's box grown by 16 on
        // each axis.
        for (var c : player.level().getEntitiesOfClass(NativeCreature.class, player.getBoundingBox().inflate(16.0))) {
            if (creature == null || c.distanceToSqr(player) < creature.distanceToSqr(player)) {
                creature = c;
            }
        }
        if (creature == null) {
            return say(context, "station: crew: no native within 16 blocks", false);
        }
        // The main hand is used on the creature at its own position. The result's class name is
        // reported as returned.
        var result = player.interactOn(creature, net.minecraft.world.InteractionHand.MAIN_HAND, creature.position());
        // The crew is read after the interaction, so a native that joined shows up in the list.
        // Without an own station the list is empty.
        var station = ownStation(player);
        var crew = station == null ? java.util.List.<String>of()
                : me.welbevik.unbound.space.station.own.OwnCrew.of(
                        me.welbevik.unbound.space.station.own.OwnStations.of(player.level().getServer()), station.id());
        return say(context, "station: crew: shown to " + BuiltInRegistries.ENTITY_TYPE.getKey(creature.getType()).getPath()
                + " -> " + result.getClass().getSimpleName()
                + ", crew=" + crew.toString().replace(" ", ""), true);
    }

    /** The haven lair's centre and state in the solar system. */
    private static int lair(CommandContext<CommandSourceStack> context) {
        // getLevel gives null when the solar system level is not present on this server, and the
        // command then stops with result 0.
        var level = context.getSource().getServer().getLevel(SpaceMap.SOLAR_SYSTEM);
        if (level == null) {
            return say(context, "lair: no cosmos", false);
        }
        // The state is read with false as its second argument, and the centre is formatted with
        // place to whole blocks.
        var state = me.welbevik.unbound.space.combat.HavenLair.state(level, false);
        return say(context, "lair: centre " + place(me.welbevik.unbound.space.combat.HavenLair.centre()) + " " + state, true);
    }

    /** The road marks report for the runner's level. */
    private static int marks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The report is for the runner's current level and is added straight after "marks:".
        var player = context.getSource().getPlayerOrException();
        return say(context, "marks:" + me.welbevik.unbound.script.marks.RoadMarks.report(player.level()), true);
    }
}
