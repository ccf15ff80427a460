package me.welbevik.unbound.space.anomaly;

import java.util.List;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComets;
import me.welbevik.unbound.registry.ModKuiper;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Visitor: a body that crosses the solar system on a straight line once per pass, either a
 * dark rock or, every third pass, a sail.
 * <p>
 * The flight line is rolled per pass and nudged until it keeps clear of the dark cloud and of
 * every body in the system.
 */
public final class Visitor {
    private Visitor() {}

    /** Flight speed along the heading. */
    public static final double SPEED = 5.0;
    /** Distance within which players find the pass. */
    public static final double FIND = 4000.0;
    /** The body only exists while a player is within this distance. */
    public static final double SPAWN = 150.0;
    
    /** Grid value of ice cells. */
    public static final byte ICE = 4;

    /** Frame matching is full at {@code FRAME_NEAR} blocks from the body and zero at {@code FRAME_FAR}. */
    public static final double FRAME_NEAR = 110;
    public static final double FRAME_FAR = 260;
    
    /** Block grid of a pass's body: values index the palette from 1, 0 is empty; core is the cache cell or -1. */
    public record Shape(int x, int y, int z, List<BlockState> palette, byte[] grid, int core) {}

    /** Flight line, cached per pass — rebuilt once, read many times. */
    private record Path(long index, Vec3 middle, Vec3 heading) {}
    private static volatile @Nullable Path last;

