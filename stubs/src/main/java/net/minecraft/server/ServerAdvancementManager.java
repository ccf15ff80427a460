// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the loaded advancements by id.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class ServerAdvancementManager {
    /**
     * Nothing loads advancements here, so get always returns null.
     */
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
