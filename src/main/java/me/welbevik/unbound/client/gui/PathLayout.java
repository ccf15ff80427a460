package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Places Unbound Paths stages from parent links alone.
 *
 * Every stage hangs off a primary parent, which forms a tree rooted at the
 * first entry. The tree is laid out radially: each stage starts on the
 * circle of its depth, in a sector as wide as its leaf count. A force
 * relaxation then pulls linked stages together and pushes all stages
 * apart, after which stages are spread to a minimum distance.
 *
 * Labels sit beside their stage in one of four directions. Each label gets
 * the side with the least overlap with stages, other labels and links,
 * and stages are pushed apart until the labels fit.
 */
public final class PathLayout {
    /** Minimum distance between two stages. */
    public static final double GAP = 40.0;
    /** Half size of a stage box, and distance of a label from its stage
     *  centre. */
    public static final int BOX = 14, LABEL_NEAR = 16;
    /** Margins kept between a label and a stage box. */
    private static final int MEDAL_X = 3, MEDAL_Y = 2;
    /** Margins kept between two labels. */
    private static final int LABEL_X = 7, LABEL_Y = 6;

    /** A stage as written: id, chapter, parent ids, label size. */
    public record Entry(String id, int chapter, List<String> parents,
                        int labelW, int labelH) {
        /** A stage without a label. */
        public Entry(String id, int chapter, List<String> parents) {
            this(id, chapter, parents, 0, 0);
        }
    }

    /** A link of the laid-out guide. {@code near} marks links that act as
     *  springs and count in label placement. */
    public record Link(int from, int to, boolean near) {}

    private final List<Entry> entries;
    private final Map<String, Integer> index = new HashMap<>();
    private final float[] x, y;
    private final int[] parent;                  // primary parent, -1 root
    /**
     * All sides start at 0, which is BELOW.
     */
    private final int[] side;                    // label direction
    private final List<Link> links = new ArrayList<>();
    /** Conflicts of the last label run and the first pairs involved. */
    private int conflicts;
    private final List<String> stuck = new ArrayList<>();
    private int reach;

    private PathLayout(List<Entry> entries) {
        // List.copyOf throws NullPointerException on null entries.
        this.entries = List.copyOf(entries);
        int n = entries.size();
        x = new float[n];
        y = new float[n];
        parent = new int[n];
        side = new int[n];
        // putIfAbsent keeps the first of duplicate ids, so a parent naming a repeated id always
        // resolves to its first entry.
        for (int i = 0; i < n; i++) index.putIfAbsent(entries.get(i).id(), i);
    }

    /** Lays out the entries; the first entry is the root. */
    public static PathLayout of(List<Entry> entries) {
        PathLayout layout = new PathLayout(entries);
        // With no entries nothing is placed, and report stays empty.
        if (!entries.isEmpty()) layout.place();
        return layout;
    }

    public int size() { return entries.size(); }
    public Entry entry(int i) { return entries.get(i); }
    /** Position of an id; unknown ids give -1. */
    public int index(String id) { return index.getOrDefault(id, -1); }
    public float x(int i) { return x[i]; }
    public float y(int i) { return y[i]; }
    /** Primary parent; -1 for the root. */
    public int primary(int i) { return parent[i]; }
    public List<Link> links() { return links; }
    /** Label direction of a stage (see {@code slot}); -1 for stages
     *  without a label. */
    public int side(int i) { return entries.get(i).labelW() > 0 ? side[i] : -1; }
    /** Widest reach of a label placed left or right of its stage,
     *  measured from the stage centre. */
    public int reach() { return reach; }
    /** Remaining label conflicts (0 when every label fits). */
    public int conflicts() { return conflicts; }

    /* -- forces --------------------------------------------------- */

    /** Ideal link length and ring spacing. */
    public static final double LENGTH = 48.0;
    /** Force weights. */
    private static final double REPEL = 1.0, SPRING = 0.5, SIDE_SPRING = 0.3,
                                RING = 0.01, GRAVITY = 0.006;
    /** Tree distance up to which a non-primary link still acts as a
     *  spring. */
    private static final int NEAR = 6;
    private static final int ITERATIONS = 800;
    /** Vertical stretch applied after relaxing. */
    private static final double TALL = 1.2;
    /** Label sides. */
    public static final int BELOW = 0, RIGHT = 1, LEFT = 2, ABOVE = 3;

