/*
 * Shows a blueprint as a translucent ghost in the world and steers the player to it. show() picks
 * a heart position, either on a heart block the player is looking at or at the cheapest spot found
 * ahead of them, and place() stores it in the shared static plan and site, sizes the bounding box
 * and posts a notice. submit() runs every render frame: it drops the frame when the level changes
 * or the player walks off, re-reads the build every 10 game ticks through check(), which rebuilds
 * the missing list and its outline, and then draws block models, edges and a rising scan
 * rectangle. feed() adds particle effects for the first seconds, and the public accessors read the
 * same static state.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.block.Blueprint;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.util.Since;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws the missing and wrong blocks of a blueprint as a ghost in the world and guides the
 * player towards it until it is seen.
 */
public final class SchemeGhost {
    // Beyond LEAVE blocks from the heart the frame is dropped.
    private static final double LEAVE = 160;
    private static final double DRAW = 96;

    /**
     * Range that the look-ahead distance in site() is clamped to.
     */
    private static final int NEAREST = 3, FARTHEST = 8;
    /**
     * LIFT is how far floor() climbs and how far above the ground the heart may be raised; DROP is
     * how far floor() falls. NO_FLOOR means no support was found within range, and WALL means a
     * column is too tall or blocked by a tree, or has no piece.
     */
    private static final int LIFT = 5, DROP = 12, NO_FLOOR = Integer.MIN_VALUE, WALL = Integer.MAX_VALUE;
    /**
     * seek() gives up this many milliseconds after shownAt.
     */
    private static final long SEEK_MILLIS = 30000;
    /**
     * Base colour of the ring, sparks and beam drawn by feed().
     */
    private static final int COLOUR = 0x9CF0FF;
    /**
     * Shared seed passed to every particle effect.
     */
    private static final int SEED = 7019;
    /**
     * Null while no frame is shown; readers copy it into a local before using it.
     */
    private static @Nullable Plan plan;
    /**
     * Result of the last check(), in the plan's piece order, with the heart last when it is
     * missing.
     */
    private static List<Missing> missing = List.of();
    /**
     * Smallest Y among the missing pieces; that row gets the highlighted colours.
     */
    private static int lowest;

    private record Plan(Blueprint blueprint, ClientLevel level, BlockPos heart, Direction facing,
                        List<Blueprint.Piece> pieces) {}

    // A candidate placement and how it was judged.
    private record Site(BlockPos heart, int blocked, int low, int lift, boolean grounded,
                        boolean aimed, int ahead, int hidden, int samples, boolean standing) {
        /**
         * Judges the site against the piece count. Example with size 20: 7 blocked gives 35 < 40,
         * and with 3 of 8 samples hidden (6 <= 8) it is "blocked"; 8 blocked gives 40 < 40, false,
         * so "cramped". A site that is not grounded is "air" whatever else holds.
         */
        String told(int size) {
            if (!grounded) return "air";
            if (blocked * 5 < size * 2 && (blocked <= 0 || hidden * 2 <= samples))
                return blocked > 0 ? "blocked" : "clear";
            return "cramped";
        }
    }
    private static @Nullable Site site;
    /**
     * Counts from the most recent frame, reported by drawn().
     */
    private static int drawnBlocks, drawnEdges, framedBlocks;
    /** Whether the guide keeps pointing towards the frame until it is seen. */
    private static boolean seeking;

    /**
     * Farthest horizontal distance, in blocks, at which looked-at ground is taken as the spot.
     */
    private static final double POINT = 14;
    /**
     * A unit segment between two block corners; wrong marks an occupied spot (drawn red), heart
     * marks an edge touching the missing heart (drawn gold).
     */
    private record Edge(int x0, int y0, int z0, int x1, int y1, int z1, boolean wrong, boolean heart) {}
    private static List<Edge> edges = List.of();
    /**
     * World-space box around all pieces and the heart; the max values are exclusive (+1), so the
     * box covers whole blocks.
     */
    private static int boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ;
    /**
     * Marks checked as not yet run; recheck() returns nothing while it holds.
     */
    private static final long NEVER = Long.MIN_VALUE;
    /** When the frame appeared — drives the unfolding rise and the particle effects. */
    private static long shownAt;
    /**
     * Game time of the last check().
     */
    private static long checked = NEVER;
    /**
     * Makes sure feed() is registered with Stage only once; it stays registered after hide() and
     * returns early while there is no plan.
     */
    private static boolean staged;

    private SchemeGhost() {}

    /**
     * Compares the blueprint by reference and also requires the plan's level to be the current
     * one, so a frame left from another level reads as not shown.
     */
    public static boolean showing(Blueprint blueprint) {
        Plan showing = plan;
        return showing != null && showing.blueprint == blueprint
                && showing.level == Minecraft.getInstance().level;
    }

    /**
     * shownAt, the box and checked are left as they are; nothing reads them while plan is null.
     */
    public static void hide() {
        plan = null;
        site = null;
        missing = List.of();
        edges = List.of();
        seeking = false;
        drawnBlocks = drawnEdges = framedBlocks = 0;
    }

