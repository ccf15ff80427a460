// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: the data-driven registries reloaded with data packs.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadableServerRegistries {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReloadableServerRegistries.class);

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        /** Every data/<namespace>/loot_table/<id>.json, read anew on each (re)load of the data packs; one that does not decode is logged and left out. */
        void reload(ResourceManager resources, RegistryAccess registries) {
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
            lootTables.clear();
            // Decoded tables go in without the cross-checks Minecraft runs after loading, which
            // validate references between loot tables and their parameter sets and log any
            // problems as warnings.
            RegistryDataLoader.decode(resources, "loot_table", ops, LootTable.DIRECT_CODEC).forEach((id, table) -> table.result().ifPresentOrElse(
                    found -> lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), found),
                    () -> LOGGER.error("Couldn't parse {}", table.errorMessage().orElseThrow())));
        }
    }
}
