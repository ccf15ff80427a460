// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the boss bars shown at the top of the HUD.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void add(LerpingBossEvent event) {
        events.put(event.getId(), event);
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    /// A boss bar change from the server: bars come and go (the stand-in keeps no bar's look).
    public void update(ClientboundBossEventPacket packet) {
        packet.dispatch(new ClientboundBossEventPacket.Handler() {
            @Override
            public void add(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
                            boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
                BossHealthOverlay.this.add(new LerpingBossEvent(id, name));
            }

            @Override
            public void remove(UUID id) {
                BossHealthOverlay.this.remove(id);
            }
        });
    }

    public void reset() {
        events.clear();
    }
}