    /* -- placement ----------------------------------------------- */

    private void place() {
        int n = entries.size();

        // parent ids to indices, dropping unknown ids and self-links
        int[][] prereq = new int[n][];
        for (int i = 0; i < n; i++) {
            final int self = i;
            // A parent listed twice becomes a single link.
            prereq[i] = entries.get(i).parents().stream()
                .filter(index::containsKey).mapToInt(index::get)
                .filter(p -> p != self).distinct().toArray();
        }
        // Throws IllegalStateException when parent links form a loop. The order puts every parent
        // before its heirs, so each rank reads finished parent ranks.
        int[] order = topological(prereq);

        // rank: longest path over parents; every stage but the root
        // is at least rank 1
        int[] rank = new int[n];
        for (int node : order) {
            int deepest = 0;
            for (int p : prereq[node]) deepest = Math.max(deepest, rank[p] + 1);
            // The root is rank 0 even if it lists parents. Every other stage is at least rank 1
            // even without parents, because those hang off the root.
            rank[node] = node == 0 ? 0 : Math.max(1, deepest);
        }

        // Primary parent: same chapter first, then the highest rank,
        // then the first listed; stages without one hang off the root.
        parent[0] = -1;
        for (int node = 1; node < n; node++) {
            int best = -1;
            for (int p : prereq[node])
                if (best < 0 || better(node, p, best, rank)) best = p;
            // A parent is always a listed parent or the root, and parent links have no loops.
            // Following parents therefore always ends at the root, so treeOrder reaches every
            // stage.
            parent[node] = best < 0 ? 0 : best;
        }

        // heirs in list order, the same chapter before the others
        List<List<Integer>> heirs = new ArrayList<>();
        for (int node = 0; node < n; node++) heirs.add(new ArrayList<>());
        for (int node = 1; node < n; node++) heirs.get(parent[node]).add(node);
        for (int node = 0; node < n; node++) {
            int chapter = entries.get(node).chapter();
            // Heirs take sectors in this order, clockwise from the start of the parent's range.
            heirs.get(node).sort(Comparator
                .<Integer, Integer>comparing(c -> entries.get(c).chapter() == chapter ? 0 : 1)
                .thenComparingInt(c -> c));
        }

        // Tree depth: hops over primary parents
        int[] hops = new int[n];
        for (int node : treeOrder(heirs)) {
            hops[node] = node == 0 ? 0 : hops[parent[node]] + 1;
        }

        // Every parent becomes a link; primary links and links within
        // NEAR tree hops also become springs, the primary ones stiffer.
        // Stages without a known parent are linked to the root.
        List<double[]> springs = new ArrayList<>();
        for (int node = 1; node < n; node++) {
            for (int p : prereq[node]) {
                boolean main = p == parent[node];
                boolean up = main || treeDistance(p, node, hops) <= NEAR;
                links.add(new Link(p, node, up));
                // Primary links pull with stiffness 0.5, other near links with 0.15.
                if (up) springs.add(new double[]{ p, node, main ? 0.5 : 0.15 });
            }
            if (prereq[node].length == 0) {
                // A stage without a known parent gets a near link to the root and a spring as
                // stiff as a primary one.
                links.add(new Link(0, node, true));
                springs.add(new double[]{ 0, node, 0.5 });
            }
        }

        // Leaf counts, bottom up in line
        int[] leaves = new int[n];
        List<Integer> line = treeOrder(heirs);
        // Walking the breadth-first order backwards handles heirs before their parent, so each
        // count is complete before it is added upward. A stage with heirs gets the sum of their
        // leaves.
        for (int i = line.size() - 1; i >= 0; i--) {
            int node = line.get(i);
            if (heirs.get(node).isEmpty()) leaves[node] = 1;
            if (node != 0) leaves[parent[node]] += leaves[node];
        }

        // Start every stage on the circle of its depth, in a sector as
        // wide as its leaf count.
        double[] angle = new double[n];
        sector(0, 0, 2 * Math.PI, heirs, leaves, angle);
        double[] px = new double[n], py = new double[n];
        for (int node = 1; node < n; node++) {
            // Angle 0 points up, to negative y, and angles grow clockwise. Example: depth 2 at
            // angle pi/2 starts at (96, 0). The root stays at the origin.
            px[node] = hops[node] * LENGTH * StrictMath.sin(angle[node]);
            py[node] = -hops[node] * LENGTH * StrictMath.cos(angle[node]);
        }

        // springs, repulsion and ring pull
        relax(px, py, hops, springs);

        // Stretch vertically, then push apart stages closer than GAP.
        for (int node = 0; node < n; node++) py[node] *= TALL;
        // The stretch comes first, so GAP holds in the stretched positions.
        separate(px, py);

        // Place labels; the extent before is kept for the report
        String extent = extent(px, py);
        reserve(px, py);
        for (int node = 0; node < n; node++) {
            // Math.rint rounds halves to the even integer.
            x[node] = (float) Math.rint(px[node]);
            y[node] = (float) Math.rint(py[node]);
        }
        report = n + " stages, canvas " + extent + " -> " + extent(px, py)
            + ", label conflicts " + conflicts
            + (conflicts > 0 ? " " + stuck + "; entries " + dump() : "");
    }

