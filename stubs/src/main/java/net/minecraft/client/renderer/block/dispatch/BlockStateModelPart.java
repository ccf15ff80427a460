// Stand-in for Minecraft's BlockStateModelPart: one part of a block model, with its quads by cull side.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction side);
}
