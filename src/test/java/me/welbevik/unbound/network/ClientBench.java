package me.welbevik.unbound.network;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.example.ModData;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jspecify.annotations.Nullable;

/**
 * A bench player's own client (the mod's client entry point ran with the start): a 1920x1080 window at GUI scale 3,
 * the mod's resource pack, the player where it stands in a client copy of its level. It receives what the server sent
 * through the receivers the mod registered, and what the mod's client code sends through Services.NETWORK is read back
 * from the loader's backend (ClientPlayNetworking.sent(), PacketDistributor.sent()), to be handed to the server.
 */
public final class ClientBench {
    public final Minecraft mc;
    public final LocalPlayer player;
    private final ServerBench bench;
    /** The player as the server knows it. */
    private final ServerPlayer self;
    private int received;
    private int relayed = sentToServer().size();
    private int pressed;

    public ClientBench(ServerBench bench) {
        this(bench, bench.player, new File("run"));
    }

    public ClientBench(ServerBench bench, File game) {
        this(bench, bench.player, game);
    }

    public ClientBench(ServerBench bench, ServerPlayer self) {
        this(bench, self, new File("run"));
    }

    /** The client of one of the bench's players, in a client copy of that player's level. */
    public ClientBench(ServerBench bench, ServerPlayer self, File game) {
        this.bench = bench;
        this.self = self;
        received = ServerBench.sent(self).size();
        mc = new Minecraft(game);
        mc.window = new Window(1920, 1080, 3);
        mc.resourceManager = ModData.assets();
        mc.gameMode = new MultiPlayerGameMode();
        mc.level = new ClientLevel(self.level().dimension(), self.level().dimensionType());
        // the host's join: the player, on the keys of the client's options, in the client's level where it stands
        player = new LocalPlayer(mc.level, self.getName().getString());
        player.input = new KeyboardInput(mc.options);
        player.setPos(self.position());
        mc.level.addEntity(player);
        mc.player = player;
        mc.cameraEntity = player;
    }

    /** Delivers to the client, oldest first, what the server sent its player since the last call. */
    public void receive() {
        List<CustomPacketPayload> sent = ServerBench.sent(self);
        for (; received < sent.size(); received++) deliver(sent.get(received));
    }

    /** Hands a payload to the client's receiver for its type, on the loader the tests run on; false when there is none. */
    private boolean deliver(CustomPacketPayload payload) {
        return ServerBench.NEOFORGE ? NetworkRegistry.deliver(payload, false, () -> player)
                : ClientPlayNetworking.deliver(payload, new ClientPlayNetworking.Context(mc));
    }

    /** What the mod's client code sent the server through the loader's network backend, oldest first. */
    private static List<CustomPacketPayload> sentToServer() {
        return ServerBench.NEOFORGE ? PacketDistributor.sent().stream().filter(s -> s.player() == null).map(PacketDistributor.Sent::payload).toList()
                : ClientPlayNetworking.sent();
    }

    /** Hands on to the server what the client sent since the last call; the last payload, or null. */
    public @Nullable CustomPacketPayload handOn() {
        List<CustomPacketPayload> sent = send();
        return sent.isEmpty() ? null : sent.getLast();
    }

    private List<CustomPacketPayload> send() {
        List<CustomPacketPayload> all = sentToServer();
        List<CustomPacketPayload> sent = List.copyOf(all.subList(relayed, all.size()));
        relayed += sent.size();
        sent.forEach(payload -> bench.send(self, payload));
        return sent;
    }

    /** One frame of the client: the HUD and the open screen are drawn. */
    public void frame() {
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
    }

    /** Hands the client the last payload of this kind the server sent its player, as the loader delivers it. */
    public <P extends CustomPacketPayload> P receive(Class<P> kind) {
        P payload = ServerBench.sent(self, kind).getLast();
        if (!deliver(payload)) {
            throw new AssertionError("no client receiver for " + payload.type().id());
        }
        return payload;
    }

    /**
     * The host's open-screen packet for the menu the server opened its player: the client's own copy of it (its
     * type's client constructor, the same container id) in the screen the mod registered for its type.
     */
    @SuppressWarnings("unchecked")
    public <M extends AbstractContainerMenu> M openMenu() {
        AbstractContainerMenu open = self.containerMenu;
        MenuType<M> type = (MenuType<M>) open.getType();
        M menu = type.create(open.containerId, player.getInventory());
        player.containerMenu = menu;
        mc.gui.setScreen((Screen) MenuScreens.getConstructor(type).create(menu, player.getInventory(), Component.empty()));
        return menu;
    }

    /** A frame of the open screen drawn with the mouse at a spot of its logical layout (Ui's units). */
    public void frame(float x, float y) {
        float scale = Ui.scale();
        mc.gui.screen().extractRenderState(new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight()), Math.round(x * scale), Math.round(y * scale), 0);
    }

    /** A frame drawn with the mouse over a spot of the screen's logical layout (it lays out its buttons), then a left click there. */
    public boolean click(float x, float y) {
        frame(x, y);
        float scale = Ui.scale();
        return mc.gui.screen().mouseClicked(new MouseButtonEvent(x * scale, y * scale, 0, 0), false);
    }

    /** The centre of a box ({x, y, w, h}) the open screen keeps from its last frame under this name: where its button is seen. */
    public float[] spot(String box) {
        try {
            Field field = mc.gui.screen().getClass().getDeclaredField(box);
            field.setAccessible(true);
            int[] rect = (int[]) field.get(mc.gui.screen());
            return new float[] {rect[0] + rect[2] / 2f, rect[1] + rect[3] / 2f};
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The logical view the mod's screens lay out in: where a centred frame of this size starts ({x, y}). */
    public static int[] origin(int width, int height) {
        Ui.View view = Ui.view(0, 0);
        return new int[] {(view.width() - width) / 2, (view.height() - height) / 2};
    }

    /**
     * Hands the server, from this client's player, what the mod's client code sent since the last relay (payloads,
     * then menu button clicks), after the player's pose, footing and fall (the host's movement packets) and the glide
     * it started (the host's glide start, which the server's player starts where it can); returns the payloads.
     */
    public List<CustomPacketPayload> relay() {
        double drop = player.getY() - self.getY();
        self.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        self.setOnGround(player.onGround());
        self.doCheckFallDamage(0.0, drop, 0.0, player.onGround());
        if (player.isFallFlying() && !self.isFallFlying()) self.tryToStartFallFlying();
        List<CustomPacketPayload> sent = send();
        // the menu buttons the client pressed, for the menu open with that container id
        List<int[]> clicks = mc.gameMode.buttonClicks();
        for (int[] click : clicks.subList(pressed, clicks.size())) {
            if (self.containerMenu.containerId == click[0]) self.containerMenu.clickMenuButton(self, click[1]);
        }
        pressed = clicks.size();
        return sent;
    }

    /** The host's container sync: the client's copy of the open menu takes the server's slot contents and data values. */
    public void sync() {
        AbstractContainerMenu open = self.containerMenu;
        for (int slot = 0; slot < open.slots.size(); slot++) {
            player.containerMenu.getSlot(slot).set(open.getSlot(slot).getItem().copy());
        }
        try {
            Field data = AbstractContainerMenu.class.getDeclaredField("dataSlots");
            data.setAccessible(true);
            List<?> values = (List<?>) data.get(open);
            for (int id = 0; id < values.size(); id++) player.containerMenu.setData(id, ((DataSlot) values.get(id)).get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
