package me.welbevik.unbound.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.example.ModData;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModComets;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class NoLootTableTest {

    /**
     * The comet vent is built with noLootTable: broken by the player it drops nothing, even where an addon's data
     * pack gives `blocks/comet_vent` a table, as the host asks a block so built for none.
     */
    @Test
    void blockBuiltWithNoLootTableDropsNothing() {
        ServerBench bench = new ServerBench();
        bench.server.setResourceManager(new ResourceManager() {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                return ModData.own().getResource(id);
            }

            @Override
            public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
                Map<Identifier, Resource> found = new LinkedHashMap<>(ModData.own().listResources(path, filter));
                if (path.equals("loot_table")) found.put(ModCommon.id("loot_table/blocks/comet_vent.json"), new Resource(() -> new ByteArrayInputStream(
                        "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"unbound:comet_crust\"}]}]}"
                                .getBytes(StandardCharsets.UTF_8))));
                return found;
            }
        });
        BlockPos pos = new BlockPos(1, 0, 1);
        bench.level.setBlockAndUpdate(pos, ModComets.COMET_VENT.get().defaultBlockState());
        assertTrue(bench.player.gameMode.destroyBlock(pos));
        assertTrue(bench.level.getBlockState(pos).isAir());
        assertEquals(0, bench.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE).size());
    }
}
