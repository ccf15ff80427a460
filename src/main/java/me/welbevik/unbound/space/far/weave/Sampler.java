package me.welbevik.unbound.space.far.weave;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Sampler {

    /** Matter code of the hoop. */
    public static final int HOOP_CODE = 30;
    /** Matter codes of the swatches. */
    public static final int WARP = 31;
    public static final int PLAIN_WEFT = 32;
    public static final int TWILL_WEFT = 33;
    public static final int SATIN_WEFT = 34;
    public static final int BASKET_WEFT = 35;
    /** The two-high border around each swatch. */
    public static final int SEAM = 36;
    /** The marker in the middle of a swatch. */
    public static final int SWATCH = 37;
    /** The loom's frame. */
    public static final int FRAME = 38;
    /** An unpunched card block. */
    public static final int CARD = 39;
    /** A lit cell on the loom's board. */
    public static final int LIT = 40;

    /** The loom's cords. */
    public static final int CORDS = 41;

    // --- The four weaves.

    /** Over one, under one. */
    public static final int PLAIN = 0;
    /** Diagonal bands. */
    public static final int TWILL = 1;
    /** Floats arching above the floor. */
    public static final int SATIN = 2;
    /** Checks in blocks of four. */
    public static final int BASKET = 3;

    /** Weave names, used in progress ids and notice keys. */
    public static final String[] WEAVES = {"plain", "twill", "satin", "basket"};

    /** Radius of the hoop's centreline. */
    public static final double HOOP = 205;
    private static final double TUBE = 4.5;

    /** Width of one swatch. */
    public static final int SQUARE = 64;
    /** How far above or below the floor a point still counts as over a swatch. */
    public static final double COLUMN = 160;

    public static final double LOOPS = 10;

    // Card face layout on the loom, relative to the centre.
    public static final int CARD_X0 = -9, CARD_Y0 = 41, BOARD_Y0 = 54;
    public static final int FACE_Z = 5, COLUMNS = 6, ROWS = 4, CARDS = 3;
    /** Ticks after weaving before the next cycle starts. */
    public static final int REST = 400;

    public static final String WOVEN = "underweave/sampler/woven";
    public static final String SWATCHES = "underweave/sampler/swatches";

    /** The cards of each cycle, rows top to bottom, '#' = a hole. */
    private static final String[][] MOTIFS = {
            { "..#...|.###..|..#..#|.....#",
              "#....#|.#..#.|..##..|.#..#.",
              "......|.#....|###...|.#.##." },
            { "#.#.#.|.#.#.#|#.#.#.|......",
              ".##.##|#..#..|.##.##|......",
              "...#..|..###.|...#..|#....#" },
            { ".####.|#....#|#.##.#|.####.",
              "..#...|.##...|..#...|.###..",
              "#.....|##....|###...|####.." },
            { "#....#|.#..#.|..##..|..##..",
              ".#....|###..#|.#..##|....#.",
              "##..##|#....#|#....#|##..##" }
    };

    private static final class Loom {
        int cycle;
        int card;
        long wovenAt = -1;
        boolean synced;         // board already dressed once
        long ticked = -1;       // one mutation per server tick no matter how many players watch
        int version = 1;        // bump → every client is sent the state again
        long jammedAt = -1000;
    }

    /**
     * The weak keys let an entry drop once its level, player or ship is gone. Guava compares weak
     * keys by identity.
     */
    private static final Map<ServerLevel, Loom> LOOMS = new MapMaker().weakKeys().makeMap();

    /** The loom version each player's client was last sent. */
    private static final Map<ServerPlayer, int[]> SENT = new MapMaker().weakKeys().makeMap();
    /** Last tick each ship was snagged by the satin. */
    private static final Map<ShipEntity, long[]> SNAGGED = new MapMaker().weakKeys().makeMap();

    private Sampler() {
    }

    /** A card's holes as one integer: bit `x + 6y`, row 0 at the top, bit set = a hole. */
    public static int pattern(int cycle, int card) {
        // floorMod wraps both indices, so cycle 4 repeats the first motif and negative values are
        // safe.
        String[] rows = MOTIFS[Math.floorMod(cycle, MOTIFS.length)][Math.floorMod(card, CARDS)]
                .split("\\|");
        int bits = 0;
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                if (rows[y].charAt(x) == '#') {
                    // For example, row 1, column 2 is bit 8.
                    bits |= 1 << (x + COLUMNS * y);
                }
            }
        }
        return bits;
    }

    /** The grid square this offset falls in, or null past a radius of 203. */
    public static int @Nullable [] square(double dx, double dz) {
        // 41209 is 203², so the test compares squares and never takes a root.
        if (dx * dx + dz * dz > 41209.0) {
            return null;
        }
        // Rounding puts the square boundaries halfway between multiples of SQUARE, which matches
        // the Swatch bounds. For example, dx = 31.9 falls in square 0 and dx = 32 falls in square
        // 1.
        return new int[] {Math.round((float) (dx / SQUARE)), Math.round((float) (dz / SQUARE))};
    }

    /** The weave of the swatch at grid (sx, sz); the centre one is plain. */
    public static int weave(int sx, int sz) {
        if (sx == 0 && sz == 0) {
            return PLAIN;
        }
        // The offset makes the ring around the centre run (1,0) satin, (-1,0) plain, (0,1) and
        // (0,-1) basket, (1,1) plain. Without the check above, the centre would be floorMod(1, 4)
        // = 1, twill.
        return Math.floorMod(sx + 2 * sz + 1, 4);
    }

    /** The weave under this point, or −1 outside the swatches or more than
     *  {@link #COLUMN} above or below the floor. */
    public static int weaveAt(FarPlace place, Vec3 p) {
        Vec3 floor = place.center();
        if (Math.abs(p.y - floor.y) > COLUMN) {
            return -1;
        }
        int[] s = square(p.x - floor.x, p.z - floor.z);
        return s == null ? -1 : weave(s[0], s[1]);
    }

    /** Adds every swatch that reaches inside the hoop, then the hoop and the loom. */
    static void layout(Vec3 origin, List<WeaveField.Body> parts) {
        for (int gx = -3; gx <= 3; gx++) {
            for (int gz = -3; gz <= 3; gz++) {
                // This is the swatch's nearest edge to the centre, so a swatch is kept if any part
                // of it reaches inside the hoop. For (3,2) that is 160² + 96² = 34816 < 42025, so
                // it is kept. For the corner (3,3) it is 160² + 160² = 51200, so it is dropped.
                double ex = Math.max(0, Math.abs(gx * SQUARE) - SQUARE / 2.0);
                double ez = Math.max(0, Math.abs(gz * SQUARE) - SQUARE / 2.0);
                if (ex * ex + ez * ez < HOOP * HOOP) {
                    parts.add(new Swatch(origin, gx, gz));
                }
            }
        }
        parts.add(new Hoop(origin));
        parts.add(new LoomBody(origin));
    }

    /** One patch of cloth: a woven slab with a seam around its four sides. */
    static final class Swatch extends WeaveField.Body {

        private final double cx, cy, cz;
        private final int gridX, gridZ;
        private final int weave;

        Swatch(Vec3 origin, int gridX, int gridZ) {
            super(origin.x + gridX * SQUARE - SQUARE / 2.0, origin.y - 1,
                    origin.z + gridZ * SQUARE - SQUARE / 2.0,
                    origin.x + gridX * SQUARE + SQUARE / 2.0, origin.y + 8,
                    origin.z + gridZ * SQUARE + SQUARE / 2.0);
            cx = origin.x;
            cy = origin.y;
            cz = origin.z;
            this.gridX = gridX;
            this.gridZ = gridZ;
            weave = Sampler.weave(gridX, gridZ);
        }

        @Override
        float density(double x, double y, double z) {
            return code(x, y, z) > 0 ? 1 : -1;
        }

        @Override
        int matter(double x, double y, double z) {
            return code(x, y, z);
        }

        private int code(double x, double y, double z) {
            double dx = x - cx;
            double dz = z - cz;
            // Cloth only within a radius of 203 around the centre.
            if (dx * dx + dz * dz > 41209.0) {
                return 0;
            }

            // Local block coordinates inside this swatch.
            double lx = dx - (gridX * SQUARE - SQUARE / 2.0);
            double lz = dz - (gridZ * SQUARE - SQUARE / 2.0);
            int xi = Mth.floor(lx);
            int zi = Mth.floor(lz);
            int yi = Mth.floor(y - cy);

            // The outer one-block ring of the swatch, where xi or zi is 0 or 63, is seam.
            boolean seam = xi < 1 || xi >= SQUARE - 1 || zi < 1 || zi >= SQUARE - 1;
            if (seam) {
                return yi == 0 || yi == 1 ? SEAM : 0;
            }

            // A 2x2 marker in the middle of every swatch but the centre one.
            boolean lit = lx >= SQUARE / 2.0 - 1 && lx < SQUARE / 2.0 + 1
                    && lz >= SQUARE / 2.0 - 1 && lz < SQUARE / 2.0 + 1;
            // The marker sits at yi == 1, one block above the floor layer.
            if (lit && yi == 1 && (gridX != 0 || gridZ != 0)) {
                return SWATCH;
            }

            // Satin floats arch above the floor; the other weaves are one flat layer.
            if (weave == SATIN) {
                // The satin weave has no flat floor. Its cells are solid only where an arch
                // passes.
                return yi >= 0 && loop(xi, zi, yi) ? SATIN_WEFT : 0;
            }
            if (yi != 0) {
                return 0;
            }

            // Weave cells are two blocks wide.
            int px = xi / 2;
            int pz = zi / 2;
            boolean warp = switch (weave) {
                // Diagonal bands.
                case TWILL -> Math.floorMod(px + pz, 4) < 2;
                // Checks of 4x4 blocks.
                case BASKET -> Math.floorMod(xi / 4 + zi / 4, 2) == 0;
                default -> Math.floorMod(px + pz, 2) == 0;
            };
            if (warp) {
                return WARP;
            }
            return switch (weave) {
                case TWILL -> TWILL_WEFT;
                case BASKET -> BASKET_WEFT;
                default -> PLAIN_WEFT;
            };
        }

        /** Satin floats: twelve-block arches up to six high along every seventh row,
         *  with an eighteen-block period. */
        private static boolean loop(int xi, int zi, int yi) {
            // Only rows with zi = 3, 10, 17 and so on carry floats.
            if (Math.floorMod(zi, 7) != 3) {
                return false;
            }
            // The centre of the swatch stays open.
            if (Math.abs(xi - SQUARE / 2) < 6 && Math.abs(zi - SQUARE / 2) < 6) {
                return false;
            }
            // The shift of 5 * zi mod 11 staggers the arches from row to row. In each 18-block
            // period, 12 blocks are arch and 6 are a gap.
            int u = Math.floorMod(xi - Math.floorMod(zi * 5, 11), 18);
            if (u >= 12) {
                return false;
            }
            double t = (u + 0.5) / 12.0;
            // The peak rises from 1 at both ends, where u = 0 gives sin(0.13) * 6 = 0.78, up to 6
            // in the middle, where u = 5 or 6 gives 5.95.
            int peak = (int) Math.round(Math.sin(t * Math.PI) * 6.0);
            // Two blocks thick at both ends of the arch, one elsewhere.
            return yi == peak || yi == peak - 1 && peak > 0 && (u == 0 || u == 11);
        }
    }

    /** The hoop: a ring of radius {@link #HOOP} around the centre, with a block and
     *  a peg on its east side. */
    static final class Hoop extends WeaveField.Body {

        private final double cx, cy, cz;

        Hoop(Vec3 origin) {
            // The 16 block margin covers the peg, which reaches HOOP + 15.
            super(origin.x - HOOP - 16, origin.y - 10,
                    origin.z - HOOP - 16, origin.x + HOOP + 16, origin.y + 10,
                    origin.z + HOOP + 16);
            cx = origin.x;
            cy = origin.y;
            cz = origin.z;
        }

        @Override
        float density(double x, double y, double z) {
            double dx = x - cx;
            double dy = y - cy - 0.5;
            double dz = z - cz;
            // This is the distance from the circle of radius HOOP in the plane at the hoop's
            // height, so the ring is a tube of radius TUBE. The 0.5 shift centres the tube on
            // block middles.
            boolean ring = Math.hypot(Math.hypot(dx, dz) - HOOP, dy) < TUBE;
            // A block across the ring on its east side.
            boolean vane = dx > HOOP - 3 && dx < HOOP + 11
                    && Math.abs(dz) < 6 && Math.abs(dy) < 8;
            // A peg sticking out beyond it.
            boolean target = dx > HOOP + 10 && dx < HOOP + 15
                    && Math.hypot(dy, dz) < 2.5;
            return ring || vane || target ? 1 : -1;
        }

        @Override
        int matter(double x, double y, double z) {
            // The whole hoop is one matter; density alone decides its shape.
            return HOOP_CODE;
        }
    }

    /** The loom: a head carrying the card and the board, on two uprights, with
     *  cords hung beneath it. */
    static final class LoomBody extends WeaveField.Body {

        private final double cx, cy, cz;

        LoomBody(Vec3 origin) {
            // The box covers the cross-bar out to x = ±19 and the head up to y = 67.
            super(origin.x - 20, origin.y + 1, origin.z - 12,
                    origin.x + 20, origin.y + 68, origin.z + 12);
            cx = origin.x;
            cy = origin.y;
            cz = origin.z;
        }

        @Override
        float density(double x, double y, double z) {
            return code(Mth.floor(x - cx), Mth.floor(y - cy), Mth.floor(z - cz)) > 0 ? 1 : -1;
        }

        @Override
        int matter(double x, double y, double z) {
            return code(Mth.floor(x - cx), Mth.floor(y - cy), Mth.floor(z - cz));
        }

        private static int code(int x, int y, int z) {
            // The head.
            if (Math.abs(x) <= 11 && y >= 40 && y <= 67 && Math.abs(z) <= 5) {
                // The front face: the card below, the board above it.
                if (z == FACE_Z && x >= CARD_X0 && x <= CARD_X0 + COLUMNS * 3) {
                    int[] cell = cell(x, y);
                    if (y >= CARD_Y0 && y < BOARD_Y0) {
                        return cell == null ? FRAME : CARD;
                    }
                    if (y >= BOARD_Y0 && y < BOARD_Y0 + 13) {
                        if (cell == null) {
                            return FRAME;
                        }
                        // The generated board shows the first card of cycle 0. At run time dress()
                        // sets the blocks for the loom's current card.
                        boolean hole = ((pattern(0, 0) >> (cell[0] + COLUMNS * cell[1])) & 1) != 0;
                        return hole ? LIT : FRAME;
                    }
                }
                // Cords right behind the card.
                if (z == FACE_Z - 1 && x >= CARD_X0 && x <= CARD_X0 + COLUMNS * 3
                        && y >= CARD_Y0 && y < BOARD_Y0) {
                    return CORDS;
                }
                return FRAME;
            }
            // Two uprights, three blocks wide, at x = ±17.
            if (Math.abs(Math.abs(x) - 17) <= 1 && Math.abs(z) <= 1 && y >= 1 && y <= 39) {
                return FRAME;
            }
            // A cross-bar under the head.
            if (Math.abs(x) <= 19 && y >= 36 && y <= 39 && Math.abs(z) <= 2) {
                return FRAME;
            }
            // Two low rails along x at z = ±9.
            if (Math.abs(x) <= 16
                    && (Mth.square(y - 4) + Mth.square(z - 9) <= 6
                    || Mth.square(y - 4) + Mth.square(z + 9) <= 6)) {
                return FRAME;
            }
            // Cords hung at every second x on the z = 0 plane.
            if (Math.abs(x) <= 10 && Math.floorMod(x, 2) == 0 && z == 0
                    && y >= 1 && y < CARD_Y0 - 1) {
                return CORDS;
            }
            // A patchy card panel at z = -7, broken every seventh row.
            if (z == -7 && Math.abs(x) <= 8 && y >= 28 && y < 66) {
                double n = Hashing.cell(x, y, 77);
                // Cells that hash below 0.30 and rows where y is a multiple of 7 are left empty.
                return !(n < 0.30) && Math.floorMod(y, 7) != 0 ? CARD : 0;
            }
            return 0;
        }
    }

    /** The punched cell this point sits in, or null between holes. */
    static int @Nullable [] cell(int x, int y) {
        int cx = (x - CARD_X0);
        int cy = y - (y >= BOARD_Y0 ? BOARD_Y0 : CARD_Y0);
        // Every third line, where cx % 3 == 0, is frame, so each cell is a 2x2 hole. For example,
        // x = -8 and x = -7 are column 0, and x = -6 is frame. The checks also reject points left
        // of or below the face and points past 18 or 12.
        if (cx % 3 == 0 || cy % 3 == 0 || cx < 0 || cx > 3 * COLUMNS || cy < 0 || cy > 3 * ROWS) {
            return null;
        }
        // Rows are flipped so that row 0 is at the top, which matches pattern(): cy = 10 gives row
        // 0, and cy = 1 gives row 3.
        return new int[] {cx / 3, ROWS - 1 - cy / 3};
    }

    /** The four blocks of one cell, on the card or (lit) on the board. */
    private static BlockPos[] blocks(Vec3 origin, int col, int row, boolean lit) {
        // Column 0 starts at x = -8 and row 0 starts 10 above its base, which is the same cell
        // cell() returns for those blocks.
        int x = CARD_X0 + 1 + col * 3;
        int y = (lit ? BOARD_Y0 : CARD_Y0) + 1 + (ROWS - 1 - row) * 3;
        BlockPos o = BlockPos.containing(origin.x, origin.y, origin.z);
        return new BlockPos[] {
                o.offset(x, y, FACE_Z), o.offset(x + 1, y, FACE_Z),
                o.offset(x, y + 1, FACE_Z), o.offset(x + 1, y + 1, FACE_Z)
        };
    }

    /** The middle of the loom's front face, where its sounds and particles start. */
    public static Vec3 cardCenter(FarPlace place) {
        return place.center().add(0.5, 47.5, FACE_Z + 1.0);
    }

    /** The centre of one card cell's first block, shifted by half a block on each axis. */
    public static Vec3 cellCenter(FarPlace place, int col, int row) {
        // Adding another half block lands on the shared corner of the cell's four blocks, on the
        // front surface of the face.
        return Vec3.atCenterOf(blocks(place.center(), col, row, false)[0]).add(0.5, 0.5, 0.5);
    }

    static void tick(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship,
                     FarPlace place, long tick) {
        Loom loom = LOOMS.computeIfAbsent(level, l -> new Loom());
        Vec3 at = cardCenter(place);
        // The ticked check keeps the loom to one step per server tick however many players call
        // this. The loom only advances while some player is within 260 blocks of the face.
        if (loom.ticked != tick && player.position().distanceToSqr(at) < 260 * 260) {
            loom.ticked = tick;
            loom(level, place, loom, tick);
        }

        // Resend the loom state whenever it changed since this player last heard.
        int[] sent = SENT.computeIfAbsent(player, p -> new int[] {0});
        if (sent[0] != loom.version) {
            sent[0] = loom.version;
            // This is the number of seconds since weaving, at 20 ticks a second, or -1 while not
            // woven.
            float seconds = loom.wovenAt < 0 ? -1 : (tick - loom.wovenAt) / 20f;
            Services.NETWORK.sendToPlayer(player, new FarCuePayload(
                    5, "loom", loom.card, seconds));
        }

        // Satin floats snag the pilot's ship, at most once every 40 ticks.
        if (ship == null || ship.pilot() != player || player.isCreative()) {
            return;
        }
        Vec3 point = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        if (weaveAt(place, point) != SATIN
                || Math.abs(point.y - place.center().y) >= 10 + ship.getBbHeight() * 0.5) {
            return;
        }
        // The -1000 start lets the first snag happen at once.
        long[] last = SNAGGED.computeIfAbsent(ship, s -> new long[] {-1000});
        if (tick - last[0] < 40) {
            return;
        }
        last[0] = tick;
        ShipUpkeep.damage(level, ship, 2);
        Notice.send(player, Notice.Kind.WARN, WeaveHazards.text("sampler.loops"));
        level.playSound(null, point.x, point.y, point.z,
                ModSounds.of("act.weave.sampler.snag"), SoundSource.PLAYERS, 1.6f, 0.6f);
        level.sendParticles(new BossParticle(BossParticle.Kind.SILK, 0xE8E4FF, 1.3f),
                point.x, point.y, point.z, 12, ship.getBbWidth() * 0.5, 0.5,
                ship.getBbWidth() * 0.5, 0.05);
    }

    private static void loom(ServerLevel level, FarPlace place, Loom loom, long tick) {
        Vec3 origin = place.center();
        // Only while both ends of the card face are loaded.
        if (!level.isLoaded(blocks(origin, 0, 0, false)[0])
                || !level.isLoaded(blocks(origin, COLUMNS - 1, 0, true)[3])) {
            return;
        }
        // Dress the board once, the first time the loom is ticked.
        if (!loom.synced) {
            loom.synced = true;
            dress(level, origin, loom);
        }

        if (loom.wovenAt >= 0) {
            // REST is 400 ticks, 20 seconds, after which the next motif starts from card 0.
            if (tick - loom.wovenAt >= REST) {
                loom.wovenAt = -1;
                loom.cycle++;
                loom.card = 0;
                loom.version++;
                dress(level, origin, loom);
            }
            return;
        }

        // A cell counts as punched once any of its blocks is no longer a card.
        int holes = 0;
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                for (BlockPos b : blocks(origin, x, y, false)) {
                    if (!level.getBlockState(b).is(ModWeave.LOOM_CARD.get())) {
                        holes |= 1 << (x + COLUMNS * y);
                        break;
                    }
                }
            }
        }
        int want = pattern(loom.cycle, loom.card);
        Vec3 at = cardCenter(place);

        // A hole the card doesn't want jams the loom and refills the card.
        if ((holes & ~want) != 0) {
            loom.jammedAt = tick;
            refill(level, origin);
            level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.weave.sampler.spoil"),
                    SoundSource.BLOCKS, 2f, 0.5f);
            level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.WOOL_BREAK),
                    SoundSource.BLOCKS, 2f, 0.6f);
            level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFF7050, 1.4f),
                    at.x, at.y, at.z, 24, 5, 3.5, 0.3, 0.1);
            tell(level, place, Notice.Kind.DENY, "sampler.jam");
            return;
        }
        // Holes the card still needs only mean waiting. Nothing resets.
        if (holes != want) {
            return;
        }

        loom.card++;
        // The version bump makes every client be sent the new card.
        loom.version++;
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.weave.sampler.card"),
                SoundSource.BLOCKS, 3f, 0.6f + 0.15f * loom.card);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.PISTON_EXTEND),
                SoundSource.BLOCKS, 2f, 0.7f);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xF0D080, 1.6f),
                at.x, at.y, at.z, 30, 5, 3.5, 0.3, 0.08);

        if (loom.card < CARDS) {
            dress(level, origin, loom);
            tell(level, place, Notice.Kind.DONE, "sampler.card", loom.card, CARDS);
            return;
        }
        weave(level, place, loom, tick);
    }

    /** The last card is done: players in the room get the progress and a pattern card. */
    private static void weave(ServerLevel level, FarPlace place, Loom loom, long tick) {
        loom.wovenAt = tick;
        Vec3 at = cardCenter(place);
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.weave.sampler.woven"),
                SoundSource.BLOCKS, 4f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN),
                SoundSource.BLOCKS, 4f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                SoundSource.BLOCKS, 4f, 0.8f);

        for (ServerPlayer p : level.players()) {
            // Only players in this place and within 300 blocks of the face are rewarded.
            if (FarPlaces.at(level, p.position()) != place
                    || p.position().distanceToSqr(at) > 300 * 300) {
                continue;
            }
            ProgressManager.grant(p, WOVEN);
            // Players with infinite materials get the progress but no card.
            if (!p.hasInfiniteMaterials()) {
                p.getInventory().placeItemBackInInventory(new ItemStack(ModWeave.PATTERN_CARD.get()),
                        Prediction.SERVER_ONLY);
            }
            Notice.send(p, Notice.Kind.DONE, WeaveHazards.text("sampler.woven"));
        }

        // A line of light across the hoop's width.
        Vec3 f = place.center();
        for (int i = 0; i < 40; i++) {
            // 40 steps of 10.25 cover 410 blocks, which is twice HOOP, starting at the hoop's west
            // edge.
            double x = f.x - HOOP + i * 10.25;
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xFFF4D0, 2f),
                    x, f.y + 28, f.z + 30, 3, 2, 6, 8, 0.02);
        }
    }

    /** Refills the card and lights the board cells the current card wants (none
     *  while woven); a full board is 96 setBlock calls. */
    private static void dress(ServerLevel level, Vec3 origin, Loom loom) {
        refill(level, origin);
        // While woven, no cell is wanted, so the whole board turns to frame.
        int want = loom.wovenAt >= 0 ? 0 : pattern(loom.cycle, loom.card);
        // Wanted cells show the pattern block; the others show frame.
        var card = ModWeave.LOOM_PATTERN.get().defaultBlockState();
        var frame = ModWeave.LOOM_FRAME.get().defaultBlockState();
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                boolean need = ((want >> (x + COLUMNS * y)) & 1) != 0;
                var state = need ? card : frame;
                for (BlockPos b : blocks(origin, x, y, true)) {
                    level.setBlock(b, state, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Puts a fresh card block back wherever one is missing. */
    private static void refill(ServerLevel level, Vec3 origin) {
        var open = ModWeave.LOOM_CARD.get().defaultBlockState();
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                for (BlockPos b : blocks(origin, x, y, false)) {
                    // Only missing blocks are set, so an intact card causes no block updates.
                    if (!level.getBlockState(b).is(ModWeave.LOOM_CARD.get())) {
                        level.setBlock(b, open, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** Sends a notice to every player within 260 blocks of the loom. */
    private static void tell(ServerLevel level, FarPlace place, Notice.Kind kind,
                             String key, Object... args) {
        Vec3 at = cardCenter(place);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceToSqr(at) < 260 * 260) {
                Notice.send(p, kind, WeaveHazards.text(key, args));
            }
        }
    }

    /** Whether the ship is over a basket swatch of the Sampler. */
    public static boolean shielded(ShipEntity ship) {
        if (ship.level().dimension() != WeaveRoad.UNDERWEAVE) {
            return false;
        }
        FarPlace place = FarPlaces.at(ship.level(), ship.position());
        return place == WeavePlaces.SAMPLER
                && weaveAt(place, ship.position().add(0, ship.getBbHeight() * 0.5, 0))
                == BASKET;
    }

    /** Breaking a swatch block grants that weave's progress; all four grant the set. */
    public static void mined(ServerLevel level, BlockPos pos, BlockState state,
                              @Nullable Player breaker) {
        if (!(breaker instanceof ServerPlayer player)
                || !state.is(ModWeave.SAMPLER_SWATCH.get())
                || level.dimension() != WeaveRoad.UNDERWEAVE) {
            return;
        }
        FarPlace place = FarPlaces.at(level, Vec3.atCenterOf(pos));
        if (place != WeavePlaces.SAMPLER) {
            return;
        }
        int weave = weaveAt(place, Vec3.atCenterOf(pos));
        if (weave < 0) {
            return;
        }
        Progress p = ProgressManager.of(player);
        String id = SWATCHES + "/" + WEAVES[weave];
        // A weave already held returns early, so its notice is never repeated.
        if (p.has(id)) {
            return;
        }
        ProgressManager.grant(player, id);
        int got = 0;
        for (String w : WEAVES) {
            got += p.has(SWATCHES + "/" + w) ? 1 : 0;
        }
        Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("sampler.swatch." + WEAVES[weave],
                got, WEAVES.length));
        // The set is granted only once.
        if (got >= WEAVES.length && !p.has(SWATCHES)) {
            ProgressManager.grant(player, SWATCHES);
            Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("sampler.swatches"));
        }
    }

    // --- Scan: the loom, and the swatches whose weave the player has not found yet.

    static void scan(ServerPlayer player, Vec3 center, double period,
                     Consumer<ScanMark> emit, FarPlace place, String x) {
        Vec3 at = cardCenter(place);
        if (at.distanceToSqr(center) < period * period) {
            emit.accept(new ScanMark(ScanMark.Kind.OTHER, at.x, at.y, at.z,
                    x + "loom", x + "loom.detail", 24));
        }

        Progress p = ProgressManager.of(player);
        Vec3 origin = place.center();
        for (int gx = -3; gx <= 3; gx++) {
            for (int gz = -3; gz <= 3; gz++) {
                // Only swatches within grid distance 3 are marked, such as (3,0) and (2,2), but
                // not the centre or (3,2).
                if (gx == 0 && gz == 0 || gx * gx + gz * gz > 9) {
                    continue;
                }
                int w = weave(gx, gz);
                // The mark sits at the swatch's middle, 1.5 above the floor.
                Vec3 at2 = origin.add(gx * SQUARE, 1.5, gz * SQUARE);
                if (!p.has(SWATCHES + "/" + WEAVES[w]) && at2.distanceToSqr(center) < period * period) {
                    emit.accept(new ScanMark(ScanMark.Kind.ORE, at2.x, at2.y, at2.z,
                            x + "swatch." + WEAVES[w], x + "swatch." + WEAVES[w] + ".detail", 3));
                }
            }
        }
    }

    // --- Inspection.

    public static int @Nullable [] loom(ServerLevel level) {
        Loom loom = LOOMS.get(level);
        // The array is cycle, card, and 1 if woven or 0 if not. It is null if the loom has never
        // ticked in this level.
        return loom == null ? null : new int[] {loom.cycle, loom.card, loom.wovenAt >= 0 ? 1 : 0};
    }

    public static String state(ServerLevel level) {
        Loom loom = LOOMS.get(level);
        return loom == null ? "none" : "cycle=" + loom.cycle + " card=" + loom.card
                + " woven=" + loom.wovenAt + " jam=" + loom.jammedAt;
    }
}