    private String dump() {
        StringBuilder out = new StringBuilder();
        for (Entry e : entries) out.append(e.id()).append(':').append(e.chapter())
            .append(':').append(String.join(",", e.parents()))
            .append(':').append(e.labelW()).append(':').append(e.labelH()).append(';');
        return out.toString();
    }

    private String report = "";
    public String report() { return report; }

    private static String extent(double[] px, double[] py) {
        // -Double.MAX_VALUE is used as the lowest value because Double.MIN_VALUE is the smallest
        // positive one.
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (int i = 0; i < px.length; i++) {
            minx = Math.min(minx, px[i]); maxx = Math.max(maxx, px[i]);
            miny = Math.min(miny, py[i]); maxy = Math.max(maxy, py[i]);
        }
        return Math.round(maxx - minx) + "x" + Math.round(maxy - miny);
    }

    /* -- labels ---------------------------------------------------- */

    /** Chooses label sides and pushes stages apart until the labels fit,
     *  over a few rounds; then records the widest side label in reach. */
    private void reserve(double[] px, double[] py) {
        int n = px.length;
        boolean any = false;
        for (Entry e : entries) any |= e.labelW() > 0;
        // With no labels nothing moves, and conflicts and reach stay 0.
        if (!any) return;

        List<List<Integer>> near = new ArrayList<>();
        for (int i = 0; i < n; i++) near.add(new ArrayList<>());
        for (Link l : links) if (l.near()) {
            near.get(l.from()).add(l.to());
            near.get(l.to()).add(l.from());
        }

        for (int round = 0; round < 4; round++) {
            sides(px, py, near);
            // Only the count from the last round is kept.
            conflicts = spread(px, py);
        }
        // width taken by labels to the left or right of their stage
        reach = 0;
        for (int i = 0; i < n; i++)
            if (entries.get(i).labelW() > 0
                && (side[i] == RIGHT || side[i] == LEFT))
                reach = Math.max(reach, BOX + 3 + entries.get(i).labelW());
    }

    /** Where a label box stands in relation to its stage. */
    private void slot(int i, double px, double py, int side, double[] out) {
        int w = entries.get(i).labelW(), h = entries.get(i).labelH();
        switch (side) {
            // w / 2 and h / 2 are integer divisions. Width 15 starts 7 left of the centre.
            case BELOW -> { out[0] = px - w / 2; out[1] = py + LABEL_NEAR; }
            case RIGHT -> { out[0] = px + LABEL_NEAR + 1; out[1] = py - h / 2; }
            case LEFT  -> { out[0] = px - LABEL_NEAR - 1 - w; out[1] = py - h / 2; }
            default    -> { out[0] = px - w / 2; out[1] = py - LABEL_NEAR - h; }
        }
        // out holds left, top, right, bottom.
        out[2] = out[0] + w; out[3] = out[1] + h;
    }

