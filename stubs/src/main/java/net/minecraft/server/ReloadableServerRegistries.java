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

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        /** Every data/<namespace>/loot_table/<id>.json, read anew on each (re)load of the data packs. */
        void reload(ResourceManager resources, RegistryAccess registries) {
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
            lootTables.clear();
            RegistryDataLoader.read(resources, "loot_table", ops, LootTable.DIRECT_CODEC)
                    .forEach((id, table) -> lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), table));
        }
    }
}
