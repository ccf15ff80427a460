package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.TabbyActionPayload;
import me.welbevik.unbound.network.TabbyPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.radio.RadioSky;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModTabby;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.util.Since;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Interferometer sessions: a player at a hydrogen maser, paired with a nearby
 * assembled radio receiver, follows a moving fringe during a night's observing
 * window to write a night record for one road.  Records from all three roads
 * of the same night are developed at an observatory into the shadow image of
 * Sagittarius A*.
 */
public final class Interferometer {

    /** Ticks between the starts of two nights. */
    public static final long PERIOD = 96_000;
    /** Length of each observing window, counted from the night's start. */
    public static final long WINDOW = 36_000;
    /** Game time at which night 0 starts. */
    private static final long OFFSET = 30_000;

    /** Ticks on the fringe needed to write a record. */
    public static final int HOLD = 1_200;
    /** Most ticks one action can credit. */
    public static final int SAMPLE = 10;
    public static final float TOLERANCE = 0.085f;

    /** How far the player may stand from the maser. */
    private static final double REACH = 9.5;
    private static final int AROUND = 6, BELOW = 2, ABOVE = 6;

    /** The three roads a night must be recorded from. */
    public static final List<String> ROADS = List.of("star", "rift", "vent");

    /**
     * Used both for the dish pulse and for the record sparks.
     */
    public static final int COLOR = 0xFFB070;

    /** Where the dish aims for Sgr A*. */
    public static final float SGR_L = -0.056f;
    public static final float SGR_B = -0.046f;

    private Interferometer() {}

    /** The night whose observing window contains {@code time}, or -1 outside any window. */
    public static long night(long time) {
        if (time < OFFSET) return -1;
        long s = start(Math.floorDiv(time - OFFSET, PERIOD));
        // Example: time 30,000 gives night 0, 65,999 gives 0, 66,000 gives -1 (the window has
        // closed) and 126,000 gives night 1.
        return time - s < WINDOW ? Math.floorDiv(time - OFFSET, PERIOD) : -1;
    }

    /** When night {@code n}'s observing window opens. */
    public static long start(long n) {
        return OFFSET + n * PERIOD;
    }

    /** The start of the current window, or of the next one if none is open. */
    public static long next(long time) {
        long n = night(time);
        // Before night 0, floorDiv gives -1 and the +1 makes it 0. For example, time 0 gives
        // start(0) = 30,000. The max keeps very early or negative times from pointing at a
        // negative night.
        return n >= 0 ? start(n) : start(Math.max(0, Math.floorDiv(time - OFFSET, PERIOD) + 1));
    }

    /**
     * The point the player has to follow at time {@code t}, for the given night
     * and road.  Each road moves differently and each night shifts the phase.
     */
    public static float[] wobble(double t, long night, String road) {
        // hashCode can be negative and % keeps the sign, so ph lies in (-1000, 1000). Any value
        // works as a phase.
        double ph = (night * 131 + road.hashCode()) % 1000;
        double x, y;
        switch (road) {
            case "rift" -> { // hops between hashed points, easing in over the first quarter of each cell
                // Each cell lasts 70 ticks. The point slides from the previous cell's hashed
                // target to the current one over the first 17.5 ticks, then holds with a small
                // wobble.
                double cell = Math.floor(t / 70.0), u = t / 70.0 - cell;
                double fade = u < 0.25 ? u / 0.25 : 1.0;
                double ax = PlanetNine.hash((long) cell + (long) ph * 7, 501), ay = PlanetNine.hash((long) cell + (long) ph * 7, 502);
                double bx = PlanetNine.hash((long) cell - 1 + (long) ph * 7, 501), by = PlanetNine.hash((long) cell - 1 + (long) ph * 7, 502);
                x = 0.2 + 0.6 * (bx + (ax - bx) * fade) + 0.03 * Math.sin(t * 0.21 + ph);
                y = 0.2 + 0.6 * (by + (ay - by) * fade) + 0.03 * Math.cos(t * 0.17 + ph);
            }
            case "vent" -> { // a slow wide sweep with a small ripple
                // x stays within 0.5 ± 0.34 and y within 0.5 ± 0.30.
                x = 0.5 + 0.30 * Math.sin(t * 0.011 + ph) + 0.04 * Math.sin(t * 0.07 + ph * 2);
                y = 0.5 + 0.26 * Math.cos(t * 0.0137 + ph * 0.5) + 0.04 * Math.cos(t * 0.05 + ph);
            }
            default -> { // star: a Lissajous-like figure
                // x stays within 0.5 ± 0.32 and y within 0.5 ± 0.28.
                x = 0.5 + 0.24 * Math.sin(t * 0.024 + ph) + 0.08 * Math.sin(t * 0.07 + ph * 1.7);
                y = 0.5 + 0.20 * Math.cos(t * 0.019 + ph * 0.3) + 0.08 * Math.cos(t * 0.083 + ph * 2.3);
            }
        }
        return new float[] { (float) x, (float) y };
    }

