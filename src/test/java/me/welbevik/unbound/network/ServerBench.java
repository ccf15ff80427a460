package me.welbevik.unbound.network;

import java.util.List;

import io.netty.buffer.Unpooled;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.fabric.FabricStart;
import me.welbevik.unbound.gear.GearClock;
import me.welbevik.unbound.life.SuitWearer;
import me.welbevik.unbound.natives.quest.QuestHolder;
import me.welbevik.unbound.natives.quest.QuestLog;
import me.welbevik.unbound.pack.PackWearer;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressHolder;
import me.welbevik.unbound.script.Lexicon;
import me.welbevik.unbound.script.LexiconHolder;
import me.welbevik.unbound.space.epilogue.Overlook;
import me.welbevik.unbound.space.epilogue.OverlookHolder;
import me.welbevik.unbound.space.station.order.OrderHolder;
import me.welbevik.unbound.space.station.order.OrderLog;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A stand-in server with one level and one player, the mod started as Fabric starts it (FabricStart), that receives
 * server-bound payloads the way the loader delivers them: written and read with the codec of the payload's
 * ModNetwork.TO_SERVER entry, handed to its handler, run as the server's next task.
 */
public final class ServerBench {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final Player player = join(level, "Player");

    public ServerBench() {
        FabricStart.start();
    }

    /** Another player on this server, in the given level. */
    public Player join(ServerLevel where, String name) {
        return new Player(server, where, name);
    }

    /** Delivers {@code payload} from this bench's player; returns the payload as the server read it. */
    public <T extends CustomPacketPayload> T send(T payload) {
        return send(player, payload);
    }

    public <T extends CustomPacketPayload> T send(ServerPlayer from, T payload) {
        ModNetwork.ServerBound<T> bound = bound(payload);
        T arrived = wire(payload);
        server.execute(() -> bound.handler().accept(arrived, from));
        server.tickServer();
        return arrived;
    }

    /** Writes and reads back with the codec of the payload's entry, as the two ends of the connection do. */
    public <T extends CustomPacketPayload> T wire(T payload) {
        ModNetwork.Message<T> message = bound(payload).message();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        message.codec().encode(buf, payload);
        T back = message.codec().decode(buf);
        if (buf.readableBytes() != 0) throw new AssertionError(buf.readableBytes() + " bytes left reading " + payload.type().id());
        return back;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> ModNetwork.ServerBound<T> bound(T payload) {
        return (ModNetwork.ServerBound<T>) ModNetwork.TO_SERVER.stream()
                .filter(b -> b.message().type().equals(payload.type())).findFirst()
                .orElseThrow(() -> new AssertionError("no server-bound handler for " + payload.type().id()));
    }

    /** Payloads the server sent this bench's player, of one kind, oldest first. */
    public <P> List<P> sent(Class<P> kind) {
        return sent(player, kind);
    }

    /** Payloads the server sent to {@code to} through the Fabric network backend, of one kind, oldest first. */
    public static <P> List<P> sent(ServerPlayer to, Class<P> kind) {
        return ServerPlayNetworking.sent().stream()
                .filter(s -> s.player() == to && kind.isInstance(s.payload()))
                .map(s -> kind.cast(s.payload())).toList();
    }

    /**
     * A server player as the mod's player mixins make it in the game (ServerPlayerMixin, Quest-, Order-,
     * Overlook-, LexiconServerPlayerMixin, PackPlayerMixin, SuitPlayerMixin), with the same fields and
     * starting values: the stand-in host applies no mixins. The one test player of every bench.
     */
    public static final class Player extends ServerPlayer implements ProgressHolder, GearClock.Holder, QuestHolder,
            OrderHolder, OverlookHolder, LexiconHolder, PackWearer, SuitWearer {
        private Progress progress = new Progress();
        private boolean needsSync = true;
        private @Nullable ObservingSession session;
        private long lastMeteor = Long.MIN_VALUE;
        private final GearClock gearClock = new GearClock();
        private final QuestLog quests = new QuestLog();
        private final OrderLog orders = new OrderLog();
        private Overlook.@Nullable Return overlookReturn;
        private final Lexicon lexicon = new Lexicon();
        private final NonNullList<ItemStack> suit = NonNullList.withSize(4, ItemStack.EMPTY);

        public Player(MinecraftServer server, ServerLevel level, String name) {
            super(server, level, name);
        }

        @Override public Progress unbound$progress() { return progress; }
        @Override public boolean unbound$needsSync() { return needsSync; }
        @Override public void unbound$setNeedsSync(boolean needsSync) { this.needsSync = needsSync; }
        @Override public @Nullable ObservingSession unbound$session() { return session; }
        @Override public void unbound$setSession(@Nullable ObservingSession session) { this.session = session; }
        @Override public long unbound$lastMeteor() { return lastMeteor; }
        @Override public void unbound$setLastMeteor(long tick) { this.lastMeteor = tick; }
        @Override public GearClock unbound$gearClock() { return gearClock; }
        @Override public QuestLog unbound$quests() { return quests; }
        @Override public OrderLog unbound$orders() { return orders; }
        @Override public Overlook.@Nullable Return unbound$overlookReturn() { return overlookReturn; }
        @Override public void unbound$setOverlookReturn(Overlook.@Nullable Return value) { this.overlookReturn = value; }
        @Override public Lexicon unbound$lexicon() { return lexicon; }
        @Override public ItemStack unbound$pack() { return Services.LOOKS.pack(this); }
        @Override public void unbound$showPack(ItemStack stack) { Services.LOOKS.showPack(this, stack); }
        @Override public NonNullList<ItemStack> unbound$suit() { return suit; }
        @Override public ItemStack unbound$shown(int index) { return Services.LOOKS.suit(this, index); }
        @Override public void unbound$show(List<ItemStack> stacks) { Services.LOOKS.showSuit(this, stacks); }
    }
}
