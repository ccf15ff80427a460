// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the boss bars shown at the top of the HUD.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void add(LerpingBossEvent event) {
        events.put(event.getId(), event);
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    public void reset() {
        events.clear();
    }
}