    /** Puts each label on the side with the lowest score: a base cost
     *  per side, plus penalties for covering nearby stages, overlapping
     *  other labels, and being crossed by its own or other near links.
     *  Updates only the sides array. */
    private void sides(double[] px, double[] py, List<List<Integer>> near) {
        int n = px.length;
        double[] mine = new double[4], theirs = new double[4];
        // base cost per side: below preferred, above least
        double[] pull = {0, 0.5, 0.6, 0.9};
        for (int i = 0; i < n; i++) {
            if (entries.get(i).labelW() <= 0) continue;
            int choice = side[i];
            double worst = Double.MAX_VALUE;
            for (int s = 0; s < 4; s++) {
                slot(i, px[i], py[i], s, mine);
                double score = pull[s];
                for (int j = 0; j < n; j++) {
                    // Stages more than 300 across or 120 up or down are skipped.
                    if (j == i || Math.abs(px[j] - px[i]) > 300
                               || Math.abs(py[j] - py[i]) > 120) continue;
                    // label covers a nearby stage
                    if (mine[0] - MEDAL_X < px[j] + BOX
                        && px[j] - BOX < mine[2] + MEDAL_X
                        && mine[1] - MEDAL_Y < py[j] + BOX
                        && py[j] - BOX < mine[3] + MEDAL_Y) score += 8;
                    // label overlaps another label
                    if (entries.get(j).labelW() > 0) {
                        slot(j, px[j], py[j], side[j], theirs);
                        if (mine[0] - LABEL_X < theirs[2]
                            && theirs[0] < mine[2] + LABEL_X
                            && mine[1] - LABEL_Y < theirs[3]
                            && theirs[1] < mine[3] + LABEL_Y) score += 6;
                    }
                }
                // own near links through the label
                for (int nb : near.get(i))
                    if (crosses(px[i], py[i], px[nb], py[nb], mine)) score += 3;
                // other near links through the label
                for (Link l : links)
                    if (l.near() && l.from() != i && l.to() != i
                        && crosses(px[l.from()], py[l.from()],
                                   px[l.to()], py[l.to()], mine)) score += 1;
                // Strict < means that on equal scores the lower side number wins, BELOW first.
                if (score < worst) { worst = score; choice = s; }
            }
            // Sides change in place, so later labels in this pass are scored against sides already
            // chosen.
            side[i] = choice;
        }
    }

    /** Does the segment p1..p2 go through the rectangle r (x1,y1,x2,y2),
     *  grown by one on each side. Liang-Barsky. */
    private static boolean crosses(double px1, double py1, double px2, double py2,
                                   double[] r) {
        double x0 = r[0] - 1, y0 = r[1] - 1, x1 = r[2] + 1, y1 = r[3] + 1;
        double t0 = 0, t1 = 1, dx = px2 - px1, dy = py2 - py1;
        double[] p = {-dx, dx, -dy, dy}, q = {px1 - x0, x1 - px1, py1 - y0, y1 - py1};
        for (int i = 0; i < 4; i++) {
            // When the segment runs parallel to an edge, a negative q means it lies outside;
            // otherwise that edge sets no limit.
            if (Math.abs(p[i]) < 1e-9) { if (q[i] < 0) return false; continue; }
            double t = q[i] / p[i];
            if (p[i] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t);
        }
        // A segment with an endpoint inside the grown rectangle also counts as crossing.
        return t0 <= t1;
    }

