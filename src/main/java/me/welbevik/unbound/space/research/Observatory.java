/*
 * Resolves a console block to an own station that has the "observatory" module, settles its
 * research by game time, and sends the player one entry per catalog project with status, time
 * left, sample counts and carried item counts. Client actions are checked for reach and ownership,
 * then edit the station's works tag: research_queue, research_paid, and the research_at and
 * research_real clocks. Every path that handles an action ends by resending the console state.
 * Each change to the works tag is followed by stations.touched().
 */
package me.welbevik.unbound.space.research;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ObservatoryActionPayload;
import me.welbevik.unbound.network.ObservatoryPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.space.station.own.OwnWorks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The observatory console of an own station: opening it, and starting or cancelling research
 * projects from it. Other code can claim a use of the console through {@link #HOOKS}.
 */
public final class Observatory {

    /**
     * Offered the console use first; answer {@code true} to handle the use there.
     */
    @FunctionalInterface
    public interface Hook {
        boolean use(ServerPlayer player, ServerLevel level, BlockPos pos);
    }

    /**
     * A copy-on-write list lets hooks be added or removed while hooked() is iterating; each loop
     * walks a snapshot taken when it starts.
     */
    public static final List<Hook> HOOKS = new CopyOnWriteArrayList<>();

    private Observatory() {
    }

    /** Whether one of the registered hooks handled this use. */
    public static boolean hooked(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Hooks are asked in registration order and the first one to return true stops the loop,
        // so later hooks never see that use; an empty list gives false.
        for (Hook hook : HOOKS) {
            if (hook.use(player, level, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In blocks; act() compares the squared distance against REACH * REACH, which is 64.
     */
    private static final double REACH = 8;

    private static @Nullable OwnStation station(ServerLevel level, BlockPos pos) {
        OwnStation found = OwnStations.at(level.dimension(), Vec3.atCenterOf(pos), 4);
        // The nearby match, searched within 4 blocks of the block's centre, is swapped for the
        // entry with the same id in the server's registry.
        OwnStation mine = found == null ? null : OwnStations.of(level.getServer()).get(found.id());
        // Null when nothing is near, when the id is not in the registry, or when the station lacks
        // the observatory module.
        return mine != null && mine.has("observatory") ? mine : null;
    }

    /** Open the console: settle research by the world's clock and send the project list. */
    public static void open(ServerPlayer player, ServerLevel level, BlockPos pos, int tab) {
        OwnStation station = station(level, pos);
        if (station == null) {
            return;
        }
        OwnStations registry = OwnStations.of(level.getServer());
        // Settling comes first, so projects whose time ran out are finished before delivery and
        // before the list is built.
        Research.settle(registry, station, level.getGameTime());
        /* Finished results are delivered to the owner when they open the console. */
        if (station.owner().equals(player.getUUID())) {
            Research.deliver(player, registry, station);
        }
        send(player, level, pos, registry, station, tab);
    }

    private static void send(ServerPlayer player, ServerLevel level, BlockPos pos, OwnStations stations,
            OwnStation station, int tab) {
        CompoundTag works = stations.works(station.id());
        long now = level.getGameTime();
        List<String> queue = Research.list(works, "research_queue");
        // Indexed by queue position, which is why the entry below reads left[rank].
        long[] left = Research.left(works, now);
        Progress progress = ProgressManager.of(player);
        // The owner or a creative-mode player may manage the station; anyone else only sees the
        // list.
        boolean manage = station.owner().equals(player.getUUID()) || player.getAbilities().instabuild;
        /* The station storage only counts towards item costs for those who may manage the station. */
        @Nullable Container crate = manage ? hold(level, stations, station) : null;
        List<ObservatoryPayload.Entry> entries = new ArrayList<>();
        for (ResearchCatalog.Project project : ResearchCatalog.all()) {
            int rank = queue.indexOf(project.id());
            int[] samples = new int[project.data().size()];
            boolean data = true;
            for (int i = 0; i < samples.length; i++) {
                ResearchCatalog.Need need = project.data().get(i);
                samples[i] = need.have(progress);
                // A project with no data needs keeps data true.
                data &= samples[i] >= need.count();
            }
            int[] carrying = new int[project.items().size()];
            boolean items = true;
            for (int i = 0; i < carrying.length; i++) {
                ResearchCatalog.Cost cost = project.items().get(i);
                Item item = cost.item();
                // An item that does not resolve counts as zero carried; in creative mode the items
                // check passes anyway.
                carrying[i] = item == null ? 0 : Research.count(player, crate, item);
                items &= carrying[i] >= cost.count() || player.getAbilities().instabuild;
            }
            Research.Status status;
            // Order matters: queue position wins over everything, then finished, then absent, then
            // readiness. For example, with queue [a, b], project b has rank 1, so it is QUEUED and
            // sends left[1]. A project not in the queue sends 0 time left.
            if (rank == 0) {
                status = Research.Status.ACTIVE;
            } else if (rank > 0) {
                status = Research.Status.QUEUED;
            } else if (Research.finished(progress, works, project) || ProgressManager.of(player).has(project.key())) {
                status = Research.Status.DONE;
            } else if (project.absent()) {
                status = Research.Status.ABSENT;
            } else {
                // READY needs both every data need and every item cost met; otherwise the project
                // is MISSING.
                status = data && items ? Research.Status.READY : Research.Status.MISSING;
            }
            entries.add(new ObservatoryPayload.Entry(project.id(), status.ordinal(), rank,
                    rank < 0 ? 0 : left[rank], samples, carrying));
        }
        // act() passes tab -1 when it resends.
        Services.NETWORK.sendToPlayer(player, new ObservatoryPayload(pos, station.id(), station.ownerName(),
                manage, tab, Research.capacity(station), entries));
    }

    private static @Nullable Container hold(ServerLevel level, OwnStations stations, OwnStation station) {
        return station.has("storage") ? OwnWorks.storage(level, stations, station.id()) : null;
    }

    /** Start or cancel a project, then resend the console state. */
    public static void act(ServerPlayer player, ObservatoryActionPayload request) {
        // Refuses unloaded positions and players farther than REACH from the block's centre.
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(request.pos())
                || player.distanceToSqr(Vec3.atCenterOf(request.pos())) > REACH * REACH) {
            return;
        }
        OwnStation station = station(level, request.pos());
        if (station == null) {
            return;
        }
        OwnStations registry = OwnStations.of(level.getServer());
        long now = level.getGameTime();
        // Settled before start or cancel, so the queue they edit already reflects research that
        // has finished.
        Research.settle(registry, station, now);
        boolean manage = station.owner().equals(player.getUUID()) || player.getAbilities().instabuild;
        ResearchCatalog.Project project = ResearchCatalog.get(request.project());
        // Action 0 starts and 1 cancels. Action 2, an unknown project, or any other code changes
        // nothing but still delivers and resends below.
        if (request.action() != 2 && project != null) {
            if (!manage) {
                deny(player, level, request.pos(), Research.text("foreign"));
            } else if (request.action() == 0) {
                start(player, level, request.pos(), registry, station, project, now);
            } else if (request.action() == 1) {
                cancel(player, level, request.pos(), registry, station, project, now);
            }
        }
        // Results are delivered again after the action, so a project finished by the settle above
        // reaches the owner at once.
        if (station.owner().equals(player.getUUID())) {
            Research.deliver(player, registry, station);
        }
        send(player, level, request.pos(), registry, station, -1);
    }

    private static void deny(ServerPlayer player, ServerLevel level, BlockPos pos, Component why) {
        Notice.send(player, Notice.Kind.HINT, why);
        level.playSound(null, pos, ModSounds.of("act.research.deny"), SoundSource.BLOCKS, 0.7f, 0.6f);
    }

    private static void start(ServerPlayer player, ServerLevel level, BlockPos pos, OwnStations stations,
            OwnStation station, ResearchCatalog.Project project, long now) {
        CompoundTag works = stations.works(station.id());
        List<String> queue = Research.list(works, "research_queue");
        Progress progress = ProgressManager.of(player);
        MutableComponent subject = Component.translatable(project.text("name"));
        // Already queued, already finished, or absent projects are ignored without a refusal
        // sound.
        if (queue.contains(project.id()) || Research.finished(progress, works, project) || project.absent()) {
            return;
        }
        /* One refusal per click, checked in order: queue space, then data, then items. */
        if (queue.size() >= Research.capacity(station)) {
            deny(player, level, pos, Research.text("full"));
            return;
        }
        boolean creative = player.getAbilities().instabuild;
        if (!creative && !Research.knows(progress, project)) {
            deny(player, level, pos, Research.text("need_data", subject));
            return;
        }
        // Null when the station has no storage module; Research.count and the take step below then
        // use only the inventory.
        Container crate = hold(level, stations, station);
        if (!creative) {
            for (ResearchCatalog.Cost cost : project.items()) {
                Item item = cost.item();
                // Outside creative mode, a cost whose item does not resolve blocks the start as if
                // the player lacked it.
                if (item == null || Research.count(player, crate, item) < cost.count()) {
                    deny(player, level, pos, Research.text("need_items", subject));
                    return;
                }
            }
            /* Items are taken on accept and the project is recorded as paid, so a cancel can refund them. */
            for (ResearchCatalog.Cost cost : project.items()) {
                int taken = Research.take(player.getInventory(), cost.item(), cost.count());
                if (taken > 0 && crate != null) {
                    Research.take(crate, cost.item(), taken);
                }
            }
            // Only paid projects are refunded by cancel(); a creative start takes nothing and is
            // not recorded here.
            List<String> paid = Research.list(works, "research_paid");
            paid.add(project.id());
            Research.put(works, "research_paid", paid);
        }
        // The clock starts only when the queue was empty; otherwise it keeps timing the project
        // already at the head.
        if (queue.isEmpty()) {
            works.putLong("research_at", now);
            works.putLong("research_real", System.currentTimeMillis());
        }
        queue.add(project.id());
        Research.put(works, "research_queue", queue);
        stations.touched();
        level.playSound(null, pos, ModSounds.of("act.research.queue"), SoundSource.BLOCKS, 1f, 0.7f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.ENCHANTMENT_TABLE_USE), SoundSource.BLOCKS, 0.7f, 1.3f);
        Notice.send(player, Notice.Kind.DONE, Research.text("started", subject));
        ModCommon.LOGGER.debug("Observatory of {}: {} queued {} ({} in queue)",
                station.id(), player.getScoreboardName(), project.id(), queue.size());
    }

    /**
     * Removes a project from the queue and refunds its items if it was paid; a project that is not
     * queued is ignored.
     */
    private static void cancel(ServerPlayer player, ServerLevel level, BlockPos pos, OwnStations stations,
            OwnStation station, ResearchCatalog.Project project, long now) {
        CompoundTag works = stations.works(station.id());
        List<String> queue = Research.list(works, "research_queue");
        int rank = queue.indexOf(project.id());
        if (rank < 0) {
            return;
        }
        /* Cancelling the active project restarts the clock for the next one. */
        if (rank == 0) {
            works.putLong("research_at", now);
            works.putLong("research_real", System.currentTimeMillis());
        }
        queue.remove(rank);
        Research.put(works, "research_queue", queue);
        // With nothing queued, both clocks are removed rather than left holding a stale start
        // time.
        if (queue.isEmpty()) {
            works.remove("research_at");
            works.remove("research_real");
        }
        List<String> paid = Research.list(works, "research_paid");
        /* Only a project whose items were taken on accept gets them back. */
        if (paid.remove(project.id())) {
            for (ResearchCatalog.Cost cost : project.items()) {
                Item item = cost.item();
                if (item != null) {
                    /* Refunded into the inventory; what doesn't fit is dropped. */
                    player.getInventory().placeItemBackInInventory(
                            new ItemStack(item, cost.count()), Prediction.SERVER_ONLY);
                }
            }
        }
        // Written back even when unchanged.
        Research.put(works, "research_paid", paid);
        stations.touched();
        level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.8f, 0.6f);
        Notice.send(player, Notice.Kind.HINT, Research.text("cancelled", Component.translatable(project.text("name"))));
    }
}
