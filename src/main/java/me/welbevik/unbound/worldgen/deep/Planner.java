package me.welbevik.unbound.worldgen.deep;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Plans the floors of a deep structure on a grid of cells.
 *
 * Each floor is built in stages: the entry room (or the stair room carried
 * over from the previous floor), then stairs behind a guard room and a gate,
 * or on the last floor an arena with a gate and a vault, then a landmark,
 * filler rooms, room kinds, orientations and doors. A floor is retried with a
 * new seed until it succeeds or the attempts run out.
 */
public final class Planner {

    // Attempts per floor before the whole plan fails.
    private static final int ATTEMPTS = 96;

    // Chance that a loop door uses the secret template.
    private static final float SECRET_SHARE = 0.4f;

    /**
     * The side is the wall of cell (x, z), which belongs to room `from`.
     */
    record Link(int from, int to, int x, int z, Layout.Side side) {}

    private final Layout layout;
    private final Random random;
    private final Map<String, Integer> failures = new TreeMap<>();

    public Planner(Layout layout, long seed) {
        this.layout = layout;
        this.random = new Random(seed);
    }

    public Map<String, Integer> failures() {
        return failures;
    }

    public Plan.Result plan() {
        int width = layout.width();
        int depth = layout.depth();
        // The entrance must be on the grid border.
        List<int[]> candidates = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            // Corners are excluded.
            for (int z = 0; z < depth; z++) {
                // For example, on a 5x4 grid this leaves 3 + 3 + 2 + 2 = 10 candidate cells.
                boolean border = x == 0 || z == 0 || x == width - 1 || z == depth - 1;
                boolean corner = (x == 0 || x == width - 1) && (z == 0 || z == depth - 1);
                if (border && !corner) candidates.add(new int[]{x, z});
            }
        }
        // The start is drawn from the planner's random before any floor seed, so it is fixed by
        // the planner seed alone.
        int[] start = candidates.get(random.nextInt(candidates.size()));

        // Each floor starts where the previous floor's stairs stand.
        List<Plan.Floor> floors = new ArrayList<>();
        int[] from = start;
        Plan.Room arrival = null;
        int[][] deckCap = null;
        for (int f = 0; f < layout.floors().size(); f++) {
            Plan.Floor floor = null;
            for (int attempt = 1; attempt <= ATTEMPTS && floor == null; attempt++) {
                // Each attempt gets its own seed from the planner's random.
                floor = new Builder(f, from, arrival, random.nextLong(), attempt, deckCap).build();
            }
            // One floor that fails every attempt discards the whole plan.
            if (floor == null) return null;
            floors.add(floor);

            // Height the rooms of this floor leave for the next one, per cell.
            deckCap = new int[width][depth];
            // Each cell starts with the full floor spacing, and every placed room lowers it. For
            // example, with spacing 8 and a room of height 6 on base 2, a rising layout leaves 8 -
            // 4 = 4, and any other layout leaves 8 - 2 = 6.
            for (int[] ceil : deckCap) Arrays.fill(ceil, layout.spacing());
            for (Plan.Room r : floor.rooms()) {
                // The carried-over room and the stair room are skipped, so the cells under them
                // keep the full spacing for the next floor.
                if (r.arrival() || r.kind().role() == Layout.Role.STAIRS) continue;
                for (int x = r.x(); x < r.x() + r.w(); x++)
                    for (int z = r.z(); z < r.z() + r.d(); z++)
                        deckCap[x][z] = Math.min(deckCap[x][z],
                                layout.spacing() - (layout.rises() ? r.kind().height() - r.kind().base() : r.kind().base()));
            }

            // The last floor has no stairs, so from and arrival are not advanced after it.
            if (floor.stairs() >= 0) {
                // The next floor starts at the stair room's cell.
                arrival = floor.rooms().get(floor.stairs());
                from = new int[]{arrival.x(), arrival.z()};
            }
        }

