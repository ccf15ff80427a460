package me.welbevik.unbound.client.script;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.block.script.NicheBlockEntity;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.creature.watch.WatchRings;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.lens.Lens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Client overlay shown while the player sees through the [Lens]: glyphs on the walls around
/// every unsealed [NicheBlock] in range, the niche's floor ring and hand relief, faint rings at
/// watch-sites of this dimension, and a footprint trail toward the nearest of them.
public final class LensView {
    /// Colour of glyphs the player knows.
    private static final int TEAL = 0x5CE0E8;
    /// Colour of unknown glyphs.
    private static final int VIOLET = 0xB088F0;
    /// Colour of rings, reliefs and footprints.
    private static final int LIGHT = 0x8CF0F4;

    /// The glyph words a sign can show.
    private static final String[] SIGNS = { "ring", "road", "light", "door", "set", "keep", "gift", "open", "world",
        "sky", "star", "go", "find", "home", "look", "warmth", "heart", "voice", "thread", "beacon", "anchor", "mirror",
        "people", "here", "up", "all", };

    /// Collection and drawing distances.
    private static final double REACH = 48.0;
    /// Number of footprints in the trail.
    private static final int TRAIL = 8;
    /// Print spacing.
    private static final float STRIDE = 3.4F;

    /// Whether the lens is currently on for the local player.
    private static boolean on;
    /// Reveal animation 0..1.
    private static float reveal;
    /**
     * reveal as it stood one tick earlier, for interpolation.
     */
    private static float revealBefore;
    /// Radius in blocks of the reveal wave; grows each tick while the lens stays on.
    private static float wave;
    /**
     * Counts ticks while the lens is on; it paces the ten-tick rescan.
     */
    private static int tick;
    /**
     * The level the cached state belongs to.
     */
    private static @Nullable ClientLevel world;

    private record Niche(BlockPos pos, Direction facing) {}

    /// One glyph on a wall face near a niche; `phase` offsets its flicker.
    private record Sign(Vec3 at, Direction face, String glyph, float phase) {}

    /// One footprint on the floor; `left` mirrors the sprite.
    private record Print(Vec3 at, float yaw, boolean left) {}

    /// What is drawn for one niche, computed once; `hand` is null when no relief fits.
    private record Site(List<Sign> signs, @Nullable Vec3 ring, float ringSize, @Nullable Vec3 hand, float handSize,
            Direction wall) {}

    /**
     * Unsealed niches in loaded chunks around the player, rebuilt on every scan.
     */
    private final static List<Niche> NICHES = new ArrayList<>();
    private final static List<Vec3> SITES = new ArrayList<>();
    /// Computed display data per niche, keyed by [BlockPos#asLong()] — see [#scan].
    private final static Map<Long, Site> DRAWN = new HashMap<>();
    /**
     * Always replaced as a whole, never modified in place.
     */
    private static List<Print> trail = List.of();

    private LensView() {}

    public static boolean active() {
        return on;
    }

    /// Debug line — what the overlay believes it sees.
    public static String describe() {
        var sb = new StringBuilder();
        for (var n : NICHES) {
            var s = DRAWN.get(n.pos.asLong());
            if (s != null) {
                sb.append(s.ring == null ? " ring -" : String.format(Locale.ROOT, " ring %.1f %.2f %.1f x%.1f", s.ring.x, s.ring.y, s.ring.z, s.ringSize));
                sb.append(s.hand == null ? " hand -" : String.format(Locale.ROOT, " hand %.1f %.2f %.1f x%.1f", s.hand.x, s.hand.y, s.hand.z, s.handSize));
            }
        }
        return "niches " + NICHES.size() + " drawn " + DRAWN.size() + " sites " + SITES.size() + " trail " + trail.size() + " wave " + String.format("%.0f", wave) + sb;
    }

    /// The animated reveal at a partial tick (0 when the overlay is off; mid-flip crossfades).
    public static float reveal(float partialTick) {
        return Mth.lerp(partialTick, revealBefore, reveal);
    }

