package me.welbevik.unbound.notice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** Notices for a player's status line, throttled so that quick repeats don't flicker. */
public final class Notice {

    private Notice() {
    }

    public enum Kind {
        /** Hints. */
        HINT(ChatFormatting.AQUA),
        /** Refusals and failures. */
        DENY(ChatFormatting.RED),
        /** Completed actions. */
        DONE(ChatFormatting.GOLD),
        /** Warnings. */
        WARN(ChatFormatting.YELLOW),
        /** Status updates with a completion share of 0..1. */
        PROGRESS(ChatFormatting.LIGHT_PURPLE),
        /** Lines whose emitters supply their own formatting. */
        CHANNEL(ChatFormatting.WHITE);

        /**
         * Cached once because values() returns a new array on every call.
         */
        private static final Kind[] ALL = values();

        /** Overlay style used when the client cannot receive the notice payload. */
        public final ChatFormatting fallback;

        Kind(ChatFormatting fallback) {
            this.fallback = fallback;
        }

        /** Resolves an on-wire ordinal, defaulting out-of-range values to {@link #HINT}. */
        public static Kind of(int index) {
            // The on-wire value is the constant's ordinal, so reordering or inserting constants
            // changes how already-sent values are read.
            return index >= 0 && index < ALL.length ? ALL[index] : HINT;
        }
    }

    // wire sentinel for "not a determinate status update".
    public static final float NO_SHARE = -1F;

    /** A call within this many server ticks of the previous one continues the same burst. */
    private static final int QUIET = 3;

    /** Ticks before an identical line within a burst is sent again. */
    private static final int REFRESH = 40;

    /** Ticks after a send during which a different line within a burst is held back. */
    private static final int THROTTLE = 4;

    /** Progress moving by at least this much on the same text is sent right away. */
    private static final float SHARE_STEP = 0.05F;

    /** Identities remembered per player. */
    private static final int REMEMBER = 6;

    /**
     * called is the tick of the latest call on this identity and sent is the tick of the latest
     * actual send; text and share are what the client was last sent.
     */
    private record Sent(Component text, float share, long called, long sent) {
    }

    // recent lines per player; weak keys drop the entry with the player.
    private static final Map<ServerPlayer, Map<String, Sent>> SENT = new WeakHashMap<>();

    public static void send(@Nullable Player player, Kind kind, Component text) {
        deliver(player, kind, text, NO_SHARE, false);
    }

    /** As {@link #send}, but pinned. */
    public static void hold(@Nullable Player player, Kind kind, Component text) {
        deliver(player, kind, text, NO_SHARE, true);
    }

    /** A pinned status update shown with a completion share, clamped to 0..1. */
    public static void progress(@Nullable Player player, Component text, float share) {
        deliver(player, Kind.PROGRESS, text, Mth.clamp(share, 0F, 1F), true);
    }

    /** Progress as {@code done} out of {@code total}; a non-positive total counts as zero. */
    public static void progress(@Nullable Player player, Component text, int done, int total) {
        // For example, 3 of 4 gives 0.75; done above total clamps to 1.
        progress(player, text, total <= 0 ? 0F : (float) done / total);
    }

    /** Shows a line on the local client. */
    public static void show(Kind kind, Component text) {
        ModCommon.client().notice(kind, text, NO_SHARE, false);
    }

    /** As {@link #show}, pinned like {@link #hold(Player, Kind, Component)}. */
    public static void showHeld(Kind kind, Component text) {
        ModCommon.client().notice(kind, text, NO_SHARE, true);
    }

    /**
     * Server players go through the throttle and the local client player is shown directly; null
     * and remote players on a client get nothing.
     */
    private static void deliver(@Nullable Player player, Kind kind, Component text, float share,
                                boolean sticky) {
        if (player instanceof ServerPlayer server) {
            toClient(server, kind, text, share, sticky);
        } else if (player != null && player.level().isClientSide()
                && player == ModCommon.client().localPlayer()) {
            // client-side emissions for the local player are shown directly
            ModCommon.client().notice(kind, text, share, sticky);
        }
    }

    private static void toClient(ServerPlayer player, Kind kind, Component text, float share,
                                 boolean sticky) {
        // Without a connection nothing is sent and no record is kept.
        if (player.connection == null) {
            return;
        }
        long now = player.level().getServer().getTickCount();
        String id = identity(kind, text);
        // Access-ordered, so once more than REMEMBER identities are stored, the least recently
        // used one is evicted.
        Map<String, Sent> recent = SENT.computeIfAbsent(player,
                p -> new LinkedHashMap<String, Sent>(8, 0.75F, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, Sent> eldest) {
                        return size() > REMEMBER;
                    }
                });

        // A stored call tick later than now never counts as a burst. A share within 0.004 counts
        // as unchanged, so two NO_SHARE values compare equal.
        Sent last = recent.get(id);
        // a call shortly after the previous one on the same identity continues a burst
        boolean again = last != null && now >= last.called() && now - last.called() <= QUIET;
        // same line, same value
        boolean same = last != null && last.text().equals(text)
                && Math.abs(last.share() - share) < 0.004F;
        // A line repeated every tick from tick 100 is still sent again at tick 140.
        if (again && same && now - last.sent() < REFRESH) {
            // identical repeat inside the refresh window: skip sending, record the call
            recent.put(id, new Sent(text, share, now, last.sent()));
            return;
        }
        // With a send at tick 100 and share 0.50, a call at 103 with 0.53 is held back, while 0.56
        // goes out. Once 10 ticks have passed, any step goes out.
        if (again && !same && last.sent() <= now) {
            // changed content shortly after the last send: hold it back
            boolean fold = last.text().equals(text)
                    // same text: small progress steps wait up to 10 ticks
                    ? Math.abs(last.share() - share) < SHARE_STEP && now - last.sent() < 10
                    : now - last.sent() < THROTTLE; // different text waits out the throttle
            if (fold) {
                // keep the line that was sent, update the call time
                recent.put(id, new Sent(last.text(), last.share(), now, last.sent()));
                return;
            }
        }
        recent.put(id, new Sent(text, share, now, now));

        // lines inside a burst are pinned
        boolean pin = sticky || again;
        if (Services.NETWORK.canSend(player, NoticePayload.TYPE)) {
            Services.NETWORK.sendToPlayer(player, new NoticePayload(kind, text, share, pin));
        } else {
            // client without the payload: fall back to a styled overlay message
            player.sendOverlayMessage(text.copy().withStyle(kind.fallback));
        }
    }

    /**
     * Identity of an emission: its kind plus the first translation key found in the component or
     * its siblings (two levels deep), or else the rendered text.
     */
    public static String identity(Kind kind, Component text) {
        // Translation arguments are ignored, so two lines that differ only in their numbers share
        // an identity and replace each other. The same key under two kinds gives two identities.
        String key = key(text, 0);
        return kind.ordinal() + ":" + (key != null ? key : text.getString());
    }

    private static @Nullable String key(Component text, int depth) {
        if (text.getContents() instanceof TranslatableContents contents) {
            return contents.getKey();
        }
        // Looks at the component, its siblings and their siblings, and no deeper.
        if (depth < 2) {
            for (Component sibling : text.getSiblings()) {
                String key = key(sibling, depth + 1);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }
}