    public static Passes.@Nullable Pass open(Level level) {
        if(!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return null;
        return Passes.current(Passes.Kind.VISITOR, Passes.time(level));
    }

    /** The sail flies every third pass. */
    public static boolean probe(Passes.Pass pass) {
        // Passes 2, 5, 8 and so on fly the sail; the rest fly the rock.
        return pass.index() % 3L == 2L;
    }
    
    /**
     * Cached by pass index in a volatile field; two threads may both rebuild it, and the later
     * write wins.
     */
    private static Path path(Passes.Pass pass) {
        Path cached = last;
        if(cached != null && cached.index == pass.index()) return cached;
        // Half the distance flown in one pass, so the chord runs from middle - half to middle +
        // half along the heading; a length of 2000 gives half = 5000.
        double half = SPEED * pass.kind().length() * 0.5;
        double angle = pass.roll(601) * Math.PI * 2;
        // The middle is set off perpendicular to the heading, so the line's closest approach to
        // the axis is this distance, 9000 to 15000 blocks.
        double distance = 9000 + pass.roll(602) * 6000;
        double y = 520 + pass.roll(603) * 260;
        Vec3 middle = Vec3.ZERO;
        Vec3 heading = new Vec3(1, 0, 0);
        // Each retry turns 0.37 rad, and 16 tries cover about 5.9 rad, short of a full turn, so no
        // bearing repeats. If none is clear, the last line tried is kept.
        for(int attempt = 0; attempt < 16; attempt++) {
            heading = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            middle = new Vec3(-Math.sin(angle) * distance, y, Math.cos(angle) * distance);
            // The dark cloud needs more than 1980 blocks of clearance; every body needs its radius
            // plus 1500.
            boolean clear = gap(middle, heading, half, DarkCloud.CENTER) > 1980;
            for(SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
                if(gap(middle, heading, half, body.center()) < body.radius() + 1500) { clear = false; break; }
            }
            if(clear) break;
            angle += 0.37; // turn the line and try again
        }
        Path path = new Path(pass.index(), middle, heading);
        last = path;
        return path;
    }

    /** How close a target point comes to the passage chord — corridor and clearance tests share it. */
    private static double gap(Vec3 from, Vec3 heading, double half, Vec3 point) {
        // Clamping to ±half measures to the segment rather than the infinite line, so a point
        // beyond an end is measured to that end.
        double forward = Mth.clamp(point.subtract(from).dot(heading), -half, half);
        return from.add(heading.scale(forward)).distanceTo(point);
    }

    public static Vec3 position(Passes.Pass pass, double time) {
        Path path = path(pass);
        // The pass midpoint maps to the middle of the path. Position stays linear and unclamped
        // outside the pass.
        return path.middle().add(path.heading().scale(SPEED * (time - (pass.start() + pass.end()) * 0.5)));
    }
    
    /**
     * Whether this survey mark lies near the current pass's flight line, anywhere from a little
     * before now to well after.
     */
    public static boolean isMark(Level level, SpaceMap.Body body) {
        if(!body.id().startsWith("mark:anomaly:")) return false;
        Passes.Pass pass = open(level);
        if(pass == null) return false;
        double time = Passes.time(level);
        // 47 samples from 60 before now to 400 after; at SPEED 5 that reaches 300 blocks back and
        // 2000 ahead along the line.
        for(int shift = -60; shift <= 400; shift += 10) {
            if(position(pass, time + shift).distanceToSqr(body.center()) < 120 * 120.) return true;
        }
        return false;
    }

    /**
     * Where to head for a marked body at the given tick: a little behind and above the body,
     * clamped to {@code range} from {@code origin}. Null when the body is not a mark of this pass.
     */
    public static @Nullable Vec3 wake(Level level, SpaceMap.Body body, Vec3 origin, double range, long when) {
        if(!isMark(level, body)) return null;
        Passes.Pass pass = open(level);
        if(pass == null) return null;
        // Moves the pass time by as many ticks as the given tick lies from now.
        double time = Passes.time(level) + (when - level.getGameTime());
        
        Vec3 hold = velocity(pass).normalize();
        // 100 blocks back along the heading and 12 up.
        Vec3 at = position(pass, time).subtract(hold.scale(100)).add(0, 12, 0);
        Vec3 gap = at.subtract(origin);
        // Pulls the point in along the same direction so it never lies more than range from
        // origin.
        if(gap.length() > range) at = origin.add(gap.normalize().scale(range));
        return at;
    }
    
    /** The body's velocity during a pass, or null when there is none. */
    public static @Nullable Vec3 drift(Level level) {
        Passes.Pass pass = open(level);
        return pass == null ? null : velocity(pass);
    }
    
    /** The body's velocity along its flight line. */
    public static Vec3 velocity(Passes.Pass pass) {
        return path(pass).heading().scale(SPEED);
    }
    
    /**
     * Frame matching strength at a point: 0..1, reaching 1 at {@value FRAME_NEAR} blocks from the
     * body and zero at {@value FRAME_FAR}. Zero outside a pass too.
     */
    public static double matched(Level level, Vec3 sample) {
        Passes.Pass pass = open(level);
        if(pass == null) return 0;
        double distance = sample.distanceTo(position(pass, Passes.time(level)));
        // Smoothstep on a linear ramp. At 185 blocks the ramp is 0.5 and so is the result; at
        // 222.5 the ramp is 0.25, giving 0.15625.
        double ramp = Mth.clamp((FRAME_FAR - distance) / (FRAME_FAR - FRAME_NEAR), 0, 1);
        return ramp * ramp * (3 - 2 * ramp);
    }

    /**
     * The body's velocity scaled by matched() at the sample; zero outside the ramp or outside a
     * pass.
     */
    public static Vec3 frame(Level level, Vec3 sample) {
        double amount = matched(level, sample);
        Passes.Pass pass = amount <= 0 ? null : open(level);
        return pass == null ? Vec3.ZERO : velocity(pass).scale(amount);
    }

    // Shape
    
    /** The body's shape for a pass. */
    public static Shape shape(Passes.Pass pass) {
        return probe(pass) ? sail(pass.index()) : rock(pass.index());
    }

    /**
     * Grid cells are indexed (y * SZ + z) * SX + x.
     */
    private static final int SX = 18, SY = 4, SZ = 16;

    /**
     * A flat lens with a hash-warped outline. Dark tholin and tholin crust on the surface,
     * chondrite inside with scattered ice.
     */
    private static Shape rock(long seed) {
        int sx = SX, sy = SY, sz = SZ;
        byte[] grid = new byte[sx * sy * sz];
        for(int y = 0; y < sy; y++) for(int z = 0; z < sz; z++) for(int x = 0; x < sx; x++) {
            if(!inside(seed, x, y, z, sx, sy, sz)) continue;
            // Cells at the grid edge count as surface, because inside() is false out of bounds.
            boolean surface = !inside(seed, x, y + 1, z, sx, sy, sz) || !inside(seed, x, y - 1, z, sx, sy, sz)
                || !inside(seed, x + 1, y, z, sx, sy, sz) || !inside(seed, x - 1, y, z, sx, sy, sz)
                || !inside(seed, x, y, z + 1, sx, sy, sz) || !inside(seed, x, y, z - 1, sx, sy, sz);
            // Colour is hashed per 3x3 column, so crust forms patches that run through every
            // layer; soot is hashed per cell.
            double colour = PlanetNine.hash(seed * 131 + (x / 3) * 17 + (z / 3) * 5, 611);
            double soot = PlanetNine.hash(seed * 977 + x * 31 + y * 7 + z * 13, 612);
            // These values are palette positions from 1 and must match the order of the list
            // below.
            grid[(y * sz + z) * sx + x] = surface ? (colour < 0.30 ? CRUST : THOLIN) : (soot < 0.12 ? ICE : CHONDRITE);
        }
        return new Shape(sx, sy, sz,
            List.of(ModBlocks.DARK_THOLIN.get().defaultBlockState(), ModBlocks.THOLIN_CRUST.get().defaultBlockState(),
                ModBlocks.CARBONACEOUS_CHONDRITE.get().defaultBlockState(), ModBlocks.COMET_ICE.get().defaultBlockState()),
            grid, -1);
    }

    /** Outline in {@code x}/{@code z} with a radius warped by bearing; thickness in {@code y} falls off toward the rim. */
    private static boolean inside(long seed, int x, int y, int z, int sx, int sy, int sz) {
        if(x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return false;
        // Cell centres scaled to -1..1; with SX 18, x = 0 gives -0.944.
        double u = (x + 0.5 - sx * 0.5) / (sx * 0.5);
        double v = (z + 0.5 - sz * 0.5) / (sz * 0.5);
        
        // The bearing is rounded to thirds of a radian, giving integer sectors -9 to 9; with a
        // hash in 0..1 each sector shrinks by up to 24%.
        double warp = 1 - 0.24 * PlanetNine.hash(seed * 53 + Math.round(Math.atan2(v, u) * 3), 613);
        double radius = Math.sqrt(u * u + v * v) / warp;
        if(radius >= 1) return false;
        
        // Half thickness runs from 2.2 at the centre to 0.45 at the rim. With SY 4, the outer
        // layers sit 1.5 from the middle and need radius below 0.8; the inner layers sit 0.5 away
        // and fill almost to the rim.
        double half = 0.45 + 1.75 * Math.sqrt(1 - radius * radius);
        return Math.abs(y + 0.5 - sy * 0.5) < half;
    }
    
    /**
     * Palette positions of the rock; ICE is the fourth.
     */
    private static final byte THOLIN = 1, CRUST = 2, CHONDRITE = 3;

    /**
     * The sail: a flat wing of ribs and plating patches in the middle layer, with a block of
     * plating around a crying obsidian core at its centre.
     */
    private static Shape sail(long seed) {
        int size = 17, mid = size / 2, sy = 3;
        byte[] grid = new byte[size * sy * size];
        int core = -1;
        // Ribs along the spokes, diagonals and rim; plating patches in between.
        for(int z = 0; z < size; z++) for(int x = 0; x < size; x++) {
            // Ribs run along both axes, both diagonals and the rim.
            boolean rib = x == mid || z == mid || Math.abs(x - mid) == Math.abs(z - mid) || x == 0 || z == 0 || x == size - 1 || z == size - 1;
            double colour = PlanetNine.hash(seed * 211 + (x / 2) * 19 + (z / 2) * 3, 621);
            
            byte kind;
            // On the x > mid half, low colour breaks the ribs into gaps, and plating needs a
            // higher colour, so that half is sparser.
            if(rib && !(colour < 0.12 && x > mid)) kind = 1;
            else if(colour > (x > mid ? 0.72 : 0.3)) kind = 2;
            else kind = 0;
            // Row offset (size + z) * size is layer y = 1, the middle layer.
            grid[(size + z) * size + x] = kind;
        }
        // A 3x3x3 block of plating with the core cell at its centre.
        for(int y = 0; y < sy; y++) for(int z = mid - 1; z <= mid + 1; z++) for(int x = mid - 1; x <= mid + 1; x++) {
            boolean centre = x == mid && y == 1 && z == mid;
            int at = (y * size + z) * size + x;
            grid[at] = centre ? (byte) 4 : (byte) 3;
            if(centre) core = at;
        }
        return new Shape(size, sy, size,
            List.of(ModComets.HULL_RIB.get().defaultBlockState(), ModComets.TRIM_PLATING.get().defaultBlockState(),
                ModKuiper.PLATING.get().defaultBlockState(), Blocks.CRYING_OBSIDIAN.defaultBlockState()),
            grid, core);
    }
}