    /// Updates the overlay once per game tick and plays the on/off cues.
    public static void tick() {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var player = mc.player;
        // This is a reference comparison, so a dimension change, a reconnect or leaving the world
        // drops every cached niche, site and trail.
        if (level != world) { // a different level (or none): forget everything
            world = level;
            NICHES.clear();
            SITES.clear();
            DRAWN.clear();
            trail = List.of();
            // Zeroing both values keeps the previous level's reveal from fading in the new one.
            revealBefore = reveal = 0;
        }
        if (level == null || player == null) {
            on = false;
            return;
        }

        boolean was = on;
        on = Lens.sees(player);
        if (on != was) {
            if (on) {
                level.playLocalSound(
                    player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.of("act.lens.up"),
                    SoundSource.PLAYERS, 0.6F, 1.7F, false);
                level.playLocalSound(
                    player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.layer(SoundEvents.BEACON_POWER_SELECT),
                    SoundSource.PLAYERS, 0.35F, 2.0F, false);
            } else {
                level.playLocalSound(
                    player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.of("act.lens.down"),
                    SoundSource.PLAYERS, 0.4F, 0.8F, false);
            }
        }

        revealBefore = reveal;
        // Rising takes 15 ticks (0.07 × 15 clamps to 1); falling takes 10 ticks.
        reveal = on ? Math.min(1F, reveal + 0.07F) : Math.max(0F, reveal - 0.10F);
        // the wave restarts when the lens comes up and grows while it stays on; turned off, it stays where it was
        wave = on ? (was ? Math.min(56F, wave + 1.6F) : 0F) : wave;
        // While off and fully faded there is nothing to update. During fade-out the cached layout
        // is kept and no rescan happens.
        if (!on && reveal <= 0F) return;

        // rescan every ten ticks while on, and at once when the lens comes up
        if (on && (tick++ % 10 == 0 || !was)) scan(level, player);
        // Sparks are tried on every tick the lens is on, independent of the rescan.
        if (on) sparks(level, player);
    }


