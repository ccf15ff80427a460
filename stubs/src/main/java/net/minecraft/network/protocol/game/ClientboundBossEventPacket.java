// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket: a boss bar change, replayed to a handler.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public final class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    private final Consumer<Handler> operation;

    /**
     * Nothing here calls this constructor, whereas Minecraft builds these packets through
     * factories such as createAddPacket.
     */
    private ClientboundBossEventPacket(Consumer<Handler> operation) {
        this.operation = operation;
    }

    public void dispatch(Handler handler) {
        operation.accept(handler);
    }

    public interface Handler {
        default void add(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
                         boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        }

        default void remove(UUID id) {
        }

        default void updateProgress(UUID id, float progress) {
        }

        default void updateName(UUID id, Component name) {
        }

        default void updateStyle(UUID id, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        }

        default void updateProperties(UUID id, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        }
    }
}
