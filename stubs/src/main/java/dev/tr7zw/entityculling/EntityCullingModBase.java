// Stand-in for Entity Culling's dev.tr7zw.entityculling.EntityCullingModBase: keeps the dynamic whitelists of entities and block entities never culled.
package dev.tr7zw.entityculling;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

public class EntityCullingModBase {
    /**
     * Never set in this stub, so it stays null, while Entity Culling sets it when the mod starts.
     */
    public static @Nullable EntityCullingModBase instance;

    private final List<Predicate<Entity>> entityWhitelist = new ArrayList<>();
    private final List<Predicate<BlockEntity>> blockEntityWhitelist = new ArrayList<>();

    public void addDynamicEntityWhitelist(Predicate<Entity> predicate) {
        entityWhitelist.add(predicate);
    }

    public void addDynamicBlockEntityWhitelist(Predicate<BlockEntity> predicate) {
        blockEntityWhitelist.add(predicate);
    }
}