    /// Rebuilds the node list and trail from the world.
    private static void scan(ClientLevel level, LocalPlayer player) {
        NICHES.clear();
        SITES.clear();
        var chunkX = player.blockPosition().getX() >> 4;
        var chunkZ = player.blockPosition().getZ() >> 4;
        // Four chunks each way is a 9×9 chunk area, at least 64 blocks from the player in every
        // horizontal direction. Chunks not loaded on the client are skipped.
        int range = 4;
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                var chunk = level.getChunkSource().getChunkNow(chunkX + dx, chunkZ + dz);
                if (chunk == null) continue;
                for (var entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof NicheBlockEntity)) continue;
                    var blockState = entity.getBlockState();
                    if (blockState.hasProperty(NicheBlock.SEALED) && blockState.getValue(NicheBlock.SEALED)) continue;
                    var facing = blockState.hasProperty(NicheBlock.FACING) ? blockState.getValue(NicheBlock.FACING) : Direction.NORTH;
                    var node = new Niche(entity.getBlockPos(), facing);
                    NICHES.add(node);
                    // Layouts are built only for niches within 48 blocks. The others stay in
                    // NICHES but are skipped when drawing until a layout exists.
                    if (node.pos.distSqr(player.blockPosition()) < 48 * 48) {
                        // each niche's layout is computed once and kept
                        DRAWN.computeIfAbsent(node.pos.asLong(), $ -> site(level, node));
                    }
                }
            }
        }

        // watch-sites of this dimension within reach get a faint ring
        for (var site : WatchRings.sites()) {
            // A site counts while within REACH plus its own reach.
            if (site.world().equals(level.dimension()) && site.center().distanceToSqr(player.position()) < (REACH + site.reach()) * (REACH + site.reach())) {
                SITES.add(site.center());
            }
        }

        trail = List.of();
        var eye = player.position();
        Vec3 nearest = null;
        // Only targets within 96 blocks count. No trail is laid within 8 blocks of the nearest
        // one.
        double best = 96.0 * 96.0;
        for (var node : NICHES) {
            // A niche is approached at its relief point: two blocks out from its face, on the
            // floor.
            var relief = Vec3.atBottomCenterOf(node.pos.relative(node.facing, 2));
            var distanceSquared = relief.distanceToSqr(eye);
            if (distanceSquared < best) {
                best = distanceSquared;
                nearest = relief;
            }
        }
        for (var site : SITES) {
            var distanceSquared = site.distanceToSqr(eye);
            if (distanceSquared < best) {
                best = distanceSquared;
                nearest = site;
            }
        }
        if (nearest == null || best < 8.0 * 8.0) return;
        trail = trail(level, eye, nearest);
    }

    /// Lays a print-trail from the player toward the nearest subject, snapped to the floor.
    private static List<Print> trail(ClientLevel level, Vec3 from, Vec3 to) {
        var dx = to.x - from.x;
        var dz = to.z - from.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1e-3) return List.of();
        double fx = dx / length;
        double fz = dz / length;
        double sx = -fz;
        double sz = fx;
        // The yaw is in radians with sine on x and cosine on z, matching how square() and
        // floorShade() lay out the long axis.
        float yaw = (float) Math.atan2(fx, fz);
        var out = new ArrayList<Print>();
        // At least four prints are laid whatever the quality setting.
        int count = Math.max(4, Quality.cues(TRAIL));
        for (int i = 0; i < count; i++) {
            // Prints start 3 blocks out and sit 3.4 apart; eight of them reach 26.8 blocks. They
            // stop 2 blocks short of the target.
            double distance = 3.0 + i * STRIDE;
            if (distance > length - 2.0) break;
            boolean left = i % 2 == 0;
            double off = left ? 0.8 : -0.8;
            var point = from.add(fx * distance + sx * off, 0, fz * distance + sz * off);
            var floor = floor(level, point, from.y);
            // A print with no floor is dropped, but i still advances, so left and right keep
            // alternating.
            if (floor != null) out.add(new Print(new Vec3(point.x, floor, point.z), yaw, left));
        }
        return out;
    }

    /// The walkable floor height under `at` near `startY` (null when none is found).
    private static @Nullable Double floor(ClientLevel level, Vec3 at, double startY) {
        var pos = new BlockPos.MutableBlockPos();
        int x = Mth.floor(at.x);
        int z = Mth.floor(at.z);
        int top = Mth.floor(startY);
        pos.set(x, top, z);
        // The floor value is the top of the collision shape, so a slab at y gives y + 0.5.
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            // solid at the start height — the floor is at or above it (a step up)
            for (int y = top; y <= top + 6; y++) {
                pos.set(x, y, z);
                if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                    return y + level.getBlockState(pos).getCollisionShape(level, pos).max(Direction.Axis.Y);
                }
            }
            return null;
        }
        // Searches at most 12 blocks down, or 6 up in the step-up case above; otherwise the result
        // is null.
        for (int y = top - 1; y >= top - 12; y--) {
            pos.set(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return y + level.getBlockState(pos).getCollisionShape(level, pos).max(Direction.Axis.Y);
            }
        }
        return null;
    }

    /// Builds one niche's display data: wall glyphs, floor ring and hand relief. Deterministic
    /// in the niche position.
    private static Site site(ClientLevel level, Niche node) {
        var pos = node.pos;
        var facing = node.facing;
        var centre = pos.relative(facing, 3);
        // The seed depends only on the niche position, which makes the layout the same each time
        // it is computed.
        long seed = pos.asLong() * 0x9E3779B97F4A7C15L;
        var candidates = new ArrayList<Sign>();
        var radius = 7;
        var cell = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 5; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cell.set(centre.getX() + dx, pos.getY() + dy, centre.getZ() + dz);
                    // A glyph only goes on a full solid block whose horizontal neighbour has no
                    // collision, i.e. on an exposed wall face. The niche's own block is never
                    // used.
                    if (cell.equals(pos) || !level.getBlockState(cell).isSolidRender()) continue;
                    for (var side : Direction.Plane.HORIZONTAL) {
                        var front = cell.relative(side);
                        if (!level.getBlockState(front).getCollisionShape(level, front).isEmpty()) continue;
                        // By operator precedence this is seed ^ (cell * 31 + ordinal), so every
                        // (cell, side) pair gets its own hash.
                        long hash = mix(seed ^ cell.asLong() * 31L + side.ordinal());
                        // Keeps about one open face in eight, chosen by the hash, so the same
                        // niche always gets the same glyphs.
                        if ((hash & 7) != 0) continue;
                        var at = Vec3.atCenterOf(cell).add(side.getStepX() * 0.5, 0, side.getStepZ() * 0.5);
                        // floorMod is needed because hash >> 8 is an arithmetic shift and can be
                        // negative. Bits 20..27 give a flicker phase of 0..6.375 radians.
                        candidates.add(new Sign(at, side, SIGNS[(int) Math.floorMod(hash >> 8, (long) SIGNS.length)], ((hash >> 20) & 0xFF) / 40F));
                    }
                }
            }
        }

        // keep up to 14 glyphs that are not crowded together
        var kept = new ArrayList<Sign>();
        outer:
        for (var candidate : candidates) {
            for (var other : kept) {
                // A squared distance below 6 means the two glyphs are closer than about 2.45
                // blocks. Kept glyphs follow scan order (dx, then dy, then dz), so the result is
                // deterministic.
                if (other.at.distanceToSqr(candidate.at) < 6.0) continue outer;
            }
            // Once 14 glyphs are kept, later candidates are still compared but never added. submit
            // draws only the first 6, 10 or 14 of them.
            if (kept.size() < 14) kept.add(candidate);
        }
        float[] read = new float[1];
        var ring = ringSpot(level, pos, facing, read);
        // no relief is drawn when no size fits
        float[] handRead = new float[1];
        var hand = handSpot(level, pos, facing, handRead);
        return new Site(kept, ring, read[0], hand, handRead[0], facing);
    }

    /// The relief sizes tried, largest first; the first that is backed wins.
    private static final float[] HAND_SIZES = { 2.4F, 1.8F, 1.3F, 0.9F };

    /// Where — and at what size, through `sizeOut[0]` — the hand relief goes: on the wall beside
    /// the niche, left side first, the larger sizes raised and moved outward a little. `null` when
    /// no size is backed on either side.
    private static @Nullable Vec3 handSpot(ClientLevel level, BlockPos pos, Direction facing, float[] sizeOut) {
        for (float size : HAND_SIZES) {
            // 2.4 gives step 1.0 (raised 0.4, moved out 0.3), 1.8 gives about 0.57, and 1.3 about
            // 0.21. 0.9 gives a negative step, which the max(0, …) calls clamp to no shift at all.
            double step = (size - 1.0F) / 1.4;
            for (var side : new Direction[] { facing.getCounterClockWise(), facing.getClockWise() }) {
                // The centre of the block beside the niche, pushed half a block toward facing so
                // it lies on that block's front face.
                var spot = Vec3.atCenterOf(pos.relative(side))
                    .add(facing.getStepX() * 0.5, Math.max(0.0, 0.4 * step), facing.getStepZ() * 0.5)
                    .add(side.getStepX() * Math.max(0.0, 0.3 * step), 0, side.getStepZ() * Math.max(0.0, 0.3 * step));
                if (backed(level, pos, spot, facing, side, size)) {
                    sizeOut[0] = size;
                    return spot;
                }
            }
        }
        return null;
    }

    /// Whether a relief of `size` at `spot` has solid wall in every cell it covers (the niche's
    /// own cell excepted) and open space in front of each of them.
    private static boolean backed(ClientLevel level, BlockPos pos, Vec3 spot, Direction facing, Direction side, float size) {
        // Example: size 0.9 at a block centre gives half 0.35, so it covers one cell each way.
        // Size 2.4 gives half 1.1, so it covers up to three cells each way.
        double half = size * 0.5 - 0.1; // slightly inside the edge
        double v = side.getAxis() == Direction.Axis.X ? spot.x : spot.z;
        var cell = new BlockPos.MutableBlockPos();
        for (int u = Mth.floor(v - half); u <= Mth.floor(v + half); u++) {
            for (int y = Mth.floor(spot.y - half); y <= Mth.floor(spot.y + half); y++) {
                cell.set(
                    side.getAxis() == Direction.Axis.X ? u : Mth.floor(spot.x - facing.getStepX() * 0.5),
                    y,
                    side.getAxis() == Direction.Axis.X ? Mth.floor(spot.z - facing.getStepZ() * 0.5) : u);
                if (!cell.equals(pos) && !level.getBlockState(cell).isSolidRender()) return false;
                // This moves into the cell in front of the wall. The next iteration's set() resets
                // the position, so this move does not carry over.
                cell.move(facing);
                if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) return false;
            }
        }
        return true;
    }

    // ————— where the ring goes —————

    /// Where the floor ring goes in front of the niche, up to four blocks out, with its size
    /// returned through `sizeOut[0]`: the spot with the largest disc that fits, otherwise a ring
    /// of size 3 on the first floor found. `null` (size 0) when no floor is found at all.
    private static @Nullable Vec3 ringSpot(ClientLevel level, BlockPos pos, Direction facing, float[] sizeOut) {
        Vec3 bestSpot = null;
        float bestSize = 0F;
        Vec3 firstSpot = null;
        for (int step = 1; step <= 4; step++) {
            var cell = pos.relative(facing, step);
            var support = floor(level, Vec3.atBottomCenterOf(cell), pos.getY());
            if (support == null) continue;
            var spot = new Vec3(cell.getX() + 0.5, support, cell.getZ() + 0.5);
            if (firstSpot == null) firstSpot = spot;
            // largest radius first; only a ring larger than the best so far is tried
            for (float candidate = 4.5F; candidate >= 1.5F && candidate * 2 > bestSize; candidate -= 0.5F) {
                if (fits(level, cell, support, candidate)) {
                    bestSpot = spot;
                    bestSize = candidate * 2;
                    break;
                }
            }
        }
        if (bestSpot == null && firstSpot != null) {
            bestSpot = firstSpot;
            bestSize = 3F;
        }
        sizeOut[0] = bestSize;
        return bestSpot;
    }

    /// The standing test for a candidate disc: a sampled cell counts when it is solid at the
    /// floor height and the two cells above are free.
    private static boolean fits(ClientLevel level, BlockPos center, double support, float span) {
        // span is the radius; half only bounds the square the disc is sampled from.
        int half = Mth.ceil(span);
        // The -0.01 selects the block whose top is the support. For example, support 64.0 gives
        // block 63, and a slab top at 64.5 gives block 64.
        int y = Mth.floor(support - 0.01);
        int cells = 0;
        int standable = 0;
        var cell = new BlockPos.MutableBlockPos();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                if (dx * dx + dz * dz > span * span) continue; // the disc, not its bounding square
                cells++;
                cell.set(center.getX() + dx, y, center.getZ() + dz);
                if (level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) continue;
                cell.setY(y + 1);
                if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) continue;
                cell.setY(y + 2);
                if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) continue;
                standable++;
            }
        }
        // at least 90% of the sampled disc must be standable
        return cells > 0 && standable >= cells * 0.9F;
    }

    /// Occasional sparks: one random glyph of each niche within 32 blocks emits a particle,
    /// coloured by whether the player knows it ([ClientLexicon]).
    private static void sparks(ClientLevel level, LocalPlayer player) {
        // The quality setting gates the sparks, and then only one tick in four emits them.
        if (!Quality.particle(level.getRandom()) || level.getRandom().nextInt(4) != 0) return;
        for (var node : NICHES) {
            var site = DRAWN.get(node.pos.asLong());
            if (site == null || site.signs.isEmpty() || node.pos.distSqr(player.blockPosition()) > 32 * 32) continue;
            var sign = site.signs.get(level.getRandom().nextInt(site.signs.size()));
            int color = ClientLexicon.isKnown(sign.glyph) ? TEAL : VIOLET;
            level.addParticle(
                new BossParticle(BossParticle.Kind.SCRIPT, color, 0.6F),
                sign.at.x + sign.face.getStepX() * 0.15, sign.at.y + 0.3, sign.at.z + sign.face.getStepZ() * 0.15,
                sign.face.getStepX() * 0.01, 0.02, sign.face.getStepZ() * 0.01);
        }
    }


    // ————— drawing —————

    /// Draws the overlay: translucent shades under ring, relief and footprints first, then the
    /// glowing glyphs, rings, reliefs and footprints in the `eyes` layer.
    public static void submit(SubmitNodeCollector collector, PoseStack poseStack, CameraRenderState camera) {
        var world = LensView.world;
        // Nothing is drawn during a shadow pass.
        if (world == null || RenderCompat.shadowPass()) return;
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float amount = reveal(partialTick);
        if (amount <= 0.01F) return;

        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        var footSprite = atlas.getSprite(ModCommon.id("block/script/lens_foot"));
        var reliefSprite = atlas.getSprite(ModCommon.id("block/script/lens_hand"));
        var ringSprite = atlas.getSprite(ModCommon.id("block/script/lens_ring"));

        var anchor = camera.pos;
        // draw distance scales with the quality setting
        double distanceLimit = Quality.far(LensView.REACH);
        // Taking the game time modulo 24000 keeps the float small enough for smooth animation. All
        // animation phases jump once every 24000 ticks.
        float seconds = (world.getGameTime() % 24000L + partialTick) / 20F;
        // Interpolates the wave between ticks at the same rate tick() grows it.
        float sweep = wave + partialTick * 1.6F; // must match the accumulator above
        boolean lit = Quality.glow();
        // glyphs drawn per niche follow the quality setting
        int cap = Quality.high() ? 14 : (Quality.low() ? 6 : 10);
        // translucent: shades under ring, relief and footprints
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS), (pose, consumer) -> {
            for (var node : NICHES) {
                var site = DRAWN.get(node.pos.asLong());
                if (site == null || Vec3.atCenterOf(node.pos).distanceTo(anchor) > distanceLimit + 8) continue;
                // Shades are black with alpha only, at most 110 of 255 at full reveal.
                int value = Math.round(110 * amount);
                // The shade sits at support + 0.015, just under the glowing ring at + 0.02, so the
                // two layers do not fight for depth.
                if (site.ring != null) floorShade(pose, consumer, anchor, site.ring.add(0, -0.005, 0), site.ringSize, site.ringSize, seconds * 0.12F, false, ringSprite, value);
                if (site.hand != null) wallShade(pose, consumer, anchor, site.hand, site.wall, site.handSize, reliefSprite, value, 0.003F);
            }
            for (var print : trail) {
                floorShade(pose, consumer, anchor, print.at.add(0, 0.025, 0), 1.3F, 2.6F, print.yaw, print.left, footSprite, Math.round(120 * amount));
            }
        });
        collector.submitCustomGeometry(poseStack, RenderTypes.eyes(TextureAtlas.LOCATION_BLOCKS), (pose, consumer) -> {
            for (var node : NICHES) {
                var nodeDistance = Vec3.atCenterOf(node.pos).distanceTo(anchor);
                if (nodeDistance > distanceLimit + 8) continue;
                var site = DRAWN.get(node.pos.asLong());
                if (site == null) continue;
                // Fades out over the last 12 blocks. With a limit of 48, full strength holds up to
                // 44 blocks and drops to zero at 56.
                float nearFade = amount * (float) Mth.clamp((distanceLimit + 8 - nodeDistance) / 12.0, 0, 1);
                int drawn = 0;
                for (var sign : site.signs) {
                    // drawn counts glyphs the wave has not reached yet as well, so the cap always
                    // selects the same leading glyphs.
                    if (drawn++ >= cap) break;
                    // the wave reaches nearer glyphs first
                    float soak = Mth.clamp((sweep - (float) sign.at.distanceTo(anchor)) / 4F, 0F, 1F);
                    if (soak <= 0F) continue;
                    int known = ClientLexicon.isKnown(sign.glyph) ? TEAL : VIOLET;
                    int color = scale(known, nearFade * soak * (0.78F + 0.22F * Mth.sin(seconds * 1.7F + sign.phase)));
                    // Every word in SIGNS needs matching glow_ and halo_ sprites under
                    // block/script.
                    var glow = atlas.getSprite(ModCommon.id("block/script/glow_" + sign.glyph));
                    if (lit) {
                        // a dimmer halo just behind the glyph
                        var halo = atlas.getSprite(ModCommon.id("block/script/halo_" + sign.glyph));
                        // Lifts are staggered so coplanar quads stay ordered: shade 0.003, halo
                        // 0.004, relief 0.005, glyph 0.006.
                        wall(pose, consumer, anchor, sign.at, sign.face, 1.0F, halo, scale(color, 0.7F), 0.004F);
                    }
                    wall(pose, consumer, anchor, sign.at, sign.face, 1.0F, glow, color, 0.006F);
                }
                if (site.ring != null) {
                    float soak = Mth.clamp((sweep - (float) site.ring.distanceTo(anchor)) / 6F, 0F, 1F);
                    square(pose, consumer, anchor, site.ring, site.ringSize, site.ringSize, seconds * 0.12F, false, ringSprite, scale(LIGHT, nearFade * soak * (0.8F + 0.2F * Mth.sin(seconds * 1.2F))));
                }
                if (site.hand != null) {
                    float soak = Mth.clamp((sweep - (float) site.hand.distanceTo(anchor)) / 4F, 0F, 1F);
                    wall(pose, consumer, anchor, site.hand, site.wall, site.handSize, reliefSprite, scale(LIGHT, nearFade * soak * 0.85F), 0.005F);
                }
            }
            for (var site : SITES) {
                var siteDistance = site.distanceTo(anchor);
                if (siteDistance > distanceLimit + 16) continue;
                float nearFade = amount * (float) Mth.clamp((distanceLimit + 16 - siteDistance) / 16.0, 0, 1);
                // a faint ring at each watch-site
                square(pose, consumer, anchor, site.add(0, 0.05, 0), 9F, 9F, seconds * 0.1F, false, ringSprite, scale(LIGHT, nearFade * 0.5F));
            }
            int index = 0;
            for (var print : trail) {
                // a pulse runs along the trail, each print a little later than the one before
                float pulse = (seconds * 2.2F - index * 0.55F) % 4.4F;
                // Between pulses a print glows at 0.45.
                if (pulse < 0F) pulse = 0.45F; // between pulses a print glows dim, never dark
                else pulse = 0.45F + 0.55F * Mth.clamp(1F - Math.abs(pulse - 0.6F), 0F, 1F);
                double printDistance = print.at.distanceTo(anchor);
                // prints right at the camera fade out
                float clearance = (float) Mth.clamp((printDistance - 1.2) / 1.5, 0, 1);
                float soak = Mth.clamp((sweep - (float) printDistance) / 3F, 0F, 1F);
                // Later prints dim along the trail; for example, the eighth print (index 7) gets 1
                // − 7/12 ≈ 0.42.
                square(pose, consumer, anchor, print.at.add(0, 0.03, 0), 1.3F, 2.6F, print.yaw, print.left, footSprite, scale(LIGHT, amount * clearance * soak * pulse * (1F - index / 12F)));
                index++;
            }
        });
    }

    /// A glowing quad standing on a wall face, lifted off it by `lift`; skipped when black.
    private static void wall(PoseStack.Pose pose, VertexConsumer c, Vec3 cam, Vec3 pos, Direction facing, float width, TextureAtlasSprite sprite, int color, float lift) {
        if ((color & 0x00FFFFFF) == 0) return;
        var right = facing.getCounterClockWise();
        float half = width * 0.5F;
        float x = (float) (pos.x - cam.x) + facing.getStepX() * lift;
        float y = (float) (pos.y - cam.y);
        float z = (float) (pos.z - cam.z) + facing.getStepZ() * lift;
        float dx = right.getStepX() * half;
        float dz = right.getStepZ() * half;
        float nx = facing.getStepX();
        float nz = facing.getStepZ();
        vertex(pose, c, x - dx, y + half, z - dz, sprite.getU0(), sprite.getV0(), color, nx, 0, nz);
        vertex(pose, c, x - dx, y - half, z - dz, sprite.getU0(), sprite.getV1(), color, nx, 0, nz);
        vertex(pose, c, x + dx, y - half, z + dz, sprite.getU1(), sprite.getV1(), color, nx, 0, nz);
        vertex(pose, c, x + dx, y + half, z + dz, sprite.getU1(), sprite.getV0(), color, nx, 0, nz);
    }

    /// A translucent shade quad on the floor, rotated by `yaw`; skipped when nearly transparent.
    private static void floorShade(PoseStack.Pose pose, VertexConsumer c, Vec3 cam, Vec3 center,
            float width, float depth, float yaw, boolean mirrored, TextureAtlasSprite sprite, int alpha) {
        if (alpha <= 2) return;
        float cosY = Mth.cos(yaw);
        float sinY = Mth.sin(yaw);
        float ax = sinY * depth * 0.5F;
        float az = cosY * depth * 0.5F;
        float bx = cosY * width * 0.5F;
        float bz = -sinY * width * 0.5F;
        float x = (float) (center.x - cam.x);
        float y = (float) (center.y - cam.y) + 0.02F;
        float z = (float) (center.z - cam.z);
        float u0 = mirrored ? sprite.getU1() : sprite.getU0();
        float u1 = mirrored ? sprite.getU0() : sprite.getU1();
        shade(pose, c, x + ax + bx, y, z + az + bz, u1, sprite.getV0(), alpha, 0, 1, 0);
        shade(pose, c, x - ax + bx, y, z - az + bz, u1, sprite.getV1(), alpha, 0, 1, 0);
        shade(pose, c, x - ax - bx, y, z - az - bz, u0, sprite.getV1(), alpha, 0, 1, 0);
        shade(pose, c, x + ax - bx, y, z + az - bz, u0, sprite.getV0(), alpha, 0, 1, 0);
    }

    /// [#floorShade] on a wall face, lifted off it by `lift`.
    private static void wallShade(PoseStack.Pose pose, VertexConsumer c, Vec3 cam, Vec3 pos, Direction facing, float size, TextureAtlasSprite sprite, int color, float lift) {
        var right = facing.getCounterClockWise();
        float half = size * 0.5F;
        float x = (float) (pos.x - cam.x) + facing.getStepX() * lift;
        float y = (float) (pos.y - cam.y);
        float z = (float) (pos.z - cam.z) + facing.getStepZ() * lift;
        float dx = right.getStepX() * half;
        float dz = right.getStepZ() * half;
        float nx = facing.getStepX();
        float nz = facing.getStepZ();
        shade(pose, c, x - dx, y + half, z - dz, sprite.getU0(), sprite.getV0(), color, nx, 0, nz);
        shade(pose, c, x - dx, y - half, z - dz, sprite.getU0(), sprite.getV1(), color, nx, 0, nz);
        shade(pose, c, x + dx, y - half, z + dz, sprite.getU1(), sprite.getV1(), color, nx, 0, nz);
        shade(pose, c, x + dx, y + half, z + dz, sprite.getU1(), sprite.getV0(), color, nx, 0, nz);
    }

    /// Black vertex with alpha `color` (clamped to 0..255), full bright.
    private static void shade(PoseStack.Pose pose, VertexConsumer c, float x, float y, float z, float u, float v, int color, float nx, float ny, float nz) {
        // The vertex colour is black, with color used only as the alpha byte.
        c.addVertex(pose, x, y, z)
            .setColor(Math.clamp(color, 0, 255) << 24)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(pose, nx, ny, nz);
    }

    /// A glowing quad on the floor, rotated by `yaw`; alternate feet are mirrored. Skipped when black.
    private static void square(PoseStack.Pose pose, VertexConsumer c, Vec3 cam, Vec3 center,
            float width, float depth, float yaw, boolean mirrored, TextureAtlasSprite sprite, int color) {
        if ((color & 0x00FFFFFF) == 0) return;
        float cosY = Mth.cos(yaw);
        float sinY = Mth.sin(yaw);
        // sprite long axis = walking direction
        float ax = sinY * depth * 0.5F;
        float az = cosY * depth * 0.5F;
        float bx = cosY * width * 0.5F;
        float bz = -sinY * width * 0.5F;
        float x = (float) (center.x - cam.x);
        float y = (float) (center.y - cam.y) + 0.02F;
        float z = (float) (center.z - cam.z);
        float u0 = mirrored ? sprite.getU1() : sprite.getU0();
        float u1 = mirrored ? sprite.getU0() : sprite.getU1();
        vertex(pose, c, x + ax + bx, y, z + az + bz, u1, sprite.getV0(), color, 0, 1, 0);
        vertex(pose, c, x - ax + bx, y, z - az + bz, u1, sprite.getV1(), color, 0, 1, 0);
        vertex(pose, c, x - ax - bx, y, z - az - bz, u0, sprite.getV1(), color, 0, 1, 0);
        vertex(pose, c, x + ax - bx, y, z + az - bz, u0, sprite.getV0(), color, 0, 1, 0);
    }

    /// Opaque, full-bright vertex with an explicit normal.
    private static void vertex(PoseStack.Pose pose, VertexConsumer c, float x, float y, float z, float u, float v, int opaque, float nx, float ny, float nz) {
        c.addVertex(pose, x, y, z)
            .setColor(0xFF000000 | opaque)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(pose, nx, ny, nz);
    }

    /// Cheap 64-bit mixer (MurmurHash3 finalizer) for deterministic per-niche hashing.
    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }

    /// Scales the RGB of `rgb` by `f` ∈0..1.
    static int scale(int rgb, float f) {
        // Example: scale(LIGHT, 0.5) gives 0x46787A.
        int r = Math.round((rgb >> 16 & 0xFF) * Mth.clamp(f, 0, 1));
        int g = Math.round((rgb >> 8 & 0xFF) * Mth.clamp(f, 0, 1));
        int b = Math.round((rgb & 0xFF) * Mth.clamp(f, 0, 1));
        return r << 16 | g << 8 | b;
    }
}
