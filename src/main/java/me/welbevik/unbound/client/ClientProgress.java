package me.welbevik.unbound.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The client's own copy of the player's progress. It remembers which connection
 * delivered it, so progress arriving on a different connection is not mistaken for
 * new knowledge.
 *
 * <p>When an update on the same connection adds guide nodes the player did not have,
 * it announces them once, pointing to the next available node when there is one.
 * The first progress on a new connection is not announced.
 */
public final class ClientProgress {

    private static Progress progress = new Progress();
    /** Bumped on every update, so viewers can tell when to refresh. */
    private static int revision;
    /**
     * Weak, so a closed connection can be collected. A collected reference never matches the live
     * connection.
     */
    private static WeakReference<Object> source = new WeakReference<>(null);

    private ClientProgress() {}

    public static Progress get() { return progress; }

    /** See {@link #revision}. */
    public static int revision() { return revision; }

    public static void set(Progress next) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Only an update over the same connection that lost no entries may announce;
        // a new connection or a shrinking progress is silent.
        boolean silent = connection == null || source.get() != connection
                || next.all().size() < progress.all().size();
        // Losing entries clears the sky notes whether or not the connection changed.
        if (next.all().size() < progress.all().size()) SkyNotes.clear();
        Progress before = progress;
        progress = next;
        revision++;
        // This is recorded even when null, so the next update after reconnecting is treated as
        // first progress and stays silent.
        source = new WeakReference<>(connection);
        if (!silent) announce(before, next);
    }

    /**
     * Announces the guide nodes gained between {@code before} and {@code next}.
     * The journal is never announced; while observing, only first light is. More
     * than five new nodes at once are not announced at all.
     */
    private static void announce(Progress before, Progress next) {
        List<GuideNode> taken = new ArrayList<>();
        boolean observed = Observation.active();
        for (GuideNode node : Guide.NODES) {
            if (next.has(node.id()) && !before.has(node.id())
                    && !node.id().equals("journal")
                    && (!observed || node.id().equals("first_light"))) {
                taken.add(node);
            }
        }
        if (taken.isEmpty() || taken.size() > 5) return;
        // Only the last gained node in Guide.NODES order is named. For example, three gained nodes
        // use "news.more" with a count of 2.
        GuideNode last = taken.getLast();
        MutableComponent text = taken.size() == 1
                ? Texts.guide("news", Texts.title(last.id()))
                : Texts.guide("news.more", Texts.title(last.id()), taken.size() - 1);
        // Availability is checked against the new progress, so a node opened by this very update
        // can be suggested.
        GuideNode next_ = next(last, next);
        if (next_ != null) text.append(Texts.guide("news.next", Texts.title(next_.id())));
        Notice.show(Notice.Kind.DONE, text);
    }

    /**
     * A node that {@code from} opened and that is now available, preferring one in
     * the same chapter as {@code from}.
     */
    private static @Nullable GuideNode next(GuideNode from, Progress prior) {
        GuideNode nearest = null;
        for (GuideNode candidate : Guide.NODES) {
            if (!candidate.parents().contains(from.id())) continue;
            if (candidate.state(prior) != GuideNode.State.AVAILABLE) continue;
            // A node in the same chapter wins at once. Otherwise the first match in Guide.NODES
            // order is kept.
            if (candidate.chapter() == from.chapter()) return candidate;
            if (nearest == null) nearest = candidate;
        }
        return nearest;
    }
}
