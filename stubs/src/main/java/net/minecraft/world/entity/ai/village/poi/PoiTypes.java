// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: vanilla point-of-interest keys and the state lookup.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    public static final ResourceKey<PoiType> LIGHTNING_ROD =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("lightning_rod"));

    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    static void registerBlockStates(Holder<PoiType> type, Set<BlockState> states) {
        // A state already mapped is quietly moved to the later type here, while Minecraft throws
        // when two types claim one state.
        states.forEach(state -> TYPE_BY_STATE.put(state, type));
    }
}