    /** The road this level observes from, or null if it has no sky. */
    public static @Nullable String road(Level level) {
        String realm = RealmSpaces.road(level.dimension());
        if (realm != null) return realm;
        // A realm's own road takes precedence. Otherwise any level with a radio site observes from
        // "star".
        return RadioWork.site(level) != null ? "star" : null;
    }

    /** Unit vector toward Sgr A*, with a fixed fallback when the sky map lacks it. */
    public static Vec3 direction() {
        SkyBody sgr = SkyMap.body("sagittarius_a");
        // Used only when the sky map has no sagittarius_a body.
        if (sgr == null) return new Vec3(0, 0.2, 1).normalize();
        Vector3f d = sgr.frame().at(sgr.x(), sgr.y());
        return new Vec3(d.x(), d.y(), d.z()).normalize();
    }

    private static @Nullable BlockPos receiver(ServerLevel level, BlockPos maser) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // The search box spans 13 x 9 x 13 blocks: 6 to each side, 2 below and 6 above the maser.
        for (BlockPos p : BlockPos.betweenClosed(maser.offset(-AROUND, -BELOW, -AROUND), maser.offset(AROUND, ABOVE, AROUND))) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof RadioReceiverBlock && s.getValue(RadioReceiverBlock.ASSEMBLED)) {
                double dd = p.distSqr(maser);
                if (dd < bd) {
                    bd = dd;
                    // betweenClosed reuses one mutable position, so the winner must be copied. On
                    // equal distances the first one found is kept.
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    /** Starts (or resumes) a session at a maser, paired with the nearest assembled receiver. */
    public static void open(ServerPlayer player, BlockPos maser) {
        ServerLevel level = player.level();
        String road = road(level);
        if (road == null) {
            Notice.send(player, Notice.Kind.DENY, text("no_sky"));
            return;
        }
        BlockPos rx = receiver(level, maser);
        if (rx == null) {
            Notice.send(player, Notice.Kind.DENY, text("no_dish"));
            level.playSound(null, maser, ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), SoundSource.BLOCKS, 0.7f, 0.6f);
            return;
        }
        Session session = new Session(level.dimension(), maser.immutable(), rx, road);
        Session prev = SESSIONS.get(player);
        long t = level.getGameTime();
        long n = night(t);
        // Progress carries over only for the same night, road and maser; the paired receiver may
        // change. last is not carried, so the first action of the new session is capped by SAMPLE.
        if (prev != null && prev.night == n && prev.road.equals(road) && prev.maser.equals(maser))
            session.good = prev.good;
        session.night = n;
        SESSIONS.put(player, session);
        ProgressManager.grant(player, "interferometer/maser");

        // turn the dish toward Sgr A*
        if (level.getBlockEntity(rx) instanceof RadioReceiverBlockEntity rxbe) rxbe.aim(SGR_L, SGR_B, t);

        send(player, session, 1, t);
        level.playSound(null, maser, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.BLOCKS, 0.7f, 1.9f);
    }

    private static void send(ServerPlayer player, Session session, int kind, long t) {
        RadioSky.Site site = RadioWork.site(player.level());
        // Bit 0 is whether Sgr A* is reachable now. Bits 1 to 3 are the roads already carried for
        // this night, in ROADS order.
        int flags = (site != null && RadioSky.reachable(site, SGR_L, SGR_B, t) ? 1 : 0)
                | roads(player, session.night) << 1;
        // Fields are road;night;next window start;site name, with an empty name when there is no
        // site.
        String info = session.road + ";" + session.night + ";" + next(t) + ";" + (site == null ? "" : site.name());
        Services.NETWORK.sendToPlayer(player, new TabbyPayload(kind, session.good, flags, t, info));
    }

    /** Which roads this player carries records of for the night, as bits in {@link #ROADS} order. */
    private static int roads(ServerPlayer player, long night) {
        // Records are never matched outside a window, so no roads are reported.
        if (night < 0) return 0;
        int bits = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.is(ModTabby.NIGHT_RECORD.get()) || night(st) != night) continue;
            int at = ROADS.indexOf(road(st));
            // Duplicate records of one road set the same bit once. Slips whose road is not in
            // ROADS are skipped.
            if (at >= 0) bits |= 1 << at;
        }
        return bits;
    }

    /** Handles a client action for the player's session; a broken session is closed. */
    public static void action(ServerPlayer player, TabbyActionPayload act) {
        Session session = SESSIONS.get(player);
        // Kind 1 is dropped before any session checks, so it never closes a session.
        if (act.kind() == 1) return;
        if (session == null
                || !player.level().dimension().equals(session.dimension)
                || player.distanceToSqr(Vec3.atCenterOf(session.maser)) > REACH * REACH) {
            SESSIONS.remove(player);
            Services.NETWORK.sendToPlayer(player, new TabbyPayload(4, 0, 0, 0, ""));
            return;
        }
        ServerLevel level = player.level();
        // An unloaded receiver chunk, a disassembled dish or a missing maser all close the
        // session, just as leaving does.
        if (!level.isLoaded(session.receiver) || !(level.getBlockState(session.receiver).getBlock() instanceof RadioReceiverBlock)
                || !level.getBlockState(session.receiver).getValue(RadioReceiverBlock.ASSEMBLED)
                || !level.getBlockState(session.maser).is(ModTabby.HYDROGEN_MASER.get())) {
            SESSIONS.remove(player);
            Services.NETWORK.sendToPlayer(player, new TabbyPayload(4, 0, 0, 0, ""));
            return;
        }
        long t = level.getGameTime();
        long n = night(t);
        // Also triggers when the window closes (n becomes -1), so progress never spans a window
        // edge.
        if (n != session.night) {
            // the night changed: progress starts over
            session.night = n;
            session.good = 0;
            send(player, session, 2, t);
            return;
        }

        // only counts inside a window, with Sgr A* reachable from this site
        RadioSky.Site site = RadioWork.site(level);
        // Only kind 0 can earn credit. Any other kind, or a closed window or unreachable sky, just
        // refreshes the client's status.
        boolean aligned = act.kind() == 0 && n >= 0 && site != null
                && RadioSky.reachable(site, SGR_L, SGR_B, t);
        if (!aligned) {
            send(player, session, 2, t);
            return;
        }

        // Returns before last is updated, so an ignored action does not restart the interval that
        // the next action is credited for.
        if (Since.within(t, session.last, 7)) return;
        // credit the ticks since the last action, at most SAMPLE
        long dt = Math.min(SAMPLE, Since.elapsed(t, session.last));
        session.last = t;

        // compare against a few nearby ticks to allow for latency
        boolean fringe = false;
        // Samples offsets -4, -2, 0 and +2 ticks and stops at the first hit, so a cursor slightly
        // behind or ahead of the server clock still counts.
        for (int off = -4; off <= 2 && !fringe; off += 2) {
            float[] w = wobble(t + off, n, session.road);
            float dx = act.x() - w[0], dy = act.y() - w[1];
            // 0.010404001 is 0.102 squared, so a point counts as on the fringe within a distance
            // of about 0.102 of the fringe position.
            fringe = dx * dx + dy * dy < 0.010404001f;
        }
        if (fringe) session.good += (int) dt;
        if (session.good >= HOLD) {
            record(player, level, session, t);
            // Progress restarts after each record, so the same night and road can be recorded
            // again for another slip.
            session.good = 0;
            send(player, session, 3, t);
            return;
        }
        send(player, session, 2, t);
    }

    /** A completed night: grants progress, gives the record and plays the effects. */
    private static void record(ServerPlayer player, ServerLevel level, Session session, long t) {
        String leg = "interferometer/night/" + session.night + "/" + session.road;
        // The per-night leg is granted once. The per-road grant is attempted on every record.
        if (!ProgressManager.of(player).has(leg)) {
            ProgressManager.grant(player, leg);
        }
        ProgressManager.grant(player, "interferometer/" + session.road);

        ItemStack record = record(session.night, session.road);
        player.getInventory().placeItemBackInInventory(record, Prediction.SERVER_ONLY);

        // flash the dish
        if (level.getBlockEntity(session.receiver) instanceof RadioReceiverBlockEntity rx)
            rx.pulse(COLOR, t);

        Vec3 at = Vec3.atCenterOf(session.maser);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x9CE8FF, 1.6f),
                at.x, at.y + 0.6, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, COLOR, 1.0f),
                at.x, at.y + 0.6, at.z, 16, 0.4, 0.4, 0.4, 0.08);
        level.playSound(null, session.maser, ModSounds.of("act.maser.lock"), SoundSource.BLOCKS, 1.0f, 1.4f);
        level.playSound(null, session.maser, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 1.0f, 0.7f);
        ModCommon.LOGGER.debug("{} recorded the Sagittarius night {} from the {} road",
                player.getScoreboardName(), session.night, session.road);
    }

    public static void forget(ServerPlayer player) {
        SESSIONS.remove(player);
    }

    /** A night-record slip: one night, one road.  It never identifies a star. */
    public static ItemStack record(long night, String road) {
        ItemStack stack = new ItemStack(ModTabby.NIGHT_RECORD.get());
        CompoundTag tag = new CompoundTag();
        tag.putLong("night", night);
        tag.putString("road", road);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static long night(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? -1 : cd.copyTag().getLongOr("night", -1);
    }

    public static String road(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? "" : cd.copyTag().getStringOr("road", "");
    }

    /** The night for which the pile holds records of all three roads, otherwise -1. */
    public static long matching(List<ItemStack> carried) {
        Map<Long, Integer> nights = new HashMap<>();
        for (ItemStack st : carried) {
            if (!st.is(ModTabby.NIGHT_RECORD.get())) continue;
            int at = ROADS.indexOf(road(st));
            long n = night(st);
            if (at < 0 || n < 0) continue;
            // Bits follow ROADS order: star is 1, rift is 2, vent is 4.
            nights.merge(n, 1 << at, (a, b) -> a | b);
        }
        for (Map.Entry<Long, Integer> e : nights.entrySet())
            if (e.getValue() == 0b111) return e.getKey();
        return -1;
    }

    /** At an observatory: turns in one record per road of a complete night and develops the
     *  shadow image.  Returns false if the player carries no night records. */
    public static boolean observatory(ServerPlayer player, ServerLevel level, BlockPos desk) {
        Inventory inv = player.getInventory();
        List<ItemStack> carried = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) carried.add(inv.getItem(i));
        if (carried.stream().noneMatch(s -> s.is(ModTabby.NIGHT_RECORD.get()))) return false;

        long night = matching(carried);
        if (night < 0) {
            Notice.send(player, Notice.Kind.DENY, text("observatory.partial"));
            level.playSound(null, desk, ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), SoundSource.BLOCKS, 0.7f, 0.6f);
            // A pile with records but no complete night is still handled here (denied), so true is
            // returned.
            return true;
        }
        // consume one record per road
        for (String road : ROADS) {
            // Takes one item from the first matching stack per road. Extra copies of the same
            // night stay in the inventory.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (st.is(ModTabby.NIGHT_RECORD.get()) && night(st) == night && road(st).equals(road)) {
                    st.shrink(1);
                    break;
                }
            }
        }
        develop(player, night);
        level.playSound(null, desk, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), SoundSource.BLOCKS, 1.2f, 0.8f);
        return true;
    }

    /** Gives the shadow image and grants the progress that comes with it. */
    public static void develop(ServerPlayer player, long night) {
        ItemStack shadow = new ItemStack(ModTabby.SHADOW_IMAGE.get());
        CompoundTag tag = new CompoundTag();
        tag.putLong("night", night);
        shadow.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        player.getInventory().placeItemBackInInventory(shadow, Prediction.SERVER_ONLY);

        ProgressManager.grant(player, "focus/found");
        StarPlace center = StarPlaces.byId("sgr_a");
        if (center != null) ProgressManager.grant(player, center.record());
        Services.NETWORK.sendToPlayer(player, new TabbyPayload(5, 1, 0, night, ""));
        ModCommon.LOGGER.debug("{} developed the shadow image of Sagittarius A* (night {})", player.getScoreboardName(), night);
    }

    /** Shows a shadow image item without developing it again. */
    public static void show(ServerPlayer player, ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // A missing night reads as 0 here, whereas night(ItemStack) returns -1.
        long night = cd == null ? 0 : cd.copyTag().getLongOr("night", 0);
        Services.NETWORK.sendToPlayer(player, new TabbyPayload(5, 0, 0, night, ""));
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("space.unbound.interferometer." + key, args);
    }

    private static final class Session {

        final ResourceKey<Level> dimension;
        final BlockPos maser, receiver;
        final String road;

        long night = -1;
        int good;
        /**
         * Long.MIN_VALUE marks "no action yet". The SAMPLE cap limits the first credit.
         */
        long last = Long.MIN_VALUE;

        Session(ResourceKey<Level> dimension, BlockPos maser, BlockPos receiver, String road) {
            this.dimension = dimension;
            this.maser = maser;
            this.receiver = receiver;
            this.road = road;
        }
    }

    /**
     * Weak keys drop a session once its player object is gone. forget removes it explicitly before
     * that.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
}