    /** Pushes stages apart until no label overlaps a stage or another
     *  label and stages keep GAP apart. Returns the number of pairs still
     *  moved in the last pass. */
    private int spread(double[] px, double[] py) {
        int n = px.length;
        double[][] a = new double[3][4], b = new double[3][4];
        int[][] pad = new int[3][2];
        double[] delta = new double[2];
        int conflicts = 0;
        for (int pass = 0; pass < 600; pass++) {
            conflicts = 0; stuck.clear();
            for (int i = 0; i < n; i++)
                for (int j = i + 1; j < n; j++) {
                    if (Math.abs(px[j] - px[i]) > 320
                        || Math.abs(py[j] - py[i]) > 140) continue;
                    boolean moved = false;
                    // each label against the other stage
                    boolean lab_i = entries.get(i).labelW() > 0;
                    boolean lab_j = entries.get(j).labelW() > 0;
                    int k = 0;
                    if (lab_i) { slot(i, px[i], py[i], side[i], a[k]);
                                 box(px[j], py[j], b[k]); pad[k][0] = MEDAL_X; pad[k++][1] = MEDAL_Y; }
                    if (lab_j) { box(px[i], py[i], a[k]);
                                 slot(j, px[j], py[j], side[j], b[k]); pad[k][0] = MEDAL_X; pad[k++][1] = MEDAL_Y; }
                    // keep own label apart from foreign label
                    if (lab_i && lab_j) {
                        slot(i, px[i], py[i], side[i], a[k]);
                        slot(j, px[j], py[j], side[j], b[k]); pad[k][0] = LABEL_X; pad[k++][1] = LABEL_Y;
                    }
                    // Every pair puts a box or label of j in b and one of i in a, so delta is the
                    // shift of j relative to i. shift splits it between the two, or gives all of
                    // it to j when i is the root.
                    if (clear(a, b, pad, k, delta)) moved = shift(px, py, i, j, delta);
                    // keep the stages GAP apart
                    double dx = px[j] - px[i], dy = py[j] - py[i];
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    // The threshold sits just under GAP and the push overshoots by 0.02, so
                    // shortfalls of rounding size do not move a pair again. Example: at distance
                    // 30 the push is 10.02, or 5.01 for each stage.
                    if (dist < 39.95) {
                        // Coinciding stages are pushed apart along x.
                        if (dist < 0.01) { dx = 1; dy = 0; dist = 1; }
                        double push = GAP - dist + 0.02;
                        delta[0] = dx / dist * push; delta[1] = dy / dist * push;
                        shift(px, py, i, j, delta);
                        moved = true;
                    }
                    if (moved) {
                        conflicts++;
                        if (stuck.size() < 8) stuck.add(entries.get(i).id() + "~" + entries.get(j).id());
                    }
                }
            if (conflicts == 0) return 0;
        }
        // Gives the number of pairs moved in the last of 600 passes; stuck holds at most the first
        // eight.
        return conflicts;
    }

    private static void box(double cx, double cy, double[] out) {
        out[0] = cx - BOX; out[1] = cy - BOX; out[2] = cx + BOX; out[3] = cy + BOX;
    }

    /** If any of the first k pairs overlap, writes the shortest
     *  axis-aligned shift that frees them all into delta. */
    private static boolean clear(double[][] a, double[][] b, int[][] pad, int k,
                                 double[] delta) {
        boolean touch = false;
        // Strict > means boxes exactly pad apart do not touch.
        for (int i = 0; i < k && !touch; i++)
            touch = a[i][2] + pad[i][0] > b[i][0] && b[i][2] + pad[i][0] > a[i][0]
                 && a[i][3] + pad[i][1] > b[i][1] && b[i][3] + pad[i][1] > a[i][1];
        if (!touch) return false;
        double best = Double.MAX_VALUE;
        for (int axis = 0; axis < 2; axis++)
            for (int dir = -1; dir <= 1; dir += 2) {
                double d = least(a, b, pad, k, axis, dir);
                // On a tie the first candidate, a shift to the left, is kept.
                if (d < best) {
                    best = d;
                    delta[axis] = dir * d;
                    delta[1 - axis] = 0;
                }
            }
        return true;
    }

    /** Smallest shift of b along axis in direction dir that clears every
     *  one of the first k pairs overlapping on the other axis. */
    private static double least(double[][] a, double[][] b, int[][] pad, int k,
                                int axis, int dir) {
        int cross = 1 - axis;
        // blocked intervals of the shift
        double[] start = new double[k], end = new double[k];
        int blocked = 0;
        for (int i = 0; i < k; i++) {
            int p = pad[i][axis], pc = pad[i][cross];
            // Only pairs that overlap on the other axis can block. Pairs already apart there stay
            // apart whatever the shift along this axis.
            if (a[i][2 + cross] + pc > b[i][cross] && b[i][2 + cross] + pc > a[i][cross]) {
                // The padded boxes overlap along this axis for any shift strictly between lo and
                // hi. Example: a spans 0..20, b spans 10..30, pad 7: lo = -37 and hi = 17, so
                // moving right needs 17.5 and moving left 37.5, and clear takes 17.5.
                double lo = a[i][axis] - p - b[i][2 + axis];
                double hi = a[i][2 + axis] + p - b[i][axis];
                start[blocked] = dir > 0 ? lo : -hi;
                end[blocked] = dir > 0 ? hi : -lo;
                blocked++;
            }
        }
        // start at zero and jump past every blocked interval it lies in
        double t = 0;
        boolean jumped = true;
        while (jumped) {
            jumped = false;
            for (int i = 0; i < blocked; i++)
                if (t > start[i] && t < end[i]) { t = end[i] + 0.5; jumped = true; }
        }
        return t;
    }

