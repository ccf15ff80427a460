package me.welbevik.unbound.client.edge;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.util.Since;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Pluto's Edge Beacon: a tall column of light over the core, drawn for players whose progress has
 * woken it, so they can find it from far away.
 */
public final class EdgeBeacon {

    /** How far the column can be seen from, and how tall it stands. */
    private static final double REACH = 1600.0;
    private static final float HEIGHT = 380.0F;

    /**
     * Set on the first call, so later calls do not register feed with Stage a second time.
     */
    private static boolean ready;
    /** Where the core is and how open it is, as last reported. */
    private static volatile BlockPos core = new BlockPos(-384, 73, -2149);
    private static volatile float opening = 1.0F;
    /** When the core was last reported. */
    private static volatile long seenAt = Long.MIN_VALUE;

    private EdgeBeacon() {
    }

    public static void init() {
        if (ready) return;
        ready = true;
        Stage.source(EdgeBeacon::feed);
    }

    /** Records the core's position and opening as reported. */
    public static void seen(BlockPos pos, float opening) {
        // Stores an immutable copy, so a mutable position handed in cannot move the column
        // afterwards.
        core = pos.immutable();
        EdgeBeacon.opening = opening;
        seenAt = Util.getMillis();
    }

    /** Whether to draw it at all: a player who hasn't woken it sees nothing. */
    public static boolean awake() {
        return ClientProgress.get().has("edge/awake");
    }

    private static void feed(Stage.Frame frame) {
        // The column exists only in Pluto's dimension. With no level, nothing is drawn.
        if (frame.level == null || !frame.level.dimension().equals(Worlds.PLUTO.dimension())) return;
        if (!awake()) return;

        // The foot stands at the centre of the core block, raised 16 blocks.
        Vec3 base = new Vec3(core.getX() + 0.5, core.getY() + 0.5 + 16.0, core.getZ() + 0.5);

        one(frame, base);
    }

    private static void one(Stage.Frame frame, Vec3 base) {
        Vec3 foot = base;
        // Only horizontal distance counts, so flying high above the core does not hide it.
        double across = Math.hypot(frame.camera.x - foot.x, frame.camera.z - foot.z);
        if (across > REACH) return;

        /* A recent report sets how open the column is; otherwise it stays fully open. */
        float open = Since.within(Util.getMillis(), seenAt, 2000L) ? opening : 1.0F;
        // A column reported as closed, or nearly closed, is skipped entirely.
        if (open <= 0.01F) return;

        // 0 within 40 blocks and 1 from 280 blocks on. At 160 blocks this gives 0.5, so the width
        // is 2.1 before the pulse.
        float reach = (float) Mth.clamp((across - 40.0) / 240.0, 0.0, 1.0);
        // The width pulses by ±8%. The time is wrapped at 4096 before the float cast, so the sine
        // keeps its precision.
        float wide = Mth.lerp(reach, 0.8F, 3.4F) * (1.0F + 0.08F * Mth.sin((float) (frame.time % 4096.0) * 0.11F));

        Vec3 end = foot.add(0.0, HEIGHT, 0.0);
        frame.beam(new Stage.Beam(foot, end, "column_star", 0x9FE0FF, wide, open, 200.0F, false, 0.0F, true, 1930));

        /* A faint light near the foot of the column when the player is close. */
        if (across < 96.0) {
            // 15 below the foot puts the light 1.5 blocks above the core's lower face.
            frame.light(new Stage.Light(foot.add(0.0, -15.0, 0.0), 20.0F, 0x9FE0FF, 0.3F * open));
        }
    }
}
