package me.welbevik.unbound.network;

import java.util.List;

import io.netty.buffer.Unpooled;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.gear.GearClock;
import me.welbevik.unbound.life.SuitWearer;
import me.welbevik.unbound.natives.quest.QuestHolder;
import me.welbevik.unbound.natives.quest.QuestLog;
import me.welbevik.unbound.pack.PackWearer;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressHolder;
import me.welbevik.unbound.registry.ModRegistries;
import me.welbevik.unbound.registry.Registrar;
import me.welbevik.unbound.script.Lexicon;
import me.welbevik.unbound.script.LexiconHolder;
import me.welbevik.unbound.space.epilogue.Overlook;
import me.welbevik.unbound.space.epilogue.OverlookHolder;
import me.welbevik.unbound.space.station.order.OrderHolder;
import me.welbevik.unbound.space.station.order.OrderLog;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A stand-in server with one level and one player, started as Fabric starts the mod, that receives
 * server-bound payloads the way the loader delivers them: written and read with the registered codec,
 * handed to the handler ModNetwork.TO_SERVER lists for the type, run as the server's next task.
 */
public final class ServerBench {
    private static boolean started;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    public final Player player = new Player(server, level, "Player");

    public ServerBench() {
        start();
    }

    /**
     * Fills the registries once per JVM, as the loader's registry step does (ModFabric.register). Not the rest of
     * the Fabric start: ModCommon.init binds villagers through a mixin accessor the stand-in host cannot apply.
     * Another test class may have filled them already.
     */
    public static synchronized void start() {
        if (started || BuiltInRegistries.ITEM.containsKey(ModCommon.id("star_journal"))) {
            started = true;
            return;
        }
        started = true;
        ModRegistries.ALL.forEach(ServerBench::register);
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Registrar<T> registrar) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValueOrThrow(registrar.registryKey());
        registrar.registerAll((id, value) -> Registry.register(registry, id, value));
    }

    /** Delivers {@code payload} from this bench's player; returns the payload as the server read it. */
    public <T extends CustomPacketPayload> T send(T payload) {
        return send(player, payload);
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T send(ServerPlayer from, T payload) {
        for (ModNetwork.ServerBound<?> bound : ModNetwork.TO_SERVER) {
            if (bound.message().type().equals(payload.type())) {
                ModNetwork.ServerBound<T> mine = (ModNetwork.ServerBound<T>) bound;
                T arrived = wire(mine.message(), payload);
                server.execute(() -> mine.handler().accept(arrived, from));
                server.tickServer();
                return arrived;
            }
        }
        throw new AssertionError("no server-bound handler for " + payload.type().id());
    }

    /** Writes and reads back with the message's codec, as the two ends of the connection do. */
    public <T extends CustomPacketPayload> T wire(ModNetwork.Message<T> message, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        message.codec().encode(buf, payload);
        T back = message.codec().decode(buf);
        if (buf.readableBytes() != 0) throw new AssertionError(buf.readableBytes() + " bytes left reading " + payload.type().id());
        return back;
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
     * starting values: the stand-in host applies no mixins.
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