    /** Moves the pair apart by delta; if i is the root it stays put and
     *  j takes the whole shift. */
    private static boolean shift(double[] px, double[] py, int i, int j, double[] delta) {
        if (i == 0) { px[j] += delta[0]; py[j] += delta[1]; }
        else { px[i] -= delta[0] / 2; py[i] -= delta[1] / 2; px[j] += delta[0] / 2; py[j] += delta[1] / 2; }
        return true;
    }

    /** Whether parent a beats parent b as primary parent of node: a
     *  parent in the node's own chapter wins, otherwise the higher rank;
     *  on a tie the earlier one stays. */
    private boolean better(int node, int a, int b, int[] tree) {
        boolean cross = entries.get(a).chapter() != entries.get(node).chapter();
        if (cross != (entries.get(b).chapter() != entries.get(node).chapter()))
            return !cross;
        // tree holds ranks here. Strict > keeps b on equal ranks, so the earliest listed parent
        // stays.
        return tree[a] > tree[b];
    }

    /* -- force layout ---------------------------------------------- */

    /** Relaxes the stages in the plane with a shrinking step limit; the
     *  root stays fixed. */
    private void relax(double[] px, double[] py, int[] tree, List<double[]> springs) {
        int n = px.length;
        double[] fx = new double[n], fy = new double[n];
        for (int step = 0; step < ITERATIONS; step++) {
            // The step limit falls from 24.5 at the first step to just over 0.5 at the last.
            // Larger forces are clipped to it but keep their direction.
            double cooling = 24 * (1 - (double) step / ITERATIONS) + 0.5;
            Arrays.fill(fx, 0); Arrays.fill(fy, 0);

            // everyone repels everyone
            for (int i = 0; i < n; i++)
                for (int j = i + 1; j < n; j++) {
                    double dx = px[i] - px[j], dy = py[i] - py[j];
                    // Distances under 1 are clamped so that coinciding stages do not get an
                    // infinite push.
                    double d2 = Math.max(dx * dx + dy * dy, 1);
                    double d = Math.sqrt(d2);
                    // The push has magnitude LENGTH squared over distance squared: 1 at distance
                    // 48, 4 at 24.
                    double f = REPEL * LENGTH * LENGTH / d2 / d;
                    fx[i] += f * dx; fy[i] += f * dy;
                    fx[j] -= f * dx; fy[j] -= f * dy;
                }
            // links spring with their natural length, long jumps less
            for (double[] s : springs) {
                int a = (int) s[0], b = (int) s[1];
                double dx = px[b] - px[a], dy = py[b] - py[a];
                double d = Math.max(Math.sqrt(dx * dx + dy * dy), 0.01);
                // Positive when a link is longer than LENGTH, which pulls its ends together;
                // shorter links push them apart.
                double f = s[2] * (d - LENGTH) / d;
                fx[a] += f * dx; fy[a] += f * dy;
                fx[b] -= f * dx; fy[b] -= f * dy;
            }
            // rings
            for (int i = 1; i < n; i++) {
                double d = Math.max(Math.sqrt(px[i] * px[i] + py[i] * py[i]), 0.01);
                // Each stage is pulled toward the circle of radius hops times LENGTH and also
                // toward the centre. On their own these balance at 30 per hop, since 0.01 x (48h -
                // d) = 0.006 d; depth 2 settles at 60 instead of 96.
                double f = (RING * (tree[i] * LENGTH - d)
                          - GRAVITY * d) / d;  // ring plus pull on centre
                fx[i] += f * px[i]; fy[i] += f * py[i];
            }

            // Starting at 1 keeps the root at the origin; forces on it are summed but never
            // applied.
            for (int i = 1; i < n; i++) {
                double f = Math.sqrt(fx[i] * fx[i] + fy[i] * fy[i]);
                if (f > 1e-9) {
                    double scale = Math.min(f, cooling) / f;
                    px[i] += fx[i] * scale;
                    py[i] += fy[i] * scale;
                }
            }
        }
    }