        return new Plan.Result(start[0], start[1], floors);
    }

    /** A cell and one of its four walls. */
    record Spot(int x, int z, Layout.Side side) {}

    /** Cell and wall of a slot after mirroring and rotating the kind's footprint. */
    static Spot turn(Layout.Kind k, int rot, boolean mirror, int x, int z, Layout.Side side) {
        int x2 = x, z2 = z, w = k.w(), d = k.d();
        Layout.Side s = side;
        // Mirroring flips z and swaps north and south. It is applied before rotating, so the same
        // rotation with and without mirror gives different cells.
        if (mirror) {
            z2 = d - 1 - z2;
            if (s == Layout.Side.NORTH || s == Layout.Side.SOUTH) s = s.opposite();
        }
        for (int i = 0; i < rot; i++) {
            // One clockwise quarter turn: (x, z) -> (d - 1 - z, x), and the footprint swaps.
            int nx = d - 1 - z2;
            z2 = x2;
            x2 = nx;
            int t = w;
            w = d;
            d = t;
            s = s.clockwise();
        }
        return new Spot(x2, z2, s);
    }

    /** A room under placement; filler rooms have no kind until kinds() runs. */
    static final class Draft {
        Layout.Kind kind;
        int x;
        int z;
        int w;
        int d;
        /**
         * -1 means no orientation has been chosen yet. orient() fills in whatever is still unset.
         */
        int rotation = -1;
        boolean mirror;
        // Room carried over from the previous floor, or null.
        Plan.Room above;

        Draft(Layout.Kind kind, int x, int z, int w, int d) {
            this.kind = kind;
            this.x = x;
            this.z = z;
            this.w = w;
            this.d = d;
        }

        boolean covers(int cx, int cz) {
            return cx >= x && cx < x + w && cz >= z && cz < z + d;
        }

        Layout.Role role() {
            return kind == null ? Layout.Role.ROOM : kind.role();
        }
    }

    // ---- One attempt at one floor. ----
    final class Builder {

        private final int floorIndex;
        private final Layout.Floor spec;
        private final boolean last;
        private final int width;
        private final int depth;
        private final int[] start;

        // Stair room of the previous floor, or null on the first floor.
        private final Plan.Room arrival;
        /**
         * Every random choice of this attempt comes from this generator, so changing the order of
         * calls changes the plan produced for a given seed.
         */
        private final Random rng;
        private final int attempt;
        // Height the previous floor leaves above each cell, or null on the first floor.
        private final int[][] deckCap;

        // Room number in each grid cell, or -1.
        private final int[][] grid;
        // Usable rectangle of this floor.
        private final int[] rect;
        // Next floor's rectangle, or null on the last floor.
        private final int[] above;
        // Previous floor's rectangle, or null on the first floor.
        private final int[] below;
        // Rooms of this floor; the grid holds their indices.
        private final List<Draft> rooms = new ArrayList<>();
        // Indices of the special rooms, or -1 if missing.
        private int stairs = -1, guard = -1, gate = -1, arena = -1, vault = -1, landmark = -1;
        // Doors placed so far.
        private final List<Plan.Door> doors = new ArrayList<>();

        Builder(int floorIndex, int[] start, Plan.Room arrival, long seed, int attempt, int[][] deckCap) {
            this.floorIndex = floorIndex;
            this.spec = layout.floors().get(floorIndex);
            this.last = floorIndex == layout.floors().size() - 1;
            this.width = layout.width();
            this.depth = layout.depth();
            this.start = start;
            this.arrival = arrival;
            this.rng = new Random(seed);
            this.attempt = attempt;
            this.deckCap = deckCap;
            this.grid = new int[width][depth];
            for (int[] row : grid) java.util.Arrays.fill(row, -1);
            this.rect = spec.rect(width, depth);
            this.above = last ? null : layout.floors().get(floorIndex + 1).rect(width, depth);
            this.below = floorIndex == 0 ? null : layout.floors().get(floorIndex - 1).rect(width, depth);
        }

        private static boolean within(int[] r, int x, int z) {
            // The rectangle is {x0, z0, x1, z1} with exclusive upper bounds.
            return x >= r[0] && z >= r[1] && x < r[2] && z < r[3];
        }

        /** Cells inside this floor's rectangle and the next floor's. */
        private boolean landing(int x, int z) {
            return within(rect, x, z) && (above == null || within(above, x, z));
        }

        /** One floor plan, or null if a stage fails; failures are counted by stage. */
        Plan.Floor build() {
            // Stages run in order; the first that fails names the failure.
            String stage = !entry()       ? "entry"
                    : !tail()             ? "tail"
                    : !landmark()         ? "landmark"
                    : !fill()             ? "fill"
                    : !kinds()            ? "kinds"
                    : !orient()           ? "orient"
                    : null;
            // Failures are counted per floor and stage across every attempt. The TreeMap sorts the
            // keys as strings.
            if (stage != null) { failures.merge(floorIndex + " " + stage, 1, Integer::sum); return null; }

            int loops = link();
            if (loops < 0) { failures.merge(floorIndex + " link", 1, Integer::sum); return null; }

            // Only rooms new on this floor count toward its room range.
            int rooms = 0;
            for (Draft d : this.rooms) if (d.above == null) rooms++;
            // This check runs after link(), because link() may drop unreachable filler rooms.
            if (rooms < spec.minRooms() || rooms > spec.maxRooms()) {
                failures.merge(floorIndex + " count " + rooms, 1, Integer::sum); return null;
            }

            return finish(loops);
        }

        /**
         * This is false for cells outside the rectangle, so scans over the whole grid never place
         * anything outside it.
         */
        private boolean free(int x, int z) { return within(rect, x, z) && grid[x][z] < 0; }

        private boolean inside(int x, int z) { return within(rect, x, z); }

        private boolean free(int x, int z, int w, int d) {
            for (int x2 = x; x2 < x + w; x2++)
                for (int z2 = z; z2 < z + d; z2++)
                    if (!free(x2, z2)) return false;
            return true;
        }

        private int add(Draft r) {
            int index = rooms.size();
            rooms.add(r);
            for (int x = r.x; x < r.x + r.w; x++)
                for (int z = r.z; z < r.z + r.d; z++) grid[x][z] = index;
            return index;
        }

        private List<Layout.Kind> kinds(Layout.Role role) {
            List<Layout.Kind> out = new ArrayList<>();
            for (Layout.Kind k : spec.kinds()) if (k.role() == role) out.add(k);
            return out;
        }

        private Layout.Kind pick(List<Layout.Kind> bag) {
            int total = 0;
            // Every kind weighs at least 1, so a zero or negative weight still leaves the kind
            // selectable.
            for (Layout.Kind k : bag) total += Math.max(1, k.weight());
            int roll = rng.nextInt(Math.max(1, total));
            for (Layout.Kind k : bag) {
                roll -= Math.max(1, k.weight());
                if (roll < 0) return k;
            }
            return bag.getLast();
        }

        /** Rotation and mirror pairs that give the kind a w by d footprint. */
        private List<int[]> orientations(Layout.Kind kind, int w, int d) {
            List<int[]> out = new ArrayList<>();
            for (int m = 0; m < (kind.mirror() ? 2 : 1); m++)
                for (int r = 0; r < 4; r++) {
                    int rw = r % 2 == 0 ? kind.w() : kind.d();
                    int rd = r % 2 == 0 ? kind.d() : kind.w();
                    if (rw == w && rd == d) out.add(new int[]{r, m});
                }
            return out;
        }

        private boolean tall(Layout.Kind kind, int x, int z, int w, int d) {
            // On rising layouts, only stairs may reach past the next floor.
            if (layout.rises() && !last && kind.role() != Layout.Role.STAIRS
                    && kind.height() - kind.base() > layout.spacing()) return false;
            if (deckCap == null) return true;
            for (int x2 = x; x2 < x + w; x2++)
                for (int z2 = z; z2 < z + d; z2++) {
                    // This mirrors the deckCap formula in plan(). On rising layouts the kind's
                    // base must fit under the cap, and otherwise its height above base must. With
                    // a cap of 4, a base of 5 fails and a base of 4 passes.
                    int rise = layout.rises() ? kind.base() : kind.height() - kind.base();
                    if (rise > deckCap[x2][z2]) return false;
                }
            return true;
        }

        private boolean allowed(Draft draft, int x, int z, Layout.Side side) {
            int level = draft.above != null ? 1 : 0;
            Layout.Kind k = draft.kind;
            int rot = draft.rotation;
            boolean mirror = draft.mirror;
            // A carried-over room keeps its orientation from the previous floor.
            if (draft.above != null) { rot = draft.above.rotation(); mirror = draft.above.mirror(); }
            for (Layout.Slot blocked : k.blocked()) {
                if (blocked.level() != level) continue;
                Spot q = turn(k, rot, mirror, blocked.x(), blocked.z(), blocked.side());
                if (draft.x + q.x() == x && draft.z + q.z() == z && q.side() == side) return false;
            }
            return true;
        }

        /** Where the named anchor sits in the world under the current orientation, or null. */
        private Spot anchor(Draft draft, String name) {
            Layout.Slot slot = draft.kind.anchors().get(name);
            if (slot == null) return null;
            Spot q = turn(draft.kind, draft.rotation, draft.mirror, slot.x(), slot.z(), slot.side());
            return new Spot(draft.x + q.x(), draft.z + q.z(), q.side());
        }

        /**
         * Tries the footprint's orientations in random order until every given
         * anchor the kind has lands on its spot and none of the given walls is
         * blocked. On success the orientation stays set.
         */
        private boolean aim(Draft draft, Map<String, Spot> anchors, Set<Spot> blocked) {
            List<int[]> options = orientations(draft.kind, draft.w, draft.d);
            Collections.shuffle(options, rng);
            for (int[] o : options) {
                draft.rotation = o[0];
                draft.mirror = o[1] == 1;
                boolean ok = true;
                for (Map.Entry<String, Spot> a : anchors.entrySet()) {
                    Spot spot = anchor(draft, a.getKey());
                    // Anchors the kind does not have (a null spot) do not constrain the
                    // orientation.
                    if (spot != null && !spot.equals(a.getValue())) { ok = false; break; }
                }
                if (ok) for (Spot cell : blocked) {
                    if (!allowed(draft, cell.x(), cell.z(), cell.side())) { ok = false; break; }
                }
                if (ok) return true;
            }
            // A failed probe must not leave an unfit orientation on the draft.
            draft.rotation = -1;
            return false;
        }

        // ---- Entry room, or the room carried over from the previous floor. ----

        private boolean entry() {
            if (arrival != null) {
                Draft r = new Draft(arrival.kind(), start[0], start[1], arrival.w(), arrival.d());
                r.above = arrival;
                r.rotation = arrival.rotation();
                r.mirror = arrival.mirror();
                add(r);
                return true;
            }
            List<Layout.Kind> starts = kinds(Layout.Role.ENTRY);
            if (starts.isEmpty()) return false;
            Layout.Kind kind = starts.get(rng.nextInt(starts.size()));
            // Slot that must sit on the start cell.
            Layout.Slot shaft = kind.anchors().getOrDefault("shaft", new Layout.Slot(0, 0, Layout.Side.NORTH, 0));
            // Try the four rotations from a random one. On docked layouts the
            // shaft must face out of the rectangle.
            int first = rng.nextInt(4);
            for (int k = 0; k < 4; k++) {
                // Only unmirrored rotations are tried for the entry room. Its origin is shifted so
                // that the shaft slot lands exactly on the start cell. free() rejects any
                // footprint that leaves the rectangle.
                int r = (first + k) % 4;
                Spot s = turn(kind, r, false, shaft.x(), shaft.z(), shaft.side());
                int w = r % 2 == 0 ? kind.w() : kind.d();
                int d = r % 2 == 0 ? kind.d() : kind.w();
                Draft draft = new Draft(kind, start[0] - s.x(), start[1] - s.z(), w, d);
                if (free(draft.x, draft.z, draft.w, draft.d)
                        && (!layout.docked() || !inside(start[0] + s.side().dx, start[1] + s.side().dz))) {
                    draft.rotation = r;
                    add(draft);
                    return true;
                }
            }
            return false;
        }

        // ---- Stairs, guard and gate; on the last floor arena, gate and vault. ----

        private int distance(int ax, int az, int bx, int bz) {
            return Math.abs(ax - bx) + Math.abs(az - bz);
        }

        private boolean tail() {
            return last ? arena() : stairs();
        }

        /**
         * Places a 1x1 stair room on a landing cell far from the start, a
         * two-cell guard room beside it and a 1x1 gate beyond the guard. Tails
         * are ranked by the gate's distance from the rectangle's centre; the
         * first twelve are tried and the first that fits is kept.
         */
        private boolean stairs() {
            List<Layout.Kind> runs = kinds(Layout.Role.STAIRS);
            List<Layout.Kind> guards = kinds(Layout.Role.GUARD);
            List<Layout.Kind> locks = kinds(Layout.Role.GATE);
            if (runs.isEmpty() || guards.isEmpty() || locks.isEmpty()) return false;
            Layout.Kind run = runs.get(rng.nextInt(runs.size()));
            Layout.Kind guard = guards.get(rng.nextInt(guards.size()));
            Layout.Kind lock = locks.get(rng.nextInt(locks.size()));
            // Largest distance from the start to any landing cell.
            int best = 0;
            for (int x = 0; x < width; x++)
                for (int z = 0; z < depth; z++)
                    if (landing(x, z)) best = Math.max(best, distance(x, z, start[0], start[1]));
            /** Stair cell, the guard's two cells and the gate cell, with a rank. */
            record Tail(int tx, int tz, int g1x, int g1z, int g2x, int g2z, int kx, int kz, float score) {}
            List<Tail> tails = new ArrayList<>();
            // Centre of the rectangle, whose upper bounds are exclusive. For example, x from 0 to
            // 8 gives 3.5.
            float dx = (rect[0] + rect[2] - 1) / 2f;
            float dz = (rect[1] + rect[3] - 1) / 2f;
            for (int tx = 0; tx < width; tx++)
                for (int tz = 0; tz < depth; tz++) {
                    // Only landing cells within one step of the farthest landing distance from the
                    // start qualify as stair cells.
                    if (!free(tx, tz) || !landing(tx, tz) || distance(tx, tz, start[0], start[1]) < best - 1) continue;
                    for (Layout.Side ds : Layout.Side.values()) {
                        int g1x = tx + ds.dx, g1z = tz + ds.dz;
                        if (!free(g1x, g1z)) continue;
                        for (Layout.Side bd : Layout.Side.values()) {
                            if (bd == ds.opposite()) continue;
                            int g2x = g1x + bd.dx, g2z = g1z + bd.dz;
                            if (!free(g2x, g2z)) continue;
                            for (Layout.Side kd : Layout.Side.values()) {
                                int kx = g2x + kd.dx, kz = g2z + kd.dz;
                                // The four tail cells are not on the grid yet, so free() cannot
                                // keep them apart. The direction rules and these two checks do it
                                // instead. g1 differs from the stair cell by construction, and g2
                                // does because bd is never back toward it. Here the gate is kept
                                // off the guard's first cell and off the stair cell or its
                                // neighbours, and kd keeps it off g2.
                                if (!free(kx, kz) || (kx == g1x && kz == g1z) || distance(kx, kz, tx, tz) <= 1) continue;
                                // Lower is better: gates nearer the rectangle's centre rank first,
                                // with up to 2 cells of noise.
                                float s = Math.abs(kx - dx) + Math.abs(kz - dz) + rng.nextFloat() * 2f;
                                tails.add(new Tail(tx, tz, g1x, g1z, g2x, g2z, kx, kz, s));
                            }
                        }
                    }
                }
            tails.sort(Comparator.comparingDouble(Tail::score));
            // Only the twelve best-ranked tails are tried.
            for (Tail tail : tails.subList(0, Math.min(tails.size(), 12))) {
                Draft r = new Draft(run, tail.tx(), tail.tz(), run.w(), run.d());
                // The guard's footprint spans both of its cells.
                int ox = Math.min(tail.g1x(), tail.g2x()), oz = Math.min(tail.g1z(), tail.g2z());
                // The guard's cells are neighbours, so its footprint is always 1x2 or 2x1.
                Draft g = new Draft(guard, ox, oz, Math.abs(tail.g1x() - tail.g2x()) + 1, Math.abs(tail.g1z() - tail.g2z()) + 1);
                Draft k = new Draft(lock, tail.kx(), tail.kz(), lock.w(), lock.d());
                // Sizes and heights must fit.
                if (!guard.fits(g.w, g.d) || run.w() != 1 || run.d() != 1
                        || lock.w() != 1 || lock.d() != 1
                        || !tall(guard, g.x, g.z, g.w, g.d)
                        || !tall(lock, tail.kx(), tail.kz(), 1, 1)
                        || !tall(run, tail.tx(), tail.tz(), 1, 1)) continue;
                // The stairs open onto the guard, the guard onto the gate.
                Layout.Side ascend = side(tail.tx(), tail.tz(), tail.g1x(), tail.g1z());
                // The guard's "down" faces the stairs' "top".
                Layout.Side down = ascend.opposite();
                // Side from the guard's second cell to the gate.
                Layout.Side out = side(tail.g2x(), tail.g2z(), tail.kx(), tail.kz());
                if (!aim(r, Map.of("top", new Spot(tail.tx(), tail.tz(), ascend)),
                        Set.of(new Spot(tail.tx(), tail.tz(), ascend)))) continue;
                if (!aim(g, Map.of("down", new Spot(tail.g1x(), tail.g1z(), down),
                                "up", new Spot(tail.g2x(), tail.g2z(), out)),
                        Set.of(new Spot(tail.g1x(), tail.g1z(), down), new Spot(tail.g2x(), tail.g2z(), out)))) continue;
                // The gate's lock anchor must face back toward the guard's second cell.
                if (!aim(k, Map.of("lock", new Spot(tail.kx(), tail.kz(), out.opposite())),
                        Set.of(new Spot(tail.kx(), tail.kz(), out.opposite())))) continue;
                stairs = add(r);
                this.guard = add(g);
                gate = add(k);
                // The guard door stands on the guard's first cell, facing the stairs. The lock
                // door stands on the gate cell, facing the guard. Each lists the room it leads
                // from first.
                doors.add(new Plan.Door(floorIndex, tail.g1x(), tail.g1z(), down, Plan.Type.GUARD, spec.doors().guard(), this.guard, stairs));
                doors.add(new Plan.Door(floorIndex, tail.kx(), tail.kz(), out.opposite(), Plan.Type.LOCK, spec.doors().lock(), gate, this.guard));
                return true;
            }
            return false;
        }

        private Layout.Side side(int a, int b, int c, int d) {
            for (Layout.Side s : Layout.Side.values()) if (a + s.dx == c && b + s.dz == d) return s;
            throw new IllegalArgumentException("cells are not neighbours");
        }

        // ---- Arena, gate and vault. ----

        private boolean arena() {
            List<Layout.Kind> bosses = kinds(Layout.Role.ARENA);
            List<Layout.Kind> vaults = kinds(Layout.Role.VAULT);
            List<Layout.Kind> locks = kinds(Layout.Role.GATE);
            if (bosses.isEmpty() || vaults.isEmpty() || locks.isEmpty()) return false;
            Layout.Kind boss = bosses.get(rng.nextInt(bosses.size()));
            Layout.Kind vault = vaults.get(rng.nextInt(vaults.size()));
            Layout.Kind lock = locks.get(rng.nextInt(locks.size()));
            record Seat(Draft room, Spot entry, Spot hoard, float score) {}
            List<Seat> seats = new ArrayList<>();
            // Both footprints of the arena; a square one is tried only once.
            for (int[] o : orientations(boss, boss.w(), boss.d()))
                for (Draft room : seats(boss, o, boss.w(), boss.d()))
                    seats.add(new Seat(room, anchor(room, "entry"), anchor(room, "vault"), 0));
            for (int[] o : orientations(boss, boss.d(), boss.w())) {
                // A square arena already produced these seats in the first loop.
                if (boss.w() == boss.d()) continue;
                for (Draft room : seats(boss, o, boss.d(), boss.w())) {
                    seats.add(new Seat(room, anchor(room, "entry"), anchor(room, "vault"), 0));
                }
            }
            List<Seat> ranked = new ArrayList<>();
            for (Seat s : seats) {
                if (s.entry() == null || s.hoard() == null) continue;
                // The cells outside the entry and vault anchors must be free and distinct.
                int exitX = s.entry().x() + s.entry().side().dx, exitZ = s.entry().z() + s.entry().side().dz;
                int hx = s.hoard().x() + s.hoard().side().dx, hz = s.hoard().z() + s.hoard().side().dz;
                // The gate and vault need separate free cells, so two anchors that open onto the
                // same cell rule the seat out.
                if (!free(exitX, exitZ) || !free(hx, hz) || (exitX == hx && exitZ == hz)) continue;
                // Prefer an arena far from the start, with some noise.
                float mid = s.room().x + (s.room().w - 1) / 2f, midZ = s.room().z + (s.room().d - 1) / 2f;
                // The distance is negated so that the ascending sort puts arenas far from the
                // start first.
                float score = -(Math.abs(mid - start[0]) + Math.abs(midZ - start[1])) + rng.nextFloat() * 2f;
                ranked.add(new Seat(s.room(), s.entry(), s.hoard(), score));
            }
            ranked.sort(Comparator.comparingDouble(Seat::score));
            for (Seat s : ranked.subList(0, Math.min(ranked.size(), 12))) {
                Draft r = s.room();
                // The gate sits outside the entry anchor, the vault outside the vault anchor.
                int exitX = s.entry().x() + s.entry().side().dx, exitZ = s.entry().z() + s.entry().side().dz;
                int hx = s.hoard().x() + s.hoard().side().dx, hz = s.hoard().z() + s.hoard().side().dz;
                Draft le = new Draft(lock, exitX, exitZ, lock.w(), lock.d());
                Draft ve = new Draft(vault, hx, hz, vault.w(), vault.d());
                if (lock.w() != 1 || lock.d() != 1 || vault.w() != 1 || vault.d() != 1) return false;
                if (!tall(boss, r.x, r.z, r.w, r.d) || !tall(lock, exitX, exitZ, 1, 1) || !tall(vault, hx, hz, 1, 1)) continue;
                Spot exit = new Spot(exitX, exitZ, s.entry().side().opposite());
                Spot hidden = new Spot(hx, hz, s.hoard().side().opposite());
                if (!aim(le, Map.of("lock", exit), Set.of(exit))) continue;
                // No wall of the vault is checked as blocked here; only its entry anchor must line
                // up.
                if (!aim(ve, Map.of("entry", hidden), Set.of())) continue;
                arena = add(r);
                gate = add(le);
                this.vault = add(ve);
                // Only the gate gets its door here.
                doors.add(new Plan.Door(floorIndex, exitX, exitZ, exit.side(), Plan.Type.LOCK, spec.doors().lock(), gate, arena));
                return true;
            }
            return false;
        }

        private List<Draft> seats(Layout.Kind kind, int[] o, int w, int d) {
            List<Draft> out = new ArrayList<>();
            for (int x = 0; x + w <= width; x++)
                for (int z = 0; z + d <= depth; z++)
                    if (free(x, z, w, d)) {
                        Draft draft = new Draft(kind, x, z, w, d);
                        draft.rotation = o[0];
                        draft.mirror = o[1] == 1;
                        out.add(draft);
                    }
            return out;
        }

        // ---- Landmark and filler rooms. ----

        /** Places one landmark as close to the rectangle's centre as fits, with some noise. */
        private boolean landmark() {
            List<Layout.Kind> kinds = kinds(Layout.Role.LANDMARK);
            // A floor with no landmark kinds simply has no landmark.
            if (kinds.isEmpty()) return true;
            Layout.Kind kind = kinds.get(rng.nextInt(kinds.size()));
            float cx = (rect[0] + rect[2] - 1) / 2f, cz = (rect[1] + rect[3] - 1) / 2f;
            Draft best = null;
            // The lowest score wins, with up to 2.5 cells of noise over the distance from the
            // centre.
            float bestScore = Float.MAX_VALUE;
            for (int rot = 0; rot < 2; rot++) {
                int w = rot == 0 ? kind.w() : kind.d();
                int d = rot == 0 ? kind.d() : kind.w();
                for (int x = 0; x + w <= width; x++)
                    for (int z = 0; z + d <= depth; z++) {
                        if (!free(x, z, w, d) || !tall(kind, x, z, w, d)) continue;
                        float score = Math.abs(x + (w - 1) / 2f - cx) + Math.abs(z + (d - 1) / 2f - cz) + rng.nextFloat() * 2.5f;
                        if (score < bestScore) {
                            bestScore = score;
                            best = new Draft(kind, x, z, w, d);
                        }
                    }
            }
            if (best == null) return false;
            landmark = add(best);
            return true;
        }

        /**
         * Fills free cells in random order with rooms that have no kind yet,
         * sized after the floor's kinds. A cell may be left as a hole while
         * enough cells remain for the rooms still wanted. Sizes near the area
         * each remaining room should take are more likely; if no seat of that
         * size fits, a 1x1 room is tried.
         */
        private boolean fill() {
            // Weight of each footprint, keyed by short side and long side.
            Map<Long, Integer> sizes = new HashMap<>();
            for (Layout.Kind k : spec.kinds()) {
                if (k.role() != Layout.Role.ROOM && k.role() != Layout.Role.LORE
                        && k.role() != Layout.Role.KEY && k.role() != Layout.Role.PUZZLE
                        && k.role() != Layout.Role.TREASURE) continue;
                // The short side sits in the high 32 bits and the long side in the low bits, so
                // 2x3 and 3x2 kinds share one bucket. For example, 2x3 gives (2 << 32) | 3.
                // Sorting the keys orders buckets by short side, then long side.
                sizes.merge(((long) Math.min(k.w(), k.d()) << 32) | Math.max(k.w(), k.d()),
                        Math.max(1, k.weight()), Integer::sum);
            }
            if (sizes.isEmpty()) return false;
            List<Long> buckets = new ArrayList<>(sizes.keySet());
            Collections.sort(buckets);

            List<int[]> order = new ArrayList<>();
            int freeCells = 0;
            for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
                order.add(new int[]{x, z});
                if (free(x, z)) freeCells++;
            }
            // Midpoint of the room range, rounded up. For example, min 5 and max 8 give (5 + 8 +
            // 1) / 2 = 7.
            int targetRooms = (spec.minRooms() + spec.maxRooms() + 1) / 2;
            Collections.shuffle(order, rng);
            for (int[] cell : order) {
                if (!free(cell[0], cell[1])) continue;
                // Rooms still wanted to reach the target.
                int leftToTarget = 0;
                for (Draft ev : rooms) if (ev.above == null) leftToTarget++;
                // This is never below 1, so the size target in the next lines never divides by
                // zero, even once the target is reached.
                int need = Math.max(1, targetRooms - leftToTarget);
                // A hole is allowed only while more than `need` free cells would remain, so
                // skipping never starves the rooms still wanted.
                if (rng.nextFloat() < spec.holes() && freeCells - 1 > need) {
                    // Leave this cell empty.
                    freeCells--;
                    continue;
                }
                // Aim at a size that spends freeCells over need placements,
                // then take a nearby bucket at random, preferring closeness.
                float target = freeCells * (1 - spec.holes()) / need;
                double total = 0;
                double[] weight = new double[buckets.size()];
                for (int i = 0; i < buckets.size(); i++) {
                    long key = buckets.get(i);
                    // This recovers short side times long side from the packed key.
                    int area = (int) (key >> 32) * (int) key;
                    // Weights fall off as e to the minus area gap, so closeness dominates. For
                    // example, with 40 free cells, holes 0.2 and need 8, the target is 4.0. An
                    // area-4 bucket keeps its full weight and an area-6 bucket keeps about 0.135
                    // of it.
                    weight[i] = sizes.get(key) * Math.exp(-Math.abs(area - target));
                    total += weight[i];
                }
                double pick = rng.nextDouble() * total;
                long size = buckets.getFirst();
                for (int i = 0; i < buckets.size(); i++) {
                    pick -= weight[i];
                    if (pick < 0) { size = buckets.get(i); break; }
                }
                // Fall back to a 1x1 room if the chosen size has no seat here.
                Draft best = seat(cell[0], cell[1], (int) (size >> 32), (int) size);
                if (best == null) best = seat(cell[0], cell[1], 1, 1);
                // freeCells is decreased by the whole footprint so that later size targets spread
                // the remaining cells correctly.
                if (best != null) { add(best); freeCells -= best.w * best.d; }
            }
            return true;
        }

        /** A random free seat of this shape, in either rotation, that covers (x, z), or null. */
        private Draft seat(int x, int z, int w, int d) {
            List<Draft> seats = new ArrayList<>();
            for (int turn = 0; turn < (w == d ? 1 : 2); turn++) {
                int sw = turn == 0 ? w : d, sd = turn == 0 ? d : w;
                // Every offset that keeps (x, z) inside the footprint is tried. A square shape is
                // scanned in one rotation only, so it is not counted twice.
                for (int dx = 0; dx < sw; dx++)
                    for (int dz = 0; dz < sd; dz++)
                        if (free(x - dx, z - dz, sw, sd))
                            seats.add(new Draft(null, x - dx, z - dz, sw, sd));
            }
            return seats.isEmpty() ? null : seats.get(rng.nextInt(seats.size()));
        }

        // ---- Room kinds. ----

        private Set<Integer> neighbours(int u) {
            Draft r = rooms.get(u);
            Set<Integer> out = new HashSet<>();
            for (int x = r.x; x < r.x + r.w; x++)
                for (int z = r.z; z < r.z + r.d; z++)
                    for (var s : Layout.Side.values()) {
                        int nx = x + s.dx, nz = z + s.dz;
                        if (nx < 0 || nz < 0 || nx >= width || nz >= depth) continue;
                        // Cells outside the grid are skipped. Cells outside the rectangle count if
                        // a room covers them.
                        if (grid[nx][nz] >= 0 && grid[nx][nz] != u) out.add(grid[nx][nz]);
                    }
            return out;
        }

        private boolean kinds() {
            List<Integer> todo = new ArrayList<>();
            for (int i = 0; i < rooms.size(); i++) if (rooms.get(i).kind == null) todo.add(i);
            Collections.shuffle(todo, rng);

            Draft reach = gate >= 0 ? rooms.get(gate) : null;
            for (Layout.Role role : new Layout.Role[]{Layout.Role.KEY, Layout.Role.LORE, Layout.Role.PUZZLE, Layout.Role.TREASURE}) {
                for (Layout.Kind kind : kinds(role)) {
                    // The count is uniform between min and max inclusive. When they are equal, no
                    // random number is drawn.
                    int want = kind.min() + (kind.max() > kind.min() ? rng.nextInt(kind.max() - kind.min() + 1) : 0);
                    for (int n = 0; n < want; n++) {
                        int chosen = -1;
                        float best = -Float.MAX_VALUE;
                        for (int cell : todo) {
                            Draft r = rooms.get(cell);
                            if (r.kind != null || !kind.fits(r.w, r.d) || same(cell, kind)
                                    || !tall(kind, r.x, r.z, r.w, r.d)) continue;
                            // Keys prefer rooms far from the gate.
                            float score = rng.nextFloat();
                            if (role == Layout.Role.KEY && reach != null)
                                score += distance(r.x, r.z, reach.x, reach.z);
                            if (score > best) { best = score; chosen = cell; }
                        }
                        if (chosen < 0) {
                            // Running out of rooms fails the floor only while the kind is still
                            // below its minimum. Beyond that, the remaining wanted copies are
                            // dropped.
                            if (n >= kind.min()) break;
                            return false;
                        }
                        rooms.get(chosen).kind = kind;
                    }
                }
            }
            // Each generic kind gets its minimum count where it fits.
            for (Layout.Kind kind : kinds(Layout.Role.ROOM)) {
                for (int n = 0; n < kind.min(); n++) {
                    int chosen = -1;
                    float best = -Float.MAX_VALUE;
                    for (int cell : todo) {
                        Draft r = rooms.get(cell);
                        if (r.kind != null || !kind.fits(r.w, r.d) || same(cell, kind)
                                || !tall(kind, r.x, r.z, r.w, r.d)) continue;
                        float score = rng.nextFloat();
                        if (score > best) { best = score; chosen = cell; }
                    }
                    if (chosen < 0) break;
                    rooms.get(chosen).kind = kind;
                }
            }

            // Rooms per kind id so far.
            Map<String, Integer> available = new HashMap<>();
            // The counts start with every kind already assigned, special rooms included, so quotas
            // cover them too.
            for (Draft r : rooms) if (r.kind != null) available.merge(r.kind.id(), 1, Integer::sum);
            List<Layout.Kind> generic = kinds(Layout.Role.ROOM);
            for (int cell : todo) {
                Draft r = rooms.get(cell);
                if (r.kind != null) continue;
                List<Layout.Kind> bag = new ArrayList<>();
                for (Layout.Kind k : generic)
                    if (k.fits(r.w, r.d) && available.getOrDefault(k.id(), 0) < k.max()
                            && !same(cell, k) && tall(k, r.x, r.z, r.w, r.d)) bag.add(k);
                // If nothing fits, drop the neighbour rule, then the quota, then both.
                if (bag.isEmpty()) for (Layout.Kind k : generic)
                    if (k.fits(r.w, r.d) && available.getOrDefault(k.id(), 0) < k.max()
                            && tall(k, r.x, r.z, r.w, r.d)) bag.add(k);
                if (bag.isEmpty()) {
                    Layout.Kind relaxed = null;
                    // The kind with the fewest uses wins, and ties keep the first found. Only the
                    // quota is ignored here, not the neighbour rule.
                    for (Layout.Kind k : generic)
                        if (k.fits(r.w, r.d) && !same(cell, k)
                                && tall(k, r.x, r.z, r.w, r.d)
                                && (relaxed == null
                                    || available.getOrDefault(k.id(), 0) < available.getOrDefault(relaxed.id(), 0)))
                            relaxed = k;
                    if (relaxed != null) bag.add(relaxed);
                }
                // The last resort ignores both the quota and the neighbour rule.
                if (bag.isEmpty()) for (Layout.Kind k : generic)
                    if (k.fits(r.w, r.d)
                            && tall(k, r.x, r.z, r.w, r.d)) bag.add(k);
                // Failing here fails the whole attempt at this floor.
                if (bag.isEmpty()) return false;
                r.kind = pick(bag);
                available.merge(r.kind.id(), 1, Integer::sum);
            }
            return true;
        }

        private boolean same(int cell, Layout.Kind kind) {
            for (int neighbour : neighbours(cell))
                if (rooms.get(neighbour).kind != null && rooms.get(neighbour).kind.id().equals(kind.id())) return true;
            return false;
        }

        /** Gives each room without an orientation a random fitting one. */
        private boolean orient() {
            for (Draft r : rooms) {
                // Entry, stair, guard, gate, arena, vault and carried-over rooms arrive with a
                // rotation set. Landmark and filler rooms get theirs here.
                if (r.rotation >= 0) continue; // already set during placement
                List<int[]> options = orientations(r.kind, r.w, r.d);
                // A landmark placed in its swapped footprint still needs a matching orientation,
                // or the attempt fails.
                if (options.isEmpty()) return false;
                int[] o = options.get(rng.nextInt(options.size()));
                r.rotation = o[0];
                r.mirror = o[1] == 1;
            }
            return true;
        }

        // ---- Connected graph and optional routes. ----

        /**
         * Connects the rooms with open doors: a random spanning tree plus some
         * loops. Returns the number of loops added, or -1 if a room that is not
         * filler cannot be reached.
         */
        private int link() {
            // Special rooms get their doors elsewhere.
            Set<Integer> fixed = new HashSet<>();
            for (int f : new int[]{stairs, guard, arena, vault}) if (f >= 0) fixed.add(f);
            // The gate is not in the fixed set, so it joins the tree through its other walls, but
            // its lock wall is excluded below.
            Spot lockSpot = gate >= 0 ? anchor(rooms.get(gate), "lock") : null;

            List<Link> links = new ArrayList<>();
            for (int a = 0; a < rooms.size(); a++) {
                if (fixed.contains(a)) continue;
                Draft d = rooms.get(a);
                for (int x = d.x; x < d.x + d.w; x++)
                    for (int z = d.z; z < d.z + d.d; z++)
                        for (var side : Layout.Side.values()) {
                            int nx = x + side.dx, nz = z + side.dz;
                            if (nx < 0 || nz < 0 || nx >= width || nz >= depth) continue;
                            int b = grid[nx][nz];
                            // Each wall is listed once, from the lower room index.
                            if (b <= a || fixed.contains(b)) continue;
                            // The gate's lock wall is not a passage.
                            if (lockSpot != null && (lockSpot.equals(new Spot(x, z, side))
                                    || lockSpot.equals(new Spot(nx, nz, side.opposite())))) continue;
                            if (!allowed(d, x, z, side) || !allowed(rooms.get(b), nx, nz, side.opposite())) continue;
                            links.add(new Link(a, b, x, z, side));
                        }
            }
            Collections.shuffle(links, rng);

            // Spanning tree by union-find over the shuffled walls.
            int[] parent = new int[rooms.size()];
            for (int i = 0; i < parent.length; i++) parent[i] = i;
            List<Link> tree = new ArrayList<>();
            // Room pairs that already have a door.
            Set<Long> joined = new HashSet<>();
            for (Link p : links) {
                int a = root(parent, p.from()), b = root(parent, p.to());
                if (a == b) continue;
                // Roots are merged by pointing a at b. Each merge adds one tree link, so the tree
                // has at most rooms - 1 links.
                parent[a] = b;
                tree.add(p);
                joined.add(pair(p.from(), p.to()));
            }

            // Rooms cut off from room 0: fail if any is not filler.
            int anchor = root(parent, 0);
            Set<Integer> leftover = new HashSet<>();
            for (int i = 0; i < rooms.size(); i++)
                if (!fixed.contains(i) && root(parent, i) != anchor)
                    if (rooms.get(i).role() != Layout.Role.ROOM) return -1;
                    else leftover.add(i);
            if (!leftover.isEmpty()) {
                // Drop the unreachable filler and try again; bounded by the room count.
                drop(leftover);
                // Doors already placed stay valid after the drop because drop() remaps their room
                // indices.
                doors.removeIf(d -> d.type() == Plan.Type.OPEN);
                return link();
            }

            // Add a few alternative routes through leftover walls.
            List<List<Integer>> adjacency = new ArrayList<>();
            for (int i = 0; i < rooms.size(); i++) adjacency.add(new ArrayList<>());
            for (Link p : tree) {
                adjacency.get(p.from()).add(p.to());
                adjacency.get(p.to()).add(p.from());
            }
            record Loop(Link link, float score) {}
            List<Loop> extra = new ArrayList<>();
            for (Link p : links) {
                if (joined.contains(pair(p.from(), p.to()))) continue;
                // Prefer walls between rooms far apart in the tree, with some noise.
                int len = path(adjacency, p.from(), p.to());
                // The length is measured along the tree. Pairs at distance 1 are already joined,
                // and pairs at 2 share a neighbour.
                if (len < 3) continue; // too short a detour to be worth a loop
                extra.add(new Loop(p, len + rng.nextFloat() * 3));
            }
            extra.sort(Comparator.comparingDouble(l -> -l.score()));
            float share = spec.loops().get(0) + rng.nextFloat() * (spec.loops().get(1) - spec.loops().get(0));
            // For example, 10 tree links with a share of 0.25 give round(2.5) = 3 loops at most.
            int want = Math.round(tree.size() * share);
            int taken = 0;
            List<Link> all = new ArrayList<>(tree);
            for (Loop l : extra) {
                if (taken >= want) break;
                // joined.add returns false for a pair that already has a door, so two rooms never
                // get two loop doors.
                if (joined.add(pair(l.link().from(), l.link().to()))) {
                    all.add(l.link());
                    taken++;
                }
            }

            int total = 0;
            for (Layout.Style s : spec.doors().styles()) total += s.weight();
            for (int i = 0; i < all.size(); i++) {
                Link p = all.get(i);
                // Weighted door style for each passage.
                String texture = spec.doors().styles().getFirst().template();
                int roll = rng.nextInt(Math.max(1, total));
                for (Layout.Style s : spec.doors().styles()) {
                    roll -= s.weight();
                    if (roll < 0) { texture = s.template(); break; }
                }
                // Some loop doors use the secret template.
                if (i >= tree.size() && !spec.doors().secret().isEmpty() && rng.nextFloat() < SECRET_SHARE)
                    texture = spec.doors().secret();
                // The door stands on the wall of the lower-indexed room's cell.
                doors.add(new Plan.Door(floorIndex, p.x(), p.z(), p.side(), Plan.Type.OPEN, texture, p.from(), p.to()));
            }
            // The return value counts loops only, not tree doors.
            return taken;
        }

        /** Removes the given rooms and remaps every reference to the survivors. */
        private void drop(Set<Integer> gone) {
            List<Draft> kept = new ArrayList<>();
            int[] remap = new int[rooms.size()];
            for (int i = 0; i < rooms.size(); i++)
                if (gone.contains(i)) remap[i] = -1;
                else { remap[i] = kept.size(); kept.add(rooms.get(i)); }
            rooms.clear();
            rooms.addAll(kept);
            for (int[] col : grid)
                for (int z = 0; z < col.length; z++) col[z] = col[z] < 0 ? -1 : remap[col[z]];
            stairs = stairs < 0 ? -1 : remap[stairs];
            guard = guard < 0 ? -1 : remap[guard];
            gate = gate < 0 ? -1 : remap[gate];
            arena = arena < 0 ? -1 : remap[arena];
            vault = vault < 0 ? -1 : remap[vault];
            landmark = landmark < 0 ? -1 : remap[landmark];
            List<Plan.Door> remapped = new ArrayList<>();
            // Doors are rebuilt with remapped room indices. This relies on no door touching a
            // dropped room.
            for (Plan.Door d : doors) remapped.add(new Plan.Door(d.floor(), d.x(), d.z(), d.side(), d.type(), d.template(), remap[d.from()], remap[d.to()]));
            doors.clear();
            doors.addAll(remapped);
        }

        private static long pair(int a, int b) {
            // This packs an unordered pair into one key. For example, pair(5, 2) and pair(2, 5)
            // both give (2 << 32) | 5.
            return ((long) Math.min(a, b) << 32) | Math.max(a, b);
        }

        private static int root(int[] parent, int x) {
            while (parent[x] != x) {
                // Path halving: each step points a node at its grandparent, which shortens later
                // lookups.
                parent[x] = parent[parent[x]];
                x = parent[x];
            }
            return x;
        }

        private static int path(List<List<Integer>> adjacency, int from, int to) {
            int[] dist = new int[adjacency.size()];
            java.util.Arrays.fill(dist, -1);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(from);
            dist[from] = 0;
            while (!queue.isEmpty()) {
                int now = queue.poll();
                if (now == to) return dist[now];
                for (int next : adjacency.get(now)) if (dist[next] < 0) {
                    dist[next] = dist[now] + 1;
                    queue.add(next);
                }
            }
            // This is returned when the two rooms are not connected in the tree.
            return Integer.MAX_VALUE;
        }

        // ---- Output. ----

        private Plan.Floor finish(int loops) {
            // Each kind cycles through its templates from a random first one.
            Map<String, Integer> picked = new HashMap<>();
            List<Plan.Room> out = new ArrayList<>();
            for (int i = 0; i < rooms.size(); i++) {
                Draft d = rooms.get(i);
                // A carried-over room keeps its floor, orientation and template.
                if (d.above != null) {
                    Plan.Room above = d.above;
                    // The room keeps the floor it was planned on, but takes its index on this
                    // floor.
                    out.add(new Plan.Room(above.floor(), i, above.kind(), d.x, d.z, d.w, d.d,
                            above.rotation(), above.mirror(), above.template(), true));
                } else {
                    List<String> templates = d.kind.templates();
                    // The stored value is the next index, so each kind cycles through its
                    // templates. For example, with 3 templates and a first roll of 2, the order is
                    // 2, 0, 1, 2.
                    int index = picked.computeIfAbsent(d.kind.id(), k -> rng.nextInt(templates.size()));
                    picked.put(d.kind.id(), index + 1);
                    String template = templates.get(Math.floorMod(index, templates.size()));
                    out.add(new Plan.Room(floorIndex, i, d.kind, d.x, d.z, d.w, d.d, d.rotation, d.mirror, template, false));
                }
            }
            // windows() runs after the template picks and draws from the same random, so
            // reordering these calls changes the plans for a given seed.
            return new Plan.Floor(floorIndex, spec.id(), width, depth, List.copyOf(out), List.copyOf(doors), 0,
                    stairs, guard, gate, arena, vault, landmark, loops, attempt, List.copyOf(windows()));
        }

        /**
         * On exposed layouts, openings in the outer walls of rooms new on this
         * floor, except stairs, arena and vault. Walls of generic rooms over the
         * previous floor's rectangle use the terrace template when there is one.
         */
        private List<Plan.Door> windows() {
            List<Plan.Door> out = new ArrayList<>();
            String view = spec.doors().window();
            String marker = spec.doors().terrace();
            if (!layout.exposed() || view.isEmpty()) return out;
            for (int i = 0; i < rooms.size(); i++) {
                Draft d = rooms.get(i);
                Layout.Role role = d.kind.role();
                if (d.above != null || role == Layout.Role.STAIRS || role == Layout.Role.ARENA
                        || role == Layout.Role.VAULT) continue;
                for (int x = d.x; x < d.x + d.w; x++)
                    for (int z = d.z; z < d.z + d.d; z++)
                        for (var side : Layout.Side.values()) {
                            // Only walls that face out of the floor's rectangle can get a window.
                            if (inside(x + side.dx, z + side.dz)) continue;
                            if (!allowed(d, x, z, side)) continue;
                            // No window at the start cell of the first floor.
                            if (floorIndex == 0 && x == start[0] && z == start[1]) continue;
                            // Two outer walls in three get one.
                            if (rng.nextInt(3) >= 2) continue;
                            boolean terrace = !marker.isEmpty() && below != null
                                    && role == Layout.Role.ROOM
                                    && within(below, x + side.dx, z + side.dz);
                            // A window names its own room on both sides.
                            out.add(new Plan.Door(floorIndex, x, z, side, Plan.Type.OPEN,
                                    terrace ? marker : view, i, i));
                        }
            }
            return out;
        }
    }

}
