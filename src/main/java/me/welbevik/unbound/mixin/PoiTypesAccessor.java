package me.welbevik.unbound.mixin;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes vanilla {@link PoiTypes}'s {@code registerBlockStates} helper, which maps block states to a POI type.
 */
@Mixin(PoiTypes.class)
public interface PoiTypesAccessor {

    /**
     * Maps each given state to this POI type. Mixin replaces the body, so reaching the throw means
     * the invoker was not applied.
     */
    @Invoker("registerBlockStates")
    static void unbound$registerBlockStates(Holder<PoiType> type, Set<BlockState> states) {
        throw new AssertionError();
    }
}