    /** Shows the frame for the blueprint; false only when there is no player or level. */
    public static boolean show(Blueprint blueprint) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) return false;
        Direction yaw = player.getDirection();
        // Looking at an existing heart block puts the frame right on that heart.
        HitResult target = player.pick(48, 1, false);
        if (target instanceof BlockHitResult hit && target.getType() == HitResult.Type.BLOCK) {
            BlockState looked = level.getBlockState(hit.getBlockPos());
            if (looked.is(blueprint.heart())) {
                // A blueprint that turns with its heart follows the looked-at block's facing;
                // otherwise the fixed shown direction is used.
                Direction toward = blueprint.turn() == Blueprint.Turn.HEART
                        && looked.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                                ? looked.getValue(BlockStateProperties.HORIZONTAL_FACING) : Blueprint.SHOWN;
                List<Blueprint.Piece> pieces = blueprint.pieces(toward);
                BlockPos heart = hit.getBlockPos().immutable();
                // A hand-made site: grounded and aimed, one sample with none hidden, and standing,
                // which picks the misplaced-heart warning and lets check() drop the frame once
                // that heart is removed.
                Site aimed = new Site(heart, blocked(level, blueprint, pieces, heart)[0], 0, 0,
                        true, true, 0, 0, 1, true);
                place(new Plan(blueprint, level, heart, toward, pieces), aimed, player);
                return true;
            }
        }
        // Turning blueprints are laid facing back towards the player.
        Direction heading = blueprint.turn() == Blueprint.Turn.HEART
                ? yaw.getOpposite() : Blueprint.SHOWN;
        List<Blueprint.Piece> pieces = blueprint.pieces(heading);
        Site chosen = site(level, player, target, yaw, blueprint, pieces);
        place(new Plan(blueprint, level, chosen.heart, heading, pieces), chosen, player);
        return true;
    }

    /**
     * Order matters: plan and site are set and the box measured before where() and distance() read
     * the box below; checked is reset to NEVER, which recheck() treats as not yet read.
     */
    private static void place(Plan placed, Site chosen, LocalPlayer player) {
        plan = placed;
        site = chosen;
        checked = NEVER;
        missing = List.of();
        edges = List.of();
        shownAt = Util.getMillis();
        measure(placed);
        if (!staged) {
            staged = true;
            Stage.source(SchemeGhost::feed);
        }
        int size = placed.blueprint.size();
        // A cramped site only warns and turns seeking off; every other case ends with a direction
        // hint or the distance.
        switch (chosen.told(size)) {
            case "cramped" -> {
                Notice.show(Notice.Kind.WARN, Texts.guide(chosen.standing
                        ? "scheme.ghost.heart_misplaced" : "scheme.ghost.cramped", chosen.blocked, size));
                seeking = false;
                return;
            }
            case "air" -> Notice.show(Notice.Kind.WARN, Texts.guide("scheme.ghost.air"));
            case "blocked" -> Notice.show(Notice.Kind.HINT,
                    Texts.guide("scheme.ghost.blocked", chosen.blocked, size));
            default -> {}
        }
        Component where = where(placed, player);
        // where() returns null when the frame is already in view, so seeking only starts when it
        // is not.
        seeking = where != null;
        Notice.show(Notice.Kind.HINT, where != null ? where
                : Texts.guide("scheme.ghost.shown", distance(player)));
    }

    /**
     * Chooses where the frame goes. Looking at ground within reach places it there; otherwise
     * spots ahead of the player are tried, nearest and straightest first, and the one with the
     * lowest cost (blocked pieces, lift, distance, sideways offset, floating, hidden pieces) wins.
     */
    private static Site site(ClientLevel level, LocalPlayer player, HitResult target,
                             Direction yaw, Blueprint blueprint, List<Blueprint.Piece> pieces) {
        int[] bounds = bounds(pieces);
        // Block Y of the player's feet; the small nudge keeps a player standing a hair below a
        // block top on that block.
        int floor = Mth.floor(player.getY() + 0.01);
        if (target instanceof BlockHitResult hit && target.getType() == HitResult.Type.BLOCK) {
            BlockPos hitBlock = hit.getBlockPos();
            boolean replaceable = level.getBlockState(hitBlock).canBeReplaced();
            // Replaceable blocks such as grass become the spot itself; otherwise the spot is the
            // block above the hit one.
            BlockPos tread = replaceable ? hitBlock : hitBlock.above();
            double forward = Math.hypot(tread.getX() + 0.5 - player.getX(),
                    tread.getZ() + 0.5 - player.getZ());
            // Looked-at ground is used only when it is replaceable or its top face was hit, and it
            // lies between 2.5 and POINT blocks away horizontally.
            if ((replaceable || hit.getDirection() == Direction.UP)
                    && forward >= 2.5 && forward <= POINT) {
                return evaluate(level, player, blueprint, pieces, bounds, yaw,
                        tread.getX(), tread.getZ(), tread.getY(), true, (int) Math.round(forward));
            }
        }
        // The footprint's height and width set how far ahead to start looking.
        int span = yaw.getAxis() == Direction.Axis.X
                ? bounds[5] - bounds[2] + 1 : bounds[3] - bounds[0] + 1;
        // Reach grows with height so a tall frame fits in view, and with half the span across the
        // view. Example: height 7 gives (7 - 1.6) / 0.6 = 9, span 5 gives 3, and 9 is clamped to
        // 8; height 3 with span 4 gives max(2.33, 2.5), which rounds to 3.
        int reach = Mth.clamp(Math.round(Math.max(
                (bounds[4] - bounds[1] + 1 - 1.6F) / 0.6F, span / 2F + 0.5F)), NEAREST, FARTHEST);
        // Horizontal unit vector of the exact look direction, while side steps along the cardinal
        // axis to the player's right.
        Vec3 ahead = Vec3.directionFromRotation(0, player.getYRot());
        Direction side = yaw.getClockWise();
        Site best = null;
        int bestCost = Integer.MAX_VALUE;
        probe:
        for (int deeper : new int[]{0, 1, 2, 3, 4, 5, -1}) {
            int depth = reach + deeper;
            if (depth < 2) continue;
            // Sideways shifts alternate right and left, growing outwards.
            for (int fan : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                Site option = evaluate(level, player, blueprint, pieces, bounds, yaw,
                        Mth.floor(player.getX() + ahead.x * depth) + side.getStepX() * fan,
                        Mth.floor(player.getZ() + ahead.z * depth) + side.getStepZ() * fan,
                        floor, false, reach + deeper);
                // Lower is better. Example: 2 blocked of which 1 is low gives (2 + 2) * 6 = 24,
                // lift -1 gives 3, one deeper gives 2, fan -1 gives 2, one hidden gives 2, for 33
                // in all; an ungrounded spot adds 60. Only the first candidate (deeper 0, fan 0)
                // can score zero.
                int debt = (option.blocked + option.low * 2) * 6
                        + Math.abs(option.lift) * 3 + (deeper < 0 ? 3 : deeper * 2)
                        + Math.abs(fan) * 2 + (option.grounded ? 0 : 60) + option.hidden * 2;
                if (debt < bestCost) {
                    bestCost = debt;
                    best = option;
                }
                if (debt == 0) break probe;
            }
        }
        // Never null: reach is at least 3, so candidates are always evaluated and every debt is
        // below the starting cost.
        return best;
    }

    private static int[] bounds(List<Blueprint.Piece> pieces) {
        // Starts at zero, so the heart's own origin is always inside; indices 0 to 2 hold min x, y
        // and z, and 3 to 5 hold max x, y and z.
        int[] bounds = new int[6];
        for (Blueprint.Piece piece : pieces) {
            BlockPos offset = piece.offset();
            bounds[0] = Math.min(bounds[0], offset.getX());
            bounds[1] = Math.min(bounds[1], offset.getY());
            bounds[2] = Math.min(bounds[2], offset.getZ());
            bounds[3] = Math.max(bounds[3], offset.getX());
            bounds[4] = Math.max(bounds[4], offset.getY());
            bounds[5] = Math.max(bounds[5], offset.getZ());
        }
        return bounds;
    }

    /** Evaluates placing the frame so that its near edge sits on the given spot. */
    private static Site evaluate(ClientLevel level, LocalPlayer player,
                                 Blueprint blueprint, List<Blueprint.Piece> pieces, int[] bounds,
                                 Direction yaw, int atX, int atZ, int atY,
                                 boolean aimed, int ahead) {
        // Along the facing axis the near edge (min for a positive step, max for a negative one)
        // lands on the spot; across it the footprint is centred. Example: x from -2 to 3 facing +X
        // gives heartX = atX + 2; facing along Z gives floorDiv(1, 2) = 0, so heartX = atX.
        int heartX = atX - (yaw.getStepX() > 0 ? bounds[0]
                : yaw.getStepX() < 0 ? bounds[3] : Math.floorDiv(bounds[0] + bounds[3], 2));
        int heartZ = atZ - (yaw.getStepZ() > 0 ? bounds[2]
                : yaw.getStepZ() < 0 ? bounds[5] : Math.floorDiv(bounds[2] + bounds[5], 2));
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int width = bounds[3] - bounds[0] + 1;
        int depth = bounds[5] - bounds[2] + 1;
        // Lowest piece height per footprint column; the heart column always counts.
        int[] feet = new int[width * depth];
        // Columns without a piece stay WALL and are ignored when the lift is worked out.
        Arrays.fill(feet, WALL);
        // Cells are indexed (x - minX) * depth + (z - minZ); the heart column starts at the
        // heart's height above the footprint bottom.
        feet[(-bounds[0]) * depth + -bounds[2]] = -bounds[1];
        for (Blueprint.Piece piece : pieces) {
            int cell = (piece.offset().getX() - bounds[0]) * depth
                    + piece.offset().getZ() - bounds[2];
            feet[cell] = Math.min(feet[cell], piece.offset().getY() - bounds[1]);
        }
        // Surface height at the spot, or a sentinel.
        int aim = floor(level, at, atX, atZ, atY);
        // Without a usable surface at the spot, its own Y serves as the ground.
        int ground = aim == WALL || aim == NO_FLOOR ? atY : aim;
        // Flood the footprint from the aimed spot, following walkable steps between columns.
        int[] stand = new int[feet.length];
        Arrays.fill(stand, NO_FLOOR);
        boolean[] walked = new boolean[feet.length];
        int shelfX = heartX + bounds[0], shelfZ = heartZ + bounds[2];
        ArrayDeque<Integer> flood = new ArrayDeque<>();
        // The spot is always inside the footprint, because the heart was derived from it.
        int start = (atX - shelfX) * depth + atZ - shelfZ;
        walked[start] = true;
        // A spot without a floor seeds nothing, so no column is reached and the site is not
        // grounded.
        if (aim != WALL && aim != NO_FLOOR) {
            stand[start] = aim;
            flood.add(start);
        }
        // Breadth-first walk: each neighbour is measured with stride() from the surface of the
        // column it was reached from; walked is set even when the step fails, so a column is never
        // retried from another side.
        while (!flood.isEmpty()) {
            int cell = flood.poll();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                int x = cell / depth + direction.getStepX();
                int z = cell % depth + direction.getStepZ();
                if (x < 0 || z < 0 || x >= width || z >= depth || walked[x * depth + z]) continue;
                int reached = x * depth + z;
                walked[reached] = true;
                int surface = stride(level, at, shelfX + x, shelfZ + z, stand[cell]);
                if (surface == WALL || surface == NO_FLOOR) continue;
                stand[reached] = surface;
                flood.add(reached);
            }
        }
        // Each column needs the footprint bottom at surface minus that column's lowest piece
        // height, so that piece does not sink. Example: surface 64 with feet 2 gives 62, putting
        // that piece at 64; the maximum over all columns is taken.
        int lift = NO_FLOOR;
        boolean stands = false, rests = false;
        for (int i = 0; i < feet.length; i++) {
            if (feet[i] == WALL || stand[i] == NO_FLOOR) continue;
            stands = true;
            rests |= feet[i] == 0;
            lift = Math.max(lift, stand[i] - feet[i]);
        }
        // When no reached column has a piece on the bottom layer, the bottom is kept at least at
        // the ground.
        if (!rests) lift = Math.max(lift, ground);
        // Never more than LIFT above the ground, so one deep dip cannot raise the whole frame.
        int stem = Math.min(lift, ground + LIFT);
        BlockPos heart = new BlockPos(heartX, stem - bounds[1], heartZ);
        int[] collision = blocked(level, blueprint, pieces, heart);
        int[] sight = hidden(level, player, heart, pieces, bounds);
        // The aimed flag is stored as the site's aimed field, and stands is stored
        // as grounded.
        return new Site(heart, collision[0], collision[1], stem - atY, stands,
                aimed, ahead, sight[0], sight[1], false);
    }

    /**
     * Returns {blocked, low}: pieces occupied by something that neither fits nor can be replaced,
     * and how many of those are in the bottom three layers.
     */
    private static int[] blocked(ClientLevel level, Blueprint blueprint,
                                 List<Blueprint.Piece> pieces, BlockPos heart) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int floor = 0;
        // Lowest piece offset, never above 0 because the heart's layer counts.
        for (Blueprint.Piece piece : pieces) floor = Math.min(floor, piece.offset().getY());
        int blocked = 0;
        int low = 0;
        for (Blueprint.Piece piece : pieces) {
            BlockState state = level.getBlockState(at.setWithOffset(heart, piece.offset()));
            if (blueprint.fits(state, piece) || state.isAir() || state.canBeReplaced()) continue;
            blocked++;
            // Obstructions in the bottom three layers are counted separately.
            if (piece.offset().getY() - floor < 3) low++;
        }
        // The heart is checked on its own, and only its block type has to match.
        BlockState heartState = level.getBlockState(heart);
        if (!heartState.is(blueprint.heart()) && !heartState.isAir()
                && !heartState.canBeReplaced()) {
            blocked++;
            if (-floor < 3) low++;
        }
        return new int[]{blocked, low};
    }

    /**
     * Returns {hidden, samples} for rays from the eye to the bottom three layers. At most about
     * eight cells are sampled: with 20 cells the step is 3, giving indices 0, 3, ..., 18, so 7
     * samples. An empty list reports one sample so told() never divides by nothing.
     */
    private static int[] hidden(ClientLevel level, LocalPlayer player, BlockPos heart,
                                List<Blueprint.Piece> pieces, int[] bounds) {
        List<BlockPos> entry = new ArrayList<>();
        if (-bounds[1] < 3) entry.add(BlockPos.ZERO);
        for (Blueprint.Piece piece : pieces)
            if (piece.offset().getY() - bounds[1] < 3) entry.add(piece.offset());
        Vec3 eye = player.getEyePosition();
        int step = Math.max(1, (entry.size() + 7) / 8);
        int hidden = 0, samples = 0;
        for (int i = 0; i < entry.size(); i += step) {
            BlockPos offset = entry.get(i);
            Vec3 cell = new Vec3(heart.getX() + offset.getX() + 0.5,
                    heart.getY() + offset.getY() + 0.5, heart.getZ() + offset.getZ() + 0.5);
            // Visual shapes are used and fluids ignored, so water does not hide a piece.
            HitResult line = level.clip(new ClipContext(eye, cell, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, player));
            samples++;
            // Hidden: the line of sight hits a block clearly short of the piece itself.
            if (line.getType() == HitResult.Type.BLOCK && line.getLocation().distanceTo(cell) > 0.9) hidden++;
        }
        return new int[]{hidden, Math.max(1, samples)};
    }

    /**
     * Finds the walkable surface Y of a column. From a supporting block it climbs at most LIFT + 1
     * blocks and returns the first free one; a leaf or log stops the climb as WALL. From a free
     * block it falls up to DROP blocks. Example: air at 70 with solid ground at 66 returns 67.
     */
    private static int floor(ClientLevel level, BlockPos.MutableBlockPos at,
                             int x, int z, int fromY) {
        at.set(x, fromY, z);
        BlockState state = level.getBlockState(at);
        if (support(state)) {
            for (int rise = 0; rise <= LIFT && !tree(state); rise++) {
                at.setY(at.getY() + 1);
                state = level.getBlockState(at);
                if (!support(state)) return at.getY();
            }
            return WALL;
        }
        for (int fall = 0; fall < DROP; fall++) {
            at.setY(at.getY() - 1);
            if (support(level.getBlockState(at))) return at.getY() + 1;
        }
        return NO_FLOOR;
    }

    /**
     * Like {@link #floor}, but for stepping from one column to the next: climbs at most two
     * blocks and drops at most three.
     */
    private static int stride(ClientLevel level, BlockPos.MutableBlockPos at,
                              int x, int z, int fromY) {
        at.set(x, fromY, z);
        BlockState state = level.getBlockState(at);
        if (support(state)) {
            for (int rise = 0; rise < 2 && !tree(state); rise++) {
                at.setY(at.getY() + 1);
                state = level.getBlockState(at);
                if (!support(state)) return at.getY();
            }
            return WALL;
        }
        for (int fall = 0; fall <= 3; fall++) {
            at.setY(at.getY() - 1);
            if (support(level.getBlockState(at))) return at.getY() + 1;
        }
        return NO_FLOOR;
    }

    /** Solid blocks and fluids count as ground. */
    private static boolean support(BlockState state) {
        // Air, grass and other replaceable blocks do not hold up the frame, unless they carry
        // fluid.
        return !state.canBeReplaced() || !state.getFluidState().isEmpty();
    }

    /** Leaves and logs stop the climb to find a surface. */
    private static boolean tree(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
    }

    /**
     * Must run whenever plan changes heart or pieces, since distance(), where(), the drawing and
     * the particles all read the box.
     */
    private static void measure(Plan plan) {
        int[] bounds = bounds(plan.pieces);
        boxMinX = plan.heart.getX() + bounds[0];
        boxMinY = plan.heart.getY() + bounds[1];
        boxMinZ = plan.heart.getZ() + bounds[2];
        boxMaxX = plan.heart.getX() + bounds[3] + 1;
        boxMaxY = plan.heart.getY() + bounds[4] + 1;
        boxMaxZ = plan.heart.getZ() + bounds[5] + 1;
    }

    /**
     * Distance from the player to the nearest box point, horizontal from the feet and vertical
     * from the eye; zero inside the box, and never reported below 1. Example: 3.4 blocks beside
     * the box at a height within it gives 3.
     */
    private static int distance(LocalPlayer player) {
        double dx = Math.max(Math.max(boxMinX - player.getX(), player.getX() - boxMaxX), 0);
        double dz = Math.max(Math.max(boxMinZ - player.getZ(), player.getZ() - boxMaxZ), 0);
        double dy = Math.max(Math.max(boxMinY - player.getEyeY(), player.getEyeY() - boxMaxY), 0);
        return Math.max(1, (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)));
    }

    /**
     * Returns null when the frame counts as seen: the eye is within half a block of the box, the
     * 48-block view ray crosses it, its centre point is on screen, or both lower points are.
     */
    private static @Nullable Component where(Plan plan, LocalPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 eye = camera.position();
        Vector3fc forwardVector = camera.forwardVector();
        Vector3fc upVector = camera.upVector();
        Vector3fc leftVector = camera.leftVector();
        AABB box = new AABB(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ);
        if (box.inflate(0.5).contains(eye)
                || box.clip(eye, eye.add(forwardVector.x() * 48,
                        forwardVector.y() * 48, forwardVector.z() * 48)).isPresent()) return null;
        // tan of half the clamped field of view, shrunk to 82% so points near the screen border do
        // not count. Example: fov 70 gives tan 35° * 0.82 = 0.574, so at depth 10 a point counts
        // within 5.74 blocks up or down, and that width times the aspect ratio sideways.
        double fovScale = Math.tan(Math.toRadians(Mth.clamp(camera.getFov(), 30, 110) / 2)) * 0.82;
        double aspect = (double) minecraft.getWindow().getWidth()
                / Math.max(1, minecraft.getWindow().getHeight());
        double midX = (boxMinX + boxMaxX) / 2.0;
        double midZ = (boxMinZ + boxMaxZ) / 2.0;
        // Three test heights: the centre, just above the base, and up to chest height. The frame
        // counts as seen when the centre or both lower points are on screen.
        double[] heights = {(boxMinY + boxMaxY) / 2.0, boxMinY + 0.5, Math.min(boxMaxY - 0.5, boxMinY + 2.5)};
        double offsetRight = 0, offsetUp = 0;
        int inView = 0;
        for (int i = 0; i < heights.length; i++) {
            double dx = midX - eye.x;
            double dy = heights[i] - eye.y;
            double dz = midZ - eye.z;
            // Projects the offset onto the camera axes: depth ahead, up, and right as the negated
            // left component.
            double depth = dx * forwardVector.x() + dy * forwardVector.y() + dz * forwardVector.z();
            double up = dx * upVector.x() + dy * upVector.y() + dz * upVector.z();
            double right = -(dx * leftVector.x() + dy * leftVector.y() + dz * leftVector.z());
            // Points less than 0.3 blocks ahead, or behind the camera, never count as on screen.
            boolean visible = depth > 0.3 && Math.abs(up) < depth * fovScale
                    && Math.abs(right) < depth * fovScale * aspect;
            if (i == 0) {
                if (visible) return null; // centre on screen: found
                offsetRight = right;
                offsetUp = up;
            } else if (visible) {
                inView++;
            }
        }
        if (inView == 2) return null;
        // Bearing of the frame centre from the player's feet relative to their yaw, wrapped to
        // -180..180, using the game's yaw convention atan2(-dx, dz).
        double yaw = Mth.wrapDegrees(Math.toDegrees(Math.atan2(
                -(midX - player.getX()), midZ - player.getZ())) - player.getYRot());
        // Beyond 125° it is behind and beyond 50° to one side; nearer the view line the larger
        // on-screen offset of the centre picks above, below, right or left. Example: 80° reads
        // "right".
        String side = Math.abs(yaw) > 125 ? "behind" : Math.abs(yaw) > 50
                ? yaw > 0 ? "right" : "left" : Math.abs(offsetUp) > Math.abs(offsetRight)
                ? offsetUp > 0 ? "above" : "below" : offsetRight > 0 ? "right" : "left";
        return Texts.guide("scheme.ghost.where",
                Texts.guide("scheme.ghost.side." + side), distance(player));
    }

    private static void check(Plan plan) {
        ClientLevel level = plan.level;
        BlockState heart = level.getBlockState(plan.heart);
        // The frame was laid on an existing heart that is now gone: drop the stale frame.
        Site chosen = site;
        // Applies only where the heart position is loaded, so an unloaded chunk is not taken as a
        // removed heart.
        if (chosen != null && chosen.standing && level.isLoaded(plan.heart)
                && !heart.is(plan.blueprint.heart())) {
            hide();
            return;
        }
        // The heart was turned: the pieces are rebuilt for the new facing, written back to the
        // static plan and re-measured, and the rest of this check uses the new plan.
        if (heart.is(plan.blueprint.heart()) && plan.blueprint.turn() == Blueprint.Turn.HEART
                && heart.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && heart.getValue(BlockStateProperties.HORIZONTAL_FACING) != plan.facing) {
            Direction facing = heart.getValue(BlockStateProperties.HORIZONTAL_FACING);
            plan = new Plan(plan.blueprint, level, plan.heart, facing,
                    plan.blueprint.pieces(facing));
            SchemeGhost.plan = plan;
            measure(plan);
        }
        List<Missing> missing = new ArrayList<>();
        int lowest = Integer.MAX_VALUE;
        // Pieces in unloaded chunks are skipped, so they count as neither missing nor placed.
        for (Blueprint.Piece piece : plan.pieces) {
            BlockPos at = plan.heart.offset(piece.offset());
            if (!level.isLoaded(at)) continue;
            BlockState state = level.getBlockState(at);
            if (plan.blueprint.fits(state, piece)) continue;
            // wrong marks a spot occupied by something that is not air and cannot be replaced.
            missing.add(new Missing(at, piece.shown(), !state.isAir() && !state.canBeReplaced(), false));
            lowest = Math.min(lowest, at.getY());
        }
        if (!heart.is(plan.blueprint.heart())) {
            missing.add(new Missing(plan.heart, plan.blueprint.heartShown(plan.facing),
                    !heart.isAir() && !heart.canBeReplaced(), true));
            lowest = Math.min(lowest, plan.heart.getY());
        }
        // Nothing left to place: the frame is hidden and the done notice needs a player, while the
        // sound is played regardless.
        if (missing.isEmpty()) {
            hide();
            if (Minecraft.getInstance().player != null) {
                Notice.show(Notice.Kind.DONE, Texts.guide("scheme.ghost.done"));
            }
            Ui.play(ModSounds.of("act.scheme.done"), 1.3F, 0.7F);
            return;
        }
        // Record equality keeps the old outline unless the set or order of missing pieces changed;
        // the order follows plan.pieces, so it is stable between checks.
        if (!missing.equals(SchemeGhost.missing)) {
            SchemeGhost.missing = missing;
            edges = outline(missing);
        }
        SchemeGhost.lowest = lowest;
    }

    /** While seeking, keeps telling the player where the frame is until it is seen or the
     *  seek times out. */
    private static void seek(Plan plan) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Seeking is turned off by place(), by hide(), by the timeout, or once where() reports the
        // frame seen.
        if (!seeking || player == null) return;
        // Wait while a screen is open.
        if (Minecraft.getInstance().gui.screen() != null) return;
        // The timeout runs from shownAt, so time spent behind a screen still counts.
        if (Util.getMillis() - shownAt > SEEK_MILLIS) {
            seeking = false;
            return;
        }
        Component where = where(plan, player);
        // Seen: the held direction hint is replaced once by the distance hint, and seeking stops.
        if (where == null) {
            seeking = false;
            Notice.show(Notice.Kind.HINT, Texts.guide("scheme.ghost.shown", distance(player)));
        } else {
            Notice.showHeld(Notice.Kind.HINT, where);
        }
    }

    /** Treats the missing blocks as one solid and emits only the edges on its outline. */
    private static List<Edge> outline(List<Missing> missing) {
        // Wrong blocks are boxed on their own and kept out of the solid, so the outline wraps only
        // the empty missing spots.
        Set<BlockPos> solid = new HashSet<>();
        BlockPos heart = null;
        List<Edge> out = new ArrayList<>();
        for (Missing part : missing) {
            if (part.wrong()) {
                // Wrong blocks get all 12 of their own edges.
                BlockPos at = part.at();
                for (int axis = 0; axis < 3; axis++) {
                    for (int u = 0; u < 4; u++) {
                        // du and dv step the two axes across the edge: for x edges they are y and
                        // z, for y edges x and z, and for z edges x and y.
                        int du = u & 1, dv = u >> 1;
                        int x0 = at.getX() + (axis == 0 ? 0 : du);
                        int y0 = at.getY() + (axis == 1 ? 0 : (axis == 0 ? du : dv));
                        int z0 = at.getZ() + (axis == 2 ? 0 : dv);
                        out.add(new Edge(x0, y0, z0, x0 + (axis == 0 ? 1 : 0), y0 + (axis == 1 ? 1 : 0),
                                z0 + (axis == 2 ? 1 : 0), true, false));
                    }
                }
            } else {
                solid.add(part.at());
                if (part.heart()) heart = part.at();
            }
        }
        // One set of start corners per axis, so an edge shared by neighbouring cubes is emitted at
        // most once.
        List<Set<BlockPos>> lines = List.of(new HashSet<>(), new HashSet<>(), new HashSet<>());
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (BlockPos cell : solid) {
            for (int axis = 0; axis < 3; axis++) {
                for (int u = 0; u < 4; u++) {
                    int du = u & 1, dv = u >> 1;
                    // Each unit edge is keyed by its start corner per axis, so it is visited once.
                    int x0 = cell.getX() + (axis == 0 ? 0 : du);
                    int y0 = cell.getY() + (axis == 1 ? 0 : (axis == 0 ? du : dv));
                    int z0 = cell.getZ() + (axis == 2 ? 0 : dv);
                    if (!lines.get(axis).add(new BlockPos(x0, y0, z0))) continue;
                    // Of the four cubes sharing this edge, one or three solid make an outline
                    // edge, as do two diagonal ones; two side by side or four do not.
                    boolean[] hit = new boolean[4];
                    boolean nearHeart = false;
                    int inside = 0;
                    for (int i = 0; i < 4; i++) {
                        // The four cubes round an edge sit at 0 or -1 on the two cross axes:
                        // hit[0] is (0, 0), hit[1] is (-1, 0), hit[2] is (0, -1) and hit[3] is
                        // (-1, -1), so with two solid, hit[0] == hit[3] means a diagonal pair.
                        int a = -(i & 1), b = -(i >> 1);
                        probe.set(x0 + (axis == 0 ? 0 : a),
                                y0 + (axis == 1 ? 0 : (axis == 0 ? a : b)),
                                z0 + (axis == 2 ? 0 : b));
                        hit[i] = solid.contains(probe);
                        if (!hit[i]) continue;
                        inside++;
                        // An edge counts as near the heart when any of its four cubes is the
                        // heart; heart stays null when it is not missing, and then nothing
                        // matches.
                        nearHeart |= probe.equals(heart);
                    }
                    if (inside == 1 || inside == 3 || (inside == 2 && hit[0] == hit[3]))
                        out.add(new Edge(x0, y0, z0, x0 + (axis == 0 ? 1 : 0),
                                y0 + (axis == 1 ? 1 : 0), z0 + (axis == 2 ? 1 : 0),
                                false, nearHeart));
                }
            }
        }
        return out;
    }

    /** Milliseconds per storey of the rise, shortened so a tall structure still unfolds
     *  quickly. */
    private static float layerStep() {
        // Spreads the rise over about 700 ms. Example: 10 tall gives 70 ms per storey, 3 tall
        // gives 233 clamped to 120, and 30 tall gives 23 raised to 40.
        return Mth.clamp(700F / Math.max(1, boxMaxY - boxMinY), 40F, 120F);
    }

    /** Draws the ghost blocks, the outline edges and the rising scan outline. */
    public static void submit(SubmitNodeCollector nodes, PoseStack pose, CameraRenderState camera) {
        Plan pinned = plan;
        if (pinned == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the level, losing the player, or going more than LEAVE blocks from the heart
        // ends the frame.
        if (minecraft.level != pinned.level || minecraft.player == null
                || minecraft.player.position().distanceTo(Vec3.atCenterOf(pinned.heart)) > LEAVE) {
            hide();
            return;
        }
        long now = pinned.level.getGameTime();
        // Re-read the build every 10 game ticks, not every frame.
        if (Since.passed(now, checked, 10)) {
            checked = now;
            check(pinned);
            // check() may have hidden the frame or rebuilt the plan for a turned heart, so the
            // plan is read again.
            pinned = plan;
            if (pinned == null) return;
            seek(pinned);
        }
        // Nothing is drawn in a shadow pass, though the timed check above still runs.
        if (RenderCompat.shadowPass()) return;
        Vec3 cam = camera.pos;
        // Beyond 112 blocks from the camera the frame is kept but not drawn.
        if (Vec3.atCenterOf(pinned.heart).distanceTo(cam) > 112.0) return;
        float elapsed = Util.getMillis() - shownAt;
        // Oscillates between 0 and 1 with a period of about 2.1 seconds; the modulo keeps the
        // float argument small.
        float pulse = 0.5F + 0.5F * Mth.sin((Util.getMillis() % 100000) * 0.003F);
        float step = layerStep();
        List<Missing> missing = SchemeGhost.missing;
        List<Edge> lines = SchemeGhost.edges;
        int lowest = SchemeGhost.lowest;
        int baseY = boxMinY;
        int framed = 0;
        // Counts missing spots inside the view frustum, whether or not their layer has appeared
        // yet.
        for (Missing part: missing) if (camera.cullFrustum.isVisible(new AABB(part.at()))) framed++;
        framedBlocks = framed;

        // Missing blocks: their models, tinted and translucent, fading in layer by layer.
        nodes.submitCustomGeometry(pose, RenderTypes.translucentMovingBlock(), (entry, consumer) -> {
            QuadInstance quad = new QuadInstance();
            // Packed full block and sky light, so the ghost looks the same in the dark.
            quad.setLightCoords(15728880);
            PoseStack.Pose matrix = new PoseStack.Pose();
            int drawn = 0;
            for (Missing part: missing) {
                BlockPos p = part.at();
                // Each storey above the box bottom starts step milliseconds later. Example: step
                // 70, four storeys up: it appears at 280 ms and is fully faded in at 460 ms.
                float local = elapsed - (p.getY() - baseY) * step;
                if (local <= 0) continue;
                float arrive = Math.min(1F, local / 180F);
                // Starts white-hot and settles into its colour.
                float departing = Math.max(0F, 1F - local / 520F);
                // Despite the name, this is the lowest missing row.
                boolean topRow = p.getY() == lowest;
                float tint = part.wrong() ? 0.55F + 0.2F * pulse : part.heart() ? 0.72F
                        : topRow ? 0.6F + 0.18F * pulse : 0.44F;
                int color = part.wrong() ? 0xFF6A5C : part.heart() ? 0xF0C868
                        : topRow ? 0xB8F6FF : 0x8FC8F0;
                // Alpha is capped at 0.95, and the white flash adds up to 0.30 while departing is
                // high. Example: a settled plain block gives 0.44 * 255 = 112; its colour is
                // blended towards white by up to 70%.
                quad.setColor(Math.round(Math.min(0.95F, tint * arrive + 0.30F * departing * arrive) * 255) << 24
                        | Rgb.mix(color, 0xFFFFFF, departing * 0.7F));
                // Wrong blocks are drawn slightly larger than the block they overlap, the rest
                // slightly inset.
                float outset = part.wrong() ? 1.03F : 0.96F;
                matrix.set(entry);
                // Shifting by half the size change keeps the scaled cube centred: 0.96 insets 0.02
                // per side, 1.03 pushes out 0.015.
                matrix.translate((float) (p.getX() - cam.x) + (1 - outset) / 2,
                        (float) (p.getY() - cam.y) + (1 - outset) / 2,
                        (float) (p.getZ() - cam.z) + (1 - outset) / 2);
                matrix.scale(outset, outset, outset);
                for (BakedQuad baked : quads(part.state())) consumer.putBakedQuad(matrix, baked, quad);
                drawn++;
            }
            drawnBlocks = drawn;
        });

        // Outline edges, fading in layer by layer like the blocks.
        RenderType lineType = minecraft.gameRenderer.useImprovedTransparency()
                ? RenderTypes.linesTranslucentNoDepthWrite() : RenderTypes.linesTranslucent();
        float lineWidth = Math.max(2.5F, minecraft.getWindow().getAppropriateLineWidth() * 1.2F);
        // Locals are captured so the lambda below draws with this frame's box values.
        int minX = boxMinX, minZ = boxMinZ, maxX = boxMaxX, maxZ = boxMaxZ, topY = boxMaxY;
        nodes.submitCustomGeometry(pose, lineType, (entry, consumer) -> {
            int drawn = 0;
            for (Edge edge: lines) {
                // Edges on the top face of the box are timed with the top storey instead of one
                // step after it.
                float local = elapsed - (Math.min(edge.y0, topY - 1) - baseY) * step;
                if (local <= 0) continue;
                float arrive = Math.min(1F, local / 140F);
                float departing = Math.max(0F, 1F - local / 620F);
                // Edges at the lowest row's bottom, plus horizontal edges on its top.
                boolean bottomEdge = edge.y0 == lowest || (edge.y0 == lowest + 1 && edge.y1 == edge.y0);
                int color = edge.wrong ? 0xFF4A3C : edge.heart ? 0xFFD870
                        : bottomEdge ? 0xE4FFFF : 0x9CE4FF;
                int alpha = Math.round((edge.wrong ? 0.80F + 0.20F * pulse
                        : edge.heart || bottomEdge ? 0.95F : 0.72F) * arrive * 255) << 24;
                // Wrong edges are stretched 0.016 past each end, and every edge starts up to 2.2
                // times as thick before settling.
                float lift = edge.wrong ? 0.016F : 0F, thick = lineWidth * (1F + 1.2F * departing);
                // The normal is the edge direction, which the line render type uses to orient the
                // segment.
                float normalX = edge.x1 - edge.x0, normalY = edge.y1 - edge.y0, normalZ = edge.z1 - edge.z0;
                consumer.addVertex(entry, (float) (edge.x0 - cam.x) - lift * normalX,
                        (float) (edge.y0 - cam.y) - lift * normalY, (float) (edge.z0 - cam.z) - lift * normalZ)
                        .setColor(alpha | Rgb.mix(color, 0xFFFFFF, departing)).setNormal(entry, normalX, normalY, normalZ).setLineWidth(thick);
                consumer.addVertex(entry, (float) (edge.x1 - cam.x) + lift * normalX,
                        (float) (edge.y1 - cam.y) + lift * normalY, (float) (edge.z1 - cam.z) + lift * normalZ)
                        .setColor(alpha | Rgb.mix(color, 0xFFFFFF, departing)).setNormal(entry, normalX, normalY, normalZ).setLineWidth(thick);
                drawn++;
            }
            drawnEdges = drawn;

            // The scan outline: a rectangle around the footprint rising once through the
            // structure and fading out near the top.
            float rise = elapsed / Math.max(1F, (topY - baseY) * step + 180F);
            if (rise < 1) {
                float level = (float) (baseY + (topY - baseY) * rise - cam.y);
                float bound = 0.3F;
                float x0 = (float) (minX - cam.x) - bound, x1 = (float) (maxX - cam.x) + bound;
                float z0 = (float) (minZ - cam.z) - bound, z1 = (float) (maxZ - cam.z) + bound;
                // Fully opaque until three quarters of the way up, then fades to zero at the top.
                int ghost = Math.round(Math.min(1F, (1F - rise) * 4F) * 255) << 24 | 0xF2FFFF;
                float thick = lineWidth * 2.4F;
                // Four segments in pairs of vertices: two along X at z0 and z1, then two along Z
                // at x0 and x1.
                consumer.addVertex(entry, x0, level, z0).setColor(ghost).setNormal(entry, 1, 0, 0).setLineWidth(thick);
                consumer.addVertex(entry, x1, level, z0).setColor(ghost).setNormal(entry, 1, 0, 0).setLineWidth(thick);
                consumer.addVertex(entry, x0, level, z1).setColor(ghost).setNormal(entry, 1, 0, 0).setLineWidth(thick);
                consumer.addVertex(entry, x1, level, z1).setColor(ghost).setNormal(entry, 1, 0, 0).setLineWidth(thick);
                consumer.addVertex(entry, x0, level, z0).setColor(ghost).setNormal(entry, 0, 0, 1).setLineWidth(thick);
                consumer.addVertex(entry, x0, level, z1).setColor(ghost).setNormal(entry, 0, 0, 1).setLineWidth(thick);
                consumer.addVertex(entry, x1, level, z0).setColor(ghost).setNormal(entry, 0, 0, 1).setLineWidth(thick);
                consumer.addVertex(entry, x1, level, z1).setColor(ghost).setNormal(entry, 0, 0, 1).setLineWidth(thick);
            }
        });
    }

    /** Particle effects for the first seconds after the frame appears: a ground ring, rising
     *  sparks and a short beam. */
    private static void feed(Stage.Frame frame) {
        // Runs through the Stage source registered in place(), and does nothing for another level
        // or without a frame.
        Plan pinned = plan;
        if (pinned == null || frame.level != pinned.level) return;
        float timer = (Util.getMillis() - shownAt) / 1000F;
        // Effects last 2.4 seconds from shownAt.
        if (timer < 0 || timer > 2.4F) return;
        double cx = (boxMinX + boxMaxX) / 2.0, cz = (boxMinZ + boxMaxZ) / 2.0;
        float gauge = boxMaxY - boxMinY;
        // Ring radius is half the footprint diagonal plus 3, capped at 14.
        float reach = Math.min(14, (float) Math.hypot(boxMaxX - boxMinX, boxMaxZ - boxMinZ) / 2 + 3);
        // unfold reaches 1 after 0.75 s; fade holds until 1.2 s and falls to zero at 2.4 s.
        float unfold = Mth.clamp(timer / 0.75F, 0, 1);
        float fade = 1 - Mth.clamp((timer - 1.2F) / 1.2F, 0, 1);
        // The radius eases out as reach * (1 - (1 - unfold)^2), so it grows fast and then slows.
        frame.ground(new Stage.Ground(BlockPos.containing(cx, boxMinY, cz), "circuit",
                COLOUR, 0xFFFFFF, reach, reach * (1 - (1 - unfold) * (1 - unfold)),
                2.2F, 0.55F * fade, (1 - 0.5F * unfold) * fade, 0.45F * fade, reach, null, 0, 0,
                SEED));
        frame.embers(new Stage.Embers(new Vec3(cx, boxMinY + gauge / 2, cz), "spark",
                COLOUR, 0xFFFFFF, 36, reach * 0.75F, gauge + 2, 0.3F, 0.16F,
                fade * Math.min(1, timer / 0.2F), SEED));
        // The beam fades in over 0.15 s and out between 0.9 s and 1.7 s.
        float beamFade = Math.min(1, timer / 0.15F) * (1 - Mth.clamp((timer - 0.9F) / 0.8F, 0, 1));
        if (beamFade > 0.01F) {
            Vec3 tip = new Vec3(cx, boxMaxY + 0.2, cz);
            frame.beam(new Stage.Beam(tip, tip.add(0, 44, 0), "column_star",
                    COLOUR, 0.4F, beamFade, timer * 20, false, 0, true, SEED));
        }
    }

    /** Baked quads of a block state, cached per model set. States that are not rendered as a
     *  model are shown as glass. */
    private static final Map<BlockState, List<BakedQuad>> QUADS = new HashMap<>();
    /**
     * The model set the cache was filled from; a different set clears the cache.
     */
    private static @Nullable BlockStateModelSet models;

    private static List<BakedQuad> quads(BlockState state) {
        BlockStateModelSet modelSet = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (modelSet != models) {
            QUADS.clear();
            models = modelSet;
        }
        return QUADS.computeIfAbsent(state, blockState -> {
            // Shapes other than a model, such as invisible blocks, are drawn with the glass model.
            BlockState shown = blockState.getRenderShape() == RenderShape.MODEL
                    ? blockState : Blocks.GLASS.defaultBlockState();
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed so random model variants stay the same.
            modelSet.get(shown).collectParts(RandomSource.create(42L), parts);
            List<BakedQuad> result = new ArrayList<>();
            for (BlockStateModelPart part : parts) {
                // Face-culled quads of all six sides are taken together with the unculled ones,
                // since the ghost draws every face.
                for (Direction side : Direction.values()) result.addAll(part.getQuads(side));
                List<BakedQuad> general = part.getQuads(null);
                result.addAll(general);
            }
            return result;
        });
    }

    /** A missing piece: where it goes, the state to show there, whether something else occupies
     *  it, and whether it is the heart. */
    public record Missing(BlockPos at, BlockState state, boolean wrong, boolean heart) {}

    /** The missing pieces (empty when no frame is shown). */
    public static List<Missing> missing() {
        // A copy, so callers cannot change the shared list.
        return plan == null ? List.of() : List.copyOf(missing);
    }

    /** Re-reads the build now instead of waiting for the next 10-tick check. */
    public static List<Missing> recheck() {
        Plan pinned = plan;
        // Returns nothing until the first timed check has run since place().
        if (pinned == null || checked == NEVER) return List.of();
        check(pinned);
        return plan == null ? List.of() : List.copyOf(missing);
    }

    /** The blueprint being shown, or null when there is none. */
    public static @Nullable Blueprint blueprint() {
        return plan == null ? null : plan.blueprint;
    }

    /** The frame's heart position. */
    public static BlockPos heart() {
        // ZERO when no frame is shown.
        return plan == null ? BlockPos.ZERO : plan.heart;
    }

    /** The frame's facing. */
    public static Direction facing() {
        // Blueprint.SHOWN when no frame is shown.
        return plan == null ? Blueprint.SHOWN : plan.facing;
    }

    /** Blocks drawn, missing blocks in the view frustum, and edges drawn in the last frame. */
    public static int[] drawn() {
        // Order: blocks drawn, missing blocks in the frustum, edges drawn.
        return new int[]{drawnBlocks, framedBlocks, drawnEdges};
    }

    /** Whether the guide is still pointing the player towards the frame. */
    public static boolean seeking() {
        return seeking;
    }

    /** How the placement was judged: "air", "cramped", "blocked" or "clear"; "none" without a
     *  frame. */
    public static String told() {
        Plan pinned = plan;
        Site chosen = site;
        // Judged against the current blueprint size each time it is called.
        return pinned == null || chosen == null ? "none" : chosen.told(pinned.blueprint.size());
    }

    /** A one-line summary of the frame for debugging. */
    public static String describe() {
        Plan pinned = plan;
        if (pinned == null) return "none";
        // Counts missing spots that something else occupies.
        long wrong = missing.stream().filter(Missing::wrong).count();
        Site chosen = site;
        return pinned.blueprint.id() + " heart " + pinned.heart.toShortString()
                + " facing " + pinned.facing
                + " missing " + missing.size() + " wrong " + wrong + " lowest " + lowest
                + (chosen == null ? ""
                        : " site " + (chosen.aimed ? "aimed" : "ahead") + " " + chosen.ahead
                          + " lift " + chosen.lift + " blocked " + chosen.blocked
                          + " hidden " + chosen.hidden + "/" + chosen.samples
                          + " told " + chosen.told(pinned.blueprint.size()))
                + " drawn " + drawnBlocks + " framed " + framedBlocks + " edges " + drawnEdges
                + (seeking ? " seeking" : "");
    }
}
