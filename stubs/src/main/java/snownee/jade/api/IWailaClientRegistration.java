// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: keeps the component providers and the ray-trace and render callbacks.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

import snownee.jade.api.ui.IBoxElement;
import snownee.jade.api.ui.TooltipRect;

public class IWailaClientRegistration {
    @FunctionalInterface
    public interface RayTraceCallback {
        @Nullable Accessor<?> onRayTrace(HitResult hitResult, @Nullable Accessor<?> accessor, @Nullable Accessor<?> originalAccessor);
    }

    @FunctionalInterface
    public interface BeforeRenderCallback {
        boolean beforeRender(IBoxElement root, TooltipRect rect, GuiGraphicsExtractor graphics, Accessor<?> accessor);
    }

    @FunctionalInterface
    public interface AfterRenderCallback {
        void afterRender(IBoxElement root, TooltipRect rect, GuiGraphicsExtractor graphics, Accessor<?> accessor);
    }

    /**
     * This stub only stores providers and callbacks and never calls them, unlike Jade, which runs
     * them when it ray-traces and draws its tooltip.
     */
    private final Map<Class<?>, List<IBlockComponentProvider>> blockComponents = new LinkedHashMap<>();
    private final Map<Class<?>, List<IEntityComponentProvider>> entityComponents = new LinkedHashMap<>();
    private final List<RayTraceCallback> rayTraceCallbacks = new ArrayList<>();
    private final List<BeforeRenderCallback> beforeRenderCallbacks = new ArrayList<>();
    private final List<AfterRenderCallback> afterRenderCallbacks = new ArrayList<>();

    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blockComponents.computeIfAbsent(blockClass, key -> new ArrayList<>()).add(provider);
    }

    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entityComponents.computeIfAbsent(entityClass, key -> new ArrayList<>()).add(provider);
    }

    public void addRayTraceCallback(RayTraceCallback callback) {
        rayTraceCallbacks.add(callback);
    }

    public void addBeforeRenderCallback(BeforeRenderCallback callback) {
        beforeRenderCallbacks.add(callback);
    }

    public void addAfterRenderCallback(AfterRenderCallback callback) {
        afterRenderCallbacks.add(callback);
    }

    public BlockAccessor.Builder blockAccessor() {
        return new BlockAccessor.Builder();
    }

    public EntityAccessor.Builder entityAccessor() {
        return new EntityAccessor.Builder();
    }
}