    /** Pushes stage pairs apart along their connecting line until every
     *  pair is at least {@code GAP} apart; the root stays fixed. */
    private static void separate(double[] px, double[] py) {
        int n = px.length;
        // Stops after 200 rounds even if some pairs are still closer than GAP.
        for (int round = 0; round < 200; round++) {
            boolean moved = false;
            for (int i = 0; i < n; i++)
                for (int j = i + 1; j < n; j++) {
                    double dx = px[j] - px[i], dy = py[j] - py[i];
                    double d = Math.sqrt(dx * dx + dy * dy);
                    if (d >= GAP) continue;     // enough distance
                    if (d < 0.01) { dx = 1; dy = 0; d = 1; }
                    // Each stage moves half the shortfall plus 0.01. Example: distance 30 gives
                    // 5.01 each and ends 40.02 apart. When i is the root, j moves the whole
                    // amount.
                    double push = (GAP - d) / 2 + 0.01;
                    if (i == 0) {               // the root stays fixed
                        px[j] += dx / d * 2 * push;
                        py[j] += dy / d * 2 * push;
                    } else {
                        px[i] -= dx / d * push; py[i] -= dy / d * push;
                        px[j] += dx / d * push; py[j] += dy / d * push;
                    }
                    moved = true;
                }
            if (!moved) return;
        }
    }

    /* -- geometry helpers ------------------------------------------ */

    /** Gives node the middle of [from,to) and splits the range among its
     *  heirs by leaf count. */
    private static void sector(int node, double from, double to,
                               List<List<Integer>> heirs, int[] leaves, double[] angle) {
        angle[node] = (from + to) / 2;
        int total = 0;
        for (int h : heirs.get(node)) total += leaves[h];
        double at = from;
        for (int h : heirs.get(node)) {
            // total is positive because every heir has at least one leaf. Example: heirs with 1
            // and 3 leaves on the full circle get pi/2 and 3pi/2.
            double width = (to - from) * leaves[h] / total;
            sector(h, at, at + width, heirs, leaves, angle);
            at += width;
        }
    }

    private int treeDistance(int a, int b, int[] tree) {
        int d = 0;
        while (a != b) {
            // The deeper stage climbs first, a when the depths are equal; two siblings come out 2
            // apart.
            if (tree[a] >= tree[b]) a = parent[a]; else b = parent[b];
            if (a < 0 || b < 0) return Integer.MAX_VALUE;
            d++;
        }
        return d;
    }

    /** Breadth-first over the tree (parents sort before their heirs). */
    private static List<Integer> treeOrder(List<List<Integer>> heirs) {
        List<Integer> order = new ArrayList<>();
        order.add(0);
        for (int i = 0; i < order.size(); i++) order.addAll(heirs.get(order.get(i)));
        return order;
    }

    /** Ready nodes are processed by id, so ties between equal
     *  candidates are deterministic. */
    private static int[] topological(int[][] prereq) {
        int n = prereq.length;
        int[] remaining = new int[n];
        List<List<Integer>> heirs = new ArrayList<>();
        for (int i = 0; i < n; i++) heirs.add(new ArrayList<>());
        for (int node = 0; node < n; node++)
            for (int p : prereq[node]) {
                heirs.get(p).add(node);
                remaining[node]++;
            }
        PriorityQueue<Integer> ready = new PriorityQueue<>();
        // The min-heap releases the lowest index first among ready stages.
        for (int i = 0; i < n; i++) if (remaining[i] == 0) ready.add(i);
        int[] order = new int[n];
        int count = 0;
        while (!ready.isEmpty()) {
            int node = ready.poll();
            order[count++] = node;
            for (int h : heirs.get(node))
                if (--remaining[h] == 0) ready.add(h);
        }
        if (count != n) throw new IllegalStateException("The guide tree has a loop");
        return order;
    }
}
