package me.welbevik.unbound.client.space.mystery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.block.script.VeinBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.ActiveMoments;
import me.welbevik.unbound.client.moment.MomentDefs;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the vein blocks around the player on Europa as point stars on the Stage
 * star pass while the camera is under water, and brightens, enlarges and whitens
 * them where a playing Ark wave passes.
 *
 * <p>Chunks are scanned round-robin, one chunk of the ring around the player per
 * client tick; only chunks that hold veins are kept.</p>
 */
public final class ArkGlow {
    private ArkGlow() {}

    /** Chunks from the player scanned in each direction; one chunk of the 23 x 23 ring per tick. */
    private static final int REACH = 11;
    /** The ambient glow is at full strength from this distance on... */
    private static final double NEAR = 26;
    /** ...and by default fades out over the last 40 blocks before this one. */
    private static final double FAR = 210;
    /** The wave's ring falls off over this many blocks. */
    private static final float RING_WIDTH = 6f;
    /** Weight of the wave's trail in a vein's heat. */
    private static final float TINT_CAP = 0.8f;
    /** Hue of an ordinary vein. */
    private static final int TEAL = 0x58F0DC;
    /** Hue of the accent veins, about one in seven. */
    private static final int GOLD = 0xF0C868;
    /** The hue the wave pushes veins toward. */
    private static final int WHITE_TEAL = 0xE0FFF8;
    /** Breathing period of the ambient glow. */
    private static final float BREATH = 96f;
    /** Slack for a chunk's extent when culling by its centre. */
    private static final double CHUNK_HALF = 11.4;
    private static final String ANSWER = "mystery/ark";

    /** One scanned chunk, its veins stored as parallel arrays. */
    private record Veins(double centerX, double centerZ, double[] at, byte[] phase, byte[] share, boolean[] accent) {
        int size() { return phase.length; }
    }

    private static final Map<Long, Veins> CHUNKS = new HashMap<>();
    private static int cursor;
    private static @Nullable ClientLevel known;

    static {
        Stage.source(ArkGlow::feed);
    }

    public static void tick(ClientLevel level, int px, int py, int pz) {
        // Off Europa the cache is dropped once, so returning starts from an empty map.
        if (!level.dimension().equals(Worlds.EUROPA.dimension())) {
            if (known != null) { known = null; CHUNKS.clear(); }
            return;
        }
        // A new level, including a re-entered Europa, starts the cache and the ring walk afresh.
        if (known != level) { known = level; CHUNKS.clear(); cursor = 0; }

        // Re-read one chunk of the ring each tick.
        scan(level, px >> 4, pz >> 4);

        // Every 64 ticks, drop chunks far beyond the draw range.
        if ((cursor & 63) == 0) {
            var it = CHUNKS.values().iterator();
            while (it.hasNext()) {
                Veins v = it.next();
                double dx = v.centerX() - (px + 0.5), dz = v.centerZ() - (pz + 0.5);
                // Drops chunks whose centre is more than FAR times the square root of 2 away
                // horizontally, about 297 blocks.
                if (dx * dx + dz * dz > FAR * FAR * 2) it.remove();
            }
        }
    }

    private static void scan(ClientLevel level, int pcx, int pcz) {
        int span = 2 * REACH + 1;
        // cursor walks the 529 slots of the 23 x 23 ring. Slot 0 is offset (-11, -11), slot 528 is
        // (+11, +11), and the whole ring is revisited every 529 ticks.
        int slot = cursor++ % (span * span);
        int cx = pcx + slot % span - REACH, cz = pcz + slot / span - REACH;
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        long key = ChunkPos.pack(cx, cz);
        // Removing before reading means an unloaded chunk, or one whose veins are gone, drops out
        // of the cache.
        CHUNKS.remove(key);
        if (chunk == null) return;
        List<double[]> found = null; // x y z phase, only when there are any
        LevelChunkSection[] sections = chunk.getSections();
        for (int si = 0; si < sections.length; si++) {
            LevelChunkSection s = sections[si];
            // The palette test skips sections holding no vein state without visiting their 4096
            // blocks.
            if (s.hasOnlyAir() || !s.maybeHas(st -> st.getBlock() instanceof VeinBlock)) continue;
            // Section index to world block Y, so negative section Y gives negative heights.
            int baseY = level.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState st = s.getBlockState(x, y, z);
                if (st.getBlock() instanceof VeinBlock) {
                    if (found == null) found = new ArrayList<>();
                    found.add(new double[]{(cx << 4) + x, baseY + y, (cz << 4) + z, st.getValue(VeinBlock.PHASE)});
                }
            }
        }
        if (found == null) return;
        int n = found.size();
        double[] at = new double[n * 3];
        byte[] phase = new byte[n], share = new byte[n];
        boolean[] accent = new boolean[n];
        for (int i = 0; i < n; i++) {
            double[] a = found.get(i);
            int bx = (int) a[0], by = (int) a[1], bz = (int) a[2];
            at[i * 3] = bx + 0.5; at[i * 3 + 1] = by + 0.5; at[i * 3 + 2] = bz + 0.5;
            phase[i] = (byte) a[3];
            // The share and hue come from the POSITION, not the list order — so a
            // vein keeps the same colour however often its chunk is rescanned.
            int h = Mth.murmurHash3Mixer(bx * 73_856_093 ^ by * 19_349_663 ^ bz * 83_492_791);
            // share runs 0 to 5. floorMod keeps it non-negative even when the hash is negative.
            share[i] = (byte) Math.floorMod(h, 6);
            // About one vein in seven is an accent.
            accent[i] = Math.floorMod(h >> 8, 7) == 0;
        }
        // The centre is the chunk origin plus 8 on each horizontal axis, used for distance
        // culling.
        CHUNKS.put(key, new Veins((cx << 4) + 8d, (cz << 4) + 8d, at, phase, share, accent));
    }

    /**
     * Emits one star per vein in range: a breathing ambient glow, brightened,
     * enlarged and shifted toward white where a playing Ark wave's ring or
     * trail passes.
     */
    private static void feed(Stage.Frame frame) {
        // Stars are only fed for the level the cache was built from.
        if (CHUNKS.isEmpty() || frame.level != known) return;
        // Only drawn while the camera is in water.
        if (Minecraft.getInstance().gameRenderer.mainCamera().getFluidInCamera() != FogType.WATER) return;
        Vec3 cam = frame.camera;
        // Lower quality draws fewer veins, each larger.
        int share = me.welbevik.unbound.client.Quality.high() ? 6 : me.welbevik.unbound.client.Quality.low() ? 3 : 5;
        float bigger = me.welbevik.unbound.client.Quality.high() ? 1f : me.welbevik.unbound.client.Quality.low() ? 1.5f : 1.15f;
        // The range never falls below 170 blocks, whatever Quality.far returns.
        double near = NEAR, far = FAR, real = Math.max(me.welbevik.unbound.client.Quality.far(far), far - 40);
        // The near radius is 13 blocks. Inside it only wave-heated veins draw.
        double farSq = real * real, nearSq = (near - 13) * (near - 13);

        // Four breathing phases, a quarter period apart.
        float breath1 = (float) (frame.time % (double) BREATH) / BREATH;
        float[] pulse = new float[4];
        // At breath1 = 0, pulse[0] is 0 and pulse[2] is 1, so neighbouring phases peak at
        // different times.
        for (int p = 0; p < 4; p++) pulse[p] = 0.5f - 0.5f * Mth.cos(Mth.TWO_PI * (breath1 - p / 4f));
        // The last playing Ark past its onset sets the wave: centre, ring radius and trail strength.
        Vec3 waveAt = null; float travel = 0, envelope = 0;
        // The loop keeps overwriting, so the last qualifying Ark in the list wins.
        for (ActiveMoments.Playing p : ActiveMoments.playing()) {
            MomentDefs.Ground g = p.def.ground();
            if (g == null || !ANSWER.equals(p.def.id())) continue;
            float age = p.age(frame.partial);
            float t = age - g.env().at();
            // t > 0 means past the envelope's onset. A finished Ark stops lighting veins.
            if (t > 0 && age < p.def.duration()) {
                waveAt = p.at; travel = t * g.speed(); envelope = g.env().value(age);
            }
        }

        for (Veins c : CHUNKS.values()) {
            double cdx = c.centerX() - cam.x, cdz = c.centerZ() - cam.z;
            // CHUNK_HALF is a little over half a chunk's diagonal (8 x 1.414), so a chunk is only
            // culled when none of its columns can be in range.
            if (cdx * cdx + cdz * cdz > (real + CHUNK_HALF) * (real + CHUNK_HALF)) continue;
            double[] at = c.at();
            for (int i = 0, n = c.size(); i < n; i++) {
                if (c.share()[i] >= share) continue; // the budget

                double dx = at[i * 3] - cam.x, dy = at[i * 3 + 1] - cam.y, dz = at[i * 3 + 2] - cam.z;
                double dq = dx * dx + dy * dy + dz * dz;
                float heat = 0f, ring = 0f, trail = 0f;
                if (waveAt != null) {
                    double wx = at[i * 3] - waveAt.x, wy = at[i * 3 + 1] - waveAt.y, wz = at[i * 3 + 2] - waveAt.z;
                    float radius = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
                    // r is 1 on the ring and 0 at 6 blocks off. A vein 3 blocks off gives r = 0.5
                    // and ring = 0.25.
                    float r = Math.max(0f, 1f - Math.abs(radius - travel) / RING_WIDTH);
                    ring = r * r;
                    // Behind the ring, the wave leaves a trail at its envelope's strength.
                    trail = radius < travel ? envelope : 0f;
                    // Heat is the ring plus 0.8 of the trail, capped at 1.
                    heat = Math.min(1f, ring + trail * TINT_CAP);
                }
                // Nothing beyond the far edge; inside the near radius only a heated vein draws.
                if (dq > farSq) continue;
                if (dq < nearSq && heat <= 0.004f) continue;
                double d = Math.sqrt(dq);
                // Fades in past the near radius and out over the last 40 blocks of range.
                float nearFade = (float) Mth.clamp((d - (near - 13)) / 13d, 0, 1);
                float farFade = (float) Mth.clamp((real - d) / 40, 0, 1);
                // The ambient glow swings between 0.34 and 1 of the fades, its phase picking one
                // of the four pulses.
                float bright = nearFade * farFade * (0.34f + 0.66f * pulse[c.phase()[i] & 3]);
                // The seen size opens with distance.
                float size = (float) (3 + d * 0.05) * bigger;
                boolean rip = c.accent()[i];
                int hue = rip ? GOLD : TEAL;

                if (heat > 0.004f) {
                    // The wave lights veins even up close, grows them and shifts them toward white.
                    bright = Math.max(bright, heat * (float) Mth.clamp((d - 2) / 4, 0, 1) * farFade);
                    // Up close, the size follows 0.9 + 0.12 x d. The ring and trail can then
                    // enlarge it up to 2.25 times.
                    size = Mth.lerp(nearFade, (float) (0.9 + d * 0.12) * bigger, size) * (1f + ring + 0.25f * trail);
                    hue = mix(hue, WHITE_TEAL, Math.min(1f, 0.75f * ring + 0.3f * trail));
                }
                if (bright <= 0.004f) continue;
                frame.star(new Stage.Star(new Vec3(at[i * 3], at[i * 3 + 1], at[i * 3 + 2]), hue, rip ? size * 1.3f : size, bright));
            }
        }
    }

    /**
     * Blends each 8-bit channel separately, with t = 0 giving a and t = 1 giving b. Any alpha byte
     * is dropped.
     */
    private static int mix(int a, int b, float t) {
        return Math.round(Mth.lerp(t, a >> 16 & 255, b >> 16 & 255)) << 16
            | Math.round(Mth.lerp(t, a >> 8 & 255, b >> 8 & 255)) << 8
            | Math.round(Mth.lerp(t, a & 255, b & 255));
    }

    /** Number of veins currently held. */
    public static int known() {
        int n = 0;
        for (Veins v : CHUNKS.values()) n += v.size();
        return n;
    }
}
